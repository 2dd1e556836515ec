/*
 * Runs the real pixiesmash sketch in a window and drives it one frame at a time. start launches
 * it, waits for it to draw, then stops its loop so that step can draw exactly one frame on
 * request. Before each test, reset puts the shared sketch back into a not-started state with a
 * fixed random seed. Tests call mousePressed directly and check the rock, the pixie sets, the
 * timer and the last text drawn.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import processing.core.PApplet;

/** Runs the real sketch in its window and steps it one frame at a time. */
@Timeout(60)
public class pixiesmashTest {

	/**
	 * Set by the overridden text method, so after a step it holds the last string the sketch drew.
	 */
	static String shown;
	/**
	 * One sketch serves every test, so its state carries over unless reset clears it. The override
	 * records each string and still draws it.
	 */
	static pixiesmash s = new pixiesmash() {
		public void text(String str, float x, float y) {
			shown = str;
			super.text(str, x, y);
		}
	};

	/**
	 * Asks for one redraw, then polls frameCount every millisecond until it moves. The test fails
	 * after 10000 polls without a new frame.
	 */
	static void step() throws InterruptedException {
		int f = s.frameCount;
		s.redraw();
		for (int t = 0; s.frameCount == f; t++) {
			assertTrue(t < 10000, "no frame drawn");
			Thread.sleep(1);
		}
	}

	@BeforeAll
	static void start() throws InterruptedException {
		// runSketch draws on its own thread, so the loop waits for five frames before noLoop
		// leaves frame timing to step.
		PApplet.runSketch(new String[] { "pixiesmash" }, s);
		while (s.frameCount < 5) {
			Thread.sleep(10);
		}
		s.noLoop();
		Thread.sleep(200);
	}

	@BeforeEach
	void reset() {
		s.gameon = false;
		// The sketch sets timer to -1 before any game has started, as the first test checks, so
		// this restores that state.
		s.timer = -1;
		s.pixies.clear();
		s.fallingpixies.clear();
		s.deadpixies.clear();
		// A new rock drops any fall or rise left over from an earlier test.
		s.r = s.new rock();
		// A fixed seed makes random pixie placement the same on every run.
		s.randomSeed(1);
	}

	/**
	 * Because gameon is false, this click starts a game. The method returns whichever pixie the
	 * set yields first.
	 */
	pixiesmash.pixie startgame() {
		s.mousePressed();
		return (pixiesmash.pixie) s.pixies.iterator().next();
	}

	/**
	 * A second click drops the rock. It is then placed at y 0 with speed 5 over a still pixie at
	 * the origin, 32 down, so the next frame lands the rock on it.
	 */
	void dropabove(pixiesmash.pixie p) {
		s.mousePressed();
		s.r.y = 0;
		s.r.yspeed = 5;
		p.x[0] = p.z[0] = 0;
		p.y[0] = 32;
		p.xs = p.ys = p.zs = 0;
	}

	@Test
	void start_opens_window_with_font_and_sounds() throws InterruptedException {
		step();
		assertEquals(400, s.width);
		assertEquals(400, s.height);
		assertEquals(PApplet.P3D, s.sketchRenderer());
		assertEquals(14, s.g.textFont.getSize());
		for (int i = 0; i < 10; i++) {
			assertNotNull(s.scream[i]);
		}
		assertNotNull(s.bam);
		assertEquals("click to play pixiesmash! ", shown);
		assertEquals(-1, s.timer);
	}

	@Test
	void resting_rock_follows_mouse_and_falling_rock_does_not() throws InterruptedException {
		s.mouseX = 390;
		s.mouseY = 150;
		step();
		// With mouseX 390 the resting rock stops at x 75. z follows mouseY 150 to -50.
		assertEquals(75, s.r.x);
		assertEquals(-50, s.r.z);
		s.r.isFalling = true;
		s.mouseX = 200;
		step();
		assertEquals(75, s.r.x);
	}

	@Test
	void click_starts_game_with_ten_pixies_each_with_own_scream() {
		startgame();
		assertTrue(s.gameon);
		assertEquals(0, s.timer);
		Set snips = new HashSet();
		for (Object p : s.pixies) {
			snips.add(((pixiesmash.pixie) p).snip);
		}
		assertEquals(Set.of(s.scream), snips);
	}

