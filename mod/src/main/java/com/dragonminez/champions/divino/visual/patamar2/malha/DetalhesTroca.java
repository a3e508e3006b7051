package com.dragonminez.champions.divino.visual.patamar2.malha;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.patamar2.logica.TrocaDef;
import com.dragonminez.champions.divino.visual.patamar2.logica.TrocaTempo;

/**
 * Detalhes proprios de cada troca do patamar 2, desenhados via PincelII,
 * tanto na entrada quanto na saida da transformacao.
 */
final class DetalhesTroca {

    private static final float Y = 1.18F;

    private DetalhesTroca() {}

    /**
     * Unknown detalhe values and "silhuetas" draw nothing. A null detalhe throws
     * NullPointerException from the string switch.
     */
    static void montar(PincelII pincel, TrocaDef def, boolean entrando, float progresso,
                       int tick, double tempo, float intensidade, int semente) {
        switch (def.detalhe) {
            case "silhuetas" -> { /* nada a desenhar */ }
            case "cartas" -> cartas(pincel, def, entrando, progresso, intensidade);
            case "lua" -> lua(pincel, def, entrando, progresso, intensidade);
            case "goma" -> goma(pincel, def, entrando, progresso, intensidade, tempo);
            case "rachadura" -> rachadura(pincel, def, entrando, progresso, intensidade, semente);
            case "retratos" -> retratos(pincel, def, entrando, progresso, intensidade);
            case "cabelo" -> cabelo(pincel, def, entrando, progresso, tick, tempo, intensidade, semente);
            case "casca" -> casca(pincel, def, entrando, progresso, tick, intensidade, semente);
            case "placas" -> placas(pincel, def, entrando, progresso, intensidade);
            case "lacre" -> lacre(pincel, def, entrando, progresso, intensidade);
            default -> { }
        }
    }

    /* --- Cinta: anel de energia rente ao corpo, seguindo o perfil da casca. --- */
    static void cinta(PincelII pincel, float y, float raio, float largura, int cor, int nucleo, float alfa) {
        if (alfa < 0.01F) return;
        int seg = 28;
        /* Duas passadas: uma larga na cor principal e uma fina e aditiva no nucleo. */
        for (int passe = 0; passe < 2; passe++) {
            if (passe == 0) { pincel.luz(); } else { pincel.soma(); }
            float larg = passe == 0 ? largura : largura * 0.3F;
            float a = passe == 0 ? alfa * 0.75F : alfa;
            int tom = passe == 0 ? cor : nucleo;
            float px = 0.0F, pz = 0.0F;
            float yB = y - larg * 0.5F, yT = y + larg * 0.5F;
            // k runs to seg inclusive. k = 0 only seeds the previous point, giving 28 quads, and
            // ang at k = seg is 2PI, so the ring closes.
            for (int k = 0; k <= seg; k++) {
                double ang = Math.PI * 2.0 * k / seg;
                // y is clamped to 0 only for the profile lookup; the band itself stays at y.
                float cx = (float) Math.cos(ang) * (CascaII.rx(Math.max(0.0F, y)) + 0.06F) * raio;
                float cz = (float) Math.sin(ang) * (CascaII.rz(Math.max(0.0F, y)) + 0.10F) * raio;
                if (k > 0) {
                    // Two quads per segment, one rising to yT and one falling to yB. Each fades
                    // from alfa at y to 0 at its edge, and the edge sits 2% farther from the axis.
                    pincel.quad(px, y, pz, tom, a, cx, y, cz, tom, a,
                            cx * 1.02F, yT, cz * 1.02F, tom, 0.0F, px * 1.02F, yT, pz * 1.02F, tom, 0.0F);
                    pincel.quad(px, y, pz, tom, a, cx, y, cz, tom, a,
                            cx * 1.02F, yB, cz * 1.02F, tom, 0.0F, px * 1.02F, yB, pz * 1.02F, tom, 0.0F);
                }
                px = cx; pz = cz;
            }
        }
    }

    /* --- Cabelo: na entrada, um aro de fogo se abre e chamas sobem pela cabeca;
       na saida, faiscas se espalham e caem. --- */
    private static void cabelo(PincelII pincel, TrocaDef def, boolean entrando, float p, int tick,
                               double tempo, float intensidade, int semente) {
        if (entrando) {
            // f starts at p = 0.46 and would reach 1 at p = 1.08. At p = 1 it is about 0.87.
            float f = PincelII.sat((p - 0.46F) / 0.62F);
            float alfa = intensidade * PincelII.suave(0.0F, 0.12F, f) * (1.0F - PincelII.suave(0.80F, 1.0F, f));
            // Ease-out radius 0.03 + 2.25 * f(2 - f): 0.03 at f = 0, about 1.72 at f = 0.5 and
            // 2.28 at f = 1.
            ChamasTroca.aro(pincel, 0.03F + 2.25F * f * (2.0F - f), 1.22F, def.cor, def.nucleo, alfa);

            /* Leva de chamas no alto do corpo. */
            float fl = PincelII.sat((p - 0.36F) / 0.60F);
            float la = intensidade * PincelII.suave(0.0F, 0.15F, fl) * (1.0F - PincelII.suave(0.75F, 1.0F, fl));
            if (la > 0.01F) {
                ChamasTroca.Leva leva = ChamasTroca.leva();
                leva.cor = def.cor;
                leva.nucleo = def.nucleo;
                leva.alfa = la * 0.95F;
                // The flame base falls from 2.34 as fl grows and is held at 1.55 from fl of about
                // 0.99.
                leva.yMin = Math.max(1.55F, 2.34F - 0.80F * fl);
                leva.yMax = 2.45F;
                leva.n = 14;
                leva.alto = 0.30F;
                leva.largura = 0.04F;
                leva.raioMin = 0.16F;
                leva.vel = 2.8F;
                ChamasTroca.chamas(pincel, leva, tempo, semente + 61);
            }
            return;
        }

        /* --- Saida: faiscas se espalham e caem. --- */
        float fo = PincelII.sat(p / 0.95F);
        for (int k = 0; k < 18; k++) {
            // The offsets 0, 40 and 80 keep the three draws apart. Since k < 18, the index ranges
            // 0..17, 40..57 and 80..97 never overlap.
            float u1 = PincelII.acaso2(k, semente + 61);
            float u2 = PincelII.acaso2(k + 40, semente + 61);
            float u3 = PincelII.acaso2(k + 80, semente + 61);
            // Each spark waits 0.45 * u3 and lasts 0.50 of fo. Sparks not yet started or already
            // finished are skipped.
            float f = PincelII.sat((fo - 0.45F * u3) / 0.50F);
            if (f <= 0.0F || f >= 1.0F) continue;
            double ang = Math.PI * 2.0 * u1;
            float y = 1.8F + 0.5F * u2;
            float off = 1.08F + 0.80F * f * (0.5F + u3);
            // The height path y + 0.16f - 1.05f^2 rises slightly, peaks near f = 0.076 and ends
            // 0.89 below y.
            MalhaResquicioII.solto(pincel, "faiscas",
                    (float) Math.cos(ang) * CascaII.rx(y) * off,
                    y + 0.16F * f - 1.05F * f * f,
                    (float) Math.sin(ang) * CascaII.rz(y) * off,
                    0.9F + 0.6F * u2, f, u3, def.cor, def.nucleo,
                    intensidade * PincelII.suave(0.0F, 0.10F, f) * (1.0F - PincelII.suave(0.60F, 1.0F, f)),
                    tempo + k);
        }
        float b = intensidade * PincelII.suave(0.55F, 0.85F, p) * (1.0F - PincelII.suave(0.95F, TrocaTempo.fim(tick), p));
        pincel.soma();
        pincel.brilho(0.0F, 1.95F, 0.0F, 0.62F, def.corI, b * 0.50F, 20);
    }

