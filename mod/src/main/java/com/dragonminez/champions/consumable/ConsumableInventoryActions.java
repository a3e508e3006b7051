package com.dragonminez.champions.consumable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Runs one inventory action against the player's consumable container.
 *
 * <p>Every edit happens on a working copy and is committed only once it is known to be sound, so a
 * denial cannot leave a half-applied container behind.
 */
final class ConsumableInventoryActions {

    private ConsumableInventoryActions() {}

    /**
     * The open menu and the player's state are validated before anything moves. A stale state id
     * does not abort the action, but it forces a full push at the end.
     */
    static void handle(ServerPlayer player, ConsumableActionC2S message) {
        AbstractContainerMenu menu = player.f_36096_;

        // A click aimed at a container other than the open inventory is dropped; re-state the truth instead.
        if (menu != player.f_36095_ || message.containerId != menu.f_38840_) {
            ConsumableService.sync(player);
            return;
        }

        // A stale state id is recoverable — resync the client afterwards and carry on.
        boolean stale = message.stateId != menu.m_182424_();
        // Only DEAD and BUSY block here; any other guard result lets the action through.
        ConsumableSceneGuard.Block block = ConsumableSceneGuard.check(player);

        // A dead or busy player must not move items.
        if (block == ConsumableSceneGuard.Block.DEAD || block == ConsumableSceneGuard.Block.BUSY) {
            ConsumableService.denied(player, message.slot,
                    block == ConsumableSceneGuard.Block.DEAD ? ConsumableSnapshotS2C.Reason.DEAD : ConsumableSnapshotS2C.Reason.BUSY);
            // A stale id gets a full state push.
            if (stale) menu.m_182423_();
            return;
        }

        switch (message.action) {
            // For a deposit, amount 1 means a single item; for a take, it selects half the stack.
            case INV_DEPOSIT_CARRIED -> depositCarried(player, menu, message.slot, message.amount == 1);
            case INV_TAKE -> takeToCarried(player, menu, message.slot, message.amount == 1);
            case INV_WITHDRAW -> ConsumableService.withdraw(player, message.slot, Integer.MAX_VALUE);
            case INV_DEPOSIT_SLOT -> depositFromSlot(player, menu, message.menuSlot);
            // Unknown actions change nothing but still get the menu push below.
            default -> {}
        }

        // Push the menu state: everything when the id was stale, otherwise just the changes.
        if (stale) menu.m_182423_(); else menu.m_38946_();
    }

