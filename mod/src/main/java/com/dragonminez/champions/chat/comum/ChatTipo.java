package com.dragonminez.champions.chat.comum;

/**
 * O que a mensagem é.
 *
 * <p>{@link #JOGADOR} é a conversa. Todo o resto é <b>sistema</b> — alerta de
 * venda, drop, evento, aviso de clã.</p>
 */
public enum ChatTipo {
    //Mensagem de jogador.
    JOGADOR,
    //Anúncios ([!] / ◆ sem venda).
    ANUNCIO,
    //Venda realizada ("◆ ... adquiriu ...").
    VENDA,
    //Eventos de mundo (Invasão, Halloween, Torneio...) e ✦ sem cor própria.
    EVENTO,
    //✦ em laranja.
    CONQUISTA,
    //✦ em magenta.
    DROP,
    //Mensagem do sistema que começa em vermelho.
    ERRO,
    //Mensagem do sistema que começa em verde.
    SUCESSO,
    //Aviso de clã ([Clã], trégua, promoção/rebaixamento de rank).
    AVISO_CLA,
    //Texto de sistema sem assinatura.
    NORMAL,
    //Linha em branco.
    VAZIA
}