    /* --- Detalhe do CASCA: aneis de placas em volta do corpo. Na entrada elas surgem e
       se soltam para fora, girando; na saida se desprendem de cima para baixo e caem. --- */
    private static void casca(PincelII pincel, TrocaDef def, boolean entrando, float p, int tick,
                              float intensidade, int semente) {
        int n = 9;         /* segmentos por anel ao redor do corpo */
        int naneis = 6;    /* quantos aneis subindo pelo corpo */
        float rMin = 0.10F, rMax = 2.26F, dy = rMax - rMin;
        float fim = TrocaTempo.fim(tick);
        for (int j = 0; j < naneis; j++) {
            for (int i = 0; i < n; i++) {
                float u1 = PincelII.acaso2(i * 7 + j * 31, semente + 5);
                float u2 = PincelII.acaso2(i * 13 + j * 17, semente + 5);
                float u3 = PincelII.acaso2(i * 19 + j * 11, semente + 5);
                float f, vis;
                if (entrando) {
                    // The divisor is clamped to 0.10 so a fim at or below 0.72 cannot make it zero
                    // or negative.
                    f = PincelII.sat((p - 0.46F - 0.10F * u1) / Math.max(0.10F, fim - 0.62F));
                    float piscar = PincelII.suave(0.06F + 0.18F * u2, 0.20F + 0.18F * u2, p)
                            * (1.0F - PincelII.suave(0.25F, 1.0F, f));
                    vis = intensidade * piscar;
                } else {
                    // The delay falls as j rises, so upper rings drop first. For j = 5 it is 0.10
                    // + 0.42 * (1 - 5.5 / 6) = 0.135, and for j = 0 it is 0.485, before the 0.14 *
                    // u1 jitter.
                    f = PincelII.sat((p - (0.10F + 0.42F * (1.0F - (j + 0.5F) / (float) naneis)
                            + 0.14F * u1)) / 0.55F);
                    vis = intensidade * PincelII.suave(0.0F, 0.10F, p) * (1.0F - PincelII.suave(0.35F, 1.0F, f));
                }
                if (vis < 0.01F) continue;

                /* Aneis impares ficam defasados meio segmento. */
                double deslocamento = j % 2 * Math.PI / n;
                double a = Math.PI * 2.0 * i / n + deslocamento;
                double a2 = Math.PI * 2.0 * (i + 1) / n + deslocamento;
                double mid = (a + a2) / 2.0;
                // r0 and r1 are heights here, not radii: ring j spans y = 0.10 + 0.36j to 0.10 +
                // 0.36(j + 1), since dy / naneis = 2.16 / 6.
                float r0 = rMin + dy * j / naneis;
                float r1 = rMin + dy * (j + 1) / naneis;
                float rm = (r0 + r1) * 0.5F;
                float cM = (float) Math.cos(mid), sM = (float) Math.sin(mid);
                /* Deslocamento da placa: para fora e para cima na entrada, queda na saida. */
                float levantar = entrando ? 0.95F * f * (0.5F + u2) : 0.16F * f;
                float cair = entrando ? 0.25F * f * (u3 - 0.3F) : -1.35F * f * f;
                /* Centro da placa sobre a superficie do corpo. */
                float ox = cM * CascaII.rx(rm) * 1.15F;
                float oz = sM * CascaII.rz(rm) * 1.15F;
                /* Gira e encolhe enquanto se solta. */
                float girar = f * (2.5F + 5.0F * u3) * (u1 < 0.5F ? -1 : 1);
                float ampl = (1.0F - 0.35F * f) * 0.965F;
                float cg = (float) Math.cos(girar), sg = (float) Math.sin(girar);
                // This buffer belongs to pincel and each plate overwrites its first 12 floats (4
                // corners, x y z each). The quad and lines below read them back before the next
                // plate, so it must hold at least 12 entries.
                float[] v = pincel.linhaA;          /* 4 cantos, [x,y,z]*4, ja deslocados */
                // Corners go (a, r0), (a2, r0), (a2, r1), (a, r1), in order around the plate
                // outline.
                for (int q = 0; q < 4; q++) {
                    double ai = (q == 0 || q == 3) ? a : a2;
                    float rq = (q < 2) ? r0 : r1;
                    /* Canto relativo ao centro, ja encolhido. */
                    float segur = ((float) Math.cos(ai) * CascaII.rx(rq) * 1.15F - ox) * ampl;
                    float dr = (rq - rm) * ampl;
                    float dz2 = ((float) Math.sin(ai) * CascaII.rz(rq) * 1.15F - oz) * ampl;
                    // tu is the corner offset along the ring tangent and tv its offset along the
                    // outward radial, both in the horizontal plane.
                    float tu = segur * -sM + dz2 * cM, tv = segur * cM + dz2 * sM;
                    // This rotates the corner by girar in the plane of height and tangent, so the
                    // plate spins about its own radial axis.
                    float gu = dr * cg - tu * sg, gv = dr * sg + tu * cg;
                    v[q * 3]     = ox + cM * (tv + levantar) - sM * gv;
                    v[q * 3 + 1] = rm + gu + cair;
                    v[q * 3 + 2] = oz + sM * (tv + levantar) + cM * gv;
                }
                pincel.base(ox, rm, oz);
                // vestir is how closely the plate's radial direction lines up with pincel.nx and
                // pincel.nz, taken after base().
                float vestir = Math.abs(cM * pincel.nx + sM * pincel.nz);
                int casco = Cor.mix(Cor.mix(def.cor, 0x6A3A08, 0.35), def.nucleo, 0.15 + 0.55 * vestir * u2);
                int miolo = Cor.mix(def.cor, def.nucleo, 0.25 + 0.45 * vestir);
                pincel.luz();
                pincel.quad(v[0], v[1], v[2], casco, vis * 0.5F, v[3], v[4], v[5], casco, vis * 0.5F,
                        v[6], v[7], v[8], miolo, vis * 0.58F, v[9], v[10], v[11], miolo, vis * 0.58F);
                /* Arestas aditivas em duas bordas da placa. */
                float lin = entrando ? PincelII.suave(0.26F, 0.46F, p) * (1.0F - 0.6F * f) : 0.45F * (1.0F - f);
                if (lin > 0.02F) {
                    pincel.soma();
                    int qui = entrando ? def.nucleo : def.cor;
                    pincel.linha(v[0], v[1], v[2], v[3], v[4], v[5], 0.016F, qui, vis * lin);
                    pincel.linha(v[3], v[4], v[5], v[6], v[7], v[8], 0.016F, qui, vis * lin);
                }
            }
        }
    }

