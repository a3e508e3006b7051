/*
 * Holds a character's spendable pools and counters, and keeps each one inside its range on every
 * write. Energy, stamina and poise are exact decimals whose ceilings are read from the owning
 * stats at the moment of each write, so a caller that changes those stats calls clampToMaximums to
 * pull the pools back under them. The float methods convert at the edge: non-finite input becomes
 * zero and output past float range becomes Float.MAX_VALUE. Training points pass through a
 * cancellable event and a balance cap before they are added. save and load move every value to and
 * from an NBT compound, storing the big numbers as strings.
 */
package com.dragonminez.common.stats.character;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.numeric.TrainingPointBalanceLimit;
import com.dragonminez.common.stats.StatsData;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

/**
 * What a character spends and earns: energy (ki), stamina and poise, each kept between zero and
 * the maximum its owner's stats give; training points and attribute points to spend; and the
 * charge, power release, racial skill count and alignment values.
 */
public class Resources {
	/**
	 * Upper bound for powerRelease; setPowerRelease turns 1200 into 1000.
	 */
	private static final int MAX_RELEASE = 1000;

	/**
	 * May be null; the max helpers then return null, which clamp reads as no ceiling, and refill
	 * does nothing.
	 */
	private final StatsData owner;
	/**
	 * The three pools start at zero and are never negative, since writes go through clamp and load
	 * floors at zero.
	 */
	private BigDecimal currentEnergy = BigDecimal.ZERO;
	private BigDecimal currentStamina = BigDecimal.ZERO;
	private BigDecimal currentPoise = BigDecimal.ZERO;
	/**
	 * Whole-number balances kept non-negative: setters and load route through nonNegative, and the
	 * capped add only adds an amount floored at zero.
	 */
	private BigInteger trainingPoints = BigInteger.ZERO;
	private BigInteger pendingAttributePoints = BigInteger.ZERO;
	private int actionCharge;
	/**
	 * Defaults are a release of 50 percent and an alignment of 100; charge and racial count start
	 * at 0.
	 */
	private int powerRelease = 50;
	private int racialSkillCount;
	private int alignment = 100;

	/** Resources of the given stats; with no owner the values have no upper limit. */
	public Resources(StatsData owner) {
		this.owner = owner;
	}

	private BigDecimal maxEnergy() { return owner == null ? null : owner.getMaxEnergyExact(); }
	private BigDecimal maxStamina() { return owner == null ? null : owner.getMaxStaminaExact(); }
	private BigDecimal maxPoise() { return owner == null ? null : owner.getMaxPoiseExact(); }

	/** value kept within [0, maximum]; a null maximum leaves only the floor. */
	static BigDecimal clamp(BigDecimal value, BigDecimal maximum) {
		// Null becomes zero and negatives are raised to zero. For example, clamp(-5, 100) is 0 and
		// clamp(150, 100) is 100, while a negative maximum such as -3 counts as 0, so the result
		// is 0.
		BigDecimal v = value == null ? BigDecimal.ZERO : value.max(BigDecimal.ZERO);
		return maximum == null ? v : v.min(maximum.max(BigDecimal.ZERO));
	}

	static float toFloat(BigDecimal value) {
		// A BigDecimal past float range, such as 1E40, gives infinity from floatValue; it is
		// reported as Float.MAX_VALUE so callers never see infinity.
		float f = value.floatValue();
		return Float.isFinite(f) ? f : Float.MAX_VALUE;
	}

	private static BigDecimal decimal(float value) {
		// NaN and the infinities become zero, so setCurrentEnergy(Float.NaN) empties the pool and
		// addEnergy(Float.POSITIVE_INFINITY) adds nothing.
		return Float.isFinite(value) ? BigDecimal.valueOf(value) : BigDecimal.ZERO;
	}

	private static BigInteger nonNegative(BigInteger value) {
		// Null or negative values become zero; for example, -7 is stored as 0.
		return value == null || value.signum() < 0 ? BigInteger.ZERO : value;
	}

	// Energy (ki)

