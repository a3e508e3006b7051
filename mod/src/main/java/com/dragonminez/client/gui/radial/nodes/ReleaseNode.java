package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Power release: the share of full power the player fights at. The entry lists the release
 * steps up to the player's maximum; it counts as active while some power is released.
 */
public class ReleaseNode extends AbstractRadialNode {
	/** Step between two release options, in percent. */
	public static final int STEP = 25;

	private final int percent;

	/** The release entry itself. */
	public ReleaseNode() {
		this(-1);
	}

	private ReleaseNode(int percent) {
		this.percent = percent;
	}

	public int percent() {
		return percent;
	}

	@Override
	public Component label(StatsData stats) {
		return percent < 0 ? Component.m_237115_("gui.dragonminez.utility.release")
				: Component.m_237113_(percent + "%");
	}

	@Override
	public ResourceLocation icon(StatsData stats) {
		return icon("release");
	}

	@Override
	public boolean active(StatsData stats) {
		int current = stats.getResources().getPowerRelease();
		return percent < 0 ? current > 0 : current == percent;
	}

	@Override
	public Component stateLabel(StatsData stats) {
		return Component.m_237113_(stats.getResources().getPowerRelease() + "%");
	}

	/** Release options: 0 and every step up to the player's maximum, the maximum last. */
	public List<RadialNode> buildOptions(StatsData stats) {
		List<RadialNode> out = new ArrayList<>();
		for (int p : options(stats.getMaxRelease())) {
			out.add(new ReleaseNode(p));
		}
		return out;
	}

	/** The release percentages offered for a maximum: 0, 25, 50, ... and the maximum itself. */
	public static List<Integer> options(int max) {
		List<Integer> out = new ArrayList<>();
		int m = Math.max(0, max);
		for (int p = 0; p < m; p += STEP) {
			out.add(p);
		}
		out.add(m);
		return out;
	}

	@Override
	protected List<RadialNode> buildChildren(StatsData stats) {
		return percent < 0 ? buildOptions(stats) : List.of();
	}

	/** Chooses a release step: only the click plays. */
	@Override
	public void onSelect(StatsData stats) {
		if (percent >= 0) {
			playClick();
		}
	}

	@Override
	public String orderKey() {
		return percent < 0 ? "release" : "release_" + percent;
	}
}
