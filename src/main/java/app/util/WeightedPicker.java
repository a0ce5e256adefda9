package app.util;

import app.net.callback.Weighted;

import java.util.List;
import java.util.Random;

import org.jetbrains.annotations.Nullable;

public final class WeightedPicker {
    // Picks an element at random, each with a chance proportional to its (non-negative) weight
    @Nullable
    public static final <T extends Weighted> T pickWeighted(@Nullable final List<? extends T> list) {
        // A null list fails here even though it is marked nullable; an empty list returns null.
        if (!list.isEmpty()) {
            final int size = list.size();
            final int[][] array = new int[size][];
            for (int i = 0; i < size; ++i) {
                array[i] = new int[2];
            }
            // Each slot keeps its original index and the running total of weights, with negative
            // weights counted as zero.
            int total = 0;
            for (int j = 0; j < size; ++j) {
                int weight = list.get(j).weight();
                if (weight < 0) {
                    weight = 0;
                }
                total += weight;
                array[j][0] = j;
                array[j][1] = total;
            }
            // The draw is 0..total-1. For weights 2,3: totals are 2,5, so draws 0-1 pick the
            // first element (2 of 5) and 2-4 pick the second. If all weights are zero, the draw
            // is 0 and the first element is picked.
            final int draw = total > 0 ? new Random().nextInt(total) : 0;
            int k = 0;
            while (true) {
                T picked;
                if (k < size) {
                    if (draw < array[k][1]) {
                        picked = list.get(array[k][0]);
                    }
                    else {
                        ++k;
                        continue;
                    }
                }
                else {
                    // Reached only when all weights are zero.
                    picked = list.get(0);
                }
                return picked;
            }
        }
        return null;
    }

    public static final WeightedPicker INSTANCE;
    public static final Random random;

    static {
        INSTANCE = null;
        random = new Random();
    }
}
