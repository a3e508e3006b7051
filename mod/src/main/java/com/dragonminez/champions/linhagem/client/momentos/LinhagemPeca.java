package com.dragonminez.champions.linhagem.client.momentos;

import java.util.Map;

/**
 * Uma PECA do momento: a unidade que se compoe pra construir os efeitos de uma cena. O roteiro do
 * momentos.json referencia as pecas por id.
 */
public interface LinhagemPeca {

    /** Roda a cada atualizacao enquanto a peca vive. {@code t} = tempo da animacao. */
    void atualizar(float t);

    /** Recebe um evento do roteiro e os params dele. Padrao: ignora. */
    default void evento(String nome, Map<String, Object> params, float t) {}

    /** O slot encerrou. Padrao: nada. */
    default void encerrar(float t) {}

    /** Ja cumpriu a vida e libera o slot. */
    boolean acabou();

    /** Cai agora, sem esperar a vida. */
    void remover();
}
