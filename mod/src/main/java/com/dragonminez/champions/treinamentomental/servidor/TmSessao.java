/*
 * Runs one mind-training session for one player on the server. It records where the player stood,
 * sits them down, moves them into a slot of the shared mind dimension, spawns a villain scaled to
 * their power, and leaves a body entity at the origin that mirrors their health and form. tick()
 * drives a phase machine: ENTRANDO, REVELACAO, LUTA (looping through TRANSICAO between villain
 * phases), then RESULTADO or straight to SAINDO, and finally RECOMPENSA, with one phase step per
 * combat-clock step. Damage hooks, dodge reports and challenge counters called from outside feed
 * the focus meter, the villain director and the challenge state. finalizar fixes the outcome once;
 * the return trip or encerrarAgora then restores the player, pays through TmPagamento, clears the
 * world and removes the session from TmServico.
 */
package com.dragonminez.champions.treinamentomental.servidor;

import com.dragonminez.champions.almas.prova.AlmaProvaServico;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatEngine;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.champions.treinamentomental.api.TreinoMentalEvento;
import com.dragonminez.champions.treinamentomental.comum.TmEconomia;
import com.dragonminez.champions.treinamentomental.comum.TmEntidades;
import com.dragonminez.champions.treinamentomental.comum.TmEscala;
import com.dragonminez.champions.treinamentomental.comum.TmFase;
import com.dragonminez.champions.treinamentomental.comum.TmFoco;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.comum.TmLinhaDoTempo;
import com.dragonminez.champions.treinamentomental.comum.TmReacaoCorpo;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;
import com.dragonminez.champions.treinamentomental.comum.TmTempos;
import com.dragonminez.champions.treinamentomental.comum.entidade.CorpoMentalEntity;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteGiganteEntity;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;
import com.dragonminez.champions.treinamentomental.rede.TmCueS2C;
import com.dragonminez.champions.treinamentomental.rede.TmEstadoS2C;
import com.dragonminez.champions.treinamentomental.rede.TmHudS2C;
import com.dragonminez.champions.treinamentomental.rede.TmRecompensaS2C;
import com.dragonminez.champions.treinamentomental.rede.TmRede;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmConfigGeral;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmDados;
import com.dragonminez.champions.treinamentomental.servidor.dados.VilaoDef;
import com.dragonminez.champions.treinamentomental.servidor.ia.DiretorVilao;
import com.dragonminez.champions.treinamentomental.servidor.ia.TmEscolha;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.training.TrainingEconomy;
import com.dragonminez.common.training.TrainingService;
import com.dragonminez.server.events.players.combat.KnockbackHelper;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

public final class TmSessao {
    /**
     * Precision for every BigDecimal multiply and divide in the session: 34 significant digits
     * with half-even rounding, the same settings as MathContext.DECIMAL128.
     */
    private static final MathContext MC = new MathContext(34, RoundingMode.HALF_EVEN);
    /**
     * Random per session. Its first eight characters name the instance, it tags spawned entities
     * for limparMundo to find, and it is sent in every state packet.
     */
    public final UUID id = UUID.randomUUID();
    public final UUID jogadorId;
    public final String nomeJogador;
    final MinecraftServer server;
    public final TmDados.Retrato dados;
    public final VilaoDef vilao;
    public final String nivel;
    public final TmConfigGeral.NivelDef nd;
    /**
     * Arena slot index; centro and the player and villain spawn points all derive from it. Every
     * ending path hands it back through TmArena.liberar, either directly or via limparMundo.
     */
    public final int vaga;
    public final Vec3 centro;
    public final String instancia;
    public final long semente;
    /**
     * Return point captured at construction. fazerVolta teleports back here and gerarCorpo places
     * the body here.
     */
    final ResourceKey<Level> origemDim;
    final Vec3 origem;
    final float origemYaw;
    final float origemPitch;
    final TmJogador.Instantaneo inst;
    final boolean entradaCurta;
    final boolean primeiraVez;
    /**
     * Reward budget and cap, both already multiplied by the villain's economy multiplier in the
     * constructor. pendente pays nothing while the budget is null or not positive.
     */
    final BigInteger orcamento;
    final BigInteger teto;
    final double multRecompensa;
    final long ticksHojeAntes;
    public final int corAmbiente;
    /**
     * Phase state: fase is the current phase, inicioFase the rt at which it began, duracao its
     * length in steps (0 means it never advances on its own), and t the steps since entrar reset
     * it.
     */
    TmFase fase = TmFase.NENHUMA;
    long inicioFase;
    int duracao;
    int t;
    /**
     * Total simulation steps since the session began. Unlike t it is never reset, so focus,
     * activity windows and strong-hit spacing all measure in rt.
     */
    long rt;
    double distVilao;
    /**
     * Normally set once by finalizar. encerrarAgora fills it only while it is still NENHUM.
     */
    TmResultado resultado = TmResultado.NENHUM;
    /**
     * Chosen by TmLinhaDoTempo.saidaRapida for the result. It changes the exit timeline, and on
     * the return trip it costs health and applies slowness.
     */
    boolean quebra;
    /**
     * naMente is true only between these two flags: after a successful trip in and before the trip
     * back.
     */
    boolean teleportouIda;
    boolean teleportouVolta;
    /**
     * pago makes pagarEGravar run once. concluida stops tick and makes the ending methods no-ops.
     */
    boolean pago;
    boolean concluida;
    UUID vilaoUuid;
    UUID corpoUuid;
    /**
     * Network ids of the villain and body, -1 until spawned. They go into the state packet so the
     * client can find the entities.
     */
    int vilaoNet = -1;
    int corpoNet = -1;
    /**
     * Stays -1 until the first phase is set at step 20 of the revelation; estado clamps it to 0
     * when sending.
     */
    int indiceFase = -1;
    VilaoDef.FaseDef faseDef;
    String faseId = "";
    /**
     * Placeholders of one and an identity mitigation until recalcularEspelho runs with
     * inicial=true at teleport time. That is before the villain spawns, so vilaoPorFatia never
     * sees these defaults.
     */
    public BigDecimal vidaTotal = BigDecimal.ONE;
    public BigDecimal vidaFaseMax = BigDecimal.ONE;
    BigDecimal pRef = BigDecimal.ONE;
    BigDecimal vidaMaxJogador = BigDecimal.ONE;
    UnaryOperator<BigDecimal> mitigacao = v -> v;
    /**
     * Cache of raw damage per rounded percentage (see bruto). It is cleared when fury starts, on
     * each rescale, and every 200 steps during recalcularEspelho.
     */
    private final Map<Double, BigDecimal> brutos = new HashMap<>();
    /**
     * Target phase id and the life multiplier for that phase, stored by iniciarTransicao and read
     * when the form swaps in tickTransicao.
     */
    String transicaoPara = "";
    double transicaoFatia = 1.0;
    public final TmFoco foco;
    /**
     * ticksLuta counts every fight step. ticksAtivos counts only active, unpaused steps, and
     * somaEficiencia adds the focus efficiency of those same steps. pendente divides the sum by
     * ticksAtivos to get the average efficiency.
     */
    public long ticksAtivos;
    public long ticksLuta;
    double somaEficiencia;
    public double danoTomadoFracao;
    /**
     * rt of the last player action. A step counts as active while rt minus this is within the
     * economy's activity window.
     */
    long ultimaAcao;
    Vec3 ultimaPos;
    /**
     * World time of the last dash or zanzoken. Starting at -1000 means no window that starts at
     * zero or later finds a dodge until one is recorded.
     */
    long ultimoEvasivo = -1000;
    /**
     * World time until which large movement is not read as a dash. It is set after forced
     * teleports and arena pull-backs.
     */
    long ignorarSaltoAte;
    String tipoEvasivo = "";
    boolean pausadoMinigame;
    /**
     * Running average of villain hits and a count of them, fed to TmReacaoCorpo. ultimoForte
     * starts at Long.MIN_VALUE / 2 so that rt - ultimoForte is large and does not overflow on the
     * first strong hit.
     */
    double mediaGolpe;
    int golpesVistos;
    long ultimoForte = Long.MIN_VALUE / 2;
    byte ultimoEventoCorpo;
    int eventosCorpo;
    String eco = "";
    long ecoInicio;
    int ecoDuracao;
    String musica = "";
    public boolean furia;
    /**
     * Challenge drawn at random at construction from the villain's list; null when the villain has
     * none.
     */
    public final VilaoDef.DesafioDef desafio;
    public final Map<String, Integer> contadores = new HashMap<>();
    public boolean desafioFeito;
    public boolean desafioFalhou;
    public final DiretorVilao diretor;
    public final TmEscolha.Leitor leitor = new TmEscolha.Leitor(400);
    /**
     * Filled by pagarEGravar from the payment result.
     */
    TmEconomia.Conta conta = TmEconomia.Conta.ZERO;
    BigInteger pagoValor = BigInteger.ZERO;
    String nota = "";
    /** A prova das almas que esta sessão decide; null num treino comum. */
    public final AlmaProvaServico.Dados prova;

