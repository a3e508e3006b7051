package com.dragonminez.champions.eventoaovivo.comum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cenários do evento: cada cenário é uma lista de peças (cubos, discos, sprites e fitas) montada a
 * partir do tempo e do contexto. A parte comum só calcula as peças; o cliente as desenha.
 */
public final class EvCenarios {

    private EvCenarios() {}

    /** z do meio do palco: a câmera do evento fica sobre ele. */
    public static final double MZ = 0.0;
    /** Batidas por minuto da trilha: uma batida dura 60/140 s. */
    static final double BPM = 140.0;
    public static final double[] COR_CHAMA = H("#ffa040");

    // ─── tipos ───

    /** Uma peça do cenário. k diz o tipo: "cubo", "disco", "sprite" ou "fita". */
    public static final class Peca {
        public String k, lote, tex;
        public double[] c, rot, tam, cor, n;
        public double luz, raio, alfa, tamS, larg;
        public double[][] pts;
        public double[] alfaPts;

        /** A peça em JSON, números com seis casas; um número inválido sai como null. */
        public String json() {
            StringBuilder b = new StringBuilder("{\"k\":").append(str(k));
            if (lote != null) b.append(",\"lote\":").append(str(lote));
            if (tex != null) b.append(",\"tex\":").append(str(tex));
            vet(b, "c", c); vet(b, "rot", rot); vet(b, "tam", tam); vet(b, "cor", cor); vet(b, "n", n);
            num(b.append(",\"luz\":"), luz); num(b.append(",\"alfa\":"), alfa);
            if ("disco".equals(k)) num(b.append(",\"raio\":"), raio);
            if ("sprite".equals(k)) num(b.append(",\"tam\":"), tamS);
            if ("fita".equals(k)) {
                num(b.append(",\"larg\":"), larg);
                b.append(",\"pts\":[");
                if (pts != null) for (int i = 0; i < pts.length; i++) vetor(b.append(i > 0 ? "," : ""), pts[i]);
                b.append(']');
                if (alfaPts != null) vetor(b.append(",\"alfaPts\":"), alfaPts);
            }
            return b.append('}').toString();
        }

        private static String str(String v) { return v == null ? "null" : "\"" + v + "\""; }

        private static void num(StringBuilder b, double v) {
            if (Double.isNaN(v) || Double.isInfinite(v)) b.append("null");
            else b.append(String.format(java.util.Locale.ROOT, "%.6f", v));
        }

        private static void vetor(StringBuilder b, double[] v) {
            if (v == null) { b.append("null"); return; }
            b.append('[');
            for (int i = 0; i < v.length; i++) num(b.append(i > 0 ? "," : ""), v[i]);
            b.append(']');
        }

        private static void vet(StringBuilder b, String nome, double[] v) {
            if (v != null) vetor(b.append(",\"").append(nome).append("\":"), v);
        }
    }

    /** Estado do mundo que os cenários leem; NaN quer dizer sem valor. */
    public static final class Mundo {
        public double velas, pista, reiSobe, luaBoca, esferasVisivel, giro, inclina;
        public double planetasLuz = Double.NaN, dragaoOuro = Double.NaN;
    }

    public record Inter(String id, double tl, boolean virou) {}

    public record Fenda(String id, double[] pos, String fase, double u) {}

    public record Setup(String id, double u, double tl) {}

    /** Contexto de montagem de um cenário. */
    public static final class Ctx {
        public String qual;
        public String escolha;
        public boolean polido = true;
        public boolean zapping;
        public double tl = Double.NaN, dur = Double.NaN;
        public double reacende = Double.NaN;
        public Double tlVirada;
        public Mundo mundo = new Mundo();
        public Inter inter;
        public List<Fenda> fendas = new ArrayList<>();
        public List<Setup> setups = new ArrayList<>();
        public double[] olho;
        /** Lajes da pista de dança acesas no passo atual (9x9, linha a linha) e a laje que brilha em ouro. */
        public int[] pistaJogo, lajeOuro;

        /** Tempo local no cenário, 0 quando não há. */
        public double tl0() { return Double.isNaN(tl) ? 0 : tl; }

        /** Duração do cenário, ou d quando não há. */
        public double durOu(double d) { return Double.isNaN(dur) || dur <= 0 ? d : dur; }
    }

