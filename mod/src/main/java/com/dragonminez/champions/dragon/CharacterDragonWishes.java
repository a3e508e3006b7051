/*
 * Applies the three character-affecting wishes at most once per grant. eligible checks that the
 * player is online and free to change, and grant applies the effect. grant records a receipt
 * holding the effect under the grant id in the player's dragon wish state, then calls persist,
 * which saves the player and reads the file back to confirm the stats reached disk. A repeated
 * grant with a receipt is answered from the receipt and the saved data, and the effect is not
 * applied a second time.
 */
package com.dragonminez.champions.dragon;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.server.ChampionsCoreServer;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.wish.wishes.ReCustomizeWish;
import com.dragonminez.mixin.common.PlayerListSaveInvoker;
import com.dragonminez.server.events.players.StatsEvents;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** Durable, idempotent application of the three character-affecting Dragon Ball grants. */
public final class CharacterDragonWishes {
    private CharacterDragonWishes() {
    }

    public static boolean handles(String effect) {
        return effect.equals("character_recreation") || effect.equals("attribute_reallocation")
                || effect.equals("recustomize");
    }

    /**
     * Returns a reason code rather than throwing. The checks run in order and the first failure
     * wins: player missing or failing the m_6084_ check, then no stats or no created character,
     * then busy.
     */
    public static String eligible(DragonCycle.Grant grant) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        ServerPlayer player = core.server().m_6846_().m_11259_(grant.player());
        if (player == null || !player.m_6084_()) {
            return "online_player_required";
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isHasCreatedCharacter()) {
            return "character_required";
        }
        // A fusion, stun, strike lock, a positive f_20916_, a true m_20159_, or any active form or
        // stack form counts as busy.
        if (data.getStatus().isFused() || data.getStatus().isStunned()
                || data.getStatus().isStrikeLocked() || player.f_20916_ > 0 || player.m_20159_()
                || !data.getCharacter().getActiveForm().isEmpty()
                || !data.getCharacter().getActiveStackForm().isEmpty()) {
            return "character_busy";
        }
        return "success";
    }

    /**
     * RETRY means nothing was applied and the player or stats were missing or ineligible. APPLIED
     * means the effect and its receipt were saved and verified. UNCERTAIN means the result could
     * not be confirmed.
     */
    public static ChampionsDragonApi.Delivery grant(DragonCycle.Grant grant) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        ServerPlayer player = core.server().m_6846_().m_11259_(grant.player());
        if (player == null) {
            return ChampionsDragonApi.Delivery.RETRY;
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) {
            return ChampionsDragonApi.Delivery.RETRY;
        }
        CompoundTag state = data.getDragonWishState();
        String receipt = grant.id().toString();
        String effect = grant.wish().effect();
        // A receipt means this grant was handled before. The result is APPLIED only if the stored
        // effect matches and the saved file verifies; otherwise it is UNCERTAIN, and the effect is
        // never run again.
        if (state.m_128441_(receipt)) {
            return effect.equals(state.m_128461_(receipt)) && persist(player, data)
                    ? ChampionsDragonApi.Delivery.APPLIED : ChampionsDragonApi.Delivery.UNCERTAIN;
        }
        // Eligibility comes after the receipt check because character_recreation clears the
        // created-character flag. Checking it first would turn a retry of that wish into
        // character_required and RETRY.
        if (!"success".equals(eligible(grant))) {
            return ChampionsDragonApi.Delivery.RETRY;
        }
        if (effect.equals("character_recreation")) {
            // Recreation only sets a Recreating marker and clears the character, aura and ki
            // charging flags in memory.
            state.m_128379_("Recreating", true);
            data.getStatus().setHasCreatedCharacter(false);
            data.getStatus().setAuraActive(false);
            data.getStatus().setChargingKi(false);
        } else if (effect.equals("attribute_reallocation")) {
            data.relocateStatsExact(player);
        } else if (effect.equals("recustomize")) {
            new ReCustomizeWish("recustomize", "").grant(player);
        } else {
            // An effect that handles accepted but none of the branches matched returns without
            // writing a receipt.
            return ChampionsDragonApi.Delivery.UNCERTAIN;
        }
        state.m_128359_(receipt, effect);
        // The receipt is written before persisting so that it is saved together with the effect.
        // The new state is published to the player even if verification fails.
        boolean persisted = persist(player, data);
        StatsEvents.publishCurrentState(player, data);
        return persisted ? ChampionsDragonApi.Delivery.APPLIED : ChampionsDragonApi.Delivery.UNCERTAIN;
    }

    /** Saves the player and checks that the written capability matches the in-memory stats. */
    public static boolean persist(ServerPlayer player, StatsData data) {
        ((PlayerListSaveInvoker) player.f_8924_.m_6846_()).champions$savePlayer(player);
        // Reads back the file just written: <m_20148_>.dat under the f_78176_ level resource of
        // the server.
        File file = player.f_8924_.m_129843_(LevelResource.f_78176_)
                .resolve(player.m_20148_() + ".dat").toFile();
        try {
            CompoundTag saved = NbtIo.m_128937_(file)
                    .m_128469_("ForgeCaps").m_128469_(StatsProvider.ID.toString());
            CompoundTag expected = data.save();
            // Only these seven keys of the stats capability are compared. A key absent from both
            // the saved and the expected data counts as equal, and the first mismatch returns
            // false.
            for (String key : List.of("DragonWishState", "Stats", "Status", "Resources",
                    "Skills", "PlayerQuestData", "Character")) {
                if (!Objects.equals(saved.m_128423_(key), expected.m_128423_(key))) {
                    return false;
                }
            }
            return true;
        } catch (IOException persistenceFailure) {
            return false;
        }
    }
}
