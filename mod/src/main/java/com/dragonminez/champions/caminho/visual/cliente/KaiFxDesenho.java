package com.dragonminez.champions.caminho.visual.cliente;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

/**
 * Vocabulário de partículas do Caminho do Kai (vida e criação) sobre {@link PincelFx}: as peças
 * (aros, espirais, colunas, traços e motes) e os gestos montados com elas. Tempos em segundos
 * desde o início de cada gesto; coordenadas de mundo.
 */
public final class KaiFxDesenho {

    public static final double[] OURO = FxMat.hexL(0xFF_D8_6A);
    public static final double[] VERDE = FxMat.hexL(0x7A_F0_9A);
    public static final double[] LUZ = FxMat.hexL(0xF4_FF_E8);

    /** Pontos por traço; nenhum gesto usa mais que isso. */
    private static final int N = 64;
    private final double[][] pontos = new double[N][3];

    // ======================================================================
    // Peças
    // ======================================================================

    /** Aro horizontal: brilho largo e núcleo fino. */
    private void anel(PincelFx P, double cx, double cy, double cz, double r, double larg, double a, double[] cor,
                      double giro) {
        if (a <= 0.003 || r <= 0.01) return;
        int n = Math.max(12, Math.min(48, (int) (r * 16)) / Math.max(1, P.passo()));
        for (int i = 0; i < n; i++) {
            double ang = giro + 2 * Math.PI * i / n;
            pontos[i][0] = cx + Math.cos(ang) * r;
            pontos[i][1] = cy;
            pontos[i][2] = cz + Math.sin(ang) * r;
        }
        P.glow(pontos, n, i -> larg, i -> a, cor[0], cor[1], cor[2], true);
        P.nucleo(pontos, n, i -> larg * 0.3, i -> a, FxMat.lerp(cor[0], 1, 0.6), FxMat.lerp(cor[1], 1, 0.6),
                FxMat.lerp(cor[2], 1, 0.6), true, true);
    }

    /** Traço aberto entre os {@code n} primeiros pontos, com o alfa subindo da cauda à cabeça. */
    private void traco(PincelFx P, int n, double larg, double a, double[] cor) {
        if (n < 2 || a <= 0.003) return;
        P.glow(pontos, n, i -> larg * (0.4 + 0.6 * i / (n - 1.0)), i -> a * i / (n - 1.0), cor[0], cor[1], cor[2], false);
        P.nucleo(pontos, n, i -> larg * 0.25, i -> a * i / (n - 1.0), LUZ[0], LUZ[1], LUZ[2], false, true);
    }

    /** Espiral em volta do corpo, subindo de {@code y} até {@code y + alt}, cortada em {@code ate} (0–1). */
    private void espiral(PincelFx P, double x, double y, double z, double alt, double r, double voltas, double fase,
                         double ate, double larg, double a, double[] cor) {
        int n = Math.max(2, (int) (N * Math.max(0, Math.min(1, ate))));
        for (int i = 0; i < n; i++) {
            double u = (double) i / (N - 1);
            double ang = fase + u * voltas * 2 * Math.PI;
            pontos[i][0] = x + Math.cos(ang) * r;
            pontos[i][1] = y + u * alt;
            pontos[i][2] = z + Math.sin(ang) * r;
        }
        traco(P, n, larg, a, cor);
    }

    /** Coluna vertical de luz. */
    private void coluna(PincelFx P, double x, double y, double z, double alt, double larg, double a, double[] cor) {
        pontos[0][0] = x; pontos[0][1] = y; pontos[0][2] = z;
        pontos[1][0] = x; pontos[1][1] = y + alt; pontos[1][2] = z;
        P.glow(pontos, 2, i -> larg, i -> a * (i == 0 ? 1.0 : 0.25), cor[0], cor[1], cor[2], false);
        P.nucleo(pontos, 2, i -> larg * 0.25, i -> a * (i == 0 ? 1.0 : 0.3), LUZ[0], LUZ[1], LUZ[2], false, true);
    }

