/*
 * Optional fog diagnostics for Vigilia render types, switched on only by a system property. tipo
 * swaps each real render type for one cached wrapper whose setup and clear also count calls and
 * record the fog start and end in effect. resumo reports those figures per label and resets the
 * counters.
 */
package com.dragonminez.champions.bosses.vigilia.cliente;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;

final class VigiliaDiagNevoa {

    private VigiliaDiagNevoa() {}

    /**
     * Read once at class load, so changing the property later has no effect.
     */
    static final boolean LIGADO = Boolean.getBoolean("dragonminez.vigilia.diagNevoa");

    /**
     * Identity-keyed so each distinct RenderType instance gets exactly one wrapper; the map size
     * numbers the wrapper names.
     */
    private static final Map<RenderType, RenderType> TIPOS = new IdentityHashMap<>();

    private static final String[] ROTULOS = {"corpo", "asa", "alfa", "brilho"};
    private static final int[] SETUPS = new int[ROTULOS.length];
    private static final int[] CLEARS = new int[ROTULOS.length];
    private static final float[] INI = new float[ROTULOS.length];
    private static final float[] FIM = new float[ROTULOS.length];

    /**
     * Unknown labels fall back to slot 0, so their counts merge into "corpo".
     */
    private static int indice(String rotulo) {
        for (int i = 0; i < ROTULOS.length; i++) {
            if (ROTULOS[i].equals(rotulo)) return i;
        }
        return 0;
    }

    static RenderType tipo(String rotulo, RenderType real) {
        // When disabled, or given null, the real type is returned unchanged.
        if (!LIGADO || real == null) return real;
        RenderType t = TIPOS.get(real);
        if (t == null) {
            t = new Tipo("dragonminez_vigilia_diag_" + TIPOS.size(), real, indice(rotulo));
            TIPOS.put(real, t);
        }
        return t;
    }

    /**
     * Setup and clear counts are reset on each call, but the last fog range is kept until the next
     * setup.
     */
    static String resumo() {
        if (!LIGADO) return "";
        StringBuilder s = new StringBuilder("nevoa");
        for (int i = 0; i < ROTULOS.length; i++) {
            s.append(' ').append(ROTULOS[i]).append('=')
                    .append(SETUPS[i]).append('/').append(CLEARS[i])
                    .append(" (").append(INI[i]).append("..").append(FIM[i]).append(')');
            SETUPS[i] = 0;
            CLEARS[i] = 0;
        }
        return s.toString();
    }

    // wraps a render type to count setup/clear calls and record the fog range in effect
    private static final class Tipo extends RenderType {
        Tipo(String nome, RenderType real, int indice) {
            // Copies the wrapped type's settings, turning on sorting only for the "alfa" slot
            // (index 2).
            super(nome, real.m_110508_(), real.m_173186_(), real.m_110507_(), real.m_110405_(),
                    indice == 2,
                    () -> {
                        // Delegates first, so the fog values read next are the ones in effect
                        // after the real setup.
                        real.m_110185_();
                        SETUPS[indice]++;
                        INI[indice] = RenderSystem.getShaderFogStart();
                        FIM[indice] = RenderSystem.getShaderFogEnd();
                    },
                    () -> {
                        CLEARS[indice]++;
                        real.m_110188_();
                    });
        }
    }
}
