package tech.cytetro.kit.core.util;

/**
 * Clamps val into [min, max]: clamp(5, 0, 3) gives 3, and if min exceeds max, min wins.
 */
public final class MathUtils {

    public static float clamp(float val, float min, float max) {
        return Math.max(Math.min(max, val), min);
    }

}
