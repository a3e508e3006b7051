package com.dragonminez.champions.missoes.cliente;

import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Codice de uma saga: uma barra de arcos, a lista de missoes e a ficha da missao selecionada.
 * So mostramos por inteiro o que o jogador ja completou.
 *
 * <p>Pode ser usada como tela propria ou como painel: {@link #corpo}, {@link #clicar},
 * {@link #rolar} e {@link #tecla} sao publicos para outra tela desenhar e navegar o Codice.
 */
@OnlyIn(Dist.CLIENT)
public class MissoesCodiceScreen extends Screen {

    private final Screen pai;
    //A saga cujo Codice se le.
    private final String sagaId;
    private MissoesPerfis.Perfil perfil;
    private Saga saga;
    //O arco que estamos vendo, o indice da missao selecionada nele e o scroll da lista dele.
    private int arco;
    private int selecionada;
    private int rolagem;
    //A selecionada que a lista ja trouxe para a vista no ultimo quadro.
    private int vistaSel = -1;
    //Angulo do turntable dos modelos 3D, em graus — da uma volta a cada ~9 s.
    private float giro;
    //Marca do ultimo quadro, para girar pelo tempo e nao pelo framerate.
    private long ultimo;
    //As guias e as linhas clicaveis, guardadas na ultima renderizacao para descobrir em que uma
    //coordenada de tela caiu.
    private final List<int[]> guias = new java.util.ArrayList<>();
    private final List<int[]> linhas = new java.util.ArrayList<>();

    /**
     * @param pai       a tela para qual voltar.
     * @param sagaId    a saga cujas missoes serao lidas.
     * @param foco      o id da missao que abre selecionada. Negativo abre na ultima missao ja
     *                  completada (ou na primeira da saga, se nenhuma foi).
     */
    public MissoesCodiceScreen(Screen pai, String sagaId, int foco) {
        super(Component.m_237115_("missoes.codice.titulo"));
        this.pai = pai;
        this.sagaId = sagaId;
        this.perfil = MissoesPerfis.perfil(sagaId);
        this.saga = QuestRegistry.getClientSagas().get(sagaId);
        // If the saga or its profile is missing, the constructor stops here with arco and
        // selecionada at 0. Every public entry point checks for this case before doing anything.
        if (perfil == null || saga == null) return;
        //O foco e uma missao GLOBAL da saga; precisamos descobrir em que arco ela mora e em que
        //posicao da lista daquele arco, para abrir ja na guia certa.
        int alvo = foco;
        // A negative foco opens on the last quest already completed, not on the first pending one,
        // despite the method's name.
        if (alvo < 0) alvo = primeiraPendente();
        // There is no break, so the last arc that contains alvo wins. If no arc contains it, arco
        // stays at 0.
        for (int i = 0; i < perfil.arcos().size(); i++) {
            if (perfil.arcos().get(i).contem(alvo)) this.arco = i;
        }
        List<Quest> qs = doArco();
        // If alvo is not in this arc, the selection stays on the first row.
        for (int i = 0; i < qs.size(); i++) if (qs.get(i).getId() == alvo) this.selecionada = i;
    }

    @Override public boolean m_7043_() { return false; }
    /**
     * Closing returns to pai instead of leaving no screen open.
     */
    @Override public void m_7379_() { Minecraft.m_91087_().m_91152_(pai); }

    /** Os dados de progressao do jogador local, do lado do cliente. */
    private PlayerQuestData pqd() {
        net.minecraft.client.player.LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // This returns null when there is no local player or no capability. liberada then treats
        // every quest as locked.
        return p == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, p)
                .resolve().map(d -> d.getPlayerQuestData()).orElse(null);
    }

    /** Se a missao ja foi completada pelo jogador. */
    private boolean liberada(Quest q) {
        PlayerQuestData d = pqd();
        return d != null && d.isQuestCompleted(PlayerQuestData.sagaQuestKey(sagaId, q.getId()));
    }

    /** O id da ultima missao ja completada, ou o da primeira da saga se nenhuma foi. */
    private int primeiraPendente() {
        // For an empty saga, 1 is the fallback id.
        int ultimaFeita = saga.getQuests().isEmpty() ? 1 : saga.getQuests().get(0).getId();
        for (Quest q : saga.getQuests()) if (liberada(q)) ultimaFeita = q.getId();
        return ultimaFeita;
    }

    /** As missoes do arco atual, na ordem da saga. */
    private List<Quest> doArco() {
        List<Quest> out = new java.util.ArrayList<>();
        if (saga == null || perfil == null || perfil.arcos().isEmpty()) return out;
        // arco is clamped here because escolher can set any value.
        MissoesPerfis.Arco a = perfil.arcos().get(Mth.m_14045_(arco, 0, perfil.arcos().size() - 1));
        for (Quest q : saga.getQuests()) if (a.contem(q.getId())) out.add(q);
        return out;
    }

    /** Aplica o estilo do FightScreen a um texto qualquer. */
    private static Component s(Component c) {
        return c.m_6881_().m_130948_(FightScreen.style());
    }

    /** O texto em CAIXA ALTA, com o estilo do FightScreen. */
    private static Component up(Component c) {
        return Component.m_237113_(c.getString().toUpperCase(Locale.ROOT)).m_130948_(FightScreen.style());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        Font font = this.f_96547_;
        int w = this.f_96543_, h = this.f_96544_;
        //A moldura padrao do menu.
        ChampionsMenuTheme.chrome(g, w, h, Component.m_237119_());
        if (perfil == null || saga == null) {
            FightScreen.label(g, s(Component.m_237115_("missoes.codice.vazio")), w / 2f, h / 2f, 1.0f, 0x8C9DAC, -1, 1.0f);
            super.m_88315_(g, mx, my, partial);
            return;
        }
        int topo = 12;
        //O titulo do Codice grande, no topo, na cor do perfil, todo em CAIXA ALTA.
        Component titulo = up(Component.m_237110_("missoes.codice.titulo_saga",
                MissoesPerfis.texto(perfil.chaveNome()).getString()));
        FightScreen.title(g, titulo, w / 2f, topo + 8, 1.50f, 1.0f, perfil.cor(), 0x0A0F16, 1.0f, w - 40);
        int total = saga.getQuests().size();
        int feitas = 0;
        for (Quest q : saga.getQuests()) if (liberada(q)) feitas++;
        FightScreen.label(g, s(Component.m_237110_("missoes.codice.progresso", feitas, total)),
                w / 2f, topo + 24, 0.90f, 0x8C9DAC, -1, 1.0f);
        corpo(g, 16, topo + 34, w - 32, h - (topo + 34) - 14, mx, my, true);
        //O “voltar” no canto inferior direito.
        Component volta = s(Component.m_237115_("missoes.codice.voltar"));
        g.m_280614_(font, volta, w - 16 - font.m_92852_(volta), h - 11, 0xFF8C9DAC, false);
        super.m_88315_(g, mx, my, partial);
    }

    /**
     * Abre a leitura certa para a saga: para "rof_saga", com a reprise ligada, a CodiceTela;
     * senao esta tela.
     */
    public static net.minecraft.client.gui.screens.Screen abrir(
            net.minecraft.client.gui.screens.Screen pai, String sagaId, int foco) {
        // A RuntimeException or LinkageError from the newer reader falls back to this screen.
        try {
            if ("rof_saga".equals(sagaId) && com.dragonminez.champions.sagarof.cliente.codice.RepriseNova.ligada()) {
                return new com.dragonminez.champions.sagarof.cliente.jogo.CodiceTela(pai, "registros", foco);
            }
        } catch (RuntimeException | LinkageError ignorado) {
            //Se a reprise falhar, cai no Codice antigo.
        }
        return new MissoesCodiceScreen(pai, sagaId, foco);
    }

    /** Quanto a saga ja foi lida: {lidas, total}. */
    public int[] progresso() {
        if (saga == null) return new int[]{0, 0};
        int feitas = 0;
        for (Quest q : saga.getQuests()) if (liberada(q)) feitas++;
        return new int[]{feitas, saga.getQuests().size()};
    }

    /**
     * O Codice em si: a barra de arcos, a lista de missoes e a ficha da selecionada, numa area que
     * quem chama decide. {@code recortar} recorta a lista na altura do painel.
     */
    public void corpo(GuiGraphics g, int x0, int y0, int larg, int alt, int mx, int my, boolean recortar) {
        if (perfil == null || saga == null) return;
        Font font = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        // Rebuilds full-screen width and height from the panel, assuming 16 px side margins and a
        // 14 px footer. For example, larg 400 gives w 432.
        int w = larg + 32, h = y0 + alt + 14;
        long agora = System.nanoTime();
        // On the first frame dt is 0. It is capped at 0.1 s so that a pause does not jump the
        // turntable. At 40 degrees per second, one turn takes 360/40 = 9 s.
        float dt = ultimo == 0 ? 0 : Math.min(0.1f, (agora - ultimo) / 1.0e9f);
        ultimo = agora;
        giro = (giro + 40f * dt) % 360f;  // ~9 s por volta
        guias.clear();
        //Barra de arcos no topo do painel: cabem todas, sem rolagem. O texto dos nomes so encolhe
        //ate 0,72 da fonte.
        int gy = y0, gx = x0, gh = 16;
        int na = perfil.arcos().size();
        // Takes off the 4 px gaps between tabs. For example, larg 400 with 3 arcs leaves disp 392.
        int disp = larg - (na - 1) * 4;
        //Se o maior nome cabe numa fatia igual (menos os 34 px do selo), as guias sao iguais; senao
        //cada guia mede o proprio nome, encolhido pelo fator kNome.
        net.minecraft.network.chat.Component[] nomes = new net.minecraft.network.chat.Component[na];
        int somaNomes = 0, maiorNome = 0;
        for (int i = 0; i < na; i++) {
            nomes[i] = up(MissoesPerfis.texto(perfil.arcos().get(i).chaveNome(perfil.chave())));
            somaNomes += font.m_92852_(nomes[i]);
            maiorNome = Math.max(maiorNome, font.m_92852_(nomes[i]));
        }
        // Tabs are equal when the widest name fits in an equal slice minus the badge. With disp
        // 392 and 3 arcs, each tab is 130 px, so the name may be up to 96 px.
        boolean iguais = maiorNome <= (disp / na) - 34;
        //A escala dos nomes quando as guias nao sao iguais.
        float kNome = iguais ? 1.0f : net.minecraft.util.Mth.m_14036_(
                (disp - na * 34f) / Math.max(1, somaNomes), 0.72f, 1.0f);
        int usado = 0;
        for (int i = 0; i < na; i++) {
            MissoesPerfis.Arco a = perfil.arcos().get(i);
            //A guia cabe o seu texto + o selo de contagem da direita (ocupa uns 34 px). Cabendo
            //todas assim, a ultima simplesmente ENCOSTA NA BORDA quando sobra largura.
            int gw = iguais ? disp / na
                    : (i == na - 1 ? Math.max(34, disp - usado)
                                   : 34 + Math.round(font.m_92852_(nomes[i]) * kNome));
            usado += gw;
            boolean sel = i == arco;
            boolean sobre = mx >= gx && mx < gx + gw && my >= gy && my < gy + gh;
            ChampionsMenuTheme.button(g, gx, gy, gw, gh, sobre ? 1f : 0f, sel, true, a.cor() | 0xFF000000);
            // nf and nt count only this arc's quests. When nf >= nt the badge turns gold, which
            // includes an empty arc.
            int nf = MissoesMapa.feitas(saga.getQuests(), a, sagaId, pqd()), nt = MissoesMapa.contar(saga.getQuests(), a);
            //O nome do arco, cortado para caber na guia; a contagem (<feitas>/<total>) vai colada
            //na direita.
            net.minecraft.network.chat.Component nome =
                    ChampionsMenuTheme.fit(font, nomes[i], Math.round((gw - 34) / kNome));
            //O nome e desenhado na escala kNome, descido para continuar centrado na guia.
            g.m_280168_().m_85836_();
            // Shifting down by (1 - kNome) * 4 keeps the shrunken text vertically centred in the
            // 16 px tab.
            g.m_280168_().m_252880_(gx + 7, gy + 4 + (1f - kNome) * 4, 0f);
            g.m_280168_().m_85841_(kNome, kNome, 1f);
            g.m_280614_(font, nome, 0, 0, sel ? 0xFFE4EDF3 : 0xFF8C9DAC, false);
            g.m_280168_().m_85849_();
            net.minecraft.network.chat.Component c = s(net.minecraft.network.chat.Component.m_237113_(nf + "/" + nt));
            g.m_280614_(font, c, gx + gw - 6 - font.m_92852_(c), gy + 4,
                    nf >= nt ? 0xFFEBC568 : 0xFF8C9DAC, false);
            // Each entry is {x, y, w, h, index}. clicar hit-tests against the layout of the last
            // frame drawn.
            guias.add(new int[]{gx, gy, gw, gh, i});
            gx += gw + 4;
        }
        int corpoY = gy + gh + 8, corpoH = h - corpoY - 14;
        // The list takes a third of the width, kept between 150 and 230 px.
        int listaW = Mth.m_14045_(w / 3, 150, 230);
        int listaX = x0, fichaX = listaX + listaW + 8, fichaW = (x0 + larg) - fichaX;
        //Os dois paineis lado a lado: a lista e a ficha.
        ChampionsMenuTheme.panel(g, listaX, corpoY, listaW, corpoH, perfil.cor() | 0xFF000000, 1f);
        ChampionsMenuTheme.panel(g, fichaX, corpoY, fichaW, corpoH, perfil.cor() | 0xFF000000, 1f);
        List<Quest> qs = doArco();
        selecionada = Mth.m_14045_(selecionada, 0, Math.max(0, qs.size() - 1));
        //A lista rola por um indice de topo: so as linhas que cabem sao desenhadas.
        int lh = 18;   // altura da linha
        // Allows 12 px of padding and at least one row. For example, corpoH 200 gives 188 / 18 =
        // 10 rows.
        int cabem = Math.max(1, (corpoH - 12) / lh);
        rolagem = Mth.m_14045_(rolagem, 0, Math.max(0, qs.size() - cabem));
        //Quando a selecao muda, traz a selecionada para dentro da janela visivel.
        if (selecionada != vistaSel) {
            if (selecionada < rolagem) rolagem = selecionada;
            if (selecionada >= rolagem + cabem) rolagem = selecionada - cabem + 1;
            vistaSel = selecionada;
        }
        linhas.clear();
        //Com recortar, a lista fica presa a area do painel.
        if (recortar) g.m_280588_(listaX, corpoY + 4, listaX + listaW, corpoY + corpoH - 4);
        for (int i = rolagem; i < Math.min(qs.size(), rolagem + cabem); i++) {
            Quest q = qs.get(i);
            int ly = corpoY + 6 + (i - rolagem) * lh;
            boolean sel = i == selecionada;
            boolean sobre = mx >= listaX + 4 && mx < listaX + listaW - 4 && my >= ly && my < ly + lh - 2;
            boolean ok = liberada(q);
            ChampionsMenuTheme.button(g, listaX + 4, ly, listaW - 8, lh - 2, sobre ? 1f : 0f, sel, true,
                    perfil.cor() | 0xFF000000);
            // The number shown is the quest's 1-based position in the whole saga, not in the arc.
            int idx = saga.getQuests().indexOf(q) + 1; //numero global da saga
            Component num = s(Component.m_237113_(String.format(Locale.ROOT, "%02d", idx)));
            g.m_280614_(font, num, listaX + 10, ly + 4, ok ? 0xFFEBC568 : 0xFF8C9DAC, false);
            Component nome = ChampionsMenuTheme.fit(font, s(Component.m_237115_(q.getTitle())), listaW - 46);
            g.m_280614_(font, nome, listaX + 30, ly + 4, ok ? 0xFFE4EDF3 : 0xFF8C9DAC, false);
            if (!ok) ChampionsMenuTheme.plate(g, listaX + listaW - 16, ly + 5, 6, 6, 1,
                    ChampionsMenuTheme.alpha(0x425562, 1f));
            linhas.add(new int[]{listaX + 4, ly, listaW - 8, lh - 2, i});
        }
        if (recortar) g.m_280618_();
        //A ficha da selecionada.
        if (!qs.isEmpty()) ficha(g, font, qs.get(selecionada), fichaX, corpoY, fichaW, corpoH);
        return;
    }

    private void ficha(GuiGraphics g, Font font, Quest q, int x, int y, int w, int h) {
        MissoesPerfis.Info info = MissoesPerfis.info(PlayerQuestData.sagaQuestKey(sagaId, q.getId()));
        // Without Info for this quest the sheet panel stays blank.
        if (info == null) return;
        boolean ok = liberada(q);
        //O retrato no topo-esquerda da ficha. Trancada, o modelo vai ESCURECIDO.
        int retW = Mth.m_14045_(w * 2 / 5, 90, 170);
        // The portrait keeps a 3:4 ratio. For example, w 300 gives 120 x 160; if only 100 px of
        // height fit, it becomes 75 x 100.
        int retH = Math.min(h - 16, Math.round(retW * 4f / 3));
        retW = Math.min(retW, Math.round(retH * 3f / 4)); //respeita a razao 3:4 pela altura
        //O corpo do retrato que o Codice usa para esta missao.
        String corpoId = info.corpoDe(info.retratoCodice());
        LivingEntity corpo = MissoesRetratos.corpo(corpoId);
        //A moldura do retrato.
        ChampionsMenuTheme.plate(g, x + 8, y + 8, retW, retH, 5, ChampionsMenuTheme.alpha(0x0B1118, 0.9f));
        g.m_280024_(x + 8, y + 8, x + 8 + retW, y + 8 + retH,
                ChampionsMenuTheme.alpha(info.cor(), 0.00f), ChampionsMenuTheme.alpha(info.cor(), 0.22f));
        if (corpo != null) {
            //Trancada, o modelo inteiro vai escuro (multiplica a cor dos vertices).
            if (!ok) RenderSystem.setShaderColor(0.04f, 0.05f, 0.07f, 1f);
            try {
                //Contido na caixa, girando devagar.
                MissoesRetratos.contido(g, corpo, x + 8, y + 8, retW, retH, 160f + giro);
            } finally {
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            }
        } else {
            //Sem modelo — um monograma do titulo. Trancado, mais apagado.
            MissoesRetratos.monograma(g, font, info.titulo(), x + 8 + retW / 2 - 24, y + 8 + retH / 2 - 24, 48,
                    info.cor(), ok ? 1f : 0.45f);
        }
        // The lock is drawn whether or not a model was found.
        if (!ok) cadeado(g, x + 8 + retW / 2, y + 8 + retH / 2);
        int tx = x + 16 + retW, tw = w - retW - 26, ty = y + 12;
        Component faixa = up(net.minecraft.network.chat.Component.m_237113_(
                info.nomeArco().getString() + "  \u00b7  "
                        + net.minecraft.network.chat.Component.m_237110_("missoes.ui.missao_n",
                        info.indice() + 1, info.total()).getString()));
        g.m_280614_(font, ChampionsMenuTheme.fit(font, faixa, tw), tx, ty, info.cor() | 0xFF000000, false);
        ty += 14;
        //O titulo da missao inteiro: na escala 1.5, ou menor o bastante para caber em tw.
        Component titulo = s(info.titulo());
        float k = com.dragonminez.champions.fight.client.FightScreen.fit(titulo, 1.50f, tw);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(tx, ty, 0f);
        g.m_280168_().m_85841_(k, k, 1f);
        g.m_280614_(font, titulo, 0, 0, 0xFFE4EDF3, true);
        g.m_280168_().m_85849_();
        // Advances by the scaled line height. At k 1.5 this is 15 + 6 = 21 px.
        ty += Math.round(10 * k) + 6; // avanca pela altura real do titulo
        //Um filete na cor da missao.
        g.m_280509_(tx, ty, tx + Math.min(tw, 120), ty + 1, ChampionsMenuTheme.alpha(info.cor(), 0.8f));
        ty += 6;
        if (ok) {
            for (FormattedCharSequence l : font.m_92923_(s(info.momento()).m_6881_()
                    .m_130940_(net.minecraft.ChatFormatting.ITALIC), tw)) {
                g.m_280649_(font, l, tx, ty, 0xFFC8D2DA, false);
                ty += 10;
            }
            ty += 6;
            for (FormattedCharSequence l : font.m_92923_(s(info.codice()), tw)) {
                // Only the codice text stops at the panel bottom. The momento and locked texts are
                // never cut off.
                if (ty > y + h - 14) return;
                g.m_280649_(font, l, tx, ty, 0xFFE4EDF3, false);
                ty += 10;
            }
        } else {
            for (FormattedCharSequence l : font.m_92923_(s(Component.m_237115_("missoes.codice.bloqueado")), tw)) {
                g.m_280649_(font, l, tx, ty, 0xFF8C9DAC, false);
                ty += 10;
            }
        }
    }

    /** Um cadeado pixelado, no meio do retrato de uma missao ainda trancada. */
    private static void cadeado(GuiGraphics g, int cx, int cy) {
        g.m_280168_().m_85836_();
        // Translating to z 420 draws the lock in front of the 3D model underneath.
        g.m_280168_().m_252880_(0f, 0f, 420f);
        ChampionsMenuTheme.plate(g, cx - 11, cy - 11, 22, 22, 4, ChampionsMenuTheme.alpha(0x142230, 0.94f));
        int c = 0xFF9FB4C4;
        g.m_280509_(cx - 3, cy - 6, cx + 3, cy - 5, c);
        g.m_280509_(cx - 4, cy - 5, cx - 3, cy - 1, c);
        g.m_280509_(cx + 3, cy - 5, cx + 4, cy - 1, c);
        g.m_280509_(cx - 5, cy - 1, cx + 5, cy + 6, c);
        g.m_280509_(cx - 1, cy + 1, cx + 1, cy + 4, 0xFF0A131B);
        g.m_280168_().m_85849_();
    }

    // === Entrada: mouse e teclado ===========================================

    @Override
    public boolean m_6375_(double mx, double my, int b) {
        // Only the left button reaches the Codice.
        return (b == 0 && clicar(mx, my)) || super.m_6375_(mx, my, b);
    }

    /** Clique do mouse na area do Codice. */
    public boolean clicar(double mx, double my) {
        if (perfil == null || saga == null) return false;
        for (int[] r : guias) if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
            // Changing arc resets selection and scroll. Clicking the current tab still consumes
            // the click, but plays no sound.
            if (arco != r[4]) {
                arco = r[4];
                selecionada = 0;
                rolagem = 0;
                MissoesTela.som(MainSounds.PIP_MENU.get(), 0.5f, 1.0f);
            }
            return true;
        }
        for (int[] r : linhas) if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
            if (selecionada != r[4]) {
                selecionada = r[4];
                MissoesTela.som(MainSounds.PIP_MENU.get(), 0.4f, 1.2f);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) { return rolar(delta); }

    /** A roda do mouse rola a lista de missoes. */
    public boolean rolar(double delta) {
        // One row per wheel notch whatever the delta's magnitude. The upper bound is applied in
        // corpo.
        rolagem = Math.max(0, rolagem - (int) Math.signum(delta));
        return true;
    }

    /**
     * O teclado: as setas para cima e para baixo andam na lista; esquerda, direita e Tab trocam
     * de arco.
     */
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        return tecla(key) || super.m_7933_(key, scan, mods);
    }

    /** A navegacao do teclado do Codice. */
    public boolean tecla(int key) {
        if (perfil == null || perfil.arcos().isEmpty()) return false;
        // For an empty arc n is 0, and Down sets selecionada to -1 until corpo clamps it back to
        // 0.
        int n = doArco().size();
        //Codigos GLFW: 264 baixo, 265 cima, 262 direita, 258 Tab, 263 esquerda.
        if (key == 264) { selecionada = Math.min(n - 1, selecionada + 1); return true; }
        if (key == 265) { selecionada = Math.max(0, selecionada - 1); return true; }
        if (key == 262 || key == 258) {
            arco = (arco + 1) % perfil.arcos().size();
            selecionada = 0; rolagem = 0; return true;
        }
        if (key == 263) {
            // Adding the size before the modulo keeps the result non-negative. With arc 0 of 4,
            // this gives 3.
            arco = (arco + perfil.arcos().size() - 1) % perfil.arcos().size();
            selecionada = 0; rolagem = 0; return true;
        }
        return false;
    }

    /** Poe o Codice num arco e numa missao dele. */
    public void escolher(int arco, int indice) { this.arco = arco; this.selecionada = indice; }
}
