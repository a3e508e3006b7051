/*
 * Turns the encontro.voragem.mecanica JSON block into one immutable set of tuning values for the
 * Voragem fight. The private constructor pulls each field through the nested Leitor, which finds
 * it by dotted path and checks its type and inclusive range; on refusal it appends a prefixed
 * message to a shared error list and keeps the default, and cross-field checks then add more
 * messages. ler and validar run that constructor on a given block, while atuais fetches the live
 * block through BossesConfig, and only an error-free read replaces the static ultimoValido that
 * callers fall back to.
 */
package com.dragonminez.champions.bosses.voragem;

import com.dragonminez.champions.bosses.config.BossesConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * O bloco encontro.voragem.mecanica do JSON. Valor fora da faixa é recusado e vira uma linha de erro;
 * com qualquer erro fica o último bloco válido. Campo ausente vale o padrão sem aviso.
 */
public final class VoragemAjustes {

    /**
     * Put in front of every error message so each line names the full path; a bad corpo.x is
     * reported as encontro.voragem.mecanica.corpo.x: followed by the reason.
     */
    static final String PREFIXO = "encontro.voragem.mecanica.";

    // corpo e arena
    public final double corpoX;
    public final double corpoY;
    public final double corpoZ;
    /**
     * Read from corpo.rastreio and accepted only between 64 and 512, with a default of 420.
     */
    public final double rastreio;

    // gravidade
    public final boolean gravAtiva;
    public final double gravBase;
    public final double gravRef;
    public final double gravExp;
    public final double gravTeto;
    public final double gravTetoTotal;
    /**
     * Always holds exactly three values in 0..4, because lista refuses any other length and then
     * keeps {1.0, 1.5, 1.9}.
     */
    public final double[] gravMultFase;
    public final double gravChao;

    // órbita
    public final double orbAlivio;
    public final double orbVelocidade;
    public final double[] orbCorrente;
    // cada faixa: { raio de dentro, raio de fora, meia altura }
    public final double[] faixaFora;
    /**
     * Uses the same three-slot layout as faixaFora. After construction faixa has checked that slot
     * 0 is below slot 1 and that slot 2 is above 0, but a failing band only adds an error line and
     * the array is kept as read.
     */
    public final double[] faixaDentro;
    public final double[] faixaColapso;

    // lentidão
    public final double lentoFaixa;
    public final double lentoFator;
    public final boolean lentoCansaco;

    // maré
    public final double[] mareFatorBase;
    public final double[] mareOmegaBase;
    public final double mareMeiaLargura;
    public final double mareRaio;
    public final double mareCorrente;
    public final double mareVivaFator;
    public final double mareVivaOmega;
    public final double mareVivaFatorCorpo;
    public final double mareVivaOmegaCorpo;
    public final double mareDano;
    public final double mareDanoRaio;
    /**
     * Read through milissegundos, so a JSON 2500.4 is stored as 2500; the accepted range is
     * 1000..30000.
     */
    public final long mareVivaMs;
    public final long mareDanoMs;

    // horizonte
    public final double horizonteFracao;
    public final double cresceMax;
    public final long horizonteImuneMs;

    // deriva
    public final double derivaBase;
    public final double derivaMin;
    public final double derivaMax;
    public final boolean derivaAtiva;

    // âncora
    public final double[] ancoraGolpesPorLutador;
    public final double ancoraMinGolpes;
    public final double ancoraRaioSoco;
    public final double ancoraRaioMira;
    public final double ancoraAlcanceMira;
    public final double ancoraPapel;
    public final long ancoraIntervaloMs;
    /** Lido em segundos (ancora.reacendeSeg), guardado em milissegundos. */
    public final long ancoraReacendeMs;

    // regiões
    public final double regiaoAncora;
    public final double regiaoCorpo;
    public final double regiaoCoracao;
    public final double regiaoAnel;
    public final double regiaoForaDaOrbita;

