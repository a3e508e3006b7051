package com.dragonminez.champions.sagasuper.npcs;

import com.dragonminez.champions.corposdivinos.MascoteKaioEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * MODELOS DE CENA — os NPCs de cena da saga Super podem usar o modelo NOVO ou
 * voltar ao modelo de HOJE, peca por peca ou id por id, conforme o arquivo
 * {@code beerus_modelos.json}. Arquivo ausente = todos com o modelo novo.
 * Um id que nao pertence a nenhuma peca nunca muda.
 */
public final class ModelosDeCena {

    /** Modelo de hoje da maioria das pecas. */
    public static final String HOJE_GENERICO = "master_toribot";
    /** Modelo de hoje do eco do Whis. */
    public static final String HOJE_ECO = "master_whis";
    /** Textura nova do eco do Whis. */
    public static final String TEXTURA_ECO = "textures/entity/master/cena_eco_whis.png";
    public static final String PREFIXO_SLUG = "cena_";

    private ModelosDeCena() {
    }

    /** Uma peca de cena: o modelo de hoje, todos os seus ids e o modelo+textura novos. */
    public record Peca(
            String nome,
            /** id interno -> {modelo, textura} novos. */
            Map<String, String[]> novoPorId,
            String modeloHoje,
            String texturaHoje,
            /** Figurante da cena. */
            boolean figurante,
            /** Eh um dos mascotes (Bubbles/Gregory). */
            boolean mascote) {
        /** Ids da peca, na ordem em que a construcao os declarou. */
        public List<String> ids() {
            return List.copyOf(novoPorId.keySet());
        }
    }

    private static final Map<String, Peca> PECAS = new LinkedHashMap<>();
    private static final Map<String, Peca> POR_ID = new LinkedHashMap<>();

    /** Uma peca com modelo de hoje generico, a partir de pares id -> modelo novo. */
    private static void generico(String nome, boolean figurante, String... idsEmParesDeModelo) {
        Map<String, String[]> novo = new LinkedHashMap<>();
        // Arguments come in id, model pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last id.
        for (int i = 0; i < idsEmParesDeModelo.length; i += 2) {
            novo.put(idsEmParesDeModelo[i], new String[]{idsEmParesDeModelo[i + 1], ""});
        }
        poe(new Peca(nome, Collections.unmodifiableMap(novo), HOJE_GENERICO, "",
                figurante, nome.equals("bubbles") || nome.equals("gregory")));
    }

    private static void poe(Peca peca) {
        PECAS.put(peca.nome(), peca);
        for (String id : peca.novoPorId().keySet()) {
            // An id repeated in a later peca replaces the earlier entry in POR_ID, so ids must
            // stay unique across pecas.
            POR_ID.put(id, peca);
        }
    }

    // Registro das pecas conhecidas e dos modelos novos de cada id.
    static {
        generico("ampulheta", false,
                "ampulheta_1", "cena_ampulheta",
                "ampulheta_2", "cena_ampulheta",
                "ampulheta_3", "cena_ampulheta",
                "ampulheta_quarto", "cena_ampulheta");
        generico("templo_beerus", false, "templo_beerus", "cena_templo_beerus");

        // O eco do Whis: a unica peca cujo modelo novo leva textura.
        Map<String, String[]> eco = new LinkedHashMap<>();
        // Ids eco_whis_1 to eco_whis_5, all with the same model and texture.
        for (int i = 1; i <= 5; i++) {
            eco.put("eco_whis_" + i, new String[]{HOJE_ECO, TEXTURA_ECO});
        }
        // Today's texture is "", matching the ficha before the eco texture is added.
        poe(new Peca("eco_whis", Collections.unmodifiableMap(eco), HOJE_ECO, "", true, false));

        generico("marco_serpente", false,
                "marco_serpente_1", "cena_marco_serpente_1",
                "marco_serpente_2", "cena_marco_serpente_2",
                "marco_serpente_3", "cena_marco_serpente_3");

        generico("bubbles", true, "bubbles", "cena_bubbles");
        generico("gregory", true, "gregory", "cena_gregory");
        generico("penetra_pilaf", true, "penetra_1", "cena_penetra_pilaf");
        generico("penetra_mai", true, "penetra_2", "cena_penetra_mai");
        generico("penetra_shu", true, "penetra_3", "cena_penetra_shu");

        generico("memoria", false,
                "memoria_1", "cena_memoria_1",
                "memoria_2", "cena_memoria_2",
                "memoria_3", "cena_memoria_3");
        generico("circulo_ritual", false, "circulo_ritual", "cena_circulo_ritual");
        generico("pilar", false,
                "pilar_universos", "cena_pilar_universos",
                "pilar_destruidores", "cena_pilar_destruidores",
                "pilar_anjos", "cena_pilar_anjos");

        generico("reator_divino", false, "reator_divino", "cena_reator_divino");
        generico("casulo_gero", false, "casulo_gero", "cena_casulo_gero");
        generico("arvore_raiz", false, "arvore_raiz", "cena_arvore_raiz");
        generico("anciao_demonio", true, "anciao_demonio", "cena_anciao_demonio");
    }

