/*
 * Records, per GeckoLib bone, the rotation or scale this code last wrote and the value it
 * replaced, so a form offset can be re-applied every frame without adding up and can later be
 * undone. Per-frame callers are expected to call comecarQuadro, then the rotation or scale
 * writers, then antesDoAditivo before other additive changes, and fimDoQuadro at the end. Each
 * mark step snapshots the touched bones so the next frame can tell an animation's fresh value from
 * a leftover written earlier. All state is static and shared.
 */
package com.dragonminez.champions.forms.body;

import com.google.common.collect.MapMaker;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public final class FormBoneMemory {
    /**
     * Offsets into each bone's 12-float record: the value written, the value it replaced, a
     * snapshot before additive changes, and a snapshot at frame end, three axes each.
     */
    private static final int ESCRITO = 0;
    private static final int BASE = 3;
    private static final int ANTES = 6;
    private static final int FIM = 9;
    private static final int TAMANHO = 12;

    private FormBoneMemory() {
    }

    /**
     * Guava weak keys compare bones by identity and let records of discarded bones be dropped.
     */
    private static final Map<CoreGeoBone, float[]> ROT = new MapMaker().weakKeys().makeMap();
    private static final Map<CoreGeoBone, float[]> ESC = new MapMaker().weakKeys().makeMap();
    /**
     * Bones written since the last frame start; only these get snapshots.
     */
    private static final Set<CoreGeoBone> TOCADOS = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * All-NaN target meaning every axis keeps its base.
     */
    private static final float[] NENHUMA = {Float.NaN, Float.NaN, Float.NaN};

    /**
     * Offsets are added to the base, not to the bone's current value. A bone animated to 0.5 with
     * dx 0.2 shows 0.7 on every frame while the animation leaves it alone. A zero offset restores
     * the base and forgets the bone.
     */
    public static void rotacao(CoreGeoBone b, float dx, float dy, float dz) {
        if (b == null) {
            return;
        }
        if (dx == 0f && dy == 0f && dz == 0f) {
            neutro(ROT, b, true);
            return;
        }
        float[] base = base(ROT.get(b), b.getRotX(), b.getRotY(), b.getRotZ());
        gravar(ROT, b, base[0] + dx, base[1] + dy, base[2] + dz, base, true);
    }

    /**
     * Sets an absolute rotation. A NaN axis keeps its base.
     */
    public static void rotacaoAbsoluta(CoreGeoBone b, float x, float y, float z) {
        rotacaoMisturada(b, NENHUMA, new float[]{x, y, z}, 1f);
    }

    /**
     * Per axis, blends from de to para by k, where NaN stands for the base. With de NaN, para 1.0,
     * base 0.2 and k 0.5 the result is 0.6. When every axis would end at its base, the bone is
     * restored instead.
     */
    public static void rotacaoMisturada(CoreGeoBone b, float[] de, float[] para, float k) {
        if (b == null) {
            return;
        }
        if (nenhuma(para) && (k >= 1f || nenhuma(de))) {
            neutro(ROT, b, true);
            return;
        }
        float[] base = base(ROT.get(b), b.getRotX(), b.getRotY(), b.getRotZ());
        gravar(ROT, b, mistura(de[0], para[0], base[0], k), mistura(de[1], para[1], base[1], k),
                mistura(de[2], para[2], base[2], k), base, true);
    }

    /**
     * Factors multiply the base scale, so fx 2 on a base of 1.5 gives 3. A factor of 1 on all
     * three axes restores the base.
     */
    public static void escala(CoreGeoBone b, float fx, float fy, float fz) {
        if (b == null) {
            return;
        }
        if (fx == 1f && fy == 1f && fz == 1f) {
            neutro(ESC, b, false);
            return;
        }
        float[] base = base(ESC.get(b), b.getScaleX(), b.getScaleY(), b.getScaleZ());
        gravar(ESC, b, base[0] * fx, base[1] * fy, base[2] * fz, base, false);
    }

    public static void comecarQuadro() {
        TOCADOS.clear();
    }

    /**
     * Must run after this frame's writes, so the snapshot holds the written values before other
     * code adds on top.
     */
    public static void antesDoAditivo() {
        marcar(ANTES);
    }

    /**
     * Clearing after the snapshot means the next frame starts with no touched bones.
     */
    public static void fimDoQuadro() {
        marcar(FIM);
        TOCADOS.clear();
    }

    private static void marcar(int onde) {
        for (CoreGeoBone b : TOCADOS) {
            float[] r = ROT.get(b);
            if (r != null) {
                marcar(r, onde, b.getRotX(), b.getRotY(), b.getRotZ());
            }
            float[] s = ESC.get(b);
            if (s != null) {
                marcar(s, onde, b.getScaleX(), b.getScaleY(), b.getScaleZ());
            }
        }
    }

    /**
     * If no pre-additive snapshot was taken, whether because antesDoAditivo was skipped or because
     * the bone was written after it, the end value stands in for it.
     */
    private static void marcar(float[] m, int onde, float x, float y, float z) {
        m[onde] = x;
        m[onde + 1] = y;
        m[onde + 2] = z;
        if (onde == FIM && Float.isNaN(m[ANTES])) {
            m[ANTES] = x;
            m[ANTES + 1] = y;
            m[ANTES + 2] = z;
        }
    }

    /**
     * An untracked bone's current values are its base.
     */
    private static float[] base(float[] m, float cx, float cy, float cz) {
        if (m == null) {
            return new float[]{cx, cy, cz};
        }
        return new float[]{eixo(m, 0, cx), eixo(m, 1, cy), eixo(m, 2, cz)};
    }

    /**
     * Exact float equality decides the case. A value still equal to the written one is a leftover,
     * so the stored base is returned. A value equal to the frame-end snapshot means additive code
     * ran on top, so it unwinds to the pre-additive value, or to the base if that value was the
     * written one. Any other value is new from the animation and becomes the base.
     */
    private static float eixo(float[] m, int i, float atual) {
        if (atual == m[ESCRITO + i]) {
            return m[BASE + i];
        }
        if (atual == m[FIM + i]) {
            float antes = m[ANTES + i];
            return antes == m[ESCRITO + i] ? m[BASE + i] : antes;
        }
        return atual;
    }

    /**
     * k is clamped, so values at or beyond 0 or 1 return the endpoints exactly.
     */
    private static float mistura(float de, float para, float base, float k) {
        float a = Float.isNaN(de) ? base : de;
        float c = Float.isNaN(para) ? base : para;
        return k >= 1f ? c : k <= 0f ? a : a + (c - a) * k;
    }

    private static boolean nenhuma(float[] v) {
        return Float.isNaN(v[0]) && Float.isNaN(v[1]) && Float.isNaN(v[2]);
    }

    /**
     * Only axes still showing a value from this code are set back. Axes that an animation has
     * since overwritten are left alone.
     */
    private static void neutro(Map<CoreGeoBone, float[]> mapa, CoreGeoBone b, boolean rot) {
        float[] m = mapa.remove(b);
        if (m == null) {
            return;
        }
        if (rot) {
            float x = b.getRotX();
            float y = b.getRotY();
            float z = b.getRotZ();
            float bx = eixo(m, 0, x);
            float by = eixo(m, 1, y);
            float bz = eixo(m, 2, z);
            if (bx != x) b.setRotX(bx);
            if (by != y) b.setRotY(by);
            if (bz != z) b.setRotZ(bz);
        } else {
            float x = b.getScaleX();
            float y = b.getScaleY();
            float z = b.getScaleZ();
            float bx = eixo(m, 0, x);
            float by = eixo(m, 1, y);
            float bz = eixo(m, 2, z);
            if (bx != x) b.setScaleX(bx);
            if (by != y) b.setScaleY(by);
            if (bz != z) b.setScaleZ(bz);
        }
    }

    private static void gravar(Map<CoreGeoBone, float[]> mapa, CoreGeoBone b, float nx, float ny, float nz,
                               float[] base, boolean rot) {
        if (rot) {
            b.setRotX(nx);
            b.setRotY(ny);
            b.setRotZ(nz);
        } else {
            b.setScaleX(nx);
            b.setScaleY(ny);
            b.setScaleZ(nz);
        }
        float[] m = mapa.get(b);
        if (m == null) {
            mapa.put(b, m = new float[TAMANHO]);
        }
        // The bone's own values are read back after setting, so the later equality checks in eixo
        // compare against what the getters actually return.
        m[ESCRITO] = rot ? b.getRotX() : b.getScaleX();
        m[ESCRITO + 1] = rot ? b.getRotY() : b.getScaleY();
        m[ESCRITO + 2] = rot ? b.getRotZ() : b.getScaleZ();
        m[BASE] = base[0];
        m[BASE + 1] = base[1];
        m[BASE + 2] = base[2];
        // A fresh write invalidates both snapshots, so they are set to NaN until the next marks.
        Arrays.fill(m, 6, TAMANHO, Float.NaN);
        TOCADOS.add(b);
    }

    public static void limpar() {
        ROT.clear();
        ESC.clear();
        TOCADOS.clear();
    }

    static int ativos() {
        return ROT.size() + ESC.size();
    }
}
