/*
 * Client viewport handlers that apply the live event's camera effects. ComputeCameraAngles gets
 * rotation offsets plus shake, and ComputeFov gets a zoom punch. Both handlers read the current
 * sample from EvCliente and share one EvFx.Pos per frame, cached by pos and keyed on
 * EvVisual.quadro, along with a shake scale from EvCameraRegras. pulsoDoCompasso adds a bar-synced
 * FOV pulse, but only inside drop sections. Both handlers run at LOWEST priority and swallow
 * runtime exceptions, so a failing effect leaves the camera unchanged.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvCameraRegras;
import com.dragonminez.champions.eventoaovivo.comum.EvFx;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;

import java.util.Arrays;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvCameraFx {

    private EvCameraFx() {}

    /**
     * Starting with pos null forces a computation on the first call, whatever the frame counter
     * holds.
     */
    private static long quadroPos = -1L;
    private static EvFx.Pos pos;
    /**
     * This scale is refreshed together with pos and multiplies the shake amplitude in angulos.
     */
    private static double tremorK = 1.0;

    /** Computes the camera effects once per frame and reuses them for the other events of the same frame. */
    static EvFx.Pos pos(EvMotor.Amostra amostra, float pt) {
        if (quadroPos == EvVisual.quadro && pos != null) return pos;
        quadroPos = EvVisual.quadro;
        EvRoteiro roteiro = EvCliente.roteiro();
        pos = EvFx.pos(roteiro, amostra, EvVisual.ctx(amostra, pt));
        tremorK = EvCameraRegras.calma(roteiro, amostra).tremor();
        return pos;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void angulos(ViewportEvent.ComputeCameraAngles e) {
        try {
            EvMotor.Amostra amostra = EvCliente.amostra();
            if (amostra == null) return;

            EvFx.Pos posicao = pos(amostra, (float) e.getPartialTick());
            double tr = posicao.tremor * tremorK;
            double t = amostra.t;

            float yaw = e.getYaw();
            float pitch = e.getPitch();
            float roll = e.getRoll();

            yaw -= (float) posicao.giroY;
            pitch -= (float) posicao.giroX;
            roll += (float) posicao.rolo;

            if (tr > 0.0) {
                // Two sines at different frequencies keep the shake from looking periodic. For
                // example, tr = 1 swings roll by up to ±1.2 and pitch by up to ±0.8.
                roll += (float) (tr * 1.2 * Math.sin(t * 53.0));
                pitch -= (float) (tr * 0.8 * Math.sin(t * 41.0));
            }

            double[] im = EvImpacto.tremor(amostra);
            if (im != null) {
                pitch += (float) im[0];
                roll += (float) im[1];
            }

            // Only values that actually changed are written back.
            if (yaw != e.getYaw()) e.setYaw(yaw);
            if (pitch != e.getPitch()) e.setPitch(pitch);
            if (roll != e.getRoll()) e.setRoll(roll);
        } catch (RuntimeException ignorado) {
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fov(ViewportEvent.ComputeFov e) {
        try {
            EvMotor.Amostra amostra = EvCliente.amostra();
            // Only a FOV computed from the configured setting is adjusted.
            if (amostra == null || !e.usedConfiguredFov()) return;
            EvFx.Pos posicao = pos(amostra, (float) e.getPartialTick());

            double soco = posicao.soco + pulsoDoCompasso(amostra) - EvImpacto.chute(amostra);
            // A positive soco narrows the view, with a floor of 10. For example, a FOV of 70 with
            // soco 3.2 becomes 66.8.
            if (soco != 0.0) e.setFOV(Math.max(10.0, e.getFOV() - soco));
        } catch (RuntimeException ignorado) {
        }
    }

    /**
     * These section names are tested in order, and the first one whose range contains t supplies
     * the drop start.
     */
    static final String[] DROPS = {"drop1", "drop2", "drop3", "dropfinal"};

    static double pulsoDoCompasso(EvMotor.Amostra amostra) {
        // The pulse is 0 when the camera is inactive, when visuals are reduced, when there is no
        // beat, or when the beat mode is "JOGO".
        if (!EvCamera.ativa() || EvVisual.reduzido()
                || amostra.beat == null || "JOGO".equals(amostra.beat.modo())) return 0.0;
        EvRoteiro roteiro = EvCliente.roteiro();
        if (roteiro == null || roteiro.compassos.length == 0) return 0.0;

        double t = amostra.t, ini = Double.NaN;
        for (String secao : DROPS) {
            double i = roteiro.secaoDe(secao), f = roteiro.secaoAte(secao);
            // Each range is half-open: it includes secaoDe and excludes secaoAte.
            if (t >= i && t < f) {
                ini = i;
                break;
            }
        }
        if (Double.isNaN(ini)) return 0.0;

        int i = Arrays.binarySearch(roteiro.compassos, t);
        // For a missing key, binarySearch returns -(insertion point) - 1, so -i - 2 is the last
        // bar at or before t. For example, with bars {0, 2, 4} and t = 3 the search returns -3,
        // giving i = 1, the bar at 2.
        if (i < 0) i = -i - 2;
        // When t lies before the first bar, i becomes -1 and there is no pulse.
        if (i < 0) return 0.0;
        double dt = t - roteiro.compassos[i];
        // The pulse lasts only for the first half second after a bar.
        if (dt < 0.0 || dt > 0.5) return 0.0;

        // every fourth bar counted from the start of the drop gets the stronger pulse
        int j0 = Arrays.binarySearch(roteiro.compassos, ini - 0.01);
        // Searching 0.01 before ini makes a bar exactly at the drop start count as its first bar.
        // For example, with bars {0, 2, 4, 6} and ini = 4, j0 = 2, so the bar at 4 gets 2.2 and
        // the bar at 6 gets 1.2.
        if (j0 < 0) j0 = -j0 - 1;
        double forte = Math.floorMod(i - j0, 4) == 0 ? 2.2 : 1.2;

        // This is an exponential decay with a 0.15 s time constant. For example, at dt = 0.15 a
        // strong pulse gives 2.2 × e^-1 ≈ 0.81.
        return forte * Math.exp(-dt / 0.15);
    }

    static double aberracaoK(EvMotor.Amostra amostra) {
        try {
            return EvCameraRegras.calma(EvCliente.roteiro(), amostra).aberracao();
        } catch (RuntimeException e) {
            // 1.0 is the fallback scale whenever the rule lookup throws.
            return 1.0;
        }
    }
}
