/*
 * Tells the client how an entity approaches within a combat session: its presentation, whether the
 * approach starts, updates or stops, and a direction and speed. encode sanitises every value
 * before writing, the buffer constructor maps unknown enum bytes to fallbacks, and the decoded
 * record goes to ChampionsCombatApproachClientState.accept on the main thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsCombatApproachClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ChampionsCombatApproachStateS2C(
        int entityId, UUID sessionId, Presentation presentation, Phase phase,
        float directionX, float directionY, float directionZ, float speed) {

    /**
     * Both enums travel as one-byte ordinals, so constant order is part of the wire format.
     */
    public enum Presentation { FOLLOW_UP, COUNTER_STEP, VANISH, FLOW, GRAB, CINEMATIC_OPENING }
    public enum Phase { START, UPDATE, STOP }

    /**
     * Unknown enum bytes decode to FOLLOW_UP and STOP, the same defaults encode writes for null;
     * an unreadable phase therefore reads as a stop.
     */
    public ChampionsCombatApproachStateS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130259_(),
                enumAt(Presentation.values(), buffer.readUnsignedByte(), Presentation.FOLLOW_UP),
                enumAt(Phase.values(), buffer.readUnsignedByte(), Phase.STOP),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    public static void encode(ChampionsCombatApproachStateS2C message, FriendlyByteBuf buffer) {
        // Entity ids below -1 are sent as -1.
        buffer.m_130130_(Math.max(-1, message.entityId));
        // A null session is sent as new UUID(0L, 0L).
        buffer.m_130077_(message.sessionId == null ? new UUID(0L, 0L) : message.sessionId);
        buffer.writeByte(message.presentation == null ? 0 : message.presentation.ordinal());
        buffer.writeByte(message.phase == null ? Phase.STOP.ordinal() : message.phase.ordinal());
        // Each direction component is limited to -1..1 and non-finite values become 0, so 1.7 goes
        // out as 1 and NaN as 0; the vector is not renormalised afterwards.
        buffer.writeFloat(finite(message.directionX) ? clamp(message.directionX, -1f, 1f) : 0f);
        buffer.writeFloat(finite(message.directionY) ? clamp(message.directionY, -1f, 1f) : 0f);
        buffer.writeFloat(finite(message.directionZ) ? clamp(message.directionZ, -1f, 1f) : 0f);
        // Speed is limited to 0..4, so 6.5 is sent as 4 and a negative speed as 0.
        buffer.writeFloat(finite(message.speed) ? clamp(message.speed, 0f, 4f) : 0f);
    }

    public static void handle(ChampionsCombatApproachStateS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ChampionsCombatApproachClientState.accept(message));
        context.setPacketHandled(true);
    }

    private static boolean finite(float value) { return Float.isFinite(value); }
    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Returns fallback for any index outside the array instead of throwing.
     */
    private static <T> T enumAt(T[] values, int index, T fallback) { return index >= 0 && index < values.length ? values[index] : fallback; }
}
