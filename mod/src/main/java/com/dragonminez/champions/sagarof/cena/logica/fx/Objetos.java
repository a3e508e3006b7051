package com.dragonminez.champions.sagarof.cena.logica.fx;

import com.dragonminez.champions.sagarof.cena.logica.Efeito;
import com.dragonminez.champions.sagarof.cena.logica.Lente;
import com.dragonminez.champions.sagarof.cena.logica.Saida;

import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;

/** Objetos recorrentes das cenas: relógio, bolha, rachaduras, planeta, tronco e comidas. */
public final class Objetos {
    private Objetos() {}

    private static final double TAU = Math.PI * 2;

    // XX ── RELÓGIO ────────────────────────────────────────────────────────────────────────────────────────────────────
    /** Relógio com preenchimento que cresce, marcas, ponteiro e brilho na ponta. {@code frac} vai de 0 a 1. */
    public static Efeito relogio(DoubleFunction<Vec3> posicao, double raio, DoubleUnaryOperator frac,
            DoubleUnaryOperator entrada, int cor) {
        return (t, lente, saida, leve) -> {
            double ent = entrada.applyAsDouble(t);
            if (ent <= 0.01) return;
            Vec3 c = posicao.apply(t);
            Vec3 d = lente.direita();
            Vec3 u = lente.cima();
            double fr = Fx.lim(frac.applyAsDouble(t), 0, 1);
            Saida.Lote vidro = saida.lote(Saida.Material.VIDRO);
            // brilho de fundo
            saida.lote(Saida.Material.LUZ).brilho(c, raio * 1.7, lente, cor, 0.24 * ent);
            int seg = 60;
            int lit = (int) Math.ceil(seg * fr);
            for (int i = 0; i < seg; i++) {
                // Angle 0 lies along cima and a quarter turn along direita, so the fill runs
                // clockwise from the top.
                double a0 = TAU * i / seg, a1 = TAU * (i + 1) / seg;
                // disco escuro + aro
                arco(vidro, c, d, u, a0, a1, 0, raio * 0.9, 0x0A1420, 0.42 * ent);
                arco(vidro, c, d, u, a0, a1, raio * 0.92, raio, cor, 0.92 * ent);
            }
            // preenchimento crescente + marcas + ponteiro
            Vec3 face = c.m_82546_(lente.frente().m_82490_(raio * 0.02));
            // Fill and marks are offset 0.02·raio and the hand 0.04·raio along the lens axis, so
            // each layer stays apart from the disc and from each other.
            for (int i = 0; i < lit; i++) {
                // The last wedge stops at fr. With fr = 0.51, lit = 31 and wedge 30 spans 30/60 to
                // 0.51 of a turn. fr = 0 draws nothing.
                double a0 = TAU * i / seg, a1 = TAU * Math.min(fr, (i + 1.0) / seg);
                arco(vidro, face, d, u, a0, a1, 0, raio * 0.72, cor, 0.34 * ent);
            }
            for (int i = 0; i < 12; i++) {
                double ang = TAU * i / 12.0;
                // Every third mark is thicker (half-width 0.05 rad vs 0.028) and starts at
                // 0.74·raio, making it longer.
                double grossura = i % 3 == 0 ? 0.05 : 0.028;
                arco(vidro, face, d, u, ang - grossura, ang + grossura, raio * (i % 3 == 0 ? 0.74 : 0.79), raio * 0.88,
                        0xFFFFFF, 0.95 * ent);
            }
            double apAng = TAU * fr;
            Vec3 pa = u.m_82490_(Math.cos(apAng)).m_82549_(d.m_82490_(Math.sin(apAng)));
            Vec3 perp = pa.m_82537_(lente.frente()).m_82541_().m_82490_(raio * 0.035);
            Vec3 base = c.m_82546_(lente.frente().m_82490_(raio * 0.04));
            // The hand runs from 0.12·raio behind the centre to 0.78·raio, with the tip 0.4 of the
            // base width. The tip glow sits at 0.76·raio.
            vidro.face(base.m_82546_(perp).m_82546_(pa.m_82490_(raio * 0.12)), base.m_82549_(perp).m_82546_(pa.m_82490_(raio * 0.12)),
                    base.m_82549_(perp.m_82490_(0.4)).m_82549_(pa.m_82490_(raio * 0.78)), base.m_82546_(perp.m_82490_(0.4)).m_82549_(pa.m_82490_(raio * 0.78)),
                    0, 0, 1, 1, 0xFFFFFF, ent);
            // brilho na ponta do ponteiro
            saida.lote(Saida.Material.LUZ).brilho(base.m_82549_(pa.m_82490_(raio * 0.76)), raio * 0.16, lente, 0xFFFFFF, 0.8 * ent);
        };
    }

