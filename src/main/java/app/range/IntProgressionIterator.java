/*
 * Yields first, first+step, and so on until it returns end itself. nextInt stops only when the
 * value equals end exactly. After the last value, hasRemaining is false and another call throws
 * NoSuchElementException.
 */
package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    private final int step;
    private final int end;
    private boolean hasRemaining;
    private int next;

    public IntProgressionIterator(int first, int end2, int step) {
        this.step = step;
        this.end = end2;
        boolean z = true;
        // The progression is empty when it runs away from end. For example, first 5, end 1 and
        // step 2 yield nothing, while first 1, end 7 and step 3 yield 1, 4, 7.
        if (step > 0 ? first > end2 : first < end2) {
            z = false;
        }
        this.hasRemaining = z;
        this.next = this.hasRemaining ? first : end2;
    }

    @Override
    public boolean hasNext() {
        return this.hasRemaining;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        if (value != this.end) {
            this.next = this.step + value;
        } else if (this.hasRemaining) {
            this.hasRemaining = false;
        } else {
            throw new NoSuchElementException();
        }
        return value;
    }
}