    /* --- Detalhe do CARTAS: tres cartas giram diante do corpo e se juntam na entrada,
       ou se afastam e caem na saida. --- */
    private static void cartas(PincelII pincel, TrocaDef def, boolean entrando, float p, float intensidade) {
        for (int k = 0; k < 3; k++) {
            // lado is -1, 0 or 1. It spreads the cards sideways and sets the sign of their tilt.
            float lado = k - 1;
            float x, y, z, giro, alfa, escala;
            if (entrando) {
                float f = PincelII.sat((p - 0.03F * k) / 0.58F);
                alfa = intensidade * PincelII.suave(0.0F, 0.12F, f) * (1.0F - PincelII.suave(0.90F, 1.0F, f));
                float aparece = PincelII.suave(0.0F, 0.45F, f);
                float funde = PincelII.suave(0.62F, 1.0F, f);
                x = lado * 0.62F * (1.0F - funde);
                // The middle card sits 0.22 higher until the cards merge.
                y = 0.75F + 0.75F * aparece + -0.32000005F * funde * 0.6F + (k == 1 ? 0.22F : 0.0F) * (1.0F - funde);
                z = -(0.62F - 0.30F * funde);
                giro = (float) (f * Math.PI * 3.0 + k * 0.5);
                escala = 1.0F - 0.55F * funde;
            } else {
                float f = PincelII.sat((p - 0.05F * k) / 0.80F);
                alfa = intensidade * PincelII.suave(0.0F, 0.10F, f) * (1.0F - PincelII.suave(0.80F, 1.0F, f));
                float saida = PincelII.suave(0.30F, 0.85F, f);
                x = lado * 0.48F * (1.0F - saida) + 0.40F * saida;
                y = 1.42F + (k == 1 ? 0.12F : 0.0F) * (1.0F - saida) - 0.60F * saida;
                z = -0.60F + 0.36F * saida;
                giro = (float) (saida * Math.PI);
                escala = 1.0F - 0.50F * saida;
            }
            if (alfa >= 0.01F) {
                carta(pincel, x, y, z, giro, lado * (entrando ? 0.18F : 0.30F),
                        0.175F * escala, 0.26F * escala, def.cor, def.borda, alfa, k);
            }
        }
    }

    private static void carta(PincelII pincel, float x, float y, float z, float giro, float inclinacao,
                              float meia, float onda, int cor, int borda, float alfa, int indice) {
        float cg = (float) Math.cos(giro), sg = (float) Math.sin(giro);
        float ci = (float) Math.cos(inclinacao), si = (float) Math.sin(inclinacao);
        // u and v are unit length and perpendicular for any giro and inclinacao, so n = u x v
        // below is a unit normal.
        float ux = cg * ci, uy = si, uz = sg * ci;            /* eixo longitudinal */
        float vx = -cg * si, vy = ci, vz = -sg * si;          /* eixo transversal */

        pincel.luz();
        /* Moldura da carta. */
        pincel.placa(x, y, z, ux, uy, uz, vx, vy, vz,
                meia * 1.12F, onda * 1.08F, 0.012F, borda, alfa);
        /* Frente clara ou verso escuro, conforme o giro. */
        boolean frente = cg > 0.0F;
        pincel.base(x, y, z);
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        /* Afasta a face da moldura para o lado voltado a camera. */
        float afasta = nx * pincel.nx + ny * pincel.ny + nz * pincel.nz >= 0.0F ? 0.006F : -0.006F;
        float fx = x + nx * afasta, fy = y + ny * afasta, fz = z + nz * afasta;
        pincel.placa(fx, fy, fz, ux, uy, uz, vx, vy, vz, meia, onda, 0.008F,
                frente ? Cor.mix(cor, 0xFFFFFF, 0.6) : Cor.mix(borda, 0x2A2010, 0.55), alfa);
        float sx = fx + nx * afasta, sy = fy + ny * afasta, sz = fz + nz * afasta;
        int tinta = frente ? 0x8A6A1E : borda;
        pincel.anelPlano(sx, sy, sz, ux, uy, uz, vx, vy, vz, meia * 0.55F, meia * 0.1F, tinta, tinta,
                alfa * 0.9F, 0.4, 5.6, 18);
        /* Uma marca a mais por carta. */
        for (int j = 0; j <= indice; j++) {
            float l = (j - indice * 0.5F) * meia * 0.28F;
            float s = meia * 0.22F;
            pincel.linha(sx + ux * l - vx * s, sy + uy * l - vy * s, sz + uz * l - vz * s,
                    sx + ux * l + vx * s, sy + uy * l + vy * s, sz + uz * l + vz * s, meia * 0.07F, tinta, alfa);
        }
        pincel.soma();
        pincel.brilho(x, y, z, onda * 1.50F, borda, alfa * 0.16F, 14);
    }

