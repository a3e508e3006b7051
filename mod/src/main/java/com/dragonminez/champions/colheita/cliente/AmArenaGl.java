/*
 * Issues the GL draw calls for three arena piece effects, each through its own shader held in a
 * static field. Each method returns early when its shader or buffer is null, then sets uniforms
 * from the piece and the clock. It binds the shader, sets blend, cull and depth state, draws the
 * buffer with AmArena.PROJ, and re-enables culling.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

final class AmArenaGl {

    /**
     * Volatile, so each method reads its field once into a local and uses that one instance even
     * if the field is reassigned meanwhile.
     */
    static volatile ShaderInstance CORTE, COSTURA, ABISMO, PEDRA, CORTINA, DOMO, GEADA, CRISTAL;

    private AmArenaGl() { }

    /**
     * Ambient colour fed to the corte shader.
     */
    static final float[] AMB = {0.42f, 0.38f, 0.55f};

    static void u(ShaderInstance s, String name, float... v) {
        AmPalcoGl.u(s, name, v);
    }

    static void corte(AmArenaPeca p, Matrix4f pose, boolean pecaNua) {
        // pecaNua picks the buffer for the bare piece, otherwise the one with the hole.
        VertexBuffer vb = pecaNua ? p.vbCortePeca : p.vbCorteBuraco;
        ShaderInstance s = CORTE;
        if (vb == null || s == null) return;
        double cBorda = AmMundo.ss(0.0, 1.0, p.pose.sobe() / 2.2);
        u(s, "Amb", AMB[0], AMB[1], AMB[2]);
        u(s, "Disco", p.P.disco() ? 1.0f : 0.0f);
        // Clamped to at least 1, so a lenteCentro of 0.4 sends 1.0.
        u(s, "ProfMax", (float) Math.max(1.0, p.P.lenteCentro));
        u(s, "Brilho", (float) (p.P.disco() ? 1.2 * cBorda : 0.0));
        u(s, "BrilhoCor", 0.75f, 0.30f, 1.60f);
        // A negative racha clamps to zero, and a racha of 0.5 gives 0.3.
        u(s, "Brasa", (float) (0.6 * Math.max(0.0, p.pose.racha())));
        u(s, "BrasaCor", p.cor[0], p.cor[1], p.cor[2]);
        // Wrapping the clock at 3600 keeps the float small enough to stay precise, so 3700.5
        // becomes 100.5.
        u(s, "Tempo", (float) (AmArena.relogio % 3600.0));
        RenderSystem.setShader(() -> s);
        ChampionsBlend.prime(() -> s);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        AmArena.prof(true, true);
        vb.m_85921_();
        vb.m_253207_(pose, AmArena.PROJ, s);
        VertexBuffer.m_85931_();
        RenderSystem.enableCull();
    }

    static void abismo(AmArenaPeca p, Matrix4f pose, double relogio) {
        ShaderInstance s = ABISMO;
        if (s == null || p.vbAbismo == null) return;
        double cView = AmMundo.ss(0.0, 1.0, p.pose.sobe() / 2.2);
        // Offsets are the piece's reference block minus the camera, so ref x 100 with camX 98.5
        // gives 1.5; Centro adds them to abismoC.
        float ox = (float) (p.ref.m_123341_() - AmArena.camX);
        float oy = (float) (p.ref.m_123342_() - AmArena.camY);
        float oz = (float) (p.ref.m_123343_() - AmArena.camZ);
        u(s, "Desloc", ox, oy, oz);
        u(s, "Centro", (float) (p.abismoC[0] + ox), (float) (p.abismoC[1] + oy), (float) (p.abismoC[2] + oz));
        u(s, "Raio", (float) (p.P.raio + 0.4));
        // K runs from 0.20 when cView is 0 up to 1.05 when it is 1.
        u(s, "K", (float) (0.20 + 0.85 * cView));
        u(s, "Cor", 0.85f, 0.32f, 1.70f);
        u(s, "Tempo", (float) (relogio % 3600.0));
        RenderSystem.setShader(() -> s);
        ChampionsBlend.prime(() -> s);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        AmArena.prof(true, true);
        p.vbAbismo.m_85921_();
        p.vbAbismo.m_253207_(pose, AmArena.PROJ, s);
        VertexBuffer.m_85931_();
        RenderSystem.enableCull();
    }

    static void costura(AmArenaPeca p, Matrix4f pose, float[] cor, double k, double relogio) {
        ShaderInstance s = COSTURA;
        if (s == null || p.vbCostura == null) return;
        u(s, "Cor", cor[0], cor[1], cor[2]);
        u(s, "K", (float) k);
        u(s, "Tempo", (float) (relogio % 3600.0));
        RenderSystem.setShader(() -> s);
        ChampionsBlend.prime(() -> s);
        RenderSystem.enableBlend();
        // additive blending (GL_ONE, GL_ONE)
        RenderSystem.blendFunc(1, 1);
        RenderSystem.disableCull();
        // Unlike the opaque passes, this one passes false as the second depth flag.
        AmArena.prof(true, false);
        p.vbCostura.m_85921_();
        p.vbCostura.m_253207_(pose, AmArena.PROJ, s);
        VertexBuffer.m_85931_();
        RenderSystem.enableCull();
        // Resets the blend function, disables blending and turns the depth mask back on, so the
        // additive state does not reach later draws.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
    }

}
