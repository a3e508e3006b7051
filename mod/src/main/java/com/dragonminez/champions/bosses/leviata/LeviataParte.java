package com.dragonminez.champions.bosses.leviata;

import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import net.minecraft.world.phys.AABB;

/**
 * Uma região do leviatã como entidade de dano. A posição só muda através de {@link #mover};
 * qualquer outra chamada de posicionamento é ignorada.
 */
public final class LeviataParte extends DBSagasPart {

    public final LeviataRegiao regiao;

    /** Deixa passar as escritas de posição feitas por {@link #mover}. */
    private boolean movendo;

    public LeviataParte(LeviataCorpoEntity dono, LeviataRegiao regiao) {
        super(dono, regiao.id, 1F, 1F, 0F, 0F, 0F);
        this.regiao = regiao;
    }

    /**
     * Position writes outside mover are dropped; only the movendo flag lets them through.
     */
    @Override
    public void m_6034_(double x, double y, double z) {
        if (movendo) super.m_6034_(x, y, z);
    }

    /**
     * Posiciona a caixa da região a partir dos cantos calculados; não faz nada se a caixa atual
     * já está a menos de 0.02 de cada canto.
     */
    void mover(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        AABB caixa = m_20191_();
        // The 0.02 tolerance skips rewrites when the computed corners only jitter slightly.
        if (Math.abs(caixa.f_82288_ - minX) < 0.02 && Math.abs(caixa.f_82289_ - minY) < 0.02
                && Math.abs(caixa.f_82290_ - minZ) < 0.02 && Math.abs(caixa.f_82291_ - maxX) < 0.02
                && Math.abs(caixa.f_82292_ - maxY) < 0.02 && Math.abs(caixa.f_82293_ - maxZ) < 0.02) {
            return; // a caixa já está no lugar
        }

        double px = m_20185_(), py = m_20186_(), pz = m_20189_();
        // The flag is cleared in finally, so an exception cannot leave position writes open.
        movendo = true;
        try {
            // The position is the bottom-centre of the box: middle of x and z, minimum y.
            m_6034_((minX + maxX) * 0.5D, minY, (minZ + maxZ) * 0.5D);
        } finally {
            movendo = false;
        }
        // The box is set after the position, because setting the position rebuilds the box from
        // the fixed 1x1 size.
        m_20011_(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
        // posições anteriores ficam na posição de antes do movimento
        f_19790_ = px;
        f_19854_ = px;
        f_19791_ = py;
        f_19855_ = py;
        f_19792_ = pz;
        f_19856_ = pz;
    }
}
