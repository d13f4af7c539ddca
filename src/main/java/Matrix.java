// A 3x4 fixed-point transform: rows (a b c d), (e f g h), (i j k l), the last column the translation.
public final class Matrix {

    public long a, b, c, d;
    public long e, f, g, h;
    public long i, j, k, l;

    public final void transform(Vector3 v) {
        // Copied first, since each new coordinate reads all three old ones.
        long x = v.x;
        long y = v.y;
        long z = v.z;
        // The products carry 40 fraction bits and are shifted back before the translation is
        // added.
        v.x = (a * x + b * y + c * z >> 20) + d;
        v.y = (e * x + f * y + g * z >> 20) + h;
        v.z = (i * x + j * y + k * z >> 20) + l;
    }
}
