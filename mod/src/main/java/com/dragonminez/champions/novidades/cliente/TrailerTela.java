/*
 * Shows a trailer screen that plays a .dmzv video with its sound, then a final screen with a card
 * and a continue button, and reports the outcome to NovidadesCliente. abrir checks memory, the
 * video resource and the decoder, then installs the screen and starts the sound; any failure there
 * returns false and logs it. Each frame, desenhar drives the video clock through TrailerRelogio
 * and feeds TrailerFluxo, which owns the phases (VIDEO, then FINAL) and decides when the trailer
 * is over. Input and tick callbacks forward to the same flow, and once it reports acabou, seguir
 * runs once to report the end, run "depois" and tear down through encerrar. Static fields track
 * the single open screen and the sound's start time.
 */
package com.dragonminez.champions.novidades.cliente;

import com.dragonminez.champions.client.ChampionsLanguageManager;
import com.dragonminez.champions.entrada.client.EntradaClient;
import com.dragonminez.champions.entrada.client.cena.EntradaSom;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.util.FadeAlpha;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tela do trailer: toca o vídeo .dmzv junto com o som, mostra a dica para pular
 * segurando Shift e, no fim, a tela final com a marca, o cartão, o botão de continuar
 * e a dica do Enter. Se algo der errado, a tela fecha e segue sem segurar o jogo.
 */
public final class TrailerTela extends Screen {

    /**
     * All log lines carry a "[Novidades]" prefix, so this logger's output can be filtered by name
     * or prefix.
     */
    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Novidades");

    /** Abaixo disso de memória livre o trailer nem abre. */
    private static final long HEAP_LIVRE_MIN_ABRIR = 32L << 20;

    private static final int GOLD = 0xFFEBC568;
    private static final int TEXT = 0xFFE4EDF3;
    private static final int MUTED = 0xFF8C9DAC;
    private static final int ICE = 0xFF9AD8F0;

    /** Miniatura usada quando o cartão não traz uma imagem que exista. */
    private static final ResourceLocation MINIATURA_PADRAO = new ResourceLocation(
            "dmz_novidades", "textures/novidades/final_v16.png");

    /** A tela aberta agora, o som dela e o instante em que esse som começou. */
    private static TrailerTela aberta;
    /**
     * The static sound fields are volatile so a start written by somComecou is seen by the next
     * desenhar read, whichever thread made the write; they are shared by every instance but only
     * the screen in "aberta" sets them.
     */
    private static volatile TrailerSom somAtual;
    private static volatile long somInicioAbsNs;
    private static volatile boolean somComecouFlag;

    /**
     * The flow holds the phase, the skip state and the end reason, and every input, tick and frame
     * goes through it.
     */
    private final TrailerFluxo fluxo;
    private final NovidadesCliente.Pedido pedido;
    /**
     * Runs once, inside seguir, after the end has been reported; it is expected to move the game
     * on to the next screen.
     */
    private final Runnable depois;

    private TocadorDmzv tocador;
    private TrailerSom som;

    /**
     * Zero point of the video clock in nanoseconds; comecarSom resets it just before asking for
     * the sound.
     */
    private long baseNs = System.nanoTime();
    /**
     * Zero means the clock origin is still undecided: the frame stays at 0 and the flow is told
     * the video has not started. TrailerRelogio.origem sets it to a positive value once sound or
     * elapsed time settle it.
     */
    private long origemRel;

    /**
     * encerrado makes encerrar run once. seguiu marks the end as handled by the flow, which stops
     * ticks and keeps the close hook from reporting "fechada".
     */
    private boolean encerrado;
    private boolean seguiu;
    private boolean avisouSemSom;
    private boolean comecou; // o vídeo já mostrou imagem

    /**
     * The button rectangle is written by telaFinal and read by the click handler; while bw is
     * still 0 (final screen not drawn yet), no click counts as on the button.
     */
    private int bx, by, bw, bh; // o botão "Continuar", guardado pelo desenho para o clique acertar certo

