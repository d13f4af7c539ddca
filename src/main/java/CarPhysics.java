import javax.microedition.lcdui.Graphics;

public final class CarPhysics {

    public SegmentTrack track;

    public static int frameCounter = 0;
    public boolean carDirty = true;
    public long lastPosition = 0;

    // ===== Position =====
    public Vector3 carPosition = new Vector3();
    // ===== Master enable (画面物理启停) =====
    public static boolean simulationEnabled = false;

    public int segmentIndex = 0;
    public long trackPosition = 0;
    public long lateralOffset = 0;

    // ===== Motion base =====
    public long speed = 0;     // current speed
    public int lapIndex;

    public boolean boosting = false;
    public long engineLoad = 0;
    public int raceTick;

    public boolean finished = false;

    // ===== Other cars =====
    public CarPhysics referenceCar;
    public CarPhysics leaderCar;
    public CarPhysics trailingCar;


    public static int maxSpeed = 0;
    public long speedScale;
    public long acceleration;
    public long roadWidth;
    public long roadHeight;
    public long bendRadius;


    public Vector3 screenPosition = new Vector3();
    public Animation carSprite;

    public static TrackData carModel;
    public SceneObject controller;


    public byte spriteSet;
    public static int carName;


    public int steerIndex = 0;
    private int scaleIndex = 0;
    public long[] steerFactors = new long[]{0, 1, 1, 1,
            1, 1, 1};
    public int[] steerScales = new int[]{0x100000, 0x100000, 0x100000, 0x100000, 0x100000, 0x100000, 0x100000};
    public int segmentHint;
    public long distanceTravelled;


    public int turnSensitivity = 5;
    public long steerLimit = 0x100000;
    public long brakeForce = 0x100000;
    private static final int[] speedBreakpoints;


    static {
        speedBreakpoints = new int[]{55, 60, 75, 80, 85, 90, 95, 100, 105, 110, 115};
    }

    public int sessionState = 0;
    public CarPhysics()
    {
        simulationEnabled = false;
    }


    private Vector3 lastSnapshot = new Vector3();
    private Vector3 prevSnapshot = new Vector3();
    private Vector3 snapshot2 = new Vector3(0L, 0L, 0xfff00000);
    private Vector3 snapshot3 = new Vector3(0L, 0L, 0xfff00000);
    public Vector3 cameraPose = new Vector3(0L, 0L, 0xfff00000);
    public long[] gearThresholds = (new long[]{
        0, 0x33333, 0x33333, 0x4cccc, 0x4cccc, 0x4cccc, 0x4cccc
    });
    public boolean shifting;
    public int throttleDir;

    // ===== Speed/gear config =====
    public long engineForce;
    public long targetSpeed; // 目标速度

    private boolean upShiftLatched;
    private boolean downShiftLatched;

    // ===== Gear system =====
    public boolean autoGear = true;
    public int transmissionMode;
    public int gearCount = 6;
    public int currentGear = 1;   // 1..gearCount

    // ===== Throttle / brake timers =====

    private long tractionRetention;
    private long dispersionRate;
    private long throttleAccum;   // 油门累计
    private long[] throttleDownTable;          // 加速曲线（非转向）
    private long[] throttleDownCurve;          // 加速曲线（转向）
    private long[] downshiftTable;          // 刹车曲线（非转向）
    private long[] downshiftCurve;          // 刹车曲线（转向）
    private long brakeAccum;      // 刹车累计
    private int brakeTimer;        // 刹车衰减用tick计数 （0..19）
    private int turnDirection;         // -1 左转 / 0 直线 / +1 右转
    private int lastThrottleDir;
    private boolean lapDirectionOk = true;    // 方向检测有效标志
    private int segIndex;              // 当前 segment 索引

    // ===== Physics scaling =====
    public long dragCoefficient = 52428L;
    private long maxCorrection = 15728640L; // 方向不一致惩罚上限


    public Vector2 pathStart = new Vector2(0L, -0x100000);
    public Vector2 lookAhead = new Vector2(0L, -0x100000);
    public Vector2 lookBehind = new Vector2(0L, -0x100000);
    public Vector3 targetPoint = new Vector3(0L, 0L, -0x100000);
    private long curvatureEstimate = 0x10000000000L;
    public static Vector2 globalPath = new Vector2(0L, 0xfff00000);
    public static Vector3 globalCamera = new Vector3(0L, 0L, 0xfff00000);
    public long probePosition;

