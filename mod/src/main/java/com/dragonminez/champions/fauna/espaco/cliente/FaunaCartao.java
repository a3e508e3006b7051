package com.dragonminez.champions.fauna.espaco.cliente;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.client.gui.hud.TabListGate;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O <b>cartão da espécie</b> do HUD do espaço: rótulo, nome da criatura e a regra dela, num cartão
 * que entra deslizando, fica um instante e some. Um cartão por vez, os seguintes esperam numa fila
 * de até 8. Liga/desliga em {@link DesenhoParametros#cartao}; a duração vem de
 * {@link DesenhoParametros#cartaoMs}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FaunaCartao {

    /** Nome da área do cartão na moldura do HUD. */
    static final String AREA = "fauna_cartao";

    private FaunaCartao() {
    }

    private static final Deque<String> FILA = new ArrayDeque<>();
    private static String atual;
    private static long mostrado;         // ms contando só com o cartão pronto pra desenhar
    private static long ultimoQuadro;
    private static long esperando;        // ms com a espécie na vez sem caber no frame
    /** Quanto tempo o cartão espera sem caber no frame antes de ser descartado, pra não travar a
     *  fila atrás dele. */
    static final long ESPERA_MAX_MS = 60_000;
    public static final String CHAVE_ROTULO = "fauna.espaco.cartao.rotulo";

    /** Enfileira o cartão de {@code especie}. No-op se a flag está desligada, se a espécie não tem
     *  cartão, se já está tocando ou na fila, ou se a fila está cheia. */
    public static void mostrar(String especie) {
        // The audit flag in FaunaDesenho lets cards queue even while the card option is off.
        if (!DesenhoParametros.cartao() && !FaunaDesenho.auditoria) {
            return;
        }
        String e = DesenhoEspecies.especieDoCartao(especie);
        // Duplicates are checked on the species returned by especieDoCartao, so two names that map
        // to the same species queue once. Eight waiting plus the one on screen means at most nine
        // pending; extra cards are dropped, not delayed.
        if (e == null || e.equals(atual) || FILA.contains(e) || FILA.size() >= 8) {
            return;
        }
        FILA.addLast(e);
    }

    /** Zera a fila e o cartão atual. */
    static void limpar() {
        FILA.clear();
        atual = null;
        mostrado = 0;
        esperando = 0;
    }

    /** A espécie que está com o cartão na tela agora, ou {@code null}. */
    static String atual() {
        return atual;
    }

    /** A chave de tradução do nome da espécie ({@code fauna.espaco.<especie>.nome}). */
    public static String chaveNome(String especie) {
        return "fauna.espaco." + especie + ".nome";
    }

    /** A chave de nome a usar: {@code entity.dragonminez.fauna_espaco_<especie>} quando existe
     *  tradução dela, senão {@link #chaveNome}. */
    static String chaveNomeUsada(String especie) {
        String c1 = "entity.dragonminez.fauna_espaco_" + especie;
        return TextosMc.INSTANCIA.tem(c1) ? c1 : chaveNome(especie);
    }

    /** A chave da regra da espécie ({@code fauna.espaco.<especie>.regra}). */
    public static String chaveRegra(String especie) {
        return "fauna.espaco." + especie + ".regra";
    }

    @SubscribeEvent
    public static void aoDesenhar(RenderGuiEvent.Post ev) {
        // `ultimoQuadro` avança sempre: o contador de espera e o dt usam tempo real.
        long agora = System.currentTimeMillis();
        // The first frame gives dt 0. Later gaps are capped at 100 ms, so a 2 s stall advances the
        // timers by only 100 ms.
        long dt = ultimoQuadro == 0 ? 0 : Math.min(100, agora - ultimoQuadro);
        ultimoQuadro = agora;
        if (atual == null) {
            atual = FILA.pollFirst();
            mostrado = 0;
            esperando = 0;
            // a espécie tem de ter nome e regra traduzidos, senão sumimos com o cartão.
            if (atual == null) {
                return;
            }
            // A species without its name or rule translation is dropped. The next queued species
            // is taken on the following frame.
            if (!TextosMc.INSTANCIA.tem(chaveNomeUsada(atual)) || !TextosMc.INSTANCIA.tem(chaveRegra(atual))) {
                atual = null;
                return;
            }
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no local player the whole queue is discarded, not just the current card.
        if (mc.f_91074_ == null) {
            limpar();
            return;
        }
        // Com o HUD escondido ou a moldura invisível o cartão só espera.
        if (com.dragonminez.client.gui.hud.TabListGate.hidesHud()
                || !ChampionsOverlayFrame.visible()) {
            // While waiting only esperando grows, so hidden frames do not use up display time. The
            // counter resets when the next species is pulled.
            esperando += dt;
            if (esperando > ESPERA_MAX_MS) {
                atual = null;      // desiste desta espécie pra não travar a fila atrás dela
            }
            return;
        }
        int dura = DesenhoParametros.cartaoMs();
        PincelGui p = new PincelGui(ev.getGuiGraphics(), 1f, agora);
        String rotulo = TextosMc.INSTANCIA.t("fauna.espaco.cartao.rotulo");
        String nome = TextosMc.INSTANCIA.t(chaveNomeUsada(atual));
        String regra = TextosMc.INSTANCIA.t(chaveRegra(atual));
        // mede o cartão uma vez e desenha o mesmo `Cartao` medido.
        int W = mc.m_91268_().m_85445_();
        CartaoLayout.Cartao c = CartaoLayout.medir(rotulo, nome, regra, p::largura,
                CartaoLayout.larguraMaxima(W));
        // Sem lugar na moldura o cartão espera sem contar o tempo visível.
        int W2 = c.largura();
        int Hc = c.altura();
        // The card is centered horizontally at y 62. A null box means the frame had no room for it
        // this frame.
        OverlayPacking.Box b = ChampionsOverlayFrame.placeLate(AREA, W2, Hc,
                (W - W2) / 2, 62);
        if (b == null) {
            esperando += dt;
            if (esperando > ESPERA_MAX_MS) {
                atual = null;   // ver o comentário em `ESPERA_MAX_MS` acima
            }
            return;
        }
        // Display time only advances on frames where the card actually got a box.
        mostrado += dt;
        if (mostrado > dura) {
            atual = null;
            return;
        }
        float s = mostrado / 1000f;
        float fim = dura / 1000f;
        // Cubic ease-out over 0.24 s. At 0.12 s it is 1 - 0.5³ = 0.875, so the card sits 1.25 px
        // above rest after sliding down from 10 px.
        float entra = 1f - (float) Math.pow(1f - sat(s / 0.24f), 3);
        // The fade-out covers the last 0.35 s. With dura 4000 it starts at 3.65 s and reaches 1 at
        // 4.0 s.
        float sai = sat((s - (fim - 0.35f)) / 0.35f);
        int acento = DesenhoEspecies.acentoDoCartao(atual);
        int placa = 0xEE101B27;
        CartaoLayout.Cartao cc = c;   // efetivamente final, pro lambda do pincel
        // Alpha fades in over 0.15 s and is multiplied by the fade-out, so both ends share one
        // opacity.
        p.comAlfa(sat(s / 0.15f) * (1f - sai), () -> p.desloca(0, (1f - entra) * -10f, () -> {
            p.plate(b.x(), b.y(), b.width(), b.height(), 4, placa);
            p.fill(b.x() + 3, b.y() + 4, b.x() + 5, b.y() + b.height() - 4, acento);          // faixa sólida
            // Keeps the accent's RGB and forces its alpha to 0xCC for the top line.
            p.fill(b.x() + 6, b.y(), b.x() + b.width(), b.y() + 1, (acento & 0xFFFFFF) | 0xCC000000); // fio do acento
            // mesma ordem das linhas medidas em `CartaoLayout`: rótulo, nome, regra.
            p.texto(cc.rotulo(), b.x() + 10, b.y() + cc.yRotulo(), 0xFF8C9DAC, false, 0);
            p.texto(cc.nome(), b.x() + 10, b.y() + cc.yNome(), acento, true, 0);
            for (int i = 0; i < cc.regra().size(); i++) {
                p.texto(cc.regra().get(i), b.x() + 10, b.y() + cc.yRegra(i), 0xFFE4EDF3, false, 0);
            }
        }));
    }

    /**
     * Clamps to 0..1 for the easing curves above.
     */
    static float sat(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

}
