/*
 * Builds scene effects as `Efeito` lambdas that take a time `t`, a `Lente` view, a `Saida` emitter
 * and an `eco` flag. Each factory captures its parameters and, on every call, computes geometry,
 * widths, colours and alphas from `t` and the seed. It then pushes ribbons, faces, glows or lights
 * to the emitter. Per-item variation comes from `Fx` calls keyed by `semente + i` and a slot
 * number, so the same seed repeats the same layout every frame. When `eco` is true, most effects
 * halve their item or mesh counts.
 */
package com.dragonminez.champions.sagarof.cena.logica.fx;

import com.dragonminez.champions.sagarof.cena.logica.Efeito;
import com.dragonminez.champions.sagarof.cena.logica.Lente;
import com.dragonminez.champions.sagarof.cena.logica.Saida;

import java.util.function.DoubleFunction;
import java.util.function.DoubleToIntFunction;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;

/** Fabricas de efeitos compostos. */
public final class Efeitos {

    /**
     * The private constructor blocks instances, since every member here is static.
     */
    private Efeitos() {}

    /** Pedras que se erguem do chao. Perto sao pedras detalhadas, longe viram cubos simples. */
    public static Efeito pedras(Vec3 centro, double rMin, double rMax, int contagem, double margemSurto, DoubleUnaryOperator onda, int[] paleta, DoubleUnaryOperator intensidade, long semente) {
        // The lambda evaluates `intensidade` and `onda` once per call, then reuses them for every
        // stone. `eco` halves the count by integer division, so a `contagem` of 7 draws 3 stones.
        return (t, lente, emissor, eco) -> {
            double intens = intensidade.applyAsDouble(t);
            double frente = onda.applyAsDouble(t);
            int total = eco ? contagem / 2 : contagem;
            for (int i = 0; i < total; i++) {
                long s = semente + i;
                // `nasce` is how far the wave front has passed this stone's own offset. A stone
                // with a non-positive value has not risen yet and is skipped.
                double nasce = frente - Fx.entre(s, 1, 0.0, 26);
                if (nasce <= 0 || intens <= 0.01) continue;
                double ang = Fx.entre(s, 2, 0.0, Math.PI * 2);
                double raio = Fx.entre(s, 3, rMin, rMax);
                double altura = Fx.entre(s, 4, 0.06, 0.30);
                // The rise grows like `nasce² / (nasce + 14)`. It is nearly quadratic at first and
                // nearly linear later. For example, `nasce = 14` gives `196 / 28 = 7` before the
                // seeded factor and `margemSurto` scale it.
                double erguido = Fx.entre(s, 5, 0.6, 1.3) * margemSurto * nasce * nasce / (nasce + 14.0);
                double idade = nasce * Fx.entre(s, 6, 0.02, 0.09);
                Vec3 pos = centro.m_82520_(
                        Math.cos(ang + nasce * 0.004) * raio,
                        erguido * intens + altura / 2.0 - 0.05 + 0.05 * Math.sin(nasce * 0.2 + i),
                        Math.sin(ang + nasce * 0.004) * raio);
                double dist = pos.m_82554_(lente.olho());
                // `presenca` combines the stone height, a ramp over the first 3 units of `nasce`,
                // and a ramp on camera distance between 0.45 and 1.5. Stones right at the lens are
                // therefore suppressed.
                double presenca = altura * Fx.passo(0, 3, nasce) * Fx.passo(0.45, 1.5, dist);
                // The palette index is the `Fx.sorteio(s, 7)` value scaled by the palette length
                // and truncated. `paleta` must therefore be non-empty.
                int cor = paleta[(int) (Fx.sorteio(s, 7) * paleta.length)];
                // The level of detail is chosen from apparent size, `presenca / dist`. Above 0.1
                // it draws a stone with 6, above 0.035 a stone with 4, and otherwise a single
                // cube, but only while `presenca` exceeds 0.002.
                if (presenca / dist > 0.035) {
                    Fx.pedra(emissor, pos, presenca, idade, idade * 1.3, idade * 0.7, cor, presenca / dist > 0.1 ? 6 : 4, s * 4099L);
                } else if (presenca > 0.002) {
                    Fx.cubo(emissor, Saida.Material.CORPO, pos, presenca, idade, idade * 1.3, idade * 0.7, cor, 1.0);
                }
            }
        };
    }

    /** Pedra composta de tres blocos, girando segundo o angulo dado. */
    public static Efeito pedra(DoubleFunction<Vec3> centro, DoubleUnaryOperator contorno, DoubleUnaryOperator spin, int cor) {
        // `contorno` gives the stone's size at time `t`. At 0.004 or below nothing is drawn.
        return (t, lente, emissor, eco) -> {
            double contorcao = contorno.applyAsDouble(t);
            double angulo = spin.applyAsDouble(t);
            if (contorcao <= 0.004) return;
            Vec3 c = centro.apply(t);
            // `base` holds the axes of the current rotation. The two smaller stones are offset
            // along them, so they stay attached to the main stone as it spins.
            Vec3[] base = Fx.eixos(angulo, angulo * 1.3 + 0.4, angulo * 0.7);
            Fx.pedra(emissor, c, contorcao, angulo, angulo * 1.3 + 0.4, angulo * 0.7, cor, 8, 17L);
            // The first satellite sits at +0.32 along axis 0 and +0.22 along axis 1, scaled by
            // size, and is 62% of the main stone. The second sits at −0.34 along axis 2 and −0.18
            // along axis 1, at 55%. Their fixed seeds 9001 and 4441 keep their shapes stable
            // between frames.
            Fx.pedra(emissor, c.m_82549_(base[0].m_82490_(contorcao * 0.32)).m_82549_(base[1].m_82490_(contorcao * 0.22)),
                    contorcao * 0.62, angulo + 0.5, angulo * 1.3 + 1.1, angulo * 0.7 - 0.4, cor, 5, 9001L);
            Fx.pedra(emissor, c.m_82546_(base[2].m_82490_(contorcao * 0.34)).m_82546_(base[1].m_82490_(contorcao * 0.18)),
                    contorcao * 0.55, angulo - 0.7, angulo * 1.3 - 0.3, angulo * 0.7 + 0.9, cor, 5, 4441L);
        };
    }