	public BigDecimal getCurrentEnergyExact() { return currentEnergy; }
	public float getCurrentEnergy() { return toFloat(currentEnergy); }
	public float getEnergy() { return getCurrentEnergy(); }
	/**
	 * The ceiling is read from the owner on each call, so the same value can clamp differently
	 * after the owner's stats change.
	 */
	public void setCurrentEnergyExact(BigDecimal value) { currentEnergy = clamp(value, maxEnergy()); }
	public void setCurrentEnergy(float value) { setCurrentEnergyExact(decimal(value)); }
	/**
	 * A null amount is ignored. The sum is clamped again, so adding 50 to 80 with a maximum of 100
	 * leaves 100.
	 */
	public void addEnergyExact(BigDecimal amount) { if (amount != null) setCurrentEnergyExact(currentEnergy.add(amount)); }
	public void addEnergy(float amount) { addEnergyExact(decimal(amount)); }
	/**
	 * Subtraction floors at zero: removing 50 from 30 leaves 0, not -20.
	 */
	public void removeEnergyExact(BigDecimal amount) { if (amount != null) setCurrentEnergyExact(currentEnergy.subtract(amount)); }
	public void removeEnergy(float amount) { removeEnergyExact(decimal(amount)); }

	// Stamina

	public BigDecimal getCurrentStaminaExact() { return currentStamina; }
	public float getCurrentStamina() { return toFloat(currentStamina); }
	public void setCurrentStaminaExact(BigDecimal value) { currentStamina = clamp(value, maxStamina()); }
	public void setCurrentStamina(float value) { setCurrentStaminaExact(decimal(value)); }
	public void addStaminaExact(BigDecimal amount) { if (amount != null) setCurrentStaminaExact(currentStamina.add(amount)); }
	public void addStamina(float amount) { addStaminaExact(decimal(amount)); }
	public void removeStaminaExact(BigDecimal amount) { if (amount != null) setCurrentStaminaExact(currentStamina.subtract(amount)); }
	public void removeStamina(float amount) { removeStaminaExact(decimal(amount)); }

	// Poise

	public BigDecimal getCurrentPoiseExact() { return currentPoise; }
	public float getCurrentPoise() { return toFloat(currentPoise); }
	public void setCurrentPoiseExact(BigDecimal value) { currentPoise = clamp(value, maxPoise()); }
	public void setCurrentPoise(float value) { setCurrentPoiseExact(decimal(value)); }

	/** Brings every value back within its maximum (after the maxima changed). */
	public void clampToMaximums() {
		// Needed after the owner's maxima fall: with energy at 500 and a new maximum of 300,
		// energy drops to 300. Without this call the stored value stays above the ceiling until
		// the next write.
		currentEnergy = clamp(currentEnergy, maxEnergy());
		currentStamina = clamp(currentStamina, maxStamina());
		currentPoise = clamp(currentPoise, maxPoise());
	}

	/** Fills energy, stamina and poise to their maxima. */
	public void refill() {
		// Without an owner there is no maximum to fill to, so the values stay as they are.
		if (owner == null) return;
		// Clamping the maximum against itself turns a negative maximum into 0.
		currentEnergy = clamp(maxEnergy(), maxEnergy());
		currentStamina = clamp(maxStamina(), maxStamina());
		currentPoise = clamp(maxPoise(), maxPoise());
	}

	// Training and attribute points

	public BigInteger getTrainingPointsExact() { return trainingPoints; }
	public float getTrainingPoints() { return trainingPoints.floatValue(); }
	public void setTrainingPointsExact(BigInteger value) { trainingPoints = nonNegative(value); }

	/**
	 * Adds training points without taking the balance past limit: balance 90, amount 20 and
	 * limit 100 add 10. Returns what was added. The owner's player gains the amount its
	 * TPGainEvent leaves, or nothing when the event is canceled.
	 */
	public BigInteger addTrainingPointsCappedExact(BigInteger amount, BigInteger limit) {
		// Null, zero and negative amounts add nothing and post no event.
		if (amount == null || amount.signum() <= 0) return BigInteger.ZERO;
		Player player = owner == null ? null : owner.getPlayer();
		if (player != null) {
			DMZEvent.TPGainEvent event = new DMZEvent.TPGainEvent(player, amount);
			// The bus returns true when a listener cancels the event; nothing is added then.
			if (MinecraftForge.EVENT_BUS.post(event)) return BigInteger.ZERO;
			// Listeners may change the gain; the changed amount replaces the requested one and is
			// checked again for being positive.
			amount = event.getTpGainExact();
			if (amount.signum() <= 0) return BigInteger.ZERO;
		}
		// The balance limit's result is floored at zero, so an acceptance below zero can never
		// lower the balance.
		BigInteger accepted = TrainingPointBalanceLimit.accepted(trainingPoints, amount, limit).max(BigInteger.ZERO);
		trainingPoints = trainingPoints.add(accepted);
		return accepted;
	}

