package com.dragonminez.common.init;

import com.dragonminez.Reference;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * The mod's damage types. Damage types are data: each key here has a file under
 * data/dragonminez/damage_type/ naming it.
 */
public final class MainDamageTypes {
    /** Damage from ki projectiles and other ki attacks. */
    public static final ResourceKey<DamageType> KIBLAST = key("kiblast");
    /** Damage from melee strike attacks (combos, strike techniques). */
    public static final ResourceKey<DamageType> STRIKE_ATTACK = key("strike_attack");
    /** Damage from standing too close to a sun. */
    public static final ResourceKey<DamageType> SOLAR_HEAT = key("solar_heat");

    private MainDamageTypes() {
    }

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.m_135785_(Registries.f_268580_, ResourceLocation.fromNamespaceAndPath(Reference.MOD_ID, id));
    }

    /**
     * A ki damage source. The direct entity is what carried the ki (the projectile or the user),
     * the causing entity is who gets the credit; either may be null.
     */
    public static DamageSource kiblast(Level level, @Nullable Entity direct, @Nullable Entity causing) {
        return level.m_269111_().m_269298_(KIBLAST, direct, causing);
    }

    /**
     * A strike damage source from an attacker; the technique id names the strike that dealt it.
     */
    public static DamageSource strikeAttack(ServerLevel level, LivingEntity attacker, String techniqueId) {
        return level.m_269111_().m_269298_(STRIKE_ATTACK, attacker, attacker);
    }

    public static DamageSource solarHeat(ServerLevel level) {
        return level.m_269111_().m_269079_(SOLAR_HEAT);
    }

    public static boolean isKiblastDamage(DamageSource source) {
        return source != null && source.m_276093_(KIBLAST);
    }

    public static boolean isStrikeAttackDamage(DamageSource source) {
        return source != null && source.m_276093_(STRIKE_ATTACK);
    }
}
