/*
 * Debits a player's exact training points once per operation id and reports the outcome as a
 * string code: APPROVED, DENIED, INSUFFICIENT or UNAVAILABLE. Each debit leaves a receipt inside
 * the player's "PlayerPersisted" persistent compound, stored as the cost in a long keyed by the
 * operation id. That receipt makes a repeated call with the same id and cost skip the debit. After
 * a new or repeated charge the player is saved through the player-list invoker and the written
 * .dat file is read back, and approval needs the stored receipt and stored resources to match
 * memory. receipt goes on only when a receipt already exists, and then delegates to charge.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.mixin.common.PlayerListSaveInvoker;

import java.io.IOException;
import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

final class SoulTrainingPoints {

    /**
     * Name of the compound that maps each operation id to the cost it was charged, stored as a
     * long.
     */
    private static final String RECEIPTS = "ChampionsSoulTpReceipts";

    private SoulTrainingPoints() {}

    static String balance(MinecraftServer server, UUID payer) {
        ServerPlayer player = server.m_6846_().m_11259_(payer);
        // Empty string, not a number, when the player is not online or has no stats capability.
        if (player == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getResources().getTrainingPointsExact().toString())
                .orElse("");
    }

    /** Leitura fail-closed do recibo durável; mutações ainda exigem confirmação via charge(). */
    static String receipt(MinecraftServer server, UUID payer, long cost, String operation) {
        // Same guard as charge, but a failure here reads as UNAVAILABLE instead of DENIED; the
        // operation must be 1 to 160 characters from letters, digits and _ . : -.
        if (!server.m_18695_() || payer == null || cost < 1
                || operation == null || !operation.matches("[a-zA-Z0-9_.:-]{1,160}"))
            return "UNAVAILABLE";
        ServerPlayer player = server.m_6846_().m_11259_(payer);
        if (player == null) return "UNAVAILABLE";
        CompoundTag durable = player.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag receipts = durable.m_128469_(RECEIPTS);
        // No receipt means nothing was ever charged for this id, so the balance is left untouched.
        if (!receipts.m_128441_(operation)) return "DENIED";
        // A receipt of another tag type or with another cost is not treated as a match.
        if (!receipts.m_128425_(operation, Tag.TAG_LONG)
                || receipts.m_128454_(operation) != cost) return "UNAVAILABLE";
        // With a matching receipt, charge takes its repeat branch: no second debit, only a fresh
        // save and file check.
        return charge(server, payer, cost, operation);
    }

    /** Idempotente por (pagador, operação); salva o jogador e confere o arquivo gravado antes de aprovar. */
    static String charge(MinecraftServer server, UUID payer, long cost, String operation) {
        if (!server.m_18695_() || payer == null || cost < 1
                || operation == null || !operation.matches("[a-zA-Z0-9_.:-]{1,160}"))
            return "DENIED";
        ServerPlayer player = server.m_6846_().m_11259_(payer);
        if (player == null) return "UNAVAILABLE";
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return "UNAVAILABLE";
        CompoundTag durable = player.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag receipts = durable.m_128469_(RECEIPTS);
        if (receipts.m_128441_(operation)) {
            // The same id with a different cost is refused rather than charged again.
            if (receipts.m_128454_(operation) != cost) return "DENIED";
        } else {
            // New receipts stop at 16,384 per player, while repeats of existing ids still pass.
            if (receipts.m_128440_() >= 16_384) return "DENIED";
            BigInteger balance = data.getResources().getTrainingPointsExact();
            BigInteger debit = BigInteger.valueOf(cost);
            // Example: balance 500 and cost 150 leave 350 and record the id with 150; balance 100
            // and cost 150 change nothing.
            if (balance.compareTo(debit) < 0) return "INSUFFICIENT";
            data.getResources().setTrainingPointsExact(balance.subtract(debit));
            receipts.m_128356_(operation, cost);
            // Puts both compounds back into their parents so the new receipt sits in the player's
            // persistent data before the save.
            durable.m_128365_(RECEIPTS, receipts);
            player.getPersistentData().m_128365_("PlayerPersisted", durable);
        }

        // Runs on both branches, so a repeat call also re-saves and re-verifies.
        PlayerListSaveInvoker playerList = (PlayerListSaveInvoker) server.m_6846_();
        playerList.champions$savePlayer(player);
        try {
            CompoundTag stored = NbtIo.m_128937_(server.m_129843_(LevelResource.f_78176_)
                    .resolve(payer + ".dat").toFile());
            // Expected layout on disk: receipts under ForgeData/PlayerPersisted, resources under
            // ForgeCaps/<StatsProvider.ID>/Resources.
            CompoundTag storedReceipts = stored.m_128469_("ForgeData")
                    .m_128469_("PlayerPersisted").m_128469_(RECEIPTS);
            CompoundTag storedStats = stored.m_128469_("ForgeCaps")
                    .m_128469_(StatsProvider.ID.toString()).m_128469_("Resources");
            // On a mismatch the in-memory debit and receipt stay, so retrying the same id later
            // does not debit again.
            if (!storedReceipts.m_128425_(operation, Tag.TAG_LONG)
                    || storedReceipts.m_128454_(operation) != cost
                    || !storedStats.equals(data.getResources().save())) {
                return "UNAVAILABLE";
            }
        } catch (IOException e) {
            return "UNAVAILABLE";
        }
        // Clients get the new stats only after the file check has passed.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        return "APPROVED";
    }
}