    /** Segmento de coroa circular no plano da lente. */
    private static void arco(Saida.Lote l, Vec3 c, Vec3 d, Vec3 u, double a0, double a1, double r0, double r1,
            int cor, double a) {
        Vec3 p0 = u.m_82490_(Math.cos(a0)).m_82549_(d.m_82490_(Math.sin(a0)));
        Vec3 p1 = u.m_82490_(Math.cos(a1)).m_82549_(d.m_82490_(Math.sin(a1)));
        // Corner order is inner a0, outer a0, outer a1, inner a1. r0 = 0 collapses the inner pair,
        // giving a pie wedge.
        l.face(c.m_82549_(p0.m_82490_(r0)), c.m_82549_(p0.m_82490_(r1)),
                c.m_82549_(p1.m_82490_(r1)), c.m_82549_(p1.m_82490_(r0)), 0, 0, 1, 1, cor, a);
    }

    // XX ── BOLHA DE ZONA ──────────────────────────────────────────────────────────────────────────────────────────────
    /** Bolha de energia translúcida (esfera com fresnel e veios). */
    public static Efeito bolha(DoubleFunction<Vec3> posicao, DoubleUnaryOperator raio,
            DoubleUnaryOperator entrada, int cor) {
        return (t, lente, saida, leve) -> {
            double ent = entrada.applyAsDouble(t), r = raio.applyAsDouble(t);
            if (ent <= 0.01 || r <= 0.05) return;
            Vec3 c = posicao.apply(t);
            // leve gives 24×12 = 288 quads instead of 40×20 = 800.
            int lat = leve ? 24 : 40, lon = lat / 2;
            Saida.Lote vidro = saida.lote(Saida.Material.VIDRO);
            for (int la = 0; la < lon; la++) {
                for (int lo = 0; lo < lat; lo++) {
                    Vec3[] pos = new Vec3[4];
                    int[] cor4 = new int[4];
                    double[] a4 = new double[4];
                    for (int k = 0; k < 4; k++) {
                        // k walks the quad in order: (la,lo), (la+1,lo), (la+1,lo+1), (la,lo+1).
                        // phi drifts by t·0.004 rad.
                        double theta = Math.PI * (la + (k == 1 || k == 2 ? 1 : 0)) / lon;
                        double phi = TAU * (lo + (k > 1 ? 1 : 0)) / lat + t * 0.004;
                        Vec3 dir = new Vec3(Math.sin(theta) * Math.cos(phi), Math.cos(theta), Math.sin(theta) * Math.sin(phi));
                        pos[k] = c.m_82549_(dir.m_82490_(r));
                        double fres = 1 - Math.abs(dir.m_82526_(pos[k].m_82546_(lente.olho()).m_82541_()));
                        double ruido = 0.5 + 0.5 * Math.sin(dir.f_82480_ * 9 + t * 0.09 + 2 * Math.sin(phi * 2));
                        cor4[k] = Fx.cor(cor, 0xFFFFFF, 0.55 * fres * fres);
                        // Alpha is 0.05·ent where fres = 0 and up to 0.6·ent where fres = 1. The
                        // cube keeps it faint until the rim; fres 0.5 adds only 0.0625.
                        a4[k] = ent * (0.05 + 0.05 * ruido * fres + 0.5 * fres * fres * fres);
                    }
                    vidro.face(pos, cor4, a4);
                }
            }
        };
    }

