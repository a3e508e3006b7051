package com.dragonminez.champions.client.aura;

import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.renderer.MultiBufferSource;

import org.lwjgl.opengl.GL11;

/**
 * Lote dos quads de aura do corpo, compartilhado entre as entidades do mundo.
 */
public final class AuraCorpoLote {

    /**
     * Only one batch is open at a time: fonte is non-null exactly while the stencil writes set up
     * in entrar are active.
     */
    private static MultiBufferSource.BufferSource fonte;
    private static boolean nasEntidades;

    private AuraCorpoLote() {}

    /** Marca o inicio do bloco de entidades. */
    public static void comecarMundo() {
        nasEntidades = true;
    }

    /** Fim do bloco de entidades: fecha o lote aberto. */
    public static void fimDasEntidades() {
        // The batch is closed before the flag drops, so nothing stays open once the entity block
        // ends.
        fechar();
        nasEntidades = false;
    }

    /** Ha um lote aberto agora? */
    public static boolean aberto() {
        return fonte != null;
    }

    /** O corpo pode entrar no lote com este buffer? */
    public static boolean vale(MultiBufferSource fonteDoCorpo) {
        // entrar casts to BufferSource, so only that type passes; shadow passes never join the
        // batch.
        return AuraOtim.corpo && nasEntidades
                && fonteDoCorpo instanceof MultiBufferSource.BufferSource
                && !IrisCompat.isRenderingShadowPass();
    }

    /** Abre o lote no buffer dado, fechando o anterior se for outro. */
    public static void entrar(MultiBufferSource fonteDoCorpo) {
        var bs = (MultiBufferSource.BufferSource) fonteDoCorpo;
        // The same buffer again means the batch is already open, so the flush and stencil setup
        // are not repeated for each body.
        if (fonte == bs) {
            return;
        }

        // A different buffer first closes the previous batch, which also flushes SOMBRAS.
        fechar();

        // Called before the stencil is enabled, so what the buffer already holds is not marked
        // with 1.
        bs.m_109911_();

        fonte = bs;

        // Stencil: grava 1 em cada pixel desenhado enquanto o lote estiver aberto.
        GL11.glEnable(GL11.GL_STENCIL_TEST);
        RenderSystem.stencilMask(0xFF);
        RenderSystem.stencilFunc(GL11.GL_ALWAYS, 1, 0xFF);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
    }

    /*
     * Sombras desenhadas com o lote aberto vao para um buffer proprio,
     * descarregado depois do lote ao fechar.
     */
    private static final MultiBufferSource.BufferSource SOMBRAS =
            MultiBufferSource.m_109898_(new BufferBuilder(4096));

    /** Buffer para sombras: o proprio enquanto o lote esta aberto, senao o original. */
    public static MultiBufferSource fonteDaSombra(MultiBufferSource original) {
        return fonte != null ? SOMBRAS : original;
    }

    /** Descarrega o lote, desliga o stencil e descarrega as sombras. */
    public static void fechar() {
        var bs = fonte;
        if (bs == null) {
            return;
        }
        // Cleared before the flush, so aberto() reads false and a repeated fechar returns at once,
        // even if the flush throws.
        fonte = null;
        try {
            bs.m_109911_();
        } finally {
            // Runs even when the flush throws, so the stencil is never left enabled.
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            RenderSystem.stencilMask(0x00);
        }
        // Flushed after the stencil is off and its mask is 0, so the shadows leave no marks.
        SOMBRAS.m_109911_();
    }
}
