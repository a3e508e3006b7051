/*
 * Holds the tunable settings of the v4 show as public mutable sections with defaults, plus the
 * switch checks and the default window table. The sections are plain field holders filled from
 * outside. normalizar must then run once to replace null sections, delegate to the sections that
 * normalize themselves and clamp the numeric fields it handles into their ranges. ligado and peca
 * combine the main flag with JVM system properties, so a piece can be turned off at launch without
 * editing the settings.
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Configurações do Amanhecer v4. */
public final class AmV4Config {

    public static final class Convocacao {
        public boolean ativo = true;
        public boolean puxarTodos = true;
        public double puxarSegundos = 90.0;
        public int ondaTamanho = 8;
        public int ondaIntervaloMs = 250;
        public int passoMinMs = 100;
        public double espalharMaxSegundos = 5.0;
        /**
         * The same four numbers for geral and curta are repeated in normalizar as the fallback for
         * a null section or a non-finite epoch.
         */
        public Epocas geral = new Epocas(4.0, 7.0, 7.5, 11.0);
        public Epocas curta = new Epocas(1.2, 2.85, 3.1, 4.6);
        public double curtaAntecedencia = 0.30;
        public double colocarFaseSegundos = 0.8;
        public double desistirSegundos = 6.0;
        public boolean encerrarOResto = true;
        public boolean voltarABase = false;
        public boolean puxarDeInstancias = true;
        public boolean ancora = true;
        public String puxarAte = "amanhecer";
        public boolean puxarDeslocados = true;
        public double deslocadoCarenciaSegundos = 6.0;
        public int deslocadoMaximo = 3;
        public int porTique = 12;
        public double precargaInicioSegundos = 600.0;
        public int precargaRaioChunks = 8;
        public int precargaPorPasso = 4;
        public boolean chuva = true;
        public boolean avisoChat = true;
    }

    /** Épocas da convocação, em segundos: abre, túnel, teleporte e saída. */
    public static final class Epocas {
        public double abre;
        public double tunel;
        public double teleporte;
        public double sai;
        public Epocas() {}
        Epocas(double a, double t, double te, double s) { abre = a; tunel = t; teleporte = te; sai = s; }
        /** Prende cada época em sua faixa, sem ficar antes da anterior. */
        Epocas normalizar(Epocas p) {
            // Each finite epoch is clamped between the previous epoch and its own cap, so abre 10
            // with tunel 5 gives tunel 10. A non-finite epoch takes the matching value from p
            // without clamping.
            abre = AmV4Config.fin(abre, p.abre, 0.0, 30.0);
            tunel = AmV4Config.fin(tunel, p.tunel, abre, 40.0);
            teleporte = AmV4Config.fin(teleporte, p.teleporte, tunel, 45.0);
            sai = AmV4Config.fin(sai, p.sai, teleporte, 60.0);
            return this;
        }
    }
    public Convocacao convocacao = new Convocacao();

    /** Uma janela: intervalo [de..ate] em segundos do bloco, com o verbo pedido. */
    public static final class Def {
        public String id = "";
        public String bloco = "";
        /** ataque | pulo | segura | solte */
        public String verbo = "ataque";
        public double de;
        public double ate;
        /**
         * The -1.0 defaults of impacto and the perfeito pair are the same values normalizar writes
         * back when those fields are invalid.
         */
        public double impacto = -1.0;
        public double perfeitoDe = -1.0;
        public double perfeitoAte = -1.0;
        public double furiaMinima = 0.0;
        public boolean ativo = true;
        public Def() {}
        Def(String id, String bloco, String verbo, double de, double ate) {
            this.id = id; this.bloco = bloco; this.verbo = verbo; this.de = de; this.ate = ate;
        }
        /**
         * These chained setters return the same Def, so padroes can build each entry in one
         * expression.
         */
        Def impacto(double t) { this.impacto = t; return this; }
        Def perfeito(double a, double b) { this.perfeitoDe = a; this.perfeitoAte = b; return this; }
        Def furia(double s) { this.furiaMinima = s; return this; }
        /**
         * Builds a new Def with every field carried over; the string fields share references to
         * immutable strings.
         */
        public Def copia() {
            Def d = new Def(id, bloco, verbo, de, ate);
            d.impacto = impacto;
            d.perfeitoDe = perfeitoDe; d.perfeitoAte = perfeitoAte;
            d.furiaMinima = furiaMinima; d.ativo = ativo; return d;
        }
    }

