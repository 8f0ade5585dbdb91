/*
 * Pairs a score with label and value strings and orders items by ascending score, so a sort puts
 * the lowest score first.
 */
package com.calvidor.adsdk;

final class ScoredItem implements Comparable {
    protected double score = 0.0d;
    protected String label = null;
    protected String value = null;

    @Override
    public final String toString() {
        return new StringBuilder().append(this.score).append(":").append(this.label).append(":").append(this.value).toString();
    }

    @Override
    public final int compareTo(Object arg0) {
        // A non-ScoredItem argument throws ClassCastException; equal scores compare as 0.
        ScoredItem item = (ScoredItem) arg0;
        if (this.score > item.score) {
            return 1;
        }
        if (this.score < item.score) {
            return -1;
        }
        return 0;
    }
}