    // XX ── RACHADURAS (REDE DE FENDAS DE ENERGIA SOB OS PÉS) ──────────────────────────────────────────────────────────
    /** Rede de fendas de energia que se espalha no plano horizontal a partir de um ponto: núcleo escuro com halo claro.
     *  {@code prog} controla o crescimento e {@code intens} a intensidade; a semente fixa mantém o desenho igual entre
     *  quadros. */
    public static Efeito rachaduras(Vec3 origem, int ramos, double comprimento, double largura, double pulso,
            DoubleUnaryOperator prog, DoubleUnaryOperator intens, int corEscura, int corClara, long semente) {
        return (t, lente, saida, leve) -> {
            double p = prog.applyAsDouble(t), ent = intens.applyAsDouble(t);
            if (p <= 0.001 || ent <= 0.01) return;
            Saida.Lote f = saida.lote(Saida.Material.FITA);
            for (int r = 0; r < ramos; r++) {
                long s = semente + r * 31L;
                double ang = TAU * r / ramos + Fx.entre(s, 1, -0.22, 0.22);      // direções quase uniformes (não caóticas)
                double compr = comprimento * Fx.entre(s, 2, 0.55, 1.0);           // comprimentos equilibrados
                // atraso 1.15 reaches all 16 segments at p ≈ 0.87. If prog stops at 1, atraso 0.8
                // shows only 12.8.
                double atraso = Fx.entre(s, 3, 0.8, 1.15);                        // ligam quase juntos (leve espalhamento)
                // Seed channels: 1–3 per branch, 10+i zigzag (10–25 here), 40+i wall height, 60+i
                // branch side. Above 30 segments the zigzag and wall channels would overlap.
                int segs = 16;
                // Example: p·atraso = 0.53 gives 8.48, so eight full segments plus a ninth at w =
                // 0.48.
                double visivel = Fx.lim(p * atraso, 0, 1) * segs;
                Vec3 prev = origem;                       // origem comum (todo ramo nasce do mesmo ponto)
                for (int i = 0; i < segs && i < visivel; i++) {
                    double w = Fx.lim(visivel - i, 0, 1);                          // segmento em crescimento
                    double a = ang + Fx.entre(s, 10 + i, -0.5, 0.5);              // ziguezague suave
                    double passo = compr / segs * w;
                    Vec3 nximo = prev.m_82520_(Math.cos(a) * passo, 0, Math.sin(a) * passo);
                    Vec3 perp = new Vec3(-Math.sin(a), 0, Math.cos(a));
                    // Linear taper. The +0.03/+0.02 floors keep the tip visible. With largura 0.2,
                    // i = 15 and w = 1: w0 = 0.0425 and w1 = 0.02.
                    double w0 = largura * (1 - (double) i / segs) + 0.03, w1 = largura * (1 - (i + w) / segs) + 0.02;
                    double flick = 0.8 + 0.2 * Math.sin(t * 0.5 + i + r);
                    Vec3 yb = new Vec3(0, 0.04, 0);       // base elevada acima do chão
                    // halo claro largo
                    f.face(prev.m_82549_(yb).m_82546_(perp.m_82490_(w0 * 3)), prev.m_82549_(yb).m_82549_(perp.m_82490_(w0 * 3)),
                            nximo.m_82549_(yb).m_82549_(perp.m_82490_(w1 * 3)), nximo.m_82549_(yb).m_82546_(perp.m_82490_(w1 * 3)), 0, 0, 1, 1, corClara, 0.8 * ent * flick);
                    // núcleo escuro (cor do vão)
                    Vec3 yn = new Vec3(0, 0.06, 0);
                    // The core at 0.06 sits above the halo at 0.04, so the dark centre covers the
                    // halo, which is three times as wide.
                    f.face(prev.m_82549_(yn).m_82546_(perp.m_82490_(w0)), prev.m_82549_(yn).m_82549_(perp.m_82490_(w0)),
                            nximo.m_82549_(yn).m_82549_(perp.m_82490_(w1)), nximo.m_82549_(yn).m_82546_(perp.m_82490_(w1)), 0, 0, 1, 1, corEscura, 1.4 * ent * flick);
                    // parede vertical de brilho com altura variável ao longo da fenda
                    if (pulso > 0) {
                        // Height falls from full at the origin to half near the tip. pulso ≤ 0
                        // draws no walls.
                        double topo = pulso * (0.4 + 0.6 * Fx.sorteio(s, 40 + i)) * ent * (1.0 - 0.5 * i / segs);
                        // Top-edge alpha 0 fades the wall out upward.
                        f.face(prev.m_82549_(yb), nximo.m_82549_(yb),                              // base (chão)
                                nximo.m_82520_(0, topo, 0), prev.m_82520_(0, topo, 0),       // topo (cume)
                                0, 0.5, 1, 0.5, corClara, 0.5 * ent * flick,
                                corClara, 0.0);
                    }
                    // ramificação: um galho que se abre a partir do nó da ponta
                    if (i == 5 || i == 10) {
                        // Only drawn once segment 5 or 10 exists. Length follows passo, so a
                        // branch on the growing tip grows with it.
                        double b = a + (Fx.sorteio(s, 60 + i) < 0.5 ? -0.8 : 0.8);        // abertura de ±46°
                        double passoGalho = passo * 1.6;
                        Vec3 ponta = nximo.m_82520_(Math.cos(b) * passoGalho, 0, Math.sin(b) * passoGalho);
                        Vec3 perpGalho = new Vec3(-Math.sin(b), 0, Math.cos(b));
                        f.face(nximo.m_82549_(yb).m_82546_(perpGalho.m_82490_(w1 * 2)), nximo.m_82549_(yb).m_82549_(perpGalho.m_82490_(w1 * 2)),
                                ponta.m_82549_(yb).m_82549_(perpGalho.m_82490_(0.04)), ponta.m_82549_(yb).m_82546_(perpGalho.m_82490_(0.04)),
                                0, 0, 1, 1, corEscura, ent, corClara, 0.2 * ent);
                    }
                    // Must come last, because the wall and branch above use this segment's start
                    // and end.
                    prev = nximo;
                }
            }
        };
    }

