/*
 * Answers questions about each player's ambient state from AmbienteServico's maps and the config,
 * and can also clear all personal ambients. enviado formats what was last sent. fonte reports
 * which source applies, checked in a fixed priority. pessoais and limparPessoais walk the personal
 * map by UUID, resolving online players through the server.
 */
package com.dragonminez.champions.ambiente.servidor;

import com.dragonminez.champions.ambiente.comum.AmbienteTema;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.luta.AmbienteZona;
import com.dragonminez.common.compat.WorldGuardCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Ponte de consulta ao estado do ambiente de cada jogador. */
public final class AmbienteApiPonte {

    private AmbienteApiPonte() {
    }

    public static String enviado(ServerPlayer player) {
        AmbienteServico.Enviado valor = player == null ? null
                : AmbienteServico.ENVIADO.get(player.m_20148_());
        // A null player, no record, or an empty theme all give the empty string.
        if (valor == null || valor.tema().isEmpty()) return "";
        // Formats as tema@k with two decimals in the root locale, so k 0.5 gives "@0.50".
        return valor.tema() + "@" + String.format(Locale.ROOT, "%.2f", valor.k());
    }

    public static String fonte(ServerPlayer player) {
        if (player == null) return "";
        AmbienteConfig config = AmbienteConfig.get();
        // Priority order: a boss zone wins even when the ambient is off, then off, an active
        // preview, personal, a WorldGuard region, the global dimension list, and finally nenhum.
        // Errors in the zone or region checks skip that source.
        try {
            if (BossesChave.ligada()
                    && AmbienteZona.valor(player) != null) {
                return "zona";
            }
        } catch (RuntimeException | LinkageError ignorado) {
        }
        if (!config.ativo) return "desligado";
        AmbienteServico.Preview preview = AmbienteServico.PREVIEW.get(player.m_20148_());
        // A preview past ateMs counts as absent even while it is still in the map.
        if (preview != null && System.currentTimeMillis() < preview.ateMs()) return "preview";
        if (AmbienteServico.PESSOAL.containsKey(player.m_20148_())) return "pessoal";
        try {
            var ativa = AmbienteTema.analisar(WorldGuardCompat.getAmbience(
                    player.m_9236_(), player.m_20183_(), config.regioes));
            if (!ativa.vazio()) return "regiao";
        } catch (RuntimeException | LinkageError ignorado) {
        }
        // Global applies only when a non-blank global theme is set and the player's dimension id
        // is in the list.
        if (!config.global.isBlank() && config.globalDimensoes.contains(player.m_9236_()
                .m_46472_().m_135782_().toString())) {
            return "global";
        }
        return "nenhum";
    }

    public static long previewRestanteMs(ServerPlayer player) {
        AmbienteServico.Preview preview = player == null ? null
                : AmbienteServico.PREVIEW.get(player.m_20148_());
        // Clamped at 0, so an expired preview reports 0 instead of a negative value.
        return preview == null ? 0L : Math.max(0L, preview.ateMs() - System.currentTimeMillis());
    }

    public static List<String> pessoais(MinecraftServer server) {
        List<String> nomes = new ArrayList<>();
        for (UUID uuid : new ArrayList<>(AmbienteServico.PESSOAL.keySet())) {
            ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(uuid);
            // Players who cannot be resolved are listed by their UUID string.
            nomes.add(player == null ? uuid.toString() : player.m_36316_().getName());
        }
        return nomes;
    }

    public static int limparPessoais(MinecraftServer server) {
        int quantidade = 0;
        // Iterating a copy of the keys lets the loop remove entries safely. Online players are
        // reset through pessoal(player, null), offline ones are simply dropped, and both count
        // toward the total.
        for (UUID uuid : new ArrayList<>(AmbienteServico.PESSOAL.keySet())) {
            ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(uuid);
            if (player != null) {
                AmbienteServico.pessoal(player, null);
            } else {
                AmbienteServico.PESSOAL.remove(uuid);
            }
            quantidade++;
        }
        return quantidade;
    }
}