    /** Tentaculos de aura dourada. */
    public static Efeito fios(DoubleFunction<Vec3> origem, double comprimento, int contagem, DoubleUnaryOperator var, DoubleUnaryOperator afina, double largura, double espessura, int douradoQuente, int douradoFrio, long semente) {
        // `var` controls growth. Each strand is a ribbon whose segment count drops from 46 to 28
        // when `eco` is set.
        return (t, lente, emissor, eco) -> {
            double crescer = var.applyAsDouble(t);
            if (crescer <= 0.004) return;
            Vec3 origemCena = origem.apply(t);
            int segmentos = eco ? 28 : 46;
            int total = eco ? contagem / 2 : contagem;
            for (int fio = 0; fio < total; fio++) {
                long s = semente + fio;
                // Strand angles spread evenly around the circle using `contagem`, with a seeded
                // jitter added. `sentido` makes each strand twist clockwise or counter-clockwise.
                double ang = Math.PI * 2 * fio / contagem + Fx.entre(s, 1, -0.3, 0.3);
                double sentido = Fx.sorteio(s, 2) < 0.5 ? -1.0 : 1.0;
                // Each strand has its own growth, `crescer` scaled up and delayed by seeded
                // amounts, then clamped to [0, 1]. Some strands therefore finish before others,
                // and late ones stay hidden until `subir` passes 0.01.
                double subir = Fx.lim(crescer * Fx.entre(s, 3, 1.0, 1.5) - Fx.entre(s, 4, 0.0, 0.3), 0.0, 1.0);
                if (subir <= 0.01) continue;
                Vec3[] pontos = new Vec3[segmentos];
                double[] w = new double[segmentos];
                double[] a = new double[segmentos];
                int[] co = new int[segmentos];
                for (int i = 0; i < segmentos; i++) {
                    // `f` runs from 0 to `subir` along the strand, so a half-grown strand only
                    // covers half of `comprimento`.
                    double f = subir * i / (segmentos - 1);
                    double y = comprimento * f;
                    // The radius follows `afina` times a sine bulge, plus 0.12. A term of
                    // `3.2·(1−f)²` flares the base outward until `crescer` passes the
                    // `Fx.passo(0.5, 1.0, …)` ramp.
                    double r = afina.applyAsDouble(t) * Math.sin(Math.PI * Fx.lim(0.12 + 0.83 * f, 0.0, 1.0)) + 0.12 + 3.2 * (1.0 - f) * (1.0 - f) * (1.0 - Fx.passo(0.5, 1.0, crescer));
                    double girar = ang + sentido * (largura * Math.PI * 2 * f + t * 0.035);
                    pontos[i] = origemCena.m_82520_(Math.cos(girar) * r, 0.02 + y + 0.05 * Math.sin(f * 9 + t * 0.3 + fio), Math.sin(girar) * r);
                    // `inicio` narrows the last 8 points toward the tip, and `fim` fades the first
                    // 5 near the root. With 46 segments, `i = 45` gives `inicio = 0`, so the width
                    // falls to 35% of its base.
                    double inicio = Math.min(1.0, (segmentos - 1 - i) / 8.0), fim = Math.min(1.0, i / 5.0);
                    double in = Fx.passo(0.35, 1.15, pontos[i].m_82554_(lente.olho()));
                    w[i] = espessura * (0.35 + 0.65 * inicio) * Fx.entre(s, 5, 0.6, 1.3);
                    // The final point's alpha is cut to 20%, softening the ribbon's end. The sine
                    // term adds a shimmer that travels along the strand over time.
                    a[i] = in * (0.35 + 0.65 * fim) * (0.75 + 0.25 * Math.sin(f * 14 - t * 0.9 + fio)) * (i == segmentos - 1 ? 0.2 : 1.0);
                    co[i] = Fx.cor(douradoFrio, douradoQuente, 0.25 + 0.75 * Math.pow(0.5 + 0.5 * Math.sin(f * 11 - t * 0.8 + fio * 2), 2));
                }
                emissor.fita(pontos, w, co, a, lente);
                Vec3 top = pontos[segmentos - 1];
                // A glow marks the tip only while the strand is still growing, that is, while
                // `subir` is below 1.
                if (subir < 1.0) emissor.lote(Saida.Material.LUZ).brilho(top, espessura * 3.2, lente, douradoQuente, 0.9);
            }
        };
    }

