/*
 * Draws the king actor on the stage from a GeckoLib baked model, then records every bone's
 * model-space matrix and pivot position in stage coordinates. prepararModelo indexes the bones
 * once for each new model instance. desenhar stores the frame's pose (P, M, esc, clip, time,
 * brightness) in static fields. espelho, osso and olho then reuse that shared state. They return
 * nothing useful until desenhar has succeeded, because visivel is cleared at the start of every
 * desenhar call.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.eventoaovivo.cliente.EvAtoresRender;
import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/** O corpo do rei no palco: o modelo GeckoLib, com a pose calculada por osso.
 *  Guarda onde ficam os ossos-chave (cabeca, coracao, maos, peito) no palco. */
final class AmNoiteRei {
    private AmNoiteRei() {}

    static BakedGeoModel modelo;
    /**
     * Flattened bone list; a bone's position here is its index into mats and PIVO.
     */
    static GeoBone[] ossos = new GeoBone[0];
    /**
     * Identity map, so bones are matched by reference and not by equals.
     */
    static final Map<GeoBone, Integer> INDICE = new IdentityHashMap<>();
    static Matrix4f[] mats = new Matrix4f[0];
    /**
     * Indexes of the key bones, or -1 when the current model has no bone with that name.
     */
    static int iCabeca = -1, iCoracao = -1, iMaoE = -1, iMaoD = -1, iPeito = -1;
    /**
     * Slot k holds the index of bone "coroa_chama_k", or -1.
     */
    static final int[] iChama = new int[12];
    /**
     * olho reads entries 1 and 4 as the y bounds and entry 2 as the front z of the head box.
     */
    static float[] cabecaLim;
    /**
     * Set to false on entry to desenhar and to true only after the bones are computed.
     */
    static boolean visivel;
    static final double[] P = new double[3];
    /**
     * Row-major 3x3 rotation; palco multiplies a vector by it row by row.
     */
    static double[] M = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    static double esc = 1;
    static String clipe = "rei.respira";
    static String variante;
    static String modeloAtor = "rei";
    static double tl;
    static double brilho = 1;
    /** pivos (palco) do frame, 3 por osso. */
    static final double[] PIVO = new double[8 * 3 * 20];

