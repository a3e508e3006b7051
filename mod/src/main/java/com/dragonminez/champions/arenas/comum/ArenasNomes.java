package com.dragonminez.champions.arenas.comum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Nomes dos pontos de uma arena: este modulo so classifica, ordena e gera os nomes.
 */
public final class ArenasNomes {

    private ArenasNomes() {}

    /** Etiqueta livre: minuscula letra/numero primeiro, depois letra/numero/ponto/_/-, ate 48. */
    public static final Pattern NOME = Pattern.compile("[a-z0-9][a-z0-9._-]{0,47}");

    /** Em entrada.&lt;lado letra ou ffa&gt;.&lt;numero 1-99&gt;. */
    public static final Pattern ENTRADA = Pattern.compile("entrada\\.(ffa|[a-z])\\.([1-9][0-9]?)");

    /**
     * "espectador" ou "espectador.N" (N de 1 a 99).
     */
    public static final Pattern ESPECTADOR = Pattern.compile("espectador(?:\\.([1-9][0-9]?))?");

    /** Id de arena ou formato: letras minusculas, numeros e _, de 1 a 32. */
    public static final Pattern ID = Pattern.compile("[a-z0-9_]{1,32}");

    /** Lado das entradas que sao todas iguais. */
    public static final String LADO_FFA = "ffa";

    public static final int MINIMO_FFA = 4;
    public static final int MAXIMO_FFA = 8;

    /**
     * lado is the first ENTRADA group, either "ffa" or one lowercase letter; numero is 1 to 99.
     */
    public record Entrada(String lado, int numero) {

        public boolean ffa() {
            return LADO_FFA.equals(lado);
        }
    }

    public static boolean nomeValido(String n) {
        return n != null && NOME.matcher(n).matches();
    }

    public static boolean idValido(String id) {
        return id != null && ID.matcher(id).matches();
    }

    /**
     * O nome tem o prefixo de entrada, mesmo que o resto nao seja valido (ex.: "entrada.a.0").
     */
    public static boolean pareceEntrada(String n) {
        // Only the prefix is checked, so "entrada.a.0" passes here while entrada() returns null
        // for it.
        return n != null && n.startsWith("entrada.");
    }

    /**
     * Classifica, ou devolve null.
     */
    public static Entrada entrada(String n) {
        if (n == null) {
            return null;
        }
        Matcher m = ENTRADA.matcher(n);
        // parseInt cannot fail: group 2 is one or two digits with no leading zero, so 1 to 99.
        return m.matches() ? new Entrada(m.group(1), Integer.parseInt(m.group(2))) : null;
    }

    /**
     * "espectador" ou "espectador.N".
     */
    public static boolean espectador(String n) {
        return n != null && ESPECTADOR.matcher(n).matches();
    }

    public static String nomeEntrada(String lado, int numero) {
        // No check is made here. The result matches ENTRADA only for a single letter or "ffa" and
        // a numero from 1 to 99.
        return "entrada." + lado + "." + numero;
    }

    public static String nomeEntrada(char lado, int numero) {
        return nomeEntrada(String.valueOf(lado), numero);
    }

    /**
     * Entrada, espectador ou fixo.
     */
    public static boolean reservado(String n) {
        // A malformed name such as "entrada.a.0" is not reserved, unlike with pareceEntrada.
        return entrada(n) != null || espectador(n) || ArenasIds.FIXOS.contains(n);
    }

    /**
     * Entradas obrigatorias do formato, por lado e numero.
     */
    public static List<String> obrigatorios(String formato) {
        // ffa, unknown formats and null have no fixed list and get an empty one.
        if ("1v1".equals(formato)) {
            return List.of(nomeEntrada('a', 1), nomeEntrada('b', 1));
        }
        if ("2v2".equals(formato)) {
            return List.of(nomeEntrada('a', 1), nomeEntrada('a', 2), nomeEntrada('b', 1), nomeEntrada('b', 2));
        }
        return List.of();
    }

    /**
     * As entradas de um ffa, na ordem.
     */
    public static List<String> entradasFfa(Collection<String> nomes) {
        // Returns a new mutable list. When any ffa entry exists, letter entries are left out
        // entirely.
        List<String> ffa = new ArrayList<>();
        List<String> todas = new ArrayList<>();
        for (String n : nomes) {
            Entrada e = entrada(n);
            if (e == null) {
                continue;
            }
            todas.add(n);
            if (e.ffa()) {
                ffa.add(n);
            }
        }
        // Sem entradas ffa, usa todas as entradas.
        List<String> lista = ffa.isEmpty() ? todas : ffa;
        // With only letter entries the order is a.1, a.2, b.1, and so on.
        lista.sort(ORDEM);
        return lista;
    }

    /**
     * A entrada do lado e indice dados, ou null se nao ha: em ffa e a N-esima entrada (so com indice 0); nos outros
     * formatos e a entrada.&lt;letra do lado&gt;.&lt;indice + 1&gt;, se existir.
     */
    public static String entradaPara(Collection<String> nomes, String formato, int lado, int indice) {
        if (lado < 0 || indice < 0) {
            return null;
        }
        // Example: lado 2, indice 0 gives the third entry in ORDEM; indice 1 always gives null.
        if ("ffa".equals(formato)) {
            List<String> l = entradasFfa(nomes);
            return lado < l.size() && indice == 0 ? l.get(lado) : null;
        }
        // Only the 26 letters a to z map to sides; lado 26 would produce a character past 'z'.
        if (lado >= 26) {
            return null;
        }
        // Example: lado 1, indice 0 gives "entrada.b.1".
        String n = nomeEntrada((char) ('a' + lado), indice + 1);
        return nomes.contains(n) ? n : null;
    }

