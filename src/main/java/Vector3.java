/**
 * A three-component fixed-point vector, with 1.0 as 1 << 20, that is changed in place so one
 * instance can be reused. dot shifts its sum right by 20 to stay in fixed point. setLength scales
 * each component in double and truncates, and leaves a zero vector as it is, so normalize gives
 * length 1 << 20 for any other vector.
 */
public final class Vector3 {

    public long x;
    public long y;
    public long z;

    public Vector3() {
    }

    public Vector3(long x, long y, long z) {
        set(x, y, z);
    }

    public final void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void copyFrom(Vector3 v) {
        set(v.x, v.y, v.z);
    }

    public final void add(Vector3 v) {
        set(x + v.x, y + v.y, z + v.z);
    }

    public final void subtract(Vector3 v) {
        set(x - v.x, y - v.y, z - v.z);
    }

    public final long dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z >> 20;
    }

    public final void normalize() {
        setLength(0x100000L);
    }

    public final void setLength(long length) {
        double current = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (current == 0) {
            return;
        }
        double factor = length / current;
        set((long) (x * factor), (long) (y * factor), (long) (z * factor));
    }
}
