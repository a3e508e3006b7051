package com.dragonminez.champions.bosses.coro;

import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import net.minecraft.world.phys.AABB;

/**
 * Uma caixa de dano do Coro, movida pelo corpo conforme a pose.
 */
public final class CoroParte extends DBSagasPart {

    /** A região que esta caixa cobre. */
    public final CoroRegiao regiao;

    /** Só enquanto ligado a posição pode ser alterada; fora de {@link #mover} ela é ignorada. */
    private boolean movendo;

    public CoroParte(CoroCorpoEntity dono, CoroRegiao regiao) {
        // Starts at 1 × 1; the real box is set by mover.
        super(dono, regiao.id, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F);
        this.regiao = regiao;
    }

    @Override
    public void m_6034_(double x, double y, double z) {
        // Outside mover every positioning call is dropped, so only the body places this box.
        if (movendo) {
            super.m_6034_(x, y, z);
        }
    }

    /**
     * Leva a caixa aos limites dados, a não ser que ela já esteja a menos de 0,02 de cada um deles.
     */
    void mover(double xMin, double yMin, double zMin, double xMax, double yMax, double zMax) {
        AABB atual = this.m_20191_();
        // All six faces must be within 0.02 for the move to be skipped.
        if (Math.abs(atual.f_82288_ - xMin) < 0.02 && Math.abs(atual.f_82289_ - yMin) < 0.02
                && Math.abs(atual.f_82290_ - zMin) < 0.02 && Math.abs(atual.f_82291_ - xMax) < 0.02
                && Math.abs(atual.f_82292_ - yMax) < 0.02 && Math.abs(atual.f_82293_ - zMax) < 0.02) {
            return; // a caixa já está no lugar
        }
        movendo = true;
        // finally resets the flag even if positioning throws, so later outside calls stay blocked.
        try {
            // Bottom centre of the box: xMin 0, xMax 4 gives x 2, and y is yMin.
            this.m_6034_((xMin + xMax) * 0.5D, yMin, (zMin + zMax) * 0.5D);
        } finally {
            movendo = false;
        }
        // Set after positioning, so this box replaces the one derived from the 1 × 1 size.
        this.m_20011_(new AABB(xMin, yMin, zMin, xMax, yMax, zMax));
        // Alinha as posições anteriores à nova, para o salto não ser tratado como movimento.
        this.f_19854_ = this.f_19790_ = this.m_20185_();
        this.f_19855_ = this.f_19791_ = this.m_20186_();
        this.f_19856_ = this.f_19792_ = this.m_20189_();
    }
}
