/*
 * Connects the rules to live entities. It reads the fury config, falling back to defaults when
 * loading fails, and keeps a MULTIPLY_TOTAL modifier under the fixed UUID ATAQUE with the amount
 * from FuriaRegras.cadencia. The modifier's presence is what emFuria reports, manter keeps its
 * amount current and tirar removes it.
 */
package com.dragonminez.champions.combat.furia;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FuriaConfig;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class FuriaRitmo {

    private FuriaRitmo() {}

    /**
     * Derived from a fixed name, so every run uses the same UUID.
     */
    public static final UUID ATAQUE =
            UUID.nameUUIDFromBytes("dragonminez:furia/ataque".getBytes(StandardCharsets.UTF_8));

    private static final String NOME = "dragonminez:furia";

    static FuriaConfig config() {
        try {
            return ConfigManager.getCombatConfig().getFuria();
        } catch (RuntimeException | LinkageError e) {
            return new FuriaConfig();
        }
    }

    public static boolean emFuria(Entity e) {
        if (!(e instanceof LivingEntity vivo)) return false;
        AttributeInstance at = vivo.m_21051_(Attributes.f_22283_);
        return at != null && at.m_22111_(ATAQUE) != null;
    }

    public static float tetoClipe(Entity e) {
        try {
            return emFuria(e) ? FuriaRegras.tetoClipe(true, FuriaRegras.Config.de(config()))
                    : FuriaRegras.TETO_CLIPE_NORMAL;
        } catch (RuntimeException ex) {
            return FuriaRegras.TETO_CLIPE_NORMAL;
        }
    }

    /**
     * Interval floor from config; 2.0 when it is null or fails to load.
     */
    static float piso() {
        try {
            Integer v = ConfigManager.getCombatConfig().getAttackIntervalCap();
            return v == null ? 2.0F : v.floatValue();
        } catch (RuntimeException | LinkageError e) {
            return 2.0F;
        }
    }

    static void manter(LivingEntity e, FuriaRegras.Config c) {
        AttributeInstance at = e.m_21051_(Attributes.f_22283_);
        if (at == null) return;

        AttributeModifier atual = at.m_22111_(ATAQUE);
        double tem = atual == null ? 0.0 : atual.m_22218_();

        double valor = at.m_22135_();
        // Treats valor as already scaled by 1 + tem and divides that out, so the target is
        // computed from the unboosted value instead of compounding.
        double semFuria = valor / (1.0 + tem);
        double quer = FuriaRegras.cadencia(semFuria, piso(), c).modificador();
        if (!Double.isFinite(quer) || quer < 0.0) quer = 0.0;

        // An amount within 1e-6 of the current one is left alone instead of being removed and
        // re-added.
        if (atual != null && Math.abs(quer - tem) <= 1.0E-6) return;

        at.m_22120_(ATAQUE);
        at.m_22118_(new AttributeModifier(ATAQUE, NOME, quer, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    static void tirar(LivingEntity e) {
        if (e == null) return;
        AttributeInstance at = e.m_21051_(Attributes.f_22283_);
        if (at == null) return;
        if (at.m_22111_(ATAQUE) != null) at.m_22120_(ATAQUE);
    }
}
