/*
 * Carries the whole consumable state from the server to one client in a single packet. The server
 * builds it with the value constructor, which clamps and copies its inputs. encode writes the
 * fields, and the buffer constructor reads them back in exactly the same order with the same
 * clamps and caps, so any field added to one side must be added at the same position on the other.
 * handle hands the decoded packet to ConsumableClientState.accept on the game thread.
 */
package com.dragonminez.champions.consumable;

import com.dragonminez.champions.consumable.client.ConsumableClientState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → one client: the authoritative consumable state. Always FULL (never a delta).
 *
 * <p>{@code eventSlot} is optional metadata: outside the slot range the event is general, otherwise
 * the provoked slot gets the animation. Strings and lists are defensively bounded so a corrupt packet
 * cannot decode something arbitrary.
 */
public final class ConsumableSnapshotS2C {

    /**
     * Sent as an ordinal in one byte, so reordering constants changes what older peers decode; an
     * unknown ordinal decodes to NONE.
     */
    public enum Event { NONE, USED, DENIED, DEPOSITED, WITHDRAWN, REFILLED, RETURNED, SELECTED, SETTINGS }

    /**
     * Same ordinal encoding as Event: an out-of-range byte decodes to NONE.
     */
    public enum Reason { NONE, COOLDOWN, EMPTY, STUNNED, BUSY, DEAD, DISABLED, FULL, INVENTORY_FULL, NOT_ALLOWED, INVALID }

    /** A tier as seen by a client: label + color + slots/stack it grants. */
    public record TierView(String label, int color, int slots, int stackLimit) {}

    /**
     * Length bound for item id strings, used both when writing and when reading them.
     */
    private static final int MAX_ID = 128;
    private static final int MAX_LABEL = 32;
    /**
     * Caps both the allowed list and the tier list; on decode a larger declared count is cut to 16
     * and a negative one becomes 0.
     */
    private static final int MAX_LIST = 16;

    public final boolean enabled;
    public final int slots;
    public final int stackLimit;
    public final int selected;
    public final int ackSeq;
    public final boolean autoRefill;
    /**
     * Always eight entries, whatever slots is; unused or empty entries hold "" and 0, so encode
     * never writes null.
     */
    public final String[] items = new String[8];
    public final int[] counts = new int[8];
    public final List<String> allowed;
    public final int tierIndex;
    /** Tier-0 defaults. */
    public final int defaultSlots;
    public final int defaultStack;
    public final List<TierView> tiers;
    public final Event event;
    public final int eventSlot;
    public final Reason reason;

    public ConsumableSnapshotS2C(boolean enabled, int slots, int stackLimit, int selected, int ackSeq,
                                 boolean autoRefill, String[] items, int[] counts, List<String> allowed,
                                 int tierIndex, int defaultSlots, int defaultStack, List<TierView> tiers,
                                 Event event, int eventSlot, Reason reason) {
        this.enabled = enabled;
        // slots is clamped to 0..8 and selected to 0..7, e.g. slots 12 becomes 8 and selected -3
        // becomes 0.
        this.slots = Math.max(0, Math.min(8, slots));
        this.stackLimit = Math.max(1, stackLimit);
        this.selected = Math.max(0, Math.min(7, selected));
        this.ackSeq = Math.max(0, ackSeq);
        this.autoRefill = autoRefill;
        for (int i = 0; i < this.items.length; i++) {
            // An entry is kept only when both arrays reach index i and the pair is not empty; with
            // arrays of length 3, entries 3 to 7 end up empty.
            boolean has = items != null && counts != null && i < items.length && i < counts.length
                    && !ConsumableMath.isEmpty(items[i], counts[i]);
            this.items[i] = has ? items[i] : "";
            this.counts[i] = has ? counts[i] : 0;
        }
        // Takes at most the first MAX_LIST entries and stores an unmodifiable copy, so later
        // changes to the caller's list do not reach the packet.
        this.allowed = allowed == null ? List.of() : List.copyOf(allowed.subList(0, Math.min(MAX_LIST, allowed.size())));
        this.tierIndex = tierIndex;
        this.defaultSlots = defaultSlots;
        this.defaultStack = defaultStack;
        this.tiers = tiers == null ? List.of() : List.copyOf(tiers.subList(0, Math.min(MAX_LIST, tiers.size())));
        this.event = event == null ? Event.NONE : event;
        this.eventSlot = eventSlot;
        this.reason = reason == null ? Reason.NONE : reason;
    }

