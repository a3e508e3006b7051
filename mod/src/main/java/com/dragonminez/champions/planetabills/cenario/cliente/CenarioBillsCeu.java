/*
 * Draws the client sky as one full-screen quad shaded by the sky shader. camera turns the view
 * rotation and projection into a world-space basis, the vertical half-angle tangent, the aspect
 * ratio and a per-pixel size, and keeps them in static fields. desenhar reads whatever camera last
 * wrote, so camera runs first each frame. desenhar sends those values, the palette, the rules, the
 * sun and five astro entries to the shader, then passada draws the lazily built quad and restores
 * the GL state it touched.
 */
package com.dragonminez.champions.planetabills.cenario.cliente;

import com.dragonminez.champions.client.CeuSemBalanco;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.planetabills.cenario.CenarioBillsCalc;
import com.dragonminez.champions.planetabills.cenario.CenarioBillsRegras;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
final class CenarioBillsCeu {
    private CenarioBillsCeu() {}

    static final Vector3f DIREITA = new Vector3f(1, 0, 0);
    static final Vector3f CIMA = new Vector3f(0, 1, 0);
    static final Vector3f FRENTE = new Vector3f(0, 0, -1);
    /**
     * These defaults apply until camera first runs or when the projection scales are near zero.
     */
    static float tanY = 0.7f, aspecto = 1.6f, pixelK = 1e-3f;
    /**
     * Scratch vectors reused on every call; transform writes each rotated result back into them.
     */
    private static final Vector3f D0 = new Vector3f(), C0 = new Vector3f(), F0 = new Vector3f();

    static void camera(Matrix4f proj) {
        Matrix3f inv = RenderSystem.getInverseViewRotationMatrix();
        inv.transform(D0.set(1, 0, 0));
        inv.transform(C0.set(0, 1, 0));
        inv.transform(F0.set(0, 0, -1));
        float sy = Math.abs(proj.m11());
        float sx = Math.abs(proj.m00());
        // For a perspective projection m11 is 1 / tan(fovY / 2) and m00 is m11 / aspect, so these
        // lines recover the half-angle tangent and width / height.
        tanY = sy > 1e-4f ? 1f / sy : 0.7f;
        aspecto = sx > 1e-4f ? sy / sx : 1.6f;
        int altura = Math.max(1, Minecraft.m_91087_().m_91268_().m_85442_());
        // World size of one screen pixel at unit distance: tanY 0.7 on a 1080-pixel window gives
        // about 0.0013. The height is at least 1, so this never divides by zero.
        pixelK = 2f * tanY / altura;
        // The axes sent to the shader are the ones CeuSemBalanco derives from this basis, not the
        // raw rotated vectors.
        CeuSemBalanco.base(proj, tanY, aspecto, D0, C0, F0);
        DIREITA.set(CeuSemBalanco.DIREITA);
        CIMA.set(CeuSemBalanco.CIMA);
        FRENTE.set(CeuSemBalanco.FRENTE);
    }

    private static ShaderInstance de;
    private static AbstractUniform uDireita, uCima, uFrente, uTanY, uAspecto, uPixelK;
    private static AbstractUniform uForca, uTempo, uSolDir, uSolCor;
    private static AbstractUniform uZenite, uAlto, uMeio, uBaixo, uHorizonte, uChao, uBanda, uAnti;
    private static AbstractUniform uNuvemLuz, uNuvemSombra, uCamadas, uAstroLuz;
    private static final AbstractUniform[] U_ASTRO = new AbstractUniform[5];
    private static final AbstractUniform[] U_ASTRO_COR = new AbstractUniform[5];

    private static void cache(ShaderInstance s) {
        // Handles are looked up by name only when a different shader instance arrives, for example
        // after a reload.
        if (s == de) return;
        uDireita = s.m_173356_("Direita");
        uCima = s.m_173356_("Cima");
        uFrente = s.m_173356_("Frente");
        uTanY = s.m_173356_("TanY");
        uAspecto = s.m_173356_("Aspecto");
        uPixelK = s.m_173356_("PixelK");
        uForca = s.m_173356_("Forca");
        uTempo = s.m_173356_("Tempo");
        uSolDir = s.m_173356_("SolDir");
        uSolCor = s.m_173356_("SolCor");
        uZenite = s.m_173356_("CorZenite");
        uAlto = s.m_173356_("CorAlto");
        uMeio = s.m_173356_("CorMeio");
        uBaixo = s.m_173356_("CorBaixo");
        uHorizonte = s.m_173356_("CorHorizonte");
        uChao = s.m_173356_("CorChao");
        uBanda = s.m_173356_("Banda");
        uAnti = s.m_173356_("Anti");
        uNuvemLuz = s.m_173356_("NuvemLuz");
        uNuvemSombra = s.m_173356_("NuvemSombra");
        uCamadas = s.m_173356_("Camadas");
        uAstroLuz = s.m_173356_("AstroLuz");
        for (int i = 0; i < 5; i++) {
            U_ASTRO[i] = s.m_173356_("Astro" + i);
            U_ASTRO_COR[i] = s.m_173356_("AstroCor" + i);
        }
        de = s;
    }

