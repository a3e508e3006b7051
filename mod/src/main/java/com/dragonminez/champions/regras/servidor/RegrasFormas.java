/*
 * Gives the tier of a player's active form or stack form for the combat rules. The form's
 * championsTier and legendary stack, taken from FormConfig, are passed to RegrasTiers together
 * with an override map read from tiers_formas.json. recarregarSeMudou creates that file with
 * example content if it is missing, and parses it only when its modification time changes; any
 * error resets the override to empty. racialForaDaRegra and pilhaForaDaRegra compare the resulting
 * tiers with the rules' form mode and maximum tier.
 */
package com.dragonminez.champions.regras.servidor;

import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.regras.RegrasTiers;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Tiers de forma para as regras de combate: o mapa do mod, com override lido do JSON tiers_formas.json.
 */
public final class RegrasFormas {

    private static final Logger LOG = LogUtils.getLogger();
    static final String ARQUIVO = "tiers_formas.json";

    /** Conteúdo escrito quando o arquivo ainda não existe. */
    private static final String EXEMPLO = "{\n"
            + "  \"_leia\": \"Regras de combate (torneios, duelos): o tier de cada forma para 'formas: ATE(n)'. "
            + "Sem entrada aqui, vale o mapa do mod: a forma da historia = o championsTier (1..7, a ordem da saga "
            + "da raca), androide = championsTier - 1 (a base do androide = 0), lendaria = 7 + o stack, o resto "
            + "(deuses, pilhas que nao sao o Kaioken) fica acima de qualquer teto. Chaves: 'raca/grupo/forma', "
            + "'grupo/forma', 'raca/grupo/*', 'grupo/*', 'pilha:grupo/forma', 'pilha:grupo/*'. "
            + "Exemplo: \\\"saiyan/godforms/*\\\": 8\",\n"
            + "  \"tiers\": {}\n"
            + "}\n";

    /**
     * Replaced whole with an immutable map on each reload, so readers see either the old or the
     * new map.
     */
    private static volatile Map<String, Integer> override = Map.of();
    /**
     * Starts at Long.MIN_VALUE so the first reload always parses; -1 marks the last attempt as
     * failed.
     */
    private static volatile long lidoMtime = Long.MIN_VALUE;

    private RegrasFormas() {}

    /** Tier da forma ativa. Base (sem forma) vale 0. */
    public static int tierAtivo(StatsData data) {
        if (data == null || !data.getCharacter().hasActiveForm()) return 0;
        com.dragonminez.common.stats.character.Character c = data.getCharacter();
        return tier(data, c.getActiveFormGroup(), c.getActiveForm(), false, c.getActiveFormData());
    }

    /** Tier da pilha ativa. O Kaioken vale 0 (tem regra própria). */
    public static int tierPilhaAtiva(StatsData data) {
        if (data == null || !data.getCharacter().hasActiveStackForm()) return 0;
        com.dragonminez.common.stats.character.Character c = data.getCharacter();
        if ("kaioken".equalsIgnoreCase(c.getActiveStackFormGroup())) return 0;
        return tier(data, c.getActiveStackFormGroup(), c.getActiveStackForm(), true,
            c.getActiveStackFormData());
    }

    /** Tier por nome: o mapa do mod resolve no FormConfig de runtime; o JSON de regras sempre manda. */
    public static int tier(StatsData data, String grupo, String forma, boolean pilha) {
        // A blank group or form means no form, tier 0.
        if (grupo == null || grupo.isBlank() || forma == null || forma.isBlank()) return 0;
        FormConfig.FormData fd = null;
        // A failed config lookup leaves fd null, so RegrasTiers receives championsTier 0 and
        // legendary stack 0 and decides from the override alone.
        try {
            fd = pilha ? ConfigManager.getStackForm(grupo, forma)
                    : ConfigManager.getForm(data == null ? "" : data.getCharacter().getRaceName(), grupo, forma);
        } catch (RuntimeException ignored) {
        }
        return tier(data, grupo, forma, pilha, fd);
    }

