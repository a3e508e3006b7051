/*
 * Client tick handler that shows a toast warning when the event starts within five minutes and the
 * player's effective music volume is low. It checks once every 20 end-phase ticks. It remembers
 * the start time it has already handled, so each scheduled start is checked at most once.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvAvisoMusica {

    private EvAvisoMusica() {}

    private static long avisadoT0 = 0L;
    private static int tiques;

    /** Once per session, in the last five minutes before the start, warns when the music volume is low. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Counting only END phases and taking every 20th one runs the check about once per second
        // at 20 ticks per second.
        if (e.phase != TickEvent.Phase.END || ++tiques % 20 != 0) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        long t0 = EvCliente.t0();
        // A start time equal to avisadoT0 has already been handled.
        if (t0 == 0L || t0 == avisadoT0) return;
        double t = EvCliente.t();
        // Only the window -300 <= t < 0 passes. For example, t = -120 proceeds, while t = -400 or
        // t = 5 returns.
        if (Double.isNaN(t) || t < -300.0 || t >= 0.0) return;

        // This is recorded before the volume test, so a player whose volume is high enough is not
        // checked again for the same start.
        avisadoT0 = t0;
        // The effective level is the product of the two sliders. For example, records 0.5 × master
        // 0.3 = 0.15, which is below 0.2, so the toast is shown.
        float v = mc.f_91066_.m_92147_(SoundSource.RECORDS) * mc.f_91066_.m_92147_(SoundSource.MASTER);
        if (v >= 0.2f) return;

        try {
            mc.m_91300_().m_94922_(SystemToast.m_94847_(
                    mc, SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                    Component.m_237115_("evento_ao_vivo.halloween_2026.aviso.musica.titulo"),
                    Component.m_237115_("evento_ao_vivo.halloween_2026.aviso.musica.texto")));
        } catch (RuntimeException ignorado) {
        }
    }
}
