// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class PlayerTeam extends Team {
	private final String name;
	private final Set<String> players = new LinkedHashSet<>();
	private Component displayName;
	private boolean allowFriendlyFire = true;
	private boolean seeFriendlyInvisibles = true;
	private ChatFormatting color = ChatFormatting.RESET;
	private Visibility nameTagVisibility = Visibility.ALWAYS;

	public PlayerTeam(Scoreboard scoreboard, String name) {
		this.name = name;
		this.displayName = Component.m_237113_(name);
	}

	/**
	 * Ignores the team and gives a plain copy of the name, while the game adds the team's prefix,
	 * suffix and color.
	 */
	public static net.minecraft.network.chat.MutableComponent m_83348_(@javax.annotation.Nullable Team team, Component name) {
		return name.m_6881_();
	}

	@Override
	public String m_5758_() {
		return name;
	}

	@Override
	public Collection<String> m_6809_() {
		return players;
	}

	@Override
	public boolean m_6260_() {
		return allowFriendlyFire;
	}

	public void m_83355_(boolean allow) {
		this.allowFriendlyFire = allow;
	}

	@Override
	public boolean m_6259_() {
		return seeFriendlyInvisibles;
	}

	@Override
	public ChatFormatting m_7414_() {
		return color;
	}

	@Override
	public Visibility m_7470_() {
		return nameTagVisibility;
	}

}
