/*
 * Holds one animation file: sprite parts cut from images, frames built from those parts with
 * attach, hit and hurt boxes for each frame, and groups that list frame indices. readFrom must
 * fill it from a stream before getFrame or drawFrame is used. getFrame maps a group and a position
 * to a frame number. drawFrame draws each part of a frame through GameAssets.drawSprite, mirroring
 * it when asked.
 */
import java.io.DataInputStream;

public final class TileMap {
	public int spriteCount;
	public int frameCount;
	public int groupCount;
	
	public short[] spriteParts;
	public short[][] frameParts;
	public short[][] groupFrames;
	public short attachCount;
	public short hitCount;
	public short hurtCount;
	public short[][] attachPoints;
	public short[][] hitBoxes;
	public short[][] hurtBoxes;
	public final void readFrom(DataInputStream dis) throws Exception {
		this.spriteCount = dis.readShort();
		// Each sprite part takes five shorts: image index, source x, source y, width and height,
		// in the order drawFrame reads them.
		spriteParts = new short[spriteCount * 5];//cells
		for (int i = 0; i < spriteCount; i++) {
			spriteParts[i * 5] = dis.readShort();
			spriteParts[i * 5 + 1] = dis.readShort();
			spriteParts[i * 5 + 2] = dis.readShort();
			spriteParts[i * 5 + 3] = dis.readShort();
			spriteParts[i * 5 + 4] = dis.readShort();
		}
		this.frameCount = dis.readShort();
		frameParts = new short[frameCount][];
		attachPoints = new short[frameCount][];
		hitBoxes = new short[frameCount][];
		hurtBoxes = new short[frameCount][];
		for (int i = 0; i < frameCount; i++) {
			short partsCount = dis.readShort();
			frameParts[i] = new short[partsCount * 4];//frames
			for (int j = 0; j < partsCount; j++) {
				frameParts[i][j * 4] = dis.readShort();
				frameParts[i][j * 4 + 1] = dis.readShort();
				frameParts[i][j * 4 + 2] = dis.readShort();
				frameParts[i][j * 4 + 3] = dis.readShort();
			}
			// A zero count still allocates a one-element array, so a frame without points never
			// holds an empty array. The three count fields are reused for each frame and end up
			// holding the last frame's counts.
			this.attachCount = dis.readShort();
			// points
			attachPoints[i] = 
					this.attachCount == 0 ? 
							new short[1] :
							new short[this.attachCount * 4];
			for (int k = 0; k < this.attachCount; k++) {
				for (int m = 0; m < 4; m++) {
					attachPoints[i][k * 4 + m] = dis.readShort();
				}
			}
			this.hitCount = dis.readShort();
			// hit boxes
			hitBoxes[i] = 
					this.hitCount == 0 ? 
							new short[1] :
							new short[this.hitCount * 4];
			for (int k = 0; k < this.hitCount; k++) {
				for (int m = 0; m < 4; m++) {
					hitBoxes[i][k * 4 + m] = dis.readShort();
				}
			}
			this.hurtCount = dis.readShort();
			// hurt boxes
			hurtBoxes[i] = 
					this.hurtCount == 0 ? 
							new short[1] :
							new short[this.hurtCount * 4];
			for (int k = 0; k < this.hurtCount; k++) {
				for (int m = 0; m < 4; m++) {
					hurtBoxes[i][k * 4 + m] = dis.readShort();
				}
			}
		}
		this.groupCount = dis.readShort();
		this.groupFrames = new short[groupCount][];
		// One boolean between the group count and the groups is read only to keep the stream
		// aligned.
		dis.readBoolean();
		for (int i = 0; i < this.groupCount; i++) {
			short size = dis.readShort();
			this.groupFrames[i] = new short[size];
			for (int j = 0; j < size; j++) {
				this.groupFrames[i][j] = dis.readShort();
			}
		}
	
	}
	public final int getFrame(int group, int index) {
		if (group < 0 || group >= this.groupCount) {
			return -1;
		}
		if (index < 0 || index >= this.groupFrames[group].length) {
			return -1;
		}
		return this.groupFrames[group][index];
	}
	// toggles the horizontal mirror bit
	public final int mixFlags(int code) {
		return code & ~1 | code ^ 1;
	}
	public final void drawFrame(int x, int y, int frame, boolean flipped) {
		short[] parts = frameParts[frame];
		for (int i = 0; i < parts.length; i += 4) {
			// frame part: sprite part index, offset x, offset y, transform flags
			int spriteIndex = parts[i] & 0xFFFF;
			short deltaX = parts[i + 1];
			short deltaY = parts[i + 2];
			int flags = parts[i + 3];
			// The & 0xFFFF reads indices and sizes as unsigned values from 0 to 65535, while the
			// offsets stay signed.
			int imageIndex = spriteParts[spriteIndex * 5] & 0xFFFF;
			int sx = spriteParts[spriteIndex * 5 + 1] & 0xFFFF;
			int sy = spriteParts[spriteIndex * 5 + 2] & 0xFFFF;
			int w = spriteParts[spriteIndex * 5 + 3] & 0xFFFF;
			int h = spriteParts[spriteIndex * 5 + 4] & 0xFFFF;
			int drawX;
			
			if (flipped) {
				flags = mixFlags(flags);
				// This mirrors the part about x. With x 100, deltaX 10 and w 20, the part spans
				// 110 to 130 unflipped but 70 to 90 flipped.
				drawX = x - (deltaX + w);
			} else {
				drawX = x + deltaX;
			}
			int drawY = y + deltaY;
			// The part is drawn only when drawX lies strictly between -w and screenWidth + w, and
			// drawY likewise with h. This rejects parts that lie wholly off the left or top edge.
			if (drawX > 0 - w 
					&& drawX < GameAssets.screenWidth + w
					&& drawY > 0 - h 
					&& drawY < GameAssets.screenHeight + h) {
				
				GameAssets.drawSprite(
						drawX,
						drawY,
						sx,
						sy,
						w,
						h,
						flags,
						imageIndex);
			}
		}
	}
}
