package com.dragonminez.champions.linhagem.racas.saiyajin;

import com.dragonminez.champions.linhagem.LinhagemCtx;

import java.math.BigDecimal;

import net.minecraft.world.entity.LivingEntity;

public final class GuardaDoAlvo {

    private GuardaDoAlvo() { }

    // a fracao de guarda atual do alvo; -1 se nao ha alvo ou se ele nao tem guarda maxima positiva.
    public static double fracao(LinhagemCtx c, LivingEntity alvo) {
        if (alvo == null) return -1.0;
        java.math.BigDecimal max = c.guardaMaxDe(alvo);
        // A null or non-positive maximum returns -1 before asking for a fraction of a zero guard.
        if (max == null || max.signum() <= 0) return -1.0;
        return c.fracaoGuardaDe(alvo);
    }
}
