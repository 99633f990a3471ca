/*
 * A splash and loading sequence is kept as a state machine in stage and tick, which advance by one
 * step per canvas repaint. paint draws the current stage, and update counts ticks and moves
 * between stages. Stages 0 to 2 are timed splash images, and stage 3 loops a title screen until
 * skipIntro moves it to 4. From stage 4 on, a loading message shows while update builds GameView
 * and its parts, one per frame, and finally clears inIntro. Images come from one packed .mpng
 * resource, chosen by entry index.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScreen {
    GameCanvas canvas;
    Image startImage;
    Image titleImage;
    Image introImage;
    /**
     * Slot 0 holds entry 2 and is filled in the constructor; slots 1 and 2 hold entries 3 and 4
     * from loadImages.
     */
    Image[] introFrames = new Image[3];
    Image introOverlay;
    int stage;
    int tick;
    /**
     * Kept from the first paint call and later handed to GameView as screenGraphics.
     */
    Graphics graphics;
    boolean firstFrame;
    boolean started;
    ResourceLoader loader;

    public IntroScreen(GameCanvas canvas) {
        this.firstFrame = true;
        this.started = false;
        this.canvas = canvas;
        this.loadImages();
        // Each loadImage call reopens the resource and reads from its start, so this entry is
        // reached by reading entries 0 and 1 again.
        introFrames[0] = loadImage("/image/intro/Intro", 2);
    }

    // The .mpng archive holds a sequence of entries, each a 2-byte little-endian length followed by PNG data.
    public Image loadImage(String path, int index) {
        InputStream inputStream = null;
        Image resultImage = null;
        inputStream = this.getClass().getResourceAsStream(path + ".mpng");
        try {
            // Earlier entries are read in full and dropped; e.g. index 3 reads entries 0, 1 and 2,
            // then decodes the fourth. A missing resource or short data throws inside the try, and
            // the method returns null.
            for(int currentIndex = 0; currentIndex <= index; ++currentIndex) {
                // Low byte first: bytes 0x10 then 0x02 give 0x0210, or 528, so an entry can be at
                // most 65535 bytes.
                int length = inputStream.read() | inputStream.read() << 8;
                byte[] imageData = new byte[length];
                // readFully keeps reading until the whole entry is in, as one read may return less.
                new DataInputStream(inputStream).readFully(imageData, 0, length);
                if(currentIndex == index) {
                    resultImage = Image.createImage(imageData, 0, length);
                    break;
                }

                imageData = null;
            }
        } catch(Exception e) {
            ;
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                    System.gc();
                } catch(IOException e) {
                    ;
                }
            }
        }
        return resultImage;
    }

    void loadImages() {
        this.introImage = this.loadImage("/image/intro/Intro", 0);
        this.introOverlay = this.loadImage("/image/intro/Intro", 1);

        // A failed PNG load leaves that image null, and loading goes on.
        try {
            this.startImage = Image.createImage("/image/logo/start.png");
            this.titleImage = Image.createImage("/image/logo/titleName.png");
        } catch (IOException e) {
        }

        this.introFrames[1] = this.loadImage("/image/intro/Intro", 3);
        this.introFrames[2] = this.loadImage("/image/intro/Intro", 4);
    }

    /**
     * The first Graphics is stored so GameView can draw through it in stage 5.
     */
    void paint(Graphics g) {
        if (this.firstFrame) {
            this.firstFrame = false;
            this.graphics = g;
        }

        if (this.stage == 0) {
            // Stage 0 shows the title and start images for ticks 0 to 14, then introFrames[0] on
            // white until update leaves the stage after tick 30.
            if (this.tick < 15) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.canvas.width, this.canvas.height);
                g.drawImage(this.titleImage, 0, this.canvas.height, Graphics.BOTTOM | Graphics.LEFT);
                // Subtracting half the image width centers it horizontally; its bottom edge rests
                // on the vertical midline.
                g.drawImage(this.startImage, canvas.width / 2 - startImage.getWidth() / 2, canvas.height / 2, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.setColor(16777215);
                g.fillRect(0, 0, this.canvas.width, this.canvas.height);
                g.drawImage(this.introFrames[0], this.canvas.halfWidth, this.canvas.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (this.stage == 1) {
            g.setColor(16777215);
            g.fillRect(0, 0, this.canvas.width, this.canvas.height);
            g.drawImage(this.introFrames[1], this.canvas.halfWidth, this.canvas.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.stage == 2) {
            g.setColor(0);
            g.fillRect(0, 0, this.canvas.width, this.canvas.height);
            g.drawImage(this.introFrames[2], this.canvas.halfWidth, this.canvas.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.stage == 3) {
            g.setColor(7181055);
            g.fillRect(0, 0, this.canvas.width, this.canvas.height);
            g.drawImage(this.introImage, 0, this.canvas.height, Graphics.BOTTOM | Graphics.LEFT);
            // Drawing only on even ticks makes the overlay blink; stage 3 resets tick after 15, so
            // the blinking repeats until a key is pressed.
            if (this.tick % 2 == 0) {
                g.drawImage(this.introOverlay, this.canvas.halfWidth, this.canvas.height - 20, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else if (this.stage >= 4) {
            g.setColor(0);
            g.fillRect(0, 0, this.canvas.width, this.canvas.height);
            g.setColor(16777215);
            g.drawString("载入中...", this.canvas.halfWidth, this.canvas.halfHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }

    }

    void update() {
        ++this.tick;
        if (this.stage == 0) {
            if (!this.started) {
                this.started = true;
            }

            // Tick is incremented first, so stage 0 lasts 31 updates and stages 1 and 2 last 16
            // each.
            if (this.tick > 30) {
                this.tick = 0;
                this.stage = 1;
            }
        } else if (this.stage == 1) {
            if (this.tick > 15) {
                this.tick = 0;
                this.stage = 2;
            }
        } else if (this.stage == 2) {
            if (this.tick > 15) {
                this.tick = 0;
                this.stage = 3;
            }
        } else if (this.stage == 3) {
            if (this.tick > 15) {
                this.tick = 0;
            }
        } else if (this.stage == 4) {
            // Images are released one frame before GameView is built, which frees memory before the
            // big allocations.
            this.stage = 5;
            this.releaseImages();
        } else if (this.stage == 5) {
            // Each build step takes its own update, in a fixed order; stages 11 and 12 use the
            // resourceLoader created in stage 6, and stage 7 only advances.
            this.canvas.game = new GameView(this.canvas);
            this.canvas.game.screenGraphics = this.graphics;
            this.stage = 6;
        } else if (this.stage == 6) {
            this.canvas.game.resourceLoader = new ResourceLoader(this.canvas.game);
            this.stage = 7;
        } else if (this.stage == 7) {
            this.stage = 8;
        } else if (this.stage == 8) {
            this.canvas.game.dataStore = new DataStore(this.canvas.game);
            this.stage = 9;
        } else if (this.stage == 9) {
            this.canvas.game.frameRenderer = new GameRenderer(this.canvas.game);
            this.stage = 10;
        } else if (this.stage == 10) {
            this.canvas.game.playerInput = new InputHandler(this.canvas.game);
            this.stage = 11;
        } else if (this.stage == 11) {
            this.canvas.game.resourceLoader.loadCommonImages();
            this.stage = 12;
        } else if (this.stage == 12) {
            // Finishes loading; clearing inIntro hands paint and keys over to GameView for good.
            this.canvas.game.resourceLoader.loadMenuImages();
            this.canvas.game.battlePhase = 0;
            this.canvas.game.loadedFlag = false;
            this.canvas.game.daytime = true;
            // Play begins in state 3, for which the canvas loop sleeps 10 ms per frame.
            this.canvas.game.currentState = 3;
            this.canvas.game.stateTimer = 0;
            this.canvas.inIntro = false;
        }
    }

    /**
     * keyCode is ignored: any key ends the title loop, but only in stage 3.
     */
    public void skipIntro(int keyCode) {
        if (this.stage == 3) {
            this.stage = 4;
        }

    }

    public void releaseImages() {
        this.introImage = null;
        this.introOverlay = null;
        // The whole frame array is dropped; paint in stages 4 and above does not touch any of
        // these images.
        this.introFrames = null;
        this.startImage = null;
        this.titleImage = null;
    }
}
