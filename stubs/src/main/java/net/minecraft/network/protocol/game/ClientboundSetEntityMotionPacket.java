// Stand-in for the game (Minecraft): an entity's velocity, sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
	private final int id;
	private final Vec3 motion;

	/**
	 * Motion is kept and written as raw doubles; the game clamps each axis to 3.9 and sends
	 * shorts.
	 */
	public ClientboundSetEntityMotionPacket(Entity entity) {
		this.id = entity.m_19879_();
		this.motion = entity.m_20184_();
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
		buf.m_130130_(id);
		buf.writeDouble(motion.f_82479_);
		buf.writeDouble(motion.f_82480_);
		buf.writeDouble(motion.f_82481_);
	}

	@Override
	public String toString() {
		return "entity " + id + " motion " + String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", motion.f_82479_, motion.f_82480_, motion.f_82481_);
	}
}
