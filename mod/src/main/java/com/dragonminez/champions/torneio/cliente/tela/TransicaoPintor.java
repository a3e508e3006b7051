package com.dragonminez.champions.torneio.cliente.tela;

import com.dragonminez.champions.torneio.cliente.ChaveIndice;
import com.dragonminez.champions.torneio.cliente.TorneioFormato;
import com.dragonminez.champions.torneio.cliente.anim.TransicaoLinhaTempo;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.comum.BateriaVista;
import com.dragonminez.champions.torneio.comum.ConfrontoVista;
import com.dragonminez.champions.torneio.comum.GrupoVista;

import java.util.List;
import java.util.Locale;

/**
 * Monta e pinta a transição entre fases do torneio. Compõe sobre os pintores existentes:
 * {@link ChavePintor} anima a árvore simples, {@link ChaveDuplaPintor} e {@link BateriasPintor}
 * animam suas topologias e {@link GruposPintor} acende a tabela de grupos. Aqui ficam só a
 * orquestração pela linha do tempo, o cabeçalho com os nomes das fases e o cartão "sua próxima partida".
 */
public final class TransicaoPintor {

    private TransicaoPintor() {}

    /**
     * Tudo o que a transição precisa: a animação (uma por topologia), os dados do cabeçalho e do
     * cartão. Montado uma vez por abertura; o `t` avança pelos frames.
     */
    public static final class Estado {
        public ChaveIndice chave;
        public ChavePintor.Transicao anim;            // árvore simples
        public ChaveDuplaPintor.Transicao dupla;      // dupla eliminação
        public BateriasPintor.Transicao baterias;     // baterias

        /** Linha do tempo própria do refluxo pra grupos, quando não há animação de topologia. */
        public TransicaoLinhaTempo linhaGrupos;

        public int de;
        public int para;
        /** Número do confronto do usuário ({@code #N}); −1 = sem cartão "sua próxima partida". */
        public int meuConfronto = -1;
        /** Horário da próxima partida do usuário (ms do servidor). */
        public long minhaChamadaMs;
        public long servidorAgora;
        /** {@code true} = pinta o fundo escurecido com halo sob a cena. */
        public boolean fundo;
        /** Bloco adaptativo da árvore simples. */
        public int bloco;
        /** Rolagem manual (px) da área central; −1 = foco automático. */
        public int rolagem = -1;
        /** Tempo da linha {@link #linhaGrupos} (quando não há animação de topologia). */
        private long tGrupos;

        /**
         * Priority matches desenhar: simple tree, then double elimination, then heats, then
         * groups. montar fills exactly one of these, so the first non-null one is the running
         * timeline.
         */
        public TransicaoLinhaTempo linha() {
            return anim != null ? anim.linha
                    : dupla != null ? dupla.linha
                            : baterias != null ? baterias.linha : linhaGrupos;
        }

        public long t() {
            return anim != null ? anim.t
                    : dupla != null ? dupla.t : baterias != null ? baterias.t : tGrupos;
        }

        /**
         * Writes every present animation and always tGrupos, so t() reads the same value whichever
         * topology montar chose.
         */
        public void t(long t) {
            if (anim != null) anim.t = t;
            if (dupla != null) dupla.t = t;
            if (baterias != null) baterias.t = t;
            tGrupos = t;
        }
    }