    /**
     * Places whatever the player is holding into the slot. A slot holding another item swaps with the
     * cursor, but only when {@code canSwap} allows it; otherwise the stack merges up to the limit.
     */
    private static void depositCarried(ServerPlayer player, AbstractContainerMenu menu, int slot, boolean one) {
        ConsumableConfig.Values config = ConsumableConfig.get();
        ConsumableLimits.Resolved lim = ConsumableService.limits(player);
        ConsumableContainer container = ConsumableContainer.read(player);
        // enforce may already correct the container to the current limits. dirty carries that
        // through, so even a denial persists the correction.
        boolean dirty = ConsumableService.enforce(player, container, lim);

        ItemStack carried = menu.m_142621_();
        ConsumableSnapshotS2C.Reason deny = null;
        String id = idOf(carried);
        // The checks run in order, and the first failure is the reason reported. The slot bound
        // uses the unlocked slot count, so a locked slot is INVALID.
        if (carried.m_41619_()) deny = ConsumableSnapshotS2C.Reason.EMPTY;
        else if (!config.enabled) deny = ConsumableSnapshotS2C.Reason.DISABLED;
        else if (carried.m_41782_() || !config.allows(id)) deny = ConsumableSnapshotS2C.Reason.NOT_ALLOWED;
        else if (slot < 0 || slot >= lim.slots()) deny = ConsumableSnapshotS2C.Reason.INVALID;

        if (deny != null) {
            finish(player, container, lim, dirty, ConsumableSnapshotS2C.Event.DENIED, slot, deny);
            return;
        }

        // Work on copies: the cursor is only rewritten after the fill is known to have fit.
        String[] items = container.itemsCopy();
        int[] counts = container.countsCopy();
        int wanted = one ? 1 : carried.m_41613_();
        // Only this one slot is filled, with no spill elsewhere. With a limit of 16, a slot
        // holding 10 of the same id and a cursor of 12, 6 go in and 6 stay on the cursor.
        int added = ConsumableMath.depositInto(items, counts, slot, lim.slots(), lim.stackLimit(), id, wanted);
        if (added > 0) {
            ItemStack left = carried.m_41777_();
            left.m_41774_(added);
            menu.m_142503_(left.m_41619_() ? ItemStack.f_41583_ : left);
            container.accept(items, counts);
            finish(player, container, lim, true, ConsumableSnapshotS2C.Event.DEPOSITED, slot, ConsumableSnapshotS2C.Reason.NONE);
            return;
        }

        // A single-item deposit never swaps.
        if (!one && !ConsumableMath.isEmpty(items[slot], counts[slot]) && !items[slot].equals(id)) {
            // This is reached only when nothing was added. A slot already full of the same id
            // therefore ends as FULL, never as a swap.
            Item other = ConsumableService.item(items[slot]);
            // No swap when the slot holds more than one stack of its own item (80 against a max of
            // 64). No swap when the carried count exceeds the limit (20 against 16).
            if (other != null && ConsumableMath.canSwap(counts[slot], ConsumableService.maxStack(other), carried.m_41613_(), lim.stackLimit())) {
                ItemStack exchanged = new ItemStack(other, counts[slot]);
                items[slot] = id;
                counts[slot] = carried.m_41613_();
                menu.m_142503_(exchanged);
                container.accept(items, counts);
                finish(player, container, lim, true, ConsumableSnapshotS2C.Event.DEPOSITED, slot, ConsumableSnapshotS2C.Reason.NONE);
                return;
            }
        }
        // Passing dirty rather than false keeps any correction made by enforce.
        finish(player, container, lim, dirty, ConsumableSnapshotS2C.Event.DENIED, slot, ConsumableSnapshotS2C.Reason.FULL);
    }

    /**
     * Lifts part or all of one slot onto an empty cursor. The amount is capped at the item's max
     * stack, so the cursor never holds more than one stack.
     */
    private static void takeToCarried(ServerPlayer player, AbstractContainerMenu menu, int slot, boolean half) {
        ConsumableLimits.Resolved lim = ConsumableService.limits(player);
        ConsumableContainer container = ConsumableContainer.read(player);
        boolean dirty = ConsumableService.enforce(player, container, lim);

        // The cursor must be empty; a take never merges into what is already held.
        if (!menu.m_142621_().m_41619_()) {
            finish(player, container, lim, dirty, ConsumableSnapshotS2C.Event.DENIED, slot, ConsumableSnapshotS2C.Reason.INVALID);
            return;
        }
        if (slot < 0 || slot >= container.items.length || ConsumableMath.isEmpty(container.items[slot], container.counts[slot])) {
            finish(player, container, lim, dirty, ConsumableSnapshotS2C.Event.DENIED, slot, ConsumableSnapshotS2C.Reason.EMPTY);
            return;
        }

        Item item = ConsumableService.item(container.items[slot]);
        // An id that no longer resolves to an item stays in its slot untouched.
        if (item == null) {
            finish(player, container, lim, dirty, ConsumableSnapshotS2C.Event.DENIED, slot, ConsumableSnapshotS2C.Reason.INVALID);
            return;
        }

        String[] items = container.itemsCopy();
        int[] counts = container.countsCopy();
        // 37 with half gives 19. 100 without half and a max stack of 64 gives 64, leaving 36 in
        // the slot.
        int amount = ConsumableMath.takeAmount(counts[slot], half, ConsumableService.maxStack(item));
        // If the copy yields less than planned, nothing is committed and the cursor is left
        // unchanged.
        if (amount <= 0 || ConsumableMath.take(items, counts, slot, amount) != amount) {
            finish(player, container, lim, dirty, ConsumableSnapshotS2C.Event.DENIED, slot, ConsumableSnapshotS2C.Reason.INVALID);
            return;
        }
        menu.m_142503_(new ItemStack(item, amount));
        container.accept(items, counts);
        finish(player, container, lim, true, ConsumableSnapshotS2C.Event.WITHDRAWN, slot, ConsumableSnapshotS2C.Reason.NONE);
    }

