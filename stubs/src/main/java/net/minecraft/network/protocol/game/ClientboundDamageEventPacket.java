// Stand-in for the game (Minecraft): tells a client an entity took damage, and of which type.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class ClientboundDamageEventPacket implements Packet<ClientGamePacketListener> {
	private final int entityId;
	private final String type;

	public ClientboundDamageEventPacket(Entity entity, DamageSource source) {
		this.entityId = entity.m_19879_();
		this.type = source.m_19385_();
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
		buf.m_130130_(entityId);
		buf.m_130070_(type);
	}

	@Override
	public String toString() {
		return "entity " + entityId + " damaged (" + type + ")";
	}
}
