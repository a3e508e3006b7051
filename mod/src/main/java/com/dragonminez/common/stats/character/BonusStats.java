package com.dragonminez.common.stats.character;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Named bonuses on the stats (STR, SKP, DEF, STM, VIT, PWR, ENE). Each bonus multiplies ("*"),
 * adds ("+") or subtracts ("-") a value; bonuses that apply multipliers act on the base before the
 * form multiplier, the others are added after it.
 */
public class BonusStats {

	public static class StatBonus {
		public final String name;
		public final String operation;
		public final double value;
		public final boolean applyMultipliers;

		public StatBonus(String name, String operation, double value, boolean applyMultipliers) {
			this.name = name;
			this.operation = operation;
			this.value = value;
			this.applyMultipliers = applyMultipliers;
		}
	}

	private final Map<String, List<StatBonus>> bonuses = new LinkedHashMap<>();

	private static String key(String stat) {
		return stat == null ? "" : stat.trim().toUpperCase(Locale.ROOT);
	}

	/** The bonuses on one stat, in the order they were added (read-only). */
	public List<StatBonus> getBonuses(String stat) {
		List<StatBonus> list = bonuses.get(key(stat));
		return list == null ? List.of() : Collections.unmodifiableList(list);
	}

	public boolean hasBonus(String stat, String name) {
		for (StatBonus bonus : getBonuses(stat)) if (bonus.name.equals(name)) return true;
		return false;
	}

	/** Adds a bonus, replacing any bonus of the same name on that stat. */
	public void addBonus(String stat, String name, String operation, double value, boolean applyMultipliers) {
		String key = key(stat);
		if (key.isEmpty() || name == null || !validOperation(operation)) return;
		List<StatBonus> list = bonuses.computeIfAbsent(key, k -> new ArrayList<>());
		list.removeIf(b -> b.name.equals(name));
		list.add(new StatBonus(name, operation, value, applyMultipliers));
	}

	/** As addBonus; resistance ("RES") is split into defense (DEF) and stamina (STM). */
	public void addBonusSplit(String stat, String name, String operation, double value, boolean applyMultipliers) {
		if ("RES".equals(key(stat))) {
			addBonus("DEF", name, operation, value, applyMultipliers);
			addBonus("STM", name, operation, value, applyMultipliers);
		} else {
			addBonus(stat, name, operation, value, applyMultipliers);
		}
	}

	public void removeBonus(String stat, String name) {
		String key = key(stat);
		List<StatBonus> list = bonuses.get(key);
		if (list == null) return;
		list.removeIf(b -> b.name.equals(name));
		if (list.isEmpty()) bonuses.remove(key);
	}

	public void clear() {
		bonuses.clear();
	}

	private static boolean validOperation(String operation) {
		return "*".equals(operation) || "+".equals(operation) || "-".equals(operation);
	}

	/**
	 * The stat with its bonuses: (base + multiplied-pass bonus) × multiplier + flat-pass bonus,
	 * where each pass gives base × (product of "*") − base + (sum of "+" and "-").
	 * Example: base 100, a "*" 1.5 multiplied bonus, multiplier 2 and a "+" 5 flat bonus give 305.
	 */
	public BigDecimal apply(String stat, BigDecimal base, BigDecimal multiplier) {
		BigDecimal b = base == null ? BigDecimal.ZERO : base;
		BigDecimal m = multiplier == null ? BigDecimal.ONE : multiplier;
		List<StatBonus> list = getBonuses(stat);
		return b.add(pass(b, list, true)).multiply(m).add(pass(b, list, false));
	}

	private static BigDecimal pass(BigDecimal base, List<StatBonus> list, boolean applyMultipliers) {
		BigDecimal mult = BigDecimal.ONE;
		BigDecimal sum = BigDecimal.ZERO;
		for (StatBonus bonus : list) {
			if (bonus.applyMultipliers != applyMultipliers || !Double.isFinite(bonus.value)) continue;
			BigDecimal value = BigDecimal.valueOf(bonus.value);
			switch (bonus.operation) {
				case "*" -> mult = mult.multiply(value);
				case "+" -> sum = sum.add(value);
				case "-" -> sum = sum.subtract(value);
				default -> { }
			}
		}
		return base.multiply(mult).subtract(base).add(sum);
	}

	/** One list per stat; each entry holds Name, Operation, Value and ApplyMultipliers. */
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		bonuses.forEach((stat, list) -> {
			ListTag entries = new ListTag();
			for (StatBonus bonus : list) {
				CompoundTag entry = new CompoundTag();
				entry.m_128359_("Name", bonus.name);
				entry.m_128359_("Operation", bonus.operation);
				entry.m_128347_("Value", bonus.value);
				entry.m_128379_("ApplyMultipliers", bonus.applyMultipliers);
				entries.add(entry);
			}
			tag.m_128365_(stat, entries);
		});
		return tag;
	}

	public void load(CompoundTag tag) {
		bonuses.clear();
		if (tag == null) return;
		for (String stat : tag.m_128431_()) {
			if (!tag.m_128425_(stat, 9)) continue;
			ListTag entries = tag.m_128437_(stat, 10);
			for (int i = 0; i < entries.size(); i++) {
				CompoundTag entry = entries.m_128728_(i);
				addBonus(stat, entry.m_128461_("Name"), entry.m_128461_("Operation"),
						entry.m_128459_("Value"), entry.m_128471_("ApplyMultipliers"));
			}
		}
	}
}
