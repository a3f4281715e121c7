import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing and loading state shared by all callers. loadData replaces currentMap, and
 * drawSprite reads images, clipWidth and clipHeight.
 */
public final class Resources {
	public static int clipWidth;
	public static int clipHeight;
	public static int cameraX;
	public static int cameraY;
	public static DataInputStream dataStream;
	public static Image[] images;
	public static int imageCount;
	public static Image[] tileImages;
	public static TileMap currentMap;
	
	
	/**
	 * The path begins with "/", so it resolves from the resource root. It is asked of this
	 * program's class, as String.class only sees its own module on a newer Java host. A missing
	 * resource gives a null stream, which fails on the first read.
	 */
	public static final DataInputStream openStream(String path) {
		return new DataInputStream(Resources.class.getResourceAsStream(path));
	}
	/**
	 * Each file type loads one animation file. For type 2 the sub-level picks the file, e.g.
	 * sub-level 3 reads "/b3.dat". Any exception is only printed, and currentMap may be left
	 * partly read because it is assigned before reading.
	 */
	public static final void loadData(int fileType, int subLevel) {
		try {
			switch (fileType) {
			case 1:
				dataStream = openStream("/usArmy.dat");
				currentMap = new TileMap();
				currentMap.readFrom(dataStream);
				break;
			case 2:
				dataStream = openStream("/b" + subLevel + ".dat");
				currentMap = new TileMap();
				currentMap.readFrom(dataStream);
				break;
			case 3:
				dataStream = openStream("/sadamu.dat");
				currentMap = new TileMap();
				currentMap.readFrom(dataStream);
				break;
			case 4:
				dataStream = openStream("/item1.dat");
				currentMap = new TileMap();
				currentMap.readFrom(dataStream);
				break;
			case 5:
				dataStream = openStream("/item2.dat");
				currentMap = new TileMap();
				currentMap.readFrom(dataStream);
				break;
			case 6:
				dataStream = openStream("/bs.dat");
				currentMap = new TileMap();
				currentMap.readFrom(dataStream);
				break;
			case 7:
				dataStream = openStream("/npc.dat");
				currentMap = new TileMap();
				currentMap.readFrom(dataStream);
				break;
			case 8:
				dataStream = openStream("/chr.dat");
				currentMap = new TileMap();
				currentMap.readFrom(dataStream);
				break;
			case 9:
				dataStream = openStream("/item3.dat");
				currentMap = new TileMap();
				currentMap.readFrom(dataStream);
				break;
			case 10:
				dataStream = openStream("/helicar.dat");
				currentMap = new TileMap();
				currentMap.readFrom(dataStream);
				break;
			}
			dataStream.close();
			dataStream = null;
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				dataStream.close();
			} catch (Exception closeEx) {
			}
		}
	}
	public static final boolean isFlipH(int mode) {
		if ((mode & 1) != 0) {
			return true;
		}
		return false;
	}
	
	public static final boolean isFlipV(int mode) {
		if ((mode & 2) != 0) {
			return true;
		}
		return false;
	}
	/**
	 * Only one rotation is returned. If several bits are set, bit 4 wins over 8, and 8 wins over
	 * 16.
	 */
	public static final int getRotation(int mode) {
		if ((mode & 4) != 0) {
			return 270;
		}
		if ((mode & 8) != 0) {
			return 180;
		}
		if ((mode & 16) != 0) {
			return 90;
		}
		return 0;
	}
	public static final void drawSprite(
			int x,
			int y,
			int sx,
			int sy,
			int w,
			int h,
			int flags,
			int imageIndex) {
		// Holds a Sprite transform constant for drawRegion. 2 is the mirror, and 1 is the mirror
		// with 180 degree rotation, i.e. a vertical flip. The flips apply after the rotation; once
		// it has swapped x and y (bit 4), a mirror in x toggles 1 and one in y toggles 2.
		int transform = 0;
		int rotation = getRotation(flags);
		if (rotation != 0) {
			switch (rotation) {
			case 90:
				transform = 6;
				break;
			case 180:
				transform = 3;
				break;
			case 270:
				transform = 5;
				break;
			}
		}
		if (isFlipH(flags)) {
			transform ^= (transform & 4) != 0 ? 1 : 2;
		}
		if (isFlipV(flags)) {
			transform ^= (transform & 4) != 0 ? 2 : 1;
		}
		// Resetting to the full screen first makes clipRect intersect with the screen rather than
		// with the previous sprite's clip.
		GameCanvas.screenGraphics.setClip(0, 0, clipWidth, clipHeight);
		GameCanvas.screenGraphics.clipRect(x, y, w, h);
		// Without a transform the whole image is drawn, shifted by the cell origin, and the clip
		// cuts out the w by h cell.
		if (transform == 0) {
			GameCanvas.screenGraphics.drawImage(
					images[imageIndex],
					x - sx,
					y - sy,
					Graphics.LEFT | Graphics.TOP);
		} else {
			GameCanvas.screenGraphics.drawRegion(
					images[imageIndex],
					sx,
					sy,
					w,
					h,
					transform,
					x,
					y,
					Graphics.TOP | Graphics.LEFT);
		}
	}
}
