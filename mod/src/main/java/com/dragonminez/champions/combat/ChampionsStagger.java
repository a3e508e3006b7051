/*
 * Tracks server-side melee hitstun ("stagger"), attack locks and charge locks for each living
 * entity, keyed by UUID and timed with the shared combat clock. Confirmed melee damage enters
 * through committed or vanillaCommitted, which feeds CombatStaggerState and sends the resulting
 * duration to clients as a scene event. Client code answers the same queries (blocksDash,
 * semAtacar, carregando) by comparing the entity's tick counter against mirrored end ticks in
 * persistent data. Two highest-priority attack listeners cancel melee from any attacker that
 * blocksOffense reports as locked. A server tick purges expired entries, and death, logout,
 * dimension change and server stop drop per-entity state.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
import com.dragonminez.champions.bosses.multidao.BossCortes;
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

/**
 * All state lives in static maps with no synchronization, so every mutation here happens from
 * event handlers and server-side calls; clients only read the mirrored NBT keys.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsStagger {
    /** Tipo de evento de cena do stagger. */
    public static final int EVENT = 10;
    /** Espelho cliente do fim do stagger. */
    public static final String CLIENT_UNTIL = "ChampionsStaggerClientUntil";
    /** Espelho cliente do fim da reação. */
    public static final String CLIENT_REACTION_UNTIL = "ChampionsReactionClientUntil";
    /** Tipo de evento de cena da trava de ataque. */
    public static final int EVENT_SEM_ATACAR = 11;
    /** Espelho cliente da trava de ataque. */
    public static final String CLIENT_NO_ATTACK_UNTIL = "ChampionsNoAttackClientUntil";
    /** Espelho cliente da trava de carga. */
    public static final String CLIENT_CARGA_UNTIL = "ChampionsCargaClientUntil";

    /** Trava de carga por jogador. */
    private static final TravaCarga CARGA = new TravaCarga();

    /**
     * Created lazily on the first applied hit in committed; removed once expired in tick, or on
     * death, logout or dimension change.
     */
    private static final Map<UUID, CombatStaggerState> STATES = new HashMap<>();
    /**
     * Holds the absolute combat-clock tick at which the entity's own attack lock ends, kept
     * separate from the DONO lock so each can be released independently.
     */
    private static final Map<UUID, Long> SEM_ATACAR = new HashMap<>();
    /**
     * A second attack lock set by travarDono; semAtacar treats the entity as locked while either
     * this or SEM_ATACAR is running.
     */
    private static final TravaDono DONO = new TravaDono();
    /** Tick do último bloqueio de cada vítima. */
    private static final Map<UUID, Long> BLOCKED = new HashMap<>();

    private ChampionsStagger() {
    }

    /** Relógio de combate compartilhado. */
    private static long now(LivingEntity entity) {
        // The entity is not consulted: every stored tick uses the same global combat clock, so
        // values from different maps and entities compare directly.
        return ChampionsCombatClock.ticks();
    }

    /** Ataque ofensivo bloqueado por stagger, trava de ataque ou carga. */
    public static boolean blocksOffense(LivingEntity entity) {
        // The attack and exact listeners use this to cancel melee, so any one of the three locks
        // is enough to stop a swing.
        return blocksDash(entity) || semAtacar(entity) || carregando(entity);
    }

    /** Carga ativa; no servidor é o estado travado; no cliente o espelho sincronizado. */
    public static boolean carregando(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        if (entity.m_9236_().m_5776_()) {
            return entity.f_19797_ < entity.getPersistentData().m_128454_(CLIENT_CARGA_UNTIL);
        }
        // The emptiness check skips the per-player lookup when no one holds a charge lock.
        return !CARGA.vazia() && CARGA.ativa(entity.m_20148_(), now(entity));
    }

    /** Só a carga bloqueia; sem stagger e sem trava de ataque. */
    public static boolean soCarga(LivingEntity entity) {
        return carregando(entity) && !blocksDash(entity) && !semAtacar(entity);
    }

    /** Liga/desliga a trava de carga. */
    public static boolean travarCarga(ServerPlayer player, boolean travar) {
        if (player == null) {
            return false;
        }
        // Releasing reports whatever CARGA.soltar returns; nothing is interrupted on release.
        if (!travar) {
            return CARGA.soltar(player.m_20148_(), now(player));
        }
        // If the lock cannot be renewed, the method returns before interrupting anything, so a
        // refused charge leaves ongoing attacks untouched.
        if (!CARGA.renovar(player.m_20148_(), now(player))) {
            return false;
        }
        // Interrompe golpes em andamento e cancela a carga de técnica.
        ChampionsMeleeAuthority.interruptStagger(player);
        HeavyAttack.interruptStagger(player);
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            if (data.getTechniques().isTechniqueCharging() || data.getTechniques().isTechniqueChargeActive()) {
                TickHandler.cancelTechniqueCharge(player);
            }
        });
        return true;
    }

    /** Dash/esquiva exigem corpo livre: apto a agir e sem stagger ativo. */
    public static boolean blocksDash(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        // An entity that cannot act, or is downed, counts as blocked even with no stagger state at
        // all.
        if (!ChampionsCombatEligibility.canAct(entity)
                || ChampionsCombatEligibility.blocksDownedOffense(entity)) {
            return true;
        }
        if (entity.m_9236_().m_5776_()) {
            return entity.f_19797_ < entity.getPersistentData().m_128454_(CLIENT_UNTIL);
        }
        CombatStaggerState state = STATES.get(entity.m_20148_());
        // No state means no stagger; a state past its active window also reads as free.
        return state != null && state.active(now(entity));
    }

    /** Trava de ataque ativa, própria ou do Dono. */
    public static boolean semAtacar(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        if (entity.m_9236_().m_5776_()) {
            return entity.f_19797_ < entity.getPersistentData().m_128454_(CLIENT_NO_ATTACK_UNTIL);
        }
        Long until = SEM_ATACAR.get(entity.m_20148_());
        // Either lock is enough: the entity's own end tick still in the future, or time remaining
        // on the Dono lock.
        return (until != null && until > now(entity))
                || DONO.falta(entity.m_20148_(), now(entity)) > 0L;
    }

    /** Estende a trava de ataque por {@code duracao} ticks e avisa os clientes. */
    public static void semAtacar(LivingEntity entity, int duracao) {
        // Only the server extends locks; a zero or negative duration is ignored rather than
        // clearing anything.
        if (entity == null || duracao <= 0 || entity.m_9236_().m_5776_()) {
            return;
        }
        // Merging with max keeps the longer lock. Example: with an end of 120 and a call at tick
        // 100 for 10 ticks, max(120, 110) leaves 120.
        SEM_ATACAR.merge(entity.m_20148_(), now(entity) + duracao, Math::max);
        if (entity instanceof ServerPlayer player) {
            ChampionsMeleeAuthority.interruptStagger(player);
            HeavyAttack.interruptStagger(player);
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
                if (data.getTechniques().isTechniqueCharging() || data.getTechniques().isTechniqueChargeActive()) {
                    TickHandler.cancelTechniqueCharge(player);
                }
            });
        }
        avisarSemAtacar(entity);
    }

    /** Envia aos clientes o tempo restante da trava de ataque. */
    private static void avisarSemAtacar(LivingEntity entity) {
        // The value sent is the remaining time that DONO.faltaDasDuas computes from the Dono lock
        // and the entity's own end tick, which may be absent if only the Dono lock exists.
        FightNet.send(new FightSceneS2C(1, UUID.randomUUID(),
                EVENT_SEM_ATACAR, entity.m_19879_(), entity.m_19879_(),
                DONO.faltaDasDuas(entity.m_20148_(), SEM_ATACAR.get(entity.m_20148_()), now(entity)),
                0, 0, entity.m_20182_(), entity.m_146908_()), entity, null);
    }

    /** Trava o ataque do jogador pelo Dono por {@code duracao} ticks. */
    public static void travarDono(ServerPlayer player, int duracao) {
        if (player == null || duracao <= 0) {
            return;
        }
        // Same interruption sequence as the charge and attack locks, so a Dono lock also cancels
        // melee, heavy attacks and technique charging.
        DONO.travar(player.m_20148_(), now(player), duracao);
        ChampionsMeleeAuthority.interruptStagger(player);
        HeavyAttack.interruptStagger(player);
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            if (data.getTechniques().isTechniqueCharging() || data.getTechniques().isTechniqueChargeActive()) {
                TickHandler.cancelTechniqueCharge(player);
            }
        });
        avisarSemAtacar(player);
    }

    /** Libera a trava do Dono; só avisa se o jogador ainda estiver conectado. */
    public static void soltarDono(ServerPlayer player) {
        if (player == null) return;
        DONO.soltar(player.m_20148_(), now(player));
        if (!player.m_9232_()) {
            avisarSemAtacar(player);
        }
    }

    /** Resiste a controle durante a resistência do stagger ou com armadura. */
    public static boolean resistsControl(LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) {
            return false;
        }
        CombatStaggerState state = STATES.get(entity.m_20148_());
        // Armored NPCs resist control even while they have no stagger state.
        return (state != null && state.resistant(now(entity))) || NpcFightRhythm.armored(entity);
    }

    /**
     * Counts only damage whose direct entity is a LivingEntity that is also the causing entity,
     * and whose type is one of the three listed damage types.
     */
    private static boolean melee(DamageSource source) {
        // Só golpes diretos: projéteis têm fonte direta diferente do causador.
        return source != null && source.m_7640_() instanceof LivingEntity
                && source.m_7640_() == source.m_7639_()
                && (source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(DamageTypes.f_268566_)
                || source.m_276093_(DamageTypes.f_268511_));
    }

    /** Janela acrescida apenas após dano confirmado. */
    public static void committed(LivingEntity atacante, LivingEntity alvo, BigDecimal dano, DamageSource ds,
            boolean bloqueado, boolean parry) {
        // Any of these conditions drops the hit without touching state: a disabled feature,
        // self-hits, a client side, a dead target, blocks or parries, non-positive damage,
        // non-melee sources, and targets that are protected, busy, in a cinematic or armored.
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!config.staggerEnabled() || atacante == null || alvo == null || atacante == alvo
                || alvo.m_9236_().m_5776_() || !alvo.m_6084_() || bloqueado || parry
                || dano == null || dano.signum() <= 0 || !melee(ds) || BossCortes.semHitstun(alvo)
                || BossImunidade.bloqueia(alvo, BossImunidadeRegras.Tipo.REACAO, atacante)
                || ChampionsCombatCoordinator.isBusy(alvo.m_20148_())
                || ChampionsCinematicService.isActive(alvo)
                || ArmasServico.dono(alvo)
                || PveCleave.lightHit(alvo)
                || NpcFightRhythm.armored(alvo)) {
            return;
        }

        // State is created only after every guard passes, so ignored hits never leave entries
        // behind.
        CombatStaggerState state = STATES.computeIfAbsent(alvo.m_20148_(), id -> new CombatStaggerState());
        int cadence = atacante instanceof Player player
                ? MeleeCadence.ticks(PlayerAttackHelper.getAttackCooldownTicksCapped(player))
                : NpcFightRhythm.cadence(atacante);
        // Hitstun por golpe segue a cadência do atacante, limitado ao teto; a Fúria ajusta o valor.
        int perHit = Math.max(6, Math.min(config.staggerMaxHitTicks(), cadence + 2));
        perHit = FuriaService.hitstun(atacante, perHit, config.staggerMaxHitTicks());
        // The result has three cases: 0 means nothing was applied, a negative value means the
        // target escaped the chain, and a positive value is the number of hitstun ticks applied.
        int aplicado = state.hit(now(alvo), perHit,
                config.staggerMaxHits(), config.staggerMaxChainTicks(),
                config.staggerEscapeGraceTicks());
        if (aplicado == 0) {
            return;
        }
        if (aplicado < 0) {
            // O alvo escapou do hitstun: libera a reação.
            NpcFightRhythm.onHitstunEscape(alvo);
            HitReactions.release(alvo);
            sync(alvo, 0);
            return;
        }
        if (alvo instanceof ServerPlayer player) {
            // O stagger interrompe golpes em andamento e a carga de técnica do alvo.
            ChampionsMeleeAuthority.interruptStagger(player);
            HeavyAttack.interruptStagger(player);
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
                if (data.getTechniques().isTechniqueCharging() || data.getTechniques().isTechniqueChargeActive()) {
                    TickHandler.cancelTechniqueCharge(player);
                }
            });
        }
        // The NPC rhythm receives the absolute end tick, while clients receive the relative
        // duration through sync.
        NpcFightRhythm.onHitstun(alvo, now(alvo) + aplicado);
        sync(alvo, aplicado);
    }

    /** Encerra o hitstun ao escapar, com a carência de escape configurada. */
    public static void escaped(LivingEntity cedente) {
        if (cedente == null || cedente.m_9236_().m_5776_()) {
            return;
        }
        CombatStaggerState state = STATES.get(cedente.m_20148_());
        if (state == null) {
            return;
        }
        // Only entities that already have stagger state can escape; the grace window comes from
        // the current config.
        state.escape(now(cedente),
                ConfigManager.getCombatConfig().getChampionsCombat().staggerEscapeGraceTicks());
        sync(cedente, 0);
    }

    /**
     * Sends a stagger scene event that names the entity as both participants and carries the tick
     * count; 0 tells clients to clear the stagger mirror.
     */
    private static void sync(LivingEntity entity, int ticks) {
        FightNet.send(new FightSceneS2C(1, UUID.randomUUID(), EVENT,
                        entity.m_19879_(), entity.m_19879_(), ticks, 0, 0,
                        entity.m_20182_(), entity.m_146908_()),
                entity, null);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        // The cast holds because melee has already required the causing entity to be the same
        // LivingEntity as the direct one.
        if (melee(event.getSource()) && blocksOffense((LivingEntity) event.getSource().m_7639_())) {
            // Cancela o ataque antes de qualquer dano ou knockback.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void exact(ChampionsExactDamageEvent event) {
        // The exact-damage path applies the same lock check, so exact-health hits are cancelled
        // just like vanilla ones.
        if (melee(event.source()) && blocksOffense(event.attacker())) {
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST priority records only blocks that no earlier handler cancelled; a parry also ends the
     * victim's hitstun at once.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void block(DMZEvent.PlayerBlockEvent event) {
        if (!event.isCanceled()) {
            BLOCKED.put(event.getVictim().m_20148_(), now(event.getVictim()));
            if (event.isParry()) {
                escaped(event.getVictim());
            }
        }
    }

    /** Encaminha hits vanilla confirmados para o stagger. */
    public static void vanillaCommitted(LivingEntity victim, DamageSource ds, float applied) {
        if (victim.m_9236_().m_5776_() || !Float.isFinite(applied) || applied <= 0.0F
                || ChampionsExactHealthService.isExact(victim) || !melee(ds)) {
            return;
        }
        // A hit counts as blocked only if a block was recorded on this exact tick. Example: a
        // block at 50 matches a hit at 50 but not one at 51.
        boolean bloqueado = BLOCKED.getOrDefault(victim.m_20148_(), -1L) == now(victim);
        committed((LivingEntity) ds.m_7639_(), victim, BigDecimal.valueOf(applied), ds, bloqueado, false);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        long now = ChampionsCombatClock.ticks();
        // Expired entries go at the end of each server tick; BLOCKED keeps only entries from the
        // current tick, which is all the same-tick match in vanillaCommitted needs.
        STATES.values().removeIf(state -> state.expired(now));
        BLOCKED.values().removeIf(tick -> tick < now);
        SEM_ATACAR.values().removeIf(until -> until <= now);
        CARGA.vencer(now);
        DONO.vencer(now);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // BLOCKED is not cleared here; the per-tick purge removes it on the next tick.
        STATES.remove(event.getEntity().m_20148_());
        SEM_ATACAR.remove(event.getEntity().m_20148_());
        CARGA.esquecer(event.getEntity().m_20148_());
        DONO.esquecer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
        SEM_ATACAR.remove(event.getEntity().m_20148_());
        CARGA.esquecer(event.getEntity().m_20148_());
        DONO.esquecer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        STATES.remove(event.getEntity().m_20148_());
        SEM_ATACAR.remove(event.getEntity().m_20148_());
        CARGA.esquecer(event.getEntity().m_20148_());
        DONO.esquecer(event.getEntity().m_20148_());
        // After clearing state, a zero-tick sync removes any stagger still mirrored on the client
        // from the previous dimension.
        sync(event.getEntity(), 0);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Every map and lock is emptied so no entry survives into the next server start in the
        // same process.
        STATES.clear();
        BLOCKED.clear();
        SEM_ATACAR.clear();
        CARGA.limpar();
        DONO.limpar();
    }
}
