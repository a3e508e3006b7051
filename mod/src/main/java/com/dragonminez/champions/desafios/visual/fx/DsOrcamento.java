package com.dragonminez.champions.desafios.visual.fx;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O orçamento visual dos Desafios (cliente): conta o que cada sistema mostrou, o que descartou e
 * quantos itens estão vivos, e decide se um clarão ou as linhas de impacto de uma cena ainda cabem.
 *
 * <p>Clarões e impactos seguem a regra dos três flashes por segundo: no máximo
 * {@link #FLASHES_POR_SEGUNDO} começam em qualquer janela de um segundo. Um clarão também cabe no
 * teto de {@link #CLARAO_POR_CENA} segundos de clarão somados por cena ({@link #novaCena()} zera).
 * O medidor ({@code /dsvorcamento}) mostra as contagens no canto da tela.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DsOrcamento {

    private DsOrcamento() {}

    /** O que o orçamento conta. */
    public enum Item { CARTAO, PALAVRA, AVISO, PORTAL, MARCADOR, STINGER, TROCA_MUSICA }

    /** Máximo de clarões/impactos começados em um segundo. */
    static final int FLASHES_POR_SEGUNDO = 3;
    /** Segundos de clarão somados que uma cena pode gastar. */
    static final float CLARAO_POR_CENA = 3.0f;

    private static final long SEGUNDO = 1_000_000_000L;

    private static final Map<Item, int[]> CONTOU = new EnumMap<>(Item.class);
    private static final Map<Item, int[]> DESCARTOU = new EnumMap<>(Item.class);
    private static final Map<Item, int[]> VIVOS = new EnumMap<>(Item.class);
    private static final ArrayDeque<Long> FLASHES = new ArrayDeque<>();
    private static float claraoNaCena;
    private static int claroesRecusados;
    private static int impactosRecusados;
    private static boolean medidor;

    static {
        for (Item i : Item.values()) {
            CONTOU.put(i, new int[1]);
            DESCARTOU.put(i, new int[1]);
            VIVOS.put(i, new int[1]);
        }
    }

    /** Um item mostrado. */
    public static synchronized void contou(Item item) {
        CONTOU.get(item)[0]++;
    }

    /** Um item descartado (fila cheia, limite de taxa, longe demais). */
    public static synchronized void descartou(Item item) {
        DESCARTOU.get(item)[0]++;
    }

    /** Quantos itens deste tipo estão vivos agora. */
    public static synchronized void vivos(Item item, int n) {
        VIVOS.get(item)[0] = Math.max(0, n);
    }

    /** Uma cena nova: o teto de clarão volta inteiro. */
    public static synchronized void novaCena() {
        claraoNaCena = 0f;
    }

    /** Um clarão de {@code segundos} cabe agora? Se couber, já fica gasto. */
    public static synchronized boolean podeClarao(float segundos) {
        float dur = Math.max(0f, segundos);
        if (claraoNaCena + dur > CLARAO_POR_CENA || !flashLivre()) {
            claroesRecusados++;
            return false;
        }
        claraoNaCena += dur;
        FLASHES.addLast(System.nanoTime());
        return true;
    }

    /** As linhas de impacto cabem agora? Se couberem, contam como um flash. */
    public static synchronized boolean podeImpacto() {
        if (!flashLivre()) {
            impactosRecusados++;
            return false;
        }
        FLASHES.addLast(System.nanoTime());
        return true;
    }

    private static boolean flashLivre() {
        long agora = System.nanoTime();
        while (!FLASHES.isEmpty() && agora - FLASHES.peekFirst() >= SEGUNDO) FLASHES.removeFirst();
        return FLASHES.size() < FLASHES_POR_SEGUNDO;
    }

    /** Fim da corrida: zera contagens, vivos e o teto da cena. */
    public static synchronized void fimDaCorrida() {
        for (Item i : Item.values()) {
            CONTOU.get(i)[0] = 0;
            DESCARTOU.get(i)[0] = 0;
            VIVOS.get(i)[0] = 0;
        }
        FLASHES.clear();
        claraoNaCena = 0f;
        claroesRecusados = 0;
        impactosRecusados = 0;
    }

    /** Liga ou desliga o medidor local; devolve o estado novo. */
    public static synchronized boolean alternar() {
        medidor = !medidor;
        return medidor;
    }

    @SubscribeEvent
    public static void desenharMedidor(RenderGuiEvent.Post ev) {
        if (!medidor) return;
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = ev.getGuiGraphics();
        if (g == null || mc.f_91062_ == null) return;
        int y = 4;
        synchronized (DsOrcamento.class) {
            for (Item i : Item.values()) {
                String linha = i.name().toLowerCase() + ": " + CONTOU.get(i)[0] + " / -" + DESCARTOU.get(i)[0]
                        + " / " + VIVOS.get(i)[0];
                g.m_280056_(mc.f_91062_, linha, 4, y, 0xFFFFFF, true);
                y += 10;
            }
            g.m_280056_(mc.f_91062_, "clarao: " + String.format("%.2f", claraoNaCena) + "s -" + claroesRecusados
                    + " / impacto -" + impactosRecusados, 4, y, 0xFFFFFF, true);
        }
    }
}
