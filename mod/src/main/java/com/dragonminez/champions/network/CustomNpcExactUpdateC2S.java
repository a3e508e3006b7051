/*
 * Carries a client editor request to change an entity's exact values and handles it on the server
 * thread. The handler first passes the player, session and request ids through
 * CustomNpcEditorRequestGuard. Only a request for a registered session and entity, and only once
 * per request id, goes further; anything else is dropped with no reply. It then checks permission
 * level 2, the entity's UUID, a distance of 32 and the tag's size, and runs the chosen operation.
 * Every request the guard accepts is answered with a CustomNpcProfileResultS2C carrying the
 * entity's current stored profile.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.npc.ChampionsHybridNpcProfile;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.champions.npc.ChampionsNpcExactProfileData;
import com.dragonminez.common.network.NetworkHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

public record CustomNpcExactUpdateC2S(
        UUID sessionId,
        UUID requestId,
        int entityId,
        UUID entityUuid,
        CustomNpcEditorOperation operation,
        CompoundTag exactData
) {

    /**
     * Reads the fields in exactly the order encode writes them, so the two must change together.
     */
    public CustomNpcExactUpdateC2S(FriendlyByteBuf buffer) {
        this(
                buffer.m_130259_(),
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.m_130066_(CustomNpcEditorOperation.class),
                buffer.m_130260_()
        );
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(sessionId);
        buffer.m_130077_(requestId);
        buffer.m_130130_(entityId);
        buffer.m_130077_(entityUuid);
        buffer.m_130068_(operation);
        buffer.m_130079_(exactData);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sender the tick is 0, but the guard rejects anyway because the player id is
            // then null.
            long serverTick = player == null
                    ? 0L
                    : player.m_284548_().m_7654_().m_129921_();
            // The guard runs before every other check, so a request that later fails on permission
            // or distance has still used up its request id.
            if (!CustomNpcEditorRequestGuard.accept(
                    player == null ? null : player.m_20148_(),
                    sessionId, requestId, entityId, entityUuid, serverTick
            )) {
                return;
            }

            Entity target = player == null ? null : ChampionsHybridNpcService.byId(player, entityId);
            boolean accepted = false;
            // This default message is reported whenever any condition below fails, whatever the
            // real cause.
            String message = "gui.dragonminez.customnpc.result.target_missing";

            // All conditions must hold. If the id resolves to an entity whose UUID differs from
            // entityUuid, the target counts as missing. The distance threshold compared here is
            // 32.0 * 32.0 = 1024, and the tag measure is capped at 65,536.
            if (player != null
                    && player.m_20310_(2)
                    && target instanceof LivingEntity living
                    && target.m_20148_().equals(entityUuid)
                    && player.m_20280_(target) <= 32.0 * 32.0
                    && exactData != null
                    && exactData.m_263179_() <= 65_536) {
                // Each operation returns its own success flag, and the saved versus invalid_exact
                // message reflects only that boolean.
                accepted = switch (operation) {
                    case EXACT_SAVE -> ChampionsNpcExactProfileData.applyExact(living, exactData);
                    case EXACT_CLEAR -> ChampionsNpcExactProfileData.clearOverrides(living);
                    case EXACT_IMPORT_NATIVE -> ChampionsHybridNpcService.importNativeExactValues(living);
                    case EXACT_FULL_HEAL -> ChampionsNpcExactProfileData.fullHeal(living);
                    // Any operation outside these four, such as PROFILE_SAVE, yields false and
                    // therefore the invalid_exact message.
                    default -> false;
                };
                message = accepted
                        ? "gui.dragonminez.customnpc.result.saved"
                        : "gui.dragonminez.customnpc.result.invalid_exact";
            }

            // The reply tag starts empty. It stays empty when the target is not living or has no
            // profile. It is built after the operation, so it reflects any change just made, and
            // it is sent on failure as well.
            CompoundTag authoritative = new CompoundTag();
            if (target instanceof LivingEntity living) {
                ChampionsHybridNpcProfile profile = ChampionsHybridNpcService.profile(target);
                if (profile != null) {
                    authoritative = ChampionsNpcExactProfileData.attach(profile.save(), living);
                }
            }

            if (player != null) {
                NetworkHandler.sendToPlayer(new CustomNpcProfileResultS2C(
                        sessionId, requestId, entityId, entityUuid, operation,
                        accepted, message, authoritative
                ), player);
            }
        });
        // The packet is marked handled at once, while the queued work runs later on the main
        // thread.
        context.setPacketHandled(true);
    }
}