    /**
     * Os espectadores, na ordem.
     */
    public static List<String> espectadores(Collection<String> nomes) {
        List<String> l = new ArrayList<>();
        for (String n : nomes) {
            if (espectador(n)) {
                l.add(n);
            }
        }
        l.sort(ORDEM);
        return l;
    }

    /**
     * O proximo numero livre num lado (ffa ou letra).
     */
    public static String proximaEntrada(Iterable<String> existentes, String lado) {
        // Starting at 0 makes an empty side give .1. Gaps are not filled: a.1 and a.3 give a.4.
        int max = 0;
        for (String n : existentes) {
            Entrada e = entrada(n);
            if (e != null && e.lado().equals(lado)) {
                max = Math.max(max, e.numero());
            }
        }
        return nomeEntrada(lado, max + 1);
    }

    public static String proximaEntrada(Iterable<String> existentes, char lado) {
        return proximaEntrada(existentes, String.valueOf(lado));
    }

    /**
     * Entradas primeiro, depois fixos e espectadores pela ordem de FIXOS, depois o resto por nome.
     */
    public static final Comparator<String> ORDEM = (a, b) -> {
        // Groups are 0 for entries, 1 for FIXOS and spectators, 2 for everything else.
        int ga = grupo(a);
        int gb = grupo(b);
        if (ga != gb) {
            return Integer.compare(ga, gb);
        }
        if (ga == 0) {
            Entrada ea = entrada(a);
            Entrada eb = entrada(b);
            // Lados diferentes ordenam por lado (letras, depois ffa); o mesmo lado ordena por numero, para o .10 nao
            // ficar antes do .2.
            if (!ea.lado().equals(eb.lado())) {
                // Letter sides sort alphabetically, and ffa always comes after any letter.
                return ea.ffa() != eb.ffa() ? (ea.ffa() ? 1 : -1) : ea.lado().compareTo(eb.lado());
            }
            return Integer.compare(ea.numero(), eb.numero());
        }
        if (ga == 1) {
            return Integer.compare(chaveFixo(a), chaveFixo(b));
        }
        // Group 2 uses plain String order.
        return a.compareTo(b);
    };

    private static int grupo(String n) {
        if (entrada(n) != null) {
            return 0;
        }
        if (ArenasIds.FIXOS.contains(n) || espectador(n)) {
            return 1;
        }
        return 2;
    }

    /**
     * "espectador" e "espectador.N" numa chave so, o numero na ordem.
     */
    private static int chaveFixo(String n) {
        Matcher m = ESPECTADOR.matcher(n);
        if (m.matches()) {
            // Key is the FIXOS index of "espectador" times 1000 plus N, with N 0 for bare
            // "espectador". Since N is at most 99, spectators stay inside their own block of 1000.
            return ArenasIds.FIXOS.indexOf("espectador") * 1000
                + (m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
        }
        // Only group 1 names get here, so n is a member of FIXOS.
        return ArenasIds.FIXOS.indexOf(n) * 1000;
    }

    /**
     * Builds a new map in ORDEM order; the input map is left unchanged.
     */
    public static <V> Map<String, V> ordenar(Map<String, V> m) {
        List<String> ks = new ArrayList<>(m.keySet());
        ks.sort(ORDEM);
        Map<String, V> r = new LinkedHashMap<>();
        for (String k : ks) {
            r.put(k, m.get(k));
        }
        return r;
    }

    /**
     * Formatos de um texto separado por virgula, espaco ou ponto e virgula; um formato que nao existe lanca
     * IllegalArgumentException. Null devolve vazio.
     */
    public static Set<String> formatos(String texto) {
        Set<String> r = new LinkedHashSet<>();
        if (texto == null) {
            return r;
        }
        // Splits on runs of separators. A leading separator yields an empty first piece, which
        // isBlank skips. ROOT keeps the lowercasing independent of the default locale. Example:
        // "1v1, 2v2;1v1" gives [1v1, 2v2], with duplicates collapsed in first-seen order.
        for (String p : texto.toLowerCase(Locale.ROOT).split("[,;\\s]+")) {
            if (p.isBlank()) {
                continue;
            }
            if (!ArenasIds.FORMATOS.contains(p)) {
                // The message is the offending piece, already lowercased.
                throw new IllegalArgumentException(p);
            }
            r.add(p);
        }
        return r;
    }

    /**
     * Yaw de definicao: normaliza em ]-180, 180] e arredonda a 0,1; nao finito vira 0.
     */
    public static float yaw(float yaw) {
        if (!Float.isFinite(yaw)) {
            return 0f;
        }
        // % keeps the sign of yaw. Examples: -190 stays -190 and becomes 170 below; 540 gives 180,
        // which is kept; -180 becomes 180.
        float y = yaw % 360f;
        if (y > 180f) {
            y -= 360f;
        }
        if (y <= -180f) {
            y += 360f;
        }
        // Math.round returns an int, so dividing by 10f leaves one decimal. Example: 45.26 gives
        // 453, then 45.3.
        float r = Math.round(y * 10f) / 10f;
        return r <= -180f ? 180f : r;
    }

    /**
     * A primeira entrada na ordem, senao o primeiro espectador, senao null.
     */
    public static String entradaPadrao(Iterable<String> nomes) {
        String melhor = null;
        for (String n : nomes) {
            // Any entry wins over every spectator; spectators are only searched when no entry
            // exists.
            if (entrada(n) != null && (melhor == null || ORDEM.compare(n, melhor) < 0)) {
                melhor = n;
            }
        }
        if (melhor != null) {
            return melhor;
        }
        String esp = null;
        for (String n : nomes) {
            if (espectador(n) && (esp == null || ORDEM.compare(n, esp) < 0)) {
                esp = n;
            }
        }
        return esp;
    }
}
