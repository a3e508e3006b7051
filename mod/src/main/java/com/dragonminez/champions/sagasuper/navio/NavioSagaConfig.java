package com.dragonminez.champions.sagasuper.navio;

import com.dragonminez.champions.cosmos.TerraDosJogadores;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Config editável da saga do navio ({@code config/dragonminez/missoes/navio_saga.json}),
 * relida sozinha quando o arquivo muda.
 *
 * <p>A âncora vem desta config ({@code ancora}) ou, sem ela, do lugar-terra da s1 quando a s1
 * está em {@code modo=navio_princesa_bulma}. Sem âncora, {@link #resolver} devolve null.
 */
public final class NavioSagaConfig {

    /** Texto explicativo gravado no JSON. */
    public String _comentario = "[V15-T7] O navio Princesa Bulma nas missoes. Sem ancora (nem a do "
            + "lugar terra da s1 no modo navio_princesa_bulma) = nada muda. ativo:false = tudo "
            + "desligado. Gravado SO por /dmzsaga navio instalar; relido sozinho ao mudar; "
            + "/dmzsaga navio conferir.";

    /** Desligado = {@link #resolver} não devolve âncora nenhuma. */
    public boolean ativo = true;

    /**
     * Âncora gravada: [X, Y, Z] do canto mínimo da colagem (Y = 44 com o mar em 62).
     * null = procura a âncora no lugar-terra da s1.
     */
    public double[] ancora = null;

    /** Dimensão do navio; vazio = a da s1 ou, sem ela, a do servidor. */
    public String dimensao = "";

    /**
     * Sem âncora gravada, ancora pelo lugar-terra da s1 quando ela está em
     * {@code modo=navio_princesa_bulma} (âncora = a da s1 menos o chefe).
     */
    public boolean usarAncoraDaS1 = true;

    /** Overrides de marcadores por nome ([dx, dy, dz] ou [dx, dy, dz, yaw]). */
    public Map<String, double[]> pontos = new LinkedHashMap<>();

    public Esferas esferas = new Esferas();
    public Chegada chegada = new Chegada();
    public Npcs npcs = new Npcs();
    public Shenlong shenlong = new Shenlong();
    public Palcos palcos = new Palcos();

    /** Quem instalou a âncora. */
    public String instaladoPor = "";
    /** Quando a âncora foi instalada. */
    public long instaladoEm = 0;

    public static final class Esferas {
        public boolean ativo = true;
        /** Missão das esferas. */
        public String missao = "beerus_saga:21";
        /** true = a missão conta só as esferas achadas. */
        public boolean contarSoAsAchadas = true;
        /** Dar o item ao achar a esfera. */
        public boolean darItem = true;
        public String item = "minecraft:amethyst_shard";
        /** Efeito da coleta: "cristal" ou "esfera". */
        public String desenho = "cristal";
        /** Distância para a esfera ser coletada (blocos). */
        public double raioColeta = 2.0;
        /** Até onde a esfera é vista (blocos). */
        public int raioVer = 96;
        public boolean guiar = true;
        public Rede rede = new Rede();
        public List<Esfera> lista = NavioSagaConfig.padraoLista();
    }

    public static final class Rede {
        public boolean ativa = true;
        public double raio = 8.0;
        /** Espera em segundos. */
        public int esperaS = 60;
    }

    public static final class Esfera {
        public String marcador;
        /** 1 a 7. */
        public int estrelas;
        /** 0 a 31. */
        public int objetivo;

        public Esfera() {
        }

        public Esfera(String marcador, int estrelas, int objetivo) {
            this.marcador = marcador;
            this.estrelas = estrelas;
            this.objetivo = objetivo;
        }
    }

    public static final class Chegada {
        public boolean ativo = true;
        /**
         * Wrapped in ArrayList so the list can be edited in place; List.of alone cannot be
         * changed.
         */
        public List<String> missoes = new ArrayList<>(List.of("beerus_saga:16"));
        /** Marcador da chegada ao navio. */
        public String marcador = "chegada";
        /** Tolerância do "já estou no navio" (blocos). */
        public double raioNavio = 40.0;
    }

    public static final class Npcs {
        public boolean guiar = true;
        public List<String> missoes = new ArrayList<>(List.of(
                "beerus_saga:16", "beerus_saga:17", "beerus_saga:19", "beerus_saga:20",
                "beerus_saga:23", "beerus_saga:29", "beerus_saga:30", "beerus_saga:31",
                "beerus_saga:43", "beerus_s3_presente_da_videl", "beerus_s6_o_pudim_perfeito",
                "beerus_rito_saiyan", "beerus_saga:1", "beerus_saga:42", "beerus_rito_human",
                "beerus_rito_android", "beerus_rito_bioandroid"
        ));
    }

    public static final class Shenlong {
        public boolean ativo = true;
        public List<String> missoes = new ArrayList<>(List.of("beerus_saga:26"));
        /** Marcador do Shenlong no navio. */
        public String marcador = "shenlong";
    }

    public static final class Palcos {
        public boolean ativo = true;
        public List<String> lutas = new ArrayList<>(List.of("beerus_ira_b24"));
        /** Distância máxima do centro (blocos). */
        public double raioMax = 160.0;
    }

    /**
     * A fresh list on each call, so instances never share elements. The four ship spheres use
     * objective 0 and the three sea spheres use objective 1.
     */
    public static List<Esfera> padraoLista() {
        List<Esfera> l = new ArrayList<>();
        l.add(new Esfera("esfera.navio.1", 1, 0));
        l.add(new Esfera("esfera.navio.2", 2, 0));
        l.add(new Esfera("esfera.navio.3", 3, 0));
        l.add(new Esfera("esfera.navio.4", 4, 0));
        l.add(new Esfera("mar.esfera.1", 5, 1));
        l.add(new Esfera("mar.esfera.2", 6, 1));
        l.add(new Esfera("mar.esfera.3", 7, 1));
        return l;
    }

    /**
     * A âncora efetiva: dimensão + origem.
     * {@code fonte}: "config" (âncora gravada) ou "s1" (lugar-terra da s1 em modo navio).
     */
    public record Ancora(String dimensao, double x, double y, double z, String fonte) {
        public double[] vetor() {
            return new double[]{x, y, z};
        }

        /** A posição de um marcador nesta âncora (null se o ponto é null). */
        public double[] ponto(NavioMarcadores.Ponto ponto) {
            return ponto == null ? null : ponto.somar(vetor());
        }
    }

    /** O que a âncora precisa do lugar-terra da s1. */
    public record LugarS1(String dimensao, double[] ancora, String modo) {
    }

    /**
     * A âncora efetiva: a gravada, senão a da s1 em modo navio; null se desligado ou sem
     * coordenada válida.
     */
    public Ancora resolver(LugarS1 s1) {
        if (!ativo) return null;
        // Âncora gravada: tem prioridade; coordenada inválida = sem âncora.
        if (ancora != null) {
            // An invalid stored anchor gives no anchor at all; it never falls back to the s1 one.
            if (ancora.length != 3 || !NavioMarcadores.finitos(ancora)
                    || ancora[1] < -64 || ancora[1] > 320) return null;
            // Dimension precedence is this config (trimmed), then s1, then the server's. The s1
            // value is used as is, without trimming.
            String d = !blank(dimensao) ? dimensao.trim()
                    : s1 != null && !blank(s1.dimensao()) ? s1.dimensao() : TerraDosJogadores.idNoServidor();
            return new Ancora(d, ancora[0], ancora[1], ancora[2], "config");
        }
        // Lugar-terra da s1 em modo navio: a âncora do navio é a da s1 menos o chefe.
        if (usarAncoraDaS1 && s1 != null && "navio_princesa_bulma".equals(s1.modo())
                && s1.ancora() != null && s1.ancora().length == 3 && NavioMarcadores.finitos(s1.ancora())) {
            NavioMarcadores.Ponto chefe = NavioMarcadores.CHEFE;
            String d = !blank(dimensao) ? dimensao.trim()
                    : !blank(s1.dimensao()) ? s1.dimensao() : TerraDosJogadores.idNoServidor();
            // Example: s1 anchor (100, 50, 200) with CHEFE at (10, 6, 20) gives a ship anchor of
            // (90, 44, 180).
            return new Ancora(d, s1.ancora()[0] - chefe.x(),
                    s1.ancora()[1] - chefe.y(), s1.ancora()[2] - chefe.z(), "s1");
        }
        return null;
    }

    /** O ponto efetivo de um marcador (override ou padrão). */
    public NavioMarcadores.Ponto ponto(String nome) {
        return NavioMarcadores.ponto(nome, pontos);
    }

    /** Problemas da config para exibir (vazio = limpa). */
    public List<String> problemas() {
        List<String> out = new ArrayList<>();
        // Only one anchor message is produced. Bad length or non-finite values come first, then
        // out-of-world Y, and a Y other than 44 is only a warning.
        if (ancora != null && (ancora.length != 3 || !NavioMarcadores.finitos(ancora))) {
            out.add("ancora: precisa de 3 numeros [X, Y, Z] (o canto minimo da colagem)");
        } else if (ancora != null && (ancora[1] < -64 || ancora[1] > 320)) {
            out.add("ancora: Y fora do mundo (" + ancora[1] + "); com o mar em 62 o Y e 44");
        } else if (ancora != null && Math.abs(ancora[1] - 44.0) > 0.01) {
            out.add("aviso: ancora Y = " + ancora[1]
                    + " (o navio foi feito para Y 44: linha d'agua em 62)");
        }
        if (!blank(dimensao) && !dimensao.contains(":")) {
            out.add("dimensao: use o id completo (ex.: minecraft:overworld, minecraft:survival_smp)");
        }
        for (Map.Entry<String, double[]> e : pontos.entrySet()) {
            double[] v = e.getValue();
            if (v == null || v.length < 3 || !NavioMarcadores.finitos(v)) {
                out.add("pontos." + e.getKey() + ": precisa de [x, y, z] ou [x, y, z, yaw]");
                continue;
            }
            // A key missing from the defaults is only a warning, since it has no effect.
            if (NavioMarcadores.padrao().get(e.getKey()) == null) {
                out.add("aviso: pontos." + e.getKey() + " nao e um ponto que a saga usa (fica sem efeito)");
            }
        }
        Esferas e = esferas;
        if (e.lista.isEmpty()) out.add("esferas.lista: vazia (a missao das Esferas volta a contar a mochila)");
        Set<Integer> vistas = new HashSet<>();
        for (int i = 0; i < e.lista.size(); i++) {
            Esfera s = e.lista.get(i);
            if (ponto(s.marcador) == null) out.add("esferas.lista[" + i + "]: marcador desconhecido '" + s.marcador + "'");
            if (s.estrelas < 1 || s.estrelas > 7) out.add("esferas.lista[" + i + "]: estrelas de 1 a 7");
            else if (!vistas.add(s.estrelas)) out.add("aviso: esferas.lista[" + i + "]: estrelas " + s.estrelas + " repetida");
            if (s.objetivo < 0 || s.objetivo > 31) out.add("esferas.lista[" + i + "]: objetivo de 0 a 31");
        }
        // Up to 31 entries are allowed, and objetivo must be 0..31.
        if (e.lista.size() > 31) out.add("esferas.lista: no maximo 31 esferas");
        if (!e.contarSoAsAchadas && !e.darItem) {
            out.add("esferas: contarSoAsAchadas e darItem desligados: achar nao conta (a missao so anda pela mochila)");
        }
        // The item id is checked only when darItem is on.
        if (e.darItem && (blank(e.item) || !e.item.contains(":"))) {
            out.add("esferas.item: use o id completo (ex.: minecraft:amethyst_shard)");
        }
        if (!"cristal".equals(e.desenho) && !"esfera".equals(e.desenho)) {
            out.add("esferas.desenho: \"cristal\" ou \"esfera\"");
        }
        // Marker checks are skipped for disabled sections.
        if (chegada.ativo && ponto(chegada.marcador) == null) out.add("chegada.marcador: desconhecido '" + chegada.marcador + "'");
        if (shenlong.ativo && ponto(shenlong.marcador) == null) out.add("shenlong.marcador: desconhecido '" + shenlong.marcador + "'");
        return out;
    }

    /**
     * Endurece o JSON lido: objetos nulos viram padrão, textos nulos viram "", listas nulas
     * viram vazias e números fora da faixa são presos nos limites.
     */
    static NavioSagaConfig normalizar(NavioSagaConfig c) {
        if (c == null) c = new NavioSagaConfig();
        if (c.dimensao == null) c.dimensao = "";
        if (c.pontos == null) c.pontos = new LinkedHashMap<>();
        // Null values are kept here and reported by problemas() instead.
        c.pontos.entrySet().removeIf(en -> en.getKey() == null); // chave null não serve
        if (c.esferas == null) c.esferas = new Esferas();
        Esferas e = c.esferas;
        if (e.missao == null) e.missao = "";
        if (e.item == null) e.item = "";
        // Trimmed and lower-cased, so " Cristal" passes the check in problemas().
        e.desenho = e.desenho == null
                ? "cristal" : e.desenho.trim().toLowerCase(Locale.ROOT);
        if (e.rede == null) e.rede = new Rede();
        if (e.lista == null) e.lista = padraoLista();
        // Entries with a blank marker are dropped silently, so problemas() never reports them.
        e.lista.removeIf(s -> s == null || blank(s.marcador));
        e.raioColeta = prende(e.raioColeta, 0.5, 8.0, 2.0);
        // An int is always finite, so only the clamp applies here, and the cast back is within
        // range.
        e.raioVer = (int) prende(e.raioVer, 16.0, 256.0, 96.0);
        e.rede.raio = prende(e.rede.raio, 2.0, 32.0, 8.0);
        e.rede.esperaS = (int) prende(e.rede.esperaS, 5.0, 3600.0, 60.0);
        if (c.chegada == null) c.chegada = new Chegada();
        if (c.chegada.missoes == null) c.chegada.missoes = new ArrayList<>();
        if (c.chegada.marcador == null) c.chegada.marcador = "chegada";
        c.chegada.raioNavio = prende(c.chegada.raioNavio, 0.0, 512.0, 40.0);
        if (c.npcs == null) c.npcs = new Npcs();
        if (c.npcs.missoes == null) c.npcs.missoes = new ArrayList<>();
        if (c.shenlong == null) c.shenlong = new Shenlong();
        if (c.shenlong.missoes == null) c.shenlong.missoes = new ArrayList<>();
        if (c.shenlong.marcador == null) c.shenlong.marcador = "shenlong";
        if (c.palcos == null) c.palcos = new Palcos();
        if (c.palcos.lutas == null) c.palcos.lutas = new ArrayList<>();
        c.palcos.raioMax = prende(c.palcos.raioMax, 0.0, 4096.0, 160.0);
        if (c.instaladoPor == null) c.instaladoPor = "";
        return c;
    }

    /** Prende um valor na faixa; NaN/infinito viram o padrão. */
    private static double prende(double valor, double min, double max, double padrao) {
        // The finite check must come first: Math.max and Math.min would pass NaN through.
        return !Double.isFinite(valor) ? padrao : Math.max(min, Math.min(max, valor));
    }

    static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * HTML escaping is off so characters such as '=' and '<' are written literally in the file.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Volatile because get() reads this state without taking the lock.
     */
    private static volatile NavioSagaConfig atual;
    private static volatile Path arquivo;
    private static volatile long dataVista = Long.MIN_VALUE;
    private static volatile long conferidoEm = 0L;
    private static volatile String ultimoErro = "";
    /** Sobe a cada carregar/gravar/definir. */
    private static volatile int versao = 0;

    /** Troca o arquivo usado e força a releitura. */
    public static void usarArquivo(Path alvo) {
        arquivo = alvo;
        // Clearing atual makes the next get() load from the new path right away.
        atual = null;
        dataVista = Long.MIN_VALUE;
    }

    static Path arquivo() {
        Path a = arquivo;
        return a != null ? a
                : FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("missoes").resolve("navio_saga.json");
    }

    /** A config vigente; confere a data do arquivo a cada 2s e relê se mudou. */
    public static NavioSagaConfig get() {
        NavioSagaConfig cfg = atual;
        long agora = System.currentTimeMillis();
        // Not synchronized, so two threads may both reload; carregar() itself is synchronized.
        if (cfg == null || agora - conferidoEm > 2_000L) {
            conferidoEm = agora;
            long vista = data();
            // dataVista starts at Long.MIN_VALUE and data() returns -1 or -2 instead of a time, so
            // a first check, an appearing or vanishing file, or a read error all count as a
            // change.
            if (cfg == null || vista != dataVista) {
                carregar(); // atualiza atual + dataVista
                cfg = atual;
            }
        }
        return cfg;
    }

    public static int versao() {
        return versao;
    }

    public static String ultimoErro() {
        return ultimoErro;
    }

    private static long data() {
        try {
            Path a = arquivo();
            return Files.isRegularFile(a) ? Files.getLastModifiedTime(a).toMillis() : -1L;
        } catch (Throwable t) {
            return -2L;
        }
    }

    /** Lê o arquivo (ou usa o padrão se ele não existe); quebrado = mantém a anterior e guarda o erro. */
    public static synchronized String carregar() {
        // dataVista is stamped before reading, so a broken file is not reread every 2s. Only a new
        // change to the file triggers another attempt.
        dataVista = data();
        try {
            Path a = arquivo();
            if (!Files.isRegularFile(a)) {
                // A missing file means defaults in memory only; nothing is written.
                atual = new NavioSagaConfig();
                versao++;
                ultimoErro = "";
                return "";
            }
            try (Reader r = Files.newBufferedReader(a, StandardCharsets.UTF_8)) {
                // An empty file makes Gson return null, which normalizar turns into the defaults.
                atual = normalizar(GSON.fromJson(r, NavioSagaConfig.class));
                versao++;
                ultimoErro = "";
                return "";
            }
        } catch (Throwable t) {
            // A failed read keeps the previous config; defaults are used only when none was loaded
            // yet. String.valueOf turns a null exception message into "null".
            if (atual == null) {
                atual = new NavioSagaConfig();
                versao++;
            }
            ultimoErro = String.valueOf(t.getMessage());
            return ultimoErro;
        }
    }

    /** Grava (backup .antes, escrita via .tmp) e já aplica em memória. */
    public static synchronized void gravar(NavioSagaConfig cfg) throws IOException {
        Path a = arquivo();
        Files.createDirectories(a.getParent());
        // Only one backup is kept; each save overwrites the previous .antes.
        if (Files.isRegularFile(a)) {
            Files.copy(a, a.resolveSibling(a.getFileName() + ".antes"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        Path tmp = a.resolveSibling(a.getFileName() + ".tmp");
        try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            GSON.toJson(cfg, w);
            w.write("\n");
        }
        // The target is replaced only after the whole JSON is in the .tmp file, so a failed write
        // leaves the old file in place.
        Files.move(tmp, a, StandardCopyOption.REPLACE_EXISTING);
        // Disk gets cfg as given, while memory gets a normalized JSON copy, so later changes to
        // cfg by the caller do not reach atual.
        atual = normalizar(copia(cfg));
        // Stamping after the write keeps get() from rereading our own save.
        dataVista = data();
        versao++;
    }

    /** Cópia profunda via JSON. */
    public static NavioSagaConfig copia(NavioSagaConfig cfg) {
        // Round-trips through JSON, so the result shares no objects with cfg.
        return normalizar(GSON.fromJson(GSON.toJson(cfg), NavioSagaConfig.class));
    }

    /** O arquivo de exemplo completo: a classe padrão serializada. */
    public static String exemplo() {
        // Gson skips null fields by default, so the example has no "ancora" key.
        return GSON.toJson(new NavioSagaConfig()) + "\n";
    }

    /** Aplica uma config só em memória, sem tocar no disco; null volta a ler o arquivo. */
    public static synchronized void definir(NavioSagaConfig cfg) {
        atual = cfg == null ? null : normalizar(cfg);
        // The large stamp keeps agora minus conferidoEm negative, so get() stops checking the file
        // and keeps this in-memory config. A null cfg resets the stamp to 0 and clears atual, so
        // the next get() reads the file.
        conferidoEm = cfg == null ? 0L : Long.MAX_VALUE / 2;
        versao++;
    }

    /** Lê de um texto JSON com a mesma normalização do arquivo. */
    public static NavioSagaConfig ler(String json) {
        // A null or empty string yields the defaults; malformed JSON throws from Gson.
        return normalizar(GSON.fromJson(json, NavioSagaConfig.class));
    }
}
