package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Carimbo genérico · evento ou causa já traduzida. 2.4 s (fade nos últimos 0.4 s). Bate→PAIRA ·
 * balanço curto logo após o bate · faíscas saltando pelas duas bordas. Cada chamador dá a sua
 * cor, a cor das faíscas e a inclinação.
 */
public final class CarimboPintor {

    /** Duração total do carimbo. */
    public static final long DUR_MS = 2400;

    /** Duração do bate (entrada em escala). */
    public static final long BATE_MS = 170;

    private CarimboPintor() {}

    /**
     * @param texto    causa · já traduzida
     * @param cxMundo  centro HORIZONTAL na tela
     * @param cy       centro-Y
     * @param idadeMs  0..DUR_MS
     * @param cor      borda + texto ("clareado" dele)
     * @param corFaisca faísca do impacto · só no bate
     * @param inclinacao rad
     */
    public static void desenhar(Quadro q, String texto, float cxMundo, float cy, long idadeMs,
                                int cor, int corFaisca, float inclinacao) {
        // Ages outside 0..DUR_MS or empty text draw nothing, so callers may pass the age every
        // frame.
        if (idadeMs < 0 || idadeMs >= DUR_MS || texto == null || texto.isEmpty())
            return;
        Pincel P = q.p;
        String txt = Kit.maiusculas(texto);

        // entrada · sobe até 1 e fica
        float f = q.reduzido ? 1 : Kit.limita(idadeMs / (float) BATE_MS);
        // The fade covers the last 400 ms; at 2200 ms alpha is 0.5. f grows 0→1 over BATE_MS and
        // then holds.
        float alpha = idadeMs > 2000 ? 1 - ((idadeMs - 2000) / 400.0F) : 1;
        // Scale eases from 1.9 down to 1.0 at BATE_MS; f = 0.5 gives 1.675. The wobble after the
        // hit decays linearly from 1.8 px at 170 ms to zero at 420 ms.
        float escala = q.reduzido ? 1 : 1.9F - 0.9F * f * f;
        // balanço curto: só 0.17..0.42 s, amortecendo · depois fica parado
        float cx = cxMundo + (!q.reduzido && idadeMs >= BATE_MS && idadeMs <= 420
                ? (1 - ((idadeMs - BATE_MS) / 250.0F)) * 1.8F * (float) Math.sin(idadeMs * 0.11) : 0);

        float alt = 1.34F;
        float larg = P.larguraTitulo(txt, alt);
        // A title wider than 210 has its height scaled down in proportion, then is measured again
        // at the new height.
        if (larg > 210F) { // limita a largura do texto a 210
            alt = alt * 210F / larg;
            larg = P.larguraTitulo(txt, alt);
        }
        // Math.max(1, …) keeps a zero plain width from dividing by zero.
        float sEm = larg / Math.max(1, P.largura(txt)); // escala do título sobre o texto normal
        float semiX = larg / 2.0F + 10;
        int alto = Math.round(7.5F * sEm) + 10;

        // faísca · 0.17→0.90 s, 14 partículas alternando as DUAS BORDAS, somem em 0.73 s
        if (idadeMs >= BATE_MS && idadeMs < 900 && !q.reduzido) {
            // p runs 0→1 between 170 and 900 ms. Even-numbered sparks go left and odd-numbered
            // sparks go right.
            float p = (idadeMs - BATE_MS) / 730.0F;
            float sai = Kit.sai(p);
            for (int i = 0; i < 14; i++) {
                float fx = cx + (i % 2 == 0 ? -1 : 1)
                           * (semiX * 0.7F + sai * (14 + i * 7 % 22));
                float fy = cy + 6 - sai * (i * 5 % 9) + (i % 3) * 2;
                float r = (2.6F + i % 3) * (1 - p * 0.6F);
                Kit.disco(P, fx, fy, r, SintoniaCores.alfa(corFaisca, 0.45F * (1 - p)));
            }
        }

        // alt, larg and cx are reassigned above, so final copies are needed for the lambdas to
        // capture them.
        final float fSemiX = semiX;
        final int fAlto = alto;
        final float fLarg = larg;
        final float fSEm = sEm;
        final float fAlt = alt;
        final String fTxt = txt;
        final float fCx = cx;
        final float fCy = cy;
        final float fEsc = escala;
        final float fRot = inclinacao;

        // Alpha wraps everything. Rotation and scale both pivot on the stamp centre, with rotation
        // applied outside the scale.
        P.comAlfa(f * alpha, () -> P.gira(fCx, fCy, fRot, () -> P.escala(fCx, fCy, fEsc, () -> {
            int x0 = Math.round(fCx - fSemiX);
            int y0 = Math.round(fCy - fAlto / 2.0F);
            int largCaixa = Math.round(fSemiX * 2.0F);
            P.plate(x0, y0, largCaixa, fAlto, 4, 0xE4120B08);
            P.anel(x0, y0, largCaixa, fAlto, 4, cor);
            P.anel(x0 + 2, y0 + 2, largCaixa - 4, fAlto - 4, 3, SintoniaCores.alfa(cor, 0.45F));
            P.titulo(fTxt, fCx - fLarg / 2.0F, y0 + fAlto / 2.0F - 3.7F * fSEm, fAlt,
                    SintoniaCores.clarear(cor, 0.25F), 1, 0);
        })));
    }
}
