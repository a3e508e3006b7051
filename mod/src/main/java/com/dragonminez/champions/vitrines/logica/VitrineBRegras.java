package com.dragonminez.champions.vitrines.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Regras puras da vitrine B (a esfera do Beerus, V7): pressão sobre o medidor, impulso das vozes,
 * a subida do Goku, o dom do Divino e o alívio pelo tempo na fase, lidos do bloco
 * {@code mecanicas.esfera} dos extras da luta; mais as curvas do sol, do fogo, das rachas, dos
 * estilhaços e do anel do domo desenhados no cliente. Dependência só de Gson + matemática.
 */
public final class VitrineBRegras {

    /** Guarda anti-salto: no máximo um passo vale isso. */
    public static final long PASSO_MAX_MS = 1_000L;

    private VitrineBRegras() {}

    /** O bloco mecanicas.esfera dos extras (ou vazio: valem os padrões). */
    public static JsonObject blocoEsfera(JsonObject extras) {
        return objeto(objeto(extras, "mecanicas"), "esfera");
    }

    /** Delta clampado de um passo (pausa/reconexão não viram passo gigante). */
    public static long dtMs(long agoraMs, long ultimoMs) {
        // Long.MIN_VALUE marks that there is no previous step; a clock standing still or going back
        // gives 0.
        if (ultimoMs == Long.MIN_VALUE || agoraMs <= ultimoMs) return 0L;
        return Math.min(PASSO_MAX_MS, agoraMs - ultimoMs);
    }

    // ---- regras da esfera ----

    /** O céu: cores do sol e a subida/crescimento ao longo das fases. */
    public record Ceu(int cor, int cor2, int cor3, int halo, double alturaBase, double alturaSobe,
                      double raioBase, double raioCresce, int fases) {
        static Ceu ler(JsonObject c) {
            return new Ceu(corHex(c, "cor", 0xFFB347), corHex(c, "cor2", 0xFFF1C2), corHex(c, "cor3", 0xFF6A2B),
                    corHex(c, "halo", 0xB266FF),
                    limitar(decimal(c, "alturaBase", 18.0), 0.0, 200.0, 18.0),
                    limitar(decimal(c, "alturaSobe", 14.0), 0.0, 200.0, 14.0),
                    limitar(decimal(c, "raioBase", 2.0), 0.0, 64.0, 2.0),
                    limitar(decimal(c, "raioCresce", 9.0), 0.0, 128.0, 9.0),
                    (int) limitar(decimal(c, "fases", 3.0), 1.0, 16.0, 3.0));
        }
    }

    /** O fogo da destruição: fases em que acende e o trecho da fase em que sobe. */
    public record Fogo(Set<Integer> fases, double de, double ate, double forca, int cor, int cor2) {
        static Fogo ler(JsonObject f) {
            double de = limitar(decimal(f, "de", 0.6), 0.0, 1.0, 0.6);
            return new Fogo(inteiros(f, "fases", Set.of(2)), de,
                    // ate never sits at or below de, so the ramp always has a width.
                    Math.max(de + 0.01, limitar(decimal(f, "ate", 1.0), 0.0, 1.0, 1.0)),
                    limitar(decimal(f, "forca", 0.8), 0.0, 1.0, 0.8),
                    corHex(f, "cor", 0xFFFFFF), corHex(f, "cor2", 0xFFE9A8));
        }
    }

