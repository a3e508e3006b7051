/*
 * Exposes the ultimate tree as static calls keyed by player name or UUID, returning plain
 * booleans, ints and strings. Each player call resolves the player through player(), fetches
 * StatsData through data(), then reads or changes the UltimateTreeData or asks UltimateTreeService
 * to act, usually syncing the player afterwards. Config calls edit the live UltimateTreeConfig
 * object in place and then go through edited() to save it and resync online players. Results pass
 * through ok, erro or erroInt, which keep the shared lastError field in step with the outcome.
 */
package com.dragonminez.champions.api.ultimates;

import com.dragonminez.champions.ultimates.UltimateTreeConfig;
import com.dragonminez.champions.ultimates.UltimateTreeData;
import com.dragonminez.champions.ultimates.UltimateTreeRules;
import com.dragonminez.champions.ultimates.UltimateTreeService;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

@SuppressWarnings("unused")
public final class ChampionsUltimateTreeApi {

	private ChampionsUltimateTreeApi() {}

	// Reason of the last failed call; cleared by every successful one.
	private static volatile String lastError = "";

	/**
	 * Any later call overwrites the field, so read it straight after the call whose failure you
	 * are checking.
	 */
	public static String lastError() {
		return lastError;
	}

	/**
	 * A 0 result means either real zero free points or a failed lookup; only the real zero leaves
	 * lastError empty.
	 */
	public static int points(String player) {
		StatsData d = data(player(player));
		return d == null ? 0 : ok(d.getUltimateTree().free());
	}

	public static int totalPoints(String player) {
		StatsData d = data(player(player));
		return d == null ? 0 : ok(d.getUltimateTree().total());
	}

	public static int spentPoints(String player) {
		StatsData d = data(player(player));
		return d == null ? 0 : ok(d.getUltimateTree().spent());
	}

	/**
	 * Makes an absolute target out of the relative adjustPoints by applying the difference: free 5
	 * and points 12 gives adjustPoints(7). Negative input is clamped to 0. If less than the
	 * difference is applied, the call reports false, but the partial change stays and has already
	 * been synced.
	 */
	public static boolean setPoints(String player, int points) {
		ServerPlayer p = player(player);
		StatsData d = data(p);
		if (d == null) return false;
		UltimateTreeData t = d.getUltimateTree();
		int want = Math.max(0, points);
		t.adjustPoints(want - t.free());
		UltimateTreeService.sync(p);
		return t.free() == want ? ok(true) : erro("the adjustment hit its limit (9999)");
	}

	/**
	 * adjustPoints returns the amount it really applied; with delta 10 and only 4 applied, the 4
	 * are kept and synced, and lastError reads "only 4 of 10 applied".
	 */
	public static boolean addPoints(String player, int delta) {
		ServerPlayer p = player(player);
		StatsData d = data(p);
		if (d == null) return false;
		int changed = d.getUltimateTree().adjustPoints(delta);
		UltimateTreeService.sync(p);
		return changed == delta ? ok(true) : erro("only " + changed + " of " + delta + " applied");
	}

	public static boolean grantReceipt(String player, String receipt, int points) {
		ServerPlayer p = player(player);
		StatsData d = data(p);
		if (d == null) return false;
		// The normalized receipt admin:ajuste is refused here, along with any receipt that fails
		// validReceipt.
		if (!UltimateTreeData.validReceipt(receipt) || "admin:ajuste".equals(UltimateTreeData.normalize(receipt))) {
			return erro("invalid receipt: " + receipt);
		}
		// A negative points value takes the configured default for this receipt, so callers can
		// pass -1 to mean "default". Zero or more is granted exactly as given.
		int pts = points < 0 ? UltimateTreeRules.defaultPoints(receipt, UltimateTreeConfig.get()) : points;
		if (!d.getUltimateTree().grant(receipt, pts)) {
			return erro("receipt already granted or receipt limit reached");
		}
		UltimateTreeService.sync(p);
		return ok(true);
	}

	public static boolean revokeReceipt(String player, String receipt) {
		ServerPlayer p = player(player);
		StatsData d = data(p);
		if (d == null) return false;
		if (!d.getUltimateTree().revoke(receipt)) return erro("the character has no receipt " + receipt);
		UltimateTreeService.sync(p);
		return ok(true);
	}

	public static boolean hasReceipt(String player, String receipt) {
		StatsData d = data(player(player));
		return d != null && ok(d.getUltimateTree().hasReceipt(receipt));
	}