    /** Todas as pecas conhecidas, na ordem do registro. */
    public static Map<String, Peca> pecas() {
        return Collections.unmodifiableMap(PECAS);
    }

    /** A peca de um id de cena, ou {@code null} — qualquer outro id NUNCA muda. */
    public static Peca pecaDoId(String id) {
        // Lookup uses the normalizar form of the id; ids not registered give null.
        return id == null ? null : POR_ID.get(NpcsSagaTabela.normalizar(id));
    }

    // =================================================================== config

    /** Raiz do beerus_modelos.json. */
    public static final class Config {
        /**
         * Gson writes this field with the rest when json() renders a config; ler never reads it
         * back.
         */
        public String _comentario = "[V15-T8] Modelos de cena da saga Super. Arquivo AUSENTE = todos os modelos novos. "
                + "ativo:false = todos voltam ao de hoje. pecas: {\"<peca ou id do NPC>\": \"hoje\"} volta so aquele "
                + "(\"generico\" = \"hoje\"; \"novo\" no id vence a peca). Pecas: ampulheta, templo_beerus, eco_whis, "
                + "marco_serpente, bubbles, gregory, penetra_pilaf, penetra_mai, penetra_shu, memoria, circulo_ritual, "
                + "pilar, reator_divino, casulo_gero, arvore_raiz, anciao_demonio. "
                + "/dmzsaga npcs recarregar aplica na hora.";
        public boolean ativo = true;
        /** Chave de peca OU id de NPC -> "novo" | "hoje". Vazio = todos novos. */
        public Map<String, String> pecas = new LinkedHashMap<>();
    }

    // =================================================================== estado

    private static volatile Path ARQUIVO;
    private static volatile Config ATUAL;
    private static volatile long LIDO_EM = Long.MIN_VALUE;
    private static volatile boolean FIXA = false;
    private static volatile String ULTIMO_ERRO = "";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public static void usarArquivo(Path caminho) {
        ARQUIVO = caminho;
        ATUAL = null;
        // Drops a config fixed by definir and the last mtime, so the next get() reads from the new
        // path.
        FIXA = false;
        LIDO_EM = Long.MIN_VALUE;
    }

    static Path arquivo() {
        Path local = ARQUIVO;
        if (local != null) {
            return local;
        }
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("missoes").resolve("beerus_modelos.json");
    }

    /** A config vigente. Faz hot-reload pelo mtime do arquivo. */
    public static Config get() {
        Config atual = ATUAL;
        // A config fixed by definir stays in force until definir(null) or usarArquivo; the file is
        // not looked at meanwhile.
        if (FIXA && atual != null) {
            return atual;
        }
        try {
            Path arquivo = arquivo();
            // An absent file maps to Long.MIN_VALUE + 1, the same mark carregar stores for it, so
            // a missing file is checked but not reloaded on every call. Long.MIN_VALUE itself
            // means never read and always forces a reload.
            long mtime = Files.isRegularFile(arquivo) ? Files.getLastModifiedTime(arquivo).toMillis() : Long.MIN_VALUE + 1;
            // Any change of mtime reloads, earlier or later, not only a newer one.
            if (atual == null || mtime != LIDO_EM) {
                carregar();
                atual = ATUAL;
            }
        } catch (Throwable ignorado) {
            // Sem acesso ao arquivo: fica a config padrao (todos os modelos novos).
            if (atual == null) {
                atual = new Config();
                ATUAL = atual;
            }
        }
        return atual;
    }

