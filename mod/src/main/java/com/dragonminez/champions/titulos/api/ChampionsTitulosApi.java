/*
 * Static facade over the titles system that keeps no state of its own. Every method forwards its
 * arguments to TitulosServico, except def, which reads TitulosCatalogo; concederUmaVez also adds a
 * fixed true flag and turns the returned status into its name.
 */
package com.dragonminez.champions.titulos.api;

import com.dragonminez.champions.titulos.comum.TituloDef;
import com.dragonminez.champions.titulos.comum.TituloMeu;
import com.dragonminez.champions.titulos.servidor.TitulosCatalogo;
import com.dragonminez.champions.titulos.servidor.TitulosServico;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * API publica do sistema de Titulos.
 */
public final class ChampionsTitulosApi {
    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ChampionsTitulosApi() {
    }

    /** Concede o titulo uma unica vez; retorna o nome do status resultante. */
    public static String concederUmaVez(UUID conta, String nomeDaConta, String tituloId, String origem) {
        // Calls the five-argument overload with true and returns name() of the result, so callers
        // get a plain string instead of the service's status type.
        return TitulosServico.conceder(conta, nomeDaConta, tituloId, origem, true).name();
    }

    public static boolean conceder(UUID conta, String nomeDaConta, String tituloId, String origem) {
        return TitulosServico.conceder(conta, nomeDaConta, tituloId, origem);
    }

    public static boolean tem(UUID conta, String tituloId) {
        return TitulosServico.tem(conta, tituloId);
    }

    public static boolean remover(UUID conta, String tituloId) {
        return TitulosServico.remover(conta, tituloId);
    }

    public static boolean equipar(UUID conta, String tituloId) {
        return TitulosServico.equipar(conta, tituloId);
    }

    public static void desequipar(UUID conta) {
        TitulosServico.desequipar(conta);
    }

    public static Optional<String> equipado(UUID conta) {
        return TitulosServico.equipado(conta);
    }

    public static List<TituloMeu> lista(UUID conta) {
        return TitulosServico.lista(conta);
    }

    public static Optional<TituloDef> def(String tituloId) {
        // The catalog may return null for an unknown id, and ofNullable turns that into an empty
        // Optional.
        return Optional.ofNullable(TitulosCatalogo.def(tituloId));
    }

    public static int progresso(UUID conta, String tituloId) {
        return TitulosServico.progresso(conta, tituloId);
    }

    /**
     * Unlike the UUID-keyed methods above, this one and the next two look the player up by name.
     */
    public static String textoEquipado(String nomeDoJogador, String idioma) {
        return TitulosServico.textoEquipado(nomeDoJogador, idioma);
    }

    public static String corEquipada(String nomeDoJogador) {
        return TitulosServico.corEquipada(nomeDoJogador);
    }

    public static int raridadeEquipada(String nomeDoJogador) {
        return TitulosServico.raridadeEquipada(nomeDoJogador);
    }

    public static String recarregar() {
        return TitulosServico.recarregar();
    }
}
