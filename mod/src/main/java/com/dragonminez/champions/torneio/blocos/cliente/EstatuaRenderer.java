package com.dragonminez.champions.torneio.blocos.cliente;

import com.dragonminez.champions.torneio.blocos.CampeaoEstatua;
import com.dragonminez.champions.torneio.blocos.EstatuaEntidade;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Desenha a estátua: o manequim em cima do pedestal e a placa com o nome do campeão e do torneio.
 */
public final class EstatuaRenderer implements BlockEntityRenderer<EstatuaEntidade> {

    /** Distância máxima da câmera até o bloco para desenhar a placa. */
    static final double TEXTO_DIST = 24.0;

    /** Escala do manequim em cima do pedestal. */
    static final float ESCALA = 1.1f;

    private final Font font;

    public EstatuaRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.m_173586_();
    }

    @Override
    public void m_6922_(EstatuaEntidade be, float parcial, PoseStack ps,
                          MultiBufferSource buf, int luz, int overlay) {
        Level level = be.m_58904_();
        if (level == null) return;
        CampeaoEstatua c = be.campeao();
        BlockPos pos = be.m_58899_();
        Direction frente = be.frente();

        // A placa só é desenhada com a câmera perto do bloco.
        Vec3 olho = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // This compares squared distance from the block centre against 24 × 24 = 576, which avoids
        // a square root.
        if (olho.m_82531_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)
                < TEXTO_DIST * TEXTO_DIST) {
            placa(be, c, frente, ps, buf,
                    LevelRenderer.m_109541_(level, pos.m_121945_(frente)));
        }
        // An empty statue still gets its sign, which shows the "vazia" text.
        if (c == null) return; // estátua vazia: só a placa

        // Origem no topo do pedestal, no centro do bloco.
        double topo = 0.75;
        // The translation and scale stay inside this push/pop. The figure's world position is
        // passed separately as block centre plus topo.
        ps.m_85836_();
        ps.m_85837_(0.5, topo, 0.5);
        ps.m_85841_(ESCALA, ESCALA, ESCALA);
        EstatuaManequim.desenhar(c, pos.m_123341_() + 0.5, pos.m_123342_() + topo, pos.m_123343_() + 0.5,
                frente.m_122435_(), parcial, ps, buf, LevelRenderer.m_109541_(level, pos.m_7494_()));
        ps.m_85849_();
    }

    // --- A placa ----------------------------------------------------------------

    /** Desenha a placa a partir da origem dada pela entidade, virada para a frente da estátua. */
    private void placa(EstatuaEntidade be, CampeaoEstatua c, Direction frente, PoseStack ps,
                        MultiBufferSource buf, int luz) {
        double[] o = be.origemPlaca();
        // Largura e altura da área de texto da placa.
        float w = 0.50f;
        float h = 0.25f;

        ps.m_85836_();
        ps.m_85837_(o[0], o[1], o[2]);
        // Rotating by the negative of the facing angle turns the sign to face the front of the
        // statue.
        ps.m_252781_(Axis.f_252436_.m_252977_(-frente.m_122435_()));
        // Afasta o texto um pouco da face para não brigar com ela.
        ps.m_85837_(0.0, 0.0, 0.0025);

        if (c == null) {
            linha(ps, buf, Component.m_237115_("block.dragonminez.torneio_estatua.vazia").getString(),
                    w / 2f, h * 0.68f, w, h * 0.34f, 0xFFCFC3AE, luz);
        } else {
            // Nome do campeão em cima, torneio embaixo (pelo nome, ou pelo id se não tiver nome).
            linha(ps, buf, c.nome(), w / 2f, h - 0.004f, w, h * 0.50f, 0xFFF9DE8E, luz);
            String torneio = c.torneioNome() != null && !c.torneioNome().isBlank()
                    ? c.torneioNome() : "#" + c.torneioId();
            linha(ps, buf, torneio, w / 2f, h * 0.42f, w, h * 0.32f, 0xFFE8DCC8, luz);
        }
        ps.m_85849_();
    }

    /**
     * Uma linha de texto centrada em {@code cx}, encolhida para caber na largura e na altura máxima.
     */
    private void linha(PoseStack ps, MultiBufferSource buf, String s, float cx, float topo,
                        float largura, float alturaMax, int cor, int luz) {
        if (s == null || s.isBlank()) return;
        int wpx = font.m_92895_(s);
        if (wpx <= 0) return;
        // A fonte tem 8 px de altura: a menor escala entre caber na altura e caber na largura.
        float esc = Math.min(alturaMax / 8f, largura / wpx);
        ps.m_85836_();
        // Shifting left by half the scaled width centres the line on cx.
        ps.m_252880_(cx - wpx * esc / 2f, topo, 0f);
        // The y scale is negated because the font draws downward while the sign's y points up.
        ps.m_85841_(esc, -esc, esc);
        font.m_271703_(s, 0f, 0f, cor, false, ps.m_85850_().m_252922_(), buf,
                Font.DisplayMode.NORMAL, 0, luz);
        ps.m_85849_();
    }

    @Override
    public boolean m_5932_(EstatuaEntidade be) {
        return false;
    }
}
