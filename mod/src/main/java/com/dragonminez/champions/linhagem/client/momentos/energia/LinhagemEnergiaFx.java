package com.dragonminez.champions.linhagem.client.momentos.energia;

import com.dragonminez.champions.linhagem.client.momentos.MomentoCtx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * O catálogo e a lógica pura das peças de ENERGIA da linhagem: cada peça, a cada quadro, vira
 * primitivos ({@link Fita}, {@link Sprite}, {@link Disco}) que o {@link LinhagemEnergiaDraw}
 * pinta, ou um {@link Modelo} que a peça toca em laço. Tempos em segundos; pontos em
 * coordenadas de mundo ({@code double[3]}).
 */
public final class LinhagemEnergiaFx {

    private LinhagemEnergiaFx() {}

    // ------------------------------------------------------------------ catálogo

    /** Uma peça: duração (infinita = até encerrar), se fica parada no lugar, e o tempo de saída (NaN = padrão). */
    public record Peca(double dur, boolean fixa, double saida, Map<String, Object> padroes) {}

    /** Um atalho: outra peça com parâmetros prontos. */
    public record Atalho(String base, Map<String, Object> params) {}

    /** Um lote de desenho: soma (aditivo) ou matéria, a dureza da borda das fitas e a célula do atlas. */
    public record Lote(String nome, boolean aditivo, double dureza, String cel) {}

    static final double INF = Double.POSITIVE_INFINITY;

    /** As peças, por id. */
    public static final Map<String, Peca> PECAS;
    /** Os atalhos, por id. */
    public static final Map<String, Atalho> ATALHOS;
    /** Os lotes, na ordem do índice. */
    public static final List<Lote> LOTES = List.of(
            new Lote("fita_luz", true, 0.6, "brilho"),
            new Lote("fita_materia", false, 0.9, "ponto"),
            new Lote("brilho", true, 0.5, "brilho"),
            new Lote("ponto", true, 0.5, "ponto"),
            new Lote("estrela", true, 0.5, "estrela"),
            new Lote("chama", true, 0.5, "chama"),
            new Lote("fumaca", false, 0.5, "fumaca"),
            new Lote("mancha", false, 0.5, "mancha"),
            new Lote("queimado", false, 0.5, "queimado"),
            new Lote("anel", true, 0.5, "anel"));

    static {
        Map<String, Peca> p = new LinkedHashMap<>();
        p.put("raio_morte", new Peca(2.0, false, 0.4, Map.of("largura", 0.06, "fios", 1.0)));
        p.put("orbes_orbita", new Peca(INF, false, 0.6, Map.of("raio", 0.7, "max", 2.0, "giro", 1.6, "tam", 0.22)));
        p.put("chama_braco", new Peca(INF, false, 0.5, Map.of("intensidade", 0.5, "tam", 0.35)));
        p.put("fio_energia", new Peca(1.5, false, 0.3, Map.of("largura", 0.05, "ondas", 3.0)));
        p.put("projetil_volta", new Peca(1.2, false, 0.2, Map.of("tam", 0.4)));
        p.put("aura_dono", new Peca(INF, false, 0.6, Map.of("raio", 0.8, "tam", 0.5)));
        p.put("chao.cratera", new Peca(3.0, true, 1.0, Map.of("raio", 1.6)));
        p.put("chao.marca", new Peca(2.0, true, 0.8, Map.of("raio", 1.0)));
        p.put("dragao", new Peca(INF, false, 0.8, Map.of()));
        p.put("runas", new Peca(INF, false, 0.8, Map.of("sobe", true)));
        PECAS = Collections.unmodifiableMap(p);
        Map<String, Atalho> a = new LinkedHashMap<>();
        a.put("raio_morte.duplo", new Atalho("raio_morte", Map.of("fios", 2.0)));
        a.put("orbes_orbita.tres", new Atalho("orbes_orbita", Map.of("max", 3.0, "n", 3.0)));
        a.put("chama_braco.forte", new Atalho("chama_braco", Map.of("intensidade", 1.0)));
        a.put("runas.chao", new Atalho("runas", Map.of("sobe", false)));
        ATALHOS = Collections.unmodifiableMap(a);
    }

    /** O índice do lote pelo nome, ou -1. */
    public static int lote(String nome) {
        for (int i = 0; i < LOTES.size(); i++) if (LOTES.get(i).nome().equals(nome)) return i;
        return -1;
    }

