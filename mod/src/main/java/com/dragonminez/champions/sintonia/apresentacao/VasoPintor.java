/*
 * Paints one frame of the vessel into the Pincel, with all time-driven values sampled from the
 * VasoEstado at instant agora. Layers are drawn back to front: background halo, contact shadow,
 * glass, the three fill bands, the raça fill, reflections, core, cracks, side marks and sparks, so
 * each layer covers the ones before it. Every vertical position is a fraction of h (0 top, 1
 * base), and every horizontal extent is VasoForma.meia at that fraction times metade, so
 * silhouette, fills and cracks follow one profile. corpo and coluna turn a fraction range into
 * stacked quads, and pontos maps VasoForma's normalized crack polylines to screen coordinates.
 */
package com.dragonminez.champions.sintonia.apresentacao;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/** Desenha um vaso no estado dado. */
public final class VasoPintor {

    private VasoPintor() {}

    /**
     * When transicao is true, motion is frozen: no tremor, a fixed light pulse, no surface waves,
     * no periodic glints and no sparks.
     */
    public static void desenhar(Pincel pb, VasoEstado est, float x, float y,
                                float w, float h, long agora, boolean transicao, int corViva,
                                boolean titulo) {
        float m = Math.max(0.75f, h * 0.022f);    // margem da sombra em volta do vidro
        float esp = Math.max(1.1f, h * 0.036f);   // espessura do vidro
        float metade = w / 2f - m - (titulo ? 0 : 0);
        float tremor = transicao ? 0f : est.tremor(agora);
        // The tremor shakes the centre sideways by sin(agora*0.085)*tremor*h*0.028; with h=100 and
        // tremor=1 that is up to 2.8 px each way.
        float cx = x + w / 2f + (tremor > 0f
                ? (float) Math.sin(agora * 0.085) * tremor * h * 0.028f : 0f);
        float sep = est.escuro(agora);
        float humano = est.raca(agora);
        // Slice count for the silhouette is h*0.9 clamped to 20..72, so h=50 gives 45 slices and
        // h=10 still gives 20.
        int passos = Math.max(20, Math.min(72, Math.round(h * 0.90f)));
        // Pulso da luz: fixo na transição, senão oscila devagar.
        float vida = transicao ? 0.85f : 0.72f + 0.28f * (float) Math.sin(agora * 0.0042);
        // Vessels under 34 px tall skip small details such as the selo halo, the highlight
        // ellipse, the side marks and the sparks.
        boolean avioso = h < 34f;

        // ── 0. brilho de fundo: cor viva durante a raça, senão a cor do selo ──
        if (humano > 0.01f) {
            pb.halo(cx, y + h * 0.56f, w * 1.15f, h * 0.86f, corViva, 0.34f * humano * (0.80f + 0.20f * vida));
        } else if (sep < 0.99f && !avioso) {
            pb.halo(cx, y + h * 0.60f, w * 0.95f, h * 0.72f, SintoniaCores.selo(est.movimento), 0.13f * (1f - sep));
        }

        // ── 1. sombra de contato ──
        int sombra = SintoniaCores.alfa(0xFF06090D, 0.93f);
        // The shadow is the full silhouette shifted up by m, made 2m taller and widened by m on
        // each side, so it shows as a dark outline around the glass.
        corpo(pb, cx, y - m, h + 2f * m, metade, m, 0f, 1f, passos, sombra, sombra);

        // ── 2. o vidro: corpo com vazio no fundo; escurece com o estado ──
        int vazioTopo = SintoniaCores.mix(0xFFEDE6D8, 0xFF566070, sep * 0.85f);
        int vazioBase = SintoniaCores.mix(0xFFB9AE9A, 0xFF343D49, sep * 0.85f);
        if (humano > 0f) {
            vazioTopo = SintoniaCores.mix(vazioTopo, SintoniaCores.clarear(0xFFFFD46B, 0.55f), humano * 0.30f);
            vazioBase = SintoniaCores.mix(vazioBase, 0xFFFFD46B, humano * 0.25f);
        }
        corpo(pb, cx, y, h, metade, 0f, 0f, 1f, passos, vazioTopo, vazioBase);
        float borda = esp / h * 0.85f;
        // The inner body is inset by esp and starts at borda, so the lighter vazio colours stay
        // visible only as a rim about esp wide around it.
        corpo(pb, cx, y, h, metade, -esp, borda, 1f - esp / h, passos, 0xFF1D2733, 0xFF0C1219);

        // ── 3. enchimentos ──
        float selura = Math.max(0.7f, h * 0.019f);
        for (int f = 0; f < 3; f++) {
            float nv = est.nivel[f];
            // Bands filled to 0.004 or less are skipped.
            if (nv <= 0.004f) continue;
            float fundo = VasoForma.FAIXA_TOPO[f];
            // The fill floor is clamped above the bottom rim; with h=100, esp is 3.6 and
            // 1-0.036=0.964 replaces band 0's base of 0.972.
            float piso = Math.min(VasoForma.FAIXA_BASE[f], 1f - esp / h);
            // With band 0 half full, the surface sits at 0.972-(0.972-0.665)*0.5=0.8185 of the
            // height.
            float y2 = VasoForma.superficie(f, nv);

            int selo = SintoniaCores.selo(f);
            if (sep > 0f) {
                selo = SintoniaCores.mix(selo, SintoniaCores.cinza(SintoniaCores.escurecer(selo, 0.52f), 0.72f), sep);
            }
            float selada = est.fechando(f, agora);
            if (selada > 0f) selo = SintoniaCores.clarear(selo, selada * 0.50f);
            int corpoLiq = SintoniaCores.clarear(selo, 0.16f);
            int fundoLiq = SintoniaCores.escurecer(selo, 0.22f);
            // The top colour is picked by (y2-fundo)/(piso-fundo), which is 1 for an empty band
            // and 0 for a full one, so the gradient stays tied to the band's full height.
            corpo(pb, cx, y, h, metade, -esp, y2, piso, passos, SintoniaCores.mix(corpoLiq, fundoLiq, (y2 - fundo) / (piso - fundo)), fundoLiq);

            // linha de superfície: ondula na faixa ativa
            float yLinha = y + y2 * h, mTopo = Math.max(0f, VasoForma.meia(y2) * metade - esp);
            int luz = SintoniaCores.clarear(selo, 0.62f);
            // Only the active band ripples, and only while the state is not finished, the band is
            // not full and the vessel is large enough.
            boolean agitando = !transicao && !est.fim && f == est.movimento && nv < 0.995f && !avioso;
            if (agitando) {
                int seg = 6;
                for (int i = 0; i < seg; i++) {
                    float x1 = cx - mTopo + 2f * mTopo * i / seg, x2 = cx - mTopo + 2f * mTopo * (i + 1) / seg;
                    // Each of the six segments shifts its phase by 1.05 rad, and the amplitude is
                    // 0.55 of the line thickness selura.
                    float s1 = (float) Math.sin(agora * 0.0052 + i * 1.05) * selura * 0.55f;
                    float s2 = (float) Math.sin(agora * 0.0052 + (i + 1) * 1.05) * selura * 0.55f;
                    pb.quad(x1, yLinha + s1, x2, yLinha + s2, x2, yLinha + s2 + selura, x1, yLinha + s1 + selura, luz);
                }
            } else {
                pb.quad(cx - mTopo, yLinha, cx + mTopo, yLinha, cx + mTopo, yLinha + selura, cx - mTopo, yLinha + selura, luz);
            }

            // faixa anterior cheia: marca escura na junção
            if (f > 0 && est.nivel[f - 1] >= 0.995f) {
                float mFim = Math.max(0f, VasoForma.meia(piso) * metade - esp);
                float yPiso = y + piso * h;
                pb.quad(cx - mFim, yPiso - selura * 0.4f, cx + mFim, yPiso - selura * 0.4f,
                        cx + mFim, yPiso + selura * 0.4f, cx - mFim, yPiso + selura * 0.4f, SintoniaCores.alfa(0xFF06090D, 0.38f));
            }
        }

        // ── 3b. raça: enchimento na cor viva subindo do fundo ──
        if (humano > 0.01f) {
            float piso = 1f - esp / h;
            // The raça fill rises from the floor at humano 0 to the top of band 2 (0.215) at
            // humano 1; with piso 0.964, humano 0.5 gives 0.5895.
            float topoAlma = piso + (VasoForma.FAIXA_TOPO[2] - piso) * humano;
            corpo(pb, cx, y, h, metade, -esp, topoAlma, piso, passos,
                    SintoniaCores.clarear(corViva, 0.22f), SintoniaCores.escurecer(corViva, 0.26f));
            float mC = Math.max(0f, VasoForma.meia(topoAlma) * metade - esp);
            float yC = y + topoAlma * h;
            pb.quad(cx - mC, yC, cx + mC, yC, cx + mC, yC + selura, cx - mC, yC + selura,
                    SintoniaCores.clarear(corViva, 0.68f));
        }

        // ── 4. reflexos: claro à esquerda, sombra à direita ──
        coluna(pb, cx, y, h, metade, esp, Math.max(borda, 0.23f), 1f - esp / h, passos, -0.86f, -0.60f,
                SintoniaCores.alfa(0xFFFFFF, 0.15f * (1f - sep * 0.60f)));
        // The right shade spans from 0.46 of the inner half-width out to the inner edge.
        coluna(pb, cx, y, h, metade, esp, Math.max(borda, 0.04f), 1f - esp / h, passos, 0.46f, 1.0f,
                SintoniaCores.alfa(0x000000, 0.17f));
        if (!avioso) {
            float yU = y + h * 0.43f;
            // A small highlight ellipse sits at 43% of the height, 63% of the half-width left of
            // centre.
            Traco.elipse(pb, cx - VasoForma.meia(0.43f) * metade * 0.63f, yU, h * 0.020f, h * 0.062f, 10,
                    SintoniaCores.alfa(0xFFFFFF, 0.24f * (1f - sep * 0.70f)));
        }

        // ── 5. o núcleo ──
        float yN = y + h * 0.912f;
        pb.halo(cx, yN, h * 0.17f, h * 0.17f, 0xFFFF7C34, 0.62f * vida * (1f - sep * 0.75f));
        Traco.disco(pb, cx, yN, Math.max(1.3f, h * 0.047f), 12, SintoniaCores.alfa(0xFF06090D, 0.50f));
        Traco.disco(pb, cx, yN, Math.max(1.0f, h * 0.036f), 12, SintoniaCores.mix(0xFFFF7C34, 0xFF6A4A3A, sep * 0.70f));
        Traco.disco(pb, cx, yN, Math.max(0.5f, h * 0.017f), 8, SintoniaCores.mix(0xFFFFF0B0, 0xFFB09A80, sep * 0.70f));

        // ── 6. rachaduras em camadas: lastro escuro, traço, metal, lampejo ──
        float espCr = Math.max(0.75f, h * 0.019f);
        // vaga 0 means the crack is not shown, 1 draws a red crack, and any other value draws it
        // filling with gold.
        for (int r = 0; r < VasoForma.RACHADURAS.length; r++) {
            if (est.vaga[r] == 0) continue;
            float[] placa = pontos(VasoForma.RACHADURAS[r], cx, y, h, metade);
            float[] filhote = pontos(VasoForma.RAMOS[r], cx, y, h, metade);
            // ponta is passed to Traco.quebrada as the crack's progress; the branch starts only
            // past 0.5, with (ponta-0.5)*2 mapping 0.5..1 to 0..1, so ponta 0.75 draws half the
            // branch.
            float ponta = est.correu(r, agora);
            float quente = est.clarao(r, agora);

            // 1) lastro escuro
            Traco.quebrada(pb, placa, espCr * 2.5f, ponta, sombra);
            if (ponta > 0.5f) Traco.quebrada(pb, filhote, espCr * 2.1f, (ponta - 0.5f) * 2f, sombra);

            if (est.vaga[r] == 1) {
                // 2) traço vermelho, clareado pelo clarão
                int selo = SintoniaCores.mix(0xFFE8344A, 0xFFFFFFFF, quente * 0.90f);
                Traco.quebrada(pb, placa, espCr, ponta, selo);
                if (ponta > 0.5f) Traco.quebrada(pb, filhote, espCr * 0.8f, (ponta - 0.5f) * 2f, selo);
                if (quente > 0.02f) {
                    // The clarão halo is centred on the point Traco.ponto returns for the current
                    // progress.
                    float[] venda = Traco.ponto(placa, ponta);
                    pb.halo(venda[0], venda[1], h * 0.22f, h * 0.22f, 0xFFFF9AA6, 0.80f * quente);
                }
            } else {
                // 2) traço vermelho enquanto o ouro não cobre tudo
                float grav = est.ouro(r, agora);
                // The red line stays underneath only while the gold has not reached the crack's
                // end.
                if (grav < 1f) {
                    Traco.quebrada(pb, placa, espCr, 1f, 0xFFE8344A);
                    Traco.quebrada(pb, filhote, espCr * 0.8f, 1f, 0xFFE8344A);
                }

                // 3) metal em camadas: aura larga, corpo e filete central
                Traco.quebrada(pb, placa, espCr * 1.55f, grav, 0xFF9A6A1C);
                Traco.quebrada(pb, placa, espCr * 1.05f, grav, 0xFFFFD46B);
                Traco.quebrada(pb, placa, espCr * 0.4f, grav, 0xFFFFF6CF);
                // Gold branches appear only once the main crack is fully covered.
                if (grav >= 1f) {
                    Traco.quebrada(pb, filhote, espCr * 1.2f, 1f, 0xFF9A6A1C);
                    Traco.quebrada(pb, filhote, espCr * 0.75f, 1f, 0xFFFFD46B);
                }

                // 4) lampejo na ponta do metal que avança
                if (grav < 1f) {
                    float[] ponto = Traco.ponto(placa, grav);
                    pb.halo(ponto[0], ponto[1], h * 0.20f, h * 0.20f, 0xFFFFD46B, 0.85f);
                    Traco.lampejo(pb, ponto[0], ponto[1], espCr * 3.2f, 0xFFFFF6CF);
                } else if (!transicao && !avioso) {
                    // brilho periódico: a cada ~4.6s um lampejo percorre o metal
                    float ciclo = ((agora + r * 1300L) % 4600L) / 4600f;
                    if (ciclo < 0.16f) {
                        float[] ponto = Traco.ponto(placa, ciclo / 0.16f);
                        // The glint travels along the crack while its size follows sin(pi*t), zero
                        // at both ends of the window.
                        Traco.lampejo(pb, ponto[0], ponto[1], espCr * 2.4f * (float) Math.sin(Math.PI * ciclo / 0.16f), 0xFFFFF6CF);
                    }
                }
            }
        }
        // rachadura fatal
        if (est.fatal()) {
            float[] tigre = pontos(VasoForma.FATAL, cx, y, h, metade);
            float p = est.fatalCorreu(agora);
            // The fatal crack uses the same dark, red and light layering, and its red whitens as p
            // falls toward 0.
            Traco.quebrada(pb, tigre, espCr * 2.7f, p, sombra);
            Traco.quebrada(pb, tigre, espCr * 1.3f, p, SintoniaCores.mix(0xFFE8344A, 0xFFFFFFFF, (1f - p) * 0.80f));
            Traco.quebrada(pb, tigre, espCr * 0.4f, p, SintoniaCores.alfa(0xFFFF9AA6, 0.80f));
        }

        // ── 7. marcas de faixa à esquerda do vaso ──
        if (titulo && !avioso) {
            for (int f = 0; f < 3; f++) {
                float idStm = VasoForma.FAIXA_TOPO[f];
                float mMarca = VasoForma.meia(idStm) * metade;
                // Marks sit 1.8 px beyond the shadow margin, left of the silhouette at each band's
                // top.
                float xMarca = cx - mMarca - m - 1.8f;
                float yMarca = y + idStm * h;
                boolean seta = f == est.movimento && !est.fim;
                // A closed band's mark takes its selo colour, the active band's mark is brighter
                // and longer (4.5 vs 3.2 px), and the rest are dim.
                int corMarca = est.fechada(f) ? SintoniaCores.alfa(SintoniaCores.selo(f), 0.90f)
                        : seta ? SintoniaCores.alfa(0xFFE4EDF3, 0.85f) : SintoniaCores.alfa(0xFF8C9DAC, 0.60f);
                float compr = seta ? 4.5f : 3.2f;
                float esq = xMarca - compr;
                // A dark backing quad 0.6 px wider on each side and 2.2 px tall goes under the 1
                // px mark.
                pb.quad(esq - 0.6f, yMarca - 1.1f, xMarca + 0.6f, yMarca - 1.1f, xMarca + 0.6f, yMarca + 1.1f, esq - 0.6f, yMarca + 1.1f, SintoniaCores.alfa(0xFF06090D, 0.55f));
                pb.quad(esq, yMarca - 0.5f, xMarca, yMarca - 0.5f, xMarca, yMarca + 0.5f, esq, yMarca + 0.5f, corMarca);
            }
        }

        // ── 8. raça avançada: três lampejos subindo em volta do vaso ──
        if (humano > 0.6f && !transicao && !avioso) {
            for (int i = 0; i < 3; i++) {
                // Three sparks share a 2700 ms cycle offset by 900 ms, so one starts every 900 ms.
                float z = ((agora + i * 900L) % 2700L) / 2700f;
                float bolha = (float) Math.sin(Math.PI * z);
                // ângulos defasados para que os lampejos não andem em fila
                float alfa = i * 2.1f + 0.6f;
                float px = cx + (float) Math.cos(alfa) * w * 0.62f;
                // Each spark drifts up by 8% of h over its cycle, and its size follows sin(pi*z),
                // fading in and out.
                float py = y + h * 0.42f + (float) Math.sin(alfa) * h * 0.34f - z * h * 0.08f;
                Traco.lampejo(pb, px, py, h * 0.070f * bolha, SintoniaCores.clarear(corViva, 0.60f));
            }
        }
    }

