/*
 * Lets ChampionsSpaceLighting adjust light only for Champions NPCs. These are fighter entities,
 * ids with a matching ChampionsNpcClientState view, or models the presentation bridge manages. All
 * other entities keep their original light value.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.npc.ChampionsNpcFighterEntity;
import com.dragonminez.client.render.ChampionsSpaceLighting;

import net.minecraft.world.entity.Entity;

public final class ChampionsNpcLighting {
    private ChampionsNpcLighting() {
    }

    public static int packedLight(Entity entity, int original) {
        return isChampionsNpc(entity) ? ChampionsSpaceLighting.packedLight(entity, original) : original;
    }

    public static boolean isChampionsNpc(Entity entity) {
        return entity instanceof ChampionsNpcFighterEntity
                || entity != null && (ChampionsNpcClientState.isKnown(entity.m_19879_())
                || ChampionsCustomNpcPresentationBridge.isManagedModel(entity));
    }
}
