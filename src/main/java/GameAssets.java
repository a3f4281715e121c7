import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 游戏资源管理类 主要负责资源加载、渲染、系统参数管理
 */
public final class GameAssets {

    /** 屏幕尺寸 */
    public static int screenWidth, screenHeight;

    public static int gameState;

    public static int lineHeight;

    /** 字体 */
    public static Font font;

    public static int fontHeight, charWidth;

    /** 数据输入流 */
    public static DataInputStream dataStream;

    /** 精灵图片 */
    public static Image[] sprites;

    public static int spriteCount;

    public static Image[] titleImages;

    /** 资源读取器 */
    public static TileMap reader;

    /**
     * 打开资源文件 构造数据输入流
     * 
     * @param resPath 资源路径
     * @return DataInputStream 资源输入流
     */
    public static final DataInputStream openResource(String resPath) {
        // Asked of a class of this program, since String.class only sees its own module on a newer
        // Java host. Because the paths start with "/", they resolve from the root of the archive
        // rather than relative to a package.
        return new DataInputStream(GameAssets.class.getResourceAsStream(resPath));
    }

    /**
     * 按类型加载数据
     * 
     * @param fileType 资源类型，1 到 10 各对应一个 .dat 文件
     * @param subLevel 类型 2 时使用的文件编号
     */
    public static final void loadAnimation(int fileType, int subLevel) {
        // Cleared first so a type outside 1 to 10 leaves reader null.
        reader = null;
        try {
            switch (fileType) {
                case 1:
                    dataStream = openResource("/usArmy.dat");
                    reader = new TileMap();
                    reader.readFrom(dataStream);
                    break;
                case 2:
                    // subLevel goes straight into the file name, e.g. subLevel 3 opens "/b3.dat".
                    dataStream = openResource("/b" + subLevel + ".dat");
                    reader = new TileMap();
                    reader.readFrom(dataStream);
                    break;
                case 3:
                    dataStream = openResource("/sadamu.dat");
                    reader = new TileMap();
                    reader.readFrom(dataStream);
                    break;
                case 4:
                    dataStream = openResource("/item1.dat");
                    reader = new TileMap();
                    reader.readFrom(dataStream);
                    break;
                case 5:
                    dataStream = openResource("/item2.dat");
                    reader = new TileMap();
                    reader.readFrom(dataStream);
                    break;
                case 6:
                    dataStream = openResource("/bs.dat");
                    reader = new TileMap();
                    reader.readFrom(dataStream);
                    break;
                case 7:
                    dataStream = openResource("/npc.dat");
                    reader = new TileMap();
                    reader.readFrom(dataStream);
                    break;
                case 8:
                    dataStream = openResource("/chr.dat");
                    reader = new TileMap();
                    reader.readFrom(dataStream);
                    break;
                case 9:
                    dataStream = openResource("/item3.dat");
                    reader = new TileMap();
                    reader.readFrom(dataStream);
                    break;
                case 10:
                    dataStream = openResource("/helicar.dat");
                    reader = new TileMap();
                    reader.readFrom(dataStream);
                    break;
            }
            // The stream is closed only after reader.load has returned, so load must read
            // everything it needs before it returns.
            dataStream.close();
            dataStream = null;
        } catch (Exception ex) {
            // Failures are only printed. The caller gets no error, and reader may already be set
            // when load throws. The stream is still closed.
            ex.printStackTrace();
            try {
                dataStream.close();
            } catch (Exception closeEx) {
            }
        }
    }

    /** 是否水平翻转 */
    public static final boolean isFlipX(int flags) {
        return (flags & 1) != 0;
    }

    /** 是否垂直翻转 */
    public static final boolean isFlipY(int flags) {
        return (flags & 2) != 0;
    }

    /** 获取旋转度数 */
    public static final int getRotation(int flags) {
        // Bits are tested from 4 upward and the first set one wins, e.g. flags 0x0C (4 and 8)
        // gives 270, not 180.
        return (flags & 4) != 0 ? 270 : (flags & 8) != 0 ? 180 : (flags & 0x10) != 0 ? 90 : 0;
    }

    /**
     * 绘制精灵
     * 
     * @param dx 目标x
     * @param dy 目标y
     * @param sx 图片内源x
     * @param sy 图片内源y
     * @param w 精灵宽
     * @param h 精灵高
     * @param flags 翻转+旋转标志
     * @param imageIndex 图片索引
     */
    public static final void drawSprite(int dx, int dy, int sx, int sy, int w, int h, int flags, int imageIndex) {
        int trans = Sprite.TRANS_NONE;
        int rotation = getRotation(flags);
        // The flag angle runs the other way from the Sprite constants, so a flag angle of 90 maps
        // to TRANS_ROT270 and 270 maps to TRANS_ROT90.
        if (rotation != 0)
            switch (rotation) {
                case 90:
                    trans = Sprite.TRANS_ROT270;
                    break;
                case 180:
                    trans = Sprite.TRANS_ROT180;
                    break;
                case 270:
                    trans = Sprite.TRANS_ROT90;
                    break;
            }
        // The flips apply after the rotation, since a flipped Animator toggles flag 1 to mirror the
        // whole sprite (TileMap.mixFlags). The Sprite transforms are no plain bit sum: after a
        // rotation that swaps x and y (bit 4), a mirror in x toggles bit 1 rather than bit 2.
        if (isFlipX(flags))
            trans ^= (trans & Sprite.TRANS_MIRROR_ROT270) != 0 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_MIRROR;
        if (isFlipY(flags))
            trans ^= (trans & Sprite.TRANS_MIRROR_ROT270) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_MIRROR_ROT180;
        // Reset to the full screen first, because clipRect only intersects with whatever clip was
        // left by the previous draw.
        GameCanvas.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        // The clip limits output to the w by h target box. The untransformed path below relies on
        // this to show only one cell of the sheet.
        GameCanvas.screenGraphics.clipRect(dx, dy, w, h);
        if (trans == Sprite.TRANS_NONE) {
            // Shifting by the source offset puts (sx, sy) at (dx, dy), e.g. dx 100 and sx 16 place
            // the image at x 84.
            GameCanvas.screenGraphics.drawImage(sprites[imageIndex], dx - sx, dy - sy, Graphics.LEFT | Graphics.TOP);
        } else {
            GameCanvas.screenGraphics.drawRegion(sprites[imageIndex], sx, sy, w, h, trans, dx, dy, Graphics.LEFT
                | Graphics.TOP);
        }
    }
}