    public static final class Janelas {
        public boolean ativo = true;
        public double folgaSegundos = 0.3;
        public double nivelFolgaSegundos = 0.0;
        /**
         * normalizar clamps tolAntesMs and tolDepoisMs to 0..2000 ms, latMaxMs to 250..10000 and
         * contaIntervaloMs to 100..5000.
         */
        public long tolAntesMs = 150L;
        public long tolDepoisMs = 150L;
        public long latMaxMs = 2500L;
        public long contaIntervaloMs = 250L;
        /**
         * Each Janelas gets a fresh list from padroes(), so removeIf and the edits in normalizar
         * never touch another instance's list.
         */
        public List<Def> padroes = padroes();
    }
    public Janelas janelas = new Janelas();

    public static final class Choque {
        public boolean ativo = true;
        public double nivelA = 0.45;
        public double nivelB = 0.75;
        public double mediaDe = 10.3;
        public double mediaAte = 28.0;
        public long perfeitoTolMs = 80L;
        public double validadeSegundos = 5.0;
        public boolean contaCarregandoKi = true;
        public double chamaMinimaSegundos = 0.5;
        public long intervaloMs = 250L;
    }
    public Choque choque = new Choque();

    public static final class Maos {
        public boolean ativo = true;
        public String sobreposto = "aurora_25";
        public double compassos = 9.0;
        public double antecedencia = 0.15;
        public double soproEmpurrao = 1.1;
        public boolean soproApagaLuz = false;
        public double lumesPorParticipante = 1.5;
        public double tetoFracaoAurora = 0.04;
        public double margemRaio = 6.0;
        public boolean dominio = true;
        public boolean rosto = true;
        public boolean vislumbre = true;
        public boolean olhar = true;
        public boolean reduzido = false;
        public String queima = "shader";
    }
    public Maos maos = new Maos();

    public static final class Quartos {
        public boolean leve = false;
    }
    public Quartos quartos = new Quartos();

    public static final class Puxao {
        public boolean ativo = true;
        public boolean janela = true;
        public boolean reduzido = false;
    }
    public Puxao puxao = new Puxao();

    public AmV4SombrasVisual sombrasVisual = new AmV4SombrasVisual();

    public AmV4DragaoConfig dragao = new AmV4DragaoConfig();

    public AmV4ParticipaConfig participa = new AmV4ParticipaConfig();

    public AmV4BolhaConfig bolha = new AmV4BolhaConfig();

    public AmV4CorridaConfig corrida = new AmV4CorridaConfig();

    public AmV4AboboraConfig abobora = new AmV4AboboraConfig();

    /** Chave principal: desligada, desliga todas as peças. */
    public boolean ativo = true;

    /**
     * normalizar clamps this to 30..600 seconds and uses 128 for a non-finite value.
     */
    public double furiaSegundos = 128.0;

    public int taxaPor10s = 60;

    /** Ligado só se ativo e a propriedade de sistema não vier "false". */
    public boolean ligado() {
        // Only the text false, in any case, turns it off; an unset property defaults to true, and
        // any other value keeps it on.
        return ativo && !"false".equalsIgnoreCase(System.getProperty(
                "dragonminez.champions.amanhecer.v4", "true"));
    }
    /** Liga uma peça: exige o principal, a seção e a propriedade própria da peça. */
    public boolean peca(String nome, boolean secao) {
        // For nome convocacao the property read is dragonminez.champions.amanhecer.v4.convocacao,
        // and the caller passes the section flag to be checked.
        return ligado() && secao && !"false".equalsIgnoreCase(System.getProperty(
                "dragonminez.champions.amanhecer.v4." + nome, "true"));
    }

