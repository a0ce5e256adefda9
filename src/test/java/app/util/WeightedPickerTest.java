/*
 * Tests WeightedPicker.pickWeighted: picks in proportion to positive weights, zero and negative
 * weights never chosen while some item has weight, and the fallbacks for an all-zero list and an
 * empty one.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.net.callback.Weighted;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class WeightedPickerTest {
    static final class Item implements Weighted {
        final int weight;

        Item(int weight) {
            this.weight = weight;
        }

        @Override
        public int weight() {
            return weight;
        }
    }

    @Test
    public void picksInProportionToWeight() {
        Item light = new Item(1), heavy = new Item(3);
        List<Item> items = Arrays.asList(light, heavy);
        int heavyPicks = 0;
        // Weights 1 and 3 give the heavy item a 3/4 share, so about 3000 of 4000 draws are
        // expected. The assertion allows 200 either way.
        for (int i = 0; i < 4000; i++) {
            if (WeightedPicker.pickWeighted(items) == heavy) heavyPicks++;
        }
        // three in four, well within the spread of 4000 draws
        assertEquals(3000, heavyPicks, 200);
    }

    @Test
    public void weightZeroIsNeverPickedWhileAnotherHasWeight() {
        // Weights 0 and -4 both count as no weight, so all 500 draws must return the item with
        // weight 5.
        Item zero = new Item(0), negative = new Item(-4), five = new Item(5);
        List<Item> items = Arrays.asList(zero, negative, five);
        for (int i = 0; i < 500; i++) {
            assertSame(five, WeightedPicker.pickWeighted(items));
        }
    }

    @Test
    public void allZeroGivesTheFirstAndEmptyGivesNull() {
        Item first = new Item(0);
        // When no item has positive weight, the first item in the list is returned.
        assertSame(first, WeightedPicker.pickWeighted(Arrays.asList(first, new Item(0))));
        // An empty list gives null.
        assertNull(WeightedPicker.pickWeighted(Collections.<Item>emptyList()));
    }
}
