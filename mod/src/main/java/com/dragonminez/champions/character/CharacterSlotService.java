/*
 * Switches a player's character between storage slots. capture turns the live character into an
 * NBT payload: sanitized stats, missions, health, four per-subsystem tags, a summary card and a
 * timestamp. restore and blank follow the same order: read the account-level AccountCarry, tear
 * down the old character's sessions, load new stats, hand each subsystem its tag (empty for
 * blank), reapply account facts and login defaults, set health, then push the result to the
 * client. Most follow-up steps go through quietly or their own try blocks, so one failure is
 * logged without aborting the switch. afterSwitchSaved forces a player save and only logs if it
 * fails.
 */
package com.dragonminez.champions.character;

import com.dragonminez.champions.api.mission.ChampionsMissionState;
import com.dragonminez.champions.armas.servidor.ArmasEstilosJogador;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.luta.Carona;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelUnlocks;
import com.dragonminez.champions.dragon.cena.EsferasMissao;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.mission.ChampionsMissionCapability;
import com.dragonminez.champions.mundo.legado.LegadoServico;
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
import com.dragonminez.server.events.QuestFieldSessions;
import com.dragonminez.server.events.QuestSparring;
import com.dragonminez.server.events.TamagamiSequence;
import com.dragonminez.server.events.players.StatsEvents;
import com.dragonminez.server.events.players.statuseffect.TransformStatusHandler;
import com.dragonminez.server.util.MutantManager;
import com.dragonminez.server.world.data.MutantSavedData;
import com.dragonminez.server.world.data.PartySavedData;
import com.dragonminez.server.world.dimension.DemonRealmTravel;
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
 * Moves a player's character in and out of slots: captures the live state, tears down the
 * sessions bound to the old character, and loads a stored or blank character in its place.
 */
