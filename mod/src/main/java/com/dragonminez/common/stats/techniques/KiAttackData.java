package com.dragonminez.common.stats.techniques;

import com.dragonminez.common.stats.StatsData;

import java.math.BigDecimal;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

/**
 * A ki technique: the shape of the blast, what it does, its colors, size, speed, damage
 * multiplier and ki cost. {@link #calculateDerivedValues()} works out the cast time, cooldown
 * and cost the game uses from the values set.
 */
public class KiAttackData extends TechniqueData {

    public enum KiType {
        SMALL_BALL, MEDIUM_BALL, GIANT_BALL, LASER, WAVE, BARRAGE, BEAM, DISK, EXPLOSION, AREA, SHIELD
    }

    public enum Utility {
        DAMAGE, HEAL
    }

    private KiType kiType = KiType.SMALL_BALL;
    private Utility utility = Utility.DAMAGE;
    private float damageMultiplier = 1.0F;
    private int colorInterior = 0xFFFFFF;
    private int colorExterior = 0x66CCFF;
    private float size = 1.0F;
    private float speed = 1.0F;
    private int armorPenetration;
    private String animation = "";
    private double baseCost;
    private float pvpIncomingPostureMultiplier = 1.0F;
    private int actualCastTime;
    private int actualCooldown;
    private double calculatedCost;

    public KiType getKiType() { return kiType; }
    public void setKiType(KiType kiType) { this.kiType = kiType == null ? KiType.SMALL_BALL : kiType; }
    public void setUtility(Utility utility) { this.utility = utility == null ? Utility.DAMAGE : utility; }
    /** What the technique does; a zero damage multiplier makes no damage technique. */
    public Utility getEffectiveUtility() { return utility == Utility.DAMAGE && damageMultiplier <= 0.0F ? Utility.HEAL : utility; }
    public float getDamageMultiplier() { return damageMultiplier; }
    public void setDamageMultiplier(float damageMultiplier) { this.damageMultiplier = Math.max(0.0F, damageMultiplier); }
    public int getColorInterior() { return colorInterior; }
    public void setColorInterior(int colorInterior) { this.colorInterior = colorInterior & 0xFFFFFF; }
    public int getColorExterior() { return colorExterior; }
    public void setColorExterior(int colorExterior) { this.colorExterior = colorExterior & 0xFFFFFF; }
    public float getSize() { return size; }
    public void setSize(float size) { this.size = Math.max(0.05F, size); }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = Math.max(0.0F, speed); }
    public int getArmorPenetration() { return armorPenetration; }
    public void setArmorPenetration(int armorPenetration) { this.armorPenetration = Math.max(0, Math.min(100, armorPenetration)); }
    public String getAnimation() { return animation; }
    public void setAnimation(String animation) { this.animation = animation == null ? "" : animation; }
    /** The animation family: "ki.small_ball" gives "ki". */
    public String getAnimationPrefix() {
        int dot = animation.indexOf('.');
        return dot < 0 ? animation : animation.substring(0, dot);
    }
    public void setBaseCost(double baseCost) { this.baseCost = Double.isFinite(baseCost) ? Math.max(0.0D, baseCost) : 0.0D; }
    public float getPvpIncomingPostureMultiplier() { return pvpIncomingPostureMultiplier; }
    public void setPvpIncomingPostureMultiplier(float value) { this.pvpIncomingPostureMultiplier = Math.max(0.0F, value); }

    /** Cast time in ticks after {@link #calculateDerivedValues()}. */
    public int getActualCastTime() { return actualCastTime; }
    /** Cooldown in ticks after {@link #calculateDerivedValues()}. */
    public int getActualCooldown() { return actualCooldown; }

    /**
     * Works out the cast time, cooldown and ki cost. Bigger blasts take longer: the cast time
     * grows with the type (a barrage and a small ball the least, a giant ball the most) and the
     * size; the cost is the base cost plus what the damage multiplier and size add.
     */
    public void calculateDerivedValues() {
        double typeFactor = switch (kiType) {
            case SMALL_BALL, BARRAGE -> 1.0D;
            case MEDIUM_BALL, DISK, SHIELD -> 1.5D;
            case LASER -> 1.25D;
            case WAVE, BEAM -> 2.0D;
            case GIANT_BALL, EXPLOSION, AREA -> 3.0D;
        };
        actualCastTime = castTime <= 0 ? 0 : (int) Math.ceil(castTime * typeFactor * Math.max(0.5D, Math.min(2.0D, size)));
        actualCooldown = Math.max(0, cooldown);
        calculatedCost = baseCost + damageMultiplier * typeFactor * 10.0D * Math.max(0.5D, size);
    }

    /** The ki cost for the given stats: the calculated cost scaled by the owner's maximum energy share. */
    public BigDecimal getCalculatedCostExact(StatsData stats) {
        BigDecimal cost = BigDecimal.valueOf(calculatedCost);
        if (stats == null) return cost;
        // One point of cost is one thousandth of the owner's maximum ki, never less than one.
        BigDecimal share = stats.getMaxEnergyExact().movePointLeft(3).max(BigDecimal.ONE);
        return cost.multiply(share);
    }

    public double getCalculatedCost(StatsData stats) {
        double value = getCalculatedCostExact(stats).doubleValue();
        return Double.isFinite(value) ? value : Double.MAX_VALUE;
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = super.save();
        tag.m_128359_("KiType", kiType.name());
        tag.m_128359_("Utility", utility.name());
        tag.m_128350_("DamageMultiplier", damageMultiplier);
        tag.m_128405_("ColorInterior", colorInterior);
        tag.m_128405_("ColorExterior", colorExterior);
        tag.m_128350_("Size", size);
        tag.m_128350_("Speed", speed);
        tag.m_128405_("ArmorPenetration", armorPenetration);
        tag.m_128359_("Animation", animation);
        tag.m_128347_("BaseCost", baseCost);
        tag.m_128350_("PvpIncomingPostureMultiplier", pvpIncomingPostureMultiplier);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        if (tag == null) return;
        super.load(tag);
        try {
            setKiType(KiType.valueOf(tag.m_128461_("KiType").toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            setKiType(KiType.SMALL_BALL);
        }
        try {
            setUtility(Utility.valueOf(tag.m_128461_("Utility").toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            setUtility(Utility.DAMAGE);
        }
        if (tag.m_128441_("DamageMultiplier")) setDamageMultiplier(tag.m_128457_("DamageMultiplier"));
        if (tag.m_128441_("ColorInterior")) setColorInterior(tag.m_128451_("ColorInterior"));
        if (tag.m_128441_("ColorExterior")) setColorExterior(tag.m_128451_("ColorExterior"));
        if (tag.m_128441_("Size")) setSize(tag.m_128457_("Size"));
        if (tag.m_128441_("Speed")) setSpeed(tag.m_128457_("Speed"));
        setArmorPenetration(tag.m_128451_("ArmorPenetration"));
        setAnimation(tag.m_128461_("Animation"));
        setBaseCost(tag.m_128459_("BaseCost"));
        if (tag.m_128441_("PvpIncomingPostureMultiplier")) setPvpIncomingPostureMultiplier(tag.m_128457_("PvpIncomingPostureMultiplier"));
        calculateDerivedValues();
    }
}
