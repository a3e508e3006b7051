// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.scores;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;

public abstract class Team {
	public boolean m_83536_(@Nullable Team other) {
		return other != null && this == other;
	}

	public abstract String m_5758_();

	public String getName() {
		return m_5758_();
	}

	public abstract boolean m_6260_();

	public abstract boolean m_6259_();

	public abstract Collection<String> m_6809_();

	public abstract ChatFormatting m_7414_();

	/** Who sees the name tags of this team's members. */
	public abstract Visibility m_7470_();

	public enum Visibility {
		ALWAYS("always"),
		NEVER("never"),
		HIDE_FOR_OTHER_TEAMS("hideForOtherTeams"),
		HIDE_FOR_OWN_TEAM("hideForOwnTeam");

		/**
		 * The name string is dropped in this stub, unlike the game's enum, which keeps it.
		 */
		Visibility(String name) {
		}
	}

	public enum CollisionRule {
		ALWAYS("always"),
		NEVER("never"),
		PUSH_OTHER_TEAMS("pushOtherTeams"),
		PUSH_OWN_TEAM("pushOwnTeam");

		CollisionRule(String name) {
		}
	}
}
