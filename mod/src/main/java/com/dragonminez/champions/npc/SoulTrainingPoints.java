/*
 * Debits Training Points from a player's exact BigInteger balance and records each debit under an
 * operation key, so repeating a key does not charge twice. receipt lets a caller confirm a key
 * that was already charged. Both receipt and a fresh charge end in charge, which saves all
 * players, checks that the saved file holds the same receipt and Resources data as memory, and
 * then syncs stats to clients.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.io.IOException;
import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** Training Points charges with idempotent Soul receipts. */
final class SoulTrainingPoints {

    private static final String RECEIPTS = "ChampionsSoulTpReceipts";

    private SoulTrainingPoints() {
    }

    /**
     * Reports the exact balance in decimal form, or an empty string when the player is offline or
     * has no stats data.
     */
    static String balance(MinecraftServer server, UUID payer) {
        ServerPlayer player = server.m_6846_().m_11259_(payer);
        if (player == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getResources().getTrainingPointsExact().toString())
                .orElse("");
    }

    /**
     * This path only looks up. An unknown key is DENIED and never charged. A long receipt equal to
     * the amount goes through charge, which finds the receipt, skips the debit and re-verifies the
     * save.
     */
    static String receipt(MinecraftServer server, UUID payer, long compatibilityAmount, String operation) {
        if (!server.m_18695_() || payer == null || compatibilityAmount < 1L
                || operation == null || !operation.matches("[a-zA-Z0-9_.:-]{1,160}")) return "UNAVAILABLE";
        ServerPlayer player = server.m_6846_().m_11259_(payer);
        if (player == null) return "UNAVAILABLE";
        CompoundTag receipts = player.getPersistentData().m_128469_("PlayerPersisted")
                .m_128469_(RECEIPTS);
        if (!receipts.m_128441_(operation)) return "DENIED";
        return receipts.m_128425_(operation, Tag.TAG_LONG) && receipts.m_128454_(operation) == compatibilityAmount
                ? charge(server, payer, compatibilityAmount, operation)
                : "UNAVAILABLE";
    }

    static String charge(
            MinecraftServer server, UUID payer, long compatibilityAmount, String operation) {
        // Uses the same key format as the senzu exchange, and amounts must be at least 1.
        if (!server.m_18695_() || payer == null || compatibilityAmount < 1L
                || operation == null || !operation.matches("[a-zA-Z0-9_.:-]{1,160}")) return "DENIED";
        ServerPlayer player = server.m_6846_().m_11259_(payer);
        if (player == null) return "UNAVAILABLE";
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return "UNAVAILABLE";

        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag receipts = persisted.m_128469_(RECEIPTS);
        if (receipts.m_128441_(operation)) {
            // A replayed key must carry the same amount, or the result is DENIED. receipt answers
            // UNAVAILABLE for the same mismatch.
            if (receipts.m_128454_(operation) != compatibilityAmount) return "DENIED";
        } else {
            if (receipts.m_128440_() >= 16_384) return "DENIED";
            BigInteger current = data.getResources().getTrainingPointsExact();
            BigInteger debit = BigInteger.valueOf(compatibilityAmount);
            // BigInteger keeps large balances exact. A balance of 100 charged 30 leaves 70, while
            // a balance of 20 charged 30 is INSUFFICIENT and nothing is written.
            if (current.compareTo(debit) < 0) return "INSUFFICIENT";
            data.getResources().setTrainingPointsExact(current.subtract(debit));
            // The receipt is stored as a long, which both receipt and the save check require.
            receipts.m_128356_(operation, compatibilityAmount);
            persisted.m_128365_(RECEIPTS, receipts);
            player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        }
        server.m_6846_().m_11302_();
        try {
            CompoundTag saved = NbtIo.m_128937_(server.m_129843_(LevelResource.f_78176_)
                    .resolve(payer + ".dat").toFile());
            CompoundTag savedReceipts = saved.m_128469_("ForgeData").m_128469_("PlayerPersisted")
                    .m_128469_(RECEIPTS);
            // Stats are saved under the capability id in ForgeCaps. The saved Resources compound
            // must equal a fresh save of the live resources.
            CompoundTag savedResources = saved.m_128469_("ForgeCaps").m_128469_(StatsProvider.ID.toString())
                    .m_128469_("Resources");
            if (!savedReceipts.m_128425_(operation, Tag.TAG_LONG)
                    || savedReceipts.m_128454_(operation) != compatibilityAmount
                    || !savedResources.equals(data.getResources().save())) return "UNAVAILABLE";
        } catch (IOException exception) {
            return "UNAVAILABLE";
        }
        // The player and any clients tracking them get the new balance only after the disk check
        // passes.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        return "APPROVED";
    }
}
