/*
 * Builds the 52 default missions of the Beerus saga as Gson objects and writes each one as a JSON
 * file into a "saga_beerus" folder, but only when the saga config is active. passos() lists every
 * mission in saga order as a Passo, which holds metadata, objective objects and optional
 * mission-level reserves; the steps are built with the p/com/paralelo helpers and the
 * interesse/corpo/mecanica/arena reserve helpers. definitions() links each mission's prerequisite
 * to the step before it and turns every Passo into a file body through quest() and metaJson().
 * createDefaultQuestFiles() loads the config first, hands each file to QuestUpgrader, and gathers
 * the files that already existed and still differ into one warning. Missions 30 and 32 change
 * shape with BeerusSagaConfig.motorFAtivo(), and missions 31 and 51 read values from the config,
 * so the output follows whatever config is loaded when the call is made.
 */
package com.dragonminez.common.quest;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.quest.beerus.BeerusSagaConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Definicoes padrao da saga de Beerus (52 missoes), gravadas como arquivos JSON na pasta "saga_beerus" quando a saga
 * esta ativa. Cada missao leva em "_v15" os metadados da frente H e, quando houver, as reservas das novidades.
 */
final class BeerusSagaDefaults {
    /**
     * Saga id written into the prerequisite of every mission after the first. Mission N therefore
     * requires this same saga to be completed up to the previous step's id.
     */
    static final String SAGA = "beerus_saga";
    /**
     * Value written into each mission's "category" field. It holds the same text as PASTA, but the
     * two constants are used for different things.
     */
    static final String CATEGORIA = "saga_beerus";
    /**
     * Subfolder, resolved against the path given to createDefaultQuestFiles, that receives the
     * generated files.
     */
    static final String PASTA = "saga_beerus";
    /** Saga que precisa estar concluida (ate a missao ANTERIOR_ULTIMA) para abrir a primeira missao. */
    static final String ANTERIOR = "gt_saga";
    /**
     * Used together with ANTERIOR only in the first step's prerequisite. With these values,
     * mission 1 opens once gt_saga is done up to mission 46.
     */
    static final int ANTERIOR_ULTIMA = 46;
    /**
     * Matches the number of steps passos() adds: ids 1 to 52, one entry each, with the
     * config-dependent branches of 30 and 32 adding one step apiece. Nothing in this class checks
     * that the two agree.
     */
    static final int TOTAL = 52;

    /**
     * Only static members, so the private constructor keeps the class from being instantiated.
     */
    private BeerusSagaDefaults() {
    }

    /**
     * Per-mission metadata that metaJson copies into the "_v15" block. novidades is a
     * comma-separated list and may be empty, and cen supplies both the scenario's enum name and
     * its nota text. The id also drives the file name, the lang keys, the TP reward and the
     * post-divine check.
     */
    record Meta(int id, String slug, int ato, String tipo, String vitrine, String novidades,
                String objetivo, String reserva, BeerusCenarios cen) {
    }

    /**
     * One mission as passos() describes it. paralelo becomes "parallel_objectives" and objetivos
     * become the "objectives" array in the given order. The members of each object in
     * reservasMissao are copied to the top level of the quest.
     */
    private record Passo(Meta meta, boolean paralelo, JsonObject[] objetivos, JsonObject[] reservasMissao) {
    }

    /**
     * Avisa quais arquivos ja existentes diferem do que este jar gera; eles nao sao reescritos.
     */
    static void avisarDiferentes(Path pasta, List<String> diferentes) {
        // Returns without logging when the list is null or empty, so callers can pass it
        // unconditionally.
        if (diferentes == null || diferentes.isEmpty()) return;
        // Logs a single warning that lists every differing file along with the folder. The text
        // tells server owners to delete those files with the server stopped, so the next run
        // writes the current defaults.
        LogUtil.warn(Env.COMMON, "[V15-T14] {} arquivo(s) em {} diferem do que este jar gera e NAO foram reescritos "
                        + "(gerados por um jar antigo ou editados a mao): {}. Para usar os desta versao: com o servidor parado, apague esses "
                        + "arquivos (o progresso dos jogadores nao fica neles).",
                diferentes.size(), pasta, diferentes);
    }

    /** Gera (ou atualiza) os arquivos padrao da saga; nao faz nada se a saga estiver desativada. */
    static void createDefaultQuestFiles(Path path) {
        // The config is loaded before the active check and before definitions() runs, because
        // passos() reads motorFAtivo(), portao.skillForma and numeros.vidaSerio from it.
        BeerusSagaConfig.carregar();
        // When the saga is inactive, no folder is created and no existing file is touched.
        if (!BeerusSagaConfig.get().ativa) return;
        Path pasta = path.resolve(PASTA);
        try {
            // createDirectories also succeeds when the folder already exists, so repeated runs are
            // fine.
            Files.createDirectories(pasta);
            List<String> diferentes = new ArrayList<>();
            for (Map.Entry<String, JsonObject> entrada : definitions().entrySet()) {
                Path arquivo = pasta.resolve(entrada.getKey());
                // Existence is recorded before the upgrader runs, so a file written fresh in this
                // pass is never reported as differing. Only files that were already present and
                // still differ after upgradeOrWrite end up in the list.
                boolean existia = Files.exists(arquivo);
                // The upgrader receives the parent of the given path, not the saga folder, along
                // with the target file and the generated body.
                QuestUpgrader.upgradeOrWrite(path.getParent(), arquivo, entrada.getValue());
                if (existia && QuestUpgrader.difereDoPadrao(arquivo, entrada.getValue())) {
                    diferentes.add(entrada.getKey());
                }
            }
            avisarDiferentes(pasta, diferentes);
        } catch (IOException e) {
            LogUtil.error(Env.COMMON, "Failed to create Beerus saga defaults", e);
        }
    }

    /**
     * Builds a map from file name to quest body in saga order. Prerequisites are chained by list
     * position, not by id: step 0 needs ANTERIOR up to ANTERIOR_ULTIMA, and every other step needs
     * SAGA up to the previous step's id. For example, mission 14 needs beerus_saga done up to 13.
     * The LinkedHashMap keeps insertion order, so files are handled from 01 to 52; two steps with
     * the same id and slug would collapse into a single entry.
     */
    static Map<String, JsonObject> definitions() {
        Map<String, JsonObject> arquivos = new LinkedHashMap<>();
        List<Passo> passos = passos();
        for (int i = 0; i < passos.size(); i++) {
            Passo passo = passos.get(i);
            Meta m = passo.meta();
            JsonObject prerequisitos = i == 0
                    ? BeerusObjetivos.grupo("AND", BeerusObjetivos.condSaga(ANTERIOR, ANTERIOR_ULTIMA))
                    : BeerusObjetivos.grupo("AND", BeerusObjetivos.condSaga(SAGA, passos.get(i - 1).meta().id()));
            // The zero-padded id keeps file names sorted in saga order. Id 1 with slug
            // o_cajado_do_anjo becomes "01_o_cajado_do_anjo.json", and id 52 becomes
            // "52_doze_universos.json".
            arquivos.put(String.format("%02d_%s.json", m.id(), m.slug()), quest(passo, prerequisitos));
        }
        return arquivos;
    }

