package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmCorridaDados;
import com.dragonminez.champions.colheita.amanhecer.AmCorridaFeixesCalc;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.eventoaovivo.cliente.EvAtoresRender;
import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Os três faróis da corrida (Amanhecer): corpo e cristal (modelos GeckoLib),
 * os efeitos de brilho e feixe, os estouros ao acender e o laço do rei.
 */
final class AmCorridaFarois {

    private AmCorridaFarois() {
    }

    static final ResourceLocation GEO = new ResourceLocation("dragonminez", "geo/evento/farol_aurora.geo.json");

    // Em pixels: × 1/16.
    static final double ESC = 1 / 16.0;
    // Altura do cristal, em blocos acima da base.
    static final double ALT_CRISTAL = 13.2;

    static final double[] FASE = new double[3];
    static final double[][] BASE = new double[3][3];
    static final double[][] CRISTAL = new double[3][3];
    /**
     * Starts as identity so laco() has a valid rotation even before corpos() runs.
     */
    static final double[][] RF = {{1, 0, 0, 0, 1, 0, 0, 0, 1},
            {1, 0, 0, 0, 1, 0, 0, 0, 1}, {1, 0, 0, 0, 1, 0, 0, 0, 1}};
    static final double[] CARGA = new double[3];
    static final double[] ACESO = new double[3];
    static boolean visiveis;

    static BakedGeoModel modelo;
    static final GeoBone[] FRIO = new GeoBone[12];
    static final GeoBone[] ACESOB = new GeoBone[12];
    static GeoBone raiz;