    private TrailerTela(TrailerFluxo.Modo modo, NovidadesCliente.Pedido pedido,
                        Runnable depois, double duracao) {
        super(Component.m_237113_("DMZ Champions 1.6"));
        // The flow gets the video's length in seconds from the decoder, so it can tell when
        // playback should be over even if frames stop coming.
        this.fluxo = new TrailerFluxo(modo, Util.m_137550_(), duracao);
        this.pedido = pedido;
        this.depois = depois;
    }

    /**
     * Is true only while a screen is registered and not yet torn down, which makes abrir refuse a
     * second trailer.
     */
    static boolean aberta() {
        return aberta != null && !aberta.encerrado;
    }

    /**
     * Abre o trailer. "false" = não abriu (já havia um aberto, sem memória, sem o
     * arquivo, erro).
     */
    static boolean abrir(NovidadesCliente.Pedido pedido, TrailerFluxo.Modo modo, Runnable depois) {
        Minecraft mc = Minecraft.m_91087_();
        if (aberta() || pedido == null) {
            return false;
        }
        Runtime r = Runtime.getRuntime();
        // Free heap counts both unallocated and allocated-but-unused memory: with max 4096 MB,
        // total 2048 MB and 100 MB free inside it, used is 1948 MB and livre is 2148 MB, far above
        // the 32 MB floor.
        long livre = r.maxMemory() - (r.totalMemory() - r.freeMemory());
        if (livre < HEAP_LIVRE_MIN_ABRIR) {
            LOG.info("[Novidades] memória curta ({} MB livres): sem trailer", livre >> 20);
            falhaNoInicio(pedido, modo);
            return false;
        }
        ResourceLocation video = ResourceLocation.m_135820_(pedido.video());
        if (video == null) {
            falhaNoInicio(pedido, modo);
            return false;
        }
        Optional<Resource> arquivo = mc.m_91098_().m_213713_(video);
        if (arquivo.isEmpty()) {
            LOG.info("[Novidades] trailer {} não está no jar ({}): segue sem ele", pedido.id(), video);
            falhaNoInicio(pedido, modo);
            return false;
        }
        TocadorDmzv tocador = null;
        // Um .dmzv ruim não pode derrubar o jogo: se não abrir, segue sem trailer.
        InputStream fonte = null;
        try {
            fonte = arquivo.get().m_215507_();
            // The decoder only gets "pt" or "en": any language code starting with "pt" (such as
            // "pt_br") picks Portuguese, every other one English.
            tocador = new TocadorDmzv(fonte, idioma().startsWith("pt") ? "pt" : "en");
        } catch (Throwable e) {
            LOG.warn("[Novidades] o trailer {} não abriu: {}", pedido.id(), e.toString());
            // The stream is closed here only while no player owns it yet; once a player exists,
            // closing the player is what releases it.
            if (tocador == null) {
                try {
                    if (fonte != null) {
                        fonte.close();
                    }
                } catch (Throwable ignorado) {
                }
            } else {
                tocador.close();
            }
            falhaNoInicio(pedido, modo);
            return false;
        }
        TrailerTela tela = new TrailerTela(modo, pedido, depois, tocador.duracao());
        tela.tocador = tocador;
        // Registered before the screen is shown, so aberta() already reports true during the
        // hand-over and encerrar can clear it on failure.
        aberta = tela;
        try {
            mc.m_91152_(tela);
            // If the current-screen field no longer points at this screen right after the
            // hand-over, the open counts as failed and everything is torn down.
            if (mc.f_91080_ != tela) {
                throw new IllegalStateException("outra tela tomou a frente");
            }
            tela.comecarSom();
        } catch (Throwable e) {
            LOG.warn("[Novidades] o trailer {} não ficou na tela: {}", pedido.id(), e.toString());
            tela.encerrar();
            falhaNoInicio(pedido, modo);
            return false;
        }
        LOG.info("[Novidades] trailer {} abriu ({}, {})", pedido.id(), modo, idioma());
        return true;
    }

