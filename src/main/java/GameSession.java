/*
 * Drives a game session through numbered states and saves or restores it as a byte stream. prepare
 * moves to state 1, startSession initialises every component and then the subclass game and enters
 * state 2, and end returns to state 1 and tears the session down. resume and setLevel bring a
 * paused or finished session back to state 2. save and load share one layout: a header, one record
 * per component whose flags have bit 0 set, a -1 terminator, then the subclass state.
 * getSerializedSize adds up the same pieces.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public abstract class GameSession extends Random {
	public int previousState;
	public int state;
	public int level;
	public int difficulty;
	public int originY;
	public int originX;
	public startup sound;
	public Component[] cachedComponents;
	public Component[] components;
	public static final int[] sineTable = { 0, 25, 50, 74, 98, 121, 142, 162, 181,
			198, 213, 226, 237, 245, 251, 255, 256, 255, 251, 245, 237, 226, 213,
			198, 181, 162, 142, 121, 98, 74, 50, 25, 0, -25, -50, -74, -98, -121,
			-142, -162, -181, -198, -213, -226, -237, -245, -251, -255, -256,
			-255, -251, -245, -237, -226, -213, -198, -181, -162, -142, -121,
			-98, -74, -50, -25 };

	// Pseudo-random value in the range 0..bound.
	public int nextBounded(int bound) {
		// The increment makes bound inclusive: for nextBounded(5), bound becomes 6, and a
		// non-negative int below 2^31 times 6, shifted right 31, lands in 0..5.
		bound++;
		return (int) ((long) Math.abs(this.nextInt()) * bound >>> 31);
	}

	public void setState(int next) {
		this.previousState = state;
		this.state = next;
	}

	public boolean prepare() {
		setState(1);
		return true;
	}

	public void reset() {
		setState(0);
	}

	public boolean startSession(int originX, int originY, int difficulty,
			Component[] components, startup sound, String title) {
		// Only a prepared session (state 1) can start; if a later step fails, the fields below are
		// already overwritten but the state stays 1.
		if (state != 1)
			return false;
		if (components == null)
			return false;
		this.originX = originX;
		this.originY = originY;
		this.difficulty = difficulty;
		this.sound = sound;
		this.components = components;
		this.cachedComponents = null;
		if (!initComponents())
			return false;
		if (!initGame())
			return false;
		setState(2);
		return true;
	}

	public void end() {
		setState(1);
		cleanup();
		if (components != null)
			resetComponents();
		cachedComponents = null;
	}

	public void resume() {
		if (state == 5)
			setState(2);
		else {
			if (state == 3) {
				setState(2);
				startComponents();
			}
		}
	}

	public int getState() {
		return state;
	}

	public boolean setLevel(int level) {
		// Accepted only while running (2) or finished (4); previousState then records which, and a
		// return from 4 re-initialises the components.
		if (state != 4 && state != 2)
			return false;
		cachedComponents = null;
		setState(2);
		this.level = level;
		if (components == null)
			return false;
		if (previousState == 4)
			initComponents();
		return true;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void save(DataOutputStream os) throws IOException {
		// Only a running session can be saved; the 11-byte header is followed by records of 4
		// header bytes plus getDataSize bytes each.
		if (state != 2)
			throw new IOException();
		os.writeInt(originX);
		os.writeInt(originY);
		os.writeByte(difficulty);
		os.writeByte(previousState);
		os.writeByte(level);
		for (int i = 0; i < components.length; i++) {
			Component component = components[i];
			if ((component.getFlags() & 0x1) != 0) {
				os.writeByte(component.type);
				os.writeByte(component.getFlags());
				os.writeShort(component.getDataSize());
				component.writeState(os);
			}
		}
		// The -1 byte ends the component records, and load reads records until it sees it.
		os.writeByte(-1);
		writeState(os);
	}

	public void load(DataInputStream is, Component[] components,
			startup sound) throws IOException {
		if (is == null)
			throw new IOException();
		if (state != 1) {
			throw new IOException();
		} else {
			int originX = is.readInt();
			int originY = is.readInt();
			int difficulty = is.readByte();
			int previousState = is.readByte();
			int level = is.readByte();
			if (!startSession(originX, originY, difficulty, components, sound,
					null))
				throw new IOException("I can't initialize new game session");
			if (!setLevel(level)) {
				end();
				throw new IOException();
			}
			// Restores the saved previousState over the one setLevel just recorded.
			this.previousState = previousState;
			try {
				do {
					int type = is.readByte();
					if (type == -1)
						break;
					int attr = is.readByte();
					int size = is.readShort();
					Component component = findComponent(type);
					if (component == null) {
						// Attr bit 1 marks a record that must not be dropped: an unknown type with
						// it fails the load, otherwise its size bytes are skipped.
						if ((attr & 2) == 0) {
							is.skipBytes(size);
						} else
							throw new IOException();
					} else {
						// The record size is not used here, so readState must consume exactly the
						// bytes writeState produced or the stream loses alignment.
						component.readState(is);
					}
				} while (true);
				readState(is);
				return;
			} catch (IOException e) {
				end();
				e.printStackTrace();
			}
			throw new IOException();
		}
	}

	public int getSerializedSize() {
		// 9 bytes for originX, originY and difficulty, then one each for previousState and level,
		// giving the 11-byte header that save writes.
		int result = 9;
		result++;
		result++;
		if (components != null) {
			for (int i = 0; i < components.length; i++) {
				if ((components[i].getFlags() & 0x1) != 0) {
					result += 4;
					result += components[i].getDataSize();
				}
			}
			result++;
		} else
			result += 100;
		return result + getExtraSize();
	}

	public Component[] getComponents() {
		return cachedComponents;
	}

	public Component findComponent(int type) {
		for (int i = 0; i < components.length; i++)
			if (components[i].type == type)
				return components[i];
		return null;
	}

	public boolean initComponents() {
		for (int i = 0; i < components.length; i++)
			if (!components[i].init(this))
				return false;
		return true;
	}

	public void startComponents() {
		for (int i = 0; i < components.length; i++)
			components[i].start();
	}

	public void resetComponents() {
		for (int i = 0; i < components.length; i++)
			components[i].reset();
	}

	public abstract int getExtraSize();

	public abstract boolean initGame();

	public abstract void cleanup();

	public abstract void writeState(DataOutputStream os) throws IOException;

	public abstract void readState(DataInputStream is) throws IOException;
}
