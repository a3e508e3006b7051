/*
 * Each client tick, tique adds fractional spawn credit for two particle kinds, scaled by the scene
 * rules' density and the game's particle option, then spends whole units of credit by calling
 * nascer. nascer picks a random point in a ring around the player and spawns there only if the
 * spot is loaded, empty air and under open sky. The two accumulators are static state carried from
 * tick to tick, and they reset to zero whenever spawning is switched off or the level or player is
 * missing.
 */
package com.dragonminez.champions.planetabills.cenario.cliente;

import com.dragonminez.champions.planetabills.cenario.CenarioBillsRegras;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Particulas do cenario: polen e brilho nascendo ao redor do jogador. */
@OnlyIn(Dist.CLIENT)
final class CenarioBillsParticulas {

    private CenarioBillsParticulas() {}

    static final float POLEN_S = 6.0f;
    static final float BRILHO_S = 1.0f;
    static final double RAIO_MIN = 3;
    static final double RAIO_MAX = 20;
    static final double ALTURA = 8;

    private static float accPolen;
    private static float accBrilho;

    /** Fator da opcao de particulas do jogo (ALL/DECREASED/MINIMAL). */
    static float ajusteJogo(Minecraft mc) {
        // MINIMAL maps to 0, which makes dens zero, so tique returns before spawning anything.
        return switch (mc.f_91066_.m_231929_().m_231551_()) {
            case ALL -> 1f;
            case DECREASED -> 0.5f;
            case MINIMAL -> 0f;
        };
    }

    /** Chamado a cada tique do cliente; {@code noil} diz se as particulas devem nascer. */
    static void tique(Minecraft mc, boolean noil, CenarioBillsRegras regras) {
        // Clearing the credit here keeps a stored fraction from firing a spawn on the first tick
        // after spawning turns back on.
        if (!noil || mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) {
            accPolen = 0;
            accBrilho = 0;
            return;
        }

        float dens = regras.particulasDensidade * ajusteJogo(mc);
        // The negated comparison also rejects NaN and negative densities; the accumulators keep
        // their values in this case.
        if (!(dens > 0f)) return;

        // With dens 1, pollen gains 0.3 per tick and spawns about three times every ten ticks,
        // while glow gains 0.05 and spawns once every twenty ticks.
        accPolen += 0.3f * dens;
        accBrilho += 0.05f * dens;

        ClientLevel level = mc.f_91073_;
        RandomSource rnd = level.f_46441_;
        double px = mc.f_91074_.m_20185_();
        double py = mc.f_91074_.m_20186_();
        double pz = mc.f_91074_.m_20189_();

        // No maximo 8 de polen e 4 de brilho por tique.
        int i = 0;
        // Credit is spent even when nascer rejects the spot, so blocked spots thin out the
        // particles instead of being retried.
        while (accPolen >= 1f && i++ < 8) { accPolen -= 1f; nascer(level, rnd, px, py, pz,
                ParticleTypes.f_175833_, 0.0, -0.01, 0.0); }
        i = 0;
        while (accBrilho >= 1f && i++ < 4) { accBrilho -= 1f; nascer(level, rnd, px, py, pz,
                ParticleTypes.f_123810_, (rnd.m_188500_() - 0.5) * 0.004, 0.002, (rnd.m_188500_() - 0.5) * 0.004); }
        // With dens 40, pollen gains 12, spends 8 and keeps 4, which is cut to 1 here, so leftover
        // credit never builds into later bursts.
        accPolen = Math.min(accPolen, 1f);
        accBrilho = Math.min(accBrilho, 1f);
    }

    /**
     * One mutable position is reused by every nascer call instead of a new one per spawn.
     */
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    /** Nasce uma particula num ponto aleatorio do anel ao redor, so em ar carregado e a ceu aberto. */
    private static void nascer(ClientLevel level, RandomSource rnd, double px, double py, double pz,
                               ParticleOptions particula,
                               double vx, double vy, double vz) {
        double ang = rnd.m_188500_() * Math.PI * 2.0;
        // The radius is uniform between 3 and 20 rather than uniform over the ring's area, so
        // spawns fall more densely near the inner edge.
        double dist = RAIO_MIN + rnd.m_188500_() * (RAIO_MAX - RAIO_MIN);
        double x = px + Math.cos(ang) * dist;
        double z = pz + Math.sin(ang) * dist;
        double y = py + rnd.m_188500_() * ALTURA;
        POS.m_122169_(x, y, z);
        if (level.m_46749_(POS)
                && level.m_8055_(POS).m_60795_()
                && level.m_45527_(POS)) {
            level.m_7106_(particula, x, y, z, vx, vy, vz);
        }
    }
}
