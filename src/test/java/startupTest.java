/*
 * Checks that closing a game in play lets the next startup continue it, including its difficulty,
 * lives, ticks and the component's score, that closing a paused game deletes the file, and that an
 * unreadable game.sav makes the constructor start a new game.
 */
import static org.junit.Assert.*;

import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.After;
import org.junit.Test;

public class startupTest {
	@After
	public void removeSaveFile() {
		startup.SAVE_FILE.delete();
	}

	@Test
	public void closedInPlayContinuesAtTheNextStart() throws IOException {
		startup.SAVE_FILE.delete();
		startup first = new startup(2);
		for (int i = 0; i < 50; i++)
			first.actionPerformed(null);
		first.player.score = 20;
		first.close();
		// The difficulty passed here is ignored, since the saved game is continued.
		startup next = new startup(0);
		assertEquals(2, next.game.getState());
		assertEquals(2, next.game.getDifficulty());
		assertEquals(first.game.lives, next.game.lives);
		assertEquals(50, next.game.tickCount);
		assertEquals(20, next.player.score);
		next.game.setState(5);
		next.close();
		assertFalse(startup.SAVE_FILE.exists());
	}

	@Test
	public void damagedSaveFileStartsANewGame() throws IOException {
		FileOutputStream os = new FileOutputStream(startup.SAVE_FILE);
		// Twelve bytes that load rejects, so the constructor falls back to a new game at
		// difficulty 1.
		os.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 7 });
		os.close();
		startup view = new startup(1);
		assertEquals(2, view.game.getState());
		assertEquals(0, view.game.tickCount);
		assertEquals(3, view.game.lives);
	}
}
