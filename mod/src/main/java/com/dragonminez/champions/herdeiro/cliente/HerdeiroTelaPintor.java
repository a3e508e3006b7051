package com.dragonminez.champions.herdeiro.cliente;

import com.dragonminez.champions.herdeiro.HerdeiroArvore;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Desenha a árvore de ensinamentos: as abas das árvores no topo, os nós em camadas (cada nó uma
 * camada abaixo do mais fundo que ele requer), os fios entre eles e, à direita, o painel do nó
 * selecionado com o botão de "segurar pra liberar". Devolve as zonas de clique e, quando o nó
 * selecionado tem tira, onde ela vai.
 */
public final class HerdeiroTelaPintor {

    /** Texto por chave, com argumentos. */
    @FunctionalInterface
    public interface Textos {
        String t(String chave, Object... args);
    }

    /** Estado que a tela escreve e o pintor lê a cada quadro. */
    public static final class Vista {
        public HerdeiroModelo m;
        public long abertaMs;
        public Predicate<String> temTira = n -> false;
        /** Nó selecionado; null sem seleção. */
        public String sel;
        /** Quando o pedido de liberar saiu; -1 sem espera. */
        public long esperandoMs = -1L;
        public String msg;
        public long msgAte;
        /** Nó, nível e início da animação de liberação; animMs -1 sem animação. */
        public String animNo;
        public int animNiv;
        public long animMs = -1L;
        /** Progresso do segurar, 0 a 1. */
        public float segurar;
    }

