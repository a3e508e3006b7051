package com.dragonminez.champions.ultimates.net;

import com.dragonminez.champions.ultimates.UltimateTreeService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Cliente -> servidor: el jugador pide una acción sobre su árbol de ultimates.
 *  La lógica vive en {@link UltimateTreeService}; este paquete solo transporta la orden. */
public record UltimateTreeActionC2S(byte action, String id) {

	public static final byte UNLOCK = 0;
	public static final byte REQUEST_SYNC = 2;

	private static final int ID = 64;

	public UltimateTreeActionC2S(FriendlyByteBuf buf) {
		// The reader uses the same ID limit that encode cuts to, so any id this class writes can
		// be read back.
		this(buf.readByte(), buf.m_130136_(ID));
	}

	public static void encode(UltimateTreeActionC2S msg, FriendlyByteBuf buf) {
		buf.writeByte(msg.action);
		String id = msg.id == null ? "" : msg.id;
		// A null id is sent as an empty string, and longer ids are cut to ID characters before
		// writing.
		buf.m_130072_(id.length() > ID ? id.substring(0, ID) : id, ID);
	}

	public static void handle(UltimateTreeActionC2S msg, Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context ctx = supplier.get();
		ServerPlayer sender = ctx.getSender();
		ctx.enqueueWork(() -> {
			// This runs later through enqueueWork. A null sender makes the request a no-op.
			if (sender != null) UltimateTreeService.action(sender, msg.action, msg.id);
		});
		ctx.setPacketHandled(true);
	}
}
