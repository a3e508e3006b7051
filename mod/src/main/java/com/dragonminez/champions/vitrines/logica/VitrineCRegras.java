package com.dragonminez.champions.vitrines.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Regras puras da vitrine C: Furia de Beerus, ciclo de golpes do Vegeta SSJ2, Calma,
 * Dominio (marca "convite"), anel do Dominio e estilhacos, lidos de um ruleset JSON.
 */
public final class VitrineCRegras {

    /** Ids das vitrines. */
    public static final String V3 = "beerus_minhabulma_b25";
    public static final String V5 = "beerus_cidade_b34";

    /** Guarda anti-salto: no maximo um passo vale isso. */
    public static final long PASSO_MAX_MS = 1_000L;

    /** Codigos de estado (pose do Vegeta; 0..2 tambem em {@link #furiaAcao}). */
    public static final int GUARDA = 0, ENTRA = 1, GOLPE = 2, SAI = 3;

    /** Vida (s) de um estilhaco. */
    public static final double ESTILHACO_VIDA_S = 2.2;

    private VitrineCRegras() {}

    // ---- navegacao segura do ruleset ----

    /** Sub-bloco mecanicas.&lt;chave&gt; (ou vazio) sem jamais lancar NPE. */
    public static JsonObject bloco(JsonObject ruleset, String chave) {
        if (ruleset == null) return new JsonObject();
        return objeto(objeto(ruleset, "mecanicas"), chave);
    }

    // ---- tempo morto sem artefato ----

    /** Delta clampado de um passo (pausa/reconexao nao viram passo gigante). */
    public static long dtMs(long agoraMs, long ultimoMs) {
        // Long.MIN_VALUE marks that there is no previous step. A clock that stands still or goes
        // backwards gives 0. For example, now 5000 and last 2000 gives 1000, not 3000.
        if (ultimoMs == Long.MIN_VALUE || agoraMs <= ultimoMs) return 0L;
        return Math.min(PASSO_MAX_MS, agoraMs - ultimoMs);
    }

    // ---- Furia de Beerus ----

    /** Bloco {@code furia} das regras. */
    public record Furia(Set<Integer> fases, boolean semRecarga, boolean contagia, double contagiaAtrasoS) {
        public static Furia ler(JsonObject f) {
            return new Furia(
                inteiros(f, "fases", Set.of(0)),
                booleano(f, "semRecarga", true),
                booleano(f, "contagia", true),
                limitar(decimal(f, "contagiaAtrasoS", 1.2d), 0.0d, 30.0d, 1.2d));
        }
        public boolean vale(int fase) { return fases.contains(fase); }
    }

    /**
     * Acao da Furia: ENTRA contra uma "RECARGA", GOLPE (contagio) quando "LIVRE" depois do
     * atraso e ainda sem contagio, senao GUARDA.
     */
    public static int furiaAcao(Furia f, int fase, String procurado, double atrasoS, boolean contagiou,
                                boolean usaRecarga, boolean usaContagio) {
        if (f == null || !f.vale(fase) || procurado == null) return GUARDA;
        // Recharge takes precedence over contagion when both apply.
        if (usaRecarga && f.semRecarga() && "RECARGA".equals(procurado)) return ENTRA;
        if (usaContagio && f.contagia() && !contagiou && atrasoS >= f.contagiaAtrasoS()
            && "LIVRE".equals(procurado)) return GOLPE;
        return GUARDA;
    }

    // ---- Vegeta SSJ2 ----

