/*
 * Holds up to 63 flags in one long, addressed by 1-based positions: position n maps to bit n-1, so
 * setBit(3) ORs in 4 and isBitSet(3) then returns true. setBit returns this, so calls can be
 * chained.
 */
package com.sylavex;

public final class BitMask {
    public long bits;

    public BitMask(long initialValue) {
        this.bits = initialValue;
    }

    public BitMask() {
        this.bits = 0L;
    }

    private void clear() { this.bits = 0L; }
    public final long getBits() {
        return this.bits;
    }

    public final BitMask setBit(int group) throws IndexOutOfBoundsException {
        if (group > 0 && group <= 63) {
            // Shift binds looser than subtraction, so this is 1L << (group - 1); position 63
            // reaches bit 62, and the sign bit is never set here.
            this.bits |= 1L << group - 1;
            return this;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    private BitMask clearBit(int group) throws IndexOutOfBoundsException {
        if (group > 0 && group <= 63) {
            this.bits &= ~(1L << group - 1);
            return this;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public final boolean isBitSet(int bit) throws IndexOutOfBoundsException {
        if (bit >= 0 && bit <= 63) {
            // Position 0 is accepted but always reported as unset.
            return bit == 0 ? false : (this.bits & 1L << bit - 1) != 0L;
        } else {
            throw new IndexOutOfBoundsException(Integer.toString(bit));
        }
    }

    private boolean containsAll(BitMask other) {
        // True when every bit set in other is also set here; an other with no bits set always
        // passes.
        return (this.bits & other.bits) == other.bits;
    }
}
