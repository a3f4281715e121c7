/**
 * Steps one animation through the frames of a group in a TileMap and draws it. setGroup chooses a
 * group and loads its first frame. Each drawAt draws the current frame, offset by a camera
 * position, and then calls nextFrame, which moves on one frame and stops on the last one with
 * finished set. setGroup and nextFrame point the three part arrays at that frame's rows in the
 * map.
 */
public final class Animator {
	public boolean moving;
	public boolean visible;
	public boolean flipped;
	public boolean finished;
	public byte room;
	public int x;
	public int y;
	public int width;
	public int height;
	public int speed;
	public int timer;
	public int counter;
	public int targetX;
	public int targetY;
	public int frame;
	public int frameCount;
	public int groupIndex;
	public int frameIndex;
	public int kind;
	public int tileX;
	public int tileY;
	public TileMap tileMap;
	public short[] attachParts;
	public short[] hitParts;
	public short[] hurtParts;
	
	public Animator() {
		this.tileMap = null;
		this.moving = false;
		this.visible = true;
		this.flipped = false;
	}
	
	public Animator(int fileType, int subLevel) {
		this();
		this.init(fileType, subLevel);
	}
	
	/**
	 * Binds to whichever file GameAssets.loadAnimation loaded last, so that load must happen first.
	 */
	public final void init(int fileType, int subLevel) {
		this.tileMap = GameAssets.reader;
	}
	/**
	 * A non-negative group must be below tileMap.groupCount. A negative group clears the
	 * animation.
	 */
	public final void setGroup(int group) {
		this.finished = false;
		if (group < 0) {
			this.groupIndex = -1;
			this.frameCount = 0;
			this.frameIndex = -1;
			this.frame = -1;
		} else {
			this.groupIndex = group;
			this.frameCount = this.tileMap.groupFrames[this.groupIndex].length;
			this.frameIndex = 0;
			this.frame = this.tileMap.getFrame(this.groupIndex, this.frameIndex);
			this.loadFrameParts(this.frame);
		}
	}
	public final void loadFrameParts(int frame) {
		if (frame < 0) {
			return;
		}
		this.attachParts = this.tileMap.attachPoints[frame];
		this.hitParts = this.tileMap.hitBoxes[frame];
		this.hurtParts = this.tileMap.hurtBoxes[frame];
	}
	public final void drawAt(int x, int y) {
		// The screen position is this.x minus x, so a larger x shifts the sprite left; x and y act
		// as a camera origin.
		tileMap.drawFrame(this.x - x,
				this.y - y,
				this.frame,
				this.flipped);
		this.nextFrame();
	}
	public final int nextFrame() {
		if (this.frameIndex < 0 || this.frame < 0) {
			this.frameCount = 0;
			this.frameIndex = -1;
			this.frame = -1;
			this.finished = true;
		} else {
			this.frameIndex++;
			if (this.frameIndex >= this.frameCount) {
				// Stepping past the end undoes the increment, so the last frame keeps showing.
				// With frameCount 3, index 2 becomes 3, falls back to 2, and finished turns true.
				this.frameIndex--;
				this.finished = true;
			}
			this.frame = tileMap.getFrame(this.groupIndex, this.frameIndex);
			this.loadFrameParts(this.frame);
		}
		return this.frame;
	}
	public final void reset() {
		this.frameIndex = 0;
		this.frame = this.tileMap.getFrame(this.groupIndex, this.frameIndex);
		this.finished = false;
	}
}
