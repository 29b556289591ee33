/*
 * Holds one on-screen object's position, animation and hit box, and writes or reads the part of it
 * that changes. configure sets size, animation and alignment offsets, and setPosition derives the
 * drawn corner from them. collidesWith compares hit boxes placed relative to that corner, and
 * advanceFrame steps the animation and reports when a cycle ends.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Sprite {
	public int width;
	public int height;
	public int animMode;
	public int posX;
	public int posY;
	public int frameCount;
	public int frameDelay;
	public int offsetX;
	public int offsetY;
	public boolean reversing;
	public int hitX;
	public int hitY;
	public int hitWidth;
	public int hitHeight;
	public boolean active;
	public int drawX;
	public int drawY;
	public int frame;
	public int frameTimer;
	public int type;
	public int cooldown;
	public boolean flipped;
	public int index;
	public int lastAnimation;
	public boolean hasMoved;

	public Sprite(int index) {
		this.active = false;
		this.index = index;
		this.lastAnimation = -1;
		this.hasMoved = false;
	}

	public void setHitbox(int hitX, int hitY, int hitW, int hitH) {
		this.hitX = hitX;
		this.hitY = hitY;
		this.hitWidth = hitW;
		this.hitHeight = hitH;
	}

	public void configure(int animMode, int alignment, int width, int height,
			int frameCount, int startFrame, int delay) {
		this.animMode = animMode;
		this.width = width;
		this.height = height;
		this.frameCount = frameCount;
		this.frameDelay = delay;
		this.frameTimer = 0;
		this.frame = startFrame;
		this.reversing = false;
		// Low nibble 0 centres horizontally and 1 puts the left edge at posX; high nibble 0
		// centres vertically, 16 puts the top at posY and 32 the bottom; other values keep the old
		// offset. A centred width of 4096 gives offsetX -2048.
		switch (alignment & 0xF) {
		case 0:
			offsetX = 0 - (this.width >> 1);
			break;
		case 1:
			offsetX = 0;
			break;
		}
		switch (alignment & 0xF0) {
		case 0:
			offsetY = 0 - (this.height >> 1);
			break;
		case 16:
			offsetY = 0;
			break;
		case 32:
			offsetY = 0 - this.height;
			break;
		}
		// Recomputes drawX and drawY so they follow the new offsets.
		setPosition(this.posX, this.posY);
	}

	public boolean collidesWith(Sprite other) {
		int x1 = this.drawX + this.hitX;
		int y1 = this.drawY + this.hitY;
		int w1 = this.hitWidth;
		int h1 = this.hitHeight;
		int x2 = other.drawX + other.hitX;
		int y2 = other.drawY + other.hitY;
		int w2 = other.hitWidth;
		int h2 = other.hitHeight;
		// Edges are inclusive, so boxes that only touch count as colliding.
		if (x1 + w1 >= x2 && y1 + h1 >= y2 && x2 + w2 >= x1 && y2 + h2 >= y1)
			return true;
		return false;
	}

	public boolean advanceFrame() {
		this.frameTimer++;
		// The frame moves once every frameDelay calls; a delay of 0 or 1 moves it on every call.
		if (this.frameTimer < frameDelay)
			return false;
		this.frameTimer = 0;
		switch (this.animMode) {
		case 0:
			this.frame++;
			if (this.frame >= this.frameCount) {
				this.frame = 0;
				return true;
			}
			return false;
		case 1:
			// Mode 1 holds the last frame and, once there, returns true again on every later step.
			this.frame++;
			if (this.frame >= this.frameCount) {
				this.frame = this.frameCount - 1;
				return true;
			}
			return false;
		case 2:
			// Mode 2 bounces between the ends and reports true at each turn.
			if (reversing) {
				this.frame--;
				if (this.frame == 0) {
					this.reversing = false;
					return true;
				}
				return false;
			} else {
				this.frame++;
				if (this.frame == this.frameCount - 1) {
					this.reversing = true;
					return true;
				}
				return false;
			}
		default:
			return false;
		}
	}

	public void readState(DataInputStream is) throws IOException {
		this.active = is.readBoolean();
		this.flipped = is.readBoolean();
		// setPosition applies the current offsets, so configure must run first, as
		// RainGame.readState does through initSprite.
		this.setPosition(is.readInt(), is.readInt());
		this.frame = is.readUnsignedByte();
		this.frameTimer = is.readUnsignedByte();
		this.cooldown = is.readInt();
		this.reversing = is.readBoolean();
	}

	public void writeState(DataOutputStream os) throws IOException {
		os.writeBoolean(this.active);
		os.writeBoolean(this.flipped);
		os.writeInt(this.posX);
		os.writeInt(this.posY);
		// Frame and timer take one byte each and are read back unsigned, so they round-trip only
		// within 0..255.
		os.writeByte(this.frame);
		os.writeByte(this.frameTimer);
		os.writeInt(this.cooldown);
		os.writeBoolean(this.reversing);
	}

	public void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
		this.drawX = this.posX + offsetX;
		this.drawY = this.posY + offsetY;
	}
}
