/*
 * Announces a combat interaction between two entities to the client: its kind, current phase, a
 * duration and a session id. Its Kind and Phase enums are also used by ChampionsCombatProgressS2C,
 * and their ordinals are what goes on the wire. The decoded record goes to
 * ChampionsCombatClientState.accept on the main thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsCombatClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ChampionsCombatStateS2C(int firstEntityId, int secondEntityId,
                                      Kind kind, Phase phase, int durationTicks, UUID sessionId) {
    /**
     * Kind is sent as its ordinal; FLOW (0) is both the encoding for null and the decode fallback.
     */
    public enum Kind {FLOW, GRAB, DASH_CLASH, SUPER_DASH, COMBAT_BURST, MELEE_CLASH, FOLLOW_UP}

    /**
     * Phase travels as a one-byte ordinal, END being 9; inserting or reordering constants shifts
     * the meaning of byte values for this packet and ChampionsCombatProgressS2C alike.
     */
    public enum Phase {
        START, APPROACH, RESPONSE, EXCHANGE, FINISHER, RECOVERY, HOLD, THROW, REJECTED, END,
        IMPACT, CONTEST, RESOLUTION, PURSUIT_WINDOW,
        FOLLOWUP_STRIKE, FOLLOWUP_TRAVEL, FOLLOWUP_END,
        COUNTER_WINDOW
    }

    /**
     * Without a session id, new UUID(0L, 0L) is used.
     */
    public ChampionsCombatStateS2C(int firstEntityId, int secondEntityId,
                                   Kind kind, Phase phase, int durationTicks) {
        this(firstEntityId, secondEntityId, kind, phase, durationTicks, new UUID(0L, 0L));
    }

    /**
     * Unknown enum bytes become FLOW and END; duration is taken as received, with no clamp on this
     * side.
     */
    public ChampionsCombatStateS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130242_(),
                enumAt(Kind.values(), buffer.readUnsignedByte(), Kind.FLOW),
                enumAt(Phase.values(), buffer.readUnsignedByte(), Phase.END),
                buffer.m_130242_(), buffer.m_130259_());
    }

    public static void encode(ChampionsCombatStateS2C message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.firstEntityId);
        buffer.m_130130_(message.secondEntityId);
        buffer.writeByte(message.kind == null ? 0 : message.kind.ordinal());
        buffer.writeByte(message.phase == null ? Phase.END.ordinal() : message.phase.ordinal());
        // Duration is limited to 0..1200 ticks, so 1500 goes out as 1200 and -5 as 0.
        buffer.m_130130_(Math.max(0, Math.min(1200, message.durationTicks)));
        buffer.m_130077_(message.sessionId == null ? new UUID(0L, 0L) : message.sessionId);
    }

    public static void handle(ChampionsCombatStateS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ChampionsCombatClientState.accept(message));
        context.setPacketHandled(true);
    }

    private static <T> T enumAt(T[] values, int index, T fallback) {
        return index >= 0 && index < values.length ? values[index] : fallback;
    }
}
