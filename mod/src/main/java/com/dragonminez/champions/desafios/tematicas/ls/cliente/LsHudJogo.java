/*
 * Connects the A4 HUD to Forge's GUI render events and turns A4 cues into announcer output. In the
 * Pre event it clears the shared static fields, builds the sub-bar with a surface that only
 * measures, and reserves boxes for the sub-bar and tracker through the overlay frame. In the Post
 * event of the same frame it draws only into the boxes Pre reserved, so Pre must run first. It
 * then draws labels over the holders' heads and over Whis during the trial. Cue handling is
 * separate: aoCue maps cue ids to words, cards and stingers.
 */
package com.dragonminez.champions.desafios.tematicas.ls.cliente;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.visual.hud.DsAnunciadorCliente;
import com.dragonminez.champions.desafios.visual.hud.DsPecas;
import com.dragonminez.champions.desafios.visual.musica.DsMusicaCliente;
import com.dragonminez.champions.esferas.EsferaModelo3D;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Liga o HUD A4 ({@link LsHud}) ao GUI do jogo: reserva as caixas da sub-barra e do rastreador no Pre
 * ({@code ChampionsOverlayFrame}) e so desenha nelas no Post, junto com os rotulos por cima das
 * cabecas na arena. Tambem traduz as cues do A4 em cartoes/palavras do anunciador.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LsHudJogo {

    /**
     * Set by reservar on every frame and read by desenhar; null means nothing was reserved, either
     * because the HUD was hidden or because LsHud had nothing to show.
     */
    @Nullable
    private static OverlayPacking.Box caixaSub, caixaRastro;
    /**
     * Built in Pre so its measured width can size the reserved box before anything is drawn.
     */
    @Nullable
    private static LsHud.Sub sub;

    private LsHudJogo() {
    }

    /**
     * Esconde o HUD proprio sem jogador, com F1, debug ou tela aberta, fora da corrida, em cinematica,
     * com a Tab escondendo o HUD ou quando a tela de luta assume.
     */
    static boolean escondido(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_ || mc.f_91080_ != null) return true;
        if (!DsCliente.naCorrida() || DsCliente.cinematica()) return true;
        // A runtime or linkage failure in these two gate queries is swallowed, and control falls
        // through to the fight-screen check instead of hiding the HUD or aborting the frame.
        try {
            if (TabListGate.hidesHud()) return true;
            if (ChampionsCinematicClientState.isLocalHudHidden()) return true;
        } catch (RuntimeException | LinkageError ignored) {
        }
        return FightScreen.takingOver();
    }

    /**
     * Entity id of the local player, with -1 standing in when there is no player; aoCue compares
     * it against the cue's entity.
     */
    static int eu() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p == null ? -1 : p.m_19879_();
    }

    /** Reserva as faixas do HUD (PRE, LOW). Limpa as caixas a cada quadro. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void reservar(RenderGuiEvent.Pre event) {
        // Cleared before the hidden check, so a hidden frame cannot leave last frame's boxes for
        // desenhar to draw into.
        caixaSub = null;
        caixaRastro = null;
        sub = null;
        if (escondido(Minecraft.m_91087_())) return;
        try {
            LsEstadoCliente est = LsMundoJogo.ESTADO;
            // A null GuiGraphics makes every drawing call a no-op, so here the surface only
            // translates and measures.
            TelaJogo ui = new TelaJogo(null);
            // Animation time is the client clock plus the partial tick, so 120 plus 0.25 gives
            // 120.25, which keeps motion smooth between ticks.
            float tAnim = DsCliente.agora() + event.getPartialTick();
            sub = LsHud.sub(ui, est, eu(), tAnim);
            if (sub != null) {
                caixaSub = ChampionsOverlayFrame.placeTopo("a4_ls_sub", LsHud.larguraSub(ui, sub), sub.altura());
            }
            if (LsHud.temRastreador(est)) {
                int larguraJanela = event.getWindow().m_85445_(), alturaJanela = event.getWindow().m_85446_();
                OverlayPacking.Box col = ChampionsOverlayFrame.slot("ds_coluna");
                // Without a "ds_coluna" slot the width is min(150, window width / 3): a width of
                // 480 gives 150 and 360 gives 120. The box is then pinned 8 px from the right
                // edge, so 480 gives x = 322. Its y is 30% of the height plus 110, so 270 gives 81
                // + 110 = 191. When the slot exists, the box takes its x and width and sits 4 px
                // below its bottom.
                int w = col != null ? col.width() : Math.min(150, larguraJanela / 3);
                caixaRastro = ChampionsOverlayFrame.placeLate("a4_ls_estrelas", w, 50,
                        col != null ? col.x() : larguraJanela - w - 8,
                        col != null ? col.y() + col.height() + 4 : Math.round(alturaJanela * 0.30F) + 110);
            }
        } catch (RuntimeException | LinkageError firula) {
            // Failures are logged at debug and the frame goes on, so a box set before the failure
            // can still be drawn in Post.
            LogUtils.getLogger().debug("[Desafios/A4] hud reservar: {}", firula.toString());
        }
    }

    /** Desenha as faixas reservadas (POST) e os rotulos na arena. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void desenhar(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // The arena labels are not tied to any reserved box, so the hidden check is repeated here.
        if (escondido(mc)) return;
        GuiGraphics g = event.getGuiGraphics();
        TelaJogo ui = new TelaJogo(g);
        LsEstadoCliente est = LsMundoJogo.ESTADO;
        float tAnim = DsCliente.agora() + event.getPartialTick();
        try {
            // If Pre placed no box for the sub-bar, nothing is drawn even when sub exists.
            if (sub != null && caixaSub != null) {
                LsHud.desenharSub(ui, sub, caixaSub.x(), caixaSub.y(), caixaSub.width(), 1F);
            }
            if (caixaRastro != null) {
                LsHud.rastreador(ui, est, caixaRastro.x(), caixaRastro.y(), caixaRastro.width(), 1F, tAnim);
            }
            rotulos(ui, est, mc, event.getWindow().m_85445_(), event.getWindow().m_85446_(),
                    event.getPartialTick(), tAnim);
        } catch (RuntimeException | LinkageError firula) {
            LogUtils.getLogger().debug("[Desafios/A4] hud: {}", firula.toString());
        }
    }

    /** Nome do portador + a fala do Whis na prova, por cima das cabecas na arena. */
    private static void rotulos(TelaJogo ui, LsEstadoCliente est, Minecraft mc, int largura, int altura,
                                float parcial, float tAnim) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        Vec3 olhos = mc.f_91074_.m_20299_(parcial);
        // Keys are entity ids of the holders; each value is passed as the argument of the
        // translated label.
        for (Map.Entry<Integer, ?> p : est.portadores.entrySet()) {
            Entity e = mc.f_91073_.m_6815_(p.getKey());
            // Skips holders that are not in the world, that fail the m_6084_ check, or that are
            // more than 24 blocks from the eyes. Comparing the squared distance with 576 avoids
            // taking a square root.
            if (e == null || !e.m_6084_() || e.m_20238_(olhos) > 24.0 * 24.0) continue;
            // Anchors the label 0.55 above the entity's position plus its m_20206_ height, then
            // projects that point to screen coordinates.
            float[] tela = LsMundoJogo.naTela(e.m_20318_(parcial)
                    .m_82520_(0.0, e.m_20206_() + 0.55, 0.0), largura, altura);
            // A projected point whose third value is zero or less is skipped.
            if (tela != null && !(tela[2] <= 0)) {
                LsHud.rotulo(ui, ui.t("dsc.tem.hud.portador", p.getValue()), tela[0], tela[1], 0xFFF39A1E, 0xFFFFD27A, 1F);
            }
        }
        // The speech shows only while the trial is running at the truncated time and a
        // non-negative Whis id is set.
        if (est.provando((long) tAnim) && est.provaWhis >= 0) {
            Entity whis = mc.f_91073_.m_6815_(est.provaWhis);
            if (whis != null && whis.m_6084_()) {
                float[] tela = LsMundoJogo.naTela(whis.m_20318_(parcial)
                        .m_82520_(0.0, whis.m_20206_() + 0.40, 0.0), largura, altura);
                // The speech fades in over 6 time units: 3 units after provaDesde gives alpha 0.5,
                // and from 6 units on it stays at 1.
                float a = Math.min(1F, (tAnim - est.provaDesde) / 6F);
                if (tela != null && tela[2] > 0) LsHud.fala(ui, ui.t(est.provaFala), tela[0], tela[1], a);
            }
        }
    }

    /**
     * Cues de ESTADO do A4, viradas em cartoes/palavras do anunciador.
     * <ul>
     *   <li>{@code ringue} - cartao de desafiado (para o proprio jogador ou para outro, com o nome);
     *       sem duracao fica mudo.</li>
     *   <li>{@code esfera_pega} - a palavra no topo + o som de confirmacao.</li>
     *   <li>{@code expulso} / {@code escapou} - a palavra de tela cheia.</li>
     *   <li>{@code teste_fim} - "nada mal" ou piparote como palavra; outros resultados ficam mudos.</li>
     * </ul>
     */
    static void aoCue(DsCue cue) {
        Minecraft mc = Minecraft.m_91087_();
        int eu = eu();
        switch (cue.id()) {
            case "esfera_pega" -> {
                DsAnunciadorCliente.palavra(DsPecas.t("dsc.tem.palavra.esfera"), 0xFF5FE3F0);
                DsMusicaCliente.stinger("dragonminez:confirm_menu", 0.7F, 1.1F, false);
            }
            case "expulso" -> DsAnunciadorCliente.palavra(DsPecas.t("dsc.tem.palavra.expulso"), 0xFFFFF4D6);
            case "escapou" -> DsAnunciadorCliente.palavra(DsPecas.t("dsc.tem.palavra.escapou"), 0xFFC9D3DE);
            case "ringue" -> {
                if (cue.duracao() <= 0) return; // sem duracao nao ha o que anunciar
                // The local player gets the generic card. For anyone else, the card text carries
                // the "nome" field from the cue's extra data, falling back to "?".
                boolean euQ = cue.entidade() == eu;
                String n = LsEstadoCliente.s(LsEstadoCliente.obj(cue.extra()), "nome", "?");
                if (euQ) {
                    DsAnunciadorCliente.cartao(DsPecas.t("dsc.tem.cartao.desafiado"),
                            DsPecas.t("dsc.tem.cartao.desafiado.sub"), 3, 0xFFB07CFF);
                } else {
                    DsAnunciadorCliente.cartao(DsPecas.t("dsc.tem.cartao.desafiado_outro", n),
                            DsPecas.t("dsc.tem.cartao.desafiado_outro.sub"), 2, 0xFFB07CFF);
                }
                DsMusicaCliente.stinger("dragonminez:lockon", 0.8F, 0.8F, false);
            }
            case "teste_fim" -> {
                // A missing "r" field reads as the empty string and lands in the silent default
                // branch.
                switch (LsEstadoCliente.s(LsEstadoCliente.obj(cue.extra()), "r", "")) {
                    case "piparote" -> DsAnunciadorCliente.palavra(DsPecas.t("dsc.tem.palavra.piparote"), 0xFFFFB547);
                    case "nada_mal" -> DsAnunciadorCliente.palavra(DsPecas.t("dsc.tem.palavra.nada_mal"), 0xFFFFF4D6);
                    default -> {
                    }
                }
            }
            default -> {
            }
        }
        if (mc.f_91073_ == null) return;
    }

    /** A casca do jogo: desenha no GuiGraphics do evento; sem ele so mede e traduz. */
    static final class TelaJogo implements LsTela {
        /**
         * Null when the surface only measures; every drawing override checks it before touching
         * the GUI.
         */
        @Nullable
        final GuiGraphics gui;

        TelaJogo(@Nullable GuiGraphics gui) {
            this.gui = gui;
        }

        @Override
        public String t(String chave, Object... args) {
            // Translates the key with its arguments and flattens the result to a plain string for
            // width and text calls.
            return Component.m_237110_(chave, args).getString();
        }

        @Override
        public int largura(String s) {
            // Measures with the same font and literal wrapping that texto uses, so widths match
            // what is actually drawn.
            return DsPecas.fonte().m_92852_(DsPecas.lit(s));
        }

        @Override
        public void plate(int x, int y, int w, int h, int acento, int fundo) {
            if (gui != null) ChampionsMenuTheme.plate(gui, x, y, w, h, acento, fundo);
        }

        @Override
        public void fill(int x0, int y0, int x1, int y1, int argb) {
            if (gui != null) gui.m_280509_(x0, y0, x1, y1, argb);
        }

        @Override
        public void texto(String s, int x, int y, int argb, float escala) {
            if (gui != null) DsPecas.texto(gui, DsPecas.lit(s), x, y, argb, escala);
        }

        @Override
        public void titulo(String s, float ancora, float scaleX, float scaleY, int rgb, float escala) {
            // Passes only the RGB bits of the colour; the alpha byte is masked off.
            if (gui != null) FightScreen.title(gui, DsPecas.lit(s), ancora, scaleX, scaleY, 1F, rgb & 0xFFFFFF,
                    0x0A0F16, escala, 400F);
        }

        @Override
        public void esfera(float cx, float cy, float raio, int semente, float vidaX, float vidaY,
                           float pulso, float alpha) {
            // Nearly invisible spheres are skipped entirely, which also avoids the batch flushes
            // below.
            if (gui == null || alpha <= 0.02F) return;
            // esvazia o lote 2D antes e depois do desenho 3D da esfera
            gui.m_280262_();
            PoseStack pose = gui.m_280168_();
            pose.m_85836_();
            // A z of 150 plus the radius lifts the sphere above the flat GUI layers. The negative
            // y scale flips the model, since GUI y grows downward.
            pose.m_252880_(cx, cy, 150F + raio);
            pose.m_85841_(raio, -raio, raio);
            pose.m_252781_(Axis.f_252529_.m_252977_(-18F));
            // Sways ±20 degrees around 180, with a period of 900 ms × 2π, about 5.7 s. The seed
            // shifts the phase so spheres with different seeds move out of step.
            pose.m_252781_(Axis.f_252436_.m_252977_(180F + (float) Math.sin(System.currentTimeMillis() / 900.0 + semente) * 20F));
            // Sets the lighting for the 3D model; it is switched back after the second flush and
            // before the pose is popped.
            Lighting.m_84930_();
            RenderSystem.enableDepthTest();
            EsferaModelo3D.desenhar(pose, gui.m_280091_(), semente, vidaX, vidaY, pulso,
                    Math.min(1F, alpha), 15728880);
            gui.m_280262_();
            Lighting.m_84931_();
            pose.m_85849_();
        }

        @Override
        public long ms() {
            // Wall-clock milliseconds, independent of the tick-based animation time used
            // elsewhere.
            return System.currentTimeMillis();
        }
    }
}