    /** Paleta de um cenário: três cores do céu (alto, meio, horizonte), densidade da névoa e tinta. */
    public record Paleta(double[][] ceu, double nevoa, double[] tinta, double amb, Grade grade, String part, Pos pos) {}

    /** Gradação de cor; NaN ou null quer dizer o padrão. */
    public record Grade(double exp, double sat, double contraste, double[] sombra, double[] luz, double bloom,
                        double vinheta, double grao) {
        static final Grade NADA = new Grade(Double.NaN, Double.NaN, Double.NaN, null, null, Double.NaN, Double.NaN, Double.NaN);
    }

    /** Pós-processamento de um cenário. */
    public record Pos(double pixel, boolean paleta8, double papel, double silhueta, double agua, int cores) {
        static final Pos NADA = new Pos(0, false, 0, 0, 0, 0);
    }

    /** Giro do cenário em graus em torno do pivô: inclina em X, depois gira em Z. */
    public record Transformacao(double[] pivo, double rotZ, double rotX) {}

    static final Map<String, Paleta> PALETAS = new LinkedHashMap<>();

    static void pal(String id, String alto, String meio, String horiz, double nevoa, double amb) {
        PALETAS.put(id, new Paleta(new double[][]{H(alto), H(meio), H(horiz)}, nevoa, null, amb, Grade.NADA, null, Pos.NADA));
    }

    static {
        pal("salao", "#1a1030", "#3a2450", "#6a4070", 0.004, 0.5);
        pal("anel", "#0a0a20", "#20204a", "#40407a", 0.003, 0.5);
        pal("bastidor", "#140c10", "#2a1c20", "#403030", 0.006, 0.4);
        pal("ceu", "#02030c", "#0a1030", "#1a2a5a", 0.0015, 0.4);
        pal("corredor", "#0c0818", "#1c1430", "#2c2048", 0.005, 0.45);
        pal("papel", "#f4ecd8", "#e8dcc0", "#d8c8a0", 0.004, 0.8);
        pal("pixel", "#3a6ad0", "#6a9ae8", "#a0c8ff", 0.003, 0.8);
        pal("catedral", "#0c0812", "#1a1024", "#2a1a36", 0.005, 0.4);
        pal("gigante", "#1a0c06", "#3a1c0c", "#6a3414", 0.004, 0.5);
        pal("serpente", "#2a4a8a", "#5a8ac8", "#a8d0f0", 0.003, 0.7);
        pal("escolha", "#2a1020", "#4a2038", "#7a3850", 0.004, 0.6);
        pal("doces", "#f0a8d0", "#f8c8e0", "#fff0f8", 0.003, 0.8);
        pal("ossos", "#101008", "#201c14", "#383020", 0.006, 0.4);
        pal("sombras", "#06060a", "#0e0e16", "#1a1a24", 0.008, 0.3);
        pal("abismo", "#000814", "#001a30", "#003050", 0.007, 0.35);
        pal("kami", "#5aa0e8", "#a0d0f8", "#f0f8ff", 0.002, 0.8);
        pal("namek", "#3a8a5a", "#7ac8a0", "#c8f0d8", 0.003, 0.75);
        pal("espelhos", "#101828", "#283850", "#507090", 0.004, 0.6);
        pal("velas", "#0c0604", "#1e1008", "#3a200c", 0.006, 0.35);
    }

    /** Máximo de peças de um cenário em qualquer instante. */
    public static int orcamento(String id) { return existe(id) ? 1200 : 0; }