    /** Bloco {@code vegeta} das regras. */
    public record Vegeta(Set<Integer> fases, String forma, double cicloS, double primeiroS,
                         double[] golpesS, double ganho, double duplaJanelaS, double duplaBonus,
                         double[] posto, double[] contato, double entraS, double saiS) {
        public static Vegeta ler(JsonObject v) {
            double ciclo = limitar(decimal(v, "cicloS", 7.0), 2.0, 60.0, 7.0);
            double[] golpes = numeros(v, "golpesS", new double[]{0.55, 0.95, 1.45});
            // So golpes dentro do ciclo (com 0.2s de folga no fim), em ordem.
            List<Double> ok = new ArrayList<>();
            for (double g : golpes) {
                // Strikes outside [0, ciclo-0.2) are dropped. Sorting keeps fimDosGolpes equal to
                // the latest strike. The list may end up empty, and then pose stays GUARDA.
                if (g >= 0 && g < ciclo - 0.2) ok.add(g);
            }
            ok.sort(Double::compare);
            double[] golpesValidos = new double[ok.size()];
            for (int i = 0; i < golpesValidos.length; i++) golpesValidos[i] = ok.get(i);
            return new Vegeta(
                inteiros(v, "fases", Set.of(0)),
                texto(v, "forma", "dragonminez:saga_vegeta_end_ssj2"),
                ciclo,
                limitar(decimal(v, "primeiroS", 2.4d), 0.0d, 60.0d, 2.4d),
                golpesValidos,
                limitar(decimal(v, "ganho", 0.005d), 0.0d, 0.2d, 0.005d),
                limitar(decimal(v, "duplaJanelaS", 1.6d), 0.0d, 10.0d, 1.6d),
                limitar(decimal(v, "duplaBonus", 0.009d), 0.0d, 0.3d, 0.009d),
                tresNumeros(v, "posto", new double[]{2.6, 1.3, 4.4}),
                tresNumeros(v, "contato", new double[]{0.35, 0.35, 1.3}),
                limitar(decimal(v, "entraS", 0.4), 0.05, 3.0, 0.4),
                limitar(decimal(v, "saiS", 0.5), 0.05, 3.0, 0.5));
        }
        public boolean vale(int fase) { return fases.contains(fase); }
        public double fimDosGolpes() { return golpesS.length == 0 ? 0.0 : golpesS[golpesS.length - 1]; }
    }

    /** Indice do ciclo corrente: piso de (decorrido-primeiro)/ciclo, ou -1 antes do primeiro. */
    public static int ciclo(Vegeta v, double decorridoS) {
        if (v == null || decorridoS < v.primeiroS()) return -1;
        // For example, with primeiroS 2.4, cicloS 7 and decorrido 10, floor(7.6/7) is 1, the
        // second cycle.
        return (int) Math.floor((decorridoS - v.primeiroS()) / v.cicloS());
    }

    public static double noCiclo(Vegeta v, double decorridoS) {
        int c = ciclo(v, decorridoS);
        // Before the first cycle this is negative, so callers check ciclo() before using it as a
        // clock.
        return c < 0 ? decorridoS - v.primeiroS() : decorridoS - v.primeiroS() - c * v.cicloS();
    }

    public static int golpesAte(Vegeta v, double decorridoS) {
        int c = ciclo(v, decorridoS);
        if (c < 0) return 0;
        double relogio = noCiclo(v, decorridoS);
        int n = c * v.golpesS().length;
        // Strikes from full cycles plus those already reached in this one. With golpes {0.55,
        // 0.95, 1.45}, c=1 and a clock of 1.0, this gives 3+2=5.
        for (double g : v.golpesS()) if (relogio >= g) n++;
        return n;
    }

    /** Ganho dos golpes que caem entre {@code antesS} e {@code agoraS}. */
    public static double ganhoEntre(Vegeta v, double antesS, double agoraS) {
        if (v == null || agoraS <= antesS) return 0.0d;
        // A strike at time g counts when antesS < g <= agoraS, because golpesAte uses >=. No
        // strike is counted twice across steps.
        return (golpesAte(v, agoraS) - golpesAte(v, antesS)) * v.ganho();
    }

    /** Do primeiro golpe do ciclo ate {@code duplaJanelaS} depois do ultimo. */
    public static boolean janelaDupla(Vegeta v, double decorridoS) {
        if (v == null || v.golpesS().length == 0) return false;
        if (ciclo(v, decorridoS) < 0) return false;
        double relogio = noCiclo(v, decorridoS);
        return relogio >= v.golpesS()[0] && relogio <= v.fimDosGolpes() + v.duplaJanelaS();
    }

    // ---- pose do Vegeta no ciclo: espera, entra, golpes, sai ----

    public record Pose(int estado, int golpe, double u, int lado) {}

