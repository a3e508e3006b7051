package com.dragonminez.champions.artefatos.client.ui;

import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Logica do codice de conjuntos, sem dependencia de Minecraft. Cada conjunto vira uma
 * {@link Entrada} com suas pecas (equipada / na bolsa / faltando), o progresso e a lista de
 * bonus por limiar.
 */
public final class ArtefatosCodice {

    /** Largura da aba quando ela so mostra o icone. */
    public static final int ICONE_ABA = 12;

    private ArtefatosCodice() {}

    /** Estado de uma peca dentro de um conjunto. */
    public enum Estado { EQUIPADA, BOLSA, FALTA }

    /** Uma celula do tabuleiro de encaixes (slot fixo do tipo). {@code melhor} eh a peca equipada
     *  ou, se nenhuma, a melhor versao do tipo na bolsa; {@code null} quando falta. */
    public record Peca(String tipo, Estado estado, ArtefatosClienteEstado.PecaView melhor) {}

    /** Uma linha da lista de bonus: o limiar de pecas e o que ele entrega. */
    public record Limiar(int pecas,
                         List<ArtefatosClienteEstado.BonusDef> bonus,
                         ArtefatosClienteEstado.PassivaDef passiva,
                         boolean ativo) {
        public boolean temPassiva() { return passiva != null; }
    }

    /** Um conjunto do codice: a definicao, suas pecas, o progresso e os limiares de bonus. */
    public record Entrada(ArtefatosClienteEstado.ConjuntoDef def,
                          List<Peca> pecas,
                          int equipadas,
                          int possuidas,
                          int alvo,
                          List<Limiar> limiares) {
        public String id() { return def.id(); }

        public boolean algumAtivo() {
            for (Limiar l : limiares) if (l.ativo) return true;
            return false;
        }

        public boolean passivaAtiva() {
            for (Limiar l : limiares) if (l.ativo && l.temPassiva()) return true;
            return false;
        }

        /** Proximo limiar ainda nao alcancado, ou {@code null}. */
        public Limiar proximo() {
            // Thresholds are built in ascending order, so this is the smallest one not yet
            // reached.
            for (Limiar l : limiares) if (!l.ativo) return l;
            return null;
        }
    }

    /** Um item da lista: cabecalho de familia ({@code entrada} nula) ou conjunto. */
    public record Item(String familia, Entrada entrada) {
        public boolean cabecalho() { return entrada == null; }
    }

    /** Monta a entrada de um conjunto. */
    public static Entrada entrada(ArtefatosModelo m, ArtefatosClienteEstado.ConjuntoDef d) {
        ArtefatosClienteEstado.ConjuntoView cv = m.progresso(d.id());
        int equipadas = cv == null ? 0 : cv.pecas();
        List<Peca> pecas = new ArrayList<>();
        int possuidas = 0;
        if (d.pecas() != null) {
            for (String tipo : d.pecas()) {
                ArtefatosClienteEstado.PecaView melhor = null;
                Estado e = Estado.FALTA;
                ArtefatosClienteEstado.PecaView eq = m.equipadaNo(tipo);
                // The piece in that slot counts as equipped only if it belongs to this set and is
                // of this type; otherwise the bag is searched.
                if (eq != null && d.id().equals(eq.conjunto()) && tipo.equals(eq.tipo())) {
                    melhor = eq;
                    e = Estado.EQUIPADA;
                }
                if (melhor == null) {
                    for (ArtefatosClienteEstado.PecaView p : m.todas) {
                        if (!d.id().equals(p.conjunto()) || !tipo.equals(p.tipo())) continue;
                        // Keeps the best match by rarity, then level. On a full tie the first
                        // match found stays.
                        if (melhor == null || melhor(m, p, melhor)) melhor = p;
                        e = Estado.BOLSA;
                    }
                }
                if (e != Estado.FALTA) possuidas++;
                pecas.add(new Peca(tipo, e, melhor));
            }
        }
        // Agrupa bonus e passiva por limiar (pecasBonus / pecasPassiva), em ordem crescente.
        TreeMap<Integer, Object[]> por = new TreeMap<>();
        if (d.bonus() != null && !d.bonus().isEmpty()) {
            // Slot 0 holds the bonus list and slot 1 the passive, so a bonus and a passive at the
            // same piece count share one Limiar.
            por.computeIfAbsent(d.pecasBonus(), k -> new Object[2])[0] = List.copyOf(d.bonus());
        }
        if (d.passiva() != null) {
            por.computeIfAbsent(d.pecasPassiva(), k -> new Object[2])[1] = d.passiva();
        }
        List<Limiar> lim = new ArrayList<>();
        for (var en : por.entrySet()) {
            @SuppressWarnings("unchecked")
            List<ArtefatosClienteEstado.BonusDef> b =
                    en.getValue()[0] == null ? List.of() : (List<ArtefatosClienteEstado.BonusDef>) en.getValue()[0];
            // A threshold is active once the equipped count reaches it.
            lim.add(new Limiar(en.getKey(), b,
                    (ArtefatosClienteEstado.PassivaDef) en.getValue()[1], equipadas >= en.getKey()));
        }
        // The target covers both the slot count and the highest threshold. Math.max(1, ...) keeps
        // it from being zero, even for a set with no pieces and no bonuses.
        int alvo = Math.max(pecas.size(), por.isEmpty() ? 0 : por.lastKey());
        return new Entrada(d, List.copyOf(pecas), equipadas, possuidas, Math.max(1, alvo), List.copyOf(lim));
    }

