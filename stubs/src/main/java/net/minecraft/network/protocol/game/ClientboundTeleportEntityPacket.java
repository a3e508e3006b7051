// Stand-in for the game (Minecraft): an entity put at a position, with its rotation (in 1/256 turn), as the client's
// packet listener handles it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
	private final int id;
	private final double x;
	private final double y;
	private final double z;
	private final byte yRot;
	private final byte xRot;
	private final boolean onGround;

	public ClientboundTeleportEntityPacket(int id, double x, double y, double z, byte yRot, byte xRot, boolean onGround) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.z = z;
		this.yRot = yRot;
		this.xRot = xRot;
		this.onGround = onGround;
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
	}

	public int getId() {
		return id;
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

	public byte getyRot() {
		return yRot;
	}

	public byte getxRot() {
		return xRot;
	}

	public boolean isOnGround() {
		return onGround;
	}
}
