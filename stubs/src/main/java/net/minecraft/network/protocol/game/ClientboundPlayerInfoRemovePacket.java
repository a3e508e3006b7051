// Stand-in for the game (Minecraft): players taken off a client's player list (tab list), by UUID.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerInfoRemovePacket implements Packet<ClientGamePacketListener> {
	private final List<UUID> profileIds;

	public ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) {
		this.profileIds = List.copyOf(profileIds);
	}

	public List<UUID> f_244383_() {
		return profileIds;
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
		buf.m_130130_(profileIds.size());
		for (UUID id : profileIds) buf.m_130077_(id);
	}

	@Override
	public String toString() {
		return "player list: remove " + profileIds;
	}
}
