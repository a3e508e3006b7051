/*
 * Builds the default JSON definitions for the Beerus saga's eight secondary sidequests and ten
 * race rites, and writes them into a beerus folder under the quest config root. passos() holds the
 * single ordered list of steps. sec() and rito() turn a few arguments into a Passo, and quest()
 * turns each Passo into quest JSON. definitions() and metas() expose the files and the metadata in
 * that same order. createDefaultSideQuestFiles loads BeerusSagaConfig before any step is built,
 * because rito() reads its portao and motor F flag.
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
 * As sidequests SECUNDARIAS + os 10 RITOS de identidade do final. Eixo H; tipos
 * (Historia/Exploracao/Chefe/Rito); toda sidequest libera recompensa propria de TP.
 */
final class BeerusSideQuestDefaults {

    /**
     * Subfolder, resolved against the config root, that receives one <id>.json per step.
     */
    static final String PASTA = "beerus";
    /**
     * The ten race ids, in the same order as the rito() calls in passos().
     */
    static final String[] RACAS = {"saiyan", "human", "android", "namekian", "frostdemon",
            "bioandroid", "majin", "sphinxian", "demon", "grays"};

    /**
     * Shared last argument of every spar, kill and waves objective in the rites, so all of those
     * fights take one number; the secondary fights pass their own values, 0.14 and 0.19.
     */
    private static final double F_RITO = 0.36;

    private BeerusSideQuestDefaults() {}

    /** Metadados canonicos de cada sidequest. */
    record Meta(String id, String grupo, String tipo, int abreDepoisDe, String novidades,
                String objetivo, String reserva) {}

    /**
     * One step before it is rendered: its metadata plus the JSON pieces quest() places under
     * prerequisites, objectives and rewards. Each object in reservaNoBloco has its entries copied
     * straight onto the quest root.
     */
    private record Passo(Meta meta, String category, BeerusCenarios cen, JsonObject prereq,
                         JsonObject[] objetivos, JsonObject[] recompensas, JsonObject[] reservaNoBloco) {}

    /**
     * Does nothing when the saga config is not active. Otherwise it writes or upgrades each
     * default file through QuestUpgrader, collects the names of files that already existed and
     * still differ from the default, and hands that list to BeerusSagaDefaults.avisarDiferentes.
     * An IOException stops the loop at that file and is only logged, so later files and the
     * warning are skipped.
     */
    static void createDefaultSideQuestFiles(Path configRoot) {
        // Loaded before definitions() runs, since rito() reads the portao and motor F settings
        // from this config.
        BeerusSagaConfig.carregar();
        if (!BeerusSagaConfig.get().ativa) return;
        Path dir = configRoot.resolve(PASTA);
        try {
            Files.createDirectories(dir);
            java.util.List<String> diferentes = new java.util.ArrayList<>();
            for (Map.Entry<String, JsonObject> entry : definitions().entrySet()) {
                Path file = dir.resolve(entry.getKey());
                // Must be read before upgradeOrWrite, which may create the file; a file created in
                // this run is therefore never reported as different.
                boolean existedBefore = Files.exists(file);
                QuestUpgrader.upgradeOrWrite(configRoot.getParent(), file, entry.getValue());
                // Checked after the upgrade, so only differences still present once upgradeOrWrite
                // has run are reported.
                if (existedBefore && QuestUpgrader.difereDoPadrao(file, entry.getValue())) {
                    diferentes.add(entry.getKey());
                }
            }
            BeerusSagaDefaults.avisarDiferentes(dir, diferentes);
        } catch (IOException e) {
            LogUtil.error(Env.COMMON, "Failed to create Beerus side-quest defaults", e);
        }
    }

    /**
     * Keyed by <id>.json in the order of passos(), which LinkedHashMap keeps: eight secondaries,
     * then ten rites. Each call rebuilds every step and its JSON, so the result follows the config
     * as loaded at call time.
     */
    static Map<String, JsonObject> definitions() {
        Map<String, JsonObject> map = new LinkedHashMap<>();
        for (Passo p : passos()) map.put(p.meta().id() + ".json", quest(p));
        return map;
    }

    /**
     * Same order as definitions(), keeping only the Meta of each step; it also rebuilds every
     * step, so it reads the config too.
     */
    static List<Meta> metas() {
        List<Meta> out = new ArrayList<>();
        for (Passo p : passos()) out.add(p.meta());
        return out;
    }

