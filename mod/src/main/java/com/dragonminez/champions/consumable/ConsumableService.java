/*
 * Handles a player's consumables container on the server: it dispatches client action messages,
 * throttles them, and applies each one to a container read from the player, which is then written
 * back and answered with a snapshot packet. Most mutating paths follow the same order: resolve
 * limits, read the container, enforce the limits, mutate, write, send. Moves to and from the
 * inventory go through Stage, which simulates counts before committing, so a mismatch leaves both
 * sides unchanged. Per-player transient state lives in four concurrent maps, which forget and
 * clearAll empty.
 */
package com.dragonminez.champions.consumable;

import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.SenzuEffects;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/** Validates every consumable action, enforces limits, and sends the snapshot back. */
public final class ConsumableService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Amount meaning "as much as possible". */
    public static final int ALL = Integer.MAX_VALUE;

    /**
     * Cap on throttled actions per player in one 20-tick window. USE is not counted here; it has
     * its own interval check.
     */
    private static final int ACTIONS_PER_SECOND = 12;

    /**
     * RGB colour passed to the central splash particle in presentation.
     */
    private static final int GREEN = 0x5CF08C;

    /**
     * Tick of each player's last use attempt that passed the interval check. It is stored before
     * any other check, so a denied use still restarts the interval.
     */
    private static final Map<UUID, Long> LAST_USE = new ConcurrentHashMap<>();
    /**
     * Per-player two-element array: index 0 is the tick the window started, index 1 is the number
     * of actions counted in it.
     */
    private static final Map<UUID, long[]> ACTION_WINDOW = new ConcurrentHashMap<>();
    /**
     * Highest client sequence number acknowledged by SELECT. It is echoed in every snapshot and is
     * 0 when none has been seen.
     */
    private static final Map<UUID, Integer> ACK = new ConcurrentHashMap<>();
    /**
     * Limits last sent to each player. refresh compares against them to decide whether a snapshot
     * is needed.
     */
    private static final Map<UUID, ConsumableLimits.Resolved> LAST_LIMITS = new ConcurrentHashMap<>();

    private ConsumableService() {
    }

    /**
     * Routes a client message to its action. Every action except USE must first pass
     * actionAllowed. Actions not listed are ignored without a reply.
     */
    static void handle(ServerPlayer player, ConsumableActionC2S message) {
        switch (message.action) {
            case USE -> use(player, message.slot);
            case SELECT -> {
                if (!actionAllowed(player)) return;
                select(player, message.slot, message.seq);
            }
            case DEPOSIT -> {
                if (!actionAllowed(player)) return;
                deposit(player, message.item, message.amount, message.slot);
            }
            case WITHDRAW -> {
                if (!actionAllowed(player)) return;
                withdraw(player, message.slot, message.amount);
            }
            case AUTO_REFILL -> {
                if (!actionAllowed(player)) return;
                setAutoRefill(player, message.amount != 0);
            }
            case REQUEST -> {
                if (!actionAllowed(player)) return;
                refresh(player, true);
            }
            case INV_DEPOSIT_CARRIED, INV_TAKE, INV_WITHDRAW, INV_DEPOSIT_SLOT -> {
                if (!actionAllowed(player)) return;
                ConsumableInventoryActions.handle(player, message);
            }
            default -> {}
        }
    }

    /**
     * Fixed 20-tick window counter. The window restarts when 20 ticks have passed or when the tick
     * moved backwards. Example: the window starts at tick 100 and twelve actions arrive before
     * tick 120; all twelve pass. The 13th is refused and triggers one sync so the client can drop
     * its optimistic state. The 14th and later are refused silently until the window restarts.
     */
    private static boolean actionAllowed(ServerPlayer player) {
        long tick = player.f_8924_.m_129921_();
        long[] window = ACTION_WINDOW.computeIfAbsent(player.m_20148_(), id -> new long[]{tick, 0});
        if (tick - window[0] >= 20L || tick < window[0]) {
            window[0] = tick;
            window[1] = 0;
        }
        window[1]++;
        if (window[1] <= ACTIONS_PER_SECOND) {
            return true;
        }
        if (window[1] == ACTIONS_PER_SECOND + 1) {
            sync(player);
        }

        return false;
    }

    /** Takes one item from {@code slot} (or the next filled one) and applies its effect. */
    public static void use(ServerPlayer player, int requestedSlot) {
        ConsumableConfig.Values config = ConsumableConfig.get();

        long tick = player.f_8924_.m_129921_();
        Long last = LAST_USE.get(player.m_20148_());
        // A tick earlier than the stored one does not block, so a reset clock cannot lock the
        // player out.
        if (last != null && tick >= last && tick - last < config.useIntervalTicks) return;
        LAST_USE.put(player.m_20148_(), tick);

        ConsumableLimits.Resolved limits = limits(player);
        ConsumableContainer container = ConsumableContainer.read(player);
        // Enforcing first keeps every slot index below within the current limits. The container is
        // written only if enforce changed it.
        if (enforce(player, container, limits)) container.write(player);

        if (!config.enabled) {
            deny(player, container, limits, requestedSlot, ConsumableSnapshotS2C.Reason.DISABLED);
            return;
        }

        int slot = requestedSlot;
        // An out-of-range request falls back to the stored selection. If that is also out of
        // range, for example when slots resolve to 0, the use is denied as EMPTY.
        if (slot < 0 || slot >= limits.slots()) slot = container.selected;
        if (slot < 0 || slot >= limits.slots()) {
            deny(player, container, limits, requestedSlot, ConsumableSnapshotS2C.Reason.EMPTY);
            return;
        }

        // An empty chosen slot is not an error: the search moves on to the next filled slot from
        // there and denies only if none exists.
        if (ConsumableMath.isEmpty(container.items[slot], container.counts[slot])) {
            int next = ConsumableMath.nextFilled(container.items, container.counts, limits.slots(), slot);
            if (next < 0) {
                deny(player, container, limits, slot, ConsumableSnapshotS2C.Reason.EMPTY);
                return;
            }
            slot = next;
        }

        String itemId = container.items[slot];
        Item item = item(itemId);
        // Covers ids that no longer resolve to a registered item as well as items removed from the
        // allowlist.
        if (item == null || !config.allows(itemId)) {
            deny(player, container, limits, slot, ConsumableSnapshotS2C.Reason.NOT_ALLOWED);
            return;
        }

        ConsumableSceneGuard.Block block = ConsumableSceneGuard.check(player);
        if (block != ConsumableSceneGuard.Block.NONE) {
            ConsumableSnapshotS2C.Reason reason =
                block == ConsumableSceneGuard.Block.STUNNED ? ConsumableSnapshotS2C.Reason.STUNNED
                    : block == ConsumableSceneGuard.Block.DEAD ? ConsumableSnapshotS2C.Reason.DEAD
                    : ConsumableSnapshotS2C.Reason.BUSY;
            deny(player, container, limits, slot, reason);
            return;
        }

        // The cooldown is checked per item, so any cooldown set for that item by other code also
        // blocks a use from the slot.
        if (player.m_36335_().m_41519_(item)) {
            deny(player, container, limits, slot, ConsumableSnapshotS2C.Reason.COOLDOWN);
            return;
        }

        // The item is taken and the container is written before the effects run. A failing effect
        // therefore still consumes the item.
        ConsumableMath.take(container.items, container.counts, slot, 1);
        container.selected = slot;
        boolean emptied = ConsumableMath.isEmpty(container.items[slot], container.counts[slot]);
        int refilled = 0;
        // The refill lands in the same slot, so the selection stays where it is.
        if (emptied && container.autoRefill) {
            refilled = refill(player, container, limits, slot, itemId, item);
        }
        // Without a refill the selection moves to the next filled slot. If there is none, it stays
        // on the emptied slot.
        if (emptied && refilled <= 0) {
            int next = ConsumableMath.nextFilled(container.items, container.counts, limits.slots(), slot);
            if (next >= 0) container.selected = next;
        }
        container.write(player);

        ItemStack stack = new ItemStack(item);
        try {
            SenzuEffects.nourish(player, stack);
            SenzuEffects.apply(player, stack);
            player.m_36246_(Stats.f_12982_.m_12902_(item));
        } catch (RuntimeException failure) {
            LOGGER.warn("[Champions Consumables] {} used {} from the slot but the effect failed",
                player.m_36316_().getName(), itemId, failure);
        }

        presentation(player);
        // Sends two snapshots when a refill happened, USED first and then REFILLED, both naming
        // the slot that was used.
        send(player, container, limits, ConsumableSnapshotS2C.Event.USED, slot, ConsumableSnapshotS2C.Reason.NONE);
        if (refilled > 0) {
            send(player, container, limits, ConsumableSnapshotS2C.Event.REFILLED, slot, ConsumableSnapshotS2C.Reason.NONE);
        }
    }

    /**
     * Plays the sound and a green splash at half the player's height. Then it places a ring of 10
     * particles, 36 degrees apart, rotated by a random twist. Each particle sits at a radius
     * between 0.38 and 0.56 and at a height between 0.15 and 0.15 plus 0.85 of the player's
     * height.
     */
    private static void presentation(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        double x = player.m_20185_();

        double y = player.m_20186_();
        double z = player.m_20189_();
        double height = player.m_20206_();

        level.m_6263_(null, x, y, z, MainSounds.SENZU_BEAN.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        level.m_8767_(MainParticles.KI_SPLASH_WAVE.get(), x, y + height * 0.5,
            z, 0, GREEN, 0.9, 0.0, 1.0);

        int points = 10;
        double twist = level.f_46441_.m_188500_() * Math.PI * 2.0;
        for (int i = 0; i < points; i++) {
            double angle = twist + (Math.PI * 2.0 * i) / points;
            double radius = 0.38 + level.f_46441_.m_188500_() * 0.18;
            level.m_8767_(MainParticles.DIVINE.get(),
                x + Math.cos(angle) * radius,
                y + 0.15 + level.f_46441_.m_188500_() * height * 0.85,
                z + Math.sin(angle) * radius,
                0, 0.45, 1.0, 0.55, 1.0);
        }
    }

    /**
     * Only STUNNED, BUSY, DEAD, DISABLED and NOT_ALLOWED show a translated message, for example
     * the key ending in "denied.not_allowed". Every reason still produces a DENIED snapshot
     * carrying the reason.
     */
    private static void deny(ServerPlayer player, ConsumableContainer container,
                             ConsumableLimits.Resolved limits, int slot, ConsumableSnapshotS2C.Reason reason) {
        switch (reason) {
            case STUNNED, BUSY, DEAD, DISABLED, NOT_ALLOWED -> player.m_5661_(Component.m_237115_(
                "gui.dragonminez.consumable.denied." + reason.name().toLowerCase(Locale.ROOT)), true);
            default -> {}
        }
        send(player, container, limits, ConsumableSnapshotS2C.Event.DENIED, slot, reason);
    }

    /** Reports a denial from another action path. */
    static void denied(ServerPlayer player, int slot, ConsumableSnapshotS2C.Reason reason) {
        // Reads a fresh container and limits without enforcing, so nothing is written back.
        deny(player, ConsumableContainer.read(player), limits(player), slot, reason);
    }

    /**
     * All-or-nothing: it takes the whole amount from the inventory or nothing at all, and returns
     * how many were moved. Example: 40 matching items in the inventory with a stack limit of 16
     * refills the slot to 16 and leaves 24 behind. Stage is committed only after extract returns
     * exactly the requested count.
     */
    private static int refill(ServerPlayer player, ConsumableContainer container,
                              ConsumableLimits.Resolved limits, int slot, String itemId, Item item) {
        Stage stage = Stage.of(player, item);
        int want = Math.min(stage.available(), limits.stackLimit());
        if (want <= 0) return 0;

        if (stage.extract(want) != want) return 0;
        stage.commit(player);
        container.items[slot] = itemId;
        container.counts[slot] = want;
        return want;
    }

    /** Selects a slot, acknowledging the client's optimistic {@code seq}. */
    public static void select(ServerPlayer player, int slot, int seq) {
        ConsumableLimits.Resolved limits = limits(player);
        ConsumableContainer container = ConsumableContainer.read(player);
        enforce(player, container, limits);

        // Merging with max means a late or reordered sequence number never lowers the acknowledged
        // value; a value of 0 or less is ignored.
        if (seq > 0) ACK.merge(player.m_20148_(), seq, Math::max);
        if (slot >= 0 && slot < limits.slots()) container.selected = slot;
        container.write(player);
        send(player, container, limits, ConsumableSnapshotS2C.Event.SELECTED, container.selected, ConsumableSnapshotS2C.Reason.NONE);
    }

    /**
     * Always writes and sends a SETTINGS snapshot with slot -1, even if the value did not change.
     */
    public static void setAutoRefill(ServerPlayer player, boolean on) {
        ConsumableLimits.Resolved limits = limits(player);
        ConsumableContainer container = ConsumableContainer.read(player);
        enforce(player, container, limits);
        container.autoRefill = on;
        container.write(player);
        send(player, container, limits, ConsumableSnapshotS2C.Event.SETTINGS, -1, ConsumableSnapshotS2C.Reason.NONE);
    }

    /**
     * Removes up to {@code amount} of {@code itemId} from the inventory and adds it to the slot;
     * if the removal does not balance, the player is resynced and nothing persists.
     */
    public static int deposit(ServerPlayer player, String itemId, int amount, int preferredSlot) {
        ConsumableConfig.Values config = ConsumableConfig.get();
        ConsumableLimits.Resolved limits = limits(player);
        ConsumableContainer container = ConsumableContainer.read(player);
        // The enforce result is kept so that every early return below still persists changes made
        // by the limit shrink.
        boolean changed = enforce(player, container, limits);

        String id = normalizeId(itemId);
        Item item = item(id);
        if (!config.enabled || item == null || !config.allows(id)) {
            if (changed) container.write(player);
            send(player, container, limits, ConsumableSnapshotS2C.Event.DENIED, preferredSlot,
                    config.enabled ? ConsumableSnapshotS2C.Reason.NOT_ALLOWED : ConsumableSnapshotS2C.Reason.DISABLED);
            return 0;
        }

        Stage stage = Stage.of(player, item);
        // A negative amount becomes 0, and ALL becomes whatever the inventory holds.
        int want = Math.min(Math.max(0, amount), stage.available());
        // Works on copies so the container stays untouched until the inventory side is known to
        // balance.
        String[] items = container.itemsCopy();
        int[] counts = container.countsCopy();
        int accepted = (want <= 0) ? 0 : ConsumableMath.deposit(items, counts, limits.slots(),
            limits.stackLimit(), id, want, preferredSlot);
        // EMPTY means the inventory had nothing to give; FULL means no slot could accept any.
        if (accepted <= 0) {
            if (changed) container.write(player);
            send(player, container, limits, ConsumableSnapshotS2C.Event.DENIED, preferredSlot,
                want <= 0 ? ConsumableSnapshotS2C.Reason.EMPTY : ConsumableSnapshotS2C.Reason.FULL);
            return 0;
        }

        // If extraction falls short, the copies and the staged inventory are both discarded and a
        // plain sync corrects the client.
        if (stage.extract(accepted) != accepted) {
            LOGGER.warn("[Champions Consumables] deposit of {} x{} for {} did not balance; nothing moved",
                id, accepted, player.m_36316_().getName());
            if (changed) container.write(player);
            sync(player);
            return 0;
        }

        stage.commit(player);
        container.accept(items, counts);

        // Keep a valid, non-empty selection.
        int selected = Math.max(0, Math.min(container.selected, container.items.length - 1));
        if (ConsumableMath.isEmpty(container.items[selected], container.counts[selected])) {
            int first = ConsumableMath.nextFilled(container.items, container.counts, limits.slots(), selected);
            if (first >= 0) container.selected = first;
        }
        container.write(player);
        player.f_36096_.m_38946_();
        send(player, container, limits, ConsumableSnapshotS2C.Event.DEPOSITED, preferredSlot, ConsumableSnapshotS2C.Reason.NONE);

        return accepted;
    }

    /**
     * Moves up to {@code amount} from the slot into the inventory, capped to what the inventory
     * can take; the slot is debited only what was accepted, so the rest stays in the slot.
     */
    public static int withdraw(ServerPlayer player, int slot, int amount) {
        ConsumableLimits.Resolved limits = limits(player);
        ConsumableContainer container = ConsumableContainer.read(player);
        boolean changed = enforce(player, container, limits);

        // The bound is the array length rather than the slot limit; the enforce call above has
        // already trimmed the arrays to the limits.
        if (slot < 0 || slot >= container.items.length || ConsumableMath.isEmpty(container.items[slot], container.counts[slot])) {
            if (changed) container.write(player);
            send(player, container, limits, ConsumableSnapshotS2C.Event.DENIED, slot, ConsumableSnapshotS2C.Reason.EMPTY);
            return 0;
        }

        Item item = item(container.items[slot]);
        if (item == null) {
            if (changed) container.write(player);
            send(player, container, limits, ConsumableSnapshotS2C.Event.DENIED, slot, ConsumableSnapshotS2C.Reason.INVALID);
            return 0;
        }

        Stage stage = Stage.of(player, item);
        // Never asks for more than the slot holds. A negative amount becomes 0.
        int want = Math.min(Math.max(0, amount), container.counts[slot]);
        // Simulates insertion first, so fits is what the inventory can hold. Example: a slot with
        // 30 items, amount ALL, and room for 20 gives fits 20, and 10 stay in the slot.
        int fits = stage.insert(want, maxStack(item));
        if (fits <= 0) {
            if (changed) container.write(player);
            send(player, container, limits, ConsumableSnapshotS2C.Event.DENIED, slot, ConsumableSnapshotS2C.Reason.INVENTORY_FULL);
            return 0;
        }

        String[] items = container.itemsCopy();
        int[] counts = container.countsCopy();
        // The slot is debited on copies, and both sides commit only if exactly fits came out.
        if (ConsumableMath.take(items, counts, slot, fits) != fits) {
            LOGGER.warn("[Champions Consumables] withdrawal from slot {} for {} did not balance; nothing moved",
                slot, player.m_36316_().getName());
            if (changed) container.write(player);
            sync(player);
            return 0;
        }

        stage.commit(player);
        container.accept(items, counts);
        container.write(player);

        player.f_36096_.m_38946_();
        send(player, container, limits, ConsumableSnapshotS2C.Event.WITHDRAWN, slot, ConsumableSnapshotS2C.Reason.NONE);

        return fits;
    }

    /** Adds {@code amount} of {@code itemId}, honoring the limits and the allowlist. */
    public static int give(ServerPlayer player, String itemId, int amount) {
        String id = normalizeId(itemId);
        // The allowlist applies here too, but not the enabled flag.
        if (player == null || amount <= 0 || item(id) == null || !ConsumableConfig.get().allows(id)) return 0;

        ConsumableLimits.Resolved limits = limits(player);
        ConsumableContainer container = ConsumableContainer.read(player);
        enforce(player, container, limits);
        int accepted = ConsumableMath.deposit(container.items, container.counts,
            limits.slots(), limits.stackLimit(), id, amount, -1);
        container.write(player);
        // A snapshot is sent even when nothing was accepted, tagged NONE.
        send(player, container, limits, accepted > 0 ? ConsumableSnapshotS2C.Event.DEPOSITED : ConsumableSnapshotS2C.Event.NONE, -1, ConsumableSnapshotS2C.Reason.NONE);

        return accepted;
    }

    /** Removes up to {@code amount} of {@code itemId}, spread across its stacks. */
    public static int take(ServerPlayer player, String itemId, int amount) {
        String id = normalizeId(itemId);
        if (player == null || amount <= 0 || id.isEmpty()) return 0;

        ConsumableLimits.Resolved limits = limits(player);
        ConsumableContainer container = ConsumableContainer.read(player);
        enforce(player, container, limits);
        int removed = ConsumableMath.takeItem(container.items, container.counts, id, amount);
        container.write(player);
        send(player, container, limits, removed > 0 ? ConsumableSnapshotS2C.Event.WITHDRAWN : ConsumableSnapshotS2C.Event.NONE, -1, ConsumableSnapshotS2C.Reason.NONE);

        return removed;
    }

    /**
     * Reads the stored container without enforcing, so the total can include contents beyond the
     * current limits.
     */
    public static int count(ServerPlayer player, String itemId) {
        if (player == null) return 0;
        ConsumableContainer container = ConsumableContainer.read(player);
        return ConsumableMath.total(container.items, container.counts, normalizeId(itemId));
    }

    /** Sets an admin slot-count override (null clears it) and pushes the result. */
    public static void setSlotsOverride(ServerPlayer player, Integer slots) {
        if (player == null) return;
        ConsumableContainer container = ConsumableContainer.read(player);
        // Slot overrides are clamped to 0 through 8, so an override can disable the slots
        // entirely.
        container.slotsOverride = slots == null ? null : ConsumableLimits.clamp(slots, 0, 8);
        container.write(player);
        refresh(player, true);
    }

    /** Sets an admin stack-limit override (null clears it) and pushes the result. */
    public static void setStackOverride(ServerPlayer player, Integer stack) {
        if (player == null) return;
        ConsumableContainer container = ConsumableContainer.read(player);
        // Stack overrides are clamped to 1 through 64.
        container.stackOverride = stack == null ? null : ConsumableLimits.clamp(stack, 1, 64);
        container.write(player);
        refresh(player, true);
    }

    /** Whether auto-refill is on. */
    public static boolean autoRefill(ServerPlayer player) {
        return player != null && ConsumableContainer.read(player).autoRefill;
    }

    /** JSON view of the slot contents and limits. */
    public static String contentsJson(ServerPlayer player) {
        if (player == null) return "";
        ConsumableLimits.Resolved limits = limits(player);
        ConsumableContainer container = ConsumableContainer.read(player);

        JsonObject out = new JsonObject();
        out.addProperty("slots", limits.slots());
        out.addProperty("stackLimit", limits.stackLimit());
        out.addProperty("selected", container.selected);
        out.addProperty("autoRefill", container.autoRefill);
        out.addProperty("slotsOverride", container.slotsOverride);
        out.addProperty("stackOverride", container.stackOverride);

        List<ConsumableLimits.Tier> tiers = ConsumableConfig.get().tiers();
        // The tier label is empty when the resolved tier index falls outside the configured list,
        // for example -1.
        out.addProperty("tier", limits.tierIndex() >= 0 && limits.tierIndex() < tiers.size()
            ? tiers.get(limits.tierIndex()).label() : "");

        JsonArray entries = new JsonArray();
        int total = 0;
        for (int i = 0; i < container.items.length; i++) {
            if (ConsumableMath.isEmpty(container.items[i], container.counts[i])) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("slot", i);
            entry.addProperty("item", container.items[i]);
            entry.addProperty("count", container.counts[i]);
            entries.add(entry);
            total += container.counts[i];
        }
        out.add("contents", entries);
        out.addProperty("total", total);

        return out.toString();
    }

    /** Short count label for the slot contents, or null when there is nothing to show. */
    public static String badge(ServerPlayer player) {
        if (player == null) return null;
        ConsumableContainer container = ConsumableContainer.read(player);

        String only = null;
        boolean mixed = false;
        int total = 0;
        for (int i = 0; i < container.items.length; i++) {
            if (ConsumableMath.isEmpty(container.items[i], container.counts[i])) continue;
            total += container.counts[i];
            if (only == null) {
                only = container.items[i];
            } else if (!only.equals(container.items[i])) {
                mixed = true;
            }
        }
        if (total <= 0) return null;

        String label = mixed || only == null ? "" : ConsumableConfig.get().badgeLabel(only);
        String text = (label.isEmpty() ? "" : label + " ") + "\u00D7" + total;

        // Long labels are cut from the front so the count at the end always survives.
        return text.length() > 32 ? text.substring(text.length() - 32) : text;
    }

    /**
     * Builds one permission flag per configured tier, in config order. It then resolves them
     * together with the player's stored overrides and the configured caps.
     */
    public static ConsumableLimits.Resolved limits(ServerPlayer player) {
        ConsumableConfig.Values config = ConsumableConfig.get();
        List<ConsumableLimits.Tier> tiers = config.tiers();

        boolean[] held = new boolean[tiers.size()];
        for (int i = 0; i < tiers.size(); i++) {
            held[i] = ConsumablePermissions.has(player, tiers.get(i).permission());
        }

        ConsumableContainer container = ConsumableContainer.read(player);
        return ConsumableLimits.resolve(config.defaultSlots, config.defaultStackLimit, tiers, held,
            container.slotsOverride, container.stackOverride, config.maxSlots, config.maxStackLimit);
    }

    /**
     * Applies the current limits to an already-read snapshot and returns whether it changed.
     * Everything a shrink drops is pushed to the player's inventory, or dropped at their feet
     * when that does not fit.
     */
    static boolean enforce(ServerPlayer player, ConsumableContainer container,
                                ConsumableLimits.Resolved limits) {
        String[] before = container.itemsCopy();
        int[] beforeCounts = container.countsCopy();

        Map<String, Integer> excess = ConsumableMath.shrink(container.items, container.counts,
            limits.slots(), limits.stackLimit());

        boolean changed = !Arrays.equals(before, container.items) || !Arrays.equals(beforeCounts, container.counts);

        for (Map.Entry<String, Integer> entry : excess.entrySet()) {
            returnToPlayer(player, entry.getKey(), entry.getValue());
        }

        // With 0 slots the maximum selection is 0, not -1.
        int maxSelected = Math.max(0, limits.slots() - 1);
        if (container.selected > maxSelected) {
            container.selected = maxSelected;
            changed = true;
        }

        // The message and the menu update happen only when something was actually returned.
        if (!excess.isEmpty()) {
            player.m_5661_(Component.m_237115_("gui.dragonminez.consumable.returned"), false);
            player.f_36096_.m_38946_();
        }

        return changed;
    }

    /** Returns {@code amount} of an item to the player, dropping whatever does not fit. */
    private static void returnToPlayer(ServerPlayer player, String itemId, int amount) {
        Item item = item(itemId);
        if (item == null || amount <= 0) {
            if (amount > 0) {
                LOGGER.warn("[Champions Consumables] {} lost {} x{} from the consumables slot: the item no longer exists",
                        player.m_36316_().getName(), itemId, amount);
            }

            return;
        }

        Stage stage = Stage.of(player, item);
        int max = maxStack(item);
        // The inventory takes what fits and the rest is dropped. Example: 100 items with a maximum
        // stack of 64, of which 30 fit, leave 70, which drop as 64 and then 6.
        int fits = stage.insert(amount, max);
        stage.commit(player);

        int rest = amount - fits;
        while (rest > 0) {
            int chunk = Math.min(rest, max);
            drop(player, new ItemStack(item, chunk));
            rest -= chunk;
        }
    }

    /**
     * Spawns the stack a quarter block above the player's position with a small upward push. If
     * the world refuses the entity, the stack is only logged.
     */
    private static void drop(ServerPlayer player, ItemStack stack) {
        ItemEntity entity = new ItemEntity(player.m_9236_(),
            player.m_20185_(), player.m_20186_() + 0.25, player.m_20189_(), stack, 0.0, 0.12, 0.0);
        entity.m_32061_();
        entity.m_266426_(player.m_20148_());
        if (!player.m_9236_().m_7967_(entity)) {
            LOGGER.warn("[Champions Consumables] the world refused the returned stack {} for {}",
                stack, player.m_36316_().getName());
        }
    }

    /**
     * Re-reads limits, enforces them, and pushes a snapshot when asked to, when something moved,
     * or when the limits differ from the last ones sent.
     */
    public static void refresh(ServerPlayer player, boolean always) {
        if (player == null) return;

        ConsumableLimits.Resolved limits = limits(player);
        ConsumableContainer container = ConsumableContainer.read(player);
        boolean changed = enforce(player, container, limits);
        if (changed) container.write(player);

        ConsumableLimits.Resolved previous = LAST_LIMITS.get(player.m_20148_());
        if (always || changed || !limits.equals(previous)) {
            send(player, container, limits, changed ? ConsumableSnapshotS2C.Event.RETURNED : ConsumableSnapshotS2C.Event.NONE, -1, ConsumableSnapshotS2C.Reason.NONE);
        }
    }

    /** Sends the current snapshot with no event attached. */
    public static void sync(ServerPlayer player) {
        if (player == null) return;
        send(player, ConsumableContainer.read(player), limits(player), ConsumableSnapshotS2C.Event.NONE, -1, ConsumableSnapshotS2C.Reason.NONE);
    }

    /**
     * Records the limits before sending, which is what makes refresh's change check work. The
     * snapshot carries the full config tier list plus the acknowledged sequence number, or 0 if
     * none.
     */
    static void send(ServerPlayer player, ConsumableContainer container, ConsumableLimits.Resolved limits,
                     ConsumableSnapshotS2C.Event event, int slot, ConsumableSnapshotS2C.Reason reason) {
        LAST_LIMITS.put(player.m_20148_(), limits);
        ConsumableConfig.Values config = ConsumableConfig.get();

        List<ConsumableSnapshotS2C.TierView> tiers = new ArrayList<>();
        for (ConsumableLimits.Tier tier : config.tiers()) {
            tiers.add(new ConsumableSnapshotS2C.TierView(tier.label(), tier.color(), tier.slots(), tier.stackLimit()));
        }

        NetworkHandler.sendToPlayer(new ConsumableSnapshotS2C(
            config.enabled, limits.slots(), limits.stackLimit(), container.selected,
            ACK.getOrDefault(player.m_20148_(), 0), container.autoRefill,
            container.items, container.counts, config.allowed(), limits.tierIndex(),
            config.defaultSlots, config.defaultStackLimit, tiers, event, slot, reason), player);
    }

    /**
     * Drops all transient state for one player; the stored container itself is untouched.
     */
    static void forget(UUID player) {
        LAST_USE.remove(player);
        ACTION_WINDOW.remove(player);
        ACK.remove(player);
        LAST_LIMITS.remove(player);
    }

    static void clearAll() {
        LAST_USE.clear();
        ACTION_WINDOW.clear();
        ACK.clear();
        LAST_LIMITS.clear();
    }

    /**
     * Trims and lower-cases the id before parsing, so " Minecraft:Apple " becomes
     * "minecraft:apple". A null id or one that does not parse yields the empty string.
     */
    static String normalizeId(String itemId) {
        ResourceLocation key = itemId == null ? null : ResourceLocation.m_135820_(itemId.trim().toLowerCase(Locale.ROOT));

        return key == null ? "" : key.toString();
    }

    static Item item(String itemId) {
        // No trimming or lower-casing happens here, so callers pass ids already normalized or read
        // from the container.
        ResourceLocation key = itemId == null || itemId.isEmpty() ? null : ResourceLocation.m_135820_(itemId);
        if (key == null) return null;

        Item item = ForgeRegistries.ITEMS.getValue(key);

        // Unknown ids and the specific item constant compared here both count as no item.
        return item == null || item == Items.f_41852_ ? null : item;
    }

    /**
     * Clamped to 1 through 64 so chunking and insertion never work with a zero or oversized stack.
     */
    static int maxStack(Item item) {
        return Math.max(1, Math.min(64, new ItemStack(item).m_41741_()));
    }

    /**
     * A player's main inventory and offhand flattened into counts so moves can be simulated
     * before anything is committed.
     */
    static final class Stage {
        /**
         * Index layout: 0 to main-1 are the main inventory slots and index main is offhand slot 0.
         * counts is the simulated state, original is what the slot held at capture or last commit,
         * and matches and empty are fixed at capture.
         */
        private final Item item;
        private final int main;
        private final int[] counts;
        private final int[] original;
        private final boolean[] matches;
        private final boolean[] empty;

        private Stage(Item item, int main) {
            this.item = item;
            this.main = main;

            counts = new int[main + 1];
            original = new int[main + 1];
            matches = new boolean[main + 1];
            empty = new boolean[main + 1];
        }

        static Stage of(ServerPlayer player, Item item) {
            Inventory inventory = player.m_150109_();
            int main = inventory.f_35974_.size();

            Stage stage = new Stage(item, main);
            for (int i = 0; i <= main; i++) {
                ItemStack stack = i < main ? inventory.f_35974_.get(i) : inventory.f_35976_.get(0);
                stage.matches[i] = plain(stack, item);
                stage.empty[i] = stack.m_41619_();
                // Non-matching stacks are recorded as 0 and never marked usable for extraction, so
                // they are never touched.
                stage.counts[i] = stage.matches[i] ? stack.m_41613_() : 0;
                stage.original[i] = stage.counts[i];
            }

            return stage;
        }

        int available() {
            return ConsumableMath.available(counts, matches);
        }

        /**
         * Takes from matching slots in the order given by extractOrder and returns how many were
         * actually removed.
         */
        int extract(int amount) {
            return ConsumableMath.extract(counts, matches, ConsumableMath.extractOrder(main), amount);
        }

        int insert(int amount, int maxStack) {
            boolean[] usable = new boolean[main + 1];
            for (int i = 0; i <= main; i++) {
                // A slot can take items if it already holds the plain item or is an empty main
                // slot. The offhand is usable only when it already matches.
                usable[i] = matches[i] || (i < main && empty[i]);
            }

            return ConsumableMath.insert(counts, usable, ConsumableMath.insertOrder(main), maxStack, amount);
        }

        /**
         * Writes only the slots whose count changed, replacing each with a fresh stack or an empty
         * one. Updating original makes a second commit a no-op.
         */
        void commit(ServerPlayer player) {
            Inventory inventory = player.m_150109_();
            boolean dirty = false;
            for (int i = 0; i <= main; i++) {
                if (counts[i] == original[i]) continue;

                ItemStack next = counts[i] <= 0 ? ItemStack.f_41583_ : new ItemStack(item, counts[i]);
                if (i < main) {
                    inventory.f_35974_.set(i, next);
                } else {
                    inventory.f_35976_.set(0, next);
                }
                original[i] = counts[i];
                dirty = true;
            }

            if (dirty) inventory.m_6596_();
        }

    }

    /**
     * True only for a non-empty stack of exactly this item that also fails the third check, so
     * other stacks are never merged or replaced.
     */
    static boolean plain(ItemStack stack, Item item) {
        return !stack.m_41619_() && stack.m_150930_(item) && !stack.m_41782_();
    }
}