    public static Pose pose(Vegeta v, double decorridoS) {
        int c = ciclo(v, decorridoS);
        // The side alternates each cycle. Before the first cycle it counts as cycle 0, which is
        // side 1.
        int lado = (Math.max(0, c) % 2 == 0) ? 1 : -1;
        if (c < 0 || v.golpesS().length == 0) return new Pose(GUARDA, -1, 0.0, lado);
        double i = noCiclo(v, decorridoS);
        double g0 = v.golpesS()[0];
        double fim = v.fimDosGolpes();
        double im = g0 - v.entraS();
        // After the last strike there is a 0.35 s swing, then saiS of exit. Anything later is idle
        // until the cycle ends.
        double sa = fim + 0.35 + v.saiS();
        // When entraS >= the first strike, im <= 0 and this branch is skipped, since the clock is
        // never negative here. The 0.0 guards the division.
        if (i < im) return new Pose(GUARDA, -1, im <= 0 ? 0.0 : i / im, lado);
        if (i < g0) return new Pose(ENTRA, -1, su((i - im) / v.entraS()), lado);
        if (i < fim + 0.35) {
            int k = 0;
            // k is the last strike reached. This relies on golpesS being sorted.
            for (int j = 0; j < v.golpesS().length; j++) if (i >= v.golpesS()[j]) k = j;
            double prox = k + 1 < v.golpesS().length ? v.golpesS()[k + 1] : fim + 0.35;
            // The 0.05 floor keeps u finite when two strikes share the same time.
            return new Pose(GOLPE, k, Math.min(1.0, (i - v.golpesS()[k]) / Math.max(0.05, prox - v.golpesS()[k])), lado);
        }
        if (i < sa) return new Pose(SAI, -1, su((i - fim - 0.35) / v.saiS()), lado);
        return new Pose(GUARDA, -1, Math.min(1.0, (i - sa) / Math.max(0.05, v.cicloS() - sa)), lado);
    }

    /** Lugar local do Vegeta conforme a pose (posto de repouso, contato do golpe e o espelho). */
    public static double[] lugar(Vegeta v, double decorridoS) {
        Pose p = pose(v, decorridoS);
        double[] rep = {v.posto()[0], v.posto()[1], v.posto()[2] * p.lado()};          // repouso: +z*lado
        double[] ata = {v.contato()[0], v.contato()[1], v.contato()[2] * p.lado()};         // contato do golpe
        double[] lado = {v.posto()[0], v.posto()[1], -v.posto()[2] * p.lado()};   // espelho pro arco de saida
        // Once the exit arc has ended, the pose stays at the mirrored post. The next cycle flips
        // lado, so its rest point equals this mirrored point and the Vegeta does not jump between
        // cycles. The 1e-9 absorbs rounding at the boundary.
        boolean foraDeCiclo = ciclo(v, decorridoS) >= 0 && v.golpesS().length > 0
            && noCiclo(v, decorridoS) >= v.fimDosGolpes() + 0.35 + v.saiS() - 1e-9;
        return switch (p.estado()) {
            case ENTRA -> mix(rep, ata, p.u());
            case GOLPE -> ata;
            case SAI -> arco(ata, lado, p.u(), 1.4);
            default -> foraDeCiclo ? lado : rep;
        };
    }

    // ---- Calma ----

    /** Bloco {@code calma} das regras. */
    public record Calma(int fase, double segundos, double ate) {
        public static Calma ler(JsonObject c) {
            return new Calma(
                (int) limitar(decimal(c, "fase", 1.0d), 0.0d, 16.0d, 1.0d),
                limitar(decimal(c, "segundos", 10.0d), 2.0d, 120.0d, 10.0d),
                limitar(decimal(c, "ate", 0.58d), 0.05d, 0.97d, 0.58d));
        }
    }

    /** A Calma vence na fase dela, depois de {@code segundos}, com a vida abaixo de {@code ate}. */
    public static boolean calmaVence(Calma c, int fase, double segundos, double vida) {
        // The life limit is strict, so a life exactly equal to ate does not win.
        return c != null && fase == c.fase() && segundos >= c.segundos() && vida < c.ate();
    }

    public record RegrasV3(Furia furia, Vegeta vegeta, Calma calma) {
        public static RegrasV3 ler(JsonObject mecanicas) {
            return new RegrasV3(
                Furia.ler(objeto(mecanicas, "furia")),
                Vegeta.ler(objeto(mecanicas, "vegeta")),
                Calma.ler(objeto(mecanicas, "calma")));
        }
    }

    // ---- Dominio Deus da Destruicao: impulso passivo + janela da marca "convite" ----

