/*
 * Draws flat rings of light around a point, either in a plane taken from the camera or
 * perpendicular to a given axis. anel builds two in-plane axes with base, then turns each pair of
 * neighbouring entries in the VitrineDRegras radius and opacity profiles into a band of SEG quads.
 * onda calls anel once per echo, deriving each echo's radius, width and strength from its delayed
 * age.
 */
package com.dragonminez.champions.vitrines.cliente;

import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.vitrines.logica.VitrineDRegras;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/** Anéis e ondas de luz em volta de um centro. */
@OnlyIn(Dist.CLIENT)
public final class VitrineAnel {
    /**
     * Angular slices per band; 96 slices make each quad span 3.75 degrees.
     */
    private static final int SEG = 96;

    private VitrineAnel() {}

    /** Os dois eixos do plano do anel. */
    private static Vec3[] base(Camera camera, Vec3 centro) {
        // With no axis, the plane's two axes come from the camera's negated forward vector and its
        // up vector.
        if (centro == null) {
            Vector3f frente = camera.m_252775_();
            Vector3f acima = camera.m_253028_();
            // sem eixo: usa a direção da câmera (invertida) e o "para cima" dela
            return new Vec3[]{new Vec3(-frente.x(), -frente.y(), -frente.z()), new Vec3(acima.x(), acima.y(), acima.z())};
        }
        // com eixo: dois vetores perpendiculares a ele
        Vec3 n = centro.m_82556_() < 1.0e-9 ? new Vec3(0, 1, 0) : centro.m_82541_();
        // Picks a helper vector that is not nearly parallel to n, so the cross product never
        // collapses; for n = (0,1,0) the helper is X and the first axis becomes (0,0,1).
        Vec3 casco = Math.abs(n.f_82480_) > 0.92 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 basePlana = casco.m_82537_(n).m_82541_();
        // Crossing n with the first axis gives a second unit axis perpendicular to both.
        return new Vec3[]{basePlana, n.m_82537_(basePlana).m_82541_()};
    }

    private static Vec3 em(Vec3 centro, Vec3[] base, double raio, double ang) {
        return centro.m_82549_(base[0].m_82490_(Math.cos(ang) * raio)).m_82549_(base[1].m_82490_(Math.sin(ang) * raio));
    }

    /** Um anel com o perfil de raios, opacidades e cores de {@link VitrineDRegras}. */
    public static void anel(PoseStack ps, Camera camera, Vec3 centro, Vec3 eixo,
                            double raio, double largura, int corNucleo, int corCauda, float forca) {
        // Skips rings too faint or too small to show.
        if (forca <= 0.01f || raio <= 0.02) return;
        Vec3[] base = base(camera, eixo);
        DsDesenho.Pincel px = new DsDesenho.Pincel(ps, camera, DsDesenho.luz());
        double[] perfilS = VitrineDRegras.PERFIL_S;
        double[] perfilA = VitrineDRegras.PERFIL_A;
        for (int p = 0; p + 1 < perfilS.length; p++) {
            // Profile offsets scale with largura around raio; with raio 2, largura 0.5 and offsets
            // -1 and 0, the band spans radii 1.5 to 2.
            double r0 = Math.max(0, raio + perfilS[p] * largura);
            double r1 = Math.max(0, raio + perfilS[p + 1] * largura);
            if (r1 <= 0) continue;
            int c0 = DsDesenho.argb(forca * (float) perfilA[p], VitrineDRegras.corDoPerfil(p, corNucleo, corCauda));
            int c1 = DsDesenho.argb(forca * (float) perfilA[p + 1], VitrineDRegras.corDoPerfil(p + 1, corNucleo, corCauda));
            for (int i = 0; i < SEG; i++) {
                double a0 = 2 * Math.PI * i / SEG;
                double a1 = 2 * Math.PI * (i + 1) / SEG;
                // Inner corners take c0 and outer corners c1, so colour and opacity blend across
                // the band's width.
                px.quad(em(centro, base, r0, a0), em(centro, base, r1, a0), em(centro, base, r1, a1), em(centro, base, r0, a1),
                        c0, c1, c1, c0);
            }
        }
    }

    /**
     * A onda e seus ecos: anéis voltados para a câmera se {@code noChao}, e perpendiculares a
     * {@code eixoFront} se ele vier.
     */
    public static void onda(PoseStack ps, Camera camera, Vec3 centro, double idade, double velo, double raio0,
                            double vida, double raioMax, double largura, int eco, int corNucleo, int corCauda,
                            boolean noChao, Vec3 eixoFront, float forca) {
        // Echo count is clamped to 0..4, and the loop runs downward so the main wave (index 0) is
        // drawn last.
        int ecos = Math.max(0, Math.min(4, eco));
        for (int i = ecos; i >= 0; i--) {
            double idadeEco = idade - VitrineDRegras.ecoAtraso(i);
            if (idadeEco <= 0 || idadeEco >= 1.0) continue;
            double r = VitrineDRegras.raioDaOnda(idadeEco, velo, raio0, vida, raioMax);
            // Echoes are drawn at 60% of the main wave's width.
            double larg = VitrineDRegras.larguraDaOnda(idadeEco, r, largura) * (i == 0 ? 1.0 : 0.6);
            float fe = forca * (float) (VitrineDRegras.alfaDaOnda(idadeEco, vida) * VitrineDRegras.ecoForca(i));
            if (noChao) anel(ps, camera, centro, null, r, larg, corNucleo, corCauda, fe);
            if (eixoFront != null) {
                // When a ground ring is also drawn, the axis ring is dimmed to 60%.
                anel(ps, camera, centro, eixoFront, r, larg, corNucleo, corCauda, fe * (noChao ? 0.6f : 1f));
            }
        }
    }
}
