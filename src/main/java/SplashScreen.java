/*
 * Shows the opening splash sequence and hands off to the game. The constructor makes this canvas
 * current and starts a thread whose run loop repaints about every 83 ms. Each paint advances a
 * phase state machine through the first two images, a layout step, the animated logo scene, a
 * loading message, and a final step that frees the images and creates GameCanvas. Phase,
 * frameTimer and scroll are shared between paint and the helpers it calls.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 界面、进度条
public final class SplashScreen extends Canvas implements Runnable {

    private int phase;

    /**
     * Only one slot is filled at a time, because releaseImages clears every slot before each
     * loadImage.
     */
    private Image[] splashImages = new Image[3]; //开屏画面的三张图片

    private int logoWidth; //logo文字图片宽度

    private int logoHalfHeight; //logo文字图片高度的一半

    private int logoX; //logo文字图片x位置

    /**
     * Set in phase 2 to logoWidth - 4.
     */
    private int scrollLimit; //logo文字图片滚动进度到什么时候结束

    private int[] starX = new int[16]; //16颗星星位置数组
    private int[] starY = new int[16];

    private int scroll = 0; //logo文字图片滚动进度

    private int frameTimer = 0; //等待多少帧之后切出开屏图片

    /**
     * Cleared in phase 5, which ends the run loop.
     */
    private boolean running = true;

    public int screenWidth;

    public int screenHeight;

    //随机数
    public Random random;

    /**
     * 初始化
     */
    public SplashScreen() {
        // Must run before star placement, which reads the fixed 240x320 size. It also seeds
        // random, which is seeded again below.
        initScreen(); //初始化屏幕
        this.frameTimer = 9;
        loadImage(0); //先加载开屏第一张图片
        phase = 0; //使用阶段信号量，不同的值执行不同的代码 初始为0
        random = new Random(System.currentTimeMillis()); //初始化随机数

        //随机设置16颗星星的位置
        for (int i = 0; i < 12; i++) { //xy星星上半部分
            starX[i] = nextRandom(screenWidth);
            // On 320 rows, y falls in 0..105, the top third.
            starY[i] = nextRandom(screenHeight / 3);
        }
        for (int i = 12; i < 16; i++) { //xy星星下半部分
            starX[i] = nextRandom(screenWidth);
            starY[i] = nextRandom(screenHeight * 2 / 3);
            // This is a retry: i-- cancels the loop's i++, so the same star is drawn again until y
            // lands in the lower part of the range. For example, on 320 rows y is drawn from
            // 0..212, so 100 is retried and only 160..212 is kept.
            if (starY[i] < screenHeight / 2) {
                i--;
            }
        }

        // The canvas is made current before the thread starts, so the first repaints reach the
        // screen.
        Display.getDisplay(GMIDlet.instance).setCurrent(this); //显示自身
        setFullScreenMode(true); //全屏模式
        new Thread(this).start(); //开启一个线程，调用线程的run方法
    }

    /**
     * 加载图片
     */
    public final void loadImage(int imageIdx) {
        try {
            // On failure, the error is printed and the slot keeps its old value.
            splashImages[imageIdx] = Image.createImage("/sp" + imageIdx + ".png");
        } catch (Exception e) {
            System.out.println("load pic error" + e.toString());
        }
    }

    /**
     * 释放图片
     */
    public final void releaseImages() {
        for (int i = 0; i < splashImages.length; i++) {
            if (splashImages[i] != null) {
                splashImages[i] = null; //因为每次只有一张图片，所以销毁上一张，准备加载下一张
            }
        }
    }

    /**
     * 图片滚动进度
     */
    private void advanceScroll() {
        // Equality is reached because drawScene clamps scroll with Math.min. For a 100 px logo the
        // limit is 96: after 14 frames scroll would be 98, and it is clamped to 96.
        if (scroll == scrollLimit) { //滚动到头就切换到下一个阶段
            phase++;
            frameTimer = 0;
        }
    }

    /**
     * 画面、进度条的实体
     */
    private void drawScene(Graphics screenGraphics) {
        // 天空
        screenGraphics.setColor(0); //黑色
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        //水面
        for (int i = 0; i < screenHeight / 2; i++) {
            //由暗到亮的渐变
            screenGraphics.setColor(i, i, Math.min(0xff, i * 5));
            // Each step paints two rows below the middle. Its blue is 5i, capped at 255 from i =
            // 51 on.
            screenGraphics.drawLine(0, i * 2 + screenHeight / 2, screenWidth, i * 2 + screenHeight / 2);//从上到下暗到亮
            screenGraphics.drawLine(0, i * 2 + screenHeight / 2 + 1, screenWidth, i * 2 + screenHeight / 2 + 1);
        }

        // logo
        screenGraphics.setClip(logoX, screenHeight / 3, logoWidth, logoHalfHeight);
        // The clip limits drawing to a band one half image high, so only the image's upper half
        // shows there.
        screenGraphics.drawImage(splashImages[2], logoX, screenHeight / 3, Graphics.LEFT | Graphics.TOP); //只显示图片上半部分

        // Three lines on each side of the scroll position, growing darker as i moves away from it.
        for (int i = 0; i < 3; i++) {//在滚动位置两侧绘制三条由亮到暗的竖直直线 做出一些渐变
            screenGraphics.setColor(0xff - i * 20, 0xff - i * 20, 0x8c - i * 30);
            screenGraphics.drawLine(scroll + i + logoX, screenHeight / 3, scroll + i + logoX, screenHeight / 3
                + logoHalfHeight - 5);
            screenGraphics.drawLine(scroll - i + logoX, screenHeight / 3, scroll - i + logoX, screenHeight / 3
                + logoHalfHeight - 5);
        }
        // Shifting the image up by half its height puts its lower half into the same clipped band,
        // drawn over the lines.
        screenGraphics.drawImage(splashImages[2], logoX, screenHeight / 3 - logoHalfHeight, Graphics.LEFT
            | Graphics.TOP); //在同一区域绘制图片下半部分
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);

        //logo文字图片进度条 移动 最多移到scrollLimit
        scroll = Math.min(scroll + 7, scrollLimit);

        // 绘制星星！
        screenGraphics.setColor(0xffffff);
        for (int i = 0; i < 16; i++) {
            // Size 1 draws a single pixel.
            drawStar(screenGraphics, starX[i], starY[i], 1);
        }

        //随机绘制一颗星星
        int idx = nextRandom(16); //根据随机数找到当前绘制的star
        // One star, picked at random each frame, is drawn larger, so the sky twinkles.
        drawStar(screenGraphics, starX[idx], starY[idx], 2);
        screenGraphics.setColor(0xE4DC04);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    //绘制一个星星
    private void drawStar(Graphics screenGraphics, int dx, int dy, int size) {
        if (size == 1) {
            screenGraphics.drawLine(dx, dy, dx, dy);
        } else if (size == 2) {
            // Size 2 draws a plus sign with arms two pixels long, plus a 3x3 outline, because
            // drawRect covers width + 1 pixels.
            screenGraphics.drawLine(dx - size, dy, dx + size, dy);
            screenGraphics.drawLine(dx, dy - size, dx, dy + size);
            screenGraphics.drawRect(dx - 1, dy - 1, size, size);
        }
    }

    /**
     * 切换不同的开场图片画面 绘画
     */
    public final void paint(Graphics screenGraphics) {
        // The arguments are the system face, plain style and small size.
        screenGraphics.setFont(Font.getFont(0, 0, 8)); //设置绘制字体的格式
        switch (phase) {
            case 0: // 第一张开屏图片
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                screenGraphics
                    .drawImage(splashImages[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                // Counting down from 9 keeps each image up for about nine frames, roughly 0.75 s
                // at 83 ms per frame.
                frameTimer = Math.max(0, frameTimer - 1);

                if (frameTimer == 0) {
                    releaseImages();
                    loadImage(1);
                    frameTimer = 9;
                    phase = 1;
                }
                break;
            case 1: // 第二张开屏图片
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                screenGraphics
                    .drawImage(splashImages[1], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                frameTimer = Math.max(0, frameTimer - 1);

                if (frameTimer == 0) {
                    releaseImages();
                    loadImage(2);
                    phase = 2;
                }
                break;
            // Nothing is drawn in this phase. The centred logo position and the scroll limit come
            // from the third image.
            case 2:
                // 准备数据，计算长宽高等
                logoWidth = splashImages[2].getWidth();
                logoHalfHeight = splashImages[2].getHeight() / 2;
                logoX = (screenWidth - logoWidth) / 2;
                scrollLimit = logoWidth - 4;
                frameTimer = 9;
                phase++;
                break;
            case 3: //主画面 画面、进度条的实体
                drawScene(screenGraphics);
                advanceScroll();
                break;
            // The message is painted once. The next frame builds GameCanvas, so the message stays
            // on screen while loading runs.
            case 4: //数据载入中……
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                screenGraphics.setColor(0x00ff00);
                screenGraphics
                    .drawString("数据载入中...", screenWidth / 2, screenHeight - 20, Graphics.HCENTER | Graphics.TOP);
                phase++;
                break;
            case 5: // 释放资源并进入游戏画面
                // Incremented before the heavy work, so any later paint matches no case.
                phase++;
                releaseImages();
                splashImages = null;
                starX = null; //star xy位置数组清空
                starY = null;
                running = false;
                System.gc();
                new GameCanvas();
                break;
        }
    }

    /**
     * 线程方法
     */
    public final void run() {
        while (running) {
            Thread.yield(); //交出cpu使用权，暂停本次线程，回到就绪状态，让其他线程运行
            long frameStart = System.currentTimeMillis(); //记录本帧开始时间
            repaintCanvas();
            long elapsed;
            do {
                System.gc(); //释放内存
                Thread.yield();
            } while (((elapsed = System.currentTimeMillis() - frameStart) < 83) && (elapsed >= 0));
        }
    }

    /**
     * 不断调用paint方法
     */
    public final void repaintCanvas() {
        repaint();
        // Blocks until paint has finished, so the phases advance in step with this thread.
        serviceRepaints();
    }

    /**
     * 初始化屏幕以及随机数
     */
    public final void initScreen() {
        random = new Random(System.currentTimeMillis());
        screenWidth = 240;
        screenHeight = 320;
    }

    /**
     * 随机数
     */
    public final int nextRandom(int range) {
        // The shift pair clears the sign bit, so the result lies in 0..range-1. For example, -1
        // becomes 0x7FFFFFFF.
        return ((random.nextInt() << 1) >>> 1) % range;
    }
}
