/*
 * Holds one Callback that outside code plugs in, and forwards every other call to GarimpoApiPonte.
 * Paired methods share one bridge call and differ only in a boolean: carga and remessa pass false
 * and true to GarimpoApiPonte.carga, and iniciar and iniciarTeste pass false and true to
 * GarimpoApiPonte.iniciar. The callback is kept here so the bridge side can read it through
 * callback() or check temCallback().
 */
package com.dragonminez.champions.api.garimpo;

import com.dragonminez.champions.garimpo.servidor.GarimpoApiPonte;

/** Ponte minimalista do motor Garimpo. */
public final class ChampionsGarimpoApi {
    /**
     * volatile, so a callback set or cleared on one thread is seen at once by threads that later
     * read it, with no locking.
     */
    private static volatile Callback callback;
    private ChampionsGarimpoApi() { }
    /**
     * This replaces any previous callback. Passing null has the same effect as limpar, and both
     * return true unconditionally.
     */
    public static boolean configurar(Callback c) { callback = c; return true; }
    public static boolean limpar() { callback = null; return true; }
    public static Callback callback() { return callback; }
    public static boolean temCallback() { return callback != null; }
    public static String estado() { return com.dragonminez.champions.garimpo.servidor.GarimpoApiPonte.estado(); }
    public static String faixaDe(String playerUuidOuNome) { return com.dragonminez.champions.garimpo.servidor.GarimpoApiPonte.faixaDe(playerUuidOuNome); }
    public static String carga(String definicaoJson) { return com.dragonminez.champions.garimpo.servidor.GarimpoApiPonte.carga(definicaoJson, false); }
    public static String remessa(String requestJson) { return com.dragonminez.champions.garimpo.servidor.GarimpoApiPonte.carga(requestJson, true); }
    public static String iniciar(long riftId) { return com.dragonminez.champions.garimpo.servidor.GarimpoApiPonte.iniciar(riftId, false); }
    public static String iniciarTeste(long riftId) { return com.dragonminez.champions.garimpo.servidor.GarimpoApiPonte.iniciar(riftId, true); }
    public static String parar(String riftId) { return com.dragonminez.champions.garimpo.servidor.GarimpoApiPonte.parar(riftId); }
    public static String recarregar() { return com.dragonminez.champions.garimpo.servidor.GarimpoApiPonte.recarregar(); }
    public static String registrarNivelJson(String linhasJsonl) { return com.dragonminez.champions.garimpo.servidor.GarimpoApiPonte.registrarNivel(linhasJsonl); }
    public static long proximo() { return com.dragonminez.champions.garimpo.servidor.GarimpoApiPonte.proximo(); }
    public static String sair(String jogador) { return com.dragonminez.champions.garimpo.servidor.GarimpoApiPonte.sair(jogador); }
    public static long combateRestante(String jogador) { return com.dragonminez.champions.garimpo.servidor.GarimpoApiPonte.combateRestante(jogador); }
    public static boolean naDoca(String jogador) { return com.dragonminez.champions.garimpo.servidor.GarimpoApiPonte.naDoca(jogador); }

    /** Contrato que o lado acoplado implementa. */
    public interface Callback {
        /**
         * Every argument and result is plain text, so the implementing side needs no shared types
         * beyond String; fim returns nothing.
         */
        String pagar(String playerUuid, String catalyst, String mode, String multiplierText, String maxGalactic);
        String maestria(String playerUuid, String catalyst);
        String podeEntrar(String playerUuid, String targetHost, String targetRift, String source, String originName);
        void fim(String playerUuid, String endReason);
    }
}