    /** Bolha feita de malha, crescendo da base ate o topo. */
    public static Efeito casca(DoubleFunction<Vec3> centro, double diametro, double altura, DoubleUnaryOperator derruba, DoubleUnaryOperator fresnel, int veioEscuro, int vidroClaro) {
        // `derruba` sets how far the shell has filled from bottom to top. `fresnel` adds a uniform
        // brightness to every vertex.
        return (t, lente, emissor, eco) -> {
            double corte = derruba.applyAsDouble(t);
            double intens = fresnel.applyAsDouble(t);
            if (corte <= 0.004) return;
            // `topo` is raised by half the height, so latitude −1 lands at `centro` and +1 at
            // `centro` plus `altura`.
            Vec3 topo = centro.apply(t).m_82520_(0, altura / 2.0, 0);
            int longs = eco ? 28 : 48, lats = eco ? 18 : 30;
            // The grids are one larger than the cell counts in both directions. This lets the last
            // longitude column repeat azimuth 2π, closing the seam, and lets row `lats` reach the
            // top pole.
            Vec3[][] pos = new Vec3[lats + 1][longs + 1];
            Vec3[][] nrm = new Vec3[lats + 1][longs + 1];
            // Rows above the fill line are clamped onto it and collapse into one ring. For
            // example, `corte = 0.5` gives −1 + 1.02 = 0.02. The 1.02 factor lets `corte = 1`
            // reach 1.04, so no row is clamped.
            double inicioEnchente = -1.0 + 2.0 * Fx.lim(corte, 0.0, 1.0) * 1.02;
            for (int la = 0; la <= lats; la++) {
                for (int lo = 0; lo <= longs; lo++) {
                    double f = Math.min(-1.0 + 2.0 * la / lats, inicioEnchente);
                    double y = Math.sin(f * Math.PI / 2), r = Math.cos(f * Math.PI / 2);
                    double az = Math.PI * 2 * lo / longs;
                    // `ondula` ripples the radius by up to 5.5% with two moving sine bands, giving
                    // the surface a wobble.
                    double ondula = 1.0 + 0.035 * Math.sin(az * 5 + f * 7 + t * 0.35) + 0.02 * Math.sin(az * 9 - t * 0.5);
                    pos[la][lo] = topo.m_82520_(Math.cos(az) * r * diametro * ondula, y * altura / 2.0, Math.sin(az) * r * diametro * ondula);
                    // The normal uses the ellipsoid gradient: horizontal parts are divided by
                    // `diametro` and the vertical part by the half height. It therefore stays
                    // perpendicular when `diametro` and `altura` differ.
                    nrm[la][lo] = new Vec3(Math.cos(az) * r / diametro, y / (altura / 2.0), Math.sin(az) * r / diametro).m_82541_();
                }
            }
            // The `VIDRO` batch is fetched once and reused for every quad, rather than once per
            // face.
            Saida.Lote vidro = emissor.lote(Saida.Material.VIDRO);
            for (int la = 0; la < lats; la++) {
                for (int lo = 0; lo < longs; lo++) {
                    double[] wB = new double[4];
                    int[] coB = new int[4];
                    // `la4` and `lo4` list the four corners in the same order as `v4`, so each
                    // corner's normal lines up with its position.
                    int[] la4 = {la, la + 1, la + 1, la}, lo4 = {lo, lo, lo + 1, lo + 1};
                    Vec3[] v4 = {pos[la][lo], pos[la + 1][lo], pos[la + 1][lo + 1], pos[la][lo + 1]};
                    for (int q = 0; q < 4; q++) {
                        // `fr` is `(1 − |m_82526_|)^2.2` between the normal and the eye-to-vertex
                        // direction. It is 1 where that product is 0, at the silhouette, and falls
                        // toward 0 on faces seen head-on.
                        double fr = Math.pow(1.0 - Math.abs(nrm[la4[q]][lo4[q]].m_82526_(v4[q].m_82546_(lente.olho()).m_82541_())), 2.2);
                        // `vein` is a sixth power of a travelling sine over longitude and
                        // latitude, giving narrow dark bands. It peaks at 0.45.
                        double vein = Math.pow(0.5 + 0.5 * Math.sin(Math.PI * 2 * lo4[q] / longs * 6 + la4[q] * 13.0 / lats - t * 0.6), 6) * 0.45;
                        coB[q] = Fx.cor(vidroClaro, veioEscuro, Fx.lim(fr * 1.3 + vein, 0.0, 1.0));
                        wB[q] = Fx.lim(fr * 0.85 + vein * 0.5 + intens, 0.0, 1.0);
                    }
                    vidro.face(v4, coB, wB);
                }
            }
        };
    }

    /** Colunas de luz que sobem do chao. */
    public static Efeito coluna(DoubleFunction<Vec3> centro, double gridRaio, double comprimento, int contagem, DoubleUnaryOperator var, double percursoDuracao, double espessura, int baseQuente, int topoClaro, long semente) {
        // Each column cycles endlessly. `percursoDuracao` divides the seeded period, so a larger
        // value makes columns rise faster.
        return (t, lente, emissor, eco) -> {
            double intens = var.applyAsDouble(t);
            if (intens <= 0.01) return;
            Vec3 origemCena = centro.apply(t);
            int total = eco ? contagem / 2 : contagem;
            int segmentos = 9;
            for (int i = 0; i < total; i++) {
                long s = semente + i;
                double percurso = Fx.entre(s, 1, 10, 18) / percursoDuracao;
                double clock = Fx.entre(s, 2, 0.0, percurso);
                // `clock` staggers each column's phase, and `fase` is the position within the
                // current cycle, in [0, 1).
                double fase = ((t + clock) % percurso) / percurso;
                // `loop` shifts by 977 every completed cycle. Each new pass therefore draws a
                // fresh angle, radius, segment height and width.
                long loop = s + (long) Math.floor((t + clock) / percurso) * 977L;
                double ang = Math.PI * 2 * Fx.sorteio(loop, 3);
                double r = gridRaio * Math.sqrt(Fx.entre(loop, 4, 0.3, 1.0));
                double segAltura = comprimento * Fx.entre(loop, 5, 0.2, 0.45);
                // The lit segment slides from fully below the ground to fully above `comprimento`.
                // For example, with `comprimento` 10, `segAltura` 3 and `fase` 0.5, it spans 3.5
                // to 6.5. Points outside the range are clamped onto the ends.
                double corteInicial = (comprimento + segAltura) * fase - segAltura;
                Vec3[] pontos = new Vec3[segmentos];
                double[] wC = new double[segmentos], aC = new double[segmentos];
                int[] coC = new int[segmentos];
                for (int j = 0; j < segmentos; j++) {
                    double f = j / (segmentos - 1.0);
                    double yariz = Fx.lim(corteInicial + segAltura * f, 0.0, comprimento);
                    double prog = yariz / comprimento;
                    // The column leans inward as it rises, down to 70% of `r` at the top.
                    double r2 = r * (1.0 - 0.3 * prog * prog);
                    pontos[j] = origemCena.m_82520_(Math.cos(ang) * r2, yariz, Math.sin(ang) * r2);
                    wC[j] = espessura * Math.sin(Math.PI * (0.05 + 0.9 * f)) * Fx.entre(loop, 6, 0.6, 1.4);
                    // Alpha fades toward both ribbon ends, in and out over the cycle, toward the
                    // top by up to 75%, and near the camera.
                    aC[j] = intens * Math.sin(Math.PI * Fx.lim(f, 0.02, 0.98)) * Math.sin(Math.PI * fase) * (1.0 - prog * 0.75) * Fx.passo(0.3, 1.0, pontos[j].m_82554_(lente.olho()));
                    coC[j] = Fx.cor(baseQuente, topoClaro, prog);
                }
                emissor.fita(pontos, wC, coC, aC, lente);
            }
        };
    }

