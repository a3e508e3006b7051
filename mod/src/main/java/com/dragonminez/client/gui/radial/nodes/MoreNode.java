package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.client.gui.radial.RadialLayoutStore;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A category holding entries the ring has no room for. Its options keep the order the player
 * gives them, saved under the category key.
 */
public class MoreNode extends AbstractRadialNode {
	private final String categoryKey;
	private final List<RadialNode> options;

	public MoreNode(String categoryKey, List<RadialNode> options) {
		this.categoryKey = categoryKey == null ? "more" : categoryKey;
		this.options = new ArrayList<>(RadialLayoutStore.sorted(this.categoryKey, options, RadialNode::orderKey));
	}

	/** The options, in the player's order; the list is changed in place when reordered. */
	public List<RadialNode> options() {
		return options;
	}

	public String categoryKey() {
		return categoryKey;
	}

	@Override
	public Component label(StatsData stats) {
		return Component.m_237115_("gui.dragonminez.utility.category." + categoryKey);
	}

	@Override
	public ResourceLocation icon(StatsData stats) {
		return icon("more");
	}

	@Override
	protected List<RadialNode> buildChildren(StatsData stats) {
		return options;
	}

	@Override
	public String orderKey() {
		return "more_" + categoryKey;
	}
}
