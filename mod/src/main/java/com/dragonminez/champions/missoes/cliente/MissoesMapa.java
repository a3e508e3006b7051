package com.dragonminez.champions.missoes.cliente;

import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.Saga;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Cliente · A faixa dos Arcos no mapa. Um segmento por arco, na proporção
 * das missões de cada um, cheio conforme as missões feitas. O arco atual
 * ganha moldura; o botão do Códice abre a tela da saga.
 */
@OnlyIn(Dist.CLIENT)
public final class MissoesMapa {

    // | O botão do último desenho – o clique é tratado depois do render.
    private static int bx, by, bw, bh;
    /**
     * Null means no button was drawn in the last frame, so clique ignores clicks.
     */
    private static String sagaDoBotao;

    private MissoesMapa() {}

    /** Desenha a faixa na linha {@code y}, do {@code x} pra {@code x+w}. */
    public static void faixa(GuiGraphics g, Font font, int x, int y, int w,
                             Saga saga, PlayerQuestData pqd, int mx, int my) {
        // Clearing this first means every early return below leaves the button unclickable.
        sagaDoBotao = null;
        if (saga == null) return;
        MissoesPerfis.Perfil p = MissoesPerfis.perfil(saga.getId());
        if (p == null || p.arcos().isEmpty()) return; // saga sem arcos – o mapa segue como era

        List<Quest> qs = saga.getQuests();
        int h = 15;
        // | O botão do Códice fica na mesma linha, à direita da faixa.
        Component cod = Component.m_237113_(Component.m_237115_("missoes.ui.codice_botao").getString().toUpperCase(Locale.ROOT))
                .m_130948_(FightScreen.style());
        // Text width plus 14: 7 px of padding on each side, with the text drawn at bx + 7.
        int botaoW = font.m_92852_(cod) + 14;
        // The strip ends before a 6 px margin, the button and a 4 px gap.
        int x0 = x + 6, x1 = x + w - 6 - botaoW - 4;
        // Below 60 px nothing is drawn, not even the backing plate.
        if (x1 - x0 < 60) return; // espaço insuficiente
        ChampionsMenuTheme.plate(g, x0 - 2, y - 2, x1 - x0 + 4, h + 4, 4, ChampionsMenuTheme.alpha(0x0B0F14, 0.82f));
        int totalMissoes = 0;
        for (MissoesPerfis.Arco a : p.arcos()) totalMissoes += contar(qs, a);
        // No quest of the saga belongs to any arc.
        if (totalMissoes <= 0) return;

        String atual = arcoAtual(qs, p, saga.getId(), pqd);
        int cursor = x0;
        // Example: 3 arcs in 200 px leaves 200 − 2·2 = 196 px.
        int livre = x1 - x0 - (p.arcos().size() - 1) * 2; // pixels sem os espaços entre arcos
        Component dica = null;
        for (int i = 0; i < p.arcos().size(); i++) {
            MissoesPerfis.Arco a = p.arcos().get(i);
            int n = contar(qs, a);
            if (n <= 0) continue;
            // O último arco recebe o resto da largura.
            int sw = i == p.arcos().size() - 1 ? (x1 - cursor) : Math.max(18, Math.round(livre * ((float) n / totalMissoes)));
            int feitas = feitas(qs, a, saga.getId(), pqd);
            boolean eAtual = a.id().equals(atual);
            // Trilho do arco, o preenchimento, a moldura do atual, o nome e o placar.
            ChampionsMenuTheme.plate(g, cursor, y, sw, h, 3, ChampionsMenuTheme.alpha(0x18222D, 0.95f));
            // Example: sw 49 with 2 of 3 done fills round(32.67) = 33 px.
            int fill = Math.round(sw * ((float) feitas / n));
            if (fill > 0) ChampionsMenuTheme.plate(g, cursor, y, fill, h, 3, ChampionsMenuTheme.alpha(a.cor(), eAtual ? 0.55f : 0.38f));
            if (eAtual) {
                g.m_280509_(cursor, y + h - 1, cursor + sw, y + h, ChampionsMenuTheme.alpha(a.cor(), 1f));
                g.m_280509_(cursor, y, cursor + sw, y + 1, ChampionsMenuTheme.alpha(a.cor(), 0.8f));
            }
            Component nome = Component.m_237113_(MissoesPerfis.texto(a.chaveNome(p.chave())).getString().toUpperCase(Locale.ROOT)).m_130948_(FightScreen.style());
            Component conta = Component.m_237113_(feitas + "/" + n).m_130948_(FightScreen.style());
            int cw = font.m_92852_(conta);
            Component cabe = ChampionsMenuTheme.fit(font, nome, Math.max(8, sw - cw - 10));
            int cor = feitas >= n ? 0xFFEBC568 : (eAtual ? 0xFFE4EDF3 : 0xFF8C9DAC);
            // The name is drawn only with at least 28 px left beside the count.
            if (sw - cw - 10 >= 28) g.m_280614_(font, cabe, cursor + 4, y + 4, cor, false);
            if (sw >= cw + 8) g.m_280614_(font, conta, cursor + sw - cw - 4, y + 4, ChampionsMenuTheme.alpha(cor, 0.85f), false);
            // The tooltip comes from the arc under the cursor and is drawn after the loop, above
            // everything.
            if (mx >= cursor && mx < cursor + sw && my >= y && my < y + h)
                dica = Component.m_237110_("missoes.ui.mapa.dica", nome.getString(), feitas, n);
            cursor += sw + 2;
        }
        // O botão do Códice desta saga.
        bx = x + w - 6 - botaoW; by = y - 1; bw = botaoW; bh = h + 2;
        boolean sobre = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        ChampionsMenuTheme.button(g, bx, by, bw, bh, sobre ? 1.0f : 0.0f, false, true, p.cor() | 0xff000000);
        g.m_280614_(font, cod, bx + 7, by + 5, sobre ? 0xFFEBC568 : 0xFFE4EDF3, false);
        sagaDoBotao = saga.getId();
        if (dica != null) g.m_280557_(font, dica, mx, my + 14);
    }