    // ------------------------------------------------------------------ primitivos

    /** Um primitivo de desenho. */
    public sealed interface Prim permits Fita, Sprite, Disco, Modelo {}

    /** Polilinha larga: largura e alfa por ponto; {@code n} fixa o plano (null = voltada à câmera). */
    public record Fita(double[][] pts, boolean fechada, double[] larg, double[] alfa, double[] cor, double[] n,
                       String lote) implements Prim {}

    /** Quad de frente para a câmera (ou preso ao {@code eixo}), de largura {@code tam} e altura {@code alt}. */
    public record Sprite(double[] p, double tam, double alt, double rot, double[] eixo, double[] cor, double alfa,
                         String lote) implements Prim {}

    /** Quad deitado no plano da normal {@code n}, de raio {@code raio}, girado {@code rot}. */
    public record Disco(double[] c, double[] n, double raio, double rot, double[] cor, double alfa,
                        String lote) implements Prim {}

    /** Um modelo animado tocado pela peça: conjunto, animação, onde, direção e o tempo. */
    public record Modelo(String set, String anim, double[] p, double[] dir, double t) implements Prim {}

    // ------------------------------------------------------------------ corpo, cores, parâmetros

    /** Os pontos do corpo no quadro. */
    public static final class Corpo {
        public double[] pos, frente;
        public double altura;
        public double[] peito, topo, cabeca, olhos, boca, mao_d, mao_e, dedo, cotovelo, punho, cauda;
    }

    /** Corpo padrão de um humanoide de {@code altura}, em pé em {@code pos}, olhando para {@code frente}. */
    public static Corpo corpoPadrao(double[] pos, double[] frente, double altura) {
        Corpo c = new Corpo();
        double h = altura > 0 ? altura : 1.8;
        double k = h / 1.8;
        double[] f = norm(new double[]{frente[0], 0, frente[2]});
        if (len(f) < 1e-9) f = new double[]{0, 0, 1};
        double[] d = direita(f);
        c.pos = pos.clone();
        c.frente = f;
        c.altura = h;
        c.peito = add(pos, new double[]{0, 1.3 * k, 0});
        c.topo = add(pos, new double[]{0, h, 0});
        c.cabeca = add(pos, new double[]{0, h - 0.24 * k, 0});
        c.olhos = mad(add(pos, new double[]{0, h - 0.2 * k, 0}), f, 0.2 * k);
        c.boca = add(mad(c.cabeca, f, 0.26 * k), new double[]{0, -0.1 * k, 0});
        c.mao_d = add(mad(mad(pos, d, 0.4 * k), f, 0.15 * k), new double[]{0, 0.8 * k, 0});
        c.mao_e = add(mad(mad(pos, d, -0.4 * k), f, 0.15 * k), new double[]{0, 0.8 * k, 0});
        c.dedo = mad(c.mao_d, f, 0.13 * k);
        c.cotovelo = add(mad(pos, d, 0.38 * k), new double[]{0, 1.05 * k, 0});
        c.punho = c.mao_d.clone();
        c.cauda = add(mad(pos, f, -0.3 * k), new double[]{0, 0.9 * k, 0});
        return c;
    }

    /** As cores do pedido: principal, secundária (RGB), o objeto extra da variante e a variante. */
    public record Cores(int cor, int cor2, Object var, int variante) {}

    /** Um orbe vivo: quando nasceu, a cor própria (null = a da peça) e quando começou a sumir (NaN = vivo). */
    public static final class Orbe {
        public final double nasce;
        public final Object cor;
        public double some = Double.NaN;

        public Orbe(double nasce, Object cor) {
            this.nasce = nasce;
            this.cor = cor;
        }
    }

    /** Os parâmetros resolvidos de uma peça (padrões, atalho e roteiro), mutáveis pela vida da peça. */
    public static final class Prm {
        private final Map<String, Object> m;
        final Cores cores;

        Prm(Map<String, Object> m, Cores cores) {
            this.m = m;
            this.cores = cores;
        }

        public double num(String k, double padrao) {
            Object v = m.get(k);
            return v == null ? padrao : LinhagemEnergiaFx.num(v, padrao);
        }

        /** Um ponto: {@code double[3]} ou lista de três números; null se não há. */
        public double[] vec(String k) {
            Object v = m.get(k);
            if (v instanceof double[] d && d.length >= 3) return d;
            if (v instanceof List<?> l && l.size() >= 3) {
                return new double[]{LinhagemEnergiaFx.num(l.get(0)), LinhagemEnergiaFx.num(l.get(1)),
                        LinhagemEnergiaFx.num(l.get(2))};
            }
            return null;
        }