    // anel
    public final double anelVelocidadeMin;
    public final double anelRaio;
    // mão
    public final long maoAvisoMs;
    public final long maoTravaMs;
    public final double maoRaio;
    public final double maoDano;
    public final double maoMeteoroRaio;
    public final long maoMeteoroMs;
    // rio
    public final long rioAvisoMs;
    public final long rioTravaMs;
    public final double rioComprimento;
    public final double rioLargura;
    public final double rioAltura;
    public final double rioDano;
    // chuva
    public final int chuvaN;
    public final double chuvaPorLutador;
    /**
     * The constructor requires chuvaMax >= chuvaN, and the defaults pass because 8 >= 3.
     */
    public final int chuvaMax;
    public final long chuvaIniMs;
    public final long chuvaPassoMs;
    public final long chuvaAvisoMs;
    public final double chuvaRaio;
    public final double chuvaDano;
    public final int chuvaMeteoros;
    public final double chuvaMeteoroRaio;
    public final long chuvaMeteoroMs;
    // meteoros
    public final int meteoroMax;
    public final double meteoroFator;
    // espag
    public final int espagN;
    public final double espagPorLutador;
    public final int espagMax;
    public final double espagComprimento;
    public final double espagRaio;
    public final double espagFracao;
    public final double espagArrasto;
    public final long espagTravaMs;
    public final long espagAvisoMs;
    // engolir
    public final long engolirIniMs;
    /**
     * Must end after engolirIniMs; equal values such as 1200 and 1200 are refused by the
     * cross-field check.
     */
    public final long engolirFimMs;
    public final double engolirFator;
    public final double engolirTeto;
    public final double engolirMordidaRaio;
    public final double engolirDano;
    // jatos
    public final long jatosIniMs;
    public final long jatosFimMs;
    public final double jatosMeioGraus;
    public final double jatosQueda;
    public final double jatosComprimento;
    public final double jatosRaio;
    public final double jatosDano;

    // luta no ar
    public final boolean noAr;
    public final double noArTeto;
    public final double noArChaoBusca;
    public final double noArRioAcima;
    public final double noArJatoSobe;
    public final double noArAlcance;
    public final double noArCorpoFolga;
    public final double noArAncoraFolga;
    public final double noArCoracaoFolga;
    public final double noArDiscoMeia;
    public final boolean noArDicas;
    /** Lido em segundos (luta_no_ar.dicaSeg), guardado em milissegundos. */
    public final long noArDicaMs;
    /** Lido em segundos (luta_no_ar.dicaRepeteSeg), guardado em milissegundos. */
    public final long noArDicaRepeteMs;
    /** Máscara de fases, um bit por fase (0..2). Padrão 1: só a fase 0. */
    public final int noArAgroDiscoFases;

