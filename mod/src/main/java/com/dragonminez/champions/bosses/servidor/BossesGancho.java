/*
 * Entry points into the boss fight code, each delegating to ContaServidor and catching
 * RuntimeException and LinkageError, so a failure there is reported through avisar and answered
 * with a neutral value, false or BigDecimal.ZERO. corpo recognises a boss body by the TAG_CORPO
 * key in the entity's persistent data, and only while the switch is on.
 */
package com.dragonminez.champions.bosses.servidor;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.luta.ContaServidor;

import java.math.BigDecimal;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class BossesGancho {

    public static final String TAG_CORPO = "dmz_boss_corpo";

    private BossesGancho() {}

    public static boolean corpo(LivingEntity alvo) {
        return BossesChave.ligada() && alvo != null
                && alvo.getPersistentData().m_128441_(TAG_CORPO);
    }

    /**
     * Does nothing and returns false unless corpo accepts the entity.
     */
    public static boolean ferirPostura(LivingEntity corpo, double fracao, String fonte) {
        if (!corpo(corpo)) return false;
        try {
            return ContaServidor.ferirPostura(corpo, fracao, fonte);
        } catch (RuntimeException | LinkageError erro) {
            ContaServidor.avisar("ferirPostura", erro);
            return false;
        }
    }

    /**
     * Unlike ferirPostura, it does no corpo check and passes every call on; on error it returns
     * ZERO, not bruto.
     */
    public static BigDecimal aplicar(LivingEntity atacante, LivingEntity alvo, Object vidaExata,
                                     BigDecimal bruto, String habilidade, DamageSource fonte) {
        try {
            return ContaServidor.aplicar(atacante, alvo, vidaExata, bruto, habilidade, fonte);
        } catch (RuntimeException | LinkageError erro) {
            ContaServidor.avisar("aplicar", erro);
            return BigDecimal.ZERO;
        }
    }
}
