/*
 * Lookup rules that map a base animation name to a replacement clip name using a form's troca
 * JSON, plus the set of names worth checking at all. Every lookup goes through obj and str, which
 * return null for absent keys or the wrong JSON kind, so any missing branch ends in null, meaning
 * no swap. clipe tries its sections in a fixed priority. microdash, porte and guarda each try a
 * flat entry before one nested under the form's family for the variant. The estado methods and
 * clipeDoVisivel pick transition clips from changes in visible int fields.
 */
package com.dragonminez.champions.lutadivina.cliente;

import com.dragonminez.champions.lutadivina.LutaDivinaDados;
import com.dragonminez.champions.lutadivina.LutaDivinaDados.Forma;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class LutaDivinaTrocaRegra {
    private LutaDivinaTrocaRegra() {}

    /**
     * Prefix of ground microdash clip names. Such names are always candidates and resolve through
     * a direction.
     */
    public static final String DASH_CHAO = "microdash.k.chao.";

    public static final int FRENTE = 1;
    public static final int TRAS = 2;
    public static final int DIREITA = 3;
    public static final int ESQUERDA = 4;
    /**
     * Indexed directly by FRENTE to ESQUERDA. Slot 0 is padding so the constants line up with the
     * array.
     */
    static final String[] DIRECOES = {null, "frente", "tras", "direita", "esquerda"};

    public static final String[] SLOTS_PORTE = {
            "andar_f", "andar_t", "andar_d", "andar_e", "correr", "voo_parado"
    };

    /**
     * A value of 2 or 4 (INTERIOR_PLENA) in field 0 counts as full for the saiyan rule; see plena.
     */
    static final int CHAMA_PLENA = 2;

    static final int INTERIOR_PLENA = 4;

    /**
     * The default charge threshold that field 1 must reach in the sphinxian rule.
     */
    public static final int INSTINTO_PLENO = 5;

    /**
     * For example, combat.fin_x_vit is a victim clip, while combat.fin_x is not.
     */
    public static boolean daVitima(String nomeBase) {
        return nomeBase != null && nomeBase.startsWith("combat.fin_") && nomeBase.endsWith("_vit");
    }

    public static <F> F formaDaTroca(String nomeBase, F propria, F atacante) {
        return daVitima(nomeBase) ? atacante : propria;
    }

    /**
     * Priority runs: airborne fixed line, fixed line, the defense table for the variant, the base
     * defense table, then ground microdash by direction. With variante "2", the variant table read
     * is defesa.marcha2.
     */
    public static String clipe(Forma forma, String variante, String nomeBase,
                               boolean noAr, int lado) {
        if (forma == null || nomeBase == null) return null;
        JsonObject troca = forma.troca;

        if (noAr) {
            String fixaAr = str(obj(troca, "linhaFixaNoAr"), nomeBase);
            if (fixaAr != null) return fixaAr;
        }

        String fixa = str(obj(troca, "linhaFixa"), nomeBase);
        if (fixa != null) return fixa;

        // The name nota never reads the defense tables.
        JsonObject defesa = "nota".equals(nomeBase) ? null : obj(troca, "defesa");
        if (defesa != null) {
            if (variante != null && !variante.isEmpty()) {
                String marcha = str(obj(defesa, "marcha" + variante), nomeBase);
                if (marcha != null) return marcha;
            }
            String base = str(defesa, nomeBase);
            if (base != null) return base;
        }

        if (nomeBase.startsWith(DASH_CHAO)) {
            return microdash(forma, variante, direcaoDoDash(lado, nomeBase));
        }
        return null;
    }

    /**
     * A side state from 1 to 4 wins. Otherwise the direction is read from the suffix after the
     * prefix. A trailing ".esq" is stripped and marks left, but only side moves use it. For
     * example, passo_lado.esq gives esquerda, rolamento gives direita, passo_frente.esq gives
     * frente, and an unknown suffix gives null.
     */
    public static String direcaoDoDash(int estado, String nomeBase) {
        if (estado >= FRENTE && estado <= ESQUERDA) return DIRECOES[estado];
        if (nomeBase == null || !nomeBase.startsWith(DASH_CHAO)) return null;
        String sufixo = nomeBase.substring(DASH_CHAO.length());
        boolean esquerda = sufixo.endsWith(".esq");
        // 4 is the length of ".esq".
        if (esquerda) sufixo = sufixo.substring(0, sufixo.length() - 4);
        return switch (sufixo) {
            case "passo_frente", "passo_ombro", "mortal_frente" -> DIRECOES[FRENTE];
            case "passo_tras", "mortal_tras", "recuo_baixo" -> DIRECOES[TRAS];
            case "passo_lado", "rolamento", "lado_alto" ->
                    DIRECOES[esquerda ? ESQUERDA : DIREITA];
            default -> null;
        };
    }

    /**
     * A direction key directly under microdashChao wins. Otherwise the same key is read from the
     * sub-object named by forma.familia(variante).
     */
    public static String microdash(Forma forma, String variante, String direcao) {
        if (forma == null || direcao == null) return null;
        JsonObject chao = obj(forma.troca, "microdashChao");
        if (chao == null) return null;
        String plano = str(chao, direcao);
        if (plano != null) return plano;
        return str(obj(chao, forma.familia(variante)), direcao);
    }

    /**
     * Same two-step lookup as microdash: a flat slot entry under porte first, then the slot inside
     * the family sub-object.
     */
    public static String porte(Forma forma, String variante, String slot) {
        if (forma == null || slot == null) return null;
        JsonObject porte = obj(forma.troca, "porte");
        if (porte == null) return null;

        String familiar = str(porte, slot);
        if (familiar != null) return familiar;
        return str(obj(porte, forma.familia(variante)), slot);
    }

    /**
     * The context key is "ar" or "chao". A string at that key wins. If it is an object, the exact
     * variant key is tried before the family key, and an empty variant skips straight to the
     * family.
     */
    public static String guarda(Forma forma, String variante, boolean noAr) {
        if (forma == null) return null;
        JsonObject modelo = obj(forma.troca, "guardaEmLuta");
        if (modelo == null) return null;

        String contexto = noAr ? "ar" : "chao";
        String plana = str(modelo, contexto);
        if (plana != null) return plana;

        JsonObject porContexto = obj(modelo, contexto);
        if (porContexto == null) return null;
        String porVariante = variante == null || variante.isEmpty() ? null : str(porContexto, variante);
        if (porVariante != null) return porVariante;
        return str(porContexto, forma.familia(variante));
    }

    /**
     * Three sources, in order: estado[nome].entra, then estado[nome] as a plain string, then
     * bruto.estado[nome]. obj and str tolerate a missing estado, so each step simply yields null.
     */
    public static String estadoEntra(Forma forma, String nomeBase) {
        if (forma == null || nomeBase == null) return null;
        JsonObject estado = obj(forma.troca, "estado");
        String entra = str(obj(estado, nomeBase), "entra");
        if (entra == null) entra = str(estado, nomeBase);
        if (entra == null && forma.bruto != null) entra = str(obj(forma.bruto, "estado"), nomeBase);
        return entra;
    }

    /**
     * Returns the first hit across the names in the order given. The grays rule, for instance,
     * tries plantar before firmeza.
     */
    public static String estado(Forma forma, String... nomesBase) {
        if (forma == null || nomesBase == null) return null;
        for (String nomeBase : nomesBase) {
            String entra = estadoEntra(forma, nomeBase);
            if (entra != null) return entra;
        }
        return null;
    }

    public static String clipeDoVisivel(Forma forma, int[] antes, int[] depois) {
        return clipeDoVisivel(forma, antes, depois, LutaDivinaTrocaRegra.INSTINTO_PLENO);
    }

    /**
     * Fires only on entering a state, by comparing the before and after arrays. Indices beyond an
     * array read as 0. A null racaDivina becomes "" and falls to the numbered default. Examples:
     * saiyan 1→2 fires chamaPlena, but 4→2 does not, since both are full. Sphinxian with carga 5
     * fires on 4→5 but not on 5→6. Grays fires on any rise in field 0. Demon and human fire when
     * field 1 becomes 1. Numbered forms turn 1→3 into key "1->3", and values below 1 are ignored.
     */
    public static String clipeDoVisivel(Forma forma, int[] antes, int[] depois, int carga) {
        if (forma == null || antes == null || depois == null) return null;

        String linhagem = forma.racaDivina == null ? "" : forma.racaDivina.toLowerCase(Locale.ROOT);
        return switch (linhagem) {
            case "saiyan" -> !plena(valor(antes, 0)) && plena(valor(depois, 0))
                    ? estado(forma, "chamaPlena") : null;
            case "sphinxian" -> valor(antes, 1) < carga && valor(depois, 1) >= carga
                    ? estado(forma, "instinto") : null;
            case "grays" -> valor(depois, 0) > valor(antes, 0)
                    ? estado(forma, "plantar", "firmeza") : null;
            case "demon" -> valor(antes, 1) != 1 && valor(depois, 1) == 1
                    ? estado(forma, "circulo") : null;
            case "human" -> valor(antes, 1) != 1 && valor(depois, 1) == 1
                    ? estado(forma, "arteCompleta") : null;
            default -> {
                if (!forma.numerado()) yield null;
                int a = valor(antes, 0), d = valor(depois, 0);
                yield a >= 1 && d >= 1 && a != d
                        ? trocaDeMarcha(forma, Integer.toString(a), Integer.toString(d)) : null;
            }
        };
    }

    private static boolean plena(int valor) {
        return valor == LutaDivinaTrocaRegra.CHAMA_PLENA || valor == LutaDivinaTrocaRegra.INTERIOR_PLENA;
    }

    private static int valor(int[] campos, int indice) {
        return campos != null && indice >= 0 && indice < campos.length ? campos[indice] : 0;
    }

    /**
     * The key under estado.trocaDeMarcha is "de->para", so going from 2 to 1 reads "2->1". Equal
     * values return null.
     */
    public static String trocaDeMarcha(Forma forma, String de, String para) {
        if (forma == null || de == null || para == null || de.equals(para)) return null;
        return str(obj(obj(forma.troca, "estado"), "trocaDeMarcha"), de + "->" + para);
    }

    /**
     * Numbered forms use the gear table. Other forms only produce a clip when entering from the
     * empty state, so "" to "circulo" reads estadoEntra, while leaving a state or switching
     * between named states gives null.
     */
    public static String clipeDeEstado(Forma forma, String de, String para) {
        if (forma == null || de == null || para == null || de.equals(para)) return null;
        if (forma.numerado()) return trocaDeMarcha(forma, de, para);
        if (de.isEmpty() && !para.isEmpty()) return estadoEntra(forma, para);
        return null;
    }

    /**
     * Collects, across every form, keys with primitive values in linhaFixa, linhaFixaNoAr, defesa
     * and each object directly inside defesa, such as the marcha tables. nota is removed even if
     * listed, so it is never a candidate by name. Null data yields an empty unmodifiable set.
     */
    public static Set<String> nomesBase(LutaDivinaDados dados) {
        Set<String> resultado = new HashSet<>();
        if (dados == null) return Collections.unmodifiableSet(resultado);
        for (Forma forma : dados.formas) {
            chaves(obj(forma.troca, "linhaFixa"), resultado);
            chaves(obj(forma.troca, "linhaFixaNoAr"), resultado);
            JsonObject defesa = obj(forma.troca, "defesa");
            chaves(defesa, resultado);
            if (defesa != null) {
                for (Map.Entry<String, JsonElement> entrada : defesa.entrySet()) {
                    if (entrada.getValue().isJsonObject()) {
                        chaves(entrada.getValue().getAsJsonObject(), resultado);
                    }
                }
            }
        }

        resultado.remove("nota");
        return Collections.unmodifiableSet(resultado);
    }

    /**
     * Ground microdash names pass without being listed, since their swaps come from direction
     * rules rather than keys.
     */
    public static boolean candidato(Set<String> nomes, String clip) {
        return clip != null
                && (nomes.contains(clip) || clip.startsWith(LutaDivinaTrocaRegra.DASH_CHAO));
    }

    /**
     * Only primitive values count. Nested objects are skipped here and handled by the caller.
     */
    private static void chaves(JsonObject json, Set<String> resultado) {
        if (json == null) return;
        for (Map.Entry<String, JsonElement> entrada : json.entrySet()) {
            if (entrada.getValue().isJsonPrimitive()) resultado.add(entrada.getKey());
        }
    }

    static JsonObject obj(JsonObject json, String chave) {
        if (json == null || chave == null || !json.has(chave)) return null;
        JsonElement valor = json.get(chave);
        return valor.isJsonObject() ? valor.getAsJsonObject() : null;
    }

    /**
     * getAsString also returns numbers and booleans as text. A JSON null is not a primitive, so it
     * gives null.
     */
    static String str(JsonObject json, String chave) {
        if (json == null || chave == null || !json.has(chave)) return null;
        JsonElement valor = json.get(chave);
        return valor.isJsonPrimitive() ? valor.getAsString() : null;
    }
}
