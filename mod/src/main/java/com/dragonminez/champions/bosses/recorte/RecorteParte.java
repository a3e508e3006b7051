/*
 * A body part of RecorteCorpoEntity tied to one region of RecorteRegioes. The overridden position
 * setter drops every call unless mover is running. mover places the part at the bottom centre of a
 * given box, sets that box, and then sets the six inherited coordinate fields to the coordinates
 * read before the move.
 */
package com.dragonminez.champions.bosses.recorte;

import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import net.minecraft.world.phys.AABB;

public final class RecorteParte extends DBSagasPart {

    public final RecorteRegioes.Regiao regiao;

    private boolean movendo;

    public RecorteParte(RecorteCorpoEntity dono,
                        RecorteRegioes.Regiao regiao) {
        // The 1 by 1 size only applies until mover sets the real box.
        super(dono, regiao.id(), 1.0F, 1.0F, 0.0F, 0.0F, 0.0F);
        this.regiao = regiao;
    }

    @Override
    public void m_6034_(double x, double y, double z) {
        if (movendo) super.m_6034_(x, y, z);
    }

    void mover(double[] c) {
        AABB b = this.m_20191_();
        // If every bound is within 0.02 of the target, the move is skipped.
        if (Math.abs(b.f_82288_ - c[0]) < 0.02
                && Math.abs(b.f_82289_ - c[1]) < 0.02
                && Math.abs(b.f_82290_ - c[2]) < 0.02
                && Math.abs(b.f_82291_ - c[3]) < 0.02
                && Math.abs(b.f_82292_ - c[4]) < 0.02
                && Math.abs(b.f_82293_ - c[5]) < 0.02) return;

        double px = this.m_20185_(), py = this.m_20186_(), pz = this.m_20189_();

        // The flag is raised only around this one call, and the finally clears it even if the call
        // throws.
        movendo = true;
        try {
            // The position is the box's x and z midpoints at its lowest y.
            this.m_6034_((c[0] + c[3]) * 0.5, c[1], (c[2] + c[5]) * 0.5);
        } finally {
            movendo = false;
        }
        this.m_20011_(new AABB(c[0], c[1], c[2], c[3], c[4], c[5]));

        // All six fields get the coordinates from before the move.
        this.f_19790_ = px; this.f_19854_ = px;
        this.f_19791_ = py; this.f_19855_ = py;
        this.f_19792_ = pz; this.f_19856_ = pz;
    }
}
