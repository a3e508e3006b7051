package com.dragonminez.common.dragonball;

import java.util.Set;

/**
 * A dragon the balls summon.
 *
 * @param id           dragon id ("shenron", "porunga", ...)
 * @param nameKey      translation key of its name
 * @param scale        size of its model
 * @param hoverHeight  blocks above the altar it appears at
 * @param ballSets     ball sets that summon it, besides its home set
 * @param homeBallSet  the ball set it belongs to
 * @param summonSound  sound id of its summoning, or empty
 * @param wishes       wishes it grants per summon
 */
public record DragonDefinition(String id, String nameKey, float scale, float hoverHeight, Set<String> ballSets,
		String homeBallSet, String summonSound, int wishes) {

	public String getId() { return id; }

	/** Whether the ball set {@code set} summons this dragon. */
	public boolean supportsBallSet(String set) {
		if (set == null) return false;
		return set.equals(homeBallSet) || ballSets != null && ballSets.contains(set);
	}
}