    /** Ruído de valor 3D com interpolação suave entre os oito cantos da célula. */
    private static double ruido3(double x, double y, double z, int canal) {
        // floor rather than a cast keeps negative coordinates in the right cell: −0.5 gives −1,
        // not 0.
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        double fx = x - x0, fy = y - y0, fz = z - z0;
        double sx = fx * fx * (3 - 2 * fx);
        double sy = fy * fy * (3 - 2 * fy);
        double sz = fz * fz * (3 - 2 * fz);
        double soma = 0;
        // The eight weights sum to 1, so the result is a weighted mean and stays within the range
        // of the corner values.
        for (int k = 0; k < 8; k++) {
            int dx = k & 1, dy = k >> 1 & 1, dz = k >> 2 & 1;
            soma += Fx.sorteio((x0 + dx) * 73856093L ^ (y0 + dy) * 19349663L ^ (z0 + dz) * 83492791L, canal)
                    * (dx == 1 ? sx : 1 - sx) * (dy == 1 ? sy : 1 - sy) * (dz == 1 ? sz : 1 - sz);
        }
        return soma;
    }

    /** Ruído fractal: quatro oitavas de {@link #ruido3}, normalizado pela soma das amplitudes. */
    private static double fbm(Vec3 d, double freq, int canal) {
        double soma = 0, amp = 0.5, fr = freq;
        for (int o = 0; o < 4; o++) {
            soma += amp * ruido3(d.f_82479_ * fr + 11, d.f_82480_ * fr + 5, d.f_82481_ * fr + 23, canal + o);
            amp *= 0.5;
            fr *= 2.1;
        }
        // Amplitudes 0.5+0.25+0.125+0.0625 = 0.9375, so this keeps the range of a single ruido3
        // call. Frequencies run freq, 2.1·freq, 4.41·freq, 9.261·freq.
        return soma / 0.9375;
    }