    /** As regras da esfera. */
    public record Esfera(Set<Integer> fases, double pressaoPorS, Map<String, Double> golpes,
                         Map<String, Double> vozes, String gokuFala, double gokuDuraS, double gokuGanhoPorS,
                         double[] gokuDe, Set<Integer> domFases, double domImpulso, double domRecargaS, int domMax,
                         Ceu ceu, Fogo fogo) {
        public static Esfera ler(JsonObject e) {
            return new Esfera(
                    inteiros(e, "fases", Set.of(0, 1, 2)),
                    limitar(decimal(e, "pressaoPorS", 0.004), 0.0, 0.2, 0.004),
                    numerosPorNome(objeto(e, "golpes"), 0.0, 10.0),
                    numerosPorNome(objeto(e, "vozes"), -0.5, 0.5),
                    texto(e, "gokuFala", ""),
                    limitar(decimal(e, "gokuDuraS", 3.0), 0.0, 30.0, 3.0),
                    limitar(decimal(e, "gokuGanhoPorS", 0.03), 0.0, 0.5, 0.03),
                    tresNumeros(e, "gokuDe", new double[]{-6.0, 4.0, 10.0}),
                    inteiros(e, "domFases", Set.of(0, 1, 2)),
                    limitar(decimal(e, "domImpulso", 0.03), 0.0, 0.3, 0.03),
                    limitar(decimal(e, "domRecargaS", 5.0), 0.0, 120.0, 5.0),
                    (int) limitar(decimal(e, "domMax", 6.0), 0.0, 1000.0, 6.0),
                    Ceu.ler(objeto(e, "ceu")),
                    Fogo.ler(objeto(e, "fogo")));
        }
    }

    /** Alívio: a pressão cai de 1 até {@code minimo} entre {@code inicioS} e {@code cheioS} na fase. */
    public record Alivio(double inicioS, double cheioS, double minimo) {
        public static Alivio ler(JsonObject esfera) {
            JsonObject a = objeto(esfera, "alivio");
            double inicio = limitar(decimal(a, "inicioS", 20.0), 0.0, 600.0, 20.0);
            return new Alivio(inicio, Math.max(inicio + 1.0, limitar(decimal(a, "cheioS", 60.0), 0.0, 1200.0, 60.0)),
                    limitar(decimal(a, "minimo", 0.35), 0.0, 1.0, 0.35));
        }

        public double fator(double segundosNaFase) {
            return 1.0 - (1.0 - minimo) * su((segundosNaFase - inicioS) / (cheioS - inicioS));
        }
    }

    /** Uma fala da fase e o valor do medidor ({@code 1 - vida} do momento) em que ela dispara. */
    public record Limiar(double limiar, String fala) {}

    /** Impulso das vozes cujo limiar o medidor já alcançou, cada uma uma vez (guardadas em {@code dadas}). */
    public static double impulsosDasVozes(double valor, List<Limiar> limiares, Map<String, Double> vozes,
                                          Set<String> dadas) {
        double soma = 0.0;
        for (Limiar l : limiares) {
            Double impulso = vozes.get(l.fala());
            if (impulso == null || valor < l.limiar()) continue;
            if (dadas.add(l.fala())) soma += impulso;
        }
        return soma;
    }

    /** A fala do Goku acabou de disparar (uma vez por encontro). */
    public static boolean gokuComeca(double valor, List<Limiar> limiares, String gokuFala, Set<String> dadas) {
        if (gokuFala == null || gokuFala.isEmpty()) return false;
        for (Limiar l : limiares) {
            // The Goku mark is kept apart from the voice ids, so one line can be both.
            if (gokuFala.equals(l.fala()) && valor >= l.limiar() && dadas.add("goku:" + gokuFala)) return true;
        }
        return false;
    }

    /**
     * Ganho de um passo: a pressão tira do medidor nas fases dela (multiplicada pelo golpe em
     * aviso, se listado) e a subida do Goku soma enquanto dura.
     */
    public static double passo(Esfera e, int fase, String execucao, long dtMs, boolean gokuSubindo,
                               boolean comPressao, boolean comGoku) {
        if (e == null || dtMs <= 0) return 0.0;
        double s = dtMs / 1000.0;
        double ganho = 0.0;
        if (comPressao && e.fases().contains(fase)) {
            double mult = execucao == null || execucao.isEmpty() ? 1.0 : e.golpes().getOrDefault(execucao, 1.0);
            ganho -= e.pressaoPorS() * mult * s;
        }
        if (comGoku && gokuSubindo) ganho += e.gokuGanhoPorS() * s;
        return ganho;
    }