    /** Anel de impacto no chao, em duas camadas. */
    public static Efeito anel(Vec3 epicentro, double disparo, double duracao, double diametro, double espessura, int cor, int ventre) {
        return (t, lente, emissor, eco) -> {
            // `f` is the normalised age since `disparo`. Outside (0, 1) the ring is not drawn.
            double f = (t - disparo) / duracao;
            if (f <= 0.0 || f >= 1.0) return;
            double r = diametro * Fx.sai(f);
            // Alpha falls quadratically, so `f = 0.5` gives 0.25. Width grows from 0.4 to 1.4
            // times `espessura` over the life.
            double alfa = (1.0 - f) * (1.0 - f);
            double w = espessura * (0.4 + f);
            // The light ring rises from 0.25 to 0.65 above the epicentre. The ground disc stays at
            // 0.06 and spans from `r − 4w`, not below zero, out to `r`.
            Fx.anelDeLuz(emissor, epicentro.m_82520_(0, 0.25 + 0.4 * f, 0), r, w, 72, cor, alfa * 1.2, lente);
            Fx.anel(emissor, epicentro.m_82520_(0, 0.06, 0), Math.max(0, r - w * 4), r, 72, ventre, 0, cor, alfa * 0.5);
        };
    }

    /** Nuvem de poeira que se espalha e sobe a partir de um ponto. */
    public static Efeito poeira(Vec3 origem, double disparo, double duracao, double dispersao, int contagem, int cor, double pico, DoubleUnaryOperator onda, long semente) {
        return (t, lente, emissor, eco) -> {
            // Age is measured on the `onda` timeline rather than raw `t`, so the caller can remap
            // or slow the cloud.
            double f = (onda.applyAsDouble(t) - disparo) / duracao;
            if (f <= 0.0 || f >= 1.0) return;
            int total = eco ? contagem / 2 : contagem;
            for (int i = 0; i < total; i++) {
                long s = semente + i;
                double ang = Math.PI * 2 * i / total + Fx.entre(s, 1, -0.2, 0.2);
                // Every puff starts at radius 1 and spreads outward by up to `dispersao` times its
                // seeded factor, scaled by `Fx.sai(f)`.
                double r = 1.0 + dispersao * Fx.entre(s, 2, 0.55, 1.05) * Fx.sai(f);
                double diam = Fx.entre(s, 3, 0.5, 1.3) * (0.5 + 1.5 * f);
                double alt = Fx.entre(s, 4, 0.1, 0.8) + f * Fx.entre(s, 5, 0.3, 1.6);
                // Intensity rises over the first 6% of life through `Fx.passo(0, 0.06, f)`, then
                // decays as `(1 − f)^1.4`, scaled by `pico`.
                double in = pico * Math.pow(1.0 - f, 1.4) * Fx.passo(0, 0.06, f);
                bola(emissor, origem.m_82520_(Math.cos(ang) * r, alt, Math.sin(ang) * r), diam, lente, cor, in);
            }
        };
    }

    /** Disco voltado para a camera, montado em 12 fatias. */
    static void bola(Saida emissor, Vec3 centro, double raio, Lente lente, int cor, double intensidade) {
        // Faint discs below 0.01 intensity are skipped before any geometry is built.
        if (intensidade < 0.01) return;
        Vec3 cima = lente.cima(), direita = lente.direita();
        // Both axes come from the lens up and right vectors scaled by `raio`, so the disc always
        // faces the viewer.
        Vec3 eixoY = direita.m_82490_(raio), eixoZ = cima.m_82490_(raio);
        Saida.Lote vidro = emissor.lote(Saida.Material.VIDRO);
        int lados = 12;
        for (int i = 0; i < lados; i++) {
            double a0 = Math.PI * 2 * i / lados, a1 = Math.PI * 2 * (i + 1) / lados;
            Vec3 p0 = centro.m_82549_(eixoY.m_82490_(Math.cos(a0))).m_82549_(eixoZ.m_82490_(Math.sin(a0)));
            Vec3 p1 = centro.m_82549_(eixoY.m_82490_(Math.cos(a1))).m_82549_(eixoZ.m_82490_(Math.sin(a1)));
            // Each of the 12 slices is a triangle passed as a quad with the centre repeated. The
            // centre gets intensity and the rim gets 0, so the disc fades toward its edge.
            vidro.face(centro, centro, p1, p0, 0, 0, 1, 1, cor, intensidade, cor, 0);
        }
    }

    /** Cristais de gelo formando um volume de neve em voo lento. */
    public static Efeito flocos(Vec3 epicentro, double disparo, double duracao, double raioFormacao, int contagem, double tamanho, DoubleUnaryOperator onda, int aguaClara, int gelo, double queda, long semente) {
        return (t, lente, emissor, eco) -> {
            // `dt` is elapsed time on the `onda` timeline since `disparo`. Flakes exist only while
            // it lies inside (0, `duracao`).
            double dt = onda.applyAsDouble(t) - disparo;
            if (dt <= 0.0 || dt >= duracao) return;
            int total = eco ? contagem / 2 : contagem;
            for (int i = 0; i < total; i++) {
                long s = semente + i;
                double ang = Fx.entre(s, 1, 0.0, Math.PI * 2);
                double cone = Math.asin(Fx.entre(s, 2, -0.25, 1.0));
                // `(1 − e^(−0.11·dt)) / 0.11 · 0.05` eases the radius toward about 0.4545 of
                // `raioFormacao` times the seed factor. For example, `dt = 10` gives about 0.303
                // of that.
                double raio = raioFormacao * Fx.entre(s, 3, 0.25, 1.0) * (1.0 - Math.exp(-dt * 0.11)) / 0.11 * 0.05;
                // The vertical offset combines the cone height, a fall of `queda·dt²·0.0006`, and
                // a seeded band of ±0.8. A second offset adds slow per-flake drift on all three
                // axes.
                Vec3 pos = epicentro.m_82520_(Math.cos(ang) * Math.cos(cone) * raio, Math.sin(cone) * raio * 0.8 - queda * dt * dt * 0.0006 + Fx.entre(s, 4, -0.8, 0.8), Math.sin(ang) * Math.cos(cone) * raio)
                        .m_82520_(0.25 * Math.sin(dt * 0.07 + i), 0.18 * Math.sin(dt * 0.09 + i * 2.1), 0.25 * Math.cos(dt * 0.06 + i * 1.3));
                double spin = dt * Fx.entre(s, 5, 0.05, 0.16) + i;
                double r = tamanho * Fx.entre(s, 6, 0.4, 1.2);
                // Alpha ramps in over the first 2 time units and fades out over the last 30% of
                // `duracao`.
                double alfa = Fx.passo(0, 2, dt) * (1.0 - Fx.passo(duracao * 0.7, duracao, dt));
                Vec3[] base = Fx.eixos(spin, spin * 0.7, spin * 1.2);
                Vec3 ex = base[0].m_82490_(r), ey = base[1].m_82490_(r * 0.55);
                // The colour blends between `gelo` and `aguaClara` by how closely the flake's
                // third axis aligns with the lens forward direction, so flakes flash as they turn.
                int cor = Fx.cor(gelo, aguaClara, Math.abs(base[2].m_82526_(lente.frente())));
                // The flake is a thin diamond: `ex` spans the full size and `ey` is 55% of it. A
                // small glow at 22% of alpha follows it.
                emissor.lote(Saida.Material.CORPO).face(pos.m_82546_(ex), pos.m_82549_(ey), pos.m_82549_(ex), pos.m_82546_(ey), 0, 0, 1, 1, cor, alfa);
                emissor.lote(Saida.Material.LUZ).brilho(pos, r * 1.8, lente, aguaClara, 0.22 * alfa);
            }
        };
    }

