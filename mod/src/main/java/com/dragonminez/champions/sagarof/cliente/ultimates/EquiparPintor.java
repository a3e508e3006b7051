package com.dragonminez.champions.sagarof.cliente.ultimates;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.List;

/**
 * Gaveta "equipar ultimate": o jogador escolhe em qual dos 8 slots, em duas páginas de quatro, a técnica vai ficar.
 */
public final class EquiparPintor {

    private EquiparPintor() {}

    public static final String ABRIR = "ult_equipar";
    /**
     * Slot zones carry the technique and the slot index, e.g. a request for slot 5 ends in ":5".
     */
    public static final String SLOT = "ult_slot";    // dado: tecnica + ":" + índice do slot
    public static final String FECHAR = "ult_voltar";

    public static final int SLOTS = 8, PAGINA = 4;

    private static final int LINHA = 18, TOPO = 21, RODAPE = 16;

    /** Slots para onde a técnica pode ir, com o que cada um carrega hoje, e as teclas de cada posição da página.
     * Slots vazios vêm com tecnica e nome em branco. */
    public record Slots(List<Slot> lista, List<String> teclas) {
        public static final Slots NENHUM = new Slots(List.of(), List.of());

        public Slot de(int indice) {
            return indice < 0 || indice >= lista.size() ? Slot.VAZIO : lista.get(indice);
        }

        public String tecla(int indice) {
            // Both pages share the same keys by position: index 6 uses `teclas.get(2)`. A negative
            // index gives a negative remainder, which yields empty text.
            int t = indice % PAGINA;
            return t >= 0 && t < teclas.size() ? teclas.get(t) : "";
        }

        /** Índice do slot em que essa técnica já está, ou -1. */
        public int onde(String tecnica) {
            if (tecnica == null || tecnica.isEmpty()) return -1;
            for (int i = 0; i < lista.size(); i++) {
                // The first match wins. Empty slot techniques never match, because empty input
                // returns -1 earlier.
                if (lista.get(i).tecnica().equals(tecnica)) return i;
            }
            return -1;
        }
    }

    public record Slot(String tecnica, String nome, boolean ultimate) {
        public static final Slot VAZIO = new Slot("", "", false);
    }

    public static final long CERTO_MS = 620;

    private static final int VERDE = 0xFF92CBA8;

    /** Estado da gaveta: a técnica em jogo, quando abriu, o slot pedido (ou -1) e quando, quando o pedido foi aceito
     * ({@code certoMs}) e a chave do aviso de falha. Imutável: cada mudança cria um estado novo. */
    public record Gaveta(String tecnica, long abriuMs, int pedido, long pediuMs, long certoMs, String aviso) {
        public static Gaveta nova(String tecnica, long abriuMs) {
            return new Gaveta(tecnica, abriuMs, -1, 0L, 0L, "");
        }

        public Gaveta pede(int indice, long agora) {
            return new Gaveta(tecnica, abriuMs, indice, agora, 0L, "");
        }

        public Gaveta certo(long agora) {
            return new Gaveta(tecnica, abriuMs, pedido, pediuMs, agora, "");
        }

        /** Desfaz o pedido e guarda o aviso a mostrar. */
        public Gaveta falhou(String recado) {
            // Clearing both the request and `certoMs` ends waiting, so the slots become clickable
            // again.
            return new Gaveta(tecnica, abriuMs, -1, 0L, 0L, recado);
        }

        public boolean esperando() {
            // After `certo` the request index is kept but waiting ends, because `certoMs` is set.
            return pedido >= 0 && certoMs == 0L;
        }
    }

    public static int alturaMinima() {
        // 21 + 4 × 18 + 16 = 109 pixels.
        return TOPO + PAGINA * LINHA + RODAPE;
    }