	/**
	 * Builds "id=points" pairs joined by ';', in the iteration order of the map from receipts().
	 * An empty result can mean no receipts or a failed lookup; check lastError.
	 */
	public static String listReceipts(String player) {
		StatsData d = data(player(player));
		if (d == null) return "";
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, Integer> e : d.getUltimateTree().receipts().entrySet()) {
			if (!b.isEmpty()) b.append(';');
			b.append(e.getKey()).append('=').append(e.getValue());
		}
		return ok(b.toString());
	}

	/**
	 * Only a source of "mastery" or "prestige", after trimming and lower-casing, selects a config
	 * points table. The normalized source and rank go to UltimateTreeRules.grantUpTo, whose count
	 * is returned. The player is synced only when that count is positive.
	 */
	public static int grantUpTo(String player, String source, int rank) {
		ServerPlayer p = player(player);
		StatsData d = data(p);
		if (d == null) return 0;
		UltimateTreeConfig.Values v = UltimateTreeConfig.get();
		String s = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
		Map<String, Integer> table = "prestige".equals(s) ? v.points.prestige
				: "mastery".equals(s) ? v.points.mastery : null;
		if (table == null) return erroInt("source must be mastery or prestige: " + source, 0);
		int n = UltimateTreeRules.grantUpTo(d.getUltimateTree(), s, rank, table);
		if (n > 0) UltimateTreeService.sync(p);
		return ok(n);
	}

	/**
	 * Checks the service's owned set; bought() below checks the tree data's purchase record, and
	 * the two are separate sources.
	 */
	public static boolean owns(String player, String ultimateId) {
		StatsData d = data(player(player));
		return d != null && ok(UltimateTreeService.owned(d).contains(id(ultimateId)));
	}

	public static boolean bought(String player, String ultimateId) {
		StatsData d = data(player(player));
		return d != null && ok(d.getUltimateTree().isBought(id(ultimateId)));
	}

	/**
	 * Returns the lower-cased name of the state that UltimateTreeRules.state derives from the
	 * tree, the entry, the owned set and the free points. An id missing from the tree returns ""
	 * and sets lastError directly.
	 */
	public static String stateOf(String player, String ultimateId) {
		StatsData d = data(player(player));
		if (d == null) return "";
		UltimateTreeRules.Tree t = UltimateTreeService.tree(d);
		UltimateTreeRules.Entry e = t.find(id(ultimateId));
		if (e == null) {
			lastError = "not in the tree: " + ultimateId;
			return "";
		}
		return ok(UltimateTreeRules.state(t, e, UltimateTreeService.owned(d), d.getUltimateTree().free()).name().toLowerCase(Locale.ROOT));
	}

	/**
	 * Result code 0 is success and any other code is turned into text by motivo. sync runs with
	 * the code and id even when the purchase is refused.
	 */
	public static boolean buy(String player, String ultimateId) {
		ServerPlayer p = player(player);
		StatsData d = data(p);
		if (d == null) return false;
		String id = id(ultimateId);
		byte r = UltimateTreeService.buy(p, d, id, "api");
		UltimateTreeService.sync(p, r, id);
		return r == 0 ? ok(true) : erro(motivo(r));
	}

	/**
	 * Grants through the service with origin "admin" and, unlike grantFree below, writes no ledger
	 * entry here first.
	 */
	public static boolean unlock(String player, String ultimateId) {
		ServerPlayer p = player(player);
		if (p == null) return false;
		String id = id(ultimateId);
		if (!UltimateTreeService.registered(id)) return erro("unknown ultimate: " + ultimateId);
		if (UltimateTreeService.owned(data(p)).contains(id)) return erro("already owned");
		return UltimateTreeService.grantFree(p, id, "admin") ? ok(true) : erro("could not grant (technique list full?)");
	}

	/**
	 * The origin is normalized like an id and must pass validSource before the id is checked for
	 * registration and ownership. The ledger entry is recorded before the service grant. record
	 * returns true only when it created the entry, and that flag limits the rollback to entries
	 * this call added, leaving older ones untouched.
	 */
	public static boolean grantFree(ServerPlayer p, String ultimateId, String origem) {
		StatsData d = data(p);
		if (d == null) return false;
		String id = id(ultimateId);
		String o = id(origem);
		if (o == null || !UltimateTreeData.validSource(o)) return erro("invalid origin: " + origem);
		if (!UltimateTreeService.registered(id)) return erro("unknown ultimate: " + ultimateId);
		if (UltimateTreeService.owned(d).contains(id)) return erro("already owned");
		UltimateTreeData t = d.getUltimateTree();
		boolean novo = t.record(id, o);
		if (UltimateTreeService.grantFree(p, id, o)) return ok(true);
		// Roll back the ledger entry if it was only created for this grant.
		if (novo) t.forget(id);
		return erro("could not grant (technique list full?)");
	}

	/**
	 * Returns false without a grant when the player is offline; lastError then holds player()'s
	 * reason.
	 */
	public static boolean grantFree(String player, String ultimateId, String origem) {
		ServerPlayer p = player(player);
		return p != null && grantFree(p, ultimateId, origem);
	}

	public static String originOf(String player, String ultimateId) {
		StatsData d = data(player(player));
		return d == null ? "" : ok(d.getUltimateTree().ledgerSource(id(ultimateId)));
	}

	/**
	 * Any negative service result becomes -1 with the not-owned message; other values are returned
	 * unchanged.
	 */
	public static int lock(String player, String ultimateId) {
		ServerPlayer p = player(player);
		if (p == null) return -1;
		int r = UltimateTreeService.lock(p, id(ultimateId), "admin");
		return r < 0 ? erroInt("the character does not own " + ultimateId, -1) : ok(r);
	}

	/**
	 * A null or blank reason becomes "api"; other reasons are trimmed. A negative result becomes
	 * -1.
	 */
	public static int respec(String player, String reason) {
		ServerPlayer p = player(player);
		if (p == null) return -1;
		int r = UltimateTreeService.respec(p, reason == null || reason.isBlank() ? "api" : reason.trim());
		return r < 0 ? erroInt("in combat or in a scene", -1) : ok(r);
	}

	/**
	 * Needs a created character, then returns the size of the collection heal reports and syncs
	 * the player. A missing player or missing data overwrites lastError with its own combined
	 * message.
	 */
	public static int restore(String player) {
		ServerPlayer p = player(player);
		StatsData d = data(p);
		if (d == null) return erroInt("player offline or without data", -1);
		if (!d.getStatus().isHasCreatedCharacter()) return erroInt("the character was not created yet", -1);
		int n = UltimateTreeService.heal(p, d, "admin", true).size();
		UltimateTreeService.sync(p);
		return ok(n);
	}

	/**
	 * Writes "id=source" for each ledger entry, then "(owned)" or "(missing)" depending on whether
	 * the techniques data still holds that id, joined by ", ".
	 */
	public static String ledger(String player) {
		StatsData d = data(player(player));
		if (d == null) return "";
		StringBuilder b = new StringBuilder();
		d.getUltimateTree().ledger().forEach((id, src) -> {
			if (!b.isEmpty()) b.append(", ");
			b.append(id).append('=').append(src)
					.append(d.getTechniques().hasPersonalTechnique(id) ? "(owned)" : "(missing)");
		});
		return ok(b.toString());
	}

	public static int respecCount(String player) {
		StatsData d = data(player(player));
		return d == null ? 0 : ok(d.getUltimateTree().respecs());
	}

	public static int tierOf(String ultimateId) {
		return ok(UltimateTreeConfig.get().tierOf(id(ultimateId)));
	}

	/**
	 * A starter always costs 0, whatever its row. A purchasable entry returns its configured cost,
	 * and an id that is neither returns -1.
	 */
	public static int costOf(String ultimateId) {
		UltimateTreeConfig.Values v = UltimateTreeConfig.get();
		String id = id(ultimateId);
		if (v.starter(id) != null) return ok(0);
		UltimateTreeConfig.Entry e = v.entry(id);
		return e == null ? erroInt("not in the tree: " + ultimateId, -1) : ok(e.cost);
	}

	/**
	 * Counts only purchasable tiers; the starters row (tier 0 in moveUltimate) is not part of this
	 * list.
	 */
	public static int tierCount() {
		return ok(UltimateTreeConfig.get().tiers.size());
	}

	public static boolean daArvoreDivina(String ultimateId) {
		return ok(UltimatesDivinas.daArvoreDivina(ultimateId));
	}

	public static String order() {
		return ok(String.join(",", UltimateTreeConfig.get().ids()));
	}

	public static String orderJson() {
		return ok(UltimateTreeConfig.toJson(UltimateTreeConfig.get()));
	}

	public static String stateJson(String player) {
		ServerPlayer p = player(player);
		return p == null ? "" : ok(UltimateTreeService.stateJson(p));
	}

	public static int maxEarnablePoints() {
		return ok(UltimateTreeConfig.maxEarnable(UltimateTreeConfig.get()));
	}

	public static int fullTreeCost() {
		return ok(UltimateTreeConfig.fullCost(UltimateTreeConfig.get()));
	}

	public static boolean isEnabled() {
		return ok(UltimateTreeConfig.get().enabled);
	}

	/**
	 * Each setter proceeds only when server() succeeds (server running and on its thread) and
	 * mutates the shared config object before edited() persists it.
	 */
	public static boolean setTreeEnabled(boolean enabled) {
		if (server() == null) return false;
		UltimateTreeConfig.get().enabled = enabled;
		return edited();
	}

	public static boolean setCost(String ultimateId, int cost) {
		if (server() == null) return false;
		UltimateTreeConfig.Entry e = UltimateTreeConfig.get().entry(id(ultimateId));
		if (e == null) return erro("not a purchasable ultimate of the tree: " + ultimateId);
		// Clamped to 0..99, so 150 is stored as 99 and -3 as 0.
		e.cost = Math.max(0, Math.min(99, cost));
		return edited();
	}

	public static boolean setEnabled(String ultimateId, boolean enabled) {
		if (server() == null) return false;
		UltimateTreeConfig.Entry e = UltimateTreeConfig.get().entry(id(ultimateId));
		if (e == null) return erro("not a purchasable ultimate of the tree: " + ultimateId);
		e.enabled = enabled;
		return edited();
	}

	/**
	 * Tiers are 1-based here: tier 1 edits tiers.get(0). The count is clamped to at least 0.
	 */
	public static boolean setTierRequirement(int tier, int count) {
		if (server() == null) return false;
		UltimateTreeConfig.Values v = UltimateTreeConfig.get();
		if (tier < 1 || tier > v.tiers.size()) return erro("tier out of range: " + tier);
		v.tiers.get(tier - 1).requiresFromPrevious = Math.max(0, count);
		return edited();
	}

	public static boolean setRequires(String ultimateId, String requires) {
		if (server() == null) return false;
		UltimateTreeConfig.Entry e = UltimateTreeConfig.get().entry(id(ultimateId));
		if (e == null) return erro("not a purchasable ultimate of the tree: " + ultimateId);
		// Replaces the whole list; a null or blank string clears it.
		e.requires = split(requires);
		return edited();
	}

	public static boolean setRaces(String ultimateId, String races) {
		if (server() == null) return false;
		UltimateTreeConfig.Entry e = UltimateTreeConfig.get().entry(id(ultimateId));
		if (e == null) return erro("not a purchasable ultimate of the tree: " + ultimateId);
		e.races = split(races);
		return edited();
	}

	// Tier 0 is the starters row; tiers 1..n are the purchasable rows.
	public static boolean moveUltimate(String ultimateId, int tier, int position) {
		if (server() == null) return false;
		UltimateTreeConfig.Values v = UltimateTreeConfig.get();
		String id = id(ultimateId);
		if (id == null || !UltimateTreeService.registered(id)) return erro("unknown ultimate: " + ultimateId);
		if (tier < 0 || tier > v.tiers.size()) return erro("tier out of range: " + tier);

		// At most one of old and oldS is expected to be non-null, depending on whether the id sits
		// in a tier or in the starters row.
		UltimateTreeConfig.Entry old = v.entry(id);
		UltimateTreeConfig.Starter oldS = v.starter(id);
		if (tier == 0) {
			// The starters row holds at most 8 entries, but an id already in it may move within
			// the full row because it frees its own slot.
			if (oldS == null && v.starters.size() >= 8) {
				return erro("starters row is full");
			}
			// Removing the id from every row before inserting keeps it in exactly one place. The
			// existing Starter is reused so its settings carry over. The position is clamped:
			// position 20 in a row of 3 inserts at index 3.
			v.starters.remove(oldS);
			for (UltimateTreeConfig.Tier t : v.tiers) t.ultimates.remove(old);
			UltimateTreeConfig.Starter s = oldS != null ? oldS : new UltimateTreeConfig.Starter();
			s.id = id;
			v.starters.add(Math.max(0, Math.min(position, v.starters.size())), s);
		} else {
			UltimateTreeConfig.Tier dest = v.tiers.get(tier - 1);
			// Tiers hold at most 10 entries. The first check exempts an entry already in the
			// destination, so reordering within a full tier passes.
			if ((old == null || !dest.ultimates.contains(old)) && dest.ultimates.size() >= 10) {
				return erro("tier is full");
			}
			v.starters.remove(oldS);
			for (UltimateTreeConfig.Tier t : v.tiers) t.ultimates.remove(old);
			if (dest.ultimates.size() >= 10) return erro("tier is full");
			// Reuses the old Entry so cost, requires and races survive a move between tiers. An id
			// coming from the starters row gets a fresh Entry.
			UltimateTreeConfig.Entry e = old != null ? old : new UltimateTreeConfig.Entry();
			e.id = id;
			dest.ultimates.add(Math.max(0, Math.min(position, dest.ultimates.size())), e);
		}
		return edited();
	}

	/**
	 * A negative service result means the file failed to load; any other value is returned as
	 * given.
	 */
	public static int reload() {
		MinecraftServer s = server();
		if (s == null) return -1;
		int n = UltimateTreeService.reload(s);
		return n < 0 ? erroInt("ultimate_tree.json is invalid: the session runs on the jar default", -1) : ok(n);
	}

	public static boolean sync(String player) {
		ServerPlayer p = player(player);
		if (p == null) return false;
		UltimateTreeService.sync(p);
		return ok(true);
	}

	// Saves the edited config and pushes it to every online player.
	private static boolean edited() {
		MinecraftServer s = server();
		if (s == null) return false;
		// resyncAll runs whether or not save succeeded, so online players receive the in-memory
		// change even when the file write fails; the false return then only reports the unsaved
		// file.
		UltimateTreeConfig.changed();
		boolean saved = UltimateTreeConfig.save();
		UltimateTreeService.resyncAll(s);
		return saved ? ok(true) : erro("applied in memory only: ultimate_tree.json is broken or not writable");
	}

	/**
	 * Splits on runs of commas, semicolons and whitespace, so "A, b;;c" becomes [a, b, c]. A
	 * leading separator yields an empty first piece, which the isBlank check drops.
	 */
	private static List<String> split(String s) {
		List<String> l = new ArrayList<>();
		if (s == null) return l;
		for (String p : s.split("[,;\\s]+")) if (!p.isBlank()) l.add(p.trim().toLowerCase(Locale.ROOT));
		return l;
	}

	/**
	 * Lookups ignore case and surrounding spaces because every id is trimmed and lower-cased with
	 * Locale.ROOT. A null id passes through as null.
	 */
	private static String id(String s) {
		return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
	}

	// Maps a purchase result code to a readable reason.
	static String motivo(byte r) {
		return switch (r) {
			case 1 -> "not enough Ultimate Points";
			case 2 -> "requirements missing (tier gate or required ultimates)";
			case 3 -> "in combat or in a scene";
			case 4 -> "the ULTIMATES tab is off (or no character)";
			case 5 -> "already owned";
			case 6 -> "disabled in the config";
			case 7 -> "not available for the character's race";
			case 8 -> "a starter: obtained through training/creation, not sold";
			case 9 -> "not in the tree (or the technique list is full)";
			default -> "refused (" + r + ")";
		};
	}

	/**
	 * Both failure paths set lastError before returning null, and callers treat null as "do
	 * nothing".
	 */
	private static MinecraftServer server() {
		MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
		if (s == null) {
			lastError = "server stopped";
			return null;
		}
		// A false m_18695_ is reported as not being on the server thread.
		if (!s.m_18695_()) {
			lastError = "not on the server thread";
			return null;
		}
		return s;
	}

	/**
	 * Tries the value as a UUID first. If it does not parse, or parses but matches no player, the
	 * same text is looked up as a name, so "Steve" reaches m_11255_ after the parse exception.
	 */
	static ServerPlayer player(String nameOrUuid) {
		MinecraftServer s = server();
		if (s == null) return null;
		if (nameOrUuid == null || nameOrUuid.isBlank()) {
			lastError = "empty player";
			return null;
		}
		String v = nameOrUuid.trim();
		ServerPlayer p = null;
		try {
			p = s.m_6846_().m_11259_(UUID.fromString(v));
		} catch (IllegalArgumentException ignored) {
			// not a UUID; fall back to a name lookup
		}
		if (p == null) p = s.m_6846_().m_11255_(v);
		if (p == null) lastError = "player offline: " + v;
		return p;
	}

	/**
	 * A null player returns null without touching lastError, so player()'s reason is kept.
	 */
	private static StatsData data(ServerPlayer p) {
		if (p == null) return null;
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
		if (d == null) lastError = "no character data";
		return d;
	}

	/**
	 * The boolean and int overloads are picked for primitive arguments, which avoids boxing; the
	 * generic one serves String results.
	 */
	private static <T> T ok(T v) {
		lastError = "";
		return v;
	}

	private static boolean ok(boolean v) {
		lastError = "";
		return v;
	}

	private static int ok(int v) {
		lastError = "";
		return v;
	}

	private static boolean erro(String reason) {
		lastError = reason;
		return false;
	}

	/**
	 * Sets the reason and returns the caller's sentinel, -1 or 0 in this class.
	 */
	private static int erroInt(String reason, int v) {
		lastError = reason;
		return v;
	}
}
