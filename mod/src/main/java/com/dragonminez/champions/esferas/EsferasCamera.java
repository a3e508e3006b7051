/*
 * Turns the client camera toward a falling ball during a fall event and briefly narrows the field
 * of view when it lands. olhar is the shared gate. It needs an active fall in the player's
 * dimension, no open screen, the player's m_20159_ check to be false, and the camera option
 * enabled. On the first call of each fall it picks the nearest destination within PERTO. It then
 * returns a smoothed weight, only inside a window from ANTES seconds before to DEPOIS seconds
 * after that destination's landing. novaQueda clears the chosen target so the next fall chooses
 * again.
 */
package com.dragonminez.champions.esferas;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "dragonminez")
public final class EsferasCamera {

    private EsferasCamera() {}


    /**
     * PERTO is a distance in blocks; ANTES and DEPOIS are seconds around the landing time.
     */
    static final double PERTO = 160.0;
    static final double ANTES = 1.6;
    static final double DEPOIS = 0.9;
    // -2: target not chosen yet for the current fall; -1: no target nearby.
    private static int alvo = -2;

    static void novaQueda() { alvo = -2; }

    private static double[] olhar(double t) {
        Minecraft mc = Minecraft.m_91087_();
        EsferasRede.Queda q = EsferasCliente.queda;
        if (q == null || mc.f_91074_ == null || mc.f_91073_ == null
                || mc.f_91080_ != null || mc.f_91074_.m_20159_()
                || !EsferasConfig.cameraQueda()
                || !mc.f_91073_.m_46472_().m_135782_().toString().equals(q.dimensao())) return null;
        double dur = q.duracaoMs() / 1000.0;
        if (alvo == -2) {
            // The choice is made once per fall and then kept, even if the player moves afterwards.
            alvo = -1;
            double melhor = PERTO;
            for (int i = 0; i < q.destinos().size(); i++) {
                double d = mc.f_91074_.m_20182_().m_82554_(Vec3.m_82539_((Vec3i) q.destinos().get(i)));
                if (d < melhor) { melhor = d; alvo = i; }
            }
        }
        if (alvo < 0) return null;
        double tp = EsferasLinhaTempo.pouso(alvo, dur);

        double de = t - (tp - ANTES);
        double ate = (tp + DEPOIS) - t;
        if (de < 0 || ate < 0) return null;
        // The weight ramps up over the first 0.45 s and down over the last 0.55 s, then is
        // smoothstepped. With a landing at 10 s and t = 8.6 s, de is 0.2, so k is 0.444 before
        // smoothing and about 0.42 after.
        double k = Math.min(1.0, Math.min(de / 0.45, ate / 0.55));
        k = k * k * (3 - 2 * k);
        // Returns the weight, the target index stored as a double, and the landing time in
        // seconds.
        return new double[]{ k, alvo, tp };
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void angulos(ViewportEvent.ComputeCameraAngles e) {
        double t = EsferasCliente.tQueda();
        if (t < 0) return;
        double[] o = olhar(t);
        if (o == null) return;
        EsferasRede.Queda q = EsferasCliente.queda;
        int i = (int) o[1];

        double dur = q.duracaoMs() / 1000.0;
        // The camera aims 0.6 above the destination block position.
        Vec3 alvoP = Vec3.m_82539_((Vec3i) q.destinos().get(i)).m_82520_(0, 0.6, 0);
        double u = EsferasLinhaTempo.progresso(i, t, dur);
        // Before launch the camera aims at the starting point; after arrival it aims at the
        // target; in between it follows the flight position at progress u.
        Vec3 ponto = u < 0 ? EsferasMundoFx.racha(q)
                : u >= 1 ? alvoP
                : EsferasMundoFx.noVoo(EsferasMundoFx.racha(q), alvoP, u);

        Vec3 cam = e.getCamera().m_90583_();
        Vec3 d = ponto.m_82546_(cam);
        double h = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // 57.2957... is degrees per radian. Subtracting 90 from atan2(dz, dx) gives the game's yaw
        // convention.
        float yaw = (float) (Mth.m_14136_(d.f_82481_, d.f_82479_) * 57.2957763671875) - 90.0F;
        float pitch = (float) -(Mth.m_14136_(d.f_82480_, h) * 57.2957763671875);
        // Scaling by 0.85 keeps some player control even at full weight. Yaw blends the wrapped
        // difference, so going from 170 to -170 turns 20 degrees rather than 340. Pitch is clamped
        // to ±80.
        float k = (float) (o[0] * 0.85);
        e.setYaw(e.getYaw() + Mth.m_14177_(yaw - e.getYaw()) * k);
        e.setPitch(Mth.m_14179_(k, e.getPitch(), Mth.m_14036_(pitch, -80.0F, 80.0F)));
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        double t = EsferasCliente.tQueda();
        if (t < 0) return;
        double[] o = olhar(t);
        if (o == null) return;
        // For 0.6 s after landing, the FOV dips by up to 7% along a half sine. At dp 0.3 the FOV
        // is multiplied by 0.93.
        double dp = t - o[2];
        if (dp < 0 || dp > 0.6) return;
        e.setFOV(e.getFOV() * (1.0 - 0.07 * Math.sin(Math.PI * dp / 0.6)));
    }
}
