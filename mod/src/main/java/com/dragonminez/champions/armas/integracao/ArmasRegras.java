/*
 * Stateless rules that turn item namespaces, paths and categories into weapon indices and weapon
 * families, and check which weapons each mechanic index accepts. They also derive reach factors,
 * unwrap rotation deltas, build blade placement matrices, pick fallback animation clips and map
 * skills, quests and bit masks to style ids. Category lookups lower-case with Locale.ROOT, and
 * most unknown inputs yield -1 or null instead of throwing. FAMILIAS, ALCANCE_REF, ARMA_DA_FAMILIA
 * and the rows of CATEGORIAS share the five family positions that familia returns.
 */
package com.dragonminez.champions.armas.integracao;

import java.util.Map;

public final class ArmasRegras {

    private ArmasRegras() {}

    /**
     * A known dragonminez path decides first; power_pole returns -1 without consulting the
     * category. Example: ns dragonminez with path z_sword gives 2.
     */
    public static int armaPorItem(String ns, String path, String categoria) {
        if (path != null && "dragonminez".equals(ns)) {
            switch (path) {
                case "dimensional_sword": return 0;
                case "brave_sword": return 1;
                case "z_sword": return 2;
                case "yajirobe_katana": return 3;
                case "power_pole": return -1;
                default:
            }
        }
        // Reached for other namespaces, a null path or an unknown dragonminez path. A non-null
        // category alone decides the result, so the _sword suffix check runs only when categoria
        // is null.
        if (categoria != null) {
            switch (categoria.toLowerCase(java.util.Locale.ROOT)) {
                case "katana":     return 3;
                case "claymore":
                case "greatsword": return 2;
                case "sword":      return 0;
                default:           return -1;
            }
        }
        return path != null && path.endsWith("_sword") ? 0 : -1;
    }

    /**
     * A negative weapon index is rejected for every mechanic before the switch.
     */
    public static boolean aceita(int mec, int arma) {
        if (arma < 0) return false;
        boolean r;
        switch (mec) {
            case 0:  r = arma == 1 || arma == 3 || arma == 0; break;
            case 1:  r = arma == 2; break;
            case 2:  r = arma == 3 || arma == 0; break;
            case 3:  r = arma == 4; break;
            default: r = false;
        }
        return r;
    }

    /**
     * Each default is accepted by aceita for the same mechanic, e.g. mechanic 1 gives 2. Mechanic
     * 3 has no default, so it gives -1.
     */
    public static int armaPadrao(int mec) {
        int r;
        switch (mec) {
            case 0:  r = 0; break;
            case 1:  r = 2; break;
            case 2:  r = 3; break;
            default: r = -1;
        }
        return r;
    }

    public static final String[] FAMILIAS = { "um", "estocada", "pesada", "haste", "garra" };
    public static final double[] ALCANCE_REF = { 2.5, 2.5, 3.0, 3.5, 2.0 };

    public static final int[] ARMA_DA_FAMILIA = { 0, 0, 2, 5, 6 };

    public static int familiaPadrao(int mec) {
        return mec == 1 ? 2 : (mec >= 0 ? 0 : -1);
    }

    /**
     * Row f lists the categories of family f. claymore appears in rows 0 and 2, and ORDEM checks
     * row 2 first, so it resolves to family 2.
     */
    static final String[][] CATEGORIAS = {
            {"sword","cutlass","axe","mace","sickle","katana","claymore","brave"},
            {"rapier","dagger","soul_knife","wand"},
            {"claymore","double_axe","hammer","anchor","giant"},
            {"spear","lance","trident","glaive","halberd","staff","battlestaff","scythe","twin_blade"},
            {"claw"}
    };

    // Order in which families are checked, so shared categories resolve to the first match
    static final int[] ORDEM = {2, 3, 1, 4, 0};

    /**
     * A supplied table replaces CATEGORIAS. Rows past its end or null rows are skipped, so a
     * shorter table leaves those families unmatched. fist and pickaxe are rejected outright.
     */
    public static int familia(String categoria, String path, String[][] categorias) {
        String[][] cs = (categorias != null) ? categorias : CATEGORIAS;
        if (categoria != null) {
            String c = categoria.toLowerCase(java.util.Locale.ROOT);
            if (c.equals("fist") || c.equals("pickaxe")) return -1;
            for (int f : ORDEM) {
                if (f >= cs.length || cs[f] == null) continue;
                for (String x : cs[f]) if (c.equals(x)) return f;
            }
            return -1;
        }
        return path != null && path.endsWith("_sword") ? 0 : -1;
    }