        /** Se o parâmetro está explicitamente desligado (false, 0 ou "false"). */
        public boolean falso(String k) {
            Object v = m.get(k);
            if (v instanceof Boolean b) return !b;
            if (v instanceof Number n) return n.doubleValue() == 0;
            return "false".equals(v);
        }

        public void put(String k, Object v) {
            m.put(k, v);
        }

        @SuppressWarnings("unchecked")
        public List<Orbe> orbes() {
            Object v = m.get("orbes");
            if (v instanceof List<?> l) return (List<Orbe>) l;
            List<Orbe> novo = new ArrayList<>();
            m.put("orbes", novo);
            return novo;
        }

        /** A cor RGB (0..1) do parâmetro {@code k}, caindo na cor do pedido. */
        double[] cor(String k, int padrao) {
            return rgb(MomentoCtx.cor(m.get(k), padrao));
        }
    }

    /** Junta padrões da peça e parâmetros do pedido. */
    public static Prm resolver(String id, Map<String, Object> prm, Cores cores) {
        Map<String, Object> m = new HashMap<>();
        Peca peca = PECAS.get(id);
        if (peca != null) m.putAll(peca.padroes());
        if (prm != null) m.putAll(prm);
        return new Prm(m, cores == null ? new Cores(0xFFFFFF, 0xFFFFFF, null, 0) : cores);
    }

    /** O quadro de uma peça viva. */
    public record Ctx(String id, double u, int sem, String onde, double dur, double fim, Corpo A, Corpo B,
                      Corpo A0, Corpo B0, double[] P, Prm p, boolean red, boolean longe) {

        /** Entrada em 0,15 s; saída no fim da duração ou depois de encerrada. */
        double env() {
            double e = Math.min(1, u / 0.15);
            Peca pc = PECAS.get(id);
            double saida = pc == null || Double.isNaN(pc.saida()) ? 0.6 : pc.saida();
            if (fim < INF) e *= Math.max(0, 1 - (u - fim) / Math.max(0.05, saida));
            if (dur < INF) e *= Math.max(0, Math.min(1, (dur - u) / 0.25));
            return Math.max(0, Math.min(1, e));
        }
    }

    // ------------------------------------------------------------------ os efeitos

    /** Os primitivos da peça neste quadro. */
    public static List<Prim> efeitos(String id, Ctx c) {
        List<Prim> out = new ArrayList<>();
        if (c == null || c.A() == null) return out;
        double env = c.env();
        if (env <= 0.001) return out;
        Prm p = c.p();
        double[] cor = p.cor("cor", p.cores.cor());
        double[] cor2 = p.cor("cor2", p.cores.cor2());
        switch (id) {
            case "raio_morte" -> raio(c, p, env, cor, cor2, out);
            case "orbes_orbita" -> orbes(c, p, env, cor, out);
            case "chama_braco" -> chama(c, p, env, cor, cor2, out);
            case "fio_energia" -> fio(c, p, env, cor, out);
            case "projetil_volta" -> volta(c, p, env, cor, out);
            case "aura_dono" -> aura(c, p, env, cor, cor2, out);
            case "chao.cratera", "chao.marca" -> chao(id, c, p, env, out);
            case "dragao" -> out.add(new Modelo("linhagem_dragao", c.u() < 0.3 ? "nasce" : "cabeca",
                    c.A().pos, c.A().frente, c.u() * 20.0));
            case "runas" -> out.add(new Modelo("linhagem_runas", "entra", c.A().pos, c.A().frente, c.u() * 20.0));
            default -> { }
        }
        return out;
    }

