/*
 * Turns a refusal key such as "arvore.recusa.sem_pd" into a Motivo holding the text to show and a
 * navigation destination. raiz finds which of four known prefixes the key carries. de strips that
 * prefix and an optional _n or _s suffix, then chooses between server-sent text and TextosSaga
 * lookups. destino maps the remaining reason to a destination string. Some reasons depend on
 * player progress, and for these it consults the Contexto's staff view, selection string and tree
 * view. Keys with no known prefix, and reasons not listed, get an empty destination.
 */
package com.dragonminez.champions.sagarof.cliente.kit;

import com.dragonminez.champions.divino.arvore.cliente.ArvorePintor;
import com.dragonminez.champions.divino.arvore.cliente.ArvoreVista;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoVista;

public final class Recusa {

    public static final String CAJADO = "cajado.recusa.";
    public static final String SALA = "salas.recusa.";
    public static final String ARVORE = "arvore.recusa.";
    public static final String REPRISE = "rof.lutas.reprise.recusa.";

    private Recusa() {}

    /**
     * Progress data for destination lookup; VAZIO replaces a null context so destino and its
     * helpers can call accessors without checking ctx itself.
     */
    public record Contexto(CajadoVista cajado, String sel, ArvoreVista arvore, String no) {
        public static final Contexto VAZIO = new Contexto(CajadoVista.VAZIA, "", ArvoreVista.VAZIA, "");
    }

    public record Motivo(String texto, String destino) {}

    private static final String[] RAIZES = {CAJADO, SALA, ARVORE, REPRISE};

    /**
     * Requires text after the prefix, so a bare "salas.recusa." returns an empty root and is
     * treated like an unknown key.
     */
    public static String raiz(String chave) {
        if (chave == null) return "";
        for (String r : RAIZES) {
            if (chave.startsWith(r) && chave.length() > r.length()) return r;
        }
        return "";
    }

    public static Motivo de(TextosSaga t, String chave, Contexto ctx) {
        return de(t, chave, "", ctx);
    }

    public static Motivo de(TextosSaga t, String chave, String servidor, Contexto ctx) {
        String raiz = raiz(chave);
        String m = raiz.isEmpty() ? "" : chave.substring(raiz.length());
        // A trailing _n or _s marks keys whose server text takes priority; the two characters are
        // removed before the reason is matched in destino.
        boolean nao = m.endsWith("_n") || m.endsWith("_s");
        if (nao) m = m.substring(0, m.length() - 2);
        // Server text counts only if non-blank and not simply the key echoed back.
        String s = servidor == null || servidor.isBlank() || servidor.equals(chave) ? "" : servidor;
        // Without usable server text, cajado and arvore reasons try the shared "sagaui.recusa."
        // key first and then the prefixed key; other prefixes look up the full key. For example,
        // "arvore.recusa.sem_pd_n" with blank server text tries "sagaui.recusa.sem_pd", then
        // "arvore.recusa.sem_pd", and leads to Ir.como("arvore.pd").
        String texto = nao && !s.isEmpty() ? s
                : ARVORE.equals(raiz) || CAJADO.equals(raiz)
                        ? t.primeira("sagaui.recusa." + m, raiz + m)
                        : t.primeira(chave);
        return new Motivo(texto.isEmpty() ? t.t("sagaui.recusa.outra") : texto,
                destino(raiz, m, ctx == null ? Contexto.VAZIO : ctx));
    }

    private static String destino(String raiz, String m, Contexto ctx) {
        return switch (raiz) {
            case CAJADO -> switch (m) {
                case "maestria" -> "formas:proezas";
                case "sem_forma_ii" -> "rito";
                case "sem_capricho" -> Ir.como("cajado.capricho");
                case "missao" -> "saga";
                // Points to the previous level's exam, and only when the current level is above 1.
                case "fechado" -> nivel(ctx) > 1 ? Ir.exame(nivel(ctx) - 1) : "";
                case "exercicios" -> exercicio(ctx);
                default -> "";
            };
            case ARVORE -> switch (m) {
                case "sem_rito" -> "rito";
                case "sem_pd" -> Ir.como("arvore.pd");
                case "sem_forma" -> "formas";
                case "demonstracao", "nao_comprado", "so_na_sala" -> ctx.no() == null || ctx.no().isEmpty() ? "" : Ir.no(ctx.no());
                case "sem_doutrina", "doutrina_ja_escolhida" -> Ir.como("arvore.doutrina");
                case "anel_fechado" -> anel(ctx);
                case "prato_unico" -> Ir.como("cajado.capricho");
                default -> "";
            };
            // Salas keys reach the default branch and never get a destination.
            case REPRISE -> "reprise_fechada".equals(m) || "chefe_nao_vencido".equals(m) ? "saga" : "";
            default -> "";
        };
    }

    /**
     * Reads a single digit right after the first ':' in sel, so "exame:3" gives 3. Failing that,
     * it uses the number of the first staff level that is not open. It returns 0 when neither
     * applies.
     */
    private static int nivel(Contexto ctx) {
        String s = ctx.sel() == null ? "" : ctx.sel();
        int dois = s.indexOf(':');
        if (dois >= 0 && dois + 1 < s.length() && Character.isDigit(s.charAt(dois + 1))) return s.charAt(dois + 1) - '0';
        if (ctx.cajado() != null) {
            for (CajadoVista.Nivel n : ctx.cajado().niveis()) {
                if (!n.aberto()) return n.n();
            }
        }
        return 0;
    }

    /**
     * Targets the first unfinished exercise of the level chosen by nivel, or an empty destination
     * when that level is missing or fully done.
     */
    private static String exercicio(Contexto ctx) {
        CajadoVista.Nivel n = ctx.cajado() == null ? null : ctx.cajado().nivelDe(nivel(ctx));
        if (n != null) {
            for (CajadoVista.Exercicio e : n.exercicios()) {
                if (!e.feito()) return Ir.exercicio(e.id());
            }
        }
        return "";
    }

    /**
     * Falls back to "cajado" when the node or its ring cannot be found in the tree view; otherwise
     * the ring's requirement decides the destination.
     */
    private static String anel(Contexto ctx) {
        ArvoreVista.No n = ctx.arvore() == null ? null : ctx.arvore().no(ctx.no());
        ArvoreVista.Anel a = n == null ? null : ctx.arvore().anel(n.anel());
        return a == null ? "cajado" : ArvorePintor.destinoAnel(a.req());
    }
}
