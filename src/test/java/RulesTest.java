/*
 * Checks the rules the jobs rest on by calling private methods and reading fields by reflection.
 * All tests share one race, started once and held in the pause menu, so positions and speeds stay
 * still between tests. Because the race is shared, a field one test changes carries over to the
 * tests after it. Values are fixed point with 20 fraction bits, so UNIT is one whole unit. The
 * game is stopped once, after all tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on, checked on a loaded race held in the pause menu, so that nothing moves meanwhile.
public class RulesTest {

    /**
     * One whole unit, so that 12.75 reads as 12 * UNIT + 3 * UNIT / 4.
     */
    private static final long UNIT = 1L << 20;

    /**
     * Set once in pausedRace; level is the loaded track, and cars[0] is the player.
     */
    private static Game game;
    private static Object level;
    private static Object[] cars;

    @BeforeClass
    public static void pausedRace() {
        game = Game.race();
        game.key(Game.RIGHT_SOFT);
        game.waitFor(() -> game.state() == 2, 2000);
        Game.sleep(200);
        level = game.get("RacingCanvas", "level");
        cars = (Object[]) game.get(game.canvas, "cars");
    }

    @AfterClass
    public static void stopGame() {
        game.stop();
    }

    private static long length() {
        return game.getLong(level, "loopLength");
    }

    /**
     * Per the test below, equal positions count as ahead, and the comparison wraps at the end of
     * the loop.
     */
    private static boolean isAhead(long a, long b) {
        return (Boolean) game.call(level, "isAhead", a, b);
    }

    /**
     * Uses the first public constructor whose parameter count matches and whose first parameter
     * type accepts the first argument; later parameters are not checked. Any reflection failure is
     * wrapped in an AssertionError, so an exception from the constructor itself sits two causes
     * deep, under the InvocationTargetException, which the model test relies on.
     */
    private static Object make(String className, Object... arguments) {
        try {
            for (java.lang.reflect.Constructor<?> constructor : game.type(className).getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                if (types.length == arguments.length && (types.length == 0 || types[0].isInstance(arguments[0]))) {
                    return constructor.newInstance(arguments);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no constructor");
    }

    @Test
    public void aheadMeansLessThanHalfALoopAheadAcrossTheLine() {
        // Across the line, 10 units is 20 units ahead of loop - 10 units, well under half a loop,
        // so it counts as ahead. A gap of exactly half a loop, here loop / 2 + 100 units against
        // 100 units, does not.
        long loop = length();
        assertTrue(isAhead(100 * UNIT, 100 * UNIT));
        assertTrue(isAhead(150 * UNIT, 100 * UNIT));
        assertFalse(isAhead(100 * UNIT, 150 * UNIT));
        assertTrue(isAhead(10 * UNIT, loop - 10 * UNIT));
        assertFalse(isAhead(loop / 2 + 100 * UNIT, 100 * UNIT));
    }

    @Test
    public void segmentsAreFoundFromAnyHintAndAroundTheLoop() {
        // cumulativeDist ends with the loop length, so with n entries the last segment index is n
        // - 2.
        long[] distances = (long[]) game.get(level, "cumulativeDist");
        long loop = length();
        assertEquals(loop, distances[distances.length - 1]);
        int last = distances.length - 2;
        // Hints at both ends, in the middle and out of range (-1 and last + 5) must all give the
        // same answers; a position past the loop end wraps to segment 0, and a negative one to the
        // last segment.
        for (int hint : new int[] {0, last / 2, last, -1, last + 5}) {
            assertEquals(3, game.call(level, "findSegment", distances[3] + UNIT, hint));
            assertEquals(last, game.call(level, "findSegment", loop - UNIT, hint));
            assertEquals(0, game.call(level, "findSegment", loop + UNIT, hint));
            assertEquals(last, game.call(level, "findSegment", -UNIT, hint));
        }
    }

    @Test
    public void sidewaysOffsetsRoundTripAndPositiveIsLeft() {
        // Reads the direction of the segment 3500 units along, the centre point there, and a point
        // offset 50 units along the normal.
        long position = 3500 * UNIT;
        int segment = (Integer) game.call(level, "findSegment", position, 0);
        Object direction = game.call(level, "segmentDirection", segment);
        long dx = game.getLong(direction, "x");
        long dz = game.getLong(direction, "z");
        Object centre = game.call(level, "locateAt", position, 0);
        long cx = game.getLong(centre, "x");
        long cz = game.getLong(centre, "z");
        Object point = game.call(level, "offsetAlongNormal", position, 50 * UNIT, 0);
        long x = game.getLong(point, "x");
        long z = game.getLong(point, "z");
        // to the left of travel: the view's +x (RoadRenderer.buildViewMatrix), where steering left takes the car
        assertTrue((x - cx) * (dz >> 10) - (z - cz) * (dx >> 10) > 0);
        // The +50 offset along the normal comes back from projectDistance as -50, so the two
        // methods use opposite signs for the same side.
        long distance = (Long) game.call(level, "projectDistance", x, z, segment);
        assertEquals(-50.0, distance / (double) UNIT, 0.01);
        // Starting from hint 0, refineProjection must find the track position again to within half
        // a unit.
        long nearest = (Long) game.call(level, "refineProjection", x, z, 0);
        assertEquals(position / (double) UNIT, nearest / (double) UNIT, 0.5);
    }

    @Test
    public void settingsReadWholeNumbersFixedPointListsAndMissingKeys() {
        // getLong turns decimals into fixed point, while getInt keeps the whole part, so 12.75
        // gives 12; 0x values are read as hex, and list items may have spaces around them. A
        // missing key gives UNSET_VALUE, or null for a list.
        Object settings = make("Settings", (Object) "a=12.75\nb=-0.5\nc=0x3c8f3c\nlist=0, 0.25 ,-1\n".getBytes());
        assertEquals(12, game.call(settings, "getInt", "a"));
        assertEquals(12 * UNIT + 3 * UNIT / 4, game.call(settings, "getLong", "a"));
        assertEquals(-UNIT / 2, game.call(settings, "getLong", "b"));
        assertEquals(0x3c8f3c, game.call(settings, "getInt", "c"));
        long[] list = (long[]) game.call(settings, "getLongArray", "list");
        assertEquals(3, list.length);
        assertEquals(UNIT / 4, list[1]);
        assertEquals(-UNIT, list[2]);
        int unset = (Integer) game.get("Settings", "UNSET_VALUE");
        assertEquals(unset, game.call(settings, "getInt", "missing"));
        assertEquals((long) unset, game.call(settings, "getLong", "missing"));
        assertNull(game.call(settings, "getLongArray", "missing"));
    }

    @Test
    public void racingLineRunsThroughItsNodesAndAroundTheLoop() {
        Object opponent = cars[1];
        // The two arrays pair node positions with line offsets. At a node, the line gives that
        // node's offset; just before the first node or just after the last, it stays within one
        // unit of that end node's offset.
        long[] nodes = (long[]) game.get(level, "linePositions");
        long[] offsets = (long[]) game.get(level, "lineOffsets");
        int last = nodes.length - 1;
        long atNode = (Long) game.call(opponent, "computeTrackOffset", nodes[2]);
        assertEquals(offsets[2] / (double) UNIT, atNode / (double) UNIT, 0.01);
        long beforeFirst = (Long) game.call(opponent, "computeTrackOffset", nodes[0] - UNIT);
        long afterLast = (Long) game.call(opponent, "computeTrackOffset", nodes[last] + UNIT);
        assertEquals(offsets[0] / (double) UNIT, beforeFirst / (double) UNIT, 1);
        assertEquals(offsets[last] / (double) UNIT, afterLast / (double) UNIT, 1);
    }

    @Test
    public void opponentsSlowDownAheadOfThePlayerAndSpeedUpBehind() {
        Object opponent = cars[1];
        // Base top speed is paceFactor times speedScale, both fixed point, hence the shift by 20.
        long base = game.getLong(opponent, "paceFactor") * game.getLong(opponent, "speedScale") >> 20;
        int playerPosition = (Integer) game.get(cars[0], "racePosition");
        int ownPosition = (Integer) game.get(opponent, "racePosition");
        // Relies on this opponent being ahead of the player in the paused race.
        assertTrue(ownPosition < playerPosition);
        // Ahead of the player, the opponent's maximum is below its base speed; moved behind the
        // player, it goes above it. racePosition is put back in finally because the race is
        // shared.
        assertTrue(maximumSpeed(opponent) < base);
        try {
            setField(opponent, "racePosition", playerPosition + 1);
            assertTrue(maximumSpeed(opponent) > base);
        } finally {
            setField(opponent, "racePosition", ownPosition);
        }
    }

    /**
     * Returns the last of 40 calls.
     */
    private static long maximumSpeed(Object car) {
        long maximum = 0;
        for (int i = 0; i < 40; i++) {
            maximum = (Long) game.call(car, "computeMaxSpeed");
        }
        return maximum;
    }

    /**
     * Any reflection failure becomes an AssertionError, so it fails the test at once.
     */
    private static void setField(Object target, String name, Object value) {
        try {
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void steeringForceBlendsInOverTwentyTicksWhenABendEndsOrTurnsTheOtherWay() {
        Object player = cars[0];
        setField(player, "sideForce", 0L);
        setField(player, "sideAccum", UNIT / 2);
        setField(player, "turnDirection", 1);
        setField(player, "lastTurnDirection", 1);
        setField(player, "blendTimer", 0);
        // With the turn direction unchanged and sideForce at 0, a single call brings sideForce to
        // a full UNIT.
        game.call(player, "updateSideForce", 79604L, 1);
        assertEquals(UNIT, game.getLong(player, "sideForce"));
        setField(player, "turnDirection", -1);
        setField(player, "sideAccum", 0L);
        // When the turn flips to -1, sideForce drops by one twentieth, to UNIT - UNIT / 20.
        game.call(player, "updateSideForce", 79604L, 0);
        assertEquals(UNIT - UNIT / 20, game.getLong(player, "sideForce"));
        setField(player, "turnDirection", 0);
        setField(player, "sideAccum", UNIT / 2);
        setField(player, "sideForce", 0L);
        // Starting from turnDirection 0, sideForce rises by UNIT / 20 per call, so it takes 20
        // calls in all to reach UNIT.
        game.call(player, "updateSideForce", 79604L, 1);
        assertEquals(UNIT / 20, game.getLong(player, "sideForce"));
        for (int tick = 2; tick <= 20; tick++) {
            game.call(player, "updateSideForce", 79604L, 1);
        }
        assertEquals(UNIT, game.getLong(player, "sideForce"));
    }

    @Test
    public void speedBarsShowTheSpeedGoingBackwardsToo() {
        Object player = cars[0];
        long speed = game.getLong(player, "speed");
        // One step is a fifteenth of speedScale; the bars for three steps forward and three steps
        // back must match pixel for pixel.
        long step = game.getLong(player, "speedScale") / 15;
        try {
            setField(player, "speed", 3 * step);
            int[] forwards = speedPanel();
            setField(player, "speed", -3 * step);
            assertArrayEquals(forwards, speedPanel());
        } finally {
            setField(player, "speed", speed);
        }
    }

    /**
     * Draws the HUD into a 128 by 116 image and returns the 16 rows from y 100 down, where the
     * speed bars are drawn.
     */
    private static int[] speedPanel() {
        Object font = game.get(game.get(game.canvas, "menu"), "titleText");
        Image image = Image.createImage(128, 116);
        game.call(game.canvas, "drawHud", image.getGraphics(), font, font, 0, 0, game.get(game.canvas, "frame001Image"),
                game.get(game.canvas, "blackImage"), game.get(game.canvas, "mtImage"), game.get(game.canvas, "atImage"));
        int[] pixels = new int[128 * 16];
        image.getRGB(pixels, 0, 128, 0, 100, 128, 16);
        return pixels;
    }

    @Test
    public void modelsLoadWithATextureAlreadyInUseAndAMissingOneNamesItsFile() {
        Object renderer = game.get("RacingCanvas", "renderer");
        long position = game.getLong(cars[0], "trackPosition");
        // A model built from "tree" must draw tree pixels 300 units ahead; building "nothing" must
        // fail with an error whose text names /nothing.m2d.
        assertTrue(treeHeight(renderer, make("TrackData", "tree"), position + 300 * UNIT) > 0);
        Throwable error = null;
        try {
            make("TrackData", "nothing");
        } catch (AssertionError e) {
            error = e.getCause().getCause();
        }
        assertTrue(String.valueOf(error).indexOf("/nothing.m2d") >= 0);
    }

    @Test
    public void collisionsPushCarsApartAlongOrAcrossTheTrack() {
        Object player = cars[0];
        Object opponent = cars[1];
        long playerPosition = game.getLong(player, "trackPosition");
        long playerSpeed = game.getLong(player, "speed");
        // First the opponent is placed 30 units ahead in the player's lane; resolving must widen
        // that gap, slow the player and speed up the opponent.
        setField(opponent, "trackPosition", playerPosition + 30 * UNIT);
        setField(opponent, "lateralOffset", game.getLong(player, "lateralOffset"));
        long opponentSpeed = game.getLong(opponent, "speed");
        game.call(game.canvas, "resolveCollisions", 79604L);
        assertTrue(game.getLong(opponent, "trackPosition") - game.getLong(player, "trackPosition") > 30 * UNIT);
        assertTrue(game.getLong(player, "speed") < playerSpeed && game.getLong(opponent, "speed") > opponentSpeed);

        // Next the cars sit side by side, 10 units apart, and resolving must push them further
        // apart.
        setField(opponent, "trackPosition", game.getLong(player, "trackPosition"));
        setField(opponent, "lateralOffset", game.getLong(player, "lateralOffset") + 10 * UNIT);
        game.call(game.canvas, "resolveCollisions", 79604L);
        assertTrue(game.getLong(opponent, "lateralOffset") - game.getLong(player, "lateralOffset") > 10 * UNIT);
    }

    @Test
    public void lapTimesShowMinutesAndSecondsAndNoTimeAsDashes() {
        // Both are static. formatTime takes milliseconds and drops the remainder, so 65999 gives
        // 01:05, and 0 shows as dashes; formatClock shows 0 as 00:00.
        Class<?> canvas = game.type("RacingCanvas");
        assertEquals("--:--", game.call(canvas, "formatTime", 0));
        assertEquals("01:05", game.call(canvas, "formatTime", 65999));
        assertEquals("00:00", game.call(canvas, "formatClock", 0));
        assertEquals("12:00", game.call(canvas, "formatClock", 720000));
    }

    @Test
    public void roadsideObjectsAreDrawnSmallerFartherAway() {
        Object renderer = game.get("RacingCanvas", "renderer");
        Object[] models = (Object[]) game.get("RoadRenderer", "models");
        long position = game.getLong(cars[0], "trackPosition");
        // The same model must draw taller 300 units ahead than 1200 units ahead.
        int near = treeHeight(renderer, models[1], position + 300 * UNIT);
        int far = treeHeight(renderer, models[1], position + 1200 * UNIT);
        assertTrue(near > far);
    }

    /**
     * Loads a SceneObject at the given track position, renders it onto a blank 128 by 116 image,
     * and measures the span of rows holding the tree colour. With no such pixel, the result is 0 -
     * 116, which is negative, so a > 0 check also proves that something was drawn.
     */
    private static int treeHeight(Object renderer, Object tree, long position) {
        Object object = make("SceneObject");
        game.call(object, "load", tree, position, 0L, renderer, false);
        Image image = Image.createImage(128, 116);
        game.call(object, "render", image.getGraphics(), 0L, 0L);
        int[] pixels = new int[128 * 116];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 116);
        int top = 116;
        int bottom = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == 0x14641e) {
                top = Math.min(top, i / 128);
                bottom = Math.max(bottom, i / 128);
            }
        }
        return bottom - top;
    }
}