    /** Le o arquivo e aplica. Devolve "" no sucesso ou o erro. Arquivo AUSENTE eh a config padrao (tudo novo). */
    public static synchronized String carregar() {
        // Reading the file always ends a config fixed by definir.
        FIXA = false;
        try {
            Path arquivo = arquivo();
            if (!Files.isRegularFile(arquivo)) {
                ATUAL = new Config();
                LIDO_EM = Long.MIN_VALUE + 1;
                ULTIMO_ERRO = "";
                return "";
            }
            long mtime = Files.getLastModifiedTime(arquivo).toMillis();
            try (Reader reader = Files.newBufferedReader(arquivo, StandardCharsets.UTF_8)) {
                JsonElement raiz = JsonParser.parseReader(reader);
                if (!raiz.isJsonObject()) {
                    throw new IllegalArgumentException("o arquivo nao e um objeto JSON");
                }
                ATUAL = ler(raiz.getAsJsonObject());
                LIDO_EM = mtime;
                ULTIMO_ERRO = "";
                return "";
            }
        } catch (Throwable erro) {
            // On a bad file the last config read stays in force; only when there is none yet does
            // the default apply.
            if (ATUAL == null) {
                ATUAL = new Config();
            }
            // Memoriza o mtime que falhou: o arquivo ruim so eh relido quando for editado de novo.
            try {
                LIDO_EM = Files.getLastModifiedTime(arquivo()).toMillis();
            } catch (Throwable ignorado2) {
                LIDO_EM = Long.MIN_VALUE + 1;
            }
            // An error without a message comes back as the text "null", still not empty, so
            // callers still see a failure.
            ULTIMO_ERRO = String.valueOf(erro.getMessage());
            return ULTIMO_ERRO;
        }
    }

    /** O ultimo erro de carregar(), ou "" se nao houve. */
    public static String ultimoErro() {
        return ULTIMO_ERRO;
    }

