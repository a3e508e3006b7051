package com.dragonminez.champions.colheita.amanhecer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cálculos puros do puxão: as fendas que o show abre num bloco (onde nascem, quando abrem, puxam
 * e fecham, para onde levam) lidas do JSON do bloco, e as funções de forma que os desenhos usam.
 *
 * <p>Estático, sem Minecraft.
 */
public final class AmPuxaoCalc {

    private AmPuxaoCalc() {
    }

    /** Quantas fendas inválidas foram descartadas na leitura dos shows. */
    public static volatile int DESCARTADAS = 0;
    /** O motivo da última descartada. */
    public static volatile String ULTIMO_ERRO = "";

    public static double clamp(double v, double min, double max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** Suaviza u em [0,1] (smoothstep), preso nas pontas. */
    public static double ease(double u) {
        double x = clamp(u, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Uma fenda do bloco: id, a âncora onde nasce (e o deslocamento x/z dela), os instantes (s no
     * bloco) nasce ≤ abre ≤ puxa ≤ t ≤ fecha, a forma e a entrada, o destino, quanto antes de t a
     * puxada começa ({@code dentro}), a semente e as contagens de visíveis.
     */
    public static final class Fenda {
        public final String id;
        public final String posAnc;
        public final double x, z;
        public final double nasce, abre, puxa, t, fecha;
        public final String forma;
        public final String entrada;
        public final String destino;
        public final double dentro;
        public final long semente;
        public final int visiveis, visiveisSaida;
        public final JsonElement chuva;
        /** As transições de cortina v3 da fenda ({@code "cortinaV3"}), ou null. */
        public final JsonArray cortinaV3;
        public final JsonObject cru;

        Fenda(JsonObject o) {
            this.cru = o;
            this.id = str(o, "id", "");
            this.posAnc = str(o, "posAnc", str(o, "anc", "o"));
            this.x = num(o, "x", 0.0);
            this.z = num(o, "z", 0.0);
            this.t = num(o, "t", Double.NaN);
            this.nasce = num(o, "nasce", t - 4.0);
            this.abre = num(o, "abre", nasce + 0.5);
            this.puxa = num(o, "puxa", abre);
            this.fecha = num(o, "fecha", t + 3.0);
            this.forma = str(o, "forma", "fenda");
            this.entrada = o.has("entrada") && o.get("entrada").isJsonPrimitive()
                    && o.get("entrada").getAsJsonPrimitive().isBoolean()
                    ? (o.get("entrada").getAsBoolean() ? "fenda" : "false")
                    : str(o, "entrada", "fenda");
            this.destino = o.has("destino") && o.get("destino").isJsonPrimitive() ? o.get("destino").getAsString() : null;
            this.dentro = Math.max(0.0, num(o, "dentro", 0.6));
            this.semente = (long) num(o, "semente", Math.abs((long) this.id.hashCode()));
            this.visiveis = (int) num(o, "visiveis", -1);
            this.visiveisSaida = (int) num(o, "visiveisSaida", -1);
            this.chuva = o.has("chuva") && !o.get("chuva").isJsonNull() ? o.get("chuva") : null;
            this.cortinaV3 = o.has("cortinaV3") && o.get("cortinaV3").isJsonArray() ? o.getAsJsonArray("cortinaV3") : null;
        }

        /** A entrada está desligada ("entrada": false). */
        public boolean entradaFalse() {
            return "false".equals(entrada);
        }

        /** A fenda puxa alguém (tem destino ou uma puxada antes de t). */
        public boolean temPuxao() {
            return destino != null || dentro > 0;
        }

        /** Viva no instante t do bloco. */
        public boolean viva(double tb) {
            return tb >= nasce && tb < fecha;
        }

        /** Lê as fendas do array do bloco; as inválidas são descartadas e contadas. */
        public static Fenda[] lerTodas(JsonArray arr) {
            if (arr == null) return new Fenda[0];
            List<Fenda> out = new ArrayList<>();
            for (JsonElement e : arr) {
                try {
                    if (!e.isJsonObject()) throw new IllegalArgumentException("não é objeto");
                    Fenda f = new Fenda(e.getAsJsonObject());
                    if (Double.isNaN(f.t)) throw new IllegalArgumentException(f.id + ": sem t");
                    if (!(f.nasce <= f.abre && f.abre <= f.t && f.t <= f.fecha)) {
                        throw new IllegalArgumentException(f.id + ": épocas fora de ordem");
                    }
                    out.add(f);
                } catch (RuntimeException ex) {
                    DESCARTADAS++;
                    ULTIMO_ERRO = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                }
            }
            return out.toArray(new Fenda[0]);
        }
    }

    // ===================================================================================
    // O ESTADO DE UMA FENDA NUM INSTANTE
    // ===================================================================================

    /** Olho do jogador no espaço do show: posição e yaw (0 = +z, como {@code atan2(-x, z)}). */
    public record Olho(double[] pos, double yaw) {
    }

    /** A formação da multidão: centro, frente, direita, cima e o nome da forma. */
    public record Formacao(double[] c, double[] f, double[] r, double[] up, String forma) {
    }

    /** O ambiente que as fendas leem: âncoras, formação, olho e a escolha de reinos. */
    public interface Amb {
        double[] ancora(String nome);

        Formacao formacao(double t);

        Olho olho();

        String[] escolha();
    }

    /** Para onde a fenda leva: id, cor (sRGB 0..1) e a janela do cartão (null = sem cartão). */
    public record Destino(String id, double[] cor, String janela) {
    }

    /** As cores da fenda: a luz e o escuro. */
    public record Tema(double[] luz, double[] escuro) {
    }

    /**
     * Uma fenda viva no instante t: a fase ("racha" até abrir, "janela" até puxar, "puxa" até t,
     * "sai" depois), o centro F no show, a saída X (ou null), a formação q, o destino e as cores,
     * o raio e {@code du} (0 ao abrir, 1 no instante t da fenda).
     */
    public static final class St {
        public Fenda f;
        public double t;
        public String fase;
        public double[] F;
        public double[] X;
        public Formacao q;
        public Destino destino;
        public Tema tema;
        public double raio;
        public double du;
    }

    /** As cores padrão por destino (sRGB). */
    static final Map<String, double[]> CORES = new HashMap<>();

    static {
        CORES.put("tunel", new double[]{1.00, 0.62, 0.30});
        CORES.put("casa", new double[]{1.00, 0.70, 0.45});
        CORES.put("ceu", new double[]{0.55, 0.70, 1.00});
        CORES.put("praca", new double[]{0.45, 0.30, 0.85});
        CORES.put("palma", new double[]{0.45, 0.22, 0.80});
        CORES.put("meianoite", new double[]{0.90, 0.62, 0.28});
        CORES.put("sol", new double[]{1.00, 0.45, 0.18});
        CORES.put("sombras", new double[]{0.90, 0.92, 1.00});
    }

    /** O estado de cada fenda viva em t. */
    public static List<St> estados(Fenda[] fendas, double t, Amb amb) {
        List<St> out = new ArrayList<>();
        if (fendas == null) return out;
        for (Fenda f : fendas) {
            if (!f.viva(t)) continue;
            St s = estado(f, t, amb);
            if (s != null) out.add(s);
        }
        return out;
    }

    static St estado(Fenda f, double t, Amb amb) {
        St s = new St();
        s.f = f;
        s.t = t;
        s.fase = t < f.abre ? "racha" : t < f.puxa ? "janela" : t < f.t ? "puxa" : "sai";
        s.du = f.t > f.abre ? (t - f.abre) / (f.t - f.abre) : (t >= f.t ? 1.0 : -1.0);
        s.q = amb == null ? null : amb.formacao(t);
        s.F = centro(f, s.q, amb);
        s.X = null;
        if (f.destino != null && amb != null) {
            double[] x = amb.ancora(f.destino);
            if (x != null) s.X = x.clone();
        }
        if (f.cru.has("saida") && f.cru.get("saida").isJsonArray()) s.X = vet(f.cru.getAsJsonArray("saida"));
        double[] cor = corDe(f);
        String janela = str(f.cru, "janela", f.destino);
        s.destino = new Destino(f.destino, cor, janela);
        s.tema = new Tema(cor, new double[]{cor[0] * 0.12, cor[1] * 0.12, cor[2] * 0.12});
        s.raio = num(f.cru, "raio", "garra".equals(f.forma) ? 2.2 : 3.0);
        return s;
    }

    /** O centro da fenda: a âncora (olho, multidão ou nomeada) mais o deslocamento x/z e o y. */
    static double[] centro(Fenda f, Formacao q, Amb amb) {
        double y = num(f.cru, "y", 0.0);
        if ("olho".equals(f.posAnc) && amb != null && amb.olho() != null) {
            Olho o = amb.olho();
            double d = num(f.cru, "dist", 8.0);
            double fx = -Math.sin(o.yaw()), fz = Math.cos(o.yaw());
            // x vai para a direita do olhar, z para a frente
            double rx = fz, rz = -fx;
            return new double[]{o.pos()[0] + fx * (d + f.z) + rx * f.x, o.pos()[1] + y,
                    o.pos()[2] + fz * (d + f.z) + rz * f.x};
        }
        if (("multidao".equals(f.posAnc) || "formacao".equals(f.posAnc)) && q != null) {
            return new double[]{q.c()[0] + q.r()[0] * f.x + q.f()[0] * f.z, q.c()[1] + y,
                    q.c()[2] + q.r()[2] * f.x + q.f()[2] * f.z};
        }
        double[] a = amb == null || "o".equals(f.posAnc) ? null : amb.ancora(f.posAnc);
        if (a == null) a = new double[3];
        return new double[]{a[0] + f.x, a[1] + y, a[2] + f.z};
    }

    static double[] corDe(Fenda f) {
        if (f.cru.has("cor")) {
            JsonElement c = f.cru.get("cor");
            try {
                if (c.isJsonArray()) return vet(c.getAsJsonArray());
                String h = c.getAsString().replace("#", "");
                int v = Integer.parseInt(h, 16);
                return new double[]{((v >> 16) & 255) / 255.0, ((v >> 8) & 255) / 255.0, (v & 255) / 255.0};
            } catch (RuntimeException ignorada) {
                // cor ilegível: a do destino
            }
        }
        double[] c = f.destino == null ? null : CORES.get(f.destino);
        return c != null ? c.clone() : new double[]{1.0, 0.62, 0.30};
    }

    static double[] vet(JsonArray a) {
        double[] v = new double[3];
        for (int i = 0; i < 3 && i < a.size(); i++) v[i] = a.get(i).getAsDouble();
        return v;
    }

    /** Quanto a fenda já puxou: 0 antes de {@code t - dentro}, 1 no instante t. */
    static double puxao(Fenda f, double t) {
        if (!f.temPuxao()) return 0.0;
        double de = f.t - Math.max(0.05, f.dentro);
        return ease((t - de) / Math.max(0.05, f.t - de));
    }

    /** A fenda principal: a que abriu por último até t (sem nenhuma aberta, a primeira). */
    public static St principal(List<St> sts, double t) {
        if (sts == null || sts.isEmpty()) return null;
        St melhor = null;
        for (St s : sts) {
            if (s.f.abre <= t && (melhor == null || s.f.abre >= melhor.f.abre)) melhor = s;
        }
        return melhor != null ? melhor : sts.get(0);
    }

    // ===================================================================================
    // DERIVADAS: o que as fendas fazem na tela, no som e na câmera
    // ===================================================================================

    /** Sucção (antes de t), travessia (em volta de t), a cor dela, o HUD, o fov extra e o ganho. */
    public static final class Derivadas {
        public double succao, travessia, hud, fov;
        public double ganho = 1.0;
        public double[] cor;

        /** Junta outra fonte: o maior de cada efeito, a cor da travessia mais forte, ganhos multiplicam. */
        public void juntar(Derivadas o) {
            if (o == null) return;
            succao = Math.max(succao, o.succao);
            if (o.travessia > travessia || cor == null) {
                if (o.cor != null) cor = o.cor;
            }
            travessia = Math.max(travessia, o.travessia);
            hud = Math.max(hud, o.hud);
            fov = Math.max(fov, o.fov);
            ganho *= o.ganho;
        }
    }

    public static Derivadas derivadas(Fenda[] fendas, double t) {
        Derivadas d = new Derivadas();
        if (fendas == null) return d;
        for (Fenda f : fendas) {
            if (!f.viva(t) || !f.temPuxao() || f.entradaFalse()) continue;
            Derivadas x = new Derivadas();
            double u = puxao(f, t);
            x.succao = t < f.t ? u : 0.0;
            // a travessia sobe no fim da puxada e some em 0,35 s depois de t
            double a = t < f.t ? clamp((t - (f.t - 0.3)) / 0.3, 0, 1) : 1.0 - clamp((t - f.t) / 0.35, 0, 1);
            x.travessia = ease(a);
            x.cor = corDe(f);
            x.hud = Math.max(x.succao, x.travessia);
            x.fov = 14.0 * x.succao;
            x.ganho = 1.0 - 0.55 * x.travessia;
            d.juntar(x);
        }
        return d;
    }

    // ===================================================================================
    // EU, CORPOS, DISCO, REI E MÃOS
    // ===================================================================================

    /** Onde eu estou enquanto a fenda principal me leva. */
    public record Eu(double[] pos, double k) {
    }

    public static Eu eu(St st, Amb amb, double t) {
        if (st == null || !st.f.temPuxao()) return null;
        double[] de = st.q != null ? st.q.c() : (amb != null && amb.olho() != null ? amb.olho().pos() : null);
        if (de == null) return null;
        double u = puxao(st.f, t);
        double[] p = t >= st.f.t && st.X != null ? st.X.clone() : lerp(de, st.F, u);
        return new Eu(p, u);
    }

    /** Um membro da multidão como o puxão o vê. */
    public static final class Membro {
        public int i;
        public double[] pos;
        public double yaw;
        public boolean noAr;
        public double[] centro;
        public boolean eu;
        public int rank = -1;
    }

    /** Um corpo puxado: posição, yaw, no ar, visível, giro (graus), clipe e tempo nele. */
    public static final class Corpo {
        public double[] pos;
        public double yaw;
        public boolean noAr, vis = true, oculto;
        public double[] giro;
        public String clipe;
        public double tl, peso, mistura;
    }

    public static Corpo corpo(St st, Membro m, double t) {
        Fenda f = st.f;
        if (!f.temPuxao() || m == null || m.pos == null) return null;
        double u = puxao(f, t);
        if (u <= 0.0 && t < f.t) return null;
        Corpo c = new Corpo();
        if (t < f.t) {
            // arrastado até F num arco
            c.pos = lerp(m.pos, st.F, u);
            c.pos[1] += Math.sin(Math.PI * u) * 2.0;
            c.noAr = u > 0.05 || m.noAr;
            double dx = st.F[0] - m.pos[0], dz = st.F[2] - m.pos[2];
            c.yaw = Math.hypot(dx, dz) > 1e-6 ? Math.atan2(-dx, dz) : m.yaw;
            c.giro = new double[]{22.0 * u, 0, 0};
            c.clipe = "puxado";
            c.tl = t - (f.t - f.dentro);
            c.peso = u;
            c.mistura = Math.min(1.0, u * 4.0);
            c.vis = f.visiveis < 0 || m.eu || (m.rank >= 0 && m.rank < f.visiveis);
        } else {
            if (st.X == null) {
                c.pos = st.F.clone();
                c.vis = m.eu;
            } else {
                // saem na saída em anel, pelo índice
                double ang = m.i * 2.399963, r = 1.2 + 0.35 * Math.sqrt(Math.max(0, m.i));
                c.pos = new double[]{st.X[0] + Math.cos(ang) * r, st.X[1], st.X[2] + Math.sin(ang) * r};
                c.vis = f.visiveisSaida < 0 || m.eu || (m.rank >= 0 && m.rank < f.visiveisSaida);
            }
            c.yaw = m.yaw;
            c.giro = new double[3];
            c.peso = 1.0 - clamp((t - f.t) / 0.6, 0, 1);
            c.clipe = c.peso > 0 ? "puxado" : null;
            c.tl = t - (f.t - f.dentro);
            c.mistura = c.peso;
        }
        return c;
    }

    /** O disco da praça levado pela fenda: inclinação (graus) e deslocamento (show). */
    public record Disco(double inclina, double[] desloca) {
    }

    public static Disco disco(St st, double t) {
        JsonObject d = st.f.cru.has("disco") && st.f.cru.get("disco").isJsonObject() ? st.f.cru.getAsJsonObject("disco") : null;
        if (d == null) return null;
        double u = puxao(st.f, t);
        if (u <= 0) return null;
        return new Disco(num(d, "inclina", 18.0) * u, new double[]{0, num(d, "sobe", 4.0) * u, 0});
    }

    /** O rei arrastado para a fenda: onde ele fica e quanto já foi. */
    public record AlvoRei(double[] pos, double k) {
    }

    public static AlvoRei alvoRei(St st, double t, double[] reiPosShow) {
        if (reiPosShow == null || !("rei".equals(st.f.posAnc) || st.f.cru.has("rei"))) return null;
        double u = puxao(st.f, t);
        if (u <= 0) return null;
        return new AlvoRei(lerp(reiPosShow, st.F, u), u);
    }

    /** Uma mão que sai da fenda: posição, direção e abertura. */
    public record Mao(double[] pos, double[] dir, double k) {
    }

    public static List<Mao> maosFenda(St st, double t) {
        List<Mao> out = new ArrayList<>();
        if (!"maos".equals(st.f.forma) || t < st.f.abre) return out;
        double k = ease((t - st.f.abre) / 0.5);
        Plano Q = quadroPlano(st);
        for (int lado = -1; lado <= 1; lado += 2) {
            double[] p = soma(soma(st.F, Q.u(), lado * st.raio * 0.45 * k), Q.n(), 0.8 * k);
            out.add(new Mao(p, Q.n().clone(), k));
        }
        return out;
    }

    // ===================================================================================
    // O PLANO DA FENDA E A GARRA
    // ===================================================================================

    /** O plano da fenda: u (direita), v (cima) e n (a normal, para a multidão). */
    public record Plano(double[] u, double[] v, double[] n) {
    }

    public static Plano quadroPlano(St st) {
        double[] para = st.q != null ? st.q.c() : null;
        double nx = 0, nz = 1;
        if (para != null) {
            nx = para[0] - st.F[0];
            nz = para[2] - st.F[2];
            double l = Math.hypot(nx, nz);
            if (l < 1e-6) { nx = 0; nz = 1; } else { nx /= l; nz /= l; }
        }
        double[] n = {nx, 0, nz}, v = {0, 1, 0};
        double[] u = {v[1] * n[2] - v[2] * n[1], v[2] * n[0] - v[0] * n[2], v[0] * n[1] - v[1] * n[0]};
        return new Plano(u, v, n);
    }

    /** Um talho da garra no plano: deslocamento lateral, meio comprimento, largura, inclinação e abertura. */
    public record Talho(double off, double L, double larg, double inc, double ab) {
    }

    /** Os três talhos da garra em t (um depois do outro, 0,05 s de atraso cada). */
    public static Talho[] garra(St st, double t, boolean reduzido) {
        Talho[] G = new Talho[3];
        double r = st.raio;
        for (int i = 0; i < 3; i++) {
            double ab = ease((t - st.f.abre - i * 0.05) / 0.22);
            double L = r * (0.75 + 0.15 * (i == 1 ? 1 : 0)) * (0.35 + 0.65 * ab);
            double larg = L * 0.16 * ab * (reduzido ? 0.6 : 1.0);
            G[i] = new Talho((i - 1) * r * 0.42, L, larg, (i - 1) * 0.12 + 0.18, ab);
        }
        return G;
    }

    // ===================================================================================
    // CÂMERA
    // ===================================================================================

    /** Uma pose de câmera no show. */
    public static final class Pose {
        public final double[] pos, alvo;
        public final double fov, rolo;

        public Pose(double[] pos, double[] alvo, double fov, double rolo) {
            this.pos = pos;
            this.alvo = alvo;
            this.fov = fov;
            this.rolo = rolo;
        }
    }

    /**
     * A câmera puxada pela fenda principal: o alvo vai até F e a câmera avança um pouco rumo a
     * ela, com fov e rolo crescendo; seguindo alguém (ou eu), o avanço é menor. Sem puxão,
     * devolve a própria pose.
     */
    public static Pose camera(List<St> sts, Pose p, double t, double[] eu, boolean segue, boolean reduzido, String forma) {
        St st = principal(sts, t);
        if (st == null || !st.f.temPuxao() || st.f.entradaFalse() || t >= st.f.t + 0.35) return p;
        double u = puxao(st.f, t);
        if (u <= 0.001) return p;
        double av = (segue || eu != null ? 0.18 : 0.35) * (reduzido ? 0.4 : 1.0) * ("praca".equals(forma) ? 1.0 : 0.8);
        double[] pos = lerp(p.pos, st.F, av * u);
        double[] alvo = lerp(p.alvo, st.F, u);
        double fov = p.fov + (reduzido ? 4.0 : 14.0) * u;
        double rolo = p.rolo + (reduzido ? 0.0 : 6.0 * Math.sin(Math.PI * u));
        return new Pose(pos, alvo, fov, rolo);
    }

    /** O plano da câmera depende do ator "eu" (mira ou segue a âncora dele). */
    public static boolean dependeDoEu(AmShow.Bloco B, int plano) {
        if (B == null || plano < 0 || plano >= B.planos.length) return false;
        AmShow.Plano P = B.planos[plano];
        return "eu".equals(P.ator) || "eu".equals(P.centroAnc);
    }

    /** A câmera do bloco em t com o ator "eu" (e a âncora "eu") no ponto v. */
    public static AmMotor.Cam cameraComVoce(AmShow.Bloco B, double t, Map<String, double[]> ancoras,
                                            Map<String, AmMotor.AtorS> atores, double[] v) {
        if (B == null || v == null) return null;
        Map<String, AmMotor.AtorS> A = new LinkedHashMap<>(atores);
        AmMotor.AtorS velho = atores.get("eu");
        AmMotor.AtorS eu = new AmMotor.AtorS();
        if (velho != null) {
            eu.id = velho.id; eu.modelo = velho.modelo; eu.clipe = velho.clipe; eu.variante = velho.variante;
            eu.yaw = velho.yaw; eu.pitch = velho.pitch; eu.rolo = velho.rolo; eu.esc = velho.esc;
            eu.brilho = velho.brilho; eu.vis = velho.vis; eu.tl = velho.tl;
        } else {
            eu.id = "eu";
        }
        System.arraycopy(v, 0, eu.pos, 0, 3);
        A.put("eu", eu);
        Map<String, double[]> anc = new HashMap<>(ancoras);
        anc.put("eu", v.clone());
        return AmMotor.camera(B, t, anc, A);
    }

    // ===================================================================================
    // VETORES
    // ===================================================================================

    static double[] lerp(double[] a, double[] b, double k) {
        return new double[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }

    static double[] soma(double[] p, double[] d, double k) {
        return new double[]{p[0] + d[0] * k, p[1] + d[1] * k, p[2] + d[2] * k};
    }


    static String str(JsonObject o, String k, String d) {
        try {
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : d;
        } catch (RuntimeException e) {
            return d;
        }
    }

    static double num(JsonObject o, String k, double d) {
        try {
            return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isNumber()
                    ? o.get(k).getAsDouble() : d;
        } catch (RuntimeException e) {
            return d;
        }
    }
}
