package com.dragonminez.champions.bosses.cliente.hud;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

/**
 * As pecas visuais do resgate de aliados: o aviso de derrota, a marca de aliado caido, a seta na borda da
 * tela e a barra de levantar.
 *
 * <p>Os pulsos usam {@code pincel.agoraMs()}.
 */
public final class ReviverPecas {

    /** Marcador, dentro da frase, do lugar onde a tecla e desenhada. */
    public static final String TECLA_MARCA = "\u0001";

    /** Largura minima do painel de levantar. */
    public static final int LEVANTAR_W_MIN = 168;
    /** Altura do aviso de derrota. */
    public static final int AVISO_H = 30;
    /** Largura minima da marca de aliado. */
    public static final int MARCA_LARG_MIN = 44;

    /** Fundo dos paineis. */
    private static final int FUNDO = 0xC0101B27;
    /** Trilho da barra. */
    private static final int TRILHO_BARRA = 0xCC1A2733;
    private static final String R = "bosses.reviver.";

    private ReviverPecas() {}

    // ===== a tecla ===================================================================================

    /** Largura da caixinha da tecla: o rotulo medido mais a folga, nunca abaixo de 14. */
    static int larguraTecla(Pincel pincel, String rotulo) {
        return Math.max(14, BossHudPecas.lw(pincel, rotulo, 9.0) + 8);
    }

    /** Desenha a tecla com a borda esquerda em {@code x}, topo {@code y}, e devolve a largura dela. */
    static int tecla(Pincel pincel, int x, int y, String rotulo, int tom) {
        int lw = larguraTecla(pincel, rotulo);
        pincel.plate(x, y, lw, 13, 2, 0xFF2B4253);
        pincel.fill(x + 1, y + 12, x + lw - 1, y + 13, BossHudPecas.alfa(tom, 0.9));
        BossHudPecas.txC(pincel, rotulo, x + lw / 2.0, y + 3, 9.0, 0xFFEAF4F7, lw - 2);
        return lw;
    }

    /** Largura da frase crua, contando a tecla quando ha uma. */
    static int larguraComTecla(Pincel pincel, String texto, String rotulo) {
        int pos = texto.indexOf(TECLA_MARCA);
        if (pos < 0) return BossHudPecas.lw(pincel, texto, 9.0);
        return BossHudPecas.lw(pincel, texto.substring(0, pos), 9.0) + larguraTecla(pincel, rotulo)
                + 4 + BossHudPecas.lw(pincel, texto.substring(pos + 1), 9.0);
    }

    /**
     * Desenha a frase centrada em {@code cx}, com a tecla no lugar do marcador; a centragem conta os pedacos,
     * a tecla e os vaos entre eles.
     */
    static void textoComTecla(Pincel pincel, String texto, String rotulo, double cx, int y, int cor, int tom, int maxW) {
        int pos = texto.indexOf(TECLA_MARCA);
        if (pos < 0) {
            BossHudPecas.txC(pincel, texto, cx, y, 9.0, cor, maxW);
            return;
        }
        String pre = texto.substring(0, pos).stripTrailing();
        String pos2 = texto.substring(pos + 1).stripLeading();
        int wPre = BossHudPecas.lw(pincel, pre, 9.0);
        int wKey = larguraTecla(pincel, rotulo);
        int wPos = BossHudPecas.lw(pincel, pos2, 9.0);
        int gapIn = pre.isEmpty() ? 0 : 3;
        int gapOut = pos2.isEmpty() ? 0 : 3;
        int x0 = (int) Math.round(cx - Math.min(maxW, wPre + gapIn + wKey + gapOut + wPos) / 2.0);
        if (!pre.isEmpty()) BossHudPecas.tx(pincel, pre, x0, y, 9.0, cor, maxW);
        tecla(pincel, x0 + wPre + gapIn, y - 3, rotulo, tom);
        if (!pos2.isEmpty()) BossHudPecas.tx(pincel, pos2, x0 + wPre + gapIn + wKey + gapOut, y, 9.0, cor,
                Math.max(0, maxW - (wPre + gapIn + wKey + gapOut)));
    }

