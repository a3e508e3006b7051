/*
 * Runs one invasion against a planet core or a single player from first warning to final result,
 * driven by the service calling begin once and then tick every server tick until end marks it
 * over. Each wave is split into orders spread over several descending pods. When a pod lands, its
 * orders move to a shared waiting queue, which flush turns into live mobs up to the configured
 * alive cap. The alive, seen and bosses sets track those mobs across unloads and deaths, and
 * breach, leash and the HUD read the same sets. end settles rewards or penalties once, removes
 * what is left and reports back through events, commands and InvasionService.finished.
 */
package com.dragonminez.champions.invasion;

import com.dragonminez.champions.api.numeric.ChampionsNumericApi;
import com.dragonminez.champions.api.planet.PlanetInvasionEvent;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosPlanetNames;
import com.dragonminez.champions.fauna.FaunaEntity;
import com.dragonminez.champions.fauna.FaunaInvasores;
import com.dragonminez.champions.planet.PlanetCore;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.champions.planet.PlanetRewardRule;
import com.dragonminez.champions.planet.PlanetRewards;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * One invasion in progress.
 */
public final class ActiveInvasion {

    /**
     * Persistent-data key written on every spawned or attached unit, holding this invasion's id.
     */
    public static final String TAG = "dmz_invasion";

    /**
     * The flow is PREPARE, then LANDING and WAVE for each wave with PAUSE between waves, and ENDED
     * once end runs.
     */
    public enum Phase { PREPARE, LANDING, WAVE, PAUSE, ENDED }

    final String id;
    final InvasionDefinition def;
    final ServerLevel level;
    final String body;
    final int planetLevel;
    final String climate;
    final java.util.UUID coreId;
    final java.util.UUID clanId;
    final java.util.UUID targetPlayer;
    final String clanTag;
    final int coreLevel;

    /**
     * Only tick and end change the phase; ENDED is final and makes tick, end and attach return at
     * once.
     */
    Phase phase = Phase.PREPARE;
    /**
     * Tick countdown used only in PREPARE and PAUSE; state() turns it into rounded-up seconds.
     */
    private int timer;
    /**
     * Stays -1 until the first wave starts, so waveIndex + 1 is the 1-based wave number, or 0
     * before any wave.
     */
    private int waveIndex = -1;
    /**
     * Ticks since the invasion began; it drives the timeout and the 20- and 10-tick cadences in
     * tick.
     */
    private int ticks;
    /**
     * Orders created for the current wave plus any mobs adopted through attach; shown on the HUD
     * beside kills.
     */
    private int waveTotal;
    private int kills;
    /**
     * Defender count taken at the start of each wave, never below 1, and used for unit counts and
     * stat scaling until the next wave.
     */
    private int defendersAtWave = 1;
    /**
     * Consecutive per-second checks with no defenders; any second with a defender resets it to
     * zero.
     */
    private int noDefenders;
    /** Units actually put into the world; none at the end means the invasion is cancelled, not won. */
    private int spawned;
    /**
     * Breach pressure, raised by units near the center and capped at the breach capacity.
     */
    private double pressure;
    /**
     * End reason such as victory, defeat, timeout, abandoned or cancelled; it stays null until end
     * runs.
     */
    private String result;

    /**
     * Core invasions keep the core position; player invasions move the center to the player every
     * tick.
     */
    private Vec3 center;
    /**
     * UUIDs of units this invasion counts as still in play; insertion order is kept.
     */
    private final Set<java.util.UUID> alive = new LinkedHashSet<>();
    /**
     * Last chunk each alive unit was seen in, packed as a long, so prune can tell an unloaded unit
     * from a gone one.
     */
    private final java.util.Map<java.util.UUID, Long> seen = new HashMap<>();
    /**
     * Bosses among the alive units; the first one in insertion order is the one the HUD shows.
     */
    private final Set<java.util.UUID> bosses = new LinkedHashSet<>();
    /**
     * Kills per player UUID, so killers who are no longer defenders still share the rewards.
     */
    private final Map<java.util.UUID, Integer> contribution = new HashMap<>();

    /** A pod descending, or the point it will hit. */
    private final List<Pod> pods = new ArrayList<>();
    /** Units that have landed but wait for room under {@code maxAliveUnits}. */
    private final Deque<Order> waiting = new ArrayDeque<>();

    /**
     * Players who were sent the HUD last time; used to reach newcomers and to clear the screen of
     * those who left.
     */
    private final Set<java.util.UUID> viewers = new LinkedHashSet<>();
    /**
     * Last JSON sent, so a HUD update goes out only when the state text changes.
     */
    private String lastHud = "";

    /**
     * With a null core the target player supplies the clan and the center, so at least one of the
     * two must be given.
     */
    ActiveInvasion(String id, InvasionDefinition def, ServerLevel level, String body, int planetLevel,
                   String climate, PlanetCore.CoreTarget core, ServerPlayer target) {
        this.id = id;
        this.def = def;
        this.level = level;
        this.body = body;
        this.planetLevel = planetLevel;
        this.climate = climate;
        this.coreId = core == null ? null : core.id();
        this.clanId = core != null ? core.clanId() : PlanetCore.clanOf(target);
        this.clanTag = core == null ? "" : core.tag();
        this.coreLevel = core == null ? 1 : core.level();
        this.targetPlayer = target == null ? null : target.m_20148_();
        // A core invasion centres on the core block; otherwise the target player's position is the
        // starting center.
        this.center = core != null ? Vec3.m_82539_(core.position()) : target.m_20182_();
        // Preparation length is given in seconds and counted here in ticks, 20 per second.
        this.timer = def.prepareSeconds() * 20;
    }

    public String id() { return id; }
    public InvasionDefinition definition() { return def; }
    public String planet() { return body; }
    public boolean ended() { return phase == Phase.ENDED; }
    public String result() { return result; }

    // ── Life ──────────────────────────────────────────────────────────────

