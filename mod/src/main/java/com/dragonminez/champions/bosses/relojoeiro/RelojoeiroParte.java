/*
 * Acts as a hit box of the Relojoeiro body that can only be placed through mover, which also sets
 * whether it is active. An inactive part is shrunk to a point and reports false from m_6087_ and
 * m_6469_, so it takes no hits. mover skips any update whose six box edges already lie within 0.02
 * of the target.
 */
package com.dragonminez.champions.bosses.relojoeiro;

import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.AABB;

public final class RelojoeiroParte extends DBSagasPart {

    private boolean movendo;
    private boolean ativa = true;

    RelojoeiroParte(RelojoeiroCorpoEntity dono, String nome) {
        super(dono, nome, 1f, 1f, 0f, 0f, 0f);
    }

    @Override
    public void m_6034_(double x, double y, double z) {
        // Position writes outside mover are ignored, so the box stays where mover last put it.
        if (movendo) super.m_6034_(x, y, z);
    }

    @Override
    public boolean m_6087_() {
        return ativa && super.m_6087_();
    }

    @Override
    public boolean m_6469_(DamageSource fonte, float quanto) {
        return ativa && super.m_6469_(fonte, quanto);
    }

    public boolean ativa() {
        return ativa;
    }

    void mover(double x0, double y0, double z0, double x1, double y1, double z1, boolean ativa) {
        this.ativa = ativa;
        // An inactive part collapses to its min corner, e.g. (1,2,3)-(4,5,6) becomes
        // (1,2,3)-(1,2,3).
        if (!ativa) { x1 = x0; y1 = y0; z1 = z0; }

        AABB caixa = m_20191_();
        if (Math.abs(caixa.f_82288_ - x0) < 0.02 && Math.abs(caixa.f_82289_ - y0) < 0.02 && Math.abs(caixa.f_82290_ - z0) < 0.02
                && Math.abs(caixa.f_82291_ - x1) < 0.02 && Math.abs(caixa.f_82292_ - y1) < 0.02 && Math.abs(caixa.f_82293_ - z1) < 0.02) {
            return;
        }

        double px = m_20185_(), py = m_20186_(), pz = m_20189_();
        movendo = true;
        // finally clears movendo even if the write throws, otherwise later stray position writes
        // would be accepted.
        try {
            // Position is the horizontal centre at the bottom edge, e.g. x0=1, x1=3 gives x=2 and
            // y=y0.
            m_6034_((x0 + x1) * 0.5, y0, (z0 + z1) * 0.5);
        } finally {
            movendo = false;
        }
        // Set after the position, so this explicit box replaces whatever box the position write
        // produced.
        m_20011_(new AABB(x0, y0, z0, x1, y1, z1));
        // These fields receive the position from before the move, not the new centre.
        this.f_19790_ = px; this.f_19854_ = px;
        this.f_19791_ = py; this.f_19855_ = py;
        this.f_19792_ = pz; this.f_19856_ = pz;
    }
}
