package com.dragonminez.champions.torneio.cliente.tela;

import com.dragonminez.champions.torneio.cliente.ChaveIndice;
import com.dragonminez.champions.torneio.cliente.desenho.ArteTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.comum.ConfrontoVista;
import com.dragonminez.champions.torneio.comum.EntradaVista;
import com.dragonminez.champions.torneio.comum.GrupoVista;

import java.util.List;
import java.util.Locale;

/**
 * Pinta as tabelas de pontos da fase de grupos: um quadro por grupo, com o
 * <b>nome do grupo</b> no cabecalho, um selo de "ao vivo" ou de lutas feitas,
 * e os lutadores ranqueados (V/D/saldo/pontos). Quem passa ganha uma barra
 * dourada, a linha do eu e destacada, e quem luta agora ganha um losango
 * pulsante.
 *
 * O conteudo e cortado ao viewport ({@link Pincel#recorte}) e deslocado pela
 * rolagem; quando rola, um trilho aparece na borda direita.
 */
public final class GruposPintor {

    /** Quantos passam para o mata-mata (os dois primeiros do ranking). */
    public static final int PASSAM = 2;

    private GruposPintor() {}

    /** Estado de uma pintura dos grupos. */
    public static final class Quadro {
        /** Leiaute dos quadros da fase atual. */
        public GruposLayout.Resultado L;
        /** Indice da chave; {@code null} antes de chegar a fase. */
        public ChaveIndice c;
        public Textos tx;

        /** Rolagem vertical atual, em px. */
        public int rolagem;
        /** Relogio do servidor em ms. */
        public long servidorAgora;
        /** Rotulo do elemento apontado pelo mouse. */
        public String hover;

        /** No modo mundo o selo nao troca para "assistir" ao apontar. */
        public boolean mundo;

        /**
         * Evolucao da entrada da fase: {@link #desenhar} clareia cada quadro
         * por {@code acende * (n + 1)} menos o seu indice.
         */
        public float acende = 1f;
    }

    /** Grupos da vista, em ordem. */
    public static List<GrupoVista> grupos(ChaveIndice c) {
        // A null chave or a null vista gives an empty list, so desenhar paints no table. aoVivo,
        // lutas and lutando dereference c directly, and here they are only reached for groups this
        // list returned.
        return c != null && c.vista != null ? c.vista.grupos() : List.of();
    }

    /**
     * O primeiro confronto AO VIVO (estado 2) da tabela {@code grupo} na
     * secao 4 da chave, ou {@code null}.
     */
    public static ConfrontoVista aoVivo(ChaveIndice c, int grupo) {
        // Scans all of section 4 on each call and returns the first live match in section order.
        for (ConfrontoVista x : c.secao((byte) 4)) {
            if (x.grupo() == grupo && x.estado() == 2) return x;
        }
        return null;
    }

    /**
     * Lutas da tabela {@code grupo} contadas a partir dos confrontos indexados
     * ({@code [feitas, total]}): "feita" e a que tem vencedor ou estado 3.
     */
    public static int[] lutas(ChaveIndice c, int grupo) {
        // Total counts every match of the group in any state. A match counts as done with a
        // nonzero winner, or with state 3 even when it has no winner.
        int feitas = 0, total = 0;
        for (ConfrontoVista x : c.secao((byte) 4)) {
            if (x.grupo() != grupo) continue;
            total++;
            if (x.vencedor() != 0 || x.estado() == 3) feitas++;
        }
        return new int[] {feitas, total};
    }

    /** Se {@code e} esta num confronto ao vivo da tabela {@code grupo}. */
    public static boolean lutando(ChaveIndice c, int grupo, EntradaVista e) {
        for (ConfrontoVista x : c.secao((byte) 4)) {
            if (x.grupo() == grupo && x.estado() == 2
                    && ChaveIndice.ladoDe(x, e) != 0) return true;
        }
        return false;
    }

