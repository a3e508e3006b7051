/*
 * A placeholder entry that hides itself and refuses use, keeping AbstractRadialNode's empty
 * children, do-nothing select and empty order key.
 */
package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A free place in the menu: never listed and never usable. */
public class EmptyNode extends AbstractRadialNode {
	@Override
	public Component label(StatsData stats) {
		// Empty text, so a caller that draws it anyway shows no label.
		return Component.m_237119_();
	}

	@Override
	public ResourceLocation icon(StatsData stats) {
		return icon("empty");
	}

	@Override
	public boolean visible(StatsData stats) {
		return false;
	}

	@Override
	public boolean interactive(StatsData stats) {
		return false;
	}
}
