/*
 * Draws stone pieces (faceted spikes, eight-face chips and dust discs) into a veil Pincel. Each
 * face is shaded from its normal against a fixed light direction through a six-step tone ramp.
 * Spikes and chips flip each normal outward from the shape's center and skip faces turned away
 * from the eye. GuardaTraco.h with the seed varies shape and brightness per face.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.guarda;

import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.phys.Vec3;

/** Material de pedra: rampa de tons, espinhos facetados, lascas e poeira. */
final class GuardaPedra {
    private GuardaPedra() {}

    // luz direcional fixa e rampa de tons de pedra, do mais escuro ao mais claro
    private static final Vec3 LUZ = new Vec3(0.42, 0.82, 0.38).m_82541_();
    private static final int[] RAMPA = {3880772, 5920096, 8288623, 10722703, 13354418, 15591378};

    /**
     * The input is clamped to 0..1 and spread over the five gaps of the ramp. For example, l = 0.5
     * gives x = 2.5, mixing RAMPA[2] and RAMPA[3] half and half, and l = 1 gives i = 4 and
     * fraction 1, that is RAMPA[5].
     */
    static int tom(double l) { // 0==sombra, 1==luz
        double x = Math.max(0, Math.min(1, l)) * (RAMPA.length - 1);
        int i = Math.min(RAMPA.length - 2, (int) x);
        return DsDesenho.mix(RAMPA[i], RAMPA[i + 1], (float) (x - i));
    }

    /** Cor de uma face pela luz direcional, com ajuste extra de brilho. */
    private static int face(Vec3 n, float a, double mais) {
        // Before mais, brightness ranges from 0.32 for faces away from LUZ to 0.94 for faces
        // pointing straight at it.
        double l = 0.32 + 0.62 * Math.max(0.0, n.m_82526_(LUZ)) + mais;
        return DsDesenho.argb(a, tom(l));
    }

    /** Espinho facetado da base ao topo, com tampa na ponta; so desenha faces voltadas ao olho. */
    static void espinho(DsDesenho.Pincel veu, Vec3 olho, Vec3 base, Vec3 topo, double rBase, double rTopo,
                        int lados, int semente, float a) {
        Vec3 eixo = topo.m_82546_(base);
        if (eixo.m_82556_() < 1.0E-5) return;
        Vec3[] e = GuardaTraco.eixos(eixo.m_82541_());
        Vec3[] b = new Vec3[lados], t = new Vec3[lados];
        for (int i = 0; i < lados; i++) {
            // The seed jitters each corner's angle and radius, with offsets 20, 40 and 60 so the
            // values differ.
            double ang = 6.283185307179586 * (i + GuardaTraco.h(semente, i) * 0.55) / lados;
            b[i] = GuardaTraco.ponto(base, e, rBase * (0.78 + 0.34 * GuardaTraco.h(semente, i + 20)), ang);
            // The top ring is turned 0.2 radians from the base, which twists the faces.
            t[i] = GuardaTraco.ponto(topo, e, rTopo * (0.6 + 0.7 * GuardaTraco.h(semente, i + 40)), ang + 0.2);
        }
        for (int i = 0; i < lados; i++) {
            int j = (i + 1) % lados;
            Vec3 n = t[i].m_82546_(b[i]).m_82537_(b[j].m_82546_(b[i]));
            // Degenerate faces with a near-zero normal are skipped.
            if (n.m_82556_() < 1.0E-9) continue;
            n = n.m_82541_();
            Vec3 meio = b[i].m_82549_(b[j]).m_82549_(t[i]).m_82549_(t[j]).m_82490_(0.25);
            // The cross product's sign depends on corner order, so the normal is flipped to point
            // away from the spike's midpoint.
            if (n.m_82526_(meio.m_82546_(base.m_165921_(topo, 0.5))) < 0) n = n.m_82490_(-1);
            if (n.m_82526_(olho.m_82546_(meio)) <= 0) continue;
            double sobe = (GuardaTraco.h(semente, i + 60) - 0.5) * 0.14; // variacao de brilho por face
            // The lower edge is shaded 0.22 darker than the upper edge, giving each face a
            // vertical gradient.
            int baixo = face(n, a, sobe - 0.1), alto = face(n, a, sobe + 0.12);
            veu.quad(b[i], t[i], t[j], b[j], baixo, alto, alto, baixo);
        }
        Vec3 n = eixo.m_82541_(); // ponta (chato, parece fraturado)
        // The cap is drawn only when the eye is on the tip side of the axis.
        if (n.m_82526_(olho.m_82546_(topo)) > 0) {
            int cor = DsDesenho.argb(a, tom(0.86));
            for (int i = 0; i < lados; i++) veu.tri(topo, t[i], t[(i + 1) % lados], cor, cor, cor);
        }
    }

