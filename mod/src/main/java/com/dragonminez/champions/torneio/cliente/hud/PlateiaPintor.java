/*
 * Draws the spectator HUD from rectangles computed by PlateiaLayout: faixa paints the one-line
 * strip and painel paints the control panel described by a Quadro. Camera modes are bytes cycled
 * in MODOS order, with labels taken from Textos keys. Hover state is a string id; alvo maps a
 * cursor position to the same ids that painel compares with q.hover, so the two lists must stay in
 * step. Both drawers read Pincel's clock for a pulsing diamond, so the pulse only animates when
 * they are redrawn every frame.
 */
package com.dragonminez.champions.torneio.cliente.hud;

import com.dragonminez.champions.torneio.cliente.desenho.ArteTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.Locale;

public final class PlateiaPintor {

    private PlateiaPintor() {
    }

    /**
     * Display and cycling order of camera modes, with mode 2 (broadcast) first, then 1 (follow),
     * then 0 (free); index i here is also panel mode button i.
     */
    public static final byte[] MODOS = {2, 1, 0};

    public static String rotuloModo(Textos tx, byte modo) {
        // Any value other than 0 or 1 falls back to the broadcast label.
        return tx.t(switch (modo) {
            case 0 -> "torneio.plateia.modo.livre";
            case 1 -> "torneio.plateia.modo.seguir";
            default -> "torneio.plateia.modo.transmissao";
        });
    }

    public static byte proximoModo(byte atual) {
        // Steps to the next entry in MODOS and wraps: 2 to 1, 1 to 0, 0 to 2; an unknown mode
        // restarts at 2.
        for (int i = 0; i < MODOS.length; i++)
            if (MODOS[i] == atual) return MODOS[(i + 1) % MODOS.length];
        return 2;
    }

    public static String textoPlano(Textos tx, byte modo, String valido, String seguido) {
        // In follow mode with a known target the plan names the followed fighter; otherwise valido
        // goes to tx.ou with the mode label as the alternative.
        if (modo == 1 && seguido != null && !seguido.isEmpty())
            return tx.t("torneio.plateia.seguindo", seguido);
        return tx.ou(valido, rotuloModo(tx, modo));
    }

    public static void faixa(Pincel pincel, PlateiaLayout.Resultado res,
                             String titulo, String plano, String[][] teclas) {
        int[] c = res.caixa;
        pincel.plate(c[0], c[1], c[2], c[3], 3, Cores.alfa(-15721689, 0.92f));
        // Short accent underline along the bottom edge of the box, at most 30 px wide.
        pincel.fill(c[0] + 3, c[1] + c[3] - 1,
                c[0] + Math.min(c[2] - 3, 30),
                c[1] + c[3], Cores.alfa(-1734016, 0.8f));

        int[] s = res.selo;
        // Pulsing brightness with a 1.4 s period
        float pulso = (float) (0.5 + 0.5 * Math.sin(pincel.agoraMs() / 1400.0 * Math.PI * 2));
        pincel.plate(s[0], s[1], s[2], s[3], 2, -14019562);
        // Diamond alpha swings between 0.3 and 1.0 with the pulse.
        pincel.losango(s[0] + 3, s[1] + (s[3] - 5) / 2, 5,
                Cores.alfa(-1734016, 0.3f + 0.7f * pulso));
        // The title is trimmed to the seal width minus the 12 px inset that calcular added.
        pincel.texto(pincel.caber(titulo, s[2] - 12), s[0] + 10, s[1] + (s[3] - 8) / 2 + 1,
                -1734016, false, 0);

        int ty = ArteTorneio.ty(c[1], c[3]);
        // planoW is 0 when calcular squeezed the plan text out, so that text is skipped.
        if (res.planoW > 0) {
            pincel.texto(pincel.caber(plano, res.planoW), res.plano[0], ty, -1774093, false, 0);
        }

        // Runs over the shorter of the laid-out keys and the given rows, since calcular may have
        // dropped trailing keys; rows line up with rectangles only when teclas is the array that
        // went into calcular.
        for (int i = 0; i < res.teclas.length && teclas != null && i < teclas.length; i++) {
            tecla(pincel, res.teclas[i], teclas[i][0]);
            pincel.texto(teclas[i][1], res.rotuloX[i], ty, -7561812, false, 0);
        }
    }