    /* --- Detalhe do PLACAS: seis placas hexagonais em anel diante do corpo; na entrada
       se abrem e se ligam, na saida se recolhem. --- */
    private static void placas(PincelII pincel, TrocaDef def, boolean entrando, float p, float intensidade) {
        float f = PincelII.sat(p / 0.95F);
        float aberto = entrando ? PincelII.suave(0.10F, 0.62F, f) : 1.0F - PincelII.suave(0.10F, 0.75F, f);
        float vis = intensidade * PincelII.suave(0.0F, 0.12F, f) * (1.0F - PincelII.suave(0.70F, 1.0F, f));
        if (vis < 0.01F) return;
        /* Eixos do plano voltado a camera, tomados uma vez. */
        pincel.base(0.0F, 1.18F, 0.0F);
        float fx = pincel.rx, fy = pincel.ry, fz = pincel.rz;
        float gx = pincel.ux, gy = pincel.uy, gz = pincel.uz;
        // The ring tightens as it opens, from radius 1.10 closed to 0.68 open, while base turns
        // from 0.9PI to 0.
        float raio = 1.10F - 0.42F * aberto;
        double base = (1.0F - aberto) * Math.PI * 0.9;  /* o anel gira enquanto se abre */
        for (int i = 0; i < 6; i++) {
            double ang = base + i * (Math.PI / 3.0);
            double ang2 = ang + Math.PI / 3.0;     /* posicao da placa seguinte */
            float lx = (float) Math.cos(ang) * raio, lz = (float) Math.sin(ang) * raio;
            // lx runs along pincel's right axis and lz along its up axis, in a plane centred at
            // height 1.18.
            float px = fx * lx + gx * lz, py = 1.18F + fy * lx + gy * lz, pz = fz * lx + gz * lz;
            float lado = 0.20F * (0.55F + 0.45F * aberto);          /* aberta a placa cresce */
            pincel.luz();
            pincel.poligono(px, py, pz, fx, fy, fz, gx, gy, gz, lado, 6, ang,
                    def.cor, vis * 0.10F, def.cor, vis * 0.26F);    /* o corpo da placa */
            /* Borda alternando entre a cor e a borda da troca. */
            pincel.poligonoLinha(px, py, pz, fx, fy, fz, gx, gy, gz, lado, 6, ang,
                    0.026F, (i % 2 == 0) ? def.cor : def.borda, vis * 0.90F);
            pincel.soma();
            pincel.poligonoLinha(px, py, pz, fx, fy, fz, gx, gy, gz, lado, 6, ang,
                    0.010F, def.nucleo, vis);
            /* Ligacao com a placa seguinte, so quando bem aberto. */
            float ax = (float) Math.cos(ang2) * raio, az = (float) Math.sin(ang2) * raio;
            float amarrado = PincelII.suave(0.75F, 1.0F, aberto);
            // For i = 5, ang2 is base + 2PI, so the last plate links back to the first and the
            // ring closes.
            pincel.linha(px, py, pz,
                    fx * ax + gx * az, 1.18F + fy * ax + gy * az, fz * ax + gz * az,
                    0.012F, def.nucleo, vis * amarrado * 0.8F);
        }
    }

    /* --- Detalhe do RETRATOS: cinco retratos em arco sobre a cabeca, que giram e acendem
       um a um na entrada e se apagam um a um na saida. --- */
    private static void retratos(PincelII pincel, TrocaDef def, boolean entrando, float p, float intensidade) {
        pincel.base(0.0F, 1.4F, 0.0F);
        float rx = pincel.rx, ry = pincel.ry, rz = pincel.rz;
        float ux = pincel.ux, uy = pincel.uy, uz = pincel.uz;
        float t = PincelII.sat(p / 0.98F);
        /* Todos somem juntos no fim. */
        float base = 1.0F - PincelII.suave(0.78F, 1.0F, t);
        for (int i = 0; i < 5; i++) {
            // Angles step 0.5 rad from PI/2 + 1 (i = 0) to PI/2 - 1 (i = 4). i = 2 lands on PI/2,
            // where lx = 0, straight above the centre.
            double ang = Math.PI / 2.0 + (2 - i) * 0.5;
            float lx = (float) Math.cos(ang) * 1.05F, lz = (float) Math.sin(ang) * 1.05F;
            float px = rx * lx + ux * lz, py = 1.30F + ry * lx + uy * lz, pz = rz * lx + uz * lz;
            /* Cada retrato tem sua vez. */
            float f2 = PincelII.sat((t - 0.06F - 0.13F * i) / 0.22F);
            float fi = entrando ? PincelII.suave(0.45F, 1.0F, f2) : 1.0F - PincelII.suave(0.0F, 0.80F, f2);
            float a = intensidade * base
                    * (entrando ? PincelII.suave(0.0F, 0.30F, f2)
                    : PincelII.suave(0.0F, 0.06F, t) * (0.25F + 0.75F * fi));
            if (a < 0.01F) continue;
            /* Na entrada o retrato gira de perfil para frente; na saida so estreita. */
            float largura = entrando
                    ? Math.max(0.06F, Math.abs((float) Math.cos(Math.PI * 1.5 * (1.0F - f2))))
                    : 1.0F - 0.35F * (1.0F - fi);
            retrato(pincel, px, py, pz, rx, ry, rz, ux, uy, uz,
                    0.145F, largura, fi, def.cor, def.nucleo, a);
        }
    }

    /** Retrato em disco plano: fundo escuro, silhueta de cabeca e ombros, moldura e brilho.
     *  {@code largura} estreita o eixo horizontal (efeito de giro); {@code acesa} clareia
     *  o fundo e a silhueta. */
    static void retrato(PincelII pincel, float x, float y, float z,
                        float rx, float ry, float rz, float ux, float uy, float uz,
                        float raio, float largura, float acesa,
                        int moldura, int nucleo, float alfa) {
        // Only the horizontal axis is scaled by largura, which gives the turning look.
        float lx = rx * largura, ly = ry * largura, lz = rz * largura;
        pincel.luz();
        pincel.discoPlano(x, y, z, lx, ly, lz, ux, uy, uz, 0.0F, raio,
                Cor.mix(0x14101C, moldura, 0.25 + 0.5 * acesa), alfa * 0.92F, 0x14101C, alfa * 0.92F, 22);
        int rosto = Cor.mix(0x3A3448, nucleo, acesa * 0.85);
        /* Cabeca. */
        pincel.discoPlano(x + ux * raio * 0.2F, y + uy * raio * 0.2F, z + uz * raio * 0.2F,
                lx, ly, lz, ux, uy, uz, 0.0F, raio * 0.3F, rosto, alfa, rosto, alfa, 12);
        /* Ombros. */
        pincel.discoPlano(x - ux * raio * 0.42F, y - uy * raio * 0.42F, z - uz * raio * 0.42F,
                lx * 1.25F, ly * 1.25F, lz * 1.25F, ux * 0.8F, uy * 0.8F, uz * 0.8F, 0.0F,
                raio * 0.36F, rosto, alfa, rosto, alfa, 12);
        pincel.soma();
        pincel.anelPlano(x, y, z, lx, ly, lz, ux, uy, uz, raio, 0.024F, moldura, moldura,
                alfa * (0.35F + 0.65F * acesa), 0.0, Math.PI * 2.0, 24);
        pincel.brilho(x, y, z, raio * 2.0F, moldura, alfa * acesa * 0.35F, 14);
    }

