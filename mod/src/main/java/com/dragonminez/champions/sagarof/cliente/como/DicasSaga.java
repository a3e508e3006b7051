/*
 * Builds the list of contextual hints from a JSON config, keeping only those that resolve fully
 * against the player state in Contexto. montar walks the "dicas" object and hands each entry to
 * uma. uma resolves its args through marcas, through the key lookup in Contexto.tecla and through
 * TextosSaga text keys, then formats the title and body. Any placeholder or key that cannot be
 * resolved makes uma return null, and that hint is dropped. destino and icone map a hint id to a
 * navigation target and a block key.
 */
package com.dragonminez.champions.sagarof.cliente.como;

import com.dragonminez.champions.sagarof.cliente.kit.Ir;
import com.dragonminez.champions.sagarof.cliente.kit.RecorteSaga;
import com.dragonminez.champions.sagarof.cliente.kit.Teclas;
import com.dragonminez.champions.sagarof.cliente.kit.TextosSaga;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** Dicas contextuais contra o estado real do jogador; se uma regra divergir, some em silencio, sem marcas cruas. */
public final class DicasSaga {
    /**
     * The hint id is appended to this prefix. The suffix ".1" is the title, ".2" is the body, and
     * ".2s" is the body used when a key is unbound.
     */
    private static final String BASE = "divino.dica.";
    private DicasSaga() {}

    /**
     * tecla maps an action name to its bound key name; a null result counts as unbound. lapidacao
     * and nivel are clamped to 0..3 in marcas.
     */
    public record Contexto(TextosSaga t, String raca, String proeza, int lapidacao, int nivel,
                           UnaryOperator<String> tecla) {}

    public static List<ComoSaga.Dica> montar(JsonObject raiz, Contexto ctx) {
        List<ComoSaga.Dica> out = new ArrayList<>();
        JsonObject blco = RecorteSaga.obj(raiz, "dicas");
        // A missing "dicas" block or a root "ativa" of false gives an empty list; "ativa" defaults
        // to true when absent.
        if (blco == null || !RecorteSaga.bool(raiz, "ativa", true)) return out;
        for (var e : blco.entrySet()) {
            // At most MAX (48) hints are built, taken in the object's entry order; entries that
            // are not objects are skipped.
            if (out.size() >= MAX) break;
            ComoSaga.Dica d = e.getValue().isJsonObject() ? uma(e.getKey(), e.getValue().getAsJsonObject(), ctx) : null;
            if (d != null) out.add(d);
        }
        return out;
    }

    private static ComoSaga.Dica uma(String id, JsonObject o, Contexto ctx) {
        TextosSaga t = ctx.t();
        String base = BASE + id;
        // A hint is dropped when its own "ativa" is false or its title key is missing.
        if (!RecorteSaga.bool(o, "ativa", true) || !t.tem(base + ".1")) return null;
        JsonArray args = RecorteSaga.arr(o, "args");
        Object[] vals = new Object[args.size()];
        boolean semTecla = false;
        for (int i = 0; i < vals.length; i++) {
            // Arg prefixes are "k:" for a key binding, "t:" for a text key and "n:" for a literal;
            // a non-primitive arg becomes "".
            String a0 = args.get(i).isJsonPrimitive() ? args.get(i).getAsString() : "";
            // A "t:" arg containing {proeza} is replaced whole: "t:x.{proeza}" with proeza "salto"
            // becomes "t:salto". An empty proeza drops the hint.
            String a = a0.startsWith("t:") && a0.contains("{proeza}")
                    ? (ctx.proeza().isEmpty() ? null : "t:" + ctx.proeza())
                    : marcas(a0, ctx);
            if (a == null) return null;
            if (a.startsWith("k:")) {
                String nome = texto(ctx.tecla().apply(a.substring(2)));
                // An unbound key falls back to the action's own text. It also selects the ".2s"
                // body if present and routes to "controles".
                semTecla |= nome.isEmpty();
                vals[i] = nome.isEmpty() ? t.t(a.substring(2)) : Teclas.nome(t, nome);
            } else if (a.startsWith("t:")) {
                // A single missing text key drops the whole hint, so no raw key is ever shown.
                if (!t.tem(a.substring(2))) return null;
                vals[i] = t.t(a.substring(2));
            } else vals[i] = a.startsWith("n:") ? a.substring(2) : a;
        }
        String corpo2 = base + (semTecla && t.tem(base + ".2s") ? ".2s" : ".2");
        // The optional "tecla" combo is shown only when every part is bound.
        String tecla = teclas(RecorteSaga.txt(o, "tecla"), ctx);
        return new ComoSaga.Dica(id,
                t.t(base + ".1", vals),
                t.tem(corpo2) ? t.t(corpo2, vals) : "",
                tecla, semTecla ? "controles" : destino(id, ctx.nivel()));
    }

