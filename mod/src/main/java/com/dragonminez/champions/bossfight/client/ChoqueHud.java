/*
 * Draws the HUD for the force clash, sized by the clash mode: a title, a pressure band and timer
 * outside intercept mode, a tug-of-war bar, a rhythm track, a control row, one warning stamp and a
 * brief tap confirmation. It reads all live state from the static fields and methods of
 * ChoqueCliente, so it keeps no state of its own beyond a one-time registration flag. A client
 * tick registers a single painter with FightScreen once a clash or its result first appears. From
 * then on, the painter's active check decides on each frame whether pintar runs. Layout comes from
 * the overlay slot when one exists, otherwise from a bottom-centred default.
 */
package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.util.KeyBinds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** HUD do choque de força: cabo de guerra, ritmo dos toques, medidores de
 *  carga e ritmo, mira e avisos de fase. Pintado via {@link FightScreen#paint};
 *  a posição vem do slot "saga_choque" quando houver. No modo intercepta o
 *  painel é curto (sem carga nem mira). */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChoqueHud {

    /**
     * Identity key handed to FightScreen.paint as the owner of this painter; only its reference
     * matters.
     */
    static final Object DONO = new Object();
    /** Tamanho do painel no modo normal. */
    public static final int W = 264, H = 82;
    /** Tamanho do painel no modo intercepta. */
    public static final int W_CURTA = 224, H_CURTA = 66;

    // Paleta: azul frio / âmbar de luta.
    static final int AZUL = 0x4FC8FF;
    static final int AZUL2 = 0xE8FBFF;
    static final int AZUL_ESCURO = 0x15426A;
    static final int AMBAR = 0xFFB347;
    static final int AMBAR2 = 0xFFF1C2;
    static final int LARANJA = 0xFF6A2B;
    static final int VERDE = 0x38E04B;
    static final int VERDE2 = 0xC8FFD0;
    static final int VERMELHO = 0xFF4A3A;
    static final int FUNDO = 0x0A0E18;
    static final int OURO = 0xFFE7A8;

    /**
     * Set once the painter is registered; only tick writes it, and only to true, so registration
     * happens a single time.
     */
    private static boolean registrado;

    private ChoqueHud() {}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Acts only in the END phase, and never again after registration, so the painter is not
        // added twice.
        if (event.phase != TickEvent.Phase.END || registrado) return;
        // Registration waits until a clash is live or its end result is on screen.
        if (!ChoqueCliente.ativo() && !ChoqueCliente.mostrandoFim()) return;
        registrado = true;
        // The painter uses the same ativo/mostrandoFim test as the line above, so it stays
        // registered but draws nothing between clashes.
        FightScreen.paint(DONO, 45, new FightScreen.Painter() {
            @Override
            public boolean active(float partial) {
                return ChoqueCliente.ativo() || ChoqueCliente.mostrandoFim();
            }

            @Override
            public void paint(GuiGraphics g, float partial, int sw, int sh) {
                pintar(g, sw, sh);
            }
        });
    }

    /**
     * Intercept mode is chosen by exact string match on ChoqueCliente.modo; every other mode value
     * uses the full panel.
     */
    static boolean curta() {
        return "intercepta".equals(ChoqueCliente.modo);
    }

    static void pintar(GuiGraphics g, int sw, int sh) {
        boolean curta = curta();
        int w = curta ? W_CURTA : W;
        int h = curta ? H_CURTA : H;
        OverlayPacking.Box slot = ChampionsOverlayFrame.slot("saga_choque");
        // With no slot and a hidden overlay frame, nothing is drawn, not even the result stamp.
        if (slot == null && !ChampionsOverlayFrame.visible()) return;
        // Default position is centred and 36 px above the bottom; e.g. sw=480, sh=270 in normal
        // mode gives x=(480-264)/2=108, y=270-36-82=152.
        int x = slot == null ? (sw - w) / 2 : slot.x();
        int y = slot == null ? sh - 36 - h : slot.y();
        long now = System.currentTimeMillis();
        // onda is true while now is inside the wave window; ondaEm is true while the wave is still
        // scheduled ahead, so at most one of them holds.
        boolean onda = now >= ChoqueCliente.ondaEm && now < ChoqueCliente.ondaAte;
        boolean ondaEm = ChoqueCliente.ondaEm > now;
        // Oscillates between 0 and 1 on wall-clock time (a cycle of about 440 ms), driving every
        // blink on the panel.
        float pisc = (float) (0.5 + 0.5 * Math.sin(now / 70.0));
        // Perigo não aparece no modo intercepta.
        boolean perigo = ChoqueCliente.perigo && !curta;
        // Frame colour priority is danger, then a wave, then the default: danger pulses from the
        // danger colour toward white by up to 25%; a pending wave blinks amber-to-red with pisc;
        // an active wave is the full red (t=1).
        int cor = perigo ? DsCor.mix(VERMELHO, 0xFFFFFF, 0.25F * pisc)
                : ondaEm || onda ? DsCor.mix(AMBAR, VERMELHO, ondaEm ? pisc : 1) : AZUL;

        // Once the clash has ended, only the result stamp is drawn and the panel is skipped.
        if (ChoqueCliente.mostrandoFim() && !ChoqueCliente.ativo()) {
            resultado(g, sw, sh, y, now);
            return;
        }

        FightScreen.panel(g, x, y, w, h, cor, 0.95F);
        // Text from the server replaces the default title whenever it is non-empty; otherwise the
        // translation key is built from the mode.
        Component titulo = FightScreen.text(ChoqueCliente.texto.isEmpty()
                ? "gui.dragonminez.saga_motor.choque.titulo." + ChoqueCliente.modo
                : ChoqueCliente.texto);
        FightScreen.label(g, titulo, x + w / 2F, y + 9, FightScreen.fit(titulo, 1.05F, w - 90),
                0xFFFFFF, 0x10131C, 1);
        if (!curta) {
            // Faixa de pressão, só fora do modo intercepta.
            Component faixa = FightScreen.text("gui.dragonminez.saga_motor.choque.faixa."
                    + Mth.m_14045_(ChoqueCliente.faixa, 0, 2));
            // Band 2 or above is red, 1 is orange, anything lower is amber.
            int corFaixa = ChoqueCliente.faixa >= 2 ? VERMELHO
                    : ChoqueCliente.faixa == 1 ? LARANJA : AMBAR;
            FightScreen.label(g, faixa, x + w - 34, y + 9, FightScreen.fit(faixa, 0.7F, 58),
                    corFaixa, 0x10131C, 1);
        }
        // Prazo restante; abaixo de 15% fica vermelho.
        if (!curta && ChoqueCliente.restanteAte > 0) {
            // Fraction of the time limit left; e.g. 3000 ms left of 20000 gives 0.15, which is not
            // below 0.15 and so stays gold.
            float fr = Mth.m_14036_((ChoqueCliente.restanteAte - now) / (float) ChoqueCliente.tempoMaxMs, 0, 1);
            int corT = fr < 0.15F ? VERMELHO : OURO;
            // A thin strip across the top edge whose length shrinks with fr and whose alpha fades
            // from 0.9 at the left to 0.35 at the tip.
            FightScreen.quad(g, x + 8, y + 2, FightScreen.argb(0.9F, corT), x + 8, y + 4, FightScreen.argb(0.9F, corT),
                    x + 8 + (w - 16) * fr, y + 4, FightScreen.argb(0.35F, corT),
                    x + 8 + (w - 16) * fr, y + 2, FightScreen.argb(0.35F, corT));
            // Adding 999 before the integer division rounds partial seconds up, so 1500 ms shows
            // "2s" and 1 ms shows "1s"; max(0,…) keeps an expired limit at "0s".
            FightScreen.label(g, Component.m_237113_(Math.max(0, (ChoqueCliente.restanteAte - now + 999) / 1000) + "s")
                    .m_130948_(FightScreen.style()), x + 22, y + 9, 0.6F, fr < 0.15F ? VERMELHO : 0xB9C7D6, 0x10131C, 1);
        }

        // Cabo de guerra: vocês em azul, ela em âmbar (a seção dela só fora
        // do modo intercepta).
        int barraX = x + 12, barraY = curta ? y + 17 : y + 19, barraW = w - 24;
        int barraH = curta ? 10 : 12;
        // xSuave sets the pivot point between the blue and amber sections.
        caboDeGuerra(g, barraX, barraY, barraW, barraH, ChoqueCliente.xSuave(), curta, now);
        if (!curta) {
            Component heroiTxt = FightScreen.text("gui.dragonminez.saga_motor.choque.voces");
            Component vilaoTxt = FightScreen.text("gui.dragonminez.saga_motor.choque.ela");
            // Both side labels sit inside the bar at its vertical centre, inset from each end.
            FightScreen.label(g, heroiTxt, barraX + 4 + 11, barraY + barraH / 2F, 0.55F,
                    AZUL2, 0x0A1A30, 0.95F);
            FightScreen.label(g, vilaoTxt, barraX + barraW - 4 - 14, barraY + barraH / 2F, 0.55F,
                    AMBAR2, 0x2A1000, 0.95F);
        } else if (ChoqueCliente.janelaAte > now) {
            // Intercepta: barra da janela atual (drenando).
            float fr = Mth.m_14036_((float) (ChoqueCliente.janelaAte - now)
                    / Math.max(1, ChoqueCliente.janelaAte - ChoqueCliente.inicioSeq), 0, 1);
            FightScreen.quad(g, barraX, barraY + barraH + 2, FightScreen.argb(0.8F, OURO),
                    barraX, barraY + barraH + 4, FightScreen.argb(0.8F, OURO),
                    barraX + barraW * fr, barraY + barraH + 4, FightScreen.argb(0.3F, OURO),
                    barraX + barraW * fr, barraY + barraH + 2, FightScreen.argb(0.3F, OURO));
        }

        // Ritmo: em ambos os modos.
        ritmo(g, barraX, curta ? y + 39 : y + 44, barraW, 9, ChoqueCliente.fase(now), now);

        // Linha de controle: tecla de carga + medidor de carga + mira.
        int ctrlY = curta ? y + 57 : y + 63;
        Minecraft mc = Minecraft.m_91087_();
        // A downed player sees only the downed notice in place of the control row, in either mode.
        if (ChoqueCliente.euCaido) {
            Component cay = FightScreen.text("gui.dragonminez.saga_motor.choque.caido");
            FightScreen.label(g, cay, x + w / 2F, ctrlY + 2, FightScreen.fit(cay, 0.7F, w - 20),
                    VERMELHO, 0x10131C, 1);
        } else if (!curta) {
            // Tecla de carga: acesa quando segurada, pulsando quando solta.
            Component teclaZ = FightScreen.key(KeyBinds.KI_CHARGE);
            // While the charge key is held, its label is fully opaque; otherwise it pulses between
            // 0.55 and 1.0.
            float zInt = ChoqueCliente.euSegura ? 1F : 0.55F + 0.45F * pisc;
            FightScreen.label(g, teclaZ, barraX + 8, ctrlY + 2, 0.75F,
                    ChoqueCliente.euSegura ? OURO : 0xFFFFFF, 0x10131C, zInt);
            medidor(g, barraX + 18, ctrlY - 1, 60, 6, (float) ChoqueCliente.euCarga, AMBAR, OURO);
            FightScreen.label(g, FightScreen.text("gui.dragonminez.saga_motor.choque.carga"),
                    barraX + 48, ctrlY + 11, 0.5F, 0xB9C7D6, 0x10131C, 0.9F);
            // Mira: anel na cor da precisão + ponto central pela intensidade.
            float cx = barraX + 104, cy = ctrlY + 1;
            float mira = (float) ChoqueCliente.euMira;
            // Accuracy of 0.9 or more is green, 0.6 or more amber, below that red; the inner dot's
            // alpha equals the accuracy itself.
            int corMira = mira >= 0.9F ? VERDE : mira >= 0.6F ? AMBAR : VERMELHO;
            FightScreen.ring(g, cx, cy, 5, 1.6F, FightScreen.argb(1, corMira));
            FightScreen.ring(g, cx, cy, 1.6F, 1.6F, FightScreen.argb(mira, corMira));
            FightScreen.label(g, FightScreen.text("gui.dragonminez.saga_motor.choque.mira"),
                    cx, ctrlY + 11, 0.5F, 0xB9C7D6, 0x10131C, 0.9F);
            // Medidor de ritmo.
            medidor(g, barraX + 128, ctrlY - 1, 60, 6,
                    (float) Mth.m_14008_(ChoqueCliente.euRitmo / 1.2, 0, 1), AZUL, AZUL2);
            FightScreen.label(g, FightScreen.text("gui.dragonminez.saga_motor.choque.ritmo"),
                    barraX + 158, ctrlY + 11, 0.5F, 0xB9C7D6, 0x10131C, 0.9F);
            // In "rompe" mode the hint key gets a ".rompe" suffix; both the charge key and a
            // vanilla key binding are passed as arguments to the translation.
            Component dica = FightScreen.text("gui.dragonminez.saga_motor.choque.dica"
                    + ("rompe".equals(ChoqueCliente.modo) ? ".rompe" : ""),
                    teclaZ, FightScreen.key(mc.f_91066_.f_92095_));
            FightScreen.label(g, dica, x + w - 34, ctrlY + 2, FightScreen.fit(dica, 0.5F, 64),
                    0x8FA3B8, 0x10131C, 0.85F);
        } else {
            // Intercepta: só a dica curta.
            Component dica = FightScreen.text("gui.dragonminez.saga_motor.choque.dica.curta",
                    FightScreen.key(KeyBinds.KI_CHARGE), FightScreen.key(mc.f_91066_.f_92095_));
            FightScreen.label(g, dica, x + w / 2F, ctrlY + 2, FightScreen.fit(dica, 0.6F, w - 20),
                    0xB9C7D6, 0x10131C, 0.9F);
        }

        // Avisos: perigo, onda (carregando ou ativa) e Goku.
        if (perigo) {
            Component txt = FightScreen.text("gui.dragonminez.saga_motor.choque.perigo");
            FightScreen.stamp(g, txt, sw / 2F, y - 18, FightScreen.fit(txt, 1.6F + 0.2F * pisc, sw * 0.75F),
                    VERMELHO, 0x200000, 0.75F + 0.25F * pisc, 0.03F);
        } else if (ondaEm || onda) {
            Component txt = FightScreen.text("gui.dragonminez.saga_motor.choque.onda");
            FightScreen.stamp(g, txt, sw / 2F, y - 16, FightScreen.fit(txt, 1.5F + 0.15F * pisc, sw * 0.7F),
                    onda ? VERMELHO : OURO, 0x200000, ondaEm ? 0.7F + 0.3F * pisc : 1, -0.03F);
        } else if (now < ChoqueCliente.gokuAte) {
            Component txt = FightScreen.text("gui.dragonminez.saga_motor.choque.goku");
            FightScreen.stamp(g, txt, sw / 2F, y - 14, FightScreen.fit(txt, 1.1F, sw * 0.6F),
                    AZUL2, 0x0A1A30,
                    Mth.m_14036_((ChoqueCliente.gokuAte - now) / 500F, 0, 1), 0.02F);
        }

        // Confirmação de toque (verde/firme/tropeço), breve.
        if (now - ChoqueCliente.toqueEm < 420 && ("verde".equals(ChoqueCliente.toqueTipo)
                || "firme".equals(ChoqueCliente.toqueTipo) || "tropeco".equals(ChoqueCliente.toqueTipo))) {
            // t runs from 0 to 1 over the 420 ms; the label rises 3 px and its alpha falls as 1-t.
            float t = (now - ChoqueCliente.toqueEm) / 420F;
            FightScreen.label(g, FightScreen.text("gui.dragonminez.saga_motor.choque." + ChoqueCliente.toqueTipo),
                    x + w / 2F, (curta ? y + 33 : y + 37) - 3F * t, 0.7F,
                    "tropeco".equals(ChoqueCliente.toqueTipo) ? VERMELHO : VERDE2, 0x10131C, 1 - t);
        }

        // While a result shows and the clash is still live, the stamp is drawn over the full
        // panel.
        if (ChoqueCliente.mostrandoFim()) resultado(g, sw, sh, y, now);
    }

    private static void resultado(GuiGraphics g, int sw, int sh, int y, long now) {
        boolean vitoria = "vitoria".equals(ChoqueCliente.fim);
        // Suffix choice: intercept mode always uses ".intercepta"; otherwise a victory in rompe
        // mode uses ".rompe", a failure whose falhaModo is "morte" uses ".morte", and every other
        // case has no suffix.
        String chave = "gui.dragonminez.saga_motor.choque." + ChoqueCliente.fim
                + (curta() ? ".intercepta" : "rompe".equals(ChoqueCliente.modo) && vitoria ? ".rompe"
                : !vitoria && "morte".equals(ChoqueCliente.falhaModo) ? ".morte" : "");
        // The stamp stays fully opaque for the first 0.6 s after fimEm, then fades; e.g. 1.1 s
        // gives 1.6-1.1=0.5, and it reaches 0 at 1.6 s.
        float t = Mth.m_14036_(1.6F - (now - ChoqueCliente.fimEm) / 1000F, 0, 1);
        Component txt = FightScreen.text(chave);
        FightScreen.stamp(g, txt, sw / 2F, y - 28, FightScreen.fit(txt, 1.9F, sw * 0.8F),
                vitoria ? OURO : VERMELHO, 0x200000, t, vitoria ? -0.02F : 0.03F);
    }

    /** Cabo de guerra: base escura, seção azul à esquerda, seção âmbar à
     *  direita com marcas de 40%/75% (fora da intercepta) e pivô de luz
     *  pulsando. */
    static void caboDeGuerra(GuiGraphics g, float x, float y, float w, float h, double xSuave,
                             boolean curta, long now) {
        // Pivot x-position, with xSuave held inside the bar's 0..1 span so the sections never
        // overflow.
        float mx = x + w * (float) Mth.m_14008_(xSuave, 0, 1);
        // Base.
        FightScreen.quad(g, x, y, FightScreen.argb(0.9F, FUNDO), x, y + h, FightScreen.argb(0.9F, FUNDO),
                x + w, y + h, FightScreen.argb(0.9F, FUNDO), x + w, y, FightScreen.argb(0.9F, FUNDO));
        // Seção de vocês: azul escuro → azul.
        FightScreen.quad(g, x, y, FightScreen.argb(0.95F, AZUL_ESCURO), x, y + h, FightScreen.argb(0.95F, AZUL_ESCURO),
                mx, y + h, FightScreen.argb(0.95F, AZUL), mx, y, FightScreen.argb(0.95F, AZUL2));
        // Brilho no topo do preenchimento.
        FightScreen.quad(g, x, y, FightScreen.argb(0.35F, 0xFFFFFF), x, y + h * 0.35F, FightScreen.argb(0, 0xFFFFFF),
                mx, y + h * 0.35F, FightScreen.argb(0, 0xFFFFFF), mx, y, FightScreen.argb(0.45F, 0xFFFFFF));
        if (!curta) {
            // Seção dela: âmbar claro/laranja no pivô, escurecendo até a borda.
            FightScreen.quad(g, mx, y, FightScreen.argb(0.95F, AMBAR2), mx, y + h, FightScreen.argb(0.95F, LARANJA),
                    x + w, y + h, FightScreen.argb(0.9F, 0x7A2A10), x + w, y, FightScreen.argb(0.9F, AMBAR));
            // Marcas de 40%/75%.
            for (float m : new float[]{0.40F, 0.75F}) {
                FightScreen.quad(g, x + w * m - 0.5F, y + 1, FightScreen.argb(0.45F, 0xFFFFFF),
                        x + w * m - 0.5F, y + h - 1, FightScreen.argb(0.1F, 0xFFFFFF),
                        x + w * m + 0.5F, y + h - 1, FightScreen.argb(0.1F, 0xFFFFFF),
                        x + w * m + 0.5F, y + 1, FightScreen.argb(0.45F, 0xFFFFFF));
            }
        }
        // Cabo de luz no pivô, altura cresce com a força, pulsa.
        float pulso = (float) (0.6 + 0.4 * Math.sin(now / 90.0))
                * (float) Mth.m_14008_(ChoqueCliente.forca / 1.4, 0.3, 1.0);
        // e.g. h=12 and pulso=1 give a glow half-height of 12·1.4=16.8, taller than the bar
        // itself.
        float cabo = h * (0.9F + 0.5F * pulso);
        // A diamond centred on the pivot, 1.6 times as wide as it is tall, transparent at its left
        // and right tips and brightest at top and bottom.
        FightScreen.quad(g, mx - cabo * 1.6F, y + h / 2F, FightScreen.argb(0, AZUL2),
                mx, y + h / 2F - cabo, FightScreen.argb(0.55F * pulso, 0xFFFFFF),
                mx + cabo * 1.6F, y + h / 2F, FightScreen.argb(0, AMBAR2),
                mx, y + h / 2F + cabo, FightScreen.argb(0.55F * pulso, 0xFFFFFF));
        // A fixed-size solid core diamond drawn over the glow, so the pivot stays visible even
        // when the glow is faint.
        float fio = h * 0.62F;
        FightScreen.quad(g, mx - fio * 0.6F, y + h / 2F, FightScreen.argb(1, AZUL2),
                mx, y + h / 2F - fio, FightScreen.argb(1, 0xFFFFFF),
                mx + fio * 0.6F, y + h / 2F, FightScreen.argb(1, AMBAR2),
                mx, y + h / 2F + fio, FightScreen.argb(1, 0xFFFFFF));
    }

    /** Medidor de ritmo: faixa verde, marcador na posição atual e flash do
     *  último toque. */
    static void ritmo(GuiGraphics g, float x, float y, float w, float h, double posicao, long now) {
        FightScreen.quad(g, x, y, FightScreen.argb(0.85F, FUNDO), x, y + h, FightScreen.argb(0.85F, FUNDO),
                x + w, y + h, FightScreen.argb(0.85F, 0x2A3448), x + w, y, FightScreen.argb(0.85F, 0x2A3448));
        // verdeDe and verdeAte are fractions of the track width; the zone is drawn as two quads so
        // it is brightest at its midpoint zm.
        float zx = x + w * (float) ChoqueCliente.verdeDe, zx2 = x + w * (float) ChoqueCliente.verdeAte;
        float zm = (zx + zx2) / 2;
        FightScreen.quad(g, zx, y, FightScreen.argb(0.55F, VERDE), zx, y + h, FightScreen.argb(0.55F, VERDE),
                zm, y + h, FightScreen.argb(0.95F, VERDE2), zm, y, FightScreen.argb(0.95F, VERDE2));
        FightScreen.quad(g, zm, y, FightScreen.argb(0.95F, VERDE2), zm, y + h, FightScreen.argb(0.95F, VERDE2),
                zx2, y + h, FightScreen.argb(0.55F, VERDE), zx2, y, FightScreen.argb(0.55F, VERDE));
        // Marcador: brilho + tracinho sólido (no verde ele acende).
        float mx = x + w * (float) posicao;
        // The marker turns white when the position is inside the green zone, including both edges.
        int marca = posicao >= ChoqueCliente.verdeDe && posicao <= ChoqueCliente.verdeAte
                ? 0xFFFFFF : AZUL2;
        FightScreen.quad(g, mx - 4, y - 1, FightScreen.argb(0, marca), mx, y - 1, FightScreen.argb(0.6F, marca),
                mx, y + h + 1, FightScreen.argb(0.6F, marca), mx - 4, y + h + 1, FightScreen.argb(0, marca));
        FightScreen.quad(g, mx - 0.8F, y - 2, FightScreen.argb(1, marca), mx - 0.8F, y + h + 2, FightScreen.argb(1, marca),
                mx + 0.8F, y + h + 2, FightScreen.argb(1, marca), mx + 0.8F, y - 2, FightScreen.argb(1, marca));
        FightScreen.arrow(g, mx, y - 4, 3, false, FightScreen.argb(1, marca));
        // Flash do último toque (verde brilha, tropeço vermelho).
        long desdeToque = now - ChoqueCliente.toqueEm;
        // The flash lasts 260 ms while its width and alpha shrink; e.g. at 130 ms f=0.5 and the
        // half-width is 10·0.5+2=7.
        if (desdeToque < 260) {
            float f = 1 - desdeToque / 260F;
            int cor = "tropeco".equals(ChoqueCliente.toqueTipo) ? VERMELHO : VERDE2;
            FightScreen.quad(g, mx - 10 * f - 2, y + h / 2F, FightScreen.argb(0, cor), mx, y - 3,
                    FightScreen.argb(0.8F * f, cor), mx + 10 * f + 2, y + h / 2F, FightScreen.argb(0, cor),
                    mx, y + h + 3, FightScreen.argb(0.8F * f, cor));
        }
    }

    /** Medidor: trilho escuro + preenchimento que vai da cor cheia à cor de
     *  luz conforme a fração. */
    static void medidor(GuiGraphics g, float x, float y, float w, float h, float frac, int corCheia, int corLuz) {
        FightScreen.quad(g, x, y, FightScreen.argb(0.8F, FUNDO), x, y + h, FightScreen.argb(0.8F, FUNDO),
                x + w, y + h, FightScreen.argb(0.8F, FUNDO), x + w, y, FightScreen.argb(0.8F, FUNDO));
        float fx = x + w * Mth.m_14036_(frac, 0, 1);
        // The fill's bottom-left corner is the full colour mixed 35% toward black, giving a
        // vertical shade at the start of the meter.
        FightScreen.quad(g, x, y, FightScreen.argb(0.9F, corCheia), x, y + h, FightScreen.argb(0.9F, DsCor.mix(corCheia, 0, 0.35F)),
                fx, y + h, FightScreen.argb(0.95F, corLuz), fx, y, FightScreen.argb(1, corLuz));
    }

    /** Mistura linear de cores RGB. */
    static final class DsCor {
        /**
         * Blends each 8-bit channel separately with t held to 0..1, truncating toward zero; e.g. a
         * channel going from 0 to 200 at t=0.25 gives 50. The result has no alpha byte, so callers
         * pass it through FightScreen.argb.
         */
        static int mix(int a, int b, float t) {
            t = Mth.m_14036_(t, 0, 1);
            int ar = a >> 16 & 255, ag = a >> 8 & 255, ab = a & 255;
            int br = b >> 16 & 255, bg = b >> 8 & 255, bb = b & 255;
            return (int) (ar + (br - ar) * t) << 16 | (int) (ag + (bg - ag) * t) << 8 | (int) (ab + (bb - ab) * t);
        }
    }
}
