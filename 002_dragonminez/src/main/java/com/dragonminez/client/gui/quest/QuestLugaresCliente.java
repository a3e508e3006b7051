package com.dragonminez.client.gui.quest;

/**
 * Client side of the quest places: whether the server this client plays on has Beerus' planet
 * open. No message of the server reports it, so it stays false and the client's own state
 * (PlanetaBillsEstado) answers.
 */
public final class QuestLugaresCliente {
    private QuestLugaresCliente() {
    }

    public static boolean planetaNoServidor() {
        return false;
    }
}