    private static void raio(Ctx c, Prm p, double env, double[] cor, double[] cor2, List<Prim> out) {
        double[] a = p.vec("ponto0") != null ? p.vec("ponto0") : c.A0() != null ? c.A0().dedo : c.A().dedo;
        double[] b = p.vec("ponto1");
        if (b == null) {
            // sem projétil: o raio corre reto à frente, na velocidade do parâmetro
            b = mad(a, c.A().frente, p.num("vel", 46) * c.u());
        }
        double w = p.num("largura", 0.06);
        int fios = (int) Math.max(1, Math.round(p.num("fios", 1)));
        double[] d = norm(sub(b, a));
        double[] lado = direita(d);
        for (int f = 0; f < fios; f++) {
            double desvio = fios == 1 ? 0 : (f - (fios - 1) / 2.0) * w * 2.5;
            double[][] pts = {mad(a, lado, desvio), mad(b, lado, desvio)};
            out.add(new Fita(pts, false, new double[]{w, w * 0.7}, new double[]{env, env}, cor, null, "fita_luz"));
            out.add(new Fita(pts, false, new double[]{w * 0.35, w * 0.3}, new double[]{env, env}, cor2, null, "fita_luz"));
        }
        out.add(new Sprite(b, w * 6, w * 6, c.u() * 3, null, cor, env, "estrela"));
        if (!c.red()) out.add(new Sprite(a, w * 4, w * 4, 0, null, cor2, env * 0.8, "brilho"));
    }

    private static void orbes(Ctx c, Prm p, double env, double[] cor, List<Prim> out) {
        List<Orbe> orbes = p.orbes();
        double raio = p.num("raio", 0.7), giro = p.num("giro", 1.6), tam = p.num("tam", 0.22);
        double fase = p.num("fase", 0);
        int n = Math.max(1, orbes.size());
        double[] centro = c.A().peito;
        for (int i = 0; i < orbes.size(); i++) {
            Orbe o = orbes.get(i);
            double a = Math.min(1, (c.u() - o.nasce) / 0.25);
            if (!Double.isNaN(o.some)) a *= Math.max(0, 1 - (c.u() - o.some) / 0.4);
            if (a <= 0.001) continue;
            double ang = fase + c.u() * giro + i * Math.PI * 2 / n;
            double[] pos = add(centro, new double[]{Math.cos(ang) * raio, Math.sin(c.u() * 2 + i) * 0.12, Math.sin(ang) * raio});
            double[] co = o.cor == null ? cor : rgb(MomentoCtx.cor(o.cor, 0xFFFFFF));
            out.add(new Sprite(pos, tam, tam, 0, null, co, env * a, "brilho"));
            if (!c.red()) out.add(new Sprite(pos, tam * 0.45, tam * 0.45, 0, null, new double[]{1, 1, 1}, env * a, "ponto"));
        }
    }

    private static void chama(Ctx c, Prm p, double env, double[] cor, double[] cor2, List<Prim> out) {
        double k = Math.max(0, Math.min(1, p.num("intensidade", 0.5)));
        double tam = p.num("tam", 0.35) * (0.6 + 0.6 * k);
        double[] a = c.A().cotovelo, b = c.A().mao_d;
        int n = c.red() ? 3 : 6;
        for (int i = 0; i < n; i++) {
            double t = (i + 0.5) / n;
            double tremor = Math.sin(c.u() * 9 + i * 1.7 + c.sem()) * 0.03;
            double[] pos = add(lerp(a, b, t), new double[]{tremor, tam * 0.3 + tremor, -tremor});
            out.add(new Sprite(pos, tam * (0.7 + 0.3 * t), tam * (1.1 + 0.3 * t), 0, new double[]{0, 1, 0},
                    i % 2 == 0 ? cor : cor2, env * (0.5 + 0.5 * k), "chama"));
        }
    }

    private static void fio(Ctx c, Prm p, double env, double[] cor, List<Prim> out) {
        double[] a = c.A().dedo;
        double[] b = c.B() != null ? c.B().peito : c.P() != null ? c.P() : mad(a, c.A().frente, 4);
        int n = 16;
        double ondas = p.num("ondas", 3), w = p.num("largura", 0.05);
        double[] lado = direita(norm(sub(b, a)));
        double[][] pts = new double[n][];
        double[] larg = new double[n], alfa = new double[n];
        for (int i = 0; i < n; i++) {
            double t = i / (n - 1.0);
            double onda = Math.sin(t * Math.PI * ondas + c.u() * 8) * 0.12 * Math.sin(t * Math.PI);
            pts[i] = add(mad(lerp(a, b, t), lado, onda), new double[]{0, onda * 0.5, 0});
            larg[i] = w;
            alfa[i] = env;
        }
        out.add(new Fita(pts, false, larg, alfa, cor, null, "fita_luz"));
    }