    /**
     * Plain training session without a soul trial: delegates with prova set to null.
     */
    TmSessao(ServerPlayer s, TmDados.Retrato dados, VilaoDef vilao, String nivel, int vaga,
             BigInteger orcamento, BigInteger teto, double multRecompensa, boolean primeiraVez, long ticksHojeAntes) {
        this(s, dados, vilao, nivel, vaga, orcamento, teto, multRecompensa, primeiraVez, ticksHojeAntes, null);
    }

    /**
     * Captures everything needed to return the player and to scale the fight. It runs before any
     * phase, so rt is still 0 and the focus meter and ultimaAcao start at step 0.
     */
    TmSessao(ServerPlayer s, TmDados.Retrato dados, VilaoDef vilao, String nivel, int vaga,
             BigInteger orcamento, BigInteger teto, double multRecompensa, boolean primeiraVez, long ticksHojeAntes,
             AlmaProvaServico.Dados prova) {
        this.prova = prova;
        this.jogadorId = s.m_20148_();
        this.nomeJogador = s.m_36316_().getName();
        this.server = s.m_20194_();
        this.dados = dados;
        this.vilao = vilao;
        this.nivel = nivel;
        this.nd = dados.geral().nivel(nivel);
        this.vaga = vaga;
        this.centro = TmArena.centro(vaga);
        // Instance name made of a fixed prefix and the first eight characters of the session id.
        this.instancia = "champions:treino_mental/" + id.toString().substring(0, 8);
        this.semente = s.m_217043_().m_188505_();
        this.origemDim = s.m_9236_().m_46472_();
        this.origem = s.m_20182_();
        this.origemYaw = s.m_146908_();
        this.origemPitch = s.m_146909_();
        this.inst = TmJogador.capturar(s);
        this.primeiraVez = primeiraVez;
        // A short entry applies only when this is not the first time and the general config allows
        // it.
        this.entradaCurta = !primeiraVez && dados.geral().entradaCurtaDepoisDaPrimeira;
        // Budget and cap are both scaled by the per-villain multiplier before storage, so pendente
        // and payment see the scaled values.
        double epilogo = dados.economia().multiplicadorVilao(vilao.id);
        this.orcamento = TmEconomia.escalarOrcamento(orcamento, epilogo);
        this.teto = TmEconomia.escalarOrcamento(teto, epilogo);
        this.multRecompensa = multRecompensa;
        this.ticksHojeAntes = ticksHojeAntes;
        this.corAmbiente = VilaoDef.cor(vilao.cor, 0xFFFFFF);
        this.foco = new TmFoco(dados.economia().foco.regras(), rt);
        this.ultimaAcao = rt;
        this.musica = vilao.musica == null ? "" : vilao.musica;
        // Uses the player's random source to pick one challenge index in [0, size).
        this.desafio = vilao.desafios.isEmpty() ? null
                : vilao.desafios.get(s.m_217043_().m_188503_(vilao.desafios.size()));
        this.diretor = new DiretorVilao(this);
    }

    /**
     * Game time of the server's main level. Dash detection, dodge windows and leitor sampling use
     * this clock, while phases use rt.
     */
    public long agora() {
        return server.m_129783_().m_46467_();
    }

    public long rt() {
        return rt;
    }

    /** Duração de um canal/efeito em passos de jogo (reescala do ritmo). */
    public int emPassos(int ticks) {
        return ticks <= 0 ? ticks : (int) Math.round(ticks * TmServico.passosPorTick());
    }

    /**
     * Looked up by UUID on each call, so it is null once the player is offline; tick treats that
     * as a drop.
     */
    public ServerPlayer jogador() {
        return server.m_6846_().m_11259_(jogadorId);
    }

    public ServerLevel nivelMente() {
        return server.m_129880_(TmIds.DIMENSAO);
    }

    public TmFase fase() {
        return fase;
    }

    public TmResultado resultado() {
        return resultado;
    }

    public boolean naMente() {
        return teleportouIda && !teleportouVolta;
    }

    public VilaoDef.FaseDef faseDef() {
        return faseDef;
    }

    public String faseId() {
        return faseId;
    }

    /** Início da sessão: o jogador fica parado, sentado para meditar. */
    void comecar(ServerPlayer p) {
        p.m_20256_(Vec3.f_82478_);
        p.f_19864_ = true;
        // Pré-carrega a arena da vaga.
        TmArena.aquecer(nivelMente(), vaga);
        TmJogador.sentarParaMeditar(p);
        entrar(TmFase.ENTRANDO, TmTempos.entradaTotal(entradaCurta));
        som(p.m_9236_(), p.m_20182_(), "dragonminez:aura_start", 0.8f, 0.9f);
    }

    /* ===================== tick ===================== */

    void tick() {
        if (concluida) return;
        ServerPlayer p = jogador();
        if (p == null) {
            // Jogador fora do servidor: encerra a sessão.
            encerrarAgora(TmResultado.QUEDA, null);
            return;
        }
        // Passos de simulação deste tick do servidor.
        int passos = ChampionsCombatClock.steps();
        passos = Math.max(0, passos);

        switch (fase) {
            case ENTRANDO -> { if (!teleportouIda) travar(p, origem); }
            case REVELACAO -> { if (t < 62) travar(p, TmArena.posJogador(vaga)); }
            case LUTA -> tickLuta(p, passos);
            case RESULTADO -> p.m_20256_(p.m_20184_().m_82542_(0.5, 1.0, 0.5));
            case SAINDO -> { if (!teleportouVolta && t < TmLinhaDoTempo.tickTeleporte(TmFase.SAINDO, false, quebra)) p.m_20256_(Vec3.f_82478_); }
            default -> {}
        }
        for (int i = 0; i < passos && !concluida; i++) {
            rt += 1;
            t++;
            switch (fase) {
                case ENTRANDO -> tickEntrada(p);
                case REVELACAO -> tickRevelacao(p);
                case LUTA -> passoLuta(p);
                case RESULTADO -> tickResultado(p);
                case SAINDO -> tickSaida(p);
                case TRANSICAO -> tickTransicao(p);
                default -> {}
            }
            // A step may have concluded or aborted the session; stop at once so no step touches it
            // after TmServico has dropped it.
            if (concluida) return;
            // While in the mind, a missing body is recreated every 20 steps and health and form
            // are mirrored every 5.
            if (naMente() && t % 20 == 0) garantirCorpo(p);
            if (naMente() && t % 5 == 0) espelharCorpo(p);
            // LUTA enters with duration 0, so a fight only ends through finalizar, never through
            // this check.
            if (duracao > 0 && t >= duracao) avancar(p);
        }
    }

    /**
     * Moves to the next phase when the current one runs out. LUTA, NENHUMA and RECOMPENSA have no
     * case; a revelation lasts 70 steps before comecarLuta.
     */
    private void avancar(ServerPlayer p) {
        switch (fase) {
            case ENTRANDO -> entrar(TmFase.REVELACAO, 70);
            case REVELACAO -> comecarLuta(p);
            case RESULTADO -> entrar(TmFase.SAINDO, TmLinhaDoTempo.duracao(TmFase.SAINDO, false, quebra, 0));
            case SAINDO -> concluir(p);
            case TRANSICAO -> fimTransicao(p);
            default -> {}
        }
    }

    /**
     * Every phase change goes through here so t restarts at 0, inicioFase records rt, and the
     * client gets the new state at once.
     */
    void entrar(TmFase f, int duracao) {
        this.fase = f;
        this.inicioFase = rt;
        this.duracao = duracao;
        this.t = 0;
        enviarEstado();
    }

    /* ===================== entrada ===================== */

    private void tickEntrada(ServerPlayer p) {
        // t grows by exactly one per step, so this step number is always reached once during
        // ENTRANDO.
        if (t == TmTempos.entradaTeleporte(entradaCurta)) fazerIda(p);
    }