    // ===== a barra de levantar =======================================================================

    /** Largura do painel de levantar: a frase com a tecla e as bordas, nunca abaixo do minimo. */
    public static int larguraLevantar(Pincel p, String rotulo, String chave) {
        return Math.max(LEVANTAR_W_MIN, larguraComTecla(p, rotulo, chave) + 18);
    }

    /**
     * O painel de levantar: a frase com a tecla em cima e a barra de progresso embaixo. {@code est} 1 e
     * segurando, 2 deixa a barra tracejada e sem progresso; {@code f} e o progresso; {@code alvo}, so quando
     * segurando, vai alinhado a direita.
     */
    public static void levantar(Pincel pincel, int x, int y, int w, int est, String rotulo, String chave, float f, String alvo) {
        int cx = x + w / 2;
        int h = 19;
        pincel.plate(x, y, w, h, 3, FUNDO);
        pincel.fill(x + 3, y, x + Math.min(w - 3, 34), y + 1, BossHudPecas.alfa(est == 2 ? 0xFF8C9DAC : 0xFF6FE3A1, 0.85));
        int txtColor = est == 1 ? BossHudPecas.mix(0xFF6FE3A1, 0xFFFFFFFF, 0.25) : (est == 2 ? 0xFF8C9DAC : 0xFFE4EDF3);

        // Segurando, o nome do alvo entra a direita e a frase se desloca para a esquerda.
        if (est == 1 && alvo != null && !alvo.isEmpty()) {
            int wa = BossHudPecas.lw(pincel, alvo, 9.0);
            BossHudPecas.txD(pincel, alvo, x + w - 6, y + 6, 9.0, 0xFF6FE3A1, wa + 2);
            textoComTecla(pincel, rotulo, chave, cx - (wa + 6) / 2.0, y + 6, txtColor, 0xFF6FE3A1, w - wa - 20);
        } else {
            textoComTecla(pincel, rotulo, chave, cx, y + 6, txtColor, 0xFF6FE3A1, w - 10);
        }

        // A barra, na base: o progresso em gradiente, com reflexo no topo e a ponta clara.
        int bx = x + 6;
        int by = y + 23;
        int bw = w - 12;
        int bh = 7;
        pincel.plate(bx, by, bw, bh, 2, TRILHO_BARRA);
        if (est == 2) {
            for (int rx = bx + 3; rx < bx + bw - 3; rx += 6) pincel.fill(rx, by + 3, rx + 3, by + 4, BossHudPecas.alfa(0xFF8C9DAC, 0.7));
            return;
        }
        int prog = Math.round((bw - 2) * Math.max(0f, Math.min(1f, f)));
        if (prog > 0) {
            pincel.gradH(bx + 1, by + 1, bx + 1 + prog, by + bh - 1,
                    BossHudPecas.alfa(BossHudPecas.mix(0xFF6FE3A1, 0xFF000000, 0.25), 1f),
                    BossHudPecas.alfa(BossHudPecas.mix(0xFF6FE3A1, 0xFFFFFFFF, 0.3), 1f));
            pincel.fill(bx + 1, by + 1, bx + 1 + prog, by + 2, BossHudPecas.alfa(0xFFFFFFFF, 0.35));
            pincel.fill(bx + prog, by, bx + prog + 2, by + bh, BossHudPecas.alfa(0xFFFFFFFF, 0.9));
        }
    }

    // ===== o aviso de derrota ========================================================================