    /**
     * Pours the player-inventory stack in the given menu slot into the container, against the real
     * slot on the server, so the inventory and the container change together.
     */
    private static void depositFromSlot(ServerPlayer player, AbstractContainerMenu menu, int menuSlot) {
        ConsumableConfig.Values config = ConsumableConfig.get();
        ConsumableLimits.Resolved lim = ConsumableService.limits(player);
        ConsumableContainer container = ConsumableContainer.read(player);
        boolean dirty = ConsumableService.enforce(player, container, lim);

        // menuSlot comes from the client, so it is bounded against the menu's slot list before
        // lookup.
        if (menuSlot < 0 || menuSlot >= menu.f_38839_.size()) {
            finish(player, container, lim, dirty, ConsumableSnapshotS2C.Event.DENIED, -1, ConsumableSnapshotS2C.Reason.INVALID);
            return;
        }
        Slot source = menu.m_38853_(menuSlot);
        ItemStack stack = source.m_7993_();
        String id = idOf(stack);
        ConsumableSnapshotS2C.Reason deny = null;
        // The source must be backed by player.m_150109_(), be non-empty and pass the slot's own
        // check for this player.
        if (source.f_40218_ != player.m_150109_() || stack.m_41619_() || !source.m_8010_(player)) {
            deny = ConsumableSnapshotS2C.Reason.INVALID;
        } else if (!config.enabled) {
            deny = ConsumableSnapshotS2C.Reason.DISABLED;
        } else if (stack.m_41782_() || !config.allows(id)) {
            deny = ConsumableSnapshotS2C.Reason.NOT_ALLOWED;
        }
        if (deny != null) {
            finish(player, container, lim, dirty, ConsumableSnapshotS2C.Event.DENIED, -1, deny);
            return;
        }

        String[] items = container.itemsCopy();
        int[] counts = container.countsCopy();
        // Partial deposits are accepted; whatever did not fit stays in the source slot. The
        // selected slot is filled first.
        int added = ConsumableMath.deposit(items, counts, lim.slots(), lim.stackLimit(), id, stack.m_41613_(), container.selected);
        if (added <= 0) {
            finish(player, container, lim, dirty, ConsumableSnapshotS2C.Event.DENIED, -1, ConsumableSnapshotS2C.Reason.FULL);
            return;
        }
        ItemStack left = stack.m_41777_();
        left.m_41774_(added);
        source.m_5852_(left.m_41619_() ? ItemStack.f_41583_ : left);
        container.accept(items, counts);
        // If the selected slot is empty, move the selection to the next filled slot within the unlocked slots.
        int selected = Math.max(0, Math.min(container.selected, container.items.length - 1));
        // The stored selection is clamped because it may lie outside the array. When no unlocked
        // slot is filled, the selection stays where it was.
        if (ConsumableMath.isEmpty(container.items[selected], container.counts[selected])) {
            int next = ConsumableMath.nextFilled(container.items, container.counts, lim.slots(), selected);
            if (next >= 0) container.selected = next;
        }
        finish(player, container, lim, true, ConsumableSnapshotS2C.Event.DEPOSITED, -1, ConsumableSnapshotS2C.Reason.NONE);
    }

    /**
     * Writes only when something changed, including corrections made by enforce. A snapshot is
     * always sent, so the client learns of denials as well as successes.
     */
    private static void finish(ServerPlayer player, ConsumableContainer container, ConsumableLimits.Resolved lim,
            boolean write, ConsumableSnapshotS2C.Event event, int slot, ConsumableSnapshotS2C.Reason reason) {
        if (write) container.write(player);
        ConsumableService.send(player, container, lim, event, slot, reason);
    }

    /**
     * Empty and unregistered stacks give an empty id, which ConsumableMath treats as no item and
     * never accepts.
     */
    private static String idOf(ItemStack stack) {
        if (stack.m_41619_()) return "";
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key == null ? "" : key.toString();
    }
}