    public int probeSegment;


    private Vector2 tempPath = new Vector2();
    private long accelDivisor;
    public long smoothedDelta;
    private int smoothingFactor = 100;

    public final void loadCar(SegmentTrack seg, String name, Settings globaliniData)
    {
        track = seg;
        Settings carModel = new Settings(name);
        readTuning(carModel);
        initCar(globaliniData, carModel);
        roadWidth = carModel.getLong("bw");
        roadHeight = carModel.getLong("bh");
        bendRadius = carModel.getLong("be");
    }

    private void readTuning(Settings cfg) {
        speedScale = cfg.getLong("mv") * 10L / 36L;
        if (sessionState == 0) {
            maxSpeed = cfg.getInt("mv");
        }
        acceleration = cfg.getLong("acc");
        accelDivisor = 30541989543936L / acceleration;
        tractionRetention = cfg.getLong("tretk");
        dispersionRate = cfg.getLong("disptk");
        throttleDownTable = cfg.getLongArray("tdl");
        throttleDownCurve = cfg.getLongArray("tdc");
        downshiftTable = cfg.getLongArray("dsl");
        downshiftCurve = cfg.getLongArray("dsc");
        dragCoefficient = cfg.getLong("disK");
        gearCount = cfg.getInt("gearLevel");
        if (gearCount == Settings.UNSET_VALUE) {
            gearCount = 6;
        }
    }

    public final void applyInput(int input, long dt) {
        shiftSnapshots();
        if (sessionState == 0) {
            updateDriving(input, dt);
            return;
        }
        advance(dt);
        if (referenceCar.lapIndex >= RoadRenderer.highlightLimit && referenceCar.trackPosition > track.halfLength) {
            carDirty = true;
        }
        if (RoadRenderer.highlightLimit * track.loopLength - referenceCar.distanceTravelled < track.halfLength) {
            carDirty = true;
        }
    }


    private void initCar(Settings global, Settings cfg) {
        pathStart = new Vector2(0L, -0x100000);
        globalPath = new Vector2(0L, -0x100000);
        final int index = cfg.getInt("CarName");
        if (sessionState == 0) {
            carName = index;
            carSprite = new Animation("caraction", index);
            return;
        }

        SpriteSheet.tempRecordId = lookupGearShift(carName);
        if (carModel == null)
            carModel = new TrackData("car");
        SpriteSheet.tempRecordId = -1;
        controller = new SceneObject(carModel, trackPosition, RoadRenderer.instance, carPosition, track);
    }

	public static final int lookupGearShift(int key) {
		for (int i = 0; i < GEAR_SHIFT_TABLE.length; i += 2) {
			if (key == GEAR_SHIFT_TABLE[i]) {
				return GEAR_SHIFT_TABLE[i + 1];
			}
		}
		return -1;
	}

	private static final byte[] GEAR_SHIFT_TABLE = {-1,0,0,-1,1,-1};

    public final void render(Graphics g, RoadRenderer render)
    {
        screenPosition.copyFrom(carPosition);
        render.projector.transform(screenPosition);

        int x = render.projectX(screenPosition);
        int y = render.projectY(screenPosition);

        int offset = 0;
        offset += (int) (steerFactors[Math.abs(steerIndex)] *
                steerScales[scaleIndex] >> 20);

        y -= offset;

        carSprite.drawAt(g, x, y);
    }


    public final void updateSteering() {
        long absSpeed = Math.abs(targetSpeed);
        byte sideOffset = (byte) (targetSpeed >= 0L ? 0 : 5);
        boolean left = false;
        boolean right = false;

        if (carSprite.requestedAnim == 22 &&
                !carSprite.finished) {
            left = true;
        }

        if (carSprite.requestedAnim == 23 &&
                !carSprite.finished) {
            right = true;
        }
        long[] thresholds = this.throttleDownCurve;

        if (left || right) {
            return;
        }

        if (Math.abs(absSpeed) < thresholds[1]) {
            carSprite.setAnimation(0 + spriteSet * 11);
            steerIndex = 0;
        } else if (absSpeed > thresholds[5]) {
            carSprite.setAnimation(spriteSet * 11 + 10 - sideOffset);
            steerIndex = 5;
        } else if (absSpeed > thresholds[4]) {
            carSprite.setAnimation(spriteSet * 11 + 9 - sideOffset);
            steerIndex = 4;
        } else if (absSpeed > thresholds[3]) {
            carSprite.setAnimation(spriteSet * 11 + 8 - sideOffset);
            steerIndex = 3;
        } else if (absSpeed > thresholds[2]) {
            carSprite.setAnimation(spriteSet * 11 + 7 - sideOffset);
            steerIndex = 2;
        } else if (absSpeed >= thresholds[1]) {
            carSprite.setAnimation(spriteSet * 11 + 6 - sideOffset);
            steerIndex = 1;
        }

        steerIndex = targetSpeed > 0 ? steerIndex : -steerIndex;
    }

