package com.dragonminez.champions.natal.show.cliente;

import com.google.gson.JsonObject;

/**
 * Chaves de FX do show, resolvidas num lugar so.
 *
 * <p>A property {@code dragonminez.champions.natalshow.fx.<chave>} vem primeiro: {@code false}
 * desliga sempre, {@code true} so forca quando o padrao e desligado. Depois vale o objeto
 * {@code fx} do estado recebido do servidor e, sem ele, o padrao de quem chama.
 */
public final class NsChaves {

    private NsChaves() {
    }

    /**
     * Padrao ligado.
     */
    public static boolean ligado(String chave) {
        return ligado(chave, true);
    }

    public static boolean ligado(String chave, boolean padrao) {
        String prop = System.getProperty("dragonminez.champions.natalshow.fx." + chave);
        if ("false".equalsIgnoreCase(prop)) return false;
        // A true property only matters when the default is off. With the default on, it falls
        // through, so the server's fx can still turn the key off.
        if ("true".equalsIgnoreCase(prop) && !padrao) return true;
        try {
            JsonObject e = NatalShowCliente.estadoCru();
            if (!e.has("fx") || !e.get("fx").isJsonObject()) return padrao;
            JsonObject fx = e.getAsJsonObject("fx");
            // Only a JSON boolean counts. A string "true" or a number falls back to the default.
            if (!fx.has(chave) || !fx.get(chave).isJsonPrimitive()
                    || !fx.get(chave).getAsJsonPrimitive().isBoolean()) return padrao;
            return fx.get(chave).getAsBoolean();
        } catch (RuntimeException ex) {
            return padrao;
        }
    }
}
