package com.dragonminez.champions.consumable.client;

import com.dragonminez.champions.consumable.ConsumableActionC2S;
import com.dragonminez.champions.consumable.ConsumableMath;
import com.dragonminez.champions.consumable.ConsumableSnapshotS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Estado de consumibles en el cliente: solo se predice de forma optimista el slot SELECCIONADO (el
 * ack del server la confirma). El cooldown visual de cada slot sale de los cooldowns vanilla del
 * jugador. Cantidades/items SIEMPRE del snapshot.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ConsumableClientState {

    /**
     * Must match the 8-entry item and count arrays of ConsumableSnapshotS2C.
     */
    static final int MAX = 8;
    /** Anti-autoclick: separación mínima entre usos enviados. */
    private static final long USE_GAP_MS = 150L;
    /** Ventana de gracia antes de colapsar un slot fantasma (flash "cargando" en vez de plegado instantáneo). */
    static final long EMPTY_LINGER_MS = 3000L;

    // estado autoritativo (lo escribe accept)
    static boolean received, enabled, autoRefill;
    /**
     * A tierIndex of -1 means no tier, the same convention the snapshot uses.
     */
    static int slots, stackLimit, selected, tierIndex = -1;
    /** Tier-0 de la config, crudo: el config screen edita esto aunque haya tier en juego. */
    static int defaultSlots = 1, defaultStack = 5;
    static final String[] items = new String[MAX];
    static final int[] counts = new int[MAX];
    static List<String> allowed = List.of();
    static List<ConsumableSnapshotS2C.TierView> tiers = List.of();

    // predicción optimista del solo seleccionar
    private static int predicted = -1;
    /**
     * seqCounter only ever grows, and reset does not touch it, so every selection gets a fresh
     * sequence number.
     */
    private static int pendingSeq, seqCounter;

    // eventos para animaciones (millis)
    static final long[] usedAt = new long[MAX];
    static final long[] deniedAt = new long[MAX];
    static final long[] refilledAt = new long[MAX];
    static final long[] countAt = new long[MAX];
    static final int[] countFrom = new int[MAX];
    /** Último cambio visible (cantidades, tamaño, selección); arranca el telón. */
    static long lastChangeAt;
    private static long lastUseSentAt;

    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    static {
        Arrays.fill(items, "");
    }

    private ConsumableClientState() {
    }

    // ---- recepción (en el main-thread que fija Forge) ----

    public static void accept(ConsumableSnapshotS2C snapshot) {
        // Runs on the main thread, because handle enqueues it. The full snapshot overwrites every
        // authoritative field.
        long now = Util.m_137550_();
        // The first snapshot after login or reset sets its values without animating, since there
        // is no previous state to animate from.
        boolean first = !received;
        for (int i = 0; i < MAX; i++) {
            int prevCount = counts[i];
            boolean sameItem = items[i].equals(snapshot.items[i]);
            // dentro del mismo item el conteo anima desde el valor previo; con otro item, desde 0
            if (!first && prevCount != snapshot.counts[i]) {
                countFrom[i] = sameItem ? prevCount : 0;
                countAt[i] = now;
                lastChangeAt = now;
            }
            items[i] = snapshot.items[i];
            counts[i] = snapshot.counts[i];
        }
        received = true;
        enabled = snapshot.enabled;
        if (!first && (slots != snapshot.slots || stackLimit != snapshot.stackLimit)) lastChangeAt = now;
        slots = snapshot.slots;
        stackLimit = snapshot.stackLimit;
        selected = snapshot.selected;
        autoRefill = snapshot.autoRefill;
        allowed = snapshot.allowed;
        tiers = snapshot.tiers;
        tierIndex = snapshot.tierIndex;
        defaultSlots = snapshot.defaultSlots;
        defaultStack = snapshot.defaultStack;
        // la predicción cae solo cuando el server confirmó la última selección enviada
        if (predicted >= 0 && snapshot.ackSeq >= pendingSeq) predicted = -1;

        int slot = snapshot.eventSlot;
        boolean validSlot = slot >= 0 && slot < MAX;
        switch (snapshot.event) {
            case USED -> {
                if (validSlot) usedAt[slot] = now;
            }
            // A denial without a valid slot pulses the slot currently shown as selected.
            case DENIED -> {
                if (validSlot) deniedAt[slot] = now;
                else if (selectedSlot() < MAX) deniedAt[selectedSlot()] = now;
            }
            case REFILLED -> {
                if (validSlot) refilledAt[slot] = now;
            }
            default -> { /* sin pulso */ }
        }

        // The open screen is told only after every field is updated, so it reads the new state.
        if (Minecraft.m_91087_().f_91080_ instanceof ConsumableScreen screen) {
            screen.snapshotArrived(snapshot);
        }
    }

    /**
     * Called on logout so the next server starts from "nothing received". usable() stays false
     * until the next snapshot arrives.
     */
    static void reset() {
        received = false;
        enabled = false;
        autoRefill = false;
        slots = stackLimit = selected = 0;
        tierIndex = -1;
        Arrays.fill(items, "");
        Arrays.fill(counts, 0);
        Arrays.fill(usedAt, 0L);
        Arrays.fill(deniedAt, 0L);
        Arrays.fill(refilledAt, 0L);
        Arrays.fill(countAt, 0L);
        allowed = List.of();
        tiers = List.of();
        predicted = -1;
        pendingSeq = 0;
        lastChangeAt = 0L;
        lastUseSentAt = 0L;
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    // ---- lecturas para HUD/UI ----

    static boolean usable() {
        return received && enabled && slots > 0;
    }

    static boolean filled(int slot) {
        return slot >= 0 && slot < MAX && !ConsumableMath.isEmpty(items[slot], counts[slot]);
    }

    static boolean anyFilled() {
        // Only the active slots count; items stored beyond slots are ignored here.
        for (int i = 0; i < Math.min(slots, MAX); i++) if (filled(i)) return true;
        return false;
    }

    /** Predicción si hay optimista pendiente; acotado a los slots activos. */
    static int selectedSlot() {
        int s = predicted >= 0 ? predicted : selected;
        // Clamped to the active slots; with slots at 0 it returns 0.
        return Math.max(0, Math.min(Math.max(0, slots - 1), s));
    }

    /** Total del item en todos los slots. */
    static int total(String itemId) {
        int n = 0;
        // Sums across all 8 slots, not only the active ones.
        for (int i = 0; i < MAX; i++) if (filled(i) && items[i].equals(itemId)) n += counts[i];
        return n;
    }

    static ItemStack stack(String itemId) {
        if (itemId == null || itemId.isEmpty()) return ItemStack.f_41583_;
        // Ids that don't resolve are cached as the empty stack as well. The map is never cleared,
        // so each id is resolved once.
        return STACKS.computeIfAbsent(itemId, id -> {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
            return item == null || item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item);
        });
    }

    static ItemStack stack(int slot) {
        return filled(slot) ? stack(items[slot]) : ItemStack.f_41583_;
    }

    /** Progreso real del CD del use-item vanilla (0 = listo). */
    static float cooldown(int slot, float partialTick) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        ItemStack stack = stack(slot);
        // With no player or an empty slot, the slot reports as ready.
        if (player == null || stack.m_41619_()) return 0f;
        return player.m_36335_().m_41521_(stack.m_41720_(), partialTick);
    }

    // ---- acciones: la predicción vive aquí, el gate fino es del server ----

    static void requestUse() {
        if (!usable()) return;
        long now = Util.m_137550_();
        int slot = selectedSlot();
        // denial feedback local inmediato para el CD/vacío del slot seleccionado
        if (!anyFilled()) {
            deniedAt[slot] = now;
            return;
        }
        // target only decides the local cooldown check. The packet still carries the selected
        // slot, and the server makes the final choice.
        int target = filled(slot) ? slot : ConsumableMath.nextFilled(items, counts, slots, slot);
        if (target >= 0 && cooldown(target, 0f) > 0f) {
            deniedAt[target] = now;
            return;
        }
        // Only real sends stamp lastUseSentAt. Two presses 100 ms apart drop the second; 150 ms
        // apart both go through.
        if (now - lastUseSentAt < USE_GAP_MS) return;
        lastUseSentAt = now;
        NetworkHandler.sendToServer(ConsumableActionC2S.use(slot));
    }

    static void requestNext() {
        if (!usable() || slots < 2) return;
        int current = selectedSlot();
        // With nothing filled, it steps and wraps: with 3 slots and current 2 the next is 0.
        // Otherwise it jumps to the next filled slot, and -1 or current means no move.
        int target = anyFilled()
                ? ConsumableMath.nextFilled(items, counts, slots, current)
                : (current + 1) % slots;
        if (target >= 0 && target != current) select(target);
    }

    static void select(int slot) {
        if (!usable() || slot < 0 || slot >= slots) return;
        // Set before sending so the UI moves at once. A snapshot with ackSeq >= pendingSeq clears
        // it.
        predicted = slot;
        pendingSeq = ++seqCounter;
        lastChangeAt = Util.m_137550_(); // el bracket corre a su sitio y el telón se abre
        NetworkHandler.sendToServer(ConsumableActionC2S.select(slot, pendingSeq));
    }

    static void deposit(String itemId, int count, int preferredSlot) {
        if (!usable()) return;
        NetworkHandler.sendToServer(ConsumableActionC2S.deposit(itemId, count, preferredSlot));
    }

    static void withdraw(int slot, int count) {
        // Needs only a received snapshot, not usable(), so this still goes out when disabled or
        // with zero slots.
        if (!received) return;
        NetworkHandler.sendToServer(ConsumableActionC2S.withdraw(slot, count));
    }

    static void setAutoRefill(boolean value) {
        if (!received) return;
        NetworkHandler.sendToServer(ConsumableActionC2S.autoRefill(value));
    }

    static void requestSnapshot() {
        NetworkHandler.sendToServer(ConsumableActionC2S.request());
    }

    /** Lo que todavía cabe — consulta LOCAL para el clamp del drag; el server re-capa igual. */
    static int room(String itemId) {
        // A local estimate from the last snapshot, used only to clamp the drag.
        return ConsumableMath.room(items, counts, slots, stackLimit, itemId);
    }

    // ---- acciones sobre slots del container abierto (server valida/hidrata/re-capa) ----

    private static AbstractContainerMenu openMenu() {
        // The player's current container menu. The inv* requests below are dropped when there is
        // no player or no snapshot yet.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? null : player.f_36096_;
    }

    /** Depositar el cursor/carried. */
    static void invDepositCarried(int slot, boolean single) {
        AbstractContainerMenu menu = openMenu();
        if (!received || menu == null) return;
        NetworkHandler.sendToServer(ConsumableActionC2S.invDepositCarried(slot, single, menu.f_38840_, menu.m_182424_()));
    }

    static void invTake(int slot, boolean half) {
        AbstractContainerMenu menu = openMenu();
        if (!received || menu == null) return;
        NetworkHandler.sendToServer(ConsumableActionC2S.invTake(slot, half, menu.f_38840_, menu.m_182424_()));
    }

    static void invWithdraw(int slot) {
        AbstractContainerMenu menu = openMenu();
        if (!received || menu == null) return;
        NetworkHandler.sendToServer(ConsumableActionC2S.invWithdraw(slot, menu.f_38840_, menu.m_182424_()));
    }

    static void invDepositSlot(int slot) {
        AbstractContainerMenu menu = openMenu();
        if (!received || menu == null) return;
        NetworkHandler.sendToServer(ConsumableActionC2S.invDepositSlot(slot, menu.f_38840_, menu.m_182424_()));
    }
}