    /**
     * Classifica o salto e monta a animação: dupla → {@link ChaveDuplaPintor}; grupos com mata-mata →
     * {@link ChavePintor} ou refluxo dos grupos; baterias → {@link BateriasPintor}; demais →
     * {@link ChavePintor} entre as rodadas de origem e destino.
     */
    public static Estado montar(ChaveIndice c, int de, int para, boolean reduzido) {
        Estado est = new Estado();
        est.chave = c;
        est.de = de;
        est.para = para;
        // Each case fills exactly one of anim, dupla, baterias or linhaGrupos, and that field
        // later decides how desenhar paints the frame.
        switch (ChaveVistas.tipo(ChaveVistas.para(c))) {
            case 1:
                est.dupla = ChaveDuplaPintor.transicao(c, de, reduzido);
                break;
            case 2: {
                // Rodada interna da principal correspondente às ondas; `-1` = principal ainda não jogada.
                int ondaDe = rodadaPrincipal(c, de);
                int ondaPara = rodadaPrincipal(c, para);
                if (ondaDe >= 0) {
                    // Mata-mata: avança da rodada principal atual para a seguinte.
                    est.anim = ChavePintor.transicao(c, ondaDe, ondaDe + 1, reduzido);
                } else if (ondaPara != 0 && (de < 0 || !c.temSecao((byte) 0)
                        || gruposAbertos(c))) {
                    // A chave ainda só existe como grupos: refluxo da tabela.
                    est.linhaGrupos = TransicaoLinhaTempo.de(0, -1, reduzido);
                } else {
                    est.anim = ChavePintor.transicao(c, -1, 0, reduzido);
                }
                break;
            }
            case 3:
                est.baterias = BateriasPintor.transicao(c, de, reduzido);
                break;
            default:
                // Sorteio (de < 0) → a árvore acende inteira; senão avanço entre rodadas.
                int rDe = de < 0 ? -1 : Math.max(0, rodadaPrincipalOu(c, de));
                int rPara = de < 0 ? 0 : Math.max(rDe + 1, rodadaPrincipalOu(c, para));
                est.anim = ChavePintor.transicao(c, rDe, rPara, reduzido);
                break;
        }
        return est;
    }

    // ---- resolução onda do servidor → rodada interna do snapshot ---------------------------------

    /** Rodada INTERNA da onda {@code onda} da seção principal na vista da transição, ou {@code -1}. */
    static int rodadaPrincipal(ChaveIndice c, int onda) {
        // The first match in section 0 wins. Unknown waves and views not yet loaded both give -1.
        if (c.vista == null || onda < 0) return -1;
        for (ConfrontoVista cv : c.secao((byte) 0)) if (cv.rodada() == onda) return cv.rodadaSecao();
        return -1;
    }

    private static int rodadaPrincipalOu(ChaveIndice c, int onda) {
        int r = rodadaPrincipal(c, onda);
        // If the wave is not found in the snapshot, the wave number itself is used as the internal
        // round.
        return r >= 0 ? r : onda;
    }

    /** <b>Algum</b> confronto de grupo da vista ainda sem vencedor. */
    private static boolean gruposAbertos(ChaveIndice c) {
        // A winner of 0 counts as undecided. An empty group section gives false.
        for (ConfrontoVista cv : c.secao((byte) 4)) if (cv.vencedor() == 0) return true;
        return false;
    }

    // ---- layout e desenho ----------------------------------------------------------------------

    /** O {@link ChaveLayout} da topologia simples para a caixa dada. */
    public static ChaveLayout.Resultado layout(Pincel p, int[] caixa, Estado est) {
        ChaveLayout.Entrada in = new ChaveLayout.Entrada();
        in.largura = p::largura;
        in.area = area(caixa);
        in.rodadas = est.chave.rodadas;
        // anim.de is -1 on the draw, and the collapse never goes below round 0.
        in.recolherAte = Math.max(0, est.anim == null ? 0 : est.anim.de);
        in.bloco = est.bloco;
        return ChaveLayout.calcular(in);
    }

    /** Faixa estreita logo abaixo do topo da caixa pra receber o cabeçalho. */
    private static int[] banda(int[] caixa) {
        // Example: box {0, 0, 400, 300} gives band {12, 6, 376, 18}, which ends at y 24, inside
        // the 30 px top of area().
        return new int[]{caixa[0] + 12, caixa[1] + 6, caixa[2] - 24, 18};
    }

