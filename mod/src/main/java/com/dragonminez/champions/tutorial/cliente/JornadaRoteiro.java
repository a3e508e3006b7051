/*
 * Plain helpers with no state and no client types for the journey script. They build objective ids
 * of the form "step/name" from a "jornada." marker in a comma list, and collect the lines to show
 * when the objective changes, skipping lines already seen. They also split text with {name} key
 * placeholders into Pedaco pieces for layout and rendering, and turn a character count into a
 * display time.
 */
package com.dragonminez.champions.tutorial.cliente;

import com.dragonminez.champions.tutorial.JornadaDados;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class JornadaRoteiro {
    public static final String MARCA = "jornada.";

    private JornadaRoteiro() {
    }

    /**
     * For example etapa "saga" with chaves "a, jornada.luta" gives "saga/luta". An empty step or
     * no marker gives "".
     */
    public static String objetivo(String etapa, String chaves) {
        if (etapa == null || etapa.isEmpty()) {
            return "";
        }
        String achada = marca(chaves);
        return achada.isEmpty() ? "" : etapa + "/" + achada;
    }

    public static String marca(String chaves) {
        if (chaves == null || chaves.isEmpty()) {
            return "";
        }
        for (String parte : chaves.split(",")) {
            String limpa = parte.strip();
            // The first part carrying the prefix wins, and a bare "jornada." with nothing after it
            // is skipped.
            if (limpa.startsWith(MARCA) && limpa.length() > MARCA.length()) {
                return limpa.substring(MARCA.length());
            }
        }
        return "";
    }

    /**
     * Returns the text before the first slash, so "saga/luta" gives "saga". Null or no slash gives
     * "".
     */
    public static String etapaDe(String chave) {
        int barra = chave == null ? -1 : chave.indexOf('/');
        return barra < 0 ? "" : chave.substring(0, barra);
    }

    /**
     * Reaction lines of the previous objective come first, but only when reactions are allowed,
     * the "reacoes" switch is on and the objective really changed. The new objective's own lines
     * follow. vistas belongs to the caller and is changed here, so a line already in it is
     * skipped, both within this call and in later calls.
     */
    public static List<String> aoMudar(JornadaDados dados, String anterior, String atual,
                                       boolean semReacao, Set<String> vistas) {
        List<String> falas = new ArrayList<>();
        if (atual == null || atual.isEmpty() || dados == null) {
            return falas;
        }
        if (!semReacao && dados.ligada("reacoes")
                && anterior != null && !anterior.isEmpty() && !anterior.equals(atual)) {
            JornadaDados.Objetivo objetivo = dados.objetivo(anterior);
            if (objetivo != null) {
                for (String fala : objetivo.reacao()) {
                    if (vistas.add(fala)) {
                        falas.add(fala);
                    }
                }
            }
        }

        JornadaDados.Objetivo objetivo = dados.objetivo(atual);
        if (objetivo != null) {
            for (String fala : objetivo.fala()) {
                if (vistas.add(fala)) {
                    falas.add(fala);
                }
            }
        }
        return falas;
    }

    /**
     * A null tecla marks plain text. For a key piece, texto holds the placeholder name and tecla
     * the value the map gave for it.
     */
    public record Pedaco(String texto, String tecla) {
        public boolean ehTecla() {
            return tecla != null;
        }
    }

    /**
     * "Press {jump} now" with jump mapped to a key id gives "Press ", a key piece and " now".
     * Unknown names and a "{" with no closing "}" stay in the text literally, one character at a
     * time.
     */
    public static List<Pedaco> pedacos(String texto, Map<String, String> teclas) {
        List<Pedaco> lista = new ArrayList<>();
        if (texto == null || texto.isEmpty()) {
            return lista;
        }
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < texto.length()) {
            char c = texto.charAt(i);
            if (c == '{') {
                int fim = texto.indexOf('}', i);
                if (fim > i) {
                    String nome = texto.substring(i + 1, fim);
                    String valor = teclas == null ? null : teclas.get(nome);
                    if (valor != null) {
                        if (builder.length() > 0) {
                            lista.add(new Pedaco(builder.toString(), null));
                            builder.setLength(0);
                        }
                        lista.add(new Pedaco(nome, valor));
                        i = fim + 1;
                        continue;
                    }
                }
            }
            builder.append(c);
            i++;
        }
        if (builder.length() > 0) {
            lista.add(new Pedaco(builder.toString(), null));
        }
        return lista;
    }

    /**
     * Plain text is copied as it is and each key piece becomes "[label]" through nomeTecla. It
     * becomes "[?]" when there is no function or it returns null or an empty string.
     */
    public static String comColchetes(String texto, Map<String, String> teclas,
                                      Function<String, String> nomeTecla) {
        StringBuilder builder = new StringBuilder();
        for (Pedaco pedaco : pedacos(texto, teclas)) {
            if (!pedaco.ehTecla()) {
                builder.append(pedaco.texto());
                continue;
            }
            String nome = nomeTecla == null ? "" : nomeTecla.apply(pedaco.tecla());
            builder.append('[').append(nome == null || nome.isEmpty() ? "?" : nome).append(']');
        }
        return builder.toString();
    }

    public static int tamanho(List<Pedaco> pedacos) {
        int total = 0;
        for (Pedaco pedaco : pedacos) {
            // A key counts as a single character, matching how JornadaTexto.desenhar counts
            // visible characters for its limit.
            total += pedaco.ehTecla() ? 1 : pedaco.texto().length();
        }
        return total;
    }

    /**
     * Seconds on screen are 2.2 plus 0.075 per character, held within the rhythm bounds, or within
     * 4.5 to 11 without one. 60 characters give 6.7 s, and 20 characters give 3.7, which is raised
     * to 4.5.
     */
    public static float duracao(int caracteres, JornadaDados.Ritmo ritmo) {
        return Math.max(ritmo == null ? 4.5F : ritmo.minimo(),
                Math.min(ritmo == null ? 11F : ritmo.maximo(), 2.2F + caracteres * 0.075F));
    }
}
