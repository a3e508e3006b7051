/*
 * Works out, on the server, where a player's dragon quest step should guide them, as a dimension,
 * floored block coordinates and a label. A target from EsferasMissao wins first. Otherwise the
 * step needs a scene from the config, a non-negative summon index and a script. Porunga scripts
 * point to an elder in the player's current Namek dimension. Other scripts point to bulma until
 * the player has all seven, then to the circle. Null means no guidance, while SEM_ALVO means
 * guidance without a location.
 */
package com.dragonminez.champions.dragon.cena;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;

import net.minecraft.server.level.ServerPlayer;

public final class CenaDragaoGuia {

    private CenaDragaoGuia() {}

    public record Alvo(String dimensao, int x, int y, int z, String rotulo) {
        /**
         * Compares by identity, so a separately built record with the same fields is not treated
         * as SEM_ALVO.
         */
        public boolean semAlvo() {
            return this == SEM_ALVO;
        }
    }

    public static final Alvo SEM_ALVO = new Alvo("", 0, 0, 0, "");

    /**
     * Math.floor instead of a plain cast keeps negative coordinates correct: -0.5 becomes -1, not
     * 0.
     */
    static Alvo de(CenaDragao.Ponto ponto) {
        return new Alvo(ponto.dim(),
                (int) Math.floor(ponto.x()),
                (int) Math.floor(ponto.y()),
                (int) Math.floor(ponto.z()),
                ponto.rotulo());
    }

    public static Alvo alvo(ServerPlayer player, PlayerQuestData data, String chave, Quest quest) {
        try {
            if (player == null) return null;
            Alvo esfera = EsferasMissao.alvo(player, data, chave, quest);
            if (esfera != null) return esfera;
            CenaDragaoRegras.Config config = CenaDragao.cfg();
            String cena = CenaDragaoRegras.cenaDe(config, chave);
            if (cena == null) return null;
            // A negative summon index means this step summons nothing, so no target.
            if (CenaDragaoRegras.summonDaVez(quest, data, chave) < 0) return null;
            CenaDragaoRegras.Roteiro roteiro = CenaDragaoRegras.roteiro(cena);
            if (roteiro == null) return null;
            String dimensao = player.m_9236_().m_46472_().m_135782_().toString();

            if (roteiro.porunga()) {
                if (!CenaDragao.ehNamek(dimensao)) return null;
                CenaDragao.Ponto ancioLembrado = CenaDragao.anciaoLembrado(player);
                // The remembered elder is tried before the installed one, and each counts only in
                // the player's current dimension.
                if (ancioLembrado != null && ancioLembrado.dim().equals(dimensao)) return de(ancioLembrado);
                CenaDragao.Ponto ancioInstalado = CenaDragao.anciaoInstalado();
                if (ancioInstalado != null && ancioInstalado.dim().equals(dimensao)) return de(ancioInstalado);
                return CenaDragao.ritoSemAnciao(config) ? SEM_ALVO : null;
            }

            if (!CenaDragaoRegras.temAs7(CenaDragao.mascara(player))) {
                CenaDragao.Ponto bulma = CenaDragao.bulma();
                if (bulma != null) return de(bulma);
                // Without a bulma point, SEM_ALVO is returned only when entregarFaltantes is set.
                return config.entregarFaltantes ? SEM_ALVO : null;
            }

            CenaDragao.Ponto circulo = CenaDragao.circulo();
            return circulo != null ? de(circulo) : SEM_ALVO;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
