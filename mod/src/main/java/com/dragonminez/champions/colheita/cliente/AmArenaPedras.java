/*
 * Builds and draws the debris from arena pieces: tumbling rocks, glowing sparks and dust puffs.
 * The effects come from active arena events and from loose disc pieces. `calcular` refills three
 * flat arrays once per `AmArena.quadro` value: `P` with 13 doubles per rock, `F` with 7 per spark
 * and `Q` with 9 per puff. Both `desenhar` and `particulas` call it first, so whichever runs first
 * in a frame does the work and the other reuses the result. Every particle is rebuilt from a seed
 * and its elapsed time rather than from stored motion, so the output depends only on the event,
 * the piece and the current time.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.amanhecer.AmArenaCalc;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.client.render.util.ScopedModelView;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class AmArenaPedras {
    private AmArenaPedras() {}

    /**
     * Event types scanned in this order. `arena_cura` produces only sparks, while the other four
     * produce rocks, dust and sparks.
     */
    static final String[] TIPOS = {"arena_rasga", "arena_detritos", "arena_estalo", "arena_encaixa", "arena_cura"};
    /**
     * Rock records, 13 doubles each: position, three Euler angles, three scales, three grey
     * channels, and a bottom-light weight (1 on disc pieces, 0.35 otherwise). `np` counts the
     * filled records, up to 260.
     */
    static final double[] P = new double[260*13];
    static int np;
    /**
     * Spark records, 7 doubles each: position, size, then red, green and blue; up to 220, counted
     * by `nf`.
     */
    static final double[] F = new double[220*7];
    static int nf;
    /**
     * Dust records, 9 doubles each: position, size, RGB, alpha and spin angle; up to 120, counted
     * by `nq`.
     */
    static final double[] Q = new double[120*9];
    static int nq;
    /**
     * Frame stamp of the last computation; it starts at -1 so the first call computes.
     */
    static long calculado = -1;
    /**
     * `W` is a scratch buffer that receives the position from `AmArena.poseEm`; `T` receives the
     * colour from `AmPalcoRuido.tela`. Both are shared and overwritten on every use.
     */
    static final double[] W = new double[3];
    static final float[] T = new float[3];
    private static AmMundoLote.Camada L_FAISCA, L_POEIRA;

    static void calcular() {
        if (calculado == AmArena.quadro) return;
        calculado = AmArena.quadro;
        // The counters are reset before the show check, so a missing show leaves all three lists
        // empty for this frame instead of stale.
        nq = 0; nf = 0; np = 0;
        AmShow S = AmShow.get();
        if (S == null) return;
        double dens = AmMundo.dens();

        for (String tipo : TIPOS) for (AmCliente.EvAtivo a : AmCliente.eventos(tipo, 0)) {
            AmShow.Bloco B = a.fonte().bloco();
            AmArenaPeca x = AmArena.PECAS.get(a.e().str("peca", ""));
            if (B == null || x == null || !x.pronta || x.nTopos == 0) continue;
            // `idade` is the event's age in tau units, and `tauAgora - idade` is the tau at the
            // event's start, which is passed on as `tau0`.
            double tauAgora = AmMotor.tau(B, a.fonte().t());
            double idade = tauAgora - AmMotor.tau(B, a.e().t);
            evento(x, B, a.e(), tipo, idade, tauAgora - idade, dens);
        }

        AmMotor.Estado est = AmCliente.estado();
        for (AmArenaPeca x : AmArena.PECAS.values()) {
            // Loose disc pieces also emit a ring of rising sparks, independent of any event.
            if (!x.solta || !x.P.disco() || est == null) continue;
            double k = AmMundo.ss(0, 1, x.pose.sobe() / 2.2);
            double tau = est.tau;
            // The seeds are fixed (2826 + j*37), so the same 40 sparks reappear every frame and
            // only their phase moves with tau.
            for (int j = 0; j < 40 && nf < 220; j++) {
                AmMotor.Mulberry R = new AmMotor.Mulberry(2826 + j * 37L);
                double an = R.proximo() * Math.PI * 2, rr = x.P.raio * (0.90 + R.proximo() * 0.14);
                double ciclo = 2.2 + R.proximo() * 1.6;
                // Worked example: with ciclo 3.0, tau 10 and a drawn offset of 0.5, f = (10.5 % 3)
                // / 3 = 0.5. The spark is then halfway up its climb and kk = k·sin(π/2), which is
                // full brightness.
                double f = ((tau + R.proximo() * ciclo) % ciclo) / ciclo;
                double cx = x.R.C[0] + Math.cos(an) * rr, cz = x.R.C[2] + Math.sin(an) * rr;
                double cy = x.R.C[1] - 2 + f * (x.pose.sobe() + 9), kk = k * Math.sin(Math.PI * f);
                Vec3 w = AmCliente.mundo(cx, cy, cz);
                faisca(w.f_82479_ + Math.sin(f * 6 + j) * 0.6, w.f_82480_, w.f_82481_ + Math.cos(f * 5 + j) * 0.6,
                        0.32 + R.proximo() * 0.30, 1.1 * kk, 0.45 * kk, 2.0 * kk);
            }
        }
    }

    static void faisca(double x, double y, double z, double tam, double r, double g, double b) {
        // Besides the capacity limit, sparks that have faded to nearly black are dropped, so
        // fade-outs cost no slot.
        if (nf >= 220 || r + g + b < 0.003) return;
        int i = nf++ * 7;
        F[i] = x; F[i+1] = y; F[i+2] = z; F[i+3] = tam; F[i+4] = r; F[i+5] = g; F[i+6] = b;
    }

    static void evento(AmArenaPeca x, AmShow.Bloco B, AmShow.Evento e, String tipo,
                       double idade, double tau0, double dens) {
        // The seed combines the event time and the piece id, so each event–piece pair replays the
        // same particles every frame.
        long sem = AmArenaCalc.semente(e.t, x.P.id);
        double dur = e.dur > 0 ? e.dur : 4.0;
        float[] c = x.cor; boolean disco = x.P.disco();
        int nt = x.nTopos;
        double oy = AmCliente.mundo(0, 0, 0).f_82480_;
        Vec3 Cw = disco ? AmCliente.mundo(x.R.C[0], x.R.C[1], x.R.C[2]) : null;
        // Ground height: on discs it is derived from the piece centre and `lenteCentro`; otherwise
        // it sits 40 units below the world origin.
        double chao = disco ? AmCliente.mundo(0, x.R.C[1] - x.P.lenteCentro + 0.5, 0).f_82480_ : oy - 40;
        float[] p = new float[3];

        if ("arena_cura".equals(tipo)) {
            // 70 heal sparks start within the first 60% of the duration and each lives 1.8 units.
            // A 0.6 share of them follow the piece pose at their birth time.
            for (int j = 0; j < 70; j++) {
                AmMotor.Mulberry R = new AmMotor.Mulberry(sem + j * 17L);
                double ida = idade - R.proximo() * dur * 0.6;
                if (ida < 0 || ida > 1.8) continue;
                int bi = (int) Math.floor(R.proximo() * nt);
                p[0] = x.topos[bi*3]; p[1] = x.topos[bi*3+1]; p[2] = x.topos[bi*3+2];
                double bx = x.ref.m_123341_() + p[0], by = x.ref.m_123342_() + p[1], bz = x.ref.m_123343_() + p[2];
                if (R.proximo() < 0.6) { AmArena.poseEm(x, B, tau0 + (idade - ida), p, W); bx = W[0]; by = W[1]; bz = W[2]; }
                // The brightness envelope is sin(π·ida/1.8), which peaks at ida 0.9 and is zero at
                // both ends.
                double k = Math.sin(Math.PI * ida / 1.8);
                double X = bx + (R.proximo()-0.5) * 0.6, Y = by + ida * (2.0 + R.proximo()*3.0), Z = bz + (R.proximo()-0.5) * 0.6;
                faisca(X, Y, Z, 0.45 + R.proximo() * 0.4, 2.0*k, 1.35*k, 0.45*k);
            }
            return;
        }
        boolean enc = "arena_encaixa".equals(tipo), ras = "arena_rasga".equals(tipo);
        boolean det = "arena_detritos".equals(tipo), est = "arena_estalo".equals(tipo);
        // The count comes from the event's "n" value (default 60 for encaixa, 40 for rasga, 50
        // otherwise), is capped at 170, then scaled by density and rounded up. For example, 50 at
        // density 0.5 gives 25, and any positive density keeps at least one.
        int n = (int) Math.min(e.num("n", enc ? 60 : ras ? 40 : 50), 170);
        n = (int) Math.ceil(n * dens);
        double gV = disco ? -7.5 : -5.2;

        for (int j = 0; j < n && np < 260; j++) {
            // Every rock draws from its own generator in a fixed order. Adding, removing or
            // reordering a `proximo()` call reshuffles all rocks.
            AmMotor.Mulberry R = new AmMotor.Mulberry(sem + j * 977L);
            // Debris is born across 85% of the duration; other types burst within the first 0.35.
            double nasc = det ? R.proximo() * dur * 0.85 : R.proximo() * 0.35;
            double ida = idade - nasc;
            if (ida < 0) continue;
            int bi = (int) Math.floor(R.proximo() * nt);
            double lado = R.proximo();
            p[0] = x.topos[bi*3]; p[1] = x.topos[bi*3+1]; p[2] = x.topos[bi*3+2];
            double ent = 0, desce = 0;
            // Disc debris starts pulled inward toward the centre by `ent` and lowered by `desce`.
            if (disco && det) { ent = R.proximo() * 2.5; desce = 1.0 + R.proximo() * 2.2; }
            double px = x.ref.m_123341_() + p[0], py = x.ref.m_123342_() + p[1] - desce, pz = x.ref.m_123343_() + p[2];
            if (disco && det) {
                double dx = px - Cw.f_82479_, dz = pz - Cw.f_82481_, l = Math.max(1e-6, Math.hypot(dx, dz));
                px -= dx / l * ent; pz -= dz / l * ent;
            }
            // All debris and 60% of the other rocks follow the piece pose at their birth time. `p`
            // is rebuilt as an offset from `x.ref`, the same form as the `topos` entries, before
            // `poseEm` fills `W`.
            if (lado < 0.6 || det) {
                p[0] = (float) (px - x.ref.m_123341_()); p[1] = (float) (py - x.ref.m_123342_()); p[2] = (float) (pz - x.ref.m_123343_());
                AmArena.poseEm(x, B, tau0 + nasc, p, W); px = W[0]; py = W[1]; pz = W[2];
            }
            double ox = 0, oz = 0;
            // On disc debris, the outward horizontal direction from the centre after posing adds a
            // 1.2 push to the velocity.
            if (disco && det) {
                double dx = px - Cw.f_82479_, dz = pz - Cw.f_82481_, l = Math.max(1e-6, Math.hypot(dx, dz)); ox = dx / l; oz = dz / l;
            }
            double vx = (R.proximo()-0.5) * (enc ? 9 : 3) + ox * 1.2;
            double vz = (R.proximo()-0.5) * (enc ? 9 : 3) + oz * 1.2;
            // Encaixa throws upward at 3 to 9 and rasga at 1.5 to 4.5. The other types get (r −
            // 0.8)·2, which ranges from −1.6 to 0.4 and so is mostly downward.
            double vy = enc ? 3.0 + R.proximo() * 6.0 : ras ? 1.5 + R.proximo() * 3.0 : (R.proximo()-0.8) * 2.0;
            // Ballistic path from the birth point: y = py + vy·t + ½·gV·t², with stronger gravity
            // on discs.
            double X = px + vx * ida, Y = py + vy * ida + 0.5 * gV * ida * ida, Z = pz + vz * ida;
            // `vida` fades the rock over the last 3 units above the ground on discs, or the last
            // 10 units above oy − 40 otherwise. A rock at or below that line, or 2 units past the
            // duration, is skipped.
            double vida = disco ? AmMundo.clamp((Y - chao) / 3.0, 0, 1) : AmMundo.clamp((Y - (oy - 40)) / 10.0, 0, 1);
            if (vida <= 0 || ida > dur + 2) continue;

            // Size shrinks once `vida` falls below 2/3, so rocks dwindle as they sink.
            double tam = (0.35 + Math.pow(R.proximo(), 2.2) * (est ? 1.7 : 1.35)) * Math.min(1, vida * 1.5);
            double ea = (ida * (0.60 + R.proximo() * 1.8)) + R.proximo() * 6;
            double eb = (ida * (0.40 + R.proximo() * 1.4)) + R.proximo() * 6;
            double ec = R.proximo() * 6;
            double sy = tam * (0.6 + R.proximo() * 0.6), sz = tam * (0.7 + R.proximo() * 0.5);
            double g0 = disco ? 0.30 + R.proximo() * 0.12 : 0.24 + R.proximo() * 0.10;
            // Rocks beyond 160 units from the camera are skipped before a slot is taken.
            double dc = Math.hypot(X - AmArena.camX, Math.hypot(Y - AmArena.camY, Z - AmArena.camZ));
            if (dc > 160) continue;
            int i = np++ * 13;
            P[i]=X; P[i+1]=Y; P[i+2]=Z; P[i+3]=ea; P[i+4]=eb; P[i+5]=ec; P[i+6]=tam; P[i+7]=sy; P[i+8]=sz;
            P[i+9]=g0*1.05; P[i+10]=g0*0.98; P[i+11]=g0*1.06; P[i+12] = disco ? 1 : 0.35;

            // As a disc rock sinks, a ground spark grows: k goes from 0 at vida 0.5 to 1 at vida
            // 0.
            if (disco && vida < 0.5) {
                double k = 1.0 - vida * 2.0;
                faisca(X, chao + 0.3, Z, 1.6*k + 0.4, 0.9*k, 0.35*k, 1.8*k);
            }
        }

        // Dust puff counts are 60 for encaixa, 18 for estalo, 20 for rasga and none for debris,
        // each scaled by density.
        int npo = (int) Math.ceil((enc ? 60 : est ? 18 : ras ? 20 : 0) * dens);
        for (int j = 0; j < npo && nq < 120; j++) {
            AmMotor.Mulberry R = new AmMotor.Mulberry(sem + 5000 + j * 31L);
            double ida = idade - R.proximo() * 0.25;
            if (ida < 0 || ida > 3.2) continue;
            int bi = (int) Math.floor(R.proximo() * nt);
            p[0] = x.topos[bi*3]; p[1] = x.topos[bi*3+1]; p[2] = x.topos[bi*3+2];
            double bx = x.ref.m_123341_() + p[0], by = x.ref.m_123342_() + p[1], bz = x.ref.m_123343_() + p[2];
            if (est && R.proximo() < 0.5) { AmArena.poseEm(x, B, tau0, p, W); bx = W[0]; by = W[1]; bz = W[2]; }
            double dx = 0, dz = 0;
            if (disco) { dx = bx - Cw.f_82479_; dz = bz - Cw.f_82481_; double l = Math.max(1e-6, Math.hypot(dx, dz)); dx /= l; dz /= l; }
            // `u` eases from 0 toward 1. For encaixa at ida 1, u = 1 − e^−2.6 ≈ 0.93, so the puff
            // has nearly finished spreading.
            double u = 1.0 - Math.exp(-ida * (enc ? 2.6 : 1.8));
            double X = bx + dx * u * (enc ? 12 : 2), Y = by + 0.6 + u * (enc ? 2.2 : 3.5), Z = bz + dz * u * (enc ? 12 : 2);
            // Alpha ramps in over the first 1/6 unit and falls linearly to zero at 3.2, matching
            // the cutoff above.
            double al = Math.min(1, ida * 6) * Math.max(0, 1 - ida / 3.2);
            double tam = (enc ? 3.5 : 2.5) + u * (enc ? 8 : 6);
            double luzP = enc ? Math.exp(-ida * 2.2) : 0;
            // On discs the tint is purple, with an encaixa flash that decays as e^(−2.2·ida); off
            // disc it is a fixed dull grey.
            double lr = disco ? 0.10 + 0.45 * luzP : 0.075;
            double lg = disco ? 0.075 + 0.16 * luzP : 0.065;
            double lb = disco ? 0.14 + 0.75 * luzP : 0.090;
            double t2 = tam * (0.75 + R.proximo() * 0.6);
            double giro = R.proximo() * 6;
            int i = nq++ * 9;
            Q[i]=X; Q[i+1]=Y; Q[i+2]=Z; Q[i+3]=t2; Q[i+4]=lr; Q[i+5]=lg; Q[i+6]=lb; Q[i+7]=0.42*al; Q[i+8]=giro;
        }

        // Non-debris events also throw 26 sparks tinted with the piece colour. They fly out at
        // speed 6 to 12 along random upward-biased directions and fall as 4·t².
        if (!det) for (int j = 0; j < 26; j++) {
            AmMotor.Mulberry R = new AmMotor.Mulberry(sem + 9000 + j * 13L);
            double ida = idade - R.proximo() * 0.3;
            if (ida < 0 || ida > 1.4) continue;
            int bi = (int) Math.floor(R.proximo() * nt);
            double vx = R.proximo()-0.5, vy = R.proximo()*0.9+0.2, vz = R.proximo()-0.5, vl = Math.max(1e-6, Math.sqrt(vx*vx+vy*vy+vz*vz));
            double sp = 6 + R.proximo() * 6;
            double k = 1.0 - ida / 1.4;
            vx = vx / vl * sp; vy = vy / vl * sp; vz = vz / vl * sp;
            double bx = x.ref.m_123341_() + x.topos[bi*3], by = x.ref.m_123342_() + x.topos[bi*3+1], bz = x.ref.m_123343_() + x.topos[bi*3+2];
            faisca(bx + vx * ida, by + vy * ida - 4.0 * ida * ida, bz + vz * ida, 0.35 + 0.2 * k, c[0]*2.2*k, c[1]*2.2*k, c[2]*2.2*k);
        }
    }

    static void desenhar(Minecraft mc) {
        calcular();
        ShaderInstance s = AmArenaGl.PEDRA;
        if (np == 0 || s == null) return;
        double lbR = 0, lbG = 0, lbB = 0;
        // Bottom glow comes from loose disc pieces scaled by their lift. If several exist, the
        // last one iterated wins.
        for (AmArenaPeca x : AmArena.PECAS.values()) if (x.solta && x.P.disco()) {
            double k = AmMundo.ss(0, 1, x.pose.sobe() / 2.2);
            lbR = 0.90*k; lbG = 0.32*k; lbB = 1.90*k;
        }
        // Each face of `CAIXA` spans 24 floats: 4 vertices of 6, holding position then normal. The
        // first vertex's normal serves as the face normal.
        float[] G = AmMundoOpaco.CAIXA;
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        double[] Rm = new double[9];
        // Each rock becomes a box: rotated by its Euler angles, scaled per axis and shifted to be
        // relative to the camera.
        for (int k = 0; k < np; k++) {
            int i = k * 13;
            euler(P[i+3], P[i+4], P[i+5], Rm);
            double sx = P[i+6], sy = P[i+7], sz = P[i+8];
            double cx = P[i] - AmArena.camX, cy = P[i+1] - AmArena.camY, cz = P[i+2] - AmArena.camZ;
            double br = P[i+12];
            // Raising the grey channels to the power 2.2 converts them to linear values before
            // lighting.
            double ar = Math.pow(P[i+9], 2.2), ag = Math.pow(P[i+10], 2.2), ab = Math.pow(P[i+11], 2.2);
            for (int q = 0; q < G.length; q += 24) {
                // The normal is divided by the scale before rotation, which keeps it perpendicular
                // under non-uniform scaling. Only its vertical part is kept after normalising.
                double nx = G[q+3]/sx, ny = G[q+4]/sy, nz = G[q+5]/sz;
                double wx = Rm[0]*nx + Rm[1]*ny + Rm[2]*nz,
                       wy = Rm[3]*nx + Rm[4]*ny + Rm[5]*nz,
                       wz = Rm[6]*nx + Rm[7]*ny + Rm[8]*nz;
                double wl = Math.max(1e-6, Math.sqrt(wx*wx+wy*wy+wz*wz)); wy /= wl;
                // Upward faces get 0.6 to 1.0 of ambient light, and downward faces take more of
                // the glow from below.
                double luzC = 0.60 + 0.40 * Math.max(wy, 0);
                double luzB = (0.35 + 0.65 * Math.max(-wy, 0)) * br;
                double r = ar * (AmArenaGl.AMB[0]*luzC + lbR*luzB) + lbR*br*0.08;
                double g = ag * (AmArenaGl.AMB[1]*luzC + lbG*luzB) + lbG*br*0.08;
                double bb= ab * (AmArenaGl.AMB[2]*luzC + lbB*luzB) + lbB*br*0.08;
                AmPalcoRuido.tela(r, g, bb, 1.45, T);
                // UVs come from the two local coordinates off the face's dominant axis; for
                // example, an x-facing face uses z and y.
                int eixo = Math.abs(G[q+3]) > 0.5f ? 0 : (Math.abs(G[q+4]) > 0.5f ? 1 : 2);
                for (int v = 0; v < 4; v++) {
                    int o = q + v*6;
                    double lx = G[o]*sx, ly = G[o+1]*sy, lz = G[o+2]*sz;
                    float X = (float) (cx + Rm[0]*lx + Rm[1]*ly + Rm[2]*lz);
                    float Y = (float) (cy + Rm[3]*lx + Rm[4]*ly + Rm[5]*lz);
                    float Z = (float) (cz + Rm[6]*lx + Rm[7]*ly + Rm[8]*lz);
                    float u = eixo==0 ? G[o+2] : G[o], w = eixo==1 ? G[o+2] : G[o+1];
                    b.m_252986_(AmArena.VISTA, X, Y, Z).m_85950_(T[0], T[1], T[2], 1).m_7421_(u, w).m_5752_();
                }
            }
        }
        RenderSystem.setShader(() -> s); ChampionsBlend.prime(() -> s);
        // Rocks are opaque, so blending is turned off; culling is disabled for the draw and
        // re-enabled afterwards.
        RenderSystem.disableBlend(); RenderSystem.disableCull(); AmArena.prof(true, true);
        try (ScopedModelView sv = new ScopedModelView(new Matrix4f())) { BufferUploader.m_231202_(b.m_231175_()); }
        RenderSystem.enableCull();
    }

    /**
     * Fills a row-major rotation matrix equal to Rx(a)·Ry(b)·Rz(c).
     */
    static void euler(double a, double b, double c, double[] m) {
        double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b), cc = Math.cos(c), sc = Math.sin(c);
        m[0] = cb*cc;        m[1] = -cb*sc;        m[2] = sb;
        m[3] = ca*sc + sa*sb*cc; m[4] = ca*cc - sa*sb*sc; m[5] = -sa*cb;
        m[6] = sa*sc - ca*sb*cc; m[7] = sa*cc + ca*sb*sc; m[8] = ca*cb;
    }

    static void particulas(Minecraft mc) {
        calcular();
        if (nf == 0 && nq == 0) return;
        ColheitaDraw.quadro();
        // The layers are created lazily on first use and reused afterwards.
        if (L_FAISCA == null) {
            L_FAISCA = new AmMundoLote.Camada("arena.faisca", AmPalcoLote.BRILHO().rl(), true, 0);
            L_POEIRA = new AmMundoLote.Camada("arena.poeira", AmArena.poeira(), false, 0);
        }
        L_FAISCA.n = 0; L_POEIRA.n = 0;
        // The budget from `AmMundo.pedir` is spent on dust first, so sparks are the first to be
        // dropped when it runs short.
        int pode = AmMundo.pedir(nf + nq);
        int feitos = 0;
        for (int k = 0; k < nq && feitos < pode; k++, feitos++) {
            int i = k * 9;
            AmPalcoRuido.tela(Q[i+4], Q[i+5], Q[i+6], 1.45, T);
            // A sprite's half-extent is half its stored size, and the stored spin angle rotates
            // it.
            L_POEIRA.sprite((float)(Q[i]-AmArena.camX), (float)(Q[i+1]-AmArena.camY), (float)(Q[i+2]-AmArena.camZ),
                    (float) Q[i+3]*0.5f, (float) Q[i+3]*0.5f, (float) Q[i+8], 0,0,1,1, T[0], T[1], T[2], (float) Q[i+7]);
        }
        for (int k = 0; k < nf && feitos < pode; k++, feitos++) {
            int i = k * 7;
            AmMultidaoDesenho.luz(L_FAISCA, (float)(F[i]-AmArena.camX), (float)(F[i+1]-AmArena.camY), (float)(F[i+2]-AmArena.camZ),
                    (float) F[i+3], (float) F[i+3], 0, F[i+4], F[i+5], F[i+6], 1.0);
        }
        // Depth is tested but not written, so overlapping sprites do not hide one another. Both
        // flags are restored at the end.
        RenderSystem.enableDepthTest(); RenderSystem.depthFunc(515); RenderSystem.depthMask(false); RenderSystem.disableCull();
        try (ScopedModelView sv = new ScopedModelView(new Matrix4f())) {
            for (AmMundoLote.Camada c : new AmMundoLote.Camada[]{L_POEIRA, L_FAISCA}) {
                if (c.n < 4) continue;
                if (c.aditivo) ChampionsBlend.additive(GameRenderer::m_172820_);
                else ChampionsBlend.translucent(GameRenderer::m_172820_);
                RenderSystem.setShaderTexture(0, c.tex);
                BufferBuilder b = Tesselator.m_85913_().m_85915_();
                b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
                float[] f = c.v;
                // Each vertex in `c.v` spans 9 floats: position, UV, then RGBA. The count is
                // truncated to whole quads.
                for (int i = 0, k = 0; i < (c.n / 4) * 4; i++, k += 9)
                    b.m_252986_(ColheitaDraw.vista, f[k], f[k+1], f[k+2]).m_7421_(f[k+3], f[k+4])
                            .m_85950_(f[k+5], f[k+6], f[k+7], f[k+8]).m_5752_();
                BufferUploader.m_231202_(b.m_231175_());
                // The layer count is cleared after upload so the next frame starts empty.
                c.n = 0;
            }
        }
        RenderSystem.depthMask(true); RenderSystem.enableCull();
    }
}
