/*
 * Plays the game in MicroEmulator's headless host and checks what it draws, how it steers, how it
 * levels up, how it pauses and how it ends, all while the game's own timer drives the frames. Each
 * test starts from start(), which boots the emulator, grabs the running MIDlet and its canvas, and
 * clears every obstacle lane. The tests then reach into the canvas's private fields with get and
 * set to stage a situation. They act through the emulator's key and command calls, and poll the
 * live state or the painted screen with waitFor. stop() cancels the game's timer after each test.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the real MIDlet in MicroEmulator's headless host and plays it through the emulator's keys and
 * soft keys; the game's own timer runs the frames.
 */
public class HelloMIDletTest {
    private HelloMIDlet midlet;
    private HelloMIDlet.canvas1 canvas;

    /**
     * The headless property must be set before Headless.main builds any AWT objects. The canvas
     * may not have made its car sprite yet when start returns, so the lanes are cleared first and
     * then the car is waited for.
     */
    @Before
    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
            "--appclassloader", "system", "hello.HelloMIDlet"});
        midlet = (HelloMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (HelloMIDlet.canvas1) get(midlet, "canvas");
        clearRoad();
        waitFor(() -> car() != null);
    }

    @After
    public void stop() throws Exception {
        // Under the system class loader the emulator does not own the game's timer.
        ((Timer) get(midlet, "timer")).cancel();
    }

    @Test
    public void startDrawsRoadAndCarEveryFrame() throws Exception {
        assertEquals(canvas, display().getCurrent());
        // Each expected colour is the top-left pixel of the game's own image. Point (230, 300) is
        // road, and the car's pixel is taken 35 and 50 pixels into the sprite.
        int road = rgb(Image.createImage("/road.PNG"), 0, 0);
        int car = rgb(Image.createImage("/car.JPG"), 0, 0);
        // A frame is drawn while the emulator may paint, so a whole one is waited for.
        waitFor(() -> {
            Image screen = screen();
            return rgb(screen, 230, 300) == road && rgb(screen, car().getX() + 35, car().getY() + 50) == car;
        });
    }

    @Test
    public void steeringMovesOneLaneAndStaysOnScreen() throws Exception {
        // Lanes are 80 pixels apart: 4, 84 and 164. Key -4 at the right edge leaves the car at
        // 164. Key -3 moves it from 84 to 4, and a further KEY_NUM4 there keeps it at 4.
        assertEquals(84, car().getX());
        steer(Canvas.KEY_NUM6, 164);
        steer(-4, 164);
        steer(Canvas.KEY_NUM4, 84);
        steer(-3, 4);
        steer(Canvas.KEY_NUM4, 4);
    }

    @Test
    public void obstacleInTheCarsLaneEndsTheGame() throws Exception {
        // The star key pauses the game and Resume restarts it before lane0 is set to 1, the car's
        // lane.
        display().keyPressed(Canvas.KEY_STAR);
        choose("Resume");
        set("lane0", 1);
        // 0x00ff17 is searched for until it appears on the screen. After that the game-over state
        // offers New Game and has dropped Resume.
        waitFor(() -> shows(0x00ff17));
        assertTrue((Boolean) get(canvas, "gameover"));
        assertNotNull(command("New Game"));
        assertNull(command("Resume"));
    }

    @Test
    public void levelUpPastTheFinishLineAndMoreObstacles() throws Exception {
        set("distance", 2230);
        waitFor(() -> (Integer) get(canvas, "level") == 2);
        assertEquals(1000, get(canvas, "Score"));
        // From level 5 the third obstacle, and from level 10 the fourth, hits the car in its lane.
        hitsAtLevel(5, "lane2");
        choose("New Game");
        clearRoad();
        hitsAtLevel(10, "lane3");
    }

    @Test
    public void starPausesAndResumeGoesOn() throws Exception {
        display().keyPressed(Canvas.KEY_STAR);
        waitFor(() -> command("Resume") != null);
        // While paused the screen shows 0xff0000 and distance holds still.
        int n = (Integer) get(canvas, "distance");
        waitFor(() -> shows(0xff0000));
        assertEquals(n, get(canvas, "distance"));
        choose("Resume");
        waitFor(() -> (Integer) get(canvas, "distance") > n);
        // The phone pausing the MIDlet, as on a call, stops the frames until it starts it again.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(100);
        int p = (Integer) get(canvas, "distance");
        Thread.sleep(200);
        assertEquals(p, get(canvas, "distance"));
        MIDletBridge.getMIDletAccess().startApp();
        waitFor(() -> (Integer) get(canvas, "distance") > p);
        // Exit, made at the first start, still ends the game.
        choose("Exit");
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void newGameAfterGameOverStartsAgain() throws Exception {
        set("level", 3);
        set("Score", 1500);
        display().keyPressed(Canvas.KEY_NUM4);
        waitFor(() -> car().getX() == 4);
        set("lane0", 0);
        waitFor(() -> (Boolean) get(canvas, "gameover"));
        choose("New Game");
        assertEquals(1, get(canvas, "level"));
        assertEquals(0, get(canvas, "Score"));
        int n = (Integer) get(canvas, "distance");
        // After New Game the car is back at 84 and distance moves again.
        waitFor(() -> (Integer) get(canvas, "distance") > n && car().getX() == 84);
    }

    @Test
    public void exitDestroysTheMIDlet() throws Exception {
        choose("Exit");
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void lanesFromPos() throws Exception {
        Method pos = HelloMIDlet.canvas1.class.getDeclaredMethod("pos", int.class);
        pos.setAccessible(true);
        // pos maps slot -1 to -120, which is off the road, and slots 0, 1 and 2 to 4, 90 and 170.
        int[] x = {-120, 4, 90, 170};
        for (int slot = -1; slot <= 2; slot++) {
            assertEquals(x[slot + 1], pos.invoke(canvas, slot));
        }
    }

    @Test
    public void randStaysWithinMinAndMax() {
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 1000; i++) {
            // Any draw outside -1..2 would index past the array and throw. Needing all four values
            // within 1000 draws shows both ends are reachable.
            seen[HelloMIDlet.Rand(-1, 2) + 1] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
    }

    private void steer(int key, int x) throws Exception {
        clearRoad();
        display().keyPressed(key);
        int n = (Integer) get(canvas, "distance");
        // Waiting for 30 units of distance gives the steering time to take effect before the car's
        // x is read.
        waitFor(() -> (Integer) get(canvas, "distance") >= n + 30);
        assertEquals(x, car().getX());
    }

    private void hitsAtLevel(int level, String lane) throws Exception {
        set("row2Y", 320);
        set(lane, 1);
        set("level", level);
        // The row crosses the car while row2Y runs from 310 to 430; at 480 it gets a new lane.
        waitFor(() -> (Boolean) get(canvas, "gameover") || (Integer) get(canvas, "row2Y") > 440);
        // The loop can also stop because the row passed, so gameover is checked again here.
        assertTrue((Boolean) get(canvas, "gameover"));
    }

    // The obstacle rows are put off the road, so that no test ends by chance.
    private void clearRoad() throws Exception {
        for (String lane : new String[] {"lane0", "lane1", "lane2", "lane3"}) {
            set(lane, -1);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private Sprite car() throws Exception {
        return (Sprite) get(canvas, "car");
    }

    private Command command(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // getCommands is read by reflection from Displayable. If no command has the label, null is
        // returned.
        for (Object c : (Vector) commands.invoke(canvas)) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        return null;
    }

    private void choose(String label) throws Exception {
        waitFor(() -> command(label) != null);
        // Delivering the command through DisplayAccess acts like the user picking the soft key.
        display().commandAction(command(label), canvas);
    }

    private static Image screen() {
        Image screen = Image.createImage(240, 320);
        // The current displayable is painted into a fresh 240 by 320 image, so the test sees one
        // whole frame.
        display().paint(screen.getGraphics());
        return screen;
    }

    private static int rgb(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so that colours compare as plain RGB.
        return rgb[0] & 0xffffff;
    }

    private static boolean shows(int colour) {
        int[] rgb = new int[240 * 320];
        screen().getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int pixel : rgb) {
            if ((pixel & 0xffffff) == colour) {
                return true;
            }
        }
        return false;
    }

    private static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so inherited fields are not
        // found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void set(String name, int value) throws Exception {
        // The field is always taken from canvas1 and written as an int on the test's canvas.
        Field f = HelloMIDlet.canvas1.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(canvas, value);
    }

    private static void waitFor(Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The check is polled every 10 ms for up to 5 seconds, and the test fails with "timed out"
        // if it never becomes true.
        while (!check.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
