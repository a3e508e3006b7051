package com.dragonminez.champions.ceusala.comum;

import com.dragonminez.champions.arenas.comum.ArenasGrade;

/**
 * Tracks a sky profile's fade in and out and the crossfade when its target changes, and passo
 * steps it once per frame. k is visibility, rising over tEntrar and falling over tSair. u runs
 * from de to para over tMisturar, and atual blends the two using a smoothstep of u. Targets are
 * told apart by their revision string, not by object.
 */
public final class CeuSalaTransicao {
    private CeuSalaPerfil de, para; private String deRev, paraRev; private float u = 1f, k = 0f;

    public void cortar() { de = null; para = null; deRev = null; paraRev = null; u = 1f; k = 0f; }

    /**
     * dt is forced into 0 to 0.25, so one long pause advances at most a quarter second. A null
     * alvo fades out and clears all state once k reaches 0.
     */
    public void passo(CeuSalaPerfil alvo, String revAlvo, float dt, boolean longe, float tEntrar, float tSair, float tMisturar) {
        if (!Float.isFinite(dt) || dt < 0f) dt = 0f;
        dt = Math.min(0.25f, dt);
        if (alvo == null) { k = tSair <= 0f ? 0f : Math.max(0f, k - dt / tSair); andarMistura(dt, tMisturar); if (k <= 0f) cortar(); return; }
        String rev = revAlvo == null ? "" : revAlvo;
        if (para == null) { para = alvo; paraRev = rev; de = null; deRev = null; u = 1f; }
        else if (!rev.equals(paraRev)) {
            // Snaps without a crossfade when the sky is barely visible, when longe is set or when
            // there is no mix time.
            if (k <= 0.001f || longe || tMisturar <= 0f) { para = alvo; paraRev = rev; de = null; deRev = null; u = 1f; }
            else {
                // Past halfway, the old target becomes the source; before halfway, the earlier
                // source is kept.
                if (de == null || u >= 0.5f) { de = para; deRev = paraRev; }
                para = alvo; paraRev = rev; u = 0f;
                // Switching back to the source's revision drops the crossfade.
                if (rev.equals(deRev)) { de = null; deRev = null; u = 1f; }
            }
        }
        andarMistura(dt, tMisturar);
        k = (longe || tEntrar <= 0f) ? 1f : Math.min(1f, k + dt / tEntrar);
    }

    private void andarMistura(float dt, float tMisturar) {
        if (de == null) { u = 1f; return; }
        u = tMisturar <= 0f ? 1f : Math.min(1f, u + dt / tMisturar);
        if (u >= 1f) { de = null; deRev = null; }
    }

    public boolean visivel() { return para != null && k > 0.001f; }
    public float k() { return k; } public float kSuave() { return suave(k); }
    public float u() { return u; } public float uSuave() { return suave(u); }
    public CeuSalaPerfil de() { return de; } public CeuSalaPerfil para() { return para; }
    public String deRev() { return deRev; } public String paraRev() { return paraRev; }

    public CeuSalaPerfil atual() {
        if (para == null) return null;
        return de == null ? para : CeuSalaPerfil.mix(de, para, uSuave());
    }

    /**
     * Smoothstep clamped to 0 to 1: an input of 0.25 gives 0.15625, and 0.5 gives 0.5.
     */
    static float suave(float x) { float c = Math.max(0f, Math.min(1f, x)); return c * c * (3f - 2f * c); }

    public static boolean dentro(String gradeRev, int vaga, String rev, double x, double z) {
        return gradeRev != null && vaga >= 0 && gradeRev.equals(rev)
            && ArenasGrade.vagaDe(x, z) == vaga;
    }
}
