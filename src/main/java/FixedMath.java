// Fixed-point helpers: 1.0 is 1 << 20, angles in radians.
public final class FixedMath {

    private static final double ONE = 1048576.0;

    public static final long sin(long angle) {
        // Radians come in fixed-point and go out scaled back up, truncated toward zero.
        return (long) (Math.sin(angle / ONE) * ONE);
    }

    public static final long tan(long angle) {
        return (long) (Math.tan(angle / ONE) * ONE);
    }

    // whole-number square root; sqrt(v << 20) is the fixed-point root of a fixed-point v
    public static final long sqrt(long value) {
        if (value <= 0) {
            return 0;
        }
        long root = (long) Math.sqrt(value);
        // The double root may be one off for large values; these loops settle on the exact floor,
        // so 15 gives 3.
        while (root * root > value) {
            root--;
        }
        while ((root + 1) * (root + 1) <= value) {
            root++;
        }
        return root;
    }

    public static final int fromInt(int value) {
        // Overflows int outside -2048..2047.
        return value << 20;
    }
}
