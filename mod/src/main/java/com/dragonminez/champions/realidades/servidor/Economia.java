/*
 * Bridges to an external economy driven by console commands. Each request clears any old reply for
 * its id, runs a command, then removes and reads the reply that pagamento, saldo, entregue or
 * requisito stored. So a reply is seen only if it is written before executar returns. Without
 * registrar, requests report no economy. When the console is missing or throws, they report no
 * reply. esquecer clears the registration and the shared reply maps but keeps the console.
 */
package com.dragonminez.champions.realidades.servidor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ponte com a economia externa do servidor. Os pedidos saem como
 * comandos pelo {@link Console}; as respostas chegam por operação
 * nos mapas e são lidas logo após o comando.
 */
public final class Economia {

    /** Por onde saem os comandos para a economia. */
    public interface Console {
        /**
         * Gets the whole command line; a RuntimeException thrown here makes the request count as
         * unanswered.
         */
        void executar(String comando);
    }

    /** Resultado de uma cobrança. */
    public enum Cobranca { PAGO, RECUSADO, SEM_RESPOSTA, SEM_ECONOMIA }

    /**
     * Registration and console are set apart: a registered economy with no console still yields
     * SEM_RESPOSTA, false or null.
     */
    private static volatile boolean registrada;
    private static volatile String fonte = "";
    private static volatile Console console;

    // respostas por operação, gravadas pelos comandos de resposta
    private static final Map<String, Boolean> PAGAMENTOS = new ConcurrentHashMap<>();
    /**
     * Each reply kind has its own map, so ids used for payments, balances, deliveries and
     * requisites never collide.
     */
    private static final Map<String, String> SALDOS = new ConcurrentHashMap<>();
    private static final Map<String, String> ENTREGUES = new ConcurrentHashMap<>();
    private static final Map<String, String> REQUISITOS = new ConcurrentHashMap<>();

    private Economia() {
    }

    public static void definirConsole(Console alvo) {
        console = alvo;
    }

    public static void registrar(String autor) {
        registrada = true;
        // A null author is kept as an empty name.
        fonte = autor == null ? "" : autor;
        RealidadesLog.info("economia externa registrada por '{}'", fonte);
    }

    /** Volta ao estado sem economia e limpa as respostas pendentes. */
    public static void esquecer() {
        registrada = false;
        fonte = "";
        PAGAMENTOS.clear();
        SALDOS.clear();
        ENTREGUES.clear();
        REQUISITOS.clear();
    }

    public static boolean registrada() {
        return registrada;
    }

    public static String fonte() {
        return fonte;
    }

    // ---- respostas recebidas por operação ----

    public static void pagamento(String op, boolean pago) {
        // Replies with a blank id are dropped, and ids are trimmed before storing.
        if (op != null && !op.isBlank()) {
            PAGAMENTOS.put(op.trim(), pago);
        }
    }

    public static void saldo(String op, String saldo) {
        if (op != null && !op.isBlank()) {
            // A null balance is stored as "", so consultarSaldo returns an empty map instead of
            // null, telling "answered empty" apart from "no answer".
            SALDOS.put(op.trim(), saldo == null ? "" : saldo);
        }
    }

    public static void entregue(String op, String idOuErro) {
        if (op != null && !op.isBlank()) {
            ENTREGUES.put(op.trim(), idOuErro == null ? "" : idOuErro);
        }
    }

    public static void requisito(String op, String json) {
        if (op != null && !op.isBlank()) {
            REQUISITOS.put(op.trim(), json == null ? "" : json);
        }
    }

    private static boolean rodar(String comando) {
        Console alvo = console;
        if (alvo == null) {
            return false;
        }
        try {
            alvo.executar(comando);
            // True only means executar returned normally; whether a reply arrived is checked by
            // the caller.
            return true;
        } catch (RuntimeException duvida) {
            RealidadesLog.aviso("comando '{}' falhou: {}", comando, duvida.toString());
            return false;
        }
    }

    /** Cobra os custos ({@code chaves}) do jogador. */
    public static Cobranca cobrar(String jogador, String op, String chaves) {
        if (!registrada) {
            return Cobranca.SEM_ECONOMIA;
        }
        // Clearing first stops a leftover reply from an earlier run with the same op from being
        // read as this one.
        PAGAMENTOS.remove(op); // nenhuma sobra de uma operação anterior
        if (!rodar("realidadescobrar " + jogador + " " + op + " " + chaves)) {
            return Cobranca.SEM_RESPOSTA;
        }
        // Removing consumes the reply, so it is read at most once.
        Boolean resposta = PAGAMENTOS.remove(op);
        if (resposta == null) {
            RealidadesLog.aviso("o /realidadescobrar não respondeu (op {}): confira o 101_champions_realidades.sk", op);
            return Cobranca.SEM_RESPOSTA;
        }
        return resposta ? Cobranca.PAGO : Cobranca.RECUSADO;
    }

