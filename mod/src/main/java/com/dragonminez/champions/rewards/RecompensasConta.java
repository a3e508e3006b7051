/*
 * Builds and reads back the "recompensas" chip for the Champions box. A JSON summary from the
 * script is validated by doSkript into a Resumo, turned into chip JSON by json, and read back from
 * a published chip by ler. Every title goes through limpo when a Linha is built, and every count
 * is clamped when a Resumo is built, so a limit is applied whichever path creates the value. texto
 * and linha are inverses: texto writes "title ×N" and linha splits that form again.
 */
package com.dragonminez.champions.rewards;

import com.dbchampions.core.api.ChampionsCantoChip;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Chip “recompensas” da caixa Champions: lista curta das recompensas da conta.
 *
 * <p>O Skript entrega um resumo JSON enxuto e o Java monta o chip final: só texto
 * sem códigos de cor, limitado em tamanho e quantidade.
 */
public final class RecompensasConta {

    public static final String CHIP = "recompensas";
    public static final String COMANDO = "recompensas";
    static final String ICONE = "caixa_conta";
    static final String COR = "#B6A4E3";
    static final int ORDEM = 999;
    public static final int MAX_LINHAS = 6;
    public static final int MAX_LINHA = 80;
    public static final int MAX_TOTAL = 999;
    static final String VEZES = " ×";

    private RecompensasConta() {}

    /**
     * Each line is normalised as it is built. The title passes through limpo, so "§aEspada\tRara"
     * becomes "Espada Rara", and a negative quantity becomes 0.
     */
    public record Linha(String titulo, int qtd) {
        public Linha(String titulo, int qtd) {
            titulo = limpo(titulo);
            qtd = Math.max(0, qtd);
            this.titulo = titulo;
            this.qtd = qtd;
        }
    }

    /**
     * The constructor applies the limits that json and ler rely on. The total is clamped to
     * 0..999, only the first six lines are kept in an immutable copy, a null list becomes empty,
     * and a blank command falls back to "recompensas".
     */
    public record Resumo(int total, List<Linha> linhas, String comando) {
        public Resumo(int total, List<Linha> linhas, String comando) {
            total = Math.max(0, Math.min(MAX_TOTAL, total));
            linhas = linhas == null ? List.of() : List.copyOf(linhas.size() > MAX_LINHAS ? linhas.subList(0, MAX_LINHAS) : linhas);
            if (comando == null || comando.isBlank()) comando = COMANDO;
            this.total = total;
            this.linhas = linhas;
            this.comando = comando;
        }

        /** Itens além da lista exibida. */
        public int fora(int exibidas) {
            // A negative count of shown lines counts as 0. For example, total 10 with 6 shown
            // gives 4, and total 3 with 6 shown gives 0.
            return Math.max(0, total - Math.max(0, exibidas));
        }
    }

    public static String json(Resumo resumo) {
        JsonObject raiz = new JsonObject();
        raiz.addProperty("id", CHIP);
        raiz.addProperty("ordem", ORDEM);
        raiz.addProperty("icone", ICONE);
        // The chip is active only when the clamped total is above zero.
        raiz.addProperty("estado", resumo.total() > 0 ? "ativo" : "inativo");
        raiz.addProperty("fracao", 0);
        raiz.addProperty("cor", COR);
        JsonArray dica = new JsonArray();
        for (Linha linha : resumo.linhas()) {
            String t = texto(linha);
            // Lines whose rendered text is empty are left out of the tooltip array.
            if (!t.isEmpty()) dica.add(t);
        }
        raiz.add("dica", dica);
        raiz.addProperty("comando", resumo.comando());
        raiz.addProperty("contador", resumo.total());
        return raiz.toString();
    }

    /** Texto de uma linha: título + “ ×N”, sempre dentro do teto de 80. */
    static String texto(Linha linha) {
        // A quantity of 0 produces no suffix, so linha reads such a line back with quantity 0.
        String sufixo = linha.qtd() > 0 ? VEZES + linha.qtd() : "";
        String titulo = linha.titulo();
        int livre = MAX_LINHA - sufixo.length();
        // If the suffix alone fills the 80-character limit, only the trimmed suffix is returned.
        if (livre <= 0) return sufixo.trim();
        if (titulo.length() > livre) {
            int corte = livre;
            // The cut moves back one character when it would split a surrogate pair. Example:
            // quantity 12 gives " ×12" (4 chars), so a 90-char title is cut to 76 chars and
            // trailing spaces are stripped.
            if (Character.isHighSurrogate(titulo.charAt(corte - 1))) corte--;
            titulo = titulo.substring(0, corte).stripTrailing();
        }
        return titulo.isEmpty() && sufixo.isEmpty() ? "" : titulo + sufixo;
    }

