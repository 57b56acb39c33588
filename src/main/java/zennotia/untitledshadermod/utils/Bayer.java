package zennotia.untitledshadermod.utils;

/**
 * Ordered dithering (Bayer) index matrices.
 */
public final class Bayer {
    /**
     * Index of each 2x2 quarter, row by row: 0 2 / 3 1.
     */
    private static final int[] BASE = { 0, 2, 3, 1 };

    private Bayer() {}

    /**
     * The matrix of side 2^(n + 1), flattened row by row. Each entry is its threshold rank, from 0
     * to side * side - 1. Each doubling puts 4M, 4M+2 / 4M+3, 4M+1 in the four quarters, so the
     * largest quarter bit adds the base index once, and each smaller bit four times as much.
     */
    public static float[] gen1DBayerF(final int n) {
        final int size = 1 << (n + 1);
        final float[] matrix = new float[size * size];

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int rank = 0;
                for (int bit = size >> 1, weight = 1; bit > 0; bit >>= 1, weight *= 4)
                    rank += weight * BASE[((y & bit) != 0 ? 2 : 0) + ((x & bit) != 0 ? 1 : 0)];
                matrix[y * size + x] = rank;
            }
        }
        return matrix;
    }
}
