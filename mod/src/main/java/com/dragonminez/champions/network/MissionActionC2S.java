/*
 * Handles a player's request to track, untrack, focus or drop a mission on the server. handle
 * checks the sender, the action and the mission id, then throttles repeat requests per player
 * through LAST_ACTION. It calls the matching ChampionsMissionService method and answers with a
 * MissionFeedbackS2C that holds a success or rejection key. clear removes a player's throttle
 * entry.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.mission.ChampionsMissionService;
import com.dragonminez.common.network.NetworkHandler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class MissionActionC2S {
	public enum Action {
		TRACK, UNTRACK, FOCUS, DROP
	}

	/**
	 * Holds the time of each player's last request that passed the throttle, keyed by player UUID
	 * and shared across handler calls. An entry stays until clear removes it.
	 */
	private static final Map<UUID, Long> LAST_ACTION = new ConcurrentHashMap<>();
	private final Action action;
	private final String missionId;

	public MissionActionC2S(Action action, String missionId) {
		// Null arguments become TRACK and an empty id, so encode never gets nulls from this
		// constructor.
		this.action = action == null ? Action.TRACK : action;
		this.missionId = missionId == null ? "" : missionId;
	}

	public MissionActionC2S(FriendlyByteBuf buffer) {
		// readEnum is given a null default, so action can end up null here; handle rejects that
		// case.
		this.action = ChampionsVisualPacketCodec.readEnum(buffer, Action.class, null);
		this.missionId = buffer.m_130136_(128);
	}

	public static void encode(MissionActionC2S message, FriendlyByteBuf buffer) {
		buffer.m_130068_(message.action == null ? Action.TRACK : message.action);
		buffer.m_130072_(message.missionId, 128);
	}

	public static void handle(MissionActionC2S message, Supplier<NetworkEvent.Context> context) {
		ServerPlayer player = context.get().getSender();
		context.get().enqueueWork(() -> {
			// With no sender, nothing happens and no feedback is sent, but the packet is still
			// marked handled.
			if (player == null) {
				return;
			}
			if (message.action == null || message.missionId.isBlank()) {
				sendFeedback(player, false, "gui.dragonminez.missions.action_rejected");
				return;
			}
			long now = player.m_9236_().m_46467_();
			Long previous = LAST_ACTION.get(player.m_20148_());
			// A request fewer than 4 units after the previous one is rejected. With previous at
			// 100, a request at 103 is rejected and one at 104 passes; a now below previous also
			// passes.
			if (previous != null && now >= previous && now - previous < 4L) {
				sendFeedback(player, false, "gui.dragonminez.missions.action_rejected");
				return;
			}
			// The time is stored before the service call, so a request the service then rejects
			// still starts a new window. Requests rejected by the throttle do not update it.
			LAST_ACTION.put(player.m_20148_(), now);
			boolean accepted = switch (message.action) {
				case TRACK -> ChampionsMissionService.track(player, message.missionId);
				case UNTRACK -> ChampionsMissionService.untrack(player, message.missionId);
				case FOCUS -> ChampionsMissionService.focus(player, message.missionId);
				case DROP -> ChampionsMissionService.drop(player, message.missionId, false);
			};
			String successKey = switch (message.action) {
				case TRACK -> "gui.dragonminez.missions.track_success";
				case UNTRACK -> "gui.dragonminez.missions.untrack_success";
				case FOCUS -> "gui.dragonminez.missions.focus_success";
				case DROP -> "gui.dragonminez.missions.drop_success";
			};
			String rejectedKey = switch (message.action) {
				// For TRACK, the rejection key comes from the service instead of being fixed.
				case TRACK -> ChampionsMissionService.trackingFailure(player, message.missionId);
				case UNTRACK -> "gui.dragonminez.missions.untrack_rejected";
				case FOCUS -> "gui.dragonminez.missions.focus_rejected";
				case DROP -> "gui.dragonminez.missions.drop_rejected";
			};
			sendFeedback(player, accepted, accepted ? successKey : rejectedKey);
			// A detail message is sent only for the track_unavailable key, and only when the
			// service returns a non-null detail.
			if (!accepted && message.action == Action.TRACK
					&& "gui.dragonminez.missions.track_unavailable".equals(rejectedKey)) {
				Component detail =
						ChampionsMissionService.trackingFailureDetail(player, message.missionId);
				if (detail != null) {
					player.m_213846_(detail);
				}
			}
		});
		context.get().setPacketHandled(true);
	}

	private static void sendFeedback(ServerPlayer player, boolean accepted, String key) {
		NetworkHandler.sendToPlayer(new MissionFeedbackS2C(accepted, key), player);
	}

	public static void clear(UUID playerId) {
		if (playerId != null) {
			LAST_ACTION.remove(playerId);
		}
	}
}
