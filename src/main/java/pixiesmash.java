/*
 * A 3D Processing game in which a cube follows the mouse and drops on a click, crushing the ten
 * wandering pixies caught under it inside a 200-unit box. Each frame, draw() moves the crushed
 * pixies riding under the cube, draws the dead marks on the floor, moves and draws the cube, then
 * moves the live pixies. A pixie moves from pixies to fallingpixies when hit, and then to
 * deadpixies once it reaches the floor at y=100. The inner classes share the outer r, smalltimer,
 * bam, between and isNear. The constructor's init() must create the sets and arrays before setup()
 * loads sounds into scream.
 */
import ddf.minim.AudioSnippet;
import ddf.minim.Minim;

import java.util.HashSet;
import java.util.Iterator;

import processing.core.PApplet;

public class pixiesmash extends  PApplet {

	/**
	 * The cube follows the mouse while idle, falls under gravity when isFalling is set, then
	 * climbs back to the ceiling.
	 */
	class rock {
		float size;
		float x;
		float y;
		float z;
		boolean isFalling;
		boolean isRising;
		float yspeed;
		boolean playedSound;

		/**
		 * The method always returns false, so draw() never replaces the rock. While idle, the
		 * mouse offset from the window centre (200) is clamped to ±75, which keeps the 50-wide
		 * cube within the ±100 walls.
		 */
		public boolean move() {

			if ((isFalling || isRising) == false) {
				z = mouseY - 200;

				z = constrain(z, -75, 75);

				x = mouseX - 200;
				x = constrain(x, -75, 75);

				return false;
			} else {
				if (isFalling) {
					y += yspeed;
					yspeed += .2f;
					// The sound plays once per drop, 20 units before the floor: for size 50 that
					// is when y > 55.
					if (!playedSound && y > 80 - size / 2) {
						bam.rewind();
						bam.play();

						playedSound = true;
					}
					// The bottom face has passed the floor (y > 75 for size 50), so the cube
					// switches to rising.
					if (y > 100 - size / 2) {
						isFalling = false;
						isRising = true;
						return false;
					}
					return false;
				}
				// The cube rises at a constant 4 per frame until its top rests at the ceiling (y =
				// -125). Zeroing yspeed there makes the next fall start from rest, because
				// mousePressed does not reset it.
				if (isRising) {
					yspeed = -4;
					y += yspeed;

					if (y <= -100 - size / 2) {
						y = -100 - size / 2;
						isRising = false;
						yspeed = 0;
					}
					return false;
				}

			}

			return false;
		}

		/**
		 * A flat translucent box at floor height y=100 serves as the shadow, drawn before the cube
		 * itself.
		 */
		public void draw() {
			pushMatrix();
			stroke(0, 0);
			fill(0, 40);
			translate(x, 100, z);
			box(size, 1, size);
			popMatrix();

			pushMatrix();
			stroke(128);
			fill(200, 255);
			translate(x, y, z);
			box(size, size, size);
			popMatrix();
		}

		private final void init() {
			size = 50;
			isFalling = false;
		}

		rock() {
			init();
			y = -100 - size / 2;
		}
	}

	/**
	 * A static X mark left on the floor, whose alpha flickers around 100 with a per-mark amplitude
	 * ra of up to 20, driven by smalltimer.
	 */
	class deadpixie {
		float x;
		float y;
		float z;
		float r;
		float g;
		float b;
		float ra;
		float s;

		public void draw() {
			stroke(r, g, b, 100 + ra * sin(smalltimer));
			line(x - s, y, z - s, x + s, y, z + s);
			line(x + s, y, z - s, x - s, y, z + s);
		}

		private final void init() {
			ra = random(20);
			s = 2;
		}

		deadpixie(fallingpixie fp) {

			init();
			x = fp.x;
			y = fp.y;
			z = fp.z;
			r = fp.r;
			g = fp.g;
			b = fp.b;

		}

	}

	class fallingpixie {
		float x;
		float y;
		float z;
		float r;
		float g;
		float b;
		float s;

		/**
		 * The pixie is pinned to the rock's bottom face, so it rides down with the cube. The
		 * method returns true once that face reaches the floor.
		 */
		public boolean move(final rock currentRock) {

			y = currentRock.y + currentRock.size / 2;
			if (y >= 100) { return true; }
			return false;

		}

		public void draw() {
			stroke(r, g, b, 120);
			line(x - s, y, z - s, x + s, y, z + s);
			line(x + s, y, z - s, x - s, y, z + s);
		}

		private final void init() {
			s = 2;
		}