    void begin() {
        // Notifies the clan members away from the fight that an attack is coming; for a player
        // invasion only the takeoff sound plays.
        String planetName = planetName();
        if (def.core()) {
            for (ServerPlayer p : awayMembers()) {
                PlanetCore.notice(p, InvasionTexts.notice("invasion:" + id, "warning",
                        "@dmz.invasion.incoming.title",
                        "@dmz.invasion.incoming.body|" + titleKey() + "|" + planetName + "|" + planetLevel, 10, names()));
            }
        }
        sound(center, "ui_nave_takeoff", SoundEvents.f_11880_, 1.5F, 0.7F);
    }

    void tick() {
        if (phase == Phase.ENDED) return;
        ticks++;

        // A player invasion ends as a defeat if its target has died, and as cancelled if the
        // target is offline or has left this level or this body.
        if (!def.core()) {
            ServerPlayer p = player();
            if (p == null || !p.m_6084_() || p.m_9236_() != level || !body.equals(PlanetPower.bodyOf(p))) {
                end(p != null && !p.m_6084_() ? "defeat" : "cancelled");
                return;
            }
            // A player invasion follows its target, so marching, leash distance and landing points
            // are always measured from where the player is now.
            center = p.m_20182_();
        }

        switch (phase) {
            case PREPARE -> {
                // Beacons appear once per second during the last 10 seconds, when timer is a
                // multiple of 20 and at most 200.
                if (timer % 20 == 0 && timer <= 200) beacons();
                // The decrement comes before the test, so a preparation of N seconds starts wave 0
                // after exactly N*20 ticks.
                if (--timer <= 0) startWave(0);
            }
            // Wave progress is handled in second(), which checks each second whether the field has
            // been cleared.
            case WAVE -> {}
            case LANDING -> landing();
            // The next wave to start is the one after the wave that just ended.
            case PAUSE -> { if (--timer <= 0) startWave(waveIndex + 1); }
            default -> {}
        }
        // Skips the per-second and HUD work once something in this tick has ended the invasion.
        if (phase == Phase.ENDED) return;

        // ticks is incremented first, so second() runs on ticks 20, 40, 60 and so on, and the HUD
        // refreshes every 10 ticks.
        if (ticks % 20 == 0) second();
        if (ticks % 10 == 0) hud(false);
    }

    /** Everything that does not need to run 20 times a second. */
    private void second() {
        // prune runs before flush, so slots freed by despawned units are refilled from the queue
        // in the same second.
        prune();
        flush();
        InvasionConfig cfg = InvasionService.config();

        int defenders = defenders().size();
        if (defenders == 0) noDefenders++; else noDefenders = 0;
        // Only core invasions are abandoned; with abandonSeconds = 30, thirty checks in a row
        // without a defender end it.
        if (cfg.abandonSeconds > 0 && noDefenders >= cfg.abandonSeconds && def.core()) {
            end("abandoned");
            return;
        }
        // Checked once per second against the whole run, preparation included; a 600-second limit
        // ends at tick 12000.
        if (ticks >= def.timeLimitSeconds() * 20) {
            end("timeout");
            return;
        }
        // Breach pressure starts only after preparation, so an empty field before the first
        // landing adds nothing.
        if (def.core() && phase != Phase.PREPARE) breach();
        if (phase == Phase.ENDED) return;

        // second() only runs on multiples of 20 ticks, so this leash pass fires every 300 ticks,
        // about every 15 seconds.
        if (ticks % 300 == 0) leash(cfg);

        // A wave counts as cleared only when nothing is alive and nothing is still queued for the
        // alive cap.
        if (phase == Phase.WAVE && alive.isEmpty() && waiting.isEmpty()) {
            if (waveIndex + 1 >= def.waves().size()) {
                // Reaching the last wave without a single unit ever placed in the world is
                // reported as cancelled, so no rewards are paid.
                end(spawned == 0 ? "cancelled" : "victory");
            } else {
                phase = Phase.PAUSE;
                // The pause is at least one tick, so a delay of 0 seconds still starts the next
                // wave on the following tick.
                timer = Math.max(1, def.waves().get(waveIndex + 1).delaySeconds() * 20);
            }
        }
    }

    private void startWave(int index) {
        waveIndex = index;
        InvasionDefinition.Wave wave = def.waves().get(index);
        // Snapshot taken before the units are counted, so players who join mid-wave do not change
        // this wave's size or stats.
        defendersAtWave = Math.max(1, defenders().size());

        MinecraftForge.EVENT_BUS.post(new PlanetInvasionEvent.Wave(
                id, def.id(), body, def.target(), planetLevel, clanId, index + 1, def.waves().size()));
        // Wave commands run before the pods are built, so they see the new waveIndex but the
        // previous wave's waveTotal.
        InvasionService.runCommands("wave", this, null);

        if (!wave.announce().isBlank()) {
            for (ServerPlayer p : defenders()) {
                p.m_5661_(text(wave.announce()).m_130940_(ChatFormatting.RED), true);
            }
        }

        InvasionDefinition.Landing l = def.landing();
        int groups = l.groups();
        // Each wave replaces the previous pods, so nearestPod and flush then use this wave's
        // landing points.
        pods.clear();
        for (int g = 0; g < groups; g++) {
            // Pods land in staggered order: with 3 groups they touch down after 40, 46 and 52
            // ticks.
            pods.add(new Pod(landingPoint(l), 40 + g * 6));
        }

        int g = 0;
        double countMul = InvasionService.config().countMultiplier;
        double perDefender = def.scaling().countPerDefender();
        waveTotal = 0;
        for (InvasionDefinition.Unit u : wave.units()) {
            double per = u.countPerDefender() >= 0 ? u.countPerDefender() : perDefender;
            // For example, count 3, per-defender 0.5, 3 defenders and a count multiplier of 1.5
            // give (3 + 0.5*2) * 1.5 = 6; bosses ignore the multiplier.
            int n = (int) Math.round((u.count() + per * (defendersAtWave - 1)) * (u.boss() ? 1 : countMul));
            // A unit with a positive base count always yields at least one, even when the
            // multiplier rounds it to 0, such as 1 * 0.3.
            if (u.count() > 0) n = Math.max(1, n);
            for (int i = 0; i < n; i++) {
                // Orders are dealt round-robin: 7 orders over 3 pods gives them 3, 2 and 2.
                pods.get((g++) % groups).units.add(new Order(u, index + 1));
                waveTotal++;
            }
        }

        // The units stay inside their pods until landing() lets each one hit the ground.
        phase = Phase.LANDING;
        hud(true);
    }

