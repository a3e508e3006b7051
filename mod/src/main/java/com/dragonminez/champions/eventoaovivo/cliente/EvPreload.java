/*
 * Warms up textures and renderers for the live event once per event start time, spreading the work
 * across client ticks. At the end of each tick with a level loaded, if t0 is new and the event
 * clock lies between 90 s before the start and the script's end, enfileirar refills FILA. Each
 * tick then runs up to POR_TIQUE queued tasks in order, logging and skipping any that throw.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.transformation.client.TransformacaoFxDraw;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvPreload {

    private EvPreload() {}

    /**
     * The t0 last warmed; a different non-zero t0 starts a new warm-up, and t0 = 0 never does.
     */
    private static long aquecidoT0 = 0L;

    private static final Deque<Runnable> FILA = new ArrayDeque<>();

    static final int POR_TIQUE = 6;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        long t0 = EvCliente.t0();
        EvRoteiro R = EvCliente.roteiro();
        if (t0 != 0L && t0 != aquecidoT0 && R != null) {
            double t = EvCliente.t();
            // Example: at t = -100 nothing happens yet; the first tick with t ≥ -90 queues the
            // warm-up.
            if (!Double.isNaN(t) && t >= -90.0 && t < R.fim) {
                aquecidoT0 = t0;
                enfileirar();
            }
        }

        // Spread the warm-up over several ticks
        for (int i = 0; i < POR_TIQUE && !FILA.isEmpty(); i++) {
            Runnable r = FILA.poll();
            try {
                r.run();
            } catch (RuntimeException | LinkageError f) {
                // A failing task is only logged at debug level, and the tasks after it still run.
                EvCliente.LOG.debug("[EventoAoVivo] o aquecimento pulou uma peça: {}", f.toString());
            }
        }
    }

    static void enfileirar() {
        // Clearing drops unfinished tasks from any earlier warm-up before the new batch is queued.
        FILA.clear();
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        // Each texture is requested in its own task so at most six textures load per tick.
        for (ResourceLocation r : EvAtoresRender.todasAsTexturas()) FILA.add(() -> tm.m_118506_(r));
        for (ResourceLocation r : EvTela.texturas()) FILA.add(() -> tm.m_118506_(r));
        FILA.add(() -> TransformacaoFxDraw.aquecer());
        FILA.add(EvCeuRender::aquecer);
        FILA.add(EvCenariosRender::aquecer);
        FILA.add(EvPos::aquecer);
        FILA.add(EvJanela::aquecer);
        FILA.add(EvTela::aquecer);
        // Queued last, so with FIFO polling it runs only after every other warm-up task.
        FILA.add(() -> EvCliente.LOG.info("[EventoAoVivo] o aquecimento do PREP terminou (texturas, pós, janela, tela)"));
    }
}