    /** O dom vale na fase, abaixo do teto de usos e fora da recarga. */
    public static boolean domVale(Esfera e, int fase, long agoraMs, long ultimoMs, int usos) {
        if (e == null || !e.domFases().contains(fase) || usos >= e.domMax()) return false;
        return ultimoMs == Long.MIN_VALUE || agoraMs - ultimoMs >= (long) (e.domRecargaS() * 1000.0);
    }

    // ---- o sol ----

    /** Faixa da barra da fase {@code f}: do fim da anterior (ou do início) até o fim dela. */
    public static double[] faixaDaFase(double inicio, double[] fins, int f) {
        if (fins == null || fins.length == 0) return new double[]{inicio, 1.0};
        int i = Math.max(0, Math.min(fins.length - 1, f));
        double de = i == 0 ? inicio : fins[i - 1];
        return new double[]{de, Math.max(de, fins[i])};
    }

    /** Progresso 0–1 da barra dentro da faixa; faixa vazia conta como completa. */
    public static double progressoNaFase(double barra, double de, double ate) {
        if (ate - de < 1e-6) return barra >= ate ? 1.0 : 0.0;
        return Math.max(0.0, Math.min(1.0, (barra - de) / (ate - de)));
    }

    /** Fração da subida do céu: fases inteiras mais o progresso da atual, sobre as fases do céu. */
    private static double subida(Ceu c, int f, double prog) {
        return Math.min(1.0, (Math.max(0, f) + su(prog)) / c.fases());
    }

    public static double alturaDoSol(Ceu c, int f, double prog) {
        return c.alturaBase() + c.alturaSobe() * subida(c, f, prog);
    }

    public static double raioDoSol(Ceu c, int f, double prog) {
        return c.raioBase() + c.raioCresce() * subida(c, f, prog);
    }

    /** Pulsação do raio do sol: {@code pulso} é a frequência (rad/s). */
    public static double pulso(double tempo, double pulso) {
        return 1.0 + 0.025 * Math.sin(tempo * pulso) + 0.01 * Math.sin(tempo * pulso * 2.3 + 1.0);
    }

    /** Força do halo numa banda (múltiplo do raio): cheia na borda do corpo, some em 2,3 R. */
    public static double forcaDoHalo(double banda) {
        return 0.55 * (1.0 - su((banda - 1.0) / 1.3));
    }

    /** Altura da coroa (fração do raio) no ângulo, ondulando com o tempo. */
    public static double coroa(double ang, double fase) {
        double a = 0.5 + 0.5 * Math.sin(ang * 7.0 + fase * 1.3);
        double b = 0.5 + 0.5 * Math.sin(ang * 3.0 - fase * 0.7);
        double c = Math.sin(ang * 13.0 + fase * 2.1);
        return 0.10 + 0.12 * a * b + 0.04 * c * c;
    }

    /** Raios (fração de R) das faixas do corpo do sol, do centro à borda. */
    public static final double[] PERFIL_R = {0.0, 0.45, 0.75, 0.92, 1.0};
    private static final double[] PERFIL_A = {1.0, 0.95, 0.85, 0.70, 0.40};

    public static double alfaDoPerfil(int b) {
        return PERFIL_A[Math.max(0, Math.min(PERFIL_A.length - 1, b))];
    }

    /** Cor da faixa: do centro para a borda e, na última, puxada para o anel. */
    public static int corDoPerfil(int b, int centro, int borda, int anel) {
        return switch (Math.max(0, Math.min(4, b))) {
            case 0 -> centro & 0xFFFFFF;
            case 1 -> mix(centro, borda, 0.35);
            case 2 -> mix(centro, borda, 0.75);
            case 3 -> borda & 0xFFFFFF;
            default -> mix(borda, anel, 0.6);
        };
    }

