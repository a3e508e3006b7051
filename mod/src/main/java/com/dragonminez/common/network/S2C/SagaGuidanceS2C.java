/*
 * Tells the client HUD where the current saga quest's target is and what state the search is in,
 * with a generation counter. Every constructor path runs the compact constructor, which trims
 * strings to the lengths used on the wire and defaults a null state to NONE. handle gives the
 * whole record to SagaGuidanceClientState on the client's main thread.
 */
package com.dragonminez.common.network.S2C;

import com.dragonminez.client.gui.hud.SagaGuidanceClientState;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SagaGuidanceS2C(String questId, String sagaName, String dimension, BlockPos target,
                              String locationLabel, State state, long generation) {
    public enum State { NONE, SEARCHING, NOT_FOUND, WRONG_DIMENSION, TRAVEL, READY }

    /**
     * Trimming here keeps each string within the limit encode writes with, so encoding a long
     * label or a null does not fail.
     */
    public SagaGuidanceS2C {
        questId = safe(questId, 160);
        sagaName = safe(sagaName, 128);
        dimension = safe(dimension, 128);
        locationLabel = safe(locationLabel, 192);
        state = state == null ? State.NONE : state;
    }

    /**
     * The boolean comes before the optional BlockPos; false yields a null target, matching how
     * encode writes it.
     */
    public SagaGuidanceS2C(FriendlyByteBuf b) {
        this(b.m_130136_(160), b.m_130136_(128), b.m_130136_(128),
                b.readBoolean() ? b.m_130135_() : null, b.m_130136_(192),
                b.m_130066_(State.class), b.m_130258_());
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130072_(questId, 160);
        b.m_130072_(sagaName, 128);
        b.m_130072_(dimension, 128);
        b.writeBoolean(target != null);
        if (target != null) b.m_130064_(target);
        b.m_130072_(locationLabel, 192);
        b.m_130068_(state);
        // Negative generations are clamped only when written, so a negative value stays in the
        // local record.
        b.m_130103_(Math.max(0L, generation));
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
				SagaGuidanceClientState.accept(this)));
        context.setPacketHandled(true);
    }

    /**
     * For example, a null becomes "", and a 200-character label with max 192 keeps its first 192
     * characters.
     */
    private static String safe(String value, int max) {
        value = value == null ? "" : value;
        return value.length() > max ? value.substring(0, max) : value;
    }
}