    // XX ── PLANETA ESFÉRICO ──────────────────────────────────────────────────────────────────────────────────────────
    private static final Vec3 SOL = new Vec3(-0.55, 0.42, -0.72).m_82541_();
    private static final int NLA = 120, NLO = 60;
    /** Texturas do planeta por vértice da malha (cor do chão, nuvens, veios), calculadas uma única vez. */
    private static int[] CHAO;
    private static double[] NUVEM;
    private static double[] VEIO;

    private static synchronized void pintarPlaneta() {
        if (CHAO != null) return;
        int nv = (NLA + 1) * (NLO + 1);
        int[] chao = new int[nv];
        double[] nuvem = new double[nv], veio = new double[nv];
        for (int j = 0; j <= NLO; j++) for (int i = 0; i <= NLA; i++) {
            // i % NLA makes column NLA repeat column 0, so the seam matches. planeta indexes the
            // same columns while its phi wraps by a full turn.
            double theta = Math.PI * j / NLO, phi = TAU * (i % NLA) / NLA;
            Vec3 d = new Vec3(Math.sin(theta) * Math.cos(phi), Math.cos(theta), Math.sin(theta) * Math.sin(phi));
            // continentes (verde → oliva → terra) sobre oceano (azul escuro → claro), com calotas polares
            double dunas = fbm(d, 1.7, 3);
            double micro = fbm(d, 4.2, 17);
            // The jitter moves cap edges by up to ±0.03.
            double lat = Fx.passo(0.82, 0.92, Math.abs(d.f_82480_) + 0.06 * (micro - 0.5));
            int cor = dunas > 0.52 ? Fx.cor(Fx.cor(0x3E8A3A, 0x7C9A48, Fx.passo(0.4, 0.6, micro)), 0xB89A62, Fx.passo(0.56, 0.7, micro))
                    : Fx.cor(0x163E86, 0x2F7FC4, Fx.passo(0.36, 0.52, dunas));
            int ix = j * (NLA + 1) + i;
            chao[ix] = Fx.cor(cor, 0xF2F8FF, lat);
            // Stretching the second coordinate by 1.7 squeezes the cloud noise along it, so bands
            // run across the other two.
            nuvem[ix] = 0.85 * Fx.passo(0.54, 0.66, fbm(new Vec3(d.f_82479_, d.f_82480_ * 1.7, d.f_82481_), 2.6, 41));
            veio[ix] = 1 - Math.abs(2 * fbm(d, 2.4, 61) - 1);   // dobra do ruído → linhas finas
        }
        // The arrays are filled locally and assigned together at the end, inside the synchronized
        // method, so no caller sees a partial texture. CHAO doubles as the done flag.
        NUVEM = nuvem; VEIO = veio; CHAO = chao;
    }

