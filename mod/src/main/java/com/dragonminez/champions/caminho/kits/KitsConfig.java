/*
 * Holds the kits configuration as a single Valores object that is replaced whole in a volatile
 * field, so each read of the field gets one complete object. carregar reads caminho_kits.json from
 * the dragonminez config folder, or writes the defaults when the file is missing. It records
 * failures in erros instead of throwing. ler parses JSON and refills null collections with
 * defaults, while usar installs values with no file access. itemAtivo combines a system property,
 * the master switch, the per-kit switch and the per-item switch.
 */
package com.dragonminez.champions.caminho.kits;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Configuração dos kits, lida de {@code config/dragonminez/caminho_kits.json}. Se o
 * arquivo não existe, é criado com os valores padrão; se não dá para ler, segue a
 * última configuração boa e o erro fica em {@link #erros()}.
 */
public final class KitsConfig {
    /**
     * Resolved under the dragonminez config folder and also used as the prefix of error messages.
     */
    public static final String FILE = "caminho_kits.json";

    /**
     * Pretty printing keeps the written default file readable; with HTML escaping off, characters
     * such as < > & stay literal instead of becoming unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Starts with defaults, so get() and itemAtivo return usable values before carregar ever runs.
     */
    private static volatile Valores valores = new Valores();
    /**
     * Empty until a load fails; each carregar replaces it with an immutable copy, so a later good
     * reload clears the old error.
     */
    private static volatile List<String> erros = List.of();

    private KitsConfig() {}

    /** Os valores da configuração, com seus padrões. */
    public static final class Valores {
        public boolean ativo = true; // master switch: false derruba a categoria inteira
        /**
         * Kit switches keyed by path id; a path missing from this map counts as on in itemAtivo
         * through getOrDefault with true.
         */
        public Map<String, Boolean> kits = new LinkedHashMap<>(Map.of(
                "destruicao", true, "anjo", true, "kaioshin", true));
        /**
         * One entry per row of KitsRegras.ITENS, using element 2 of each row as the item id, all
         * switched on.
         */
        public Map<String, Boolean> itens = padraoItens();

        public double auraChefe = 0.10;
        public double auraFendaFauna = 0.10;
        public List<String> nbtFenda = new ArrayList<>(List.of("dmz_patrulha"));
        public List<String> tagsFenda = new ArrayList<>();

        public double hakaiAlcance = 4.0;
        public double hakaiFracao = 0.08;
        public int hakaiGolpesChefe = 3;
        public int hakaiIntervaloTicks = 6;
        public double hakaiRecarga = 45.0;
        public double hakaiKi = 0.15;
        public boolean hakaiPeloDano = true;
        /**
         * Read through KitsRegras.modoBossEvento; HakaiRegra.completarBarra acts on the BARRA and
         * TETO modes, using the two fields below for the TETO window.
         */
        public String hakaiBossEvento = "teto";
        public double hakaiBossEventoTetoPct = 10.0;
        public double hakaiBossEventoJanelaS = 45.0;
        /**
         * Entity ids the Hakai does not cut, checked through KitsRegras.imuneAoHakai.
         */
        public List<String> hakaiImunes = new ArrayList<>(List.of("dragonminez:saga_beerus",
                "dragonminez:saga_beerus_irritado", "dragonminez:saga_beerus_serio", "dragonminez:saga_whis",
                "dragonminez:master_beerus", "dragonminez:master_whis"));
        public List<String> hakaiSagas = new ArrayList<>(List.of("beerus_saga"));
        public double hakaiSagaTetoPct = 8.0;
        public double hakaiSagaJanelaS = 45.0;
        public boolean hakaiTrava = true;

        public String esferaBase = "spiritbomb";
        public double esferaFatorGigante = 1.3;
        public float esferaTamanho = 6.0f;
        public float esferaVelocidade = 0.30f;
        public int esferaRecarga = 60;
        public double esferaKi = 0.25;

        public double instintoChance = 0.15;
        public double instintoRecarga = 8.0;
        public double instintoChancePvp = 0.075;
        public double instintoRecargaPvp = 12.0;
        public double passoDistancia = 10.0;
        public double passoRecarga = 10.0;
        public double passoKi = 0.04;
        public double rebobinarLimiar = 0.20;
        public double rebobinarSegundos = 3.0;
        public double rebobinarRecarga = 300.0;
        public double julgamentoGuarda = 1.5;
        public double julgamentoAtordoa = 2.0;
        public boolean julgamentoStunReal = true;
        public double julgamentoPostura = 0.25;
        public double julgamentoRecarga = 40.0;
        public double julgamentoKi = 0.10;
        public int bencaoAliados = 4;
        public double bencaoRaio = 8.0;
        public double bencaoPorSegundo = 0.0075;
        public double bencaoFatorOperacao = 0.50;
        public double bencaoCombateSegundos = 10.0;

        public double barreiraRaio = 4.0;
        public double barreiraDuracao = 6.0;
        public double barreiraVidaFator = 3.0;
        public double barreiraRecarga = 40.0;
        public double barreiraKi = 0.20;
        public double restaurarBonus = 0.5;
        public boolean restaurarPlanetaPeloKit = true;
        public double curaCanal = 2.0;
        public double curaFracao = 0.35;
        public double curaFatorPvp = 0.5;
        public double curaAlcance = 8.0;
        public double curaRecarga = 60.0;
        public double curaKi = 0.20;
        public double janelaPvpSegundos = 10.0;
        public boolean teclaDoKit = true;
    }

    /**
     * The LinkedHashMap keeps the order of ITENS in the written file; a repeated id in ITENS
     * collapses into one entry.
     */
    static Map<String, Boolean> padraoItens() {
        Map<String, Boolean> todos = new LinkedHashMap<>();
        for (String[] e : KitsRegras.ITENS) todos.put(e[2], true);
        return todos;
    }

    public static Valores get() { return valores; }
    public static List<String> erros() { return erros; }

    /** O item está ativo? Combina a propriedade de sistema, o interruptor geral, o kit do caminho e o item. */
    public static boolean itemAtivo(String itemId) {
        // Checked on every call and overrides the file; only an explicit "false", in any letter
        // case, disables every item.
        if ("false".equalsIgnoreCase(System.getProperty("dragonminez.caminho.kits", "true"))) return false;
        Valores v = valores;
        if (!v.ativo || itemId == null) return false;
        // An item with no path from caminhoDoItem is never active.
        String caminho = KitsRegras.caminhoDoItem(itemId);
        // Example: kits {"anjo": false} turns off every item of the "anjo" path even when the
        // item's own switch is true; a JSON null value also reads as off.
        if (caminho == null || !Boolean.TRUE.equals(v.kits.getOrDefault(caminho, true))) return false;
        return Boolean.TRUE.equals(v.itens.getOrDefault(itemId, true));
    }

    public static Valores ler(String json) {
        // Gson fills only the fields present in the JSON, and absent ones keep the Valores
        // initializer defaults; empty input yields null, which the next line replaces with the
        // defaults.
        Valores v = GSON.fromJson(json, Valores.class);
        if (v == null) v = new Valores();
        if (v.kits == null) v.kits = new Valores().kits;
        // Merges file entries over the defaults: listed items take the file's value, missing items
        // stay on, and unknown ids from the file are kept.
        Map<String, Boolean> itens = padraoItens();
        if (v.itens != null) itens.putAll(v.itens); // item ausente no arquivo fica no padrão ativo
        v.itens = itens;
        // An explicit JSON null for a list would otherwise reach callers, so each collection gets
        // its default back.
        if (v.tagsFenda == null) v.tagsFenda = new ArrayList<>();
        if (v.nbtFenda == null) v.nbtFenda = new ArrayList<>(List.of("dmz_patrulha"));
        if (v.hakaiImunes == null) v.hakaiImunes = new Valores().hakaiImunes;
        if (v.hakaiSagas == null) v.hakaiSagas = new Valores().hakaiSagas;
        return v;
    }

    /** Relê do disco. Arquivo ruim não derruba nada: segue a última config boa, e o erro aparece. */
    public static synchronized void carregar() {
        List<String> erro = new ArrayList<>();
        try {
            Path dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
            Files.createDirectories(dir);
            Path arquivo = dir.resolve(FILE);
            if (Files.exists(arquivo)) {
                // valores changes only after ler returns, so a read or parse error jumps to the
                // catch with the previous configuration still in place.
                valores = ler(Files.readString(arquivo, StandardCharsets.UTF_8));
            } else {
                // Defaults are installed before the write, so if writing the new file fails they
                // stay in use and the failure is recorded.
                valores = new Valores();
                Files.writeString(arquivo, GSON.toJson(valores), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            erro.add(FILE + ": " + e.getMessage() + " (segue a última config boa; o arquivo não foi reescrito)");
            if (valores == null) valores = new Valores();
        }
        erros = List.copyOf(erro);
    }

    /** Só aplica, sem ler nem gravar. */
    static void usar(Valores novos) {
        // A null argument resets to the defaults; erros and the file on disk are left untouched.
        valores = novos == null ? new Valores() : novos;
    }
}