    /** Fatias horizontais da silhueta com gradiente vertical. */
    private static void corpo(Pincel pb, float cx, float y, float h, float escala, float recuo,
                              float f0, float f1, int passos, int corTopo, int corBase) {
        if (f1 <= f0) return;
        // quantiza no grid global da silhueta para que fatias adjacentes
        // compartilhem as mesmas arestas
        float f = f0, mEsq2 = Math.max(0f, VasoForma.meia(f) * escala + recuo);
        // Cuts fall on multiples of 1/passos plus the range ends, so f0=0.5 with passos 20 starts
        // at n=11, and the first slice ends at 0.55.
        int n = (int) Math.floor(f0 * passos) + 1;
        while (true) {
            float prox = Math.min(f1, n / (float) passos);
            if (prox > f) {
                float mDir2 = Math.max(0f, VasoForma.meia(prox) * escala + recuo);
                // Each slice is a trapezoid between the half-widths at its top and bottom,
                // coloured at its midpoint's position within f0..f1.
                pb.quad(cx - mEsq2, y + f * h, cx + mEsq2, y + f * h,
                        cx + mDir2, y + prox * h, cx - mDir2, y + prox * h,
                        corTopo == corBase ? corTopo : SintoniaCores.mix(corTopo, corBase, ((f + prox) * 0.5f - f0) / (f1 - f0)));
                f = prox;
                mEsq2 = mDir2;
            }
            if (prox >= f1) return;
            n++;
        }
    }

