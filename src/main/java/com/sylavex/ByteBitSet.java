/*
 * Stores flags for TransactionDecision values in a fixed 20-byte array, where a decision's group
 * picks byte group-1 and its priority from 1 to 8 picks bit priority-1. The array can be loaded
 * from hex and written back to hex through HexCodec. getFlags and the iterator list the decisions
 * whose bits are set, in the order cloneValues returns them.
 */
package com.sylavex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ByteBitSet implements Iterable<TransactionDecision> {
    /**
     * Always 20 bytes, so valid groups are 1 through 20; any other group makes the array access
     * throw ArrayIndexOutOfBoundsException.
     */
    private byte[] bytes = new byte[20];

    public ByteBitSet(String hex) {
        byte[] decoded = HexCodec.decode(hex);
        // Decoded bytes fill from index 0, and any bytes after them stay zero; more than 20
        // decoded bytes make arraycopy throw.
        System.arraycopy(decoded, 0, this.bytes, 0, decoded.length);
    }

    public ByteBitSet() {
    }

    @Override
    public final String toString() {
        // Encodes all 20 bytes, trailing zeros included, so the hex string always has the same
        // length.
        return HexCodec.encode(this.bytes);
    }

    public final void setFlag(TransactionDecision flag) {
        // Example: group 2 with priority 3 ORs 4 into bytes[1]. Priorities outside 1–8 change
        // nothing.
        switch(flag.priority) {
            case 1:
                bytes[flag.group - 1] = (byte)(bytes[flag.group - 1] | 1);
                break;
            case 2:
                bytes[flag.group - 1] = (byte)(bytes[flag.group - 1] | 2);
                break;
            case 3:
                bytes[flag.group - 1] = (byte)(bytes[flag.group - 1] | 4);
                break;
            case 4:
                bytes[flag.group - 1] = (byte)(bytes[flag.group - 1] | 8);
                break;
            case 5:
                bytes[flag.group - 1] = (byte)(bytes[flag.group - 1] | 16);
                break;
            case 6:
                bytes[flag.group - 1] = (byte)(bytes[flag.group - 1] | 32);
                break;
            case 7:
                bytes[flag.group - 1] = (byte)(bytes[flag.group - 1] | 64);
                break;
            case 8:
                bytes[flag.group - 1] = (byte)(bytes[flag.group - 1] | 128);

            default:
        }
    }

    public final void clearFlag(TransactionDecision flag) {
        // Each mask is the complement of the bit that setFlag sets (-2 is ~1, -5 is ~4, and 127
        // clears the top bit), so the other seven bits keep their values; priorities outside 1–8
        // change nothing.
        switch(flag.priority) {
            case 1:
                this.bytes[flag.group - 1] = (byte)(this.bytes[flag.group - 1] & -2);
                break;
            case 2:
                this.bytes[flag.group - 1] = (byte)(this.bytes[flag.group - 1] & -3);
                break;
            case 3:
                this.bytes[flag.group - 1] = (byte)(this.bytes[flag.group - 1] & -5);
                break;
            case 4:
                this.bytes[flag.group - 1] = (byte)(this.bytes[flag.group - 1] & -9);
                break;
            case 5:
                this.bytes[flag.group - 1] = (byte)(this.bytes[flag.group - 1] & -17);
                break;
            case 6:
                this.bytes[flag.group - 1] = (byte)(this.bytes[flag.group - 1] & -33);
                break;
            case 7:
                this.bytes[flag.group - 1] = (byte)(this.bytes[flag.group - 1] & -65);
                break;
            case 8:
                this.bytes[flag.group - 1] = (byte)(this.bytes[flag.group - 1] & 127);
        }

    }

    public final boolean isFlagSet(TransactionDecision flag) {
        boolean isSet;
        // Priority 8 and any value outside 1–7 both test the top bit, 128.
        switch(flag.priority) {
            case 1:
                isSet = (this.bytes[flag.group - 1] & 1) != 0;
                break;
            case 2:
                isSet = (this.bytes[flag.group - 1] & 2) != 0;
                break;
            case 3:
                isSet = (this.bytes[flag.group - 1] & 4) != 0;
                break;
            case 4:
                isSet = (this.bytes[flag.group - 1] & 8) != 0;
                break;
            case 5:
                isSet = (this.bytes[flag.group - 1] & 16) != 0;
                break;
            case 6:
                isSet = (this.bytes[flag.group - 1] & 32) != 0;
                break;
            case 7:
                isSet = (this.bytes[flag.group - 1] & 64) != 0;
                break;
            default:
                isSet = (this.bytes[flag.group - 1] & 128) != 0;
        }

        return isSet;
    }

    public final List<TransactionDecision> getFlags() {
        List<TransactionDecision> flags = new ArrayList<TransactionDecision>();
        TransactionDecision[] values;
        // Every known decision is tested in turn, so the result follows the order of cloneValues,
        // not the order of the bytes.
        int count = (values = TransactionDecision.cloneValues()).length;

        for(int i = 0; i < count; ++i) {
            TransactionDecision decision = values[i];
            if (isFlagSet(decision)) {
                flags.add(decision);
            }
        }

        return flags;
    }

    /**
     * The iterator works on a list taken when it is created, so later changes to this set do not
     * show up in it.
     */
    public final Iterator<TransactionDecision> iterator() { return new FlagIterator<TransactionDecision>(this); }
}
