/*
 * Draws the hall plaque on the world face of its anchor block, using the client's hall state. It
 * rebuilds the `QuadroLayout.Placa` only when the face size changes. It then poses, lights and
 * paints inside a pushed pose entry.
 */
package com.dragonminez.champions.torneio.cliente.mundo;

import com.dragonminez.champions.torneio.blocos.PlacaHallEntidade;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.desenho.PincelMundo;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.mojang.blaze3d.vertex.PoseStack;

import java.time.ZoneId;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PlacaHallRenderer implements BlockEntityRenderer<PlacaHallEntidade> {

    private final Font font;
    /**
     * Cached layout, reused across frames while the face size in units stays the same.
     */
    private QuadroLayout.Placa layout;

    public PlacaHallRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.m_173586_();
    }

    @Override
    public void m_6922_(PlacaHallEntidade be, float parcial, PoseStack ps, MultiBufferSource buf,
                        int luz, int overlay) {
        // Only the anchor block of the plaque draws, so a multi-block face is painted once.
        if (!be.ancora()) return;

        int[] tela = FaceBloco.tela(be);
        if (layout == null || layout.W != tela[0] || layout.H != tela[1]) {
            layout = QuadroLayout.placa(tela[0], tela[1]);
        }

        // The pose push is matched by the pop in `finally`, so an exception while painting still
        // leaves the shared stack balanced.
        ps.m_85836_();
        try {
            FaceBloco.pose(ps, be);
            // Light is sampled for a 2×2 face, which puts the middle sample 1 block sideways and 1
            // block up.
            int l = FaceBloco.luz(be.m_58904_(), be.m_58899_(), be.frente(), 2, 2);
            PincelMundo p = new PincelMundo(ps, buf, font, l, System.currentTimeMillis());
            QuadroPintor.placa(p, TextosMc.INSTANCIA, layout, TorneioClienteEstado.hall(),
                    ZoneId.systemDefault());
        } finally {
            ps.m_85849_();
        }
    }

    @Override
    public int m_142163_() {
        // Shares the bracket board's view distance of 48.
        return QuadroChavesRenderer.DISTANCIA;
    }
}
