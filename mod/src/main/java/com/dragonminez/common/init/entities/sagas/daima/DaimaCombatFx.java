/*
 * Server-side particle effects for Daima saga combat: each method stops unless the entity's level
 * is a ServerLevel, then sends particles there. ImpactBurstVfx is the shared core that KiBurstVfx
 * and SwordSlash call with fixed colour values, scales and durations, while ShockwaveVfx and
 * AfterimageVfx draw their own patterns.
 */
package com.dragonminez.common.init.entities.sagas.daima;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class DaimaCombatFx {
    private DaimaCombatFx() {
    }

    public static void ImpactBurstVfx(LivingEntity self, Vec3 pos, Vec3 direction, float scale,
            int primary, int secondary, boolean sharp, int ticks) {
        if (!(self.m_9236_() instanceof ServerLevel level)) return;
        // Splits primary into three 0–1 channels from bits 16–23, 8–15 and 0–7, so 0xFFD23C gives
        // about (1.0, 0.82, 0.24).
        Vector3f color = new Vector3f(((primary >> 16) & 255) / 255f, ((primary >> 8) & 255) / 255f, (primary & 255) / 255f);
        // Dust size is capped at 4 and the count at 40; with ticks 10 the count is 18, spread
        // scale times 0.12 on each axis.
        level.m_8767_(new DustParticleOptions(color, Math.min(4f, scale)), pos.f_82479_, pos.f_82480_, pos.f_82481_,
                Math.min(40, 8 + ticks), scale * .12, scale * .12, scale * .12, .05);
        // A second burst of 8 particles whose spread follows direction scaled by 0.3.
        level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                8, direction.f_82479_ * .3, direction.f_82480_ * .3, direction.f_82481_ * .3, .1);
    }

    public static void ShockwaveVfx(LivingEntity self, double x, double y, double z, float scale,
            int color, int ticks) {
        if (!(self.m_9236_() instanceof ServerLevel level)) return;
        // 24 points at 15-degree steps (i·π/12) form a full ring of radius scale at height y.
        for (int i = 0; i < 24; i++) {
            double angle = i * Math.PI / 12.0D;
            level.m_8767_(ParticleTypes.f_123796_,
                    x + Math.cos(angle) * scale, y, z + Math.sin(angle) * scale, 1, 0, 0, 0, 0);
        }
    }

    public static void AfterimageVfx(LivingEntity self, int id, int ticks, Vec3[] points,
            float[] yaws, boolean outline) {
        if (!(self.m_9236_() instanceof ServerLevel level)) return;
        // Each point gets 12 particles raised one block above it.
        for (Vec3 p : points)
            level.m_8767_(ParticleTypes.f_123796_, p.f_82479_, p.f_82480_ + 1, p.f_82481_, 12, .3, .6, .3, .02);
    }

    public static void KiBurstVfx(LivingEntity self, int id, boolean large, float size) {
        // Centres the burst at half of m_20206_ above the entity and uses size times 0.2 as scale,
        // so size 10 gives scale 2.
        ImpactBurstVfx(self, self.m_20182_().m_82520_(0, self.m_20206_() * .5, 0), Vec3.f_82478_,
                size * .2f, 0xFFD23C, 0xFF8C1A, false, 10);
    }

    public static void SwordSlash(LivingEntity self, double x, double y, double z,
            float dx, float dy, float dz, float... options) {
        // Fixed scale 2, with the slash vector as the spread direction.
        ImpactBurstVfx(self, new Vec3(x, y, z), new Vec3(dx, dy, dz), 2f, 0xFFD23C, 0xFF8C1A, true, 10);
    }
}
