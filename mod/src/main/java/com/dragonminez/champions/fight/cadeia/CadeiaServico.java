/*
 * Tracks each player's strike-start notices, which arrive ahead of the matching melee attack
 * request, optionally shows the swing early, and later ties the request to that start. onAviso,
 * registered for input channel 24 at common setup, checks a start, builds a Comeco and stores it
 * both as Estado.pendente and in PENDENTES. The request path then calls vincular to bind it,
 * golpeExecutado to finish it, or cortar, cortarDoPedido or fechar to cancel it. Cancelling a
 * shown start sends op 2 on the player's FightNet session. A server tick expires starts that were
 * never bound, and logout, dimension change, death and server stop drop the stored state.
 */
package com.dragonminez.champions.fight.cadeia;

import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.bosses.multidao.BossCortes;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsMeleeAuthority;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.MeleeCadence;
import com.dragonminez.champions.combat.furia.FuriaRitmo;
import com.dragonminez.champions.fight.FightInputs;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.strikes.StrikeRules;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.microdash.MicroDashServico;
import com.dragonminez.champions.natal.servidor.NatalServico;
import com.dragonminez.champions.regras.Acao;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.player.ComboState;
import com.dragonminez.common.combat.util.SoundHelper;
import com.dragonminez.common.config.LutaChainConfig;
import com.dragonminez.common.config.LutaConfig;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.MeleeAnimationS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CadeiaServico {

    /**
     * Per-player chain state keyed by UUID, created lazily by onAviso and golpeExecutado and
     * removed by esquecer.
     */
    private static final Map<UUID, Estado> ESTADOS = new HashMap<>();

    /**
     * Latest unresolved start per player, scanned by the tick expiry and podeResponder. Removals
     * elsewhere use remove(key, value), so a stale start never evicts a newer one stored under the
     * same player.
     */
    private static final Map<UUID, Comeco> PENDENTES = new HashMap<>();

    // Persistent-data flag marking a projectile fired by a rush ki strike
    static final String MARCA_KI = "cb1_rush_ki";

    private CadeiaServico() {}

    public static LutaChainConfig cfg() {
        return LutaConfig.chain();
    }

    /**
     * A missing config reads as false here and in choquePeloComeco.
     */
    public static boolean umaResolucao() {
        LutaChainConfig c = cfg();
        return c != null && c.singleResolve();
    }

    public static boolean choquePeloComeco() {
        LutaChainConfig c = cfg();
        return c != null && c.clashByStart();
    }

    /**
     * Uses the nanosecond arrival stamp of the input being handled, converted to ms, and falls
     * back to the clock's current time when that stamp is 0.
     */
    private static long chegadaMs() {
        long ns = FightInputs.arrivalNs();
        return ns == 0L ? ChampionsCombatClock.nowMs() : ChampionsCombatClock.msOf(ns);
    }

    static void onAviso(ServerPlayer player, int raw) {
        LutaChainConfig cfg = cfg();
        if (cfg == null || !cfg.strikeStartVisible() || player == null) return;
        CadeiaCodigo.Aviso aviso = CadeiaCodigo.aviso(raw);
        // Only op 1, a start, is handled; every other op is ignored.
        if (aviso.op() != 1) return;
        long atualMs = chegadaMs();
        if (!podeComecar(player)) return;
        NatalServico.pediuGolpe(player);
        Estado e = ESTADOS.computeIfAbsent(player.m_20148_(), u -> new Estado());

        float ticks = PlayerAttackHelper.getAttackCooldownTicksCapped(player);
        long periodo = CadeiaRegras.periodoMs(ticks);
        // gap is -1 when no start has been accepted since the state was created or reset by zerou.
        // Starts rejected below never move comecoAnteriorMs, so the next gap still counts from the
        // last accepted start.
        long gap = e.comecoAnteriorMs == Long.MIN_VALUE ? -1L : atualMs - e.comecoAnteriorMs;
        if (!CadeiaRegras.avisoAceito(gap, periodo)) {
            if (ChampionsCombatDebug.enabled())
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                        "chain start dropped reason=rate player=%s gap=%d", player.m_7755_().getString(), gap);
            return;
        }

        int idx = ChampionsMeleeAuthority.proximoIndice(player);
        AttackHand mao = PlayerAttackHelper.getCurrentAttack(player, idx);
        if (mao == null || mao.attack() == null) return;

        // Off-hand strikes and non-fist hands are never unarmed, so they skip branch validation
        // and variant picking and keep classe -1.
        boolean unarmed = PlayerAttackHelper.punhoBase(player) && !mao.isOffHand();
        // Slot is the zero-based combo position. For example, combo 3 of 3 gives slot 2 and combo3
        // true, while a counter of 0 clamps to slot 0.
        int slot = Math.max(0, mao.combo().current() - 1);
        boolean combo3 = mao.combo().current() == mao.combo().total();
        boolean dashRecente = MicroDashServico.passoRecente(player);

        CadeiaRegras.Entrada entrada = new CadeiaRegras.Entrada(unarmed, aviso.direcao(), aviso.viaDash(),
                dashRecente, gap, periodo, ChampionsMeleeAuthority.comboVivo(player),
                e.anteriorCorrente, combo3, aviso.mod());
        // Armed strikes always get branch 0, the plain combo step.
        int ramo = unarmed ? CadeiaRegras.validar(aviso.ramo(), entrada, cfg) : 0;

        float velocidade = velocidade(player, ticks);
        int now = (int) ChampionsCombatClock.ticks();
        String variante = null;
        int proxSlot = -1;
        int proxRodada = 0;
        int classe = -1;
        double empurra = 1.0;
        if (unarmed) {
            // A branch replaces the hand with one whose attack comes from the branch step, with
            // its combo reset to 0 of the same total and never marked off-hand. The variant round
            // is carried over unchanged.
            if (ramo != 0) {
                CadeiaPassos.Passo passo = CadeiaPassos.de(ramo);
                AttackHand subst = new AttackHand(
                        CadeiaPassos.ataque(passo, mao.attack(), CadeiaRegras.danoParelho(ramo, periodo, cfg)),
                        new ComboState(0, mao.combo().total()), false, mao.attributes(), mao.itemStack());
                mao = subst;
                variante = passo.clipe(aviso.ar());
                proxRodada = e.variantes.round();
                proxSlot = CadeiaRegras.vagaDepois(ramo, slot);
                boolean arPasso = aviso.viaDash() && dashRecente;
                classe = CadeiaRegras.classeDoRamo(ramo, slot, arPasso);
                empurra = CadeiaRegras.empurraDoRamo(ramo, cfg, arPasso);
            } else {
                // With no branch, the next variant comes from the per-slot variant state, and the
                // reaction class is taken from the slot alone.
                StrikeRules.Pick pick = StrikeRules.porVaga(e.variantes, slot, now, aviso.ar(), velocidade);
                variante = pick.variant();
                proxSlot = pick.next().slot();
                proxRodada = pick.next().round();
                classe = CadeiaRegras.classeDaVaga(slot);
            }
        }

        // Expected execution time: upswing ticks plus one, at 50 ms per tick
        long alvoExecMs = atualMs + (Math.max(1, aviso.upswing()) + 1) * 50L;
        // For example, upswing 0 or 1 gives 100 ms past arrival, and upswing 3 gives 200 ms.
        int handKey = CombatAttackRequestC2S.handKey(player);
        long intervalo = MeleeCadence.intervalMs(MeleeCadence.ticks(ticks));
        MeleeCadence.Schedule agenda = MeleeCadence.schedule(player.m_20148_());
        // The start is shown only if this hand's cadence schedule is ready at the expected
        // execution time and reports no hold, which is signalled by Long.MIN_VALUE.
        boolean livre = agenda.ready(alvoExecMs, intervalo, handKey)
                && agenda.holdMs(alvoExecMs, intervalo, handKey) == Long.MIN_VALUE;
        Comeco velho = e.pendente;
        // An earlier start that was shown but is still unbound and unexecuted, and is within the
        // bind window, keeps this one hidden.
        if (velho != null && velho.mostrado && !velho.vinculado && !velho.executado
                && atualMs - velho.chegadaMs <= cfg.bindMs()) {
            livre = false;
        }
        Comeco novo = new Comeco(aviso.seqBaixa(), atualMs, idx, ramo, slot, proxRodada, aviso.ar(),
                mao, classe, empurra, livre, handKey, aviso.eco());

        // A superseded shown start is not cut, so no op 2 close is sent for it; it is only
        // replaced.
        if (e.pendente != null && !e.pendente.executado && e.pendente.mostrado && !e.pendente.vinculado) {
            PENDENTES.remove(player.m_20148_());
        }
        e.pendente = novo;
        PENDENTES.put(player.m_20148_(), novo);
        // Rate gap and whether the last start was a plain step both feed the next Entrada.
        e.comecoAnteriorMs = atualMs;
        e.anteriorCorrente = ramo == 0;
        // The variant sequence advances only for unarmed starts.
        if (unarmed) {
            e.variantes = new StrikeRules.State(proxSlot, proxRodada, now);
        }
        if (ChampionsCombatDebug.enabled())
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                    "chain start player=%s index=%d slot=%d branch=%d proposed=%d shown=%b gap=%d seq=%d",
                    player.m_7755_().getString(), idx, slot, ramo, aviso.ramo(), livre, gap, aviso.seqBaixa());
        if (livre) {
            mostrar(player, e, novo, variante, velocidade, aviso.upswing(), unarmed);
        }
    }

    private static boolean podeComecar(ServerPlayer p) {
        // Any single failing condition below refuses the start before any state is touched.
        if (!p.m_6084_() || p.m_5833_() || p.m_9232_()) return false;
        if (FusionControls.fused(p)) return false;
        if (ChampionsStagger.blocksOffense(p)) return false;
        if (!ChampionsRegionApi.isCombatAllowed(p)) return false;
        if (ChampionsRegrasApi.recusa(p, Acao.QUALQUER, "golpe") != null) return false;
        if (ChampionsCombatService.isGrabVictim(p)) return false;
        if (ChampionsCombatService.isFlowActive(p) || ChampionsCinematicService.isActive(p)) return false;
        if (ChampionsCombatCoordinator.isBusy(p.m_20148_())) return false;
        // An open counter window refuses a start when the main hand is empty and the second hand
        // is free.
        if (ChampionsCombatService.hasCounterWindow(p)
                && p.m_21205_().m_41619_() && PlayerAttackHelper.segundaMaoLivre(p)) return false;
        if (ArmasCompat.ataqueBcCede(p)) return false;
        // A player with no stats capability counts as not stunned.
        return !StatsProvider.get(StatsCapability.INSTANCE, p)
                .map(d -> d.getStatus().isStunned()).orElse(false);
    }

    /**
     * Clip speed is 12 divided by the cooldown ticks, floored at 0.55 and capped by the fury
     * ceiling, with the floor winning if the ceiling is lower. For example, 12 ticks gives 1.0, 24
     * ticks gives 0.5 raised to 0.55, and 6 ticks gives 2.0 unless capped. The 0.001 floor avoids
     * dividing by zero.
     */
    private static float velocidade(ServerPlayer player, float ticks) {
        float ritmo = 12f / Math.max(ticks, 0.001f);
        return Math.max(0.55f, Math.min(FuriaRitmo.tetoClipe(player), ritmo));
    }

    /**
     * For unarmed starts, the first show opens the player's session and sends op 1 with the
     * encoded start and shape; later shows reuse it through next. Every shown start also sends the
     * melee animation to trackers and plays the swing sound unless a boss cut holds the swing.
     */
    private static void mostrar(ServerPlayer p, Estado e, Comeco c, String variante, float velocidade,
                                int upswingTicks, boolean unarmed) {
        if (unarmed) {
            int param = CadeiaCodigo.comeco(c.vaga, c.volta, c.ar, c.ramo, c.eco);
            int shape = CadeiaCodigo.extra(velocidade, upswingTicks);
            if (e.cena == null) {
                // The session lives in Estado and is reused for all later starts and closes until
                // esquecer drops the Estado.
                e.cena = new FightNet.Session(24, UUID.randomUUID(), p.m_19879_(), -1);
                e.cena.open(p, null, 1, param, shape, p.m_20182_(), p.m_146908_());
            } else {
                e.cena.next(p, null, 1, param, shape, p.m_20182_(), p.m_146908_());
            }
        }
        // A missing animation is sent as an empty string.
        String animacao = c.mao.attack().animation() != null ? c.mao.attack().animation() : "";
        NetworkHandler.sendToTrackingEntity(
                new MeleeAnimationS2C(p.m_19879_(), animacao, c.mao.isOffHand(), velocidade), p);
        if (p.m_9236_() instanceof ServerLevel level && !BossCortes.seguraSwing(p)) {
            SoundHelper.playSound(level, p, p, c.mao.attack().swingSound());
        }
    }

    /**
     * Returns the pending start only when its low sequence matches the request. Counter-session
     * requests and non-matching sequences return null and leave the start alone. A match that
     * arrives too late or from another hand is cut instead: for example, a start at 1000 ms with
     * bindMs 400 and a request at 1450 ms is cut.
     */
    public static Comeco vincular(ServerPlayer p, CombatAttackRequestC2S pkt) {
        LutaChainConfig cfg = cfg();
        if (cfg == null || !cfg.strikeStartVisible() || p == null || pkt == null) return null;
        if (pkt.getCounterSessionId() != null) return null;
        Estado e = ESTADOS.get(p.m_20148_());
        Comeco c = e == null ? null : e.pendente;
        if (c == null || c.vinculado || c.executado) return null;
        long chegada = CombatAttackRequestC2S.arrivalMs(pkt);
        if (!CadeiaCodigo.casa(pkt.getInputSequence(), c.seqBaixa)) return null;
        if (chegada - c.chegadaMs > cfg.bindMs() || c.handKey != CombatAttackRequestC2S.handKey(p)) {
            cortar(p, c);
            return null;
        }
        // A bound start stays pending until golpeExecutado or cortar, and meanwhile emVoo reports
        // it.
        c.vinculado = true;
        return c;
    }

    public static void cortarDoPedido(ServerPlayer p, CombatAttackRequestC2S pkt) {
        if (p == null || pkt == null || pkt.getCounterSessionId() != null) return;
        Estado e = ESTADOS.get(p.m_20148_());
        Comeco c = e == null ? null : e.pendente;
        // Cancels a matching start whether it is bound or not, but never one already executed.
        if (c == null || c.executado || !CadeiaCodigo.casa(pkt.getInputSequence(), c.seqBaixa)) return;
        cortar(p, c);
    }

    public static void fechar(ServerPlayer p, Comeco c) {
        if (c == null || c.executado) return;
        cortar(p, c);
    }

    public static Comeco emVoo(ServerPlayer p) {
        Estado e = p == null ? null : ESTADOS.get(p.m_20148_());
        Comeco c = e == null ? null : e.pendente;
        // Only a start that is bound and not yet executed counts as in flight.
        return c != null && c.vinculado && !c.executado ? c : null;
    }

    public static void golpeExecutado(ServerPlayer p, CombatAttackRequestC2S pkt, Comeco vinculado) {
        if (p == null || cfg() == null) return;
        Estado e = ESTADOS.computeIfAbsent(p.m_20148_(), u -> new Estado());
        // The last strike time is recorded even when no start was bound, and emendaMs reads it.
        e.ultimoGolpeMs = CombatAttackRequestC2S.arrivalMs(pkt);
        if (vinculado != null) {
            vinculado.executado = true;
            // Cleared from both maps only if the bound start is still the one stored, so a newer
            // start survives.
            PENDENTES.remove(p.m_20148_(), vinculado);
            if (e.pendente == vinculado) e.pendente = null;
        }
    }

    public static void cortar(ServerPlayer p, Comeco c) {
        if (p == null || c == null) return;
        // Marking it executed stops vincular, fechar, golpeExecutado and the tick expiry from
        // acting on it again.
        c.executado = true;
        PENDENTES.remove(p.m_20148_(), c);
        Estado e = ESTADOS.get(p.m_20148_());
        if (e != null && e.pendente == c) e.pendente = null;
        // A close is sent only if the start was shown and a session exists.
        if (c.mostrado && e != null && e.cena != null) {
            e.cena.next(p, null, 2, 0, 0, p.m_20182_(), p.m_146908_());
        }
    }

    public static long emendaMs(ServerPlayer p, long agoraMs) {
        Estado e = p == null ? null : ESTADOS.get(p.m_20148_());
        // Milliseconds since the last executed strike, or -1 if none. For example, a last strike
        // at 1000 and now at 1250 gives 250.
        return e == null || e.ultimoGolpeMs == Long.MIN_VALUE ? -1L : agoraMs - e.ultimoGolpeMs;
    }

    /**
     * Fused players always qualify. Otherwise a click qualifies if it lies within tolMs of the
     * pending start's arrival or of the heavy attack's release. For example, a start at 1000, a
     * click at 1080 and tol 100 gives true.
     */
    public static boolean podeResponder(ServerPlayer p, long clickMs, long tolMs) {
        if (p == null) return false;
        if (FusionControls.fused(p)) return true;
        Comeco c = PENDENTES.get(p.m_20148_());
        if (c != null && !c.executado && Math.abs(c.chegadaMs - clickMs) <= tolMs) return true;
        long soltouMs = HeavyAttack.soltouEmMs(p.m_20148_());
        return soltouMs != Long.MIN_VALUE && Math.abs(soltouMs - clickMs) <= tolMs;
    }

    public static void declarar(ServerPlayer p, LivingEntity alvo, Comeco c, AttackHand mao,
                                CombatAttackRequestC2S.FinisherIntent finisher) {
        LutaChainConfig cfg = cfg();
        if (cfg == null || !cfg.declaredReaction() || c == null || c.classe == -1) return;
        if (alvo == null) return;
        int classe = c.classe;
        // On the final hit of a plain combo, a finisher intent overrides the start's class: launch
        // up gives class 2 and smash down gives class 3.
        if (c.ramo == 0 && mao != null && mao.combo().current() == mao.combo().total()
                && finisher != null) {
            if (finisher == CombatAttackRequestC2S.FinisherIntent.LAUNCH_UP) classe = 2;
            else if (finisher == CombatAttackRequestC2S.FinisherIntent.SMASH_DOWN) classe = 3;
        }
        HitReactions.declarar(alvo, p, classe,
                mao == null || mao.attack() == null ? null : mao.attack().animation());
    }

    public static void reagirAgora(List<LivingEntity> atingidos, Comeco c) {
        LutaChainConfig cfg = cfg();
        // Starts with classe -1, which covers all armed and off-hand starts, never trigger
        // reactions.
        if (cfg == null || !cfg.reactionNow() || c == null || c.classe == -1) return;
        if (atingidos == null) return;
        for (LivingEntity a : atingidos) HitReactions.reagirAgora(a);
    }

    public static LivingEntity donoDoRushKi(DamageSource fonte) {
        LutaChainConfig cfg = cfg();
        if (fonte == null || cfg == null || !cfg.rushKi()) return null;
        // Returns the living owner only for a server-side direct entity carrying the MARCA_KI
        // flag; anything else gives null.
        Entity baita = fonte.m_7640_();
        if (baita == null || baita.m_9236_().m_5776_()
                || !baita.getPersistentData().m_128471_(MARCA_KI)) return null;
        return fonte.m_7639_() instanceof LivingEntity dono ? dono : null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick in the END phase and does nothing while no start is pending.
        if (event.phase != TickEvent.Phase.END || PENDENTES.isEmpty()) return;
        LutaChainConfig cfg = cfg();
        long agora = ChampionsCombatClock.nowMs();
        // Starts never bound to a request expire after the bind window plus a grace period
        long limite = (cfg == null ? 400 : cfg.bindMs()) + 300L;
        List<UUID> mortos = null;
        // Expired keys are collected first and removed afterwards, so the map is not modified
        // while it is being iterated.
        for (var en : PENDENTES.entrySet()) {
            // For example, with bindMs 400 a start that arrived at 1000 ms expires on any tick
            // after 1700 ms.
            if (agora - en.getValue().chegadaMs > limite) {
                if (mortos == null) mortos = new ArrayList<>();
                mortos.add(en.getKey());
            }
        }
        if (mortos == null) return;
        for (UUID u : mortos) {
            Comeco c = PENDENTES.remove(u);
            // If the player is offline, p is null, so no close is sent but the state is still
            // cleared.
            ServerPlayer p = event.getServer().m_6846_().m_11259_(u);
            Estado e = ESTADOS.get(u);
            if (e != null && e.pendente == c) e.pendente = null;
            // Executed starts are skipped because cortar already closed them or the strike ran.
            if (c != null && c.mostrado && !c.executado && p != null && e != null && e.cena != null) {
                e.cena.next(p, null, 2, 0, 0, p.m_20182_(), p.m_146908_());
            }
        }
    }

    private static void esquecer(UUID id) {
        // Dropping the Estado also drops its session, so the next shown start opens a new one.
        ESTADOS.remove(id);
        PENDENTES.remove(id);
    }

    /**
     * Resets only the rate gap and the variant sequence; the session, the pending start and the
     * last strike time are kept.
     */
    public static void zerou(ServerPlayer p) {
        Estado e = p == null ? null : ESTADOS.get(p.m_20148_());
        if (e != null) {
            e.comecoAnteriorMs = Long.MIN_VALUE;
            e.variantes = StrikeRules.State.START;
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        esquecer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        esquecer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) esquecer(p.m_20148_());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        ESTADOS.clear();
        PENDENTES.clear();
    }

    /**
     * One start notice. Only vinculado and executado change: a start goes from unbound to bound to
     * executed, and cutting it also sets executed. mostrado records whether it was shown when it
     * arrived.
     */
    public static final class Comeco {
        final int seqBaixa;
        final int indice;
        final int ramo;
        final int vaga;
        final int volta;
        final boolean ar;
        final AttackHand mao;
        final int classe;
        final double empurra;
        final long chegadaMs;
        final int handKey;
        final boolean mostrado;
        final int eco;
        boolean vinculado;
        boolean executado;

        Comeco(int seqBaixa, long chegadaMs, int indice, int ramo, int vaga, int volta, boolean ar,
               AttackHand mao, int classe, double empurra, boolean mostrado, int handKey, int eco) {
            this.seqBaixa = seqBaixa;
            this.chegadaMs = chegadaMs;
            this.indice = indice;
            this.ramo = ramo;
            this.vaga = vaga;
            this.volta = volta;
            this.ar = ar;
            this.mao = mao;
            this.classe = classe;
            this.empurra = empurra;
            this.mostrado = mostrado;
            this.handKey = handKey;
            this.eco = eco;
        }

        public int indice() {
            return indice;
        }

        public int ramo() {
            return ramo;
        }

        public AttackHand mao() {
            return mao;
        }

        public long chegadaMs() {
            return chegadaMs;
        }

        public boolean mostrado() {
            return mostrado;
        }

        public double empurra() {
            return empurra;
        }

        public int classe() {
            return classe;
        }
    }

    private static final class Estado {
        /**
         * Long.MIN_VALUE means no start or strike has been recorded yet.
         */
        long comecoAnteriorMs = Long.MIN_VALUE;
        /**
         * Starts true, so the first start counts as following a plain step.
         */
        boolean anteriorCorrente = true;
        long ultimoGolpeMs = Long.MIN_VALUE;
        StrikeRules.State variantes = StrikeRules.State.START;
        FightNet.Session cena;
        Comeco pendente;
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            // Registers onAviso for input channel 24, the same id used by the sessions opened in
            // mostrar.
            event.enqueueWork(() -> FightInputs.listen(24, CadeiaServico::onAviso));
        }
    }
}
