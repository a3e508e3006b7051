package com.dragonminez.champions.api.ultimates;

import com.dragonminez.champions.ultimates.UltimateTreeConfig;
import com.dragonminez.champions.ultimates.UltimateTreeData;
import com.dragonminez.champions.ultimates.UltimateTreeRules;
import com.dragonminez.champions.ultimates.UltimateTreeService;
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

/**
 * Static access to the Ultimate Tree: the "Ultimate Points", the layout, the
 * purchase, respec and the admin editing of the tree.
 *
 * <p>Its methods are <b>server side</b> and must be called on the server
 * thread; otherwise they fail.
 *
 * <h3>Failure convention</h3>
 * The {@code boolean} and {@code int} methods do <b>NOT</b> throw on a wrong
 * argument: they return {@code false/0/-1} and {@link #lastError()} tells why.
 * After a success {@link #lastError()} is empty.
 */
public final class ChampionsUltimateTreeApi {
    /**
     * Holder of static methods only; it is never instantiated.
     */
    private ChampionsUltimateTreeApi() {
    }

    /**
     * Why the last call failed; empty after a success.
     *
     * <p>Volatile and global, not per call: read it right after the failed call.
     */
    private static volatile String lastError = "";

    /**
     * One value shared by every caller. Read it right after the call you are checking, because any
     * later call overwrites it.
     */
    public static String lastError() {
        return lastError;
    }

    // -------------------------------------------------------------------------
    //  Points — the global pool
    // -------------------------------------------------------------------------

    /** The points the player can still spend. */
    public static int points(String player) {
        // When the player or the character data is missing, the result is 0 and lastError was
        // already set by player() or data(). A real 0 comes with lastError empty.
        StatsData d = data(player(player));
        return d == null ? 0 : ok(d.getUltimateTree().free());
    }

    /** The total that grants gave them. */
    public static int totalPoints(String player) {
        StatsData d = data(player(player));
        return d == null ? 0 : ok(d.getUltimateTree().total());
    }

    /** The total that already left with bought ultimates. */
    public static int spentPoints(String player) {
        StatsData d = data(player(player));
        return d == null ? 0 : ok(d.getUltimateTree().spent());
    }

    /**
     * Sets the amount of spendable points (never below zero). For admins: it
     * does not "buy" anything.
     */
    public static boolean setPoints(String player, int points) {
        ServerPlayer p = player(player);
        StatsData d = data(p);
        if (d == null) return false;

        UltimateTreeData t = d.getUltimateTree();
        // Negative requests clamp to 0. The change goes in as a delta from the current free
        // amount, e.g. free 12 and points 5 give adjustPoints(-7).
        int want = Math.max(0, points);
        t.adjustPoints(want - t.free());
        UltimateTreeService.sync(p);
        // Success is judged by re-reading free(). If only part of the change was applied, the call
        // returns false, but that partial change stays and has already been synced.
        return t.free() == want ? ok(true) : erro("the adjustment hit its limit (9999)");
    }

    /**
     * Adds (or removes, with a negative) points. {@code false} when only part
     * of the delta could be applied.
     */
    public static boolean addPoints(String player, int delta) {
        ServerPlayer p = player(player);
        StatsData d = data(p);
        if (d == null) return false;

        // adjustPoints returns the amount actually applied, e.g. delta -10 with 4 applied reports
        // "only 4 of -10 applied". The partial change is kept and synced either way.
        int changed = d.getUltimateTree().adjustPoints(delta);
        UltimateTreeService.sync(p);
        return changed == delta ? ok(true)
                : erro("only " + changed + " of " + delta + " applied");
    }

    // -------------------------------------------------------------------------
    //  Receipts — the grant source
    // -------------------------------------------------------------------------

    /**
     * Gives the points of a receipt. The manual admin adjustment receipt cannot
     * be granted here.
     *
     * @param points a negative value for the default points of the receipt
     */
    public static boolean grantReceipt(String player, String receipt, int points) {
        ServerPlayer p = player(player);
        StatsData d = data(p);
        if (d == null) return false;

        // The admin receipt is compared after normalize(), so any variant that normalizes to it is
        // also refused.
        if (!UltimateTreeData.validReceipt(receipt)
                || "admin:ajuste".equals(UltimateTreeData.normalize(receipt))) {
            return erro("invalid receipt: " + receipt);
        }
        // Any negative value selects the configured default, not only -1. A value of 0 records the
        // receipt with zero points.
        int pts = points < 0
                ? UltimateTreeRules.defaultPoints(receipt, UltimateTreeConfig.get())
                : points;
        // Only successful grants are synced. A refusal sends nothing to the client.
        if (!d.getUltimateTree().grant(receipt, pts)) {
            return erro("receipt already granted or receipt limit reached");
        }
        UltimateTreeService.sync(p);
        return ok(true);
    }