    /**
     * Renders one step as a SIDEQUEST object: fixed flags, translation keys derived from the id,
     * the step's prerequisites, an optional requirements block, ordered objectives and rewards,
     * the _v15 metadata block, and finally the merged reservaNoBloco entries. For id
     * beerus_s7_a_soneca the title becomes dmz.sidequest.beerus_s7_a_soneca.name.
     */
    private static JsonObject quest(Passo p) {
        Meta m = p.meta();
        JsonObject root = new JsonObject();
        root.addProperty("id", m.id());
        root.addProperty("title", "dmz.sidequest." + m.id() + ".name");
        root.addProperty("description", "dmz.sidequest." + m.id() + ".desc");
        root.addProperty("type", "SIDEQUEST");
        root.addProperty("category", p.category());
        root.addProperty("parallel_objectives", false);
        root.addProperty("party_scaling", true);
        root.addProperty("secret", false);
        root.addProperty("claim_mode", "TREE_OR_NPC");
        root.add("quest_giver", JsonNull.INSTANCE);
        root.add("turn_in", JsonNull.INSTANCE);
        root.add("prerequisites", p.prereq());

        // Added only when BeerusObjetivos.lugar gives a block for this scenario; otherwise the key
        // is absent rather than null.
        JsonObject requirements = BeerusObjetivos.lugar(p.cen());
        if (requirements != null) root.add("requirements", requirements);

        JsonArray objetivos = new JsonArray();
        for (JsonObject o : p.objetivos()) objetivos.add(o);
        root.add("objectives", objetivos);
        JsonArray rewards = new JsonArray();
        for (JsonObject r : p.recompensas()) rewards.add(r);
        root.add("rewards", rewards);

        JsonObject v15 = new JsonObject();
        v15.addProperty("frente", "H");
        v15.addProperty("grupo", m.grupo());
        v15.addProperty("tipo", m.tipo());
        v15.addProperty("abre_depois_de", m.abreDepoisDe());
        JsonArray novidades = new JsonArray();
        // Without this check an empty string would split into one empty element and write [""];
        // with it the array stays empty. A value such as "F" becomes ["F"], and spaces around
        // commas are trimmed.
        if (!m.novidades().isEmpty())
            for (String x : m.novidades().split(",")) novidades.add(x.trim());
        v15.add("novidades", novidades);
        v15.addProperty("objetivo_cinza", m.objetivo());
        v15.addProperty("reserva", m.reserva());
        v15.addProperty("cenario", p.cen().name());
        root.add("_v15", v15);

        // Merged last, so a key here replaces any key of the same name set above. sec() passes no
        // objects and rito() passes one, which is empty unless motor F is off and the race is
        // human or android.
        for (JsonObject reserva : p.reservaNoBloco())
            for (Map.Entry<String, JsonElement> entry : reserva.entrySet())
                root.add(entry.getKey(), entry.getValue());
        return root;
    }

    /** Sidequest secundaria: liberada apos o passo indicado da saga, com recompensa propria de TP. */
    private static Passo sec(String id, int dia, String category, String tipo, String novidades,
                             BeerusCenarios cen, String objetivo, String reserva,
                             JsonObject... objetivos) {
        // The step number is used as abre_depois_de, as the beerus_saga condition and to size the
        // TP reward through tpSecundaria. For s2, with 15, the quest opens after saga step 15 and
        // pays tpSecundaria(15). The AND group holds that single condition.
        return new Passo(
                new Meta(id, "secundaria", tipo, dia, novidades, objetivo, reserva),
                category, cen,
                BeerusObjetivos.grupo("AND", BeerusObjetivos.condSaga("beerus_saga", dia)),
                objetivos,
                new JsonObject[]{BeerusObjetivos.recTp(BeerusNumeros.tpSecundaria(dia))},
                new JsonObject[0]);
    }