    /** Chamas densas subindo em volta do corpo. */
    public static Efeito aura(DoubleFunction<Vec3> centro, double raio, double altura, DoubleUnaryOperator var, int labareda, int ponta, double turbilhao, long semente) {
        return (t, lente, emissor, eco) -> {
            double intens = var.applyAsDouble(t);
            if (intens <= 0.01) return;
            Vec3 origemCena = centro.apply(t);
            // The flame count is fixed at 26, or 14 in `eco` mode, and does not depend on any
            // parameter.
            int total = eco ? 14 : 26;
            for (int i = 0; i < total; i++) {
                long s = semente + i;
                double duracao = Fx.entre(s, 1, 14, 26);
                double clock = Fx.entre(s, 2, 0.0, duracao);
                double fase = ((t + clock) % duracao) / duracao;
                // Each flame keeps an even share of the circle. The angle advances by 2.4 rad
                // every time its cycle wraps, so successive flames rise at new spots.
                double ang = Math.PI * 2 * i / total + Math.floor((t + clock) / duracao) * 2.4;
                double r = raio * Fx.entre(s, 3, 0.55, 1.0);
                // The flame base climbs from 0 toward a seeded multiple of `altura` over one
                // cycle. Its width follows `sin(π·fase)`, so it is zero at both ends of the cycle.
                double baseY = altura * fase * Fx.entre(s, 4, 0.7, 1.25);
                double tamLnguas = raio * 0.42 * Math.sin(Math.PI * fase) * Fx.entre(s, 5, 0.6, 1.2);
                int seg = 7;
                Vec3[] pontos = new Vec3[seg];
                double[] wF = new double[seg], aF = new double[seg];
                int[] coF = new int[seg];
                for (int j = 0; j < seg; j++) {
                    double u = (double) j / (seg - 1);
                    double yariz = baseY + u * altura * 0.42;
                    // Points lean inward by up to 55% of `r` as their height grows past 0.4 of
                    // `altura`.
                    double r2 = r * (1.0 - 0.55 * Fx.passo(0.4, 1.5, yariz / altura));
                    pontos[j] = origemCena.m_82520_(Math.cos(ang) * r2 + 0.06 * Math.sin(t * 0.25 + u * 5 + i), yariz * (turbilhao > 0 ? 1 : 1), Math.sin(ang) * r2 + 0.06 * Math.cos(t * 0.22 + u * 4 + i));
                    wF[j] = tamLnguas * Math.sin(Math.PI * (0.08 + 0.86 * u)) * 0.6;
                    // Alpha follows the cycle sine and fades linearly to 0 at the flame tip (`u =
                    // 1`).
                    aF[j] = intens * Math.sin(Math.PI * fase) * (1.0 - u) * 0.55;
                    coF[j] = Fx.cor(labareda, ponta, u);
                }
                emissor.fita(pontos, wF, coF, aF, lente);
            }
            // One large glow at 45% of the height covers the whole aura, scaled by `intens`.
            emissor.lote(Saida.Material.LUZ).brilho(origemCena.m_82520_(0, altura * 0.45, 0), altura * 0.95, lente, ponta, 0.16 * intens);
        };
    }

    /** Surto curto com duas ramificacoes e uma breve queda de intensidade. */
    public static Efeito relampago(double disparo, double duracao, Vec3 origem, Vec3 destino, double espessura, int cor, long semente) {
        return (t, lente, emissor, eco) -> {
            double f = (t - disparo) / duracao;
            if (f <= 0.0 || f >= 1.0) return;
            // Intensity ramps linearly to 1 over the first 12% of life, then decays as a 1.6
            // power. For example, `f = 0.06` gives 0.5. A dip to 35% between 0.3 and 0.4 creates
            // the brief flicker.
            double intens = f < 0.12 ? f / 0.12 : Math.pow(1.0 - (f - 0.12) / 0.88, 1.6);
            if (f > 0.3 && f < 0.4) intens *= 0.35; // respiro
            fio(emissor, lente, origem, destino, espessura, cor, intens, semente, 18);
            // Branches leave from points obtained with `m_165921_` at 0.38 and 0.62 between the
            // ends. They reach 22% of the bolt length downward and a seeded horizontal amount.
            Vec3 a1 = origem.m_165921_(destino, 0.38), a2 = origem.m_165921_(destino, 0.62);
            double b1 = origem.m_82554_(destino) * 0.22;
            // The branches use seeds `semente + 5` and `+ 9` and fewer segments, so their kinks
            // differ from the main bolt's.
            fio(emissor, lente, a1, a1.m_82520_(b1 * (Fx.sorteio(semente, 91) - 0.5) * 2, -b1, b1 * (Fx.sorteio(semente, 92) - 0.5) * 2), espessura * 0.5, cor, intens * 0.7, semente + 5, 9);
            fio(emissor, lente, a2, a2.m_82520_(b1 * (Fx.sorteio(semente, 93) - 0.5) * 2, -b1 * 0.8, b1 * (Fx.sorteio(semente, 94) - 0.5) * 2), espessura * 0.4, cor, intens * 0.6, semente + 9, 8);
        };
    }