    /** Reembolsa custos. */
    public static boolean reembolsar(String jogador, String op, String chaves) {
        if (!registrada) {
            // Without an economy the refund is only logged, with player, op and costs, and
            // reported as false.
            RealidadesLog.aviso("REEMBOLSO SEM ECONOMIA jogador={} op={} custos={} (refazer com /realidadeseco)",
                    jogador, op, chaves);
            return false;
        }
        // True means the command ran; no reply is read for refunds.
        return rodar("realidadesreembolsar " + jogador + " " + op + " " + chaves);
    }

    /** Consulta os saldos; null quando não houve resposta. */
    public static Map<String, Long> consultarSaldo(String jogador, String chaves) {
        if (!registrada) {
            return null;
        }
        // Each query gets a fresh op id, so concurrent queries don't read each other's replies.
        String op = IdsOp.consulta("sd");
        SALDOS.remove(op);
        if (!rodar("realidadessaldo " + jogador + " " + op + " " + chaves)) {
            return null;
        }
        String bruto = SALDOS.remove(op);
        return bruto == null ? null : lerSaldos(bruto);
    }

    /**
     * Pede a entrega de uma recompensa e devolve a resposta da ponte,
     * ou "espera" quando não houve resposta.
     */
    public static String pagar(String jogador, String op, String recompensa,
                        String sufixo, long itemId, String entregueId) {
        if (!registrada) {
            return "espera";
        }
        // Deliveries are matched by entregueId, not by op.
        ENTREGUES.remove(entregueId);
        if (!rodar("realidadespagar " + jogador + " " + op + " " + recompensa
                + " " + (sufixo == null || sufixo.isEmpty() ? "-" : sufixo)
                + " " + itemId + " " + entregueId)) {
            return "espera";
        }
        String resposta = ENTREGUES.remove(entregueId);
        // Any missing reply becomes "espera"; otherwise the reply text is returned as is.
        return resposta == null ? "espera" : resposta;
    }

    /** Consulta um requisito como JSON; null quando não foi possível ler. */
    public static JsonObject requisito(String jogador) {
        if (!registrada) {
            return null;
        }
        String op = IdsOp.consulta("rq");
        REQUISITOS.remove(op);
        if (!rodar("realidadesrequisito " + jogador + " " + op)) {
            return null;
        }
        String json = REQUISITOS.remove(op);
        // A blank reply, a parse error or JSON that is not an object all give null.
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException duvida) {
            return null;
        }
    }

    /**
     * Lê {@code moeda:valor,...}, no máximo 16 moedas. Só a parte
     * inteira entra; valores que estouram viram {@code Long.MAX_VALUE}.
     */
    public static Map<String, Long> lerSaldos(String linha) {
        // Example: "ouro:12.9,gema:abc,:5,prata:99999999999999999999" gives ouro=12 and
        // prata=Long.MAX_VALUE; gema and ":5" are skipped.
        Map<String, Long> saldos = new LinkedHashMap<>();
        if (linha == null) {
            return saldos;
        }
        for (String par : linha.split(",")) {
            int separador = par.indexOf(':');
            // A missing colon or empty name is skipped, and so is any pair once 16 coins are held.
            // A repeated coin overwrites its value but keeps its first position.
            if (separador <= 0 || saldos.size() >= 16) {
                continue;
            }
            String moeda = par.substring(0, separador).trim();
            String valor = par.substring(separador + 1).trim();
            // Cuts at the dot rather than rounding: "12.9" gives 12 and ".5" leaves an empty
            // value, which is skipped.
            int ponto = valor.indexOf('.');
            if (ponto >= 0) {
                valor = valor.substring(0, ponto);
            }
            if (moeda.isEmpty() || valor.isEmpty()
                    || !valor.chars().allMatch(Character::isDigit)) {
                continue;
            }
            try {
                saldos.put(moeda, Long.parseLong(valor));
            } catch (NumberFormatException estoura) {
                // Reached only when the digit string is too long for a long.
                saldos.put(moeda, Long.MAX_VALUE);
            }
        }
        return saldos;
    }
}
