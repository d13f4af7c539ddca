import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

// The track: a closed centre line of points, the opponents' racing line, the bends and the roadside objects.
// Level file (whole units, 20 a metre): int start line; short n, n x (int x, int y, int z) centre-line points;
// short m, m x (int position, int offset, byte mode) racing-line nodes; short b, b x int bends as
// (start, end) pairs, positive for a left bend; short o, o x 4 ints roadside objects {position, offset,
// model id, lane code}; short k, k x (byte id, UTF name) models.
public final class SegmentTrack {

    /**
     * Static, so each new track replaces the lists of the one before.
     */
    public static int[] bends;
    public static Vector objects;

    public long loopLength;
    public long halfLength;
    public long startLine;
    public long[] cumulativeDist;
    public Vector3 lastPoint = new Vector3();

    public long[] linePositions;
    public long[] lineOffsets;
    public byte[] lineModes;

    public long roadWidth;
    public long shoulderWidth;
    public long drawWidth;
    public long sideAttenuation;
    public long sideAttenuationMin;

    private long[] pointX;
    private long[] pointY;
    private long[] pointZ;
    private Vector3 point = new Vector3();
    private Vector3 direction = new Vector3();
    private Vector3 offsetPoint = new Vector3();

    public SegmentTrack(byte[] level, Settings cfg, boolean mirrored) {
        roadWidth = cfg.getLong("rw");
        shoulderWidth = cfg.getLong("sw");
        drawWidth = cfg.getLong("dw");
        sideAttenuation = cfg.getLong("sa");
        sideAttenuationMin = cfg.getLong("saMin");
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(level));
            startLine = (long) in.readInt() << 20;
            int count = in.readShort();
            // One slot longer: the last repeats point 0 to close the loop, so every segment i runs
            // from point i to i + 1.
            pointX = new long[count + 1];
            pointY = new long[count + 1];
            pointZ = new long[count + 1];
            cumulativeDist = new long[count + 1];
            for (int i = 0; i < count; i++) {
                pointX[i] = (long) in.readInt() << 20;
                pointY[i] = (long) in.readInt() << 20;
                pointZ[i] = (long) in.readInt() << 20;
            }
            pointX[count] = pointX[0];
            pointY[count] = pointY[0];
            pointZ[count] = pointZ[0];
            for (int i = 1; i <= count; i++) {
                double dx = pointX[i] - pointX[i - 1];
                double dy = pointY[i] - pointY[i - 1];
                double dz = pointZ[i] - pointZ[i - 1];
                // Distance along the centre line to each point, in fixed-point: a segment from (0,
                // 0, 0) to (3, 0, 4) units adds 5 << 20. cumulativeDist[0] stays 0.
                cumulativeDist[i] = cumulativeDist[i - 1] + (long) Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
            loopLength = cumulativeDist[count];
            halfLength = loopLength / 2;

            count = in.readShort();
            linePositions = new long[count];
            lineOffsets = new long[count];
            lineModes = new byte[count];
            for (int i = 0; i < count; i++) {
                linePositions[i] = (long) in.readInt() << 20;
                lineOffsets[i] = (long) in.readInt() << 20;
                lineModes[i] = in.readByte();
            }

            // Bends and objects keep whole units, without the shift the other values get.
            bends = new int[in.readShort()];
            for (int i = 0; i < bends.length; i++) {
                bends[i] = in.readInt();
            }

            count = in.readShort();
            objects = new Vector();
            for (int i = 0; i < count; i++) {
                int[] object = new int[4];
                for (int j = 0; j < 4; j++) {
                    object[j] = in.readInt();
                }
                objects.addElement(object);
            }

            count = in.readShort();
            for (int i = 0; i < count; i++) {
                // Read unsigned, 0 to 255.
                int id = in.readByte() & 0xff;
                RoadRenderer.models[id] = new TrackData(in.readUTF());
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // a is at or ahead of b by less than half the loop
    public final boolean isAhead(long a, long b) {
        // With a loop of 1000, a = 10 and b = 990 give wrap(-980) = 20, so a is ahead.
        return wrap(a - b) < halfLength;
    }

    private long wrap(long position) {
        // Java's % keeps the dividend's sign, and the second pass maps negatives into [0,
        // loopLength): -30 becomes 970 on a loop of 1000.
        return (position % loopLength + loopLength) % loopLength;
    }

    // the centre-line segment [i, i + 1] that holds the position, searched from the hint
    public final int findSegment(long position, int hint) {
        position = wrap(position);
        // An out-of-range hint starts at 0. The walks stay in bounds because the wrapped position
        // lies from cumulativeDist[0] up to, not including, the last entry. The cost grows with
        // the hint's distance from the answer.
        int i = hint < 0 || hint > cumulativeDist.length - 2 ? 0 : hint;
        while (position < cumulativeDist[i]) {
            i--;
        }
        while (position >= cumulativeDist[i + 1]) {
            i++;
        }
        return i;
    }

    /**
     * Returns the shared point, which the next getPoint or locateAt overwrites.
     */
    public final Vector3 getPoint(int index) {
        point.set(pointX[index], pointY[index], pointZ[index]);
        return point;
    }


    // the centre-line point at a track position
    public final Vector3 locateAt(long position, int hint) {
        int i = findSegment(position, hint);
        // Linear interpolation: a position halfway along a segment gives its midpoint.
        long along = wrap(position) - cumulativeDist[i];
        long length = cumulativeDist[i + 1] - cumulativeDist[i];
        point.set(pointX[i] + (pointX[i + 1] - pointX[i]) * along / length,
                pointY[i] + (pointY[i + 1] - pointY[i]) * along / length,
                pointZ[i] + (pointZ[i + 1] - pointZ[i]) * along / length);
        return point;
    }

    // the direction of a segment, its length the segment's
    public final Vector3 segmentDirection(int segment) {
        direction.set(pointX[segment + 1] - pointX[segment], pointY[segment + 1] - pointY[segment],
                pointZ[segment + 1] - pointZ[segment]);
        return direction;
    }

    public final Vector3 directionAt(long position, int hint) {
        return segmentDirection(findSegment(position, hint));
    }

    // from the point at a position (left in lastPoint) to the point a step further on
    public final Vector3 deltaAt(long position, int hint, long step) {
        // Copied out because the next locateAt reuses the same point.
        lastPoint.copyFrom(locateAt(position, hint));
        // direction is the vector segmentDirection returns, so either call overwrites this result.
        direction.copyFrom(locateAt(position + step, hint));
        direction.subtract(lastPoint);
        return direction;
    }

    public final Vector3 deltaFrom(long position, long step) {
        return deltaAt(position, 0, step);
    }

    // the point at a position moved sideways: positive distances to the left of the direction of travel
    public final Vector3 offsetAlongNormal(long position, long distance, int hint) {
        int i = findSegment(position, hint);
        // Passing the segment just found makes locateAt's search stop at once.
        Vector3 centre = locateAt(position, i);
        long dx = pointX[i + 1] - pointX[i];
        long dz = pointZ[i + 1] - pointZ[i];
        long length = (long) Math.sqrt((double) dx * dx + (double) dz * dz);
        // Only x and z move, along (dz, -dx) scaled to the distance, and the height stays the
        // centre line's. On a segment heading along +z, a distance of 10 << 20 adds 10 << 20 to x.
        offsetPoint.set(centre.x + distance * dz / length, centre.y, centre.z - distance * dx / length);
        return offsetPoint;
    }

    // the sideways distance of x, z from a segment, positive to the right: offsetAlongNormal(p, -distance) returns it
    public final long projectDistance(long x, long z, int segment) {
        long dx = pointX[segment + 1] - pointX[segment];
        long dz = pointZ[segment + 1] - pointZ[segment];
        double length = Math.sqrt((double) dx * dx + (double) dz * dz);
        // The x-z cross product of the offset with the segment, over the segment's length; doubles
        // keep the products from overflowing.
        return (long) (((double) (z - pointZ[segment]) * dx - (double) (x - pointX[segment]) * dz) / length);
    }

    // the track position nearest to x, z
    public final long refineProjection(long x, long z, int hint) {
        long best = 0;
        double bestDistance = Double.MAX_VALUE;
        // Every segment is checked, so the cost grows with the number of points.
        for (int i = 0; i < cumulativeDist.length - 1; i++) {
            double dx = pointX[i + 1] - pointX[i];
            double dz = pointZ[i + 1] - pointZ[i];
            double px = x - pointX[i];
            double pz = z - pointZ[i];
            // The fraction along the segment of the nearest point on its line, clamped next to the
            // segment's ends.
            double t = (px * dx + pz * dz) / (dx * dx + dz * dz);
            t = Math.min(1, Math.max(0, t));
            double ex = px - t * dx;
            double ez = pz - t * dz;
            // Squared distances order the same as distances, so no root is needed.
            double distance = ex * ex + ez * ez;
            if (distance < bestDistance) {
                bestDistance = distance;
                // The flat fraction is applied to the segment's full 3-D length.
                best = cumulativeDist[i] + (long) (t * (cumulativeDist[i + 1] - cumulativeDist[i]));
            }
        }
        // A best match at the very end of the last segment equals loopLength and wraps to 0.
        return wrap(best);
    }
}