	public BigInteger getPendingAttributePointsExact() { return pendingAttributePoints; }
	public void setPendingAttributePointsExact(BigInteger value) { pendingAttributePoints = nonNegative(value); }
	public void removePendingAttributePoints(int amount) {
		// Amounts of zero or less are ignored; removing 5 from 3 leaves 0.
		if (amount > 0) pendingAttributePoints = nonNegative(pendingAttributePoints.subtract(BigInteger.valueOf(amount)));
	}

	// Charge, release and counters

	public int getActionCharge() { return actionCharge; }
	/**
	 * Charge stays within 0 to 100: 130 becomes 100 and -4 becomes 0.
	 */
	public void setActionCharge(int value) { actionCharge = Math.max(0, Math.min(100, value)); }

	/** Power release in percent, 0 to 1000. */
	public int getPowerRelease() { return powerRelease; }
	public void setPowerRelease(int value) { powerRelease = Math.max(0, Math.min(MAX_RELEASE, value)); }
	public void setRelease(int value) { setPowerRelease(value); }

	public int getRacialSkillCount() { return racialSkillCount; }
	/**
	 * A negative amount can lower the count but not below zero: 2 plus -5 gives 0.
	 */
	public void addRacialSkillCount(int amount) { racialSkillCount = Math.max(0, racialSkillCount + amount); }

	/** Alignment from 0 (evil) to 100 (good). */
	public int getAlignment() { return alignment; }
	/**
	 * Values out of range are clamped; for example, 140 becomes 100.
	 */
	public void setAlignment(int value) { alignment = Math.max(0, Math.min(100, value)); }

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		// Big values are written as strings so they survive past the double and long ranges;
		// toPlainString writes digits without exponent notation.
		tag.m_128359_("CurrentEnergy", currentEnergy.toPlainString());
		tag.m_128359_("CurrentStamina", currentStamina.toPlainString());
		tag.m_128359_("CurrentPoise", currentPoise.toPlainString());
		tag.m_128359_("TrainingPoints", trainingPoints.toString());
		tag.m_128359_("PendingAttributePoints", pendingAttributePoints.toString());
		tag.m_128405_("ActionCharge", actionCharge);
		tag.m_128405_("PowerRelease", powerRelease);
		tag.m_128405_("RacialSkillCount", racialSkillCount);
		tag.m_128405_("Alignment", alignment);
		return tag;
	}

	/** Reads saved values as they were; keys that are absent keep their current values. */
	public void load(CompoundTag tag) {
		// A null tag changes nothing.
		if (tag == null) return;
		// The pools are not clamped to the owner's maxima here; only the helper's zero floor
		// applies.
		currentEnergy = decimal(tag, "CurrentEnergy", currentEnergy);
		currentStamina = decimal(tag, "CurrentStamina", currentStamina);
		currentPoise = decimal(tag, "CurrentPoise", currentPoise);
		trainingPoints = integer(tag, "TrainingPoints", trainingPoints);
		pendingAttributePoints = integer(tag, "PendingAttributePoints", pendingAttributePoints);
		// The int fields go through their setters, so a saved charge of 250 loads as 100.
		if (tag.m_128441_("ActionCharge")) setActionCharge(tag.m_128451_("ActionCharge"));
		if (tag.m_128441_("PowerRelease")) setPowerRelease(tag.m_128451_("PowerRelease"));
		// Floored at zero, the same rule as addRacialSkillCount.
		if (tag.m_128441_("RacialSkillCount")) racialSkillCount = Math.max(0, tag.m_128451_("RacialSkillCount"));
		if (tag.m_128441_("Alignment")) setAlignment(tag.m_128451_("Alignment"));
	}

	private static BigDecimal decimal(CompoundTag tag, String key, BigDecimal fallback) {
		if (!tag.m_128441_(key)) return fallback;
		// NBT type 8 is a string tag. A key stored as any other type is read as a double, so
		// values saved as plain numbers still load, floored at zero.
		if (!tag.m_128425_(key, 8)) return BigDecimal.valueOf(tag.m_128459_(key)).max(BigDecimal.ZERO);
		try {
			// Surrounding spaces are trimmed. Text that does not parse keeps the fallback, which
			// is the current value.
			return new BigDecimal(tag.m_128461_(key).trim()).max(BigDecimal.ZERO);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static BigInteger integer(CompoundTag tag, String key, BigInteger fallback) {
		if (!tag.m_128441_(key)) return fallback;
		// A value that is not a string is read as a long; the string path allows values past the
		// long range, such as "99999999999999999999".
		if (!tag.m_128425_(key, 8)) return nonNegative(BigInteger.valueOf(tag.m_128454_(key)));
		try {
			return nonNegative(new BigInteger(tag.m_128461_(key).trim()));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
