/*
 * Holds two longs in volatile fields, so a write by one thread is visible to readers on others,
 * and compares pairs by value.
 */
package driven.common.util;

/**
 *
 * Simple object to bin 2 longs together for thread updating
 * 
 */
public class LongPair {
    volatile long lhs;
    volatile long rhs;

    public LongPair(long lhs, long rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public void setLhs(long newLhs) {
        lhs = newLhs;
    }

    public long getLhs() {
        return lhs;
    }

    public void setRhs(long newRhs) {
        rhs = newRhs;
    }

    public long getRhs() {
        return rhs;
    }

    /**
     * The two writes are separate, so a concurrent reader can see the new lhs together with the
     * old rhs.
     */
    public void update(long newLhs, long newRhs) {
        lhs = newLhs;
        rhs = newRhs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LongPair longPair = (LongPair) o;
        if (lhs != longPair.lhs) return false;
        return rhs == longPair.rhs;
    }

    @Override
    public int hashCode() {
        // Folds each long's high 32 bits onto its low 32 bits and combines the two with the usual
        // 31 multiplier, consistent with equals comparing both fields.
        int result = (int) (lhs ^ (lhs >>> 32));
        result = 31 * result + (int) (rhs ^ (rhs >>> 32));
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Pair{");
        sb.append("lhs=").append(lhs);
        sb.append(", rhs=").append(rhs);
        sb.append('}');
        return sb.toString();
    }
}