    public static final class Portador {
        public boolean ativo = true;
    }
    public Portador portador = new Portador();

    /**
     * Each call builds a new mutable list whose times are seconds from the start of the named
     * block. c(5)..c(6) is about 8.571..10.286 s and c(7) is exactly 12.0 s, and the maos_sopro
     * bounds 6.857..8.571 match c(4)..c(5). furia(119) and furia(127) set furiaMinima.
     */
    public static List<Def> padroes() {
        List<Def> l = new ArrayList<>();
        l.add(new Def("chama", "abertura", "segura", 16, 50));
        l.add(new Def("corrente1", "batida1", "ataque", 2.25, 5.0));
        l.add(new Def("corrente2", "furia", "ataque", 1.6, 4.0));
        l.add(new Def("palma", "furia", "ataque", 61.6, 63.4).furia(119));
        l.add(new Def("meianoite", "furia", "ataque", 72.15, 73.9).furia(127));
        l.add(new Def("elo", "furia", "ataque", 81.0, 82.4).furia(127));
        l.add(new Def("sombras_rachem1", "luta1_50", "ataque", c(5), c(6)));
        l.add(new Def("sombras_desvie", "luta1_50", "pulo", c(6), c(7)).impacto(c(7)));
        l.add(new Def("sombras_rachem2", "luta1_50", "ataque", c(9), c(10)));
        l.add(new Def("maos_sopro", "aurora_25", "pulo", 6.857, 8.571).impacto(8.571));
        l.add(new Def("maos_salva", "aurora_25", "ataque", 10.29, 12.0));
        l.add(new Def("choque", "amanhecer", "segura", 6.857, 29.716));
        l.add(new Def("solte", "amanhecer", "solte", 28.0, 29.716).perfeito(29.143, 29.716));
        l.add(new Def("acendam", "amanhecer", "segura", 62.0, 64.0));
        return l;
    }

    /** Segundos de n compassos (12/7 s cada). */
    static double c(int n) { return n * (12.0 / 7.0); }

    /** Valor não finito vira {@code def}; o resto fica preso em [min, max]. */
    static double fin(double v, double def, double min, double max) {
        // A non-finite value returns def unclamped, and when min exceeds max, min wins. Example:
        // fin(5, 90, 20, 3600) gives 20 and fin(NaN, 90, 20, 3600) gives 90.
        if (!Double.isFinite(v)) return def;
        return Math.max(min, Math.min(max, v));
    }

