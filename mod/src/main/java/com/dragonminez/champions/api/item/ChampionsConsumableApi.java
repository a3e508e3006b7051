/*
 * Lets server-side callers address online players by name to do three things: turn a held item
 * into a Training Orb that carries an exact TP value, tag a held MightTreeFruitItem with a tier,
 * and redeem orbs for training points. Orb data is kept as strings in the PublicBukkitValues
 * compound of the item tag, read through pdc and written back through storePdc. Orbs are matched
 * by a SHA-256 key of their single-count NBT. Callers therefore fetch heldOrbKey first and pass it
 * to countOrbs, orbTp or consumeOrbs. Redemption arithmetic is delegated to OrbRedemptionPlan, and
 * every successful mutation ends with syncInventory.
 */
package com.dragonminez.champions.api.item;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.champions.api.numeric.ChampionsNumberFormatApi;
import com.dragonminez.champions.api.numeric.ChampionsNumericApi;
import com.dragonminez.common.init.item.consumables.MightTreeFruitItem;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsEvents;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Orb and fruit data stored under the Bukkit PDC tag, plus orb redemption. */
public final class ChampionsConsumableApi {
    /**
     * Key for the orb's TP, stored as a base-10 integer string. value treats a missing, empty or
     * unparseable entry as zero, which marks the stack as not an orb.
     */
    public static final String ORB_TP = "champions:orb_tp";
    private ChampionsConsumableApi() {}

