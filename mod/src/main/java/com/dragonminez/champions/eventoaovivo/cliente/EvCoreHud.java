/*
 * Optionally hooks the championscore HUD through reflection, both to dim it and to reserve a
 * screen rectangle under the key TOPO. Lookups happen once, and any reflective call that throws
 * nulls its handle so that call is not tried again. Each frame, inicioQuadro, reservar and
 * fimQuadro work together: a frame that made no reservation releases the previous one, and a
 * client tick releases it once the event is no longer active. Separately, a timestamp reports
 * whether the top panel was drawn within the last 250 ms.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvCoreHud {

    static final String TOPO = "dragonminez:evento:topo";

    private static boolean procurado;
    private static Method dim;
    private static Method reserve;
    private static Method clear;
    private static Constructor<?> rect;
    private static boolean reservado;
    private static boolean reservouNoQuadro;

    private static volatile long topoVisivelMs;
    private static volatile int topoFundo;

    private EvCoreHud() {}

    // procura uma só vez, por reflexão, a API de HUD do championscore
    private static boolean pronto() {
        // Later calls reuse the first result; if the championscore mod is not loaded, every
        // feature stays off from then on.
        if (procurado) return dim != null || reserve != null;
        procurado = true;
        try {
            if (!ModList.get().isLoaded("championscore")) return false;
        } catch (RuntimeException ignorada) { return false; }
        // The dimming method and the reservation group are looked up separately, so either can
        // work without the other.
        try {
            dim = Class.forName("com.dbchampions.core.client.hud.HudManager")
                    .getMethod("dimExternal", float.class);
        } catch (ReflectiveOperationException | LinkageError ignorada) { dim = null; }
        try {
            Class classeRetangulo = Class.forName("com.dbchampions.core.client.ui.UiRect");
            Class classeApi = Class.forName("com.dbchampions.core.client.ChampionsClientHudApi");
            rect = classeRetangulo.getConstructor(int.class, int.class, int.class, int.class);
            reserve = classeApi.getMethod("reserve", String.class, classeRetangulo);
            clear = classeApi.getMethod("clearReservation", String.class);
        } catch (ReflectiveOperationException | LinkageError ignorada) {
            rect = null; reserve = null; clear = null;
        }
        return dim != null || reserve != null;
    }

    static void esmaecer(float f) {
        // Factors of 0.999 and above are not sent.
        if (f >= 0.999f || !pronto() || dim == null) return;
        try { dim.invoke(null, f); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ignorada) { dim = null; }
    }

    static void inicioQuadro() { reservouNoQuadro = false; }

    static void reservar(double x, double y, double largura, double altura) {
        if (!pronto() || reserve == null) return;
        try {
            // Position is floored and size rounded up with a minimum of 1, so (10.6, 4.2, 0.3,
            // 7.1) becomes (10, 4, 1, 8).
            Object r = rect.newInstance((int) Math.floor(x), (int) Math.floor(y),
                    Math.max(1, (int) Math.ceil(largura)), Math.max(1, (int) Math.ceil(altura)));
            reserve.invoke(null, TOPO, r);
            reservado = true;
            reservouNoQuadro = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignorada) {
            reserve = null;
        }
    }

    /**
     * Without inicioQuadro at the start of the frame, the flag stays set from an earlier frame and
     * nothing is released.
     */
    static void fimQuadro() { if (!reservouNoQuadro) soltar(); }

    static void topoVisivel() { topoVisivelMs = System.currentTimeMillis(); }

    /**
     * The bottom edge is rounded up, so 31.2 is stored as 32.
     */
    static void topoVisivel(double fundo) { topoFundo = (int) Math.ceil(fundo); topoVisivel(); }

    /**
     * True for 250 ms after the last topoVisivel call; outside that time fundoTopo reports 0.
     */
    public static boolean topoDoShowVisivel() {
        return System.currentTimeMillis() - topoVisivelMs < 250L;
    }

    public static int fundoTopo() { return topoDoShowVisivel() ? topoFundo : 0; }

    static void soltar() {
        // Without a clear method the flag is still reset, so no later release is attempted.
        if (!reservado || clear == null) { reservado = false; return; }
        try { clear.invoke(null, TOPO); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ignorada) { clear = null; }
        reservado = false;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent evento) {
        // Acts only at the end phase of a client tick, and releases only while a reservation is
        // held and the event has stopped.
        if (evento.phase != TickEvent.Phase.END) return;
        if (!reservado) return;
        if (!EvCliente.ativo()) soltar();
    }
}