    /** Grão {@code g} sobre o disco: {x, y, raio, alfa}, em frações de R. */
    public static double[] grao(int g, double fase) {
        double ang = 2 * Math.PI * g / 5.0 + fase * 0.2 * (1 + g * 0.3);
        double dist = 0.25 + 0.45 * (0.5 + 0.5 * Math.sin(fase * 0.9 + g * 1.7));
        return new double[]{Math.cos(ang) * dist, Math.sin(ang) * dist, 0.06 + 0.04 * sorte(g, 1),
                0.35 + 0.35 * (0.5 + 0.5 * Math.sin(fase * 1.6 + g))};
    }

    // ---- rachas e estilhaços ----

    /** Racha {@code fo} de {@code folhas}: 8 pontos do centro para fora, em frações da escala. */
    public static double[][] racha(int fo, int folhas, double quebra) {
        double base = 2 * Math.PI * (fo + sorte(fo, 3) * 0.4) / Math.max(1, folhas);
        double comp = Math.max(0.0, Math.min(1.0, quebra)) * (0.55 + 0.45 * sorte(fo, 4)) * 1.1;
        double[][] p = new double[8][];
        double ang = base;
        for (int i = 0; i < 8; i++) {
            // The crack bends a little at every point, seeded so it keeps its shape.
            if (i > 0) ang += (sorte(fo * 8 + i, 5) - 0.5) * 0.3;
            double r = comp * i / 7.0;
            p[i] = new double[]{Math.cos(ang) * r, Math.sin(ang) * r};
        }
        return p;
    }

    /** Largura do ponto {@code i} da racha (fração da escala): afina para a ponta. */
    public static double larguraDaRacha(int i) {
        return 0.035 * (1.0 - 0.8 * Math.max(0, Math.min(7, i)) / 7.0);
    }

    /** Estilhaço {@code i} de {@code quantos} no progresso 0–1: {x, y, avanço, cauda, alfa, largura}. */
    public static double[] estilhaco(int i, int quantos, double tempo) {
        double t = Math.max(0.0, Math.min(1.0, tempo));
        double ang = 2 * Math.PI * (i + sorte(i, 1)) / Math.max(1, quantos);
        double abre = (0.3 + 0.6 * sorte(i, 2)) * (0.3 + t);
        return new double[]{Math.cos(ang) * abre, Math.sin(ang) * abre, t * (2.0 + 2.5 * sorte(i, 3)),
                0.4 + 0.8 * t, Math.sin(Math.PI * t), 0.03 + 0.03 * sorte(i, 4)};
    }

    /** Anel do domo no progresso 0–1: {fator do raio, força, altura das estacas}. */
    public static double[] anelDoDom(double progresso) {
        double p = Math.max(0.0, Math.min(1.0, progresso));
        double abre = 1.0 - Math.pow(1.0 - Math.min(1.0, p / 0.35), 3);
        double rebote = 0.2 + 0.8 * abre + 0.06 * Math.sin(p * 18.0) * (1.0 - p);
        double forca = Math.min(1.0, p / 0.08) * (1.0 - su((p - 0.7) / 0.3));
        return new double[]{rebote, forca, 2.5 * (1.0 - Math.pow(1.0 - Math.min(1.0, p / 0.5), 3))};
    }

    // ---- o fogo em volta da câmera ----

    /** Força do fogo: acende no trecho {@code de..ate} do progresso, nas fases dele. */
    public static double forcaDoFogo(Fogo f, int fase, double prog) {
        if (f == null || !f.fases().contains(fase)) return 0.0;
        return f.forca() * su((prog - f.de()) / (f.ate() - f.de()));
    }

