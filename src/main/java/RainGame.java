/*
 * Runs a lane-dodging game on top of GameSession: a player sprite steps between six lanes while
 * drops fall in them, and a helper sprite appears at one edge. Each update tick hands the input to
 * component 0, moves the player, advances the drops, may spawn one and tightens the spawn delay. A
 * first hit only sets pendingHit, which clears when the player waits on the edge lane the helper
 * reaches. A second hit starts the type 8 animation, whose end costs a life and moves the session
 * to state 3, or to state 4 at zero lives.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RainGame extends GameSession {
	private static final int DIFF_NORMAL = 0;
	private static final int DIFF_HARD = 1;
	private static final int DIFF_EXPERT = 2;
	private static final int MAX_DROPS = 10;
	private static final int SPRITE_STRIDE = 8;
	private static final int MAX_DROP_LIMIT = 80;
	private static final int FIXED_SHIFT = 8;
	private static final int LANES_COUNT = 6;
	private static final int MOVE_SPEED = 512;
	private static final int STATE_OVER = 4;
	private static final int TYPE_LOSING_LIFE = 8;

	private static final int TYPE_DROP = 10;
	private static final int TYPE_DROP_IMPACT = 12;
	private static final int TYPE_DROP_LANDED = 11;

	public int lives;
	private int dropLimit;
	public int tickCount;
	public int spawnDelay;
	private int nextSpawnTick;
	public boolean pendingHit;

	public Sprite player;
	public Sprite helper;
	public Sprite[] drops;
	public InputState input;


	private int fixedOriginX;
	private int fixedOriginY;


	/**
	 * Returns the first inactive drop in index order, or null when all ten are in flight, in which
	 * case no drop spawns.
	 */
	private Sprite findInactiveDrop() {
		int i = 0;
		while (true) {
			if (i < MAX_DROPS) {
				if (!drops[i].active)
					return drops[i];
				i++;
			} else {
				return null;
			}
		}
	}

	public String getTitle() {
		return "RAINANT";
	}

	/**
	 * Eight ints per sprite type, read by initSprite in order as width, height, hit width, hit
	 * height, frame count, frame delay, alignment and animation mode; the row for type t starts at
	 * t * 8, so the 13 rows cover types 0..12.
	 */
	private static final int[] spriteTable = new int[] {
			0x1000, 0x2400, 0x1000, 0x2000, 0x1, 0x1, 0x0, 0x0,
			0x1000, 0x2400, 0xC00, 0x2000, 0x2, 0x1, 0x0, 0x0,
			0x1000, 0x2400, 0xC00, 0x2000, 0x2, 0x1, 0x0, 0x0,
			0x1000, 0x2400, 0x1000, 0x2000, 0x1, 0x1, 0x0, 0x1,
			0x1000, 0x2400, 0x1000, 0x2000, 0x1, 0x1, 0x0, 0x1,
			0x1000, 0x2400, 0x1000, 0x2000, 0x1, 0x1, 0x0, 0x1,
			0x1000, 0x2400, 0x1000, 0x2000, 0x6, 0x1, 0x0, 0x1,
			0x1000, 0x2400, 0x1000, 0x2000, 0x6, 0x1, 0x0, 0x1,
			0x1000, 0x2400, 0x1000, 0x2400, 0x3, 0x2, 0x0, 0x1,
			0x1600, 0x1B00, 0xA00, 0x1B00, 0x1, 0x1, 0x0, 0x1,
			0x400, 0x400, 0x400, 0x400, 0x1, 0x1, 0x0, 0x0,
			0x800, 0x400, 0x800, 0x400, 0x5, 0x1, 0x0, 0x1,
			0x800, 0x400, 0x800, 0x400, 0x5, 0x2, 0x0, 0x1
	};

	private void initSprite(Sprite sprite, final int type) {
		sprite.type = type;
		int i = type * SPRITE_STRIDE;
		int width = spriteTable[i++];
		int height = spriteTable[i++];
		int hitWidth = spriteTable[i++];
		int hitHeight = spriteTable[i++];
		int frameCount = spriteTable[i++];
		int frameDelay = spriteTable[i++];
		int align = spriteTable[i++];
		int mode = spriteTable[i++];
		sprite.configure(mode, align, width, height, frameCount, 0, frameDelay);
		// The hit box is centred in the sprite: for type 9, a box of width 0xA00 sits (0x1600 -
		// 0xA00) >> 1 = 0x600 in from the left. configure restarts at frame 0, so re-typing a
		// sprite replays its animation from the start.
		sprite.setHitbox((width - hitWidth) >> 1, (height - hitHeight) >> 1, hitWidth, hitHeight);
	}

	private void updateDrops() {
		for (int i = 0; i < MAX_DROPS; i++) {
			if (this.drops[i].active) {
				// A finished impact animation frees the slot; type 12 holds the last of five
				// frames with delay 2, so it ends 10 ticks after it starts.
				if (this.drops[i].advanceFrame()) {
					switch (this.drops[i].type) {
					case TYPE_DROP_IMPACT:
						this.drops[i].active = false;
						break;
					}
				}
				switch (this.drops[i].type) {
				case TYPE_DROP:
					// A falling drop moves 1280 per tick, so from y 0 it passes 26368 on its 21st
					// tick (20 * 1280 = 25600, 21 * 1280 = 26880).
					this.drops[i].setPosition(this.drops[i].posX, this.drops[i].posY + MOVE_SPEED * 2 + MOVE_SPEED / 2);
					// Once at or past 26368, the drop is clamped there and turns TYPE_DROP_LANDED
					// with a cooldown of 20, 25 or 30 ticks by difficulty.
					if (this.drops[i].posY >= 26368) {
						boolean hit = false;
						int x = this.drops[i].posX;
						// hit becomes true when another active drop in this column has already
						// landed or is bursting; this drop is still TYPE_DROP here, so it does not
						// count itself.
						for (int j = 0; j < MAX_DROPS; j++) {
							Sprite d = this.drops[j];
							if (d.active && d.posX == x) {
								if (d.type != TYPE_DROP)
									hit = true;
							}
						}
						this.initSprite(this.drops[i], TYPE_DROP_LANDED);
						this.drops[i].setPosition(this.drops[i].posX, 26368);
						int cool = 20;
						switch (this.getDifficulty()) {
						case DIFF_NORMAL:
							cool = 20;
							break;
						case DIFF_HARD:
							cool = 25;
							break;
						case DIFF_EXPERT:
							cool = 30;
							break;
						}
						this.drops[i].cooldown = cool;
						this.sound.play(hit ? 7 : 6);
					}
					// The player check still runs on the landing tick, now with the landed hit
					// box; in later ticks landed drops take the other case and skip it.
					if (this.drops[i].collidesWith(this.player)) {
						this.drops[i].active = false;
						// A second hit while one is pending turns the player into TYPE_LOSING_LIFE,
						// whose finished animation costs a life in updatePlayer.
						if (this.pendingHit) {
							if (this.player.type != TYPE_LOSING_LIFE) {
								this.initSprite(this.player, TYPE_LOSING_LIFE);
								this.sound.play(3);
							}
						} else {
							this.pendingHit = true;
							// Idle and moving forms 0, 1 and 2 switch to their hit forms 3, 4 and
							// 5; forms 6 and 7 go straight to losing a life, and other forms only
							// set pendingHit.
							switch (this.player.type) {
							case 0:
								this.initSprite(this.player, 3);
								this.sound.play(0);
								break;
							case 1:
								this.initSprite(this.player, 4);
								this.sound.play(0);
								break;
							case 2:
								this.initSprite(this.player, 5);
								this.sound.play(0);
								break;
							case 6:
							case 7:
								if (this.drops[i].collidesWith(this.player)) {
									this.initSprite(this.player, TYPE_LOSING_LIFE);
									this.sound.play(3);
								}
								break;
							}
						}
					}
					break;
				case TYPE_DROP_LANDED:
					// A landed drop waits out its cooldown and then one tick more: with 20 it
					// turns into an impact on the 21st tick after landing.
					if (this.drops[i].cooldown > 0) {
						this.drops[i].cooldown--;
					} else {
						this.initSprite(this.drops[i], TYPE_DROP_IMPACT);
						this.sound.play(8);
					}
					break;
				}
			}
		}
	}

	public boolean startSession(int originX, int originY, int difficulty, Component[] components, startup sound, String title) {
		this.fixedOriginX = originX << FIXED_SHIFT;
		this.fixedOriginY = originY << FIXED_SHIFT;
		if (!super.startSession(originX, originY, difficulty, components, sound, title))
			return false;
		// Runs after super.startSession, which has already called initGame; a difficulty outside
		// 0..2 leaves lives, spawnDelay and dropLimit at their previous values.
		switch (difficulty) {
		case DIFF_NORMAL:
			this.dropLimit = MAX_DROP_LIMIT;
			this.spawnDelay = 35;
			this.lives = 4;
			break;
		case DIFF_HARD:
			this.dropLimit = MAX_DROP_LIMIT;
			this.spawnDelay = 30;
			this.lives = 3;
			break;
		case DIFF_EXPERT:
			this.dropLimit = MAX_DROP_LIMIT;
			this.spawnDelay = 25;
			this.lives = 2;
			break;
		}
		this.tickCount = 0;
		this.nextSpawnTick = this.tickCount;
		return true;
	}

	public void resume() {
		// Whatever the state, the sprites are rebuilt from scratch and the clock is reset, but
		// lives are kept, so play restarts from the starting layout with the remaining lives.
		super.resume();
		this.cleanup();
		this.initGame();
		switch (this.getDifficulty()) {
		case DIFF_NORMAL:
			this.spawnDelay = 35;
			break;
		case DIFF_HARD:
			this.spawnDelay = 30;
			break;
		case DIFF_EXPERT:
			this.spawnDelay = 25;
			break;
		}
		this.tickCount = 0;
		this.nextSpawnTick = this.tickCount;
	}

	public boolean initGame() {
		this.drops = new Sprite[MAX_DROPS];
		for (int i = 0; i < MAX_DROPS; i++) {
			this.drops[i] = new Sprite(i);
		}
		this.player = new Sprite(0);
		this.helper = new Sprite(-1);
		this.initSprite(this.player, 0);
		this.player.active = true;
		this.player.setPosition(14336, 21632);
		this.player.cooldown = 2;
		this.initSprite(this.helper, 9);
		this.helper.active = true;
		this.helper.setPosition(2560, 23040);
		this.pendingHit = false;
		this.input = new InputState();
		return true;
	}

	public void cleanup() {
		this.drops = null;
		this.player = null;
		this.helper = null;
		this.input = null;
		Runtime.getRuntime().gc();
	}

	public int getExtraSize() {
		// Matches writeState: 14 bytes of counters, plus 18 bytes (a type byte and 17 sprite
		// bytes) for each of the 10 drops, the player and the helper, so 14 + 12 * 18 = 230.
		return 230;
	}

	public void writeState(DataOutputStream os) throws IOException {
		os.writeByte(this.lives);
		os.writeInt(this.tickCount);
		os.writeInt(this.nextSpawnTick);
		os.writeInt(this.spawnDelay);
		os.writeBoolean(this.pendingHit);
		for (int i = 0; i < MAX_DROPS; i++) {
			os.writeByte(this.drops[i].type);
			this.drops[i].writeState(os);
		}
		os.writeByte(this.player.type);
		this.player.writeState(os);
		os.writeByte(this.helper.type);
		this.helper.writeState(os);
	}

	public void readState(DataInputStream is) throws IOException {
		this.lives = is.readByte();
		this.tickCount = is.readInt();
		this.nextSpawnTick = is.readInt();
		this.spawnDelay = is.readInt();
		this.pendingHit = is.readBoolean();
		for (int i = 0; i < MAX_DROPS; i++) {
			byte type = is.readByte();
			// initSprite comes first because it resets frame, timer and offsets; Sprite.readState
			// then restores frame, timer and position on top of the new geometry.
			this.initSprite(drops[i], type);
			this.drops[i].readState(is);
		}
		this.initSprite(this.player, is.readUnsignedByte());
		this.player.readState(is);
		this.initSprite(this.helper, is.readUnsignedByte());
		this.helper.readState(is);
	}

	private void spawnDrop() {
		// A drop spawns only when more than spawnDelay ticks have passed since the last attempt,
		// e.g. at tickCount 36 for a delay of 35; nextSpawnTick moves even when the pool is full,
		// so a full pool costs a whole period.
		if (this.nextSpawnTick + this.spawnDelay >= this.tickCount)
			return;
		this.nextSpawnTick = this.tickCount;
		Sprite drop = this.findInactiveDrop();
		if (drop == null)
			return;
		int startX;
		int startY = 0;
		// nextBounded(6) yields 0..6, so the two values 2 and 6 both take the default lane 14336,
		// making it twice as likely as each other lane.
		switch (this.nextBounded(LANES_COUNT)) {
		case 0:
			startX = 5120;
			break;
		case 1:
			startX = 9728;
			break;
		case 3:
			startX = 18944;
			break;
		case 4:
			startX = 23552;
			break;
		case 5:
			startX = 28160;
			break;
		default:
			startX = 14336;
			break;
		}
		this.initSprite(drop, TYPE_DROP);
		drop.active = true;
		drop.setPosition(startX, startY);
		this.sound.play(5);
	}

	public int update() {
		this.components[0].update(this, this.input);
		if (!this.updatePlayer(this.input.bits)) {
			// A life is lost only when the type 8 animation ends; zero lives sets state 4,
			// otherwise state 3, and drops and spawning still run for the rest of this tick.
			this.lives--;
			if (this.lives == 0) {
				this.cachedComponents = null;
				this.setState(STATE_OVER);
			} else {
				this.setState(3);
			}
		}
		this.updateDrops();
		this.spawnDrop();
		this.tickCount++;
		// Every 32 ticks the delay shrinks by one until it reaches 15, then jumps back to the
		// difficulty's start: on normal, going from 35 down to 15 takes 20 steps, or 640 ticks.
		if ((this.tickCount & 0x1f) == 0) {
			if (this.spawnDelay > 15)
				this.spawnDelay--;
			else {
				switch (this.getDifficulty()) {
				case DIFF_NORMAL:
					this.spawnDelay = 35;
					break;
				case DIFF_HARD:
					this.spawnDelay = 30;
					break;
				case DIFF_EXPERT:
					this.spawnDelay = 25;
					break;
				}
			}
		}
		return this.state;
	}

	// Positions are 8.8 fixed point; lanes lie 4608 apart starting at 5120.
	private boolean updatePlayer(int input) {
		// When an animation ends, hit types return to their normal forms; 6 and 7 hide the helper
		// for 20..50 ticks and launch; type 8 reports a lost life.
		if (this.player.advanceFrame()) {
			switch (this.player.type) {
			case 3:
				this.initSprite(this.player, 0);
				break;
			case 4:
				this.initSprite(this.player, 1);
				break;
			case 5:
				this.initSprite(this.player, 2);
				break;
			case 6:
			case 7:
				this.initSprite(this.player, 0);
				this.helper.cooldown = 20 + this.nextBounded(30);
				this.helper.active = false;
				this.launchHelper(10);
				this.sound.play(2);
				break;
			case TYPE_LOSING_LIFE:
				return false;
			}
		}
		if (this.helper.active) {
			this.helper.advanceFrame();
			// A pending hit clears only when the player stands on an edge lane and the helper has
			// reached or passed it.
			if (this.pendingHit) {
				if (this.player.posX == 5120 && this.helper.posX <= 5120) {
					this.initSprite(this.player, 6);
					this.sound.play(1);
					this.pendingHit = false;
				}
				if (this.player.posX == 28160 && this.helper.posX >= 28160) {
					this.initSprite(this.player, 7);
					this.sound.play(1);
					this.pendingHit = false;
				}
			}
		} else {
			if (this.helper.cooldown > 0) {
				this.helper.cooldown--;
			} else {
				this.helper.cooldown = 0;
				// nextBounded(8) yields 0..8, so values 5..8, four of nine, place the helper on the
				// left.
				if (this.nextBounded(8) > 4)
					this.helper.setPosition(2560, 23040);
				else
					this.helper.setPosition(30208, 23040);
				this.helper.active = true;
				this.sound.play(4);
			}
		}
		int x = this.player.posX;
		int y = this.player.posY;
		int w = this.player.width / 2;
		int h = this.player.height / 2;
		boolean canLeft = true;
		boolean canRight = true;
		// A drop blocks a side when its y is below the player's top edge, it lies within 9216 (two
		// lanes) horizontally, and it is beyond the player's half width on that side: with the
		// player at 14336 and width 4096, a drop at 9728 clears canLeft.
		for (int i = 0; i < MAX_DROPS; i++) {
			if (this.drops[i].active) {
				int dropX = this.drops[i].posX;
				int dropY = this.drops[i].posY;
				int absX = Math.abs(dropX - x);
				if (dropY > y - h && absX < 9216) {
					if (dropX < x - w)
						canLeft = false;
					else {
						if (dropX > x + w)
							canRight = false;
					}
				}
			}
		}
		// The player's cooldown field holds its lane index 0..5, set on arrival at each lane and
		// to 2 at start; only forms 0, 1 and 2 move, so forms 3 to 8 keep the player in place.
		switch (this.player.type) {
		case 0:
			if ((input & 1) != 0) {
				if (this.player.cooldown > 0 && canLeft) {
					this.initSprite(this.player, 1);
				} else {
					this.initSprite(this.player, 0);
				}
			} else if ((input & 2) != 0) {
				if (this.player.cooldown < 5 && canRight) {
					this.initSprite(this.player, 2);
				} else {
					this.initSprite(this.player, 0);
				}
			}
			this.player.setPosition(x, y);
			break;
		case 1:
			// Moving 512 per tick across lanes 4608 apart takes 9 ticks per lane; every lane is a
			// multiple of 512, so the exact matches below are reached.
			this.player.setPosition(this.player.posX - MOVE_SPEED, this.player.posY);
			switch (this.player.posX) {
			case 5120:
				this.player.cooldown = 0;
				this.initSprite(this.player, 0);
				break;
			case 9728:
				this.player.cooldown = 1;
				if (canLeft) {
					if ((input & 1) == 0)
						this.initSprite(this.player, 0);
				} else
					this.initSprite(this.player, 0);
				break;
			case 14336:
				this.player.cooldown = 2;
				if (canLeft) {
					if ((input & 1) == 0)
						this.initSprite(this.player, 0);
				} else
					this.initSprite(this.player, 0);
				break;
			case 18944:
				this.player.cooldown = 3;
				if (canLeft) {
					if ((input & 1) == 0)
						this.initSprite(this.player, 0);
				} else
					this.initSprite(this.player, 0);
				break;
			case 23552:
				this.player.cooldown = 4;
				if (canLeft) {
					if ((input & 1) == 0)
						this.initSprite(this.player, 0);
				} else
					this.initSprite(this.player, 0);
				break;
			}
			break;
		case 2:
			this.player.setPosition(this.player.posX + MOVE_SPEED, this.player.posY);
			switch (this.player.posX) {
			case 9728:
				this.player.cooldown = 1;
				if (canRight) {
					if ((input & 2) == 0)
						this.initSprite(this.player, 0);
				} else
					this.initSprite(this.player, 0);
				break;
			case 14336:
				this.player.cooldown = 2;
				if (canRight) {
					if ((input & 2) == 0)
						this.initSprite(this.player, 0);
				} else
					this.initSprite(this.player, 0);
				break;
			case 18944:
				this.player.cooldown = 3;
				if (canRight) {
					if ((input & 2) == 0)
						this.initSprite(this.player, 0);
				} else
					this.initSprite(this.player, 0);
				break;
			case 23552:
				this.player.cooldown = 4;
				if (canRight) {
					if ((input & 2) == 0)
						this.initSprite(this.player, 0);
				} else
					this.initSprite(this.player, 0);
				break;
			case 28160:
				this.player.cooldown = 5;
				this.initSprite(this.player, 0);
				break;
			}
			break;
		}
		return true;
	}

	public void launchHelper(int speed) {
		// Difficulty scales the launch speed, so 10 becomes 20 on hard and 30 on expert before
		// component 0 receives it.
		switch (this.getDifficulty()) {
		case DIFF_HARD:
			speed *= 2;
			break;
		case DIFF_EXPERT:
			speed *= 3;
			break;
		}
		this.components[0].launch(speed, false);
	}

	public int getDropLimit() {
		return this.dropLimit;
	}
}
