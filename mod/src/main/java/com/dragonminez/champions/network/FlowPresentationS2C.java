/*
 * Sends one event of an attacker-versus-victim flow presentation to the client, with two small
 * values, a serial, a position and a yaw. encode clamps numbers and replaces null or non-finite
 * inputs before writing. The buffer constructor reads the fields in the same order, and handle
 * queues FlowAnimationClient.accept.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.FlowAnimationClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record FlowPresentationS2C(UUID sessionId, int attackerId, int victimId, Event event, int value,
		int extra, int serial, Vec3 pos, float yaw) {
	/**
	 * Events travel as their ordinal, so reordering or inserting constants changes which event a
	 * sent byte decodes to.
	 */
	public enum Event { START, ARRIVE, BEAT, HIT, PERFECT, FINISH, END, IMPACT, CANCEL }

	public FlowPresentationS2C(FriendlyByteBuf buffer) {
		// value and extra are read back with a signed readByte, so a -1 written by encode decodes
		// as -1.
		this(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130242_(),
				enumAt(buffer.readUnsignedByte()), buffer.readByte(), buffer.readByte(),
				buffer.m_130242_(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat());
	}

	public static void encode(FlowPresentationS2C message, FriendlyByteBuf buffer) {
		buffer.m_130077_(message.sessionId == null ? new UUID(0L, 0L) : message.sessionId);
		buffer.m_130130_(message.attackerId);
		buffer.m_130130_(message.victimId);
		// A null event is sent as CANCEL, which is also the fallback enumAt uses.
		buffer.writeByte(message.event == null ? Event.CANCEL.ordinal() : message.event.ordinal());
		// value and extra are clamped to -1..9 before they go into a byte; 12 is sent as 9 and -5
		// as -1.
		buffer.writeByte(Math.max(-1, Math.min(9, message.value)));
		buffer.writeByte(Math.max(-1, Math.min(9, message.extra)));
		// A negative serial is sent as 0.
		buffer.m_130130_(Math.max(0, message.serial));
		Vec3 position = message.pos == null ? Vec3.f_82478_ : message.pos;
		buffer.writeDouble(position.f_82479_).writeDouble(position.f_82480_).writeDouble(position.f_82481_);
		// A NaN or infinite yaw is sent as 0.
		buffer.writeFloat(Float.isFinite(message.yaw) ? message.yaw : 0F);
	}

	public static void handle(FlowPresentationS2C message, Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		context.enqueueWork(() -> FlowAnimationClient.accept(message));
		context.setPacketHandled(true);
	}

	/**
	 * Any byte past the last ordinal decodes to CANCEL rather than throwing.
	 */
	private static Event enumAt(int index) {
		Event[] values = Event.values();
		return index >= 0 && index < values.length ? values[index] : Event.CANCEL;
	}
}
