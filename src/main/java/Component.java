import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's component: the keys held down, which it copies into the input each tick, and the
 * score. save writes the score as a 4-byte record (flag bit 0).
 */
public class Component {
	public int type;
	public int keys;
	public int score;

	public int getFlags() {
		return 1;
	}

	public int getDataSize() {
		return 4;
	}

	public void writeState(DataOutputStream os) throws IOException {
		os.writeInt(score);
	}

	public void readState(DataInputStream is) throws IOException {
		score = is.readInt();
	}

	public boolean init(GameSession session) {
		score = 0;
		keys = 0;
		return true;
	}

	public void start() {
		keys = 0;
	}

	public void reset() {
		keys = 0;
	}

	public void update(GameSession session, InputState input) {
		input.bits = keys;
	}

	// Adds the points of a rescue; the flag is not used.
	public void launch(int points, boolean flag) {
		score += points;
	}
}
