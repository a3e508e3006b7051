/*
 * Defines the mod's event types for the Forge event bus as static nested classes, grouped into
 * combat, resources, forms and fusion, dragons, and quests. Most player events extend
 * DMZPlayerEvent. Types that receive a ServerPlayer keep it in a second field and override
 * getPlayer() with the narrower return type. Values a listener may change are non-final fields
 * with setters, and all other state is fixed at construction. Subclass chains such as the regen
 * and quest events let one listener take a whole family through the parent type.
 */
package com.dragonminez.common.events;

import com.dragonminez.common.dragonball.DragonBallSetDefinition;
import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.StrikeAttackData;

import java.math.BigInteger;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * The mod's own events, posted on the Forge bus when a player fights, regenerates, transforms,
 * fuses, summons a dragon or goes through a quest. Listeners read them and, where there is a
 * setter, change the outcome; a cancelable event that is canceled stops the action.
 */
public final class DMZEvent {
	/**
	 * Never instantiated; the class only groups the nested event types.
	 */
	private DMZEvent() {
	}

	/** What dealt a hit: a plain melee blow, a strike technique or ki. */
	public enum DamageSourceType {
		MELEE, STRIKE, KI
	}

	/** An event about one player. */
	public abstract static class DMZPlayerEvent extends Event {
		/**
		 * Set once in the constructor and never replaced, including by the subclasses that also
		 * keep the same object typed as ServerPlayer.
		 */
		private final Player player;

		protected DMZPlayerEvent(Player player) {
			this.player = player;
		}

		public Player getPlayer() {
			return player;
		}
	}

	// ----- combat -----

	/** A player blocks (or parries) a hit; canceling it lets the hit through. */
	@Cancelable
	public static class PlayerBlockEvent extends Event {
		/**
		 * This event extends Event directly, so the blocking player is read through getVictim
		 * rather than getPlayer.
		 */
		private final ServerPlayer victim;
		private final LivingEntity attacker;
		/**
		 * Both damage values are final. A listener can only cancel this event, not change either
		 * amount.
		 */
		private final float originalDamage;
		private final float finalDamage;
		private final boolean parry;
		private final float postureDamage;

		public PlayerBlockEvent(ServerPlayer victim, LivingEntity attacker, float originalDamage, float finalDamage, boolean parry, float postureDamage) {
			this.victim = victim;
			this.attacker = attacker;
			this.originalDamage = originalDamage;
			this.finalDamage = finalDamage;
			this.parry = parry;
			this.postureDamage = postureDamage;
		}

		public ServerPlayer getVictim() {
			return victim;
		}

		public LivingEntity getAttacker() {
			return attacker;
		}

		public float getOriginalDamage() {
			return originalDamage;
		}

		public float getFinalDamage() {
			return finalDamage;
		}

		public boolean isParry() {
			return parry;
		}

		public float getPostureDamage() {
			return postureDamage;
		}
	}

	/** A player dodges an attack, paying ki for it. */
	@Cancelable
	public static class PlayerEvasionEvent extends DMZPlayerEvent {
		/**
		 * Same object as the one passed to super, stored with its ServerPlayer type so the
		 * getPlayer override below returns it without a cast.
		 */
		private final ServerPlayer serverPlayer;
		private final LivingEntity attacker;
		/**
		 * Non-final so listeners can replace it through setKiCost. No range check is made, so zero
		 * or negative values are stored as given.
		 */
		private int kiCost;

		public PlayerEvasionEvent(ServerPlayer player, LivingEntity attacker, int kiCost) {
			super(player);
			this.serverPlayer = player;
			this.attacker = attacker;
			this.kiCost = kiCost;
		}

		/**
		 * Covariant return: callers holding a PlayerEvasionEvent get a ServerPlayer, while code
		 * holding a DMZPlayerEvent still gets a Player.
		 */
		@Override
		public ServerPlayer getPlayer() {
			return serverPlayer;
		}

		public LivingEntity getAttacker() {
			return attacker;
		}

		public int getKiCost() {
			return kiCost;
		}