    public static void desenhar(Quadro q, Gaveta g, Slots slots, int x, int y, int larg, int alt, int outrasAbas) {
        var p = q.p;
        // The entrance eases in over 160 ms. Reduced-motion mode shows the final state at once.
        float ens = q.reduzido ? 1F : Kit.sai((q.agora - g.abriuMs()) / 160F);
        q.levarPara(0, (1F - ens) * 10F, ens, () -> {
            p.plate(x - 4, y, larg + 8, alt + 3, 4, 0xF80C1620);
            p.fill(x, y, x + 34, y + 1, SintoniaCores.alfa(0xFFEBC568, 0.95F));
            p.gradH(x + 34, y, x + larg, y + 1, SintoniaCores.alfa(0xFFEBC568, 0.4F),
                    SintoniaCores.alfa(0xFFEBC568, 0F));
            Kit.encaixa(p, Kit.maiusculas(q.t("sagaui.ult.slot.titulo")),
                    x + 1, y + 4, larg - 4, 0.75F, 0xFFEBC568, 0);

            // Duas colunas, uma por página, de quatro slots cada.
            int ynovo = y + TOPO, colLarg = (larg - 5) / 2,
                    espaco = Math.min(24, (y + alt - RODAPE - ynovo) / PAGINA);
            // Rows never go below 14, so the name layout below always gets at least 12 pixels of
            // height.
            final int linha2 = Math.max(14, espaco);
            for (int coluna = 0; coluna < 2; coluna++) {
                int colX = x + coluna * (colLarg + 5);
                Kit.encaixa(p, q.t("sagaui.ult.slot.pagina", coluna + 1),
                        colX + 1, y + 13.4F, colLarg - 2, 0.7F, 0xFF8C9DAC, 0);
                for (int l = 0; l < PAGINA; l++) {
                    int indice = coluna * PAGINA + l;
                    // Column 1 holds slots 4 to 7: column 1, row 2 is index 6.
                    slot(q, g, slots, indice, colX, ynovo + l * linha2, colLarg, linha2 - 2, outrasAbas);
                }
            }

            int ybotao = y + alt - 14;
            int larv = Math.max(46, Math.min(84, Math.round(larg * 0.34F)));
            boolean sobreV = q.sobre(x, ybotao, larv, 13);
            Kit.botao(p, x, ybotao, larv, 13, q.t("sagaui.ult.voltar"),
                    sobreV, 0xFF7FD4FF, !g.esperando());
            // The back button only gets a click zone while no request is pending, so the drawer
            // cannot close mid-request.
            if (!g.esperando()) q.zona(x, ybotao, larv, 13, FECHAR, "");

            // Message priority: accepted, then waiting, then the failure key, then the hint.
            String msg = g.certoMs() > 0 ? q.t("sagaui.ult.slot.certo")
                    : g.esperando() ? q.t("sagaui.ult.slot.espera")
                    : !g.aviso().isEmpty() ? q.t(g.aviso()) : q.t("sagaui.ult.slot.dica");
            int cor = g.certoMs() > 0 ? VERDE
                    : !g.aviso().isEmpty() && !g.esperando() ? 0xFFE58A80 : 0xFF8C9DAC;
            // A message that fits on one line is moved down 3.4 to centre it beside the button. A
            // longer one uses up to two lines from the top.
            Kit.paragrafo(p, msg, x + larv + 6, ybotao + (p.largura(msg) * .75F <= larg - larv - 8 ? 3.4F : 0),
                    larg - larv - 8, 2, 0.75F, cor, false);
        });
    }

