/*
 * Base of all filters: an optional boost, plus an accept method that double-dispatches to the
 * matching FilterVisitor overload.
 */
package kd.ai.vdb;

public abstract class Filter {
    /** Negative means unset. */
    private float boost = -1.0f;

    public float getBoost() {
        return boost;
    }

    public Filter setBoost(float boost) {
        this.boost = boost;
        return this;
    }

    public abstract <T> T accept(FilterVisitor<T> visitor);
}