    /** Fio de relampago: nervura branca e halo colorido, afinando ate o fim. */
    private static void fio(Saida emissor, Lente lente, Vec3 origem, Vec3 destino, double espessura, int cor, double intensidade, long semente, int seg) {
        Vec3[] pontos = new Vec3[seg];
        double[] w = new double[seg], wH = new double[seg], aC = new double[seg], aH = new double[seg];
        int[] coW = new int[seg], coH = new int[seg];
        // Kinks are limited to 5% of the bolt length. Their vertical part is half as large as the
        // horizontal parts.
        double quebra = origem.m_82554_(destino) * 0.05;
        for (int i = 0; i < seg; i++) {
            // `onda = sin(π·f)` is 0 at both ends, so the first and last points get no offset and
            // the bolt meets its endpoints exactly.
            double f = i / (seg - 1.0), onda = Math.sin(Math.PI * f);
            pontos[i] = origem.m_165921_(destino, f).m_82520_(onda * quebra * (Fx.sorteio(semente + i, 21) - 0.5) * 2, onda * quebra * 0.5 * (Fx.sorteio(semente + i, 22) - 0.5), onda * quebra * (Fx.sorteio(semente + i, 23) - 0.5) * 2);
            // The core narrows to half width at the end. The halo is 4.5 times wider at 30% of the
            // alpha.
            w[i] = espessura * (1.0 - 0.5 * f); wH[i] = w[i] * 4.5;
            aC[i] = intensidade; aH[i] = intensidade * 0.3;
            coW[i] = 0xFFFFFF; coH[i] = cor;
        }
        // The coloured halo is sent before the white core, in that order.
        emissor.fita(pontos, wH, coH, aH, lente);
        emissor.fita(pontos, w, coW, aC, lente);
    }

    /** Raio de energia. Passar alcance abaixo de 1 para um raio que ainda esta se propagando. */
    public static Efeito feixe(DoubleFunction<Vec3> origem, DoubleFunction<Vec3> destino, double espessura, DoubleUnaryOperator alcance, DoubleUnaryOperator intensidade, int cor) {
        return (t, lente, emissor, eco) -> {
            double intens = intensidade.applyAsDouble(t);
            // `alcance` is clamped to [0, 1]. Values below 1 place every point only along that
            // fraction of the path, giving a beam still travelling.
            double alc = Fx.lim(alcance.applyAsDouble(t), 0.0, 1.0);
            if (intens <= 0.01 || alc <= 0.001) return;
            Vec3 a = origem.apply(t), b = destino.apply(t);
            int seg = 14;
            Vec3[] pontos = new Vec3[seg];
            double[] w = new double[seg], wH = new double[seg], aC = new double[seg], aH = new double[seg];
            int[] coW = new int[seg], coH = new int[seg];
            for (int i = 0; i < seg; i++) {
                double f = i / (seg - 1.0);
                pontos[i] = a.m_165921_(b, f * alc);
                // The width ripples by 10% over time. The last two points taper: `i = 13` gives
                // 0.25, `i = 12` gives 0.75, and earlier points stay at 1.
                w[i] = espessura * (0.9 + 0.1 * Math.sin(f * 30 - t * 2.0)) * Math.min(1.0, (seg - 1 - i) / 2.0 + 0.25);
                wH[i] = w[i] * 3.0; aC[i] = intens; aH[i] = intens * 0.55;
                coW[i] = 0xFFFFFF; coH[i] = cor;
            }
            emissor.fita(pontos, wH, coH, aH, lente);
            emissor.fita(pontos, w, coW, aC, lente);
            // The glow at the beam's current tip is larger and brighter than the one at the
            // source.
            emissor.lote(Saida.Material.LUZ).brilho(pontos[seg - 1], espessura * 5.0, lente, cor, intens * 0.8);
            emissor.lote(Saida.Material.LUZ).brilho(pontos[0], espessura * 4.0, lente, cor, intens * 0.6);
        };
    }

    /** Brilho solto que segue uma trajetoria propria. */
    public static Efeito brilho(DoubleFunction<Vec3> posicao, DoubleUnaryOperator tamanho, DoubleUnaryOperator intensidade, int cor) {
        // Size, position and intensity are all re-evaluated each call, with no cut-off for zero
        // intensity here.
        return (t, lente, emissor, eco) -> emissor.lote(Saida.Material.LUZ).brilho(posicao.apply(t), tamanho.applyAsDouble(t), lente, cor, intensidade.applyAsDouble(t));
    }

    /** Emite luz dinamica segundo um envelope. */
    public static Efeito luz(DoubleFunction<Vec3> posicao, double intensidadeMaxima, int cor, DoubleUnaryOperator envelope) {
        // `intensidadeMaxima` is fixed, and the `envelope` value at `t` is passed alongside it to
        // `emissor.luz`.
        return (t, lente, emissor, eco) -> emissor.luz(posicao.apply(t), intensidadeMaxima, cor, envelope.applyAsDouble(t));
    }

    /**
     * Forwards energy, brightness and `raios` values evaluated at `t`, along with a fixed colour,
     * to `emissor.clima`.
     */
    public static Efeito clima(DoubleUnaryOperator energia, int cor, DoubleUnaryOperator brilho, DoubleUnaryOperator raios) {
        return (t, lente, emissor, eco) -> emissor.clima(energia.applyAsDouble(t), cor, brilho.applyAsDouble(t), raios.applyAsDouble(t));
    }

    /** Versao com cor dinamica. */
    public static Efeito clima(DoubleUnaryOperator energia, DoubleToIntFunction cor, DoubleUnaryOperator brilho, DoubleUnaryOperator raios) {
        // Same as the fixed-colour overload, except the colour is also computed from `t`.
        return (t, lente, emissor, eco) -> emissor.clima(energia.applyAsDouble(t), cor.applyAsInt(t), brilho.applyAsDouble(t), raios.applyAsDouble(t));
    }

