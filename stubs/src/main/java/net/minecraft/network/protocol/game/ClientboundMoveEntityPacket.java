// Stand-in for the game (Minecraft): an entity's move relative to where the client has it (in 1/4096 block) and its
// rotation (in 1/256 turn), as the client's packet listener handles it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientboundMoveEntityPacket implements Packet<ClientGamePacketListener> {
	private final int entityId;
	private final short xa;
	private final short ya;
	private final short za;
	private final byte yRot;
	private final byte xRot;
	private final boolean onGround;

	public ClientboundMoveEntityPacket(int entityId, short xa, short ya, short za, byte yRot, byte xRot, boolean onGround) {
		this.entityId = entityId;
		this.xa = xa;
		this.ya = ya;
		this.za = za;
		this.yRot = yRot;
		this.xRot = xRot;
		this.onGround = onGround;
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
	}

	public Entity getEntity(Level level) {
		return level.m_6815_(entityId);
	}

	public short getXa() {
		return xa;
	}

	public short getYa() {
		return ya;
	}

	public short getZa() {
		return za;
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
