package com.dragonminez.client.gui.quest;

/**
 * Client side of the quest places: whether the server this client plays on has Beerus' planet
 * open. It always answers false, so the client's own state (PlanetaBillsEstado) decides.
 */
public final class QuestLugaresCliente {
    private QuestLugaresCliente() {
    }

    public static boolean planetaNoServidor() {
        return false;
    }
}
