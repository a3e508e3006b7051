/*
 * Draws aura meshes while keeping one shader applied across back-to-back calls with the same
 * shader instance. desenhar sets the two matrices on every call. It then either opens the shader
 * through abrir, which closes any previous shader, fills samplers and global uniforms from
 * RenderSystem and applies it, or, if that instance is already open, calls sincronizar to rebind
 * only changed textures and re-upload the cached uniforms. The static fields aberto, atual and
 * LIGADAS hold this shared state. m_173362_ runs only through fechar, and esquecer drops the state
 * without any shader call.
 */
package com.dragonminez.champions.client.aura;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL13;

/**
 * Desenha malhas de aura mantendo o shader aplicado entre chamadas
 * consecutivas com o mesmo programa.
 */
public final class AuraLote {

    private AuraLote() {}

    /**
     * Per-shader cache entry: uniformes keeps only the names that resolved on that shader, and
     * samplers is the caller's array as given.
     */
    private record Programa(Uniform[] uniformes, String[] samplers) {}

    /** Cache por programa de shader. */
    private static final Map<ShaderInstance, Programa> PROGRAMAS =
            new IdentityHashMap<>();

    private static ShaderInstance aberto;
    private static Programa atual;
    /**
     * Texture id last set for each sampler slot, indexed like Programa.samplers; sincronizar
     * compares against it to skip unchanged slots.
     */
    private static final int[] LIGADAS = new int[12];

    /**
     * The name lists matter only the first time a shader is seen; later calls for the same
     * instance get the cached entry even if they pass other names.
     */
    private static Programa programa(ShaderInstance shader, String[] uniformes, String[] samplers) {
        var prog = PROGRAMAS.get(shader);
        if (prog != null) {
            return prog;
        }

        // With 33 entries cached, a new shader empties the whole map rather than evicting one,
        // which keeps it bounded; atual keeps its own reference and is unaffected.
        if (PROGRAMAS.size() > 32) {
            PROGRAMAS.clear();
        }

        // Example: four names with one missing on the shader give count 3, and copyOf trims the
        // array to those three.
        var validos = new Uniform[uniformes.length];
        var count = 0;

        for (var nome : uniformes) {
            var uniform = shader.m_173348_(nome);
            if (uniform != null) {
                validos[count++] = uniform;
            }
        }

        prog = new Programa(Arrays.copyOf(validos, count), samplers);
        PROGRAMAS.put(shader, prog);
        return prog;
    }

    /** Desenha uma malha; reaplica o shader so se ele nao for o que ja esta aberto. */
    public static void desenhar(ShaderInstance shader, VertexBuffer malha, Matrix4f modelView,
                                Matrix4f projecao, String[] uniformes, String[] samplers) {
        // Matrices are set on every draw, even while the shader stays open, since each mesh may
        // bring its own.
        if (shader.f_173308_ != null) {
            shader.f_173308_.m_5679_(modelView);
        }

        if (shader.f_173309_ != null) {
            shader.f_173309_.m_5679_(projecao);
        }

        if (aberto == shader) {
            sincronizar(shader);
        } else {
            abrir(shader, programa(shader, uniformes, samplers));
        }

        malha.m_166882_();
    }

    private static void abrir(ShaderInstance shader, Programa prog) {
        fechar();

        for (var i = 0; i < prog.samplers.length; i++) {
            var id = RenderSystem.getShaderTexture(i);
            shader.m_173350_(prog.samplers[i], id);
            LIGADAS[i] = id;
        }

        // These globals are read from RenderSystem only when a shader is opened; sincronizar does
        // not reread them, so a change made while the same shader stays open takes effect at the
        // next abrir.
        if (shader.f_200956_ != null) {
            shader.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
        }

        if (shader.f_173312_ != null) {
            shader.f_173312_.m_5941_(RenderSystem.getShaderColor());
        }

        if (shader.f_267422_ != null) {
            shader.f_267422_.m_5985_(RenderSystem.getShaderGlintAlpha());
        }

        if (shader.f_173315_ != null) {
            shader.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
        }

        if (shader.f_173316_ != null) {
            shader.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
        }

        if (shader.f_173317_ != null) {
            shader.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
        }

        if (shader.f_202432_ != null) {
            shader.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
        }

        if (shader.f_173310_ != null) {
            shader.f_173310_.m_5679_(RenderSystem.getTextureMatrix());
        }

        if (shader.f_173319_ != null) {
            shader.f_173319_.m_5985_(RenderSystem.getShaderGameTime());
        }

        if (shader.f_173311_ != null) {
            Window janela = Minecraft.m_91087_().m_91268_();
            shader.f_173311_.m_7971_(janela.m_85441_(), janela.m_85442_());
        }

        RenderSystem.setupShaderLights(shader);

        shader.m_173363_();

        aberto = shader;
        atual = prog;
    }

    /**
     * Com o shader ja aberto, religa so as texturas que mudaram e reenvia
     * os uniforms do programa.
     */
    private static void sincronizar(ShaderInstance shader) {
        var prog = atual;

        var samplers = prog.samplers;
        // A value of -1 means the active unit has not been saved yet; it is read at most once, and
        // only if some slot changed.
        var ativa = -1;

        for (var i = 0; i < samplers.length; i++) {
            var id = RenderSystem.getShaderTexture(i);

            if (id != LIGADAS[i]) {
                LIGADAS[i] = id;
                shader.m_173350_(samplers[i], id);

                if (ativa < 0) {
                    ativa = GlStateManager._getActiveTexture();
                }

                // The shader's apply step is not rerun here, so the new texture is bound on unit i
                // directly.
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
                RenderSystem.bindTexture(id);
            }
        }

        if (ativa >= 0) {
            GlStateManager._activeTexture(ativa);
        }

        for (var uniform : prog.uniformes) {
            uniform.m_85633_();
        }
    }

    /** Desaplica o shader aberto, se houver. */
    public static void fechar() {
        if (aberto == null) {
            return;
        }

        // State is cleared before the unapply call, so if that call throws, the next desenhar
        // still goes through abrir.
        var shader = aberto;
        aberto = null;
        atual = null;
        shader.m_173362_();
    }

    /** Esquece o shader aberto e o cache de programas, sem desaplicar. */
    public static void esquecer() {
        // After this, the next desenhar for any shader runs abrir and rebuilds its entry through
        // programa.
        aberto = null;
        atual = null;
        PROGRAMAS.clear();
    }
}
