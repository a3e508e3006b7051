package com.dragonminez.client.events;

import com.dragonminez.common.combat.player.AttackHand;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * The mod's client-side events, posted on the Forge bus as the local player swings, lands a
 * melee hit, casts a strike technique or releases a ki attack. Listeners drive the fight HUD,
 * finishers and engage steps from them.
 */
public final class DMZClientEvent {
	private DMZClientEvent() {
	}

	/** An event about the local player. */
	public abstract static class ClientPlayerEvent extends Event {
		private final LocalPlayer player;

		protected ClientPlayerEvent(LocalPlayer player) {
			this.player = player;
		}

		public LocalPlayer getPlayer() {
			return player;
		}
	}

	/** The local player starts a melee swing with a hand; canceling it stops the swing. */
	@Cancelable
	public static class PlayerAttackStart extends ClientPlayerEvent {
		private final AttackHand attackHand;

		public PlayerAttackStart(LocalPlayer player, AttackHand attackHand) {
			super(player);
			this.attackHand = attackHand;
		}

		public AttackHand getAttackHand() {
			return attackHand;
		}
	}

	/** A melee swing of the local player reached its targets (possibly none). */
	public static class PlayerAttackHit extends ClientPlayerEvent {
		private final AttackHand attackHand;
		private final List<Entity> targets;

		public PlayerAttackHit(LocalPlayer player, AttackHand attackHand, List<Entity> targets) {
			super(player);
			this.attackHand = attackHand;
			this.targets = targets;
		}

		public AttackHand getAttackHand() {
			return attackHand;
		}

		public List<Entity> getTargets() {
			return targets;
		}

		/** The attacking local player, under the name some listeners call it by. */
		public LocalPlayer m_91087_() {
			return getPlayer();
		}
	}

	/** The local player casts a strike technique, by its id. */
	public static class StrikeAttack extends ClientPlayerEvent {
		private final String techniqueId;

		public StrikeAttack(LocalPlayer player, String techniqueId) {
			super(player);
			this.techniqueId = techniqueId;
		}

		public String getTechniqueId() {
			return techniqueId;
		}
	}

	/** The local player releases a charged ki attack, by its id. */
	public static class KiAttackRelease extends ClientPlayerEvent {
		private final String techniqueId;

		public KiAttackRelease(LocalPlayer player, String techniqueId) {
			super(player);
			this.techniqueId = techniqueId;
		}

		public String getTechniqueId() {
			return techniqueId;
		}
	}
}