    /**
     * Reads every field through one Leitor that shares the erros list, so all problems in a block
     * are collected in one pass instead of stopping at the first. A refused value still leaves the
     * default in its field, so the instance is always complete, and the caller decides from the
     * error list whether to use it. The cross-field checks at the end run on these values after
     * any fallback.
     */
    private VoragemAjustes(JsonObject m, List<String> erros) {
        Leitor n = new Leitor(m, erros);

        this.corpoX = n.decimal("corpo.x", 0.0, -200, 200);
        this.corpoY = n.decimal("corpo.y", 12.0, -200, 200);
        this.corpoZ = n.decimal("corpo.z", -94.0, -200, 200);
        this.rastreio = n.decimal("corpo.rastreio", 420.0, 64, 512);

        this.gravAtiva = n.booleano("gravidade.ativa", true);
        this.gravBase = n.decimal("gravidade.base", 0.045, 0.0, 0.3);
        this.gravRef = n.decimal("gravidade.ref", 70.0, 10, 200);
        this.gravExp = n.decimal("gravidade.exp", 1.15, 0.0, 3.0);
        this.gravTeto = n.decimal("gravidade.teto", 0.30, 0.0, 0.5);
        this.gravTetoTotal = n.decimal("gravidade.tetoTotal", 0.42, 0.0, 0.6);
        this.gravMultFase = n.lista("gravidade.multFase", new double[]{1.0, 1.5, 1.9}, 0.0, 4.0, 3);
        this.gravChao = n.decimal("gravidade.chao", 0.45, 0.0, 1.0);

        this.orbAlivio = n.decimal("orbita.alivio", 0.75, 0.0, 1.0);
        this.orbVelocidade = n.decimal("orbita.velocidade", 0.35, 0.05, 1.0);
        this.orbCorrente = n.lista("orbita.corrente", new double[]{0.10, 0.13, 0.14}, 0.0, 0.3, 3);
        this.faixaFora = n.lista("orbita.faixaFora", new double[]{52, 72, 14}, 0, 200, 3);
        this.faixaDentro = n.lista("orbita.faixaDentro", new double[]{26, 40, 12}, 0, 200, 3);
        this.faixaColapso = n.lista("orbita.faixaColapso", new double[]{8, 24, 12}, 0, 200, 3);

        this.lentoFaixa = n.decimal("lento.faixa", 9.0, 0.0, 30);
        this.lentoFator = n.decimal("lento.fator", 0.55, 0.2, 1.0);
        this.lentoCansaco = n.booleano("lento.cansaco", true);

        this.mareFatorBase = n.lista("mare.fatorBase", new double[]{1.0, 1.6, 1.8}, 1.0, 4.0, 3);
        // Three angles, each in -90..90, with a default of {0, 12, 16}; the range check applies to
        // every item separately.
        this.mareOmegaBase = n.lista("mare.omegaBase", new double[]{0, 12, 16}, -90, 90, 3);
        this.mareMeiaLargura = n.decimal("mare.meiaLargura", 35.0, 5, 80);
        this.mareRaio = n.decimal("mare.raio", 120.0, 10, 256);
        this.mareCorrente = n.decimal("mare.corrente", 1.5, 0.0, 4.0);
        this.mareVivaMs = n.milissegundos("mare.vivaMs", 7000, 1000, 30000);
        this.mareVivaFator = n.decimal("mare.vivaFator", 2.6, 1.0, 4.0);
        this.mareVivaOmega = n.decimal("mare.vivaOmega", 30.0, -90, 90);
        this.mareVivaFatorCorpo = n.decimal("mare.vivaFatorCorpo", 1.8, 1.0, 4.0);
        this.mareVivaOmegaCorpo = n.decimal("mare.vivaOmegaCorpo", 18.0, -90, 90);
        // mareEntraMs is assigned here although it is declared at the end of the class, because a
        // final field may be assigned anywhere in the constructor body.
        this.mareEntraMs = n.milissegundos("mare.entraMs", 1100, 0, 5000);
        this.mareDano = n.decimal("mare.dano", 0.2, 0.0, 2.0);
        this.mareDanoMs = n.milissegundos("mare.danoMs", 1000, 250, 10000);
        this.mareDanoRaio = n.decimal("mare.danoRaio", 45.0, 0, 256);

        this.horizonteFracao = n.decimal("horizonte.fracao", 0.50, 0.0, 1.0);
        this.horizonteImuneMs = n.milissegundos("horizonte.imuneMs", 3000, 500, 20000);
        this.cresceMax = n.decimal("horizonte.cresceMax", 1.35, 1.0, 2.0);

        this.derivaBase = n.decimal("deriva.base", 1.0, 0.0, 10);
        this.derivaMin = n.decimal("deriva.min", 0.6, 0.0, 10);
        this.derivaMax = n.decimal("deriva.max", 3.2, 0.0, 10);
        this.derivaAtiva = n.booleano("deriva.ativa", true);

        // Needs exactly two values, each in 1..60, with a default of {9, 7}.
        this.ancoraGolpesPorLutador = n.lista("ancora.golpesPorLutador", new double[]{9, 7}, 1, 60, 2);
        this.ancoraMinGolpes = n.decimal("ancora.minGolpes", 12, 1, 1000);
        this.ancoraRaioSoco = n.decimal("ancora.raioSoco", 12.0, 1, 64);
        this.ancoraRaioMira = n.decimal("ancora.raioMira", 5.0, 0.5, 32);
        this.ancoraAlcanceMira = n.decimal("ancora.alcanceMira", 96.0, 4, 256);
        this.ancoraIntervaloMs = n.milissegundos("ancora.intervaloMs", 150, 0, 5000);
        // segundos checks the range in seconds and then converts, so the bounds are 5..3600
        // seconds and the default 45.0 is stored as 45000 ms.
        this.ancoraReacendeMs = n.segundos("ancora.reacendeSeg", 45.0, 5, 3600);
        this.ancoraPapel = n.decimal("ancora.papel", 2.0, 0, 20);

        this.regiaoAncora = n.decimal("regioes.ancora", 2.0, 0, 4);
        this.regiaoCorpo = n.decimal("regioes.corpo", 0.5, 0, 4);
        this.regiaoCoracao = n.decimal("regioes.coracao", 1.0, 0, 4);
        this.regiaoAnel = n.decimal("regioes.anel", 1.25, 0, 4);
        this.regiaoForaDaOrbita = n.decimal("regioes.foraDaOrbita", 0.4, 0, 4);

        this.anelVelocidadeMin = n.decimal("anel.velocidadeMin", 3.0, 0, 30);
        this.anelRaio = n.decimal("anel.raio", 30.0, 1, 200);

        this.maoAvisoMs = n.milissegundos("mao.avisoMs", 2300, 500, 20000);
        this.maoTravaMs = n.milissegundos("mao.travaMs", 500, 0, 10000);
        this.maoRaio = n.decimal("mao.raio", 8.0, 1, 64);
        this.maoDano = n.decimal("mao.dano", 1.1, 0.0, 2.0);
        this.maoMeteoroRaio = n.decimal("mao.meteoroRaio", 4.5, 0.0, 32.0);
        this.maoMeteoroMs = n.milissegundos("mao.meteoroMs", 25000, 0, 600000);

        this.rioAvisoMs = n.milissegundos("rio.avisoMs", 1450, 500, 20000);
        this.rioTravaMs = n.milissegundos("rio.travaMs", 300, 0, 10000);
        this.rioComprimento = n.decimal("rio.comprimento", 90.0, 8, 256);
        this.rioLargura = n.decimal("rio.largura", 9.0, 1, 64);
        this.rioAltura = n.decimal("rio.altura", 6.0, 1, 64);
        this.rioDano = n.decimal("rio.dano", 1.1, 0.0, 2.0);

        this.chuvaN = n.inteiro("chuva.n", 3, 1, 32);
        this.chuvaPorLutador = n.decimal("chuva.porLutador", 0.20, 0.0, 4.0);
        this.chuvaMax = n.inteiro("chuva.max", 8, 1, 32);
        this.chuvaIniMs = n.milissegundos("chuva.iniMs", 500, 0, 10000);
        this.chuvaPassoMs = n.milissegundos("chuva.passoMs", 350, 50, 5000);
        this.chuvaAvisoMs = n.milissegundos("chuva.avisoMs", 1300, 500, 20000);
        this.chuvaRaio = n.decimal("chuva.raio", 4.5, 1, 64);
        this.chuvaDano = n.decimal("chuva.dano", 0.9, 0.0, 2.0);
        this.chuvaMeteoros = n.inteiro("chuva.meteoros", 3, 0, 32);
        this.chuvaMeteoroRaio = n.decimal("chuva.meteoroRaio", 3.5, 0.0, 32.0);
        this.chuvaMeteoroMs = n.milissegundos("chuva.meteoroMs", 15000, 0, 600000);

        this.meteoroMax = n.inteiro("meteoro.max", 8, 0, 32);
        this.meteoroFator = n.decimal("meteoro.fator", 0.15, 0.0, 1.0);

        this.espagN = n.inteiro("espag.n", 2, 1, 16);
        this.espagPorLutador = n.decimal("espag.porLutador", 0.125, 0.0, 4.0);
        this.espagMax = n.inteiro("espag.max", 5, 1, 16);
        this.espagTravaMs = n.milissegundos("espag.travaMs", 500, 0, 10000);
        this.espagAvisoMs = n.milissegundos("espag.avisoMs", 2100, 800, 20000);
        this.espagComprimento = n.decimal("espag.comprimento", 110.0, 8, 256);
        this.espagRaio = n.decimal("espag.raio", 2.2, 0.5, 32);
        this.espagFracao = n.decimal("espag.fracao", 0.42, 0.0, 1.0);
        this.espagArrasto = n.decimal("espag.arrasto", 1.3, 0.0, 4.0);

        this.engolirIniMs = n.milissegundos("engolir.iniMs", 1200, 500, 20000);
        this.engolirFimMs = n.milissegundos("engolir.fimMs", 5200, 1000, 60000);
        this.engolirFator = n.decimal("engolir.fator", 3.0, 1.0, 6.0);
        this.engolirTeto = n.decimal("engolir.teto", 0.42, 0.0, 0.6);
        this.engolirMordidaRaio = n.decimal("engolir.mordidaRaio", 6.0, 0.0, 64.0);
        this.engolirDano = n.decimal("engolir.dano", 1.0, 0.0, 2.0);

        this.jatosIniMs = n.milissegundos("jatos.iniMs", 1000, 500, 20000);
        this.jatosFimMs = n.milissegundos("jatos.fimMs", 3600, 1000, 60000);
        this.jatosMeioGraus = n.decimal("jatos.meioGraus", 40.0, 1, 90);
        this.jatosQueda = n.decimal("jatos.queda", 0.10, -1.0, 1.0);
        this.jatosComprimento = n.decimal("jatos.comprimento", 125.0, 8, 256);
        this.jatosRaio = n.decimal("jatos.raio", 3.0, 0.5, 32);
        this.jatosDano = n.decimal("jatos.dano", 1.2, 0.0, 2.0);

        // Uses booleanoOuZeroUm, so the numbers 1 and 0 are accepted alongside true and false.
        this.noAr = n.booleanoOuZeroUm("luta_no_ar.ligado", true);
        this.noArTeto = n.decimal("luta_no_ar.teto", 140.0, 8, 400);
        this.noArChaoBusca = n.decimal("luta_no_ar.chaoBusca", 160.0, 12, 400);
        this.noArRioAcima = n.decimal("luta_no_ar.rioAcima", 6.0, 1, 64);
        this.noArJatoSobe = n.decimal("luta_no_ar.jatoSobe", 1.5, 0, 3);
        this.noArAlcance = n.decimal("luta_no_ar.alcance", 220.0, 8, 400);
        this.noArCorpoFolga = n.decimal("luta_no_ar.corpoFolga", 1.0, 0, 8);
        this.noArAncoraFolga = n.decimal("luta_no_ar.ancoraFolga", 2.0, 0, 12);
        this.noArCoracaoFolga = n.decimal("luta_no_ar.coracaoFolga", 3.0, 0.5, 12);
        this.noArDiscoMeia = n.decimal("luta_no_ar.discoMeia", 2.0, 0.5, 8);
        this.noArDicas = n.booleano("luta_no_ar.dicas", true);
        this.noArDicaMs = n.segundos("luta_no_ar.dicaSeg", 8.0, 2, 120);
        this.noArDicaRepeteMs = n.segundos("luta_no_ar.dicaRepeteSeg", 45.0, 5, 3600);
        // The default mask 1 selects only phase 0, while a JSON [0, 2] would give 5.
        this.noArAgroDiscoFases = n.fases("luta_no_ar.agroDiscoFases", 1);

        // Coerência entre campos
        faixa("orbita.faixaFora", faixaFora, erros);
        faixa("orbita.faixaDentro", faixaDentro, erros);
        faixa("orbita.faixaColapso", faixaColapso, erros);
        // With the defaults, 0.30 <= 0.42 adds no error, but a teto of 0.5 with a tetoTotal of
        // 0.42 adds one.
        if (gravTeto > gravTetoTotal) erros.add(PREFIXO + "gravidade.teto: passa de gravidade.tetoTotal (" + gravTetoTotal + ")");
        if (derivaMin > derivaMax) erros.add(PREFIXO + "deriva.min: fica acima de deriva.max");
        if (maoAvisoMs <= maoTravaMs) erros.add(PREFIXO + "mao.avisoMs: precisa ser maior que mao.travaMs (o aviso começa quando o ponto trava)");
        if (rioAvisoMs <= rioTravaMs) erros.add(PREFIXO + "rio.avisoMs: precisa ser maior que rio.travaMs (o aviso começa quando a faixa trava)");
        // Demands a gap of more than 500 ms. A travaMs of 500 with an avisoMs of 1000 is refused
        // because 1000 <= 500 + 500, while the default 2100 passes.
        if (espagAvisoMs <= espagTravaMs + 500) erros.add(PREFIXO + "espag.avisoMs: precisa de pelo menos 0,5 s depois de espag.travaMs (é golpe de mecânica: sem aviso não sai)");
        if (engolirFimMs <= engolirIniMs) erros.add(PREFIXO + "engolir.fimMs: precisa ser maior que engolir.iniMs");
        if (jatosFimMs <= jatosIniMs) erros.add(PREFIXO + "jatos.fimMs: precisa ser maior que jatos.iniMs");
        // If chuva.n was refused, chuvaMax is compared with its default of 3, since these checks
        // see the values after fallback.
        if (chuvaMax < chuvaN) erros.add(PREFIXO + "chuva.max: fica abaixo de chuva.n");
        if (espagMax < espagN) erros.add(PREFIXO + "espag.max: fica abaixo de espag.n");
    }