    /**
     * Send the first three palette components, plus a separate scalar as the fourth in the v4
     * case.
     */
    private static void v3(AbstractUniform u, float[] c) { u.m_5889_(c[0], c[1], c[2]); }
    private static void v4(AbstractUniform u, float[] c, float w) { u.m_5805_(c[0], c[1], c[2], w); }

    static void uniformes(ShaderInstance s) {
        cache(s);
        CenarioBillsCalc.Paleta p = CenarioBillsCliente.PALETA;
        CenarioBillsRegras a = CenarioBillsCliente.regras();

        uDireita.m_5889_(DIREITA.x, DIREITA.y, DIREITA.z);
        uCima.m_5889_(CIMA.x, CIMA.y, CIMA.z);
        uFrente.m_5889_(FRENTE.x, FRENTE.y, FRENTE.z);
        uTanY.m_5985_(tanY);
        uAspecto.m_5985_(aspecto);
        uPixelK.m_5985_(pixelK);
        uForca.m_5985_(1.0f);
        uTempo.m_5985_(CenarioBillsCliente.tempoS);

        uSolDir.m_5889_(CenarioBillsCliente.SOL[0], CenarioBillsCliente.SOL[1], CenarioBillsCliente.SOL[2]);
        v4(uSolCor, p.sol, p.solTamanho);
        v3(uZenite, p.zenite); v3(uAlto, p.alto); v3(uMeio, p.meio); v3(uBaixo, p.baixo);
        v3(uHorizonte, p.horizonte); v3(uChao, p.chao);
        v4(uBanda, p.banda, p.bandaForca);
        v4(uAnti, p.anti, p.antiForca);
        v4(uNuvemLuz, p.nuvemLuz, p.nuvemCobertura);
        v4(uNuvemSombra, p.nuvemSombra, p.nuvemOpacidade);

        // Packs four layer switches into one vector: clouds and astros as 0 or 1, the palette's
        // star value, and high quality as 0 or 1.
        uCamadas.m_5805_(a.nuvens ? 1f : 0f, a.astros ? 1f : 0f, p.estrelas, a.altaQualidade() ? 1f : 0f);
        // There are five astro slots, each with a four-component direction and a four-component
        // colour, matching the handles cached above.
        for (int k = 0; k < 5; k++) {
            float[] d = CenarioBillsCliente.ASTRO_DIR[k];
            float[] c = CenarioBillsCliente.ASTRO_COR[k];
            U_ASTRO[k].m_5805_(d[0], d[1], d[2], d[3]);
            U_ASTRO_COR[k].m_5805_(c[0], c[1], c[2], c[3]);
        }
        v4(uAstroLuz, p.astroLuz, p.astroNevoa);
    }

    /**
     * Reads the current sky shader at call time, so a reloaded instance is picked up.
     */
    private static final Supplier<ShaderInstance> SHADER = () -> CenarioBillsShaders.ceu;
    /**
     * Identity is used for both matrices, so the quad's -1..1 corners are already in clip space
     * and cover the whole screen.
     */
    private static final Matrix4f ID = new Matrix4f();
    private static VertexBuffer quad;

    // Quadrado em tela cheia usado para desenhar o céu pelo shader.
    private static VertexBuffer quad() {
        // Built once with 0..1 texture coordinates at the corners, then kept in a static buffer
        // until soltar.
        if (quad == null) {
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            b.m_5483_(-1.0, -1.0, 0.0).m_7421_(0.0f, 0.0f).m_5752_();
            b.m_5483_(1.0, -1.0, 0.0).m_7421_(1.0f, 0.0f).m_5752_();
            b.m_5483_(1.0, 1.0, 0.0).m_7421_(1.0f, 1.0f).m_5752_();
            b.m_5483_(-1.0, 1.0, 0.0).m_7421_(0.0f, 1.0f).m_5752_();
            VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vb.m_85921_();
            vb.m_231221_(b.m_231175_());
            VertexBuffer.m_85931_();
            quad = vb;
        }
        return quad;
    }

    static void soltar() {
        try {
            if (quad != null) quad.close();
        } catch (RuntimeException | LinkageError ignored) {}
        quad = null;
    }

    static void desenhar() {
        ShaderInstance s = CenarioBillsShaders.ceu;
        // Nothing is drawn until the sky shader has loaded.
        if (s == null) return;
        uniformes(s);
        passada(s);
    }

    static void passada(ShaderInstance s) {
        // Reads the live GL state so the finally block can restore exactly what was there, even if
        // drawing throws.
        boolean leitura = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean masc = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int func = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        try {
            // Depth testing stays on with LEQUAL so nearer geometry already drawn hides the sky.
            // Depth writes are off so the sky never hides anything drawn later, and culling is off
            // so the quad shows regardless of its winding.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.disableCull();
            ChampionsBlend.translucent(SHADER);

            VertexBuffer vb = quad();
            vb.m_85921_();
            vb.m_253207_(ID, ID, s);
            VertexBuffer.m_85931_();
        } finally {
            RenderSystem.depthMask(masc);
            RenderSystem.depthFunc(func);
            if (leitura) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            // Undoes the blend setup made by translucent.
            ChampionsBlend.restoreVanillaCache();
        }
    }
}