    /**
     * Caixinha do selo da tabela: o "ao vivo" enquanto houver luta, senao o
     * "N/total lutas". {@code [x, y, w, h]} dentro do titulo do quadro.
     */
    public static int[] selo(Pincel p, Textos tx, GruposLayout.Resultado L, int g,
                             boolean vivo, int[] lutas) {
        int[] t = L.titulo(g);
        // a caixinha cresce pelo texto, com teto de metade do titulo.
        int tw = vivo
                ? Math.max(p.largura(tx.t("torneio.grupos.ao_vivo")),
                p.largura(tx.t("torneio.chave.assistir")))
                : p.largura(tx.t("torneio.grupos.lutas", lutas[0], lutas[1]));
        // The box is capped at half the title width. The 16 px padding in live mode leaves room
        // for the diamond at +3 and the text at +10. Example: title 200 px wide and live text 60
        // px gives w = 76. Live text 120 px is capped at 100.
        int w = Math.min(t[2] / 2, tw + (vivo ? 16 : 6));
        // The box is anchored to the right end of the title with a 3 px margin, 2 px below its
        // top, and is 3 px shorter than the title.
        return new int[] {t[0] + t[2] - w - 3, t[1] + 2, w, t[3] - 3};
    }

    /**
     * Pinta os quadros deslocados pela rolagem ({@link Pincel#desloca}) e
     * cortados ao viewport ({@link Pincel#recorte}), com a entrada escalonada
     * pelo {@code acende}, e o trilho de rolagem na borda.
     */
    public static void desenhar(Pincel p, Quadro q) {
        GruposLayout.Resultado L = q.L;
        int[] v = L.viewport;
        List<GrupoVista> gs = grupos(q.c);
        p.recorte(v[0], v[1], v[2], v[3], () ->
                p.desloca(0, -q.rolagem, () -> {
                    // Only min(groups, layout tables) are drawn. Groups beyond the layout are
                    // skipped.
                    for (int g = 0; g < gs.size() && g < L.tabelas.length; g++) {
                        final int gg = g;
                        // entrada escalonada: cada quadro clareia menos o seu passo.
                        float a = Math.max(0f, Math.min(1f, q.acende * (gs.size() + 1) - g));
                        if (a <= 0.01f) continue;
                        p.comAlfa(a, () -> tabela(p, q, gg, gs.get(gg)));
                    }
                }));

        // trilho de rolagem: so quando o conteudo passa do viewport.
        if (L.rola) {
            int total = L.alturaConteudo, vh = v[3];
            int x = v[0] + v[2] - 3;
            int trilho = vh - 4;
            // The handle is proportional to the visible fraction, with at least 12 px. max(1, …)
            // prevents division by zero. Example: viewport 200 and content 800 give trilho 196 and
            // alca 196*200/800 = 49.
            int alca = Math.max(12, trilho * vh / Math.max(1, total));
            // Maps rolagem 0..total-vh onto 0..trilho-alca. Continuing the example: rolagem 300 of
            // 600 gives an offset of round(147*0.5) = 74.
            int y = v[1] + 2 + Math.round((trilho - alca) * ((float) q.rolagem
                    / Math.max(1, total - vh)));
            p.fill(x, v[1] + 2, x + 2, v[1] + 2 + trilho, Cores.alfa(0xFF2A3E50, 0.6f));
            p.fill(x, y, x + 2, y + alca, Cores.alfa(0xFFE9845C, 0.8f));
        }
    }