    /** Não abriu: só registra no log, nada é gravado. */
    private static void falhaNoInicio(NovidadesCliente.Pedido pedido, TrailerFluxo.Modo modo) {
        LOG.info("[Novidades] trailer {} não abriu ({}): nada gravado",
                pedido == null ? "?" : pedido.id(), modo);
    }

    /** Chamado quando um som começa a tocar; se for o do trailer, marca o instante. */
    static void somComecou(SoundInstance instance) {
        // Only the first start of the exact sound object now playing is recorded; later calls or
        // other sounds leave the timestamp alone.
        if (instance != null && instance == somAtual && !somComecouFlag) {
            somInicioAbsNs = System.nanoTime();
            somComecouFlag = true;
        }
    }

    /** Fecha o trailer na hora, se aberto, sem passar pelo fim do fluxo. */
    static void fecharSeAberta() {
        TrailerTela tela = aberta;
        if (tela != null) {
            // Marking seguiu first makes the close hook treat this as handled, so no "fechada" end
            // is reported and ticks stop.
            tela.seguiu = true;
            tela.encerrar();
        }
    }

    private void comecarSom() {
        Minecraft mc = Minecraft.m_91087_();
        // The shared start flag and time are cleared before the new sound is requested, so a start
        // left from an earlier trailer cannot set this one's clock.
        somComecouFlag = false;
        somInicioAbsNs = 0L;
        baseNs = System.nanoTime();
        origemRel = 0L;
        try {
            mc.m_91397_().m_120186_();
        } catch (Throwable ignorado) {
        }
        // Only SELECAO mode silences the character menu music; other modes leave it alone.
        if (fluxo.modo() == TrailerFluxo.Modo.SELECAO) {
            // No menu de personagens, cala a música dele enquanto o trailer toca.
            try {
                EntradaSom.musica(false);
            } catch (Throwable ignorado) {
            }
        }
        ResourceLocation nome = ResourceLocation.m_135820_(pedido.som() == null ? "" : pedido.som());
        // With no usable sound id nothing is played, and the video later falls back to the
        // elapsed-time clock.
        if (nome == null) {
            return;
        }
        try {
            som = new TrailerSom(nome);
            somAtual = som;
            // Se o som não começar, o vídeo segue pelo relógio.
            mc.m_91106_().m_120367_(som);
        } catch (Throwable e) {
            // On failure both references are cleared, so somComecou can never match, encerrar has
            // nothing to stop, and the clock falls back to elapsed time.
            LOG.warn("[Novidades] o som do trailer não tocou (o vídeo segue mudo): {}", e.toString());
            som = null;
            somAtual = null;
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // After teardown nothing is drawn, since the player may already be closed.
        if (encerrado) {
            return;
        }
        // Um erro no desenho vai para o fluxo e a tela fica preta, sem derrubar o jogo.
        try {
            desenhar(g, mx, my);
        } catch (Throwable e) {
            fluxo.falha("desenho: " + e);
            try {
                // Shader color is reset before the black fill because the failure may have
                // happened while a tinted or faded color was active.
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF000000);
            } catch (Throwable ignorado) {
            }
        }
    }

