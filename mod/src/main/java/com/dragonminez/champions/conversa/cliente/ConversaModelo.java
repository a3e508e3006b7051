package com.dragonminez.champions.conversa.cliente;

import java.util.ArrayList;
import java.util.List;

/**
 * O modelo da conversa que a tela mostra: nós com fala e cartões de opção, cada opção com a ação que executa.
 */
public final class ConversaModelo {

    private ConversaModelo() {}

    /** Como o cartão se apresenta. */
    public enum Tipo { MISSAO, ENTREGA, ANDAMENTO, LOJA, SERVICO, TREINO, VIAGEM, CONVERSA, CONFIRMAR, VOLTAR, SAIR, ENTRADA }

    /** O que escolher faz de verdade. */
    public enum Faz {
        FECHAR, VOLTAR, IR,
        MISSAO_ACEITAR, MISSAO_ENTREGAR,
        NPC,
        NPC_PESO,
        FALA,
        DECIDIR,
        TELA_HABILIDADES, TELA_MINIGAME, TELA_ESTUDIO,
        ULTIMATE,
        ESCOLHA,
        /** Delegado a uma {@link com.dragonminez.champions.conversa.cliente.ConversaExtras.Fonte}. */
        EXTRA,
        NADA
    }

    /** A ação já com os alvos prontos. */
    public record Acao(Faz faz, String a, String b, int n, int v) {

        public static Acao de(Faz faz) { return new Acao(faz, "", "", 0, 0); }
        public static Acao de(Faz faz, String a) { return new Acao(faz, a, "", 0, 0); }
        public static Acao de(Faz faz, String a, String b) { return new Acao(faz, a, b, 0, 0); }
        public static Acao npc(String npc, int no) { return new Acao(Faz.NPC, npc, "", no, 0); }
        public static Acao npc(String npc, int no, int i) { return new Acao(Faz.NPC, npc, "", no, i); }
        public static Acao decidir(String npc) { return new Acao(Faz.DECIDIR, npc, "", 0, 0); }
    }

    /**
     * @param tipo     como o cartão se apresenta
     * @param rotulo   uma chave de tradução, ou o texto em si quando {@code literal}
     * @param args     argumentos da chave ({@code null} vira vazio)
     * @param literal  {@code true} se {@code rotulo} já é o texto pronto
     * @param detalhe  texto miúdo do cartão, ou {@code ""}
     * @param selo     o selo do cartão, ou {@code ""}
     * @param ativa    se dá pra escolher agora
     * @param dica     por que está travada, ou {@code ""}
     * @param acao     o que acontece se escolher
     */
    public record Opcao(String id, Tipo tipo, String rotulo, Object[] args, boolean literal,
                        String detalhe, String selo, boolean ativa, String dica, Acao acao) {

        /**
         * Only args, detalhe, selo and dica are normalized; id, tipo, rotulo and acao may still be
         * null. The args array is kept as given, so later changes to it show in the card.
         */
        public Opcao {
            args = args == null ? new Object[0] : args;
            detalhe = detalhe == null ? "" : detalhe;
            selo = selo == null ? "" : selo;
            dica = dica == null ? "" : dica;
        }

        /**
         * An active card with a translation-key label and no extras.
         */
        public static Opcao de(String id, Tipo tipo, String rotulo, Acao acao) {
            return new Opcao(id, tipo, rotulo, null, false, "", "", true, "", acao);
        }

        /**
         * Each "com" method returns a new record. A null varargs array becomes empty.
         */
        public Opcao comArgs(Object... novos) { return new Opcao(id, tipo, rotulo, novos, literal, detalhe, selo, ativa, dica, acao); }
        public Opcao comDetalhe(String novo) { return new Opcao(id, tipo, rotulo, args, literal, novo, selo, ativa, dica, acao); }
        public Opcao comSelo(String novo) { return new Opcao(id, tipo, rotulo, args, literal, detalhe, novo, ativa, dica, acao); }
        /**
         * Locks the card and stores the reason as the hint. comDica changes the hint but keeps
         * ativa.
         */
        public Opcao travada(String porque) { return new Opcao(id, tipo, rotulo, args, literal, detalhe, selo, false, porque, acao); }
        public Opcao comDica(String nova) { return new Opcao(id, tipo, rotulo, args, literal, detalhe, selo, ativa, nova, acao); }

        /** Troca o rótulo por um texto já pronto, não chave. */
        public Opcao literal(String novo) { return new Opcao(id, tipo, novo, args, true, detalhe, selo, ativa, dica, acao); }
    }

