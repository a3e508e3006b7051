/*
 * Runs short client-side scares for the Colheita event. susto() picks one of six kinds, records
 * the start time, and plays the opening sounds and particles. hud() then draws screen overlays
 * (blackout, crossing soul, jumpscare) and mundo() draws world sprites (ghost, eyes), both timed
 * from the seconds elapsed since t0. All state is static and shared: tipo selects the active
 * scare, and whichever draw method sees the time run out sets it back to -1, which stops both. A
 * new susto() overwrites any scare still running.
 */
package com.dragonminez.champions.colheita.cliente;

public final class ColheitaSustosCliente {

    private ColheitaSustosCliente() {}

    /**
     * Used only by the jumpscare, which draws a 32 by 32 region from a 256 by 256 texture.
     */
    static final net.minecraft.resources.ResourceLocation ATLAS =
            new net.minecraft.resources.ResourceLocation("dragonminez",
                    "textures/entity/colheita/criaturas.png");
    /**
     * Used only to scatter the eyes of kind 4.
     */
    private static final java.util.Random RND = new java.util.Random();

    /** 0=blackout 1=alma cruzando 2=abobora 3=fantasma 4=olhos 5=jumpscare */
    static int tipo = -1;
    /**
     * Start time on the agora() clock; the initial value does not matter while tipo is -1.
     */
    static double t0 = -9;
    /**
     * Guards a second, delayed sound so it plays once per scare; susto() resets it.
     */
    static boolean som2;
    // estado do fantasma (pontos do mundo, fixos ao começar a travessia)
    static net.minecraft.world.phys.Vec3 de = net.minecraft.world.phys.Vec3.f_82478_;
    static net.minecraft.world.phys.Vec3 ate = net.minecraft.world.phys.Vec3.f_82478_;
    // estado dos sussurros
    static final java.util.List<net.minecraft.world.phys.Vec3> OLHOS = new java.util.ArrayList<>();
    // vetor horizontal à direita do olhar
    static net.minecraft.world.phys.Vec3 direita = net.minecraft.world.phys.Vec3.f_82478_;

    /**
     * Monotonic seconds from nanoTime; only differences such as agora() - t0 mean anything.
     */
    static double agora() {
        return System.nanoTime() / 1.0e9;
    }

    /**
     * If the user config cannot be read, scares stay enabled.
     */
    static boolean ligado() {
        try {
            return com.dragonminez.common.config.ConfigManager.getUserConfig().getEventoSustos();
        } catch (RuntimeException | LinkageError opcoesIndisponiveis) {
            return true;
        }
    }

    /**
     * Either the config's reduced-ambience option or the fight camera's reduced-motion setting
     * turns on the gentler effects.
     */
    static boolean reduzido() {
        try {
            return com.dragonminez.common.config.ConfigManager.getUserConfig().getEventoAmbienteReduzido()
                    || com.dragonminez.champions.fight.client.FightCamera.reducedMotion();
        } catch (RuntimeException | LinkageError sistemaGrafico) {
            return false;   // opções indisponíveis: ficam valendo os efeitos completos
        }
    }

    static void susto(int t, double cx, double cy, double cz) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Without a player there is no eye position or look vector to aim the effects.
        if (mc.f_91074_ == null || !ligado()) {
            return;
        }
        if (t == 5 && reduzido()) {   // jumpscare com movimento reduzido vira a alma cruzando
            t = 1;
        }
        tipo = t;
        t0 = agora();
        som2 = false;
        net.minecraft.world.phys.Vec3 olho = mc.f_91074_.m_146892_();
        net.minecraft.world.phys.Vec3 f = mc.f_91074_.m_20154_();
        // If the player looks almost straight up or down, the horizontal look is near zero
        // (squared length under 1e-4). It falls back to +z so the normalisation below does not
        // divide by zero.
        net.minecraft.world.phys.Vec3 h = new net.minecraft.world.phys.Vec3(f.f_82479_, 0, f.f_82481_);
        if (h.m_82556_() < 1.0e-4) {
            h = new net.minecraft.world.phys.Vec3(0, 0, 1);
        }
        h = h.m_82541_();
        // (-z, 0, x) is perpendicular to h. For example, h = (0,0,1) gives direita = (-1,0,0).
        direita = new net.minecraft.world.phys.Vec3(-h.f_82481_, 0, h.f_82479_);

