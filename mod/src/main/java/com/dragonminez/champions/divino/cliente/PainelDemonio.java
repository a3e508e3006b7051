package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.divino.rede.PacoteEstado;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Painel do demonio: tres selos em triangulo ligados por linhas pontilhadas, um nucleo
 *  central para o circulo e duas linhas de texto com estado, erros e custo. */
public final class PainelDemonio implements PainelDivino {

    static final int ENXOFRE = 0xE8C547, BRASA = 0xFF8A3A;
    static final int VINHO = 0x9A2A50, ESCURO = 0x3A2A30, PERIGO = 0xE04040;

    /** Formata um valor em decimos com virgula decimal, omitindo ",0". */
    static String formatarPorMil(int decimos) {
        // 15 becomes "1,5" and 20 becomes "2".
        return decimos % 10 == 0 ? Integer.toString(decimos / 10) : (decimos / 10) + "," + (decimos % 10);
    }

    @Override
    public void desenhar(GuiGraphics g, Font f, int x, int y, int w, int h, PacoteEstado e, float p) {
        int selos = e.valor(0);
        // A slot 11 value of 0 means the default of 3; any other value is clamped to 1..3.
        int maximo = Math.max(1, Math.min(3, e.valor(11) == 0 ? 3 : e.valor(11)));
        boolean circulo = e.bit(1, 3);
        boolean ativo = e.bit(1, 4);
        boolean fora = e.bit(1, 6);
        boolean invalido = e.bit(1, 9);
        boolean semVida = e.bit(1, 10);

        /** Cintilacao de alerta: alterna a cada 180ms. */
        boolean cintila = (DivinoCliente.agora() / 180L) % 2L == 0;

        /** Centro de cada selo. */
        int[][] nos = {{x + 13, y + 2}, {x + 2, y + 19}, {x + 24, y + 19}};
        // Flags 0..2 of slot 1 say which seals are placed.
        boolean[] ON = {e.bit(1, 0), e.bit(1, 1), e.bit(1, 2)};
        // Dotted lines are bright with the circle, dimmer with 2 or more seals, and darkest
        // otherwise.
        int traço = circulo ? ENXOFRE : (selos >= 2 ? 0x8A7A40 : 0x4A3A40);
        for (int i = 0; i < 3; i++) {
            // Each seal links to the next, and 2 wraps back to 0, closing the triangle.
            pontilhado(g, nos[i][0], nos[i][1], nos[(i + 1) % 3][0], nos[(i + 1) % 3][1], PainelDivinoHud.cor(traço, p));
        }
        for (int i = 0; i < 3; i++) {
            /** Nivel de cada selo: 4 bits por selo. */
            int nivel = (e.valor(5) >> (4 * i)) & 0xF;
            int max = Math.max(1, e.valor(6));
            // Seal timers come from slots 2, 3 and 4.
            long recarga = DivinoCliente.falta(2 + i);
            int miolo = !ON[i] ? ESCURO : nivel < max ? BRASA : ENXOFRE;
            if (ON[i] && recarga > 0 && recarga < 3_000) {
                /** Nos ultimos 3s da recarga, o selo pisca. */
                if (!cintila) miolo = ESCURO;
            }
            // A 4x4 square centred on the node.
            g.m_280509_(nos[i][0] - 2, nos[i][1] - 2, nos[i][0] + 2, nos[i][1] + 2, PainelDivinoHud.cor(miolo, p));
        }
        /** Nucleo do circulo: apagado sem circulo, piscando em alerta fora de alcance. */
        int nucleo = !circulo ? ESCURO : fora ? (cintila ? PERIGO : VINHO) : ativo ? 0xFFF0B0 : VINHO;
        g.m_280509_(x + 11, y + 11, x + 15, y + 15, PainelDivinoHud.cor(nucleo, p));

        int cx = x + 30;
        PainelDivinoHud.texto(g, f, circulo ? Component.m_237115_("hud.dragonminez.divino.demon.circulo")
                : Component.m_237110_("hud.dragonminez.divino.demon.selos", selos, maximo), cx, y,
                circulo ? ENXOFRE : 0xFFFFFF, p);
        /** Segunda linha: erros de uso primeiro, depois fervor, custo ou contagem de selos. */
        int erroCor;
        MutableComponent linha2;
        // Usage errors take precedence: out of range, then no health, then invalid. After those
        // come fervor, cost, and finally the seal count.
        if (fora) { linha2 = Component.m_237115_("hud.dragonminez.divino.demon.fora"); erroCor = PERIGO; }
        else if (semVida) { linha2 = Component.m_237115_("hud.dragonminez.divino.demon.sem_vida"); erroCor = 0xC08080; }
        else if (invalido) { linha2 = Component.m_237115_("hud.dragonminez.divino.demon.invalido." + Math.max(1, Math.min(6, e.valor(8)))); erroCor = 0xC0A060; }
        else if (circulo && ativo && e.valor(10) > 0) {
            linha2 = Component.m_237110_("hud.dragonminez.divino.demon.fervor", e.valor(9), e.valor(10));
            erroCor = BRASA;
        } else if (e.valor(7) > 0) {
            linha2 = Component.m_237110_("hud.dragonminez.divino.demon.custo", formatarPorMil(e.valor(7)));
            erroCor = 0xC8B0B8;
        } else {
            linha2 = Component.m_237110_("hud.dragonminez.divino.demon.selos", selos, maximo);
            erroCor = 0xC8C8C8;
        }
        PainelDivinoHud.texto(g, f, linha2, cx, y + 10, erroCor, p);
        PainelDivinoHud.linhaDom(g, f, x, y + 21, e, p);
    }

    /** Linha pontilhada entre dois pontos, um pixel a cada 2 passos. */
    private static void pontilhado(GuiGraphics g, int x0, int y0, int x1, int y1, int cor) {
        if (cor == 0) return;
        // Steps follow the longer axis. A zero-length line draws one pixel at the start, and
        // max(1, ...) avoids dividing by zero.
        int passos = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= passos; i += 2) {
            int px = x0 + Math.round((x1 - x0) * (float) i / Math.max(1, passos));
            int py = y0 + Math.round((y1 - y0) * (float) i / Math.max(1, passos));
            g.m_280509_(px, py, px + 1, py + 1, cor);
        }
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {
        private Registro() {
        }

        @SubscribeEvent
        public static void preparar(FMLClientSetupEvent evt) {
            PainelDivinoHud.registrar("demon", new PainelDemonio());
        }
    }
}
