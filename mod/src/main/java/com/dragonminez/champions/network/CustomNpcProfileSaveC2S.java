/*
 * Handles a client request to save the editor's legacy profile for an entity. Like the
 * exact-update packet, it must first pass CustomNpcEditorRequestGuard. It then applies the same
 * permission, UUID, distance and size checks, plus validateLegacyProfile. A passing request is
 * loaded into a profile from a tag derived from data, optionally merged with saga techniques, and
 * saved through ChampionsHybridNpcService. It is answered with a PROFILE_SAVE result carrying the
 * entity's stored profile. A request that fails a check gets target_missing with an empty tag.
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

public record CustomNpcProfileSaveC2S(UUID sessionId, UUID requestId, int entityId, UUID entityUuid,
                                      CompoundTag data) {

    public CustomNpcProfileSaveC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130259_(), buffer.m_130259_(), buffer.m_130242_(), buffer.m_130259_(), buffer.m_130260_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(sessionId);
        buffer.m_130077_(requestId);
        buffer.m_130130_(entityId);
        buffer.m_130077_(entityUuid);
        buffer.m_130079_(data);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender yields a null player id, which the guard rejects, so no reply is sent
            // in that case.
            long serverTick = player == null
                    ? 0L
                    : player.m_284548_().m_7654_().m_129921_();
            if (!CustomNpcEditorRequestGuard.accept(
                    player == null ? null : player.m_20148_(),
                    sessionId, requestId, entityId, entityUuid, serverTick
            )) {
                return;
            }
            Entity target = player == null ? null : ChampionsHybridNpcService.byId(player, entityId);
            boolean accepted = false;
            // This is the only value the failure reply below can carry, since reason is reassigned
            // only inside the success branch.
            String reason = "gui.dragonminez.customnpc.result.target_missing";
            // If any condition fails, the target_missing reply below is sent, even when the entity
            // exists and only validation failed.
            if (player != null && player.m_20310_(2)
                    && target instanceof LivingEntity living
                    && target.m_20148_().equals(entityUuid)
                    && !(player.m_20270_(target) > 32.0)
                    && data != null
                    && data.m_263179_() <= 65_536
                    && ChampionsNpcExactProfileData.validateLegacyProfile(data)) {

                CompoundTag legacyData = data.m_6426_();
                legacyData.m_128473_("Exact");
                ChampionsHybridNpcProfile requested =
                        ChampionsHybridNpcProfile.load(legacyData, living);
                ChampionsHybridNpcProfile saved = requested;
                // When the ImportSagaTechniques flag is set, the requested profile is passed
                // through withSagaTechniques before saving.
                if (data.m_128471_("ImportSagaTechniques")) {
                    saved = ChampionsHybridNpcService.withSagaTechniques(target, requested);
                    // A null merge result aborts with import.unavailable and an empty tag, and
                    // nothing is saved.
                    if (saved == null) {
                        NetworkHandler.sendToPlayer(new CustomNpcProfileResultS2C(
                                sessionId,
                                requestId,
                                entityId,
                                entityUuid,
                                CustomNpcEditorOperation.PROFILE_SAVE,
                                false,
                                "gui.dragonminez.customnpc.import.unavailable",
                                new CompoundTag()
                        ), player);
                        return;
                    }
                }
                // The save result decides only the message; the reply is sent either way.
                accepted = ChampionsHybridNpcService.save(target, saved);
                reason = accepted
                        ? "gui.dragonminez.customnpc.result.saved"
                        : "gui.dragonminez.customnpc.result.save_failed";
                // The profile is read back from the service after saving, so the client receives
                // what is stored rather than what it sent.
                CompoundTag authoritative = ChampionsNpcExactProfileData.attach(
                        ChampionsHybridNpcService.profile(target).save(), living
                );
                NetworkHandler.sendToPlayer(new CustomNpcProfileResultS2C(
                        sessionId, requestId, entityId, entityUuid,
                        CustomNpcEditorOperation.PROFILE_SAVE,
                        accepted, reason, authoritative
                ), player);
                return;
            }
            // Reached only when a check failed, so the reply has accepted false, the default
            // reason and an empty tag.
            if (player != null) {
                NetworkHandler.sendToPlayer(new CustomNpcProfileResultS2C(
                        sessionId, requestId, entityId, entityUuid,
                        CustomNpcEditorOperation.PROFILE_SAVE,
                        false, reason, new CompoundTag()
                ), player);
            }
        });
        context.setPacketHandled(true);
    }
}