    public ConsumableSnapshotS2C(FriendlyByteBuf buf) {
        this.enabled = buf.readBoolean();
        this.slots = Math.max(0, Math.min(8, buf.m_130242_()));
        this.stackLimit = Math.max(1, buf.m_130242_());
        this.selected = Math.max(0, Math.min(7, buf.readByte()));
        this.ackSeq = Math.max(0, buf.m_130242_());
        this.autoRefill = buf.readBoolean();
        for (int i = 0; i < items.length; i++) {
            String id = buf.m_130136_(MAX_ID);
            int count = buf.m_130242_();
            boolean filled = !ConsumableMath.isEmpty(id, count);
            items[i] = filled ? id : "";
            counts[i] = filled ? count : 0;
        }
        int allowedSize = Math.min(MAX_LIST, Math.max(0, buf.m_130242_()));
        List<String> al = new ArrayList<>(allowedSize);
        for (int i = 0; i < allowedSize; i++) al.add(buf.m_130136_(MAX_ID));
        this.allowed = List.copyOf(al);
        // The wire value is the index plus one, so the no-tier value -1 travels as 0; e.g. index 2
        // is written as 3 and read back as 2.
        this.tierIndex = buf.m_130242_() - 1;
        this.defaultSlots = buf.m_130242_();
        this.defaultStack = buf.m_130242_();
        int tierCount = Math.min(MAX_LIST, Math.max(0, buf.m_130242_()));
        List<TierView> tv = new ArrayList<>(tierCount);
        for (int i = 0; i < tierCount; i++) {
            tv.add(new TierView(buf.m_130136_(MAX_LABEL), buf.readInt(), buf.m_130242_(), buf.m_130242_()));
        }
        this.tiers = List.copyOf(tv);
        Event[] events = Event.values();
        int eventOrdinal = buf.readByte();
        this.event = eventOrdinal >= 0 && eventOrdinal < events.length ? events[eventOrdinal] : Event.NONE;
        // Read back signed, so -1 survives the round trip and marks an event that is not tied to a
        // slot.
        this.eventSlot = buf.readByte();
        Reason[] reasons = Reason.values();
        int reasonOrdinal = buf.readByte();
        this.reason = reasonOrdinal >= 0 && reasonOrdinal < reasons.length ? reasons[reasonOrdinal] : Reason.NONE;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
        buf.m_130130_(slots);
        buf.m_130130_(stackLimit);
        buf.writeByte(selected);
        buf.m_130130_(ackSeq);
        buf.writeBoolean(autoRefill);
        for (int i = 0; i < items.length; i++) {
            buf.m_130072_(items[i], MAX_ID);
            buf.m_130130_(counts[i]);
        }
        buf.m_130130_(allowed.size());
        for (String id : allowed) buf.m_130072_(id, MAX_ID);
        // Shifted by one to match the decode side, which subtracts it again.
        buf.m_130130_(tierIndex + 1);
        // The defaults are clamped only here, so a negative value passed to the value constructor
        // still goes out as 0 (slots) or 1 (stack).
        buf.m_130130_(Math.max(0, defaultSlots));
        buf.m_130130_(Math.max(1, defaultStack));
        buf.m_130130_(tiers.size());
        for (TierView tv : tiers) {
            String label = tv.label() == null ? "" : tv.label();
            // The label is cut to MAX_LABEL characters before writing so the write stays within
            // the bound the reader expects.
            buf.m_130072_(label.length() > MAX_LABEL ? label.substring(0, MAX_LABEL) : label, MAX_LABEL);
            buf.writeInt(tv.color());
            buf.m_130130_(Math.max(0, tv.slots()));
            buf.m_130130_(Math.max(1, tv.stackLimit()));
        }
        buf.writeByte(event.ordinal());
        buf.writeByte(eventSlot);
        buf.writeByte(reason.ordinal());
    }

    public static void handle(ConsumableSnapshotS2C packet, Supplier<NetworkEvent.Context> ctx) {
        // accept touches client state and the open screen, so it is queued onto the game thread
        // rather than run on the network thread.
        ctx.get().enqueueWork(() -> ConsumableClientState.accept(packet));
        ctx.get().setPacketHandled(true);
    }
}
