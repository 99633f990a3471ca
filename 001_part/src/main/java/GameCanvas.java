import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Fixed 128x160 logical screen, driven by one thread that repaints, then sleeps based on game
 * state.
 */
public class GameCanvas extends Canvas implements Runnable {
    Mir2 midlet;
    public boolean inIntro = true;
    Thread thread;
    Game game;
    int width;
    int height;
    int halfWidth;
    int halfHeight;
    IntroScreen intro;
    boolean linkDone = true;

    public GameCanvas(Mir2 midlet) {
        this.midlet = midlet;
        this.width = 128;
        this.height = 160;

        this.halfWidth = this.width / 2;
        this.halfHeight = this.height / 2;
        this.setFullScreenMode(true);
        this.intro = new IntroScreen(this);
    }

    public void run() {
        try {
            // Runs until an exception ends it; there is no stop flag.
            while (true) {
                this.refresh();
                if (!this.inIntro) {
                    // In states 63 and 104, frame delay follows moveSpeed: 190 ms at 0, dropping
                    // 20 ms per step to 110 ms at 4, and 40 ms from 5 to 9. Any other value gives
                    // no sleep.
                    if (this.game.state == 63 || this.game.state == 104) {
                        switch (GameData.moveSpeed) {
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
                    } else if (this.game.state != 5 && (this.game.state != 7 || GameData.sceneId == 7)) {
                        if (this.game.state == 2) {
                            Thread.sleep(80L);
                        } else if (this.game.state == 3) {
                            Thread.sleep(10L);
                        } else {
                            Thread.sleep(150L);
                        }
                    } else {
                        switch (GameData.actionSpeed) {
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

                // Opens the link once whenever linkDone is cleared, then sets it again even if the
                // request failed.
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

    /**
     * The intro advances its state inside paint, so its speed is tied to the repaint rate.
     */
    protected void paint(Graphics graphics) {
        try {
            graphics.setFont(Font.getFont(0, 0, 8));
            if (this.inIntro) {
                this.intro.paint(graphics);
                this.intro.update();
            } else {
                // The background is cleared and the game re-rendered only on a requested redraw,
                // or while Game.ready is false.
                if (this.game.redraw || !Game.ready) {
                    if (this.game.redraw) {
                        this.game.redraw = false;
                    }

                    if (this.game.daytime) {
                        graphics.setColor(7181055);
                        graphics.fillRect(0, 0, this.width, this.height);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, this.width, this.height);
                    }

                    this.game.render();
                }

                if (Game.ready) {
                    // Draws through the stored game Graphics with anchor HCENTER|VCENTER (1|2).
                    this.game.graphics.drawImage(this.game.renderer.titleImage, this.game.renderer.centerX, this.game.renderer.centerY, 1 | 2);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // A yellow border is drawn every frame, even after an exception.
        graphics.setColor(16776960);
        graphics.drawRect(0, 0, this.width - 1, this.height - 1);
    }

    public void drawStatus(Graphics graphics, String message) {
        graphics.setColor(255, 0, 200);
        graphics.fillRect(130, 0, 160, 16);
        graphics.setColor(180);
        graphics.drawString(message, 130, 2, 20);
    }

    protected void keyPressed(int keyCode) {
        if (this.inIntro) {
            this.intro.skipIntro(keyCode);
        } else {
            this.game.keyDown(keyCode);
        }

    }

    protected void keyReleased(int keyCode) {
        if (!this.inIntro) {
            this.game.keyUp(keyCode);
        }

    }

    public void startThread() {
        // Guards against starting a second loop thread.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }

    }

    public void showNotify() {
        if (!this.inIntro && this.game != null) {
            this.game.resume();
        }

    }

    public void hideNotify() {
        if (!this.inIntro && this.game != null) {
            this.game.pause();
        }

    }

    public void onMessage(String reason, boolean portrait, int quality) {
    }

    public void shutdown() {
        this.intro = null;
        this.game = null;
        this.midlet.destroyApp(false);
        this.midlet.notifyDestroyed();
    }
}
