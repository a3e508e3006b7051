/*
 * Adds four space-fauna missions to the daily mission system and feeds progress into it. At common
 * setup it registers defaults for the "diarias" config section: an active flag plus a target and a
 * weight for each action. definicoes appends one mission definition per action to a
 * caller-supplied list, reading weight and target from that config each time it runs. progresso
 * and carona pass progress to DiariasServico only for eligible players, and carona also limits
 * itself to one count per game second.
 */
package com.dragonminez.champions.fauna.espaco.premios;

import com.dragonminez.champions.diarias.DiariasMissoes;
import com.dragonminez.champions.diarias.DiariasServico;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** Diarias extras da fauna espacial. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FaunaDiarias {
    public static final String ETIQUETA = "fauna_voa";
    private static final String SECAO = "diarias";
    private static final int ALVO = 1;
    private static final int PESO = 1;
    /**
     * Weak keys let entries for players who are gone be collected; the value is the last game
     * second in which ride progress was counted.
     */
    private static final Map<ServerPlayer, Integer> ULTIMA_CARONA = new WeakHashMap<>();

    private FaunaDiarias() {}

    @SubscribeEvent
    public static void registrarDiariasDaFauna(FMLCommonSetupEvent evento) {
        // enqueueWork defers the default registration so it runs on the main thread rather than
        // during parallel setup.
        evento.enqueueWork(() -> FaunaEspacoConfig.padraoDaSecao(SECAO, FaunaDiarias::padrao));
    }

    private static JsonObject padrao() {
        JsonObject j = new JsonObject();
        j.addProperty("ativo", true);
        for (Acao acao : Acao.values()) {
            // Produces fields such as "cacar_alvo" and "cacar_peso", each defaulting to 1.
            j.addProperty(acao.chave + "_alvo", ALVO);
            j.addProperty(acao.chave + "_peso", PESO);
        }
        return j;
    }

    public static List<DiariasMissoes.Def> definicoes(List<DiariasMissoes.Def> base) {
        ArrayList<DiariasMissoes.Def> todas = new ArrayList<>(base);
        for (Acao acao : Acao.values()) {
            // An action whose id is already in base is skipped, so the existing definition wins
            // and no duplicate is added; base entries keep their order ahead of the new ones.
            if (base.stream().anyMatch(def -> acao.id.equals(def.id))) continue;
            DiariasMissoes.Def def = new DiariasMissoes.Def(acao.id, acao.id, "fauna", acao.dificuldade,
                    quantidade(acao.chave + "_peso", PESO), quantidade(acao.chave + "_alvo", ALVO), ETIQUETA);
            def.texto = acao.textos;
            todas.add(def);
        }
        return todas;
    }

    public static boolean elegivel(ServerPlayer jogador) {
        // The checks short-circuit, so the stats lookup runs only when the earlier checks pass; a
        // player without the stats capability is treated as not eligible.
        return jogador != null && !(jogador instanceof FakePlayer) && FaunaEspacoChave.ligada()
                && FaunaEspacoConfig.logico(SECAO, "ativo", true)
                && StatsProvider.get(StatsCapability.INSTANCE, jogador)
                .map(dados -> dados.getSkills().hasSkill("fly")).orElse(false);
    }

    public static void progresso(ServerPlayer jogador, Acao acao) {
        if (elegivel(jogador)) DiariasServico.progredir(jogador, acao.id, 1L);
    }

    public static void carona(ServerPlayer jogador) {
        if (!elegivel(jogador)) return;
        // Conta no maximo um progresso por segundo de jogo
        int segundo = jogador.f_19797_ / 20;
        // put records the current second and returns the previous one; null means this player has
        // no earlier ride on record.
        Integer ultimo = ULTIMA_CARONA.put(jogador, segundo);
        if (ultimo == null || ultimo != segundo) DiariasServico.progredir(jogador, Acao.CARONA.id, 1L);
    }

    private static int quantidade(String campo, int padrao) {
        // Clamps the configured value into 0 to Integer.MAX_VALUE, so -5 becomes 0 and 3000000000
        // becomes 2147483647.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, FaunaEspacoConfig.inteiro(SECAO, campo, padrao)));
    }

    public enum Acao {
        CACAR("cacar", "facil", "Abata criaturas no espaço ({0})", "Defeat creatures in space ({0})",
                "Derrota criaturas en el espacio ({0})", "Battez des créatures dans l’espace ({0})"),
        CARONA("carona", "media", "Voe no rastro de um Remador ({0} s)", "Fly in a Rower’s wake ({0} s)",
                "Vuela en la estela de un Remador ({0} s)", "Volez dans le sillage d’un Rameur ({0} s)"),
        COLHER("colher", "media", "Recolha saques da fauna ({0})", "Collect wildlife loot ({0})",
                "Recoge botín de la fauna ({0})", "Ramassez du butin de la faune ({0})"),
        GRANDE("grande", "dificil", "Ganhe medalhas de luta grande ({0})", "Earn medals in large wildlife fights ({0})",
                "Gana medallas de combates de fauna grande ({0})", "Gagnez des médailles en affrontant la grande faune ({0})");

        final String id;
        final String chave;
        final String dificuldade;
        final Map<String, String> textos;

        Acao(String chave, String dificuldade, String pt, String en, String es, String fr) {
            // The id adds the "fauna_" prefix, so CARONA gets "fauna_carona"; the bare chave is
            // used only to build config field names.
            this.id = "fauna_" + chave;
            this.chave = chave;
            this.dificuldade = dificuldade;
            this.textos = Map.of("pt_br", pt, "en_us", en, "es_es", es, "fr_fr", fr);
        }
    }
}