    /**
     * NaN fails the comparisons too and gets the neutral 1.0. Example: range 5.0 over reference
     * 2.5 gives 2.0, and 10.0 over 2.5 clamps to 2.5.
     */
    public static double fatorAlcance(double attackRange, double alcanceRef) {
        if (!(attackRange > 0 && alcanceRef > 0 && Double.isFinite(attackRange))) return 1.0;
        return Math.max(0.5, Math.min(2.5, attackRange / alcanceRef));
    }

    public static final double GIRO_RAPIDO_POR_TICK = 0.9424777960769379;

    // Wraps a rotation delta into the shortest turn when it would spin faster than GIRO_RAPIDO_POR_TICK
    public static double desenrolarDelta(double d, double duracaoTicks) {
        if (!Double.isFinite(d)) return d;
        if (Math.abs(d) <= 3.1415936535897933) return d;
        // The rate is radians per tick, with the duration floored at 0.05 so zero or negative
        // durations don't divide by zero. Example: a delta of 4.0 over 2 ticks is 2.0 per tick,
        // above the threshold, so it is wrapped.
        double taxa = Math.abs(d) / Math.max(duracaoTicks, 0.05);
        if (taxa < GIRO_RAPIDO_POR_TICK) return d;
        double volta = 2.0 * Math.PI;
        // Math.rint removes the nearest whole number of turns. Example: d = 5.0 gives 5.0/2π ≈
        // 0.796, which rounds to 1, so r ≈ -1.283.
        double r = d - volta * Math.rint(d / volta);
        // At half a turn both directions are equally short, so the sign follows the original delta
        // to keep the spin direction.
        if (Math.abs(Math.abs(r) - Math.PI) < 1e-6) r = Math.copySign(Math.PI, d);
        return r;
    }

    /**
     * Each delta is taken between consecutive original targets and added to the previous adjusted
     * result, so a wrap shifts all later targets by the same whole turns. duracoes must be at
     * least as long as fins.
     */
    public static double[] desenrolar(double inicio, double[] fins, double[] duracoes) {
        double[] r = new double[fins.length];
        double antesOrig = inicio, antesNovo = inicio;
        for (int i = 0; i < fins.length; i++) {
            double d = desenrolarDelta(fins[i] - antesOrig, duracoes[i]);
            r[i] = antesNovo + d;
            antesOrig = fins[i]; antesNovo = r[i];
        }
        return r;
    }

    public static final double KI_SOBRE_VANILLA = 1.331;

    public static final double DISPLAY = 0.85;

    public static final double OOZARU_ESCALA = 3.8;

    public static int kiTipo(String tipo) {
        if (tipo == null) return -1;
        int r;
        switch (tipo.toLowerCase(java.util.Locale.ROOT)) {
            case "blade":     r = 0; break;
            case "scythe":    r = 1; break;
            case "clawlance": r = 2; break;
            default:          r = -1;
        }
        return r;
    }

    public static String estiloDoKi(int tipo) {
        return tipo == 1 ? "ki_ceifa"
                : tipo == 2 ? "ki_lanca" : "ki";
    }

    static final Map<String, String> PARECIDOS = Map.ofEntries(
            Map.entry("one_handed_punch", "one_handed_punch_right"),
            Map.entry("one_handed_swipe_horizontal_right", "one_handed_slash_horizontal_right_2"),
            Map.entry("one_handed_swipe_horizontal_left", "one_handed_slash_horizontal_left_2"),
            Map.entry("one_handed_stab", "one_handed_stab_right"),
            Map.entry("one_handed_stab_mounted", "one_handed_stab_right"),
            Map.entry("one_handed_slash_switch_blade_right", "one_handed_slash_horizontal_right_1"),
            Map.entry("one_handed_slash_switch_blade_left", "one_handed_slash_horizontal_left_1"),
            Map.entry("two_handed_slash_vertical", "two_handed_slash_vertical_right"),
            Map.entry("two_handed_stab", "two_handed_stab_right"),
            Map.entry("two_handed_slash_horizontal", "two_handed_slash_horizontal_right")
    );

