package com.dragonminez.server.events.players.actionmode;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * The STACK action mode: charging into the next form of a stack group (forms worn on top of the
 * race form), and the upkeep of the active stack form. The group is the active stack group when
 * one is active, otherwise the selected one, as the transformation presentation derives it.
 */
public class StackFormModeHandler {

	/** The stack group the next stacked form comes from. */
	static String targetGroup(Character character) {
		return character.hasActiveStackForm() ? character.getActiveStackFormGroup() : character.getSelectedStackFormGroup();
	}

	/**
	 * Whether the player can charge toward a stack form now: a created, unfused character with ki
	 * left, a stack group chosen and a next form in it.
	 */
	public boolean canCharge(ServerPlayer player, StatsData data) {
		if (data == null || !data.getStatus().isHasCreatedCharacter() || data.getStatus().isFused()) return false;
		if (data.getResources().getCurrentEnergyExact().signum() <= 0) return false;
		String group = targetGroup(data.getCharacter());
		return group != null && !group.isEmpty() && TransformationsHelper.getNextAvailableStackForm(data) != null;
	}

	/**
	 * The charge one charge step adds, in percent of the bar; 0 when the player cannot charge.
	 * The stack group's own skill (named by its form type) speeds it up as the form skill does in
	 * FORM mode, and a target mastered past its instant-transform mastery fills the bar at once.
	 */
	public int handleActionCharge(ServerPlayer player, StatsData data) {
		if (!canCharge(player, data)) return 0;
		Character character = data.getCharacter();
		String group = targetGroup(character);
		FormConfig.FormData target = TransformationsHelper.getNextAvailableStackForm(data);
		double instant = target.getInstantTransformOnMastery();
		if (instant > 0.0D && character.getFormMasteries().getMastery(group, target.getName()) >= instant) return 100;
		FormConfig config = ConfigManager.getStackFormGroup(group);
		String skill = config == null || config.getFormType() == null ? "" : config.getFormType().toLowerCase(Locale.ROOT);
		int level = skill.isBlank() ? 0 : Math.max(0, data.getSkills().getSkillLevel(skill));
		return FormModeHandler.step(level);
	}

	/**
	 * Enters the next stack form now, announced as a {@link DMZEvent.StackFormChangeEvent}. False
	 * when there is none to enter or a listener cancels the change.
	 */
	public boolean performAction(ServerPlayer player, StatsData data) {
		if (data == null) return false;
		Character character = data.getCharacter();
		String group = targetGroup(character);
		FormConfig.FormData target = TransformationsHelper.getNextAvailableStackForm(data);
		if (target == null || group == null || group.isEmpty()) return false;
		if (MinecraftForge.EVENT_BUS.post(new DMZEvent.StackFormChangeEvent(player, character.getActiveStackFormGroup(),
				character.getActiveStackForm(), group, target.getName(), true))) return false;
		character.setActiveStackForm(group, target.getName());
		return true;
	}

	/**
	 * One second of the active stack form's upkeep, by the same rule as the race form: item time
	 * first, then its share of the ki drain; out of ki, the stack form is dropped. Returns whether
	 * anything changed.
	 */
	public boolean upkeep(ServerPlayer player, StatsData data) {
		if (data == null || !data.getCharacter().hasActiveStackForm()) return false;
		Character character = data.getCharacter();
		int itemTicks = character.getActiveStackFormItemDurationTicks();
		if (itemTicks > 0) {
			character.setActiveStackFormItemDurationTicks(itemTicks - 20);
			return true;
		}
		if (!FormModeHandler.drain(data)) character.clearActiveStackForm(player, true);
		return true;
	}
}
