/*
 * Prepares character-slot NBT for saving and restoring. sanitizeForStorage copies live data,
 * resets form, combat and fusion state, switches off toggled skills and removes bonuses, cooldowns
 * and wish entries that do not belong to the character. extractAccountState pulls the
 * account-level parts out of live data: artifact bonuses, account cooldowns and dragon-wish
 * receipts. applyAccountState lays those parts back onto a slot. complete fills keys a stored slot
 * lacks from a template without overwriting any. The key sets below decide which data stays with a
 * slot and which moves with the account.
 */
package com.dragonminez.champions.character;

import com.dragonminez.common.hair.CustomHair;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class CharacterSlotSnapshot {

    public static final int FORMAT = 1;

    /**
     * Top-level keys of a stored slot record; only KEY_STATS is read in this file, by
     * isRestorable, which expects the stats blocks to sit under it.
     */
    public static final String KEY_FORMAT = "Format";
    public static final String KEY_STATS = "StatsData";
    public static final String KEY_MISSIONS = "Missions";
    public static final String KEY_HEALTH = "Health";
    public static final String KEY_WEAPONS = "WeaponStyles";
    public static final String KEY_SUMMARY = "Summary";
    public static final String KEY_CAPTURED_AT = "CapturedAt";

    /**
     * Top-level blocks of the stats data; Character, Status, Skills, Techniques, Resources,
     * Cooldowns, BonusStats, PlayerQuestData and DragonWishState are the ones sanitizeForStorage
     * edits.
     */
    public static final List<String> STATS_BLOCKS = List.of(
            "DragonWishState", "CommittedDamageDealt", "CommittedDamageTaken",
            "Stats", "Status", "Cooldowns", "Character", "Resources",
            "Skills", "Effects", "SecondaryStatEffects", "PlayerQuestData",
            "BonusStats", "Techniques", "DynamicGrowth", "RacialTree",
            "HasInitializedHealth", "UltimateTree"
    );

    public static final String OPTIONAL_CAP = "ExternalAttributeCap";

    /**
     * Bonus entries whose Name starts with this prefix belong to the account: extractAccountState
     * keeps only these, and stripBonuses removes them from a slot in both modes.
     */
    public static final String ARTIFACT_BONUS_PREFIX = "champions_artifacts";

    /**
     * Dropped only when sanitizing for storage; applyAccountState leaves these entries in place.
     */
    public static final Set<String> TRANSIENT_BONUSES = Set.of(
            "Weights", "Gravity", "FusionBonus", "dmz_player_shadow_dummy");

    /**
     * Removed from every stored slot and carried across through the Cooldowns part of the account
     * state.
     */
    public static final Set<String> ACCOUNT_COOLDOWNS = Set.of(
            "SenzuKarin", "OldKaiZSword", "FusionCooldown");

    /**
     * Removed on storage and not carried anywhere.
     */
    public static final Set<String> STATE_COOLDOWNS = Set.of(
            "CombatTimer", "KnockdownDuration");

    /** DragonWishState keys tied to the character. Everything else is an account-level receipt. */
    public static final Set<String> CHARACTER_WISH_KEYS = Set.of(
            "Recreating", "ChampionsSlotInheritedMutantRoll");

    /** Skills that are switched off before a slot is stored. */
    public static final Set<String> TOGGLED_OFF_SKILLS = Set.of("kaioken", "kisense", "kimanipulation", "fly");

    /**
     * Blocks that complete copies from the template only when wholly missing; it never adds single
     * inner keys to them.
     */
    private static final Set<String> NO_INNER_FILL = Set.of(
            "PlayerQuestData", "DragonWishState", "Cooldowns", "Stats", "Resources");

    private CharacterSlotSnapshot() {
    }

    /**
     * Edits a copy of live, or an empty tag for null. Because compound creates missing blocks, the
     * result always has the Character, Status, Skills, Techniques, Resources, Cooldowns,
     * BonusStats and DragonWishState blocks.
     */
    public static CompoundTag sanitizeForStorage(CompoundTag live) {
        CompoundTag out = live == null ? new CompoundTag() : live.m_6426_();

        CompoundTag character = compound(out, "Character");
        // Blanking every current, previous and stack form field means a restored slot starts in
        // its base form with no previous-form record.
        for (String group : List.of("CurrentFormGroup", "CurrentForm",
                "PreviousFormGroup", "PreviousForm",
                "CurrentStackFormGroup", "CurrentStackForm",
                "PreviousStackFormGroup", "PreviousStackForm")) {
            character.m_128359_(group, "");
        }
        character.m_128405_("ActiveFormItemDurationTicks", 0);
        character.m_128405_("ActiveStackFormItemDurationTicks", 0);
        character.m_128379_("HasPreviousFormRecord", false);
        character.m_128379_("HasPreviousStackFormRecord", false);
        clearDormantCustomHair(character);

        CompoundTag status = compound(out, "Status");
        for (String flag : List.of("AuraActive", "Transforming", "IsChargingKi", "IsBlocking",
                "Descending", "IsStunned", "IsKnockedDown", "IsStrikeLocked", "PotaraLeader",
                "IsFused", "IsFusionLeader", "FusionPartyManaged", "FusionPrevPartyLeader")) {
            status.m_128379_(flag, false);
        }
        // The drain target is reset to -1 while the timers below are reset to 0.
        status.m_128405_("DrainingTargetId", -1);
        status.m_128405_("PotaraPoseTimer", 0);
        status.m_128405_("FusionTimer", 0);
        status.m_128405_("ShadowDummyPercent", 0);
        status.m_128359_("FusionType", "");
        status.m_128359_("FusionName", "");
        // Partner and dummy UUIDs are removed outright rather than blanked, so no link to another
        // entity survives in the stored slot.
        for (String partner : List.of("PotaraPartnerUUID", "FusionPartnerUUID", "FusionPrevPartyId", "ActiveShadowDummyUUID")) {
            status.m_128473_(partner);
        }

        CompoundTag skills = compound(out, "Skills");
        // Runs only when SkillsList is a list. Names are lower-cased before the lookup, so "Fly"
        // and "FLY" both match "fly".
        if (skills.m_128425_("SkillsList", 9)) {
            ListTag list = skills.m_128437_("SkillsList", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag skill = list.m_128728_(i);
                if (TOGGLED_OFF_SKILLS.contains(skill.m_128461_("Name").toLowerCase(Locale.ROOT))) {
                    skill.m_128379_("IsActive", false);
                }
            }
        }

        CompoundTag techniques = compound(out, "Techniques");
        techniques.m_128379_("TechniqueCharging", false);
        techniques.m_128379_("ChargeHolding", false);
        techniques.m_128359_("ChargingTechniqueId", "");
        techniques.m_128350_("TechniqueChargePercent", 0f);

        compound(out, "Resources").m_128405_("FormRelease", 0);

        CompoundTag cooldowns = compound(out, "Cooldowns");
        for (String cd : STATE_COOLDOWNS) cooldowns.m_128473_(cd);
        // Account cooldowns are removed here and are only put back by applyAccountState from the
        // account state.
        for (String cd : ACCOUNT_COOLDOWNS) cooldowns.m_128473_(cd);

        // true also drops TRANSIENT_BONUSES; artifact bonuses are dropped in either mode.
        stripBonuses(compound(out, "BonusStats"), true);

        // The check avoids creating an empty PlayerQuestData block, which isRestorable relies on
        // as a marker of real data.
        if (out.m_128425_("PlayerQuestData", 10)) {
            out.m_128469_("PlayerQuestData").m_128473_("partyState");
        }

        CompoundTag wish = compound(out, "DragonWishState");
        // The key set is copied before removal so the loop does not change the set it iterates.
        // Only CHARACTER_WISH_KEYS survive.
        for (String key : List.copyOf(wish.m_128431_())) {
            if (!CHARACTER_WISH_KEYS.contains(key)) wish.m_128473_(key);
        }
        return out;
    }

    /**
     * Works on a copy of stored and never overwrites a value. Example: template Techniques
     * {A:1,B:2} with stored Techniques {A:5} gives {A:5,B:2}, while a stored Stats block keeps
     * only its own keys.
     */
    public static CompoundTag complete(CompoundTag template, CompoundTag stored) {
        CompoundTag out = stored == null ? new CompoundTag() : stored.m_6426_();
        // Without a template the result is just the copy, or an empty tag.
        if (template == null) return out;
        for (String key : template.m_128431_()) {
            Tag model = template.m_128423_(key);
            if (model == null) continue;
            if (!out.m_128441_(key)) {
                out.m_128365_(key, model.m_6426_());
                continue;
            }
            // Also skips keys whose stored value is not a compound, so a type mismatch keeps the
            // stored value.
            if (NO_INNER_FILL.contains(key) || !(model instanceof CompoundTag modelBlock)
                    || !out.m_128425_(key, 10)) continue;
            CompoundTag block = out.m_128469_(key);
            for (String inner : modelBlock.m_128431_()) {
                Tag value = modelBlock.m_128423_(inner);
                if (value != null && !block.m_128441_(inner)) block.m_128365_(inner, value.m_6426_());
            }
        }
        return out;
    }

    /**
     * Always returns Bonus, Cooldowns and WishReceipts compounds, each empty when live is null or
     * lacks that block.
     */
    public static CompoundTag extractAccountState(CompoundTag live) {
        CompoundTag account = new CompoundTag();

        CompoundTag bonus = live != null && live.m_128425_("BonusStats", 10)
                ? live.m_128469_("BonusStats") : new CompoundTag();
        CompoundTag artifacts = new CompoundTag();
        for (String stat : bonus.m_128431_()) {
            // Only list-valued stats are scanned, and a stat with no artifact entries is left out
            // of Bonus.
            if (!bonus.m_128425_(stat, 9)) continue;
            ListTag list = bonus.m_128437_(stat, 10);
            ListTag keep = new ListTag();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                if (isArtifactBonus(entry.m_128461_("Name"))) keep.add(entry.m_6426_());
            }
            if (!keep.isEmpty()) artifacts.m_128365_(stat, keep);
        }
        account.m_128365_("Bonus", artifacts);

        CompoundTag cooldowns = live != null && live.m_128425_("Cooldowns", 10)
                ? live.m_128469_("Cooldowns") : new CompoundTag();
        CompoundTag accountCooldowns = new CompoundTag();
        for (String cd : ACCOUNT_COOLDOWNS) {
            // A missing cooldown reads as 0, so only positive remaining values are kept;
            // SenzuKarin at 0 is dropped and at 120 is kept as 120.
            int left = cooldowns.m_128451_(cd);
            if (left > 0) accountCooldowns.m_128405_(cd, left);
        }
        account.m_128365_("Cooldowns", accountCooldowns);

        CompoundTag wish = live != null && live.m_128425_("DragonWishState", 10)
                ? live.m_128469_("DragonWishState") : new CompoundTag();
        CompoundTag receipts = new CompoundTag();
        for (String key : wish.m_128431_()) {
            Tag value = wish.m_128423_(key);
            if (value != null && !CHARACTER_WISH_KEYS.contains(key)) receipts.m_128365_(key, value.m_6426_());
        }
        account.m_128365_("WishReceipts", receipts);
        return account;
    }

    /**
     * Changes complete in place. A null account acts as empty, so artifact bonuses, account
     * cooldowns and wish receipts are cleared and nothing is added back.
     */
    public static void applyAccountState(CompoundTag complete, CompoundTag account) {
        if (complete == null) return;
        CompoundTag safeAccount = account == null ? new CompoundTag() : account;

        CompoundTag bonus = compound(complete, "BonusStats");
        // Artifact entries are removed before the account's copies are appended, so applying the
        // same account state twice does not double them. false keeps transient bonuses.
        stripBonuses(bonus, false);
        CompoundTag artifacts = safeAccount.m_128469_("Bonus");
        for (String stat : artifacts.m_128431_()) {
            // Appends to the stat's existing list, or to a new one when the stat has none.
            ListTag target = bonus.m_128425_(stat, 9)
                    ? bonus.m_128437_(stat, 10) : new ListTag();
            ListTag source = artifacts.m_128437_(stat, 10);
            for (int i = 0; i < source.size(); i++) target.add(source.m_128728_(i).m_6426_());
            bonus.m_128365_(stat, target);
        }

        CompoundTag cooldowns = compound(complete, "Cooldowns");
        // Clearing first means a cooldown that is missing or zero in the account state does not
        // linger from the slot.
        for (String cd : ACCOUNT_COOLDOWNS) cooldowns.m_128473_(cd);
        CompoundTag accountCooldowns = safeAccount.m_128469_("Cooldowns");
        for (String cd : ACCOUNT_COOLDOWNS) {
            int left = accountCooldowns.m_128451_(cd);
            if (left > 0) cooldowns.m_128405_(cd, left);
        }

        CompoundTag wish = compound(complete, "DragonWishState");
        // As in sanitizeForStorage, every non-character wish key is removed before the receipts
        // are copied in.
        for (String key : List.copyOf(wish.m_128431_())) {
            if (!CHARACTER_WISH_KEYS.contains(key)) wish.m_128473_(key);
        }
        CompoundTag receipts = safeAccount.m_128469_("WishReceipts");
        for (String key : receipts.m_128431_()) {
            Tag value = receipts.m_128423_(key);
            if (value != null && !CHARACTER_WISH_KEYS.contains(key)) wish.m_128365_(key, value.m_6426_());
        }
    }

    /**
     * True only when StatsData is a compound that itself holds a PlayerQuestData compound.
     */
    public static boolean isRestorable(CompoundTag data) {
        return data != null
                && data.m_128425_(KEY_STATS, 10)
                && data.m_128469_(KEY_STATS).m_128425_("PlayerQuestData", 10);
    }

    public static boolean isArtifactBonus(String name) {
        return name != null && name.startsWith(ARTIFACT_BONUS_PREFIX);
    }

    public static final List<String> CUSTOM_HAIR_KEYS = List.of("HairBase", "HairSSJ", "HairSSJ2", "HairSSJ3");

    /**
     * Does nothing unless HairId is above 0; otherwise every CUSTOM_HAIR_KEYS entry is overwritten
     * with a freshly saved default CustomHair.
     */
    static void clearDormantCustomHair(CompoundTag character) {
        if (character.m_128451_("HairId") <= 0) return;
        for (String key : CUSTOM_HAIR_KEYS) character.m_128365_(key, new CustomHair().save());
    }

    /**
     * Rebuilds each list-valued stat from the entries that survive, leaving stats that are not
     * lists untouched. The kept entries are the same objects, not copies.
     */
    private static void stripBonuses(CompoundTag bonus, boolean transientToo) {
        for (String stat : List.copyOf(bonus.m_128431_())) {
            if (!bonus.m_128425_(stat, 9)) continue;
            ListTag list = bonus.m_128437_(stat, 10);
            ListTag keep = new ListTag();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                String name = entry.m_128461_("Name");
                if (isArtifactBonus(name)) continue;
                if (transientToo && TRANSIENT_BONUSES.contains(name)) continue;
                keep.add(entry);
            }
            bonus.m_128365_(stat, keep);
        }
    }

    /**
     * An absent key, or one holding a value that is not a compound, gets a new empty compound. The
     * returned child is attached to parent, so edits to it change parent.
     */
    static CompoundTag compound(CompoundTag parent, String key) {
        if (!parent.m_128425_(key, 10)) {
            parent.m_128365_(key, new CompoundTag());
        }
        return parent.m_128469_(key);
    }
}