    /** {@code a} supera {@code b} por raridade e depois por nivel. */
    private static boolean melhor(ArtefatosModelo m,
                                  ArtefatosClienteEstado.PecaView a,
                                  ArtefatosClienteEstado.PecaView b) {
        int ra = m.indiceRaridade(a.raridade());
        int rb = m.indiceRaridade(b.raridade());
        return ra != rb ? ra > rb : a.nivel() > b.nivel();
    }

    /**
     * Filtra e agrupa as entradas por familia, na ordem do catalogo. {@code familia} 0 = todas;
     * 1 = so {@code "escola"}; 2 = so {@code "reliquia"}. {@code busca} casa, sem acentos, contra
     * {@code texto} ou, sem ele, contra o id.
     */
    public static List<Entrada> listar(ArtefatosModelo m, int familia, String busca,
                                       Function<ArtefatosClienteEstado.ConjuntoDef, String> texto) {
        List<Entrada> l = new ArrayList<>();
        // Families form the outer loop, so each family's sets stay together and in catalog order,
        // and itens emits one header per family.
        for (String fam : ArtefatosModelo.familias(m.conjuntos())) {
            for (ArtefatosClienteEstado.ConjuntoDef d : m.conjuntos()) {
                if (!fam.equals(m.familia(d.id()))) continue;
                // Any familia value other than 1 or 2 shows every family.
                if (familia == 1 && !"escola".equals(fam)) continue;
                if (familia == 2 && !"reliquia".equals(fam)) continue;
                if (busca != null && !busca.isBlank()
                        && !casa(texto == null ? d.id() : texto.apply(d), busca)) continue;
                l.add(entrada(m, d));
            }
        }
        return l;
    }

    /** Lista linear com cabecalhos de familia intercalados (so se houver mais de uma familia). */
    public static List<Item> itens(ArtefatosModelo m, List<Entrada> l) {
        List<Item> out = new ArrayList<>();
        Set<String> fams = new LinkedHashSet<>();
        for (Entrada e : l) fams.add(m.familia(e.id()));
        String atual = null;
        for (Entrada e : l) {
            String f = m.familia(e.id());
            // A single family gets no header. Otherwise a header is added whenever the family
            // differs from the previous entry's.
            if (fams.size() > 1 && !f.equals(atual)) {
                out.add(new Item(f, null));
            }
            atual = f;
            out.add(new Item(f, e));
        }
        return out;
    }

