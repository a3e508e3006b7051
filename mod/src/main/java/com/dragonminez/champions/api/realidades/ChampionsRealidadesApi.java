/*
 * Gives other code a thin static entry point to the realities feature. Almost every method
 * forwards unchanged to RealidadesApiPonte, InstalacaoPlano or RealidadesChave, with no thread or
 * argument checks here. Players are passed as UUID strings and structured data as JSON strings.
 * Only versao() and emSubida() compute anything locally.
 */
package com.dragonminez.champions.api.realidades;

import com.dragonminez.champions.realidades.servidor.InstalacaoPlano;
import com.dragonminez.champions.realidades.servidor.RealidadesApiPonte;
import com.dragonminez.champions.realidades.servidor.RealidadesChave;

public final class ChampionsRealidadesApi {

    private ChampionsRealidadesApi() {}

    public static boolean ativo() {
        return RealidadesApiPonte.ativo();
    }

    public static int mapaProntos() {
        // Together with mapaTotal() this gives install progress as ready out of total, both read
        // from InstalacaoPlano.
        return InstalacaoPlano.prontosPorta();
    }

    public static int mapaTotal() {
        return InstalacaoPlano.totalPorta();
    }

    public static boolean mapaMontando() {
        return RealidadesChave.montando();
    }

    public static String semanaAtual() {
        return RealidadesApiPonte.semanaAtual();
    }

    public static String versao() {
        // Fixed text "1" that callers can read to tell which set of calls this class offers.
        return "1";
    }

    public static void registrarEconomia(String json) {
        RealidadesApiPonte.registrarEconomia(json);
    }

    public static boolean economiaRegistrada() {
        return RealidadesApiPonte.economiaRegistrada();
    }

    public static void pagamento(String idPedido, boolean aprovado) {
        RealidadesApiPonte.pagamento(idPedido, aprovado);
    }

    public static void saldo(String uuidStr, String json) {
        RealidadesApiPonte.saldo(uuidStr, json);
    }

    public static void entregue(String uuidStr, String itemId) {
        RealidadesApiPonte.entregue(uuidStr, itemId);
    }

    public static void requisito(String itemId, String json) {
        RealidadesApiPonte.requisito(itemId, json);
    }

    public static String fichaJson(String uuidStr) {
        return RealidadesApiPonte.fichaJson(uuidStr);
    }

    public static String subidaDe(String uuidStr) {
        return RealidadesApiPonte.subidaDe(uuidStr);
    }

    public static boolean emSubida(String uuidStr) {
        // True exactly when subidaDe returns a non-empty string; an empty string gives false.
        return !RealidadesApiPonte.subidaDe(uuidStr).isEmpty();
    }

    public static String preferenciaCena(String uuidStr) {
        return RealidadesApiPonte.preferenciaCena(uuidStr);
    }

    public static boolean preferirCena(String uuidStr, String cenaId) {
        return RealidadesApiPonte.preferirCena(uuidStr, cenaId);
    }

    /**
     * The int that RealidadesApiPonte.fonteExterna returns is passed back as is.
     */
    public static int fonteExterna(String guildaId, String sync, int membros, String resumoJson) {
        return RealidadesApiPonte.fonteExterna(guildaId, sync, membros, resumoJson);
    }
}
