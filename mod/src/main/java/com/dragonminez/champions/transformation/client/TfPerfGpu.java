/*
 * Measures GPU time per named zone with OpenGL timestamp queries kept in a ring of four slots per
 * zone. ini first harvests the slot's result from four frames earlier, then stamps the start; fim
 * stamps the end and marks the slot as used. Render-tick start advances the shared frame counter
 * and opens the "quadro" zone; level stages and GUI events open and close the other zones. resumo
 * reports averages, and zerar clears the sums while keeping the query ids.
 */
package com.dragonminez.champions.transformation.client;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/**
 * Medidor de GPU por zonas com queries {@code GL_TIMESTAMP} num anel de {@link #ANEL} quadros:
 * cada slot só é lido quando volta a ser usado, e só se o resultado já estiver disponível.
 * Liga com {@link TransformacaoMundoFx#perfil} e OpenGL 3.3.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TfPerfGpu {

    /** Profundidade do anel — quadros de vida por query. */
    private static final int ANEL = 4;

    private TfPerfGpu() {}

    /**
     * Each slot holds one start/end query pair per frame; somaNs and n accumulate harvested
     * durations until zerar.
     */
    private static final class Zona {
        final int[] inicio = new int[ANEL];
        final int[] termino = new int[ANEL];
        final boolean[] usado = new boolean[ANEL];
        long somaNs;
        long n;
    }

    /**
     * Insertion order makes resumo list zones in the order they were first started.
     */
    private static final Map<String, Zona> ZONAS = new LinkedHashMap<>();
    private static int quadro;
    private static Boolean ok;

    private static boolean ligado() {
        if (!TransformacaoMundoFx.perfil) return false;
        // The capability is read once and cached, so it needs a current GL context on the first
        // call.
        if (ok == null) ok = GL.getCapabilities().OpenGL33;
        return ok;
    }

    private static Zona zona(String nome) {
        return ZONAS.computeIfAbsent(nome, x -> {
            Zona z = new Zona();
            GL15.glGenQueries(z.inicio); // IDs gerados uma vez por zona
            GL15.glGenQueries(z.termino);
            return z;
        });
    }

    public static void ini(String nome) {
        if (!ligado()) return;
        Zona z = zona(nome);
        // Example: frame 6 uses slot 2, last written in frame 2, so those queries had four frames
        // to finish.
        int i = quadro % ANEL;
        // Harvesting must come before the new timestamp, which would replace the old query's
        // result.
        colher(z, i);
        GL33.glQueryCounter(z.inicio[i], GL33.GL_TIMESTAMP);
    }

    public static void fim(String nome) {
        if (!ligado()) return;
        // get rather than zona: a zone whose start never ran has no query ids yet, so the end is
        // skipped.
        Zona z = ZONAS.get(nome);
        if (z == null) return;
        int i = quadro % ANEL;
        GL33.glQueryCounter(z.termino[i], GL33.GL_TIMESTAMP);
        // Only a completed start/end pair marks the slot; a start with no end is never harvested.
        z.usado[i] = true;
    }

    /** Soma a medição deste slot se o resultado já estiver disponível; senão a descarta. */
    private static void colher(Zona z, int i) {
        if (!z.usado[i]) return;
        z.usado[i] = false;
        // An unfinished result is dropped rather than waited on, so reading never blocks the
        // frame.
        if (GL15.glGetQueryObjecti(z.termino[i], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) return;
        long dt = GL33.glGetQueryObjecti64(z.termino[i], GL15.GL_QUERY_RESULT)
                - GL33.glGetQueryObjecti64(z.inicio[i], GL15.GL_QUERY_RESULT);
        // Non-positive or second-long gaps are discarded as invalid samples.
        if (dt > 0 && dt < 1_000_000_000L) { z.somaNs += dt; z.n++; }
    }

    /** Média em ms de cada zona medida. */
    public static String resumo() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Zona> e : ZONAS.entrySet()) {
            Zona z = e.getValue();
            // Example: 30,000,000 ns over 10 samples gives "3.00"; zones with no samples are left
            // out.
            if (z.n > 0) sb.append(' ').append(e.getKey())
                    .append('=').append(String.format(Locale.ROOT, "%.2f", z.somaNs / 1e6 / z.n));
        }
        return sb.toString();
    }

    public static void zerar() {
        for (Zona z : ZONAS.values()) { z.somaNs = 0; z.n = 0; }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void quadroIni(TickEvent.RenderTickEvent e) {
        // The counter moves before any zone starts, so every zone in this frame shares one slot.
        if (e.phase == TickEvent.Phase.START) { quadro++; ini("quadro"); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void quadroFim(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.END) fim("quadro");
    }

    /** Estágios do nível; entre dois seguidos mede-se a zona {@code n1}..{@code n5}. */
    private static final RenderLevelStageEvent.Stage[] FATIAS = {
            RenderLevelStageEvent.Stage.AFTER_SKY,
            RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_ENTITIES,
            RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_PARTICLES,
            RenderLevelStageEvent.Stage.AFTER_LEVEL,
    };

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void nivel(RenderLevelStageEvent e) {
        if (!ligado()) return;
        // Example: AFTER_ENTITIES (i = 2) ends n2 and starts n3; AFTER_SKY also starts nivel, and
        // AFTER_LEVEL ends n5 and nivel.
        for (int i = 0; i < FATIAS.length; i++) {
            if (e.getStage() != FATIAS[i]) continue;
            if (i > 0) fim("n" + i);
            if (i < FATIAS.length - 1) ini("n" + (i + 1));
            if (i == 0) ini("nivel");
            if (i == FATIAS.length - 1) fim("nivel");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void guiIni(RenderGuiEvent.Pre e) { ini("gui"); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void guiFim(RenderGuiEvent.Post e) { fim("gui"); }
}
