/*
 * Captures everything the scene renderer needs for one frame: pegar fills the camera rotation,
 * position, projection, frustum, clock, day and night, light direction and sky colour, then
 * pegarNevoa copies the current fog. Later calls read this snapshot. vistaGirada multiplies the
 * view by a scene rotation, and visivel tests a model's box against the captured frustum. The
 * matrices are reused between calls, so a result stays valid only until the next call.
 */
package com.dragonminez.champions.cenario.cliente;

import com.dragonminez.champions.cenario.comum.CenarioCalc;
import com.dragonminez.champions.cenario.comum.CenarioGiro;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Estado capturado no comeco de cada quadro: camera, projecao, frustum, relogio,
 * dia e noite, direcao da luz, cor do ceu e nevoa.
 */
final class CenarioQuadro {

    /**
     * Holds only the camera rotation, with no translation; the camera position is kept apart in
     * cx, cy and cz.
     */
    final Matrix4f vista = new Matrix4f();
    final Matrix4f proj = new Matrix4f();
    /**
     * Scratch matrices for vistaGirada, which returns girada itself, so the next call overwrites
     * the matrix that was handed out.
     */
    final Matrix4f girada = new Matrix4f();
    final Matrix4f giro = new Matrix4f();
    final Vector3f direita = new Vector3f();
    final Vector3f cima = new Vector3f();
    double cx, cy, cz;
    double tempo;
    double dia = 1, noite = 0;
    double[] luz = {0, 1, 0};
    final float[] ceu = new float[3];
    final float[] horizonte = new float[3];
    float pixelK = 0.001F;
    final float[] nevoaCor = new float[4];
    /**
     * Float.MAX_VALUE until pegarNevoa has run at least once.
     */
    float nevoaInicio = Float.MAX_VALUE, nevoaFim = Float.MAX_VALUE; // nevoa medida no quadro
    Frustum frustum;
    /**
     * Frame number from the last pegar, or -1 before the first one.
     */
    long quadro = -1;
    int desenhos;

    /**
     * Fixed when the class loads; tempo counts seconds from this moment.
     */
    static final long INICIO = System.nanoTime();

    /**
     * Copia inicio, fim e cor da nevoa atual do RenderSystem; a cor tambem passa a
     * ser a do horizonte.
     */
    void pegarNevoa() {
        nevoaInicio = RenderSystem.getShaderFogStart();
        nevoaFim = RenderSystem.getShaderFogEnd();
        float[] fc = RenderSystem.getShaderFogColor();
        nevoaCor[0] = fc[0];
        nevoaCor[1] = fc[1];
        nevoaCor[2] = fc[2];
        nevoaCor[3] = fc[3];
        // The horizon colour is replaced by the fog colour on every frame.
        horizonte[0] = fc[0];
        horizonte[1] = fc[1];
        horizonte[2] = fc[2];
    }

    void pegar(Camera cam, Matrix4f projecao, Frustum fr, float parcial, long qtd) {
        Minecraft mc = Minecraft.m_91087_();
        Matrix3f rot = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        // A copy is inverted because JOML's invert changes the matrix in place, and rot is still
        // needed to turn unit X and Y into the camera's right and up vectors.
        vista.identity().set(new Matrix3f(rot).invert());
        rot.transform(direita.set(1, 0, 0));
        rot.transform(cima.set(0, 1, 0));
        proj.set(projecao);
        Vec3 c = cam.m_90583_();
        cx = c.f_82479_;
        cy = c.f_82480_;
        cz = c.f_82481_;
        // Example: with |m11| = 2 and a window value of 1000, pixelK = 2 × 0.5 / 1000 = 0.001.
        float sy = Math.abs(proj.m11());
        // projecao degenerada (sy perto de 0): usa um fator padrao
        pixelK = 2F * (sy > 1e-4F ? 1F / sy : 0.7F) / Math.max(1, mc.m_91268_().m_85442_());
        frustum = fr;
        tempo = CenarioCalc.segundos(System.nanoTime(), INICIO);
        // Without a level, dia, noite, luz and ceu keep their previous values.
        if (mc.f_91073_ != null) {
            dia = CenarioCalc.dia(mc.f_91073_.m_104805_(parcial));
            noite = 1 - dia;
            luz = CenarioCalc.luz(mc.f_91073_.m_46490_(parcial));
            Vec3 cu = mc.f_91073_.m_171660_(c, parcial);
            ceu[0] = (float) cu.f_82479_;
            ceu[1] = (float) cu.f_82480_;
            ceu[2] = (float) cu.f_82481_;
        }
        pegarNevoa();
        quadro = qtd;
        desenhos = 0;
    }

    Matrix4f vistaGirada(CenarioGiro g) {
        float[] cm = g.colunas();
        giro.set(cm);
        return girada.set(vista).mul(giro);
    }

    boolean visivel(CenarioDesenho.Cena cena, double[] f, CenarioDesenho.Modelo m) {
        if (frustum == null || m.caixa == null) return true;
        // Only two opposite corners are moved into world space, then sorted on each axis so that
        // min ≤ max.
        double[] a = cena.giro.paraMundo(f[0] + m.caixa[0], f[1] + m.caixa[1], f[2] + m.caixa[2]);
        double[] b = cena.giro.paraMundo(f[0] + m.caixa[3], f[1] + m.caixa[4], f[2] + m.caixa[5]);
        AABB caixa = new AABB(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])).m_82400_(1);
        return frustum.m_113029_(caixa);
    }

}
