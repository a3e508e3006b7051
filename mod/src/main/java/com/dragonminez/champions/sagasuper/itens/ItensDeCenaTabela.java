package com.dragonminez.champions.sagasuper.itens;

import com.dragonminez.champions.sagasuper.navio.NavioEsferasRegras;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Tabela dos itens de cena da saga Super: as trocas/entregas/concessões, a config que liga cada uma e
 * regras puras de apoio.
 */
public final class ItensDeCenaTabela {

    public static final String ESFERA_FESTA = "dragonminez:esfera_festa";
    public static final String PUDIM = "dragonminez:pudim";
    /**
     * itemT7 and desenhoT7 replace this item and this design, and only these.
     */
    public static final String ITEM_T7_I19 = "minecraft:amethyst_shard";
    public static final String DESENHO_T7_I19 = "cristal";

    private ItensDeCenaTabela() {
    }

    /** Rota do item: entregue a um NPC (DAR) ou concedido pelo Navio (NAVIO). */
    public enum Fonte { DAR, NAVIO }

    /**
     * Uma troca da saga.
     * @param chave      id estável ("banquete", "esferas", ...).
     * @param missao     id da missão.
     * @param objetivo   índice do objetivo dentro da missão.
     * @param tipo       "DELIVER" ou "ITEM".
     * @param itemHoje   o item vanilla pedido hoje.
     * @param qtd        quantidade pedida.
     * @param npc        NPC que recebe a entrega (null quando não há).
     * @param itemNovo   o item novo que substitui o vanilla.
     * @param fonte      DAR ou NAVIO.
     * @param mensagem   chave lang da mensagem da troca.
     * @param marcador   ponto de cena associado (ou null).
     * @param soDaCena   troca que só vale dentro da cena.
     */
    public record Troca(String chave, String missao, int objetivo, String tipo, String itemHoje, int qtd,
                        String npc, String itemNovo, Fonte fonte, String mensagem, String marcador,
                        boolean soDaCena) {
        /**
         * Only the exact "DELIVER" counts as a delivery. "ITEM", any other value and null do not.
         */
        public boolean entrega() {
            return "DELIVER".equals(tipo);
        }
    }

    /** Posição da bandeja do pudim na cozinha. */
    public static final double[] COZINHA_PUDIM = { 211.5, 31.0, 59.5 };
    /**
     * Same string as the marcador of the "pudim" row for beerus_saga:23.
     */
    public static final String PONTO_PUDIM = "cena.pudim.bandeja";
    /** Centro do hall do Bingo. */
    public static final double[] CENA_BINGO = { 124.5, 31.0, 54.5 };
    /** Espera antes de poder dar de novo: 2 min. */
    public static final long REDAR_MS = 2L * 60L * 1000L;
    /** Etiqueta dos displays da cena. */
    public static final String ETIQUETA = "dmz_t13_cena";

    /** Pontos de esfera do navio que sobem, e quantos blocos. */
    public static final java.util.Map<String, Double> ESFERA_SOBE = java.util.Map.of("esfera.navio.1", 1.0);

