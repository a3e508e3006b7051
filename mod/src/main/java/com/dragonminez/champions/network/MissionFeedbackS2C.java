/*
 * Carries the result of a mission action from server to client as an accepted flag plus a key
 * string. handle passes both to ChampionsVisualClientState.showFeedback, only on the client side.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsVisualClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class MissionFeedbackS2C {
	private final boolean accepted;
	private final String key;

	public MissionFeedbackS2C(boolean accepted, String key) {
		this.accepted = accepted;
		// A null key falls back to the generic rejection key, so encode always has a string to
		// write.
		this.key = key == null ? "gui.dragonminez.missions.action_rejected" : key;
	}

	public MissionFeedbackS2C(FriendlyByteBuf buffer) {
		this.accepted = buffer.readBoolean();
		// The read uses the same 96 limit that encode passes when writing.
		this.key = buffer.m_130136_(96);
	}

	public static void encode(MissionFeedbackS2C message, FriendlyByteBuf buffer) {
		buffer.writeBoolean(message.accepted);
		buffer.m_130072_(message.key, 96);
	}

	public static void handle(MissionFeedbackS2C message, Supplier<NetworkEvent.Context> context) {
		context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ChampionsVisualClientState.showFeedback(message.key, message.accepted)));
		context.get().setPacketHandled(true);
	}
}
