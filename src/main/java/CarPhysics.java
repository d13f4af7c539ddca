/*
 * Simulates one car on a looped SegmentTrack in 20-bit fixed point, where 0x100000 is 1.0. The
 * player car (carRole 0) turns key bits into braking, gear, a sprite turn and a side force, then
 * moves its track position and lateral offset. Other cars follow the track's line offsets and pace
 * themselves against referenceCar. applyInput first calls shiftSnapshots, so the heading history
 * read by computeDistance always trails by whole frames; updateCamera then eases the static camera
 * toward trackHeading. Static fields (simulationEnabled, maxSpeed, carName, carModel and the
 * camera) are shared by every instance, and each constructor resets simulationEnabled to false.
 */
import javax.microedition.lcdui.Graphics;

public final class CarPhysics {

    public SegmentTrack track;

    public static int raceTime = 0;
    public boolean inRange = true;
    /**
     * trackPosition as saved by shiftSnapshots at the start of the frame.
     */
    public long lastPosition = 0;

    // ===== Position =====
    public Vector3 carPosition = new Vector3();
    // ===== Master enable (画面物理启停) =====
    public static boolean simulationEnabled = false;

    public int segmentIndex = 0;
    public long trackPosition = 0;
    /**
     * Signed sideways distance from the centre line, passed negated to offsetAlongNormal; it is
     * held at 20 times road units, since slowOffRoad divides it by 20 before comparing it with
     * roadWidth / 2.
     */
    public long lateralOffset = 0;

    // ===== Motion base =====
    public long speed = 0;     // current speed
    public int lapIndex;

    public boolean raceOver = false;
    public long startLine = 0;
    public int racePosition;

    public boolean pastStartLine = false;

    // ===== Other cars =====
    public CarPhysics referenceCar;
    public CarPhysics leaderCar;
    public CarPhysics trailingCar;


    /**
     * Static, and written from "mv" only when a player car loads.
     */
    public static int maxSpeed = 0;
    /**
     * mv * 10 / 36, so an mv of 360 gives 100; this is the player's top speed and the base for
     * opponent pacing and gear selection.
     */
    public long speedScale;
    public long acceleration;
    public long bodyWidth;
    public long bodyHeight;
    public long bodyExtent;


    public Vector3 screenPosition = new Vector3();
    public Animation carSprite;

    public static TrackData carModel;
    public SceneObject carObject;


    public byte spriteSet;
    public static int carName;


    public int steerIndex = 0;
    private int scaleIndex = 0;
    /**
     * Indexed by |steerIndex| (0..5) in render; each entry times the steerScales entry, shifted
     * right by 20, is how many pixels the sprite is raised.
     */
    public long[] steerFactors = new long[]{0, 1, 1, 1,
            1, 1, 1};
    public int[] steerScales = new int[]{0x100000, 0x100000, 0x100000, 0x100000, 0x100000, 0x100000, 0x100000};
    /**
     * Start index for the findLineNode search in computeTrackOffset.
     */
    public int nodeHint;
    /**
     * Unwrapped sum of the per-frame track deltas; it is compared between cars to decide inRange.
     */
    public long distanceTravelled;


    public int turnSensitivity = 5;
    /**
     * turnSensitivity / 5 in fixed point; it scales the line offset in computeTrackOffset.
     */
    public long steerLimit = 0x100000;
    public long paceFactor = 0x100000;
    /**
     * Looked up with a level clamped to 0..5, so only the first six percentages are reached.
     */
    private static final int[] pacePercents;


    static {
        pacePercents = new int[]{55, 60, 75, 80, 85, 90, 95, 100, 105, 110, 115};
    }

    public int carRole = 0;
    public CarPhysics()
    {
        simulationEnabled = false;
    }


    /**
     * Heading history: shiftSnapshots moves heading into heading1, heading1 into heading2 and
     * heading2 into heading3, and computeDistance compares heading with heading2.
     */
    private Vector3 lastCarPosition = new Vector3();
    private Vector3 heading1 = new Vector3();
    private Vector3 heading2 = new Vector3(0L, 0L, 0xfff00000);
    private Vector3 heading3 = new Vector3(0L, 0L, 0xfff00000);
    public Vector3 heading = new Vector3(0L, 0L, 0xfff00000);
    public long[] steerWidths = (new long[]{
        0, 0x33333, 0x33333, 0x4cccc, 0x4cccc, 0x4cccc, 0x4cccc
    });
    public boolean braking;
    /**
     * -1 for left, +1 for right, 0 for none, set from the key bits each frame.
     */
    public int steerDir;

    // ===== Steering =====
    public long sideForce;
    public long turnAmount; // how far the sprite turns

    /**
     * Edge latches, so a held shift key changes gear only once per press.
     */
    private boolean upShiftLatched;
    private boolean downShiftLatched;

