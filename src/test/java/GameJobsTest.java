/*
 * Plays the game inside MicroEmulator through the Game helper and checks each job of the game from
 * outside. The helper presses keys, waits on conditions and reads private fields by class or
 * object and name. Each test starts its own game into the field game, and the @After method stops
 * it, so a failing test leaves no game running for the next one. Speeds, offsets and track
 * positions are fixed point with 20 fraction bits, so 10L << 20 is ten whole units. Screen checks
 * count pixels of one colour in a region of the display instead of comparing whole images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The jobs of the game (see the README), each through the game running in MicroEmulator.
public class GameJobsTest {

    /**
     * Colours the scene test counts on screen; if the game's palette changes, these must change
     * with it or those counts will miss.
     */
    private static final int SKY = 0x6fa8ff, GRASS = 0x3c8f3c, BAND_A = 0x707070, BAND_B = 0x5a5a5a;
    private static final int OPPONENT = 0x283cc8, PLAYER = 0xc82828, TREE = 0x14641e, WHITE = 0xffffff;

    /**
     * Set at the start of each test so that stopGame can find it; it stays null if starting the
     * game throws.
     */
    private Game game;

    @After
    public void stopGame() {
        // Null when the game never started, and then there is nothing to stop.
        if (game != null) {
            game.stop();
        }
    }

    /**
     * Looked up again on every call instead of cached, so the menu and race tests see whatever
     * sound object RacingCanvas holds at that moment.
     */
    private Object sound() {
        return game.get("RacingCanvas", "sound");
    }

    private boolean musicPlaying() {
        return (Boolean) game.call(sound(), "isPlaying");
    }

    /**
     * Read as a long because speed is fixed point with 20 fraction bits.
     */
    private long speed() {
        return game.getLong(game.player(), "speed");
    }

    private long lateralOffset() {
        return game.getLong(game.player(), "lateralOffset");
    }

    /**
     * The leader is position 1; the player begins third, as opponentsDriveTheirLineAndArePassed
     * asserts.
     */
    private int position() {
        return (Integer) game.get(game.player(), "racePosition");
    }

    @Test
    public void startShowsTheMainMenuWithMenuMusic() {
        game = Game.start();
        // State 2 is the menu; pauseMenuContinuesOrQuitsTheRace shows the pause menu uses the same
        // value.
        assertEquals(2, game.state());
        // Music starts some time after the menu appears, so it is polled for up to five seconds;
        // track index 0 is the menu music, while the race plays index 1.
        game.waitFor(this::musicPlaying, 5000);
        assertEquals(0, game.get(sound(), "currentIndex"));
    }

    @Test
    public void mainMenuMovesBetweenItemsAndLeavesTheGame() {
        game = Game.start();
        game.key(Game.DOWN);
        // Key presses take effect on the game's own thread, so the selection is polled instead of
        // read right after the key.
        game.waitFor(() -> (Integer) game.get("MenuScreen", "selectedItem") == 1, 2000);
        game.key(Game.UP);
        game.waitFor(() -> (Integer) game.get("MenuScreen", "selectedItem") == 0, 2000);
        // One DOWN from the top selects the second item, and FIRE there leaves the game: the
        // emulator's current MIDlet changes and RacingCanvas is flagged stopped.
        game.key(Game.DOWN);
        game.key(Game.FIRE);
        game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game.midlet, 3000);
        assertEquals(true, game.get("RacingCanvas", "stopped"));
    }

    @Test
    public void raceLoadsThenWaitsForAKey() {
        game = Game.start();
        game.key(Game.FIRE);
        // FIRE on the first item starts loading, and state 5 is reached only when loading is done,
        // so up to ten seconds are allowed.
        game.waitFor(() -> game.state() == 5, 10000);
        assertEquals(100, game.get(game.canvas, "loadProgress"));
        // The wait shows that state 5 holds without input, so the race does not start by itself.
        Game.sleep(300);
        assertEquals(5, game.state());
        game.key(Game.FIRE);
        // State 3 is the running race.
        game.waitFor(() -> game.state() == 3, 2000);
    }

    @Test
    public void carsWaitForTheCountdown() {
        game = Game.start();
        game.key(Game.FIRE);
        game.waitFor(() -> game.state() == 5, 10000);
        game.key(Game.FIRE);
        // Captured right after the second FIRE, while the countdown still holds the cars.
        long start = game.getLong(game.player(), "trackPosition");
        Game.sleep(1000);
        assertEquals(true, game.get(game.canvas, "countdownActive"));
        // A second into the countdown the player has not moved at all, not merely moved slowly.
        assertEquals(start, game.getLong(game.player(), "trackPosition"));
        game.waitFor(() -> !(Boolean) game.get(game.canvas, "countdownActive"), 10000);
        // Both conditions are needed: once the countdown ends, the car must have left its spot and
        // still be moving forward.
        game.waitFor(() -> game.getLong(game.player(), "trackPosition") != start && speed() > 0, 2000);
    }

    /**
     * Holds a key until the lateral offset has moved more than ten units in the given direction,
     * then releases it. Multiplying by direction lets one check serve both sides; with direction
     * -1, a move from 0 to -11 units gives +11 units and passes.
     */
    private void steers(int key, int direction) {
        long offset = lateralOffset();
        game.press(key);
        game.waitFor(() -> (lateralOffset() - offset) * direction > 10L << 20, 2000);
        game.release(key);
    }

    @Test
    public void carSpeedsUpSteersBrakesAndSlowsOffTheRoad() {
        game = Game.race();
        // Speed must first pass twenty units, so that the braking checks below have speed to lose.
        game.waitFor(() -> speed() > (20L << 20), 5000);
        // Each side is steered by both the direction key and a digit key, with 4 going the way of
        // LEFT and 6 the way of RIGHT.
        steers(Game.LEFT, -1);
        steers('6', 1);
        steers('4', -1);
        steers(Game.RIGHT, 1);
        long fast = speed();
        // Holding DOWN for 300 ms must lower the speed, and so must holding the 8 key.
        game.hold(Game.DOWN, 300);
        assertTrue(speed() < fast);
        fast = speed();
        game.hold('8', 300);
        assertTrue(speed() < fast);
        // Speed is built up again first; then holding RIGHT runs the car beyond 120 units
        // sideways, where its speed must sink below nine units.
        game.drive(0, () -> speed() > (15L << 20), 8000);
        game.press(Game.RIGHT);
        game.waitFor(() -> lateralOffset() > 120L << 20 && speed() < (9L << 20), 8000);
        game.release(Game.RIGHT);
    }

    @Test
    public void carDriftsOutOfABendUnlessSteeredAndTheCameraTurns() {
        game = Game.race();
        // Bend starts are whole units; the third is shifted here into fixed point.
        int[] bends = (int[]) game.get("SegmentTrack", "bends");
        assertTrue(bends[2] > 0);
        long start = (long) bends[2] << 20;
        // Drives 60 units into the bend, then records the camera heading and the sideways offset,
        // and presses nothing more.
        game.drive(0, () -> game.getLong(game.player(), "trackPosition") > start + (60L << 20), 20000);
        Object heading = game.get("CarPhysics", "cameraHeading");
        long headingX = game.getLong(heading, "x");
        long offset = lateralOffset();
        game.waitFor(() -> game.getLong(game.player(), "trackPosition") > start + (500L << 20), 5000);
        // Without steering, the bend carries the car more than ten units towards a larger offset,
        // and the camera's x heading changes by more than 0x10000.
        assertTrue(lateralOffset() > offset + (10L << 20));
        assertTrue(Math.abs(game.getLong(heading, "x") - headingX) > 0x10000);
    }

    @Test
    public void opponentsDriveTheirLineAndArePassed() {
        game = Game.race();
        // cars[0] is the player; after one second, each opponent must be within five units of the
        // offset its own racing line gives for its track position.
        Object[] cars = (Object[]) game.get(game.canvas, "cars");
        assertEquals(3, position());
        Game.sleep(1000);
        for (int i = 1; i < cars.length; i++) {
            long line = (Long) game.call(cars[i], "computeTrackOffset", game.getLong(cars[i], "trackPosition"));
            assertTrue(Math.abs(game.getLong(cars[i], "lateralOffset") - line) <= 5L << 20);
        }
        // Drives with -70 until the player leads, and the HUD's positionDisplay must follow;
        // braking then lets the opponents by until the player is third again.
        game.drive(-70, () -> position() == 1, 30000);
        assertEquals(1, game.get("RacingCanvas", "positionDisplay"));
        game.press(Game.DOWN);
        game.waitFor(() -> position() == 3, 30000);
    }

    @Test
    public void sceneShowsSkyRoadObjectsOpponentsAndTheTurningCar() {
        game = Game.race();
        Game.sleep(300);
        // The thresholds are low pixel counts, so the scenery can move across the view without
        // failing the check.
        assertTrue(game.count(SKY, 0, 28, 128, 60) > 1000);
        assertTrue(game.count(GRASS, 0, 75, 128, 100) > 100);
        assertTrue(game.count(OPPONENT, 0, 60, 128, 100) > 0);
        assertTrue(game.count(PLAYER, 40, 80, 90, 100) > 300);
        boolean[] bands = new boolean[2];
        boolean tree = false;
        // Road bands and trees come and go as the road scrolls, so each is sampled 40 times, 50 ms
        // apart, and needs to appear only once.
        for (int i = 0; i < 40; i++) {
            bands[0] |= game.count(BAND_A, 0, 75, 128, 100) > 50;
            bands[1] |= game.count(BAND_B, 0, 75, 128, 100) > 50;
            tree |= game.count(TREE, 0, 30, 128, 100) > 0;
            Game.sleep(50);
        }
        assertTrue(bands[0] && bands[1] && tree);
        // currentFrame is a byte; frames 1 to 5 must show while LEFT is held, and 6 or above once
        // RIGHT is pressed.
        Object sprite = game.get(game.player(), "carSprite");
        game.press(Game.LEFT);
        game.waitFor(() -> (Byte) game.get(sprite, "currentFrame") >= 1 && (Byte) game.get(sprite, "currentFrame") <= 5, 2000);
        game.press(Game.RIGHT);
        game.waitFor(() -> (Byte) game.get(sprite, "currentFrame") >= 6, 2000);
        game.release(Game.RIGHT);
    }

    @Test
    public void hudShowsClockPositionSpeedGearAndProgress() {
        game = Game.race();
        // Waits over a second so that the HUD clock and the other readouts have something to show.
        Game.sleep(1200);
        assertTrue(game.count(WHITE, 2, 2, 40, 14) > 20);
        assertTrue(game.count(WHITE, 90, 0, 128, 13) > 20);
        assertTrue(game.count(WHITE, 100, 13, 128, 26) > 10);
        // These hex values are matched exactly as the HUD draws them.
        assertTrue(game.count(0xfdf6f6, 10, 30, 11, 85) > 30);
        assertTrue(game.count(0xb03400, 6, 28, 14, 92) > 0);
        assertTrue(game.count(0x008d92, 6, 28, 14, 92) > 0);
        // Grey pixels in the bar area are counted at low speed, and that count must fall as the
        // car speeds up.
        int slowBars = game.count(0x6d6d6d, 5, 100, 78, 116);
        game.waitFor(() -> game.count(0x6d6d6d, 5, 100, 78, 116) < slowBars, 5000);
        assertTrue(game.count(WHITE, 0, 100, 30, 116) > 10);
    }

    @Test
    public void lastLapEndsTheRaceAndTheMenuShowsLapTimes() {
        game = Game.race();
        // Drives until the race state ends, allowing up to a minute.
        game.drive(0, () -> game.state() != 3, 60000);
        // level becomes null once the race is torn down and the menu is back.
        game.waitFor(() -> game.state() == 2 && game.get("RacingCanvas", "level") == null, 5000);
        int[] lapTimes = (int[]) game.get("RacingCanvas", "lapTimes");
        // Lap times are milliseconds, as formatTime in RulesTest shows, so the first lap must take
        // over five seconds.
        assertTrue(lapTimes[0] > 5000);
        assertEquals(2, game.get(game.player(), "lapIndex"));
        Game.sleep(200);
        // The menu must then show white text in the band where the lap times appear.
        assertTrue(game.count(WHITE, 0, 58, 128, 74) > 20);
    }

    @Test
    public void pauseMenuContinuesOrQuitsTheRace() {
        game = Game.race();
        // RIGHT_SOFT opens the pause menu, which is state 2 like the main menu, and the music must
        // be stopped there.
        game.key(Game.RIGHT_SOFT);
        game.waitFor(() -> game.state() == 2, 2000);
        assertFalse(musicPlaying());
        game.key(Game.FIRE);
        game.waitFor(() -> game.state() == 3 && musicPlaying(), 2000);
        game.key(Game.RIGHT_SOFT);
        game.waitFor(() -> game.state() == 2, 2000);
        // DOWN then FIRE picks the second pause item, which quits to the main menu, where menu
        // music with index 0 resumes.
        game.key(Game.DOWN);
        game.key(Game.FIRE);
        game.waitFor(() -> game.state() == 2 && game.get("RacingCanvas", "level") == null, 3000);
        game.waitFor(() -> musicPlaying() && (Integer) game.get(sound(), "currentIndex") == 0, 2000);
    }

    @Test
    public void interruptionWaitsForAKeyInTheMenuAndPausesARace() {
        game = Game.start();
        game.waitFor(this::musicPlaying, 5000);
        // An interruption in the main menu leads to state 98, which keeps the music off until a
        // key is pressed; the menu then returns with the first item still selected.
        game.interrupt();
        game.waitFor(() -> game.state() == 98, 2000);
        assertFalse(musicPlaying());
        game.key(Game.FIRE);
        game.waitFor(() -> game.state() == 2 && musicPlaying(), 2000);
        assertEquals(0, game.get("MenuScreen", "selectedItem"));
        game.key(Game.FIRE);
        game.waitFor(() -> game.state() == 5, 10000);
        game.key(Game.FIRE);
        game.waitFor(() -> game.state() == 3, 2000);
        // During a race, the same interruption leads to state 2 instead; paused stays false and
        // the level stays loaded.
        game.interrupt();
        game.waitFor(() -> game.state() == 2, 2000);
        assertFalse((Boolean) game.get(game.canvas, "paused"));
        assertNotEquals(null, game.get("RacingCanvas", "level"));
    }

    @Test
    public void raceMusicPlaysInTheRaceAndStopsOnPause() {
        game = Game.race();
        game.waitFor(this::musicPlaying, 2000);
        // The canvas's musicIndex must be what the sound player is playing, and in the race that
        // is track 1.
        assertEquals(game.get(game.canvas, "musicIndex"), game.get(sound(), "currentIndex"));
        assertEquals(1, game.get(sound(), "currentIndex"));
        game.key(Game.RIGHT_SOFT);
        game.waitFor(() -> !musicPlaying(), 2000);
    }
}