    /**
     * Validates one {inner radius, outer radius, half height} array: the inner radius must be
     * strictly below the outer one and the half height strictly positive. It only appends messages
     * and never changes the array; the default {52, 72, 14} passes both tests.
     */
    private static void faixa(String quem, double[] f, List<String> erros) {
        if (f[0] >= f[1]) erros.add(PREFIXO + quem + ": o raio de dentro (" + f[0] + ") precisa ser menor que o de fora (" + f[1] + ")");
        if (f[2] <= 0) erros.add(PREFIXO + quem + ": a meia altura precisa ser maior que 0");
    }

    /** Lê um bloco já aberto; null vale como bloco vazio. */
    public static VoragemAjustes ler(JsonObject mecanica, List<String> erros) {
        // A null block becomes an empty object, so every field falls to its default and no error
        // is added.
        return new VoragemAjustes(mecanica == null ? new JsonObject() : mecanica, erros);
    }

    /**
     * Built from an empty object with a throwaway error list, and because absent fields are silent
     * it holds every default. It is declared before ultimoValido, and static initializers run in
     * textual order, so it is already set when that field is initialised.
     */
    public static final VoragemAjustes PADRAO = new VoragemAjustes(new JsonObject(), new ArrayList<>());

    /** Último bloco lido sem erros; começa no padrão. */
    private static VoragemAjustes ultimoValido = VoragemAjustes.PADRAO;