    // ===== Gear system =====
    public boolean autoGear = true;
    /**
     * 1 selects the manual branch of updateAutoGear; any other value shifts automatically.
     */
    public int transmissionMode;
    public int gearCount = 6;
    public int currentGear = 1;   // 1..gearCount

    // ===== Steering timers =====

    private long turnReturnRate;
    private long sideReturnRate;
    private long turnAccum;   // steering key held, for the sprite
    private long[] turnTable;          // sprite turn (straight)
    private long[] turnTableBend;          // sprite turn (bend)
    private long[] sideTable;          // side force (straight)
    private long[] sideTableBend;          // side force (bend)
    private long sideAccum;      // steering key held, for the side force
    private int blendTimer;        // side force blend ticks (0..19)
    private int turnDirection;         // -1 左转 / 0 直线 / +1 右转
    private int lastTurnDirection;
    private boolean lapDirectionOk = true;    // 方向检测有效标志
    private int bendIndex;              // 当前 bend 索引

    // ===== Physics scaling =====
    public long sideCoefficient = 52428L;
    /**
     * 15.0 in fixed point; it caps the curvature drift dSide only in the positive direction.
     */
    private long maxCorrection = 15728640L; // 方向不一致惩罚上限


    public Vector2 trackHeading = new Vector2(0L, -0x100000);
    public Vector2 lookAhead = new Vector2(0L, -0x100000);
    public Vector2 lookBehind = new Vector2(0L, -0x100000);
    public Vector3 targetPoint = new Vector3(0L, 0L, -0x100000);
    /**
     * 0x10000000000 marks that no curvature has been measured yet; the first measurement replaces
     * it directly.
     */
    private long curvatureEstimate = 0x10000000000L;
    /**
     * Static camera state, written only by the player car's updateCamera.
     */
    public static Vector2 cameraHeading = new Vector2(0L, 0xfff00000);
    public static Vector3 cameraPosition = new Vector3(0L, 0L, 0xfff00000);
    public long cameraTrackPosition;

    public int cameraSegment;


    private Vector2 tempPath = new Vector2();
    private long accelRate;
    /**
     * Running average of |heading · heading2|, which moves halfway to each new value.
     */
    public long smoothedDelta;
    /**
     * Opponent pace in percent, eased toward each new target by an eighth of the gap.
     */
    private int pacePercent = 100;

    /**
     * carRole must be set before this call, because readTuning and initCar both branch on it.
     * Tuning is read first, then the sprite or model is built, then the body dimensions are read.
     */
    public final void loadCar(SegmentTrack seg, String name, Settings trackCfg)
    {
        track = seg;
        Settings cfg = new Settings(name);
        readTuning(cfg);
        initCar(trackCfg, cfg);
        bodyWidth = cfg.getLong("bw");
        bodyHeight = cfg.getLong("bh");
        bodyExtent = cfg.getLong("be");
    }

    private void readTuning(Settings cfg) {
        // Example: an mv of 72 gives 72 * 10 / 36 = 20.
        speedScale = cfg.getLong("mv") * 10L / 36L;
        if (carRole == 0) {
            maxSpeed = cfg.getInt("mv");
        }
        acceleration = cfg.getLong("acc");
        // Inversely proportional to "acc"; an acc of zero makes this division throw
        // ArithmeticException.
        accelRate = 30541989543936L / acceleration;
        turnReturnRate = cfg.getLong("tretk");
        sideReturnRate = cfg.getLong("disptk");
        turnTable = cfg.getLongArray("tdl");
        turnTableBend = cfg.getLongArray("tdc");
        sideTable = cfg.getLongArray("dsl");
        sideTableBend = cfg.getLongArray("dsc");
        sideCoefficient = cfg.getLong("disK");
        gearCount = cfg.getInt("gearLevel");
        // A missing "gearLevel" falls back to six gears.
        if (gearCount == Settings.UNSET_VALUE) {
            gearCount = 6;
        }
    }

    public final void applyInput(int input, long dt) {
        // Runs before either update, so lastCarPosition and the heading history hold the previous
        // frame when position and heading change.
        shiftSnapshots();
        if (carRole == 0) {
            updateDriving(input, dt);
            return;
        }
        advance(dt);
        // The opponent is forced back in range once the reference car has completed lapCount laps
        // and is past half a loop, or has less than half a loop left before the race end; this
        // overrides any inRange = false set by computeMaxSpeed during advance.
        if (referenceCar.lapIndex >= RoadRenderer.lapCount && referenceCar.trackPosition > track.halfLength) {
            inRange = true;
        }
        if (RoadRenderer.lapCount * track.loopLength - referenceCar.distanceTravelled < track.halfLength) {
            inRange = true;
        }
    }