    /** A tabela. "esferas" tem os objetivos 0 e 1. */
    private static final List<Troca> TABELA = Collections.unmodifiableList(Arrays.asList(
            new Troca("banquete", "beerus_saga:6", 3, "DELIVER", "minecraft:cooked_beef", 1,
                    "beerus", "dragonminez:banquete_assado", Fonte.DAR, "dmz.itenscena.dar.banquete", null, false),
            new Troca("pratos", "beerus_saga:19", 0, "DELIVER", "minecraft:pumpkin_pie", 3,
                    "beerus", "dragonminez:banquete_macarrao", Fonte.DAR, "dmz.itenscena.dar.pratos", null, false),
            new Troca("cartela", "beerus_saga:20", 1, "ITEM", "minecraft:paper", 1,
                    null, "dragonminez:cartela_bingo", Fonte.DAR, "dmz.itenscena.dar.cartela", null, false),
            new Troca("esferas", "beerus_saga:21", 0, "ITEM", "minecraft:amethyst_shard", 4,
                    null, "dragonminez:esfera_festa", Fonte.NAVIO, "dmz.itenscena.dar.esferas", null, false),
            new Troca("esferas", "beerus_saga:21", 1, "ITEM", "minecraft:amethyst_shard", 7,
                    null, "dragonminez:esfera_festa", Fonte.NAVIO, "dmz.itenscena.dar.esferas", null, false),
            new Troca("pudim", "beerus_saga:23", 0, "ITEM", "minecraft:cake", 1,
                    null, "dragonminez:pudim", Fonte.NAVIO, "dmz.itenscena.dar.pudim", "cena.pudim.bandeja", true),
            new Troca("pudim", "beerus_s6_o_pudim_perfeito", 2, "DELIVER", "minecraft:cake", 1,
                    "boo", "dragonminez:pudim", Fonte.DAR, "dmz.itenscena.dar.pudim_s6", null, false),
            new Troca("pudim", "beerus_s6_o_pudim_perfeito", 3, "DELIVER", "minecraft:cake", 1,
                    "beerus", "dragonminez:pudim", Fonte.DAR, "dmz.itenscena.dar.pudim_s6", null, false),
            new Troca("sushi", "beerus_saga:43", 0, "DELIVER", "minecraft:cooked_salmon", 3,
                    "beerus", "dragonminez:banquete_sushi", Fonte.DAR, "dmz.itenscena.dar.sushi", null, false)));

    public static List<Troca> tabela() {
        return TABELA;
    }

    /**
     * Keeps table order and collapses repeated keys ("esferas", "pudim"), giving 6 keys: banquete,
     * pratos, cartela, esferas, pudim, sushi.
     */
    public static Set<String> chaves() {
        Set<String> k = new LinkedHashSet<>();
        for (Troca t : TABELA) {
            k.add(t.chave());
        }
        return k;
    }

