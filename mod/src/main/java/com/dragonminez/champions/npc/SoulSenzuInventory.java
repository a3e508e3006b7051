/*
 * Moves senzu beans between a player's inventory and the caller, keyed by an operation string so
 * that a repeated operation is applied only once. A positive delta takes beans from the player and
 * a negative delta gives beans. The change is worked out on copied stacks and written back only
 * when it fits in full. Every path that passes validation saves all players and rereads the
 * payer's saved file, returning APPROVED only when the stored receipt and inventory match the live
 * state.
 */
package com.dragonminez.champions.npc;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.registries.ForgeRegistries;

/** Senzu bean exchange against a player's inventory, with idempotent receipts. */
final class SoulSenzuInventory {

    private static final String RECEIPTS = "ChampionsSoulSenzuReceipts";
    private static final ResourceLocation ITEM = new ResourceLocation("dragonminez", "senzu_bean");

    private SoulSenzuInventory() {
    }

    static int capacity() {
        Item item = ForgeRegistries.ITEMS.getValue(ITEM);
        // The result is capped at 64 and at the bean's own maximum stack size, so a bean that
        // stacks to 16 gives 16. It is zero when the item is not registered, which makes exchange
        // answer UNAVAILABLE.
        return item == null ? 0 : Math.min(64, new ItemStack(item).m_41741_());
    }

    static String exchange(MinecraftServer server, UUID payer, int delta, String operation, boolean lookupOnly) {
        // The long cast stops Integer.MIN_VALUE from staying negative under Math.abs, so it fails
        // the 64 limit like any other oversized delta. Operation keys are 1 to 160 characters of
        // letters, digits and _ . : -.
        if (!server.m_18695_() || payer == null || delta == 0
                || Math.abs((long) delta) > 64L || operation == null || !operation.matches("[a-zA-Z0-9_.:-]{1,160}")) {
            return "DENIED";
        }
        ServerPlayer player = server.m_6846_().m_11259_(payer);
        Item item = ForgeRegistries.ITEMS.getValue(ITEM);
        if (player == null || item == null || capacity() < 1) return "UNAVAILABLE";

        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag receipts = persisted.m_128469_(RECEIPTS);
        // A receipt already stored under this key replays the operation without touching the
        // inventory, but only if it is an int equal to delta. A different amount or tag type under
        // the same key is refused.
        if (receipts.m_128441_(operation)) {
            if (!receipts.m_128425_(operation, Tag.TAG_INT) || receipts.m_128451_(operation) != delta) {
                return "UNAVAILABLE";
            }
        } else {
            if (lookupOnly) return "DENIED";
            // Past 128 receipts, completed soul-care entries are pruned first. The 16,384 limit is
            // checked after pruning.
            if (receipts.m_128440_() >= 128) compact(receipts, payer);
            if (receipts.m_128440_() >= 16_384) return "UNAVAILABLE";
            Inventory inventory = player.m_150109_();
            List<ItemStack> staged = new ArrayList<>();
            // The loop works on copies, so an INSUFFICIENT result leaves the real inventory
            // unchanged.
            inventory.f_35974_.forEach(stack -> staged.add(stack.m_41777_()));
            int remaining = Math.abs(delta);
            for (int i = 0; i < staged.size() && remaining > 0; i++) {
                ItemStack stack = staged.get(i);
                // Taking beans example: delta 5 with stacks of 3 and 4 beans empties the first
                // stack and leaves 2 in the second.
                if (delta > 0 && stack.m_150930_(item)) {
                    int moved = Math.min(remaining, stack.m_41613_());
                    stack.m_41774_(moved);
                    remaining -= moved;
                } else if (delta < 0 && (stack.m_41619_() || (stack.m_150930_(item) && !stack.m_41782_()))) {
                    int moved = Math.min(remaining, capacity() - (stack.m_41619_() ? 0 : stack.m_41613_()));
                    if (moved > 0) {
                        if (stack.m_41619_()) staged.set(i, new ItemStack(item, moved));
                        else stack.m_41769_(moved);
                        remaining -= moved;
                    }
                }
            }
            if (remaining != 0) return "INSUFFICIENT";
            for (int i = 0; i < staged.size(); i++) inventory.f_35974_.set(i, staged.get(i));
            inventory.m_6596_();
            // The receipt and both enclosing compounds are put back, because a missing compound is
            // read as a new detached one.
            receipts.m_128405_(operation, delta);
            persisted.m_128365_(RECEIPTS, receipts);
            player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        }
        // Saving all players and rereading this player's file confirms that the receipt and the
        // serialized inventory reached disk. A mismatch or a read failure returns UNAVAILABLE.
        server.m_6846_().m_11302_();
        try {
            CompoundTag saved = NbtIo.m_128937_(server.m_129843_(LevelResource.f_78176_)
                    .resolve(payer + ".dat").toFile());
            CompoundTag durable = saved.m_128469_("ForgeData").m_128469_("PlayerPersisted").m_128469_(RECEIPTS);
            if (!durable.m_128425_(operation, Tag.TAG_INT) || durable.m_128451_(operation) != delta
                    || !saved.m_128437_("Inventory", Tag.TAG_COMPOUND).equals(player.m_150109_().m_36026_(new ListTag()))) {
                return "UNAVAILABLE";
            }
        } catch (IOException exception) {
            return "UNAVAILABLE";
        }
        // Open menus are synced to the client only after the saved copy is confirmed.
        player.f_36096_.m_38946_();
        return "APPROVED";
    }

    private static void compact(CompoundTag receipts, UUID payer) {
        try {
            // The completion check is found by reflection. If the class or method is absent, the
            // exception is swallowed and no receipt is removed.
            Method complete = Class.forName("com.dbchampions.core.api.ChampionsSoulApi")
                    .getMethod("completedSenzuOperation", UUID.class, String.class);
            for (String key : List.copyOf(receipts.m_128431_())) {
                if (key.startsWith("soul-care:")
                        && Boolean.TRUE.equals(complete.invoke(null, payer, key.substring(10)))) receipts.m_128473_(key);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
