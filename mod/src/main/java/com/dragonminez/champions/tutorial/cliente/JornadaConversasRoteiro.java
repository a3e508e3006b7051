package com.dragonminez.champions.tutorial.cliente;

import com.dragonminez.champions.conversa.cliente.ConversaModelo;
import com.dragonminez.champions.tutorial.JornadaDados;

/**
 * A parte da conversa que não precisa de tela: monta os nós navegáveis a partir do espelho do roteiro, e cada cartão
 * vira opção.
 */
public final class JornadaConversasRoteiro {

    public static final String FONTE = "jornada";

    private JornadaConversasRoteiro() {
    }

    /**
     * Monta o nó {@code id} da conversa {@code conversaId}. Nulo quando o espelho não traz a conversa, ou quando o nó não
     * existe.
     */
    public static ConversaModelo.No no(JornadaDados dados, String conversaId, String id, Textos t, Object[] args, boolean realidades) {
        JornadaDados.Conversa conversa = dados == null ? null : dados.conversas.get(conversaId);
        if (conversa == null) return null;
        // A null or empty id means the root node "inicio".
        JornadaDados.No no = conversa.nos().get(id == null || id.isEmpty() ? "inicio" : id);
        if (no == null) return null;

        Object[] a = args == null ? new Object[0] : args;
        ConversaModelo.No pronto = new ConversaModelo.No(no.id()).literal(t.t(no.fala(), a));
        for (JornadaDados.Cartao cartao : no.cartoes()) {
            // Cartão condicionado a Realidades some enquanto a aba não está visível.
            if ("realidades".equals(cartao.se()) && !realidades) continue;
            // The raw label key is kept alongside the translated literal.
            ConversaModelo.Opcao opcao = ConversaModelo.Opcao.de(cartao.id(), tipo(cartao.tipo()), cartao.rotulo(), acao(cartao.faz()))
                    .literal(t.t(cartao.rotulo(), a));
            if (!cartao.dica().isEmpty()) opcao = opcao.comDica(t.t(cartao.dica(), a));
            pronto.add(opcao);
        }
        pronto.volta = no.volta();
        return pronto;
    }

    /** Tipo desconhecido vira CONVERSA. */
    static ConversaModelo.Tipo tipo(String nome) {
        // valueOf is exact and case-sensitive, so "conversa" in lowercase also falls back.
        try {
            return ConversaModelo.Tipo.valueOf(nome);
        } catch (IllegalArgumentException ignoradaDeProposito) {
            return ConversaModelo.Tipo.CONVERSA;
        }
    }

    public static ConversaModelo.Acao acao(String faz) {
        if (faz == null || faz.isEmpty()) return ConversaModelo.Acao.de(ConversaModelo.Faz.NADA);
        if (faz.equals("fechar")) return ConversaModelo.Acao.de(ConversaModelo.Faz.FECHAR);
        // The exact "voltar" is tested before the "voltar:" prefix. "voltar:x" goes back to "x".
        if (faz.equals("voltar")) return ConversaModelo.Acao.de(ConversaModelo.Faz.VOLTAR);
        if (faz.startsWith("voltar:")) return ConversaModelo.Acao.de(ConversaModelo.Faz.VOLTAR, faz.substring(7));
        if (faz.startsWith("ir:")) return ConversaModelo.Acao.de(ConversaModelo.Faz.IR, faz.substring(3));
        // The source tag FONTE routes the choice back to this tutorial. For example,
        // "extra:abrir:mapa" carries "abrir:mapa".
        if (faz.startsWith("extra:")) return new ConversaModelo.Acao(ConversaModelo.Faz.EXTRA, FONTE, faz.substring(6), 0, 0);
        // Unknown actions do nothing instead of failing.
        return ConversaModelo.Acao.de(ConversaModelo.Faz.NADA);
    }

    /** A tradução: a chave e os argumentos viram o texto final. */
    public interface Textos {
        String t(String chave, Object... a);
    }
}
