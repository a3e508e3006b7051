package com.dragonminez.champions.bosses.executor;

import com.dragonminez.champions.api.bosses.ChampionsBossesApi;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.executor.anim.CenaPonte;
import com.dragonminez.champions.bosses.fenda.AbismoMapa;
import com.dragonminez.champions.bosses.fenda.ArenaAbismo;
import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.bosses.luta.ContaServidor;
import com.dragonminez.champions.bosses.luta.DanoJusto;
import com.dragonminez.champions.bosses.luta.EncontroPublico;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bosses.luta.ImunidadeDeslocamento;
import com.dragonminez.champions.bosses.recorte.RecorteRegras;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.bossfight.AjusteEncontro;
import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsRede;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Os golpes do Executor do Vazio, um estado por frente: as três lâminas, a sentença, o corte, os
 * apagados e as zonas. Na fase {@link BossFase#GOLPE_CONJUNTO} não monta golpe nenhum, só recolhe
 * o que está fora.
 */
final class ExecutorLuta {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

    /** Liga o log com {@code -Ddragonminez.bosses.executor.log=true}. */
    static final boolean LOG_LIGADO = Boolean.getBoolean("dragonminez.bosses.executor.log");

    /** Escala do modelo pro jogo. */
    static final double ESC_MODELO = 3.0 / 16.0;

    final EventoBoss ev;
    final EventoBoss.Frente f;
    /** O corpo pode ser trocado, ver {@link #trocarCorpo}. */
    LivingEntity corpo;
    final ExecutorRegras.Params p;
    private final BossFightDef def;
    private final ServerLevel nivel;
    private final Random rnd = new Random();

    // Onde o chefe nasceu, o centro da praça e a direção do corte.
    private final Vec3 casa;
    private final Vec3 praca;
    private final double corteDx;
    private final double corteDz;

    // ----- Estado das três lâminas -----
    final ExecutorRegras.Lamina[] laminas = { new ExecutorRegras.Lamina(), new ExecutorRegras.Lamina(),
            new ExecutorRegras.Lamina() };
    /** Onde cada lâmina está ou aterrissou, por índice. Null enquanto em órbita. */
    final Vec3[] laminaEm = new Vec3[3];
    private long proximoCravarMs;
    private long proximoCueLaminaMs;

    // ----- Estado da sentença -----
    private final ExecutorRegras.Janela janela = new ExecutorRegras.Janela();
    private final ExecutorRegras.Trava formaTrava = new ExecutorRegras.Trava();
    private ExecutorRegras.Relogio sentenca;
    /** Os condenados da sentença em curso, por id, com onde está a marca. */
    private final Map<UUID, Condenado> condenados = new LinkedHashMap<>();

    private static final class Condenado {
        final UUID id;
        Vec3 em;
        boolean escapou;

        Condenado(UUID id, Vec3 em) {
            this.id = id;
            this.em = em;
        }
    }
    private long proximaSentencaMs = Long.MAX_VALUE;
    private long proximoCueSentencaMs;
    static final String ALERTA_SENTENCA = "bosses.executor.sentenciado";
    static final String ALERTA_CORTE = "bosses.executor.saia_da_linha";
    private static final int COR_SENTENCA = 0xE86A5A;
    private int sentencasExtra;
    /** Verdadeiro enquanto a sentença cai; o parry nessa hora conta para a marca. */
    boolean resolvendoSentenca;
    private final Set<UUID> parrySentenca = new HashSet<>();
    private final Map<UUID, Long> dashes = new HashMap<>();

    // ----- Estado dos golpes -----
    /** O golpe em curso, vazio em repouso. */
    String golpe = "";
    private long golpeDesdeMs;
    private Vec3 linhaDe;
    private Vec3 linhaPara;
    private long proximaLimpezaMs;
    /**
     * Starts far in the past so the first parry always passes the lockout test. It is a quarter of
     * Long.MIN_VALUE because agora minus Long.MIN_VALUE would overflow to a negative number and
     * block that first parry.
     */
    private long ultimoParryMs = Long.MIN_VALUE / 4;
    private long cambaleiaAteMs;

    private final Map<UUID, Mob> apagados = new LinkedHashMap<>();
    private final ExecutorRegras.Ignorados ignorados = new ExecutorRegras.Ignorados();
    private final ExecutorRegras.Levas levas;
    private final List<Integer> levasPendentes = new ArrayList<>();
    private final ExecutorRegras.Trava golpeApagado = new ExecutorRegras.Trava();

    private static final int GOLPE = 0xFFB547;

    private record Talho(Vec3 o, double dx, double dz, double comp, long ateMs, int n) {
    }

    private record Mancha(Vec3 c, int n) {
    }

    private final List<Talho> talhos = new ArrayList<>();
    private final List<Mancha> manchas = new ArrayList<>();
    private final ExecutorRegras.Trava zonaTrava = new ExecutorRegras.Trava();
    private int nZona;
    private long proximoCeuMs;
    private long rodaAteMs;
    private long proximoCueRodaMs;
    private final ExecutorRegras.Trava rodaTrava = new ExecutorRegras.Trava();
    private Vec3 triplaO;
    private double triplaDx;
    private double triplaDz;
    private long triplaT0;
    private int triplaFeitas = 3;
    private final List<ServerPlayer> vazio = List.of();
    int corte;
    private long corteT0;
    private long proximoCueCorteMs;
    private Vec3 corteO;

    // ----- Poses do modelo -----
    private int atoAntes = -1;
    /** Quando a pose atual expira, zero quando ela não expira. */
    private long poseAteMs;

    // ----- Chegada -----
    private boolean chegou;
    private long chegadaAteMs;
    /** Se o chefe estava aberto no passo anterior. */
    private boolean abertoAntes;
    /** Trincas da máscara já mostradas. */
    private int lascas;

    ExecutorLuta(EventoBoss ev, EventoBoss.Frente f, LivingEntity corpo, ExecutorRegras.Params p) {
        this.ev = ev;
        this.f = f;
        this.corpo = corpo;
        this.p = p;
        this.nivel = (ServerLevel) corpo.m_9236_();
        BossFightDef def = BossFightDefs.porChave("executor_vazio");
        this.def = def == null ? null : AjusteEncontro.de(def).def();
        this.levas = new ExecutorRegras.Levas(p);

        this.casa = corpo.m_20182_();
        // A praça vem de um ponto nomeado do mapa; sem mapa fica 20 blocos à frente do chefe.
        // O corte corre do ponto do chefe para a praça.
        Vec3 centro = null;
        Vec3 entrada = null;
        try {
            AbismoMapa.Ponto pg = AbismoMapa.ponto("centro_praca");
            AbismoMapa.Ponto pc = AbismoMapa.corpo("executor_vazio");
            if (pg != null) centro = new Vec3(pg.x(), pg.y(), pg.z());
            if (pc != null) entrada = new Vec3(pc.x(), pc.y(), pc.z());
        } catch (RuntimeException | LinkageError e) {
            centro = null;
        }
        if (centro == null) {
            double rad = Math.toRadians(corpo.m_146908_());
            centro = casa.m_82520_(-Math.sin(rad) * 20.0, 0, Math.cos(rad) * 20.0);
        }
        if (entrada == null) entrada = casa;
        this.praca = centro;
        double sx = centro.f_82479_ - entrada.f_82479_;
        double sz = centro.f_82481_ - entrada.f_82481_;
        double len = Math.hypot(sx, sz);
        // Guards against normalizing a near-zero vector when the map gives the boss point on top
        // of the square. The cut then falls back to the yaw direction, which is already a unit
        // vector.
        if (len < 0.001) { // o ponto do chefe está em cima da praça: corta pra onde ele olha
            double rad = Math.toRadians(corpo.m_146908_());
            sx = -Math.sin(rad);
            sz = Math.cos(rad);
            len = 1.0;
        }
        this.corteDx = sx / len;
        this.corteDz = sz / len;
        // The first blade throw comes within 12 s of spawning, even if cravarAto1Ms is longer.
        this.proximoCravarMs = System.currentTimeMillis() + Math.min(12_000L, p.cravarAto1Ms);

        // Retomada: com o corte já feito ou a vida já abaixo do limiar, o corte não acontece de novo.
        if (ExecutorMecanica.CORTE_FEITO.contains(ev.id) || barra() <= p.corteVida) {
            // Cut states: 0 waiting, 1 raising, 2 warning the line, 3 struck and open, 4 done.
            // corteAtivo covers 1 to 3.
            this.corte = 4;
        }
        log("nasceu: praca {} corte ({}, {})", praca, corteDx, corteDz);
    }

    /** Troca o corpo por outro no mesmo nível e reaplica a pose atual. */
    boolean trocarCorpo(LivingEntity novo) {
        if (novo == null || novo.m_9236_() != nivel) return false;
        log("corpo trocado: {} -> {}", corpo == null ? -1 : corpo.m_19879_(), novo.m_19879_());
        // A pose é por corpo: reaplica no novo com o tempo que falta.
        String pose = poseEstado();
        this.corpo = novo;
        if (!pose.isEmpty()) pose(pose, Math.max(0L, poseAteMs - System.currentTimeMillis()));
        return true;
    }

    /** A vida do evento, de 0 a 1. */
    double barra() {
        return ev.vidaMax > 0 ? Math.max(0, Math.min(1, ev.vida / ev.vidaMax)) : 1;
    }

    /** O ato atual: a fase do encontro ou, sem ela, a barra. */
    int ato() {
        int fase = EncontroPublico.fase(f);
        return fase >= 0 ? Math.min(2, fase) : ExecutorRegras.ato(barra(), p);
    }

    private List<ServerPlayer> elenco() {
        try {
            return EncontroPublico.elenco(f);
        } catch (RuntimeException e) {
            return vazio;
        }
    }

    private static boolean podeApanhar(ServerPlayer p) {
        return p != null && p.m_6084_() && !p.m_5833_() && !EstadoCaido.caido(p) && SalaServico.lutando(p);
    }

    int apagadosVivos() {
        return apagados.size();
    }

    // =====================================================================
    // TICK
    // =====================================================================

    /** Um passo da luta. */
    void passo(long agora) {
        // A dead body skips everything, including a pending jump back.
        if (!corpo.m_6084_()) return;
        // The jump back runs before the scene-wait check, so a requested jump still happens while
        // the room is waiting.
        passoVolta(agora);
        if (CenaPonte.salaEsperando(ev, f.numero)) return;

        // Com o primeiro jogador na luta toca a chegada; até ela acabar o chefe não age.
        if (!chegou && ev.fase == BossFase.LUTA && !elenco().isEmpty()) {
            chegou = true;
            // The arrival lasts 10.6 s (10600 ms). It fires once, when the first player joins
            // during LUTA, and the boss takes no action until it ends.
            long ms = Math.round(10.6 * 1000);
            chegadaAteMs = System.currentTimeMillis() + ms;
            pose("chegada", ms);
        }
        if (chegadaAteMs > 0 && System.currentTimeMillis() < chegadaAteMs) return;
        passoPose(agora);
        // No golpe conjunto ninguém monta golpe, só recolhe.
        if (ev.fase == BossFase.GOLPE_CONJUNTO) {
            recolherTudo(agora);
            return;
        }
        if (ev.fase != BossFase.LUTA && ev.fase != BossFase.SELANDO) return;

        int ato = ato();
        // atoAntes starts at -1, so the first step always calls mudouAto, even if the fight
        // resumes straight into act 2 or 3.
        if (ato != atoAntes) mudouAto(atoAntes, ato, agora);

        passoCorte(agora);
        passoLaminas(agora);
        passoSentenca(agora);
        passoApagados(agora);
        passoZonas(agora, ato);
        passoGolpesProprios(agora);
        // Golpe sem fim há mais de 20s é solto.
        if (!golpe.isEmpty() && agora - golpeDesdeMs > 20_000L) golpe = "";
        // Tripla que não completou os três cortes é dada por encerrada.
        if (triplaFeitas < 3 && agora > triplaT0 + 3L * p.triplaIntervaloMs + 5_000L)
            triplaFeitas = 3;
        forcarGolpes(agora, ato);

        // The housekeeping runs every 4 s. Dash stamps older than 10 s are dropped, which is well
        // past any perfect window.
        if (agora >= proximaLimpezaMs) {
            proximaLimpezaMs = agora + 4_000;
            janela.limpar(agora, p);
            dashes.values().removeIf(t -> agora - t > 10_000);
        }
    }

    /** Manda a pose ao corpo e guarda quando ela expira. */
    private void pose(String p, long ms) {
        if (corpo instanceof ExecutorVazioEntity ve) {
            ve.pose(p, ms);
            // Pose vazia, sem duração ou de aviso não expira.
            poseAteMs = p == null || p.isEmpty() || ms <= 0 || p.endsWith(":aviso")
                    ? 0 : System.currentTimeMillis() + ms + 250;
        }
    }

    private String poseEstado() {
        return corpo instanceof ExecutorVazioEntity ve ? ve.poseEstado() : "";
    }

    /** O aviso do golpe em ms, ajustado ao modo de lag. */
    private long avisoRealMs(String golpe) {
        BossFightDef.Golpe g = def == null ? null : def.golpes.get(golpe);
        // Falls back to 30 ticks of warning when the fight definition or the move is missing.
        // RecorteRegras then adjusts the value for the current lag mode.
        return RecorteRegras.avisoMs(g == null ? 30 : g.aviso(), BossesServico.modoLag());
    }

    /** Abre e fecha a pose de guarda aberta e derruba a pose vencida. */
    private void passoPose(long agora) {
        boolean aberto = ev.aberto;
        // The open guard pose is not shown during the cut, which has its own poses. The rise pose
        // only plays if the body is still in "aberto".
        if (aberto && !abertoAntes && !corteAtivo()) pose("aberto", 0);
        else if (!aberto && abertoAntes && "aberto".equals(poseEstado()))
            pose("levanta", 1000);
        abertoAntes = aberto;
        if (poseAteMs > 0 && agora >= poseAteMs) pose("", 0);
    }

    private void mudouAto(int antes, int novo, long agora) {
        atoAntes = novo;
        // A troca de ato apaga as manchas.
        for (Mancha m : manchas) fx("executor_mancha_fim", m.c, 0, 1, 0, String.valueOf(m.n));
        manchas.clear();

        // Both pose checks need antes >= 0, so a resumed fight does not replay the act pose on its
        // first step. The sentence, blade and mask changes below do still run.
        if (antes >= 0 && novo == 1 && !corteAtivo()) pose("ato2", 2_600);
        else if (antes >= 0 && novo >= 2 && !corteAtivo()) pose("ato3", 2_400);

        // The sentence clock starts 6 s after first reaching act 2 or later. Until then
        // proximaSentencaMs stays at Long.MAX_VALUE and only extra sentences can fire.
        if (novo >= 1 && antes < 1) proximaSentencaMs = agora + 6_000;
        // No ato 2 a próxima cravada vem mais cedo.
        if (novo == 1) proximoCravarMs = Math.min(proximoCravarMs, agora + p.cravarAto2Ms / 3);
        if (novo >= 2) {
            // No ato 3 as lâminas fora voltam e o chefe sobe.
            for (int i = 0; i < 3; i++)
                if (laminas[i].estado == ExecutorRegras.EstadoLamina.VOO
                        || laminas[i].estado == ExecutorRegras.EstadoLamina.CRAVADA)
                    recolher(i, agora);
            if (p.noAr > 0) EncontroPublico.chefeNoAr(f, p.noAr);
            // Entering act 3 caps the next sentence at 8 s and holds the sky move back for 15 s.
            proximaSentencaMs = Math.min(proximaSentencaMs, agora + 8_000);
            proximoCeuMs = agora + 15_000;
            // O terceiro ato abre a máscara: primeira trinca na transição.
            if (lascas < 1) {
                lascas = 1;
                fx("executor_mascara", corpo.m_20182_(), 0, lascas, 0, "");
            }
        }
        log("ato {} -> {} (barra {})", antes, novo, n3(barra()));
    }

    // -----------------------------------------------------------------
    // MUDANÇA DE FASE
    // -----------------------------------------------------------------

    private double cercoFx = -1;

    /** Quanto dura o aviso antes do salto de volta. */
    static final long VOLTA_AVISO_MS = 450;
    /** O ponto da volta, o instante do salto e se ele tem pose. */
    private Vec3 voltaPara;
    private long voltaSaltoMs;
    private boolean voltaComPose;

    /** Recolhe as lâminas, encerra a sentença e limpa as zonas. */
    private void recolherTudo(long agora) {
        for (int i = 0; i < 3; i++)
            if (laminas[i].estado != ExecutorRegras.EstadoLamina.ORBITA) recolher(i, agora);
        for (Condenado c : condenados.values()) fxSentencaFim(c, "esquiva");
        sentenca = null;
        condenados.clear();
        rodaAteMs = 0;
        triplaFeitas = 3;
        talhos.clear();
        manchas.clear();
    }

    // =====================================================================
    // O CORTE
    //
    // Abaixo de corteVida o chefe ergue a foice, avisa a linha e corta: quem
    // fica na faixa apanha. Depois ele fica aberto e se levanta. Uma vez só.
    // =====================================================================

    private void passoCorte(long agora) {
        if (corte == 0) {
            // The cut waits until the boss is no longer open. It triggers once, the first time
            // health is at or below corteVida.
            if (p.corteVida > 0 && barra() <= p.corteVida && !ev.aberto) iniciarCorte(agora);
            return;
        }
        if (corte == 4) return; // 4: já cortou e já se levantou
        long decorrido = agora - corteT0;
        long total = p.cortePreparoMs + p.corteAvisoMs;
        if (corte == 1 && decorrido >= p.cortePreparoMs) {
            corte = 2;
            for (ServerPlayer jogador : elenco())
                alerta(jogador, ALERTA_CORTE, p.corteAvisoMs, 0);
            som("halloween_fenda_racha_3", corpo.m_20182_(), 3, 0.8f);
        }
        if (corte == 2) {
            if (agora >= proximoCueCorteMs) {
                proximoCueCorteMs = agora + 1_000;
                Vec3 fim = corteO.m_82520_(corteDx * p.corteComprimento, 0,
                        corteDz * p.corteComprimento);
                // The remaining time is sent again every second so the line warning shows the time
                // actually left. The line width is sent as both the half-width and the thickness.
                cue("corte", corteO, fim, p.corteLargura / 2, (total - decorrido) / 1000.0, GOLPE,
                        "linha", p.corteLargura, perfeitaTicks(), false);
            }
            if (decorrido >= total)
                golpeDoCorte(agora);
        } else if (corte == 3 && decorrido >= total + p.corteAbertoMs) {
            corte = 4;
            if ("corte50:desce".equals(poseEstado()))
                pose("levanta", 1000);
            log("corte: levanta");
        }
    }

    private void iniciarCorte(long agora) {
        corte = 1;
        corteT0 = agora;
        // A linha nasce onde o chefe está, na altura da casa.
        proximoCueCorteMs = 0;
        // The line height is taken from the spawn point, not the body, so a body in the air still
        // cuts at ground level.
        corteO = new Vec3(corpo.m_20185_(), casa.f_82480_, corpo.m_20189_());
        // Recolhe as lâminas e para a roda e a tripla.
        for (int i = 0; i < 3; i++)
            if (laminas[i].estado != ExecutorRegras.EstadoLamina.ORBITA) recolher(i, agora);
        rodaAteMs = 0;
        triplaFeitas = 3;
        pose("corte50:ergue", 0);
        som("glaive_slash_slow", corpo.m_20182_(), 3, 0.6f);
        log("corte: começa, barra {}", n3(barra()));
    }

    /** O golpe do corte: fere quem está na faixa, marca o corte feito e abre o chefe. */
    private void golpeDoCorte(long agora) {
        corte = 3;
        pose("corte50:desce", 0);
        int atingidos = 0;
        // Dash perfeito no instante do golpe escapa.
        long cortePerfeitaAte = corteT0 + p.cortePreparoMs + p.corteAvisoMs;
        for (ServerPlayer jogador : elenco()) {
            if (!podeApanhar(jogador)) continue;
            if (dashPerfeito(jogador, cortePerfeitaAte)) continue;
            // Players more than 8 blocks below the line origin are out of reach. There is no upper
            // limit.
            if (ExecutorRegras.naFaixa(jogador.m_20185_(), jogador.m_20189_(),
                    corteO.f_82479_, corteO.f_82481_, corteDx, corteDz, p.corteComprimento,
                    p.corteLargura) && jogador.m_20186_() >= corteO.f_82480_ - 8)
                if (DanoJusto.ferir(corpo, jogador, p.corteDano, true)) atingidos++;
        }
        // A peça do corte sai só no primeiro corte do evento.
        if (ExecutorMecanica.CORTE_FEITO.add(ev.id))
            ArenaAbismo.peca(ev, -1, "executor.corte", 1);
        ArenaAbismo.ambiente(ev, f.numero, "executor.sol_cortado", 1.0f, 600);
        som("scythe_slash", corteO, 6, 0.5f);
        som("champions_ground_impact", corteO, 6, 0.62f);
        som("halloween_boom_sub", corteO, 4, 1);
        // The open guard after the cut comes from ContaServidor.abrir. passoPose then shows the
        // "aberto" pose once corte is no longer active.
        if (p.corteAbertoMs > 0) ContaServidor.abrir(ev, p.corteAbertoMs);
        log("corte: golpe, {} atingidos", atingidos);
    }

    boolean corteAtivo() {
        return corte >= 1 && corte <= 3;
    }

    // =====================================================================
    // VOLTA À ARENA
    // =====================================================================

    /** Pede o salto de volta para o ponto; falso se o ponto é nulo ou o chefe está morto. */
    boolean voltarParaArena(Vec3 para, long agora) {
        if (para == null || !corpo.m_6084_()) return false;
        voltaPara = para;
        // Com pose só fora do corte, da guarda aberta e da chegada.
        voltaComPose = !corteAtivo() && !"aberto".equals(poseEstado())
                && (chegadaAteMs <= 0 || agora >= chegadaAteMs);
        voltaSaltoMs = voltaComPose ? agora + VOLTA_AVISO_MS : agora;
        if (voltaComPose) pose(ExecutorCoreo.aviso("passo"), VOLTA_AVISO_MS);
        som(somPasso("somCarga"), corpo.m_20182_(), 2, 1.2f);
        log("coleira: volta pedida para {}", para);
        return true;
    }

    /** Verdadeiro enquanto o salto de volta está pendente. */
    boolean voltandoParaArena() {
        return voltaPara != null;
    }

    /** Faz o salto cujo aviso acabou, uma vez. */
    private void passoVolta(long agora) {
        if (voltaPara == null || agora < voltaSaltoMs) return;
        final Vec3 para = voltaPara;
        // Cleared before the move so the jump runs only once per request.
        voltaPara = null;
        corpo.m_20256_(Vec3.f_82478_);
        corpo.f_19789_ = 0.0F;
        corpo.m_6021_(para.f_82479_, para.f_82480_, para.f_82481_);
        corpo.m_20256_(Vec3.f_82478_);
        if (voltaComPose) pose(ExecutorCoreo.solta("passo"),
                Math.round(Math.max(1.0, ExecutorCoreo.GOLPES.get("passo").soltaS()) * 1000.0));
        som(somPasso("somSolta"), para, 2.5f, 1.0f);
        // A linha do corte em preparo acompanha o chefe.
        if (corte == 1 || corte == 2) {
            corteO = new Vec3(para.f_82479_, casa.f_82480_, para.f_82481_);
            proximoCueCorteMs = 0;
        }
        log("coleira: voltou para {}", para);
    }

    /** Som do golpe passo pela chave, sem o namespace; um padrão se faltar. */
    private String somPasso(String chave) {
        BossFightDef.Golpe g = def == null ? null : def.golpes.get("passo");
        String s = g == null ? "" : g.p().s(chave, "");
        // som always adds the "dragonminez" namespace, so a namespace in the definition is
        // removed. For example, "dragonminez:passo_a" becomes "passo_a".
        if (s == null || s.isEmpty()) return "halloween_fenda_racha_1";
        int i = s.indexOf(':');
        return i >= 0 ? s.substring(i + 1) : s;
    }

    // =====================================================================
    // AS TRÊS LÂMINAS
    // =====================================================================

    private void passoLaminas(long agora) {
        // O cue das lâminas cravadas é reenviado a cada 1000ms.
        boolean reenviar = agora >= proximoCueLaminaMs;
        if (reenviar) proximoCueLaminaMs = agora + 1_000;
        for (int i = 0; i < 3; i++) {
            ExecutorRegras.Lamina lamina = laminas[i];
            ExecutorRegras.EventoLamina evento = lamina.passo(agora, p);
            Vec3 em = laminaEm[i];
            switch (evento) {
                case CRAVOU -> {
                    if (em != null) {
                        som("scythe_slash", em, 3, 0.9f);
                        som("champions_ground_impact", em, 2.5f, 0.9f);
                    }
                    fxLamina(i, "cravada", em, p.laminaAnelMs);
                    log("lâmina {} cravou em {}", i, em);
                }
                case FECHOU -> {
                    if (em != null) fechar(i, em, agora);
                    // The position is cleared after the closing damage uses it. A blade that
                    // closes with no position does no damage and leaves no stain.
                    laminaEm[i] = null;
                    fxLamina(i, "orbita", null, 0);
                }
                case VOLTOU -> {
                    fxLamina(i, "orbita", null, 0);
                    log("lâmina {} voltou à órbita", i);
                }
                default -> {
                }
            }
            if (reenviar && em != null && lamina.estado == ExecutorRegras.EstadoLamina.CRAVADA) {
                // O anel com o raio e o tempo que faltam agora.
                cue("lamina" + i, em, em, lamina.anel(agora, p),
                        lamina.restante(agora, p) / 1000.0, GOLPE, "circulo", 1, 0, false);
            }
        }
    }

    /** O anel fechando: fere quem está dentro e deixa uma mancha. */
    private void fechar(int i, Vec3 em, long agora) {
        int atingidos = 0;
        for (ServerPlayer jogador : elenco()) {
            if (!podeApanhar(jogador)) continue;
            double cx = jogador.m_20185_() - em.f_82479_;
            double cz = jogador.m_20189_() - em.f_82481_;
            if (Math.hypot(cx, cz) <= p.anelFim && Math.abs(jogador.m_20186_() - em.f_82480_) <= 5)
                if (DanoJusto.ferir(corpo, jogador, p.laminaFechaDano, true)) atingidos++;
        }
        if (p.manchaRaio > 0) {
            // nZona is shared between stains and slashes, so their ids never collide within one
            // fight. Cue and fx names depend on those ids.
            Mancha m = new Mancha(em, nZona++);
            manchas.add(m);
            fx("executor_mancha", em, (float) p.manchaRaio, 1, 0, String.valueOf(m.n));
        }
        som("glaive_slash_quick", em, 3, 0.7f);
        log("lâmina {} fechou: {} atingidos, mancha em {}", i, atingidos, em);
    }

    /** Crava até {@code porVez} lâminas que estão em órbita. */
    private void cravar(long agora) {
        int ato = ato();
        int cravar = ExecutorRegras.porVez(ato, p);
        // At least 1, so a fight with no counted fighters still gives a valid blade durability.
        int alvos = Math.max(1, ContaServidor.lutadores(ev));
        int cravadas = 0;
        // Throws at most cravar blades, and only ones in orbit. It stops at the first failed
        // placement, because further attempts would search the same places.
        for (int i = 0; i < 3 && cravadas < cravar; i++) {
            if (laminas[i].estado != ExecutorRegras.EstadoLamina.ORBITA) continue;
            Vec3 alvo = lugarDaLamina();
            if (alvo == null) break; // sem lugar que sirva
            laminas[i].cravar(agora, alvos, p);
            laminaEm[i] = alvo;
            cravadas++;
            fxLamina(i, "voo", alvo, p.laminaVooMs);
            cue("lamina" + i, alvo, alvo, p.anelIni, p.laminaVooMs / 1000.0, GOLPE, "circulo", 1, 0, false);
            som("glaive_slash_slow", corpo.m_20182_(), 2.5f, 0.8f);
        }
        // The next throw is set even when no blade was thrown, so a failed search does not retry
        // every step.
        proximoCravarMs = agora + ExecutorRegras.intervaloCravar(ato, p);
        log("cravar: {} lâmina(s), {} lutadores", cravadas, alvos);
    }

    /**
     * Lugar onde a lâmina vai cair: uma vaga do mapa que sirva, ou um ponto ao acaso na banda de
     * distância. Null se nada serve.
     */
    private Vec3 lugarDaLamina() {
        List<Vec3> boas = new ArrayList<>();
        Set<Long> vistas = new HashSet<>();
        // Tries up to 64 map slots. Map errors end the search, and slots that fall in an already
        // seen block are skipped.
        for (int ord = 0; ord < 64; ord++) {
            Vec3 c;
            try {
                AbismoMapa.Ponto q = AbismoMapa.vaga(ord);
                c = new Vec3(q.x(), q.y(), q.z());
            } catch (RuntimeException | LinkageError e) {
                break;
            }
            if (!vistas.add(BlockPos.m_274446_(c).m_121878_())) continue;
            if (servePraLamina(c)) boas.add(c);
        }
        // Without a usable map slot, up to 24 random points in the distance band are tried, and
        // the first valid one is taken.
        if (boas.isEmpty()) {
            for (int t = 0; t < 24; t++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                double dist = p.laminaDistMin
                        + rnd.nextDouble() * (p.laminaDistMax - p.laminaDistMin);
                double x = corpo.m_20185_() + Math.cos(ang) * dist;
                double z = corpo.m_20189_() + Math.sin(ang) * dist;
                Vec3 c = new Vec3(x, chaoEm(x, casa.f_82480_ + 4, z), z);
                if (servePraLamina(c)) {
                    boas.add(c);
                    break;
                }
            }
        }
        // One of the valid map slots is chosen at random, so repeated throws do not always land in
        // the same slot.
        return boas.isEmpty() ? null : boas.get(rnd.nextInt(boas.size()));
    }

    /** Lugar bom pra lâmina: dentro da banda de distância, longe das outras lâminas e do corte, e
     * com chão sólido num chunk carregado. */
    private boolean servePraLamina(Vec3 c) {
        double d = Math.hypot(c.f_82479_ - corpo.m_20185_(), c.f_82481_ - corpo.m_20189_());
        if (d < p.laminaDistMin || d > p.laminaDistMax) return false;
        // Keeps blades at least 12 blocks apart, measured in 3D.
        for (Vec3 q : laminaEm) if (q != null && q.m_82554_(c) < 12.0) return false;
        // After the cut, the cut strip widened by 2 is off limits for blades.
        if (corte >= 3 && corteO != null && ExecutorRegras.naFaixa(c.f_82479_, c.f_82481_,
                corteO.f_82479_, corteO.f_82481_, corteDx, corteDz, p.corteComprimento,
                p.corteLargura + 2)) return false;
        BlockPos pos = BlockPos.m_274561_(c.f_82479_, c.f_82480_ - 0.5, c.f_82481_);
        // The chunk is checked before reading the block, and a point in an unloaded chunk is
        // rejected.
        if (!nivel.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return false;
        return !nivel.m_8055_(pos).m_60795_();
    }

    /** Centro da lâmina: mais alto enquanto voa. */
    private Vec3 centroLamina(int i) {
        Vec3 p = laminaEm[i];
        // A blade in flight is aimed 6 blocks above its target, and a landed one 1.5 blocks above.
        // Reach is measured from the player's eye to this point.
        return laminas[i].estado == ExecutorRegras.EstadoLamina.VOO
                ? p.m_82520_(0, 6, 0) : p.m_82520_(0, 1.5, 0);
    }

    // -----------------------------------------------------------------
    // GOLPES NA LÂMINA
    // -----------------------------------------------------------------

    /**
     * O jogador bateu. Acha a lâmina cravada mais perto ao alcance (o ki também pega as em voo,
     * dentro do ângulo da mira) e passa o golpe por ela.
     */
    private void golpeNaLamina(ServerPlayer jogador, boolean ki, long agora) {
        int melhor = -1;
        double melhorDist = Double.MAX_VALUE;
        Vec3 olho = jogador.m_146892_();
        Vec3 olhar = jogador.m_20154_();
        for (int i = 0; i < 3; i++) {
            ExecutorRegras.Lamina lamina = laminas[i];
            if (laminaEm[i] == null) continue;
            boolean cravada = lamina.estado == ExecutorRegras.EstadoLamina.CRAVADA;
            boolean noVoo = lamina.estado == ExecutorRegras.EstadoLamina.VOO;
            // Melee only hits landed blades. Ki also hits blades in flight, but only within range
            // and within the aim angle.
            if (!cravada && !(ki && noVoo)) continue;
            Vec3 centro = centroLamina(i);
            double dist = olho.m_82554_(centro);
            if (!ki) {
                // Melee gets an extra 1.5 blocks beyond laminaAlcance.
                if (dist <= p.laminaAlcance + 1.5 && dist < melhorDist) {
                    melhor = i;
                    melhorDist = dist;
                }
            } else {
                // A blade almost exactly at the eye is skipped, because the direction to it cannot
                // be normalized.
                if (dist > p.laminaKiAlcance || dist < 0.001) continue;
                // The dot product is clamped to [-1, 1] so rounding cannot make acos return NaN.
                double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                        centro.m_82546_(olho).m_82541_().m_82526_(olhar)))));
                if (ang <= p.laminaKiAngulo && dist < melhorDist) {
                    melhor = i;
                    melhorDist = dist;
                }
            }
        }
        if (melhor < 0) return;
        int alvos = Math.max(1, ContaServidor.lutadores(ev));
        Vec3 onde = laminaEm[melhor];
        ExecutorRegras.EventoLamina evento = laminas[melhor].golpe(ki, 1.0, alvos, agora, p);
        // The player's role is counted on every hit, even when the blade survives.
        ContaServidor.papel(ev, jogador, "lamina", 1);
        if (evento == ExecutorRegras.EventoLamina.QUEBROU) {
            if (p.quebraPostura > 0)
                ChampionsBossesApi.ferirPostura(corpo, p.quebraPostura, "executor_lamina");
            som("champions_ultimate_explosion", onde, 2.5f, 1.4f);
            som("parry", onde, 2, 0.8f);
            fxLamina(melhor, "quebrada", onde, 600);
            fxLamina(melhor, "recarga", onde, p.laminaRecargaMs);
            laminaEm[melhor] = null;
            log("lâmina {} quebrou ({} golpes, {} lutadores)", melhor, (int) laminas[melhor].golpes, alvos);
        } else if (evento == ExecutorRegras.EventoLamina.DERRUBOU) {
            // Derrubada no voo volta pra órbita.
            som("mace_slash", onde, 2, 1.2f);
            fxLamina(melhor, "orbita", null, 0);
            laminaEm[melhor] = null;
            log("lâmina {} derrubada no voo", melhor);
        }
    }

    /** Quantas lâminas estão em órbita. */
    int orbitando() {
        int n = 0;
        for (ExecutorRegras.Lamina l : laminas) if (l.estado == ExecutorRegras.EstadoLamina.ORBITA) n++;
        return n;
    }

    // =====================================================================
    // A SENTENÇA
    //
    // A janela de golpes escolhe os condenados; a marca segue cada um até
    // travar e, quando cai, quem está dentro dela divide a pena. Dash perfeito
    // ou transformação tiram a marca.
    // =====================================================================

    private void condenar(long agora) {
        List<ServerPlayer> elenco = elenco();
        Map<String, ServerPlayer> porNome = new LinkedHashMap<>();
        // Keys here are the string ids of eligible players. They are looked up again below to get
        // the UUID key of condenados.
        for (ServerPlayer jogador : elenco) if (podeApanhar(jogador)) porNome.put(jogador.m_20149_(), jogador);
        List<String> voto = janela.condenar(porNome.keySet(),
                ExecutorRegras.condenados(porNome.size(), p), agora, p);
        // Sem voto da janela, condena o mais perto.
        if (voto.isEmpty() && !porNome.isEmpty()) {
            ServerPlayer perto = null;
            double melhor = Double.MAX_VALUE;
            for (ServerPlayer jogador : porNome.values()) {
                double d = jogador.m_20280_(corpo);
                if (d < melhor) {
                    melhor = d;
                    perto = jogador;
                }
            }
            if (perto != null) voto = List.of(perto.m_20149_());
        }
        // Any previous sentence is replaced. With no one condemned, the sentence is cleared and
        // nothing is sent.
        condenados.clear();
        for (String nome : voto) {
            ServerPlayer jogador = porNome.get(nome);
            if (jogador != null) condenados.put(jogador.m_20148_(), new Condenado(jogador.m_20148_(), chaoSob(jogador)));
        }
        if (condenados.isEmpty()) {
            sentenca = null;
            return;
        }
        sentenca = ExecutorRegras.Relogio.de(agora, p);
        proximoCueSentencaMs = 0;
        for (Condenado c : condenados.values()) {
            ServerPlayer jogador = nivel.m_7654_().m_6846_().m_11259_(c.id);
            fx("executor_sentenca", c.em, (float) p.sentencaRaio, 1, p.sentencaMs,
                    (jogador == null ? -1 : jogador.m_19879_()) + ";" + sentenca.impactoMs());
            if (jogador != null) alerta(jogador, ALERTA_SENTENCA, p.sentencaMs, COR_SENTENCA);
        }
        som("leviata_observed", corpo.m_20182_(), 2.5f, 0.7f);
        log("sentença: {} condenado(s) de {}", condenados.size(), porNome.size());
    }

    private void passoSentenca(long agora) {
        if (sentenca == null) return;
        // Até travar, a marca segue o condenado.
        boolean ancorado = sentenca.travada(agora, p);
        if (!sentenca.caiu(agora)) {
            boolean reenviar = agora >= proximoCueSentencaMs;
            // The mark cues are sent again every 250 ms so they follow the moving players.
            if (reenviar) proximoCueSentencaMs = agora + 250;
            for (Iterator<Condenado> it = condenados.values().iterator(); it.hasNext(); ) {
                Condenado c = it.next();
                ServerPlayer jogador = nivel.m_7654_().m_6846_().m_11259_(c.id);
                // A player who left or can no longer be hit loses the mark for good. An escaped
                // player already got the end fx, so it is not sent twice.
                if (jogador == null || !podeApanhar(jogador)) {
                    if (!c.escapou) fxSentencaFim(c, "esquiva"); // saiu ou caiu: tira a marca
                    it.remove();
                    continue;
                }
                if (c.escapou) continue;
                if (!ancorado) {
                    c.em = chaoSob(jogador);
                }
                if (reenviar) {
                    cue("sentenca_" + c.id, c.em, c.em, p.sentencaRaio,
                            sentenca.restante(agora) / 1000.0, GOLPE, "circulo", 1,
                            perfeitaTicks(), false);
                }
            }
            // If every condemned player is gone, the sentence ends with no drop.
            if (condenados.isEmpty()) sentenca = null;
            return;
        }
        resolverSentenca(agora);
    }

    /** A sentença caiu: em cada marca, quem está dentro divide a pena; aí zera. */
    private void resolverSentenca(long agora) {
        List<ServerPlayer> elenco = elenco();
        int atingidos = 0;
        // While this flag is set, a parry during the damage below is credited to the sentence.
        // finally clears the flag even if a hit throws.
        resolvendoSentenca = true;
        try {
        for (Condenado c : condenados.values()) {
            if (c.escapou) continue;
            List<ServerPlayer> dentro = new ArrayList<>();
            for (ServerPlayer jogador : elenco) {
                if (!podeApanhar(jogador)) continue;
                if (dashPerfeito(jogador, sentenca.impactoMs())) continue;
                // Anyone inside the mark takes damage, condemned or not. The height band runs from
                // 2 blocks below the mark to 8 above.
                if (Math.hypot(jogador.m_20185_() - c.em.f_82479_, jogador.m_20189_() - c.em.f_82481_) <= p.sentencaRaio
                        && jogador.m_20186_() >= c.em.f_82480_ - 2
                        && jogador.m_20186_() <= c.em.f_82480_ + 8)
                    dentro.add(jogador);
            }
            // The penalty is split by the number of people inside the mark, and every one of them
            // gets the same fraction.
            double fracao = ExecutorRegras.penaPorPessoa(dentro.size(), p);
            // Cleared for each mark, so only a parry during this mark's damage counts. The result
            // only looks at the condemned player's own id.
            parrySentenca.clear(); // o parry de um alvo desta marca conta para ela
            for (ServerPlayer jogador : dentro)
                if (DanoJusto.ferirFracao(corpo, jogador, fracao, false)) atingidos++;
            if (dentro.size() > 1)
                for (ServerPlayer jogador : dentro)
                    ContaServidor.papel(ev, jogador, "dividir", 1);
            som("scythe_slash", c.em, 3, 0.6f);
            som("champions_ground_impact", c.em, 2.5f, 0.7f);
            fxSentencaFim(c, parrySentenca.contains(c.id) ? "parry"
                    : dentro.isEmpty() ? "esquiva" : dentro.size() > 1 ? "dividida" : "acerto");
        }
        } finally {
            resolvendoSentenca = false;
        }
        log("sentença caiu: {} atingido(s)", atingidos);
        sentenca = null;
        condenados.clear();
    }

    /** Se o jogador deu dash perto do instante alvo. */
    private boolean dashPerfeito(ServerPlayer jogador, long alvoMs) {
        Long t = dashes.get(jogador.m_20148_());
        // The perfect-dash window runs from sentencaPerfeitaMs plus 150 ms before the target to
        // 120 ms after it. With sentencaPerfeitaMs 200 and a target of 10000, a dash stamped
        // between 9650 and 10120 escapes.
        return t != null && t >= alvoMs - p.sentencaPerfeitaMs - 150 && t <= alvoMs + 120;
    }

    private void dash(ServerPlayer jogador, long agora) {
        // Every dash is timed, even outside a sentence, because the cut and the triple check it
        // too. Only a dash in the sentence's perfect window removes the mark here.
        dashes.put(jogador.m_20148_(), agora);
        if (sentenca == null || !sentenca.perfeita(agora, p)) return;
        Condenado c = condenados.get(jogador.m_20148_());
        if (c == null || c.escapou) return;
        c.escapou = true;
        if (p.dashPostura > 0)
            ChampionsBossesApi.ferirPostura(corpo, p.dashPostura,
                    "executor_sentenca_dash");
        som("glaive_slash_quick", c.em, 2, 1.3f);
        fxSentencaFim(c, "esquiva");
        log("sentença: {} escapou no dash", jogador.m_36316_().getName());
    }

    private void forma(ServerPlayer jogador, long agora) {
        if (sentenca == null) return;
        Condenado c = condenados.get(jogador.m_20148_());
        if (c == null || c.escapou) return;
        // A transformation removes the mark at most once per formaTravaMs for each player.
        if (!formaTrava.pode(jogador.m_20149_(), agora, p.formaTravaMs)) return;
        formaTrava.usar(jogador.m_20149_(), agora);
        c.escapou = true;
        som("halloween_fenda_racha_1", c.em, 1.5f, 1.4f);
        fxSentencaFim(c, "forma");
        log("sentença: {} se transformou, a marca caiu", jogador.m_36316_().getName());
    }

    /** O parry: só vale na queda da sentença e nos golpes corte, passo e guilhotina. O chefe
     * cambaleia e perde postura. */
    void parry(ServerPlayer jogador, long agora) {
        // A parry only counts while the sentence is landing or during the cut, step or guillotine
        // moves. Further parries are ignored until parryTravaMs has passed.
        if (resolvendoSentenca) parrySentenca.add(jogador.m_20148_());
        boolean leitura = resolvendoSentenca
                || "corte".equals(golpe) || "passo".equals(golpe) || "guilhotina".equals(golpe);
        if (!leitura) return;
        if (agora - ultimoParryMs < p.parryTravaMs) return;
        ultimoParryMs = agora;
        cambaleiaAteMs = agora + p.parryCambaleiaMs;
        // The stagger blocks new moves until cambaleiaAteMs. The stagger pose does not replace the
        // cut or open guard poses.
        if (!corteAtivo() && !"aberto".equals(poseEstado()))
            pose("rebatido", Math.max(1300L, p.parryCambaleiaMs));
        if (p.parryPostura > 0)
            ChampionsBossesApi.ferirPostura(corpo, p.parryPostura,
                    resolvendoSentenca ? "executor_sentenca_parry" : "executor_parry");
        som("parry", jogador.m_20182_(), 2.5f, resolvendoSentenca ? 0.7f : 1f);
        log("parry de {} em {}", jogador.m_36316_().getName(), resolvendoSentenca ? "sentenca" : golpe);
    }

    // =====================================================================
    // APAGADOS
    // =====================================================================

    private void passoApagados(long agora) {
        // As levas cruzadas esperam o corte acabar para nascer.
        for (int leva : levas.cruzadas(barra(), p)) levasPendentes.add(leva);
        if (!levasPendentes.isEmpty() && !corteAtivo()) {
            for (int leva : levasPendentes) nascerLeva(leva, agora);
            levasPendentes.clear();
        }
        if (apagados.isEmpty()) return;

        for (Iterator<Map.Entry<UUID, Mob>> it = apagados.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Mob> e = it.next();
            Mob m = e.getValue();
            String chave = e.getKey().toString();
            // Dead or removed helpers leave the list and the ignore tracking. Their thread fx is
            // closed at their last position, or at spawn with id -1 if the mob is null.
            if (m == null || m.m_213877_() || !m.m_6084_()) {
                it.remove();
                ignorados.saiu(chave);
                fx("executor_fio_fim", m == null ? casa : m.m_20182_(), 0, 1, 0, String.valueOf(m == null ? -1 : m.m_19879_()));
                continue;
            }
            // While that field is positive, the helper is reported to ignorados as hit at this
            // time.
            if (m.f_20916_ > 0) ignorados.apanhou(chave, agora);
            // Bate no primeiro jogador perto.
            if (p.apagadoGolpe > 0 && golpeApagado.pode(chave, agora, p.apagadoGolpeEsperaMs)) {
                for (ServerPlayer jogador : elenco()) {
                    if (podeApanhar(jogador) && jogador.m_20270_(m) <= p.apagadoPerto) {
                        golpeApagado.usar(chave, agora);
                        DanoJusto.ferir(m, jogador, p.apagadoGolpe, false);
                        break;
                    }
                }
            }
        }
        // Um apagado ignorado demais some e vale uma sentença extra.
        String viva = ignorados.apagar(agora, p);
        if (viva != null) {
            // The returned key is the UUID string written when the helper spawned, so it parses
            // back to the map key.
            Mob m = apagados.remove(UUID.fromString(viva));
            if (m != null && !m.m_213877_()) {
                som("halloween_fenda_racha_1", m.m_20182_(), 1.5f, 0.6f);
                fx("executor_fio_fim", m.m_20182_(), 0, 1, 0, String.valueOf(m.m_19879_()));
                m.m_146870_();
            }
            // Each helper that fades adds one sentence. forcarGolpes uses these up before the
            // timed ones.
            sentencasExtra++;
            log("apagado ignorado se apagou: Sentença extra ({})", sentencasExtra);
        }
    }

    private void nascerLeva(int indice, long agora) {
        // A wave index with no count spawns nothing.
        int n = indice < p.apagadosQtd.length ? p.apagadosQtd[indice] : 0;
        double base = rnd.nextDouble() * Math.PI * 2;
        int nasceram = 0;
        for (int i = 0; i < n; i++) {
            // Helpers are spread evenly around a random starting angle. For example, 4 helpers are
            // placed 90 degrees apart.
            double ang = base + i * Math.PI * 2 / Math.max(1, n);
            double x = casa.f_82479_ + Math.cos(ang) * p.apagadoRaio;
            double z = casa.f_82481_ + Math.sin(ang) * p.apagadoRaio;
            double y = chaoEm(x, casa.f_82480_ + 4, z);
            Mob mob = EncontroPublico.capanga(f, p.apagadoEntidade, new Vec3(x, y, z));
            if (mob == null) continue;
            // The yaw points each helper at the spawn point, using the same (-sin, cos) facing
            // convention as the rest of this class.
            float graus = (float) Math.toDegrees(Math.atan2(-(casa.f_82479_ - x), casa.f_82481_ - z));
            mob.m_146922_(graus);
            mob.m_5616_(graus);
            mob.m_5618_(graus);
            mob.m_21557_(true);
            ImunidadeDeslocamento.marcar(mob, "executor_vazio");
            apagados.put(mob.m_20148_(), mob);
            ignorados.nasceu(mob.m_20148_().toString(), agora);
            fx("executor_fio", mob.m_20182_(), 0, 1, 0, String.valueOf(mob.m_19879_()));
            nasceram++;
        }
        if (nasceram > 0) som("halloween_fenda_racha_1", casa, 3, 0.8f);
        log("apagados: leva {} com {} de {}", indice, nasceram, n);
    }

    // =====================================================================
    // AS ZONAS QUE FICAM (talhos, manchas e o cerco)
    // =====================================================================

    private void passoZonas(long agora, int ato) {
        // Expired slashes are removed first, so expired zones never hurt.
        talhos.removeIf(t -> agora >= t.ateMs);

        // O cerco só vale a partir do terceiro ato e fecha com a barra.
        double cerco = ato >= 2 ? ExecutorRegras.cerco(barra(), p) : Double.POSITIVE_INFINITY;
        // The siege fx is sent again only when the radius has changed by 5 blocks or more.
        if (Double.isFinite(cerco) && (cercoFx < 0 || Math.abs(cercoFx - cerco) >= 5)) {
            cercoFx = cerco;
            fx("executor_cerco", praca, (float) cerco, (float) p.cercoRaioFim, 0, "");
        }
        // Segunda trinca da máscara a 15% da barra.
        if (lascas < 2 && barra() <= 0.15) {
            lascas = 2;
            fx("executor_mascara", corpo.m_20182_(), 0, lascas, 0, "");
        }
        if (talhos.isEmpty() && manchas.isEmpty() && !Double.isFinite(cerco)) return;
        for (ServerPlayer jogador : elenco()) {
            if (!podeApanhar(jogador)) continue;
            String chave = jogador.m_20149_();
            for (Talho t : talhos) {
                if (jogador.m_20186_() < t.o.f_82480_ - 2 || jogador.m_20186_() > t.o.f_82480_ + p.talhoAltura)
                    continue;
                if (ExecutorRegras.distFaixa(jogador.m_20185_(), jogador.m_20189_(), t.o.f_82479_, t.o.f_82481_,
                        t.dx, t.dz, t.comp) > p.talhoLargura / 2)
                    continue;
                if (zonaTrava.pode("talho|" + chave, agora, p.talhoEsperaMs)) {
                    zonaTrava.usar("talho|" + chave, agora);
                    DanoJusto.ferir(corpo, jogador, p.talhoDano, true);
                }
                // A player is hurt by at most one slash and one stain per step. Each zone type has
                // its own cooldown key, so they do not block each other.
                break;
            }
            for (Mancha m : manchas) {
                if (Math.hypot(jogador.m_20185_() - m.c.f_82479_, jogador.m_20189_() - m.c.f_82481_) > p.manchaRaio
                        || Math.abs(jogador.m_20186_() - m.c.f_82480_) > 3)
                    continue;
                if (zonaTrava.pode("mancha|" + chave, agora, p.manchaEsperaMs)) {
                    zonaTrava.usar("mancha|" + chave, agora);
                    DanoJusto.ferirFracao(corpo, jogador, p.manchaFracao, true);
                }
                break;
            }
            // The siege hurts anyone outside the radius measured from the square, not from the
            // boss.
            if (Double.isFinite(cerco)
                    && Math.hypot(jogador.m_20185_() - praca.f_82479_, jogador.m_20189_() - praca.f_82481_) > cerco
                    && zonaTrava.pode("cerco|" + chave, agora, p.cercoEsperaMs)) {
                zonaTrava.usar("cerco|" + chave, agora);
                DanoJusto.ferirFracao(corpo, jogador, p.cercoFracao, true);
            }
        }
    }

    /** Um talho novo no chão, deixado pela linha. */
    private void novoTalho(Vec3 de, Vec3 para, double comp, long agora) {
        long duracao = ExecutorRegras.talhoMs(ato(), p);
        // A slash needs a positive duration for the act and two distinct endpoints. A line with
        // zero length leaves nothing.
        if (duracao <= 0 || de == null || para == null) return;
        double ddx = para.f_82479_ - de.f_82479_;
        double ddz = para.f_82481_ - de.f_82481_;
        double len = Math.hypot(ddx, ddz);
        if (len < 0.001) return;
        // The slash is placed at the lower of the two endpoint heights, so it sits on the lower
        // ground.
        Talho t = new Talho(new Vec3(de.f_82479_, Math.min(de.f_82480_, para.f_82480_), de.f_82481_),
                ddx / len, ddz / len, comp, agora + duracao, nZona++);
        talhos.add(t);
        // No máximo 12 talhos; os mais velhos saem.
        while (talhos.size() > 12) talhos.remove(0);
        Vec3 fim = t.o.m_82520_(t.dx * comp, 0, t.dz * comp);
        fx("executor_talho", t.o, (float) p.talhoLargura, 1, duracao,
                n3(fim.f_82479_) + ";" + n3(fim.f_82480_) + ";" + n3(fim.f_82481_));
    }

    // =====================================================================
    // CUES DO MOTOR
    // =====================================================================

    void aoGolpe(String golpe, String cue, long agora) {
        log("golpe {} {}", golpe, cue);
        poseDoGolpe(golpe, cue);
        switch (cue) {
            case "aviso" -> comecar(golpe, agora);
            case "solta" -> {
                // Release aims the line again at the current target, so the slash ends where the
                // target is at release.
                if ("linha".equals(golpe) || "linha_tripla".equals(golpe))
                    this.linhaPara = miraDe(EncontroPublico.alvoGolpe(f));
            }
            case "impacto" -> impacto(golpe, agora);
            case "fim", "quebrado" -> {
                // Only clears golpe when the end matches the current move, so a late end cue does
                // not cancel a newer move.
                if (golpe.equals(this.golpe)) this.golpe = "";
                if ("quebrado".equals(cue)) {
                    if ("roda".equals(golpe)) rodaAteMs = 0;
                    if ("linha_tripla".equals(golpe)) triplaFeitas = 3;
                }
            }
            default -> {
            }
        }
    }

    /** A pose de cada cue do golpe, fora do corte, da chegada e da guarda aberta. */
    private void poseDoGolpe(String golpe, String cue) {
        if (!ExecutorCoreo.GOLPES.containsKey(golpe) || corteAtivo()) return;
        if (chegadaAteMs > 0 && System.currentTimeMillis() < chegadaAteMs) return;
        String atual = poseEstado();
        if ("aberto".equals(atual)) return;
        switch (cue) {
            case "aviso" -> pose(ExecutorCoreo.aviso(golpe), avisoRealMs(golpe));
            case "solta" -> pose(ExecutorCoreo.solta(golpe), Math.round(
                    Math.max(1.0, ExecutorCoreo.GOLPES.get(golpe).soltaS()) * 1000.0));
            case "impacto" -> {
                if ("roda".equals(golpe)) pose("roda:gira", p.rodaMs);
            }
            case "quebrado" -> pose("rebatido", 1300);
            case "fim" -> {
                // The move's pose is cleared at its end, but a spinning wheel pose is left to run
                // for rodaMs.
                if (atual.startsWith(golpe + ":") && !"roda:gira".equals(atual))
                    pose("", 0);
            }
            default -> {
            }
        }
    }

    /** O aviso de um golpe: arma o estado dele e mostra os avisos. */
    private void comecar(String golpe, long agora) {
        this.golpe = golpe;
        this.golpeDesdeMs = agora;
        switch (golpe) {
            case "sentenca" -> condenar(agora);
            case "cravar" -> cravar(agora);
            case "linha" -> {
                this.linhaDe = new Vec3(corpo.m_20185_(), casa.f_82480_, corpo.m_20189_());
                this.linhaPara = miraDe(EncontroPublico.alvoGolpe(f));
            }
            case "roda" -> cue("roda", corpo.m_20182_(), corpo.m_20182_(), p.rodaRaioMax,
                    avisoS(golpe), GOLPE, "anel", p.rodaRaioMax - p.rodaRaioMin,
                    perfeitaTicks(), false);
            case "linha_tripla" -> {
                // Três cortes em leque em volta da mira, um a cada intervalo.
                this.triplaO = new Vec3(corpo.m_20185_(), Math.min(corpo.m_20186_(), casa.f_82480_), corpo.m_20189_());
                Vec3 mira = miraDe(EncontroPublico.alvoGolpe(f));
                double ddx = mira.f_82479_ - triplaO.f_82479_;
                double ddz = mira.f_82481_ - triplaO.f_82481_;
                double len = Math.hypot(ddx, ddz);
                // If the target is on top of the origin, the triple fans out along the body's
                // facing.
                if (len < 0.001) {
                    double rad = Math.toRadians(corpo.f_20883_);
                    ddx = -Math.sin(rad);
                    ddz = Math.cos(rad);
                    len = 1;
                }
                this.triplaDx = ddx / len;
                this.triplaDz = ddz / len;
                // The first cut happens when the warning ends. Cut i happens i intervals later,
                // which matches each cue's duration.
                this.triplaT0 = agora + Math.round(avisoS(golpe) * 1000);
                this.triplaFeitas = 0;
                for (int i = 0; i < 3; i++) {
                    double[] dir = direcaoTripla(i);
                    cue("tripla" + i, triplaO, triplaO.m_82520_(dir[0] * p.triplaComprimento, 0,
                            dir[1] * p.triplaComprimento), p.triplaLargura / 2,
                            avisoS(golpe) + i * p.triplaIntervaloMs / 1000.0, GOLPE, "linha",
                            p.triplaLargura, perfeitaTicks(), false);
                }
            }
            case "apagar_ceu" -> {
                for (Talho t : talhos)
                    cue("talho" + t.n, t.o, t.o.m_82520_(t.dx * t.comp, 0, t.dz * t.comp),
                            p.ceuLargura / 2, avisoS(golpe), GOLPE, "linha", p.ceuLargura,
                            perfeitaTicks(), false);
                som("halloween_fenda_racha_3", corpo.m_20182_(), 3, 1.2f);
                fx("executor_ceu", corpo.m_20182_(), 0, 1, Math.round(avisoS(golpe) * 1000),
                        String.valueOf(talhos.size()));
            }
            default -> {
            }
        }
    }

    private void impacto(String golpe, long agora) {
        switch (golpe) {
            case "linha" -> novoTalho(linhaDe, linhaPara,
                    def == null ? 60 : golpeD(golpe, "comprimento", 60), agora);
            case "ceifa" -> EncontroPublico.forcarGolpe(f, "ceifa_alta");
            case "roda" -> {
                rodaAteMs = agora + p.rodaMs;
                proximoCueRodaMs = 0;
                som("glaive_slash_quick", corpo.m_20182_(), 3, 0.7f);
                Vec3 topo = corpo.m_20182_().m_82520_(0, p.rodaAltura, 0);
                fx("executor_roda", topo, (float) p.rodaRaioMax, (float) p.rodaRaioMin,
                        p.rodaMs, "0;1;0;" + n3(p.rodaAltura));
            }
            case "linha_tripla" -> tripla(0);
            case "apagar_ceu" -> apagarCeu();
            default -> {
            }
        }
    }

    /** Direção do corte i da tripla, girada em volta da mira. */
    private double[] direcaoTripla(int i) {
        // Cuts 0, 1 and 2 are rotated by -triplaAngulo, 0 and +triplaAngulo, so cut 1 follows the
        // aim.
        return ExecutorRegras.girar(triplaDx, triplaDz, (i - 1) * p.triplaAngulo);
    }

    /** Um dos três cortes. O {@code 0} sai no impacto e os outros dois saem dos passos. */
    private void tripla(int i) {
        if (triplaO == null || i >= 3) return;
        double[] dir = direcaoTripla(i);
        long em = triplaT0 + i * p.triplaIntervaloMs;
        for (ServerPlayer jogador : elenco()) {
            if (!podeApanhar(jogador)) continue;
            if (dashPerfeito(jogador, em)) continue;
            if (jogador.m_20186_() < triplaO.f_82480_ - 2 || jogador.m_20186_() > triplaO.f_82480_ + p.talhoAltura)
                continue;
            if (ExecutorRegras.naFaixa(jogador.m_20185_(), jogador.m_20189_(), triplaO.f_82479_, triplaO.f_82481_,
                    dir[0], dir[1], p.triplaComprimento, p.triplaLargura))
                DanoJusto.ferir(corpo, jogador, p.triplaDano, true);
        }
        som("scythe_slash", triplaO, 3, 0.8f + 0.1f * i);
        // This moves the counter that passoGolpesProprios uses to time the next cut.
        triplaFeitas = i + 1;
    }

    /** O céu caindo: fere uma vez quem está sobre algum talho, e os talhos somem. */
    private void apagarCeu() {
        int atingidos = 0;
        for (ServerPlayer jogador : elenco()) {
            if (!podeApanhar(jogador)) continue;
            // Each player is hit at most once by the sky, no matter how many slashes they stand
            // on.
            for (Talho t : talhos)
                if (jogador.m_20186_() >= t.o.f_82480_ - 2 && jogador.m_20186_() <= t.o.f_82480_ + p.talhoAltura
                        && ExecutorRegras.distFaixa(jogador.m_20185_(), jogador.m_20189_(), t.o.f_82479_,
                        t.o.f_82481_, t.dx, t.dz, t.comp) <= p.ceuLargura / 2) {
                    if (DanoJusto.ferir(corpo, jogador, p.ceuDano, true)) atingidos++;
                    break;
                }
        }
        som("halloween_boom_sub", corpo.m_20182_(), 4, 1);
        log("apagar o céu: {} talhos, {} atingidos", talhos.size(), atingidos);
        // All slashes are removed even if nobody was hit.
        talhos.clear();
    }

    // =====================================================================
    // GOLPES COM TEMPO PRÓPRIO
    // =====================================================================

    private void passoGolpesProprios(long agora) {
        // A tripla: cada corte tem sua hora.
        if (triplaFeitas < 3 && triplaFeitas >= 1 && agora >= triplaT0 + triplaFeitas * p.triplaIntervaloMs)
            tripla(triplaFeitas);

        // A roda: fere no anel, na altura dela, enquanto dura.
        if (agora >= rodaAteMs) return;
        if (agora >= proximoCueRodaMs) {
            proximoCueRodaMs = agora + 1_000;
            cue("roda", corpo.m_20182_(), corpo.m_20182_(), p.rodaRaioMax,
                    (rodaAteMs - agora) / 1000.0, GOLPE, "anel",
                    p.rodaRaioMax - p.rodaRaioMin, 0, false);
        }
        double alvoY = corpo.m_20186_() + p.rodaAltura;
        for (ServerPlayer jogador : elenco()) {
            if (!podeApanhar(jogador)) continue;
            double d = Math.hypot(jogador.m_20185_() - corpo.m_20185_(), jogador.m_20189_() - corpo.m_20189_());
            if (d < p.rodaRaioMin || d > p.rodaRaioMax) continue;
            // The player's height is raised by 1 before comparing with the wheel height. The
            // allowed gap is half the wheel's thickness plus 1.
            if (Math.abs(jogador.m_20186_() + 1 - alvoY) > p.rodaEspessura / 2 + 1) continue;
            String chave = jogador.m_20149_();
            if (!rodaTrava.pode(chave, agora, p.rodaEsperaMs)) continue;
            rodaTrava.usar(chave, agora);
            DanoJusto.ferir(corpo, jogador, p.rodaDano, false);
        }
    }

    // =====================================================================
    // DECISÃO DE GOLPES
    // =====================================================================

    /**
     * Se o chefe está livre para começar um golpe: fora do corte, da guarda aberta, do cambaleio,
     * da roda e da tripla.
     */
    boolean podeGolpear(long agora) {
        // The triple blocks new moves until all three cuts have run or it is closed.
        return !corteAtivo() && !ev.aberto && agora >= cambaleiaAteMs
                && agora >= rodaAteMs && triplaFeitas >= 3;
    }

    /** Força a sentença, a cravada ou o apagar o céu quando estão na hora, nessa ordem. */
    private void forcarGolpes(long agora, int ato) {
        if (!golpe.isEmpty() || !podeGolpear(agora) || EncontroPublico.emCena(f)) return;
        // Priority order: sentence, then throw, then sky. Only one is forced per step, and only
        // when no move is in progress.
        if (sentenca == null && (sentencasExtra > 0
                || (ato >= 1 && agora >= proximaSentencaMs))) {
            if (sentencasExtra > 0) sentencasExtra--;
            long intervalo = ExecutorRegras.intervaloSentenca(ato, p);
            // A non-positive interval turns off the timed sentences, leaving only the extra ones.
            proximaSentencaMs = intervalo > 0 ? agora + intervalo : Long.MAX_VALUE;
            EncontroPublico.forcarGolpe(f, "sentenca");
        } else if (ExecutorRegras.porVez(ato, p) > 0
                && agora >= proximoCravarMs && orbitando() > 0) {
            proximoCravarMs = agora + ExecutorRegras.intervaloCravar(ato, p);
            EncontroPublico.forcarGolpe(f, "cravar");
        } else if (ato >= 2 && talhos.size() >= 3 && agora >= proximoCeuMs) {
            proximoCeuMs = agora + 20_000;
            EncontroPublico.forcarGolpe(f, "apagar_ceu");
        }
    }

    // =====================================================================
    // FILTROS
    // =====================================================================

    /**
     * O multiplicador de dano no chefe, pelos apagados vivos, por bater nas costas durante a
     * sentença, pela frente aberta sem ki e por atacar de fora do cerco.
     */
    double filtro(LivingEntity atacante, String classeMaterial, DamageSource fonte, long agora) {
        boolean costas = false;
        boolean frente = false;
        boolean atacouNaCasa = false;
        if (atacante != null) {
            // Every hit on the boss feeds the window that chooses who is condemned.
            if (atacante instanceof ServerPlayer sp) janela.golpe(sp.m_20149_(), agora);
            double ddx = atacante.m_20185_() - corpo.m_20185_();
            double ddz = atacante.m_20189_() - corpo.m_20189_();
            double len = Math.hypot(ddx, ddz);
            double rad = Math.toRadians(corpo.f_20883_);
            // Cosine between the body's facing and the direction to the attacker, using the facing
            // vector (-sin, cos). An attacker standing on the body gets 0, so it counts as neither
            // front nor back.
            double alinhar = len < 0.001 ? 0
                    : (ddx * -Math.sin(rad) + ddz * Math.cos(rad)) / len;
            // Below -0.25 means more than about 104.5 degrees from the facing, so behind. Above
            // 0.25 means within about 75.5 degrees, so in front. The band between the two counts
            // as neither.
            costas = sentenca != null && alinhar < -0.25;
            frente = ev.aberto && alinhar > 0.25
                    && !ehKi(classeMaterial, fonte);
            // Uses the act last handled by passo rather than ato(), so the siege only affects
            // damage once passo has actually entered the third act.
            if (atoAntes >= 2) {
                double cerco = ExecutorRegras.cerco(barra(), p);
                atacouNaCasa = Double.isFinite(cerco) && Math.hypot(
                        atacante.m_20185_() - praca.f_82479_,
                        atacante.m_20189_() - praca.f_82481_) > cerco;
            }
        }
        // All these filters are combined in ExecutorRegras.filtro, including the count of living
        // helpers.
        return ExecutorRegras.filtro(apagadosVivos(), costas, frente, atacouNaCasa, p);
    }

    /** Ki pela classe do material ou pelo id da fonte do dano. */
    private static boolean ehKi(String classeMaterial, DamageSource fonte) {
        String cls = classeMaterial == null ? "" : classeMaterial.toLowerCase(java.util.Locale.ROOT);
        if (cls.contains("ki")) return true;
        String msg = fonte == null ? "" : fonte.m_19385_().toLowerCase(java.util.Locale.ROOT);
        return msg.contains("ki");
    }

    // =====================================================================
    // AÇÕES DO JOGADOR
    // =====================================================================

    void acao(ServerPlayer p, String acao, long agora) {
        switch (acao) {
            case "ataque" -> golpeNaLamina(p, false, agora);
            case "ki" -> golpeNaLamina(p, true, agora);
            case "dash" -> dash(p, agora);
            case "forma" -> forma(p, agora);
            default -> {
            }
        }
    }

    // =====================================================================
    // LIMPEZA
    // =====================================================================

    void aoRemover(boolean morto) {
        // The helpers belong to this fight and are removed along with it, whether the boss died or
        // not.
        for (Mob m : apagados.values())
            if (m != null && !m.m_213877_()) {
                fx("executor_fio_fim", m.m_20182_(), 0, 1, 0, String.valueOf(m.m_19879_()));
                m.m_146870_();
            }
        apagados.clear();
        // Morto: a máscara quebra.
        if (morto)  {
            fx("executor_mascara", corpo.m_20182_(), 0, 3, 0, "quebrada");
        }
        if (ExecutorQueda.temQueda(morto)) {
            fx("executor_queda", corpo.m_20182_(), 24, 0, quedaMs(), "");
        }
        talhos.clear();
        manchas.clear();
        sentenca = null;
        condenados.clear();
    }

    /** Duração da queda pela cena do molde; 120 ticks sem ela. */
    static long quedaMs() {
        try {
            BossFightDef d = BossFightDefs.porId("executor_vazio");
            BossFightDef.Cena q = d == null ? null : d.cena("executor_queda");
            // Without the scene in the definition, or if reading it fails, the fall lasts 120
            // ticks.
            return ExecutorQueda.duracaoMs(q == null ? 120 : q.dur());
        } catch (RuntimeException | LinkageError e) {
            return ExecutorQueda.duracaoMs(120);
        }
    }

    // =====================================================================
    // GEOMETRIA
    // =====================================================================

    /** Os pontos das três lâminas: o núcleo em órbita, ou o centro da lâmina quando está fora. */
    double[][] pontosCorrentes() {
        // Blades in orbit or recharging are drawn at their core. Only blades that are out use
        // their own position.
        double[][] p = orbita(corpo);
        for (int i = 0; i < 3; i++)
            if (laminaEm[i] != null && laminas[i].estado != ExecutorRegras.EstadoLamina.ORBITA
                    && laminas[i].estado != ExecutorRegras.EstadoLamina.RECARGA) {
                Vec3 c = centroLamina(i);
                p[i] = new double[]{c.f_82479_, c.f_82480_, c.f_82481_};
            }
        return p;
    }

    /** Os três núcleos do modelo em volta do corpo, na escala do modelo. */
    static double[][] orbita(LivingEntity dono) {
        double[][] r = new double[3][];
        for (int i = 0; i < 3; i++)
            r[i] = ExecutorRegras.doModelo(ExecutorRegras.NUCLEOS[i], dono.m_20185_(),
                    dono.m_20186_(), dono.m_20189_(), dono.f_20883_, ESC_MODELO);
        return r;
    }

    // =====================================================================
    // HELPERS
    // =====================================================================

    private double avisoS(String golpe) {
        BossFightDef.Golpe g = def == null ? null : def.golpes.get(golpe);
        // The warning is read in ticks and divided by 20, so the default of 30 ticks is 1.5 s.
        // This value is not adjusted for lag mode, unlike avisoRealMs.
        return (g == null ? 30 : g.aviso()) / 20.0;
    }

    // Parâmetro do golpe lido do molde.
    private double golpeD(String golpe, String chave, double def0) {
        BossFightDef.Golpe g = def == null ? null : def.golpes.get(golpe);
        return g == null ? def0 : g.p().d(chave, def0);
    }

    private int perfeitaTicks() {
        // Turns the perfect window into ticks at 50 ms per tick and never returns less than 1. For
        // example, 200 ms gives 4 ticks and 10 ms gives 1.
        return (int) Math.max(1, Math.round(p.sentencaPerfeitaMs / 50.0));
    }

    /** O chão sob o alvo; sem alvo, sob o jogador mais perto; sem ninguém, 20 blocos à frente. */
    private Vec3 miraDe(ServerPlayer alvo) {
        if (alvo == null) {
            ServerPlayer melhor = null;
            double perto = Double.MAX_VALUE;
            for (ServerPlayer p : elenco()) {
                if (!podeApanhar(p)) continue;
                double d = p.m_20280_(corpo);
                if (d < perto) {
                    perto = d;
                    melhor = p;
                }
            }
            alvo = melhor;
        }
        if (alvo == null) {
            double rad = Math.toRadians(corpo.f_20883_);
            return corpo.m_20182_().m_82520_(-Math.sin(rad) * 20, 0, Math.cos(rad) * 20);
        }
        return chaoSob(alvo);
    }

    /** O ponto no chão debaixo do jogador. */
    private Vec3 chaoSob(ServerPlayer p) {
        return new Vec3(p.m_20185_(),
                chaoEm(p.m_20185_(), p.m_20186_(), p.m_20189_()), p.m_20189_());
    }

    /** Topo do relevo no ponto. Sem chunk carregado, ou com o topo mais de 24 blocos acima, fica a
     * altura dada. */
    private double chaoEm(double x, double yRef, double z) {
        BlockPos pos = BlockPos.m_274561_(x, yRef, z);
        if (!nivel.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4))
            return yRef;
        int topo = nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        // The terrain top is only used if it is above the world floor and no more than 24 blocks
        // above the reference. Otherwise the reference height is kept, for example under a high
        // overhang.
        return topo > nivel.m_141937_() + 1 && !(topo > yRef + 24) ? topo : yRef;
    }

    private void cue(String nome, Vec3 de, Vec3 para, double largura, double segundos, int cor,
                     String formato, double espessura, int ticksPerfeita, boolean cobrirExecutor) {
        if (de == null || para == null) return;
        // At least 4 ticks, so a cue with 0.1 s left (2 ticks) still shows for 4.
        int ticks = (int) Math.max(4, Math.round(segundos * 20));
        try {
            // The body's id is added to the cue name so the cues of different bodies stay apart.
            DsCue c = Deixas.aviso("bf_executor_vazio_" + nome + "#" + corpo.m_19879_(), corpo, de, para,
                    largura, ticks, cor, formato, espessura, ticksPerfeita, "", "impacto", cobrirExecutor);
            DsRede.paraQuemVe(new DsCueS2C(c), corpo);
        } catch (RuntimeException ignored) { /* cue é cosmético */ }
    }

    private void som(String id, Vec3 onde, float volume, float tom) {
        if (onde == null) return;
        nivel.m_6263_(null, onde.f_82479_, onde.f_82480_, onde.f_82481_,
                net.minecraft.sounds.SoundEvent.m_262824_(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                        "dragonminez", id)), net.minecraft.sounds.SoundSource.HOSTILE, volume, tom);
    }

    /** Log do executor, ligado por {@link #LOG_LIGADO}. */
    private void log(String msg, Object... args) {
        if (LOG_LIGADO) LOG.info("[executor] frente " + f.numero + ": " + msg, args);
    }

    /** Manda um efeito visual a todo o elenco. */
    private void fx(String fx, Vec3 em, float raio, float forca, long dur, String extra) {
        try {
            BossFxVisao v = new BossFxVisao();
            Vec3 e = em == null ? corpo.m_20182_() : em;
            v.eventoId = ev.id;
            v.fx = fx;
            v.x = e.f_82479_;
            v.y = e.f_82480_;
            v.z = e.f_82481_;
            v.raio = raio;
            v.forca = forca;
            v.inicioMs = System.currentTimeMillis();
            v.duracaoMs = Math.max(0, dur);
            v.extra = extra == null ? "" : extra;
            v.dim = corpo.m_9236_().m_46472_().m_135782_().toString();
            String json = BossesRede.json(v);
            for (ServerPlayer p : elenco()) BossesRede.enviar(p, 3, json);
        } catch (RuntimeException ignored) { /* visual nunca quebra a luta */ }
    }

    private static String n3(double v) {
        return String.format(java.util.Locale.ROOT, "%.3f", v);
    }

    /**
     * A lâmina como fx. {@code extra} = {@code "núcleo;estado;dirX;dirY;dirZ"}: a direção do voo,
     * do núcleo ao alvo, só no estado voo; fora dele aponta pra baixo.
     */
    private void fxLamina(int nucleo, String estado, Vec3 em, long dur) {
        Vec3 dir = new Vec3(0, -1, 0);
        if ("voo".equals(estado) && em != null) {
            double[] mdl = orbita(corpo)[nucleo];
            Vec3 d = em.m_82492_(mdl[0], mdl[1], mdl[2]);
            // Keeps pointing down when the target is practically on top of the core, because that
            // vector cannot be normalized.
            if (d.m_82556_() > 1.0E-6) dir = d.m_82541_();
        }
        boolean cravada = "cravada".equals(estado);
        fx("executor_lamina", em, cravada ? (float) p.anelIni : 0,
                cravada ? (float) p.anelFim : 1, dur,
                nucleo + ";" + estado + ";" + n3(dir.f_82479_) + ";" + n3(dir.f_82480_) + ";" + n3(dir.f_82481_));
    }

    /** Recolhe a lâmina para a órbita e avisa o cliente se ela estava fora. */
    private void recolher(int i, long agora) {
        // Nothing to do if the blade is already in orbit with no position. The client is only told
        // when the blade was actually out.
        if (laminas[i].estado == ExecutorRegras.EstadoLamina.ORBITA && laminaEm[i] == null) return;
        boolean estava = laminas[i].estado != ExecutorRegras.EstadoLamina.ORBITA;
        laminas[i].recolher(agora);
        laminaEm[i] = null;
        if (estava) fxLamina(i, "orbita", null, 0);
    }

    /** Fecha a marca com o motivo e fecha o alerta do condenado. */
    private void fxSentencaFim(Condenado c, String motivo) {
        ServerPlayer jogador = nivel.m_7654_().m_6846_().m_11259_(c.id);
        fx("executor_sentenca_fim", c.em, (float) p.sentencaRaio, 1, 0,
                (jogador == null ? -1 : jogador.m_19879_()) + ";" + motivo);
        // A zero duration closes that player's sentence alert.
        if (jogador != null) alerta(jogador, ALERTA_SENTENCA, 0, COR_SENTENCA);
    }

    /**
     * Alerta de HUD para um jogador: {@code extra} é a chave do texto, {@code cor} a cor e
     * {@code duracaoMs} quanto dura ({@code 0} fecha).
     */
    private void alerta(ServerPlayer p, String chave, long ms, int cor) {
        try {
            com.dragonminez.champions.bosses.comum.BossFxVisao v =
                    new com.dragonminez.champions.bosses.comum.BossFxVisao();
            v.eventoId = ev.id;
            v.fx = "alerta";
            v.extra = chave;
            v.cor = cor;
            v.inicioMs = System.currentTimeMillis();
            v.duracaoMs = Math.max(0, ms);
            v.x = p.m_20185_();
            v.y = p.m_20186_();
            v.z = p.m_20189_();
            v.dim = corpo.m_9236_().m_46472_().m_135782_().toString();
            com.dragonminez.champions.bosses.rede.BossesRede.enviar(p, 3,
                    com.dragonminez.champions.bosses.rede.BossesRede.json(v));
        } catch (RuntimeException ignored) { /* alerta nunca quebra a luta */ }
    }
}
