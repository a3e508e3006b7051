package com.dragonminez.champions.api.cosmos;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Events of the fast-travel feature so other mods can react, veto, or re-price.
 */
public abstract class CosmosFastTravelEvent extends Event {
    private final ServerPlayer player;
    private final String bodyId;

    protected CosmosFastTravelEvent(ServerPlayer player, String bodyId) {
        this.player = player;
        this.bodyId = bodyId;
    }

    public ServerPlayer player() { return player; }
    public String bodyId() { return bodyId; }

    /**
     * A destination quote. Listeners can replace the resource, change the amount, or call
     * {@link #deny} to refuse it.
     */
    public static final class Quote extends CosmosFastTravelEvent {
        private final String stage;
        private final double distanceBlocks;
        private String resource;
        private long amount;
        /**
         * An empty string means not denied. Quote is not cancelable, so this field is the only
         * veto.
         */
        private String denied = "";

        public Quote(ServerPlayer player, String bodyId, String stage, double distanceBlocks, String resource, long amount) {
            super(player, bodyId);
            this.stage = stage;
            this.distanceBlocks = distanceBlocks;
            this.resource = resource;
            this.amount = amount;
        }

        public String stage() { return stage; }
        public double distanceBlocks() { return distanceBlocks; }
        public String resource() { return resource; }
        public long amount() { return amount; }

        /** Quote this line in a different resource; blank values are ignored. */
        public void setResource(String resource) {
            // The resource is trimmed before it is stored, while deny keeps its reason exactly as
            // given.
            if (resource != null && !resource.isBlank()) this.resource = resource.trim();
        }
        /** Quote this line at a different amount, never below zero. */
        public void setAmount(long amount) { this.amount = Math.max(0, amount); }
        /** Deny this quote. A null or blank reason becomes "policy". */
        public void deny(String reason) { this.denied = reason == null || reason.isBlank() ? "policy" : reason; }

        /** Empty if no one denied; otherwise the reason line. */
        public String denied() { return denied; }
    }

    /** A trip about to start. Cancel to block it. */
    @Cancelable
    public static final class Start extends CosmosFastTravelEvent {
        private final String resource;
        private final long amount;
        private final boolean free;

        public Start(ServerPlayer player, String bodyId, String resource, long amount, boolean free) {
            super(player, bodyId);
            this.resource = resource;
            this.amount = amount;
            this.free = free;
        }

        public String resource() { return resource; }
        public long amount() { return amount; }
        public boolean free() { return free; }
    }

    /** A trip that reached its destination. */
    public static final class Arrive extends CosmosFastTravelEvent {
        private final String resource;
        private final long amount;

        public Arrive(ServerPlayer player, String bodyId, String resource, long amount) {
            super(player, bodyId);
            this.resource = resource;
            this.amount = amount;
        }

        public String resource() { return resource; }
        public long amount() { return amount; }
    }

    /** A trip that was cancelled. */
    public static final class Cancel extends CosmosFastTravelEvent {
        private final String reason;
        private final boolean refunded;

        public Cancel(ServerPlayer player, String bodyId, String reason, boolean refunded) {
            super(player, bodyId);
            this.reason = reason;
            this.refunded = refunded;
        }

        public String reason() { return reason; }
        public boolean refunded() { return refunded; }
    }

    /** A destination about to be unlocked. Cancel to veto it; the source names who unlocks. */
    @Cancelable
    public static final class Unlock extends CosmosFastTravelEvent {
        private final String source;

        public Unlock(ServerPlayer player, String bodyId, String source) {
            super(player, bodyId);
            this.source = source;
        }

        public String source() { return source; }
    }
}
