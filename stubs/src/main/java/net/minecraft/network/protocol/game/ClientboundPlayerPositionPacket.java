// Stand-in for the game (Minecraft): moves a client's player to a position, with its rotation; each value named in
// the relative set is a change to the client's current one. The client's packet listener handles it.
package net.minecraft.network.protocol.game;

import java.util.Set;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.RelativeMovement;

public class ClientboundPlayerPositionPacket implements Packet<ClientGamePacketListener> {
	private final double x;
	private final double y;
	private final double z;
	private final float yRot;
	private final float xRot;
	private final Set<RelativeMovement> relativeArguments;

	public ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relativeArguments) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.yRot = yRot;
		this.xRot = xRot;
		this.relativeArguments = relativeArguments;
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public float getYRot() {
		return yRot;
	}

	public float getXRot() {
		return xRot;
	}

	public Set<RelativeMovement> getRelativeArguments() {
		return relativeArguments;
	}

	@Override
	public String toString() {
		return "player position " + String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", x, y, z) + (relativeArguments.isEmpty() ? "" : " relative " + relativeArguments);
	}
}
