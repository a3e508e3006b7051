package com.dragonminez.common.network.C2S;

import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.server.events.players.combat.DashHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A dash press: the steering input (x strafe, right positive; z forward, forward positive),
 * whether it asks for the second dash of a pair, and the client's encoded dash kind (0 for a
 * plain dash). Combat routes (rush, vanish, buffered follow-ups) take the press first; a press
 * they leave is an ordinary dash.
 */
public class DashC2S {
    /** Arrival (System.nanoTime()) of the dash being handled on the server thread; 0 outside one. */
    private static long current;

    private final float x;
    private final float z;
    private final boolean doubleDash;
    private final int type;
    private long arrivalNs;

    public DashC2S(float x, float z, boolean doubleDash) {
        this(x, z, doubleDash, 0);
    }

    public DashC2S(float x, float z, boolean doubleDash, int type) {
        this.x = x;
        this.z = z;
        this.doubleDash = doubleDash;
        this.type = type;
    }

    /**
     * When the dash being handled arrived (System.nanoTime()), so that a dodge is judged by its
     * arrival rather than by the tick that handles it; 0 outside the handling of a dash.
     */
    public static long chegadaAtual() {
        return current;
    }

    /**
     * The write order must match the read order in decode.
     */
    public static void encode(DashC2S msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.x);
        buf.writeFloat(msg.z);
        buf.writeBoolean(msg.doubleDash);
        buf.writeInt(msg.type);
    }

    public static DashC2S decode(FriendlyByteBuf buf) {
        DashC2S msg = new DashC2S(buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readInt());
        msg.arrivalNs = System.nanoTime();
        return msg;
    }

    public static void handle(DashC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A non-finite input is no direction at all.
            if (player == null || !Float.isFinite(msg.x) || !Float.isFinite(msg.z)) return;
            current = msg.arrivalNs;
            try {
                ChampionsCombatService.DashIntentResult result = ChampionsCombatService.handleDashIntent(player, msg.x, msg.z);
                if (result == null || !result.claimsInput()) {
                    DashHandler.handleDash(player, msg.x, msg.z, msg.doubleDash, msg.type);
                }
            } finally {
                current = 0L;
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
