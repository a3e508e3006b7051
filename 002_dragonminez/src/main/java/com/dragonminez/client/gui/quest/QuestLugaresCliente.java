package com.dragonminez.client.gui.quest;

/**
 * Client side of the quest places: whether the server this client plays on has Beerus' planet
 * open, as the server last reported it (false until it does, and again after leaving).
 */
public final class QuestLugaresCliente {
	private static volatile boolean planetaNoServidor;

	private QuestLugaresCliente() {
	}

	public static boolean planetaNoServidor() {
		return planetaNoServidor;
	}

	/** What the server reported about Beerus' planet. */
	public static void setPlanetaNoServidor(boolean open) {
		planetaNoServidor = open;
	}
}