    /** A folha de objetivo de uma missão. */
    public static final class Folha {
        public String questId = "";
        public String titulo = "";
        public String descricao = "";
        public Tipo estado = Tipo.MISSAO;
        /**
         * These lists must stay the same length as their parallels. Add only through objetivo and
         * recompensa.
         */
        public final List<String> objetivos = new ArrayList<>();
        /** Paralelo a {@code objetivos}: {@code [atual, necessario]}. */
        public final List<int[]> progresso = new ArrayList<>();
        public final List<String> recompensas = new ArrayList<>();
        /** Paralelo a {@code recompensas}: se a recompensa é um cabeçalho em vez de item concreto. */
        public final List<Boolean> cabecalho = new ArrayList<>();
        /** Paralelo a {@code recompensas}: se a recompensa está travada. */
        public final List<Boolean> travada = new ArrayList<>();

        public void objetivo(String texto, int atual, int qtd) {
            objetivos.add(texto);
            progresso.add(new int[]{atual, qtd});
        }

        public void recompensa(String item, boolean cabecalhoItem, boolean bloqueada) {
            recompensas.add(item);
            cabecalho.add(cabecalhoItem);
            travada.add(bloqueada);
        }
    }

    /** Um nó da conversa como a tela vê: a fala e a lista de cartões. */
    public static final class No {

        public final String id;
        public String fala = "";
        /** Argumentos da chave de {@link #fala}. */
        public Object[] falaArgs = new Object[0];
        /** Fala já pronta, ou {@code null}. */
        public String falaLiteral;
        /** Os cartões, na ordem. */
        public final List<Opcao> opcoes = new ArrayList<>();
        /** A folha de objetivo, ou {@code null}. */
        public Folha folha;
        public boolean peso;
        public String volta = "";

        public No(String id) { this.id = id; }

        /**
         * Clears falaLiteral. Call literal after fala, not before, or the ready text is lost.
         */
        public No fala(String chave, Object... args) {
            this.fala = chave;
            this.falaArgs = args == null ? new Object[0] : args;
            this.falaLiteral = null;
            return this;
        }

        /**
         * Keeps the fala key and its args.
         */
        public No literal(String texto) {
            this.falaLiteral = texto;
            return this;
        }

        public No add(Opcao cartao) {
            // Null cards are ignored.
            if (cartao != null) opcoes.add(cartao);
            return this;
        }

        /** Quantos cartões dá pra escolher (tira os de tipo {@code ENTRADA}). */
        public int escolhiveis() {
            int n = 0;
            for (Opcao o : opcoes) if (o.tipo() != Tipo.ENTRADA) n++;
            return n;
        }

        /** A opção de número {@code tecla} (1-based) entre as escolhíveis, pulando as de tipo {@code ENTRADA}. */
        public Opcao porTecla(int tecla) {
            // Keys count only non-ENTRADA cards. With [ENTRADA, A, B], key 1 is A. Zero, negative
            // or too-large keys give null.
            int vista = 0;
            for (Opcao o : opcoes) {
                if (o.tipo() == Tipo.ENTRADA) continue;
                if (++vista == tecla) return o;
            }
            return null;
        }

        /**
         * A tecla (1-9) daquela opção: a contagem entre escolhíveis, não a posição na lista. Opção de tipo
         * {@code ENTRADA}, fora da lista ou além da nona dá 0.
         */
        public int tecla(Opcao alvo) {
            int vista = 0;
            for (Opcao o : opcoes) {
                if (o.tipo() == Tipo.ENTRADA) continue;
                vista++;
                // Compares by identity, so an equal but different Opcao instance is not found.
                // Past the ninth, it returns 0 because only keys 1-9 exist.
                if (o == alvo) return vista <= 9 ? vista : 0;
            }
            return 0;
        }
    }
}
