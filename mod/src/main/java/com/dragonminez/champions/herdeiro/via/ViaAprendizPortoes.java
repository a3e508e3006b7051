/*
 * Decides whether a server player may travel to a dimension. Only the demon realm and the three
 * dimensions in PELA_NAVE are gated, and every other id passes. temAcesso normalizes the id,
 * checks the player's current dimension and stats, and then applies either the quest rule or the
 * space pod destination unlock rules.
 */
package com.dragonminez.champions.herdeiro.via;

import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

public final class ViaAprendizPortoes {

    private ViaAprendizPortoes() {}

    public static final String REINO_DOS_DEMONIOS = "dragonminez:demon_realm";
    public static final String MISSAO_REINO = "daima_saga:3";

    public static final Set<String> PELA_NAVE = Set.of(
            "dragonminez:otherworld",
            "dragonminez:sacredkaiplanet",
            "dragonminez:time_chamber"
    );

    /**
     * Null becomes an empty string and the id is trimmed and lowercased, so "
     * Dragonminez:Otherworld " counts as gated.
     */
    public static boolean temPortao(String dimensao) {
        String d = dimensao == null ? "" : dimensao.trim().toLowerCase(Locale.ROOT);
        return REINO_DOS_DEMONIOS.equals(d) || PELA_NAVE.contains(d);
    }

    public static boolean passaReino(Collection<String> concluidas) {
        return concluidas != null && concluidas.contains(MISSAO_REINO);
    }

    // Sem portao, sempre passa. Com portao: ja estar na dimensao, ter concluido a
    // missao do reino (reino dos demonios) ou cumprir a regra de desbloqueio da nave.
    public static boolean temAcesso(ServerPlayer player, String dimensao) {
        if (player == null || !temPortao(dimensao)) return true;
        // dimensao can't be null here, because a null id is never gated.
        String alvo = dimensao.trim().toLowerCase(Locale.ROOT);
        try {
            if (alvo.equals(player.m_9236_().m_46472_().m_135782_().toString())) return true;
            // Missing stats deny access to any gated dimension other than the current one.
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
            if (data == null) return false;
            if (REINO_DOS_DEMONIOS.equals(alvo)) {
                return passaReino(data.getPlayerQuestData().getRewardChoices().completedQuests());
            }
            // Grants access if any registered destination for the same dimension has unlock rules
            // that pass for this player.
            for (SpacePodDestinationDefinition d : SpacePodDestinationRegistry.getServerDestinations()) {
                if (d != null && d.unlockRules() != null
                        && alvo.equals(d.dimension())
                        && d.unlockRules().test(player)) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
}
