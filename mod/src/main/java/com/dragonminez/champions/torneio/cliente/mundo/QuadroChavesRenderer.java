/*
 * Renders the tournament bracket board on its anchor block's face. Each frame it reads the
 * client's current bracket view and rebuilds a `ChaveIndice` only when that view object changes.
 * It recomputes the `QuadroLayout` when the index, the face size or, for paginated layouts, the
 * 6-second page slot changes. It then paints with `QuadroPintor` using the server's clock. Text
 * widths for layout come from the Minecraft font after `ChampionsMenuTheme.clean`.
 */
package com.dragonminez.champions.torneio.cliente.mundo;

import com.dragonminez.champions.torneio.blocos.QuadroChavesEntidade;
import com.dragonminez.champions.torneio.cliente.ChaveIndice;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.desenho.PincelMundo;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.champions.torneio.comum.ChaveVista;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class QuadroChavesRenderer implements BlockEntityRenderer<QuadroChavesEntidade> {

    /**
     * Render distance returned here and by the hall plaque renderer.
     */
    public static final int DISTANCIA = 48;

    private final Font font;

    /**
     * Last view seen, compared by identity, so a new but equal view object still rebuilds the
     * index.
     */
    private ChaveVista visto;
    private ChaveIndice indice;

    private QuadroLayout.Quadro layout;
    private ChaveIndice indiceLayout;
    private int wLayout, hLayout;
    /**
     * Starts at -1 so the first comparison never matches a real page slot.
     */
    private long paginaLayout = -1;

    public QuadroChavesRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.m_173586_();
    }

    @Override
    public void m_6922_(QuadroChavesEntidade be, float parcial, PoseStack ps, MultiBufferSource buf,
                        int luz, int overlay) {
        if (!be.ancora()) return;

        ChaveVista v = TorneioClienteEstado.quadro();
        if (v != visto) {
            visto = v;
            indice = v == null ? null : new ChaveIndice(v);
        }

        int[] tela = FaceBloco.tela(be);
        long agora = System.currentTimeMillis();
        // Page slot from local time; for example, at 20000 ms it is slot 3.
        long pagina = agora / QuadroLayout.PAGINA_MS;
        // A page change forces a rebuild only when the current layout has more than one page, so
        // single-page boards are not recomputed every 6 seconds.
        boolean paginado = layout != null && layout.paginas > 1;
        if (layout == null || indiceLayout != indice
                || tela[0] != wLayout || tela[1] != hLayout
                || (paginado && pagina != paginaLayout)) {
            // The width measurer returns 0 for null or empty strings and otherwise the font width
            // of the cleaned text.
            layout = QuadroLayout.quadroPara(tela[0], tela[1], indice,
                    s -> (s == null || s.isEmpty()) ? 0
                            : font.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(s))),
                    agora);
            indiceLayout = indice;
            wLayout = tela[0];
            hLayout = tela[1];
            paginaLayout = pagina;
        }

        ps.m_85836_();
        try {
            FaceBloco.pose(ps, be);
            // Light is sampled for a 3×2 face.
            int l = FaceBloco.luz(be.m_58904_(), be.m_58899_(), be.frente(), 3, 2);
            PincelMundo p = new PincelMundo(ps, buf, font, l, System.currentTimeMillis());
            // Painting is given the server clock, while page choice above uses local time.
            QuadroPintor.quadro(p, TextosMc.INSTANCIA, layout, indice,
                    TorneioClienteEstado.servidorAgora());
        } finally {
            ps.m_85849_();
        }
    }

    @Override
    public int m_142163_() {
        return DISTANCIA;
    }
}
