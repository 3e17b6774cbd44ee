/*
 * Static helpers shared by the game: a seeded random source, resource probing, a gradient fill,
 * percentages, an integer square root and an in-place quicksort of int rows. The sort routines
 * share static scan indices, a temporary row and comparison and swap counters, so they keep state
 * between calls.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class MathUtil {

    private static Random random = new Random();
    private static long compareCount = 0L;
    private static long swapCount = 0L;
    private static int scanLeft = 0;
    private static int scanRight = 0;
    private static int[] temp = null;

    public static void setSeed(int seedInt) {
        random.setSeed(seedInt);
    }

    /**
     * The range includes both ends: min 3 and max 5 give 3 plus a remainder modulo 3, so 3, 4 or
     * 5.
     */
    public static int randomInRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max + 1 - min);
    }

    /**
     * Opening the stream is the test; it is closed at once, and a failure to close still counts as
     * found.
     */
    public static boolean resourceExists(String path) {
        InputStream stream = GameCanvas.getMidlet().getClass().getResourceAsStream(path);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Colours are 0xRRGGBB; each band interpolates from the first colour at the top toward colorB.
     * Bands are 4 pixels tall, or 1 under a height of 10, so the last band may spill past
     * height.
     */
    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int colorA, int colorB) {
        int redA = colorA >> 16 & 255;
        int greenA = colorA >> 8 & 255;
        int blueA = colorA & 255;
        int redB = colorB >> 16 & 255;
        int greenB = colorB >> 8 & 255;
        int blueB = colorB & 255;
        int step = 4;
        if (height < 10) {
            step = 1;
        }

        // A height of zero or less draws nothing, which also avoids division by zero.
        for (int offset = 0; offset < height; offset += step) {
            graphics.setColor(redA + (redB - redA) * offset / height, greenA + (greenB - greenA) * offset / height, blueA + (blueB - blueA) * offset / height);
            graphics.fillRect(x, y + offset, width, step);
        }

    }

    /**
     * Integer division truncates, so 33 percent of 10 gives 3.
     */
    public static int percentOf(int percent, int total) {
        return percent * total / 100;
    }

    public static int isqrt(int value) {
        if (GameEngine.floatSupported) {
            return (int) Math.sqrt(value);
        } else {
            // Bitwise integer square root for devices without floating point.
            int remainder = value;
            int limit = value;
            int root = 0;
            int bit;

            // Finds the highest power of four not above value, starting from 1 << 30.
            for (bit = 1 << 30; bit > limit; bit >>= 2) {
            }

            // For value 10, bit 4 takes 4 and leaves 6, then bit 1 takes 5 and leaves 1, and the
            // root comes out as 3.
            while (bit != 0) {
                if (remainder >= root + bit) {
                    remainder -= root + bit;
                    root += bit << 1;
                }

                root >>= 1;
                bit >>= 2;
            }

            return root;
        }
    }

    /**
     * Sorts the rows in place in ascending order of element 0; no other element is compared.
     */
    public static void sort(int[][] array) {
        quicksort(array, 0, array.length - 1);
    }

    // Sorts rows by their first element, using the last row of the range as pivot.
    private static void quicksort(int[][] array, int low, int high) {
        if (high > low) {
            int pivot = high;
            int[][] rows = array;
            scanLeft = low - 1;
            scanRight = pivot;

            while (true) {
                while (lessThan(rows[++scanLeft], rows[pivot])) {
                }

                // The downward scan stops at low, so it cannot run below the range.
                while (lessThan(rows[pivot], rows[--scanRight]) && scanRight != low) {
                }

                // When the scans cross, the pivot row moves to scanLeft and each side is sorted
                // recursively.
                if (scanLeft >= scanRight) {
                    swap(rows, scanLeft, pivot);
                    quicksort(array, low, scanLeft - 1);
                    quicksort(array, scanLeft + 1, high);
                    return;
                }

                swap(rows, scanLeft, scanRight);
            }
        }
    }

    private static boolean lessThan(int[] first, int[] second) {
        ++compareCount;
        if (first[0] < second[0]) {
            return true;
        } else {
            return false;
        }
    }

    private static void swap(int[][] array, int i, int j) {
        ++swapCount;
        temp = array[i];
        array[i] = array[j];
        array[j] = temp;
    }
}
