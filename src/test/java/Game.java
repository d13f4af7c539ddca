/*
 * Drives the game inside the emulator for tests. start launches it headless, waits for a new
 * MIDlet and builds a Game, whose constructor waits for the canvas and for state 2; race continues
 * through two FIRE presses until the simulation is running. All field and method access uses
 * reflection on classes from the MIDlet's class loader, and input is sent through the emulator's
 * display as key events.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// The game started in MicroEmulator's headless mode with the repository's device, so that its classes are
// loaded (and read the suite's resources) the way the emulator loads them; reached by reflection.
final class Game {

    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, RIGHT_SOFT = -22;

    final MIDlet midlet;
    final Object canvas;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
        // This waits up to 10 seconds for the canvas's static instance to exist and its state to
        // reach 2; a timeout throws AssertionError.
        waitFor(() -> get("RacingCanvas", "instance") != null && state() == 2, 10000);
        canvas = get("RacingCanvas", "instance");
    }

    static Game start() {
        // The previous MIDlet is recorded so that one left over from an earlier start is not taken
        // for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--device", "racing/device.xml", "RacingMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
            sleep(50);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
        }
        return new Game(MIDletBridge.getCurrentMIDlet());
    }

    // a race loaded, the key after the loading screen pressed, and the countdown over
    static Game race() {
        Game game = start();
        game.key(FIRE);
        // The first FIRE is sent from state 2, and the second only once state 5 is reached; after
        // that there are up to 15 seconds for the simulation to start.
        game.waitFor(() -> game.state() == 5, 10000);
        game.key(FIRE);
        game.waitFor(() -> (Boolean) game.get("CarPhysics", "simulationEnabled"), 15000);
        return game;
    }

    void stop() {
        set("RacingCanvas", "stopped", true);
        // This gives the game 200 ms after the stop flag is set.
        sleep(200);
    }

    byte state() {
        return (Byte) get("RacingCanvas", "state");
    }

    Object player() {
        return get(canvas, "playerCar");
    }

    long getLong(Object target, String field) {
        return (Long) get(target, field);
    }

    Object get(String className, String field) {
        return value(type(className), null, field);
    }

    Object get(Object target, String field) {
        return value(target.getClass(), target, field);
    }

    void set(String className, String field, Object value) {
        try {
            // getField reaches only public static fields, whereas get reads private fields as
            // well, through getDeclaredField.
            type(className).getField(field).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            // The first declared method with this name and argument count is used, and inherited
            // methods are not searched. When a Class is passed, a static method is called with a
            // null target.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    Class<?> type(String className) {
        try {
            // Loading through the MIDlet's class loader means the fields read belong to the
            // running game's classes.
            return midlet.getClass().getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Object value(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // a key as the phone sends it: pressed, held a moment, released
    void key(int code) {
        hold(code, 100);
    }

    void press(int code) {
        display().keyPressed(code);
    }

    void release(int code) {
        display().keyReleased(code);
    }

    // a key held for a while
    void hold(int code, long millis) {
        press(code);
        sleep(millis);
        release(code);
    }

    // drives as a player would, steering towards a sideways offset (whole units, right positive), until the condition holds
    void drive(int target, Condition until, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!until.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out driving in state " + state());
            }
            // lateralOffset is shifted to whole units and compared with the target; outside state
            // 3 the offset is 0, so no steering key is pressed. For example, an offset of 40 with
            // target 10 gives 30, above the 15-unit dead band, so LEFT is pressed.
            long offset = state() == 3 ? (getLong(player(), "lateralOffset") >> 20) - target : 0;
            if (offset > 15) {
                press(LEFT);
            } else if (offset < -15) {
                press(RIGHT);
            } else {
                release(LEFT);
            }
            // Steering is re-evaluated every 20 ms until the condition holds or the time runs out.
            sleep(20);
        }
        release(LEFT);
    }

    // what a phone does on an incoming call: another screen, then the game's again
    void interrupt() {
        Displayable current = display().getCurrent();
        display().setCurrent(new Form("Call"));
        sleep(300);
        display().setCurrent(current);
        sleep(300);
    }

    // how many pixels of a colour the player sees in a part of the screen
    int count(int color, int left, int top, int right, int bottom) {
        int width = right - left;
        // right and bottom are exclusive, so the area is right - left pixels wide and bottom - top
        // pixels high.
        int[] pixels = new int[width * (bottom - top)];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()
                .getRGB(pixels, 0, width, left, top, width, bottom - top);
        int found = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off, so color is compared as 0xRRGGBB.
            if ((pixels[i] & 0xffffff) == color) {
                found++;
            }
        }
        return found;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    interface Condition {
        boolean holds();
    }

    void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // The error names the game state at the moment of giving up.
                throw new AssertionError("timed out in state " + state());
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
