/*
 * Draws the guardian sphere entity as a solid globe with a constellation of five-pointed stars, a
 * highlight and a pulsing halo. The globe centre is raised by a bobbing height cy that depends on
 * the entity's state. A camera-facing basis (n, eU, eV) is built from the vector from the globe
 * centre to the camera. The stars, the highlight and the halos are placed in that plane, just
 * outside the shell. The star layout and size come from RiftEsferaDesenho, based on the entity's
 * star count.
 */
package com.dragonminez.champions.desafios.tematicas.rift.cliente;

import com.dragonminez.champions.desafios.tematicas.rift.EsferaGuardiaoEntity;
import com.dragonminez.champions.desafios.tematicas.rift.desenho.RiftEsferaDesenho;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.desafios.visual.render.DsMalhas;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Render da Esfera do Guardião — globo rodeado por uma constelação de estrelas voltada à câmera.
 */
@OnlyIn(Dist.CLIENT)
public class EsferaGuardiaoRenderer extends EntityRenderer<EsferaGuardiaoEntity> {

    public EsferaGuardiaoRenderer(EntityRendererProvider.Context contexto) {
        super(contexto);
        // raio da sombra
        this.f_114477_ = 0.3f;
    }

    @Override
    public ResourceLocation m_5478_(EsferaGuardiaoEntity entidade) {
        return DsMalhas.BRANCO;
    }

    @Override
    protected boolean m_6512_(EsferaGuardiaoEntity entidade) {
        return false;
    }

    @Override
    public void m_7392_(EsferaGuardiaoEntity esfera, float yaw, float parcial, PoseStack pose,
                        MultiBufferSource buffers, int luz) {
        float t = (esfera.f_19797_ + parcial) / 20f;
        Vec3 pos = esfera.m_20318_(parcial);
        Vec3 cam = this.f_114476_.f_114358_.m_90583_();

        // centro do globo: a entidade sobe/cai de leve, com amplitude e ritmo conforme o estado
        float raio = 0.36f;
        // State 0 bobs with amplitude 0.07 at 2.1 rad per unit of t, and any other state bobs with
        // amplitude 0.03 at 5.0. For example, state 0 at a sine peak gives cy = 0.47.
        float cy = 0.40f + (esfera.estado() == 0 ? 0.07f * (float) Math.sin(t * 2.1)
                : 0.03f * (float) Math.sin(t * 5.0f));
        // The camera position is taken relative to the globe centre, not the entity origin, so
        // that cy is subtracted and the glows face the camera from the true centre.
        Vector3f camRel = new Vector3f((float) (cam.f_82479_ - pos.f_82479_),
                (float) (cam.f_82480_ - pos.f_82480_ - cy), (float) (cam.f_82481_ - pos.f_82481_));

        // corpo: esfera sólida
        VertexConsumer corpo = buffers.m_6299_(RenderType.m_110446_(DsMalhas.BRANCO));
        DsMalhas.esfera(corpo, pose, raio, cy, 22, 14, 0xA8285F, luz);

        Matrix4f m = pose.m_85850_().m_252922_();
        Vector3f n = new Vector3f(camRel).normalize(); // eixo "para a câmera"
        // When n is nearly vertical, crossing it with the up axis would give an almost-zero vector
        // that cannot be normalized, so the X axis is used as reference instead.
        Vector3f refEixo = (Math.abs(n.y) > 0.95f) ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        // eU and eV are unit vectors perpendicular to n and to each other, forming the plane that
        // faces the camera.
        Vector3f eU = new Vector3f(refEixo).cross(n).normalize();
        Vector3f eV = new Vector3f(n).cross(eU).normalize();

        // constelação: estrelas na casca, na face voltada à câmera
        VertexConsumer brilho = buffers.m_6299_(DsDesenho.veu());
        int estrelas = esfera.estrelas();
        float[][] pontos = RiftEsferaDesenho.estrelas(estrelas);
        float tamanho = RiftEsferaDesenho.tamanhoEstrela(estrelas);
        int corAura = DsDesenho.argb(1f, 0x4A0A22);
        int corNucleo = DsDesenho.argb(1f, 0xFFC94D);
        for (float[] p : pontos) {
            // Each star starts at the shell point facing the camera, pushed 0.012 beyond the
            // radius, then is shifted by (p[0], p[1]) within the plane. The stars therefore lie on
            // a flat patch tangent to the globe.
            float sx = n.x * (raio + 0.012f) + eU.x * p[0] + eV.x * p[1];
            float sy = cy + n.y * (raio + 0.012f) + eU.y * p[0] + eV.y * p[1];
            float sz = n.z * (raio + 0.012f) + eU.z * p[0] + eV.z * p[1];
            // The aura is drawn 18% larger behind the core. The core is moved 0.002 further toward
            // the camera so the two layers are not coplanar.
            estrela(brilho, m, sx, sy, sz, tamanho * 1.18f, eU, eV, corAura);
            estrela(brilho, m, sx + n.x * 0.002f, sy + n.y * 0.002f, sz + n.z * 0.002f,
                    tamanho, eU, eV, corNucleo);
        }

        // reflexo claro junto à casca
        VertexConsumer glow = buffers.m_6299_(DsDesenho.luz());
        float offX = n.x * (raio + 0.010f), offY = n.y * (raio + 0.010f), offZ = n.z * (raio + 0.010f);
        DsMalhas.brilho(glow, m, 0f + offX + eV.x * 0.15f - eU.x * 0.10f,
                cy + offY + eV.y * 0.15f - eU.y * 0.10f, 0f + offZ + eV.z * 0.15f - eU.z * 0.10f,
                0.10f, DsDesenho.argb(0.55f, 0xFFE6F0), camRel);
        // halo pulsante em duas camadas em volta do globo
        float pulso = 0.85f + 0.15f * (float) Math.sin(t * 2.4);
        DsMalhas.brilho(glow, m, 0, cy, 0, raio * 2.4f, DsDesenho.argb(0.16f * pulso, 0xFF4F9A), camRel);
        DsMalhas.brilho(glow, m, 0, cy, 0, raio * 1.45f, DsDesenho.argb(0.22f * pulso, 0xFF4F9A), camRel);

        super.m_7392_(esfera, yaw, parcial, pose, buffers, luz);
    }

