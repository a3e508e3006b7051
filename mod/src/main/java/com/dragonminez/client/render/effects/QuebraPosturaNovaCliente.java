/*
 * Draws the QuebraPosturaNova burst at world point (x, y, z). On first use it builds three
 * alpha-mask textures; on each call it builds a matrix for the main plane and, when chaoY is a
 * number, another for a plane just above chaoY. For each channel in ORDEM it binds that channel's
 * texture and blend mode, then runs the generator with a Saida that keeps only that channel's
 * quads. Kept quads go through vertex into one buffer, which is uploaded if any quad arrived.
 * Render state changed for the draw is restored in a finally block.
 */
package com.dragonminez.client.render.effects;

import com.dragonminez.client.render.util.FxFormatoShader;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class QuebraPosturaNovaCliente {

    /**
     * Radial soft dot, bound for channels 0 and 3.
     */
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("dragonminez", "dynamic/quebra_nova_glow");

    /**
     * Varies across x only; bound for channel 1 strips and rings.
     */
    private static final ResourceLocation BEAM = ResourceLocation.fromNamespaceAndPath("dragonminez", "dynamic/quebra_nova_beam");

    /**
     * Fully opaque mask, bound for channel 2 shard triangles.
     */
    private static final ResourceLocation FLAT = ResourceLocation.fromNamespaceAndPath("dragonminez", "dynamic/quebra_nova_flat");

    // Channel draw order: darkening pass first, then additive passes
    private static final int[] ORDEM = {3, 2, 0, 1};

    /**
     * Set before the textures are built, so the build runs at most once.
     */
    private static boolean texturas;

    /**
     * Vertex layout flag read by vertex, which both Saida lambdas call.
     */
    private static boolean ordemSp;

    private QuebraPosturaNovaCliente() {
    }

    public static void render(Camera camera, double x, double y, double z, float escala, float t,
                              double chaoY, boolean overBodies, boolean leve) {
        texturas();

        Vec3 pos = camera.m_90583_();
        PoseStack plano = new PoseStack();
        // Positions are made relative to the camera position, then the plane is rotated by a value
        // taken from the camera and scaled uniformly, so generator units are multiplied by escala.
        plano.m_85837_(x - pos.f_82479_, y - pos.f_82480_, z - pos.f_82481_);
        plano.m_252781_(camera.m_253121_());
        plano.m_85841_(escala, escala, escala);
        Matrix4f mp = plano.m_85850_().m_252922_();

        Matrix4f mc = null;
        // A NaN chaoY means no second plane. Otherwise the plane sits 0.03 above chaoY, turned 90
        // degrees about a fixed axis instead of following the camera.
        if (!Double.isNaN(chaoY)) {
            PoseStack chao = new PoseStack();
            chao.m_85837_(x - pos.f_82479_, chaoY + 0.03 - pos.f_82480_, z - pos.f_82481_);
            chao.m_252781_(Axis.f_252529_.m_252977_(90f));
            chao.m_85841_(escala, escala, escala);
            mc = chao.m_85850_().m_252922_();
        }

        // The shader set here and the vertex format passed to begin must match, so both follow sp.
        boolean sp = FxFormatoShader.trocar();
        if (sp) RenderSystem.setShader(GameRenderer::m_172820_);
        else RenderSystem.setShader(GameRenderer::m_172814_);
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        // Depth writes are off so overlapping quads don't hide each other. With overBodies, the
        // depth test is off too, so the burst draws over everything.
        RenderSystem.depthMask(false);
        if (overBodies) RenderSystem.disableDepthTest();

        try {
            for (int canal : ORDEM) {
                // Channels 0 and 3 both use GLOW. Channel 3 uses ordinary alpha blending so its
                // black sprite darkens the scene; the other channels add light.
                RenderSystem.setShaderTexture(0, canal == 1 ? BEAM : canal == 2 ? FLAT : GLOW);
                if (canal == 3) {
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                } else {
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                }
                BufferBuilder b = Tesselator.m_85913_().m_85915_();
                b.m_166779_(VertexFormat.Mode.QUADS,
                        sp ? DefaultVertexFormat.f_85819_ : DefaultVertexFormat.f_85818_);
                ordemSp = sp;
                // Counts the quads accepted in this pass; it is held in an array so the lambdas
                // can update it.
                int[] n = {0};

                QuebraPosturaNova.Saida saida = (c, rgb, x0, y0, u0, v0, a0,
                                                 x1, y1, u1, v1, a1,
                                                 x2, y2, u2, v2, a2,
                                                 x3, y3, u3, v3, a3) -> {
                    // The generator runs once per channel, and quads from any other channel are
                    // discarded here. Each pass therefore walks all layers but keeps only its own.
                    if (c != canal) return;
                    vertex(b, mp, x0, y0, u0, v0, rgb, a0);
                    vertex(b, mp, x1, y1, u1, v1, rgb, a1);
                    vertex(b, mp, x2, y2, u2, v2, rgb, a2);
                    vertex(b, mp, x3, y3, u3, v3, rgb, a3);
                    n[0]++;
                };
                QuebraPosturaNova.desenhar(saida, t, leve);
                if (mc != null) {
                    Matrix4f m2 = mc;
                    QuebraPosturaNova.chao((c, rgb, x0, y0, u0, v0, a0,
                                            x1, y1, u1, v1, a1,
                                            x2, y2, u2, v2, a2,
                                            x3, y3, u3, v3, a3) -> {
                        if (c != canal) return;
                        vertex(b, m2, x0, y0, u0, v0, rgb, a0);
                        vertex(b, m2, x1, y1, u1, v1, rgb, a1);
                        vertex(b, m2, x2, y2, u2, v2, rgb, a2);
                        vertex(b, m2, x3, y3, u3, v3, rgb, a3);
                        n[0]++;
                    }, t);
                }
                // The builder is ended even when empty, so the next pass can begin it again.
                if (n[0] > 0) BufferUploader.m_231202_(b.m_231175_());
                else b.m_231175_();
            }
        } finally {
            // Depth testing is re-enabled regardless of its earlier state, along with the other
            // defaults.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
        }
    }

    private static void vertex(BufferBuilder b, Matrix4f m, float x, float y,
                               float u, float t, int rgb, float a) {
        // z is 0 because all geometry lies in the plane. Colour bytes become floats from 0 to 1,
        // so OURO gives red 1.0, and alpha is clamped.
        FxFormatoShader.vertice(b, ordemSp, m, x, y, 0f,
                ((rgb >> 16) & 255) / 255f,
                ((rgb >> 8) & 255) / 255f,
                (rgb & 255) / 255f,
                Math.max(0f, Math.min(1f, a)), u, t);
    }

    private interface Pixel {
        float alpha(int x, int y);
    }

    private static void textura(ResourceLocation id, int w, int h, Pixel gerador) {
        NativeImage img = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Every pixel is white with alpha from the generator, clamped and scaled to 0–255,
                // so the visible colour comes entirely from vertex colours.
                int a = Math.round(Math.max(0f, Math.min(1f, gerador.alpha(x, y))) * 255f);
                img.m_84988_(x, y, (a << 24) | 0xFFFFFF);
            }
        }
        DynamicTexture tex = new DynamicTexture(img);
        tex.m_117960_(true, false);
        // Registered under id so that setShaderTexture can bind it by that name.
        Minecraft.m_91087_().m_91097_().m_118495_(id, tex);
    }

    private static float smooth(float e0, float e1, float x) {
        float t = Math.max(0f, Math.min(1f, (x - e0) / (e1 - e0)));
        return t * t * (3f - 2f * t);
    }

    private static void texturas() {
        if (texturas) return;
        texturas = true;

        textura(GLOW, 128, 128, (x, y) -> {
            // Pixel centres map to −1..1, so r is 0 at the middle and 1 at the edge midpoints. At
            // r = 0, core and halo sum to 0.8 + 0.5 = 1.3, which is clamped to 1. The smooth edge
            // makes every pixel with r ≥ 1 fully clear, corners included.
            float dx = ((x + 0.5f) / 64) - 1f;
            float dy = ((y + 0.5f) / 64) - 1f;
            float r = (float) Math.sqrt(dx * dx + dy * dy);
            float core = (float) Math.exp(-(r / 0.22f) * (r / 0.22f));
            float halo = (float) Math.pow(Math.max(0f, 1f - r), 2.4f);
            return (core * 0.8f + halo * 0.5f) * (1f - smooth(0.82f, 1f, r));
        });

        textura(BEAM, 64, 8, (x, y) -> {
            // d is 0 at the centre column and 1 at both sides. Every row is identical, so only a
            // strip's u coordinate picks its brightness.
            float d = Math.abs(((x + 0.5f) / 64) - 0.5f) * 2f;
            return (float) (Math.exp(-(d / 0.4f) * (d / 0.4f)) * 0.6f
                    + Math.pow(Math.max(0f, 1f - d * d), 2f) * 0.5f) * (1f - smooth(0.9f, 1f, d));
        });

        textura(FLAT, 4, 4, (x, y) -> 1f);
    }
}
