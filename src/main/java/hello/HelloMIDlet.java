/*
 * Runs a lane-dodging car game on a GameCanvas. startApp schedules a textmove task on a Timer, and
 * each tick either plays or shows a screen. Playing means scrolling the road, redrawing the
 * obstacles and car, replaying the stored key code and testing for collisions; otherwise the tick
 * draws the pause or game-over screen. canvas1 holds all game state: positions, lanes, distance,
 * level, score and the pause and gameover flags. commandAction exits, resumes or resets that state
 * through commands that the canvas adds and removes as the state changes.
 */
package hello;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class HelloMIDlet extends MIDlet {
    private Command exitCommand;
    private Command resumeCommand;
    private Display display;

    private canvas1 canvas;
    private Timer timer;
    private textmove task;
    /**
     * Timer period in milliseconds between ticks; levelupdate lowers it by 4 per level, but
     * startApp reads it only when scheduling, so a new rate applies only after the next pause and
     * start.
     */
    private double time = 60;

    public HelloMIDlet() {
        canvas = new canvas1(this);
    }

    public void startApp() {
        display = Display.getDisplay(this);
        // The commands are made once; a start after pauseApp keeps them, so they still match.
        if (exitCommand == null) {
            canvas.start();
        }
        // A cancelled Timer cannot schedule again, so each start builds a fresh Timer and task
        // after pauseApp has cancelled the old one.
        timer = new Timer();
        task = new textmove(this, canvas); // Instantiate textmove
        // Delay 0 runs the first tick at once; with time at 60 the tick then repeats every 60 ms.
        timer.schedule(task, 0, (long) time);  // Execute textmove
        display.setCurrent(canvas);
    }

    public void pauseApp() {
        timer.cancel();
    }

    public void destroyApp(boolean unconditional) {
    }
    static class canvas1 extends GameCanvas implements CommandListener {

        private Sprite car;
        private int carX;
        private int carY;
        private Sprite road1;
        private int road1Y;
        private Sprite road2;
        private int road2Y;
        private int keycode;
        private int distance;
        private int level;
        private Image stop;
        private int x0;
        private int lane0;
        private int lane1;
        private int x1;
        private int Score;
        private boolean pause;
        private boolean gameover;
        private Command newgame;
        private Sprite[] obs;
        private int lane2;
        private int x2;
        private int row2Y;
        private int lane3;
        private int x3;
        private Graphics g;
        private Image finish;
        private Sprite finish1;
        private final HelloMIDlet midlet;


        public canvas1(HelloMIDlet dlet) {
            // Passing false keeps key events flowing to keyPressed; g is the canvas's off-screen
            // buffer that flushGraphics copies to the display.
            super(false);
            midlet = dlet;
            // carX and carY give the car's reference pixel position, not its top-left corner.
            carX = getWidth() / 2 - 22;
            carY = getHeight() / 2 + 80;
            level = 1;
            pause = false;
            gameover = false;
            g = getGraphics();
        }

        public void commandAction(Command command, Displayable displayable) {
            // Called by the system to indicate that a command has been invoked on a particular displayable.
            if (command == midlet.exitCommand) {

                midlet.destroyApp(false);
                midlet.notifyDestroyed();
            } else if (command == midlet.resumeCommand) {
                pause = false;
            } else if (command == newgame) {
                gameover = false;
                row2Y = 0;
                road2Y = 0;
                road1Y = 0;
                distance = 0;
                level = 1;
                Score = 0;
                // Both lanes of the first obstacle row are re-rolled, matching the reset of road1Y
                // and road2Y.
                lane1 = Rand(-1, 2);
                lane0 = Rand(-1, 2);
                carX = getWidth() / 2 - 22;
                carY = getHeight() / 2 + 80;

                flushGraphics();
            }
        }

        /**
         * Only Exit is attached here; paused adds Resume and gameover swaps it for New Game.
         * commandAction tells them apart by reference, since all three share type and priority.
         */
        public void start() {
            midlet.exitCommand = new Command("Exit", Command.EXIT, 0);
            midlet.resumeCommand = new Command("Resume", Command.EXIT, 0);
            newgame = new Command("New Game", Command.EXIT, 0);
            midlet.canvas.addCommand(midlet.exitCommand);
            midlet.canvas.setCommandListener(this);

        }

        /**
         * Each tick paints a white background and places the car from carX and carY. It then draws
         * the two road copies, finish line, obstacles, text and car before flushing. Positions
         * advance by 10 pixels only after they are set, so each frame shows the values from before
         * the step.
         */
        private void updateGameScreen(Graphics g) {
            midlet.canvas.setFullScreenMode(true);
            g = getGraphics();

            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());

            Image carImage = null, road = null;
            try {

                carImage = Image.createImage("/car.JPG");
                road = Image.createImage("/road.PNG");

            } catch (IOException ex) {
                ex.printStackTrace();
            }

            car = new Sprite(carImage, 70, 100);
            car.defineReferencePixel(14, 39);
            car.setRefPixelPosition(carX, carY);


            road1 = new Sprite(road, 240, 320);
            road2 = new Sprite(road, 240, 320);

            road1.setPosition(0, road1Y);
            // road2 sits one screen height above road1, so on a 320 screen road1 at 0..320 and
            // road2 at -320..0 fill the view together as both scroll down.
            road2.setPosition(0, road2Y - getHeight());

            road1Y += 10;
            road2Y += 10;
            distance += 10;
            row2Y += 10;
            // road1.getY() is the position set this frame; once it reaches the bottom edge, both
            // roads snap back to 10 and the first obstacle row gets new lanes.
            if (road1.getY() >= getHeight()) {
                road1Y = 10;
                road2Y = 10;
                lane0 = Rand(-1, 2);
                lane1 = Rand(-1, 2);
            }

            // row2Y runs from half to one and a half screen heights; obstacles draw at row2Y minus
            // half a height, e.g. 160..480 on a 320 screen gives 0..320.
            if (row2Y >= (3 * getHeight()) / 2) {
                row2Y = getHeight() / 2;
                lane2 = Rand(-1, 2);
                lane3 = Rand(-1, 2);
            }

            road1.paint(g);

            road2.paint(g);


            // levelupdate and obstacle draw into the same buffer before the text and car, so the
            // car is painted over the finish line and obstacles.
            levelupdate(this.getGraphics());
            obstacle(this.getGraphics());
            g.drawString("Level:" + level, 0, 0, 0);
            g.drawString("Score:" + Score, 0, 25, 0);

            car.paint(g);

            flushGraphics();

        }

        private void checkUserInput() {

            // Replays keycode through keyPressed each tick; a value not listed in the switch
            // leaves carX unchanged.
            keyPressed(keycode);
        }

        // Overide to handle Key Events
        public void keyPressed(int keyCode) {
            switch (keyCode) {

                case KEY_NUM6:
                case -4:

                    if ((car.getX() + 100) < (getWidth())) {
                        carX += 80;
                    }
                    break;

                case KEY_NUM4:
                case -3:
                    if (car.getX() > 4) {
                        carX -= 80;
                    }
                    break;
                case KEY_STAR:
                    pause = true;
                    break;
            }
        }

        /**
         * Shows the finish banner during the last screen height before a level-up, drawn at road1Y
         * so it scrolls with the first obstacle row. At the end of that span it resets distance,
         * raises level and Score, shortens midlet.time and vibrates for 20 ms.
         */
        private void levelupdate(Graphics g) {
            try {

                finish = Image.createImage("/finish.JPG");

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            finish1 = new Sprite(finish, 240, 26);
            // distance counts pixels scrolled; level 1 shows the finish line from 1920 and levels
            // up at 1920 plus the screen height.
            if (distance >= (level + 5) * 320) {
                if (distance >= ((level + 5) * 320) + getHeight()) {
                    distance = 0;
                    // level is incremented before the second assignment, so leaving level 1 sets
                    // Score to 1000.
                    Score = 500 * level;
                    level++;
                    midlet.time -= 4;
                    Score = 500 * level;
                    midlet.display.vibrate(20);
                } else {
                    finish1.setPosition(0, road1Y);
                    finish1.paint(g);
                }
            }
        }

        /**
         * Builds four obstacle sprites from stop.JPG on each call. Sprites 0 and 1 follow road1Y
         * using lane0 and lane1; the second row at row2Y adds lane2 from level 5 and lane3 from
         * level 10.
         */
        private void obstacle(Graphics g) {


            try {

                stop = Image.createImage("/stop.JPG");

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            obs = new Sprite[4];
            obs[0] = new Sprite(stop, 62, 26);
            obs[1] = new Sprite(stop, 62, 26);
            // On a 240-wide screen lane -1 gives x = -120, so the 62-pixel sprite lies wholly left
            // of the screen and that slot shows no obstacle.
            x0 = pos(lane0);
            x1 = pos(lane1);
            obs[2] = new Sprite(stop, 62, 26);
            x2 = pos(lane2);
            obs[3] = new Sprite(stop, 62, 26);
            x3 = pos(lane3);

            obs[0].setPosition(x0, road1Y);
            obs[1].setPosition(x1, road1Y);

            obs[0].paint(g);
            obs[1].paint(g);
            if (level >= 5) {
                obs[2].setPosition(x2, row2Y - (getHeight() / 2));
                obs[2].paint(g);
            }
            if (level >= 10) {
                obs[3].setPosition(x3, row2Y - (getHeight() / 2));
                obs[3].paint(g);
            }
        }

        /**
         * Leaving full-screen mode makes the command bar visible so Resume can be chosen; textmove
         * calls this every tick until commandAction clears pause.
         */
        private void paused(Graphics g) {
            midlet.canvas.setFullScreenMode(false);
            g = getGraphics();
            g.setColor(255, 0, 0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("PAUSED", getWidth() / 2 - 20, getHeight() / 2, 0);
            midlet.canvas.addCommand(midlet.resumeCommand);
            repaint();
        }

        /**
         * Pixel-level tests against all four obstacles. run calls this after updateGameScreen
         * because car and obs are only created there; a hit sets gameover so the next tick shows
         * the end screen.
         */
        private void collision() {
            if (car.collidesWith(obs[1], true) || car.collidesWith(obs[0], true)||car.collidesWith(obs[2], true) || car.collidesWith(obs[3], true)) {
                midlet.display.vibrate(20);
                gameover=true;
            }
        }

        /**
         * Swaps Resume for New Game, whose handler in commandAction clears gameover so the
         * following ticks resume play.
         */
        private void gameover(Graphics g) {
            midlet.canvas.setFullScreenMode(false);
            g = getGraphics();
            g.setColor(0, 255, 23);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("Game Over", getWidth() / 2 - 20, getHeight() / 2, 0);
            g.drawString("Score:" + Score, getWidth() / 2 - 20, ((getHeight() / 2) + 20), 0);

            midlet.canvas.removeCommand(midlet.resumeCommand);

            midlet.canvas.addCommand(newgame);
            repaint();
        }

        /**
         * Maps a lane index to an x: on a 240-wide screen 0 gives 4, 1 gives 90 and 2 gives 170,
         * and any other value falls through to 0.
         */
        private int pos(int slot) {
            int result = 0;
            switch (slot) {
                case -1:
                    result = -getWidth() / 2;
                    break;
                case 0:
                    result = 4;
                    break;
                case 1:
                    result = (getWidth() / 2) - 30;
                    break;
                case 2:
                    result = (getWidth() / 2) + 50;
                    break;
            }
            return result;
        }
    }

    private static final Random randomizer = new Random();

    /**
     * Returns a value in min..max inclusive; Rand(-1, 2) computes r % 4 - 1, so r = 7 gives 2.
     */
    public static final int Rand(int min, int max) {
        int r = Math.abs(randomizer.nextInt());
        return (r % (max - min + 1)) + min;
    }

    /**
     * Timer task that runs one game tick per period, choosing between play, the pause screen and
     * the game-over screen.
     */
    static class textmove extends TimerTask {

        private canvas1 canvas;
        private final HelloMIDlet midlet;        // Reference to parent MIDlet

        public textmove(HelloMIDlet dlet, canvas1 canvas) {
            // Initialize references
            midlet = dlet;
            this.canvas = canvas;
        }

        public void run() {

            // pause is tested before gameover, so when both are set the pause screen is the one
            // shown.
            if (!canvas.pause && !canvas.gameover) {
                canvas.updateGameScreen(canvas.g);
                canvas.checkUserInput();
                canvas.collision();
            } else if (canvas.pause) {
                canvas.paused(canvas.g);
            } else if (canvas.gameover) {
                canvas.gameover(canvas.g);
            }
        }
    }
}
