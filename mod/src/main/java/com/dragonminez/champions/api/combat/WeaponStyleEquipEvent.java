/*
 * Cancelable Forge event describing a change to a player's two equipped style slots, with the old
 * and new ids for slots A and B and a cause string.
 */
package com.dragonminez.champions.api.combat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class WeaponStyleEquipEvent extends Event {
    private final ServerPlayer player;
    private final String oldA;
    private final String oldB;
    private final String newA;
    private final String newB;
    private final String cause;

    /**
     * Every string argument is null-normalized to the empty string, so listeners cannot tell a
     * null slot from an empty one; the player is stored as given.
     */
    public WeaponStyleEquipEvent(ServerPlayer player, String oldA, String oldB,
                                 String newA, String newB, String cause) {
        this.player = player;
        this.oldA = oldA == null ? "" : oldA; this.oldB = oldB == null ? "" : oldB;
        this.newA = newA == null ? "" : newA; this.newB = newB == null ? "" : newB;
        this.cause = cause == null ? "" : cause;
    }
    public ServerPlayer getPlayer() { return player; }
    public String getOldA() { return oldA; }
    public String getOldB() { return oldB; }
    public String getNewA() { return newA; }
    public String getNewB() { return newB; }
    public String getCause() { return cause; }
}