    /** Lasca de pedra: octaedro irregular (8 faces), girado pelo giro e pela semente. */
    static void lasca(DsDesenho.Pincel veu, Vec3 olho, Vec3 c, double r, float giro, int semente, float a) {
        // The orientation comes from giro and the seed, so the same seed turns the same way as
        // giro changes.
        Vec3[] e = GuardaTraco.eixos(new Vec3(Math.sin(giro + semente), 0.55, Math.cos(giro * 0.7 + semente)).m_82541_());
        Vec3 n = e[0].m_82537_(e[1]);
        Vec3[] p = {
                c.m_82549_(e[0].m_82490_(r * (0.7 + 0.5 * GuardaTraco.h(semente, 1)))),
                c.m_82549_(e[1].m_82490_(r * (0.7 + 0.5 * GuardaTraco.h(semente, 2)))),
                c.m_82546_(e[0].m_82490_(r * (0.7 + 0.5 * GuardaTraco.h(semente, 3)))),
                c.m_82546_(e[1].m_82490_(r * (0.7 + 0.5 * GuardaTraco.h(semente, 4)))),
                c.m_82549_(n.m_82490_(r * (0.5 + 0.5 * GuardaTraco.h(semente, 5)))),
                c.m_82546_(n.m_82490_(r * (0.5 + 0.5 * GuardaTraco.h(semente, 6))))
        };
        // Eight triangles around the two pole vertices 4 and 5 cover the six points.
        int[][] f = {{0, 1, 4}, {1, 2, 4}, {2, 3, 4}, {3, 0, 4}, {1, 0, 5}, {2, 1, 5}, {3, 2, 5}, {0, 3, 5}};
        for (int[] x : f) {
            Vec3 m = p[x[0]].m_82549_(p[x[1]]).m_82549_(p[x[2]]).m_82490_(1.0 / 3);
            Vec3 nf = p[x[1]].m_82546_(p[x[0]]).m_82537_(p[x[2]].m_82546_(p[x[0]]));
            if (nf.m_82556_() < 1.0E-10) continue;
            nf = nf.m_82541_();
            // Normals are flipped to point away from the center c before culling, whatever the
            // corner order.
            if (nf.m_82526_(m.m_82546_(c)) < 0) nf = nf.m_82490_(-1);
            if (nf.m_82526_(olho.m_82546_(m)) <= 0) continue;
            int cor = face(nf, a, 0.0);
            veu.tri(p[x[0]], p[x[1]], p[x[2]], cor, cor, cor);
        }
    }

    /** Poeira: disco voltado ao olho, com borda transparente. */
    static void po(DsDesenho.Pincel veu, Vec3 c, Vec3 olho, double r, int cor, float a) {
        Vec3 n = olho.m_82546_(c);
        // Center color has alpha a, and the edge keeps the RGB with alpha cleared, so the disc
        // fades to clear at its rim.
        veu.disco(c, n, r, DsDesenho.argb(a, cor), cor & 0xFFFFFF, 14);
    }
}
