/*
 * Decides whether an instant transformation into a base or stacked form is allowed, returning a
 * translatable refusal or null.
 */
package com.dragonminez.common.util;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.network.chat.Component;

public final class UtilityFormRules {
    private UtilityFormRules() {
    }

    /**
     * Compares case-insensitively against the stack slots when stack is set, and against the base
     * slots otherwise.
     */
    public static boolean isCurrent(StatsData data, String group, String form, boolean stack) {
        com.dragonminez.common.stats.character.Character c = data.getCharacter();
        return group.equalsIgnoreCase(stack ? c.getActiveStackFormGroup() : c.getActiveFormGroup())
                && form.equalsIgnoreCase(stack ? c.getActiveStackForm() : c.getActiveForm());
    }

    public static Component blockedReason(StatsData data, String group, String form, boolean stack) {
        if (!data.getStatus().isHasCreatedCharacter() || data.getStatus().isStunned()) {
            return Component.m_237115_("gui.dragonminez.utility.blocked_state");
        }
        // Already being in the target form is allowed, with no further checks or cost.
        if (isCurrent(data, group, form, stack)) {
            return null;
        }
        boolean selectable = stack
                ? TransformationsHelper.isSelectableStackForm(data, group, form)
                : TransformationsHelper.isSelectableForm(data, group, form);
        if (!selectable) {
            // A specific refusal reason is preferred over the generic locked message.
            Component instant = TransformationsHelper.instantJumpRefusal(data, group, form, stack);
            return instant != null ? instant : Component.m_237115_("gui.dragonminez.utility.form_locked");
        }
        // A selectable form can still be refused here.
        Component instantRefusal = TransformationsHelper.instantJumpRefusal(data, group, form, stack);
        if (instantRefusal != null) {
            return instantRefusal;
        }

        // Base forms are looked up by race; stack forms by group and name only.
        FormConfig.FormData target = stack
                ? ConfigManager.getStackForm(group, form)
                : ConfigManager.getForm(data.getCharacter().getRaceName(), group, form);
        if (target == null) {
            return Component.m_237115_("gui.dragonminez.utility.form_locked");
        }
        // Oozaru forms are always refused here.
        if (TransformationsHelper.isOozaruForm(target)) {
            return Component.m_237115_("gui.dragonminez.utility.oozaru_moon");
        }

        com.dragonminez.common.stats.character.Character c = data.getCharacter();
        if (stack) {
            // A non-stackable target passes only in an ultimate group with no base form active.
            if (!target.getFormStackable() && (!TransformationsHelper.isUltimateGroup(group) || c.hasActiveForm())) {
                return Component.m_237115_("message.dragonminez.form.not_stackable");
            }
            // With a base form active, its data must exist and be stackable and compatible, and
            // both the base and target masteries must reach their stackOnMastery values.
            if (c.hasActiveForm()) {
                FormConfig.FormData base = c.getActiveFormData();
                if (base == null
                        || !base.getFormStackable()
                        || !TransformationsHelper.areFormsCompatible(base, c.getActiveFormGroup(), target, group)
                        || c.getFormMasteries().getMastery(c.getActiveFormGroup(), c.getActiveForm()) < base.getStackOnMastery()
                        || c.getStackFormMasteries().getMastery(group, form) < target.getStackOnMastery()) {
                    return Component.m_237115_("message.dragonminez.form.not_stackable");
                }
            }
        }

        boolean creative = data.getPlayer() != null && data.getPlayer().m_7500_();
        double mastery = stack
                ? c.getStackFormMasteries().getMastery(group, form)
                : c.getFormMasteries().getMastery(group, form);
        // The creative flag skips this mastery threshold as well as the ki cost.
        if (!creative && mastery < target.getInstantTransformOnMastery()) {
            return Component.m_237110_("gui.dragonminez.utility.instant_mastery", target.getInstantTransformOnMastery());
        }
        // The cost is four times the adjusted drain, truncated: a drain of 12.7 gives 50.8, so 50.
        int cost = creative ? 0 : (int) (data.getAdjustedEnergyDrain() * 4.0);
        return data.getResources().getCurrentEnergy() < cost
                ? Component.m_237110_("message.dragonminez.form.no_ki_instant", cost)
                : null;
    }
}
