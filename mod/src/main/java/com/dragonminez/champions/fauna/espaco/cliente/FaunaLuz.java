package com.dragonminez.champions.fauna.espaco.cliente;

import com.dragonminez.champions.client.SpaceAtmosphere;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A luz dos corpos da fauna. Duas partes: a tinta ambiente do lote (luz do corpo, sol visivel e
 * grade de cor da atmosfera) e a direcao do sol como luz de shader.
 */
public final class FaunaLuz {

    /** Piso ambiente. */
    static final float BASE = 0.58f;
    /** Quanto a visibilidade do sol soma ao brilho. */
    static final float SOL = 0.42f;

    private FaunaLuz() {}

    /**
     * Tinta do lote: a grade de cor escalada pela luz do corpo e pela visibilidade do sol. Sem sol
     * entra 0.6 de visibilidade; valores nao finitos viram 1.
     */
    public static float[] tinta(float luzCorpo, float solVisto, boolean temSol,
                                float gradeR, float gradeG, float gradeB) {
        // Non-finite light and sun become 1. Without a sun, visibility is fixed at 0.6.
        float l = finito(luzCorpo, 1f), s = temSol ? finito(solVisto, 1f) : 0.6f;
        // k runs from 0.58 (sun hidden) to 1.0 (sun fully seen), times the clamped body light.
        // Example: s=0.5, l=1 gives 0.79.
        float k = (BASE + SOL * clamp(s)) * clamp(l);
        // Each channel is clamped to 0..1, so a grade above 1 cannot go past white.
        return new float[] {
                clamp(finito(gradeR, 1f) * k),
                clamp(finito(gradeG, 1f) * k),
                clamp(finito(gradeB, 1f) * k)};
    }

    /** Tinta com os valores atuais da atmosfera. */
    public static float[] tintaAgora() {
        return tinta(SpaceAtmosphere.bodyLight(), SpaceAtmosphere.sunVisible(), SpaceAtmosphere.hasSun(),
                SpaceAtmosphere.gradeR(), SpaceAtmosphere.gradeG(), SpaceAtmosphere.gradeB());
    }

    /** Segunda luz fixa, vinda de cima. */
    private static final Vector3f CIMA = new Vector3f(0.2f, 1f, -0.7f).normalize();

    /**
     * Liga a direcao do sol da atmosfera e a luz de cima como luzes de shader, em coordenadas da
     * vista. Devolve se ligou.
     */
    public static boolean aplicarSol(Matrix4f vista) {
        if (!DesenhoParametros.luzSol() || !SpaceAtmosphere.hasSun() || vista == null) return false;
        Vec3 sol = SpaceAtmosphere.sunDirection();
        // A NaN or infinite component makes the sum non-finite, so one check covers all three.
        if (sol == null || !Double.isFinite(sol.f_82479_ + sol.f_82480_ + sol.f_82481_)
                || sol.m_82556_() < 1e-6) return false;
        // Shader lights are set in view space. mulDirection ignores the translation of the view.
        Vector3f l0 = new Vector3f((float) sol.f_82479_, (float) sol.f_82480_, (float) sol.f_82481_).normalize()
                .mulDirection(vista);
        Vector3f l1 = new Vector3f(CIMA).mulDirection(vista);
        RenderSystem.setShaderLights(l0, l1);
        return true;
    }

    /** Devolve a iluminacao padrao do mundo depois do lote. */
    public static void restaurar(Matrix4f vista) {
        // A null view leaves the lighting as it is.
        if (vista == null) return;
        ClientLevel nivel = Minecraft.m_91087_().f_91073_;
        if (nivel != null && nivel.m_104583_().m_108885_()) {
            Lighting.m_252995_(vista); // dimensao com luz ambiente constante
        } else {
            Lighting.m_252756_(vista); // luz normal do mundo
        }
    }

    static float clamp(float v) { return v < 0f ? 0f : Math.min(1f, v); }
    static float finito(float v, float senao) { return Float.isFinite(v) ? v : senao; }
}
