package com.dragonminez.champions.torneio.cliente.tela;

import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.comum.TaxaVista;
import com.dragonminez.champions.torneio.comum.TorneioResumo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Traduz a taxa/divisão do torneio ({@link TaxaVista}/{@link TorneioResumo#taxa})
 * para textos curtos, em Lumens, usando as chaves de tradução de {@link Textos}.
 */
public final class TaxaTextos {

    private TaxaTextos() {}

    /** Uma linha do bloco de taxa: rótulo, valor, valor curto, cores e dica. */
    public record Linha(String rotulo, String valor, String valorCurto,
                        int corRotulo, int corValor, String dica) {

        public Linha(String rotulo, String valor, int corRotulo, int corValor, String dica) {
            // The short value is the full value.
            this(rotulo, valor, valor, corRotulo, corValor, dica);
        }

        /** O valor inteiro quando cabe em {@code w}; senão o curto. */
        public String valor(TorneiosLayout.Medida L, int w) {
            // Falls back to the short value without checking that it fits.
            return L.largura(valor) <= w ? valor : valorCurto;
        }
    }

    /** Valor em Lumens, com o separador de milhar do idioma. */
    public static String lumens(Textos tx, long v) {
        return tx.t("torneio.premio.lumens", numero(tx, v));
    }

    /** Inteiro com o separador de milhar do idioma — \"1.540\", \"1,540\", \"1 540\". */
    public static String numero(Textos tx, long v) {
        // Digits are built from the absolute value, and the sign is prepended at the end.
        String s = Long.toString(Math.abs(v));
        // A null language is treated as empty and gets the '.' separator.
        String idioma = tx.idioma() == null ? "" : tx.idioma().toLowerCase(Locale.ROOT);
        // Languages starting with "en" use a comma, with "fr" a space, and all others a dot. For
        // 1540 that gives "1,540", "1 540" and "1.540".
        char sep = idioma.startsWith("en") ? ','
                : idioma.startsWith("fr") ? ' '
                : '.';

        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A separator goes before each position where the remaining digit count is a multiple
            // of 3. Example: 1234567 gets separators at i=1 (6 left) and i=4 (3 left), giving
            // "1.234.567". -1540 gives "-1.540".
            if (i > 0 && (s.length() - i) % 3 == 0) b.append(sep);
            b.append(s.charAt(i));
        }
        return v < 0 ? "-" + b : b.toString();
    }

    /** Ordinal: chave própria para 1 a 3, genérica com o número a partir do 4. */
    public static String ordinal(Textos tx, int n) {
        // Zero and negatives also use the generic key.
        return n >= 1 && n <= 3
                ? tx.t("torneio.ui.ordinal." + n)
                : tx.t("torneio.ui.ordinal.n", n);
    }

    /** A partilha em %, \"50/30/20\". */
    public static String percentuais(List<Integer> pct) {
        StringBuilder b = new StringBuilder();
        // An empty list gives "". [50, 30, 20] gives "50/30/20".
        for (int p : pct) b.append(b.length() == 0 ? "" : "/").append(p);
        return b.toString();
    }

    /**
     * Nome legível da divisão: o genérico para "livre"; o nome traduzido se
     * for uma chave conhecida; o próprio nome se for texto livre; senão o id
     * tornado legível por {@link #legivel}.
     */
    public static String nomeDivisao(Textos tx, String id, String nome) {
        // The id "livre" wins even when a name is given.
        if ("livre".equals(id)) return tx.t("torneio.criar.taxa.livre");
        if (nome != null && !nome.isEmpty()) {
            if (tx.tem(nome)) return tx.t(nome);
            // parece chave sem tradução (tem ponto e nenhum espaço): usa o id.
            boolean chave = nome.indexOf('.') > 0 && nome.indexOf(' ') < 0;
            return chave ? legivel(id) : nome;
        }
        return legivel(id);
    }

    /** Nome da divisão seguido da partilha em %, "Nome · 50/30/20". */
    public static String divisao(Textos tx, String id, String nome, List<Integer> pct) {
        String n = nomeDivisao(tx, id, nome);
        String p = percentuais(pct);
        if (n.isEmpty()) return p;
        // The percentages are left out when the name already contains them. An empty name yields
        // only the percentages.
        return p.isEmpty() || n.contains(p) ? n : n + " · " + p;
    }

    /** A partilha por colocação, "1º 50% · 2º 30% · 3º 20%". */
    public static String partes(Textos tx, List<Integer> pct) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pct.size(); i++) {
            b.append(i == 0 ? "" : " · ")
                    .append(ordinal(tx, i + 1)).append(' ')
                    .append(pct.get(i)).append('%');
        }
        return b.toString();
    }

    /** Os valores por colocação, cada um após o seu ordinal. */
    public static String valores(Textos tx, List<Long> v) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < v.size(); i++) {
            b.append(i == 0 ? "" : " · ")
                    .append(ordinal(tx, i + 1)).append(' ')
                    .append(numero(tx, v.get(i)));
        }
        return b.toString();
    }

    /**
     * Valor de uma colocação: Lumens e percentual quando há pote; só o
     * percentual quando não há.
     */
    public static String valorColocacao(Textos tx, TaxaVista v, int i) {
        // divisao and valores may differ in size. An index past either list drops that part, and
        // "" comes back when both are missing.
        String pct = i < v.divisao().size() ? v.divisao().get(i) + "%" : "";
        // Lumens appear only when the pot is positive, even if valores has entries.
        if (i < v.valores().size() && v.pote() > 0L) {
            String l = lumens(tx, v.valores().get(i));
            return pct.isEmpty() ? l : l + " · " + pct;
        }
        return pct;
    }

    /** Forma curta: só os Lumens quando há pote, senão só o percentual. */
    public static String valorColocacaoCurto(Textos tx, TaxaVista v, int i) {
        if (i < v.valores().size() && v.pote() > 0L) return lumens(tx, v.valores().get(i));
        return i < v.divisao().size() ? v.divisao().get(i) + "%" : "";
    }

    /** As linhas do bloco de taxa; vazia quando o torneio não cobra taxa. */
    public static List<Linha> linhas(Textos tx, TorneioResumo t) {
        List<Linha> r = new ArrayList<>();
        // Without a fee the result is an empty, mutable list.
        if (t == null || t.taxa() == null || !t.taxa().temTaxa()) return r;
        TaxaVista v = t.taxa();
        // Format 1 is treated as doubles here and in levou.
        boolean dupla = t.formato() == 1;

        String taxa = lumens(tx, v.taxa());
        String pote = lumens(tx, v.pote());

        // 1) a taxa por jogador
        r.add(new Linha(tx.t("torneio.criar.taxa"), tx.t("torneio.criar.taxa.por_jogador", taxa),
                taxa, 0xFF8C9DAC, 0xFFEBC568, tx.t("torneio.criar.taxa.por_jogador", taxa)
                + "\n" + tx.t("torneio.criar.taxa.volta")));

        // 2) o pote e quantos pagaram
        String poteValor = tx.t("torneio.ui.taxa.pote.valor", pote, v.pagantes());
        r.add(new Linha(tx.t("torneio.ui.taxa.pote"), poteValor, pote, 0xFF8C9DAC, 0xFFE4EDF3,
                poteValor + "\n" + dicaPote(tx, v)));

        // 3) uma linha por colocação premiada, com a divisão na dica
        String dicaDiv = tx.t("torneio.ui.taxa.divisao.dica",
                divisao(tx, v.divisaoId(), v.divisaoNome(), v.divisao()));
        if (dupla) dicaDiv += "\n" + tx.t("torneio.criar.taxa.dupla");
        if (v.pote() <= 0L) dicaDiv += "\n" + tx.t("torneio.ui.taxa.sem_pote");
        // One row per division entry, whatever the size of valores.
        for (int i = 0; i < v.divisao().size(); i++) {
            r.add(new Linha(ordinal(tx, i + 1), valorColocacao(tx, v, i),
                    valorColocacaoCurto(tx, v, i), corColocacao(i), 0xFFE4EDF3, dicaDiv));
        }

        // 4) a situação da taxa do próprio jogador, quando houver
        if (v.minhaTaxa() != 0) {
            int cor = switch (v.minhaTaxa()) {
                case 1 -> 0xFF92CBA8;
                case 3 -> 0xFFE9B35C;
                default -> 0xFF8C9DAC;
            };
            String minha = tx.ou("torneio.ui.taxa.minha." + v.minhaTaxa(), "");
            r.add(new Linha(tx.t("torneio.ui.taxa.minha"), minha,
                    tx.ou("torneio.ui.taxa.minha." + v.minhaTaxa() + ".curto", minha),
                    0xFF8C9DAC, cor,
                    tx.ou("torneio.ui.taxa.minha." + v.minhaTaxa() + ".dica", "")));
        }

        // 5) quanto o jogador levou, quando houver
        long levou = levou(t);
        if (levou > 0L) {
            r.add(new Linha(tx.t("torneio.ui.taxa.levou"), lumens(tx, levou),
                    0xFFEBC568, 0xFFEBC568,
                    dupla ? tx.t("torneio.criar.taxa.dupla") : null));
        }
        return r;
    }

    /**
     * Quanto o jogador levou: o primeiro valor (metade na dupla) quando a
     * situação dele é 5 e o torneio está no estado 6; senão 0.
     */
    public static long levou(TorneioResumo t) {
        if (t == null || t.taxa() == null) return 0L;
        // Only status 5 in tournament state 6 counts as having won.
        if (t.minhaSituacao() != 5 || t.estado() != 6)
            return 0L;
        List<Long> v = t.taxa().valores();
        if (v.isEmpty()) return 0L;
        // Integer halving in doubles, so 1541 gives 770.
        return t.formato() == 1 ? v.get(0) / 2 : v.get(0);
    }

    /** Dica do pote: o prêmio quando é menor que o pote e o mínimo, se houver. */
    public static String dicaPote(Textos tx, TaxaVista v) {
        StringBuilder b = new StringBuilder(tx.t("torneio.ui.taxa.pote.dica"));
        // The prize line appears only when the prize is below the pot.
        if (v.premio() < v.pote()) {
            b.append('\n').append(tx.t("torneio.ui.taxa.premio", lumens(tx, v.premio())));
        }
        if (v.minimoReais() > 0) {
            b.append('\n').append(tx.t("torneio.criar.taxa.minimo", v.minimoReais()));
        }
        return b.toString();
    }

    /** Cor da colocação: ouro, prata e bronze nas três primeiras, neutra nas demais. */
    public static int corColocacao(int i) {
        return switch (i) {
            case 0 -> 0xFFEBC568;     // 1º ouro
            case 1 -> 0xFFC9D1D9;     // 2º prata
            case 2 -> 0xFFD39A6A;     // 3º bronze
            default -> 0xFF8C9DAC;    // demais, neutra
        };
    }

    /** Se o torneio cobra taxa. */
    public static boolean cobra(TorneioResumo t) {
        return t != null && t.taxa() != null && t.taxa().temTaxa();
    }

    public static String rotuloInscrever(Textos tx, TorneioResumo t) {
        return cobra(t)
                ? tx.t("torneio.ui.acao.inscrever_taxa", lumens(tx, t.taxa().taxa()))
                : tx.t("torneio.ui.acao.inscrever");
    }

    /** Como {@link #rotuloInscrever}, com o número sem a unidade. */
    public static String rotuloInscreverCurto(Textos tx, TorneioResumo t) {
        return cobra(t)
                ? tx.t("torneio.ui.acao.inscrever_taxa", numero(tx, t.taxa().taxa()))
                : tx.t("torneio.ui.acao.inscrever");
    }

    /** Rótulo do botão de pagar a taxa. */
    public static String rotuloPagar(Textos tx, TorneioResumo t) {
        // Requires t and t.taxa() to be non-null. Unlike rotuloInscrever, there is no cobra guard.
        return tx.t("torneio.ui.taxa.pagar", lumens(tx, t.taxa().taxa()));
    }

    /** Versão curta do rótulo de pagar, só com o número. */
    public static String rotuloPagarCurto(Textos tx, TorneioResumo t) {
        return tx.t("torneio.ui.taxa.pagar.curto", numero(tx, t.taxa().taxa()));
    }

    /** Aviso curto da confirmação de pagamento. */
    public static String avisoPagar(Textos tx, TorneioResumo t) {
        return tx.t("torneio.ui.taxa.confirmar.curto");
    }

    /** Aviso completo da confirmação de pagamento. */
    public static String dicaPagar(Textos tx, TorneioResumo t) {
        return tx.t("torneio.ui.taxa.confirmar", lumens(tx, t.taxa().taxa()))
                + "\n" + tx.t("torneio.criar.taxa.volta");
    }

    /** Aviso curto do botão de sair quando a taxa foi paga; vazio se não foi. */
    public static String avisoSair(Textos tx, TorneioResumo t) {
        // pagou already implies cobra, so t.taxa() is non-null below.
        if (!pagou(t)) return "";
        return tx.t(TorneiosPintor.emCurso(t)
                ? "torneio.ui.taxa.desistir.curto" : "torneio.ui.taxa.sair.curto");
    }

    /**
     * Explicação do botão de sair quando a taxa foi paga: desistência com o
     * torneio em curso, senão saída com o valor da taxa; vazio se não pagou.
     */
    public static String dicaSair(Textos tx, TorneioResumo t) {
        if (!pagou(t)) return "";
        return TorneiosPintor.emCurso(t)
                ? tx.t("torneio.ui.taxa.desistir")
                : tx.t("torneio.ui.taxa.sair", lumens(tx, t.taxa().taxa()));
    }

    /** Se o jogador pagou a taxa (situação 1). */
    public static boolean pagou(TorneioResumo t) {
        return cobra(t) && t.taxa().minhaTaxa() == 1;
    }

    /**
     * Texto do bloqueio que cabe em {@code w}: o de saldo insuficiente cai
     * para a versão curta quando não cabe.
     */
    public static String bloqueio(Textos tx, TorneioResumo t, TorneiosLayout.Medida L, int w) {
        String s = bloqueio(tx, t);
        // Only the insufficient-balance text has a short form. Any other text is returned even
        // when wider than w.
        if (L.largura(s) > w
                && "torneio.bloqueio.taxa_saldo".equals(t.bloqueio()) && cobra(t)) {
            return tx.t("torneio.ui.taxa.sem_saldo.curto");
        }
        return s;
    }

    /**
     * Texto do bloqueio: o de saldo insuficiente leva o valor da taxa; os
     * demais são a tradução da chave, ou a própria chave.
     */
    public static String bloqueio(Textos tx, TorneioResumo t) {
        // Requires t to be non-null. The fee text is used only when the block key matches and the
        // tournament charges a fee.
        if ("torneio.bloqueio.taxa_saldo".equals(t.bloqueio()) && cobra(t)) {
            return tx.t("torneio.ui.taxa.sem_saldo",
                    numero(tx, t.taxa().taxa()));
        }
        return tx.ou(t.bloqueio(), t.bloqueio());
    }

    /** Dica do bloqueio, com o valor da taxa quando o motivo é saldo insuficiente. */
    public static String dicaBloqueio(Textos tx, TorneioResumo t) {
        String s = tx.ou(t.bloqueio(), "");
        if ("torneio.bloqueio.taxa_saldo".equals(t.bloqueio()) && cobra(t)) {
            String taxa = tx.t("torneio.ui.taxa.sem_saldo",
                    numero(tx, t.taxa().taxa()));
            return s.isEmpty() ? taxa : s + "\n" + taxa;
        }
        // Without a translation, the raw key is returned.
        return s.isEmpty() ? t.bloqueio() : s;
    }

    /** Torna um id legível: troca '_' e '.' por espaço e põe a inicial em maiúscula. */
    private static String legivel(String id) {
        if (id == null || id.isEmpty()) return "";
        // Example: "top_3.especial" becomes "Top 3 especial". An id made only of separators trims
        // to empty and is returned unchanged.
        String s = id.replace('_', ' ').replace('.', ' ').trim();
        return s.isEmpty() ? id : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

}