    /** Relê o bloco; com qualquer erro ou falha fica o último válido. */
    public static synchronized VoragemAjustes atuais() {
        // A fresh list is made on each call, so errors from one read never carry into the next.
        List<String> e = new ArrayList<>();
        VoragemAjustes v;
        try {
            // blocoMecanica is fetched again on every call, so config edits take effect on the
            // next call once they read without errors.
            v = ler(blocoMecanica(), e);
        } catch (RuntimeException | LinkageError ex) {
            // No log line is written on this path, unlike the error-list path below.
            return ultimoValido; // uma falha de leitura não derruba a luta
        }
        // A single error rejects the whole block, not just the bad field, and the full list is
        // logged in one warning.
        if (!e.isEmpty()) {
            LoggerFactory.getLogger("DMZ/Bosses")
                .warn("[Bosses] encontro.voragem.mecanica recusado, fica o último válido: {}", e);
            return ultimoValido;
        }
        // ultimoValido is written and read only inside this synchronized method.
        ultimoValido = v;
        return v;
    }

    /** Só acumula em erros o que o bloco tiver de errado. */
    public static void validar(JsonObject mecanica, List<String> erros) {
        // The instance that is built is discarded, so only the messages added to erros matter; a
        // null block adds none.
        ler(mecanica, erros);
    }