    /** As duas linhas do aviso, conforme o tipo: caiu (0), levantei (2), me levantaram (3) ou um levantou outro. */
    public static String[] textosAviso(Textos textos, ReviverMarcas.Aviso aviso, String metadeSubtitulo) {
        return switch (aviso.tipo) {
            case 0 -> new String[]{
                    textos.t(R + "caiu", BossHudTexto.up(aviso.a)), textos.t(R + "caiu.sub", metadeSubtitulo)};
            case 2 -> new String[]{
                    textos.t(R + "levantou.eu", BossHudTexto.up(aviso.a)), textos.t(R + "levantou.sub")};
            case 3 -> new String[]{
                    textos.t(R + "levantou.me", BossHudTexto.up(aviso.a)), textos.t(R + "levantou.sub")};
            default -> new String[]{
                    textos.t(R + "levantou", BossHudTexto.up(aviso.a), BossHudTexto.up(aviso.b)), textos.t(R + "levantou.sub")};
        };
    }

    /**
     * A linha de baixo da marca de aliado caido: quem o esta levantando, se houver; senao o texto dado,
     * seguido do prazo em segundos quando ainda ha prazo.
     */
    public static String subMarca(Textos textos, String levantando, String semFila, int segsPrazo) {
        if (levantando != null && !levantando.isEmpty()) return textos.t(R + "marca.levantando", levantando);
        return segsPrazo > 0 ? semFila + " \u00b7 " + segsPrazo + " s" : semFila;
    }

    /** Largura da mensagem: a maior das duas linhas, mais o vao do cristal e as bordas. */
    public static int larguraAviso(Pincel p, String m1, String m2) {
        return Math.max(BossHudPecas.lw(p, m1, 9.0), BossHudPecas.lw(p, m2, 9.0)) + 40;
    }

    /**
     * O aviso de derrota. {@code min} muda o tom: o de alerta quando ligado, o de resgate quando nao. Um
     * cristal pulsando, duas linhas e a bordinha inferior.
     */
    public static void aviso(Pincel pincel, int x, int y, int w, String m1, String m2, boolean min) {
        int tom = min ? 0xFFE86A5A : 0xFF6FE3A1;
        int hiB = BossHudPecas.mix(tom, 0xFFFFFFFF, 0.55);
        BossHudPecas.placa(pincel, x, y, w, AVISO_H, 4, tom);
        pincel.fill(x + 6, y + AVISO_H - 2, x + Math.min(w - 6, 70), y + AVISO_H - 1, BossHudPecas.alfa(tom, 0.8));

        double pulso = 0.5 + 0.5 * Math.sin(pincel.agoraMs() / 180.0);
        float rl = (float) (9 + 2 * pulso);
        pincel.halo(x + 16, y + 15, rl, rl, tom, (float) (0.25 + 0.2 * pulso));
        BossHudPecas.cristal(pincel, x + 16, y + 15, 6, tom);
        BossHudPecas.cristal(pincel, x + 16, y + 14, 3, hiB);
        // Fora do alerta, um traco em cruz branco sobre o cristal.
        if (!min) {
            pincel.fill(x + 15, y + 9, x + 17, y + 12, 0xFFFFFFFF);
            pincel.fill(x + 13, y + 11, x + 19, y + 12, 0xFFFFFFFF);
        }
        BossHudPecas.tx(pincel, m1, x + 30, y + 6, 9.0, hiB, w - 36);
        BossHudPecas.tx(pincel, m2, x + 30, y + 17, 9.0, 0xFF8C9DAC, w - 36);
    }

    // ===== a marca do aliado caido ===================================================================

    /** Largura da caixa sob a marca: a maior das duas linhas mais as bordas, nunca abaixo do minimo. */
    public static int larguraMarca(Pincel p, String nome, String sub) {
        return Math.max(MARCA_LARG_MIN, Math.max(BossHudPecas.lw(p, nome, 9.0),
                BossHudPecas.lw(p, sub, 9.0)) + 10);
    }

