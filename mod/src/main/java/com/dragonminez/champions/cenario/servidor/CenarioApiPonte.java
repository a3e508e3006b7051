package com.dragonminez.champions.cenario.servidor;

import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.cenario.comum.CenarioDef;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * A mão servidor-only pro lado da API (planejar e conferir).
 *
 * <p>Tudo plano (string/bool/number) e síncrono: lista de ids, estado JSON de
 * um cenário, e os SETTERS que mudam a config e mandam o payload novo pra todo
 * mundo pelo MESMO {@link CenarioServico} do /dmzcenario dentro do jogo.
 * Toda chamada de mudança vem COM o {@code MinecraftServer} atual.
 */
public final class CenarioApiPonte {

    private CenarioApiPonte() {}

    /** Ids dos cenários resolvidos, na ordem do /dmzcenario lista. */
    public static List<String> ids() {
        List<String> ids = new ArrayList<>();
        // The order is whatever resolvidos() returns, the same source /dmzcenario lista walks.
        for (CenarioDef c : CenarioConfig.resolvidos()) {
            ids.add(c.id);
        }
        return ids;
    }

    /** Se o id é um cenário conhecido. */
    public static boolean existe(String id) {
        return CenarioConfig.existe(id);
    }

    /** Se a chave geral dos cenários tá LIGADA. */
    public static boolean geral() {
        return CenarioConfig.get().ativo;
    }

    /**
     * Estado JSON de um cenário (um objeto plano): id, nome, ativo, o ponto
     * (marcado + dimensao + origem + giro), raio, alcance dos efeitos, tema,
     * quantos renders, e a lista de problemas (o mesmo diagnóstico do
     * /dmzcenario status). Vazio se o id não existe. {@code visivel} já leva
     * a chave geral em conta.
     */
    public static String estadoJson(String id) {
        CenarioDef c = CenarioConfig.resolvido(id);
        // Unknown ids yield an empty string rather than null, so callers test for emptiness.
        if (c == null) return "";
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("nome", c.nome);
        o.addProperty("ativo", c.ativo);
        o.addProperty("marcado", c.marcado());
        o.addProperty("dimensao", c.dimensao);
        // origem is null once a scenario is unmarked (desmarcar sets it so), so the array is only
        // written for marked scenarios.
        if (c.marcado()) {
            JsonArray ori = new JsonArray();
            for (int i = 0; i < 3; i++) ori.add(c.origem[i]);
            o.add("origem", ori);
        }
        o.addProperty("giro", c.giro);
        o.addProperty("raio", c.raio);
        o.addProperty("alcanceEfeitos", c.alcanceEfeitos);
        o.addProperty("tema", c.tema);
        o.addProperty("renders", c.renders.size());
        // Same four conditions as the filter in avisar. Change both together, or the JSON and the
        // notice will disagree about which scenarios are showing.
        o.addProperty("visivel", geral() && c.ativo && c.marcado() && !CenarioDef.temErro(c.problemas()));
        JsonArray probs = new JsonArray();
        for (String p : c.problemas()) probs.add(p);
        o.add("problemas", probs);
        return o.toString();
    }

    /** Liga/desliga a chave geral (some/aparece pra todos, na hora). */
    public static void ligarGeral(MinecraftServer server, boolean ligar) {
        CenarioConfig.get().ativo = ligar;
        // Every setter must call mudou after its write. Without it, clients keep the old payload
        // until some later change.
        CenarioServico.mudou(server);
    }

    /** Liga/desliga um cenário (o mesmo ponto, só o ativo). */
    public static void ligar(MinecraftServer server, String id, boolean ligar) {
        CenarioConfig.sobre(id).ativo = ligar;
        CenarioServico.mudou(server);
    }

    /**
     * Marca o ponto de colagem de um cenário na dimensao e bloco dados
     * (coordenadas arredondadas pra baixo, igual ao /dmzcenario origem).
     */
    public static void marcar(MinecraftServer server, String id, String dimensao, double x, double y, double z) {
        CenarioConfig.Sobre e = CenarioConfig.sobre(id);
        // This uses floor, not truncation: -0.5 becomes -1 and 10.7 becomes 10, which is the block
        // the coordinate lies in.
        e.origem = new double[]{Math.floor(x), Math.floor(y), Math.floor(z)};
        e.dimensao = dimensao;
        CenarioServico.mudou(server);
    }

    /** Desmarca: o cenário some pra TODO mundo. */
    public static void desmarcar(MinecraftServer server, String id) {
        CenarioConfig.sobre(id).origem = null;
        CenarioServico.mudou(server);
    }

    /** Diz QUANTO GIRA o cenário (o //rotate da colagem). */
    public static void giro(MinecraftServer server, String id, int graus0a270) {
        CenarioConfig.sobre(id).giro = graus0a270;
        CenarioServico.mudou(server);
    }

    /** Ajusta o raio do anel, em blocos. */
    public static void raio(MinecraftServer server, String id, double blocos) {
        CenarioConfig.sobre(id).raio = blocos;
        CenarioServico.mudou(server);
    }

    /** Ajusta o alcance dos EFEITOS do cenário. */
    public static void alcanceEfeitos(MinecraftServer server, String id, double alcance) {
        CenarioConfig.sobre(id).alcanceEfeitos = alcance;
        CenarioServico.mudou(server);
    }

    /** Vincula um tema a este cenário. */
    public static void tema(MinecraftServer server, String id, String temaId) {
        CenarioConfig.sobre(id).tema = temaId;
        CenarioServico.mudou(server);
    }

    /** Relê os cenários (jar + config/dragonminez/cenarios.json) e os empurra pra todo mundo. */
    public static void recarregar(MinecraftServer server) {
        CenarioServico.recarregar(server);
    }

    /** Um aviso {@code cenario.mudou} com o snapshot dos ATIVOS, na hora. Engole qualquer erro do aviso. */
    static void avisar(String origem) {
        try {
            // With no listener, the list is never built.
            if (!Avisos.ouvindo("cenario.mudou")) return;
            StringBuilder ativos = new StringBuilder();
            for (CenarioDef c : CenarioConfig.resolvidos()) {
                if (c.ativo && c.marcado() && !CenarioDef.temErro(c.problemas())) {
                    // The comma goes only between ids: two active scenarios give "a,b", and none
                    // gives an empty value.
                    if (ativos.length() > 0) ativos.append(',');
                    ativos.append(c.id);
                }
            }
            // RuntimeException and LinkageError are swallowed so that a failing notice never
            // propagates into the change that triggered it.
            Avisos.emitir("cenario.mudou", "", "", "origem", origem, "geral", geral(), "ativos", ativos);
        } catch (RuntimeException | LinkageError ignorado) { }
    }
}
