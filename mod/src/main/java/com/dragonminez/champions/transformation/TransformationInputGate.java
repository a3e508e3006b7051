package com.dragonminez.champions.transformation;

/** Aceita apenas entradas com número maior que a última consumida. */
public final class TransformationInputGate {
    private long consumed;

    /**
     * Strictly increasing, so repeated or older inputs are rejected. Because consumed starts at 0,
     * zero and negative inputs are never accepted.
     */
    public boolean consume(long input) {
        if (input <= consumed) {
            return false;
        }
        consumed = input;
        return true;
    }

    /**
     * After reset, any positive input is accepted again.
     */
    public void reset() {
        consumed = 0;
    }
}