    private void desenhar(GuiGraphics g, int mx, int my) {
        int w = this.f_96543_;
        int h = this.f_96544_;
        g.m_280509_(0, 0, w, h, 0xFF000000);
        // Without a player the render catch turns this into a flow failure and a black screen.
        if (tocador == null) {
            throw new IllegalStateException("sem tocador");
        }
        long agoraMs = Util.m_137550_();
        if (fluxo.fase() == TrailerFluxo.Fase.VIDEO) {
            // O relógio do vídeo parte quando o som começa; sem som, TrailerRelogio
            // decide a origem pelo tempo passado.
            long nowNs = System.nanoTime();
            long relNs = Math.max(0L, nowNs - baseNs);
            if (origemRel == 0L) {
                boolean soou = somComecouFlag;
                // When the sound started, its start time relative to baseNs is passed in, so the
                // video lines up with the audio; otherwise only the elapsed time is given and
                // TrailerRelogio decides whether enough time has passed to start without sound.
                origemRel = TrailerRelogio.origem(soou,
                        soou ? somInicioAbsNs - baseNs : 0L, relNs);
                // The no-sound notice is logged once per screen, only when the origin got fixed
                // without a sound start.
                if (origemRel > 0L && !soou && !avisouSemSom) {
                    avisouSemSom = true;
                    LOG.info("[Novidades] o som do trailer não começou em 1,2 s: o vídeo segue no relógio");
                }
            }
            double tempo = TrailerRelogio.tempo(relNs, origemRel);
            // Frame 0 is held until the origin is fixed, so the first picture waits for the sound
            // or the fallback.
            int quadro = origemRel > 0L
                    ? TrailerRelogio.quadro(tempo, tocador.fps(), tocador.quadros()) : 0;
            tocador.atualizar(quadro);
            // NovidadesCliente.comecou is reported once, only when the clock runs and a frame has
            // been decoded, which is also what makes the end report say "começou".
            if (!comecou && origemRel > 0L && tocador.temImagem()) {
                comecou = true;
                try {
                    NovidadesCliente.comecou(pedido);
                } catch (Throwable ignorado) {
                }
            }
            // The flow receives every signal at once: clock time, whether it runs, image ready,
            // stream exhausted, decoder error and the physical Shift state it uses for
            // hold-to-skip.
            fluxo.quadro(agoraMs, tempo, origemRel > 0L, tocador.temImagem(),
                    tocador.esgotado(), tocador.erro(), shiftFisico());
            // If this frame moved the flow to FINAL by a skip, the trailer sound is told to exit
            // instead of playing on over the final screen.
            if (fluxo.fase() == TrailerFluxo.Fase.FINAL && fluxo.pulou() && som != null) {
                som.sair();
            }
            // Once the phase has left VIDEO the frame ends here, and the final screen starts
            // drawing on the next frame.
            if (fluxo.fase() != TrailerFluxo.Fase.VIDEO) {
                return;
            }
            if (tocador.temImagem()) {
                video(g, w, h, 1.0F);
            }
            if (fluxo.mostraDica(agoraMs)) {
                dica(g, w, h, fluxo.barra(agoraMs));
            }
        } else if (fluxo.fase() == TrailerFluxo.Fase.FINAL) {
            telaFinal(g, w, h, mx, my, agoraMs);
        }
    }

