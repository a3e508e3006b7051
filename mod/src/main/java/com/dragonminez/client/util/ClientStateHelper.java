package com.dragonminez.client.util;

/** Client-side flags. */
public final class ClientStateHelper {
    /** Whether Porunga is summoned on Namek; while it is, the Namek sky effects step aside. False at start. */
    public static boolean isPorungaActive;

    private ClientStateHelper() {
    }
}