    /** Faixa vertical de reflexo entre duas frações da meia-largura. */
    private static void coluna(Pincel pb, float cx, float y, float h, float escala, float recuo,
                               float f0, float f1, int passos, float recEsq, float recDir, int cor) {
        // Colours whose top byte (alpha) is zero are not drawn.
        if (f1 <= f0 || (cor >>> 24) == 0) return;
        // Reflections use half the slice count, with a minimum of 8.
        int pc = Math.max(8, passos / 2);
        float f = f0, mEsq2 = Math.max(0f, VasoForma.meia(f) * escala - recuo);
        int n = (int) Math.floor(f0 * pc) + 1;
        while (true) {
            float prox = Math.min(f1, n / (float) pc);
            if (prox > f) {
                float mDir2 = Math.max(0f, VasoForma.meia(prox) * escala - recuo);
                // recEsq and recDir scale the half-width into the strip's left and right edges, so
                // negative values fall left of centre.
                pb.quad(cx + mEsq2 * recEsq, y + f * h, cx + mEsq2 * recDir, y + f * h,
                        cx + mDir2 * recDir, y + prox * h, cx + mDir2 * recEsq, y + prox * h, cor);
                f = prox;
                mEsq2 = mDir2;
            }
            if (prox >= f1) return;
            n++;
        }
    }

    /**
     * Values are read as (x, height) pairs; x is scaled by the half-width at that height times 0.9
     * so points stay inside the glass, and a trailing unpaired value stays 0.
     */
    static float[] pontos(float[] norm, float cx, float y, float h, float escala) {
        float[] ret = new float[norm.length];
        for (int i = 0; i + 1 < norm.length; i += 2) {
            ret[i] = cx + norm[i] * VasoForma.meia(norm[i + 1]) * escala * 0.9f;
            ret[i + 1] = y + norm[i + 1] * h;
        }
        return ret;
    }

}
