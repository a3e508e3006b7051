package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;

import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Os efeitos da noite: a salva de flechas sobre o alvo e os cacos girando em volta do disco.
 */
final class AmNoiteFx {

    /** Fonte dos alvos da salva; {@code parada} devolve o alvo de parada (nulo por padrão). */
    interface Alvo {
        double[] de(String a, AmShow.Evento e);
        default double[] parada(int i, int n, AmMotor.Mulberry r) { return null; }
    }
    private AmNoiteFx() {}

    static final AmPalcoLote FAISCAS = new AmPalcoLote("noite_faiscas", AmPalcoLote.Mistura.ADITIVO);
    static final AmPalcoLote RISCOS  = new AmPalcoLote("noite_riscos", AmPalcoLote.Mistura.ADITIVO);
    static final AmPalcoLote CACOS   = new AmPalcoLote("noite_cacos", AmPalcoLote.Mistura.ALFA);
    static final double FIRE_K = 2.6; // taxa da curva de queima 1−e^(−kx)
    private static boolean usaBlocos, lidoAtlas;

    /** A tonalidade de cada uma das 8 flechas da salva (amarelo/azul/roxo/vermelho/verde/
     *  branco/laranja/rosa), em rodízio. */
    static final double[][] AURAS = {
            AmPalcoRuido.lin("#ffd24a", 1), AmPalcoRuido.lin("#5fc8ff", 1), AmPalcoRuido.lin("#b45cff", 1),
            AmPalcoRuido.lin("#ff5a4a", 1), AmPalcoRuido.lin("#7dff8a", 1), AmPalcoRuido.lin("#ffffff", 1),
            AmPalcoRuido.lin("#ff9a3a", 1), AmPalcoRuido.lin("#ff6ad0", 1),
    };
    /** A cor da minha flecha. */
    static final double[] AURA_EU = AmPalcoRuido.lin("#5fc8ff", 1);

    /** A quantidade de flechas que voam: a do servidor, se já chegou; senão a declarada.
     *  Sempre entre 6 e 36. */
    static int conta(String rotulo, int declarado) {
        int r = AmNoiteHud.contaServidor(rotulo);
        // A negative value means the server has not sent a count yet. Either source is clamped to
        // 6–36.
        if (r >= 0) return Math.max(6, Math.min(36, r));
        return Math.max(6, Math.min(36, declarado));
    }

    static void desenhar(AmPalcoQuadro f, Alvo alvo) {
        // Bit 8 of auditDesligar turns this whole effect off.
        if ((AmNoite.auditDesligar & 8) != 0) return;
        FAISCAS.limpar(); RISCOS.limpar(); CACOS.limpar();
        lidoAtlas = false; usaBlocos = false; // o atlas de blocos só se lê quando um caco é desenhado
        FAISCAS.textura(AmPalcoLote.BRILHO());
        RISCOS.textura(AmPalcoLote.RASTRO());
        CACOS.textura(AmPalcoLote.branco());

        double[] centro = f.vetor("multidao.centro");

        for (AmMotor.EventoS es : f.eventos()) {
            String tipo = es.e().tipo;
            // A failure in one event is logged and the loop moves on, so the other events and the
            // batches are still drawn.
            try {
                if ("noite_salva".equals(tipo) && centro != null && alvo != null) salva(f, es.e(), centro, alvo);
                else if ("noite_cacos".equals(tipo)) cacos(f, es.e());
            } catch (RuntimeException ex) { AmPalco.falhou("noite_fx", ex); }
        }

        // The alpha-blended shards are drawn before the two additive batches.
        CACOS.desenhar(f);
        RISCOS.desenhar(f);
        FAISCAS.desenhar(f);
    }

    /** Ponto na curva de Bézier quadrática P0→P2 controlada por P1 (o arco da flecha),
     *  parâmetro t∈[0,1]. */
    static double[] bez(double[] p0, double[] p1, double[] p2, double t) {
        double u = 1 - t;
        // The three Bernstein weights always add up to 1.
        double a = u * u, b = 2 * u * t, c = t * t;
        return new double[]{ a * p0[0] + b * p1[0] + c * p2[0],
                a * p0[1] + b * p1[1] + c * p2[1],
                a * p0[2] + b * p1[2] + c * p2[2] };
    }

