package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmParticipaCalc;
import com.dragonminez.champions.colheita.amanhecer.AmParticipaDados;
import com.dragonminez.champions.colheita.amanhecer.AmShow;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A chama do campeão desenhada no mundo e no palco. No mundo são três camadas:
 *  1. MINHA (`pt.eu.chama`), presa ao campeão (na frente dele, ou no campo de visão em 1ª pessoa).
 *  2. MULTIDÃO (`pt.chamas.*`): uma chama por corpo da multidão.
 *  3. PRAÇA (`multidao.centro`): chamas extras em anel em volta do centro, quando a forma é praça.
 * A opacidade decai perto da câmera pra nada tapar a visão.
 * No palco ([AmPalcoQuadro]) só a MINHA chama é desenhada, nos blocos de poder.
 */
public final class AmChama {

    static AmMundoLote.Camada L_CHAMA, L_CHAMAS, L_HALO;
    static long quadros = 0, desenhadas = 0;
    static int ultimaN = 0;

    private AmChama() {}

    static void camadas() {
        // Layers are built once. If an atlas is not ready yet, the next frame tries again.
        if (L_CHAMA != null) return;
        ResourceLocation a = AmParticipaArte.atlas(3);
        ResourceLocation b = AmParticipaArte.atlas(1);
        if (a == null || b == null) return;
        L_CHAMAS = AmMundoLote.camada("pt.chamas", b, false, 840);
        L_CHAMA = AmMundoLote.camada("pt.chama", a, false, 841);
        L_HALO = AmMundoLote.camada("pt.chama.halo", ColheitaArte.BRILHO, true, 845);
    }