		fallingpixie(pixie p) {

			init();
			x = p.x[0];
			y = p.y[0];
			z = p.z[0];
			r = p.r;
			g = p.g;
			b = p.b;

		}

	}

	/**
	 * A trail of `pieces` points in which index 0 is the head.
	 */
	class pixie {

		float maxspeed;
		float speed;
		int pieces;
		float maxplace;
		float x[];
		float y[];
		float z[];
		float xs;
		float ys;
		float zs;
		float r;
		float g;
		float b;
		AudioSnippet snip;

		/**
		 * Alpha fades along the trail: i=1 gives 240 and i=2 gives 180. The second line, one unit
		 * lower, thickens each segment.
		 */
		public void draw() {
			for (int i = 1; i < pieces; i++) {
				stroke(r, g, b, 120 + 120 / i);

				line(x[i - 1], y[i - 1], z[i - 1], x[i], y[i], z[i]);
				line(x[i - 1], y[i - 1] + 1, z[i - 1], x[i], y[i] + 1, z[i]);
			}

			for (int i = 1; i < pieces; i++) {
				stroke(0, 0, 0, 20);

				line(x[i - 1], 100, z[i - 1], x[i], 100, z[i]);
				line(x[i - 1], 100, z[i - 1], x[i], 100, z[i]);
			}

		}

		/**
		 * The trail shifts back one slot, then each velocity component takes a random ±speed step
		 * (±speed/10 on y) and moves the head. Because the clamp runs after the head has moved, it
		 * limits the step only from the next frame.
		 */
		public boolean move(final rock currentRock) {
			for (int i = pieces - 1; i > 0; i--) {
				x[i] = x[i - 1];
				y[i] = y[i - 1];
				z[i] = z[i - 1];
			}

			if ((int) random(2) == 1) {
				xs += speed;
			} else {
				xs -= speed;
			}

			if ((int) random(2) == 1) {
				ys += speed / 10;
			} else {
				ys -= speed / 10;
			}

			if ((int) random(2) == 1) {
				zs += speed;
			} else {
				zs -= speed;
			}

			x[0] += xs;
			y[0] += ys;
			z[0] += zs;

			xs = constrain(xs, -maxspeed, maxspeed);
			ys = constrain(ys, -maxspeed, maxspeed);
			zs = constrain(zs, -maxspeed, maxspeed);

			// three sides
			if (abs(x[0]) > maxplace) {
				xs *= -1;
				x[0] = maxplace * (x[0] / abs(x[0]));
			}
			if (abs(y[0]) > maxplace) {
				ys *= -1;
				y[0] = maxplace * (y[0] / abs(y[0]));
			}
			if (abs(z[0]) > maxplace) {
				zs *= -1;
				z[0] = maxplace * (z[0] / abs(z[0]));
			}

			if (between(x[0], currentRock.x - currentRock.size / 2, currentRock.x + currentRock.size / 2) && between(z[0], currentRock.z - currentRock.size / 2, currentRock.z + currentRock.size / 2)) {
				// The pixie is squashed when the cube is falling and the head lies between its
				// bottom face and that face plus yspeed. For y=30, size 50 and yspeed 3, the
				// window is 55..58.
				if (currentRock.isFalling && between(y[0], currentRock.y + currentRock.size / 2, currentRock.y + currentRock.size / 2 + currentRock.yspeed)) {
					stroke(255);
					snip.rewind();
					snip.play();
					return true;
				} else {

					// When the pixie is not squashed, a head within 10 of a side face is snapped
					// onto that face and its motion on that axis stops.
					if (isNear(x[0], currentRock.x - currentRock.size / 2)) {
						x[0] = currentRock.x - currentRock.size / 2;
						xs = 0;
					}
					if (isNear(x[0], currentRock.x + currentRock.size / 2)) {
						x[0] = currentRock.x + currentRock.size / 2;
						xs = 0;
					}
					if (isNear(z[0], currentRock.z - currentRock.size / 2)) {
						z[0] = currentRock.z - currentRock.size / 2;
						zs = 0;
					}
					if (isNear(z[0], currentRock.z + currentRock.size / 2)) {
						z[0] = currentRock.z + currentRock.size / 2;
						zs = 0;
					}
				}
			}

			return false;
		}

		private final void init() {
			maxspeed = 10;
			speed = 1;
			pieces = 3;
			maxplace = 100;

			x = new float[pieces];
			y = new float[pieces];
			z = new float[pieces];
		}

