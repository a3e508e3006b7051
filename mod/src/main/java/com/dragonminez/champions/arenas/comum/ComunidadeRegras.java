package com.dragonminez.champions.arenas.comum;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;

/**
 * As regras sobre arenas da comunidade: marcadores aceitos, dono, cotas e esperas de envio,
 * decisoes de revisao, id novo e limitadores de pedidos.
 *
 * <p>O que aqui devolve uma {@link Recusa} explica ao jogador por que a acao foi negada.
 */
public final class ComunidadeRegras {

    /** Cada lado joga com no maximo dois. */
    public static final int LUTADORES_POR_LADO = 2;

    /** Prefixo do id de arena da comunidade (tempo em base 36, ver {@link #novoId}). */
    public static final String PREFIXO_ID = "com_";

    private ComunidadeRegras() {
    }

    /** Uma recusa: chave de traducao e argumentos. Chave vazia quer dizer que passou. */
    public record Recusa(String chave, List<String> args) {

        public static final Recusa OK = new Recusa("", List.of());

        public Recusa {
            // A null key becomes empty, which counts as passing, the same as OK.
            chave = chave == null ? "" : chave;
            args = args == null ? List.of() : List.copyOf(args);
        }

        public static Recusa de(String chave, Object... args) {
            List<String> a = new ArrayList<>();
            // Unlike Mensagem.de, a null varargs array is accepted here.
            if (args != null) for (Object o : args) a.add(String.valueOf(o));
            return new Recusa(chave, a);
        }

        public boolean ok() {
            return chave.isEmpty();
        }
    }

    /** O conjunto exato de marcadores que a comunidade aceita: lados, FFA, intro, espectadores. */
    public static List<String> marcadoresPermitidos(int espectadores) {
        List<String> l = new ArrayList<>();
        for (char lado : new char[]{'a', 'b'}) {
            for (int i = 1; i <= LUTADORES_POR_LADO; i++) {
                l.add(ArenasNomes.nomeEntrada(lado, i));
            }
        }
        for (int i = 1; i <= 8; i++) {
            l.add(ArenasNomes.nomeEntrada("ffa", i));
        }
        l.addAll(ArenasIds.INTRO);
        // The spectator count is clamped to 0..32. Negative gives none, and 40 gives espectador.1
        // through espectador.32.
        for (int i = 1; i <= Math.max(0, Math.min(32, espectadores)); i++) {
            l.add("espectador." + i);
        }
        return l;
    }

    /** Se um marcador e um dos que a comunidade aceita (ver {@link #marcadoresPermitidos}). */
    public static boolean marcadorPermitido(String nome, int espectadores) {
        if (nome == null) return false;
        ArenasNomes.Entrada e = ArenasNomes.entrada(nome);
        if (e != null) {
            if (e.ffa()) return e.numero() <= 8;
            // So os lados a e b passam.
            return ("a".equals(e.lado()) || "b".equals(e.lado())) && e.numero() <= LUTADORES_POR_LADO;
        }
        if (ArenasIds.INTRO.contains(nome)) return true;
        Matcher m = ArenasNomes.ESPECTADOR.matcher(nome);
        // A match without the number group is refused.
        if (!m.matches() || m.group(1) == null) return false;
        // Uses the same cap of 32 as marcadoresPermitidos, so the list and this check agree.
        return Integer.parseInt(m.group(1)) <= Math.min(32, espectadores);
    }

    // ---------------------------------------------------------------------------------
    // Dono
    // ---------------------------------------------------------------------------------

    /** Se o jogador e o autor da arena; so vale para arena da comunidade. */
    public static Recusa dono(ModeloDados m, UUID jogador) {
        if (m == null) return Recusa.de("arenas.comunidade.recusa.nao_encontrada");
        // Non-community arenas are always refused, even for their author. Ownership compares the
        // UUID text with autorUuid.
        if (!"comunidade".equals(m.tipo) || jogador == null || !jogador.toString().equals(m.autorUuid)) {
            return Recusa.de("arenas.comunidade.recusa.nao_dono");
        }
        return Recusa.OK;
    }

    /** Acoes de numero 20 para cima sao de staff. */
    public static boolean acaoDeStaff(byte acao) {
        // The byte is signed, so negative values are never staff actions.
        return acao >= 20;
    }

    /** Acao de staff: so quem revisa passa. */
    public static Recusa portao(byte acao, boolean revisor) {
        // Non-staff actions pass whether or not the player reviews.
        return acaoDeStaff(acao) && !revisor ? Recusa.de("arenas.comunidade.recusa.so_staff") : Recusa.OK;
    }

    // ---------------------------------------------------------------------------------
    // Envio: cotas, cooldown, anti-flood
    // ---------------------------------------------------------------------------------

