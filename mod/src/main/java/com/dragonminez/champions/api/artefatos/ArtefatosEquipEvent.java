/*
 * Forge event describing an artifact equipment change: the server player, the slot, the values
 * before and after, and the cause. The constructor replaces null strings with "", so the string
 * getters never return null. The player is stored without a null check.
 */
package com.dragonminez.champions.api.artefatos;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class ArtefatosEquipEvent extends Event {
    private final ServerPlayer player;
    private final String slot;
    private final String antes;
    private final String depois;
    private final String causa;

    public ArtefatosEquipEvent(ServerPlayer player, String slot, String antes, String depois, String causa) {
        this.player = player;
        this.slot = slot == null ? "" : slot;
        this.antes = antes == null ? "" : antes;
        this.depois = depois == null ? "" : depois;
        this.causa = causa == null ? "" : causa;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public String getSlot() {
        return slot;
    }

    public String getAntes() {
        return antes;
    }

    public String getDepois() {
        return depois;
    }

    public String getCausa() {
        return causa;
    }
}
