/*
 * Screens every UI action before it reaches the Porta. It checks ids against fixed patterns,
 * charges a per-player token bucket, and stores results by operation id so a repeated request is
 * answered from memory instead of running twice. acao returns null to drop a request. Otherwise it
 * returns a Resposta with a freshly built profile projection, the result name and the echoed
 * operation id. Per-player state lives in two bounded maps on the instance.
 */
package com.dragonminez.champions.almas.servidor.ui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camada independente de plataforma das ações da TABELA: validação, orçamento e desduplicação.
 */
public final class AlmasUiServico {
    private static final Logger LOG = LoggerFactory.getLogger("Almas/UI");
    private static final Pattern ALMA = Pattern.compile("[A-Za-z0-9_:-]{1,64}");
    /**
     * Unlike ALMA and OPERACAO_EXTENSAO, screen operation ids may not contain ':'.
     */
    private static final Pattern OPERACAO = Pattern.compile("[A-Za-z0-9-]{3,64}");
    private static final Pattern COTACAO = Pattern.compile("[A-Za-z0-9_:.+/=-]{1,160}");
    private static final Pattern NOME_ACAO = Pattern.compile("[a-z0-9_]{1,32}");
    private static final Pattern OPERACAO_EXTENSAO = Pattern.compile("[A-Za-z0-9:-]{3,64}");

    /**
     * The token bucket holds up to 40 tokens, refills at 20 per second, and spends one per charged
     * call.
     */
    static final float BALDE = 40F;
    static final float RECARGA_S = 20F;
    static final int OPERACOES_LEMBRADAS = 32;
    static final int JOGADORES_LEMBRADOS = 1024;
    static final int VISTAS_POR_PEDIDO = 16;
    static final long XP_MAX = 10_000_000L;

    /** Fachada do Core, sem tipo do Forge. */
    public interface Porta {
        boolean disponivel();
        String json(String almaAberta);
        String equipar(String slot, String alma, String operacao);
        String despertar(String alma, int estrelaNova, String cotacao, String operacao);
        String dissolver(String alma, String operacao);
        String treinar(String alma, long xp, String operacao);
        String vista(String alma);

        /**
         * Ações de extensão fora da fachada pública do Core.
         */
        String extensao(String acao, String campos, String operacao);
    }

    /**
     * resultado is empty for "abrir"; operacao is the request's id sent back.
     */
    public record Resposta(String json, String resultado, String operacao) {
    }

