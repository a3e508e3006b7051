/*
 * Turns melee hits on server entities into a numbered stream of reaction events, sent as
 * FightSceneS2C packets through FightNet. During damage and guard events, hits go into GOLPES and
 * guard outcomes into GUARDA. At the end of each server tick, onServerTick resolves each fresh hit
 * into a parry, a hit reaction or a launch. Per-entity Estado records hold a launch (Voo), a lying
 * phase (Deitado) and a recovery (Recuperacao). andar advances these every tick, and bateu
 * resolves them when FightLanding reports a wall, ceiling, ground or teleport impact. Query
 * methods expose the phases to other code, and the cleanup handlers restore saved gravity flags
 * before dropping state.
 */
package com.dragonminez.champions.fight.reactions;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.artefatos.ArtefatosCombate;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatApproach;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.FightLanding;
import com.dragonminez.champions.fight.FightMotionHandoff;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.npc.rhythm.NpcFightRhythm;
import com.dragonminez.champions.transformation.TransformationPresentationService;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.combat.util.Player_DMZ;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.KnockbackFlightS2C;
import com.dragonminez.common.numeric.ChampionsAirborneStun;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.combat.KnockbackHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Runs hit, launch, wall, landing and get-up from one cinematic reaction stream. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class HitReactions {

    /**
     * Event codes written into the event field of every packet built by enviar; HIT through FIM_E
     * take the values 0 to 9. The same HIT, LANCADO_E and PAREDE_E constants are handed to
     * LinhagemServico.reacao and ArtefatosCombate.reacao together with the force.
     */
    public static final int HIT = 0;
    public static final int LANCADO_E = 1;
    public static final int PAREDE_E = 2;
    public static final int QUIQUE_E = 3;
    public static final int CHAO_E = 4;
    public static final int LEVANTA_E = 5;
    public static final int RECUPERA_E = 6;
    public static final int APARADO = 7;
    public static final int IMPACTO_E = 8;
    public static final int FIM_E = 9;
    public static final int DE_OUTRA_CENA = 8;
    /** Kind values for {@link #IMPACTO_E}. */
    public static final int IMPACTO_COSTAS = 0;
    public static final int IMPACTO_PEITO = 1;

    private HitReactions() {}

    /** Hits recorded this tick, keyed by victim. */
    private static final Map<UUID, Golpe> GOLPES = new HashMap<>();
    /** Guard outcome seen this tick, keyed by victim. */
    private static final Map<UUID, DMZEvent.PlayerBlockEvent> GUARDA =
            new HashMap<>();
    /**
     * Per-entity reaction state that survives across ticks, unlike GOLPES, GUARDA and MINIMO,
     * which are emptied at the end of each server tick. andar removes an entry after a long idle
     * period, and the death, logout, dimension and stop handlers remove it directly.
     */
    private static final Map<UUID, Estado> ESTADOS = new HashMap<>();
    /** Server tick until which an entity shows no hit reactions. */
    private static final Map<UUID, Long> SILENCIO = new HashMap<>();
    /** Minimum reaction force for this tick's hit. */
    private static final Map<UUID, Integer> MINIMO = new HashMap<>();

    /** Suppresses hit reactions for the given number of server ticks. */
    public static void suppress(final LivingEntity entity, final int ticks) {
        // Stores an absolute deadline rather than a duration. silencio compares with <=, so
        // suppress(e, 5) at server tick 1000 blocks reactions up to and including tick 1005. An
        // entity whose m_20194_ returns null is ignored.
        if (entity != null && entity.m_20194_() != null)
            SILENCIO.put(entity.m_20148_(),
                    (long) entity.m_20194_().m_129921_() + ticks);
    }

    /** Drops all reaction state and ends the scene. */
    public static void release(final LivingEntity entity) {
        if (entity == null) return;
        FightMotionHandoff.releaseTail(entity);
        GOLPES.remove(entity.m_20148_());
        GUARDA.remove(entity.m_20148_());
        MINIMO.remove(entity.m_20148_());
        // Only an existing Estado gets a FIM_E packet. The Estado object itself is kept, not
        // removed, so later events continue the same session UUID and serial, and andar drops it
        // once it has been idle long enough.
        final var st = ESTADOS.get(entity.m_20148_());
        if (st != null) {
            soltarRecuperacao(entity, st);
            soltarParede(entity, st.voo);
            st.voo = null;
            st.deitado = null;
            st.voltaAte = -1L;
            st.ocupadoAte = -1L;
            // The attacker is null here, so enviar reuses the last remembered attacker id for this
            // state.
            enviar(entity, null, st, FIM_E, 0, 0, entity.m_20182_(),
                    entity.m_146908_());
        }
        FightLanding.forget(entity);
    }

    /** Ends an active recovery motion and closes the scene. */
    public static void cancelRecovery(final LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) return;
        final var estado = ESTADOS.get(entity.m_20148_());
        if (estado == null || estado.recuperacao == null) return;
        soltarRecuperacao(entity, estado);
        // Resetting the busy deadline makes downed() report false right away, because no launch or
        // lying phase remains either.
        estado.ocupadoAte = -1L;
        enviar(entity, null, estado, FIM_E, 0, 0,
                entity.m_20182_(), entity.m_146908_());
    }

    /** Starts the short cinematic recovery out of a launch. */
    public static void recovered(final LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) return;
        FightMotionHandoff.releaseTail(entity);
        final var st = ESTADOS.computeIfAbsent(
                entity.m_20148_(), ignored -> new Estado());
        soltarRecuperacao(entity, st);
        soltarParede(entity, st.voo);
        st.voo = null;
        st.deitado = null;
        st.voltaAte = -1L;
        FightLanding.forget(entity);
        // Busy for 9 clock ticks, the same length andarRecuperacao uses. The deadline is set again
        // when the first recovery step starts timing.
        st.ocupadoAte = agora(entity) + 9L;
        // The Recuperacao constructor snapshots the current m_20068_ flag before the next line
        // forces m_20242_(true). soltarRecuperacao restores that snapshot, so building it after
        // the flag change would leave the entity without its original setting.
        st.recuperacao = new Recuperacao(entity, entity.f_20883_);
        entity.m_20242_(true);
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19864_ = true;
        entity.f_19812_ = true;
        enviar(entity, null, st, RECUPERA_E, 0, 0,
                entity.m_20182_(), st.recuperacao.yaw);
        // A player's client gets a zero knockback vector, so no launch motion carries into the
        // recovery.
        if (entity instanceof ServerPlayer player)
            NetworkHandler.sendToPlayer(new KnockbackFlightS2C(
                    0.0D, 0.0D, 0.0D), player);
        LinhagemServico.levantou(entity, true);
    }


    /** Server-chosen ballistic launch for the entire impact sequence. */
    public static void launch(final LivingEntity victim,
                              final LivingEntity attacker,
                              final Vec3 velocity) {
        if (victim == null || velocity == null
                || !(victim.m_9236_() instanceof ServerLevel level)) return;
        // Ineligible pairs and victims that ChampionsStagger says resist control are left
        // untouched, with no state created.
        if (!ChampionsCombatEligibility.canImpact(attacker, victim)) return;
        if (ChampionsStagger.resistsControl(victim)) return;
        FightMotionHandoff.releaseTail(victim);
        if (victim instanceof ServerPlayer player)
            TransformationPresentationService.interrupt(player);
        ChampionsAirborneStun.cancel(victim);
        final long now = agora(victim);
        final Estado st = ESTADOS.computeIfAbsent(
                victim.m_20148_(), k -> new Estado());
        soltarRecuperacao(victim, st);
        // The world velocity is turned into the body frame (forward, vertical, left), and lance
        // reduces it to a category from 0 to 5.
        final double[] q = noQuadro(velocity, victim.f_20883_);
        final int lance = lance(q[0], q[1], q[2]);
        if (ReactionExits.spike(lance)) derrubarDoVoo(victim);
        KnockbackHelper.apply(victim, velocity);
        // The previous launch's saved gravity flag must be restored before st.voo is replaced;
        // otherwise the flag stored on the old Voo would be lost.
        soltarParede(victim, st.voo);
        st.voo = new Voo(now, tick(victim), lance, voando(victim),
                victim.m_20182_());
        st.deitado = null;
        st.ultT = now;
        // Records this as a force-2 reaction so reagir drops a plain HIT arriving within the next
        // 6 clock ticks.
        st.ultForca = 2;
        // Horizontal heading of the launch as atan2(-x, z): velocity (0, 0, 1) gives 0 degrees and
        // (1, 0, 0) gives -90 degrees.
        final float yawVoo = (float) Math.toDegrees(
                Math.atan2(-velocity.f_82479_, velocity.f_82481_));
        // Elevation angle of the velocity in degrees; straight up gives 90 and level flight gives
        // 0. It is sent as pitch + 90, so the range 0 to 180 stays non-negative.
        final int pitch = (int) Math.round(Math.toDegrees(Math.atan2(
                velocity.f_82480_, Math.hypot(
                        velocity.f_82479_, velocity.f_82481_))));
        // The value is the category plus 8 (8 to 13), while reagir sends the bare category (0 to
        // 5), so the two launch paths carry disjoint values.
        enviar(victim, attacker, st, LANCADO_E, lance + 8, pitch + 90,
                victim.m_20182_(), yawVoo);
        // Registers bateu as the callback that receives this launch's impacts from FightLanding.
        FightLanding.watch(level, victim, 80L, 2, HitReactions::bateu);
    }

    /** Marks a client get-up request; the server still decides when it happens. */
    public static void getUpRequested(final LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) return;
        final Estado st = ESTADOS.get(entity.m_20148_());
        // Only records the request. ReactionExits.getUp in andar still decides on which tick the
        // get-up happens.
        if (st != null && st.deitado != null) st.deitado.pedido = true;
    }

    /** Takes a flying saga NPC out of flight. */
    private static void derrubarDoVoo(final LivingEntity victim) {
        // Players are never changed here; only a DBSagasEntity that is currently flying has its
        // flight flags cleared.
        if (victim instanceof Player) return;
        if (victim instanceof DBSagasEntity saga && saga.isFlying()) {
            saga.setFlying(false);
            saga.setFlyingFast(false);
            saga.m_20242_(false);
        }
    }

    /** Sends a short impact reaction of the given kind. */
    public static void impact(final LivingEntity victim,
                              final LivingEntity attacker,
                              final int kind) {
        if (victim == null || victim.m_9236_().m_5776_()) return;
        if (!ChampionsCombatEligibility.canImpact(attacker, victim)) return;
        final Estado st = ESTADOS.computeIfAbsent(
                victim.m_20148_(), k -> new Estado());
        // Refreshing ultT means a reagir call within the next 2 clock ticks is dropped by its
        // minimum-gap check.
        st.ultT = agora(victim);
        enviar(victim, attacker, st, IMPACTO_E, kind, 0,
                victim.m_20182_(), victim.f_20883_);
    }

    /** Records a hit whose guard outcome is already known. */
    @SubscribeEvent(
            priority = EventPriority.LOWEST,
            receiveCanceled = true)
    public static void onHurt(final LivingHurtEvent event) {
        final LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        // Only runs when a non-canceled guard outcome was recorded for this victim this tick.
        // Unguarded hits reach recordHit through onCommitted or vanillaCommitted instead.
        if (guardResult(victim.m_20148_()) == null) return;
        recordHit(victim, event.getSource(), event.getAmount());
    }

    @SubscribeEvent
    public static void onCommitted(final ChampionsDamageCommittedEvent event) {
        // Null, zero or negative committed amounts are ignored; larger values are clamped into
        // float range by toFloatSaturated.
        if (event.getAmount() == null || event.getAmount().signum() <= 0) return;
        recordHit(event.getTarget(), event.getSource(),
                ExactNumericPolicy.toFloatSaturated(event.getAmount()));
    }

    public static void vanillaCommitted(final LivingEntity victim,
                                        final DamageSource source,
                                        final float damage) {
        // Victims that ChampionsExactHealthService marks as exact are skipped here, as is
        // non-positive damage.
        if (ChampionsExactHealthService.isExact(victim) || damage <= 0.0F) return;
        recordHit(victim, source, damage);
    }

    private static void recordHit(final LivingEntity victim,
                                  final DamageSource src,
                                  final float damage) {
        if (victim == null || src == null
                || victim.m_9236_().m_5776_()) return;
        // Both entities reported by the source must be the same living entity, and it must not be
        // the victim itself.
        if (!(src.m_7640_() instanceof LivingEntity attacker)
                || src.m_7639_() != attacker || attacker == victim) return;
        // Only the three listed damage types count as a melee hit for reactions.
        if (!src.m_276093_(DamageTypes.f_268464_)
                && !src.m_276093_(DamageTypes.f_268566_)
                && !src.m_276093_(DamageTypes.f_268511_))
            return;
        if (!ChampionsCombatEligibility.canTarget(attacker, victim)) return;
        // One Golpe per victim per tick: a later hit in the same tick overwrites the earlier one,
        // so only the last hit is classified. The attacker is kept as a numeric id and looked up
        // again at the end of the tick.
        GOLPES.put(victim.m_20148_(), new Golpe(attacker.m_19879_(),
                clipeDoAtaque(attacker), damage, tick(victim)));
    }

    /** A knocked-down non-player cannot attack. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDownedAttack(final LivingAttackEvent event) {
        final DamageSource src = event.getSource();
        // Only direct attacks by non-player entities are checked, so a downed player can still
        // attack.
        if (!(src.m_7639_() instanceof LivingEntity a)
                || a instanceof Player || src.m_7640_() != a) return;
        if (downed(a)) event.setCanceled(true);
    }

    /** Runs last so the recorded guard outcome is final. */
    @SubscribeEvent(
            priority = EventPriority.LOWEST,
            receiveCanceled = true)
    public static void onBlock(final DMZEvent.PlayerBlockEvent event) {
        // receiveCanceled lets a cancellation that happens after an earlier recording remove the
        // stale outcome instead of leaving it in GUARDA.
        if (event.isCanceled()
                || !ChampionsCombatEligibility.canTarget(
                        event.getAttacker(), event.getVictim())) {
            GUARDA.remove(event.getVictim().m_20148_());
            return;
        }
        GUARDA.put(event.getVictim().m_20148_(), event);
    }

    /**
     * Three results: null when no event was recorded or it was canceled, TRUE for a parry, FALSE
     * for a plain block.
     */
    private static Boolean guardResult(final UUID victim) {
        final var event = GUARDA.get(victim);
        return event == null || event.isCanceled() ? null
                : event.isParry();
    }

    /**
     * Prefers the player's current attack animation, then the NPC rhythm clip. Any
     * RuntimeException or missing value yields an empty string, which zona treats as no clip.
     */
    private static String clipeDoAtaque(final LivingEntity attacker) {
        try {
            if (attacker instanceof Player_DMZ dmz) {
                final AttackHand hand = dmz.getCurrentAttack();
                if (hand != null && hand.attack() != null
                        && hand.attack().animation() != null)
                    return hand.attack().animation();
            }
            final String npc = NpcFightRhythm.clipOf(attacker);
            return npc == null ? "" : npc;
        } catch (final RuntimeException e) { return ""; }
    }

    // ===== tick server: classifica hits, anima voos e deitados =====
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        // Runs once per tick in the END phase, after this tick's damage and guard events have
        // filled GOLPES and GUARDA.
        if (event.phase != TickEvent.Phase.END) return;
        final MinecraftServer server = event.getServer();
        if (!GOLPES.isEmpty()) {
            // Iterates over a copy of the entries. The identity check on the next line skips any
            // entry whose value no longer matches the live map.
            for (var e : new ArrayList<>(GOLPES.entrySet())) {
                if (GOLPES.get(e.getKey()) != e.getValue()) continue;
                final LivingEntity victim = achar(server, e.getKey());
                if (victim == null || !victim.m_6084_()) continue;
                final Golpe g = e.getValue();
                // Hits recorded more than one server tick ago are skipped. Both sides come from
                // tick(), so they share the same clock.
                if (tick(victim) - g.tick() > 1L) continue;
                final Entity at =
                        victim.m_9236_().m_6815_(g.attackerId());
                if (!(at instanceof LivingEntity attacker)
                        || !ChampionsCombatEligibility.canTarget(
                                attacker, victim)) continue;
                final Boolean guarda = guardResult(e.getKey());
                // A silenced or externally controlled victim gets no reaction at all, and this
                // includes the parry reaction on the attacker.
                if (silencio(victim) || externo(victim)) continue;
                // A parry reverses the reaction: the attacker gets APARADO and the victim gets
                // nothing.
                if (Boolean.TRUE.equals(guarda)) {
                    aparado(attacker, victim);
                    continue;
                }
                // guarda is FALSE here when a plain block was recorded, so the last argument is
                // true only for a block that was not a parry.
                reagir((ServerLevel) victim.m_9236_(),
                        victim, attacker, g, guarda != null);
            }
            // GOLPES, GUARDA and MINIMO are cleared on every tick, so a guard outcome or minimum
            // force never carries over to a hit on a later tick.
            GOLPES.clear();
        }
        GUARDA.clear();
        MINIMO.clear();
        if (!ESTADOS.isEmpty()) andar(server);
        // Suppression entries are pruned only once their deadline is more than 200 server ticks in
        // the past.
        if (!SILENCIO.isEmpty())
            SILENCIO.values().removeIf(t -> t < server.m_129921_()
                    - 200L);
    }

    private static void reagir(final ServerLevel level,
                               final LivingEntity victim,
                               final LivingEntity attacker,
                               final Golpe g,
                               final boolean bloqueou) {
        // Timing windows here use ChampionsCombatClock through agora, not the server tick used for
        // hit freshness.
        final long now = agora(victim);
        final Estado st = ESTADOS.computeIfAbsent(
                victim.m_20148_(), k -> new Estado());
        // Reactions closer than 2 clock ticks apart are dropped before the sequence counter
        // changes.
        if (now - st.ultT < 2L) return;
        // Hits 14 or fewer clock ticks apart extend the sequence. With hits at 100, 110 and 120,
        // seqN becomes 1, 2 and 3, because the first hit compares against seqT = -99. A gap of 15
        // resets it to 1.
        st.seqN = (now - st.seqT) <= 14L ? st.seqN + 1 : 1;
        st.seqT = now;
        final double ang = angulo(victim, attacker);
        final int zona = zona(ang, g.clip(), st.seqN);
        // For NPCs this takes the larger of motion and per-tick displacement; the result feeds
        // both the strength test and the launch category.
        final Vec3 v = velocidade(victim, st.voo);
        final double[] q = noQuadro(v, victim.f_20883_);
        // Strong when body-frame horizontal speed is above 0.8, upward speed is above 0.6, or
        // downward speed is below -0.7. For example, q = (0.5, 0, 0.7) has a horizontal speed of
        // about 0.86 and counts as strong.
        final boolean forte = Math.hypot(q[0], q[2]) > 0.8 || q[1] > 0.6 || q[1] < -0.7;
        final boolean voando = voando(victim);

        int forca;
        // The value from m_21233_ is floored at 1.0, so the damage ratio below never divides by
        // zero or by a fraction.
        final float vida = Math.max(1.0F, victim.m_21233_());
        // Force 3 (blocked) applies only while the victim is neither launched nor lying; a block
        // during those phases falls through to the other rules.
        if (bloqueou && st.voo == null && st.deitado == null) {
            forca = 3;                                             // bloqueou
        } else if (forte && !(voando && st.voo == null && v.m_82553_() < 1.5)) {
            forca = 2;                                             // forte -> lanca ao ar
        } else if ((g.damage() / vida) >= 0.06 || st.seqN >= 4 || forte) {
            forca = 1;                                             // recuo
        } else {
            forca = 0;                                             // normal
        }

        // The minimum from minimumMedia only lifts a force of 0; it never lowers a stronger
        // result.
        final Integer minimo = MINIMO.remove(victim.m_20148_());
        if (minimo != null && forca == 0) forca = minimo;
        // Both integrations may rewrite the force. A negative result drops the reaction before any
        // state is updated.
        forca = LinhagemServico.reacao(victim, attacker, forca, HIT, LANCADO_E, PAREDE_E);
        forca = ArtefatosCombate.reacao(victim, attacker, forca, HIT, LANCADO_E, PAREDE_E);
        if (forca < 0) return;

        // Control-resistant victims are reduced to a plain HIT, but a recorded block keeps its
        // force.
        if (!bloqueou && ChampionsStagger.resistsControl(victim)) {
            forca = HIT;
        }
        // A plain HIT within 6 clock ticks of a recoil or launch (ultForca 1 or 2) is dropped.
        // After a block (3), a plain hit, or no earlier reaction (-1), it still plays.
        if (forca == HIT && st.ultForca >= 0 && st.ultForca != HIT
                && st.ultForca != 3 && now - st.ultT < 6L) {
            return;
        }
        // cancelRecovery zeroes velocity through soltarRecuperacao, so the motion from this hit is
        // saved first and written back afterwards.
        if (st.recuperacao != null) {
            final Vec3 incomingMotion = victim.m_20184_();
            cancelRecovery(victim);
            victim.m_20256_(incomingMotion);
        }
        // The weapons integration may take over the hit or drop its force.
        if (forca != 3) {
            // Blocks (force 3) skip ArmasCompat. A result of 1 consumes the hit: the state is
            // updated but no packet is sent. A result of 0 downgrades the reaction to a plain HIT.
            final int armas = ArmasCompat.acertoDoMod(
                    victim, attacker,
                    forca == 2 ? 2
                            : forca == 1 ? 1 : 0);
            if (armas == 1) {
                st.ultT = now;
                st.ultForca = forca;
                return;
            }
            if (armas == 0) forca = HIT;
        }
        st.ultT = now;
        st.ultForca = forca;
        // Body state sent along with the hit: 0 standing, 1 launched, 2 lying.
        final int estado = st.voo != null ? 1 : st.deitado != null ? 2 : 0;
        final boolean noAr = !victim.m_20096_() || voando;
        // extra packs bits 0-1 with the force, bit 2 with airborne, and bits 3-4 with the state.
        // Force 2, airborne and launched gives 2 | 4 | 8 = 14.
        enviar(victim, attacker, st, HIT, zona,
                forca | (noAr ? 4 : 0) | (estado << 3),
                victim.m_20182_(), victim.f_20883_);
        // Only a launch (force 2) continues to start a trajectory; every other force ends with the
        // single HIT packet.
        if (forca != 2) return;

        ChampionsAirborneStun.cancel(victim);
        // Reuses the body-frame velocity computed before the integrations ran, so the category
        // matches the strength test.
        final int lance = lance(q[0], q[1], q[2]);
        soltarParede(victim, st.voo);
        if (ReactionExits.spike(lance)) derrubarDoVoo(victim);
        st.voo = new Voo(now, tick(victim), lance, voando, victim.m_20182_());
        st.deitado = null;
        final float yawVoo = (float) Math.toDegrees(
                Math.atan2(-v.f_82479_, v.f_82481_));
        final int pitch = (int) Math.round(Math.toDegrees(
                Math.atan2(v.f_82480_, Math.hypot(v.f_82479_, v.f_82481_))));
        enviar(victim, attacker, st, LANCADO_E, lance, pitch + 90,
                victim.m_20182_(), yawVoo);
        // From here the launch is resolved through bateu, as in launch().
        FightLanding.watch(level, victim, 80L, 2, HitReactions::bateu);
    }

    /** O atacante aparado recebe a reação de aparo. */
    private static void aparado(LivingEntity attacker, final LivingEntity defender) {
        // An attacker that is silenced or under external control gets no parry reaction.
        if (silencio(attacker) || externo(attacker)) return;
        final Estado st = ESTADOS.computeIfAbsent(
                attacker.m_20148_(), k -> new Estado());
        // An active recovery is cut short while keeping the attacker's current motion, the same
        // way reagir handles it.
        if (st.recuperacao != null) {
            final Vec3 incomingMotion = attacker.m_20184_();
            cancelRecovery(attacker);
            attacker.m_20256_(incomingMotion);
        }
        st.ultT = agora(attacker);
        // ultForca is set to 1, so reagir drops a plain HIT on this attacker for the next 6 clock
        // ticks.
        st.ultForca = LANCADO_E;
        enviar(attacker, defender, st, APARADO, 0, 1,
                attacker.m_20182_(), attacker.f_20883_);
    }

    /** Servidor decide o impacto; o cliente só toca aquilo que foi informado. */
    private static boolean bateu(final ServerLevel level,
                                 final LivingEntity e,
                                 final FightLanding.Impact imp) {
        final Estado st = ESTADOS.get(e.m_20148_());
        // Returns false when there is no launch, as the teleport and final-landing paths also do.
        // Wall, ceiling and bounce return true and leave st.voo in place.
        if (st == null || st.voo == null) return false;
        final Voo voo = st.voo;
        final long now = agora(e);
        switch (imp.kind()) {
            case TELEPORT:
                // A teleport during a launch ends the whole scene through release, which sends
                // FIM_E.
                release(e);
                return false;
            case WALL:
                // Impacts slower than 0.55 and any second wall hit in the same flight are ignored,
                // and the flight continues.
                if (imp.speed() < 0.55 || voo.parede >= 0L) return true;
                voo.parede = now;                 // só um lance de parede por voo
                // The body is held against the wall for 4 clock ticks; andar ends the hold once
                // ReactionExits.wallHoldOver agrees.
                voo.preso = now + 4L;
                voo.normal = imp.normal();
                // Only non-players have their m_20068_ flag saved in the Voo and forced on;
                // soltarParede restores it when the hold ends or the flight stops.
                if (!(e instanceof Player)) {
                    voo.semGravidade = e.m_20068_();
                    e.m_20242_(true);
                }
                parar(e);
                final float yaw = (float) Math.toDegrees(Math.atan2(
                        -imp.normal().f_82479_, imp.normal().f_82481_));
                // Strength is the speed times 10, rounded and capped at 60: 2.3 gives 23 and 7.0
                // gives 60. The yaw faces along the wall normal, using the same atan2 form as the
                // launch heading.
                enviar(e, null, st, PAREDE_E, (int) Math.min(60,
                                Math.round(imp.speed() * 10)), 0,
                        imp.pos(), yaw);
                LinhagemServico.impactoCorpo(e, true);
                return true;
            case CEILING:
                // Teto não encerra o voo.
                return true;
            default:
                break;
        }
        final Vec3 v = imp.velocity();
        // The first downward impact of at least 0.9, with no wall hit in this flight, bounces
        // once. Horizontal speed is kept at 40% and upward speed is min(0.7, 0.45 + 0.1 * speed),
        // so speed 1.5 gives 0.6 and speed 3 reaches the 0.7 cap.
        if (!voo.quicou && voo.parede < 0L && -v.f_82480_ >= 0.9) {
            // 1º chão forte = quique.
            voo.quicou = true;
            e.m_20334_(v.f_82479_ * 0.4,
                    Math.min(0.7, 0.45 + 0.1 * imp.speed()),
                    v.f_82481_ * 0.4);
            e.f_19864_ = true;
            enviar(e, null, st, QUIQUE_E, (int) Math.min(60,
                    Math.round(imp.speed() * 10)), 0, imp.pos(), e.f_20883_);
            LinhagemServico.impactoCorpo(e, false);
            return true;
        }
        // A landing within 12 clock ticks after a wall hit counts as coming off the wall.
        final boolean deParede = voo.parede >= 0L && now - voo.parede <= 12;
        final boolean atordoado = e.m_21023_(MainEffects.STUN.get());
        // 0 = de pé após a parede, 1 = pouso leve, 2 = deitado
        final int queda = !atordoado
                && ((!(imp.speed() >= 0.5) && !voo.quicou) || deParede)
                ? (deParede ? 0 : 1) : 2;
        soltarParede(e, voo);
        st.voo = null;
        // Lying opens a 30-tick window for ReactionExits.getUp. The standing outcomes instead mark
        // the entity busy for 8 ticks after a wall or 16 after a soft landing.
        if (queda == 2) st.deitado =
                new Deitado(now, now + 30L, e.m_20182_());
        else st.ocupadoAte = now + (queda == 0 ? 8 : 16);
        if (queda == 2) parar(e);
        enviar(e, null, st, CHAO_E, queda,
                (int) Math.min(60, Math.round(imp.speed() * 10)),
                imp.pos(), e.f_20883_);
        // A standing wall landing skips the body-impact notification that the other two outcomes
        // send.
        if (queda != 0) LinhagemServico.impactoCorpo(e, false);
        return false;
    }

    private static void andar(final MinecraftServer server) {
        final Iterator<Map.Entry<UUID, Estado>> it =
                ESTADOS.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<UUID, Estado> en = it.next();
            final Estado st = en.getValue();
            final LivingEntity e = achar(server, en.getKey());
            // Missing or dead entities are dropped through the iterator. Their flags are restored
            // only if the entity could still be found.
            if (e == null || !e.m_6084_()) {
                if (e != null) {
                    soltarRecuperacao(e, st);
                    soltarParede(e, st.voo);
                }
                it.remove();
                continue;
            }
            final long now = agora(e);
            if (st.voo != null) {
                final Voo voo = st.voo;
                final Vec3 pos = e.m_20182_();
                // Actual movement since the last tick, measured with CombatGeometry.point from the
                // previous position; it feeds the recovery speed test.
                final Vec3 desloc =
                        CombatGeometry.point(e, voo.antes, pos)
                                .m_82546_(voo.antes);
                voo.antes = pos;
                // During a wall hold, velocity is zeroed every tick. When the hold ends, gravity
                // comes back and the body is pushed off along the wall normal at 0.05.
                if (voo.preso >= 0L) {
                    if (!ReactionExits.wallHoldOver(now, voo.preso)) {
                        parar(e);
                    } else {
                        // Desgruda do muro e devolve a gravidade.
                        soltarParede(e, voo);
                        voo.preso = -1L;
                        e.m_20256_(voo.normal.m_82490_(0.05));
                        e.f_19864_ = true;
                    }
                } else {
                    final boolean voa = voando(e);
                    // Remembers that flight was switched on mid-launch by an entity that was not
                    // flying when launched.
                    if (voa && !voo.voava) voo.ligouVoo = true;
                    // Converts displacement into a per-client-tick speed using
                    // ChampionsCombatClock.steps(), with separate handling for players.
                    final double vel = ReactionExits.perClientTick(
                            desloc.m_82553_(),
                            ChampionsCombatClock.steps(), e instanceof Player);
                    // Automatic recovery needs both ReactionExits.autoRecovers and alto, which
                    // checks the bounding box moved 0.4 down. recovered also clears the launch.
                    if (ReactionExits.autoRecovers(voo.cai, now - voo.giro,
                                    e.m_20096_(), voa, vel, voo.ligouVoo, true)
                            && alto(e)) {
                        recovered(e);
                    } else if (ReactionExits.flightExpired(now - voo.desde,
                            tick(e) - voo.desdeTick, e instanceof Player)) {
                        soltarParede(e, voo);
                        st.voo = null;
                        // Flight window over: end the scene without a
                        // synthetic ground impact.
                        FightLanding.forget(e);
                        enviar(e, null, st, FIM_E, 0, 0,
                                pos, e.f_20883_);
                    } else if (!FightLanding.watched(e)
                            && e.m_9236_() instanceof ServerLevel level) {
                        FightLanding.watch(level, e, 80L, 0, HitReactions::bateu);
                    }
                }
            }
            if (st.recuperacao != null) andarRecuperacao(e, st, now);
            if (st.deitado != null) {
                final Deitado d = st.deitado;
                final boolean atordoado =
                        e.m_21023_(MainEffects.STUN.get());
                // The lying anchor follows the body for its first 10 ticks while it settles, then
                // stays fixed. Moving more than 0.12 horizontally or rising more than 0.3 from it
                // counts as moving.
                if (now - d.desde < 10L) d.onde = e.m_20182_();
                final Vec3 m = CombatGeometry.point(
                        e, d.onde, e.m_20182_()).m_82546_(d.onde);
                final boolean moveu =
                        Math.hypot(m.f_82479_, m.f_82481_) > 0.12
                                || m.f_82480_ > 0.3;
                // getUp returns -1 to stay down, 1 for the quick get-up and any other value for
                // the slow one.
                final int levanta = ReactionExits.getUp(now, d.desde,
                        d.ate, moveu, d.pedido, atordoado);
                if (levanta != -1) {
                    final boolean ligeiro = levanta == 1;
                    st.deitado = null;
                    // The quick get-up is busy for ceil(8.75) = 9 ticks and the slow one for 14.
                    // The combat grace from the config then extends voltaAte past that.
                    st.ocupadoAte = now + (ligeiro
                            ? (int) Math.ceil(8.75) : 14);
                    st.voltaAte = st.ocupadoAte
                            + ConfigManager.getCombatConfig()
                            .getGetUpCombatGraceTicks();
                    enviar(e, null, st, LEVANTA_E, ligeiro ? 1 : 0, 0,
                            e.m_20182_(), e.f_20883_);
                    LinhagemServico.levantou(e, false);
                }
            }
            // An entry is removed only when it is fully idle: no launch or lying phase, both
            // deadlines passed, and more than 200 clock ticks since the last reaction.
            if (st.voo == null && st.deitado == null
                    && now >= st.ocupadoAte && now >= st.voltaAte
                    && now - st.ultT > 200L) it.remove();
        }
    }

    private static void andarRecuperacao(final LivingEntity entity,
                                         final Estado st,
                                         final long now) {
        final Recuperacao recovery = st.recuperacao;
        if (recovery == null) return;
        // Timing starts on the first step rather than in recovered, and the busy deadline is
        // re-anchored to that start.
        if (recovery.desde < 0L) {
            recovery.desde = now;
            st.ocupadoAte = now + 9L;
        }
        // The recovery ends after 9 ticks, when the entity dies, or when m_20159_ reports true.
        if (now - recovery.desde >= 9L
                || !entity.m_6084_() || entity.m_20159_()) {
            soltarRecuperacao(entity, st);
            return;
        }
        final long idade = now - recovery.desde;
        // Players take the step for their current age. NPCs take the span from the last completed
        // age up to age + 1, and feito records that progress.
        final RecoveryMotion.Step step = entity instanceof Player
                ? RecoveryMotion.step(recovery.yaw, idade)
                : RecoveryMotion.span(recovery.yaw, recovery.feito,
                idade + 1L);
        recovery.feito = idade + 1L;
        final Vec3 velocity = new Vec3(step.x(), 0.0D, step.z());
        // Once a sweep fails, the recovery stays blocked for its remaining ticks and velocity
        // remains zero.
        if (!recovery.bloqueada && !ChampionsCombatApproach.sweepClear(
                (ServerLevel) entity.m_9236_(), entity, velocity))
            recovery.bloqueada = true;
        entity.m_20242_(true);
        entity.m_20256_(recovery.bloqueada ? Vec3.f_82478_ : velocity);
        entity.f_19864_ = true;
        entity.f_19812_ = true;
        // No fall damage builds up during the recovery.
        entity.f_19789_ = 0.0F;
        // A player's client gets the server motion each tick as a knockback vector, matching the
        // server-driven recovery.
        if (entity instanceof ServerPlayer player) {
            final Vec3 motion = entity.m_20184_();
            NetworkHandler.sendToPlayer(new KnockbackFlightS2C(
                    motion.f_82479_, motion.f_82480_,
                    motion.f_82481_), player);
        }
    }

    /**
     * Doing nothing when no recovery exists lets every cleanup path call this unconditionally.
     */
    private static void soltarRecuperacao(final LivingEntity entity,
                                          final Estado st) {
        if (st.recuperacao == null) return;
        entity.m_20242_(st.recuperacao.semGravidade);
        st.recuperacao = null;
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19864_ = true;
        entity.f_19812_ = true;
    }

    // ===== geometria =====

    /**
     * Ângulo do agressor no referencial do corpo da vítima:
     * 0 = frente, 180 = costas, +90 = esquerda, -90 = direita.
     */
    static double angulo(final LivingEntity victim,
                         final LivingEntity attacker) {
        // The forward axis is (-sin, cos) and the left axis is (cos, sin); the angle is atan2 of
        // the attacker offset projected onto left and forward. At yaw 0, an attacker at dz = -1
        // gives atan2(0, -1) = 180.
        final double yaw = Math.toRadians(victim.f_20883_);
        final double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        final double lx = Math.cos(yaw), lz = Math.sin(yaw);
        final Vec3 relative =
                CosmosEntityGeometry.delta(victim, attacker);
        final double dx = relative.f_82479_;
        final double dz = relative.f_82481_;
        return Math.toDegrees(Math.atan2(dx * lx + dz * lz, dx * fx + dz * fz));
    }

    /** Velocidade no referencial do corpo: frente-trás, cima-baixo, esquerda-direita. */
    static double[] noQuadro(final Vec3 v, final float bodyYaw) {
        // Uses the same axes as angulo and returns {forward, vertical, left}. At yaw 0, v = (0, 0,
        // 1) gives {1, 0, 0}.
        final double yaw = Math.toRadians(bodyYaw);
        final double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        final double lx = Math.cos(yaw), lz = Math.sin(yaw);
        return new double[] {
                v.f_82479_ * fx + v.f_82481_ * fz, v.f_82480_,
                v.f_82479_ * lx + v.f_82481_ * lz};
    }

    /**
     * Zona de impacto: 2 = costas (≥130°), 3/4 = lados (>50°); na frente, o
     * clipe do ataque escolhe a zona se casar, senão alterna 1/0 pela sequência.
     */
    static int zona(final double ang, final String clipe,
                    final int attackUp) {
        // Folds the angle into the range from -180 to below 180: 200 becomes (740 % 360) - 180 =
        // -160, which falls into the back zone.
        final double a = (ang + 540) % 360 - 180;
        final boolean baixo = Math.abs(a) >= 130;
        if (baixo) return 2;
        final boolean silhueta = Math.abs(a) > 50;
        if (silhueta) return a > 0 ? 3 : 4;
        if (clipe != null && !clipe.isEmpty()) {
            // The patterns are tried in order and the first match decides the zone; with no match,
            // odd sequence counts give 1 and even counts give 0.
            for (int i = 0; i < ReactionTimelines.ZONA_RE.length; i++)
                if (ReactionTimelines.ZONA_RE[i].matcher(clipe).find())
                    return ReactionTimelines.ZONA_RE_ZONA[i];
        }
        return attackUp % 2 == 1 ? 1 : 0;
    }

    /**
     * Tipo de deslocamento: 4 subida, 5 queda, 3/2 lateral, 0/1 trás/frente.
     * A vertical domina a horizontal, e o lateral só ganha se for maior
     * que o frente-trás.
     */
    static int lance(final double vF, final double vS,
                     final double vE) {
        // With vF 0.2, vS 0.9 and vE 0.1, h is about 0.22 and the result is 4. With vS -0.8 and h
        // 0.9, 0.8 > 0.72 gives 5. When |vE| equals |vF|, forward or back wins.
        final double h = Math.hypot(vF, vE);
        if (vS > 0.6 && vS > h) return 4;       // subida forte
        if (vS < -0.7 && -vS > h * 0.8) return 5; // queda
        if (Math.abs(vE) > Math.abs(vF)) return vE > 0 ? 3 : 2;
        return vF < 0 ? 0 : 1;
    }

    /** Para NPCs usa o deslocamento do tick quando for maior que o motion. */
    private static Vec3 velocidade(final LivingEntity e,
                                              final Voo voo) {
        final Vec3 dm = e.m_20184_();
        if (e instanceof Player) return dm;
        // Displacement is the current coordinates minus the three stored fields and is only used
        // when it is longer than the motion vector.
        final Vec3 desloc = new Vec3(e.m_20185_() - e.f_19854_,
                e.m_20186_() - e.f_19855_, e.m_20189_() - e.f_19856_);
        return desloc.m_82556_() > dm.m_82556_() ? desloc : dm;
    }

    public static boolean flying(final LivingEntity e) {
        return voando(e);
    }

    /** Raises this tick's weakest reaction to a recoil. */
    public static void minimumMedia(final LivingEntity victim) {
        // The entry is cleared at the end of the tick, so it only affects a hit classified on that
        // same tick.
        if (victim != null) MINIMO.put(victim.m_20148_(), 1);
    }

    // ===== estado =====

    /** Launched or bouncing, still riding a trajectory. */
    public static boolean launched(final LivingEntity e) {
        if (e == null) return false;
        final Estado st = ESTADOS.get(e.m_20148_());
        return st != null && st.voo != null;
    }

    /** True while launched, lying down or still busy after landing or getting up. */
    public static boolean downed(final LivingEntity e) {
        // Launch and lying phases count as downed, and so do the busy ticks after landing, getting
        // up or recovering.
        if (e == null || e.m_9236_().m_5776_()) return false;
        final Estado st = ESTADOS.get(e.m_20148_());
        return st != null && (st.voo != null || st.deitado != null
                || agora(e) < st.ocupadoAte);
    }

    /** True during the combat grace after getting up. */
    public static boolean voltando(final LivingEntity e) {
        if (e == null || e.m_9236_().m_5776_()) return false;
        final Estado st = ESTADOS.get(e.m_20148_());
        return st != null && agora(e) < st.voltaAte;
    }

    /** Lançado há no máximo {@code ticks} ticks. */
    public static boolean launchedWithin(final LivingEntity e,
                                         final int ticks) {
        final Estado st = e == null ? null : ESTADOS.get(e.m_20148_());
        // Measured on ChampionsCombatClock from the start of the current launch.
        return st != null && st.voo != null
                && agora(e) - st.voo.desde <= ticks;
    }

    /** Jogador: skill de voo ativa; NPC: sem gravidade e fora do chão. */
    private static boolean voando(final LivingEntity e) {
        if (e instanceof Player) {
            // Players without a stats capability count as not flying.
            return StatsProvider.get(StatsCapability.INSTANCE, e)
                    .map(d -> d.getSkills().isSkillActive("fly"))
                    .orElse(false);
        }
        return e.m_20068_() && !e.m_20096_();
    }

    private static boolean alto(final LivingEntity e) {
        return e.m_9236_().m_45756_(e,
                e.m_20191_().m_82386_(0.0, -0.4, 0.0));
    }

    private static void parar(final LivingEntity e) {
        e.m_20256_(Vec3.f_82478_);
        e.f_19864_ = true;
    }

    /** Devolve a gravidade que a parede tirou. */
    private static void soltarParede(final LivingEntity e, final Voo voo) {
        if (voo == null || voo.semGravidade == null) return;
        e.m_20242_(voo.semGravidade);
        voo.semGravidade = null;
    }

    /** Outro sistema controla o corpo: sem reação de hit. */
    private static boolean externo(final LivingEntity e) {
        try {
            return ChampionsCombatService.isFlowActive(e)
                    || ChampionsCombatService.isGrabActive(e)
                    || ChampionsCinematicService.isActive(e);
        } catch (final RuntimeException | LinkageError ex) {
            // A failing service counts as inactive.
            return false;
        }
    }

    /**
     * The entity argument is ignored; every entity shares ChampionsCombatClock, which sets the
     * timing windows.
     */
    private static long agora(final LivingEntity e) {
        return ChampionsCombatClock.ticks();
    }

    /**
     * Server ticks drive hit freshness and flight expiry. The level's m_46467_ is used only when
     * the entity has no server.
     */
    private static long tick(final LivingEntity e) {
        final MinecraftServer server = e.m_20194_();
        return server != null ? server.m_129921_()
                : e.m_9236_().m_46467_();
    }

    private static boolean silencio(final LivingEntity e) {
        final Long ate = SILENCIO.get(e.m_20148_());
        return ate != null && e.m_20194_() != null
                && e.m_20194_().m_129921_() <= ate;
    }

    /** Finds a living entity by UUID in any level of the server. */
    private static LivingEntity achar(final MinecraftServer server,
                                      final UUID id) {
        // Scans every level, so finding one entity costs one lookup per loaded level; andar and
        // onServerTick do this for each tracked entity.
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(id) instanceof LivingEntity le) return le;
        }
        return null;
    }

    /** Emite um evento incrementando o serial (o cliente desempata repetidos). */
    private static void enviar(final LivingEntity victim,
                               final LivingEntity attacker,
                               final Estado st, final int event,
                               final int value, final int extra,
                               final Vec3 pos, final float yaw) {
        // A null attacker keeps the previous attacker id. An id that was never set (-1) is sent as
        // 0.
        if (attacker != null) st.ultimoAtacante = attacker.m_19879_();
        // The serial is pre-incremented, so the first packet of an Estado carries 1. Each new
        // Estado starts a fresh random session UUID.
        final FightSceneS2C p = new FightSceneS2C(
                1, st.sessao, event,
                Math.max(0, st.ultimoAtacante), victim.m_19879_(),
                value, extra, ++st.serial, pos, yaw);
        if (ChampionsCombatDebug.enabled())
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                    "reaction %s ev=%d v=%d x=%d id=%d tick=%d "
                            + "pos=%.2f,%.2f,%.2f ground=%s noGrav=%s",
                    victim.m_7755_().getString(), event, value, extra,
                    victim.m_19879_(), agora(victim),
                    pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    victim.m_20096_(), victim.m_20068_());
        FightNet.send(p, victim, attacker);
    }

    // ===== limpeza =====
    @SubscribeEvent
    public static void onDeath(final LivingDeathEvent event) {
        final LivingEntity e = event.getEntity();
        if (e.m_9236_().m_5776_()) return;
        // The state is removed first, and FIM_E is sent only if a launch, lying phase or busy
        // window was still active.
        final Estado st = ESTADOS.remove(e.m_20148_());
        if (st != null) {
            soltarRecuperacao(e, st);
            soltarParede(e, st.voo);
            // Encerra a cena se ainda estava ativa.
            if (st.voo != null || st.deitado != null
                    || agora(e) < st.ocupadoAte) {
                enviar(e, null, st, FIM_E, 0, 0, e.m_20182_(),
                        e.f_20883_);
            }
        }
        FightLanding.forget(e);
    }

    /** A teleport makes the current trajectory stale. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTeleport(final EntityTeleportEvent event) {
        if (event.isCanceled()
                || !(event.getEntity() instanceof LivingEntity e)
                || e.m_9236_().m_5776_()) return;
        // Only entities currently downed are released; release keeps their Estado for later
        // events.
        if (downed(e)) release(e);
    }

    @SubscribeEvent
    public static void onLogout(
            final PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // A logout removes the player's state after restoring gravity flags and clears any
        // suppression.
        final Estado estado = ESTADOS.remove(p.m_20148_());
        if (estado != null) {
            soltarRecuperacao(p, estado);
            soltarParede(p, estado.voo);
        }
        SILENCIO.remove(p.m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(
            final PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // A player's dimension change drops state, the landing watch and any pending hit for that
        // player.
        final Estado estado = ESTADOS.remove(p.m_20148_());
        if (estado != null) {
            soltarRecuperacao(p, estado);
            soltarParede(p, estado.voo);
        }
        FightLanding.forget(p);
        GOLPES.remove(p.m_20148_());
    }

    @SubscribeEvent
    public static void onLeave(final EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof LivingEntity e)) return;
        clearForLevelExit(e);
    }

    /** Clears state when an entity travels to another dimension. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTravelToDimension(
            final EntityTravelToDimensionEvent event) {
        if (event.isCanceled()
                || event.getEntity().m_9236_().m_5776_()
                || !(event.getEntity() instanceof LivingEntity e)) return;
        clearForLevelExit(e);
    }

    /**
     * Clears every per-entity map so nothing from the old level is replayed in the new one.
     */
    private static void clearForLevelExit(final LivingEntity e) {
        final Estado estado = ESTADOS.remove(e.m_20148_());
        if (estado != null) {
            soltarRecuperacao(e, estado);
            soltarParede(e, estado.voo);
        }
        FightLanding.forget(e);
        GOLPES.remove(e.m_20148_());
        GUARDA.remove(e.m_20148_());
        MINIMO.remove(e.m_20148_());
        SILENCIO.remove(e.m_20148_());
    }

    @SubscribeEvent
    public static void onStopping(final ServerStoppingEvent event) {
        // Gravity flags are restored on entities that can still be found before all maps are
        // emptied.
        for (final var entry : ESTADOS.entrySet()) {
            final LivingEntity entity = achar(event.getServer(), entry.getKey());
            if (entity != null) {
                soltarRecuperacao(entity, entry.getValue());
                soltarParede(entity, entry.getValue().voo);
            }
        }
        GOLPES.clear();
        GUARDA.clear();
        ESTADOS.clear();
        SILENCIO.clear();
    }

    /**
     * attackerId is looked up in the victim's level at the end of the tick; tick is the server
     * tick used for the freshness check.
     */
    private record Golpe(int attackerId, String clip, float damage,
                         long tick) {}

    private static final class Voo {
        final long desde;
        final long giro;
        final long desdeTick;
        final int lance;
        final boolean cai;
        boolean quicou;
        boolean voava;
        boolean ligouVoo;
        long parede = -1L;
        long preso = -1L;
        Vec3 normal = Vec3.f_82478_;
        Vec3 antes;
        Boolean semGravidade;

        Voo(final long desde, final long desdeTick, final int lance,
            final boolean voava, final Vec3 pos) {
            this.desde = desde;
            this.desdeTick = desdeTick;
            // giro is six clock ticks after the launch start; andar passes now - giro to
            // ReactionExits.autoRecovers.
            this.giro = desde + 6L;
            this.lance = lance;
            // cai is fixed at launch from ReactionExits.spike and does not change when the flight
            // later bounces or hits a wall.
            this.cai = ReactionExits.spike(lance);
            this.voava = voava;
            this.antes = pos;
        }
    }

    private static final class Deitado {
        final long desde;
        final long ate;
        Vec3 onde;
        boolean pedido;

        Deitado(final long desde, final long ate, final Vec3 onde) {
            this.desde = desde;
            this.ate = ate;
            this.onde = onde;
        }
    }

    private static final class Recuperacao {
        /**
         * desde stays -1 until andarRecuperacao runs its first step.
         */
        long desde = -1L;
        long feito;
        final float yaw;
        final boolean semGravidade;
        boolean bloqueada;

        Recuperacao(final LivingEntity entity, final float yaw) {
            this.yaw = yaw;
            this.semGravidade = entity.m_20068_();
        }
    }

    private static final class Estado {
        final UUID sessao = UUID.randomUUID();
        int serial;
        int seqN = 0;
        int ultForca = -1;
        /**
         * Starting at -99 lets the first hit pass the 2-tick gap check and begin a new sequence at
         * 1. ultForca -1 turns off the plain-HIT drop rule until a reaction has been recorded.
         */
        long seqT = -99L;
        long ultT = -99L;
        Voo voo;
        Deitado deitado;
        Recuperacao recuperacao;
        int ultimoAtacante = -1;
        long ocupadoAte = -1L;
        /** Fim da carência de combate depois de levantar. */
        long voltaAte = -1L;
    }
}