    /**
     * Resets this car's trackHeading and the shared cameraHeading to point down -z. The player
     * stores its CarName in the static carName and gets a sprite. Opponents read the palette for
     * that stored carName, so the player car has to be loaded first.
     */
    private void initCar(Settings global, Settings cfg) {
        trackHeading = new Vector2(0L, -0x100000);
        cameraHeading = new Vector2(0L, -0x100000);
        final int index = cfg.getInt("CarName");
        if (carRole == 0) {
            carName = index;
            carSprite = new Animation("caraction", index);
            return;
        }

        // The palette is set only while the shared model loads and is restored to -1 afterwards;
        // the model is built once and shared by every opponent until release clears it.
        SpriteSheet.nextPalette = opponentPalette(carName);
        if (carModel == null)
            carModel = new TrackData("car");
        SpriteSheet.nextPalette = -1;
        carObject = new SceneObject(carModel, trackPosition, RoadRenderer.instance, carPosition, track);
    }

	/**
	 * Scans the table two entries at a time as (key, palette) pairs and returns -1 when no key
	 * matches. Example: key -1 gives 0, and key 0 gives -1.
	 */
	public static final int opponentPalette(int key) {
		for (int i = 0; i < OPPONENT_PALETTES.length; i += 2) {
			if (key == OPPONENT_PALETTES[i]) {
				return OPPONENT_PALETTES[i + 1];
			}
		}
		return -1;
	}

	private static final byte[] OPPONENT_PALETTES = {-1,0,0,-1,1,-1};

    /**
     * Only the player car has a carSprite, so this draws the player. screenPosition takes a copy
     * before it is transformed, so carPosition stays in world space.
     */
    public final void render(Graphics g, RoadRenderer render)
    {
        screenPosition.copyFrom(carPosition);
        render.projector.transform(screenPosition);

        int x = render.projectX(screenPosition);
        int y = render.projectY(screenPosition);

        int offset = 0;
        // Example: steerIndex -3 with a scale of 0x100000 gives 1 * 0x100000 >> 20 = 1 pixel of
        // lift; steerIndex 0 gives none.
        offset += (int) (steerFactors[Math.abs(steerIndex)] *
                steerScales[scaleIndex] >> 20);

        y -= offset;

        carSprite.drawAt(g, x, y);
    }


    /**
     * Picks the sprite frame from |turnAmount| against entries 1..5 of turnTableBend, whatever
     * turnDirection is, so that table needs at least six entries. Frames are spriteSet * 11 plus
     * 6..10 for a positive turn, or 1..5 for a negative one, and plus 0 when straight. Example:
     * spriteSet 1 with a negative turn between thresholds 2 and 3 gives 11 + 7 - 5 = 13 and
     * steerIndex -2.
     */
    public final void updateSteering() {
        long absTurn = Math.abs(turnAmount);
        byte sideOffset = (byte) (turnAmount >= 0L ? 0 : 5);
        boolean left = false;
        boolean right = false;

        // While animation 22 or 23 is still playing, the method returns before touching the frame
        // or steerIndex.
        if (carSprite.requestedAnim == 22 &&
                !carSprite.finished) {
            left = true;
        }

        if (carSprite.requestedAnim == 23 &&
                !carSprite.finished) {
            right = true;
        }
        long[] thresholds = this.turnTableBend;

        if (left || right) {
            return;
        }

        if (Math.abs(absTurn) < thresholds[1]) {
            carSprite.setAnimation(0 + spriteSet * 11);
            steerIndex = 0;
        } else if (absTurn > thresholds[5]) {
            carSprite.setAnimation(spriteSet * 11 + 10 - sideOffset);
            steerIndex = 5;
        } else if (absTurn > thresholds[4]) {
            carSprite.setAnimation(spriteSet * 11 + 9 - sideOffset);
            steerIndex = 4;
        } else if (absTurn > thresholds[3]) {
            carSprite.setAnimation(spriteSet * 11 + 8 - sideOffset);
            steerIndex = 3;
        } else if (absTurn > thresholds[2]) {
            carSprite.setAnimation(spriteSet * 11 + 7 - sideOffset);
            steerIndex = 2;
        } else if (absTurn >= thresholds[1]) {
            carSprite.setAnimation(spriteSet * 11 + 6 - sideOffset);
            steerIndex = 1;
        }

        steerIndex = turnAmount > 0 ? steerIndex : -steerIndex;
    }

    /**
     * Points heading as a unit vector from the car to the given point.
     */
    public final void setHeadingTowards(long cx, long cy, long cz) {
        heading.set(cx, cy, cz);
        heading.subtract(carPosition);
        heading.normalize();
    }


