/*
 * Draws a timed notice bar near the bottom of the screen from an Aviso record. The bar fades in,
 * fades out near the end of its lifetime and may carry a shortcut button to a destination.
 * desenhar measures and wraps the text, sizes and places the box, then queues the actual painting
 * in q.depois so it runs later in the frame. It registers the button's "saga_ir" click zone right
 * away.
 */
package com.dragonminez.champions.sagarof.cliente.kit;

import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.List;

public final class AvisoPintor {

    private static final int COR_MAU = 0xFFE8A0A0;

    private AvisoPintor() {
    }

    /** Um aviso na base da tela que some depois de dura() milissegundos. */
    public record Aviso(String texto, boolean bom, String destino, long desde) {
        /**
         * Has empty text, so vivo is always false for it and nothing is drawn.
         */
        public static final Aviso NENHUM = new Aviso("", true, "", 0L);

        public long dura() {
            // Good notices last 3.8 s and bad ones last 6.5 s.
            return bom ? 3800L : 6500L;
        }

        public boolean vivo(long agora) {
            // Alive from desde up to, but not including, desde + dura(). A bad notice with desde
            // 1000 shows for times 1000 through 7499.
            return !texto.isEmpty() && agora >= desde && agora - desde < dura();
        }
    }

    public static void desenhar(Quadro q, Aviso av) {
        if (av == null || !av.vivo(q.agora)) {
            return;
        }
        Pincel p = q.p;
        long desdeIdade = q.agora - av.desde();
        // Eases in over 200 ms; when q.reduzido is set, it appears at full strength at once.
        float entrada = q.reduzido ? 1.0F : Kit.sai(desdeIdade / 200.0F);
        // Fades over the last 420 ms. A good notice at age 3590 has 210 ms left, giving 0.5,
        // capped by the entrance value.
        float sumir = Math.min(entrada, Kit.limita((av.dura() - desdeIdade) / 420.0F));
        String atalho = Ir.rotulo(q, av.destino());
        boolean comBotao = !atalho.isEmpty();
        // Button width is 90% of the label width plus 20, and never less than 60.
        int btnW = comBotao ? Math.max(60, Math.round(p.largura(atalho) * 0.9F) + 20) : 0;
        int maxW = Math.min(q.W - 36 - 16, 480);
        // Text room is the box width (at most 480, or the screen minus 52) less 30 for the icon
        // and padding, less the button and its gap.
        int textoTam = maxW - 30 - (comBotao ? btnW + 8 : 0);
        List<String> linhas = Kit.quebrar(p, av.texto(), textoTam / 0.9F);
        // Text is first wrapped for scale 0.9. More than two lines drops the scale to 0.75 and
        // rewraps with the wider budget.
        float esc = linhas.size() <= 2 ? 0.9F : 0.75F;
        if (linhas.size() > 2) {
            linhas = Kit.quebrar(p, av.texto(), textoTam / esc);
        }
        float ml = 0.0F;
        for (String l : linhas) {
            ml = Math.max(ml, p.largura(l) * esc);
        }
        int w = Math.round(ml) + 30 + (comBotao ? btnW + 8 : 0);
        // Minimum height is 22. For example, three lines at 0.75 give 9 + round(22.5) = 32.
        int h = Math.max(22, 9 + Math.round(linhas.size() * 10 * esc));
        int x = (q.W - w) / 2;
        // Sits 45 px above the bottom edge and slides up 8 px while entering.
        int y = q.H - 40 - 5 - h + Math.round((1.0F - entrada) * 8.0F);
        int cor = av.bom() ? 0xFF92CBA8 : COR_MAU;
        // The copy is effectively final, as the lambda needs, because linhas may be reassigned
        // above.
        List<String> lin = linhas;
        boolean btnSobre = comBotao && q.sobre(x + w - btnW - 5, y + 4, btnW, h - 8);
        q.depois.add(() -> p.comAlfa(sumir, () -> {
            p.plate(x - 1, y - 1, w + 2, h + 2, 5, SintoniaCores.alfa(cor, 0.42F));
            p.plate(x, y, w, h, 5, 0xFA0B151F);
            p.fill(x, y + 4, x + 2, y + h - 4, cor);
            if (av.bom()) {
                Kit.visto(p, x + 14, y + h / 2.0F, 9.0F, cor);
            } else {
                Kit.anel(p, x + 14, y + h / 2.0F, 6.4F, 1.2F, cor);
                p.texto("!", x + 14.5F, y + h / 2.0F - 3.6F, cor, false, 1);
            }
            float yt = y + (h - lin.size() * 10 * esc) / 2.0F + 1.0F;
            for (int i = 0; i < lin.size(); i++) {
                p.textoEscala(lin.get(i), x + 25, yt + i * 10 * esc, esc, 0xFFE4EDF3, false, 0);
            }
            if (comBotao) {
                Kit.botao(p, x + w - btnW - 5, y + (h - 14) / 2, btnW, 14, atalho, btnSobre, 0xFF7FD4FF, true);
            }
        }));
        if (comBotao) {
            // The click zone is registered immediately and is 4 px taller than the drawn button.
            q.zona(x + w - btnW - 5, y + 2, btnW, h - 4, "saga_ir", av.destino());
        }
    }
}
