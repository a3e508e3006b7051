/*
 * Tracks melee hitstun on the server and stops stunned or no-attack entities from starting melee.
 * Committed melee damage, either from vanillaCommitted or from a direct call to committed, is
 * filtered and turned into a base stun length from the attacker's cadence. That length is fed to
 * the victim's CombatStaggerState, and a positive result interrupts a player's actions and is sent
 * to clients as a FightSceneS2C. The attack and exact listeners cancel melee from any entity that
 * blocksOffense reports, and block records blocks so that same-tick damage counts as blocked.
 * Three static UUID maps, timed by ChampionsCombatClock, are pruned at the end of each server tick
 * and cleared on death, logout, dimension change and server stop.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.combat.furia.FuriaService;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.npc.rhythm.NpcFightRhythm;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.TickHandler;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsStagger {
    /**
     * EVENT and EVENT_SEM_ATACAR are the event codes placed in FightSceneS2C, so hitstun syncs
     * from sync can be told apart from no-attack syncs sent by semAtacar.
     */
    public static final int EVENT = 10;
    /**
     * Persistent-data keys holding the f_19797_ value up to which the m_5776_ branches of
     * blocksDash and semAtacar report a stun or a no-attack window.
     */
    public static final String CLIENT_UNTIL = "ChampionsStaggerClientUntil";
    public static final String CLIENT_REACTION_UNTIL = "ChampionsReactionClientUntil";
    public static final int EVENT_SEM_ATACAR = 11;
    public static final String CLIENT_NO_ATTACK_UNTIL = "ChampionsNoAttackClientUntil";
    /**
     * Per-entity stagger state keyed by the m_20148_ UUID; it is created on the first qualifying
     * hit and dropped by tick once expired.
     */
    private static final Map<UUID, CombatStaggerState> STATES = new HashMap<>();
    /**
     * UUID to the clock tick at which the no-attack window ends; an entry equal to the current
     * tick already counts as over.
     */
    private static final Map<UUID, Long> SEM_ATACAR = new HashMap<>();
    /**
     * UUID to the clock tick of the last uncanceled block, read by vanillaCommitted to mark
     * same-tick damage as blocked.
     */
    private static final Map<UUID, Long> BLOCKED = new HashMap<>();

    private ChampionsStagger() {}

    /**
     * All timing here comes from ChampionsCombatClock.ticks(), so stored ticks from different
     * entities compare on one scale.
     */
    private static long now(LivingEntity user) {
        return ChampionsCombatClock.ticks();
    }

    public static boolean blocksOffense(LivingEntity entity) {
        return blocksDash(entity) || semAtacar(entity);
    }

    /**
     * Entities that cannot act, or are downed, are blocked whatever m_5776_ returns; past that
     * check the stored CLIENT_UNTIL value is used when m_5776_ is true, and the server stagger
     * state otherwise.
     */
    public static boolean blocksDash(LivingEntity entity) {
        if (entity == null) return false;
        if (!ChampionsCombatEligibility.canAct(entity) || ChampionsCombatEligibility.blocksDownedOffense(entity)) return true;
        if (entity.m_9236_().m_5776_()) return entity.f_19797_ < entity.getPersistentData().m_128454_(CLIENT_UNTIL);
        CombatStaggerState state = STATES.get(entity.m_20148_());
        return state != null && state.active(now(entity));
    }

    public static boolean semAtacar(LivingEntity alvo) {
        if (alvo == null) return false;
        if (alvo.m_9236_().m_5776_()) return alvo.f_19797_ < alvo.getPersistentData().m_128454_(CLIENT_NO_ATTACK_UNTIL);
        Long ate = SEM_ATACAR.get(alvo.m_20148_());
        return ate != null && ate > now(alvo);
    }

    /**
     * Windows only ever grow: merge with Math::max keeps the later end, so an end at 120, now 100
     * and ticks 10 leaves 120. A player also loses any melee stagger action, heavy attack and
     * charging technique.
     */
    public static void semAtacar(LivingEntity alvo, int ticks) {
        if (alvo == null || ticks <= 0 || alvo.m_9236_().m_5776_()) return;
        SEM_ATACAR.merge(alvo.m_20148_(), now(alvo) + ticks, Math::max);
        if (alvo instanceof ServerPlayer player) {
            ChampionsMeleeAuthority.interruptStagger(player);
            HeavyAttack.interruptStagger(player);
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(given -> {
                StatsData data = (StatsData) given;
                if (data.getTechniques().isTechniqueCharging() || data.getTechniques().isTechniqueChargeActive()) {
                    TickHandler.cancelTechniqueCharge(player);
                }
            });
        }
        // The packet carries the time left after the merge, so the example above sends 20 ticks,
        // not 10.
        long horaAte = SEM_ATACAR.get(alvo.m_20148_());
        FightNet.send(new FightSceneS2C(1, UUID.randomUUID(),
                EVENT_SEM_ATACAR, alvo.m_19879_(), alvo.m_19879_(), (int) Math.max(0, horaAte - now(alvo)), 0, 0,
                alvo.m_20182_(), alvo.m_146908_()), alvo, null);
    }

    public static boolean resistsControl(LivingEntity user) {
        if (user == null || user.m_9236_().m_5776_()) return false;
        CombatStaggerState state = STATES.get(user.m_20148_());
        // Precedence groups this as (state present and resistant) OR armored, so an armored NPC
        // resists even with no stagger state.
        return state != null && state.resistant(now(user)) || NpcFightRhythm.armored(user);
    }

    /**
     * Melee requires the direct entity to be a LivingEntity that is also the causing entity, with
     * the damage carrying one of the three listed types.
     */
    private static boolean melee(DamageSource source) {
        return source != null && source.m_7640_() instanceof LivingEntity
                && source.m_7640_() == source.m_7639_()
                && (source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_)
                || source.m_276093_(DamageTypes.f_268511_));
    }

    /**
     * Any listed guard returns before stagger state is created, so blocked, parried, self or
     * non-positive hits never start a chain.
     */
    public static void committed(LivingEntity attacker, LivingEntity victim, BigDecimal exactDamage,
                                 DamageSource source, boolean blocked, boolean parried) {
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!config.staggerEnabled() || attacker == null || victim == null || attacker == victim
                || victim.m_9236_().m_5776_() || !victim.m_6084_() || blocked || parried
                || exactDamage == null || exactDamage.signum() <= 0 || !melee(source)
                || ChampionsCombatCoordinator.isBusy(victim.m_20148_())
                || ChampionsCinematicService.isActive(victim)
                || ArmasServico.dono(victim)
                || PveCleave.lightHit(victim)
                || NpcFightRhythm.armored(victim)) return;

        CombatStaggerState state = STATES.computeIfAbsent(victim.m_20148_(), ignored -> new CombatStaggerState());
        // Players take their cadence from the capped attack cooldown and NPCs from their fight
        // rhythm.
        int cadence = attacker instanceof Player player
                ? MeleeCadence.ticks(PlayerAttackHelper.getAttackCooldownTicksCapped(player))
                : NpcFightRhythm.cadence(attacker);
        // Cadence plus 2, clamped between 6 and staggerMaxHitTicks: cadence 10 with a max of 20
        // gives 12, while cadence 2 gives 6.
        int base = Math.max(6, Math.min(config.staggerMaxHitTicks(), cadence + 2));
        base = FuriaService.hitstun(attacker, base, config.staggerMaxHitTicks());
        // state.hit applies the chain limits; 0 means no new stun and a positive value is the stun
        // length in ticks.
        int duration = state.hit(now(victim), base, config.staggerMaxHits(),
                config.staggerMaxChainTicks(), config.staggerEscapeGraceTicks());
        if (duration == 0) return;
        // Duracao negativa indica que a vitima escapou do hitstun.
        if (duration < 0) {
            NpcFightRhythm.onHitstunEscape(victim);
            HitReactions.release(victim);
            sync(victim, 0);
            return;
        }

        // The same interruption as semAtacar, so a stunned player cannot keep a stagger action or
        // a technique charge running.
        if (victim instanceof ServerPlayer player) {
            ChampionsMeleeAuthority.interruptStagger(player);
            HeavyAttack.interruptStagger(player);
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(given -> {
                StatsData data = (StatsData) given;
                if (data.getTechniques().isTechniqueCharging() || data.getTechniques().isTechniqueChargeActive()) {
                    TickHandler.cancelTechniqueCharge(player);
                }
            });
        }
        // The NPC rhythm gets the absolute end tick, while the client packet gets the relative
        // duration.
        NpcFightRhythm.onHitstun(victim, now(victim) + duration);
        sync(victim, duration);
    }

    /**
     * Grants escape grace through the stored state and sends a zero-duration sync; an entity with
     * no state is left untouched.
     */
    public static void escaped(LivingEntity user) {
        if (user == null || user.m_9236_().m_5776_()) return;
        CombatStaggerState state = STATES.get(user.m_20148_());
        if (state == null) return;
        state.escape(now(user), ConfigManager.getCombatConfig().getChampionsCombat().staggerEscapeGraceTicks());
        sync(user, 0);
    }

    private static void sync(LivingEntity user, int duration) {
        FightNet.send(new FightSceneS2C(1, UUID.randomUUID(), EVENT, user.m_19879_(), user.m_19879_(), duration,
                0, 0, user.m_20182_(), user.m_146908_()), user, null);
    }

    /**
     * HIGHEST priority cancels melee from a blocked attacker ahead of lower-priority listeners;
     * the cast holds because melee requires the direct and causing entity to be the same
     * LivingEntity.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        if (melee(event.getSource()) && blocksOffense((LivingEntity) event.getSource().m_7639_())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void exact(ChampionsExactDamageEvent event) {
        if (melee(event.source()) && blocksOffense(event.attacker())) event.setCanceled(true);
    }

    /**
     * LOWEST priority together with the isCanceled check means only blocks that survived every
     * other listener are recorded, and a parry also runs escaped for the victim.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void block(DMZEvent.PlayerBlockEvent event) {
        if (event.isCanceled()) return;
        BLOCKED.put(event.getVictim().m_20148_(), now(event.getVictim()));
        if (event.isParry()) escaped(event.getVictim());
    }

    /**
     * Adapts vanilla float damage to committed, skipping victims for which
     * ChampionsExactHealthService.isExact is true. Blocked is true only when the block was
     * recorded on this same clock tick, and parried is always false here.
     */
    public static void vanillaCommitted(LivingEntity victim, DamageSource source, float committedDamage) {
        if (victim.m_9236_().m_5776_() || !Float.isFinite(committedDamage)
                || committedDamage <= 0F || ChampionsExactHealthService.isExact(victim)) return;
        if (!melee(source)) return;
        LivingEntity attacker = (LivingEntity) source.m_7639_();
        long now = now(victim);
        committed(attacker, victim, BigDecimal.valueOf(committedDamage), source,
                BLOCKED.getOrDefault(victim.m_20148_(), -1L) == now, false);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // BLOCKED keeps entries equal to now, so a block and damage on the same tick still match;
        // SEM_ATACAR drops entries at now, in line with the strict check in semAtacar.
        if (event.phase != TickEvent.Phase.END) return;
        long now = ChampionsCombatClock.ticks();
        STATES.values().removeIf(state -> state.expired(now));
        BLOCKED.values().removeIf(at -> at < now);
        SEM_ATACAR.values().removeIf(at -> at <= now);
    }

    /**
     * Death and logout drop both stun state and no-attack windows, while BLOCKED entries are left
     * to tick pruning.
     */
    @SubscribeEvent public static void death(LivingDeathEvent event) {
        STATES.remove(event.getEntity().m_20148_());
        SEM_ATACAR.remove(event.getEntity().m_20148_());
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
        SEM_ATACAR.remove(event.getEntity().m_20148_());
    }
    /**
     * A dimension change also sends a zero-duration sync for the entity.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        STATES.remove(event.getEntity().m_20148_());
        SEM_ATACAR.remove(event.getEntity().m_20148_());
        sync(event.getEntity(), 0);
    }
    /**
     * The maps are static, so all three are emptied when the server stops.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        STATES.clear();
        BLOCKED.clear();
        SEM_ATACAR.clear();
    }
}
