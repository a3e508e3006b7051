/*
 * Cancelable player event for abandoning a mission. It carries the MissionKey and whether the
 * request came through the API, and extending PlayerEvent supplies getEntity() for the player
 * involved.
 */
package com.dragonminez.champions.api.event;

import com.dragonminez.champions.api.mission.MissionKey;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public final class ChampionsMissionAbandonEvent extends PlayerEvent {
	private final MissionKey mission;
	private final boolean requestedByApi;

	public ChampionsMissionAbandonEvent(Player player, MissionKey mission, boolean requestedByApi) {
		super(player);
		this.mission = mission;
		this.requestedByApi = requestedByApi;
	}

	public MissionKey mission() {
		return mission;
	}

	public boolean requestedByApi() {
		return requestedByApi;
	}
}
