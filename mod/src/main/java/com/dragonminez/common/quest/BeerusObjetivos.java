package com.dragonminez.common.quest;

import com.dragonminez.champions.corposdivinos.CorposDivinosConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;

/**
 * Catalogo de objetivos, condicoes e recompensas da saga do Beerus: cada passo
 * e montado com o helper correspondente.
 */
final class BeerusObjetivos {

    // Entidades usadas quando os corpos divinos proprios nao estao disponiveis.
    static final String BEERUS_PROVISORIO = "dragonminez:saga_cooler_5ta";
    static final String WHIS_PROVISORIO = "dragonminez:saga_zarbon";
    static final String GOKU_SSJ3 = "dragonminez:saga_goku_end_ssj3";

    // Corpos divinos: entidade propria quando habilitada, senao a provisoria.
    static final String BEERUS = corpoG("dragonminez:saga_beerus", BEERUS_PROVISORIO);
    /**
     * Resolved once at class load; later config changes do not affect these constants.
     */
    static final String BEERUS_IRRITADO = corpoG("dragonminez:saga_beerus_irritado", BEERUS_PROVISORIO);
    static final String BEERUS_SERIO = corpoG("dragonminez:saga_beerus_serio", BEERUS_PROVISORIO);
    static final String WHIS = corpoG("dragonminez:saga_whis", WHIS_PROVISORIO);
    // GOKU - recua pra SSj2 se as entidades do modulo super nao carregarem.
    static final String GOKU_DEUS = corpoL("dragonminez:saga_goku_deus", "dragonminez:saga_goku_end_ssj2");
    static final String VEGETA = "dragonminez:saga_vegeta_end_ssj2";
    static final String GOTENKS = "dragonminez:saga_gotenks_ssj3";
    // YAMOSHI - so existe com o modulo super; senao Paragus.
    static final String YAMOSHI = corpoL("dragonminez:saga_yamoshi", "dragonminez:saga_paragus");
    static final String KAME = "dragonminez:saga_jackie_chun";
    static final String CAPANGA = "dragonminez:saga_saibaman1";

    static final String ROBO_PILAF = "dragonminez:saga_pilaf_robot";
    static final String ROBO_SHU = "dragonminez:saga_shu_robot";
    static final String ROBO_MAI = "dragonminez:saga_mai_robot";
    static final String ROBO_FUNDIDO = "dragonminez:saga_pilaf_robot_fused";
    static final String REFLEXO_FREEZA = "dragonminez:saga_frieza_base";

    static final String BOO_MALVADO = "dragonminez:saga_evilbuu";
    static final String GUARDIAO_DEMONIO = "dragonminez:saga_dabura";

    /** Corpo divino com fallback: sem corpos proprios (ou sem o modulo) usa a alternativa. */
    static String corpoG(String comCorpos, String semCorpos) {
        // Any runtime failure or linkage error from the config class falls back to the
        // alternative.
        try {
            return CorposDivinosConfig.corposProprios()
                    ? comCorpos : semCorpos;
        } catch (RuntimeException | LinkageError el) { return semCorpos; }
    }

    /** Entidade que vive no modulo super - sem ele carregado, usa a alternativa. */
    static String corpoL(String comCorpos, String semCorpos) {
        try {
            // initialize=false only checks that the class exists, without running its static init.
            Class.forName("com.dragonminez.champions.sagasuper.SuperEntidades",
                    false, BeerusObjetivos.class.getClassLoader());
            // Even with the module present, the config can still choose the alternative.
            return corpoG(comCorpos, semCorpos);
        } catch (ClassNotFoundException | LinkageError el) { return semCorpos; }
    }

    /**
     * Passo do mascote: INTERACT na entidade quando o corpo divino existe,
     * senao TALK_TO com o npc.
     */
    static JsonObject mascote(String entidade, String npc) {
        // The empty fallback means "no own body", and that case turns into a TALK_TO step.
        String corpo = corpoG(entidade, "");
        return corpo.isEmpty() ? talk(npc) : interact(corpo);
    }

