package com.dragonminez.champions.almas.cliente.tela;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * O antiespam dos botões das almas. Cada pedido leva um rótulo de operação;
 * a resposta do servidor volta com esse rótulo e fecha o pedido.
 */
public final class AlmasPedidos {

    /** Um pedido: já vai com o seu número. */
    public record Pedido(String chave, String acao, String campos, String operacao) {}

    /** A trava do botão, em milissegundos, de quem apertou até a resposta chegar. */
    public static final long ESPERA_MS = 5000L;

    /**
     * enviadoEm moves forward on each resend, while the Pedido and its label stay the same.
     */
    private static final class Vivo {
        final Pedido p;
        long enviadoEm;
        Vivo(Pedido p, long agora) { this.p = p; this.enviadoEm = agora; }
    }

    private final Map<String, Vivo> vivos = new LinkedHashMap<>();
    /** Número -> chave, para a resposta achar o pedido pelo mesmo rótulo. */
    private final Map<String, String> porOperacao = new HashMap<>();
    /** Números já recebidos. Uma resposta duplicada não pode zerar outro pedido igual. */
    private final Set<String> respondidas = new HashSet<>();
    private final LongSupplier sorteio;
    private long contagem;

    /** {@code sorteio} fornece a parte sorteada do rótulo de cada pedido. */
    public AlmasPedidos(LongSupplier sorteio) {
        this.sorteio = sorteio;
    }

    /** Cria o pedido, ou {@code null} se um igual ainda está dentro da espera. */
    public Pedido pedir(String acao, String campos, long agora) {
        String chave = acao + "|" + campos;
        Vivo v = vivos.get(chave);
        if (v != null) {
            // Inside the wait, a repeated press sends nothing.
            if (agora - v.enviadoEm < ESPERA_MS) return null;
            // Esgotou sem resposta: reenvia o mesmo pedido.
            v.enviadoEm = agora;
            return v.p;
        }
        // The label is the drawn value in unsigned base 36 plus the per-instance counter, so a
        // draw of 35 on the first pedido gives "z-1". The counter keeps labels distinct even if
        // draws repeat.
        String op = Long.toUnsignedString(sorteio.getAsLong(), 36) + "-"
                + Long.toString(++contagem, 36);
        Pedido p = new Pedido(chave, acao, campos, op);
        vivos.put(chave, new Vivo(p, agora));
        porOperacao.put(op, chave);
        return p;
    }

    /** Está esse mesmo pedido esperando resposta? (para desenhar o cooldown do botão) */
    public boolean esperando(String acao, String campos, long agora) {
        Vivo v = vivos.get(acao + "|" + campos);
        return v != null && agora - v.enviadoEm < ESPERA_MS;
    }

    /** Algum pedido dessa ação ainda está esperando, qualquer que seja o alvo? */
    public boolean esperandoAcao(String acao, long agora) {
        for (Vivo v : vivos.values()) {
            if (v.p.acao.equals(acao) && agora - v.enviadoEm < ESPERA_MS) return true;
        }
        return false;
    }

    /**
     * Fecha o pedido pelo número que a resposta trouxe, e devolve o pedido correspondente.
     * {@code null} é uma resposta de outra tela, ou a segunda entrega do mesmo rótulo.
     */
    public Pedido resposta(String operacao) {
        // A label is accepted only once. It is recorded even when unknown, so a repeat of it is
        // also ignored.
        if (operacao == null || operacao.isEmpty() || !respondidas.add(operacao)) return null;
        String chave = porOperacao.remove(operacao);
        if (chave == null) return null;
        Vivo v = vivos.remove(chave);
        return v == null ? null : v.p;
    }

    /** Lê um campo de um corpo {@code nome=valor;nome=valor}; vazio se faltar. */
    public static String campo(String campos, String nome) {
        if (campos == null) return "";
        for (String par : campos.split(";")) {
            int i = par.indexOf('=');
            // The name must be non-empty, and the value keeps any later '='. In "alma=a1;slot=2",
            // asking for slot gives "2", and the first match wins.
            if (i > 0 && par.substring(0, i).equals(nome)) return par.substring(i + 1);
        }
        return "";
    }

    /**
     * Confirmação por segurar: o botão precisa ficar apertado por {@link #MS} ms
     * antes de disparar.
     */
    public static final class Segurar {
        /** Tempo de segurar, em milissegundos. */
        public static final long MS = 1000L;

        private String id;
        private long desde;
        private boolean disparou;

        /** O botão foi apertado: o relógio começa agora, do zero. */
        public void apertar(String id, long agora) {
            this.id = id;
            // Clearing disparou lets the new press fire again.
            desde = agora;
            disparou = false;
        }

        public void soltar() {
            id = null;
            disparou = false;
        }

        public String id() {
            return id;
        }

        public boolean em(String id) {
            // Null-safe: with nothing held, no id matches.
            return id != null && id.equals(this.id);
        }

        /** De 0 a 1, o progresso do botão segurado. */
        public float progresso(String id, long agora) {
            if (!em(id)) return 0f;
            // Clamped to 0..1, so 500 ms into the hold gives 0.5.
            return Math.max(0f, Math.min(1f, (agora - desde) / (float) MS));
        }

        /**
         * Faz a conta a cada quadro: {@code true} uma vez só, no quadro em que a escolha tem
         * de acontecer. Se o botão foi solto ({@code ainda} falso) o relógio desiste, e
         * voltar a apertar conta tudo de novo.
         */
        public boolean completou(String id, boolean ainda, long agora) {
            if (!em(id)) return false;
            if (!ainda) {
                soltar();
                return false;
            }
            // disparou makes one long hold fire only once; only soltar or apertar rearm it.
            if (disparou || agora - desde < MS) return false;
            disparou = true;
            return true;
        }
    }
}
