package com.dragonminez.champions.desafios.visual.hud;

import com.dragonminez.champions.desafios.visual.fx.DsOrcamento;
import com.dragonminez.champions.fight.client.FightScreen;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Fila do anunciador. Cartões no topo central: entrada com escala e deslize
 * curto, permanência e saída em fade; cartões baixos respeitam um intervalo
 * mínimo entre si e a prioridade 3 corta o cartão atual. Palavras curtas
 * contextuais usam a mesma linguagem visual menor, com limite de taxa, e não
 * entram na fila dos cartões.
 */
@OnlyIn(Dist.CLIENT)
public final class DsAnunciadorCliente {

    private DsAnunciadorCliente() {
    }

    record Cartao(Component manchete, Component sub, int prioridade, int cor) {
    }

    /** Tempos em segundos. */
    static final float ENTRA = 0.18f;
    static final float FICA = 2.2f;
    static final float SAI = 0.3f;
    static final float INTERVALO = 6.0f;
    // Palavras curtas usam a mesma sequência visual, porém em escala menor.
    static final float PALAVRA = 0.9f;
    static final float PALAVRA_INTERVALO = 2.0f;

    private static Cartao atual;
    private static long atualDesde;     // entrada
    /**
     * These start 100 s below nanoTime zero, so with a non-negative clock the first low card and
     * first word are not held by their intervals.
     */
    private static long ultimoBaixo = -100_000_000_000L;
    private static long ultimaPalavra = -100_000_000_000L;
    private static boolean cortando;
    private static long corteDesde;
    private static final ArrayDeque<Cartao> FILA = new ArrayDeque<>();
    private static final Map<String, Integer> VARIANTE = new HashMap<>();
    private static Component palavra;
    private static int palavraCor;
    private static long palavraDesde = -100_000_000_000L;

    public static void limpar() {
        atual = null;
        cortando = false;
        FILA.clear();
        palavra = null;
    }

    /**
     * Returns the seconds elapsed since a System.nanoTime() stamp.
     */
    private static float s(long desde) {
        return (System.nanoTime() - desde) / 1e9f;
    }

    /** Variante rotativa: sem sufixo {@code .v2}/{@code .v3} traduzido, não rotaciona. */
    public static String variante(String chave) {
        // .v3 is only checked when .v2 exists. The counter starts at 1, so with three variants
        // successive calls return .v2, .v3, the base key, .v2, and so on.
        int n;
        if (!I18n.m_118936_(chave + ".v2")) {
            n = 1;
        } else {
            n = I18n.m_118936_(chave + ".v3") ? 3 : 2;
        }
        if (n == 1) {
            return chave;
        }
        int k = VARIANTE.merge(chave, 1, Integer::sum) % n;
        return k == 0 ? chave : chave + ".v" + (k + 1);
    }

    /**
     * Enfileira um cartão. Prioridade 3 interrompe: corte seco e assume o topo.
     * Com mais de 2 na fila, descarta cartões baixos (o de menor prioridade,
     * o mais antigo em empate).
     */
    public static void cartao(Component manchete, Component sub, int prioridade, int cor) {
        Cartao c = new Cartao(manchete, sub, Math.max(1, Math.min(3, prioridade)), cor);
        if (c.prioridade() >= 3) {
            // The cut timer starts only when a card is showing and no cut is already running.
            // addFirst puts the newest priority-3 card ahead of everything else.
            if (atual != null && !cortando) {
                cortando = true;
                corteDesde = System.nanoTime();
            }
            FILA.addFirst(c);
            return;
        }
        FILA.addLast(c);
        // Each pass drops the first card of lowest priority found from the head. The loop stops
        // when only priority-3 cards remain, so those can push the queue past 2.
        while (FILA.size() > 2) {
            Cartao baixo = null;
            for (Cartao x : FILA) {
                if (x.prioridade() < 3 && (baixo == null || x.prioridade() < baixo.prioridade())) {
                    baixo = x;
                }
            }
            if (baixo == null) {
                break;
            }
            FILA.remove(baixo);
            DsOrcamento.descartou(DsOrcamento.Item.CARTAO);
        }
    }

    /** Palavra curta com limite de taxa; devolve {@code false} se foi descartada. */
    public static boolean palavra(Component c, int cor) {
        long t = System.nanoTime();
        // A rejected word does not move ultimaPalavra, so the 2 s window counts only from the last
        // accepted word.
        if (t - ultimaPalavra < (long) (PALAVRA_INTERVALO * 1e9)) {
            DsOrcamento.descartou(DsOrcamento.Item.PALAVRA);
            return false;
        }
        ultimaPalavra = t;
        palavra = c;
        palavraCor = cor;
        palavraDesde = t;
        DsOrcamento.contou(DsOrcamento.Item.PALAVRA);
        return true;
    }

