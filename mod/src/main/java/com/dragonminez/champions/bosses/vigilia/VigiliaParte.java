/*
 * Hitbox part of the boss body; its box and active flag change only through mover. While inactive,
 * the part reports false from m_6087_ and m_6469_, and its box is collapsed to a point. Outside
 * mover, calls to m_6034_ are ignored, so only the body can place it.
 */
package com.dragonminez.champions.bosses.vigilia;

import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.AABB;

public final class VigiliaParte extends DBSagasPart {

    public final int indice;
    private boolean movendo;
    private boolean ativa;

    /**
     * The name comes from indice: below 18 it is "olho_" plus the index, 18 is "pupila", and
     * anything higher is "casca_" plus the index.
     */
    VigiliaParte(VigiliaCorpoEntity pai, int indice) {
        super(pai,
                indice < 18 ? "olho_" + indice : indice == 18 ? "pupila" : "casca_" + indice,
                1.0F, 1.0F, 0.0F, 0.0F, 0.0F);
        this.indice = indice;
    }

    /**
     * Same split as the name: the index itself below 18, -1 for 18, and -2 above.
     */
    public int regiao() {
        return indice < 18 ? indice : indice == 18 ? -1 : -2;
    }

    @Override
    public void m_6034_(double x, double y, double z) {
        if (movendo) {
            super.m_6034_(x, y, z);
        }
    }

    @Override
    public boolean m_6087_() {
        return ativa && super.m_6087_();
    }

    @Override
    public boolean m_6469_(DamageSource fonte, float dano) {
        return ativa && super.m_6469_(fonte, dano);
    }

    public boolean ativa() {
        return ativa;
    }

    void mover(double minX, double minY, double minZ,
               double maxX, double maxY, double maxZ, boolean ativa) {
        this.ativa = ativa;
        // Inactive parts get a zero-size box at the min corner.
        if (!ativa) {
            maxX = minX;
            maxY = minY;
            maxZ = minZ;
        }

        AABB atual = m_20191_();
        // A box within 0.02 on all six bounds counts as unchanged and is skipped.
        if (Math.abs(atual.f_82288_ - minX) < 0.02 && Math.abs(atual.f_82289_ - minY) < 0.02
                && Math.abs(atual.f_82290_ - minZ) < 0.02 && Math.abs(atual.f_82291_ - maxX) < 0.02
                && Math.abs(atual.f_82292_ - maxY) < 0.02 && Math.abs(atual.f_82293_ - maxZ) < 0.02) {
            return;
        }

        double x = m_20185_();
        double y = m_20186_();
        double z = m_20189_();
        // The flag lets the override forward this one call; finally clears it even if the call
        // throws.
        movendo = true;
        try {
            m_6034_((minX + maxX) * 0.5, minY, (minZ + maxZ) * 0.5);
        } finally {
            movendo = false;
        }
        m_20011_(new AABB(minX, minY, minZ, maxX, maxY, maxZ));

        // These six fields are set back to the coordinates read before the move.
        f_19790_ = x;
        f_19854_ = x;
        f_19791_ = y;
        f_19855_ = y;
        f_19792_ = z;
        f_19856_ = z;
    }
}
