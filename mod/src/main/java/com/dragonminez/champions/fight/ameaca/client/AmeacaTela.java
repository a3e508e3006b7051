package com.dragonminez.champions.fight.ameaca.client;

import com.dragonminez.champions.client.ChampionsBattleMeterHud;
import com.dragonminez.champions.client.ChampionsCombatIndicator;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.hotbar.ChampionsHotbarLayout;
import com.dragonminez.champions.combat.it.client.CombatITVisual;
import com.dragonminez.champions.fight.ameaca.AmeacaRegras;
import com.dragonminez.champions.fight.ameaca.AmeacaTipo;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.fight.client.FightSounds;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.ChampionsCrosshair;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// Pintura da ameaça no HUD: brilho na borda da tela na direção do atacante, placa do Zanzoken PERFEITO
// perto da mira (anel fechando na tecla), chip do Clash Ultimate, carimbos no centro e aviso de recusa
// logo acima da hotbar.
public final class AmeacaTela implements FightScreen.Painter {
    static final AmeacaTela TELA = new AmeacaTela();

    // Paleta dos textos e placas.
    static final int OURO = 0xEBC568;
    static final int CIANO = 0x94CFE2;
    static final int CLARO = 0xE4EDF3;
    static final int CINZA = 0x8C9DAC;
    static final int CONTORNO = 0x0B1218;
    // Cores do brilho na borda: miolo e halo, por tipo de ameaça.
    static final int MIOLO_ULT = 0xFFF4DA;
    static final int BRILHO_ULT = 0xFFB62E;
    static final int MIOLO_SD = 0xE8F6FF;
    static final int BRILHO_SD = 0x48C8F2;
    // Distância vertical da placa até a mira.
    static final float PLACA_DY = 40f;
    static final float ANEL_R0 = 26f;            // raio do anel no instante da abertura
    static final float CARIMBO_DUR = 16f;
    static final float CARIMBO_K = 1.15f;
    static final float ERROU_DUR = 18f;
    static final float ERROU_K = 1.3f;
    static final float RECUSA_DUR = 26f;
    static final float BRILHO_PISO = 0.8f;       // piso de intensidade do brilho depois da entrada
    static final float VINHETA = 0.18f;          // intensidade máxima da vinheta do exposto

    /**
     * Every timestamp starts at -99 so that, with a clock at or above zero, "now - at" exceeds
     * every duration here (the longest is 26) and nothing shows before its first hook.
     */
    private float centroAt = -99f;
    private float erroAt = -99f;
    private float recusaAt = -99f;
    private float expostoAt = -99f;
    private int expostoTicks;
    private String centroChave;
    private String recusaChave; // chave de lang do porquê recusou
    private int centroCor = CLARO;

    private AmeacaTela() {}

    // --- hooks chamados pela camada de jogo

    /** Carimbo central com chave e cor próprias. */
    void centro(float at, String chave, int cor) {
        centroAt = at;
        centroChave = chave;
        centroCor = cor;
    }

    /** Carimbo central de aviso à vítima, conforme o código do aviso. */
    void avisoDaVitima(float at, int aviso) {
        // Code 0 means late, 1 means no resource, and any other value means already used.
        centro(at, aviso == 0
                        ? "gui.dragonminez.zanzoken.tarde"
                        : aviso == 1 ? "gui.dragonminez.ameaca.sem_recurso" : "gui.dragonminez.ameaca.usada",
                CINZA);
    }

    /** Carimbo "errou" no centro da tela. */
    void errou(float at) {
        erroAt = at;
    }

    /** Vinheta curta enquanto o jogador está exposto, sem texto. */
    void exposto(float at, int ticks) {
        expostoAt = at;
        // At least 1 tick, so a zero or negative count still shows a frame.
        expostoTicks = Math.max(1, ticks);
    }

    /** Encurta a vinheta do exposto quando ele acaba antes do previsto. */
    void fimExposto(float at) {
        // Only shortens, never lengthens: if exposure ends early, the vignette lasts until 2 ticks
        // after the end (at least 1). Example: opened at 100 for 20 ticks, ended at 105, gives 7
        // ticks, so it clears at 107.
        if (at - expostoAt < expostoTicks) {
            expostoTicks = (int) Math.max(1f, at - expostoAt + 2f);
        }
    }

