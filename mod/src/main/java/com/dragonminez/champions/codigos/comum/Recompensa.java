/*
 * Describes one reward of a code: a currency amount, an id with a quantity, or a command line. ler
 * turns a typed list into validated entries. texto writes them back in a form ler accepts again.
 */
package com.dragonminez.champions.codigos.comum;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class Recompensa {

    public static final Set<String> MOEDAS = Set.of("tp", "lumens", "essencias", "zeni");
    public static final String ITEM = "item";
    public static final String TITULO = "titulo";
    public static final String COSMETICO = "cosmetico";
    public static final String COMANDO = "comando";

    public String tipo = "";
    public String id = "";
    /**
     * Quantities stay digit strings of up to 40 digits, so amounts beyond the long range are kept
     * as written.
     */
    public String qtd = "1";
    public String nome = "";
    public String tex = "";

    public Recompensa() {}

    public Recompensa(String tipo, String id, String qtd) {
        this.tipo = tipo;
        this.id = id;
        this.qtd = qtd;
    }

    /**
     * tipo only has to match the pattern, not one of the constants. Quantity must be positive with
     * no leading zero. Currencies ignore id. Commands allow up to 200 characters without line
     * breaks.
     */
    public boolean valida() {
        if (tipo == null || !tipo.matches("[a-z_]{1,24}")) {
            return false;
        }
        if (qtd == null || !qtd.matches("[1-9][0-9]{0,39}")) {
            return false;
        }
        if (COMANDO.equals(tipo)) {
            return id != null && !id.isBlank() && id.length() <= 200
                    && id.indexOf('\n') < 0 && id.indexOf('\r') < 0;
        }
        if (MOEDAS.contains(tipo)) {
            return true;
        }
        return id != null && id.matches("[A-Za-z0-9_:./-]{1,64}");
    }

    public String texto() {
        if (MOEDAS.contains(tipo)) {
            return tipo + ":" + qtd;
        }
        if (COMANDO.equals(tipo)) {
            return tipo + ":" + id;
        }
        return "1".equals(qtd) ? tipo + ":" + id : tipo + ":" + id + ":" + qtd;
    }

    public static List<Recompensa> ler(String txt, StringBuilder erro) {
        List<Recompensa> saida = new ArrayList<>();
        if (txt == null || txt.isBlank()) {
            erro.append("lista de recompensas vazia");
            return null;
        }
        // If any '|' appears, the list is split on it; otherwise on commas. This lets commands
        // that contain commas be listed with '|'.
        String[] partes = txt.indexOf('|') >= 0 ? txt.split("\\|") : txt.split(",");
        for (String parte : partes) {
            String limpo = parte.trim();
            if (limpo.isEmpty()) {
                continue;
            }
            int sep = limpo.indexOf(':');
            if (sep <= 0) {
                erro.append("recompensa sem tipo: ").append(limpo);
                return null;
            }
            Recompensa r = new Recompensa();
            r.tipo = limpo.substring(0, sep).trim().toLowerCase(Locale.ROOT);
            String resto = limpo.substring(sep + 1).trim();
            if (MOEDAS.contains(r.tipo)) {
                r.id = "";
                // Dots and underscores act as digit grouping, so "zeni:1.000.000" gives 1000000.
                r.qtd = resto.replace(".", "").replace("_", "");
            } else if (COMANDO.equals(r.tipo)) {
                r.id = resto.startsWith("/") ? resto.substring(1) : resto;
                r.qtd = "1";
            } else {
                // A trailing all-digit segment is the quantity. "item:minecraft:diamond:5" gives
                // the id minecraft:diamond and the quantity 5. "item:minecraft:diamond" keeps the
                // whole id with quantity 1.
                int seg = resto.lastIndexOf(':');
                if (seg > 0 && resto.substring(seg + 1).matches("[0-9]+")) {
                    r.id = resto.substring(0, seg);
                    r.qtd = resto.substring(seg + 1);
                } else {
                    r.id = resto;
                    r.qtd = "1";
                }
            }
            if (!r.valida()) {
                erro.append("recompensa inválida: ").append(limpo);
                return null;
            }
            saida.add(r);
        }
        // Input made only of separators ends up here as empty.
        if (saida.isEmpty()) {
            erro.append("lista de recompensas vazia");
            return null;
        }
        if (saida.size() > 12) {
            erro.append("no máximo 12 recompensas por código");
            return null;
        }
        return saida;
    }

    /**
     * Any command switches the separator to " | ", so the joined text splits the same way in ler.
     */
    public static String texto(List<Recompensa> lista) {
        StringBuilder sb = new StringBuilder();
        boolean comComando = false;
        for (Recompensa r : lista) {
            if (COMANDO.equals(r.tipo)) {
                comComando = true;
            }
        }
        for (Recompensa r : lista) {
            sb.append(sb.length() == 0 ? "" : (comComando ? " | " : ", ")).append(r.texto());
        }
        return sb.toString();
    }

    /**
     * Also copies nome and tex, which texto and valida ignore.
     */
    public Recompensa copia() {
        Recompensa r = new Recompensa(tipo, id, qtd);
        r.nome = nome;
        r.tex = tex;
        return r;
    }
}