    /**
     * Planeta como esfera contínua com continentes, nuvens e calotas, iluminado por um sol fixo.
     *
     * @param rot     fase de rotação em radianos
     * @param seco    de 0 a 1: acende veios quentes, afina as nuvens e aquece o brilho
     * @param grao    grau de cinza: desatura a paleta final
     * @param entrada opacidade
     */
    public static void planeta(Saida saida, Vec3 c, double raio, double rot, double seco, double grao, double entrada,
            Lente lente) {
        if (entrada <= 0.01) return;
        pintarPlaneta();
        // brilho: azul → ouro quente com o seco, cinza com o grão
        saida.lote(Saida.Material.LUZ).brilho(c, raio * 1.42,
                lente, Fx.cor(Fx.cor(0x6FB8FF, 0xFFB060, seco), 0xC8CED6, grao), 0.5 * entrada);
        // CORPO only at near-full opacity; anything up to 0.995 goes to VIDRO.
        Saida.Lote plano = saida.lote(entrada > 0.995 ? Saida.Material.CORPO : Saida.Material.VIDRO);
        int nv = (NLA + 1) * (NLO + 1);
        Vec3[] p = new Vec3[nv];
        int[] cor = new int[nv];
        boolean[] frente = new boolean[nv];
        Vec3 ao = lente.olho().m_82546_(c);
        // limiar de recorte dos vértices do lado oposto ao olho
        double coaxial = raio * 0.98 - 0.09 * ao.m_82553_();
        for (int j = 0; j <= NLO; j++) for (int i = 0; i <= NLA; i++) {
            int ix = j * (NLA + 1) + i;
            double theta = Math.PI * j / NLO, phi = TAU * i / NLA + rot;
            Vec3 d = new Vec3(Math.sin(theta) * Math.cos(phi), Math.cos(theta), Math.sin(theta) * Math.sin(phi));
            // Skipped vertices stay null in p. A vertex counts as frente only when this tested
            // value is above raio (the relief factor is at least 1). With 3° grid steps, a quad
            // diagonal shifts the value by at most about 0.074·|ao|, so every vertex sharing a
            // quad with a front one clears this 0.98·raio − 0.09·|ao| margin. Shrinking the margin
            // could hand null corners to face.
            if (d.m_82526_(ao) < coaxial) continue;                // do lado oposto ao olho
            double intens = Fx.lim(0.16 + 0.95 * d.m_82526_(SOL), 0.06, 1.1);
            // veios quentes que acendem conforme o seco avança
            double areia = seco * Fx.passo(1 - 0.34 * seco, 1 - 0.06 * seco, VEIO[ix]);
            // areia is 0 when seco is 0. VEIO bounds are 0.83–0.97 at seco 0.5 and 0.66–0.94 at
            // seco 1, so the veins widen. Clouds thin to 30% at seco 1.
            int ch = Fx.cor(CHAO[ix], 0xFFFFFF, NUVEM[ix] * (1 - 0.7 * seco));
            ch = Fx.cor(0x02040C, ch, Math.min(1, intens));        // lado escuro
            // Veins are blended after the darkening, so they stay bright on the night side.
            ch = Fx.cor(ch, 0xFF7A2A, Math.min(1, areia * 1.5));
            ch = Fx.cor(ch, 0xFFF2C4, areia * areia);
            if (grao > 0) {      // dessatura para o cinza da luminância
                // The weights sum to 1, so white stays 255.
                int lum = (int) (0.3 * (ch >> 16 & 255) + 0.59 * (ch >> 8 & 255) + 0.11 * (ch & 255));
                ch = Fx.cor(ch, lum<<16 | lum<<8 | lum, grao);
            }
            cor[ix] = ch;
            // relevo leve: a casca incha com o seco e nos veios
            p[ix] = c.m_82549_(d.m_82490_(raio * (1.0 + 0.05 * seco * seco + 0.03 * areia)));
            // Uses the inflated position, not the bare sphere.
            frente[ix] = d.m_82526_(lente.olho().m_82546_(p[ix])) > 0;
        }
        double[] a = {entrada, entrada, entrada, entrada};
        for (int j = 0; j < NLO; j++) for (int i = 0; i < NLA; i++) {
            int i0 = j * (NLA + 1) + i, i1 = i0 + NLA + 1;
            // A quad is kept if any corner faces the eye, which keeps silhouette quads.
            if (!(frente[i0] || frente[i1] || frente[i1 + 1] || frente[i0 + 1])) continue;
            plano.face(new Vec3[] {p[i0], p[i1], p[i1 + 1], p[i0 + 1]},
                    new int[] {cor[i0], cor[i1], cor[i1 + 1], cor[i0 + 1]}, a);
        }
    }

