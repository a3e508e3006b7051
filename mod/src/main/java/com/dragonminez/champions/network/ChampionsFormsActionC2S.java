/*
 * Lets an admin client request the forms catalog or change a form in ChampionsFormsRegistry. The
 * compact constructor defaults a null action and null strings and rejects oversized or negative
 * input, so client construction and decoding enforce the same limits. On the server, handle runs
 * as queued work and drops requests from senders without ADMIN permission. It answers
 * REQUEST_CATALOG with catalog chunks. For other actions it replies to the sender with a
 * ChampionsFormsResultS2C and, on success, pushes fresh catalog chunks to ADMIN-permission
 * players.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.forms.ChampionsFormsRegistry;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.server.commands.DMZPermissions;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Admin-only client action on the Champions forms registry. */
public record ChampionsFormsActionC2S(
        Action action,
        String path,
        String json,
        long expectedRevision,
        long requestId
) {
    /**
     * These limits are used in the constructor checks and as the string bounds passed in encode
     * and decode.
     */
    private static final int MAX_PATH = 256;
    private static final int MAX_DOCUMENT = 1_000_000;

    public enum Action {
        REQUEST_CATALOG,
        PUBLISH,
        ARCHIVE,
        REVERT,
        UNARCHIVE
    }

    /**
     * Because these checks throw, an oversized path or document, or a negative number, fails at
     * client construction and again during decode.
     */
    public ChampionsFormsActionC2S {
        action = action == null ? Action.REQUEST_CATALOG : action;
        path = path == null ? "" : path;
        json = json == null ? "" : json;
        if (path.length() > MAX_PATH) {
            throw new IllegalArgumentException("form action path is too long");
        }
        if (json.length() > MAX_DOCUMENT) {
            throw new IllegalArgumentException("form action document is too large");
        }
        if (expectedRevision < 0L || requestId < 0L) {
            throw new IllegalArgumentException("form action numbers cannot be negative");
        }
    }

    /**
     * This constructor sends requestId 0.
     */
    public ChampionsFormsActionC2S(Action action, String path, String json, long expectedRevision) {
        this(action, path, json, expectedRevision, 0L);
    }

    public ChampionsFormsActionC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130066_(Action.class),
                buffer.m_130136_(MAX_PATH),
                buffer.m_130136_(MAX_DOCUMENT),
                buffer.m_130258_(),
                buffer.m_130258_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130068_(action);
        buffer.m_130072_(path, MAX_PATH);
        buffer.m_130072_(json, MAX_DOCUMENT);
        buffer.m_130103_(expectedRevision);
        buffer.m_130103_(requestId);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // Permission is checked inside the queued work before any registry access. A missing
            // sender or a non-admin gets no reply at all.
            if (sender == null || !DMZPermissions.hasPermission(sender, DMZPermissions.ADMIN)) {
                return;
            }

            Action normalizedAction = action == null ? Action.REQUEST_CATALOG : action;
            if (normalizedAction == Action.REQUEST_CATALOG) {
                // A catalog that cannot be chunked (IllegalArgumentException) is answered with a
                // failed result that carries the exception message and the current catalog
                // revision.
                try {
                    for (ChampionsFormsCatalogS2C packet : ChampionsFormsCatalogS2C.fromRegistryChunks(true, requestId)) {
                        NetworkHandler.sendToPlayer(packet, sender);
                    }
                } catch (IllegalArgumentException exception) {
                    NetworkHandler.sendToPlayer(new ChampionsFormsResultS2C(
                            requestId,
                            normalizedAction,
                            path,
                            false,
                            false,
                            exception.getMessage(),
                            ChampionsFormsRegistry.catalogRevision()), sender);
                }
                return;
            }

            // Each mutating action receives expectedRevision; only PUBLISH also gets the sender
            // and the JSON document.
            ChampionsFormsRegistry.PublishResult result = switch (normalizedAction) {
                case PUBLISH -> ChampionsFormsRegistry.publish(sender, path, json, expectedRevision);
                case ARCHIVE -> ChampionsFormsRegistry.archive(path, expectedRevision);
                case REVERT -> ChampionsFormsRegistry.revert(path, expectedRevision);
                case UNARCHIVE -> ChampionsFormsRegistry.unarchive(path, expectedRevision);
                // REQUEST_CATALOG returned above and is not listed, so the switch expression needs
                // this default to cover it.
                default -> ChampionsFormsRegistry.PublishResult.failure("unsupported form action");
            };
            // The sender always gets a result that echoes requestId, action and path, whether the
            // action succeeded, conflicted or failed.
            NetworkHandler.sendToPlayer(new ChampionsFormsResultS2C(
                    requestId,
                    normalizedAction,
                    path,
                    result.success(),
                    result.conflict(),
                    result.error(),
                    result.revision()), sender);
            // Only a successful change is broadcast, and those chunks are built with false and no
            // requestId, unlike the catalog reply above.
            if (result.success()) {
                try {
                    for (ChampionsFormsCatalogS2C packet : ChampionsFormsCatalogS2C.fromRegistryChunks(false)) {
                        // Each chunk goes to every ADMIN-permission player in the collection
                        // reached through the sender.
                        for (ServerPlayer target : sender.f_8924_.m_6846_().m_11314_()) {
                            if (DMZPermissions.hasPermission(target, DMZPermissions.ADMIN)) {
                                NetworkHandler.sendToPlayer(packet, target);
                            }
                        }
                    }
                } catch (IllegalArgumentException exception) {
                    // If the updated catalog cannot be chunked, the sender gets a second, failed
                    // result after the success result already sent.
                    NetworkHandler.sendToPlayer(new ChampionsFormsResultS2C(
                            requestId,
                            normalizedAction,
                            path,
                            false,
                            false,
                            exception.getMessage(),
                            ChampionsFormsRegistry.catalogRevision()), sender);
                }
            }
        });
        // The packet is marked handled at once; the queued work runs later.
        context.setPacketHandled(true);
    }
}
