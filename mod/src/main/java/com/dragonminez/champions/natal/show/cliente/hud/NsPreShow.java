/*
 * Draws a countdown plate at the top centre of the HUD while the show state is in the CONTAGEM
 * stage. On each post-render GUI event, gui checks the game state and the feature toggles, and
 * gets the seconds left from faltam, which reads the raw state JSON against the client clock.
 * desenhar then measures the label, title and clock, reserves a box through
 * ChampionsOverlayFrame.placeEvento, and draws the plate, texts, divider and objective. The accent
 * colour switches from GELO to OURO once 60 seconds or fewer remain.
 */
package com.dragonminez.champions.natal.show.cliente.hud;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.EventoHudLugar;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.dragonminez.champions.colheita.cliente.AmDesenho;
import com.dragonminez.champions.colheita.cliente.AmHud;
import com.dragonminez.champions.natal.show.cliente.NatalShowCliente;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** A CONTAGEM regressiva antes do show, no TOPO CENTRAL da HUD: rótulo, título e relógio numa placa,
 *  com o objetivo logo abaixo. Tons de gelo; ouro só nos 60s finais. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NsPreShow {
    /**
     * Accent used while more than 60 seconds remain.
     */
    static final int GELO = 0x8FD8FF;
    /**
     * Accent used in the final 60 seconds, when desenhar sets fogo.
     */
    static final int OURO = 0xFFD66B;

    private NsPreShow() {
    }

    /** Segundos de CONTAGEM restantes (Double.NaN fora da contagem, sem dado ou com dado velho). */
    static double faltam() {
        JsonObject estado = NatalShowCliente.estadoCru();
        if (estado != null && estado.has("etapa") && "CONTAGEM".equals(estado.get("etapa").getAsString())
                && estado.has("inicio")) {
            long inicio = estado.get("inicio").getAsLong();
            // A non-positive start time counts as having no countdown at all.
            if (inicio <= 0L) return Double.NaN;
            // Estado recebido há mais de 20s não vale mais.
            if (estado.has("agora") && !(AmCliente.agoraMsD() - estado.get("agora").getAsLong() > 20000.0)) {
                // Example: a start 90,000 ms after the client clock gives 90.0 seconds.
                double restante = (inicio - AmCliente.agoraMsD()) / 1000.0;
                // Only values strictly between 0 and two hours count, so a start in the past or a
                // far-off start is hidden.
                return restante > 0.0 && restante < 7200.0 ? restante : Double.NaN;
            }
            return Double.NaN;
        }
        return Double.NaN;
    }

    /** Texto da chave, ou o da chave padrão quando vazio. */
    static String textoOu(String chave, String padrao) {
        // An empty text for the chosen key falls back to the text of the padrao key.
        String texto = NsHud.texto(chave);
        return texto.isEmpty() ? NsHud.texto(padrao) : texto;
    }

    /**
     * Profile key prefix; "natal.ab." is used when the prefix is null or empty, or when reading
     * the profile throws.
     */
    static String prefixo() {
        try {
            String prefixo = AmCliente.perfil().prefixoTexto;
            return prefixo == null || prefixo.isEmpty() ? "natal.ab." : prefixo;
        } catch (RuntimeException | LinkageError ignored) {
            return "natal.ab.";
        }
    }

    /**
     * LOWEST priority makes this draw after the other handlers of the same event, and errors are
     * swallowed so a failure only skips the countdown for that frame.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void gui(RenderGuiEvent.Post pós) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !NatalShowCliente.LIGADO) return;
            double f = faltam();
            if (Double.isNaN(f)) return;
            // The precontagem toggle is checked only after a valid countdown is found.
            if (!NsChaves.ligado("precontagem")) return;
            desenhar(pós.getGuiGraphics(), mc.m_91268_().m_85445_(), f);
        } catch (RuntimeException | LinkageError ignorado) {
        }
    }

    static void desenhar(GuiGraphics g, float largura, double f) {
        String prefixo = prefixo();
        String rotulo = AmHud.up(AmHud.texto("natal.ab.n2d.pre.rotulo"));
        String titulo = AmHud.up(textoOu(prefixo + "titulo.show", "natal.ab.titulo.show"));
        String objetivo = AmHud.up(textoOu(prefixo + "obj.b0", "natal.ab.obj.b0"));
        if (titulo.isEmpty()) return;
        String relogio = NsHudCineCalc.relogio(f);
        boolean fogo = f <= 60.0;
        int accent = fogo ? OURO : GELO;
        float escala = 1.5F;
        // Escala do relógio acompanha a largura da tela em passos de 0.5, nunca abaixo de 2.
        float escalaRel = Math.max(2.0f, Math.round(largura / 240f * 2) / 2f);
        float wTit = AmHud.larguraTitulo(titulo, escala);
        float wRel = AmHud.larguraTitulo(relogio, escalaRel);
        float hTit = AmHud.alturaTitulo(escalaRel);
        float hPlaca = hTit + 14;
        // The 44 covers 12 of padding on each side plus a 20 gap between the texts and the clock,
        // with the divider inside that gap.
        float bw = Math.max(wTit, AmHud.larg(rotulo)) + wRel + 44;
        float _ancX = (largura - bw) / 2;
        float _ancY = 6;
        float _boxW = Math.max(bw, objetivo.isEmpty() ? 0 : AmHud.larg(objetivo));
        // With an objective, the reserved box also holds a 4 gap and a 10-high text line below the
        // plate.
        float _boxH = objetivo.isEmpty() ? hPlaca : hPlaca + 4 + 10;
        OverlayPacking.Box _box = ChampionsOverlayFrame.placeEvento("natal_precontagem",
                (int) Math.ceil(_boxW), (int) Math.ceil(_boxH),
                (int) Math.floor((largura - _boxW) / 2), (int) _ancY,
                EventoHudLugar.Direcao.DESCE, (int) ((largura - _boxW) / 2), false);
        // A null box means no place was granted, so nothing is drawn.
        if (_box == null) return;
        float top = _box.y();
        // Only y comes from the reserved box; x stays centred on the plate width.
        float bx = _ancX;
        float wTot = bw;
        float px = bx + 12;

        AmHud.placa(g, bx, top, wTot, hPlaca,
                AmHud.placa(6.0F, AmDesenho.argb(0x06101C, 0.78), AmDesenho.argb(accent, 0.5), accent,
                        1.0, 1.0, null, -1.0, 0, 1.0));
        AmHud.txt(g, rotulo, px, top + 4, accent, 0.95, 1.0F);
        AmHud.titulo(g, titulo, px, top + 14, escala, 0xFFFFFF, NsHudCalc.clara(accent, 0.5), accent,
                1.0, 1.0, 0.0, -1.0, 0);
        // Relógio alinhado à borda direita da placa, pulsando nos últimos 60s.
        double pulso = fogo ? 1.0 + 0.08 * Math.max(0, Math.cos((f % 1.0) * Math.PI * 2)) : 1.0;
        float cx = bx + wTot - 12 - wRel / 2f;
        float ccy = top + hPlaca / 2f;
        // The pose is pushed here and popped in finally, so the pulse scale never leaks into later
        // HUD drawing.
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(cx, ccy, 0);
            // Scales around the clock centre; f = 59.0 gives 1.08, and f = 58.5 gives cos = -1,
            // which is clamped to 0 for a scale of 1.0.
            g.m_280168_().m_85841_((float) pulso, (float) pulso, 1f);
            g.m_280168_().m_252880_(-cx, -ccy, 0);
            AmHud.titulo(g, relogio, cx - wRel / 2f, ccy - hTit / 2f, escalaRel, 0xFFFFFF,
                    NsHudCalc.clara(accent, 0.4), accent, 1.0, 1.0, 0.0, -1.0, 0);
        } finally {
            g.m_280168_().m_85849_();
        }

        // The divider sits 10 right of the wider of title and label, inset 5 from the plate top
        // and bottom.
        AmDesenho.retangulo(g, px + Math.max(wTit, AmHud.larg(rotulo)) + 10, top + 5, 1, hPlaca - 10, AmDesenho.argb(accent, 0.5));

        // Objetivo centralizado logo abaixo da placa.
        if (!objetivo.isEmpty()) {
            AmHud.txt(g, objetivo, (largura - AmHud.larg(objetivo)) / 2, top + hPlaca + 4, 0xDCEBFA, 0.9, 1.0F);
        }
    }
}
