/*
 * Carries a client's tap request to the server: the locked target's entity id, where -1 means
 * none, and an optional UUID. On receipt it calls CombatITService.toquePacote on the server thread
 * with the sending player.
 */
package com.dragonminez.champions.combat.it.net;

import com.dragonminez.champions.combat.it.CombatITService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class CombatITTapC2S {

    public final int alvoTravado;
    public final UUID travadoDmz;

    public CombatITTapC2S(int alvoTravado) {
        this(alvoTravado, null);
    }

    public CombatITTapC2S(int alvoTravado, UUID travadoDmz) {
        // Ids below -1 are raised to -1, so any negative value is treated as no target.
        this.alvoTravado = Math.max(-1, alvoTravado);
        this.travadoDmz = travadoDmz;
    }

    public CombatITTapC2S(FriendlyByteBuf buf) {
        this.alvoTravado = buf.m_130242_() - 1;
        // The boolean prefix tells whether a UUID follows. It mirrors encode, which writes the
        // UUID only when it is present.
        this.travadoDmz = buf.readBoolean() ? buf.m_130259_() : null;
    }

    public int alvoTravado() {
        return alvoTravado;
    }

    public UUID travadoDmz() {
        return travadoDmz;
    }

    public static void encode(CombatITTapC2S msg, FriendlyByteBuf buf) {
        // Shifted by one so that -1 (no target) fits in an unsigned varint
        buf.m_130130_(Math.max(0, msg.alvoTravado + 1));
        buf.writeBoolean(msg.travadoDmz != null);
        if (msg.travadoDmz != null) {
            buf.m_130077_(msg.travadoDmz);
        }
    }

    /**
     * Runs on the receiving server, so no client-side guard is needed. The sender is read inside
     * the queued work.
     */
    public static void handle(CombatITTapC2S msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() ->
                CombatITService.toquePacote(ctx.getSender(), msg.alvoTravado, msg.travadoDmz));
        ctx.setPacketHandled(true);
    }
}