    /** Zanzoken barrado: aviso com o motivo logo acima da hotbar, com um som curto. */
    void recusa(float at, String chave) {
        recusaAt = at;
        recusaChave = chave;
        // The sound plays only when a local player exists; the notice is recorded either way.
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me != null) {
            FightSounds.play(me.m_146892_(),
                    new FightSounds.Cue(0f, "pip_menu", 0.3f, 0.8f), 1f);
        }
    }

    /** Zera todos os avisos. */
    void limpar() {
        // Keys are kept; every draw also checks the times, so clearing the times is enough to hide
        // everything.
        expostoAt = -99f;
        recusaAt = -99f;
        erroAt = -99f;
        centroAt = -99f;
    }

    // --- pintura

    @Override
    public boolean active(float now) {
        // && binds tighter than ||, so the vista map only gates the glow term; the stamps, the
        // vignette and the refusal each stay active on their own timers.
        return !AmeacaClient.VISTAS.isEmpty() && temBrilho(now)
                || now - centroAt < CARIMBO_DUR
                || now - erroAt < ERROU_DUR
                || now - expostoAt < expostoTicks
                || now - recusaAt < RECUSA_DUR;
    }

    /** A placa, o chip e os carimbos ocupam o centro da tela. */
    @Override
    public boolean claimsCenter(float now) {
        AmeacaClient.Vista u = AmeacaClient.urgente();
        return placaVisivel(u, now) || chipVisivel(u, now)
                || now - centroAt < CARIMBO_DUR || now - erroAt < ERROU_DUR;
    }

    @Override
    public void paint(GuiGraphics g, float now, int w, int h) {
        boolean reduzido = FightCamera.reducedMotion();
        if (now - expostoAt < expostoTicks && FightScreen.effects()) {
            float u = now - expostoAt;
            // Fades in over the first 2 ticks and out over the last 4 of expostoTicks, so
            // shortening expostoTicks also moves the fade-out earlier.
            float a = FightScreen.smooth(u / 2f) * (1f - FightScreen.smooth((u - (expostoTicks - 4f)) / 4f));
            FightScreen.vignette(g, w, h, VINHETA * a);
        }

        // Brilho de cada vista que aponta o jogador local como vítima.
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer me = mc.f_91074_;
        if (me != null) {
            for (AmeacaClient.Vista v : AmeacaClient.VISTAS.values()) {
                if (v.vitId == me.m_19879_()) {
                    brilho(g, v, now, w, h, reduzido);
                }
            }
        }

        float[] c = centro(w, h);
        AmeacaClient.Vista u = AmeacaClient.urgente();
        // Order matters: the plate is drawn first because the chip needs its right edge; an active
        // stamp suppresses both.
        if (!carimboNoCentro(now)) {
            // O chip do Clash se alinha à direita da placa, quando ela foi desenhada.
            chipUlt(g, u, now, c, placa(g, u, now, c, reduzido));
        }
        carimboCentro(g, now, c);
        recusaNaHotbar(g, now, w, h);
    }

    /** Alguma vista aponta o jogador local, aberta ou encerrada há menos de 3 ticks. */
    private boolean temBrilho(float now) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer me = mc.f_91074_;
        if (me == null) return false;
        for (AmeacaClient.Vista v : AmeacaClient.VISTAS.values()) {
            // The 3-tick grace after closing must match the fade in brilho(), or the painter would
            // turn off mid-fade or stay on with nothing drawn.
            if (v.vitId == me.m_19879_() && (v.aberta() || now - v.fim < 3f)) {
                return true;
            }
        }
        return false;
    }

    /** Brilho na borda da tela, na direção do atacante, enquanto a vista está aberta e esmaecendo depois. */
    private void brilho(GuiGraphics g, AmeacaClient.Vista v, float now, int w, int h, boolean reduzido) {
        if (!v.aberta() && now - v.fim >= 3f) {
            return;
        }
        // Build-up lasts from opening to contact; with no contact known it assumes 20 ticks. The
        // floor of 1 avoids a zero duration. Example: opened at 100 and contact at 112 gives 12.
        float dur = Math.max(1f, (Float.isNaN(v.contato) ? v.aberta + 20f : v.contato) - v.aberta);
        // Clamped so that after contact the envelope holds its final state instead of running past
        // it.
        float u = Math.min(now - v.aberta, dur);
        float a = CombatITVisual.envelopeBrilho(u, dur, reduzido);
        // After about 1.5 ticks the glow never drops below 0.8, whatever the envelope returns.
        a = Math.max(a, BRILHO_PISO * FightScreen.smooth(u / 1.5f));
        if (!v.aberta()) {
            a *= 1f - FightScreen.smooth((now - v.fim) / 3f);
        }
        if (ChampionsFlash.hidden()) {
            a *= 0.65f;
        }
        if (a <= 0.01f) {
            return;
        }
        Vec3 de = posAtacante(v);
        // me is not null here because the only caller checks it first.
        Vec3 eu = Minecraft.m_91087_().f_91074_.m_20182_();
        if (de == null) {
            return;
        }
        float yaw = Minecraft.m_91087_().f_91063_.m_109153_().m_90590_();
        // Only X and Z are used, so the edge point follows the horizontal bearing to the attacker
        // and ignores height.
        float[] e = CombatITVisual.pontoNaBorda(CombatITVisual.anguloNaTela(de.f_82479_ - eu.f_82479_,
                de.f_82481_ - eu.f_82481_, yaw), w, h);
        boolean sd = v.tipo == AmeacaTipo.SUPER_DASH;
        desenharBrilho(g, e[0], e[1], (int) e[2], w, h, a, CombatITVisual.raioBrilho(u, dur, reduzido),
                sd ? MIOLO_SD : MIOLO_ULT, sd ? BRILHO_SD : BRILHO_ULT);
    }

    /** Posição do atacante: a entidade carregada, senão a última posição conhecida da vista. */
    private static Vec3 posAtacante(AmeacaClient.Vista v) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity e = level == null ? null : level.m_6815_(v.atkId);
        return e != null ? e.m_20318_(Minecraft.m_91087_().m_91296_()) : v.atkPos;
    }

    static void desenharBrilho(GuiGraphics g, float x, float y, int borda,
                              int w, int h, float a, float raio, int corMiolo, int cor) {
        // Tangente da borda (t) e normal apontando para dentro da tela (n).
        float tx, ty, nx, ny;
        // Edge codes: 0 top, 2 bottom, 3 left; any other value is treated as the right edge.
        switch (borda) {
            case 0 -> { tx = 1f; ty =  0f; nx =  0f; ny = 1f; }  // topo
            case 2 -> { tx = 1f; ty =  0f; nx =  0f; ny = -1f; } // baixo
            case 3 -> { tx = 0f; ty =  1f; nx =  1f; ny = 0f; }  // esquerda
            default -> { tx = 0f; ty =  1f; nx = -1f; ny = 0f; } // direita
        }
        float lado = (borda == 0 || borda == 2) ? w : h;
        // Meia-elipse: 20% do lado ao longo da borda, 11% da menor dimensão para dentro.
        float ra = lado * 0.20f * raio;
        // The bottom edge glow reaches 1.6 times further in.
        float rb = Math.min(w, h) * 0.11f * raio * (borda == 2 ? 1.6f : 1f);
        int miolo = FightScreen.argb(0.85f * a, corMiolo);
        // The outer rim has zero alpha, so the half ellipse fades into the screen.
        int aro = FightScreen.argb(0.0f, cor);
        int meio = FightScreen.argb(0.5f * a, cor);
        // 18 slices span 0 to pi; sin is never negative there, so every point lies on the inner
        // side of the edge.
        int n = 18;
        for (int i = 0; i < n; i++) {
            double p0 = Math.PI * i / n, p1 = Math.PI * (i + 1) / n;
            float c0 = (float) Math.cos(p0), s0 = (float) Math.sin(p0);
            float c1 = (float) Math.cos(p1), s1 = (float) Math.sin(p1);
            // Inner ring at 45% of the radii; the centre to inner band uses the core colour, the
            // outer band fades to the rim.
            float mx0 = x + (tx * c0 * ra + nx * s0 * rb) * 0.45f;
            float my0 = y + (ty * c0 * ra + ny * s0 * rb) * 0.45f;
            float mx1 = x + (tx * c1 * ra + nx * s1 * rb) * 0.45f;
            float my1 = y + (ty * c1 * ra + ny * s1 * rb) * 0.45f;
            float ox0 = x + tx * c0 * ra + nx * s0 * rb;
            float oy0 = y + ty * c0 * ra + ny * s0 * rb;
            float ox1 = x + tx * c1 * ra + nx * s1 * rb;
            float oy1 = y + ty * c1 * ra + ny * s1 * rb;
            // Repeating the centre vertex makes this quad a triangle of the fan.
            FightScreen.quad(g, x, y, miolo, mx0, my0, meio, mx1, my1, meio, x, y, miolo);
            FightScreen.quad(g, mx0, my0, meio, ox0, oy0, aro, ox1, oy1, aro, mx1, my1, meio);
        }
        // Dois traços finos ao longo da borda, saindo do ponto central para os dois lados.
        float len = lado * 0.14f * raio, esp = 2f;
        int forte = FightScreen.argb(0.95f * a, corMiolo);
        int nada = FightScreen.argb(0.0f, corMiolo);
        // s takes only -1 and +1: one stroke to each side of the point.
        for (int s = -1; s <= 1; s += 2) {
            float ex = x + tx * len * s;
            float ey = y + ty * len * s;
            FightScreen.quad(g, x, y, forte,
                    ex, ey, nada,
                    ex + nx * esp, ey + ny * esp, nada,
                    x + nx * esp, y + ny * esp, forte);
        }
    }

    // --- placa do Zanzoken perfeito (perto da mira)

    /** Visível da abertura do anel até 2 ticks depois do fechamento, ou por 8 ticks depois de apertar. */
    private static boolean placaVisivel(AmeacaClient.Vista v, float now) {
        // Without contact time, or when flagged cedo, there is no ring timing, so the plate never
        // shows.
        if (v == null || v.cedo || Float.isNaN(v.contato)) {
            return false;
        }
        // Once pressed, the ring schedule no longer applies; only the 8 ticks after the press
        // count.
        if (!Float.isNaN(v.apertou)) {
            return now - v.apertou < 8f;
        }
        float abre = AmeacaRegras.anelAbre(v.contato, v.anel());
        float fecha = AmeacaRegras.fecha(v.contato, v.atraso);
        // The extra 2 ticks match the linear fade after closing in placa(), which reaches zero at
        // fecha + 2.
        return now >= abre && now < fecha + 2f;
    }

    /** Retorna o X final da placa desenhada, ou NaN quando nada foi desenhado. */
    private static float placa(GuiGraphics g, AmeacaClient.Vista v, float now,
                              float[] c, boolean reduzido) {
        if (!placaVisivel(v, now)) {
            return Float.NaN;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        Component tecla = Component.m_237113_(ChampionsCombatIndicator.vanishKey()).m_130948_(FightScreen.style());
        Component nome = FightScreen.text("gui.dragonminez.zanzoken.perfeito");
        int kw = font.m_92852_(tecla) + 12;
        int kh = 15;
        float nk = 0.8f;
        float nw = font.m_92852_(nome) * nk;
        float total = kw + 6 + nw;
        // Keeps the plate 4 px inside the window width; the outer max stops the upper bound
        // falling below 4 when the plate is wider than the window.
        float x0 = Mth.m_14036_(c[0] - total / 2f, 4f, Math.max(4f, Minecraft.m_91087_().m_91268_()
                        .m_85445_() - 4f - total));
        float cy = c[1];
        int acento = v.tipo == AmeacaTipo.SUPER_DASH ? CIANO : OURO;
        float abre = AmeacaRegras.anelAbre(v.contato, v.anel());
        float acende = AmeacaRegras.acende(v.contato, v.anel(), v.janela, v.atraso);
        float fecha = AmeacaRegras.fecha(v.contato, v.atraso);
        boolean apertou = !Float.isNaN(v.apertou);
        boolean aceso = apertou || now >= acende && now < fecha;
        // Entra a partir da abertura do anel (ou do aperto, se veio antes).
        float entra = Mth.m_14036_((now - (apertou ? Math.min(v.apertou, abre) : abre)) / 1.5f, 0f, 1f);
        // After a press it holds 4 ticks, then fades over 4, ending with the 8-tick visibility.
        float sai = apertou
                ? 1f - FightScreen.smooth((now - v.apertou - 4f) / 4f)
                : now >= fecha ? 1f - (now - fecha) / 2f : 1f;
        // Before it lights up the plate shows at 55% strength.
        float a = entra * Math.max(0f, sai) * (aceso ? 1f : 0.55f);
        // Returning NaN here makes the chip centre itself, as when no plate was drawn.
        if (a <= 0.02f) {
            return Float.NaN;
        }

        // Pisca enquanto não foi apertada (fixa com movimento reduzido).
        float blink = reduzido ? 1f : 0.5f + 0.5f * Mth.m_14031_(now * 1.6f);
        FightScreen.choice(g, Math.round(x0), Math.round(cy - kh / 2f), kw, kh,
                aceso, a, apertou ? 1f : blink, acento);
        FightScreen.label(g, tecla, x0 + kw / 2f, cy + 0.5f, 1f,
                aceso ? CLARO : CINZA, -1, a);
        FightScreen.label(g, nome, x0 + kw + 6 + nw / 2f, cy + 0.5f, nk,
                aceso ? acento : CINZA, CONTORNO, a);

        // Anel fechando de ANEL_R0 até colar na tecla; depois de apertar, some aos poucos.
        float r1 = kw * 0.5f + 2f;
        if (apertou) {
            float k = 1f - FightScreen.smooth((now - v.apertou) / 4f);
            if (k > 0.02f) {
                FightScreen.ring(g, x0 + kw / 2f, cy, r1, 2f, FightScreen.argb(0.9f * a * k, acento));
            }
        } else if (now < fecha) {
            float r = AmeacaRegras.raioAnel(now, abre, fecha, ANEL_R0, r1);
            FightScreen.ring(g, x0 + kw / 2f, cy, r,
                    aceso ? 2f : 1.25f,
                    FightScreen.argb((aceso ? 0.9f : 0.45f) * a,
                            aceso ? acento : CINZA));
        }
        // Right edge of the plate; the chip starts 10 px after it.
        return x0 + total;
    }

    // --- chip do Clash Ultimate

    /** Ultimate declarada pelo atacante com pelo menos 5 barras no medidor. */
    private static boolean chipVisivel(AmeacaClient.Vista v, float now) {
        return v != null && v.tipo == AmeacaTipo.ULTIMATE && AmeacaClient.declarando(v.atkId, now)
                && ChampionsBattleMeterHud.bars() >= 5;
    }

    /** @param direita X final da placa do Zanzoken, ou {@link Float#NaN} para centralizar o chip. */
    private static void chipUlt(GuiGraphics g, AmeacaClient.Vista v, float now, float[] c, float direita) {
        if (!chipVisivel(v, now)) {
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        Component tecla = FightScreen.text("gui.dragonminez.ameaca.ult");
        Component nome = FightScreen.text("gui.dragonminez.ameaca.clash");
        int kw = font.m_92852_(tecla) + 10;
        int kh = 13;
        float nk = 0.75f;
        float nw = font.m_92852_(nome) * nk;
        float total = kw + 5 + nw;
        // With no plate the chip is centred on the point; otherwise it sits 10 px to its right.
        float x0 = Float.isNaN(direita) ? c[0] - total / 2f : direita + 10f;
        float cy = c[1];
        float a = Mth.m_14036_((now - v.aberta) / 1.5f, 0f, 1f) * 0.9f;
        FightScreen.choice(g, Math.round(x0), Math.round(cy - kh / 2f), kw, kh, true, a, 1f, OURO);
        FightScreen.label(g, tecla, x0 + kw / 2f, cy + 0.5f, 0.9f, CLARO, -1, a);
        FightScreen.label(g, nome, x0 + kw + 5 + nw / 2f, cy + 0.5f, nk, OURO, CONTORNO, a);
    }

    // --- carimbo central

    /** Um carimbo ativo no centro tira a placa e o chip. */
    private boolean carimboNoCentro(float now) {
        // The "errou" stamp needs no key; the common stamp needs one, so a null key never blocks
        // the plate.
        return now - erroAt < ERROU_DUR || (centroChave != null && now - centroAt < CARIMBO_DUR);
    }

    /** O "errou" tem prioridade sobre o carimbo comum. */
    private void carimboCentro(GuiGraphics g, float now, float[] c) {
        if (now - erroAt < ERROU_DUR) {
            carimbo(g, now, erroAt, ERROU_DUR, "gui.dragonminez.ameaca.errou", ERROU_K, CLARO, c);
        } else if (centroChave != null && now - centroAt < CARIMBO_DUR) {
            carimbo(g, now, centroAt, CARIMBO_DUR, centroChave, CARIMBO_K, centroCor, c);
        }
    }

    private static void carimbo(GuiGraphics g, float now, float t0, float dur,
                                String chave, float k, int cor, float[] c) {
        float u = (now - t0) / dur;
        // Also rejects a start time in the future, not only an expired one.
        if (u < 0f || u >= 1f) {
            return;
        }
        // Entra rápido, fica, desbota.
        float a = u < 0.08f ? u / 0.08f : 1f - FightScreen.smooth((u - 0.65f) / 0.35f);
        // A escala cai de 1.2 para 1 no começo (fixa com movimento reduzido).
        float esc = FightCamera.reducedMotion() ? 1f : 1.2f - 0.2f * FightScreen.smooth(u / 0.2f);
        FightScreen.stamp(g, FightScreen.text(chave), c[0], c[1], k * esc, cor, CONTORNO, a, -0.05f);
    }

    // --- recusa logo acima da hotbar

    private void recusaNaHotbar(GuiGraphics g, float now, int w, int h) {
        if (recusaChave == null || (now - recusaAt) >= RECUSA_DUR) {
            return;
        }
        float u = (now - recusaAt) / RECUSA_DUR;
        // With RECUSA_DUR 26 it fades in over about 1.6 ticks and starts fading out at about 18.2.
        float a = u < 0.06f ? u / 0.06f : 1f - FightScreen.smooth((u - 0.7f) / 0.3f);
        Font font = Minecraft.m_91087_().f_91062_;
        Component t = FightScreen.text(recusaChave);
        float k = 0.85f;
        int tw = Math.round(font.m_92852_(t) * k) + 16;
        int th = 13;
        // Acima da área reservada da hotbar, encaixado contra os outros overlays.
        int y = ChampionsHotbarLayout.reservation(w, h).y() - th - 6;
        int x = w / 2 - tw / 2;
        OverlayPacking.Box box = ChampionsOverlayFrame.placeLate("ameaca_recusa", tw, th, x, y);
        // A null box means the packer found no room, and the refusal is skipped for this frame.
        if (box == null) {
            return;
        }
        ChampionsMenuTheme.plate(g, box.x(), box.y(), tw, th, 3, FightScreen.argb(0.86f * a, 0x131F2A));
        g.m_280509_(box.x() + 3, box.y() + th - 2, box.x() + tw - 4, box.y() + th - 1,
                FightScreen.argb(0.75f * a, OURO));
        FightScreen.label(g, t, box.x() + tw / 2f, box.y() + th / 2f + 0.5f, k,
                CLARO, -1, a);
    }

    // --- geometria

    /**
     * Ponto da placa: PLACA_DY abaixo da mira (ou do meio da tela, sem mira); sobe para PLACA_DY acima
     * quando colidiria com o combat_status ou com a hotbar.
     */
    static float[] centro(int w, int h) {
        float[] mira = ChampionsCrosshair.reticle();
        float mx = mira == null ? w / 2f : mira[0];
        float my = mira == null ? h / 2f : mira[1];
        float cy = my + PLACA_DY;
        OverlayPacking.Box caixa = ChampionsOverlayFrame.slot("combat_status");
        // 26 is the margin checked around the plate's centre line; overlapping the combat_status
        // box flips the plate above the crosshair.
        if (caixa != null && cy + 26f > caixa.y() && cy - 26f < caixa.y() + caixa.height()) {
            cy = my - PLACA_DY;
        } else if (cy + 26f > ChampionsHotbarLayout.reservation(w, h).y() - 2f) {
            cy = my - PLACA_DY;
        }
        return new float[]{mx, cy};
    }
}
