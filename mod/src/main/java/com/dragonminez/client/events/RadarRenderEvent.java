package com.dragonminez.client.events;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * The dragon radar: the dragon ball signals the server last sent, by set, and whether the radar
 * panel shows (a radar held in either hand).
 */
public final class RadarRenderEvent {
	private static final Map<String, List<BlockPos>> SIGNALS = new LinkedHashMap<>();

	private RadarRenderEvent() {
	}

	/** The signals of each dragon ball set, replacing the last ones. */
	public static void setSignals(Map<String, List<BlockPos>> sets) {
		SIGNALS.clear();
		if (sets != null) {
			sets.forEach((id, positions) -> SIGNALS.put(id, positions == null ? List.of() : List.copyOf(positions)));
		}
	}

	public static List<BlockPos> signals(String set) {
		return SIGNALS.getOrDefault(set, List.of());
	}

	/** Whether the item is a dragon radar. */
	public static boolean isRadar(ItemStack stack) {
		return stack != null && !stack.m_41619_() && stack.m_41720_() != null
				&& stack.m_41720_().m_5524_().contains("radar");
	}

	/** Whether the radar panel shows for the player: a radar in either hand. */
	public static boolean showsHere(LocalPlayer player) {
		return player != null && !player.m_5833_()
				&& (isRadar(player.m_21120_(InteractionHand.MAIN_HAND)) || isRadar(player.m_21120_(InteractionHand.OFF_HAND)));
	}

	public static void clear() {
		SIGNALS.clear();
	}
}
