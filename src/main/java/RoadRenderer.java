/*
 * Draws a pseudo-3D racing view in 20-bit fixed point (1048576 is one unit), with a textured road,
 * roadside sprites and cars. setViewport derives the screen centre and focal lengths,
 * applyScreenSettings builds the road band images, setup loads the palette, the sprite pool and
 * the track object table, and loadSky loads the backdrop. Each render call does five things in
 * order: it takes the camera from CarPhysics statics, refreshes sliding windows of markers and
 * visible objects between the camera and one view distance ahead, projects the track points into
 * segmentScreen, then draws the slices far to near with the objects interleaved between them.
 * Viewport values, models and markers are static and shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RoadRenderer {
    // --- core configuration ---
    private int defaultWidth = 45;
    public SegmentTrack track;
    public static RoadRenderer instance;
    private static long fieldOfView = 45L;
    private static int trackScale = 15;
    /**
     * 15 × (100 << 20), so the view reaches 1500 track units past the camera position.
     */
    public static final long viewDistance = trackScale * 104857600L;
    public static long scaleFactor = 46179488366592L / (viewDistance * 2L);

    // --- visual elements ---
    public Image foregroundImage; // decor image
    public CarPhysics playerActor; // primary actor
    public CarPhysics[] actors;
    public int fogColor;
    public int skyColor;
    /**
     * Model table indexed by the object id in column 2 of each trackObjects row.
     */
    public static TrackData[] models = new TrackData[255];
    /**
     * Each entry is a long[5] {x, y, z, band parity, track position}, kept in spawn order so the
     * oldest (nearest) is at index 0.
     */
    public static Vector markers = new Vector();
    private int markerIndex = 0;

    /**
     * Track position of the next marker to spawn, in fixed point; setup shifts it right by 20 to
     * compare with object positions stored in whole units.
     */
    public static long nextMarkerPos;
    public static int viewWidth;
    public static int viewHeight;
    public static int bufferWidth;
    public static int halfBufferWidth;
    public static int bottomClip;
    public static int centerX;
    public static int centerY;

    public static long focalY;
    public static long focalX;
    public static int horizonOffset;
    public static int skyHeight = 28;

    // --- rendering state ---
    public int drawCount;
    public int[] segmentColors;
    public CarPhysics[] sortedActors;
    public static int hiddenObjectId;
    public static int finishObjectId;
    public static int lapCount;
    private static boolean alternateBands;

    // --- camera parameters ---
    private long cameraZ; // local track distance
    public long cameraEndZ; // local track distance
    public Matrix projector = new Matrix();
    private Vector3 trackPoint = new Vector3();
    private int markerCounter;
    /**
     * 1572864000 / 146800640 = 10, the number of 140-unit marker gaps that fit in the view
     * distance.
     */
    public static final int markersInView = (int) (viewDistance / 146800640L);
    private Vector3 segmentPosA = new Vector3();
    private Vector3 segmentPosB = new Vector3();
    private static Vector2 tmpRotation = new Vector2();

    /**
     * Permutation of actor indices that sortDrawOrder reorders and insertActors walks in order.
     */
    public int[] drawOrder;
    public static int nextObjectIndex;
    /**
     * Each row holds {position in whole units, lateral offset in units, model id or -1, lane
     * code}.
     */
    public int[][] trackObjects;
    /**
     * Ordered nearest first: removeFarObjects trims from index 0, spawnTrackObjects appends
     * farther objects, and drawObjects reads it from the end.
     */
    private Vector visibleObjects;
    public boolean firstSlice;
    private static Vector2 cameraRotation = new Vector2();
    private static Vector3 cameraOffset = new Vector3();

    private static int cameraSegment;
    public int renderFlag;
    public int lastCamera;
    /**
     * One row {screen Y, band parity} per marker, at the same index as in markers, so
     * markers.size() has to stay within 48.
     */
    public int[][] markerSlots;
    public int lastMarker;
    /**
     * Ring of 32 reusable scene objects; when more than 32 are spawned, the oldest slot is loaded
     * again.
     */
    private static SceneObject[] spritePool = new SceneObject[32];
    private int spritePoolIndex;
    public static Vector3 scratchPos = new Vector3();
    private int baseIndex;
    private int targetIndex;
    public Vector3 segmentCursor;
    /**
     * One row {edge X at +halfWidth, Y, edge X at -halfWidth, centre X} per projected track point;
     * projectSegments fills segmentCount rows.
     */
    private int[][] segmentScreen;
    private int segmentCount;
    private Image[][] bandImages;
    public static int skyBandY;
    public static int groundY;
    public static Image skyImage;

    public RoadRenderer() {
        // The one-empty-row table is replaced in setup, which must run before render.
        trackObjects = new int[][]{new int[0]};
        lastCamera = 999;
        markerSlots = new int[48][2];
        baseIndex = 0;
        targetIndex = -1;
        segmentCursor = new Vector3();
        segmentScreen = new int[64][4];
        // Sized with whatever bufferWidth holds at construction; loadBands allocates it again at
        // the current width.
        bandImages = new Image[2][bufferWidth];
        instance = this;
    }

    // computes screen center, clipping area and derives focal lengths
    public final void setViewport(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        bufferWidth = w + 20;
        halfBufferWidth = bufferWidth / 2;
        bottomClip = h;
        focalY = ((long) centerY << 40) / FixedMath.tan((fieldOfView * 3294198L) / 360L);
        focalX = (focalY / centerY) * centerX;
        groundY = centerY;
        horizonOffset = h / 2 - ((h * 5) / 11) / 2 - 20;
    }

    // loads the two road band image sets named in the settings
    public final void applyScreenSettings(Settings settings) {
        // Two equal ids make loadBands share one image set and switch the marker stripes off.
        loadBands(settings.getInt("rIA"), settings.getInt("rIB"));
    }

    // initializes the level rendering using segments, palette and objects
    public final void setup(SegmentTrack seg, Settings settings, CarPhysics[] actors) {
        finishObjectId = settings.getInt("es");
        hiddenObjectId = -1;
        int topColor = settings.getInt("bcolor1");
        int bottomColor = settings.getInt("bcolor2");
        // Index 0 gets topColor (ratio 0 returns color2) and index markersInView-1 gets
        // bottomColor.
        segmentColors = new int[markersInView];
        for (int i = 0; i < segmentColors.length; i++)
            segmentColors[i] = blendColor(bottomColor, topColor, i, markersInView - 1);
        SceneObject.reset();
        // foregroundImage has to be assigned before setup so that road slices stop above the
        // overlay drawn at the bottom of the screen.
        if (foregroundImage != null)
            bottomClip = viewHeight - foregroundImage.getHeight();

        // create sprite pool objects
        for (int i = 0; i < spritePool.length; i++)
            spritePool[i] = new SceneObject();

        // initialize draw order and gather track data
        drawOrder = new int[actors.length];
        // Starts as the identity order; sortDrawOrder reorders it every frame.
        for (int i = 0; i < actors.length; i++)
            drawOrder[i] = i;

        // actors[0] is the player, so the array must not be empty.
        playerActor = actors[0];
        fogColor = settings.getInt("fc");
        skyColor = settings.getInt("bc");
        this.actors = actors;
        sortedActors = new CarPhysics[actors.length];
        track = seg;
        visibleObjects = new Vector();

        // load the track object list
        trackObjects = new int[SegmentTrack.objects.size()][];
        // The descending scan leaves nextObjectIndex at the lowest index whose position exceeds
        // startPos; if no row qualifies, it keeps its earlier value.
        int startPos = (int) (nextMarkerPos >> 20);
        for (int i = trackObjects.length - 1; i >= 0; i--) {
            trackObjects[i] = (int[]) SegmentTrack.objects.elementAt(i);
            if (trackObjects[i][0] > startPos)
                nextObjectIndex = i;
        }

        // The rows now live only in trackObjects; the shared list is dropped and collection
        // requested twice.
        SegmentTrack.objects = null;
        System.gc();
        System.gc();
    }

    // loads sky image and ground offset
    public final void loadSky(Settings settings) {
        // The sky image is tiled so that its bottom edge sits at this Y.
        groundY = settings.getInt("loc");
        int skyIndex = settings.getInt("sk");
        skyImage = ResourceLoader.loadImage(new StringBuffer().append("s").append(skyIndex).toString());
    }

    // builds scaled road band images for both band sets
    private void loadBands(int firstBand, int secondBand) {
        // For each set, every even width col from 2 to bufferWidth-2 gets a 2-pixel-high strip cut
        // from source row (rowIndex*stepY)>>8 and scaled to width col. The same image fills col+1.
        // Narrow (far) widths use the upper source rows: with bufferWidth 196, col 2 takes row 0
        // and col 194 takes row 96 of 98 steps. Slots 0 and 1 stay null.
        alternateBands = true;
        bandImages = new Image[2][bufferWidth];
        int bandId = firstBand;
        try {
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 1) {
                    // With one id the second set points to the first, and alternateBands false
                    // makes updateScene and drawSegmentSlice skip all marker work.
                    if (firstBand == secondBand) {
                        alternateBands = false;
                        bandImages[1] = bandImages[0];
                        break;
                    }
                    bandId = secondBand;
                }

                Image source = ResourceLoader.loadImage(new StringBuffer().append("r").append(bandId).toString());
                int srcW = source.getWidth();
                int srcH = source.getHeight();
                Image strip = Image.createImage(srcW, 2);
                Graphics stripGraphics = strip.getGraphics();
                // Source rows per output step in 8.8 fixed point: srcH × 256 / (bufferWidth / 2).
                int stepY = (srcH << 8) / (bufferWidth / 2);

                for (int col = 1, rowIndex = 0; col < bufferWidth - 2 + 1; col++) {
                    if ((col + 2) % 2 == 0) {
                        int offsetY = (rowIndex * stepY) >> 8;
                        stripGraphics.setClip(0, 0, srcW, 2);
                        stripGraphics.drawImage(source, 0, -offsetY, 0);
                        bandImages[pass][col] = ImageSlicer.scaleImage(strip, col, 2, 0);
                        for (int k = 1; k < 2; k++)
                            bandImages[pass][col + k] = bandImages[pass][col];
                        rowIndex++;
                    }
                }
            }
            System.gc();
        } catch (Exception ex) {
        }
        System.gc();
    }

    // blends between two colors based on a ratio
    public static final int blendColor(int color1, int color2, int ratio, int maxRatio) {
        if (ratio >= maxRatio)
            return color1;
        if (ratio <= 0)
            return color2;
        return ((color1 & 0xFF) * ratio / maxRatio) + ((color2 & 0xFF) * (maxRatio - ratio) / maxRatio)
                + (((((color1 >> 8) & 0xFF) * ratio / maxRatio) + (((color2 >> 8) & 0xFF) * (maxRatio - ratio) / maxRatio)) << 8)
                + (((((color1 >> 16) & 0xFF) * ratio / maxRatio) + (((color2 >> 16) & 0xFF) * (maxRatio - ratio) / maxRatio)) << 16);
    }

    // looks up the track direction at a distance and caches the matching track point
    public final Vector3 trackDirection(long distance) {
        // Direction is the track delta over the next 100 units; trackPoint copies track.lastPoint
        // right after that call. The returned vector is the shared segmentPosA and is overwritten
        // on the next call.
        segmentPosA.copyFrom(track.deltaFrom(distance, 100L << 20));
        trackPoint.copyFrom(track.lastPoint);
        return segmentPosA;
    }

    // calculates a rotated position based on a segment offset
    public final Vector3 pointBeside(long distance, long sideOffset) {
        Vector3 pos = trackDirection(distance);
        // (z, -x) is the direction turned a quarter turn in the ground plane; scaled to sideOffset
        // and subtracted, it shifts the track point sideways. The result reuses segmentPosB, so
        // callers must copy it before calling again.
        tmpRotation.set(pos.z, -pos.x);
        tmpRotation.setLength(sideOffset);
        segmentPosB.set(trackPoint.x - tmpRotation.x,
                trackPoint.y,
                trackPoint.z - tmpRotation.y);
        return segmentPosB;
    }

    // same as pointBeside but allows vertical offset
    public final Vector3 pointBesideAbove(long distance, long sideOffset, long heightOffset, long aheadOffset) {
        // aheadOffset moves the lookup along the track, and heightOffset is added to the track
        // point's Y only.
        Vector3 pos = trackDirection(distance + aheadOffset);
        tmpRotation.set(pos.z, -pos.x);
        tmpRotation.setLength(sideOffset);
        segmentPosB.set(trackPoint.x - tmpRotation.x,
                trackPoint.y + heightOffset,
                trackPoint.z - tmpRotation.y);
        return segmentPosB;
    }

    // sorts draw order based on actors' track positions
    public final void sortDrawOrder() {
        // Pairwise exchange sort, O(n²). Actors for which isAhead(cameraEndZ, position) holds move
        // before those for which it fails. Two actors that both pass swap when isAhead(second,
        // first), so the order among them follows isAhead.
        for (int i = 0; i < drawOrder.length; i++) {
            for (int j = i + 1; j < drawOrder.length; j++) {
                int first = drawOrder[i];
                int second = drawOrder[j];

                long posA = actors[first].trackPosition;
                long posB = actors[second].trackPosition;

                boolean aVisible = track.isAhead(cameraEndZ, posA);
                boolean bVisible = track.isAhead(cameraEndZ, posB);

                boolean swap = false;
                if (aVisible && bVisible) {
                    if (track.isAhead(posB, posA))
                        swap = true;
                } else if (bVisible && !aVisible) {
                    swap = true;
                }

                if (swap) {
                    drawOrder[i] = second;
                    drawOrder[j] = first;
                }
            }
        }
    }

    // projects a world coordinate to screen X
    public final int projectX(Vector3 pos) {
        // Both factors are shifted right by 10 so their product stays within a long. x is negated,
        // so positive view-space x lands left of centerX, and pos.z must be non-zero
        // (projectSegment clamps it to 80 units).
        return (int) (((-pos.x >> 10) * (focalX >> 10)) / pos.z + centerX);
    }

    // projects a world coordinate to screen Y
    public final int projectY(Vector3 pos) {
        // horizonOffset pushes every projected row down by a fixed amount, lowering the horizon
        // below the screen centre.
        return (int) (((-pos.y >> 10) * (focalY >> 10)) / pos.z + centerY + horizonOffset);
    }

    // clears resources and prepares the renderer for reuse
    public final void reset() {
        bandImages = null;
        models = new TrackData[255];
        SpriteSheet.clearCache();
        TrackData.collectGarbage();
        visibleObjects = new Vector();
        markers = new Vector();
        skyImage = null;
        // The new pool holds nulls, so setup has to run again before the next render loads
        // sprites.
        spritePool = new SceneObject[32];
        for (int i = 0; i < models.length; i++) {
            models[i] = null;
        }
        if (actors != null)
            for (int i = 0; i < actors.length; i++)
                actors[i].release();
        System.gc();
    }

    // updates camera parameters from the player actor
    private void updateCamera() {
        cameraRotation.set(CarPhysics.cameraHeading.x, CarPhysics.cameraHeading.y);
        // The heading is normalized so the matrix built from it rotates without scaling.
        cameraRotation.normalize();
        cameraOffset.copyFrom(CarPhysics.cameraPosition);
        cameraSegment = playerActor.cameraSegment;
    }

    // builds the world-to-view matrix from a heading and a position
    public static final void buildViewMatrix(Matrix matrix, Vector2 rot, Vector3 pos) {
        // Rows (a,b,c,d), (e,f,g,h), (i,j,k,l) rotate about the vertical axis, with f = 1.0 so Y
        // passes through unscaled. The d and l terms rotate the negated position and shift right
        // by 20 to drop the extra fixed-point factor. Example: rot = (0, 1<<20) gives the identity
        // rotation with d = -pos.x and l = -pos.z.
        matrix.a = rot.y;
        matrix.b = 0L;
        matrix.c = -rot.x;
        matrix.d = -(pos.x * matrix.a + pos.z * matrix.c) >> 20;

        matrix.e = 0L;
        matrix.f = 1048576L;
        matrix.g = 0L;
        matrix.h = -pos.y;

        matrix.i = rot.x;
        matrix.j = 0L;
        matrix.k = rot.y;
        matrix.l = -(pos.x * matrix.i + pos.z * matrix.k) >> 20;
    }

    // builds the inverse transform, placing local coordinates at a heading and a position
    public static final void buildPlacementMatrix(Matrix matrix, Vector2 rot, Vector3 pos) {
        // The rotation is the transpose of buildViewMatrix's, and the position is the translation,
        // so for a unit heading this matrix reverses buildViewMatrix.
        matrix.a = rot.y;
        matrix.b = 0L;
        matrix.c = rot.x;
        matrix.d = pos.x;

        matrix.e = 0L;
        matrix.f = 1048576L;
        matrix.g = 0L;
        matrix.h = pos.y;

        matrix.i = -rot.x;
        matrix.j = 0L;
        matrix.k = rot.y;
        matrix.l = pos.z;
    }

    // projects the scene and draws everything to the screen
    public final void render(Graphics graphics) {
        // Order matters: the camera fields feed the matrix; updateScene fills markerSlots and
        // visibleObjects; projectSegments fills segmentScreen. drawObjects reads all of these.
        updateCamera();
        cameraZ = wrapPosition(playerActor.cameraTrackPosition);
        cameraEndZ = wrapPosition(cameraZ + viewDistance);
        SceneObject.maxDepth = 0L;
        buildViewMatrix(projector, cameraRotation, cameraOffset);
        updateScene(cameraZ, cameraEndZ);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        // Half road width in fixed point, drawWidth / 2 × 20.
        projectSegments((track.drawWidth / 2L) * 20L, cameraZ, cameraEndZ, trackObjects);
        drawObjects(graphics);
        if (foregroundImage != null) {
            int height = foregroundImage.getHeight();
            graphics.drawImage(foregroundImage, 0, viewHeight - height, 0);
        }
        // Runs after drawing, so a lap change affects only objects spawned from the next frame on.
        updateHiddenObject();
    }

    // hides the finish objects until the last lap
    private void updateHiddenObject() {
        // With lapCount 3, laps 1 and 2 hide the object; lap 0 and lap 3 show it.
        if (playerActor.lapIndex < lapCount && playerActor.lapIndex >= 1) {
            hiddenObjectId = finishObjectId;
        } else {
            hiddenObjectId = -1;
        }
    }

    // draws all scene objects and segments
    public final void drawObjects(Graphics graphics) {
        // Walks slices from the farthest (segmentCount-2) to the nearest, painting far to near.
        // After each slice it checks the farthest element left. If that element lies ahead of the
        // slice's cumulative distance, it is drawn and idx++ makes the loop come back to the same
        // slice; lastIdx keeps that slice from being painted twice.
        int lastIdx = -1;
        firstSlice = true;
        int idx = segmentCount - 2;
        int visIdx = visibleObjects.size() - 1;
        drawCount = 0;

        while (idx >= 0) {
            if (idx != lastIdx) {
                int[] near = segmentScreen[idx];
                int[] far = segmentScreen[idx + 1];
                drawSegmentSlice(graphics, near, far);
            }
            lastIdx = idx;
            // Wraps the slice number into 0..length-2, the same indexing projectSegments uses for
            // track points.
            int trackIdx = (baseIndex + idx) % (track.cumulativeDist.length - 1);
            long limit = track.cumulativeDist[trackIdx];
            idx--;

            if (visIdx < 0)
                continue;

            Object element = visibleObjects.elementAt(visIdx);
            if (!(element instanceof CarPhysics)) {
                SceneObject obj = (SceneObject) element;
                if (track.isAhead(obj.trackPosition, limit)) {
                    long rel = obj.trackPosition - playerActor.trackPosition;
                    // Keeps the offset within half a lap of the player: with loopLength 1000,
                    // object 10 and player 990, rel = -980 becomes 20.
                    if (rel < -(track.loopLength / 2))
                        rel = (rel + track.loopLength) % track.loopLength;
                    obj.render(graphics, cameraZ, rel);
                    visIdx--;
                    idx++;
                }
                continue;
            }

            CarPhysics car = (CarPhysics) element;
            // visIdx is not decremented here, so interleaving stops for the remaining slices. The
            // player and every nearer element are drawn by the pass after the loop.
            if (car == playerActor)
                continue;

            SceneObject carObject = car.carObject;
            if (track.isAhead(carObject.trackPosition, limit)) {
                long rel = carObject.trackPosition - playerActor.trackPosition;
                if (rel < -(track.loopLength / 2))
                    rel = (rel + track.loopLength) % track.loopLength;
                // A car out of range is still taken off the list but is not drawn.
                if (car.inRange) {
                    carObject.render(graphics, cameraZ, rel);
                }
                visIdx--;
                idx++;
            }
        }

        int carCount = 0;
        // Leftover elements are visited far to near; scenery is drawn at once and cars are
        // collected, then drawn over it in the same order.
        for (int k = visIdx; k >= 0; k--) {
            Object element = visibleObjects.elementAt(k);
            if (element instanceof CarPhysics) {
                sortedActors[carCount] = (CarPhysics) element;
                carCount++;
            } else {
                SceneObject obj = (SceneObject) element;
                long rel = obj.trackPosition - playerActor.trackPosition;
                if (rel < -(track.loopLength / 2))
                    rel = (rel + track.loopLength) % track.loopLength;
                obj.render(graphics, cameraZ, rel);
            }
        }

        if (carCount == 0)
            return;

        for (int k = 0; k < carCount; k++) {
            if (sortedActors[k] == playerActor) {
                // The player draws itself through its own render, not through a scene object.
                sortedActors[k].render(graphics, this);
            } else {
                SceneObject carObject = sortedActors[k].carObject;
                long rel = carObject.trackPosition - playerActor.trackPosition;
                if (rel < -(track.loopLength / 2))
                    rel = (rel + track.loopLength) % track.loopLength;
                if (sortedActors[k].inRange) {
                    carObject.render(graphics, cameraZ, rel);
                }
            }
        }
    }

    // removes markers that are behind the camera
    private void removePassedMarkers(long startPos, long endPos) {
        int passedCount;
        // Counts leading markers until the first one for which isAhead(marker position, startPos)
        // holds, then drops that many from the front; this relies on markers staying in track
        // order.
        for (passedCount = 0; passedCount < markers.size(); passedCount++) {
            long[] marker = (long[]) markers.elementAt(passedCount);
            boolean passed = track.isAhead(marker[4], startPos);
            if (passed)
                break;
        }
        for (int i = 0; i < passedCount; i++)
            markers.removeElementAt(0);
    }

    // adds new markers when the camera moves forward
    private void spawnMarkers(long startPos, long endPos) {
        // Adds markers every 140 units while isAhead(endPos, nextMarkerPos) holds, wrapping by
        // loopLength. Parity alternates 0,1,0… and later picks the band image set.
        for (boolean more = track.isAhead(endPos, nextMarkerPos); more; more = track.isAhead(endPos, nextMarkerPos)) {
            Vector3 pos = track.locateAt(nextMarkerPos, cameraSegment);
            long[] marker = { pos.x, pos.y, pos.z, markerCounter++ & 1, nextMarkerPos };
            markers.addElement(marker);
            nextMarkerPos = (nextMarkerPos + 146800640L) % track.loopLength;
        }
    }

    // projects all markers to screen space
    private void projectMarkers(long startPos, long endPos) {
        // markerIndex starts at the farthest marker; drawSegmentSlice steps it down as rows pass
        // each marker's screen Y.
        lastMarker = markers.size() - 1;
        for (int i = markers.size() - 1; i >= 0; i--) {
            long[] marker = (long[]) markers.elementAt(i);
            scratchPos.set(marker[0], marker[1], marker[2]);
            projector.transform(scratchPos);
            markerSlots[i][0] = projectY(scratchPos);
            markerSlots[i][1] = (int) marker[3];
        }
        markerIndex = lastMarker;
    }

    // spawns roadside objects when the camera approaches
    private void spawnTrackObjects(long startPos, long endPos) {

        // Whole-unit positions are multiplied by 1048576 to compare in fixed point. The index
        // wraps modulo the table length, so spawning continues into the next lap.
        boolean more = track.isAhead(endPos, trackObjects[nextObjectIndex][0] * 1048576L);
        while (more) {
            int objectId;
            // Rows with the hidden id are skipped without taking a pool slot.
            if ((objectId = trackObjects[nextObjectIndex][2]) == hiddenObjectId) {
                nextObjectIndex = (nextObjectIndex + 1) % trackObjects.length;
                more = track.isAhead(endPos, trackObjects[nextObjectIndex][0] * 1048576L);
                continue;
            }

            if (objectId != -1) {
                int laneCode = trackObjects[nextObjectIndex][3];

                // Codes -1 and -11 place the sprite at the negated offset, codes 0, 1 and 11 at
                // the offset as stored, and codes 2 and 12 at both sides. Any other code spawns
                // nothing but still advances the index.
                switch (laneCode) {
                    case -11:
                    case -1:
                        spritePool[spritePoolIndex].load(models[objectId], trackObjects[nextObjectIndex][0] * 1048576L,
                                -trackObjects[nextObjectIndex][1] * 1048576L, this, false);
                        visibleObjects.addElement(spritePool[spritePoolIndex]);
                        spritePoolIndex = (spritePoolIndex + 1) % spritePool.length;
                        break;
                    case 0:
                        spritePool[spritePoolIndex].load(models[objectId], trackObjects[nextObjectIndex][0] * 1048576L,
                                trackObjects[nextObjectIndex][1] * 1048576L, this, false);
                        visibleObjects.addElement(spritePool[spritePoolIndex]);
                        spritePoolIndex = (spritePoolIndex + 1) % spritePool.length;
                        break;
                    case 1:
                    case 11:
                        spritePool[spritePoolIndex].load(models[objectId], trackObjects[nextObjectIndex][0] * 1048576L,
                                trackObjects[nextObjectIndex][1] * 1048576L, this, false);
                        visibleObjects.addElement(spritePool[spritePoolIndex]);
                        spritePoolIndex = (spritePoolIndex + 1) % spritePool.length;
                        break;
                    case 2:
                    case 12:
                        spritePool[spritePoolIndex].load(models[objectId], trackObjects[nextObjectIndex][0] * 1048576L,
                                trackObjects[nextObjectIndex][1] * 1048576L, this, false);
                        visibleObjects.addElement(spritePool[spritePoolIndex]);
                        spritePoolIndex = (spritePoolIndex + 1) % spritePool.length;
                        spritePool[spritePoolIndex].load(models[objectId], trackObjects[nextObjectIndex][0] * 1048576L,
                                -trackObjects[nextObjectIndex][1] * 1048576L, this, false);
                        visibleObjects.addElement(spritePool[spritePoolIndex]);
                        spritePoolIndex = (spritePoolIndex + 1) % spritePool.length;
                        break;
                    default:
                        break;
                }
            }
            nextObjectIndex = (nextObjectIndex + 1) % trackObjects.length;
            more = track.isAhead(endPos, trackObjects[nextObjectIndex][0] * 1048576L);
        }
    }

    // removes objects that are behind the camera
    private void removeFarObjects(long startPos, long endPos) {
        // Every car is removed, since insertActors adds them again each frame. Scenery is released
        // from the front only while isAhead(startPos, position) holds, and the scan of scenery
        // stops at the first object that fails because the list is ordered.
        boolean stillNear = true;
        for (int i = 0; i < visibleObjects.size(); i++) {
            Object element = visibleObjects.elementAt(i);
            if (element instanceof CarPhysics) {
                visibleObjects.removeElement(element);
                i--;
            } else if (stillNear) {
                SceneObject obj = (SceneObject) element;
                boolean passed = track.isAhead(startPos, obj.trackPosition);
                if (passed) {
                    visibleObjects.removeElement(obj);
                    obj.release();
                    i--;
                } else {
                    stillNear = false;
                }
            }
        }
    }

    // inserts actors into the visible object list
    private void insertActors(long startPos, long endPos) {
        // Merges actors in drawOrder into visibleObjects from its far end. An actor that passes
        // isAhead(endPos, pos) goes just after the first object (scanning back) it is ahead of.
        // The visIdx++ with the loop's visIdx-- compares the same object with the next actor. An
        // actor that fails that test is skipped, and any actor for which isAhead(startPos, pos)
        // holds ends the method.
        if (drawOrder.length == 0)
            return;
        int actorIdx = 0;
        for (int visIdx = visibleObjects.size() - 1; visIdx >= 0; visIdx--) {
            if (actorIdx >= drawOrder.length)
                return;
            SceneObject obj = (SceneObject) visibleObjects.elementAt(visIdx);
            int slotIdx = drawOrder[actorIdx];
            CarPhysics car;
            long pos = (car = actors[slotIdx]).trackPosition;
            if (track.isAhead(startPos, pos))
                return;
            if (track.isAhead(endPos, pos)) {
                if (track.isAhead(pos, obj.trackPosition)) {
                    if (car.carObject != null) {
                        // Moves the car's scene object to the car's current position so
                        // drawObjects reads a fresh trackPosition.
                        car.carObject.reposition(car.carPosition, car.trackPosition, track);
                    }
                    if (visIdx + 1 >= visibleObjects.size()) {
                        visibleObjects.addElement(car);
                    } else {
                        visibleObjects.insertElementAt(car, visIdx + 1);
                    }
                    actorIdx++;
                    visIdx++;
                }
            } else {
                actorIdx++;
                visIdx++;
            }
        }
        // Actors not yet placed go to index 0, so each later one ends up nearer the front than the
        // one before.
        for (; actorIdx < drawOrder.length; actorIdx++) {
            int slot = drawOrder[actorIdx];
            CarPhysics car;
            long pos = (car = actors[slot]).trackPosition;
            if (track.isAhead(startPos, pos))
                return;
            if (car.carObject != null) {
                car.carObject.reposition(car.carPosition, car.trackPosition, track);
            }
            visibleObjects.insertElementAt(car, 0);
        }
    }

    // updates markers and objects for the upcoming frame
    private void updateScene(long startPos, long endPos) {
        // Markers are spawned, trimmed and projected in that order so markerSlots matches markers
        // for this frame. Old cars are stripped and new scenery spawned before actors are sorted
        // and inserted, since insertion follows the sorted drawOrder.
        if (alternateBands) {
            spawnMarkers(startPos, endPos);
            removePassedMarkers(startPos, endPos);
            projectMarkers(startPos, endPos);
        }
        removeFarObjects(startPos, endPos);
        spawnTrackObjects(startPos, endPos);
        sortDrawOrder();
        insertActors(startPos, endPos);
    }

    // wraps a local distance onto the track length
    public final long wrapPosition(long position) {
        // Correct for any position down to -loopLength: with loopLength 1000, -30 gives 970 and
        // 1200 gives 200.
        return (position + track.loopLength) % track.loopLength;
    }

    // projects segment vertices into screen space
    public final void projectSegments(long halfWidth, long startPos, long endPos, int[][] segmentOut) {
        // Writes a row for the exact start position, then one for each track point up to
        // targetIndex, then one for the exact end position.
        segmentCount = 0;
        int length = track.cumulativeDist.length;

        baseIndex = cameraSegment;
        targetIndex = track.findSegment(endPos, baseIndex);
        segmentCursor.copyFrom(track.locateAt(startPos, baseIndex));
        projectSegment(segmentCursor, segmentScreen[segmentCount++], halfWidth);

        // Forward step count with wrap: length 51, base 48 and target 2 give (2 - 48 + 50) % 50 =
        // 4 points, 49, 0, 1 and 2, so 6 rows in all, which must stay within segmentScreen's 64
        // rows.
        int steps = (targetIndex - baseIndex + (length - 1)) % (length - 1);
        for (int step = 0; step < steps; step++) {
            int pointIdx = (baseIndex + 1 + step) % (length - 1);
            segmentCursor.copyFrom(track.getPoint(pointIdx));
            projectSegment(segmentCursor, segmentScreen[segmentCount++], halfWidth);
        }

        segmentCursor.copyFrom(track.locateAt(endPos, targetIndex));
        projectSegment(segmentCursor, segmentScreen[segmentCount], halfWidth);
        segmentCount++;
    }

    // projects a three point cross-section of a segment
    public final void projectSegment(Vector3 pos, int[] out, long step) {
        // Transforms pos in place, changing the caller's vector. The 80-unit depth floor keeps the
        // divide in projectX away from zero and from points behind the camera.
        projector.transform(pos);
        if (pos.z < 80L * 1048576L) {
            pos.z = 80L * 1048576L;
        }
        out[3] = projectX(pos);
        // projectX negates x, so +step gives the smaller screen X in out[0] and -step the larger
        // in out[2]. The Y at the shifted point equals the centre Y, because x does not feed
        // projectY.
        pos.x += step;
        out[0] = projectX(pos);
        out[1] = projectY(pos);
        pos.x -= step * 2L;
        out[2] = projectX(pos);
    }

    // draws the ground bands between two segments
    public final void drawSegmentSlice(Graphics graphics, int[] near, int[] far) {
        int xRight = near[0];
        int xLeft = near[2];
        int yBottom = near[1];
        int xRightNext = far[0];
        int xLeftNext = far[2];
        int yTop = far[1];
        int xCenter = near[3];
        int xCenterNext = far[3];

        // The first slice of a frame is the farthest, so the sky is painted down to its far edge
        // before any road covers it.
        if (firstSlice) {
            firstSlice = false;
            graphics.setClip(0, 0, viewWidth, viewHeight);
            drawSky(graphics, viewWidth, yTop);
            lastCamera = 999;
            skyBandY = yTop;
        }

        int bandHeight;
        if ((bandHeight = yBottom - yTop) <= 0)
            return;
        if (yTop > bottomClip)
            return;
        if (yBottom > bottomClip)
            yBottom = bottomClip;

        // 131072 is 2 in 16.16 fixed point, so each dx is the edge shift per two-row step.
        // Example: bandHeight 10 gives 13107, and a 20-pixel edge difference gives 262140, about 4
        // pixels per step over 5 steps.
        int invHeight = 131072 / bandHeight;
        int dxRight = (xRight - xRightNext) * invHeight;
        int dxLeft = (xLeft - xLeftNext) * invHeight;
        int dxCenter = (xCenter - xCenterNext) * invHeight;

        // Edges start at the far (upper) points and move toward the near ones as row grows.
        int xRightFp = xRightNext << 16;
        int xLeftFp = xLeftNext << 16;
        int xCenterFp = xCenterNext << 16;

        int nextBoundary = 0;
        int bandIndex = 0;
        if (alternateBands) {
            int[] slot = markerSlots[markerIndex];
            nextBoundary = slot[0];
            bandIndex = slot[1];
        }

        Image[] images = bandImages[bandIndex];
        int length = images.length;

        graphics.setColor(fogColor);
        for (int row = yTop; row < yBottom; row += 2) {
            // Passing a marker's screen Y switches to the next nearer marker's image set, which
            // draws the alternating stripes. markerIndex carries over between slices within a
            // frame, and drawCount stops at markersInView-1.
            if (alternateBands && row > nextBoundary && markerIndex > 0) {
                drawCount++;
                if (drawCount >= markersInView)
                    drawCount--;
                graphics.setColor(fogColor);
                int[] slot = markerSlots[--markerIndex];
                nextBoundary = slot[0];
                images = bandImages[slot[1]];
            }

            if (row == yTop) {
                graphics.setClip(0, yTop, viewWidth, bandHeight);
            }
            // Each two-row step is first filled full width in fogColor, then the road halves are
            // drawn over it.
            graphics.drawLine(0, row, viewWidth, row);
            graphics.drawLine(0, row + 1, viewWidth, row + 1);

            // The pixel distance from centre to each edge picks a band image of that width.
            int leftIdx = ((xCenterFp - xRightFp) >> 16);
            int rightIdx = ((xLeftFp - xCenterFp) >> 16);

            int drawOffset;
            int rightX;
            if (leftIdx < length) {
                int edgeX = xRightFp >> 16;
                Image image;
                if ((image = images[leftIdx]) == null)
                    continue;
                int width = image.getWidth();
                drawOffset = leftIdx - width;
                rightX = edgeX + width;
                graphics.drawImage(image, edgeX, row, 0);
            } else {
                int edgeX = xCenterFp >> 16;
                Image image;
                int width = (image = images[length - 1]).getWidth();
                drawOffset = length - width - 1;
                rightX = (edgeX - width) + width;
                graphics.drawImage(image, edgeX - width, row, 0);
            }

            int clampedIdx;
            // drawOffset moves the mirrored half by the difference between the chosen and actual
            // widths; the index is clamped to the widest image.
            if ((clampedIdx = Math.min(rightIdx + drawOffset, length - 1)) < length) {
                Image image;
                int width = (image = images[clampedIdx]).getWidth();
                graphics.drawRegion(image, 0, 0, width, image.getHeight(), Sprite.TRANS_MIRROR, rightX, row, 0);
            }

            xRightFp += dxRight;
            xLeftFp += dxLeft;
            xCenterFp += dxCenter;
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    // draws the sky band on the first slice
    private void drawSky(Graphics graphics, int width, int bottom) {
        // Fills from skyHeight down to the far road edge in skyColor, then tiles skyImage across
        // the width with its bottom at groundY. skyImage must be loaded by loadSky before the
        // first render.
        graphics.setClip(0, skyHeight, width, bottom - skyHeight);
        graphics.setColor(skyColor);
        graphics.fillRect(0, skyHeight, width, bottom - skyHeight);
        int imgW = skyImage.getWidth();
        int imgH = skyImage.getHeight();
        int y0 = groundY - imgH;
        for (int x = 0; x < viewWidth; x += imgW) {
            graphics.drawImage(skyImage, x, y0, 0);
        }
        graphics.setClip(0, 0, width, bottom);
    }
}
