package com.dragonminez.champions.eventoaovivo.comum;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx.Lote;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx.Prim;

import java.util.ArrayList;
import java.util.List;

/**
 * Efeitos do evento montados como primitivos neutros (TravessiaFx): as fendas do mundo e do céu, os
 * palcos (túnel, portal, vórtice, alcance) com suas câmeras, o abalo da câmera, a névoa e os campos
 * de partículas.
 */
public final class EvFx {

    private EvFx() {}

    /** Primitivos do quadro: os que vão ao céu e os que vão ao mundo. */
    public record Mundo(List<Prim> ceu, List<Prim> mundo) {}

    public record Palco(List<Prim> prims) {}

    /** Câmera de um palco: posição, alvo, cima, campo de visão em graus e rolo (NaN: sem rolo). */
    public record CameraPalco(double[] pos, double[] alvo, double[] cima, double fov, double rolo) {}

    /** Névoa do quadro: força, começo e fim em blocos, e cor. */
    public record Nevoa(double alfa, double inicio, double fim, double[] cor) {}

    public record Particula(double[] p, double[] cor, double alfa, double tam, boolean normal) {}

    /** Abalo da câmera: tremor, giros (graus), rolo e soco (empurrão para a frente). */
    public static final class Pos {
        public double tremor, giroX, giroY, rolo, soco;
    }

    // ─── mundo ───

    /** As fendas da amostra: a parte do céu em ceu e a do chão em mundo. */
    public static Mundo mundo(EvRoteiro R, EvMotor.Amostra S, EvFxBase.Ctx ctx) {
        List<Prim> oc = new ArrayList<>(), om = new ArrayList<>();
        if (S != null && S.fendas != null)
            for (EvMotor.FendaS f : S.fendas) EvFenda.vidroFx(oc, om, R, S, ctx, new EvFenda.F(f));
        return new Mundo(oc, om);
    }

    /** Saída de uma fenda que fecha: um clarão no centro que se apaga com u. */
    static void saidaFenda(List<Prim> o, EvRoteiro R, EvMotor.Amostra S, EvFxBase.Ctx ctx, EvFenda.F f, int sem) {
        if (f.pos == null) return;
        double a = 1 - EvFxBase.clamp(f.u, 0, 1), k = Math.max(1, f.tam);
        EvFxBase.sprite(o, Lote.BRILHO, f.pos, k * (6 + 10 * f.u), EvFxBase.C.violeta, 0.6 * a);
        for (int i = 0; i < 8; i++) {
            double[] d = EvFxBase.esfera(sem, i);
            double r = k * 8 * EvFxBase.eout(f.u);
            EvFxBase.sprite(o, Lote.ESTRELA, TfV.add(f.pos, TfV.mul(d, r)), k * 0.8, EvFxBase.C.violeta, 0.8 * a);
        }
    }

    /** Estágios sobre a teia: um anel que se abre em volta do centro conforme a fenda avança. */
    static void estagiosFenda(List<Prim> o, EvRoteiro R, EvMotor.Amostra S, EvFxBase.Ctx ctx, EvFenda.F f, EvFenda.Estado E) {
        if (E == null || E.Q == null || E.Q.c == null) return;
        double u = EvFxBase.clamp(f.u, 0, 1), k = E.Q.k, vivo = 1 - E.fecha;
        double[] cor = E.tema != null ? E.tema.cor() : EvFxBase.C.violeta;
        int n = 24;
        double[][] pts = new double[n + 1][];
        double r = k * (E.raioMin + (E.raioMax - E.raioMin) * u);
        for (int i = 0; i <= n; i++) {
            double a = i * Math.PI * 2 / n;
            pts[i] = TfV.add(E.Q.c, TfV.add(TfV.mul(E.Q.u, r * Math.cos(a)), TfV.mul(E.Q.v, r * Math.sin(a))));
        }
        EvFxBase.fita(o, Lote.GLOW, pts, k * 0.6, 0.35 * E.brilho * vivo, cor, true);
    }

