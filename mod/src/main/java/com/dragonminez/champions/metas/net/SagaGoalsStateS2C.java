/*
 * Server-to-client snapshot of a player's saga goals. It carries the status, revision and goal
 * rows; key lists for paid, archived and pending goals; an optional event with its keys; the nonce
 * and per-key outcomes of a claim; and the credited amount. Decoding validates fields, and the
 * compact constructor replaces null lists, so SagaGoalsClientState.accept receives non-null
 * immutable lists. handle() calls accept on the main thread, and only on the client.
 */
package com.dragonminez.champions.metas.net;

import com.dragonminez.champions.metas.SagaGoalsLedger;
import com.dragonminez.champions.metas.SagaGoalsTable;
import com.dragonminez.champions.metas.client.SagaGoalsClientState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SagaGoalsStateS2C(
		byte status,
		boolean hasState,
		int revision,
		List<Row> rows,
		List<String> paid,
		List<String> archived,
		List<String> pending,
		byte event,
		List<String> eventKeys,
		int nonce,
		List<SagaGoalsLedger.Outcome> outcomes,
		String credited
) {
	public static final byte DISABLED = 0;
	public static final byte OK = 1;
	public static final byte UNAVAILABLE = 2;

	public static final byte EV_NONE = 0;
	public static final byte EV_READY = 1;
	public static final byte EV_CLAIM = 2;
	public static final byte EV_REMINDER = 3;

	private static final int MAX = 512;

	public SagaGoalsStateS2C {
		rows = rows == null ? List.of() : List.copyOf(rows);
		paid = paid == null ? List.of() : List.copyOf(paid);
		archived = archived == null ? List.of() : List.copyOf(archived);
		pending = pending == null ? List.of() : List.copyOf(pending);
		eventKeys = eventKeys == null ? List.of() : List.copyOf(eventKeys);
		outcomes = outcomes == null ? List.of() : List.copyOf(outcomes);
		// A null or invalid credited amount becomes "0", and "0" itself is accepted as is.
		if (credited == null || (!credited.equals("0") && !SagaGoalsTable.validAmount(credited))) credited = "0";
	}

	/** Linha da tabela: a chave Champions e a chave da quest nativa derivam de saga e missão. */
	public record Row(String sagaKey, String nativeSagaId, int mission, String amount) {
		public String key() {
			return SagaGoalsTable.key(sagaKey, mission);
		}

		public String nativeQuestKey() {
			// For example, nativeSagaId "s" with mission 3 gives "s:3".
			return nativeSagaId + ":" + mission;
		}
	}

	public SagaGoalsStateS2C(FriendlyByteBuf buf) {
		// Arguments are evaluated left to right, so the reads follow exactly the field order that
		// encode writes. Any change to one side must be mirrored in the other.
		this(buf.readByte(), buf.readBoolean(), buf.m_130242_(), readRows(buf), readKeys(buf), readKeys(buf), readKeys(buf),
				buf.readByte(), readKeys(buf), buf.m_130242_(), readOutcomes(buf), buf.m_130136_(48));
	}

	public static void encode(SagaGoalsStateS2C state, FriendlyByteBuf buf) {
		buf.writeByte(state.status);
		buf.writeBoolean(state.hasState);
		buf.m_130130_(state.revision);
		buf.m_130130_(state.rows.size());
		for (Row r : state.rows) {
			buf.m_130072_(r.sagaKey(), 24);
			buf.m_130072_(r.nativeSagaId(), 48);
			buf.m_130130_(r.mission());
			buf.m_130072_(r.amount(), 48);
		}
		writeKeys(buf, state.paid);
		writeKeys(buf, state.archived);
		writeKeys(buf, state.pending);
		buf.writeByte(state.event);
		writeKeys(buf, state.eventKeys);
		buf.m_130130_(state.nonce);
		buf.m_130130_(state.outcomes.size());
		for (SagaGoalsLedger.Outcome o : state.outcomes) {
			buf.m_130072_(o.key(), 32);
			// Codes travel as their ordinal in one byte, so reordering the Code constants changes
			// what the client decodes.
			buf.writeByte(o.code().ordinal());
			buf.m_130072_(o.amount(), 48);
		}
		buf.m_130072_(state.credited, 48);
	}

	private static List<Row> readRows(FriendlyByteBuf buf) {
		int n = count(buf);
		List<Row> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			String saga = buf.m_130136_(24);
			String nativeId = buf.m_130136_(48);
			int mission = buf.m_130242_();
			String amount = buf.m_130136_(48);
			// An invalid row is skipped only after all four of its fields are read, which keeps
			// the stream aligned. Missions must lie between 1 and 999.
			if (SagaGoalsTable.validSagaKey(saga) && SagaGoalsTable.validNativeId(nativeId)
					&& mission > 0 && mission < 1000 && SagaGoalsTable.validAmount(amount)) {
				out.add(new Row(saga, nativeId, mission, amount));
			}
		}
		return out;
	}

	private static List<String> readKeys(FriendlyByteBuf buf) {
		int n = count(buf);
		List<String> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			String k = buf.m_130136_(32);
			// Keys that fail validation are dropped silently instead of failing the whole packet.
			if (SagaGoalsTable.validKey(k)) out.add(k);
		}
		return out;
	}

	private static List<SagaGoalsLedger.Outcome> readOutcomes(FriendlyByteBuf buf) {
		int n = count(buf);
		List<SagaGoalsLedger.Outcome> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			String k = buf.m_130136_(32);
			SagaGoalsLedger.Code code = SagaGoalsLedger.Code.byOrdinal(buf.readByte());
			String amount = buf.m_130136_(48);
			if (SagaGoalsTable.validKey(k)) {
				// An outcome with a bad key is dropped, while a bad amount is kept as "0".
				out.add(new SagaGoalsLedger.Outcome(k, code, SagaGoalsTable.validAmount(amount) ? amount : "0"));
			}
		}
		return out;
	}

	private static void writeKeys(FriendlyByteBuf buf, List<String> keys) {
		buf.m_130130_(keys.size());
		for (String k : keys) buf.m_130072_(k, 32);
	}

	private static int count(FriendlyByteBuf buf) {
		int n = buf.m_130242_();
		// Every list is capped at 512 entries. A larger or negative count throws and aborts
		// decoding before any list is allocated.
		if (n < 0 || n > MAX) throw new IllegalArgumentException("saga goals list too long: " + n);
		return n;
	}

	public static void handle(SagaGoalsStateS2C state, Supplier<NetworkEvent.Context> supplier) {
		var ctx = supplier.get();
		// The supplier-of-runnable form means client state is touched only when this runs on the
		// client dist.
		ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SagaGoalsClientState.accept(state)));
		ctx.setPacketHandled(true);
	}
}