    public static String clipeParecido(String nome, java.util.function.Predicate<String> existe) {
        if (nome == null || nome.isBlank() || existe == null) return null;
        String t = PARECIDOS.get(nome);
        if (t != null && existe.test(t)) return t;
        if (!Character.isDigit(nome.charAt(nome.length() - 1)) && existe.test(nome + "_1")) return nome + "_1";
        if (!nome.contains("right") && !nome.contains("left")) {
            if (existe.test(nome + "_right")) return nome + "_right";
            if (existe.test(nome + "_right_1")) return nome + "_right_1";
        }
        if (nome.endsWith("_mounted")) {
            String sem = nome.substring(0, nome.length() - "_mounted".length());
            String r = PARECIDOS.getOrDefault(sem, sem);
            if (existe.test(r)) return r;
        }
        return null;
    }

    // Column-major 4x4 matrix placing the blade geometry (in 1/16 units) onto the held item
    public static double[] quadroDaLamina(String tipo) {
        // A null type is treated as blade, and unknown types also take the default branch.
        String t = tipo == null ? "blade" : tipo.toLowerCase(java.util.Locale.ROOT);
        double r2 = Math.sqrt(0.5);
        double[] dItem = {r2, r2, 0}, nItem = {0, 0, 1}, nGeo = {1, 0, 0};
        double[] dGeo, pGeo, pItem; double sAxial, sTrans = 1.1764705882352942;
        switch (t) {
            case "scythe": case "clawlance": {
                dGeo = new double[]{0, 0, -1};
                pGeo = "scythe".equals(t) ? new double[]{6, 14.25, 0} : new double[]{6.2, 13.9, 0};
                pItem = new double[]{4, 4, 8.0}; sAxial = sTrans; break;
            }
            default: {
                dGeo = new double[]{0, -1, 0}; pGeo = new double[]{6, 9, 0};
                pItem = new double[]{5.5, 5.5, 8.0};
                // For blades the axial scale is √2 × KI_SOBRE_VANILLA, about 1.882.
                double vanilla = 10.0 * Math.sqrt(2.0);
                sAxial = vanilla * KI_SOBRE_VANILLA / 10.0; break;
            }
        }
        // Direction, normal and their cross product form a frame in each space. L maps each
        // geometry axis onto the matching item axis, scaling the direction by sAxial and the other
        // two by sTrans.
        double[] wGeo = cruz(dGeo, nGeo), wItem = cruz(dItem, nItem);
        double[][] L = new double[3][3];
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++)
            L[i][j] = dItem[i]*dGeo[j]*sAxial + nItem[i]*nGeo[j]*sTrans + wItem[i]*wGeo[j]*sTrans;
        double[] m = new double[16];
        for (int c = 0; c < 3; c++) for (int r = 0; r < 3; r++) m[c*4 + r] = L[r][c];
        // The translation makes the pivot land where intended: L·pGeo/16 + t = pItem/16, with both
        // points given in sixteenths.
        for (int r = 0; r < 3; r++) {
            double lp = L[r][0]*pGeo[0]/16 + L[r][1]*pGeo[1]/16 + L[r][2]*pGeo[2]/16;
            m[12 + r] = pItem[r]/16 - lp;
        }
        m[15] = 1; return m;
    }

    /**
     * Applies only the affine part of a matrix from quadroDaLamina, so m needs at least 15
     * entries.
     */
    public static double[] aplicar(double[] m, double x, double y, double z) {
        return new double[]{ m[0]*x + m[4]*y + m[8]*z + m[12],
                m[1]*x + m[5]*y + m[9]*z + m[13],
                m[2]*x + m[6]*y + m[10]*z + m[14] };
    }

    private static double[] cruz(double[] a, double[] b) {
        return new double[]{ a[1]*b[2]-a[2]*b[1], a[2]*b[0]-a[0]*b[2], a[0]*b[1]-a[1]*b[0] };
    }

    public static double[] maoDoOozaru(boolean direita) {
        return direita ? new double[]{29.275, 51.33333333333333, 4}
                : new double[]{-29.0, 51.33333333333333, 4};
    }

    public static boolean entregaAoMod(int estado, int reacao, double tEstadoMs) {
        return estado == 8 && (reacao == 3 || reacao == 6) && tEstadoMs <= 60.0;
    }

    public static final int QUEDA_SEM_GOLPE_TICKS = 8;

    /**
     * The fall must be steeper than 0.04 downward, and the tick bound is inclusive, so 8 ticks
     * after the hit qualifies but 7 does not.
     */
    public static boolean entregaNaQueda(int estado, boolean noChao, double vy, long ticksDesdeOGolpe) {
        return estado == 8 && !noChao && vy < -0.04 && ticksDesdeOGolpe >= QUEDA_SEM_GOLPE_TICKS;
    }

    /**
     * fist, pickaxe, brave and unknown categories give null.
     */
    public static String clipeDaGuarda(String categoria) {
        if (categoria == null) return null;
        String s;
        switch (categoria.toLowerCase(java.util.Locale.ROOT)) {
            case "sword": case "katana": case "axe": case "dagger": case "rapier":
            case "mace": case "sickle": case "claw": case "wand":
            case "soul_knife": case "cutlass":
                s = "armas.relampago.guarda"; break;
            case "claymore": case "greatsword": case "double_axe": case "hammer":
            case "anchor": case "giant": case "spear": case "lance": case "glaive":
            case "halberd": case "staff": case "battlestaff": case "scythe":
            case "trident": case "twin_blade":
                s = "armas.pesada.guarda"; break;
            default:
                s = null;
        }
        return s;
    }

    /**
     * Only HIT_media is swapped, and only while a weapon is held; every other key, including null,
     * passes through.
     */
    public static String somDaReacao(String chave, boolean armaNaMao) {
        return (armaNaMao && "HIT_media".equals(chave)) ? "HIT_media_arma" : chave;
    }

    public static int modoDoPedido(boolean donoDeEstilo, boolean armaNaMao) {
        return donoDeEstilo ? 1 : 0;
    }

    /**
     * Perfect means pressed within the first third of the window. Example: a 300 ms window accepts
     * 0 to 100 ms.
     */
    public static boolean perfeitoDoParryDoMod(long msDesdeOAperto, int janelaMs) {
        return msDesdeOAperto >= 0 && janelaMs > 0 && msDesdeOAperto * 3 <= janelaMs;
    }

    public static final String SKILL_RELAMPAGO = "estilo_relampago";
    public static final String SKILL_IAI = "estilo_iai";
    public static final String MESTRE_RELAMPAGO = "trunks";
    public static final String MESTRE_IAI = "goku";
    public static final int CUSTO_RELAMPAGO = 100000;
    public static final int CUSTO_IAI = 150000;

    /**
     * Levels below 1 return null before matching, and skill ids match exactly, unlike the
     * lower-cased category lookups.
     */
    public static String estiloDaSkill(String skill, int nivel) {
        if (skill == null || nivel < 1) return null;
        String s;
        switch (skill) {
            case SKILL_RELAMPAGO: s = "relampago"; break;
            case SKILL_IAI:       s = "iai"; break;
            case "kimanipulation": s = "ki"; break;
            default:              s = null;
        }
        return s;
    }

    public static String estiloDaMissao(String chave) {
        if (chave == null) return null;
        String s;
        switch (chave) {
            case "future_saga:2":  s = "relampago"; break;
            case "buu_saga:24":
            case "old_kai_ritual": s = "pesada"; break;
            default:               s = null;
        }
        return s;
    }

    public static final String[] ESTILOS = {"relampago", "pesada", "iai", "ki"};

    /**
     * An entry's position is its bit number in a legacy mask, so the order must stay fixed.
     */
    public static final String[] LEGADO_ESTILOS = {
            "relampago", "pesada", "iai", "ki", "ki_ceifa", "ki_lanca",
            "base_um", "base_estocada", "base_pesada", "base_haste", "base_garra"
    };

    /**
     * Bit i selects LEGADO_ESTILOS[i] in ascending order, and bits past the list are ignored.
     * Example: mask 0b101 gives relampago and iai.
     */
    public static java.util.List<String> idsDaMascara(int mascara) {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (int i = 0; i < LEGADO_ESTILOS.length && i < 31; i++)
            if ((mascara & (1 << i)) != 0) l.add(LEGADO_ESTILOS[i]);
        return l;
    }

    /**
     * Out-of-range indices give an empty string instead of throwing.
     */
    public static String idDoIndiceLegado(int i) {
        return (i >= 0 && i < LEGADO_ESTILOS.length) ? LEGADO_ESTILOS[i] : "";
    }
}
