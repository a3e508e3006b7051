package com.dragonminez.champions.desafios.tematicas;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Decide se um dano é "golpe verdadeiro": acerto direto do atacante ou de um
 * projétil dele. Dano mágico e causas passivas NÃO contam.
 */
public final class GolpeDireto {

    private GolpeDireto() {
    }

    /**
     * Prefixos de causa que sempre são propagação passiva (linhagem, artefatos,
     * script secundário, desafios, bosses). Conferidos contra o início da
     * {@code ability} do dano.
     */
    static final List<String> PASSIVAS = List.of(
            "linhagem:", "artefatos:", "champions:script_secondary",
            "dragonminez:desafio_", "bosses:");

    /**
     * {@code true} se o dano vindo de {@code atacante} conta como golpe
     * verdadeiro: a entidade direta é o próprio atacante ou um projétil dele,
     * e o dano não é mágico nem de causa passiva.
     */
    public static boolean de(@Nullable Entity atacante, @Nullable DamageSource damageSource, @Nullable String abilityCause) {
        // Without an attacker or a damage source there is nothing to attribute, so either null
        // always yields false.
        if (atacante == null || damageSource == null) return false;
        Entity direto = damageSource.m_7640_();
        // A projectile counts only when its owner is the very same object as the attacker, not
        // merely an equal one.
        boolean projetilDoAtacante = direto instanceof Projectile p && p.m_19749_() == atacante;
        boolean ambiental;
        // If the damage type check throws, the hit is treated as not environmental instead of
        // aborting the decision.
        try {
            ambiental = damageSource.m_276093_(DamageTypes.f_268530_)
                    || damageSource.m_276093_(DamageTypes.f_268515_);
        } catch (RuntimeException ignorado) {
            ambiental = false;
        }
        return golpe(direto == atacante, projetilDoAtacante, ambiental, abilityCause);
    }

    /**
     * Decisão pura: o hit é golpe verdadeiro?
     */
    public static boolean golpe(boolean ehOCaminho, boolean projetilDoCaminho,
                                boolean ambiental, @Nullable String abilityCause) {
        // Exclusions win: an environmental or passive hit is never a true hit, even when the
        // attacker struck directly.
        if (ambiental || passiva(abilityCause)) return false;
        return ehOCaminho || projetilDoCaminho;
    }

    /**
     * @return {@code true} se {@code ability} começa com algum prefixo de
     *         propagação passiva.
     */
    public static boolean passiva(@Nullable String ability) {
        // Null or blank causes are never passive. Matching ignores case and surrounding spaces, so
        // " Bosses:x" matches "bosses:".
        if (ability == null || ability.isBlank()) return false;
        String minusculo = ability.trim().toLowerCase(Locale.ROOT);
        for (String prefixo : PASSIVAS) {
            if (minusculo.startsWith(prefixo)) return true;
        }
        return false;
    }
}
