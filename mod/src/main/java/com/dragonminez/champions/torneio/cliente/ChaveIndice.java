package com.dragonminez.champions.torneio.cliente;

import com.dragonminez.champions.torneio.comum.ChaveVista;
import com.dragonminez.champions.torneio.comum.ConfrontoVista;
import com.dragonminez.champions.torneio.comum.EntradaVista;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Visão indexada de uma chave: indexa os confrontos por id e por seção e monta a grade de rodadas
 * da seção 0 (vencedores).
 *
 * <p>Construído uma vez a partir de uma {@link ChaveVista}; as decisões vêm da estrutura da própria
 * árvore (seção e rodada de seção).
 */
public final class ChaveIndice {

    public final ChaveVista vista;
    public final int rodadas;
    private final ConfrontoVista[][] grade;
    private final Map<Integer, ConfrontoVista> porId = new HashMap<>();
    private final Map<Byte, List<ConfrontoVista>> porSecao = new HashMap<>();

    public ChaveIndice(ChaveVista chaveVista) {
        this.vista = chaveVista;

        int r = 0;
        if (chaveVista != null) {
            for (ConfrontoVista c : chaveVista.confrontos()) {
                porId.put(c.id(), c);
                porSecao.computeIfAbsent(c.secao(), k -> new ArrayList<>()).add(c);
                if (c.secao() == 0) {
                    // Grid height is the highest section-0 round seen plus one, capped at 10;
                    // rodadaSecao values 0..3 give 4 rounds.
                    r = Math.max(r, Math.min(10, c.rodadaSecao() + 1));
                }
            }
        }
        // Any tipoChave other than 0 falls back to a single round, whatever totalRodadas says.
        if (r == 0) {
            // Sem confrontos dos vencedores: cai no total declarado (até 10 rodadas).
            r = chaveVista != null && chaveVista.tipoChave() == 0
                    ? Math.max(1, Math.min(10, chaveVista.totalRodadas()))
                    : 1;
        }
        this.rodadas = r;

        grade = new ConfrontoVista[r][];
        // Round i holds 2^(rodadas-1-i) slots: with 4 rounds that is 8, 4, 2 and 1. The cap of 10
        // keeps round 0 at 512 slots or fewer.
        for (int i = 0; i < r; i++) grade[i] = new ConfrontoVista[partidas(i)];
        if (chaveVista != null) {
            for (ConfrontoVista c : chaveVista.confrontos()) {
                if (c.secao() != 0) continue;
                int rr = c.rodadaSecao();
                // Matches outside the grid stay reachable through porId and secao but never
                // through em.
                if (rr < 0 || rr >= r || c.indice() < 0 || c.indice() >= grade[rr].length) continue;
                // If two matches claim the same slot, the later one in confrontos wins.
                grade[rr][c.indice()] = c;
            }
        }

        for (List<ConfrontoVista> l : porSecao.values()) {
            // Sorted by round, then index. primeiraAberta(byte) and the get(0) in campeao depend
            // on this order.
            l.sort((a, b) -> a.rodadaSecao() != b.rodadaSecao()
                    ? Integer.compare(a.rodadaSecao(), b.rodadaSecao()) : Integer.compare(a.indice(), b.indice()));
        }
    }

    // --------- grade dos vencedores ---------

    public int partidas(int r) {
        // Out-of-range rounds report 0 slots, so loops over them do nothing.
        return (r < 0 || r >= rodadas) ? 0 : (1 << (rodadas - 1 - r));
    }

    public ConfrontoVista em(int r, int i) {
        if (r < 0 || r >= rodadas || i < 0 || i >= grade[r].length) return null;
        return grade[r][i];
    }

    // --------- consultas ---------

    public ConfrontoVista porId(int id) { return porId.get(id); }

    public List<ConfrontoVista> secao(byte secao) {
        // An unknown section yields an empty immutable list, never null.
        return porSecao.getOrDefault(secao, List.of());
    }

    public boolean temSecao(byte secao) {
        return !secao(secao).isEmpty();
    }

    /** A entrada de um lado (1 = A, 2 = B) de uma partida da grade dos vencedores. */
    public EntradaVista lado(int r, int i, int lado) {
        ConfrontoVista c = em(r, i);
        if (c == null) return EntradaVista.A_DEFINIR;
        // Any lado other than 1 reads side B.
        return lado == 1 ? c.a() : c.b();
    }

    public static EntradaVista lado(ConfrontoVista c, int lado) {
        return c == null ? EntradaVista.A_DEFINIR : (lado == 1 ? c.a() : c.b());
    }

    public static boolean vazia(EntradaVista e) {
        return e == null || e.tipo() == 0;
    }

    /** Folga/passe: o lado avança sem disputar. */
    public static boolean passe(EntradaVista e) {
        return e != null && e.tipo() == 2;
    }

    // --------- resultado ---------

    /** Lado perdedor (1 ou 2), ou 0 sem resultado. */
    public static int perdedor(ConfrontoVista c) {
        if (c == null || c.vencedor() == 0) return 0;
        return c.vencedor() == 1 ? 2 : 1;
    }

    public static EntradaVista vencedor(ConfrontoVista c) {
        return (c == null || c.vencedor() == 0) ? null : (c.vencedor() == 1 ? c.a() : c.b());
    }

