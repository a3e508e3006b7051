/*
 * Draws the glowing motes of the ultimate-ready notice in the GUI. For each mote index it samples
 * a position, size and alpha at the given time, then appends two fan-shaped disks to one triangle
 * batch: a wide faint amber glow and a small bright core. The batch is uploaded in one go at the
 * end.
 */
package com.dragonminez.champions.client;

import com.dragonminez.client.render.util.ScopedRenderState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

public final class UltimateReadyMoteRenderer {
    private UltimateReadyMoteRenderer() {
    }

    public static void draw(GuiGraphics g, float x, float y, int width, int seed, double seconds, float opacity) {
        g.m_280262_();
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            // Depth testing is off so the motes draw over whatever is already there, and culling
            // is off so triangle winding does not matter.
            RenderSystem.disableDepthTest();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder out = Tesselator.m_85913_().m_85915_();
            out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
            // rise is subtracted from y because screen y grows downward, so motes drift upward.
            for (int i = 0; i < UltimateReadyParticles.COUNT; i++) {
                UltimateReadyParticles.Mote p = UltimateReadyParticles.sample(seconds, i, width, seed);
                // opacity scales every mote, so the caller's fade applies to the whole group.
                float a = p.alpha() * opacity;
                // The glow is three times the core radius at 18% of its alpha, drawn first so the
                // core lands on top.
                disk(out, matrix, x + p.x(), y - p.rise(), p.radius() * 3.0F, a * 0.18F, 1.0F, 0.69F, 0.25F);
                disk(out, matrix, x + p.x(), y - p.rise(), p.radius(), a, 1.0F, 0.91F, 0.66F);
            }
            BufferUploader.m_231202_(out.m_231175_());
        }
    }

    private static void disk(BufferBuilder b, Matrix4f m, float x, float y, float radius, float alpha, float r, float g, float blue) {
        // Sixteen triangles of π/8 each close the circle; the center vertex carries full alpha and
        // the rim carries zero, so each disk fades outward.
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * i / 8.0;
            double c = Math.PI * (i + 1) / 8.0;
            b.m_252986_(m, x, y, 0.0F).m_85950_(r, g, blue, alpha).m_5752_();
            b.m_252986_(m, x + (float) Math.cos(a) * radius, y + (float) Math.sin(a) * radius, 0.0F).m_85950_(r, g, blue, 0.0F).m_5752_();
            b.m_252986_(m, x + (float) Math.cos(c) * radius, y + (float) Math.sin(c) * radius, 0.0F).m_85950_(r, g, blue, 0.0F).m_5752_();
        }
    }
}