    /** Parse. Chaves e valores primitivos de "pecas" entram aparados e em minusculas. */
    static Config ler(JsonObject raiz) {
        Config config = new Config();
        if (raiz.has("ativo") && raiz.get("ativo").isJsonPrimitive()) {
            // A primitive that is not a boolean counts as true only when its text is "true",
            // ignoring case; "1" or "sim" switch everything off.
            config.ativo = raiz.get("ativo").getAsBoolean();
        }
        JsonObject pecas = raiz.has("pecas") && raiz.get("pecas").isJsonObject() ? raiz.getAsJsonObject("pecas") : null;
        if (pecas != null) {
            for (Map.Entry<String, JsonElement> entrada : pecas.entrySet()) {
                // Objects, arrays and JSON null are skipped as if the key were absent.
                if (entrada.getValue().isJsonPrimitive()) {
                    // Lookups use normalizar(npcId) and peca names, so a key only takes effect
                    // when it matches one of those forms.
                    config.pecas.put(entrada.getKey().trim().toLowerCase(Locale.ROOT),
                            entrada.getValue().getAsString().trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return config;
    }

    /** Fixa uma config como a vigente, sem hot-reload; {@code null} volta ao arquivo. */
    public static void definir(Config config) {
        ATUAL = config;
        FIXA = config != null;
        // Long.MIN_VALUE never equals a real mtime or the absent-file mark, so after definir(null)
        // the next get() reads the file.
        LIDO_EM = Long.MIN_VALUE;
    }

    /** O json da config. */
    public static String json(Config config) {
        return GSON.toJson(config);
    }

    // =================================================================== decidir

    private static Boolean valor(String bruto) {
        if (bruto == null) {
            return null;
        }
        if (bruto.equals("novo")) {
            return Boolean.TRUE;
        }
        if (bruto.equals("hoje") || bruto.equals("generico")) {
            return Boolean.FALSE;
        }
        // Any other text counts as unset, so the peca value or the default decides.
        return null;
    }

    /** Vale o modelo NOVO pra este id? id que nao eh de cena: {@code false} (nada muda). */
    public static boolean ligado(String npcId) {
        return ligado(get(), npcId);
    }

    /** Pura: a config passada manda. */
    static boolean ligado(Config config, String npcId) {
        Peca peca = pecaDoId(npcId);
        // ativo false beats every value in pecas; an id outside the pecas is false either way.
        if (peca == null || config == null || !config.ativo) {
            return false;
        }
        // O valor do id vence o da peca.
        Boolean porId = valor(config.pecas.get(NpcsSagaTabela.normalizar(npcId)));
        if (porId != null) {
            return porId;
        }
        Boolean porPeca = valor(config.pecas.get(peca.nome()));
        // No usable value for the id or the peca means the new model.
        return porPeca == null || porPeca;
    }

    /** O Bubbles (ou o Gregory, {@code bubbles:false}) com o modelo novo agora? */
    public static boolean mascoteNova(boolean bubbles) {
        return ligado(bubbles ? "bubbles" : "gregory");
    }

    /**
     * O modelo e a textura para {@code npcId}. So mexe quando a ficha traz o modelo
     * de hoje ou o modelo novo da peca; qualquer outra ficha volta como veio.
     */
    public static String[] resolver(String npcId, String modeloFicha, String texturaFicha) {
        return resolver(get(), npcId, modeloFicha, texturaFicha);
    }

    static String[] resolver(Config config, String npcId, String modeloFicha, String texturaFicha) {
        // A null model or texture is handled as "", and a null that passes through comes back as
        // "".
        String modelo = modeloFicha == null ? "" : modeloFicha;
        String textura = texturaFicha == null ? "" : texturaFicha;
        Peca peca = pecaDoId(npcId);
        if (peca == null) {
            return new String[]{modelo, textura};
        }
        // Never null: pecaDoId found the peca through this same normalized key, and POR_ID only
        // holds keys taken from its peca's novoPorId.
        String[] novo = peca.novoPorId().get(NpcsSagaTabela.normalizar(npcId));
        boolean ehModeloDeHoje = modelo.equals(peca.modeloHoje()) && textura.equals(peca.texturaHoje());
        boolean ehModeloNovo = modelo.equals(novo[0]) && textura.equals(novo[1]);
        // Only a ficha already in one of the two states is switched, so the call can be repeated
        // and undone; a ficha with any other model or texture comes back as it was.
        if (!ehModeloDeHoje && !ehModeloNovo) {
            return new String[]{modelo, textura};
        }
        // For eco_whis both states share master_whis and only the texture differs: {"master_whis",
        // ""} becomes {"master_whis", TEXTURA_ECO} when on, and goes back when off.
        return ligado(config, npcId)
                ? new String[]{novo[0], novo[1]}
                : new String[]{peca.modeloHoje(), peca.texturaHoje()};
    }

    // =================================================================== resumo

    /** Quantos NPCs de cena entram com modelo novo e quais mascotes voltam ao de hoje. */
    public static String resumo() {
        Config config = get();
        int totalNpcs = 0;
        int comNovo = 0;
        for (Peca peca : PECAS.values()) {
            for (String id : peca.novoPorId().keySet()) {
                // With the current registry totalNpcs ends at 29.
                totalNpcs++;
                if (ligado(config, id)) {
                    comNovo++;
                }
            }
        }
        return "beerus_modelos.json: " + (config.ativo ? "ativo" : "DESLIGADO (todos como hoje)")
                + ", " + comNovo + " de " + totalNpcs + " NPCs de cena com modelo novo"
                + (ligado(config, "bubbles") ? "" : "; Bubbles como hoje")
                + (ligado(config, "gregory") ? "" : "; Gregory como hoje");
    }

    // =================================================================== no mundo

    /** Reaplica a config vigente nas entidades ja vivas. */
    public static final class Mundo {

        private Mundo() {
        }

        /**
         * Reconcilia UM NPC com a config vigente: NPCs de missao trocam modelo e
         * textura; os mascotes trocam o modelo novo/de hoje.
         * @return true se mexeu em algo.
         */
        public static boolean reaplicar(Entity entity) {
            try {
                if (entity instanceof QuestNPCEntity npc) {
                    String[] alvo = resolver(npc.getNpcId(), npc.getNpcModel(), npc.getNpcTexture());
                    boolean mudou = false;
                    // Setters run only on a real difference, so a sweep after no config change
                    // touches nothing; a null model on the entity resolves to "" and gets written.
                    if (!alvo[0].equals(npc.getNpcModel())) {
                        npc.setNpcModel(alvo[0]);
                        mudou = true;
                    }
                    if (!alvo[1].equals(npc.getNpcTexture())) {
                        npc.setNpcTexture(alvo[1]);
                        mudou = true;
                    }
                    return mudou;
                }
                if (entity instanceof MascoteKaioEntity mascote) {
                    boolean novo = mascoteNova(mascote.bubbles());
                    if (mascote.modeloNovo() == novo) {
                        return false;
                    }
                    mascote.setModeloNovo(novo);
                    return true;
                }
            } catch (Throwable erro) {
                LogUtils.getLogger().warn("[T8-CENA] nao reapliquei o modelo de cena: {}", erro.toString());
            }
            return false;
        }

        /** Varre todas as entidades de todos os mundos; devolve quantas mudaram. */
        public static int reaplicarNoMundo(MinecraftServer server) {
            int mudados = 0;
            if (server == null) {
                return 0;
            }
            for (ServerLevel level : server.m_129785_()) {
                for (Entity entity : level.m_8583_()) {
                    // Only entities that reaplicar actually changed are counted.
                    if (entity != null && reaplicar(entity)) {
                        mudados++;
                    }
                }
            }
            return mudados;
        }
    }
}