    /** Motes que sobem em volta de um ponto, cada um no seu ciclo sorteado pela semente. */
    private void motes(PincelFx P, double x, double y, double z, double r, double alt, int n, double t, int semente,
                       double a, double[] cor) {
        for (int i = 0; i < n; i++) {
            double s = h(semente, i), ciclo = 1.2 + s;
            double u = ((t + s * 3.0) % ciclo) / ciclo;
            double ang = 2 * Math.PI * h(semente, i + 50) + u * 1.5;
            double rr = r * (0.4 + 0.6 * h(semente, i + 90));
            P.ponto(x + Math.cos(ang) * rr, y + u * alt, z + Math.sin(ang) * rr, cor[0], cor[1], cor[2],
                    0.10 + 0.08 * s, a * Math.sin(Math.PI * u));
        }
    }

    // ======================================================================
    // Gestos curtos
    // ======================================================================

    /** Bênção: duas espirais (verde e ouro) sobem pelo corpo em 1,6 s e um halo acende em cima. */
    public void bencao(PincelFx P, double x, double y, double z, double alt, double tc, int semente) {
        double u = tc / 1.6;
        if (u < 0 || u > 1) return;
        double a = Math.sin(Math.PI * u);
        double fase = h(semente, 1) * 2 * Math.PI;
        espiral(P, x, y, z, alt, 0.7, 2.0, fase, u * 1.3, 0.16, 0.8 * a, VERDE);
        espiral(P, x, y, z, alt, 0.7, 2.0, fase + Math.PI, u * 1.3, 0.16, 0.8 * a, OURO);
        P.halo(x, y + alt + 0.3, z, 0.6, OURO[0], OURO[1], OURO[2], 0.6 * a * u);
        motes(P, x, y, z, 0.9, alt, 10, tc, semente, 0.7 * a, VERDE);
    }

    /** Cura canalizada: aro verde aos pés e motes subindo enquanto dura. */
    public void curaCanal(PincelFx P, double x, double y, double z, double alt, double tc, double dur) {
        if (tc < 0 || tc > dur) return;
        double a = Math.min(1.0, tc / 0.3) * Math.min(1.0, (dur - tc) / 0.4);
        anel(P, x, y + 0.05, z, 0.9 + 0.1 * Math.sin(tc * 4), 0.18, 0.6 * a, VERDE, tc * 0.8);
        motes(P, x, y, z, 0.8, alt * 1.1, 14, tc, 11, 0.8 * a, VERDE);
    }

    /** Pulso de cura: aro que se abre do chão e brilho no peito, 0,8 s. */
    public void curaPulso(PincelFx P, double x, double y, double z, double alt, double tc) {
        double u = tc / 0.8;
        if (u < 0 || u > 1) return;
        double a = 1.0 - u;
        anel(P, x, y + 0.05, z, 0.3 + 2.2 * FxMat.lerp(0, 1, Math.sqrt(u)), 0.25, 0.8 * a, VERDE, 0);
        P.halo(x, y + alt * 0.6, z, 0.9 * (0.5 + u), LUZ[0], LUZ[1], LUZ[2], 0.7 * a);
    }

    /** Restauração: aro de ouro girando na cintura, mais forte com {@code valor} (0–1). */
    public void restaurar(PincelFx P, double x, double y, double z, double t, double valor, double fade) {
        double a = Math.max(0, Math.min(1, fade)) * (0.4 + 0.6 * Math.max(0, Math.min(1, valor)));
        if (a <= 0.003) return;
        anel(P, x, y + 1.0, z, 0.85, 0.14, a, OURO, t * 2.0);
        anel(P, x, y + 1.0 + 0.25 * Math.sin(t * 3), z, 0.6, 0.08, 0.6 * a, VERDE, -t * 2.6);
    }

