/*
 * Runs the server side of a charged heavy strike, from the held charge to the hit outcome. Charge
 * and release packets arrive through `FightInputs` channel 8 at `onCarga`, which keeps one `Carga`
 * per player. The tick handler expires stale charges, redraws the client indicator and sends the
 * combo prediction. When the strike resolves, `begin` builds the single shared `Atual` from the
 * released charge. `onDamageModify`, `breaksGuard` and `afterHit` then read it, and `end` clears
 * it, so one strike runs through those calls in that order. Confirmed melee hits feed a per-player
 * `Combo` that decides rhythm, combo count and guard-break state at the next release.
 */
package com.dragonminez.champions.fight.heavy;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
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

/** Forte, ritmo, quebra da guarda, finais e impacto da cena. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class HeavyAttack {

    /**
     * Event codes carried in `FightSceneS2C` packets built with first argument 7; the receiving
     * side matches on these numbers, so their values act as protocol.
     */
    public static final int E_CARGA = 1;
    public static final int E_SOLTA = 2;
    public static final int E_CANCELA = 3;
    public static final int E_FORTE = 4;
    public static final int E_GUARDA = 5;
    public static final int E_CINE = 6;
    public static final int E_COMBO = 7;

    /**
     * Grace period after a charge starts during which another strike by the same player leaves the
     * charge alone; `lightBreaksCharge` receives it in `end`.
     */
    private static final int LEVE_FOLGA = 5;
    /**
     * Minimum ticks between first showings of a charge; a visible charge changing direction uses
     * half of it (2 ticks).
     */
    private static final int MOSTRA_INTERVALO = 4;
    /**
     * Ceiling passed to `overCeiling` in `begin`; a charge held past it opens no strike.
     */
    private static final int CARGA_TETO = 70;

    /** Compensação de latência, em ticks, somada à carga. */
    private static final int ATRASO_MAX = 3;

        /**
         * Per-player state keyed by UUID. `CARGAS` holds the charge, with `solta` at -1 while
         * still held. `COMBOS` holds the hit chain. `BLOQUEIOS` maps a victim to the tick it
         * blocked and is emptied at the end of every server tick, so only same-tick blocks match.
         * `MOSTRAS` keeps the last first-showing tick and outlives the charge, which throttles
         * rapid re-presses.
         */
        private static final Map<UUID, Carga> CARGAS = new HashMap<>();
        private static final Map<UUID, Combo> COMBOS = new HashMap<>();
    private static final Map<UUID, Long> BLOQUEIOS = new HashMap<>();
    private static final Map<UUID, Long> MOSTRAS = new HashMap<>();

    /** O forte em resolução. begin abre, end encerra; o hook de dano lê daqui. */
    private static Atual atual;
    /** Quem pediu o golpe atual e a hora de chegada do pedido, em ms. */
    private static ServerPlayer pedidoDe;
    /**
     * Used by `confirmedHit` and `end` as the hit time for the requesting player, so ms timing
     * follows packet arrival rather than handling time.
     */
    private static long pedidoMs;

    private HeavyAttack() {}

    /**
     * Slow-scene mode; while it holds, charge, release and combo windows are measured in ms as
     * well as ticks.
     */
    private static boolean lento() {
        return FightRealTime.Scene.HEAVY_INPUT.realTime() && ChampionsUltimateRealTime.sceneSlow();
    }

    private static long agoraMs() {
        return ChampionsCombatClock.nowMs();
    }

    /**
     * An arrival time of 0 means the packet carried none, so the current combat clock is used
     * instead.
     */
    private static long chegadaMs() {
        long ns = FightInputs.arrivalNs();
        return ns == 0L ? agoraMs() : ChampionsCombatClock.msOf(ns);
    }

    /** Carga vencida: em slow, a solta é medida também em ms; senão, só em ticks. */
    private static boolean expirou(Carga c, long now, boolean valid, boolean limpeza) {
        // In slow mode with a recorded release, a charge whose owner is invalid, or whose clock is
        // before the charge start, is expired at once by the `return true` below. Otherwise
        // `limpeza` chooses between the cleanup rule and the release-expiry rule.
        if (lento() && c.solta >= 0) {
            if (valid && now >= c.inicio) {
                return limpeza
                        ? HeavyInputTiming.releaseCleanup(true, now, c.solta, agoraMs(), c.soltaMs)
                        : HeavyInputTiming.releaseExpired(true, now, c.solta, agoraMs(), c.soltaMs);
            }
            return true;
        }
        // Held charges, and any charge outside slow mode, use the tick-based lifetime.
        return HeavyChargeLifetime.expired(now, c.inicio, c.solta, valid);
    }

    /** Rede do servidor: indicação de carga e soltura da F (com direção). */
    public static void onCarga(ServerPlayer player, int value) {
        // Value encoding: below 0 cancels, 10 or more releases with direction `value - 10`, and
        // anything else charges with that direction. Both directions are capped at 2, so 11
        // releases toward 1 and 14 releases toward 2.
        if (player == null) return;
        long now = ChampionsCombatClock.ticks();
        long nowMs = chegadaMs();
        UUID u = player.m_20148_();
        if (value < 0) { // cancelar
            clearCharge(player);
            return;
        }
        if (value >= 10) { // SOLTA: value = 10 + direção
            Carga c = CARGAS.get(u);
            // A release needs a held charge. A repeated release packet is ignored, so it cannot
            // overwrite the recorded release time.
            if (c == null || c.solta >= 0) return;
            // The map entry can hold an older player object, for example after a reconnect; a
            // mismatch or a player who can no longer charge drops the charge.
            if (c.owner != player || !podeCarregar(player)) { // dono trocou ou não pode mais carregar
                clearCharge(player);
                return;
            }
            c.solta = now;
            c.soltaMs = nowMs;
            c.dir = Math.min(2, value - 10);
            Combo combo = COMBOS.get(u);
                // Rhythm is fixed at release, using the arrival time of the release packet.
                c.ritmo = combo != null && vivo(combo, now, nowMs);
            if (ChampionsCombatDebug.enabled()) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                        "heavy release player=%s slow=%b held=%d ticks / %d ms, since last hit=%s ticks / %s ms, rhythm tick=%b real=%b used=%b, hits=%d",
                        player.m_7755_().getString(), lento(), now - c.inicio, nowMs - c.inicioMs,
                        combo == null ? "-" : String.valueOf(now - combo.ultimo),
                        combo == null ? "-" : String.valueOf(nowMs - combo.ultimoMs),
                        combo != null && HeavyInputTiming.chainAlive(false, now, combo.ultimo, 0L, 0L),
                        combo != null && HeavyInputTiming.chainAlive(true, now, combo.ultimo, nowMs, combo.ultimoMs),
                        c.ritmo, combo == null ? 0 : combo.n);
            }
            // Snapshot of the combo at release. `begin` and `syncCombo` use these copies, so hits
            // landing between release and swing do not change the finisher.
            c.comboAntes = c.ritmo ? combo.n : 0;
            c.quebra = c.ritmo && combo.quebra; // quebra ANTES do golpe
                        c.comboAlvo = c.ritmo ? combo.alvo : null;
            // A charge hidden by the showing throttle is shown now, so the client gets `E_CARGA`
            // before `E_SOLTA`; if the throttle still blocks it, no release is sent.
            if (!c.visivel) mostrar(player, c, now);
            if (c.visivel) enviar(player, null, E_SOLTA, c.dir, 0, player.m_20182_());
            return;
        }
        // CARGA: value = direção
        int dir = Math.min(2, value);
        Carga c = CARGAS.get(u);
        // A new charge starts only when none is held, and a released one is replaced. A repeated
        // charge packet for a held charge only updates its direction, so `cargaForte` runs once
        // per charge.
        if (c == null || c.solta >= 0) {
            if (!podeCarregar(player)) return;
            c = new Carga();
            c.owner = player;
            c.inicio = now;
            c.inicioMs = nowMs;
            CARGAS.put(u, c);
            LinhagemServico.cargaForte(player);
        }
        c.dir = dir;
        mostrar(player, c, now);
    }

    /** Registra, com o debug ligado, o estado do jogador quando a carga é cancelada. */
    private static void diagCarga(ServerPlayer p, String onde, long idade) {
        // The `item` field is true when the conditions from `podeCarregar`'s hands check would
        // refuse the charge.
        if (!ChampionsCombatDebug.enabled() || p == null) return;
        var data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        LoggerFactory.getLogger("HeavyAttack").info(
                "carga cancelada ({}) idade={} vivo={} item={} travado={} atordoado={} guarda={} acao={} chao={}",
                onde, idade,
                p.m_6084_(),
                !p.m_21205_().m_41619_() || !PlayerAttackHelper.segundaMaoLivre(p),
                ChampionsCinematicService.isMotionLocked(p),
                data != null && data.getStatus().isStunned(),
                data != null && data.getStatus().isBlocking(),
                data != null && data.getStatus().isActionCharging(),
                p.m_20096_());
    }

    /** A etapa DA CARGA: mãos vazias, livre de cena, dono vivo e apto a atacar. */
    private static boolean podeCarregar(ServerPlayer p) {
        // Each check refuses the charge: stagger, the player's own state, region rules, anything
        // in the hands, the weapon integration taking over the heavy input, cinematic motion lock,
        // and the stun, block or action-charging status.
        if (ChampionsStagger.blocksOffense(p)) return false;
        if (p == null || !p.m_6084_() || p.m_5833_() || p.m_20159_() || p.m_9232_()) return false;
        if (!ChampionsRegionApi.isCombatAllowed(p)) return false;
        if (!p.m_21205_().m_41619_() || !PlayerAttackHelper.segundaMaoLivre(p)) return false;
        if (ArmasCompat.forteCede(p)) return false;
        if (ChampionsCinematicService.isMotionLocked(p)) return false;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        // A player without stats data is not held back by status checks.
        return data == null || (!data.getStatus().isStunned() && !data.getStatus().isBlocking()
                && !data.getStatus().isActionCharging());
    }

    /** Mostra a carga ao cliente, com intervalo mínimo entre envios. */
    private static void mostrar(ServerPlayer player, Carga c, long now) {
        // A visible charge is re-sent only when its direction changed and at least 2 ticks have
        // passed. A negative difference, when the clock goes backwards, is not throttled.
        if (c.visivel) {
            if (c.dir == c.dirMostrada || now - c.mostrada >= 0 && now - c.mostrada < MOSTRA_INTERVALO / 2) return;
        } else {
            Long antes = MOSTRAS.get(player.m_20148_());
            if (antes != null && now - antes >= 0 && now - antes < MOSTRA_INTERVALO) return;
            MOSTRAS.put(player.m_20148_(), now);
            c.visivel = true;
        }
        c.mostrada = now;
        c.dirMostrada = c.dir;
        // Expected charge time: 12 ticks in rhythm, 16 otherwise, divided by the charge speed and
        // rounded up. At speed 1.0, out of rhythm, after 6 ticks held the client is told 16-6=10.
        // After 14 ticks it gets max(5, 2)=5.
        int ritmo = (int) Math.ceil((noRitmo(player, now) ? 12 : 16)
                / LinhagemServico.velocidadeCarga(player, TipoCarga.FORTE));
        enviar(player, null, E_CARGA, c.dir, Math.max(5, ritmo - (int) Math.max(0L, now - c.inicio)), player.m_20182_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work is done once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Iterator<Map.Entry<UUID, Carga>> it = CARGAS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Carga> e = it.next();
            Carga c = e.getValue();
            ServerPlayer p = event.getServer().m_6846_().m_11259_(e.getKey());
            // A player who left is dropped without a cancel packet, since there is no one to send
            // it to.
            if (p == null) { // saiu do servidor: some sem disparar nada
                it.remove();
                continue;
            }
            long now = ChampionsCombatClock.ticks();
            // The charge counts as valid only for the same player object and only while the player
            // can still charge. Losing either expires it, and the client is told if it was
            // visible.
            if (expirou(c, now, c.owner == p && podeCarregar(p), true)) {
                diagCarga(p, "tick", now - c.inicio);
                it.remove();
                if (c.visivel) enviar(p, null, E_CANCELA, 0, 0, p.m_20182_());
                continue;
            }
            if (c.solta >= 0) continue; // já solto
            // Held time is capped by sliding the start forward. At tick 200 with `inicio` 100, it
            // becomes 140, so at most 60 ticks (3000 ms) count toward the level.
            c.inicio = Math.max(c.inicio, now - 60L); // conta no máximo 60 ticks / 3000 ms segurando
                        c.inicioMs = Math.max(c.inicioMs, agoraMs() - 3000L);
            // Redraw only when the charge is hidden or its direction changed; `mostrar` applies
            // its own throttle.
            if (c.visivel && c.dir == c.dirMostrada) continue;
            mostrar(p, c, now);
        }
        // The prediction is sent only to players with a combo or a charge, and a dead combo is
        // removed after its last sync, so the client sees it drop to zero.
        for (ServerPlayer p : event.getServer().m_6846_().m_11314_()) {
            if (!COMBOS.containsKey(p.m_20148_()) && !CARGAS.containsKey(p.m_20148_())) continue;
            syncCombo(p);
            // Combo morto sai do mapa.
            Combo combo = COMBOS.get(p.m_20148_());
            if (combo != null && !vivo(combo, ChampionsCombatClock.ticks(), agoraMs())) COMBOS.remove(p.m_20148_());
        }
        // Block marks last one tick; `confirmedHit` compares them to the current tick.
        BLOQUEIOS.clear();
    }

    private static boolean noRitmo(ServerPlayer player, long now) {
        Combo c = COMBOS.get(player.m_20148_());
        return c != null && vivo(c, now, agoraMs());
    }

    /** Uma carga viva toma para si as outras interações do jogador. */
    private static boolean ownsInteractions(Player player) {
        // A live charge claims the player's other interactions; the handlers below cancel digging,
        // block breaking, vanilla attacks and item or block use.
        if (!(player instanceof ServerPlayer p)) return false;
        Carga c = CARGAS.get(p.m_20148_());
        return c != null && !expirou(c, ChampionsCombatClock.ticks(), c.owner == p && podeCarregar(p), true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeavyDigging(PlayerInteractEvent.LeftClickBlock event) {
        // `ABORT` is let through so stopping a dig is never cancelled.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.ABORT && ownsInteractions(event.getEntity()))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeavyBlockBreak(BlockEvent.BreakEvent event) {
        if (ownsInteractions(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeavyVanillaAttack(AttackEntityEvent event) {
        // A vanilla attack passes only while this player's heavy strike is the one resolving.
        if (ownsInteractions(event.getEntity()) && !active(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeavyUse(PlayerInteractEvent event) {
        if ((event instanceof PlayerInteractEvent.RightClickBlock
                || event instanceof PlayerInteractEvent.RightClickItem
                || event instanceof PlayerInteractEvent.EntityInteract
                || event instanceof PlayerInteractEvent.EntityInteractSpecific)
                && ownsInteractions(event.getEntity())) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    /** O combo vive dentro da janela desde o último acerto, ou enquanto o alvo segue lançado. */
    private static boolean vivo(Combo c, long now, long nowMs) {
        // In slow mode the ms-aware chain window decides. Otherwise the combo lives 16 ticks after
        // the last hit: `ultimo` 100 is alive at 116 and dead at 117. A living, present,
        // still-launched target keeps the combo alive in either mode.
        if (lento()) {
            return HeavyInputTiming.chainAlive(true, now, c.ultimo, nowMs, c.ultimoMs)
                    || c.alvo != null && c.alvo.m_6084_() && !c.alvo.m_213877_() && HitReactions.launched(c.alvo);
        }
        return now >= c.ultimo && (now - c.ultimo <= 16L
                || c.alvo != null && c.alvo.m_6084_() && !c.alvo.m_213877_() && HitReactions.launched(c.alvo));
    }

    /** Nível da carga (mínimo 1); o nível 2 cai para 1 sem stamina suficiente. */
    private static int chargeLevel(ServerPlayer player, Carga c, long release, long releaseMs, boolean rhythm) {
        // Latency allowance: `f_8943_` divided by 50, clamped to 0..3. A value of 120 gives 2, and
        // 400 gives 3.
        int atraso = Math.min(ATRASO_MAX, Math.max(0, player.f_8943_ / 50));
        double segurou = HeavyInputTiming.heldTicks(
                lento(), c.inicio, release, c.inicioMs, releaseMs);
        // Effective held ticks are scaled by charge speed, plus a fixed 4 and the latency
        // allowance. For example, 10 ticks at speed 1.0 with allowance 2 gives 16, which
        // `HeavyRules.level` turns into a level.
        int held = (int) Math.round(segurou * LinhagemServico.velocidadeCarga(player, TipoCarga.FORTE))
                + 4 + atraso;
        int level = Math.max(1, HeavyRules.level(held, rhythm));
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Level 2 drops to 1 when stamina is below 10. This only predicts the result; `begin` is
        // what spends the stamina.
        return level == 2 && data != null && data.getResources().getCurrentStamina() < 10.0F ? 1 : level;
    }

    /** Envia ao próprio jogador a previsão do combo: alvo, acertos, flags e ticks restantes. */
    private static void syncCombo(ServerPlayer player) {
        long now = ChampionsCombatClock.ticks();
            long nowMs = agoraMs();
            Combo c = COMBOS.get(player.m_20148_());
            // Live combo values are replaced by the release snapshot once the charge is released,
            // so the prediction matches what `begin` will read.
            boolean live = c != null && vivo(c, now, nowMs);
            LivingEntity target = live ? c.alvo : null;
            int hits = live ? c.n : 0;
            boolean mixed = live && c.quebra;
            Carga charge = CARGAS.get(player.m_20148_());
            if (charge != null && charge.solta >= 0) {
                live = charge.ritmo;
                hits = charge.comboAntes;
                mixed = charge.quebra;
                target = charge.comboAlvo;
            }
        // Flag bits: 2 for a live combo, 1 for a guard break in the chain, 4 for a level-2 charge,
        // and 8 for the cinematic finisher conditions below.
        int flags = live ? (2 | (mixed ? 1 : 0)) : 0;
        // The level uses the release time if there is one, and the current time while still
        // holding.
        boolean charged = charge != null && charge.owner == player
                && podeCarregar(player)
                && !expirou(charge, now, true, true) && chargeLevel(player,
                        charge, charge.solta < 0 ? now : charge.solta,
                        charge.solta < 0 ? nowMs : charge.soltaMs, live)
                        == 2;
        if (charged) flags |= 4;
        // Bit 8 needs a full charge, a live mixed combo of at least 5 hits, and a living target in
        // the same level that resists no control and is not blocking. Neither side may be in
        // another scene or busy, and combat must be allowed between them.
        if (charged
                && live
                && hits >= 5
                && mixed
                && target != null
                && target.m_6084_()
                && !target.m_213877_()
                && target.m_9236_() == player.m_9236_()
                && !ChampionsStagger.resistsControl(target)
                && !(boolean) StatsProvider.get(StatsCapability.INSTANCE, target)
                        .map(s -> ((StatsData) s).getStatus().isBlocking()).orElse(false)
                && !outraCena(player)
                && !outraCena(target)
                && !ChampionsCombatCoordinator.isBusy(player.m_20148_())
                && !ChampionsCombatCoordinator.isBusy(target.m_20148_())
                && ChampionsRegionApi.isCombatAllowed(player, target))
            flags |= 8;
        // Ticks left in the window: 0 when dead, a fixed 6 once released or while the target is
        // launched, otherwise from the timing helper. `c` is only read on that last branch, where
        // a live combo implies it exists.
        int remaining = !live ? 0
                : charge != null && charge.solta >= 0 || target != null && HitReactions.launched(target)
                        ? 6
                        : HeavyInputTiming.remaining(
                            lento(), now, c.ultimo, nowMs, c.ultimoMs);
        NetworkHandler.sendToPlayer(new FightSceneS2C(7, UUID.randomUUID(),
                E_COMBO, player.m_19879_(),
                target == null ? -1 : target.m_19879_(), hits,
                HeavyComboPrediction.pack(flags, remaining), 0, player.m_20182_(),
                0), player);
    }

    /** Abre o forte pedido, se a carga foi solta a tempo; arrivalMs é a hora de chegada do pacote. */
    public static void begin(ServerPlayer player, long arrivalMs) {
        // Cleared first so a rejected request leaves no strike active; `pedidoDe` is still
        // recorded for hit timing in `confirmedHit` and `end`.
        atual = null;
        pedidoDe = player;
        pedidoMs = arrivalMs;
        if (player == null || !ChampionsRegionApi.isCombatAllowed(player)) return;
        if (!player.m_21205_().m_41619_() || !PlayerAttackHelper.segundaMaoLivre(player)) return;
        if (ArmasCompat.forteCede(player)) return;

        // Direction from the pending heavy input without consuming it; `end` and `discard` take
        // it. A negative value means nothing is pending.
        int dir = FightInputs.peek(player, 7, 8, -1);
        Carga c = CARGAS.get(player.m_20148_());
        // An unreleased charge has `solta` -1, which is below `inicio`, so it is rejected here
        // together with a missing charge or one held over the ceiling.
        if (dir < 0 || c == null || c.solta < c.inicio
                || HeavyInputTiming.overCeiling(lento(), c.inicio, c.solta, c.inicioMs, c.soltaMs, CARGA_TETO)) return;
        long now = ChampionsCombatClock.ticks();
        long solta = c.solta;
        // Slow mode checks the owner and the release expiry against the packet's arrival time.
        // Tick mode uses the charge lifetime with the owner check as validity.
        if (lento()
                ? c.owner != player || HeavyInputTiming.releaseExpired(true, now, solta, arrivalMs, c.soltaMs)
                : HeavyChargeLifetime.expired(now, c.inicio, solta, c.owner == player)) return;

        boolean ritmo = c.ritmo; // decidido na SOLTA
        int nivel = chargeLevel(player, c, solta, c.soltaMs, ritmo);
        int antes = c.comboAntes;
        // O forte cheio cobra 10 de stamina; sem ela, cai para o nível 1.
        if (nivel == 2) {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data != null) {
                if (data.getResources().getCurrentStamina() < 10.0F) {
                    nivel = 1;
                } else {
                    data.getResources().removeStamina(10.0F);
                }
            }
        }
        // The guard-break flag counts only when the release was in rhythm.
        String fin = HeavyRules.finisher(nivel, Math.min(2, dir), antes, c.quebra && ritmo);
        if (ChampionsCombatDebug.enabled()) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                    "heavy begin player=%s slow=%b level=%d fin=%s before=%d rhythm=%b break=%b release->swing=%d ms",
                    player.m_7755_().getString(), lento(), nivel, fin, antes, ritmo,
                    c.quebra, arrivalMs - c.soltaMs);
        }
        // The single-element arrays and the set are mutable holders, so `breaksGuard` and
        // `confirmedHit` can mark the record after it is built.
        atual = new Atual(player, nivel, Math.min(2, dir), antes, fin,
                new boolean[1], new HashSet<>(), new boolean[1]);
    }

    public static void begin(ServerPlayer player) {
        begin(player, agoraMs());
    }

    public static boolean active(Player player) {
        return atual != null && atual.player() == player;
    }

    /** Parry anula o forte; só o forte cheio (nível 2) quebra a guarda. */
    public static boolean breaksGuard(Entity source, LivingEntity victim, boolean parry) {
        // Only a hit from the current striker matters. A parry marks `parou`, which later stops
        // `afterHit` and the whiff error in `end`.
        if (atual == null || source != atual.player()) return false;
        if (parry) {
            atual.parou()[0] = true;
            return false;
        }
        if (atual.nivel() < 2) return false;
        atual.guarda()[0] = true;
        return true;
    }

    /** Escala o dano corpo a corpo do forte pelo nível e pelo combo anterior. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamageModify(DMZEvent.DamageModifyEvent event) {
        // Runs at low priority, and only for melee damage from the current striker.
        if (atual == null
                || event.getAttacker() != atual.player()
                || event.getSourceType() != DMZEvent.DamageSourceType.MELEE) return;
        // Scaled by level and by the combo count taken at release.
        event.setAmount(event.getAmount() * HeavyRules.damage(atual.nivel(), atual.antes()));
    }

    /** Toque no alvo: quebra de guarda, golpe de nível 1 ou final do nível 2. */
    public static void afterHit(ServerPlayer player, LivingEntity target) {
        Atual a = atual;
        // The target must be one of this strike's confirmed hits, and the strike must not have
        // been parried.
        if (a == null || a.player() != player || target == null || !target.m_6084_()) return;
        if (a.parou()[0] || !a.acertou().contains(target.m_19879_())) return;
        // `h` is the push direction away from the player toward the target's nearest point.
        // `ponto` is the effect position, built from both boxes with a 0.6 factor.
        Vec3 h = HeavyRules.away(player.m_20182_(), CosmosEntityGeometry.nearestPosition(player, target));
        Vec3 ponto = player.m_20191_().m_82399_()
                .m_165921_(CosmosEntityGeometry.nearestBox(player, target).m_82399_(), 0.6);

        // Targets that resist control get only the visuals. Level sits in the low two bits and
        // direction above them, so level 2 toward direction 1 sends 2|4=6.
        if (ChampionsStagger.resistsControl(target)) {
            enviar(player, target, E_FORTE, a.nivel() | (a.dir() << 2), 0, ponto);
            return;
        }

        if (a.guarda()[0]) {
            // Guarda quebrada
            KnockbackHelper.apply(target, HeavyRules.breakPush(h));
            HitReactions.minimumMedia(target);
            enviar(player, target, E_GUARDA, 0, 0, ponto);
            return;
        }
        boolean naGuarda = StatsProvider.get(StatsCapability.INSTANCE, target)
                .map(s -> ((StatsData) s).getStatus().isBlocking()).orElse(false);
        // A level-1 strike into an active guard does nothing further.
        if (a.nivel() == 1 && naGuarda) return;
        if (a.nivel() == 1) {
            KnockbackHelper.apply(target, HeavyRules.breakPush(h));
            HitReactions.minimumMedia(target);
            // A level-1 push marks the combo as broken, so the next rhythm release counts as
            // mixed.
            Combo cb = COMBOS.computeIfAbsent(player.m_20148_(), k -> new Combo());
            cb.quebra = true;
            enviar(player, target, E_FORTE, 1 | (a.dir() << 2), 0, ponto);
            return;
        }

        // Alvo ou jogador já em outra cena: o forte entra sem final.
        if (outraCena(target) || outraCena(player)) {
            enviar(player, target, E_FORTE, 2 | (a.dir() << 2), 0, ponto);
            return;
        }
        // Alvo ocupado não entra na cena; cai para o final da direção.
        String fin = "cine".equals(a.fin()) && ChampionsCombatCoordinator.isBusy(target.m_20148_())
                ? HeavyRules.finalOf(a.dir()) : a.fin();
        if ("cine".equals(fin)) {
            boolean started = HeavyCine.start(player, target, a.dir(), a.antes());
            // `extra` is the finisher index plus one; 0 tells the client that no finisher ran.
            enviar(player, target, E_FORTE, 2 | (a.dir() << 2),
                    started ? HeavyRules.index("cine") + 1 : 0, ponto);
            return;
        }
        // The launch path cancels the airborne stun before the knockback, then opens a pursuit
        // window.
        ChampionsAirborneStun.cancel(target);
        KnockbackHelper.apply(target, HeavyRules.launch(fin, h, a.dir()));
        ChampionsCombatService.openPursuitWindow(
                player, target, ChampionsCombatStateS2C.Kind.MELEE_CLASH, null);
        enviar(player, target, E_FORTE, 2 | (a.dir() << 2), HeavyRules.index(fin) + 1, ponto);
    }

    /** Entidade presa a outra cena (qualquer trava que não seja KI_CAST); em erro, conta como presa. */
    private static boolean outraCena(LivingEntity e) {
        // A `KI_CAST` lease does not count as a scene. Any runtime error counts as busy, so no new
        // scene starts on top of an unknown state.
        try {
            ChampionsCombatCoordinator.Lease trava = ChampionsCombatCoordinator.lease(e.m_20148_());
            if (trava != null && trava.state() != ChampionsCombatCoordinator.State.KI_CAST) {
                return true;
            }
            return HeavyCine.active(e) || FinisherService.active(e)
                    || PursuitIntercept.active(e) || ZanzokenDefense.active(e);
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /** Descarta a entrada pendente e a carga do jogador. */
    public static void discard(ServerPlayer player) {
        if (player == null) return;
        FightInputs.take(player, 7, 8, -1);
        clearCharge(player);
    }

    /**
     * The strike is treated as a miss when it confirmed no hits and was not parried; the pending
     * input and the charge are consumed either way.
     */
    public static void end(ServerPlayer player) {
        if (atual != null && atual.player() == player) {
            if (atual.acertou().isEmpty() && !atual.parou()[0]) {
                // Forte que não acertou ninguém nem foi aparado.
                LinhagemServico.erro(player, null, ErroCombate.FORTE);
            }
            FightInputs.take(player, 7, 8, -1);
            CARGAS.remove(player.m_20148_());
        } else if (player != null) {
            // Another strike by this player, outside the grace period after the charge start,
            // cancels the charge. Its time is the request's arrival when this player made the
            // request.
            Carga c = CARGAS.get(player.m_20148_());
            long now = ChampionsCombatClock.ticks();
            long pedido = pedidoDe == player ? pedidoMs : agoraMs();
            // Golpe leve fora da folga do início da carga a cancela.
            if (c != null && HeavyInputTiming.lightBreaksCharge(
                    lento(), now, c.inicio, pedido, c.inicioMs, LEVE_FOLGA)) {
                diagCarga(player, "golpe que não é o forte", now - c.inicio);
                clearCharge(player);
            }
        }
        // `atual` is always cleared, so each `begin` must be followed by `end` before another
        // strike starts.
        atual = null;
        if (pedidoDe == player) pedidoDe = null;
        if (player != null) syncCombo(player);
    }

    /** Marca a vítima que bloqueou neste tick. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlock(DMZEvent.PlayerBlockEvent event) {
        // Lowest priority, so only blocks that no other handler cancelled are recorded.
        if (!event.isCanceled()) BLOQUEIOS.put(event.getVictim().m_20148_(), ChampionsCombatClock.ticks());
    }

    /** Dano vanilla efetivo em alvo sem vida exata conta como acerto confirmado. */
    public static void vanillaCommitted(
            LivingEntity target,
            DamageSource source,
            float lostHp
    ) {
        // Non-finite or non-positive losses and client-side calls are ignored.
        if (!Float.isFinite(lostHp) || lostHp <= 0F || target == null
                || target.m_9236_().m_5776_()) return;
        // Exact-health targets are counted through `onExactDamage` instead, so one hit is not
        // counted twice.
        if (ChampionsExactHealthService.isExact(target)) return;
        confirmedHit(target, source);
    }

    @SubscribeEvent
    public static void onExactDamage(ChampionsDamageCommittedEvent event) {
        if (event.getAmount().signum() > 0) {
            confirmedHit(event.getTarget(), event.getSource());
        }
    }

    private static void confirmedHit(LivingEntity alvo, DamageSource source) {
        if (alvo.m_9236_().m_5776_()) return;
        // Only direct hits count: the causing and direct entities must be the same player, not the
        // target itself, and the damage must be of type `f_268464_`.
        if (source == null || !(source.m_7639_() instanceof ServerPlayer p)
                || alvo == p || source.m_7640_() != p
                || !source.m_276093_(DamageTypes.f_268464_)) return;
        Atual a = atual;
        // Recorded before the block check, so a blocked hit still counts for `afterHit` and avoids
        // the whiff error.
        if (a != null && a.player() == p) a.acertou().add(alvo.m_19879_());
        // Blocking means either the blocking status or a block logged this same tick.
        boolean bloqueou = StatsProvider.get(StatsCapability.INSTANCE, alvo)
                .map(s -> ((StatsData) s).getStatus().isBlocking()).orElse(false)
                || BLOQUEIOS.getOrDefault(alvo.m_20148_(), -1L) == ChampionsCombatClock.ticks();
        long now = ChampionsCombatClock.ticks();
        if (bloqueou) return;
        Combo c = COMBOS.computeIfAbsent(p.m_20148_(), k -> new Combo());
        // Acertos no mesmo instante (ms em slow, tick fora dele) contam uma vez só.
        boolean doPedido = pedidoDe == p;
        long hitMs = doPedido ? pedidoMs : agoraMs();
        boolean lento = lento();
        // Read as `(lento && doPedido) ? same ms : same tick`. Hitting two targets in one tick
        // outside slow mode adds 1 to the combo, not 2.
        if (lento && doPedido ? hitMs == c.ultimoMs : now == c.ultimo) return;
        // A hit after the window closed starts a new chain at 1 and clears the break flag.
        if (!vivo(c, now, hitMs)) { c.n = 0; c.quebra = false; }
        c.n++;
        c.ultimo = now;
        c.ultimoMs = hitMs;
        c.alvo = alvo;
    }

    /** Zera a contagem do combo quando ele fecha. */
    static void comboFechou(ServerPlayer player) {
        // Only the count and the break flag reset; `ultimo` and `alvo` stay, so the entry leaves
        // the map when `vivo` fails in the tick handler.
        Combo c = COMBOS.get(player.m_20148_());
        if (c != null) { c.n = 0; c.quebra = false; }
    }

    static void enviar(ServerPlayer player, LivingEntity target, int event, int value, int extra, Vec3 pos) {
        FightSceneS2C p = new FightSceneS2C(7, UUID.randomUUID(), event,
                player.m_19879_(), target == null ? -1 : target.m_19879_(), value, extra, 0, pos,
                player.m_146908_());
        // Sent to the player's trackers and to the target's, so both sides' watchers see the
        // effect.
        NetworkHandler.sendToTrackingEntityAndSelf(p, player);
        if (target != null) NetworkHandler.sendToTrackingEntityAndSelf(p, target);
    }

        /**
         * `clearCharge` runs only for a server player, while the combo and showing entries are
         * removed by UUID in every case.
         */
        @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
                if (event.getEntity() instanceof ServerPlayer p)
                        clearCharge(p);
        COMBOS.remove(event.getEntity().m_20148_());
        MOSTRAS.remove(event.getEntity().m_20148_());
    }

    private static void clearCharge(ServerPlayer player) {
        // Also consumes any pending heavy input; the client hears a cancel only if the charge was
        // ever shown.
        Carga charge = CARGAS.remove(player.m_20148_());
        FightInputs.take(player, 7, 8, -1);
        if (charge != null && charge.visivel) {
            enviar(player, null, E_CANCELA, 0, 0, player.m_20182_());
        }
    }

    /** O atordoamento derruba a carga e o combo. */
    public static void interruptStagger(ServerPlayer player) {
        // The sync after removal sends a zeroed prediction at once.
        clearCharge(player);
        COMBOS.remove(player.m_20148_());
        syncCombo(player);
    }

    @SubscribeEvent public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            clearCharge(p);
            COMBOS.remove(p.m_20148_());
            MOSTRAS.remove(p.m_20148_());
        }
    }

    @SubscribeEvent public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            clearCharge(p);
            COMBOS.remove(p.m_20148_());
            MOSTRAS.remove(p.m_20148_());
        }
    }

    @SubscribeEvent public static void onStopping(ServerStoppingEvent event) {
        // The maps and `atual` are static, so they are emptied on shutdown.
        CARGAS.clear(); COMBOS.clear(); BLOQUEIOS.clear(); MOSTRAS.clear();
        atual = null;
    }

    /**
     * `solta` and `soltaMs` stay at -1 until release; `dirMostrada` at -1 forces the first redraw.
     */
    private static final class Carga {
        ServerPlayer owner; long inicio; long solta = -1;
        // Os mesmos instantes em ms, usados em slow.
        long inicioMs; long soltaMs = -1;
        int dir;
        // Estado do combo capturado na soltura.
        int comboAntes;
        boolean ritmo;
        boolean quebra;
        LivingEntity comboAlvo;
        boolean visivel; long mostrada; int dirMostrada = -1;
    }

    private static final class Combo {
        int n;
        /**
         * Far in the past, so `now - ultimo` exceeds 16 for any non-negative tick.
         */
        long ultimo = -999;
        // Bem no passado: nenhum combo vivo no início.
        long ultimoMs = Long.MIN_VALUE / 4;
        boolean quebra; LivingEntity alvo;
    }

    /**
     * Holds the strike being resolved; only one exists at a time, shared by all players.
     */
    private record Atual(ServerPlayer player, int nivel, int dir, int antes, String fin,
                         boolean[] guarda, Set<Integer> acertou, boolean[] parou) {}

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {

        private Setup() {}

        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            // Registers `onCarga` as the handler for input channel 8, queued to run on the main
            // thread during common setup.
            event.enqueueWork(() -> FightInputs.listen(8, HeavyAttack::onCarga));
        }
    }
}
