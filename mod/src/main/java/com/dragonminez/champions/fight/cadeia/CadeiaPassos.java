package com.dragonminez.champions.fight.cadeia;

import com.dragonminez.champions.fight.strikes.StrikeTimelines;
import com.dragonminez.common.combat.weapon.WeaponAttributes;

/**
 * As propriedades de cada passo de ramo: clipe no chao e no ar, animacao base e
 * caixa de acerto.
 */
public final class CadeiaPassos {
    private CadeiaPassos() {}

    public record Passo(int ramo, String clipeChao, String clipeAr, String base, WeaponAttributes.HitBoxShape caixa) {
        /** Clipe dessa situacao (chao ou ar). */
        public String clipe(boolean ar) {
            return ar ? clipeAr : clipeChao;
        }
    }

    /**
     * Some clips and bases are shared between steps. PAUSA and RODEIO use the same air clip, and
     * INVESTIDA and RODEIO use the same base.
     */
    public static final Passo PAUSA = new Passo(CadeiaRegras.PAUSA, "combat.golpe_circular", "combat.golpe_ar_circular", "combat.lowkick_right", WeaponAttributes.HitBoxShape.HORIZONTAL_PLANE);
    public static final Passo INVESTIDA = new Passo(CadeiaRegras.INVESTIDA, "combat.golpe_frontal", "combat.golpe_ar_voadora", "combat.gutkick_right", WeaponAttributes.HitBoxShape.FORWARD_BOX);
    public static final Passo RECUO = new Passo(CadeiaRegras.RECUO, "combat.golpe_chicote", "combat.golpe_ar_chicote", "combat.one_handed_punch_right", WeaponAttributes.HitBoxShape.FORWARD_BOX);
    public static final Passo RODEIO = new Passo(CadeiaRegras.RODEIO, "combat.golpe_lateral", "combat.golpe_ar_circular", "combat.gutkick_right", WeaponAttributes.HitBoxShape.VERTICAL_PLANE);

    public static Passo de(int ramo) {
        // CORRENTE and any unknown ramo return null, and callers treat null as "use the chain".
        return switch (ramo) {
            case CadeiaRegras.PAUSA -> PAUSA;
            case CadeiaRegras.INVESTIDA -> INVESTIDA;
            case CadeiaRegras.RECUO -> RECUO;
            case CadeiaRegras.RODEIO -> RODEIO;
            default -> null; // corrente
        };
    }

    /**
     * O clipe do passo: ramos usam o clipe do proprio passo; a corrente usa a
     * timeline nativa por vaga, volta e ar. Vaga fora da tabela = null.
     */
    public static String variante(int ramo, int vaga, int volta, boolean ar) {
        Passo p = de(ramo);
        if (p != null) return p.clipe(ar);
        // The bounds are checked against VAGAS, and the lookup is VARIANTES[ar][volta][vaga], with
        // volta reduced to its low bit.
        if (vaga < 0 || vaga >= StrikeTimelines.VAGAS.length) return null;
        return StrikeTimelines.VARIANTES[ar ? 1 : 0][volta & 1][vaga];
    }

    /** Attack do passo: o MESMO angulo/upswing/sons da base, com caixa e base do passo. */
    public static WeaponAttributes.Attack ataque(Passo p, WeaponAttributes.Attack base, double dano) {
        // Without a step (the chain), the base attack is returned unchanged and dano is ignored.
        if (p == null || base == null) return base;
        return new WeaponAttributes.Attack(null, p.caixa(), dano, base.angle(),
                base.upswing(), p.base(), base.swingSound(), base.impactSound());
    }
}
