package com.dragonminez.champions.linhagem;

import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Consulta do ESTADO das passivas de um jogador.
 *
 * Ids são validados contra a árvore da raça do jogador: pedir um id de outra raça devolve 0.
 */
public final class LinhagemConsulta {

    private LinhagemConsulta() {
    }

    /** Ids canônicos das passivas ativas do jogador. */
    public static List<String> ativas(ServerPlayer p) {
        List<String> l = new ArrayList<>();
        LinhagemRuntime.Jogador j = LinhagemServico.runtimeOuNovo(p);
        if (j == null) return l;
        for (Passiva pas : j.ativas) l.add(pas.id());
        return l;
    }

    /** Nó LOCAL da raça do jogador para o id, ou -1 — nunca abre nó de outra raça. */
    public static int noDe(ServerPlayer p, String id) {
        int g = LinhagemIds.globalDe(id);
        int raca = LinhagemIds.racaDe(p);
        // Global / 20 is the race and global % 20 the local node. With the player's race 2, id 47
        // gives 7; with race 1 it gives -1.
        return g < 0 || raca < 0 || g / 20 != raca ? -1 : g % 20;
    }

    private static boolean ativa(LinhagemRuntime.Jogador j, int no) {
        if (j == null || no < 0) return false;
        for (Passiva pas : j.ativas) if (pas.no() == no) return true;
        return false;
    }

    /** Cargas atuais da passiva; 0 se o nó não está ativo. */
    public static int cargas(ServerPlayer p, String id) {
        LinhagemRuntime.Jogador j = LinhagemServico.runtime(p);
        int no = noDe(p, id);
        // `ativa` ensures j is non-null and no ≥ 0 before the array is indexed.
        return ativa(j, no) ? j.cargas[no] : 0;
    }

    /** Teto de cargas da passiva; 0 se o nó não está ativo. */
    public static int cargasMax(ServerPlayer p, String id) {
        LinhagemRuntime.Jogador j = LinhagemServico.runtime(p);
        int no = noDe(p, id);
        return ativa(j, no) ? j.cargasMax[no] : 0;
    }

    /** Tempo restante da janela aberta da passiva; 0 se fechada ou nó inativo. */
    public static int janela(ServerPlayer p, String id) {
        LinhagemRuntime.Jogador j = LinhagemServico.runtime(p);
        int no = noDe(p, id);
        if (!ativa(j, no)) return 0;
        long falta = j.janelaAte[no] - LinhagemRelogio.agora();
        // Narrows to int; an expired window gives 0.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, falta));
    }

    /** Recarga restante da passiva; 0 se não há dados ou o id é desconhecido. */
    public static int recarga(ServerPlayer p, String id) {
        int g = LinhagemIds.globalDe(id);
        StatsData d = LinhagemServico.dados(p);
        // Uses the global id without checking race or active state. A negative cooldown reads as
        // 0.
        return d == null || g < 0 ? 0 : Math.max(0, d.getCooldowns().getCooldown(LinhagemEfeitos.chaveRecarga(g)));
    }

    /** Se o jogador está em combate. */
    public static boolean emLuta(ServerPlayer p) {
        LinhagemRuntime.Jogador j = LinhagemServico.runtime(p);
        return j != null && j.emLuta;
    }

    /** Se o salvamento de morte já foi gasto NESTA luta. */
    public static boolean salvouNaLuta(ServerPlayer p) {
        LinhagemRuntime.Jogador j = LinhagemServico.runtime(p);
        return j != null && j.salvouNaLuta;
    }

    /**
     * Snapshot em JSON: raça, pontos, desbloqueios e o estado das passivas que o jogador tem AGORA.
     */
    public static String json(ServerPlayer p) {
        JsonObject o = new JsonObject();
        StatsData d = LinhagemServico.dados(p);
        int raca = LinhagemIds.racaDe(d);
        // An unknown race is reported as an empty string.
        o.addProperty("tree", raca < 0 ? "" : LinhagemIds.RACAS[raca]);
        RacialTreeData t = d == null ? null : d.getRacialTree();
        o.addProperty("points", t == null ? 0 : t.livres());
        o.addProperty("total", t == null ? 0 : t.total());
        o.addProperty("spent", t == null ? 0 : t.gasto());
        o.addProperty("unlocked", t == null ? 0L : t.desbloqueadas());
        o.addProperty("respecs", t == null ? 0 : t.respecs());
        o.addProperty("suspended", LinhagemServico.suspensa(p));
        o.addProperty("inFight", emLuta(p));
        o.addProperty("deathSaveUsed", salvouNaLuta(p));
        JsonArray ativas = new JsonArray();
        // Each field below resolves the runtime again through its own query.
        for (String id : ativas(p)) {
            JsonObject a = new JsonObject();
            a.addProperty("id", id);
            a.addProperty("charges", cargas(p, id));
            a.addProperty("maxCharges", cargasMax(p, id));
            a.addProperty("window", janela(p, id));
            a.addProperty("cooldown", recarga(p, id));
            ativas.add(a);
        }
        o.add("active", ativas);
        return o.toString();
    }
}
