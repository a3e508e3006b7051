/*
 * Carries one event of a grab sequence between a holder and a victim to the client. encode writes
 * the holder, victim, session, event ordinal, value and yaw, and the buffer constructor reads them
 * in that order. handle queues GrabAnimationClient.accept on the receiving thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.GrabAnimationClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record GrabPresentationS2C(int holderId, int victimId, UUID sessionId, Event event, int value,
		float yaw) {
	/**
	 * Ordinals are the wire values, so the order of these constants must match on sender and
	 * receiver.
	 */
	public enum Event { START, CATCH, STRIKE, STRUGGLE, CHARGE, SPIN, TOSS, RELEASE, BREAKOUT, IMPACT, END }

	public GrabPresentationS2C(FriendlyByteBuf buffer) {
		this(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130259_(),
				enumAt(buffer.readUnsignedByte()), buffer.m_130242_(), buffer.readFloat());
	}

	public static void encode(GrabPresentationS2C message, FriendlyByteBuf buffer) {
		buffer.m_130130_(message.holderId);
		buffer.m_130130_(message.victimId);
		buffer.m_130077_(message.sessionId == null ? new UUID(0L, 0L) : message.sessionId);
		// A null event is sent as END, which matches the fallback in enumAt.
		buffer.writeByte(message.event == null ? Event.END.ordinal() : message.event.ordinal());
		// value is clamped to -1..255; 300 is sent as 255 and -4 as -1.
		buffer.m_130130_(Math.max(-1, Math.min(255, message.value)));
		// A non-finite yaw is sent as 0.
		buffer.writeFloat(Float.isFinite(message.yaw) ? message.yaw : 0F);
	}

	public static void handle(GrabPresentationS2C message, Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		context.enqueueWork(() -> GrabAnimationClient.accept(message));
		context.setPacketHandled(true);
	}

	/**
	 * Bytes beyond the last ordinal decode to END.
	 */
	private static Event enumAt(int index) {
		Event[] values = Event.values();
		return index >= 0 && index < values.length ? values[index] : Event.END;
	}
}