    private static int tier(StatsData data, String grupo, String forma, boolean pilha, FormConfig.FormData fd) {
        // The race is passed only for racial forms; stack forms always use an empty race.
        String raca = !pilha && data != null ? data.getCharacter().getRaceName() : "";
        int championsTier = fd == null ? 0 : fd.getChampionsTier();
        int lendaria = fd == null ? 0 : fd.getChampionsLegendaryStack();
        return RegrasTiers.tier(raca, grupo, forma, pilha, championsTier, lendaria, override);
    }

    /** Tier de um "grupo/forma" solto, com prefixo "pilha:" opcional; inválido vale 1000. */
    public static int tierDoDetalhe(StatsData data, String detalhe) {
        if (detalhe == null) return 1000;
        String d = detalhe.trim();
        // The prefix check ignores case, so "PILHA:" also marks a stack form.
        boolean pilha = d.regionMatches(true, 0, "pilha:", 0, "pilha:".length());
        if (pilha) d = d.substring("pilha:".length());
        // Splits at the first slash: "a/b/c" gives group "a" and form "b/c". "/ssj" (slash at 0)
        // and "saiyan/" (slash last) both return 1000.
        int barra = d.indexOf('/');
        if (barra <= 0 || barra >= d.length() - 1) return 1000;
        return tier(data, d.substring(0, barra), d.substring(barra + 1), pilha);
    }

    /** A forma racial ativa está fora da regra? */
    public static boolean racialForaDaRegra(StatsData data, RegrasDeCombate r) {
        if (r == null || data == null || r.formas() == RegrasDeCombate.Formas.LIVRES) return false;
        int t = tierAtivo(data);
        // Tier 0 (base or unmapped) is never out of the rule; PROIBIDAS rejects any positive tier,
        // otherwise for example max 3 with tier 4 is out.
        return t > 0 && (r.formas() == RegrasDeCombate.Formas.PROIBIDAS || t > r.formaTierMax());
    }

    public static boolean pilhaForaDaRegra(StatsData data, RegrasDeCombate r) {
        if (r == null || data == null || !data.getCharacter().hasActiveStackForm()) return false;
        // Kaioken is decided by its own flag before the LIVRES check, so it can be refused even
        // when forms are free.
        if ("kaioken".equalsIgnoreCase(data.getCharacter().getActiveStackFormGroup())) {
            return !r.kaioken();
        }
        if (r.formas() == RegrasDeCombate.Formas.LIVRES) return false;
        int t = tierPilhaAtiva(data);
        return t > 0 && (r.formas() == RegrasDeCombate.Formas.PROIBIDAS || t > r.formaTierMax());
    }

    static Path caminho() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("regras").resolve(ARQUIVO);
    }

    /** Relê o JSON se a data de modificação mudou; cria o exemplo se faltar. Erro volta ao mapa do mod. */
    public static void recarregarSeMudou() {
        try {
            Path p = caminho();
            // The example is written only when the file is missing; its "tiers" object is empty,
            // so it adds no overrides.
            if (!Files.exists(p)) {
                Files.createDirectories(p.getParent());
                Files.writeString(p, EXEMPLO, StandardCharsets.UTF_8);
            }
            long m = Files.getLastModifiedTime(p).toMillis();
            // An unchanged modification time skips parsing entirely.
            if (m == lidoMtime) return;
            JsonObject raiz = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
            // lidoMtime is updated only after the parse succeeds, so a failed read is retried on
            // the next call.
            override = Map.copyOf(RegrasTiers.lerOverride(raiz));
            lidoMtime = m;
            if (!override.isEmpty()) LOG.info("[Regras] {} entradas de tier de forma em {}", override.size(), p);
        } catch (Exception e) {
            // The warning is logged only on the first failure in a row; lidoMtime stays -1 until a
            // successful read, so later failures are quiet.
            if (lidoMtime != -1) LOG.warn("[Regras] {} ilegível ({}); vale o mapa do mod", ARQUIVO, e.toString());
            lidoMtime = -1;
            override = Map.of();
        }
    }
}
