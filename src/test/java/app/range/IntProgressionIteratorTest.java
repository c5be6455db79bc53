/*
 * Checks that IntProgressionIterator counts from start by step and includes the end when a step
 * lands on it exactly, going up or down. It must yield nothing when the step points away from the
 * end and throw NoSuchElementException once exhausted. The range helpers withStep and coerceIn are
 * checked the same way.
 */
package app.range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class IntProgressionIteratorTest {

    @Test
    public void walksItsStepsUpAndDown() {
        // 1, 4, 7: the last step lands exactly on the end, so 7 is included.
        IntProgressionIterator up = new IntProgressionIterator(1, 7, 3);
        assertEquals(Arrays.asList(1, 4, 7), drain(up));
        try {
            up.nextInt();
            // Reached only if nextInt returns a value past the end instead of throwing.
            throw new AssertionError("no element after the end");
        } catch (NoSuchElementException expected) {
        }
        assertEquals(Arrays.asList(5, 3, 1), drain(new IntProgressionIterator(5, 1, -2)));
        // Start 3 is above end 1 and the step is positive, so there is no first element.
        assertFalse(new IntProgressionIterator(3, 1, 1).hasNext());
        // 1 to 10 by 3 gives 1, 4, 7, 10; 10 is reached exactly and kept.
        assertEquals(Arrays.asList(1, 4, 7, 10),
                drain(RangeFunctionsKt.withStep(RangeFunctionsKt.intRangeTo(1, 10), 3).iterator()));
        // 9 lies above the upper bound 5, so it is clamped to 5.
        assertEquals(5, RangeFunctionsKt.coerceIn(9, 0, 5));
    }

    private static List<Integer> drain(Iterator<Integer> it) {
        List<Integer> out = new ArrayList<>();
        while (it.hasNext()) out.add(it.next());
        return out;
    }
}
