package com.dragonminez.champions.api.divino;

import com.dragonminez.champions.divino.dicas.DicasCatalogo;
import com.dragonminez.champions.divino.dicas.DicasDivinas;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Superficie pública de addon del sistema de dicas.
 * Un addon registra su propio JSON con {@link ChampionsDicasApi#registrarJson(String, String)}.
 * Las búsquedas de jugador por nombre solo funcionan en el hilo del servidor.
 */
public final class ChampionsDicasApi {
    private ChampionsDicasApi() {
    }

    /**
     * Version de esta superficie.
     */
    public static int versao() {
        // This is a fixed number that addons can compare against before calling newer methods.
        return 1;
    }

    /**
     * true si el mod tiene las dicas encendidas.
     */
    public static boolean ligada() {
        return DicasDivinas.ligada();
    }

    /**
     * Ids de dica registrados.
     */
    public static List<String> ids() {
        return DicasDivinas.ids();
    }

    /**
     * Registra dicas desde JSON. Devuelve {@code "json_invalido"} si el texto no es un objeto JSON.
     */
    public static String registrarJson(String id, String json) {
        try {
            // Valid JSON that is not an object, such as an array, makes getAsJsonObject throw
            // IllegalStateException.
            return DicasDivinas.registrar(id, JsonParser.parseString(json).getAsJsonObject());
        } catch (JsonParseException | IllegalStateException | NullPointerException malo) {
            return "json_invalido";
        }
    }

    /**
     * Dispara la dica por su id al jugador en linea.
     */
    public static String mostrar(ServerPlayer jogador, String dicaId) {
        return DicasDivinas.pedir(jogador, dicaId, Map.of());
    }

    /**
     * Igual que {@link #mostrar(ServerPlayer, String)} con datos para el texto.
     */
    public static String mostrar(ServerPlayer jogador, String dicaId, Map<String, String> dados) {
        return DicasDivinas.pedir(jogador, dicaId, dados);
    }

    /**
     * Dispara la dica por nombre de un jugador en linea.
     */
    public static String mostrarPorNome(String jogador, String dicaId) {
        // An offline name reaches pedir as a null player.
        return DicasDivinas.pedir(porNome(jogador), dicaId, Map.of());
    }

    /**
     * true si el jugador en linea ya vio la dica.
     */
    public static boolean viuPorNome(String jogador, String dicaId, String agregado) {
        ServerPlayer lobo = porNome(jogador);
        DicasCatalogo.Dica dica = DicasDivinas.dica(dicaId);
        // Both the player and the dica must exist, so an unknown dica id reads as not seen.
        return lobo != null && dica != null && DicasDivinas.jaViu(lobo, dica, agregado);
    }

    /**
     * Borra la memoria de dicas del jugador.
     */
    public static boolean esquecerPorNome(String jogador) {
        ServerPlayer lobo = porNome(jogador);
        if (lobo == null) return false;
        // This is reached only when the player was found, so false always means the player was not
        // online.
        DicasDivinas.esquecer(lobo);
        return true;
    }

    /**
     * Recarga config y contenido sin reiniciar.
     */
    public static String recarregar() {
        return DicasDivinas.recarregar();
    }

    private static ServerPlayer porNome(String nome) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Off the server thread every by-name method here treats the player as offline.
        return server == null || nome == null || !server.m_18695_()
                ? null : server.m_6846_().m_11255_(nome);
    }
}