    static double dist(double[] p, double[] q) {
        double dx = p[0]-q[0], dy = p[1]-q[1], dz = p[2]-q[2];
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    /** A salva: cada flecha parte da multidão num tempo sorteado pela curva de queima, voa em arco
     *  até o alvo deixando rastro e, ao chegar, espalha faíscas. A flecha 0 é a minha e só voa
     *  quando o servidor já deu o meu tempo. Com {@code parada} o alvo vem de
     *  {@link Alvo#parada} e a chegada é um ease-out curto. */
    static void salva(AmPalcoQuadro f, AmShow.Evento e, double[] centro, Alvo alvo) {
        double t = f.t;
        double janela = e.num("janela", 1.6);
        double chega = e.num("chega", e.t + janela);
        boolean parada = e.num("parada", 0) > 0 || "true".equals(e.str("parada", ""));
        String rotulo = e.str("id", "");
        int n = f.pedir(conta(rotulo, (int) e.num("n", 24)));
        double teuAbate = AmNoiteHud.meuAperto(rotulo);
        // The loop runs to n inclusive, so there are n+1 arrows, and index 0 is always mine.
        for (int qi = 0; qi <= n; qi++) {
            boolean eu = qi == 0;
            // The server's time is NaN until it arrives. Until then my arrow is not drawn at all.
            if (eu && Double.isNaN(teuAbate)) continue; // QUEM NÃO DEU A VOLTA FICA DE FORA
            // The seed depends only on the arrow index and the event time, so every frame replays
            // the same sequence for each arrow. The order of the rr.proximo() calls below is part
            // of that rule: adding or removing a call shifts every later value and moves the
            // arrows.
            AmMotor.Mulberry rr = new AmMotor.Mulberry(369018 + qi * 83 + Math.round(e.t * 10));
            double ang = rr.proximo() * Math.PI * 2, raio = Math.sqrt(rr.proximo()) * 13;
            double[] ori = eu
                    ? new double[]{ centro[0] + 0.5, centro[1] + 1.5, centro[2] + 0.4 }
                    : new double[]{ centro[0] + Math.cos(ang) * raio,
                                    centro[1] + 1.4 + rr.proximo() * 0.5,
                                    centro[2] + Math.sin(ang) * raio * 0.85 };
            // a minha parte no tempo do servidor; as outras num tempo sorteado pela curva de queima
            double sorteio = rr.proximo();
            // This is the inverse of a truncated exponential on [0, janela]. A draw of 0 gives
            // e.t, and a draw of 1 gives e.t + janela·0.92. With janela 1.6, the last launch is
            // 1.472 s after e.t, and most launches bunch near the start.
            double te = eu ? teuAbate
                    : e.t + (-Math.log(1 - sorteio * (1 - Math.exp(-janela * FIRE_K))) / FIRE_K) * 0.92;
            if (t < te) continue;
            double[] ac = eu ? AURA_EU : AURAS[qi % AURAS.length];
            double sat = eu ? 0.25 : 0.72;
            // This pulls the aura toward (1, 0.72, 0.28) by sat, and mine is pulled less.
            double[] cij = { ac[0] + (1 - ac[0]) * sat, ac[1] + (0.72 - ac[1]) * sat, ac[2] + (0.28 - ac[2]) * sat };
            double[] pj = parada ? alvo.parada(qi, n, rr) : alvo.de(rotulo, e);
            if (pj == null) continue;
            // Copy first, because the offsets below must not write into the array the Alvo
            // returned.
            pj = pj.clone();
            // fora da parada, as outras flechas se espalham num cubo de lado 7 em volta do alvo
            double foldeta = parada ? 0 : qi > 0 ? 7 : 0;
            pj[0] += (rr.proximo() - 0.5) * foldeta;
            pj[1] += (rr.proximo() - 0.5) * foldeta;
            pj[2] += (rr.proximo() - 0.5) * foldeta;
            if (t < chega) { // VOA pelo arco até o alvo
                double dd = dist(ori, pj);
                double[] ct = { ori[0] + (pj[0]-ori[0]) * 0.55, ori[1] + (pj[1]-ori[1]) * 0.55, ori[2] + (pj[2]-ori[2]) * 0.55 };
                ct[0] += (rr.proximo() - 0.5) * dd * 0.28;
                ct[1] += dd * (0.05 + rr.proximo() * 0.12);
                ct[2] += (rr.proximo() - 0.5) * dd * 0.28;
                double q0;
                if (parada) {
                    double c = AmPalcoRuido.clamp((t - te) / (0.42 + rr.proximo() * 0.25), 0, 1);
                    // This ease-out lasts between 0.42 s and 0.67 s per arrow, so it does not
                    // depend on chega.
                    q0 = 1 - (1 - c) * (1 - c);
                } else {
                    // The floor of 0.2 keeps the divisor positive when te lands at or past chega.
                    double c = AmPalcoRuido.clamp((t - te) / Math.max(0.2, chega - te), 0, 1);
                    // This ease-in gives 0.169 at c = 0.5 and exactly 1 at c = 1, so the head
                    // reaches pj at the end.
                    q0 = c * c * (0.35 + 0.65 * c);
                }
                double[] pt = bez(ori, ct, pj, q0);
                double rs = (eu ? 2.0 : 1.1) * (parada ? 1.5 : 1);
                double brilho = eu ? 3.4 : 2.2;
                // a cauda do rastro segue a cabeça um pouco atrás na curva, com comprimento limitado
                double qanti = eu ? Math.max(0, q0 - 0.13) : Math.max(0, q0 - 0.07);
                double[] pa = bez(ori, ct, pj, qanti);
                double ddd = dist(pt, pa), rc = eu ? 22 : 13;
                // Scale the tail toward the head so the streak is never longer than rc: 22 for
                // mine, 13 for the others.
                if (ddd > rc) { double fc = rc / ddd; for (int a = 0; a < 3; a++) pa[a] = pt[a] + (pa[a]-pt[a]) * fc; }
                RISCOS.traco(f, pa[0], pa[1], pa[2], pt[0], pt[1], pt[2],
                        rs * 0.35, rs * (eu ? 1.1 : 0.8), cij[0] * brilho, cij[1] * brilho, cij[2] * brilho, 0.95);
                double esticada = eu ? 1 + dd * 0.008 : 1 + dd * 0.006;
                double sp = parada ? 1 + 0.25 * Math.sin(t * 9 + qi) : 1;
                FAISCAS.sprite(f, pt[0], pt[1], pt[2], (eu ? 3.4 : 1.9) * esticada * sp * (parada ? 1.7 : 1), 1 * brilho, 0.72 * brilho, 0.30 * brilho, 1);
                if (eu) FAISCAS.sprite(f, pt[0], pt[1], pt[2], 7.5 * esticada, ac[0] * 1.5, ac[1] * 1.5, ac[2] * 1.5, 0.55);
            } else { // CHEGOU: uma faísca que se afasta do alvo e se apaga
                double idade = t - chega, vida = 0.5 + rr.proximo() * 0.45;
                if (idade > vida) continue;
                double a = 1 - idade / vida;
                double dx = rr.proximo()-0.5, dy = rr.proximo()-0.5, dz = rr.proximo()-0.5;
                // The 1e-9 prevents a division by zero when all three random offsets come out
                // zero.
                double m = Math.sqrt(dx*dx + dy*dy + dz*dz) + 1e-9;
                double rad = idade * (14 + rr.proximo() * 26) * (parada ? 0.5 : 1);
                FAISCAS.sprite(f, pj[0] + dx/m*rad, pj[1] + dy/m*rad, pj[2] + dz/m*rad,
                        (parada ? 2.4 : 6.0) * a + 0.8, 2.6 * a, 1.7 * a, 0.55 * a, 1);
            }
        }
    }

    /** O id da textura do atlas de blocos, ou 0 se não der para lê-lo. */
    private static int atlasId() {
        try {
            return Minecraft.m_91087_().m_91097_().m_118506_(InventoryMenu.f_39692_).m_117963_();
        } catch (RuntimeException | LinkageError ex) {
            return 0;
        }
    }

    /** Os cacos girando e subindo em volta do disco, mais os riscos que caem em volta da câmera. */
    static void cacos(AmPalcoQuadro f, AmShow.Evento e) {
        double[] disco = f.vetor("noite.disco");
        if (disco == null) return;
        double idade = f.t - e.t;
        boolean espelho = "espelho".equals(e.str("tipo2", "espelho"));
        int n = f.pedir(Math.min(150, (int) e.num("n", 90)));
        for (int i = 0; i < n; i++) {
            // The seeds depend only on the index and the kind, so every show lays out the same
            // shards.
            AmMotor.Mulberry rr = new AmMotor.Mulberry((espelho ? 51904 : 51920) + i * 61L);
            double ang = rr.proximo() * 6.283;
            double raio = 14 + Math.pow(rr.proximo(), 0.7) * (espelho ? 95 : 80);
            double sobe = (rr.proximo() - 0.3) * 30 + idade * (24 + rr.proximo() * 95);
            // The size starts at 10% and reaches full size once idade is 0.1 s.
            double tam = (2.6 + Math.pow(rr.proximo(), 2.2) * (espelho ? 15 : 12)) * Math.min(1, idade * 9 + 0.1);
            double giro = idade * (1.2 + rr.proximo() * 3.2);
            double x = disco[0] + Math.cos(ang) * raio * (1 + idade * 0.12);
            double y = disco[1] + sobe - 3;
            double z = disco[2] + Math.sin(ang) * raio * (1 + idade * 0.12);
            double dx = x - f.cam[0], dy = y - f.cam[1], dz = z - f.cam[2];
            // 676 is 26², so shards within 26 units of the camera are skipped.
            if (dx * dx + dy * dy + dz * dz < 676) continue; // perto demais da câmera
            double rx = rr.proximo() * 6 + giro;
            double ry = rr.proximo() * 6 + giro * 0.6;
            double rz = rr.proximo() * 6;
            double[][] forma = {{-0.5, -0.32}, {0.42, -0.5}, {0.5, 0.26}, {-0.12, 0.5}};
            double[][] cantos = new double[4][];
            double cx = Math.cos(rx), sx = Math.sin(rx);
            double cy = Math.cos(ry), sy = Math.sin(ry);
            double cz = Math.cos(rz), sz = Math.sin(rz);
            for (int k = 0; k < 4; k++) { // gira o quadrilátero plano nos três eixos
                double px = forma[k][0] * tam, py = forma[k][1] * tam, pz = 0;
                double y1 = py * cx - pz * sx;
                double z1 = py * sx + pz * cx;
                double x1 = px * cy + z1 * sy;
                cantos[k] = new double[]{ x + (x1 * cz - y1 * sz), y + (x1 * sz + y1 * cz), z + (-px * sy + z1 * cy) };
            }
            double[] cor;
            if (espelho) {
                double v = 0.012 + rr.proximo() * 0.03;
                cor = i % 5 == 0 ? new double[]{0.9, 0.42, 0.1} : new double[]{v * 0.7, v, v * 2.4};
            } else {
                cor = new double[]{0.34 + rr.proximo() * 0.3, 0.2 + rr.proximo() * 0.14, 0.06};
            }
            // The block atlas is looked up at most once per frame, and only when a shard is drawn.
            // If the id comes back 0, the shards fall back to plain quads on the white texture.
            if (!lidoAtlas) {
                lidoAtlas = true;
                usaBlocos = AmBlocos.quadro();
                int tex = usaBlocos ? atlasId() : 0;
                if (tex == 0) usaBlocos = false;
                else CACOS.textura(tex);
            }
            float[] uv = usaBlocos ? AmBlocos.uv(espelho ? (i % 5 == 0 ? 16 : 15) : 12) : null;
            if (uv != null) {
                // This maps the random shade back to its own range, which gives a light level
                // between 0.55 and 1.
                double luz = espelho
                        ? (i % 5 == 0 ? 1 : 0.55 + 0.45 * AmPalcoRuido.clamp((cor[1] - 0.012) / 0.03, 0, 1))
                        : 0.55 + 0.45 * AmPalcoRuido.clamp((cor[0] - 0.34) / 0.3, 0, 1);
                CACOS.quadUv(f, cantos[0], cantos[1], cantos[2], cantos[3], uv[0], uv[1], uv[2], uv[3], luz,
                        espelho && i % 5 != 0 ? luz * 1.15 : luz * 0.92,
                        espelho && i % 5 != 0 ? luz * 1.5 : luz * 0.8, 1);
            } else {
                CACOS.quad(f, cantos[0], cantos[1], cantos[2], cantos[3], cor[0] * 1.6, cor[1] * 1.6, cor[2] * 1.6, 1);
            }
        }
        // The streaks fade in over the first 0.5 s of the event.
        double fade = AmPalcoRuido.clamp(idade / 0.5, 0, 1);
        double[] tom = espelho ? new double[]{0.55, 0.42, 1.0} : new double[]{1.0, 0.62, 0.25};
        int m = f.pedir(44);
        for (int i = 0; i < m; i++) {
            AmMotor.Mulberry rr = new AmMotor.Mulberry(1472L + i * 19L);
            double lado = 110;
            double x = f.cam[0] + (rr.proximo() - 0.5) * lado;
            double z = f.cam[2] + (rr.proximo() - 0.5) * lado;
            // The modulo wraps the falling streaks into a band of height lado centred on the
            // camera, provided the sum is non-negative.
            double y = f.cam[1] + ((rr.proximo() * lado + f.t * (160 + rr.proximo() * 120)) % lado - lado / 2);
            double comp = 26 + rr.proximo() * 40;
            RISCOS.traco(f, x, y - comp, z, x, y, z, 0.12, 0.45,
                    tom[0] * fade * 0.65, tom[1] * fade * 0.65, tom[2] * fade * 0.65, 0.65);
        }
    }
}