    public final void setCameraPose(long cx, long cy, long cz) {
        cameraPose.set(cx, cy, cz);
        cameraPose.subtract(carPosition);
        cameraPose.normalize();
    }


    private void decayDrag(long dt) {
        if (!simulationEnabled) {
            return;
        }
        if (shifting) {
            long decay = boosting ? 2L : 1L;
            speed = Math.max(0L, speed - (decay << 20));
        } else {
            speed = computeSpeedLimit(Math.max(speed, 0L), dt);
        }
    }

    public final void advance(long dt) {
        if (!simulationEnabled) {
            return;
        }
        if (boosting) {
            shifting = true;
        }

        decayDrag(dt);
        long deltaTrack = computeDistance(dt);
        trackPosition = (trackPosition + deltaTrack + track.loopLength) %
            track.loopLength;
        distanceTravelled += deltaTrack;

        long prevOffset = lateralOffset;
        lateralOffset = computeTrackOffset(trackPosition);
        long offDelta = Math.abs(lateralOffset - prevOffset);
        if (offDelta > 5242880L) {
            lateralOffset = (lateralOffset > prevOffset)
                ? prevOffset + 5242880L
                : prevOffset - 5242880L;
        }

        segmentIndex = track.findSegment(trackPosition, segmentIndex);
        Vector3 track3d = track.offsetAlongNormal(trackPosition, -lateralOffset, segmentIndex);
        carPosition.copyFrom(track3d);

        if ((carPosition.x != lastSnapshot.x) ||
                (carPosition.z != lastSnapshot.z)) {
            cameraPose.copyFrom(carPosition);
            cameraPose.subtract(lastSnapshot);
            cameraPose.normalize();
        }
    }


    public final int findSegmentIndex(long pos, int hint) {
        long[] base = track.segmentBase;
        int idx = hint;

        long cur = base[idx];
        if (pos < cur) {
            idx = 0;
            cur = base[idx];
        }

        int len = base.length;

        while (pos > cur) {
            if (++idx >= len) {
                idx = 0;
                break;
            }
            cur = base[idx];
        }

        return idx;
    }

    public final long getSegmentStart(int i) {
        return track.segmentBase[i];
    }

    public final int getSegmentCurve(int idx) {
        return track.segmentFlags[idx];
    }

    public final long getSegmentLength(int idx) {
        return track.segmentValues[idx];
    }

    // Sine-eased blend between two offsets; long spans with same-sign offsets dip halfway toward center and back
    private long interpolateCurve(long pos, long startPos, long startOffset, long endPos, long endOffset, int mode) {
        long travelled = (pos - startPos + track.loopLength) % track.loopLength;
        long span = (endPos - startPos + track.loopLength) % track.loopLength;
        long t = (travelled << 20) / span;
        if (startOffset * endOffset > 0L && span > 80L * (20L << 20)) {
            return ((0L - startOffset) * (FixedMath.sin((t * 3294198L >> 20) * 2L + -1647099L) + 1048576L >> 1) / 2L >> 20) + startOffset;
        }
        return ((endOffset - startOffset) * (FixedMath.sin((t * 3294198L >> 20) + -1647099L) + 1048576L >> 1) >> 20) + startOffset;
    }

    public final void setTurnSensitivity(int turnSensitivity) {
        this.turnSensitivity = turnSensitivity;
        steerLimit = sensitivityToLimit(this.turnSensitivity);
    }

