package com.dragonminez.champions.torneio.servidor.dominio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A árvore de confrontos de um torneio, montada de forma determinística a partir do tipo e do tamanho.
 *
 * <p>Tipos: 0 eliminação simples, 1 eliminação dupla, 2 grupos seguidos de mata-mata, 4 baterias.
 * Seções dos confrontos: 0 mata-mata (ou bracket superior da dupla), 1 bracket inferior da dupla,
 * 2 grande final, 3 reinício, 4 grupo, 10 bateria.</p>
 *
 * <p>No mata-mata o vencedor do confronto {@code i} de uma rodada vai ao confronto {@code i/2} da
 * rodada seguinte, no lado 1 se {@code i} é par e no lado 2 se é ímpar.</p>
 *
 * <h2>Eliminação dupla</h2>
 * <p>O bracket superior tem log₂N rodadas; o inferior, 2·log₂N − 2. O perdedor da primeira rodada
 * superior entra na primeira rodada inferior por metades; os das rodadas seguintes entram no lado 2
 * de uma rodada ímpar do inferior, na coluna dada por {@link #entrada}. Os campeões dos dois brackets
 * se enfrentam na grande final; com reinício ({@link #temReinicio()}), a vitória do lado 2 leva a
 * mais uma partida.</p>
 *
 * <h2>Grupos</h2>
 * <p>Cada grupo joga todos-contra-todos pelo método do círculo; depois vem um mata-mata com os
 * classificados, semeado à parte.</p>
 */
public final class Chave {
    /** Seção dos confrontos de bateria. */
    public static final byte SECAO_BATERIA = 10;

    public record Grupo(int indice, String nome, List<UUID> membros) {
        /**
         * A null member list becomes empty, and the list is copied so later changes by the caller
         * do not affect the group.
         */
        public Grupo { membros = membros == null ? List.of() : List.copyOf(membros); }
    }

    private final byte tipo;
    /** Número de slots da árvore (potência de 2), ou de jogadores nas baterias. */
    private final int tamanho;
    /** {@code true} se a dupla tem reinício (vitória do lado 2 na grande final leva a mais uma partida). */
    private final boolean reset;

    /** Os confrontos, na ordem de criação — o id é a posição + 1. */
    private final List<Confronto> confrontos;
    /** Os grupos de uma chave de grupos; vazio nas demais. */
    private final List<Grupo> grupos;
    /** Onda em que o mata-mata (ou a decisiva das baterias) se inicia; 0 se não há fase anterior. */
    private final int ondaMataMata;
    /** Total de ondas da chave. */
    private int totalOndas;

    private Chave(byte tipo, int tamanho, boolean reset, List<Confronto> confrontos,
                  List<Grupo> grupos, int ondaMataMata) {
        this.tipo = tipo;
        this.tamanho = tamanho;
        this.reset = reset;
        this.confrontos = confrontos;
        // A null groups list becomes empty, and the list is copied.
        this.grupos = grupos == null ? List.of() : List.copyOf(grupos);
        this.ondaMataMata = ondaMataMata;
        // totalOndas is the highest wave plus one, or 0 when there are no matches.
        recontarOndas();
    }

    private void recontarOndas() {
        int t = 0;
        for (Confronto c : confrontos) t = Math.max(t, c.rodada + 1);
        this.totalOndas = t;
    }

    // ---- construção -------------------------------------------------------

    /** A chave de eliminação simples; o mesmo que {@link #simples(int)}. */
    public static Chave nova(int tamanho) {
        return simples(tamanho);
    }

    public static Chave simples(int tamanho) {
        int p = potenciaDe2(tamanho);
        List<Confronto> l = new ArrayList<>();
        mataMata(l, p, 0);
        // The stored size is the rounded power of 2, not the requested size.
        return new Chave((byte) 0, p, false, l, List.of(), 0);
    }

    /**
     * Monta uma árvore de mata-mata de {@code p} slots (p/2, p/4, …, 1 confrontos) na seção 0, com
     * ids seguindo os já existentes em {@code l} e ondas a partir de {@code onda0}. Serve tanto à
     * eliminação simples quanto ao mata-mata depois dos grupos.
     */
    private static void mataMata(List<Confronto> l, int p, int onda0) {
        // Aloca todas as rodadas antes de ligar os vencedores à rodada seguinte.
        List<List<Confronto>> rodadas = new ArrayList<>();
        int r = 0;
        for (int n = p / 2; n >= 1; n /= 2, r++) {
            List<Confronto> rodada = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Ids continue from whatever is already in l, which keeps id equal to position + 1
                // after the group matches.
                Confronto c = new Confronto(l.size() + 1, onda0 + r, i);
                c.secao = 0;
                c.rodadaSecao = r;
                l.add(c);
                rodada.add(c);
            }
            rodadas.add(rodada);
        }

        // Vencedor_i → rodada seguinte[i/2], lado pela paridade (par→1, ímpar→2).
        for (int r1 = 0; r1 + 1 < rodadas.size(); r1++) {
            for (Confronto c : rodadas.get(r1)) {
                // For example, index 5 feeds index 2 of the next round on side 2.
                ligarVencedor(c, rodadas.get(r1 + 1).get(c.indice / 2), c.indice % 2 == 0 ? 1 : 2);
            }
        }
    }

    private static void ligarVencedor(Confronto de, Confronto para, int lado) {
        de.destinoVencedor = para.id;
        de.ladoVencedor = (byte) lado;
    }

    private static void ligarPerdedor(Confronto de, Confronto para, int lado) {
        de.destinoPerdedor = para.id;
        de.ladoPerdedor = (byte) lado;
    }

    /**
     * Eliminação dupla: o bracket superior + o inferior + a grande final + o reinício opcional. Todo
     * perdedor do bracket superior cai no inferior (ou, com 2 slots, direto na grande final).
     */
    public static Chave dupla(int tamanho, boolean reset) {
        int p = potenciaDe2(tamanho);
        // This works because p is a power of 2 that is at least 2, so its trailing zeros equal
        // log₂p.
        int k = Integer.numberOfTrailingZeros(p);   // rodadas do bracket superior = log₂N
        List<Confronto> l = new ArrayList<>();
        List<List<Confronto>> sup = new ArrayList<>();
        List<List<Confronto>> inf = new ArrayList<>();

        for (int u = 0; u < k; u++) {
            int n = p >> (u + 1);
            List<Confronto> rodada = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                Confronto c = new Confronto(l.size() + 1, u, i);
                c.secao = 0;
                c.rodadaSecao = u;
                l.add(c);
                rodada.add(c);
            }
            sup.add(rodada);
        }

        // O bracket inferior: 2·log₂N − 2 rodadas. Quando k = 1 não há inferior: o perdedor do
        // superior vai direto para a grande final.
        int rodadasInf = k >= 2 ? 2 * (k - 1) : 0;
        for (int r = 0; r < rodadasInf; r++) {
            // For p = 8 the lower rounds have 2, 2, 1 and 1 matches. Each even round feeds the odd
            // round after it at the same size, and the size halves only after an odd round.
            int n = p >> ((r >> 1) + 2);                 // N/4, cai à metade a cada duas rodadas
            List<Confronto> rodada = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                Confronto c = new Confronto(l.size() + 1, r + 1, i);
                c.secao = 1;
                c.rodadaSecao = r;
                l.add(c);
                rodada.add(c);
            }
            inf.add(rodada);
        }

        // A grande final vem depois da última rodada de qualquer dos dois brackets.
        int ondaGf = rodadasInf == 0 ? k : Math.max(k - 1, rodadasInf) + 1;
        Confronto gf = new Confronto(l.size() + 1, ondaGf, 0);
        gf.secao = 2;
        gf.rodadaSecao = 0;
        l.add(gf);
        Confronto rf = null;
        if (reset) {
            rf = new Confronto(l.size() + 1, ondaGf + 1, 0);
            rf.secao = 3;
            rf.rodadaSecao = 0;
            l.add(rf);
            // Os dois lados da grande final seguem para o reinício: o vencedor no lado 1, o perdedor no 2.
            gf.destinoVencedor = rf.id;
            gf.ladoVencedor = 1;
            gf.destinoPerdedor = rf.id;
            gf.ladoPerdedor = 2;
        }

        // Liga o bracket superior. Em SUPER[u]: o vencedor_i → SUPER[u+1][i/2] (último → grande final);
        // o perdedor_i → LOSER[0][i/2] na primeira rodada, e depois → LOSER[2u−1][entrada(u,i,n)].
        for (int u = 0; u < k; u++) {
            List<Confronto> rodada = sup.get(u);
            int n = rodada.size();
            for (Confronto c : rodada) {
                int i = c.indice;
                // The last upper round has a single match, and its winner takes side 1 of the
                // grand final.
                if (u < k - 1) ligarVencedor(c, sup.get(u + 1).get(i / 2), i % 2 == 0 ? 1 : 2);
                else ligarVencedor(c, gf, 1);

                if (rodadasInf == 0) {
                    // Sem bracket inferior, o perdedor é o lado 2 da grande final.
                    ligarPerdedor(c, gf, 2);
                } else if (u == 0) {
                    // Na primeira rodada, os perdedores se enfrentam dois a dois.
                    ligarPerdedor(c, inf.get(0).get(i / 2), i % 2 == 0 ? 1 : 2);
                } else {
                    // Side 1 of that match is filled by the winner of LOSER[2u−2] at the same
                    // index.
                    ligarPerdedor(c, inf.get(2 * u - 1).get(entrada(u, i, n)), 2);
                }
            }
        }

        // Liga o bracket inferior. LOSER[r] leva o vencedor_i a: a grande final (última rodada, no lado
        // 2); LOSER[r+1] pelo mesmo índice, no lado 1 (r par); LOSER[r+1] por metade (r ímpar). Nas
        // rodadas ímpares o lado 2 fica com quem cai do bracket superior.
        for (int r = 0; r < rodadasInf; r++) {
            for (Confronto c : inf.get(r)) {
                int i = c.indice;
                // In the last lower round the winner goes to side 2 of the grand final. Even
                // rounds keep the same index. Odd rounds halve the index, with side set by parity.
                if (r == rodadasInf - 1) ligarVencedor(c, gf, 2);
                else if (r % 2 == 0) ligarVencedor(c, inf.get(r + 1).get(i), 1);
                else ligarVencedor(c, inf.get(r + 1).get(i / 2), i % 2 == 0 ? 1 : 2);
            }
        }

        return new Chave((byte) 1, p, reset, l, List.of(), 0);
    }

    /**
     * A coluna de {@code LOSER[2u−1]} onde entra o perdedor de {@code SUPER[u]} (índice {@code i}, numa
     * rodada de {@code n} confrontos): invertida quando {@code u} é ímpar, deslocada de meia rodada
     * quando é par.
     */
    static int entrada(int u, int i, int n) {
        if (n <= 1) return 0;
        // n equals the size of LOSER[2u−1], because both SUPER[u] and LOSER[2u−1] have p >> (u+1)
        // matches. With u = 1 and n = 2, index 0 maps to column 1 and index 1 to column 0. With u
        // = 2 and n = 4, index 0 maps to 2, 1 to 3, 2 to 0 and 3 to 1.
        return (u % 2 == 1) ? n - 1 - i : (i + n / 2) % n;
    }

    // ---- grupos -----------------------------------------------------------

    /**
     * Monta os grupos, cada um em todos-contra-todos, e o mata-mata que vem depois (a partir da onda
     * seguinte à última dos grupos), com até {@code classificadosPorGrupo} saindo de cada grupo. O
     * mata-mata nasce sem jogadores; ver {@link #semearMataMata}.
     */
    public static Chave grupos(List<List<Unidade>> membros, int classificadosPorGrupo) {
        List<Confronto> l = new ArrayList<>();
        List<Grupo> gs = new ArrayList<>();
        int maior = 0;
        int classificados = 0;

        for (int g = 0; g < membros.size(); g++) {
            List<UUID> ids = new ArrayList<>();
            for (Unidade u : membros.get(g)) ids.add(u.id());
            gs.add(new Grupo(g, Chave.nomeGrupo(g), ids));
            maior = Math.max(maior, ids.size());
            // Quantos de cada grupo entram no mata-mata, limitado ao tamanho do grupo.
            classificados += Math.min(classificadosPorGrupo, ids.size());
        }

        // A chave tem tantas ondas quantas o todos-contra-todos do maior grupo; grupos menores
        // ficam sem confrontos nas ondas que sobram.
        int rodada = maior % 2 == 0 ? maior - 1 : maior;
        for (int r = 0; r < rodada; r++) {
            for (int g = 0; g < membros.size(); g++) {
                List<Unidade> m = membros.get(g);
                int rodadasDoGrupo = m.size() % 2 == 0 ? m.size() - 1 : m.size();
                if (r >= rodadasDoGrupo) continue;
                int indice = 0;
                for (int[] par : rodadaCirculo(m.size(), r)) {
                    Confronto c = new Confronto(l.size() + 1, r, indice++);
                    c.secao = 4;
                    c.grupo = g;
                    c.rodadaSecao = r;
                    c.a = Lado.de(m.get(par[0]), 0);
                    c.b = Lado.de(m.get(par[1]), 0);
                    l.add(c);
                }
            }
        }

        // The tree always has at least 2 slots. For example, 5 qualifiers give 8 slots, and the 3
        // extra positions become passes when seeding.
        int p = potenciaDe2(Math.max(2, classificados));
        mataMata(l, p, rodada);

        // The group waves are 0..rodada−1, so the knockout starts at wave rodada.
        Chave ch = new Chave((byte) 2, p, false, l, gs, rodada);
        // The constructor does not take this value, so it is set afterwards. Otherwise the field
        // keeps its default of 2.
        ch.classificadosPorGrupo = classificadosPorGrupo;
        return ch;
    }

    /** Classificados de cada grupo numa chave de grupos. */
    private int classificadosPorGrupo = 2;

    /** "A", "B", … e, passado o alfabeto, "G27". */
    public static String nomeGrupo(int g) {
        // For example, g = 25 gives "Z" and g = 26 gives "G27".
        return g < 26 ? String.valueOf((char) ('A' + g)) : "G" + (g + 1);
    }

    /**
     * A rodada {@code r} do todos-contra-todos de {@code n} participantes, pelo método do círculo. A
     * primeira posição fica fixa e as demais giram. Com {@code n} ímpar há uma folga por rodada.
     */
    static List<int[]> rodadaCirculo(int n, int r) {
        // With n odd, index n is a phantom entry. Whoever is paired with it sits out that round,
        // because the filter below drops any pair that touches it.
        int m = n % 2 == 0 ? n : n + 1;     // sentinela: a folga
        int[] pos = new int[m];
        for (int i = 0; i < m; i++) pos[i] = i;
        // Rotating every position except the first gives a new round each time, and the rounds
        // repeat after m−1 turns. For n = 4 and r = 1, pos becomes [0,3,1,2] and the pairs are
        // (0,2) and (1,3).
        for (int k = 0; k < r % (m - 1); k++) {     // gira tudo menos o primeiro
            int ultimo = pos[m - 1];
            System.arraycopy(pos, 1, pos, 2, m - 2);
            pos[1] = ultimo;
        }
        List<int[]> pares = new ArrayList<>();
        for (int i = 0; i < m / 2; i++) {
            int a = pos[i];
            int b = pos[m - 1 - i];
            // The pair is stored lower index first, so the lower member of the group always plays
            // side a.
            if (a < n && b < n) pares.add(new int[]{Math.min(a, b), Math.max(a, b)});
        }
        return pares;
    }

    /**
     * A chave de baterias: cada bateria é uma partida de vários jogadores. Uma bateria só já é a
     * decisiva; mais de uma pede uma decisiva à parte, preenchida depois pelo ranking das baterias.
     */
    public static Chave baterias(List<List<Unidade>> baterias) {
        List<Confronto> l = new ArrayList<>();
        int total = 0;
        // A single battery is the decisive match itself, so no extra match is created and
        // ondaMataMata stays 0.
        boolean unica = baterias.size() == 1;
        for (int i = 0; i < baterias.size(); i++) {
            Confronto c = new Confronto(l.size() + 1, 0, i);
            c.secao = Chave.SECAO_BATERIA;
            c.decisiva = unica;
            for (Unidade u : baterias.get(i)) c.lados.add(Lado.de(u, 0));
            total += baterias.get(i).size();
            l.add(c);
        }
        if (!unica) {
            // The decisive match is wave 1 and has no sides until semearDecisiva fills them.
            Confronto d = new Confronto(l.size() + 1, 1, 0);
            d.secao = Chave.SECAO_BATERIA;
            d.rodadaSecao = 1;
            d.decisiva = true;
            l.add(d);
        }
        // Here tamanho is the number of players across all batteries, not a power of 2.
        return new Chave((byte) 4, total, false, l, List.of(), unica ? 0 : 1);
    }

    // ---- aritmética -------------------------------------------------------

    public static int potenciaDe2(int n) {
        int p = 2;
        while (p < n && p < (1 << 20)) p <<= 1;
        return p;
    }

    /**
     * A ordem de colocação das sementes numa chave: o 1.º contra o último, e o 1.º e o 2.º só podem se
     * encontrar na final. Retorna as sementes de 1 a {@code p} (a potência de 2 de {@code tamanho})
     * nas posições de 0 a {@code p-1}.
     */
    public static int[] ordemSementes(int tamanho) {
        int p = potenciaDe2(tamanho);
        int[] ordem = {1, 2};
        while (ordem.length < p) {
            int k = ordem.length * 2;
            int[] nova = new int[k];
            for (int i = 0; i < ordem.length; i++) {
                // Each position pair always sums to k+1, so the top seed meets the bottom one.
                // {1,2} becomes {1,4,2,3}, then {1,8,4,5,2,7,3,6}.
                nova[2 * i] = ordem[i];
                nova[2 * i + 1] = k + 1 - ordem[i];
            }
            ordem = nova;
        }
        return ordem;
    }

    // ---- consultas ---------------------------------------------------------

    public byte tipo() { return tipo; }
    public int tamanho() { return tamanho; }
    public boolean temReinicio() { return reset; }
    public int totalRodadas() { return totalOndas; }
    public List<Confronto> todos() { return Collections.unmodifiableList(confrontos); }
    public List<Grupo> grupos() { return grupos; }
    public int ondaMataMata() { return ondaMataMata; }
    public int classificadosPorGrupo() { return classificadosPorGrupo; }

    public Confronto confronto(int id) {
        // Ids are 1-based. Zero, negative or too-large ids, including an unset destination, give
        // null.
        return (id >= 1 && id <= confrontos.size()) ? confrontos.get(id - 1) : null;
    }

    /** Os confrontos de uma onda, de qualquer seção. */
    public List<Confronto> daRodada(int r) {
        List<Confronto> l = new ArrayList<>();
        for (Confronto c : confrontos) if (c.rodada == r) l.add(c);
        return l;
    }

    /** O confronto da seção 0 numa rodada da seção e num índice dados, ou {@code null}. */
    public Confronto em(int rodada, int indice) {
        return em((byte) 0, rodada, indice);
    }

    /** O confronto de uma seção/rodada de um índice dado, ou {@code null}. */
    public Confronto em(byte secao, int rodadaSecao, int indice) {
        for (Confronto c : confrontos) {
            if (c.secao == secao && c.rodadaSecao == rodadaSecao && c.indice == indice) return c;
        }
        return null;
    }

    /** Quantas rodadas tem dada seção. */
    public int rodadasDaSecao(byte secao) {
        int n = 0;
        for (Confronto c : confrontos) if (c.secao == secao) n = Math.max(n, c.rodadaSecao + 1);
        return n;
    }

    /** Os confrontos de uma rodada de uma seção, na ordem dos índices. */
    public List<Confronto> daSecao(byte secao, int rodadaSecao) {
        List<Confronto> l = new ArrayList<>();
        for (Confronto c : confrontos) {
            if (c.secao == secao && c.rodadaSecao == rodadaSecao) l.add(c);
        }
        l.sort(Comparator.comparingInt(c -> c.indice));
        return l;
    }

    /**
     * Only one section-2 match and one section-3 match are ever created, so the first one found is
     * the only one.
     */
    private Confronto grandeFinal() {
        for (Confronto c : confrontos) if (c.secao == 2) return c;
        return null;
    }

    private Confronto reinicio() {
        for (Confronto c : confrontos) if (c.secao == 3) return c;
        return null;
    }

    /** A decisiva de uma chave de baterias. */
    public Confronto decisiva() {
        for (Confronto c : confrontos) if (c.ehBateria() && c.decisiva) return c;
        return null;
    }

    /** A final do mata-mata: o confronto da seção 0 sem destino para o vencedor, na onda mais alta. */
    private Confronto finalPrincipal() {
        Confronto f = null;
        for (Confronto c : confrontos) {
            // In a group bracket this finds the knockout final. Group matches are section 4, so
            // they never qualify.
            if (c.secao == 0 && c.destinoVencedor < 0
                    && (f == null || c.rodada > f.rodada)) f = c;
        }
        return f;
    }

    /**
     * O confronto que decide o torneio: na eliminação dupla é a grande final — a menos que o reinício
     * tenha sido jogado, caso em que é ele. Nas baterias é a decisiva; em todo o resto é o
     * {@link #finalPrincipal()}.
     */
    public Confronto finalJogo() {
        return switch (tipo) {
            case 1 -> {
                Confronto r = reinicio();
                // Reinício dispensado quer dizer que a grande final já decidiu.
                yield r != null && r.concluido() && !r.dispensado ? r : grandeFinal();
            }
            case 4 -> decisiva();
            default -> finalPrincipal();
        };
    }

    /** Se o confronto é uma final na chave atual. */
    public boolean ehFinal(Confronto c) {
        if (c == null) return false;
        return switch (tipo) {
            case 1 -> c.secao == 2 || c.secao == 3;
            case 4 -> c.decisiva;
            // This compares identity with the computed final, not equality.
            default -> c == finalPrincipal();
        };
    }

    /** O confronto para onde vai o vencedor de {@code c}, ou {@code null}. */
    public Confronto seguinte(Confronto c) {
        return c == null ? null : confronto(c.destinoVencedor);
    }

    // ---- estado do torneio -------------------------------------------------

    /** Se todo confronto da onda {@code r} já foi concluído. */
    public boolean rodadaCompleta(int r) {
        for (Confronto c : confrontos) {
            if (c.rodada == r && !c.concluido()) return false;
        }
        return true;
    }

    /** Se todos os confrontos da chave foram concluídos. */
    public boolean completa() {
        for (Confronto c : confrontos) if (!c.concluido()) return false;
        return true;
    }

    /** Se não resta confronto por concluir depois da onda {@code r}. */
    public boolean nadaDepoisDe(int r) {
        for (Confronto c : confrontos) {
            if (c.rodada > r && !c.concluido()) return false;
        }
        return true;
    }

    /** O campeão, ou {@code null} enquanto o torneio não acabou. */
    public UUID campeao() {
        Confronto f = finalJogo();
        if (f == null || !f.concluido() || f.dispensado) return null;
        // Grande final vencida pelo lado 2 com reinício: ainda falta jogar o reinício.
        if (tipo == 1 && f.secao == 2 && reset && f.vencedor == 2) return null;
        return f.vencedorUuid();
    }

    /** O vice-campeão, ou {@code null}. */
    public UUID vice() {
        Confronto f = finalJogo();
        if (f == null || !f.concluido() || f.dispensado) return null;
        if (f.ehBateria()) {
            // A battery's runner-up is whoever holds placement 2.
            for (Confronto.ResultadoFfa r : f.colocacoes) if (r.colocacao() == 2) return r.uuid();
            return null;
        }
        Lado l = f.perdedorLado();
        return l != null && l.ehJogador() ? l.uuid() : null;
    }

    /** O confronto não concluído de menor onda em que o jogador está, ou {@code null}. */
    public Confronto proximoDe(UUID quem) {
        Confronto r = null;
        for (Confronto c : confrontos) {
            if (c.concluido() || !c.tem(quem)) continue;
            // Among the player's pending matches, the lowest wave wins. On equal waves the
            // earlier-created match is kept.
            if (r == null || c.rodada < r.rodada) r = c;
        }
        return r;
    }

    /**
     * Fecha o resultado de um confronto e leva vencedor e perdedor aos confrontos de destino. Um
     * vencedor só vale se o lado indicado for um jogador; senão o confronto fica sem vencedor.
     */
    public void concluir(Confronto c, byte vencedor, byte motivo, byte placarA, byte placarB, long agora) {
        c.estado = 3;
        // A win by a side that is not a player is turned into 0, meaning no winner.
        c.vencedor = (vencedor == 1 && c.a.ehJogador())
                || (vencedor == 2 && c.b.ehJogador()) ? vencedor : (byte) 0;
        c.motivo = motivo;
        c.placarA = placarA;
        c.placarB = placarB;
        c.fimMs = agora;

        // Grande final com reinício: os dois lados só seguem para o reinício se o lado 2 venceu.
        if (c.secao == 2 && reset) {
            Confronto r = confronto(c.destinoVencedor);
            if (r == null) return;
            if (c.vencedor == 2) {
                // O lado 1 perdeu a primeira: o reinício recebe os mesmos dois lados.
                r.a = c.a;
                r.b = c.b;
            } else {
                // O lado 1 venceu: o reinício não acontece.
                r.dispensar(agora);
            }
            return;
        }

        Lado v = c.vencedorLado();
        Lado p = c.perdedorLado();
        // A non-player winner or loser reaches the destination as a pass, so the next match does
        // not keep waiting for a side.
        colocar(c.destinoVencedor, c.ladoVencedor, v != null && v.ehJogador() ? v : Lado.PASSE);
        colocar(c.destinoPerdedor, c.ladoPerdedor, p != null && p.ehJogador() ? p : Lado.PASSE);
    }

    private void colocar(int destino, byte lado, Lado l) {
        Confronto d = confronto(destino);
        if (d == null) return;
        if (lado == 2) d.b = l;
        else d.a = l;
    }

    /** Os jogadores eliminados por este confronto. */
    public List<UUID> eliminadosPor(Confronto c) {
        List<UUID> r = new ArrayList<>();
        if (!c.concluido() || c.dispensado) return r;
        // Batteries and group matches eliminate nobody here. Their outcome comes from rankings.
        if (c.ehBateria() || c.secao == 4) return r;

        // If nobody won, both players leave.
        if (c.vencedor == 0) {
            if (c.a.ehJogador()) r.add(c.a.uuid());
            if (c.b.ehJogador()) r.add(c.b.uuid());
            return r;
        }
        Lado p = c.perdedorLado();
        if (p == null || !p.ehJogador()) return r;

        // Na grande final com reinício, o perdedor só cai se o lado 1 venceu; senão vai ao reinício.
        if (c.secao == 2 && reset) {
            if (c.vencedor == 1) r.add(p.uuid());
            return r;
        }

        // A loser who has somewhere to go, such as an upper-bracket loser dropping to the lower
        // bracket, is not eliminated.
        if (c.destinoPerdedor < 0) r.add(p.uuid());
        return r;
    }

    // ---- reabrir -------------------------------------------------------

    /**
     * Reabre um confronto concluído: o resultado é apagado e os lados que ele levou aos confrontos de
     * destino voltam a {@link Lado#A_DEFINIR}.
     *
     * <p>Recusa (e não toca em nada) quando um confronto de destino já foi concluído ou está em
     * andamento.</p>
     */
    public boolean reabrir(Confronto c) {
        if (c == null || !c.concluido() || c.dispensado) return false;

        Confronto dv = confronto(c.destinoVencedor);
        Confronto dp = confronto(c.destinoPerdedor);

        // Grande final com reinício: o reinício volta a esperar, sem lados definidos.
        if (c.secao == 2 && reset) {
            // A dismissed reset may be reverted. A reset that is under way or was actually played
            // blocks reopening the grand final.
            if (dv != null && (dv.emVoo() || dv.concluido() && !dv.dispensado)) return false;
            if (dv != null) {
                dv.dispensado = false;
                dv.estado = 0;
                dv.a = Lado.A_DEFINIR;
                dv.b = Lado.A_DEFINIR;
                dv.fimMs = 0L;
            }
        } else {
            // Os confrontos de destino já em andamento ou concluídos impedem a reabertura.
            for (Confronto d : new Confronto[]{dv, dp}) {
                if (d != null && (d.concluido() || d.emVoo())) return false;
            }
            colocar(c.destinoVencedor, c.ladoVencedor, Lado.A_DEFINIR);
            colocar(c.destinoPerdedor, c.ladoPerdedor, Lado.A_DEFINIR);
            // Zera a chamada dos confrontos de destino.
            if (dv != null) dv.chamadaMs = 0;
            if (dp != null) dp.chamadaMs = 0;
        }
        return zerar(c);
    }

    private boolean zerar(Confronto c) {
        c.vencedor = 0;
        c.motivo = 0;
        c.placarA = 0;
        c.placarB = 0;
        c.fimMs = 0L;
        c.rounds.clear();
        c.anular();
        return true;
    }

    // ---- grupos ------------------------------------------------------------

    /** Uma linha da classificação de um grupo. */
    public record LinhaGrupo(UUID uuid, String nome, int vitorias, int derrotas,
                             int roundsGanhos, int roundsPerdidos, long dano, int posicao) {
        public int pontos() { return vitorias * 3; }
        public int saldo() { return roundsGanhos - roundsPerdidos; }
    }

    /** Se todo confronto do grupo já foi concluído. */
    public boolean grupoCompleto(int g) {
        for (Confronto c : confrontos) {
            if (c.secao == 4 && c.grupo == g && !c.concluido()) return false;
        }
        return true;
    }

    /**
     * A classificação de um grupo: vitórias, saldo de rounds, dano, e por fim o sorteio pela semente —
     * o mesmo desempate do ranking das baterias.
     */
    public List<LinhaGrupo> classificacao(int g, long semente) {
        if (g < 0 || g >= grupos.size()) return List.of();
        Grupo gr = grupos.get(g);
        List<UUID> ids = gr.membros();
        int n = ids.size();
        int[] v = new int[n];
        int[] d = new int[n];
        int[] rg = new int[n];
        int[] rp = new int[n];
        long[] dano = new long[n];
        String[] nomes = new String[n];
        for (int i = 0; i < n; i++) nomes[i] = "";

        for (Confronto c : confrontos) {
            if (c.secao != 4 || c.grupo != g) continue;
            // indexOf gives −1 for a side that is not in the group. Names are still picked up from
            // matches that are not finished.
            int ia = ids.indexOf(c.a.uuid());
            int ib = ids.indexOf(c.b.uuid());
            if (ia >= 0) nomes[ia] = c.a.nome();
            if (ib >= 0) nomes[ib] = c.b.nome();
            if (!c.concluido() || ia < 0 || ib < 0) continue;

            rg[ia] += c.placarA;
            rp[ia] += c.placarB;
            rg[ib] += c.placarB;
            rp[ib] += c.placarA;
            dano[ia] = somar(dano[ia], c.danoA);
            dano[ib] = somar(dano[ib], c.danoB);
            if (c.vencedor == 1) { v[ia]++; d[ib]++; }
            else if (c.vencedor == 2) { v[ib]++; d[ia]++; }
            else { d[ia]++; d[ib]++; }
        }

        // Empate em todos os critérios é decidido pela semente, de forma determinística.
        List<Integer> ordem = new ArrayList<>();
        for (int i = 0; i < n; i++) ordem.add(i);
        // Wins, then round balance, then damage, all descending; last comes the ascending tiebreak
        // key. pontos() is 3 × wins, so ranking by wins gives the same order.
        ordem.sort((x, y) -> {
            if (v[x] != v[y]) return Integer.compare(v[y], v[x]);
            int sx = rg[x] - rp[x];
            int sy = rg[y] - rp[y];
            if (sx != sy) return Integer.compare(sy, sx);
            if (dano[x] != dano[y]) return Long.compare(dano[y], dano[x]);
            return Long.compare(desempate(semente, ids.get(x)), desempate(semente, ids.get(y)));
        });

        List<LinhaGrupo> r = new ArrayList<>();
        int pos = 1;
        for (int i : ordem) r.add(new LinhaGrupo(ids.get(i), nomes[i], v[i], d[i], rg[i], rp[i], dano[i], pos++));
        return r;
    }

    /** Soma saturada: em vez de estourar o {@code long}, para em {@link Long#MAX_VALUE}. */
    static long somar(long a, long b) {
        long r = a + b;
        // Saturating add. Overflow shows when both operands' sign bits differ from the result's.
        // For example, a = Long.MAX_VALUE and b = 1 wrap to Long.MIN_VALUE, so MAX_VALUE is
        // returned instead.
        return ((a ^ r) & (b ^ r)) < 0 ? Long.MAX_VALUE : r;
    }

    /** Chave de empate: o id do jogador misturado pela semente. */
    public static long desempate(long semente, UUID id) {
        // The seed and both halves of the UUID are mixed, then spread by shift-xor and multiply
        // steps. The same seed and id always give the same key, so ties break the same way on
        // every call. A different seed reorders the tied players.
        long h = semente ^ (id.getMostSignificantBits() * 0x9E3779B97F4A7C15L) ^ id.getLeastSignificantBits();
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return h;
    }

    /** Se a árvore do mata-mata já recebeu os classificados dos grupos. */
    public boolean mataMataSemeado() {
        if (tipo != 2) return true;  // nasce pronta
        for (Confronto c : confrontos) {
            // Any first-round match with side a no longer waiting counts as seeded.
            if (c.secao == 0 && c.rodadaSecao == 0 && !c.a.aDefinir()) return true;
        }
        return false;
    }

    /**
     * Preenche a primeira rodada do mata-mata com os classificados, pela ordem de {@code posicoes}.
     * {@code null} numa posição é um passe.
     */
    public void semearMataMata(List<Unidade> posicoes, int[] sementes) {
        for (Confronto c : daSecao((byte) 0, 0)) {
            // posicoes needs two entries per first-round match, p in all. If sementes is given, it
            // is indexed the same way.
            Unidade ua = posicoes.get(2 * c.indice);
            Unidade ub = posicoes.get(2 * c.indice + 1);
            c.a = ua == null ? Lado.PASSE : Lado.de(ua, sementes == null ? 0 : sementes[2 * c.indice]);
            c.b = ub == null ? Lado.PASSE : Lado.de(ub, sementes == null ? 0 : sementes[2 * c.indice + 1]);
        }
    }

    /** Os jogadores da primeira rodada do mata-mata, na ordem dos confrontos. */
    public List<UUID> classificadosDosGrupos() {
        List<UUID> r = new ArrayList<>();
        for (Confronto c : daSecao((byte) 0, 0)) {
            if (c.a.ehJogador()) r.add(c.a.uuid());
            if (c.b.ehJogador()) r.add(c.b.uuid());
        }
        return r;
    }

    // ---- bateria -----------------------------------------------------------

    public record Total(UUID uuid, String nome, int pontos, int kos, int melhorColocacao) {}

    /**
     * O ranking das baterias que não são a decisiva: por pontos, depois KOs, depois a melhor
     * colocação, e por fim o sorteio pela semente, o mesmo da classificação dos grupos.
     */
    public List<Total> rankingClassificatorio(long semente) {
        List<Total> l = new ArrayList<>();
        for (Confronto c : confrontos) {
            if (!c.ehBateria() || c.decisiva) continue;
            for (Lado x : c.lados) {
                if (!x.ehJogador()) continue;
                Confronto.ResultadoFfa r = c.resultadoDe(x.uuid());
                l.add(new Total(x.uuid(), x.nome(),
                        r == null ? 0 : r.pontos(),
                        r == null ? 0 : r.kos(),
                        r == null ? 99 : r.colocacao()));
            }
        }
        // The values are negated so points and KOs sort in descending order. The best placement
        // sorts ascending.
        l.sort(Comparator.<Total>comparingInt(t -> -t.pontos)
                .thenComparingInt(t -> -t.kos)
                .thenComparingInt(Total::melhorColocacao)
                .thenComparingLong(t -> desempate(semente, t.uuid())));
        return l;
    }

    /** Se a decisiva de uma chave de baterias ainda espera o ranking das baterias para seus lados. */
    public boolean decisivaPendente() {
        Confronto d = decisiva();
        // ondaMataMata is above 0 only when more than one battery exists, which means the decisive
        // match was created empty.
        return d != null && d.lados.isEmpty() && tipo == 4 && ondaMataMata > 0;
    }

    /** Os {@code n} melhores do ranking, sentados na decisiva. */
    public List<UUID> semearDecisiva(int n, long semente) {
        return semearDecisiva(n, semente, Set.of());
    }

    /** Os {@code n} melhores do ranking que não estejam em {@code fora}, sentados na decisiva. */
    public List<UUID> semearDecisiva(int n, long semente, Set<UUID> fora) {
        Confronto d = decisiva();
        List<UUID> r = new ArrayList<>();
        if (d == null) return r;
        // The previous seating is discarded, so seeding again replaces it rather than adding to
        // it.
        d.lados.clear();
        for (Total t : rankingClassificatorio(semente)) {
            if (r.size() >= n) break;
            if (fora != null && fora.contains(t.uuid())) continue;
            // Seats are numbered 1..n in ranking order. Players skipped because they are in fora
            // do not use up a seat.
            d.lados.add(new Lado((byte) 1, t.uuid(), t.nome(), r.size() + 1));
            r.add(t.uuid());
        }
        return r;
    }

    // ---- persistência --------------------------------------------------------

    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        o.addProperty("tipo", Torneio.nomeTipoChave(tipo));
        o.addProperty("tamanho", tamanho);
        if (reset) o.addProperty("reset", true);
        if (ondaMataMata > 0) o.addProperty("ondaMataMata", ondaMataMata);
        if (tipo == 2) o.addProperty("classificadosPorGrupo", classificadosPorGrupo);
        if (!grupos.isEmpty()) {
            JsonArray gs = new JsonArray();
            for (Grupo g : grupos) {
                JsonObject j = new JsonObject();
                j.addProperty("indice", g.indice());
                j.addProperty("nome", g.nome());
                JsonArray m = new JsonArray();
                for (UUID u : g.membros()) m.add(u.toString());
                j.add("membros", m);
                gs.add(j);
            }
            o.add("grupos", gs);
        }
        JsonArray a = new JsonArray();
        for (Confronto c : confrontos) a.add(c.paraJson());
        o.add("confrontos", a);
        return o;
    }

    /**
     * Carrega a chave de um JSON. Sem tipo (ou com tipo 0), reconstrói a eliminação simples do tamanho
     * salvo e reposiciona os confrontos lidos, conservando as ligações de vencedor/perdedor da árvore
     * reconstruída.
     */
    public static Chave deJson(JsonObject o) {
        if (o == null) return null;
        String tipoNome = Json.str(o, "tipo", "");
        byte tipo = tipoNome.isEmpty() ? (byte) 0 : Torneio.tipoChavePorNome(tipoNome);
        int tamanho = Json.inteiro(o, "tamanho", 2);
        // The links always come from the rebuilt tree, so stored destinations are ignored. Tree
        // nodes with no matching stored match stay fresh.
        if (tipoNome.isEmpty() || tipo == 0) {
            Chave ch = Chave.simples(tamanho);
            for (JsonElement e : Json.arr(o, "confrontos")) {
                if (!e.isJsonObject()) continue;
                // Reposiciona só se o confronto lido bate com um nó da árvore reconstruída (mesmo id,
                // rodadaSecao e indice); os demais são ignorados.
                Confronto lido = Confronto.deJson(e.getAsJsonObject());
                Confronto alvo = ch.confronto(lido.id);
                if (alvo == null) continue;
                if (alvo.rodadaSecao != lido.rodadaSecao || alvo.indice != lido.indice) continue;
                lido.secao = alvo.secao;
                lido.destinoVencedor = alvo.destinoVencedor;
                lido.ladoVencedor = alvo.ladoVencedor;
                lido.destinoPerdedor = alvo.destinoPerdedor;
                lido.ladoPerdedor = alvo.ladoPerdedor;
                ch.confrontos.set(lido.id - 1, lido);
            }
            return ch;
        }

        List<Confronto> l = new ArrayList<>();
        for (JsonElement e : Json.arr(o, "confrontos")) {
            if (e.isJsonObject()) l.add(Confronto.deJson(e.getAsJsonObject()));
        }
        // The list is sorted first, so stored order does not matter. Only gaps or duplicates are
        // rejected.
        l.sort(Comparator.comparingInt(c -> c.id));
        // Os ids precisam ser contíguos a partir de 1: o id é a posição + 1.
        for (int i = 0; i < l.size(); i++) {
            // confronto(id) reads position id−1, so a gap or a duplicate id would make every later
            // lookup return the wrong match.
            if (l.get(i).id != i + 1) throw new IllegalArgumentException("chave com ids fora de ordem");
        }

        List<Grupo> gs = new ArrayList<>();
        for (JsonElement e : Json.arr(o, "grupos")) {
            if (!e.isJsonObject()) continue;
            JsonObject j = e.getAsJsonObject();
            List<UUID> m = new ArrayList<>();
            for (String s : Json.textos(j, "membros")) {
                // Member strings that are not valid UUIDs are dropped, and the rest of the group
                // still loads.
                try { m.add(UUID.fromString(s)); } catch (IllegalArgumentException ignored) {}
            }
            // A missing index or name defaults to the group's position in the array.
            gs.add(new Grupo(Json.inteiro(j, "indice", gs.size()),
                    Json.str(j, "nome", Chave.nomeGrupo(gs.size())), m));
        }
        // A negative type is stored as 0.
        Chave ch = new Chave(tipo < 0 ? (byte) 0 : tipo, tamanho, Json.bool(o, "reset", false), l, gs,
                Json.inteiro(o, "ondaMataMata", 0));
        ch.classificadosPorGrupo = Json.inteiro(o, "classificadosPorGrupo", 2);
        return ch;
    }
}
