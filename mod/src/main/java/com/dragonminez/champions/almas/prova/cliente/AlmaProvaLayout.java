package com.dragonminez.champions.almas.prova.cliente;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * A geometria das telas de prova de almas. Cálculo puro, sem dependência de
 * renderização; as posições escalam a partir de uma tela de referência de
 * 640x360.
 */
public final class AlmaProvaLayout {
    private AlmaProvaLayout() {}

    /** Tamanho do botão principal. */
    static final int BOTAO_W = 116, BOTAO_H = 22;
    /** Tamanho do botão de voltar, no canto. */
    static final int VOLTAR_W = 74, VOLTAR_H = 18;
    /** Altura de uma linha de texto corrido. */
    static final int LINHA = 10;

    /** Maior escala (2, 1.5 ou 1) em que o título cabe em {@code max}. */
    static float escalaTitulo(String titulo, int max, java.util.function.ToIntFunction<String> largura) {
        int w = largura.applyAsInt(titulo);
        // Example: a title 100 wide with max 250 gives 2 (200 fits); with max 160 it gives 1.5
        // (150). It falls back to 1 even when the title still overflows.
        for (float e : new float[]{2.0f, 1.5f}) if (w * e <= max) return e;
        return 1.0f;
    }

    /** Posições da tela de confronto. */
    public static final class Vs {
        public int W, H;
        public int topo, base;
        public int tamRetrato;
        public int jogadorX, jogadorPe, jogadorEscala;
        public int voceX, voceY, vsY;

        public int tituloY, subY, textoY;
        /** Escala do título. */
        public float tituloEsc;
        /** Retângulo do retrato: x, y, largura, altura. */
        public int[] retrato;
        public int[] botao, voltar;

        /** Larguras dos trapézios esquerdo e direito, no topo e na base. */
        public float corteEsqTopo, corteEsqBase, corteDirTopo, corteDirBase;
        /** Linhas do texto corrido, quebradas pela largura medida na fonte. */
        public List<String> linhas = new ArrayList<>();
    }

    /** Posições da tela de vitória. */
    public static final class Vitoria {
        public int W, H;
        public int tamRetrato;
        public int tituloY, falaY, liberadoY;
        public float tituloEsc;
        public int[] retrato, botao, voltar;
        public List<String> fala = new ArrayList<>();
    }

    /** Monta a geometria da tela de confronto. */
    public static Vs vs(int W, int H, String titulo, String texto,
                        java.util.function.ToIntFunction<String> largura) {
        Vs v = new Vs();
        v.W = W;
        v.H = H;
        // Scale against the 640x360 reference. At 1280x720 both sx and sy are 2.
        float sy = H / 360f, sx = W / 640f;

        v.voltar = new int[]{8, 8, VOLTAR_W, VOLTAR_H};

        // Botão ancorado embaixo; o texto corrido sobe a partir dele.
        v.tituloEsc = escalaTitulo(titulo, W - 2 * (VOLTAR_W + 12), largura);
        v.tituloY = Math.round(18f * sy);
        v.subY = v.tituloY + Math.round(8f * v.tituloEsc) + Math.max(6, Math.round(10f * sy));
        v.botao = new int[]{(W - BOTAO_W) / 2, H - BOTAO_H - Math.max(6, Math.round(32f * sy)),
                BOTAO_W, BOTAO_H};
        v.linhas = quebrar(texto, W - 32, largura);
        // The text block ends 6 above the button, one LINHA per line. For example, 3 lines start
        // 36 above the button's top.
        v.textoY = v.botao[1] - 6 - v.linhas.size() * LINHA;

        v.topo = v.subY + 14;
        v.base = v.textoY - 6;
        // The band is never shorter than 40, even if long text pushes base above topo.
        int ph = Math.max(LINHA * 4, v.base - v.topo);

        v.corteEsqTopo = 330 * sx;
        v.corteEsqBase = 290 * sx;
        v.corteDirTopo = 310 * sx;
        v.corteDirBase = 350 * sx;

        // Retrato centrado na faixa, com lado par e no máximo 128.
        v.tamRetrato = Math.min(Math.min(128, Math.round(128 * sx)), ph - 24);
        v.tamRetrato -= v.tamRetrato % 2;
        // 474 is the portrait's centre x on the 640-wide reference.
        int rx = Math.round(474 * sx) - v.tamRetrato / 2;
        int ry = v.topo + (ph - v.tamRetrato) / 2 - Math.round(4f * sy);
        v.retrato = new int[]{rx, ry, v.tamRetrato, v.tamRetrato};

        v.jogadorX = Math.round(150 * sx);
        v.jogadorPe = v.base - 6;
        v.jogadorEscala = Math.max(18, Math.round(ph * 0.40f));
        v.voceX = Math.round(58 * sx);
        v.voceY = v.base - LINHA * 2;
        v.vsY = v.topo + ph / 2 - 12;
        return v;
    }

    /** Monta a geometria da tela de vitória, de baixo para cima. */
    public static Vitoria vitoria(int W, int H, String titulo, String fala,
                                  java.util.function.ToIntFunction<String> largura) {
        Vitoria v = new Vitoria();
        v.W = W;
        v.H = H;
        float sy = H / 360f;
        v.voltar = new int[]{8, 8, VOLTAR_W, VOLTAR_H};
        v.botao = new int[]{(W - BOTAO_W) / 2, H - BOTAO_H - Math.max(8, Math.round(72f * sy)),
                BOTAO_W, BOTAO_H};

        // Textos empilhados acima do botão.
        v.liberadoY = v.botao[1] - 12 - 5;
        v.fala = quebrar(fala, W - LINHA * 4, largura);
        v.falaY = v.liberadoY - 6 - v.fala.size() * LINHA;
        v.tituloEsc = escalaTitulo(titulo, W - LINHA * 4, largura);
        // The title is treated as 8*tituloEsc tall, with 8 above fala and 6 more spacing.
        v.tituloY = v.falaY - 8 - Math.round(8f * v.tituloEsc) - 6;

        // Retrato de 32 a 128, sempre par.
        int livre = v.tituloY - 14 - Math.max(LINHA, Math.round(LINHA * 4.0f * sy));
        // The 32 floor can exceed the free space on short screens. The portrait's y is then held
        // at LINHA or lower down.
        v.tamRetrato = Math.max(32, Math.min(128, livre));
        v.tamRetrato -= v.tamRetrato % 2;
        v.retrato = new int[]{(W - v.tamRetrato) / 2, Math.max(LINHA, v.tituloY - 14 - v.tamRetrato),
                v.tamRetrato, v.tamRetrato};
        return v;
    }

    /** Quebra por palavra na largura medida pela fonte real. */
    public static List<String> quebrar(String texto, int max, java.util.function.ToIntFunction<String> largura) {
        List<String> l = new ArrayList<>();
        // Null or blank text gives an empty list, so no lines are reserved.
        if (texto == null || texto.isBlank()) return l;
        StringBuilder atual = new StringBuilder();
        for (String p : texto.trim().split("\\s+")) {
            String tenta = atual.isEmpty() ? p : atual + " " + p;
            // A word wider than max is never split; it gets a line of its own and overflows.
            if (largura.applyAsInt(tenta) > max && !atual.isEmpty()) {
                l.add(atual.toString());
                atual = new StringBuilder(p);
            } else atual = new StringBuilder(tenta);
        }
        if (!atual.isEmpty()) l.add(atual.toString());
        return l;
    }

    /** Se o ponto (x, y) cai dentro do retângulo {@code r}. */
    public static boolean dentro(int[] r, double x, double y) {
        // Half-open: the right and bottom edges fall outside.
        return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }
}