public final class CharacterSlotService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Effects removed during teardown on top of the form clears, so no transform, stacked-form or
     * ki-charge effect carries over to the next character.
     */
    private static final List<RegistryObject<MobEffect>> FORM_EFFECTS = List.of(
            MainEffects.TRANSFORM,
            MainEffects.TRANSFORMED,
            MainEffects.STACK_TRANSFORM,
            MainEffects.STACK_TRANSFORMED,
            MainEffects.KICHARGE
    );

    private CharacterSlotService() {
    }

    /** Live-world facts that are account state, not save state; carried across a move. */
    private record AccountCarry(CompoundTag account, PlayerQuestData.PartyInviteData invite,
                                boolean mutant, boolean flying) {
        /**
         * Must run before teardown and load, because both overwrite the StatsData these values are
         * read from.
         */
        static AccountCarry read(ServerPlayer player, StatsData data) {
            CompoundTag account = CharacterSlotSnapshot.extractAccountState(data.save());
            boolean mutant = MutantManager.isMutant(data);
            MinecraftServer server = player.m_20194_();
            // The stats flag is checked first; the server-wide holder record is consulted only
            // when the stats say no and a server exists.
            if (!mutant && server != null) {
                mutant = MutantSavedData.get(server).isHolder(player.m_20148_());
            }
            // Outside the arena, live survival flight also counts as flying.
            boolean arena = EntradaService.noSalao(player.m_20148_());
            // Flying is true if the fly skill is active, or, outside the EntradaService arena, if
            // the ability flag f_35935_ is set and neither m_7500_ nor m_5833_ holds.
            boolean flying = data.getSkills().isSkillActive("fly")
                    || (!arena && player.m_150110_().f_35935_ && !player.m_7500_() && !player.m_5833_());
            return new AccountCarry(account, data.getPlayerQuestData().getPendingPartyInviteData(),
                    mutant, flying);
        }
    }

    /** Captures the complete character of {@code player} as a storable payload. */
    public static CompoundTag capture(ServerPlayer player) {
        // A missing stats capability throws here, before any part of the payload is built.
        StatsData data = requireStats(player);
        CompoundTag payload = new CompoundTag();
        payload.m_128405_("Format", 1);
        // The same sanitizeForStorage pass is applied again on restore, so stored and loaded stats
        // go through the same filter.
        payload.m_128365_("StatsData", CharacterSlotSnapshot.sanitizeForStorage(data.save()));
        // Without a mission capability an empty compound is stored, so the Missions key is always
        // present in captured payloads.
        payload.m_128365_("Missions",
                missions(player).map(ChampionsMissionState::serializeNBT).orElseGet(CompoundTag::new));
        payload.m_128365_("Health", captureHealth(player));
        payload.m_128365_("WeaponStyles", ArmasEstilosJogador.paraSlot(player));
        payload.m_128365_("FastTravel", FastTravelUnlocks.paraSlot(player));
        payload.m_128365_("Legado", LegadoServico.paraSlot(player));
        payload.m_128365_("EsferasMissao", EsferasMissao.paraSlot(player));
        // The summary card is stored beside the data, so summarizeStored can describe a slot
        // without loading it.
        payload.m_128365_("Summary", CharacterSlotSummaries.live(data).toTag());
        payload.m_128356_("CapturedAt", System.currentTimeMillis());
        return payload;
    }

    /**
     * Replaces the whole character of {@code player} with {@code payload}.
     *
     * @throws IllegalStateException if the character data capabilities are unavailable
     * @throws IllegalArgumentException if the payload cannot be restored
     */
    public static void restore(ServerPlayer player, CompoundTag payload) {
        // Validation comes before any mutation, so a rejected payload leaves the live character
        // untouched.
        if (!CharacterSlotSnapshot.isRestorable(payload)) {
            throw new IllegalArgumentException("DMZ character snapshot without StatsData/PlayerQuestData");
        }
        StatsData data = requireStats(player);
        AccountCarry carry = AccountCarry.read(player, data);

        // Teardown needs the old character's data still in place, such as its active forms and
        // shadow dummy, so it runs before load.
        teardown(player, data);

        CompoundTag newState = CharacterSlotSnapshot.sanitizeForStorage(payload.m_128469_("StatsData"));
        // complete receives the tag of a freshly built StatsData together with the sanitized
        // stored state; the result is both what gets loaded and what verifyStats later compares
        // against.
        CompoundTag statsTag = CharacterSlotSnapshot.complete(new StatsData(player).save(), newState);
        // Account-level state read from the live character is written over the stored tag, so
        // switching slots does not roll it back to what the slot held.
        CharacterSlotSnapshot.applyAccountState(statsTag, carry.account());
        load(data, statsTag);

        // 10 is the compound tag type
        CompoundTag missions = payload.m_128425_("Missions", 10)
                ? payload.m_128469_("Missions") : new CompoundTag();
        missions(player).ifPresent(state -> state.deserializeNBT(missions));
        ArmasEstilosJogador.doSlot(player, payload.m_128469_("WeaponStyles"));
        FastTravelUnlocks.doSlot(player, payload.m_128469_("FastTravel"));
        LegadoServico.doSlot(player, payload.m_128469_("Legado"));
        EsferasMissao.doSlot(player, payload.m_128469_("EsferasMissao"));

        // Runs before health is set, so the health bonus and maximum are computed from the newly
        // loaded character.
        afterLoad(player, data, carry);
        restoreHealth(player, payload.m_128469_("Health"));
        // Only logs mismatches; a capped attribute does not fail the restore.
        verifyStats(player, data, statsTag);
        // Last step, so the client receives the fully settled state.
        publish(player, data);
    }

    /** Puts the character of {@code player} back to the brand-new-character baseline. */
    public static void blank(ServerPlayer player) {
        StatsData data = requireStats(player);
        AccountCarry carry = AccountCarry.read(player, data);

        teardown(player, data);

        // The live data is reset first; the tag loaded below still replaces it completely.
        data.resetPlayerProgress(player, null, false, false);
        CompoundTag statsTag = CharacterSlotSnapshot.sanitizeForStorage(new StatsData(player).save());
        CharacterSlotSnapshot.applyAccountState(statsTag, carry.account());
        // The blank character leaves the Recreating entry of DragonWishState removed and
        // ChampionsSlotInheritedMutantRoll set to true.
        CharacterSlotSnapshot.compound(statsTag, "DragonWishState")
                .m_128473_("Recreating");
        CharacterSlotSnapshot.compound(statsTag, "DragonWishState")
                .m_128379_("ChampionsSlotInheritedMutantRoll", true);
        load(data, statsTag);

        // Empty tags reset missions and every subsystem, mirroring the restore path with no stored
        // data.
        missions(player).ifPresent(state -> state.deserializeNBT(new CompoundTag()));
        ArmasEstilosJogador.doSlot(player, new CompoundTag());
        FastTravelUnlocks.doSlot(player, new CompoundTag());
        LegadoServico.doSlot(player, new CompoundTag());
        EsferasMissao.doSlot(player, new CompoundTag());

        afterLoad(player, data, carry);
        // A blank character has no stored health, so it starts at full health in either health
        // mode.
        fullHealth(player);
        publish(player, data);
    }

    public static String blockKey(ServerPlayer player) {
        // stats may return null here; the guard receives it as is.
        return CharacterSlotGuards.blockKey(player, stats(player));
    }

    public static CharacterSlotSummaries.Card summarizeLive(ServerPlayer player) {
        StatsData data = stats(player);
        // A player without stats data is summarized as a character still being created.
        return data == null ? CharacterSlotSummaries.creating() : CharacterSlotSummaries.live(data);
    }

    public static CharacterSlotSummaries.Card summarizeStored(CompoundTag summary) {
        return CharacterSlotSummaries.stored(summary);
    }

    /**
     * Forces a player save after a switch. A failure is logged but not rethrown; the next
     * autosave retries.
     */
    public static void afterSwitchSaved(ServerPlayer player) {
        // A null player, or one for which m_9232_ holds, is skipped without saving.
        if (player == null || player.m_9232_()) {
            return;
        }
        StatsData data = stats(player);
        if (data == null) {
            return;
        }
        try {
            // A false result and a thrown RuntimeException are both logged and neither propagates,
            // so the switch itself is never undone by a failed save.
            if (!CharacterSlotPersistence.saveNow(player, data)) {
                LOGGER.error("Could not verify the player save of {} after a character switch;"
                        + " the next autosave retries", player.m_36316_().getName());
            }
        } catch (RuntimeException exception) {
            LOGGER.error("The forced player save of {} after a character switch failed;"
                    + " the next autosave retries", player.m_36316_().getName(), exception);
        }
    }

    /**
     * Closes the sessions and effects bound to the old character. Each phase is attempted on its
     * own, so a failing phase does not stop the others.
     */
    private static void teardown(ServerPlayer player, StatsData data) {
        // Each phase is wrapped on its own, so for example a failing quest-session clear still
        // lets the forms and owned entities be cleaned up.
        quietly(player, "close the character's field quest sessions", () -> {
            QuestFieldSessions.clearPlayer(player);
            QuestSparring.clearPlayer(player);
            TamagamiSequence.clearPlayer(player);
            DemonRealmTravel.clearPlayer(player);
        });

        quietly(player, "dismiss the shadow dummy",
                () -> SummonPlayerShadowDummyC2S.clearPlayerShadowDummy(player, data));

        quietly(player, "clear the active forms", () -> {
            data.getCharacter().clearActiveForm(player, false);
            data.getCharacter().clearActiveStackForm(player, false);
            TransformStatusHandler.clearAllPersistentFormEffects(player);
            // Each listed effect is removed only when present, after the form state and persistent
            // form effects have been cleared.
            for (RegistryObject<MobEffect> effect : FORM_EFFECTS) {
                MobEffect mobEffect = effect.get();
                if (player.m_21023_(mobEffect)) {
                    player.m_21195_(mobEffect);
                }
            }
        });

        quietly(player, "despawn the owned saga entities", () -> despawnOwnedQuestEntities(player));

        quietly(player, "forget the prestige bonuses", () -> PrestigeBonuses.forget(player.m_20148_()));
    }

    /**
     * Only RuntimeException is caught and logged at warn level; Errors still propagate and end the
     * switch.
     */
    private static void quietly(ServerPlayer player, String action, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException exception) {
            LOGGER.warn("Character switch of {}: could not {}", player.m_36316_().getName(), action, exception);
        }
    }

    /** Discards every non-player entity tagged as owned by this player's quests, in all levels. */
    static void despawnOwnedQuestEntities(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        String owner = player.m_20149_();
        // Matches are collected first and discarded afterwards, so no entity is removed while a
        // level's entity iteration is still running.
        List<Entity> owned = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                // Players are never discarded, and entities already flagged by m_213877_ are
                // skipped.
                if (entity instanceof Player || entity.m_213877_()) {
                    continue;
                }
                // Ownership is an exact string match between the player's m_20149_ value and the
                // entity's dmz_quest_owner persistent tag.
                if (owner.equals(entity.getPersistentData().m_128461_("dmz_quest_owner"))) {
                    owned.add(entity);
                }
            }
        }
        for (Entity entity : owned) {
            entity.m_146870_();
        }
    }

    private static void load(StatsData data, CompoundTag tag) {
        try {
            data.load(tag);
        } catch (ClassNotFoundException exception) {
            // A ClassNotFoundException from loading is turned into an unchecked
            // IllegalStateException, so callers see one failure type.
            throw new IllegalStateException("Incomplete DMZ character snapshot", exception);
        }
    }

    private static void afterLoad(ServerPlayer player, StatsData data, AccountCarry carry) {
        // Party and mutant state are applied without quietly, so their exceptions reach the
        // caller; flight and login defaults are only logged.
        applyParty(player, data, carry.invite());
        applyMutant(player, data, carry.mutant());
        quietly(player, "settle the flight", () -> applyFlight(player, data, carry.flying()));
        quietly(player, "apply the login defaults", () -> {
            // Unlock every saga whose requirements the loaded character already meets.
            PlayerQuestData quests = data.getPlayerQuestData();
            // This loop only ever sets sagas to unlocked; a saga the loaded data already marks
            // unlocked stays unlocked even if its requirements fail.
            for (Saga saga : QuestRegistry.getAllSagas().values()) {
                if (QuestAvailabilityChecker.isSagaUnlocked(saga, quests)) {
                    quests.setSagaUnlocked(saga.getId(), true);
                }
            }
            TransformationsHelper.ensureSelectedFormDefault(data);
            TransformationsHelper.ensureSelectedStackFormDefault(data);
            // The current dimension is marked visited unless both BossesChave.ligada() and
            // Carona.deCaronaEmOutroMundo(player) are true.
            if (!BossesChave.ligada() || !Carona.deCaronaEmOutroMundo(player)) {
                data.getStatus().markVisitedDimension(player.m_284548_().m_46472_().m_135782_().toString());
            }
            data.getSkills().repairSkillNames();
            // kisense is switched off on every load, whatever state the stored character had.
            data.getSkills().setSkillActive("kisense", false);
        });
        player.m_6210_();
    }

    /**
     * Party membership comes from the server's PartySavedData, not from the slot, so the new
     * character joins the account's current party or none at all.
     */
    private static void applyParty(ServerPlayer player, StatsData data, PlayerQuestData.PartyInviteData invite) {
        PlayerQuestData quests = data.getPlayerQuestData();
        MinecraftServer server = player.m_20194_();
        PartySavedData parties = server == null ? null : PartySavedData.get(server);
        PartySavedData.PartyInstance instance = parties == null ? null : parties.getPartyOf(player.m_20148_());
        if (instance == null) {
            quests.clearPartyState();
        } else {
            quests.setPartyState(instance.getPartyId(), instance.getLeaderId(),
                    instance.getMembers(), instance.isPvpEnabled());
            // When recordLevel reports a change for the new character's level, the party data is
            // flagged through m_77762_.
            if (instance.recordLevel(player.m_20148_(), data.getLevelLong())) {
                parties.m_77762_();
            }
        }
        // Keep the account's pending invite across the switch.
        quests.setPendingPartyInvite(invite);
    }

    /**
     * Four cases: wanted and missing adds the effect and reconciles; wanted and present only
     * reconciles; unwanted and present removes it from the data and the mob effect; unwanted and
     * absent does nothing.
     */
    private static void applyMutant(ServerPlayer player, StatsData data, boolean mutant) {
        boolean active = data.getEffects().hasEffect("mutant");
        if (mutant) {
            if (!active) {
                data.getEffects().addEffect("mutant", 1.0, -1);
            }
            MutantManager.reconcileHolder(player, data);
        } else if (active) {
            data.getEffects().removeEffect("mutant");
            player.m_21195_(MainEffects.MUTANT.get());
        }
    }

    private static void applyFlight(ServerPlayer player, StatsData data, boolean wanted) {
        // Flight stays on only if the loaded character has the fly skill.
        Skill fly = data.getSkills().getSkill("fly");
        // Example: wanted is true but the loaded fly skill is level 0, so active is false, the
        // skill is set inactive, the ability flags are cleared and the flight_off message is
        // shown.
        boolean active = wanted && fly != null && fly.getLevel() > 0;
        if (fly != null) {
            fly.setActive(active);
        }
        // Ability flags are only changed when neither m_7500_ nor m_5833_ holds, leaving those
        // players' flight alone.
        if (!player.m_7500_() && !player.m_5833_()) {
            player.m_150110_().f_35936_ = active;
            if (!active) {
                player.m_150110_().f_35935_ = false;
            }
            player.m_6885_();
        }
        // Called whether or not the ability flags were changed.
        player.m_183634_();
        if (wanted && !active) {
            player.m_5661_(Component.m_237115_("message.dragonminez.character_slots.flight_off"), true);
        }
    }

    private static void restoreHealth(ServerPlayer player, CompoundTag health) {
        ChampionsExactHealthService.ensure(player);
        if (ChampionsExactHealthService.isExact(player)) {
            StatsEvents.applyHealthBonusSilently(player);
            // A null target means the stored health is missing or unusable, and the player is
            // fully healed instead.
            BigDecimal current = exactTarget(health, ChampionsExactHealthService.maximum(player));
            if (current == null) {
                ChampionsExactHealthService.fullHealSilently(player);
            } else {
                ChampionsExactHealthService.setCurrentSilently(player, current);
            }
            return;
        }
        StatsEvents.applyHealthBonus(player);
        float maximum = player.m_21233_();
        float fraction = vanillaFraction(health);
        // Example: stored Vanilla 10 of VanillaMax 20 gives 0.5; a new maximum of 40 yields 20. A
        // zero fraction gives full health, and the result is clamped to between 1 and the maximum.
        player.m_21153_(fraction <= 0F ? maximum : Math.max(1F, Math.min(maximum, maximum * fraction)));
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
     * The exact health to restore from {@code health}, capped at {@code maximum};
     * {@code null} when there is no usable positive value.
     */
    static BigDecimal exactTarget(CompoundTag health, BigDecimal maximum) {
        // A missing tag or a non-positive maximum yields null, which makes restoreHealth fully
        // heal.
        if (health == null || maximum == null || maximum.signum() <= 0) {
            return null;
        }
        // 8 is the string tag type
        if (health.m_128425_("Current", 8)) {
            try {
                BigDecimal current = ExactNumericPolicy.parseDecimal(health.m_128461_("Current"));
                return current.signum() <= 0 ? null : current.min(maximum);
            } catch (RuntimeException exception) {
                return null;
            }
        }
        // Without an exact value, scale the maximum by the recorded vanilla fraction.
        float fraction = vanillaFraction(health);
        if (fraction <= 0F) {
            return null;
        }
        BigDecimal scaled = maximum.multiply(BigDecimal.valueOf(fraction));
        return scaled.signum() <= 0 ? null : scaled.min(maximum);
    }

    static float vanillaFraction(CompoundTag health) {
        if (health == null) {
            return 0F;
        }
        float health_ = health.m_128457_("Vanilla");
        float maximum = health.m_128457_("VanillaMax");
        // Missing, non-finite or non-positive values give 0, which callers treat as no usable
        // fraction; example: 15 of 10 is capped to 1.
        if (!Float.isFinite(health_) || !Float.isFinite(maximum) || health_ <= 0F || maximum <= 0F) {
            return 0F;
        }
        return Math.min(1F, health_ / maximum);
    }

    private static CompoundTag captureHealth(ServerPlayer player) {
        CompoundTag health = new CompoundTag();
        // The mode name is stored for reference; restoreHealth decides by the current mode and
        // does not read it.
        health.m_128359_("Mode", ExactNumericPolicy.mode().name());
        // Recorded in both modes, so either mode can restore from it.
        health.m_128350_("Vanilla", player.m_21223_());
        health.m_128350_("VanillaMax", player.m_21233_());
        if (ChampionsExactHealthService.isManaged(player)) {
            // Plain strings without trailing zeros avoid exponent notation, keeping the value
            // readable by exactTarget's parseDecimal.
            health.m_128359_("Current", ChampionsExactHealthService.current(player).stripTrailingZeros().toPlainString());
            health.m_128359_("Maximum", ChampionsExactHealthService.maximum(player).stripTrailingZeros().toPlainString());
        }
        return health;
    }

    /** Warns when an exact attribute did not load as it was stored. */
    private static void verifyStats(ServerPlayer player, StatsData data, CompoundTag expected) {
        // Only attributes present in the expected tag are compared, as exact strings against what
        // the loaded stats save.
        CompoundTag expectedExact = expected.m_128469_("Stats");
        CompoundTag actual = data.getStats().save();
        for (String attribute : List.of("STRExact", "SKPExact", "RESExact", "VITExact", "PWRExact", "ENEExact")) {
            if (expectedExact.m_128441_(attribute)
                    && !expectedExact.m_128461_(attribute).equals(actual.m_128461_(attribute))) {
                LOGGER.warn("Character switch of {}: {} loaded as {} instead of {} (attribute cap of the config?)",
                        player.m_36316_().getName(), attribute,
                        actual.m_128461_(attribute), expectedExact.m_128461_(attribute));
            }
        }
    }

    /**
     * The three client updates are guarded separately, so a failed stats publish still sends the
     * mission snapshot and saga guidance.
     */
    private static void publish(ServerPlayer player, StatsData data) {
        try {
            StatsEvents.publishCurrentState(player, data);
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not publish the switched character of {}", player.m_36316_().getName(), exception);
        }
        try {
            ChampionsMissionNetwork.sendSnapshot(player);
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not send the mission snapshot of {} after a character switch",
                    player.m_36316_().getName(), exception);
        }
        try {
            SagaGuidanceService.refresh(player);
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not refresh the saga guidance of {} after a character switch",
                    player.m_36316_().getName(), exception);
        }
    }

    private static StatsData stats(ServerPlayer player) {
        // Returns null for a null player or when the stats capability cannot be resolved.
        return player == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
    }

    private static StatsData requireStats(ServerPlayer player) {
        StatsData data = stats(player);
        if (data == null) {
            throw new IllegalStateException("The DMZ stats capability is missing");
        }
        return data;
    }

    private static Optional<ChampionsMissionState> missions(ServerPlayer player) {
        // Empty when the player has no mission capability, which makes capture store an empty tag
        // and restore skip missions.
        return player.getCapability(ChampionsMissionCapability.INSTANCE).resolve();
    }
}
