/*
 * Keeps at most one room rift, built from a JSON view and drawn with the event rift's effect
 * without any event behind it. receber rebuilds the rift on each sala_fenda message and removes it
 * on sala_saiu. abertas then restates its animation every frame from the seconds since receipt.
 * The rift is dropped when the player's dimension no longer matches the one given in the view.
 * apagar also releases the shared effect once no event rift remains open.
 */
package com.dragonminez.champions.bosses.cliente.fx.fenda;

import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.fenda.FendaRegras;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.cosmos.fenda.FendaEstado;
import com.dragonminez.champions.cosmos.fenda.FendaFx;

import java.util.List;

import net.minecraft.client.Minecraft;

/** A Fenda da sala: o mesmo Fx do evento, sem evento nenhum. */
final class FendaSalaCliente {

    /**
     * Fixed seed handed to every room rift instance.
     */
    private static final int SEMENTE = 47;

    /**
     * Dimension id from the view; abertas compares it with the current level's dimension.
     */
    private static String dim = "";
    private static long inicioNs;

    private FendaSalaCliente() {}

    static void receber(String json) {
        BossFxVisao visao = BossesRede.ler(json, BossFxVisao.class);
        if (visao == null || visao.fx == null) return;
        if ("sala_saiu".equals(visao.fx)) {
            apagar();
            return;
        }
        if (!"sala_fenda".equals(visao.fx)) return;

        apagar();
        // A missing or unparsable angle in extra falls back to 0 radians.
        double rad = 0.0;
        try {
            rad = Math.toRadians(Float.parseFloat(visao.extra));
        } catch (NumberFormatException | NullPointerException ignorado) {
        }
        // Axis of the rift: a horizontal heading from the angle, tilted slightly downward. An
        // angle of 90 degrees gives roughly (-0.995, -0.0995, 0).
        double[] dir = FendaRegras.norm(FendaRegras.v(-Math.sin(rad), -0.10, Math.cos(rad)));

        double[] side = FendaRegras.norm(FendaRegras.cross(FendaRegras.v(0, 1, 0), dir));
        double[] up = FendaRegras.cross(dir, side);
        double yaw = 0.62;
        // Frame vector rotated 0.62 rad from side toward up around the axis, with roll completing
        // the frame.
        double[] cam = FendaRegras.norm(FendaRegras.add(
                FendaRegras.mul(side, Math.cos(yaw)), FendaRegras.mul(up, Math.sin(yaw))));
        double[] roll = FendaRegras.norm(FendaRegras.cross(dir, cam));

        fenda = new FendaFx.Instancia("sala",
                FendaRegras.v(visao.x, visao.y, visao.z), cam, roll, dir,
                visao.raio > 1.0f ? visao.raio : 92.0, SEMENTE, FendaFx.Cor.VAZIO, true);
        fenda.bloom = 1.7;
        dim = visao.dim;
        inicioNs = System.nanoTime();
    }

    private static FendaFx.Instancia fenda;

    static void abertas(List<FendaFx.Instancia> lista) {
        if (fenda == null) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null
                || !dim.equals(minecraft.f_91073_.m_46472_().m_135782_().toString())) {
            apagar();
            return;
        }
        // Seconds since receipt; state time starts at 30 and dtR at 26, so the effect opens
        // already in full.
        double n = (System.nanoTime() - inicioNs) / 1.0e9;
        FendaEstado estado = fenda.estado;
        estado.limpar();
        estado.janela = true;
        estado.t = 30.0 + n;
        estado.g = 1.0;
        estado.dtR = 26.0 + n;
        estado.onda = 1.0;
        estado.clar = 0.0;
        estado.membrana = 0.0;
        // Breathing swings between -0.5 and 0.5, with a period of about 2.86 seconds.
        estado.respira = Math.sin(n * 2.2) * 0.5;
        estado.arcosN = 4;
        estado.forca = 0.55;
        estado.brilhoCentro = 0.0;
        estado.sumirTrincas = 1.0;
        estado.cacos = 0.0;
        estado.anelAlfa = 0.0;
        estado.placaAlfa = 0.0;
        lista.add(fenda);
    }

    static void apagar() {
        if (fenda == null) return;
        FendaFx.apagar(fenda);
        fenda = null;
        // The shared effect is released only when no event rift is still open.
        if (!FendaCliente.alguma()) FendaFx.soltar();
    }
}