    private static void slot(Quadro q, Gaveta g, Slots slots, int indice, int x, int y, int larg, int alt, int outrasAbas) {
        var p = q.p;
        Slot slot = slots.de(indice);
        boolean atual = !slot.tecnica().isEmpty() && slot.tecnica().equals(g.tecnica());
        boolean escolhido = g.pedido() == indice;
        // No slot takes clicks while a request is pending or after one was accepted.
        boolean livre = !g.esperando() && g.certoMs() == 0L;
        boolean sobre = livre && !atual && q.sobre(x, y, larg, alt);
        Kit.fundo(p, x, y, larg, alt, sobre);
        if (sobre) p.fill(x + 3, y + alt - 1, x + larg - 3, y + alt, SintoniaCores.alfa(0xFFEBC568, 0.9F));
        // barrinha verde à esquerda: o slot onde a técnica já está
        if (atual) p.fill(x, y + 2, x + 1, y + alt - 2, VERDE);

        float meio = y + alt / 2F;
        p.plate(x + 2, y + 2, 9, alt - 4, 2, 0xCC0C1722);
        p.textoEscala(Integer.toString(indice % PAGINA + 1), x + 6.7F, meio - 2.9F, .75F,
                atual ? VERDE : sobre ? 0xFFEBC568 : 0xFF8C9DAC, false, 1);

        // slot pedido: clarão e visto verdes quando aceito, três pontos pulsando enquanto espera
        int tx = x + 14, tl = larg - 16;
        if (escolhido) {
            if (g.certoMs() > 0) {
                // The green flash fades out over 320 ms from acceptance.
                float w = q.reduzido ? 1F : Kit.limita((q.agora - g.certoMs()) / 320F);
                p.fill(x, y, x + larg, y + alt, SintoniaCores.alfa(VERDE, 0.28F * (1F - w)));
                Kit.visto(p, x + larg - 8, meio, 7F * (q.reduzido ? 1F : Kit.mola(w)), VERDE);
                // Reserves room for the check mark so the name does not run under it.
                tl -= 13;
            } else {
                for (int nota = 0; nota < 3; nota++) {
                    float nv = q.reduzido ? .8F : 0.25F + 0.75F * (0.5F + 0.5F * (float) Math.sin(q.agora * 0.008 - nota * 0.9));
                    Kit.disco(p, x + larg - 14 + nota * 5, meio, 1.3F, SintoniaCores.alfa(0xFFEBC568, nv));
                }
            }
            // Reserves room for the three waiting dots.
            if (g.certoMs() <= 0) tl -= 18;
        }

        String nomeSlot = slot.tecnica().isEmpty() ? q.t("sagaui.ult.slot.vazio") : slot.nome();
        int cor = slot.tecnica().isEmpty() ? 0xFF637582
                : atual ? VERDE : slot.ultimate() ? 0xFFEBC568
                : sobre ? 0xFFFFFFFF : SintoniaCores.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.7F);
        // Nome que não cabe numa linha quebra em até duas; em caixa baixa, é cortado numa só.
        if (alt < 14 || p.largura(nomeSlot) * 0.75F <= tl) {
            Kit.encaixa(p, alt < 14 ? cortar(p, nomeSlot, tl, 1) : nomeSlot, tx, meio - 3.1F, tl, .8F, cor, 0);
        } else {
            String texto = cortar(p, nomeSlot, tl, 2);
            float altura = Kit.alturaParagrafo(p, texto, tl, 2, .72F);
            Kit.paragrafo(p, texto, tx, meio - altura / 2F + .3F, tl, 2, .72F, cor, false);
        }

        // dica do slot sob o mouse
        if (q.sobre(x, y, larg, alt)) {
            int pag = indice / PAGINA + 1, pos = indice % PAGINA + 1;
            String dica = atual ? q.t("sagaui.ult.slot.ja")
                    : slot.tecnica().isEmpty()
                    ? q.t("sagaui.ult.slot.aqui", pag, pos)
                    : q.t(slots.onde(g.tecnica()) >= 0 ? "sagaui.ult.slot.troca" : "sagaui.ult.slot.sai", slot.nome());
            String tecla = slots.tecla(indice);
            dica = tecla.isEmpty() ? dica : dica + "\n" + q.t("sagaui.ult.slot.tecla", tecla);
            q.dica(dica, x + larg / 2, y);
        }

        // The slot that already holds the technique never gets a click zone.
        if (livre && !atual) q.zona(x, y, larg, alt, SLOT, g.tecnica() + ":" + indice);
    }

    /** Corta o rótulo até caber em {@code linhas} linhas de largura {@code larg} (medida na escala 0.68), terminando
     * em "…". */
    static String cortar(Pincel p, String texto, int larg, int linhas) {
        // The width is converted to units at scale 0.68: 100 pixels becomes about 147.
        float largura = larg / .68F;
        if (Kit.quebrar(p, texto, largura).size() <= linhas) return texto;
        String base = texto;
        // Removes one character at a time, plus trailing spaces, until the text with "…" fits. It
        // stops at one character even if the text still does not fit.
        while (base.length() > 1 && Kit.quebrar(p, base + "…", largura).size() > linhas) {
            base = base.substring(0, base.length() - 1).stripTrailing();
        }
        return base + "…";
    }
}