    static boolean preparar() {
        BakedGeoModel m;
        try {
            m = GeckoLibCache.getBakedModels().get(GEO);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
        if (m == null) return false;
        // The same cached instance needs no rescan. A new instance clears both arrays and the root
        // first, so no bone from the previous model survives.
        if (m == modelo) return true;
        modelo = m;
        raiz = null;
        for (int k = 0; k < 12; k++) {
            FRIO[k] = null;
            ACESOB[k] = null;
        }
        for (GeoBone b : m.topLevelBones()) achar(b);
        return true;
    }

    static void achar(GeoBone b) {
        String n = b.getName();
        if ("farol_raiz".equals(n)) {
            raiz = b;
        } else if (n.startsWith("entalhe_")) {
            try {
                int u = n.lastIndexOf('_');
                // Takes the digits between the 8-character "entalhe_" prefix and the last
                // underscore; "entalhe_3_aceso" gives 3. A name without a second underscore makes
                // substring throw, and the catch ignores it, as it does indices outside 0..11.
                int k = Integer.parseInt(n.substring(8, u));
                if (k >= 0 && k < 12) {
                    if (n.endsWith("_frio")) FRIO[k] = b;
                    else if (n.endsWith("_aceso")) ACESOB[k] = b;
                }
            } catch (RuntimeException ignorado) {
            }
        }
        for (GeoBone c : b.getChildBones()) achar(c);
    }

    /** Os primeiros nk entalhes acesos, o resto frio; a raiz só aparece com comRaiz. */
    static void entalhes(int nk, boolean comRaiz) {
        for (int k = 0; k < 12; k++) {
            if (FRIO[k] != null) FRIO[k].setHidden(k < nk);
            if (ACESOB[k] != null) ACESOB[k].setHidden(k >= nk);
        }
        if (raiz != null) raiz.setHidden(!comRaiz);
    }

    static void mostrarTudo() {
        for (int k = 0; k < 12; k++) {
            if (FRIO[k] != null) FRIO[k].setHidden(false);
            if (ACESOB[k] != null) ACESOB[k].setHidden(true);
        }
        if (raiz != null) raiz.setHidden(false);
    }

    static boolean visiveis() {
        if (!AmCorrida.LIGADO || !AmCorrida.cfg().ativo()) return false;
        AmCorridaDados d = AmCorrida.dados();
        // Hidden while a palco is active and outside the aurora and amanhecer blocks. In amanhecer
        // the vis curve defaults to shown.
        if (d == null || AmCliente.palco() != null) return false;
        String b = AmCliente.bloco();
        if ("aurora".equals(b)) return d.temAurora;
        if ("amanhecer".equals(b)) {
            return d.temAmanhecer && AmCliente.curva("cr.farol.vis", 1.0) >= 0.5;
        }
        return false;
    }

    static double ss(double u) {
        u = Math.max(0.0, Math.min(1.0, u));
        return u * u * (3.0 - 2.0 * u);
    }

    static double ab(double a) {
        if (a <= 0) return 0.0;
        if (a >= 1) return 1.0;
        // Cubic ease-out with a sine bump. At a = 0.5 it gives 0.875·1.22 ≈ 1.07, so the crystal
        // overshoots past 2.2 blocks and settles to exactly 1 at a = 1.
        return (1.0 - Math.pow(1.0 - a, 3.0)) * (1.0 + 0.22 * Math.sin(Math.PI * a));
    }

    /** Desenha corpo e cristal dos três faróis e guarda as posições para o fx. */
    static void corpos(Minecraft mc, MultiBufferSource.BufferSource buffers) {
        AmCorridaLuzes.novoQuadro();
        // Cleared every frame first, so fx() never uses positions from an earlier frame after an
        // early return or a throw.
        visiveis = false;
        try {
            visiveis = visiveis() && preparar();
        } catch (RuntimeException | LinkageError f) {
            visiveis = false;
        }
        if (!visiveis) return;

        AmCorridaDados d = AmCorrida.dados();
        boolean aurora = "aurora".equals(AmCliente.bloco());
        double t = AmCliente.tBloco();
        // During aurora the body rises from 15 blocks below over 6 s. At t = 3, ss gives 0.5,
        // leaving it 7.5 blocks down.
        double sobe = aurora ? ss(t / 6.0) : 1.0; // 6s subindo
        double tau = AmMundo.relogio;
        double dt = Math.max(0.0, Math.min(0.1, AmMundo.dt));
        double[] rei = posRei();

        try {
            for (int i = 0; i < 3; i++) {
                int n = i + 1;
                double carga = AmCorrida.farolCarga(n);
                double ac = AmCorrida.farolAceso(n);
                CARGA[i] = carga;
                ACESO[i] = ac;
                // Na aurora só tomba e arranca com a aurora fixa.
                boolean cabo = !aurora || AmCorrida.auroraFixa();
                double tomba = cabo ? AmCliente.curva("cr.farol." + n + ".tomba", 0.0) : 0.0;
                double arranca = cabo ? Math.max(0.0, AmCliente.curva("cr.farol." + n + ".arranca", 0.0)) : 0.0;
                double[] p = d.farois[i];
                Vec3 w = AmCliente.mundo(p[0], p[1] - (1.0 - sobe) * 15.0, p[2]);
                // Shakes only when nearly full (above 0.86) and still unlit. Full charge gives
                // amplitude 0.14·0.9 ≈ 0.13 blocks.
                double jit = (carga > 0.86 && ac < 0.05)
                        ? (carga - 0.86) * 0.9 * Math.sin(tau * 47.0) : 0.0;
                double trem = Math.abs(tomba) > 0.5 ? 0.05 * Math.sin(tau * 61.0) : 0.0;
                // tomba: inclinação em torno do eixo horizontal perpendicular a (pé → rei)
                double[] R = inclinacao(p, rei, tomba);
                RF[i] = R;
                double bx = w.f_82479_ + trem + jit;
                double by = w.f_82480_ + arranca + Math.abs(tomba) * 0.012;
                double bz = w.f_82481_ + jit * 0.6;
                // Lit notch count is floor(carga·12); the 1e-6 keeps exact products such as
                // 0.25·12 from landing at 2.999… and losing a notch. carga 1 lights all 12. The
                // root bone is shown only while arranca exceeds 0.05.
                entalhes((int) Math.floor(carga * 12 + 1e-6), arranca > 0.05);
                double brilho = 1.0 + 0.25 * ac * (0.5 + 0.5 * Math.sin(tau * 5 + n));
                desenhar(buffers, "am_farol_" + n, "farol_aurora", "farol.abre", ac, R, ESC, brilho, bx, by, bz);
                // O cristal sobe até 2.2 blocos ao acender e flutua de leve.
                double yc = ALT_CRISTAL + ab(ac) * 2.2 + Math.sin(tau * 1.3 + n) * 0.12;
                // R is row-major, so R[1], R[4], R[7] form the tilted local +Y. The crystal stays
                // on the leaning axis at height yc.
                double ox = R[1] * yc, oy = R[4] * yc, oz = R[7] * yc;
                // Phase wraps in [0, 2). With ac = 1 and dt = 0.05 it advances 0.05·2.3/π ≈ 0.037
                // per frame. dt is clamped to 0.1 above, so a hitch cannot jump the spin.
                FASE[i] = (FASE[i] + dt * (0.5 + 1.8 * ac) / (2 * Math.PI) * 2.0) % 2.0;
                // Brilho do cristal: cresce com a carga, pulsa e satura ao acender.
                double cg = 0.15 + 2.0 * carga * (1.0 - ac) * (0.85 + 0.15 * Math.sin(tau * 9.0))
                        + 3.0 * ac;
                desenhar(buffers, "am_farol_cristal_" + n, "farol_cristal", "cristal.gira",
                        FASE[i], R, ESC, Math.min(3.0, cg / 1.6), bx + ox, by + oy, bz + oz);
                BASE[i][0] = bx;
                BASE[i][1] = by;
                BASE[i][2] = bz;
                CRISTAL[i][0] = bx + ox;
                CRISTAL[i][1] = by + oy;
                CRISTAL[i][2] = bz + oz;
                // A luz do cristal.
                double[] lz = AmCorridaFeixesCalc.luzFarol(carga, ac);
                if (lz != null) AmCorridaLuzes.pedir(CRISTAL[i][0], CRISTAL[i][1],
                        CRISTAL[i][2], lz[0], lz[1], lz[2], lz[3], lz[4]);
            }
        } finally {
            // Runs even when drawing throws, so the shared baked bones always return to the
            // default look: every cold notch shown, every lit notch hidden, root shown.
            mostrarTudo();
        }
        buffers.m_109911_(); // fecha o lote dos corpos
    }

    /** Desenha um ator avulso na posição de mundo dada, relativa à câmera. */
    static void desenhar(MultiBufferSource.BufferSource buffers, String id, String modelo,
                         String clipe, double tl, double[] R, double esc, double brilho,
                         double x, double y, double z) {
        EvAtores.Inst inst = new EvAtores.Inst(id, modelo, null, clipe, tl,
                new double[]{0, 0, 0}, R, new double[]{esc, esc, esc},
                Math.max(0.0, brilho), "palco", "evento", false, null);
        PoseStack ps = new PoseStack();
        ps.m_85850_().m_252922_().set(ColheitaDraw.vista);
        ps.m_85850_().m_252943_().set(new Matrix3f(ColheitaDraw.vista));
        ps.m_85837_(x - AmMundo.camX, y - AmMundo.camY, z - AmMundo.camZ);
        RenderSystem.depthMask(true);
        EvAtoresRender.desenharAvulso(ps, buffers, inst);
    }

    /** Posição do rei; sem ele, a âncora do portal. */
    static double[] posRei() {
        try {
            AmMotor.Estado s = AmCliente.estado();
            AmMotor.AtorS a = s == null ? null : s.atores.get("rei");
            if (a != null && a.pos != null) return a.pos;
        } catch (RuntimeException ignorado) {
        }
        return AmCliente.ancora("portal");
    }

    /** Rotação (9) do farol, tombada em graus em torno do eixo horizontal
     *  perpendicular à direção (pé → rei); identidade sem tombo ou sem rei. */
    static double[] inclinacao(double[] farol, double[] rei, double tomba) {
        // Identity for a tilt under 1e-3 degrees, with no king, or when beacon and king share a
        // column.
        if (Math.abs(tomba) < 1e-3 || rei == null) return new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        Vec3 a = AmCliente.mundo(farol[0], 0.0, farol[2]);
        Vec3 b = AmCliente.mundo(rei[0], 0.0, rei[2]);
        double dx = b.f_82479_ - a.f_82479_, dz = b.f_82481_ - a.f_82481_;
        double l = Math.hypot(dx, dz);
        if (l < 1e-6) return new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        dx /= l;
        dz /= l; // o eixo: y × (pé→rei)
        // Axis k = y × d = (dz, 0, −dx). Turning +Y about it by a positive angle moves it toward
        // d, so a positive tomba leans the top toward the king.
        double kx = dz, ky = 0.0, kz = -dx;
        double th = Math.toRadians(tomba);
        double c = Math.cos(th), s = Math.sin(th), v = 1 - c;
        // Rodrigues
        return new double[]{c + kx * kx * v, kx * ky * v - kz * s, kx * kz * v + ky * s,
                ky * kx * v + kz * s, c + ky * ky * v, ky * kz * v - kx * s,
                kz * kx * v - ky * s, kz * ky * v + kx * s, c + kz * kz * v};
    }

    /**
     * Os efeitos: feixes e luzes da corrida, depois, com os faróis visíveis, o
     * disco na base, o brilho do cristal, o feixe vertical de quem está aceso,
     * os estouros e o laço.
     */
    static void fx() {
        AmCorridaFeixes.preparar();
        AmCorridaLuzes.desenhar();
        AmCorridaFeixes.desenharPreparado();
        if (!visiveis) return;
        try {
            double tau = AmMundo.relogio;
            for (int i = 0; i < 3; i++) {
                double carga = CARGA[i], ac = ACESO[i];
                double cheio = Math.max(carga, ac);
                double[] B = BASE[i], C = CRISTAL[i];
                // O disco na base: escurece conforme enche.
                float gx = AmMundo.rx(B[0]), gy = AmMundo.ry(B[1] + 0.16), gz = AmMundo.rz(B[2]);
                float r = 6.4F;
                AmMundoFx.L_ONDA.quad(gx, gy, gz, 1, 0, 0, 0, 0, 1, r / 0.9F, r / 0.9F, 0, 0, 1,
                        1.0F, 0.42F, 0.18F, 0.85F, (float) (0.30 * (1.0 - 0.6 * cheio)));
                // Por cima, o disco claro que acende com a carga.
                if (cheio > 0.01) AmMundoFx.L_ONDA.quad(gx, gy + 0.03F, gz, 1, 0, 0, 0, 0, 1,
                        r / 0.9F * 1.02F, r / 0.9F * 1.02F, 0, 0, 1,
                        1.0F, 1.0F, 0.62F, 0.2F, (float) (0.62 * cheio));
                // O brilho do cristal cresce com a carga e mais ainda ao acender.
                float cx = AmMundo.rx(C[0]), cy = AmMundo.ry(C[1]), cz = AmMundo.rz(C[2]);
                float tam = (float) (3.2 + 3.6 * carga + 6.0 * ac);
                AmMundoFx.L_BRILHO.sprite(cx, cy, cz, tam,
                        (float) Math.min(1.0, 0.4 + 0.6 * cheio),
                        (float) Math.min(1.0, 0.14 + 0.5 * cheio), 0.2F,
                        (float) (0.30 + 0.35 * cheio));
                // O feixe vertical do farol aceso.
                if (ac > 0.02) {
                    float a = (float) (ac * (0.55 + 0.10 * Math.sin(tau * 3 + i)));
                    AmMundoFx.L_FEIXE.faixa(cx, cy + 0.6F, cz, cx, cy + 240.0F, cz, 2.6F, 1.4F, 0.0F,
                            1.0F, 1.0F, 0.62F, 0.2F, a);
                }
            }
            estouros();
            laco();
        } catch (RuntimeException | LinkageError f) {
            // Throttled to one log line every 600 frames.
            if (AmMundo.quadros % 600 == 1) AmCliente.LOG.debug("[Amanhecer/corrida] beacon fx: {}", f.toString());
        }
    }

    static double c01(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** Clarão e estilhaços no cristal de cada farol que acendeu (evento cr_farol_aceso). */
    static void estouros() {
        for (AmCliente.EvAtivo ev : AmCliente.eventos("cr_farol_aceso", 0.0)) {
            // Numbers outside 1..3 are skipped because CRISTAL is indexed n − 1.
            int n = (int) Math.round(ev.e().num("farol", 1.0));
            if (n < 1 || n > 3) continue;
            double[] P = CRISTAL[n - 1];
            double idade = ev.idade();
            // Fades to exp(−2.6) ≈ 0.07 after one second.
            double k = Math.exp(-idade * 2.6);
            float px = AmMundo.rx(P[0]), py = AmMundo.ry(P[1]), pz = AmMundo.rz(P[2]);
            // o clarão
            AmMundoFx.L_BRILHO.sprite(px, py, pz, (float) (8.0 + idade * 40.0), 1.0F, 0.58F, 0.18F,
                    (float) (0.9 * k));
            // os cacos
            for (int j = 0; j < 24; j++) {
                double r1 = AmMundo.h(j + n * 311L, 1), r2 = AmMundo.h(j + n * 311L, 2), r3 = AmMundo.h(j + n * 311L, 3),
                        r4 = AmMundo.h(j + n * 311L, 4);
                double dx = r1 - 0.5, dy = r2 * 0.7 - 0.05, dz = r3 - 0.5;
                double l = Math.max(1e-6, Math.sqrt(dx * dx + dy * dy + dz * dz));
                dx /= l;
                dy /= l;
                dz /= l;
                double v = 10 + r4 * 26;
                // balístico, com rastro na direção da velocidade
                double vida = 0.7 + r2 * 0.6;
                // Each shard fades linearly over its own lifetime and is dropped once past it.
                double a = 1 - idade / vida;
                if (a <= 0.0) continue;
                // Gravity of 10 blocks/s² (y = vy·t − 5t²). The tail direction uses the matching
                // derivative vy − 10t.
                double x = dx * v * idade, y = dy * v * idade - 5 * idade * idade, z = dz * v * idade;
                double tx = dx * v, ty = dy * v - 10 * idade, tz = dz * v;
                double tl = Math.max(1e-6, Math.sqrt(tx * tx + ty * ty + tz * tz));
                double len = 0.9;
                AmMundoFx.L_RISCO.faixa(px + (float) x, py + (float) y, pz + (float) z,
                        px + (float) (x - tx / tl * len), py + (float) (y - ty / tl * len),
                        pz + (float) (z - tz / tl * len), 0.22F, 1.0F, 0.6F, 0.2F, (float) a);
            }
        }
    }

    static final double[] MAO = new double[3];
    static final double[] RL = new double[9];
    // Período, em segundos, do pulso que corre pelo laço.
    static final double PERIODO_PULSO = 6.0 / 7.0;

    /** O laço da mão do rei até o farol escolhido (curvas cr.laco.*), desenhado elo a elo. */
    static void laco() {
        if ("aurora".equals(AmCliente.bloco()) && !AmCorrida.auroraFixa()) return;
        double vis = c01(AmCliente.curva("cr.laco.vis", 0.0));
        if (vis <= 0.01) return;
        int nF = (int) Math.round(AmCliente.curva("cr.laco.farol", 2.0));
        if (nF < 1 || nF > 3 || !AmMundoRei.osso("rei_d_mao", MAO)) return;
        double tens = c01(AmCliente.curva("cr.laco.tensao", 0.0));
        double queima = c01(AmCliente.curva("cr.laco.queima", 0.0));
        double t = AmMundo.relogio;
        // Ao ser lançado, o laço voa da mão até o farol em ~0.42s.
        double voa = 1.0;
        for (AmCliente.EvAtivo ev : AmCliente.eventos("cr_laco", 0.0)) {
            double u = c01(ev.idade() / 0.42);
            // voa takes the least advanced of all active throws, so a fresh throw restarts the
            // flight. With no event, voa stays 1 (fully attached).
            voa = Math.min(voa, 1 - (1 - u) * (1 - u) * (1 - u));
        }
        int i = nF - 1;
        double[] R = RF[i];
        double ax = MAO[0], ay = MAO[1], az = MAO[2];
        // The lasso anchors 9.2 blocks up the beacon's tilted axis.
        double bx = BASE[i][0] + R[1] * 9.2, by = BASE[i][1] + R[4] * 9.2, bz = BASE[i][2] + R[7] * 9.2;
        double ex = bx - ax, ey = by - ay, ez = bz - az;
        double L = Math.sqrt(ex * ex + ey * ey + ez * ez);
        if (L < 1.0) return;
        double kEsc = Math.max(1.0, L / 70.0); // elos maiores em laços longos
        // For a vertical line this becomes zero. The 1e-6 floor avoids division by zero and leaves
        // no sideways sway.
        double lx = -ez, lz = ex; // horizontal, perpendicular à linha
        double ll = Math.max(1e-6, Math.hypot(lx, lz));
        lx /= ll;
        lz /= ll;
        // A barriga diminui com a tensão.
        double cai = (0.14 * (1 - tens) + 0.012) * L;
        // L = 140 gives kEsc 2 and round(140/4.4) = 32 links. L = 50 gives 23 links. The count
        // never exceeds 54.
        int nE = (int) Math.min(54, Math.round(L / (2.2 * kEsc)));
        double[] P = new double[3], Q = new double[3];
        // Opening and closing (419) bracket every opaque link of the chain and the spiral.
        AmMundoOpaco.comecar();
        for (int k = 0; k < nE; k++) {
            double s = (k + 0.5) / nE;
            // Second point one link ahead, clamped at the tip, gives the link its direction.
            double s2 = Math.min(1.0, (k + 1.5) / nE);
            ponto(s, voa, ax, ay, az, ex, ey, ez, cai, lx, lz, t, P);
            ponto(s2, voa, ax, ay, az, ex, ey, ez, cai, lx, lz, t, Q);
            // A queima avança do farol para a mão; elos já queimados somem.
            double brasa = queima > 0 ? Math.max(-1.0, Math.min(1.0,
                    (1.0 - s - (1.0 - queima) * 1.1) * 8.0)) : -1.0;
            if (brasa >= 0.99 || AmMundoOpaco.atras(P[0], P[1], P[2], 4.0)) continue;
            girar(Q[0] - P[0], Q[1] - P[1], Q[2] - P[2], (k % 2) * Math.PI / 2, RL);
            // Dois pulsos correndo pelo laço.
            double gl = 0.0;
            for (int p = 0; p < 2; p++) {
                double x = ((t + p * PERIODO_PULSO * 0.5) / PERIODO_PULSO) % 1.0;
                // The pulse centre sits at s = 1 − x and moves from the beacon end to the hand
                // once per period, with a Gaussian width of about 0.05 in s.
                double c = (s - (1.0 - x)) / 0.05;
                gl = Math.max(gl, Math.exp(-c * c));
            }
            double q2 = brasa > -1.0 ? (brasa + 1.0) * 0.5 : 0.0;
            // Nível de detalhe do elo pela distância.
            double d = AmMundoOpaco.distancia(P[0], P[1], P[2]);
            // Detail level switches at 30 and 80 blocks from the viewer.
            AmMundoOpaco.malha(AmMundoOpaco.ELO[d < 30.0 ? 0 : d < 80.0 ? 1 : 2],
                    P[0], P[1], P[2], RL, 0, kEsc, kEsc, kEsc,
                    (0.06 + gl * 2.4 + q2 * 3.2) * vis, (0.03 + gl * 1.3 + q2 * 1.6) * vis,
                    (0.13 + gl * 0.30 + q2 * 0.25) * vis, AmMundoCorrentes.EMISSIVO, false);
            // brasas nos elos em queima, um sim um não
            if (q2 > 0.2 && (k % 2) == 0)
                AmMundoFx.L_BRILHO.sprite(AmMundo.rx(P[0]), AmMundo.ry(P[1]), AmMundo.rz(P[2]),
                        (float) (2.4 * kEsc), 1.0F, 0.5F, 0.12F, (float) (0.8 * q2));
        }
        // Com o laço preso e pouco queimado, uma espiral de elos (1.5 volta) em volta do farol.
        if (voa >= 0.98 && queima < 0.25) {
            for (int k = 0; k < 22; k++) {
                // 22 links over 1.5 turns rising 0.08 each (8.3 to about 10.0 blocks). Each link
                // aims 0.4 rad ahead. Points are in the beacon frame and go through R, so the
                // spiral follows the tilt.
                double a0 = k / 22.0 * Math.PI * 2.0 * 1.5;
                double y = 8.3 + k * 0.08;
                double r = 2.2;
                double lx0 = Math.cos(a0) * r, lz0 = Math.sin(a0) * r;
                double lx1 = Math.cos(a0 + 0.4) * r, lz1 = Math.sin(a0 + 0.4) * r;
                double px = BASE[i][0] + R[0] * lx0 + R[1] * y + R[2] * lz0;
                double py = BASE[i][1] + R[3] * lx0 + R[4] * y + R[5] * lz0;
                double pz = BASE[i][2] + R[6] * lx0 + R[7] * y + R[8] * lz0;
                double qx = BASE[i][0] + R[0] * lx1 + R[1] * (y + 0.03) + R[2] * lz1;
                double qy = BASE[i][1] + R[3] * lx1 + R[4] * (y + 0.03) + R[5] * lz1;
                double qz = BASE[i][2] + R[6] * lx1 + R[7] * (y + 0.03) + R[8] * lz1;
                girar(qx - px, qy - py, qz - pz, (k % 2) * Math.PI / 2, RL);
                AmMundoOpaco.malha(AmMundoOpaco.ELO[1], px, py, pz, RL, 0, 0.62, 0.62, 0.62,
                        0.07 * vis, 0.04 * vis, 0.14 * vis, AmMundoCorrentes.EMISSIVO, false);
            }
        }
        AmMundoOpaco.subir();
        // Clarão na ponta do laço enquanto ele voa.
        for (AmCliente.EvAtivo ev : AmCliente.eventos("cr_laco", 0.0)) {
            // P is reused after the link loop, so it is recomputed here at the tip.
            ponto(1.0, voa, ax, ay, az, ex, ey, ez, cai, lx, lz, t, P);
            double k = 1.0 - c01(ev.idade() / 0.42);
            AmMundoFx.L_BRILHO.sprite(AmMundo.rx(P[0]), AmMundo.ry(P[1]), AmMundo.rz(P[2]),
                    5.0F, 0.55F, 0.22F, 0.95F, (float) (0.7 * k));
        }
    }

    /** Ponto s (0..1) da curva do laço: reta mão → farol, com barriga e balanço lateral. */
    static void ponto(double s, double voa, double ax, double ay, double az, double ex, double ey,
                      double ez, double cai, double lx, double lz, double t, double[] o) {
        double u = s * voa;
        // u = s·voa: in flight the chain reaches only the voa fraction of the way. sen is zero at
        // both ends, so sag and sway never move the hand or the tip. The 7-block side wave fades
        // to zero as voa reaches 1.
        double sen = Math.sin(Math.PI * s);
        double bal = (Math.sin(t * 2.3 + s * 5.0) * 0.5 + (1.0 - voa) * 7.0 * Math.sin(s * 9.0)) * sen;
        o[0] = ax + ex * u + lx * bal;
        o[1] = ay + ey * u - cai * sen;
        o[2] = az + ez * u + lz * bal;
    }

    /** Rotação que alinha o +X do elo com a direção (dx,dy,dz), girada de rolo em
     *  torno dele; com direção quase vertical, o "cima" de referência passa a ser +X. */
    static void girar(double dx, double dy, double dz, double rolo, double[] R) {
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length direction falls back to +X.
        if (l < 1e-9) {
            dx = 1;
            dy = 0;
            dz = 0;
            l = 1;
        }
        dx /= l; dy /= l; dz /= l; // +X
        double ux = 0, uy = 1, uz = 0; // cima
        // Near-vertical directions take +X as up, so the cross product below cannot degenerate.
        if (Math.abs(dy) > 0.95) {
            ux = 1;
            uy = 0;
        }
        double zx = dy * uz - dz * uy, zy = dz * ux - dx * uz, zz = dx * uy - dy * ux; // +Z = X×up
        double zl = Math.sqrt(zx * zx + zy * zy + zz * zz);
        zx /= zl; zy /= zl; zz /= zl;
        double yx = zy * dz - zz * dy, yy = zz * dx - zx * dz, yz = zx * dy - zy * dx; // +Y = Z×X
        double c = Math.cos(rolo), sn = Math.sin(rolo); // gira em torno do +X
        double y2x = c * yx + sn * zx, y2y = c * yy + sn * zy, y2z = c * yz + sn * zz;
        double z2x = -sn * yx + c * zx, z2y = -sn * yy + c * zy, z2z = -sn * yz + c * zz;
        // Columns of R are the link axes: X = direction, then Y and Z after the roll.
        R[0] = dx;
        R[1] = y2x;
        R[2] = z2x;
        R[3] = dy;
        R[4] = y2y;
        R[5] = z2y;
        R[6] = dz;
        R[7] = y2z;
        R[8] = z2z;
    }
}
