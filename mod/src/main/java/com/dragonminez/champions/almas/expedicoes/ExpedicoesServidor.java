package com.dragonminez.champions.almas.expedicoes;

import com.dbchampions.core.api.ChampionsAlmaApi;
import com.dbchampions.core.api.model.alma.AlmaView;
import com.dbchampions.core.server.soul.expedicao.ExpedicaoApi;
import com.dbchampions.core.server.soul.expedicao.ExpedicaoServico;
import com.dragonminez.champions.almas.servidor.AlmasExtensao;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Ponte das expedições: a projeção do estado para o menu, com nomes e ícones de
 * exibição, e as ações de enviar e receber.
 */
public final class ExpedicoesServidor {

    private ExpedicoesServidor() { }

    private record Aviso(String operacao, String chave) { }

    /** Última recusa de cada jogador, com a chave de tradução; LRU limitada a 1024 entradas. */
    private static final Map<UUID, Aviso> AVISOS = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, Aviso> e) { return size() > 1024; }
    };

    /** Lê o valor de {@code nome} em campos no formato {@code chave=valor;...}; ausente dá vazio. */
    static String campo(String campos, String nome) {
        // Pairs without '=' or with an empty key are skipped, and the first match wins. The value
        // keeps any later '=': "a=1;r=x=2" gives r = "x=2".
        for (String par : campos.split(";")) {
            int i = par.indexOf('=');
            if (i > 0 && par.substring(0, i).equals(nome)) return par.substring(i + 1);
        }
        return "";
    }

    /** A projeção do menu, acrescida das almas do Panteão (até {@link #ALMAS_MAX}), dos nomes,
     * ícones e raridades dos relatos e do último aviso do jogador. */
    static JsonElement projecao(ServerPlayer jogador) {
        JsonObject o = ExpedicaoApi.projecao(jogador);
        // Without "ativas" the projection goes out unchanged, with no almas, names or notice.
        if (!o.has("ativas")) return o;
        AlmaView.Perfil perfil = ChampionsAlmaApi.perfil(jogador);
        Map<String, AlmaView.Definicao> defs = new HashMap<>();
        JsonArray almas = new JsonArray();
        if (perfil != null) {
            for (AlmaView.Definicao d : perfil.catalogo()) defs.put(d.id(), d);
            for (AlmaView.Alma a : perfil.almas()) {
                // Only Panteão souls are listed, in profile order, stopping at ALMAS_MAX.
                if (a.posto() != AlmaView.Posto.PANTEAO || almas.size() >= ALMAS_MAX) continue;
                JsonObject l = new JsonObject();
                l.addProperty("id", a.id());
                l.addProperty("definicao", a.definicao());
                l.addProperty("nome", a.nome());
                l.addProperty("raridade", a.raridade());
                l.addProperty("icone", a.icone());
                l.addProperty("estrelas", a.estrelas());
                l.addProperty("noElo", a.noElo());
                almas.add(l);
            }
        }
        o.add("almas", almas);
        // Assumes "relatos" exists whenever "ativas" does. A definition missing from the catalog,
        // or a null profile, falls back to the definition id as name, an empty icon and rarity 0.
        for (JsonElement e : o.getAsJsonArray("relatos")) {
            JsonObject r = e.getAsJsonObject();
            AlmaView.Definicao d = defs.get(r.get("definicao").getAsString());
            r.addProperty("nome", d == null ? r.get("definicao").getAsString() : d.nome());
            r.addProperty("icone", d == null ? "" : d.icone());
            r.addProperty("raridade", d == null ? 0 : d.raridade());
        }
        Aviso aviso = AVISOS.get(jogador.m_20148_());
        if (aviso != null) {
            o.addProperty("avisoOp", aviso.operacao());
            o.addProperty("aviso", aviso.chave());
        }
        return o;
    }

    private static String responder(ServerPlayer jogador, ExpedicaoServico.Resposta r, String operacao) {
        // A refusal is kept with its operation until the next accepted action by the same player
        // clears it.
        if (r.recusa() != null) AVISOS.put(jogador.m_20148_(), new Aviso(operacao, "almas.expedicao.recusa." + r.recusa()));
        else AVISOS.remove(jogador.m_20148_());
        return r.codigo().name();
    }

    static String enviar(ServerPlayer jogador, String campos, String operacao) {
        return responder(jogador,
                ExpedicaoApi.enviar(jogador, campo(campos, "alma"), campo(campos, "rota"), campo(campos, "moeda"),
                        operacao), operacao);
    }

    static String receber(ServerPlayer jogador, String campos, String operacao) {
        return responder(jogador, ExpedicaoApi.receber(jogador, campo(campos, "partida")), operacao);
    }

    /** Registra a projeção e as ações na extensão das almas durante o setup comum. */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {

        private Setup() { }

        @SubscribeEvent
        public static void setup(FMLCommonSetupEvent e) {
            // Registration is queued with enqueueWork, so it runs on the main thread after the
            // parallel setup phase.
            e.enqueueWork(() -> {
                AlmasExtensao.campo("expedicoes", ExpedicoesServidor::projecao);
                AlmasExtensao.acao("expedicao_enviar", ExpedicoesServidor::enviar);
                AlmasExtensao.acao("expedicao_receber", ExpedicoesServidor::receber);
            });
        }

    }

    /** Máximo de almas do Panteão enviadas na projeção. */
    static final int ALMAS_MAX = 64;
}