    public static void tecla(Pincel pincel, int[] caixa, String rotulo) {
        int x = caixa[0];
        for (String parte : PlateiaLayout.partes(rotulo)) {
            // Widths follow the same larguraUma rule as the layout, and the w+2 advance matches
            // larguraTecla's 2 px gap, so when the layout used the same font measure the caps fill
            // exactly the box calcular reserved.
            int w = PlateiaLayout.larguraUma(pincel::largura, parte);
            pincel.plate(x, caixa[1], w, caixa[3], 2, -15523796);
            pincel.anel(x, caixa[1], w, caixa[3], 2, Cores.alfa(-14008752, 1f));
            String maiusc = parte.toUpperCase(Locale.ROOT);
            // One code point is drawn at full size and longer names at 0.75 scale, the scale
            // larguraUma assumed when measuring.
            if (maiusc.codePointCount(0, maiusc.length()) == 1) {
                pincel.texto(maiusc, x + w / 2f + 0.5f, caixa[1] + (caixa[3] - 8) / 2f + 1f,
                        -1774093, false, 1);
            } else {
                pincel.textoEscala(maiusc, x + w / 2f + 0.5f, caixa[1] + (caixa[3] - 6) / 2f, 0.75f,
                        -1774093, false, 1);
            }
            x += w + 2;
        }
    }

    /**
     * Per-frame input for painel: P is the layout, hover is an id from alvo or null, and modo is
     * one of the MODOS bytes.
     */
    public static final class Quadro {
        public PlateiaLayout.Painel P;
        public Textos tx;
        public String titulo = "";
        public byte modo = 2;
        public boolean cameraAtiva = true;
        public String lutador = "";
        public String hover;
        public boolean confirmandoSair;
        public String rotuloChave = "";
        public String teclaCamera = "";
        public String teclaAnterior = "";
        public String teclaProximo = "";
    }

    public static void painel(Pincel pincel, Quadro q) {
        PlateiaLayout.Painel p = q.P;
        Textos tx = q.tx;
        int[] c = p.caixa;
        pincel.plate(c[0], c[1], c[2], c[3], 5, Cores.alfa(-16051168, 0.95f));
        pincel.anel(c[0], c[1], c[2], c[3], 5, Cores.alfa(-14008752, 1f));
        pincel.fill(c[0] + 6, c[1], c[0] + Math.min(c[2] - 6, 44), c[1] + 2, -1734016);

        int[] t = p.titulo;
        float pulso = (float) (0.5 + 0.5 * Math.sin(pincel.agoraMs() / 1400.0 * Math.PI * 2));
        pincel.losango(t[0], t[1] + 2, 5, Cores.alfa(-1734016, 0.3f + 0.7f * pulso));
        pincel.texto(pincel.caber(q.titulo, t[2] - 9), t[0] + 9, t[1] + 1, -1774093, true, 0);

        rotulo(pincel, p.rotuloCamera, tx.t("torneio.plateia.painel.camera"));
        for (int i = 0; i < 3; i++) {
            int[] r = p.modos[i];
            String id = "modo:" + i;
            boolean ativo = MODOS[i] == q.modo;
            // With the camera inactive every mode button uses style 2 and ignores hover; otherwise
            // the current mode gets style 0 and the others style 1.
            if (!q.cameraAtiva) {
                ArteTorneio.botao(pincel, r, rotuloModo(tx, MODOS[i]), 0f, 2);
            } else {
                boolean hov = id.equals(q.hover);
                ArteTorneio.botao(pincel, r, rotuloModo(tx, MODOS[i]), hov ? 1f : 0f,
                        ativo ? 0 : 1);
            }
        }

        rotulo(pincel, p.rotuloLutador, tx.t("torneio.plateia.painel.lutador"));
        boolean ativa = q.cameraAtiva;
        seta(pincel, p.anterior, true, ativa, "ant".equals(q.hover));
        seta(pincel, p.proximo, false, ativa, "prox".equals(q.hover));
        int[] n = p.nomeLutador;
        pincel.plate(n[0], n[1], n[2], n[3], 3, -15523796);
        // A null or empty fighter shows a dash, and the name takes a different colour in follow
        // mode.
        String nome = q.lutador != null && !q.lutador.isEmpty() ? q.lutador : "—";
        pincel.texto(pincel.caber(nome, n[2] - 8), n[0] + n[2] / 2f,
                ArteTorneio.ty(n[1], n[3]), q.modo == 1
                        ? -1325720 : -1774093, false, 1);

        // A non-empty custom label replaces the default key-view text.
        String rotuloChave = q.rotuloChave != null && !q.rotuloChave.isEmpty()
                ? q.rotuloChave : tx.t("torneio.ui.acao.ver_chave");
        ArteTorneio.botao(pincel, p.verChave, rotuloChave, "chave".equals(q.hover) ? 1f : 0f,
                1);
        // While confirmandoSair is set, the exit button shows the confirm text and uses style 3.
        String rotuloSair = tx.t(q.confirmandoSair ? "torneio.plateia.sair.confirmar"
                : "torneio.chave.sair_plateia");
        ArteTorneio.botao(pincel, p.sair, rotuloSair,
                "sair".equals(q.hover) ? 1f : 0f,
                q.confirmandoSair ? 3 : 1);
        ArteTorneio.botao(pincel, p.voltar, tx.t("torneio.plateia.painel.voltar"),
                "voltar".equals(q.hover) ? 1f : 0f, 0);
    }

