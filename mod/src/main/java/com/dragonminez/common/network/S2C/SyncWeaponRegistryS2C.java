/*
 * Sends the weapon registry as compressed JSON. handle decompresses the data and passes it to
 * WeaponRegistry.decodeRegistry on the main thread.
 */
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.network.CompressionUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncWeaponRegistryS2C {
	private final byte[] compressedData;

	/**
	 * Compression happens once, on the sending side, when the packet is built.
	 */
	public SyncWeaponRegistryS2C(String json) {
		this.compressedData = CompressionUtil.compress(json);
	}

	public SyncWeaponRegistryS2C(FriendlyByteBuf buffer) {
		this.compressedData = buffer.m_130052_();
	}

	public void encode(FriendlyByteBuf buffer) {
		buffer.m_130087_(compressedData);
	}

	/**
	 * There is no client-only guard here, unlike the other sync packets, so decoding runs on
	 * whichever side handles the packet.
	 */
	public void handle(Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			String json = CompressionUtil.decompress(compressedData);
			WeaponRegistry.decodeRegistry(json);
		});
		ctx.get().setPacketHandled(true);
	}
}
