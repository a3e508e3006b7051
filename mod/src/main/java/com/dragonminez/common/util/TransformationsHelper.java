package com.dragonminez.common.util;

import com.dragonminez.champions.divino.KiDivino;
import com.dragonminez.champions.forms.ChampionsRacialProgression;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.extras.ActionMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Which form a character transforms into next, and the other form rules shared by the action
 * modes, the menus and the HUD.
 *
 * <p><b>Unlocked.</b> A form is unlocked when it is not coming soon, its story gate is open
 * ({@link ChampionsRacialProgression#storyUnlocked}), the skill of its group (named by the group's
 * form type, see {@link #getSkillNameForType}) has reached the form's unlock level, and its
 * requisite form, if it names one, is unlocked too. A creative player needs only the first two.</p>
 *
 * <p><b>Race forms.</b> The race's groups count, except that the android group belongs to upgraded
 * androids only, and upgraded androids leave the story ("superforms") groups. Their forms are
 * ordered by story tier, untiered forms last in the order of the configs. The next form is:</p>
 * <ul>
 * <li>in the base form, the first unlocked form that is not an Oozaru (Oozaru needs the full moon);
 * an Oozaru form only when nothing else is unlocked;</li>
 * <li>in a tiered form, the unlocked form of the lowest higher tier, in whatever group it is;</li>
 * <li>in an untiered or Oozaru form, the next unlocked form of the same group.</li>
 * </ul>
 * <p>With a stack form active, only forms that both can stack with it count.</p>
 *
 * <p><b>Stack forms.</b> The group is the active stack group, else the selected one. The next form
 * is the first unlocked form after the active one in the group's order. A non-stackable stack form
 * is entered only from an ultimate group and without a race form; onto a race form, both forms must
 * be stackable and compatible and each mastered up to its stack mastery.</p>
 */
public final class TransformationsHelper {
    static final String ANDROID_GROUP = "androidforms";
    static final String ANDROID_BASE = "androidbase";
    static final String STORY_TYPE = "superforms";
    /** Items in this tag, worn in an armor slot, hide the wearer's ki. */
    public static final TagKey<Item> ANTI_KI_CLOAK = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("dragonminez", "anti_ki_cloak"));
    /** Requisite chains are followed this deep at most. */
    private static final int MAX_REQUISITE_DEPTH = 16;

    private TransformationsHelper() {
    }

    /** A form and the group it is in. */
    record FormRef(String group, FormConfig.FormData form) {
        String name() { return form.getName(); }
    }

    /** The form a charge of the selected action mode is heading for. */
    public record ChargeTarget(String group, FormConfig.FormData form, boolean stack) {
        /** The form's name for the HUD. */
        public Component displayName(String race) {
            return stack ? stackFormDisplayName(group, form.getName())
                    : Component.m_264568_(formDisplayKey(race, group, form.getName()), fallbackName(form));
        }
    }

    // Names

    /** The skill that unlocks the forms of a group of this form type: the type itself, in lower case. */
    public static String getSkillNameForType(String formType) {
        return formType == null ? "" : formType.trim().toLowerCase(Locale.ROOT);
    }

    /** The translation key of a race form's name. */
    public static String formDisplayKey(String race, String group, String form) {
        return "race.dragonminez." + race + ".form." + group + "." + form;
    }

    /** A stack form's name: its translation, or the display name of its config when there is none. */
    public static Component stackFormDisplayName(String group, String form) {
        FormConfig.FormData data = ConfigManager.getStackForm(group, form);
        return Component.m_264568_("race.dragonminez.stack.form." + group + "." + form,
                data != null ? fallbackName(data) : form);
    }

    private static String fallbackName(FormConfig.FormData form) {
        String display = form.getDisplayName();
        return display != null && !display.isBlank() ? display : form.getName();
    }

    // Kinds of forms and groups

    /** Oozaru forms (great ape, golden great ape) need the full moon instead of a charge. */
    public static boolean isOozaruForm(FormConfig.FormData form) {
        return form != null && form.getName() != null && form.getName().toLowerCase(Locale.ROOT).contains("oozaru");
    }

    /** A stack group of ultimate forms (its name or form type says "ultimate"). */
    public static boolean isUltimateGroup(String group) {
        if (group == null || group.isBlank()) return false;
        if (group.toLowerCase(Locale.ROOT).contains("ultimate")) return true;
        FormConfig config = ConfigManager.getStackFormGroup(group);
        return config != null && getSkillNameForType(config.getFormType()).contains("ultimate");
    }

    /** Whether the active race form is a god form: its group's form type (or name) says "god". */
    public static boolean hasGodFormActive(StatsData data) {
        if (data == null || !data.getCharacter().hasActiveForm()) return false;
        Character c = data.getCharacter();
        FormConfig group = ConfigManager.getFormGroup(c.getRaceName(), c.getActiveFormGroup());
        String type = group != null && group.getFormType() != null && !group.getFormType().isBlank()
                ? group.getFormType() : c.getActiveFormGroup();
        return KiDivino.tipoDivino(type);
    }

    /**
     * Whether two forms can be worn together: neither names the other (by form name, "group.form",
     * "group/form" or its group) in its incompatible list.
     */
    public static boolean areFormsCompatible(FormConfig.FormData a, String groupA, FormConfig.FormData b, String groupB) {
        if (a == null || b == null) return false;
        return !names(a.getIncompatibleWith(), groupB, b.getName()) && !names(b.getIncompatibleWith(), groupA, a.getName());
    }

    private static boolean names(List<String> references, String group, String form) {
        for (String reference : references) {
            if (reference == null || reference.isBlank()) continue;
            String r = reference.trim();
            if (r.equalsIgnoreCase(form) || r.equalsIgnoreCase(group) || r.equalsIgnoreCase(group + "." + form)
                    || r.equalsIgnoreCase(group + "/" + form)) return true;
        }
        return false;
    }

    // Unlocking

    /** Whether the skill level reaches the form's unlock level. */
    static boolean levelUnlocks(int skillLevel, FormConfig.FormData form) {
        return skillLevel >= form.getUnlockOnSkillLevel();
    }

    /** See the class comment. {@code groups} is where a requisite is looked up. */
    static boolean isUnlocked(StatsData data, Map<String, FormConfig> groups, String group, FormConfig.FormData form) {
        return isUnlocked(data, groups, group, form, 0);
    }

    private static boolean isUnlocked(StatsData data, Map<String, FormConfig> groups, String group,
            FormConfig.FormData form, int depth) {
        if (form == null || form.isChampionsComingSoon() || depth > MAX_REQUISITE_DEPTH) return false;
        if (!ChampionsRacialProgression.storyUnlocked(data, form)) return false;
        if (creative(data)) return true;
        FormConfig config = groups.get(group);
        String skill = getSkillNameForType(config == null ? "" : config.getFormType());
        if (!levelUnlocks(data.getSkills().getSkillLevel(skill), form)) return false;
        FormRef requisite = requisite(groups, group, form.getFormRequisite());
        return requisite == null || isUnlocked(data, groups, requisite.group(), requisite.form(), depth + 1);
    }

    /** The form a requisite names ("form" in the same group, or "group.form"), or null. */
    static FormRef requisite(Map<String, FormConfig> groups, String group, String reference) {
        if (reference == null || reference.isBlank()) return null;
        String r = reference.trim();
        int dot = r.indexOf('.');
        String g = dot >= 0 ? r.substring(0, dot).toLowerCase(Locale.ROOT) : group;
        FormConfig config = groups.get(g);
        FormConfig.FormData form = config == null ? null : config.getForm(dot >= 0 ? r.substring(dot + 1) : r);
        return form == null ? null : new FormRef(g, form);
    }

    private static boolean creative(StatsData data) {
        return data.getPlayer() != null && data.getPlayer().m_7500_();
    }

    /** The unlocked forms of one of the race's groups, in the group's order. */
    public static List<FormConfig.FormData> getUnlockedForms(StatsData data, String race, String group) {
        List<FormConfig.FormData> out = new ArrayList<>();
        if (data == null || group == null) return out;
        Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(race);
        String key = group.trim().toLowerCase(Locale.ROOT);
        FormConfig config = groups.get(key);
        if (config == null || !groupAllowed(key, config, data.getStatus().isAndroidUpgraded())) return out;
        for (FormConfig.FormData form : config.getForms().values()) {
            if (isUnlocked(data, groups, key, form)) out.add(form);
        }
        return out;
    }

    /** Whether the race form exists for the character and is unlocked: it can be picked in the menus. */
    public static boolean isSelectableForm(StatsData data, String group, String form) {
        if (data == null || group == null || form == null) return false;
        Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(data.getCharacter().getRaceName());
        String key = group.trim().toLowerCase(Locale.ROOT);
        FormConfig config = groups.get(key);
        return config != null && groupAllowed(key, config, data.getStatus().isAndroidUpgraded())
                && isUnlocked(data, groups, key, config.getForm(form));
    }

    /** Whether the stack form exists and is unlocked. */
    public static boolean isSelectableStackForm(StatsData data, String group, String form) {
        if (data == null || group == null || form == null) return false;
        Map<String, FormConfig> groups = ConfigManager.getAllStackForms();
        String key = group.trim().toLowerCase(Locale.ROOT);
        FormConfig config = groups.get(key);
        return config != null && isUnlocked(data, groups, key, config.getForm(form));
    }

    /**
     * Why jumping straight into this form is refused even before its other rules are looked at: a
     * form that is coming soon, or any jump while a transformation charge is running. Null when
     * nothing refuses it here (or the form does not exist).
     */
    public static Component instantJumpRefusal(StatsData data, String group, String form, boolean stack) {
        if (data == null) return null;
        FormConfig.FormData target = stack ? ConfigManager.getStackForm(group, form)
                : ConfigManager.getForm(data.getCharacter().getRaceName(), group, form);
        if (target == null) return null;
        if (target.isChampionsComingSoon()) return Component.m_237115_("gui.dragonminez.utility.coming_soon");
        if (data.getStatus().isActionCharging()) return Component.m_237115_("gui.dragonminez.utility.charging");
        return null;
    }

    // Race form progression

    /** The android group belongs to upgraded androids only; they leave the story groups. */
    static boolean groupAllowed(String name, FormConfig group, boolean androidUpgraded) {
        String type = getSkillNameForType(group.getFormType());
        if (ANDROID_GROUP.equals(type) || ANDROID_GROUP.equalsIgnoreCase(name)) return androidUpgraded;
        return !(androidUpgraded && STORY_TYPE.equals(type));
    }

    /** The race forms in progression order: by story tier, untiered forms last in config order. */
    static List<FormRef> progression(Map<String, FormConfig> groups, boolean androidUpgraded) {
        List<FormRef> all = new ArrayList<>();
        groups.forEach((name, group) -> {
            if (group == null || !groupAllowed(name, group, androidUpgraded)) return;
            for (FormConfig.FormData form : group.getForms().values()) if (form != null) all.add(new FormRef(name, form));
        });
        all.sort(Comparator.comparingInt(ref -> ref.form().getChampionsTier() > 0 ? ref.form().getChampionsTier() : Integer.MAX_VALUE));
        return all;
    }

    /** The next form after the active one in a progression (see the class comment), or null. */
    static FormRef next(List<FormRef> order, String activeGroup, String activeForm, Predicate<FormRef> unlocked) {
        int current = -1;
        for (int i = 0; i < order.size() && activeForm != null && !activeForm.isEmpty(); i++) {
            FormRef ref = order.get(i);
            if (ref.group().equalsIgnoreCase(activeGroup) && ref.name().equalsIgnoreCase(activeForm)) {
                current = i;
                break;
            }
        }
        if (current < 0) {
            FormRef oozaru = null;
            for (FormRef ref : order) {
                if (!unlocked.test(ref)) continue;
                if (!isOozaruForm(ref.form())) return ref;
                if (oozaru == null) oozaru = ref;
            }
            return oozaru;
        }
        FormRef now = order.get(current);
        int tier = now.form().getChampionsTier();
        if (tier > 0 && !isOozaruForm(now.form())) {
            for (FormRef ref : order) {
                if (ref.form().getChampionsTier() > tier && !isOozaruForm(ref.form()) && unlocked.test(ref)) return ref;
            }
            return null;
        }
        for (int i = current + 1; i < order.size(); i++) {
            FormRef ref = order.get(i);
            if (ref.group().equals(now.group()) && unlocked.test(ref)) return ref;
        }
        return null;
    }

    private static FormRef nextForm(StatsData data) {
        if (data == null) return null;
        Character c = data.getCharacter();
        Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(c.getRaceName());
        FormConfig.FormData stack = c.getActiveStackFormData();
        return next(progression(groups, data.getStatus().isAndroidUpgraded()), c.getActiveFormGroup(), c.getActiveForm(),
                ref -> isUnlocked(data, groups, ref.group(), ref.form())
                        && (stack == null || ref.form().getFormStackable() && stack.getFormStackable()
                        && areFormsCompatible(ref.form(), ref.group(), stack, c.getActiveStackFormGroup())));
    }

    /** The race form the character transforms into next, or null when there is none. */
    public static FormConfig.FormData getNextAvailableForm(StatsData data) {
        FormRef next = nextForm(data);
        return next == null ? null : next.form();
    }

    /** The group of {@link #getNextAvailableForm}; empty when there is no next form. */
    public static String getTransformTargetGroup(StatsData data) {
        FormRef next = nextForm(data);
        return next == null ? "" : next.group();
    }

    // Stack form progression

    private static String stackGroup(Character c) {
        return c.hasActiveStackForm() ? c.getActiveStackFormGroup() : c.getSelectedStackFormGroup();
    }

    /**
     * Whether a stack form can go on with the current race form (see the class comment).
     * {@code baseMastery} and {@code stackMastery} are the masteries of the race form and of the
     * stack form.
     */
    static boolean canStack(FormConfig.FormData base, String baseGroup, double baseMastery,
            FormConfig.FormData stack, String stackGroup, double stackMastery, boolean ultimateGroup) {
        if (base == null) return stack.getFormStackable() || ultimateGroup;
        return stack.getFormStackable() && base.getFormStackable()
                && areFormsCompatible(base, baseGroup, stack, stackGroup)
                && baseMastery >= base.getStackOnMastery() && stackMastery >= stack.getStackOnMastery();
    }

    /** The stack form the character stacks into next, or null when there is none. */
    public static FormConfig.FormData getNextAvailableStackForm(StatsData data) {
        if (data == null) return null;
        Character c = data.getCharacter();
        String group = stackGroup(c);
        if (group == null || group.isBlank()) return null;
        Map<String, FormConfig> groups = ConfigManager.getAllStackForms();
        String key = group.trim().toLowerCase(Locale.ROOT);
        FormConfig config = groups.get(key);
        if (config == null) return null;
        FormConfig.FormData base = c.hasActiveForm() ? c.getActiveFormData() : null;
        if (c.hasActiveForm() && base == null) return null;
        double baseMastery = c.getFormMasteries().getMastery(c.getActiveFormGroup(), c.getActiveForm());
        boolean ultimate = isUltimateGroup(key);
        boolean after = !c.hasActiveStackForm();
        for (FormConfig.FormData form : config.getForms().values()) {
            if (form == null) continue;
            if (!after) {
                after = form.getName().equalsIgnoreCase(c.getActiveStackForm());
                continue;
            }
            if (isUnlocked(data, groups, key, form) && canStack(base, c.getActiveFormGroup(), baseMastery, form, key,
                    c.getStackFormMasteries().getMastery(key, form.getName()), ultimate)) return form;
        }
        return null;
    }

    /** The target of the charge of the selected action mode, or null (other modes, nothing next). */
    public static ChargeTarget chargeTarget(StatsData data) {
        if (data == null) return null;
        ActionMode mode = data.getStatus().getSelectedAction();
        if (mode == ActionMode.FORM) {
            FormRef next = nextForm(data);
            return next == null ? null : new ChargeTarget(next.group(), next.form(), false);
        }
        if (mode == ActionMode.STACK) {
            FormConfig.FormData form = getNextAvailableStackForm(data);
            return form == null ? null : new ChargeTarget(stackGroup(data.getCharacter()), form, true);
        }
        return null;
    }

    // Defaults and reverting

    /**
     * Puts the character's race form in order after a load: a form that no longer exists is left,
     * and an upgraded android out of any form rests in its android base.
     */
    public static void ensureSelectedFormDefault(StatsData data) {
        if (data == null) return;
        Character c = data.getCharacter();
        if (c.hasActiveForm() && c.getActiveFormData() == null) c.clearActiveForm();
        if (!c.hasActiveForm()) enterAndroidBase(data);
    }

    /**
     * Keeps the selected stack group one the character can use: the active stack group, else the
     * selected one while it has an unlocked form, else the first stack group that has one (empty
     * when none does).
     */
    public static void ensureSelectedStackFormDefault(StatsData data) {
        if (data == null) return;
        Character c = data.getCharacter();
        if (c.hasActiveStackForm() && c.getActiveStackFormData() == null) c.clearActiveStackForm();
        if (c.hasActiveStackForm()) {
            c.setSelectedStackFormGroup(c.getActiveStackFormGroup());
            return;
        }
        Map<String, FormConfig> groups = ConfigManager.getAllStackForms();
        String selected = c.getSelectedStackFormGroup();
        String key = selected == null ? "" : selected.trim().toLowerCase(Locale.ROOT);
        if (hasUnlocked(data, groups, key)) return;
        for (String group : groups.keySet()) {
            if (hasUnlocked(data, groups, group)) {
                c.setSelectedStackFormGroup(group);
                return;
            }
        }
        c.setSelectedStackFormGroup("");
    }

    private static boolean hasUnlocked(StatsData data, Map<String, FormConfig> groups, String group) {
        FormConfig config = groups.get(group);
        if (config == null) return false;
        for (FormConfig.FormData form : config.getForms().values()) if (isUnlocked(data, groups, group, form)) return true;
        return false;
    }

    /**
     * Leaves the race form: an upgraded android goes back to its android base, everyone else to
     * the base form. The stack form is not touched.
     */
    public static void revertToBaseForm(ServerPlayer player, StatsData data) {
        if (data == null) return;
        data.getCharacter().clearActiveForm(player, true);
        enterAndroidBase(data);
    }

    private static void enterAndroidBase(StatsData data) {
        Character c = data.getCharacter();
        if (!data.getStatus().isAndroidUpgraded()) return;
        if (ConfigManager.getForm(c.getRaceName(), ANDROID_GROUP, ANDROID_BASE) != null) c.setActiveForm(ANDROID_GROUP, ANDROID_BASE);
    }

    // Instant transmission

    /** Whether the player wears, in an armor slot, an item that hides its ki ({@link #ANTI_KI_CLOAK}). */
    public static boolean hasAntiKiCloak(Player player) {
        if (player == null) return false;
        for (ItemStack stack : player.m_6168_()) {
            if (stack != null && !stack.m_41619_() && stack.m_204117_(ANTI_KI_CLOAK)) return true;
        }
        return false;
    }

    /**
     * Whether instant transmission cannot lock onto the target: an upgraded android has no ki to
     * sense, and a god form's ki is hidden from those who cannot sense divine ki.
     */
    public static boolean isInstantTransmissionBlocked(StatsData user, StatsData target) {
        if (user == null || target == null) return false;
        return target.isAndroidRacialActive() || KiDivino.oculto(user, target);
    }
}