    /** Feixes de luz irradiando do corpo. */
    public static Efeito fachos(DoubleFunction<Vec3> centro, int contagem, double comprimento, double espessura, DoubleUnaryOperator var, double giro, int nucleoPalido, int pontaQuente, long semente) {
        return (t, lente, emissor, eco) -> {
            double intens = var.applyAsDouble(t);
            if (intens <= 0.01) return;
            Vec3 origemCena = centro.apply(t);
            int total = eco ? contagem / 2 : contagem;
            int seg = 6;
            for (int i = 0; i < total; i++) {
                long s = semente + i;
                // Each beam has a seeded base angle and a seeded spin in [−`giro`, `giro`] times
                // `t`, so beams turn at different speeds and directions.
                double ang = Fx.entre(s, 1, 0.0, Math.PI * 2) + t * giro * Fx.entre(s, 2, -1.0, 1.0);
                // Elevation comes from `asin` of the seeded value plus a slow ±0.12 rad sway.
                double elevacao = Math.asin(Fx.entre(s, 3, -0.35, 0.95)) + 0.12 * Math.sin(t * 0.05 + i);
                Vec3 direcao = new Vec3(Math.cos(ang) * Math.cos(elevacao), Math.sin(elevacao), Math.sin(ang) * Math.cos(elevacao));
                // Beam length scales with `intens`, so beams grow as the effect brightens.
                double tamRaio = comprimento * Fx.entre(s, 4, 0.55, 1.15) * intens;
                double pulso = 0.55 + 0.45 * Math.sin(t * Fx.entre(s, 5, 0.18, 0.42) + i * 2.1);
                Vec3[] pontos = new Vec3[seg];
                double[] w = new double[seg], aC = new double[seg];
                int[] coF = new int[seg];
                for (int j = 0; j < seg; j++) {
                    double f = j / (seg - 1.0);
                    // Points start 0.16 out from the centre along the direction, leaving a gap
                    // around the origin.
                    pontos[j] = origemCena.m_82549_(direcao.m_82490_(0.16 + tamRaio * f));
                    w[j] = espessura * (0.12 + 0.88 * f) * Fx.entre(s, 6, 0.6, 1.2);
                    // Alpha falls off as `(1 − f)²` toward the tip while width grows toward it,
                    // and the ramp on camera distance hides beams near the lens.
                    aC[j] = intens * pulso * 0.62 * (1.0 - f) * (1.0 - f) * Fx.passo(0.4, 1.6, pontos[j].m_82554_(lente.olho()));
                    coF[j] = Fx.cor(nucleoPalido, pontaQuente, f);
                }
                emissor.fita(pontos, w, coF, aC, lente);
            }
        };
    }

    /** Particulas de luz que se recolhem de um raio amplo ate o centro. */
    public static Efeito recolhe(DoubleFunction<Vec3> origem, double raio, int contagem, DoubleUnaryOperator f, int baseQuente, int corpoClaro, double intensidade, long semente) {
        return (t, lente, emissor, eco) -> {
            double g = f.applyAsDouble(t);
            // `g` is the gather progress. Nothing is drawn at or beyond its ends 0 and 1.
            if (g <= 0.0 || g >= 1.0) return;
            Vec3 c = origem.apply(t);
            int total = eco ? contagem / 2 : contagem;
            for (int i = 0; i < total; i++) {
                long s = semente + i;
                double atraso = Fx.entre(s, 1, 0.0, 0.55);
                // Each particle moves during a window of 0.45 starting at its seeded delay. With a
                // delay of 0.55 it finishes exactly at `g = 1`.
                double vida = Fx.lim((g - atraso) / 0.45, 0.0, 1.0);
                if (vida >= 1.0) continue;
                // `p = 3v² − 2v³` eases in and out. For example, `vida = 0.5` gives 0.5.
                double p = vida * vida * (3.0 - 2.0 * vida);
                // Distance and height shrink to 0 as `p` reaches 1, while the angle sweeps 2.6
                // rad, so particles spiral into `c`.
                double d = raio * Fx.entre(s, 2, 0.45, 1.0) * (1.0 - p);
                double ang = Fx.entre(s, 3, 0.0, Math.PI * 2) + 2.6 * p;
                double alt = Fx.entre(s, 4, -1.1, 1.3) * (1.0 - p);
                Vec3 pos = c.m_82520_(Math.cos(ang) * d, alt + 0.05 * Math.sin(t * 0.11 + i), Math.sin(ang) * d);
                double alfa = Fx.passo(0, 0.12, g) * (0.35 + 0.65 * p) * (1.0 - Fx.passo(0.9, 1.0, vida));
                emissor.lote(Saida.Material.LUZ).brilho(pos, intensidade * Fx.entre(s, 5, 0.5, 1.2), lente, Fx.cor(baseQuente, corpoClaro, p), alfa);
                // After a short start, each particle also draws a streak along `c − pos`. The
                // streak lengthens with `p`, from 0.6 to 2.8 times `intensidade`.
                if (vida > 0.02) emissor.lote(Saida.Material.LUZ).risco(pos, c.m_82546_(pos), intensidade * (0.6 + 2.2 * p), intensidade * 0.22, lente, Fx.cor(baseQuente, corpoClaro, p), alfa * 0.5);
            }
        };
    }

    /** Volume denso de pedras em suspensao, com leve caimento. */
    public static Efeito suspenso(Vec3 centro, double raio, double altura, int contagem, DoubleUnaryOperator f, DoubleUnaryOperator calor, int[] paleta, double tamanho, Vec3 caimento, long semente) {
        return (t, lente, emissor, eco) -> {
            // `calor` drives brightness and `f` drives motion. Only the first gates drawing.
            double intens = calor.applyAsDouble(t), g = f.applyAsDouble(t);
            if (intens <= 0.01) return;
            int total = eco ? contagem / 2 : contagem;
            for (int i = 0; i < total; i++) {
                long s = semente + i;
                double ang = Fx.entre(s, 1, 0.0, Math.PI * 2);
                // The square root of the seeded value sets radial placement, and the 0.04 floor
                // keeps stones out of the exact centre.
                double d = raio * Math.sqrt(Fx.entre(s, 2, 0.04, 1.0));
                // Each stone drifts along `caimento` by `g` times a seeded 0.6–1.3, so stones sag
                // at slightly different rates.
                Vec3 pos = centro.m_82520_(Math.cos(ang) * d, Fx.entre(s, 3, 0.06, altura) + 0.14 * Math.sin(g * 0.07 + i), Math.sin(ang) * d)
                        .m_82549_(caimento.m_82490_(g * Fx.entre(s, 7, 0.6, 1.3)));
                // Stones closer to the eye than about 0.16–0.5 fade out. Stones whose alpha is
                // 0.02 or less are skipped.
                double alfa = intens * Fx.passo(0.16, 0.5, pos.m_82554_(lente.olho()));
                if (alfa <= 0.02) continue;
                double spin = g * Fx.entre(s, 4, 0.05, 0.12) + i * 1.3;
                double r = tamanho * Fx.entre(s, 5, 0.35, 1.1);
                Vec3[] base = Fx.eixos(spin, spin * 0.8 + i, spin * 0.6);
                Vec3 ex = base[0].m_82490_(r), ey = base[1].m_82490_(r * 0.42);
                int cor = paleta[(int) (Fx.sorteio(s, 6) * paleta.length)];
                // The shading factor ranges from 0.62 to 1, depending on the magnitude of the
                // third axis's `f_82480_` component.
                emissor.lote(Saida.Material.CORPO).face(pos.m_82546_(ex), pos.m_82549_(ey), pos.m_82549_(ex), pos.m_82546_(ey), 0, 0, 1, 1, Fx.cor(0, cor, 0.62 + 0.38 * Math.abs(base[2].f_82480_)), alfa);
            }
        };
    }