		public void setKiCost(int kiCost) {
			this.kiCost = kiCost;
		}
	}

	/** A player dashes a distance, paying ki for it. */
	@Cancelable
	public static class PlayerDashEvent extends DMZPlayerEvent {
		public enum DashType {
			NORMAL, DOUBLE, VANISH
		}

		private final ServerPlayer serverPlayer;
		private final DashType dashType;
		/**
		 * Fixed at construction. Only the ki cost and the canceled state can change.
		 */
		private final double distance;
		private int kiCost;

		public PlayerDashEvent(ServerPlayer player, DashType dashType, double distance, int kiCost) {
			super(player);
			this.serverPlayer = player;
			this.dashType = dashType;
			this.distance = distance;
			this.kiCost = kiCost;
		}

		@Override
		public ServerPlayer getPlayer() {
			return serverPlayer;
		}

		public DashType getDashType() {
			return dashType;
		}

		public double getDistance() {
			return distance;
		}

		public int getKiCost() {
			return kiCost;
		}

		public void setKiCost(int kiCost) {
			this.kiCost = kiCost;
		}
	}

	/** Damage about to be dealt; listeners may change the amount and the share of defense ignored, or cancel it. */
	@Cancelable
	public static class DamageModifyEvent extends Event {
		private final LivingEntity attacker;
		private final LivingEntity victim;
		private final DamageSourceType sourceType;
		/**
		 * Unbounded double with no check in the setter, so a listener can set zero or a negative
		 * amount.
		 */
		private double amount;
		/**
		 * Like amount, stored as given with no clamping.
		 */
		private double defensePenetration;

		public DamageModifyEvent(LivingEntity attacker, LivingEntity victim, DamageSourceType sourceType, double amount, double defensePenetration) {
			this.attacker = attacker;
			this.victim = victim;
			this.sourceType = sourceType;
			this.amount = amount;
			this.defensePenetration = defensePenetration;
		}

		public LivingEntity getAttacker() {
			return attacker;
		}

		public LivingEntity getVictim() {
			return victim;
		}

		public DamageSourceType getSourceType() {
			return sourceType;
		}

		public double getAmount() {
			return amount;
		}

		public void setAmount(double amount) {
			this.amount = amount;
		}

		public double getDefensePenetration() {
			return defensePenetration;
		}

		public void setDefensePenetration(double defensePenetration) {
			this.defensePenetration = defensePenetration;
		}
	}

	/** Damage that was dealt, and whether it was blocked or parried. */
	public static class DamageDealtEvent extends Event {
		/**
		 * Every field is final and the event is not cancelable, so listeners can only observe the
		 * hit.
		 */
		private final LivingEntity attacker;
		private final LivingEntity victim;
		private final DamageSourceType sourceType;
		private final float amount;
		private final boolean blocked;
		private final boolean parried;

		public DamageDealtEvent(LivingEntity attacker, LivingEntity victim, DamageSourceType sourceType, float amount, boolean blocked, boolean parried) {
			this.attacker = attacker;
			this.victim = victim;
			this.sourceType = sourceType;
			this.amount = amount;
			this.blocked = blocked;
			this.parried = parried;
		}

		public LivingEntity getAttacker() {
			return attacker;
		}

		public LivingEntity getVictim() {
			return victim;
		}

		public DamageSourceType getSourceType() {
			return sourceType;
		}

		public float getAmount() {
			return amount;
		}

		public boolean isBlocked() {
			return blocked;
		}

		public boolean isParried() {
			return parried;
		}
	}

	/** A player starts casting a ki technique. */
	@Cancelable
	public static class KiAttackCastEvent extends DMZPlayerEvent {
		private final KiAttackData kiAttack;

		public KiAttackCastEvent(Player player, KiAttackData kiAttack) {
			super(player);
			this.kiAttack = kiAttack;
		}

		public KiAttackData getKiAttack() {
			return kiAttack;
		}
	}