    /** Removes a receipt from the character. */
    public static boolean revokeReceipt(String player, String receipt) {
        ServerPlayer p = player(player);
        StatsData d = data(p);
        if (d == null) return false;
        if (!d.getUltimateTree().revoke(receipt)) {
            return erro("the character has no receipt " + receipt);
        }
        UltimateTreeService.sync(p);
        return ok(true);
    }

    public static boolean hasReceipt(String player, String receipt) {
        StatsData d = data(player(player));
        // Short-circuit: when d is null, the false keeps the lastError set by the lookup.
        return d != null && ok(d.getUltimateTree().hasReceipt(receipt));
    }

    /** The received receipts as {@code "receipt=points"} pairs joined by {@code ';'}. */
    public static String listReceipts(String player) {
        // An empty string means either no receipts or a failed lookup; lastError tells the two
        // apart. Pairs follow the map's iteration order.
        StatsData d = data(player(player));
        if (d == null) return "";
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Integer> e : d.getUltimateTree().receipts().entrySet()) {
            if (b.length() > 0) b.append(';');
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        return ok(b.toString());
    }

    /**
     * Grants what is missing from the mastery or prestige point table up to
     * the given rank.
     *
     * @return how many grants were given
     */
    public static int grantUpTo(String player, String source, int rank) {
        ServerPlayer p = player(player);
        StatsData d = data(p);
        if (d == null) return 0;

        UltimateTreeConfig.Values v = UltimateTreeConfig.get();
        // The source ignores case and surrounding spaces. A null source becomes "" and is refused
        // below. The normalized value, not the raw argument, is passed on.
        String s = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
        Map<String, Integer> table = "prestige".equals(s) ? v.points.prestige
                : "mastery".equals(s) ? v.points.mastery : null;
        if (table == null) {
            return erroInt("source must be mastery or prestige: " + source, 0);
        }
        int n = UltimateTreeRules.grantUpTo(d.getUltimateTree(), s, rank, table);
        // Sync only when something was granted, so a rank that is already covered sends nothing.
        if (n > 0) UltimateTreeService.sync(p);
        return ok(n);
    }

    // -------------------------------------------------------------------------
    //  Ultimates (purchases and free grants)
    // -------------------------------------------------------------------------

    /** If they have the ultimate (bought or free). */
    public static boolean owns(String player, String ultimateId) {
        StatsData d = data(player(player));
        return d != null && ok(UltimateTreeService.owned(d).contains(id(ultimateId)));
    }

    /** If they bought it in the tree. */
    public static boolean bought(String player, String ultimateId) {
        StatsData d = data(player(player));
        return d != null && ok(d.getUltimateTree().isBought(id(ultimateId)));
    }

    /**
     * Where this ultimate stands right now, as the lower-case state name, or
     * {@code ""} with {@link #lastError()} when it is not in the tree.
     */
    public static String stateOf(String player, String ultimateId) {
        StatsData d = data(player(player));
        if (d == null) return "";
        UltimateTreeRules.Tree t = UltimateTreeService.tree(d);
        // This method returns a String, so it sets lastError directly instead of going through
        // erro().
        UltimateTreeRules.Entry e = t.find(id(ultimateId));
        if (e == null) {
            lastError = "not in the tree: " + ultimateId;
            return "";
        }
        // Lower-casing uses Locale.ROOT so the name does not depend on the server's default
        // locale.
        return ok(UltimateTreeRules.state(t, e, UltimateTreeService.owned(d),
                d.getUltimateTree().free()).name().toLowerCase(Locale.ROOT));
    }

    /**
     * Buys the ultimate paying its cost. {@code false} whenever the purchase is
     * refused, with the reason in {@link #lastError()}.
     */
    public static boolean buy(String player, String ultimateId) {
        ServerPlayer p = player(player);
        StatsData d = data(p);
        if (d == null) return false;

        String id = id(ultimateId);
        // A result of 0 means bought. Any other code is turned into a reason by motivo().
        byte r = UltimateTreeService.buy(p, d, id, "api");
        // Sync runs whether or not the purchase went through. The result code and id are passed so
        // the tab learns the outcome in both cases.
        UltimateTreeService.sync(p, r, id);
        return r == 0 ? ok(true) : erro(motivo(r));
    }

