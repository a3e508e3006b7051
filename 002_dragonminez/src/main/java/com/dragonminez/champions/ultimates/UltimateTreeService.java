/*
 * Runs the server side of the ultimate-technique tree. It reads a player's stats from a capability
 * and builds the tree fresh from config, filtered by race and by registration. It charges tree
 * points, grants the technique and pushes an UltimateTreeSyncS2C snapshot to the client. Static
 * maps keyed by player UUID hold the per-player action rate limits, the quest completions still
 * waiting to be reconciled, and the signature of the last snapshot sent, which lets the periodic
 * tick skip players whose state has not changed. Login reconciles story points and restores bought
 * techniques before the first sync, while logout and server stop clear the per-player maps.
 */
package com.dragonminez.champions.ultimates;

import com.dragonminez.champions.api.ultimates.ChampionsUltimateTreeEvent;
import com.dragonminez.champions.character.CharacterSlotGuards;
import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.ultimates.net.UltimateTreeSyncS2C;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.server.commands.TechCommand;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class UltimateTreeService {

    private UltimateTreeService() {}

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Cap on actions inside one 20-tick window in action(). The counter is raised before the
     * comparison, so actions one to six pass and the seventh in the same window is dropped.
     */
    static final int ACTIONS_PER_SECOND = 6;

    /**
     * Minimum gap between two client-requested syncs (action 2), which is half of the 20-tick
     * window.
     */
    static final int SYNC_MIN_TICKS = 10;

    /**
     * Minimum gap between reconciles that client sync requests can trigger.
     */
    static final int RECONCILE_MIN_TICKS = 200;

    /**
     * tick() compares signatures only when the server tick count is a multiple of this value.
     */
    static final int CHECK_TICKS = 40;

    /**
     * Four-slot rate-limit state per player, described in action(). It is created lazily and
     * dropped on logout and server stop.
     */
    private static final Map<UUID, long[]> ACTIONS = new HashMap<>();

    /**
     * Players who completed a quest since the last server tick. The set is drained at the end of
     * the next tick.
     */
    private static final Set<UUID> RECONCILE = new HashSet<>();

    /**
     * The signature() value recorded at each player's last sync. A missing entry makes tick() sync
     * that player on its next check.
     */
    private static final Map<UUID, Integer> SENT = new HashMap<>();

    /**
     * Ids that have already been warned about, so each one logs once until reload() clears the
     * set.
     */
    private static final Set<String> WARNED = new HashSet<>();

    /**
     * Returns null for a null player or a missing capability, and every caller tests for that.
     */
    public static StatsData data(Player p) {
        return p == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    /**
     * An id counts only if it is in the predefined registry and flagged as an ultimate. A null id
     * returns false without logging anything.
     */
    public static boolean registered(String id) {
        boolean ok = id != null
                && PredefinedTechniques.REGISTRY.containsKey(id)
                && ChampionsUltimateAttacks.isUltimate(id);
        if (!ok && id != null && WARNED.add(id)) {
            LOG.warn("[Ultimates] '{}' in {} is not a registered ultimate: shown as disabled",
                    id, "ultimate_tree.json");
        }
        return ok;
    }

    /**
     * Collects every personal technique flagged as an ultimate, however it was obtained, in
     * insertion order. Returns an empty set for null data.
     */
    public static Set<String> owned(StatsData d) {
        Set<String> s = new LinkedHashSet<>();
        if (d == null) return s;
        for (String id : d.getTechniques().personalTechniqueIds()) {
            if (ChampionsUltimateAttacks.isUltimate(id)) s.add(id);
        }
        return s;
    }

    /**
     * Never returns null: missing data, a missing character or any runtime exception all give an
     * empty string.
     */
    public static String race(StatsData d) {
        try {
            return d == null || d.getCharacter() == null ? "" : d.getCharacter().getRaceName();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The entry must list the race first. The skills-config race check applies only when
     * respectRaceRestrictions is set, and the entry is allowed if that config lookup throws.
     */
    public static boolean raceOk(StatsData d, UltimateTreeConfig.Entry e, UltimateTreeConfig.Values v) {
        String race = race(d);
        if (!UltimateTreeRules.raceListed(e.races, race)) return false;
        if (!v.respectRaceRestrictions) return true;
        try {
            return ConfigManager.getSkillsConfig().isSkillAllowedForRace(e.id, race);
        } catch (RuntimeException noConfig) {

            return true;
        }
    }

    /**
     * Rebuilt from the current config on every call rather than cached, so a reload takes effect
     * on the next sync or buy.
     */
    public static UltimateTreeRules.Tree tree(StatsData d) {
        UltimateTreeConfig.Values v = UltimateTreeConfig.get();
        return UltimateTreeRules.build(v, e -> raceOk(d, e, v), UltimateTreeService::registered);
    }

    public static boolean active(StatsData d) {
        return d != null && UltimateTreeConfig.get().enabled && d.getStatus().isHasCreatedCharacter();
    }

    /**
     * Null data gets an empty UltimateTreeData so a packet can still be built. An inactive tree
     * always reports result 4, whatever code was passed in.
     */
    public static UltimateTreeSyncS2C buildSync(StatsData d, byte result, String id) {
        UltimateTreeData t = d == null ? new UltimateTreeData() : d.getUltimateTree();
        return new UltimateTreeSyncS2C(
                active(d), t.total(), t.spent(),
                UltimateTreeConfig.maxEarnable(UltimateTreeConfig.get()),
                t.bySource(),
                active(d) ? result : (byte) 4,
                id,
                tree(d),
                new ArrayList<>(owned(d)),
                new ArrayList<>(t.bought().keySet()));
    }

    public static void sync(ServerPlayer p, byte result, String id) {
        // Returns early when the player's f_8906_ field is null. The signature is stored only
        // after a packet is actually sent.
        if (p == null || p.f_8906_ == null) return;
        StatsData d = data(p);
        if (d == null) return;
        NetworkHandler.sendToPlayer(buildSync(d, result, id == null ? "" : id), p);
        SENT.put(p.m_20148_(), signature(d));
    }

    public static void sync(ServerPlayer p) {
        sync(p, (byte) 0, "");
    }

    /**
     * Hashes every value the snapshot exposes that can change, including the config revision, so a
     * reload alone also counts as a change.
     */
    static int signature(StatsData d) {
        UltimateTreeData t = d.getUltimateTree();
        return Objects.hash(
                UltimateTreeConfig.revision(), t.total(), t.spent(), t.bought().keySet(),
                owned(d), race(d), active(d), d.getStatus().isHasCreatedCharacter());
    }

    /**
     * True only when reconcileStory reports at least one change. Story entries are checked against
     * the player's completed quests.
     */
    static boolean reconcile(StatsData d) {
        if (d == null || !d.getStatus().isHasCreatedCharacter()) return false;
        return UltimateTreeRules.reconcileStory(
                d.getUltimateTree(),
                UltimateTreeConfig.get().points.story,
                q -> d.getPlayerQuestData().isQuestCompleted(q)) > 0;
    }

    /**
     * Re-grants ultimates the tree records as bought but the player no longer holds. The keys are
     * copied before looping so grants do not iterate the live set. Unregistered ids and failed
     * grants are not counted.
     */
    static int repair(ServerPlayer p, StatsData d) {
        if (d == null || !d.getStatus().isHasCreatedCharacter()) return 0;
        int n = 0;
        for (String id : List.copyOf(d.getUltimateTree().bought().keySet())) {
            if (!d.getTechniques().hasPersonalTechnique(id)
                    && registered(id)
                    && TechCommand.grantPredefined(p, id)) {
                n++;
            }
        }
        if (n > 0) LOG.info("[Ultimates] restored {} bought ultimate(s) to {}",
                n, p.m_36316_().getName());
        return n;
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        StatsData d = data(p);
        if (d == null) return;
        // Both steps sit inside the try so a failure is only logged and the player is still synced
        // below.
        try {
            reconcile(d);
            repair(p, d);
        } catch (RuntimeException e) {
            LOG.warn("[Ultimates] login reconcile failed for {}: {}",
                    p.m_36316_().getName(), e.toString());
        }
        sync(p);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the SENT entry means a rejoining player starts with a fresh rate-limit window
        // and gets synced on the next check.
        UUID u = event.getEntity().m_20148_();
        ACTIONS.remove(u);
        SENT.remove(u);
        RECONCILE.remove(u);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    /**
     * LOWEST priority lets other listeners cancel first, so only quests that stay uncanceled queue
     * a reconcile.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void quest(DMZEvent.QuestCompletedEvent event) {
        if (!event.isCanceled() && event.getPlayer() != null) {
            RECONCILE.add(event.getPlayer().m_20148_());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {

        // These static maps live as long as the class, so they are emptied here when a server
        // stops.
        ACTIONS.clear();
        SENT.clear();
        RECONCILE.clear();
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void tick(TickEvent.ServerTickEvent event) {
        // Work runs only in the END phase, once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer s = event.getServer();

        if (!RECONCILE.isEmpty()) {
            // Iterates over a copy and clears afterwards, so each queued player is processed at
            // most once. A player who is offline yields null data and is skipped.
            for (UUID u : List.copyOf(RECONCILE)) {
                ServerPlayer p = s.m_6846_().m_11259_(u);
                StatsData d = data(p);
                try {
                    if (d != null && reconcile(d)) sync(p);
                } catch (RuntimeException e) {
                    LOG.debug("[Ultimates] reconcile", e);
                }
            }
            RECONCILE.clear();
        }

        int n = s.m_129921_();
        if (n % CHECK_TICKS != 0) return;

        // Every fifteenth check also reconciles all players. At tick 1200 both 1200%40 and
        // 1200%600 are 0, so a full reconcile runs; at tick 1240 only signatures are compared.
        boolean all = n % 600 == 0;
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            StatsData d = data(p);
            if (d == null) continue;
            try {
                if (all) reconcile(d);

                Integer last = SENT.get(p.m_20148_());
                // Skips the player when the stored signature matches; a missing entry never
                // matches.
                if (last != null && last == signature(d)) continue;
                sync(p);
            } catch (RuntimeException e) {
                LOG.debug("[Ultimates] tick", e);
            }
        }
    }

    public static void action(ServerPlayer p, byte action, String rawId) {
        StatsData d = data(p);
        if (d == null || p.m_20194_() == null) return;

        // 0 = buy, 2 = request a sync
        if (action != 0
                && action != 2) return;

        long tick = p.m_20194_().m_129921_();
        // [window start, actions in window, last reconcile tick, last sync tick]; the start value
        // lies far in the past yet leaves room for subtraction without overflow
        long[] lim = ACTIONS.computeIfAbsent(p.m_20148_(), k -> new long[]{
                Long.MIN_VALUE / 2, 0, Long.MIN_VALUE / 2, Long.MIN_VALUE / 2});
        // Opens a new window once 20 ticks have passed. With a first action at tick 100, actions
        // up to tick 119 share that window and a seventh among them is dropped; an action at tick
        // 120 resets the count.
        if (tick - lim[0] >= 20) {
            lim[0] = tick;
            lim[1] = 0;
        }
        if (++lim[1] > ACTIONS_PER_SECOND) return;

        // Normalised so " Foo " and "foo" name the same id.
        String id = rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT);

        if (action == 2) {
            // Requests at ticks 0 and 5 give one sync, and a request at tick 10 syncs again.
            // Reconcile then runs again only from tick 200.
            if (tick - lim[3] < SYNC_MIN_TICKS) return;
            lim[3] = tick;
            if (tick - lim[2] >= RECONCILE_MIN_TICKS) {
                lim[2] = tick;
                reconcile(d);
            }
            sync(p);
            return;
        }

        // The buy result is echoed in the snapshot together with the id, so the client can report
        // the outcome.
        byte r = buy(p, d, id, "menu");
        sync(p, r, id);

    }

    /**
     * Checks run in order: inactive returns 4, a slot block returns 3, a nonzero rule-check code
     * is passed through, a failed charge returns 1 and a failed grant returns 9. Returns 0 after
     * charging, granting and posting Unlocked.
     */
    public static byte buy(ServerPlayer p, StatsData d, String id, String source) {
        if (!active(d)) return 4;
        if (CharacterSlotGuards.blockKey(p, d) != null) return 3;
        UltimateTreeRules.Tree tree = tree(d);
        Set<String> owned = owned(d);
        UltimateTreeData t = d.getUltimateTree();
        byte r = UltimateTreeRules.check(tree, id, owned, t.free());
        if (r != 0) return r;
        // e is used without a null test, which relies on check() returning 0 only for ids found in
        // the tree.
        UltimateTreeRules.Entry e = tree.find(id);

        if (!t.buy(id, e.cost())) return 1;

        // Points are charged before the grant, so a failed grant must refund them to keep spent in
        // step with what the player holds.
        if (!TechCommand.grantPredefined(p, id)) {
            t.refund(id);
            return 9;
        }
        LOG.info("[Ultimates] {} unlocked {} for {} point(s) ({})",
                p.m_36316_().getName(), id, e.cost(), source);
        post(new ChampionsUltimateTreeEvent.Unlocked(p, id, e.cost(), e.tier(), source));
        return 0;
    }

    /**
     * Charges no points and records nothing as bought, and skips the race, tier and slot checks.
     * Returns false when the id is unregistered, already owned, or the grant fails.
     */
    public static boolean grantFree(ServerPlayer p, String id, String source) {
        StatsData d = data(p);
        if (d == null || !registered(id)) return false;
        if (owned(d).contains(id)) return false;
        if (!TechCommand.grantPredefined(p, id)) return false;
        post(new ChampionsUltimateTreeEvent.Unlocked(p, id, 0, UltimateTreeConfig.get().tierOf(id), source));
        sync(p);
        return true;
    }

    public static int lock(ServerPlayer p, String id, String source) {
        StatsData d = data(p);
        if (d == null || id == null) return -1;
        boolean had = d.getTechniques().hasPersonalTechnique(id);
        // A negative refund means the id was not bought. For an owned but unbought ultimate the
        // technique is removed and 0 is returned. When the id is neither held nor bought, the
        // method returns -1 and changes nothing.
        int refunded = d.getUltimateTree().refund(id);

        if (!had && refunded < 0) return -1;
        if (had) {
            d.getTechniques().removeTechnique(id);
            // The technique list changed, so progression is resent to the player and to everyone
            // tracking them.
            NetworkHandler.sendToTrackingEntityAndSelf(
                    new ProgressionSyncS2C(p), p);
        }
        int back = Math.max(0, refunded);
        post(new ChampionsUltimateTreeEvent.Locked(p, id, back, source));
        sync(p);

        return back;
    }

    public static int respec(ServerPlayer p, String reason) {
        StatsData d = data(p);
        if (d == null) return -1;
        // Only the reason "admin", in any case, bypasses the slot block, and it passes false to
        // t.respec where other reasons pass true.
        boolean admin = "admin".equalsIgnoreCase(reason);

        if (!admin && CharacterSlotGuards.blockKey(p, d) != null) {
            sync(p, (byte) 3, "");
            return -1;
        }
        UltimateTreeData t = d.getUltimateTree();
        // Read before t.respec, so the returned and logged total is the number of points spent
        // before the reset.
        int back = t.spent();
        List<String> ids = t.respec(!admin);
        boolean removed = false;
        for (String id : ids) {
            if (d.getTechniques().hasPersonalTechnique(id)) {
                d.getTechniques().removeTechnique(id);
                removed = true;
            }
            // Each returned id posts Locked with zero points, even if the player no longer held
            // it.
            post(new ChampionsUltimateTreeEvent.Locked(p, id, 0, admin ? "admin" : "respec"));
        }
        // One progression packet covers all removals, and it is sent only if something was
        // removed.
        if (removed) {
            NetworkHandler.sendToTrackingEntityAndSelf(
                    new ProgressionSyncS2C(p), p);
        }
        LOG.info("[Ultimates] {} respec ({}): {} ultimate(s), {} point(s) back",
                p.m_36316_().getName(), reason, ids.size(), back);
        sync(p);
        return back;
    }

    public static int reload(MinecraftServer s) {
        boolean ok = UltimateTreeConfig.reload();
        // Clearing the set lets unregistered ids warn again under the new config.
        WARNED.clear();
        int n = resyncAll(s);
        LOG.info("[Ultimates] config reloaded ({}): {} player(s) updated",
                ok ? "ok" : "invalid JSON, jar default", n);
        // Invalid JSON still resyncs everyone with the jar default, but the caller gets -1 instead
        // of the count.
        return ok ? n : -1;
    }

    public static int resyncAll(MinecraftServer s) {
        if (s == null) return 0;
        int n = 0;
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            try {
                // Null data is harmless here, since reconcile returns false and sync returns
                // early. Such players are still counted, and only a thrown exception leaves a
                // player out.
                reconcile(data(p));
                sync(p);
                n++;
            } catch (RuntimeException e) {
                LOG.debug("[Ultimates] resync", e);
            }
        }
        return n;
    }

    public static void resetTotal(StatsData d) {
        if (d == null) return;
        // Wipes the tree state. Only a ServerPlayer owner is resynced, with its stored signature
        // forgotten first.
        d.getUltimateTree().clear();
        if (d.getPlayer() instanceof ServerPlayer p) {
            SENT.remove(p.m_20148_());
            sync(p);
        }
    }

    /**
     * Listener exceptions are logged, not rethrown, so a failing listener cannot abort a buy after
     * points and the technique are already applied.
     */
    static void post(Event e) {
        try {
            MinecraftForge.EVENT_BUS.post(e);
        } catch (RuntimeException ex) {
            LOG.warn("[Ultimates] event listener failed: {}", ex.toString());
        }
    }

    public static ServerPlayer byName(String name) {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        // Returns null when no server is running or the name is null.
        return s == null || name == null ? null : s.m_6846_().m_11255_(name);
    }

    /**
     * Returns "{}" when there is no data. Each entry's state is the lowercase enum name from
     * UltimateTreeRules.state.
     */
    public static String stateJson(ServerPlayer p) {
        StatsData d = data(p);
        JsonObject o = new JsonObject();
        if (d == null) return o.toString();
        UltimateTreeData t = d.getUltimateTree();
        UltimateTreeRules.Tree tree = tree(d);
        Set<String> owned = owned(d);
        o.addProperty("enabled", active(d));
        o.addProperty("points", t.free());
        o.addProperty("total", t.total());
        o.addProperty("spent", t.spent());
        o.addProperty("respecs", t.respecs());
        JsonObject src = new JsonObject();
        int[] bs = t.bySource();
        // Keys come from UltimateTreeData.SOURCES by index, so bySource must not hold more entries
        // than SOURCES.
        for (int i = 0; i < bs.length; i++) src.addProperty(UltimateTreeData.SOURCES[i], bs[i]);
        o.add("bySource", src);
        JsonArray ul = new JsonArray();
        for (UltimateTreeRules.Entry e : tree.all()) {
            JsonObject u = new JsonObject();
            u.addProperty("id", e.id());
            u.addProperty("tier", e.tier());
            u.addProperty("cost", e.cost());
            u.addProperty("state", UltimateTreeRules.state(tree, e, owned, t.free())
                    .name().toLowerCase(Locale.ROOT));
            u.addProperty("bought", t.isBought(e.id()));
            ul.add(u);
        }
        o.add("ultimates", ul);
        return o.toString();
    }
}
