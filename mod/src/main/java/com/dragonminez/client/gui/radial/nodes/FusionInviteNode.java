/*
 * A radial-menu entry for sending a fusion invitation. Type 1 uses the potara label and visibility
 * check, and any other type uses the metamoru label and requires the "fusion" skill. The aimed
 * player is read once, when the node is built: if there is one, the node has no children and
 * selecting it invites that player. Otherwise it opens into one Target child per candidate, and
 * each child invites its own player.
 */
package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.champions.fusion.client.FusionMechanicsClient;
import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class FusionInviteNode extends AbstractRadialNode {
	private final int type;
	private final Player aimed;

	public FusionInviteNode(int type) {
		this.type = type;
		// The aimed player is read only here, so a change of aim while the menu is open does not
		// reach this node.
		this.aimed = FusionMechanicsClient.aimed();
	}

	@Override
	public Component label(StatsData stats) {
		return Component.m_237115_(type == 1
				? "gui.dragonminez.fusion.menu.potara" : "gui.dragonminez.fusion.menu.metamoru");
	}

	@Override
	public ResourceLocation icon(StatsData stats) {
		return icon("fusion");
	}

	@Override
	public boolean visible(StatsData stats) {
		return type == 1
				? FusionMechanicsClient.canOfferPotara()
				: stats.getSkills().hasSkill("fusion");
	}

	@Override
	public boolean interactive(StatsData stats) {
		return !stats.getStatus().isFused();
	}

	@Override
	protected List<RadialNode> buildChildren(StatsData stats) {
		List<RadialNode> out = new ArrayList<>();
		// An aimed player makes this node a leaf, so candidates are listed only when nothing is
		// aimed.
		if (aimed != null) return out;
		for (Player p : FusionMechanicsClient.candidates()) {
			out.add(new Target(type, p));
		}
		return out;
	}

	@Override
	public void onSelect(StatsData stats) {
		FusionMechanicsClient.invite(type, aimed);
		playClick();
	}

	@Override
	public String orderKey() {
		return "fusion_invite_" + type;
	}

	static final class Target extends AbstractRadialNode {
		private final int type;
		private final Player player;

		Target(int type, Player player) {
			this.type = type;
			this.player = player;
		}

		@Override
		public Component label(StatsData stats) {
			return player.m_5446_();
		}

		@Override
		public ResourceLocation icon(StatsData stats) {
			return icon("fusion");
		}

		@Override
		public void onSelect(StatsData stats) {
			FusionMechanicsClient.invite(type, player);
			playClick();
		}

		@Override
		public String orderKey() {
			// The per-player suffix keeps each candidate's key distinct within the same fusion
			// type.
			return "fusion_invite_" + type + "_" + player.m_20148_();
		}
	}
}
