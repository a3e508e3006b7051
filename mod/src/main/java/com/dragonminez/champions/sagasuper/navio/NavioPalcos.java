/*
 * Decides where a fight's group and boss stand on the ship. destino checks the anchor and the
 * level's dimension. escolher then requires the fight to be listed, the dojo point to lie within
 * the configured distance of the ship box, and a marker named by the mode.
 */
package com.dragonminez.champions.sagasuper.navio;

import net.minecraft.world.level.Level;

public final class NavioPalcos {

    private NavioPalcos() {}

    public record Destino(double[] grupo, double[] chefe, float yawChefe) {}

    public static Destino destino(String nomeLuta, Level nivel, double[] pontoDojo, String modo) {
        try {
            NavioSagaConfig.Ancora ancora = NavioSaga.ancora();
            if (ancora == null || !NavioSaga.naDimensao(ancora, nivel)) return null;
            return escolher(NavioSaga.cfg(), ancora, nomeLuta, pontoDojo, modo);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Destino escolher(NavioSagaConfig cfg, NavioSagaConfig.Ancora ancora,
                                   String nomeLuta, double[] pontoDojo, String modo) {
        if (cfg == null || ancora == null || !cfg.ativo || !cfg.palcos.ativo
                || nomeLuta == null || modo == null || modo.isEmpty()) return null;
        if (!cfg.palcos.lutas.contains(nomeLuta)) return null;
        if (pontoDojo == null || pontoDojo.length < 3) return null;
        if (NavioMarcadores.distCaixaH(ancora.vetor(), pontoDojo[0], pontoDojo[2]) > cfg.palcos.raioMax) return null;

        NavioMarcadores.Ponto grupo = cfg.ponto(modo);
        if (grupo == null) return null;

        NavioMarcadores.Ponto chefe = cfg.ponto(modo + ".chefe");
        double[] gw = ancora.ponto(grupo);
        // Without a "<modo>.chefe" marker the boss stands 7 blocks along the group's yaw, turned
        // back to face it. With yaw 90, sin is 1 and cos 0, so the boss is 7 blocks towards -x at
        // yaw 270.
        if (chefe == null) {
            double rad = Math.toRadians(grupo.yaw());
            double[] ch = {gw[0] - 7.0 * Math.sin(rad), gw[1], gw[2] + 7.0 * Math.cos(rad)};
            return new Destino(gw, ch, grupo.yaw() + 180f);
        }
        double[] cw = ancora.ponto(chefe);
        return new Destino(gw, cw, chefe.yaw());
    }
}