    private void updateSpeed(long dt) {
        if (!simulationEnabled) {
            return;
        }
        // Braking removes a fixed 1.0 per call (2.0 once the race is over), not scaled by dt, and
        // never goes below zero.
        if (braking) {
            long decay = raceOver ? 2L : 1L;
            speed = Math.max(0L, speed - (decay << 20));
        } else {
            speed = computeSpeedLimit(Math.max(speed, 0L), dt);
        }
    }

    /**
     * Opponent movement. Speed is updated, the car moves along the track, and it then sits at the
     * line offset for its new position.
     */
    public final void advance(long dt) {
        if (!simulationEnabled) {
            return;
        }
        if (raceOver) {
            braking = true;
        }

        updateSpeed(dt);
        long deltaTrack = computeDistance(dt);
        // Adding loopLength before the modulo keeps the result in [0, loopLength) for a backward
        // step of up to one loop.
        trackPosition = (trackPosition + deltaTrack + track.loopLength) %
            track.loopLength;
        distanceTravelled += deltaTrack;

        long prevOffset = lateralOffset;
        lateralOffset = computeTrackOffset(trackPosition);
        long offDelta = Math.abs(lateralOffset - prevOffset);
        // The change in offset is limited to 5.0 per call; for example, a jump from 0 to 8.0
        // becomes 5.0.
        if (offDelta > 5242880L) {
            lateralOffset = (lateralOffset > prevOffset)
                ? prevOffset + 5242880L
                : prevOffset - 5242880L;
        }

        segmentIndex = track.findSegment(trackPosition, segmentIndex);
        Vector3 track3d = track.offsetAlongNormal(trackPosition, -lateralOffset, segmentIndex);
        carPosition.copyFrom(track3d);

        // Heading is recomputed only when x or z moved, so a stationary car keeps its old heading
        // and never normalizes a zero vector.
        if ((carPosition.x != lastCarPosition.x) ||
                (carPosition.z != lastCarPosition.z)) {
            heading.copyFrom(carPosition);
            heading.subtract(lastCarPosition);
            heading.normalize();
        }
    }


    /**
     * Returns the first node at or after pos, assuming ascending positions. It starts at hint and
     * restarts from 0 when pos is below the hint's position; past the last node it wraps to 0.
     * Example: positions [0,100,200], pos 150 and hint 2 give a restart at 0, then steps to 1 and
     * 2, and returns 2.
     */
    public final int findLineNode(long pos, int hint) {
        long[] positions = track.linePositions;
        int idx = hint;

        long cur = positions[idx];
        if (pos < cur) {
            idx = 0;
            cur = positions[idx];
        }

        int len = positions.length;

        while (pos > cur) {
            if (++idx >= len) {
                idx = 0;
                break;
            }
            cur = positions[idx];
        }

        return idx;
    }

    public final long getNodePosition(int i) {
        return track.linePositions[i];
    }

    public final int getNodeMode(int idx) {
        return track.lineModes[idx];
    }

    public final long getNodeOffset(int idx) {
        return track.lineOffsets[idx];
    }

    // Sine-eased blend between two offsets; long spans with same-sign offsets dip halfway toward center and back
    private long interpolateCurve(long pos, long startPos, long startOffset, long endPos, long endOffset, int mode) {
        // t is the fraction of the span covered, from 0 to 1.0. 3294198 is π and 1647099 is π/2 in
        // fixed point, so sin(tπ − π/2) runs from -1 to 1 and (sin + 1) >> 1 eases from 0 to 1. A
        // zero span, where two nodes share a position, divides by zero.
        long travelled = (pos - startPos + track.loopLength) % track.loopLength;
        long span = (endPos - startPos + track.loopLength) % track.loopLength;
        long t = (travelled << 20) / span;
        // Spans over 1600.0 whose ends lie on the same side use a full period: the offset falls to
        // half of startOffset at the midpoint and returns to startOffset, not endOffset. Example:
        // start 4.0 gives 2.0 at t = 0.5 and 4.0 at t = 1.
        if (startOffset * endOffset > 0L && span > 80L * (20L << 20)) {
            return ((0L - startOffset) * (FixedMath.sin((t * 3294198L >> 20) * 2L + -1647099L) + 1048576L >> 1) / 2L >> 20) + startOffset;
        }
        return ((endOffset - startOffset) * (FixedMath.sin((t * 3294198L >> 20) + -1647099L) + 1048576L >> 1) >> 20) + startOffset;
    }

    public final void setTurnSensitivity(int turnSensitivity) {
        this.turnSensitivity = turnSensitivity;
        steerLimit = sensitivityToLimit(this.turnSensitivity);
    }

