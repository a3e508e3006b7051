package com.dragonminez.champions.sagarof.cena.logica;

import net.minecraft.world.phys.Vec3;

/**
 * A câmera de uma tomada: posição, base ortonormal e campo de visão.
 */
public record Lente(Vec3 olho, Vec3 frente, Vec3 direita, Vec3 cima, double fov) {

    /** Monta a base da câmera olhando de {@code olho} para {@code alvo}, já rolada. */
    public static Lente de(Vec3 olho, Vec3 alvo, double rolagem, double fov) {
        Vec3 f = alvo.m_82546_(olho);
        // If olho equals alvo, the camera looks along +Z.
        f = f.m_82556_() < 1.0e-9 ? new Vec3(0.0, 0.0, 1.0) : f.m_82541_();
        // Right is forward × world up, so looking along +Z gives (-1, 0, 0). Looking straight up
        // or down falls back to +X.
        Vec3 d = f.m_82537_(new Vec3(0.0, 1.0, 0.0));
        d = d.m_82556_() < 1.0e-9 ? new Vec3(1.0, 0.0, 0.0) : d.m_82541_();
        Vec3 c = d.m_82537_(f);
        double rad = Math.toRadians(rolagem);
        double seno = Math.sin(rad), cosseno = Math.cos(rad);
        // Roll is in degrees around forward: at 90, right becomes the unrolled up and up becomes
        // the unrolled left.
        return new Lente(olho, f,
            d.m_82490_(cosseno).m_82549_(c.m_82490_(seno)),
            c.m_82490_(cosseno).m_82546_(d.m_82490_(seno)), fov);
    }
}
