/**
 * A two-component fixed-point vector, with 1.0 as 1 << 20, that is changed in place. scale and
 * cross shift their products right by 20 to stay in fixed point. setLength scales in double and
 * leaves a zero vector unchanged, so normalize gives length 1 << 20 for any other vector.
 */
public final class Vector2 {

    public long x;
    public long y;

    public Vector2() {
    }

    public Vector2(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public final void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Vector2 v) {
        x = v.x;
        y = v.y;
    }

    public final void add(Vector2 v) {
        x += v.x;
        y += v.y;
    }

    public final void subtract(Vector2 v) {
        x -= v.x;
        y -= v.y;
    }

    public final void scale(long factor) {
        x = x * factor >> 20;
        y = y * factor >> 20;
    }

    public final void normalize() {
        setLength(0x100000L);
    }

    public final void setLength(long length) {
        double current = Math.sqrt((double) x * x + (double) y * y);
        if (current == 0) {
            return;
        }
        x = (long) (x * (double) length / current);
        y = (long) (y * (double) length / current);
    }

    // the vertical part of the cross product of (x, 0, y) and (v.x, 0, v.y): positive when v turns left of this
    public final long cross(Vector2 v) {
        return y * v.x - x * v.y >> 20;
    }
}