	/** A player fires a ki technique; listeners may change its cooldown. */
	@Cancelable
	public static class KiAttackFireEvent extends DMZPlayerEvent {
		private final KiAttackData kiAttack;
		/**
		 * Null when the firing player had no stats at hand, so listeners must check before use.
		 */
		@Nullable
		private final StatsData statsData;
		private final float chargeMultiplier;
		/**
		 * The only value a listener can change here. It is stored unchecked.
		 */
		private int cooldownTicks;

		public KiAttackFireEvent(Player player, KiAttackData kiAttack, @Nullable StatsData statsData, float chargeMultiplier, int cooldownTicks) {
			super(player);
			this.kiAttack = kiAttack;
			this.statsData = statsData;
			this.chargeMultiplier = chargeMultiplier;
			this.cooldownTicks = cooldownTicks;
		}

		public KiAttackData getKiAttack() {
			return kiAttack;
		}

		@Nullable
		public StatsData getStatsData() {
			return statsData;
		}

		public float getChargeMultiplier() {
			return chargeMultiplier;
		}

		public int getCooldownTicks() {
			return cooldownTicks;
		}

		public void setCooldownTicks(int cooldownTicks) {
			this.cooldownTicks = cooldownTicks;
		}
	}

	/** A player starts a strike technique. */
	@Cancelable
	public static class StrikeAttackCastEvent extends DMZPlayerEvent {
		private final ServerPlayer serverPlayer;
		private final StrikeAttackData strike;

		public StrikeAttackCastEvent(ServerPlayer player, StrikeAttackData strike) {
			super(player);
			this.serverPlayer = player;
			this.strike = strike;
		}

		@Override
		public ServerPlayer getPlayer() {
			return serverPlayer;
		}

		public StrikeAttackData getStrike() {
			return strike;
		}
	}

	/** A player charges ki. */
	@Cancelable
	public static class KiChargeEvent extends DMZPlayerEvent {
		/**
		 * Carries nothing but the player, so cancelling is the only outcome a listener can change.
		 */
		public KiChargeEvent(Player player) {
			super(player);
		}
	}

	// ----- resources -----

	/** A regeneration of one resource; listeners may change the amount. */
	@Cancelable
	public static class ResourceRegenEvent extends DMZPlayerEvent {
		/**
		 * Shared by the three regen subclasses below. The setter applies no bounds.
		 */
		private double amount;

		public ResourceRegenEvent(Player player, double amount) {
			super(player);
			this.amount = amount;
		}

		public double getAmount() {
			return amount;
		}

		public void setAmount(double amount) {
			this.amount = amount;
		}
	}

	/**
	 * The resource is told apart by subclass, so a listener can take one of them, or
	 * ResourceRegenEvent for all three.
	 */
	@Cancelable
	public static class HealthRegenEvent extends ResourceRegenEvent {
		public HealthRegenEvent(Player player, double amount) {
			super(player, amount);
		}
	}

	@Cancelable
	public static class EnergyRegenEvent extends ResourceRegenEvent {
		public EnergyRegenEvent(Player player, double amount) {
			super(player, amount);
		}
	}

	@Cancelable
	public static class StaminaRegenEvent extends ResourceRegenEvent {
		public StaminaRegenEvent(Player player, double amount) {
			super(player, amount);
		}
	}

	/** A player gains training points; listeners may change the amount. */
	@Cancelable
	public static class TPGainEvent extends DMZPlayerEvent {
		/**
		 * A BigInteger, so large gains cannot overflow as an int or long would.
		 */
		private BigInteger tpGain;

		public TPGainEvent(Player player, BigInteger tpGain) {
			super(player);
			this.tpGain = tpGain;
		}

		public BigInteger getTpGainExact() {
			return tpGain;
		}

		public void setTpGainExact(BigInteger tpGain) {
			// Clamps to zero or above: null and -5 both become 0, while 12 stays 12. The
			// constructor does not clamp, so the starting value is whatever the poster passed.
			this.tpGain = tpGain == null ? BigInteger.ZERO : tpGain.max(BigInteger.ZERO);
		}
	}

	// ----- forms and fusion -----

