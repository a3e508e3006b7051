/*
 * Carries the server's chat flags to the client: the server builds it from a ChatFlags, encode
 * writes the boolean then the integer, the buffer constructor reads them back, and handle passes
 * rebuilt flags to ChatCliente on the client's main thread.
 */
package com.dragonminez.champions.chat.rede;

import com.dragonminez.champions.chat.cliente.ChatCliente;
import com.dragonminez.champions.chat.comum.ChatFlags;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ChatConfigS2C(boolean novo, int extras) {

	public ChatConfigS2C(FriendlyByteBuf buf) {
		// Reads in the same order encode writes, so changing one side without the other shifts
		// every field.
		this(buf.readBoolean(), buf.m_130242_());
	}

	public static ChatConfigS2C de(ChatFlags flags) {
		return new ChatConfigS2C(flags.novo(), flags.extras());
	}

	public static void encode(ChatConfigS2C pacote, FriendlyByteBuf buf) {
		buf.writeBoolean(pacote.novo);
		buf.m_130130_(pacote.extras);
	}

	public static void handle(ChatConfigS2C pacote, Supplier<NetworkEvent.Context> ctxSup) {
		NetworkEvent.Context ctx = ctxSup.get();
		ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ChatCliente.servidor(new ChatFlags(pacote.novo, pacote.extras))));
		ctx.setPacketHandled(true);
	}
}