    /**
     * Soma de referência do cenário: os 12 primeiros dígitos hex do SHA-256 das peças montadas em
     * t = 100 + tl para tl = 0, 1, …, 7, com contexto padrão (qualidade alta, duração 8).
     */
    public static String somaDeReferencia(String id) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            for (int i = 0; i < 8; i++) {
                Ctx c = new Ctx();
                c.tl = i; c.dur = 8.0;
                for (Peca p : pecas(id, 100.0 + i, c))
                    md.update(p.json().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            StringBuilder b = new StringBuilder();
            for (byte x : md.digest()) b.append(String.format("%02x", x));
            return b.substring(0, 12);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ─── zapping ───

    /** Um canal do zapping: o cenário id, o número do canal, o nome e a chave de tradução do nome. */
    public record Canal(String id, String canal, String nome, String chave) {}

    /** O canal no ar: n-ésimo do zapping, há tl segundos. */
    public record CanalAgora(int n, String id, String canal, String nome, String chave, double tl) {}

    public static final Canal[] ZAPPING = {
            new Canal("papel", "04", "Papel", null), new Canal("pixel", "08", "Pixel", null),
            new Canal("catedral", "13", "Catedral", null), new Canal("doces", "21", "Doces", null),
            new Canal("serpente", "27", "Serpente", null), new Canal("namek", "32", "Namek", null),
            new Canal("kami", "40", "Kami", null), new Canal("espelhos", "55", "Espelhos", null)};

    /** O canal no ar em t, trocando a cada batida entre de e ate; null fora disso. */
    public static CanalAgora canal(double t, double de, double ate) {
        if (!(t >= de) || !(t < ate)) return null;
        double b = 60.0 / BPM;
        int n = (int) Math.floor((t - de) / b + 1e-6);
        Canal c = ZAPPING[n % ZAPPING.length];
        return new CanalAgora(n, c.id(), c.canal(), c.nome(), c.chave(), t - (de + n * b));
    }

    // ─── janelas do roteiro ───

    /** Trecho do roteiro em que um cenário fica no ar. */
    public record Janela(String id, double de, double dur) {}

    /**
     * O trecho de beats seguidos do mesmo cenário: o do cenário id (o trecho que contém t, senão o
     * primeiro), ou, com id null, o do beat que contém t. Null se não houver.
     */
    public static Janela janela(EvRoteiro R, double t, String id) {
        if (R == null || R.beats == null) return null;
        EvRoteiro.Beat[] B = R.beats;
        int achado = -1;
        for (int i = 0; i < B.length; i++) {
            boolean dentro = t >= B[i].de() && t < B[i].ate();
            if (id == null ? dentro : id.equals(B[i].cenario()) && (dentro || achado < 0)) {
                achado = i;
                if (dentro) break;
            }
        }
        if (achado < 0 || B[achado].cenario() == null) return null;
        String c = B[achado].cenario();
        int a = achado, z = achado;
        while (a > 0 && c.equals(B[a - 1].cenario())) a--;
        while (z < B.length - 1 && c.equals(B[z + 1].cenario())) z++;
        return new Janela(c, B[a].de(), B[z].ate() - B[a].de());
    }

    // ─── atores dos cenários ───

    /** Quanto o gato do cenário gigante abriu os olhos: 0 até 60% do trecho, 1 aos 80%. */
    public static double gatoAbre(double tl, double dur) {
        if (Double.isNaN(tl) || !(dur > 0)) return 0;
        return ease(clamp((tl / dur - 0.6) / 0.2, 0, 1));
    }

    /** O leviatã do abismo: passa (0..1 do trecho), olho e seu raio, rumo, cabeça e abertura da boca. */
    public record Leviata(double passa, double[] olho, double raioOlho, double[] rumo, double[] cabeca, double abre) {}

    public static Leviata leviata(double tl, double dur) {
        double u = Double.isNaN(tl) || !(dur > 0) ? 0 : clamp(tl / dur, 0, 1);
        double[] a = {-90, -24, MZ - 110}, b = {90, -18, MZ - 50};
        double[] cabeca = lerp(a, b, ease(u)), rumo = norm(sub(b, a));
        double[] olho = add(cabeca, new double[]{rumo[0] * 4, 3, 2});
        double abre = clamp(Math.sin(u * Math.PI) * 1.4 - 0.4, 0, 1);
        return new Leviata(u, olho, 2.5, rumo, cabeca, abre);
    }

    /** Ajuste dos corpos num cenário: deslocamento, giro (graus), ritmo, quadros por segundo e grade. */
    public record Ajuste(double[] d, double yaw, double tempo, double quantiza, double grade) {}

    public static final Map<String, Ajuste> CORPOS = Map.of(
            "pixel", new Ajuste(new double[]{0, 0, 0}, 0, 1.0, 8.0, 0.5),
            "papel", new Ajuste(new double[]{0, 0, 0}, 0, 1.0, 12.0, 0),
            "serpente", new Ajuste(new double[]{0, 9, 0}, 0, 1.0, 0, 0),
            "abismo", new Ajuste(new double[]{0, 0, 0}, 0, 0.6, 0, 0));

    /** O ajuste do corpo k no cenário; a sorte do corpo dá um giro e uma oscilação próprios. */
    public static Ajuste ajusteCorpo(String cen, int k, double t, double[] sorte) {
        Ajuste a = CORPOS.get(cen);
        if (a == null) return new Ajuste(new double[]{0, 0, 0}, 0, 1.0, 0, 0);
        double s0 = sorte != null && sorte.length > 0 ? sorte[0] : 0, s1 = sorte != null && sorte.length > 1 ? sorte[1] : 0;
        double[] d = a.d().clone();
        if ("abismo".equals(cen)) d[1] += 0.6 * Math.sin(t * 0.8 + s0 * Math.PI * 2);
        return new Ajuste(d, a.yaw() + (s1 - 0.5) * 20, a.tempo(), a.quantiza(), a.grade());
    }

    /** Campos de partículas por nome. */
    public static final Map<String, EvFxBase.CampoTipo> CAMPOS = Map.of(
            "brasas", new EvFxBase.CampoTipo(H("#ff9a40"), 0.15, 60, 0.8, 0.8, 0.2, 0, false, false, true, null),
            "neve", new EvFxBase.CampoTipo(H("#ffffff"), 0.12, 80, 0.7, -0.5, 0.3, 0.5, false, false, false, null),
            "bolhas", new EvFxBase.CampoTipo(H("#a0e0ff"), 0.2, 40, 0.5, 1.0, 0.1, 0, false, false, false, null),
            "pixels", new EvFxBase.CampoTipo(H("#ffffff"), 0.25, 40, 0.9, 0.3, 0.2, 0, true, false, true,
                    List.of(H("#e04a3a"), H("#f0c040"), H("#3a9ae0"))),
            "poeira", new EvFxBase.CampoTipo(H("#d8c8a8"), 0.08, 60, 0.4, 0.1, 0.2, 0.2, false, false, false, null));

    // ─── texturas ───

    public static final String[] TEX = {"liso", "pedra", "tabua", "papel", "pixel", "cera", "gomos", "nuvem", "osso"};

    /** Força com que a textura marca a cor; a que não está aqui não marca. */
    public static final Map<String, Double> TEX_T = Map.of(
            "pedra", 0.35, "tabua", 0.3, "papel", 0.15, "pixel", 0.4, "cera", 0.1, "gomos", 0.25, "nuvem", 0.1, "osso", 0.15);

    /** O padrão 16x16 da textura, 256 tons de cinza em [0, 1], linha a linha. */
    public static double[] padrao(String tex) {
        double[] v = new double[256];
        for (int i = 0; i < 256; i++) {
            int x = i % 16, y = i / 16;
            double r = EvFxBase.hf(4241, i, TEX.length);
            v[i] = switch (tex) {
                case "pedra" -> 0.55 + 0.35 * r - ((y % 8 == 0 || (x + (y / 8) * 8) % 16 == 0) ? 0.4 : 0);
                case "tabua" -> 0.7 + 0.2 * Math.sin(x * 0.9 + r) - (y % 4 == 0 ? 0.3 : 0);
                case "papel" -> 0.85 + 0.1 * r;
                case "pixel" -> ((x / 4 + y / 4) % 2 == 0) ? 0.9 : 0.7;
                case "cera" -> 0.8 + 0.1 * Math.sin(y * 0.6);
                case "gomos" -> 0.6 + 0.4 * Math.abs(Math.sin(x * Math.PI / 8));
                case "nuvem" -> 0.75 + 0.2 * r;
                case "osso" -> 0.8 + 0.15 * r - (x == y ? 0.2 : 0);
                default -> 1.0;
            };
            v[i] = clamp(v[i], 0, 1);
        }
        return v;
    }

    /** Cartão do cenário id visto pela fenda: um disco da cor do horizonte voltado para n, com brilho. */
    public static void cartao(List<Peca> out, String id, double[] centro, double[] n, double raio) {
        Paleta p = paleta(id);
        if (p == null || centro == null || n == null) return;
        disco(out, "DISCO_SOLIDO", centro, n, raio, p.ceu()[2], 1.0, 0.3);
        disco(out, "DISCO", add(centro, mul(norm(n), 0.02)), n, raio * 0.7, p.ceu()[1], 0.8, 0.5);
        spr(out, "BRILHO", centro, raio * 2.2, p.ceu()[2], 0.25);
    }

    public static Paleta paleta(String id) { return id == null ? null : PALETAS.get(id); }

    public static boolean existe(String id) { return paleta(id) != null; }

    public static List<String> ids() { return new ArrayList<>(PALETAS.keySet()); }

    /** As peças do cenário id no tempo t. */
    public static List<Peca> pecas(String id, double t, Ctx ctx) {
        List<Peca> out = new ArrayList<>();
        if (!existe(id)) return out;
        if (ctx == null) ctx = new Ctx();
        if ("salao".equals(id)) pista(out, ctx);
        else if ("velas".equals(id)) velas(out, t, ctx);
        if (ctx.polido) EvCenariosPolimento.polir(id, t, ctx, out);
        return out;
    }

    static final double[] LAJE = H("#2a2036"), LAJE_ACESA = H("#c070ff"), LAJE_OURO = H("#ffcc55");

    /** A pista de dança do salão: 9x9 lajes de 2.4; as do passo (pistaJogo) acendem e a laje de ouro brilha. */
    static void pista(List<Peca> out, Ctx ctx) {
        for (int j = 0; j < 9; j++)
            for (int i = 0; i < 9; i++) {
                boolean acesa = ctx.pistaJogo != null && ctx.pistaJogo[j * 9 + i] != 0;
                boolean ouro = ctx.lajeOuro != null && ctx.lajeOuro[0] == i - 4 && ctx.lajeOuro[1] == j - 4;
                double[] c = add(EvPalco.laje(i, j), new double[]{0, -0.05, 0});
                cubo(out, c, new double[]{2.3, 0.1, 2.3}, ouro ? LAJE_OURO : acesa ? LAJE_ACESA : LAJE, ouro || acesa ? 0.8 : 0, "liso");
                if (ouro || acesa) spr(out, "BRILHO", add(c, new double[]{0, 0.3, 0}), 3.0, ouro ? LAJE_OURO : LAJE_ACESA, ouro ? 0.5 : 0.25);
            }
    }

    /** As velas acesas do mundo (mundo.velas) em roda em volta do meio, cada uma com sua chama. */
    static void velas(List<Peca> out, double t, Ctx ctx) {
        int n = ctx.mundo == null ? 0 : (int) Math.max(0, Math.min(64, Math.round(ctx.mundo.velas)));
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / Math.max(1, n), r = 14;
            double[] b = {r * Math.cos(a), 0, MZ + r * Math.sin(a)};
            cubo(out, add(b, new double[]{0, 1.2, 0}), new double[]{0.8, 2.4, 0.8}, H("#f4ead0"), 0.1, "cera");
            chama(out, add(b, new double[]{0, 2.7, 0}), 0.6, t, i);
        }
    }

    /** Tira as peças sólidas que ficariam a menos de folga da câmera. */
    public static List<Peca> livraCamera(List<Peca> L, double[] cam, double folga) {
        if (cam == null) return L;
        List<Peca> out = new ArrayList<>(L.size());
        for (Peca p : L) {
            if ("cubo".equals(p.k) && p.c != null && p.tam != null) {
                double r = 0.5 * Math.max(p.tam[0], Math.max(p.tam[1], p.tam[2])) + folga;
                if (len(sub(p.c, cam)) < r) continue;
            }
            out.add(p);
        }
        return out;
    }

    /** O giro do cenário pelo mundo: gira em Z pelo giro e inclina em X. */
    public static Transformacao transformacao(String id, Mundo m) {
        if (m == null || (m.giro == 0 && m.inclina == 0)) return null;
        return new Transformacao(new double[]{0, 0, MZ}, m.giro, m.inclina);
    }

    /** Os nós do céu como planetas, para os efeitos de tela. */
    public static List<EvFxBase.Planeta> nosDoCeu() { return EvCenariosPolimento.planetas(); }

    /** O setup ativo de id no contexto, ou null. */
    public static Setup setup(Ctx ctx, String id) {
        if (ctx == null || ctx.setups == null) return null;
        for (Setup s : ctx.setups) if (id.equals(s.id())) return s;
        return null;
    }

    /** Posição da fenda id no contexto; sem ela, o lugar fixo do lado dela (_a à esquerda, os outros à direita). */
    public static double[] posFenda(Ctx ctx, String id) {
        if (ctx != null && ctx.fendas != null)
            for (Fenda f : ctx.fendas) if (id.equals(f.id()) && f.pos() != null) return f.pos();
        return new double[]{id.endsWith("_a") ? -20 : 20, 12, MZ - 40};
    }

    // ─── peças ───

    static Peca peca(List<Peca> out, String k, String lote, double[] c, double[] cor) {
        Peca p = new Peca();
        p.k = k; p.lote = lote; p.c = c; p.cor = cor;
        out.add(p);
        return p;
    }

    public static void cubo(List<Peca> out, double[] c, double[] tam, double[] cor, double luz, String tex) {
        cubo(out, c, tam, cor, luz, tex, new double[]{0, 0, 0});
    }

    public static void cubo(List<Peca> out, double[] c, double[] tam, double[] cor, double luz, String tex, double[] rot) {
        Peca p = peca(out, "cubo", null, c, cor);
        p.tam = tam; p.luz = luz; p.tex = tex; p.rot = rot; p.alfa = 1;
    }

    public static void bola(List<Peca> out, double[] c, double r, double[] cor, double luz, String tex) {
        bola(out, c, r, cor, luz, tex, 1.0);
    }

    /** Bola de raio r feita de três cubos cruzados; achata encolhe a altura. */
    public static void bola(List<Peca> out, double[] c, double r, double[] cor, double luz, String tex, double achata) {
        double d = 2 * r, k = 0.72 * d, y = d * achata;
        cubo(out, c, new double[]{d, y * 0.72, k}, cor, luz, tex);
        cubo(out, c, new double[]{k, y, k}, cor, luz, tex, new double[]{0, Math.PI / 4, 0});
        cubo(out, c, new double[]{k, y * 0.72, d}, cor, luz, tex);
    }

    public static void disco(List<Peca> out, String lote, double[] c, double[] n, double r, double[] cor, double alfa, double luz) {
        Peca p = peca(out, "disco", lote, c, cor);
        p.n = n; p.raio = r; p.alfa = alfa; p.luz = luz;
    }

    public static void spr(List<Peca> out, String lote, double[] c, double tam, double[] cor, double alfa) {
        Peca p = peca(out, "sprite", lote, c, cor);
        p.tamS = tam; p.alfa = alfa;
    }

    public static void fita(List<Peca> out, String lote, double[][] pts, double larg, double alfa, double[] cor) {
        Peca p = peca(out, "fita", lote, pts == null || pts.length == 0 ? null : pts[0], cor);
        p.pts = pts; p.larg = larg; p.alfa = alfa;
    }

    /** Barra de a até b, com espessura ra no começo e rb no fim (a média serve à barra inteira). */
    public static void segmento(List<Peca> out, double[] a, double[] b, double ra, double rb, double[] cor, double luz, String tex) {
        double[] d = sub(b, a);
        double L = len(d);
        if (L < 1e-9) return;
        double[] ey = mul(d, 1 / L);
        double[] ref = Math.abs(ey[1]) < 0.9 ? new double[]{0, 1, 0} : new double[]{1, 0, 0};
        double[] ex = norm(cross(ref, ey)), ez = cross(ex, ey);
        double e = ra + rb;
        cubo(out, lerp(a, b, 0.5), new double[]{e, L, e}, cor, luz, tex, eulerDeEixos(ex, ey, ez));
    }

    /** n cubos em anel de raio r no plano (u, v) em torno de c, girados pela fase. */
    public static void anelCubos(List<Peca> out, double[] c, double[] u, double[] v, double r, int n, double lado, double alto,
                                 double[] cor, double luz, String tex, double fase) {
        double[] w = norm(cross(u, v));
        for (int i = 0; i < n; i++) {
            double a = fase + i * Math.PI * 2 / n;
            double[] radial = add(mul(u, Math.cos(a)), mul(v, Math.sin(a)));
            double[] tang = norm(cross(w, radial));
            cubo(out, add(c, mul(radial, r)), new double[]{lado, alto, 2 * Math.PI * r / n},
                    cor, luz, tex, eulerDeEixos(norm(radial), w, tang));
        }
    }

    /** Chama tremulando: núcleo e brilho; i separa o tremor de cada chama. */
    public static void chama(List<Peca> out, double[] c, double tam, double t, int i) {
        double f = 1 + 0.15 * Math.sin(t * 11 + i * 1.7) + 0.08 * Math.sin(t * 23 + i * 3.1);
        spr(out, "BRILHO", add(c, new double[]{0, tam * 0.4 * f, 0}), tam * 1.6 * f, COR_CHAMA, 0.35);
        spr(out, "NUCLEO", add(c, new double[]{0, tam * 0.3 * f, 0}), tam * 0.6 * f, H("#fff0c0"), 0.9);
    }

    /** n+1 pontos no círculo de raio r em torno de c no plano (eu, ev); o último fecha no primeiro. */
    public static double[][] circulo(double[] c, double[] eu, double[] ev, double r, int n) {
        double[][] p = new double[n + 1][];
        for (int i = 0; i <= n; i++) {
            double a = i * Math.PI * 2 / n;
            p[i] = add(c, add(mul(eu, r * Math.cos(a)), mul(ev, r * Math.sin(a))));
        }
        return p;
    }

    // ─── tempo ───

    /** {índice da batida, fase dentro dela em [0, 1)}. */
    public static double[] batida(double t) {
        double b = t / (60.0 / BPM), i = Math.floor(b);
        return new double[]{i, b - i};
    }

    /** Pulso que salta a 1 no início da fase e decai como e^(-k·fase). */
    public static double pulso(double fase, double k) { return Math.exp(-k * fase); }

    /** Tempo em quadros de fps: arredonda para baixo ao quadro. */
    public static double quadro8(double t, double fps) { return Math.floor(t * fps) / fps; }

    /** z0 rolando a v por segundo, dando a volta dentro de [za, zb). */
    public static double rola(double z0, double v, double t, double za, double zb) {
        return za + modulo(z0 + v * t - za, zb - za);
    }

    /** Opacidade de quem surge ao longe: 0 em za, 1 a dist de za. */
    public static double surge(double z, double za) { return surge(z, za, 20); }

    public static double surge(double z, double za, double dist) { return ease(clamp((z - za) / dist, 0, 1)); }

    public static double ease(double x) { return x * x * (3 - 2 * x); }

    public static double ein(double x) { return x * x * x; }

    public static double eout(double x) { double y = 1 - x; return 1 - y * y * y; }

    public static double clamp(double v, double a, double b) { return v < a ? a : v > b ? b : v; }

    public static double modulo(double a, double m) { double r = a % m; return r < 0 ? r + m : r; }

    // ─── vetores e cores ───

    public static double[] H(String hex) {
        int v = Integer.parseInt(hex.substring(1), 16);
        return new double[]{((v >> 16) & 255) / 255.0, ((v >> 8) & 255) / 255.0, (v & 255) / 255.0};
    }

    public static double[] corMix(double[] a, double[] b, double k) { return lerp(a, b, k); }

    public static double[] add(double[] a, double[] b) { return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]}; }

    public static double[] sub(double[] a, double[] b) { return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }

    public static double[] mul(double[] a, double k) { return new double[]{a[0] * k, a[1] * k, a[2] * k}; }

    /** Escala componente a componente por k. */
    public static double[] escala(double[] a, double k) { return mul(a, k); }

    public static double[] lerp(double[] a, double[] b, double k) { return add(a, mul(sub(b, a), k)); }

    public static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    public static double len(double[] a) { return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]); }

    public static double[] norm(double[] a) {
        double l = len(a);
        return l < 1e-12 ? new double[]{0, 0, 0} : mul(a, 1 / l);
    }

    /** Ângulos de Euler (X·Y·Z) da base cujas colunas são ex, ey e ez. */
    public static double[] eulerDeEixos(double[] ex, double[] ey, double[] ez) {
        double m11 = ex[0], m12 = ey[0], m13 = ez[0], m22 = ey[1], m23 = ez[1], m32 = ey[2], m33 = ez[2];
        double y = Math.asin(clamp(m13, -1, 1)), x, z;
        if (Math.abs(m13) < 0.9999999) { x = Math.atan2(-m23, m33); z = Math.atan2(-m12, m11); }
        else { x = Math.atan2(m32, m22); z = 0; }
        return new double[]{x, y, z};
    }
}