    private static void rotulo(Pincel pincel, int[] r, String texto) {
        pincel.texto(pincel.caber(texto, r[2] - 4), r[0], ArteTorneio.ty(r[1], r[3]),
                -7561812, false, 0);
    }

    private static void seta(Pincel pincel, int[] r, boolean esquerda, boolean ativa, boolean sobre) {
        // Background is the disabled colour when inactive, else the hover or normal colour; the
        // ring appears only on hover over an active arrow.
        pincel.plate(r[0], r[1], r[2], r[3], 3,
                !ativa ? -15656155 : sobre ? -14402995 : -15128265);
        if (sobre && ativa)
            pincel.anel(r[0], r[1], r[2], r[3], 3, Cores.alfa(-1473444, 0.8f));
        int cor = ativa ? -1473444 : -10719618;
        float cx = r[0] + r[2] / 2f, cy = r[1] + r[3] / 2f;
        // The triangle is drawn as a quad whose fourth vertex repeats the third; the left arrow's
        // tip sits 2.5 px left of centre and the right arrow's 2.5 px right.
        if (esquerda)
            pincel.quad(cx + 2f, cy - 3.5f, cx - 2.5f, cy, cx + 2f, cy + 3.5f, cx + 2f, cy + 3.5f, cor);
        else
            pincel.quad(cx - 2f, cy - 3.5f, cx + 2.5f, cy, cx - 2f, cy + 3.5f, cx - 2f, cy + 3.5f, cor);
    }

    // Returns the hover id of the control under the cursor, or null
    public static String alvo(PlateiaLayout.Painel p, double mx, double my) {
        // Checks run in a fixed order and the first hit wins; these ids must equal the ones painel
        // compares with q.hover.
        for (int i = 0; i < 3; i++)
            if (dentro(p.modos[i], mx, my)) return "modo:" + i;
        if (dentro(p.anterior, mx, my)) return "ant";
        if (dentro(p.proximo, mx, my)) return "prox";
        if (dentro(p.verChave, mx, my)) return "chave";
        if (dentro(p.sair, mx, my)) return "sair";
        if (dentro(p.voltar, mx, my)) return "voltar";
        return null;
    }

    static boolean dentro(int[] r, double mx, double my) {
        // Half-open test in which the left and top edges count and the right and bottom do not, so
        // adjacent rectangles never both claim a point; a null rectangle never matches.
        return r != null && mx >= r[0] && my >= r[1] && mx < r[0] + r[2] && my < r[1] + r[3];
    }
}
