import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads one image at a time for GameCanvas.loadImages: select picks the image number, begin opens
 * "/<number>.png", readData decodes it and close releases the stream.
 */
public final class DataReader {

    private static int selected;

    private static InputStream stream;

    public static final void select(int id) {
        selected = id;
    }

    public static final void begin() {
        stream = DataReader.class.getResourceAsStream("/" + selected + ".png");
    }

    /** A missing or broken image is printed and gives null. */
    public static final Image readData() {
        try {
            return Image.createImage(stream);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static final void close() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ex) {
        }
        stream = null;
    }
}