    /**
     * Returns null when there is no running server, when m_18695_ is false or when the name is
     * null, so each public method can treat null as its single lookup failure.
     */
    private static ServerPlayer player(String name) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && server.m_18695_() && name != null ? server.m_6846_().m_11255_(name) : null;
    }

    /**
     * When the stack has a tag this returns the compound taken from it; otherwise it returns a new
     * detached compound. Callers must therefore always hand their edits back through storePdc.
     */
    private static CompoundTag pdc(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128469_("PublicBukkitValues") : new CompoundTag();
    }

    private static void storePdc(ItemStack stack, CompoundTag data) { stack.m_41784_().m_128365_("PublicBukkitValues", data); }

    /**
     * Never throws for bad data: a stack flagged by m_41619_, an empty stored string and text
     * rejected by parseInteger all give zero, and a negative parsed value is clamped to zero.
     */
    private static BigInteger value(ItemStack stack) {
        try {
            if (stack.m_41619_()) return BigInteger.ZERO;
            String raw = pdc(stack).m_128461_(ORB_TP);
            if (raw.isEmpty()) return BigInteger.ZERO;
            BigInteger value = ExactNumericPolicy.parseInteger(raw);
            return value.max(BigInteger.ZERO);
        } catch (IllegalArgumentException invalid) { return BigInteger.ZERO; }
    }

    /** Makes the held item an orb with the exact integer TP stored under the PDC key. */
    public static boolean setHeldOrbTp(String name, String raw) {
        ServerPlayer player = player(name);
        // Only plain positive integers of at most 2048 digits pass: "1500" is accepted, while "0",
        // "015", "+5" and "1e3" are rejected before any parsing.
        if (player == null || player.m_21205_().m_41619_() || raw == null || raw.length() > 2_048
                || !raw.matches("[1-9][0-9]*")) return false;
        try {
            BigInteger tp = ExactNumericPolicy.parseInteger(raw);
            String formatted = ChampionsNumberFormatApi.numFormat(tp);
            // If the formatted amount is empty, the call fails before anything on the stack is
            // written.
            if (formatted.isEmpty()) return false;
            ItemStack stack = player.m_21205_();
            String language = ChampionsLanguagePreference.get(player);
            // Read before the new TP is stored, because the stale-lore set below is rebuilt from
            // the previous value.
            BigInteger old = value(stack);
            CompoundTag data = pdc(stack);
            data.m_128359_(ORB_TP, tp.toString());
            storePdc(stack, data);
            CompoundTag display = stack.m_41698_("display");
            // 8 is the NBT string tag type
            ListTag previous = display.m_128437_("Lore", 8);
            ListTag lore = new ListTag();
            // Old lines containing the orb translation prefix, or matching the orb lines written for
            // the previous TP in any language, are dropped, so setting the TP again replaces the orb
            // lines instead of stacking them. Other lore is kept ahead of the new lines.
            List<String> stale = new ArrayList<>();
            // Only a stack that was already an orb (positive old TP) can carry stale lines. Every
            // supported language is checked because the player's language may differ from the one
            // used when the orb was last set.
            if (old.signum() > 0) {
                String oldFormatted = ChampionsNumberFormatApi.numFormat(old);
                for (String lang : ChampionsLanguagePreference.supportedLanguages())
                    stale.addAll(orbLore(lang, oldFormatted));
            }
            for (int i = 0; i < previous.size(); i++) {
                String line = previous.m_128778_(i);
                if (!line.contains("item.dragonminez.champions_orb.") && !stale.contains(line))
                    lore.add(StringTag.m_129297_(line));
            }
            stack.m_41714_(Component.m_237113_(localized(language, "Training Orb", "Orb de Treinamento",
                    "Orbe de Entrenamiento", "Orbe d'entraînement")).m_130940_(ChatFormatting.AQUA));
            // The new orb lines go after the kept lore, in the player's current language.
            for (String line : orbLore(language, formatted)) lore.add(StringTag.m_129297_(line));
            display.m_128365_("Lore", lore);
            syncInventory(player);
            return true;
        } catch (IllegalArgumentException invalid) { return false; }
    }

    /**
     * Builds the two serialized lore lines for one language and amount. Output must stay identical
     * for identical inputs, because setHeldOrbTp removes old lines by exact string comparison;
     * reworded lines would not be recognised on orbs written earlier.
     */
    private static List<String> orbLore(String language, String formatted) {
        return List.of(
                Component.Serializer.m_130703_(Component.m_237113_(localized(language,
                        "Grants +" + formatted + " TP per orb.",
                        "Concede +" + formatted + " TP por orb.",
                        "Otorga +" + formatted + " TP por orbe.",
                        "Accorde +" + formatted + " TP par orbe.")).m_130940_(ChatFormatting.AQUA)),
                Component.Serializer.m_130703_(Component.m_237113_(localized(language,
                        "Right-click to choose how many to use.",
                        "Clique direito para escolher quantas usar.",
                        "Haz clic derecho para elegir cuántas usar.",
                        "Faites un clic droit pour choisir la quantité.")).m_130940_(ChatFormatting.GRAY)));
    }

    /**
     * Selects the translation for the normalized code; any other code, including unsupported ones,
     * falls back to English.
     */
    private static String localized(String language, String en, String pt, String es, String fr) {
        return switch (ChampionsLanguagePreference.normalize(language)) {
            case "pt_br" -> pt;
            case "es_es" -> es;
            case "fr_fr" -> fr;
            default -> en;
        };
    }

    /** Sets the held fruit's tier PDC key; the tier must be in 1-5. */
    public static boolean setHeldFruitTier(String name, int tier) {
        ServerPlayer player = player(name);
        // Rejects tiers outside 1 to 5 and any held item that is not a MightTreeFruitItem before
        // the stack is touched.
        if (player == null || tier < 1 || tier > 5
                || !(player.m_21205_().m_41720_() instanceof MightTreeFruitItem)) return false;
        ItemStack stack = player.m_21205_();
        CompoundTag data = pdc(stack);
        data.m_128405_("champions:fruit_tier", tier);
        storePdc(stack, data);
        syncInventory(player);
        return true;
    }

    /** Opaque comparison key: SHA-256 over the saved NBT of a single-count copy of the stack. */
    public static String heldOrbKey(String name) { ServerPlayer p = player(name); return p == null ? "" : key(p.m_21205_()); }

    /**
     * Items without a positive orb TP get an empty key, which never equals a valid 64-character
     * key, so non-orbs are skipped by every matching loop.
     */
    private static String key(ItemStack stack) {
        if (value(stack).signum() <= 0) return "";
        // Hashing a count-1 copy gives stacks of 1 and 64 otherwise identical orbs the same key,
        // while any difference in TP, name or lore changes it.
        ItemStack one = stack.m_41777_(); one.m_41764_(1);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(one.m_41739_(new CompoundTag()).toString().getBytes(StandardCharsets.UTF_8));
            // The 32 digest bytes become 64 lowercase hex characters, the length every caller
            // checks.
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    /** Counts the orbs in the main inventory whose key equals the supplied held-orb key. */
    public static int countOrbs(String name, String expectedKey) {
        ServerPlayer player = player(name);
        // Any key that is not exactly 64 characters long, including the empty key of a non-orb,
        // yields zero.
        if (player == null || expectedKey == null || expectedKey.length() != 64) return 0;
        int count = 0;
        // Sums stack sizes, so matching slots of 64, 64 and 10 count as 138.
        for (ItemStack stack : player.m_150109_().f_35974_) if (expectedKey.equals(key(stack))) count += stack.m_41613_();
        return count;
    }

    /** Returns the exact TP value of the first matching orb slot, or "" when no match exists. */
    public static String orbTp(String name, String expectedKey) {
        ServerPlayer player = player(name);
        if (player == null || expectedKey == null || expectedKey.length() != 64) return "";
        // Returns the first match; because TP is part of the hashed NBT, all matching slots carry
        // the same value.
        for (ItemStack stack : player.m_150109_().f_35974_)
            if (expectedKey.equals(key(stack))) return value(stack).toString();
        return "";
    }

    /** Consumes 1, 64 or (with zero) all matching orbs and credits the reward at multiplier 1. */
    public static String consumeOrbs(String name, String expectedKey, int requested) {
        // Delegates with multiplier "1", so the reward is the per-orb TP times the count.
        return consumeOrbs(name, expectedKey, requested, "1");
    }

    /** Consumes matching orbs and credits the reward scaled by the multiplier; returns the reward or "". */
    public static String consumeOrbs(String name, String expectedKey, int requested, String multiplier) {
        ServerPlayer player = player(name);
        // Only the three fixed quantities are accepted; 0 means every matching orb.
        if (player == null || (requested != 0 && requested != 1 && requested != 64) || expectedKey == null
                || expectedKey.length() != 64) return "";
        List<ItemStack> matches = new ArrayList<>();
        int available = 0;
        String perOrb = "";
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!expectedKey.equals(key(stack))) continue;
            // A total that overflows int aborts with "" instead of wrapping.
            try { available = Math.addExact(available, stack.m_41613_()); }
            catch (ArithmeticException invalid) { return ""; }
            matches.add(stack);
            // The per-orb value comes from the first match. If nothing matches, perOrb stays empty
            // and available stays 0, and OrbRedemptionPlan.create rejects the request as
            // insufficient orbs.
            if (perOrb.isEmpty()) perOrb = value(stack).toString();
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return "";
        // The whole plan and the credit limit are checked before any stack shrinks, so every early
        // return leaves both the inventory and the balance unchanged.
        OrbRedemptionPlan plan;
        try {
            plan = OrbRedemptionPlan.create(perOrb, available, requested, data.getResources().getTrainingPointsExact(),
                    multiplier);
        } catch (IllegalArgumentException invalid) { return ""; }
        // Refuse the redemption if the credit would be capped
        if (!ChampionsNumericApi.limitTrainingCredit(player,
                data.getResources().getTrainingPointsExact(), plan.reward()).equals(plan.reward())) return "";
        // Removes plan.count orbs in scan order: for a count of 64 over stacks of 40 and 30, the
        // first stack empties and the second drops to 6.
        int left = plan.count();
        for (ItemStack stack : matches) {
            if (left == 0) break;
            int take = Math.min(left, stack.m_41613_());
            stack.m_41774_(take);
            left -= take;
        }
        // The new balance is written only after the orbs are removed, and the updated state is
        // then passed to StatsEvents.publishCurrentState.
        data.getResources().setTrainingPointsExact(plan.balance());
        syncInventory(player);
        StatsEvents.publishCurrentState(player, data);
        return plan.reward().toString();
    }

    /** Exact redemption preview; returns "" for invalid input. */
    public static String previewOrbReward(String perOrb, int count, String multiplier) {
        // Computes the same reward consumeOrbs would credit for these inputs, without touching any
        // player.
        try { return OrbRedemptionPlan.reward(perOrb, count, multiplier).toString(); }
        catch (IllegalArgumentException invalid) { return ""; }
    }

    /** Validates a multiplier without accepting scientific, signed, or unbounded notation. */
    public static boolean validOrbMultiplier(String multiplier) {
        // Delegates to OrbRedemptionPlan.multiplier, so "1.5" is valid while "0", "-1", "1e2" and
        // "1000.1" are not.
        try { OrbRedemptionPlan.multiplier(multiplier); return true; }
        catch (IllegalArgumentException invalid) { return false; }
    }

    private static void syncInventory(ServerPlayer player) {
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
    }
}