    public static EntradaVista derrotado(ConfrontoVista c) {
        int p = perdedor(c);
        return p == 0 ? null : (p == 1 ? c.a() : c.b());
    }

    /** Em que lado (1 ou 2) o confronto acolhe aquele jogador, ou 0 se não estiver nele. */
    public static int ladoDe(ConfrontoVista c, EntradaVista e) {
        if (c == null || e == null || vazia(e)) return 0;
        if (mesma(c.a(), e)) return 1;
        if (mesma(c.b(), e)) return 2;
        return 0;
    }

    private static boolean mesma(EntradaVista x, EntradaVista e) {
        if (vazia(x)) return false;
        // When both UUID halves are zero, entries are matched by nome instead of uuid.
        if (x.uuid().getMostSignificantBits() == 0L && x.uuid().getLeastSignificantBits() == 0L) {
            return x.nome().equals(e.nome());
        }
        return x.uuid().equals(e.uuid());
    }

    // --------- posição do jogador local ---------

    /** Posição do jogador local na grade dos vencedores: {rodada, indice, lado} ou null. */
    public int[] minhaPosicao() {
        // Scans from the last round down, so the deepest slot holding the local player is
        // returned.
        for (int r = rodadas - 1; r >= 0; r--)
            for (int i = 0; i < grade[r].length; i++) {
                ConfrontoVista c = grade[r][i];
                if (c == null) continue;
                if (c.a().eu()) return new int[]{r, i, 1};
                if (c.b().eu()) return new int[]{r, i, 2};
            }
        return null;
    }

    /** O confronto atual do jogador local em qualquer seção (o mais recente), ou null. */
    public ConfrontoVista meuConfronto() {
        ConfrontoVista melhor = null;
        if (vista != null) {
            for (ConfrontoVista c : vista.confrontos()) {
                if (!c.a().eu() && !c.b().eu()) continue;
                // On equal rodada, the first match in confrontos order is kept.
                if (melhor == null || c.rodada() > melhor.rodada()) melhor = c;
            }
        }
        return melhor;
    }

    /** O jogador local ainda não perdeu o confronto em que está na grade dos vencedores. */
    public boolean aindaVivo() {
        int[] p = minhaPosicao();
        if (p == null) return false;
        ConfrontoVista c = em(p[0], p[1]);
        // An undecided match still counts as alive.
        return c == null || c.vencedor() == 0 || c.vencedor() == p[2];
    }

    /** Verdadeiro se o jogador local ocupa aquele lado da grade dos vencedores. */
    public boolean meu(int r, int i, int lado) {
        return lado(r, i, lado).eu();
    }

    /** Número da rodada dos vencedores com disputa ao vivo, ou -1. */
    public int rodadaAoVivo() {
        // Scans from the last round down, so the latest round with estado 2 is reported.
        for (int r = rodadas - 1; r >= 0; r--)
            for (ConfrontoVista c : grade[r])
                if (c != null && c.estado() == 2) return r;
        return -1;
    }

    /**
     * Campeão quando a árvore termina: a seção 3 tem prioridade, depois o primeiro confronto da
     * seção 2; sem elas (e sem seção 1), a final da grade dos vencedores.
     */
    public EntradaVista campeao() {
        for (ConfrontoVista c : secao((byte) 3)) {
            EntradaVista v = vencedor(c);
            if (v != null) return v;
        }
        List<ConfrontoVista> element = secao((byte) 2);
        if (!element.isEmpty()) {
            ConfrontoVista f = element.get(0);
            EntradaVista v = vencedor(f);
            if (v == null) return null;
            // Vitória do lado B com confronto seguinte existente: a disputa ainda continua.
            if (f.destinoVencedor() >= 0 && f.vencedor() == 2 && porId(f.destinoVencedor()) != null) return null;
            return v;
        }
        // Section 1 without section 2 or 3 means the tree has not finished, so there is no
        // champion yet.
        if (temSecao((byte) 1)) return null;
        // Only the single match of the last winners round decides. An empty slot there gives null.
        return vencedor(em(rodadas - 1, 0));
    }

    /**
     * Primeira rodada da grade dos vencedores com um confronto ainda aberto ou ausente.
     * Um confronto entre dois passes conta como encerrado.
     */
    public int primeiraAberta() {
        for (int r = 0; r < rodadas; r++)
            for (int i = 0; i < grade[r].length; i++) {
                ConfrontoVista c = grade[r][i];
                // A missing slot counts as open.
                if (c == null || c.vencedor() == 0 && !(passe(c.a()) && passe(c.b()))) return r;
            }
        return rodadas; // tudo decidido
    }

    /** Como {@link #primeiraAberta()}, para uma seção específica; sem aberta, a última rodada dela. */
    public int primeiraAberta(byte secao) {
        // Lists are sorted by round, so the first undecided match is in the lowest open round. An
        // empty section returns 0.
        int ultima = 0;
        for (ConfrontoVista c : secao(secao)) {
            ultima = Math.max(ultima, c.rodadaSecao());
            if (c.vencedor() == 0 && !(passe(c.a()) && passe(c.b()))) return c.rodadaSecao();
        }
        return ultima;
    }
}
