/*
 * Runs one transformation's mechanic around a per-player splendor counter, clamped from 0 to a
 * configured maximum, whose value picks one of four bands by configurable thresholds; the band
 * changes damage dealt, speed and posture damage. Engine hooks (step, hit, got hit, defeat,
 * perfect defense, movement, DOM use) all feed ganhoOuPerda and mudar, which clamp the value and
 * fire the price lock when it reaches zero. aplicar then recomputes the band and pushes speed,
 * drain and guard factors to the engine, but only when they change. All mutable data lives in one
 * Estado per player, and ponte receives the grace, price and feat notifications. Each event passes
 * through ev, which adds its suffixes to the Contagens before emitting it.
 */
package com.dragonminez.champions.divino.racas2.frostdemon;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.MotivoFim;
import com.dragonminez.champions.divino.Movimento;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.PedidosDano;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.racas2.comum.Contagens;
import com.dragonminez.champions.divino.racas2.comum.CorrenteII;
import com.dragonminez.champions.divino.racas2.comum.MedidasII;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Mecanica da forma {@link FormaII#GOLDEN}: contador de <b>esplendor</b>
 * (0..max) com faixas Fosco/Dourado/Radiante/Aureo, que mudam o dano causado,
 * a velocidade e a postura. O DOM em toque abre o sorriso dourado (sem queda);
 * segurando, dispara o esplendor total em raios sobre os alvos na mira.
 *
 * <p>A graca ({@code brilho_roubado}) segura a forma do alvo por um tempo; o
 * preco ({@code ouro_apagado}) trava o esplendor ao zerar. Proezas contadas:
 * {@code brincar_com_a_presa} (esquivas fortes dentro de uma janela),
 * {@code raio_aureo} (derrotar com o raio em faixa AUREO) e
 * {@code aureo_no_chefe} (AUREO sustentado com chefe recente).
 */
public final class GoldenII implements
        MecanicaDivinaII<GoldenII.Estado>, CorrenteII<GoldenII.Estado>, MedidasII<GoldenII.Estado> {

    /**
     * raca() reads the race from this form constant.
     */
    public static final FormaII FORMA = FormaII.GOLDEN;

    // -- motivos de recusa ---------------------------------------------------
    public static final String R_PVP = "p2a_pvp";
    /**
     * Refusal reasons returned through ResultadoDom.recusado: R_PVP when the PvP flag for that DOM
     * action is off, R_SEM_ESPLENDOR when splendor is below domSegurar.minimo.
     */
    public static final String R_SEM_ESPLENDOR = "p2a_sem_esplendor";

    /** Identidades da graca e do preco repassadas a ponte. */
    public static final String GRACA = "brilho_roubado";
    /**
     * roubar and mudar pass string literals equal to these two constants to the bridge.
     */
    public static final String PRECO = "ouro_apagado";

    /** Proezas contadas.*/
    public static final String PROEZA_A = "brincar_com_a_presa";
    public static final String PROEZA_B = "raio_aureo";
    /**
     * proeza emits these as EV_PROEZA with index 0, 1 and 2, in the same order as proezas().
     */
    public static final String PROEZA_C = "aureo_no_chefe";

    /** Golpes exclusivos da forma. */
    public static final String GOLPE_DEDO = "dedo_da_morte";
    public static final String GOLPE_CHICOTE = "chicote_dourado";
    /** Propriedade da forma: a pose dourada (so na faixa Radiante ou acima). */
    public static final String PROPRIEDADE = "pose_dourada";
    /** Habilidade usada pelos raios do esplendor total. */
    public static final String ID_RAIO = "raio_da_morte";
    /**
     * Immutable list read by golpeLiberado and golpesExclusivos.
     */
    public static final List<String> GOLPES = List.of(GOLPE_DEDO, GOLPE_CHICOTE);

    // -- faixas do esplendor (indices) ---------------------------------------
    public static final int FOSCO = 0, DOURADO = 1, RADIANTE = 2, AUREO = 3;

    /** Indices do painel. */
    public static final int P_BITS = 3;
    /**
     * painel writes panel slots 0 to 2 directly as resource, max and degrau. Deadline slots are
     * written as 0 once their instant has passed.
     */
    public static final int P_APAGADO_ATE = 4;
    public static final int P_SORRISO_ATE = 5;
    public static final int P_FAIXA = 6;
    public static final int P_BRILHO_ATE = 7;
    public static final int P_POSE_ATE = 8;
    public static final int P_BITS2 = 9;
    public static final int P_TAXA = 10;
    /** Indices do visivel. */
    public static final int V_FAIXA = 3;
    /**
     * visivel writes slots 0 to 2 directly. Slots 5 and 6 are not written by this class.
     */
    public static final int V_POSE = 4;
    public static final int V_DEGRAU = 7;

    // -- eventos -------------------------------------------------------------
    public static final int EV_FAIXA = 100;
    /**
     * Codes passed to api.evento. medidas maps each one to the counted suffixes.
     */
    public static final int EV_GANHO = 101;
    public static final int EV_PERDA = 102;
    public static final int EV_SORRISO = 110;
    public static final int EV_TOTAL = 111;
    public static final int EV_BRILHO = 120;
    public static final int EV_APAGADO = 130;
    public static final int EV_APAGADO_FIM = 131;
    /**
     * proeza emits this code straight through api.evento, so it never reaches contagens, and
     * medidas has no case for it.
     */
    public static final int EV_PROEZA = 140;
    public static final int EV_POSE = 150;
    /** Motivo do EV_GANHO (id estavel). */
    public static final int G_ESQUIVA = 0, G_PUNIR = 1, G_CAUDA = 2;
    /**
     * These ids index the suffix array in comMotivo, so their order must match it: G_CAUDA = 2
     * gives "ganho_cauda".
     */
    public static final int G_RAIO = 3, G_PERTO = 4, G_POSE = 5;
    /** Motivo do EV_PERDA. */
    public static final int L_GOLPE = 0, L_REPETIR = 1, L_LONGE = 2;
    /** Limites padrao das proezas. */
    public static final int PROEZA_A_ESQUIVAS = 5;
    /**
     * Millisecond values that match the seconds defaults of the proezas.* keys in padroes.
     */
    public static final long PROEZA_A_JANELA_MS = 30_000L;
    public static final long PROEZA_C_MS = 20_000L;
    public static final long CHEFE_RECENTE_MS = 10_000L;

    /** Intervalo da checagem dos arredores. */
    public static final long CHECAGEM_MS = 1_000L;

    // -- tunaveis ------------------------------------------------------------
    static final String PZ_ESQUIVAS = "proezas.esquivas";
    /**
     * Keys read through api.numero. Keys ending in S are seconds and are multiplied by 1000 where
     * they are used.
     */
    static final String PZ_JANELA = "proezas.janelaS";
    static final String PZ_AUREO = "proezas.aureoS";
    static final String PZ_CHEFE = "proezas.chefeRecenteS";
    static final String MAX = "recurso.max";
    static final String INICIO = "recurso.inicio";
    static final String QUEDA = "recurso.quedaPorS";
    static final String ESQUIVA = "recurso.esquivaSemRevidar";
    static final String ESQUIVA_S = "recurso.esquivaJanelaS";
    static final String PUNIR = "recurso.punirErro";
    static final String CAUDA = "recurso.cauda";
    static final String RAIO = "recurso.raioDaMorteDerrota";
    static final String PERTO = "recurso.pertoDoMaiorPorS";
    static final String PERTO_BLOCOS = "recurso.pertoBlocos";
    static final String GOLPE = "recurso.golpe";
    static final String REPETIR = "recurso.repetir3";
    static final String REPETIR_VEZES = "recurso.repetirVezes";
    static final String LONGE = "recurso.longeDe12PorS";
    static final String LONGE_BLOCOS = "recurso.longeBlocos";
    static final String POSE_MS = "golpes.poseMs";
    static final String POSE_GANHO = "golpes.poseGanho";
    static final String F_DOURADO = "faixas.dourado";
    static final String F_RADIANTE = "faixas.radiante";
    static final String F_AUREO = "faixas.aureo";
    static final String F_FOSCO_DANO = "faixas.foscoDano";
    static final String F_RAD_VEL = "faixas.radianteVelocidade";
    static final String F_RAD_POSTURA = "faixas.radiantePostura";
    static final String F_AUREO_DANO = "faixas.aureoDano";
    static final String DOM_PAUSA = "dom.pausaS";
    static final String DOM_RECEBIDO = "dom.golpeRecebido";
    static final String DOM_RECARGA = "dom.recargaS";
    static final String SEG_MIN = "domSegurar.minimo";
    static final String SEG_ACIMA = "domSegurar.acimaDe";
    static final String SEG_RAIOS = "domSegurar.raios";
    static final String SEG_BASE = "domSegurar.base";
    static final String SEG_PONTO = "domSegurar.porPonto";
    static final String SEG_ALCANCE = "domSegurar.alcance";
    static final String SEG_LARGURA = "domSegurar.largura";
    static final String G_DURACAO = "graca.duracaoS";
    static final String G_DRENO = "graca.drenoMult";
    static final String G_MESMO = "graca.mesmoAlvoS";
    static final String P_TRAVA = "preco.travaS";
    static final String P_DRENO = "preco.drenoMult";
    static final String ALTO = "estadoAlto.esplendor";
    static final String DEIXA_NIVEL = "deixa.nivel";
    static final String DEIXA_LAPIDADA = "deixa.lapidada";
    static final String DEIXA_PVP = "deixa.pvpFracao";

    /**
     * Built once at class load and immutable.
     */
    private static final Map<String, DivinoConfig.Par> PADROES = padroes();

    /**
     * Never null: the constructor replaces null with PonteGolden.NADA, so calls on it need no null
     * check.
     */
    private final PonteGolden ponte;

    private static Map<String, DivinoConfig.Par> padroes() {
        Map<String, DivinoConfig.Par> p = new LinkedHashMap<>();
        p.put(MAX, new DivinoConfig.Par(100, 100));
        p.put(INICIO, new DivinoConfig.Par(60, 60));
        // Natural decay of 4 points per second of step time, paused while the smile lasts.
        p.put(QUEDA, new DivinoConfig.Par(4.0, 4.0));
        // Gains are positive. The negative values below (golpe, repetir, longe) become EV_PERDA in
        // ganhoOuPerda.
        p.put(ESQUIVA, new DivinoConfig.Par(10, 10));
        p.put(ESQUIVA_S, new DivinoConfig.Par(1.0, 1.0));
        p.put(PUNIR, new DivinoConfig.Par(6, 6));
        p.put(CAUDA, new DivinoConfig.Par(3, 3));
        p.put(RAIO, new DivinoConfig.Par(12, 12));
        p.put(PERTO, new DivinoConfig.Par(1.0, 1.0));
        p.put(PERTO_BLOCOS, new DivinoConfig.Par(3, 3));
        // A clean hit taken costs 12 points, for example 60 to 48, which drops the band from
        // Radiante to Dourado.
        p.put(GOLPE, new DivinoConfig.Par(-12, -12));
        p.put(REPETIR, new DivinoConfig.Par(-5, -5));
        p.put(REPETIR_VEZES, new DivinoConfig.Par(3, 3));
        p.put(LONGE, new DivinoConfig.Par(-2.0, -2.0));
        p.put(LONGE_BLOCOS, new DivinoConfig.Par(12, 12));
        p.put(POSE_MS, new DivinoConfig.Par(800, 800));
        p.put(POSE_GANHO, new DivinoConfig.Par(8, 8));
        // Band thresholds: with these defaults the starting value of 60 is exactly Radiante, and
        // 90 or more is Aureo.
        p.put(F_DOURADO, new DivinoConfig.Par(25, 25));
        p.put(F_RADIANTE, new DivinoConfig.Par(60, 60));
        p.put(F_AUREO, new DivinoConfig.Par(90, 90));
        p.put(F_FOSCO_DANO, new DivinoConfig.Par(-0.08, -0.08));
        p.put(F_RAD_VEL, new DivinoConfig.Par(0.08, 0.08));
        p.put(F_RAD_POSTURA, new DivinoConfig.Par(1.2, 1.2));
        p.put(F_AUREO_DANO, new DivinoConfig.Par(0.12, 0.06));
        p.put(DOM_PAUSA, new DivinoConfig.Par(5.0, 5.0));
        p.put(DOM_RECEBIDO, new DivinoConfig.Par(0.2, 0.1));
        p.put(DOM_RECARGA, new DivinoConfig.Par(16.0, 16.0));
        // Holding needs at least 40 splendor and leaves 25 behind, so at least 15 points are
        // spent.
        p.put(SEG_MIN, new DivinoConfig.Par(40, 40));
        p.put(SEG_ACIMA, new DivinoConfig.Par(25, 25));
        p.put(SEG_RAIOS, new DivinoConfig.Par(5, 5));
        p.put(SEG_BASE, new DivinoConfig.Par(0.15, 0.075));
        p.put(SEG_PONTO, new DivinoConfig.Par(0.004, 0.002));
        p.put(SEG_ALCANCE, new DivinoConfig.Par(16, 16));
        p.put(SEG_LARGURA, new DivinoConfig.Par(6, 6));
        p.put(G_DURACAO, new DivinoConfig.Par(3.0, 3.0));
        p.put(G_DRENO, new DivinoConfig.Par(2.0, 2.0));
        p.put(G_MESMO, new DivinoConfig.Par(20.0, 20.0));
        p.put(P_TRAVA, new DivinoConfig.Par(6.0, 6.0));
        p.put(P_DRENO, new DivinoConfig.Par(2.0, 2.0));
        p.put(ALTO, new DivinoConfig.Par(60, 60));
        p.put(DEIXA_NIVEL, new DivinoConfig.Par(10, 10));
        p.put(DEIXA_LAPIDADA, new DivinoConfig.Par(15, 15));
        p.put(DEIXA_PVP, new DivinoConfig.Par(0.5, 0.5));
        // Adds "dom.pvpAtivo", "domSegurar.pvpAtivo", "graca.pvpAtivo" and "preco.pvpAtivo".
        // pvpAtivo reads them as enabled when they are above 0.
        for (String m : List.of("dom", "domSegurar", "graca", "preco")) {
            p.put(m + ".pvpAtivo", new DivinoConfig.Par(1, 1));
        }
        p.put(PZ_ESQUIVAS, new DivinoConfig.Par(5, 5));
        p.put(PZ_JANELA, new DivinoConfig.Par(30, 30));
        p.put(PZ_AUREO, new DivinoConfig.Par(20, 20));
        p.put(PZ_CHEFE, new DivinoConfig.Par(10, 10));
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified.
        return Map.copyOf(p);
    }

    /**
     * Per-player mutable state. Every instant is in api.agoraMs milliseconds, and a *Ate field of
     * 0 or in the past means that effect is off.
     */
    public static final class Estado {
        /** Contagens dos eventos desta forma. */
        public final Contagens contagens = new Contagens();
        /** Esplendor 0..max. */
        public double esplendor;
        /**
         * Cut from api.lapidacao to the range 0..3 on creation, transformation and restore.
         */
        public int degrau;
        /** Faixa atual (FOSCO..AUREO); -1 = ainda nao avaliada. */
        public int faixa = -1;
        /** Sorriso dourado ate este instante: sem queda natural. */
        public long sorrisoAte;
        /** Ouro apagado (preco) ate este instante. */
        public long apagadoAte;
        /** Pose dourada ligada enquanto > agora. */
        public long poseAte;
        /**
         * End of the current grace hold. It is only shown on the panel.
         */
        public long brilhoAte;
        /**
         * posePedida is set by the engine overload of aoGolpeExclusivo and used on the next step.
         * sorrisoArmado is cleared by the first clean hit taken or when the smile expires.
         */
        public boolean posePedida, sorrisoArmado;
        public boolean poseAcertada;
        /** O preco so dispara ao zerar depois de ter havido esplendor. */
        public boolean zeroArmado = true;
        /** Janela aberta de esquiva (fecha limpa se nao houver revide). */
        public long esquivaAte;
        /**
         * Null when the window was opened by a micro-dash. A null attacker lets a combo on any
         * target count as the punish.
         */
        public UUID esquivaDe;
        /** Proxima checagem dos arredores. */
        public long proximaChecagemMs;
        /** Ultimo golpe limpo recebido. */
        public long ultimoGolpeRecebidoMs = Long.MIN_VALUE / 2;
        /** Ultimo contato com chefe (acertado ou atacante). */
        public long ultimoChefeMs = Long.MIN_VALUE / 2;
        /** Quando a faixa corrente virou AUREO. */
        public long aureoDesde;
        /** A proeza C ja pagou nesta passagem pelo AUREO. */
        public boolean proezaCPaga;
        /**
         * Last repeated-action key, "h:<skill>" or "t:<type>". The empty default matches no real
         * key.
         */
        public String ultimaAcao = "";
        /**
         * Count of identical consecutive actions, reset to 0 when the penalty fires.
         */
        public int repeticoes;
        /** Alvo &rarr; instante (ms) do ultimo roubo. */
        public final Map<UUID, Long> roubos = new LinkedHashMap<>();
        /** Instantes das esquivas fortes recentes. */
        public final Deque<Long> esquivasFortes = new ArrayDeque<>();
        /** Ultimo golpe entregue por alvo ({raio?, ms}). */
        public final Map<UUID, long[]> ultimoGolpe = new LinkedHashMap<>();
        /** Taxa corrente do esplendor por segundo (0 ou queda negativa). */
        double taxa;
        /** Pedidos ja empurrados ao motor (pedir so muda). */
        double guardaPedida = Double.NaN;
        /**
         * Speed and drain factors computed by aplicar are never below 1, so -1 forces the first
         * send.
         */
        double velPedida = -1.0;
        double drenoPedido = -1.0;
    }

    /**
     * Default constructor with the no-op bridge.
     */
    public GoldenII() {
        this(PonteGolden.NADA);
    }

    public GoldenII(PonteGolden ponte) {
        this.ponte = ponte == null ? PonteGolden.NADA : ponte;
    }

    @Override
    public RacaDivina raca() {
        return FORMA.raca;
    }

    @Override
    public int esquemaPainel() {
        return 2;
    }

    @Override
    public Map<String, DivinoConfig.Par> numerosPadrao() {
        return PADROES;
    }

    @Override
    public List<String> proezas() {
        // Order matches the motive index proeza emits: A = 0, B = 1, C = 2.
        return List.of(PROEZA_A, PROEZA_B, PROEZA_C);
    }

    // -------------------------------------------------------------- ciclo
    @Override
    public Estado novoEstado(ContextoDivino api) {
        Estado e = new Estado();
        // Same clamp as aoTransformar and aoRestaurar: a lapidacao of 5 gives degrau 3.
        e.degrau = Math.max(0, Math.min(3, api.lapidacao()));
        // Starting value cut to 0..max. With defaults this is 60 within 0..100. faixa stays -1
        // until aplicar first runs.
        e.esplendor = Math.max(0, Math.min(max(api), api.numero(INICIO)));
        // The first surroundings check runs one second after creation.
        e.proximaChecagemMs = api.agoraMs() + CHECAGEM_MS;
        return e;
    }

    @Override
    public void aoTransformar(ContextoDivino api, Estado e) {
        // aplicar sets the band for the first time here without emitting EV_FAIXA, because faixa
        // is still -1.
        e.degrau = Math.max(0, Math.min(3, api.lapidacao()));
        aplicar(api, e);
    }

    @Override
    public void aoPasso(ContextoDivino api, Estado e, long avancoMs) {
        long agora = api.agoraMs();
        // Step length is cut to 0..60 s. For example, avancoMs 250 gives 0.25 s, and with the
        // default decay that removes 1 point.
        double seg = Math.max(0, Math.min(60_000L, avancoMs)) / 1000.0;

        // expiracoes
        if (e.apagadoAte > 0 && agora >= e.apagadoAte) {
            e.apagadoAte = 0;
            ev(api, e, EV_APAGADO_FIM, 0, 0);
        }
        // When the smile ends, the damage-received contribution is disarmed too.
        if (e.sorrisoAte > 0 && agora >= e.sorrisoAte) {
            e.sorrisoAte = 0;
            e.sorrisoArmado = false;
        }
        // a pose pedida pelo golpe exclusivo liga neste passo
        if (e.posePedida) {
            e.posePedida = false;
            aoGolpeExclusivo(api, e, PROPRIEDADE, null, false);
        }
        // fimPose decides whether the ended pose pays splendor.
        if (e.poseAte > 0 && agora >= e.poseAte) {
            fimPose(api, e);
        }
        // A window that runs out without being closed by a hit counts as a clean dodge.
        if (e.esquivaAte > 0 && agora >= e.esquivaAte) {
            esquivaLimpa(api, e, agora);
        }

        // queda natural (parada durante o sorriso)
        double gasto = e.sorrisoAte > agora ? 0 : Math.max(0, api.numero(QUEDA));
        if (gasto > 0 && seg > 0) {
            mudar(api, e, -gasto * seg, -1);
        }

        // a cada 1 s: arredores (perto do maior / longe de todos), no maximo 8 por passo
        if (agora >= e.proximaChecagemMs) {
            int passos = 0;
            while (agora >= e.proximaChecagemMs && passos++ < 8) {
                checarArredores(api, e, e.proximaChecagemMs);
                e.proximaChecagemMs += CHECAGEM_MS;
            }
            if (agora >= e.proximaChecagemMs) {
                e.proximaChecagemMs = agora + CHECAGEM_MS;
            }
        }
        // proezaC reads the band set by the previous aplicar. The change caused by this step's
        // decay only counts from the next step.
        proezaC(api, e, agora);
        aplicar(api, e);
    }

    private void checarArredores(ContextoDivino api, Estado e, long agora) {
        // Without the LEITURAS hook, neither gain nor loss happens.
        if (!api.tem(ContextoDivino.Gancho.LEITURAS)) {
            return; // sem leitura o arredor nao se conta
        }
        ContextoDivino.Posicao minha = api.posicao();
        // The radius is longeBlocos, at least 1 block, and at most 8 opponents are read.
        double raio = Math.max(1.0, api.numero(LONGE_BLOCOS));
        List<ContextoDivino.AlvoVisto> perto = api.oponentesPerto(minha, raio, 8);
        if (perto.isEmpty()) {
            // With no opponent within 12 blocks (default), each one-second check costs 2 points.
            ganhoOuPerda(api, e, api.numero(LONGE), L_LONGE);
            return;
        }
        // golpe recebido no ultimo segundo anula o ganho de "perto do maior"
        if (agora - e.ultimoGolpeRecebidoMs < CHECAGEM_MS) {
            return;
        }
        double blocos = api.numero(PERTO_BLOCOS);
        // Squared distances avoid a square root. 3 blocks gives r2 = 9.
        double r2 = blocos * blocos;
        for (ContextoDivino.AlvoVisto a : perto) {
            // If either position is missing, the opponent is treated as close.
            boolean longe = minha != null && a.posicao() != null
                    && a.posicao().distancia2(minha) > r2;
            // The first close opponent with a power ratio above 1 pays the gain once per check.
            if (!longe && ponte.razaoPoder(api, a.id()) > 1.0) {
                ganhoOuPerda(api, e, api.numero(PERTO), G_PERTO);
                return;
            }
        }
    }

    private void proezaC(ContextoDivino api, Estado e, long agora) {
        // Leaving Aureo clears the paid flag, so each new stay in Aureo can pay feat C once.
        if (e.faixa != AUREO) {
            e.proezaCPaga = false;
            return;
        }
        // Pays when the last boss contact was at most 10 s ago and Aureo has been held at least 20
        // s (defaults). Both differences are safe from overflow thanks to the MIN_VALUE/2 start.
        if (!e.proezaCPaga
                && agora - e.ultimoChefeMs <= ms(api, PZ_CHEFE)
                && agora - e.aureoDesde >= ms(api, PZ_AUREO)) {
            e.proezaCPaga = true;
            proeza(api, 2, PROEZA_C, null);
        }
    }

    // ------------------------------------------------------ esquiva / punir
    @Override
    public void aoDefesaPerfeita(ContextoDivino api, Estado e, TipoDefesa defesa, UUID atacante) {
        // A parry opens no window. Every other perfect defense does, keyed to the attacker.
        if (defesa == TipoDefesa.PARRY) {
            return;
        }
        abrirEsquiva(api, e, atacante);
    }

    @Override
    public void aoMover(ContextoDivino api, Estado e, Movimento movimento) {
        // o micro-dash perfeito so abre a janela se nenhuma estiver aberta
        if (movimento == Movimento.MICRO_DASH_PERFEITO && e.esquivaAte <= api.agoraMs()) {
            abrirEsquiva(api, e, null);
        }
    }

    @Override
    public void aoReacaoAlvo(ContextoDivino api, Estado e, GanchosII.ReacaoAlvo reacaoAlvo) {
        // golpe errado do alvo conta como esquiva
        if (reacaoAlvo != null && reacaoAlvo.reacao() == GanchosII.Reacao.GOLPE_ERROU) {
            abrirEsquiva(api, e, reacaoAlvo.alvo());
        }
    }

    private void abrirEsquiva(ContextoDivino api, Estado e, UUID atacante) {
        // The window lasts at least 100 ms, 1000 ms with the default 1.0 s. Reopening replaces
        // both the deadline and the attacker.
        e.esquivaAte = api.agoraMs() + Math.max(100, Math.round(api.numero(ESQUIVA_S) * 1000));
        e.esquivaDe = atacante;
    }

    /** A janela fechou sem revide = esquiva limpa. */
    private void esquivaLimpa(ContextoDivino api, Estado e, long agora) {
        // The attacker is read before the fields are cleared, because the feat check below needs
        // it.
        UUID de = e.esquivaDe;
        e.esquivaAte = 0;
        e.esquivaDe = null;
        // Every clean dodge pays the dodge gain (10 by default), whoever the attacker was.
        ganhoOuPerda(api, e, api.numero(ESQUIVA), G_ESQUIVA);
        // PROEZA A: esquivas de oponente mais forte dentro da janela
        if (de != null && ponte.razaoPoder(api, de) > 1.0) {
            e.esquivasFortes.addLast(agora);
            // Drops strong dodges older than the window. Example with a 30 s window: dodges at 0,
            // 5, 10, 15 and 20 s pay feat A on the fifth. A dodge at 31 s would first drop the one
            // at 0.
            while (!e.esquivasFortes.isEmpty()
                    && agora - e.esquivasFortes.peekFirst() > ms(api, PZ_JANELA)) {
                e.esquivasFortes.pollFirst();
            }
            if (e.esquivasFortes.size() >= vezesDe(api, PZ_ESQUIVAS)) {
                // The deque is emptied on payment, so the next feat needs a full new set.
                e.esquivasFortes.clear();
                proeza(api, 0, PROEZA_A, de);
            }
        }
    }

    // ------------------------------------------------------------- ao_acertar
    @Override
    public void aoAcertar(ContextoDivino api, Estado e, GolpeDivino hit) {
        if (hit == null) {
            return;
        }
        long agora = api.agoraMs();
        // Boss contact is recorded on every hit, mechanic or not.
        if (hit.chefe()) {
            e.ultimoChefeMs = agora;
        }
        if (hit.alvo() != null) {
            // Stores {1 if the skill is a beam, time} per target for aoDerrotar. Re-putting an
            // existing key keeps its insertion place, so eviction removes the earliest
            // first-inserted target beyond 8.
            e.ultimoGolpe.put(hit.alvo(), new long[]{ehRaio(hit.habilidade()) ? 1 : 0, agora});
            while (e.ultimoGolpe.size() > 8) {
                var it = e.ultimoGolpe.keySet().iterator();
                it.next();
                it.remove();
            }
        }
        // Hits produced by the mechanic skip dodge, tail and repetition handling.
        if (!hit.daMecanica()) {
            // qualquer acerto fecha a janela de esquiva; so o combo no atacante pune
            if (e.esquivaAte > agora) {
                // Any hit closes an open window, so it can no longer end as a clean dodge. Only a
                // combo on the recorded attacker, or on anyone when no attacker was recorded, pays
                // the punish gain.
                boolean deOcasiaoNoPos = hit.tipo() == TipoGolpe.COMBO
                        && (e.esquivaDe == null || e.esquivaDe.equals(hit.alvo()));
                e.esquivaAte = 0;
                e.esquivaDe = null;
                if (deOcasiaoNoPos) {
                    ganhoOuPerda(api, e, api.numero(PUNIR), G_PUNIR);
                    // In Aureo, the punish also tries the grace on the hit target.
                    if (e.faixa == AUREO) {
                        roubar(api, e, hit.alvo(), true);
                    }
                }
            }
            // Tail skills, including chicote_dourado, add 3 points per hit.
            if (cauda(hit.habilidade())) {
                ganhoOuPerda(api, e, api.numero(CAUDA), G_CAUDA);
            }
            acao(api, e, hit);
        }
    }

    private void acao(ContextoDivino api, Estado e, GolpeDivino hit) {
        // The key comes from the skill id when present, otherwise from the hit type. A plain combo
        // with no skill gives an empty key and is ignored, so it neither counts nor breaks a
        // streak.
        String chave = !hit.habilidade().isBlank() ? "h:" + hit.habilidade()
                : hit.tipo() == TipoGolpe.COMBO ? "" : "t:" + hit.tipo().name();
        if (chave.isEmpty()) {
            return;
        }
        if (chave.equals(e.ultimaAcao)) {
            e.repeticoes++;
        } else {
            e.ultimaAcao = chave;
            e.repeticoes = 1;
        }
        // The threshold is at least 2. With the default 3 and the counter reset to 0, every third
        // identical action in a row costs 5 points: hits 3, 6, 9 and so on.
        if (e.repeticoes >= Math.max(2, (int) Math.round(api.numero(REPETIR_VEZES)))) {
            e.repeticoes = 0;
            ganhoOuPerda(api, e, api.numero(REPETIR), L_REPETIR);
        }
    }

    static boolean ehRaio(String hab) {
        if (hab == null || hab.isBlank()) {
            return false;
        }
        // Case-insensitive substring match with Locale.ROOT, so the form's own dedo_da_morte also
        // counts as a beam.
        String h = hab.toLowerCase(Locale.ROOT);
        return h.contains(ID_RAIO) || h.contains("dedo_da_morte") || h.contains("deathbeam")
                || h.contains("death_beam");
    }

    static boolean cauda(String hab) {
        if (hab == null || hab.isBlank()) {
            return false;
        }
        // Same style of match, also covering the form's chicote_dourado.
        String h = hab.toLowerCase(Locale.ROOT);
        return h.contains("chicote_dourado") || h.contains("cauda") || h.contains("tail");
    }

    /** Derrota ate 1,5 s depois de um golpe de raio no mesmo alvo alimenta o
     *  esplendor; em AUREO ainda paga a proeza B. */
    @Override
    public void aoDerrotar(ContextoDivino api, Estado e, UUID alvo) {
        // Removing the entry means one defeat uses up the record. The kill counts only if the last
        // hit on that target was a beam at most 1500 ms earlier.
        long[] linha = alvo == null ? null : e.ultimoGolpe.remove(alvo);
        if (linha == null || linha[0] != 1 || api.agoraMs() - linha[1] > 1500L) {
            return;
        }
        // Read as the band stood at the kill. The gain below does not recompute faixa, since only
        // aplicar does.
        boolean aureo = e.faixa == AUREO;
        ganhoOuPerda(api, e, api.numero(RAIO), G_RAIO);
        if (aureo) {
            proeza(api, 1, PROEZA_B, alvo);
        }
    }

    @Override
    public void aoApanhar(ContextoDivino api, Estado e, GolpeDivino hit) {
        if (hit == null) {
            return;
        }
        long agora = api.agoraMs();
        // Boss contact is recorded even for hits that are not clean.
        if (hit.chefe()) {
            e.ultimoChefeMs = agora;
        }
        if (!hit.limpo()) {
            return;
        }
        // The time stamp blocks the nearness gain for the next check interval.
        e.ultimoGolpeRecebidoMs = agora;
        if (e.poseAte > agora) {
            // A clean hit during the pose marks it, so fimPose pays nothing.
            e.poseAcertada = true;
        }
        // The first clean hit disarms the smile's damage contribution. The decay pause lasts until
        // sorrisoAte.
        e.sorrisoArmado = false;
        ganhoOuPerda(api, e, api.numero(GOLPE), L_GOLPE);
    }

    // -------------------------------------------------------------- dano
    /** Dano recebido durante o sorriso armado (ate o primeiro golpe limpo). */
    @Override
    public void contribuirRecebido(ContextoDivino api, Estado e, GolpeDivino hit, PedidosDano v) {
        // Needs an armed smile that has not expired yet.
        if (hit == null || !e.sorrisoArmado || e.sorrisoAte <= api.agoraMs()) {
            return;
        }
        double r = api.numero(DOM_RECEBIDO);
        if (r > 0) {
            // Passes the configured fraction (0.2 by default) under the tag sorriso_dourado.
            // PedidosDano decides how it is applied.
            v.recebido(r, "sorriso_dourado");
        }
    }

    @Override
    public void contribuirCausado(ContextoDivino api, Estado e, GolpeDivino hit, PedidosDano v) {
        if (hit == null || hit.daMecanica()) {
            return;
        }
        // Only Fosco (-0.08) and Aureo (+0.12) contribute by default. Dourado, Radiante and the
        // unevaluated -1 give 0 and add nothing.
        double fracao = danoDaFaixa(api, e.faixa);
        if (fracao != 0) {
            v.causado(fracao, "esplendor");
        }
    }

    private double danoDaFaixa(ContextoDivino api, int faixa) {
        if (faixa == FOSCO) {
            return api.numero(F_FOSCO_DANO);
        }
        if (faixa == AUREO) {
            return api.numero(F_AUREO_DANO);
        }
        return 0;
    }

    /** Golpes basicos (combo/outro) quebram mais postura a partir do Radiante. */
    @Override
    public double fatorPostura(ContextoDivino api, Estado e, GolpeDivino hit) {
        boolean basico = hit != null && !hit.daMecanica()
                && (hit.tipo() == TipoGolpe.COMBO || hit.tipo() == TipoGolpe.OUTRO);
        // Basic hits at Radiante or higher use the posture factor, at least 1.0 and 1.2 by
        // default. Everything else uses 1.
        return basico && e.faixa >= RADIANTE ? Math.max(1.0, api.numero(F_RAD_POSTURA)) : 1;
    }

    @Override
    public void aoQuebrarPostura(ContextoDivino api, Estado e, UUID vitima) {
        // The grace on posture break is tried only if the bridge reports that the victim is
        // transformed.
        if (vitima != null && ponte.transformado(api, vitima)) {
            roubar(api, e, vitima, false);
        }
    }

    /** Graca: segura a forma do alvo por um tempo, no maximo uma vez por
     *  alvo dentro do intervalo configurado. */
    private void roubar(ContextoDivino api, Estado e, UUID vitima, boolean punido) {
        // Needs the grace kit item, the grace PvP flag when in PvP, and the FORMA_DO_ALVO hook.
        if (vitima == null || !ativa(api, ItemKit.GRACA, "graca") || !api.tem(
            ContextoDivino.Gancho.FORMA_DO_ALVO)) {
            return;
        }
        long agora = api.agoraMs();
        Long ultimo = e.roubos.get(vitima);
        // Per-target cooldown: with the default 20 s, a second steal on the same target within 20
        // 000 ms does nothing.
        if (ultimo != null && agora - ultimo < Math.round(api.numero(G_MESMO) * 1000)) {
            return;
        }
        long duracao = Math.round(api.numero(G_DURACAO) * 1000);
        // A non-empty result from segurarFormaDoAlvo is treated as a refusal: nothing is recorded
        // and no event is sent. The drain multiplier passed is at least 1.
        if (!api.segurarFormaDoAlvo(vitima, duracao,
                Math.max(1.0, api.numero(G_DRENO))).isEmpty()) {
            return;
        }
        e.roubos.put(vitima, agora);
        // Keeps at most 16 targets, dropping the earliest inserted.
        while (e.roubos.size() > 16) {
            var it = e.roubos.keySet().iterator();
            it.next();
            it.remove();
        }
        e.brilhoAte = agora + duracao;
        // The event value is the hold length in ms. The motive is 1 when the steal came from a
        // punish, 0 from a posture break.
        ev(api, e, EV_BRILHO, (int) duracao, punido ? 1 : 0);
        ponte.graca(api, "brilho_roubado", vitima);
    }

    // ------------------------------------------------------------------- DOM
    /** So o toque respeita a recarga; segurar nao. */
    @Override
    public boolean domRespeitaRecarga(Estado e, DomEntrada.Acao acao) {
        // Only the tap goes through the recharge. The hold has its own gates in esplendorTotal and
        // returns a recharge of 0.
        return acao == DomEntrada.Acao.TOQUE;
    }

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino api, Estado e, DomEntrada.Acao acao, int slot) {
        long agora = api.agoraMs();
        // Hold goes to esplendorTotal, and every other action is treated as a tap.
        if (acao == DomEntrada.Acao.SEGURAR) { // segurar = esplendor total
            return esplendorTotal(api, e, agora);
        }
        // toque = sorriso dourado
        if (!pvpAtivo(api, "dom")) {
            return ResultadoDom.recusado(R_PVP);
        }
        // The tap needs no splendor or kit level. It pauses decay for 5 s by default and arms the
        // damage contribution.
        e.sorrisoAte = agora + Math.round(api.numero(DOM_PAUSA) * 1000);
        e.sorrisoArmado = true;
        ev(api, e, EV_SORRISO, (int) (e.sorrisoAte - agora), 0);
        // aplicar sets taxa to 0 right away, so the panel shows the pause.
        aplicar(api, e);
        // Recharge in ms: 16.0 s gives 16 000.
        return ResultadoDom.usado(Math.round(api.numero(DOM_RECARGA) * 1000));
    }

    /** Esplendor total (kit nivel 2+): gasta o esplendor acima do limiar em
     *  raios sobre os alvos na mira. */
    private ResultadoDom esplendorTotal(ContextoDivino api, Estado e, long agora) {
        // Refusals are checked in order: kit level, PvP flag, minimum splendor, then targets.
        // Every refusal leaves splendor untouched.
        if (api.nivelKit() < 2) {
            return ResultadoDom.recusado("maestria");
        }
        if (!pvpAtivo(api, "domSegurar")) {
            return ResultadoDom.recusado(R_PVP);
        }
        if (e.esplendor < api.numero(SEG_MIN)) {
            return ResultadoDom.recusado(R_SEM_ESPLENDOR);
        }
        double minimo = api.numero(SEG_ACIMA);
        // Spends the whole points above the floor. Example: 73.6 with floor 25 gives floor(48.6) =
        // 48.
        double gasto = Math.max(0, Math.floor(e.esplendor - minimo));
        List<ContextoDivino.AlvoVisto> mira = api.alvosNaMira(
                api.numero(SEG_ALCANCE), api.numero(SEG_LARGURA),
                Math.max(1, (int) Math.round(api.numero(SEG_RAIOS))));
        if (mira.isEmpty()) {
            return ResultadoDom.recusado("sem_alvo");
        }
        // Power grows with the points spent. With 48 spent, it is 0.15 + 0.004 × 48 = 0.342 for
        // each beam.
        double poder = api.numero(SEG_BASE) + api.numero(SEG_PONTO) * gasto;
        int acertos = 0;
        for (ContextoDivino.AlvoVisto a : mira) {
            // Each beam is sent with the beam skill id, so ehRaio recognizes it and a defeat
            // within 1.5 s can pay the beam gain.
            if (api.golpear(a.id(), poder, TipoGolpe.KI, ID_RAIO)) {
                acertos++;
            }
        }
        // Set directly, without mudar, so no gain or loss event and no price check happen here.
        e.esplendor = minimo;
        ev(api, e, EV_TOTAL, (int) gasto, acertos);
        aplicar(api, e);
        return ResultadoDom.usado(0);
    }

    // ---------------------------------------------------------------- golpes
    /** Liga a pose dourada se a propriedade estiver ativa e nao houver pose em curso. */
    public void aoGolpeExclusivo(ContextoDivino api, Estado e, String id, UUID alvo, boolean cargaTotal) {
        // Starts only for the property id, at Radiante or higher, and when no pose is already
        // running.
        if (!PROPRIEDADE.equals(id) || !propriedadeAtiva(api, e) || e.poseAte > api.agoraMs()) {
            return;
        }
        // The pose lasts at least 100 ms, 800 ms by default. During it aplicar caps speed at 1 and
        // turns the guard off.
        e.poseAte = api.agoraMs() + Math.max(100, Math.round(api.numero(POSE_MS)));
        e.poseAcertada = false;
        // Value 1 is counted as "pose".
        ev(api, e, EV_POSE, 1, 0);
        aplicar(api, e);
    }

    /** Pose que termina sem levar golpe limpo rende esplendor. */
    private void fimPose(ContextoDivino api, Estado e) {
        // Value 0 is counted as "pose_acertada". Value 2, "pose_limpa", also pays the pose gain (8
        // by default).
        e.poseAte = 0;
        if (e.poseAcertada) {
            ev(api, e, EV_POSE, 0, 0);
        } else {
            ganhoOuPerda(api, e, api.numero(POSE_GANHO), G_POSE);
            ev(api, e, EV_POSE, 2, 0);
        }
    }

    public boolean golpeLiberado(ContextoDivino api, Estado e, String id) {
        // A membership check only. The state and context are not read.
        return GOLPES.contains(id);
    }

    /** A propriedade fica ativa a partir da faixa Radiante. */
    public boolean propriedadeAtiva(ContextoDivino api, Estado e) {
        // Also false while faixa is still -1.
        return e.faixa >= RADIANTE;
    }

    @Override
    public List<String> golpesExclusivos() {
        return GOLPES;
    }

    @Override
    public String propriedade() {
        return PROPRIEDADE;
    }

    @Override
    public void aoGolpeExclusivo(Estado e, String id, UUID alvo, boolean cargaTotal,
                                 double poder, long agoraMs) {
        // This overload has no context, so it only queues the pose for the next aoPasso.
        if (e != null && PROPRIEDADE.equals(id)) {
            e.posePedida = true; // a pose liga no proximo passo
        }
    }

    // ------------------------------------------------------------ ganho / perda
    private void ganhoOuPerda(ContextoDivino api, Estado e, double delta, int motivo) {
        // A zero delta, for example a key configured to 0, emits nothing.
        if (delta == 0) {
            return;
        }
        double antes = e.esplendor;
        mudar(api, e, delta, motivo);
        // Events report the rounded change that actually happened after clamping. Example: 95 + 10
        // with max 100 emits EV_GANHO 5. A blocked gain during the price lock, or a change that
        // rounds to 0, emits nothing.
        int movido = (int) Math.round(e.esplendor - antes);
        if (movido > 0) {
            ev(api, e, EV_GANHO, movido, motivo); // so o que mexeu
        } else if (movido < 0) {
            ev(api, e, EV_PERDA, -movido, motivo);
        }
    }

    /** Aplica a variacao; ao zerar (com o gatilho armado) dispara o preco. */
    private void mudar(ContextoDivino api, Estado e, double delta, int motivo) {
        long agora = api.agoraMs();
        // During the price lock, gains are ignored but losses still apply.
        if (delta > 0 && e.apagadoAte > agora) {
            return; // apagado nao recarrega
        }
        e.esplendor = Math.max(0, Math.min(max(api), e.esplendor + delta));
        // Any positive value re-arms the trigger, so the price fires once for each time the value
        // reaches zero.
        if (e.esplendor > 0) {
            e.zeroArmado = true;
            return;
        }
        // The trigger is disarmed even if the lock length is 0. Further losses at zero do nothing
        // until the value goes positive again.
        if (e.zeroArmado && ativa(api, ItemKit.PRECO, "preco")) {
            e.zeroArmado = false;
            long dur = Math.round(api.numero(P_TRAVA) * 1000);
            if (dur > 0) {
                // The lock starts at 6 s by default. aplicar then forces Fosco and the raised
                // drain until it ends.
                e.apagadoAte = agora + dur;
                ev(api, e, EV_APAGADO, (int) dur, 0);
                ponte.preco(api, "ouro_apagado");
            }
        }
    }

    // ----------------------------------------------------------------- estado
    public int max(ContextoDivino api) {
        // Rounded, and never below 1.
        return Math.max(1, (int) Math.round(api.numero(MAX)));
    }

    public int faixa(ContextoDivino api, double esplendor) {
        // Checks from the highest threshold down. With 25/60/90, 89.9 gives Radiante and 24.9
        // gives Fosco.
        if (esplendor >= api.numero(F_AUREO)) {
            return AUREO;
        }
        if (esplendor >= api.numero(F_RADIANTE)) {
            return RADIANTE;
        }
        if (esplendor >= api.numero(F_DOURADO)) {
            return DOURADO;
        }
        return FOSCO;
    }

    private void aplicar(ContextoDivino api, Estado e) {
        long agora = api.agoraMs();
        // apagado forca a faixa fosca
        int nova = e.apagadoAte > agora ? FOSCO : faixa(api, e.esplendor);
        if (nova != e.faixa) {
            if (nova == AUREO) {
                // Resets the Aureo timer used by proezaC on every entry into Aureo.
                e.aureoDesde = agora; // cronometro do proezaC
            }
            if (e.faixa >= FOSCO) { // a primeira avaliacao nao gera evento
                // The event value is the new band and the motive is the old one. Moving from -1 is
                // silent.
                ev(api, e, EV_FAIXA, nova, e.faixa);
            }
            e.faixa = nova;
        }
        // velocidade extra a partir do Radiante, cortada durante a pose
        double vel = nova >= RADIANTE ? 1.0 + Math.max(0, api.numero(F_RAD_VEL)) : 1.0;
        if (e.poseAte > agora) {
            vel = Math.min(vel, 1.0);
        }
        // Each engine request is sent only when its value differs from the cached one.
        // esquecerEfeitos clears the caches to force a resend.
        if (vel != e.velPedida) {
            api.fatorVelocidade(vel);
            e.velPedida = vel;
        }
        // dreno maior enquanto apagado
        double dreno = e.apagadoAte > agora ? Math.max(1.0, api.numero(P_DRENO)) : 1.0;
        if (dreno != e.drenoPedido) {
            api.fatorDreno(dreno);
            e.drenoPedido = dreno;
        }
        // a guarda fica desligada enquanto a pose durar
        boolean poseValida = e.poseAte > agora;
        // The guard is stored as 1.0 or 0.0 so it can share the NaN-based cache.
        double guarda = poseValida ? 1.0 : 0.0;
        if (guarda != e.guardaPedida) {
            api.guardaDesligada(poseValida);
            e.guardaPedida = guarda;
        }
        // Per-second rate for the panel. It uses the same smile condition as the decay in aoPasso.
        e.taxa = e.sorrisoAte > agora ? 0 : -Math.max(0, api.numero(QUEDA));
    }

    public static final List<String> VALORES
        = List.of("esplendor",
            "faixa",
            "esquivas_fortes");
    /**
     * Suffixes that medidas can produce, including each ganho_/perda_ motive.
     */
    public static final List<String> EVENTOS = List.of(
            "faixa", "ganho", "ganho_esquiva", "ganho_punir", "ganho_cauda", "ganho_raio",
            "ganho_perto", "ganho_pose", "perda", "perda_golpe", "perda_repetir", "perda_longe",
            "sorriso", "esplendor_total", "brilho_roubado", "ouro_apagado", "ouro_apagado_fim",
            "pose", "pose_limpa", "pose_acertada");

    @Override
    public List<String> valores() {
        return VALORES;
    }

    @Override
    public List<String> eventos() {
        return EVENTOS;
    }

    @Override
    public double valor(Estado e, String sufixo) {
        if (e == null || sufixo == null) {
            return Double.NaN;
        }
        return switch (sufixo) {
            case "esplendor" -> e.esplendor;
            // The unevaluated -1 is reported as 0.
            case "faixa" -> Math.max(0, e.faixa);
            case "esquivas_fortes" -> e.esquivasFortes.size();
            default -> Double.NaN;
        };
    }

    @Override
    public Contagens contagens(Estado e) {
        // Null state gives null counts.
        return e == null ? null : e.contagens;
    }

    /** Sufixos contados por evento; a queda natural nao e contada. */
    public static List<String> medidas(int evento, int valorEvento, int motivo) {
        // Gains and losses are counted under the root and under the motive suffix. Decay emits
        // nothing, so it is never counted.
        return switch (evento) {
            case EV_FAIXA -> List.of("faixa");
            case EV_GANHO -> comMotivo("ganho", motivo, "esquiva", "punir", "cauda", "raio",
                    "perto", "pose");
            case EV_PERDA -> comMotivo("perda", motivo, "golpe", "repetir", "longe");
            case EV_SORRISO -> List.of("sorriso");
            case EV_TOTAL -> List.of("esplendor_total");
            case EV_BRILHO -> List.of("brilho_roubado");
            case EV_APAGADO -> List.of("ouro_apagado");
            case EV_APAGADO_FIM -> List.of("ouro_apagado_fim");
            case EV_POSE -> List.of(valorEvento == 1 ? "pose"
                    : valorEvento == 2 ? "pose_limpa" : "pose_acertada");
            default -> List.of();
        };
    }

    private static List<String> comMotivo(String raiz, int i, String... caudas) {
        // Example: root "ganho" with motive 2 gives ["ganho", "ganho_cauda"]. Out-of-range motives
        // give the root only.
        return i < 0 || i >= caudas.length ? List.of(raiz) : List.of(raiz, raiz + "_" + caudas[i]);
    }

    // -------------------------------------------------------------- util/leitura
    private static long ms(ContextoDivino api, String chave) {
        // Seconds to ms, rounded: 1.5 gives 1500.
        return Math.round(api.numero(chave) * 1000);
    }

    private static int vezesDe(ContextoDivino api, String chave) {
        // Counts are at least 1.
        return Math.max(1, (int) Math.round(api.numero(chave)));
    }

    /** Soma as contagens do evento e o emite. */
    private static void ev(ContextoDivino api, Estado e, int evento, int valorEvento, int motivo) {
        // Counts are added before emitting. A null state still emits the event.
        if (e != null) {
            for (String sufixo : medidas(evento, valorEvento, motivo)) {
                e.contagens.somar(sufixo);
            }
        }
        api.evento(evento, valorEvento, motivo);
    }

    // ----------------------------------------------------- recurso / painel
    @Override
    public int recursoII(Estado e) {
        // The 1e-6 tolerance keeps values just below a whole number from being floored down:
        // 59.9999995 gives 60.
        return e == null ? 0 : (int) Math.floor(e.esplendor + 1e-6);
    }

    @Override
    public boolean estadoAlto(ContextoDivino api, Estado e) {
        // With the default 60, the starting value already counts as high.
        return e != null && e.esplendor >= api.numero(ALTO);
    }

    @Override
    public void painel(ContextoDivino api, Estado e, PainelDados out) {
        long agora = api.agoraMs();
        // P_BITS flags the price lock and the smile. P_BITS2 flags the armed smile, enough
        // splendor to hold, the active property and an open dodge window. The rate goes out in
        // tenths: -4 gives -40.
        out.valor(0, recursoII(e))
                .valor(1, max(api))
                .valor(2, e.degrau)
                .bandeiras(P_BITS, e.apagadoAte > agora, e.sorrisoAte > agora)
                .prazo(P_APAGADO_ATE, e.apagadoAte > agora ? e.apagadoAte : 0)
                .prazo(P_SORRISO_ATE, e.sorrisoAte > agora ? e.sorrisoAte : 0)
                .valor(P_FAIXA, Math.max(0, e.faixa))
                .prazo(P_BRILHO_ATE, e.brilhoAte > agora ? e.brilhoAte : 0)
                .prazo(P_POSE_ATE, e.poseAte > agora ? e.poseAte : 0)
                .bandeiras(P_BITS2, e.sorrisoArmado && e.sorrisoAte > agora,
                        e.esplendor >= api.numero(SEG_MIN), propriedadeAtiva(api, e), e.esquivaAte > agora)
                .valor(P_TAXA, (int) Math.round(e.taxa * 10));
    }

    @Override
    public void visivel(ContextoDivino api, Estado e, VisivelDados out) {
        long agora = api.agoraMs();
        // Rounded down to steps of 5 with the same tolerance: 73.6 gives 70.
        out.valor(0, (int) (Math.floor((e.esplendor + 1e-6) / 5) * 5)) // em degraus de 5
                .valor(1, max(api))
                .bandeiras(2, estadoAlto(api, e), e.sorrisoAte > agora,
                        e.apagadoAte > agora)
                .valor(V_FAIXA, Math.max(0, e.faixa))
                .valor(V_POSE, e.poseAte > agora ? 1 : 0)
                .valor(V_DEGRAU, e.degrau);
    }

    // ----------------------------------------------------------------- preco
    @Override
    public boolean precoAtivo(ContextoDivino api, Estado e) {
        // On while the lock deadline is still in the future.
        return e != null && e.apagadoAte > api.agoraMs();
    }

    @Override
    public long precoRestanteMs(ContextoDivino api, Estado e) {
        // Remaining time, never negative.
        return e == null ? 0 : Math.max(0, e.apagadoAte - api.agoraMs());
    }

    @Override
    public void aoGuardar(ContextoDivino api, Estado e, double fracaoEsplendour) {
        // perde a fracao pedida do esplendor; pose, esquiva e sorriso caem
        double f = Math.max(0, Math.min(1, Double.isFinite(fracaoEsplendour)
                ? fracaoEsplendour : 0));
        e.esplendor = Math.floor(e.esplendor * (1.0 - f));
        // The pose and dodge deadlines are cleared. The lock and smile deadlines are kept, but the
        // smile is disarmed.
        e.poseAte = 0;
        e.esquivaAte = 0;
        e.sorrisoArmado = false;
        esquecerEfeitos(e);
    }

    @Override
    public boolean aoRestaurar(ContextoDivino api, Estado e, long guardadoHaMs) {
        e.degrau = Math.max(0, Math.min(3, api.lapidacao()));
        // cobra a queda natural pelo tempo guardado
        double perdido = Math.max(0, api.numero(QUEDA)) * Math.max(0, guardadoHaMs) / 1000.0;
        e.esplendor = Math.max(0, e.esplendor - perdido);
        if (e.esplendor <= 0) {
            // Disarming here means reaching zero while stored does not fire the price on the next
            // loss either.
            e.zeroArmado = false; // zerar guardado nao dispara o preco
        }
        e.proximaChecagemMs = api.agoraMs() + CHECAGEM_MS;
        // With faixa at -1, aplicar sets the band again without EV_FAIXA. If the band is Aureo,
        // its timer restarts now.
        e.faixa = -1; // reavaliada em silencio
        esquecerEfeitos(e);
        // Caches were cleared just before, so aplicar resends speed, drain and guard.
        aplicar(api, e);
        return true;
    }

    @Override
    public void aoPerderGuardado(ContextoDivino api, Estado e) {
        // Resets values without calling aplicar. The cleared caches make the next aplicar resend
        // everything.
        e.esplendor = 0;
        e.brilhoAte = 0;
        e.poseAte = 0;
        e.apagadoAte = 0;
        e.sorrisoAte = 0;
        esquecerEfeitos(e);
    }

    private static void esquecerEfeitos(Estado e) {
        // forca reenviar os pedidos ao motor
        e.guardaPedida = Double.NaN;
        // These sentinels differ from every value aplicar computes.
        e.velPedida = -1.0;
        e.drenoPedido = -1.0;
    }

    // -------------------------------------------------------------- deixa
    @Override
    public void aplicarBonusDeixa(ContextoDivino api, Estado e, boolean lapidada, boolean pvp) {
        // The bonus is 10 per level or 15 when lapidada. In PvP it is scaled and floored: 15 × 0.5
        // = 7.5 gives 7.
        double bonus = api.numero(lapidada ? DEIXA_LAPIDADA : DEIXA_NIVEL);
        if (pvp) {
            bonus = Math.floor(bonus * api.numero(DEIXA_PVP)); // PvP rende menos
        }
        double cap = api.numero(ALTO);
        // No bonus at or above the ALTO cap (60) or during the price lock.
        if (bonus <= 0 || e.esplendor >= cap || e.apagadoAte > api.agoraMs()) {
            return;
        }
        // Capped at ALTO and set directly, so no EV_GANHO. Example: 55 + 10 gives 60.
        e.esplendor = Math.min(cap, e.esplendor + bonus);
        // The value is positive again, so the next time it reaches zero can fire the price.
        e.zeroArmado = true;
        aplicar(api, e);
    }

    // ----------------------------------------------------------- destransformar
    @Override
    public void aoDestransformar(ContextoDivino api, Estado e, MotivoFim motivo) {
        // Only factors that were raised are reset to 1.0. The guard is restored only if a pose is
        // running.
        if (e.velPedida > 1) {
            api.fatorVelocidade(1.0);
        }
        if (e.drenoPedido > 1) {
            api.fatorDreno(1.0);
        }
        if (e.poseAte > api.agoraMs()) {
            api.guardaDesligada(false);
        }
    }

    // ------------------------------------------------------------------- ponte
    private void proeza(ContextoDivino api, int motivo, String beat, UUID com) {
        // The motive is the feat index. The event is not counted in contagens. The partner id may
        // be null.
        api.evento(EV_PROEZA, motivo, 0);
        ponte.proeza(api, beat, com);
    }

    static boolean pvpAtivo(ContextoDivino api, String metodo) {
        // Outside PvP it is always allowed. In PvP it reads "<metodo>.pvpAtivo", which counts as
        // allowed when above 0.
        return !api.emPvp() || api.numero(metodo + ".pvpAtivo", true) > 0;
    }

    /**
     * Used for the grace and the price. The tap and hold DOM actions check pvpAtivo alone.
     */
    static boolean ativa(ContextoDivino api, ItemKit peca, String beat) {
        // precisa do item do kit e, em PvP, da mecanica liberada
        return api.item(peca) && pvpAtivo(api, beat);
    }
}