    /** Trocas de uma missão (lista vazia se nenhuma ou se a missão é null). */
    public static List<Troca> daMissao(String missaoRl) {
        // Always returns a new mutable list, never the shared table.
        List<Troca> out = new ArrayList<>();
        if (missaoRl == null) {
            return out;
        }
        for (Troca t : TABELA) {
            if (t.missao().equals(missaoRl)) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * Returns the first match in table order, or null. A null mission never matches.
     */
    public static Troca de(String missaoRl, int objetivo) {
        for (Troca t : TABELA) {
            if (t.missao().equals(missaoRl) && t.objetivo() == objetivo) {
                return t;
            }
        }
        return null;
    }

    /** Esferas do dragão de verdade (as 7, versões _namek e blocos). */
    private static final java.util.regex.Pattern REAL = java.util.regex.Pattern.compile(
            "^dragonminez:(dball[1-7](_namek)?|dball[1-7]_block|namekdball[1-7])$");

    /**
     * Offset from the Bingo centre to the display circle, used by vitrineBingo.
     */
    public static final double[] VITRINE_DESLOC = { 2.0, 2.05, 0.0 };
    public static final double VITRINE_RAIO = 0.72;

    /**
     * Trims and lowercases before matching, so " DRAGONMINEZ:DBALL3 " counts as real. Null is
     * never real.
     */
    public static boolean esferaReal(String id) {
        return id != null && REAL.matcher(id.trim().toLowerCase(Locale.ROOT)).matches();
    }

    //region Config
    /**
     * Config dos itens de cena: um mapa chave→destino ("hoje" = item vanilla de hoje).
     * Ausente = tudo novo; "ativo": false = tudo como hoje.
     */
    public record Config(boolean ativo, java.util.Map<String, String> itens, String erro) {

        /**
         * Active with an empty map, so every key uses the new item. The blank erro means no error.
         */
        public static final Config PADRAO = new Config(true, Map.of(), "");

        /** Esta chave usa o item novo? (sem chave no mapa = novo) */
        public boolean ligado(String chave) {
            if (!ativo) {
                return false;
            }
            // ler lowercases the map keys, so lookups only hit with a lowercase chave. Any value
            // other than "hoje", such as "novo", means new.
            String v = itens.get(chave);
            return v == null || !"hoje".equalsIgnoreCase(v.trim());
        }
    }

    /** Lê o texto; erro de leitura → defaults + mensagem. "ativo" ausente ou não primitivo liga. */
    public static Config ler(String texto) {
        if (texto == null || texto.isBlank()) {
            return Config.PADRAO;
        }
        try {
            JsonElement el = JsonParser.parseString(texto);
            if (!el.isJsonObject()) {
                return new Config(true, Map.of(), "a raiz nao e um objeto");
            }
            JsonObject o = el.getAsJsonObject();
            // "ativo" turns everything off only when it is present, primitive and reads as false.
            boolean ativo = !o.has("ativo") || !o.get("ativo").isJsonPrimitive() || o.get("ativo").getAsBoolean();
            LinkedHashMap<String, String> itens = new LinkedHashMap<>();
            if (o.has("itens") && o.get("itens").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("itens").entrySet()) {
                    // Objects, arrays and JSON null are skipped. Keys that match after trimming
                    // and lowercasing overwrite each other, and the last one wins.
                    if (e.getValue().isJsonPrimitive()) {
                        itens.put(e.getKey().trim().toLowerCase(Locale.ROOT),
                                e.getValue().getAsString());
                    }
                }
            }
            return new Config(ativo, Collections.unmodifiableMap(itens), "");
        } catch (RuntimeException e) {
            return new Config(true, Map.of(), String.valueOf(e.getMessage()));
        }
    }

    public static Config lerArquivo(Path caminho) {
        try {
            // A missing path or a path that is not a regular file means defaults with no error.
            // Only a failed read fills erro.
            if (caminho == null || !Files.isRegularFile(caminho)) {
                return Config.PADRAO;
            }
            try (Reader r = Files.newBufferedReader(caminho, StandardCharsets.UTF_8)) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                int n;
                // The loop stops on -1 at end of stream.
                while ((n = r.read(buf)) > 0) {
                    sb.append(buf, 0, n);
                }
                return ler(sb.toString());
            }
        } catch (Exception e) {
            return new Config(true, Map.of(), String.valueOf(e.getMessage()));
        }
    }

    /** Gera o JSON de exemplo da config. */
    public static String exemplo(boolean ativo, Map<String, String> itens) {
        JsonObject o = new JsonObject();
        o.addProperty("_comentario",
                "[V15-T13] Itens de cena da saga Super. Ausente = tudo novo. \"ativo\": false = tudo como a i19 (itens vanilla). \"itens\": {\"<chave>\": \"hoje\"} = so aquele como a i19. Chaves: "
                        + String.join(", ", chaves()) + ". Vale no proximo carregamento das missoes (reinicio ou recarregar do mod). O boot nunca escreve este arquivo.");
        o.addProperty("ativo", ativo);
        JsonObject im = new JsonObject();
        for (String k : chaves()) {
            // Writes every key. Keys not given get "novo", which ligado treats as new.
            im.addProperty(k, itens.getOrDefault(k, "novo"));
        }
        o.add("itens", im);
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(o) + "\n";
    }
    //endregion

    //region Regras puras
    /**
     * É a vez da peça {@code n}? Só se ela ainda não foi feita e, sem {@code livre}, todas as anteriores
     * já foram.
     */
    public static boolean vez(boolean[] feitos, int n, boolean livre) {
        // A null array, an index out of range, or a piece already done is never its turn.
        if (feitos == null || n < 0 || n >= feitos.length || feitos[n]) {
            return false;
        }
        if (livre) {
            return true;
        }
        // Order is enforced. With feitos {true,false,false}, n=2 is refused and n=1 is allowed.
        for (int i = 0; i < n; i++) {
            if (!feitos[i]) {
                return false;
            }
        }
        return true;
    }