	/** A player changes form (a transformation, or a return to a lower form). */
	@Cancelable
	public static class FormChangeEvent extends DMZPlayerEvent {
		private final ServerPlayer serverPlayer;
		private final String oldGroup;
		private final String oldForm;
		private final String newGroup;
		private final String newForm;
		private final boolean transform;

		public FormChangeEvent(ServerPlayer player, String oldGroup, String oldForm, String newGroup, String newForm, boolean transform) {
			super(player);
			this.serverPlayer = player;
			this.oldGroup = oldGroup;
			this.oldForm = oldForm;
			this.newGroup = newGroup;
			this.newForm = newForm;
			this.transform = transform;
		}

		@Override
		public ServerPlayer getPlayer() {
			return serverPlayer;
		}

		public String getOldGroup() {
			return oldGroup;
		}

		public String getOldForm() {
			return oldForm;
		}

		public String getNewGroup() {
			return newGroup;
		}

		public String getNewForm() {
			return newForm;
		}

		public boolean isTransform() {
			return transform;
		}
	}

	/** A change of a stacking form (a form used on top of another). */
	@Cancelable
	public static class StackFormChangeEvent extends FormChangeEvent {
		/**
		 * A subclass of FormChangeEvent, so FormChangeEvent listeners also receive stacking
		 * changes and must use instanceof to tell them apart.
		 */
		public StackFormChangeEvent(ServerPlayer player, String oldGroup, String oldForm, String newGroup, String newForm, boolean transform) {
			super(player, oldGroup, oldForm, newGroup, newForm, transform);
		}
	}

	/** Two players fuse. */
	@Cancelable
	public static class FusionEvent extends Event {
		public enum FusionType {
			POTHALA, DANCE
		}

		/**
		 * Only the initiator is typed as ServerPlayer; the target is a plain Player.
		 */
		private final ServerPlayer initiator;
		private final Player target;
		private final FusionType type;

		public FusionEvent(ServerPlayer initiator, Player target, FusionType type) {
			this.initiator = initiator;
			this.target = target;
			this.type = type;
		}

		public ServerPlayer getInitiator() {
			return initiator;
		}

		public Player getTarget() {
			return target;
		}

		public FusionType getType() {
			return type;
		}
	}

	/** A dragon was summoned with a set of dragon balls. */
	public static class DragonSummonedEvent extends DMZPlayerEvent {
		/**
		 * Not cancelable: the event reports a summon, and listeners cannot stop it.
		 */
		private final ServerLevel level;
		private final BlockPos pos;
		private final DragonDefinition dragon;
		private final DragonBallSetDefinition ballSet;
		/**
		 * The element type is left open, so listeners must check each element's type before using
		 * it.
		 */
		private final List<?> wishes;

		public DragonSummonedEvent(Player player, ServerLevel level, BlockPos pos, DragonDefinition dragon, DragonBallSetDefinition ballSet, List<?> wishes) {
			super(player);
			this.level = level;
			this.pos = pos;
			this.dragon = dragon;
			this.ballSet = ballSet;
			this.wishes = wishes;
		}

		public ServerLevel getLevel() {
			return level;
		}

		public BlockPos getPos() {
			return pos;
		}

		public DragonDefinition getDragon() {
			return dragon;
		}

		public DragonBallSetDefinition getBallSet() {
			return ballSet;
		}

		public List<?> getWishes() {
			return wishes;
		}

		/**
		 * A shortcut for getDragon().id(); it needs the dragon to be non-null.
		 */
		public String getDragonId() {
			return dragon.id();
		}
	}

	/** A player's saved data was loaded. */
	public static class PlayerDataLoadEvent extends DMZPlayerEvent {
		public PlayerDataLoadEvent(Player player) {
			super(player);
		}
	}

	// ----- quests -----

	/** A step in the life of a quest of a player and the party doing it with them. */
	public static class QuestLifecycleEvent extends DMZPlayerEvent {
		private final ServerPlayer serverPlayer;
		private final String questKey;
		@Nullable
		private final Quest quest;
		/**
		 * Never null after construction. A null argument becomes List.of(), and any other list is
		 * stored itself, so later changes to it show through.
		 */
		private final List<ServerPlayer> partyMembers;