    /**
     * Hands out the ultimate for free. {@code false} when it is unknown, already
     * owned or could not be granted.
     */
    public static boolean unlock(String player, String ultimateId) {
        // Registration and ownership are checked here before granting, so each of these failures
        // gets its own message.
        ServerPlayer p = player(player);
        if (p == null) return false;
        String id = id(ultimateId);
        if (!UltimateTreeService.registered(id)) {
            return erro("unknown ultimate: " + ultimateId);
        }
        if (UltimateTreeService.owned(data(p)).contains(id)) {
            return erro("already owned");
        }
        return UltimateTreeService.grantFree(p, id, "admin")
                ? ok(true) : erro("could not grant (technique list full?)");
    }

    /**
     * Removes the ultimate and refunds its cost. Returns how many points came
     * back, or {@code -1} when it was not there.
     */
    public static int lock(String player, String ultimateId) {
        ServerPlayer p = player(player);
        if (p == null) return -1;
        // Any negative result from the service is reported as -1.
        int r = UltimateTreeService.lock(p, id(ultimateId), "admin");
        return r < 0 ? erroInt("the character does not own " + ultimateId, -1) : ok(r);
    }

    /**
     * Resets the whole tree. Returns the points recovered, or {@code -1} when in
     * combat or in a scene. A blank reason becomes {@code "api"}.
     */
    public static int respec(String player, String reason) {
        ServerPlayer p = player(player);
        if (p == null) return -1;
        int r = UltimateTreeService.respec(p,
                reason == null || reason.isBlank() ? "api" : reason.trim());
        return r < 0 ? erroInt("in combat or in a scene", -1) : ok(r);
    }

    /** How many resets this character has done. */
    public static int respecCount(String player) {
        StatsData d = data(player(player));
        return d == null ? 0 : ok(d.getUltimateTree().respecs());
    }

    // -------------------------------------------------------------------------
    //  The layout
    // -------------------------------------------------------------------------

    /** The tier of an ultimate in the tree. */
    public static int tierOf(String ultimateId) {
        // Passes through whatever tierOf returns and always clears lastError, even for an id that
        // is not in the tree.
        return ok(UltimateTreeConfig.get().tierOf(id(ultimateId)));
    }

    /** The cost of buying it. {@code 0} for the starters (they are not bought). */
    public static int costOf(String ultimateId) {
        UltimateTreeConfig.Values v = UltimateTreeConfig.get();
        String id = id(ultimateId);
        // Starters are checked first and cost 0 as a success. An id that is neither a starter nor
        // an entry gives -1 with lastError.
        if (v.starter(id) != null) return ok(0);
        UltimateTreeConfig.Entry e = v.entry(id);
        return e == null ? erroInt("not in the tree: " + ultimateId, -1) : ok(e.cost);
    }

    /** The number of tiers actually configured. */
    public static int tierCount() {
        return ok(UltimateTreeConfig.get().tiers.size());
    }

    /** The ids of the whole tree, comma separated. */
    public static String order() {
        // An empty tree gives "".
        return ok(String.join(",", UltimateTreeConfig.get().ids()));
    }

    /** The current tree config as JSON. */
    public static String orderJson() {
        return ok(UltimateTreeConfig.toJson(UltimateTreeConfig.get()));
    }

    /** The state of the tab as JSON. */
    public static String stateJson(String player) {
        ServerPlayer p = player(player);
        return p == null ? "" : ok(UltimateTreeService.stateJson(p));
    }

    /** The most points the tree can give. */
    public static int maxEarnablePoints() {
        return ok(UltimateTreeConfig.maxEarnable(UltimateTreeConfig.get()));
    }

    /** What buying the whole tree would cost with the current values. */
    public static int fullTreeCost() {
        return ok(UltimateTreeConfig.fullCost(UltimateTreeConfig.get()));
    }

    // -------------------------------------------------------------------------
    //  Admin editing (the configurator)
    //
    //  Every change is made in memory, saved to disk and pushed to every tab.
    // -------------------------------------------------------------------------

    public static boolean isEnabled() {
        return ok(UltimateTreeConfig.get().enabled);
    }

