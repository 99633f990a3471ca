/*
 * A fixed 128x160 full-screen Canvas runs the whole game from one thread: run loops forever,
 * asking for a repaint on each pass and then sleeping for a delay chosen by intro or game state.
 * While inIntro is true, paint and key presses go to IntroScreen. Otherwise they go to GameView.
 * IntroScreen builds GameView and clears inIntro, so game is null until then. startThread must be
 * called once after construction to start the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    Mir2 midlet;
    public boolean inIntro = true;
    Thread thread;
    GameView game;
    int width;
    int height;
    int halfWidth;
    int halfHeight;
    IntroScreen intro;
    /**
     * While true nothing happens; once set false, the next loop pass makes one platform request,
     * ignores any failure and sets it back to true.
     */
    boolean linkDone = true;

    /**
     * Size is fixed at 128x160 rather than read from the device; the halves are used by
     * IntroScreen and others for centering.
     */
    public GameCanvas(Mir2 midlet) {
        this.midlet = midlet;
        this.width = 128;
        this.height = 160;

        this.halfWidth = this.width / 2;
        this.halfHeight = this.height / 2;
        this.setFullScreenMode(true);
        this.intro = new IntroScreen(this);
    }

    /**
     * repaint only queues a paint, so the sleep on each pass sets the frame pace; an exception
     * from anywhere, including an interrupted sleep, ends the loop for good.
     */
    public void run() {
        try {
            while (true) {
                this.refresh();
                if (!this.inIntro) {
                    // In states 63 and 104, frame delay follows delayLevel: 190 ms at 0, dropping
                    // 20 ms per step to 110 ms at 4, and 40 ms from 5 to 9. Any other value gives
                    // no sleep.
                    if (this.game.currentState == 63 || this.game.currentState == 104) {
                        switch (PlayerInfo.delayLevel) {
                            case 0:
                                Thread.sleep(190L);
                                break;
                            case 1:
                                Thread.sleep(170L);
                                break;
                            case 2:
                                Thread.sleep(150L);
                                break;
                            case 3:
                                Thread.sleep(130L);
                                break;
                            case 4:
                                Thread.sleep(110L);
                                break;
                            case 5:
                                Thread.sleep(40L);
                                break;
                            case 6:
                                Thread.sleep(40L);
                                break;
                            case 7:
                                Thread.sleep(40L);
                                break;
                            case 8:
                                Thread.sleep(40L);
                                break;
                            case 9:
                                Thread.sleep(40L);
                        }
                    } else if (this.game.currentState != 5 && (this.game.currentState != 7 || PlayerInfo.nowField == 7)) {
                        if (this.game.currentState == 2) {
                            Thread.sleep(80L);
                        } else if (this.game.currentState == 3) {
                            Thread.sleep(10L);
                        } else {
                            Thread.sleep(150L);
                        }
                    } else {
                        // Levels 2 to 4 share 40 ms; a value outside 0 to 4 skips the sleep, so
                        // repaints are requested back to back.
                        switch (PlayerInfo.speedLevel) {
                            case 0:
                                Thread.sleep(130L);
                                break;
                            case 1:
                                Thread.sleep(100L);
                                break;
                            case 2:
                                Thread.sleep(40L);
                                break;
                            case 3:
                                Thread.sleep(40L);
                                break;
                            case 4:
                                Thread.sleep(40L);
                        }
                    }
                } else if (this.intro.stage >= 5) {
                    Thread.sleep(80L);
                } else {
                    Thread.sleep(80L);
                }

                if (!linkDone) {
                    try {
                        midlet.platformRequest("http://publisher.example");
                    } catch (Exception e) {
                    }
                    linkDone = true;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void refresh() {
        this.repaint(0, 0, this.width, this.height);
    }

    protected void paint(Graphics graphics) {
        try {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (this.inIntro) {
                this.intro.paint(graphics);
                // Update runs after paint, so each repaint advances the intro by one tick and
                // paint always shows the tick value from before the update.
                this.intro.update();
            } else {
                // The background is cleared and the game re-rendered only on a requested redraw,
                // or while GameView.battlePaused is false.
                if (this.game.needsRepaint || !GameView.battlePaused) {
                    // The request is consumed here, so while battlePaused is true a request buys
                    // exactly one full redraw and later frames draw only the overlay.
                    if (this.game.needsRepaint) {
                        this.game.needsRepaint = false;
                    }

                    if (this.game.daytime) {
                        graphics.setColor(7181055);
                        graphics.fillRect(0, 0, this.width, this.height);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, this.width, this.height);
                    }

                    this.game.renderFrame();
                }

                // The overlay is drawn on every paint while paused, whether or not the frame was
                // redrawn, centered on frameRenderer's centerX and centerY.
                if (GameView.battlePaused) {
                    // Draws through the stored game Graphics.
                    this.game.screenGraphics.drawImage(this.game.frameRenderer.titleImage, this.game.frameRenderer.centerX, this.game.frameRenderer.centerY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // The border sits one pixel inside the edges and is drawn even when painting above threw.
        graphics.setColor(16776960);
        graphics.drawRect(0, 0, this.width - 1, this.height - 1);
    }

    /**
     * Fills a 160x16 band at x 130 and writes the message 2 pixels below its top.
     */
    public void drawStatus(Graphics graphics, String message) {
        graphics.setColor(255, 0, 200);
        graphics.fillRect(130, 0, 160, 16);
        graphics.setColor(180);
        graphics.drawString(message, 130, 2, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        if (this.inIntro) {
            // IntroScreen only reacts while in stage 3, so keys at other intro stages do nothing.
            this.intro.skipIntro(keyCode);
        } else {
            this.game.handleKeyPressed(keyCode);
        }

    }

    protected void keyReleased(int keyCode) {
        if (!this.inIntro) {
            this.game.handleKeyReleased(keyCode);
        }

    }

    public void startThread() {
        // The null check makes repeat calls do nothing; thread is never cleared, so the loop
        // cannot be restarted once it ends.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }

    }

    public void showNotify() {
        // The game check covers calls made before IntroScreen has built GameView.
        if (!this.inIntro && this.game != null) {
            this.game.checkStarted();
        }

    }

    public void hideNotify() {
        if (!this.inIntro && this.game != null) {
            this.game.pauseGame();
        }

    }

    public void onMessage(String reason, boolean portrait, int quality) {
    }

    public void shutdown() {
        this.intro = null;
        this.game = null;
        // Mir2.destroyApp itself calls notifyDestroyed, so notifyDestroyed runs twice on this
        // path.
        this.midlet.destroyApp(false);
        this.midlet.notifyDestroyed();
    }
}
