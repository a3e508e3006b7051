/*
 * Sends combat progress counters to the client: the session, two entity ids, kind and phase from
 * ChampionsCombatStateS2C's enums, three values with a maximum, strikes remaining, escapes
 * required, remaining ticks and a prompt key. encode and the buffer constructor apply the same
 * clamps, so values stay in range whichever side produced them. The record goes to
 * ChampionsCombatClientState.acceptProgress on the main thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsCombatClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ChampionsCombatProgressS2C(
        UUID sessionId, int firstEntityId, int secondEntityId, ChampionsCombatStateS2C.Kind kind,
        ChampionsCombatStateS2C.Phase phase, int firstValue, int secondValue, int maximum,
        int strikesRemaining, int escapeRequired, int remainingTicks, int promptKey) {

    /**
     * Upper bound for remainingTicks on both write and read.
     */
    private static final int MAX_TICKS = 1_200;

    /**
     * Decoding repeats encode's clamps: firstValue, secondValue and maximum 0..64, strikes 0..4,
     * escapes 0..16, ticks 0..MAX_TICKS, promptKey -1..3; a received strikesRemaining of 7 becomes
     * 4 and a promptKey of -5 becomes -1.
     */
    public ChampionsCombatProgressS2C(FriendlyByteBuf buffer) {
        // Kind and Phase ordinals come from ChampionsCombatStateS2C, so reordering those enums
        // changes this packet too; unknown bytes fall back to GRAB and END, the defaults encode
        // uses for null.
        this(readUuid(buffer), buffer.m_130242_(), buffer.m_130242_(),
                enumAt(ChampionsCombatStateS2C.Kind.values(), buffer.readUnsignedByte(), ChampionsCombatStateS2C.Kind.GRAB),
                enumAt(ChampionsCombatStateS2C.Phase.values(), buffer.readUnsignedByte(), ChampionsCombatStateS2C.Phase.END),
                clamp(buffer.m_130242_(), 0, 64), clamp(buffer.m_130242_(), 0, 64), clamp(buffer.m_130242_(), 0, 64),
                clamp(buffer.m_130242_(), 0, 4), clamp(buffer.m_130242_(), 0, 16), clamp(buffer.m_130242_(), 0, MAX_TICKS),
                clamp(buffer.m_130242_(), -1, 3));
    }

    public static void encode(ChampionsCombatProgressS2C message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.sessionId == null ? new UUID(0L, 0L) : message.sessionId);
        // Entity ids are written unclamped, unlike the counters below.
        buffer.m_130130_(message.firstEntityId); buffer.m_130130_(message.secondEntityId);
        buffer.writeByte(message.kind == null ? ChampionsCombatStateS2C.Kind.GRAB.ordinal() : message.kind.ordinal());
        buffer.writeByte(message.phase == null ? ChampionsCombatStateS2C.Phase.END.ordinal() : message.phase.ordinal());
        buffer.m_130130_(clamp(message.firstValue, 0, 64));
        buffer.m_130130_(clamp(message.secondValue, 0, 64));
        buffer.m_130130_(clamp(message.maximum, 0, 64));
        buffer.m_130130_(clamp(message.strikesRemaining, 0, 4));
        buffer.m_130130_(clamp(message.escapeRequired, 0, 16));
        buffer.m_130130_(clamp(message.remainingTicks, 0, MAX_TICKS));
        buffer.m_130130_(clamp(message.promptKey, -1, 3));
    }

    public static void handle(ChampionsCombatProgressS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ChampionsCombatClientState.acceptProgress(message));
        context.setPacketHandled(true);
    }

    /**
     * A RuntimeException while reading the UUID is caught and yields new UUID(0L, 0L), and
     * decoding continues with the remaining fields.
     */
    private static UUID readUuid(FriendlyByteBuf buffer) { try { return buffer.m_130259_(); } catch (RuntimeException ignored) { return new UUID(0L, 0L); } }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static <T> T enumAt(T[] values, int index, T fallback) { return index >= 0 && index < values.length ? values[index] : fallback; }
}
