package com.dragonminez.champions.combat.it.client;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.network.ITTargetEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Integração do IT com a tela de alvos: completa a lista com os parceiros conhecidos
 * no cliente e desenha o estado de cada parceiro na sua linha.
 */
public final class CombatITTela {
    private CombatITTela() {
    }

    /**
     * Lista de alvos: as entradas do servidor (EXTERNAL só se forem parceiros conhecidos,
     * sem repetição) mais os parceiros do cliente que ainda não apareceram.
     */
    public static List<ITTargetEntry> lista(List<ITTargetEntry> doServidor) {
        List<ITTargetEntry> base = doServidor == null ? List.of() : doServidor;
        CombatITEstado est = CombatITClient.ESTADO;
        // Before the first state arrives, the server list is returned as is, unfiltered.
        if (!est.recebeu()) return base;
        List<ITTargetEntry> out = new ArrayList<>();
        Set<String> vistos = new HashSet<>();
        for (ITTargetEntry e : base) {
            if (e == null) continue;
            // Non-EXTERNAL entries pass through untouched, duplicates included.
            if (e.getType() != ITTargetEntry.Type.EXTERNAL) {
                out.add(e);
                continue;
            }
            // An EXTERNAL entry is kept only for a known partner, and only on its first
            // occurrence. Marking it seen also keeps the client loop from adding it again.
            if (est.parceiro(e.getId()) != null && vistos.add(e.getId())) out.add(e);
        }
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        String dim = me == null ? "" : me.m_9236_().m_46472_().m_135782_().toString();
        for (CombatITEstado.Parceiro p : est.lista()) {
            // Partners the server did not list are appended after the server entries. They carry
            // the local player's current dimension.
            if (vistos.add(p.uuid)) {
                out.add(new ITTargetEntry(ITTargetEntry.Type.EXTERNAL, p.uuid,
                        p.nome, dim, p.noAlcance));
            }
        }
        return out;
    }

    /**
     * Alvos EXTERNAL só são alcançáveis se o parceiro estiver vivo e no alcance;
     * os demais seguem o que o servidor disse.
     */
    public static boolean alcancavel(ITTargetEntry.Type tipo, String id, boolean doServidor) {
        if (tipo != ITTargetEntry.Type.EXTERNAL) return doServidor;
        CombatITEstado est = CombatITClient.ESTADO;
        // Before the first state arrives, reachability is whatever the server said.
        if (!est.recebeu()) return doServidor;
        CombatITEstado.Parceiro p = est.parceiro(id);
        // An unknown partner is never reachable.
        return p != null && p.vivo() && p.noAlcance;
    }

    /**
     * Desenha o marcador, a distância e a barra do elo na linha de um parceiro EXTERNAL.
     * Não desenha nada para outros tipos ou alvos que não sejam parceiros.
     */
    public static void desenharLinha(GuiGraphics g, ITTargetEntry.Type tipo, String id,
                                     int x, int y, int w, int h) {
        if (tipo != ITTargetEntry.Type.EXTERNAL) return;
        CombatITEstado.Parceiro p = CombatITClient.ESTADO.parceiro(id);
        if (p == null) return;

        int cor = p.noAlcance ? 0xFF94CFE2 : 0xFF8C9DAC;
        int ix = x + 4, iy = y + h / 2 - 1;
        // Rows of width 1, 3, 5, 3, 1 form the diamond.
        for (int i = -2; i <= 2; i++) {                 // losango de 5px centrado na linha
            int meia = 2 - Math.abs(i);
            g.m_280509_(ix - meia, iy + i, ix + meia + 1, iy + i + 1, cor);
        }

        Font font = Minecraft.m_91087_().f_91062_;
        Component d = Component.m_237110_("gui.dragonminez.combat_it.distance_m",
                        Math.round(p.distancia))
                .m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
        float k = 0.70f;                                // escala do texto da distância
        g.m_280168_().m_85836_();
        // Right-aligned with a 3 px margin. The width is multiplied by k because the text is drawn
        // scaled.
        g.m_280168_().m_252880_(x + w - 3 - font.m_92852_(d) * k, y + 2.5f, 0f);
        g.m_280168_().m_85841_(k, k, 1f);
        g.m_280614_(font, d, 0, 0, p.noAlcance ? 0xFFE4EDF3 : 0xFF8C9DAC, false);
        g.m_280168_().m_85849_();

        int bx0 = x + 10, bx1 = x + w - 4, by = y + h - 4;  // barra do elo
        g.m_280509_(bx0, by, bx1, by + 2, ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.35f));
        int cheio = bx0 + Math.round((bx1 - bx0) * p.fracaoElo());
        // Skips a zero-width fill. For example, a 100 px bar at a fraction of 0.25 fills 25 px.
        if (cheio > bx0) {
            g.m_280509_(bx0, by, cheio, by + 2,
                    ChampionsMenuTheme.alpha(p.noAlcance ? 0xFF94CFE2 : 0xFF8C9DAC, 0.9f));
        }
    }
}
