package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.NatalCalc;
import com.dragonminez.champions.ambiente.comum.NatalEstado;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/** Client-side night of the event: sky darkness and cloud colour follow the event's
 *  own clock instead of the world time. */
public final class NatalNoite {

    private NatalNoite() {}

    /** When set (not NaN), overrides the night weight returned by k(). */
    public static volatile double auditK = Double.NaN;

    /** Night weight applied to sky/light this frame (1 = full night, 0 = natural). */
    public static double k() {
        // The audit override wins over every other check, including the dimension.
        if (!Double.isNaN(auditK)) return auditK;
        NatalEstado st = NatalCliente.estado();
        if (st == null || NatalQuadro.k <= 0.0005) return 0;
        // Frame data older than one second: no night
        if (System.nanoTime() - NatalQuadro.calculadoNs() > 1_000_000_000L) return 0;
        // Only in the event's dimension
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null
                || !mc.f_91073_.m_46472_().m_135782_().toString().equals(st.dimensao)) return 0;
        // The frame weight is scaled by the event's night curve at the current story second.
        return NatalQuadro.k * st.noiteCurva(NatalCliente.s());
    }

    /** Hide clouds while the event sky covers them and the frame data is fresh. */
    public static boolean esconderNuvens() {
        return NatalQuadro.ativo()
                && NatalQuadro.ceu * NatalQuadro.k > 0.5
                && System.nanoTime() - NatalQuadro.calculadoNs() < 1_000_000_000L;
    }

    /** Day time of the event clock for the current story second. */
    public static double diaNatal() {
        NatalEstado st = NatalCliente.estado();
        double s = NatalCliente.s();
        // Falls back to 13608 when there is no state or the story second is not finite.
        if (st == null || !Double.isFinite(s)) return 13608d;
        double dur = st.duracaoSegundos;
        if (s < dur)
            return NatalEstado.relogioNatal(
                    NatalCalc.nominal(Math.max(0, s), dur));
        // After the event ends, the clock continues from relogioNatal(75) at 20 units per second.
        return NatalEstado.relogioNatal(75) + 20d * (s - dur);
    }

    /** Celestial angle for a day time. */
    public static double tod(double dia) {
        double ct = (dia / 24000.0 - 0.25) % 1.0;        // wrap → fase celeste [0,1)
        // Java % keeps the sign, so negatives are shifted up. dia 0 gives −0.25, which becomes
        // 0.75.
        if (ct < 0) ct += 1.0;
        double smooth = 0.5 - Math.cos(ct * Math.PI) / 2.0;
        // ct 0 gives 0 and ct 0.5 gives (1 + 0.5)/3 = 0.5, so the ends and the midpoint stay
        // fixed.
        return (ct * 2.0 + smooth) / 3.0;                 // (phase*2+smooth)/3
    }

    /** Sky darkness from the event clock, reduced by rain and thunder. */
    public static float skyDarken(ClientLevel level, float pt) {
        double ang = tod(diaNatal()) * Math.PI * 2.0;
        double base = 1.0 - (Math.cos(ang) * 2.0 + 0.2);
        base = 1.0 - NatalCalc.clamp(base, 0.0, 1.0);
        base *= (1.0 - level.m_46722_(pt) * 5.0 / 16.0);   // rainLevel
        base *= (1.0 - level.m_46661_(pt) * 5.0 / 16.0);   // thunderLevel
        // Result lies in 0.2..1.0.
        return (float) (base * 0.8 + 0.2);
    }

    /** Recolors the world's cloud colour from the world's time of day to the event's. */
    public static Vec3 corNuvem(ClientLevel level, float pt, Vec3 cor) {
        double angC = level.m_46942_(pt) * Math.PI * 2.0;
        double fmCeu = NatalCalc.clamp(
                Math.cos(angC) * 2.0 + 0.5, 0.0, 1.0);
        double angN = tod(diaNatal()) * Math.PI * 2.0;
        double fnNatal = NatalCalc.clamp(
                Math.cos(angN) * 2.0 + 0.5, 0.0, 1.0);
        // Divides out the world's daylight factor and applies the event's. The 0.1 and 0.15 floors
        // keep the divisor away from zero. World full day (1) against event night (0) gives rr =
        // 0.1.
        double rr = (fnNatal * 0.9 + 0.1) / (fmCeu * 0.9 + 0.1);
        double bb = (fnNatal * 0.85 + 0.15) / (fmCeu * 0.85 + 0.15);
        // Red and green share one factor, blue uses its own.
        return new Vec3(cor.f_82479_ * rr, cor.f_82480_ * rr, cor.f_82481_ * bb);
    }
}