    /**
     * Clamps to 0..5 and returns level / 5; level 3 gives 629145.
     */
    private long sensitivityToLimit(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 5) {
            level = 5;
        }
        return 1048576L * level / 5L;
    }

    public final void setPaceLevel(int level) {
        paceFactor = paceLevelToFactor(level);
    }

    /**
     * Clamps to 0..5 and returns that percentage; level 2 gives 75%, which is 786432.
     */
    private long paceLevelToFactor(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 5) {
            level = 5;
        }
        return 1048576L * pacePercents[level] / 100L;
    }

    /**
     * Interpolates between the node before pos and the node at or after it, wrapping the previous
     * index to the last node when node is 0. The result is scaled by steerLimit, so a sensitivity
     * of 0 keeps the car on the centre line.
     */
    private long computeTrackOffset(long pos) {
        int node   = findLineNode(pos, nodeHint);
        long nodePosition = getNodePosition(node);

        int  mode = getNodeMode(node);
        long nodeOffset  = getNodeOffset(node);

        int prev = node - 1;
        if (prev < 0) prev = track.linePositions.length - 1;

        long prevPosition = getNodePosition(prev);
        long prevOffset  = getNodeOffset(prev);

        long offset = interpolateCurve(
            pos,
            prevPosition,
            prevOffset,
            nodePosition,
            nodeOffset,
            mode
        );

        offset = offset * steerLimit >> 20;
        return offset;
    }

    /**
     * Because of the copy order, all three history slots end up equal to the current heading,
     * which clears any remembered turn.
     */
    public final void updateSnapshots() {
        heading1.copyFrom(heading);
        heading2.copyFrom(heading1);
        heading3.copyFrom(heading2);
    }

    /**
     * Copies oldest first, so each slot takes its neighbour's value before that value is
     * overwritten.
     */
    public final void shiftSnapshots() {
        // 把当前帧的状态压栈给插值用
        lastPosition = trackPosition;
        lastCarPosition.copyFrom(carPosition);
        heading3.copyFrom(heading2);
        heading2.copyFrom(heading1);
        heading1.copyFrom(heading);
    }

	private void updateDriving(int keys, long dt) {

		updateGearAndInput(keys, dt);
		updatePhysics(dt);
	}

	/**
	 * Key bits: 0x900 brakes, 0x1010 steers left and 0x2040 steers right, with left winning when
	 * both are held. Once the race is over, it only brakes and sets the gear from speed.
	 */
	private void updateGearAndInput(int keys, long dt) {
		if (!CarPhysics.simulationEnabled) return;

		// === 自动换挡核心 ===
		if (raceOver) {
			braking = true;
			// Example: 6 gears at half of speedScale give 3 + 1 = 4; full speedScale gives 7,
			// which is clamped to 6.
			currentGear = (int)(gearCount * speed / speedScale) + 1;
			currentGear = Math.max(currentGear, 1);
			currentGear = Math.min(currentGear, gearCount);
			return;
		}

		// === 换挡逻辑 ===
		updateAutoGear(keys);

		// Must run before updateTurn and updateSideForce, which choose their tables by
		// turnDirection.
		updateDirection();

		if ((keys & 0x900) != 0) {
			braking = true;
		} else {
			braking = false;
		}

		if ((keys & 0x1010) != 0) {
			steerDir = -1;
		} else if ((keys & 0x2040) != 0) {
			steerDir = 1;
		} else {
			steerDir = 0;
		}

		// steering: direction + dt → sprite turn and side force
		updateTurn(dt,steerDir);
		updateSideForce(dt, steerDir);
	}

	/**
	 * In manual mode, each press of a brake key drops one gear, brakes and disables auto gear, and
	 * a 0x404 key re-enables auto gear. Any other mode only sets braking and picks the gear from
	 * speed.
	 */
	private void updateAutoGear(int input) {
		if (transmissionMode == 1) {
			// 手动换挡模式
			if ((input & 0x900) != 0) {
				autoGear = false;
				if (!downShiftLatched) {
					downShiftLatched = true;
					currentGear = Math.max(1, currentGear - 1);
				}
				braking = true;
			} else {
				downShiftLatched = false;
				braking = false;
			}

			if ((input & 0x404) != 0) {
				autoGear = true;
				if (!upShiftLatched) {
					upShiftLatched = true;
				}
			} else {
				upShiftLatched = false;
			}

			if (autoGear) {
				currentGear = (int)(gearCount * speed / speedScale) + 1;
				currentGear = Math.max(currentGear, 1);
				currentGear = Math.min(currentGear, gearCount);
			}
		} else {
			// 默认自动换挡
			if ((input & 0x900) != 0) {
				braking = true;
			} else {
				braking = false;
			}
			currentGear = (int)(gearCount * speed / speedScale) + 1;
			currentGear = Math.max(currentGear, 1);
			currentGear = Math.min(currentGear, gearCount);
		}
	}

	    private void updatePhysics(long dt) {

        long off;
        updateSpeed(dt);
        long dTrack = computeDistance(dt);
        long dSide = 0L;
        // The side push grows with sideForce, the square root of the distance moved (sqrt(x << 20)
        // gives a fixed-point root) and sideCoefficient.
        long d = 23L * (sideForce * FixedMath.sqrt(dTrack << 20) >> 20) * sideCoefficient >> 20;
        // Outside half the road width (times 20), steering back toward the centre is amplified:
        // six times in a bend, twice on a straight.
        if (Math.abs(lateralOffset) >
                (off = track.roadWidth / 2L * 20L) &&
                lateralOffset * steerDir < 0L)
         {

            if (turnDirection != 0) {
                d *= 6L;
            } else {
                d *= 2L;
            }
        }
        // Steering the same way as the bend adds only a quarter of the push.
        if ((turnDirection *
                steerDir) > 0) {

            lateralOffset += d / 4L;
            trackPosition = (trackPosition + dTrack +
                track.loopLength) % track.loopLength;
            distanceTravelled += dTrack;

        } else if (steerDir == 0) {

            // 按前后采样点估算弯道曲率
            Vector3 ahead = track.directionAt(trackPosition + 20L * 5L * 0x100000L, segmentIndex);
            this.lookAhead.x = ahead.x;
            this.lookAhead.y = ahead.z;
            this.lookAhead.normalize();
            Vector3 behind = track.directionAt(trackPosition - 20L * 5L * 0x100000L, segmentIndex);
            this.lookBehind.x = behind.x;
            this.lookBehind.y = behind.z;
            this.lookBehind.normalize();
            long curvature = 2L * lookBehind.cross(lookAhead);
            if (curvatureEstimate == 0x10000000000L) {
                curvatureEstimate = curvature;
            } else {
                long absCurrent = Math.abs(curvature);
                long absAccum = Math.abs(curvatureEstimate);
                if (absCurrent > absAccum) {
                    curvatureEstimate = curvature;
                } else {
                    curvatureEstimate = (6L * curvatureEstimate) / 10L;
                }
            }
            dSide = dTrack * curvatureEstimate >> 20;
            if (dSide > maxCorrection) {
                dSide = maxCorrection;
            }
            lateralOffset += d + dSide;
            trackPosition = (trackPosition + dTrack +
                track.loopLength) % track.loopLength;
            distanceTravelled += dTrack;

        } else {

            // 纯侧向加速
            lateralOffset += d;
            trackPosition = (trackPosition + dTrack +
                track.loopLength) % track.loopLength;
            distanceTravelled += dTrack;
        }
        // The offset is clamped to half the road plus the shoulder (times 20). Any accumulator
        // pushing further outward, having the same sign as the offset, is halved.
        if (Math.abs(lateralOffset) > (off += track.shoulderWidth * 20L)) {
            if (lateralOffset > 0L) lateralOffset = off;
            else lateralOffset = -off;

            if (turnAccum * lateralOffset >= 0L) {
                turnAccum -= turnAccum / 2L;
            }

            if (sideAccum * lateralOffset >= 0L) {
                sideAccum -= sideAccum / 2L;
            }
        }

        carPosition.copyFrom(track.offsetAlongNormal(trackPosition, -lateralOffset, segmentIndex));
        if (carPosition.x != lastCarPosition.x ||
                carPosition.z != lastCarPosition.z) {

            heading.copyFrom(carPosition);
            heading.subtract(lastCarPosition);
            heading.normalize();
        }
        slowOffRoad(dt);
        segmentIndex = track.findSegment(trackPosition, segmentIndex);

        // trackHeading points 200.0 ahead along the track; updateCamera eases toward it.
        targetPoint.copyFrom(track.deltaAt(trackPosition, segmentIndex, 20L * 10L * 0x100000L));
        this.trackHeading.set(targetPoint.x, targetPoint.z);
        this.trackHeading.normalize();
    }