    /** Os orbes convergem ate a camera em vez de partir dela. */
    public static Efeito naLente(double disparo, double duracao, int contagem, int cor, double intensidade, long semente) {
        return (t, lente, emissor, eco) -> {
            // `f` is the normalised age. Each orb then rescales it into `g` after a seeded delay
            // of up to 0.35, so all orbs still end with `f`.
            double f = (t - disparo) / duracao;
            if (f <= 0.0 || f >= 1.0) return;
            int total = eco ? contagem / 2 : contagem;
            for (int i = 0; i < total; i++) {
                long s = semente + i;
                double atraso = Fx.entre(s, 1, 0.0, 0.35);
                double g = (f - atraso) / (1.0 - atraso);
                if (g <= 0.0) continue;
                // Depth runs from 6.5 to 0.9 in front of the eye, following `Fx.sai(g)`, bringing
                // orbs toward the camera.
                double prof = Fx.lerp(6.5, 0.9, Fx.sai(g)), ang = Fx.entre(s, 2, 0.0, Math.PI * 2);
                double raio = (0.35 + 2.2 * g) * Fx.entre(s, 3, 0.4, 1.0);
                // Orbs are placed in camera space: along `frente` by depth, spread 1.5 times
                // sideways and 0.8 times vertically, and shifted 0.25 down. Their intensity
                // follows `sin(π·g)`.
                bola(emissor, lente.olho().m_82549_(lente.frente().m_82490_(prof)).m_82549_(lente.direita().m_82490_(Math.cos(ang) * raio * 1.5)).m_82549_(lente.cima().m_82490_(Math.sin(ang) * raio * 0.8 - 0.25)),
                        Fx.entre(s, 4, 0.5, 1.2) * (0.5 + g), lente, cor, intensidade * Math.sin(Math.PI * Fx.lim(g, 0, 1)) * Fx.entre(s, 5, 0.5, 1));
            }
        };
    }

    /** Petalas girando lentamente ao redor da camera. */
    public static Efeito petalas(double alcance, int contagem, DoubleUnaryOperator densidade, int[] paleta, Vec3 vento, double tamanho, long semente) {
        return (t, lente, emissor, eco) -> {
            double d = densidade.applyAsDouble(t);
            if (d <= 0.01) return;
            // The drawn count scales with density capped at 1. For example, `contagem` 100 and `d`
            // 0.5 give 50 petals.
            int total = (int) ((eco ? contagem / 2 : contagem) * Math.min(1.0, d));
            // `car` is the edge of a cube of side `2·alcance` centred on the eye.
            double car = 2.0 * alcance;
            for (int i = 0; i < total; i++) {
                long s = semente + i;
                // Each coordinate starts at a seeded point, moves with the wind component times
                // `t`, and wobbles by a sine.
                double u = Fx.entre(s, 1, 0, car) + vento.f_82479_ * t + 0.7 * Math.sin(t * 0.03 + i);
                double v = Fx.entre(s, 2, 0, car) + vento.f_82480_ * t + 0.5 * Math.sin(t * 0.041 + i * 1.7);
                double w = Fx.entre(s, 3, 0, car) + vento.f_82481_ * t + 0.7 * Math.cos(t * 0.034 + i * 0.6);
                // Each axis is folded into the cube around the eye with `dobra`. Petals that drift
                // out one side reappear on the other, so the field follows the camera without
                // running out.
                Vec3 pos = new Vec3(dobra(u - lente.olho().f_82479_, car) + lente.olho().f_82479_, dobra(v - lente.olho().f_82480_, car) + lente.olho().f_82480_, dobra(w - lente.olho().f_82481_, car) + lente.olho().f_82481_);
                double dist = pos.m_82554_(lente.olho());
                // Alpha fades in between 0.25 and 0.8 from the eye and out between 75% and 100% of
                // `alcance`. Wrap-around jumps at the cube edges are therefore hidden.
                double alfa = Fx.passo(0.25, 0.8, dist) * (1.0 - Fx.passo(alcance * 0.75, alcance, dist));
                if (alfa <= 0.02) continue;
                double spin = t * Fx.entre(s, 4, 0.04, 0.11) + i;
                double r = tamanho * Fx.entre(s, 5, 0.6, 1.2);
                Vec3[] base = Fx.eixos(spin, spin * 0.8 + i, spin * 0.6);
                Vec3 ex = base[0].m_82490_(r), ey = base[1].m_82490_(r * 0.6);
                int cor = paleta[(int) (Fx.sorteio(s, 6) * paleta.length)];
                emissor.lote(Saida.Material.CORPO).face(pos.m_82546_(ex), pos.m_82549_(ey), pos.m_82549_(ex), pos.m_82546_(ey), 0, 0, 1, 1, Fx.cor(0, cor, 0.72 + 0.28 * Math.abs(base[2].f_82480_)), alfa);
            }
        };
    }

    /** Dobra o valor para o intervalo [-m/2, m/2). */
    private static double dobra(double v, double m) {
        // The `%` operator in Java keeps the dividend's sign, so negative remainders are shifted
        // up by `m`. For example, with `m = 4`, `v = 7` gives 1 − 2 = −1 and `v = −7` gives −1 + 4
        // − 2 = 1.
        double r = (v + m / 2) % m;
        if (r < 0) r += m;
        return r - m / 2;
    }
}