    /**
     * The flag is written before edited() runs. When edited() returns false for lack of a server,
     * the in-memory value has still changed.
     */
    public static boolean setTreeEnabled(boolean enabled) {
        UltimateTreeConfig.get().enabled = enabled;
        return edited();
    }

    public static boolean setCost(String ultimateId, int cost) {
        UltimateTreeConfig.Entry e = UltimateTreeConfig.get().entry(id(ultimateId));
        if (e == null) return erro("not a purchasable ultimate of the tree: " + ultimateId);
        // Cost is clamped to 0..99, e.g. 150 becomes 99 and -3 becomes 0.
        e.cost = Math.max(0, Math.min(99, cost));
        return edited();
    }

    public static boolean setEnabled(String ultimateId, boolean enabled) {
        UltimateTreeConfig.Entry e = UltimateTreeConfig.get().entry(id(ultimateId));
        if (e == null) return erro("not a purchasable ultimate of the tree: " + ultimateId);
        e.enabled = enabled;
        return edited();
    }

    /** @param count bought ultimates of the previous tier needed to open this one */
    public static boolean setTierRequirement(int tier, int count) {
        UltimateTreeConfig.Values v = UltimateTreeConfig.get();
        if (tier < 1 || tier > v.tiers.size()) return erro("tier out of range: " + tier);
        // The tier is 1-based here, so tier 1 is index 0 and the starter row cannot take a
        // requirement. Negative counts become 0.
        v.tiers.get(tier - 1).requiresFromPrevious = Math.max(0, count);
        return edited();
    }

    /** Comma, semicolon or whitespace separated ids. */
    public static boolean setRequires(String ultimateId, String requires) {
        UltimateTreeConfig.Entry e = UltimateTreeConfig.get().entry(id(ultimateId));
        if (e == null) return erro("not a purchasable ultimate of the tree: " + ultimateId);
        // Replaces the whole list. A null or blank string clears it.
        e.requires = split(requires);
        return edited();
    }

    /** Comma, semicolon or whitespace separated races. */
    public static boolean setRaces(String ultimateId, String races) {
        UltimateTreeConfig.Entry e = UltimateTreeConfig.get().entry(id(ultimateId));
        if (e == null) return erro("not a purchasable ultimate of the tree: " + ultimateId);
        e.races = split(races);
        return edited();
    }

    /**
     * Moves an ultimate anywhere in the tree, including the starter row.
     * {@code tier} 0 = starters, 1..n = point tiers.
     *
     * <p>On error it returns {@code false} with {@link #lastError()}.
     */
    public static boolean moveUltimate(String ultimateId, int tier, int position) {
        UltimateTreeConfig.Values v = UltimateTreeConfig.get();
        String id = id(ultimateId);
        // Only registered ultimates may be placed, even if the id already sits in the config.
        if (id == null || !UltimateTreeService.registered(id)) {
            return erro("unknown ultimate: " + ultimateId);
        }
        if (tier < 0 || tier > v.tiers.size()) return erro("tier out of range: " + tier);

        UltimateTreeConfig.Entry old = v.entry(id);
        UltimateTreeConfig.Starter oldS = v.starter(id);
        if (tier == 0) {
            // The starter row holds at most 8. An ultimate already in the row may still move
            // within a full row.
            if (oldS == null && v.starters.size() >= 8) return erro("starters row is full");
            // It is taken out of the starter row and every tier first, so it ends up in exactly
            // one place.
            v.starters.remove(oldS);
            for (UltimateTreeConfig.Tier t : v.tiers) t.ultimates.remove(old);
            // An existing Starter is reused. An ultimate coming from a tier gets a new Starter,
            // and its tier entry (cost, requires, races) is dropped.
            UltimateTreeConfig.Starter s = oldS != null ? oldS : new UltimateTreeConfig.Starter();
            s.id = id;
            // The position is clamped to 0..size after removal. Position 99 in a row of 3 appends
            // at index 3, and a negative position goes to the front.
            v.starters.add(Math.max(0, Math.min(position, v.starters.size())), s);
        } else {
            UltimateTreeConfig.Tier dest = v.tiers.get(tier - 1);
            // Check the place before taking the ultimate out of where it is now,
            // unless it already sits in the destination tier.
            if ((old == null || !dest.ultimates.contains(old)) && dest.ultimates.size() >= 8) {
                return erro("tier is full");
            }
            v.starters.remove(oldS);
            for (UltimateTreeConfig.Tier t : v.tiers) t.ultimates.remove(old);
            if (dest.ultimates.size() >= 8) return erro("tier is full");
            // Reusing the existing Entry keeps cost, enabled, requires and races across tier
            // moves. A starter moving up gets a fresh Entry.
            UltimateTreeConfig.Entry e = old != null ? old : new UltimateTreeConfig.Entry();
            e.id = id;
            dest.ultimates.add(Math.max(0, Math.min(position, dest.ultimates.size())), e);
        }
        return edited();
    }

