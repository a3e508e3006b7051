package com.dragonminez.champions.sagarof.cena.logica;

import net.minecraft.world.phys.Vec3;

/**
 * Um ponto no chão e a direção para que olha.
 */
public record Marca(String id, Vec3 pos, double yaw, double pitch) {

    /** A direção para que a marca olha. */
    public Vec3 frente() { return Base.direcao(this.yaw); }

    /** O referencial desta marca. */
    public Base base() { return Base.de(this.pos, this.yaw); }

    /** Um ponto no sistema da marca, como {@link Base#mundo} faria. */
    public Vec3 mais(double direita, double cima, double frente) {
        // Each call builds a fresh Base from pos and yaw, so the facing comes from yaw alone.
        return this.base().mundo(direita, cima, frente);
    }
}
