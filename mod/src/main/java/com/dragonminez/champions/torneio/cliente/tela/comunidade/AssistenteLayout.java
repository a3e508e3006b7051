package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.torneio.cliente.tela.TorneiosLayout;

/** Geometria em duas colunas do assistente: trilho fixo dos seis passos à esquerda e o
 *  caderno do passo atual à direita. Puro e determinístico; a rolagem não entra aqui:
 *  a área já sai sem o rodapé. */
public final class AssistenteLayout {

    private AssistenteLayout() {}

    public static final class Resultado {
        public int W, H;
        public boolean compacto;
        /** Coluna esquerda, sempre ocupando a altura inteira do corpo. */
        public Molduras.Painel trilho;
        /** Coluna direita: o caderno do passo com moldura própria. */
        public Molduras.Painel conteudo;

        /** Uma fileira por passo (índice fixo 0..5), para clique e tooltip. */
        public int[][] passos;
        /** Quanto o texto do passo é empurrado dentro da fileira para dar lugar ao losango. */
        public int recuoPasso;

        /** Rótulo e caixa do código de entrada (sempre presentes). */
        public int[] rotuloCodigo, codigo;
        /** Linha de estado do rascunho e a da lotação, que só vem quando cabe. */
        public int[] estado, ativos;

        /** Área do formulário e faixa do rodapé (voltar · meio · avançar). */
        public int[] area, rodape;
        public int[] voltar, avancar, meio;
    }

    public static final class Entrada {
        public TorneiosLayout.Medida largura = s -> s == null ? 0 : s.length() * 6;
        /** Títulos curtos dos seis passos, na ordem. */
        public String[] passos = new String[6];
        public String rotuloCodigo = "";
        /** Pior caso estável para o código dimensionar a trilha. */
        public String codigo = "0000-00";
        /** Frases mais compridas do estado e da lotação, no idioma atual. */
        public String estado = "", ativos = "";
        /** Rótulos do rodapé, pior caso por botão. */
        public String[] voltar = {""}, avancar = {""};
    }

    /**
     * Builds the whole geometry from the window size; every rect is {x, y, w, h}. Example with the
     * default measure of 6 px per char: a 20-char step title needs 20*6 + 12 + 4 = 136, so rw =
     * max(100, min(30% of block, 156)) = 156 once the block is at least 520 wide.
     */
    public static Resultado calcular(int W, int H, Entrada e) {
        Resultado R = new Resultado();
        R.W = W; R.H = H;
        boolean c = R.compacto = Molduras.compacto(H);
        TorneiosLayout.Medida L = e.largura;

        int[] b = TorneiosLayout.bloco(W, H);

        // Trilho: largura pedida pela frase mais comprida (passos, código, estado e
        // lotação), entre 100 e 30% do bloco.
        int ic = c ? 5 : 7;
        // The text is pushed past the diamond: the icon size (5 or 7) plus a 5 px gap. The painter
        // uses the same icon size.
        R.recuoPasso = ic + 5;
        int precisa = 0;
        for (String s : e.passos) precisa = Math.max(precisa, L.largura(s) + R.recuoPasso + 4);
        precisa = Math.max(precisa, L.largura(e.rotuloCodigo));
        precisa = Math.max(precisa, L.largura(e.codigo) + 12);
        precisa = Math.max(precisa, L.largura(e.estado));
        precisa = Math.max(precisa, L.largura(e.ativos));
        // The 100 px floor wins over the 30% cap, so on a narrow block the trail can take more
        // than 30%.
        int rw = Math.max(100,
                Math.min(b[2] * 30 / 100, precisa + 16 + 4));
        R.trilho = Molduras.painel(new int[]{b[0], b[1], rw, b[3]}, H);
        R.conteudo = Molduras.painel(new int[]{b[0] + rw + 8, b[1],
                b[2] - rw - 8, b[3]}, H);

        // Coluna esquerda, de cima para baixo: seis passos, rótulo do código, caixa e
        // estado. A lotação vai ao pé do trilho e some se não couber.
        int[] a = R.trilho.area;
        int ph = c ? 12 : 15;
        int y = a[1];
        R.passos = new int[6][];
        for (int i = 0; i < R.passos.length; i++) {
            R.passos[i] = new int[]{a[0], y, a[2], ph};
            // Rows are separated by a 1 px gap. Non-compact, the six rows take 6*(15+1) = 96 px.
            y += ph + 1;
        }
        y += c ? 4 : 8;
        int rot = c ? 10 : 12;
        int ch = c ? 13 : 18;
        R.rotuloCodigo = new int[]{a[0], y, a[2], rot}; y += rot + 2;
        R.codigo = new int[]{a[0], y, a[2], ch}; y += ch + 2;
        R.estado = new int[]{a[0], y, a[2], 10};
        y += 12;
        int fim = a[1] + a[3];
        // The capacity line is pinned to the foot of the trail. It is null when its text is empty
        // or when it would start above the end of the state line.
        R.ativos = (!e.ativos.isEmpty() && y + 10 <= fim)
                ? new int[]{a[0], fim - 10, a[2], 10}
                : null;

        // Caderno → caixa de conteúdo, rodapé com voltar · meio · avançar.
        int[] ca = R.conteudo.area;
        int fh = c ? 14 : 18;
        int vw = 0, aw = 0;
        for (String s : e.voltar) vw = Math.max(vw, L.largura(s) + 22);
        for (String s : e.avancar) aw = Math.max(aw, L.largura(s) + 16);
        // The caps of a third and a half keep the two buttons from overlapping. The middle gets
        // what is left after 6 px gaps and is clamped to 0.
        vw = Math.min(vw, ca[2] / 3);
        aw = Math.min(aw, ca[2] / 2);
        R.rodape = new int[]{ca[0], ca[1] + ca[3] - fh, ca[2], fh};
        R.voltar = new int[]{ca[0], R.rodape[1], vw, fh};
        R.avancar = new int[]{ca[0] + ca[2] - aw, R.rodape[1], aw, fh};
        R.meio = new int[]{R.voltar[0] + vw + 6, R.rodape[1],
                Math.max(0, R.avancar[0] - 6 - (R.voltar[0] + vw + 6)), fh};

        int g = c ? 4 : 6;
        // Leaves 5 px on the right and a gap above the footer. The height never drops below 20,
        // even if that reaches into the footer.
        R.area = new int[]{ca[0], ca[1], ca[2] - 5,
                Math.max(20, R.rodape[1] - g - ca[1])};
        return R;
    }
}