    /** Um quadro do grupo {@code g} da vista {@code gv}. */
    private static void tabela(Pincel p, Quadro q, int g, GrupoVista gv) {
        GruposLayout.Resultado L = q.L;
        int[] t = L.tabelas[g];
        // fundo e borda do quadro
        p.plate(t[0], t[1], t[2], t[3], 4, Cores.alfa(0xFF101B27, 0.96f));
        p.anel(t[0], t[1], t[2], t[3], 4, Cores.alfa(0xFF2A3E50, 0.9f));

        // titulo: faixa dourada + nome do grupo + selo ao vivo / lutas
        int[] ti = L.titulo(g);
        p.fill(ti[0] + 4, ti[1], ti[0] + ti[2], ti[1] + ti[3], 0xFF13202C);
        p.fill(ti[0] + 4, ti[1], ti[0] + Math.min(ti[2] - 4, 34), ti[1] + 2, 0xFFEBC568);
        String nome = q.tx.t("torneio.grupos.grupo", gv.nome());
        ConfrontoVista vivo = aoVivo(q.c, gv.indice());
        int[] lutas = lutas(q.c, gv.indice());
        int[] sr = selo(p, q.tx, L, g, vivo != null, lutas);
        // The name is truncated to the space left of the seal, minus 10 px, so selo must be
        // computed first.
        p.texto(p.caber(nome.toUpperCase(Locale.ROOT), sr[0] - ti[0] - 10),
                ti[0] + 6, ArteTorneio.ty(ti[1], ti[3]), 0xFFEBC568, true, 0);

        if (vivo != null) {
            // "ao vivo" com losango pulsante; apontado (fora do mundo) vira
            // "assistir", e a pilula acende com um anel.
            boolean hv = ("gv:" + g).equals(q.hover);
            // Pulse in 0..1 with a 1400 ms period, driven by the painter clock.
            float pulso = (float) (0.5 + 0.5 * Math.sin(p.agoraMs() / 1400.0 * Math.PI * 2.0));
            p.plate(sr[0], sr[1], sr[2], sr[3], 2, hv ? 0xFF3A1A1C : 0xFF2A1416);
            if (hv) p.anel(sr[0], sr[1], sr[2], sr[3], 2, Cores.alfa(0xFFE58A80, 0.9f));
            p.losango(sr[0] + 3, sr[1] + (sr[3] - 5) / 2, 5,
                    Cores.alfa(0xFFE58A80, 0.25f + 0.75f * pulso));
            String s = q.tx.t(hv && !q.mundo ? "torneio.chave.assistir"
                    : "torneio.grupos.ao_vivo");
            p.texto(p.caber(s, sr[2] - 12), sr[0] + 10, ArteTorneio.ty(sr[1], sr[3]),
                    0xFFE58A80, false, 0);
        } else if (lutas[1] > 0) {
            p.texto(p.caber(q.tx.t("torneio.grupos.lutas", lutas[0], lutas[1]), sr[2]),
                    sr[0] + sr[2], ArteTorneio.ty(sr[1], sr[3]), 0xFF8C9DAC, false, 2);
        }

        // cabecalho das colunas
        int[] cb = L.cabecalho(g);
        float k = 0.75f;
        int cy = cb[1] + 2;
        int cor = 0xFF5C6E7E;
        p.textoEscala("#", t[0] + L.cPos, cy, k, cor, false, 1);
        p.textoEscala(q.tx.t("torneio.grupos.col.lutador"), t[0] + L.xNome, cy, k, cor, false, 0);
        p.textoEscala(q.tx.t("torneio.grupos.col.v"), t[0] + L.cV, cy, k, cor, false, 1);
        p.textoEscala(q.tx.t("torneio.grupos.col.d"), t[0] + L.cD, cy, k, cor, false, 1);
        // A negative cSaldo hides the balance column. The rows below use the same test.
        if (L.cSaldo >= 0)
            p.textoEscala(q.tx.t("torneio.grupos.col.saldo"), t[0] + L.cSaldo, cy, k, cor, false, 1);
        p.textoEscala(q.tx.t("torneio.grupos.col.pts"), t[0] + L.cPts, cy, k, cor, false, 1);
        // filete logo abaixo do cabecalho
        p.fill(t[0] + 3, cb[1] + cb[3] - 1, t[0] + t[2] - 3, cb[1] + cb[3],
                Cores.alfa(0xFF2A3E50, 0.8f));

        // as linhas do grupo; sem linhas, so o "a definir" na primeira.
        List<GrupoVista.GrupoLinha> ls = gv.linhas();
        // An empty group still shows the placeholder in row slot 0, then returns before the pulse
        // and the rows.
        if (ls.isEmpty()) {
            int[] r = L.linha(g, 0);
            p.texto(q.tx.t("torneio.chave.a_definir"),
                    r[0] + r[2] / 2f, ArteTorneio.ty(r[1], r[3]), 0xFF5C6E7E, false, 1);
            return;
        }
        float pulso = (float) (0.5 + 0.5 * Math.sin(p.agoraMs() / 1400.0 * Math.PI * 2.0));

        for (int i = 0; i < ls.size(); i++) {
            GrupoVista.GrupoLinha l = ls.get(i);
            int[] r = L.linha(g, i);
            EntradaVista e = l.entrada();
            boolean eu = e.eu();
            boolean passa = l.classificado();
            boolean hv = ("g:" + g + ":" + i).equals(q.hover);

            // The player's own row gets a plate instead of the alternating stripe, which goes only
            // on odd rows.
            if (eu) p.plate(r[0], r[1], r[2], r[3], 2, 0xFF2E2A1C);
            else if (i % 2 == 1) p.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], 0x0AFFFFFF);
            if (eu) p.anel(r[0], r[1], r[2], r[3], 2, Cores.alfa(0xFFEBC568, 0.85f));
            if (hv) p.anel(r[0], r[1], r[2], r[3], 2, Cores.alfa(0xFFE9845C, 0.9f));
            // barra dourada de quem passa, na borda esquerda da linha
            if (passa) p.fill(r[0], r[1] + 1, r[0] + 2, r[1] + r[3] - 1, 0xFFEBC568);