    /** O bloco mecanica de encontro.voragem; se faltar ou não for objeto, vira bloco vazio. */
    static JsonObject blocoMecanica() {
        // Walks encontro, then voragem, then mecanica; a missing level or one that is not an
        // object yields an empty block instead of an error.
        JsonElement voragem = BossesConfig.secao("encontro").get("voragem");
        if (voragem == null || !voragem.isJsonObject()) return new JsonObject();
        JsonElement mecanica = voragem.getAsJsonObject().get("mecanica");
        if (mecanica == null || !mecanica.isJsonObject()) return new JsonObject();
        return mecanica.getAsJsonObject();
    }

    /** Lê os campos por caminho com pontos; cada recusa vira uma linha em erros e fica o padrão. */
    private static final class Leitor {

        final JsonObject objeto;
        /**
         * The caller's list; Leitor only appends to it.
         */
        final List<String> erros;

        Leitor(JsonObject objeto, List<String> erros) {
            this.objeto = objeto;
            this.erros = erros;
        }

        /**
         * Splits the dotted path and walks every segment except the last as a nested object: for
         * corpo.x it fetches objeto.corpo and then its x. A missing or non-object intermediate
         * returns null, which the readers treat as an absent field, so a wrongly shaped parent
         * falls silently to the defaults. A top-level key literally named corpo.x is never found.
         */
        JsonElement buscar(String caminho) {
            JsonObject atual = objeto;
            String[] partes = caminho.split("\\.");
            for (int i = 0; i + 1 < partes.length; i++) {
                JsonElement filho = atual.get(partes[i]);
                if (filho == null || !filho.isJsonObject()) return null;
                atual = filho.getAsJsonObject();
            }
            return atual.get(partes[partes.length - 1]);
        }