    /** Reloads disk and resends it to the tabs. {@code -1} if it is broken. */
    public static int reload() {
        MinecraftServer s = server();
        if (s == null) return -1;
        // A negative result means the file was rejected and the session keeps the jar default.
        int n = UltimateTreeService.reload(s);
        return n < 0
                ? erroInt("ultimate_tree.json is invalid: the session runs on the jar default", -1)
                : ok(n);
    }

    /** Re-sends the tree data to a tab. */
    public static boolean sync(String player) {
        ServerPlayer p = player(player);
        if (p == null) return false;
        UltimateTreeService.sync(p);
        return ok(true);
    }

    // -------------------------------------------------------------------------
    //  Internals
    // -------------------------------------------------------------------------

    /** Applies an editing change: memory, disk and everyone's tab. */
    private static boolean edited() {
        MinecraftServer s = server();
        if (s == null) return false;
        // The order is memory, then disk, then tabs. Resync runs even when saving fails, so tabs
        // show the in-memory values and false only means nothing was persisted.
        UltimateTreeConfig.changed();
        boolean saved = UltimateTreeConfig.save();
        UltimateTreeService.resyncAll(s);
        return saved ? ok(true)
                : erro("applied in memory only: ultimate_tree.json is broken or not writable");
    }

    private static List<String> split(String s) {
        List<String> l = new ArrayList<>();
        if (s == null) return l;
        // Splits on runs of commas, semicolons and whitespace. A leading separator yields an empty
        // first piece, which the isBlank check skips. Example: " a, B;;c " gives [a, b, c].
        for (String p : s.split("[,;\\s]+")) {
            if (!p.isBlank()) l.add(p.trim().toLowerCase(Locale.ROOT));
        }
        return l;
    }

    /**
     * Every id lookup goes through here: trimmed and lower-cased with Locale.ROOT, with null
     * staying null.
     */
    private static String id(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    /** From the buy result code to the failure reason. */
    static String motivo(byte r) {
        // Unknown codes keep their number, e.g. "refused (12)".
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

    private static MinecraftServer server() {
        // With no running server, lastError reads "server stopped".
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) {
            lastError = "server stopped";
            return null;
        }
        // Every player lookup and every edit passes this check, so a call that fails it returns
        // its failure value with "not on the server thread".
        if (!s.m_18695_()) {
            lastError = "not on the server thread";
            return null;
        }
        return s;
    }

    /** The online player by name or uuid, or {@code null} ({@link #lastError} says why). */
    static ServerPlayer player(String nameOrUuid) {
        MinecraftServer s = server();
        if (s == null) {
            return null;
        }
        if (nameOrUuid == null || nameOrUuid.isBlank()) {
            lastError = "empty player";
            return null;
        }
        String v = nameOrUuid.trim();
        ServerPlayer p = null;
        try {
            // Tries the text as a uuid first. Text that does not parse throws
            // IllegalArgumentException and falls through to the name lookup.
            p = s.m_6846_().m_11259_(UUID.fromString(v));
        } catch (IllegalArgumentException ignored) {
            // was not a uuid
        }
        if (p == null) p = s.m_6846_().m_11255_(v);
        // Set only when both lookups found nothing.
        if (p == null) lastError = "player offline: " + v;
        return p;
    }

    private static StatsData data(ServerPlayer p) {
        if (p == null) return null;
        // A player without the capability gives null and "no character data".
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) lastError = "no character data";
        return d;
    }

    /**
     * For boolean and int arguments the primitive overloads below are chosen over this generic
     * one, so no boxing happens. All of them clear lastError.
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

    /**
     * Always returns false, so "return erro(...)" is the whole failure path of a boolean method.
     */
    private static boolean erro(String reason) {
        lastError = reason;
        return false;
    }

    /**
     * The caller picks the failure value: 0 for counts, -1 for lock, respec, cost and reload.
     */
    private static int erroInt(String reason, int v) {
        lastError = reason;
        return v;
    }
}