    /**
     * O que um envio conta na cota, conforme o tipo e o estado do que ja existe.
     *
     * <ul>
     *   <li>{@link #NOVA}: arena nova; conta nas pendentes e no total.</li>
     *   <li>{@link #REVISAO}: revisao em cima da aprovada; conta nas pendentes.</li>
     *   <li>{@link #SUBSTITUI_REVISAO} / {@link #SUBSTITUI_PRINCIPAL}: troca o que ja estava
     *       esperando; nao conta na cota.</li>
     *   <li>{@link #REENVIO}: arena que nao esta pendente nem aprovada volta a ser enviada;
     *       conta nas pendentes.</li>
     * </ul>
     */
    public enum TipoEnvio {
        /**
         * NOVA is the only type that counts toward the creator's total.
         */
        NOVA(true, true, false),
        REVISAO(true, false, true),
        SUBSTITUI_REVISAO(false, false, true),
        SUBSTITUI_PRINCIPAL(false, false, false),
        REENVIO(true, false, false);

        /** Conta na cota de pendentes e na fila. */
        public final boolean somaPendente;
        /** Conta no total de arenas do criador. */
        public final boolean somaTotal;
        /** Mexe na revisao, nao no principal. */
        public final boolean revisao;

        TipoEnvio(boolean somaPendente, boolean somaTotal, boolean revisao) {
            this.somaPendente = somaPendente;
            this.somaTotal = somaTotal;
            this.revisao = revisao;
        }
    }

    /**
     * Que envio e esse, dado o que o criador ja tem.
     *
     * @param principal a arena que o criador ja tem, ou null
     * @param revisaoPendente se essa arena esta com uma versao nova esperando a staff
     */
    public static TipoEnvio tipoDeEnvio(ModeloDados principal, boolean revisaoPendente) {
        if (principal == null) return TipoEnvio.NOVA;
        if ("aprovado".equals(principal.status)) {
            return revisaoPendente ? TipoEnvio.SUBSTITUI_REVISAO : TipoEnvio.REVISAO;
        }
        // A principal that is not approved but has a revision waiting is also replaced, not
        // counted again.
        if ("pendente".equals(principal.status) || revisaoPendente) return TipoEnvio.SUBSTITUI_PRINCIPAL;
        return TipoEnvio.REENVIO;
    }

    /** O que o criador ja tem e o tamanho da fila, para a cota. */
    public record Contagem(int pendentes, int total, int fila) {
    }

    /**
     * Recusa o envio se alguma cota esta estourada ou se ainda ha cooldown.
     *
     * @param ultimoEnvioMs instante do ultimo envio (0 = nunca), para o cooldown
     */
    public static Recusa limites(Contagem c, int maxPendentes, int maxTotal, int cooldownMinutos,
                                 int maxNaFila, TipoEnvio t, long ultimoEnvioMs, long agora) {
        // The order is pending cap, total cap, cooldown, then queue. The first that fails is the
        // one reported. Substitutions skip the caps and the queue but still wait out the cooldown.
        if (t.somaPendente && c.pendentes >= maxPendentes) {
            return Recusa.de("arenas.comunidade.recusa.pendentes", maxPendentes);
        }
        if (t.somaTotal && c.total >= maxTotal) {
            return Recusa.de("arenas.comunidade.recusa.total", maxTotal);
        }
        long falta = espera(ultimoEnvioMs, cooldownMinutos, agora);
        if (falta > 0L) return Recusa.de("arenas.comunidade.recusa.espera", minutosParaCima(falta));
        // Teto da fila de revisao.
        if (t.somaPendente && c.fila >= maxNaFila) {
            return Recusa.de("arenas.comunidade.recusa.fila_cheia");
        }
        return Recusa.OK;
    }

    /** Ms que ainda faltam de cooldown, contando do ultimo envio (0 = nunca, ou ja passou). */
    public static long espera(long ultimoMs, int cooldownMinutos, long agora) {
        if (ultimoMs <= 0 || cooldownMinutos <= 0) return 0L;
        // The multiplication is done in long, so large minute values do not overflow int. For
        // example, last = 1,000 and 5 minutes ends at 301,000. At agora = 61,000, 240,000 ms
        // remain.
        return Math.max(0L, ultimoMs + cooldownMinutos * 60_000L - agora);
    }

    /** Em que instante o cooldown acaba (0 se ja acabou). */
    public static long liberaEm(long ultimoMs, int cooldownMinutos, long agora) {
        long f = espera(ultimoMs, cooldownMinutos, agora);
        // Returns an absolute instant, not a remaining duration.
        return f > 0 ? agora + f : 0L;
    }

    /** Minutos arredondados pra cima, no minimo 1. */
    public static long minutosParaCima(long ms) {
        // Rounds up, so 60,001 ms gives 2 minutes and 0 ms still gives 1.
        return Math.max(1L, (ms + 59_999L) / 60_000L);
    }

