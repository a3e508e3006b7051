/*
 * Handles a client's request to open the NPC editor for one entity. On the server thread it checks
 * permission level 2 and integration availability. It then checks that the entity id resolves to
 * the given UUID within a distance of 32, and finds the entity's profile or builds a default one.
 * On success it registers the session with CustomNpcEditorRequestGuard, which later save and
 * exact-update packets depend on, and sends the profile back in a CustomNpcProfileSyncS2C. Every
 * failure sends the same packet type, but its tag holds only a ChampionsOpenError key.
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

public record CustomNpcProfileRequestC2S(UUID sessionId, int entityId, UUID entityUuid) {

    public CustomNpcProfileRequestC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130259_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(sessionId);
        buffer.m_130130_(entityId);
        buffer.m_130077_(entityUuid);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sender there is no one to reply to, so the request is dropped silently.
            if (player == null) {
                return;
            }
            if (!player.m_20310_(2)) {
                reject(player, "permission");
                return;
            }
            if (!ChampionsHybridNpcService.isIntegrationAvailable()) {
                reject(player, "unavailable");
                return;
            }

            Entity target = ChampionsHybridNpcService.byId(player, entityId);
            // The request is rejected when the id no longer maps to the expected UUID or the
            // entity is more than 32 away.
            if (target == null || !target.m_20148_().equals(entityUuid)
                    || player.m_20270_(target) > 32.0) {
                reject(player, "target");
                return;
            }

            ChampionsHybridNpcProfile profile = ChampionsHybridNpcService.profile(target);
            // A living target with no stored profile gets defaults, so the editor can still open
            // on it. A non-living target without a profile falls through to the unavailable reply.
            if (profile == null && target instanceof LivingEntity living) {
                profile = ChampionsHybridNpcProfile.defaults(living);
            }
            if (profile != null) {
                long serverTick = player.m_284548_().m_7654_().m_129921_();
                // Registering before sending opens the session window that CustomNpcProfileSaveC2S
                // and CustomNpcExactUpdateC2S require for this session and entity. A failed open
                // never registers, so later requests for that session are ignored.
                CustomNpcEditorRequestGuard.register(
                        player.m_20148_(), sessionId, entityId, entityUuid, serverTick
                );
                CompoundTag data = profile.save();
                if (target instanceof LivingEntity living) {
                    data = ChampionsNpcExactProfileData.attach(data, living);
                }
                NetworkHandler.sendToPlayer(
                        new CustomNpcProfileSyncS2C(sessionId, entityId, entityUuid, data),
                        player
                );
            } else {
                reject(player, "unavailable");
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Error replies reuse the sync packet, and the reason is appended to a fixed key prefix:
     * "target" gives gui.dragonminez.customnpc.open.target.
     */
    private void reject(ServerPlayer player, String reason) {
        CompoundTag error = new CompoundTag();
        error.m_128359_("ChampionsOpenError", "gui.dragonminez.customnpc.open." + reason);
        NetworkHandler.sendToPlayer(
                new CustomNpcProfileSyncS2C(sessionId, entityId, entityUuid, error),
                player
        );
    }
}
