package com.dragonminez.champions.natal.show.comum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Fila de entregas do show: a cada tique, {@link #processar} serve os pedidos vencidos
 * em ordem de prazo, até um teto; o resto fica pendente. Quem já foi entregue numa
 * janela não é agendado de novo nela. Inclui as contas das ondas e das posições
 * girassol.
 */
public final class NatalShowFila {

    public enum Res { FEITO, PULAR, DEPOIS, ESPERAR }

    public interface Mover {
        /** Executa a entrega e devolve o desfecho; exceção conta como tentativa falha. */
        Res mover(UUID jogador, String lugar, String janela, int vaga);
    }

    public static final class Pedido {
        public final UUID id;
        public final String lugar;
        public final String janela;
        public final long devido;
        public final int ordem;
        public final int vaga;
        int tentativas;
        final long seq;

        Pedido(UUID id, String lugar, long devido, int ordem, String janela, int vaga, long seq) {
            this.id = id; this.lugar = lugar; this.devido = devido; this.ordem = ordem;
            this.janela = janela; this.vaga = vaga; this.seq = seq;
        }
    }

    /**
     * seq breaks ties by scheduling order, so the order is total and the same on every tick.
     */
    static final Comparator<Pedido> ORDEM = Comparator
            .<Pedido>comparingLong(pedido -> pedido.devido)
            .thenComparingInt(pedido -> pedido.ordem)
            .thenComparingLong(pedido -> pedido.seq);

    /**
     * This map is keyed by player, so there is at most one pending request per player.
     */
    private final Map<UUID, Pedido> pendentes = new HashMap<>();
    private final Map<String, Set<UUID>> feitos = new HashMap<>();
    private long seq;

    public long feitosTotal;
    public long pulados;
    public long recusados;
    public long desistidos;
    public long adiados;
    public long atrasados;
    public long esperas;
    public int maxNoTique;

    /** Agenda a entrega; recusa se já foi feita na janela. Um pedido pendente do mesmo jogador é substituído. */
    public boolean agendar(UUID jogador, String lugar, long devido, int ordem, String janela, int vaga) {
        if (jogador == null || lugar == null || lugar.isEmpty()) return false;
        if (feito(janela, jogador)) return false;
        // A replacement gets a new seq, so it ranks after earlier requests with the same devido
        // and ordem.
        pendentes.put(jogador, new Pedido(jogador, lugar, devido, ordem, janela, vaga, seq++));
        return true;
    }

    public boolean feito(String janela, UUID jogador) {
        Set<UUID> entregues = feitos.get(janela);
        return entregues != null && entregues.contains(jogador);
    }

    public Pedido pedido(UUID jogador) {
        return pendentes.get(jogador);
    }

    public void cancelar(UUID jogador) {
        pendentes.remove(jogador);
    }

    public int pendentes() {
        return pendentes.size();
    }

    public void limpar() {
        pendentes.clear();
        feitos.clear();
    }

    /** Esquece os feitos das janelas fora do prefixo (prefixo null esquece todas). */
    public void esquecerJanelas(String prefixo) {
        // Only windows whose name starts with prefixo are kept; players in the others can be
        // delivered again.
        feitos.keySet().removeIf(janela -> prefixo == null || !janela.startsWith(prefixo));
    }

    /**
     * Serve o tique: vencidos saem por {@code devido}, até o teto; o resto adia
     * (continua pendente). Devolve quantos foram feitos.
     */
    public int processar(long agora, int limite, int tentativasMax, Mover mover) {
        // Only FEITO and DEPOIS spend the budget; PULAR and ESPERAR are free. A limite of zero or
        // less still allows one. Due requests past the budget count as adiados and stay pending
        // for the next tick.
        if (pendentes.isEmpty()) return 0;
        // Due requests are copied into their own list, so pendentes can change while they are
        // served.
        List<Pedido> devidos = new ArrayList<>();
        for (Pedido pedido : pendentes.values()) {
            if (pedido.devido <= agora) devidos.add(pedido);
        }
        if (devidos.isEmpty()) return 0;
        devidos.sort(ORDEM);
        int feitasAgora = 0;
        int gastos = 0;
        for (Pedido pedido : devidos) {
            if (pendentes.get(pedido.id) != pedido) continue;
            if (gastos >= Math.max(1, limite)) {
                adiados++;
                continue;
            }
            Res res;
            try {
                res = mover.mover(pedido.id, pedido.lugar, pedido.janela, pedido.vaga);
            } catch (RuntimeException erro) {
                // A throwing mover counts as DEPOIS, so it spends both budget and an attempt.
                res = Res.DEPOIS;
            }
            switch (res) {
                case FEITO -> {
                    pendentes.remove(pedido.id);
                    feitos.computeIfAbsent(pedido.janela, janela -> new HashSet<>()).add(pedido.id);
                    feitasAgora++;
                    gastos++;
                    feitosTotal++;
                    // Only deliveries more than 500 ms past due count as late.
                    if (agora - pedido.devido > 500L) atrasados++;
                }
                case PULAR -> {
                    pendentes.remove(pedido.id);
                    pulados++;
                    // PULAR also marks the window as done, so agendar refuses this player in that
                    // window afterwards.
                    feitos.computeIfAbsent(pedido.janela, janela -> new HashSet<>()).add(pedido.id);
                }
                case DEPOIS -> {
                    recusados++;
                    gastos++;
                    pedido.tentativas++;
                    // A tentativasMax of zero or less gives up after the first failure. Giving up
                    // does not mark the window as done, so the player can be scheduled again.
                    if (pedido.tentativas >= Math.max(1, tentativasMax)) {
                        pendentes.remove(pedido.id);
                        desistidos++;
                    }
                }
                case ESPERAR -> {
                    // Fields are final, so a new request replaces the old one, due 1 s from now
                    // with the same seq and attempt count. No attempt is spent.
                    Pedido reagendado = new Pedido(pedido.id, pedido.lugar, agora + 1000L,
                            pedido.ordem, pedido.janela, pedido.vaga, pedido.seq);
                    reagendado.tentativas = pedido.tentativas;
                    pendentes.put(pedido.id, reagendado);
                    esperas++;
                }
            }
        }
        maxNoTique = Math.max(maxNoTique, gastos);
        return feitasAgora;
    }

    // ======================================== conta pura ========================================
    /**
     * Prazo da onda com o espalhar ligado: a janela termina um recuo (até 3s) antes do
     * {@code fim}, as ondas ocupam até 85% dela e o intervalo da config vale como mínimo,
     * encolhido se não couber. Com uma onda só, sai no início.
     */
    public static long ondaDevida(int indice, int total, long inicio, long fim, int porOnda,
            long intervaloMs, boolean espalhar) {
        if (!espalhar) return ondaDevida(indice, total, inicio, fim, porOnda, intervaloMs);
        int tamanho = Math.max(1, porOnda);
        // Example with total 10 and porOnda 4: that makes 3 waves. With inicio 0, fim 20000 and
        // interval 250, the back-off is 3000, span 17000 and step max(250, 7225) = 7225, so waves
        // land at 0, 7225 and 14450. With fim 600 the usable end is 400; step 250 would reach 500,
        // so it shrinks to 200.
        int numOndas = Math.max(1, (Math.max(1, total) + tamanho - 1) / tamanho);
        if (numOndas <= 1) return inicio;
        long recuo = Math.min(3000L, Math.max(0L, fim - inicio) / 3L);
        long fimEfetivo = Math.max(inicio, fim - recuo);
        long span = fimEfetivo - inicio;
        long passo = Math.max(Math.max(0L, intervaloMs),
                (long) (span * 0.85 / (numOndas - 1)));
        if (inicio + (numOndas - 1) * passo > fimEfetivo) {
            passo = Math.max(0L, span / (numOndas - 1));
        }
        // indice is not clamped to total, so an index past the last wave gets a later time.
        int onda = indice / tamanho;
        return inicio + onda * passo;
    }

    /**
     * Prazo da onda da vaga {@code indice}: vagas por onda, janela
     * {@code inicio}→{@code fim}, intervalo mínimo entre ondas (encolhido se a janela não
     * couber). Deslocamento com piso 0.
     */
    public static long ondaDevida(int indice, int total, long inicio, long fim, int porOnda, long intervaloMs) {
        int tamanho = Math.max(1, porOnda);
        int numOndas = Math.max(1, (Math.max(1, total) + tamanho - 1) / tamanho);
        long intervalo = Math.max(0L, intervaloMs);
        // Example with 3 waves, interval 250 and window 0..300: 500 does not fit, so the interval
        // drops to 150 and waves land at 0, 150 and 300. A fim before inicio gives interval 0,
        // which puts every wave at inicio.
        if (numOndas > 1 && inicio + (numOndas - 1) * intervalo > fim) {
            intervalo = Math.max(0L, (fim - inicio) / (numOndas - 1));
        }
        int onda = indice / tamanho;
        return inicio + onda * intervalo;
    }

    /**
     * Girassol (sunflower): ponto quase uniforme no anel entre os raios pedidos, com o
     * ângulo de ouro. Saída em {@code saida[0]} e {@code saida[1]}.
     */
    public static void girassol(int indice, int total, double raioMin, double raioMax, double[] saida) {
        int n = Math.max(1, total);
        // The +0.5 keeps points off both edges of the ring, and sqrt spreads them evenly by area.
        // For example, total 4, indice 0 on a 0..10 ring gives radius 3.54. floorMod keeps a
        // negative index in 0..n-1. saida needs at least two elements.
        double fracao = (Math.floorMod(indice, n) + 0.5) / n;
        double raio = raioMin + (raioMax - raioMin) * Math.sqrt(fracao);
        // This is the golden angle in radians, about 137.5 degrees, applied to the raw indice.
        double angulo = indice * 2.399963229728653D;
        saida[0] = Math.cos(angulo) * raio;
        saida[1] = Math.sin(angulo) * raio;
    }

    public String resumo() {
        // Locale.ROOT keeps the number format the same whatever the server locale is.
        return String.format(Locale.ROOT,
                "fila %d (feitos %d, pulados %d, recusas %d, desistências %d, adiados %d, atrasados>0,5s %d, maior tique %d)",
                pendentes.size(), feitosTotal, pulados, recusados, desistidos, adiados, atrasados, maxNoTique);
    }
}
