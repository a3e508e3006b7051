/*
 * Carries one invasion JSON string from server to client and, on the client only, passes it to the
 * invasion HUD on the queued work thread.
 */
package com.dragonminez.champions.invasion;

import com.dragonminez.champions.client.PlanetInvasionHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PlanetInvasionS2C(String json) {
	public static final int MAX = 4096;

	public PlanetInvasionS2C {
		// A null or over-length payload becomes an empty string, so encode never receives text
		// longer than the MAX it passes on.
		if (json == null || json.length() > MAX) json = "";
	}

	public static PlanetInvasionS2C decode(FriendlyByteBuf buf) {
		// Passes the same MAX as encode, so both sides use the same length bound.
		return new PlanetInvasionS2C(buf.m_130136_(MAX));
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130072_(json, MAX);
	}

	public static void handle(PlanetInvasionS2C packet, Supplier<NetworkEvent.Context> context) {
		context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PlanetInvasionHud.accept(packet.json())));
		context.get().setPacketHandled(true);
	}
}