    // XX ── TRONCO DE CONE ────────────────────────────────────────────────────────────────────────────────────────────
    /** Tronco de cone facetado com sombreamento cilíndrico falso e tampo em leque. */
    public static void tronco(Saida saida, Vec3 base, double r0, double r1, double altura, int lados,
            int corBase, int corTopo, double alpha) {
        Saida.Lote lote = saida.lote(alpha > 0.995 ? Saida.Material.CORPO : Saida.Material.VIDRO);
        // lados ≤ 0 draws nothing. Each slice also draws a cap triangle, with the fourth vertex
        // repeating the centre.
        for (int i = 0; i < lados; i++) {
            // sombreamento cilíndrico barato: luminosidade pela orientação contra uma luz lateral
            double ang0 = TAU * i / lados, ang1 = TAU * (i + 1) / lados;
            // The brightest facet is at angle 2.2 rad, with a range of 0.24–1.0. Both ends use
            // ilum0, so each facet is flat.
            double ilum0 = 0.62 + 0.38 * Math.cos(ang0 - 2.2);
            Vec3 b0 = base.m_82520_(Math.cos(ang0) * r0, 0, Math.sin(ang0) * r0);
            Vec3 b1 = base.m_82520_(Math.cos(ang1) * r0, 0, Math.sin(ang1) * r0);
            int c0 = Fx.cor(0x101018, corBase, ilum0);
            int c1 = Fx.cor(0x101018, corTopo, ilum0);
            lote.face(b0, b1, base.m_82520_(Math.cos(ang1) * r1, altura, Math.sin(ang1) * r1),
                    base.m_82520_(Math.cos(ang0) * r1, altura, Math.sin(ang0) * r1),
                    0, 0, 1, 1, c0, alpha, c1, alpha);
            // tampo daquela fatia (leque)
            lote.face(base.m_82520_(0, altura, 0), base.m_82520_(Math.cos(ang0) * r1, altura, Math.sin(ang0) * r1),
                    base.m_82520_(Math.cos(ang1) * r1, altura, Math.sin(ang1) * r1), base.m_82520_(0, altura, 0),
                    0, 0, 1, 1, Fx.cor(corTopo, 0xFFFFFF, 0.2), alpha);
        }
    }

    // XX ── DOCES ──────────────────────────────────────────────────────────────────────────────────────────────────────
    /**
     * Sorvete — taça de vidro + três bolas (morango, baunilha, chocolate) + chantilly + cereja; cresce com
     * {@code escala}.
     */
    public static Efeito sorvete(DoubleFunction<Vec3> posicao, DoubleUnaryOperator escala) {
        return (t, lente, saida, leve) -> {
            double e = escala.applyAsDouble(t);
            if (e <= 0.02) return;
            Vec3 c = posicao.apply(t);
            // leve lowers scoop and cream sides from 12 to 8. Trunks and cherry keep fixed sides.
            int lados = leve ? 8 : 12;
            // base, haste e taça (tons claros de vidro)
            tronco(saida, c, 0.10 * e, 0.08 * e, 0.020 * e, 14, 0xE8F4FF, 0xF6FBFF, 1.0);
            // Heights chain: base 0–0.02e, stem 0.02–0.12e, bowl 0.12–0.26e, scoops 0.29e, cream
            // 0.40e, cherry 0.50e. Changing one means shifting everything above.
            tronco(saida, c.m_82520_(0, 0.020 * e, 0), 0.022 * e, 0.030 * e, 0.100 * e, 10, 0xD6E8F8, 0xE8F4FF, 1.0);
            tronco(saida, c.m_82520_(0, 0.12 * e, 0), 0.050 * e, 0.170 * e, 0.140 * e, 16, 0xCFE4F6, 0xF2F9FF, 1.0);
            // 3 bolas: morango, baunilha, chocolate
            int[] cores = {0xFF8FB4, 0xFFF3DC, 0x7A4A2C};
            // Scoops sit 120° apart, offset 0.5 rad, 0.08e from the axis.
            for (int i = 0; i < 3; i++) {
                double ang = TAU * i / 3 + 0.5;
                Fx.esfera(saida, c.m_82520_(Math.cos(ang) * 0.08 * e, 0.29 * e, Math.sin(ang) * 0.08 * e), 0.105 * e, lados, cores[i], Fx.cor(cores[i], 0x40202A, 0.45), 0xFFFFFF, 1, lente);
            }
            // chantilly + cereja
            Fx.esfera(saida, c.m_82520_(0, 0.40 * e, 0), 0.095 * e, lados, 0xFFF6EA, 0xCDBBA8, 0xFFFFFF, 1, lente);
            Fx.esfera(saida, c.m_82520_(0, 0.50 * e, 0), 0.036 * e, 8, 0xD8202E, 0x6A0A12, 0xFFD0D0, 1, lente);
        };
    }

