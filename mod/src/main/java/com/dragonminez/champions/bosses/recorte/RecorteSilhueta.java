package com.dragonminez.champions.bosses.recorte;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Silhueta do recorte como grade de células ('#' = sólida), lida de JSON.
 * A linha 0 da grade é o topo: v cresce de baixo pra cima.
 */
public final class RecorteSilhueta {

    public final int colunas;
    public final int linhas;
    // tamanho da célula em px do recorte
    public final double pxPorCelula;
    // origem (u,v) da célula 0 no quadro do recorte, em px.
    public final double u0;
    public final double v0;

    private final String[] grade;

    public RecorteSilhueta(int colunas, int linhas, double pxPorCelula, double u0, double v0, String[] grade) {
        this.colunas = colunas;
        this.linhas = linhas;
        this.pxPorCelula = pxPorCelula;
        this.u0 = u0;
        this.v0 = v0;
        this.grade = grade;
    }

    // o JSON
    public static RecorteSilhueta de(JsonObject o) {
        JsonArray jo = o.getAsJsonArray("grade");
        String[] g = new String[jo.size()];
        for (int i = 0; i < g.length; i++) g[i] = jo.get(i).getAsString();
        // linhas comes from the grid size and colunas from the JSON. Rows shorter than colunas are
        // allowed.
        return new RecorteSilhueta(o.get("colunas").getAsInt(), g.length,
                o.get("pxPorCelula").getAsDouble(), o.get("u0").getAsDouble(),
                o.get("v0").getAsDouble(), g);
    }

    /** Célula sólida nessa coordenada px? (u,v) no quadro do recorte. */
    public boolean dentro(double u, double v) {
        int col = (int) Math.floor((u - u0) / pxPorCelula);
        // Row 0 is the top. With linhas 4, v - v0 = 2.5 cells gives floor 2, which is row 1.
        int linha = linhas - 1 - (int) Math.floor((v - v0) / pxPorCelula);
        if (col < 0 || linha < 0 || col >= colunas || linha >= linhas) return false;
        String l = grade[linha];
        // Positions past the end of a short row count as empty.
        return col < l.length() && l.charAt(col) == '#';
    }

    /**
     * Ponto no CHÃO (px,pz) cai dentro da silhueta deitada à frente do boss?
     * A frente (menos o recuo) vira v e o lado vira u, ambos convertidos pra px.
     * @param blocosPorPx blocos por px do recorte; sem valor positivo devolve false.
     */
    public boolean noChao(double px, double pz, double bx, double bz, double yaw, double blocosPorPx, double recuo) {
        // This also rejects zero and NaN before the divisions below.
        if (!(blocosPorPx > 0)) return false;
        double fx = RecorteRegras.frenteX(yaw), fz = RecorteRegras.frenteZ(yaw);
        double dx = px - bx, dz = pz - bz;
        double frente = dx * fx + dz * fz - recuo;   // <0 = nas costas do recorte, fora da silhueta de frente
        // frente and lado equal v and u in blocks, undoing RecorteSombraMalha.x/z, so mesh points
        // map back to the same grid cells.
        double lado = dx * fz - dz * fx;             // u positivo vai pra esquerda
        return frente >= 0 && dentro(lado / blocosPorPx, frente / blocosPorPx);
    }

    public boolean cel(int col, int linha) {
        if (linha < 0 || linha >= linhas || col < 0 || col >= colunas) return false;
        String l = grade[linha];
        return col < l.length() && l.charAt(col) == '#';
    }

    public int celulas() {
        int n = 0;
        for (String l : grade) for (int i = 0; i < l.length(); i++) if (l.charAt(i) == '#') n++;
        return n;
    }
}
