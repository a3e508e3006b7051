/*
 * Implements two dragon wishes that act on the player's character. Recreation clears the
 * created-character flag so the character must be made again, and reallocation calls
 * relocateStatsExact. eligible checks that the grant's player is online, has a character and is
 * not busy, and grant re-runs that check before it applies anything. Each applied grant stores its
 * id as a key in the dragon wish state, with the effect as the value. persist then saves the
 * player file and reads it back to confirm it matches memory, so a grant whose receipt is already
 * stored is only re-verified and never applied twice.
 */
package com.dragonminez.champions.dragon;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.server.ChampionsCoreServer;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dragonminez.champions.forms.FormaBaseRaca;
import com.dragonminez.champions.forms.RacialBonusOwnership;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.mixin.common.PlayerListSaveInvoker;
import com.dragonminez.server.events.players.StatsEvents;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Desejos de personagem do gerenciador de Esferas: recriação e redistribuição de
 * atributos. O resultado fica no estado de desejos como recibo por grant.
 */
public final class CharacterDragonWishes {
    private CharacterDragonWishes() {
    }

    /**
     * Only these two effect strings are handled here; a null effect throws, because equals is
     * called on it.
     */
    public static boolean handles(String effect) {
        return effect.equals("character_recreation")
                || effect.equals("attribute_reallocation");
    }

    /**
     * Returns a reason string instead of a boolean, and only the exact value "success" lets the
     * grant proceed, which is what grant compares against.
     */
    public static String eligible(DragonCycle.Grant grant) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        ServerPlayer player = core.server().m_6846_().m_11259_(grant.player());
        // An offline player, or one for whom m_6084_ is false, gets online_player_required.
        if (player == null || !player.m_6084_()) return "online_player_required";
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return "character_required";
        if (!data.getStatus().isHasCreatedCharacter()) return "character_required";
        // Any one busy condition blocks the wish: fusion, stun, strike lock, a positive f_20916_
        // counter, m_20159_, a real racial form, or a non-empty active stack form.
        if (data.getStatus().isFused() || data.getStatus().isStunned() || data.getStatus().isStrikeLocked()
                || player.f_20916_ > 0 || player.m_20159_()
                || FormaBaseRaca.formaReal(data) || !data.getCharacter().getActiveStackForm().isEmpty()) {
            return "character_busy";
        }
        return "success";
    }

    /**
     * Returns RETRY when the player or stats are unavailable or the player is not eligible, and
     * APPLIED when the change is verified on disk. Returns UNCERTAIN for an unknown effect, for a
     * receipt holding a different effect, or when verification fails.
     */
    public static ChampionsDragonApi.Delivery grant(DragonCycle.Grant grant) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        ServerPlayer player = core.server().m_6846_().m_11259_(grant.player());
        if (player == null) return ChampionsDragonApi.Delivery.RETRY;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return ChampionsDragonApi.Delivery.RETRY;
        CompoundTag state = data.getDragonWishState();
        String receipt = grant.id().toString(), effect = grant.wish().effect();
        // A stored receipt means an earlier call already applied this grant, so the effect is not
        // applied again; the call only checks that the stored effect matches and that the save
        // verifies.
        if (state.m_128441_(receipt)) {
            return effect.equals(state.m_128461_(receipt)) && persist(player, data)
                    ? ChampionsDragonApi.Delivery.APPLIED : ChampionsDragonApi.Delivery.UNCERTAIN;
        }
        // Eligibility is checked after the receipt lookup, so a grant that was already applied is
        // still confirmed even if the player has since become busy.
        if (!"success".equals(eligible(grant))) return ChampionsDragonApi.Delivery.RETRY;
        if (effect.equals("character_recreation")) {
            // rememberRecreationRace runs before the created-character flag is cleared, so it sees
            // the character as it was; aura and ki charging are switched off as well.
            state.m_128379_("Recreating", true);
            RacialBonusOwnership.rememberRecreationRace(data);
            data.getStatus().setHasCreatedCharacter(false);
            data.getStatus().setAuraActive(false);
            data.getStatus().setChargingKi(false);
        } else if (effect.equals("attribute_reallocation")) {
            data.relocateStatsExact(player);
        } else {
            return ChampionsDragonApi.Delivery.UNCERTAIN;
        }
        // The receipt is written before persisting so the saved file carries it, which makes a
        // later replay take the receipt branch.
        state.m_128359_(receipt, effect);
        boolean saved = persist(player, data);
        // The current state is published whether or not the save verified.
        StatsEvents.publishCurrentState(player, data);
        return saved ? ChampionsDragonApi.Delivery.APPLIED : ChampionsDragonApi.Delivery.UNCERTAIN;
    }

    /** Salva o jogador e confere se os campos gravados no arquivo batem com o estado em memória. */
    public static boolean persist(ServerPlayer player, StatsData data) {
        ((PlayerListSaveInvoker) (Object) player.f_8924_.m_6846_()).champions$savePlayer(player);
        // Forces a save, then reads the player's <id>.dat back from the f_78176_ directory and
        // takes the stats tag under ForgeCaps.
        try {
            CompoundTag saved = NbtIo.m_128937_(player.f_8924_.m_129843_(LevelResource.f_78176_)
                    .resolve(player.m_20148_() + ".dat").toFile());
            CompoundTag stats = saved.m_128469_("ForgeCaps").m_128469_(StatsProvider.ID.toString());
            CompoundTag expected = data.save();
            // Only these nine top-level keys are compared with a fresh data.save(). Any mismatch,
            // including a key present on one side only, returns false, and an IOException also
            // counts as unverified.
            for (String key : List.of("DragonWishState", "Stats", "Status", "Resources", "Skills",
                    "PlayerQuestData", "Character", "BonusStats", "Cooldowns")) {
                if (!Objects.equals(stats.m_128423_(key), expected.m_128423_(key))) return false;
            }
            return true;
        } catch (IOException failure) {
            return false;
        }
    }
}
