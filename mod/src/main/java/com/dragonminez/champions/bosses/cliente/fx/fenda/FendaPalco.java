/*
 * Draws the stage around an open rift in two passes. luz lazily builds one shared
 * FendaPalcoDesenho, refreshes this instance's Dados from the event view, and has the drawer paint
 * the ring, anchors and plate. depois then writes the plate's text lines as world-space glyphs
 * laid onto that plate. The drawer, the failure flag and the reload flag are static, so every
 * instance shares one set of GL resources, and one failed setup turns the stage off for all of
 * them. depois reads the rest and abriu values left by the last luz call, so luz must run first in
 * a frame.
 */
package com.dragonminez.champions.bosses.cliente.fx.fenda;

import com.dragonminez.champions.bosses.comum.BossFendaVisao;
import com.dragonminez.champions.bosses.fenda.FendaRegras;
import com.dragonminez.champions.cosmos.fenda.FendaEstado;
import com.dragonminez.champions.cosmos.fenda.FendaFx;
import com.dragonminez.champions.cosmos.fenda.FendaGl;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.slf4j.LoggerFactory;

/**
 * Extra de Fx da Fenda: anel, âncoras, placa e os textos da placa.
 */
final class FendaPalco implements FendaFx.Extra {

    /**
     * Shared drawer, created once by garantir and reused by every instance; while it is null,
     * depois draws no text.
     */
    private static FendaPalcoDesenho desenho;
    /**
     * Set after a failed setup so garantir stops retrying on every frame.
     */
    private static boolean falhou;
    /**
     * Makes the setup error reach the log only once.
     */
    private static boolean avisou;
    /** Fila própria para o texto da placa. */
    private static final MultiBufferSource.BufferSource TEXTO =
            MultiBufferSource.m_109898_(new BufferBuilder(2048));

    private final FendaCliente.Aberta aberta;
    /**
     * Per-instance snapshot refilled by dados on each luz pass and handed to the drawer; depois
     * also reads its rest and abriu fields.
     */
    private final FendaPalcoDesenho.Dados dados = new FendaPalcoDesenho.Dados();

    FendaPalco(FendaCliente.Aberta aberta) {
        this.aberta = aberta;
    }

