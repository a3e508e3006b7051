// Stand-in for the game (Minecraft): players added to (or updated on) a client's player list (tab list).
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
	private final List<UUID> ids = new ArrayList<>();
	private final List<String> names = new ArrayList<>();

	private ClientboundPlayerInfoUpdatePacket(Collection<ServerPlayer> players) {
		for (ServerPlayer p : players) {
			ids.add(p.m_20148_());
			names.add(p.m_36316_().getName());
		}
	}

	/** The packet that adds the players to the list, with all they show there. */
	public static ClientboundPlayerInfoUpdatePacket m_247122_(Collection<ServerPlayer> players) {
		return new ClientboundPlayerInfoUpdatePacket(players);
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
		buf.m_130130_(ids.size());
		for (int i = 0; i < ids.size(); i++) {
			buf.m_130077_(ids.get(i));
			buf.m_130070_(names.get(i));
		}
	}

	@Override
	public String toString() {
		return "player list: add " + names;
	}
}
