/*
 * Wraps render types so the shader fog starts no nearer than 120 and ends no nearer than 520 while
 * the wrapped type draws, then puts the fog back. tipo caches one wrapper per original, keyed by
 * identity. Each wrapper's setup runs the base setup and then empurrar, and its clear runs voltar
 * and then the base clear.
 */
package com.dragonminez.champions.bossfight.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;

/**
 * Embrulha o tipo de desenho original num que afasta a nevoa do shader enquanto desenha e a
 * restaura depois.
 */
public final class BossSemNevoa {
    public static final float PERTO = 120f;
    public static final float LONGE = 520f;

    private BossSemNevoa() {
    }

    private static final boolean LIGADA = !"false".equals(
            System.getProperty("dragonminez.champions.bosses.nevoaPropria"));
    private static final Map<RenderType, RenderType> TIPOS = new IdentityHashMap<>();
    // So o primeiro empurrao guarda a nevoa anterior; so o ultimo a devolve.
    private static float salaIni, salaFim;
    private static int fundo;

    /**
     * This never pulls fog closer: a start of 80 becomes 120, while 200 stays 200.
     */
    public static float inicio(float atual) {
        return Math.max(atual, PERTO);
    }

    public static float fim(float atual) {
        return Math.max(atual, LONGE);
    }

    public static RenderType tipo(RenderType original) {
        if (!LIGADA || original == null) return original;
        RenderType tipo = TIPOS.get(original);
        if (tipo == null) {
            // Translucency is decided by substrings of the original type's string form.
            boolean translucido = String.valueOf(original).contains("translucent")
                    || String.valueOf(original).contains("glowing")
                    || String.valueOf(original).contains("eyes");
            // The map only grows, so its size gives each wrapper a distinct name.
            tipo = new Tipo("dragonminez_boss_sem_nevoa_" + TIPOS.size(), original, translucido);
            TIPOS.put(original, tipo);
        }
        return tipo;
    }

    private static void empurrar() {
        // This is a nesting counter, so only the outermost push saves the room's fog.
        if (fundo++ > 0) return;
        salaIni = RenderSystem.getShaderFogStart();
        salaFim = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(inicio(salaIni));
        RenderSystem.setShaderFogEnd(fim(salaFim));
    }

    private static void voltar() {
        // A voltar without a matching empurrar is ignored, so the counter never goes below zero.
        if (fundo <= 0) return;
        if (--fundo > 0) return;
        RenderSystem.setShaderFogStart(salaIni);
        RenderSystem.setShaderFogEnd(salaFim);
    }

    private static final class Tipo extends RenderType {
        Tipo(String nome, RenderType base, boolean translucido) {
            super(nome, base.m_110508_(), base.m_173186_(), base.m_110507_(), base.m_110405_(),
                    translucido, () -> {
                base.m_110185_();
                BossSemNevoa.empurrar();
            }, () -> {
                BossSemNevoa.voltar();
                base.m_110188_();
            });
        }
    }
}
