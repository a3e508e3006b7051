/*
 * Provides other code with character appearance operations for players, keyed by UUID string or
 * name and reporting results as string codes. snapshot copies the character and status data into
 * an NBT tag. grantRecustomize and beginRecreation each first run their matching reason check,
 * which resolves the online player, rejects busy or uncreated characters through livre, and then
 * rejects a duplicate of the same operation. Both mutate the dragon-wish state tag and then
 * persist it, returning "save_uncertain" when persisting reports false.
 */
package com.dragonminez.champions.api.appearance;

import com.dragonminez.champions.dragon.CharacterDragonWishes;
import com.dragonminez.champions.forms.FormaBaseRaca;
import com.dragonminez.champions.forms.RacialBonusOwnership;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenRecustomizeS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.wish.wishes.ReCustomizeToken;
import com.dragonminez.server.events.players.StatsEvents;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsAppearanceApi {

    /**
     * Written as "Version" in every snapshot tag so readers can tell which layout they hold.
     */
    public static final int VERSION = 1;

    private ChampionsAppearanceApi() {}

    @Nullable
    public static CompoundTag snapshot(@Nullable Player player) {
        // Returns null for a null player, a missing stats capability or a character not yet
        // created; otherwise the tag holds Version, Character and Status.
        if (player == null) return null;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !stats.getStatus().isHasCreatedCharacter()) return null;
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", VERSION);
        tag.m_128365_("Character", stats.getCharacter().save());
        tag.m_128365_("Status", stats.getStatus().save());
        return tag;
    }

    // accepts either a UUID string or a player name
    @Nullable
    private static ServerPlayer online(@Nullable String playerId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || playerId == null || playerId.isBlank()) return null;
        try {
            // UUID.fromString throws IllegalArgumentException for text that is not a UUID, which
            // sends it to the name lookup instead, e.g. "Steve".
            return server.m_6846_().m_11259_(UUID.fromString(playerId));
        } catch (IllegalArgumentException ignored) {
            return server.m_6846_().m_11255_(playerId);
        }
    }

    private static String livre(@Nullable ServerPlayer player, @Nullable StatsData stats) {
        // Checks run in a fixed order and the first failure wins: online and alive, then character
        // created, then every busy condition; "success" means all passed.
        if (player == null || !player.m_6084_()) return "online_player_required";
        if (stats == null || !stats.getStatus().isHasCreatedCharacter()) return "character_required";
        if (stats.getStatus().isFused() || stats.getStatus().isStunned() || stats.getStatus().isStrikeLocked()
                || player.f_20916_ > 0 || player.m_20159_() || FormaBaseRaca.formaReal(stats)
                || !stats.getCharacter().getActiveStackForm().isEmpty()) {
            return "character_busy";
        }
        return "success";
    }

    @Nullable
    private static StatsData dados(@Nullable ServerPlayer player) {
        return player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    @Nonnull
    public static String recustomizeReason(@Nullable String playerId) {
        ServerPlayer player = online(playerId);
        StatsData stats = dados(player);
        String blocked = livre(player, stats);
        if (!"success".equals(blocked)) return blocked;
        // An active token at the current time blocks a second grant with "already_active".
        if (ReCustomizeToken.active(stats.getDragonWishState(), System.currentTimeMillis())) return "already_active";
        return "success";
    }

    @Nonnull
    public static String grantRecustomize(@Nullable String playerId, boolean allowClassChange) {
        String blocked = recustomizeReason(playerId);
        if (!"success".equals(blocked)) return blocked;
        // The player and stats are looked up again here because recustomizeReason only returns a
        // code; the check just succeeded, so both are expected to be non-null.
        ServerPlayer player = online(playerId);
        StatsData stats = dados(player);
        ReCustomizeToken.grant(stats.getDragonWishState(), allowClassChange, System.currentTimeMillis());
        // The client is told to open the recustomize screen right after the token is stored.
        NetworkHandler.sendToPlayer(new OpenRecustomizeS2C(), player);
        // On "save_uncertain" the token is already granted in memory and the screen already
        // opened; only persisting is in doubt.
        return CharacterDragonWishes.persist(player, stats) ? "success" : "save_uncertain";
    }

    @Nonnull
    public static String recreationReason(@Nullable String playerId) {
        ServerPlayer player = online(playerId);
        StatsData stats = dados(player);
        String blocked = livre(player, stats);
        if (!"success".equals(blocked)) return blocked;
        if (stats.getDragonWishState().m_128471_("Recreating")) return "already_recreating";
        return "success";
    }

    @Nonnull
    public static String beginRecreation(@Nullable String playerId, @Nullable String receiptId) {
        // Null, blank or over 120 characters is rejected before any player lookup.
        if (receiptId == null || receiptId.isBlank() || receiptId.length() > 120) return "invalid_receipt";
        ServerPlayer player = online(playerId);
        StatsData stats = dados(player);
        // A receipt already stored under "lumens:" plus its id returns "already" before the busy
        // checks, so a replayed receipt gets the same answer even if the player is now busy.
        if (stats != null && stats.getDragonWishState().m_128441_("lumens:" + receiptId)) return "already";
        String blocked = recreationReason(playerId);
        if (!"success".equals(blocked)) return blocked;
        CompoundTag state = stats.getDragonWishState();
        // The race is remembered before the character is marked as not created, and aura and ki
        // charging are switched off.
        state.m_128379_("Recreating", true);
        RacialBonusOwnership.rememberRecreationRace(stats);
        stats.getStatus().setHasCreatedCharacter(false);
        stats.getStatus().setAuraActive(false);
        stats.getStatus().setChargingKi(false);
        // Storing the receipt in the same state tag as the flag means both are persisted together
        // by the save below.
        state.m_128359_("lumens:" + receiptId, "character_recreation");
        boolean persisted = CharacterDragonWishes.persist(player, stats);
        // The current state is published whether or not persisting succeeded.
        StatsEvents.publishCurrentState(player, stats);
        return persisted ? "success" : "save_uncertain";
    }
}