		public QuestLifecycleEvent(ServerPlayer player, String questKey, @Nullable Quest quest, List<ServerPlayer> partyMembers) {
			super(player);
			this.serverPlayer = player;
			this.questKey = questKey;
			this.quest = quest;
			this.partyMembers = partyMembers == null ? List.of() : partyMembers;
		}

		@Override
		public ServerPlayer getPlayer() {
			return serverPlayer;
		}

		public String getQuestKey() {
			return questKey;
		}

		@Nullable
		public Quest getQuest() {
			return quest;
		}

		public List<ServerPlayer> getPartyMembers() {
			return partyMembers;
		}
	}

	@Cancelable
	public static class QuestStartEvent extends QuestLifecycleEvent {
		public QuestStartEvent(ServerPlayer player, String questKey, @Nullable Quest quest, List<ServerPlayer> partyMembers) {
			super(player, questKey, quest, partyMembers);
		}
	}

	/**
	 * Not cancelable, unlike the other lifecycle events here.
	 */
	public static class QuestCompletedEvent extends QuestLifecycleEvent {
		public QuestCompletedEvent(ServerPlayer player, String questKey, @Nullable Quest quest, List<ServerPlayer> partyMembers) {
			super(player, questKey, quest, partyMembers);
		}
	}

	/**
	 * The reason is fixed at construction; listeners can read it but can only cancel the failure.
	 */
	@Cancelable
	public static class QuestFailEvent extends QuestLifecycleEvent {
		public enum FailureReason {
			PLAYER_DEATH, TIME_LIMIT, ABANDONED, FORCED_RESET, OTHER
		}

		private final FailureReason reason;

		public QuestFailEvent(ServerPlayer player, String questKey, @Nullable Quest quest, List<ServerPlayer> partyMembers, FailureReason reason) {
			super(player, questKey, quest, partyMembers);
			this.reason = reason;
		}

		public FailureReason getReason() {
			return reason;
		}
	}

	@Cancelable
	public static class QuestTurnInEvent extends QuestLifecycleEvent {
		public QuestTurnInEvent(ServerPlayer player, String questKey, @Nullable Quest quest, List<ServerPlayer> partyMembers) {
			super(player, questKey, quest, partyMembers);
		}
	}

	@Cancelable
	public static class QuestRewardClaimEvent extends QuestLifecycleEvent {
		public QuestRewardClaimEvent(ServerPlayer player, String questKey, @Nullable Quest quest, List<ServerPlayer> partyMembers) {
			super(player, questKey, quest, partyMembers);
		}
	}

	/** Progress on one objective of a quest; listeners may change the new progress or cancel it. */
	@Cancelable
	public static class QuestObjectiveProgressEvent extends QuestLifecycleEvent {
		/**
		 * Index of the objective within the quest. It is not checked against the quest's objective
		 * count.
		 */
		private final int objectiveIndex;
		private final int oldProgress;
		/**
		 * Neither the constructor nor setNewProgress clamps this value to objectiveRequired. With
		 * 10 required, a setNewProgress(12) is stored as 12.
		 */
		private int newProgress;
		private final int objectiveRequired;

		public QuestObjectiveProgressEvent(ServerPlayer player, String questKey, @Nullable Quest quest, List<ServerPlayer> partyMembers,
				int objectiveIndex, int oldProgress, int newProgress, int objectiveRequired) {
			super(player, questKey, quest, partyMembers);
			this.objectiveIndex = objectiveIndex;
			this.oldProgress = oldProgress;
			this.newProgress = newProgress;
			this.objectiveRequired = objectiveRequired;
		}

		public int getObjectiveIndex() {
			return objectiveIndex;
		}

		public int getOldProgress() {
			return oldProgress;
		}

		public int getNewProgress() {
			return newProgress;
		}

		public void setNewProgress(int newProgress) {
			this.newProgress = newProgress;
		}

		public int getObjectiveRequired() {
			return objectiveRequired;
		}
	}
}
