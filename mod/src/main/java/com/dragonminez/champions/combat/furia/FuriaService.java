package com.dragonminez.champions.combat.furia;

import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.voo.VooServico;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.server.events.players.combat.KnockbackHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Fúria — integração com a mecânica de Ki.
 *
 * Este serviço lê carga, Ki, descida, movimento, velocidade e estados de ocupação do jogador
 * para aplicar as regras puras em {@link FuriaRegras}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FuriaService {

    private FuriaService() {
    }

    /** Estado da fúria por entidade. */
    private static final Map<UUID, FuriaRegras.Jogador> ESTADOS = new HashMap<>();

    /** Entidade de cada estado acompanhado. */
    private static final Map<UUID, LivingEntity> CORPOS = new HashMap<>();

    /** Movimento do jogador tick a tick, para derivar a velocidade horizontal. */
    private static final Map<UUID, Mov> MOVIMENTO = new HashMap<>();

    /** Último golpe corpo a corpo por jogador, em ticks do relógio de combate. */
    private static final Map<UUID, Long> GOLPES = new HashMap<>();

    /** Última intenção de Fúria que o cliente mandou, por jogador. */
    private static final Map<UUID, Boolean> INTENCOES = new HashMap<>();

    /**
     * Counts server ticks between prunes and wraps to 0 at 200.
     */
    private static int podaContador;

    /**
     * The position and tick of the last sample, plus the speed computed at that sample.
     */
    private record Mov(Vec3 pos, long agora, double vel) {
    }

    /** Ticks do relógio de combate. */
    static long agora() {
        return ChampionsCombatClock.ticks();
    }

    /**
     * Built anew from FuriaRitmo.config() on every call.
     */
    static FuriaRegras.Config regras() {
        return FuriaRegras.Config.de(FuriaRitmo.config());
    }

    /** Só no servidor: se a entidade está em fúria agora. No cliente é sempre falso. */
    public static boolean ativa(Entity e) {
        if (e == null || e.m_9236_().m_5776_()) {
            return false;
        }
        FuriaRegras.Jogador j = ESTADOS.get(e.m_20148_());
        return j != null && j.emFuria(agora());
    }

    /** Fase visível da fúria, ou LIVRE sem estado. */
    public static String fase(Entity e) {
        FuriaRegras.Jogador j = e == null ? null : ESTADOS.get(e.m_20148_());
        return j == null ? "LIVRE" : j.faseVisivel();
    }

    /** Progresso exibido sem expor limiares internos. */
    public static double progresso(Entity e) {
        FuriaRegras.Jogador j = e == null ? null : ESTADOS.get(e.m_20148_());
        return j == null ? 0.0 : j.progresso(regras());
    }

    /**
     * 0 when the entity has no state.
     */
    public static int restante(Entity e) {
        FuriaRegras.Jogador j = e == null ? null : ESTADOS.get(e.m_20148_());
        return j == null ? 0 : j.restante(agora());
    }

    /**
     * 0 when the entity has no state.
     */
    public static int recarga(Entity e) {
        FuriaRegras.Jogador j = e == null ? null : ESTADOS.get(e.m_20148_());
        return j == null ? 0 : j.recarga(agora());
    }

    // ===== Hooks =====

    /**
     * Hitstun em ticks de um golpe disparado por {@code atacante}. Sem fúria ativa, devolve
     * {@code base}.
     */
    public static int hitstun(LivingEntity atacante, int base, int maxHitTicks) {
        try {
            // The rules always get true for the active flag, because inactive attackers already
            // returned base.
            if (atacante == null || !ativa(atacante)) {
                return base;
            }
            // Golpe carregado fica com o hitstun base.
            if (atacante instanceof Player p && HeavyAttack.active(p)) {
                return base;
            }
            if (ChampionsCombatCoordinator.isBusy(atacante.m_20148_())) {
                return base;
            }
            return FuriaRegras.hitstun(base, true, maxHitTicks, regras());
        } catch (RuntimeException | LinkageError e) {
            // Any failure, including a missing class, falls back to base so hits still land.
            return base;
        }
    }

    /**
     * Fator de postura de um golpe disparado por {@code atacante}, no momento em que atingir
     * {@code alvo}. {@code 1.0} é o valor neutro, devolvido também em caso de erro.
     *
     * @param tipo tipo do golpe
     */
    public static double fatorPostura(LivingEntity atacante, LivingEntity alvo, String tipo) {
        try {
            if (atacante == null || !ativa(atacante)) {
                return 1.0;
            }
            // Em combo ou cena, o fator fica neutro.
            if (ChampionsCombatCoordinator.isBusy(atacante.m_20148_())
                    || ChampionsCinematicService.isActive(atacante)) {
                return 1.0;
            }
            // The heavy flag is false for non-player attackers.
            boolean forte = atacante instanceof Player p && HeavyAttack.active(p);
            // A null target counts as a non-player here.
            return FuriaRegras.fatorPostura(true, tipo, alvo instanceof Player, forte, regras());
        } catch (RuntimeException | LinkageError e) {
            return 1.0;
        }
    }

    /**
     * Força a ruptura imediata na entidade, criando o estado se preciso.
     * Devolve se a ruptura gerou eventos.
     */
    public static boolean romperAgora(LivingEntity e) {
        if (e == null || e.m_9236_().m_5776_() || !e.m_6084_()) {
            return false;
        }
        FuriaRegras.Config c = regras();
        // The body is registered as well as the state, so the server tick advances a non-player
        // that has no tick event of its own.
        FuriaRegras.Jogador j = ESTADOS.computeIfAbsent(e.m_20148_(), k -> new FuriaRegras.Jogador());
        CORPOS.put(e.m_20148_(), e);
        List<FuriaRegras.Evento> out = new ArrayList<>();
        // The flag passed here is true exactly for non-player entities.
        j.romperAgora(agora(), !(e instanceof Player), c, out);
        aplicar(e, j, out, c);
        // True only when the rupture produced at least one event.
        return !out.isEmpty();
    }

    // ===== Tick do jogador =====

    /** Sem estado, o jogador só passa a ser acompanhado quando carrega Ki. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) {
            return;
        }
        UUID id = p.m_20148_();
        FuriaRegras.Jogador j = ESTADOS.get(id);
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) {
            return;
        }
        boolean c = d.getStatus().isChargingKi() && !d.getStatus().isDescending();
        // An untracked player who is not charging has their movement sample dropped. Tracking
        // starts on the next charge with no sample.
        if (j == null) {
            if (!c) {
                MOVIMENTO.remove(id);
                return;
            }
            FuriaRegras.Config cfg = regras();
            // With the feature disabled, no new state is created. Existing states still step.
            if (!cfg.enabled()) {
                return;
            }
            j = new FuriaRegras.Jogador();
            ESTADOS.put(id, j);
        }
        // The body is refreshed every tick, so CORPOS holds the current player object.
        CORPOS.put(id, p);
        FuriaRegras.Config cfg = regras();
        long agora = agora();
        FuriaRegras.Entrada e = entrada(p, d, agora);
        List<FuriaRegras.Evento> out = new ArrayList<>();
        j.passo(agora, e, cfg, out);
        aplicar(p, j, out, cfg);
        manterRitmo(p, j, agora, cfg);
        // Both conditions are needed. A player still charging stays tracked even when idle.
        if (j.ocioso(agora) && !c) {
            ESTADOS.remove(id);
            CORPOS.remove(id);
            MOVIMENTO.remove(id);
        }
    }

    /**
     * Avança a fúria das entidades que não são jogadores e, de tempos em tempos, poda os
     * estados de quem está offline.
     */
    @SubscribeEvent
    public static void tickServidor(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        long agora = agora();
        if (++podaContador >= 200) {
            podaContador = 0;
            // Pruning runs once every 200 server ticks. A state is dropped only when it is not
            // online, has no tracked body, and is either outside RECARGA or past recargaAte(). A
            // logged-out player in recharge is kept until the recharge ends.
            ESTADOS.entrySet().removeIf(entry -> !entry.getValue().online
                    && !CORPOS.containsKey(entry.getKey())
                    && (entry.getValue().fase != FuriaRegras.Fase.RECARGA || agora >= entry.getValue().recargaAte()));
        }
        if (CORPOS.isEmpty()) {
            return;
        }
        FuriaRegras.Config cfg = null;
        // This loops over a copy because the loop body removes entries from CORPOS and ESTADOS.
        // Removing them while iterating the live map would throw ConcurrentModificationException.
        for (Map.Entry<UUID, LivingEntity> x : new ArrayList<>(CORPOS.entrySet())) {
            LivingEntity corpo = x.getValue();
            // Players are advanced by the player tick handler, so they are skipped here to avoid a
            // second step in the same tick.
            if (corpo instanceof Player) {
                continue; // jogador passa pelo evento de tick
            }
            FuriaRegras.Jogador j = ESTADOS.get(x.getKey());
            // A missing state, a removed body or a dead body ends tracking. The death hook runs
            // only when both the state and the body exist.
            if (j == null || corpo == null || corpo.m_213877_() || !corpo.m_6084_()) {
                if (j != null && corpo != null) {
                    morte(corpo);
                }
                ESTADOS.remove(x.getKey());
                CORPOS.remove(x.getKey());
                continue;
            }
            // The config is built lazily, at most once per server tick, and shared by every
            // non-player body.
            if (cfg == null) {
                cfg = regras();
            }
            List<FuriaRegras.Evento> out = new ArrayList<>();
            j.passo(agora, new FuriaRegras.Entrada(), cfg, out);
            aplicar(corpo, j, out, cfg);
            manterRitmo(corpo, j, agora, cfg);
            // Non-players leave tracking only when they are in LIVRE and idle. Players leave when
            // they are idle and not charging.
            if (j.fase == FuriaRegras.Fase.LIVRE && j.ocioso(agora)) {
                ESTADOS.remove(x.getKey());
                CORPOS.remove(x.getKey());
            }
        }
    }

    /** Falha ao mexer no atributo não interrompe o tick. */
    private static void manterRitmo(LivingEntity corpo, FuriaRegras.Jogador j, long agora, FuriaRegras.Config cfg) {
        try {
            if (j.emFuria(agora)) FuriaRitmo.manter(corpo, cfg);
            else FuriaRitmo.tirar(corpo);
        } catch (RuntimeException ignored) {
        }
    }

    /** Aplica o efeito de cada evento no servidor e o envia ao cliente. */
    static void aplicar(LivingEntity corpo, FuriaRegras.Jogador j, List<FuriaRegras.Evento> out, FuriaRegras.Config cfg) {
        // Effects are applied on the server before the event is sent. Code 4 triggers the burst, 5
        // applies the rhythm and 6 removes it. Every event is sent to clients, whatever its code.
        for (FuriaRegras.Evento e : out) {
            if (e.codigo() == 4) {
                onda(corpo, cfg);
            }
            if (e.codigo() == 6) {
                FuriaRitmo.tirar(corpo);
            }
            // Only the apply path is guarded. A failure in tirar for code 6 propagates.
            if (e.codigo() == 5) try {
                FuriaRitmo.manter(corpo, cfg);
            } catch (RuntimeException ignored) {
            }
            FuriaRede.enviar(corpo, e);
        }
    }

    /** Monta a entrada do passo lendo os componentes existentes, sem escrever neles. */
    static FuriaRegras.Entrada entrada(ServerPlayer p, StatsData d, long agora) {
        FuriaRegras.Entrada e = new FuriaRegras.Entrada();
        Status st = d.getStatus();
        // Sem intenção recebida, a carga de Ki conta como intenção.
        Boolean quer = INTENCOES.get(p.m_20148_());
        boolean boost = false;
        try {
            boost = VooServico.boosting(p);
        } catch (RuntimeException | LinkageError ignored) {
            boost = false;
        }
        e.carregandoC = FuriaControleRegras.carregandoC(st.isChargingKi(), st.isDescending(),
                quer == null || quer, boost);
        e.cargaForma = st.isActionCharging();
        // If isExact throws, neither the exact nor the legacy Ki is read, and kiMax ends at 0.
        boolean exato = false;
        try {
            exato = ChampionsExactHealthService.isExact(p);
            if (exato) {
                BigDecimal ki = d.getResources().getCurrentEnergyExact();
                BigDecimal max = d.getMaxEnergyExact();
                e.ki = ki == null ? 0.0 : ki.doubleValue();
                e.kiMax = max == null ? 0.0 : max.doubleValue();
            } else {
                e.ki = d.getResources().getCurrentEnergy();
                e.kiMax = d.getMaxEnergy();
            }
            e.sombraPct = st.hasActiveShadowDummy() ? st.getShadowDummyPercent() : 0.0;
            e.drenoForma = dreno(p, d, exato);
        } catch (RuntimeException ignored) {
            // Falha na leitura zera o Ki máximo.
            e.kiMax = 0.0;
        }
        e.velH = velocidade(p, agora);
        e.bloqueando = st.isBlocking();
        e.dash = superdash(p);
        e.ocupado = ocupado(p, st);
        Long g = GOLPES.get(p.m_20148_());
        // Braço em swing conta como golpe neste tick.
        e.ultimoGolpe = p.f_20911_ ? agora : (g == null ? Long.MIN_VALUE : g);
        try {
            e.passageiro = FusionControls.passenger(p);
        } catch (RuntimeException | LinkageError ignored) {
            e.passageiro = false;
        }
        e.fundido = st.isFused();
        return e;
    }

    /** Dreno de Ki da forma ativa, em decimal exato ou legado. */
    static double dreno(ServerPlayer p, StatsData d, boolean exato) {
        // Drain is 0 with no active form or stack form, or when either player check is true.
        if ((!d.getCharacter().hasActiveForm() && !d.getCharacter().hasActiveStackForm()) || p.m_7500_() || p.m_5833_()) {
            return 0.0;
        }
        double fator = LinhagemServico.fatorDrenoForma(p);
        if (exato) {
            // The drain times the factor is rounded half-up to a whole number. For example, 7 ×
            // 1.5 = 10.5 becomes 11.
            BigDecimal v = d.getEffectiveEnergyDrainExact()
                    .multiply(BigDecimal.valueOf(fator))
                    .setScale(0, RoundingMode.HALF_UP);
            // Negative results are clamped to 0.
            return Math.max(0.0, v.doubleValue());
        }
        // Math.round also rounds 10.5 to 11, so the legacy path matches the exact path for
        // positive values.
        return Math.max(0L, Math.round(d.getEffectiveEnergyDrain() * fator));
    }

    /** Velocidade horizontal em blocos por tick. */
    static double velocidade(ServerPlayer p, long agora) {
        Vec3 pos = p.m_20182_();
        Mov m = MOVIMENTO.get(p.m_20148_());
        double vel;
        if (m == null) {
            // With no earlier sample, the speed is Double.MAX_VALUE rather than 0.
            vel = Double.MAX_VALUE; // sem amostra anterior
        } else if (agora <= m.agora()) {
            vel = m.vel(); // mesmo tick: repete a última velocidade
        } else {
            double dx = pos.f_82479_ - m.pos().f_82479_;
            double dz = pos.f_82481_ - m.pos().f_82481_;
            // Only horizontal distance counts. Moving dx=3 and dz=4 over 2 ticks gives 5 / 2 = 2.5
            // blocks per tick.
            vel = Math.sqrt(dx * dx + dz * dz) / (agora - m.agora());
        }
        // The stored tick never moves backwards, so a clock that steps back keeps using the
        // previous sample time.
        MOVIMENTO.put(p.m_20148_(), new Mov(pos, Math.max(agora, m == null ? agora : m.agora()), vel));
        return vel;
    }

    static boolean superdash(ServerPlayer p) {
        try {
            return SuperDashService.isActive(p);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Estados que mandam no corpo inteiro. Em dúvida, ocupado.
     */
    static boolean ocupado(ServerPlayer p, Status st) {
        try {
            UUID id = p.m_20148_();
            return !p.m_6084_() || p.m_5833_() || p.m_5803_()
                    || ChampionsCombatCoordinator.isBusy(id)
                    || ChampionsCinematicService.isActive(p)
                    || TransformacaoCinematicService.emCena(p)
                    || TravessiaService.busy(p)
                    || FusionCinematicService.busy(p)
                    || PrestigeCinematicService.busy(p)
                    || GalacticCinematicService.busy(p)
                    || p.m_21023_(MainEffects.STUN.get())
                    || st.isStrikeLocked() || st.isKnockedDown()
                    || HitReactions.downed(p)
                    || ChampionsCombatService.isGrabActive(p)
                    || ChampionsStagger.blocksOffense(p);
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    /**
     * Onda da fúria: empurra os alvos em volta do corpo dentro do raio configurado.
     */
    static void onda(LivingEntity corpo, FuriaRegras.Config c) {
        if (corpo == null || corpo.m_9236_().m_5776_() || c.burstRadius() <= 0.0) {
            return;
        }
        try {
            ServerPlayer passageiro = FuriaRede.passageiro(corpo);
            // The search area is the bounding box grown by the radius on every side, a box and not
            // a sphere. empurrao may still return null to skip a target.
            AABB caixa = corpo.m_20191_().m_82400_(c.burstRadius());
            for (LivingEntity alvo : corpo.m_9236_().m_6443_(LivingEntity.class, caixa,
                    x -> podeEmpurrar(corpo, x, passageiro))) {
                double[] v = FuriaRegras.empurrao(corpo.m_20185_(), corpo.m_20186_(), corpo.m_20189_(),
                        corpo.m_146908_(), alvo.m_20185_(), alvo.m_20186_(), alvo.m_20189_(), c);
                if (v == null) {
                    continue;
                }
                // The push is added to the target's current velocity, not substituted for it.
                KnockbackHelper.apply(alvo, alvo.m_20184_().m_82520_(v[0], v[1], v[2]));
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Quem não pode ser empurrado não entra nem nas contas do Regras. */
    private static boolean podeEmpurrar(LivingEntity corpo, LivingEntity x, ServerPlayer passageiro) {
        // The filter runs inside the entity query, so excluded entities never reach empurrao.
        if (x == corpo || x == passageiro || !x.m_6084_() || x.m_5833_() || x instanceof ArmorStand) {
            return false;
        }
        if (x instanceof Player pl && (pl.m_7500_() || pl.m_5833_())) {
            return false;
        }
        if (x.m_20202_() == corpo || corpo.m_20202_() == x) {
            return false;
        }
        if (corpo.m_7307_(x) || x.m_7307_(corpo)) {
            return false;
        }
        // Pets owned by the body are never pushed.
        if (x instanceof OwnableEntity dono && corpo.m_20148_().equals(dono.m_21805_())) {
            return false;
        }
        if (ChampionsCombatCoordinator.isBusy(x.m_20148_()) || ChampionsCinematicService.isActive(x)) {
            return false;
        }
        // The region check comes last, after the cheaper local checks.
        return ChampionsRegionApi.isCombatAllowed(corpo, x);
    }

    // ===== Ganchos das demais peças =====

    /** Repassa o dano recebido às regras da fúria. */
    static void dano(LivingEntity alvo, FuriaRegras.TipoDano tipo, double valor) {
        if (alvo == null || alvo.m_9236_().m_5776_()) {
            return;
        }
        FuriaRegras.Jogador j = ESTADOS.get(alvo.m_20148_());
        if (j == null) {
            return;
        }
        FuriaRegras.Config c = regras();
        List<FuriaRegras.Evento> out = new ArrayList<>();
        j.dano(tipo, valor, agora(), c, out);
        aplicar(alvo, j, out, c);
    }

    /** Registra o momento do último golpe do jogador. */
    static void golpe(Player p) {
        if (p != null && !p.m_9236_().m_5776_()) {
            GOLPES.put(p.m_20148_(), agora());
        }
    }

    /** Morte interrompe a fúria e tira o ritmo. */
    static void morte(LivingEntity e) {
        FuriaRegras.Jogador j = e == null ? null : ESTADOS.get(e.m_20148_());
        if (j == null) {
            return;
        }
        FuriaRegras.Config c = regras();
        List<FuriaRegras.Evento> out = new ArrayList<>();
        j.interromper(agora(), 1, c, out);
        aplicar(e, j, out, c);
        FuriaRitmo.tirar(e);
    }

    /** Troca de dimensão interrompe a fúria e esquece o estado de rede do jogador. */
    static void dimensao(ServerPlayer p) {
        FuriaRegras.Jogador j = ESTADOS.get(p.m_20148_());
        // The movement sample is dropped so the first speed reading in the new dimension does not
        // measure distance across dimensions.
        MOVIMENTO.remove(p.m_20148_());
        if (j != null) {
            FuriaRegras.Config c = regras();
            List<FuriaRegras.Evento> out = new ArrayList<>();
            j.interromper(agora(), 2, c, out);
            aplicar(p, j, out, c);
        }
        FuriaRitmo.tirar(p);
        FuriaRede.esquecer(p.m_20148_());
    }

    /** Saída do jogador: só o estado em recarga é guardado, o resto é limpo. */
    /** O cliente avisou que quer (ou não quer mais) ligar a Fúria. */
    public static void intencao(ServerPlayer p, boolean quer) {
        if (p == null) return;
        INTENCOES.put(p.m_20148_(), quer);
    }

    static void saiu(ServerPlayer p) {
        UUID id = p.m_20148_();
        INTENCOES.remove(id);
        FuriaRegras.Jogador j = ESTADOS.get(id);
        if (j != null) {
            FuriaRegras.Config c = regras();
            // These events go straight to the network without aplicar, so leaving causes no burst
            // and no rhythm change.
            for (FuriaRegras.Evento e : j.saiu(agora(), c)) {
                FuriaRede.enviar(p, e);
            }
            // Only a state in RECARGA survives logout. The server prune removes it once
            // recargaAte() passes.
            if (j.fase != FuriaRegras.Fase.RECARGA) ESTADOS.remove(id);
        }
        FuriaRitmo.tirar(p);
        CORPOS.remove(id);
        MOVIMENTO.remove(id);
        GOLPES.remove(id);
        FuriaRede.esquecer(id);
    }

    static void entrou(ServerPlayer p) {
        FuriaRegras.Jogador j = ESTADOS.get(p.m_20148_());
        // The rhythm is removed on join even when no state exists.
        FuriaRitmo.tirar(p);
        if (j == null) return;
        List<FuriaRegras.Evento> out = new ArrayList<>();
        j.entrou(agora(), regras(), out);
        // Events from entrou are only sent, not applied.
        for (FuriaRegras.Evento e : out) FuriaRede.enviar(p, e);
    }

    /** Envia o estado atual a quem passa a acompanhar a entidade. */
    static void rastreio(Entity corpo, ServerPlayer quem) {
        if (!(corpo instanceof LivingEntity vivo) || quem == null) {
            return;
        }
        FuriaRegras.Jogador j = ESTADOS.get(corpo.m_20148_());
        if (j == null) {
            return;
        }
        List<FuriaRegras.Evento> out = new ArrayList<>();
        // Only the newly tracking player receives these events, through enviarPara.
        j.paraQuemChega(agora(), regras(), out);
        for (FuriaRegras.Evento e : out) {
            FuriaRede.enviarPara(vivo, e, quem);
        }
    }

    /** Encerra a fúria atual do jogador. */
    static void acabar(ServerPlayer p) {
        FuriaRegras.Jogador j = ESTADOS.get(p.m_20148_());
        if (j == null) {
            return;
        }
        FuriaRegras.Config c = regras();
        List<FuriaRegras.Evento> out = new ArrayList<>();
        // Reason code 0 is used for a plain end, 1 for death, 2 for a dimension change and 5 for a
        // reset.
        j.interromper(agora(), 0, c, out);
        aplicar(p, j, out, c);
    }

    /** Reset completo: contador, recarga e ritmo caem juntos. */
    static void zerar(ServerPlayer p) {
        FuriaRegras.Jogador j = ESTADOS.get(p.m_20148_());
        if (j != null) {
            FuriaRegras.Config c = regras();
            List<FuriaRegras.Evento> out = new ArrayList<>();
            j.interromper(agora(), 5, c, out);
            aplicar(p, j, out, c);
            // After the interrupt, a code 7 event is sent as well.
            FuriaRede.enviar(p, new FuriaRegras.Evento(7, true, 0, 0, agora()));
        }
        // Tracking is cleared even when there was no state.
        ESTADOS.remove(p.m_20148_());
        CORPOS.remove(p.m_20148_());
        MOVIMENTO.remove(p.m_20148_());
        FuriaRitmo.tirar(p);
    }

    /** Reset completo pedido pelas regras de uma rodada ou de um encontro (fúria proibida). */
    public static void zerarParaRegras(ServerPlayer p) {
        if (p != null) {
            zerar(p);
        }
    }

    static void limpar() {
        INTENCOES.clear();
        // Each tirar is guarded, so one failing body does not stop the rest from being cleared.
        for (LivingEntity e : CORPOS.values()) {
            try {
                FuriaRitmo.tirar(e);
            } catch (RuntimeException ignored) {
            }
        }
        ESTADOS.clear();
        CORPOS.clear();
        MOVIMENTO.clear();
        // Hit times are cleared only here and on logout.
        GOLPES.clear();
        FuriaRede.limpar();
    }
}
