/*
 * Runs one RainGame in a Swing panel: a 50 ms timer calls actionPerformed, which advances the game
 * only while its state is 2 and then repaints. Key presses switch the game's state and set the
 * Left and Right bits in the player component's keys, which the component copies into the input on
 * each update. The constructor either restores game.sav or starts a new session, and main wires
 * close to the window closing so that a game in play is saved. Painting scales the 128-by-128
 * field by three, fills a box for each active sprite, and writes a status line in unscaled pixels.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The start of the game: a window that runs one RainGame with the player's component. It is also
 * the sound player handed to the session; there are no sound files and no audio device, so play is
 * a stand-in that prints the id. The art is missing too: sprites are drawn as blank boxes.
 */
public class startup extends JPanel implements ActionListener, KeyListener {
	/**
	 * A relative path, so the file is looked up in the process's working directory.
	 */
	public static final File SAVE_FILE = new File("game.sav");
	/**
	 * Each field unit becomes 3 by 3 screen pixels, so the 128-unit field fills a 384-pixel panel.
	 */
	private static final int SCALE = 3;

	public RainGame game = new RainGame();
	public Component player = new Component();
	/**
	 * The timer is not started here, only in main, so tests can drive actionPerformed by hand
	 * without it.
	 */
	public Timer timer = new Timer(50, this);

	// Continues the game in game.sav when there is one, else starts a new one.
	public startup(int difficulty) {
		setPreferredSize(new Dimension(128 * SCALE, 128 * SCALE));
		setFocusable(true);
		addKeyListener(this);
		// If loading throws, control falls through to newGame, which prepares the game again
		// before starting a session; the return skips newGame after a good load.
		if (SAVE_FILE.exists()) {
			try (DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(SAVE_FILE)))) {
				game.prepare();
				game.load(is, new Component[] { player }, this);
				return;
			} catch (IOException e) {
				System.out.println("game.sav can't be read, a new game starts: " + e);
			}
		}
		newGame(difficulty);
	}

	private void newGame(int difficulty) {
		game.prepare();
		// The session gets this panel as its sound player and the game's own title.
		game.startSession(0, 0, difficulty, new Component[] { player }, this, game.getTitle());
	}

	public void play(int id) {
		System.out.println("sound " + id);
	}

	// Writes a game in play to game.sav; in any other state there is nothing to continue.
	public void close() throws IOException {
		// A paused game, a lost life or a game over all delete the file, so the next start begins
		// a new game.
		if (game.getState() != 2) {
			SAVE_FILE.delete();
			return;
		}
		// The game is serialized into memory first, so if save throws, the file is never opened
		// and an existing game.sav is not truncated.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(game.getSerializedSize());
		game.save(new DataOutputStream(bytes));
		try (FileOutputStream os = new FileOutputStream(SAVE_FILE)) {
			bytes.writeTo(os);
		}
	}

	/**
	 * The event is not read, which lets tests pass null.
	 */
	public void actionPerformed(ActionEvent e) {
		if (game.getState() == 2)
			game.update();
		repaint();
	}

	/**
	 * Any key other than the two arrows maps to 0, so pressing or releasing it leaves the held
	 * bits unchanged.
	 */
	private static int keyBit(int keyCode) {
		if (keyCode == KeyEvent.VK_LEFT)
			return 1;
		if (keyCode == KeyEvent.VK_RIGHT)
			return 2;
		return 0;
	}

	public void keyPressed(KeyEvent e) {
		int key = e.getKeyCode();
		// In state 3 any key resumes, in state 4 only Enter starts a new game at the same
		// difficulty, and P toggles between states 2 and 5.
		switch (game.getState()) {
		case 2:
			if (key == KeyEvent.VK_P)
				game.setState(5);
			break;
		case 3:
			game.resume();
			break;
		case 4:
			if (key == KeyEvent.VK_ENTER) {
				game.end();
				newGame(game.getDifficulty());
			}
			break;
		case 5:
			if (key == KeyEvent.VK_P)
				game.resume();
			break;
		}
		// The bit is set in every state, so an arrow still held when a pause ends keeps moving the
		// player.
		player.keys |= keyBit(key);
		repaint();
	}

	public void keyReleased(KeyEvent e) {
		// Only this key's bit is cleared, so the other arrow stays held.
		player.keys &= ~keyBit(e.getKeyCode());
	}

	public void keyTyped(KeyEvent e) {
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The scaling goes on a copy that is disposed before the text, so the status line is drawn
		// in unscaled pixels.
		Graphics2D field = (Graphics2D) g.create();
		field.scale(SCALE, SCALE);
		for (int i = 0; i < game.drops.length; i++)
			drawBox(field, game.drops[i], Color.CYAN);
		drawBox(field, game.helper, Color.GREEN);
		drawBox(field, game.player, Color.BLUE);
		field.dispose();
		String line = "Lives " + game.lives + "  Score " + player.score;
		switch (game.getState()) {
		case 3:
			line += "  A life is lost: press a key";
			break;
		case 4:
			line += "  Game over: Enter for a new game";
			break;
		case 5:
			line += "  Paused: P goes on";
			break;
		}
		g.setColor(Color.BLACK);
		g.drawString(line, 4, 14);
	}

	private void drawBox(Graphics2D g, Sprite s, Color color) {
		if (!s.active)
			return;
		g.setColor(color);
		// Positions and sizes are shifted right by 8, a division by 256, before the origin is
		// added; a drawX of 9728 gives column 38.
		g.fillRect(game.originX + (s.drawX >> 8), game.originY + (s.drawY >> 8), s.width >> 8, s.height >> 8);
	}

	public static void main(String[] args) {
		// indexOf gives -1 for an unknown name, which leads to the usage message; no argument
		// means difficulty 0.
		int difficulty = args.length == 0 ? 0 : Arrays.asList("normal", "hard", "expert").indexOf(args[0]);
		if (difficulty < 0) {
			System.out.println("usage: java -cp target/classes startup [normal|hard|expert]");
			System.exit(1);
		}
		final startup view = new startup(difficulty);
		JFrame frame = new JFrame(view.game.getTitle());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The listener runs before the frame's exit, so the save is written first.
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				try {
					view.close();
				} catch (IOException ex) {
					System.out.println("game.sav can't be written: " + ex);
				}
			}
		});
		frame.add(view);
		frame.pack();
		frame.setVisible(true);
		// Focus is requested so key events reach the panel, which was made focusable in its
		// constructor.
		view.requestFocusInWindow();
		view.timer.start();
	}
}
