/*
 * Places a model's vertices in the world using a matrix built from a heading and a position,
 * projects them through the renderer, and draws the model's textured spans as scaled sprites. load
 * takes the heading and position from the renderer's track, and reposition takes them from a
 * SegmentTrack segment; render must follow one of the two. All instances share the projection
 * buffers and the maxDepth record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A TrackData model placed on the track, facing along it, drawn through the renderer's projection.
public final class SceneObject {

    /**
     * This holds the largest projected depth reached by any object since reset(), kept across
     * objects and frames.
     */
    public static long maxDepth;

    public long trackPosition;

    private TrackData model;
    private RoadRenderer renderer;
    private Vector3 position = new Vector3();
    private Vector2 heading = new Vector2();
    private int segment;
    private Matrix placement = new Matrix();
    private static Vector3 vertex = new Vector3();
    /**
     * These hold the screen coordinates of each vertex, indexed like the model's vertex triplets;
     * a model with more than 32 vertices runs past their ends.
     */
    private static int[] screenX = new int[32];
    private static int[] screenY = new int[32];

    public SceneObject() {
    }

    public SceneObject(TrackData model, long trackPosition, RoadRenderer renderer, Vector3 position, SegmentTrack track) {
        this.model = model;
        this.renderer = renderer;
        reposition(position, trackPosition, track);
    }

    public static final void reset() {
        maxDepth = 0L;
    }

    public final void load(TrackData model, long trackPosition, long sideOffset, RoadRenderer renderer, boolean mirrored) {
        this.model = model;
        this.renderer = renderer;
        this.trackPosition = trackPosition;
        Vector3 direction = renderer.trackDirection(trackPosition);
        heading.set(direction.x, direction.z);
        heading.normalize();
        position.copyFrom(renderer.pointBeside(trackPosition, sideOffset));
    }

    public final void reposition(Vector3 position, long trackPosition, SegmentTrack track) {
        this.trackPosition = trackPosition;
        this.position.copyFrom(position);
        segment = track.findSegment(trackPosition, segment);
        Vector3 direction = track.segmentDirection(segment);
        heading.set(direction.x, direction.z);
        heading.normalize();
    }

    public final void release() {
        model = null;
    }

    public final void render(Graphics g, long cameraZ, long ahead) {
        if (model == null || model.vertices == null) {
            return;
        }
        RoadRenderer.buildPlacementMatrix(placement, heading, position);
        short[] vertices = model.vertices;
        // Vertices are stored as whole-unit short triplets and are shifted into fixed point before
        // being transformed.
        for (int i = 0; i < vertices.length / 3; i++) {
            vertex.set((long) vertices[i * 3] << 20, (long) vertices[i * 3 + 1] << 20, (long) vertices[i * 3 + 2] << 20);
            placement.transform(vertex);
            renderer.projector.transform(vertex);
            // A single vertex nearer than 80 units stops the whole model from being drawn, even
            // though earlier vertices were already projected.
            if (vertex.z < 80L * 1048576L) {
                return;
            }
            maxDepth = Math.max(maxDepth, vertex.z);
            screenX[i] = renderer.projectX(vertex);
            screenY[i] = renderer.projectY(vertex);
        }
        int offset = 0;
        int[] inst;
        // Opcodes are read at each offset until readOpcode returns null; for opcodes 6 and 7, the
        // next fields are two vertex indices and a texture index.
        while ((inst = model.readOpcode(offset)) != null) {
            if (inst[0] == 6 || inst[0] == 7) {
                drawTexture(g, inst[1], inst[2], model.textures[inst[3]]);
            }
            offset += TrackData.opcodeStride;
        }
    }

    // the scaled copy of the texture nearest in height to the span between two vertices, standing on the lower one
    private void drawTexture(Graphics g, int first, int second, SpriteSheet texture) {
        Image[] copies = texture.frames;
        int height = Math.abs(screenY[first] - screenY[second]);
        int full = copies[0].getHeight();
        int step = Math.max(1, full - copies[1].getHeight());
        // Frames are counted down from the full height in steps of the first size difference, with
        // rounding. With full 40 and copies[1] at 36, the step is 4, and a 30-pixel span gives (40
        // - 30 + 2) / 4 = 3, clamped to the array's range.
        int index = Math.min(copies.length - 1, Math.max(0, (full - height + step / 2) / step));
        g.drawImage(copies[index], (screenX[first] + screenX[second]) / 2, Math.max(screenY[first], screenY[second]),
                Graphics.BOTTOM | Graphics.HCENTER);
    }
}
