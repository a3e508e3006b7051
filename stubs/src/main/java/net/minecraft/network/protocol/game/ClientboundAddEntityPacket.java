// Stand-in for the game (Minecraft): an entity appearing on a client: its id, UUID, type and position.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * Unlike the game's packet, this one carries no rotation, velocity or extra data.
 */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
	private final int id;
	private final UUID uuid;
	private final String type;
	private final double x;
	private final double y;
	private final double z;

	public ClientboundAddEntityPacket(Entity entity) {
		this.id = entity.m_19879_();
		this.uuid = entity.m_20148_();
		this.type = String.valueOf(entity.m_6095_());
		this.x = entity.m_20185_();
		this.y = entity.m_20186_();
		this.z = entity.m_20189_();
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
		buf.m_130130_(id);
		buf.m_130077_(uuid);
		buf.m_130070_(type);
		buf.writeDouble(x);
		buf.writeDouble(y);
		buf.writeDouble(z);
	}

	@Override
	public String toString() {
		return "add entity " + id + " (" + type + ") at " + String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", x, y, z);
	}
}