    /** Puxão da fenda: riscos que correm de fora para o centro. */
    static void puxaoFx(List<Prim> o, EvRoteiro R, EvMotor.Amostra S, EvFxBase.Ctx ctx, EvFenda.F f, EvFenda.Estado E, int sem) {
        if (E == null || E.Q == null || E.Q.c == null || S == null) return;
        double k = E.Q.k, vivo = 1 - E.fecha;
        for (int i = 0; i < 10; i++) {
            double[] d = EvFxBase.esfera(sem, i + 40);
            double fase = (S.t * 0.8 + EvFxBase.hf(sem, i, 7)) % 1.0;
            double r0 = k * E.raioMax * (1.6 - fase), r1 = Math.max(0, r0 - k * 3);
            EvFxBase.fita(o, Lote.GLOW, new double[][]{TfV.add(E.Q.c, TfV.mul(d, r0)), TfV.add(E.Q.c, TfV.mul(d, r1))},
                    k * 0.15, 0.3 * fase * vivo * E.brilho, E.tema != null ? E.tema.luz() : EvFxBase.C.violeta, false);
        }
    }

    // ─── palcos ───

    /** A câmera do palco nome no tempo tl. */
    public static CameraPalco cameraPalco(String nome, double tl) {
        double[] cima = {0, 1, 0};
        switch (nome) {
            case "tunel" -> {
                double z = -tl * 12;
                return new CameraPalco(new double[]{0, 0, z}, new double[]{0, 0, z - 20}, cima, 75, 8 * Math.sin(tl * 0.5));
            }
            case "portal" -> {
                double d = 30 * Math.exp(-tl * 0.4) + 4;
                return new CameraPalco(new double[]{0, 1.5, d}, new double[]{0, 1.5, 0}, cima, 60, Double.NaN);
            }
            case "alcance" -> {
                return new CameraPalco(new double[]{0, 2 + tl * 0.5, 18}, new double[]{0, 4, 0}, cima, 65, Double.NaN);
            }
            default -> {
                double a = tl * 0.35, r = 22;
                return new CameraPalco(new double[]{r * Math.cos(a), 6, r * Math.sin(a)}, new double[]{0, 0, 0}, cima, 70, 10 * Math.sin(tl));
            }
        }
    }

    /** Os primitivos do palco: anéis de luz do túnel, ou o redemoinho do vórtice, do portal e do alcance. */
    public static Palco palco(String nome, double tl, EvFxBase.Ctx ctx) {
        List<Prim> o = new ArrayList<>();
        double[] cor = "portal".equals(nome) ? EvFxBase.C.violeta : new double[]{0.55, 0.75, 1.0};
        if ("tunel".equals(nome)) {
            double z0 = -tl * 12;
            for (int j = 0; j < 16; j++) {
                double z = Math.floor(z0 / 8) * 8 - j * 8;
                double[][] anel = new double[25][];
                for (int i = 0; i <= 24; i++) {
                    double a = i * Math.PI * 2 / 24 + z * 0.02;
                    anel[i] = new double[]{6 * Math.cos(a), 6 * Math.sin(a), z};
                }
                EvFxBase.fita(o, Lote.GLOW, anel, 0.5, 0.5 * (1 - j / 16.0), cor, true);
            }
        } else {
            for (int i = 0; i < 60; i++) {
                double u = i / 60.0, a = u * Math.PI * 8 + tl * 1.4, r = 2 + 18 * u;
                EvFxBase.sprite(o, Lote.BRILHO, new double[]{r * Math.cos(a), (u - 0.5) * 4, r * Math.sin(a)},
                        1.5 + 3 * u, cor, 0.5 * (1 - u));
            }
            EvFxBase.sprite(o, Lote.ESTRELA, new double[]{0, 0, 0}, 6, new double[]{1, 1, 1}, 0.9);
        }
        return new Palco(o);
    }

    // ─── câmera, névoa e partículas ───