    private static int[] area(int[] caixa) {
        // Height never goes below 40. Example: box height 300 gives 300 - 30 - 44 = 226, and box
        // height 100 gives 40.
        int topo = 30;
        int rodapeReserva = 44; // dica + cartão (folga mínima)
        return new int[]{caixa[0] + 12, caixa[1] + topo, caixa[2] - 24,
                Math.max(40, caixa[3] - topo - rodapeReserva)};
    }

    /** Nomes das fases que o cabeçalho cruza: {velha (ou null), nova}. */
    private static String[] nomes(Textos tx, Estado est, int rodadas) {
        String sorteio = tx.t("torneio.transicao.sorteio");
        // For double elimination, heats and groups the old name is always null, so the header only
        // brings in the new phase.
        if (est.dupla != null) {
            // de < 0 é o sorteio; nas demais a fase vem do diagrama.
            String novo = est.de < 0 ? sorteio : ChaveVistas.Dupla.nomeFase(tx, est.chave);
            // A champion replaces the phase name with the closed label, even right after the draw.
            if (est.chave.campeao() != null) novo = tx.t("torneio.chave.encerrado");
            return new String[]{null, novo};
        }
        if (est.baterias != null) {
            ChaveVistas.Baterias b = new ChaveVistas.Baterias(est.chave);
            return new String[]{null, est.de < 0 ? sorteio : b.fase(tx)};
        }
        if (est.linhaGrupos != null) return new String[]{null, est.de < 0 ? sorteio : tx.t("torneio.grupos.fase")};
        ChavePintor.Transicao ta = est.anim;
        // With groups in the view, origin -1 is the group phase rather than the draw.
        boolean mata = est.chave.vista != null && !est.chave.vista.grupos().isEmpty();
        String velha = ta.de < 0 ? (mata ? tx.t("torneio.grupos.fase") : null)
                : TorneioFormato.nomeRodada(tx, ta.de, rodadas);
        // The destination round is clamped to 0 and up to rodadas - 1 before it is named.
        String novo = ta.de < 0 && !mata ? sorteio
                : TorneioFormato.nomeRodada(tx, Math.min(rodadas - 1, Math.max(0, ta.para)), rodadas);
        return new String[]{velha, novo};
    }

    /** Desenha o frame completo da transição: fundo, cabeçalho, cena, cartão e dica de pular. */
    public static void desenhar(Pincel p, Textos tx, int[] caixa, Estado est) {
        TransicaoLinhaTempo L = est.linha();
        long t = est.t();
        float entrada = L.entrada(t);
        float saida = L.saida(t);
        // Fade-in and fade-out multiply, so the whole frame, card and skip hint included, fades as
        // one.
        p.comAlfa(entrada * saida, () -> {
            if (est.fundo) {
                p.fill(caixa[0], caixa[1], caixa[0] + caixa[2], caixa[1] + caixa[3], Cores.alfa(0xFF070D15, 0.88F));
                p.halo(caixa[0] + caixa[2] / 2f, caixa[1] + caixa[3] * 0.45F, caixa[2] * 0.6F, caixa[3] * 0.5F,
                        0xFFE9845C, 0.1F);
            }

            int[] a = area(caixa);
            String[] n = nomes(tx, est, est.chave.rodadas);
            // Locale.ROOT keeps the uppercase independent of the player's locale.
            ChavePintor.banda(p, banda(caixa), n[0] == null ? null : n[0].toUpperCase(Locale.ROOT),
                    n[1].toUpperCase(Locale.ROOT), L.cabecalhoSai(t), L.cabecalhoEntra(t), L.reduzido,
                    est.chave.vista == null ? "" : est.chave.vista.nome(), "");

            if (est.anim != null) {
                // Receives the full box because layout() derives the area itself.
                simples(p, tx, caixa, est);
            } else if (est.dupla != null) {
                dupla(p, tx, a, est);
            } else if (est.baterias != null) {
                baterias(p, tx, a, est);
            } else {
                grupos(p, tx, a, est);
            }

            // Cartão "sua próxima partida", com o tempo restante quando a chamada ainda não chegou.
            float cart = L.cartao(t);
            if (est.meuConfronto >= 0 && cart > 0) {
                String titulo = tx.t(est.de < 0 ? "torneio.transicao.primeira" : "torneio.transicao.proxima");
                // The countdown only shows while the call is still ahead. Example: call at 65000
                // and now 5000 passes 60000 ms to duracao. Otherwise only "#N" is shown.
                String linha = est.minhaChamadaMs > est.servidorAgora
                        ? tx.t("torneio.transicao.em", "#" + est.meuConfronto,
                                TorneioFormato.duracao(tx, est.minhaChamadaMs - est.servidorAgora))
                        : "#" + est.meuConfronto;
                // The card sits 38 px above the bottom, inside the 44 px reserved by area().
                ChavePintor.cartao(p, caixa[0] + caixa[2] / 2f, caixa[1] + caixa[3] - 38, titulo, linha, cart);
            }
            if (L.podePular(t)) {
                String sk = tx.t("torneio.transicao.pular");
                p.texto(sk, caixa[0] + caixa[2] - 10, caixa[1] + caixa[3] - 12, Cores.alfa(0xFF8C9DAC, 0.8F), false, 2);
            }
        });
    }

