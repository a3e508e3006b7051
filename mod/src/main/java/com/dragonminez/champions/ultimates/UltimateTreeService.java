/*
 * Runs a server-side tree of ultimate techniques that players unlock with points, and keeps a
 * ledger so lost ultimates can be granted back. Client requests come in through action, which
 * rate-limits each player and then either buys an ultimate or asks for a fresh sync. Forge events
 * drive the rest: login runs reconcile, repair and heal before a sync; quest completion queues a
 * reconcile for the next tick; and the tick loop heals players and resends state only when their
 * signature changes. Static maps keyed by player UUID hold transient state and are cleared on
 * logout or server stop.
 */
package com.dragonminez.champions.ultimates;

import com.dragonminez.champions.api.ultimates.ChampionsUltimateTreeEvent;
import com.dragonminez.champions.character.CharacterSlotGuards;
import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;
import com.dragonminez.champions.ultimates.divinas.familias.ConfigUltimatesDivinas;
import com.dragonminez.champions.ultimates.divinas.familias.EmBreve;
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

    /**
     * Holds only static members and is never instantiated.
     */
    private UltimateTreeService() {
    }

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Cap on accepted menu actions, buys and sync requests alike, per player in one 20-tick
     * window; the seventh action in a window is dropped.
     */
    static final int ACTIONS_PER_SECOND = 6;

    /**
     * Minimum gap in ticks between sync requests (action 2) that are honoured for one player.
     */
    static final int SYNC_MIN_TICKS = 10;

    /**
     * Minimum gap between reconciles triggered by sync requests, so requests at ticks 0 and 150
     * both sync but only the first reconciles.
     */
    static final int RECONCILE_MIN_TICKS = 200;

    /**
     * The tick loop does its per-player work only on multiples of this tick count.
     */
    static final int CHECK_TICKS = 40;

    /**
     * Per-player four-slot array, laid out as described in action.
     */
    private static final Map<UUID, long[]> ACTIONS = new HashMap<>();
    /**
     * Players who completed a quest since the last server tick; the set is drained at the end of
     * the next tick.
     */
    private static final Set<UUID> RECONCILE = new HashSet<>();
    /**
     * Signature of the state last sent to each player, so the tick loop can skip players whose
     * state is unchanged.
     */
    private static final Map<UUID, Integer> SENT = new HashMap<>();

    /**
     * Ids already warned about, so registered logs once per id until reload clears the set.
     */
    private static final Set<String> WARNED = new HashSet<>();

    /**
     * Keys of the form "uuid|id" for restores that failed, so the warning is logged once; a key is
     * removed when that restore later succeeds.
     */
    private static final Set<String> HEAL_FAILED = new HashSet<>();

    /**
     * Any value other than "false" (trimmed, case-insensitive) enables protection, and so does an
     * absent property.
     */
    public static boolean protecao() {
        return !"false".equalsIgnoreCase(System.getProperty("dragonminez.ultimates.protecao", "true").trim());
    }

    public static boolean restaurarIniciais() {
        return !"false".equalsIgnoreCase(System.getProperty("dragonminez.ultimates.restaurarIniciais", "true").trim());
    }

    /**
     * Returns null for a null player or a missing capability, so callers must null-check.
     */
    public static StatsData data(Player p) {
        return p == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    /**
     * Requires both the predefined registry and the ultimate flag; unlike restorable, an id found
     * only in the strike registry fails here.
     */
    public static boolean registered(String id) {
        boolean ok = id != null && PredefinedTechniques.REGISTRY.containsKey(id)
                && ChampionsUltimateAttacks.isUltimate(id);
        if (!ok && id != null && WARNED.add(id)) {
            LOG.warn("[Ultimates] '{}' in {} is not a registered ultimate: shown as disabled",
                    id, "ultimate_tree.json");
        }
        return ok;
    }

    /**
     * Keeps the order of the personal technique list and returns an empty set for null data.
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
     * Any runtime exception while reading the character yields an empty race rather than failing
     * the caller.
     */
    public static String race(StatsData d) {
        try {
            return d == null || d.getCharacter() == null ? "" : d.getCharacter().getRaceName();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The entry's own race list is checked first; the skills config check is optional, and if
     * reading it throws, the race is allowed.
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
     * Rebuilt on every call from the current config, using three predicates: race availability,
     * enabled (registered and not switched off) and visible (not hidden).
     */
    public static UltimateTreeRules.Tree tree(StatsData d) {
        UltimateTreeConfig.Values v = UltimateTreeConfig.get();
        return UltimateTreeRules.build(v, e -> raceOk(d, e, v),
                id -> registered(id) && !desligada(id),
                id -> !escondida(id));
    }

    /**
     * Only ids that UltimatesDivinas.normal knows can be hidden; every other id is always visible.
     */
    static boolean escondida(String id) {
        return UltimatesDivinas.normal(id) != null && EmBreve.e(id);
    }

    static boolean desligada(String id) {
        return UltimatesDivinas.normal(id) != null && !ConfigUltimatesDivinas.get().ativa(id);
    }

    /**
     * Packs each normal ultimate's hidden and disabled flags into one base-4 digit, so any toggle
     * changes the signature; with two ultimates, the first hidden and the second disabled, h =
     * (0*4+2)*4+1 = 9.
     */
    private static int normais() {
        int h = 0;
        for (UltimatesDivinas.Ultimate u : UltimatesDivinas.normais()) {
            h = h * 4 + (escondida(u.no()) ? 2 : 0) + (desligada(u.no()) ? 1 : 0);
        }
        return h;
    }

    public static boolean active(StatsData d) {
        return d != null && UltimateTreeConfig.get().enabled
                && d.getStatus().isHasCreatedCharacter();
    }

    /**
     * Null data yields an empty tree record, and an inactive tree reports result 4, the same code
     * buy returns when the tree is not active.
     */
    public static UltimateTreeSyncS2C buildSync(StatsData d, byte result, String id) {
        UltimateTreeData t = d == null ? new UltimateTreeData() : d.getUltimateTree();
        return new UltimateTreeSyncS2C(
                active(d),
                t.total(),
                t.spent(),
                UltimateTreeConfig.maxEarnable(UltimateTreeConfig.get()),
                t.bySource(),
                active(d) ? result : (byte) 4,
                id,
                tree(d),
                new ArrayList<>(owned(d)),
                new ArrayList<>(t.bought().keySet())
        );
    }

    /**
     * Skips players whose f_8906_ is null, then records the sent signature so the tick loop does
     * not resend the same state.
     */
    public static void sync(ServerPlayer p, byte result, String id) {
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
     * Mixes in the config revision and the packed hidden and disabled flags, so a config reload or
     * toggle triggers a resync even when the player's own data is unchanged.
     */
    static int signature(StatsData d) {
        UltimateTreeData t = d.getUltimateTree();
        return Objects.hash(
                UltimateTreeConfig.revision(),
                t.total(),
                t.spent(),
                t.bought().keySet(),
                owned(d),
                race(d),
                active(d),
                d.getStatus().isHasCreatedCharacter(),
                normais()
        );
    }

    /**
     * True only when reconcileStory reports a positive count, which is what the tick loop uses to
     * decide whether to sync.
     */
    static boolean reconcile(StatsData d) {
        if (d == null || !d.getStatus().isHasCreatedCharacter()) return false;
        return UltimateTreeRules.reconcileStory(d.getUltimateTree(),
                UltimateTreeConfig.get().points.story,
                q -> d.getPlayerQuestData().isQuestCompleted(q)) > 0;
    }

    /**
     * Loops over a copy of the bought ids so granting cannot disturb the iteration; returns how
     * many bought ultimates were granted back.
     */
    static int repair(ServerPlayer p, StatsData d) {
        if (d == null || !d.getStatus().isHasCreatedCharacter()) return 0;
        int n = 0;
        for (String id : List.copyOf(d.getUltimateTree().bought().keySet())) {
            if (d.getTechniques().hasPersonalTechnique(id)) continue;
            if (registered(id) && TechCommand.grantPredefined(p, id)) n++;
        }
        if (n > 0) LOG.info("[Ultimates] restored {} bought ultimate(s) to {}",
                n, p.m_36316_().getName());
        return n;
    }

    /**
     * Broader than registered: an ultimate found in the strike registry also counts, and no
     * warning is logged.
     */
    static boolean restorable(String id) {
        return id != null && ChampionsUltimateAttacks.isUltimate(id)
                && (PredefinedTechniques.REGISTRY.containsKey(id)
                || PredefinedTechniques.STRIKE_REGISTRY.containsKey(id));
    }

    /**
     * The steps run in order: owned ultimates are recorded in the ledger, bought ids are marked as
     * tree purchases, starters are seeded once, and every ledger id the player lacks is granted
     * back. force skips the protection property check; the restored ids are returned.
     */
    public static List<String> heal(ServerPlayer p, StatsData d, String why, boolean force) {
        List<String> back = new ArrayList<>();
        if (p == null || d == null) return back;

        if (!force && !protecao()) return back;
        if (!d.getStatus().isHasCreatedCharacter()) return back;

        UltimateTreeData t = d.getUltimateTree();

        for (String id : owned(d)) {
            // Records currently owned ultimates, so a later loss can be undone from the ledger.
            t.record(id, t.isBought(id) ? "arvore" : "visto");
        }

        for (String id : t.bought().keySet()) t.record(id, "arvore");

        // The seeded flag is set after the loop even when no starter matches, so starters added to
        // the config later are not seeded for this player.
        if (restaurarIniciais() && !t.startersSeeded()) {
            for (UltimateTreeConfig.Starter s : UltimateTreeConfig.get().starters) {
                if (s != null && "criacao".equalsIgnoreCase(s.origin) && restorable(s.id)) {
                    t.record(s.id, "inicial");
                }
            }
            t.markStartersSeeded();
        }

        // Iterates a copy because granting and recording may change the ledger during the loop.
        for (Map.Entry<String, String> e : List.copyOf(t.ledger().entrySet())) {
            String id = e.getKey();
            if (d.getTechniques().hasPersonalTechnique(id) || !restorable(id)) continue;

            String key = p.m_20148_() + "|" + id;
            if (TechCommand.grantPredefined(p, id)) {
                HEAL_FAILED.remove(key);
                back.add(id);
                LOG.info("[Ultimates] restored {} to {} (ledger source {}, {})",
                        id, p.m_36316_().getName(), e.getValue(), why);
            } else if (HEAL_FAILED.add(key)) {
                LOG.warn("[Ultimates] could not restore {} to {} (technique list full?): retrying quietly",
                        id, p.m_36316_().getName());
            }
        }
        return back;
    }

    /**
     * Runs reconcile, repair and heal in that order, and always syncs afterwards, even if one of
     * them threw.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        StatsData d = data(p);
        if (d == null) return;
        try {
            reconcile(d);
            repair(p, d);
            heal(p, d, "login", false);
        } catch (RuntimeException e) {
            LOG.warn("[Ultimates] login reconcile failed for {}: {}",
                    p.m_36316_().getName(), e.toString());
        }
        sync(p);
    }

    /**
     * Drops only per-session state; WARNED and HEAL_FAILED keep their entries until the server
     * stops.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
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
     * Lowest priority so the cancel state set by other listeners is final; only queues the player,
     * and the tick does the work.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void quest(DMZEvent.QuestCompletedEvent event) {
        if (!event.isCanceled() && event.getPlayer() != null) {
            RECONCILE.add(event.getPlayer().m_20148_());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        ACTIONS.clear();
        SENT.clear();
        RECONCILE.clear();
        HEAL_FAILED.clear();
    }

    /**
     * Works only in the END phase, first draining the quest queue and then running the periodic
     * checks.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer s = event.getServer();

        if (!RECONCILE.isEmpty()) {
            for (UUID u : List.copyOf(RECONCILE)) {
                // A player who has gone offline gives null data and is skipped.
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
        // 600 is a multiple of CHECK_TICKS, so story points are reconciled on every fifteenth
        // check, for example at ticks 600 and 1200.
        boolean all = n % 600 == 0;
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            StatsData d = data(p);
            if (d == null) continue;
            try {
                if (all) reconcile(d);

                heal(p, d, "check", false);
                Integer last = SENT.get(p.m_20148_());
                // Resends when nothing was sent yet or the signature changed since the last send.
                if (last == null || last != signature(d)) sync(p);
            } catch (RuntimeException e) {
                LOG.debug("[Ultimates] tick", e);
            }
        }
    }

    public static void action(ServerPlayer p, byte action, String rawId) {
        StatsData d = data(p);
        if (d == null || p.m_20194_() == null) return;
        // Only action 0 (buy) and action 2 (sync request) are handled, and both count against the
        // rate limit.
        if (action != 0 && action != 2) return;
        long tick = p.m_20194_().m_129921_();
        // window start, actions in window, last reconcile tick, last sync tick
        long[] lim = ACTIONS.computeIfAbsent(p.m_20148_(),
                k -> new long[]{Long.MIN_VALUE / 2, 0L, Long.MIN_VALUE / 2, Long.MIN_VALUE / 2});
        // Fixed 20-tick window: in a window opened at tick 100, the seventh action is dropped, and
        // the count resets at tick 120. The starting values of Long.MIN_VALUE / 2 make the first
        // differences huge without overflow, so the first call opens a window and passes every gap
        // check.
        if (tick - lim[0] >= 20L) {
            lim[0] = tick;
            lim[1] = 0;
        }
        if (++lim[1] > ACTIONS_PER_SECOND) return;
        String id = rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT);
        if (action == 2) {
            if (tick - lim[3] < SYNC_MIN_TICKS) return;
            lim[3] = tick;
            if (tick - lim[2] >= RECONCILE_MIN_TICKS) {
                lim[2] = tick;
                reconcile(d);
            }
            sync(p);
            return;
        }
        // The buy result and the normalized id are sent back so the client can show the outcome.
        byte r = buy(p, d, id, "menu");
        sync(p, r, id);
    }

    /**
     * Result codes: 4 when the tree is inactive, 3 when the slot guard blocks, any non-zero code
     * from the rules check, 1 when the data rejects the cost, 9 when the grant fails after a
     * refund, and 0 on success.
     */
    public static byte buy(ServerPlayer p, StatsData d, String id, String source) {
        if (!active(d)) return 4;
        if (CharacterSlotGuards.blockKey(p, d) != null) return 3;
        UltimateTreeRules.Tree tree = tree(d);
        Set<String> owned = owned(d);
        UltimateTreeData t = d.getUltimateTree();
        byte r = UltimateTreeRules.check(tree, id, owned, t.free());
        if (r != 0) return r;
        UltimateTreeRules.Entry e = tree.find(id);
        if (!t.buy(id, e.cost())) return 1;
        // Refunding before returning keeps the spent points matching the ultimates the player
        // actually holds.
        if (!TechCommand.grantPredefined(p, id)) {
            t.refund(id);
            return 9;
        }
        t.record(id, "arvore");
        LOG.info("[Ultimates] {} unlocked {} for {} point(s) ({})",
                p.m_36316_().getName(), id, e.cost(), source);
        post(new ChampionsUltimateTreeEvent.Unlocked(p, id, e.cost(), e.tier(), source));
        return 0;
    }

    /**
     * Bypasses points: the ledger records it as an admin grant and the event reports cost 0;
     * returns false for missing data, unregistered or already owned ids, or a failed grant.
     */
    public static boolean grantFree(ServerPlayer p, String id, String source) {
        StatsData d = data(p);
        if (d == null || !registered(id) || owned(d).contains(id)) return false;
        if (!TechCommand.grantPredefined(p, id)) return false;
        d.getUltimateTree().record(id, "admin");
        post(new ChampionsUltimateTreeEvent.Unlocked(p, id, 0, UltimateTreeConfig.get().tierOf(id), source));
        sync(p);
        return true;
    }

    public static int lock(ServerPlayer p, String id, String source) {
        StatsData d = data(p);
        if (d == null || id == null) return -1;
        boolean had = d.getTechniques().hasPersonalTechnique(id);
        // A negative value means the id was not bought; it is clamped to 0 below before being
        // reported.
        int refunded = d.getUltimateTree().refund(id);

        // Forgetting the ledger entry stops heal from granting the ultimate back on the next
        // check.
        boolean listed = d.getUltimateTree().forget(id);
        // Returns 0 when the id was only listed in the ledger, and -1 when the player had neither
        // the technique nor a purchase.
        if (!had && refunded < 0) return listed ? 0 : -1;
        if (had) {
            d.getTechniques().removeTechnique(id);
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
        }
        int back = Math.max(0, refunded);
        post(new ChampionsUltimateTreeEvent.Locked(p, id, back, source));
        sync(p);
        return back;
    }

    /**
     * Non-admin respecs are refused with code 3 while the slot guard blocks; the return value is
     * the points spent before the respec.
     */
    public static int respec(ServerPlayer p, String reason) {
        StatsData d = data(p);
        if (d == null) return -1;
        boolean admin = "admin".equalsIgnoreCase(reason);
        if (!admin && CharacterSlotGuards.blockKey(p, d) != null) {
            sync(p, (byte) 3, "");
            return -1;
        }
        UltimateTreeData t = d.getUltimateTree();
        int back = t.spent();
        List<String> ids = t.respec(!admin);
        boolean removed = false;
        // Each returned id is forgotten from the ledger so heal does not grant it back, and one
        // progression sync covers all removals.
        for (String id : ids) {
            t.forget(id);
            if (d.getTechniques().hasPersonalTechnique(id)) {
                d.getTechniques().removeTechnique(id);
                removed = true;
            }
            post(new ChampionsUltimateTreeEvent.Locked(p, id, 0, admin ? "admin" : "respec"));
        }
        if (removed) {
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
        }
        LOG.info("[Ultimates] {} respec ({}): {} ultimate(s), {} point(s) back",
                p.m_36316_().getName(), reason, ids.size(), back);
        sync(p);
        return back;
    }

    /**
     * Returns -1 when the JSON was invalid, even though players were still resynced (the log names
     * the jar default). WARNED is cleared so warnings repeat under the new config.
     */
    public static int reload(MinecraftServer s) {
        boolean ok = UltimateTreeConfig.reload();
        WARNED.clear();
        int n = resyncAll(s);
        LOG.info("[Ultimates] config reloaded ({}): {} player(s) updated",
                ok ? "ok" : "invalid JSON, jar default", n);
        return ok ? n : -1;
    }

    /**
     * Counts each player whose reconcile and sync did not throw; null data makes reconcile return
     * false and sync return early.
     */
    public static int resyncAll(MinecraftServer s) {
        int n = 0;
        if (s == null) return 0;
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            try {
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
        d.getUltimateTree().clear();
        if (d.getPlayer() instanceof ServerPlayer p) {
            // Clearing the stored signature means that if sync returns early, the tick loop still
            // resends once the player can receive it.
            SENT.remove(p.m_20148_());
            sync(p);
        }
    }

    /**
     * A listener exception is logged instead of thrown, so a grant or removal already applied
     * stays in place.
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
        return s == null || name == null ? null : s.m_6846_().m_11255_(name);
    }

    /**
     * Returns an empty object for missing data; bySource values are named by the same index in
     * UltimateTreeData.SOURCES, and each state name is lowercased.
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
        JsonObject led = new JsonObject();
        t.ledger().forEach(led::addProperty);
        o.add("ledger", led);
        JsonObject src = new JsonObject();
        int[] bs = t.bySource();
        for (int i = 0; i < bs.length; i++) src.addProperty(UltimateTreeData.SOURCES[i], bs[i]);
        o.add("bySource", src);
        JsonArray ul = new JsonArray();
        for (UltimateTreeRules.Entry e : tree.all()) {
            JsonObject u = new JsonObject();
            u.addProperty("id", e.id());
            u.addProperty("tier", e.tier());
            u.addProperty("cost", e.cost());
            u.addProperty("state", UltimateTreeRules.state(tree, e, owned, t.free()).name().toLowerCase(Locale.ROOT));
            u.addProperty("bought", t.isBought(e.id()));
            ul.add(u);
        }
        o.add("ultimates", ul);
        return o.toString();
    }
}