    /** Prende o jogador num ponto: teleporta se saiu dele e zera o movimento. */
    private void travar(ServerPlayer p, Vec3 onde) {
        // Só teleporta se já saiu do lugar, para não mandar pacote à toa.
        if (p.m_20182_().m_82557_(onde) > 0.09) {
            CombatTeleport.move(p, onde.f_82479_, onde.f_82480_, onde.f_82481_);
            ignorarSaltoAte = agora() + 2;
        }
        p.m_20256_(Vec3.f_82478_);
    }

    /**
     * Trip in, in order: prepare the arena, create the instance with block interaction and PvP
     * off, write the return anchor, spawn the body at the origin, then teleport. Any failure
     * aborts before teleportouIda is set, so naMente stays false.
     */
    private void fazerIda(ServerPlayer p) {
        ServerLevel nivel = nivelMente();
        if (nivel == null) {
            abortar(p, "treinamento_mental.motivo.sem_dimensao");
            return;
        }
        TmArena.preparar(nivel, vaga, dados.geral().raioPiso);
        if (!ChampionsInstanceService.create(server, instancia, TmIds.DIMENSAO_ID.toString(), 1200, 20)) {
            abortar(p, "treinamento_mental.motivo.sem_instancia");
            return;
        }
        ChampionsInstanceService.setBlockInteraction(instancia, false);
        ChampionsInstanceService.setPlayerPvp(instancia, false);
        // Grava o ponto de volta antes do teleporte.
        TmJogador.escreverAncora(p, new TmJogador.Ancora(id, origemDim, origem, origemYaw, origemPitch,
                inst, "0", false, vilao.id, this.nivel));
        gerarCorpo(p);
        TmJogador.teleportar(p, nivel, TmArena.posJogador(vaga), -90, 0);
        // Checking the dimension afterwards is how a refused teleport is detected; the body and
        // instance made just before are removed again.
        if (p.m_9236_().m_46472_() != TmIds.DIMENSAO) {
            // Teleporte negado: desfaz tudo e aborta sem entrar na mente.
            limparMundo();
            TmJogador.limparAncora(p);
            abortar(p, "treinamento_mental.motivo.teleporte_negado");
            return;
        }
        // Four ticks of jump ignore so the long teleport is not scored as a dash in the first
        // tickLuta.
        ignorarSaltoAte = agora() + 4;
        teleportouIda = true;
        // Falha ao entrar na instância só é registrada; a sessão segue.
        if (!ChampionsInstanceService.join(p, instancia, false))
            LogUtils.getLogger().warn("[TreinoMental] {} não entrou na instância {}", nomeJogador, instancia);
        // Enche vida e ki ao entrar.
        TmJogador.encher(p);
        TmJogador.pararPose(p);
        // Escala de referência calculada antes de o vilão nascer.
        recalcularEspelho(p, true);
        ultimaPos = p.m_20182_();
        enviarEstado();
    }

    /**
     * Ends the session before the mind is entered. It releases the slot, clears the client state
     * and unregisters the session. It does not remove the world entities; the refused-teleport
     * path calls limparMundo itself first.
     */
    private void abortar(ServerPlayer p, String motivoChave) {
        TmJogador.pararPose(p);
        // Informa o motivo ao jogador.
        p.m_5661_(Component.m_237115_(motivoChave), false);
        concluida = true;
        fase = TmFase.NENHUMA;
        TmArena.liberar(vaga);
        // Limpa o estado do cliente.
        TmRede.paraJogador(TmEstadoS2C.vazio(), p);
        TmServico.remover(this);
    }

    /* ===================== revelação ===================== */

    private void tickRevelacao(ServerPlayer p) {
        if (t == 20) {
            VilaoDef.FaseDef f1 = vilao.fases.get(0);
            definirFase(0, f1, false);
            MenteVilaoEntity v = gerarVilao(f1, posVilaoPara(f1), true);
            if (v != null) {
                // Revelação: vida cheia da fatia da primeira fase.
                vilaoPorFatia(v, f1.fatia, true);
                if (!vilao.falasAbertura.isEmpty()) fala(v, vilao.falasAbertura.get(0), 60);
            }
            enviarEstado();
        }
        if (t == 62) {
            TmJogador.pararPose(p);
        }
    }

    /**
     * Hands the villain back to its own AI targeting the player, opens LUTA with no time limit,
     * and starts the director on the current phase, firing its start event if it has one.
     */
    private void comecarLuta(ServerPlayer p) {
        MenteVilaoEntity v = vilaoEntidade();
        if (v != null) {
            v.definirFlag(8, false);
            v.m_21557_(false);
            // Devolve o vilão à própria IA.
            v.controleExterno(false);
            v.m_6710_(p);
        }
        entrar(TmFase.LUTA, 0);
        diretor.comecarFase(faseDef);
        if (faseDef != null && faseDef.aoIniciar != null) diretor.eventoInicio(faseDef.aoIniciar);
    }

    /* ===================== luta ===================== */

    private void tickLuta(ServerPlayer p, int passos) {
        long agora = agora();
        MenteVilaoEntity v = vilaoEntidade();
        // Vilão sumiu: renasce com metade da fatia, salvo se a fase permite escondê-lo.
        if (v == null && !diretor.vilaoEscondidoPermitido()) {
            v = gerarVilao(faseDef, posVilaoPara(faseDef), false);
            if (v != null) vilaoPorFatia(v, 0.5, false);
        }

        // Deslocamento por passo: detecta dash e zanzoken.
        Vec3 pos = p.m_20182_();
        double deslocamentoTotal = ultimaPos == null ? 0 : pos.m_82554_(ultimaPos);
        double vel = deslocamentoTotal / Math.max(1, passos);
        if (agora > ignorarSaltoAte) {
            if (vel > dados.geral().saltoZanzoken) {
                ultimoEvasivo = agora;
                tipoEvasivo = "zanzoken";
                acao();
            } else if (vel > dados.geral().velocidadeDash) {
                ultimoEvasivo = agora;
                tipoEvasivo = "normal";
                acao();
            }
        }
        if (p.f_20913_ > 0) acao();
        ultimaPos = pos;

        distVilao = v == null ? 0 : p.m_20270_(v);
        // Moving fast enough feeds focus. Near the villain it also pulls ultimaAcao to at least rt
        // - window + 20: with a window of 100 at rt 500 that is 420, which keeps the player active
        // until rt 520.
        if (vel > dados.economia().ativoMovimento) {
            foco.acao(rt);
            if (distVilao <= dados.economia().distanciaAtiva) ultimaAcao = Math.max(ultimaAcao, rt - dados.economia().ativoJanelaTicks + 20);
        }
        // Active steps spent in a training minigame are not counted in passoLuta.
        pausadoMinigame = TrainingService.active(p);

        // Sampled every fourth world tick, independent of the step rate.
        if (agora % 4 == 0) leitor.amostrar(rt, distVilao, !p.m_20096_(),
                TmJogador.dados(p) != null && TmJogador.dados(p).getStatus().isBlocking());
        // Mantém o jogador na arena, exceto durante cenas de combate.
        if (TmArena.conter(p, centro, TmArena.posJogador(vaga), !emCena(p))) {
            foco.vazio();
            // Puxado de volta pela arena: não conta como salto.
            ignorarSaltoAte = agora + 3;
        }
        if (v != null) {
            TmArena.conter(v, centro, TmArena.posVilao(vaga, v instanceof MenteGiganteEntity), !emCena(v));
        }
        diretor.tick(p, v);
        if (v != null) v.corrigirPiso();
    }

