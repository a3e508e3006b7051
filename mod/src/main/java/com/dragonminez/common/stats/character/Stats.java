package com.dragonminez.common.stats.character;

import java.math.BigInteger;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

/**
 * The six trained attributes of a character: strength (STR), strike power (SKP), resistance
 * (RES), vitality (VIT), ki power (PWR) and energy (ENE). Values are exact, never negative.
 */
public class Stats {
	public static final String[] IDS = {"STR", "SKP", "RES", "VIT", "PWR", "ENE"};

	private static final String[] KEYS = {"Strength", "StrikePower", "Resistance", "Vitality", "KiPower", "Energy"};
	/** Start of the diminishing part of the curves: values up to here count in full. */
	private static final double CURVE_KNEE = 1_000_000.0D;

	private final BigInteger[] values = new BigInteger[IDS.length];

	public Stats() {
		for (int i = 0; i < values.length; i++) values[i] = BigInteger.ONE;
	}

	/** Index of a stat id (STR, SKP, RES or DEF, VIT, PWR, ENE, case-insensitive), or -1. */
	public static int indexOf(String stat) {
		if (stat == null) return -1;
		return switch (stat.trim().toUpperCase(Locale.ROOT)) {
			case "STR", "STRENGTH" -> 0;
			case "SKP", "STRIKEPOWER" -> 1;
			case "RES", "DEF", "RESISTANCE" -> 2;
			case "VIT", "VITALITY" -> 3;
			case "PWR", "KIPOWER" -> 4;
			case "ENE", "ENERGY" -> 5;
			default -> -1;
		};
	}

	public BigInteger getStatExact(String stat) {
		int i = indexOf(stat);
		return i < 0 ? BigInteger.ZERO : values[i];
	}

	public void setStatExact(String stat, BigInteger value) {
		int i = indexOf(stat);
		if (i >= 0) values[i] = clean(value);
	}

	public void addStatExact(String stat, BigInteger amount) {
		int i = indexOf(stat);
		if (i >= 0 && amount != null) values[i] = clean(values[i].add(amount));
	}

	private static BigInteger clean(BigInteger value) {
		return value == null || value.signum() < 0 ? BigInteger.ZERO : value;
	}

	private static int saturate(BigInteger value) {
		return value.bitLength() < 32 ? value.intValue() : Integer.MAX_VALUE;
	}

	/**
	 * The stat as it enters formulas: linear up to {@link #CURVE_KNEE}, then growing with the
	 * square root of the excess, so huge trained values stay finite and ordered.
	 */
	public static double curve(BigInteger value) {
		double v = value == null ? 0.0D : value.doubleValue();
		if (!Double.isFinite(v)) v = Double.MAX_VALUE;
		if (v <= CURVE_KNEE) return Math.max(0.0D, v);
		return CURVE_KNEE + Math.sqrt(v - CURVE_KNEE) * Math.sqrt(CURVE_KNEE);
	}

	public int getStrength() { return saturate(values[0]); }
	public int getStrikePower() { return saturate(values[1]); }
	public int getResistance() { return saturate(values[2]); }
	public int getVitality() { return saturate(values[3]); }
	public int getKiPower() { return saturate(values[4]); }
	public int getEnergy() { return saturate(values[5]); }

	public void setStrength(int value) { values[0] = clean(BigInteger.valueOf(value)); }
	public void setEnergy(int value) { values[5] = clean(BigInteger.valueOf(value)); }

	public BigInteger getStrengthExact() { return values[0]; }
	public BigInteger getStrikePowerExact() { return values[1]; }
	public BigInteger getResistanceExact() { return values[2]; }
	public BigInteger getVitalityExact() { return values[3]; }
	public BigInteger getKiPowerExact() { return values[4]; }
	public BigInteger getEnergyExact() { return values[5]; }

	public void setStrengthExact(BigInteger value) { values[0] = clean(value); }
	public void setStrikePowerExact(BigInteger value) { values[1] = clean(value); }
	public void setResistanceExact(BigInteger value) { values[2] = clean(value); }
	public void setKiPowerExact(BigInteger value) { values[4] = clean(value); }

	public double getStrengthCurve() { return curve(values[0]); }
	public double getStrikePowerCurve() { return curve(values[1]); }
	public double getResistanceCurve() { return curve(values[2]); }
	public double getVitalityCurve() { return curve(values[3]); }
	public double getKiPowerCurve() { return curve(values[4]); }
	public double getEnergyCurve() { return curve(values[5]); }

	public BigInteger getTotalStatsExact() {
		BigInteger total = BigInteger.ZERO;
		for (BigInteger v : values) total = total.add(v);
		return total;
	}

	public long getTotalStatsLong() {
		BigInteger total = getTotalStatsExact();
		return total.bitLength() < 64 ? total.longValue() : Long.MAX_VALUE;
	}

	/** Each stat as a decimal string under its name, so values past the long range survive. */
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		for (int i = 0; i < values.length; i++) tag.m_128359_(KEYS[i], values[i].toString());
		return tag;
	}

	public void load(CompoundTag tag) {
		if (tag == null) return;
		for (int i = 0; i < values.length; i++) {
			if (!tag.m_128441_(KEYS[i])) continue;
			BigInteger value;
			if (tag.m_128425_(KEYS[i], 8)) {
				try {
					value = new BigInteger(tag.m_128461_(KEYS[i]).trim());
				} catch (NumberFormatException e) {
					continue;
				}
			} else {
				value = BigInteger.valueOf(tag.m_128454_(KEYS[i]));
			}
			values[i] = clean(value);
		}
	}
}
