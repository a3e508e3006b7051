/*
 * Decides for each player whether a stats update goes out as a full StatsSyncS2C snapshot or as a
 * smaller ResourceSyncS2C carrying only the Resources and Status sections. periodic and
 * publishTransaction compare a fresh snapshot or live StatsData with the last sent state kept in
 * STATES. They fall back to a full send when there is no state, revisions do not line up,
 * HEARTBEAT_TICKS have passed or other sections changed. Login, logout, respawn, dimension change
 * and clone events drop the player's state, so the next call sends in full.
 */
package com.dragonminez.server.events.players;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.PlayerSyncRevision;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class StatsSyncGate {

    /**
     * Longest gap, in server ticks, between full snapshots. A player whose last full send was at
     * tick 100 gets another at tick 140, even with no changes.
     */
    static final int HEARTBEAT_TICKS = 40;
    private static final String RESOURCES = "Resources";
    private static final String STATUS = "Status";
    private static final String STATS = "Stats";
    private static final String BONUS_STATS = "BonusStats";
    private static final String REVISION_KEY = "ChampionsPlayerStateRevision";

    /**
     * Last sent data for one player. full is the snapshot of the last full send, and resources and
     * status are the last sent sections of either packet kind. revision is the last sent revision,
     * and fullTick is the server tick of the last full send.
     */
    private static final class State {
        CompoundTag full;
        Tag resources;
        Tag status;
        long revision;
        long fullTick;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    private StatsSyncGate() {
    }

    public static void periodic(ServerPlayer player) {
        if (player == null) return;
        CompoundTag snapshot = StatsSyncS2C.snapshot(player);
        State state = STATES.get(player.m_20148_());
        long tick = player.f_8924_.m_129921_();
        // A full send is needed when there is no recorded state or the revision stored in the
        // player's persistent data no longer equals the last sent one. It is also needed when the
        // heartbeat is due or any section other than Resources and Status differs.
        if (state == null || state.full == null || currentRevision(player) != state.revision
                || tick - state.fullTick >= HEARTBEAT_TICKS || !sameExcept(snapshot, state.full, RESOURCES, STATUS)) {
            broadcastFull(player, snapshot, PlayerSyncRevision.next(player), tick, false);
            return;
        }
        Tag resources = snapshot.m_128423_(RESOURCES);
        Tag status = snapshot.m_128423_(STATUS);
        // Nothing changed since the last send, so no packet goes out and no new revision is taken.
        if (Objects.equals(resources, state.resources) && Objects.equals(status, state.status)) return;
        broadcastResources(player, state, resources, status, PlayerSyncRevision.next(player));
    }

    /**
     * Publishes an update under a revision the caller already chose. The cheap path applies only
     * when revision is exactly one past the last sent one and the heartbeat is not due. With
     * state.revision 7, revision 8 may send resources only, while 9 forces a full snapshot.
     * withResourcePacket matters only for full sends.
     */
    public static void publishTransaction(ServerPlayer player, long revision, boolean withResourcePacket) {
        if (player == null) return;
        State state = STATES.get(player.m_20148_());
        long tick = player.f_8924_.m_129921_();
        if (state == null || state.full == null || revision != state.revision + 1L || tick - state.fullTick >= HEARTBEAT_TICKS) {
            broadcastFull(player, StatsSyncS2C.snapshot(player), revision, tick, withResourcePacket);
            return;
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        Tag resources;
        Tag status;
        // Without the stats capability the snapshot is the only source. Otherwise Stats and
        // BonusStats are saved straight from StatsData and compared with the last full snapshot,
        // so a snapshot is built only when a full send follows.
        if (data == null) {
            CompoundTag snapshot = StatsSyncS2C.snapshot(player);
            if (!Objects.equals(snapshot.m_128423_(STATS), state.full.m_128423_(STATS))
                    || !Objects.equals(snapshot.m_128423_(BONUS_STATS), state.full.m_128423_(BONUS_STATS))) {
                broadcastFull(player, snapshot, revision, tick, withResourcePacket);
                return;
            }
            resources = snapshot.m_128423_(RESOURCES);
            status = snapshot.m_128423_(STATUS);
        } else {
            if (!Objects.equals(data.getStats().save(), state.full.m_128423_(STATS))
                    || !Objects.equals(data.getBonusStats().save(), state.full.m_128423_(BONUS_STATS))) {
                broadcastFull(player, StatsSyncS2C.snapshot(player), revision, tick, withResourcePacket);
                return;
            }
            resources = data.getResources().save();
            status = data.getStatus().save();
        }
        // Resources and Status are unchanged, so the revision is recorded as sent without a
        // packet, keeping the next caller's revision + 1 check in line. Sections other than Stats
        // and BonusStats are not compared in this method.
        if (Objects.equals(resources, state.resources) && Objects.equals(status, state.status)) {
            state.revision = revision;
            return;
        }
        broadcastResources(player, state, resources, status, revision);
    }

    public static void invalidate(ServerPlayer player) {
        if (player != null) STATES.remove(player.m_20148_());
    }

    /**
     * Sends the snapshot, optionally followed by a resource packet with the same revision. It then
     * records everything the next comparison needs and restarts the heartbeat.
     */
    private static void broadcastFull(ServerPlayer player, CompoundTag snapshot, long revision, long tick, boolean withResourcePacket) {
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player.m_19879_(), player.m_20148_(), revision, snapshot), player);
        if (withResourcePacket) {
            NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player.m_19879_(), player.m_20148_(), revision,
                    resourcePayload(snapshot.m_128423_(RESOURCES), snapshot.m_128423_(STATUS))), player);
        }
        State state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new State());
        state.full = snapshot;
        state.resources = snapshot.m_128423_(RESOURCES);
        state.status = snapshot.m_128423_(STATUS);
        state.revision = revision;
        state.fullTick = tick;
    }

    /**
     * Leaves full and fullTick alone, so the heartbeat keeps counting from the last full send. The
     * stale Resources and Status inside full do not matter, because periodic's sameExcept call
     * skips them.
     */
    private static void broadcastResources(ServerPlayer player, State state, Tag resources, Tag status, long revision) {
        NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player.m_19879_(), player.m_20148_(), revision,
                resourcePayload(resources, status)), player);
        state.resources = resources;
        state.status = status;
        state.revision = revision;
    }

    /**
     * Absent sections are left out of the payload instead of being stored.
     */
    private static CompoundTag resourcePayload(Tag resources, Tag status) {
        CompoundTag payload = new CompoundTag();
        if (resources != null) payload.m_128365_(RESOURCES, resources);
        if (status != null) payload.m_128365_(STATUS, status);
        return payload;
    }

    private static long currentRevision(ServerPlayer player) {
        return player.getPersistentData().m_128454_(REVISION_KEY);
    }

    /**
     * Sections compared before all others, in this order, so sameExcept can return early on them.
     */
    private static final String[] VOLATILE_FIRST = {"Cooldowns", "Effects", "SecondaryStatEffects",
            "Techniques", "Stats", "BonusStats", "DynamicGrowth"};

    // True when both snapshots hold the same keys and values, ignoring skipA and skipB.
    static boolean sameExcept(CompoundTag now, CompoundTag before, String skipA, String skipB) {
        if (before == null) return false;
        // Key counts exclude the skipped keys. With Resources and Status skipped, before {Stats,
        // Resources} and now {Stats, Status} each count 1. Unequal counts mean a key was added or
        // removed.
        int beforeKeys = before.m_128440_() - (before.m_128441_(skipA) ? 1 : 0) - (before.m_128441_(skipB) ? 1 : 0);
        int nowKeys = now.m_128440_() - (now.m_128441_(skipA) ? 1 : 0) - (now.m_128441_(skipB) ? 1 : 0);
        if (nowKeys != beforeKeys) return false;
        // A key missing on one side reads as null and fails against a present tag, while a key
        // missing on both sides counts as equal.
        for (String key : VOLATILE_FIRST) {
            if (key.equals(skipA) || key.equals(skipB)) continue;
            if (!Objects.equals(now.m_128423_(key), before.m_128423_(key))) return false;
        }
        int compared = 0;
        for (String key : now.m_128431_()) {
            if (key.equals(skipA) || key.equals(skipB)) continue;
            compared++;
            // Already compared in the first loop, but still counted so the final check sees every
            // non-skipped key.
            if (isVolatileFirst(key)) continue;
            if (!Objects.equals(now.m_128423_(key), before.m_128423_(key))) return false;
        }
        return compared == beforeKeys;
    }

    private static boolean isVolatileFirst(String key) {
        for (String candidate : VOLATILE_FIRST) {
            if (candidate.equals(key)) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) invalidate(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) invalidate(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) invalidate(player);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) invalidate(player);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) invalidate(player);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Empties every player's recorded state when the server stops.
        STATES.clear();
    }
}