    /** Metadados de todas as missoes, na ordem da saga. */
    static List<Meta> metas() {
        // Rebuilds the whole step list just to read its metadata. It therefore depends on the
        // loaded config in the same way as definitions(), and it allocates every objective object
        // along the way.
        List<Meta> saida = new ArrayList<>();
        for (Passo passo : passos()) saida.add(passo.meta());
        return saida;
    }

    /**
     * Assembles one quest body in this order: fixed flags, localization keys derived from the id,
     * the given prerequisites, the optional location requirement, the objectives, a single TP
     * reward, the "_v15" metadata, and finally the mission-level reserves.
     */
    private static JsonObject quest(Passo passo, JsonObject prerequisitos) {
        Meta m = passo.meta();
        JsonObject quest = new JsonObject();
        quest.addProperty("id", m.id());
        // Lang keys come from the id alone, never the slug. Mission 14 gets
        // "dmz.quest.beerus14.name" and "dmz.quest.beerus14.desc".
        quest.addProperty("title", "dmz.quest.beerus" + m.id() + ".name");
        quest.addProperty("description", "dmz.quest.beerus" + m.id() + ".desc");
        quest.addProperty("type", "SAGA");
        quest.addProperty("category", CATEGORIA);
        quest.addProperty("parallel_objectives", passo.paralelo());
        quest.addProperty("party_scaling", true);
        quest.addProperty("secret", false);
        quest.addProperty("claim_mode", "TREE_OR_NPC");
        quest.add("quest_giver", JsonNull.INSTANCE);
        quest.add("turn_in", JsonNull.INSTANCE);
        quest.add("prerequisites", prerequisitos);
        JsonObject lugar = BeerusObjetivos.lugar(m.cen());
        // When lugar returns null, the "requirements" key is left out entirely rather than written
        // as JSON null.
        if (lugar != null) quest.add("requirements", lugar);

        JsonArray objetivos = new JsonArray();
        // Decided once per mission from its id. When true, every objective of that mission is
        // copied and then stepped by BeerusNumeros.degrau.
        boolean posDivina = BeerusNumeros.posDivina(m.id());
        for (JsonObject objetivo : passo.objetivos()) {
            if (posDivina) {
                // pos-divina: ajusta o degrau numa copia, sem mutar o objetivo original
                objetivo = objetivo.deepCopy();
                BeerusNumeros.degrau(objetivo);
            }
            // Objectives keep the order in which they were passed to p(...).
            objetivos.add(objetivo);
        }
        quest.add("objectives", objetivos);

        JsonArray recompensas = new JsonArray();
        // The reward list always holds exactly one TP entry, whose amount BeerusNumeros derives
        // from the mission id.
        recompensas.add(BeerusObjetivos.recTp(BeerusNumeros.tp(m.id())));
        quest.add("rewards", recompensas);

        // The metadata is added before the reserves are copied. A mission-level reserve with the
        // key "_v15" would therefore replace it, because JsonObject.add overwrites an existing
        // member of the same name.
        quest.add("_v15", metaJson(m));
        for (JsonObject reservas : passo.reservasMissao()) {
            // Every member of every reserve object is copied to the top level as it is. A later
            // reserve overwrites an earlier key with the same name, and the element objects are
            // shared, not copied.
            for (Map.Entry<String, JsonElement> entrada : reservas.entrySet()) {
                quest.add(entrada.getKey(), entrada.getValue());
            }
        }
        return quest;
    }

    /**
     * Flattens a Meta into the "_v15" block, with "frente" always set to "H". The remaining fields
     * map one to one, except novidades, which turns into an array.
     */
    static JsonObject metaJson(Meta m) {
        JsonObject metaJson = new JsonObject();
        metaJson.addProperty("frente", "H");
        metaJson.addProperty("ato", m.ato());
        metaJson.addProperty("tipo", m.tipo());
        metaJson.addProperty("vitrine", m.vitrine());
        JsonArray novidades = new JsonArray();
        // The empty check matters because "".split(",") returns one empty string, which would
        // produce [""]; with the check, an empty novidades gives []. For example, "N1,N10,N2"
        // becomes ["N1","N10","N2"], and spaces around each item are trimmed.
        if (!m.novidades().isEmpty()) {
            for (String n : m.novidades().split(",")) novidades.add(n.trim());
        }
        metaJson.add("novidades", novidades);
        metaJson.addProperty("objetivo_cinza", m.objetivo());
        metaJson.addProperty("reserva", m.reserva());
        // Stores both the enum constant name, such as KAIO, and that scenario's nota field, so
        // both are readable in the file.
        metaJson.addProperty("cenario", m.cen().name());
        metaJson.addProperty("cenario_hoje", m.cen().nota);
        return metaJson;
    }

    /**
     * Builds a mission-level reserve by having reservar fill a fresh object. com(...) later
     * spreads its members into the quest's top level.
     */
    private static JsonObject res(String feature, String texto) {
        return BeerusObjetivos.reservar(new JsonObject(), feature, texto);
    }

    /**
     * Same as above, but it also passes a config text. Every config text in this class is written
     * with single quotes.
     */
    private static JsonObject res(String feature, String texto, String yaml) {
        return BeerusObjetivos.reservar(new JsonObject(), feature, texto, yaml);
    }

    /**
     * The argument order differs from Meta's: cen comes before objetivo and reserva here. Every
     * step starts out sequential with no mission-level reserves, and paralelo and com replace
     * those two parts.
     */
    private static Passo p(int id, String slug, int ato, String tipo, String vitrine,
                           String novidades, BeerusCenarios cen, String objetivo, String reserva, JsonObject... objetivos) {
        return new Passo(new Meta(id, slug, ato, tipo, vitrine, novidades, objetivo, reserva, cen), false, objetivos, new JsonObject[0]);
    }

    /** Mesma missao, com os objetivos podendo ser feitos em qualquer ordem. */
    private static Passo paralelo(Passo passo) {
        // Keeps the meta, objectives and reserves and only turns the parallel flag on, so it can
        // wrap either a p(...) or a com(...) result.
        return new Passo(passo.meta(), true, passo.objetivos(), passo.reservasMissao());
    }

    /** Mesma missao, com reservas gravadas no nivel da missao. */
    private static Passo com(Passo passo, JsonObject... reservas) {
        // Replaces the step's reserves instead of appending to them, so any reserves already on
        // the passed step are dropped. Every call in passos() wraps a fresh p(...), which has
        // none.
        return new Passo(passo.meta(), passo.paralelo(), passo.objetivos(), reservas);
    }

