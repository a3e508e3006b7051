/*
 * Runs server-side duel cinematics. Each scene is built from a JSON spec into a Session that holds
 * a timeline of segments and sound events, scheduled effect spawns and closes, and the players and
 * boss pinned in place. The scene is sent once to members and to nearby players in the same
 * instance. The server tick then spawns and closes effects at their times and keeps the players
 * and boss pinned, and finish() tears everything down when the duration runs out. Arrivals in the
 * active phase are batched in PENDING and flushed by the tick into one summoning scene. MatchInfo
 * keeps what the opening and the arrivals reported, so that a finale can be built once the boss
 * falls. All of this state lives in static maps that the event handlers read and change on the
 * server thread.
 */
package com.dragonminez.champions.duel;

import com.dragonminez.champions.api.instance.ChampionsInstanceApi;
import com.dragonminez.champions.api.instance.ChampionsInstanceSnapshot;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.duel.client.DuelCinematicTimelines;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.DuelCinematicS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Cinematicos de duelo conduzidos pelo servidor: abertura, convocacoes, registros
 * individuais e finale. Os jogadores em cena ficam presos na posicao ate a cena acabar.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DuelCinematicService {

    /**
     * Shared counter that gives out session ids. It also supplies the numeric suffixes of the
     * "#reg" and "#inv" match keys, so these scenes never overwrite another entry in BY_MATCH.
     */
    private static final AtomicLong IDS = new AtomicLong();
    /** Janela (em ticks) em que chegadas na fase ativa se juntam numa mesma convocacao. */
    public static final int ARRIVAL_WINDOW = 30;

    /** Alcance (ao quadrado) para quem esta na mesma instancia receber a cena. */
    private static final double SEND_RANGE_SQR = 192.0 * 192.0;

    /**
     * One player pinned by a scene: the position and yaw that hold() restores every tick.
     */
    private record Hold(UUID player, Vec3 pos, float yaw) {
    }

    /**
     * A scheduled effect entity. t is the session tick at which it appears, and kind, color, width
     * and clan go unchanged to DuelFxEntity.spawn. Its index in Session.spawns is also its index
     * in fx and spawned.
     */
    private record Spawn(int t, Vec3 pos, float yaw, int kind, int color, float width, int clan) {
    }

    /**
     * At session tick t, closes the effect stored at fx[spawnIndex]. Builders add the Close right
     * after its Spawn and use spawns.size() - 1, so the index always points to an existing spawn.
     */
    private record Close(int t, int spawnIndex) {
    }

    /**
     * One running cinematic. It is created by build, registration or buildFinale, started by
     * launch, advanced by serverTick and ended once by finish.
     */
    private static final class Session {
        long id;
        String match, instance;
        ServerLevel level;
        int type;
        /**
         * start is the clock reading taken at launch, duration is the scene length in ticks, and
         * ended switches to true only inside finish.
         */
        long start; int duration; boolean ended;
        /**
         * Instance generation captured at launch. tracksSceneActor compares it with the viewer's
         * current membership, so a scene stops matching once its instance has been replaced.
         */
        UUID instanceGeneration;
        /**
         * The packet sent at launch. send() also reads its arena frame and first clan frame to
         * find the centre used for range checks.
         */
        DuelCinematicS2C packet;
        final List<Hold> holds = new ArrayList<>();
        final List<Spawn> spawns = new ArrayList<>();
        final List<Close> closes = new ArrayList<>();
        /**
         * fx and spawned stay empty until launch resizes both to spawns.size(). An fx slot stays
         * null when its spawn was skipped for being late.
         */
        DuelFxEntity[] fx = new DuelFxEntity[0];
        boolean[] spawned = new boolean[0];
        /** Jogadores que receberam o pacote da cena. */
        final Set<UUID> viewers = new HashSet<>();
        /**
         * The boss is pinned at bossPos and bossYaw. bossHadNoAi keeps the mob's previous flag so
         * finish can restore it, finaleOf links a finale to its MatchInfo, and deadBoss marks a
         * finale boss whose AI is left alone and whose death timer is held.
         */
        UUID boss; Vec3 bossPos; float bossYaw; boolean bossHadNoAi; MatchInfo finaleOf; boolean deadBoss;
        /**
         * Clock mode taken from the DUEL family at launch; start and t() must use the same mode.
         */
        boolean real;
        /**
         * Last tick processed by serverTick. A value of -1 means no tick has run yet, and readers
         * then take t - 1 as the previous tick.
         */
        int prevT = -1;

        /**
         * Elapsed ticks since launch. For example, with start 1000 and a clock reading of 1030,
         * t() is 30.
         */
        int t() { return (int) (CutsceneClock.ticks(level.m_7654_(), real) - start); }
    }

    /**
     * Keyed by Session.match. That key is the raw match id for openings, match + "#fin" for
     * finales, match + "#invN" for summoning batches and match + "#regN" for registrations.
     */
    private static final Map<String, Session> BY_MATCH = new HashMap<>();
    /**
     * Sessions still running. The tick and stopping iterate over a copy because finish removes
     * entries.
     */
    private static final List<Session> ACTIVE = new ArrayList<>();
    /**
     * Player to the one session that pins them. launch lets a newer session take over, and finish
     * and release remove entries.
     */
    private static final Map<UUID, Session> HELD = new HashMap<>();
    /**
     * Summoning batches keyed "match|slot", flushed by serverTick.
     */
    private static final Map<String, Pending> PENDING = new HashMap<>();
    /**
     * Furthest forward slide, in blocks, tried for a clan formation, in 0.5 steps.
     */
    private static final double FORMATION_MAX_SHIFT = 4.0;
    /**
     * Furthest forward slide, in blocks, tried for the boss in the opening, in 0.5 steps.
     */
    private static final double BOSS_MAX_SHIFT = 5.0;

    /**
     * spec is the first arrival's spec and is kept for the whole batch. players keeps arrival
     * order without duplicates, and since is the clock reading at the first arrival.
     */
    private record Pending(JsonObject spec, List<UUID> players, long since) {
    }

    private DuelCinematicService() {
    }

    /**
     * Looks only at the session stored under this exact key, so a finale stored under "#fin" does
     * not count.
     */
    public static boolean active(String match) {
        Session s = BY_MATCH.get(match);
        return s != null && !s.ended;
    }

    /**
     * Ticks left, never below 0. For example, duration 200 at t 150 gives 50, and an unknown match
     * gives 0.
     */
    public static int remaining(String match) {
        Session s = BY_MATCH.get(match);
        return s == null ? 0 : Math.max(0, s.duration - s.t());
    }

    /**
     * True while some session pins this player.
     */
    public static boolean locked(UUID player) { return HELD.containsKey(player); }

    /** Ator de uma cena em curso que o espectador deve continuar rastreando. */
    public static boolean tracksSceneActor(ServerPlayer viewer, Entity actor) {
        // Cheap rejections come first: no scenes, missing or identical entities, removed entities,
        // or viewer and actor in different levels.
        if (ACTIVE.isEmpty() || viewer == null || actor == null || actor == viewer || viewer.m_213877_()
                || actor.m_213877_() || viewer.m_9236_() != actor.m_9236_()) return false;
        for (Session s : ACTIVE) {
            // A session counts only while it is unfinished, inside its duration, in the viewer's
            // level, and only if it already sent its packet to this viewer.
            if (s.ended || s.t() >= s.duration || s.level != viewer.m_9236_()
                    || !s.viewers.contains(viewer.m_20148_())) continue;
            ChampionsInstanceMembership membership = ChampionsInstanceService.membership(viewer);
            // The viewer must still be in the same instance id and generation the session
            // captured, and ChampionsInstanceService must allow the viewer to see the actor.
            if (!Objects.equals(s.instanceGeneration, membership.generation())
                    || !Objects.equals(s.instance, membership.instanceId())
                    || !ChampionsInstanceService.canSee(viewer, actor)) continue;
            // The actor qualifies if it is this session's boss, a player pinned by this same
            // session (not another one), or one of this session's effect entities.
            if (actor.m_20148_().equals(s.boss)) return true;
            if (actor instanceof ServerPlayer && HELD.get(actor.m_20148_()) == s) return true;
            for (DuelFxEntity fx : s.fx) {
                if (actor == fx) return true;
            }
        }
        return false;
    }

    /** Reenvia o rastreamento de entidades aos espectadores da sessao. */
    private static void refreshTracking(Session s) {
        // Runs for each player in the level who received this scene. It is called after effects
        // spawn, when the scene ends and when a viewer is released, so tracking follows the new
        // state.
        for (ServerPlayer viewer : s.level.m_6907_()) {
            if (s.viewers.contains(viewer.m_20148_())) {
                s.level.m_7726_().m_8385_(viewer);
            }
        }
    }

    /** O boss de uma partida caiu: inicia o finale do clan de quem o derrubou. */
    public static void bossDefeated(LivingEntity boss, ServerPlayer killer) {
        // Only matches whose finale has not started and whose stored boss UUID equals this entity
        // qualify. A killer who is not a recorded match player gives slot -1, and startFinale then
        // picks the clan itself.
        if (!(boss.m_9236_() instanceof ServerLevel level)) return;
        // Iterates over a copy of MATCHES.
        for (MatchInfo mi : List.copyOf(MATCHES.values())) {
            if (mi.finale == 0 && boss.m_20148_().equals(mi.boss)) {
                startFinale(level, mi, boss, mi.players.getOrDefault(killer.m_20148_(), -1));
            }
        }
    }

    /** Abertura da partida com todos os clans e o boss. */
    public static boolean opening(MinecraftServer server, JsonObject spec) {
        // Refuses an empty match id or a match whose opening is still running, and needs the
        // spec's level and a non-empty "clans" array.
        String match = str(spec, "match");
        if (match.isEmpty() || active(match)) return false;
        ServerLevel level = levelOf(server, spec);
        if (level == null) return false;
        JsonArray clans = spec.getAsJsonArray("clans");
        if (clans == null || clans.isEmpty()) return false;
        // build returns null when no clan has an online player, and in that case nothing is
        // launched or remembered.
        Session s = build(level, spec, 0, clans);
        if (s == null) return false;
        launch(s);
        // MatchInfo is filled only after a successful launch, so the finale data comes from an
        // opening that actually started.
        rememberOpening(spec);
        return true;
    }

    /** Chegada de um jogador: na fase ativa entra num lote de convocacao; senao, registro individual. */
    public static boolean arrive(MinecraftServer server, JsonObject spec) {
        // Needs the level, a match id and a player UUID. An unparsable UUID fails quietly.
        String match = str(spec, "match");
        String player = str(spec, "player");
        ServerLevel level = levelOf(server, spec);
        if (level == null || match.isEmpty() || player.isEmpty()) return false;
        UUID id;
        try { id = UUID.fromString(player); } catch (IllegalArgumentException e) { return false; }
        // The arrival is recorded for the finale before the phase is checked, so both paths update
        // MatchInfo.
        rememberArrival(spec, id);
        if ("active".equals(str(spec, "phase"))) {
            // Batches by match and slot, for example "m1|2". The first arrival's spec becomes the
            // batch spec, and later arrivals only add their UUID; serverTick later builds the
            // scene.
            String key = match + "|" + spec.get("slot").getAsInt();
            Pending p = PENDING.computeIfAbsent(key,
                    k -> new Pending(spec, new ArrayList<>(), relogioChegada(server)));
            if (!p.players().contains(id)) p.players().add(id);
            return true;
        }
        // Outside the active phase, a single player gets an immediate 24-tick registration scene.
        return registration(level, spec, id);
    }

    /** Cancela as cenas de uma partida e as convocacoes pendentes dela. */
    public static void cancel(String match) {
        // Reaches only the sessions stored under match and match + "#fin", and ends them with the
        // cancel flag, which discards their effects rather than closing them.
        Session s = BY_MATCH.get(match);
        if (s != null) finish(s, true);
        Session fin = BY_MATCH.get(match + "#fin");
        if (fin != null) finish(fin, true);
        // Drops every batch of this match, whatever its slot.
        PENDING.keySet().removeIf(k -> k.startsWith(match + "|"));
        // Removing MatchInfo also means watchBosses and bossDefeated no longer start a finale for
        // this match.
        endMusic(MATCHES.remove(match));
    }

    /** A partida acabou: encerra a musica para todos os jogadores dela. */
    private static void endMusic(MatchInfo mi) {
        // Sends the phase packet built with id 0 and code 3 to every recorded player of the match
        // who is online, with no range or instance check. Nothing happens if the match was never
        // recorded or no server is running.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (mi == null || server == null) return;
        DuelCinematicS2C packet = DuelCinematicS2C.phase(0, 3);
        for (UUID id : mi.players.keySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) NetworkHandler.sendToPlayer(packet, p);
        }
    }

    /* ======================= cena ======================= */

    /** Referencial ao redor de o: x frente (na direcao fx, fz), y cima, z lateral. */
    private record F(Vec3 o, double fx, double fz) {
        /** Converte (x, y, z) locais para o mundo. */
        Vec3 at(double x, double y, double z) {
            // A rotation plus translation: local x runs along (fx, fz) and local z along (-fz,
            // fx). For example, o = (0, 64, 0) with fx = 0 and fz = 1 maps at(2, 0, 1) to (-1, 64,
            // 2).
            return new Vec3(o.f_82479_ + fx * x - fz * z,
                    o.f_82480_ + y,
                    o.f_82481_ + fz * x + fx * z);
        }

        /** Yaw voltado para a frente do referencial (atan2(-fx, fz)). */
        float yaw() { return (float) Math.toDegrees(Math.atan2(-fx, fz)); }

        /**
         * Only the horizontal part of dir is used.
         */
        static F toward(Vec3 o, Vec3 dir, Vec3 fallback) {
            Vec3 d = new Vec3(dir.f_82479_, 0, dir.f_82481_);
            // A direction shorter than 0.5 blocks (squared length under 0.25) is replaced by the
            // fallback.
            if (d.m_82556_() < 0.25) d = new Vec3(fallback.f_82479_, 0, fallback.f_82481_);
            // Falls back to +X when even the fallback is nearly zero. For example, fx = 1 and fz =
            // 0 gives yaw() = atan2(-1, 0) = -90 degrees.
            if (d.m_82556_() < 1.0E-6) d = new Vec3(1, 0, 0);
            // Normalising keeps fx^2 + fz^2 = 1, so at() never scales distances.
            d = d.m_82541_();
            return new F(o, d.f_82479_, d.f_82481_);
        }
    }

    /**
     * Type 0 builds the opening (intro, clan emblems, clan segments, versus, boss, fight). Type 1
     * builds a summoning batch with only clan segments. The time cursor grows segment by segment
     * and becomes the duration.
     */
    private static Session build(ServerLevel level, JsonObject spec, int type, JsonArray clans) {
        Session s = new Session();
        s.id = IDS.incrementAndGet();
        s.match = str(spec, "match");
        s.instance = str(spec, "instance");
        s.level = level;
        s.type = type;
        String arena = str(spec, "arena");
        boolean opening = type == 0;

        // The boss object is optional. Without one, the first clan's anchor stands in as the boss
        // point for the frames.
        JsonObject bj = spec.has("boss") && spec.get("boss").isJsonObject()
                ? spec.getAsJsonObject("boss") : null;
        Vec3 bossPos = bj != null ? vec(bj) : vec(clans.get(0).getAsJsonObject());
        List<Vec3> anchors = new ArrayList<>();
        for (JsonElement c : clans) anchors.add(vec(c.getAsJsonObject()));
        // Centroid of all clan anchors. For example, anchors at x 0 and x 10 on the same z give x
        // 5. callers guarantee at least one clan.
        Vec3 cm = Vec3.f_82478_;
        for (Vec3 a : anchors) cm = cm.m_82549_(a);
        cm = cm.m_82490_(1.0 / anchors.size());
        Entity bossEntity = null;
        // The boss entity is looked up in this level by UUID, and a malformed UUID string is
        // ignored.
        if (bj != null && bj.has("uuid")) {
            try {
                bossEntity = level.m_8791_(UUID.fromString(bj.get("uuid").getAsString()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Escala do boss pela altura relativa a um jogador (1.8), limitada a 0.8..3.0.
        float bossScale = bossEntity == null ? 1.0F
                : (float) Math.max(0.8, Math.min(3.0, bossEntity.m_20206_() / 1.8));
        // The boss frame faces the clan centroid, or the first anchor when the centroid lies
        // within 0.5 blocks of the boss.
        F bossF = F.toward(bossPos, cm.m_82546_(bossPos), anchors.get(0).m_82546_(bossPos));
        // Only the opening slides the boss forward to a spot where it fits. The frame is then
        // rebuilt because the direction to the centroid changed.
        if (opening) {
            bossPos = fitBoss(level, bossF, bossScale);
            bossF = F.toward(bossPos, cm.m_82546_(bossPos), anchors.get(0).m_82546_(bossPos));
        }
        // The arena centre averages the boss and every anchor horizontally but keeps the boss
        // height. For example, boss (0, 70, 0) and anchors (12, 64, 0) and (0, 64, 12) give (4,
        // 70, 4).
        Vec3 sum = bossPos;
        for (Vec3 a : anchors) sum = sum.m_82549_(a);
        Vec3 center = sum.m_82490_(1.0 / (anchors.size() + 1));
        center = new Vec3(center.f_82479_, bossPos.f_82480_, center.f_82481_);
        // The arena frame faces the first clan's anchor.
        F arenaF = F.toward(center, anchors.get(0).m_82546_(center), new Vec3(1, 0, 0));
        // Frame scale is the farthest horizontal distance from the centre divided by 12, clamped
        // to 0.6..3.0. A farthest distance of 18 gives 1.5, and 6 gives 0.5, raised to 0.6.
        double maxD = Math.hypot(bossPos.f_82479_ - center.f_82479_, bossPos.f_82481_ - center.f_82481_);
        for (Vec3 a : anchors) {
            maxD = Math.max(maxD, Math.hypot(a.f_82479_ - center.f_82479_, a.f_82481_ - center.f_82481_));
        }
        float arenaK = (float) Math.max(0.6, Math.min(3.0, maxD / 12.0));

        int nc = clans.size();
        ArrayList<List<ServerPlayer>> online = new ArrayList<>();
        ArrayList<F> frames = new ArrayList<>();
        ArrayList<Fit> fits = new ArrayList<>();
        // Each clan keeps only members who are online, alive and in this level. Its frame faces
        // the boss, and its fit exists only when someone is present, with chosen spots overriding
        // the default formation.
        for (int k = 0; k < nc; k++) {
            var players = new ArrayList<ServerPlayer>();
            for (UUID id : membersOf(clans.get(k).getAsJsonObject())) {
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
                if (p != null && p.m_6084_() && p.m_9236_() == level) players.add(p);
            }
            F cf = F.toward(anchors.get(k), bossPos.m_82546_(anchors.get(k)), new Vec3(1, 0, 0));
            online.add(players);
            frames.add(cf);
            fits.add(players.isEmpty() ? null : withSpots(level, cf, fit(level, cf, players.size()),
                    spotsOf(clans.get(k).getAsJsonObject()), players.size()));
        }

        var segments = new ArrayList<DuelCinematicS2C.Segment>();
        var outClans = new ArrayList<DuelCinematicS2C.Clan>();
        var events = new ArrayList<DuelCinematicS2C.Event>();
        // A single-element array used as the timeline cursor. Each segment adds its length to it.
        int[] t = {0};

        if (opening) {
            // The opening starts with a 56-tick intro segment.
            segments.add(new DuelCinematicS2C.Segment(0, 0, 56, 0, -1));
            t[0] = 56;
            for (int k = 0; k < nc; k++) {
                // Clan emblems appear 4 ticks apart from tick 6. With 3 clans that gives 6, 10 and
                // 14, and the boss emblem then comes at 6 + 12 + 2 = 20.
                int em = 6 + 4 * k;
                int slot = slotOf(clans.get(k).getAsJsonObject(), k);
                F cf = frames.get(k);
                Fit fit = fits.get(k);
                // Emblems are placed even for clans with nobody online, with their width computed
                // for one member and no shift.
                int n = Math.max(1, online.get(k).size());
                Vec3 at = ground(level, cf.at(fit == null ? 0 : fit.shift(), 0, 0));
                // A largura do emblema acompanha o jogador mais afastado lateralmente.
                float width = Math.max(1.0F, (maxAbsZ(n) + 1.2F) / 4.4F);
                s.spawns.add(new Spawn(em, at, cf.yaw(), 2,
                        energy(slot), width, slot));
                events.add(new DuelCinematicS2C.Event(em, "sigilo", at.f_82479_, at.f_82480_, at.f_82481_, 0));
            }
            int em = 6 + 4 * nc + 2;
            s.spawns.add(new Spawn(em, ground(level, bossPos), bossF.yaw(),
                    3, -53176, 1, 0));
            events.add(new DuelCinematicS2C.Event(em, "sigilo", bossPos.f_82479_, bossPos.f_82480_, bossPos.f_82481_, 0));
        }

        // Clans without online players get no segment and no members.
        for (int k = 0; k < nc; k++) {
            JsonObject cj = clans.get(k).getAsJsonObject();
            int slot = slotOf(cj, k);
            List<ServerPlayer> players = online.get(k);
            if (players.isEmpty()) continue;
            int n = players.size();
            // Each clan segment lasts clanEnd(n) + 16 ticks. L is the session tick where the
            // clip-local time 0 falls. For example, segStart 56 with clanEnd 100 gives a segment
            // from 56 to 172 and L = 72.
            int tau0 = -16;
            int end = DuelCinematicTimelines.clanEnd(n);
            F cf = frames.get(k);
            Fit fit = fits.get(k);
            Vec3 anchor = ground(level, cf.at(fit.shift(), 0, 0));
            // Clan frame scale is (widest lateral offset + 2) / 5, clamped to 0.7..1.8. For
            // example, an offset of 3 gives 1.0.
            float kc = (float) Math.max(0.7, Math.min(1.8, (maxAbsZ(n) + 2.0F) / 5.0F));

            int segStart = t[0];
            int L = segStart - tau0;
            segments.add(new DuelCinematicS2C.Segment(1, segStart, end - tau0, tau0, outClans.size()));
            t[0] += end - tau0;
            ArrayList<DuelCinematicS2C.Member> members = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                ServerPlayer p = players.get(i);
                float[] sl = {(float) fit.lx()[i], (float) fit.lz()[i]};
                int w = DuelCinematicTimelines.wave(n, i);
                // A member enters at L plus their wave's start. Their pod rises 16 ticks earlier
                // and closes at L + 28 for the first member, or 30 ticks after entry for the
                // others.
                int start = L + DuelCinematicTimelines.waveStart(w);
                int rise = start - 16;
                int close = i == 0 ? L + 28 : start + 30;
                Vec3 pos = fit.pos()[i];
                // Every online member is pinned, whether or not their pod fitted.
                s.holds.add(new Hold(p.m_20148_(), pos, cf.yaw()));
                // The pod effect sits 1.15 blocks behind the member along the clan's forward axis,
                // at the member's height. Its Close is added immediately so that spawns.size() - 1
                // names it.
                if (fit.pod()[i]) {
                    char e = DuelCinematicTimelines.entry(n, i);
                    DuelCinematicTimelines.ClipInfo info = DuelCinematicTimelines.clip(e);
                    members.add(new DuelCinematicS2C.Member(p.m_19879_(), p.m_36316_().getName(), pos.f_82479_, pos.f_82480_, pos.f_82481_,
                            cf.yaw(), sl[1], e,
                            DuelCinematicTimelines.entryClip(e, sl[1]), DuelCinematicTimelines.poseClip(e, sl[1]),
                            info.duration(), start));
                    Vec3 g = cf.at(sl[0] + -1.15F, 0, sl[1]);
                    s.spawns.add(new Spawn(rise, new Vec3(g.f_82479_, pos.f_82480_, g.f_82481_), cf.yaw(),
                            0, energy(slot), 1, slot));
                    s.closes.add(new Close(close, s.spawns.size() - 1));
                    events.add(new DuelCinematicS2C.Event(rise, "sobe", pos.f_82479_, pos.f_82480_, pos.f_82481_, 0));
                    events.add(new DuelCinematicS2C.Event(rise + 10, "abre", pos.f_82479_, pos.f_82480_, pos.f_82481_, 0));
                    events.add(new DuelCinematicS2C.Event(start + 2, "sai", pos.f_82479_, pos.f_82480_, pos.f_82481_, 0));
                    // Sons de impacto seguem os tempos do clipe de entrada.
                    for (float[] im : info.impacts()) {
                        // im[0] is the tick offset and im[1] the strength. An 'S' entry or a
                        // strength above 0.2 gives "pouso", an 'L' entry otherwise gives "passo",
                        // and any other entry gives an empty label. For example, 'L' with 0.1
                        // gives "passo".
                        events.add(new DuelCinematicS2C.Event(start + (int) im[0],
                                e == 'S' || im[1] > 0.2F ? "pouso" : e == 'L' ? "passo" : "",
                                pos.f_82479_, pos.f_82480_, pos.f_82481_, im[1]));
                    }
                    // Entry 'F' gets one more event 34 ticks after its start.
                    if (e == 'F') events.add(new DuelCinematicS2C.Event(start + 34, "poder", pos.f_82479_, pos.f_82480_, pos.f_82481_, 0));
                    events.add(new DuelCinematicS2C.Event(close, "fecha", pos.f_82479_, pos.f_82480_, pos.f_82481_, 0));
                } else {
                    // Without room for a pod, the member falls back to the 24-tick registration
                    // clip, with an effect of kind 4 and an event at its start.
                    members.add(new DuelCinematicS2C.Member(p.m_19879_(), p.m_36316_().getName(), pos.f_82479_, pos.f_82480_, pos.f_82481_,
                            cf.yaw(), sl[1], 'R',
                            "duelo.registro", "",
                            24, start));
                    s.spawns.add(new Spawn(start, pos, cf.yaw(), 4, energy(slot), 1, slot));
                    events.add(new DuelCinematicS2C.Event(start, "registro", pos.f_82479_, pos.f_82480_, pos.f_82481_, 0));
                }
            }
            // Clan index is slot - 1, and the color index is clamped to 0..2. The frame sits on
            // the shifted anchor.
            outClans.add(new DuelCinematicS2C.Clan(slot - 1, str(cj, "name"), str(cj, "tag"),
                    DuelCinematicTimelines.CLAN_COLORS[Math.max(0, Math.min(2, slot - 1))],
                    new DuelCinematicS2C.Frame(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, (float) cf.fx, (float) cf.fz, kc),
                    members));
        }
        // With no clan shown, there is no scene. Callers treat null as a failed start.
        if (outClans.isEmpty()) return null;

        DuelCinematicS2C.Boss boss = DuelCinematicS2C.Boss.NONE;
        if (opening) {
            // The 22-tick "vs" segment appears only when at least two clans were shown.
            if (outClans.size() > 1) {
                segments.add(new DuelCinematicS2C.Segment(2, t[0], 22, 0, -1));
                events.add(new DuelCinematicS2C.Event(t[0] + 1, "vs", center.f_82479_, center.f_82480_, center.f_82481_, 0));
                t[0] += 22;
            }
            // The boss segment lasts 72 ticks with a local offset of -22, so the boss clip's zero
            // B falls 22 ticks in. For example, a cursor at 222 gives B = 244, a rise at 222, a
            // close at 280 and the fight segment at 294..322.
            int segStart = t[0];
            int B = segStart + 22;
            int rise = B - 22;
            segments.add(new DuelCinematicS2C.Segment(3, segStart, 72, -22, -1));
            t[0] += 72;
            // The boss pod effect sits 1.9 * scale behind the boss at the boss height and closes
            // 36 ticks after B.
            Vec3 g = bossF.at(-1.9F * bossScale, 0, 0);
            s.spawns.add(new Spawn(rise, new Vec3(g.f_82479_, bossPos.f_82480_, g.f_82481_),
                    bossF.yaw(), 1, -53176, bossScale, 0));
            s.closes.add(new Close(B + 36, s.spawns.size() - 1));
            events.add(new DuelCinematicS2C.Event(rise, "boss_sobe", bossPos.f_82479_, bossPos.f_82480_, bossPos.f_82481_, 0));
            events.add(new DuelCinematicS2C.Event(rise + 14, "boss_abre", bossPos.f_82479_, bossPos.f_82480_, bossPos.f_82481_, 0));
            for (float[] im : DuelCinematicTimelines.BOSS_IMPACTS) {
                // The impact at offset 36 is labelled "boss_ruge", and every other impact
                // "boss_passo".
                events.add(new DuelCinematicS2C.Event(B + (int) im[0], im[0] == 36 ? "boss_ruge" : "boss_passo",
                        bossPos.f_82479_, bossPos.f_82480_, bossPos.f_82481_, im[1]));
            }
            segments.add(new DuelCinematicS2C.Segment(4, t[0], 28, 0, -1));
            events.add(new DuelCinematicS2C.Event(t[0] + 1, "luta", bossPos.f_82479_, bossPos.f_82480_, bossPos.f_82481_, 0));
            t[0] += 28;
            boss = new DuelCinematicS2C.Boss(bossEntity == null ? -1 : bossEntity.m_19879_(),
                    bj == null ? "" : str(bj, "name"),
                    new DuelCinematicS2C.Frame(bossPos.f_82479_, bossPos.f_82480_, bossPos.f_82481_,
                            (float) bossF.fx, (float) bossF.fz, bossScale),
                    B);
            // The boss is pinned only if its entity was found.
            if (bossEntity != null) { s.boss = bossEntity.m_20148_(); s.bossPos = bossPos; s.bossYaw = bossF.yaw(); }
        }

        // Events are sorted by time. List.sort is stable, so events at the same tick keep the
        // order they were added in.
        events.sort((a, b2) -> Integer.compare(a.t(), b2.t()));
        s.duration = t[0];
        s.packet = new DuelCinematicS2C(s.id, 0, type, s.duration, arena,
                DuelCinematicTimelines.arenaColor(arena),
                new DuelCinematicS2C.Frame(center.f_82479_, center.f_82480_, center.f_82481_, (float) arenaF.fx, (float) arenaF.fz, arenaK),
                boss, segments, outClans, events);
        return s;
    }

    /** Formacao de um clan: deslocamento ao longo do corredor e, por membro, posicao, cofre e coordenadas locais. */
    private record Fit(double shift, Vec3[] pos, boolean[] pod, double[] lx, double[] lz) {
    }

    /**
     * Desliza a formacao inteira ao longo do corredor (passos de 0,5) ate o cofre de
     * cada membro caber com chao embaixo; fica com o deslocamento que acomoda mais membros.
     */
    private static Fit fit(ServerLevel level, F cf, int n) {
        // Strict > keeps the smallest shift among those fitting the same number of members.
        Fit best = null; int bestOk = -1;
        // Tries shifts 0, 0.5 ... 4.0, nine in all. The 1e-6 margin absorbs floating-point drift
        // in the accumulated step.
        for (double d = 0; d <= FORMATION_MAX_SHIFT + 1e-6; d += 0.5) {
            Vec3[] pos = new Vec3[n]; boolean[] pod = new boolean[n];
            double[] lx = new double[n], lz = new double[n];
            int ok = 0;
            for (int i = 0; i < n; i++) {
                float[] sl = DuelCinematicTimelines.slot(n, i);
                lx[i] = sl[0] + d; lz[i] = sl[1];
                pos[i] = ground(level, cf.at(sl[0] + d, 0, sl[1]));
                // A member counts only if both the body column and the whole pod volume with floor
                // beneath are clear.
                pod[i] = bodyFree(level, pos[i])
                        && podFree(level, cf, sl[0] + d, sl[1], pos[i].f_82480_,
                        DuelCinematicTimelines.entry(n, i));
                if (pod[i]) ok++;
            }
            if (ok > bestOk) { bestOk = ok; best = new Fit(d, pos, pod, lx, lz); }
            // Stops at the first shift where everyone fits.
            if (ok == n) break;
        }
        // quem nao cabe nem de pe tenta uma posicao mais a frente.
        for (int i = 0; i < n; i++) {
            // A member without a pod who can still stand keeps their spot. The others try 0.5 to
            // 3.0 blocks past the chosen shift on their own, changing only their x and position in
            // the shared arrays, and their pod flag stays false.
            if (best.pod()[i] || bodyFree(level, best.pos()[i])) continue;
            float[] sl = DuelCinematicTimelines.slot(n, i);
            for (double d = best.shift() + 0.5; d <= best.shift() + 3.0 + 1e-6; d += 0.5) {
                Vec3 p = ground(level, cf.at(sl[0] + d, 0, sl[1]));
                if (bodyFree(level, p)) { best.pos()[i] = p; best.lx()[i] = sl[0] + d; break; }
            }
        }
        return best;
    }

    /** Posicoes escolhidas da lista "spots" do clan, indexadas por "i" (0..31). */
    private static Vec3[] spotsOf(JsonObject clan) {
        // A missing or non-array "spots" field gives an empty array.
        if (clan == null || !clan.has("spots") || !clan.get("spots").isJsonArray()) return new Vec3[0];
        JsonArray list = clan.getAsJsonArray("spots");
        Vec3[] out = new Vec3[0];
        for (JsonElement e : list) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            // Entries lacking i, x, y or z are skipped, and so are indices outside 0..31.
            if (!o.has("i") || !o.has("x") || !o.has("y") || !o.has("z")) continue;
            int i = o.get("i").getAsInt();
            if (i < 0 || i > 31) continue;
            // The array grows to the highest index + 1, unset indices stay null, and a repeated
            // index overwrites the earlier spot.
            if (i >= out.length) out = Arrays.copyOf(out, i + 1);
            out[i] = vec(o);
        }
        return out;
    }

    /**
     * Substitui as posicoes do encaixe pelas escolhidas, convertendo-as para o
     * referencial do clan e reavaliando se o cofre cabe.
     */
    private static Fit withSpots(ServerLevel level, F cf, Fit fit, Vec3[] spots, int n) {
        // Only the first n spots apply. The spot is grounded first and then turned into frame
        // coordinates.
        if (fit == null || spots.length == 0) return fit;
        for (int i = 0; i < n && i < spots.length; i++) {
            if (spots[i] == null) continue;
            Vec3 p = ground(level, spots[i]);
            double dx = p.f_82479_ - cf.o().f_82479_, dz = p.f_82481_ - cf.o().f_82481_;
            // Inverse of F.at. With fx = 0, fz = 1 and a grounded spot at dx = -1, dz = 2, this
            // gives x = 2 and z = 1, matching at(2, 0, 1).
            double x = dx * cf.fx() + dz * cf.fz(), z = -dx * cf.fz() + dz * cf.fx();
            // The fit is changed in place, and its shift stays the slide chosen by fit().
            fit.pos()[i] = p;
            fit.lx()[i] = x;
            fit.lz()[i] = z;
            fit.pod()[i] = bodyFree(level, p)
                    && podFree(level, cf, x, z, p.f_82480_, DuelCinematicTimelines.entry(n, i));
        }
        return fit;
    }

    /** Volume do cofre cabe no corredor numa posicao e tem chao embaixo. */
    private static boolean podFree(ServerLevel level, F cf, double x, double z, double y, char e) {
        // The pod box is 3.6 high for entry 'S' and 2.6 otherwise. It spans local x from x - 2.1
        // to x + 0.4 with a half-width of 0.7, while the floor check stops at x.
        double h = e == 'S' ? 3.6 : 2.6F;
        return boxFree(level, cf, x + -2.1F,
                x + 0.4, z, 0.7F, y, h)
                && floorUnder(level, cf, x + -2.1F,
                x, z, 0.7F, y);
    }

    /** Desliza o boss para frente ate o volume dele caber com chao embaixo. */
    private static Vec3 fitBoss(ServerLevel level, F bf, float k) {
        // Each candidate is re-grounded and gets a frame at that point. The box runs from -3.4k to
        // 0.6k forward with a half-width of 1.3k and a height of 4.2k. For example, k = 2 gives
        // -6.8..1.2, a half-width of 2.6 and a height of 8.4.
        for (double d = 0; d <= BOSS_MAX_SHIFT + 1e-6; d += 0.5) {
            Vec3 p = ground(level, bf.at(d, 0, 0));
            F f = new F(p, bf.fx, bf.fz);
            if (boxFree(level, f, -3.4F * k, 0.6 * k, 0,
                    2.6F * k / 2.0F, p.f_82480_, 4.2F * k)
                    && floorUnder(level, f, -3.4F * k, 0, 0,
                    2.6F * k / 2.0F, p.f_82480_)) return p;
        }
        // If no slide fits, the grounded original point is used.
        return ground(level, bf.o());
    }

    /** Caixa (x0..x1 frente-tras, zc +- hw lateral, base dy, altura h) sem nenhum bloco com colisao. */
    private static boolean boxFree(ServerLevel level, F f, double x0, double x1, double zc, double hw, double dy, double h) {
        // Samples a grid: x every 0.5, z at three points (zc - hw, zc and zc + hw) because hw is
        // also the step, and y from 0.1 in 0.75 steps below h. For h = 2.6 the y samples are 0.1,
        // 0.85, 1.6 and 2.35. hw must be positive.
        for (double x = x0; x <= x1 + 1e-6; x += 0.5) {
            for (double z = zc - hw; z <= zc + hw + 1e-6; z += hw) {
                for (double y = 0.1; y < h; y += 0.75) {
                    Vec3 p = f.at(x, 0, z);
                    BlockPos b = BlockPos.m_274561_(p.f_82479_, dy + y, p.f_82481_);
                    // Any sample inside a block with a non-empty collision shape fails the box.
                    if (!level.m_8055_(b).m_60812_(level, b).m_83281_()) return false;
                }
            }
        }
        return true;
    }

    /** Em cada ponto da area ha bloco com colisao logo abaixo da base. */
    private static boolean floorUnder(ServerLevel level, F f, double x0, double x1, double zc, double hw, double dy) {
        // Uses the same x and z grid as boxFree, with one sample 0.3 below the base.
        for (double x = x0; x <= x1 + 1e-6; x += 0.5) {
            for (double z = zc - hw; z <= zc + hw + 1e-6; z += hw) {
                Vec3 p = f.at(x, 0, z); BlockPos b = BlockPos.m_274561_(p.f_82479_, dy - 0.3, p.f_82481_);
                // A single sample without collision under it fails the floor.
                if (level.m_8055_(b).m_60812_(level, b).m_83281_()) return false;
            }
        }
        return true;
    }

    /**
     * Samples 0.1 and 0.95 above p, so the feet and the middle of the body must both be clear.
     */
    private static boolean bodyFree(ServerLevel level, Vec3 p) {
        for (double dy = 0.1; dy < 1.8; dy += 0.85) {
            BlockPos b = BlockPos.m_274561_(p.f_82479_, p.f_82480_ + dy, p.f_82481_);
            if (!level.m_8055_(b).m_60812_(level, b).m_83281_()) return false;
        }
        return true;
    }

    /**
     * Needs the player online and alive. The boss direction comes from the spec's boss, or +X when
     * there is none.
     */
    private static boolean registration(ServerLevel level, JsonObject spec, UUID id) {
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
        if (p == null || !p.m_6084_()) return false;
        Vec3 anchor = vec(spec);
        Vec3 bossPos = spec.has("boss") ? vec(spec.getAsJsonObject("boss")) : anchor.m_82520_(1, 0, 0);
        F cf = F.toward(anchor, bossPos.m_82546_(anchor), new Vec3(1, 0, 0));
        int index = spec.has("index") ? spec.get("index").getAsInt() : 0;
        int slot = slotOf(spec, 0);
        // Uses the last slot of a formation sized index + 1. For example, index 2 takes slot(3,
        // 2).
        float[] sl = DuelCinematicTimelines.slot(Math.max(index + 1, 1), index);
        // o lugar escolhido ou, na falta, o da formacao padrao.
        Vec3[] spots = spotsOf(spec);
        Vec3 pos = index < spots.length && spots[index] != null
                ? ground(level, spots[index]) : ground(level, cf.at(sl[0], 0, sl[1]));

        Session s = new Session();
        s.id = IDS.incrementAndGet();
        // The "#reg" suffix with a fresh id keeps each registration apart in BY_MATCH.
        s.match = str(spec, "match") + "#reg" + s.id;
        s.instance = str(spec, "instance");
        s.level = level;
        // Type 2: a fixed 24-tick scene with no segments and no boss, and its effect and event at
        // tick 0.
        s.type = 2;
        s.duration = 24;
        s.holds.add(new Hold(id, pos, cf.yaw()));
        s.spawns.add(new Spawn(0, pos, cf.yaw(), 4, energy(slot), 1, slot));
        DuelCinematicS2C.Member m = new DuelCinematicS2C.Member(p.m_19879_(), p.m_36316_().getName(),
                pos.f_82479_, pos.f_82480_, pos.f_82481_, cf.yaw(), sl[1], 'R',
                "duelo.registro", "",
                24, 0);
        DuelCinematicS2C.Clan c = new DuelCinematicS2C.Clan(slot - 1, str(spec, "name"), str(spec, "tag"),
                DuelCinematicTimelines.CLAN_COLORS[Math.max(0, Math.min(2, slot - 1))],
                new DuelCinematicS2C.Frame(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, (float) cf.fx, (float) cf.fz, 1), List.of(m));
        s.packet = new DuelCinematicS2C(s.id, 0, 2,
                s.duration, str(spec, "arena"), DuelCinematicTimelines.arenaColor(str(spec, "arena")),
                DuelCinematicS2C.Frame.NONE, DuelCinematicS2C.Boss.NONE, List.of(), List.of(c),
                List.of(new DuelCinematicS2C.Event(0, "registro", pos.f_82479_, pos.f_82480_, pos.f_82481_, 0)));
        launch(s);
        return true;
    }

    /* ======================= finale ======================= */

    /** Dados de uma partida guardados para montar o finale. */
    private static final class MatchInfo {
        /**
         * Empty strings mean "not reported yet". rememberBase overwrites them only with non-empty
         * values.
         */
        String match = "", instance = "", arena = "", dimension = "", bossName = "";
        UUID boss; Vec3 bossPoint;
        /**
         * Slot to {name, tag}.
         */
        final Map<Integer, String[]> clans = new HashMap<>();
        /**
         * Slot to clan anchor, used as the direction the finale faces.
         */
        final Map<Integer, Vec3> clanPoints = new HashMap<>();
        /**
         * Player to slot. Insertion order is kept, so the finale lists winners in the order they
         * were first recorded, and a later record changes only the slot.
         */
        final Map<UUID, Integer> players = new LinkedHashMap<>();
        int finale; // 0 nao tentou, 1 em cena, 2 encerrado
    }

    /**
     * Keyed by the raw match id. The remember methods and finale fill it, cancel removes an entry
     * and stopping clears it.
     */
    private static final Map<String, MatchInfo> MATCHES = new HashMap<>();
    /**
     * watchBosses starts a finale only for a dead boss whose persistent data holds this boolean as
     * true.
     */
    private static final String DEFEATED = "ChampionsDuelBossDefeated";

    /**
     * Creates the entry on first use, so any recorded call registers the match.
     */
    private static MatchInfo info(String match) {
        return MATCHES.computeIfAbsent(match, k -> {
            MatchInfo m = new MatchInfo();
            m.match = k;
            return m;
        });
    }

    /**
     * Non-empty fields overwrite and empty ones keep the old value. A malformed boss UUID also
     * keeps the previous one.
     */
    private static void rememberBase(MatchInfo mi, JsonObject spec) {
        if (!str(spec, "instance").isEmpty()) mi.instance = str(spec, "instance");
        if (!str(spec, "arena").isEmpty()) mi.arena = str(spec, "arena");
        if (!str(spec, "dimension").isEmpty()) mi.dimension = str(spec, "dimension");
        if (spec.has("boss") && spec.get("boss").isJsonObject()) {
            JsonObject b = spec.getAsJsonObject("boss");
            if (b.has("x")) mi.bossPoint = vec(b);
            if (!str(b, "name").isEmpty()) mi.bossName = str(b, "name");
            try {
                if (!str(b, "uuid").isEmpty()) mi.boss = UUID.fromString(str(b, "uuid"));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Name and tag are always replaced, even with empty strings. The point changes only when "x"
     * is present.
     */
    private static void rememberClan(MatchInfo mi, JsonObject c, int slot) {
        mi.clans.put(slot, new String[]{str(c, "name"), str(c, "tag")});
        if (c.has("x")) mi.clanPoints.put(slot, vec(c));
    }

    /**
     * Records every listed member, including those offline, under their clan's slot.
     */
    private static void rememberOpening(JsonObject spec) {
        MatchInfo mi = info(str(spec, "match"));
        rememberBase(mi, spec);
        JsonArray clans = spec.getAsJsonArray("clans");
        for (int k = 0; k < clans.size(); k++) {
            JsonObject c = clans.get(k).getAsJsonObject();
            int slot = slotOf(c, k);
            rememberClan(mi, c, slot);
            for (UUID id : membersOf(c)) mi.players.put(id, slot);
        }
    }

    /**
     * The arrival spec itself describes the clan, so its slot, name, tag and point are recorded.
     */
    private static void rememberArrival(JsonObject spec, UUID player) {
        MatchInfo mi = info(str(spec, "match"));
        rememberBase(mi, spec);
        int slot = slotOf(spec, 0);
        rememberClan(mi, spec, slot);
        mi.players.put(player, slot);
    }

    /** Estado do finale de uma partida: "none" nao iniciado, "playing" rodando, "done" ja encerrado. */
    public static String finaleState(String match) {
        // Maps 0 to "none", 1 to "playing" and anything else to "done". An unknown match also
        // gives "none".
        MatchInfo mi = MATCHES.get(match);
        return mi == null || mi.finale == 0 ? "none" : mi.finale == 1 ? "playing" : "done";
    }

    /**
     * Inicia o finale da partida; o clan vencedor pode vir em "winner".
     * Retorna true enquanto a cena estiver rodando.
     */
    public static boolean finale(MinecraftServer server, JsonObject spec) {
        // Repeat calls do not rebuild: they return true while the finale plays and false once it
        // is done.
        String match = str(spec, "match");
        if (match.isEmpty()) return false;
        MatchInfo mi = info(match);
        if (mi.finale != 0) return mi.finale == 1;
        rememberBase(mi, spec);
        ServerLevel level = levelOf(server, spec);
        if (level == null) return false;
        int slot = -1;
        if (spec.has("winner") && spec.get("winner").isJsonObject()) {
            JsonObject w = spec.getAsJsonObject("winner");
            List<UUID> ids = membersOf(w);
            // A winner "slot" field is clamped to 1..3. Without one, the slot of the first winner
            // already recorded is used, and failing that, 1.
            slot = w.has("slot") ? slotOf(w, 0) : -1;
            if (slot < 0) for (UUID id : ids) if (mi.players.containsKey(id)) { slot = mi.players.get(id); break; }
            if (slot < 0) slot = 1;
            rememberClan(mi, w, slot);
            for (UUID id : ids) mi.players.put(id, slot);
        }
        // The boss is passed only if its stored UUID still resolves to a living entity in this
        // level. Otherwise startFinale works from the stored point.
        LivingEntity boss = mi.boss != null && level.m_8791_(mi.boss) instanceof LivingEntity le ? le : null;
        return startFinale(level, mi, boss, slot);
    }

    private static boolean startFinale(ServerLevel level, MatchInfo mi, LivingEntity boss, int slot) {
        // near may be null when neither the boss nor a stored point is known, and then online()
        // drops the distance limit.
        Vec3 near = boss != null ? boss.m_20182_() : mi.bossPoint;
        // Slot order: the given slot, then the boss's m_21232_ result when it is a recorded match
        // player, then the slot with the most qualifying players.
        if (slot < 0 && boss != null && boss.m_21232_() instanceof ServerPlayer killer
                && mi.players.containsKey(killer.m_20148_())) slot = mi.players.get(killer.m_20148_());
        if (slot < 0) {
            HashMap<Integer, Integer> count = new HashMap<>();
            for (var en : mi.players.entrySet()) {
                if (online(level, en.getKey(), near) != null) count.merge(en.getValue(), 1, Integer::sum);
            }
            slot = count.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(-1);
        }
        var winners = new ArrayList<ServerPlayer>();
        if (slot >= 0) {
            for (var en : mi.players.entrySet()) {
                if (en.getValue() == slot) {
                    ServerPlayer p = online(level, en.getKey(), near);
                    if (p != null) winners.add(p);
                }
            }
        }
        // With nobody from the chosen slot online nearby, the finale is marked done without a
        // scene, so it is never retried.
        if (winners.isEmpty()) {
            mi.finale = 2; // sem vencedor presente: nada a encenar
            return false;
        }
        Session s = buildFinale(level, mi, boss, slot, winners);
        // finale is set to 1 before launch, so calls made during launch already see "playing".
        mi.finale = 1;
        launch(s);
        return true;
    }

    /** Jogador vivo no nivel e, havendo ponto de referencia, a ate 160 blocos dele. */
    private static ServerPlayer online(ServerLevel level, UUID id, Vec3 near) {
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
        // 25600 is 160 squared, so the check is a squared distance under 160 blocks.
        return p != null && p.m_6084_() && p.m_9236_() == level
                && (near == null || p.m_20182_().m_82557_(near) < 25600.0) ? p : null;
    }

    private static Session buildFinale(ServerLevel level, MatchInfo mi, LivingEntity boss, int slot,
                                       List<ServerPlayer> winners) {
        Session s = new Session();
        s.id = IDS.incrementAndGet();
        // The "#fin" key keeps the finale next to the opening in BY_MATCH, where cancel can find
        // it.
        s.match = mi.match + "#fin";
        s.instance = mi.instance;
        s.level = level;
        s.type = 3;
        s.finaleOf = mi;
        String[] cl = mi.clans.getOrDefault(slot, new String[]{"", ""});

        // The stage point prefers the live boss, then the stored boss point, then the first
        // winner.
        Vec3 fell = boss != null ? boss.m_20182_()
                : mi.bossPoint != null ? mi.bossPoint : winners.get(0).m_20182_();
        Vec3 bossPos = groundDeep(level, fell); // pousa onde o boss caiu, buscando o chao mais abaixo
        Vec3 home = mi.clanPoints.getOrDefault(slot, winners.get(0).m_20182_());
        // The finale faces the winning clan's anchor, or the first winner when there is none.
        F f = F.toward(bossPos, home.m_82546_(bossPos), winners.get(0).m_20182_().m_82546_(bossPos));
        float bossScale = boss == null ? 1.0F
                : (float) Math.max(0.8, Math.min(3.0, boss.m_20206_() / 1.8));

        int n = winners.size();
        Fit fit = fitStage(level, f, n);
        Vec3 anchor = ground(level, f.at(fit.shift(), 0, 0));
        float kc = (float) Math.max(0.7, Math.min(1.8,
                (maxAbsZ(n) + 2.0F) / 5.0F));

        var segments = new ArrayList<DuelCinematicS2C.Segment>();
        var events = new ArrayList<DuelCinematicS2C.Event>();
        int t = 0;
        // The 96-tick boss segment and its events exist only when a boss entity was given.
        if (boss != null) {
            segments.add(new DuelCinematicS2C.Segment(5, 0, 96, 0, -1));
            t = 96;
            // The boss effect appears at tick 54 and closes at 84, the tick of the "explode"
            // event.
            s.spawns.add(new Spawn(54, bossPos, f.yaw(), 5, -6496, bossScale, 0));
            s.closes.add(new Close(84, s.spawns.size() - 1));
            for (Object[] ev : new Object[][]{
                    {1, "golpe", 0.0f}, {22, "joelho", 0.3f}, {55, "racha", 0.0f},
                    {64, "carga", 0.0f}, {84, "explode", 0.0f}, {86, "estouro", 0.0f}}) {
                events.add(new DuelCinematicS2C.Event(((Integer) ev[0]), (String) ev[1],
                        bossPos.f_82479_, bossPos.f_82480_, bossPos.f_82481_, (Float) ev[2]));
            }
            // coloca o boss no chao da cena e devolve a gravidade.
            boss.m_6021_(bossPos.f_82479_, bossPos.f_82480_, bossPos.f_82481_);
            boss.m_20242_(false);
            s.boss = boss.m_20148_();
            s.bossPos = bossPos;
            s.bossYaw = f.yaw();
            // deadBoss keeps launch and finish from touching this boss's AI, and it makes
            // serverTick hold its death timer.
            s.deadBoss = true;
        }

        // V is where the victory segment starts: 96 with a boss, 0 without. Adding 150 and 24
        // makes the finale 270 ticks long with a boss, or 174 without.
        int V = t;
        segments.add(new DuelCinematicS2C.Segment(6, V, 150, 0, 0));
        t += 150;
        segments.add(new DuelCinematicS2C.Segment(7, t, 24, 0, 0));
        t += 24;
        float width = Math.max(1.0F, (maxAbsZ(n) + 1.2F) / 4.4F);
        s.spawns.add(new Spawn(V, anchor, f.yaw(), 2, energy(slot), width, slot));
        events.add(new DuelCinematicS2C.Event(V, "sigilo", anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 0));

        ArrayList<DuelCinematicS2C.Member> members = new ArrayList<>();
        // Winners stand at fitStage positions whether or not each one passed the check. Each
        // winner's effect and "registro" event come one tick before their appearance.
        for (int i = 0; i < n; i++) {
            ServerPlayer p = winners.get(i);
            float[] sl = DuelCinematicTimelines.slot(n, i);
            char v = DuelCinematicTimelines.victory(i);
            int start = V + DuelCinematicTimelines.victoryAppear(DuelCinematicTimelines.wave(n, i));
            Vec3 pos = fit.pos()[i];
            members.add(new DuelCinematicS2C.Member(p.m_19879_(), p.m_36316_().getName(), pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    f.yaw(), sl[1], v,
                    DuelCinematicTimelines.victoryClip(v, sl[1]), DuelCinematicTimelines.victoryPose(v, sl[1]),
                    DuelCinematicTimelines.victoryClipDuration(v), start));
            s.holds.add(new Hold(p.m_20148_(), pos, f.yaw()));
            s.spawns.add(new Spawn(start - 1, pos, f.yaw(), 4, energy(slot), 1, slot));
            events.add(new DuelCinematicS2C.Event(start - 1, "registro", pos.f_82479_, pos.f_82480_, pos.f_82481_, 0));
        }
        DuelCinematicS2C.Clan clan = new DuelCinematicS2C.Clan(slot - 1, cl[0], cl[1],
                DuelCinematicTimelines.CLAN_COLORS[Math.max(0, Math.min(2, slot - 1))],
                new DuelCinematicS2C.Frame(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, (float) f.fx, (float) f.fz, kc),
                members);
        // The boss record starts at 0 and carries entity id -1 when no boss entity was given.
        DuelCinematicS2C.Boss bossRec = new DuelCinematicS2C.Boss(boss == null ? -1 : boss.m_19879_(), mi.bossName,
                new DuelCinematicS2C.Frame(bossPos.f_82479_, bossPos.f_82480_, bossPos.f_82481_, (float) f.fx, (float) f.fz, bossScale),
                0);
        events.sort((a, b2) -> Integer.compare(a.t(), b2.t()));
        s.duration = t;
        // The finale's arena frame is centred on the boss point at scale 1.
        s.packet = new DuelCinematicS2C(s.id, 0, 3,
                t, mi.arena, DuelCinematicTimelines.arenaColor(mi.arena),
                new DuelCinematicS2C.Frame(bossPos.f_82479_, bossPos.f_82480_, bossPos.f_82481_, (float) f.fx, (float) f.fz, 1),
                bossRec, segments, List.of(clan), events);
        return s;
    }

    /** Como fit, mas so exige corpo livre e chao sob cada posicao. */
    private static Fit fitStage(ServerLevel level, F f, int n) {
        // Each position passes when the body column is clear and a 0.6-block square under it has
        // floor. Unlike fit, no member is retried past the chosen shift.
        Fit best = null; int bestOk = -1;
        for (double d = 0; d <= FORMATION_MAX_SHIFT + 1e-6; d += 0.5) {
            Vec3[] pos = new Vec3[n]; boolean[] ok = new boolean[n];
            double[] lx = new double[n], lz = new double[n];
            int c = 0;
            for (int i = 0; i < n; i++) {
                float[] sl = DuelCinematicTimelines.slot(n, i);
                pos[i] = ground(level, f.at(sl[0] + d, 0, sl[1]));
                lx[i] = sl[0] + d; lz[i] = sl[1];
                ok[i] = bodyFree(level, pos[i])
                        && floorUnder(level, f, sl[0] + d - 0.3, sl[0] + d + 0.3, sl[1], 0.3, pos[i].f_82480_);
                if (ok[i]) c++;
            }
            if (c > bestOk) { bestOk = c; best = new Fit(d, pos, ok, lx, lz); }
            if (c == n) break;
        }
        return best;
    }

    /** Como ground, mas procura chao ate 24 blocos abaixo de p. */
    private static Vec3 groundDeep(ServerLevel level, Vec3 p) {
        // Scans top-down from 2 above to 24 below. The first cell with collision under it and two
        // clear cells above wins, at the top of the supporting shape. For example, p.y = 80.2 over
        // a full block topped at 64 gives y = 64.0.
        BlockPos base = BlockPos.m_274561_(p.f_82479_, p.f_82480_ + 0.5, p.f_82481_);
        for (int dy = 2; dy >= -24; dy--) {
            BlockPos at = base.m_7918_(0, dy, 0);
            BlockPos below = at.m_7495_();
            VoxelShape shape = level.m_8055_(below).m_60812_(level, below);
            if (shape.m_83281_()) continue;
            if (!level.m_8055_(at).m_60812_(level, at).m_83281_()) continue;
            if (!level.m_8055_(at.m_7494_()).m_60812_(level, at.m_7494_()).m_83281_()) continue;
            return new Vec3(p.f_82479_, below.m_123342_() + shape.m_83297_(Direction.Axis.Y), p.f_82481_);
        }
        // Without floor in range, p is returned unchanged.
        return p;
    }

    /** Detecta bosses mortos e marcados como derrotados e inicia o finale da partida. */
    private static void watchBosses(MinecraftServer server) {
        // Checks only matches with a known boss UUID whose finale has not started. An empty
        // dimension means the server's m_129783_ level.
        for (MatchInfo mi : List.copyOf(MATCHES.values())) {
            if (mi.finale != 0 || mi.boss == null) continue;
            ServerLevel level = null;
            for (ServerLevel l : server.m_129785_()) {
                if (mi.dimension.isEmpty() ? l == server.m_129783_()
                        : l.m_46472_().m_135782_().toString().equals(mi.dimension)) level = l;
            }
            if (level == null || !(level.m_8791_(mi.boss) instanceof LivingEntity le)) continue;
            if (le.m_21224_() && le.getPersistentData().m_128471_(DEFEATED)) {
                // Slot -1 lets startFinale pick the clan from the killer or from who is nearby.
                startFinale(level, mi, le, -1);
            }
        }
    }

    /** Relogio da familia DUEL usado para agrupar chegadas. */
    private static long relogioChegada(MinecraftServer server) {
        // Uses the same clock family as sessions, so batch ages and scene times share a scale.
        return CutsceneClock.ticks(server, CutsceneClock.Family.DUEL.realTime());
    }

    /**
     * Requires spawns and holds to be fully built, because the fx and spawned arrays are sized
     * here. Call order: clock, instance generation, registration, holds, pinning, boss AI, packet,
     * tick-0 effects, tracking.
     */
    private static void launch(Session s) {
        s.real = CutsceneClock.Family.DUEL.realTime();
        s.start = CutsceneClock.ticks(s.level.m_7654_(), s.real);
        s.prevT = -1;
        ChampionsInstanceSnapshot instance = ChampionsInstanceService.snapshot(s.instance);
        s.instanceGeneration = instance == null ? null : instance.generation();
        BY_MATCH.put(s.match, s);
        ACTIVE.add(s);
        s.fx = new DuelFxEntity[s.spawns.size()];
        s.spawned = new boolean[s.spawns.size()];
        for (Hold h : s.holds) {
            // The older session keeps running but no longer pins this player.
            Session old = HELD.put(h.player(), s);
            if (old != null && old != s) {
                // Um jogador so fica preso a uma cena: a mais nova vence.
                old.holds.removeIf(o -> o.player().equals(h.player()));
            }
        }
        hold(s, true);
        // The mob's no-AI flag is saved and set for the scene. A dead finale boss is skipped.
        if (!s.deadBoss && s.boss != null && s.level.m_8791_(s.boss) instanceof Mob mob) {
            s.bossHadNoAi = mob.m_21525_();
            mob.m_21557_(true);
        }
        // Sent before the tick-0 effects spawn and before tracking is refreshed.
        send(s, s.packet);
        tickSpawns(s, 0);
        refreshTracking(s);
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent e) {
        // Runs once per server tick, at the END phase.
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        long now = relogioChegada(server);
        Iterator<Map.Entry<String, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Pending p = en.getValue();
            // A batch flushes once ARRIVAL_WINDOW ticks have passed since its first arrival or
            // once it has 9 players. For example, since 1000 with 3 players waits at 1029 and
            // flushes at 1030.
            if (now - p.since() < ARRIVAL_WINDOW
                    && p.players().size() < 9) continue;
            // The batch is removed before the level check, so a batch whose level is missing is
            // dropped.
            it.remove();
            // Builds a one-clan spec from a copy, so the stored spec is never changed. Only the
            // listed clan fields and the batched members are carried over.
            JsonObject spec = p.spec().deepCopy();
            JsonArray arr = new JsonArray();
            for (UUID u : p.players()) arr.add(u.toString());
            JsonObject clan = new JsonObject();
            for (String k : List.of("slot", "name", "tag", "x", "y", "z", "spots")) {
                if (spec.has(k)) clan.add(k, spec.get(k));
            }
            clan.add("members", arr);
            JsonArray clans = new JsonArray();
            clans.add(clan);
            ServerLevel level = levelOf(server, spec);
            if (level == null) continue;
            String match = str(spec, "match");
            // A fresh "#inv" key lets several batches of one match run at the same time.
            spec.addProperty("match", match + "#inv" + IDS.incrementAndGet());
            Session s = build(level, spec, 1, clans);
            if (s != null) launch(s);
        }

        watchBosses(server);
        // Iterates over a copy because finish removes sessions from ACTIVE.
        for (Session s : List.copyOf(ACTIVE)) {
            int t = s.t();
            // Through tick 84, the dead boss's death timer is reset to 0 every tick.
            if (s.deadBoss && t <= 84
                    && s.level.m_8791_(s.boss) instanceof LivingEntity le) {
                le.f_20919_ = 0; // segura a animacao de morte ate a explosao
            }
            tickSpawns(s, t);
            // Closes fire for times in (previous tick, t], so a jump still fires each one once.
            // For example, previous 40 and t 43 fire closes at 41, 42 and 43.
            int antes = s.prevT < 0 ? t - 1 : s.prevT;
            for (Close c : s.closes) {
                if (c.t() > antes && c.t() <= t && s.fx[c.spawnIndex()] != null) s.fx[c.spawnIndex()].close();
            }
            s.prevT = t;
            hold(s, false);
            // Once the duration is reached, the scene ends normally and its effects close rather
            // than vanish.
            if (t >= s.duration) finish(s, false);
        }
    }

    /**
     * Each spawn is handled once. The flag is set before the lateness check, so a skipped spawn is
     * never retried.
     */
    private static void tickSpawns(Session s, int t) {
        boolean spawnedAny = false;
        // Efeitos cujo tempo ja passou ha mais de um tick sao marcados sem nascer.
        int antes = s.prevT < 0 ? t - 1 : s.prevT;
        for (int i = 0; i < s.spawns.size(); i++) {
            Spawn sp = s.spawns.get(i);
            if (s.spawned[i] || sp.t() > t) continue;
            s.spawned[i] = true;
            // A spawn more than one tick older than the previous tick is skipped. With previous 40
            // and t 50, times 39..50 appear and 38 or earlier never do.
            if (sp.t() < antes - 1) continue;
            DuelFxEntity fx = DuelFxEntity.spawn(s.level, sp.pos(), sp.yaw(), sp.kind(), sp.color(), sp.width(), sp.clan());
            // Effects of a scene with an instance are bound to that instance.
            if (!s.instance.isEmpty()) ChampionsInstanceApi.bindEntity(s.instance, fx.m_20149_(), true);
            s.fx[i] = fx;
            spawnedAny = true;
        }
        if (spawnedAny) refreshTracking(s);
    }

    /** Mantem jogadores e boss parados na posicao e direcao da cena. */
    private static void hold(Session s, boolean force) {
        for (Hold h : s.holds) {
            ServerPlayer p = s.level.m_7654_().m_6846_().m_11259_(h.player());
            // Players offline, dead or in another level are skipped, but they stay in HELD.
            if (p == null || !p.m_6084_() || p.m_9236_() != s.level) continue;
            // A player is moved back only after drifting more than 0.2 blocks (0.04 squared), or
            // on the forced first pass. Velocity, rotation and fall distance are reset every tick.
            if (force || p.m_20182_().m_82557_(h.pos()) > 0.04) {
                p.f_8906_.m_9774_(h.pos().f_82479_, h.pos().f_82480_, h.pos().f_82481_, h.yaw(), 0);
            }
            p.m_20256_(Vec3.f_82478_);
            p.m_146922_(h.yaw()); p.m_5616_(h.yaw()); p.m_5618_(h.yaw()); p.f_19789_ = 0;
        }
        if (s.boss != null) {
            Entity b = s.level.m_8791_(s.boss);
            if (b != null) {
                // The boss follows the same 0.2-block rule. Only a Mob has its third rotation set
                // as well.
                if (force || b.m_20182_().m_82557_(s.bossPos) > 0.04) b.m_6021_(s.bossPos.f_82479_, s.bossPos.f_82480_, s.bossPos.f_82481_);
                b.m_20256_(Vec3.f_82478_);
                b.m_146922_(s.bossYaw);
                b.m_5616_(s.bossYaw);
                if (b instanceof Mob m) m.m_5618_(s.bossYaw);
            }
        }
    }

    private static void finish(Session s, boolean cancel) {
        // Finishing twice does nothing.
        if (s.ended) return;
        s.ended = true;
        // Phase code 2 marks a cancel and 1 a normal end.
        send(s, DuelCinematicS2C.phase(s.id, cancel ? 2 : 1));
        // remove(key, value) skips entries a newer session has taken over.
        for (Hold h : s.holds) HELD.remove(h.player(), s);
        if (!s.deadBoss && s.boss != null && s.level.m_8791_(s.boss) instanceof Mob mob) mob.m_21557_(s.bossHadNoAi);
        // A finale that ends or is cancelled marks its match done, so the finale is never started
        // again.
        if (s.finaleOf != null) s.finaleOf.finale = 2;
        for (DuelFxEntity fx : s.fx) {
            if (fx != null && !fx.m_213877_()) {
                // Cancelling removes effects at once, while a normal end lets them close.
                if (cancel) fx.m_146870_();
                else fx.close();
            }
        }
        ACTIVE.remove(s);
        // Removes the entry only if it still points to this session.
        BY_MATCH.remove(s.match, s);
        // Runs after ended is set, so tracksSceneActor already rejects this scene.
        refreshTracking(s);
    }

    private static void send(Session s, DuelCinematicS2C packet) {
        // The range centre is the arena frame. For any type other than 0 that has a clan, it is
        // the first clan's frame instead. It is always taken from s.packet, even when sending a
        // phase packet.
        Vec3 c = new Vec3(s.packet.arenaFrame().x(), s.packet.arenaFrame().y(), s.packet.arenaFrame().z());
        if (s.packet.type() != 0 && !s.packet.clans().isEmpty()) {
            DuelCinematicS2C.Frame f = s.packet.clans().get(0).frame();
            c = new Vec3(f.x(), f.y(), f.z());
        }
        for (ServerPlayer p : s.level.m_6907_()) {
            // Pinned players and earlier viewers always receive the packet. Others need the same
            // non-empty instance and to be within 192 blocks of the centre.
            boolean member = s.holds.stream().anyMatch(h -> h.player().equals(p.m_20148_()))
                    || s.viewers.contains(p.m_20148_());
            boolean sameInstance = !s.instance.isEmpty()
                    && s.instance.equals(ChampionsInstanceApi.instanceOfPlayer(p.m_36316_().getName()));
            if (!member && (!sameInstance
                    || !(p.m_20182_().m_82557_(c) < SEND_RANGE_SQR))) continue;
            NetworkHandler.sendToPlayer(packet, p);
            // Every receiver is recorded, so later phase packets reach them even after they move
            // away.
            s.viewers.add(p.m_20148_());
        }
    }

    /** Jogadores presos e o boss em cena nao atacam nem sao atacados. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent e) {
        // Runs at HIGHEST priority. It cancels attacks on or by any pinned player, and any attack
        // involving the boss of an active session, including a dead finale boss.
        LivingEntity target = e.getEntity();
        Entity src = e.getSource().m_7639_();
        if (target instanceof ServerPlayer p && HELD.containsKey(p.m_20148_())) {
            e.setCanceled(true);
            return;
        }
        if (src instanceof ServerPlayer attacker && HELD.containsKey(attacker.m_20148_())) {
            e.setCanceled(true);
            return;
        }
        for (Session s : ACTIVE) {
            if (s.boss != null && (s.boss.equals(target.m_20148_())
                    || (src != null && s.boss.equals(src.m_20148_())))) {
                e.setCanceled(true);
                return;
            }
        }
    }

    /** Sair, mudar de dimensao ou respawnar liberam o jogador da cena. */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Logging out releases the player from any scene.
        release(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Changing dimension releases the player from any scene.
        release(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        // Respawning releases the player from any scene.
        release(e.getEntity().m_20148_());
    }

    private static void release(UUID id) {
        // The scene keeps running for the others; only this player's hold is dropped.
        Session held = HELD.remove(id);
        if (held != null) held.holds.removeIf(h -> h.player().equals(id));
        for (Session s : ACTIVE) {
            // The player stops being a viewer of every active session, and each affected session
            // gets its tracking refreshed.
            boolean wasViewer = s.viewers.remove(id);
            if (!wasViewer && s != held) continue;
            refreshTracking(s);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent e) {
        // Every session is cancelled and all shared state is cleared. finish already empties
        // BY_MATCH and ACTIVE.
        for (Session s : List.copyOf(ACTIVE)) finish(s, true);
        PENDING.clear();
        HELD.clear();
        MATCHES.clear();
    }

    private static String str(JsonObject o, String k) {
        // A missing key or a JSON null gives "", so callers test isEmpty().
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /**
     * Requires numeric "x", "y" and "z" members.
     */
    private static Vec3 vec(JsonObject o) {
        return new Vec3(o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble());
    }

    private static int slotOf(JsonObject c, int k) {
        // An explicit slot is clamped to 1..3, so 7 gives 3 and 0 gives 1. A missing slot gives k
        // + 1, which is not clamped.
        return c.has("slot") ? Math.max(1, Math.min(3, c.get("slot").getAsInt())) : k + 1;
    }

    private static List<UUID> membersOf(JsonObject c) {
        // Malformed UUID strings are skipped, and a missing "members" array gives an empty list.
        ArrayList<UUID> out = new ArrayList<>();
        if (c.has("members")) {
            for (JsonElement m : c.getAsJsonArray("members")) {
                try { out.add(UUID.fromString(m.getAsString())); } catch (IllegalArgumentException ignored) { }
            }
        }
        return out;
    }

    private static float maxAbsZ(int n) {
        // Widest lateral offset in the n-member formation, or 0 when n is 0.
        float m = 0;
        for (int i = 0; i < n; i++) m = Math.max(m, Math.abs(DuelCinematicTimelines.slot(n, i)[1]));
        return m;
    }

    private static ServerLevel levelOf(MinecraftServer server, JsonObject spec) {
        // An empty dimension means the server's m_129783_ level. An unknown dimension gives null,
        // which every caller treats as failure.
        String dim = str(spec, "dimension");
        for (ServerLevel l : server.m_129785_()) {
            if (dim.isEmpty() ? l == server.m_129783_()
                    : l.m_46472_().m_135782_().toString().equals(dim)) return l;
        }
        return null;
    }

    /** Chao firme na coluna de p, de 4 blocos acima a 6 abaixo; sem chao, devolve p. */
    private static Vec3 ground(ServerLevel level, Vec3 p) {
        BlockPos base = BlockPos.m_274561_(p.f_82479_, p.f_82480_ + 0.5, p.f_82481_);
        // Scans from 4 above to 6 below, highest first. A cell needs collision below it and two
        // clear cells, and the result sits on top of that shape, for example 0.5 above its block
        // for a shape half a block tall.
        for (int dy = 4; dy >= -6; dy--) {
            BlockPos at = base.m_7918_(0, dy, 0);
            BlockPos below = at.m_7495_();
            boolean apoio = !level.m_8055_(below).m_60812_(level, below).m_83281_();
            boolean livre = level.m_8055_(at).m_60812_(level, at).m_83281_()
                    && level.m_8055_(at.m_7494_()).m_60812_(level, at.m_7494_()).m_83281_();
            if (apoio && livre) {
                double top = below.m_123342_() + level.m_8055_(below).m_60812_(level, below).m_83297_(Direction.Axis.Y);
                return new Vec3(p.f_82479_, top, p.f_82481_);
            }
        }
        return p;
    }

    private static int energy(int slot) {
        // Maps slot 1..3 to color index 0..2, clamping anything outside that range.
        return DuelCinematicTimelines.ENERGY_COLORS[Math.max(0, Math.min(2, slot - 1))];
    }
}
