/*
 * Sends the presentation state of a transformation attempt to the client, where
 * TransformationCamera receives it on the main thread. phase holds one of the START to RECOVERY
 * constants, and progress, dimension, formKey and color describe what to show. encode and the
 * buffer constructor handle the seven fields in the same fixed order, so they must change
 * together.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.TransformationCamera;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TransformationPresentationS2C(long attempt, long input, int phase, int progress,
										String dimension, String formKey, int color) {
	public static final int START = 0;
	public static final int UPDATE = 1;
	public static final int SUCCESS = 2;
	public static final int CANCEL = 3;
	public static final int RECOVERY = 4;

	public TransformationPresentationS2C(FriendlyByteBuf buffer) {
		this(buffer.readLong(), buffer.readLong(), buffer.m_130242_(), buffer.m_130242_(),
				buffer.m_130136_(256), buffer.m_130136_(256), buffer.readInt());
	}

	public static void encode(TransformationPresentationS2C packet, FriendlyByteBuf buffer) {
		buffer.writeLong(packet.attempt);
		buffer.writeLong(packet.input);
		buffer.m_130130_(packet.phase);
		buffer.m_130130_(packet.progress);
		// Unlike TransformacaoS2C and TravessiaS2C, nothing here trims or replaces these strings
		// before the 256 cap is passed.
		buffer.m_130072_(packet.dimension, 256);
		buffer.m_130072_(packet.formKey, 256);
		buffer.writeInt(packet.color);
	}

	public static void handle(TransformationPresentationS2C packet, Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> TransformationCamera.accept(packet)));
		context.setPacketHandled(true);
	}
}