/**
 * Decodes findBend's result: the low 16 bits become bendIndex, and any flag other than 0x0FFF
 * gives turnDirection opposite in sign to bends[bendIndex].
 */
private void updateDirection() {
    turnDirection = 0;
    int[] bends = SegmentTrack.bends;

    int result = findBend(trackPosition, bends, bendIndex);

    bendIndex = result & 0xFFFF;
    int flag = result >> 16;

    if (flag != 0x0FFF) {
        turnDirection = (bends[bendIndex] > 0) ? -1 : 1;
    }
}

    /**
     * Beyond half the road width, and while speed exceeds sideAttenuationMin, speed drops by
     * sideAttenuation * 24, scaled by dt.
     */
    private void slowOffRoad(long dt) {
        long lateral = lateralOffset / 20L;

        if (Math.abs(lateral) > track.roadWidth / 2L
                && speed > track.sideAttenuationMin) {
            speed -= track.sideAttenuation * 24L * dt >> 20;
        }
    }

    /**
     * Player only. It eases the shared cameraHeading a quarter of the way (0x40000) toward
     * trackHeading and places the camera 200.0 behind the car and 40.0 above it, then tracks the
     * segment for the point 200.0 behind, wrapped into the loop.
     */
    public final void updateCamera(long dt) {
        if (carRole != 0) {
            return;
        }
        accumulatePath(trackHeading, 0x40000L);
        cameraPosition.set(cameraHeading.x, 0L, cameraHeading.y);
        cameraPosition.setLength(-209715200L);
        cameraPosition.add(carPosition);
        cameraPosition.y += 41943040;

        this.cameraTrackPosition = (this.trackPosition - 209715200L + track.loopLength) % track.loopLength;
        this.cameraSegment = track.findSegment(this.cameraTrackPosition, this.cameraSegment);
    }

    /**
     * The blend is a fixed fraction per call, not scaled by dt, and the result is renormalized to
     * unit length.
     */
    private void accumulatePath(Vector2 target, long factor) {
        this.tempPath.copyFrom(target);
        this.tempPath.subtract(cameraHeading);
        this.tempPath.scale(factor);
        cameraHeading.add(this.tempPath);
        cameraHeading.normalize();
    }

    /**
     * Adds accelRate * dt and caps at computeMaxSpeed. In manual mode with auto gear off, the cap
     * is scaled by currentGear / gearCount, so gear 2 of 6 allows a third.
     */
    public final long computeSpeedLimit(long speed, long dt) {
        long delta = accelRate * dt >> 20;
        long nextSpeed = computeMaxSpeed();
        if (transmissionMode == 1 &&
                !autoGear) {
            nextSpeed = nextSpeed * currentGear /
                    gearCount;
        }
        speed += delta;
        if (speed > nextSpeed) {
            speed = nextSpeed;
        }
        return speed;
    }

    /**
     * The dot of heading with the heading from two frames back is near 1.0 on a straight and
     * smaller while turning. Its smoothed value, floored at 0xe6666 (0.9), is multiplied into
     * speed itself, so turning costs up to 10% of speed per call. dt is capped at 70254 and the
     * distance is scaled by 20 into track units.
     */
    public final long computeDistance(long dt) {
        long dotValue = Math.abs(heading.dot(heading2));
        long delta = dotValue - smoothedDelta;
        smoothedDelta += delta / 2L;
        long ratio = Math.max(smoothedDelta, 0xe6666L);
        speed = speed * ratio >> 20;
        long driveDt = Math.min(dt, 70254L);
        long distance = speed * driveDt >> 20;
        return distance * 20L;
    }

    public final long computeMaxSpeed() {
        if (carRole == 0) {
            return speedScale;
        }
        // A positive positionDelta means this car ranks behind referenceCar; 0x0fa000000 is 4000.0
        // and 1677721600 is 1600.0. Example: delta 2 with a gap of 2000.0 targets 100 + 30 / 2 =
        // 115%. A negative delta gives less than 100%, which slows a leading car.
        int positionDelta = racePosition - referenceCar.racePosition;
        long referencePosition = referenceCar.trackPosition +
                referenceCar.lapIndex * track.loopLength;
        long currentPosition = trackPosition +
                lapIndex * track.loopLength;
        long aheadDistance = Math.abs(referencePosition - currentPosition);
        long aheadOfPlayer = this.distanceTravelled - this.referenceCar.distanceTravelled;
        if (aheadOfPlayer > this.track.halfLength) {
            inRange = false;
        } else {
            inRange = true;
        }
        int percent = 100;

        if (positionDelta > 0 ||
                (positionDelta < 0 && lapDirectionOk)) {


            // A lead of more than a full loop clears lapDirectionOk, and nothing in this class
            // sets it back to true; from then on the fixed bonuses below apply.
            if (aheadDistance > track.loopLength && positionDelta < 0) {
                lapDirectionOk = false;

            } else if (aheadDistance > 0x0fa000000L) {
                percent = 100 + (60 / positionDelta);

            } else if (aheadDistance > 1677721600L) {
                percent = 100 + (30 / positionDelta);

            } else {
                percent = 100 + (15 / positionDelta);
            }
        }
        if (!this.lapDirectionOk) {
            if (positionDelta > 0) {
                percent += 60;
            } else if (aheadDistance < 1677721600L) {
                percent += 30;
            } else if (aheadDistance < 0x0fa000000L) {
                percent += 15;
            }
        }
        // Integer division means gaps under 8 never close; for example, a pace of 100 with a
        // target of 103 stays at 100.
        pacePercent += (percent - pacePercent) / 8;
        long baseSpeed = paceFactor * speedScale >> 20;
        return baseSpeed * pacePercent / 100L;
    }

    // ===========================================
    // SPRITE TURN
    // ===========================================
    private void updateTurn(long dt, int dir) {

        // The accumulator is the key hold time. On release or reversal it returns toward zero at
        // turnReturnRate without crossing it, then grows by dir * dt. It is clamped to (length -
        // 1) / 10, so idx = |acc| * 10 >> 20 stays inside the table. Example: a table of length 6
        // gives a cap of 0.5, and a hold of 0.25 reads entry 2.
        long[] table = (turnDirection == 0) ?
                turnTable : turnTableBend;

        // ---- return (key reversed / released) ----
        if (turnAccum * dir < 0 || dir == 0) {
            if (turnAccum > 0) {
                turnAccum -= (dt * turnReturnRate) >> 20;
                turnAccum = Math.max(turnAccum, 0);
            }
            if (turnAccum < 0) {
                turnAccum += (dt * turnReturnRate) >> 20;
                turnAccum = Math.min(turnAccum, 0);
            }
        }

        // ---- accumulate ----
        if (dir != 0) {
            turnAccum += dir * dt;

            int maxIndex = table.length - 1;
            long maxAcc = (maxIndex * 1048576L) / 10;

            turnAccum = Math.max(turnAccum, -maxAcc);
            turnAccum = Math.min(turnAccum,  maxAcc);
        }

        // ---- table lookup: the sprite's turn ----
        int idx = (int)((Math.abs(turnAccum) * 10L) >> 20);
        turnAmount =
                (turnAccum > 0)
                        ?  table[idx]
                        : -table[idx];
    }

    // ===========================================
    // SIDE FORCE
    // ===========================================
    private void updateSideForce(long dt, int dir) {

        // Unlike updateTurn, sideAccum decays only on release, not on reversal.
        long[] table = (turnDirection == 0) ?
                sideTable : sideTableBend;

        // ---- 方向翻转 → blendTimer = 20 ----
        if (turnDirection * lastTurnDirection < 0 ||
                (lastTurnDirection != 0 && turnDirection == 0)) {
            // A bend flip, or leaving a bend, restarts the blend. At timer 19, t = 1 and sideForce
            // moves 1/20 of the way to the target; once the timer reaches 0, t = 20 and it snaps
            // to the target.
            blendTimer = 20;
        }
        blendTimer = Math.max(0, blendTimer - 1);
        lastTurnDirection = turnDirection;

        // ---- key released → return ----
        if (dir == 0) {
            if (sideAccum > 0) {
                sideAccum -= (dt * sideReturnRate) >> 20;
                sideAccum = Math.max(sideAccum, 0);
            }
            if (sideAccum < 0) {
                sideAccum += (dt * sideReturnRate) >> 20;
                sideAccum = Math.min(sideAccum, 0);
            }
        }

        // ---- accumulate ----
        if (dir != 0) {
            sideAccum += dir * dt;

            int maxIndex = table.length - 1;
            long maxAcc = (maxIndex * 1048576L) / 10;

            sideAccum = Math.max(sideAccum, -maxAcc);
            sideAccum = Math.min(sideAccum,  maxAcc);
        }

        // ---- table lookup: the target side force ----
        int idx = (int)((Math.abs(sideAccum) * 10L) >> 20);

        long targetForce =
                (sideAccum > 0)
                        ?  table[idx]
                        : -table[idx];

        // ---- blendTimer 缓冲线性混合 ----
        int t = 20 - blendTimer;     // 0..20
        sideForce += (targetForce - sideForce) * t / 20;
    }

    // Returns (flag << 16) | index; flag 0x0FFF means no turn ahead
    private int findBend(long pos, int[] bends, int current) {
    // Entries are signed, and their magnitudes are end positions in whole units, compared with pos
    // >> 20. A null or empty table, or a position past bends current, next and afterNext, yields
    // flag 0x0FFF. Example: bends [10,-30,50], current 0 and pos 20.0 give index 0 with flag 1.
    if (bends == null) return 0x0FFFFFFF;
    if (bends.length == 0) return 0x0FFFFFFF;

    int next = (current + 1) % bends.length;
    int afterNext = (current + 2) % bends.length;

    long wholePosition = pos >> 20;
    int currentMag = Math.abs(bends[current]);
    int nextMag = Math.abs(bends[next]);
    int afterNextMag = Math.abs(bends[afterNext]);

    int found = 0;
    int flag = 0x0FFF;

    if (wholePosition <= currentMag) {
        found = current;
        flag = 0x0FFF;
    } else if (wholePosition <= nextMag) {
        found = current;
        flag = 1;
    } else if (wholePosition <= afterNextMag) {
        found = afterNext;
        flag = 0x0FFF;
    }

    return (flag << 16) | found;
}

    /**
     * Clearing the static carModel makes the next opponent load the model again.
     */
    public final void release() {
        carSprite = null;
        carObject = null;
        carModel = null;
    }

}
