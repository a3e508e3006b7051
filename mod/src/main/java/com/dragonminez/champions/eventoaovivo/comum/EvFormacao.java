package com.dragonminez.champions.eventoaovivo.comum;

import com.dragonminez.champions.transformation.motor.TfBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Formação dos corpos no show: onde cada vaga fica e que clipe toca em cada instante (palco,
 * vórtice, bastidor), os saltos pelas fendas com puxão, o início de cada jogo e as câmeras
 * de regra (dragão, trilha). Coordenadas do palco relativas a {@link EvIds#ORIGEM}.
 */
public final class EvFormacao {

    /** Ponto do vidro do bastidor para onde a câmera avança no puxão do canal. */
    public static final double[] VIDRO = {0.0, 1.4, -1.2};

    /** Comportamentos de corpo que ficam no alto (voo). */
    static boolean noAlto(String cb) {
        return cb != null && (cb.startsWith("voo") || cb.equals("flutua") || cb.equals("esquiva")
                || cb.startsWith("genki") || cb.equals("impacto") || cb.equals("pendurado") || cb.equals("queda"));
    }

    private EvFormacao() {}

    // ─── tipos ────────────────────────────────────────────────────────────

    /** Pose de um corpo: modo "mundo" (palco), "local" (em volta da entidade), "real" (absoluto),
     *  "jogo" (o jogador anda livre) ou "nenhum" (sem controle). */
    public static final class Pose {
        public String modo = "nenhum";
        public double[] pos;
        public double yaw;
        public String clipe;
        public double tl;
        public boolean visivel = true;
        public boolean marionete;
        public double[] giro;
        public double[] pivo;
        public double mistura = 0.20;
        public double[] desloca;
        public double rastro;
        public Aditivo aditivo;

        public String modo() { return modo; }
        public double[] pos() { return pos; }
        public double yaw() { return yaw; }
        public String clipe() { return clipe; }
        public double tl() { return tl; }
        public boolean visivel() { return visivel; }
        public boolean marionete() { return marionete; }
    }

    /** Camada somada por cima do clipe (graus): tronco e cabeça {x, y}; braços abertos. */
    public record Aditivo(double[] tronco, double[] cabeca, Double bracos) {}

    /** Pose no bastidor. */
    public record Bastidor(double[] pos, double yaw, double[] giro, double[] pivo, String clipe, double tl,
                           double mistura, boolean visivel) {}

    /** Câmera do plano "dragao". */
    public record CamD(double[] pos, double[] alvo, double fov, double rolo) {}

    /** Câmera do plano "trilha". */
    public record Trilha(double[] pos, double[] alvo, double fov) {}

    /** Corrente de luz de um guia. */
    public record Corrente(double[] de, double[] ate) {}

    /** Corpo-guia desenhado na formação. */
    public static final class Guia {
        public String id;
        public double[] pos;
        public double yaw;
        public String clipe;
        public double tl;
        public double alfa;
        public Corrente corrente;
    }

    /** O interativo em curso, como o corpo o vê. */
    public record Inter(String id, double tl, boolean virou) {}

    /** O que o corpo de uma entidade sabe além do roteiro. */
    public static final class Ctx {
        public boolean eu;
        public String cenario = "";
        public Inter inter;
        public double votoLado;
        public Boolean segura;
        public Boolean ki;
        public Double soltou;
        public double[] rostoRei;
        public double[] praca;
        public Double revela;
        public double[] saidaChegada;
        public double[] pouso;
        public double pousoYaw;
        public int onda;
        public double[] cabecaDragao;
        public double[] frenteDragao;
        public double escalaDragao = 1.0;
    }

    /** Salto por uma fenda com puxão: abre → (resiste) → puxa → dentro (den s antes de t) → sai até fecha. */
    public record Salto(String id, double abre, double puxa, double den, double t, double fecha,
                        String para, boolean tela, double[] pos, double par, double[] saida) {}

    /** Tempos derivados do roteiro. */
    public static final class Tempos {
        public final List<Salto> saltos;
        /** Início da seção b02 (o vórtice); 0 sem ela. */
        public final double b02;

        Tempos(List<Salto> saltos, double b02) {
            this.saltos = saltos;
            this.b02 = b02;
        }
    }

    private static final Map<EvRoteiro, Tempos> TEMPOS = Collections.synchronizedMap(new WeakHashMap<>());

    public static Tempos tempos(EvRoteiro R) {
        return TEMPOS.computeIfAbsent(R, EvFormacao::calcular);
    }

    private static Tempos calcular(EvRoteiro R) {
        List<Salto> l = new ArrayList<>();
        if (R.transicoes != null) for (EvRoteiro.Transicao x : R.transicoes) {
            EvRoteiro.Fenda f = x.fenda;
            if (f == null || f.puxa() < 0) continue;
            l.add(new Salto(f.id(), f.abre(), f.puxa(), Math.max(0, f.dentro()), x.t, f.fecha(),
                    x.para == null || x.para.isEmpty() ? null : x.para, f.tela(), f.pos(), f.par(), f.saida()));
        }
        double b02 = R.secaoDe("b02");
        return new Tempos(Collections.unmodifiableList(l), Double.isNaN(b02) ? 0 : b02);
    }

    // ─── saltos ───────────────────────────────────────────────────────────

    /** O salto com puxão em curso em t (de abre até fecha); null fora deles. */
    public static Salto salto(EvRoteiro R, double t) {
        for (Salto x : tempos(R).saltos) if (t >= x.abre() && t < x.fecha()) return x;
        return null;
    }

    /** Fase do puxão: "resiste" antes de puxa, "puxa" até den antes do corte, "dentro" até o corte, "sai" depois. */
    public static String fasePuxao(Salto x, double t) {
        if (t < x.puxa()) return "resiste";
        if (t < x.t() - x.den()) return "puxa";
        if (t < x.t()) return "dentro";
        return "sai";
    }

    /** Posição da fenda do salto; num par, a do lado pedido (-1 ou +1). */
    public static double[] fendaDe(Salto x, double lado) {
        double[] p = x.pos() == null ? new double[]{0, 16, EvPalco.MULTIDAO[2] - 10} : x.pos().clone();
        if (x.par() != 0) p[0] += (lado < 0 ? -1 : 1) * x.par();
        return p;
    }

    /** Ponto de saída do salto: o do roteiro; sem ele, a posição dada ou o alto da multidão. */
    public static double[] saidaDe(EvRoteiro R, Salto x, double[] voce) {
        if (x.saida() != null) return x.saida().clone();
        if (voce != null) return voce.clone();
        return new double[]{EvPalco.MULTIDAO[0], 16, EvPalco.MULTIDAO[2]};
    }

    // ─── corpos ───────────────────────────────────────────────────────────

    /** Números fixos da vaga k (0..1), para variar sem sorteio a cada quadro. */
    public static double[] sorte(int k) {
        double[] r = new double[4];
        long h = 0x9E3779B97F4A7C15L * (k + 1);
        for (int i = 0; i < r.length; i++) {
            h ^= h >>> 33; h *= 0xff51afd7ed558ccdL; h ^= h >>> 33;
            r[i] = (h >>> 11) * 0x1.0p-53;
        }
        return r;
    }

    private static EvRoteiro.Beat beatEm(EvRoteiro R, double t) {
        if (R.beats == null) return null;
        for (EvRoteiro.Beat b : R.beats) if (t >= b.de() && t < b.ate()) return b;
        return null;
    }

    /** A pose da vaga k em t (tv = tempo visual) no palco. */
    public static Pose corpo(EvRoteiro R, int k, double t, double tv, Ctx c) {
        Pose p = new Pose();
        EvRoteiro.Beat b = beatEm(R, t);
        String cb = b == null ? (t < 0 ? "pre" : "real") : b.corpo();
        p.clipe = b != null && R.corpoClipe != null && R.corpoClipe.containsKey(cb) ? R.corpoClipe.get(cb) : "base.idle";
        p.tl = b == null ? t : t - b.de();
        p.yaw = 180;
        if (b == null) {
            // antes do show (e depois dele) cada um fica no mundo dele
            p.modo = "nenhum";
            return p;
        }
        if ("JOGO".equals(b.modo())) {
            p.modo = "jogo";
            return p;
        }
        p.modo = "mundo";
        p.marionete = true;
        int v = Math.max(0, k);
        p.pos = EvPalco.vaga(v).pos();
        if (noAlto(cb)) p.pos[1] = 16 + sorte(v)[0] * 0.6;
        if ("oculto".equals(cb)) p.visivel = false;
        // o corpo atravessa a fenda: some no fim do puxão e reaparece na saída
        Salto x = salto(R, t);
        if (x != null && !x.tela()) {
            String f = fasePuxao(x, t);
            if ("puxa".equals(f)) {
                double u = TfBase.clamp((t - x.puxa()) / Math.max(1e-6, x.t() - x.den() - x.puxa()), 0, 1);
                p.pos = TfBase.mix(p.pos, fendaDe(x, p.pos[0] < 0 ? -1 : 1), TfBase.ease(u));
                p.rastro = u;
            } else if ("dentro".equals(f)) {
                p.visivel = false;
            } else if ("sai".equals(f)) {
                double u = TfBase.clamp((t - x.t()) / Math.max(1e-6, x.fecha() - x.t()), 0, 1);
                if (u < 0.25 && t - x.t() < 0.3) p.visivel = false;
                p.pos = TfBase.mix(saidaDe(R, x, p.pos), p.pos, TfBase.ease(u));
            }
        }
        return p;
    }

    /** A pose da vaga k no vórtice: uma espiral em volta do centro do palco do túnel. */
    public static Pose vortice(EvRoteiro R, int k, double t, double tv) {
        Pose p = new Pose();
        double[] s = sorte(k);
        double a = k * 2.399963 + tv * (0.6 + 0.2 * s[0]);
        double r = 3.0 + 0.35 * (k % 12) + s[1];
        p.modo = "mundo";
        p.marionete = true;
        p.pos = new double[]{r * Math.cos(a), 1.0 + 0.4 * Math.sin(tv * 1.3 + s[2] * 6.283), -4.0 - (k / 12) * 1.5 + r * Math.sin(a) * 0.3};
        p.yaw = Math.toDegrees(a) + 90;
        p.giro = new double[]{-20 - 10 * s[3], 0, 15 * Math.sin(tv + s[0] * 6.283)};
        p.pivo = new double[]{0, 1, 0};
        p.clipe = "voo.p.vortice";
        p.tl = tv;
        return p;
    }

    /** A pose da vaga k no bastidor: em filas atrás do vidro, cada um no seu tempo. */
    public static Bastidor bastidor(EvRoteiro R, int k, double t) {
        int c = k % 6, f = k / 6;
        double[] pos = {(c - 2.5) * 1.1, 0.0, 1.5 + f * 1.2};
        return new Bastidor(pos, 180 + (sorte(k)[0] - 0.5) * 20, null, null, "base.idle",
                t + sorte(k)[1] * 2, 0.20, f < 4);
    }

    /** Os guias da formação em tv: um por setup do tipo "guia" em curso, no centro do palco. */
    public static List<Guia> guia(EvRoteiro R, double tv) {
        List<Guia> l = new ArrayList<>();
        if (R.setups == null) return l;
        for (EvRoteiro.Setup s : R.setups) {
            if (!"guia".equals(s.tipo()) || tv < s.de() || tv >= s.ate()) continue;
            Guia g = new Guia();
            g.id = s.id();
            g.pos = new double[]{EvPalco.MULTIDAO[0], 0, EvPalco.MULTIDAO[2] - 6};
            g.yaw = 0;
            g.clipe = R.corpoClipe != null && R.corpoClipe.containsKey(s.id()) ? R.corpoClipe.get(s.id()) : "base.idle";
            g.tl = tv - s.de();
            g.alfa = TfBase.clamp(Math.min((tv - s.de()) / 0.5, (s.ate() - tv) / 0.5), 0, 1);
            l.add(g);
        }
        return l;
    }

    // ─── jogos ────────────────────────────────────────────────────────────

    /** Onde a vaga k começa o jogo {@code trecho} (iniciado em t). */
    public static double[] inicioDoJogo(int k, String trecho, double t) {
        int v = Math.max(0, k);
        double[] base = EvPalco.vaga(v).pos();
        if (trecho == null) return base;
        switch (trecho) {
            case "danca" -> {
                double[] c = EvPalco.laje(v % 9, (v / 9) % 9);
                return new double[]{c[0], 0, c[2]};
            }
            case "voto" -> {
                return new double[]{((v % 8) - 3.5) * 0.8, 16, EvPalco.MULTIDAO[2] - 8 + (v / 8) % 8 * 1.2};
            }
            case "serpente" -> {
                double[] c = EvPalco.serpente(t, Double.MAX_VALUE);
                double a = v * Math.PI / 4;
                return new double[]{c[0] + 6 * Math.cos(a), c[1] + 6 * Math.sin(a), EvPalco.MULTIDAO[2] + (v % 8 - 3.5)};
            }
            case "genki", "agarra" -> {
                base[1] = 16;
                return base;
            }
            default -> {
                return base;
            }
        }
    }

    /** Inclinação do corpo rumo ao alvo do jogo: {lado, frente, força}; null sem alvo. Só a dança
     *  tem alvo: a laje acesa mais perto no passo em curso. */
    public static double[] alvoJogo(EvRoteiro R, int k, double t, double[] pos, float yawCorpo) {
        if (R == null || pos == null) return null;
        EvRoteiro.Inter d = R.inter("danca");
        if (d == null || t < d.de || t >= d.ate) return null;
        int n = EvPalco.passoDaPista(R.batidas, d.de, d.temVirada ? d.virada : d.ate, d.ate, t, Double.NaN);
        if (n < 0) return null;
        int[] l = EvPalco.pista(n);
        double[] melhor = null;
        double md = Double.MAX_VALUE;
        for (int i = 0; i < 81; i++) {
            if (l[i] == 0) continue;
            double[] c = EvPalco.laje(i % 9, i / 9);
            double dx = c[0] - pos[0], dz = c[2] - pos[2], dd = dx * dx + dz * dz;
            if (dd < md) { md = dd; melhor = c; }
        }
        if (melhor == null) return null;
        double dx = melhor[0] - pos[0], dz = melhor[2] - pos[2], dist = Math.sqrt(md);
        if (dist < 1e-6) return null;
        double r = Math.toRadians(yawCorpo);
        // eixos do corpo no Minecraft: frente (-sen, cos), direita (-cos, -sen)
        double frente = (-Math.sin(r) * dx + Math.cos(r) * dz) / dist;
        double lado = (-Math.cos(r) * dx - Math.sin(r) * dz) / dist;
        return new double[]{lado, frente, TfBase.clamp(1 - dist / 6, 0, 1)};
    }

    // ─── câmeras de regra ─────────────────────────────────────────────────

    /** Câmera que acompanha a cabeça do dragão: atrás e acima dela, mirando a cabeça. */
    public static CamD camDragao(JsonObject p, double[] H, double[] F, double t, double esc) {
        double dist = num(p, "dist", 12) * esc, alt = num(p, "alt", 3) * esc, giro = Math.toRadians(num(p, "giro", 0) * t);
        double[] f = F == null ? new double[]{0, 0, 1} : F;
        double fx = f[0] * Math.cos(giro) - f[2] * Math.sin(giro), fz = f[0] * Math.sin(giro) + f[2] * Math.cos(giro);
        double m = Math.sqrt(fx * fx + fz * fz);
        if (m < 1e-9) { fx = 0; fz = 1; m = 1; }
        double[] pos = {H[0] + fx / m * dist, H[1] + alt, H[2] + fz / m * dist};
        return new CamD(pos, H.clone(), num(p, "fov", 70), num(p, "rolo", 0));
    }

    /** Câmera em trilha: de "de" até "ate" com o progresso u, mirando "alvo". */
    public static Trilha trilha(JsonObject p, double u) {
        double[] de = p != null && p.has("de") ? vetor(p.get("de")) : new double[]{0, 16, EvPalco.MULTIDAO[2] + 20};
        double[] ate = p != null && p.has("ate") ? vetor(p.get("ate")) : de;
        double[] alvo = p != null && p.has("alvo") ? vetor(p.get("alvo")) : EvPalco.MULTIDAO.clone();
        return new Trilha(TfBase.mix(de, ate, TfBase.ease(TfBase.clamp(u, 0, 1))), alvo, num(p, "fov", 70));
    }

    // ─── utilidades ───────────────────────────────────────────────────────

    /** Um vetor JSON ([x, y, z], ou um número só); null se não for nenhum dos dois. */
    public static double[] vetor(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            double[] v = new double[a.size()];
            for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsDouble();
            return v;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return new double[]{e.getAsDouble()};
        return null;
    }

    /** Curva de chaves [t, v] no instante t (0 sem chaves). */
    public static double curva(double[][] G, double t) {
        return EvMotor.curva(G, t, 0.0);
    }

    private static double num(JsonObject p, String k, double padrao) {
        return p == null || !p.has(k) || p.get(k).isJsonNull() ? padrao : p.get(k).getAsDouble();
    }
}