    /** Regras do Dominio. */
    public record Dom(Set<Integer> fases, String golpe, double janelaExtraS,
                      double impulsoJanela, double impulsoFora, double recargaS, int max) {
        public static Dom ler(JsonObject d) {
            return new Dom(
                inteiros(d, "fases", Set.of(0, 1)),
                texto(d, "golpe", "convite"),
                limitar(decimal(d, "janelaExtraS", 2.5d), 0.0d, 20.0d, 2.5d),
                limitar(decimal(d, "impulsoJanela", 0.04d), 0.0d, 0.5d, 0.04d),
                limitar(decimal(d, "impulsoFora", 0.01d), 0.0d, 0.5d, 0.01d),
                limitar(decimal(d, "recargaS", 5.0d), 0.0d, 120.0d, 5.0d),
                (int) limitar(decimal(d, "max", 14.0d), 0.0d, 1000.0d, 14.0d));
        }
    }

    /** Impulso a aplicar agora (0 = cap/recarga/fase fora). */
    public static double domImpulso(Dom dom, int fase, boolean naJanela, long agoraMs, long ultimoMs, int usos) {
        if (dom == null || !dom.fases().contains(fase) || usos >= dom.max()) return 0.0;
        // The cooldown is truncated to whole ms. A recargaS of 0 never blocks, and max 0 disables
        // the impulse entirely.
        if (ultimoMs != Long.MIN_VALUE && agoraMs - ultimoMs < (long) (dom.recargaS() * 1000.0)) return 0.0;
        return naJanela ? dom.impulsoJanela() : dom.impulsoFora();
    }

    /** O golpe da marca conta sempre; fora dele, vale ate {@code janelaExtraS} depois da marca. */
    public static boolean janelaDoConvite(Dom dom, String golpeMarca, long agoraMs, long marcaMs) {
        if (dom == null) return false;
        if (dom.golpe().equals(golpeMarca)) return true;
        // The window is inclusive at janelaExtraS. Long.MIN_VALUE means no mark yet.
        return marcaMs != Long.MIN_VALUE && agoraMs - marcaMs <= (long) (dom.janelaExtraS() * 1000.0);
    }

    // ---- anel do Dominio e estilhacos ----

    /** Raio atual do anel: cresce com a idade ate bater no teto (clamp dos dois lados). */
    public static double raioDoAnel(double raioPorSegundo, double raioMax, double idadeS) {
        if (idadeS <= 0) return 0.0;
        return Math.min(Math.max(0.0, raioMax), Math.max(0.0, raioPorSegundo) * idadeS);
    }

    /** Idade (s) em que o anel cruza {@code distancia} de raio. Velocidade nao-positiva = nao chega. */
    public static double chegadaDoAnel(double raioPorSegundo, double distancia) {
        // Double.MAX_VALUE stands for "never arrives". Negative distances count as 0.
        if (raioPorSegundo <= 1e-6) return Double.MAX_VALUE;
        return Math.max(0.0, distancia) / raioPorSegundo;
    }

    /**
     * Estilhaco da {@code semente} aos {@code idadeS}, saindo de {@code origem} para longe de
     * {@code centro}: {x, y, z, giro, alfa, escala}.
     */
    public static double[] estilhaco(long semente, double idadeS, double[] origem, double[] centro) {
        double r1 = sorte(semente, 1);
        double r2 = sorte(semente, 2);
        double r3 = sorte(semente, 3);
        double r4 = sorte(semente, 4);
        double dx = origem[0] - centro[0];
        double dz = origem[2] - centro[2];
        double dist = Math.sqrt(dx * dx + dz * dz);
        // With the origin on the center, the direction comes from r1 so fragments still spread.
        if (dist < 1e-4) {
            // em cima do centro: direcao sorteada
            dx = Math.cos(r1 * Math.PI * 2.0);
            dz = Math.sin(r1 * Math.PI * 2.0);
            dist = 1.0;
        }
        double ux = dx / dist;
        double uz = dz / dist;
        double frente = 2.0 + 4.0 * r1;
        double lateral = (r2 - 0.5) * 3.0;
        double subida = 1.0 + 2.5 * r3;
        double t = Math.max(0.0, idadeS);
        double x = origem[0] + (ux * frente - uz * lateral) * t;
        double z = origem[2] + (uz * frente + ux * lateral) * t;
        // Vertical launch speed is between 1 and 3.5, with a pull of 8 per s^2. Height peaks at t
        // = subida/16.
        double y = origem[1] + subida * t - 8.0 * t * t;
        double resta = Math.max(0.0, 1.0 - t / ESTILHACO_VIDA_S);
        // The fragment fades in over the first 1/12 s and fades out over the last 1 s of its 2.2 s
        // life. For example, at t=1.7, resta is about 0.227, giving alfa 0.5.
        double alfa = Math.min(1.0, t * 12.0) * Math.min(1.0, resta * 2.2);
        // Rotation starts from a seeded phase, spins at 4 to 13 rad/s, and wraps to [0, 2*PI).
        return new double[]{x, y, z, (r4 * 6.283 + t * (4.0 + 9.0 * r2)) % (2.0 * Math.PI), alfa,
            0.16 + 0.26 * r4};
    }

