/*
 * Exposes the artefact system as static calls that take a player and ids as plain strings and hand
 * them on unchanged. Most methods go to ArtefatosApiPonte; the fragment-by-operation, stabiliser
 * and divergent-box calls go to ArtefatosAcoes instead. Results come back as strings, JSON text,
 * booleans or counts from those classes. Some methods only alias others: duel rolling reuses
 * source rolling, and reward preference reuses duel preference. The only logic of its own is
 * building the origin record attached to a granted piece.
 */
package com.dragonminez.champions.api.artefatos;

import com.dragonminez.champions.artefatos.ArtefatosAcoes;
import com.dragonminez.champions.artefatos.ArtefatosApiPonte;
import com.dragonminez.champions.artefatos.PecaArtefato;

import java.util.Locale;
import java.util.function.Consumer;

public final class ChampionsArtefatosApi {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ChampionsArtefatosApi() {
    }

    public static boolean ativo() {
        return ArtefatosApiPonte.ativo();
    }

    /**
     * Grants a piece with a fixed origin: type "skript", empty arena and boss ids, and the current
     * wall-clock time in milliseconds.
     */
    public static String conceder(String jogador, String conjuntoId, String tipoId, String raridadeId) {
        return ArtefatosApiPonte.conceder(jogador, conjuntoId, tipoId, raridadeId,
                new PecaArtefato.Origem("skript", "", "", System.currentTimeMillis()));
    }

    /**
     * Same grant as conceder, but the caller supplies the origin fields, which are normalised
     * first.
     */
    public static String concederComOrigem(String jogador, String conjuntoId, String tipoId, String raridadeId,
                                           String origemTipo, String arenaId, String chefeId) {
        // A null or blank origin type falls back to "skript". Other values are trimmed and
        // lower-cased with Locale.ROOT, so " Arena " becomes "arena". Null arena or boss ids
        // become "". The timestamp is always taken here, never from the caller.
        return ArtefatosApiPonte.conceder(jogador, conjuntoId, tipoId, raridadeId,
                new PecaArtefato.Origem(origemTipo == null || origemTipo.isBlank() ? "skript" : origemTipo.trim().toLowerCase(Locale.ROOT),
                        arenaId == null ? "" : arenaId.trim().toLowerCase(Locale.ROOT),
                        chefeId == null ? "" : chefeId.trim().toLowerCase(Locale.ROOT),
                        System.currentTimeMillis()));
    }

    public static String rolarFonte(String jogador, String fonteId) {
        return ArtefatosApiPonte.rolarFonte(jogador, fonteId);
    }

    public static String concederDaFonte(String jogador, String conjuntoId, String tipoId, String raridadeId, String fonteId) {
        return ArtefatosApiPonte.concederDaFonte(jogador, conjuntoId, tipoId, raridadeId, fonteId);
    }

    /**
     * The arena id is used directly as the source id, so a duel roll is exactly a source roll on
     * that id.
     */
    public static String rolarDuelo(String jogador, String arenaId) {
        return rolarFonte(jogador, arenaId);
    }

    /**
     * Alias kept under a second name; it returns the same value as preferenciaDuelo.
     */
    public static String preferenciaRecompensa(String jogador) {
        return preferenciaDuelo(jogador);
    }

    public static boolean definirPreferenciaRecompensa(String jogador, String conjuntoId, String tipoId) {
        return definirPreferenciaDuelo(jogador, conjuntoId, tipoId);
    }

    public static String preferenciaDuelo(String jogador) {
        return ArtefatosApiPonte.preferencia(jogador);
    }

    public static boolean definirPreferenciaDuelo(String jogador, String conjuntoId, String tipoId) {
        return ArtefatosApiPonte.definirPreferencia(jogador, conjuntoId, tipoId);
    }

    public static String equipadosJson(String jogador) {
        return ArtefatosApiPonte.equipadosJson(jogador);
    }

    public static String pecaJson(String jogador, String uuid) {
        return ArtefatosApiPonte.pecaJson(jogador, uuid);
    }

    public static int pecasEquipadas(String jogador, String conjuntoId) {
        return ArtefatosApiPonte.pecasEquipadas(jogador, conjuntoId);
    }

    public static boolean passivaAtiva(String jogador, String conjuntoId) {
        return ArtefatosApiPonte.passivaAtiva(jogador, conjuntoId);
    }

    public static long fragmentos(String jogador) {
        return ArtefatosApiPonte.fragmentos(jogador);
    }

    public static boolean darFragmentos(String jogador, long quantia) {
        return ArtefatosApiPonte.darFragmentos(jogador, quantia);
    }

    /**
     * Unlike darFragmentos, this takes an operation id and goes through ArtefatosAcoes rather than
     * the bridge.
     */
    public static boolean darFragmentosOp(String jogador, long quantia, String operacaoId) {
        return ArtefatosAcoes.apiDarFragmentosOp(jogador, quantia, operacaoId);
    }

    public static boolean darEstabilizador(String jogador, int quantia, String operacaoId) {
        return ArtefatosAcoes.apiDarEstabilizador(jogador, quantia, operacaoId);
    }

    public static int estabilizadores(String jogador) {
        return ArtefatosAcoes.apiEstabilizadores(jogador);
    }

    public static String darCaixaDivergente(String jogador, String pisoId, String operacaoId) {
        return ArtefatosAcoes.apiDarCaixaDivergente(jogador, pisoId, operacaoId);
    }

    public static String conjuntosJson() {
        return ArtefatosApiPonte.conjuntosJson();
    }

    public static String fontesJson() {
        return ArtefatosApiPonte.fontesJson();
    }

    public static String fonteRaridades(String fonteId) {
        return ArtefatosApiPonte.fonteRaridades(fonteId);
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
    public static boolean abrirEscolha(String jogador, String fonteId) {
        return ArtefatosApiPonte.abrirEscolha(jogador, fonteId, 0);
    }

    public static boolean abrirEscolhaDepois(String jogador, String fonteId, int ticks) {
        return ArtefatosApiPonte.abrirEscolha(jogador, fonteId, ticks);
    }

    public static void registrarEconomia(String plugin) {
        ArtefatosApiPonte.registrarEconomia(plugin);
    }

    public static boolean economiaRegistrada() {
        return ArtefatosApiPonte.economiaRegistrada();
    }

    public static void pagamento(String id, boolean sucesso) {
        ArtefatosApiPonte.pagamento(id, sucesso);
    }

    public static void saldo(String id, String saldoJson) {
        ArtefatosApiPonte.saldo(id, saldoJson);
    }

    public static int recarregar() {
        return ArtefatosApiPonte.recarregar();
    }

    public static String erros() {
        return ArtefatosApiPonte.erros();
    }

    /**
     * Both listener registrations share one bridge call. The boolean picks the event kind: false
     * here for equip, true in aoProc for procs.
     */
    public static boolean aoEquipar(String conjuntoId, Consumer<String> callback) {
        return ArtefatosApiPonte.ouvir(false, conjuntoId, callback);
    }

    public static boolean aoProc(String conjuntoId, Consumer<String> callback) {
        return ArtefatosApiPonte.ouvir(true, conjuntoId, callback);
    }

    public static String ultimoErro() {
        return ArtefatosApiPonte.ultimoErro();
    }
}
