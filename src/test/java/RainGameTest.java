/*
 * Drives a real startup panel through its key and timer handlers, with the random seed fixed to 1
 * so drop timing repeats, and checks the game's fields. Each test starts from a deleted game.sav
 * and removes it again afterwards. save and load round-trip a game through byte arrays, and the
 * load test splices an extra record into saved bytes to check how records are skipped or rejected.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

public class RainGameTest {
	startup view;
	RainGame game;

	void start(int difficulty) {
		// Deleting the file first makes the constructor start a new game instead of continuing
		// one.
		startup.SAVE_FILE.delete();
		view = new startup(difficulty);
		game = view.game;
		// The seed is set after the session starts, so every test sees the same drops from the
		// first tick.
		game.setSeed(1);
	}

	@After
	public void removeSaveFile() {
		startup.SAVE_FILE.delete();
	}

	void tick(int n) {
		for (int i = 0; i < n; i++)
			view.actionPerformed(null);
	}

	void key(int id, int code) {
		KeyEvent e = new KeyEvent(view, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
		if (id == KeyEvent.KEY_PRESSED)
			view.keyPressed(e);
		else
			view.keyReleased(e);
	}

	byte[] save() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		game.save(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	RainGame load(byte[] bytes, Component component) throws IOException {
		RainGame loaded = new RainGame();
		loaded.prepare();
		loaded.load(new DataInputStream(new ByteArrayInputStream(bytes)), new Component[] { component }, view);
		return loaded;
	}

	@Test
	public void newGamePerDifficulty() {
		// Indexed by difficulty: normal, hard, expert.
		int[] lives = { 4, 3, 2 };
		int[] delays = { 35, 30, 25 };
		for (int d = 0; d < 3; d++) {
			start(d);
			assertEquals(2, game.getState());
			assertEquals(lives[d], game.lives);
			assertEquals(delays[d], game.spawnDelay);
		}
		// A second session can't start while one is already in play.
		assertFalse(game.startSession(0, 0, 0, game.components, view, game.getTitle()));
	}

	@Test
	public void leftMovesLaneByLaneAndStopsOnALane() {
		start(0);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT);
		// One tick with Left held turns the player to type 1.
		tick(1);
		assertEquals(1, game.player.type);
		tick(3);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_LEFT);
		// Four ticks after Left is released the player is still moving and stops at 9728 with a
		// cooldown of 1, so a step always ends on a lane.
		tick(6);
		assertEquals(9728, game.player.posX);
		assertEquals(1, game.player.cooldown);
		tick(2);
		assertEquals(9728, game.player.posX);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT);
		tick(20);
		// From 9728 to 5120 is one more step of 4608; there movement ends and the type returns to
		// 0.
		assertEquals(5120, game.player.posX);
		assertEquals(0, game.player.cooldown);
		assertEquals(0, game.player.type);
	}

	@Test
	public void dropFallsLandsSplashesAndGoes() {
		start(0);
		// With a spawn delay of 35 at difficulty 0, the first drop is still inactive after 35
		// ticks and appears on the 36th.
		tick(35);
		Sprite drop = game.drops[0];
		assertFalse(drop.active);
		tick(1);
		assertTrue(drop.active);
		assertEquals(0, drop.posY);
		assertEquals(10, drop.type);
		int ticks = 0;
		// The counter caps each loop at 100 ticks, so a drop that never changes fails the test
		// instead of hanging it.
		while (drop.type == 10 && ticks++ < 100)
			tick(1);
		// The drop falls as type 10 for 21 ticks, lands at 26368 as type 11, and after 21 more
		// ticks becomes type 12.
		assertEquals(21, ticks);
		assertEquals(11, drop.type);
		assertEquals(26368, drop.posY);
		tick(21);
		assertEquals(12, drop.type);
		while (drop.active && ticks++ < 100)
			tick(1);
		assertFalse(drop.active);
	}

	int tickUntilNot(int state) {
		int ticks = 0;
		while (game.getState() == state && ticks++ < 10000)
			tick(1);
		return game.getState();
	}

	@Test
	public void secondDropWhileWetCostsALifeAndTheLastEndsTheGame() {
		start(0);
		int ticks = 0;
		// The loop waits for the first drop that hits the player, who then has type 3 while
		// pendingHit holds.
		while (!game.pendingHit && ticks++ < 10000)
			tick(1);
		assertEquals(3, game.player.type);
		assertEquals(3, tickUntilNot(2));
		assertEquals(3, game.lives);
		// In state 3 any key, here Space, resumes play, clears the hit and puts the player back at
		// 14336.
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE);
		assertEquals(2, game.getState());
		assertFalse(game.pendingHit);
		assertEquals(14336, game.player.posX);
		// Each lost life is resumed directly until the state leaves 2 for 4, the game over.
		while (tickUntilNot(2) == 3)
			game.resume();
		assertEquals(4, game.getState());
		assertEquals(0, game.lives);
		view.player.score = 5;
		// setLevel clears the score the component held.
		assertTrue(game.setLevel(1));
		assertEquals(0, view.player.score);
	}

	@Test
	public void wetPlayerReachingTheHelperDriesAndScores() {
		for (int d = 0; d < 2; d++) {
			start(d);
			// Setting pendingHit by hand makes the player wet without waiting for a drop.
			game.pendingHit = true;
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT);
			tick(19);
			assertEquals(5120, game.player.posX);
			tick(1);
			assertEquals(6, game.player.type);
			assertFalse(game.pendingHit);
			tick(6);
			assertEquals(0, game.player.type);
			assertFalse(game.helper.active);
			// Drying at the helper scores 10 at normal and 20 at hard.
			assertEquals(10 * (d + 1), view.player.score);
		}
	}

	@Test
	public void saveAndLoadRestoreTheGame() throws IOException {
		start(1);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT);
		tick(60);
		view.player.score = 30;
		byte[] bytes = save();
		// The size the game reports matches the bytes it writes, which close uses to size its
		// buffer.
		assertEquals(game.getSerializedSize(), bytes.length);
		Component component = new Component();
		RainGame loaded = load(bytes, component);
		assertEquals(2, loaded.getState());
		assertEquals(game.lives, loaded.lives);
		assertEquals(60, loaded.tickCount);
		assertEquals(30, component.score);
		assertEquals(game.player.posX, loaded.player.posX);
		game = loaded;
		// Saving the loaded game gives the same bytes, so nothing is lost in a round trip.
		assertArrayEquals(bytes, save());
	}

	@Test
	public void loadFailsOnACutStreamAndOnARequiredUnknownRecord() throws IOException {
		start(0);
		tick(40);
		byte[] bytes = save();
		RainGame cut = new RainGame();
		cut.prepare();
		try {
			// The last 20 bytes are cut, so reading runs out before the end of the saved data.
			cut.load(new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 20))),
					new Component[] { new Component() }, view);
			fail();
		} catch (IOException expected) {
		}
		// After a failed load the game is left in state 1.
		assertEquals(1, cut.getState());
		// A record of unknown type 9 with 3 bytes of data, inserted before the -1 terminator.
		int end = 11 + 8;
		// The copy leaves seven zero bytes at offset end and moves the rest of the save seven
		// bytes further on.
		byte[] extra = new byte[bytes.length + 7];
		System.arraycopy(bytes, 0, extra, 0, end);
		extra[end] = 9;
		extra[end + 3] = 3;
		System.arraycopy(bytes, end, extra, end + 7, bytes.length - end);
		// The unknown record is skipped and the game loads as before.
		assertEquals(game.tickCount, load(extra, new Component()).tickCount);
		// Setting the byte after the record's type makes the same record required, and the load
		// now fails.
		extra[end + 1] = 2;
		try {
			cut.load(new DataInputStream(new ByteArrayInputStream(extra)), new Component[] { new Component() }, view);
			fail();
		} catch (IOException expected) {
		}
		assertEquals(1, cut.getState());
		// The same game, after two failed loads, still loads intact bytes.
		cut.load(new DataInputStream(new ByteArrayInputStream(bytes)), new Component[] { new Component() }, view);
		assertEquals(game.tickCount, cut.tickCount);
	}

	@Test
	public void pauseStopsTheTicksAndResumes() {
		start(0);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_P);
		assertEquals(5, game.getState());
		tick(3);
		// While paused, ticks never reach update, so tickCount stays 0.
		assertEquals(0, game.tickCount);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_P);
		assertEquals(2, game.getState());
	}
}