    /** Minusculas + sem acento + espacos colapsados. */
    public static String normalizar(String s) {
        if (s == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, which are then
        // dropped: "Ação" becomes "acao".
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return n.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    /** Busca acento-insensivel: todas as palavras da busca precisam aparecer no texto. */
    public static boolean casa(String texto, String busca) {
        String t = normalizar(texto);
        String b = normalizar(busca);
        if (b.isEmpty()) return true;
        // Each word is matched as a substring, in any order. Splitting on one space is enough
        // because normalizar collapsed the whitespace.
        for (String w : b.split(" ")) if (!t.contains(w)) return false;
        return true;
    }

    /** Indica se algum bonus dos limiares usa um stat de unidade {@code "pp"}. */
    public static boolean usaPontos(ArtefatosModelo m, Entrada e) {
        for (Limiar l : e.limiares) {
            for (ArtefatosClienteEstado.BonusDef b : l.bonus) {
                ArtefatosClienteEstado.StatDef s = m.stat(b.stat());
                // Stats the model does not know are skipped.
                if (s != null && "pp".equals(s.unidade())) return true;
            }
        }
        return false;
    }

    /**
     * Geometria do lado direito da tela, derivada de {@link ArtefatosLayout}.
     */
    public static final class Geo {
        public int[] abaColecao;
        public int[] abaConjuntos;
        public int varColecao;
        public int varConjuntos;
        public int[] busca;
        public int[] lista;
        public int linha;
        public int cabecalho;
        public int[] corpo;
        public int[] botao;
    }

    /** Calcula a geometria a partir do layout compartilhado; as abas encolhem ate caber. */
    public static Geo geo(ArtefatosLayout.Resultado R, ArtefatosLayout.Medida L,
                          String[] colecao, String[] conjuntos, boolean codice) {
        Geo g = new Geo();
        int[] cab = R.cabCentro;
        int x0 = cab[0] + 4;
        // In codex mode the tabs span the header; otherwise they stop 6 px before R.ordenar.
        int fim = codice ? cab[0] + cab[2] - 4 : R.ordenar[0] - 6;
        int gap = 10;
        int livre = fim - x0;
        int var = 0;
        int wc = 0;
        int wj = 0;
        // Tries up to three variants until both tabs fit with the gap. Variants 0 and 1 use the
        // first and second labels. Variant 2 shrinks one tab to the icon: the collection tab in
        // codex mode, the sets tab otherwise.
        for (; var < 3; var++) {
            wc = var == 2 && codice ? ICONE_ABA : L.largura(colecao[Math.min(1, var)]);
            wj = var == 2 && !codice ? ICONE_ABA : L.largura(conjuntos[Math.min(1, var)]);
            if (wc + gap + wj <= livre) break;
        }
        // If nothing fit, the loop leaves var at 3, so it is clamped to the most compact variant.
        if (var > 2) var = 2;
        g.varColecao = var == 2 && codice ? 2 : Math.min(1, var);
        g.varConjuntos = var == 2 && !codice ? 2 : Math.min(1, var);
        // In codex mode the sets tab, otherwise the collection tab, is cut to the width left after
        // the other tab and the gap. It is never cut below ARTEFATOS_FRONTEIRA.
        int resto = Math.max(ARTEFATOS_FRONTEIRA, livre - gap - (codice ? wc : wj));
        if (codice) wj = Math.min(wj, resto); else wc = Math.min(wc, resto);
        int y = cab[1] + 2;
        int h = cab[3] - 4;
        // Tab rectangles extend 3 px beyond the label width on each side.
        g.abaColecao = new int[]{x0 - 3, y, wc + 6, h};
        g.abaConjuntos = new int[]{x0 + wc + gap - 3, y, wj + 6, h};
        int ix = R.centro[0] + 8;
        int iw = R.centro[2] - 16;
        int bh = R.compacto ? 12 : 14;
        int by = R.familia[0][1] + R.familia[0][3] + (R.compacto ? 3 : 4);
        g.busca = new int[]{ix, by, iw, bh};
        int ly = by + bh + (R.compacto ? 4 : 6);
        g.lista = new int[]{ix, ly, iw, Math.max(20, R.rodapeCentro[1] - 4 - ly)};
        g.linha = R.compacto ? 18 : 22;
        g.cabecalho = 12;
        fim = R.secundarias[3][1] + R.secundarias[3][3];
        // The button sits flush with the bottom of the fourth secondary box. The body stops 6 px
        // above it and is at least 10 px tall.
        g.botao = new int[]{R.principal[0], fim - R.principal[3], R.principal[2], R.principal[3]};
        g.corpo = new int[]{R.corpo[0], R.corpo[1], R.corpo[2],
                Math.max(10, g.botao[1] - 6 - R.corpo[1])};
        return g;
    }

    /** Topo de cada item na rolagem continua; a ultima posicao e a altura total. */
    public static int[] posicoes(Geo g, List<Item> itens) {
        int[] y = new int[itens.size() + 1];
        int acc = 0;
        for (int i = 0; i < itens.size(); i++) {
            y[i] = acc;
            // Rows take linha plus a 2 px gap; headers take no gap.
            acc += itens.get(i).cabecalho() ? g.cabecalho : g.linha + 2;
        }
        // The trailing gap is left out of the total. Example: a header, then two rows with linha
        // 18, gives tops 0, 12 and 32 and a total of 52 − 2 = 50. An empty list gives 0.
        y[itens.size()] = Math.max(0, acc - 2);
        return y;
    }

    /** Largura minima da aba que cede espaco quando as duas nao cabem. */
    private static final int ARTEFATOS_FRONTEIRA = 16;
}