    /** Segundos arredondados pra cima, no minimo 1. */
    public static long segundosParaCima(long ms) {
        // Rounds up, so 1 ms gives 1 second and 1,001 ms gives 2.
        return Math.max(1L, (ms + 999L) / 1_000L);
    }

    /** Intervalo minimo entre tentativas. {@code segundos <= 0} desliga a trava. */
    public static Recusa tentativa(long ultimaTentativaMs, int segundos, long agora) {
        if (ultimaTentativaMs <= 0 || segundos <= 0) return Recusa.OK;
        // Same shape as espera, but in seconds and with no clamping. Any positive remainder
        // refuses.
        long falta = ultimaTentativaMs + segundos * 1_000L - agora;
        return falta > 0 ? Recusa.de("arenas.comunidade.recusa.tentativa", segundosParaCima(falta)) : Recusa.OK;
    }

    // ---------------------------------------------------------------------------------
    // Teste
    // ---------------------------------------------------------------------------------

    /** Se o criador pode testar agora: com o teste ligado e fora do cooldown proprio de teste. */
    public static Recusa teste(boolean testeLigado, long ultimoTesteMs, int cooldownMinutos, long agora) {
        // Testing has its own cooldown, separate from the envio cooldown.
        if (!testeLigado) return Recusa.de("arenas.comunidade.recusa.teste_desligado");
        long falta = espera(ultimoTesteMs, cooldownMinutos, agora);
        return falta > 0 ? Recusa.de("arenas.comunidade.recusa.teste_espera", minutosParaCima(falta)) : Recusa.OK;
    }

    // ---------------------------------------------------------------------------------
    // Revisao: transicao de estado das decisoes
    // ---------------------------------------------------------------------------------

    /** O que a decisao faz com o estado. */
    public enum Decisao {
        APROVA_PRINCIPAL,
        PROMOVE_REVISAO,
        REJEITA_PRINCIPAL,
        DESCARTA_REVISAO,
        DESPUBLICA,
        RETIRA_PRINCIPAL
    }

    /** Resultado de uma decisao: ou a recusa, ou o que mudar. */
    public record Passo(Recusa recusa, Decisao decisao) {
        public boolean ok() {
            return recusa.ok();
        }

        static Passo de(Decisao d) {
            return new Passo(Recusa.OK, d);
        }

        static Passo nao(String chave, Object... args) {
            return new Passo(Recusa.de(chave, args), null);
        }
    }

    /** Aprova o que esta pendente: a principal, ou a revisao por cima dela. */
    public static Passo aprovar(String statusPrincipal, boolean temRevisao) {
        return aprovar(statusPrincipal, temRevisao, List.of());
    }

    /**
     * Aprova, recusando promover a revisao de uma arena aprovada que esta em uso agora.
     */
    public static Passo aprovar(String statusPrincipal, boolean temRevisao, List<String> usoAgora) {
        // A pending revision takes precedence over the principal status. It is blocked only when
        // the principal is approved and in use right now.
        if (temRevisao) {
            if ("aprovado".equals(statusPrincipal) && usoAgora != null && !usoAgora.isEmpty()) {
                return Passo.nao("arenas.comunidade.recusa.em_uso_agora", String.join(", ", usoAgora));
            }
            return Passo.de(Decisao.PROMOVE_REVISAO);
        }
        if ("pendente".equals(statusPrincipal)) return Passo.de(Decisao.APROVA_PRINCIPAL);
        return Passo.nao("arenas.comunidade.recusa.nao_pendente");
    }

    /** Rejeita o que esta pendente: a principal, ou so a revisao. Exige motivo. */
    public static Passo rejeitar(String statusPrincipal, boolean temRevisao, String motivo) {
        if (motivo == null || motivo.isBlank()) return Passo.nao("arenas.comunidade.recusa.motivo");
        // With a revision pending, only the revision is discarded and the principal keeps its
        // status.
        if (temRevisao) return Passo.de(Decisao.DESCARTA_REVISAO);
        if ("pendente".equals(statusPrincipal)) return Passo.de(Decisao.REJEITA_PRINCIPAL);
        return Passo.nao("arenas.comunidade.recusa.nao_pendente");
    }

    /** Tira uma arena aprovada do ar. Exige motivo. */
    public static Passo despublicar(String statusPrincipal, String motivo, List<String> usoAgora,
                                    boolean forcar) {
        if (motivo == null || motivo.isBlank()) return Passo.nao("arenas.comunidade.recusa.motivo");
        if (!"aprovado".equals(statusPrincipal)) return Passo.nao("arenas.comunidade.recusa.nao_publicada");
        // Sem forcar, recusa enquanto a arena esta em uso.
        if (!forcar && usoAgora != null && !usoAgora.isEmpty()) {
            return Passo.nao("arenas.comunidade.recusa.em_uso", String.join(", ", usoAgora));
        }
        return Passo.de(Decisao.DESPUBLICA);
    }