    /**
     * A marca do aliado caido no mundo: halo pulsando, o anel do tempo {@code f}, o cristal e, abaixo, a caixa
     * com o nome e a linha de baixo. {@code aguardando} escolhe o tom de resgate em vez do de alerta.
     */
    public static void marca(Pincel pincel, float x, float y, String nome, String sub, float f, boolean aguardando) {
        int tom = aguardando ? 0xFF6FE3A1 : 0xFFE86A5A;
        int hiB = BossHudPecas.mix(tom, 0xFFFFFFFF, 0.55);
        double pulso = 0.5 + 0.5 * Math.sin(pincel.agoraMs() / 200.0);
        float rl = (float) (11 + 3 * pulso);
        pincel.halo(x, y, rl, rl, tom, (float) (0.22 + 0.18 * pulso));

        // O anel do tempo em volta do cristal.
        BossHudPecas.anel(pincel, x, y, 9.f, 2.f, f, tom, 0xCC22323F);
        BossHudPecas.cristal(pincel, x, y, 4, tom);
        BossHudPecas.cristal(pincel, x, y - 1, 2, hiB);

        int w = larguraMarca(pincel, nome, sub);
        int lx = Math.round(x - w / 2f);
        int ly = Math.round(y + 12);
        pincel.plate(lx, ly, w, 21, 3, FUNDO);
        pincel.fill(lx + 3, ly, lx + w - 3, ly + 1, BossHudPecas.alfa(tom, 0.7));
        BossHudPecas.txC(pincel, nome, x, ly + 3, 9.0, 0xFFE4EDF3, w - 6);
        BossHudPecas.txC(pincel, sub, x, ly + 12, 9.0, aguardando ? 0xFF6FE3A1 : 0xFF8C9DAC, w - 6);
    }

    // ===== a seta na borda ===========================================================================

    /**
     * A seta na borda da tela apontando para um aliado fora de quadro: um chevron no angulo dado e, atras
     * dele, a caixinha com o texto. {@code angle} e no espaco de tela (dx para a direita, dy para baixo).
     *
     * @param vivo escolhe o tom de resgate em vez do de alerta.
     */
    public static void seta(Pincel pincel, float cx, float cy, float angle, String txt, String vivel, boolean vivo) {
        int c = vivo ? 0xFF6FE3A1 : 0xFFE86A5A;
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // Ponta a frente, cauda atras, e a perpendicular a meia-largura: o triangulinho acompanha o angulo.
        float fx = cx + cos * 6, fy = cy + sin * 6;
        float bx = cx - cos * 5, by = cy - sin * 5;
        float px = -sin * 6, py = cos * 6;
        float hcx = cx - cos * 2, hcy = cy - sin * 2;
        pincel.halo(cx, cy, 10, 10, c, 0.3f);
        pincel.quad(fx, fy, bx + px, by + py, hcx, hcy, bx - px, by - py, BossHudPecas.alfa(c, 1.0));
        pincel.quad(fx - cos * 2, fy - sin * 2,
                cx - cos * 2 + px * 0.45f, cy - sin * 2 + py * 0.45f,
                hcx + cos, hcy + sin,
                cx - cos * 2 - px * 0.45f, cy - sin * 2 - py * 0.45f,
                BossHudPecas.alfa(BossHudPecas.mix(c, 0xFFFFFFFF, 0.5), 1.0));

        // A caixinha do texto, afastada da ponta no sentido oposto ao do chevron.
        String label = vivel == null || vivel.isEmpty() ? txt : txt + " \u00b7 " + vivel;
        int w = Math.max(30, BossHudPecas.lw(pincel, label, 9.0) + 8);
        float lx = cx - cos * (14 + (w / 2f) * Math.abs(cos));
        float ly = cy - sin * 14 - 5;
        int x = Math.round(lx - w / 2f);
        int y = Math.round(ly);
        pincel.plate(x, y, w, 11, 2, FUNDO);
        BossHudPecas.tx(pincel, label, x + 4, y + 2, 9.0, vivo ? 0xFF6FE3A1 : 0xFFE4EDF3, w - 6);
    }
}