    // ---- primitivas compartilhadas ----

    /** Hash deterministico por (semente, canal) em [0, 1): igual em toda plataforma. */
    public static double sorte(long semente, int canal) {
        // The 64-bit seed is folded to 32 bits. All multiplications wrap in int arithmetic, which
        // Java defines exactly, so the result is the same on every platform.
        int h = (int) (semente ^ (semente >>> 32)) * 0x045d_9f3b + canal * 0x27d4_eb2d;
        h = (h ^ (h >>> 15)) * 0x2c1b_3c6d;
        h = (h ^ (h >>> 12)) * 0x297a_2d39;
        h ^= (h >>> 15);
        // Only the low 24 bits are kept, and a double holds them exactly. The largest result is
        // (2^24-1)/2^24, so 1.0 is never returned.
        return (h & 0xFF_FFFF) / (double) 0x100_0000;
    }

    public static double su(double u) {
        double t = Math.max(0.0, Math.min(1.0, u));
        // Smoothstep on the clamped input: zero slope at 0 and 1.
        return t * t * (3.0 - 2.0 * t);
    }

    private static double[] mix(double[] p, double[] q, double k) {
        return new double[]{p[0] + (q[0] - p[0]) * k, p[1] + (q[1] - p[1]) * k, p[2] + (q[2] - p[2]) * k};
    }

    private static double[] arco(double[] p, double[] q, double u, double altura) {
        double[] r = mix(p, q, u);
        // The lift peaks at altura when u=0.5 and is zero at both ends.
        r[1] += altura * Math.sin(Math.PI * u);
        return r;
    }

    // ---- leitura segura do JSON ----

    private static JsonObject objeto(JsonObject pai, String k) {
        JsonElement e = pai == null ? null : pai.get(k);
        // A missing key or one of another type gives an empty object, so every reader falls back
        // to its defaults.
        return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : new JsonObject();
    }

    private static boolean booleano(JsonObject o, String k, boolean padrao) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()
            ? e.getAsBoolean() : padrao;
    }

    private static double decimal(JsonObject o, String k, double padrao) {
        JsonElement e = o.get(k);
        try {
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                ? e.getAsDouble() : padrao;
        } catch (RuntimeException ignorado) {
            return padrao;
        }
    }

    private static String texto(JsonObject o, String k, String padrao) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
            && !e.getAsString().isEmpty() ? e.getAsString() : padrao;
    }

    private static double limitar(double v, double min, double max, double padrao) {
        // NaN or infinite values become the default. Anything else is clamped to [min, max].
        return Double.isNaN(v) || Double.isInfinite(v) ? padrao : Math.max(min, Math.min(max, v));
    }

    private static Set<Integer> inteiros(JsonObject o, String k, Set<Integer> padrao) {
        JsonElement e = o.get(k);
        // An array that is present but empty, or whose elements all fail, gives an empty set, not
        // the default. That disables the mechanic in every phase.
        if (e == null || !e.isJsonArray()) return padrao;
        Set<Integer> out = new LinkedHashSet<>();
        for (JsonElement i : e.getAsJsonArray()) {
            // Elements that cannot be read as int are skipped one by one.
            try { out.add(i.getAsInt()); } catch (RuntimeException ignorado) {}
        }
        return out;
    }

    private static double[] numeros(JsonObject o, String k, double[] padrao) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) return padrao;
        JsonArray a = e.getAsJsonArray();
        double[] out = new double[a.size()];
        try {
            // A single unreadable element discards the whole array in favor of the default.
            for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsDouble();
            return out;
        } catch (RuntimeException ignorado) {
            return padrao;
        }
    }

    private static double[] tresNumeros(JsonObject o, String k, double[] padrao) {
        double[] n = numeros(o, k, padrao);
        // Anything but exactly three values (x, y, z) falls back to the default.
        return n.length == 3 ? n : padrao;
    }
}
