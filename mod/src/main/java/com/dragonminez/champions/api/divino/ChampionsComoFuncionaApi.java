package com.dragonminez.champions.api.divino;

import com.dragonminez.champions.divino.comofunciona.ComoFuncionaRecorde;
import com.dragonminez.champions.divino.comofunciona.ComoFuncionaRede;
import com.dragonminez.champions.divino.comofunciona.ComoFuncionaServico;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Superficie pública de "Cómo Funciona".
 */
public final class ChampionsComoFuncionaApi {
    /**
     * abrir(jugador) passes the literal "I", which equals this constant.
     */
    public static final String FORMA_I = "I";
    public static final String FORMA_II = "II";

    private ChampionsComoFuncionaApi() {
    }

    public static String abrir(ServerPlayer jugador) {
        // An empty race with form "I" and mode 0 is the default page. The resumo variants use mode
        // 1.
        return ComoFuncionaServico.abrir(jugador, "", "I", 0);
    }

    public static String abrir(ServerPlayer jugador, String raca, String forma) {
        return ComoFuncionaServico.abrir(jugador, raca, forma, 0);
    }

    public static String abrirPorNome(String nombre, String raca, String forma) {
        // The player may be null when the name is not online; what happens then is up to abrir.
        return ComoFuncionaServico.abrir(porNome(nombre), raca, forma, 0);
    }

    public static String resumo(ServerPlayer jugador, String raca, String forma) {
        return ComoFuncionaServico.abrir(jugador, raca, forma, 1);
    }

    public static String resumoPorNome(String nombre, String raca, String forma) {
        return ComoFuncionaServico.abrir(porNome(nombre), raca, forma, 1);
    }

    /**
     * Recarga el catálogo y, si no hubo error, lo reenvía a todos.
     */
    public static String recarregar() {
        String erro = ComoFuncionaServico.recarregar();
        // Pages are resent to everyone only after a successful reload, so a failed reload leaves
        // clients on the old catalog.
        if (erro == null) ComoFuncionaServico.enviarATodos();
        // Null means success, unlike the fast-travel reload, which returns "OK".
        return erro;
    }

    public static String json() {
        return ComoFuncionaServico.atual().json;
    }

    public static List<String> racas() {
        return ComoFuncionaServico.atual().racas();
    }

    public static List<String> formas(String raca) {
        return ComoFuncionaServico.atual().formas(raca);
    }

    /**
     * true si la página está presente para el jugador.
     */
    public static boolean temPagina(ServerPlayer jugador) {
        return ComoFuncionaRede.presente(jugador);
    }

    /**
     * Mayor tiempo (ms) en forma registrado para la raza del jugador; -1 si no hay jugador.
     */
    public static long recordeFormaMs(String nombre) {
        ServerPlayer jogador = porNome(nombre);
        // -1 stands only for a missing player; a real record for the player's current race is
        // never reported as -1 by this method.
        return jogador == null ? -1
                : ComoFuncionaRecorde
                        .ler(jogador, ComoFuncionaServico.racaDe(jogador)).maiorMs();
    }

    /**
     * Veces en forma registradas para la raza del jugador; -1 si no hay jugador.
     */
    public static int vezesForma(String nombre) {
        ServerPlayer jogador = porNome(nombre);
        return jogador == null ? -1
                : ComoFuncionaRecorde
                        .ler(jogador, ComoFuncionaServico.racaDe(jogador)).vezes();
    }

    /**
     * Jugador en línea por nombre exacto o null.
     */
    private static ServerPlayer porNome(String nombre) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Unlike the dicas lookup, there is no server-thread check here, and the name must match
        // exactly, untrimmed.
        return server == null || nombre == null ? null : server.m_6846_().m_11255_(nombre);
    }
}
