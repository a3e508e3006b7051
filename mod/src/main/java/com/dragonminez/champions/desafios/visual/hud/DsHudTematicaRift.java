/*
 * Draws the Rift theme overlay after each GUI render while a Rift challenge is active: a
 * full-screen break flash, and under the boss bar one indicator, picked in this order: flame
 * charge, Gomah size or Guardian Sphere marks. Two static fields carry a fade-in value and the
 * last drawn frame time between calls, so the indicator eases in and slides down about a quarter
 * second after it appears. escondido decides whether anything is drawn, and Pincel adapts
 * GuiGraphics and the theme font to the drawing interface that RiftHudDesenho expects.
 */
package com.dragonminez.champions.desafios.visual.hud;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.cliente.DsEstado;
import com.dragonminez.champions.desafios.tematicas.rift.EsferaGuardiaoEntity;
import com.dragonminez.champions.desafios.tematicas.rift.cliente.RiftClienteEstado;
import com.dragonminez.champions.desafios.tematicas.rift.desenho.RiftHudDesenho;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.hud.TabListGate;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD da temática Rift: clarão de quebra e, sob a barra do chefe, a carga da
 * chama, o tamanho do Gomah ou as marcas da Esfera do Guardião.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DsHudTematicaRift {

    private DsHudTematicaRift() {
    }

    /**
     * Fade-in progress from 0 to 1, growing by 4 per second, so it is full after 0.25 s of drawn
     * frames; it is reset to 0 when Rift ends or after a pause.
     */
    private static float presenca;
    /**
     * Wall-clock milliseconds of the last drawn frame; 0 means there is no previous frame, so the
     * next frame uses dt 0.
     */
    private static long ultimoQuadro;

    /** Adaptador Font/GuiGraphics → desenho do Rift. */
    private record Pincel(GuiGraphics g) implements RiftHudDesenho.Pincel {
        public void fill(int x1, int y1, int x2, int y2, int cor) {
            g.m_280509_(x1, y1, x2, y2, cor);
        }

        public int largura(String texto) {
            return DsPecas.fonte().m_92852_(DsPecas.lit(texto));
        }

        public void texto(String texto, int x, int y, int cor) {
            // Here cor is a full ARGB value, and text whose alpha byte is below 5 is skipped, the
            // same cut-off DsPecas.texto uses.
            if ((cor >>> 24) < 5) {
                return;
            }
            g.m_280614_(DsPecas.fonte(), DsPecas.lit(texto), x, y, cor, false);
        }

        public String tr(String chave, Object... args) {
            return Component.m_237110_(chave, args).getString();
        }

        public long nanos() {
            return System.nanoTime();
        }

        public void quad(float x0, float y0, int cor0, float x1, float y1, int cor1, float x2, float y2, int cor2,
                float x3, float y3, int cor3) {
            FightScreen.quad(g, x0, y0, cor0, x1, y1, cor1, x2, y2, cor2, x3, y3, cor3);
        }
    }

    private static boolean escondido(Minecraft minecraft) {
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91066_.f_92063_) {
            return true;
        }
        // The choice screen is exempt because it draws no background, so the indicator stays
        // visible behind the cards.
        if (minecraft.f_91080_ != null && !(minecraft.f_91080_ instanceof DsTelaEscolha)) {
            return true;
        }
        // A RuntimeException or LinkageError from the tab-list or cinematic checks is swallowed,
        // and the decision falls through to the fight-screen check.
        try {
            if (TabListGate.hidesHud()) {
                return true;
            }
            if (ChampionsCinematicClientState.isLocalHudHidden()) {
                return true;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return FightScreen.takingOver();
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void desenhar(RenderGuiEvent.Post post) {
        DsEstado estado = DsCliente.estado();
        Minecraft minecraft = Minecraft.m_91087_();
        // Leaving Rift or the challenge resets the fade, so the next entry eases in again.
        if (!estado.ativa() || !estado.rift()) {
            presenca = 0f;
            return;
        }
        long agora = System.currentTimeMillis();
        // Primeiro quadro ou volta de pausa: não acumula o intervalo inteiro.
        boolean pausa = ultimoQuadro != 0L && agora - ultimoQuadro > 250L;
        if (pausa) {
            presenca = 0f;
        }
        // dt is 0 on the first frame, one 60 Hz frame after a pause, and otherwise the elapsed
        // seconds capped at 0.1; for example, a 40 ms gap gives dt 0.04 and adds 0.16 to presenca.
        float dt = ultimoQuadro == 0L ? 0f : pausa ? 0.016666668f : Math.min(0.1f, (agora - ultimoQuadro) / 1000f);
        if (escondido(minecraft) || DsCliente.cinematica()) {
            // Hidden frames clear the timestamp, so time spent hidden is counted neither as a
            // pause nor as elapsed time; presenca itself is kept.
            ultimoQuadro = 0L;
            return;
        }
        ultimoQuadro = agora;
        presenca = Math.min(1f, presenca + dt * 4f);
        float sai = DsPecas.sai(presenca);
        GuiGraphics graphics = post.getGuiGraphics();
        Pincel pincel = new Pincel(graphics);
        int largura = post.getWindow().m_85445_();
        int altura = post.getWindow().m_85446_();

        // A value outside [0, 1) means no flash. The flash is drawn before the boss check, so it
        // appears even with no boss bar.
        float clarao = RiftClienteEstado.clarao();
        if (clarao >= 0f && clarao < 1f) {
            RiftHudDesenho.clarao(pincel, largura, altura, clarao, 0xE0524A, 0.9f);
            graphics.m_280262_();
        }

        if (!DsHudLayout.chefe(estado)) {
            return;
        }
        OverlayPacking.Box campo = DsHudLayout.topo();
        // With no packed top box, the bar is centred, at most 360 px wide with at least 8 px of
        // margin each side, at y 4; a 300 px window gives width 284 at x 8.
        int barraLarg = campo != null ? campo.width() : Math.min(360, largura - 16);
        int barraX = campo != null ? campo.x() : (largura - barraLarg) / 2;
        // The eased fade moves the bar from 6 px above its place to its place; at sai 0 the offset
        // is -6, and at 1 it is 0.
        int barraY = (campo != null ? campo.y() : 4) + Math.round((1f - sai) * -6f);

        // Fim do nome (e do título, se houver) do chefe na barra.
        MutableComponent bruto = DsPecas.t(estado.chefeNome());
        int chefeNomeW = DsPecas.fonte().m_92852_(bruto);
        // soma a largura do título quando existe tradução
        if (I18n.m_118936_(estado.chefeNome() + ".titulo")) {
            chefeNomeW += DsPecas.fonte().m_92852_(DsPecas.caber(DsPecas.t(estado.chefeNome() + ".titulo"), (barraLarg / 2) - 20));
        }
        
        // The phase count is raised to at least 1, and the last argument is the x where the boss
        // name and title end; the three ints returned feed the first layout arguments of whichever
        // indicator is drawn.
        int[] area = RiftHudDesenho.area(barraX, barraY, barraLarg, Math.max(1, estado.chefeFases()), barraX + 13 + chefeNomeW);
        int chefe = estado.chefeEntidade();

        // Each branch returns after drawing, so at most one indicator is shown, with flame taking
        // precedence over Gomah and Gomah over the sphere.
        RiftClienteEstado.Chama chama = RiftClienteEstado.chama(chefe);
        if (chama != null) {
            RiftHudDesenho.chama(pincel, area[0], area[1], area[2], chama.fracaoAgora(), chama.interior(), chama.janelaAgora(), sai);
            return;
        }
        RiftClienteEstado.Gomah gomah = RiftClienteEstado.gomah(chefe);
        if (gomah != null) {
            RiftHudDesenho.tamanho(pincel, area[0], area[1], area[2], gomah.tam(), gomah.de(), gomah.olho(), gomah.ac(), gomah.meta(), sai);
            return;
        }
        // Esfera do Guardião ligada a este chefe.
        for (EsferaGuardiaoEntity esfera : List.copyOf(EsferaGuardiaoEntity.NO_CLIENTE)) {
            if (!esfera.m_6084_() || esfera.guardiao() != chefe) {
                continue;
            }
            // Any non-zero sphere state counts as stored and lights the first mark, just as
            // marca(1) does.
            boolean guardada = esfera.estado() != 0;
            RiftHudDesenho.esfera(pincel, area[0], area[1], area[2], esfera.estrelas(), guardada || esfera.marca(1),
                    esfera.marca(2), esfera.marca(4), sai);
            return;
        }
    }
}
