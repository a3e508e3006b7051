package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.amanhecer.AmTelaCalc;

import java.util.function.ObjIntConsumer;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A face pública do HUD do Amanhecer: textos, títulos e placas que os HUDs das etapas (e os do
 * Natal) desenham com o mesmo estilo, e o quadro do HUD do show depois da GUI.
 */
public final class AmHud {

    private AmHud() {
    }

    /** Quem trata o aperto de um QTE do show (o Natal pluga o seu). */
    public static ObjIntConsumer<AmShow.Evento> QTE_APERTO;

    /** Margem de baixo das caixas do HUD (acima da hotbar). */
    static final float BASE = 40f;

    /**
     * Estilo de uma placa: raio dos cantos, fundo, borda e acento (ARGB), quanto da borda e do
     * acento já foi traçado (0..1), o lado do acento ("esq", "dir"; null = embaixo), brilho
     * deslizante (-1 = nenhum) e a sua cor, e a opacidade.
     */
    public record Placa(float raio, int fundo, int borda, int acento, double linha, double acentoK,
                        String lado, double brilho, int corBrilho, double alfa) {
    }

    public static Placa placa(float raio, int fundo, int borda, int acento, double linha, double acentoK,
                              String lado, double brilho, int corBrilho, double alfa) {
        return new Placa(raio, fundo, borda, acento, linha, acentoK, lado, brilho, corBrilho, alfa);
    }

    /** Desenha a placa na caixa (x, y, w, h). */
    public static void placa(GuiGraphics g, float x, float y, float w, float h, Placa p) {
        if (p == null || p.alfa() < 0.02 || w <= 0 || h <= 0) return;
        float r = Math.min(p.raio(), Math.min(w, h) / 2f);
        float[] c = {r, r, r, r};
        float[] xy = {
                x + c[0], y, x + w - c[1], y, x + w, y + c[1], x + w, y + h - c[2],
                x + w - c[2], y + h, x + c[3], y + h, x, y + h - c[3], x, y + c[0]};
        AmDesenho.poligono(g, xy, AmDesenho.alfa(p.fundo(), p.alfa()));
        if (p.linha() > 0.001 && (p.borda() >>> 24) != 0)
            AmDesenho.contorno(g, parcial(xy, p.linha()), 1f, AmDesenho.alfa(p.borda(), p.alfa()));
        if (p.acentoK() > 0.001 && p.acento() != 0) {
            int cor = AmDesenho.alfa(0xFF000000 | p.acento(), p.alfa());
            double k = AmTelaCalc.ss(p.acentoK());
            if ("dir".equals(p.lado()) || "esq".equals(p.lado())) {
                float ah = (float) ((h - 2 * r) * k);
                float ax = "dir".equals(p.lado()) ? x + w - 2f : x;
                AmDesenho.retangulo(g, ax, y + (h - ah) / 2f, 2f, ah, cor);
            } else {
                float aw = (float) (w * k);
                AmDesenho.retangulo(g, x + (w - aw) / 2f, y + h - 1f, aw, 1f, cor);
            }
        }
        if (p.brilho() > -0.3 && p.brilho() < 1.3) {
            float bx = x + (float) (w * p.brilho());
            float bw = Math.max(4f, w * 0.12f);
            AmDesenho.gradienteH(g, bx - bw, y, bw, h, 0, AmDesenho.alfa(p.corBrilho(), p.alfa()));
            AmDesenho.gradienteH(g, bx, y, bw, h, AmDesenho.alfa(p.corBrilho(), p.alfa()), 0);
        }
    }

    /** Os primeiros k (0..1) do contorno fechado xy, medidos pelo comprimento. */
    static float[] parcial(float[] xy, double k) {
        if (k >= 0.999) {
            float[] f = new float[xy.length + 2];
            System.arraycopy(xy, 0, f, 0, xy.length);
            f[xy.length] = xy[0]; f[xy.length + 1] = xy[1];
            return f;
        }
        int n = xy.length / 2;
        double total = 0;
        for (int i = 0; i < n; i++) total += seg(xy, i, (i + 1) % n);
        double resta = total * Math.max(0, k);
        float[] out = new float[xy.length + 2];
        out[0] = xy[0]; out[1] = xy[1];
        int m = 2;
        for (int i = 0; i < n && resta > 0; i++) {
            int j = (i + 1) % n;
            double s = seg(xy, i, j);
            double u = s <= 1e-6 ? 1 : Math.min(1, resta / s);
            out[m++] = (float) (xy[i * 2] + (xy[j * 2] - xy[i * 2]) * u);
            out[m++] = (float) (xy[i * 2 + 1] + (xy[j * 2 + 1] - xy[i * 2 + 1]) * u);
            resta -= s;
        }
        return java.util.Arrays.copyOf(out, m);
    }

    static double seg(float[] xy, int i, int j) {
        return Math.hypot(xy[j * 2] - xy[i * 2], xy[j * 2 + 1] - xy[i * 2 + 1]);
    }

    public static String texto(String chave) { return AmCombateHud.texto(chave); }

    public static String up(String s) { return AmCombateHud.up(s); }

    public static float larg(String s) { return AmCombateHud.larg(s); }

    public static void txt(GuiGraphics g, String s, float x, float y, int rgb, double a, float k) {
        AmCombateHud.txt(g, s, x, y, rgb, a, k);
    }

    public static float alturaTitulo(float esc) { return AmCombateHud.alturaTitulo(esc); }

    public static float larguraTitulo(String s, float esc) { return AmCombateHud.larguraTitulo(s, esc); }

    public static void titulo(GuiGraphics g, String s, float x, float y, float esc, int topo, int base, int halo,
                              double alfa, double pin, double pout, double brilho, int corBrilho) {
        AmCombateHud.titulo(g, s, x, y, esc, topo, base, halo, alfa, pin, pout, brilho, corBrilho);
    }

    /** O HUD do show depois da GUI: o painel da corrida, por cima de tudo. */
    public static void desenhar(GuiGraphics g) {
        float w = g.m_280182_(), h = g.m_280206_();
        AmCorridaHud.medir(w, h, BASE);
        AmCorridaHud.desenhar(g, w, h, BASE, AmTelaCalc.clamp(AmCliente.curva("hud.intro", 0.0), 0.0, 1.0));
    }

    public static void limpar() {
        AmCorridaHud.zerar();
    }
}
