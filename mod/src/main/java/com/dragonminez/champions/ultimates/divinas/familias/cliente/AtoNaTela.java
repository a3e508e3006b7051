/*
 * Shows the local attacker the on-screen prompt for a divine ultimate's act and forwards their
 * attack input to the server. The input handlers ask the current act, read through ato() from the
 * cinematic client state, whether a press counts at the current presentation tick, and only then
 * send a BeamClashInputC2S. desenhar is called each frame with the partial tick and draws a
 * coloured screen border, the key box with its closing frame or fill bar, and the right-aligned
 * name and hint texts, all faded by the act's alpha. A player who is not the attacker gets
 * AtoNaCena.NADA, so nothing is drawn or sent for them.
 */
package com.dragonminez.champions.ultimates.divinas.familias.cliente;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaFormas;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.ultimates.divinas.familias.AtoNaCena;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.network.C2S.BeamClashInputC2S;
import com.dragonminez.common.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O aviso na tela e o aperto do ato, para o atacante local: o clique ou a tecla de ataque
 * enviam o aperto ao servidor enquanto o ato o pede.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AtoNaTela {

    private AtoNaTela() {
    }

    private static AtoNaCena ato() {
        return ChampionsCinematicClientState.isLocalAttacker()
                ? AtoNaCena.de(ChampionsCinematicClientState.ato()) : AtoNaCena.NADA;
    }

    /**
     * Runs at highest priority and also for cancelled events, so the press is seen whatever other
     * handlers do. Action 1 is a GLFW press. Nothing fires without a player or while a screen is
     * open. The event is not cancelled here, so normal attack handling still follows.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void aoMouse(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.getAction() != 1 || minecraft.f_91074_ == null || minecraft.f_91080_ != null) return;
        if (minecraft.f_91066_.f_92096_.m_90830_(event.getButton())) apertar();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void aoTeclar(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.getAction() != 1 || minecraft.f_91074_ == null || minecraft.f_91080_ != null) return;
        if (minecraft.f_91066_.f_92096_.m_90832_(event.getKey(), event.getScanCode())) apertar();
    }

    /**
     * The attacker check is repeated because input arrives independently of drawing. Partial tick
     * 0 reads the act at the start of the current tick, and the server gets a press only while the
     * act says it wants one.
     */
    private static void apertar() {
        if (!ChampionsCinematicClientState.isLocalAttacker()) return;
        if (ato().pedeAperto(ChampionsCinematicClientState.presentationTicks(0.0F))) {
            NetworkHandler.sendToServer(new BeamClashInputC2S());
        }
    }

    // ============================================================ desenho

    public static void desenhar(GuiGraphics g, int largura, int altura, float parcial) {
        AtoNaCena cena = ato();
        if (cena.estado() == AtoNaCena.Estado.NADA) return;
        double t = ChampionsCinematicClientState.presentationTicks(parcial);
        double alfa = cena.alfa(t);
        double borda = cena.borda(t);
        if (borda > 0.01) borda(g, largura, altura, borda);
        // The border is drawn before this check so it still fades in or out when the text alpha
        // has already dropped to 0.02 or below.
        if (alfa <= 0.02) return;

        Minecraft minecraft = Minecraft.m_91087_();
        Font fonte = minecraft.f_91062_;
        Style estilo = Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
        // ESPERA and ABERTA both show the key box and the prepare hint. ACERTOU swaps the title,
        // and SOZINHO shows its own hint with no box.
        boolean espera = cena.estado() == AtoNaCena.Estado.ESPERA || cena.estado() == AtoNaCena.Estado.ABERTA;

        int a = (int) Math.round(255.0 * alfa);
        int meioX = largura / 2;
        // Sets the text row near the bottom of the screen. On a screen 240 pixels high,
        // round(28.8)=29 beats 26 and halves to 14, so base is 226.
        int base = altura - Math.max(26, Math.round(altura * 0.12F)) / 2;
        int direita = largura - 14;

        MutableComponent nome = Component.m_237115_(cena.estado() == AtoNaCena.Estado.ACERTOU
                ? "ultimates_divinas.ato.entrou" : "ultimates_divinas.ato.nome").m_130948_(estilo);
        MutableComponent dica = cena.estado() == AtoNaCena.Estado.SOZINHO
                ? Component.m_237115_("ultimates_divinas.ato.sozinho").m_130948_(estilo)
                : espera ? Component.m_237115_(FightCamera.reducedMotion()
                        ? "ultimates_divinas.ato.prepare_barra" : "ultimates_divinas.ato.prepare").m_130948_(estilo)
                : null;

        if (espera) {
            MutableComponent tecla = minecraft.f_91066_.f_92096_.m_90863_().m_6881_().m_130948_(estilo);
            int larguraTecla = fonte.m_92852_(tecla);
            int pad = 16;
            // The box width is the key label plus 10 pixels of padding, but never less than 16.
            int coxa = Math.max(pad, larguraTecla + 10);
            int altH = 14;
            int x0 = direita - coxa;
            int y0 = base - altH / 2;
            double aro = cena.aro(t);
            // The press counts from the act's tick onward. Before that tick the box uses the
            // darker thread colour, and after it gold.
            boolean pronto = t >= cena.tick();
            int ouro = 0xFFF2C4;
            int fio = 0xEBC568;
            int corAro = pronto ? ouro : fio;

            // Caixa com o nome da tecla de ataque.
            g.m_280509_(x0, y0, x0 + coxa, y0 + altH, (a * 200 / 255) << 24 | (pronto ? 0x4A3A10 : 0x101624));
            frame(g, x0, y0, coxa, altH, 1, (a << 24) | corAro);
            g.m_280614_(fonte, tecla, x0 + (coxa - larguraTecla) / 2, y0 + 3,
                    (a << 24) | (pronto ? 0xFFFFFF : 0xE4EDF3), false);

            // Com movimento reduzido, uma barra enche conforme o aro; senao, uma moldura se
            // fecha sobre a caixa e, quando o aperto vale, vira um contorno branco.
            if (FightCamera.reducedMotion()) {
                g.m_280509_(x0, y0 + altH + 2, x0 + coxa, y0 + altH + 4, (a / 3) << 24 | 0xFFFFFF);
                int enchido = (int) Math.round(coxa * aro);
                g.m_280509_(x0, y0 + altH + 2, x0 + enchido, y0 + altH + 4, (a << 24) | corAro);
            } else if (!pronto) {
                // As aro goes from 0 to 1, the frame's offset shrinks from 20 to 2 pixels sideways
                // and from 11 to 2 vertically, while its alpha rises from 35% of a to full.
                int afastado = (int) Math.round(18.0 * (1.0 - aro)) + 2;
                int desce = (int) Math.round(9.0 * (1.0 - aro)) + 2;
                int espesso = (int) (a * (0.35 + 0.65 * aro));
                frame(g, x0 - afastado, y0 - desce, coxa + 2 * afastado, altH + 2 * desce, 1, (espesso << 24) | corAro);
            } else {
                frame(g, x0 - 2, y0 - 2, coxa + 4, altH + 4, 2, (a << 24) | 0xFFFFFF);
            }
            // The texts then end 26 pixels left of the key box instead of at the right margin.
            direita = x0 - 26;
        }

        // With a hint, the name moves up 5 pixels and the hint sits 11 pixels below it.
        int yNome = dica == null ? base - 4 : base - 9;
        texto(g, fonte, nome, direita, yNome, (a << 24) | 0xFFD45A, meioX);
        if (dica != null) texto(g, fonte, dica, direita, yNome + 11, (a << 24) | 0xE4EDF3, meioX);
    }

    private static void texto(GuiGraphics g, Font fonte, Component texto, int direita, int y, int cor, int meioX) {
        int w = fonte.m_92852_(texto);
        // Text wider than half the screen is shrunk to fit, but never below 60%. For example,
        // meioX 160 and width 200 give a scale of 0.8. The text is right-aligned so that its
        // scaled end touches direita.
        float escala = Math.min(1.0F, Math.max(0.6F, (float) meioX / Math.max(1, w)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(direita - w * escala, y, 0.0F);
        g.m_280168_().m_85841_(escala, escala, 1.0F);
        g.m_280614_(fonte, texto, 0, 0, cor, true);
        g.m_280168_().m_85849_();
    }

    /**
     * Draws a hollow rectangle of the given thickness as four bars, with the side bars trimmed so
     * the corners are not painted twice.
     */
    private static void frame(GuiGraphics g, int x, int y, int w, int h, int espessura, int cor) {
        g.m_280509_(x, y, x + w, y + espessura, cor);
        g.m_280509_(x, y + h - espessura, x + w, y + h, cor);
        g.m_280509_(x, y + espessura, x + espessura, y + h - espessura, cor);
        g.m_280509_(x + w - espessura, y + espessura, x + w, y + h - espessura, cor);
    }

    /** A borda da tela, na cor da propria forma do jogador. */
    private static void borda(GuiGraphics g, int largura, int altura, double intensidade) {
        Minecraft minecraft = Minecraft.m_91087_();
        float[] rgb = minecraft.f_91074_ == null ? null : AuraSilhuetaFormas.corDaForma(minecraft.f_91074_);
        // Falls back to 0xFFD45A, the same gold as the act name, when there is no player or no
        // form colour. Otherwise the float channels are scaled to 0–255 and packed as RGB.
        int cor = rgb != null && rgb.length >= 3
                ? (Math.round(rgb[0] * 255.0F) << 16) | (Math.round(rgb[1] * 255.0F) << 8) | Math.round(rgb[2] * 255.0F)
                : 0xFFD45A;
        // Border opacity peaks at 150 of 255, and each gradient band covers 22% of the screen
        // height.
        int a = (int) Math.round(150.0 * intensidade);
        int largura8 = Math.round(altura * 0.22F);
        // Dois gradientes, no topo e na base, que somem em direcao ao centro da tela.
        g.m_280024_(0, 0, largura, largura8, (a << 24) | cor, cor);
        g.m_280024_(0, altura - largura8, largura, altura, cor, (a << 24) | cor);
    }
}
