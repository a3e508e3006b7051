package com.dragonminez.champions.divino.visual.logica;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * O mapa de faces da SKIN (grade de 64px): a região UV de cada face de cada parte, em pixels.
 */
public final class MarcaMapa {
    /**
     * Holds constants and lookups only, so it has no instances.
     */
    private MarcaMapa() {
    }

    /** As raças cuja cabeça amostra um texel só; nelas só a face {@code frente} da cabeça vale para marcas. */
    public static final Set<String> CABECA_DE_UM_TEXEL = Set.of("demon", "sphinxian");

    /** O texel que pintaria a cabeça inteira dessas raças. */
    public static final int CABECA_TEXEL_U = 24;
    /**
     * (24,8) is also the origin of the head's "costas" face in face().
     */
    public static final int CABECA_TEXEL_V = 8;

    /** O lado da grade da skin, em pixels. */
    public static final int GRADE = 64;
    /** O lado da face do rosto, em texels. */
    public static final int ROSTO = 8;
    /** Quantos pixels de lado cada texel do rosto cobre na grade do rosto. */
    public static final int ROSTO_PIXEL = 8;

    /** As partes que uma marca pode nomear. */
    public static final List<String> PARTES = List.of("cabeca", "tronco", "braco_dir", "braco_esq",
            "bracos", "perna_dir", "perna_esq", "pernas");

    /**
     * Only the two group names count as pairs. A single limb is never mirrored.
     */
    public static boolean par(String parte) {
        return "bracos".equals(parte) || "pernas".equals(parte);
    }

    /** Os membros de uma parte: os pares (bracos/pernas) abrangem os dois lados; as demais são ela mesma. */
    public static String[] membros(String parte) {
        // Right comes before left. corpo mirrors index 1, which is the left member.
        return "bracos".equals(parte) ? new String[]{"braco_dir", "braco_esq"}
                : "pernas".equals(parte) ? new String[]{"perna_dir", "perna_esq"} : new String[]{parte};
    }

    /** O ROSTO é a face da FRENTE da cabeça. */
    public static boolean noRosto(String parte, String face) {
        return "cabeca".equals(parte) && "frente".equals(face);
    }

    /**
     * A região {@code {u,v,largura,altura}} (px) da {@code face} da {@code parte};
     * {@code null} se a parte/face não existem.
     */
    public static int[] face(String parte, String face) {
        if (parte == null || face == null) return null;
        // Here part and face are trimmed and lowercased, but noRosto, membros, par and PARTES
        // compare exactly.
        String p = parte.trim().toLowerCase(Locale.ROOT), f = face.trim().toLowerCase(Locale.ROOT);
        return switch (p) {
            case "cabeca" -> switch (f) {
                // Each region is {u, v, width, height}. The head faces are 8x8, with the front at
                // (8,8).
                case "frente" -> r(8, 8, 8, 8);
                case "costas" -> r(24, 8, 8, 8);
                case "direita" -> r(0, 8, 8, 8);
                case "esquerda" -> r(16, 8, 8, 8);
                case "topo" -> r(8, 0, 8, 8);
                default -> null;
            };
            case "tronco" -> switch (f) {
                case "frente" -> r(20, 20, 8, 12);
                case "costas" -> r(32, 20, 8, 12);
                case "direita" -> r(16, 20, 4, 12);
                case "esquerda" -> r(28, 20, 4, 12);
                default -> null;
            };
            // The right limbs start at v 20 and the left limbs at v 52. The face name passed to
            // membro is already normalised.
            case "braco_dir" -> membro(f, 40, 20, true);
            case "braco_esq" -> membro(f, 32, 52, false);
            case "perna_dir" -> membro(f, 0, 20, true);
            case "perna_esq" -> membro(f, 16, 52, false);
            default -> null;
        };
    }

    // As faces de um membro de 4 px de largura; "fora" e "dentro" trocam de lado entre direita e esquerda.
    private static int[] membro(String face, int u, int v, boolean dir) {
        return switch (face) {
            case "frente" -> r(u + 4, v, 4, 12);
            case "costas" -> r(u + 12, v, 4, 12);
            // Right arm (u 40): fora is at 40, frente at 44, dentro at 48 and costas at 52. Left
            // arm (u 32): dentro is at 32, frente at 36, fora at 40 and costas at 44.
            case "fora" -> r(dir ? u : u + 8, v, 4, 12);
            case "dentro" -> r(dir ? u + 8 : u, v, 4, 12);
            default -> null;
        };
    }

    private static int[] r(int u, int v, int w, int h) {
        return new int[]{u, v, w, h};
    }
}
