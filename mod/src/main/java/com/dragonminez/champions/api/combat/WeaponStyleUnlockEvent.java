/*
 * Cancelable Forge event describing a style unlock for a player, with the style id and a source
 * string.
 */
package com.dragonminez.champions.api.combat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class WeaponStyleUnlockEvent extends Event {
    private final ServerPlayer player;
    private final String style;
    private final String source;

    /**
     * A null style or source becomes the empty string.
     */
    public WeaponStyleUnlockEvent(ServerPlayer player, String style, String source) {
        this.player = player; this.style = style == null ? "" : style; this.source = source == null ? "" : source;
    }
    public ServerPlayer getPlayer() { return player; }
    public String getStyle() { return style; }
    public String getSource() { return source; }
}
