package com.dragonminez.common.stats.techniques;

/** A close-range strike technique. */
public class StrikeAttackData extends TechniqueData {

	public StrikeAttackData() {
	}

	public StrikeAttackData(String id, String name, int cooldown) {
		setId(id);
		setName(name);
		setCooldown(cooldown);
		allowedRaces.add("ALL");
	}
}
