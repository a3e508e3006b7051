/*
 * Client request to sync or claim saga goals, carrying a nonce and goal keys. The compact
 * constructor normalizes every instance, whether built locally or decoded. handle() rate-limits
 * per sender and then passes the work to SagaGoalsService on the server thread.
 */
package com.dragonminez.champions.metas.net;

import com.dragonminez.champions.metas.SagaGoalsService;
import com.dragonminez.champions.metas.SagaGoalsTable;
import com.dragonminez.common.network.PacketRateLimiter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SagaGoalsActionC2S(byte action, int nonce, List<String> keys) {
	public static final byte SYNC = 0;
	public static final byte CLAIM = 1;
	public static final byte CLAIM_ALL = 2;
	public static final int MAX_KEYS = 256;

	private static final long SYNC_INTERVAL = 400_000_000L;
	private static final long CLAIM_INTERVAL = 250_000_000L;

	public SagaGoalsActionC2S {
		// An unknown action byte falls back to SYNC. Keys are kept only if valid, not repeated and
		// within the first 256 accepted, and are then frozen into an immutable list.
		if (action != CLAIM && action != CLAIM_ALL) action = SYNC;
		List<String> clean = new ArrayList<>();
		if (keys != null) for (String k : keys) {
			if (SagaGoalsTable.validKey(k) && !clean.contains(k) && clean.size() < MAX_KEYS) clean.add(k);
		}
		keys = List.copyOf(clean);
	}

	public SagaGoalsActionC2S(FriendlyByteBuf buf) {
		this(buf.readByte(), buf.m_130242_(), readKeys(buf));
	}

	public static SagaGoalsActionC2S sync() {
		return new SagaGoalsActionC2S(SYNC, 0, List.of());
	}

	private static List<String> readKeys(FriendlyByteBuf buf) {
		int n = buf.m_130242_();
		// A bad count is rejected before anything is allocated. Each key is capped at 32
		// characters, and the constructor filters them afterwards.
		if (n < 0 || n > MAX_KEYS) throw new IllegalArgumentException("too many saga goal keys");
		List<String> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) out.add(buf.m_130136_(32));
		return out;
	}

	public static void encode(SagaGoalsActionC2S packet, FriendlyByteBuf buf) {
		buf.writeByte(packet.action);
		buf.m_130130_(packet.nonce);
		buf.m_130130_(packet.keys.size());
		for (String k : packet.keys) buf.m_130072_(k, 32);
	}

	public static void handle(SagaGoalsActionC2S packet, Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context ctx = supplier.get();
		ServerPlayer sender = ctx.getSender();
		if (sender != null) {
			boolean claim = packet.action != SYNC;
			long now = System.nanoTime();
			// Claims and syncs use separate buckets, 0.25 s and 0.4 s apart. A refused claim gets
			// a busy reply carrying its nonce, while a refused sync is simply dropped.
			boolean allowed = PacketRateLimiter.allow(sender.m_20148_(),
					claim ? "sagaGoalsClaim" : "sagaGoalsSync", now, claim ? CLAIM_INTERVAL : SYNC_INTERVAL);
			if (allowed) ctx.enqueueWork(() -> SagaGoalsService.receive(sender, packet));
			else if (claim) ctx.enqueueWork(() -> SagaGoalsService.busy(sender, packet.nonce));
		}
		ctx.setPacketHandled(true);
	}
}