    private static void simples(Pincel p, Textos tx, int[] caixa, Estado est) {
        ChavePintor.Transicao ta = est.anim;
        ChaveLayout.Resultado L = layout(p, caixa, est);
        ChavePintor.Quadro q = new ChavePintor.Quadro();
        q.L = L;
        q.c = est.chave;
        q.tx = tx;
        q.servidorAgora = est.servidorAgora;
        q.anim = ta;
        // Rolagem manual quando houver; senão foca o destino da animação.
        q.rolagem = est.rolagem >= 0 ? ChaveLayout.rolagem(L, est.rolagem) : foco(L, ta);
        ChavePintor.desenhar(p, q);
    }

    private static void dupla(Pincel p, Textos tx, int[] a, Estado est) {
        ChaveDuplaLayout.Entrada in = new ChaveDuplaLayout.Entrada();
        in.largura = p::largura;
        in.area = a;
        in.chave = est.chave;
        // A aba segue o movimento em foco (o do usuário, senão o primeiro): destino na seção 1 abre a aba 2.
        in.aba = 1;
        ChaveDuplaPintor.Mov alvo = null;
        // The last move marked as the user's wins. Only when there is none does the first move
        // take focus.
        for (ChaveDuplaPintor.Mov m : est.dupla.movs) if (m.meu()) alvo = m;
        if (alvo == null && !est.dupla.movs.isEmpty()) alvo = est.dupla.movs.get(0);
        if (alvo != null) {
            ConfrontoVista cv = est.chave.porId(alvo.destino());
            // Any other section, or a destination missing from the view, keeps tab 1.
            if (cv != null && cv.secao() == 1) in.aba = 2;
        }
        ChaveDuplaLayout.Resultado L = ChaveDuplaLayout.calcular(in);
        ChaveDuplaPintor.Quadro q = new ChaveDuplaPintor.Quadro();
        q.L = L;
        q.c = est.chave;
        q.tx = tx;
        q.servidorAgora = est.servidorAgora;
        q.anim = est.dupla;
        // Centra o destino do movimento em foco quando a área rola; a rolagem manual prevalece.
        int rol = 0;
        if (L.rola && alvo != null && L.visivel(alvo.destino())) {
            // Puts the destination's y at the viewport middle, limited to [0, alturaConteudo -
            // viewport height]. Example: cy 500, viewport y 100 and height 200 give 300.
            rol = Math.max(0, Math.min(L.alturaConteudo - L.viewport[3],
                    Math.round(L.cy(alvo.destino(), alvo.ladoDest()) - L.viewport[1] - L.viewport[3] / 2f)));
        }
        // The inner max(0, …) keeps manual scroll at 0 when the content is shorter than the
        // viewport.
        q.rolagem = est.rolagem >= 0 ? Math.max(0, Math.min(Math.max(0, L.alturaConteudo - L.viewport[3]),
                est.rolagem)) : rol;
        ChaveDuplaPintor.desenhar(p, q);
    }