    static JsonObject talk(String npc) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "TALK_TO");
        o.addProperty("npcId", npc);
        return o;
    }

    static JsonObject deliver(String item, int count, String npc) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "DELIVER");
        o.addProperty("item", item);
        o.addProperty("count", count);
        o.addProperty("npcId", npc);
        return o;
    }

    static JsonObject item(String item, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "ITEM");
        o.addProperty("item", item);
        o.addProperty("count", count);
        return o;
    }

    static JsonObject interact(String entidade) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "INTERACT");
        o.addProperty("entity", entidade);
        return o;
    }

    static JsonObject dimension(String dim) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "DIMENSION");
        o.addProperty("dimension", dim);
        return o;
    }

    static JsonObject structure(String estrutura) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "STRUCTURE");
        o.addProperty("structure", estrutura);
        return o;
    }

    static JsonObject skill(String id, int level) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "SKILL");
        o.addProperty("skill", id);
        o.addProperty("level", level);
        return o;
    }

    /** Canalizacao: exige carga, e interrompida por golpe e decai quando para. */
    static JsonObject channel(int segundos, int raio, String attackerNpc) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "CHANNEL");
        o.addProperty("seconds", segundos);
        o.addProperty("radius", raio);
        o.addProperty("npcId", attackerNpc);            //quem da os hits
        o.addProperty("requireCharge", true);
        o.addProperty("interruptOnHit", true);
        o.addProperty("decay", 1.0);
        // Together with requireCharge and interruptOnHit, these flags go into the step unchanged.
        o.addProperty("fallback", "complete");
        return o;
    }

    static JsonObject useGift(int count) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "USE_GIFT");
        o.addProperty("count", count);
        o.addProperty("gift", "");                      //vazio = qualquer
        o.addProperty("inFight", false);
        o.addProperty("fallback", "complete");
        return o;
    }

    /** Invocacao do dragao com o conjunto de esferas informado. */
    static JsonObject summon(String dragao, String conjunto) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "DRAGON_SUMMON");
        o.addProperty("dragon", dragao);
        o.addProperty("ball_set", conjunto);
        return o;
    }

    /**
     * Luta (SPAR/KILL) com stats calculados pela curva; "count" = hits do SPAR
     * ou mortes do KILL, contando so entidades geradas pela quest.
     */
    private static JsonObject luta(String tipo, String npc, int count, double vidaRef) {
        // vidaRef is the 0..1 curve progress, not a health value.
        double h = BeerusNumeros.vida(vidaRef);
        JsonObject o = new JsonObject();
        o.addProperty("type", tipo);
        o.addProperty("entity", npc);
        o.addProperty("count", count);
        o.addProperty("health", h);
        // Melee and ki come from the already rounded health, so they match the stored "health".
        o.addProperty("meleeDamage", BeerusNumeros.melee(h));
        o.addProperty("kiDamage", BeerusNumeros.ki(h));
        o.addProperty("spawn", "QUEST");
        // Only entities spawned by the quest count toward "count".
        o.addProperty("count_mode", "QUEST_SPAWNED_ONLY");
        // NPCs da saga nao transformam durante a luta.
        o.addProperty("canTransform", false);
        return o;
    }

    /** SPAR = luta de count 1. */
    static JsonObject spar(String npc, double vidaRef) {
        return luta("SPAR", npc, 1, vidaRef);
    }

    /** SPAR com vida fixa sobrescrevendo a da curva (quando positiva e finita). */
    static JsonObject spar(String npc, double vidaRef, double vidaFixa) {
        JsonObject spar = spar(npc, vidaRef);
        // Non-positive or non-finite values keep the curve health. Melee and ki always stay based
        // on the curve, not on vidaFixa.
        if (vidaFixa > 0 && Double.isFinite(vidaFixa))
            spar.addProperty("health", BeerusNumeros.sig3(vidaFixa));
        return spar;
    }

    static JsonObject kill(String npc, int count, double vidaRef) {
        return luta("KILL", npc, count, vidaRef);
    }

    /** Sobrevivencia a ondas (SURVIVE_WAVES) com stats da curva. */
    static JsonObject waves(String npc, int waves, int mobsPorOnda, double vidaRef) {
        // vidaRef is curve progress here too. Unlike luta, no spawn or count_mode fields are set.
        double h = BeerusNumeros.vida(vidaRef);
        JsonObject o = new JsonObject();
        o.addProperty("type", "SURVIVE_WAVES");
        o.addProperty("entity", npc);
        o.addProperty("waves", waves);
        o.addProperty("mobs_per_wave", mobsPorOnda);
        // Fixed pause between waves; it is not configurable through the arguments.
        o.addProperty("wave_delay_seconds", 8);
        o.addProperty("health", h);
        o.addProperty("meleeDamage", BeerusNumeros.melee(h));
        o.addProperty("kiDamage", BeerusNumeros.ki(h));
        o.addProperty("canTransform", false);
        return o;
    }

    // ---------------------------------------------------------------- grupos

    /** Combina condicoes filhas sob um operador. */
    static JsonObject grupo(String operador, JsonObject... filhos) {
        JsonObject o = new JsonObject();
        o.addProperty("operator", operador);
        JsonArray arr = new JsonArray();
        // Children keep argument order; with no children the array is empty.
        for (JsonObject f : filhos) arr.add(f);
        o.add("conditions", arr);
        return o;
    }

    static JsonObject condSaga(String sagaId, int missao) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "SAGA_QUEST");
        o.addProperty("sagaId", sagaId);
        o.addProperty("questId", missao);
        return o;
    }

    static JsonObject condSkill(String skill, int nivelMin) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "SKILL");
        o.addProperty("skill", skill);
        o.addProperty("minLevel", nivelMin);
        return o;
    }

    static JsonObject condRace(String race) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "RACE");
        o.addProperty("race", race);
        return o;
    }

    static JsonObject condStructure(String estrutura) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "STRUCTURE");
        o.addProperty("structure", estrutura);
        return o;
    }

    /** Condicao de lugar do cenario (dimensao e, se houver, bioma); null sem exigencia. */
    static JsonObject lugar(BeerusCenarios lugar) {
        // Callers get null both for a null scenario and for SEM.
        if (lugar == null || lugar.dimensao == null) return null;
        JsonObject dimensao = dimension(lugar.dimensao);
        // Wrapped in a one-child AND so the shape matches the case with a biome.
        if (lugar.bioma == null) return grupo("AND", dimensao);
        JsonObject bioma = new JsonObject();
        bioma.addProperty("type", "BIOME");
        bioma.addProperty("biome", lugar.bioma);
        return grupo("AND", dimensao, bioma);
    }

    // ----------------------------------------------------------- recompensas

    /** Recompensa de TP. */
    static JsonObject recTp(BigInteger quantia) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "TPS");
        // Stored as a BigInteger number, so large TP values keep every digit.
        o.addProperty("amount", quantia);
        return o;
    }

    /** Recompensa de nivel de skill. */
    static JsonObject recSkill(String skill, int level) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "SKILL");
        o.addProperty("skill", skill);
        o.addProperty("level", level);
        return o;
    }

    /** Reserva de dado que o mod nao le - fica como doc ao lado do passo. */
    static JsonObject reservar(JsonObject passo, String campo, String quandoVirar) {
        JsonObject r = new JsonObject();
        r.addProperty("reserva", true);
        r.addProperty("uso", quandoVirar);
        // The "_" prefix keeps the reserve apart from the real field. Reusing the same campo
        // overwrites the earlier reserve.
        passo.add("_" + campo, r);
        return passo;
    }

    /** Reserva de dado com um contrato JSON (aspas simples viram duplas). */
    static JsonObject reservar(JsonObject passo, String campo, String uso, String contrato) {
        // Creates the "_"+campo object that the next line reads back.
        reservar(passo, campo, uso);
        if (contrato != null)
            passo.getAsJsonObject("_" + campo).add("contrato", JsonParser.parseString(contrato.replace('\'', '"')));
        return passo;
    }

}