    /** Lê um chip publicado de volta como resumo. */
    public static Resumo ler(ChampionsCantoChip chip) {
        // A null chip, or one whose id is not "recompensas", yields null rather than an empty
        // summary.
        if (chip == null || !CHIP.equals(chip.id())) return null;
        List<Linha> linhas = new ArrayList<>();
        for (String t : chip.dica()) {
            Linha linha = linha(t);
            if (linha != null) linhas.add(linha);
        }
        // The chip's counter and command go back through the Resumo constructor, so they are
        // clamped again.
        return new Resumo(chip.contador(), linhas, chip.comando());
    }

    /** Reinterpreta uma linha de volta em título/qtd. */
    static Linha linha(String texto) {
        if (texto == null) return null;
        String s = texto.strip();
        if (s.isEmpty()) return null;
        // The last " ×" is used, so "A ×B ×3" gives the title "A ×B" and quantity 3.
        int i = s.lastIndexOf(VEZES);
        if (i >= 0) {
            String depois = s.substring(i + VEZES.length());
            // Only 1 to 6 digits count as a quantity, so the result fits in an int. "Poção ×abc"
            // stays whole as a title with quantity 0.
            if (depois.matches("[0-9]{1,6}")) {
                return new Linha(s.substring(0, i), Integer.parseInt(depois));
            }
        }
        return new Linha(s, 0);
    }

    /**
     * Lê e valida o resumo escrito pelo Skript 15b: total até 999, até seis
     * linhas e títulos limpos e curtos. Qualquer corpo malformado vira null.
     */
    public static Resumo doSkript(String json) {
        if (json == null || json.isBlank()) return null;
        // Bodies over 16,384 characters are rejected before parsing.
        if (json.length() > 16_384) return null;
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) return null;
            JsonObject objeto = root.getAsJsonObject();
            int total = -1;
            if (objeto.has("total") && objeto.get("total").isJsonPrimitive()) {
                // The total is read as a double, clamped, and truncated: 1500 becomes 999, -3
                // becomes 0, and 2.7 becomes 2. A non-numeric string throws and lands in the catch
                // below. A missing total leaves -1, which causes rejection.
                total = (int) Math.max(0, Math.min(MAX_TOTAL, objeto.get("total").getAsDouble()));
            }
            if (total < 0) return null;
            List<Linha> linhas = new ArrayList<>();
            if (objeto.has("itens") && objeto.get("itens").isJsonArray()) {
                for (JsonElement elemento : objeto.getAsJsonArray("itens")) {
                    // The check comes before the item is read, so items beyond the sixth kept line
                    // are ignored. Items dropped below do not count toward the six.
                    if (linhas.size() >= MAX_LINHAS) break;
                    if (!elemento.isJsonObject()) continue;
                    JsonObject item = elemento.getAsJsonObject();
                    String titulo = item.has("t") && item.get("t").isJsonPrimitive() ? item.get("t").getAsString() : "";
                    // The quantity is clamped to 999,999, which keeps " ×N" within the six digits
                    // linha accepts.
                    int qtd = item.has("q") && item.get("q").isJsonPrimitive() ? (int) Math.max(0, Math.min(999_999, item.get("q").getAsDouble())) : 0;
                    Linha linha = new Linha(titulo, qtd);
                    // A title that is missing, or that is empty after cleaning, drops the item.
                    if (!linha.titulo().isEmpty()) linhas.add(linha);
                }
            }
            // The command from the script is ignored and the fixed command is always used.
            return new Resumo(total, linhas, COMANDO);
        } catch (RuntimeException erro) {
            return null;
        }
    }

    /** Tira códigos de cor e controles de um texto livre antes de exibir. */
    static String limpo(String texto) {
        if (texto == null) return "";
        StringBuilder sb = new StringBuilder(texto.length());
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            // A '§' swallows the character after it. A lone '§' at the very end is kept.
            if (c == '§' && i + 1 < texto.length()) {
                i++; // código de cor sem utilidade no canto
                continue;
            }
            // Control characters become spaces. Runs of spaces then collapse to one, and the ends
            // are stripped.
            if (Character.isISOControl(c)) {
                sb.append(' ');
                continue;
            }
            sb.append(c);
        }
        return sb.toString().replaceAll(" {2,}", " ").strip();
    }
}
