package com.dragonminez.client.util;

/** Client-side flags: whether Porunga has been summoned and is present. */
public final class ClientStateHelper {
    /**
     * Whether Porunga is summoned on Namek, when the Namek sky effects step aside. No message or
     * scene sets it, so it stays false.
     */
    public static boolean isPorungaActive;

    private ClientStateHelper() {
    }
}