    // estrela de cinco pontas no plano (eU, eV), desenhada como quads a partir do centro
    private static void estrela(VertexConsumer cons, Matrix4f m, float cx, float cy, float cz,
                                float r, Vector3f eU, Vector3f eV, int cor) {
        final int P = 5;
        for (int i = 0; i < P; i++) {
            // The first tip sits at 90°, along +eV. Each iteration spans 72°, with the notch
            // midway at 36°.
            double ang1 = Math.PI / 2.0 + (Math.PI * 2.0 * i) / P;
            double ang2 = ang1 + (Math.PI * 2.0) / (P * 2);
            double ang3 = ang1 + (Math.PI * 2.0) / P;
            float[] ponta1 = ponto(cx, cy, cz, eU, eV, (float) Math.cos(ang1) * r, (float) Math.sin(ang1) * r);
            // Notches are at 45% of the tip radius, which gives the star its inward points.
            float[] reentrancia = ponto(cx, cy, cz, eU, eV, (float) Math.cos(ang2) * r * 0.45f, (float) Math.sin(ang2) * r * 0.45f);
            float[] ponta2 = ponto(cx, cy, cz, eU, eV, (float) Math.cos(ang3) * r, (float) Math.sin(ang3) * r);
            // Each point emits four vertices (centre, tip, notch, next tip), so one star adds 20
            // vertices.
            DsMalhas.luz(cons, m, cx, cy, cz, cor);
            DsMalhas.luz(cons, m, ponta1[0], ponta1[1], ponta1[2], cor);
            DsMalhas.luz(cons, m, reentrancia[0], reentrancia[1], reentrancia[2], cor);
            DsMalhas.luz(cons, m, ponta2[0], ponta2[1], ponta2[2], cor);
        }
    }

    /**
     * Converts plane coordinates (du, dv) around the centre into a 3D position using the eU and eV
     * axes.
     */
    private static float[] ponto(float cx, float cy, float cz, Vector3f eU, Vector3f eV, float du, float dv) {
        return new float[]{cx + eU.x * du + eV.x * dv, cy + eU.y * du + eV.y * dv, cz + eU.z * du + eV.z * dv};
    }
}