        /**
         * An absent field or a JSON null returns the default with no message. A non-number, or a
         * value that is NaN, infinite or outside the inclusive [min, max], adds one message and
         * returns the default; gravidade.base 0.3 is accepted, for example, and 0.31 is refused.
         */
        double decimal(String chave, double valor, double min, double max) {
            JsonElement e = buscar(chave);
            if (e == null || e.isJsonNull()) return valor;
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
                erros.add(PREFIXO + chave + ": valor " + e + " recusado; precisa ficar entre " + min + " e " + max);
                return valor;
            }
            double lido = e.getAsDouble();
            if (!Double.isFinite(lido) || lido < min || lido > max) {
                erros.add(PREFIXO + chave + ": valor " + e + " recusado; precisa ficar entre " + min + " e " + max);
                return valor;
            }
            return lido;
        }

        int inteiro(String chave, int valor, int min, int max) {
            // Checks the range first and then rounds half up: chuva.n 2.5 lies within 1..32 and
            // becomes 3, while 0.6 is refused because it is below 1 before rounding.
            return (int) Math.round(decimal(chave, valor, min, max));
        }

        long milissegundos(String chave, long valor, long min, long max) {
            // The long bounds and default widen to double for the check, and the result is
            // rounded, so 1449.6 becomes 1450.
            return Math.round(decimal(chave, valor, min, max));
        }

        /** Lido em segundos, devolvido em milissegundos. */
        long segundos(String chave, double valor, double min, double max) {
            // The bounds are in seconds; dicaSeg 2.5, for example, passes 2..120 and returns 2500.
            return Math.round(decimal(chave, valor, min, max) * 1000.0);
        }