    /* --- Detalhe do GOMA: uma fita espiralada sobe em volta do corpo na entrada, com uma
       leva de chamas; na saida ela se desfaz recolhendo-se a um ponto. --- */
    private static void goma(PincelII pincel, TrocaDef def, boolean entrando, float p, float intensidade,
                             double tempo) {
        float f = PincelII.sat(p / 0.98F);
        float alfa = intensidade * PincelII.suave(0.0F, 0.12F, f) * (1.0F - PincelII.suave(0.78F, 1.0F, f));
        if (alfa < 0.01F) return;
        // Sine arch: 0 at f = 0, peak 1 at f = 0.35, back to 0 at f = 0.70 and after. It is always
        // 0 on exit.
        float bloqueio = entrando ? (float) Math.sin(Math.PI * PincelII.sat(f / 0.70F)) : 0.0F;
        if (bloqueio > 0.02F) {
            ChamasTroca.Leva atriz = ChamasTroca.leva();
            atriz.cor = def.cor;
            atriz.nucleo = def.nucleo;
            atriz.alfa = alfa * 0.90F * bloqueio;
            atriz.cy = 0.0F;
            atriz.escala = 1.0F + 0.22F * bloqueio;
            atriz.n = 18;
            atriz.alto = 0.32F + 0.30F * bloqueio;
            atriz.largura = 0.055F;
            atriz.vel = 1.6F;
            // The seed is fixed at 7, so this flame layout does not vary with semente.
            ChamasTroca.chamas(pincel, atriz, tempo, 7);
        }
        /* A entrada sobe de baixo para cima; a saida desce de cima para baixo. */
        float prog = entrando ? PincelII.suave(0.25F, 0.75F, f)
                : 1.0F - PincelII.suave(0.25F, 0.90F, f);
        if (prog <= 0.02F) return;
        float voltas = 2.75F, y0 = 0.15F, y1 = 2.10F;
        for (int aura = 0; aura < 2; aura++) {
            if (aura == 0) pincel.luz(); else pincel.soma();
            pincel.fita();
            for (int k = 0; k < 40; k++) {
                float n = k / 39.0F;
                // The ribbon covers only the fraction prog of its full length, which is how it
                // grows and shrinks.
                float nu = n * prog;
                double ang = nu * voltas * Math.PI * 2.0 + 0.5 + tempo * 0.8;
                float yh = entrando ? (y0 + (y1 - y0) * nu) : (y1 - (y1 - y0) * nu);
                /* Ondulacao do raio ao longo da fita. */
                float amp = 1.30F + 0.10F * (float) Math.sin(n * 22.0F - tempo * 16.0);
                float x = (float) Math.cos(ang) * CascaII.rx(yh) * amp;
                float z = (float) Math.sin(ang) * (CascaII.rz(yh) + 0.10F) * amp;
                if (!entrando) {   /* na saida a fita se recolhe a um ponto */
                    float aa = 1.0F - prog;
                    // Linear blend toward the fixed point (0.40, 0.80, 0.02) by 1 - prog. At the
                    // cutoff prog = 0.02, points are 98% collapsed.
                    x += (0.40F - x) * aa; yh += (0.80F - yh) * aa; z += (0.02F - z) * aa;
                }
                float dL = alfa * PincelII.suave(0.0F, 0.10F, n) * (1.0F - PincelII.suave(0.90F, 1.0F, n));
                pincel.ponto(x, yh, z, aura == 0 ? 0.042F : 0.014F,
                        aura == 0 ? def.cor : def.nucleo, dL * (aura == 0 ? 0.95F : 0.75F));
            }
            pincel.fim();
        }
    }

    /* --- Detalhe do LUA: na entrada uma lua com crateras sobe atras do corpo; na saida
       tres arcos crescem em volta dele. --- */
    private static void lua(PincelII pincel, TrocaDef def, boolean entrando, float p, float intensidade) {
        float f = PincelII.sat(p / 0.98F);
        if (entrando) {
            // Ease-out 1 - (1 - f)^2, so ly rises quickly at first, from 1.15 toward 2.40.
            float desce = 1.0F - (1.0F - f) * (1.0F - f);   /* desacelera ao subir */
            float vis = intensidade * PincelII.suave(0.0F, 0.18F, f) * (1.0F - PincelII.suave(0.68F, 1.0F, f));
            float ly = 1.15F + 1.25F * desce;
            if (vis < 0.01F) return;
            /* Fica atras do corpo, do lado oposto a camera. */
            pincel.base(0.0F, ly, 0.0F);
            // The moon is placed 0.62 opposite the camera's horizontal direction, which puts it
            // behind the body.
            float lx = -pincel.nx * 0.62F;
            float lz = -pincel.nz * 0.62F;
            float r = 0.46F;
            pincel.soma();
            pincel.brilho(lx, ly, lz, r * 2.30F, def.cor, vis * 0.40F, 26);
            pincel.luz();
            pincel.esfera(lx, ly, lz, r, def.nucleo, def.cor, def.borda,
                    Cor.mix(def.cor, def.nucleo, 0.6), vis, 28);
            crateras(pincel, lx, ly, lz, r, Cor.mix(def.cor, def.borda, 0.55), vis * 0.55F);
            pincel.soma();
            pincel.anel(lx, ly, lz, r * 1.06F, 0.03F, def.nucleo, vis * 0.55F, 30);
            return;
        }
        /* Saida: tres arcos em alturas diferentes, que crescem ao redor do corpo. */
        float sai = PincelII.suave(0.12F, 0.80F, f);
        float vis = intensidade * PincelII.suave(0.0F, 0.12F, f) * (1.0F - PincelII.suave(0.72F, 1.0F, f));
        if (vis < 0.01F) return;
        for (int j = 0; j < 3; j++) {
            float altura = 0.78F + 0.34F * j;
            float raio = 0.92F - 0.07F * Math.abs(j - 1);
            for (int aura = 0; aura < 2; aura++) {
                if (aura == 0) pincel.luz(); else pincel.soma();
                pincel.fita();
                /* A fita afina nas pontas e tem a cauda mais fraca. */
                for (int k = 0; k <= 22; k++) {
                    float n = k / 22.0F;
                    // The head (n = 1) sits at sai * 1.15 and the tail 0.42 behind it. The suave
                    // terms in dL hide points whose r leaves the arc's range.
                    float r = sai * 1.15F - 0.42F * (1.0F - n);
                    double ang = -1.9477874452256718 + r * Math.PI * 1.55 - Math.PI / 2.0 + 0.35;
                    float dL = vis * n * PincelII.suave(0.0F, 0.06F, r) * (1.0F - PincelII.suave(0.96F, 1.10F, r));
                    pincel.ponto((float) Math.cos(ang) * raio, altura + 0.20F * (r - 0.50F),
                            (float) Math.sin(ang) * raio,
                            (aura == 0 ? 0.060F : 0.020F)
                                    * (float) Math.sin(Math.PI * Math.min(1.0F, 0.12F + n * 0.88F)),
                            aura == 0 ? def.corI : def.nucleoI, dL * (aura == 0 ? 0.9F : 1.0F));
                }
                pincel.fim();
            }
        }
    }