    /** Rito de identidade: condicao propria (RACE) + skill de prova + saga vencida. */
    private static Passo rito(String race, BeerusCenarios cen, JsonObject mundo, String objetivo,
                              String reserva, String tipo, JsonObject... objetivos) {
        // Both portao skills are read here: skillProva gates the rite and skillForma is granted as
        // its reward.
        BeerusSagaConfig.Portao portao = BeerusSagaConfig.get().portao;
        boolean motorF = BeerusSagaConfig.motorFAtivo();
        // Sem o motor F o Androide usa o atalho RACE human; com ele o humano vira human_puro.
        String raceEfetiva = race.equals("android") ? (motorF ? "android" : "human")
                 : (race.equals("human") && motorF) ? "human_puro" : race;
        // Worked cases of raceEfetiva: android gives android with motor F on and human with it
        // off; human gives human_puro with it on and stays human with it off; every other race
        // passes through unchanged. The rite then requires saga step 29, skillProva at 1 and that
        // race.
        List<JsonObject> conds = new ArrayList<>(List.of(
                BeerusObjetivos.condSaga("beerus_saga", 29),
                BeerusObjetivos.condSkill(portao.skillProva, 1),
                BeerusObjetivos.condRace(raceEfetiva)));
        // With motor F off the android rite asks for RACE human, so the androidforms skill is what
        // narrows it down; the human rite with motor F off keeps plain RACE human.
        if (race.equals("android") && !motorF) conds.add(BeerusObjetivos.condSkill("androidforms", 1));
        // Remendo reservado para quando a condicao propria do motor F existir.
        JsonObject remendo = new JsonObject();
        // One of three outcomes: empty with motor F on, a reserved human patch, or a reserved
        // android patch. Any other race with motor F off keeps the empty object, which adds
        // nothing to the quest root.
        if (motorF) {
            // Com a F ATIVA a condicao propria ja existe: sem remendo.
            remendo = new JsonObject();
        } else if (race.equals("human")) {
            // Both branches pass the same key, f_condicao_android, to BeerusObjetivos.reservar;
            // the result reaches the quest root through reservaNoBloco.
            remendo = BeerusObjetivos.reservar(new JsonObject(), "f_condicao_android",
                    "Excluir o Androide deste Rito (RACE human + NAO android): CONTRATO-MISSOES.md v1 secao 2",
                    "{'substituir_por':{'type':'RACE','race':'human_puro'},'no_lugar_de':{'type':'RACE','race':'human'},'secao':'2'}");
        } else if (race.equals("android")) {
            remendo = BeerusObjetivos.reservar(new JsonObject(), "f_condicao_android",
                    "Trocar o atalho (RACE human + SKILL androidforms) pela condicao propria do Androide",
                    "{'substituir_por':[{'type':'RACE','race':'android'}],'remover':['RACE human','SKILL androidforms >= 1'],'secao':'2'}");
        }
        // The id uses the race as declared, not raceEfetiva, so the files stay beerus_rito_human
        // and beerus_rito_android whatever the motor F setting. abre_depois_de is 29 to match the
        // saga condition. novidades is F only for human and android, and their reserva text gains
        // a prefix when motor F is on. Every rite is category story and pays tpRito plus
        // skillForma at 1.
        return new Passo(
                new Meta("beerus_rito_" + race, "rito", tipo, 29,
                        race.equals("human") || race.equals("android") ? "F" : "", objetivo,
                        motorF && race.equals("human") ? "F ATIVO (RACE human_puro, frente F); sem a F o Androide tambem ve este Rito. " + reserva
                        : motorF && race.equals("android") ? "F ATIVO (RACE android, frente F); sem a F: RACE human + SKILL androidforms. " + reserva
                        : reserva),
                "story", cen,
                BeerusObjetivos.grupo("AND", conds.toArray(new JsonObject[0])),
                objetivos,
                new JsonObject[]{BeerusObjetivos.recTp(BeerusNumeros.tpRito()),
                        BeerusObjetivos.recSkill(portao.skillForma, 1)},
                new JsonObject[]{remendo});
    }

