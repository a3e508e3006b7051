/*
 * Lets an editor screen receive the server's answer to an edit request, with its session, request,
 * entity, operation, outcome, message key and data.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.network.CustomNpcEditorOperation;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public interface ChampionsNpcEditorResultHandler {
    void champions$handleResult(UUID sessionId, UUID requestId, int entityId, UUID entityUuid, CustomNpcEditorOperation operation, boolean accepted, String messageKey, CompoundTag data);
}
