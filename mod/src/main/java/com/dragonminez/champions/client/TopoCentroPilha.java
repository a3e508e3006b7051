package com.dragonminez.champions.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Pilha centrada de faixas em coordenadas de GUI. Cada chave ganha uma faixa; as mais
 * antigas ficam em cima e as demais descem coladas abaixo delas, até {@link #MAX_VISIVEIS}.
 * A faixa que sobe desliza com amortecimento; as que descem ou nascem vão direto ao lugar.</p>
 *
 * <p>Pura (sem MC): só lida com {@link OverlayPacking.Box} em coordenadas de GUI.</p>
 */
public final class TopoCentroPilha {

    /** Folga entre faixas/caixas. */
    public static final int GAP = 2;
    /** Número máximo de faixas mostradas ao mesmo tempo; o excedente espera. */
    public static final int MAX_VISIVEIS = 3;
    /** Meia-vida, em ms, do deslize animado. */
    static final double SOBE_MS = 90.0;
    /** y de espera: marca uma faixa sem posição. */
    private static final int POSICAO_FORA = 536870911;

    /**
     * {@code box} é o retângulo da faixa em coordenadas de GUI.
     * {@code espera} quando a faixa não cabe neste quadro.
     */
    public record Resultado(OverlayPacking.Box box, int posicao) {
        public boolean espera() { return box == null; }
    }

    private static final class Item {
        final long seq;
        int w, h;
        long visto;
        int alvoY = POSICAO_FORA;
        float yAnim;
        boolean temY;
        long ultimoMs;
        OverlayPacking.Box ultimo;

        Item(long seq) { this.seq = seq; }
    }

    private final Map<String, Item> itens = new HashMap<>();
    private long proxSeq;
    private long quadro;

    /** Início de cada quadro: descarta as faixas que não foram pedidas no quadro anterior. */
    public void comecarQuadro() {
        quadro++;
        // Right after the increment, an item seen in the previous frame survives and one last seen
        // two frames back is dropped: with quadro now 5, visto 4 stays and visto 3 goes.
        itens.values().removeIf(i -> i.visto < quadro - 1);
    }

    /** Esquece todas as faixas. */
    public void limpar() { itens.clear(); }

    /** Retângulos das faixas vistas neste quadro ou no anterior. */
    public List<OverlayPacking.Box> anteriores() {
        var lista = new ArrayList<OverlayPacking.Box>();
        for (Item it : itens.values())
            if (it.ultimo != null && it.visto >= quadro - 1) lista.add(it.ultimo);
        return lista;
    }

    /** Número de faixas registradas. */
    public int vivos() { return itens.size(); }

    /**
     * Pede a faixa de uma chave neste quadro. As faixas mais antigas definem a base: a nova
     * fica abaixo delas, centrada, sem cruzar as caixas ocupadas.
     */
    public Resultado pedir(String chave, int w, int h,
                           int guiW, int guiH,
                           int meio, int fundo, Collection<OverlayPacking.Box> ocupadas,
                           long agora) {
        Item it = itens.get(chave);
        // A key keeps its seq while it lives. Once dropped and asked for again, it gets a new seq
        // and goes behind every current strip.
        if (it == null) { it = new Item(proxSeq++); itens.put(chave, it); }
        it.w = Math.max(1, w);
        it.h = Math.max(1, h);
        it.visto = quadro;

        int posicao = 0;
        int yBase = meio;
        boolean workerSem = false;
        // Only older items count. posicao is how many there are, and yBase is the lowest bottom
        // edge among them plus GAP, so HashMap order does not change the result.
        for (Map.Entry<String, Item> e : itens.entrySet()) {
            Item o = e.getValue();
            if (o == it || o.seq > it.seq) continue;
            posicao++;
            // An older strip with no position makes this one wait too, so a newer strip never
            // shows while an older one is hidden. While an older strip slides up, its drawn y is
            // below its target, so the larger of the two keeps the new strip clear of what is
            // drawn.
            if (o.alvoY >= POSICAO_FORA) workerSem = true;
            else yBase = Math.max(yBase, (o.ultimo == null ? o.alvoY : Math.max(o.alvoY, o.ultimo.y())) + o.h + GAP);
        }
        // Cleared before any early return, so a strip that ends up waiting has no target for newer
        // strips to stack under.
        it.alvoY = POSICAO_FORA;

        // With MAX_VISIVEIS 3, only positions 0, 1 and 2 get a box.
        if (posicao >= MAX_VISIVEIS || workerSem) { solta(it); return semEspaco(posicao); }
        int x = Math.max(0, (guiW - it.w) / 2);
        // achar returns -1 when it gives up, and the y < 0 check below treats that as no room.
        int y = achar(x, it.w, it.h, yBase, ocupadas);
        // Only the first strip may reach 8 units above the screen bottom; the others stop at
        // fundo.
        int limite = posicao == 0 ? guiH - 8 : fundo;
        boolean fora = y < 0 || y + it.h > limite;
        if (fora && posicao == 0) { // a primeira faixa ainda tenta qualquer lugar livre
            var livre = OverlayPacking.place(guiW, guiH, new OverlayPacking.Box(x, yBase, it.w, it.h),
                    new ArrayList<>(ocupadas));
            if (livre != null) { x = livre.x(); y = livre.y(); fora = false; }
        }
        if (fora) { solta(it); return semEspaco(posicao); }

        it.alvoY = y;
        if (!it.temY || y >= it.yAnim) {
            it.yAnim = y; // nascimento/descida vai direto; a subida anima
        } else {
            // Elapsed time is clamped to 0..100 ms, so a stall or a clock going backwards never
            // makes the slide jump.
            double dt = Math.max(0L, Math.min(100L, agora - it.ultimoMs));
            // The remaining distance halves every SOBE_MS: 20 px away with dt 90 leaves 10 px.
            it.yAnim = (float) (y + (it.yAnim - y) * Math.pow(0.5, dt / SOBE_MS));
            // Within half a pixel, the slide ends on the target.
            if (it.yAnim - y < 0.5f) it.yAnim = y;
        }
        it.temY = true;
        it.ultimoMs = agora;
        var saida = new OverlayPacking.Box(x, Math.round(it.yAnim), it.w, it.h);
        if (saida.y() != y && (colide(saida, ocupadas) || saida.y() < yBase)) {
            saida = new OverlayPacking.Box(x, y, it.w, it.h); // snap quando a posição animada colide ou sobe além da base
            it.yAnim = y;
        }
        // The stored box is the drawn one, and both anteriores and newer strips read it.
        it.ultimo = saida;
        return new Resultado(saida, posicao);
    }

    // ── auxiliares puros ──────────────────────────────────────────────────────────────────

    private static Resultado semEspaco(int posicao) { return new Resultado(null, posicao); }

    /** Tira a posição de uma faixa que não vai ser mostrada. */
    private static void solta(Item it) {
        it.ultimo = null;
        it.temY = false;
        it.alvoY = POSICAO_FORA;
    }

    /** Desce o y até não cruzar as ocupadas; -1 se não achar lugar em 64 passos. */
    static int achar(int x, int w, int h, int y, Collection<OverlayPacking.Box> ocupadas) {
        int yy = y;
        for (int passo = 0; passo < 64; passo++) {
            var teste = new OverlayPacking.Box(x, yy, w, h);
            int melhor = -1;
            for (OverlayPacking.Box o : ocupadas)
                if (cruza(teste, o)) melhor = Math.max(melhor, o.y() + o.height() + GAP);
            if (melhor < 0) return yy;
            yy = melhor;
        }
        return -1;
    }

    static boolean colide(OverlayPacking.Box b, Collection<OverlayPacking.Box> ocupadas) {
        for (OverlayPacking.Box o : ocupadas) if (cruza(b, o)) return true;
        return false;
    }

    /** Cruzamento com folga de {@link #GAP}. */
    public static boolean cruza(OverlayPacking.Box a, OverlayPacking.Box b) {
        // Boxes closer than GAP also cross: a at x 0 with width 10 and b at x 11 cross, since 0 +
        // 10 + 2 > 11.
        return a.x() < b.x() + b.width() + GAP && a.x() + a.width() + GAP > b.x()
                && a.y() < b.y() + b.height() + GAP && a.y() + a.height() + GAP > b.y();
    }

    /** Copia {@code topo} sem as caixas contidas em {@code removidas}. */
    public static List<OverlayPacking.Box> sem(Collection<OverlayPacking.Box> topo,
                                               Collection<OverlayPacking.Box> removidas) {
        var r = new ArrayList<OverlayPacking.Box>(topo.size());
        // Removal relies on Box equality through contains.
        for (OverlayPacking.Box b : topo) if (!removidas.contains(b)) r.add(b);
        return r;
    }

    /** Teto dos cortes abaixo da mira: um GAP acima do mais alto, ou o meio (pilha vazia). */
    public static int limiteAbaixoDaMira(OverlayPacking.Box maisAlto, int guiH) {
        // With guiH 240 and no strip, the ceiling is 120.
        return maisAlto == null ? guiH / 2 : maisAlto.y() - GAP;
    }
}
