/*
 * Parses a small Markdown subset and lays it out as positioned, word-wrapped lines. The subset is
 * headings of one to three hashes, "- " list items, paragraphs, **bold** and [label](url) links.
 * blocos splits the input into typed blocks, inline turns each block's text into styled runs, and
 * linkSeguro reduces link targets to plain https URLs. montar stacks blocks vertically and calls
 * quebrar to wrap each block using widths from the caller's Largura, with por merging adjacent
 * compatible segments. Every method is static and no state is shared between calls.
 */
package com.dragonminez.champions.novidades.cliente;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MarkdownSimples {

    /**
     * Input beyond this many characters is cut off before parsing, so the cut may fall mid-line or
     * mid-link.
     */
    public static final int MAX_CARACTERES = 6000;
    /**
     * Vertical step for each wrapped paragraph or item line; headings use ALTURA_TITULO instead.
     */
    public static final int ALTURA_LINHA = 10;
    public static final int ALTURA_TITULO = 12;
    /**
     * Vertical gap added between blocks, except between consecutive items and before a glued
     * paragraph line.
     */
    public static final int ESPACO_BLOCO = 4;
    /**
     * Horizontal indent of item text; items wrap within the width minus this amount.
     */
    public static final int RECUO_ITEM = 8;
    /**
     * Longest link target linkSeguro accepts, measured after stripping.
     */
    public static final int MAX_URL = 512;

    private MarkdownSimples() {
    }

    /**
     * Measures rendered text width in bold or regular style; quebrar calls it for whole runs,
     * single code points and a single space.
     */
    @FunctionalInterface
    public interface Largura {

        int de(String texto, boolean negrito);
    }

    public enum Tipo {
        PARAGRAFO,
        TITULO,
        ITEM
    }

    /**
     * altura is the total height in the same units as Linha.y, and largura is the wrap width after
     * the minimum of 20 is applied.
     */
    public record Texto(List<Linha> linhas, int altura, int largura) {

        public static final Texto VAZIO = new Texto(List.of(), 0, 0);
    }

    /**
     * y is the line's top relative to the start of the text; marcador is set only on the first
     * wrapped line of an item, so the bullet is drawn once.
     */
    public record Linha(Tipo tipo, int y, int altura, boolean marcador, List<Trecho> trechos) {
    }

    /**
     * x already includes the item indent; link is an empty string when the segment has no usable
     * link.
     */
    public record Trecho(String texto, boolean negrito, String link, int x, int largura) {
    }

    record Run(String texto, boolean negrito, String link) {
    }

    /**
     * colado marks a paragraph line that directly follows another paragraph line, so montar adds
     * no block gap before it.
     */
    record Bloco(Tipo tipo, List<Run> runs, boolean colado) {
    }

    static List<Bloco> blocos(String markdown) {
        List<Bloco> saida = new ArrayList<>();
        if (markdown == null || markdown.isEmpty()) {
            return saida;
        }

        String texto = markdown.length() > MAX_CARACTERES ? markdown.substring(0, MAX_CARACTERES) : markdown;

        // Consecutive paragraph lines are glued together without block spacing
        boolean emParagrafo = false;
        // CRLF and lone CR both become LF; the -1 limit keeps trailing empty lines, which only
        // reset paragraph gluing.
        for (String bruto : texto.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            String corpo = limpar(bruto).strip();
            if (corpo.isEmpty()) {
                emParagrafo = false;
                continue;
            }

            int nivel = 0;
            // Counts up to four hashes so that four or more fail the heading test below and fall
            // through as paragraph text, e.g. "#### x".
            while (nivel < corpo.length() && nivel < 4 && corpo.charAt(nivel) == '#') {
                nivel++;
            }
            // A heading needs one to three hashes followed by a space, so "#x" is a paragraph; a
            // heading with nothing after the space adds no block but still ends the paragraph.
            if (nivel >= 1 && nivel <= 3 && nivel < corpo.length() && corpo.charAt(nivel) == ' ') {
                String conteudo = corpo.substring(nivel).strip();
                if (!conteudo.isEmpty()) {
                    saida.add(new Bloco(Tipo.TITULO, inline(conteudo), false));
                }
                emParagrafo = false;
                continue;
            }

            // The line is already stripped, so a bare "- " never reaches here; "- x" becomes an
            // item with text "x".
            if (corpo.startsWith("- ") && corpo.length() > 2) {
                saida.add(new Bloco(Tipo.ITEM, inline(corpo.substring(2).strip()), false));
                emParagrafo = false;
                continue;
            }

            saida.add(new Bloco(Tipo.PARAGRAFO, inline(corpo), emParagrafo));
            emParagrafo = true;
        }
        return saida;
    }

    // Drops control characters and turns tabs into spaces
    private static String limpar(String linha) {
        // The builder is created only at the first control character, so a clean line is returned
        // as is without copying.
        StringBuilder builder = null;
        for (int i = 0; i < linha.length(); i++) {
            char c = linha.charAt(i);
            boolean controle = (c == '\t') || (Character.isISOControl(c) && c != '\n');
            if (controle) {
                if (builder == null) {
                    builder = new StringBuilder(linha.substring(0, i));
                }
                if (c == '\t') {
                    builder.append(' ');
                }
                continue;
            }
            if (builder != null) {
                builder.append(c);
            }
        }
        return builder == null ? linha : builder.toString();
    }

    static List<Run> inline(String texto) {
        List<Run> runs = new ArrayList<>();
        StringBuilder atual = new StringBuilder();
        boolean negrito = false;
        final int tamanho = texto.length();
        int i = 0;

        while (i < tamanho) {
            char c = texto.charAt(i);

            // "**" toggles bold only when closing or when another "**" follows later, so an
            // unmatched opener stays literal; e.g. "a **b" yields one plain run "a **b".
            if (c == '*' && i + 1 < tamanho && texto.charAt(i + 1) == '*'
                && (negrito || texto.indexOf("**", i + 2) >= 0)) {
                juntar(runs, atual, negrito);
                negrito = !negrito;
                i += 2;
                continue;
            }

            // A link needs "]" immediately followed by "(" and a later ")"; otherwise the "[" is
            // kept as plain text.
            if (c == '[') {
                int fechaColchete = texto.indexOf(']', i + 1);
                if (fechaColchete > i && fechaColchete + 1 < tamanho && texto.charAt(fechaColchete + 1) == '(') {
                    int fechaParenteses = texto.indexOf(')', fechaColchete + 2);
                    if (fechaParenteses > fechaColchete) {
                        // Bold markers inside the label are dropped and the link takes the current
                        // bold state; a rejected URL still shows the label with an empty link,
                        // while an empty label drops the whole link.
                        String rotulo = texto.substring(i + 1, fechaColchete).replace("**", "").strip();
                        String url = linkSeguro(texto.substring(fechaColchete + 2, fechaParenteses));
                        juntar(runs, atual, negrito);
                        if (!rotulo.isEmpty()) {
                            runs.add(new Run(rotulo, negrito, url == null ? "" : url));
                        }
                        i = fechaParenteses + 1;
                        continue;
                    }
                }
            }

            atual.append(c);
            i++;
        }

        juntar(runs, atual, negrito);
        return runs;
    }

    /**
     * Flushes buffered plain text as one run in the given bold state; an empty buffer adds
     * nothing, so a toggle at the start creates no empty run.
     */
    private static void juntar(List<Run> saida, StringBuilder atual, boolean negrito) {
        if (atual.length() == 0) {
            return;
        }
        saida.add(new Run(atual.toString(), negrito, ""));
        atual.setLength(0);
    }

    /**
     * Returns the stripped URL only if it passes every check, otherwise null; inline turns null
     * into an empty link.
     */
    public static String linkSeguro(String url) {
        if (url == null) {
            return null;
        }

        String candidato = url.strip();
        if (candidato.isEmpty() || candidato.length() > MAX_URL) {
            return null;
        }
        for (int i = 0; i < candidato.length(); i++) {
            char c = candidato.charAt(i);
            // Any whitespace or control character, DEL, quote, angle bracket or backslash rejects
            // the URL outright.
            boolean invalido = c <= ' ' || c == 0x7F || c == '"' || c == '<' || c == '>' || c == '\\';
            if (invalido) {
                return null;
            }
        }

        // The prefix test ignores case; java.net.URI then confirms the scheme, a non-empty host
        // and no user-info part, and a parse failure also yields null.
        if (!candidato.regionMatches(true, 0, "https://", 0, 8)) {
            return null;
        }

        try {
            URI uri = new URI(candidato);
            if (uri.getScheme() == null || !uri.getScheme().toLowerCase(Locale.ROOT).equals("https")) {
                return null;
            }
            if (uri.getHost() == null || uri.getHost().isEmpty() || uri.getRawUserInfo() != null) {
                return null;
            }
        } catch (Exception ignorado) {
            return null;
        }

        return candidato;
    }

    /**
     * Returns Texto.VAZIO for empty input or a null measurer; otherwise places blocks top to
     * bottom, with y summing line heights and block gaps.
     */
    public static Texto montar(String markdown, int larguraMax, Largura largura) {
        List<Bloco> blocos = blocos(markdown);
        if (blocos.isEmpty() || largura == null) {
            return Texto.VAZIO;
        }
        // Clamps the width to at least 20, so item lines still get 12 units after the 8-unit
        // indent.
        larguraMax = Math.max(20, larguraMax);

        List<Linha> linhas = new ArrayList<>();
        int y = 0;
        Tipo anterior = null;

        for (Bloco bloco : blocos) {
            // No gap before the first block, between two items, or before a glued paragraph line;
            // e.g. a paragraph followed by an item adds ESPACO_BLOCO (4).
            if (anterior != null && !((anterior == Tipo.ITEM) && (bloco.tipo() == Tipo.ITEM)) && !bloco.colado()) {
                y += ESPACO_BLOCO;
            }
            anterior = bloco.tipo();

            boolean titulo = bloco.tipo() == Tipo.TITULO;
            List<Run> runs = bloco.runs();
            // Heading runs are rebuilt as bold so their widths are measured in the bold style.
            if (titulo) {
                List<Run> ousado = new ArrayList<>(runs.size());
                for (Run run : runs) {
                    ousado.add(new Run(run.texto(), true, run.link()));
                }
                runs = ousado;
            }

            int recuo = bloco.tipo() == Tipo.ITEM ? RECUO_ITEM : 0;
            int altura = titulo ? ALTURA_TITULO : ALTURA_LINHA;
            // Items wrap within larguraMax minus the indent and pass the indent as x0, so segment
            // x values are absolute.
            List<List<Trecho>> quebradas = quebrar(runs, larguraMax - recuo, recuo, largura);

            boolean primeira = true;
            for (List<Trecho> trechos : quebradas) {
                linhas.add(new Linha(bloco.tipo(), y, altura, primeira && bloco.tipo() == Tipo.ITEM, List.copyOf(trechos)));
                y += altura;
                primeira = false;
            }
        }
        return new Texto(List.copyOf(linhas), y, larguraMax);
    }

    // Splits runs into space-separated words; a word may span several runs
    private static List<List<Run>> palavras(List<Run> runs) {
        List<List<Run>> saida = new ArrayList<>();
        List<Run> grupo = new ArrayList<>();
        StringBuilder trecho = new StringBuilder();

        for (Run run : runs) {
            String texto = run.texto();
            for (int i = 0; i < texto.length(); i++) {
                char c = texto.charAt(i);
                // Only ASCII spaces split words; repeated spaces collapse because empty groups are
                // never emitted.
                if (c == ' ') {
                    if (trecho.length() > 0) {
                        grupo.add(new Run(trecho.toString(), run.negrito(), run.link()));
                        trecho.setLength(0);
                    }
                    if (!grupo.isEmpty()) {
                        saida.add(grupo);
                        grupo = new ArrayList<>();
                    }
                } else {
                    // A no-break space is output as a normal space but never splits the word.
                    trecho.append(c == '\u00A0' ? ' ' : c);
                }
            }
            if (trecho.length() > 0) {
                grupo.add(new Run(trecho.toString(), run.negrito(), run.link()));
                trecho.setLength(0);
            }
        }
        if (!grupo.isEmpty()) {
            saida.add(grupo);
        }
        return saida;
    }

    // Word-wraps runs into lines; words wider than a line are broken per code point
    private static List<List<Trecho>> quebrar(List<Run> runs, int larguraMax, int x0, Largura largura) {
        List<List<Trecho>> linhas = new ArrayList<>();
        List<Trecho> atual = new ArrayList<>();
        int x = 0;
        // Space width is at least 1, so a measurer that returns zero still separates words.
        int espaco = Math.max(1, largura.de(" ", false));

        for (List<Run> palavra : palavras(runs)) {
            int lp = 0;
            for (Run run : palavra) {
                lp += largura.de(run.texto(), run.negrito());
            }

            // A word starts a new line when it plus one space would pass the width; a line never
            // starts with a space.
            if (!atual.isEmpty() && x + espaco + lp > larguraMax) {
                linhas.add(atual);
                atual = new ArrayList<>();
                x = 0;
            }
            boolean juntar = !atual.isEmpty();

            // A word wider than a line is cut per code point; e.g. with width 20 and every
            // character 6 wide, "abcdefg" (42) becomes "abc" (18) and "def" on their own lines,
            // and "g" stays open for the next word.
            if (lp > larguraMax) {
                for (Run run : palavra) {
                    String texto = run.texto();
                    int i = 0;
                    while (i < texto.length()) {
                        int fim = i;
                        int w = 0;
                        int xBase = x + (juntar ? espaco : 0);
                        while (fim < texto.length()) {
                            int proximo = texto.offsetByCodePoints(fim, 1);
                            int wc = largura.de(texto.substring(fim, proximo), run.negrito());
                            // Stop when the next code point would overflow, unless nothing is
                            // taken yet; on an empty line at least one code point is always taken
                            // even if it alone overflows, which prevents an endless loop.
                            if (xBase + w + wc > larguraMax && fim > i) {
                                break;
                            }
                            if (xBase + w + wc > larguraMax && !atual.isEmpty()) {
                                break;
                            }
                            w += wc;
                            fim = proximo;
                        }

                        // Nothing fit after the existing text, so close that line and retry the
                        // same piece on a fresh one.
                        if (fim == i) {
                            linhas.add(atual);
                            atual = new ArrayList<>();
                            x = 0;
                            juntar = false;
                            continue;
                        }

                        if (juntar) {
                            x += espaco;
                        }
                        por(atual, new Trecho(texto.substring(i, fim), run.negrito(), run.link(), x0 + x, w), false, espaco);
                        x += w;
                        juntar = false;
                        i = fim;

                        // Part of the word remains, so this line is full.
                        if (i < texto.length()) {
                            linhas.add(atual);
                            atual = new ArrayList<>();
                            x = 0;
                        }
                    }
                }
                continue;
            }

            if (juntar) {
                x += espaco;
            }
            boolean primeiroDaPalavra = true;
            for (Run run : palavra) {
                int w = largura.de(run.texto(), run.negrito());
                // Only the first run of a word may join the previous segment across a space; later
                // runs of the same word join directly when style and link match.
                por(atual, new Trecho(run.texto(), run.negrito(), run.link(), x0 + x, w), primeiroDaPalavra && juntar, espaco);
                x += w;
                primeiroDaPalavra = false;
            }
        }
        if (!atual.isEmpty()) {
            linhas.add(atual);
        }
        return linhas;
    }

    // Appends a segment, merging it with the previous one when style, link and position line up
    private static void por(List<Trecho> linha, Trecho novo, boolean juntarComEspaco, int espaco) {
        // Merging across a space is done only for non-bold segments, so bold words separated by a
        // space stay separate; the merged width runs from the old start to the new end, including
        // the gap.
        if (!linha.isEmpty()) {
            Trecho ultimo = linha.get(linha.size() - 1);
            int esperado = ultimo.x() + ultimo.largura() + (juntarComEspaco ? espaco : 0);
            if (ultimo.negrito() == novo.negrito()
                && (!juntarComEspaco || !novo.negrito())
                && ultimo.link().equals(novo.link())
                && esperado == novo.x()) {
                linha.set(linha.size() - 1, new Trecho(
                    ultimo.texto() + (juntarComEspaco ? " " : "") + novo.texto(),
                    ultimo.negrito(), ultimo.link(), ultimo.x(),
                    (novo.x() + novo.largura()) - ultimo.x()));
                return;
            }
        }
        linha.add(novo);
    }
}