    /** Abalo da câmera: treme com as fendas abrindo e com o clarão do mundo; o soco vem do clarão. */
    public static Pos pos(EvRoteiro R, EvMotor.Amostra S, EvFxBase.Ctx ctx) {
        Pos p = new Pos();
        if (S == null) return p;
        if (S.fendas != null)
            for (EvMotor.FendaS f : S.fendas)
                if ("abre".equals(f.fase())) p.tremor = Math.max(p.tremor, 0.4 * Math.sin(Math.PI * EvFxBase.clamp(f.u(), 0, 1)));
        if (S.mundo != null) {
            p.tremor = Math.max(p.tremor, 0.6 * EvFxBase.clamp(S.mundo.fDestrocos, 0, 1));
            p.soco = 0.3 * EvFxBase.clamp(S.mundo.clarao, 0, 1);
            p.rolo = 3 * Math.sin(S.t * 0.7) * EvFxBase.clamp(S.mundo.fOnda, 0, 1);
        }
        if (p.tremor > 0) {
            p.giroX = p.tremor * Math.sin(S.t * 37);
            p.giroY = p.tremor * Math.sin(S.t * 29 + 1);
        }
        return p;
    }

    /** Névoa violeta dos presságios: cresce na última hora antes do evento (t em segundos, negativo antes). */
    public static Nevoa nevoaPresagio(double t) {
        double a = 0.5 * EvFxBase.clamp((t + 3600) / 3600, 0, 1);
        return new Nevoa(a, 8, 96, new double[]{0.32, 0.2, 0.45});
    }

    /** Névoa da chegada: cobre a praça até a seção "chegada" e se abre na revelação. */
    public static Nevoa nevoaChegada(EvRoteiro R, double t, EvFxBase.Ctx ctx) {
        if (R == null) return null;
        double fim = R.secaoDe("chegada");
        if (Double.isNaN(fim)) return null;
        double rev = ctx != null && !Double.isNaN(ctx.revelaEm) ? ctx.revelaEm : fim;
        double a = 0.8 * (1 - EvFxBase.clamp((t - rev) / 3.0, 0, 1));
        return new Nevoa(a, 2, 40, new double[]{0.1, 0.08, 0.14});
    }

    /** As partículas do campo tipo em volta do olho: n pontos numa caixa de 32 blocos que dá a volta. */
    public static List<Particula> campo(String tipo, double[] olho, double t, EvFxBase.Ctx ctx) {
        List<Particula> l = new ArrayList<>();
        EvFxBase.CampoTipo C = ctx == null || ctx.campos == null ? null : ctx.campos.get(tipo);
        if (C == null || olho == null) return l;
        double B = 32;
        int n = (int) C.n();
        for (int i = 0; i < n; i++) {
            double x = EvFxBase.hf(911, i, 1) * B + C.lado() * t, y = EvFxBase.hf(911, i, 2) * B + C.sobe() * t,
                    z = EvFxBase.hf(911, i, 3) * B;
            if (ctx.vento != null && ctx.vento.para() != null) {
                double[] d = TfV.sub(ctx.vento.para(), olho);
                double L = Math.max(1e-6, Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]));
                x += d[0] / L * ctx.vento.forca() * t * 4; y += d[1] / L * ctx.vento.forca() * t * 4; z += d[2] / L * ctx.vento.forca() * t * 4;
            }
            double[] p = {olho[0] - B / 2 + mod(x - olho[0] + B / 2, B), olho[1] - B / 2 + mod(y - olho[1] + B / 2, B),
                    olho[2] - B / 2 + mod(z - olho[2] + B / 2, B)};
            double a = C.a() * (C.pisca() ? 0.5 + 0.5 * Math.sin(t * 3 + i) : 1);
            double[] cor = C.cores() != null && !C.cores().isEmpty() ? C.cores().get(i % C.cores().size()) : C.cor();
            l.add(new Particula(p, cor, a, C.tam(), C.normal()));
        }
        return l;
    }

    static double mod(double a, double m) { double r = a % m; return r < 0 ? r + m : r; }

    /** Vetores de três componentes. */
    static final class TfV {
        static double[] add(double[] a, double[] b) { return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]}; }
        static double[] sub(double[] a, double[] b) { return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }
        static double[] mul(double[] a, double k) { return new double[]{a[0] * k, a[1] * k, a[2] * k}; }
    }
}