    /** Impacto: clarão no ponto, um traço na direção do golpe e faíscas. */
    public void impacto(PincelFx P, double x, double y, double z, double dx, double dy, double dz, double tc,
                        int semente) {
        double u = tc / 0.5;
        if (u < 0 || u > 1) return;
        double a = 1.0 - u;
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l < 1e-6) { dx = 0; dy = 1; dz = 0; l = 1; }
        dx /= l; dy /= l; dz /= l;
        P.halo(x, y, z, 0.8 + 0.8 * u, LUZ[0], LUZ[1], LUZ[2], a);
        for (int k = 0; k < 8; k++) {
            double s1 = h(semente, k) - 0.5, s2 = h(semente, k + 20) - 0.5, s3 = h(semente, k + 40) - 0.5;
            double len = (0.8 + h(semente, k + 60)) * (0.3 + u);
            pontos[0][0] = x; pontos[0][1] = y; pontos[0][2] = z;
            pontos[1][0] = x + (dx + s1) * len; pontos[1][1] = y + (dy + s2) * len; pontos[1][2] = z + (dz + s3) * len;
            traco(P, 2, 0.08, 0.9 * a, k % 2 == 0 ? OURO : VERDE);
        }
    }

    /** A barreira cai: o aro do domo desce e se abre; quebrada, ele se parte em motes. */
    public void barreiraCai(PincelFx P, double x, double y, double z, double raio, double tc, boolean quebrou) {
        double u = tc / 1.0;
        if (u < 0 || u > 1) return;
        double a = 1.0 - u;
        anel(P, x, y + raio * (1.0 - u) * 0.8, z, raio * (1.0 + 0.3 * u), 0.2, 0.8 * a, quebrou ? LUZ : OURO, u * 3);
        if (quebrou) motes(P, x, y, z, raio, raio * (1.0 - u), 18, tc * 3, 5, a, OURO);
    }

    /** Promoção: coluna de ouro e três aros subindo, 3,2 s. */
    public void promocao(PincelFx P, double x, double y, double z, double tc) {
        double u = tc / 3.2;
        if (u < 0 || u > 1) return;
        double a = Math.sin(Math.PI * u);
        coluna(P, x, y, z, 6.0 * Math.min(1.0, u * 3), 0.9, 0.7 * a, OURO);
        for (int k = 0; k < 3; k++) {
            double v = (u * 1.5 + k / 3.0) % 1.0;
            anel(P, x, y + v * 5.0, z, 1.2 - 0.6 * v, 0.2, a * (1 - v), k == 1 ? VERDE : OURO, tc + k);
        }
    }

    /** Florescer: pétalas abrindo em volta do ponto e um aro verde no chão. */
    public void florescer(PincelFx P, double x, double y, double z, double tc) {
        double u = tc / 2.4;
        if (u < 0 || u > 1) return;
        double a = Math.sin(Math.PI * u);
        double abre = Math.min(1.0, u * 2.0);
        anel(P, x, y + 0.05, z, 2.5 * abre, 0.3, 0.6 * a, VERDE, u);
        for (int k = 0; k < 7; k++) {
            double ang = 2 * Math.PI * k / 7 + u;
            for (int i = 0; i < 12; i++) {
                double v = i / 11.0;
                double r = 1.8 * abre * Math.sin(Math.PI * v * 0.5);
                pontos[i][0] = x + Math.cos(ang + 0.4 * Math.sin(Math.PI * v)) * r;
                pontos[i][1] = y + 0.1 + 1.2 * abre * Math.sin(Math.PI * v);
                pontos[i][2] = z + Math.sin(ang + 0.4 * Math.sin(Math.PI * v)) * r;
            }
            traco(P, 12, 0.12, 0.7 * a, k % 2 == 0 ? VERDE : OURO);
        }
    }

    // ======================================================================
    // Barreira (manutenção) e observatório (contínuos)
    // ======================================================================

    /** Domo da barreira: aros de latitude; entra em 0,4 s, some nos últimos 0,5 s; a vida tinge de luz. */
    public void barreira(PincelFx P, double x, double y, double z, double r, double idade, double restante,
                         double vida) {
        double a = Math.min(1.0, idade / 0.4) * Math.min(1.0, restante / 0.5);
        if (a <= 0.003) return;
        double v = Math.max(0, Math.min(1, vida));
        double[] cor = {FxMat.lerp(LUZ[0], OURO[0], v), FxMat.lerp(LUZ[1], OURO[1], v), FxMat.lerp(LUZ[2], OURO[2], v)};
        for (int k = 0; k < 5; k++) {
            double lat = Math.PI / 2 * k / 5.0;
            anel(P, x, y + Math.sin(lat) * r, z, Math.cos(lat) * r, 0.12, a * (0.35 + 0.25 * v), cor, idade * 0.3 + k);
        }
        P.halo(x, y + r, z, 0.4, cor[0], cor[1], cor[2], 0.3 * a);
    }

    /** Névoa em volta da semente: véus que giram devagar, mais densos com {@code densidade}. */
    public void nevoa(PincelFx P, double x, double y, double z, double densidade, double t) {
        double d = Math.max(0, Math.min(1, densidade));
        if (d <= 0.01) return;
        for (int i = 0; i < 12; i++) {
            double ang = 2 * Math.PI * i / 12 + t * 0.05;
            double r = 4.0 + 2.0 * h(3, i);
            P.spriteVeu(x + Math.cos(ang) * r, y + 0.6 + 0.8 * h(4, i), z + Math.sin(ang) * r, 3.5, 2.0,
                    0.55, 0.62, 0.58, 0.35 * d);
        }
    }

    /** A semente: um núcleo que pulsa, do tamanho da integridade. */
    public void semente(PincelFx P, double x, double y, double z, double integridade, double t) {
        double k = Math.max(0.1, Math.min(1, integridade));
        double pulso = 0.85 + 0.15 * Math.sin(t * 3.0);
        P.halo(x, y + 0.5, z, 0.9 * k * pulso, VERDE[0], VERDE[1], VERDE[2], 0.8);
        P.ponto(x, y + 0.5, z, LUZ[0], LUZ[1], LUZ[2], 0.35 * k, 1.0);
    }

    /** Pilar do observatório: sobe com o progresso; feito, dá um clarão que se apaga. */
    public void pilar(PincelFx P, double x, double y, double z, double progresso, boolean feito, double desdeFeito,
                      double t) {
        double p = Math.max(0, Math.min(1, progresso));
        coluna(P, x, y, z, 0.5 + 5.5 * p, feito ? 1.0 : 0.5, feito ? 0.9 : 0.35 + 0.3 * p, feito ? OURO : VERDE);
        anel(P, x, y + 0.05, z, 0.8, 0.12, 0.5, feito ? OURO : VERDE, t * 0.7);
        if (feito && desdeFeito < 1.5) P.halo(x, y + 3.0, z, 2.0 * (1 + desdeFeito), LUZ[0], LUZ[1], LUZ[2],
                1.0 - desdeFeito / 1.5);
    }

    /** Fio do jogador até o pilar que ele canaliza: ondula de lado com o tempo. */
    public void fio(PincelFx P, double x0, double y0, double z0, double x1, double y1, double z1, double t) {
        int n = 16;
        for (int i = 0; i < n; i++) {
            double u = i / (n - 1.0);
            double onda = Math.sin(u * Math.PI) * 0.15 * Math.sin(t * 6 + u * 9);
            pontos[i][0] = x0 + (x1 - x0) * u + onda;
            pontos[i][1] = y0 + (y1 - y0) * u + Math.sin(u * Math.PI) * 0.4;
            pontos[i][2] = z0 + (z1 - z0) * u - onda;
        }
        P.glow(pontos, n, i -> 0.12, i -> 0.55, VERDE[0], VERDE[1], VERDE[2], false);
        P.nucleo(pontos, n, i -> 0.04, i -> 0.9, LUZ[0], LUZ[1], LUZ[2], false, false);
    }

    /** Foco de energia: um ponto que cintila com fase própria. */
    public void foco(PincelFx P, double x, double y, double z, double t, int i) {
        double c = 0.6 + 0.4 * Math.sin(t * 5 + i * 1.7);
        P.ponto(x, y, z, OURO[0], OURO[1], OURO[2], 0.22, c);
        P.halo(x, y, z, 0.35, VERDE[0], VERDE[1], VERDE[2], 0.4 * c);
    }

    /** Hash determinístico em [0, 1) por semente e índice. */
    private static double h(int semente, int i) {
        int x = semente * 0x27d4eb2d + i * 0x165667b1;
        x = (x ^ (x >>> 15)) * 0x85ebca6b;
        x ^= x >>> 13;
        return (x & 0xFFFFFF) / (double) 0x1000000;
    }
}
