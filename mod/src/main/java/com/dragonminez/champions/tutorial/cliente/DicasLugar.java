package com.dragonminez.champions.tutorial.cliente;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/** Escolhe onde a dica fica e como o texto quebra: perto do rodape, fora da area do chat. */
final class DicasLugar {
    /** Folga entre a dica e a area do chat. */
    static final int FOLGA = 4;
    /** Margem minima ate a borda da tela. */
    static final int BORDA = 8;
    /** Largura minima pra placa ao lado do chat. */
    static final int MENOR = 150;

    private DicasLugar() {}

    /** Posicao da placa e a largura que cabe nela. */
    record Lugar(int x, int y, int cabe) {}

    /**
     * Centraliza a placa acima do rodape. Se ela encosta na area do chat, sobe
     * acima dele quando ainda fica na metade de baixo da tela; senao vai pra
     * direita do chat se sobrarem {@link #MENOR} px; senao fica no lugar padrao.
     */
    static Lugar achar(int sw, int sh, int largura, int altura, int[] chat) {
        int livre = sw - 2 * BORDA;
        int w = Math.min(largura, livre);
        int x = (sw - w) / 2;
        // Height is added below this line: with sh 240 and altura 30, y is 152.
        int y = sh - 58 - altura; // acima da barra do jogo
        if (chat != null && encosta(x, y, w, altura, chat)) {
            int yCima = chat[1] - FOLGA - altura;
            // Above the chat only if the plate's top stays 12 px below mid-screen: with sh 240,
            // yCima must be at least 132.
            if (yCima >= sh / 2 + 12) return new Lugar(x, yCima, livre);

            // Ao lado do chat, so se couber a largura minima.
            int xDir = chat[2] + FOLGA + 2;
            int larguraDir = sw - BORDA - xDir;
            // The fallback keeps the centred spot even though it overlaps the chat.
            if (larguraDir < MENOR) return new Lugar(x, y, livre);
            return new Lugar(xDir, y, larguraDir);
        }
        return new Lugar(x, y, livre);
    }

    /**
     * Quebra por palavra usando o medidor da fonte passado pelo chamador. No
     * maximo {@code maxLinhas}; a ultima guarda o excesso (o chamador corta com
     * reticencias).
     */
    static List<String> quebra(String s, int largura, int maxLinhas, ToIntFunction<String> medida) {
        List<String> lista = new ArrayList<>();
        String linha = "";
        for (String palavra : s.split(" ")) {
            String candidato = linha.isEmpty() ? palavra : linha + " " + palavra;
            // Once maxLinhas - 1 lines are filled, everything left joins the last line. A single
            // word wider than largura stays whole on its own line.
            if (!linha.isEmpty() && lista.size() != maxLinhas - 1 && medida.applyAsInt(candidato) > largura) {
                lista.add(linha);
                linha = palavra;
            } else linha = candidato;
        }
        lista.add(linha);
        return lista;
    }

    /** Se {@code x,y,w,h} encosta no box (com folga) da area do chat. */
    static boolean encosta(int x, int y, int w, int h, int[] box) {
        // Strict comparisons: boxes that meet exactly at the gap do not touch.
        return x < box[2] + FOLGA && x + w > box[0] - FOLGA
                && y < box[3] + FOLGA && y + h > box[1] - FOLGA;
    }

    /** Uniao de duas areas (null = nenhuma de um lado). */
    static int[] junta(int[] a, int[] b) {
        if (a == null || b == null) return a == null ? b : a;
        // Bounding box of both areas.
        return new int[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }
}
