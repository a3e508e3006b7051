package com.dragonminez.champions.fight.heavy;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.ChampionsUltimateRealTime;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.FightInputs;
import com.dragonminez.champions.fight.FightRealTime;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.linhagem.ErroCombate;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.linhagem.TipoCarga;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.regras.Acao;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsAirborneStun;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.combat.KnockbackHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.LoggerFactory;

/**
 * Orquestrador de servidor do ataque forte: carga, soltura, contagem do combo e o golpe que
 * nasce do melee seguinte.
 *
 * <p>O estado mora so no servidor; o cliente recebe a carga e o combo via {@link FightSceneS2C}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class HeavyAttack {

    /** Tipos de evento enviados ao cliente por este sistema. */
    public static final int E_CARGA = 1;
    public static final int E_SOLTA = 2;
    public static final int E_CANCELA = 3;
    public static final int E_FORTE = 4;
    public static final int E_GUARDA = 5;
    public static final int E_CINE = 6;
    public static final int E_COMBO = 7;

    private static final int ATRASO_MAX = 3;

    /** Teto da carga, em ticks. */
    private static final int CARGA_TETO = 70;

    /** Folga, em ticks, antes de um golpe leve poder cancelar a carga. */
    private static final int LEVE_FOLGA = 5;

    /** Segurar o botao manda pacote o tempo todo; o broadcast nao vai na risca do tick. */
    private static final int MOSTRA_INTERVALO = 4;

    private static final Map<UUID, Carga> CARGAS = new HashMap<>();
    private static final Map<UUID, Combo> COMBOS = new HashMap<>();
    /** Quem bloqueou NESTE tick. */
    private static final Map<UUID, Long> BLOQUEIOS = new HashMap<>();
    /** Anti-spam do broadcast da carga, por atacante (segurar o botao manda pacote o tempo todo). */
    private static final Map<UUID, Long> MOSTRAS = new HashMap<>();

    /** O golpe forte em curso. */
    private static Atual atual;
    /** De quem veio o "forte" que abriu a janela. */
    private static ServerPlayer pedidoDe;
    /** Quando o forte foi pedido, em ms. */
    private static long pedidoMs;

    private HeavyAttack() {}

    /** A cena do forte corre em tempo real e desacelerada. */
    private static boolean lento() {
        return FightRealTime.Scene.HEAVY_INPUT.realTime() && ChampionsUltimateRealTime.sceneSlow();
    }

    private static long agoraMs() {
        return ChampionsCombatClock.nowMs();
    }

    private static long chegadaMs() {
        long chegada = FightInputs.arrivalNs();
        // An arrival time of 0 means none was recorded, so the current clock in ms is used.
        return chegada == 0L ? agoraMs() : ChampionsCombatClock.msOf(chegada);
    }

    /**
     * Tempo de vida da carga. No modo lento, uma carga ja solta segue o relogio real da soltura;
     * fora dele, vale o tempo de vida em ticks.
     */
    private static boolean expirou(Carga carga, long agora, boolean verde, boolean autoritativo) {
        // In slow mode a released charge expires at once when it is no longer valid for its owner
        // (verde false) or when the tick clock reads earlier than its start. Otherwise the release
        // wall time decides. autoritativo picks the cleanup rule, which the tick loop and
        // ownsInteractions use.
        if (lento() && carga.solta >= 0L) {
            return !verde || agora < carga.inicio ? true
                    : autoritativo
                            ? HeavyInputTiming.releaseCleanup(true, agora, carga.solta, agoraMs(), carga.soltaMs)
                            : HeavyInputTiming.releaseExpired(true, agora, carga.solta, agoraMs(),
                                    carga.soltaMs);
        }
        return HeavyChargeLifetime.expired(agora, carga.inicio, carga.solta, verde);
    }

    /**
     * A entrada de carga do botao forte: {@code 0..2} liga/segura a mira nessa direcao,
     * {@code >= 10} e a SOLTA (direcao {@code min(2, ticks - 10)}); negativo cancela.
     */
    public static void onCarga(ServerPlayer salta, int ticks) {
        if (salta == null) return;
        long agora = ChampionsCombatClock.ticks();
        long chegada = chegadaMs();
        UUID id = salta.m_20148_();
        // A negative value cancels and also drops the buffered inputs on channels 7/8.
        if (ticks < 0) {
            clearCharge(salta);
            return;
        }
        // Release codes: 10, 11 and 12 give directions 0, 1 and 2. Higher values clamp to 2; for
        // example, 14 gives min(2, 4) = 2.
        if (ticks >= 10) {
            Carga carga = CARGAS.get(id);
            // So uma carga ainda segurada pode ser solta; soltura repetida e ignorada.
            if (carga == null || carga.solta >= 0)
                return;
            // A different player object for the same UUID, or a player who can no longer charge,
            // drops the charge instead of releasing it.
            if (carga.owner != salta || !podeCarregar(salta)) {
                clearCharge(salta);
                return;
            }
            // The release stores both the server tick and the input arrival in ms. Slow mode
            // measures the hold from the arrival times.
            carga.solta = agora;
            carga.soltaMs = chegada;
            carga.dir = Math.min(2, ticks - 10);
            Combo combo = COMBOS.get(id);
            carga.ritmo = combo != null && vivo(combo, agora, chegada);
            if (ChampionsCombatDebug.enabled()) {
                ChampionsCombatDebug.server(
                        ChampionsCombatDebug.Category.INPUT,
                        "heavy release player=%s slow=%b held=%d ticks / %d ms, since last hit=%s ticks / %s ms, rhythm tick=%b real=%b used=%b, hits=%d",
                        salta.m_7755_().getString(),
                        lento(),
                        agora - carga.inicio,
                        chegada - carga.inicioMs,
                        combo == null ? "-" : String.valueOf(agora - combo.ultimo),
                        combo == null ? "-" : String.valueOf(chegada - combo.ultimoMs),
                        combo != null && HeavyInputTiming.chainAlive(false, agora, combo.ultimo, 0L, 0L),
                        combo != null && HeavyInputTiming.chainAlive(true, agora, combo.ultimo,
                                chegada, combo.ultimoMs),
                        carga.ritmo,
                        combo == null ? 0 : combo.n);
            }
            // comboAntes, quebra and comboAlvo are copied so that later hits, or the combo entry
            // being removed, cannot change what this release will strike with. syncCombo shows
            // these frozen values while the charge is released.
            carga.comboAntes = carga.ritmo ? combo.n : 0;
            carga.quebra = carga.ritmo && combo.quebra;
            // O estado do combo fica congelado na soltura.
            carga.comboAlvo = carga.ritmo ? combo.alvo : null;
            // A release is only announced after the start has been shown, so the client never gets
            // E_SOLTA without an E_CARGA before it.
            if (!carga.visivel) mostrar(salta, carga, agora); // a carga que ainda nao tinha aparecido
            if (carga.visivel) enviar(salta, null, E_SOLTA, carga.dir, 0, salta.m_20182_());
            return;
        }
        int dir = Math.min(2, ticks);
        Carga carga = CARGAS.get(id);
        // A new press after a released charge replaces it, with fresh start times.
        if (carga == null || carga.solta >= 0) {
            // Quem nao pode gastar forte nao comeca nem mostra mira.
            if (!podeCarregar(salta)) return;
            carga = new Carga();
            carga.owner = salta;
            carga.inicio = agora;
            carga.inicioMs = chegada;
            CARGAS.put(id, carga);
            // Called only when a new charge is created, not on every held input.
            LinhagemServico.cargaForte(salta);
        }
        carga.dir = dir;
        mostrar(salta, carga, agora);
    }

    /** Diagnostico Dev: por que a carga foi cancelada. */
    private static void diagCarga(ServerPlayer salta, String motivo, long idade) {
        if (!ChampionsCombatDebug.enabled() || salta == null) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, salta).orElse(null);
        LoggerFactory.getLogger("HeavyAttack").info(
                "carga cancelada ({}) idade={} vivo={} item={} travado={} atordoado={} guarda={} acao={} chao={}",
                motivo, idade, salta.m_6084_(),
                !salta.m_21205_().m_41619_() || !PlayerAttackHelper.segundaMaoLivre(salta),
                ChampionsCinematicService.isMotionLocked(salta),
                stats != null && stats.getStatus().isStunned(),
                stats != null && stats.getStatus().isBlocking(),
                stats != null && stats.getStatus().isActionCharging(),
                salta.m_20096_());
    }

    /** So quem esta com as maos livres e sem outra acao carrega o forte. */
    private static boolean podeCarregar(ServerPlayer salta) {
        if (ChampionsStagger.blocksOffense(salta))
            return false;
        if (salta == null || !salta.m_6084_() || salta.m_5833_() || salta.m_20159_() || salta.m_9232_())
            return false;
        if (!ChampionsRegionApi.isCombatAllowed(salta))
            return false;
        if (!salta.m_21205_().m_41619_() || !PlayerAttackHelper.segundaMaoLivre(salta)
                || ArmasCompat.forteCede(salta))
            return false;
        // Em meio a uma cutscene nao ha carga pra comecar.
        if (ChampionsCinematicService.isMotionLocked(salta))
            return false;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, salta).orElse(null);
        // A player with no stats is allowed to charge.
        return stats == null || (!stats.getStatus().isStunned()
                && !stats.getStatus().isBlocking()
                && !stats.getStatus().isActionCharging());
    }

    private static void mostrar(ServerPlayer salta, Carga carga, long agora) {
        // When already visible, the charge returns early if the direction is unchanged, or if less
        // than 2 ticks passed since the last send. A negative gap does not block.
        if (carga.visivel) {
            // Ja visivel: so re-anuncia quando a direcao mudou, e nao mais que a cada 2 ticks.
            if (carga.dir == carga.dirMostrada || agora - carga.mostrada >= 0 && agora - carga.mostrada < 2) return;
        } else {
            Long ultima = MOSTRAS.get(salta.m_20148_());
            // The first appearance is throttled per player, across charges, to once every
            // MOSTRA_INTERVALO ticks. A negative difference, from a clock that went back, does not
            // throttle. A throttled charge stays invisible, so E_SOLTA and E_CANCELA are not sent
            // for it.
            if (ultima != null && agora - ultima >= 0 && agora - ultima < MOSTRA_INTERVALO) return;
            MOSTRAS.put(salta.m_20148_(), agora);
            carga.visivel = true;
        }
        carga.mostrada = agora;
        carga.dirMostrada = carga.dir;
        // A barra do cliente acaba quando o golpe fica pronto: desconta o que a carga ja segurou.
        int duracao = (int) Math.ceil((noRitmo(salta, agora) ? 12 : 16)
                / LinhagemServico.velocidadeCarga(salta, TipoCarga.FORTE));
        // Nunca manda menos de 5 ticks.
        int espera = Math.max(5, duracao - (int) Math.max(0L, agora - carga.inicio));
        // Example: out of combo at charge speed 1.5, duracao = ceil(16 / 1.5) = 11. After 4 held
        // ticks the client is told 7; after 8 ticks it is told 5, the floor.
        enviar(salta, null, E_CARGA, carga.dir, espera, salta.m_20182_());
    }

    /** Fim do tick: expira cargas, prende o inicio da carga e sincroniza o combo. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, after that tick's inputs and hits.
        if (event.phase != TickEvent.Phase.END)
            return;
        Iterator<Map.Entry<UUID, Carga>> it = CARGAS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Carga> e = it.next();
            Carga carga = e.getValue();
            // A player who is no longer online is dropped without a packet.
            ServerPlayer salta = event.getServer().m_6846_().m_11259_(e.getKey());
            if (salta == null) {
                it.remove();
                continue;
            }
            long agora = ChampionsCombatClock.ticks();
            // The charge expires when the owner object has changed or the player can no longer
            // charge.
            if (expirou(carga, agora, carga.owner == salta && podeCarregar(salta), true)) {
                diagCarga(salta, "tick", agora - carga.inicio);
                it.remove();
                if (carga.visivel)
                    enviar(salta, null, E_CANCELA, 0, 0, salta.m_20182_());
                continue;
            }
            // A released charge keeps its times frozen; only held charges get clamped.
            if (carga.solta >= 0)
                continue;
            // O hold medido nunca passa de 60 ticks / 3000 ms.
            carga.inicio = Math.max(carga.inicio, agora - 60L);
            // Example: held since tick 100 and the clock now reads 200, so inicio moves to 140 and
            // the measured hold reads 60 ticks. Holding longer never raises the level past that.
            carga.inicioMs = Math.max(carga.inicioMs, agoraMs() - 3000L);
            // A charge that is still invisible is retried every tick, so a first broadcast that
            // MOSTRAS throttled still goes out a few ticks later.
            if (carga.visivel && carga.dir == carga.dirMostrada)
                continue;
            mostrar(salta, carga, agora);
        }
        // Only players with a combo or a charge are synced. A combo that died is sent once more as
        // empty and then removed, so the client stops getting packets.
        for (ServerPlayer todos : event.getServer().m_6846_().m_11314_()) {
            if (!COMBOS.containsKey(todos.m_20148_()) && !CARGAS.containsKey(todos.m_20148_()))
                continue;
            syncCombo(todos);
            Combo combo = COMBOS.get(todos.m_20148_());
            if (combo != null
                    && !vivo(combo, ChampionsCombatClock.ticks(), agoraMs()))
                COMBOS.remove(todos.m_20148_());
        }
        // Cleared at tick end, so a block only suppresses hits confirmed in the tick it happened.
        BLOQUEIOS.clear(); // o bloqueio vale so pelo tick em que apareceu
    }

    /** A carga e mais curta dentro do combo. */
    private static boolean noRitmo(ServerPlayer salta, long agora) {
        Combo combo = COMBOS.get(salta.m_20148_());
        return combo != null && vivo(combo, agora, agoraMs());
    }

    /** True enquanto uma carga viva do ataque pesado pode cancelar este input. */
    private static boolean ownsInteractions(Player player) {
        if (!(player instanceof ServerPlayer salta))
            return false;
        Carga carga = CARGAS.get(salta.m_20148_());
        return carga != null && !expirou(
                carga,
                ChampionsCombatClock.ticks(),
                carga.owner == salta && podeCarregar(salta),
                true);
    }

    /** Quebra/uso de bloco nunca viram ação paralela durante a carga do ataque pesado. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeavyDigging(PlayerInteractEvent.LeftClickBlock event) {
        // Abort actions pass through, so letting go of a dig is never cancelled.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.ABORT
                && ownsInteractions(event.getEntity()))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeavyBlockBreak(BlockEvent.BreakEvent event) {
        if (ownsInteractions(event.getPlayer()))
            event.setCanceled(true);
    }

    /** Melee vanilla fora do proprio forte e cancelado durante a carga. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeavyVanillaAttack(AttackEntityEvent event) {
        // The heavy's own melee is let through; every other attack during the charge is cancelled.
        if (ownsInteractions(event.getEntity()) && !active(event.getEntity()))
            event.setCanceled(true);
    }

    /** Use/interação é cancelado durante a carga. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeavyUse(PlayerInteractEvent event) {
        if ((event instanceof PlayerInteractEvent.RightClickBlock
                || event instanceof PlayerInteractEvent.RightClickItem
                || event instanceof PlayerInteractEvent.EntityInteract
                || event instanceof PlayerInteractEvent.EntityInteractSpecific)
                && ownsInteractions(event.getEntity())) {
            // The result is set to FAIL as well as cancelled, so the interaction reports failure
            // rather than success.
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    /**
     * O combo esta vivo enquanto a janela desde o ultimo hit nao fechou (16 ticks, ou o relogio
     * real no modo lento) ou enquanto o alvo ainda esta lancado no ar.
     */
    private static boolean vivo(Combo combo, long agora, long agoraMs) {
        if (lento()) {
            return HeavyInputTiming.chainAlive(true, agora, combo.ultimo, agoraMs, combo.ultimoMs)
                    || (combo.alvo != null && combo.alvo.m_6084_() && !combo.alvo.m_213877_()
                            && HitReactions.launched(combo.alvo));
        }
        // Outside slow mode, a hit at tick 100 keeps the combo alive through tick 116. A last hit
        // stamped after the current tick is never alive, even with a launched target.
        return agora >= combo.ultimo
                && (agora - combo.ultimo <= 16
                || (combo.alvo != null && combo.alvo.m_6084_() && !combo.alvo.m_213877_() && HitReactions.launched(combo.alvo)));
    }

    /** Nivel da carga no momento de SOLTAR. */
    private static int chargeLevel(ServerPlayer salta, Carga carga, long solta, long soltaMs, boolean ritmo) {
        // The bonus is the field divided by 50, clamped to 0..3; for example, 120 gives 2 and 400
        // gives 3.
        int bonus = Math.min(3, Math.max(0, salta.f_8943_ / 50));
        // The held time is scaled by charge speed and offset by 4 plus the bonus before HeavyRules
        // maps it. The result never drops below level 1.
        int n = Math.max(1,
                HeavyRules.level((int) Math.round(
                        HeavyInputTiming.heldTicks(lento(), carga.inicio, solta, carga.inicioMs, soltaMs)
                                * LinhagemServico.velocidadeCarga(salta, TipoCarga.FORTE))
                        + 4 + bonus, ritmo));
        // Sem stamina, o nivel 2 cai para 1.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, salta).orElse(null);
        // This only reports the level. Stamina is taken once, in begin().
        return n == 2 && stats != null && stats.getResources().getCurrentStamina() < 10.0F ? 1 : n;
    }

    /** Envia ao atacante o estado do combo e da carga. */
    private static void syncCombo(ServerPlayer salta) {
        long agora = ChampionsCombatClock.ticks();
        long agoraMs = agoraMs();
        Combo combo = COMBOS.get(salta.m_20148_());
        boolean vivo = combo != null && vivo(combo, agora, agoraMs);
        LivingEntity alvo = vivo ? combo.alvo : null;
        int n = vivo ? combo.n : 0;
        boolean quebra = vivo && combo.quebra;
        Carga carga = CARGAS.get(salta.m_20148_());
        // Uma carga já solta mostra o combo congelado na soltura.
        if (carga != null && carga.solta >= 0) {
            vivo = carga.ritmo;
            n = carga.comboAntes;
            quebra = carga.quebra;
            alvo = carga.comboAlvo;
        }
        // Bit layout sent to the client: 2 = combo alive, 1 = combo marked for break, 4 = heavy
        // ready, 8 = target can be broken. For example, alive with a break mark and ready gives
        // 2|1|4 = 7.
        int info = vivo ? 2 | (quebra ? 1 : 0) : 0;
        // "FORTE PRONTO": a carga viva ja alcancou o nivel 2.
        boolean forte = carga != null && carga.owner == salta && podeCarregar(salta)
                && !expirou(carga, agora, true, true)
                && chargeLevel(salta, carga, carga.solta < 0 ? agora : carga.solta,
                        carga.solta < 0 ? agoraMs : carga.soltaMs, vivo)
                        == 2;
        if (forte) info |= 4;
        // O alvo pode ser quebrado: combo de 5+ com quebra, alvo vivo, sem guarda e sem outra cena.
        if (forte && vivo && n >= 5 && quebra && alvo != null && alvo.m_6084_()
                && !alvo.m_213877_() && alvo.m_9236_() == salta.m_9236_()
                && !ChampionsStagger.resistsControl(alvo)
                && !StatsProvider.get(StatsCapability.INSTANCE, alvo)
                        .map(stats -> stats.getStatus().isBlocking()).orElse(false)
                && !outraCena(salta) && !outraCena(alvo)
                && !ChampionsCombatCoordinator.isBusy(salta.m_20148_())
                && !ChampionsCombatCoordinator.isBusy(alvo.m_20148_())
                && ChampionsRegionApi.isCombatAllowed(salta, alvo))
            info |= 8;
        // Carga solta ou alvo lancado congelam a previsao.
        int prediction = !vivo ? 0
                : (carga != null && carga.solta >= 0) || (alvo != null && HitReactions.launched(alvo))
                ? 6
                : HeavyInputTiming.remaining(lento(), agora, combo.ultimo, agoraMs, combo.ultimoMs);
        // The remaining-window branch runs only when vivo came from a live combo. A released
        // charge takes the fixed 6, so combo is never read while null here.
        NetworkHandler.sendToPlayer(new FightSceneS2C(E_COMBO, UUID.randomUUID(), E_COMBO, salta.m_19879_(),
                alvo == null ? -1 : alvo.m_19879_(), n, HeavyComboPrediction.pack(info, prediction), 0,
                salta.m_20182_(), 0f), salta);
    }

    /* ---------------- abertura ---------------- */

    /**
     * Abre a janela do golpe forte para o melee seguinte: confere as maos livres e a carga ja
     * solta, mede o nivel, cobra a stamina e escolhe o finalizador.
     */
    public static void begin(ServerPlayer salta, long recebidoMs) {
        // The request is stamped before any check can return. A refused begin still leaves
        // pedidoDe and pedidoMs set, and end() and confirmedHit read them as this player's timing
        // reference.
        atual = null;
        pedidoDe = salta;
        pedidoMs = recebidoMs;
        if (salta == null || !ChampionsRegionApi.isCombatAllowed(salta))
            return;
        if (ChampionsRegrasApi.recusa(salta, Acao.QUALQUER, "forte") != null)
            return;
        if (!salta.m_21205_().m_41619_() || !PlayerAttackHelper.segundaMaoLivre(salta)
                || ArmasCompat.forteCede(salta))
            return;
        // Sem carga nao ha forte.
        int dir = FightInputs.peek(salta, 7, 8, -1);
        Carga carga = CARGAS.get(salta.m_20148_());
        // The buffered input on channels 7/8 is only read here. end() and discard() take it out.
        if (dir < 0 || carga == null)
            return;
        // A carga precisa estar solta e nao ter passado do teto.
        if (carga.solta < carga.inicio || HeavyInputTiming.overCeiling(lento(), carga.inicio, carga.solta,
                carga.inicioMs, carga.soltaMs, CARGA_TETO))
            return;
        // In slow mode expiry is judged against the arrival time of the request, recebidoMs, not
        // the current clock. Outside slow mode an owner mismatch is passed as an invalid charge
        // and expires it.
        if (lento()) {
            if (carga.owner != salta
                    || HeavyInputTiming.releaseExpired(true, ChampionsCombatClock.ticks(), carga.solta, recebidoMs,
                            carga.soltaMs))
                return;
        } else if (HeavyChargeLifetime.expired(ChampionsCombatClock.ticks(), carga.inicio, carga.solta,
                carga.owner == salta)) {
            return;
        }
        boolean ritmo = carga.ritmo;
        // The level uses the frozen release tick and ms, so the delay between release and swing
        // does not change it.
        int n = chargeLevel(salta, carga, carga.solta, carga.soltaMs, ritmo);
        int antes = carga.comboAntes;
        // O nivel 2 custa stamina; sem ela, cai para 1.
        if (n == 2) {
            // This is the only place stamina is spent, once per begin. chargeLevel only reads
            // stamina, so the check is repeated here before removing it.
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, salta).orElse(null);
            if (stats != null) {
                if (stats.getResources().getCurrentStamina() < 10.0F)
                    n = 1;
                else
                    stats.getResources().removeStamina(10.0F);
            }
        }
        String fin = HeavyRules.finisher(n, Math.min(2, dir), antes, carga.quebra && ritmo);
        if (ChampionsCombatDebug.enabled()) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                    "heavy begin player=%s slow=%b level=%d fin=%s before=%d rhythm=%b break=%b release->swing=%d ms",
                    salta.m_7755_().getString(), lento(), n, fin, antes, ritmo, carga.quebra,
                    recebidoMs - carga.soltaMs);
        }
        atual = new Atual(salta, n, Math.min(2, dir), antes, fin, new boolean[]{false},
                new HashSet<>(), new boolean[]{false});
    }

    /** Variante sem instante de pedido conhecido: usa o relogio atual. */
    public static void begin(ServerPlayer salta) {
        begin(salta, agoraMs());
    }

    /** O golpe forte deste player esta em curso? */
    public static boolean active(Player salta) {
        return atual != null && atual.player() == salta;
    }

    /**
     * Chamado no melee do golpe forte quando o alvo pode estar em guarda. Guarda levantada para o
     * golpe; sem guarda, o nivel 2 quebra a guarda.
     *
     * @return true se o golpe forte quebra a guarda.
     */
    public static boolean breaksGuard(Entity hitou, LivingEntity alvo, boolean alvoBlocking) {
        // Only the player who opened the current heavy strike is affected; any other attacker gets
        // false.
        if (atual == null || hitou != atual.player())
            return false;
        // A blocking target stops the strike. parou makes afterHit return early and keeps end()
        // from recording a whiff.
        if (alvoBlocking) {
            atual.parou()[0] = true;
            return false;
        }
        if (atual.nivel() < 2)
            return false;
        // Level 2 or higher against a target that is not blocking sets guarda, and afterHit then
        // takes the short-push branch instead of a launch or finisher.
        atual.guarda()[0] = true;
        return true;
    }

    /* ---------------- o dano ---------------- */

    /** Multiplica o dano melee do golpe forte pelo nivel e pelo combo anterior. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamageModify(DMZEvent.DamageModifyEvent event) {
        if (atual == null)
            return;
        if (event.getAttacker() != atual.player() || event.getSourceType() != DMZEvent.DamageSourceType.MELEE)
            return;
        // LOW priority makes this multiplier apply after handlers at normal priority. Only melee
        // from the current heavy player is scaled.
        event.setAmount(event.getAmount() * HeavyRules.damage(atual.nivel(), atual.antes()));
    }

    /** Depois do hit confirmado do melee: empurra, lanca ou abre a cena do finalizador. */
    public static void afterHit(ServerPlayer salta, LivingEntity alvo) {
        Atual a = atual;
        if (a == null || a.player() != salta || alvo == null || !alvo.m_6084_())
            return;
        // acertou is filled only by confirmedHit, so a melee whose damage was never committed does
        // nothing here.
        if (a.parou()[0] || !a.acertou().contains(alvo.m_19879_()))
            return; // guarda parou o golpe, ou o alvo nao levou dano confirmado

        Vec3 altura = CosmosEntityGeometry.nearestPosition(salta, alvo);
        Vec3 ponto = HeavyRules.away(salta.m_20182_(), altura);
        Vec3 centro = salta.m_20191_().m_82399_().m_165921_(
                CosmosEntityGeometry.nearestBox(salta, alvo).m_82399_(), 0.6);

        // Quem resiste a deslocamento nao e empurrado nem lancado.
        if (ChampionsStagger.resistsControl(alvo)
                || BossImunidade.bloqueia(alvo, BossImunidadeRegras.Tipo.DESLOCAMENTO, salta)) {
            // i packs the level in the low two bits and the direction above them; for example,
            // level 2 with direction 1 gives 2 | 4 = 6.
            enviar(salta, alvo, E_FORTE, a.nivel() | (a.dir() << 2), 0, centro);
            return;
        }

        if (a.guarda()[0]) {
            // Guarda quebrada: empurrao curto.
            KnockbackHelper.apply(alvo, HeavyRules.breakPush(ponto));
            HitReactions.minimumMedia(alvo);
            enviar(salta, alvo, E_GUARDA, 0, 0, centro);
            return;
        }
        // A level 1 strike on a target that is blocking ends here with no push and no packet.
        if (a.nivel() == 1
                && StatsProvider.get(StatsCapability.INSTANCE, alvo).map(s -> s.getStatus().isBlocking())
                        .orElse(false)) {
            return;
        }
        if (a.nivel() == 1) { // nivel 1: empurrao curto e o combo fica marcado para quebra
            KnockbackHelper.apply(alvo, HeavyRules.breakPush(ponto));
            HitReactions.minimumMedia(alvo);
            // Creates the combo if it is absent. A later hit that finds the combo no longer vivo
            // resets quebra to false.
            COMBOS.computeIfAbsent(salta.m_20148_(), u -> new Combo()).quebra = true;
            enviar(salta, alvo, E_FORTE, 1 | (a.dir() << 2), 0, centro);
            return;
        }
        // Com outra cena em curso no alvo ou no atacante, nao ha lancamento nem finalizador.
        if (outraCena(alvo) || outraCena(salta)) {
            enviar(salta, alvo, E_FORTE, 2 | (a.dir() << 2), 0, centro);
            return;
        }
        String fin = a.fin();
        // A cine against a target the coordinator holds falls back to the plain finisher for the
        // direction.
        if ("cine".equals(fin) && ChampionsCombatCoordinator.isBusy(alvo.m_20148_()))
            fin = HeavyRules.finalOf(a.dir());
        if ("cine".equals(fin)) {
            // extra is the finisher index plus one, so 0 tells the client that no finisher
            // started.
            boolean cine = HeavyCine.start(salta, alvo, a.dir(), a.antes());
            enviar(salta, alvo, E_FORTE, 2 | (a.dir() << 2), cine ? HeavyRules.index("cine") + 1 : 0, centro);
            return;
        }
        // Any airborne stun is cancelled before the launch knockback is applied.
        ChampionsAirborneStun.cancel(alvo);
        KnockbackHelper.apply(alvo, HeavyRules.launch(fin, ponto, a.dir()));
        ChampionsCombatService.openPursuitWindow(salta, alvo, ChampionsCombatStateS2C.Kind.MELEE_CLASH, null);
        enviar(salta, alvo, E_FORTE, 2 | (a.dir() << 2), HeavyRules.index(fin) + 1, centro);
    }

    /**
     * A entidade ja esta em outra cena (lease do coordenador fora de KI_CAST, cine, finalizador,
     * pursuit ou zanzoken)? Na duvida, responde que sim.
     */
    private static boolean outraCena(LivingEntity entidade) {
        // Any runtime failure while checking counts as busy, so an unconfirmed state never lets a
        // launch or cine start.
        try {
            ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(entidade.m_20148_());
            if (lease != null && lease.state() != ChampionsCombatCoordinator.State.KI_CAST)
                return true;
            return HeavyCine.active(entidade) || FinisherService.active(entidade)
                    || PursuitIntercept.active(entidade) || ZanzokenDefense.active(entidade);
        } catch (RuntimeException naoConfirma) {
            return true;
        }
    }

    /** Fim de um golpe qualquer do player. */
    public static void discard(ServerPlayer salta) {
        if (salta == null)
            return;
        FightInputs.take(salta, 7, 8, -1);
        clearCharge(salta);
    }

    /** Encerramento do melee. Um golpe leve fora da folga cancela a carga. */
    public static void end(ServerPlayer salta) {
        if (atual != null && atual.player() == salta) {
            // No confirmed hit and not stopped by a guard means the swing hit nothing, and that is
            // recorded as a heavy error.
            if (atual.acertou().isEmpty() && !atual.parou()[0])
                LinhagemServico.erro(salta, null, ErroCombate.FORTE); // socou o vento
            // O forte consumiu a carga.
            FightInputs.take(salta, 7, 8, -1);
            // Removed directly: the strike consumed the charge, so no E_CANCELA is sent.
            CARGAS.remove(salta.m_20148_());
        } else if (salta != null) {
            Carga carga = CARGAS.get(salta.m_20148_());
            long agora = ChampionsCombatClock.ticks();
            // For a melee that is not the heavy, the reference is the request time when this
            // player opened the window, otherwise now. It is measured against the LEVE_FOLGA of 5
            // ticks.
            long ref = pedidoDe == salta ? pedidoMs : agoraMs();
            if (carga != null && HeavyInputTiming.lightBreaksCharge(lento(), agora, carga.inicio, ref,
                    carga.inicioMs, LEVE_FOLGA)) {
                diagCarga(salta, "golpe que não é o forte", agora - carga.inicio);
                clearCharge(salta);
            }
        }
        atual = null;
        if (pedidoDe == salta)
            pedidoDe = null;
        if (salta != null)
            syncCombo(salta);
    }

    /** Registra quem bloqueou neste tick. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlock(DMZEvent.PlayerBlockEvent event) {
        // LOWEST priority and the cancel check mean only blocks that survived every other handler
        // are recorded.
        if (!event.isCanceled())
            BLOQUEIOS.put(event.getVictim().m_20148_(), ChampionsCombatClock.ticks());
    }

    /** Dano vanilla efetivado (fora da vida exata): confirma o hit. */
    public static void vanillaCommitted(LivingEntity alvo, DamageSource source, float dado) {
        // Exact-health entities are skipped because their damage arrives through onExactDamage;
        // this way one hit is never confirmed twice. Non-finite, zero and negative amounts never
        // count.
        if (!Float.isFinite(dado) || dado <= 0f || alvo == null || alvo.m_9236_().m_5776_()
                || ChampionsExactHealthService.isExact(alvo)) {
            return;
        }
        confirmedHit(alvo, source);
    }

    /** Dano exato efetivado: confirma o hit. */
    @SubscribeEvent
    public static void onExactDamage(ChampionsDamageCommittedEvent event) {
        if (event.getAmount().signum() > 0) {
            confirmedHit(event.getTarget(), event.getSource());
        }
    }

    private static void confirmedHit(LivingEntity alvo, DamageSource source) {
        // Only direct melee from a server player counts. Both the causing and the direct entity
        // must be that player, so projectiles and self-damage are excluded.
        if (alvo.m_9236_().m_5776_() || source == null || !(source.m_7639_() instanceof ServerPlayer salta)
                || alvo == salta || source.m_7640_() != salta || !source.m_276093_(DamageTypes.f_268464_))
            return;
        Atual a = atual;
        // The hit is recorded for the heavy even when the target blocked. Guard handling in
        // afterHit relies on parou, not on this set.
        if (a != null && a.player() == salta)
            a.acertou().add(alvo.m_19879_());
        boolean bloqueando = StatsProvider.get(StatsCapability.INSTANCE, alvo)
                .map(s -> s.getStatus().isBlocking()).orElse(false);
        // Hit bloqueado nao conta no combo.
        long agora = ChampionsCombatClock.ticks();
        // A block is taken from the current status or from a block event this same tick, since
        // BLOQUEIOS only holds the current tick.
        if (bloqueando || BLOQUEIOS.getOrDefault(alvo.m_20148_(), -1L) == agora)
            return;
        Combo combo = COMBOS.computeIfAbsent(salta.m_20148_(), u -> new Combo());
        boolean propria = pedidoDe == salta;
        long localMs = propria ? pedidoMs : agoraMs();
        // O mesmo hit confirmado duas vezes conta uma so.
        if (lento() && propria ? localMs == combo.ultimoMs : agora == combo.ultimo)
            return;
        // An expired combo restarts at 1 and loses its break mark. The target is always replaced
        // by the latest one hit.
        if (!vivo(combo, agora, localMs)) {
            combo.n = 0;
            combo.quebra = false;
        }
        combo.n++;
        combo.ultimo = agora;
        combo.ultimoMs = localMs;
        combo.alvo = alvo;
    }

    /** Instante (ms) da soltura da carga do player, ou {@link Long#MIN_VALUE} se nao houver. */
    public static long soltouEmMs(UUID playerId) {
        Carga carga = playerId == null ? null : CARGAS.get(playerId);
        // Long.MIN_VALUE marks "no released charge", since a held charge still has soltaMs of -1.
        return carga != null && carga.solta >= 0 ? carga.soltaMs : Long.MIN_VALUE;
    }

    /** Zera a contagem do combo, mantendo o alvo. */
    static void comboFechou(ServerPlayer salta) {
        // ultimo and alvo are kept, so the combo can still read as vivo while the target stays
        // launched.
        Combo combo = COMBOS.get(salta.m_20148_());
        if (combo != null) {
            combo.n = 0;
            combo.quebra = false;
        }
    }

    /* ---------------- transporte ---------------- */

    /** Envia a cena ao atacante e a quem o acompanha, e tambem a quem acompanha o alvo. */
    static void enviar(ServerPlayer salta, LivingEntity alvo, int tipo, int i, int extra, Vec3 centro) {
        FightSceneS2C pacote = new FightSceneS2C(E_COMBO, UUID.randomUUID(), tipo, salta.m_19879_(),
                alvo == null ? -1 : alvo.m_19879_(), i, extra, 0, centro, salta.m_146908_());
        NetworkHandler.sendToTrackingEntityAndSelf(pacote, salta);
        if (alvo != null)
            NetworkHandler.sendToTrackingEntityAndSelf(pacote, alvo);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer salta)
            clearCharge(salta);
        COMBOS.remove(event.getEntity().m_20148_());
        MOSTRAS.remove(event.getEntity().m_20148_());
    }

    private static void clearCharge(ServerPlayer salta) {
        // Buffered inputs are taken even when no charge exists. E_CANCELA goes out only for a
        // charge the client saw.
        Carga carga = CARGAS.remove(salta.m_20148_());
        // Descarta os inputs bufferizados da carga.
        FightInputs.take(salta, 7, 8, -1);
        if (carga != null && carga.visivel)
            enviar(salta, null, E_CANCELA, 0, 0, salta.m_20182_());
    }

    /** Atordoamento interrompe carga e combo de uma vez. */
    public static void interruptStagger(ServerPlayer salta) {
        clearCharge(salta);
        COMBOS.remove(salta.m_20148_());
        // Sent after removal, so the client receives a count of 0.
        syncCombo(salta); // o numero some agora
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer salta) {
            clearCharge(salta);
            COMBOS.remove(salta.m_20148_());
            MOSTRAS.remove(salta.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer salta) {
            clearCharge(salta);
            COMBOS.remove(salta.m_20148_());
            MOSTRAS.remove(salta.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        CARGAS.clear();
        COMBOS.clear();
        BLOQUEIOS.clear();
        MOSTRAS.clear();
        atual = null;
    }

    private static final class Carga {
        ServerPlayer owner;
        long inicio; // tick de início
        /**
         * -1 means still held; every release check uses solta >= 0.
         */
        long solta = -1; // tick da soltura
        long inicioMs; // início em ms
        long soltaMs = -1; // soltura em ms
        int dir;
        int comboAntes;
        boolean ritmo;
        boolean quebra;
        LivingEntity comboAlvo;
        boolean visivel;
        long mostrada;
        /**
         * -1 never matches a real direction, so the first show always counts as a change.
         */
        int dirMostrada = -1;
    }

    private static final class Combo {
        int n;
        /**
         * -999 keeps a new combo dead until its first hit; at tick 0 the gap is already 999, far
         * over 16.
         */
        long ultimo = -999;
        /**
         * A quarter of the minimum leaves room for ms subtraction without overflow, and it never
         * equals a real arrival time in the dedupe check.
         */
        long ultimoMs = Long.MIN_VALUE / 4;
        boolean quebra;
        LivingEntity alvo;
    }

    /** O golpe forte em curso, do begin ate o end do melee. */
    private record Atual(ServerPlayer player, int nivel, int dir, int antes, String fin,
            boolean[] guarda, Set<Integer> acertou, boolean[] parou) {
    }

    /** Registra a escuta da entrada de carga em {@link FightInputs}. */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            event.enqueueWork(() -> {
                // Channel 8 carries the charge input. enqueueWork runs the registration on the
                // main thread after setup.
                FightInputs.listen(8, HeavyAttack::onCarga);
            });
        }
    }
}