    /**
     * Returns false when the cache lookup throws or has no model, and true when the model is
     * ready.
     */
    static boolean prepararModelo() {
        BakedGeoModel m;
        try {
            m = GeckoLibCache.getBakedModels().get(AmMundoRei.GEO);
        } catch (RuntimeException | LinkageError e) { return false; }
        if (m == null) return false;
        // Same instance as before, so the existing indexes are still valid.
        if (m == modelo) return true;
        modelo = m;
        List<GeoBone> l = new ArrayList<>();
        for (GeoBone b : m.topLevelBones()) AmMundoRei.juntar(b, l);
        ossos = l.toArray(new GeoBone[0]);
        INDICE.clear();
        mats = new Matrix4f[ossos.length];
        // Reset before the rescan so that a key bone missing from the new model does not keep a
        // stale index.
        iCabeca = iCoracao = iMaoE = iMaoD = iPeito = -1;
        for (int i = 0; i < 12; i++) iChama[i] = -1;
        for (int i = 0; i < ossos.length; i++) {
            INDICE.put(ossos[i], i);
            mats[i] = new Matrix4f();
            String n = ossos[i].getName();
            switch (n) {
                case "cabeca" -> iCabeca = i;
                case "coracao" -> iCoracao = i;
                case "rei_e_mao" -> iMaoE = i;
                case "rei_d_mao" -> iMaoD = i;
                case "peito" -> iPeito = i;
                default -> {
                    if (n.startsWith("coroa_chama_")) {
                        try {
                            // Strips the 12-character prefix, so "coroa_chama_7" fills iChama[7];
                            // suffixes that are not numbers or are out of range are ignored.
                            int k = Integer.parseInt(n.substring(12));
                            if (k >= 0 && k < 12) iChama[k] = i;
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
        }
        cabecaLim = iCabeca >= 0 ? AmMundoRei.limites(ossos[iCabeca]) : null;
        return true;
    }

    static boolean desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers, AmMotor.AtorS a, double[] desloca) {
        visivel = false;
        // Skips near-invisible or zero-scale actors, and skips drawing when bit 2 of the audit
        // flags is set.
        if (a == null || a.vis <= 0.02 || a.esc <= 0.00001 || (AmNoite.auditDesligar & 2) != 0) return false;
        if (!prepararModelo()) return false;
        double[] p = q.doShow(a.pos);
        if (desloca != null) { p[0] += desloca[0]; p[1] += desloca[1]; p[2] += desloca[2]; }
        P[0] = p[0]; P[1] = p[1]; P[2] = p[2];
        M = AmPalcoQuadro.rotAtor(a.yaw, a.pitch, a.rolo);
        esc = a.esc;
        clipe = a.clipe == null ? "rei.respira" : a.clipe;
        // Without a clip, the default breathing clip follows the state's tau, or q.t when there is
        // no state.
        tl = a.clipe == null ? (q.est == null ? q.t : q.est.tau) : a.tl;
        variante = a.variante;
        modeloAtor = a.modelo == null ? "rei" : a.modelo;
        // Brightness is scaled by visibility capped at 1, so vis 0.5 with brilho 2 gives 1.0.
        brilho = a.brilho * Math.min(1, a.vis);
        /* escondem-se os ossos das chamas da coroa que nao estao acesas */
        List<GeoBone> esc0 = esconderVelas(q);
        try {
            RenderSystem.depthMask(true);
            q.modelo(buffers, "am_noite_rei", a.modelo == null ? "rei" : a.modelo, variante, clipe, tl,
                P[0], P[1], P[2], M, esc, brilho);
            // Ends the batch so the king is drawn before the bone matrices are read.
            buffers.m_109911_();
            calcularOssos();
            visivel = true;
        } finally {
            // Restores the hidden flame bones even if drawing throws, because the cached model is
            // shared.
            for (GeoBone b : esc0) b.setHidden(false);
        }
        return true;
    }

    /** Esconde os ossos das chamas alem das velas acesas pela curva "rei.coroa".
     *  Devolve os ossos escondidos, pra voltarem intactos. */
    static List<GeoBone> esconderVelas(AmPalcoQuadro q) {
        List<GeoBone> l = new ArrayList<>();
        // The small epsilon makes a curve value of 2.9996 count as 3. With 5 flames lit, flames 5
        // to 11 are hidden; a negative value hides all 12 and a value of 12 or more hides none.
        int acesas = (int) Math.floor(q.curva("rei.coroa", 12) + 1.0e-3);
        for (int k = Math.max(0, acesas); k < 12; k++) {
            int i = iChama[k];
            // Only bones that were visible are recorded, so the restore does not reveal bones that
            // were hidden elsewhere.
            if (i >= 0 && !ossos[i].isHidden()) {
                ossos[i].setHidden(true);
                l.add(ossos[i]);
            }
        }
        return l;
    }

    /** desenha o reflexo do rei, espelhado no plano de altura yPlano. */
    static void espelho(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers, double yPlano) {
        if (!visivel) return;
        double yRel = q.origemMundo[1] + yPlano - q.camMundo[1];
        double[] r = new double[3];
        q.relMundo(P[0], P[1], P[2], r);
        PoseStack ps = new PoseStack();
        // Translating by 2*yRel and then flipping y sends height y to 2*yRel - y; with yRel = -2,
        // y = -1 maps to -3, one unit below the plane.
        ps.m_85850_().m_252922_().set(q.vista)
            .translate(0, (float) (2 * yRel), 0)
            .scale(1, -1, 1);
        // The normal matrix gets the same flip so that lighting matches the mirrored geometry.
        ps.m_85850_().m_252943_().set(new Matrix3f(q.vista)).scale(1, -1, 1);
        ps.m_85837_(r[0], r[1], r[2]);
        List<GeoBone> esc0 = esconderVelas(q);
        try {
            // The position is zero because the PoseStack already holds the camera-relative offset
            // r.
            EvAtores.Inst inst = new EvAtores.Inst("am_noite_rei_espelho", modeloAtor, variante, clipe, tl,
                new double[] {0, 0, 0}, q.rotMundo(M), new double[] {esc, esc, esc}, Math.max(0.0, brilho),
                "palco", "evento", false, null);
            EvAtoresRender.desenharAvulso(ps, buffers, inst);
            buffers.m_109911_();
        } finally {
            for (GeoBone b : esc0) b.setHidden(false);
        }
    }

    /** percorre a hierarquia do modelo guardando a matriz de cada osso. */
    static void calcularOssos() {
        Matrix4f id = new Matrix4f();
        for (GeoBone b : modelo.topLevelBones()) calcular(b, id);
    }
    /**
     * Scratch vector overwritten by each calcular and olho call.
     */
    private static final Vector3f V = new Vector3f();
    static void calcular(GeoBone b, Matrix4f pai) {
        Integer ii = INDICE.get(b);
        // An unindexed bone is skipped together with all of its children.
        if (ii == null) return;
        int i = ii;
        Matrix4f m = mats[i].set(pai);
        // Bone values are in pixels; dividing by 16 gives model units.
        float px = b.getPivotX() / 16f, py = b.getPivotY() / 16f, pz = b.getPivotZ() / 16f;
        // Only the X position is negated.
        m.translate(-b.getPosX() / 16f, b.getPosY() / 16f, b.getPosZ() / 16f).translate(px, py, pz);
        if (b.getRotZ() != 0) m.rotateZ(b.getRotZ());
        if (b.getRotY() != 0) m.rotateY(b.getRotY());
        if (b.getRotX() != 0) m.rotateX(b.getRotX());
        // Scaling and then translating back by the pivot makes the rotation and scale act around
        // the pivot.
        m.scale(b.getScaleX(), b.getScaleY(), b.getScaleZ()).translate(-px, -py, -pz);
        // PIVO has room for 160 bones; bones beyond that get a matrix but no pivot.
        if (i < PIVO.length / 3) {
            m.transformPosition(V.set(px, py, pz));
            palco(V.x, V.y, V.z, PIVO, i * 3);
        }
        // Children receive mats[i] itself as their parent matrix.
        for (GeoBone f : b.getChildBones()) calcular(f, m);
    }
    /** ponto do modelo -> coordenadas do palco. */
    static void palco(double x, double y, double z, double[] out, int o) {
        // The factor 16*esc undoes the /16 and applies the actor scale, so x = 1 with esc 0.5 and
        // identity M gives P[0] + 8.
        double k = 16 * esc;
        out[o] = P[0] + (M[0] * x + M[1] * y + M[2] * z) * k;
        out[o + 1] = P[1] + (M[3] * x + M[4] * y + M[5] * z) * k;
        out[o + 2] = P[2] + (M[6] * x + M[7] * y + M[8] * z) * k;
    }
    /** direcao no modelo -> direcao no palco, ja normalizada. */
    static void dirPalco(double x, double y, double z, double[] out) {
        double a = M[0] * x + M[1] * y + M[2] * z;
        double b = M[3] * x + M[4] * y + M[5] * z;
        double c = M[6] * x + M[7] * y + M[8] * z;
        double l = Math.sqrt(a * a + b * b + c * c);
        // A zero-length direction yields (0,0,0) instead of NaN.
        if (l < 1.0e-9) l = 1;
        out[0] = a / l; out[1] = b / l; out[2] = c / l;
    }
    /** osso nomeado (cabeca, coracao, rei_e_mao, rei_d_mao, peito) no palco;
     *  false se sumido. */
    static boolean osso(String nome, double[] out) {
        if (!visivel) return false;
        int i = switch (nome) {
            case "cabeca" -> iCabeca;
            case "coracao" -> iCoracao;
            case "rei_e_mao" -> iMaoE;
            case "rei_d_mao" -> iMaoD;
            case "peito" -> iPeito;
            default -> -1;
        };
        // Rejects unknown names and bones past the PIVO capacity.
        if (i < 0 || i >= PIVO.length / 3) return false;
        out[0] = PIVO[i * 3];
        out[1] = PIVO[i * 3 + 1];
        out[2] = PIVO[i * 3 + 2];
        return true;
    }
    /** olho do rei: posicao no palco + frente e cima, a partir do osso da cabeca. */
    static boolean olho(double[] px, double[] c, double[] n, double[] up) {
        if (!visivel || iCabeca < 0) return false;
        Matrix4f m = mats[iCabeca];
        /* o olho fica no plano da frente da cabeca, com a altura presa a caixa do osso */
        float zf = cabecaLim != null ? cabecaLim[2] - 0.06f : (float) (px[2] / 16.0);
        float yy = (float) (px[1] / 16.0);
        // Keeps the eye height inside the head box.
        if (cabecaLim != null) yy = Math.max(cabecaLim[1], Math.min(cabecaLim[4], yy));
        m.transformPosition(V.set((float) (px[0] / 16.0), yy, zf));
        palco(V.x, V.y, V.z, c, 0);
        // Forward is the bone's -Z axis and up is its +Y axis; both are carried through M and
        // normalized.
        Vector3f f = m.transformDirection(new Vector3f(0, 0, -1));
        Vector3f u = m.transformDirection(new Vector3f(0, 1, 0));
        dirPalco(f.x, f.y, f.z, n);
        dirPalco(u.x, u.y, u.z, up);
        return true;
    }
}