    private static ResourceLocation rl(String caminho) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
    }

    /**
     * Binds the texture at caminho and sets its sampling, then unbinds and returns its GL id.
     * suave selects linear filtering with edge clamping instead of nearest. mip builds up to 16
     * mipmap levels, uses trilinear minification and adds 8x anisotropy when the extension exists.
     * Mipmaps are generated only when mip is set, so mip without suave still minifies with
     * nearest.
     */
    private static int textura(String caminho, boolean suave, boolean mip) {
        AbstractTexture tex = Minecraft.m_91087_().m_91097_().m_118506_(rl(caminho));
        RenderSystem.bindTexture(tex.m_117963_());
        if (mip) {
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 16);
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LOD, 16.0f);
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        }
        if (suave) {
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        }
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                suave ? (mip ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR) : GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
                suave ? GL11.GL_LINEAR : GL11.GL_NEAREST);
        if (mip && GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D, EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT, 8.0f);
        }
        RenderSystem.bindTexture(0);
        return tex.m_117963_();
    }

    /**
     * Reads the blade data as little-endian floats. A file of 10 bytes yields 2 floats, because
     * trailing bytes that do not fill a float are dropped.
     */
    private static float[] lamina() throws IOException {
        try (InputStream in = Minecraft.m_91087_().m_91098_()
                .m_215593_(rl("fenda/lamina.bin")).m_215507_()) {
            byte[] bytes = in.readAllBytes();
            float[] valores = new float[bytes.length / 4];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(valores);
            return valores;
        }
    }

    /**
     * Called when textures are reloaded, so the next garantir reapplies mipmaps and filters that a
     * fresh upload would lose.
     */
    static void recarregou() {
        sujas = true;
    }

    private static volatile boolean sujas;

    /**
     * Returns whether the shared drawer is usable. The first successful call builds it from the
     * shader sources, the blade floats and five textures. Any IOException or RuntimeException
     * during that build leaves the drawer null and disables the stage.
     */
    private static boolean garantir(FendaFx.Passe passe) {
        if (desenho != null) {
            // Texturas recarregadas: reaplica mipmap e filtros.
            if (sujas) {
                sujas = false;
                textura("textures/bosses/fenda/runas.png", true, true);
                textura("textures/bosses/fenda/placa_digitos.png", true, true);
                textura("textures/bosses/fenda/placa_brilho.png", true, false);
            }
            return true;
        }
        if (falhou) return false;
        // A fresh build sets every texture up anyway, so a pending reload flag is dropped.
        sujas = false;
        try {
            // Loads shader sources from shaders/fenda/ as UTF-8 text for the drawer.
            FendaGl.Fonte fonte = arq -> {
                try (InputStream entrada = Minecraft.m_91087_().m_91098_()
                        .m_215593_(rl("shaders/fenda/" + arq)).m_215507_()) {
                    return new String(entrada.readAllBytes(), StandardCharsets.UTF_8);
                }
            };
            desenho = new FendaPalcoDesenho(passe.d.estado(), fonte, lamina(),
                    textura("textures/bosses/fenda/runas.png", true, true),
                    textura("textures/bosses/fenda/placa_digitos.png", true, true),
                    textura("textures/bosses/fenda/placa_brilho.png", true, false),
                    textura("textures/entity/executor_vazio/laminas.png", false, false),
                    textura("textures/entity/executor_vazio/laminas_glowmask.png", false, false),
                    passe.i.brilho, passe.i.claro);
            return true;
        } catch (IOException | RuntimeException e) {
            falhou = true;
            if (!avisou) {
                avisou = true;
                LoggerFactory.getLogger("DMZ/Bosses")
                        .error("o palco da fenda não pôde desenhar: {}", e.toString());
            }
            return false;
        }
    }

    private void dados(FendaFx.Passe passe) {
        BossFendaVisao visao = aberta.v;
        dados.q = aberta.q;
        dados.raioAnel = visao.raioAnel;
        dados.L = passe.i.L;
        // Seconds left until the opening; for example, a zero 2500 ms ahead gives 2.5. The value
        // turns negative after the opening.
        dados.rest = (visao.zeroMs - FendaCliente.agora()) / 1000.0;
        dados.abriu = dados.rest <= 0.0;
        dados.olho = passe.olho;
        dados.sol = passe.i.sol;
        // Unit direction from the rift centre toward the point (0, 128, 0).
        dados.terra = FendaRegras.norm(FendaRegras.sub(FendaRegras.v(0.0, 128.0, 0.0), aberta.q.c));

        int total = visao.ancoras == null ? 0 : visao.ancoras.size();
        // The array is reallocated only when the anchor count changes, so steady frames reuse it;
        // a null list counts as zero anchors.
        if (dados.ancoras.length != total) {
            dados.ancoras = new float[total][1];
        }
        for (int i = 0; i < total; i++) {
            float[] ancora = visao.ancoras.get(i);
            // Índice 4 positivo marca a âncora cheia; senão vale o índice 3.
            dados.ancoras[i][0] = ancora.length > 4 && ancora[4] > 0.0f ? 1.0f
                    : ancora.length > 3 ? ancora[3] : 0.0f;
        }
    }

    @Override
    public void luz(FendaFx.Passe passe) {
        FendaEstado estado = passe.i.estado;
        // Nothing is drawn while both the ring and the plate are practically invisible. The setup
        // is also not attempted in that case.
        if (estado.anelAlfa <= 0.01 && estado.placaAlfa <= 0.01) return;
        // Beyond 3000 blocks the stage is skipped entirely.
        if (passe.i.distancia() > 3000.0) return;
        if (!garantir(passe)) return;
        dados(passe);
        desenho.anel(estado, dados, passe.lotes, passe.pv, passe.d, passe.olho, passe.dirX, passe.dirY);
        desenho.ancoras(estado, dados, passe.lotes, passe.pv);
        desenho.placa(estado, dados, passe.lotes, passe.pv);
    }

    @Override
    public void depois(FendaFx.Passe passe) {
        FendaEstado estado = passe.i.estado;
        // Text needs a visible plate and a built drawer, and it appears only within 1200 blocks.
        if (estado.placaAlfa <= 0.05 || desenho == null) return;
        if (passe.i.distancia() > 1200.0) return;
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        BossFendaVisao visao = aberta.v;

        boolean abriu = dados.abriu;
        ResourceLocation fonte = ChampionsMenuTheme.font();
        Component titulo = Component.m_237115_(abriu ? "bosses.fenda.placa_abriu" : "bosses.fenda.placa_abre")
                .m_130938_(s -> s.m_131150_(fonte));
        // Entre 3.8 s e 2.5 s antes do zero a placa mostra também a linha de unidades.
        boolean comUnidades = dados.rest <= 3.8 && dados.rest > 2.5;
        Component sub = Component.m_237110_("bosses.fenda.no_portal", new Object[]{visao.noAnel})
                .m_130938_(s -> s.m_131150_(fonte));
        Component und = Component.m_237115_("bosses.fenda.placa_unidades")
                .m_130938_(s -> s.m_131150_(fonte));

        // Medidas da placa do desenho, num canvas de 1024x640.
        double hl = desenho.placaHL;
        double ha = desenho.placaHA;
        // Text area is 4% wider than the plate's full width of twice placaHL.
        double larP = hl * 2.0 * 1.04;
        // Height keeps the 1024:640 canvas ratio, so a width of 16 blocks gives a height of 10.
        double altP = larP * 640.0 / 1024.0;
        // Vertical centre of the text area, whose bottom edge sits 2% below the plate's lower
        // half-height.
        double cy2 = -ha * 1.02 + altP / 2.0;
        double px = larP / 1024.0; // blocos por pixel-canvas
        double[] origem = desenho.placaO;
        // Plate origin nudged 0.05 blocks along the rift normal to sit in front of the plate,
        // expressed relative to the eye as the view matrix expects.
        float[] rel = {
                (float) (origem[0] + aberta.q.z[0] * 0.05 - passe.olho[0]),
                (float) (origem[1] + aberta.q.z[1] * 0.05 - passe.olho[1]),
                (float) (origem[2] + aberta.q.z[2] * 0.05 - passe.olho[2])};
        Matrix4f base = new Matrix4f(passe.vista).translate(rel[0], rel[1], rel[2]);
        // The 16-value JOML constructor is column-major, so local x maps to q.dir, local y to
        // q.cima and local z to q.z, which puts the text in the plate's plane.
        base.mul(new Matrix4f(
                (float) aberta.q.dir[0], (float) aberta.q.dir[1], (float) aberta.q.dir[2], 0.0f,
                (float) aberta.q.cima[0], (float) aberta.q.cima[1], (float) aberta.q.cima[2], 0.0f,
                (float) aberta.q.z[0], (float) aberta.q.z[1], (float) aberta.q.z[2], 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f));

        // Text alpha in the range 0 to 255; placaAlfa 0.5 gives 128, and anything above 1 is
        // capped at 255.
        int alfa = (int) Math.round(255.0 * Math.min(1.0, estado.placaAlfa));
        // Projection, vertex sorting and fog start are saved so the finally block can restore them
        // even if drawing throws.
        Matrix4f projAntes = RenderSystem.getProjectionMatrix();
        VertexSorting ordem = RenderSystem.getVertexSorting();
        float fogAntes = RenderSystem.getShaderFogStart();
        try {
            // Texto na projeção da fenda, sem neblina e sem escrever profundidade.
            GL11.glEnable(org.lwjgl.opengl.NVDepthClamp.GL_DEPTH_CLAMP_NV);
            RenderSystem.setProjectionMatrix(new Matrix4f(passe.proj), VertexSorting.f_276450_);
            // A fog start at Float.MAX_VALUE keeps fog off the text.
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            RenderSystem.enableDepthTest();
            // Depth is tested but not written, so the glyphs neither hide each other nor hide
            // later geometry.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            // The title sits at canvas y 92 at up to scale 8, and every line's colour packs the
            // alpha into the top byte.
            linha(font, titulo, base, cy2, altP, px, 92.0, 8.0, larP, (alfa << 24) | 0xE2DAFF);
            if (comUnidades) {
                linha(font, und, base, cy2, altP, px, 528.0, 3.0, larP, (alfa << 24) | 0xB9A8FF);
                linha(font, sub, base, cy2, altP, px, 572.0, 4.0, larP, (alfa << 24) | 0xE2DAFF);
            } else if (!abriu) {
                linha(font, sub, base, cy2, altP, px, 532.0, 8.0, larP, (alfa << 24) | 0xE2DAFF);
            }
            // Flushes the private text buffer while the rift projection and depth settings are
            // still active.
            TEXTO.m_109911_();
        } finally {
            RenderSystem.setShaderFogStart(fogAntes);
            RenderSystem.setProjectionMatrix(projAntes, ordem);
            GL11.glDisable(org.lwjgl.opengl.NVDepthClamp.GL_DEPTH_CLAMP_NV);
        }
    }

    /** Uma linha de letra em coordenadas de canvas (centrada, dentro do painel). */
    private static void linha(Font font, Component componente,
                              Matrix4f base, double cy2, double altP, double px,
                              double yCanvas, double escalaMax, double larP, int cor) {
        // Width in font units; empty text draws nothing and also avoids a division by zero below.
        int largura = font.m_92852_(componente);
        if (largura <= 0) return;
        // 942.08 is 92% of the 1024 canvas width. A 200-unit title gets min(8, 4.71) = 4.71.
        double escala = Math.min(escalaMax, 942.08 / largura);
        double fator = escala * px;
        // Maps canvas y to a block offset: y 0 is the top edge at cy2 + altP/2, y 640 is the
        // bottom edge, and y 92 lies 0.356·altP above the centre.
        double deslocY = cy2 + (0.5 - yCanvas / 640.0) * altP;
        Matrix4f matriz = new Matrix4f(base)
                .translate(0.0f, (float) deslocY, 0.0f)
                .scale((float) fator, (float) -fator, (float) fator);
        // Shifting by half the width centres the line horizontally, and the light value is the
        // packed full-bright level.
        font.m_272077_(componente, -largura / 2.0f, 0.0f, cor, false, matriz,
                TEXTO, Font.DisplayMode.NORMAL, 0, 15728880);
    }

}
