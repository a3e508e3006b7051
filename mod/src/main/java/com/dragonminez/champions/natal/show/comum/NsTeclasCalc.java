/*
 * Maps input codes, modifier names and bracketed labels to string keys under the natal.tecla.
 * prefix, and rewrites key labels inside text. chave handles mouse buttons and a fixed set of
 * keyboard codes, and chaveDoModificador handles modifier names. trocaColchetes uses
 * teclaDoColchete plus a lookup supplied by the caller to replace what sits inside each [..] pair.
 */
package com.dragonminez.champions.natal.show.comum;

import java.util.function.Function;

public final class NsTeclasCalc {

    public static final String P = "natal.tecla.";

    static final int ESPACO = 32;
    static final int ENTER = 257;
    static final int TAB = 258;
    static final int VOLTA = 259;
    static final int CAPS  = 280;
    static final int SHIFT_E = 340, CTRL_E = 341, ALT_E = 342;
    static final int SHIFT_D = 344, CTRL_D = 345, ALT_D = 346;

    private NsTeclasCalc() {}

    public static String chave(boolean ehMouse, int codigo) {
        if (ehMouse) {
            return switch (codigo) {
                case 0 -> P + "mouse.esquerdo";
                case 1 -> P + "mouse.direito";
                case 2 -> P + "mouse.meio";

                // Mouse codes 3 to 15 share one key; any other code, including a negative one,
                // gives null.
                default -> (codigo >= 3 && codigo <= 15) ? P + "mouse.outro" : null;
            };
        }
        return switch (codigo) {
            case ESPACO                          -> P + "espaco";
            case ENTER                           -> P + "enter";
            case TAB                             -> P + "tab";
            case VOLTA                           -> P + "volta";
            case CAPS                            -> P + "caps";
            case SHIFT_E, SHIFT_D                -> P + "shift";
            case CTRL_E, CTRL_D                  -> P + "ctrl";
            case ALT_E, ALT_D                    -> P + "alt";
            // Codes not listed, letters among them, return null.
            default                              -> null;

        };
    }

    public static int numeroDoBotao(int indice) {
        // Turns a zero-based index into a one-based number, so index 0 is button 1.
        return indice + 1;
    }

    public static String chaveDoModificador(String nome) {
        if (nome == null) return null;
        return switch (nome) {
            case "SHIFT"   -> P + "shift";
            case "CONTROL" -> P + "ctrl";
            case "ALT"     -> P + "alt";
            default        -> null;

        };
    }

    public static String teclaDoColchete(String rotulo) {
        if (rotulo == null) return null;
        return switch (rotulo) {
            case "C" -> "c";
            case "R" -> "r";
            case "V" -> "v";
            case "G" -> "g";
            // Several spellings of the space label all map to espaco.
            case "ESPAÇO", "SPACE", "ESPACIO", "ESPACE" -> "espaco";
            default  -> null;
        };
    }

    public static String trocaColchetes(String texto, Function<String, String> rotular) {
        // Text with no '[' is returned unchanged, and so is any text when there is no lookup.
        if (texto == null || texto.indexOf('[') < 0 || rotular == null) return texto;
        StringBuilder fora = new StringBuilder(texto.length() + 8);
        int i = 0;
        while (i < texto.length()) {
            int abre  = texto.indexOf('[', i);
            int fecha = abre < 0 ? -1 : texto.indexOf(']', abre + 1);
            // An unmatched '[' and everything after it are copied as they are.
            if (abre < 0 || fecha < 0) {

                fora.append(texto, i, texto.length());
                break;
            }
            String letra  = texto.substring(abre + 1, fecha);
            String chave  = teclaDoColchete(letra);
            // The lookup runs only for known labels, and a null or blank result keeps the original
            // label. "[C] x" with c looked up as "Q" becomes "[Q] x", while "[Z]" stays as it is.
            String rotuloProprio = chave == null ? null : rotular.apply(chave);
            fora.append(texto, i, abre + 1)
                    .append(rotuloProprio != null && !rotuloProprio.isBlank() ? rotuloProprio : letra)
                    .append(']');
            // Brackets are kept. Because scanning resumes after ']', a '[' inside a pair becomes
            // part of the label, so "[a[b]" reads the label "a[b".
            i = fecha + 1;
        }
        return fora.toString();
    }

    public static String junta(String principal, String secundaria) {
        boolean temPrincipal  = principal  != null && !principal.isBlank();
        boolean temSecundaria = secundaria != null && !secundaria.isBlank();
        // Joins the two with " + " when both are non-blank; otherwise it returns whichever one is
        // present, or empty text.
        if (temPrincipal && temSecundaria) return principal + " + " + secundaria;

        if (temSecundaria) return secundaria;
        if (temPrincipal)  return principal;
        return "";
    }
}
