/*
 * Defines one particle render type that draws quads from the texture atlas with depth writes
 * turned off. It hands the GameRenderer shader supplier to ChampionsBlend.additive. The first
 * method sets up state and starts a QUADS buffer in a fixed vertex format. The second method draws
 * through the tesselator and then resets depth writes and the blend function, so later render
 * types do not inherit this state.
 */
package com.dragonminez.client.render.util;

import com.dragonminez.champions.client.ChampionsBlend;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ModParticleRenderTypes {

    public static final ParticleRenderType ADDITIVE_LIT = new ParticleRenderType() {
        @Override
        public void m_6505_(BufferBuilder buffer, TextureManager textureManager) {
            // Depth writes are disabled so overlapping particles of this type do not hide each
            // other through the depth buffer.
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
            ChampionsBlend.additive(GameRenderer::m_172829_);
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
            tesselator.m_85914_();
            RenderSystem.depthMask(true);
            // Sets a fixed blend function after drawing, so the next render type does not start
            // with the state chosen in setup.
            RenderSystem.blendFunc(770, 771);
        }

        @Override
        public String toString() {
            return "ADDITIVE_LIT";
        }
    };
}