    // XO ── PIZZA COM BORDA RECHEADA ──────────────────────────────────────────────────────────────────────────────────
    /**
     * Fatia de pizza triangular com espessura: ponta na direção de {@code ontemPartida}, base ao longo de
     * {@code ontemFim}; borda recheada e três rodelas de pepperoni.
     */
    public static Efeito pizza(DoubleFunction<Vec3> posicao, Vec3 ontemPartida, Vec3 ontemFim, double raio) {
        // Computed once; only position follows t. lc is raio/2, so the base spans raio.
        Vec3 dc = ontemPartida.m_82541_().m_82490_(raio), lc = ontemFim.m_82541_().m_82490_(raio * 0.5);
        Vec3 grossura = dc.m_82537_(lc).m_82541_().m_82490_(raio * 0.06);
        return (t, lente, saida, leve) -> {
            Vec3 o = posicao.apply(t);
            Vec3 p1 = o.m_82549_(dc), p2 = o.m_82549_(lc), p3 = o.m_82546_(lc);
            Saida.Lote lote = saida.lote(Saida.Material.CORPO);
            // tampo e fundo (triângulos) + duas paredes laterais
            lote.face(p1.m_82549_(grossura), p2.m_82549_(grossura), p3.m_82549_(grossura), p1.m_82549_(grossura), 0, 0, 1, 1, 0xF7C23E, 1.0);
            // The fourth vertex repeats p1, making a triangle.
            lote.face(p1.m_82546_(grossura), p2.m_82546_(grossura), p3.m_82546_(grossura), p1.m_82546_(grossura), 0, 0, 1, 1, 0xC8923C, 1.0);
            // Only the p1 edges get walls; the p2–p3 edge is covered by the crust spheres.
            lote.face(p1.m_82549_(grossura), p1.m_82546_(grossura), p2.m_82546_(grossura), p2.m_82549_(grossura), 0, 0, 1, 1, 0xE0A63A, 1.0);
            lote.face(p1.m_82549_(grossura), p1.m_82546_(grossura), p3.m_82546_(grossura), p3.m_82549_(grossura), 0, 0, 1, 1, 0xD89A34, 1.0);
            // borda recheada: bolinhas ao longo da aresta da base
            for (int i = 0; i < 7; i++) {
                // f runs from 1/14 to 13/14, keeping spheres off the corners.
                double f = (i + 0.5) / 7;
                Fx.esfera(saida, p3.m_165921_(p2, f).m_82546_(dc.m_82490_(0.04)), raio * 0.10, 8, 0xC98A3C, 0x7A4A1C, 0xF6D49A, 1, lente);
            }
            // pepperoni sobre o tampo
            for (double[] pos : new double[][] {{0.2, 0.3}, {0.22, -0.28}, {0.55, 0.02}}) {
                // 1.1·grossura lifts slices above the top face. Lateral offsets of 0.42, −0.392
                // and 0.028 lc stay inside the triangle at those depths.
                Fx.esfera(saida, o.m_82549_(dc.m_82490_(pos[0])).m_82549_(lc.m_82490_(pos[1] * 1.4)).m_82549_(grossura.m_82490_(1.1)),
                        raio * 0.085, 8, 0xB5322A, 0x5E120E, 0xF0A090, 1, lente);
            }
        };
    }

    /** Copo com bebida da cor {@code cor} dentro de um copo de vidro translúcido. */
    public static Efeito copo(DoubleFunction<Vec3> posicao, int cor) {
        return (t, lente, saida, leve) -> {
            Vec3 c = posicao.apply(t);
            // Liquid radii 0.045–0.055 fit inside the glass at 0.055–0.070. The glass alpha 0.4
            // sends it to VIDRO.
            tronco(saida, c, 0.045, 0.055, 0.10, 10, cor, Fx.cor(cor, 0xFFFFFF, 0.25), 1.0);
            tronco(saida, c, 0.055, 0.070, 0.16, 10, 0xDCEEFA, 0xFFFFFF, 0.4);
        };
    }
}
