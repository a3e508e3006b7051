/*
 * Shared names for arenas: the mod and language namespaces, marker name prefixes and fixed marker
 * names, arena types, status values and match formats. usavel treats only approved and private
 * arenas as usable. The lists group the fixed names, types, statuses and formats for iteration and
 * lookup.
 */
package com.dragonminez.champions.arenas.comum;

import java.util.List;

public final class ArenasIds {

    public static final String MOD = "dragonminez";

    public static final String LANG = "arenas";

    public static final String NBT_RETORNO = "DmzArenaRetorno";

    /**
     * Expands to "dragonminez:arenas/".
     */
    public static final String INSTANCIA_PREFIXO = MOD + ":" + LANG + "/";

    public static final String ITEM_MARCADOR = "marcador_arena";

    public static final String ENTRADA = "entrada.";

    /**
     * ENTRADA_A and ENTRADA_B both begin with ENTRADA, so a check for that prefix also matches
     * side-specific entries.
     */
    public static final String ENTRADA_A = "entrada.a.";

    public static final String ENTRADA_B = "entrada.b.";

    public static final String INTRO_A = "intro.a";

    public static final String INTRO_B = "intro.b";

    public static final String INTRO_ENCONTRO = "intro.encontro";

    public static final String CAMERA_ABERTA = "camera.aberta";

    public static final String ESPECTADOR = "espectador";

    public static String chave(String sufixo) {
        // Prefixes LANG, so chave("x") gives "arenas.x".
        return LANG + "." + sufixo;
    }

    public static final List<String> FIXOS = List.of(
            INTRO_A, INTRO_B, INTRO_ENCONTRO, CAMERA_ABERTA, ESPECTADOR
    );

    /**
     * The same names as FIXOS except ESPECTADOR.
     */
    public static final List<String> INTRO = List.of(INTRO_A, INTRO_B, INTRO_ENCONTRO, CAMERA_ABERTA);

    public static final String TIPO_OFICIAL = "oficial";

    public static final String TIPO_COMUNIDADE = "comunidade";

    public static final List<String> TIPOS = List.of(TIPO_OFICIAL, TIPO_COMUNIDADE);

    public static final String ST_RASCUNHO = "rascunho";

    public static final String ST_PRIVADO = "privado";

    public static final String ST_PENDENTE = "pendente";

    public static final String ST_APROVADO = "aprovado";

    public static final String ST_REJEITADO = "rejeitado";

    public static final List<String> STATUS = List.of(
            ST_RASCUNHO, ST_PRIVADO, ST_PENDENTE, ST_APROVADO, ST_REJEITADO
    );

    public static boolean usavel(String status) {
        // Comparing from the constant side makes a null status return false instead of throwing.
        return ST_APROVADO.equals(status) || ST_PRIVADO.equals(status);
    }

    public static final String F_1V1 = "1v1";

    public static final String F_2V2 = "2v2";

    public static final String F_FFA = "ffa";

    public static final List<String> FORMATOS = List.of(F_1V1, F_2V2, F_FFA);

    private ArenasIds() {
    }
}
