/*
 * Sends a generic combat session status to the client: ability and phase names, session id, role,
 * a progress fraction, duration and cooldown ticks and an active flag. encode truncates the
 * strings to the limits the reader uses and clamps the numbers, and the record goes to
 * ChampionsCombatClientState.acceptGeneric on the main thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsCombatClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ChampionsCombatSessionS2C(
        String ability, String phase, UUID sessionId, String role,
        float progress, int durationTicks, int cooldownTicks, boolean active) {

    /**
     * String limits 96, 48 and 16 match encode's truncation; the numeric fields are not clamped
     * again on read.
     */
    public ChampionsCombatSessionS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(96), buffer.m_130136_(48), buffer.m_130259_(),
                buffer.m_130136_(16), buffer.readFloat(), buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean());
    }

    public static void encode(ChampionsCombatSessionS2C message, FriendlyByteBuf buffer) {
        buffer.m_130072_(safe(message.ability, 96), 96);
        buffer.m_130072_(safe(message.phase, 48), 48);
        buffer.m_130077_(message.sessionId == null ? new UUID(0L, 0L) : message.sessionId);
        buffer.m_130072_(safe(message.role, 16), 16);
        // Progress is a 0..1 fraction: NaN or infinity becomes 0 and 1.3 becomes 1.
        buffer.writeFloat(Float.isFinite(message.progress) ? Math.max(0f, Math.min(1f, message.progress)) : 0f);
        // Duration and cooldown are floored at 0 and capped at 72_000 ticks.
        buffer.m_130130_(Math.max(0, Math.min(72_000, message.durationTicks)));
        buffer.m_130130_(Math.max(0, Math.min(72_000, message.cooldownTicks)));
        buffer.writeBoolean(message.active);
    }

    public static void handle(ChampionsCombatSessionS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ChampionsCombatClientState.acceptGeneric(message));
        context.setPacketHandled(true);
    }

    /**
     * Null becomes empty and longer strings keep only their first maximum characters, so a
     * 100-character ability is cut to 96 and fits the limit passed alongside it.
     */
    private static String safe(String value, int maximum) {
        String safe = value == null ? "" : value;
        return safe.length() <= maximum ? safe : safe.substring(0, maximum);
    }
}
