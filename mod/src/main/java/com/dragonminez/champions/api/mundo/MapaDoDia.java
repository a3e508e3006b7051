package com.dragonminez.champions.api.mundo;

import com.dragonminez.champions.mundo.dia.MapaDoDiaApoio;
import com.dragonminez.champions.mundo.dia.MapaDoDiaServico;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class MapaDoDia {
    private MapaDoDia() { }

    /** Whether the rotation is enabled and a day is set. */
    public static boolean ligado() {
        // False when the rotation is off, the day is empty, or either lookup fails.
        return seguro(() -> MapaDoDiaServico.ligado() && !MapaDoDiaServico.dia().isEmpty(), false);
    }

    public static String dia() { return seguro(MapaDoDiaServico::dia, ""); }

    public static long proximaVirada() { return seguro(MapaDoDiaServico::proximaVirada, 0L); }

    public static String setorQuente() { return seguro(MapaDoDiaServico::setorQuente, ""); }

    public static List<String> pontosQuentes() { return seguro(MapaDoDiaServico::pontosQuentes, List.of()); }

    /**
     * A null point is rejected without a lookup, and each call fetches the list again.
     */
    public static boolean pontoQuente(String ponto) { return ponto != null && pontosQuentes().contains(ponto); }

    /** Planet chosen for the day ("" when unavailable) and whether a given planet is it. */
    public static String planetaDoDia() { return seguro(MapaDoDiaServico::planetaDoDia, ""); }

    /**
     * Same name as the no-argument query, but this overload tests a single body.
     */
    public static boolean planetaDoDia(String corpo) { return seguro(() -> MapaDoDiaServico.ehPlanetaDoDia(corpo), false); }

    /** The universe of the day (0 when unavailable). */
    public static int universoDoDia() { return seguro(MapaDoDiaServico::universoDoDia, 0); }

    /** Glory multiplier for the player (1.0 when unavailable). */
    public static double gloriaUniverso(ServerPlayer jogador) {
        return seguro(() -> MapaDoDiaServico.fatorGloria(jogador), 1.0D);
    }

    /** Multiplier for the given planet (1.0 when unavailable). */
    public static double planeta(String corpo) { return seguro(() -> MapaDoDiaServico.fatorPlaneta(corpo), 1.0D); }

    /**
     * This method and the ones below are not wrapped in seguro, so their exceptions reach the
     * caller.
     */
    public static void aoVirar(Consumer<String> aoVirar) {
        MapaDoDiaServico.aoVirar(aoVirar);
    }

    public static void rito(net.minecraft.server.level.ServerPlayer jogador, String tipo, int qtd) {
        MapaDoDiaApoio.rito(jogador, tipo, qtd);
    }

    public static void evento(String tipo, long inicioMs, long fimMs) {
        MapaDoDiaApoio.evento(tipo, inicioMs, fimMs);
    }

    public static void ganho(net.minecraft.server.level.ServerPlayer jogador, String tipo, int qtd) {
        MapaDoDiaApoio.ganho(jogador, tipo, qtd);
    }

    public static void ganhoPatente(net.minecraft.server.level.ServerPlayer jogador, String patente) {
        MapaDoDiaApoio.ganhoPatente(jogador, patente);
    }

    /** Returns the fallback when the source yields null or fails. */
    private static <T> T seguro(Supplier<T> fonte, T padrao) {
        try {
            T valor = fonte.get();
            return valor == null ? padrao : valor;
        } catch (RuntimeException | LinkageError erro) {
            return padrao;
        }
    }
}
