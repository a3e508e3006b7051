package com.dragonminez.champions.fauna.espaco.cliente;

import com.dragonminez.champions.fauna.espaco.Porte;

/**
 * Como uma espécie se desenha: arquivos do modelo, raio visual, caixa visual (largura, altura e
 * centro em relação ao centro do corpo), porte para o lod, cor de acento, clipe de repouso e o
 * desvio das centelhas.
 */
public record DesenhoEspecie(String id, String modelo, String textura, String animacao,
                             float raio, Porte porte, int acento, String clipeVivo,
                             float larguraVb, float alturaVb, float[] centroVb,
                             double desvio, boolean disfarce) {

    /** Altura do centro do corpo acima dos pés, para uma entidade desta altura. */
    public static double alturaDoCentro(float altura) {
        return altura * 0.5;
    }
}
