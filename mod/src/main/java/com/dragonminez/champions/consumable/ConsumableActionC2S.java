/*
 * Carries one consumable-slot request from client to server: an Action plus slot, amount, sequence
 * and item id. The INV_ actions also carry container id, state id and menu slot. Factory methods
 * fill only the fields each action uses and pack boolean flags into amount as 1 or 0. Both the
 * field constructor and the buffer constructor clamp slot, amount, seq and menuSlot to the same
 * ranges, and encode writes the fields in exactly the order the buffer constructor reads them.
 * handle passes the message to ConsumableService.handle on the context's work queue.
 */
package com.dragonminez.champions.consumable;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class ConsumableActionC2S {

    private static final int MAX_ITEM = 128;

    /**
     * Sent as its ordinal, so reordering or inserting constants changes what every later constant
     * means on the wire; both sides must share the same list.
     */
    public enum Action { USE, SELECT, DEPOSIT, WITHDRAW, AUTO_REFILL, REQUEST,
        INV_DEPOSIT_CARRIED, INV_TAKE, INV_WITHDRAW, INV_DEPOSIT_SLOT }

    final Action action;
    final int slot;
    final int amount;
    final int seq;
    final String item;
    final int containerId;
    final int stateId;
    final int menuSlot;

    /**
     * Non-inventory requests use containerId -1, stateId 0 and menuSlot -1 as their unused values.
     */
    public ConsumableActionC2S(Action action, int slot, int amount, int seq, String item) {
        this(action, slot, amount, seq, item, -1, 0, -1);
    }

    public ConsumableActionC2S(Action action, int slot, int amount, int seq, String item,
                               int containerId, int stateId, int menuSlot) {
        // A null action falls back to REQUEST, and slot is kept within -1..8 so it fits the byte
        // encode writes. The item is cut to MAX_ITEM characters, matching the bound encode passes
        // with it.
        this.action = action == null ? Action.REQUEST : action;
        this.slot = Math.max(-1, Math.min(8, slot));
        this.amount = Math.max(0, amount);
        this.seq = Math.max(0, seq);
        String id = item == null ? "" : item;
        this.item = id.length() > MAX_ITEM ? id.substring(0, MAX_ITEM) : id;
        this.containerId = containerId;
        this.stateId = stateId;
        this.menuSlot = Math.max(-1, Math.min(1023, menuSlot));
    }

    public static ConsumableActionC2S use(int slot) {
        return new ConsumableActionC2S(Action.USE, slot, 0, 0, "");
    }

    public static ConsumableActionC2S select(int slot, int seq) {
        return new ConsumableActionC2S(Action.SELECT, slot, 0, seq, "");
    }

    public static ConsumableActionC2S deposit(String item, int amount, int slot) {
        return new ConsumableActionC2S(Action.DEPOSIT, slot, amount, 0, item);
    }

    public static ConsumableActionC2S withdraw(int slot, int amount) {
        return new ConsumableActionC2S(Action.WITHDRAW, slot, amount, 0, "");
    }

    /**
     * The flag travels in amount, 1 for on and 0 for off, with slot -1 as in request and
     * invDepositSlot.
     */
    public static ConsumableActionC2S autoRefill(boolean on) {
        return new ConsumableActionC2S(Action.AUTO_REFILL, -1, on ? 1 : 0, 0, "");
    }

    public static ConsumableActionC2S request() {
        return new ConsumableActionC2S(Action.REQUEST, -1, 0, 0, "");
    }

    /**
     * The one flag, like half in invTake, travels in amount as 1 or 0.
     */
    public static ConsumableActionC2S invDepositCarried(int slot, boolean one,
                                                        int containerId, int stateId) {
        return new ConsumableActionC2S(Action.INV_DEPOSIT_CARRIED, slot, one ? 1 : 0,
                0, "", containerId, stateId, -1);
    }

    public static ConsumableActionC2S invTake(int slot, boolean half,
                                              int containerId, int stateId) {
        return new ConsumableActionC2S(Action.INV_TAKE, slot, half ? 1 : 0, 0, "",
                containerId, stateId, -1);
    }

    public static ConsumableActionC2S invWithdraw(int slot, int containerId, int stateId) {
        return new ConsumableActionC2S(Action.INV_WITHDRAW, slot, 0, 0, "",
                containerId, stateId, -1);
    }

    public static ConsumableActionC2S invDepositSlot(int menuSlot, int containerId, int stateId) {
        return new ConsumableActionC2S(Action.INV_DEPOSIT_SLOT, -1, 0, 0, "",
                containerId, stateId, menuSlot);
    }

    /**
     * An ordinal outside the enum leaves action null instead of throwing, and handle then drops
     * the message. The slot is read as a signed byte, so a -1 written by encode comes back as -1.
     * The same clamps as the field constructor are reapplied to what arrived.
     */
    public ConsumableActionC2S(FriendlyByteBuf buffer) {
        int ordinal = buffer.m_130242_();
        Action decoded = ordinal >= 0 && ordinal < Action.values().length
                ? Action.values()[ordinal] : null;
        int slotValue = buffer.readByte();
        int amountValue = buffer.m_130242_();
        int seqValue = buffer.m_130242_();
        String itemValue = buffer.m_130136_(MAX_ITEM);
        int containerValue = buffer.m_130242_();
        int stateValue = buffer.m_130242_();
        int menuValue = buffer.m_130242_();
        this.action = decoded;
        this.slot = Math.max(-1, Math.min(8, slotValue));
        this.amount = Math.max(0, amountValue);
        this.seq = Math.max(0, seqValue);
        this.item = itemValue;
        this.containerId = containerValue;
        this.stateId = stateValue;
        this.menuSlot = Math.max(-1, Math.min(1023, menuValue));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(action.ordinal());
        buffer.writeByte(slot);
        buffer.m_130130_(amount);
        buffer.m_130130_(seq);
        buffer.m_130072_(item, MAX_ITEM);
        buffer.m_130130_(containerId);
        buffer.m_130130_(stateId);
        buffer.m_130130_(menuSlot);
    }

    /**
     * The sender is taken from the context before queuing, and the null checks run inside the
     * queued work. The packet is marked handled straight away, whether or not the work later does
     * anything.
     */
    public static void handle(ConsumableActionC2S message, Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        context.get().enqueueWork(() -> {
            if (player == null || message.action == null) return;
            ConsumableService.handle(player, message);
        });
        context.get().setPacketHandled(true);
    }
}