	@Test
	void pixies_move_bounce_off_walls_and_stop_at_rock_sides() throws InterruptedException {
		s.mouseX = 400;
		s.mouseY = 400;
		pixiesmash.pixie p = startgame(), wall = s.new pixie(null), pinned = s.new pixie(null);
		s.pixies.add(wall);
		s.pixies.add(pinned);
		p.x[0] = -30;
		p.y[0] = 20;
		wall.x[0] = wall.y[0] = 150;
		wall.z[0] = -150;
		wall.xs = wall.ys = 5;
		wall.zs = -5;
		pinned.x[0] = 55;
		pinned.z[0] = 75;
		step();
		assertEquals(-30, p.x[1]);
		assertEquals(20, p.y[1]);
		// One frame moves the pixie exactly one unit along x from -30.
		assertEquals(1, Math.abs(p.x[0] + 30));
		assertEquals(100, wall.x[0]);
		assertEquals(100, wall.y[0]);
		assertEquals(-100, wall.z[0]);
		assertTrue(wall.xs < 0 && wall.ys < 0 && wall.zs > 0);
		assertEquals(50, pinned.x[0]);
		assertEquals(0, pinned.xs);
		assertNotEquals(75, pinned.z[0]);
	}

	@Test
	void click_in_game_drops_rock_which_bangs_once_and_rises_back() throws InterruptedException {
		s.mouseX = 0;
		s.mouseY = 0;
		startgame();
		s.mousePressed();
		s.bam.rewind();
		assertTrue(s.r.isFalling);
		while (s.r.isFalling) {
			float v = s.r.yspeed;
			assertEquals(s.r.playedSound, s.bam.position() > 0);
			step();
			// playedSound turns true once y passes 55. Falling ends once y passes 75, and the
			// speed grows every frame until then.
			assertEquals(s.r.y > 55, s.r.playedSound);
			assertEquals(s.r.y <= 75, s.r.isFalling);
			assertTrue(s.r.yspeed > v);
		}
		assertTrue(s.bam.position() > 0);
		float y = s.r.y;
		step();
		// The first frame after landing lifts the rock by 4.
		assertEquals(y - 4, s.r.y);
		while (s.r.isRising) {
			step();
		}
		assertEquals(-125, s.r.y);
		s.mouseX = 300;
		step();
		assertEquals(75, s.r.x);
	}

	@Test
	void falling_rock_squashes_pixie_under_its_face() throws InterruptedException {
		s.mouseX = 200;
		s.mouseY = 200;
		pixiesmash.pixie p = startgame(), below = s.new pixie(s.scream[0]);
		s.pixies.add(below);
		dropabove(p);
		below.y[0] = 50;
		p.snip.rewind();
		step();
		assertFalse(s.pixies.contains(p));
		assertTrue(s.pixies.contains(below));
		// The ten starting pixies, plus below, minus the squashed p, leave 10.
		assertEquals(10, s.pixies.size());
		pixiesmash.fallingpixie f = (pixiesmash.fallingpixie) s.fallingpixies.iterator().next();
		float y = s.r.y;
		step();
		// One frame later, the falling pixie sits 25 below the rock's y from before that frame.
		assertEquals(y + 25, f.y);
		assertTrue(p.snip.position() > 0);
		while (s.fallingpixies.contains(f)) {
			assertTrue(f.y < 100);
			step();
		}
		assertTrue(f.y >= 100);
		assertEquals(2, s.deadpixies.size());
	}

	@Test
	void timer_counts_seconds_and_last_squash_ends_game() throws InterruptedException {
		s.mouseX = 200;
		s.mouseY = 200;
		for (int i = 0; i < s.fps; i++) {
			step();
		}
		pixiesmash.pixie p = startgame();
		// Counting the click frame, these fps-1 frames still leave the timer at 0. The next frame
		// makes it 1.
		for (int i = 1; i < s.fps; i++) {
			step();
		}
		assertEquals(0, s.timer);
		step();
		assertEquals(1, s.timer);
		// With p as the only pixie left, squashing it empties the set. Two frames then squash it
		// and end the game with score 1.
		s.pixies.clear();
		s.pixies.add(p);
		dropabove(p);
		step();
		step();
		assertFalse(s.gameon);
		assertEquals("pixiesmash! click to play - last score 1", shown);
		s.mousePressed();
		assertTrue(s.gameon);
		assertEquals(0, s.timer);
	}
}
