package com.dragonminez.common.combat.logic.player;

import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.player.ComboState;
import com.dragonminez.common.combat.weapon.AttributesContainer;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.dragonminez.common.combat.weapon.WeaponAttributesHelper;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A player's melee swing: whether one can start, which attack of which weapon it is, how far it
 * reaches and how often it may come.
 */
public final class PlayerAttackHelper {

	/** Registry entry holding the bare-hand (and ki weapon) combo. */
	public static final String FIST_ID = "dragonminez:fist";

	/** Reach of a swing whose weapon names none, as the game's own. */
	public static final double DEFAULT_RANGE = 3.0D;

	/** Width of a normal-sized player; wider bodies reach further in proportion. */
	private static final float NORMAL_WIDTH = 0.6F;

	/** Bare-hand combo when the registry names none: a jab, a cross and a kick. */
	private static final WeaponAttributes FIST = new WeaponAttributes("fist", DEFAULT_RANGE, List.of(
			new WeaponAttributes.Attack(null, WeaponAttributes.HitBoxShape.FORWARD_BOX, 1.0D, 60.0D, 3.0D,
					"combat.one_handed_punch_right", null, null),
			new WeaponAttributes.Attack(null, WeaponAttributes.HitBoxShape.FORWARD_BOX, 1.0D, 60.0D, 3.0D,
					"combat.golpe_jab", null, null),
			new WeaponAttributes.Attack(null, WeaponAttributes.HitBoxShape.HORIZONTAL_PLANE, 1.2D, 120.0D, 4.0D,
					"combat.gutkick_right", null, null)));

	private PlayerAttackHelper() {
	}

	/**
	 * Whether the player may start a melee swing: able to act, not downed or recovering from a
	 * knock, with a created character, not stunned and not charging a technique.
	 */
	public static boolean canAttack(Player player) {
		if (player == null || !ChampionsCombatEligibility.canAct(player)
				|| ChampionsCombatEligibility.blocksDownedOffense(player)) return false;
		StatsData data = stats(player);
		return data == null || data.getStatus().isHasCreatedCharacter() && !data.getStatus().isStunned()
				&& !data.getTechniques().isTechniqueChargeActive();
	}

	/**
	 * The attack at {@code comboIndex} of the weapon in hand (the combo wraps around). The main
	 * hand swings unless it holds no weapon and the off hand does; a bare or ki-weapon hand swings
	 * the fist combo.
	 */
	public static AttackHand getCurrentAttack(Player player, int comboIndex) {
		if (player == null) return null;
		ItemStack main = player.m_21205_();
		ItemStack off = player.m_21206_();
		WeaponAttributes mainAttributes = weapon(main);
		WeaponAttributes offAttributes = mainAttributes == null ? weapon(off) : null;
		boolean offHand = offAttributes != null;
		WeaponAttributes attributes = offHand ? offAttributes : mainAttributes;
		if (attributes == null || attributes.attacks() == null || attributes.attacks().isEmpty()) attributes = fist();
		int total = attributes.attacks().size();
		int slot = Math.floorMod(comboIndex, total);
		return new AttackHand(attributes.attacks().get(slot), new ComboState(slot + 1, total), offHand,
				attributes, offHand ? off : main);
	}

	/**
	 * Reach of a swing whose weapon reaches {@code baseRange}: the game's 3 blocks when the weapon
	 * names none, grown in proportion for a body wider than a normal player's.
	 */
	public static double getEffectiveAttackRange(Player player, double baseRange) {
		double range = baseRange > 0.0D && Double.isFinite(baseRange) ? baseRange : DEFAULT_RANGE;
		if (player == null) return range;
		return range * Math.max(1.0D, player.m_20205_() / NORMAL_WIDTH);
	}

	/**
	 * Ticks between two swings: the game's attack delay for the item in hand, quickened by the
	 * active form's attack speed, never below the configured interval cap.
	 */
	public static float getAttackCooldownTicksCapped(Player player) {
		int cap = ConfigManager.getCombatConfig() == null ? 6 : ConfigManager.getCombatConfig().getAttackIntervalCap();
		if (player == null) return cap;
		double speed = 1.0D;
		StatsData data = stats(player);
		if (data != null && data.getCharacter().hasActiveForm()) {
			FormConfig.FormData form = data.getCharacter().getActiveFormData();
			if (form != null && form.getAttackSpeed() > 0.0D) speed = form.getAttackSpeed();
		}
		float ticks = (float) (player.m_36333_() / speed);
		return Float.isFinite(ticks) ? Math.max(cap, ticks) : cap;
	}

	/** Whether the player is charging a technique. */
	public static boolean isChargingTechnique(Player player) {
		StatsData data = stats(player);
		return data != null && data.getTechniques().isTechniqueChargeActive();
	}

	/** Whether the player's ki weapon is drawn: ki manipulation switched on with a weapon type chosen. */
	public static boolean isKiWeaponActive(Player player) {
		StatsData data = stats(player);
		if (data == null || !data.getSkills().isSkillActive("kimanipulation")) return false;
		String type = data.getStatus().getKiWeaponType();
		return type != null && !type.isBlank() && !"none".equalsIgnoreCase(type);
	}

	/** Whether the player fights with the bare fist: nothing in the main hand and no ki weapon. */
	public static boolean punhoBase(Player player) {
		return player != null && player.m_21205_().m_41619_() && !isKiWeaponActive(player);
	}

	/** Whether the second (off) hand is free. */
	public static boolean segundaMaoLivre(LivingEntity entity) {
		return entity != null && entity.m_21206_().m_41619_();
	}

	/** Attributes of a held stack: the registry's, else those its NBT carries; null for none. */
	private static WeaponAttributes weapon(ItemStack stack) {
		if (stack == null || stack.m_41619_()) return null;
		WeaponAttributes attributes = WeaponRegistry.getAttributes(stack);
		if (attributes != null) return attributes;
		AttributesContainer container = WeaponAttributesHelper.getContainerFromNBT(stack);
		if (container == null) return null;
		return container.attributes() != null ? container.attributes() : WeaponRegistry.getAttributes(container.parent());
	}

	private static WeaponAttributes fist() {
		WeaponAttributes registered = WeaponRegistry.getAttributes(FIST_ID);
		return registered != null && registered.attacks() != null && !registered.attacks().isEmpty() ? registered : FIST;
	}

	private static StatsData stats(Player player) {
		return player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
	}
}
