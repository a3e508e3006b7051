/*
 * Swaps a player's DMZ character in place. capture serializes the live stats, mission state,
 * health, weapon styles and a summary card into one compound tag, and restore or blank rebuilds
 * the live character from such a tag or from fresh stats. Both restore and blank first read an
 * AccountCarry from the outgoing character and run teardown. They then load the stats, reapply
 * party, mutant and flight state, set health and publish the result. Teardown, flight, login
 * defaults and publishing log runtime failures and continue, while a missing stats capability or
 * an incomplete snapshot throws.
 */
package com.dragonminez.champions.character;

import com.dragonminez.champions.api.mission.ChampionsMissionState;
import com.dragonminez.champions.armas.servidor.ArmasEstilosJogador;
import com.dragonminez.champions.mission.ChampionsMissionCapability;
import com.dragonminez.champions.network.ChampionsMissionNetwork;
import com.dragonminez.champions.prestige.PrestigeBonuses;
import com.dragonminez.champions.quest.SagaGuidanceService;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.C2S.SummonPlayerShadowDummyC2S;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.events.players.StatsEvents;
import com.dragonminez.server.events.players.statuseffect.TransformStatusHandler;
import com.dragonminez.server.util.MutantManager;
import com.dragonminez.server.world.data.MutantSavedData;
import com.dragonminez.server.world.data.PartySavedData;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

/**
 * Captures and restores one DMZ slot inside a live Champions profile.
 */