    private static void baterias(Pincel p, Textos tx, int[] a, Estado est) {
        List<BateriaVista> bats = BateriasPintor.baterias(est.chave);
        BateriasLayout.Entrada in = new BateriasLayout.Entrada();
        in.area = a;
        in.linhas = new int[bats.size()];
        for (int i = 0; i < bats.size(); i++) in.linhas[i] = bats.get(i).linhas().size();
        in.decisiva = BateriasPintor.decisiva(bats);
        BateriasPintor.Quadro q = new BateriasPintor.Quadro();
        q.L = BateriasLayout.calcular(in);
        q.baterias = bats;
        q.tx = tx;
        q.servidorAgora = est.servidorAgora;
        q.anim = est.baterias;
        // Quando a área rola, leva o cartão da bateria decisiva ao topo; sem decisiva, fica no início.
        int dec = in.decisiva;
        // 8 px of margin above the decisive card. dec = -1, meaning no decisive heat, or a missing
        // card keeps scroll at 0.
        q.rolagem = q.L.rola && dec >= 0 && q.L.cartoes[dec] != null
                ? BateriasLayout.rolagem(q.L, q.L.cartoes[dec][1] - q.L.viewport[1] - 8) : 0;
        BateriasPintor.desenhar(p, q);
    }

    private static void grupos(Pincel p, Textos tx, int[] a, Estado est) {
        List<GrupoVista> gs = GruposPintor.grupos(est.chave);
        GruposLayout.Entrada in = new GruposLayout.Entrada();
        in.largura = p::largura;
        in.area = a;
        in.linhas = new int[gs.size()];
        for (int i = 0; i < gs.size(); i++) in.linhas[i] = gs.get(i).linhas().size();
        in.v = tx.t("torneio.grupos.col.v");
        in.d = tx.t("torneio.grupos.col.d");
        in.saldo = tx.t("torneio.grupos.col.saldo");
        in.pts = tx.t("torneio.grupos.col.pts");
        GruposPintor.Quadro q = new GruposPintor.Quadro();
        q.L = GruposLayout.calcular(in);
        q.c = est.chave;
        q.tx = tx;
        q.servidorAgora = est.servidorAgora;
        // Reduced mode lights up at once. Live, it ramps from 0 at 800 ms to 1 at 2600 ms.
        // Example: t 1700 gives 0.5.
        q.acende = est.linha().reduzido ? 1f
                : Math.max(0f, Math.min(1f, (est.t() - 800L) / 1800f)); // ao vivo: depois do título
        GruposPintor.desenhar(p, q);
    }

    /**
     * Rolagem do quadro simples que centra o destino do movimento do usuário ou, sem ele, o primeiro
     * destino visível. Zero quando nada rola ou não há movimento a seguir.
     */
    private static int foco(ChaveLayout.Resultado L, ChavePintor.Transicao ta) {
        if (!L.rola) return 0;
        // O último movimento do usuário tem preferência; senão o primeiro com destino visível.
        ChavePintor.Mov alvo = null;
        // The user's move is used even if its destination is not visible. Only without one does
        // visibility decide.
        for (ChavePintor.Mov m : ta.movs) if (m.meu()) alvo = m;
        if (alvo == null && !ta.movs.isEmpty())
            for (ChavePintor.Mov m : ta.movs)
                if (L.visivel(m.rDest(), m.iDest())) {
                    alvo = m;
                    break;
                }
        // Without moves, or with no visible destination, the view stays at the top.
        if (alvo == null) return 0;
        return ChaveLayout.centrar(L, alvo.rDest(), alvo.iDest(), alvo.ladoDest());
    }
}
