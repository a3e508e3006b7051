// Replacement for the core mod's API: resource charges and refunds against a per-player ledger.
package com.dbchampions.core.api;

import com.dbchampions.core.api.model.ResourceDecision;
import com.dbchampions.core.api.model.ResourceTransactionSnapshot;
import com.dbchampions.core.server.CoreSaves;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Balances live here, one per player and resource. They start at 0 and move by charges, refunds
 * and what the core credits (dragon wishes, expedition TP, the prize scripts, boss rewards).
 * A charge is idempotent on its operation key: the same actor, resource and operation answers with
 * the first approved or denied transaction; a charge refused for want of funds leaves the key free,
 * so the same operation can be paid after a top-up. Every charge and refund settles at once here,
 * so no transaction waits for reconciliation; {@link #bindForRefund} records the origin a refund goes
 * back through. The ledger is saved under ./world/championscore/ledger.json.
 */
public final class ChampionsResourceBridgeApi {
	private static final Map<String, Long> BALANCES = new HashMap<>();
	private static final Map<UUID, ResourceTransactionSnapshot> TRANSACTIONS = new HashMap<>();
	private static final Map<String, UUID> BY_OPERATION = new HashMap<>();
	private static final Map<UUID, String> REFUND_ORIGIN = new HashMap<>();
	private static final Set<UUID> PENDING = new LinkedHashSet<>();

	private ChampionsResourceBridgeApi() {
	}

	private static String key(UUID actor, String resource) {
		return actor + "|" + resource;
	}

	private static long balance(UUID actor, String resource) {
		return BALANCES.getOrDefault(key(actor, resource), 0L);
	}

	public static synchronized long balanceOf(UUID actor, String resource) {
		return balance(actor, resource);
	}

	private record Saved(Map<String, Long> balances, Map<UUID, ResourceTransactionSnapshot> transactions,
			Map<String, UUID> byOperation, Map<UUID, String> refundOrigin) {
	}

	/** The ledger as the core saves it at stop and loads it at start. */
	public static CoreSaves.Store store() {
		return new CoreSaves.Store() {
			@Override
			public JsonElement save() {
				synchronized (ChampionsResourceBridgeApi.class) {
					return CoreSaves.GSON.toJsonTree(new Saved(BALANCES, TRANSACTIONS, BY_OPERATION, REFUND_ORIGIN));
				}
			}

			@Override
			public void load(JsonElement saved) {
				Saved s = saved == null ? new Saved(null, null, null, null) : CoreSaves.GSON.fromJson(saved, Saved.class);
				synchronized (ChampionsResourceBridgeApi.class) {
					BALANCES.clear();
					TRANSACTIONS.clear();
					BY_OPERATION.clear();
					REFUND_ORIGIN.clear();
					if (s.balances() != null) BALANCES.putAll(s.balances());
					if (s.transactions() != null) TRANSACTIONS.putAll(s.transactions());
					if (s.byOperation() != null) BY_OPERATION.putAll(s.byOperation());
					if (s.refundOrigin() != null) REFUND_ORIGIN.putAll(s.refundOrigin());
				}
			}
		};
	}

	/** Adds to a balance (rewards the core delivers); a negative amount is refused. */
	public static synchronized boolean credit(UUID actor, String resource, long amount) {
		if (actor == null || resource == null || amount < 0) return false;
		BALANCES.put(key(actor, resource), balance(actor, resource) + amount);
		return true;
	}

	public static synchronized ResourceTransactionSnapshot chargeIdempotentSnapshot(UUID actor, String resource,
			long amount, String reason, String operation) {
		if (actor == null || resource == null || resource.isBlank() || amount < 0) {
			ResourceTransactionSnapshot denied = new ResourceTransactionSnapshot(UUID.randomUUID(), actor, resource,
					amount, reason, operation, ResourceDecision.DENIED, 0L, 0L, false);
			TRANSACTIONS.put(denied.id(), denied);
			return denied;
		}
		String opKey = operation == null ? null : key(actor, resource) + "|" + operation;
		if (opKey != null && BY_OPERATION.containsKey(opKey)) return TRANSACTIONS.get(BY_OPERATION.get(opKey));
		long before = balance(actor, resource);
		ResourceDecision decision = before >= amount ? ResourceDecision.APPROVED : ResourceDecision.INSUFFICIENT;
		long after = decision == ResourceDecision.APPROVED ? before - amount : before;
		BALANCES.put(key(actor, resource), after);
		ResourceTransactionSnapshot t = new ResourceTransactionSnapshot(UUID.randomUUID(), actor, resource, amount,
				reason, operation, decision, before, after, false);
		TRANSACTIONS.put(t.id(), t);
		if (opKey != null && decision != ResourceDecision.INSUFFICIENT) BY_OPERATION.put(opKey, t.id());
		return t;
	}

	public static synchronized ResourceTransactionSnapshot transaction(UUID id) {
		return id == null ? null : TRANSACTIONS.get(id);
	}

	/** Gives an approved charge back once; true when the balance was restored now. */
	public static synchronized boolean refund(UUID id) {
		ResourceTransactionSnapshot t = transaction(id);
		if (t == null || t.refunded() || t.decision() != ResourceDecision.APPROVED || PENDING.contains(id)) return false;
		long before = balance(t.actor(), t.resource());
		BALANCES.put(key(t.actor(), t.resource()), before + t.amount());
		TRANSACTIONS.put(id, new ResourceTransactionSnapshot(t.id(), t.actor(), t.resource(), t.amount(), t.reason(),
				t.operation(), t.decision(), before, before + t.amount(), true));
		return true;
	}

	public static synchronized Set<UUID> pendingReconciliation() {
		return Set.copyOf(PENDING);
	}

	/** Names the origin a refund goes back through; an unknown transaction or origin is refused. */
	public static synchronized void bindForRefund(UUID id, String origin) {
		ResourceTransactionSnapshot t = transaction(id);
		if (t == null || origin == null || origin.isBlank()) throw new IllegalArgumentException("no_provider");
		REFUND_ORIGIN.put(id, origin);
	}
}
