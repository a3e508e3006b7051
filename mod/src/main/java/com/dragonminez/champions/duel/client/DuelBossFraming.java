/*
 * Adapts an authored cinematic frame for a host whose model is a SagaOzaruEntity by recomputing
 * only k from that model's size. Any other host's frame passes through unchanged.
 */
package com.dragonminez.champions.duel.client;

import com.dragonminez.champions.network.DuelCinematicS2C;
import com.dragonminez.common.init.entities.sagas.SagaOzaruEntity;

import net.minecraft.world.entity.Entity;

final class DuelBossFraming {

    private DuelBossFraming() {}

    static DuelCinematicS2C.Frame frame(DuelCinematicS2C.Frame authored, Entity host) {
        // A null host yields no model, and the authored frame is returned.
        Entity model = host == null ? null : DuelCinematicClient.modelOf(host);
        if (model == null) {
            model = host;
        }
        if (model instanceof SagaOzaruEntity giant) {
            float k = scale(authored.k(), 7.125F, giant.m_6134_());
            return new DuelCinematicS2C.Frame(
                authored.x(), authored.y(), authored.z(), authored.fx(), authored.fz(), k
            );
        }
        return authored;
    }

    /**
     * Example: 7.125 * 2.0 = 14.25, and 14.25 / 1.8 ≈ 7.92; a zero, negative, NaN or infinite
     * product returns fallback.
     */
    static float scale(float fallback, float modelHeight, float renderScale) {
        float height = modelHeight * renderScale;
        return Float.isFinite(height) && height > 0 ? height / 1.8F : fallback;
    }
}