        boolean booleano(String chave, boolean valor) {
            JsonElement e = buscar(chave);
            if (e == null || e.isJsonNull()) return valor;
            // Only a JSON boolean passes; the string true and the number 1 are both refused here.
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) {
                erros.add(PREFIXO + chave + ": precisa ser true ou false");
                return valor;
            }
            return e.getAsBoolean();
        }

        /** Como {@link #booleano}, mas aceita também os números 0 e 1. Outro número vira erro e mantém o padrão. */
        boolean booleanoOuZeroUm(String chave, boolean padrao) {
            JsonElement e = buscar(chave);
            // A numeric primitive is handled here and never reaches booleano: 1 gives true, 0
            // gives false, and 0.5 or 2 adds an error. Anything else, including an absent field,
            // null and a real boolean, falls through to booleano.
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
                double v = e.getAsDouble();
                if (v != 0.0 && v != 1.0) {
                    erros.add(PREFIXO + chave + ": precisa ser true ou false (ou 1 ou 0)");
                    return padrao;
                }
                return v == 1.0;
            }
            return booleano(chave, padrao);
        }

        /** Lê um array de fases (índices 0..2) e empacota numa máscara (bit por fase).
         *  Rejeita índice fora de 0..2 ou duplicado; ausência vale o padrão. */
        int fases(String chave, int padrao) {
            // A bad or repeated item discards the whole list and returns the default, never a
            // partial mask. An empty array is valid and yields 0, meaning no phase.
            JsonElement e = buscar(chave);
            if (e == null || e.isJsonNull()) return padrao;
            if (!e.isJsonArray()) {
                erros.add(PREFIXO + chave + ": precisa ser uma lista de fases (0, 1, 2), ex.: [0]; [] = nenhuma");
                return padrao;
            }
            int mascara = 0;
            for (JsonElement item : e.getAsJsonArray()) {
                // Accepts only the whole numbers 0, 1 and 2: 1.0 passes because it equals its
                // rint, while 1.5 and 3 do not.
                if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isNumber()
                        || item.getAsDouble() != Math.rint(item.getAsDouble())
                        || item.getAsDouble() < 0 || item.getAsDouble() >= 3) {
                    erros.add(PREFIXO + chave + ": item " + item + " não é fase (0, 1 ou 2)");
                    return padrao;
                }
                int fase = item.getAsInt();
                // A repeat is detected by its bit already being set; [1, 1] sets bit value 2, then
                // finds it on and refuses.
                if ((mascara & (1 << fase)) != 0) {
                    erros.add(PREFIXO + chave + ": fase " + fase + " repetida");
                    return padrao;
                }
                // Each phase sets the bit 1 << fase, so [0, 2] gives 1 | 4 = 5.
                mascara |= 1 << fase;
            }
            return mascara;
        }

        /**
         * Requires an array of exactly tamanho elements. A wrong length, or any item that is
         * non-numeric, non-finite or outside [min, max], adds one message and returns the whole
         * default array, never a partly read one.
         */
        double[] lista(String chave, double[] valor, double min, double max, int tamanho) {
            JsonElement e = buscar(chave);
            if (e == null || e.isJsonNull()) return valor;
            if (!e.isJsonArray() || e.getAsJsonArray().size() != tamanho) {
                erros.add(PREFIXO + chave + ": precisa ser uma lista de " + tamanho + " números");
                return valor;
            }
            // Items are filled into a separate array, so a refusal midway returns the untouched
            // default instead of a half-filled result.
            double[] lida = new double[tamanho];
            int i = 0;
            for (JsonElement item : e.getAsJsonArray()) {
                if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isNumber()
                        || !Double.isFinite(item.getAsDouble()) || item.getAsDouble() < min || item.getAsDouble() > max) {
                    erros.add(PREFIXO + chave + ": item " + item + " fora de " + min + " a " + max);
                    return valor;
                }
                lida[i++] = item.getAsDouble();
            }
            return lida;
        }
    }

    /**
     * Read from mare.entraMs in the constructor, with a default of 1100 ms and an accepted range
     * of 0..5000.
     */
    public final long mareEntraMs;
}
