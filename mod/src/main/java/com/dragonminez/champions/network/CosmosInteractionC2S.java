/*
 * Carries a player's request to act on a cosmic body from client to server: orbit, enter, leave,
 * start destruction or contribute to one. The constructor turns a null id or value into an empty
 * string and cuts them to 128 and 512 chars. encode writes the action ordinal, the id, an optional
 * session UUID, the value and an optional role, each optional field preceded by a presence flag,
 * and the buffer constructor reads them back in that order. handle runs on the server thread and
 * dispatches by action to ChampionsCosmosService.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.api.cosmos.CosmosDestructionContributionEvent;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class CosmosInteractionC2S {
    /**
     * Ordinals go on the wire, so reordering or inserting constants changes the meaning of the
     * numbers both sides exchange.
     */
    public enum Action { ORBIT, ENTER, LEAVE, DESTROY, CONTRIBUTE }

    private final Action action;
    private final String bodyId;
    private final UUID session;
    private final String value;
    private final CosmosDestructionContributionEvent.Role role;

    public CosmosInteractionC2S(Action action, String bodyId) {
        // Travel actions carry no session, value or role.
        this(action, bodyId, null, "", null);
    }

    public CosmosInteractionC2S(Action action, String bodyId, UUID session, String value,
                                CosmosDestructionContributionEvent.Role role) {
        this.action = action;
        // The cut keeps the id within the 128-char bound used by encode; a 200-char id keeps only
        // its first 128 chars.
        this.bodyId = bodyId == null ? "" : bodyId.substring(0, Math.min(128, bodyId.length()));
        this.session = session;
        this.value = value == null ? "" : value.substring(0, Math.min(512, value.length()));
        this.role = role;
    }

    public CosmosInteractionC2S(FriendlyByteBuf buffer) {
        this(readAction(buffer), buffer.m_130136_(128), readUuid(buffer), buffer.m_130136_(512), readRole(buffer));
    }

    public static void encode(CosmosInteractionC2S message, FriendlyByteBuf buffer) {
        // A null action is written as -1, which readAction maps back to null because it lies
        // outside the ordinal range.
        buffer.m_130130_(message.action == null ? -1 : message.action.ordinal());
        buffer.m_130072_(message.bodyId, 128);
        buffer.writeBoolean(message.session != null);
        if (message.session != null) buffer.m_130077_(message.session);
        buffer.m_130072_(message.value, 512);
        buffer.writeBoolean(message.role != null);
        if (message.role != null) buffer.m_130068_(message.role);
    }

    public static void handle(CosmosInteractionC2S message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Messages with no sender, no recognised action or a blank id are dropped without
            // effect.
            if (player == null || message.action == null || message.bodyId.isBlank()) return;
            switch (message.action) {
                case ORBIT -> {
                    // The flag passed to clientTravelAllowed is true for ORBIT and LEAVE and false
                    // for ENTER.
                    if (ChampionsCosmosService.clientTravelAllowed(player, true))
                        ChampionsCosmosService.orbit(player, message.bodyId);
                }
                case ENTER -> {
                    if (ChampionsCosmosService.clientTravelAllowed(player, false))
                        ChampionsCosmosService.enter(player, message.bodyId);
                }
                case LEAVE -> {
                    if (ChampionsCosmosService.clientTravelAllowed(player, true)) ChampionsCosmosService.leave(player);
                }
                case DESTROY -> {
                    // DESTROY and CONTRIBUTE also require player.m_20310_(2) to pass. A value that
                    // does not parse as a BigDecimal, such as "abc", drops the request silently.
                    if (player.m_20310_(2)) parsePower(message.value)
                            .ifPresent(value -> ChampionsCosmosService.startDestruction(player, message.bodyId, value));
                }
                case CONTRIBUTE -> {
                    if (player.m_20310_(2)) parsePower(message.value)
                            .ifPresent(value -> ChampionsCosmosService.contribute(player, message.bodyId,
                                    message.session, value, message.role));
                }
            }
        });
        context.setPacketHandled(true);
    }

    private static Action readAction(FriendlyByteBuf buffer) {
        int ordinal = buffer.m_130242_();
        Action[] values = Action.values();
        // An out-of-range ordinal, such as 9 or -1, yields null, and handle then ignores the
        // message.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    private static UUID readUuid(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.m_130259_() : null;
    }

    private static CosmosDestructionContributionEvent.Role readRole(FriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) return null;
        // Any RuntimeException while reading the role yields null instead of aborting the decode
        // of the whole message.
        try {
            return buffer.m_130066_(CosmosDestructionContributionEvent.Role.class);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static Optional<BigDecimal> parsePower(String raw) {
        // BigDecimal accepts plain and exponent forms such as "1.5E3"; any other text gives an
        // empty Optional.
        try { return Optional.of(new BigDecimal(raw)); }
        catch (RuntimeException ignored) { return Optional.empty(); }
    }
}
