// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** Objectives, scores by owner name, display slots, and teams by name. */
public class Scoreboard {
	private final Map<String, Map<Objective, Score>> playerScores = new LinkedHashMap<>();
	private final Objective[] displayObjectives = new Objective[19];
	private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
	private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

	public Collection<Score> m_83498_(Objective objective) {
		List<Score> out = new ArrayList<>();
		for (Map<Objective, Score> scores : playerScores.values()) {
			Score s = scores.get(objective);
			if (s != null) out.add(s);
		}
		// Equal scores keep their map order here, while the game breaks ties by owner name.
		out.sort((a, b) -> Integer.compare(a.m_83400_(), b.m_83400_()));
		return out;
	}

	@Nullable
	public Objective m_83416_(int slot) {
		return slot >= 0 && slot < displayObjectives.length ? displayObjectives[slot] : null;
	}

	/**
	 * A taken name gives the existing team here, while the game's version throws
	 * IllegalArgumentException.
	 */
	public PlayerTeam m_83492_(String name) {
		PlayerTeam team = teamsByName.get(name);
		if (team != null) return team;
		team = new PlayerTeam(this, name);
		teamsByName.put(name, team);
		return team;
	}

	public void m_83475_(PlayerTeam team) {
		teamsByName.remove(team.m_5758_());
		for (String player : new ArrayList<>(team.m_6809_())) teamsByPlayer.remove(player);
	}

	public boolean m_6546_(String player, PlayerTeam team) {
		if (m_83500_(player) != null) m_83495_(player);
		teamsByPlayer.put(player, team);
		return team.m_6809_().add(player);
	}

	public boolean m_83495_(String player) {
		PlayerTeam team = teamsByPlayer.remove(player);
		if (team == null) return false;
		team.m_6809_().remove(player);
		return true;
	}

	@Nullable
	public PlayerTeam m_83500_(String player) {
		return teamsByPlayer.get(player);
	}

}