		pixie(AudioSnippet snip) {
			init();

			this.snip = snip;

			b = 255;
			g = 255;
			r = 255;

			// Each channel has an even chance of dropping to 200, which gives up to eight tints.
			if ((int) random(2) == 1) {
				r = 200;
			}
			if ((int) random(2) == 1) {
				g = 200;
			}
			if ((int) random(2) == 1) {
				b = 200;
			}

		}

	}

	AudioSnippet scream[], bam;
	HashSet pixies, fallingpixies, deadpixies;

	/**
	 * The test passes only when the value is strictly within 10 of the target.
	 */
	public boolean isNear(final float value, final float target) {
		if (abs(value - target) < 10) {
			return true;
		}
		return false;
	}

	public boolean between(final float value, final float low, final float high) {
		return value >= low && value <= high;
	}

	public boolean go(final float x) {
		return true;
	}

	int fps;
	rock r;
	boolean gameon;
	float smalltimer;
	int timer;
	Minim minim;

	public void settings() {
		size(400, 400, P3D);
	}

	public void setup() {
		rectMode(CENTER);

		frameRate(fps);
		minim = new Minim(this);

		// The sounds load as 0.mp3 to 9.mp3, one per pixie.
		for (int i = 0; i < 10; i++) {
			scream[i] = minim.loadSnippet(i + ".mp3");
		}

		bam = minim.loadSnippet("bam.mp3");

		textFont(loadFont("Arial-Black-14.vlw"), 14);
	}

	/**
	 * Ten new pixies are added each time. The cube and its state are not reset.
	 */
	public void resetgame() {
		timer = 0;
		smalltimer = 0;
		fallingpixies.clear();
		deadpixies.clear();
		for (int i = 0; i < 10; i++) {
			pixies.add(new pixie(scream[i]));
		}
	}

	public void dispose() {

		for (int i = 0; i < 10; i++) {
			scream[i].close();
		}
		bam.close();
		super.dispose();
	}

	public void mousePressed() {
		if (gameon) {
			// A click during play drops the cube, even if it is already falling or rising.
			r.isFalling = true;
			r.playedSound = false;
		} else {
			gameon = true;
			resetgame();
		}
	}

	public void draw() {
		// smalltimer counts frames and wraps every fps frames only while the game is on, so timer
		// counts seconds. Off-game it keeps growing and only drives the flicker.
		smalltimer++;

		if (smalltimer >= fps && gameon == true) {
			smalltimer = 0;
			timer++;

		}

		if ( pixies.size() == 0) {
			gameon = false;
		}

		background(100, 100, 200);

		if (gameon) {
			text("Timer:" + timer + "  pixies left:" + pixies.size(), 50, 50);
		} else {
			// A timer of -1, set by init(), means no game has been played yet.
			if ( timer >= 0) {
				text("pixiesmash! click to play - last score " + timer, 50, 50);
			} else {
			text("click to play pixiesmash! ", 50, 50);
			}
		}

		// The origin moves to the window centre, so the box spans ±100 on each axis.
		translate(200, 200, 0);

		rotateX(-0.25f);

		stroke(255, 100 + (20 * sin(smalltimer)));
		strokeWeight(2);
		noFill();
		box(200, 200, 200);

		
		// Falling pixies move before the rock does, so they track the rock's position from the
		// previous frame. A removed pixie is still drawn in this frame.
		for (Iterator i = fallingpixies.iterator(); i.hasNext();) {
			final fallingpixie f = (fallingpixie) i.next();
			if (f.move(r)) {
				deadpixies.add(new deadpixie(f));
				i.remove();
			}
			f.draw();
		}
		
		for (Iterator i = deadpixies.iterator(); i.hasNext();) {
			final deadpixie d = (deadpixie) i.next();
			d.draw();
		}

		if (r.move()) {
			r = new rock();
		}
		r.draw();
		
		for (Iterator i = pixies.iterator(); i.hasNext();) {
			pixie p = (pixie) i.next();
			if (p.move(r)) {
				fallingpixies.add(new fallingpixie(p));
				i.remove();
			}
			p.draw();
		}
	}

	public static void main(String args[]) {
		PApplet.main(new String[] { pixiesmash.class.getName() });
	}

	/**
	 * This runs in the constructor, before settings() and setup(), so the collections, the sound
	 * array and the rock exist before setup() fills scream and draw() first runs.
	 */
	private final void init() {

		scream = new AudioSnippet[10];
		pixies = new HashSet();
		fallingpixies = new HashSet();
		deadpixies = new HashSet();

		fps = 30;
		r = new rock();
		gameon = false;
		timer = -1;
	}

	public pixiesmash() {
		init();
	}

}
