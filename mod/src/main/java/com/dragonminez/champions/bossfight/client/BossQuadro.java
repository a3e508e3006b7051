package com.dragonminez.champions.bossfight.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Relogio de quadros de render: um id que avanca a cada quadro e o instante (nanoTime) do seu
 * comeco.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class BossQuadro {
    private BossQuadro() {
    }

    private static long id;
    /**
     * Starting with anterior equal to nanos makes dt 0 until the first frame.
     */
    private static long nanos = System.nanoTime();
    private static long anterior = nanos;

    public static long id() {
        return id;
    }

    public static long nanos() {
        return nanos;
    }

    /** Tempo entre os dois ultimos quadros, em segundos, limitado a 0..0.25. */
    public static double dt() {
        double dt = (nanos - anterior) / 1_000_000_000.0;
        // Guards against a negative difference and caps long pauses at 0.25 s.
        return dt < 0 ? 0 : Math.min(dt, 0.25);
    }

    public static double segundos() {
        return nanos / 1_000_000_000.0;
    }

    /**
     * HIGHEST priority advances the clock before lower-priority START handlers of the same frame
     * read it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void aoDesenhar(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        anterior = nanos;
        nanos = System.nanoTime();
        id++;
    }
}