            int ty = ArteTorneio.ty(r[1], r[3]);
            // posicao do servidor, ou a ordem da lista quando nao vier
            int pos = l.posicao() > 0 ? (int) l.posicao() : i + 1;
            p.texto(String.valueOf(pos), t[0] + L.cPos, ty, passa ? 0xFFEBC568 : 0xFF8C9DAC, false, 1);
            // nome
            int nx = t[0] + L.xNome, nw = L.nomeW;
            // Each row rescans section 4.
            if (lutando(q.c, gv.indice(), e)) {
                // losango pulsante: esse lutador esta lutando agora.
                p.losango(nx, r[1] + (r[3] - 5) / 2, 5,
                        Cores.alfa(0xFFE58A80, 0.3f + 0.7f * pulso));
                // 5 px diamond plus a 3 px gap. The name shifts by 8 and loses 8 of width so it
                // still fits.
                nx += 8;
                nw -= 8;
            }
            String n = ChaveIndice.vazia(e) ? q.tx.t("torneio.chave.a_definir") : e.nome();
            p.texto(p.caber(n, nw), nx, ty,
                    ChaveIndice.vazia(e) ? 0xFF5C6E7E
                            : eu ? Cores.clarear(0xFFEBC568, 0.2f) : 0xFFE4EDF3, false, 0);
            // vitorias / derrotas / saldo / pontos
            p.texto(String.valueOf(l.vitorias()), t[0] + L.cV, ty, 0xFFE4EDF3, false, 1);
            p.texto(String.valueOf(l.derrotas()), t[0] + L.cD, ty, 0xFF8C9DAC, false, 1);
            if (L.cSaldo >= 0) {
                int s = l.saldoRounds();
                // Only positive values need an explicit "+". valueOf already gives negatives their
                // "-". Zero uses the neutral colour.
                p.texto(s > 0 ? "+" + s : String.valueOf(s), t[0] + L.cSaldo, ty,
                        s > 0 ? 0xFF92CBA8 : s < 0 ? 0xFFE58A80 : 0xFF8C9DAC, false, 1);
            }
            p.texto(String.valueOf(l.pontos()), t[0] + L.cPts, ty,
                    passa ? 0xFFEBC568 : 0xFFE4EDF3, true, 1);

            // corte de quem passa: tracejado sutil abaixo do ultimo classificado
            if (i == PASSAM - 1 && ls.size() > PASSAM) {
                int yc = r[1] + r[3];
                for (int x = r[0] + 2; x < r[0] + r[2] - 2; x += 5)
                    p.fill(x, yc, Math.min(x + 3, r[0] + r[2] - 2), yc + 1,
                            Cores.alfa(0xFFEBC568, 0.55f));
            }
        }
    }
}