    // ===== helpers N1/N2/N8/N10 =====

    /** N1: reserva a barra de Interesse no objetivo de luta. */
    private static JsonObject interesse(JsonObject objetivoLuta) {
        // Attaches the N1 reserve to the given fight objective and returns reservar's result.
        // Callers often nest it inside corpo(...), so one objective carries both the N1 and N10
        // reserves.
        return BeerusObjetivos.reservar(objetivoLuta, "n1_interesse",
                "A barra de vida vira barra de Interesse (enche com jogo bom); o fim do chefe e uma cena com ele de pe",
                "{\"bossfight\":{\"medidor\":{\"tipo\":\"interesse\",\"inicio\":0.10,\"travas\":[0.5],"
                        + "\"fim\":\"cena\"}},\"secao\":\"5.1\"}");
    }

    /** N10: reserva o corpo de combate proprio do personagem no lugar do corpo provisorio. */
    private static JsonObject corpo(JsonObject objetivoLuta, String quem) {
        // The character name only goes into the readable text. No config text is passed for this
        // reserve.
        return BeerusObjetivos.reservar(objetivoLuta, "n10_corpo",
                "Corpo de combate proprio de " + quem + " no lugar do corpo provisorio");
    }

    /** N8: reserva a mecanica especifica da luta (mira_cai, rebobinar, hakai ou sono) e grava qual foi. */
    private static JsonObject mecanica(JsonObject objetivoLuta, String nome, String leitura) {
        // Chooses the config text by name. Any name other than mira_cai, rebobinar or hakai falls
        // to the default branch, which holds only a note; mission 48's "sono" takes that path.
        String cfg = switch (nome) {
            case "mira_cai" -> "{'bossfight':{'medidor':{'tipo':'tempo','segundos':90},'mecanicas':{'miraCai':"
                    + "{'fases':[2],'intervaloS':[6,9],'duracaoS':1.6,'avisoS':0.7}}},'secao':'5.4'}";
            case "rebobinar" -> "{'bossfight':{'medidor':{'tipo':'toques','alvo':3},'mecanicas':{'rebobinar':"
                    + "{'vezes':1,'segundos':3,'aoToque':2,'golpe':'p2_rewind'}}},'secao':'5.1 e 5.4'}";
            case "hakai" -> "{'bossfight':{'mecanicas':{'hakai':{'fases':[3],'zonas':3,'raio':4.0,'intervaloS':9,"
                    + "'avisoS':1.5,'duracaoS':5,'painelOffS':4}}},'secao':'5.4'}";
            default -> // sono
                    "{'nota':'o CONTRATO v1 nao especifica a barra de Sono (variante de N8): pedir a F','secao':'5.1'}";
        };
        JsonObject o = BeerusObjetivos.reservar(objetivoLuta, "n8_mecanica", leitura, cfg);
        // Relies on reservar leaving a "_n8_mecanica" object on the result. If it were missing,
        // getAsJsonObject would return null and addProperty would throw. The chosen name is stored
        // as "qual".
        o.getAsJsonObject("_n8_mecanica").addProperty("qual", nome);
        return o;
    }

    /**
     * N2: reserva a arena da luta (modelo, entradas, vagas e tempos) no nivel da missao.
     */
    private static JsonObject arena(String id, String leitura) {
        // The model id is spliced into the config text, and every arena shares the same entry
        // prefix, reconnect, wait, exit and 4-slot values. The result is a mission-level object,
        // so it is only ever passed through com(...) and never attached to an objective.
        JsonObject o = res("n2_arena", leitura,
                "{'bossfight':{'arena':{'modelo':'" + id + "','entradas':'entrada.a.','chefe':'chefe',"
                        + "'reconexaoS':90,'semVaga':'mundo','esperaMaxS':45,'saidaS':6,'vagas':4}},'secao':'5.2'}");
        // Stores the model id again as a plain "modelo" member, next to the copy inside the config
        // text, and depends on reservar having created "_n2_arena" in the same way mecanica
        // depends on "_n8_mecanica".
        o.getAsJsonObject("_n2_arena").addProperty("modelo", id);
        return o;
    }

