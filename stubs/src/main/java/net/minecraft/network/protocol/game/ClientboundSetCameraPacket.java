// Stand-in for the game (Minecraft): the entity a client's view follows.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * Keeps only the camera entity's id, read when built, and writes that id.
 */
public class ClientboundSetCameraPacket implements Packet<ClientGamePacketListener> {
	private final int cameraId;

	public ClientboundSetCameraPacket(Entity camera) {
		this.cameraId = camera.m_19879_();
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
		buf.m_130130_(cameraId);
	}

	@Override
	public String toString() {
		return "camera: entity " + cameraId;
	}
}
