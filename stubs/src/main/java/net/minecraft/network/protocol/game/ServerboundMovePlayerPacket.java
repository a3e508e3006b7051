// Stand-in for the game (Minecraft): a client's move of its player: a position, a rotation, or both, and whether it
// stands on the ground.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public abstract class ServerboundMovePlayerPacket implements Packet<ServerGamePacketListener> {
	protected final double x;
	protected final double y;
	protected final double z;
	protected final float yRot;
	protected final float xRot;
	protected final boolean onGround;
	protected final boolean hasPos;
	protected final boolean hasRot;

	protected ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround, boolean hasPos, boolean hasRot) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.yRot = yRot;
		this.xRot = xRot;
		this.onGround = onGround;
		this.hasPos = hasPos;
		this.hasRot = hasRot;
	}

	/** The x sent, or {@code fallback} when the packet carries no position. */
	public double m_134129_(double fallback) {
		return hasPos ? x : fallback;
	}

	public double m_134140_(double fallback) {
		return hasPos ? y : fallback;
	}

	public double m_134146_(double fallback) {
		return hasPos ? z : fallback;
	}

	/** The yaw sent, or {@code fallback} when the packet carries no rotation. */
	public float m_134131_(float fallback) {
		return hasRot ? yRot : fallback;
	}

	public float m_134142_(float fallback) {
		return hasRot ? xRot : fallback;
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
		if (hasPos) {
			buf.writeDouble(x);
			buf.writeDouble(y);
			buf.writeDouble(z);
		}
		if (hasRot) {
			buf.writeFloat(yRot);
			buf.writeFloat(xRot);
		}
		buf.writeBoolean(onGround);
	}

	/** A move to a position, rotation unchanged. */
	public static class Pos extends ServerboundMovePlayerPacket {
		public Pos(double x, double y, double z, boolean onGround) {
			super(x, y, z, 0.0F, 0.0F, onGround, true, false);
		}
	}
}