public final class CharacterSlotService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Form effects removed from the player before a switch. */
    private static final List<RegistryObject<MobEffect>> FORM_EFFECTS = List.of(
            MainEffects.TRANSFORM,
            MainEffects.TRANSFORMED,
            MainEffects.STACK_TRANSFORM,
            MainEffects.STACK_TRANSFORMED,
            MainEffects.KICHARGE);

    /**
     * Static helpers only; the class is never instantiated.
     */
    private CharacterSlotService() {}

    /** Serializes the live character into a slot snapshot. */
    public static CompoundTag capture(ServerPlayer player) {
        // Throws IllegalStateException before anything is written when the stats capability is
        // absent.
        StatsData stats = requireStats(player);
        CompoundTag payload = new CompoundTag();
        payload.m_128405_("Format", 1);
        payload.m_128365_("StatsData", CharacterSlotSnapshot.sanitizeForStorage(stats.save()));
        // A player without the mission capability stores an empty compound, which restore reads
        // back as empty missions.
        payload.m_128365_("Missions", missions(player).map(ChampionsMissionState::serializeNBT).orElseGet(CompoundTag::new));
        payload.m_128365_("Health", captureHealth(player));
        payload.m_128365_("WeaponStyles", ArmasEstilosJogador.paraSlot(player));
        payload.m_128365_("Summary", CharacterSlotSummaries.live(stats).toTag());
        // Wall-clock milliseconds at capture time, stored alongside the snapshot.
        payload.m_128356_("CapturedAt", System.currentTimeMillis());
        return payload;
    }

    /**
     * Rebuilds the live character from a capture payload. A payload that is not restorable throws
     * IllegalArgumentException before AccountCarry or teardown runs, so a rejected payload leaves
     * the current character untouched.
     */
    public static void restore(ServerPlayer player, CompoundTag payload) {
        if (!CharacterSlotSnapshot.isRestorable(payload)) {
            throw new IllegalArgumentException("DMZ character snapshot without StatsData/PlayerQuestData");
        }
        StatsData stats = requireStats(player);
        // Account state must be read here, before teardown and load overwrite the live stats it is
        // taken from.
        AccountCarry carry = AccountCarry.read(player, stats);
        teardown(player, stats);

        CompoundTag stored = CharacterSlotSnapshot.sanitizeForStorage(payload.m_128469_("StatsData"));
        // The stored stats are merged with the save of a new StatsData for this player, and the
        // account state carried from the outgoing character is then written onto the merged tag.
        CompoundTag merged = CharacterSlotSnapshot.complete(new StatsData(player).save(), stored);
        CharacterSlotSnapshot.applyAccountState(merged, carry.account());
        load(stats, merged);

        // Absent mission state restores as empty.
        CompoundTag missionTag = payload.m_128425_("Missions", 10) ? payload.m_128469_("Missions") : new CompoundTag();
        // Without the mission capability the mission tag is ignored; type 10 in the check above is
        // the NBT compound id.
        missions(player).ifPresent(state -> state.deserializeNBT(missionTag));
        ArmasEstilosJogador.doSlot(player, payload.m_128469_("WeaponStyles"));
        // Health is restored only after afterLoad, and verifyStats compares against the merged tag
        // rather than the raw payload.
        afterLoad(player, stats, carry);
        restoreHealth(player, payload.m_128469_("Health"));
        // Mismatches are only logged; restore still publishes the loaded character.
        verifyStats(player, stats, merged);
        publish(player, stats);
    }

    /** Starts a blank character that keeps the account state. */
    public static void blank(ServerPlayer player) {
        StatsData stats = requireStats(player);
        AccountCarry carry = AccountCarry.read(player, stats);
        teardown(player, stats);

        // The live stats are reset first, but the tag loaded below comes from a new StatsData
        // rather than from these reset stats.
        stats.resetPlayerProgress(player, null, false, false);
        CompoundTag fresh = CharacterSlotSnapshot.sanitizeForStorage(new StatsData(player).save());
        CharacterSlotSnapshot.applyAccountState(fresh, carry.account());
        // The new character inherits the account's mutant roll instead of a dragon wish recreation.
        CharacterSlotSnapshot.compound(fresh, "DragonWishState").m_128473_("Recreating");
        // Recreating is removed and the inherited-roll flag is set in the same DragonWishState
        // compound before load.
        CharacterSlotSnapshot.compound(fresh, "DragonWishState").m_128379_("ChampionsSlotInheritedMutantRoll", true);
        load(stats, fresh);

        // Missions and weapon styles are replaced with empty compounds instead of keeping those of
        // the previous character.
        missions(player).ifPresent(state -> state.deserializeNBT(new CompoundTag()));
        ArmasEstilosJogador.doSlot(player, new CompoundTag());
        afterLoad(player, stats, carry);
        // There is no stored health for a blank character, so it always starts at full health.
        fullHealth(player);
        publish(player, stats);
    }

    /**
     * State key used by the character slot guards.
     */
    public static String blockKey(ServerPlayer player) {
        // Uses the nullable stats lookup, so a missing capability passes null to the guards
        // instead of throwing.
        return CharacterSlotGuards.blockKey(player, stats(player));
    }

    /** Card of a living slot. Never null; missing stats describe a blank slate. */
    public static CharacterSlotSummaries.Card summarizeLive(ServerPlayer player) {
        StatsData stats = stats(player);
        return stats == null ? CharacterSlotSummaries.creating() : CharacterSlotSummaries.live(stats);
    }

    /** Card of a slot from its stored snapshot, without touching live stats. */
    public static CharacterSlotSummaries.Card summarizeStored(CompoundTag payload) {
        return CharacterSlotSummaries.stored(payload);
    }

    /** Forces a player save right after a switch; failures are logged and left
     *  to the next autosave. */
    public static void afterSwitchSaved(ServerPlayer player) {
        // Returns without saving for a null player, when player.m_9232_() is true, or when stats
        // are missing, leaving the save to the autosave.
        if (player == null || player.m_9232_()) {
            return;
        }
        StatsData stats = stats(player);
        if (stats == null) {
            return;
        }
        try {
            // A false result and a thrown RuntimeException are both logged as errors and never
            // propagated, so a switch that has already applied is not undone.
            if (!CharacterSlotPersistence.saveNow(player, stats)) {
                LOGGER.error("Could not verify the player save of {} after a character switch; the next autosave retries",
                        player.m_36316_().getName());
            }
        } catch (RuntimeException failure) {
            LOGGER.error("The forced player save of {} after a character switch failed; the next autosave retries",
                    player.m_36316_().getName(), failure);
        }
    }

    private static void teardown(ServerPlayer player, StatsData stats) {
        // Each of the four steps runs under quietly, so one failing step is logged and the later
        // ones still run, in the order dummy, forms, saga entities, prestige bonuses.
        quietly(player, "dismiss the shadow dummy", () -> SummonPlayerShadowDummyC2S.clearPlayerShadowDummy(player, stats));
        quietly(player, "clear the active forms", () -> {
            stats.getCharacter().clearActiveForm(player, false);
            stats.getCharacter().clearActiveStackForm(player, false);
            TransformStatusHandler.clearAllPersistentFormEffects(player);
            // Removes any listed effect still present after the form clearing calls; effects the
            // player lacks are skipped.
            for (RegistryObject<MobEffect> effect : FORM_EFFECTS) {
                MobEffect value = effect.get();
                if (player.m_21023_(value)) {
                    player.m_21195_(value);
                }
            }
        });
        quietly(player, "despawn the owned saga entities", () -> despawnOwnedQuestEntities(player));
        quietly(player, "forget the prestige bonuses", () -> PrestigeBonuses.forget(player.m_20148_()));
    }

    private static void quietly(ServerPlayer player, String what, Runnable step) {
        // Only RuntimeException is caught; an Error thrown by a step still propagates to the
        // switch.
        try {
            step.run();
        } catch (RuntimeException failure) {
            LOGGER.warn("Character switch of {}: could not {}",
                    player.m_36316_().getName(), what, failure);
        }
    }

    /**
     * Package-visible. Returns at once without a server; otherwise it checks every entity in every
     * level and collects non-player entities, not already flagged by m_213877_, whose
     * dmz_quest_owner string equals the player's m_20149_ value.
     */
    static void despawnOwnedQuestEntities(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        String owner = player.m_20149_();
        List<Entity> doomed = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof Player) && !entity.m_213877_()
                        && owner.equals(entity.getPersistentData().m_128461_("dmz_quest_owner"))) {
                    doomed.add(entity);
                }
            }
        }
        // Removed after the scan so the level entity lists are not modified while iterating.
        for (Entity entity : doomed) {
            entity.m_146870_();
        }
    }

    private static void load(StatsData stats, CompoundTag payload) {
        try {
            // StatsData.load declares ClassNotFoundException; it is rethrown unchecked, and
            // restore and blank let it propagate after teardown has already run.
            stats.load(payload);
        } catch (ClassNotFoundException missingQuestData) {
            throw new IllegalStateException("Incomplete DMZ character snapshot", missingQuestData);
        }
    }

    private static void afterLoad(ServerPlayer player, StatsData stats, AccountCarry carry) {
        // Party and mutant steps are not wrapped in quietly, so their exceptions reach restore or
        // blank; flight and the login defaults are guarded.
        applyParty(player, stats, carry.invite());
        applyMutant(player, stats, carry.mutant());
        quietly(player, "settle the flight", () -> applyFlight(player, stats, carry.flying()));
        quietly(player, "apply the login defaults", () -> {
        // Mark every saga the loaded quest data qualifies for as unlocked.
        PlayerQuestData quests = stats.getPlayerQuestData();
        // Only ever sets sagas to unlocked; a saga already unlocked in the loaded data is never
        // relocked here.
        for (Saga saga : QuestRegistry.getAllSagas().values()) {
            if (QuestAvailabilityChecker.isSagaUnlocked(saga, quests)) quests.setSagaUnlocked(saga.getId(), true);
        }
        TransformationsHelper.ensureSelectedFormDefault(stats);
        TransformationsHelper.ensureSelectedStackFormDefault(stats);
        stats.getStatus().markVisitedDimension(player.m_284548_().m_46472_().m_135782_().toString());
        stats.getSkills().repairSkillNames();
        // The kisense skill is always switched off on the loaded character, whatever the snapshot
        // held.
        stats.getSkills().setSkillActive("kisense", false);
        });
        player.m_6210_();
    }

    /**
     * Party membership comes from {@link PartySavedData}, not from the snapshot;
     * the pending invite is carried over from the previous character.
     */
    private static void applyParty(ServerPlayer player, StatsData stats, PlayerQuestData.PartyInviteData invite) {
        PlayerQuestData quests = stats.getPlayerQuestData();
        MinecraftServer server = player.m_20194_();
        // With no server, both parties and party stay null, so the party state is cleared.
        PartySavedData parties = server == null ? null : PartySavedData.get(server);
        PartySavedData.PartyInstance party = parties == null ? null : parties.getPartyOf(player.m_20148_());
        if (party == null) {
            quests.clearPartyState();
        } else {
            quests.setPartyState(party.getPartyId(), party.getLeaderId(), party.getMembers(),
                    party.isPvpEnabled());
            // Records the loaded character's level in the party; marks the data dirty when it changed.
            if (party.recordLevel(player.m_20148_(), stats.getLevel())) {
                parties.m_77762_();
            }
        }
        // The carried invite is set whether or not a party was found, so a pending invite survives
        // the switch either way.
        quests.setPendingPartyInvite(invite);
    }

    /** Rewrites the account Mutant decision onto the fully loaded target slot. */
    private static void applyMutant(ServerPlayer player, StatsData stats, boolean mutant) {
        // For a mutant account, a missing mutant effect is added with value 1.0 and duration -1,
        // and the holder is reconciled even if the effect was present. Otherwise both the stats
        // effect and the MUTANT mob effect are removed, but only when the stats had it.
        boolean has = stats.getEffects().hasEffect("mutant");
        if (mutant) {
            if (!has) {
                stats.getEffects().addEffect("mutant", 1.0, -1);
            }
            MutantManager.reconcileHolder(player, stats);
        } else if (has) {
            stats.getEffects().removeEffect("mutant");
            player.m_21195_(MainEffects.MUTANT.get());
        }
    }

    /**
     * Rebuilds the vanilla flight ability from the fly skill and the carried
     * flying state; flight is only kept when the loaded character has the skill.
     */
    private static void applyFlight(ServerPlayer player, StatsData stats, boolean wasFlying) {
        Skill fly = stats.getSkills().getSkill("fly");
        // Example: wasFlying true with a fly skill at level 0 gives keep false, so the skill is
        // deactivated and the flight_off message is sent; wasFlying false never keeps flight, even
        // with the skill.
        boolean keep = wasFlying && fly != null && fly.getLevel() > 0;
        if (fly != null) {
            fly.setActive(keep);
        }
        if (player.m_7500_() || player.m_5833_()) {
            // creative and spectator keep their own ability state
        } else {
            // Outside creative and spectator, the first ability flag follows keep, and the second
            // is cleared when keep is false but never set here.
            player.m_150110_().f_35936_ = keep;
            if (!keep) {
                player.m_150110_().f_35935_ = false;
            }
            player.m_6885_();
        }
        player.m_183634_();
        if (wasFlying && !keep) {
            player.m_5661_(Component.m_237115_("message.dragonminez.character_slots.flight_off"), true);
        }
    }

    private static void restoreHealth(ServerPlayer player, CompoundTag health) {
        // In exact mode the health bonus is applied silently and the player resumes at exactTarget
        // or, for null, is fully healed. Otherwise vanilla health is set to the stored fraction of
        // the new maximum, clamped to between 1 and the maximum.
        ChampionsExactHealthService.ensure(player);
        if (ChampionsExactHealthService.isExact(player)) {
            StatsEvents.applyHealthBonusSilently(player);
            BigDecimal maximum = ChampionsExactHealthService.maximum(player);
            BigDecimal target = exactTarget(health, maximum);
            if (target == null) {
                ChampionsExactHealthService.fullHealSilently(player);
            } else {
                ChampionsExactHealthService.setCurrentSilently(player, target);
            }
            return;
        }
        StatsEvents.applyHealthBonus(player);
        float maximum = player.m_21233_();
        float fraction = vanillaFraction(health);
        // Example: Vanilla 10 of VanillaMax 20 gives 0.5, so a new maximum of 40 yields 20; a
        // fraction of 0.01 with maximum 40 gives 0.4, raised to 1; fraction 0 means full health.
        player.m_21153_(fraction <= 0f ? maximum : Math.max(1f, Math.min(maximum, maximum * fraction)));
    }

    private static void fullHealth(ServerPlayer player) {
        ChampionsExactHealthService.ensure(player);
        if (ChampionsExactHealthService.isExact(player)) {
            StatsEvents.applyHealthBonusSilently(player);
            ChampionsExactHealthService.fullHealSilently(player);
        } else {
            StatsEvents.applyHealthBonus(player);
            player.m_21153_(player.m_21233_());
        }
    }

    /**
     * The decimal health a slot resumes at, clamped to the restored maximum.
     * Absent, unparsable or non-positive values give {@code null}, which the
     * caller treats as a full heal.
     */
    static BigDecimal exactTarget(CompoundTag health, BigDecimal maximum) {
        if (health == null || maximum == null || maximum.signum() <= 0) return null;
        // Type 8 is the NBT string id. When Current is present it decides alone, and a parse
        // failure or non-positive value returns null with no fallback to the fraction; example:
        // Current 1500 with maximum 1000 yields 1000.
        if (health.m_128425_("Current", 8)) {
            try {
                BigDecimal current = ExactNumericPolicy.parseDecimal(health.m_128461_("Current"));
                return current.signum() <= 0 ? null : current.min(maximum);
            } catch (RuntimeException invalid) {
                return null;
            }
        }
        // Without Current the vanilla fraction scales the exact maximum; example: Vanilla 5,
        // VanillaMax 20 and maximum 800 give 0.25 and a target of 200.
        float fraction = vanillaFraction(health);
        if (fraction <= 0f) return null;
        BigDecimal target = maximum.multiply(BigDecimal.valueOf(fraction));
        return target.signum() <= 0 ? null : target.min(maximum);
    }

    /** Vanilla health fraction stored in a snapshot; 0 when invalid, meaning a full heal. */
    static float vanillaFraction(CompoundTag health) {
        if (health == null) return 0f;
        float current = health.m_128457_("Vanilla"), maximum = health.m_128457_("VanillaMax");
        // NaN, infinite or non-positive values give 0, and a current above the maximum is capped
        // at 1; example: 30 over 20 yields 1.
        if (!Float.isFinite(current) || !Float.isFinite(maximum) || current <= 0f || maximum <= 0f) return 0f;
        return Math.min(1f, current / maximum);
    }

    private static CompoundTag captureHealth(ServerPlayer player) {
        CompoundTag health = new CompoundTag();
        // restoreHealth reads neither Mode nor Maximum; they are stored beside Current and the
        // vanilla values.
        health.m_128359_("Mode", ExactNumericPolicy.mode().name());
        health.m_128350_("Vanilla", player.m_21223_());
        health.m_128350_("VanillaMax", player.m_21233_());
        if (ChampionsExactHealthService.isManaged(player)) {
            // stripTrailingZeros with toPlainString writes the decimal without exponent notation;
            // example: 1.50E+3 becomes 1500.
            health.m_128359_("Current", ChampionsExactHealthService.current(player).stripTrailingZeros().toPlainString());
            health.m_128359_("Maximum", ChampionsExactHealthService.maximum(player).stripTrailingZeros().toPlainString());
        }
        return health;
    }

    /**
     * Logs every Exact stat whose loaded value differs from the stored snapshot.
     */
    private static void verifyStats(ServerPlayer player, StatsData stats, CompoundTag expected) {
        // The six Exact keys are compared as strings and keys absent from the expected tag are
        // skipped, so equal numbers written differently are also reported.
        CompoundTag expectedStats = expected.m_128469_("Stats");
        CompoundTag actualStats = stats.getStats().save();
        for (String key : List.of("STRExact", "SKPExact", "RESExact", "VITExact", "PWRExact", "ENEExact")) {
            if (expectedStats.m_128441_(key) && !expectedStats.m_128461_(key).equals(actualStats.m_128461_(key))) {
                LOGGER.warn("Character switch of {}: {} loaded as {} instead of {} (attribute cap of the config?)",
                        player.m_36316_().getName(), key, actualStats.m_128461_(key), expectedStats.m_128461_(key));
            }
        }
    }

    private static void publish(ServerPlayer player, StatsData stats) {
        // Three independent sends, each guarded, so a failure in one still attempts the next and
        // none reaches the caller.
        try {
            StatsEvents.publishCurrentState(player, stats);
        } catch (RuntimeException failure) {
            LOGGER.warn("Could not publish the switched character of {}", player.m_36316_().getName(), failure);
        }
        try {
            ChampionsMissionNetwork.sendSnapshot(player);
        } catch (RuntimeException failure) {
            LOGGER.warn("Could not send the mission snapshot of {} after a character switch",
                    player.m_36316_().getName(), failure);
        }
        try {
            SagaGuidanceService.refresh(player);
        } catch (RuntimeException failure) {
            LOGGER.warn("Could not refresh the saga guidance of {} after a character switch",
                    player.m_36316_().getName(), failure);
        }
    }

    private static StatsData stats(ServerPlayer player) {
        // A null player or an absent capability yields null rather than throwing.
        return player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
    }

    private static StatsData requireStats(ServerPlayer player) {
        StatsData stats = stats(player);
        if (stats == null) {
            throw new IllegalStateException("The DMZ stats capability is missing");
        }
        return stats;
    }

    private static Optional<ChampionsMissionState> missions(ServerPlayer player) {
        // Empty when the player lacks the mission capability; callers then skip the mission step.
        return player.getCapability(ChampionsMissionCapability.INSTANCE).resolve();
    }

    /**
     * Account-wide values read from the outgoing character before teardown and reapplied after
     * load: the account tag, the pending party invite, the mutant flag and the flying flag.
     */
    private record AccountCarry(
            CompoundTag account,
            PlayerQuestData.PartyInviteData invite,
            boolean mutant,
            boolean flying
    ) {
        static AccountCarry read(ServerPlayer player, StatsData live) {
            CompoundTag account = CharacterSlotSnapshot.extractAccountState(live.save());
            // Mutant when the live stats say so, or, failing that and with a server present, when
            // MutantSavedData lists the player as a holder.
            boolean mutant = MutantManager.isMutant(live);
            MinecraftServer server = player.m_20194_();
            if (!mutant && server != null) {
                mutant = MutantSavedData.get(server).isHolder(player.m_20148_());
            }
            // Flying when the fly skill is active, or when the player flies outside creative and spectator.
            boolean flying = live.getSkills().isSkillActive("fly")
                    || player.m_150110_().f_35935_
                    && !player.m_7500_() && !player.m_5833_();
            return new AccountCarry(account, live.getPlayerQuestData().getPendingPartyInviteData(), mutant, flying);
        }
    }
}
