/*
 * Carries the player's whole ultimate-tree state from server to client in one packet. The main
 * constructor normalizes its input: negatives become zero, bySource is sized to
 * UltimateTreeData.SOURCES, strings are cut and lists are capped, so encode can write everything
 * without further checks. encode and the buffer constructor must keep the same field order, and
 * the readers reject counts above the MAX_ caps. handle applies the decoded message to the client
 * state on the main thread.
 */
package com.dragonminez.champions.ultimates.net;

import com.dragonminez.champions.ultimates.UltimateTreeData;
import com.dragonminez.champions.ultimates.UltimateTreeRules;
import com.dragonminez.champions.ultimates.client.UltimatesClientState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Servidor -> cliente: estado completo del árbol de ultimates del jugador. */
public final class UltimateTreeSyncS2C {

	public final boolean enabled;
	/** Puntos ganados en total. */
	public final int total;
	/** Puntos gastados en habilidades compradas. */
	public final int spent;
	/** Máximo de puntos ganables. */
	public final int maxEarnable;
	/** Reparto de los puntos por origen, indexado por {@link UltimateTreeData#SOURCES}. */
	public final int[] bySource;

	public final byte result;
	/** Id asociado al resultado. */
	public final String resultId;

	public final UltimateTreeRules.Tree tree;
	/** Ultimates que posee el jugador. */
	public final List<String> owned;
	/** Ultimates comprados. */
	public final List<String> bought;

	public UltimateTreeSyncS2C(boolean enabled, int total, int spent, int maxEarnable, int[] bySource,
							   byte result, String resultId, UltimateTreeRules.Tree tree,
							   List<String> owned, List<String> bought) {
		this.enabled = enabled;
		this.total = Math.max(0, total);
		this.spent = Math.max(0, spent);
		this.maxEarnable = Math.max(0, maxEarnable);
		// If SOURCES had four entries, a six-element input would keep its first four values, and a
		// two-element input would leave the last two at zero.
		int[] bs = new int[UltimateTreeData.SOURCES.length];
		if (bySource != null) System.arraycopy(bySource, 0, bs, 0, Math.min(bs.length, bySource.length));
		this.bySource = bs;
		this.result = result;
		this.resultId = cut(resultId, ID);
		this.tree = tree == null ? new UltimateTreeRules.Tree(List.of()) : tree;
		// cutList drops null and empty ids, keeps at most 128, cuts each to 64 characters and
		// returns an immutable list.
		this.owned = cutList(owned, MAX_OWNED, ID);
		this.bought = cutList(bought, MAX_OWNED, ID);
	}

	// Topes de decodificación: acotan la memoria que un paquete malicioso puede forzar.
	private static final int MAX_TIERS = 16;
	/**
	 * These caps are also applied when writing, so a packet built by encode always passes the
	 * reader's checks.
	 */
	private static final int MAX_ENTRIES = 16;
	private static final int MAX_LIST = 16;
	private static final int MAX_OWNED = 128;

	private static final int ID = 64;
	private static final int KEY = 32;

	/**
	 * Reads fields in exactly the order encode writes them. A count above a cap throws
	 * IllegalArgumentException, and the packet fails to decode.
	 */
	public UltimateTreeSyncS2C(FriendlyByteBuf buf) {
		this(buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
				readSources(buf), buf.readByte(), buf.m_130136_(ID), readTree(buf),
				readList(buf, MAX_OWNED, ID), readList(buf, MAX_OWNED, ID));
	}

	public static void encode(UltimateTreeSyncS2C msg, FriendlyByteBuf buf) {
		buf.writeBoolean(msg.enabled);
		buf.m_130130_(msg.total);
		buf.m_130130_(msg.spent);
		buf.m_130130_(msg.maxEarnable);
		// bySource always has SOURCES.length values, matching the fixed count readSources reads
		// back, so no length prefix is written.
		for (int v : msg.bySource) buf.m_130130_(Math.max(0, v));
		buf.writeByte(msg.result);
		buf.m_130072_(msg.resultId, ID);
		List<UltimateTreeRules.Tier> tiers = msg.tree.tiers();
		// Tiers beyond sixteen are dropped silently, as are entries beyond sixteen per tier below.
		int nt = Math.min(MAX_TIERS, tiers.size());
		buf.m_130130_(nt);
		for (int i = 0; i < nt; i++) {
			UltimateTreeRules.Tier t = tiers.get(i);
			buf.m_130072_(cut(t.key(), KEY), KEY);
			buf.m_130130_(Math.max(0, t.requiresFromPrevious()));
			buf.writeInt(t.color());
			int ne = Math.min(MAX_ENTRIES, t.entries().size());
			buf.m_130130_(ne);
			for (int k = 0; k < ne; k++) {
				UltimateTreeRules.Entry e = t.entries().get(k);
				buf.m_130072_(cut(e.id(), ID), ID);
				buf.m_130130_(Math.max(0, e.cost()));
				// Packs three booleans into one byte: enabled has value 1, keystone 2 and raceOk
				// 4. An enabled, race-allowed, non-keystone entry therefore writes 5.
				buf.writeByte((e.enabled() ? 1 : 0) | (e.keystone() ? 2 : 0) | (e.raceOk() ? 4 : 0));
				buf.m_130072_(cut(e.origin(), KEY), KEY);
				writeList(buf, e.requires(), MAX_LIST, ID);
				writeList(buf, e.races(), MAX_LIST, KEY);
			}
		}
		writeList(buf, msg.owned, MAX_OWNED, ID);
		writeList(buf, msg.bought, MAX_OWNED, ID);
	}