    /** Crateras da lua: discos planos voltados a camera, levemente a frente da esfera. */
    static void crateras(PincelII pincel, float x, float y, float z, float esc, int cor, float alfa) {
        pincel.base(x, y, z);
        float ex = pincel.rx, ey = pincel.ry, ez = pincel.rz;
        float ux = pincel.ux, uy = pincel.uy, uz = pincel.uz;
        float ox = pincel.nx * esc * 0.02F, oy = pincel.ny * esc * 0.02F, oz = pincel.nz * esc * 0.02F;
        // Each CRATERAS entry is {x, y, radius} as a fraction of esc, offset slightly toward the
        // camera by ox, oy, oz.
        for (float[] c : CRATERAS) {
            float px = x + (ex * c[0] + ux * c[1]) * esc + ox;
            float py = y + (ey * c[0] + uy * c[1]) * esc + oy;
            float pz = z + (ez * c[0] + uz * c[1]) * esc + oz;
            pincel.discoPlano(px, py, pz, ex, ey, ez, ux, uy, uz, 0.0F,
                    c[2] * esc, cor, alfa, cor, 0.0F, 12);
        }
    }

    /** Crateras: {x, y, raio}, relativos ao raio da lua. */
    private static final float[][] CRATERAS = {
            { 0.18F, 0.22F, 0.30F }, { -0.34F, -0.10F, 0.22F },
            { 0.28F, -0.40F, 0.20F }, { -0.12F, 0.52F, 0.14F }
    };

    /* --- Detalhe do LACRE: na entrada duas metades de um selo se abrem diante do peito,
       com um fio na fenda; na saida um circulo se desenha no chao. --- */
    private static void lacre(PincelII pincel, TrocaDef def, boolean entrando, float p, float intensidade) {
        float f = PincelII.sat(p / 0.98F);
        if (!entrando) {
            circulo(pincel, 0.0F, 0.04F, 0.0F, 1.05F, PincelII.suave(0.05F, 0.65F, f),
                    def.corI, def.nucleoI, intensidade * PincelII.suave(0.0F, 0.10F, f)
                            * (1.0F - PincelII.suave(0.74F, 1.0F, f)), f * 0.90F);
            return;
        }
        float forma = PincelII.suave(0.36F, 0.80F, f);
        float vis = intensidade * PincelII.suave(0.0F, 0.12F, f) * (1.0F - PincelII.suave(0.58F, 0.95F, f));
        if (vis < 0.01F) return;
        /* Direcao da camera no plano do chao. */
        pincel.base(0.0F, 1.2299999F, 0.0F);
        float dx = pincel.nx, dz = pincel.nz;
        float dl = (float) Math.sqrt(dx * dx + dz * dz);
        // When the camera looks straight down or up, the horizontal direction vanishes, so a fixed
        // (0, -1) is used instead of dividing by nearly zero.
        if (dl < 1.0E-4F) { dx = 0.0F; dz = -1.0F; dl = 1.0F; }
        dx /= dl; dz /= dl;
        float px2 = dx * 0.5F;
        float py2 = 1.2299999F;
        float pz2 = dz * 0.5F;
        /* Eixo lateral, perpendicular a camera. */
        float tx = dz, tz = -dx;
        for (int sinal = -1; sinal <= 1; sinal += 2) {
            metadeDoLacre(pincel, px2, py2, pz2, tx, tz, sinal,
                    forma, def.cor, def.borda, def.nucleo, vis);
        }
        /* Fio na fenda entre as metades. */
        float fenda = PincelII.suave(0.22F, 0.40F, f) * (1.0F - forma);
        pincel.soma();
        // The thread bends through a point 0.03 to the side at py2 and fades to 0 at its top and
        // bottom ends.
        pincel.linha(px2, py2 + 0.34F, pz2, px2 + tx * 0.03F, py2, pz2 + tz * 0.03F,
                0.020F, def.nucleo, def.nucleo, 0.0F, vis * fenda);
        pincel.linha(px2 + tx * 0.03F, py2, pz2 + tz * 0.03F, px2, py2 - 0.34F, pz2,
                0.020F, def.nucleo, def.nucleo, vis * fenda, 0.0F);
        pincel.brilho(px2, py2, pz2, 0.5F, def.cor, vis * (0.25F + 0.5F * fenda), 18);
    }

