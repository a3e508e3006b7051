package com.dragonminez.champions.tutorial.cliente;

import com.dragonminez.champions.api.client.ChampionsScreenApi;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Atalho do passo atual da jornada: pula a fala em curso, abre a tela do passo
 * ou pede a acao ao servidor.
 */
@OnlyIn(Dist.CLIENT)
public final class JornadaAtalho {

    private static long ultimo;

    private JornadaAtalho() {}

    public static void usar() {
        // Com fala em curso, o atalho pula a fala.
        if (JornadaFalas.pularFala()) return;
        JornadaCliente.Retrato r = JornadaCliente.atual();
        Minecraft mc = Minecraft.m_91087_();
        // Intervalo minimo de um segundo entre usos.
        if (r == null || mc.f_91074_ == null || System.nanoTime() - ultimo < 1_000_000_000L) return;
        // The time is recorded before acting, so a screen that fails to open still starts the
        // interval.
        ultimo = System.nanoTime();
        // Only client actions prefixed with "dmz." name a screen, which is the text after the
        // prefix.
        if (!r.acaoCliente().isEmpty() && r.acaoCliente().startsWith("dmz.")) {
            String tela = r.acaoCliente().substring(4);
            if (ChampionsScreenApi.open(tela)) return;
        }
        // Also reached when the screen fails to open; the server is asked only if the step has a
        // server action.
        if (!r.acao().isEmpty()) mc.f_91074_.f_108617_.m_246623_("tutorial atalho");
    }
}
