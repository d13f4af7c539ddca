/*
 * Runs a racing game on a GameCanvas, where a thread started by the constructor loops at about 35
 * ms per tick. It calls update only after paint has set frameReady, and update ends with a repaint
 * it waits for, so logic and drawing alternate one step each. A byte state selects the work in
 * paint, update and keyPressed: menu, loading, ready screen, racing, leaving the race and a resume
 * screen after the app was hidden. loadTrack builds the renderer, the segment track and every
 * CarPhysics from per-track resources, and unloadTrack drops them. During a race, updateRace feeds
 * keys to the cars, resolves collisions, counts laps, reorders positions and ends the race once
 * the player passes lapCount laps.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so the same object is both the canvas and the body of the game-loop thread.
 */
public final class RacingCanvas extends GameCanvas implements Runnable {

    /**
     * Set by the constructor; exitGame and openUrl use it to reach the MIDlet's notifyDestroyed
     * and platformRequest.
     */
    public static MIDlet midlet;
    public static RacingCanvas instance;

    /**
     * Most recent Graphics passed to paint; update does nothing while this is null, so game logic
     * never runs before the first paint.
     */
    public Graphics graphics = null;
    public MenuScreen menu = null;

    public static RoadRenderer renderer;
    public static SegmentTrack level;

    public CarPhysics playerCar;

    public static boolean levelComplete = false;

    public boolean paused = false;

    /**
     * Shared by paint, update and keyPressed: 1 load step, 2 menu, 3 racing, 4 race drawn without
     * updates, 5 ready screen awaiting a key, 6 loading dots, 7 leave race, 98 resume screen. The
     * constructor sets 2.
     */
    public static byte state = 0;

    /**
     * Handed to the sound player together with the MIME types of the same index; play takes an
     * index into these, and musicIndex comes from the track's SI setting.
     */
    public static final String[] midiFileNames = {"menu.mid", "p.mid", "d.mid", "m.mid", "c.mid"};
    public static final String[] midiMimeTypes = {"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"};
    public static SoundPlayer sound;
    public static boolean soundLoaded = false;
    /**
     * Set when a key starts the race from state 5; the next race paint starts the music and clears
     * it, so music begins with the first drawn race frame.
     */
    public static boolean musicPending = false;
    
    private int screenWidth;
    private int screenHeight;

    public boolean resumeMusic = false;

    /**
     * State restored from the resume screen; hideNotify leaves it unchanged when the app is hidden
     * while already on that screen.
     */
    public static byte savedState;

    /**
     * True when the app was hidden mid-race; showNotify then skips the resume screen, because
     * pauseGame has already moved to the menu.
     */
    public boolean wasRacing = false;

    public static int frameCounter = 5;
    public int animFrame = 0;

    /**
     * Handshake flag: paint sets it after drawing and the game thread clears it before each
     * update, so at most one update runs per painted frame.
     */
    public static boolean frameReady = false;
    public static boolean stopped = false;

    /**
     * Mask of the most recent race key press, applied to every car on each race tick and zeroed by
     * any key release.
     */
    public static int keyState = 0;

    public int stateTimer = 0;

    public static int lapTime;
    public byte endCountdown;
    /**
     * Bits of all keys pressed since the last clearKeys; releases do not clear it, and anyKeyHeld
     * only tests it for non-zero.
     */
    public static int keyMask = 0;

    /**
     * Sub-step for state 1; only step 0 does any work in runLoadStep.
     */
    public static byte transitionStep;

    public Animation countdown;
    public boolean countdownActive;

    /**
     * Pixel heights of the 14 speed-meter bars; index 0 is drawn rightmost at x 71 and index 13
     * leftmost at x 6.
     */
    public int[] barHeights = {3, 5, 7, 9, 10, 11, 11, 11, 11, 11, 11, 11, 11, 11};

    public String statusText = null;

    public boolean redrawHud = true;

    public int hudLap;

    public int lastPosition;
    public int currentPosition = 0;
    public Image frame001Image;
    public Image blackImage;

    public Image mtImage;
    public Image atImage;

    public Image arrowImage = null;

    private Image mileStoneImage = null;

