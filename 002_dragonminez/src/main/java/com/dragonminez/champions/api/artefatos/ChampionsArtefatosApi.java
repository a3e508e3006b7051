/*
 * Static facade that exposes artifact operations keyed by player name and plain strings, handing
 * every call straight to ArtefatosApiPonte and returning its result unchanged. Results come back
 * as strings (often JSON), booleans, counts or fragment totals. The only logic here is building
 * the grant origin record with the current time in milliseconds and picking fixed arguments for
 * the bridge. Several methods are aliases: the duel variants reuse the generic source and
 * reward-preference calls, and the two listener methods share one bridge method that a boolean
 * switches between equip and proc.
 */
package com.dragonminez.champions.api.artefatos;

import com.dragonminez.champions.artefatos.ArtefatosApiPonte;
import com.dragonminez.champions.artefatos.PecaArtefato;

import java.util.Locale;
import java.util.function.Consumer;

public final class ChampionsArtefatosApi {
    private ChampionsArtefatosApi() {
    }

    public static boolean ativo() {
        return ArtefatosApiPonte.ativo();
    }

    /**
     * Grants with a fixed origin of "skript", with empty arena and boss strings, stamped with
     * System.currentTimeMillis().
     */
    public static String conceder(String jogador, String conjunto, String tipo, String raridade) {
        return ArtefatosApiPonte.conceder(jogador, conjunto, tipo, raridade,
                new PecaArtefato.Origem("skript", "", "", System.currentTimeMillis()));
    }

    /**
     * Normalizes the origin fields before granting. A null or blank origem becomes "skript";
     * otherwise each value is trimmed and lowercased with Locale.ROOT. A null arena or chefe
     * becomes "". For example, (" Duelo ", "Arena1", null) gives ("duelo", "arena1", "").
     */
    public static String concederComOrigem(String jogador, String conjunto, String tipo, String raridade, String origem,
            String arena, String chefe) {
        return ArtefatosApiPonte.conceder(jogador, conjunto, tipo, raridade,
                new PecaArtefato.Origem(origem == null || origem.isBlank() ? "skript" : origem.trim().toLowerCase(Locale.ROOT),
                        arena == null ? "" : arena.trim().toLowerCase(Locale.ROOT),
                        chefe == null ? "" : chefe.trim().toLowerCase(Locale.ROOT), System.currentTimeMillis()));
    }

    public static String rolarFonte(String jogador, String fonte) {
        return ArtefatosApiPonte.rolarFonte(jogador, fonte);
    }

    public static String concederDaFonte(String jogador, String conjunto, String tipo, String raridade, String fonte) {
        return ArtefatosApiPonte.concederDaFonte(jogador, conjunto, tipo, raridade, fonte);
    }

    /**
     * Rolls with the arena name used as the source id, so it gives the same result as
     * rolarFonte(jogador, arena).
     */
    public static String rolarDuelo(String jogador, String arena) {
        return ArtefatosApiPonte.rolarFonte(jogador, arena);
    }

    public static String preferenciaRecompensa(String jogador) {
        return ArtefatosApiPonte.preferencia(jogador);
    }

    public static boolean definirPreferenciaRecompensa(String jogador, String conjunto, String tipo) {
        return ArtefatosApiPonte.definirPreferencia(jogador, conjunto, tipo);
    }

    /**
     * Reads the same stored preference as preferenciaRecompensa, so the duel and reward
     * preferences cannot differ.
     */
    public static String preferenciaDuelo(String jogador) {
        return ArtefatosApiPonte.preferencia(jogador);
    }

    /**
     * Writes through the same bridge call as definirPreferenciaRecompensa, so setting one also
     * changes the other.
     */
    public static boolean definirPreferenciaDuelo(String jogador, String conjunto, String tipo) {
        return ArtefatosApiPonte.definirPreferencia(jogador, conjunto, tipo);
    }

    public static String equipadosJson(String jogador) {
        return ArtefatosApiPonte.equipadosJson(jogador);
    }

    public static String pecaJson(String jogador, String uuid) {
        return ArtefatosApiPonte.pecaJson(jogador, uuid);
    }

    public static int pecasEquipadas(String jogador, String conjunto) {
        return ArtefatosApiPonte.pecasEquipadas(jogador, conjunto);
    }

    public static boolean passivaAtiva(String jogador, String conjunto) {
        return ArtefatosApiPonte.passivaAtiva(jogador, conjunto);
    }

    public static long fragmentos(String jogador) {
        return ArtefatosApiPonte.fragmentos(jogador);
    }

    public static boolean darFragmentos(String jogador, long quantia) {
        return ArtefatosApiPonte.darFragmentos(jogador, quantia);
    }

    public static String conjuntosJson() {
        return ArtefatosApiPonte.conjuntosJson();
    }

    public static String fontesJson() {
        return ArtefatosApiPonte.fontesJson();
    }

    public static String fonteRaridades(String fonte) {
        return ArtefatosApiPonte.fonteRaridades(fonte);
    }

    public static String arenasJson() {
        return ArtefatosApiPonte.arenasJson();
    }

    public static boolean abrir(String jogador) {
        return ArtefatosApiPonte.abrir(jogador);
    }

    public static boolean abrirDepois(String jogador, int ticks) {
        return ArtefatosApiPonte.abrirDepois(jogador, ticks);
    }

    /**
     * Opens the choice screen with a delay of 0 ticks; abrirEscolhaDepois is the same call with a
     * caller-chosen delay.
     */
    public static boolean abrirEscolha(String jogador, String fonte) {
        return ArtefatosApiPonte.abrirEscolha(jogador, fonte, 0);
    }

    public static boolean abrirEscolhaDepois(String jogador, String fonte, int ticks) {
        return ArtefatosApiPonte.abrirEscolha(jogador, fonte, ticks);
    }

    public static void registrarEconomia(String fonte) {
        ArtefatosApiPonte.registrarEconomia(fonte);
    }

    public static boolean economiaRegistrada() {
        return ArtefatosApiPonte.economiaRegistrada();
    }

    public static void pagamento(String op, boolean pago) {
        ArtefatosApiPonte.pagamento(op, pago);
    }

    public static int recarregar() {
        return ArtefatosApiPonte.recarregar();
    }

    public static String erros() {
        return ArtefatosApiPonte.erros();
    }

    /**
     * Passing false to ouvir registers an equip listener under the given id; aoProc passes true
     * for proc listeners.
     */
    public static boolean aoEquipar(String id, Consumer<String> ouvinte) {
        return ArtefatosApiPonte.ouvir(false, id, ouvinte);
    }

    public static boolean aoProc(String id, Consumer<String> ouvinte) {
        return ArtefatosApiPonte.ouvir(true, id, ouvinte);
    }

    public static String ultimoErro() {
        return ArtefatosApiPonte.ultimoErro();
    }
}