    /** Shift físico: o esquerdo ou o direito, lido direto da janela. */
    private boolean shiftFisico() {
        // Reading the keys directly from the window means Shift counts while held, independent of
        // the key events this screen receives.
        long janela = Minecraft.m_91087_().m_91268_().m_85439_();
        return InputConstants.m_84830_(janela, GLFW.GLFW_KEY_LEFT_SHIFT)
                || InputConstants.m_84830_(janela, GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /** Desenha o quadro atual centrado e contido na tela, escurecido por "escuro". */
    private void video(GuiGraphics g, int w, int h, float escuro) {
        if (!tocador.temImagem()) {
            return;
        }
        // Fits the frame inside the screen keeping its aspect: a 1280x720 video on a 640x480
        // screen gives 640x360 at vy 60; on 1000x400, 563 is too tall, so it becomes 711x400 at vx
        // 144.
        float aspecto = (float) tocador.largura() / (float) tocador.altura();
        int vw = w;
        int vh = Math.round(w / aspecto);
        if (vh > h) {
            vh = h;
            vw = Math.round(h * aspecto);
        }
        int vx = (w - vw) / 2;
        int vy = (h - vh) / 2;
        // The shader color darkens the frame by multiplying RGB by "escuro"; the finally resets it
        // so later drawing is not tinted.
        RenderSystem.setShaderColor(escuro, escuro, escuro, 1.0F);
        try {
            g.m_280411_(TocadorDmzv.TEXTURA, vx, vy, vw, vh, 0.0F, 0.0F,
                    tocador.largura(), tocador.altura(), tocador.largura(), tocador.altura());
        } finally {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    private static MutableComponent estilizar(String texto) {
        return Component.m_237113_(texto)
                .m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    private static MutableComponent traduzir(String chave) {
        // The key is translated to a plain string first, so the menu font style applies to the
        // whole text.
        return estilizar(Component.m_237115_(chave).getString());
    }

    /** Barrinha de baixo: o que fazer, e o preenchimento da barra do tempo. */
    private void dica(GuiGraphics g, int w, int h, float barra) {
        MutableComponent segure = traduzir("dmz_novidades.trailer.segure");
        MutableComponent shift = traduzir("dmz_novidades.trailer.shift");
        MutableComponent pular = traduzir("dmz_novidades.trailer.pular");
        int wShift = this.f_96547_.m_92852_(shift) + 8;
        // The plate width is the sum of its pieces: with texts 40 and 30 px wide and a Shift key
        // box of 20 + 8, tw = 8 + 40 + 4 + 28 + 4 + 30 + 8 = 122.
        int tw = 8 + this.f_96547_.m_92852_(segure) + 4 + wShift + 4
                + this.f_96547_.m_92852_(pular) + 8;
        int th = 22;
        // Anchored 20 px from the right edge and 18 px from the bottom.
        int tx = w - 20 - tw;
        int ty = h - 18 - th;
        ChampionsMenuTheme.plate(g, tx, ty, tw, th, 4, 0xC00A121C);
        g.m_280509_(tx + 6, ty, tx + Math.min(tw - 4, 30), ty + 1, ChampionsMenuTheme.alpha(GOLD, 0.70F));
        int cx = tx + 8;
        g.m_280614_(this.f_96547_, segure, cx, ty + 6, TEXT, true);
        cx += this.f_96547_.m_92852_(segure) + 4;
        ChampionsMenuTheme.plate(g, cx, ty + 4, wShift, 11, 2,
                ChampionsMenuTheme.mix(0xFF2B4253, 0xFF4A6273, barra > 0F ? 1F : 0F));
        g.m_280509_(cx + 1, ty + 14, cx + wShift - 2, ty + 15, 0xFF0E1822);
        g.m_280614_(this.f_96547_, shift, cx + 4, ty + 6, TEXT, false);
        cx += wShift + 4;
        g.m_280614_(this.f_96547_, pular, cx, ty + 6, TEXT, true);
        int barraTempo0 = tx + 6;
        int barraTempo1 = tx + tw - 6;
        g.m_280509_(barraTempo0, ty + th - 4, barraTempo1, ty + th - 2, 0x553D5263);
        if (barra > 0F) {
            // The gold fill grows with barra from 0 to 1: for tw 122 the track is 110 px wide, so
            // barra 0.5 fills 55 px.
            g.m_280509_(barraTempo0, ty + th - 4,
                    barraTempo0 + Math.round((barraTempo1 - barraTempo0) * barra),
                    ty + th - 2, GOLD);
        }
    }

    /** Tela final: vídeo apagado ao fundo, e a sessão por cima dele. */
    private void telaFinal(GuiGraphics g, int w, int h, int mx, int my, long agoraMs) {
        // k fades the final screen in over 450 ms from when the flow entered FINAL: at 225 ms k is
        // 0.5 and the video is drawn at 1 − 0.68 × 0.5 = 0.66 brightness.
        float k = Math.min(1.0F, (agoraMs - fluxo.finalDesdeMs()) / 450.0F);
        long wallMs = System.currentTimeMillis();
        // O vídeo escurece ao fundo e um degradê escuro sobe por baixo do texto.
        video(g, w, h, 1.0F - 0.68F * k);
        g.m_280024_(0, h / 3, w, h, 0x070D16,
                ChampionsMenuTheme.alpha(0x070D16, 0.85F * k));
        String lang = idioma();
        NovidadesCliente.Cartao c = pedido.cartao();
        int cx = w / 2;
        int cardAltura = c != null ? 86 : 0;
        // The block is centered by its total height: with a card 56 + 86 + 18 + 22 = 182, so a 240
        // px screen starts at y 29; the top never goes above 8.
        int totalH = 56 + cardAltura + 18 + 22;
        int y = Math.max(8, (h - totalH) / 2);
        // Marca, manchete e o filete dourado com o símbolo no meio.
        MutableComponent marca = traduzir("dmz_novidades.final.marca");
        g.m_280614_(this.f_96547_, marca, cx - this.f_96547_.m_92852_(marca) / 2, y,
                FadeAlpha.text(MUTED, k), false);
        ChampionsTitleText.titleCentered(g,
                traduzir("dmz_novidades.final.bemvindo"), cx, y + 13,
                0xFFF7EC, k, 3.0F, 0xEBC568);
        y += 12 + 30 + 4;
        g.m_280509_(cx - 150, y, cx - 10, y + 1, ChampionsMenuTheme.alpha(GOLD, 0.35F * k));
        g.m_280509_(cx + 10, y, cx + 150, y + 1, ChampionsMenuTheme.alpha(GOLD, 0.35F * k));
        ChampionsMenuTheme.plate(g, cx - 3, y - 2, 6, 5, 2, ChampionsMenuTheme.alpha(GOLD, 0.80F * k));
        y += 10;
        if (c != null) {
            int cardW = Math.min(w - 24, 380);
            int cardH = 74;
            int cardX = cx - cardW / 2;
            ChampionsMenuTheme.panel(g, cardX, y, cardW, cardH, ICE, k);
            // A miniatura é lida como uma textura de 320x180.
            int thumbW = 110;
            int thumbH = cardH - 12;
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, k);
            RenderSystem.enableBlend();
            try {
                g.m_280411_(miniatura(c), cardX + 6, y + 6, thumbW, thumbH,
                        0.0F, 0.0F, 320, 180, 320, 180);
            } catch (Throwable ignorado) {
                // Se a imagem falhar, segue o cartão sem ela.
            } finally {
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
            g.m_280509_(cardX + 6, y + cardH - 7, cardX + 6 + thumbW, y + cardH - 6,
                    ChampionsMenuTheme.alpha(ICE, 0.9F * k));
            int tx = cardX + 6 + thumbW + 8;
            int textoW = cardX + cardW - 10 - tx;
            if (c.tag() != null) {
                g.m_280614_(this.f_96547_, estilizar(cortar(c.tag().em(lang), textoW)),
                        tx, y + 9, FadeAlpha.text(ICE, k), false);
            }
            // The countdown shows only while the card's target time, compared with the wall clock,
            // is still ahead; it then takes 70 px from the title width.
            boolean contagem = c.contagemMs() > wallMs;
            int tituloW = contagem ? textoW - 70 : textoW;
            if (c.titulo() != null) {
                // The title's width budget is halved before trimming, while the title call
                // receives 2.0F.
                ChampionsTitleText.title(g, estilizar(cortar(c.titulo().em(lang), tituloW / 2)),
                        tx, y + 20, 0xFFFFFF, k, 2.0F, 0);
            }
            int ty = y + 42;
            // Each card line is trimmed to the text width and placed 10 px below the previous one.
            for (NovidadesCliente.Texto t : c.linhas()) {
                g.m_280614_(this.f_96547_, estilizar(cortar(t.em(lang), textoW)), tx, ty,
                        FadeAlpha.text(ChampionsMenuTheme.mix(MUTED, TEXT, 0.55F), k), true);
                ty += 10;
            }
            if (contagem) {
                MutableComponent comeca = traduzir("dmz_novidades.final.comeca");
                g.m_280614_(this.f_96547_, comeca,
                        cardX + cardW - 12 - this.f_96547_.m_92852_(comeca), y + 9,
                        FadeAlpha.text(MUTED, k), false);
                MutableComponent num = estilizar(TrailerRelogio.contagem(c.contagemMs(),
                        wallMs, I18n.m_118938_("dmz_novidades.aba.contagem_dias", new Object[0])));
                ChampionsTitleText.title(g, num,
                        cardX + cardW - 12 - ChampionsTitleText.width(this.f_96547_, num, 2.0F),
                        y + 20, 0xE8F7FF, k, 2.0F, 0x9AD8F0);
            }
            y += cardH + 12;
        }
        // Botão de continuar.
        MutableComponent cont = traduzir("dmz_novidades.final.continuar");
        // The rectangle is stored in fields so the click handler hit-tests the same spot that was
        // last drawn.
        bw = this.f_96547_.m_92852_(cont) + 30;
        bh = 18;
        bx = cx - bw / 2;
        by = y;
        boolean hover = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        ChampionsMenuTheme.button(g, bx, by, bw, bh, hover ? 1.0F : 0.0F, true, true, GOLD);
        g.m_280614_(this.f_96547_, cont, bx + 12, by + 5, GOLD, true);
        g.m_280614_(this.f_96547_, estilizar("›"), bx + bw - 12, by + 5, GOLD, true);
        // A dica do Enter, centrada abaixo do botão.
        MutableComponent enter = estilizar("ENTER");
        MutableComponent dica = traduzir("dmz_novidades.final.enter");
        int tk = this.f_96547_.m_92852_(enter) + 8;
        int trow = tk + 4 + this.f_96547_.m_92852_(dica);
        int ex = cx - trow / 2;
        int ey = by + bh + 9;
        ChampionsMenuTheme.plate(g, ex, ey, tk, 11, 2, 0xFF2B4253);
        g.m_280614_(this.f_96547_, enter, ex + 4, ey + 2, TEXT, false);
        g.m_280614_(this.f_96547_, dica, ex + tk + 4, ey + 2, MUTED, false);
    }

    /** A miniatura do cartão: a imagem dele se existir; senão a padrão. */
    private static ResourceLocation miniatura(NovidadesCliente.Cartao c) {
        // Null, empty or unparsable image ids fall back to the default, and so does an id whose
        // resource cannot be found.
        ResourceLocation caminho = c == null || c.imagem() == null || c.imagem().isEmpty()
                ? null : ResourceLocation.m_135820_(c.imagem());
        if (caminho == null) {
            return MINIATURA_PADRAO;
        }
        try {
            return Minecraft.m_91087_().m_91098_().m_213713_(caminho).isPresent()
                    ? caminho : MINIATURA_PADRAO;
        } catch (Throwable e) {
            return MINIATURA_PADRAO;
        }
    }

    private String cortar(String s, int maxPx) {
        if (s == null) {
            return "";
        }
        // A text is returned as is when it fits or when there is no positive width to cut to.
        if (maxPx <= 0 || this.f_96547_.m_92895_(s) <= maxPx) {
            return s;
        }
        String base = s;
        // Characters are dropped one at a time until the text plus "…" fits; at one character it
        // stops, so a very narrow width can still give a result wider than maxPx.
        while (base.length() > 1 && this.f_96547_.m_92895_(base + "…") > maxPx) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "…";
    }

    /** O idioma escolhido no Champions; sem ele, o do Minecraft. */
    static String idioma() {
        String id = null;
        try {
            id = ChampionsLanguageManager.selectedCode();
        } catch (Throwable ignorado) {
        }
        if (id == null || id.isBlank()) {
            id = Minecraft.m_91087_().f_91066_.f_92075_;
        }
        // The code is lowercased so the "pt" prefix test in abrir and the card's per-language
        // lookups see one form; "pt_br" is used only when both sources give nothing.
        return id == null ? "pt_br" : id.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        try {
            // A failure while handling a key becomes a flow failure, and the acabou check right
            // after lets that failure end the trailer.
            fluxo.tecla(key, Util.m_137550_());
        } catch (Throwable e) {
            fluxo.falha("tecla: " + e);
        }
        if (fluxo.acabou()) {
            seguir();
        }
        // Every key press is consumed.
        return true; // é uma tela de vídeo: nada vaza pro jogo por baixo
    }

    @Override
    public boolean m_7920_(int key, int scanCode, int modifiers) {
        try {
            // The key release goes to the flow; its failures are ignored.
            fluxo.soltou(key);
        } catch (Throwable ignorado) {
        }
        return true;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        try {
            // The flow learns whether the click landed on the continue button; before the final
            // screen is drawn, bw is 0 and no click counts as on it.
            fluxo.clique(bw > 0 && mx >= bx && mx < bx + bw && my >= by && my < by + bh,
                    Util.m_137550_());
        } catch (Throwable e) {
            fluxo.falha("clique: " + e);
        }
        if (fluxo.acabou()) {
            seguir();
        }
        return true;
    }

    @Override
    public void m_94757_(double mx, double my) {
        try {
            fluxo.mexeu(Util.m_137550_());
        } catch (Throwable ignorado) {
        }
    }

    @Override
    public void m_86600_() {
        // Once seguir has run, ticks do nothing more, so the flow cannot end a second time.
        if (seguiu) {
            return;
        }
        try {
            fluxo.tique(Util.m_137550_());
        } catch (Throwable e) {
            fluxo.falha("tique: " + e);
        }
        // Ticks let the flow end the trailer even without input, so the end does not wait for a
        // key or a click.
        if (fluxo.acabou()) {
            seguir();
        }
    }

    /** Esc não fecha o trailer. */
    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7861_() {
        // Fechada por fora do fluxo: avisa o fluxo e registra o fim como "fechada".
        boolean foraDoFluxo = !seguiu;
        encerrar();
        if (foraDoFluxo) {
            fluxo.fechadaPorFora();
            try {
                NovidadesCliente.acabou(pedido, fluxo.modo(), comecou, "fechada", false);
            } catch (Throwable ignorado) {
            }
        }
        if (foraDoFluxo && fluxo.modo() == TrailerFluxo.Modo.SELECAO) {
            // No menu de personagens, avisa a entrada que o trailer saiu por fora.
            try {
                EntradaClient.trailerSaiuPorFora();
            } catch (Throwable ignorado) {
            }
        }
    }

    private void seguir() {
        // Key, click and tick can each see acabou, so this guard keeps the report and "depois" to
        // one run.
        if (seguiu) {
            return;
        }
        seguiu = true;
        LOG.info("[Novidades] trailer {} terminou ({}; {}; {})", pedido.id(), fluxo.motivo(),
                fluxo.modo(), comecou ? "começou" : "NÃO começou");
        encerrar();
        try {
            // The report, "depois" and the screen check are each wrapped separately, so a failure
            // in one still lets the next run.
            NovidadesCliente.acabou(pedido, fluxo.modo(), comecou, fluxo.motivo(), fluxo.pulou());
        } catch (Throwable e) {
            LOG.warn("[Novidades] fim do trailer: {}", e.toString());
        }
        try {
            depois.run();
        } catch (Throwable e) {
            LOG.warn("[Novidades] depois do trailer: {}", e.toString());
        }
        try {
            // Se "depois" não trocou de tela, fecha esta para o jogador não ficar preso.
            if (Minecraft.m_91087_().f_91080_ == this) {
                Minecraft.m_91087_().m_91152_(null);
            }
        } catch (Throwable ignorado) {
        }
    }

    private void encerrar() {
        if (encerrado) {
            return;
        }
        encerrado = true;
        // The static slot is cleared only if it still points at this screen, so a newer trailer
        // stays registered.
        if (aberta == this) {
            aberta = null;
        }
        try {
            if (som != null) {
                Minecraft.m_91087_().m_91106_().m_120399_(som);
            }
        } catch (Throwable ignorado) {
        }
        // somAtual is cleared even with no sound, so a late start event cannot match a stopped
        // trailer.
        somAtual = null;
        try {
            if (tocador != null) {
                tocador.close();
            }
        } catch (Throwable ignorado) {
        }
    }
}
