/*
 * Turns melee hits on living entities into server-side hit reactions and sends each step to
 * clients. Hits are recorded into GOLPES by onHurt, onCommitted or vanillaCommitted, and guard
 * outcomes into GUARDA by onBlock. At the end of each server tick, onServerTick decides every
 * pending hit through decidir and reagir, clears the per-tick maps, then advances every Estado
 * with andar. FightLanding reports wall, ceiling, ground and teleport impacts back through bateu.
 * Every visible change goes out through enviar as a FightSceneS2C stamped with the Estado's
 * session id and a rising serial, and lifecycle events restore gravity flags and drop state.
 */
package com.dragonminez.champions.fight.reactions;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.artefatos.ArtefatosCombate;
import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
import com.dragonminez.champions.bosses.luta.ImunidadeDeslocamento;
import com.dragonminez.champions.bosses.multidao.BossCortes;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatApproach;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.ChampionsUltimateLaunch;
import com.dragonminez.champions.combat.ChampionsUltimateRealTime;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.FightLanding;
import com.dragonminez.champions.fight.FightMotionHandoff;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.cadeia.CadeiaServico;
import com.dragonminez.champions.fight.cadeia.ReacaoDeclarada;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.lutadivina.patamar2.ReacaoII;
import com.dragonminez.champions.npc.rhythm.NpcFightRhythm;
import com.dragonminez.champions.transformation.TransformationPresentationService;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.combat.util.Player_DMZ;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.LutaChainConfig;
import com.dragonminez.common.config.LutaConfig;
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
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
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

