package com.dragonminez.champions.consumable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pure stack arithmetic for the consumable container.
 *
 * <p>Item ids are plain registry strings, so nothing here needs Minecraft loaded.
 *
 * <p>A slot counts only when both the id and the count are non-empty. {@code (id empty, count 37)}
 * is empty, not 37 anything.
 */
public final class ConsumableMath {

    private ConsumableMath() {}

    public static boolean isEmpty(String id, int count) {
        return id == null || id.isEmpty() || count <= 0;
    }

    /** Zeroes any slot that violates the empty invariant, in place. */
    public static void normalize(String[] items, int[] counts) {
        for (int i = 0; i < items.length; i++) {
            if (isEmpty(items[i], counts[i])) {
                items[i] = "";
                counts[i] = 0;
            }
        }
    }

    public static int total(String[] items, int[] counts, String id) {
        // Summed in a long and saturated at Integer.MAX_VALUE instead of wrapping.
        long sum = 0;
        for (int i = 0; i < items.length; i++) {
            if (!isEmpty(items[i], counts[i]) && items[i].equals(id)) sum += counts[i];
        }
        return (int) Math.min(Integer.MAX_VALUE, sum);
    }

    public static int totalAll(String[] items, int[] counts) {
        long sum = 0;
        for (int i = 0; i < items.length; i++) {
            if (!isEmpty(items[i], counts[i])) sum += counts[i];
        }
        return (int) Math.min(Integer.MAX_VALUE, sum);
    }

    /**
     * How many items of {@code id} a deposit into slots {@code [0, slots)} could absorb right now.
     * Same-item stacks contribute their headroom, empty slots the full limit; different-item slots
     * contribute nothing.
     */
    public static int room(String[] items, int[] counts, int slots, int limit, String id) {
        if (id == null || id.isEmpty() || limit <= 0) return 0;
        long room = 0;
        int n = Math.min(Math.max(0, slots), items.length);
        // With a limit of 16 and slots [apple 10, empty, stone 5], room for apple is 6 + 16 = 22.
        for (int i = 0; i < n; i++) {
            if (isEmpty(items[i], counts[i])) room += limit;
            else if (items[i].equals(id)) room += Math.max(0, limit - counts[i]);
        }
        return (int) Math.min(Integer.MAX_VALUE, room);
    }

