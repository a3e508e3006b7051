package com.dragonminez.champions.colheita.cliente;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Superfícies do cosmos: Terra, Lua e o material do asteroide. As texturas são carregadas
 * de forma assíncrona pelo TextureManager e recebem mipmaps uma vez por id; quando há
 * sampler objects, um sampler compartilhado define filtro, repetição e anisotropia.
 */
final class AmReinoCosmosTex {
    static final int TERRA = 0;
    static final int LUA = 1;
    static final int ROCHA = 2;

    private AmReinoCosmosTex() {
    }

    /**
     * Index order must match TERRA, LUA and ROCHA; PRE and MIPADA are sized to these three.
     */
    static final ResourceLocation[] RL = {
            new ResourceLocation("dragonminez", "textures/cosmos/earth_surface_v1.png"),
            new ResourceLocation("dragonminez", "textures/cosmos/moon_surface_v1.png"),
            new ResourceLocation("dragonminez", "textures/cosmos/asteroid_material_v1_cratered.png")
    };
    /** Futuros do carregamento das três texturas. */
    private static final CompletableFuture<?>[] PRE = new CompletableFuture[3];
    private static final int[] MIPADA = {-1, -1, -1};
    /** Sampler compartilhado (0 enquanto não criado). */
    private static int amostra;
    /**
     * Once set, it is never cleared, so sampler creation is tried at most once per session.
     */
    private static boolean semAmostra;

    /**
     * Pede o carregamento assíncrono das texturas ainda não pedidas e liga cada uma uma vez.
     */
    static void preCarregar() {
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        for (int i = 0; i < 3; i++) {
            if (PRE[i] == null) {
                // Requested only once per index; PRE[i] stays non-null after this.
                PRE[i] = tm.m_118501_(RL[i], Util.m_183991_());
                RenderSystem.bindTexture(tm.m_118506_(RL[i]).m_117963_());
            }
        }
        // Leaves binding 0 so later draws do not inherit a cosmos texture.
        RenderSystem.bindTexture(0);
    }

    /**
     * Verdadeiro quando as três texturas terminaram de carregar; nesse caso gera os mipmaps.
     */
    static boolean prontas() {
        for (int i = 0; i < 3; i++) {
            // If any texture is still pending, it returns false without mipping any of them.
            if (PRE[i] == null || !PRE[i].isDone()) {
                return false;
            }
        }
        for (int i = 0; i < 3; i++) {
            mipar(i);
        }
        return true;
    }

    /** Verdadeiro quando a textura i terminou de carregar. */
    static boolean pronta(int i) {
        return PRE[i] != null && PRE[i].isDone();
    }

    static int id(int i) {
        // 0 means "no texture". mipar skips any id <= 0, and a failed lookup also yields 0.
        if (PRE[i] == null) {
            return 0;
        }
        try {
            return Minecraft.m_91087_().m_91097_().m_118506_(RL[i]).m_117963_();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Gera os mipmaps uma vez por id; sem sampler, aplica os filtros no próprio objeto textura. */
    static void mipar(int i) {
        int id = id(i);
        // The same id is mipped only once. A texture reloaded under a new GL id gets fresh
        // mipmaps.
        if (id <= 0 || MIPADA[i] == id) return;
        // The id is marked before the GL calls, so an id whose mipmaps failed is not retried on
        // every call.
        MIPADA[i] = id;
        try {
            RenderSystem.bindTexture(id);
            // Caps the chain at levels 0 through 8.
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 8);
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            // A bound sampler overrides the texture's own filter parameters, so these are set only
            // when no sampler exists.
            if (!temAmostra()) {
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            }
        } catch (RuntimeException | LinkageError erro) {
            AmCliente.LOG.debug("[Amanhecer] cosmos: os mipmaps de {} falharam: {}", RL[i], erro.toString());
        } finally {
            // Unbinds even after a failure, so no cosmos texture stays bound.
            RenderSystem.bindTexture(0);
        }
    }

    /** Cria o sampler uma vez (GL 3.3 ou ARB_sampler_objects), com anisotropia até 8x. */
    static boolean temAmostra() {
        if (semAmostra) return false;
        if (amostra != 0) return true;
        try {
            GLCapabilities c = GL.getCapabilities();
            if (!c.OpenGL33 && !c.GL_ARB_sampler_objects) {
                semAmostra = true;
                return false;
            }
            amostra = GL33.glGenSamplers();
            GL33.glSamplerParameteri(amostra, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
            GL33.glSamplerParameteri(amostra, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL33.glSamplerParameteri(amostra, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            // S repeats across the seam, while T clamps so the top and bottom rows do not blend
            // into each other.
            GL33.glSamplerParameteri(amostra, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            if (c.GL_EXT_texture_filter_anisotropic) {
                float max = org.lwjgl.opengl.GL11.glGetFloat(org.lwjgl.opengl.EXTTextureFilterAnisotropic.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT);
                GL33.glSamplerParameterf(amostra, org.lwjgl.opengl.EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT,
                        Math.max(1f, Math.min(8f, max)));
            }
            return true;
        } catch (RuntimeException | LinkageError erro) {
            // Clearing amostra keeps desligar from unbinding a sampler that was never fully set
            // up.
            semAmostra = true;
            amostra = 0;
            return false;
        }
    }

    static void ligar() {
        if (temAmostra()) {
            // Binds only texture unit 0; desligar undoes this.
            GL33.glBindSampler(0, amostra);
        }
    }

    static void desligar() {
        if (amostra != 0) {
            GL33.glBindSampler(0, 0);
        }
    }

    /** Esquece os ids já mipados, para que os mipmaps sejam refeitos. */
    static void soltar() {
        // Leaves PRE and the sampler untouched; only the mipmaps are redone on the next mipar.
        MIPADA[TERRA] = MIPADA[LUA] = MIPADA[ROCHA] = -1;
    }
}
