/*
 * Carries a combat action request from client to server with a target entity id and a sequence
 * number. On the server, handle resolves the acting player through FusionControls, by the movement
 * or combat route depending on the action, then either sends GET_UP to HitReactions or filters the
 * action against downed and grounded state before passing the whole message to
 * ChampionsCombatService. Action ordinals are the wire format, so reordering or inserting
 * constants changes which action a given byte decodes to.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fusion.FusionControls;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ChampionsCombatActionC2S(Action action, int targetEntityId, int sequence) {
    public enum Action {
        FLOW_START,
        FLOW_PULSE,
        GRAB_ATTEMPT,
        GRAB_STRIKE,
        GRAB_BREAKOUT,
        THROW_START,
        THROW_RELEASE,
        CLASH_PULSE,
        PURSUIT,
        AIR_RECOVERY,
        BLOCK_RELEASE,
        COMBAT_BURST,
        GRAB_ESCAPE_KEY,
        PURSUIT_RUSH,
        PURSUIT_VANISH,
        DEFENSIVE_VANISH,
        FLOW_RHYTHM,
        FLOW_FINISHER,
        GET_UP;

        /**
         * Maps a wire byte back to a constant; any id outside 0..18 yields null, which is how the
         * 255 written for a null action comes back as null.
         */
        static Action byId(int id) {
            Action[] values = values();
            return id >= 0 && id < values.length ? values[id] : null;
        }

        /** Offensive actions refused while the player is downed. */
        public boolean blockedWhileDowned() {
            return switch (this) {
                case FLOW_START,
                        FLOW_PULSE,
                        FLOW_RHYTHM,
                        FLOW_FINISHER,
                        GRAB_ATTEMPT,
                        GRAB_STRIKE,
                        THROW_START,
                        THROW_RELEASE,
                        CLASH_PULSE,
                        PURSUIT,
                        PURSUIT_RUSH,
                        PURSUIT_VANISH -> true;
                default -> false;
            };
        }

        /**
         * Grounded is checked first and overrides downed: while grounded only AIR_RECOVERY,
         * BLOCK_RELEASE and GET_UP pass. Otherwise an action is refused only when downed and
         * listed as offensive, so DEFENSIVE_VANISH passes while downed in the air but is refused
         * when grounded.
         */
        public boolean blockedByDownedState(boolean downed, boolean grounded) {
            if (grounded) {
                return this != AIR_RECOVERY && this != BLOCK_RELEASE && this != GET_UP;
            }
            return downed && blockedWhileDowned();
        }
    }

    public ChampionsCombatActionC2S(FriendlyByteBuf buffer) {
        // The action byte is read unsigned (0–255), so no negative id reaches byId; values beyond
        // the last ordinal become null.
        this(Action.byId(buffer.readUnsignedByte()), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void encode(ChampionsCombatActionC2S message, FriendlyByteBuf buffer) {
        // 255 marks a null action because it lies beyond every ordinal.
        buffer.writeByte(message.action == null ? 255 : message.action.ordinal());
        buffer.m_130130_(message.targetEntityId);
        // Negative sequence numbers are sent as 0.
        buffer.m_130130_(Math.max(0, message.sequence));
    }

    public static void handle(ChampionsCombatActionC2S message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // Movement actions go through the movement lock, everything else through the combat lock.
            boolean movement = message.action == Action.DEFENSIVE_VANISH
                    || message.action == Action.AIR_RECOVERY
                    || message.action == Action.GRAB_ESCAPE_KEY
                    || message.action == Action.GET_UP;
            // Either lookup may return null; each later step checks for that and then does
            // nothing.
            ServerPlayer player = movement
                    ? FusionControls.movement(context.getSender())
                    : FusionControls.combat(context.getSender());
            // GET_UP is handled directly and skips the generic combat dispatch.
            if (message.action == Action.GET_UP) {
                if (player != null) {
                    HitReactions.getUpRequested(player);
                }
                return;
            }
            // Evaluated only with a player and a non-null action; a null action is not blocked
            // here and still reaches ChampionsCombatService.handle.
            boolean blockedByDownedState = player != null
                    && message.action != null
                    && message.action.blockedByDownedState(
                    ChampionsCombatEligibility.blocksDownedOffense(player),
                    ChampionsCombatEligibility.blocksGroundedActions(player));
            if (player != null && !blockedByDownedState) {
                ChampionsCombatService.handle(player, message);
            }
        });
        // Marked handled whether or not the queued work ends up acting.
        context.setPacketHandled(true);
    }
}