    /** Quanto falta: o pedido (menos o já dado, se {@code desconta}) menos o que já se tem, nunca negativo. */
    public static int falta(boolean desconta, int pedido, int jaDado, int tem) {
        // A negative tem counts as 0. falta(true,7,4,2) = 3-2 = 1, and falta(false,7,4,9) = 0.
        return Math.max(0, (desconta ? pedido - jaDado : pedido) - Math.max(0, tem));
    }

    /** Pode dar? Nunca deu, ou não resta nada e já passou {@link #REDAR_MS} desde a última vez. */
    public static boolean podeDar(long ultimo, long agora, int resta) {
        // A last time of zero or less means never given.
        if (ultimo <= 0L) {
            return true;
        }
        // Needs both nothing left and 120000 ms passed. With ultimo=1000 and resta=0, agora=121000
        // is allowed.
        return resta <= 0 && agora - ultimo >= REDAR_MS;
    }

    /** Estrelas da próxima esfera, entre 1 e 7. */
    public static int estrelaDaVez(int base, int indice) {
        // A negative base counts as 0. (0,0)→1, (2,3)→6, (5,4)→10 clamped to 7.
        return Math.max(1, Math.min(7, Math.max(0, base) + indice + 1));
    }

    public static String desenhoT7(boolean novo, String desenho) {
        // A null design is treated as "cristal". Only "cristal" changes, and only when novo.
        String d = desenho == null ? DESENHO_T7_I19 : desenho;
        return novo && DESENHO_T7_I19.equals(d) ? "esfera" : d;
    }

    /** Esferas reais sempre viram a esfera da festa; o item de hoje só quando {@code novo}. */
    public static String itemT7(boolean novo, String item) {
        // A null item becomes "". Real balls map to the party ball even when novo is false.
        String id = item == null ? "" : item.trim();
        if (esferaReal(id)) {
            return ESFERA_FESTA;
        }
        return novo && ITEM_T7_I19.equals(id) ? ESFERA_FESTA : id;
    }

    /** Sobe as esferas cujo ponto está em {@link #ESFERA_SOBE}, salvo as que {@code ignora} aceita. */
    public static List<NavioEsferasRegras.Esfera> ajustarEsferas(List<NavioEsferasRegras.Esfera> esferas,
            IntFunction<String> pontoDe, Predicate<String> ignora) {
        // Keeps the size and order of the input. Spheres that are not raised are reused as-is, and
        // only y changes.
        List<NavioEsferasRegras.Esfera> out = new ArrayList<>(esferas.size());
        for (NavioEsferasRegras.Esfera esfera : esferas) {
            String ponto = pontoDe.apply(esfera.indice());
            // A null point or a point not in ESFERA_SOBE leaves the sphere unchanged.
            Double sobe = ponto == null ? null : ESFERA_SOBE.get(ponto);
            out.add(sobe != null && !ignora.test(ponto)
                    ? new NavioEsferasRegras.Esfera(esfera.indice(), esfera.estrelas(), esfera.objetivo(), esfera.x(),
                            esfera.y() + sobe, esfera.z())
                    : esfera);
        }
        return out;
    }

    /** As 7 posições da vitrine: um círculo de raio {@link #VITRINE_RAIO} no plano YZ, deslocado do centro. */
    public static double[][] vitrineBingo(double[] centro) {
        // centro needs at least 3 entries.
        double[][] pos = new double[7][];
        double x = centro[0] + VITRINE_DESLOC[0];
        double y = centro[1] + VITRINE_DESLOC[1];
        double z = centro[2] + VITRINE_DESLOC[2];
        for (int i = 0; i < 7; i++) {
            // Step is 2π/7 ≈ 0.898 rad. With CENA_BINGO, x=126.5 for all, and i=0 sits at y=33.77,
            // z=54.5.
            double ang = i * 2 * Math.PI / 7.0;
            pos[i] = new double[] { x, y + Math.cos(ang) * VITRINE_RAIO, z + Math.sin(ang) * VITRINE_RAIO };
        }
        return pos;
    }
    //endregion
}
