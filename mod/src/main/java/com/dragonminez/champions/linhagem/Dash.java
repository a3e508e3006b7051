/*
 * Holds one dash. The final fields fix the intent: double or single, aerial or not, the base
 * direction, the target and whether it heads to or away from it. The public mutable fields carry
 * distance, ki and vigor cost, and the extra, redirect, step, new-direction and refusal flags,
 * which other code may change while the dash is handled. usar and usou record numbered nodes in a
 * 64-bit mask, so a caller can tell whether a node was already applied to this dash.
 */
package com.dragonminez.champions.linhagem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class Dash {
    public final boolean duplo;
    public final boolean aereo;
    public final Vec3 direcao;
    public final LivingEntity alvo;
    public final boolean paraAlvo;
    public final boolean paraLonge;

    /**
     * These fields start from the constructor values or from Java defaults (false, 0, null), and
     * recusado is only switched on through recusar.
     */
    public double distancia;
    public int ki;
    public int vigor;
    public boolean extra;
    public boolean redirecionar;
    public double passo;
    public Vec3 novaDirecao;
    public boolean recusado;

    /** Bitmask dos nos ja marcados neste dash (0..63). */
    private long usados;

    public Dash(boolean duplo, boolean aereo, Vec3 direcao, LivingEntity alvo,
                boolean paraAlvo, boolean paraLonge, double distancia, int ki, int vigor) {
        this.duplo = duplo;
        this.aereo = aereo;
        this.direcao = direcao;
        this.alvo = alvo;
        this.paraAlvo = paraAlvo;
        this.paraLonge = paraLonge;
        this.distancia = distancia;
        this.ki = ki;
        this.vigor = vigor;
    }

    /** Zera o custo de ki e vigor do dash. */
    public void gratis() {
        this.ki = 0;
        this.vigor = 0;
    }

    public void recusar() {
        this.recusado = true;
    }

    /** A nova direcao projetada em XZ e normalizada quando houver; senao a direcao original. */
    public Vec3 direcaoFinal() {
        if (novaDirecao == null) return direcao;
        Vec3 h = new Vec3(novaDirecao.f_82479_, 0, novaDirecao.f_82481_);
        // A new direction with no horizontal component (squared size under 1.0e-6, such as
        // straight up) falls back to the original direction.
        return h.m_82556_() < 1.0e-6 ? direcao : h.m_82541_();
    }

    /**
     * Indices outside 0..63 are ignored, because Java masks long shift counts and 1L << 64 would
     * land on bit 0.
     */
    public void usar(int no) {
        if (no >= 0 && no < 64) usados |= (1L << no);
    }

    public boolean usou(int no) {
        return no >= 0 && no < 64 && ((usados >>> no) & 1L) != 0;
    }
}
