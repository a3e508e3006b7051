package com.dragonminez.champions.mundo.cliente;

import com.dbchampions.core.api.hud.HudDensity;
import com.dbchampions.core.client.hud.HudLayout;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.FadeAlpha;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Toast passivo do ganho da vida comum: GLÓRIA / MÉRITO / INSÍGNIA / RITO e, como fato maior,
 * DEGRAU/PATENTE. Nasce do lote MV_LOTE, acumula enquanto está aberto e some sozinho (3..12s,
 * clamp cliente). NUNCA modal.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class GanhoToast {
    private GanhoToast() {}

    static final String DONO = "dragonminez:mv_lote";

    // Acúmulo do lote: receber() soma, pilulas()/destaques() leem.
    private static int gloria, merito, insignia, rito, ritoFeitas, ritoTotal, degrau;
    /**
     * Patent names are kept in order of first arrival, without repeats.
     */
    private static final List<String> PATENTES = new ArrayList<>();
    /**
     * fim == 0 means no toast; render() resets its clock when it sees it.
     */
    private static long inicio, fim;

    /** Id do toast na pilha do overlay. */
    public static final String ID_PILHA = "ganho_toast";

    /** Instante do último quadro e tempo acumulado com o toast congelado. */
    private static long ultimoQuadro, pausado;

    /** Teto de tempo congelado: passou disso, o toast morre. */
    static final long PAUSA_MAX_MS = 30_000;

    /** Alimenta o acúmulo a partir do payload JSON do MV_LOTE. */
    static void receber(JsonObject j) {
        long agora = System.currentTimeMillis();
        // A lot arriving while the toast is open adds to it; the totals reset only once fim has
        // passed. inicio stays put, so the entry fade and slide play once per session.
        if (agora > fim) { // sessão nova: zera o acúmulo
            gloria = merito = insignia = rito = ritoFeitas = ritoTotal = degrau = 0;
            PATENTES.clear();
            inicio = agora;
            pausado = 0;
        }
        gloria += MundoTela.num(j, "gloria");
        merito += MundoTela.num(j, "merito");
        insignia += MundoTela.num(j, "insignia");
        rito += MundoTela.num(j, "rito");
        // The x/y pair is replaced, not summed: the latest lot carrying ritoTotal wins.
        if (j.has("ritoTotal")) { // rito no formato "x/y"
            ritoFeitas = MundoTela.num(j, "ritoFeitas");
            ritoTotal = MundoTela.num(j, "ritoTotal");
        }
        // Degree keeps the highest value seen, not a sum.
        degrau = Math.max(degrau, MundoTela.num(j, "degrau"));
        for (Iterator<JsonElement> nomes = MundoTela.arr(j, "patentes").iterator(); nomes.hasNext(); ) {
            String nome = nomes.next().getAsString();
            if (!PATENTES.contains(nome)) PATENTES.add(nome);
        }
        // Janela clamp 3..12s, default 6.
        fim = agora + 1000L * Math.max(3, Math.min(12,
                MundoTela.num(j, "segundos") > 0 ? MundoTela.num(j, "segundos") : 6));
    }

    /** Uma pílula = ícone do HojeArte + texto. */
    record Pilula(String ico, Component texto) {}

    /** Pílulas de ganho na ordem fixa glória, mérito, insígnia, rito. */
    static List<Pilula> pilulas() {
        List<Pilula> p = new ArrayList<>();
        // Only positive totals make a pill, in this fixed order.
        if (gloria > 0) p.add(new Pilula("gloria", MundoPincel.t("mundo.hoje.lote.gloria", gloria)));
        if (merito > 0) p.add(new Pilula("merito", MundoPincel.t("mundo.hoje.lote.merito", merito)));
        if (insignia > 0) p.add(new Pilula("insignia", MundoPincel.t("mundo.hoje.lote.insignia", insignia)));
        // Once a ritoTotal has arrived, the x/y form replaces the plain count.
        if (rito > 0) p.add(new Pilula("rito", ritoTotal > 0
                ? MundoPincel.t("mundo.hoje.v7.lote.rito", ritoFeitas, ritoTotal)
                : MundoPincel.t("mundo.hoje.lote.rito", rito)));
        return p;
    }

    /** DESTAQUES do lote: DEGRAU e as PATENTES ganhas, abaixo das pílulas de ganho. */
    static List<Pilula> destaques() {
        List<Pilula> d = new ArrayList<>();
        if (degrau > 0) d.add(new Pilula("degrau", MundoPincel.t("mundo.hoje.lote.degrau", degrau)));
        for (String patente : PATENTES) d.add(new Pilula("patente", MundoPincel.t("mundo.hoje.lote.patente", patente)));
        return d;
    }

    @SubscribeEvent
    public static void sair(ClientPlayerNetworkEvent.LoggingOut e) {
        // fim = 0 makes the next render reset its clock and draw nothing.
        fim = 0;
        liberar();
    }

    /** Tira o toast do HudLayout; chamado de toda saída, incluindo o teto de congelamento. */
    private static void liberar() {
        try { HudLayout.clearExternal(DONO); } catch (RuntimeException | LinkageError ignorado) { /* HUD ausente */ }
    }

    /**
     * Segura a expiração enquanto o toast não aparece: empurra início e fim pelo delta, mantendo a
     * duração total. Passado PAUSA_MAX_MS congelado, o toast morre.
     */
    static void esperar(long deltaMs) {
        // Both ends move by the same delta, so a 6 s window stays 6 s. After a 2 s freeze it still
        // has the same time left, and the fade does not replay.
        inicio += deltaMs;
        fim += deltaMs;
        pausado += deltaMs;
        // Frozen time adds up across hides within one session. Past 30 s in total, the toast is
        // dropped instead of waiting forever.
        if (pausado > PAUSA_MAX_MS) {
            fim = 0;
            pausado = 0;
            liberar();
        }
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post e) {
        long agora = System.currentTimeMillis();
        if (fim == 0) { // parado: o próximo dt não pode nascer de um quadro antigo
            ultimoQuadro = 0;
            pausado = 0;
            return;
        }
        // dt desde o último quadro, com teto de 100ms.
        long delta = ultimoQuadro == 0 ? 0 : Math.max(0, Math.min(100, agora - ultimoQuadro));
        ultimoQuadro = agora;
        Minecraft mc = Minecraft.m_91087_();
        // When mc.f_91074_ is null it returns before esperar, so the clock is not held and the
        // toast can expire unseen.
        if (mc.f_91074_ == null) return;
        if (!ChampionsOverlayFrame.visible()) {
            esperar(delta); // overlay escondido conta como pausa
            return;
        }
        // Expiry is checked only while visible; hidden time is pushed onto fim by esperar.
        if (agora > fim) { // expirou
            fim = 0;
            pausado = 0;
            liberar();
            return;
        }
        List<Pilula> pilulas = pilulas();
        List<Pilula> destaques = destaques();
        // With nothing to show, no room is asked of the overlay and the clock keeps running.
        if (pilulas.isEmpty() && destaques.isEmpty()) return;
        // Caixa sob medida do conteúdo, medida com a fonte ao vivo.
        Font font = mc.f_91062_;
        int[] larguras = new int[pilulas.size()];
        for (int i = 0; i < larguras.length; i++) larguras[i] = font.m_92852_(pilulas.get(i).texto());
        HojeLayout.Toast t = HojeLayout.toast(larguras, destaques.size());

        Window window = mc.m_91268_();
        window.m_85445_();
        float k = 1f;
        try {
            k = HudDensity.factor(window.m_85449_(), window.m_85441_(), window.m_85442_());
        } catch (RuntimeException | LinkageError ignorado) { /* sem densidade: escala 1 */ }
        // Reserves space in scaled units, using the same 262 width that desenhar draws. k 1.25
        // gives 328, and ceil avoids reserving a pixel short.
        int pwLog = (int) Math.ceil(262 * k);
        int phLog = (int) Math.ceil(t.altura() * k);
        OverlayPacking.Box box = ChampionsOverlayFrame.placeTopo(ID_PILHA, pwLog, phLog);
        if (box == null) { esperar(delta); return; } // sem lugar neste quadro: conta como pausa
        int x = box.x(), y = box.y();
        double idade = (agora - inicio) / 1000.0;
        double resta = (fim - agora) / 1000.0;
        // The 0.1 s floor keeps the progress division from hitting zero.
        double tempoTeto = Math.max(0.1, (fim - inicio) / 1000.0);
        // Fade curto: 0.16s na entrada, 0.3s na saída.
        float a = (float) (Math.min(1, idade / 0.16) * Math.min(1, resta / 0.30));
        GuiGraphics gg = e.getGuiGraphics();
        // Desliza 2px para baixo durante 0.24s na entrada.
        double ease = 1 - Math.min(1, idade / 0.24);
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_85837_(x, y - 2 * ease * ease * ease, 230);
        gg.m_280168_().m_85841_(k, k, 1f);
        // Progress is the fraction left of the whole window: 3 s left of 6 fills half the bar.
        desenhar(gg, font, t, pilulas, destaques, a, (float) (resta / tempoTeto));
        gg.m_280262_();
        gg.m_280168_().m_85849_();
    }

    /**
     * O DESENHO do toast: placa de base, filete no topo, barra de acento à esquerda, selo com ícone,
     * título, pílulas de ganho, destaques e a barrinha de tempo restante no rodapé.
     */
    static void desenhar(GuiGraphics g, Font font, HojeLayout.Toast t, List<Pilula> pilulas,
                         List<Pilula> destaques, float a, float progresso) {
        int largura = 262, altura = t.altura();
        // A gold accent and the degree icon when there are highlights; cyan and the rite icon
        // otherwise.
        int acento = destaques.isEmpty() ? 0xFF7FD8E8 : 0xFFEBC568;
        ChampionsMenuTheme.plate(g, 0, 0, largura, altura, 5,
                MundoPincel.a(0x0C1924, 0.92f * a));
        g.m_280509_(5, 0, largura - 5, 1,
                MundoPincel.a(0x4E737F, 0.38f * a));
        g.m_280509_(0, 7, 2, altura - 7, MundoPincel.a(acento, a));
        // Selo 22px com o ícone no centro, em escala 2.
        MundoPincel.plate(g, 12, 9, 22, 22, 3, MundoPincel.a(0x223A46, a));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(14.5f, 11.5f, 0f);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        HojeAgora.icone(g, destaques.isEmpty() ? "rito" : "degrau", 0, 0, a);
        g.m_280168_().m_85849_();
        g.m_280614_(font, MundoPincel.t("mundo.hoje.lote.titulo"),
                41, 9, FadeAlpha.text(acento, a), false);
        for (int i = 0; i < pilulas.size(); i++) {
            // Relies on HojeLayout.toast returning one box per width given, in the same order.
            HojeLayout.Ret p = t.pilulas()[i];
            int cor = HojeArte.cor(pilulas.get(i).ico());
            // Fundo tingido com a cor do ganho e um traço dessa cor na base da pílula.
            MundoPincel.plate(g, p.x(), p.y(), p.w(), p.h(), 3,
                    MundoPincel.a(MundoPincel.mix(0xFF162432, cor, 0.18f), 0.95f * a));
            g.m_280509_(p.x() + 3, p.baixo() - 1, p.dir() - 3, p.baixo(), MundoPincel.a(cor, 0.6f * a));
            HojeAgora.icone(g, pilulas.get(i).ico(), p.x() + 2, p.y() + 1, a);
            g.m_280614_(font, pilulas.get(i).texto(), p.x() + 14, p.y() + 2,
                    FadeAlpha.text(0xFFE4EDF3, a), false);
        }
        for (int i = 0; i < destaques.size(); i++) {
            HojeLayout.Ret d = t.destaques()[i];
            HojeAgora.icone(g, destaques.get(i).ico(), d.x(), d.y() + 1, a);
            // Highlight text is clipped to its box minus 14px for the icon; pill boxes were sized
            // from their own text.
            g.m_280614_(font, MundoPincel.caber(font, destaques.get(i).texto(), d.w() - 14),
                    d.x() + 13, d.y() + 2, FadeAlpha.text(0xFFFFE7A6, a), false);
        }
        // Barrinha de vida: esvazia com o tempo.
        int ini = 7, larg = largura - 14;
        // At progress 0.5 the bar is 124 of 248 px wide.
        g.m_280509_(ini, altura - 1, ini + Math.round(larg * Math.max(0, Math.min(1, progresso))),
                altura, MundoPincel.a(acento, 0.6f * a));
    }
}