    static void mundo() {
        // Counted before any early return, so desenhadas/quadros shows the fraction of frames that
        // drew.
        quadros++;
        if (!AmParticipa.chama()) return;
        camadas();
        if (L_CHAMA == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        double t = AmCliente.tBloco();

        // Badaladas da abertura apagam um pouco as chamas.
        double dip = 0;
        if ("abertura".equals(AmCliente.bloco())) {
            for (double b : AmParticipaDados.de(AmShow.get()).badaladas) {
                double dt = t - b;
                // Each bell fades as exp(-6·dt): 1 at the bell and about 0.05 after 0.5 s. The
                // strongest bell wins.
                if (dt >= 0 && dt < 0.5) dip = Math.max(dip, Math.exp(-dt * 6));
            }
        }
        double deita = AmParticipaCalc.clamp(AmCliente.curva("pt.chamas.deita", 0), 0, 1);
        double treme = AmParticipaCalc.clamp(AmCliente.curva("pt.chamas.treme", 0), 0, 1);

        minha(mc, t, dip, deita, treme);
        outras(mc, t, dip, deita, treme);
    }

    /** Tamanho (fator kc) da MINHA chama agora. */
    static double tamanhoMinha(double t) {
        if (!AmCliente.temCurva("pt.eu.chama") || !AmParticipa.chamaAcesa()) return 0;
        double kc = AmCliente.curva("pt.eu.chama", 0);
        double tn = AmParticipa.chamaNasceu();
        if ("abertura".equals(AmCliente.bloco()) && !Double.isNaN(tn)) {
            // Na abertura a chama surge maior e assenta logo depois de nascer.
            double d = t - tn;
            // During the first 0.75 s after birth the curve is ignored. The size rises to
            // 1.25·eout(1) by 0.30 s, then settles by 0.25·eout over the next 0.45 s.
            if (d < 0.30) return 1.25 * AmParticipaCalc.eout(d / 0.30);              // surge
            if (d < 0.75) return 1.25 - 0.25 * AmParticipaCalc.eout((d - 0.30) / 0.45); // assenta
            // After that, up to t = 56 the size never drops below 1.0.
            if (t < 56.0)
                kc = Math.max(kc, 1.0); // segura o tamanho cheio até 56 s
        }
        return Math.max(0, kc);
    }

    /** A MINHA chama: no campo de visão em 1ª pessoa, senão na frente do campeão no mundo,
     *  com halos e um foco de cor por entalhe conquistado. */
    static void minha(Minecraft mc, double t, double dip, double deita, double treme) {
        double kc = tamanhoMinha(t);
        if (kc <= 0.01) return;
        double sol = AmParticipaCalc.clamp(AmCliente.curva("pt.eu.sol", 0), 0, 1) * (AmParticipa.acendeuSol() ? 1.0 : 0.35);
        double h = AmParticipaCalc.chamaAltura(AmParticipa.entalhes(), sol) * kc * AmParticipa.chamaTamanho();
        // dip = 1 makes it 24% shorter; deita = 1 makes it 60% shorter.
        h *= (1 - 0.24 * dip) * (1 - 0.6 * deita); // badalada apaga; deitada encolhe
        double op = AmParticipa.chamaOpacidade();
        // A fast tremor (amplitude 0.34·treme) plus a slow 0.05 sway, offset by deita·1.4 when
        // lying down.
        float lean = (float) (treme * 0.34 * Math.sin(t * 9.0 + 1.3) + 0.05 * Math.sin(t * 2.3 + 1.3)
                + deita * 1.4);
        Camera cam = mc.f_91063_.m_109153_();
        // First-person placement needs the first-person camera option, no directed camera, and the
        // local player as the camera entity.
        boolean primeira = mc.f_91066_.m_92176_().m_90612_() && !AmCamera.dirigida() && cam.m_90592_() == mc.f_91074_;
        int q = AmParticipaArte.quadro(t, 0.37);

        if (primeira) {
            double k1 = AmParticipa.chamaPrimeiraPessoa();
            if (k1 <= 0.01) return;
            // Campo de visão: a base fica abaixo e à esquerda do centro da tela.
            Vector3f fwd = cam.m_253058_(), up = cam.m_253028_(), rt = cam.m_252775_();
            // The option value is cast to Integer; any other type throws here.
            double d = 0.95, fov = mc.f_91066_.m_231837_().m_231551_().intValue();
            double hh = h * 0.42 * k1;
            hh *= AmParticipaCalc.chamaNaTela(hh, 1.0, AmParticipa.chamaTetoTela(), d, fov);
            // Base sits 0.95 ahead, 0.52 down and 0.18 to the left of the eye. Width runs along
            // -rt.
            float bx = (float) (fwd.x() * d - up.x() * 0.52 - rt.x() * 0.18);
            float by = (float) (fwd.y() * d - up.y() * 0.52 - rt.y() * 0.18);
            float bz = (float) (fwd.z() * d - up.z() * 0.52 - rt.z() * 0.18);
            chama(L_CHAMA, bx, by, bz, -rt.x(), -rt.y(), -rt.z(),
                    up.x(), up.y(), up.z(), (float) hh, lean, q, (float) (op * 0.9));
            L_HALO.sprite(bx + up.x() * (float) (hh * 0.45), by + up.y() * (float) (hh * 0.45),
                    bz + up.z() * (float) (hh * 0.45), (float) (hh * 2.2),
                    1f, 0.62f, 0.30f, (float) (0.45 * op));
            desenhadas++;
            // In first person the world flame and entalhe foci are not drawn.
            return;
        }

        Vec3 posEu = AmParticipaFx.euMundo();
        Player p = mc.f_91074_;
        if (posEu == null) return;
        // Base na frente do campeão, na direção do corpo desenhado (ou do jogador).
        AmMultidao.Corpo meu = AmParticipaFx.meuCorpo();
        double yaw = Math.toRadians(meu != null ? meu.yawDesenho : p.m_5675_(mc.m_91296_()));
        // Forward vector for a yaw in degrees, following the Minecraft convention (yaw 0 faces
        // +z).
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // Coordinates are camera-relative, since the batch draws around the camera.
        double bx = posEu.f_82479_ + fx * 0.42 - AmMundo.camX;
        double by = posEu.f_82480_ + p.m_20206_() * 0.55 - AmMundo.camY;
        double bz = posEu.f_82481_ + fz * 0.42 - AmMundo.camZ;
        double dl = Math.sqrt(bx * bx + by * by + bz * bz);
        // Invisible up to 0.35 blocks from the camera and fully opaque from 0.95; at 0.65 it is
        // half.
        double lente = AmParticipaCalc.clamp((dl - 0.35) / 0.6, 0, 1); // some perto da câmera
        if (lente <= 0.01) return;
        Vector3f r = ColheitaDraw.direita;
        chama(L_CHAMA, (float) bx, (float) by, (float) bz, r.x(), 0, r.z(), 0, 1, 0, (float) h, lean, q,
                (float) (op * lente));
        L_HALO.sprite((float) bx, (float) (by + h * 0.45), (float) bz, (float) (h * 3.0),
                1f, 0.60f, 0.28f, (float) (0.50 * op * lente));
        L_HALO.sprite((float) bx, (float) (by + h * 0.34), (float) bz, (float) (h * 1.1),
                1f, 0.62f, 0.24f, (float) (0.42 * op * lente));

        // Um foco de luz por entalhe conquistado, girando em volta da chama na cor do entalhe.
        for (int i = 0; i < 4; i++) {
            if (!AmParticipa.entalheMeu(i + 1)) continue;
            // The four foci are spaced a quarter turn apart and circle at 1.7 rad/s. Each bobs
            // between 0.18·h and 0.50·h.
            double a = t * 1.7 + i * Math.PI / 2.0;
            double rr = 0.62 + h * 0.24;
            double y = by + h * (0.34 + 0.16 * Math.sin(t * 2.4 + i * 1.7));
            // Index i holds the colour of entalhe i+1.
            float[] ce = COR_ENTALHE[i];
            float x = (float) (bx + Math.cos(a) * rr), z = (float) (bz + Math.sin(a) * rr);
            L_HALO.sprite(x, (float) y, z, 0.46f, ce[0], ce[1], ce[2], (float) (0.95 * lente));
            L_HALO.sprite(x, (float) y, z, 1.05f, ce[0], ce[1], ce[2], (float) (0.32 * lente));
        }
        desenhadas++;
    }

    // Cor de cada entalhe em duas versões: a do mundo (0..1) e a do palco (linear, aditiva).
    static final float[][] COR_ENTALHE = {
            {1.0f, 0.71f, 0.29f}, {1.0f, 0.76f, 0.37f}, {1.0f, 0.65f, 0.27f}, {1.0f, 0.33f, 0.13f}};
    /**
     * Values above 1 are meant for the stage's additive blend.
     */
    static final double[][] COR_ENTALHE_LIN = {
            {1.40, 1.00, 0.40}, {1.90, 1.45, 0.70}, {2.60, 1.70, 0.70}, {2.30, 0.75, 0.30}};

    /** Quad da chama: base em (x,y,z), largura ao longo de u, altura ao longo de v inclinado por lean;
     *  q escolhe o quadro (de 8) no atlas. */
    static void chama(AmMundoLote.Camada L, float x, float y, float z, float ux, float uy, float uz,
                      float vx, float vy, float vz, float h, float lean, int q, float a) {
        if (a <= 0.003f || h <= 0.01f) return;
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        // A zero-length u cannot be normalized, so nothing is drawn.
        if (ul < 1e-5f) return;
        ux /= ul; uy /= ul; uz /= ul;
        // Tilts the height axis toward u by lean and renormalizes; with unit v perpendicular to u,
        // lean 1 gives a 45° tilt.
        float wx = vx + ux * lean, wy = vy + uy * lean, wz = vz + uz * lean;
        float wl = (float) Math.sqrt(wx * wx + wy * wy + wz * wz);
        wx /= wl; wy /= wl; wz /= wl;
        float half = h * 0.5f;
        // The quad is centered half a height along the tilted axis, so the base stays at (x,y,z)
        // whatever the lean.
        float cx = x + wx * half, cy = y + wy * half, cz = z + wz * half;
        // The atlas holds 8 frames side by side and q picks one; q = 3 samples u 0.375 to 0.5. q
        // is expected to be 0..7.
        float u0 = q / 8f, u1 = (q + 1) / 8f;
        // Half-width is 0.34·h, so the flame is 0.68 times as wide as it is tall.
        L.quad(cx, cy, cz, ux, uy, uz, wx, wy, wz, h * 0.68f * 0.5f, half, u0, 0f, u1, 1f, 1f, 1f, 1f, a);
    }

    /** (dx, dz, fase) das chamas extras de praça, fixos por índice e derivados por hash. */
    static final double[][] EXTRA = new double[64][3];

    static {
        for (int i = 0; i < EXTRA.length; i++) {
            // Angles are uniform around the circle, radii run 12.5..22, and z is squeezed to 85%.
            // The same index always gives the same spot.
            double a = hash(i, 21) * Math.PI * 2;
            double r = 12.5 + hash(i, 22) * 9.5;          // anel amplo em volta do centro
            EXTRA[i][0] = Math.cos(a) * r;
            EXTRA[i][1] = Math.sin(a) * r * 0.85;         // leve achatamento
            EXTRA[i][2] = hash(i, 23);
        }
    }

    static double hash(int i, int k) {
        // Returns the fractional part, so the result is in [0, 1).
        double x = Math.sin(i * 127.1 + k * 311.7) * 43758.5453;
        return x - Math.floor(x);
    }

    /** Chamas da multidão (uma por corpo, até n) e as extras da praça em volta de `multidao.centro`. */
    static void outras(Minecraft mc, double t, double dip, double deita, double treme) {
        if (!AmCliente.temCurva("pt.chamas.k")) return;
        double k = AmParticipaCalc.clamp(AmCliente.curva("pt.chamas.k", 0), 0, 1);
        if (k <= 0.01) return;
        // A negative count means the "pt.chamas.n" curve decides.
        int ac = AmParticipa.acesas(); // valor negativo = usa a curva
        double n = ac >= 0 ? ac : AmCliente.curva("pt.chamas.n", 0);
        double br = AmParticipaCalc.clamp(AmCliente.curva("pt.chamas.brilho", 1), 0.5, 3.0);
        int feitas = 0;
        Vector3f r = ColheitaDraw.direita;

        try {
            AmMultidao.calcular();
            if (AmMultidao.ativo) for (AmMultidao.Corpo c : AmMultidao.LISTA) {
                if (c.eu || c.oc) continue;
                // n may be fractional. With n = 5.5 the loop stops once feitas reaches 6.
                if (feitas >= n) break;
                // Each slot is offset by 0.618 in phase so neighbours do not flicker in step.
                double fase = (c.vaga >= 0 ? c.vaga : feitas) * 0.618;
                double x = c.desenho[0] - AmMundo.camX;
                double y = c.desenho[1] + 1.18 - AmMundo.camY;
                double z = c.desenho[2] - AmMundo.camZ;
                double d = Math.sqrt(x * x + y * y + z * z);
                if (d < 2.6) continue;
                // The base height is 0.92..1.38, times a distance factor of 1 up to 12 blocks and
                // 1.85 from 48; at d = 30 the factor is 1.425.
                double h = (0.92 + 0.46 * hash((int) (fase * 1000), 5))
                        * (1 + 0.85 * AmParticipaCalc.clamp((d - 12.0) / 36.0, 0, 1)); // cresce com a distância
                h *= k * (1 - 0.6 * deita) * (1 - 0.24 * dip);
                float lean = (float) (deita * 2.6 + treme * 0.34 * Math.sin(t * 9.0 + fase)
                        + 0.05 * Math.sin(t * 2.3 + fase));
                // Fades in between 2.6 and 4.0 blocks. Flames closer than 2.6 are skipped above.
                double lente = AmParticipaCalc.clamp((d - 2.6) / 1.4, 0, 1);
                chama(L_CHAMAS, (float) x, (float) y, (float) z, r.x(), 0, r.z(), 0, 1, 0,
                        (float) h, lean, AmParticipaArte.quadro(t, fase), (float) (0.95 * lente));
                L_HALO.sprite((float) x, (float) (y + h * 0.45), (float) z, (float) (h * 3.0),
                        1f, 0.6f, 0.26f, (float) (0.32 * Math.min(1.5, br) * lente));
                feitas++;
            }
        } catch (RuntimeException ignored) {
        } catch (LinkageError ignored) {
        }

        Vec3 centro = AmCliente.vetorMundo("multidao.centro");
        String forma = AmCliente.estadoTexto("multidao.forma");
        // A null forma counts as praça.
        if (centro != null && (forma == null || "praca".equals(forma))) {
            // The extras scale with n against 73; n = 36.5 gives round(64·0.5) = 32 extras.
            int nE = (int) Math.round(EXTRA.length * AmParticipaCalc.clamp(n / 73.0, 0, 1));
            double fx = AmCliente.fx(), fz = AmCliente.fz();
            for (int i = 0; i < nE; i++) {
                double sx = EXTRA[i][0], sz = EXTRA[i][1];
                // Rotates the fixed (sx, sz) offset by the show orientation (fx, fz), so the ring
                // turns with the show.
                double wx = centro.f_82479_ - fz * sx + fx * sz;   // segue a orientação do show
                double wz = centro.f_82481_ + fx * sx + fz * sz;
                double x = wx - AmMundo.camX, y = centro.f_82480_ + 0.9 - AmMundo.camY, z = wz - AmMundo.camZ;
                double d = Math.sqrt(x * x + y * y + z * z);
                if (d < 2.6) continue;
                double h = (0.72 + 0.40 * EXTRA[i][2])
                        * (1 + 0.85 * AmParticipaCalc.clamp((d - 12.0) / 36.0, 0, 1)); // cresce com a distância
                // The extras ignore dip, so bells do not dim them.
                h *= k * (1 - 0.6 * deita);
                chama(L_CHAMAS, (float) x, (float) y, (float) z, r.x(), 0, r.z(), 0, 1, 0,
                        (float) h, (float) (deita * 2.6), AmParticipaArte.quadro(t, EXTRA[i][2] * 9),
                        (float) (0.90));
                L_HALO.sprite((float) x, (float) (y + h * 0.4), (float) z, (float) (h * 2.6),
                        1f, 0.58f, 0.24f, (float) (0.25 * Math.min(1.5, br)));
                // feitas also counts extras, so ultimaN is crowd flames plus extras.
                feitas++;
            }
        }
        ultimaN = feitas;
    }

    // ============================================================
    //  PALCO — a MINHA chama desenhada no palco
    // ============================================================

    static final AmPalcoLote P_CHAMA = new AmPalcoLote("pt.chama.palco", AmPalcoLote.Mistura.ALFA);
    static final AmPalcoLote P_LUZ = new AmPalcoLote("pt.chama.palco.luz", AmPalcoLote.Mistura.ADITIVO);
    static long quadrosPalco = 0, desenhadasPalco = 0;

    /** Blocos em que a chama aparece no palco. */
    static boolean blocoComChama(String b) {
        return "furia".equals(b) || "amanhecer".equals(b);
    }

    /** Id GL da textura do atlas, ou 0. */
    static int atlasId(int res) {
        try {
            ResourceLocation rl = AmParticipaArte.atlas(res);
            return rl == null ? 0 : Minecraft.m_91087_().m_91097_().m_118506_(rl).m_117963_();
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    /** A base da chama no palco: ator "eu" → mão → meu corpo na multidão → centro da multidão.
     *  null = nenhuma base disponível. */
    static double[] basePalco(AmPalcoQuadro cena) {
        double[] p = null;
        boolean mao = false;
        // While disparoDaVaga is on, the "eu" actor is skipped and the hand is tried next.
        AmMotor.AtorS eu = AmParticipa.disparoDaVaga() ? null : cena.ator("eu");
        if (eu != null && eu.vis > 0.5) {
            p = cena.doShow(new double[]{eu.pos[0], eu.pos[1] + 1.27, eu.pos[2]});
            mao = true;
        }
        if (p == null) {
            double[] m = AmParticipaFx.maoQj();
            if (m != null) {
                p = new double[]{m[0], m[1] - 0.35, m[2]};
                mao = true;
            }
        }
        if (p == null) {
            AmMultidao.Corpo c = AmParticipaFx.meuCorpo();
            if (c != null && !c.oc) p = cena.doShow(new double[]{c.show[0], c.show[1] + 1.0, c.show[2]});
        }
        if (p == null) {
            double[] v = cena.vetor("multidao.centro");
            if (v != null) p = new double[]{v[0], v[1] + 1.0, v[2]};
        }
        if (p == null) return null;
        // A base not on the hand is pulled 0.42 toward the camera, horizontally only.
        if (!mao) { // fora da mão, puxa a chama um pouco rumo à câmera
            double dx = cena.cam[0] - p[0], dz = cena.cam[2] - p[2];
            double l = Math.hypot(dx, dz);
            // Skips the pull when the camera is straight above the base, to avoid dividing by
            // zero.
            if (l > 1e-6) { p[0] += dx / l * 0.42; p[2] += dz / l * 0.42; }
        }
        return p;
    }

    /** Desenha a MINHA chama no palco, com halos e os focos dos entalhes. */
    static void palco(AmPalcoQuadro cena) {
        quadrosPalco++;
        if (cena == null || !AmParticipa.chama() || !AmParticipa.chamaPalcos()) return;
        if (!AmParticipa.chamaAcesa() || !blocoComChama(AmCliente.bloco())) return;

        // On stage, kc is the larger of the curve and chamaPalcoTamanho, without the abertura
        // surge shaping.
        double kc = Math.max(
                AmCliente.temCurva("pt.eu.chama") ? AmCliente.curva("pt.eu.chama", 0) : 0,
                AmParticipa.chamaPalcoTamanho());
        if (kc <= 0.01) return;
        int tex = atlasId(3);
        // An atlas id of 0 means the texture could not be resolved, and nothing is drawn.
        if (tex == 0) return;
        double[] base = basePalco(cena);
        if (base == null) return;
        double t = AmCliente.tBloco();
        double op = AmParticipa.chamaOpacidade();
        double sol = AmParticipaCalc.clamp(AmCliente.curva("pt.eu.sol", 0), 0, 1)
                * (AmParticipa.acendeuSol() ? 1.0 : 0.35);
        double hh = AmParticipaCalc.chamaAltura(AmParticipa.entalhes(), sol) * kc * AmParticipa.chamaTamanho();
        // Some perto da câmera e cresce com a distância.
        double dx = base[0] - cena.cam[0];
        // Distance is measured to the flame's mid-height.
        double dy = base[1] + hh * 0.5 - cena.cam[1];
        double dz = base[2] - cena.cam[2];
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // With hh = 2, the flame starts fading in at 1.0 and is fully visible at 1.7.
        double lente = AmParticipaCalc.clamp((dist - hh * 0.35 - 0.3) / 0.7, 0, 1);
        // The distance growth comes after lente, so the fade uses the ungrown height.
        hh *= 1 + 0.85 * AmParticipaCalc.clamp((dist - 12.0) / 36.0, 0, 1);
        if (lente <= 0.01) return;

        int quadro = AmParticipaArte.quadro(t, 0.37);
        float u0 = quadro / 8f, u1 = (quadro + 1) / 8f;
        double lean = 0.08 * Math.sin(t * 3.1);

        // The batches are cleared every frame so sprites from earlier frames never carry over.
        P_CHAMA.limpar(); P_LUZ.limpar();
        P_CHAMA.textura(tex); P_LUZ.textura(AmPalcoLote.BRILHO());
        // The tint goes above 1 (1.45..1.85) to overbrighten the flame.
        double br = 1.45 + 0.4 * sol;
        P_CHAMA.sprite(cena, base[0], base[1] + hh * 0.5, base[2],
                hh * 0.68, hh, -lean * 0.6,
                u0, 0f, u1, 1f,
                br, br, br, op * lente);
        // halos na mistura aditiva
        P_LUZ.sprite(cena, base[0], base[1] + hh * 0.42, base[2],
                hh * 2.6, 1.15, 0.60, 0.16, (0.80 * op) * lente);
        P_LUZ.sprite(cena, base[0], base[1] + hh * 0.34, base[2],
                hh * 1.1, 1.8, 1.1, 0.4, (0.75 * op) * lente);
        // entalhes na chama (mesma disposição do mundo)
        for (int i = 0; i < 4; i++) {
            if (!AmParticipa.entalheMeu(i + 1)) continue;
            double a = t * 1.7 + i * Math.PI / 2.0;
            double rr = 0.62 + hh * 0.24;
            double x = base[0] + Math.cos(a) * rr, z = base[2] + Math.sin(a) * rr;
            double y = base[1] + hh * (0.34 + 0.16 * Math.sin(t * 2.4 + i * 1.7));
            double[] c = COR_ENTALHE_LIN[i];
            P_LUZ.sprite(cena, x, y, z, 0.46, c[0] * 1.2, c[1] * 1.2, c[2] * 1.2, lente);
            P_LUZ.sprite(cena, x, y, z, 1.05, c[0] * 0.42, c[1] * 0.42, c[2] * 0.42, (0.7 * lente));
        }
        // The alpha-blended flame is drawn before the additive glow on top.
        P_CHAMA.desenhar(cena);
        P_LUZ.desenhar(cena);
        desenhadasPalco++;
    }

    /** Resumo de contagens de desenho para diagnóstico. */
    static String auditInfo() {
        return "chama " + desenhadas + "/" + quadros + " (outras " + ultimaN + "; palco "
                + desenhadasPalco + "/" + quadrosPalco + ")";
    }
}