    private static void volta(Ctx c, Prm p, double env, double[] cor, List<Prim> out) {
        double[] a = c.A().dedo;
        double[] b = c.B() != null ? c.B().peito : c.P() != null ? c.P() : mad(a, c.A().frente, 6);
        double dur = c.dur() < INF ? c.dur() : 1.2;
        // vai e volta: 0 → 1 → 0
        double t = Math.min(1, c.u() / dur);
        double ida = t < 0.5 ? t * 2 : (1 - t) * 2;
        double tam = p.num("tam", 0.4);
        out.add(new Sprite(lerp(a, b, ida), tam, tam, c.u() * 6, null, cor, env, "brilho"));
    }

    private static void aura(Ctx c, Prm p, double env, double[] cor, double[] cor2, List<Prim> out) {
        double raio = p.num("raio", 0.8), tam = p.num("tam", 0.5);
        out.add(new Disco(add(c.A().pos, new double[]{0, 0.03, 0}), new double[]{0, 1, 0}, raio, c.u(), cor,
                env * 0.6, "anel"));
        int n = c.red() || c.longe() ? 4 : 10;
        for (int i = 0; i < n; i++) {
            double h = ((c.u() * 0.8 + i / (double) n) % 1.0);
            double ang = i * 2.39996 + c.sem();
            double[] pos = add(c.A().pos, new double[]{Math.cos(ang) * raio * 0.6, h * c.A().altura, Math.sin(ang) * raio * 0.6});
            out.add(new Sprite(pos, tam * (1 - h * 0.5), tam * (1.4 - h * 0.6), 0, new double[]{0, 1, 0},
                    i % 2 == 0 ? cor : cor2, env * (1 - h), "chama"));
        }
    }

    private static void chao(String id, Ctx c, Prm p, double env, List<Prim> out) {
        double[] centro = c.P() != null ? c.P() : c.A().pos;
        double raio = p.num("raio", id.equals("chao.cratera") ? 1.6 : 1.0);
        boolean cratera = id.equals("chao.cratera");
        out.add(new Disco(add(centro, new double[]{0, 0.02, 0}), new double[]{0, 1, 0}, raio,
                (c.sem() % 628) / 100.0, new double[]{1, 1, 1}, env, cratera ? "queimado" : "mancha"));
        if (cratera) out.add(new Modelo("linhagem_chao", "cratera", centro, c.A().frente, c.u() * 20.0));
    }

    // ------------------------------------------------------------------ vetores

    public static double[] add(double[] a, double[] b) { return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]}; }
    public static double[] sub(double[] a, double[] b) { return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }
    public static double[] mul(double[] a, double k) { return new double[]{a[0] * k, a[1] * k, a[2] * k}; }
    /** a + b·k */
    public static double[] mad(double[] a, double[] b, double k) { return new double[]{a[0] + b[0] * k, a[1] + b[1] * k, a[2] + b[2] * k}; }
    public static double len(double[] a) { return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]); }
    public static double[] norm(double[] a) {
        double l = len(a);
        return l < 1e-12 ? new double[]{0, 0, 0} : mul(a, 1.0 / l);
    }
    public static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
    public static double[] lerp(double[] a, double[] b, double t) { return mad(a, sub(b, a), t); }

    /** O lado direito horizontal de quem olha para {@code frente}. */
    public static double[] direita(double[] frente) {
        double[] d = norm(cross(frente, new double[]{0, 1, 0}));
        return len(d) < 1e-9 ? new double[]{1, 0, 0} : d;
    }

    /** Dois eixos ortonormais do plano de normal {@code n}. */
    public static double[][] eixosPlano(double[] n) {
        double[] nn = norm(n == null ? new double[]{0, 1, 0} : n);
        if (len(nn) < 1e-9) nn = new double[]{0, 1, 0};
        double[] ref = Math.abs(nn[1]) > 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0};
        double[] a = norm(cross(ref, nn));
        double[] b = cross(nn, a);
        return new double[][]{a, b};
    }

    /** Número de um valor do roteiro (número, texto ou booleano); 0 se não der. */
    public static double num(Object v) {
        return num(v, 0);
    }

    static double num(Object v, double padrao) {
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof Boolean b) return b ? 1 : 0;
        if (v instanceof String s) {
            try { return Double.parseDouble(s); } catch (NumberFormatException e) { return padrao; }
        }
        return padrao;
    }

    /** RGB inteiro em três floats 0..1. */
    static double[] rgb(int cor) {
        return new double[]{((cor >> 16) & 255) / 255.0, ((cor >> 8) & 255) / 255.0, (cor & 255) / 255.0};
    }
}
