/*
 * Integer codes for threat network messages (operations, warning kinds, close reasons), plus
 * motivo, which maps free-text close reasons onto the four close codes.
 */
package com.dragonminez.champions.fight.ameaca;

import java.util.Locale;

public final class AmeacaRede {

    public static final int CENA = 18;

    public static final int ABRE = 0;
    public static final int ATUALIZA = 1;
    public static final int ESQUIVA = 3;
    public static final int RESOLVE = 4;
    public static final int FECHA = 5;
    public static final int AVISO = 6;

    public static final int AVISO_TARDE = 0;
    public static final int AVISO_SEM_RECURSO = 1;
    public static final int AVISO_USADA = 2;

    public static final int FECHOU = 0;
    public static final int FECHOU_ERRO = 1;
    public static final int FECHOU_SUMIU = 2;
    public static final int FECHOU_INVALIDA = 3;

    private AmeacaRede() {}

    /**
     * Groups are tested in order, so the first match wins: "erro teleport" yields FECHOU_ERRO, not
     * FECHOU_SUMIU; null or unmatched text yields FECHOU.
     */
    public static int motivo(String razao) {
        if (razao == null) {
            return FECHOU;
        }
        String r = razao.toLowerCase(Locale.ROOT);
        if (r.contains("erro") || r.contains("parede") || r.contains("alcance") || r.contains("prazo")) {
            return FECHOU_ERRO;
        }
        // Unlike the substring tests, "it" must be the whole lowercased reason.
        if (r.contains("sumiu") || r.equals("it") || r.contains("teleport")) {
            return FECHOU_SUMIU;
        }
        if (r.contains("invalid") || r.contains("morte") || r.contains("morto") || r.contains("saiu")) {
            return FECHOU_INVALIDA;
        }
        return FECHOU;
    }
}