    /** Uma das metades do selo: semicirculo irregular que se afasta para o lado
     *  {@code sinal}, gira e desce conforme {@code forma}. */
    private static void metadeDoLacre(PincelII pincel, float cx, float cy, float cz, float dx, float dz,
                                      int sinal, float forma, int cor, int borda, int nucleo, float vis) {
        // At forma = 1 each half moves 0.34 sideways and turns 0.5 rad, in the direction given by
        // sinal.
        float desloca = 0.34F * forma * sinal, yaw = 0.5F * forma * sinal;
        float cyaw = (float) Math.cos(yaw), syaw = (float) Math.sin(yaw);
        // g and h stay orthonormal only if (dx, dz) has unit length. yaw turns both within the
        // plane spanned by that direction and the vertical.
        float gx = dx * cyaw, gy = syaw, gz = dz * cyaw;
        float hx = -dx * syaw, hy = cyaw, hz = -dz * syaw;
        float fx = cx + dx * desloca;
        // The half drops 0.22 * forma^2, which is 0.22 at forma = 1.
        float fy = cy - 0.22F * forma * forma, fz = cz + dz * desloca;
        int n = 14;
        pincel.luz();
        float pu = 0.0F, pv = 0.0F;
        int tl = Cor.mix(borda, cor, 0.30), tf = Cor.mix(cor, nucleo, 0.35);
        for (int i = 0; i <= n; i++) {
            double ang = -Math.PI / 2.0 + Math.PI * i / n;
            // The radius wobbles between 0.270 * 0.895 and 0.270 * 1.105, about 0.242 to 0.298.
            // sinal enters the phase so the two halves differ.
            float rr = 0.270F * (1.0F + 0.075F * (float) Math.sin(ang * 7.0 + sinal)
                    + 0.030F * (float) Math.sin(ang * 11.0));
            // Multiplying x by sinal mirrors the half-disc, so sinal = -1 covers the other side
            // over the same -PI/2..PI/2 angles.
            float ghx = (float) Math.cos(ang) * rr * sinal, ghy = (float) Math.sin(ang) * rr;
            float fe = 1.06F;
            if (i > 0) {
                // Fan triangle from the centre to the previous and current rim points; the i = 0
                // pass only seeds pu and pv.
                pincel.tri(fx, fy, fz, tf, vis,
                        fx + gx * pu + hx * pv, fy + gy * pu + hy * pv,
                        fz + gz * pu + hz * pv, tl, vis,
                        fx + gx * ghx + hx * ghy, fy + gy * ghx + hy * ghy,
                        fz + gz * ghx + hz * ghy, tl, vis);
                /* Borda esfumada para fora. */
                pincel.quad(fx + gx * pu + hx * pv, fy + gy * pu + hy * pv,
                        fz + gz * pu + hz * pv, tl, vis,
                        fx + gx * ghx + hx * ghy, fy + gy * ghx + hy * ghy,
                        fz + gz * ghx + hz * ghy, tl, vis,
                        fx + (gx * ghx + hx * ghy) * fe, fy + (gy * ghx + hy * ghy) * fe,
                        fz + (gz * ghx + hz * ghy) * fe, tl, 0.0F,
                        fx + (gx * pu + hx * pv) * fe, fy + (gy * pu + hy * pv) * fe,
                        fz + (gz * pu + hz * pv) * fe, tl, 0.0F);
            }
            pu = ghx; pv = ghy;
        }
        /* Dois arcos aditivos acompanhando o semicirculo. */
        pincel.soma();
        // anelPlano gets the unmirrored axes, so the mirrored half needs the PI/2..3PI/2 range to
        // land on its own side.
        double a1 = sinal > 0 ? -Math.PI / 2.0 : Math.PI / 2.0;
        double a2 = sinal > 0 ? Math.PI / 2.0 : 3.0 * Math.PI / 2.0;
        pincel.anelPlano(fx, fy, fz, gx, gy, gz, hx, hy, hz, 0.190F, 0.016F,
                cor, cor, vis * 0.90F, a1, a2, 14);
        pincel.anelPlano(fx, fy, fz, gx, gy, gz, hx, hy, hz, 0.100F, 0.012F,
                nucleo, cor, vis * 0.90F, a1, a2, 10);
    }

    /* --- Circulo no chao: aneis que se desenham conforme {@code vis}, um triangulo
       inscrito e seis marcas na borda. --- */
    static void circulo(PincelII pincel, float x, float y, float z, float raio, float vis,
                        int cor, int nucleo, float alfa, float rot) {
        if (alfa < 0.01F || vis <= 0.01F) return;
        // Rings and marks all sweep with vis, so vis = 0.5 draws half of each ring.
        double ang1 = Math.PI * 2.0 * vis;
        pincel.luz();
        pincel.anelPlano(x, y, z, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, raio, 0.055F,
                cor, cor, alfa * 0.75F, rot, rot + ang1, 44);
        pincel.soma();
        pincel.anelPlano(x, y, z, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, raio, 0.018F,
                nucleo, cor, alfa * 0.90F, rot, rot + ang1, 44);
        // The inner ring uses negated angles, so it sweeps the opposite way.
        pincel.anelPlano(x, y, z, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, raio * 0.80F, 0.018F,
                cor, cor, alfa * 0.80F, -rot - ang1, -rot, 40);
        int nrune = 3;     /* lados do triangulo inscrito */
        for (int k = 0; k < nrune; k++) {
            // Side k grows while vis runs from k/3 to (k + 1)/3. rv only falls as k rises, so once
            // one side has not started, none after it has.
            float rv = PincelII.sat(vis * nrune - k);
            if (rv <= 0.0F) break;
            double a1 = -rot + Math.PI * 2.0 * k / nrune,
                    a2 = -rot + Math.PI * 2.0 * (k + 1) / nrune;
            float gx1 = x + (float) Math.cos(a1) * raio * 0.80F, gz1 = z + (float) Math.sin(a1) * raio * 0.80F;
            float gx2 = x + (float) Math.cos(a2) * raio * 0.80F, gz2 = z + (float) Math.sin(a2) * raio * 0.80F;
            fitaNoChao(pincel, gx1, y, gz1, gx1 + (gx2 - gx1) * rv,
                    gz1 + (gz2 - gz1) * rv, 0.022F, 0.022F, cor, alfa * 0.85F, alfa * 0.85F);
        }
        /* Uma marca redonda a cada 60 graus. */
        int espinhos = 6;
        for (int k = 0; k < espinhos; k++) {
            // The six marks are staged the same way, one per sixth of vis.
            float e = PincelII.sat(vis * espinhos - k);
            if (e <= 0.0F) break;
            double ang = rot + Math.PI / 3.0 * k;
            float sx = x + (float) Math.cos(ang) * raio * 0.90F;
            float sz = z + (float) Math.sin(ang) * raio * 0.90F;
            pincel.anelChao(sx, y, sz, 0.045F, 0.014F, cor, cor, alfa * e * 0.90F, 10);
        }
    }