    /**
     * Adds {@code amount} of {@code id} into {@code [0, slots)} and reports how many were accepted.
     *
     * <p>Fills the preferred slot first, then every same-item stack in ascending order, then empty
     * slots.
     */
    public static int deposit(String[] items, int[] counts, int slots, int limit, String id, int amount, int preferred) {
        if (id == null || id.isEmpty() || amount <= 0 || limit <= 0) return 0;
        int n = Math.min(Math.max(0, slots), items.length);
        int left = amount;
        // The preferred slot may be opened even when it is empty.
        if (preferred >= 0 && preferred < n) left -= fill(items, counts, preferred, limit, id, left, true);
        // Pass 0 only tops up same-id stacks; pass 1 also opens empty slots. With a limit of 16,
        // slots [apple 10, empty, apple 14] and 12 apples, pass 0 adds 6 and 2, and pass 1 puts 4
        // into slot 1.
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int i = 0; i < n && left > 0; i++) left -= fill(items, counts, i, limit, id, left, pass == 1);
        }
        return amount - left;
    }

    private static int fill(String[] items, int[] counts, int i, int limit, String id, int amount, boolean allowEmpty) {
        boolean empty = isEmpty(items[i], counts[i]);
        if (empty ? !allowEmpty : !items[i].equals(id)) return 0;
        int current = empty ? 0 : counts[i];
        // A count already above the limit moves nothing rather than going negative.
        int moved = Math.max(0, Math.min(amount, limit - current));
        if (moved <= 0) return 0;
        items[i] = id;
        counts[i] = current + moved;
        return moved;
    }

    /** Removes up to {@code amount} from one slot and reports how many actually left. */
    public static int take(String[] items, int[] counts, int slot, int amount) {
        if (slot < 0 || slot >= items.length || amount <= 0 || isEmpty(items[slot], counts[slot])) return 0;
        int moved = Math.min(amount, counts[slot]);
        counts[slot] -= moved;
        // Clearing the id at zero keeps the empty-slot invariant.
        if (counts[slot] <= 0) {
            counts[slot] = 0;
            items[slot] = "";
        }
        return moved;
    }

    /**
     * Removes {@code amount} of one id from the slots holding it, working backwards from the last slot.
     */
    public static int takeItem(String[] items, int[] counts, String id, int amount) {
        if (id == null || id.isEmpty() || amount <= 0) return 0;
        int left = amount;
        // Working from the last slot leaves the earlier slots' stacks intact as long as possible.
        for (int i = items.length - 1; i >= 0 && left > 0; i--) {
            if (!isEmpty(items[i], counts[i]) && items[i].equals(id)) left -= take(items, counts, i, left);
        }
        return amount - left;
    }

    public static int depositInto(String[] items, int[] counts, int slot, int slots, int limit, String id, int amount) {
        if (id == null || id.isEmpty() || amount <= 0 || limit <= 0) return 0;
        if (slot < 0 || slot >= Math.min(Math.max(0, slots), items.length)) return 0;
        return fill(items, counts, slot, limit, id, amount, true);
    }

    /** Half takes the larger half of an odd count; otherwise everything. Capped at {@code maxStack}. */
    public static int takeAmount(int count, boolean half, int maxStack) {
        if (count <= 0 || maxStack <= 0) return 0;
        // 7 with half gives 4.
        int amount = half ? (count + 1) / 2 : count;
        return Math.min(amount, maxStack);
    }

    /**
     * A carried stack may swap with a different container slot only when the slot's stack fits on
     * the cursor and the carried stack fits within the limit.
     */
    public static boolean canSwap(int slotCount, int slotMaxStack, int carriedCount, int limit) {
        return slotCount > 0 && carriedCount > 0
                && slotCount <= slotMaxStack
                && carriedCount <= limit;
    }

    /** Next filled slot after {@code from}, wrapping; -1 when the container is empty. */
    public static int nextFilled(String[] items, int[] counts, int slots, int from) {
        int n = Math.min(Math.max(0, slots), items.length);
        for (int step = 1; step <= n; step++) {
            // The search wraps and checks from itself last: with n 4 and from 2, it tries 3, 0, 1
            // and then 2. A from of -1 starts at 0.
            int i = Math.floorMod(from + step, Math.max(1, n));
            if (i < n && !isEmpty(items[i], counts[i])) return i;
        }
        return -1;
    }

    /**
     * Shrinks the container to {@code slots} x {@code limit}, returning every item that no longer
     * fits for the caller to hand back. All excess is gathered first, then re-deposited into the
     * remaining slots; only what still cannot fit is returned.
     *
     * <p>The returned map is insertion-ordered.
     */
    public static LinkedHashMap<String, Integer> shrink(String[] items, int[] counts, int slots, int limit) {
        LinkedHashMap<String, Integer> excess = new LinkedHashMap<>();
        int keep = Math.max(0, Math.min(slots, items.length));
        int cap = Math.max(1, limit);
        // Normalizing first stops a stray count on an empty id from being reported as excess.
        normalize(items, counts);

        for (int i = 0; i < items.length; i++) {
            if (isEmpty(items[i], counts[i])) continue;
            if (i >= keep) {
                // Slots past keep are emptied whole; kept slots are trimmed down to cap.
                excess.merge(items[i], counts[i], Integer::sum);
                items[i] = "";
                counts[i] = 0;
            } else if (counts[i] > cap) {
                excess.merge(items[i], counts[i] - cap, Integer::sum);
                counts[i] = cap;
            }
        }
        Iterator<Map.Entry<String, Integer>> it = excess.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            // Re-deposit uses no preferred slot. With keep 2, cap 16 and [apple 20, empty, apple
            // 5], 9 apples are gathered and all land in slot 1, so nothing is returned.
            int rest = entry.getValue() - deposit(items, counts, keep, cap, entry.getKey(), entry.getValue(), -1);
            if (rest <= 0) it.remove();
            else entry.setValue(rest);
        }
        return excess;
    }

    /**
     * Inserts into a plain count model: top up non-empty usable stacks following {@code order}, then
     * fill empty usable stacks following {@code order}. Mutates in place and reports how many were
     * accepted.
     */
    public static int insert(int[] counts, boolean[] usable, int[] order, int maxStack, int amount) {
        if (amount <= 0 || maxStack <= 0) return 0;
        int left = amount;
        for (int i : order) {
            if (left <= 0) break;
            if (i < 0 || i >= counts.length || !usable[i] || counts[i] <= 0) continue;
            // A stack already at or above maxStack gives a non-positive move and is skipped.
            int moved = Math.min(left, maxStack - counts[i]);
            if (moved > 0) {
                counts[i] += moved;
                left -= moved;
            }
        }
        for (int i : order) {
            if (left <= 0) break;
            // The second pass reads counts after the first, so it places items only in slots still
            // empty.
            if (i < 0 || i >= counts.length || !usable[i] || counts[i] > 0) continue;
            int moved = Math.min(left, maxStack);
            counts[i] = moved;
            left -= moved;
        }
        return amount - left;
    }

    /** Removes from matching stacks following {@code order} and reports how many were removed. */
    public static int extract(int[] counts, boolean[] matches, int[] order, int amount) {
        if (amount <= 0) return 0;
        int left = amount;
        for (int i : order) {
            if (left <= 0) break;
            if (i < 0 || i >= counts.length || !matches[i] || counts[i] <= 0) continue;
            int moved = Math.min(left, counts[i]);
            counts[i] -= moved;
            left -= moved;
        }
        return amount - left;
    }

    public static int available(int[] counts, boolean[] matches) {
        long sum = 0;
        for (int i = 0; i < counts.length; i++) {
            if (matches[i] && counts[i] > 0) sum += counts[i];
        }
        return (int) Math.min(Integer.MAX_VALUE, sum);
    }

    /**
     * Extraction order over {@code main} + 1 entries: the slots after the first nine, then index
     * {@code main}, then the first nine slots.
     */
    public static int[] extractOrder(int main) {
        int[] order = new int[main + 1];
        int k = 0;
        // With main 5 the order is [5, 0, 1, 2, 3, 4]. With main 36 it is 9 to 35, then 36, then 0
        // to 8.
        for (int i = Math.min(9, main); i < main; i++) order[k++] = i;
        order[k++] = main;
        for (int i = 0; i < Math.min(9, main); i++) order[k++] = i;
        return order;
    }

    /** Insertion order: index {@code main} first, then ascending. */
    public static int[] insertOrder(int main) {
        int[] order = new int[main + 1];
        int k = 0;
        // With main 3 the order is [3, 0, 1, 2].
        order[k++] = main;
        for (int i = 0; i < main; i++) order[k++] = i;
        return order;
    }
}