    private long sensitivityToLimit(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 5) {
            level = 5;
        }
        return 1048576L * level / 5L;
    }

    public final void setBrakeLevel(int level) {
        brakeForce = brakeLevelToForce(level);
    }

    private long brakeLevelToForce(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 5) {
            level = 5;
        }
        return 1048576L * speedBreakpoints[level] / 100L;
    }

    private long computeTrackOffset(long pos) {
        int seg   = findSegmentIndex(pos, segmentHint);
        long base = getSegmentStart(seg);

        int  mode = getSegmentCurve(seg);
        long len  = getSegmentLength(seg);

        int prev = seg - 1;
        if (prev < 0) prev = track.segmentBase.length - 1;

        long prevBase = getSegmentStart(prev);
        long prevLen  = getSegmentLength(prev);

        long offset = interpolateCurve(
            pos,
            prevBase,
            prevLen,
            base,
            len,
            mode
        );

        offset = offset * steerLimit >> 20;
        return offset;
    }

    public final void updateSnapshots() {
        prevSnapshot.copyFrom(cameraPose);
        snapshot2.copyFrom(prevSnapshot);
        snapshot3.copyFrom(snapshot2);
    }

    public final void shiftSnapshots() {
        // 把当前帧的状态压栈给插值用
        lastPosition = trackPosition;
        lastSnapshot.copyFrom(carPosition);
        snapshot3.copyFrom(snapshot2);
        snapshot2.copyFrom(prevSnapshot);
        prevSnapshot.copyFrom(cameraPose);
    }

	private void updateDriving(int keys, long dt) {

		updateGearAndInput(keys, dt);
		updatePhysics(dt);
	}

	private void updateGearAndInput(int keys, long dt) {
		if (!CarPhysics.simulationEnabled) return;

		// === 自动换挡核心 ===
		if (boosting) {
			shifting = true;
			currentGear = (int)(gearCount * speed / speedScale) + 1;
			currentGear = Math.max(currentGear, 1);
			currentGear = Math.min(currentGear, gearCount);
			return;
		}

		// === 换挡逻辑 ===
		updateAutoGear(keys);

		updateDirection();

		if ((keys & 0x900) != 0) {
			shifting = true;
		} else {
			shifting = false;
		}

		if ((keys & 0x1010) != 0) {
			throttleDir = -1;
		} else if ((keys & 0x2040) != 0) {
			throttleDir = 1;
		} else {
			throttleDir = 0;
		}

		// 油门和刹车逻辑：方向+dt → 计算速度
		updateThrottle(dt,throttleDir);
		updateBrake(dt, throttleDir);
	}

	private void updateAutoGear(int input) {
		if (transmissionMode == 1) {
			// 手动换挡模式
			if ((input & 0x900) != 0) {
				autoGear = false;
				if (!downShiftLatched) {
					downShiftLatched = true;
					currentGear = Math.max(1, currentGear - 1);
				}
				shifting = true;
			} else {
				downShiftLatched = false;
				shifting = false;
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
				shifting = true;
			} else {
				shifting = false;
			}
			currentGear = (int)(gearCount * speed / speedScale) + 1;
			currentGear = Math.max(currentGear, 1);
			currentGear = Math.min(currentGear, gearCount);
		}
	}

	    private void updatePhysics(long dt) {

        long off;
        decayDrag(dt);
        long dTrack = computeDistance(dt);
        long dSide = 0L;
        long d = 23L * (engineForce * FixedMath.sqrt(dTrack << 20) >> 20) * dragCoefficient >> 20;
        if (Math.abs(lateralOffset) >
                (off = track.rwLimit / 2L * 20L) &&
                lateralOffset * throttleDir < 0L)
         {

            if (turnDirection != 0) {
                d *= 6L;
            } else {
                d *= 2L;
            }
        }
        if ((turnDirection *
                throttleDir) > 0) {

            lateralOffset += d / 4L;
            trackPosition = (trackPosition + dTrack +
                track.loopLength) % track.loopLength;
            distanceTravelled += dTrack;

        } else if (throttleDir == 0) {

            // 按前后采样点估算弯道曲率
            Vector3 ahead = track.pointAt(trackPosition + 20L * 5L * 0x100000L, segmentIndex);
            this.lookAhead.x = ahead.x;
            this.lookAhead.y = ahead.z;
            this.lookAhead.normalize();
            Vector3 behind = track.pointAt(trackPosition - 20L * 5L * 0x100000L, segmentIndex);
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
        if (Math.abs(lateralOffset) > (off += track.swLimit * 20L)) {
            if (lateralOffset > 0L) lateralOffset = off;
            else lateralOffset = -off;

            if (throttleAccum * lateralOffset >= 0L) {
                throttleAccum -= throttleAccum / 2L;
            }

            if (brakeAccum * lateralOffset >= 0L) {
                brakeAccum -= brakeAccum / 2L;
            }
        }

        carPosition.copyFrom(track.offsetAlongNormal(trackPosition, -lateralOffset, segmentIndex));
        if (carPosition.x != lastSnapshot.x ||
                carPosition.z != lastSnapshot.z) {

            cameraPose.copyFrom(carPosition);
            cameraPose.subtract(lastSnapshot);
            cameraPose.normalize();
        }
        decayLoad(dt);
        segmentIndex = track.findSegment(trackPosition, segmentIndex);

        targetPoint.copyFrom(track.deltaAt(trackPosition, segmentIndex, 20L * 10L * 0x100000L));
        this.pathStart.set(targetPoint.x, targetPoint.z);
        this.pathStart.normalize();
    }

private void updateDirection() {
    turnDirection = 0;
    int[] refIndices = SegmentTrack.timestamps;

    int result = findNearestSegment(trackPosition, refIndices, segIndex);

    segIndex = result & 0xFFFF;
    int distSq = result >> 16;

    if (distSq != 0x0FFF) {
        turnDirection = (refIndices[segIndex] > 0) ? -1 : 1;
    }
}

    private void decayLoad(long dt) {
        long lateral = lateralOffset / 20L;

        if (Math.abs(lateral) > track.rwLimit / 2L
                && speed > track.sideAttenuationMin) {
            speed -= track.sideAttenuation * 24L * dt >> 20;
        }
    }

    public final void updateCamera(long dt) {
        if (sessionState != 0) {
            return;
        }
        accumulatePath(pathStart, 0x40000L);
        globalCamera.set(globalPath.x, 0L, globalPath.y);
        globalCamera.setLength(-209715200L);
        globalCamera.add(carPosition);
        globalCamera.y += 41943040;

        this.probePosition = (this.trackPosition - 209715200L + track.loopLength) % track.loopLength;
        this.probeSegment = track.findSegment(this.probePosition, this.probeSegment);
    }

    private void accumulatePath(Vector2 target, long factor) {
        this.tempPath.copyFrom(target);
        this.tempPath.subtract(globalPath);
        this.tempPath.scale(factor);
        globalPath.add(this.tempPath);
        globalPath.normalize();
    }

    public final long computeSpeedLimit(long speed, long dt) {
        long delta = accelDivisor * dt >> 20;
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

    public final long computeDistance(long dt) {
        long dotValue = Math.abs(cameraPose.dot(snapshot2));
        long delta = dotValue - smoothedDelta;
        smoothedDelta += delta / 2L;
        long ratio = Math.max(smoothedDelta, 0xe6666L);
        speed = speed * ratio >> 20;
        long driveDt = Math.min(dt, 70254L);
        long distance = speed * driveDt >> 20;
        return distance * 20L;
    }

    public final long computeMaxSpeed() {
        if (sessionState == 0) {
            return speedScale;
        }
        int deltaTick = raceTick - referenceCar.raceTick;
        long referencePosition = referenceCar.trackPosition +
                referenceCar.lapIndex * track.loopLength;
        long currentPosition = trackPosition +
                lapIndex * track.loopLength;
        long aheadDistance = Math.abs(referencePosition - currentPosition);
        long remainToTrackEnd = this.distanceTravelled - this.referenceCar.distanceTravelled;
        if (remainToTrackEnd > this.track.halfLength) {
            carDirty = false;
        } else {
            carDirty = true;
        }
        int percent = 100;

        if (deltaTick > 0 ||
                (deltaTick < 0 && lapDirectionOk)) {


            if (aheadDistance > track.loopLength && deltaTick < 0) {
                lapDirectionOk = false;

            } else if (aheadDistance > 0x0fa000000L) {
                percent = 100 + (60 / deltaTick);

            } else if (aheadDistance > 1677721600L) {
                percent = 100 + (30 / deltaTick);

            } else {
                percent = 100 + (15 / deltaTick);
            }
        }
        if (!this.lapDirectionOk) {
            if (deltaTick > 0) {
                percent += 60;
            } else if (aheadDistance < 1677721600L) {
                percent += 30;
            } else if (aheadDistance < 0x0fa000000L) {
                percent += 15;
            }
        }
        smoothingFactor += (percent - smoothingFactor) / 8;
        long baseSpeed = brakeForce * speedScale >> 20;
        return baseSpeed * smoothingFactor / 100L;
    }

    // ===========================================
    // THROTTLE (加速)
    // ===========================================
    private void updateThrottle(long dt, int dir) {

        long[] table = (turnDirection == 0) ?
                throttleDownTable : throttleDownCurve;

        // ---- 油门衰减（方向反 / 停油门） ----
        if (throttleAccum * dir < 0 || dir == 0) {
            if (throttleAccum > 0) {
                throttleAccum -= (dt * tractionRetention) >> 20;
                throttleAccum = Math.max(throttleAccum, 0);
            }
            if (throttleAccum < 0) {
                throttleAccum += (dt * tractionRetention) >> 20;
                throttleAccum = Math.min(throttleAccum, 0);
            }
        }

        // ---- 油门累积 ----
        if (dir != 0) {
            throttleAccum += dir * dt;

            int maxIndex = table.length - 1;
            long maxAcc = (maxIndex * 1048576L) / 10;

            throttleAccum = Math.max(throttleAccum, -maxAcc);
            throttleAccum = Math.min(throttleAccum,  maxAcc);
        }

        // ---- 查表，得到期望速度 ----
        int idx = (int)((Math.abs(throttleAccum) * 10L) >> 20);
        targetSpeed =
                (throttleAccum > 0)
                        ?  table[idx]
                        : -table[idx];
    }

    // ===========================================
    // BRAKE (刹车)
    // ===========================================
    private void updateBrake(long dt, int dir) {

        long[] table = (turnDirection == 0) ?
                downshiftTable : downshiftCurve;

        // ---- 方向翻转 → brakeTimer = 20 ----
        if (turnDirection * lastThrottleDir < 0 ||
                (lastThrottleDir != 0 && turnDirection == 0)) {
            brakeTimer = 20;
        }
        brakeTimer = Math.max(0, brakeTimer - 1);
        lastThrottleDir = turnDirection;

        // ---- 油门松开 → 刹车分散 ----
        if (dir == 0) {
            if (brakeAccum > 0) {
                brakeAccum -= (dt * dispersionRate) >> 20;
                brakeAccum = Math.max(brakeAccum, 0);
            }
            if (brakeAccum < 0) {
                brakeAccum += (dt * dispersionRate) >> 20;
                brakeAccum = Math.min(brakeAccum, 0);
            }
        }

        // ---- 刹车累积 ----
        if (dir != 0) {
            brakeAccum += dir * dt;

            int maxIndex = table.length - 1;
            long maxAcc = (maxIndex * 1048576L) / 10;

            brakeAccum = Math.max(brakeAccum, -maxAcc);
            brakeAccum = Math.min(brakeAccum,  maxAcc);
        }

        // ---- 查表得到刹车目标加速度 ----
        int idx = (int)((Math.abs(brakeAccum) * 10L) >> 20);

        long targetForce =
                (brakeAccum > 0)
                        ?  table[idx]
                        : -table[idx];

        // ---- brakeTimer 缓冲线性混合 ----
        int t = 20 - brakeTimer;     // 0..20
        engineForce += (targetForce - engineForce) * t / 20;
    }

    // Returns (flag << 16) | index; flag 0x0FFF means no turn ahead
    private int findNearestSegment(long pos, int[] timestamps, int currentSegIndex) {
    if (timestamps == null) return 0x0FFFFFFF;
    if (timestamps.length == 0) return 0x0FFFFFFF;

    int nextSegIndex = (currentSegIndex + 1) % timestamps.length;
    int afterNextIndex = (currentSegIndex + 2) % timestamps.length;

    long pos1048576 = pos >> 20;
    int currentSegMag = Math.abs(timestamps[currentSegIndex]);
    int nextSegMag = Math.abs(timestamps[nextSegIndex]);
    int afterNextMag = Math.abs(timestamps[afterNextIndex]);

    int bestSegIndex = 0;
    int bestSegDist = 0x0FFF;

    if (pos1048576 <= currentSegMag) {
        bestSegIndex = currentSegIndex;
        bestSegDist = 0x0FFF;
    } else if (pos1048576 <= nextSegMag) {
        bestSegIndex = currentSegIndex;
        bestSegDist = 1;
    } else if (pos1048576 <= afterNextMag) {
        bestSegIndex = afterNextIndex;
        bestSegDist = 0x0FFF;
    }

    return (bestSegDist << 16) | bestSegIndex;
}

    public final void release() {
        carSprite = null;
        controller = null;
        carModel = null;
    }

}
