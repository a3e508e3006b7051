package com.dragonminez.champions.client.ki;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.combat.ChampionsCinematicCameraPath;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.client.clash.BeamClashCinematicCamera;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Câmera das ultimates de ki: janela de ERUPÇÃO e janela de MORTE, que substituem
 * o plano, o corte, a lente e a rolagem da câmera cinematográfica.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class KiCameras {
    public static final int NENHUMA = 0;
    public static final int ERUPCAO = 1;
    public static final int MORTE = 2;

    private KiCameras() {
    }

    /** A janela ativa; a morte tem precedência sobre a erupção. */
    public static int janela() {
        // Death takes precedence and does not depend on modo().
        if (KiUltimates.morteAtiva()) {
            return MORTE;
        }
        if (KiUltimates.modo() == 1 && KiUltimates.erupcaoAtiva()) {
            return ERUPCAO;
        }
        return NENHUMA;
    }

    /**
     * Posiciona a câmera ao longo da linha mãos&rarr;alvo durante as janelas ativas;
     * fora delas devolve o quadro recebido.
     */
    public static ChampionsCinematicCameraPath.Frame plano(ChampionsCinematicCameraPath.Frame frame, double elapsed,
            float partial) {
        // Called before janela() and the other reads of KiUltimates state below.
        KiUltimates.preparar(partial);
        final int j = janela();
        if (j == NENHUMA) {
            return frame;
        }
        final Entity atacante = ChampionsCinematicClientState.attackerEntity();
        if (atacante == null) {
            return frame;
        }
        // Uses the victim's chest, or the stored victim position when the victim entity is null.
        Vec3 alvo = peito(ChampionsCinematicClientState.victimEntity(), partial);
        if (alvo == null) {
            alvo = ChampionsCinematicClientState.victimPosition();
        }
        final Vec3 maos = ChampionsCinematicClientState.handSocket(atacante, true, partial);
        double dx = alvo.f_82479_ - maos.f_82479_;
        double dy = alvo.f_82480_ - maos.f_82480_;
        double dz = alvo.f_82481_ - maos.f_82481_;
        final double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // If the hands and target coincide there is no direction, so the incoming frame is kept.
        if (dl < 0.0001) {
            return frame;
        }
        dx /= dl;
        dy /= dl;
        dz /= dl;
        // Direção lateral no plano horizontal, perpendicular à linha mãos→alvo.
        double rx = -dz;
        double rz = dx;
        double rl = Math.sqrt(rx * rx + rz * rz);
        if (rl < 0.0001) {
            rx = 1.0;
            rz = 0.0;
            rl = 1.0;
        }
        rx /= rl;
        rz /= rl;
        if (j == ERUPCAO) {
            final KiDados.Ataque a = KiUltimates.ataque();
            final double k = KiUltimates.erupcaoK();
            final double Ro = KiUltimates.estado().v[14] * a.escalaVisual;
            // Rm never drops below 0.455. Ro 1 gives Rm 1.3.
            final double Rm = 1.3 * Math.max(Ro, 0.35);
            final double ap = 1.0 - 0.16 * k;
            // Anchor point 0.8·Rm ahead of the hands along the line.
            final double vx = maos.f_82479_ + dx * 0.8 * Rm;
            final double vy = maos.f_82480_ + dy * 0.8 * Rm;
            final double vz = maos.f_82481_ + dz * 0.8 * Rm;
            // With Rm 1.3 and k 0: fd 5.0, fr 3.65 and fu 0.275. At k 1, fd and fr shrink by 16%.
            final double fd = (2.4 + 2.0 * Rm) * ap;
            final double fr = (1.7 + 1.5 * Rm) * ap;
            final double fu = -0.05 + 0.25 * Rm;
            final Vec3 pos = new Vec3(vx + dx * fd + rx * fr, vy + dy * fd + fu, vz + dz * fd + rz * fr);
            final double gd = 0.7 + 0.7 * Rm;
            final double gr = 0.45 * Rm;
            final Vec3 foco = new Vec3(vx + dx * gd + rx * gr, vy + dy * gd, vz + dz * gd + rz * gr);
            return new ChampionsCinematicCameraPath.Frame(pos, foco);
        }
        final double k = KiUltimates.morteK();
        final double baixo = KiUltimates.mortePlano(0);
        final double dist = KiUltimates.mortePlano(1);
        final double empurra = KiUltimates.mortePlano(2);
        // Pushes in with k. Example: dist 4, empurra 0.5 and k 1 give d 2.
        final double d = dist * (1.0 - empurra * k);
        // Behind the target along the line, 0.55 to the side and lowered by baixo. It looks 0.35
        // above the chest.
        final Vec3 pos = new Vec3(alvo.f_82479_ - dx * d + rx * 0.55, alvo.f_82480_ - dy * d - baixo,
                alvo.f_82481_ - dz * d + rz * 0.55);
        return new ChampionsCinematicCameraPath.Frame(pos, alvo.m_82520_(0.0, 0.35, 0.0));
    }

    /**
     * Identificador de corte: o do mod fora das janelas; dentro delas, um valor próprio
     * por janela (e, na morte, pela primeira entrada de {@code janela} da morte).
     */
    public static int corte(int corteDoMod, double elapsed) {
        final int j = janela();
        if (j == NENHUMA) {
            return corteDoMod;
        }
        // Example: erupção gives 1,010,000; morte with janela[0] 3 gives 1,020,003.
        return 1_000_000 + j * 10_000 + (j == MORTE && KiUltimates.morte() != null
                ? (int) KiUltimates.morte().janela[0] : 0);
    }

    /** FOV das janelas ativas, com o soco de FOV da erupção; fora delas, {@code lenteDoMod}. */
    public static double lente(double lenteDoMod, double tempo) {
        KiUltimates.preparar(Minecraft.m_91087_().m_91296_());
        final int j = janela();
        if (j == NENHUMA) {
            return lenteDoMod;
        }
        // The FOV punch applies only in modo 1, so the death window uses a plain 62.
        final double soco = KiUltimates.modo() == 1 ? KiUltimates.estado().fov : 0.0;
        // Example: soco 0.1 and punchScale 1 in erupção give 55·1.1 = 60.5.
        return (j == ERUPCAO ? 55 : 62) * (1.0 + soco * FightCamera.punchScale());
    }

    /** Rolagem da câmera na janela de morte, apenas enquanto a câmera de clash segura a ultimate. */
    @SubscribeEvent
    public static void angulos(ViewportEvent.ComputeCameraAngles event) {
        if (!BeamClashCinematicCamera.holdsUltimate()) {
            return;
        }
        KiUltimates.preparar((float) event.getPartialTick());
        if (janela() != MORTE) {
            return;
        }
        // The roll grows from 40% to 100% of mortePlano(3) as morteK goes 0→1. It is converted
        // from radians to degrees and subtracted.
        final double rolar = KiUltimates.mortePlano(3)
                * (0.4 + 0.6 * KiUltimates.morteK());
        event.setRoll(event.getRoll() - (float) Math.toDegrees(rolar) * FightCamera.rollScale());
    }

    /** O peito interpolado da entidade, a 64% da altura. */
    private static Vec3 peito(Entity e, float partial) {
        if (e == null) {
            return null;
        }
        // Interpolates between the previous and current positions, then raises by 64% of
        // m_20206_().
        return new Vec3(
                Mth.m_14139_(partial, e.f_19854_, e.m_20185_()),
                Mth.m_14139_(partial, e.f_19855_, e.m_20186_()) + e.m_20206_() * 0.64,
                Mth.m_14139_(partial, e.f_19856_, e.m_20189_()));
    }
}
