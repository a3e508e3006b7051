/*
 * Forge events posted for a player's lineage activity. The base class holds the server player and
 * tolerates a null player in its name and UUID getters. Three final subclasses carry the details
 * of a passive activation, a node unlock and a respec.
 */
package com.dragonminez.champions.api.linhagem;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public abstract class ChampionsLinhagemEvent extends Event {

	private final ServerPlayer player;

	protected ChampionsLinhagemEvent(ServerPlayer player) {
		this.player = player;
	}

	public ServerPlayer getPlayer() { return player; }

	/**
	 * A null player gives an empty name here and a null UUID below.
	 */
	public String getPlayerName() { return player == null ? "" : player.m_36316_().getName(); }

	public UUID getPlayerUuid() { return player == null ? null : player.m_20148_(); }


	public static final class PassiveActivated extends ChampionsLinhagemEvent {

		private final String passiveId;
		private final String phase;
		private final int global;
		private final UUID target;

		public PassiveActivated(ServerPlayer player, String passiveId, int global, String phase, UUID target) {
			super(player);
			this.passiveId = passiveId;
			this.global = global;
			this.phase = phase;
			this.target = target;
		}

		public String getPassiveId() { return passiveId; }

		public int getGlobal() { return global; }

		public String getActivationPhase() { return phase; }

		public UUID getTarget() { return target; }

		/**
		 * True only for the "salvou" phase; a null phase gives false.
		 */
		public boolean isDeathSave() { return "salvou".equals(phase); }
	}

	public static final class NodeUnlocked extends ChampionsLinhagemEvent {

		private final String nodeId;
		private final String source;
		private final int global;
		private final int cost;

		public NodeUnlocked(ServerPlayer player, String nodeId, int global, int cost, String source) {
			super(player);
			this.nodeId = nodeId;
			this.global = global;
			this.cost = cost;
			this.source = source;
		}

		public String getNodeId() { return nodeId; }

		public int getGlobal() { return global; }

		public int getCost() { return cost; }

		public String getSource() { return source; }

		/**
		 * True when the node id ends in ".4"; a null id gives false.
		 */
		public boolean isKeystone() { return nodeId != null && nodeId.endsWith(".4"); }
	}

	public static final class Respec extends ChampionsLinhagemEvent {

		private final String reason;
		/**
		 * The nodes the player had before the respec, kept as a long.
		 */
		private final long previousNodes;
		private final int refundedPoints;

		public Respec(ServerPlayer player, String reason, long previousNodes, int refundedPoints) {
			super(player);
			this.reason = reason;
			this.previousNodes = previousNodes;
			this.refundedPoints = refundedPoints;
		}

		public String getReason() { return reason; }

		public long getPreviousNodes() { return previousNodes; }

		public int getRefundedPoints() { return refundedPoints; }
	}
}
