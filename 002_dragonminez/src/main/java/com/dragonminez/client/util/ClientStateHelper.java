package com.dragonminez.client.util;

/** Marcas do lado do cliente: se o Porunga foi invocado e está presente. */
public final class ClientStateHelper {
    /**
     * Whether Porunga is summoned on Namek, when the Namek sky effects step aside. No message or
     * scene sets it, so it stays false.
     */
    public static boolean isPorungaActive;

    private ClientStateHelper() {
    }
}
