package com.dragonminez.champions.divino.comofunciona;

import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DivinoRegistro;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.MecanicaDivina;
import com.dragonminez.champions.divino.RacaDivina;

import java.util.List;
import java.util.Map;

/** Monta a vista de uma página "como funciona" a partir do conteúdo, da config e do jogador. */
public final class ComoFuncionaPagina {

    private ComoFuncionaPagina() {}

    /** O que o servidor contou do jogador local: raça divina, se tem e se está na forma, maestria e KI máximo. */
    public record Jogador(String raca, boolean temForma, double maestria, boolean naForma, double kiMax) {
        public Jogador {
            raca = raca == null ? "" : raca;
        }
    }

    /**
     * A vista da página da raça e forma pedidas; {@code null} quando o conteúdo não tem essa
     * forma (a forma pedida que falta cai na primeira da raça).
     */
    public static PaginaFormaPintor.Vista vista(ComoFunciona conteudo, String raca, String forma, DivinoConfig config,
                                                ComoFuncionaNumeros.Lado lado, String idioma, ComoFuncionaTextos textos,
                                                ComoFuncionaKi.Dados ki, Jogador jogador, String nomeTecla) {
        if (conteudo == null) return null;
        String r = raca;
        if (r == null || !conteudo.tem(r)) {
            // Sem raça (ou raça desconhecida): a do jogador, senão a primeira do conteúdo.
            r = jogador != null && conteudo.tem(jogador.raca()) ? jogador.raca()
                    : conteudo.racas().isEmpty() ? null : conteudo.racas().get(0);
        }
        if (r == null) return null;
        List<String> formas = conteudo.formas(r);
        if (formas.isEmpty()) return null;
        String f = forma != null && formas.contains(forma) ? forma : formas.get(0);
        ComoFunciona.Forma dados = conteudo.forma(r, f);
        if (dados == null) return null;
        RacaDivina rd = RacaDivina.porId(r);
        ComoFuncionaTextos base = textos == null ? (chave, args) -> chave : textos;
        ComoFuncionaNumeros numeros = new ComoFuncionaNumeros(rd, config, padroes(rd), lado, null, true,
                base.t("comofunciona.ui.pvp"));
        return new PaginaFormaPintor.Vista(filtrar(dados, numeros), numeros, base, formas, conteudo.racas(),
                lado == null ? ComoFuncionaNumeros.Lado.PVE : lado, idioma == null ? "" : idioma, ki, jogador,
                nomeTecla == null ? "" : nomeTecla);
    }

    /** A raça vizinha na ordem do conteúdo ({@code passo} -1 anterior, 1 próxima), dando a volta. */
    public static String vizinha(ComoFunciona conteudo, String raca, int passo) {
        List<String> racas = conteudo == null ? List.of() : conteudo.racas();
        if (racas.isEmpty()) return raca;
        int i = racas.indexOf(raca);
        if (i < 0) return racas.get(0);
        return racas.get(Math.floorMod(i + Integer.signum(passo == 0 ? 1 : passo), racas.size()));
    }

    /** Os números padrão da mecânica da raça (patamar 1), ou vazio. */
    public static Map<String, DivinoConfig.Par> padroes(RacaDivina raca) {
        MecanicaDivina<?> m = raca == null ? null : DivinoRegistro.de(raca);
        Map<String, DivinoConfig.Par> p = m == null ? null : m.numerosPadrao();
        return p == null ? Map.of() : p;
    }

    /** A forma sem os blocos que a config desliga para a raça (dom, graça e preço). */
    public static ComoFunciona.Forma filtrar(ComoFunciona.Forma forma, ComoFuncionaNumeros numeros) {
        if (forma == null || numeros == null || numeros.raca() == null) return forma;
        DivinoConfig cfg = numeros.config();
        RacaDivina r = numeros.raca();
        ComoFunciona.Bloco vazio = new ComoFunciona.Bloco("", List.of());
        return new ComoFunciona.Forma(forma.raca(), forma.forma(), forma.nome(), forma.cor(), forma.medidor(),
                forma.recurso(),
                cfg.item(r, ItemKit.DOM) ? forma.dom() : vazio,
                cfg.item(r, ItemKit.GRACA) ? forma.graca() : vazio,
                cfg.item(r, ItemKit.PRECO) ? forma.preco() : vazio);
    }

    /**
     * Textos com a troca do modo: para um modo dado, a chave {@code chave + "." + modo} vale
     * primeiro; quando ela não tem texto (volta a própria chave), fica a chave comum.
     */
    public static ComoFuncionaTextos comTrocas(ComoFunciona conteudo, String modo, ComoFuncionaTextos base) {
        if (base == null) return (chave, args) -> chave;
        if (modo == null || modo.isBlank()) return base;
        return (chave, args) -> {
            String trocada = chave + "." + modo;
            String t = base.t(trocada, args);
            return t == null || t.equals(trocada) ? base.t(chave, args) : t;
        };
    }
}
