/*
 * Holds a single byte identifier constant in a non-instantiable holder.
 */
package com.dragonminez.champions.sagasuper.navio;

public final class NavioIds {

    public static final byte ESFERAS = 21;

    private NavioIds() {}
}