    /** Área clicável: ação ("aba", "no", "liberar") e seu argumento. */
    public record Zona(int x, int y, int w, int h, String acao, String arg) {
        public boolean em(double px, double py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /** O que um quadro devolve: as zonas e, se houver, a tira {x, y, largura, altura, estado} do nó tiraNo. */
    public static final class Saida {
        public final List<Zona> zonas = new ArrayList<>();
        public int[] tira;
        public String tiraNo;
    }

    /** Duração da animação de liberação, em ms. */
    static final long ANIM_MS = 1200L;
    static final int ABA_H = 22;
    static final int NO = 26;
    static final int PAINEL_W = 190;

    private static final int OURO = 0xFFEBC568;
    private static final int TEXTO = 0xFFE4EDF3;
    private static final int MUDO = 0xFF8C9DAC;
    private static final int APAGADO = 0xFF3A4652;

    private HerdeiroTelaPintor() {
    }

    /** Roteiro de sons da liberação do nó: entradas {segundos desde a liberação, gatilho}, em ordem de tempo. */
    public static List<Object[]> sonsLiberar(String no) {
        HerdeiroArvore.No n = HerdeiroArvore.no(no);
        HerdeiroArvore.No apice = n == null ? null : HerdeiroArvore.apice(n.arvore());
        if (apice != null && apice.id().equals(no)) {
            return List.of(new Object[]{0.0, "u.tela.apice"}, new Object[]{0.55, "u.tela.fio"});
        }
        return List.of(new Object[]{0.0, "u.tela.liberar"}, new Object[]{0.35, "u.tela.fio"});
    }

    /** Camada de cada nó: 0 sem requisito, senão uma abaixo do requisito mais fundo. */
    static Map<String, Integer> camadas(List<HerdeiroArvore.No> nos) {
        Map<String, Integer> c = new HashMap<>();
        // At most as many passes as nodes, so a cycle in requer cannot loop forever.
        for (int passe = 0; passe <= nos.size(); passe++) {
            boolean mudou = false;
            for (HerdeiroArvore.No n : nos) {
                int d = 0;
                for (String r : n.requer()) d = Math.max(d, c.getOrDefault(r, 0) + 1);
                if (!Integer.valueOf(d).equals(c.get(n.id()))) { c.put(n.id(), d); mudou = true; }
            }
            if (!mudou) break;
        }
        return c;
    }

    public static Saida desenhar(Pincel p, Vista v, Textos t, int w, int h, int mx, int my, long agora, boolean reduzir) {
        Saida s = new Saida();
        HerdeiroModelo m = v.m;
        float entra = reduzir ? 1f : Math.min(1f, (agora - v.abertaMs) / 250f);
        p.fill(0, 0, w, h, 0xD0060B11);

        // Abas.
        int abaW = Math.min(140, (w - 40) / HerdeiroArvore.ARVORES.size());
        int ax = (w - abaW * HerdeiroArvore.ARVORES.size()) / 2;
        for (String arv : HerdeiroArvore.ARVORES) {
            boolean aqui = arv.equals(m.arvore);
            boolean sobre = !aqui && mx >= ax && mx < ax + abaW && my >= 8 && my < 8 + ABA_H;
            p.plate(ax + 2, 8, abaW - 4, ABA_H, 4, aqui ? 0xF0223446 : sobre ? 0xF02B4253 : 0xE0111C27);
            p.texto(t.t(HerdeiroTextos.arvoreCurta(arv)), ax + abaW / 2f, 15, aqui ? OURO : TEXTO, false, 1);
            s.zonas.add(new Zona(ax + 2, 8, abaW - 4, ABA_H, "aba", arv));
            ax += abaW;
        }

        // Nós em camadas.
        List<HerdeiroArvore.No> nos = m.lista();
        Map<String, Integer> camada = camadas(nos);
        int fundo = 0;
        for (int d : camada.values()) fundo = Math.max(fundo, d);
        int areaW = w - PAINEL_W - 30;
        int topo = 8 + ABA_H + 18;
        int passoY = Math.max(NO + 8, Math.min(60, (h - topo - 40) / Math.max(1, fundo + 1)));
        Map<Integer, List<HerdeiroArvore.No>> porCamada = new HashMap<>();
        for (HerdeiroArvore.No n : nos) porCamada.computeIfAbsent(camada.get(n.id()), k -> new ArrayList<>()).add(n);
        Map<String, int[]> pos = new HashMap<>();
        for (Map.Entry<Integer, List<HerdeiroArvore.No>> e : porCamada.entrySet()) {
            List<HerdeiroArvore.No> fila = e.getValue();
            for (int i = 0; i < fila.size(); i++) {
                int cx = 15 + areaW * (i + 1) / (fila.size() + 1);
                int cy = topo + e.getKey() * passoY + NO / 2;
                pos.put(fila.get(i).id(), new int[]{cx, cy});
            }
        }
        // Fios primeiro, por baixo dos nós.
        for (HerdeiroArvore.No n : nos) {
            int[] a = pos.get(n.id());
            for (String r : n.requer()) {
                int[] b = pos.get(r);
                if (b == null) continue;
                int cor = m.nivel(r) >= 1 ? 0xC0EBC568 : 0x802A3E50;
                p.fill(Math.min(a[0], b[0]), b[1] + NO / 2, Math.max(a[0], b[0]) + 1, b[1] + NO / 2 + 1, cor);
                p.fill(a[0], b[1] + NO / 2, a[0] + 1, a[1] - NO / 2, cor);
            }
        }
        for (HerdeiroArvore.No n : nos) {
            int[] c = pos.get(n.id());
            int x = c[0] - NO / 2, y = c[1] - NO / 2;
            HerdeiroModelo.Vis vis = m.vis(n.id());
            boolean sel = n.id().equals(v.sel);
            boolean sobre = mx >= x && mx < x + NO && my >= y && my < y + NO;
            float anim = anim(v, n.id(), agora);
            p.plate(x, y, NO, NO, 5, cor(vis, sel || sobre));
            if (anim > 0f) p.halo(c[0], c[1], NO * (0.6f + anim), NO * (0.6f + anim), OURO, (1f - anim) * entra);
            String nivel = m.nivel(n.id()) + "/" + n.niveis();
            p.textoEscala(nivel, c[0], c[1] - 3, 0.75f, vis == HerdeiroModelo.Vis.APAGADO ? MUDO : TEXTO, false, 1);
            if (sel) p.anel(x - 2, y - 2, NO + 4, NO + 4, 3, OURO);
            s.zonas.add(new Zona(x, y, NO, NO, "no", n.id()));
        }

        painel(p, v, t, s, w, h, mx, my, agora);

        // Mensagem do mestre.
        if (v.msg != null && agora < v.msgAte) {
            float a = Math.min(1f, (v.msgAte - agora) / 400f);
            p.comAlfa(a, () -> p.texto(v.msg, w / 2f, h - 22, OURO, true, 1));
        }
        return s;
    }

    private static void painel(Pincel p, Vista v, Textos t, Saida s, int w, int h, int mx, int my, long agora) {
        HerdeiroModelo m = v.m;
        int x = w - PAINEL_W - 10, y = 8 + ABA_H + 12, ph = h - y - 40;
        p.plate(x, y, PAINEL_W, ph, 6, 0xE0111C27);
        p.texto(t.t("ensinamentos.tela.epifanias", m.epi, m.ganhas), x + 10, y + 8, OURO, false, 0);
        HerdeiroArvore.No no = v.sel == null ? null : HerdeiroArvore.no(v.sel);
        if (no == null || !no.arvore().equals(m.arvore)) {
            p.texto(t.t("ensinamentos.tela.escolha"), x + 10, y + 26, MUDO, false, 0);
            return;
        }
        p.texto(t.t(HerdeiroTextos.nome(no.id())), x + 10, y + 26, TEXTO, true, 0);
        p.textoEscala(t.t(HerdeiroTextos.tipo(no)), x + 10, y + 40, 0.8f, MUDO, false, 0);
        p.textoEscala(t.t("ensinamentos.tela.nivel", m.nivel(no.id()), no.niveis()), x + 10, y + 52, 0.8f, TEXTO, false, 0);
        int cy = y + 66;
        if (v.temTira.test(no.id())) {
            int tw = PAINEL_W - 20, th = tw * 9 / 16;
            HerdeiroModelo.Vis vis = m.vis(no.id());
            int estado = anim(v, no.id(), agora) > 0f ? 5 : vis.ordinal();
            s.tira = new int[]{x + 10, cy, tw, th, estado};
            s.tiraNo = no.id();
            cy += th + 6;
        }
        long rec = m.recargaMs(no.id(), agora);
        if (rec > 0L) {
            p.textoEscala(t.t("ensinamentos.tela.recarga", HerdeiroTextos.s(rec / 1000.0)), x + 10, cy, 0.8f, MUDO, false, 0);
            cy += 12;
        }
        List<HerdeiroModelo.Motivo> motivos = m.motivos(no.id());
        for (HerdeiroModelo.Motivo mo : motivos) {
            p.textoEscala(t.t(HerdeiroTextos.motivo(mo)), x + 10, cy, 0.8f, 0xFFE58A80, false, 0);
            cy += 11;
        }
        // Botão de liberar: só quando nada barra; segurar 600 ms o envia (a tela conta o tempo).
        int bw = PAINEL_W - 20, bh = 20, bx = x + 10, by = y + ph - bh - 10;
        boolean pode = motivos.isEmpty() && v.esperandoMs < 0L;
        boolean sobre = pode && mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        p.plate(bx, by, bw, bh, 4, pode ? (sobre ? 0xF03A5060 : 0xF0223446) : 0xC0101820);
        if (v.segurar > 0f) p.fill(bx + 2, by + bh - 3, bx + 2 + Math.round((bw - 4) * v.segurar), by + bh - 1, OURO);
        String rot = v.esperandoMs >= 0L ? t.t("ensinamentos.tela.esperando")
                : t.t("ensinamentos.botao.liberar", m.custo(no.id()));
        p.texto(rot, bx + bw / 2f, by + 6, pode ? TEXTO : APAGADO, false, 1);
        if (pode) s.zonas.add(new Zona(bx, by, bw, bh, "liberar", no.id()));
    }

    /** Progresso 0..1 da animação de liberação do nó, 0 fora dela. */
    static float anim(Vista v, String no, long agora) {
        if (v.animMs < 0L || v.animNo == null || !v.animNo.equals(no)) return 0f;
        long d = agora - v.animMs;
        return d < 0L || d >= ANIM_MS ? 0f : Math.max(0.001f, d / (float) ANIM_MS);
    }

    private static int cor(HerdeiroModelo.Vis vis, boolean realce) {
        int c = switch (vis) {
            case APAGADO -> 0xE0141C24;
            case ALCANCAVEL -> 0xE01C2A36;
            case PODE -> 0xE0223E2E;
            case MEIO -> 0xE03A3320;
            case ACESO -> 0xF05A4A20;
        };
        return realce ? (c | 0x00202020) : c;
    }
}