    /** Substitui seções nulas e prende os valores em faixas válidas. */
    public AmV4Config normalizar() {
        // Null sections are replaced first so every later line can dereference them.
        // sombrasVisual, dragao, participa, bolha and corrida then run their own normalizar, while
        // abobora, quartos and puxao are only replaced when null.
        if (convocacao == null) convocacao = new Convocacao();
        if (janelas == null) janelas = new Janelas();
        if (choque == null) choque = new Choque();
        if (maos == null) maos = new Maos();
        if (sombras == null) sombras = new Sombras();
        if (sombrasVisual == null) sombrasVisual = new AmV4SombrasVisual();
        sombrasVisual.normalizar();
        if (luzes == null) luzes = new Luzes();
        if (portador == null) portador = new Portador();
        if (dragao == null) dragao = new AmV4DragaoConfig();
        dragao.normalizar();
        if (participa == null) participa = new AmV4ParticipaConfig();
        participa.normalizar();
        if (bolha == null) bolha = new AmV4BolhaConfig();
        bolha.normalizar();
        if (corrida == null) corrida = new AmV4CorridaConfig();
        corrida.normalizar();
        if (abobora == null) abobora = new AmV4AboboraConfig();
        if (quartos == null) quartos = new Quartos();
        if (puxao == null) puxao = new Puxao();
        furiaSegundos = fin(furiaSegundos, 128.0, 30.0, 600.0);
        Convocacao c = convocacao;
        c.puxarSegundos = fin(c.puxarSegundos, 90.0, 20, 3600);
        c.ondaTamanho = Math.max(1, Math.min(64, c.ondaTamanho));
        c.ondaIntervaloMs = Math.max(50, Math.min(5000, c.ondaIntervaloMs));
        // passoMinMs is capped after ondaIntervaloMs is clamped, so it ends within
        // 0..ondaIntervaloMs. Swapping these lines would cap it against an unclamped interval.
        c.passoMinMs = Math.max(0, Math.min(c.ondaIntervaloMs, c.passoMinMs));
        c.espalharMaxSegundos = fin(c.espalharMaxSegundos, 5.0, 0.5, 60);
        // A null epoch section is rebuilt from defaults, then normalized against a fresh default
        // set that supplies values for non-finite entries.
        c.geral = (c.geral == null ? new Epocas(4, 7, 7.5, 11) : c.geral)
                .normalizar(new Epocas(4, 7, 7.5, 11));
        c.curta = (c.curta == null ? new Epocas(1.2, 2.85, 3.1, 4.6) : c.curta)
                .normalizar(new Epocas(1.2, 2.85, 3.1, 4.6));
        c.curtaAntecedencia = fin(c.curtaAntecedencia, 0.30, 0, 5);
        // This relies on curta being normalized above, since colocarFaseSegundos is capped at
        // curta.teleporte, 3.1 by default.
        c.colocarFaseSegundos = fin(c.colocarFaseSegundos, 0.8, 0, c.curta.teleporte);
        c.desistirSegundos = fin(c.desistirSegundos, 6.0, 0.5, 60);
        // A null or blank puxarAte falls back to amanhecer before trimming and lowercasing, so it
        // is never null afterwards.
        if (c.puxarAte == null || c.puxarAte.isBlank()) c.puxarAte = "amanhecer";
        c.puxarAte = c.puxarAte.trim().toLowerCase(Locale.ROOT);
        c.deslocadoCarenciaSegundos = fin(c.deslocadoCarenciaSegundos, 6.0, 0, 600);
        c.deslocadoMaximo = Math.max(0, Math.min(100, c.deslocadoMaximo));
        c.porTique = Math.max(1, Math.min(200, c.porTique));
        c.precargaInicioSegundos = fin(c.precargaInicioSegundos, 600.0, 0, 7200);
        c.precargaRaioChunks = Math.max(0, Math.min(16, c.precargaRaioChunks));
        c.precargaPorPasso = Math.max(1, Math.min(64, c.precargaPorPasso));
        Janelas j = janelas;
        j.folgaSegundos = fin(j.folgaSegundos, 0.3, 0, 2);
        j.nivelFolgaSegundos = fin(j.nivelFolgaSegundos, 0.0, -1.0, 2);
        // Any negative result collapses to exactly -1.0, while a non-finite value becomes 0.0.
        if (j.nivelFolgaSegundos < 0) j.nivelFolgaSegundos = -1.0;
        j.tolAntesMs = Math.max(0L, Math.min(2000L, j.tolAntesMs));
        j.tolDepoisMs = Math.max(0L, Math.min(2000L, j.tolDepoisMs));
        j.latMaxMs = Math.max(250L, Math.min(10000L, j.latMaxMs));
        j.contaIntervaloMs = Math.max(100L, Math.min(5000L, j.contaIntervaloMs));
        if (j.padroes == null) j.padroes = padroes();
        // Windows without id or bloco, with non-finite bounds or with ate before de are dropped;
        // ate equal to de is kept.
        j.padroes.removeIf(d -> d == null || d.id == null || d.id.isBlank()
                || d.bloco == null || d.bloco.isBlank() || !Double.isFinite(d.de)
                || !Double.isFinite(d.ate) || d.ate < d.de);
        for (Def d : j.padroes) {
            d.id = d.id.trim(); d.bloco = d.bloco.trim();
            // Verbs are trimmed and lowercased, so " Pulo " becomes pulo; null or any word outside
            // the four known verbs becomes ataque.
            d.verbo = d.verbo == null ? "ataque" : d.verbo.trim().toLowerCase(Locale.ROOT);
            if (!List.of("ataque", "pulo", "segura", "solte").contains(d.verbo))
                d.verbo = "ataque";
            if (!Double.isFinite(d.furiaMinima) || d.furiaMinima < 0) d.furiaMinima = 0.0;
            if (!Double.isFinite(d.impacto)) d.impacto = -1.0;
            // The perfect range is kept or reset as a pair: if either end is non-finite or the
            // range is reversed, both become -1.0.
            if (!Double.isFinite(d.perfeitoDe) || !Double.isFinite(d.perfeitoAte)
                    || d.perfeitoAte < d.perfeitoDe) { d.perfeitoDe = -1.0; d.perfeitoAte = -1.0; }
        }
        Choque k = choque;
        k.nivelA = fin(k.nivelA, 0.45, 0.0, 1.0);
        // nivelB is floored at nivelA, and mediaAte at mediaDe below, so each pair stays ordered
        // after clamping.
        k.nivelB = fin(k.nivelB, 0.75, k.nivelA, 1.0);
        k.mediaDe = fin(k.mediaDe, 10.3, 0, 600);
        k.mediaAte = fin(k.mediaAte, 28.0, k.mediaDe, 600);
        k.perfeitoTolMs = Math.max(0L, Math.min(500L, k.perfeitoTolMs));
        k.validadeSegundos = fin(k.validadeSegundos, 5.0, 1, 60);
        k.chamaMinimaSegundos = fin(k.chamaMinimaSegundos, 0.5, 0, 30);
        k.intervaloMs = Math.max(100L, Math.min(2000L, k.intervaloMs));
        Maos m = maos;
        if (m.sobreposto == null || m.sobreposto.isBlank()) m.sobreposto = "aurora_25";
        m.compassos = fin(m.compassos, 9, 1, 64);
        m.antecedencia = fin(m.antecedencia, 0.15, 0, 3);
        m.soproEmpurrao = fin(m.soproEmpurrao, 1.1, 0, 5);
        m.lumesPorParticipante = fin(m.lumesPorParticipante, 1.5, 0, 1000);
        m.tetoFracaoAurora = fin(m.tetoFracaoAurora, 0.04, 0, 0.5);
        m.margemRaio = fin(m.margemRaio, 6.0, 0, 64);
        Sombras s = sombras;
        if (s.sobreposto == null || s.sobreposto.isBlank()) s.sobreposto = "luta1_50";
        s.compassos = fin(s.compassos, 12, 2, 64);
        s.antecedencia = fin(s.antecedencia, 0.25, 0, 3);
        s.adiarMaximoSegundos = fin(s.adiarMaximoSegundos, 3.0, 0, 120);
        // Valores negativos são mantidos; só há teto.
        s.quedaMult = !Double.isFinite(s.quedaMult) ? -1.0 : Math.min(20.0, s.quedaMult);
        s.quedaQuebraSegundos = !Double.isFinite(s.quedaQuebraSegundos) ? -1.0
                : Math.min(10.0, s.quedaQuebraSegundos);
        s.margemArea = fin(s.margemArea, 6.0, 0, 64);
        // luzes cannot be null here because it was replaced with the other sections at the start
        // of the method.
        luzes.reiPuxadoEm = fin(luzes.reiPuxadoEm, 90.9, 0, 600);
        luzes.reiPuxadoSemPonte = fin(luzes.reiPuxadoSemPonte, 54.4, 0, 600);
        // taxaPor10s ends within 10..1000 whatever the input.
        taxaPor10s = Math.max(10, Math.min(1000, taxaPor10s));
        return this;
    }

    public static final class Sombras {
        public boolean ativo = true;
        public String sobreposto = "luta1_50";
        public double compassos = 12;
        public double antecedencia = 0.25;
        public double adiarMaximoSegundos = 3.0;
        public boolean quedaNaFicha = true;
        public double quedaMult = -1.0;
        public double quedaQuebraSegundos = -1.0;
        public double margemArea = 6.0;
    }
    public Sombras sombras = new Sombras();

    public static final class Luzes {
        public boolean ativo = true;
        public double reiPuxadoEm = 90.9;
        public double reiPuxadoSemPonte = 54.4;
    }
    public Luzes luzes = new Luzes();
}