    /**
     * One fight step. It is active when the last action lies within the activity window and the
     * player is within the active distance. Only active, unpaused steps add to ticksAtivos and the
     * efficiency sum that drive the reward.
     */
    private void passoLuta(ServerPlayer p) {
        double dist = distVilao;
        boolean ativo = rt - ultimaAcao <= dados.economia().ativoJanelaTicks && dist <= dados.economia().distanciaAtiva;
        ticksLuta++;
        if (ativo && !pausadoMinigame) {
            ticksAtivos++;
            somaEficiencia += foco.eficiencia();
        }
        foco.tick(rt, ativo, dist > 24, dist <= 12);
        if (foco.consumirEntradaNaZona()) cue("foco_zona", "entrou", p, p.m_20182_(), Vec3.f_82478_, 0, 0, corAmbiente, "");

        if (t % 20 == 0) recalcularEspelho(p, false);

        // Earlier calls in this step may have ended the fight, so the rest runs only while the
        // session is still in LUTA.
        if (concluida || fase != TmFase.LUTA) return;

        // Fúria: a partir da fração configurada da duração máxima, os danos sobem.
        MenteVilaoEntity v = vilaoEntidade();
        // Fury starts once ticksLuta reaches the configured fraction of the time limit. With a
        // limit of 6000 and a fraction of 0.75 that is step 4500. The cache is cleared first so
        // that reaplicarDanos rebuilds raw damage with the fury multiplier.
        if (!furia && ticksLuta >= (long) (nd.duracaoMaxTicks * dados.geral().fracaoFuria)) {
            furia = true;
            brutos.clear();
            if (v != null) {
                v.definirFlag(4, true);
                fala(v, "treinamento_mental.fala.furia", 60);
            }
            // Os brutos passam a incluir o multiplicador de fúria.
            reaplicarDanos(v);
        }

        // Tempo esgotado.
        if (ticksLuta >= nd.duracaoMaxTicks) {
            finalizar(TmResultado.TEMPO);
            return;
        }

        // Periodic work on the step counter: body focus every 10 steps, HUD every 5, full state
        // every 40, and the pending reward saved to the player every 600.
        if (t % 10 == 0) atualizarCorpo();
        if (t % 5 == 0) enviarHud();
        if (t % 40 == 0) enviarEstado();
        if (t % 600 == 0) TmJogador.atualizarPendente(p, pendente().toString());
    }

    /** Entidade em cinemática, lançada por reação ou em combate coordenado. */
    public static boolean emCena(LivingEntity alvo) {
        if (alvo == null) return false;
        try {
            return ChampionsCinematicService.isActive(alvo)
                    || HitReactions.launched(alvo)
                    || ChampionsCombatCoordinator.isBusy(alvo.m_20148_())
                    || ChampionsCombatEngine.byParticipant(alvo.m_20148_()) != null;
        } catch (RuntimeException | LinkageError erroOpcionalDeExecucao) {
            return false; // hooks de cena são opcionais e externos ao treino
        }
    }

    /**
     * Records an action for both the activity window and the focus meter.
     */
    public void acao() {
        ultimaAcao = rt;
        foco.acao(rt);
    }

    /* ===================== transição ===================== */

    /** Congela o vilão e troca de fase perto do fim da transição. */
    public void iniciarTransicao(String paraId, double fatia) {
        if (fase != TmFase.LUTA) return;
        VilaoDef.FaseDef prox = vilao.fase(paraId);
        if (prox == null) {
            // Fase inexistente: encerra como vitória.
            finalizar(TmResultado.VITORIA);
            return;
        }
        transicaoPara = paraId;
        transicaoFatia = fatia;
        eventoCorpo((byte) 2);
        MenteVilaoEntity v = vilaoEntidade();
        if (v != null) {
            v.definirFlag(8, true);
            v.definirFlag(1, false);
            v.definirFlag(2, false);
            v.controleExterno(true);     // congela a IA durante a transição
            if (v.isCasting()) v.stopCasting();
            if (v.isComboing()) v.stopCombo();
            v.m_21573_().m_26573_();
            v.m_20256_(Vec3.f_82478_);
            cue("transformacao", prox.forma, v, v.m_20182_(), Vec3.f_82478_, 0, prox.transicao, corAmbiente, "");
            som(v.m_9236_(), v.m_20182_(), prox.somTransicao, 1.2f, 1.0f);
            if (!prox.falas.isEmpty()) fala(v, prox.falas.get(0), 60);
        }
        // Empurra o jogador para longe do vilão.
        ServerPlayer p = jogador();
        if (p != null && v != null) {
            Vec3 dir = p.m_20182_().m_82546_(v.m_20182_());
            Vec3 h = new Vec3(dir.f_82479_, 0, dir.f_82481_);
            // Knockback is horizontal from the villain, normalized, scaled to 0.9 with 0.25
            // upward. It is skipped when the player stands within 0.01 blocks horizontally, where
            // no direction exists.
            if (h.m_82556_() > 1.0e-4) {
                KnockbackHelper.apply(p, h.m_82541_().m_82490_(0.9).m_82520_(0, 0.25, 0));
            }
        }
        if (prox.eco != null && !prox.eco.isBlank()) comecarEco(prox.eco, prox.ecoDuracao);
        // Interrompe os ataques da fase atual.
        diretor.pararTudo();
        entrar(TmFase.TRANSICAO, prox.transicao);
    }

    /**
     * The new form swaps in at step min(34, max(1, duracao - 10)): 30 for a 40-step transition, 34
     * for 60, and 1 for 5. Its life is the phase slice times the fraction passed to
     * iniciarTransicao, at full health.
     */
    private void tickTransicao(ServerPlayer p) {
        // A forma nova entra perto do fim da transição, no máximo no passo 34.
        if (t == Math.min(34, Math.max(1, duracao - 10))) {
            VilaoDef.FaseDef def = vilao.fase(transicaoPara);
            if (def != null) {
                int idx = vilao.indiceFase(def.id);
                definirFase(idx, def, idx < 0);
                MenteVilaoEntity v = trocarForma(def);
                if (v != null) vilaoPorFatia(v, def.fatia * transicaoFatia, true);
                enviarEstado();
            }
        }
    }

    /**
     * Same hand-back as comecarLuta once the transition runs out: the villain's AI returns, LUTA
     * reopens and the director starts the new phase.
     */
    private void fimTransicao(ServerPlayer p) {
        MenteVilaoEntity v = vilaoEntidade();
        if (v != null) {
            v.definirFlag(8, false);
            v.controleExterno(false);
            v.m_21557_(false);
            v.m_6710_(p);
        }
        entrar(TmFase.LUTA, 0);
        diretor.comecarFase(faseDef);
        if (faseDef != null && faseDef.aoIniciar != null) diretor.eventoInicio(faseDef.aoIniciar);
    }

    /* ===================== resultado ===================== */

    /** Define o resultado uma única vez e segue para o resultado ou a saída. */
    public void finalizar(TmResultado r) {
        if (concluida || resultado != TmResultado.NENHUM || r == null || r == TmResultado.NENHUM) return;
        ServerPlayer p = jogador();
        if (fase == TmFase.ENTRANDO && !teleportouIda) {
            // Ainda não entrou na mente: aborta.
            resultado = r;
            if (p != null) abortar(p, "treinamento_mental.motivo.interrompido");
            return;
        }
        if (fase == TmFase.SAINDO) return; // a saída já está em andamento
        resultado = r;
        quebra = TmLinhaDoTempo.saidaRapida(r);
        if (r == TmResultado.VITORIA) eventoCorpo((byte) 4);
        else if (r == TmResultado.DERROTA || r == TmResultado.TEMPO || r == TmResultado.DESISTENCIA)
            eventoCorpo((byte) 5);
        // The body returns to full health display on every outcome.
        espelharVida(100);
        diretor.pararTudo();
        MenteVilaoEntity v = vilaoEntidade();
        if (v != null) {
            // Desfecho: vilão parado, sem IA.
            v.controleExterno(true);
            v.m_21557_(true);
            v.definirFlag(8, true);
            if (v.isCasting()) v.stopCasting();
            if (v.isComboing()) v.stopCombo();
            if (r == TmResultado.VITORIA) {
                cue("vilao_vencido", vilao.id, v, v.m_20182_(), Vec3.f_82478_, 0, 50, corAmbiente, "");
                if (!vilao.falasDerrotaDele.isEmpty()) fala(v, vilao.falasDerrotaDele.get(0), 50);
            } else if (r == TmResultado.DERROTA || r == TmResultado.TEMPO) {
                if (!vilao.falasVitoriaDele.isEmpty()) fala(v, vilao.falasVitoriaDele.get(0), 50);
            }
        }
        avaliarDesafioFinal();
        TmFase seguinte = TmLinhaDoTempo.pulaResultado(r) ? TmFase.SAINDO : TmFase.RESULTADO;
        // The impact cue runs only when the result skips the RESULTADO phase.
        if (seguinte == TmFase.SAINDO && p != null) cue("corpo", "atingido", p, p.m_20182_(), Vec3.f_82478_, 0, 24, 0xFFFFFF, "");
        entrar(seguinte, TmLinhaDoTempo.duracao(seguinte, entradaCurta, quebra, 0));
    }

    private void tickResultado(ServerPlayer p) {
        if (t == 30 && resultado == TmResultado.VITORIA) {
            MenteVilaoEntity v = vilaoEntidade();
            if (v != null) v.definirFlag(32, true);
        }
    }

    /* ===================== saída ===================== */

