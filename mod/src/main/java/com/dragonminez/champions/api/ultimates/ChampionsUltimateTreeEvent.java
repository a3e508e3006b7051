/*
 * Carries the player and the ultimate id of an Ultimate Tree change as a Forge event; the two
 * final subclasses add what an unlock cost, its tier and its source, or what a lock refunded and
 * its source. Each value is set once in a constructor and only read afterwards.
 */
package com.dragonminez.champions.api.ultimates;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Base of the Ultimate Tree events: the player and the ultimate involved.
 */
public abstract class ChampionsUltimateTreeEvent extends Event {
    private final ServerPlayer player;
    private final String ultimateId;

    protected ChampionsUltimateTreeEvent(ServerPlayer player, String ultimateId) {
        this.player = player;
        this.ultimateId = ultimateId;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /**
     * Gives an empty name instead of null when the event was built without a player.
     */
    public String getPlayerName() {
        return player == null ? "" : player.m_36316_().getName();
    }

    /**
     * Unlike the name, this stays null when there is no player, so check it before use.
     */
    public UUID getPlayerUuid() {
        return player == null ? null : player.m_20148_();
    }

    /** The ultimate involved. */
    public String getUltimateId() {
        return ultimateId;
    }

    // -------------------------------------------------------------------------
    //  Purchases
    // -------------------------------------------------------------------------

    /** An ultimate was unlocked. */
    public static final class Unlocked extends ChampionsUltimateTreeEvent {
        private final int cost;
        private final int tier;
        private final String source;

        /**
         * Stores cost, tier and source exactly as passed; nothing here checks their range.
         */
        public Unlocked(ServerPlayer player, String ultimateId, int cost, int tier, String source) {
            super(player, ultimateId);
            this.cost = cost;
            this.tier = tier;
            this.source = source;
        }

        /** The points it cost. */
        public int getCost() {
            return cost;
        }

        /** The tier of the ultimate. */
        public int getTier() {
            return tier;
        }

        public String getSource() {
            return source;
        }
    }

    /** An ultimate was locked again. */
    public static final class Locked extends ChampionsUltimateTreeEvent {
        private final int refunded;
        private final String source;

        /**
         * The refunded amount is kept as passed, so it can be zero when nothing came back.
         */
        public Locked(ServerPlayer player, String ultimateId, int refunded, String source) {
            super(player, ultimateId);
            this.refunded = refunded;
            this.source = source;
        }

        /** The points refunded. */
        public int getRefunded() {
            return refunded;
        }

        public String getSource() {
            return source;
        }
    }
}
