package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMaosCalc;
import com.dragonminez.champions.colheita.amanhecer.AmTelaCalc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O HUD da participação: assume o resto dos HUDs das mãos e da noite (pedidos, janelas,
 * resultados e selos) e mostra os selos pessoais (só deste jogador, sem passar pelo servidor),
 * uma faixa por selo no alto da tela, que entra, fica {@code dur} segundos e sai.
 */
public final class AmParticipaHud {

    private AmParticipaHud() {
    }

    static final int OURO = 0xFFD36A;

    /** Um selo pessoal: a chave do texto, de qual janela veio, o número que mostra e a duração. */
    record Selo(String chave, String janela, int n, double dur, long ns) {}

    static final List<Selo> SELOS = new ArrayList<>();

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Camada {
        private Camada() {}

        @SubscribeEvent
        public static void camadasAmParticipaHud(RegisterGuiOverlaysEvent e) {
            e.registerAboveAll("amanhecer_participa", AmParticipaHud::desenhar);
        }
    }

    /** Mostra um selo só para este jogador (n > 0 entra no texto como "%s"). */
    public static void pessoalLocal(String chave, String janela, int n, double dur) {
        // Um selo da mesma janela substitui o anterior.
        SELOS.removeIf(s -> s.janela().equals(janela));
        SELOS.add(new Selo(chave, janela, n, dur, System.nanoTime()));
    }

    /**
     * A camada da participação: com ela presente, os HUDs das mãos e da noite desenham só a base e
     * deixam para cá os pedidos, as janelas e os resultados; por cima, os selos pessoais.
     */
    public static void desenhar(ForgeGui gui, GuiGraphics g, float pt, int W, int H) {
        try {
            if (!AmCliente.ativo()) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
            maos(g);
            noite(g, W, H);
            selos(g, W);
        } catch (RuntimeException | LinkageError f) {
            if (avisos++ % 400 == 0) AmCliente.LOG.warn("[Amanhecer/participa] HUD failed: {}", f.toString());
        }
    }

    static int avisos;

    /** O resto do HUD das mãos: pedidos, janelas e resultados, no domínio. */
    static void maos(GuiGraphics g) {
        if (!AmMaos.LIGADO || (AmMaos.auditDesligar & 0x80) != 0) return;
        AmMaos.quadro();
        if (!AmMaos.noDominio()) return;
        Minecraft mc = Minecraft.m_91087_();
        float w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        float lp = h / w;
        double pilar = Math.max(0, (lp - 0.41841004184100417) / lp * 0.5);
        float ph = (float) (pilar * AmMaosCalc.clamp(AmCliente.curva("pos.letterbox", 0), 0, 1) * h);
        double corte = 1.0 - AmMaosCalc.clamp(AmCliente.curva("pos.preto", 0), 0, 1) * 0.8;
        double tela = corte * (1.0 - 0.85 * Math.max(AmTela.impactoHud(), AmPuxao.hud()));
        AmMaosHud.pedidos(g, w, h, ph, tela);
        AmMaosHud.janelas(g, w, h, ph, tela);
        AmMaosHud.resultados(g, w, h, ph, tela);
    }

    /** O HUD da noite na fúria: as janelas de ataque, os resultados e os selos. */
    static void noite(GuiGraphics g, int sw, int sh) {
        if (!AmNoite.LIGADO || !"furia".equals(AmCliente.bloco())) return;
        float GW = sw, GH = sh;
        double lb = AmNoiteHud.clamp(AmCliente.curva("pos.letterbox", 0), 0, 1);
        float barra = (float) (Math.max(0, (GH / GW - 0.41841004184100417) / (GH / GW) * 0.5) * lb * GH);
        double esm = 1.0 - AmNoiteHud.clamp(AmCliente.curva("pos.preto", 0), 0, 1) * 0.8;
        esm *= AmPuxao.hudFator();
        if (!AmCliente.eventos("impacto", 0.25).isEmpty()) esm *= 0.15;
        if (!AmCliente.eventos("cartao", 0.1).isEmpty()) return;
        boolean janela = false;
        for (var ev : AmCliente.eventos("janela", 0.4)) {
            if (!AmNoiteHud.IDS.contains(ev.e().str("id", ""))) continue;
            AmNoiteHud.janelaAtaque(g, ev.e(), ev.idade(), GW, GH, barra, esm);
            janela = true;
        }
        if (!janela) AmNoiteHud.resultados(g, GW, GH, barra, esm);
        AmNoiteHud.selos(g, GW, GH, barra, esm * (janela ? 0 : 1));
    }

    /** Os selos pessoais, empilhados no alto. */
    static void selos(GuiGraphics g, int W) {
        if (SELOS.isEmpty()) return;
        long agora = System.nanoTime();
        SELOS.removeIf(s -> (agora - s.ns()) / 1e9 > s.dur() + 0.4);
        float cx = W / 2f, y = 38f;
        for (Selo s : SELOS) {
            double age = (agora - s.ns()) / 1e9;
            double a = Math.min(AmTelaCalc.ss(age / 0.20), AmTelaCalc.ss((s.dur() - age) / 0.35));
            if (a < 0.01) continue;
            String t = AmHud.texto(s.chave());
            if (s.n() > 0) t = String.format(java.util.Locale.ROOT, t.contains("%s") ? t : t + " %s", s.n());
            t = AmHud.up(t);
            float w = AmHud.larg(t) + 34f;
            AmHud.placa(g, cx - w / 2f, y - 4f, w, 15f, AmHud.placa(4f,
                    AmDesenho.argb(0x0A0610, 0.6), AmDesenho.argb(0xEBC568, 0.45), 0, 1, 0, null, -1, 0, a));
            AmHud.txt(g, t, cx - AmHud.larg(t) / 2f, y, OURO, a, 1f);
            y += 22f;
        }
    }

    public static void limpar() {
        SELOS.clear();
    }
}
