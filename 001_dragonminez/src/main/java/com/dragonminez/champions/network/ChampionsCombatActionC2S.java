package com.dragonminez.champions.network;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.luta.EncontroPublico;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fusion.FusionControls;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Combat action request sent by the client; the server decides whether and how it is applied.
 */
public record ChampionsCombatActionC2S(ChampionsCombatActionC2S.Action action, int targetEntityId, int sequence) {

	/**
	 * Wire ids are the ordinals, so reorder nothing and add new actions at the end. One unsigned
	 * byte with 255 reserved for null limits ids to 0..254.
	 */
	public enum Action {
		FLOW_START, FLOW_PULSE, GRAB_ATTEMPT, GRAB_STRIKE, GRAB_BREAKOUT, THROW_START, THROW_RELEASE,
		CLASH_PULSE, PURSUIT, AIR_RECOVERY, BLOCK_RELEASE, COMBAT_BURST, GRAB_ESCAPE_KEY, PURSUIT_RUSH,
		PURSUIT_VANISH,
		DEFENSIVE_VANISH,
		FLOW_RHYTHM,
		FLOW_FINISHER,
		GET_UP;

		static Action byId(int id) {
			Action[] values = values();
			// Unknown ids decode to null instead of failing.
			return id >= 0 && id < values.length ? values[id] : null;
		}

		/** Offensive actions that stay blocked while downed. */
		public boolean blockedWhileDowned() {
			return switch (this) {
				case FLOW_START, FLOW_PULSE, FLOW_RHYTHM, FLOW_FINISHER, GRAB_ATTEMPT, GRAB_STRIKE,
						THROW_START, THROW_RELEASE, CLASH_PULSE, PURSUIT, PURSUIT_RUSH,
						PURSUIT_VANISH -> true;
				default -> false;
			};
		}

		/**
		 * While locked on the ground only air recovery, block release and get-up pass;
		 * while downed, the offensive actions are blocked.
		 */
		public boolean blockedByDownedState(boolean validKnockedDownState, boolean lockedOnGround) {
			// The ground lock is checked first and overrides the downed state.
			if (lockedOnGround) return this != AIR_RECOVERY && this != BLOCK_RELEASE && this != GET_UP;
			return validKnockedDownState && blockedWhileDowned();
		}
	}

	public ChampionsCombatActionC2S(FriendlyByteBuf buffer) {
		this(Action.byId(buffer.readUnsignedByte()), buffer.m_130242_(), buffer.m_130242_());
	}

	public static void encode(ChampionsCombatActionC2S message, FriendlyByteBuf buffer) {
		// 255 is never a valid ordinal, so it decodes back to null.
		buffer.writeByte(message.action == null ? 255 : message.action.ordinal());
		buffer.m_130130_(message.targetEntityId);
		// Negative sequences go out as 0.
		buffer.m_130130_(Math.max(0, message.sequence));
	}

	public static void handle(ChampionsCombatActionC2S message, Supplier<NetworkEvent.Context> supplier) {
		var context = supplier.get();
		context.enqueueWork(() -> {
			// Defensive vanish, air recovery, escape key and get-up go through movement control.
			var movementAction = message.action == Action.DEFENSIVE_VANISH
					|| message.action == Action.AIR_RECOVERY
					|| message.action == Action.GRAB_ESCAPE_KEY
					|| message.action == Action.GET_UP;
			// Movement actions resolve the sender through movement control, the rest through
			// combat control.
			var sender = movementAction
					? FusionControls.movement(context.getSender()) : FusionControls.combat(context.getSender());
			if (message.action == Action.GET_UP) {
				// Get-up is handled on its own and never reaches the combat service.
				if (sender != null) HitReactions.getUpRequested(sender);
				return;
			}
			// A null action skips the downed check and still reaches the combat service.
			if (sender != null && (message.action == null
					|| !message.action.blockedByDownedState(
					ChampionsCombatEligibility.blocksDownedOffense(sender),
					ChampionsCombatEligibility.blocksGroundedActions(sender)))) {
				ChampionsCombatService.handle(sender, message);
				// The encounter hears of the action only after the combat service has handled it.
				if (BossesChave.ligada())
					EncontroPublico.acaoCombate(sender, message.action);
			}
		});
		context.setPacketHandled(true);
	}
}
