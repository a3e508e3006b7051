/*
 * Forge event describing an artifact set passive firing: the player, the target, the set, the
 * passive, a phase byte and a value string. Null strings become "", while the player and target
 * are stored as given and may be null.
 */
package com.dragonminez.champions.api.artefatos;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public class ArtefatosProcEvent extends Event {
    private final ServerPlayer player;
    private final LivingEntity alvo;
    private final String conjunto;
    private final String passiva;
    private final String valor;
    private final byte fase;

    /**
     * Takes fase before valor, which is the reverse of the field order, so callers must pass the
     * byte before the value string.
     */
    public ArtefatosProcEvent(ServerPlayer player, LivingEntity alvo, String conjunto, String passiva, byte fase,
            String valor) {
        this.player = player;
        this.alvo = alvo;
        this.conjunto = conjunto == null ? "" : conjunto;
        this.passiva = passiva == null ? "" : passiva;
        this.fase = fase;
        this.valor = valor == null ? "" : valor;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public LivingEntity getAlvo() {
        return alvo;
    }

    public String getConjunto() {
        return conjunto;
    }

    public String getPassiva() {
        return passiva;
    }

    public byte getFase() {
        return fase;
    }

    public String getValor() {
        return valor;
    }
}
