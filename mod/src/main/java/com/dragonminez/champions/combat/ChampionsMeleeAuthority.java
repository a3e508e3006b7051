/*
 * Server-side authority for melee attack requests. Client and server submissions pass gating
 * checks, then process() picks the combo index, hand and targets. It then runs the strike at once,
 * holds it in PENDING until a due time, or pairs two reciprocal empty-hand punches into a timed
 * clash. Per-player state sits in static maps keyed by UUID; the server tick drains and expires
 * it, and death, logout, dimension change and server stop clear it. Targets come from an oriented
 * box built from the player's aim, tested against entity boxes and a block raycast, with
 * client-hinted targets also searchable in recent positions through ChaseRewind. A separate
 * handler limits vanilla attack events to the current hand's cadence through the same MeleeCadence
 * schedule.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.divino.troca.servidor.TrocaServico;
import com.dragonminez.champions.fight.cadeia.CadeiaRegras;
import com.dragonminez.champions.fight.cadeia.CadeiaServico;
import com.dragonminez.champions.fight.chase.ChaseRewind;
import com.dragonminez.champions.fight.engage.EngageService;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.corpo.LinhagemCorpoEntity;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.dragonminez.common.config.LutaConfig;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsAirborneStun;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsMeleeAuthority {
    /**
     * Per-player combo progress: the next attack index, the last accepted input sequence, the last
     * accepted tick, and the slot and hand items that resetIfNeeded compares against. Entries are
     * created lazily by computeIfAbsent and removed by clear.
     */
    private static final Map<UUID, Combo> COMBOS = new HashMap<>();
    /**
     * At most one held strike per player. process refuses new requests while an entry exists,
     * adiados runs it once executeAt passes, and reciprocal scans these entries for clash
     * partners.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Each active clash is stored twice, under both participants' UUIDs, so it can be found from
     * either side. tick and stopping pass the values through distinct before finishing them.
     */
    private static final Map<UUID, MeleeClash> CLASHES = new HashMap<>();
    /**
     * Requests made while the cadence still refers to the previous hand, at most four per player.
     * playerTick replays them in arrival order after the current hand is marked fresh.
     */
    private static final Map<UUID, ArrayDeque<CombatAttackRequestC2S>> STALE = new HashMap<>();
    /**
     * Largest gap between two punches' arrival times for them to count as reciprocal, also passed
     * to CadeiaServico.podeResponder. Arrivals at 1000 ms and 1080 ms can pair; 1000 ms and 1150
     * ms cannot.
     */
    private static final long CLASH_INPUT_WINDOW_MS = 100L;
    
    /** Ligada por padrao; a system property com "false" desliga a cadencia vanilla. */
    private static volatile boolean vanillaCadence =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.vanillaAttackCadence"));
    /**
     * Static-only holder; never instantiated.
     */
    private ChampionsMeleeAuthority() {
    }

    /**
     * Drops any held strike so adiados never runs it, restarts the combo at index 0 and notifies
     * CadeiaServico. adiados calls this when blocksDownedOffense holds for a queued player.
     */
    public static void interruptStagger(ServerPlayer player) {
        PENDING.remove(player.m_20148_());
        Combo combo = COMBOS.get(player.m_20148_());
        if (combo != null) {
            combo.next = 0;
        }
        CadeiaServico.zerou(player);
    }

    /**
     * Returns one past the last accepted sequence, so a request built with it passes
     * acceptSequence. A player with no Combo, or one whose lastSequence reached Integer.MAX_VALUE,
     * gets 1 instead of an overflowed value. Example: lastSequence 41 gives 42.
     */
    public static int nextFusionSequence(ServerPlayer player) {
        Combo combo = COMBOS.get(player.m_20148_());
        return combo == null || combo.lastSequence == Integer.MAX_VALUE ? 1 : combo.lastSequence + 1;
    }

    /**
     * Removes all melee state for the player through clear, including finishing a running clash.
     * Because the Combo is removed, lastSequence falls back to 0 and the next nextFusionSequence
     * call returns 1.
     */
    public static void resetFusionInput(ServerPlayer player) {
        clear(player.m_20148_(), player.f_8924_);
    }

    /**
     * Entry point for player input. The checks run in order and each failure silently drops the
     * request. acceptSequence records the sequence before the counter, counter-window and busy
     * gates run, so a request those gates reject cannot be resent with the same sequence.
     */
    public static void submit(ServerPlayer player, CombatAttackRequestC2S s) {
        if (ChampionsStagger.blocksOffense(player)) {
            return;
        }
        if (player == null || s == null || !player.m_6084_() || player.m_5833_()) {
            return;
        }
        // Regiao sem combate permitido descarta o pedido de golpe.
        if (!com.dragonminez.champions.api.region.ChampionsRegionApi.isCombatAllowed(player)) {
            return;
        }
        // A vitima de um agarrao nao processa golpe.
        if (com.dragonminez.champions.combat.ChampionsCombatService.isGrabVictim(player)) return;
        // The request must name the slot currently selected. Sequences of zero or below are never
        // accepted; zero is also the starting lastSequence of a new Combo.
        if (s.getSelectedSlot() != player.m_150109_().f_35977_ || s.getInputSequence() <= 0) {
            return;
        }
        // The Combo is created here even when a later gate rejects the request.
        Combo combo = COMBOS.computeIfAbsent(player.m_20148_(), ignored -> new Combo());
        // Sequencia repetida ou antiga e descartada.
        if (!acceptSequence(combo, s.getInputSequence())) {
            return;
        }
        // Requests carrying a counter session id go to the counter flow instead of process. That
        // flow can come back through executeCounterStep.
        if (s.getCounterSessionId() != null) {
            ChampionsCombatService.beginCounterStep(player, s);
            return;
        }
        // Com janela de counter aberta e as duas maos livres, o golpe nao entra.
        if (ChampionsCombatService.hasCounterWindow(player)
                && player.m_21205_().m_41619_()
                && PlayerAttackHelper.segundaMaoLivre(player)) {
            return;
        }
        // A player held by the coordinator, for example by a clash acquired in beginClash, cannot
        // start a strike.
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) return;
        process(player, s);
    }

    /**
     * Same gates as submit but without the sequence and counter-session handling.
     * combo.lastSequence is neither read nor advanced, so server-built requests do not consume
     * client sequence numbers.
     */
    public static void submitFromServer(ServerPlayer player, CombatAttackRequestC2S s) {
        if (player == null || s == null || !player.m_6084_() || player.m_5833_()) {
            return;
        }
        if (ChampionsStagger.blocksOffense(player)) {
            return;
        }
        if (!com.dragonminez.champions.api.region.ChampionsRegionApi.isCombatAllowed(player)) {
            return;
        }
        if (com.dragonminez.champions.combat.ChampionsCombatService.isGrabVictim(player)) return;
        if (s.getSelectedSlot() != player.m_150109_().f_35977_) {
            return;
        }
        // Mesma regra de counter do submit.
        if (ChampionsCombatService.hasCounterWindow(player)
                && player.m_21205_().m_41619_()
                && PlayerAttackHelper.segundaMaoLivre(player)) {
            return;
        }
        // Pedido vindo do servidor obedece a mesma porta que o input do jogador.
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) return;
        process(player, s);
    }

    /**
     * Runs a counter strike. It keeps the alive, grab, slot and busy checks but skips the stagger,
     * counter-window and sequence checks. process still applies the region check, and execute
     * still applies the stagger check. The dispatch is logged under the COUNTER category.
     */
    public static void executeCounterStep(ServerPlayer player, CombatAttackRequestC2S s) {
        if (player == null || s == null || !player.m_6084_() || player.m_5833_() || ChampionsCombatService.isGrabVictim(player)) return;
        if (s.getSelectedSlot() != player.m_150109_().f_35977_) return;
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) return;
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                "strike dispatch session=%s player=%s sequence=%d combo=%d levelTime=%d",
                s.getCounterSessionId(), player.m_20148_(), s.getInputSequence(), s.getComboCount(),
                player.m_9236_().m_46467_());
        process(player, s);
    }

    /**
     * Core path. Order: region check, one held strike at a time, stale-hand stash, hold or cadence
     * check, combo and chain-start resolution, target resolution, then queue, clash or immediate
     * execution. dueMs equal to Long.MIN_VALUE means the strike is not held.
     */
    private static void process(ServerPlayer player, CombatAttackRequestC2S s) {
        if (!com.dragonminez.champions.api.region.ChampionsRegionApi.isCombatAllowed(player)) return;
        // A second request while one is held is dropped, not queued, which keeps PENDING at one
        // entry per player.
        if (PENDING.containsKey(player.m_20148_())) return;
        MeleeCadence.Schedule schedule = MeleeCadence.schedule(player.m_20148_());
        if (schedule.stale(CombatAttackRequestC2S.handKey(player))) {
            // Pedido feito com a mao antiga: guarda poucos ate a cadencia da mao atual ficar fresca.
            java.util.ArrayDeque<CombatAttackRequestC2S> deque =
                    STALE.computeIfAbsent(player.m_20148_(), ignored -> new java.util.ArrayDeque<>());
            // Beyond four stashed requests the rest are dropped without any chain cut or log.
            if (deque.size() < 4) deque.add(s);
            return;
        }
        // Golpe segurado pela troca ou, fora da cadencia, por um slot de espera; sem slot o pedido cai.
        long dueMs = TrocaServico.segurarGolpe(player, s);
        // If TrocaServico already produced a due time, cadence is not consulted. Otherwise a ready
        // cadence leaves dueMs at Long.MIN_VALUE and the strike runs now. A cadence that is not
        // ready asks holdSlotMs for a later due time, and Long.MIN_VALUE from that means the
        // request is dropped.
        if (dueMs == Long.MIN_VALUE && !CombatAttackRequestC2S.cadenceReady(player, s)) {
            dueMs = CombatAttackRequestC2S.holdSlotMs(player, s);
            if (dueMs == Long.MIN_VALUE) {
                if (ChampionsCombatDebug.enabled()) {
                    ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                            "melee dropped reason=attack_rate stage=authority player=%s",
                            player.m_7755_().getString());
                }
                // Dropping also tells CadeiaServico, so any chain start tied to this request is
                // cut rather than left waiting.
                CadeiaServico.cortarDoPedido(player, s);
                return;
            }
            // The due time is stored on the request itself before the Pending is built from it.
            s.holdUntil(dueMs);
        }

        // Two clocks are in use. nowTicks, in combat-clock ticks, drives the combo window.
        // receivedAt, in milliseconds, is the arrival time used for rewind and clash pairing.
        long nowTicks = ChampionsCombatClock.ticks();
        long receivedAt = CombatAttackRequestC2S.arrivalMs(s);
        Combo combo = COMBOS.computeIfAbsent(player.m_20148_(), ignored -> new Combo());
        // Resetting before reading combo.next means an expired window or changed slot or items
        // starts the strike from index 0.
        resetIfNeeded(player, combo, nowTicks);
        // O comeco vinculado pela cadeia fixa mao e indice; sem ele segue o combo.
        CadeiaServico.Comeco forcado = CadeiaServico.vincular(player, s);
        // A chain start from CadeiaServico.vincular overrides both index and hand; otherwise the
        // hand is the player's current attack at combo.next.
        int index = forcado != null ? forcado.indice() : combo.next;
        AttackHand attack = forcado != null ? forcado.mao() : PlayerAttackHelper.getCurrentAttack(player, index);
        // No attack definition exists for this index. The combo restarts, the chain start is cut
        // and the request is consumed.
        if (attack == null) {
            combo.next = 0;
            CadeiaServico.cortar(player, forcado);
            return;
        }
        // In single-resolution mode these targets are only cheap hints from pistas, used for clash
        // pairing. Otherwise they are fully resolved with rewind to the arrival time. execute
        // resolves targets again in both modes before damage.
        List<LivingEntity> targets = CadeiaServico.umaResolucao()
                ? pistas(player, attack, s.getEntityIds())
                : resolveTargets(player, attack, s.getEntityIds(), receivedAt);
        // executeAt is the hold time, or receivedAt + 100 ms for a strike queued while waiting for
        // a clash reply. emptyHand is true only for unheld strikes with an empty attack stack, a
        // free second hand and no ki weapon; only such strikes can clash. Targets are stored as
        // UUIDs so reciprocal can match them.
        Pending pending = new Pending(player.m_20148_(), s, index, receivedAt,
                dueMs != Long.MIN_VALUE ? dueMs : receivedAt + 100L,
                dueMs == Long.MIN_VALUE && attack.itemStack().m_41619_()
                        && PlayerAttackHelper.segundaMaoLivre(player)
                        && !ArmasArma.armaDeKi(player),
                targets.stream().map(Entity::m_20148_).collect(java.util.stream.Collectors.toCollection(java.util.HashSet::new)),
                attack, forcado);
        // Held strikes go straight to PENDING and run from adiados. Their emptyHand is false, so
        // reciprocal never pairs with them.
        if (dueMs != Long.MIN_VALUE) {
            PENDING.put(player.m_20148_(), pending);
            if (ChampionsCombatDebug.enabled()) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                        "melee held reason=weapon_lock player=%s wait=%dms", player.m_7755_().getString(),
                        dueMs - receivedAt);
            }
            return;
        }
        // Soco de mao livre contra jogador pode virar choque com o soco reciproco do alvo.
        if (pending.emptyHand
                && com.dragonminez.common.config.ConfigManager.getCombatConfig().getChampionsCombat().meleeClashEnabled()
                && player.m_36403_(0.5f) >= 0.9f
                && targetsPlayer(player, pending) && !retreatingTargets(player, pending)) {
            // reciprocal searches PENDING for another player's empty-hand punch aimed back at this
            // player that arrived within 100 ms of this one.
            Pending reciprocal = reciprocal(player, pending);
            // In single-resolution mode the targets are only hints, so choqueConfirmado
            // re-resolves both boxes. If either punch misses the other player, there is no clash.
            if (reciprocal != null && CadeiaServico.umaResolucao()
                    && !choqueConfirmado(player, pending, reciprocal)) {
                reciprocal = null;
            }
            if (reciprocal != null) {
                // The partner's queued punch leaves PENDING before the clash attempt, so adiados
                // cannot also run it. reciprocal.player queued first and becomes the clash's first
                // participant; this player is second.
                PENDING.remove(reciprocal.player, reciprocal);
                ServerPlayer firstServer = player.m_20194_().m_6846_().m_11259_(reciprocal.player);
                if (firstServer != null && beginClash(player.m_284548_(), firstServer, player, reciprocal, pending)) {
                    // Neither strike executes when the clash starts, so both chain starts are cut.
                    CadeiaServico.cortar(firstServer, reciprocal.comeco);
                    CadeiaServico.cortar(player, pending.comeco);
                    return;
                }
                // The clash was refused (not targetable, coordinator busy or engine refused), so
                // the partner's punch lands now as an immediate execution. This player's own punch
                // continues through the queue-or-execute decision below.
                if (firstServer != null) {
                    execute(firstServer, reciprocal, false);
                }
            }
            // Sem alvo capaz de responder a tempo o golpe executa direto em vez de esperar o choque.
            if (!CadeiaServico.choquePeloComeco()
                    || alvoPodeResponder(player, pending)) {
                // Queued until receivedAt + 100 ms so a reply punch from the target arriving
                // meanwhile can pair with it. When choquePeloComeco is on and no target player can
                // still respond, this step is skipped and the strike executes at once.
                PENDING.put(player.m_20148_(), pending);
            if (s.getCounterSessionId() != null) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                        "strike queued for clash session=%s player=%s executeAt=%d receivedAt=%d targets=%s",
                        s.getCounterSessionId(), player.m_20148_(), pending.executeAt, pending.receivedAt, pending.targets);
            }
            return;
            }
        }
        // Non-clash path: the strike runs right away as non-deferred, so executeAt is not used.
        execute(player, pending, false);
    }

    /** Alvos so como pista: vivos, por perto e atacaveis, ate 16. */
    private static List<LivingEntity> pistas(ServerPlayer player, AttackHand attack, int[] ids) {
        if (ids == null || ids.length == 0) return List.of();
        double cap = PlayerAttackHelper.getEffectiveAttackRange(player, attack.attributes().attackRange()) + 5.0;
        List<LivingEntity> out = new ArrayList<>(Math.min(16, ids.length));
        for (int id : ids) {
            Entity e = player.m_284548_().m_6815_(id);
            if (e instanceof LivingEntity le && le != player && le.m_6084_() && !le.m_5833_()
                    && le.m_20280_(player) <= cap * cap && ChampionsCombatEligibility.canTarget(player, le)) {
                out.add(le);
            }
            if (out.size() >= 16) break;
        }
        return out;
    }

    /**
     * Both punches must really reach: this player's box must contain the partner, and the
     * partner's box must contain this player. The partner's hand falls back to their current
     * attack at the stored combo index. A missing server, partner or hand returns false, which
     * cancels the clash.
     */
    private static boolean choqueConfirmado(ServerPlayer player, Pending mine, Pending other) {
        if (player.m_20194_() == null) return false;
        ServerPlayer partner = player.m_20194_().m_6846_().m_11259_(other.player);
        if (partner == null || mine.hand == null) return false;
        AttackHand theirHand = other.hand != null ? other.hand
                : PlayerAttackHelper.getCurrentAttack(partner, other.combo);
        if (theirHand == null) return false;
        // The partner's resolution only runs when this player's punch reaches.
        boolean meHit = resolveTargets(player, mine.hand, mine.request.getEntityIds(), mine.receivedAt).contains(partner);
        return meHit && resolveTargets(partner, theirHand, other.request.getEntityIds(), other.receivedAt).contains(player);
    }

    /** Algum jogador alvo ainda pode responder dentro da janela do choque. */
    private static boolean alvoPodeResponder(ServerPlayer player, Pending mine) {
        // With no server it answers true, so the strike waits. The reply window opens at the chain
        // start's arrival, or 150 ms before this arrival without one. Only online players among
        // the targets are checked, and any one that CadeiaServico says can still respond within
        // 100 ms keeps the strike waiting.
        if (player.m_20194_() == null) return true;
        long inicioResposta = mine.comeco != null ? mine.comeco.chegadaMs()
                : mine.receivedAt - 150L;
        for (UUID targetId : mine.targets) {
            ServerPlayer target = player.m_20194_().m_6846_().m_11259_(targetId);
            if (target != null && CadeiaServico.podeResponder(target, inicioResposta, CLASH_INPUT_WINDOW_MS)) {
                return true;
            }
        }
        return false;
    }

    /** O indice do proximo golpe deste jogador: em voo leva o "+1" do aceito; em repouso segue o combo. */
    public static int proximoIndice(ServerPlayer player) {
        Combo combo = COMBOS.computeIfAbsent(player.m_20148_(), ignored -> new Combo());
        resetIfNeeded(player, combo, ChampionsCombatClock.ticks());
        CadeiaServico.Comeco emVoo = CadeiaServico.emVoo(player);
        if (emVoo != null) {
            int aceito = CadeiaRegras.aceito(emVoo.ramo(), emVoo.indice());
            return aceito >= 4095 ? 0 : aceito + 1;
        }
        Pending pendente = PENDING.get(player.m_20148_());
        if (pendente == null) return combo.next;
        int aceito = pendente.comeco != null
                ? CadeiaRegras.aceito(pendente.comeco.ramo(), pendente.combo) : pendente.combo;
        return aceito >= 4095 ? 0 : aceito + 1;
    }

    /** O combo segue vivo enquanto o ultimo golpe aceito esta dentro do cooldown mais a folga. */
    public static boolean comboVivo(ServerPlayer player) {
        // The window is ceil(capped cooldown ticks) + 30. A cooldown of 12.4 ticks gives 13 + 30 =
        // 43 ticks since the last accepted attack. Unlike resetIfNeeded, this ignores slot and
        // item changes. A null player or missing Combo gives false.
        Combo combo = player == null ? null : COMBOS.get(player.m_20148_());
        if (combo == null) return false;
        int janelaTicks = (int) Math.ceil(PlayerAttackHelper.getAttackCooldownTicksCapped(player))
                + 30;
        return ChampionsCombatClock.ticks() - combo.lastAcceptedAt <= janelaTicks;
    }

    /**
     * Restarts the combo window from now without advancing the index; does nothing for a player
     * with no Combo.
     */
    public static void manterCombo(ServerPlayer player) {
        Combo combo = player == null ? null : COMBOS.get(player.m_20148_());
        if (combo != null) {
            combo.lastAcceptedAt = ChampionsCombatClock.ticks();
        }
    }

    /**
     * True only if at least one target is an online player and every such player moves away at a
     * speed of at least 0.25 according to ChaseRewind.awaySpeed. Non-player targets are skipped. A
     * true result keeps the strike off the clash path.
     */
    private static boolean retreatingTargets(ServerPlayer player, Pending pending) {
        if (player.m_20194_() == null) {
            return false;
        }
        boolean hasTarget = false;
        for (UUID targetId : pending.targets) {
            ServerPlayer target = player.m_20194_().m_6846_().m_11259_(targetId);
            if (target == null) {
                continue;
            }
            hasTarget = true;
            // So conta como recuo se todos os jogadores alvo se afastam.
            double awaySpeed = ChaseRewind.awaySpeed(player, target);
            if (awaySpeed >= 0.25) continue;
            return false;
        }
        return hasTarget;
    }

    /**
     * True if any target UUID belongs to an online player; false without a server.
     */
    private static boolean targetsPlayer(ServerPlayer player, Pending pending) {
        if (player.m_20194_() == null) {
            return false;
        }
        for (UUID targetId : pending.targets) {
            if (player.m_20194_().m_6846_().m_11259_(targetId) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records an accepted attack: the next index (wrapping to 0 at 4095), the tick, the selected
     * slot and both hand stacks for resetIfNeeded. completedAt is set when next lands on a
     * multiple of attackCount. Example: attackCount 3 and index 2 give next 3, and 3 % 3 == 0. An
     * attackCount of 0 or below skips the modulo.
     */
    public static void commit(ServerPlayer player, int index, int attackCount) {
        if (player == null) return;
        Combo combo = COMBOS.computeIfAbsent(player.m_20148_(), ignored -> new Combo());
        combo.next = index >= 4095 ? 0 : index + 1;
        combo.lastAcceptedAt = ChampionsCombatClock.ticks();
        combo.slot = player.m_150109_().f_35977_;
        combo.mainHand = player.m_21205_().m_41777_();
        combo.offHand = player.m_21206_().m_41777_();
        if (attackCount > 0 && combo.next % attackCount == 0) combo.completedAt = combo.lastAcceptedAt;
    }

    /**
     * Runs only when the config flag is on, the hit was accepted, the intent is not NONE and the
     * target is eligible. The push direction is horizontal from player to target, falling back to
     * the player's horizontal look and then to +Z. LAUNCH_UP sets the motion to 0.28 along it and
     * 1.05 up. Other intents return with no effect.
     */
    public static void applyDirectionalFinisher(ServerPlayer player, LivingEntity target, CombatAttackRequestC2S.FinisherIntent intent, boolean accepted) {
        if (!com.dragonminez.common.config.ConfigManager.getCombatConfig().getChampionsCombat().directionalFinishersEnabled()) return;
        if (player == null || target == null || !accepted || intent == null || intent == CombatAttackRequestC2S.FinisherIntent.NONE) return;
        if (!ChampionsCombatEligibility.canTarget(player, target)) return;
        Vec3 horizontal = CosmosEntityGeometry.delta(player, target).m_82542_(1.0, 0.0, 1.0);
        // A squared length under 1e-6 means the two are stacked vertically or overlap, so there is
        // no usable horizontal offset.
        if (horizontal.m_82556_() < 1.0E-6) horizontal = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        Vec3 direction = horizontal.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : horizontal.m_82541_();

        if (intent == CombatAttackRequestC2S.FinisherIntent.LAUNCH_UP) {
            ChampionsAirborneStun.cancel(target);
            target.m_20256_(direction.m_82490_(0.28).m_82520_(0.0, 1.05, 0.0));
        } else if (intent == CombatAttackRequestC2S.FinisherIntent.SMASH_DOWN) {
            // SMASH_DOWN does nothing when target.m_20096_() is true; otherwise the motion is 0.18
            // along the direction and 1.15 downward.
            if (target.m_20096_()) return;
            ChampionsAirborneStun.cancel(target);
            target.m_20256_(direction.m_82490_(0.18).m_82520_(0.0, -1.15, 0.0));
        } else {
            return;
        }

        target.f_19812_ = true;
        // Both finishers open a pursuit window of kind MELEE_CLASH with no session.
        ChampionsCombatService.openPursuitWindow(player, target, ChampionsCombatStateS2C.Kind.MELEE_CLASH, null);
    }

    /**
     * Overload that passes 0L as the rewind target.
     */
    public static List<LivingEntity> resolveTargets(ServerPlayer player, AttackHand attack, int[] payloadHint) {
        return resolveTargets(player, attack, payloadHint, 0L);
    }

    /** Alvos dentro da caixa do golpe; alvos indicados pelo cliente que ficaram fora podem ser achados no rewind. */
    public static List<LivingEntity> resolveTargets(ServerPlayer player, AttackHand attack, int[] payloadHint,
                                                   long rewindTarget) {
        if (player == null || attack == null || attack.attack() == null) {
            return List.of();
        }
        MeleeBox box = meleeBox(player, attack);
        double range = box.range;
        Vec3 eye = box.origin;
        Vec3 forward = box.center;
        Vec3 x = box.right;
        Vec3 y = box.up;
        Vec3 z = box.forward;
        Vec3 half = box.extent;
        // Broad phase: the player's box grown by range + 2 on every side gathers candidates before
        // the exact box test.
        AABB catchBox = player.m_20191_().m_82400_(range + 2.0);
        Set<Integer> hint = new HashSet<>();
        // Hint ids go into a set, so duplicates collapse and membership checks are constant time.
        if (payloadHint != null) {
            for (int id : payloadHint) {
                hint.add(id);
            }
        }

        List<LivingEntity> targets = new ArrayList<>();
        StringBuilder trace = ChampionsCombatDebug.enabled() ? new StringBuilder() : null;
        List<LivingEntity> candidates = new ArrayList<>(player.m_284548_().m_6443_(LivingEntity.class, catchBox, target -> target != player
                && target.m_6084_() && !target.m_5833_()));
        // Hinted players outside the broad box are still added when within 48 blocks, squared as
        // 2304, so rewind can reach them. Only ServerPlayer hints are added this way.
        for (int id : hint) {
            Entity entity = player.m_284548_().m_6815_(id);
            if (entity instanceof ServerPlayer other && other != player && other.m_6084_() && !other.m_5833_()
                    && !candidates.contains(other) && other.m_20280_(player) <= 48.0 * 48.0) {
                candidates.add(other);
            }
        }
        // The first failing check names the rejection: instance, then relation (TargetHelper with
        // range + 0.5), then box. A candidate that passes all three still needs a block raycast
        // from the origin to its box centre to miss, otherwise it is rejected as "wall".
        for (LivingEntity target : candidates) {
            String reject = !ChampionsInstanceService.canInteract(player, target) ? "instance"
                    : (!TargetHelper.canAttack(player, target, range + 0.5) ? "relation"
                    : (!intersects(forward, x, y, z, half, CosmosEntityGeometry.nearestBox(player, target)) ? "box" : null));
            String backStep = null;
            if (reject == null) {
                Vec3 aim = CosmosEntityGeometry.nearestBox(player, target).m_82399_();
                if (player.m_284548_().m_45547_(new ClipContext(eye, aim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                        .m_6662_() != HitResult.Type.MISS) {
                    reject = "wall";
                } else {
                    targets.add(target);
                }
            } else if ("box".equals(reject) && hint.contains(target.m_19879_())) {
                // Alvo indicado pelo cliente mas fora da caixa agora: procura uma posicao recente que acerte.
                AABB now = CosmosEntityGeometry.nearestBox(player, target);
                // Only hinted targets rejected by the box test get a rewind scan toward
                // rewindTarget. A past offset counts only if the shifted box passes both the box
                // test and the wall raycast.
                ChaseRewind.Seen seen = ChaseRewind.scan(player, target, rewindTarget, offset -> {
                    AABB past = now.m_82383_(offset);
                    return intersects(forward, x, y, z, half, past) && player.m_284548_()
                            .m_45547_(new ClipContext(eye, past.m_82399_(), ClipContext.Block.COLLIDER,
                                    ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
                });
                if (seen != null) {
                    reject = null;
                    targets.add(target);
                    // The rewind distance is kept only for the debug trace.
                    backStep = seen.backMs() + "ms";
                }
            }
            // The trace records each candidate's id, outcome, any rewind and its distance, and is
            // built only when debug is enabled.
            if (trace != null) {
                trace.append(' ').append(target.m_19879_()).append('=').append(reject == null ? "hit" : reject)
                        .append(backStep == null ? "" : "(rewind " + backStep + ")")
                        .append(String.format(java.util.Locale.ROOT, "@%.2f", Math.sqrt(player.m_20280_(target))));
            }
        }
        // Partes dos bosses que o golpe alcanca.
        if (com.dragonminez.champions.bosses.BossesChave.ligada()) com.dragonminez.champions.bosses.leviata.AlcanceColossal.somar(player, forward, x, y, z, half, eye, targets);
        if (com.dragonminez.champions.bosses.BossesChave.ligada()) com.dragonminez.champions.bosses.recorte.RecorteAlcance.somar(player, forward, half, eye, targets);
        if (com.dragonminez.champions.bosses.BossesChave.ligada()) com.dragonminez.champions.bosses.coro.CoroAlcance.somar(player, forward, x, y, z, half, eye, targets);
        if (com.dragonminez.champions.bosses.BossesChave.ligada()) com.dragonminez.champions.bosses.relojoeiro.RelojoeiroAlcance.somar(player, forward, half, eye, targets);
        if (com.dragonminez.champions.bosses.BossesChave.ligada()) com.dragonminez.champions.bosses.voragem.VoragemAlcance.somar(player, forward, half, eye, targets);
        if (com.dragonminez.champions.bosses.BossesChave.ligada()) com.dragonminez.champions.bosses.vigilia.VigiliaAlcance.somar(player, forward, half, eye, targets);

        // EngageService may append engaged targets using the range, origin and hints.
        EngageService.addEngaged(player, range, eye, hint, targets);
        // Every collected target, including boss parts and engaged ones, is filtered again through
        // canTarget.
        targets.removeIf(target -> !ChampionsCombatEligibility.canTarget(player, target));
        // Hinted targets come first, then the nearest. A hinted target at 4 blocks sorts before an
        // unhinted one at 2.
        targets.sort(Comparator
                .comparingInt((LivingEntity target) -> hint.contains(target.m_19879_()) ? 0 : 1)
                .thenComparingDouble(player::m_20280_));
        if (trace != null) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.DAMAGE,
                    "melee targets player=%s attack=%s hitbox=%s range=%.2f hints=%s at=%.2f,%.2f,%.2f ->%s result=%s",
                    player.m_7755_().getString(), attack.attack().animation(), attack.attack().hitbox(), range, hint,
                    player.m_20185_(), player.m_20186_(), player.m_20189_(), trace,
                    targets.stream().map(Entity::m_19879_).toList());
        }
        // Cut to 16 after sorting, so hints and the nearest targets are kept; the returned list is
        // an immutable copy.
        return targets.size() <= 16 ? List.copyOf(targets) : List.copyOf(targets.subList(0, 16));
    }

    // Caixa orientada do golpe, montada a partir da mira do jogador.
    private static MeleeBox meleeBox(ServerPlayer player, AttackHand attack) {
        // Effective range comes from the attack's range attribute through PlayerAttackHelper.
        double range = PlayerAttackHelper.getEffectiveAttackRange(player, attack.attributes().attackRange());
        // An attack angle above 180 marks a projectile-like attack: a deeper box centred on the
        // origin instead of pushed forward.
        boolean projectile = attack.attack().angle() > 180;
        Vec3 size = hitboxSize(attack.attack().hitbox(), range, projectile);
        Vec3 forward = player.m_20252_(1.0f).m_82541_();
        // When the player looks almost straight up or down, +X stands in for world up so the cross
        // product does not collapse to zero.
        Vec3 worldUp = Math.abs(forward.f_82480_) > 0.999 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        // x = up × forward and y = forward × x form an orthonormal basis around the aim.
        Vec3 x = worldUp.m_82537_(forward).m_82541_();
        Vec3 y = forward.m_82537_(x).m_82541_();
        Vec3 horizontal = new Vec3(forward.f_82479_, 0.0, forward.f_82481_);
        if (horizontal.m_82556_() < 1.0E-6) {
            horizontal = forward;
        }
        // The origin sits at 0.8 of the player's height, pushed forward horizontally by half the
        // player's width.
        Vec3 eye = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.8, 0.0);
        Vec3 origin = eye.m_82549_(horizontal.m_82541_().m_82490_(player.m_20205_() * 0.5));
        // For melee, the centre moves forward by half the depth minus 0.3 of the width. With range
        // 3 and the default shape the depth is 4, so a width of 0.6 gives 2 − 0.18 = 1.82.
        Vec3 center = projectile ? origin
                : origin.m_82549_(forward.m_82490_(size.f_82481_ * 0.5 - player.m_20205_() * 0.3));
        // Half extents are what overlap compares against.
        Vec3 half = size.m_82490_(0.5);
        return new MeleeBox(range, origin, center, x, y, forward, half);
    }

    /** Corpos atacaveis dentro da mesma caixa de resolveTargets, sem parede no caminho, ate 16. */
    public static List<LinhagemCorpoEntity> resolverCorpos(ServerPlayer player, AttackHand attack) {
        // Same box as resolveTargets, but bodies must be attackable, not removed, accept the
        // player's attack damage source, lie within range + 0.5 and have a clear block line. There
        // are no hints, rewind or boss additions; results are sorted by distance and capped at 16.
        if (player == null || attack == null || attack.attack() == null) return List.of();
        MeleeBox box = meleeBox(player, attack);
        DamageSource source = player.m_269291_().m_269075_(player);
        List<LinhagemCorpoEntity> founds = new java.util.ArrayList<>();
        for (LinhagemCorpoEntity body : player.m_284548_().m_6443_(LinhagemCorpoEntity.class,
                player.m_20191_().m_82400_(box.range + 2.0), b -> b.atacavel() && !b.m_213877_())) {
            if (!body.podeReceber(source)) continue;
            if (!intersects(box.center, box.right, box.up, box.forward, box.extent,
                    CosmosEntityGeometry.nearestBox(player, body))) continue;
            double maxDist = box.range + 0.5;
            if (player.m_20280_(body) > maxDist * maxDist) continue;
            HitResult hit = player.m_284548_().m_45547_(new ClipContext(box.origin,
                    CosmosEntityGeometry.nearestBox(player, body).m_82399_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.m_6662_() == HitResult.Type.MISS) founds.add(body);
        }
        founds.sort(java.util.Comparator.comparingDouble(player::m_20280_));
        return java.util.List.copyOf(founds.subList(0, Math.min(16, founds.size())));
    }

    /** O alvo, em alguma posicao recente, esteve dentro do alcance dado. */
    public static boolean rewoundInReach(ServerPlayer player, LivingEntity target,
                                         long nowMs, double reach) {
        // Despite the name, eye is the player's position. The result is true when any rewind
        // offset puts the target within reach, compared squared: a reach of 4 gives a threshold of
        // 16.
        if (player == null || target == null) return false;
        Vec3 eye = player.m_20182_();
        Vec3 live = target.m_20182_();
        double reanchorSq = reach * reach;
        return ChaseRewind.scan(player, target, nowMs, offset ->
                eye.m_82557_(live.m_82549_(offset)) <= reanchorSq) != null;
    }

    /**
     * Separating-axis check of the oriented box against an AABB along the oriented box's three
     * axes, using the AABB's centre and half sizes.
     */
    private static boolean intersects(Vec3 center, Vec3 x, Vec3 y, Vec3 z, Vec3 half, AABB box) {
        Vec3 delta = box.m_82399_().m_82546_(center);
        double ex = box.m_82362_() * 0.5;
        double ey = box.m_82376_() * 0.5;
        double ez = box.m_82385_() * 0.5;
        return overlap(delta, x, half.f_82479_, ex, ey, ez)
                && overlap(delta, y, half.f_82480_, ex, ey, ez)
                && overlap(delta, z, half.f_82481_, ex, ey, ez);
    }

    /**
     * The AABB half sizes projected on the axis give its radius. The boxes overlap when the centre
     * gap along the axis is at most halfSize + radius + 1e-5. Axis (1,0,0), half 0.75, AABB half
     * width 0.3, gap 1.0: 1.0 ≤ 1.05, so they overlap.
     */
    private static boolean overlap(Vec3 delta, Vec3 axis, double halfSize, double ex, double ey, double ez) {
        double radius = ex * Math.abs(axis.f_82479_) + ey * Math.abs(axis.f_82480_) + ez * Math.abs(axis.f_82481_);
        return Math.abs(delta.m_82526_(axis)) <= halfSize + radius + 1.0E-5;
    }

    /**
     * Returns width, height and depth. With range 3, VERTICAL_PLANE gives (1, 6, 3.75) for melee
     * or (1, 6, 6.75) for projectile; HORIZONTAL_PLANE swaps width and height. Any other shape
     * gives (1.5, 1.5, 4).
     */
    private static Vec3 hitboxSize(WeaponAttributes.HitBoxShape shape, double range, boolean projectile) {
        if (shape == WeaponAttributes.HitBoxShape.VERTICAL_PLANE) {
            return new Vec3(range / 3.0, range * 2.0, range * (projectile ? 2.25 : 1.25));
        }
        if (shape == WeaponAttributes.HitBoxShape.HORIZONTAL_PLANE) {
            return new Vec3(range * 2.0, range / 3.0, range * (projectile ? 2.25 : 1.25));
        }
        return new Vec3(range * 0.5, range * 0.5, 1.0 + range);
    }

    /**
     * The first match in map iteration order wins. The other Pending must be empty-handed, within
     * 100 ms, and the two must target each other. The partner must be online and not busy, both
     * stats must exist, and neither may be blocking, stunned or on the ChampionsMeleeClash
     * cooldown.
     */
    private static Pending reciprocal(ServerPlayer player, Pending mine) {
        for (Pending other : PENDING.values()) {
            if (!other.emptyHand || Math.abs(other.receivedAt - mine.receivedAt) > CLASH_INPUT_WINDOW_MS
                    || !other.targets.contains(player.m_20148_()) || !mine.targets.contains(other.player)) {
                continue;
            }
            ServerPlayer otherPlayer = player.m_20194_().m_6846_().m_11259_(other.player);
            if (otherPlayer != null && !ChampionsCombatCoordinator.isBusy(otherPlayer.m_20148_())) {
                StatsData otherData = StatsProvider.get(StatsCapability.INSTANCE, otherPlayer).orElse(null);
                StatsData myData = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
                if (otherData != null && myData != null && !otherData.getStatus().isBlocking()
                        && !myData.getStatus().isBlocking()
                        && !otherData.getStatus().isStunned() && !myData.getStatus().isStunned()
                        && !otherData.getCooldowns().hasCooldown("ChampionsMeleeClash")
                        && !myData.getCooldowns().hasCooldown("ChampionsMeleeClash")) {
                    return other;
                }
            }
        }
        return null;
    }

    // Abre o choque: congela os dois no ar, aplica o cooldown do par e avisa os clientes.
    private static boolean beginClash(ServerLevel level, ServerPlayer first, ServerPlayer second,
                                      Pending firstPending, Pending secondPending) {
        // The pair must be mutually targetable before anything is locked.
        if (!ChampionsCombatEligibility.canTarget(first, second)) return false;
        // One session UUID ties together the coordinator lock, the engine run, both packets and
        // the finish callback.
        UUID session = UUID.randomUUID();
        // Both players are acquired in one call; if that fails, nothing has changed yet.
        if (!ChampionsCombatCoordinator.tryAcquire(List.of(first.m_20148_(), second.m_20148_()),
                ChampionsCombatCoordinator.State.MELEE_CLASH, session)) return false;
        int freezeTicks = com.dragonminez.common.config.ConfigManager
                .getCombatConfig().getChampionsCombat().meleeClashFreezeTicks();
        long startTick = level.m_46467_();
        long endTick = startTick + freezeTicks;
        // The engine is given the start, end and end + 20 ticks. Its callback finishes the clash
        // only when the clash stored for first still has this session, so an old callback cannot
        // close a newer clash. If the engine refuses, the coordinator lock is released.
        if (!com.dragonminez.champions.combat.ChampionsCombatEngine.begin(level.m_7654_(), session,
                "dragonminez:melee_clash", "IMPACT",
                java.util.Map.of(first.m_20148_(), "FIRST",
                        second.m_20148_(), "SECOND"),
                null, startTick, endTick + 20L, endTick,
                finishedSession -> {
                    MeleeClash active = CLASHES.get(first.m_20148_());
                    if (active != null && active.session.equals(session)) finishClash(level.m_7654_(), active);
                })) {
            ChampionsCombatCoordinator.releaseSession(session);
            return false;
        }
        // Existing airborne stuns and hit reactions are cleared so they do not move the frozen
        // pair.
        ChampionsAirborneStun.cancel(first);
        ChampionsAirborneStun.cancel(second);
        com.dragonminez.champions.fight.reactions.HitReactions.release(first);
        com.dragonminez.champions.fight.reactions.HitReactions.release(second);
        // expiresAt uses ChampionsCombatClock ticks and is checked by tick. Each player's m_20068_
        // value is saved so finishClash can restore it.
        MeleeClash clash = new MeleeClash(session, first.m_20148_(), second.m_20148_(),
                ChampionsCombatClock.ticks() + freezeTicks,
                first.m_20068_(), second.m_20068_());
        CLASHES.put(first.m_20148_(), clash);
        CLASHES.put(second.m_20148_(), clash);
        // Zero motion plus m_20242_(true) holds both players in place for the freeze.
        first.m_20256_(Vec3.f_82478_);
        second.m_20256_(Vec3.f_82478_);
        first.m_20242_(true);
        second.m_20242_(true);
        // The shared pair cooldown makes reciprocal reject both players until it expires, and it
        // is synced to their clients.
        int pairCd = com.dragonminez.common.config.ConfigManager.getCombatConfig()
                .getChampionsCombat().meleeClashPairCooldownTicks();
        StatsProvider.get(StatsCapability.INSTANCE, first).ifPresent(data ->
                data.getCooldowns().setCooldown("ChampionsMeleeClash", pairCd));
        StatsProvider.get(StatsCapability.INSTANCE, second).ifPresent(data ->
                data.getCooldowns().setCooldown("ChampionsMeleeClash", pairCd));
        ChampionsCombatService.syncCooldowns(first);
        ChampionsCombatService.syncCooldowns(second);
        ChampionsCombatStateS2C packet = new ChampionsCombatStateS2C(first.m_19879_(), second.m_19879_(),
                ChampionsCombatStateS2C.Kind.MELEE_CLASH, ChampionsCombatStateS2C.Phase.IMPACT, freezeTicks, session);
        // The IMPACT packet goes to first and its trackers, and directly to second.
        NetworkHandler.sendToTrackingEntityAndSelf(packet, first);
        NetworkHandler.sendToPlayer(packet, second);
        // Particles and sound play at the pair's midpoint raised by 1, inside the instance scope
        // of first.
        Vec3 center = first.m_20182_().m_82549_(second.m_20182_()).m_82490_(0.5).m_82520_(0.0, 1.0, 0.0);
        ChampionsInstanceService.runScoped(first, () -> {
            level.m_8767_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_, center.f_82481_,
                    24, 0.35, 0.35, 0.35, 0.2);
            level.m_5594_(null, first.m_20183_(), SoundEvents.f_12314_, SoundSource.PLAYERS, 1.4F, 0.8F);
        });
        return true;
    }

    /**
     * Clashes are finished at END once expiresAt has passed or the pair is no longer targetable.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Com defesa configurada os golpes adiados rodam no inicio do tick; sem ela, no fim.
        boolean bordaAntes = LutaConfig.defense() != null;
        if (event.phase == TickEvent.Phase.START) {
            if (bordaAntes) adiados(event);
            return;
        }
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!bordaAntes) adiados(event);
        long nowTick = ChampionsCombatClock.ticks();
        // Each clash sits in CLASHES twice, so distinct keeps finishClash from seeing it twice per
        // tick.
        for (MeleeClash clash : distinct(CLASHES.values())) {
            ServerPlayer first = event.getServer().m_6846_().m_11259_(clash.first);
            ServerPlayer second = event.getServer().m_6846_().m_11259_(clash.second);
            if (nowTick < clash.expiresAt && ChampionsCombatEligibility.canTarget(first, second)) {
                continue;
            }
            finishClash(event.getServer(), clash);
        }
    }

    /**
     * Iterates a copy because execute and interruptStagger change PENDING. Entries of offline
     * players are dropped. remove(key, value) succeeds only for this exact entry, so a strike
     * removed or replaced elsewhere does not run. Deferred strikes run with deferred = true.
     */
    private static void adiados(TickEvent.ServerTickEvent event) {
        if (PENDING.isEmpty()) return;
        for (Pending pending : List.copyOf(PENDING.values())) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(pending.player);
            if (player == null) {
                PENDING.remove(pending.player, pending);
                continue;
            }
            if (ChampionsCombatEligibility.blocksDownedOffense(player)) {
                interruptStagger(player);
                continue;
            }
            if (ChampionsCombatClock.nowMs() >= pending.executeAt
                    && PENDING.remove(pending.player, pending)) {
                execute(player, pending, true);
            }
        }
    }

    /**
     * Runs a strike. The removal does nothing if adiados already removed it. Stagger, death, a
     * busy coordinator or a missing attack definition cut the chain start instead. Targets are
     * resolved again now, rewinding to receivedAt. A deferred strike passes its executeAt as the
     * nominal receive time, otherwise 0. caminho is the server tick counter in single-resolution
     * mode, else −1.
     */
    private static void execute(ServerPlayer player, Pending pending, boolean deferred) {
        PENDING.remove(player.m_20148_(), pending);
        if (ChampionsStagger.blocksOffense(player)) {
            CadeiaServico.cortar(player, pending.comeco);
            return;
        }
        if (!player.m_6084_() || ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
            CadeiaServico.cortar(player, pending.comeco);
            return;
        }
        AttackHand attack = pending.hand != null ? pending.hand : PlayerAttackHelper.getCurrentAttack(player, pending.combo);
        if (attack == null) {
            CadeiaServico.cortar(player, pending.comeco);
            if (pending.request.getCounterSessionId() != null) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                        "strike dropped session=%s player=%s reason=no_attack_definition combo=%d",
                        pending.request.getCounterSessionId(), player.m_20148_(), pending.combo);
            }
            return;
        }
        List<LivingEntity> targets = resolveTargets(player, attack, pending.request.getEntityIds(), pending.receivedAt);
        if (pending.request.getCounterSessionId() != null) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "strike execute session=%s player=%s combo=%d targets=%s levelTime=%d",
                    pending.request.getCounterSessionId(), player.m_20148_(), pending.combo,
                    targets.stream().map(Entity::m_20148_).toList(), player.m_9236_().m_46467_());
        }
        long nominalReceiver = deferred ? pending.executeAt  : 0L;
        // Tick do servidor quando a cadeia resolve uma vez so; -1 caso contrario.
        int caminho = CadeiaServico.umaResolucao()
                && player.m_20194_() != null ? player.m_20194_().m_129921_() : -1;
        CombatAttackRequestC2S.executeAuthorized(player, pending.request, pending.combo, targets, attack,
                pending.comeco, caminho, nominalReceiver);
    }

    /**
     * The closed flag makes repeat calls do nothing. Players are reset only if the coordinator
     * still ties them to this session or they are not busy with another. The session release and
     * engine completion with "repelled" always run, even when players are offline.
     */
    private static void finishClash(MinecraftServer server, MeleeClash clash) {
        if (clash == null || clash.closed) {
            return;
        }
        clash.closed = true;
        CLASHES.remove(clash.first, clash);
        CLASHES.remove(clash.second, clash);
        // So mexe no jogador se a sessao ainda for dele ou se ele nao estiver ocupado com outra.
        boolean firstStillMine  = ChampionsCombatCoordinator.owns(clash.first,  clash.session);
        boolean secondStillMine = ChampionsCombatCoordinator.owns(clash.second, clash.session);
        boolean firstMayReset  = firstStillMine  || !ChampionsCombatCoordinator.isBusy(clash.first);
        boolean secondMayReset = secondStillMine || !ChampionsCombatCoordinator.isBusy(clash.second);
        ServerPlayer first = server == null ? null : server.m_6846_().m_11259_(clash.first);
        ServerPlayer second = server == null ? null : server.m_6846_().m_11259_(clash.second);
        // The m_20242_ values saved in beginClash are restored.
        if (first != null && firstMayReset)  first.m_20242_(clash.firstNoGravity);
        if (second != null && secondMayReset) second.m_20242_(clash.secondNoGravity);
        if (first != null && second != null && firstMayReset && secondMayReset) {
            Vec3 horizontal = CosmosEntityGeometry.delta(first, second).m_82542_(1.0, 0.0, 1.0);
            if (horizontal.m_82556_() < 1.0E-6) horizontal = first.m_20154_().m_82542_(1.0, 0.0, 1.0);
            Vec3 direction = horizontal.m_82541_();
            // The push runs from first toward second: first gets −0.55 along it, second +0.55,
            // each with 0.12 up. If the pair is no longer targetable, both get zero motion
            // instead.
            boolean repelled = ChampionsCombatEligibility.canTarget(first, second);
            first.m_20256_(repelled ? direction.m_82490_(-0.55)
                    .m_82520_(0.0, 0.12, 0.0) : Vec3.f_82478_);
            second.m_20256_(repelled ? direction.m_82490_(0.55)
                    .m_82520_(0.0, 0.12, 0.0) : Vec3.f_82478_);
            first.f_19812_ = true;
            second.f_19812_ = true;
            // The END packet carries 0 ticks and is sent like the IMPACT one.
            ChampionsCombatStateS2C packet = new ChampionsCombatStateS2C(first.m_19879_(), second.m_19879_(),
                    ChampionsCombatStateS2C.Kind.MELEE_CLASH, ChampionsCombatStateS2C.Phase.END, 0, clash.session);
            NetworkHandler.sendToTrackingEntityAndSelf(packet, first);
            NetworkHandler.sendToPlayer(packet, second);
        }

        ChampionsCombatCoordinator.releaseSession(clash.session);
        com.dragonminez.champions.combat.ChampionsCombatEngine.complete(server, clash.session,
                "repelled");
    }

    /**
     * The combo returns to 0 when the selected slot changes, either hand stack differs by
     * m_150942_, or more than ceil(cooldown) + 30 ticks have passed. A cooldown of 10 ticks gives
     * a 40-tick window. The first use always resets because Combo.slot starts at −1.
     */
    private static void resetIfNeeded(ServerPlayer player, Combo combo, long nowTicks) {
        int cooldownTicks = (int) Math.ceil(PlayerAttackHelper.getAttackCooldownTicksCapped(player));
        int window = cooldownTicks + 30;
        boolean cleared = combo.slot != player.m_150109_().f_35977_
                || !ItemStack.m_150942_(combo.mainHand, player.m_21205_())
                || !ItemStack.m_150942_(combo.offHand, player.m_21206_());
        if (cleared || nowTicks - combo.lastAcceptedAt > window) {
            combo.next = 0;
        }
    }

    /** A sequencia tem de crescer; so uma sequencia pequena logo apos uma perto do maximo vale como reinicio. */
    private static boolean acceptSequence(Combo combo, int sequence) {
        // Examples: with last 5, sequence 5 is rejected and 6 accepted. With last at
        // Integer.MAX_VALUE − 50, sequence 3 is accepted as a restart. A new Combo starts at 0, so
        // the first accepted sequence must be at least 1.
        if (sequence <= combo.lastSequence
                && !(combo.lastSequence > Integer.MAX_VALUE - 100 && sequence < 100)) {
            return false;
        }
        combo.lastSequence = sequence;
        return true;
    }

    /** Renova a cadencia da mao atual e reprocessa os pedidos guardados com a mao antiga. */
    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Only END-phase server players with an existing schedule are handled. The loop stops at
        // the first dead, removed or staggered state, and the remaining requests are discarded
        // because the map entry is already gone. process may stash a request again if its hand is
        // still stale.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        MeleeCadence.Schedule state = MeleeCadence.existing(player.m_20148_());
        if (state == null) return;
        state.fresh(CombatAttackRequestC2S.handKey(player));
        ArrayDeque<CombatAttackRequestC2S> stale = STALE.remove(player.m_20148_());
        if (stale == null) return;
        for (CombatAttackRequestC2S request : stale) {
            if (!player.m_6084_() || player.m_213877_() || ChampionsStagger.blocksOffense(player)) break;
            process(player, request);
        }
    }

    /**
     * The flag is volatile so the value set here is seen by vanillaAttack.
     */
    public static void vanillaCadence(boolean on) { vanillaCadence = on; }

    public static boolean vanillaCadence() { return vanillaCadence; }

    // Limita o ataque vanilla a cadencia de cooldown da mao atual.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void vanillaAttack(AttackEntityEvent event) {
        // Skipped when the flag is off, for non-server players and when player.m_7500_() is true;
        // non-living targets and armor stands are never limited.
        if (!vanillaCadence || !(event.getEntity() instanceof ServerPlayer player) || player.m_7500_()) return;
        if (!(event.getTarget() instanceof LivingEntity) || event.getTarget() instanceof net.minecraft.world.entity.decoration.ArmorStand) return;
        // Fusion-authorized melee bypasses the limit, while ArmasCompat.ataqueBcCede cancels the
        // vanilla attack outright.
        if (FusionControls.isAuthorizedMelee(player)) return;
        if (com.dragonminez.champions.armas.integracao.ArmasCompat.ataqueBcCede(player)) {
            event.setCanceled(true);
            return;
        }
        long now = ChampionsCombatClock.nowMs();
        // The interval comes from the capped cooldown ticks through MeleeCadence. This is the same
        // per-player Schedule whose stale check process uses.
        long intervalMs = MeleeCadence.intervalMs(MeleeCadence.ticks(PlayerAttackHelper.getAttackCooldownTicksCapped(player)));
        int hand = CombatAttackRequestC2S.handKey(player);
        MeleeCadence.Schedule schedule = MeleeCadence.schedule(player.m_20148_());
        // ready only tests; accept records the attack, so canceled attacks do not push the next
        // allowed time.
        if (!schedule.ready(now, intervalMs, hand)) {
            event.setCanceled(true);
            if (ChampionsCombatDebug.enabled()) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                    "vanilla attack dropped reason=attack_rate player=%s", player.m_7755_().getString());
            }
            return;
        }
        schedule.accept(now, intervalMs, hand);
    }

    /**
     * Removes every map entry and the cadence for the UUID. A running clash is finished, which
     * releases both participants and restores their saved m_20242_ values.
     */
    private static void clear(UUID uuid, MinecraftServer server) {
        COMBOS.remove(uuid);
        PENDING.remove(uuid);
        STALE.remove(uuid);
        MeleeCadence.forget(uuid);
        MeleeClash done = CLASHES.get(uuid);
        if (done != null) {
            finishClash(server, done);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        clear(e.m_20148_(), e.m_20194_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity().m_20148_(), event.getEntity().m_20194_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getEntity().m_20148_(), event.getEntity().m_20194_());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (MeleeClash clash : distinct(CLASHES.values())) {
            finishClash(event.getServer(), clash);
        }
        COMBOS.clear();
        PENDING.clear();
        STALE.clear();
        CLASHES.clear();
        MeleeCadence.clearAll();
    }

    /**
     * MeleeClash does not override equals, so the HashSet removes the duplicate references to the
     * same clash object.
     */
    private static <T> List<T> distinct(Collection<T> values) {
        return new ArrayList<>(new HashSet<>(values));
    }

    /**
     * Mutable per-player combo record; commit and resetIfNeeded write it, and acceptSequence owns
     * lastSequence. completedAt is only written in this class.
     */
    private static final class Combo {
        int next;
        int lastSequence;
        int slot = -1;
        /** Valor inicial bem no passado, para o primeiro golpe sempre cair fora da janela do combo. */
        long lastAcceptedAt = Long.MIN_VALUE / 2;
        long completedAt;
        ItemStack mainHand = ItemStack.f_41583_;
        ItemStack offHand = ItemStack.f_41583_;
    }

    /**
     * One held strike: the requesting player, the request, the combo index, the arrival time and
     * the due time in ms, clash eligibility, target UUIDs, and the chosen hand and chain start,
     * either of which may be null.
     */
    private record Pending(UUID player, CombatAttackRequestC2S request, int combo, long receivedAt, long executeAt,
                           boolean emptyHand, Set<UUID> targets, AttackHand hand,
                           CadeiaServico.Comeco comeco) {}

    /**
     * One clash shared by both players' CLASHES entries. expiresAt is in ChampionsCombatClock
     * ticks, and closed makes finishClash run only once.
     */
    private static final class MeleeClash {
        final UUID session;
        final UUID first;
        final UUID second;
        final long expiresAt;
        final boolean firstNoGravity;
        final boolean secondNoGravity;
        boolean closed;

        MeleeClash(UUID session, UUID first, UUID second, long expiresAt, boolean firstNoGravity, boolean secondNoGravity) {
            this.session = session;
            this.first = first;
            this.second = second;
            this.expiresAt = expiresAt;
            this.firstNoGravity = firstNoGravity;
            this.secondNoGravity = secondNoGravity;
        }
    }
    /**
     * The oriented hit box: range, the raycast origin, the box centre, three unit axes and the
     * half extents along them.
     */
    private record MeleeBox(double range, Vec3 origin, Vec3 center, Vec3 right, Vec3 up, Vec3 forward, Vec3 extent) {}
}