    /**
     * 7x7 ARGB dot bitmaps for the progress bar, drawn with alpha processing, so the zero entries
     * are fully transparent pixels; the dark set marks opponents, the light set the player.
     */
    private int[] darkDotColors = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, -11744561, -11087145, -10495266, -9837850, -9245971, 0, 0, -12336184,
            -11744561, -11087145, -10495266, -9837850, 0, 0, -12993601, -12336184, -11744561, -11087145, -10495266, 0, 0, -13651017,
            -12993601, -12336184, -11744561, -11087145, 0, 0, -14242896, -13651017, -12993601, -12336184, -11744561, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private int[] lightDotColors = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, -2332616, -2003137, -1542842, -1213363, -818348, 0, 0, -2661839,
            -2332616, -2003137, -1542842, -1213363, 0, 0, -3056854, -2661839, -2332616, -2003137, -1542842, 0, 0, -3386333,
            -3056854, -2661839, -2332616, -2003137, 0, 0, -3846628, -3386333, -3056854, -2661839, -2332616, 0, 0, 0, 0, 0, 0, 0, 0
    };

    public int loadProgress = 0;
    
    public CarPhysics[] cars;
    /**
     * Number of cars built per race; cars gets this length and index 0 is always the player, so
     * carPaceLevels and carFileIds need at least this many entries.
     */
    public static int carCount = 3;

    public static int[] carPaceLevels = {0, 1, 0};

    public static int[] carFileIds = {1, 1, 1};
    
    public int musicIndex;
    
    private static int tickCounter = 0;
    
    public TextRenderer hudFont = null;
    
    /**
     * Picks /s<trackId>.cfg and /s<trackId>.level in loadTrack.
     */
    public static int trackId = 0;
    
    public static int lapCount = 1;
    /**
     * loadTrack reallocates lapTimes to lapCount entries, one per player lap, so a changed
     * lapCount takes effect at the next load.
     */
    public static int[] lapTimes = new int[lapCount];

    public static int positionDisplay;

	private static StringBuffer timeBuffer;


    /**
     * Sets the menu, the sound sources and the static references before starting the game thread
     * on this object, since that thread reads them from its first tick.
     */
    public RacingCanvas(MIDlet app) {
        super(false);
        setFullScreenMode(true);
        // getWidth and getHeight are overridden, so these are 128 and 116 whatever the device
        // display is, and every layout below is based on them.
        screenWidth = getWidth();
        screenHeight = getHeight();
        midlet = app;
        instance = this;
        menu = new MenuScreen(this);
        state = 2;
        sound = new SoundPlayer();
        sound.setSources(midiFileNames, midiMimeTypes);
        new Thread(this).start();
    }

    // The game always renders to a fixed logical screen size.
    public final int getWidth() {
        return 128;
    }

    public final int getHeight() {
        return 116;
    }

    public final void showNotify() {
        // The right HUD panel is only drawn when this flag is set, so it is forced after the
        // canvas is shown again.
        redrawHud = true;
        if (paused) {
            // Music was playing before hiding and no race was interrupted: show the resume screen
            // so a key press restores the state and the music.
            if (resumeMusic && !wasRacing) {
                state = 98;
            }
            paused = false;
        }
    }

    public final void hideNotify() {
        if (!paused) {
            // On the resume screen the earlier savedState and resumeMusic are kept instead of
            // being overwritten by 98.
            if (state != 98) {
                savedState = state;
                resumeMusic = sound.isPlaying();
                sound.stop();
            }
            // An interrupted race goes straight to the menu through pauseGame.
            if (state == 3) {
                pauseGame();
                wasRacing = true;
            } else {
                wasRacing = false;
            }
            paused = true;
        }
    }

    public final void requestRepaint() {
        frameCounter++;
        repaint(0, 0, screenWidth, screenHeight);
    }

    public final void paint(Graphics graphics) {
        this.graphics = graphics;
        // While hidden nothing is drawn and frameReady stays false, so the game thread stops
        // calling update.
        if (paused) {
            return;
        }
        switch (state) {
            case 2:
                menu.renderPanel(graphics);
                break;
            case 6:
                graphics.setColor(0x1fadff);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x0d14d0);
                // Draws 0 to 4 five-pixel squares 7 px apart, starting at x 50 for the 128 px
                // width; animFrame grows by one on every paint.
                int dots = animFrame++ % 5;
                for (int i = 0; i < dots; i++) {
                    graphics.fillRect((screenWidth - 20 - 8) / 2 + i * 7, screenHeight - 20, 5, 5);
                }
                break;
            case 1:
            case 5:
                menu.render(graphics);
                break;
            case 3:
            case 4:
                if (musicPending) {
                    sound.play(musicIndex, true);
                    musicPending = false;
                }
                renderer.render(graphics);
                if (countdownActive) {
                    // The start animation is drawn centred and 10 px below the middle until
                    // updateRace sees it finish.
                    countdown.drawFrame(graphics, screenWidth / 2, screenHeight / 2 + 10, countdown.currentFrame);
                }
                
                // Both font arguments of drawHud receive the menu's title font.
                hudFont = menu.titleText;
                
                drawHud(graphics, hudFont, hudFont, CarPhysics.raceTime, 
                		renderer.renderFlag, frame001Image, blackImage, mtImage, atImage);
                
                break;
            case 7:
                // Teardown happens inside paint; afterwards state 2 shows the menu.
                returnToMenu();
                break;
            case 98:
                graphics.setColor(0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (menu != null) {
                    menu.renderScreen(graphics);
                }
                break;
        }
        frameReady = true;
    }

    public final void update(long elapsed) {
        if (paused) {
            return;
        }
        if (graphics == null) {
            return;
        }

        switch (state) {
            case 1:
                runLoadStep();
                break;
            case 3:
                updateRace(elapsed);
                break;
            case 98:
                // Any key pressed since the last clearKeys resumes; the keys are then cleared so
                // the same press is not also handled by the restored state.
                if (anyKeyHeld()) {
                    state = savedState;
                    if (resumeMusic) {
                        sound.play(sound.currentIndex, true);
                    }
                    clearKeys();
                }
                break;
        }
        // serviceRepaints waits for paint to finish, so the next update sees the drawn frame and
        // frameReady has been set again.
        flushRepaint();
    }

    public final void flushRepaint() {
        repaint();
        serviceRepaints();
    }

    private void runLoadStep() {
        switch (transitionStep) {
            case 0:
                TextRenderer.reset();
                // Loading runs on the game thread; state 5 then waits for a key before the race
                // starts.
                loadTrack();
                state = 5;
                break;
            default:
                break;
        }
    }

    public final void returnToMenu() {
        unloadTrack();
        renderer = null;
        clearKeys();
        state = 2;
        menu.open();
    }

    private void updateRace(long elapsed) {
        // simulationEnabled is static, so setting it once per car has the same effect as setting
        // it once; the cars are held until countdown.update() returns true.
        if (countdownActive && countdown.update()) {
            for (int i = 0; i < cars.length; i++) {
            	CarPhysics.simulationEnabled = true;
            }
            countdownActive = false;
        }
        int i;
        for (i = 0; i < cars.length; i++) {
            // Every car gets the same keyState and the fixed step 79604 rather than the measured
            // time; elapsed only drives the two clocks below.
            cars[i].applyInput(keyState, 79604);
        }
        stepCars(79604);
        if (CarPhysics.simulationEnabled && !levelComplete) {
            // The clocks run only after the countdown and stop once the level is complete.
            CarPhysics.raceTime = (int)(CarPhysics.raceTime + elapsed);
            lapTime = (int)(lapTime + elapsed);
        }
        for (i = 0; i < cars.length; i++) {
            // Finished cars count every forward crossing of the line, without the arming step used
            // for racing cars.
            if (cars[i].raceOver) {
                boolean pastLine = level.isAhead(cars[i].trackPosition, cars[i].startLine);
                boolean wasPastLine = level.isAhead(cars[i].lastPosition, cars[i].startLine);
                boolean movedForward = level.isAhead(cars[i].trackPosition, cars[i].lastPosition);
                // Backing over the line disarms the car, so its next forward crossing only re-arms
                // it instead of counting a lap.
                if (wasPastLine && !pastLine && !movedForward) {
                    cars[i].pastStartLine = false;
                }
                if (pastLine && !wasPastLine && movedForward) {
                    cars[i].lapIndex++;
                }
            } else {
                boolean pastLine = level.isAhead(cars[i].trackPosition, cars[i].startLine);
                boolean wasPastLine = level.isAhead(cars[i].lastPosition, cars[i].startLine);
                boolean movedForward = level.isAhead(cars[i].trackPosition, cars[i].lastPosition);
                if (wasPastLine && !pastLine && !movedForward) {
                    cars[i].pastStartLine = false;
                }
                boolean lapCrossed = false;
                // A forward crossing counts a lap only if pastStartLine was already true; a car
                // with pastStartLine false just becomes armed.
                if (pastLine && !wasPastLine && movedForward) {
                    if (cars[i].pastStartLine) {
                        lapCrossed = true;
                    }
                    cars[i].pastStartLine = true;
                }
                if (lapCrossed) {
                    // Only the player (role 0) records lap times, into slot lapIndex - 1, and the
                    // length check keeps that slot inside lapTimes; lapTime then restarts for the
                    // next lap.
                    if (cars[i].carRole == 0 && lapTimes.length >= cars[i].lapIndex) {
                        lapTimes[cars[i].lapIndex - 1] = lapTime;
                        lapTime = 0;
                    }
                    cars[i].lapIndex++;
                }
                // Example with lapCount 1: the first counted crossing raises lapIndex from 1 to 2,
                // which exceeds lapCount and finishes the car.
                if (cars[i].lapIndex > lapCount) {
                    cars[i].raceOver = true;
                    if (cars[i] == playerCar) {
                        levelComplete = true;
                        // endCountdown gives the finish extra frames before the race is left.
                        endCountdown = 10;
                        for (int other = 0; other < cars.length; other++) {
                            cars[i].raceOver = true;
                        }
                    }
                }
            }
        }
        // Positions are re-sorted after lap counts change, so carProgress sees the new lapIndex
        // values.
        sortCars();
        positionDisplay = playerCar.racePosition;
        if (levelComplete) {
            // stateTimer only grows while the player still moves, and the condition holds once the
            // car stops or on the 37th moving frame; endCountdown is tested before decrementing,
            // so from 10 it takes 12 such frames to reach state 7.
            if (playerCar.speed <= 0 || stateTimer++ > 35) {
                if (endCountdown-- < 0) {
                    stateTimer = 0;
                    state = 7;
                }
            }
        }
    }

    /**
     * Pairwise pass that exchanges racePosition numbers (1 is in front) whenever they disagree
     * with carProgress; the cars array keeps its order and only positions and leader/trailing
     * links change. Pairs with a finished car are skipped, which freezes that car's position.
     */
    private void sortCars() {
        for (int first = 0; first < carCount; first++) {
            for (int second = first + 1; second < carCount; second++) {
                if (!cars[first].raceOver && !cars[second].raceOver) {
                    boolean swap = false;
                    long firstProgress = carProgress(first);
                    long secondProgress = carProgress(second);
                    if (firstProgress < secondProgress) {
                        swap = cars[first].racePosition < cars[second].racePosition;
                    } else if (firstProgress > secondProgress) {
                        swap = cars[first].racePosition > cars[second].racePosition;
                    }
                    if (swap) {
                        int position = cars[first].racePosition;
                        cars[first].racePosition = cars[second].racePosition;
                        cars[second].racePosition = position;
                        swapCarOrder(first, second);
                    }
                }
            }

        }

    }

    /**
     * Distance covered since the start, counted from the start line: an armed car has completed
     * lapIndex - 1 loops, an unarmed one a loop less, plus its distance past the line. Adding
     * loopLength before the modulo keeps the remainder non-negative while both positions lie in
     * [0, loopLength).
     */
    private long carProgress(int carIndex) {
        long laps;
        if (cars[carIndex].pastStartLine) {
            laps = (cars[carIndex].lapIndex - 1) * level.loopLength + ((cars[carIndex].trackPosition - cars[carIndex].startLine + level.loopLength) % level.loopLength);
        } else {
            laps = (cars[carIndex].lapIndex - 2) * level.loopLength + ((cars[carIndex].trackPosition - cars[carIndex].startLine + level.loopLength) % level.loopLength);
        }
        // 52428 is about 2^20 / 20, so the result is about one twentieth of the distance, and
        // drawProgressBar multiplies by 20 to undo it; an armed car on lap 2 a quarter loop past
        // the line gives about 1.25 * loopLength / 20.
        return (laps * 52428L >> 20);
    }

    /**
     * Exchanges the places of two cars in the doubly linked leader/trailing chain, relinking the
     * outer neighbours so the chain stays consistent in both directions.
     */
    private void swapCarOrder(int first, int second) {
        CarPhysics firstLeader = cars[first].leaderCar;
        CarPhysics firstTrailing = cars[first].trailingCar;
        CarPhysics secondLeader = cars[second].leaderCar;
        CarPhysics secondTrailing = cars[second].trailingCar;
        // Adjacent case where cars[second] is the leader of cars[first]: the pair trades places
        // and each outer neighbour is pointed at the new car beside it.
        if (firstLeader == cars[second]) {
            cars[first].leaderCar = secondLeader;
            if (secondLeader != null) {
                secondLeader.trailingCar = cars[first];
            }
            cars[first].trailingCar = cars[second];
            cars[second].leaderCar = cars[first];
            cars[second].trailingCar = firstTrailing;
            if (firstTrailing != null) {
                firstTrailing.leaderCar = cars[second];
            }
        } else if (firstTrailing == cars[second]) {
            cars[first].leaderCar = cars[second];
            cars[first].trailingCar = secondTrailing;
            if (secondTrailing != null) {
                secondTrailing.leaderCar = cars[first];
            }
            cars[second].leaderCar = firstLeader;
            if (firstLeader != null) {
                firstLeader.trailingCar = cars[second];
            }
            cars[second].trailingCar = cars[first];
        } else {
            // Non-adjacent case: each car takes over the other's two neighbours.
            cars[first].leaderCar = secondLeader;
            if (secondLeader != null) {
                secondLeader.trailingCar = cars[first];
            }
            cars[first].trailingCar = secondTrailing;
            if (secondTrailing != null) {
                secondTrailing.leaderCar = cars[first];
            }
            cars[second].leaderCar = firstLeader;
            if (firstLeader != null) {
                firstLeader.trailingCar = cars[second];
            }
            cars[second].trailingCar = firstTrailing;
            if (firstTrailing != null) {
                firstTrailing.leaderCar = cars[second];
            }
        }
    }

    private void stepCars(long delta) {
        // Collisions are skipped during the countdown; steering and camera are updated only for
        // the player here.
        if (!countdownActive) {
            resolveCollisions(delta);
        }
        playerCar.updateSteering();
        playerCar.updateCamera(delta);
    }

    private void resolveCollisions(long delta) {
        int handled = 0;
        for (int i = 0; i < cars.length; i++) {
            for (int j = i + 1; j < cars.length; j++) {
                CarPhysics other = cars[j];
                CarPhysics car = cars[i];
                if (other != null && car != null && other.inRange && car.inRange) {
                    // Longitudinal reach of a car is bodyExtent + bodyHeight; its lateral reach
                    // starts at half the body width.
                    long otherDepth = other.bodyExtent + other.bodyHeight;
                    long otherHalfWidth = other.bodyWidth / 2;
                    long carDepth = car.bodyExtent + car.bodyHeight;
                    long carHalfWidth = car.bodyWidth / 2;
                    long carSteer = 0;
                    if (car == playerCar) {
                        // For the player, steering widens the lateral reach: steerWidths holds a
                        // factor scaled by 2^20, indexed by the absolute steerIndex and signed by
                        // steerIndex, and the centre moves by half of that width while the reach
                        // grows by all of it.
                        carSteer = carHalfWidth * car.steerWidths[Math.abs(car.steerIndex)] >> 20;
                        if (car.steerIndex < 0) {
                            carSteer = -carSteer;
                        }
                    }
                    long carCenter = car.lateralOffset + (carSteer / 2);
                    long carExtent = carHalfWidth + Math.abs(carSteer);
                    long otherSteer = 0;
                    if (other == playerCar) {
                        otherSteer = otherHalfWidth * other.steerWidths[Math.abs(other.steerIndex)] >> 20;
                        if (other.steerIndex < 0) {
                            otherSteer = -otherSteer;
                        }
                    }
                    long otherCenter = other.lateralOffset + (otherSteer / 2);
                    long otherExtent = otherHalfWidth + Math.abs(otherSteer);
                    long gap = Math.abs(car.trackPosition - other.trackPosition);
                    // Positions wrap around the loop, so the shorter way round is used: with
                    // loopLength 1000, positions 10 and 990 are 20 apart.
                    if (gap > level.loopLength / 2) {
                        gap = level.loopLength - gap;
                    }
                    long lateralGap = Math.abs(carCenter - otherCenter);
                    long overlap = gap - (otherDepth + carDepth);
                    long lateralOverlap = lateralGap - (carExtent + otherExtent);
                    // Both overlaps negative means the bodies intersect; they are separated along
                    // the axis with the larger gap.
                    if (overlap < 0 && lateralOverlap < 0) {
                        if (gap > lateralGap) {
                            if (level.isAhead(car.trackPosition, other.trackPosition)) {
                                // overlap is negative, so subtracting half of it moves the car in
                                // front forward and the other back, each by half the penetration,
                                // wrapped into the loop.
                                car.trackPosition = (car.trackPosition - (overlap / 2) + level.loopLength) % level.loopLength;
                                other.trackPosition = (other.trackPosition + (overlap / 2) + level.loopLength) % level.loopLength;
                                if (!car.raceOver && !other.raceOver) {
                                    // 10485760 is 10 * 2^20, so each bump changes speed by 10 *
                                    // delta, 796040 with the race step of 79604; the car in front
                                    // gains and the other loses, but not once either has finished.
                                    car.speed += 10485760 * delta >> 20;
                                    other.speed -= 10485760 * delta >> 20;
                                }
                            } else {
                                car.trackPosition = (car.trackPosition + (overlap / 2) + level.loopLength) % level.loopLength;
                                other.trackPosition = (other.trackPosition - (overlap / 2) + level.loopLength) % level.loopLength;
                                if (!car.raceOver && !other.raceOver) {
                                    car.speed -= 10485760 * delta >> 20;
                                    other.speed += 10485760 * delta >> 20;
                                }
                            }
                        } else {
                            // push / 2 equals lateralOverlap, which is negative, so each car moves
                            // away from the other by the full lateral penetration.
                            long push = lateralOverlap * 2;
                            if (car.lateralOffset < other.lateralOffset) {
                                car.lateralOffset += push / 2;
                                other.lateralOffset -= push / 2;
                            } else {
                                car.lateralOffset -= push / 2;
                                other.lateralOffset += push / 2;
                            }
                        }
                        // World positions are rebuilt from the corrected track position and
                        // offset; offsetAlongNormal takes the negated lateral offset.
                        car.carPosition.copyFrom(level.offsetAlongNormal(car.trackPosition, -car.lateralOffset, car.segmentIndex));
                        other.carPosition.copyFrom(level.offsetAlongNormal(other.trackPosition, -other.lateralOffset, other.segmentIndex));
                    }
                }
            }
        }
    }

    /**
     * Sets both the screen state and the sub-step that state 1 uses in runLoadStep.
     */
    public static final void setState(byte s, byte step) {
        state = s;
        transitionStep = step;
    }

    public static final boolean anyKeyHeld() {
        if (keyMask != 0) {
            return true;
        }
        return false;
    }

    public static final void clearKeys() {
        keyMask = 0;
    }

    public final void keyPressed(int keyCode) {
        // Key code -13 is ignored entirely, including for keyMask.
        if (keyCode == -13) {
            return;
        }
        // The game mapping is recorded first; the menu items below can replace it with the plain
        // digit mapping.
        int mask = keyToMask(keyCode, true);
        keyMask |= mask;
        switch (state) {
            case 1:
                return;
            case 2:
                // On these menu items while focusX sits at -(screenWidth + 2), or whenever the
                // menu is not focused, the press is dropped.
                if ((MenuScreen.selectedItem == 6 && MenuScreen.focusX == -(screenWidth + 2))
                        || (MenuScreen.selectedItem == 5 && MenuScreen.focusX == -(screenWidth + 2))
                        || (MenuScreen.selectedItem == 23 && MenuScreen.focusX == -(screenWidth + 2))
                        || !MenuScreen.focused) {
                    clearKeys();
                } else if (MenuScreen.selectedItem == 29 || MenuScreen.selectedItem == 24 || MenuScreen.selectedItem == 7 || MenuScreen.selectedItem == 1 || MenuScreen.selectedItem == 31) {
                    clearKeys();
                    int menuMask = keyToMask(keyCode, false);
                    keyMask |= menuMask;
                    return;
                }
                break;
            case 3:
                // Mask 65536 (key code -22) pauses the race and returns to the menu.
                switch (mask) {
                    case 65536:
                        pauseGame();
                        break;
                }
                // Only the latest press is kept; pressing a second key replaces the first instead
                // of combining with it.
                keyState = mask;
                break;
            case 5:
                // Any key on the ready screen starts the race; the music starts on the next paint.
                redrawHud = true;
                state = 3;
                musicPending = true;
                break;
        }

    }

    public final void keyReleased(int keyCode) {
        if (keyCode == 0) {
            return;
        }
        // Any release clears the whole race input, even while another key is still down.
        keyState = 0;
    }
    
    /**
     * Draws the race overlay: position and status on the right of the sky strip, the clock on the
     * left, and along the bottom a speed meter, speed, gear and arrow, then the vertical progress
     * bar.
     */
    private void drawHud(Graphics graphics, TextRenderer fontLarge, TextRenderer fontSmall, int timeMs, int renderFlag, Image frame001, Image blackBar, Image mtIcon, Image atIcon) {
        int width = screenWidth;
        int height = screenHeight;
        graphics.setClip(0, 0, width, height);
        int racePosition = playerCar.racePosition;
        statusText = MenuScreen.labels[71];
        // The right half of the sky strip is only cleared and redrawn when redrawHud is set; with
        // a single car it is just cleared.
        if (redrawHud) {
            graphics.setColor(0);
            graphics.fillRect(width * 2 / 4, 0, width * 2 / 4, RoadRenderer.skyHeight);
            if (carCount > 1) {
                StringBuffer numberBuffer = new StringBuffer();
                fontLarge.drawTextRight(graphics,
                        width - 2,
                        13,
                        numberBuffer.append("").append(racePosition).append("/").append(cars.length).toString(),
                        2052);
                fontLarge.drawTextRight(graphics, width - 2, 0, statusText, 2052);
            }
            lastPosition = racePosition;
            redrawHud = false;
        }
        graphics.setColor(0);
        // The left half with the race clock is redrawn on every frame.
        graphics.fillRect(0, 0, width * 2 / 4, RoadRenderer.skyHeight);
        fontLarge.drawText(graphics, 2, 2, formatClock(timeMs));
        hudLap = currentPosition;
        // A mismatch between hudLap and the player's lapIndex requests a redraw of the right panel
        // on the next frame.
        if (hudLap != playerCar.lapIndex) {
            redrawHud = true;
        }
        graphics.setColor(0);
        graphics.fillRect(0, height - 12 - 3, width, 15);
        graphics.drawImage(frame001, 5, height - 3, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(blackBar, 0, height - 11 - 3, Graphics.BOTTOM | Graphics.LEFT);
        // Example: speed at half of speedScale gives 7.5 steps, truncated to 7 filled bars.
        long speedStep = playerCar.speedScale / 15L;
        int filledBars = (int)(Math.abs(playerCar.speed) / speedStep);
        graphics.setColor(7171437);
        // Only bars from filledBars up to 13 are drawn in this colour; lower indices are left as
        // drawn beneath them.
        for (int bar = filledBars; bar < barHeights.length; bar++) {
            graphics.fillRect(70 - bar * 5 + 1, height - barHeights[bar] - 3 + 1, 4, 2);
        }
        // Speed carries 2^20 fixed-point scaling; multiplying by 3.6 before the shift gives the
        // shown number, so 50 * 2^20 shows 180, and values within 1 of maxSpeed show maxSpeed.
        long absSpeed = Math.abs(playerCar.speed * 36L / 10L);
        int displaySpeed = (int)(absSpeed >> 20);
        if (displaySpeed >= (CarPhysics.maxSpeed - 1)) {
            displaySpeed = CarPhysics.maxSpeed;
        }
        StringBuffer numberBuffer = new StringBuffer();
        fontLarge.drawTextAligned(graphics,
                2,
                height - 6 + 1,
                numberBuffer.append("").append(displaySpeed).toString(),
                1026);
        StringBuffer gearBuffer = new StringBuffer();
        fontLarge.drawTextAligned(graphics,
                1,
                height - 10 - 3,
                gearBuffer.append("").append(playerCar.currentGear).toString(),
                4098);
        if (arrowImage == null) {
            // Loaded on first use and kept for later frames.
            arrowImage = ResourceLoader.loadImageFrames("igm_arrow", -1);
        }
        graphics.drawImage(arrowImage, width - 16, height - 10, 0);
        // On the 128 x 116 screen this puts the bar at x 10 and y 30 with length 54.
        drawProgressBar(graphics, 20 * screenWidth / 240, 80 * screenHeight / 320 + 1, 150 * screenHeight / 320, false, false);
    }

    /**
     * Draws a rail for the whole race and one dot per car, placed by the distance each has
     * covered; vertical bars fill from bottom to top.
     */
    private void drawProgressBar(Graphics graphics,
    							 int x, int y, int length, boolean horizontal, boolean useImage) {
        int endY = 0;
        if (useImage) {
            mileStoneImage = ResourceLoader.loadImage("/mileStone.png");
            if (mileStoneImage != null) {
                if (horizontal) {
                    length = mileStoneImage.getWidth();
                } else {
                    length = mileStoneImage.getHeight();
                }
            }
        } else if (horizontal) {
            endY = y;
        } else {
            endY = y + length;
        }
        if ((useImage && mileStoneImage == null)) {
            graphics.drawImage(mileStoneImage, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (!horizontal) {
            // Vertical rail: two dark side lines with caps one pixel beyond each end, and a light
            // centre line.
            graphics.setColor(1977125);
            graphics.drawLine(x - 1, y, x - 1, endY);
            graphics.drawLine(x + 1, y, x + 1, endY);
            graphics.drawLine(x - 1, y - 1, x + 1, y - 1);
            graphics.drawLine(x - 1, (endY + 1), x + 1, (endY + 1));
            graphics.setColor(16643830);
            graphics.drawLine(x, y, x, endY);
        }

        // The bar covers all laps of the race, not a single loop.
        long totalLength = (level.loopLength * lapCount);

        // Index 0 is the player, drawn last so its dot sits above the opponents.
        for (int carIndex = 1; carIndex < cars.length; carIndex++) {
            int[] dotColors;
            int ringColor;
            int offset;
            dotColors = darkDotColors;
            ringColor = 0x8d92;

            // carProgress is one twentieth of the distance, so 20 restores it; progress at half of
            // totalLength with length 54 gives offset 27 and, vertically, dotY = endY - 27.
            offset = (int)((carProgress(carIndex) * 20L * length) / totalLength);
            // Clamping keeps negative progress on the grid at the start of the bar and finished
            // cars at its end.
            int clamped = Math.min(Math.max(offset, 0), length);
            int dotX = horizontal ? x + clamped : x;
            int dotY = horizontal ? y : endY - clamped;

            if (!useImage) {
                // Scan length 7 matches the 7x7 bitmap, and x is shifted by 3 to centre the dot on
                // the rail.
                graphics.drawRGB(dotColors, 0, 7, dotX - 3, dotY, 7, 7, true);
                graphics.setColor(ringColor);
                graphics.drawArc(dotX - 3, dotY, 6, 6, 0, 360);
            }
        }

        int[] dotColors;
        int ringColor;
        int offset;
        dotColors = lightDotColors;
        ringColor = 0xb03400;

        // The player uses distanceTravelled; both sides are shifted right by 10, which shrinks the
        // values before the multiply by length.
        offset = (int)(((playerCar.distanceTravelled >> 10) * length) / (totalLength >> 10));
        int clamped = Math.min(Math.max(offset, 0), length);
        int dotX = horizontal ? x + clamped : x;
        int dotY = horizontal ? y : endY - clamped;

        if (!useImage) {
            graphics.drawRGB(dotColors, 0, 7, dotX - 3, dotY, 7, 7, true);
            graphics.setColor(ringColor);
            graphics.drawArc(dotX - 3, dotY, 6, 6, 0, 360);
        }
    }

    /**
     * Stores the value and requests a full repaint after each loading step.
     */
    public final void setLoadProgress(int loadProgress) {
        this.loadProgress = loadProgress;
        repaint(0, 0, screenWidth, screenHeight);
    }

    public final void loadTrack() {
        setLoadProgress(0);
        // A renderer left from a previous race is reset before a new one replaces it.
        if (renderer != null) {
            renderer.reset();
        }
        setLoadProgress(10);
        renderer = new RoadRenderer();
        renderer.setViewport(getWidth(), getHeight());

        setLoadProgress(15);
        System.out.println("  trackID " + trackId);
        // Track settings feed the renderer, the level, every car and the music choice further on.
        Settings trackCfg = new Settings(ResourceLoader.loadResource("/s" + trackId + ".cfg"));
        renderer.applyScreenSettings(trackCfg);

        setLoadProgress(25);
        byte[] levelData = ResourceLoader.loadResource("/s" + trackId + ".level");
        level = new SegmentTrack(levelData, trackCfg, false);

        setLoadProgress(35);
        CarPhysics.raceTime = 0;
        playerCar = null;

        setLoadProgress(45);
        cars = new CarPhysics[carCount];
        long startLine = level.startLine;
        long startPos;
        if (carCount == 1) {
			// Single car: startPos is 1600 * 2^20 behind the line, and the car is placed 400 *
			// 2^20 further on, at 1200 * 2^20 behind.
			startPos = (startLine - 52428800L * 32L + level.loopLength) % level.loopLength;
        } else {
			// Spacing is 10485760 * 40, which is 400 * 2^20; with carCount 3, car i ends up 400 *
			// 2^20 * (3 - i) behind the line, so the player is furthest back.
			startPos = ((startLine - 10485760L * 40L * (carCount + 1)) + level.loopLength) % level.loopLength;
        }
        for (int i = 0; i < cars.length; i++) {
            cars[i] = new CarPhysics();
            // Index 0 is the player (role 0); the others also get a pace level and turn
            // sensitivity.
            cars[i].carRole = i == 0 ? 0 : 1;
            cars[i].loadCar(level, "/c" + carFileIds[i] + ".cfg", trackCfg);
            if (cars[i].carRole != 0) {
                cars[i].setPaceLevel(carPaceLevels[i]);
                cars[i].setTurnSensitivity(FixedMath.fromInt(5));
            }
            cars[i].startLine = level.startLine;
            // Grid order runs opposite to index: with 3 cars, index 0 starts 3rd and index 2
            // starts 1st.
            cars[i].racePosition = carCount - i;

            Vector3 startPoint;
            // Even indices sit on one side of the centre line and odd ones on the other, roadWidth
            // / 4 * 20 out.
            if (i % 2 == 0) {
            	startPoint = level.offsetAlongNormal(startPos + (10485760L * 40L * (i + 1)), level.roadWidth / 4 * 20L, 0);
            } else {
            	startPoint = level.offsetAlongNormal(startPos + (10485760L * 40L * (i + 1)), -(level.roadWidth / 4) * 20L, 0);
            }
            cars[i].carPosition.copyFrom(startPoint);
            // The exact track position comes from projecting the placed point back onto the track.
            long projected = level.refineProjection(cars[i].carPosition.x, cars[i].carPosition.z, 0);
            cars[i].distanceTravelled = projected;
            cars[i].trackPosition = projected;
            // A position beyond halfLength is counted as behind the line, so distanceTravelled
            // goes negative instead of being nearly a full loop.
            if (cars[i].distanceTravelled > level.halfLength) {
                cars[i].distanceTravelled -= level.loopLength;
            }
            cars[i].lapIndex = 1;
            cars[i].lastPosition = cars[i].trackPosition;
            int segment = level.findSegment(cars[i].trackPosition, 0);
            cars[i].lateralOffset = level.projectDistance(cars[i].carPosition.x, cars[i].carPosition.z, segment);
            Vector3 direction = level.segmentDirection(segment);
            cars[i].setHeadingTowards(cars[i].carPosition.x + direction.x, cars[i].carPosition.y, cars[i].carPosition.z + direction.z);
            cars[i].updateSnapshots();
            cars[i].pastStartLine = level.isAhead(cars[i].trackPosition, cars[i].startLine);
            // Cars are chained in index order, with cars[i].leaderCar set to cars[i - 1]; sortCars
            // keeps this chain consistent through swapCarOrder.
            if (i > 0) {
                cars[i].leaderCar = cars[i - 1];
                cars[i - 1].trailingCar = cars[i];
            }
        }

        // The first marker sits 524288000, which is 500 * 2^20, before the start line.
        RoadRenderer.nextMarkerPos = level.startLine - 524288000L;
        playerCar = cars[0];
        // Every car holds a reference to the player, assigned only once the whole grid exists.
        for (int i = 0; i < cars.length; i++) {
            cars[i].referenceCar = playerCar;
        }

        setLoadProgress(55);
        renderer.setup(level, trackCfg, cars);

        setLoadProgress(65);
        renderer.loadSky(trackCfg);
        RoadRenderer.lapCount = lapCount;

        setLoadProgress(75);
        redrawHud = true;
        // The start animation gates the race: while countdownActive is set, collisions are skipped
        // and the clocks stay still.
        countdown = new Animation("start", -1);
        countdownActive = true;

        setLoadProgress(85);
        lapTimes = new int[lapCount];
        lapTime = 0;
        levelComplete = false;

        frame001Image = ResourceLoader.loadImageFrames("001", -1);
        blackImage = ResourceLoader.loadImageFrames("black", -1);
        mtImage = ResourceLoader.loadImageFrames("mt", -1);

        setLoadProgress(95);
        atImage = ResourceLoader.loadImageFrames("at", -1);
        
        setLoadProgress(100);
        // SI in the track settings picks the music entry played when the race begins.
        musicIndex = trackCfg.getInt("SI");
        
        // The camera is stepped five times with zero delta before the first race frame is drawn.
        for (int i1 = 0; i1 < 5; i1++) {
            playerCar.updateCamera(0);
        }
    }


    public final void unloadTrack() {
        // Releases the sound and drops every per-race reference, including the static model table
        // and caches, so the garbage collector can reclaim them.
        sound.release();

        countdown = null;
        blackImage = null;

        frame001Image = null;

        mtImage = null;
        atImage = null;

        level = null;
        if (renderer != null) {
            renderer.reset();
        }
        for (int i = 0; i < RoadRenderer.models.length; i++) {
            RoadRenderer.models[i] = null;
        }

        TrackData.collectGarbage();
        SpriteSheet.clearCache();
        renderer = null;
        System.gc();
    }

    public static boolean initialized = true;

    public final void run() {
        long lastFrame = 0;
        long millis;
        long frameStart;
        try {
            while (!stopped) {
                frameStart = System.currentTimeMillis();
                // Update runs only after a paint has finished.
                if (frameReady) {
                    millis = System.currentTimeMillis();
                    long delta = millis - lastFrame;
                    lastFrame = millis;
                    frameReady = false;
                    update(delta);
                }
                millis = System.currentTimeMillis() - frameStart;
                // Each tick lasts at least 35 ms; a tick that already took longer still sleeps 5
                // ms, giving the paint thread time to run.
                if (millis < 35L) {
                    Thread.sleep(35L - millis);
                } else {
                    Thread.sleep(5L);
                }
                tickCounter++;
            }
            // Reached once stopped is set; any exception ends the thread without output.
            exitGame();
        } catch (Exception e) {
            return;
        }
    }


    /**
     * Releases the sound and ends the MIDlet; any exception from either call is swallowed.
     */
    public static final void exitGame() {
        try {
            sound.release();
            midlet.notifyDestroyed();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Maps a key code to bits: the MIDP number keys 48 to 57, '*' (42) and '#' (35) get their own
     * bits and the listed negative codes higher ones. With isGame, keys 2, 4, 5, 6 and 8 also
     * carry the bit of a negative code, so 50 gives 1028 = 1024 | 4, the bits of -1 and of 50
     * itself. Unknown codes give 0.
     */
    private static final int keyToMask(int keyCode, boolean isGame) {
        if (keyCode == -21) {
            return 32768;
        }
        if (keyCode == -22) {
            return 65536;
        }
        if (keyCode == 8) {
            return 131072;
        }
        if (keyCode == -1) {
            return 1024;
        }
        if (keyCode == -6) {
            return 2048;
        }
        if (keyCode == -2) {
            return 4096;
        }
        if (keyCode == -5) {
            return 8192;
        }
        if (keyCode == -20) {
            return 16384;
        }
        if (keyCode == 48) {
            return 1;
        }
        if (keyCode == 49) {
            return 2;
        }
        if (keyCode == 50) {
            if (isGame) {
                return 1028;
            }
            return 4;
        }
        if (keyCode == 51) {
            return 8;
        }
        if (keyCode == 52) {
            if (isGame) {
                return 4112;
            }
            return 16;
        }
        if (keyCode == 53) {
            if (isGame) {
                return 16416;
            }
            return 32;
        }
        if (keyCode == 54) {
            if (isGame) {
                return 8256;
            }
            return 64;
        }
        if (keyCode == 55) {
            return 128;
        }
        if (keyCode == 56) {
            if (isGame) {
                return 2304;
            }
            return 256;
        }
        if (keyCode == 57) {
            return 512;
        }
        if (keyCode == 42) {
            return 524288;
        }
        if (keyCode == 35) {
            return 1048576;
        }
        return 0;
    }
    
    /**
     * Zero shows as "--:--"; otherwise minutes and seconds, so 125000 ms gives "02:05".
     */
    public static final String formatTime(int timeMs) {
        timeBuffer = new StringBuffer();
        if (timeMs == 0) {
            return "--:--";
        } else {
        	String minStr = padTwoDigits((timeMs / 1000 / 60));
            String secStr = padTwoDigits((timeMs / 1000) % 60);
            timeBuffer.append(minStr);
            timeBuffer.append(":");
            timeBuffer.append(secStr);
            return timeBuffer.toString();
        }
    }
    
    /**
     * Same layout as formatTime, but zero shows as "00:00".
     */
    public static final String formatClock(int timeMs) {
        timeBuffer = new StringBuffer();
    	String minStr = padTwoDigits((timeMs / 1000 / 60));
        String secStr = padTwoDigits((timeMs / 1000) % 60);
        timeBuffer.append(minStr);
        timeBuffer.append(":");
        timeBuffer.append(secStr);
        return timeBuffer.toString();
    }

    /**
     * Negative values are made positive; values of 100 or more keep all their digits.
     */
    private static String padTwoDigits(int value) {
        if (value < 0) {
            value = -value;
        }
        if (value < 10) {
            return new StringBuffer().append("0").append(value).toString();
        }
        return String.valueOf(value);
    }

    /**
     * Stops the music, closes the menu and clears keys before switching to the menu state, so the
     * pausing key press is not replayed there.
     */
    public final void pauseGame() {
        redrawHud = true;
        sound.stop();
        if (menu != null) {
            menu.close();
        }
        clearKeys();
        state = 2;
    }

    /**
     * The game exits after the request whether or not it succeeded.
     */
    public static final void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        exitGame();
    }
}
