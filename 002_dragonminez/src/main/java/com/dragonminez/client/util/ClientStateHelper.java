package com.dragonminez.client.util;

/** Client-side flags the server's scenes set: whether Porunga has been summoned and is present. */
public final class ClientStateHelper {
	/** Set while Porunga is summoned on Namek; the Namek sky effects step aside then. */
	public static boolean isPorungaActive;

	private ClientStateHelper() {
	}
}
