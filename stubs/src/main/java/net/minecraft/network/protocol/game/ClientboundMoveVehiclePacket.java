// Stand-in for the game (Minecraft): where the vehicle a client rides is.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * Takes the vehicle's position and rotation once, when built, and writes them as three doubles and
 * then two floats.
 */
public class ClientboundMoveVehiclePacket implements Packet<ClientGamePacketListener> {
	private final double x;
	private final double y;
	private final double z;
	private final float yRot;
	private final float xRot;

	public ClientboundMoveVehiclePacket(Entity vehicle) {
		this.x = vehicle.m_20185_();
		this.y = vehicle.m_20186_();
		this.z = vehicle.m_20189_();
		this.yRot = vehicle.m_146908_();
		this.xRot = vehicle.m_146909_();
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
		buf.writeDouble(x);
		buf.writeDouble(y);
		buf.writeDouble(z);
		buf.writeFloat(yRot);
		buf.writeFloat(xRot);
	}

	@Override
	public String toString() {
		return "vehicle at " + String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", x, y, z);
	}
}