        switch (t) {
            case 0 -> {
                ColheitaSom.ui("halloween_vela_apaga", 0.8f, 1.0f);
                ColheitaSom.ui("halloween_blackout", 0.6f, 1.1f);
            }
            case 1 -> ColheitaSom.ui("halloween_risada_gigante", 0.45f, 1.15f);
            case 2 -> {
                ColheitaSom.em("halloween_abobora_explode", cx, cy + 0.5, cz, 1.2f, 1.1f);
                ColheitaCriaturaFx.doces(cx, cy + 0.4, cz, 18);   // a abóbora VIRA doces
                ColheitaCriaturaFx.brasas(cx, cy + 0.5, cz, 10, 0xFF8A2B, 0.30f, 1.4f);
                ColheitaCriaturaFx.fumaca(cx, cy + 0.5, cz, 4, 0x8C82A0, 0.30f, 0.8f, 0.4f);
                ColheitaCriaturaFx.estrelas(cx, cy + 0.7, cz, 8, 0xFFD0E8, 0.5f);
            }
            case 3 -> {
                // The ghost starts 10 blocks behind the eye, shifted 0.6 to the right, and ends 10
                // blocks ahead, shifted 0.6 to the left. It therefore passes by the camera from
                // one side to the other. The points are fixed, so later player movement does not
                // move the path.
                de = olho.m_82546_(h.m_82490_(10)).m_82549_(direita.m_82490_(0.6));
                ate = olho.m_82549_(h.m_82490_(10)).m_82549_(direita.m_82490_(-0.6));
                ColheitaSom.ui("halloween_fantasma_passagem", 0.8f, 1.0f);
            }
            case 4 -> {
                OLHOS.clear();
                for (int i = 0; i < 6; i++) {
                    // Each eye is placed at an angle within ±0.8π of the facing direction, at a
                    // distance of 8 to 14 blocks and a height of 0.6 below to 1.0 above the eye.
                    double a = Math.atan2(h.f_82481_, h.f_82479_)
                            + (RND.nextDouble() - 0.5) * Math.PI * 1.6;
                    double r = 8 + RND.nextDouble() * 6;
                    OLHOS.add(new net.minecraft.world.phys.Vec3(
                            olho.f_82479_ + Math.cos(a) * r,
                            olho.f_82480_ - 0.6 + RND.nextDouble() * 1.6,
                            olho.f_82481_ + Math.sin(a) * r));
                }
                ColheitaSom.ui("halloween_pressagio_sussurro", 0.7f, 0.9f);
            }
            // Only a whisper plays now; the flash, laugh and camera kick come later, from hud().
            case 5 -> ColheitaSom.ui("halloween_sussurros_loop", 0.4f, 1.3f);
            default -> {
            }
        }
    }

    /** HUD: blackout, alma cruzando a tela e jumpscare. */
    static void hud(net.minecraft.client.gui.GuiGraphics g, int sw, int sh) {
        if (tipo < 0) {
            return;
        }
        // Seconds since the scare started; every fade and timeout below is measured from it.
        double u = agora() - t0;
        boolean red = reduzido();
        switch (tipo) {
            case 0 -> {   // BLACKOUT 2s: corta rápido, segura, vela acende
                if (u > 2.0) {
                    tipo = -1;
                    return;
                }
                // Opacity ramps up over 0.15 s, holds until 1.4 s, then fades to zero by 2.0 s.
                // For example, u = 1.7 gives 1 - 0.3/0.6 = 0.5.
                double a = u < 0.15 ? u / 0.15 : u < 1.4 ? 1.0 : 1.0 - (u - 1.4) / 0.6;
                if (!red && u > 0.30 && u < 1.4) {   // piscadas DENTRO do escuro
                    // The product of the two sines lies in [-1, 1], so the flicker multiplies the
                    // opacity by 0.70 to 1.00.
                    a *= 0.85 + 0.15 * Math.sin(u * 47) * Math.sin(u * 13);
                }
                // The candle sound marks the start of the fade-out and plays only once.
                if (u >= 1.4 && !som2) {
                    som2 = true;
                    ColheitaSom.ui("halloween_vela_acende", 0.7f, 1.0f);
                }
                // Reduced mode caps the darkness at 0.50 instead of 0.93; Math.max keeps a fade
                // past 2.0 s from going negative.
                g.m_280509_(0, 0, sw, sh,
                        com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(0x020104,
                                (float) Math.max(0.0, a) * (red ? 0.50f : 0.93f)));
            }
            case 1 -> {   // ALMA: atravessa a tela em ziguezague em ~1,8s
                if (u > 1.8) {
                    tipo = -1;
                    return;
                }
                // k runs from 0 to 1. The sprite is at least 48 px, or a fifth of the screen
                // height. x moves it from fully off the left edge (-s) to fully off the right (sw
                // + s), and y swings 6% of the height around 35%, through one and a half sine
                // periods.
                double k = u / 1.8;
                int s = Math.max(48, sh / 5);
                int x = (int) (-s + (sw + 2 * s) * k);
                int y = (int) (sh * 0.35 + Math.sin(k * Math.PI * 3) * sh * 0.06);
                // Opacity peaks at 0.75 when k = 0.5.
                float ap = (float) (Math.sin(k * Math.PI) * 0.75);   // surge, atravessa, some
                // If the art is not available, nothing is drawn but the timer still runs and ends
                // the scare.
                if (com.dragonminez.champions.colheita.cliente.ColheitaArte.garantir()) {
                    com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                    g.m_280246_(0.8f, 0.95f, 1.0f, ap);
                    g.m_280411_(com.dragonminez.champions.colheita.cliente.ColheitaArte.ALMA,
                            x, y, s, (int) (s * 1.5), 0, 0, 64, 96, 64, 96);
                    // The tint is reset to white so that later draws are not tinted.
                    g.m_280246_(1, 1, 1, 1);
                }
            }
            case 5 -> {   // JUMPSCARE: máscara num flash curto
                if (u > 1.0) {
                    tipo = -1;
                    return;
                }
                // The 0.18 s window is the only time anything is drawn. The first frame inside it
                // fires the sounds and camera kick once, through som2.
                if (u > 0.35 && u < 0.53) {   // flash curto no meio da janela
                    if (!som2) {
                        som2 = true;
                        ColheitaSom.ui("halloween_glitch_curto", 1.0f, 1.0f);
                        ColheitaSom.ui("halloween_risada_gigante", 0.6f, 1.3f);
                        com.dragonminez.champions.fight.client.FightCamera.kick(2.5f, 0.08f, 8f);
                    }
                    g.m_280509_(0, 0, sw, sh, 0xC0000000);
                    // The mask is a centred square 55% of the smaller screen side.
                    int s = (int) (Math.min(sw, sh) * 0.55);
                    com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                    g.m_280411_(ATLAS, (sw - s) / 2, (sh - s) / 2, s, s,
                            128, 176, 32, 32, 256, 256);   // quadrante das máscaras
                }
            }
            // Kinds 2, 3 and 4 have no overlay. This 4 s timeout is the only thing that clears
            // kind 2, while mundo() ends kinds 3 and 4 sooner.
            default -> {   // fantasma e sussurros são MUNDO: nada de overlay
                if (u > 4) {
                    tipo = -1;
                }
            }
        }
    }

    /** MUNDO: fantasma atravessando + olhos nos sussurros; cam é a posição absoluta da câmera. */
    static void mundo(net.minecraft.world.phys.Vec3 cam) {
        if (tipo != 3 && tipo != 4) {
            return;
        }
        double u = agora() - t0;
        if (tipo == 3) {
            if (u > 1.3) {
                tipo = -1;
                return;
            }
            // Linear travel from de to ate over 1.3 s. Subtracting cam gives the camera-relative
            // position that the sprite draw uses.
            net.minecraft.world.phys.Vec3 p = de.m_165921_(ate, u / 1.3).m_82546_(cam);
            // Opacity peaks at 0.85 halfway through; the glow drawn behind it uses 60% of that.
            float a = (float) Math.sin(Math.min(1.0, u / 1.3) * Math.PI) * 0.85f;
            ColheitaDraw.tex(com.dragonminez.champions.colheita.cliente.ColheitaArte.BRILHO, true);
            ColheitaDraw.sprite((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_, 4.0f, 0.6f, 0.9f, 1.0f, a * 0.6f);
            ColheitaDraw.tex(com.dragonminez.champions.colheita.cliente.ColheitaArte.ALMA, true);
            ColheitaDraw.sprite((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_, 1.6f, 2.4f,
                    0f, 0f, 0f, 1f, 1f, 0.85f, 0.97f, 1.0f, a);
        } else {
            if (u > 3.2) {
                tipo = -1;
                return;
            }
            // The eyes fade in over 0.6 s, hold, then fade out between 2.6 s and 3.2 s.
            float a = (float) (u < 0.6 ? u / 0.6 : u > 2.6 ? Math.max(0, 1 - (u - 2.6) / 0.6) : 1.0);
            ColheitaDraw.tex(com.dragonminez.champions.colheita.cliente.ColheitaArte.BRILHO, true);
            int i = 0;
            for (net.minecraft.world.phys.Vec3 o : OLHOS) {
                // Each eye is offset by 0.37 s. (int)(t*3) % 7 == 0 hides an eye for a third of a
                // second in every 7/3 s. For example, eye 0 is hidden for u in [0, 1/3) and [7/3,
                // 8/3).
                boolean pisca = (int) ((u + i * 0.37) * 3) % 7 == 0;   // um olho pisca de vez em quando
                if (!pisca) {
                    for (int lado = -1; lado <= 1; lado += 2) {   // dois olhos: par de pontos laranja
                        // The two points sit 0.18 to either side along direita, 0.36 apart, so the
                        // pair faces the player's initial view.
                        net.minecraft.world.phys.Vec3 e = o.m_82549_(direita.m_82490_(0.18 * lado))
                                .m_82546_(cam);
                        ColheitaDraw.sprite((float) e.f_82479_, (float) e.f_82480_, (float) e.f_82481_,
                                0.32f, 1.0f, 0.35f, 0.15f, a);
                    }
                }
                i++;
            }
        }
    }
}
