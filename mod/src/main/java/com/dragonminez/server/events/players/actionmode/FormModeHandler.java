package com.dragonminez.server.events.players.actionmode;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.util.TransformationsHelper;

import java.math.BigDecimal;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * The FORM action mode: charging the action bar into the race's next form, and the upkeep that
 * keeps a form going. The next form and its group come from {@link TransformationsHelper}, the
 * same place the transformation presentation reads its target from, so the form applied here is
 * the one the presentation expects.
 */
public class FormModeHandler {
	/** Charge gained per charge step with the form skill at level 0, in percent of the bar. */
	static final int BASE_STEP = 10;
	/** Each level of the form skill adds this much to a step. */
	static final int STEP_PER_LEVEL = 2;
	/** No step gains more than half the bar, so every charge takes at least two steps. */
	static final int MAX_STEP = 50;

	/**
	 * Whether the player can charge toward a form now: a created, unfused character with ki left
	 * and a next form to reach.
	 */
	public boolean canCharge(ServerPlayer player, StatsData data) {
		if (data == null || !data.getStatus().isHasCreatedCharacter() || data.getStatus().isFused()) return false;
		if (data.getResources().getCurrentEnergyExact().signum() <= 0) return false;
		return TransformationsHelper.getNextAvailableForm(data) != null;
	}

	/**
	 * The charge one charge step adds, in percent of the bar; 0 when the player cannot charge.
	 * The form skill of the target group speeds it up (10 at level 0, 2 more per level, at most
	 * 50), and a target mastered past its instant-transform mastery fills the bar in one step.
	 */
	public int handleActionCharge(ServerPlayer player, StatsData data) {
		if (!canCharge(player, data)) return 0;
		FormConfig.FormData target = TransformationsHelper.getNextAvailableForm(data);
		String group = TransformationsHelper.getTransformTargetGroup(data);
		Character character = data.getCharacter();
		double instant = target.getInstantTransformOnMastery();
		if (instant > 0.0D && character.getFormMasteries().getMastery(group, target.getName()) >= instant) return 100;
		FormConfig config = ConfigManager.getFormGroup(character.getRaceName(), group);
		String skill = config == null || config.getFormType() == null || config.getFormType().isBlank() ? ""
				: TransformationsHelper.getSkillNameForType(config.getFormType()).toLowerCase(Locale.ROOT);
		int level = skill.isEmpty() ? 0 : Math.max(0, data.getSkills().getSkillLevel(skill));
		return step(level);
	}

	/** Charge per step for a form skill level. */
	static int step(int level) {
		return Math.min(MAX_STEP, BASE_STEP + STEP_PER_LEVEL * Math.max(0, level));
	}

	/**
	 * Enters the next form now, announced as a {@link DMZEvent.FormChangeEvent}. False when there is
	 * none to enter or a listener cancels the change.
	 */
	public boolean performAction(ServerPlayer player, StatsData data) {
		if (data == null) return false;
		FormConfig.FormData target = TransformationsHelper.getNextAvailableForm(data);
		String group = TransformationsHelper.getTransformTargetGroup(data);
		if (target == null || group == null || group.isEmpty()) return false;
		Character character = data.getCharacter();
		if (MinecraftForge.EVENT_BUS.post(new DMZEvent.FormChangeEvent(player, character.getActiveFormGroup(),
				character.getActiveForm(), group, target.getName(), true))) return false;
		character.setActiveForm(group, target.getName());
		return true;
	}

	/**
	 * One second of the active form's upkeep. A form kept by an item spends the item's time
	 * instead of ki. Otherwise the form drains its share of the ki drain (and of the health drain);
	 * a player who cannot pay the ki falls back to the base form. Returns whether anything changed.
	 */
	public boolean upkeep(ServerPlayer player, StatsData data) {
		if (data == null || !data.getCharacter().hasActiveForm()) return false;
		Character character = data.getCharacter();
		int itemTicks = character.getActiveFormItemDurationTicks();
		if (itemTicks > 0) {
			character.setActiveFormItemDurationTicks(itemTicks - 20);
			return true;
		}
		if (!drain(data)) {
			character.clearActiveForm(player, true);
			return true;
		}
		return true;
	}

	/**
	 * Takes one form's share of a second's drain: the stats' ki and health drains split evenly
	 * between the active forms. False, and nothing taken, when the ki cannot cover it.
	 */
	static boolean drain(StatsData data) {
		int forms = (data.getCharacter().hasActiveForm() ? 1 : 0) + (data.getCharacter().hasActiveStackForm() ? 1 : 0);
		if (forms == 0) return true;
		BigDecimal energy = BigDecimal.valueOf(data.getAdjustedEnergyDrain() / forms);
		if (data.getResources().getCurrentEnergyExact().compareTo(energy) < 0) return false;
		data.getResources().removeEnergyExact(energy);
		double health = data.getAdjustedHealthDrain() / forms;
		if (health > 0.0D && data.getPlayer() != null) {
			// The drain never kills: it stops at half a heart.
			float left = Math.max(1.0F, data.getPlayer().m_21223_() - (float) health);
			data.getPlayer().m_21153_(left);
		}
		return true;
	}
}
