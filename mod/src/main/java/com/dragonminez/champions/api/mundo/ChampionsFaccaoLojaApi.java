/*
 * Holds one optional shop callback in a volatile field, so a value set on one thread is seen by
 * readers on others; configure and clear always return true and do no server or thread check.
 */
package com.dragonminez.champions.api.mundo;

public final class ChampionsFaccaoLojaApi {

    public interface Callback {
        String chaveRift(String playerName, String faccao, String loteId);
    }

    private static volatile Callback callback;

    private ChampionsFaccaoLojaApi() {
    }

    public static boolean configure(Callback novaCallback) {
        callback = novaCallback;
        return true;
    }

    public static boolean clear() {
        callback = null;
        return true;
    }

    public static boolean configured() { return callback != null; }

    public static Callback callback() { return callback; }
}