    private void landing() {
        boolean done = true;
        for (Pod pod : pods) {
            // A ticks value of -1 marks a pod that has landed and already emptied into the queue.
            if (pod.ticks < 0) continue;
            done = false;
            pod.ticks--;
            Vec3 p = pod.pos;
            if (pod.ticks > 0) {
                // The drop, seen from far enough away that players can see it coming.
                double h = 3.0 + pod.ticks * 1.6;
                // A burrow landing shows ground particles at the spot instead of a falling trail.
                boolean burrow = def.landing().effect().equals("burrow");
                if (burrow) {
                    level.m_8767_(ParticleTypes.f_123777_, p.f_82479_, p.f_82480_ + 0.2, p.f_82481_, 2, 0.6, 0.05, 0.6, 0.01);
                } else {
                    level.m_8767_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_ + h, p.f_82481_, 4, 0.15, 0.4, 0.15, 0.02);
                    level.m_8767_(ParticleTypes.f_123755_, p.f_82479_, p.f_82480_ + h + 1.0, p.f_82481_, 3, 0.2, 0.6, 0.2, 0.01);
                }
                // Every 10 ticks a red dust ring marks the ground where the pod will hit.
                if (pod.ticks % 10 == 0) {
                    level.m_8767_(new DustParticleOptions(new Vector3f(1f, 0.25f, 0.2f), 2.0f),
                            p.f_82479_, p.f_82480_ + 0.2, p.f_82481_, 12, 1.4, 0.05, 1.4, 0);
                }
            } else {
                impact(p);
                while (!pod.units.isEmpty()) waiting.add(pod.units.poll());
                pod.ticks = -1;
            }
        }
        // Flushing right after impact lets units appear on the same tick their pod lands.
        flush();
        // The phase moves to WAVE only after every pod has landed, which keeps second() from
        // judging the wave cleared while units are still in the air.
        if (done || pods.stream().allMatch(pod -> pod.ticks < 0)) phase = Phase.WAVE;
    }

    private void impact(Vec3 p) {
        boolean burrow = def.landing().effect().equals("burrow");
        if (burrow) {
            level.m_8767_(ParticleTypes.f_123777_, p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 30, 1.5, 0.5, 1.5, 0.03);
            level.m_8767_(ParticleTypes.f_123759_, p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 30, 1.5, 0.4, 1.5, 0.05);
            sound(Vec3.m_82512_(BlockPos.m_274446_(p)), "champions_ground_impact", SoundEvents.f_144206_, 2.0F, 0.6F);
        } else {
            level.m_8767_(ParticleTypes.f_123813_, p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 3, 1.0, 0.3, 1.0, 0);
            level.m_8767_(ParticleTypes.f_123778_, p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 16, 0.8, 0.3, 0.8, 0.02);
            sound(p, "ship_landing_open", SoundEvents.f_11913_, 2.0F, 0.9F);
        }
    }

    /** Drains {@link #waiting} into the world, respecting the alive cap. */
    private void flush() {
        int max = InvasionService.config().maxAliveUnits;
        // With maxAliveUnits at 0 or less nothing ever leaves the queue; otherwise leftovers stay
        // queued until prune frees room.
        while (!waiting.isEmpty() && alive.size() < max) {
            // The order is taken off the queue before spawning, so one that fails in spawn is
            // dropped but still counted in waveTotal.
            Order o = waiting.poll();
            Vec3 at = nearestPod();
            spawn(o, at);
        }
    }

    private Vec3 nearestPod() {
        // Without pods, for example for orders left after pods were cleared, a fresh landing point
        // is searched around the center.
        if (pods.isEmpty()) return landingPoint(def.landing());
        // Units come out of a random pod's landing point.
        return pods.get(level.f_46441_.m_188503_(pods.size())).pos;
    }

    private void spawn(Order order, Vec3 at) {
        InvasionDefinition.Unit u = order.unit();
        Mob mob = create(u.entity());
        if (mob == null) return;

        // Gaussian scatter with a spread of 1.6 blocks keeps units from stacking on the landing
        // point; y is then taken from the surface at the scattered spot.
        double x = at.f_82479_ + level.f_46441_.m_188583_() * 1.6;
        double z = at.f_82481_ + level.f_46441_.m_188583_() * 1.6;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        mob.m_7678_(x, y, z, level.f_46441_.m_188501_() * 360F, 0);

        if (!u.nbt().isBlank()) {
            try {
                // Custom NBT is merged over the mob's own saved data and loaded back; if the NBT
                // cannot be parsed, a warning is logged and the unit spawns without it.
                CompoundTag tag = mob.m_20240_(new CompoundTag());
                tag.m_128391_(TagParser.m_129359_(u.nbt()));
                mob.m_20258_(tag);
            } catch (Exception invalid) {
                InvasionService.warn("invalid nbt in " + def.id() + ": " + invalid.getMessage());
            }
        }

        // Stats follow the planet level and then escalate with the wave, the defenders and the core level.
        double hf = u.healthFactor(), df = u.damageFactor();
        if (mob instanceof FaunaEntity f) {
            hf *= FaunaInvasores.fatorVida(f);
            df *= FaunaInvasores.fatorDano(f);
        }
        // Base stats come from the planet level and rank; health, melee and ki strings in the unit
        // replace the matching value, with the computed value passed as the fallback to
        // PlanetPower.decimal.
        PlanetPower.Stats base = PlanetPower.creature(planetLevel, hf, df, u.rank());
        if (!u.health().isBlank()) base = new PlanetPower.Stats(
                PlanetPower.decimal(u.health(), base.health()), base.melee(), base.ki(), base.rewardFactor());
        if (!u.melee().isBlank()) base = new PlanetPower.Stats(
                base.health(), PlanetPower.decimal(u.melee(), base.melee()), base.ki(), base.rewardFactor());
        if (!u.ki().isBlank()) base = new PlanetPower.Stats(
                base.health(), base.melee(), PlanetPower.decimal(u.ki(), base.ki()), base.rewardFactor());

        InvasionConfig cfg = InvasionService.config();
        // Health scales with wave, defenders and core level, and damage with wave and defenders;
        // each is then multiplied by the global config multiplier.
        PlanetPower.Stats stats = base.times(
                def.scaling().health(order.wave(), defendersAtWave, coreLevel) * cfg.healthMultiplier,
                def.scaling().damage(order.wave(), defendersAtWave) * cfg.damageMultiplier);
        String rank = u.rank();
        PlanetPower.tag(mob, body, planetLevel, stats, "invader", rank);

        CompoundTag pd = mob.getPersistentData();
        pd.m_128359_(TAG, id);
        // The wave decides the AI tier, not the entity.
        int tier = u.aiTier() > 0 ? u.aiTier() : u.boss() ? 3 : "elite".equals(rank) ? 2 : 0;
        if (tier > 0) pd.m_128405_("dmz_quest_ai_tier", tier);
        if (!u.canTransform()) pd.m_128379_("dmz_quest_no_transform", true);
        // Done before the mob is added to the world so the invader is kept when it is far from
        // players.
        mob.m_21530_();

        if (u.glowing()) mob.m_146915_(true);
        name(mob, u);
        arm(mob);

        // A listener that cancels the spawn event keeps the mob out of the world and out of every
        // count.
        if (MinecraftForge.EVENT_BUS.post(new PlanetInvasionEvent.UnitSpawn(
                id, def.id(), body, def.target(), planetLevel, clanId, mob, order.wave()))) return;
        if (!level.m_7967_(mob)) return;

        // Only a mob the level accepted is tracked; its chunk is recorded so prune can handle it
        // while unloaded.
        alive.add(mob.m_20148_());
        seen.put(mob.m_20148_(), ChunkPos.m_151388_(mob.m_20183_()));
        spawned++;
        if (u.boss()) bosses.add(mob.m_20148_());

        level.m_8767_(ParticleTypes.f_123759_, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(), 8, 0.3, 0.5, 0.3, 0.02);
    }

    /** Invader catalogue → our own Fauna invaders; vanilla ids spawn as vanilla mobs. */
    private Mob create(String entity) {
        // Ids starting with @ are handed to the Fauna factory together with this body; anything
        // else is looked up as a registered entity id.
        if (entity.startsWith("@")) {
            return FaunaInvasores.criar(level, entity, body, level.f_46441_);
        }
        EntityType<?> type = EntityType.m_20632_(entity).orElse(null);
        if (type == null) {
            InvasionService.warn("unknown entity " + entity + " in " + def.id());
            return null;
        }
        Entity e = type.m_20615_(level);
        if (e instanceof Mob mob) return mob;
        // A created entity that is not a Mob is discarded so it never remains in the world.
        if (e != null) e.m_146870_();
        InvasionService.warn(entity + " is not a mob (" + def.id() + ")");
        return null;
    }

    private void name(Mob mob, InvasionDefinition.Unit u) {
        // The name comes from the unit's text, translated when it starts with @; otherwise the
        // mob's custom name, and failing that its type's name.
        Component base = !u.name().isBlank() ? text(u.name())
                : mob.m_7770_() != null ? mob.m_7770_() : mob.m_6095_().m_20676_();
        // The level-name key wraps the base name with the planet level; bosses are coloured red,
        // and elites are wrapped again by the elite key and coloured gold.
        MutableComponent n = Component.m_237110_("dragonminez.fauna.level_name", base, planetLevel);
        if (u.boss()) {
            n = n.m_130940_(ChatFormatting.RED);
        } else if ("elite".equals(u.rank())) {
            n = Component.m_237110_("dragonminez.fauna.elite_name", n).m_130940_(ChatFormatting.GOLD);
        }
        mob.m_6593_(n);
        // The name is always shown for bosses and hidden for other units.
        mob.m_20340_(u.boss());
    }

    /**
     * Invaders do not wander: they march on the center and target players who are neither in
     * creative nor spectating.
     */
    private void arm(Mob mob) {
        // Random strolling is removed so the march goal added below decides where the unit walks
        // when it has no target.
        mob.f_21345_.m_148105_().removeIf(goal -> goal.m_26015_() instanceof net.minecraft.world.entity.ai.goal.RandomStrollGoal);
        // The center is read through a supplier, so a player invasion's moving center is followed;
        // once ENDED it yields null for the march goal.
        mob.f_21345_.m_25352_(4, new InvasionMarchGoal(mob, () -> phase == Phase.ENDED ? null : center,
                def.core() ? def.breach().radius() * 0.6 : 3.0));
        mob.f_21346_.m_25352_(2, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<Player>(
                mob, Player.class, 10, true, false,
                p -> !(p instanceof ServerPlayer sp) || (!sp.m_7500_() && !sp.m_5833_())));

        // A follow range of at least 40 blocks, and the quest target as the first target.
        net.minecraft.world.entity.ai.attributes.AttributeInstance follow =
                mob.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_);
        // The follow range is only raised, never lowered: 32 becomes 40, while 64 stays 64.
        if (follow != null && follow.m_22115_() < 40.0) follow.m_22100_(40.0);
        ServerPlayer target = player();
        // Every unit is aimed at the target player first, whatever the nearest-target goal later
        // picks.
        if (target != null) mob.m_6710_(target);
    }

    // ── Population ────────────────────────────────────────────────────────

    /** Drops units that despawned or died on their own. */
    private void prune() {
        // Live units refresh their last-seen chunk; a loaded entity that is no longer alive is
        // dropped at once.
        alive.removeIf(uuid -> {
            Entity e = level.m_8791_(uuid);
            if (e != null) {
                if (e.m_6084_()) { seen.put(uuid, ChunkPos.m_151388_(e.m_20183_())); return false; }
                seen.remove(uuid);
                return true;
            }

            // An unloaded entity is not a dead one. A unit missing while the area it was last seen
            // in is not entity-ticking is kept; only a miss inside a ticking area counts as gone.
            Long last = seen.get(uuid);
            // A unit with no recorded chunk is dropped as soon as it cannot be found.
            if (last != null && !entityTickingAround(last)) return false;
            seen.remove(uuid);
            return true;
        });
        // Bosses that left alive through prune are dropped from the boss set too, so the HUD never
        // shows one.
        bosses.retainAll(alive);
    }

    /** True when every chunk in the 3×3 window around the given chunk is entity-ticking. */
    private boolean entityTickingAround(long chunk) {
        // The packed chunk is split into its x and z chunk coordinates, and each neighbour's
        // corner block is tested; for chunk (2, -1) the x blocks are 16, 32 and 48 and the z
        // blocks are -32, -16 and 0.
        int cx = ChunkPos.m_45592_(chunk);
        int cz = ChunkPos.m_45602_(chunk);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!level.m_143340_(new BlockPos(cx + dx << 4, 0, cz + dz << 4))) return false;
            }
        }
        return true;
    }

    // ── The breach ────────────────────────────────────────────────────────

    private void breach() {
        // Called once per second; each unit within the breach radius adds pressure, and mobs in
        // other levels or not found are skipped.
        InvasionDefinition.Breach b = def.breach();
        int inside = 0;
        for (java.util.UUID uuid : alive) {
            Entity e = level.m_8791_(uuid);
            if (!(e instanceof Mob mob)) continue;
            // Squared distances are compared to avoid a square root: with radius 8 a unit counts
            // within 64 squared blocks.
            if (mob.m_20182_().m_82557_(center) > b.radius() * b.radius()) continue;
            inside++;
            // They work the gate as well as walking it.
            if (mob.m_5448_() == null) {
                mob.m_21563_().m_24946_(center.f_82479_, center.f_82480_ + 1, center.f_82481_);
                mob.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
            }
        }
        if (inside == 0) return;

        // Pressure grows per second and is capped at capacity: with capacity 100, 2 per unit and 5
        // units inside, the cap is reached after 10 seconds.
        pressure = Math.min(b.capacity(), pressure + inside * b.pressurePerUnit());
        level.m_8767_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_ + 1.2, center.f_82481_, 6 * inside, 0.6, 0.6, 0.6, 0.2);
        // breach runs on multiples of 20 ticks, so this sound plays every other second while units
        // are inside.
        if (ticks % 40 == 0) sound(center, "block1", SoundEvents.f_11668_, 0.9F, 0.6F);

        // Reaching capacity ends the invasion as a defeat, which the caller checks right after
        // this call.
        if (pressure >= b.capacity()) end("defeat");
    }

    /**
     * Teleports units that strayed beyond the leash distance back to a fresh landing point.
     */
    private void leash(InvasionConfig cfg) {
        // Runs every 15 seconds from second(); a unit at or beyond leashDistance is teleported to
        // a new random landing point and its current path is dropped.
        double max = cfg.leashDistance;
        for (java.util.UUID uuid : alive) {
            Entity e = level.m_8791_(uuid);
            if (!(e instanceof Mob mob)) continue;
            if (mob.m_20182_().m_82557_(center) < max * max) continue;
            Vec3 p = landingPoint(def.landing());
            level.m_8767_(ParticleTypes.f_123759_, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(), 10, 0.3, 0.5, 0.3, 0.02);
            mob.m_6021_(p.f_82479_, p.f_82480_, p.f_82481_);
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Adopts a mob spawned elsewhere as an invader of this invasion, so it gets the boss bar, the
     * death attribution and the cleanup at the end. Returns false when the invasion is already over
     * or the mob is dead, missing or in another level.
     */
    public boolean attach(Mob mob, String rank, boolean scale) {
        // The wave used for scaling is at least 1, so a mob adopted during preparation is scaled
        // as in the first wave.
        if (phase == Phase.ENDED || mob == null || !mob.m_6084_() || mob.m_9236_() != level) return false;
        String r = InvasionDefinition.rankOf(rank);
        // Adopted mobs use neutral health and damage factors of 1 and the rank as given; their
        // stats are applied to the living mob only when scale is true.
        PlanetPower.Stats s = PlanetPower.creature(planetLevel, 1, 1, r).times(
                def.scaling().health(Math.max(1, waveIndex + 1), defendersAtWave, coreLevel)
                        * InvasionService.config().healthMultiplier,
                def.scaling().damage(Math.max(1, waveIndex + 1), defendersAtWave)
                        * InvasionService.config().damageMultiplier);
        PlanetPower.mark(mob, body, planetLevel, "invader", r, s.rewardFactor());
        if (scale) PlanetPower.applyLive(mob, s);
        mob.getPersistentData().m_128359_(TAG, id);
        mob.m_21530_();
        arm(mob);
        alive.add(mob.m_20148_());
        seen.put(mob.m_20148_(), ChunkPos.m_151388_(mob.m_20183_()));
        // Counted as spawned, so an invasion that only ever adopted mobs can still end as a
        // victory.
        spawned++;
        if (r.equals("boss")) bosses.add(mob.m_20148_());
        // Adopted mobs also raise waveTotal, so the HUD kill ratio includes them.
        waveTotal++;
        return true;
    }

    // ── Death ─────────────────────────────────────────────────────────────

    void onUnitDeath(LivingEntity unit, ServerPlayer killer) {
        // Only deaths of units still in alive count, so a unit pruned earlier or owned by another
        // invasion adds no kill or contribution.
        seen.remove(unit.m_20148_());
        if (!alive.remove(unit.m_20148_())) return;
        bosses.remove(unit.m_20148_());
        kills++;
        // Kills without a player killer still count toward kills but give no one contribution.
        if (killer != null) contribution.merge(killer.m_20148_(), 1, Integer::sum);
    }

    // ── The end ───────────────────────────────────────────────────────────

    void end(String why) {
        // ENDED is set before any other step, so a call that reaches end again while it runs
        // returns at once.
        if (phase == Phase.ENDED) return;
        phase = Phase.ENDED;
        result = why;
        boolean victory = why.equals("victory");
        String planetName = planetName();
        List<ServerPlayer> heroes = participants();

        BigInteger tp = BigInteger.ZERO;
        if (victory) {
            InvasionDefinition.Rewards r = def.rewards();
            double mult = InvasionService.config().rewardMultiplier;
            // An auto amount comes from the planet level; a fixed amount such as 1000 with a
            // reward multiplier of 1.5 pays 1500, with the fraction cut off.
            tp = r.tp().equalsIgnoreCase("auto")
                    ? PlanetPower.tp(planetLevel, r.tpMultiplier() * mult)
                    : PlanetPower.decimal(r.tp(), BigDecimal.ZERO).multiply(BigDecimal.valueOf(mult)).toBigInteger();

            // With a configured TP command the scripts pay; otherwise the numeric API does.
            boolean scriptsPay = !InvasionService.tpCommand.isBlank();
            // Each hero's amount comes from guardedTrainingPoints, given the base TP and the
            // health of a standard boss at this planet level.
            java.math.BigDecimal bossLife = PlanetPower.creature(planetLevel, 1.0, 1.0, "boss").health();
            Map<ServerPlayer, BigInteger> paid = new HashMap<>();
            for (ServerPlayer p : heroes) {
                // When the total is zero or less the loop stops before anyone is entered in paid.
                if (tp.signum() <= 0) break;
                BigInteger heroTp = PlanetRewards.guardedTrainingPoints(
                        p, "invasion " + def.id(), bossLife, tp);
                paid.put(p, heroTp);
                if (heroTp.signum() <= 0) continue;
                // A configured TP command pays through the scripts; otherwise the points go
                // straight through the numeric API under the player's profile name.
                if (scriptsPay) InvasionService.runFor(InvasionService.tpCommand, this, p, heroTp);
                else ChampionsNumericApi.addTrainingPoints(
                        p.m_36316_().getName(), heroTp.toString());
            }

            List<ItemStack> loot = new ArrayList<>();
            for (PlanetRewardRule.Item item : r.items()) {
                // Each item is rolled once for the whole invasion; with chanceAt 0.25 about one
                // invasion in four drops it.
                if (level.f_46441_.m_188500_() >= item.chanceAt(planetLevel)) continue;
                Item type = ForgeRegistries.ITEMS.getValue(net.minecraft.resources.ResourceLocation.m_135820_(item.item()));
                if (type == null || type == Items.f_41852_) continue;
                // The count is capped at 8 full stacks, so an item with a stack size of 64 drops
                // at most 512.
                ItemStack stack = new ItemStack(type, Math.min(item.countAt(planetLevel), type.m_41459_() * 8));
                // Item NBT that cannot be parsed is ignored and the item is given without it.
                if (!item.nbt().isBlank()) try { stack.m_41751_(TagParser.m_129359_(item.nbt())); } catch (Exception ignored) {}
                loot.add(stack);
            }

            // Core invasions with storage enabled place loot in the clan's core first; only what
            // does not fit is handed out.
            List<ItemStack> left = def.core() && r.storage() ? PlanetCore.store(clanId, loot) : loot;
            // With no heroes online the leftover loot is not given out.
            if (!left.isEmpty() && !heroes.isEmpty()) {
                for (ItemStack stack : left) {
                    // Each leftover stack goes to one random hero; a copy is given so the stored
                    // list is unchanged, and what does not fit in the inventory is dropped at the
                    // player.
                    ServerPlayer p = heroes.get(level.f_46441_.m_188503_(heroes.size()));
                    ItemStack give = stack.m_41777_();
                    p.m_150109_().m_36054_(give);
                    if (!give.m_41619_()) p.m_36176_(give, false);
                }
            }

            if (clanId != null && r.rankPoints() != 0) {
                PlanetCore.rankClan(clanId, r.rankPoints(), "invasion_repelled", "");
            }

            String shortTp = PlanetPower.shortNumber(tp);
            if (def.core()) {
                for (ServerPlayer p : awayMembers()) {
                    PlanetCore.notice(p, InvasionTexts.notice("invasion_end:" + id, "success", "@dmz.invasion.victory.title",
                            "@dmz.invasion.victory.body|" + titleKey() + "|" + shortTp,
                            8, names()));
                }
            }
            // The action bar line is shown only when the API paid; a hero missing from paid is
            // shown the base amount.
            if (!scriptsPay) {
                for (ServerPlayer p : heroes) {
                    p.m_5661_(Component.m_237110_("dragonminez.planet.reward.tp",
                            PlanetPower.shortNumber(paid.getOrDefault(p, tp))).m_130940_(ChatFormatting.GOLD), true);
                }
            }
            sound(center, "confirm_menu", SoundEvents.f_12496_, 1.2F, 1.0F);
        } else if (def.core() && (why.equals("defeat") || why.equals("abandoned") || why.equals("timeout"))) {
            InvasionDefinition.Penalties pen = def.penalties();
            PlanetCore.damageCore(coreId, pen.coreDamagePercent());
            PlanetCore.miningLoss(coreId, pen.miningLossPercent());
            if (clanId != null && pen.rankPoints() != 0) {
                PlanetCore.rankClan(clanId, pen.rankPoints(), "invasion_lost", "");
            }
            for (ServerPlayer p : awayMembers()) {
                PlanetCore.notice(p, InvasionTexts.notice("invasion_end:" + id, "danger", "@dmz.invasion.defeat.title",
                        "@dmz.invasion.defeat.body|" + titleKey() + "|" + planetName, 9, names()));
            }
            sound(center, "champions_explosion_pop", SoundEvents.f_12556_, 1.0F, 0.8F);
        }

        // Units are removed before the final HUD, so it shows zero alive along with the result.
        retreat();
        hud(true);
        MinecraftForge.EVENT_BUS.post(new PlanetInvasionEvent.End(
                id, def.id(), body, def.target(), planetLevel, clanId, why, kills));
        // Every result other than victory, cancelled included, runs the defeat commands; tp stays
        // zero unless the invasion was won.
        InvasionService.runCommands(victory ? "victory" : "defeat", this, tp);
        InvasionService.finished(this);
    }

    /** Removes every remaining unit from the world and forgets the queue. */
    void retreat() {
        // Units whose entity cannot be found are not removed from the world, but they are
        // forgotten along with the rest of the tracking.
        for (java.util.UUID uuid : alive) {
            Entity e = level.m_8791_(uuid);
            if (e == null) continue;
            level.m_8767_(ParticleTypes.f_123777_, e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(), 10, 0.3, 0.6, 0.3, 0.02);
            e.m_146870_();
        }
        alive.clear();
        seen.clear();
        bosses.clear();
        waiting.clear();
    }

    // ── People ────────────────────────────────────────────────────────────

    public boolean involves(ServerPlayer p) {
        // defenders() is rebuilt on every call, so a player's involvement follows where they stand
        // at that moment.
        return p.m_20148_().equals(targetPlayer) || defenders().contains(p);
    }

    ServerPlayer player() {
        // Returns null when there is no target player or the target is offline.
        return targetPlayer == null ? null : level.m_7654_().m_6846_().m_11259_(targetPlayer);
    }

    /** Every clan member currently on the server, wherever they are. */
    List<ServerPlayer> clanOnline() {
        // Members who are offline are skipped.
        List<ServerPlayer> out = new ArrayList<>();
        for (java.util.UUID member : PlanetCore.members(clanId)) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(member);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Online members who are not in the fight and not watching the HUD; they get notices instead. */
    List<ServerPlayer> awayMembers() {
        // The HUD viewers from the last send are also removed, so players who already see the
        // fight are not sent notices as well.
        List<ServerPlayer> out = clanOnline();
        out.removeAll(defenders());
        out.removeIf(p -> viewers.contains(p.m_20148_()));
        return out;
    }

    /**
     * Who is actually standing there repelling them.
     *
     * <p>For a core invasion this is every living online member of the clan <i>on the same
     * planet</i>. Otherwise it is the target player plus every other living, non-spectating player
     * within 48 blocks of the center.</p>
     */
    List<ServerPlayer> defenders() {
        // Built fresh on every call from the players' current positions and states; nothing is
        // cached.
        List<ServerPlayer> out = new ArrayList<>();
        if (def.core()) {
            for (ServerPlayer p : clanOnline()) {
                if (p.m_9236_() != level || !p.m_6084_()) continue;
                if (!body.equals(PlanetPower.bodyOf(p))) continue;
                out.add(p);
            }
        } else {
            ServerPlayer target = player();
            if (target != null) out.add(target);
            // Nearby players joining the fight count as defenders too.
            for (ServerPlayer p : level.m_6907_()) {
                // 48 blocks is compared as a squared distance, 2304; the target is skipped here so
                // it is not added twice.
                if (p != target && p.m_6084_() && !p.m_5833_()
                        && p.m_20182_().m_82557_(center) < 48 * 48) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    private List<ServerPlayer> participants() {
        // Defenders plus anyone online who scored a kill; the linked set removes repeats and keeps
        // defenders first.
        Set<ServerPlayer> out = new LinkedHashSet<>(defenders());
        for (java.util.UUID uuid : contribution.keySet()) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(uuid);
            if (p != null) out.add(p);
        }
        return new ArrayList<>(out);
    }

    // ── HUD ───────────────────────────────────────────────────────────────

    void hud(boolean force) {
        // The HUD config switch turns off every send, including the clearing message to players
        // who left.
        if (!InvasionService.config().hud) return;
        List<ServerPlayer> now = defenders();
        JsonObject json = state();
        String encoded = json.toString();
        // lastHud is overwritten even when nothing is sent, so the next call compares against this
        // state.
        boolean changed = force || !encoded.equals(lastHud);
        lastHud = encoded;

        // Resend to newcomers unconditionally; resend to veterans only when something changed.
        Set<java.util.UUID> current = new LinkedHashSet<>();
        for (ServerPlayer p : now) {
            current.add(p.m_20148_());
            if (changed || !viewers.contains(p.m_20148_())) {
                NetworkHandler.sendToPlayer(new PlanetInvasionS2C(encoded), p);
            }
        }
        // Whoever left the fight must not keep carrying it on their screen.
        for (java.util.UUID uuid : viewers) {
            if (!current.contains(uuid)) {
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(uuid);
                // An empty payload tells the client to clear the HUD; viewers who went offline are
                // skipped.
                if (p != null) NetworkHandler.sendToPlayer(new PlanetInvasionS2C(""), p);
            }
        }
        viewers.clear();
        viewers.addAll(current);
        // After the final send at the end, no one is kept as a viewer, so awayMembers once again
        // includes everyone not defending.
        if (phase == Phase.ENDED) viewers.clear();
    }

    JsonObject state() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("title", def.name());
        if (!def.names().isEmpty()) {
            JsonObject n = new JsonObject();
            def.names().forEach(n::addProperty);
            o.add("names", n);
        }
        o.addProperty("target", def.target());
        o.addProperty("phase", phase.name());
        o.addProperty("level", planetLevel);
        o.addProperty("wave", Math.max(0, waveIndex + 1));
        o.addProperty("waves", def.waves().size());
        // Units still queued for the alive cap are counted as alive, so the HUD does not read zero
        // while some are still waiting.
        o.addProperty("alive", alive.size() + waiting.size());
        o.addProperty("waveTotal", waveTotal);
        o.addProperty("kills", kills);
        // Seconds are rounded up: timer 21 shows 2 and timer 20 shows 1; in other phases the timer
        // reads 0.
        o.addProperty("timer", phase == Phase.PREPARE || phase == Phase.PAUSE ? (timer + 19) / 20 : 0);
        // Whole seconds left of the time limit, clamped at 0; with a 600-second limit at tick 1250
        // it shows 600 - 62 = 538.
        o.addProperty("timeLeft", Math.max(0, def.timeLimitSeconds() - ticks / 20));
        if (def.core()) {
            o.addProperty("pressure", pressure);
            o.addProperty("capacity", def.breach().capacity());
        }
        if (!bosses.isEmpty()) {
            // Only the first boss in insertion order is shown; it is skipped when it is not loaded
            // or not a living entity.
            Entity e = level.m_8791_(bosses.iterator().next());
            if (e instanceof LivingEntity boss) {
                o.addProperty("boss", boss.m_5446_().getString());
                // The client reads this as a 0..1 fraction; without an exact maximum the vanilla
                // health is used, and a non-finite result becomes 0.
                java.math.BigDecimal max = com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(boss);
                java.math.BigDecimal cur = com.dragonminez.common.numeric.ChampionsExactHealthService.current(boss);
                // With an exact current of 50 and maximum of 200 the fraction is 0.25; the vanilla
                // ratio divides by at least 1 to avoid dividing by zero.
                double frac = max.signum() > 0
                        ? cur.doubleValue() / max.doubleValue()
                        : boss.m_21223_() / Math.max(1F, boss.m_21233_());
                o.addProperty("bossHealth", Math.max(0, Math.min(1, Double.isFinite(frac) ? frac : 0)));
                // The bossBar flag is added only for Fauna bosses whose species is marked as
                // chief.
                if (boss instanceof FaunaEntity fauna && fauna.especie().chefe) {
                    o.addProperty("bossBar", true);
                }
            }
        }
        if (result != null) o.addProperty("result", result);
        return o;
    }

    // ── World helpers ─────────────────────────────────────────────────────

    /**
     * Finds where the fleet can drop: a random loaded spot of this body around the center whose
     * surface is not a fluid. Falls back to 8 blocks east of the center.
     */
    private Vec3 landingPoint(InvasionDefinition.Landing l) {
        // Each try picks a random angle and a distance in [minDistance, maxDistance), and rejects
        // spots in unloaded chunks, spots outside this body, and surfaces too near the world
        // bottom or on a fluid.
        for (int attempt = 0; attempt < 24; attempt++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2;
            double d = l.minDistance() + level.f_46441_.m_188500_() * (l.maxDistance() - l.minDistance());
            int x = (int) Math.floor(center.f_82479_ + Math.cos(a) * d);
            int z = (int) Math.floor(center.f_82481_ + Math.sin(a) * d);
            if (!level.m_7232_(x >> 4, z >> 4) || !body.equals(PlanetPower.bodyAt(
                    level.m_46472_().m_135782_().toString(), new BlockPos(x, (int) center.f_82480_, z)))) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (y <= level.m_141937_() + 1) continue;
            if (!level.m_6425_(new BlockPos(x, y - 1, z)).m_76178_()) continue;
            // The point is centred on the block so pods and units sit in the middle of it.
            return new Vec3(x + 0.5, y, z + 0.5);
        }
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(center.f_82479_) + 8, (int) Math.floor(center.f_82481_));
        // After 24 failed tries, the fallback point uses the surface height 8 blocks east of the
        // center, even if that spot is a fluid or outside this body.
        return new Vec3(center.f_82479_ + 8, y, center.f_82481_);
    }

    private void beacons() {
        // A wide red dust cloud 30 blocks above the center, spread 10 blocks sideways and 6
        // vertically, marks the target during the last seconds of preparation.
        level.m_8767_(new DustParticleOptions(new Vector3f(1f, 0.3f, 0.2f), 2.5f),
                center.f_82479_, center.f_82480_ + 30, center.f_82481_, 20, 10, 6, 10, 0);
    }

    private void sound(Vec3 at, String dmz, net.minecraft.sounds.SoundEvent fallback, float volume, float pitch) {
        // Looks up the named sound in the dragonminez namespace and plays the vanilla fallback
        // when it is not registered.
        net.minecraft.sounds.SoundEvent s = ForgeRegistries.SOUND_EVENTS.getValue(
                new net.minecraft.resources.ResourceLocation("dragonminez", dmz));
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                s != null ? s : fallback, net.minecraft.sounds.SoundSource.HOSTILE, volume, pitch);
    }

    String title() {
        return InvasionService.plainTitle(def.name());
    }

    private String titleKey() {
        return "@dmz.invasion.name." + def.id();
    }

    /**
     * Translation map for notices, keyed by titleKey; the four languages are always present in the
     * same order.
     */
    private java.util.Map<String, java.util.Map<String, String>> names() {
        java.util.Map<String, String> v = new java.util.LinkedHashMap<>();
        for (String lang : new String[]{"pt_br", "en_us", "es_es", "fr_fr"}) {
            // Definitions without translations fall back to the plain title in every language.
            v.put(lang, def.names().isEmpty() ? title() : def.name(lang));
        }
        return java.util.Map.of(titleKey(), v);
    }

    /**
     * Uses the cosmos display name when the body is known and the raw body id otherwise.
     */
    String planetName() {
        CosmosBodyDefinition b = ChampionsCosmosService.definition(body);
        return b == null ? body : CosmosPlanetNames.of(b);
    }

    /**
     * Text starting with @ is a translation key, with the @ stripped; anything else is shown as
     * written.
     */
    static MutableComponent text(String raw) {
        return raw.startsWith("@") ? Component.m_237115_(raw.substring(1)) : Component.m_237113_(raw);
    }

    /**
     * The HUD state plus ids for admin listings; missing clan, core or player ids become empty
     * strings.
     */
    public JsonObject describe() {
        JsonObject o = state();
        o.addProperty("definition", def.id());
        o.addProperty("planet", body);
        o.addProperty("clan", clanId == null ? "" : clanId.toString());
        o.addProperty("core", coreId == null ? "" : coreId.toString());
        o.addProperty("player", targetPlayer == null ? "" : targetPlayer.toString());
        return o;
    }

    /**
     * wave is the 1-based wave number, used to scale the unit's stats when it finally spawns.
     */
    private record Order(InvasionDefinition.Unit unit, int wave) {}

    /**
     * ticks counts down to impact and is set to -1 once the pod has landed and handed its units to
     * the waiting queue.
     */
    private static final class Pod {
        Vec3 pos;
        int ticks;
        final Deque<Order> units = new ArrayDeque<>();
        Pod(Vec3 pos, int ticks) { this.pos = pos; this.ticks = ticks; }
    }
}