    /* --- Detalhe do RACHADURA: na entrada, rachaduras se abrem no chao a partir do centro;
       na saida, manchas se espalham no chao e pedras saltam. --- */
    private static void rachadura(PincelII pincel, TrocaDef def, boolean entrando, float p, float intensidade,
                                  int semente) {
        float f = PincelII.sat(p / 0.98F);
        if (entrando) {
            float cresce = PincelII.suave(0.04F, 0.46F, f);
            float estoura = PincelII.suave(0.60F, 0.98F, f);
            float vis = intensidade * PincelII.suave(0.0F, 0.08F, f) * (1.0F - estoura);
            if (vis < 0.01F) return;
            pincel.soma();
            /* Brilho difuso no chao, crescendo com as rachaduras. */
            float pocaRaio = 1.05F * cresce;
            pincel.discoChao(0.0F, 0.025F, 0.0F, 0.0F, pocaRaio,
                    def.cor, vis * 0.35F, def.cor, 0.0F, 28);
            int ncraca = 7;
            for (int k = 0; k < ncraca; k++) {
                // Seven cracks are evenly spaced, each shifted by 0.35 of a slot times a per-crack
                // random value.
                double ang = Math.PI * 2.0 * (k + 0.35 * PincelII.acaso2(k, semente + 2)) / ncraca;
                float tam = (0.85F + 0.35F * PincelII.acaso2(k + 9, semente + 2)) * cresce;
                /* Afinam no fim. */
                float espess = 0.030F * (1.0F - 0.75F * estoura);
                rachaduraNoChao(pincel, (float) Math.cos(ang) * 0.16F, 0.03F,
                        (float) Math.sin(ang) * 0.16F, ang, tam, espess, def.cor, def.nucleo,
                        vis, k * 13 + semente);
            }
            return;
        }
        float quebra = PincelII.sat((f - 0.32F) / 0.68F);
        float vis = intensidade * PincelII.suave(0.30F, 0.46F, f) * (1.0F - PincelII.suave(0.70F, 1.0F, f));
        if (vis < 0.01F) return;
        int fendas = 14;
        for (int i = 0; i < fendas; i++) {
            float vi = PincelII.acaso2(i, semente + 71);
            float vj = PincelII.acaso2(i + 30, semente + 71);
            double ang = Math.PI * 2.0 * (i + 0.6 * vi) / fendas;
            // Ease-out in quebra: the distance starts at 0.28 and grows fastest early.
            float dist = 0.28F + (0.85F + 0.30F * vj) * (1.0F - (1.0F - quebra) * (1.0F - quebra));
            float r = 0.08F + (0.10F + 0.22F * vi) * quebra;
            float larg = 0.15F + 0.20F * quebra * (0.60F + vj);
            float cxr = (float) Math.cos(ang) * dist, czr = (float) Math.sin(ang) * dist;
            pincel.luz();
            pincel.disco(cxr, r, czr, larg * 0.50F, 0xB7A79A, vis * 0.34F, 0xA8988C, vis * 0.22F, 12);
            pincel.coroa(cxr, r, czr, larg * 0.50F, larg, 0xA8988C, vis * 0.22F,
                    0x9A8B80, 0.0F, 0.0, Math.PI * 2.0, 12);
            // Only every third fissure (i = 0, 3, 6, 9, 12) throws a stone.
            if (i % 3 == 0)
                MalhaResquicioII.pedra(pincel, cxr * 0.90F, 0.06F + 0.30F
                                * (float) Math.sin(Math.PI * Math.min(1.0F, quebra * 1.4F)),
                        czr * 0.90F, 0.035F, quebra * 6.0F + i, def.corI, def.nucleoI, vis * 0.90F);
        }
    }

    /** Uma rachadura no chao, de (cx,cz) para fora na direcao {@code ang}: trechos que
       desviam um pouco a cada vertice, afinando ate a ponta, com dois galhos curtos. */
    static void rachaduraNoChao(PincelII pincel, float cx, float cy, float cz, double ang,
                                float comp, float larg, int cor, int nucleo, float vis, int semente) {
        if (vis < 0.01F || comp < 0.03F) return;
        int seg = 6;
        /* Tres passadas: vinco escuro largo, cor e nucleo aditivo fino. */
        for (int estrato = 0; estrato < 3; estrato++) {
            float espess = larg * (estrato == 0 ? 2.1F : (estrato == 1 ? 1.25F : 0.50F));
            float brilho = estrato == 0 ? 0.70F : (estrato == 1 ? 0.95F : 1.0F);
            int tomE = estrato == 0 ? 0x160806 : (estrato == 1 ? cor : nucleo);
            if (estrato == 2) pincel.soma(); else pincel.luz();
            float px1 = cx, pz1 = cz;
            float lIn = espess;
            for (int k = 1; k <= seg; k++) {
                float n = (float) k / seg;
                /* desvio por trecho -- a linha quebrada */
                double ang2 = ang + (PincelII.acaso2(k, semente) - 0.5F) * 0.75F;
                float x2 = px1 + (float) Math.cos(ang2) * comp / seg;
                float z2 = pz1 + (float) Math.sin(ang2) * comp / seg;
                float lOut = espess * (1.0F - n * 0.92F);   /* afina ate a ponta */
                // dL at step k uses (k - 1) / seg, which equals dL2 of step k - 1, so alpha is
                // continuous across joints; lIn takes the previous lOut below for the same reason.
                float dL = vis * brilho * (1.0F - 0.55F * (k - 1) / seg),
                        dL2 = vis * brilho * (1.0F - 0.55F * n);
                // Each pass is lifted 0.004 so later passes sit just above earlier ones.
                fitaNoChao(pincel, px1, cy + estrato * 0.004F, pz1, x2, z2, lIn, lOut, tomE, dL, dL2);
                /* galhos no segundo e no quarto trecho */
                if (estrato < 2 && (k == 2 || k == 4)) {
                    double ang2b = ang2 + (k == 2 ? 0.80 : -0.75);
                    float comp2 = comp * 0.20F;
                    fitaNoChao(pincel, x2, cy + estrato * 0.004F, z2,
                            x2 + (float) Math.cos(ang2b) * comp2, z2 + (float) Math.sin(ang2b) * comp2,
                            lOut * 0.80F, lOut * 0.10F, tomE, vis * brilho * 0.80F, 0.0F);
                }
                px1 = x2; pz1 = z2; lIn = lOut;
            }
        }
    }

    /** Uma fita no chao de (x1,z1) a (x2,z2), afinando de {@code lIn} para {@code lOut};
       o alfa vai do eixo central as bordas, que ficam transparentes. */
    static void fitaNoChao(PincelII pincel, float x1, float y, float z1,
                           float x2, float z2, float lIn, float lOut, int cor, float dLIn, float dLOut) {
        float dx = x2 - x1, dz = z2 - z1;
        float com = (float) Math.sqrt(dx * dx + dz * dz);
        // Zero-length segments are skipped to avoid dividing by com.
        if (com < 1.0E-6F) return;
        /* Perpendicular ao trecho, no plano do chao. */
        float px = -dz / com, pz = dx / com;
        // The two quads share the centre line at full alpha and fade to 0 at each side edge.
        for (int lado = -1; lado <= 1; lado += 2) {   /* as duas metades da fita */
            pincel.quad(x1, y, z1, cor, dLIn,
                    x2, y, z2, cor, dLOut,
                    x2 + px * lOut * lado, y, z2 + pz * lOut * lado, cor, 0.0F,
                    x1 + px * lIn * lado, y, z1 + pz * lIn * lado, cor, 0.0F);
        }
    }
}