    /** Clique no botão: abre o Códice desta saga. */
    public static boolean clique(Screen pai, double mx, double my) {
        if (sagaDoBotao == null || mx < bx || mx >= bx + bw || my < by || my >= by + bh) return false;
        MissoesTela.som(MainSounds.PIP_MENU.get(), 0.6f, 1.0f);
        Minecraft.m_91087_().m_91152_(MissoesCodiceScreen.abrir(pai, sagaDoBotao, -1));
        return true;
    }

    static int contar(List<Quest> qs, MissoesPerfis.Arco a) {
        int n = 0;
        for (Quest q : qs) if (a.contem(q.getId())) n++;
        return n;
    }

    static int feitas(List<Quest> qs, MissoesPerfis.Arco a, String saga, PlayerQuestData pqd) {
        if (pqd == null) return 0;
        int n = 0;
        for (Quest q : qs)
            if (a.contem(q.getId()) && pqd.isQuestCompleted(PlayerQuestData.sagaQuestKey(saga, q.getId()))) n++;
        return n;
    }

    /** O arco da primeira missão ainda não concluída. */
    static String arcoAtual(List<Quest> qs, MissoesPerfis.Perfil p, String saga, PlayerQuestData pqd) {
        for (Quest q : qs) {
            // Quests are scanned in saga order; the first incomplete one decides. If it is in no
            // arc, "" frames none.
            if (pqd != null && pqd.isQuestCompleted(PlayerQuestData.sagaQuestKey(saga, q.getId()))) continue;
            MissoesPerfis.Arco a = p.arcoDe(q.getId());
            return a == null ? "" : a.id();
        }
        // arcos is non-empty here because faixa returns earlier otherwise.
        return p.arcos().get(p.arcos().size() - 1).id(); // saga concluída: o último arco
    }

}
