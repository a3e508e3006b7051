package com.dragonminez.champions.natal.api;

import com.dragonminez.champions.natal.chefes.ChefesAgenda;
import com.dragonminez.champions.natal.chefes.NatalChefes;
import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * API dos Chefes do evento para Skript. Lança/cancela lutas, lê o próximo chefe agendado e o
 * estado das lutas ativas.
 */
public final class ChampionsNatalChefesApi {
    private ChampionsNatalChefesApi() {}

    public static String iniciar(String kathara, String chefe, double hp) {
        // hp comes before the boss name in the call; a null boss name becomes an empty string.
        return NatalChefes.iniciar(NatalChefes.servidorAtual(), kathara, hp, chefe == null ? "" : chefe, "api", null, "");
    }

    public static String cancelar(String chaveOuChefe) {
        return NatalChefes.cancelar(NatalChefes.servidorAtual(), chaveOuChefe == null ? "" : chaveOuChefe);
    }

    /** Lista das lutas ativas. */
    public static String lutasJson() {
        return NatalChefes.lutasJson().toString();
    }

    /** Próximo chefe agendado: {"chefe","em","agenda"}; vazio se não houver. */
    public static String proximoJson() {
        // With no scheduled slot the result is an empty object, "{}".
        ChefesAgenda.Slot s = NatalChefes.proximo();
        JsonObject o = new JsonObject();
        if (s != null) {
            o.addProperty("chefe", s.chefe());
            o.addProperty("em", s.em());
            o.addProperty("agenda", s.agenda());
        }
        return o.toString();
    }

    public static boolean emLuta(String uuid) {
        // A null or malformed uuid returns false instead of throwing, since UUID.fromString fails
        // with a RuntimeException.
        try { return NatalChefes.emLuta(UUID.fromString(uuid)); } catch (RuntimeException e) { return false; }
    }

    public static int vitorias(String jogador) { return NatalChefes.vitorias(jogador); }
    public static int recuos(String jogador) { return NatalChefes.recuos(jogador); }
}
