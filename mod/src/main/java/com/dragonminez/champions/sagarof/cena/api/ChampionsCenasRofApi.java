package com.dragonminez.champions.sagarof.cena.api;

import com.dragonminez.champions.sagarof.cena.RegistroCenas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Pontos de entrada públicos para tocar e consultar cenas.
 */
public final class ChampionsCenasRofApi {

    private ChampionsCenasRofApi() {
    }

    /** Toca a cena {@code id} para {@code jogador}. */
    public static String tocar(ServerPlayer jogador, String id) {
        return com.dragonminez.champions.sagarof.SagaPortas.cenas().tocar(jogador, id);
    }

    /** Para a cena do jogador. */
    public static boolean parar(ServerPlayer jogador) {
        return com.dragonminez.champions.sagarof.SagaPortas.cenas().parar(jogador);
    }

    /** Se o jogador está em uma cena. */
    public static boolean emCena(ServerPlayer jogador) {
        return com.dragonminez.champions.sagarof.cena.servidor.CenaServico.emCena(jogador);
    }

    /** Id da cena atual do jogador. */
    public static String cena(ServerPlayer jogador) {
        return com.dragonminez.champions.sagarof.cena.servidor.CenaServico.cena(jogador);
    }

    /** Se o jogador já viu a cena {@code id}; {@code false} se algum dos dois for {@code null}. */
    public static boolean vista(ServerPlayer jogador, String id) {
        // The null checks run before delegating, so CenaServico.vista never receives null.
        return jogador != null && id != null && com.dragonminez.champions.sagarof.cena.servidor.CenaServico.vista(jogador, id);
    }

    /** Esquece a cena vista pelo jogador; {@code 0} sem jogador. */
    public static int esquecer(ServerPlayer jogador, String cena) {
        // A null player returns 0 without reaching CenaServico. A null cena is passed through.
        return jogador == null ? 0 : com.dragonminez.champions.sagarof.cena.servidor.CenaServico.esquecer(jogador, cena);
    }

    /** Ids das cenas próprias seguidos dos registrados, sem repetição. */
    public static List<String> cenas() {
        // The own ids come first, in their own order. A registered id that is already present
        // keeps its first position. The result is a fresh mutable list.
        List<String> ids = new ArrayList<>(com.dragonminez.champions.sagarof.cena.logica.CenasRof.ids());
        for (String extra : RegistroCenas.ids()) {
            if (!ids.contains(extra)) {
                ids.add(extra);
            }
        }
        return ids;
    }

    /** Se a cena {@code id} está ativa na configuração. */
    public static boolean ligada(String id) {
        // A null id returns false without consulting the configuration.
        return id != null && com.dragonminez.champions.sagarof.cena.servidor.CenasRofConfig.ativa(id);
    }

    /** Recarrega as cenas. */
    public static String recarregar() {
        return com.dragonminez.champions.sagarof.SagaPortas.cenas().recarregar();
    }
}