    /** Língua {@code b}: {ângulo, elevação, comprimento, raio da base}. */
    public static double[] lingua(int b) {
        return new double[]{2 * Math.PI * b / 28.0 + (sorte(b, 1) - 0.5) * 0.2, -0.6 + 0.5 * sorte(b, 2),
                3.0 + 3.0 * sorte(b, 3), 0.6 + 0.8 * sorte(b, 4)};
    }

    /** Ponto {@code i} (0–7) da língua {@code b}, relativo à câmera, tremulando com o tempo. */
    public static double[] pontoDaLingua(int b, int i, double tempo) {
        double[] l = lingua(b);
        double t = i / 7.0;
        double r = 2.5 + l[2] * t;
        double treme = Math.sin(tempo * 6.0 + b + i * 0.8) * 0.3 * t;
        double ang = l[0] + treme * 0.2;
        return new double[]{Math.cos(ang) * r + treme, -1.5 + (2.2 + l[1]) * t * l[2] * 0.5, Math.sin(ang) * r};
    }

    /** Alfa do ponto {@code i} da língua: forte na base, some na ponta. */
    public static double forcaDaLingua(int i) {
        return 0.45 * Math.pow(1.0 - Math.max(0, Math.min(7, i)) / 7.0, 0.7);
    }

    /** Cor do domo pela raça do jogador ({@code "#rrggbb"} em {@code cores}), senão o padrão. */
    public static int corDaRaca(JsonObject cores, String raca, int padrao) {
        if (cores == null || raca == null || raca.isEmpty()) return padrao;
        return VitrineDRegras.cor(cores, raca, padrao);
    }

    // ---- primitivas ----

    /** Hash determinístico em [0, 1) por semente e canal (as partes inteiras). */
    public static double sorte(double semente, double canal) {
        return VitrineCRegras.sorte((long) Math.floor(semente), (int) Math.round(canal));
    }

    public static double su(double u) {
        double t = Math.max(0.0, Math.min(1.0, u));
        return t * t * (3.0 - 2.0 * t);
    }

    private static int mix(int a, int b, double t) {
        return VitrineDRegras.mix(a & 0xFFFFFF, b & 0xFFFFFF, t);
    }

    // ---- leitura segura do JSON ----

    private static JsonObject objeto(JsonObject pai, String k) {
        JsonElement e = pai == null ? null : pai.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static double decimal(JsonObject o, String k, double padrao) {
        JsonElement e = o.get(k);
        try {
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : padrao;
        } catch (RuntimeException ignorado) {
            return padrao;
        }
    }

    private static String texto(JsonObject o, String k, String padrao) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : padrao;
    }

    private static int corHex(JsonObject o, String k, int padrao) {
        return VitrineDRegras.cor(o, k, padrao);
    }

    private static double limitar(double v, double min, double max, double padrao) {
        return Double.isNaN(v) || Double.isInfinite(v) ? padrao : Math.max(min, Math.min(max, v));
    }

    private static Set<Integer> inteiros(JsonObject o, String k, Set<Integer> padrao) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) return padrao;
        Set<Integer> out = new LinkedHashSet<>();
        for (JsonElement i : e.getAsJsonArray()) {
            try { out.add(i.getAsInt()); } catch (RuntimeException ignorado) {}
        }
        return out;
    }

    /** Um objeto nome → número, com cada número limitado; entradas que não são números são puladas. */
    private static Map<String, Double> numerosPorNome(JsonObject o, double min, double max) {
        Map<String, Double> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                double d = v.getAsDouble();
                if (Double.isFinite(d)) out.put(e.getKey(), Math.max(min, Math.min(max, d)));
            }
        }
        return Collections.unmodifiableMap(out);
    }

    private static double[] tresNumeros(JsonObject o, String k, double[] padrao) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) return padrao;
        JsonArray a = e.getAsJsonArray();
        if (a.size() != 3) return padrao;
        try {
            return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
        } catch (RuntimeException ignorado) {
            return padrao;
        }
    }
}