    private static void avancar() {
        long t = System.nanoTime();
        if (atual != null) {
            float u = s(atualDesde);
            // A cut ends after 0.15 s; a normal card ends after ENTRA + FICA + SAI = 2.68 s.
            boolean acabou = cortando ? s(corteDesde) > 0.15f
                    : u > ENTRA + FICA + SAI;
            if (acabou) {
                atual = null;
                cortando = false;
            }
        }
        if (atual == null && !FILA.isEmpty()) {
            Cartao prox = FILA.peekFirst();
            // Priority-3 cards always sit at the head, so this wait only holds back low cards. The
            // interval counts 6 s between the starts of low cards.
            if (prox.prioridade() < 3
                    && t - ultimoBaixo < (long) (INTERVALO * 1e9)) {
                return; // respeita o cooldown dos cartões baixos
            }
            FILA.removeFirst();
            atual = prox;
            atualDesde = t;
            if (prox.prioridade() < 3) {
                ultimoBaixo = t;
            }
            DsOrcamento.contou(DsOrcamento.Item.CARTAO);
        }
    }

    public static void desenhar(GuiGraphics g, int w, int y) {
        avancar();
        if (atual != null) {
            float u = s(atualDesde);
            float a = u < ENTRA ? DsPecas.sai(u / ENTRA)
                    : u < ENTRA + FICA ? 1f
                    : 1f - DsPecas.suave((u - ENTRA - FICA) / SAI);
            if (cortando) {
                a *= 1f - Math.min(1f, s(corteDesde) / 0.15f);
            }
            // The card slides from -6 px to its final position during the entry.
            float desliza = (1f - (u < ENTRA ? DsPecas.sai(u / ENTRA) : 1f)) * -6f;
            Font font = DsPecas.fonte();
            // A manchete é desenhada em escala 1.5x.
            int mw = Math.round(font.m_92852_(atual.manchete()) * 1.5f);
            int sw = atual.sub() == null ? 0 : font.m_92852_(atual.sub());
            // Width is the widest text plus 44 px, but at least 150 and at most w - 40. Example: a
            // manchete 100 px wide is drawn at 150 px, so the card is 194 px.
            int cw = Math.min(w - 40, Math.max(150, Math.max(mw, sw) + 44));
            int ch = atual.sub() == null ? 24 : 34;
            int x = (w - cw) / 2;
            int yy = Math.round(y + desliza);
            DsPecas.placa(g, x, yy, cw, ch, 5, atual.cor(), a);
            // Traço que corre pela base do cartão durante a entrada.
            float corre = Math.min(1f, u / 0.5f);
            int rx = x + 6 + Math.round((cw - 12) * corre);
            if (corre < 1f) {
                g.m_280509_(Math.max(x + 6, rx - 18), yy + ch - 2, rx, yy + ch - 1,
                        DsPecas.a(atual.cor(), 0.8f * a));
            }
            FightScreen.title(g, atual.manchete(), w / 2f, yy + 10.5f, 1.5f,
                    1f + 0.12f * (1f - Math.min(1f, u / ENTRA)), atual.cor() & 0xFFFFFF,
                    0x0A0F16, a, cw - 16);
            if (atual.sub() != null) {
                DsPecas.textoCentro(g, DsPecas.caber(atual.sub(), cw - 16), w / 2,
                        yy + 21, 0xFF8C9DAC, a);
            }
        }
    }

    public static void desenharPalavra(GuiGraphics g, float cx, float cy) {
        if (palavra == null) {
            return;
        }
        float u = s(palavraDesde);
        if (u > PALAVRA) {
            palavra = null;
            return;
        }
        // The word fades in over 0.08 s and starts fading out at 0.6 s. It is cleared once it
        // passes PALAVRA = 0.9 s.
        float a = u < 0.08f ? u / 0.08f : 1f - DsPecas.suave((u - 0.6f) / 0.3f);
        // Menor que a manchete do anúncio, mas com a mesma presença de assentamento.
        float soco = 1.25f - 0.25f * DsPecas.sai(u / 0.18f);
        FightScreen.label(g, palavra, cx, cy - 4f * DsPecas.sai(u / 0.3f), 1.1f * soco,
                palavraCor & 0xFFFFFF, 0x0A0F16, a);
    }
}
