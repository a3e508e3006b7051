/*
 * Renders artifact item stacks as flat textured quads with no model geometry. The render override
 * reads the piece from the stack and resolves its set family from the client catalog. It then
 * picks the piece art, falling back to the set icon, and passes each layer to cartao. cartao
 * writes a front and a back quad into one of two render types, depending on whether the context is
 * GUI-like. A single lazily created instance is shared.
 */
package com.dragonminez.champions.artefatos.client.ui;

import com.dragonminez.champions.artefatos.ArtefatosTexto;
import com.dragonminez.champions.artefatos.PecaArtefato;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Desenha o item de artefato como um cartão 2D texturizado.
 * <ul>
 *   <li>GUI e FIXED: fundo da raridade (camada inferior) + arte da peça (camada superior)
 *       via {@link ArtefatosIcones}.</li>
 *   <li>Demais contextos: só a arte da peça.</li>
 * </ul>
 */
public final class ArtefatoItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Placeholder texture for a stack with no piece, and the tinted background when a rarity has
     * no icon.
     */
    private static final ResourceLocation PADRAO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/item/champions/artefato.png");
    private static ArtefatoItemRenderer instancia;

    private ArtefatoItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    /**
     * Construction waits for the first call, so the superclass arguments are read from the running
     * client at that point.
     */
    public static ArtefatoItemRenderer instancia() {
        if (instancia == null) instancia = new ArtefatoItemRenderer();
        return instancia;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                             MultiBufferSource buffers, int luz, int overlay) {
        PecaArtefato p = PecaArtefato.de(stack);
        // FIXED shares the GUI path, so it also gets the rarity background.
        boolean gui = ctx == ItemDisplayContext.GUI || ctx == ItemDisplayContext.FIXED;
        if (p == null) {
            // Sem peça: cartão liso com o placeholder.
            cartao(pose, buffers, PADRAO, 0f, 0f, 1f, 1f, 0xFFFFFFFF, luz, gui, 0.5f);
            return;
        }
        ArtefatosClienteEstado.Catalogo cat = ArtefatosClienteEstado.catalogo();
        // The fallback family is "escola" when there is no catalog or no set id matches. The loop
        // does not break, so if ids repeat, the last match wins.
        String familia = "escola";
        if (cat != null) {
            for (ArtefatosClienteEstado.ConjuntoDef c : cat.conjuntos()) {
                if (c.id().equals(p.conjunto)) familia = c.familia();
            }
        }
        // The piece-specific icon is tried first; the set icon is used only when it is null.
        ArtefatosIcones.Icone art = ArtefatosIcones.peca(p.conjunto, p.tipo, true);
        if (art == null) art = ArtefatosIcones.conjunto(p.conjunto, familia, true);

        if (gui) {
            // Fundo da raridade cobrindo toda a face.
            ArtefatosIcones.Icone lad = ArtefatosIcones.raridade(p.raridade, true);
            if (lad != null) {
                // The background sits at depth 0.49 and the art at 0.5, so the two layers never
                // share a plane.
                cartao(pose, buffers, lad.textura(), 0f, 0f, 1f, 1f, 0xFFFFFFFF, luz, true, 0.49f);
            } else {
                // Sem textura de raridade: placeholder tingido com a cor da raridade.
                int cor = 0xFF000000 | ArtefatosTexto.corRaridade(p.raridade);
                cartao(pose, buffers, PADRAO, 0f, 0f, 1f, 1f, cor, luz, true, 0.49f);
            }
            if (art != null) {
                // Arte da peça, levemente recuada em relação ao fundo.
                cartao(pose, buffers, art.textura(), 0.1f, 0.1f, 0.9f, 0.9f, 0xFFFFFFFF, luz, true, 0.5f);
            }
        } else if (art != null) {
            // Outside GUI contexts, nothing is drawn when no art icon exists. Unlike the no-piece
            // case, no placeholder appears.
            cartao(pose, buffers, art.textura(), 0f, 0f, 1f, 1f, 0xFFFFFFFF, luz, false, 0.5f);
        }
    }

    /** Cartão de duas faces (frente/verso) sobre o retângulo dado de uma textura. */
    private static void cartao(PoseStack pose, MultiBufferSource buffers, ResourceLocation tex,
                               float x0, float y0, float x1, float y1,
                               int argb, int luz, boolean gui, float z) {
        // The unsigned shift keeps alpha in 0–255. For 0xFFFFFFFF, a signed shift would give -1,
        // while this gives 255, with r, g and b also 255.
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF, a = (argb >>> 24);
        Matrix4f m = pose.m_85850_().m_252922_();

        if (gui) {
            // The GUI branch writes a fixed light value and no overlay or normal, so the luz
            // argument is not used here.
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110497_(tex));
            // Frente.
            vc.m_252986_(m, x0, y1, z).m_6122_(r, g, b, a).m_7421_(0, 0).m_85969_(15728880).m_5752_();
            vc.m_252986_(m, x0, y0, z).m_6122_(r, g, b, a).m_7421_(0, 1).m_85969_(15728880).m_5752_();
            vc.m_252986_(m, x1, y0, z).m_6122_(r, g, b, a).m_7421_(1, 1).m_85969_(15728880).m_5752_();
            vc.m_252986_(m, x1, y1, z).m_6122_(r, g, b, a).m_7421_(1, 0).m_85969_(15728880).m_5752_();
            // Verso.
            vc.m_252986_(m, x1, y1, z).m_6122_(r, g, b, a).m_7421_(1, 0).m_85969_(15728880).m_5752_();
            vc.m_252986_(m, x1, y0, z).m_6122_(r, g, b, a).m_7421_(1, 1).m_85969_(15728880).m_5752_();
            vc.m_252986_(m, x0, y0, z).m_6122_(r, g, b, a).m_7421_(0, 1).m_85969_(15728880).m_5752_();
            vc.m_252986_(m, x0, y1, z).m_6122_(r, g, b, a).m_7421_(0, 0).m_85969_(15728880).m_5752_();
            return;
        }
        // The in-world branch uses another render type and adds the caller's light, an overlay
        // value and per-vertex normals.
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110473_(tex));
        Matrix3f n = pose.m_85850_().m_252943_();
        // Frente (+Z) e verso (-Z).
        vc.m_252986_(m, x0, y1, z).m_6122_(r, g, b, a).m_7421_(0, 0)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, 0, 0, 1).m_5752_();
        vc.m_252986_(m, x0, y0, z).m_6122_(r, g, b, a).m_7421_(0, 1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, 0, 0, 1).m_5752_();
        vc.m_252986_(m, x1, y0, z).m_6122_(r, g, b, a).m_7421_(1, 1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, 0, 0, 1).m_5752_();
        vc.m_252986_(m, x1, y1, z).m_6122_(r, g, b, a).m_7421_(1, 0)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, 0, 0, 1).m_5752_();
        // The back face has a -Z normal and mirrored U, with x1 taking u 0, so the image is not
        // reversed when viewed from behind.
        vc.m_252986_(m, x1, y1, z).m_6122_(r, g, b, a).m_7421_(0, 0)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, 0, 0, -1).m_5752_();
        vc.m_252986_(m, x1, y0, z).m_6122_(r, g, b, a).m_7421_(0, 1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, 0, 0, -1).m_5752_();
        vc.m_252986_(m, x0, y0, z).m_6122_(r, g, b, a).m_7421_(1, 1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, 0, 0, -1).m_5752_();
        vc.m_252986_(m, x0, y1, z).m_6122_(r, g, b, a).m_7421_(1, 0)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, 0, 0, -1).m_5752_();
    }
}