    /**
     * Lists the steps in saga order, and definitions() uses that order for prerequisites, so
     * moving an entry changes which mission unlocks which. The last numeric argument to spar,
     * waves and kill never decreases along the list, from -0.09 at mission 3 to 1.0 at mission 51.
     * Each call builds fresh JSON objects.
     */
    private static List<Passo> passos() {
        List<Passo> a = new ArrayList<>();

        // -----------------------------------------------------------------------------------------
        // ATO 1 (1-8)
        // -----------------------------------------------------------------------------------------

        a.add(com(p(1, "o_cajado_do_anjo", 1, "Historia", "", "N5", BeerusCenarios.TERRA,
                        "Falar com Whis (cartao de abertura vem do lang).", "N5: a fala por raca vira texto unico",
                        BeerusObjetivos.talk("whis")),
                res("n5_texto_raca", "A fala de Whis muda uma linha por raca",
                        "{'sufixo':'.raca.<raca>','chaves':['missoes.beerus.1.fala.1']," +
                                "'nota':'a chave base e obrigatoria (e a reserva)','secao':'3'}")));

        // Mission 2 has a dimension objective first, followed by four TALK_TO props: the temple
        // and three hourglasses.
        a.add(p(2, "o_planeta_do_destruidor", 1, "Exploracao", "", "", BeerusCenarios.SEM,
                "Chegar ao espaco, falar com o templo e com 3 ampulhetas (NPCs-prop).",
                "STRUCTURE do templo vira TALK_TO num NPC-prop; INTERACT repetido vira TALK_TO em props distintos (motor: INTERACT do mesmo tipo cascateia)",
                BeerusObjetivos.dimension("dragonminez:space"),
                BeerusObjetivos.talk("templo_beerus"), BeerusObjetivos.talk("ampulheta_1"),
                BeerusObjetivos.talk("ampulheta_2"), BeerusObjetivos.talk("ampulheta_3")));

        // Mission 3 is a single waves objective carrying the lowest value in the saga, -0.09.
        a.add(p(3, "nao_acorde_o_gato", 1, "Luta comum", "", "", BeerusCenarios.ESPACO,
                "3 ondas de pesadelos (capangas no lugar).",
                "pesadelos = saibaman como corpo de onda (modelo e bom-ter)",
                BeerusObjetivos.waves("dragonminez:saga_saibaman1", 3, 4, -0.09)));

        // Mission 4 nests its reserves from the inside out: the spar objective, then the N1
        // reserve, then the N10 reserve, all on the same object. It uses 0.0 and plain BEERUS.
        a.add(p(4, "trinta_e_nove_anos_de_sono", 1, "Chefe", "", "N1,N10", BeerusCenarios.ESPACO,
                "Lutar (SPAR) com o Beerus provisorio ate ele conceder.",
                "N1: barra de vida comum no lugar do Interesse; N10: corpo provisorio",
                corpo(interesse(BeerusObjetivos.spar(BeerusObjetivos.BEERUS, 0.0)), "Beerus")));

        a.add(com(p(5, "o_peixe_oraculo", 1, "Historia", "", "N5", BeerusCenarios.ESPACO,
                        "Falar com o Peixe Oraculo (NPC-prop) e entregar peixe cozido.",
                        "N5: profecia unica; modelo do Peixe e da frente L",
                        BeerusObjetivos.talk("peixe_oraculo"),
                        BeerusObjetivos.deliver("minecraft:cooked_cod", 1, "peixe_oraculo")),
                res("n5_texto_raca", "A profecia muda uma linha por raca",
                        "{'sufixo':'.raca.<raca>','chaves':['missoes.beerus.5.fala.2']," +
                                "'nota':'a chave base e obrigatoria (e a reserva)','secao':'3'}")));

        // Mission 6 has three item objectives followed by the delivery of one cooked beef to
        // "beerus", the same item the first objective asks for.
        a.add(p(6, "o_banquete", 1, "Exploracao", "", "", BeerusCenarios.PLANETA_BANQUETE,
                "Juntar 3 ingredientes (carne, pao, peixe) e entregar o prato a Beerus.",
                "ingredientes da fauna local = comida vanilla",
                BeerusObjetivos.item("minecraft:cooked_beef", 3), BeerusObjetivos.item("minecraft:bread", 3),
                BeerusObjetivos.item("minecraft:cooked_cod", 3),
                BeerusObjetivos.deliver("minecraft:cooked_beef", 1, "beerus")));

        a.add(p(7, "meio_planeta", 1, "Set piece + luta comum", "", "", BeerusCenarios.PLANETA_BANQUETE,
                "Sobreviver a ondas de destrocos e falar com Whis.",
                "cena de Beerus apagando o planeta nao existe: so a luta; COORDS vira TALK_TO Whis",
                BeerusObjetivos.waves("dragonminez:saga_saibaman1", 2, 5, 0.02), BeerusObjetivos.talk("whis")));

        // Mission 8 has five distinct prop talks before a closing waves objective.
        a.add(p(8, "o_que_nao_se_sente", 1, "Treino", "", "", BeerusCenarios.ESPACO,
                "Achar 5 ecos de Whis (NPCs-prop) e sobreviver a ondas de esquiva.",
                "Abre Sentir 1 (frente R); os ecos sao props",
                BeerusObjetivos.talk("eco_whis_1"), BeerusObjetivos.talk("eco_whis_2"),
                BeerusObjetivos.talk("eco_whis_3"), BeerusObjetivos.talk("eco_whis_4"),
                BeerusObjetivos.talk("eco_whis_5"),
                BeerusObjetivos.waves("dragonminez:saga_saibaman1", 2, 4, 0.04)));

        // -----------------------------------------------------------------------------------------
        // ATO 2 (9-15)
        // -----------------------------------------------------------------------------------------

        a.add(p(9, "o_aviso_do_velho_kaioshin", 2, "Historia", "", "", BeerusCenarios.SAGRADO,
                "Falar com o Velho Kaioshin e com Shin.", "Shin e um NPC colocado pela equipe (modelo saga_shin)",
                BeerusObjetivos.talk("oldkai"), BeerusObjetivos.talk("shin")));

        // Mission 10 enters the otherworld dimension, then talks to three distinct path markers.
        a.add(p(10, "o_caminho_da_serpente", 2, "Exploracao", "", "", BeerusCenarios.KAIO,
                "Chegar ao Outro Mundo e passar por 3 marcos do caminho (NPCs-prop).",
                "COORDS vira TALK_TO em props (sem coordenada fixa)",
                BeerusObjetivos.dimension("dragonminez:otherworld"),
                BeerusObjetivos.talk("marco_serpente_1"), BeerusObjetivos.talk("marco_serpente_2"),
                BeerusObjetivos.talk("marco_serpente_3")));

        // Mission 11 ends with two mascote objectives, each pairing an entity id with a prop id.
        a.add(p(11, "dez_vezes_mais_pesado", 2, "Treino", "", "", BeerusCenarios.KAIO,
                "Falar com o Kaio e pegar Bubbles e Gregory (NPCs-prop).",
                "Abre Sustentar 1 (R); gravidade 10x nao existe aqui",
                BeerusObjetivos.talk("kingkai"), BeerusObjetivos.mascote("dragonminez:bubbles", "bubbles"),
                BeerusObjetivos.mascote("dragonminez:gregory", "gregory")));

        // Mission 12 is a single spar against a fixed entity id, with no reserves attached.
        a.add(p(12, "o_aluno_atrasado", 2, "Chefe", "", "", BeerusCenarios.KAIO,
                "Lutar (SPAR) com Goku SSJ3 no Outro Mundo.",
                "base -> SSJ3 vira so SSJ3 (sem transformacao no meio)",
                BeerusObjetivos.spar("dragonminez:saga_goku_end_ssj3", 0.08)));

        // Mission 13 only reserves the choice at mission level. Its objectives stay two fixed
        // talks, and the reserve's entry "13" points to objective 0, the kingkai talk.
        a.add(com(p(13, "a_visita", 2, "Historia", "", "N4", BeerusCenarios.KAIO,
                        "Falar com o Kaio e com Beerus (dialogo fixo).",
                        "N4: escolha em missoes/escolhas/beerus_saga.json (frente F); sem a F ou com a chave desligada: dialogo fixo",
                        BeerusObjetivos.talk("kingkai"), BeerusObjetivos.talk("beerus")),
                res("n4_escolha", "Dizer a verdade ou despistar; muda falas e da um Feito",
                        "{'arquivo':'assets/dragonminez/missoes/escolhas/beerus_saga.json'," +
                                "'entrada':{'13':{'objetivo':0,'npcId':'kingkai',"
                                + "'pergunta':'missoes.beerus.13.escolha'," +
                                "'opcoes':[{'id':'verdade','texto':'missoes.beerus.13.escolha.verdade'," +
                                "'resposta':'missoes.beerus.13.resposta.verdade','feito':'beerus_13_verdade'}," +
                                "{'id':'despistar','texto':'missoes.beerus.13.escolha.despistar'," +
                                "'resposta':'missoes.beerus.13.resposta.despistar','feito':'beerus_13_despistar'}]}}," +
                                "'textos':'frente N','secao':'4'}")));

        // 14 = vitrine V1, com arena reservada
        a.add(com(p(14, "dois_golpes", 2, "VITRINE", "V1", "N1,N10,N2", BeerusCenarios.KAIO,
                        "Lutar (SPAR) com o Beerus provisorio no Outro Mundo aberto.",
                        "N1 barra de vida comum; N2 luta no mundo aberto (rota C da conferencia 2); N10 corpo provisorio",
                        corpo(interesse(BeerusObjetivos.spar(BeerusObjetivos.BEERUS, 0.12)), "Beerus")),
                arena("planeta_kaio", "Arena do planetinha do Kaio (gravidade 10x)")));

        // Mission 15 has a Kaio talk followed by a return to the overworld through the
        // "minecraft:survival_smp" dimension objective.
        a.add(p(15, "nao_lute_agrade", 2, "Historia", "", "", BeerusCenarios.KAIO,
                "Falar com o Kaio e voltar a Terra.", "Abre Sentir 2 (R)",
                BeerusObjetivos.talk("kingkai"), BeerusObjetivos.dimension("minecraft:survival_smp")));

        // -----------------------------------------------------------------------------------------
        // ATO 3 (16-25)
        // -----------------------------------------------------------------------------------------

        a.add(paralelo(p(16, "convite_de_aniversario", 3, "Exploracao", "", "", BeerusCenarios.NAVIO,
                "Falar com 6 convidados, em qualquer ordem.",
                "navio = mundo aberto da Terra; Abre Conter 1 (R)",
                BeerusObjetivos.talk("bulma"), BeerusObjetivos.talk("vegeta"), BeerusObjetivos.talk("gohan"),
                BeerusObjetivos.talk("piccolo"), BeerusObjetivos.talk("krillin"), BeerusObjetivos.talk("roshi"))));

        // Mission 17 has three distinct prop talks and no combat.
        a.add(p(17, "penetras", 3, "Exploracao", "", "", BeerusCenarios.NAVIO,
                "Achar 3 penetras (NPCs-prop).", "modelos de Pilaf/Mai/Shu criancas sao bom-ter: props",
                BeerusObjetivos.talk("penetra_1"), BeerusObjetivos.talk("penetra_2"), BeerusObjetivos.talk("penetra_3")));

        // Mission 18 has four kill objectives, each with a count of 1 and the same value 0.15,
        // listed in the order its description names them.
        a.add(p(18, "a_maquina_de_pilaf", 3, "Chefe", "", "", BeerusCenarios.NAVIO,
                "Derrotar os 3 robos de Pilaf e depois o robo fundido.", "modelos dos robos ja existem",
                BeerusObjetivos.kill("dragonminez:saga_pilaf_robot", 1, 0.15),
                BeerusObjetivos.kill("dragonminez:saga_shu_robot", 1, 0.15),
                BeerusObjetivos.kill("dragonminez:saga_mai_robot", 1, 0.15),
                BeerusObjetivos.kill("dragonminez:saga_pilaf_robot_fused", 1, 0.15)));

        // Mission 19 delivers three pumpkin pies to "beerus", then has a Vegeta talk.
        a.add(p(19, "o_principe_anfitriao", 3, "Historia", "", "", BeerusCenarios.NAVIO,
                "Entregar 3 pratos (torta de abobora) a Beerus e falar com Vegeta.",
                "pratos = torta vanilla; a danca do Vegeta nao existe; Abre Conter 2 (R)",
                BeerusObjetivos.deliver("minecraft:pumpkin_pie", 3, "beerus"), BeerusObjetivos.talk("vegeta")));

        a.add(p(20, "bingo", 3, "Set piece", "", "", BeerusCenarios.NAVIO,
                "Falar com Bulma e pegar a cartela (papel).", "cartela = papel vanilla",
                BeerusObjetivos.talk("bulma"), BeerusObjetivos.item("minecraft:paper", 1)));

        // Mission 21 has two objectives that name the same item, with counts 4 and 7.
        a.add(p(21, "esferas_ao_mar", 3, "Exploracao", "", "", BeerusCenarios.NAVIO,
                "Recuperar 7 esferas (4 + 3), como cristais.",
                "esferas de missao = fragmento de ametista (item da frente L); nao usa as Esferas reais",
                BeerusObjetivos.item("minecraft:amethyst_shard", 4), BeerusObjetivos.item("minecraft:amethyst_shard", 7)));

        // Mission 22 is a single spar against Gotenks SSJ3 at 0.20, with no reserves.
        a.add(p(22, "goten_e_trunks_querem_brincar", 3, "Chefe", "", "", BeerusCenarios.NUVENS,
                "Lutar (SPAR) com Gotenks SSJ3.",
                "fantasmas kamikaze nao existem; Abre Sustentar 2 (R)",
                BeerusObjetivos.spar("dragonminez:saga_gotenks_ssj3", 0.20)));

        // Mission 23 has an item objective for one cake and a talk with "boo".
        a.add(p(23, "o_pudim", 3, "Set piece", "", "", BeerusCenarios.NAVIO,
                "Achar um bolo (no lugar do pudim) e falar com Boo.",
                "pudim = bolo vanilla (item da frente L); a birra nao tem cena",
                BeerusObjetivos.item("minecraft:cake", 1), BeerusObjetivos.talk("boo")));

        // Mission 24 switches to BEERUS_IRRITADO, which the Beerus fights from here to 41 also
        // use. It carries both objective reserves and a mission-level arena.
        a.add(com(p(24, "a_ira_do_destruidor", 3, "VITRINE", "V2", "N1,N2,N10", BeerusCenarios.NAVIO,
                        "Lutar (SPAR) com o Beerus provisorio; os amigos nao caem por roteiro.",
                        "N1 barra de vida comum; N2 mundo aberto; N10 corpo provisorio",
                        corpo(interesse(BeerusObjetivos.spar(BeerusObjetivos.BEERUS_IRRITADO, 0.25)), "Beerus")),
                arena("navio_princesa_bulma", "Conves do navio e o ceu acima dele")));

        // Mission 25 has no arena reserve, so it is a plain p(...) without com.
        a.add(p(25, "minha_bulma", 3, "VITRINE", "V3", "N1,N10", BeerusCenarios.NAVIO,
                "Lutar (SPAR) com o Beerus provisorio (Vegeta nao luta ao lado).",
                "N1 barra de vida comum; N10 corpo provisorio; a Furia liberada na fase e do motor da vitrine; Abre Conter 3 (R)",
                corpo(interesse(BeerusObjetivos.spar(BeerusObjetivos.BEERUS_IRRITADO, 0.28)), "Beerus")));

        // -----------------------------------------------------------------------------------------
        // ATO 4 (26-33)
        // -----------------------------------------------------------------------------------------

        a.add(p(26, "shenlong_tem_medo", 4, "Set piece", "", "", BeerusCenarios.NAVIO,
                "Invocar Shenlong com as Esferas da Terra.", "a cena do medo do dragao nao existe",
                BeerusObjetivos.summon("shenron", "earth")));

        // Mission 27 enters the planet_surface dimension, then talks to three memory props.
        a.add(p(27, "a_lenda_de_yamoshi", 4, "Exploracao", "", "", BeerusCenarios.VISAO,
                "Entrar num planeta e passar por 3 memorias (NPCs-prop).",
                "visao do Planeta Vegeta antigo = planeta gerado; Abre Sentir 3 (R)",
                BeerusObjetivos.dimension("dragonminez:planet_surface"),
                BeerusObjetivos.talk("memoria_1"), BeerusObjetivos.talk("memoria_2"), BeerusObjetivos.talk("memoria_3")));

        // Mission 28 wraps its spar in corpo and then in mecanica, with no interesse, so the
        // objective carries the N10 and N8 reserves, while N2 comes from the arena.
        a.add(com(p(28, "o_primeiro_deus", 4, "VITRINE", "V4", "N2,N8", BeerusCenarios.VISAO,
                        "Lutar (SPAR) com o Yamoshi provisorio (a mira nao cai).",
                        "N8: sem a mira que cai; N2: mundo aberto; corpo provisorio de Yamoshi (frente L); Abre Sustentar 3 (R)",
                        mecanica(corpo(
                                        BeerusObjetivos.spar(BeerusObjetivos.YAMOSHI, 0.32), "Yamoshi"), "mira_cai",
                                "A mira do jogador cai de tempos em tempos (ki divino nao se sente); a barra do chefe e tempo")),
                arena("visao_planeta_vegeta", "Planicie vermelha de duas luas, estilo mural")));

        // Mission 29 uses paralelo over six distinct talks.
        a.add(paralelo(p(29, "cinco_coracoes", 4, "Historia", "", "", BeerusCenarios.NAVIO,
                "Falar com Goku, Vegeta, Gohan, Goten, Trunks e Videl (qualquer ordem).",
                "Dende nao e necessario",
                BeerusObjetivos.talk("goku"), BeerusObjetivos.talk("vegeta"), BeerusObjetivos.talk("gohan"),
                BeerusObjetivos.talk("goten"), BeerusObjetivos.talk("trunks"), BeerusObjetivos.talk("videl"))));

        // Mission 30 has two forms with the same id and slug, and therefore the same file name.
        // With the F engine active it gets a real channel objective. Otherwise it gets a TALK_TO
        // that carries the n6 reserve, whose substitute uses the same 20 seconds, radius 4 and npc
        // id as the channel call.
        if (BeerusSagaConfig.motorFAtivo()) {
            a.add(p(30, "o_ritual", 4, "Set piece", "", "N6", BeerusCenarios.NAVIO,
                    "Falar com Goku e canalizar o ki no circulo do ritual (NPC-prop) por 20 s.",
                    "N6 ATIVO (CHANNEL, frente F); sem a F: TALK_TO no circulo; a luz que vaza e cena (nao existe)",
                    BeerusObjetivos.talk("goku"), BeerusObjetivos.channel(20, 4, "circulo_ritual")));
        } else {
            // circulo is built separately so the n6 reserve can be attached to it before it is
            // passed to p(...) as the second objective.
            JsonObject circulo = BeerusObjetivos.talk("circulo_ritual");
            BeerusObjetivos.reservar(circulo, "n6_canalizar",
                    "Segurar a carga de ki no circulo (objetivo canalizar); hoje basta falar com o circulo",
                    "{'objetivo_substituto':{'type':'CHANNEL','seconds':20,'radius':4," +
                            "'npcId':'circulo_ritual','requireCharge':true,'interruptOnHit':true," +
                            "'decay':1.0,'fallback':'complete'},'secao':'1'}");
            a.add(p(30, "o_ritual", 4, "Set piece", "", "N6", BeerusCenarios.NAVIO,
                    "Falar com Goku e com o circulo do ritual (NPC-prop).",
                    "N6: TALK_TO no lugar de canalizar; a luz que vaza e cena (nao existe)",
                    BeerusObjetivos.talk("goku"), circulo));
        }

        // The gate skill id comes from config portao.skillForma, with a count of 1. It sits
        // between the Whis talk and the final interact in mission 31.
        JsonObject portao = BeerusObjetivos.skill(BeerusSagaConfig.get().portao.skillForma, 1);
        BeerusObjetivos.reservar(portao, "n11_sintonia", "O PORTAO: so a skill da Sintonia concedida pelo Rito de Ascensao "
                        + "completa; a forma e da frente A, a Sintonia e da frente R");
        // Mission 31 is the only step whose tipo is "Historia (PORTAO)". Its three objectives are
        // a talk, the gate skill and an interact with master_beerus.
        a.add(p(31, "o_outro_deus", 4, "Historia (PORTAO)", "", "N11", BeerusCenarios.NAVIO,
                "Falar com Whis, conquistar a forma divina da raca (skill da Sintonia) e acordar Beerus.",
                "N11: sem R, a skill vem do Rito (secundaria) ou da chave beerus_saga.json portao.modo; sequencial; por jogador",
                BeerusObjetivos.talk("whis"), portao, BeerusObjetivos.interact("dragonminez:master_beerus")));

        // The kill objective is built once and used by whichever branch runs. Only the inactive
        // branch adds the n7 reserve to it.
        JsonObject saibaman = BeerusObjetivos.kill("dragonminez:saga_saibaman1", 4, 0.34);
        // Mission 32 keeps the same id and slug in both branches. When active it has kill plus
        // useGift(2); otherwise it has kill alone, with the reserve describing the missing
        // objective.
        if (BeerusSagaConfig.motorFAtivo()) {
            a.add(p(32, "deus_recem_nascido", 4, "Treino", "", "N7", BeerusCenarios.OCEANO,
                    "Derrotar 4 bonecos de sombra (capangas) e usar o Dom da raca 2 vezes.",
                    "N7 ATIVO (USE_GIFT, frente F; conclui sozinho ate a A registrar o Dom); sem a F: so KILL",
                    saibaman, BeerusObjetivos.useGift(2)));
        } else {
            BeerusObjetivos.reservar(saibaman, "n7_usar_dom",
                    "Objetivo 'use o Dom' (o painel valendo); hoje so KILL",
                    "{'objetivo_adicional':{'type':'USE_GIFT','count':2,'gift':'','inFight':true," +
                            "'fallback':'complete'},'depois_de':'KILL','secao':'1'}");
            a.add(p(32, "deus_recem_nascido", 4, "Treino", "", "N7", BeerusCenarios.OCEANO,
                    "Derrotar 4 bonecos de sombra (capangas).", "N7: so KILL, sem o Dom", saibaman));
        }

        // Mission 33 is a single spar against GOKU_DEUS at 0.38, with no reserves.
        a.add(p(33, "dois_deuses", 4, "Chefe", "", "", BeerusCenarios.OCEANO,
                "Lutar (SPAR) com Goku (corpo provisorio de Goku Deus).", "Goku SSJ Deus nao existe (frente L): provisorio",
                BeerusObjetivos.spar(BeerusObjetivos.GOKU_DEUS, 0.38)));

        // -----------------------------------------------------------------------------------------
        // ATO 5 (34-43)
        // -----------------------------------------------------------------------------------------

        a.add(com(p(34, "primeiro_round_a_cidade", 5, "VITRINE", "V5", "N1,N2,N10", BeerusCenarios.CIDADE,
                        "Lutar (SPAR) com o Beerus provisorio na planicie.",
                        "N1 barra de vida comum; N2 mundo aberto; cidade e da frente K",
                        corpo(interesse(BeerusObjetivos.spar(BeerusObjetivos.BEERUS_IRRITADO, 0.45)), "Beerus")),
                arena("cidade_avenida", "Avenida larga com predios altos e carros parados")));

        // Missions 35, 37 and 38 carry only the N1 reserve and no arena, so they skip com; 36 and
        // 39 add an arena without corpo.
        a.add(p(35, "segundo_round_o_canion", 5, "Chefe", "", "N1", BeerusCenarios.CANION,
                "Lutar (SPAR) com o Beerus provisorio no bioma rochoso.",
                "N1 barra de vida comum; o chao que cede nao existe",
                interesse(BeerusObjetivos.spar(BeerusObjetivos.BEERUS_IRRITADO, 0.50))));

        a.add(com(p(36, "terceiro_round_a_caverna", 5, "Chefe", "", "N1,N2", BeerusCenarios.CAVERNA,
                        "Lutar (SPAR) com o Beerus provisorio.",
                        "N1 barra de vida comum; caverna de cristal e da frente K; estalactites nao existem",
                        interesse(BeerusObjetivos.spar(BeerusObjetivos.BEERUS_IRRITADO, 0.55))),
                arena("caverna_cristal", "Espaco fechado com estalactites")));

        a.add(p(37, "lado_a_lado", 5, "Chefe", "", "N1", BeerusCenarios.OCEANO,
                "Lutar (SPAR) com o Beerus provisorio (Goku nao ajuda).",
                "N1 barra de vida comum; aliado Goku Deus fica para a vitrine",
                interesse(BeerusObjetivos.spar(BeerusObjetivos.BEERUS_IRRITADO, 0.60))));

        a.add(p(38, "acima_das_nuvens", 5, "Chefe", "", "N1", BeerusCenarios.NUVENS,
                "Lutar (SPAR) com o Beerus provisorio.",
                "N1 barra de vida comum; a onda de choque que apaga nuvens nao existe",
                interesse(BeerusObjetivos.spar(BeerusObjetivos.BEERUS_IRRITADO, 0.66))));

        a.add(com(p(39, "a_borda_do_espaco", 5, "VITRINE", "V6", "N1,N2", BeerusCenarios.ESPACO,
                        "Lutar (SPAR) com o Beerus provisorio no espaco.",
                        "N1 barra de vida comum; as 3 ondas de choque e o silencio nao existem",
                        interesse(BeerusObjetivos.spar(BeerusObjetivos.BEERUS_IRRITADO, 0.72))),
                arena("borda_do_espaco", "Espaco com a Terra embaixo")));

        // Mission 40 has a single Beerus talk plus the choice reserve, whose entry "40" lists
        // three options.
        a.add(com(p(40, "o_poder_que_fica", 5, "Historia", "", "N4", BeerusCenarios.ESPACO,
                        "Falar com Beerus (dialogo fixo).",
                        "N4: escolha em missoes/escolhas/beerus_saga.json (frente F); sem a F: dialogo fixo; o degrau do kit pela historia e da frente O/A",
                        BeerusObjetivos.talk("beerus")),
                res("n4_escolha", "Por que voce luta?; muda falas e da um Feito",
                        "{'arquivo':'assets/dragonminez/missoes/escolhas/beerus_saga.json'," +
                                "'entrada':{'40':{'objetivo':0,'npcId':'beerus',"
                                + "'pergunta':'missoes.beerus.40.escolha'," +
                                "'opcoes':[{'id':'proteger','texto':'missoes.beerus.40.escolha.proteger'," +
                                "'resposta':'missoes.beerus.40.resposta.proteger','feito':'beerus_40_proteger'}," +
                                "{'id':'superar','texto':'missoes.beerus.40.escolha.superar'," +
                                "'resposta':'missoes.beerus.40.resposta.superar','feito':'beerus_40_superar'}," +
                                "{'id':'divertir','texto':'missoes.beerus.40.escolha.divertir'," +
                                "'resposta':'missoes.beerus.40.resposta.divertir','feito':'beerus_40_divertir'}]}}," +
                                "'textos':'frente N','secao':'4'}")));

        // 41: luta comum contra a esfera; o choque de feixes jogavel fica reservado (N9)
        JsonObject esfera = interesse(
                BeerusObjetivos.spar(BeerusObjetivos.BEERUS_IRRITADO, 0.80));
        // The N9 reserve goes on the same objective that already carries N1, so mission 41's fight
        // has both reserves plus a mission-level arena.
        BeerusObjetivos.reservar(esfera, "n9_choque_feixe",
                "Choque de feixes jogavel contra a esfera; hoje e so a luta",
                "{'nota':'especificado no LEIA-ME da frente F (N9); corte junto com N3','secao':'5.5'}");
        a.add(com(p(41, "a_esfera_da_destruicao", 5, "VITRINE", "V7", "N9,N2", BeerusCenarios.ESPACO,
                        "Lutar (SPAR) com o Beerus provisorio (sem choque de feixes).",
                        "N9: sem choque jogavel; N2 mundo aberto; N1 barra de vida comum", esfera),
                arena("orbita_baixa", "Orbita baixa com a esfera como sol novo")));

        // Mission 42 is a single beach talk with Beerus.
        a.add(p(42, "eu_perdi", 5, "Set piece", "", "", BeerusCenarios.PRAIA, "Falar com Beerus na praia.",
                "a cena (mao para a Terra, sono) nao existe", BeerusObjetivos.talk("beerus")));

        // Mission 43 delivers three cooked salmon to "beerus", then has a Whis talk.
        a.add(p(43, "wasabi", 5, "Historia", "", "", BeerusCenarios.NAVIO,
                "Entregar 3 sushis (salmao cozido) a Beerus e falar com Whis.",
                "sushi e wasabi = salmao vanilla (itens da frente L)",
                BeerusObjetivos.deliver("minecraft:cooked_salmon", 3, "beerus"), BeerusObjetivos.talk("whis")));

        // -----------------------------------------------------------------------------------------
        // ATO 6 (44-52)
        // -----------------------------------------------------------------------------------------

        a.add(p(44, "o_convite", 6, "Exploracao", "", "", BeerusCenarios.SEM,
                "Voltar ao espaco (planeta de Beerus provisorio) e falar com Whis.",
                "o planeta permanente e da frente K; acesso ao planeta nao existe",
                BeerusObjetivos.dimension("dragonminez:space"), BeerusObjetivos.talk("whis")));

        // Mission 45 has four objectives: a delivery of 4 white wool to "whis", two item counts,
        // and a prop talk.
        a.add(p(45, "tarefas_de_aprendiz", 6, "Historia", "", "", BeerusCenarios.ESPACO,
                "Entregar lencois (la), pegar peixe e trigo e falar com a ampulheta do quarto.",
                "4 tarefas com itens vanilla; ampulhetas = prop",
                BeerusObjetivos.deliver("minecraft:white_wool", 4, "whis"), BeerusObjetivos.item("minecraft:cod", 3),
                BeerusObjetivos.item("minecraft:wheat", 16), BeerusObjetivos.talk("ampulheta_quarto")));

        // Mission 46 is a waves objective at 0.84. It is the last mission before the run of fights
        // that closes the saga.
        a.add(p(46, "sentir_sem_sentir", 6, "Treino", "", "", BeerusCenarios.ESPACO,
                "Sobreviver a ondas de orbes (capangas no lugar).",
                "molde da Provacao do Anjo nao reaproveitado: ondas comuns",
                BeerusObjetivos.waves("dragonminez:saga_saibaman1", 3, 5, 0.84)));

        // Mission 47 has two spar objectives in sequence, both at 0.88: the first against
        // GOKU_DEUS, the second against a fixed Vegeta entity.
        a.add(p(47, "os_outros_dois_alunos", 6, "Chefe", "", "", BeerusCenarios.ESPACO,
                "Lutar (SPAR) com Goku e depois com Vegeta.", "Goku Deus provisorio",
                BeerusObjetivos.spar(BeerusObjetivos.GOKU_DEUS, 0.88),
                BeerusObjetivos.spar("dragonminez:saga_vegeta_end_ssj2", 0.88)));

        // 48: a barra de Sono fica reservada (N8); hoje e luta comum
        JsonObject sonoBeerus = interesse(
                BeerusObjetivos.spar(BeerusObjetivos.BEERUS, 0.90));
        // Mission 48's fight carries N1 and the "sono" branch of mecanica, whose config is only a
        // note.
        mecanica(sonoBeerus, "sono", "Barra de Sono: acalmar Beerus sonambulo sem acordar");
        a.add(p(48, "o_sonho_ruim", 6, "Chefe", "", "N1,N8", BeerusCenarios.ESPACO,
                "Lutar (SPAR) com o Beerus provisorio (sem barra de Sono).",
                "N1 variante e N8 Sono: sem eles e luta comum", sonoBeerus));

        // The Whis fight is built here with corpo and the rebobinar mechanic, then used by mission
        // 50. Mission 49 in between is only the talk and choice.
        JsonObject whisProvisorio = corpo(
                BeerusObjetivos.spar(BeerusObjetivos.WHIS, 0.97), "Whis");
        mecanica(whisProvisorio, "rebobinar", "Whis desfaz o ultimo toque (barra e posicoes voltam 3 s); "
                + "tres toques limpos no lugar da barra de vida");
        // Mission 49's choice entry "49" points to objective 0, the Whis talk, and offers three
        // options, each granting its own feito.
        a.add(com(p(49, "o_cha_do_anjo", 6, "Historia", "", "N4", BeerusCenarios.ESPACO,
                        "Falar com Whis (dialogo fixo).",
                        "N4: escolha em missoes/escolhas/beerus_saga.json (frente F); sem a F: dialogo fixo; liga aos Caminhos na leva seguinte",
                        BeerusObjetivos.talk("whis")),
                res("n4_escolha", "Destruir, Guardar ou Criar; da um Feito",
                        "{'arquivo':'assets/dragonminez/missoes/escolhas/beerus_saga.json'," +
                                "'entrada':{'49':{'objetivo':0,'npcId':'whis',"
                                + "'pergunta':'missoes.beerus.49.escolha'," +
                                "'opcoes':[{'id':'destruir','texto':'missoes.beerus.49.escolha.destruir'," +
                                "'resposta':'missoes.beerus.49.resposta.destruir','feito':'beerus_49_destruir'}," +
                                "{'id':'guardar','texto':'missoes.beerus.49.escolha.guardar'," +
                                "'resposta':'missoes.beerus.49.resposta.guardar','feito':'beerus_49_guardar'}," +
                                "{'id':'criar','texto':'missoes.beerus.49.escolha.criar'," +
                                "'resposta':'missoes.beerus.49.resposta.criar','feito':'beerus_49_criar'}]}}," +
                                "'textos':'frente N','secao':'4'}")));

        // Mission 50 uses whisProvisorio as its only objective, plus the lake arena at mission
        // level.
        a.add(com(p(50, "mestre_e_aluno", 6, "VITRINE", "V8", "N8,N10,N2", BeerusCenarios.ESPACO,
                        "Lutar (SPAR) com o Whis provisorio (sem o Rebobinar).",
                        "N8: sem Rebobinar nem 3 toques; N2 mundo aberto; corpo provisorio de Whis", whisProvisorio),
                arena("lago_planeta_beerus", "Beira do lago ao entardecer")));

        // The third spar argument comes from config numeros.vidaSerio, so the strongest fight
        // depends on the loaded config. Its 1.0 is the highest value in the saga.
        JsonObject serio = corpo(BeerusObjetivos.spar(BeerusObjetivos.BEERUS_SERIO, 1.0,
                        BeerusSagaConfig.get().numeros.vidaSerio), "Beerus");
        // The hakai branch fills the mechanic config, and "qual" records "hakai" on the serio
        // objective.
        mecanica(serio, "hakai",
                "Zonas de Hakai: quem fica dentro perde o painel divino por alguns segundos; sem dano");
        // Mission 51 combines corpo, mecanica and arena, making it the step with the most reserves
        // at once.
        a.add(com(p(51, "a_serio", 6, "VITRINE", "V9", "N10,N2,N8", BeerusCenarios.ESPACO,
                        "Lutar (SPAR) com o Beerus provisorio, o mais forte da saga.",
                        "N8: sem zona de Hakai; N2 mundo aberto; N10 corpo provisorio", serio),
                arena("arena_planeta_beerus", "Arena de pedra com a arvore invertida")));

        // Last step; no mission built here lists it as a prerequisite.
        a.add(p(52, "doze_universos", 6, "Historia", "", "", BeerusCenarios.ESPACO,
                "Falar com Whis e com Beerus (fecho da saga).",
                "os dois vultos e o nome F sao cena; o Posto abre na leva seguinte",
                BeerusObjetivos.talk("whis"), BeerusObjetivos.talk("beerus")));

        // Returns the 52 steps in the order added, which is the order definitions() and metas()
        // rely on.
        return a;
    }
}