/**
 * All state lives in static maps keyed by entity UUID, so it is shared by every level on the
 * server and survives only as long as the entries are not cleared.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class HitReactions {

    /**
     * Event codes carried in the evento field of FightSceneS2C. HIT, LANCADO_E, PAREDE_E and
     * QUIQUE_E (0 to 3) also serve as reaction classes in reagir, which packs the chosen class
     * into the low bits of the extra field.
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

    /**
     * Bit flags added to a valor. DE_OUTRA_CENA marks a launch started through launch() rather
     * than reagir, ARCO marks a flight that uses the arc profile, and DESLIZA marks a CHAO_E
     * landing that skids. lance only returns 0 to 5, so the bits never overlap it: lance 4 with
     * the arc on sent from launch gives 4 + 8 + 16 = 28.
     */
    public static final int DE_OUTRA_CENA = 8;
    public static final int IMPACTO_COSTAS = 0;
    public static final int IMPACTO_PEITO = 1;
    public static final int ARCO = 16;
    public static final int DESLIZA = 8;

    /**
     * Hang ticks sit above bit 5 of the extra field, above the reaction class (bits 0-1), the
     * airborne flag (bit 2) and the mode (bits 3-4).
     */
    public static final int PENDURA_SHIFT = 5;

    /**
     * A reaction class and clip declared ahead of the hit. recordHit uses it only when the stored
     * attacker entity id matches the real attacker, and onServerTick clears it every tick.
     */
    private static final Map<UUID, Declarada> DECLARADAS = new HashMap<>();

    /**
     * Holds at most one pending hit per target. A later hit in the same tick overwrites an earlier
     * one, so only the last is decided.
     */
    private static final Map<UUID, Golpe> GOLPES = new HashMap<>();

    /**
     * The last eligible, uncancelled block event for each victim in this tick. guardResult turns
     * it into parry, plain guard or nothing.
     */
    private static final Map<UUID, DMZEvent.PlayerBlockEvent> GUARDA = new HashMap<>();

    /**
     * Long-lived reaction state per entity. andar removes an entry once it has been idle for more
     * than 200 clock ticks, and the lifecycle handlers remove it early.
     */
    private static final Map<UUID, Estado> ESTADOS = new HashMap<>();

    /**
     * The absolute server tick up to which reactions are suppressed, inclusive. Entries are pruned
     * 200 ticks after they expire.
     */
    private static final Map<UUID, Long> SILENCIO = new HashMap<>();

    /**
     * A floor on the reaction class for this tick only. reagir applies it only when the computed
     * class is HIT, and removes it either way.
     */
    private static final Map<UUID, Integer> MINIMO = new HashMap<>();

    private HitReactions() {
    }

    /**
     * Stores the current server tick plus ticks as an absolute deadline. A second call replaces
     * the first, so a shorter later call can end suppression sooner. Entities with no server are
     * ignored.
     */
    public static void suppress(LivingEntity alvo, int ticks) {
        if (alvo == null || alvo.m_20194_() == null) return;
        SILENCIO.put(alvo.m_20148_(), (long) alvo.m_20194_().m_129921_() + ticks);
    }

    /**
     * Resets an entity completely. Pending hit, guard, minimum and declaration are dropped, any
     * recovery dash or wall hold gets its saved gravity flag back, and every phase is cleared. The
     * Estado stays in ESTADOS with its phases cleared, so andar removes it later once it is idle.
     * Clients get FIM_E only when an Estado existed.
     */
    public static void release(LivingEntity alvo) {
        if (alvo == null) return;
        FightMotionHandoff.releaseTail(alvo);

        GOLPES.remove(alvo.m_20148_());
        GUARDA.remove(alvo.m_20148_());
        MINIMO.remove(alvo.m_20148_());
        DECLARADAS.remove(alvo.m_20148_());
        Estado estado = ESTADOS.get(alvo.m_20148_());
        if (estado != null) {
            soltarRecuperacao(alvo, estado);
            soltarParede(alvo, estado.voo);
            estado.voo = null;
            estado.deitado = null;
            estado.desliza = null;
            estado.voltaAte = -1;

            // Clearing ocupadoAte makes downed() false at once, so onDownedAttack no longer
            // cancels this entity's attacks.
            estado.ocupadoAte = -1;
            enviar(alvo, null, estado, FIM_E, 0, 0, alvo.m_20182_(), alvo.m_146908_());
        }
        FightLanding.forget(alvo);
    }

    /**
     * Ends only an active recovery dash. soltarRecuperacao zeroes motion, so callers that must
     * keep momentum (reagir and aparado) save the velocity before this call and set it again
     * afterwards.
     */
    public static void cancelRecovery(LivingEntity alvo) {
        if (alvo == null || alvo.m_9236_().m_5776_()) return;
        Estado estado = ESTADOS.get(alvo.m_20148_());
        if (estado == null || estado.recuperacao == null) return;
        soltarRecuperacao(alvo, estado);
        estado.ocupadoAte = -1;
        enviar(alvo, null, estado, FIM_E, 0, 0, alvo.m_20182_(), alvo.m_146908_());
    }

    /**
     * Starts the recovery dash. Any flight, knockdown or skid is dropped, the entity is busy for 9
     * clock ticks, gravity is switched off and motion is zeroed. From then on andarRecuperacao
     * moves it along the saved body yaw each tick.
     */
    public static void recovered(LivingEntity alvo) {
        if (alvo == null || alvo.m_9236_().m_5776_()) return;
        FightMotionHandoff.releaseTail(alvo);

        Estado estado = ESTADOS.computeIfAbsent(alvo.m_20148_(), id -> new Estado());
        // An earlier recovery is undone first, so its saved gravity flag is restored before the
        // new Recuperacao records the flag again.
        soltarRecuperacao(alvo, estado);
        soltarParede(alvo, estado.voo);
        estado.voo = null;
        estado.deitado = null;
        estado.desliza = null;
        estado.voltaAte = -1;

        FightLanding.forget(alvo);
        estado.ocupadoAte = agora(alvo) + 9;
        // The Recuperacao must be built before gravity is switched off on the next line, because
        // its constructor records the current no-gravity flag for soltarRecuperacao to restore.
        estado.recuperacao = new Recuperacao(alvo, alvo.f_20883_);
        alvo.m_20242_(true);
        alvo.m_20256_(Vec3.f_82478_);

        alvo.f_19864_ = true;
        alvo.f_19812_ = true;

        enviar(alvo, null, estado, RECUPERA_E, 0, 0, alvo.m_20182_(), estado.recuperacao.yaw);

        // Players also receive a zero knockback-flight vector, so the client gets the same stop as
        // the server.
        if (alvo instanceof ServerPlayer recpl) {
            NetworkHandler.sendToPlayer(new KnockbackFlightS2C(0, 0, 0), recpl);
        }

        LinhagemServico.levantou(alvo, true);
    }

    /**
     * Entry point for a launch from outside. kb is applied as knockback, a new Voo replaces any
     * earlier one while keeping its juggle count, and FightLanding watches the target with bateu
     * as the callback. It does nothing for client-side targets, cancelled displacement, ineligible
     * pairs or targets that resist control.
     */
    public static void launch(LivingEntity alvo, LivingEntity atacante, Vec3 kb) {
        if (alvo == null || kb == null) return;
        if (!(alvo.m_9236_() instanceof ServerLevel level)) return;
        if (ImunidadeDeslocamento.anular(alvo)) return;

        if (!ChampionsCombatEligibility.canImpact(atacante, alvo)) return;

        if (ChampionsStagger.resistsControl(alvo)) return;

        FightMotionHandoff.releaseTail(alvo);

        if (alvo instanceof ServerPlayer lt) {
            TransformationPresentationService.interrupt(lt);
        }

        ChampionsAirborneStun.cancel(alvo);

        long n = agora(alvo);
        Estado estado = ESTADOS.computeIfAbsent(alvo.m_20148_(), id -> new Estado());
        soltarRecuperacao(alvo, estado);
        // Direction is judged in the target's body frame. For example, kb (0, 1, 0) has no
        // horizontal part and a vertical part above 0.6, so lance returns 4.
        double[] local = noQuadro(kb, alvo.f_20883_);
        int forca = lance(local[0], local[1], local[2]);
        // A spike launch first knocks flying non-player sagas out of flight, so the push is not
        // fighting their flight state.
        if (ReactionExits.spike(forca)) {
            derrubarDoVoo(alvo);
        }

        KnockbackHelper.apply(alvo, kb);
        // The old Voo's wall gravity is restored before it is replaced, otherwise its saved flag
        // would be lost.
        soltarParede(alvo, estado.voo);
        // The juggle count carries over to the new Voo, so repeated launches keep raising the hang
        // that reagir computes.
        int reJuggles = estado.voo != null ? estado.voo.juggles : 0;
        estado.voo = new Voo(n, tick(alvo), forca, voando(alvo), alvo.m_20182_());
        estado.voo.juggles = reJuggles;
        estado.deitado = null;
        estado.desliza = null;
        estado.ultT = n;
        // Setting ultT and ultForca to 2 makes reagir treat this like a PAREDE_E. Its rate limit
        // applies, and a plain HIT within 6 ticks is skipped.
        estado.ultForca = 2;

        // Yaw is atan2(-x, z) of the push in degrees. Pitch is its elevation shifted by 90 so the
        // value stays non-negative: a straight-up kb gives 90 and is sent as 180, and a level push
        // gives 0 and is sent as 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-kb.f_82479_, kb.f_82481_));
        int pitch = (int) Math.round(Math.toDegrees(
                Math.atan2(kb.f_82480_, Math.hypot(kb.f_82479_, kb.f_82481_))));
        enviar(alvo, atacante, estado, LANCADO_E, forca + DE_OUTRA_CENA + (estado.voo.arco ? ARCO : 0),
                pitch + 90, alvo.m_20182_(), yaw);
        FightLanding.watch(level, alvo, 80, 2, HitReactions::bateu);
    }

    /**
     * Only marks the current knockdown. ReactionExits.getUp decides on a later andar pass whether
     * the request ends it, and nothing happens without a Deitado.
     */
    public static void getUpRequested(LivingEntity alvo) {
        if (alvo == null || alvo.m_9236_().m_5776_()) return;
        Estado estado = ESTADOS.get(alvo.m_20148_());
        if (estado == null || estado.deitado == null) return;
        estado.deitado.pedido = true;
    }

    /**
     * Players are never changed here. Only a DBSagasEntity that is flying loses flight and gets
     * gravity back.
     */
    private static void derrubarDoVoo(LivingEntity alvo) {
        if (alvo instanceof Player) return;
        if (alvo instanceof DBSagasEntity saga && saga.isFlying()) {
            saga.setFlying(false);
            saga.setFlyingFast(false);
            saga.m_20242_(false);
        }
    }

    /**
     * Sends an IMPACTO_E visual with the given intensity and stamps ultT only. The stamp means
     * reagir skips a full reaction that arrives within BossCortes.intervaloReacao of it.
     */
    public static void impact(LivingEntity alvo, LivingEntity atacante, int intensidade) {
        if (alvo == null || alvo.m_9236_().m_5776_()) return;

        if (!ChampionsCombatEligibility.canImpact(atacante, alvo)) return;

        if (BossImunidade.bloqueia(alvo, BossImunidadeRegras.Tipo.REACAO, atacante)) return;
        Estado estado = ESTADOS.computeIfAbsent(alvo.m_20148_(), id -> new Estado());
        estado.ultT = agora(alvo);
        enviar(alvo, atacante, estado, IMPACTO_E, intensidade, 0, alvo.m_20182_(), alvo.f_20883_);
    }

    /**
     * Pre-declares the class and clip for the next hit from this attacker. It lasts only until the
     * end of the current tick, and negative classes are ignored.
     */
    public static void declarar(LivingEntity alvo, LivingEntity atacante, int classe, String clip) {
        if (alvo == null || atacante == null || classe < 0) return;
        DECLARADAS.put(alvo.m_20148_(), new Declarada(atacante.m_19879_(), classe, clip));
    }

    /**
     * Decides a pending hit at once instead of at tick end, but only hits that carry a declared
     * class. The conditional remove stops onServerTick from deciding the same Golpe again.
     */
    public static void reagirAgora(LivingEntity alvo) {
        if (alvo == null || alvo.m_9236_().m_5776_() || alvo.m_20194_() == null) return;
        Golpe golpe = GOLPES.get(alvo.m_20148_());
        if (golpe == null || golpe.declarada() < 0) return;
        GOLPES.remove(alvo.m_20148_(), golpe);
        decidir(alvo.m_20194_(), alvo.m_20148_(), golpe);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onHurt(LivingHurtEvent event) {
        // Runs at LOWEST priority and also receives cancelled events, so it sees the amount left
        // after every other handler.
        LivingEntity alvo = event.getEntity();
        if (alvo.m_9236_().m_5776_()) return;
        // Only hits that went through a guard check this tick are recorded here.
        if (guardResult(alvo.m_20148_()) == null) return;
        recordHit(alvo, event.getSource(), event.getAmount());
    }

    @SubscribeEvent
    public static void onCommitted(ChampionsDamageCommittedEvent event) {
        // Null, zero and negative exact amounts are dropped. Larger ones are saturated into a
        // float before recording.
        if (event.getAmount() == null || event.getAmount().signum() <= 0) return;
        recordHit(event.getTarget(), event.getSource(),
                ExactNumericPolicy.toFloatSaturated(event.getAmount()));
    }

    // Records vanilla damage for entities that are not on exact health.
    public static void vanillaCommitted(LivingEntity target, DamageSource source, float amount) {
        // Exact-health targets are left to onCommitted, and non-positive amounts are dropped.
        if (!ChampionsExactHealthService.isExact(target)
                && amount > 0.0F) recordHit(target, source, amount);
    }

    /**
     * Rush-ki damage is credited to the rush owner with an empty clip and declared class 1, which
     * lets reagirAgora act on it. A rush hit on the owner itself records nothing. Other hits need
     * a living attacker that is both the direct and the causing entity, one of three listed damage
     * types and an eligible pair, and the declaration only counts for that same attacker.
     */
    private static void recordHit(LivingEntity alvo, DamageSource source, float amount) {
        if (alvo == null || source == null || alvo.m_9236_().m_5776_()) return;

        LivingEntity jogadorDoRush = CadeiaServico.donoDoRushKi(source);
        if (jogadorDoRush != null) {
            if (jogadorDoRush != alvo
                    && ChampionsCombatEligibility.canTarget(jogadorDoRush, alvo)) {
                GOLPES.put(alvo.m_20148_(),
                        new Golpe(jogadorDoRush.m_19879_(), "", amount, tick(alvo), 1));
            }
            return;
        }

        // Requiring the direct entity to be the causing living attacker leaves out indirect damage
        // and self-hits.
        if (!(source.m_7640_() instanceof LivingEntity atacante) || source.m_7639_() != atacante
                || atacante == alvo) return;
        if (!source.m_276093_(DamageTypes.f_268464_)
                && !source.m_276093_(DamageTypes.f_268566_)
                && !source.m_276093_(DamageTypes.f_268511_)) return;
        if (!ChampionsCombatEligibility.canTarget(atacante, alvo)) return;
        Declarada d = DECLARADAS.get(alvo.m_20148_());
        boolean mesma = d != null && d.attackerId() == atacante.m_19879_();
        GOLPES.put(alvo.m_20148_(),
                new Golpe(atacante.m_19879_(),
                        mesma && d.clip() != null ? d.clip() : clipeDoAtaque(atacante),
                        amount, tick(alvo), mesma ? d.classe() : -1));
    }

    /**
     * Runs at HIGH priority and cancels direct attacks by non-player mobs while they are downed:
     * launched, lying, or still inside ocupadoAte. Player attacks are never cancelled here.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDownedAttack(LivingAttackEvent event) {
        DamageSource source = event.getSource();
        if (!(source.m_7639_() instanceof LivingEntity atacante)) return;
        if (atacante instanceof Player) return;
        if (source.m_7640_() != atacante) return;
        if (!downed(atacante)) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onBlock(DMZEvent.PlayerBlockEvent event) {
        // Runs last and also receives cancelled events, so the final outcome wins. A cancelled or
        // ineligible block erases any earlier entry for the victim.
        if (event.isCanceled()
                || !ChampionsCombatEligibility.canTarget(event.getAttacker(), event.getVictim())) {
            GUARDA.remove(event.getVictim().m_20148_());
        } else {
            GUARDA.put(event.getVictim().m_20148_(), event);
        }
    }

    /**
     * Returns TRUE for a parry, FALSE for a plain guard, and null when there was no block or it
     * has been cancelled since it was stored.
     */
    private static Boolean guardResult(UUID alvo) {
        DMZEvent.PlayerBlockEvent evento = GUARDA.get(alvo);
        return evento != null && !evento.isCanceled() ? evento.isParry() : null;
    }

    /**
     * Prefers the current attack animation of a Player_DMZ, then the NPC rhythm clip. It never
     * returns null, and any runtime error yields an empty clip so recording is not aborted. An
     * empty clip makes zona fall back to sequence parity.
     */
    private static String clipeDoAtaque(LivingEntity atacante) {
        try {
            if (atacante instanceof Player_DMZ pdmz) {
                AttackHand mao = pdmz.getCurrentAttack();
                if (mao != null && mao.attack() != null && mao.attack().animation() != null) {
                    return mao.attack().animation();
                }
            }
            String clip = NpcFightRhythm.clipOf(atacante);
            return clip == null ? "" : clip;
        } catch (RuntimeException erro) {
            return "";
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and at LOWEST priority, after every hit of the tick has been
        // recorded.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();

        if (!GOLPES.isEmpty()) {
            // Iterates over a copy because decidir can reach code that changes GOLPES. The
            // identity check skips entries that were replaced or removed during the loop, such as
            // those consumed by reagirAgora.
            for (Map.Entry<UUID, Golpe> entrada : new ArrayList<>(GOLPES.entrySet())) {
                if (GOLPES.get(entrada.getKey()) != entrada.getValue()) {
                    continue;
                }
                decidir(server, entrada.getKey(), entrada.getValue());
            }
            GOLPES.clear();
        }
        // These per-tick maps are cleared only after decidir has read them. A guard, minimum or
        // declaration never reaches the next tick.
        GUARDA.clear();
        MINIMO.clear();
        DECLARADAS.clear();

        // Phases advance after hits are decided, so a launch started this tick gets its first
        // andar pass in the same tick.
        if (!ESTADOS.isEmpty()) {
            andar(server);
        }

        if (!SILENCIO.isEmpty()) {
            // Keeps entries for 200 ticks past their deadline, then drops them.
            SILENCIO.values().removeIf(ate -> ate < server.m_129921_() - 200);
        }
    }

    /**
     * Filters in order: target alive, hit no older than one server tick (recorded at 100 and
     * decided at 102 is dropped), attacker id present in the target's level, eligible pair, not
     * suppressed, not in an external flow, grab or cinematic, and not boss-immune. A parry makes
     * the attacker react, and a plain guard reaches reagir with guardou true.
     */
    private static void decidir(MinecraftServer server, UUID alvoId, Golpe golpe) {
        LivingEntity alvo = achar(server, alvoId);
        if (alvo == null || !alvo.m_6084_()) return;
        if (tick(alvo) - golpe.tick() > 1L) return;

        if (!(alvo.m_9236_().m_6815_(golpe.attackerId()) instanceof LivingEntity atacante)) return;

        if (!ChampionsCombatEligibility.canTarget(atacante, alvo)) return;
        Boolean aparou = guardResult(alvoId);
        if (silencio(alvo) || externo(alvo)) return;

        if (BossImunidade.bloqueia(alvo, BossImunidadeRegras.Tipo.REACAO, atacante)) return;
        if (Boolean.TRUE.equals(aparou)) {
            aparado(atacante, alvo);
            return;
        }
        reagir((ServerLevel) alvo.m_9236_(), alvo, atacante, golpe, aparou != null);
    }

    /**
     * Chooses and sends the reaction for one hit, then turns a PAREDE_E into a launch. The steps
     * are a rate limit, a hit-sequence count, the hit zone, strength taken from current velocity,
     * a base class, outside modifiers, control resistance, a skip for a HIT right after a heavier
     * reaction, and a weapon-mod decision.
     */
    private static void reagir(ServerLevel level, LivingEntity alvo, LivingEntity atacante,
                               Golpe golpe, boolean guardou) {
        long n = agora(alvo);
        Estado estado = ESTADOS.computeIfAbsent(alvo.m_20148_(), id -> new Estado());
        // Reactions closer together than the BossCortes interval are ignored. 2 is the value
        // passed into intervaloReacao.
        if (n - estado.ultT < BossCortes.intervaloReacao(alvo, 2)) return;
        // A hit within 14 clock ticks of the previous one continues the sequence. Hits at 100, 110
        // and 130 give seqN 1, 2 and then 1 again, and the initial seqT of -99 makes the first hit
        // always 1.
        estado.seqN = n - estado.seqT <= 14 ? estado.seqN + 1 : 1;
        estado.seqT = n;
        int zona = zona(angulo(alvo, atacante), golpe.clip(), estado.seqN);
        Vec3 velocidade = velocidade(alvo, estado.voo);
        double[] local = noQuadro(velocidade, alvo.f_20883_);
        // Rotation does not change the horizontal length, so forte means more than 0.8
        // horizontally, more than 0.6 upward, or faster than 0.7 downward. For example, velocity
        // (0.6, 0, 0.6) has length about 0.85 and counts as strong.
        boolean forte = Math.hypot(local[0], local[2]) > 0.8
                || local[1] > 0.6
                || local[1] < -0.7;
        boolean voando = voando(alvo);

        int reacaoBase;
        // Max health is floored at 1 so the damage ratio stays finite. For example, 3 damage
        // against 40 max health gives 0.075, which reaches 0.06 and picks LANCADO_E.
        float hp = Math.max(1f, alvo.m_21233_());
        // A plain guard becomes QUIQUE_E only when the target is neither in flight nor lying down.
        // Otherwise the guarded hit falls through to the normal choice.
        if (guardou && estado.voo == null && estado.deitado == null) {
            reacaoBase = QUIQUE_E;
        } else if (golpe.declarada() >= 0) {

            LutaChainConfig cfg = LutaConfig.chain();
            // A strong hit throws unless the target is flying, not launched and slower than 1.5.
            // The negated comparison also counts a NaN speed as throwing.
            boolean arremessa = forte && (!voando || estado.voo != null || !(velocidade.m_82553_() < 1.5));
            // Without chain config, or with declaredReaction off, the declared class is ignored
            // and only physics decides.
            reacaoBase = cfg == null || !cfg.declaredReaction()
                    ? ReacaoDeclarada.fisica(forte, arremessa, golpe.damage() / hp, estado.seqN)
                    : ReacaoDeclarada.base(golpe.declarada(), forte, arremessa, golpe.damage() / hp,
                estado.seqN, cfg.bigDamageRaises(), cfg.sequenceRaises());
        } else if (forte && (!voando || estado.voo != null || !(velocidade.m_82553_() < 1.5))) {
            reacaoBase = PAREDE_E;
        } else if (golpe.damage() / hp >= 0.06 || estado.seqN >= 4 || forte) {
            reacaoBase = LANCADO_E;
        } else {
            reacaoBase = HIT;
        }

        Integer minimo = MINIMO.remove(alvo.m_20148_());
        if (minimo != null && reacaoBase == HIT) reacaoBase = minimo;
        // ReacaoII can change the class only for targets that are neither in flight nor lying
        // down. Lineage and artefact rules then run on every hit, in that order.
        if (estado.voo == null && estado.deitado == null) {
            reacaoBase = ReacaoII.mod(alvo, atacante, reacaoBase, HIT, LANCADO_E, PAREDE_E);
        }
        int efetiva = ArtefatosCombate.reacao(alvo, atacante,
                LinhagemServico.reacao(alvo, atacante,
                        reacaoBase, HIT, LANCADO_E, PAREDE_E), HIT, LANCADO_E, PAREDE_E);

        // A negative class from the modifiers cancels the reaction entirely, and no state is
        // stamped.
        if (efetiva < 0) return;

        // Control resistance demotes any class to HIT, except on a guarded hit.
        if (!guardou && ChampionsStagger.resistsControl(alvo)) {
            efetiva = HIT;
        }

        // A HIT within 6 clock ticks of a heavier reaction other than QUIQUE_E is dropped without
        // stamping. After PAREDE_E at 100, a HIT at 104 is skipped and one at 106 is sent.
        if (efetiva == HIT && estado.ultForca != HIT && estado.ultForca >= 0
                && estado.ultForca != 3 && n - estado.ultT < 6) return;

        // A new reaction ends the recovery dash but keeps the current velocity, which
        // soltarRecuperacao would otherwise zero.
        if (estado.recuperacao != null) {
            Vec3 estabilidade = alvo.m_20184_();
            cancelRecovery(alvo);
            alvo.m_20256_(estabilidade);
        }

        // The class is narrowed to 0, 1 or 2 for the weapon-mod hook. A decision of 1 stamps the
        // hit and returns without sending anything, 0 forces HIT, and any other value keeps the
        // class.
        if (efetiva != QUIQUE_E) {
            int decisao = ArmasCompat.acertoDoMod(
                    alvo, atacante, efetiva == 2 ? 2 : efetiva == 1 ? 1 : 0);
            if (decisao == 1) {
                estado.ultT = n;
                estado.ultForca = efetiva;
                return;
            }
            if (decisao == 0) {
                efetiva = HIT;
            }
        }
        estado.ultT = n;
        estado.ultForca = efetiva;

        // mode is 1 while in flight, 2 while lying, and 0 otherwise. pp sets the airborne bit
        // whenever the target is off the ground or flying.
        int mode = estado.voo != null ? 1 : estado.deitado != null ? 2 : 0;
        int pp = alvo.m_20096_() && !voando ? 0 : 4;
        int qq = 0;

        // Juggle hang applies only to arc flights that are not pinned to a wall, with juggling
        // enabled. The counter goes up before the lookup, and the cap of 15 keeps the hang within
        // the bits left above PENDURA_SHIFT.
        if (mode == 1 && (efetiva == HIT || efetiva == LANCADO_E)
                && estado.voo.arco && estado.voo.preso < 0 && ReactionArc.juggleEnabled()) {
            int hang = Math.min(15, ReactionArc.juggleHang(++estado.voo.juggles));
            qq = hang;
            if (hang > 0) {
                estado.voo.penduraAte = n + hang;
                // Only non-players get a new vertical speed for the hang. Players keep their
                // velocity.
                if (!(alvo instanceof Player)) {
                    Vec3 v = alvo.m_20184_();
                    alvo.m_20334_(v.f_82479_, ReactionArc.juggleVy(v.f_82480_, hang), v.f_82481_);
                }
            }
        }
        // Packed extra field: reaction | airborne flag | mode | juggle hang ticks.
        int x = pp | (mode << 3) | (qq << PENDURA_SHIFT);
        // For example, LANCADO_E while airborne in flight with a 6-tick hang sends 1 | 4 | 8 | 192
        // = 205.
        enviar(alvo, atacante, estado, HIT, zona, efetiva | x,
                alvo.m_20182_(), alvo.f_20883_);
        // Only PAREDE_E goes on to start a flight. Every other class ends with the packet above.
        if (efetiva != PAREDE_E) return;

        if (ImunidadeDeslocamento.imune(alvo)) return;

        ChampionsAirborneStun.cancel(alvo);
        // The launch direction comes from the body-frame velocity measured before this hit.
        int forca = lance(local[0], local[1], local[2]);
        soltarParede(alvo, estado.voo);
        if (ReactionExits.spike(forca)) {
            derrubarDoVoo(alvo);
        }
        // Same replacement as in launch, but without the DE_OUTRA_CENA bit, and the direction
        // comes from the target's velocity rather than from a knockback vector.
        int juggles = estado.voo != null ? estado.voo.juggles : 0;
        estado.voo = new Voo(n, tick(alvo), forca, voando, alvo.m_20182_());
        estado.voo.juggles = juggles;
        estado.deitado = null;
        estado.desliza = null;

        float yaw = (float) Math.toDegrees(Math.atan2(-velocidade.f_82479_, velocidade.f_82481_));
        int pitch = (int) Math.round(Math.toDegrees(
                Math.atan2(velocidade.f_82480_, Math.hypot(velocidade.f_82479_, velocidade.f_82481_))));
        enviar(alvo, atacante, estado, LANCADO_E, forca + (estado.voo.arco ? ARCO : 0),
                pitch + 90, alvo.m_20182_(), yaw);
        FightLanding.watch(level, alvo, 80, 2, HitReactions::bateu);
    }

    // A parried attack makes the attacker react.
    private static void aparado(LivingEntity atacante, LivingEntity alvo) {
        // The attacker faces the same suppression, external-flow and boss checks as a target
        // would. Setting ultForca to 1 means a HIT on the attacker within 6 ticks is skipped.
        if (silencio(atacante) || externo(atacante)) return;

        if (BossImunidade.bloqueia(atacante, BossImunidadeRegras.Tipo.REACAO, alvo)) return;
        Estado estado = ESTADOS.computeIfAbsent(atacante.m_20148_(), id -> new Estado());
        if (estado.recuperacao != null) {
            Vec3 estabilidade = atacante.m_20184_();
            cancelRecovery(atacante);
            atacante.m_20256_(estabilidade);
        }
        estado.ultT = agora(atacante);
        estado.ultForca = 1;
        enviar(atacante, alvo, estado, APARADO, 0, 1, atacante.m_20182_(), atacante.f_20883_);
    }

    /**
     * FightLanding callback. It returns true after a wall hit, a ceiling hit or a bounce, and
     * false when there is no flight, after a teleport, or after a ground landing ends the Voo.
     */
    private static boolean bateu(ServerLevel level, LivingEntity alvo, FightLanding.Impact impacto) {
        Estado estado = ESTADOS.get(alvo.m_20148_());
        if (estado == null || estado.voo == null) return false;
        Voo voo = estado.voo;
        long n = agora(alvo);
        return switch (impacto.kind()) {
            case TELEPORT -> {
                release(alvo);
                yield false;
            }
            case WALL -> {
                // Pins only once per flight and only at speed 0.55 or more. The hold check in
                // andar starts 4 ticks later, and a non-player's gravity flag is saved before
                // gravity is switched off.
                if (impacto.speed() >= 0.55 && voo.parede < 0) {
                    voo.parede = n;
                    voo.preso = n + 4;
                    voo.normal = impacto.normal();
                    if (!(alvo instanceof Player)) {
                        voo.semGravidade = alvo.m_20068_();
                        alvo.m_20242_(true);
                    }
                    parar(alvo);
                    // The body faces along the wall normal. The sent intensity is speed × 10
                    // capped at 60, so 0.8 gives 8.
                    float yaw = (float) Math.toDegrees(Math.atan2(
                            -impacto.normal().f_82479_, impacto.normal().f_82481_));
                    enviar(alvo, null, estado, PAREDE_E,
                            (int) Math.min(60, Math.round(impacto.speed() * 10.0)), 0,
                            impacto.pos(), yaw);
                    LinhagemServico.impactoCorpo(alvo, true);
                }
                yield true;
            }
            case CEILING -> true;
            default -> {
                Vec3 v = impacto.velocity();

                // The first hard downward hit, falling at 0.9 or faster with no wall contact,
                // bounces once. Horizontal speed drops to 40% and vertical speed becomes 0.45 +
                // 0.1 × speed capped at 0.7: speed 1.2 gives 0.57.
                if (!voo.quicou && voo.parede < 0 && -v.f_82480_ >= 0.9) {
                    voo.quicou = true;
                    voo.perfil = 3;
                    voo.penduraAte = -1;

                    alvo.m_20334_(v.f_82479_ * 0.4, Math.min(0.7, 0.45 + 0.1 * impacto.speed()),
                            v.f_82481_ * 0.4);
                    alvo.f_19864_ = true;
                    enviar(alvo, null, estado, QUIQUE_E,
                            (int) Math.min(60, Math.round(impacto.speed() * 10.0)), 0,
                            impacto.pos(), alvo.f_20883_);
                    LinhagemServico.impactoCorpo(alvo, false);
                    yield true;
                }
                // naParede counts a landing within 12 ticks of a wall pin as sliding down that
                // wall.
                boolean naParede = voo.parede >= 0 && n - voo.parede <= 12;
                // 0: slid down a wall, 1: soft landing, 2: knocked down
                int imp = !alvo.m_21023_(MainEffects.STUN.get())
                        && (!(impacto.speed() >= 0.5) && !voo.quicou || naParede)
                        ? naParede ? 0 : 1 : 2;
                // For example, no stun, speed 0.3, no bounce and no wall give 1, while speed 0.6
                // gives 2. A stun always gives 2, even after a wall.
                soltarParede(alvo, voo);
                estado.voo = null;
                // A knockdown lies for 30 ticks. Otherwise the target is busy for 8 ticks after a
                // wall slide or 16 after a soft landing.
                if (imp == 2) estado.deitado = new Deitado(n, n + 30, alvo.m_20182_());
                else estado.ocupadoAte = n + (imp == 0 ? 8 : 16);

                double speed = Math.hypot(v.f_82479_, v.f_82481_);
                // Only arc flights skid, and only when the skid start speed beats 0.03. Players
                // still get the DESLIZA bit but no server-side Desliza.
                boolean deslizou = voo.arco && ReactionArc.skidEnabled() && ReactionArc.skidStart(speed) > 0.03;
                if (deslizou && !(alvo instanceof Player)) {
                    estado.desliza = new Desliza(n, v.f_82479_ / speed, v.f_82481_ / speed,
                            ReactionArc.skidStart(speed));
                    andarDeslize(alvo, estado, n);
                } else if (imp == 2 && !deslizou) {
                    parar(alvo);
                }
                enviar(alvo, null, estado, CHAO_E,
                        imp + (deslizou ? DESLIZA : 0),
                        (int) Math.min(60, Math.round(impacto.speed() * 10.0)),
                        impacto.pos(), alvo.f_20883_);
                if (imp != 0) LinhagemServico.impactoCorpo(alvo, false);
                yield false;
            }
        };
    }

    /**
     * Advances every Estado once per tick. Missing or dead entities get their gravity flags
     * restored and are removed. The flight phase handles wall hold, arc correction, auto-recovery,
     * expiry and re-watching, followed by recovery, skid and knockdown passes, and idle entries
     * are removed.
     */
    private static void andar(MinecraftServer server) {
        for (UUID alvoId : new ArrayList<>(ESTADOS.keySet())) {
            Estado estado = ESTADOS.get(alvoId);
            if (estado == null) {
                continue;
            }
            LivingEntity alvo = achar(server, alvoId);
            if (alvo == null || !alvo.m_6084_()) {
                if (alvo != null) {
                    soltarRecuperacao(alvo, estado);
                    soltarParede(alvo, estado.voo);
                }
                ESTADOS.remove(alvoId, estado);
                continue;
            }
            long n = agora(alvo);

            if (estado.voo != null) {
                Voo voo = estado.voo;
                Vec3 agora = alvo.m_20182_();
                // porTick is this tick's displacement, measured from the position stored on the
                // previous pass.
                Vec3 porTick = CombatGeometry.point(alvo, voo.antes, agora).m_82546_(voo.antes);
                voo.antes = agora;
                // During the wall hold the target stays stopped. When the hold is over, gravity
                // returns, the arc switches to profile 4 and a 0.05 push off the wall normal
                // starts the fall.
                if (voo.preso >= 0) {
                    if (!ReactionExits.wallHoldOver(n, voo.preso)) {
                        parar(alvo);
                    } else {
                        soltarParede(alvo, voo);
                        voo.preso = -1;
                        voo.perfil = 4;
                        voo.penduraAte = -1;
                        alvo.m_20256_(voo.normal.m_82490_(0.05));
                        alvo.f_19864_ = true;
                    }
                } else {
                    // movidos holds the moves made by the previous tick's arco sub-steps and is
                    // reset to 1 before arco can add more. Non-players scale speed by it, and
                    // players use the combat clock steps instead.
                    int ticksReplicados = voo.movidos;
                    voo.movidos = 1;
                    if (voo.arco && !(alvo instanceof Player)) {
                        arco(alvo, voo, n);
                    }
                    boolean voando = voando(alvo);
                    // ligouVoo latches once the target starts flying after a launch that began
                    // without flight.
                    if (voando && !voo.voava) voo.ligouVoo = true;

                    double velocidadePorTick = alvo instanceof Player
                            ? ReactionExits.perClientTick(porTick.m_82553_(),
                                    ChampionsCombatClock.steps(), true)
                            : ReactionExits.perClientTick(porTick.m_82553_(), ticksReplicados, true);
                    // alto needs the bounding box moved 0.4 down to be free of collisions, so the
                    // auto-recovery dash only starts with room below.
                    if (ReactionExits.autoRecovers(voo.cai, n - voo.giro, alvo.m_20096_(), voando,
                            velocidadePorTick, voo.ligouVoo, true)
                            && alto(alvo)) {
                        recovered(alvo);
                    } else if (ReactionExits.flightExpired(n - voo.desde,
                            tick(alvo) - voo.desdeTick, alvo instanceof Player)) {
                        soltarParede(alvo, voo);
                        estado.voo = null;
                        FightLanding.forget(alvo);
                        enviar(alvo, null, estado, FIM_E, 0, 0, agora, alvo.f_20883_);
                    } else if (!FightLanding.watched(alvo) && alvo.m_9236_() instanceof ServerLevel lv) {
                        FightLanding.watch(lv, alvo, 80, 0, HitReactions::bateu);
                    }
                }
            }

            if (estado.recuperacao != null) {
                andarRecuperacao(alvo, estado, n);
            }

            if (estado.desliza != null) {
                andarDeslize(alvo, estado, n);
            }

            if (estado.deitado != null) {
                Deitado deitado = estado.deitado;
                boolean aturdido = alvo.m_21023_(MainEffects.STUN.get());
                // During the first 10 ticks the reference point follows the body, so settling does
                // not count as movement. After that, horizontal movement over 0.12 or rising over
                // 0.3 counts.
                if (n - deitado.desde < 10) deitado.onde = alvo.m_20182_();
                Vec3 mexeu = CombatGeometry.point(alvo, deitado.onde, alvo.m_20182_()).m_82546_(deitado.onde);
                boolean movendo = Math.hypot(mexeu.f_82479_, mexeu.f_82481_) > 0.12 || mexeu.f_82480_ > 0.3;
                // getUp returns -1 to stay down and 1 for a fast get-up, and any other value means
                // a normal one. The busy time is 9 or 14 ticks, followed by the configured grace
                // period that voltando reports.
                int levanta = ReactionExits.getUp(n, deitado.desde, deitado.ate, movendo, deitado.pedido, aturdido);
                if (levanta != -1) {
                    boolean rapida = levanta == 1;
                    estado.deitado = null;
                    estado.ocupadoAte = n + (rapida ? (int) Math.ceil(8.75) : 14);
                    estado.voltaAte = estado.ocupadoAte + ConfigManager
                            .getCombatConfig().getGetUpCombatGraceTicks();
                    enviar(alvo, null, estado, LEVANTA_E, rapida ? 1 : 0, 0, alvo.m_20182_(), alvo.f_20883_);
                    LinhagemServico.levantou(alvo, false);
                }
            }
            // An Estado is dropped only once it has no phase, is past both deadlines and has had
            // no reaction for more than 200 clock ticks.
            if (estado.voo == null && estado.deitado == null && n >= estado.ocupadoAte
                    && n >= estado.voltaAte && n - estado.ultT > 200) {
                ESTADOS.remove(alvoId, estado);
            }
        }
    }

    /**
     * The first pass sets the start and a 9-tick busy window. The dash ends after 9 ticks or when
     * the target dies or rides something. Players move one step per tick, while non-players move
     * the span since feito so that missed ticks are made up.
     */
    private static void andarRecuperacao(LivingEntity alvo, Estado estado, long n) {
        Recuperacao recuperacao = estado.recuperacao;
        if (recuperacao == null) return;
        if (recuperacao.desde < 0) {
            recuperacao.desde = n;
            estado.ocupadoAte = n + 9;
        }
        if (n - recuperacao.desde >= 9 || !alvo.m_6084_() || alvo.m_20159_()) {
            soltarRecuperacao(alvo, estado);
            return;
        }

        RecoveryMotion.Step step = alvo instanceof Player
                ? RecoveryMotion.step(recuperacao.yaw, n - recuperacao.desde)
                : RecoveryMotion.span(recuperacao.yaw, recuperacao.feito, (n - recuperacao.desde) + 1);
        recuperacao.feito = (n - recuperacao.desde) + 1;
        Vec3 movimento = new Vec3(step.x(), 0.0, step.z());

        // Once a sweep is blocked the dash stays at zero motion for the rest of its run.
        if (!recuperacao.bloqueada && !ChampionsCombatApproach
                .sweepClear((ServerLevel) alvo.m_9236_(), alvo, movimento)) {
            recuperacao.bloqueada = true;
        }
        alvo.m_20242_(true);
        alvo.m_20256_(recuperacao.bloqueada ? Vec3.f_82478_ : movimento);
        alvo.f_19864_ = true;
        alvo.f_19812_ = true;
        // Fall distance is reset so the dash does not build up fall damage. Players also get their
        // velocity mirrored through the packet.
        alvo.f_19789_ = 0f;
        if (alvo instanceof ServerPlayer p) {
            Vec3 v = alvo.m_20184_();
            NetworkHandler.sendToPlayer(
                    new KnockbackFlightS2C(v.f_82479_, v.f_82480_, v.f_82481_), p);
        }
    }

    /**
     * Corrects a non-player's arc velocity each tick. It skips targets on the ground, in water or
     * lava, riding, fall-flying, tracked by an ultimate, and the launch tick itself. Non-finite
     * results from ReactionArc leave the velocity unchanged.
     */
    private static void arco(LivingEntity alvo, Voo voo, long n) {
        if (alvo.m_20096_() || alvo.m_20069_() || alvo.m_20077_()
                || alvo.m_20159_() || alvo.m_21255_()) return;
        if (ChampionsUltimateLaunch.tracking(alvo)) return;
        if (n <= voo.desde) return;
        long vivo = n - voo.desde;
        int penduraAte = voo.penduraAte > n ? (int) (voo.penduraAte - n) : 0;
        double g = alvo.m_20068_() ? 0.0 : gravidade(alvo);
        Vec3 v = alvo.m_20184_();

        double[] alvoV = ReactionArc.correct(v.f_82479_, v.f_82480_, v.f_82481_, g, voo.perfil, vivo, penduraAte);
        if (!Double.isFinite(alvoV[0]) || !Double.isFinite(alvoV[1]) || !Double.isFinite(alvoV[2])) {
            return;
        }
        alvo.m_20334_(alvoV[0], alvoV[1], alvoV[2]);

        // Extra sub-steps when the server runs several combat steps in one tick.
        if (ReactionArc.lagEnabled()
                && ChampionsUltimateRealTime.realTimeTick()) {
            // Each extra combat step this tick adds one move, up to 4: 3 steps give 2 extra moves.
            // A collision or landing restores the velocity from before that move and stops the
            // loop.
            int faltam = ChampionsUltimateRealTime.stepsThisTick() - 1;
            int dentro = Math.min(4, faltam);
            for (int k = 0; k < dentro; k++) {
                if (alvo.m_20096_() || alvo.m_20069_() || alvo.m_20077_()) break;
                Vec3 vantes = alvo.m_20184_();
                alvo.m_6478_(MoverType.SELF, vantes);
                voo.movidos++;

                if (alvo.f_19862_ || alvo.f_19863_ || alvo.m_20096_()) {
                    alvo.m_20256_(vantes);
                    break;
                }
                // Time alive and remaining hang move forward by one for each sub-step, so the arc
                // stays in phase with the extra moves.
                long vm = vivo + 1 + k;
                int pm = penduraAte > 1 + k ? penduraAte - (1 + k) : 0;
                double[] s = ReactionArc.step(vantes.f_82479_, vantes.f_82480_, vantes.f_82481_,
                        g, alvo.m_20068_(), voo.perfil, vm, pm);
                alvo.m_20334_(s[0], s[1], s[2]);

                alvo.f_19812_ = true;
            }
        }
    }

    /**
     * Pushes a skid along its fixed direction. It ends when the target is launched again, rides
     * something, dies, or is off the ground after its first tick. A speed of zero or less zeroes
     * horizontal motion and ends the skid.
     */
    private static void andarDeslize(LivingEntity alvo, Estado estado, long n) {
        Desliza desliza = estado.desliza;
        if (desliza == null) return;
        long vivo = Math.max(0, n - desliza.desde());
        if (estado.voo != null || alvo.m_20159_() || !alvo.m_6084_() || (vivo > 1 && !alvo.m_20096_())) {
            estado.desliza = null;
            return;
        }
        // Extra combat steps in a real-time tick let skidSpan cover several steps at once.
        int passos = ReactionArc.lagEnabled()
                && ChampionsUltimateRealTime.realTimeTick()
                ? Math.max(1, ChampionsUltimateRealTime.stepsThisTick()) : 1;
        double velocidade = ReactionArc.skidSpan(desliza.inicio(), vivo, passos);
        Vec3 v = alvo.m_20184_();
        if (velocidade <= 0) {
            alvo.m_20334_(0.0, v.f_82480_, 0.0);
            estado.desliza = null;
            return;
        }
        alvo.m_20334_(desliza.dx() * velocidade, v.f_82480_, desliza.dz() * velocidade);
        alvo.f_19812_ = true;
    }

    /**
     * Reads Forge's gravity attribute. A missing, non-finite or negative value, or any runtime
     * error, falls back to 0.08.
     */
    private static double gravidade(LivingEntity alvo) {
        try {
            AttributeInstance atributo = alvo.m_21051_(ForgeMod.ENTITY_GRAVITY.get());
            double valor = atributo == null ? 0.08D : atributo.m_22135_();
            return Double.isFinite(valor) && valor >= 0.0 ? valor : 0.08D;
        } catch (RuntimeException erroInesperado) {
            return 0.08D;
        }
    }

    /**
     * Never less than 1, and exactly 1 when there is no flight.
     */
    public static int movesSinceLastTick(LivingEntity alvo) {
        Estado estado = alvo == null ? null : ESTADOS.get(alvo.m_20148_());
        return estado == null || estado.voo == null ? 1 : Math.max(1, estado.voo.movidos);
    }

    /**
     * Restores the gravity flag saved when the dash started and zeroes motion.
     */
    private static void soltarRecuperacao(LivingEntity alvo, Estado estado) {
        if (estado.recuperacao == null) return;
        alvo.m_20242_(estado.recuperacao.semGravidade);
        estado.recuperacao = null;
        alvo.m_20256_(Vec3.f_82478_);
        alvo.f_19864_ = true;
        alvo.f_19812_ = true;
    }

    /**
     * Angle of the attacker around the target's body yaw: 0 is straight ahead and ±180 is directly
     * behind. For example, with yaw 0 an attacker at delta (0, 0, 1) gives 0°, and one at (1, 0,
     * 0) gives 90°.
     */
    static double angulo(LivingEntity alvo, LivingEntity atacante) {
        double y = Math.toRadians(alvo.f_20883_);
        double paraX = -Math.sin(y);
        double paraZ = Math.cos(y);
        double dirX = Math.cos(y);
        double dirZ = Math.sin(y);
        Vec3 de = CosmosEntityGeometry.delta(alvo, atacante);
        double dx = de.f_82479_;
        double dz = de.f_82481_;
        return Math.toDegrees(Math.atan2(dx * dirX + dz * dirZ, dx * paraX + dz * paraZ));
    }

    /**
     * Returns [forward, vertical, side] in the body frame used by angulo. With yaw 0, (0, 0, 1)
     * becomes [1, 0, 0], and with yaw 90, (-1, 0, 0) becomes forward 1.
     */
    static double[] noQuadro(Vec3 mundo, float yaw) {
        double y = Math.toRadians(yaw);
        double paraX = -Math.sin(y);
        double paraZ = Math.cos(y);
        double dirX = Math.cos(y);
        double dirZ = Math.sin(y);
        return new double[]{
                mundo.f_82479_ * paraX + mundo.f_82481_ * paraZ,
                mundo.f_82480_,
                mundo.f_82479_ * dirX + mundo.f_82481_ * dirZ};
    }

    /**
     * Wraps the angle into [-180, 180): 200 becomes -160, which is behind and gives 2. Sides
     * between 50 and 130 give 3 or 4 by sign. In front, the first matching clip pattern wins, and
     * with none, odd sequence counts give 1 and even ones give 0.
     */
    static int zona(double angulo, String clip, int seq) {
        double graus = ((angulo + 540.0) % 360.0) - 180.0;
        if (Math.abs(graus) >= 130.0) return 2;
        if (Math.abs(graus) > 50.0) return graus > 0 ? 3 : 4;
        if (clip != null && !clip.isEmpty()) {
            for (int i = 0; i < ReactionTimelines.ZONA_RE.length; i++) {
                if (ReactionTimelines.ZONA_RE[i].matcher(clip).find()) {
                    return ReactionTimelines.ZONA_RE_ZONA[i];
                }
            }
        }
        return seq % 2 == 1 ? 1 : 0;
    }

    /**
     * x is forward and z is side. Steep up gives 4, steep down gives 5, a dominant side part gives
     * 3 or 2 by sign, and otherwise backward gives 0 and forward gives 1. For example, (-1, 0,
     * 0.2) gives 0.
     */
    static int lance(double x, double y, double z) {
        double horizontal = Math.hypot(x, z);
        if (y > 0.6 && y > horizontal) return 4;
        if (y < -0.7 && -y > horizontal * 0.8) return 5;
        if (Math.abs(z) > Math.abs(x)) return z > 0 ? 3 : 2;
        return x < 0 ? 0 : 1;
    }

    /**
     * Non-players use whichever is longer, the motion vector or the position change since the
     * previous tick. Players always use the motion vector.
     */
    private static Vec3 velocidade(LivingEntity alvo, Voo voo) {
        Vec3 motion = alvo.m_20184_();
        if (alvo instanceof Player) return motion;
        Vec3 lida = new Vec3(alvo.m_20185_() - alvo.f_19854_, alvo.m_20186_() - alvo.f_19855_,
                alvo.m_20189_() - alvo.f_19856_);
        return lida.m_82556_() > motion.m_82556_() ? lida : motion;
    }

    public static boolean flying(LivingEntity alvo) {
        return voando(alvo);
    }

    /**
     * Forces at least LANCADO_E (1) on a HIT decided this tick.
     */
    public static void minimumMedia(LivingEntity alvo) {
        if (alvo != null) MINIMO.put(alvo.m_20148_(), 1);
    }

    public static boolean launched(LivingEntity alvo) {
        if (alvo == null) return false;
        Estado estado = ESTADOS.get(alvo.m_20148_());
        return estado != null && estado.voo != null;
    }

    /**
     * True while launched, lying, or inside the busy window. It is always false on the client.
     */
    public static boolean downed(LivingEntity alvo) {
        if (alvo == null || alvo.m_9236_().m_5776_()) return false;
        Estado estado = ESTADOS.get(alvo.m_20148_());
        return estado != null && (estado.voo != null || estado.deitado != null
                || agora(alvo) < estado.ocupadoAte);
    }

    /**
     * True during the get-up grace period that andar sets after ocupadoAte.
     */
    public static boolean voltando(LivingEntity alvo) {
        if (alvo == null || alvo.m_9236_().m_5776_()) return false;
        Estado estado = ESTADOS.get(alvo.m_20148_());
        return estado != null && agora(alvo) < estado.voltaAte;
    }

    public static boolean launchedWithin(LivingEntity alvo, int ticks) {
        Estado estado = alvo == null ? null : ESTADOS.get(alvo.m_20148_());
        return estado != null && estado.voo != null && agora(alvo) - estado.voo.desde <= ticks;
    }

    /**
     * Players count as flying while their "fly" skill is active. Other entities count when they
     * have no gravity and are off the ground.
     */
    private static boolean voando(LivingEntity alvo) {
        if (alvo instanceof Player player) {
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(cap -> cap.getSkills().isSkillActive("fly"))
                    .orElse(false);
        }
        return alvo.m_20068_() && !alvo.m_20096_();
    }

    private static boolean alto(LivingEntity alvo) {
        return alvo.m_9236_().m_45756_(alvo, alvo.m_20191_().m_82386_(0, -0.4, 0));
    }

    private static void parar(LivingEntity alvo) {
        alvo.m_20256_(Vec3.f_82478_);
        alvo.f_19864_ = true;
    }

    /**
     * Restores the gravity flag saved at a wall pin and clears it, so repeated calls do nothing.
     */
    private static void soltarParede(LivingEntity alvo, Voo voo) {
        if (voo == null || voo.semGravidade == null) return;
        alvo.m_20242_(voo.semGravidade);
        voo.semGravidade = null;
    }

    /**
     * Any runtime or linkage error is treated as no external flow, so the reaction goes ahead.
     */
    private static boolean externo(LivingEntity alvo) {
        try {
            return ChampionsCombatService.isFlowActive(alvo)
                    || ChampionsCombatService.isGrabActive(alvo)
                    || ChampionsCinematicService.isActive(alvo);
        } catch (RuntimeException | LinkageError erro) {
            return false;
        }
    }

    /**
     * Phases run on the combat clock. tick() below uses server ticks for hit freshness and
     * SILENCIO.
     */
    private static long agora(LivingEntity alvo) {
        return ChampionsCombatClock.ticks();
    }

    /**
     * Falls back to the level's game time when the entity has no server.
     */
    private static long tick(LivingEntity alvo) {
        MinecraftServer servidor = alvo.m_20194_();
        return servidor != null ? servidor.m_129921_() : alvo.m_9236_().m_46467_();
    }

    private static boolean silencio(LivingEntity alvo) {
        Long ate = SILENCIO.get(alvo.m_20148_());
        return ate != null && alvo.m_20194_() != null && alvo.m_20194_().m_129921_() <= ate;
    }

    /**
     * Searches every server level, so an entity is found wherever it is.
     */
    private static LivingEntity achar(MinecraftServer server, UUID alvo) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(alvo) instanceof LivingEntity entidade) return entidade;
        }
        return null;
    }

    /**
     * Remembers the last attacker id, so later events sent without an attacker still name them,
     * and sends 0 when none is known. The serial goes up before each packet, which gives clients
     * an order within a session.
     */
    private static void enviar(LivingEntity alvo, LivingEntity atacante, Estado estado,
                               int evento, int valor, int extra, Vec3 pos, float yaw) {
        if (atacante != null) estado.ultimoAtacante = atacante.m_19879_();
        FightSceneS2C pacote = new FightSceneS2C(1, estado.sessao, evento,
                Math.max(0, estado.ultimoAtacante), alvo.m_19879_(), valor, extra, ++estado.serial,
                pos, yaw);
        if (ChampionsCombatDebug.enabled()) {
            ChampionsCombatDebug.server(
                    ChampionsCombatDebug.Category.STATE,
                    "reaction %s ev=%d v=%d x=%d id=%d tick=%d pos=%.2f,%.2f,%.2f ground=%s noGrav=%s",
                    alvo.m_7755_().getString(), evento, valor, extra, alvo.m_19879_(), agora(alvo),
                    pos.f_82479_, pos.f_82480_, pos.f_82481_, alvo.m_20096_(), alvo.m_20068_());
        }
        FightNet.send(pacote, alvo, BossCortes.alemDoCorpo(alvo, atacante));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // FIM_E is sent on death only if the entity was still in flight, lying or busy. Gravity
        // flags are restored either way.
        LivingEntity alvo = event.getEntity();
        if (alvo.m_9236_().m_5776_()) return;
        Estado estado = ESTADOS.remove(alvo.m_20148_());
        if (estado != null) {
            soltarRecuperacao(alvo, estado);
            soltarParede(alvo, estado.voo);
            if (estado.voo != null || estado.deitado != null || agora(alvo) < estado.ocupadoAte) {
                enviar(alvo, null, estado, FIM_E, 0, 0, alvo.m_20182_(), alvo.f_20883_);
            }
        }
        FightLanding.forget(alvo);
    }

    /**
     * Runs last and only for teleports that still stand. A downed entity is released so no flight
     * or knockdown survives the jump.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTeleport(EntityTeleportEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof LivingEntity alvo)
                || alvo.m_9236_().m_5776_()) {
            return;
        }
        if (downed(alvo)) release(alvo);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Estado estado = ESTADOS.remove(player.m_20148_());
        if (estado != null) {
            soltarRecuperacao(player, estado);
            soltarParede(player, estado.voo);
        }
        SILENCIO.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Estado estado = ESTADOS.remove(player.m_20148_());
        if (estado != null) {
            soltarRecuperacao(player, estado);
            soltarParede(player, estado.voo);
        }
        FightLanding.forget(player);
        GOLPES.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity alvo)) {
            return;
        }
        clearForLevelExit(alvo);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTravelToDimension(EntityTravelToDimensionEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().m_5776_()
                || !(event.getEntity() instanceof LivingEntity alvo)) {
            return;
        }
        clearForLevelExit(alvo);
    }

    /**
     * Shared by level exit and dimension travel. Gravity flags are restored first, then every map
     * entry and the landing watch for the entity are dropped.
     */
    private static void clearForLevelExit(LivingEntity alvo) {
        Estado estado = ESTADOS.remove(alvo.m_20148_());
        if (estado != null) {
            soltarRecuperacao(alvo, estado);
            soltarParede(alvo, estado.voo);
        }
        FightLanding.forget(alvo);
        GOLPES.remove(alvo.m_20148_());
        GUARDA.remove(alvo.m_20148_());
        MINIMO.remove(alvo.m_20148_());
        DECLARADAS.remove(alvo.m_20148_());
        SILENCIO.remove(alvo.m_20148_());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        for (Map.Entry<UUID, Estado> entry : new ArrayList<>(ESTADOS.entrySet())) {
            LivingEntity alvo = achar(event.getServer(), entry.getKey());
            if (alvo != null) {
                soltarRecuperacao(alvo, entry.getValue());
                soltarParede(alvo, entry.getValue().voo);
            }
        }
        GOLPES.clear();
        GUARDA.clear();

        ESTADOS.clear();
        SILENCIO.clear();
        DECLARADAS.clear();
    }

    /**
     * A pending hit. tick is the server tick of recording, and declarada is -1 when no class was
     * declared.
     */
    private record Golpe(int attackerId, String clip, float damage, long tick, int declarada) {
    }

    private record Declarada(int attackerId, int classe, String clip) {
    }

    /**
     * One flight. desde and giro are clock ticks (giro is 6 after desde) and desdeTick is a server
     * tick. parede and preso are -1 until a wall pin, semGravidade is null unless a wall pin saved
     * a flag, perfil becomes 3 after a bounce and 4 after a wall release, and movidos counts
     * sub-step moves.
     */
    private static final class Voo {
        final long desde;
        final long giro;
        final long desdeTick;
        final int lance;
        final boolean cai;
        boolean quicou;
        boolean voava;
        boolean ligouVoo;
        long parede = -1;
        long preso = -1;
        Vec3 normal = Vec3.f_82478_;
        Vec3 antes;
        Boolean semGravidade;

        final boolean arco;
        int perfil;

        int juggles;
        long penduraAte = -1;
        int movidos = 1;

        Voo(long desde, long desdeTick, int lance, boolean voava, Vec3 antes) {
            this.desde = desde;
            this.desdeTick = desdeTick;
            this.giro = desde + 6;
            this.lance = lance;
            this.cai = ReactionExits.spike(lance);
            this.voava = voava;
            this.antes = antes;
            this.arco = ReactionArc.enabled();
            this.perfil = ReactionArc.profile(lance);
        }
    }

    private record Desliza(long desde, double dx, double dz, double inicio) {
    }

    /**
     * A knockdown from desde to ate in clock ticks. onde is the reference point for movement, and
     * pedido is set by getUpRequested.
     */
    private static final class Deitado {
        final long desde;
        final long ate;
        Vec3 onde;
        boolean pedido;

        Deitado(long desde, long ate, Vec3 onde) {
            this.desde = desde;
            this.ate = ate;
            this.onde = onde;
        }
    }

    /**
     * desde stays -1 until the first andarRecuperacao pass. feito counts the ticks already moved,
     * and semGravidade is the flag to restore when the dash ends.
     */
    private static final class Recuperacao {
        long desde = -1;
        long feito;
        final float yaw;
        final boolean semGravidade;
        boolean bloqueada;

        Recuperacao(LivingEntity alvo, float yaw) {
            this.yaw = yaw;
            this.semGravidade = alvo.m_20068_();
        }
    }

    /**
     * sessao is random for each Estado, so clients can tell a new one apart. ultForca -1 means no
     * reaction yet, and the -99 times let the first checks pass.
     */
    private static final class Estado {
        final UUID sessao = UUID.randomUUID();
        int serial;
        int seqN = 0;
        int ultForca = -1;
        long seqT = -99;
        long ultT = -99;
        Voo voo;
        Deitado deitado;
        Recuperacao recuperacao;
        Desliza desliza;
        int ultimoAtacante = -1;
        long ocupadoAte = -1;
        long voltaAte = -1;
    }
}
