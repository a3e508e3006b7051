package com.dragonminez.champions.realidades.servidor.api;

import com.dragonminez.champions.realidades.comum.Rota;

import java.util.List;

/**
 * Conteúdo estrutural: quais realidades compõem cada caminho, qual a final e os dados de
 * cada realidade.
 */
public interface RealidadesConteudo {

    /** Os IDs das realidades do TRONCO de um caminho, em ordem. */
    List<String> realidades(Rota rota);

    /** ID da realidade FINAL do caminho; "" se não houver. */
    String finalDe(Rota rota);

    /** Todas as errantes. */
    List<String> errantes();

    /** JSON bruto da realidade. "" se ausente. */
    default String json(String realidadeId) { return ""; }

    /** Id da regra da realidade; "" se a realidade não tem. */
    String regra(String realidadeId);

    /** Cenário da realidade; "" se a realidade não tem. */
    String cenario(String realidadeId);

    /** Chefe da realidade; "" se não houver. */
    String chefe(String realidadeId);

    /** Existe realidade com esse id? */
    boolean existe(String realidadeId);
}