    /**
     * Builds every step afresh; the order here is the order of the generated files and of metas().
     */
    private static List<Passo> passos() {
        List<Passo> out = new ArrayList<>();
        // --- As secundarias primeiro. ---
        out.add(sec("beerus_s1_historias_do_kaioshin", 9, "story", "Historia",
                "", BeerusCenarios.SAGRADO,
                "Falar com 3 pilares (NPCs-prop): os doze universos, os Destruidores e os Anjos.",
                "o codice dos pilares e da frente N",
                BeerusObjetivos.talk("pilar_universos"),
                BeerusObjetivos.talk("pilar_destruidores"),
                BeerusObjetivos.talk("pilar_anjos")));

        // Opens after step 15 and asks for 16 of each block, both delivered to kingkai.
        out.add(sec("beerus_s2_kaio_quer_o_planeta", 15, "exploration", "Exploracao",
                "", BeerusCenarios.KAIO,
                "Entregar tijolos de pedra e tabuas de carvalho ao Kaio.",
                "materiais vanilla",
                BeerusObjetivos.deliver("minecraft:stone_bricks", 16, "kingkai"),
                BeerusObjetivos.deliver("minecraft:oak_planks", 16, "kingkai")));

        // Objectives keep this order and parallel_objectives is written false: talk to goten,
        // collect 3 poppies, then deliver the same 3 to videl.
        out.add(sec("beerus_s3_presente_da_videl", 16, "exploration", "Exploracao",
                "", BeerusCenarios.NAVIO,
                "Falar com Goten, juntar 3 flores e entrega-las a Videl.",
                "o presente e uma flor vanilla (item da frente L)",
                BeerusObjetivos.talk("goten"),
                BeerusObjetivos.item("minecraft:poppy", 3),
                BeerusObjetivos.deliver("minecraft:poppy", 3, "videl")));

        // s3 and s4 share step 16, so both open together.
        out.add(sec("beerus_s4_ferias_em_familia", 16, "combat", "Chefe (curto)",
                "", BeerusCenarios.NAVIO,
                "Lutar (SPAR) com Vegeta, que treina escondido.",
                "luta curta, sem cena",
                BeerusObjetivos.spar("dragonminez:saga_vegeta_end_ssj2", 0.14)));

        out.add(sec("beerus_s5_revanche_de_pilaf", 21, "combat", "Chefe (comico)",
                "", BeerusCenarios.NAVIO,
                "Derrotar a maquina de Pilaf consertada (robo fundido).",
                "mais forte e mais boba: so os numeros",
                BeerusObjetivos.kill("dragonminez:saga_pilaf_robot_fused", 1, 0.19)));

        out.add(sec("beerus_s6_o_pudim_perfeito", 43, "collection", "Exploracao",
                "", BeerusCenarios.NAVIO,
                "Juntar acucar e ovos, entregar um bolo a Boo e outro a Beerus.",
                "pudim = bolo vanilla (item da frente L)",
                BeerusObjetivos.item("minecraft:sugar", 4),
                BeerusObjetivos.item("minecraft:egg", 2),
                BeerusObjetivos.deliver("minecraft:cake", 1, "boo"),
                BeerusObjetivos.deliver("minecraft:cake", 1, "beerus")));

        // s7 and s8 both open at 44, one step after s6.
        out.add(sec("beerus_s7_a_soneca", 44, "collection", "Exploracao",
                "", BeerusCenarios.ESPACO,
                "Recolher 3 relogios (as ampulhetas) do quarto sem barulho.",
                "ampulhetas = relogios vanilla; o 'sem barulho' nao e cobrado",
                BeerusObjetivos.item("minecraft:clock", 3)));

        out.add(sec("beerus_s8_o_peixe_sabe", 44, "story", "Historia",
                "", BeerusCenarios.ESPACO,
                "Falar com o Peixe Oraculo e alimenta-lo duas vezes (3 profecias).",
                "as 3 profecias apontam os segredos (texto da frente N)",
                BeerusObjetivos.talk("peixe_oraculo"),
                BeerusObjetivos.deliver("minecraft:cooked_cod", 1, "peixe_oraculo"),
                BeerusObjetivos.deliver("minecraft:cooked_salmon", 1, "peixe_oraculo")));

        // --- Os 10 RITOS depois, um por raca. ---
        out.add(rito("saiyan", BeerusCenarios.NAVIO, null,
                "Falar com Goku, Gohan, Goten e Trunks e lutar (SPAR) com Vegeta.",
                "o ritual da lenda e cena (nao existe); Goku e os outros sao NPCs",
                "Rito",
                BeerusObjetivos.talk("goku"),
                BeerusObjetivos.talk("gohan"),
                BeerusObjetivos.talk("goten"),
                BeerusObjetivos.talk("trunks"),
                BeerusObjetivos.spar("dragonminez:saga_vegeta_end_ssj2", F_RITO)));

        out.add(rito("human", BeerusCenarios.TERRA, null,
                "Falar com Kame, Karin, Popo e o Kaio e lutar (SPAR) com Mestre Kame.",
                "F: excluir o Androide; Kame lutando = Jackie Chun",
                "Rito",
                BeerusObjetivos.talk("roshi"),
                BeerusObjetivos.talk("karin"),
                BeerusObjetivos.talk("popo"),
                BeerusObjetivos.talk("kingkai"),
                BeerusObjetivos.spar("dragonminez:saga_jackie_chun", F_RITO)));

        // Uses BeerusCenarios.SEM, as bioandroid does; whether quest() writes a requirements block
        // depends on what BeerusObjetivos.lugar returns for it.
        out.add(rito("android", BeerusCenarios.SEM, null,
                "Juntar 3 pecas (ferro, redstone, cobre), falar com o reator e sobreviver a ondas.",
                "RACE human + SKILL androidforms (atalho); pecas vanilla; reator = prop",
                "Rito",
                BeerusObjetivos.item("minecraft:iron_ingot", 3),
                BeerusObjetivos.item("minecraft:redstone", 3),
                BeerusObjetivos.item("minecraft:copper_ingot", 3),
                BeerusObjetivos.talk("reator_divino"),
                BeerusObjetivos.waves("dragonminez:saga_saibaman1", 2, 4, F_RITO)));

        // No fight in this rite, so F_RITO does not appear; the bioandroid rite is the same.
        out.add(rito("namekian", BeerusCenarios.NAMEK, null,
                "Chegar a Namek, falar com o anciao e invocar Porunga.",
                "anciao = namek_elder (ja existe)",
                "Rito",
                BeerusObjetivos.dimension("dragonminez:namek"),
                BeerusObjetivos.talk("namek_elder"),
                BeerusObjetivos.summon("porunga", "namek")));

        out.add(rito("frostdemon", BeerusCenarios.NAMEK, null,
                "Ir a nave de Freeza e lutar (SPAR) com o proprio reflexo.",
                "sala do trono = a estrutura da nave; reflexo = corpo de Freeza",
                "Rito",
                BeerusObjetivos.structure("dragonminez:frieza_ship"),
                BeerusObjetivos.spar("dragonminez:saga_frieza_base", F_RITO)));

        out.add(rito("bioandroid", BeerusCenarios.SEM, null,
                "Juntar 3 amostras (frascos, gosma, olhos) e falar com o casulo.",
                "amostras vanilla; casulo = prop",
                "Rito",
                BeerusObjetivos.item("minecraft:glass_bottle", 3),
                BeerusObjetivos.item("minecraft:slime_ball", 3),
                BeerusObjetivos.item("minecraft:spider_eye", 3),
                BeerusObjetivos.talk("casulo_gero")));

        out.add(rito("majin", BeerusCenarios.SAGRADO, null,
                "Falar com o Velho Kaioshin e com Boo e lutar (SPAR) com a sombra do Boo malvado.",
                "sombra do Boo = corpo do Boo malvado",
                "Rito",
                BeerusObjetivos.talk("oldkai"),
                BeerusObjetivos.talk("boo"),
                BeerusObjetivos.spar("dragonminez:saga_evilbuu", F_RITO)));

        out.add(rito("sphinxian", BeerusCenarios.ESPACO, null,
                "Falar com Beerus e sobreviver a ondas de faiscas.",
                "faiscas de Hakai = ondas comuns",
                "Rito",
                BeerusObjetivos.talk("beerus"),
                BeerusObjetivos.waves("dragonminez:saga_saibaman1", 3, 4, F_RITO)));

        out.add(rito("demon", BeerusCenarios.DEMONIO, null,
                "Ir ao Reino Demoniaco, falar com o anciao e com a arvore e derrotar o guardiao.",
                "anciao e arvore = props",
                "Rito",
                BeerusObjetivos.dimension("dragonminez:demon_realm"),
                BeerusObjetivos.talk("anciao_demonio"),
                BeerusObjetivos.talk("arvore_raiz"),
                BeerusObjetivos.kill("dragonminez:saga_dabura", 1, F_RITO)));

        // Waves come before the closing talk with whis, while the sphinxian rite talks first.
        out.add(rito("grays", BeerusCenarios.ESPACO, null,
                "Sobreviver de pe a ondas de pressao no espaco e falar com Whis.",
                "Whis observa: talk final",
                "Rito",
                BeerusObjetivos.waves("dragonminez:saga_saibaman1", 3, 5, F_RITO),
                BeerusObjetivos.talk("whis")));
        return out;
    }
}