    private void tickSaida(ServerPlayer p) {
        if (!teleportouVolta && t == TmLinhaDoTempo.tickTeleporte(TmFase.SAINDO, false, quebra))
            fazerVolta(p, true);
    }

    /** Idempotente: só faz a volta uma vez. */
    private void fazerVolta(ServerPlayer p, boolean teleportar) {
        if (teleportouVolta) return;
        teleportouVolta = true;
        if (teleportar && p.m_9236_().m_46472_() == TmIds.DIMENSAO) {
            ServerLevel nivel = server.m_129880_(origemDim);
            Vec3 onde = origem;
            if (nivel == null) {
                // Dimensão de origem indisponível: volta ao spawn do mundo principal.
                nivel = server.m_129783_();
                BlockPos s = nivel.m_220360_();
                onde = new Vec3(s.m_123341_() + 0.5, s.m_123342_(), s.m_123343_() + 0.5);
            }
            TmJogador.teleportar(p, nivel, onde, origemYaw, origemPitch);
        }
        limparMundo();
        TmJogador.restaurar(p, inst);
        TmJogador.pararPose(p);
        if (quebra) {
            TmJogador.tirarVida(p, dados.geral().corpo.danoQuebraFracao);
            int atord = dados.geral().corpo.atordoamentoQuebra;
            // Lentidão forte ao quebrar a meditação.
            if (atord > 0) p.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, atord, 3, false, false, true));
        }
        pagarEGravar(p);
        // Ainda na dimensão da mente: a âncora fica marcada como paga; senão é apagada.
        if (p.m_9236_().m_46472_() == TmIds.DIMENSAO) TmJogador.marcarPago(p);
        else TmJogador.limparAncora(p);
    }

    /**
     * Marks the session done and sends a 120-step RECOMPENSA state for the client to show. Because
     * concluida is set, tick never advances that phase on the server.
     */
    private void concluir(ServerPlayer p) {
        if (concluida) return;
        concluida = true;
        fase = TmFase.RECOMPENSA;
        inicioFase = rt;
        duracao = 120;
        t = 0;
        enviarEstado();
        TmServico.remover(this);
    }

    /* ===================== término externo ===================== */

    /** Encerra a sessão de imediato (queda, desconexão, parada). Idempotente. */
    void encerrarAgora(TmResultado r, ServerPlayer online) {
        if (concluida) return;
        if (resultado == TmResultado.NENHUM) resultado = r;
        diretor.pararTudo();
        ServerPlayer p = online != null ? online : jogador();
        if (!teleportouIda) {
            // Ainda na origem: nada a desfazer no mundo.
            if (p != null) {
                TmJogador.pararPose(p);
                if ((p.f_8906_ != null) && r != TmResultado.QUEDA) TmServico.enviarVazio(p);
            }
            concluida = true;
            TmArena.liberar(vaga);
            TmServico.remover(this);
            return;
        }
        // f_8906_ is the player's network connection; a null one means there is nobody to show the
        // reward to.
        if (teleportouVolta && p != null && p.f_8906_ != null && r != TmResultado.QUEDA) {
            concluir(p);
            return;
        }
        if (!teleportouVolta) {
            teleportouVolta = true;
            limparMundo();
            if (p != null) {
                TmJogador.restaurar(p, inst);
                TmJogador.pararPose(p);
                avaliarDesafioFinal();
                pagarEGravar(p);
                // Queda com o jogador ainda na mente: a âncora fica para a volta posterior.
                if (r == TmResultado.QUEDA && p.m_9236_().m_46472_() == TmIds.DIMENSAO)
                    TmJogador.marcarPago(p);
                else TmJogador.limparAncora(p);
                if (p.f_8906_ != null && r != TmResultado.QUEDA) {
                    fase = TmFase.RECOMPENSA;
                    inicioFase = rt;
                    duracao = 120;
                    enviarEstado();
                }
            }
        }
        concluida = true;
        TmServico.remover(this);
    }

    /** Remove vilão, corpo, instância e entidades da sessão e libera a vaga. */
    void limparMundo() {
        diretor.limpar();
        Entity v = entidade(nivelMente(), vilaoUuid);
        if (v != null) v.m_146870_();
        Entity c = entidade(server.m_129880_(origemDim), corpoUuid);
        if (c != null) c.m_146870_();
        try { ChampionsInstanceService.destroy(server, instancia); }
        catch (RuntimeException ignorado) { }
        // Entidades marcadas com esta sessão perto da arena.
        ServerLevel nivel = nivelMente();
        if (nivel != null) {
            for (Entity marcada : nivel.m_6249_(null,
                    new AABB(centro, centro).m_82400_(80),
                    e -> e.getPersistentData().m_128403_("DmzTreinoMentalSessao")
                            && id.equals(e.getPersistentData().m_128342_("DmzTreinoMentalSessao"))))
                marcada.m_146870_();
        }
        TmArena.liberar(vaga);
    }

    /* ===================== recompensa ===================== */

    /** Recompensa acumulada até agora, já com o multiplicador diário. */
    public BigInteger pendente() {
        if (orcamento == null || orcamento.signum() <= 0 || ticksAtivos <= 0) return BigInteger.ZERO;
        double ef = somaEficiencia / Math.max(1, ticksAtivos);
        BigInteger base = TrainingEconomy.reward(orcamento, teto, ticksAtivos, ef,
                dados.economia().multiplicador * multRecompensa, dados.economia().minimoTicks);
        double diario = TmEconomia.multiplicadorDiario(ticksHojeAntes, ticksAtivos,
                (long) (dados.economia().diario.faixa1Minutos * 1200), (long) (dados.economia().diario.faixa2Minutos * 1200),
                dados.economia().diario.mult1, dados.economia().diario.mult2, dados.economia().diario.mult3);
        return new BigDecimal(base).multiply(BigDecimal.valueOf(diario)).toBigInteger();
    }

    /** Multiplicador diário atual, mostrado ao jogador. */
    public double multDiarioAtual() {
        return TmEconomia.multiplicadorDiario(ticksHojeAntes, Math.max(1, ticksAtivos),
                (long) (dados.economia().diario.faixa1Minutos * 1200), (long) (dados.economia().diario.faixa2Minutos * 1200),
                dados.economia().diario.mult1, dados.economia().diario.mult2, dados.economia().diario.mult3);
    }

    /**
     * Runs once. It stores the account, paid value and note, sends the reward JSON to the client
     * and posts the Terminou event with the final fight stats.
     */
    private void pagarEGravar(ServerPlayer p) {
        if (pago) return;
        pago = true;
        TmPagamento.Resultado r = TmPagamento.pagar(this, p);
        conta = r.conta();
        pagoValor = r.pago();
        nota = r.nota();
        TmRede.paraJogador(new TmRecompensaS2C(r.json()), p);
        MinecraftForge.EVENT_BUS.post(new TreinoMentalEvento.Terminou(p, vilao.id, nivel, resultado,
                ticksLuta, foco.media(), nota));
    }

    /* ===================== desafios ===================== */

    public void contar(String chave, int quanto) {
        contadores.merge(chave, quanto, Integer::sum);
        avaliarDesafio();
    }

    public int contador(String chave) {
        return contadores.getOrDefault(chave, 0);
    }

    /**
     * Only a matching, not-yet-met challenge can fail; once failed, neither check method looks at
     * it again.
     */
    public void falharDesafio(String tipo) {
        if (desafio != null && desafio.tipo.equals(tipo) && !desafioFeito) desafioFalhou = true;
    }

    /**
     * Maps each challenge type to the counter it reads; other types read 0, so they can only
     * complete here when their goal is 0 or less. The dodge-streak type reads the best streak
     * (esquivas_max), which reaching zero on a hit does not undo.
     */
    void avaliarDesafio() {
        if (desafio == null || desafioFeito || desafioFalhou) return;
        int cur = switch (desafio.tipo) {
            case "esquivas_seguidas" -> contador("esquivas_max");
            case "cauda_cortada" -> contador("caudas");
            case "lua_negada" -> contador("lua_negada");
            case "interromper" -> contador("interrompeu_bola");
            case "escudo" -> contador("escudo");
            case "pedacos" -> contador("pedacos_primeira");
            case "juniors_rapido" -> contador("juniors_ok");
            default -> 0;
        };
        if (cur >= desafio.meta) desafioFeito = true;
    }

    /**
     * Only on victory: the no-candy and no-signature challenges succeed when their counters stayed
     * at zero. Then the counter goals get one last check.
     */
    void avaliarDesafioFinal() {
        if (desafio == null || desafioFeito || desafioFalhou) return;
        if (resultado != TmResultado.VITORIA) return;
        if (desafio.tipo.equals("sem_doce") && contador("doces") == 0) desafioFeito = true;
        if (desafio.tipo.equals("sem_assinatura") && contador("assinaturas_tomadas") == 0) desafioFeito = true;
        avaliarDesafio();
    }

    /* ===================== vilão ===================== */

    public MenteVilaoEntity vilaoEntidade() {
        return entidade(nivelMente(), vilaoUuid) instanceof MenteVilaoEntity m && m.m_6084_() ? m : null;
    }

    /**
     * Looks up only entities currently loaded in that level.
     */
    public static Entity entidade(ServerLevel nivel, UUID id) {
        return nivel == null || id == null ? null : nivel.m_8791_(id);
    }

    /**
     * Updates the phase fields and switches music only when the phase names a non-blank track. It
     * posts FaseMudou while the player is online.
     */
    private void definirFase(int idx, VilaoDef.FaseDef def, boolean ultima) {
        this.indiceFase = idx;
        this.faseDef = def;
        this.faseId = def.id;
        if (def.musica != null && !def.musica.isBlank()) this.musica = def.musica;
        vilaoEntidade();
        ServerPlayer p = jogador();
        if (p != null) MinecraftForge.EVENT_BUS.post(
                new TreinoMentalEvento.FaseMudou(p, vilao.id, idx, def.id, def.forma));
    }

    /** Gigante nasce no ponto fixo da arena; os demais ficam onde o vilão atual está. */
    Vec3 posVilaoPara(VilaoDef.FaseDef def) {
        boolean gigante = vilao.forma(def.forma).gigante;
        MenteVilaoEntity v = vilaoEntidade();
        if (v != null && !gigante) return v.m_20182_();
        return TmArena.posVilao(vaga, gigante);
    }

    /** Cria o vilão da fase; com semIA ele nasce parado e sem IA. */
    MenteVilaoEntity gerarVilao(VilaoDef.FaseDef def, Vec3 pos, boolean semIA) {
        ServerLevel nivel = nivelMente();
        ServerPlayer p = jogador();
        if (nivel == null || def == null || p == null) return null;
        VilaoDef.FormaDef f = vilao.forma(def.forma);
        // Forma gigante usa a entidade própria.
        MenteVilaoEntity v = f.gigante
                ? new MenteGiganteEntity(TmEntidades.GIGANTE, nivel)
                : new MenteVilaoEntity(TmEntidades.VILAO, nivel);
        v.configurarSessao(id, jogadorId, vilao.id, (byte) 0);
        v.aplicarForma(def.forma, f, corAmbiente, def.escalaExtra, nd.ritmo);
        v.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 90, 0);
        v.m_5616_(90);
        v.m_5618_(90);
        if (semIA) {
            v.definirFlag(8, true);
            v.m_21557_(true);
        }
        ChampionsInstanceService.bind(v, instancia, true);
        nivel.m_7967_(v);
        vilaoUuid = v.m_20148_();
        vilaoNet = v.m_19879_();
        return v;
    }

    /** Aplica a forma nova; se o tamanho muda, recria a entidade. */
    private MenteVilaoEntity trocarForma(VilaoDef.FaseDef def) {
        MenteVilaoEntity v = vilaoEntidade();
        VilaoDef.FormaDef f = vilao.forma(def.forma);
        boolean gigante = f.gigante;
        if (v != null && (v instanceof MenteGiganteEntity == gigante)) {
            v.aplicarForma(def.forma, f, corAmbiente, def.escalaExtra, nd.ritmo);
            return v;
        }
        Vec3 guarda = v == null ? TmArena.posVilao(vaga, gigante)
                : new Vec3(v.m_20185_(), 64, v.m_20189_());
        if (gigante) guarda = TmArena.posVilao(vaga, true); // gigante sempre no ponto fixo
        if (v != null) v.m_146870_();
        MenteVilaoEntity novo = gerarVilao(def, guarda, true);
        if (novo != null) novo.controleExterno(true);
        return novo;
    }

    /** Vida da fase pela fatia da vida total; aplica danos e perfil de combate. */
    void vilaoPorFatia(MenteVilaoEntity v, double fatia, boolean inteira) {
        vidaFaseMax = TmEscala.vidaFatia(vidaTotal, fatia);
        aplicarVida(v, vidaFaseMax, inteira ? vidaFaseMax : vidaFaseMax.multiply(BigDecimal.valueOf(0.5), MC));
        reaplicarDanos(v);
        BigDecimal poder = TmJogador.poderDeLuta(jogador()).multiply(BigDecimal.valueOf(vilao.estatisticas.poder), MC);
        BigDecimal postura;
        try {
            postura = PlanetPower
                    .posture(PlanetPower.config(), vidaFaseMax)
                    .multiply(BigDecimal.valueOf(vilao.estatisticas.postura), MC);
        } catch (RuntimeException sem) {
            postura = vidaFaseMax.multiply(BigDecimal.valueOf(0.15), MC);
        }
        try {
            PlanetPower.applyCombatProfile(v, poder, postura);
        } catch (RuntimeException ignorado) { }
        v.zerou(false);
    }

    /**
     * With exact health management, max is at least 1 and current is clamped into [1, max]: max
     * 500 with current 800 gives 500, and current 0 gives 1. In legacy mode the vanilla attribute
     * gets the max capped at 1e9 and health capped at the entity's max.
     */
    static void aplicarVida(LivingEntity v, BigDecimal max, BigDecimal cur) {
        BigDecimal maximo = ExactNumericPolicy.normalizeComputedDecimal(max);
        BigDecimal atual = ExactNumericPolicy.normalizeComputedDecimal(cur);
        if (ChampionsExactHealthService.isManaged(v)) {
            ChampionsExactHealthService.setMaximum(v, maximo.max(BigDecimal.ONE));
            ChampionsExactHealthService.setCurrent(v,
                    atual.max(BigDecimal.ONE).min(maximo.max(BigDecimal.ONE)));
        }
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.LEGACY
                && v.m_21051_(Attributes.f_22276_) != null) {
            v.m_21051_(Attributes.f_22276_)
                    .m_22100_(Math.min(1.0e9, ExactNumericPolicy.toDoubleSaturated(maximo)));
            v.m_21153_((float) Math.min(v.m_21233_(),
                    ExactNumericPolicy.toDoubleSaturated(atual)));
        }
    }

    public static BigDecimal vidaDe(LivingEntity entity) {
        return ChampionsExactHealthService.isManaged(entity)
                ? ChampionsExactHealthService.current(entity)
                : BigDecimal.valueOf(entity.m_21223_());
    }

    public static BigDecimal vidaMaxDe(LivingEntity entity) {
        return ChampionsExactHealthService.isManaged(entity)
                ? ChampionsExactHealthService.maximum(entity)
                : BigDecimal.valueOf(entity.m_21233_());
    }

    /**
     * Current over max villain life clamped to [0, 1]: 250 of 1000 gives 0.25. With no villain or
     * a non-positive max it returns 0.
     */
    public double fracaoVilao() {
        MenteVilaoEntity v = vilaoEntidade();
        if (v == null) return 0;
        BigDecimal maximo = vidaMaxDe(v);
        if (maximo.signum() <= 0) return 0;
        return Math.max(0, Math.min(1, vidaDe(v).divide(maximo, MC).doubleValue()));
    }

    /**
     * Melee and body damage share the punch value; ki attacks and projectiles share the ki value.
     * Both come from bruto, so they include fury once it is active.
     */
    void reaplicarDanos(MenteVilaoEntity v) {
        if (v == null) return;
        // Danos brutos a partir dos percentuais do nível e das estatísticas do vilão.
        BigDecimal soco = bruto(nd.socoPct * vilao.estatisticas.golpe);
        BigDecimal ki = bruto(nd.kiPct * vilao.estatisticas.ki);
        v.meleePadrao(soco);
        v.definirDanoCorpo(soco);
        v.definirDanoKi(ki);
        v.danoProjetil(ki);
    }

    /** Dano bruto para um percentual da vida máxima do jogador.
     *  Cacheado pelo percentual arredondado a seis casas. */
    public BigDecimal bruto(double pct) {
        double mult = furia ? dados.geral().danoFuria : 1.0;
        return brutos.computeIfAbsent(Math.round(pct * mult * 1_000_000) / 1_000_000.0,
                p -> TmEscala.brutoPara(vidaMaxJogador.multiply(BigDecimal.valueOf(p), MC), mitigacao));
    }

    /** Reescala o vilão quando o poder do jogador muda além do limiar. */
    void recalcularEspelho(ServerPlayer p, boolean inicial) {
        BigDecimal novoP = TmJogador.referencia(p, dados.geral().fatorKi);
        vidaMaxJogador = TmJogador.vidaMaxima(p);
        mitigacao = TmJogador.mitigacao(p);
        if (inicial) {
            pRef = novoP;
            vidaTotal = TmEscala.vidaTotal(pRef, nd.golpes, vilao.estatisticas.vida);
            brutos.clear();
            return;
        }
        double fator = TmEscala.fatorReescala(pRef, novoP, dados.geral().limiarEspelho);
        // Limpa o cache de brutos a cada 200 passos.
        if (t % 200 == 0) brutos.clear();
        if (fator == 1.0) return;
        pRef = novoP;
        vidaTotal = ExactNumericPolicy
                .normalizeComputedDecimal(vidaTotal.multiply(BigDecimal.valueOf(fator), MC))
                .max(BigDecimal.ONE);
        brutos.clear();
        MenteVilaoEntity v = vilaoEntidade();
        if (v != null) {
            BigDecimal fracao = BigDecimal.valueOf(fracaoVilao());
            vidaFaseMax = ExactNumericPolicy
                    .normalizeComputedDecimal(vidaFaseMax.multiply(BigDecimal.valueOf(fator), MC))
                    .max(BigDecimal.ONE);
            aplicarVida(v, vidaFaseMax, vidaFaseMax.multiply(fracao, MC));
            reaplicarDanos(v);
            cue("memoria_adapta", fator > 1.0 ? "subiu" : "desceu", v, v.m_20182_(), Vec3.f_82478_, 0, 20, corAmbiente, "");
        }
        diretor.reescalar(fator);
    }

    /* ===================== corpo ===================== */

    private void gerarCorpo(ServerPlayer p) {
        ServerLevel origemNivel = server.m_129880_(origemDim);
        if (origemNivel == null) return;
        CorpoMentalEntity c = new CorpoMentalEntity(TmEntidades.CORPO, origemNivel);
        c.configurar(jogadorId, nomeJogador, TmJogador.aparencia(p), TmJogador.corAura(p), origem, origemYaw);
        c.definirEstado((byte) 1);
        // Forma atual já no nascimento.
        c.definirForma(TmJogador.formaAtual(p));
        origemNivel.m_7967_(c);
        corpoUuid = c.m_20148_();
        corpoNet = c.m_19879_();
    }

    /** Recria o corpo se ele sumiu e o chunk da origem está carregado. */
    private void garantirCorpo(ServerPlayer p) {
        ServerLevel nivel = server.m_129880_(origemDim);
        if (nivel == null) return;
        if (entidade(nivel, corpoUuid) instanceof CorpoMentalEntity) return;
        if (!nivel.m_46749_(BlockPos.m_274446_(origem))) return;
        gerarCorpo(p);
        enviarEstado(); // o cliente recebe o id novo
    }

    private void atualizarCorpo() {
        if (entidade(server.m_129880_(origemDim), corpoUuid) instanceof CorpoMentalEntity c)
            c.definirFoco((float) foco.valor());
    }

    /** Pulso no corpo e nos ensaios. */
    void pulsarCorpo() {
        if (entidade(server.m_129880_(origemDim), corpoUuid) instanceof CorpoMentalEntity c) c.pulsar();
        TmServico.ensaiosDe(jogadorId, CorpoMentalEntity::pulsar);
    }

    /** Evento de reação do corpo na origem e nos ensaios. */
    void eventoCorpo(byte tipo) {
        if (!naMente()) return; // só enquanto o jogador está na mente
        ultimoEventoCorpo = tipo;
        eventosCorpo++;
        if (entidade(server.m_129880_(origemDim), corpoUuid) instanceof CorpoMentalEntity c) c.evento(tipo);
        TmServico.ensaiosDe(jogadorId, c -> c.evento(tipo));
        if (ChampionsCombatDebug.enabled())
            LogUtils.getLogger().info("[TreinoMental] corpo evento={} n={} fase={} vilao={}",
                    TmReacaoCorpo.nome(tipo), eventosCorpo, fase, faseId);
    }

    /**
     * Health percent is mirrored only during LUTA and TRANSICAO; other phases show 100.
     */
    private void espelharCorpo(ServerPlayer p) {
        int vida = fase == TmFase.LUTA || fase == TmFase.TRANSICAO
                ? TmReacaoCorpo.vidaPct(TmJogador.vidaAtual(p), TmJogador.vidaMaxima(p)) : 100;
        String forma = TmJogador.formaAtual(p);
        if (entidade(server.m_129880_(origemDim), corpoUuid) instanceof CorpoMentalEntity c) {
            if (ChampionsCombatDebug.enabled() && !forma.equals(c.forma()))
                LogUtils.getLogger().info("[TreinoMental] corpo forma='{}' (era '{}')", forma, c.forma());
            c.definirVida(vida);
            c.definirForma(forma);
        }
        // Os ensaios espelham o mesmo estado.
        TmServico.ensaiosDe(jogadorId, e -> {
            e.definirVida(vida);
            e.definirForma(forma);
        });
    }

    private void espelharVida(int pct) {
        if (entidade(server.m_129880_(origemDim), corpoUuid) instanceof CorpoMentalEntity c) c.definirVida(pct);
        TmServico.ensaiosDe(jogadorId, e -> e.definirVida(pct));
    }

    /**
     * Ignored unless the player is in the mind, not already leaving and the session is still
     * running. It marks the body broken and ends the fight as INTERROMPIDA.
     */
    void quebrar(Entity c) {
        if (!naMente() || fase == TmFase.SAINDO || concluida) return;
        // Corpo na origem quebrado: interrompe a sessão.
        if (entidade(server.m_129880_(origemDim), corpoUuid) instanceof CorpoMentalEntity cc) cc.definirEstado((byte) 2);
        finalizar(TmResultado.INTERROMPIDA);
    }

    /* ===================== efeitos e cues ===================== */

    public void comecarEco(String nome, int duracao) {
        eco = nome == null ? "" : nome;
        ecoInicio = rt;
        ecoDuracao = duracao;
        ServerPlayer p = jogador();
        if (p != null) cue("eco", eco, p, centro, Vec3.f_82478_, 0, duracao, corAmbiente, "{\"forca\":1}");
    }

    /**
     * Blank or null text is dropped. Without a source entity the line is placed at the arena
     * centre.
     */
    public void fala(Entity fonte, String texto, int duracao) {
        if (texto == null || texto.isBlank()) return;
        cue("fala", texto, fonte, fonte == null ? centro : fonte.m_20182_(), Vec3.f_82478_, 0, duracao, corAmbiente, "");
    }

    /** Envia um cue de efeito ao cliente do jogador. */
    public void cue(String tipo, String arg, Entity ancora, Vec3 pos, Vec3 dir,
                    float forca, int quantidade, int cor, String extra) {
        if ("golpe_aviso".equals(tipo) && fase == TmFase.LUTA) eventoCorpo((byte) 3);
        ServerPlayer p = jogador();
        if (p == null) return;
        Vec3 pos0 = pos != null ? pos : Vec3.f_82478_;
        Vec3 dir0 = dir != null ? dir : Vec3.f_82478_;
        TmRede.paraJogador(new TmCueS2C(tipo, arg == null ? "" : arg,
                ancora == null ? -1 : ancora.m_19879_(),
                pos0.f_82479_, pos0.f_82480_, pos0.f_82481_,
                dir0.f_82479_, dir0.f_82480_, dir0.f_82481_,
                forca, quantidade, cor, extra == null ? "" : extra), p);
    }

    /**
     * Unparseable ids, ids outside the dragonminez namespace and unregistered sounds are dropped
     * silently. The sound plays under the hostile category with no player excluded.
     */
    public static void som(Level nivel, Vec3 onde, String id, float vol, float tom) {
        if (nivel == null || id == null || id.isBlank() || onde == null) return;
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        // Só sons do próprio mod.
        if (rl == null || !"dragonminez".equals(rl.m_135827_())) return;
        SoundEvent som = BuiltInRegistries.f_256894_
                .m_7745_(rl);
        if (som == null) return; // som inexistente é ignorado
        nivel.m_6263_(null, onde.f_82479_, onde.f_82480_, onde.f_82481_,
                som, SoundSource.HOSTILE, vol, tom);
    }

    /* ===================== rede ===================== */

    /** Envia o estado completo da sessão ao cliente. */
    public void enviarEstado() {
        ServerPlayer p = jogador();
        if (p == null) return;
        TmRede.paraJogador(estado(), p);
    }

    /**
     * The teleport step is included only for ENTRANDO and SAINDO, otherwise -1. Phase, phase index
     * and result travel as bytes, and the arena facing is fixed at -90.
     */
    TmEstadoS2C estado() {
        int teleporte = fase == TmFase.ENTRANDO ? TmTempos.entradaTeleporte(entradaCurta)
                : fase == TmFase.SAINDO ? TmLinhaDoTempo.tickTeleporte(TmFase.SAINDO, false, quebra) : -1;
        int total = vilao.fases.size();
        return new TmEstadoS2C(id, (byte) fase.ordinal(), inicioFase, duracao,
                vilao.id, faseDef == null ? "" : faseDef.forma,
                (byte) Math.max(0, indiceFase), (byte) total, nivel, semente,
                centro.f_82479_, centro.f_82480_, centro.f_82481_, -90f, corAmbiente,
                TmArena.pocas(vaga, semente, corAmbiente), vilaoNet, corpoNet,
                eco, ecoInicio, ecoDuracao, musica, (byte) resultado.ordinal(), primeiraVez,
                teleporte, rt);
    }

    /**
     * Posture arrives as a percentage and is scaled to [0, 1], with failures leaving 0. A director
     * life override of zero or more replaces the villain fraction. Counts are capped at 127 and
     * the no-damage seconds at Short.MAX_VALUE to fit their packet fields.
     */
    private void enviarHud() {
        ServerPlayer p = jogador();
        if (p == null) return;
        MenteVilaoEntity v = vilaoEntidade();
        float postura = 0;
        if (v != null) {
            try {
                postura = (float) Math.max(0, Math.min(1,
                        ChampionsPostureService.percent(v)
                                .doubleValue() / 100));
            } catch (RuntimeException sem) { /* motor de postura opcional */ }
        }
        DiretorVilao.Painel pn = diretor.painel();
        String chaveDesafio = desafio == null ? ""
                : desafio.chave != null && !desafio.chave.isBlank() ? desafio.chave
                : "treinamento_mental.desafio." + desafio.id;
        int prog = desafio == null ? 0 : progressoDesafio();
        TmRede.paraJogador(new TmHudS2C(
                pn.vidaOverride() >= 0 ? pn.vidaOverride() : (float) fracaoVilao(), postura,
                (float) foco.valor(), (byte) foco.nivel(),
                pendente().toString(), (int) ticksAtivos, pn.escudo(), pn.contagem(),
                pn.objetivo(), (byte) pn.prog(), (byte) pn.meta(),
                (float) multDiarioAtual(),
                (short) Math.min(Short.MAX_VALUE, foco.segundosSemDano(rt)), furia,
                chaveDesafio, (byte) Math.min(127, prog),
                (byte) Math.min(127, desafio == null ? 0 : desafio.meta), desafioFeito,
                (float) foco.eficiencia()), p);
    }

    /**
     * HUD progress per challenge type. The dodge streak shows the current streak rather than the
     * best. The no-candy and no-signature types show 1 while their counter is zero and 0 after.
     */
    private int progressoDesafio() {
        return switch (desafio.tipo) {
            case "esquivas_seguidas" -> contador("esquivas_seguidas");
            case "cauda_cortada" -> contador("caudas");
            case "lua_negada" -> contador("lua_negada");
            case "interromper" -> contador("interrompeu_bola");
            case "escudo" -> contador("escudo");
            case "pedacos" -> contador("pedacos_primeira");
            case "juniors_rapido" -> contador("juniors_ok");
            case "sem_doce" -> contador("doces") == 0 ? 1 : 0;
            case "sem_assinatura" -> contador("assinaturas_tomadas") == 0 ? 1 : 0;
            default -> 0;
        };
    }

    /* ===================== ganchos de dano ===================== */

    /** O jogador tomou dano: foco, contadores e pulso do corpo. */
    void jogadorTomouDano(BigDecimal total, LivingEntity de) {
        if (fase != TmFase.LUTA || total == null || total.signum() <= 0) return;
        double fracaoVida = vidaMaxJogador.signum() <= 0 ? 0
                : total.divide(vidaMaxJogador, MC).doubleValue();
        danoTomadoFracao += fracaoVida;
        boolean procurado = diretor.registrarAcertoNoJogador(de);
        if (procurado) contar("assinaturas_tomadas", 1);
        foco.dano(fracaoVida, procurado, rt);
        if (procurado) contadores.put("esquivas_seguidas", 0);
        pulsarCorpo();
    }

    /** O vilão tomou dano: foco, leitura do jogador e reação do corpo a golpes fortes. */
    void vilaoTomouDano(LivingEntity de, BigDecimal bruto, boolean efeito) {
        if (fase != TmFase.LUTA) return;
        foco.golpe(efeito, rt);
        leitor.acerto(rt, efeito);
        acao();
        diretor.vilaoAtingido(de, bruto);
        double valor = bruto.doubleValue();
        double fracaoFase = vidaFaseMax.signum() <= 0 ? 0 : bruto.divide(vidaFaseMax, MC).doubleValue();
        boolean golpeForte = TmReacaoCorpo.golpeForte(valor, mediaGolpe, golpesVistos, fracaoFase, efeito);
        mediaGolpe = TmReacaoCorpo.media(mediaGolpe, golpesVistos, valor);
        golpesVistos++;
        if (golpeForte && rt - ultimoForte >= 10) {
            ultimoForte = rt;
            eventoCorpo((byte) 1);
        }
    }

    /** O jogador esquivou de um golpe. */
    public void esquivou(boolean zanzoken, Vec3 onde) {
        foco.esquiva(zanzoken, rt);
        leitor.esquiva(rt);
        int esquivas = contador("esquivas_seguidas") + 1;
        contadores.put("esquivas_seguidas", esquivas);
        contadores.put("esquivas_max", Math.max(contador("esquivas_max"), esquivas));
        avaliarDesafio();
        ServerPlayer p = jogador();
        if (p != null) cue("esquiva", zanzoken ? ("zanzoken".equals(tipoEvasivo) ? "zanzoken" : "perfeita") : "normal",
                p, onde != null ? onde : p.m_20182_(), Vec3.f_82478_, 0, 10, 0xFFFFFF, "");
    }

    /** Houve evasiva do jogador no intervalo [de, ate], em tempo do mundo. */
    public boolean evasivoEntre(long de, long ate) {
        return ultimoEvasivo >= de && ultimoEvasivo <= ate;
    }

    public long ultimoEvasivo() {
        return ultimoEvasivo;
    }

    void jogadorDerrotado() {
        if (fase == TmFase.LUTA) finalizar(TmResultado.DERROTA);
    }

    public BigDecimal vidaMaxJogador() {
        return vidaMaxJogador;
    }

    /* ===================== auditoria ===================== */

    public List<String> resumo() {
        List<String> out = new ArrayList<>();
        out.add("sessao=" + id + " vilao=" + vilao.id + " nivel=" + nivel + " fase=" + fase + " faseVilao=" + faseId);
        out.add("foco=" + String.format(Locale.ROOT, "%.1f", foco.valor()) + " ativos=" + ticksAtivos
                + " luta=" + ticksLuta + " ef=" + String.format(Locale.ROOT, "%.2f", somaEficiencia / Math.max(1, ticksAtivos)));
        out.add("orcamento=" + orcamento + " teto=" + teto + " pendente=" + pendente()
                + " diario=" + String.format(Locale.ROOT, "%.2f", multDiarioAtual()));
        out.add("vidaTotal=" + vidaTotal.toBigInteger() + " vidaFase=" + vidaFaseMax.toBigInteger()
                + " vilao=" + String.format(Locale.ROOT, "%.2f", fracaoVilao())
                + " pRef=" + pRef.toBigInteger() + " vidaJog=" + vidaMaxJogador.toBigInteger());
        CorpoMentalEntity c = entidade(server.m_129880_(origemDim), corpoUuid) instanceof CorpoMentalEntity cc ? cc : null;
        out.add("corpo: eventos=" + eventosCorpo + " ultimo=" + TmReacaoCorpo.nome(ultimoEventoCorpo)
                + " golpes=" + golpesVistos
                + (c == null ? " (sem corpo carregado)" : " vida=" + c.vida() + "% forma='" + c.forma() + "'"));
        return out;
    }
}
