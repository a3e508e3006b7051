/*
 * Static facade over a player's racial tree: it grants points from receipts, reads free and total
 * points, unlocked nodes, respec count and tree index, and triggers resets. Each player-based
 * method first fetches StatsData through the stats capability and returns a neutral value (false,
 * 0 or 0L) when the player or capability is absent. Successful grants push the updated state to
 * the client through LinhagemRede.sync with flag 0. The String overloads resolve the player by
 * name and delegate to the ServerPlayer versions.
 */
package com.dragonminez.champions.linhagem.api;

import com.dragonminez.champions.api.linhagem.ChampionsLinhagemApi;
import com.dragonminez.champions.character.CharacterSlotGuards;
import com.dragonminez.champions.linhagem.LinhagemConfig;
import com.dragonminez.champions.linhagem.LinhagemIds;
import com.dragonminez.champions.linhagem.LinhagemRecibos;
import com.dragonminez.champions.linhagem.LinhagemRede;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.linhagem.RacialTreeData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class ChampionsRacialTreeApi {

    private ChampionsRacialTreeApi() {
        // Fachada estática.
    }

    /**
     * A null player or an empty capability yields null, which every caller treats as nothing to
     * do.
     */
    private static StatsData dados(ServerPlayer jogador) {
        return jogador == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
    }

    public static boolean grant(ServerPlayer jogador, String recibo, int pontos) {
        StatsData stats = dados(jogador);
        // The receipt is checked before the tree is touched, so an invalid receipt never reaches
        // conceder.
        if (stats == null || !RacialTreeData.reciboValido(recibo)) {
            return false;
        }
        // A negative amount means "use the configured default for this receipt": grant(p, r, -1)
        // takes pontosPadrao, while grant(p, r, 0) explicitly grants zero.
        int pontosFinal = pontos < 0
                ? LinhagemRecibos.pontosPadrao(recibo, LinhagemConfig.get().pontos)
                : pontos;
        // When the tree refuses the grant, no sync is sent and the caller gets false.
        if (!stats.getRacialTree().conceder(recibo, pontosFinal)) {
            return false;
        }
        LinhagemRede.sync(jogador, stats, (byte) 0);
        return true;
    }

    public static int grantUpTo(ServerPlayer jogador, String fonte, int rank) {
        StatsData stats = dados(jogador);
        if (stats == null) {
            return 0;
        }
        LinhagemConfig.Pontos pts = LinhagemConfig.get().pontos;
        // Any source other than "prestige", in any letter case, uses the mastery points per rank;
        // this includes null.
        int pr = "prestige".equalsIgnoreCase(fonte) ? pts.prestige : pts.mastery;
        int novos = LinhagemRecibos.ateRank(stats.getRacialTree(), fonte, rank, pr);
        // A sync is sent only when ateRank reports a positive count, so repeating a call at the
        // same rank sends no packet when that count is zero.
        if (novos > 0) {
            LinhagemRede.sync(jogador, stats, (byte) 0);
        }
        return novos;
    }

    public static int points(ServerPlayer jogador) {
        StatsData stats = dados(jogador);
        return stats == null ? 0 : stats.getRacialTree().livres();
    }

    public static int total(ServerPlayer jogador) {
        StatsData stats = dados(jogador);
        return stats == null ? 0 : stats.getRacialTree().total();
    }

    public static long unlocked(ServerPlayer jogador) {
        StatsData stats = dados(jogador);
        return stats == null ? 0L : stats.getRacialTree().desbloqueadas();
    }

    /**
     * The tree index comes from LinhagemIds rather than StatsData, so it does not depend on the
     * capability being present.
     */
    public static int tree(ServerPlayer jogador) {
        return LinhagemIds.racaDe(jogador);
    }

    public static int respecs(ServerPlayer jogador) {
        StatsData stats = dados(jogador);
        return stats == null ? 0 : stats.getRacialTree().respecs();
    }

    public static boolean canReset(ServerPlayer jogador) {
        StatsData stats = dados(jogador);
        // A reset is allowed only when the slot guards return no block key for this player.
        return stats != null && CharacterSlotGuards.blockKey(jogador, stats) == null;
    }

    public static void resetTree(ServerPlayer jogador, String motivo) {
        if (jogador == null) {
            return;
        }
        // A null reason becomes "zeni". Only "admin" in any case passes false as the last argument
        // to redistribuir; every other reason passes true.
        String m = motivo == null ? "zeni" : motivo.trim();
        LinhagemServico.redistribuir(jogador, m, !"admin".equalsIgnoreCase(m));
    }

    public static boolean hiddenBody(Entity entidade) {
        return LinhagemServico.corpoOculto(entidade);
    }

    public static int reload() {
        return ChampionsLinhagemApi.reload();
    }

    public static String respecZeni() {
        return ChampionsLinhagemApi.respecPrice();
    }

    // ===== Sobrecargas por nome de jogador =====
    public static boolean grant(String jogador, String recibo, int pontos) {
        // A name that does not resolve goes to the ServerPlayer version, which handles a null
        // player by returning its neutral value.
        return grant(LinhagemServico.porNome(jogador), recibo, pontos);
    }

    public static int grantUpTo(String jogador, String fonte, int rank) {
        return grantUpTo(LinhagemServico.porNome(jogador), fonte, rank);
    }

    public static int points(String jogador) {
        return points(LinhagemServico.porNome(jogador));
    }

    public static int total(String jogador) {
        return total(LinhagemServico.porNome(jogador));
    }

    public static long unlocked(String jogador) {
        return unlocked(LinhagemServico.porNome(jogador));
    }

    public static int tree(String jogador) {
        return tree(LinhagemServico.porNome(jogador));
    }

    public static int respecs(String jogador) {
        return respecs(LinhagemServico.porNome(jogador));
    }

    public static boolean canReset(String jogador) {
        return canReset(LinhagemServico.porNome(jogador));
    }

    public static void resetTree(String jogador, String motivo) {
        resetTree(LinhagemServico.porNome(jogador), motivo);
    }
}