    /** O criador retira o que enviou: a revisao cai, ou a principal pendente volta a rascunho. */
    public static Passo retirar(String statusPrincipal, boolean temRevisao) {
        if (temRevisao) return Passo.de(Decisao.DESCARTA_REVISAO);
        if ("pendente".equals(statusPrincipal)) return Passo.de(Decisao.RETIRA_PRINCIPAL);
        return Passo.nao("arenas.comunidade.recusa.nao_pendente");
    }

    /** O status que a principal recebe depois da decisao, ou null se a decisao so mexe na revisao. */
    public static String statusDepois(Decisao d) {
        if (d == null) return null;
        return switch (d) {
            case APROVA_PRINCIPAL, PROMOVE_REVISAO -> "aprovado";
            // Unpublishing ends in the same status as a rejection.
            case REJEITA_PRINCIPAL, DESPUBLICA -> "rejeitado";
            case RETIRA_PRINCIPAL -> "rascunho";
            // Null means the principal keeps its current status.
            case DESCARTA_REVISAO -> null;
        };
    }

    // ---------------------------------------------------------------------------------
    // Id novo
    // ---------------------------------------------------------------------------------

    /**
     * Id novo a partir do tempo em base 36. Se ja existe, tenta o ms seguinte, ate 100000 vezes.
     */
    public static String novoId(long agora, Predicate<String> existe) {
        // Negative times clamp to 0. Each retry adds 1 before encoding, so agora = 36 tries
        // "com_10", then "com_11". A null predicate accepts the first candidate.
        long t = Math.max(0L, agora);
        for (int i = 0; i < 100_000; i++) {
            String id = PREFIXO_ID + Long.toString(t + i, 36);
            if (existe == null || !existe.test(id)) return id;
        }
        // Reached only after 100,000 consecutive ids are taken.
        throw new IllegalStateException("nenhum id livre para a arena");
    }

    /** Vagas livres descontadas as reservadas, nunca abaixo de zero. */
    public static int livresBaixa(int livres, int reservadas) {
        // Negative reservations are ignored. For example, 5 free with 7 reserved gives 0.
        return Math.max(0, livres - Math.max(0, reservadas));
    }

    /** Se ainda sobra vaga livre depois das reservadas. */
    public static boolean aceitaBaixa(int livres, int reservadas) {
        return livresBaixa(livres, reservadas) > 0;
    }

    /** Janela deslizante de no maximo N marcas por minuto. Thread-safe. */
    public static final class Janela {

        /**
         * ArrayDeque is not thread-safe, so every access goes through the synchronized methods.
         */
        private final ArrayDeque<Long> marcas = new ArrayDeque<>();

        /** Tenta passar agora; {@code porMinuto} abaixo de 1 conta como 1. */
        public synchronized boolean tentar(long agora, int porMinuto) {
            while (!marcas.isEmpty() && agora - marcas.peekFirst() >= 60_000L) marcas.pollFirst();
            // Marks exactly 60 s old have already been dropped above. With a limit of 3 and marks
            // at 0, 10,000 and 20,000, a try at 59,999 is refused and one at 60,000 passes. A
            // refused try leaves no mark.
            if (marcas.size() >= Math.max(1, porMinuto)) return false;
            marcas.addLast(agora);
            return true;
        }

        /** Esquece todas as marcas. */
        public synchronized void limpar() {
            marcas.clear();
        }
    }

    /** Limite de pedidos por jogador por segundo, em janela fixa de um segundo. Thread-safe. */
    public static final class Freio {

        /** Por jogador: inicio da janela e pedidos contados nela. */
        private final java.util.Map<java.util.UUID, long[]> janelas = new java.util.HashMap<>();

        /** Tenta passar agora; {@code porSegundo <= 0} bloqueia todo pedido. */
        public synchronized boolean livre(java.util.UUID jogador, long agora, int porSegundo) {
            // A new player's window starts at their first request.
            long[] j = janelas.computeIfAbsent(jogador, k -> new long[]{agora, 0});
            // The window is fixed, not sliding. It restarts only once 1 s has passed since its
            // start.
            if (agora - j[0] >= 1_000L) { j[0] = agora; j[1] = 0; }
            // The counter grows before the compare, so refused requests count too. With a limit of
            // 2, the third request in the window fails. Entries stay until esquecer or limpar.
            return ++j[1] <= porSegundo;
        }

        /** Esquece um jogador. */
        public synchronized void esquecer(java.util.UUID jogador) {
            janelas.remove(jogador);
        }

        /** Esquece todo mundo. */
        public synchronized void limpar() {
            janelas.clear();
        }
    }
}