	/**
	 * Relies on the sender having the same SOURCES length, since a mismatch shifts every later
	 * field.
	 */
	private static int[] readSources(FriendlyByteBuf buf) {
		int[] r = new int[UltimateTreeData.SOURCES.length];
		for (int i = 0; i < r.length; i++) r[i] = buf.m_130242_();
		return r;
	}

	private static UltimateTreeRules.Tree readTree(FriendlyByteBuf buf) {
		int nt = buf.m_130242_();
		// The count is checked before allocating, so a large count cannot force a huge list.
		if (nt < 0 || nt > MAX_TIERS) throw new IllegalArgumentException("tiers: " + nt);
		List<UltimateTreeRules.Tier> tiers = new ArrayList<>(nt);
		for (int i = 0; i < nt; i++) {
			String key = buf.m_130136_(KEY);
			int req = buf.m_130242_();
			int color = buf.readInt();
			int ne = buf.m_130242_();
			if (ne < 0 || ne > MAX_ENTRIES) throw new IllegalArgumentException("entries: " + ne);
			List<UltimateTreeRules.Entry> es = new ArrayList<>(ne);
			for (int k = 0; k < ne; k++) {
				String id = buf.m_130136_(ID);
				int cost = buf.m_130242_();
				int flags = buf.readByte();
				String origin = buf.m_130136_(KEY);
				List<String> requires = readList(buf, MAX_LIST, ID);
				List<String> races = readList(buf, MAX_LIST, KEY);
				es.add(new UltimateTreeRules.Entry(id, i, cost, (flags & 1) != 0, (flags & 2) != 0, requires, races,
						(flags & 4) != 0, origin));
			}
			tiers.add(new UltimateTreeRules.Tier(key, req, color, es));
		}
		return new UltimateTreeRules.Tree(tiers);
	}

	private static List<String> readList(FriendlyByteBuf buf, int max, int len) {
		int n = buf.m_130242_();
		if (n < 0 || n > max) throw new IllegalArgumentException("list: " + n);
		List<String> l = new ArrayList<>(n);
		for (int i = 0; i < n; i++) l.add(buf.m_130136_(len));
		return l;
	}

	private static void writeList(FriendlyByteBuf buf, List<String> l, int max, int len) {
		int n = l == null ? 0 : Math.min(max, l.size());
		buf.m_130130_(n);
		for (int i = 0; i < n; i++) buf.m_130072_(cut(l.get(i), len), len);
	}

	private static String cut(String s, int max) {
		return s == null ? "" : (s.length() > max ? s.substring(0, max) : s);
	}

	private static List<String> cutList(List<String> l, int max, int len) {
		List<String> out = new ArrayList<>();
		// For example, [a, null, empty, b] becomes [a, b]. The size check stops at 128 kept items,
		// not 128 inputs.
		if (l != null) for (String s : l) { if (out.size() >= max) break;
			if (s != null && !s.isEmpty()) out.add(cut(s, len)); }
		return List.copyOf(out);
	}

	/** Puntos disponibles = ganados - gastados, nunca negativo. */
	public int free() {
		// With total 10 and spent 12, this returns 0 instead of -2.
		return Math.max(0, total - spent);
	}

	public static void handle(UltimateTreeSyncS2C msg, Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context ctx = supplier.get();
		// enqueueWork moves the update to the main thread, and DistExecutor runs the client call
		// only on the client side, so a dedicated server never touches UltimatesClientState.
		ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> UltimatesClientState.apply(msg)));
		ctx.setPacketHandled(true);
	}
}