    /**
     * Indexed by the clamped value, so lapidacao -1 gives "crua". ROMANO maps both 0 and 1 to "I",
     * and nivel 5 gives "III".
     */
    private static final String[] LAPIDACAO = {"crua", "nivel_i", "nivel_ii", "lapidada"};
    private static final String[] ROMANO = {"I", "I", "II", "III"};
    private static final int MAX = 48;

    private static String marcas(String s, Contexto ctx) {
        if (s.indexOf('{') < 0) return s;
        // A {raca} placeholder with an empty race drops the hint.
        if (s.contains("{raca}") && ctx.raca().isEmpty()) return null;
        String out = s.replace("{raca}", ctx.raca())
                .replace("{lapidacao}", LAPIDACAO[Math.max(0, Math.min(3, ctx.lapidacao()))])
                .replace("{nivel}", ROMANO[Math.max(0, Math.min(3, ctx.nivel()))]);
        // Any brace left over, such as an unknown placeholder, drops the hint.
        return out.indexOf('{') >= 0 ? null : out;
    }

    private static String teclas(String combo, Contexto ctx) {
        StringBuilder sb = new StringBuilder();
        // "a+b" is split on '+'; if either part is unbound the whole combo is "".
        if (combo.isEmpty()) return "";
        for (String p : combo.split("\\+")) {
            String nome = texto(ctx.tecla().apply(p));
            if (nome.isEmpty()) return "";
            sb.append(sb.length() == 0 ? "" : "+").append(nome);
        }
        return sb.toString();
    }

    private static String texto(String s) {
        return s == null ? "" : s;
    }

    /** Destino codificado para o roteador de navegacao, sem dependencia da UI aqui. */
    public static String destino(String id, int nivel) {
        // Unknown ids give "", meaning no target.
        return switch (id) {
            case "troca" -> Ir.como("troca.como");
            case "descida" -> Ir.como("troca.oque");
            case "cajado" -> "cajado";
            case "resquicio", "resquicio_limpo" -> Ir.como("troca.resquicio");
            case "deixa" -> Ir.como("troca.deixa");
            case "portao", "rito" -> "rito";
            case "pedido" -> "recordes";
            case "codice" -> "recordes";
            case "pd" -> Ir.como("arvore.pd");
            case "arvore", "preceito", "habilidade", "doutrina" -> "arvore";
            case "ultimate" -> "ultimates";
            case "reprise" -> "reprise";
            case "forma2" -> "formas";
            case "dom2" -> Ir.forma(2);
            case "proeza" -> "formas:proezas";
            case "preco2" -> Ir.forma(2);
            case "lapidou" -> "formas";
            case "exame", "nivel" -> Ir.exame(nivel);
            default -> "";
        };
    }

    /** Chave do bloco a que a dica aponta. */
    static String icone(String id) {
        // Unknown ids give "".
        return switch (id) {
            case "descida" -> "troca.selo";
            case "troca" -> "troca.como";
            case "cajado" -> "cajado.exercicios";
            case "resquicio", "resquicio_limpo" -> "troca.resquicio";
            case "deixa" -> "troca.deixa";
            case "rito" -> "maestria.rito";
            case "pedido" -> "cajado.pedido";
            case "pd" -> "arvore.pd";
            case "codice" -> "codice.recordes";
            case "arvore" -> "arvore.aprender";
            case "preceito" -> "arvore.preceitos";
            case "habilidade" -> "arvore.habilidades";
            case "ultimate" -> "ultimates.equipar";
            case "forma2" -> "maestria.maestria";
            case "dom2" -> "maestria.segurar";
            case "preco2" -> "troca.custo";
            case "lapidou" -> "maestria.lapidacao";
            case "nivel" -> "arvore.aneis";
            case "reprise" -> "codice.reprise";
            case "exame" -> "cajado.exames";
            case "doutrina" -> "arvore.doutrina";
            case "portao" -> "maestria.rito";
            case "proeza" -> "maestria.proezas";
            default -> "";
        };
    }
}
