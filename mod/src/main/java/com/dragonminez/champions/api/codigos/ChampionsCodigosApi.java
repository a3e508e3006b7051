/*
 * Thin facade over CodigosServico for redeemable codes and rewards: each method forwards its
 * arguments unchanged and returns the service's result. A host registers one Callback through
 * configurar, and limpar removes it by passing null to the same method. ultimoErro exposes the
 * service's last error text, so callers can explain a failed call.
 */
package com.dragonminez.champions.api.codigos;

import com.dragonminez.champions.codigos.servidor.CodigosServico;

import java.util.List;

public final class ChampionsCodigosApi {

    private ChampionsCodigosApi() {}

    public static boolean ligada() {
        return CodigosServico.ligada();
    }

    /**
     * Only pagar must be implemented. vitrine and condicao default to the empty string and
     * resgatado to doing nothing, so a minimal host supplies pagar alone.
     */
    public interface Callback {
        String pagar(String codigo, String tipo, String valor, String jogador, String moeda, String mod, String recompensaId);

        default String vitrine(String jogador, String criadorId, String tipo) { return ""; }

        default String condicao(String jogador, String tipo, String recompensa, String valor) { return ""; }

        default void resgatado(String codigo, String jogador, String tipo, String valor, String mod,
                               String recompensaId, String idempotencia) { }
    }

    public static boolean configurar(Callback callback) {
        return CodigosServico.configurar(callback);
    }

    /**
     * Same as configurar(null); the boolean is whatever the service reports.
     */
    public static boolean limpar() {
        return CodigosServico.configurar(null);
    }

    public static String criar(String tipo, String valor, String data) {
        return CodigosServico.apiCriar(tipo, valor, data);
    }

    /**
     * Returns the generated codes as a list, while gerarLoteEmArquivo calls the file variant and
     * returns a single string.
     */
    public static List<String> gerarLote(int quantidade, String tipo, String data) {
        return CodigosServico.apiGerarLote(quantidade, tipo, data);
    }

    public static String gerarLoteEmArquivo(int quantidade, String tipo, String data) {
        return CodigosServico.apiGerarLoteArquivo(quantidade, tipo, data);
    }

    public static String gerarPessoal(String alvo, String valor, String data) {
        return CodigosServico.apiGerarPessoal(alvo, valor, data);
    }

    public static String premiar(String recompensa, String alvo, String idempotencia, String valor) {
        return CodigosServico.apiPremiar(recompensa, alvo, idempotencia, valor);
    }

    /**
     * Shares apiPremiar with premiar but passes data before valor, which selects the five-argument
     * overload.
     */
    public static String premiarUmaVez(String recompensa, String alvo, String idempotencia, String data, String valor) {
        return CodigosServico.apiPremiar(recompensa, alvo, idempotencia, data, valor);
    }

    /**
     * The day count comes straight from the service for the given target.
     */
    public static double diasAusente(String alvo) {
        return CodigosServico.apiDiasAusente(alvo);
    }

    public static String resgatar(String jogador, String codigo) {
        return CodigosServico.apiResgatar(jogador, codigo);
    }

    public static String ligar(String prefixo, boolean ligado, String data) {
        return CodigosServico.apiLigar(prefixo, ligado, data);
    }

    public static String info(String codigo) {
        return CodigosServico.apiInfo(codigo);
    }

    public static List<String> listar() {
        return CodigosServico.apiListar();
    }

    public static String estatistica(String prefixo) {
        return CodigosServico.apiEstatistica(prefixo);
    }

    public static int pendentes(String jogador) {
        return CodigosServico.apiPendentes(jogador);
    }

    public static int receber(String jogador) {
        return CodigosServico.apiReceber(jogador);
    }

    public static boolean abrirTela(String jogador) {
        return CodigosServico.apiAbrir(jogador);
    }

    public static String ultimoErro() {
        return CodigosServico.ultimoErro();
    }
}
