package com.dragonminez.champions.missoes.cliente;

import com.dragonminez.champions.api.numeric.ChampionsNumberFormatApi;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.fala.Apresentacao;
import com.dragonminez.champions.client.fala.LegendaFala;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * <p>Cartões de missão dentro da luta: abertura, conclusão e falha, enfileirados num só painter, mais a
 * legenda das falas de diálogo.</p>
 *
 * <p>Tudo se posiciona pelo {@link ChampionsOverlayFrame} com as tags <code>missoes_cartao</code> e
 * <code>missoes_fala</code>. Enquanto outra cena toma a tela ({@link FightScreen#takingOver()}), os
 * cartões esperam na fila e tocam quando ela sai.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class MissoesTela {

    private MissoesTela() {}

    /** Dono do registro no {@link FightScreen}. */
    static final Object DONO = new Object();
    /** Prioridade de pintura no {@link FightScreen}. */
    static final int PRIORIDADE = 40;

    // Paleta própria: fundo escuro, texto claro, mudo para o secundário.
    private static final int ESCURO = 0x0B0F14, TEXTO = 0xE4EDF3, MUDO = 0x8C9DAC;
    private static final int OURO = 0xEBC568, VERMELHO = 0xE07A7A;

    enum Tipo { INICIO, CONCLUSAO, FALHA }

    /** Um cartão. Cada um conta os próprios ticks; o que está atrás espera na fila. */
    static final class Cartao {
        final Tipo tipo;
        final MissoesPerfis.Info info;
        final boolean compacto;
        final byte motivo;
        /** Ticks na tela; negativo = ainda não entrou. */
        float visto = -1f;
        float dur;
        /** Posição ancorada no primeiro lugar obtido. */
        int cx = Integer.MIN_VALUE, topo;
        boolean somTocado, acionado;
        /**
         * null means the meta line has not been decided yet.
         */
        Boolean metaLinha;

        Cartao(Tipo tipo, MissoesPerfis.Info info, boolean compacto, byte motivo) {
            this.tipo = tipo;
            this.info = info;
            this.compacto = compacto;
            this.motivo = motivo;
            // Durations are in ticks.
            this.dur = switch (tipo) {
                case INICIO -> compacto ? 56f : 80f;
                case CONCLUSAO -> 140f;
                case FALHA -> 220f;
            };
        }
    }

    /** Uma fala de diálogo. Dura até o jogador pular ou o tempo de leitura acabar. */
    static final class Fala {
        final MissoesPerfis.Info info;
        final String falante, corpo;
        final Component texto;
        /** Ticks na tela; negativo = ainda não entrou. */
        float visto = -1f;
        float dur;
        int cx = Integer.MIN_VALUE, topo, largura;
        /**
         * True once the whole text is visible, whether by time or by a key press.
         */
        boolean completa;
        /** Posição desta fala na conversa e o total dela, para o "1 de N" da legenda. */
        int indice, total = 1;
        /**
         * continua means this line directly follows a linked one and skips its entrance.
         * temProxima means a linked line follows it.
         */
        boolean continua, temProxima;

        Fala(MissoesPerfis.Info info, String falante, String corpo, Component texto) {
            this.info = info;
            this.falante = falante;
            this.corpo = corpo;
            this.texto = texto;
            int len = texto.getString().length();
            // ~1.45 caracteres por tick mais 52 ticks de folga, entre 70 e 175 ticks
            this.dur = Mth.m_14045_(Math.round(len / 1.45f + 52f), 70, 175);
        }

    }

    private static final ArrayDeque<Cartao> CARTOES = new ArrayDeque<>();
    private static final ArrayDeque<Fala> FALAS = new ArrayDeque<>();
    private static Cartao cartao;
    private static Fala fala;
    /**
     * ultimo is NaN when there is no previous frame.
     */
    private static float esperaFalas, ultimo = Float.NaN;
    private static boolean checando, registrado;

    public static final FightScreen.Painter PINTOR = new FightScreen.Painter() {
        @Override
        public boolean active(float now) {
            // durante a consulta a takingOver() este painter não se declara ativo, para não contar
            // a si mesmo como outra cena
            if (checando) return false;
            // Queued items keep the painter active, even while another scene holds the screen.
            return cartao != null || fala != null || !CARTOES.isEmpty() || !FALAS.isEmpty();
        }

        /** Com a legenda de rodapé ligada, uma fala ou um cartão já assentado pedem o chat junto. */
        @Override public boolean withChat(float now) {
            return LegendaFala.ligada() && (fala != null
                    || cartao != null && cartao.cx != Integer.MIN_VALUE);
        }

        @Override
        public void paint(GuiGraphics g, float now, int w, int h) {
            // A runtime failure in one frame is logged at debug level, and painting tries again on
            // the next frame.
            try { pintar(g, now, w, h); }
            catch (RuntimeException fudeu) { LogUtils.getLogger().debug("[DMZ missoes] tela: {}", fudeu.toString()); }
        }
    };

    /** Teto da largura que o fecho empurra no cartão de conclusão. */
    static final int FECHO_LARGURA = 300;

    // ── registro e entrada ──────────────────────────────────────────────────────────────────────

    static void registrar() {
        // Every entry point calls this method, so it runs its body only once.
        if (registrado) return;
        registrado = true;
        FightScreen.paint(DONO, PRIORIDADE, PINTOR);
        Apresentacao.fonte(MissoesTela::apresentando);
        // Recuo da HUD do Codex via reflexão: onde o Codex não está, nada acontece.
        try {
            // Looked up by name. Any lookup or call failure is ignored.
            Class<?> gate = Class.forName("com.dbchampions.core.client.ui.HudFocusGate");
            gate.getMethod("definir", BooleanSupplier.class)
                .invoke(null, (BooleanSupplier) Apresentacao::recolhe);
        } catch (RuntimeException | LinkageError | ReflectiveOperationException nada) { /* Codex ausente */ }
    }

    /** Se esta tela está se apresentando: cartão de abertura na tela ou na fila, ou fala pendente. */
    static boolean apresentando() {
        if (cartao != null && cartao.tipo == Tipo.INICIO) return true;
        for (Cartao c : CARTOES) if (c.tipo == Tipo.INICIO) return true;
        return fala != null || !FALAS.isEmpty();
    }

    /** Abertura: substitui a abertura pendente que ainda não tocou. */
    static void inicio(MissoesPerfis.Info info, boolean rapido) {
        registrar();
        // Only one opening can be pending. An opening already on screen is not touched.
        CARTOES.removeIf(c -> c.tipo == Tipo.INICIO);
        CARTOES.addLast(new Cartao(Tipo.INICIO, info, rapido, (byte) -1));
    }

    /** Enfileira as falas da missão, depois de {@code espera} ticks. */
    static void falas(MissoesPerfis.Info info, float espera) {
        registrar();
        // falas novas substituem as pendentes — a última missão dita manda
        FALAS.clear();
        fala = null;
        esperaFalas = espera;
        List<String> oradores = info.falas();
        int total = 0;
        for (int i = 0; i < oradores.size(); i++) {
            Component fala = info.fala(i);
            if (fala.getString().isEmpty()) continue; // fala vazia não entra
            String nome = oradores.get(i);
            Fala f = new Fala(info, nome, info.corpoDe(nome), fala);
            // Empty lines are skipped, so the numbering counts only lines that will show.
            f.indice = total++;
            FALAS.addLast(f);
        }
        // o "1 de N" da legenda
        for (Fala f : FALAS) f.total = total;
    }

    /** Conclusão: descarta falas e cartões pendentes da mesma missão e entra na fila. */
    static void conclusao(MissoesPerfis.Info info) {
        registrar();
        FALAS.removeIf(f -> f.info.questKey().equals(info.questKey()));
        if (fala != null && fala.info.questKey().equals(info.questKey())) fala = null;
        // a abertura em curso da mesma missão não tem mais o que anunciar
        if (cartao != null && cartao.tipo == Tipo.INICIO && cartao.info.questKey().equals(info.questKey())) cartao = null;
        CARTOES.removeIf(c -> c.info.questKey().equals(info.questKey()));
        CARTOES.addLast(new Cartao(Tipo.CONCLUSAO, info, false, (byte) -1));
    }

    /** Falha: descarta falas e cartões da mesma missão (inclusive o da tela) e entra na fila com o motivo. */
    static void falha(MissoesPerfis.Info info, byte motivo) {
        registrar();
        FALAS.removeIf(f -> f.info.questKey().equals(info.questKey()));
        if (fala != null && fala.info.questKey().equals(info.questKey())) fala = null;
        // Unlike conclusao, this drops the on-screen card of the same quest whatever its type.
        if (cartao != null && cartao.info.questKey().equals(info.questKey())) cartao = null;
        CARTOES.removeIf(c -> c.info.questKey().equals(info.questKey()));
        CARTOES.addLast(new Cartao(Tipo.FALHA, info, false, motivo));
    }

    // ── comandos da tecla (ACAO) ────────────────────────────────────────────────────────────────

    /** A tecla de ação: no cartão de falha, tenta de novo; numa fala, completa o texto e depois pula;
     * no cartão de conclusão, abre o Códice. Devolve true se consumiu. */
    static boolean acao() {
        Minecraft mc = Minecraft.m_91087_();
        // acionado makes the START request go out at most once per card. visto >= 0 means the card
        // has actually appeared.
        if (cartao != null && cartao.visto >= 0f && cartao.tipo == Tipo.FALHA && !cartao.acionado) {
            cartao.acionado = true;
            NetworkHandler.sendToServer(new QuestActionC2S(
                    QuestActionC2S.ActionType.START, cartao.info.questKey(), ""));
            // A press at visto 50 makes dur 74. The card leaves 24 ticks later, fading over the
            // last 12. Taking the minimum never lengthens a card that was already ending.
            cartao.dur = Math.min(cartao.dur, cartao.visto + 24); // fecha logo depois de acionar
            som(MainSounds.CONFIRM_MENU.get(), 0.7f, 1f);
            return true;
        }
        if (fala != null && fala.visto >= 0f) {
            if (!fala.completa) { fala.completa = true; return true; } // primeiro aperto completa; segundo pula
            // The second press leaves 4 ticks to fade out. The minimum keeps a line that is
            // already ending from being extended.
            fala.dur = Math.min(fala.dur, fala.visto + 4);
            return true;
        }
        if (cartao != null && cartao.visto >= 0f && cartao.tipo == Tipo.CONCLUSAO && mc.f_91080_ == null
                && !cartao.info.ehParalela()) {
            mc.m_91152_(MissoesCodiceScreen.abrir(null, cartao.info.saga().getId(), cartao.info.n()));
            return true;
        }
        return false;
    }

    /** Se a tecla de ação tem o que fazer agora. */
    static boolean querAcao() {
        // Mirrors the FALHA, fala and CONCLUSAO branches of acao.
        return (cartao != null && cartao.visto >= 0f
                && ((cartao.tipo == Tipo.FALHA && !cartao.acionado)
                || (cartao.tipo == Tipo.CONCLUSAO && !cartao.info.ehParalela())))
                || fala != null && fala.visto >= 0f;
    }

    /** Logout: não carrega estado para o próximo servidor. */
    static void limpar() {
        CARTOES.clear();
        FALAS.clear();
        cartao = null;
        fala = null;
        // Resetting ultimo makes the first frame after reconnecting advance nothing.
        ultimo = Float.NaN;
    }

    /** Estado da tela numa linha, para o comando de debug. */
    public static String debug() {
        return "cartao=" + (cartao == null ? "-" : cartao.tipo + "@" + Math.round(cartao.visto) + "/" + Math.round(cartao.dur))
                + " fila=" + CARTOES.size()
                + " fala=" + (fala == null ? "-" : fala.falante + "@" + Math.round(fala.visto))
                + " falas=" + FALAS.size();
    }

    // ── driver ──────────────────────────────────────────────────────────────────────────────────

    /** {@link FightScreen#takingOver()} sem contar este painter. */
    private static boolean outraCenaToma() {
        checando = true;
        // The finally resets checando even if takingOver throws. Without it, active() would keep
        // answering false and this painter would stay hidden.
        try { return FightScreen.takingOver(); } finally { checando = false; }
    }

    /** O motor: um cartão por vez; as falas só tocam com a fila de cartões vazia. */
    private static void pintar(GuiGraphics g, float now, int sw, int sh) {
        // The first frame after start or limpar has no previous time, so it advances nothing.
        // ultimo is updated before the takeover check, so frames spent under another scene do not
        // pile up into one large step when painting resumes.
        float dt = Float.isNaN(ultimo) ? 0 : Mth.m_14036_(now - ultimo, 0, 3);
        ultimo = now;
        // outra cena no controle: nada anda, nem o relógio dos cartões
        if (outraCenaToma()) return;
        if (cartao == null) cartao = CARTOES.pollFirst();
        if (cartao != null) {
            // -1 means not yet shown. acao and querAcao ignore the card until this is set.
            if (cartao.visto < 0f) cartao.visto = 0f;
            boolean ok = switch (cartao.tipo) {
                case INICIO -> inicio(g, sw, sh, cartao);
                case CONCLUSAO -> conclusao(g, sw, sh, cartao);
                case FALHA -> falha(g, sw, sh, cartao);
            };
            // Time advances only when the card got a place on screen. A card with no room stays at
            // its current tick and retries every frame, so it never expires unseen.
            if (ok) cartao.visto += dt;
            // An expired card is replaced at once, but the next card is first painted on the
            // following frame.
            if (cartao.visto > cartao.dur) cartao = CARTOES.pollFirst();
        }
        // Dialogue plays only with no card on screen and none queued.
        if (cartao == null && CARTOES.isEmpty()) {
            // The wait is spent before a line is taken, and nothing is drawn while it runs.
            if (esperaFalas > 0) { esperaFalas -= dt; return; }
            if (fala == null) fala = FALAS.pollFirst();
            if (fala == null) return;
            if (fala.visto < 0f) fala.visto = 0f;
            // A line counts as linked only with the footer caption on and when the next queued
            // line belongs to the same quest.
            fala.temProxima = LegendaFala.ligada()
                    && !FALAS.isEmpty() && FALAS.peekFirst().info.questKey().equals(fala.info.questKey());
            if (legenda(g, sw, sh, fala)) fala.visto += dt;
            if (fala.visto > fala.dur) {
                boolean colada = fala.temProxima;
                fala = null;
                // Unlinked lines are 6 ticks apart; a linked pair plays back to back. The next
                // line is marked continua so it skips its entrance fade and slide.
                esperaFalas = colada ? 0 : 6;
                if (colada && !FALAS.isEmpty()) FALAS.peekFirst().continua = true;
            }
            return;
        }
        // há cartão: a espera das falas não cai abaixo de 4 ticks
        esperaFalas = Math.max(4, esperaFalas - dt);
        if (fala != null) {
            // a fala em curso volta para a frente da fila e recomeça do zero
            fala.cx = Integer.MIN_VALUE;
            fala.visto = -1f;
            FALAS.addFirst(fala);
            fala = null;
        }
    }

    /** Assenta o cartão num slot (reusa a âncora se já tiver uma); false = sem espaço. */
    private static boolean assentar(Cartao c, int w, int h, int sw, int topoDesejado) {
        // Once anchored, the card keeps its spot and always counts as placed. The placeExact
        // result is not checked here.
        if (c.cx != Integer.MIN_VALUE) {
            String tag = "missoes_cartao";
            ChampionsOverlayFrame.placeExact(tag, w, h, c.cx - w / 2, c.topo);
            return true;
        }
        OverlayPacking.Box b = ChampionsOverlayFrame.placeLate("missoes_cartao", w, h, (sw - w) / 2, topoDesejado);
        if (b == null) return false;
        // The anchor keeps the centre rather than the left edge. A card whose width changes after
        // placement, such as the button text switching after a press, stays centred on the same
        // spot.
        c.cx = b.x() + w / 2;
        c.topo = b.y();
        return true;
    }

    /** Ease-out cúbico. */
    private static float sai(float t) {
        // sai(0) = 0, sai(0.5) = 0.875, sai(1) = 1. It is fast at the start and settles at the
        // end.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    private static float alfa(Cartao c, float entrada, float saidaDe) {
        // Fades in over `entrada` ticks and out over the last `saidaDe`, and never goes below 0.
        // Example with entrada 4, saidaDe 9 and dur 80: visto 2 gives 0.5, visto 40 gives 1, and
        // visto 75.5 gives 0.5.
        return Math.min(Math.min(1f, c.visto / entrada), Math.max(0f, Math.min(1f, (c.dur - c.visto) / saidaDe)));
    }

    // ── a porta: o cartão de abertura ───────────────────────────────────────────────────────────

    private static Component t(String key, Object... args) { return FightScreen.text(key, args); }

    private static Component estilo(Component c) { return c.m_6881_().m_130948_(FightScreen.style()); }

    private static String caixa(Component c) { return c.getString().toUpperCase(Locale.ROOT); }

    private static boolean inicio(GuiGraphics g, int sw, int sh, Cartao c) {
        Font f = Minecraft.m_91087_().f_91062_;
        MissoesPerfis.Info info = c.info;
        int cor = info.cor();
        Component topo = Component.m_237113_(caixa(info.nomeSaga())
                + (info.arco() != null ? "  ·  " + caixa(info.nomeArco()) : "")
                + (info.ehParalela() ? "" : "  ·  " + caixa(t("missoes.ui.missao_n", info.indice() + 1, info.total())))).m_130948_(FightScreen.style());
        Component titulo = Component.m_237113_(caixa(info.titulo())).m_130948_(FightScreen.style());
        // o cartão compacto não leva a linha de momento
        Component momento = c.compacto ? Component.m_237119_() : estilo(info.momento());

        float esc = FightScreen.fit(titulo, 2f, sw - 70);
        // The width is at least 200 and includes 48 pixels of margin, capped at the screen width
        // minus 24.
        int w = Math.min(sw - 24, Math.max(200, Math.max(f.m_92852_(topo),
                Math.max(Math.round(f.m_92852_(titulo) * esc), f.m_92852_(momento))) + 48));
        // Example with esc 2 and a moment line: 18 + 16 + 10 + 14 = 58.
        int h = 18 + Math.round(8 * esc) + 10 + (momento.getString().isEmpty() ? 0 : 14);

        // Just below the top stack, but never above y = 10.
        int slot = Math.max(10, FightScreen.topStackBottom(sw) + 6);
        if (!assentar(c, w, h, sw, slot)) return false;

        if (!c.somTocado) {
            c.somTocado = true;
            som(MainSounds.CHAMPIONS_FALL_WHOOSH.get(), 0.32f, 1.15f);
        }

        float in = sai(Math.min(1f, c.visto / 6f));
        float a = alfa(c, 4f, 9f);
        // Nearly invisible frames skip drawing but still report the card as placed, so its time
        // keeps running out.
        if (a <= 0.02f) return true;

        int x0 = c.cx - w / 2, y0 = c.topo, cx = c.cx;
        // com a legenda de rodapé ligada, o cartão sobe um pouco ao sair
        if (LegendaFala.ligada()) y0 -= Math.round(8 * sai(Mth.m_14036_(1f - (c.dur - c.visto) / 9f, 0f, 1f)));
        // The plate opens from the centre. At in = 0 it is 35% of w, so 70 pixels for w = 200.
        int wv = Math.round(w * (0.35f + 0.65f * in)); // placa aberta a partir do meio
        int xv = cx - wv / 2;

        ChampionsMenuTheme.plate(g, xv, y0, wv, h, 7, ChampionsMenuTheme.alpha(ESCURO, 0.88f * a));
        // topo e rodapé na cor da saga
        g.m_280509_(xv + 8, y0, xv + wv - 8, y0 + 1, ChampionsMenuTheme.alpha(cor, 0.85f * a));
        g.m_280509_(xv + 8, y0 + h - 1, xv + wv - 8, y0 + h, ChampionsMenuTheme.alpha(cor, 0.45f * a));
        // duas barras curtas que se abrem a partir do centro
        int bar = Math.round((wv / 2f - 12) * in);
        g.m_280509_(cx - bar, y0 + 4, cx - bar + 18, y0 + 5, ChampionsMenuTheme.alpha(cor, a));
        g.m_280509_(cx + bar - 18, y0 + 4, cx + bar, y0 + 5, ChampionsMenuTheme.alpha(cor, a));

        // Text waits until the plate is 60% open. Its opacity then ramps from 0 to 1 as in goes
        // from 0.6 to 1.
        if (in < 0.6f) return true; // a placa abre primeiro, o texto entra depois
        float ta = a * Math.min(1f, (in - 0.6f) / 0.4f);
        FightScreen.label(g, topo, cx, y0 + 10, 1f, MUDO, -1, ta);
        // The title scale pulses from 1.22 down to 1 between ticks 4 and 10.
        FightScreen.title(g, titulo, cx, y0 + 20 + 4 * esc, esc, CinemaReduzido.reduzido() ? 1f
                : (1f + 0.22f * (1f - sai(Mth.m_14036_((c.visto - 4f) / 6f, 0f, 1f)))),
                cor, 0x0A0F16, ta, w - 24);
        if (!momento.getString().isEmpty()) FightScreen.label(g, momento, cx, y0 + h - 10, 1f, TEXTO, -1, ta * Mth.m_14036_((c.visto - 10f) / 8f, 0f, 1f));
        return true;
    }

    // ── a cerimônia: a missão concluída ─────────────────────────────────────────────────────────

    private record Linha(Component texto, BigInteger tp, int cor) {}

    private record Fecho(Component texto, Component nome, int largura) {}

    private static Fecho fecho(MissoesPerfis.Info info, Font font) {
        // No closing quote when it is turned off, when the speaker is empty, or when the text is
        // blank.
        if (!MissoesClienteConfig.fecho()) return null;
        String fala = info.falanteFecho();
        if (fala.isEmpty()) return null;
        String cru = info.fecho().getString();
        if (cru.isBlank()) return null;
        Component texto = Component.m_237113_("\"" + cru + "\"").m_130948_(FightScreen.style());
        // The narrator gets no name line under the quote.
        Component quem = "narrador".equals(fala) ? null
                : Component.m_237113_("— " + MissoesRetratos.nome(fala, info.corpoDe(fala)).getString()).m_130948_(FightScreen.style());
        return new Fecho(texto, quem, font.m_92852_(texto));
    }

    /** Quebra em palavras com largura máxima, no máximo 3 linhas. */
    private static List<FormattedCharSequence> quebrar(Font font, Component texto, int largura) {
        // The wrap width is never below 60 pixels.
        List<FormattedCharSequence> linhas = font.m_92923_(texto, Math.max(60, largura));
        // Lines past the third are dropped. The returned list is a view of the wrapped list.
        return linhas.size() > 3 ? linhas.subList(0, 3) : linhas;
    }

    private static List<Linha> recompensas(MissoesPerfis.Info info, PlayerQuestData pqd) {
        List<Linha> out = new ArrayList<>();
        List<QuestReward> rs = info.quest().getRewards();
        for (int i = 0; i < rs.size(); i++) {
            QuestReward r = rs.get(i);
            // Without quest data, every reward is listed with multiplier 1. With it, rewards
            // locked for the player's difficulty are left out.
            if (pqd != null && !r.isUnlockedFor(pqd.getDifficulty())) continue;
            double mult = pqd == null ? 1 : pqd.rewardMultiplierFor(r, info.questKey());
            if (r instanceof TPSReward tp) {
                BigInteger v = tp.scaledAmount(mult);
                // A TP reward of zero or less gets no line.
                if (v.signum() > 0) out.add(new Linha(null, v, OURO));
            } else {
                Component d = r.getDescription(mult);
                if (d != null && !d.getString().isBlank()) {
                    out.add(new Linha(estilo(ChampionsMenuTheme.clean(d)), null, TEXTO));
                }
            }
            // At most 4 reward lines are shown.
            if (out.size() >= 4) break; // cerimônia, não fatura
        }
        return out;
    }

    private static boolean temResgate(MissoesPerfis.Info info, PlayerQuestData pqd) {
        if (pqd == null) return false;
        List<QuestReward> rs = info.quest().getRewards();
        for (int i = 0; i < rs.size(); i++) {
            // The index i is the reward's position in the full list. It is the same index
            // isRewardClaimed is asked about, so this loop must not skip entries.
            if (rs.get(i).isUnlockedFor(pqd.getDifficulty()) && !pqd.isRewardClaimed(info.questKey(), i)) return true;
        }
        return false;
    }

    private static PlayerQuestData pqd() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return null;
        return StatsProvider.get(StatsCapability.INSTANCE, player).resolve()
                .map(StatsData::getPlayerQuestData).orElse(null);
    }

    private static boolean conclusao(GuiGraphics g, int sw, int sh, Cartao c) {
        Font f = Minecraft.m_91087_().f_91062_;
        MissoesPerfis.Info info = c.info;
        int cor = info.cor();
        PlayerQuestData pqd = pqd();
        List<Linha> rec = recompensas(info, pqd);

        // linhas de aviso: resgate pendente, meta pronta e Códice novo
        List<Component> resgate = new ArrayList<>();
        if (temResgate(info, pqd)) {
            resgate.add(info.quest().getClaimMode() == Quest.ClaimMode.NPC_ONLY
                    ? t("missoes.ui.resgate_npc") : t("missoes.ui.resgate_aba"));
        }
        // a linha da meta é decidida uma única vez, a partir de 20 ticks na tela
        if (c.metaLinha == null && c.visto >= 20f) {
            c.metaLinha = !info.ehParalela() && info.saga() != null
                    && MissoesMetasPonte.metaPronta(info.saga().getId(), info.n())
                    && !MissoesMetasPonte.avisoDeMetaAtivo();
        }
        if (Boolean.TRUE.equals(c.metaLinha)) resgate.add(t("missoes.ui.meta"));
        boolean upgrade = !info.ehParalela() && !info.codice().getString().isEmpty();
        if (upgrade) resgate.add(t("missoes.ui.codice_novo", FightScreen.key(MissoesTeclas.ACAO)));

        Component tituloGrande = t("missoes.ui.concluida");
        Component tituloMissao = estilo(info.titulo());
        Fecho fecho = fecho(info, f);

        int wTexto = f.m_92852_(t("missoes.ui.recompensas"));
        // TP and reward lines reserve 10 extra pixels.
        for (Linha l : rec) wTexto = Math.max(wTexto, l.tp() != null ? f.m_92852_(tpTexto(l.tp())) + 10 : f.m_92852_(l.texto()) + 10);
        for (Component r : resgate) wTexto = Math.max(wTexto, f.m_92852_(r));
        // o fecho alarga o cartão só até o teto; acima disso, quebra em linhas
        if (fecho != null) wTexto = Math.max(wTexto, Math.min(FECHO_LARGURA, fecho.largura()));
        // The width is at least 220 and includes 36 pixels of margin, capped at the screen width
        // minus 24.
        int w = Math.min(sw - 24, Math.max(220, Math.max(wTexto, f.m_92852_(tituloMissao)) + 36));

        // Wrap width is the card width minus 28. With the 300-pixel width cap on the quote, longer
        // quotes wrap.
        List<FormattedCharSequence> linhasFecho = fecho == null ? List.of() : quebrar(f, fecho.texto(), w - 28);
        // o título grande ocupa o topo, com folga para o pulso de escala
        final int TITULO_TOPO = 30;
        // Example with no closing quote, 2 reward lines and 1 warning: 30 + 14 + (14 + 22) + (6 +
        // 11) + 8 = 105.
        int h = TITULO_TOPO + 14
                + (linhasFecho.isEmpty() ? 0 : 4 + linhasFecho.size() * 10 + (fecho.nome() == null ? 0 : 10))
                + (rec.isEmpty() ? 0 : 14 + rec.size() * 11)
                + (resgate.isEmpty() ? 0 : 6 + resgate.size() * 11)
                + 8;

        // At least 18% of the screen height down. On a 240-pixel screen that is 43, unless the top
        // stack ends lower.
        int slot = Math.max(FightScreen.topStackBottom(sw) + 8, Math.round(sh * 0.18f));
        if (!assentar(c, w, h, sw, slot)) return false;

        if (!c.somTocado) {
            c.somTocado = true;
            som(MainSounds.CHAMPIONS_GROUND_IMPACT.get(), 0.45f, 1.25f);
        }

        float a = alfa(c, 3f, 12f);
        if (a <= 0.02f) return true;
        int x0 = c.cx - w / 2, y0 = c.topo, cx = c.cx;

        // placa: entra sem encolher (a grandeza é do título, não do retângulo)
        ChampionsMenuTheme.plate(g, x0, y0 + 10, w, h - 10, 7, ChampionsMenuTheme.alpha(ESCURO, 0.86f * a));
        g.m_280509_(x0 + 8, y0 + h - 1, x0 + w - 8, y0 + h, ChampionsMenuTheme.alpha(cor, 0.6f * a));

        // o título entra grande e encolhe até o tamanho, com um anel dourado se abrindo
        boolean reduzido = CinemaReduzido.reduzido();
        // Starts at 1.7 times size and shrinks to 1 over the first 4 ticks.
        float tq = reduzido ? 1f : (1f + 0.7f * (1f - sai(Mth.m_14036_(c.visto / 4f, 0f, 1f))));
        float esc = FightScreen.fit(tituloGrande, 2.2f, w - 20);
        float tituloY = y0 + 18;
        // During the first 12 ticks the ring grows from radius 18 to 88 while its thickness and
        // opacity fall to zero.
        if (!reduzido && c.visto < 12f) {
            float pt = c.visto / 12f;
            FightScreen.ring(g, cx, tituloY, 18 + 70 * sai(pt), 2.5f * (1f - pt), FightScreen.argb(0.55f * (1f - pt) * a, OURO));
        }
        // The title is drawn at the origin after translating, so rotation and scale pivot on its
        // centre. Push and pop must stay paired.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, tituloY, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_(-0.06f));
        g.m_280168_().m_85841_(tq, tq, 1);
        FightScreen.title(g, tituloGrande, 0, 0, esc, 1f, OURO, 0x0A0F16, a, w - 20);
        g.m_280168_().m_85849_();

        int ty = y0 + TITULO_TOPO + 6;
        FightScreen.label(g, tituloMissao, cx, ty, 1f, TEXTO, -1, a);
        ty += 14;

        if (!linhasFecho.isEmpty()) {
            // o fecho entra depois do título, entre 12 e 22 ticks
            float la = a * Mth.m_14036_((c.visto - 12f) / 10f, 0f, 1f);
            ty += 2;
            for (FormattedCharSequence l : linhasFecho) {
                if (la > 0.02f) g.m_280649_(f, l, cx - f.m_92724_(l) / 2, ty - 4, FadeAlpha.text(0xC8D2DA, la), false);
                ty += 10;
            }
            if (fecho.nome() != null) {
                if (la > 0.02f) FightScreen.label(g, fecho.nome(), cx, ty + 1, 0.8f, cor, -1, la);
                ty += 10;
            }
            ty += 2;
        }

        if (!rec.isEmpty()) {
            FightScreen.label(g, t("missoes.ui.recompensas"), cx, ty, 0.8f, MUDO, -1, a);
            ty += 12;
            // o TP conta de zero até o total entre 10 e 36 ticks
            float cresce = sai(Mth.m_14036_((c.visto - 10f) / 26f, 0f, 1f));
            for (Linha l : rec) {
                // Reduced mode shows the final TP value at once instead of counting up.
                Component txt = l.tp() != null ? tpTexto(reduzido ? l.tp() : parte(l.tp(), cresce)) : l.texto();
                FightScreen.label(g, txt, cx, ty, 1f, l.cor(), -1, a);
                ty += 11;
            }
        }

        if (!resgate.isEmpty()) {
            ty += 4;
            for (int i = 0; i < resgate.size(); i++) {
                // When upgrade is true, the Códice line is the last one added, so the last warning
                // is drawn muted. Adding lines after it would recolour the wrong one.
                int cChave = upgrade && i == resgate.size() - 1 ? MUDO : OURO;
                // Warning lines fade in between 30 and 40 ticks.
                FightScreen.label(g, resgate.get(i), cx, ty, 0.9f, cChave, -1, a * Mth.m_14036_((c.visto - 30f) / 10f, 0f, 1f));
                ty += 11;
            }
        }
        return true;
    }

    private static Component tpTexto(BigInteger tp) {
        return t("missoes.ui.tp", ChampionsNumberFormatApi.numFormat(tp));
    }

    /** A fração {@code v} (0→1) do total, arredondada para baixo. */
    private static BigInteger parte(BigInteger total, float v) {
        // Example: total 1000 with v 0.25 gives 250. A negative v gives 0, and v at 1 or above
        // returns the total unchanged.
        if (v >= 1f) return total;
        return new BigDecimal(total).multiply(BigDecimal.valueOf(Math.max(0f, v)))
                .setScale(0, RoundingMode.DOWN).toBigInteger();
    }

    // ── o protocolo da falha: a missão escapou ──────────────────────────────────────────────────

    private static boolean falha(GuiGraphics g, int sw, int sh, Cartao c) {
        Font f = Minecraft.m_91087_().f_91062_;
        MissoesPerfis.Info info = c.info;

        Component grande = t("missoes.ui.falhou");
        Component missao = estilo(info.titulo());
        // o motivo da falha, pelo código recebido
        Component motivo = switch (c.motivo) {
            case 0 -> t("missoes.ui.motivo.morte");
            case 1 -> t("missoes.ui.motivo.grupo");
            case 2 -> t("missoes.ui.motivo.admin");
            case 3 -> t("missoes.ui.motivo.script");
            default -> t("missoes.ui.motivo.geral");
        };
        Component dica = t(c.motivo == 2 ? "missoes.ui.dica.admin" : "missoes.ui.dica.voltar");
        Component tecladoAcao = FightScreen.key(MissoesTeclas.ACAO);
        Component botao = t(c.acionado ? "missoes.ui.tentando" : "missoes.ui.tentar");

        int wBotao = f.m_92852_(tecladoAcao) + 10 + f.m_92852_(botao) + 20;
        int w = Math.min(sw - 24, Math.max(220, Math.max(Math.max(f.m_92852_(motivo), f.m_92852_(dica)),
                Math.max(f.m_92852_(missao), wBotao)) + 36));
        // Fixed height. The layout below fills 36 + 14 + 12 + 16 + 16 pixels.
        int h = 102;

        int slot = Math.max(FightScreen.topStackBottom(sw) + 8, Math.round(sh * 0.18f));
        if (!assentar(c, w, h, sw, slot)) return false;

        if (!c.somTocado) {
            c.somTocado = true;
            som(MainSounds.CHAMPIONS_EXPLOSION_POP.get(), 0.35f, 0.7f);
        }

        float a = alfa(c, 3f, 12f);
        if (a <= 0.02f) return true;
        int x0 = c.cx - w / 2, y0 = c.topo, cx = c.cx;

        ChampionsMenuTheme.plate(g, x0, y0 + 10, w, h - 10, 7, ChampionsMenuTheme.alpha(ESCURO, 0.88f * a));
        g.m_280509_(x0 + 8, y0 + h - 1, x0 + w - 8, y0 + h, ChampionsMenuTheme.alpha(VERMELHO, 0.6f * a));

        // o título entra grande e encolhe até o tamanho, levemente girado
        float ta = alfa(c, 3f, 12f);
        float tq = CinemaReduzido.reduzido() ? 1f : (1f + 0.5f * (1f - sai(Mth.m_14036_(c.visto / 4f, 0f, 1f))));
        float esc = FightScreen.fit(grande, 2.2f, w - 20);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y0 + 18, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_(0.05f));
        g.m_280168_().m_85841_(tq, tq, 1);
        FightScreen.title(g, grande, 0, 0, esc, 1f, VERMELHO, 0x0A0F16, ta, w - 20);
        g.m_280168_().m_85849_();

        int ty = y0 + 36;
        FightScreen.label(g, missao, cx, ty, 1f, TEXTO, -1, a);
        ty += 14;
        FightScreen.label(g, motivo, cx, ty, 1f, VERMELHO, -1, a);
        ty += 12;
        FightScreen.label(g, dica, cx, ty, 0.9f, MUDO, -1, a);
        ty += 16;

        // o botão de tentar de novo, com a tecla de ação ao lado
        int botaoX = cx - wBotao / 2;
        float pulso = 0.5f + 0.5f * Mth.m_14031_(c.visto * 0.25f);
        FightScreen.choice(g, botaoX, ty - 2, wBotao, 16, !c.acionado, a, pulso, info.cor());
        int kw = f.m_92852_(tecladoAcao) + 10;
        ChampionsMenuTheme.plate(g, botaoX + 6, ty + 1, kw, 10, 2, ChampionsMenuTheme.alpha(0x2B4253, a));
        FightScreen.label(g, tecladoAcao, botaoX + 6 + kw / 2f, ty + 6, 0.8f, TEXTO, -1, a);
        g.m_280614_(f, botao, botaoX + 12 + kw, ty + 2, FadeAlpha.text(TEXTO, a), false);
        return true;
    }

    // ── a legenda: o cartão que lê a conversa ──────────────────────────────────────────────────

    private static boolean legenda(GuiGraphics g, int sw, int sh, Fala fala) {
        // com a legenda de rodapé ligada, ela desenha no lugar desta
        if (LegendaFala.ligada()) return legendaRodape(g, sw, sh, fala);

        Font f = Minecraft.m_91087_().f_91062_;
        float t = fala.visto;
        // Fades in over 4 ticks and out over the last 8.
        float a = Math.min(1f, t / 4f) * Math.min(1f, Math.max(0f, (fala.dur - t) / 8f));
        if (a <= 0.02f) return true;
        int cor = fala.info.cor();
        String cru = fala.texto.getString();
        // máquina de escrever: ~1.45 caracteres por tick
        int visiveis = fala.completa ? cru.length()
                : Mth.m_14045_(Math.round(t * 1.45f + 2f), 0, cru.length());
        // Once every character is visible, the next press skips the line instead of completing it.
        if (visiveis >= cru.length()) fala.completa = true;
        MissoesRetratos.corpo(fala.corpo);
        MutableComponent nome = MissoesRetratos.nome(fala.falante, fala.corpo).m_6881_().m_130948_(FightScreen.style());
        int corpoW = 34, pad = 8;
        if (fala.cx == Integer.MIN_VALUE) {
            // tenta larguras decrescentes, no centro e depois encostada à direita
            int larIdeal = Math.min(380, sw - 40);
            boolean achou = false;
            // Widths are tried from widest to 250, each first centred and then against the right
            // edge. The first spot that fits is kept.
            for (int cand : new int[]{larIdeal, Math.min(larIdeal, 300), Math.min(larIdeal, 250)}) {
                int altura = altura(f, cru, cand, corpoW, pad);
                // The box's bottom sits 66 pixels above the screen bottom.
                int baseY = sh - 66 - altura;
                for (int baseX : new int[]{(sw - cand) / 2, sw - cand - 10}) {
                    OverlayPacking.Box b = ChampionsOverlayFrame.placeExact("missoes_fala", cand, altura, baseX, baseY);
                    if (b != null) {
                        fala.largura = cand;
                        fala.cx = b.x() + cand / 2;
                        fala.topo = b.y();
                        achou = true;
                        break;
                    }
                }
                if (achou) break;
            }
            if (!achou) {
                // sem lugar exato: pede um lugar tardio na largura ideal
                int altura = altura(f, cru, larIdeal, corpoW, pad);
                OverlayPacking.Box b = ChampionsOverlayFrame.placeLate("missoes_fala", larIdeal, altura,
                        (sw - larIdeal) / 2, sh - 66 - altura);
                // With no room at all, false keeps the line's time from advancing, so it waits.
                if (b == null) return false;
                fala.largura = larIdeal;
                fala.cx = b.x() + larIdeal / 2;
                fala.topo = b.y();
            }
        } else {
            ChampionsOverlayFrame.placeExact("missoes_fala", fala.largura,
                    altura(f, cru, fala.largura, corpoW, pad), fala.cx - fala.largura / 2, fala.topo);
        }
        int larg = fala.largura;
        // Example: width 300 leaves 300 - 34 - 24 = 242 pixels for the text.
        int wCorpo = larg - corpoW - pad * 3;
        MutableComponent cheio = Component.m_237113_(cru).m_130948_(FightScreen.style());
        f.m_92923_(cheio, wCorpo);
        List<FormattedCharSequence> ls = f.m_92923_(Component.m_237113_(cru.substring(0, visiveis)).m_130948_(FightScreen.style()), wCorpo);
        int h = altura(f, cru, larg, corpoW, pad);
        int x = fala.cx - larg / 2;
        // Slides up 8 pixels over the first 6 ticks.
        int y = fala.topo + Math.round((1f - sai(Math.min(1f, t / 6f))) * 8); // entra escorregando de baixo
        ChampionsMenuTheme.plate(g, x, y, larg, h, 7, ChampionsMenuTheme.alpha(ESCURO, 0.84f * a));
        // faixa na cor da saga na borda esquerda
        ChampionsMenuTheme.plate(g, x, y, 3, h, 0, ChampionsMenuTheme.alpha(cor, a));
        MissoesRetratos.retrato(g, f, "narrador".equals(fala.falante) ? "narrador" : fala.corpo, nome,
                x + pad, y + (h - corpoW) / 2, corpoW, cor, a, 200f);
        int tx = x + pad + corpoW + pad;
        // o narrador não tem nome escrito
        if (!"narrador".equals(fala.falante)) g.m_280614_(f, nome, tx, y + 6, FadeAlpha.text(cor, a), false);
        int ty2 = y + ("narrador".equals(fala.falante) ? 9 : 18);
        int cTexto = "narrador".equals(fala.falante) ? 0xC8D2DA : TEXTO;
        for (FormattedCharSequence l : ls) {
            g.m_280649_(f, l, tx, ty2, FadeAlpha.text(cTexto, a), false);
            ty2 += 10;
        }
        Component hint = t("missoes.ui.pular", FightScreen.key(MissoesTeclas.ACAO));
        g.m_280614_(f, hint, x + larg - 8 - f.m_92852_(hint), y + h - 10, FadeAlpha.text(MUDO, 0.7f * a), false);
        return true;
    }

    /** A legenda de rodapé: lugar, tempo das letras e desenho ficam com {@link LegendaFala}. */
    private static boolean legendaRodape(GuiGraphics g, int sw, int sh, Fala fala) {
        Font f = Minecraft.m_91087_().f_91062_;
        float t = fala.visto;
        String cru = fala.texto.getString();
        int visiveis = LegendaFala.letras(cru, t, fala.completa);
        if (visiveis >= cru.length()) fala.completa = true;
        // continuação não tem fade de entrada; com próxima fala colada, não tem fade de saída
        float a = (fala.continua ? 1f : Math.min(1f, t / 4f))
                * (fala.temProxima ? 1f : Math.min(1f, Math.max(0f, (fala.dur - t) / 8f)));
        // o texto tem fade próprio, mais curto
        float aTexto = Math.min(1f, t / 3f)
                * Math.min(1f, Math.max(0f, (fala.dur - t) / (fala.temProxima ? 3f : 8f)));
        if (a <= 0.02f) return true;
        boolean narrador = "narrador".equals(fala.falante);
        LivingEntity entity = narrador ? null : MissoesRetratos.corpo(fala.corpo);
        if (entity != null) entity.f_19797_ = (int) FightClock.now(); // anima o retrato no relógio da luta
        Component nome = narrador ? Component.m_237119_()
                : MissoesRetratos.nome(fala.falante, fala.corpo).m_6881_().m_130948_(FightScreen.style());
        int[] lugar = LegendaFala.lugar(f, sw, sh, cru);
        // A failure here is swallowed and the caption is drawn anyway.
        try { ChampionsOverlayFrame.placeExact("missoes_fala", lugar[2], lugar[3], lugar[0], lugar[1]); }
        catch (RuntimeException fora) { /* a reserva do espaço é opcional */ }
        // entra escorregando de baixo, exceto na continuação; o retrato oscila de leve
        float deslocY = fala.continua ? 0f : (1f - sai(Math.min(1f, t / 6f))) * 8f;
        // The portrait width swings around 200 by up to 9.
        float largRetrato = 200f + 9f * Mth.m_14031_(t * 0.06f);
        int cor = fala.info.cor();
        LegendaFala.desenhar(g, sw, sh, lugar, new LegendaFala.Fala(nome, cor, cru, t, fala.completa, a, aTexto,
                (gg, x, y, lado, aa) -> MissoesRetratos.retrato(gg, f,
                        narrador ? "narrador" : fala.corpo, nome, x, y, lado, cor, aa, largRetrato),
                fala.indice, fala.total,
                t("missoes.ui.pular", FightScreen.key(MissoesTeclas.ACAO)),
                deslocY));
        return true;
    }

    private static int altura(Font f, String cru, int larg, int corpoW, int pad) {
        int wCorpo = larg - corpoW - pad * 3;
        // The height is at least 34 + 16 - 2 = 48. Three wrapped lines give 18 + 30 + 8 = 56, so
        // the larger value is used.
        return Math.max(corpoW + pad * 2 - 2, 18 + f.m_92923_(Component.m_237113_(cru).m_130948_(FightScreen.style()), wCorpo).size() * 10 + pad);
    }

    // ── som ─────────────────────────────────────────────────────────────────────────────────────

    static void som(SoundEvent evento, float vol, float pitch) {
        try {
            // A null event plays nothing.
            if (evento != null) {
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(evento, pitch, vol));
            }
        } catch (RuntimeException pqp) { /* falha de áudio não interrompe a tela */ }
    }

    static final class CinemaReduzido {
        static boolean reduzido() { return MissoesClienteConfig.reduzido(); }
    }

    /** Som do próprio mod (assets/dragonminez/sounds), em RECORDS, sem atenuação e relativo ao ouvinte. */
    static void somProprio(String arquivo, float vol, float pitch) {
        try {
            Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(
                    new ResourceLocation("dragonminez", arquivo),
                    SoundSource.RECORDS, vol, pitch,
                    RandomSource.m_216327_(), false, 0,
                    SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        } catch (RuntimeException pqp) { /* falha de áudio não interrompe a tela */ }
    }
}
