/*
 * A hitbox part of a VoragemCorpoEntity whose box is set only through mover. Outside calls to
 * m_6034_ are ignored. While ativa is false, both m_6087_ and the damage override m_6469_ return
 * false without calling super.
 */
package com.dragonminez.champions.bosses.voragem;

import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.AABB;

public final class VoragemParte extends DBSagasPart {

    /**
     * Set only for the duration of mover's own m_6034_ call.
     */
    private boolean movendo;

    private boolean ativa = true;

    VoragemParte(VoragemCorpoEntity dono, String nome) {
        super(dono, nome, 1.0f, 1.0f, 0, 0, 0);
    }

    @Override
    public void m_6034_(double x, double y, double z) {
        if (movendo) super.m_6034_(x, y, z);
    }

    @Override
    public boolean m_6087_() {
        return ativa && super.m_6087_();
    }

    @Override
    public boolean m_6469_(DamageSource fonte, float quantia) {
        return ativa && super.m_6469_(fonte, quantia);
    }

    public boolean ativa() { return ativa; }

    /**
     * An inactive part shrinks to a point at its min corner. The move is skipped when all six
     * bounds are within 0.02 of the current box. Otherwise the position goes to the bottom centre
     * and the box is set explicitly. The finally block resets movendo even if m_6034_ throws, and
     * the six fields after the box get the coordinates from before the move.
     */
    void mover(double mnx, double mny, double mnz, double mxx, double mxy, double mxz, boolean ativa) {
        this.ativa = ativa;
        if (!ativa) { mxx = mnx; mxy = mny; mxz = mnz; }
        AABB atual = m_20191_();
        if (Math.abs(atual.f_82288_ - mnx) < 0.02 && Math.abs(atual.f_82289_ - mny) < 0.02
            && Math.abs(atual.f_82290_ - mnz) < 0.02 && Math.abs(atual.f_82291_ - mxx) < 0.02
            && Math.abs(atual.f_82292_ - mxy) < 0.02 && Math.abs(atual.f_82293_ - mxz) < 0.02) {
            return;
        }
        double ox = m_20185_(), oy = m_20186_(), oz = m_20189_();
        movendo = true;
        try {
            m_6034_((mnx + mxx) * 0.5, mny, (mnz + mxz) * 0.5);
        } finally {
            movendo = false;
        }
        m_20011_(new AABB(mnx, mny, mnz, mxx, mxy, mxz));
        f_19790_ = ox; f_19854_ = ox;
        f_19791_ = oy; f_19855_ = oy;
        f_19792_ = oz; f_19856_ = oz;
    }
}