    private static final class Jogador {
        float fichas = BALDE;
        /**
         * Caller time in milliseconds of the last charged call; a new player starts with a full
         * bucket.
         */
        long ultimo;
        /**
         * Kept in insertion order, so once more than 32 operation ids are stored the oldest is
         * dropped and its id could run again.
         */
        final Map<String, String> feitas =
                new LinkedHashMap<>(16, 0.75F, false) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<String, String> entrada) {
                        return size() > OPERACOES_LEMBRADAS;
                    }
                };
    }

    /**
     * Kept in access order, so each lookup moves a player to the end. Past 1024 players the least
     * recently seen one is evicted, losing its bucket and its operation memory.
     */
    private final Map<UUID, Jogador> jogadores
            = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Jogador> entrada) {
            return size() > JOGADORES_LEMBRADOS;
        }
    };

    /**
     * ultimo is the caller's current time in milliseconds. A null return rejects the request with
     * no reply. That happens for null arguments, a malformed operation or soul id, an empty
     * bucket, or invalid action fields.
     */
    public Resposta acao(Porta porta, UUID uuid, String acao, String campos,
                         String operacao, long ultimo) {
        if (acao == null || campos == null || operacao == null || uuid == null) {
            return null;
        }
        boolean abrir = acao.equals("abrir");
        boolean acaoDaTela = acao.equals("vista")
                || acao.equals("equipar")
                || acao.equals("despertar")
                || acao.equals("dissolver")
                || acao.equals("treinar");
        // Every action except "abrir" needs a well-formed operation id; "abrir" may send an empty
        // one.
        if (!abrir && !(acaoDaTela ? OPERACAO : OPERACAO_EXTENSAO).matcher(operacao).matches()) {
            return null;
        }
        if (abrir && !operacao.isEmpty() && !OPERACAO.matcher(operacao).matches()) {
            return null;
        }

        Jogador jogador = jogadores.computeIfAbsent(uuid, chave -> new Jogador());
        // Refill grows with elapsed time and is capped at 40. For example, 0.5 tokens and 100 ms
        // later gives 0.5 + 0.1 * 20 = 2.5. The token is spent before soul ids and fields are
        // checked, so malformed requests still cost one.
        jogador.fichas = Math.min(BALDE, jogador.fichas
                + (ultimo - jogador.ultimo) / 1000F * RECARGA_S);
        jogador.ultimo = ultimo;
        if (jogador.fichas < 1F) {
            return null;
        }
        jogador.fichas--;
        String alma = campo(campos, "alma");
        try {
            // An unavailable provider still costs the token, and nothing is stored under the
            // operation id.
            if (!porta.disponivel()) {
                return new Resposta("{\"indisponivel\":true}", "PROVIDER_UNAVAILABLE", operacao);
            }
            return switch (acao) {
                case "abrir" -> {
                    if (!alma.isEmpty() && !ALMA.matcher(alma).matches()) {
                        yield null;
                    }
                    yield new Resposta(porta.json(alma), "", operacao);
                }
                case "vista" -> {
                    // "vista" takes up to 16 comma-separated soul ids. An empty list or any bad id
                    // drops the whole request before any id is marked.
                    String[] partes = alma.split(",");
                    if (alma.isEmpty() || partes.length > VISTAS_POR_PEDIDO) {
                        yield null;
                    }
                    for (String parte : partes) {
                        if (!ALMA.matcher(parte).matches()) {
                            yield null;
                        }
                    }
                    // A replayed operation id returns the stored result without calling the Porta
                    // again, but the projection is rebuilt from current state.
                    String feita = jogador.feitas.get(operacao);
                    if (feita == null) {
                        feita = "SUCCESS";
                        // Every id is tried. The result stays SUCCESS only if all succeed;
                        // otherwise it is the last non-SUCCESS result.
                        for (String parte : partes) {
                            String res = porta.vista(parte);
                            if (!"SUCCESS".equals(res)) {
                                feita = res;
                            }
                        }
                        jogador.feitas.put(operacao, feita);
                    }
                    yield new Resposta(porta.json(""), feita, operacao);
                }
                case "equipar", "despertar", "dissolver", "treinar" -> {
                    // Only equipar may leave the soul empty, and the projection then opens no
                    // soul.
                    boolean semAlma = acao.equals("equipar") && alma.isEmpty();
                    if (!semAlma && !ALMA.matcher(alma).matches()) {
                        yield null;
                    }
                    String feita = jogador.feitas.get(operacao);
                    if (feita == null) {
                        feita = executar(porta, acao, campos, alma, operacao);
                        // Invalid fields are not stored, so the same operation id can be retried
                        // with corrected fields.
                        if (feita == null) {
                            yield null;
                        }
                        jogador.feitas.put(operacao, feita);
                        // A refused dissolve is logged only the first time for a given operation
                        // id.
                        if (acao.equals("dissolver") && !"SUCCESS".equals(feita)) {
                            LOG.info("Almas: dissolver recusado: jogador {} alma {} -> {}",
                                    uuid, alma, feita);
                        }
                    }
                    yield new Resposta(porta.json(semAlma ? "" : alma), feita, operacao);
                }
                default -> {
                    if (!NOME_ACAO.matcher(acao).matches()) {
                        yield null;
                    }
                    String feita = jogador.feitas.get(operacao);
                    if (feita == null) {
                        feita = porta.extensao(acao, campos, operacao);
                        if (feita == null) {
                            // A null extension result is stored as INVALID, so replays give the
                            // same answer.
                            feita = "INVALID";
                        }
                        jogador.feitas.put(operacao, feita);
                    }
                    // The soul field is reopened in the projection only when it is a valid soul
                    // id.
                    yield new Resposta(porta.json(ALMA.matcher(alma).matches() ? alma : ""),
                            feita, operacao);
                }
            };
        } catch (RuntimeException | LinkageError falha) {
            // Any runtime or linkage failure, including one inside a Porta call, becomes an
            // unavailable reply. The token stays spent and nothing is stored.
            LOG.warn("Almas: a tela falhou em {}: {}", acao, falha.toString());
            return new Resposta("{\"indisponivel\":true}", "PROVIDER_UNAVAILABLE", operacao);
        }
    }

    /**
     * Checks the fields each action needs and calls the Porta. It returns null when a field is
     * missing, malformed or out of range.
     */
    private static String executar(Porta porta, String acao, String campos,
                                   String alma, String operacao) {
        return switch (acao) {
            case "equipar" -> {
                String slot = campo(campos, "slot");
                if (!slot.equals("CHAMADO") && !slot.equals("ECO1") && !slot.equals("ECO2")) {
                    yield null;
                }
                yield porta.equipar(slot, alma, operacao);
            }
            case "despertar" -> {
                // The star must be from 2 to 5, and a non-numeric value parses to -1 and is
                // rejected. The quotation must match COTACAO.
                int inteiro = inteiro(campo(campos, "estrela"));
                String cotacao = campo(campos, "cotacao");
                yield inteiro >= 2 && inteiro <= 5 && COTACAO.matcher(cotacao).matches()
                        ? porta.despertar(alma, inteiro, cotacao, operacao) : null;
            }
            case "dissolver" -> porta.dissolver(alma, operacao);
            case "treinar" -> {
                long quantidade = longo(campo(campos, "xp"));
                // xp must lie between 1 and 10,000,000; non-numeric input becomes -1 and fails the
                // check.
                yield quantidade >= 1L && quantidade <= XP_MAX
                        ? porta.treinar(alma, quantidade, operacao) : null;
            }
            default -> null;
        };
    }

    /**
     * campos holds "key=value" pairs separated by ';'. The first pair with a matching key wins,
     * and its value may itself contain '='. Pairs with an empty key or no '=' are skipped, and a
     * missing key gives "". For example, campo("slot=ECO1;alma=a:b", "alma") is "a:b".
     */
    static String campo(String campos, String chave) {
        for (String par : campos.split(";")) {
            int sep = par.indexOf('=');
            if (sep > 0 && par.substring(0, sep).equals(chave)) {
                return par.substring(sep + 1);
            }
        }
        return "";
    }

    private static int inteiro(String texto) {
        try {
            return Integer.parseInt(texto);
        } catch (NumberFormatException erro) {
            return -1;
        }
    }

    private static long longo(String texto) {
        try {
            return Long.parseLong(texto);
        } catch (NumberFormatException erro) {
            return -1L;
        }
    }
}
