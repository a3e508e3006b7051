package com.dragonminez.common.stats.character;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Named lasting effects on a character (such as "majin" or "mutant"), each with a power and a
 * duration in ticks; a duration of -1 never runs out.
 */
public class Effects {
	private static final class Effect {
		double power;
		int duration;

		Effect(double power, int duration) {
			this.power = power;
			this.duration = duration;
		}
	}

	private final Map<String, Effect> effects = new LinkedHashMap<>();

	private static String key(String name) {
		return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
	}

	public boolean hasEffect(String name) {
		return effects.containsKey(key(name));
	}

	public void addEffect(String name, double power, int durationTicks) {
		String key = key(name);
		if (key.isEmpty()) return;
		effects.put(key, new Effect(power, durationTicks < 0 ? -1 : durationTicks));
	}

	public void removeEffect(String name) {
		effects.remove(key(name));
	}

	/** One tick passes: timed effects count down and end at zero; permanent ones stay. */
	public boolean tick() {
		boolean changed = false;
		var it = effects.values().iterator();
		while (it.hasNext()) {
			Effect effect = it.next();
			if (effect.duration < 0) continue;
			if (--effect.duration <= 0) {
				it.remove();
				changed = true;
			}
		}
		return changed;
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		effects.forEach((name, effect) -> {
			CompoundTag entry = new CompoundTag();
			entry.m_128347_("Power", effect.power);
			entry.m_128405_("Duration", effect.duration);
			tag.m_128365_(name, entry);
		});
		return tag;
	}

	public void load(CompoundTag tag) {
		effects.clear();
		if (tag == null) return;
		for (String name : tag.m_128431_()) {
			if (!tag.m_128425_(name, 10)) continue;
			CompoundTag entry = tag.m_128469_(name);
			effects.put(key(name), new Effect(entry.m_128459_("Power"), entry.m_128451_("Duration")));
		}
	}
}
