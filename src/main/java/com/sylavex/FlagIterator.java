/*
 * Walks a snapshot of the flags set in a ByteBitSet, taken once through getFlags in the
 * constructor. hasNext and next advance a single index over that list, and remove always throws.
 */
package com.sylavex;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

final class FlagIterator<T> implements Iterator<T> {
    private ByteBitSet bitSet;
    private int index;
    private List<TransactionDecision> flags;

    FlagIterator(ByteBitSet bitSet) {
        this.bitSet = bitSet;
        this.index = 0;
        this.flags = this.bitSet.getFlags();
    }

    public final boolean hasNext() { return this.index < this.flags.size(); }

    public final T next() {
        if (this.index >= this.flags.size()) {
            throw new NoSuchElementException();
        } else {
            // The cast to T is unchecked, so a T other than TransactionDecision fails only where
            // the caller uses the element.
            return (T) this.flags.get(this.index++);
        }
    }

    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
