package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx.Lote;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.motor.TfBase.Sorteio;
import com.dragonminez.champions.transformation.motor.TfBase.V;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class TfFx {

    static final double[] BRANCO = {1, 1, 1};
    static final double[] PRETO = {0, 0, 0};

    public record Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low,
                      boolean reduzidas, boolean ocultarClaroes, double luzCorpo, double[] olho) {

        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low,
                   boolean reduzidas, boolean ocultarClaroes) {
            // luzCorpo defaults to NaN and olho to null.
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
        }

        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low,
                   boolean reduzidas, boolean ocultarClaroes, double luzCorpo) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
        }
    }

    record Prefixo(double[][] pts, double[] pos) {
    }

    record Casca(double[] C, double Rh, double Rv) {
    }

    static final double[] CASULO_ESCORRE = {0.16, 0.30};

    record LinhaCasca(double th, double amp, double fase) {
    }

    record Fenda(double[][] pts, double f, Prefixo q) {
    }

    
    record Cortes(int i, double[] baixo, double[] cima) {
    }

    
    static void casulo(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        double u = fracao(tl, dur);
        double A = alfaDe(e, 1.0) * envelope(tl, dur, 0, par(e, "sai", 0.0));
        if (A <= 0.005) return;
        
        double resp = par(e, "respira", 0.02);
        double pulso = 0.5 + 0.5 * Math.sin(tl * 4.5);
        // The radius breathes at the same 4.5 rate as pulso.
        Casca K = cascaDe(parU(e, "raio", n(1.15), u) * (1 + resp * Math.sin(tl * 4.5)), ctx);
        double[] C = K.C();
        double Rh = K.Rh(), Rv = K.Rv();
        double[] raios = {Rh, Rv};
        double fechar = par(e, "fechar", 0.35);
        // When fechar ≤ 0, the shell is closed from the start.
        double pf = fechar > 0 ? clamp(u / fechar, 0, 1) : 1;
        
        double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx));
        double[] luz = corDe(e.get("corLuz"), ctx, V.lerp(cor, BRANCO, 0.6));
        double[] escuro = V.lerp(cor, PRETO, 0.45);

        double nf = Math.max(6, nElementos(par(e, "faixas", 12), ctx));
        double passo = Math.PI / nf;
        // This is the arc length of one band measured on the larger radius. It sets the tile size
        // and the gap width.
        double lado = passo * Math.max(Rh, Rv);   
        boolean solido = parV(e, "solido", false);
        double merP = par(e, "meridianos", 10), aneisP = par(e, "aneis", 2);
        // By default, plates are off only when breathing is at least 0.03 and there are neither
        // meridians nor rings.
        double placas = clamp(par(e, "placas",
                (resp >= 0.03 && !(merP > 0) && !(aneisP >= 1)) ? 0.0 : 1), 0, 1);
        double juntas = Math.max(0, par(e, "juntas", 1.0));
        boolean energia = !solido || merP > 0 || aneisP >= 1;

        // Rachaduras 0..1 ao longo do tempo do efeito.
        double ra = clamp(parU(e, "rachaduras", l(0, 0, 0.55, 0, 1, 1), u), 0, 1);

        double tc = Math.PI / 2;   
        int nfi = (int) nf;
        int fechadas = 0;
        double[] fa = new double[nfi];
        for (int i = 0; i < nfi; i++) {
            // Bands close one after another from the bottom, each easing over 3/(nf+3) of the
            // closing time. With nf=12 and pf=0.5, band 0 is closed, band 6 is at ease(0.5) and
            // bands from 8 up have not started. Because fa never rises with i, fechadas counts the
            // closed bands from the bottom.
            double f = ease(clamp((pf * (nf + 3) - i) / 3, 0, 1));
            fa[i] = f;
            if (f >= 0.999) fechadas = i + 1;
        }

        
        int semP = semente(ctx, 828865, e);
        LinhaCasca[] linhas = new LinhaCasca[nfi + 1];
        // There are nfi+1 lines for nfi bands. Lines 0 and nfi are the poles, at exactly -π/2 and
        // π/2 with no wave. Seed items nfi+1..2nfi+1 never overlap the per-band items 0..nfi-1
        // used for the plates.
        for (int i = 0; i <= nfi; i++) {   
            Sorteio r = sorteioItem(semP, nfi + 1 + i, 0);
            boolean polo = i == 0 || i == nfi;
            linhas[i] = new LinhaCasca(
                    -tc + i * passo + (polo ? 0 : r.entre(-1, 1) * 0.22 * passo),
                    polo ? 0 : 0.2 * passo * r.entre(0.5, 1),
                    r.next() * Math.PI * 2);
        }
        // Ramos da rachadura: polilinhas sobre a casca seguindo a direção sorteada, com jitter.
        // O termo "- i/nr*0.5" escalona o surgimento dos ramos conforme as rachaduras avançam.
        List<Fenda> fendas = new ArrayList<>();
        // Cracks appear only once every band is closed.
        if (ra > 0.001 && fechadas >= nf) {
            double nr = nElementos(par(e, "nRachas", 7), ctx);
            Sorteio r = TfBase.sorteio(semente(ctx, 828864, e));
            int PF = 7;
            for (int i = 0; i < nr; i++) {
                double beta = r.next() * Math.PI * 2;   
                double[][] pts = new double[PF + 1][];
                double ph = r.next() * Math.PI * 2;
                double th = r.entre(-0.5, 0.7);
                for (int k = 0; k <= PF; k++) {
                    pts[k] = pontoCasca(C, Rh * 1.03, Rv * 1.03, ph, th);
                    ph += Math.cos(beta) * 0.16 + r.entre(-0.12, 0.12);
                    th = clamp(th + Math.sin(beta) * 0.14 + r.entre(-0.1, 0.1), -1.2, 1.25);
                }
                // Crack i starts when ra reaches i/nr·0.5 and needs another 0.5 of ra to finish.
                // With nr=7, the last crack starts at ra≈0.43 and finishes at ≈0.93.
                double f = clamp((ra - i / nr * 0.5) / 0.5, 0, 1);
                if (f > 0.001) fendas.add(new Fenda(pts, f, prefixo(pts, f)));
            }
        }
        // Raio da escorrida em volta das fendas: cresce com as rachaduras.
        double rE = (CASULO_ESCORRE[0] + CASULO_ESCORRE[1] * ra) * s;

        Lote lote = solido ? Lote.PLACA : Lote.PLACA_VIDRO;
        // A solid shell fades its plates in while A goes from 0.5 to 0.95. For example, A=0.725
        // gives kA=0.5.
        double kA = solido ? clamp((A - 0.5) / 0.45, 0, 1) : 1;
        double alfa = solido ? 1.0 : 0.72 * A;   // vidro: semitransparente
        List<Cortes> cortes = new ArrayList<>();

        
        double baseJunta = energia ? 0.7 : 0.1;
        double brilhoJunta = clamp(juntas * (baseJunta + (1 - baseJunta) * ra) * (0.8 + 0.2 * pulso), 0, 1);
        double brilhoLiso = 0.1 * pulso * clamp(resp / 0.03, 0, 1);
        double brilhoPlaca = energia ? 0.05 : 0.0;

        for (int i = 0; i < nfi; i++) {
            double f = fa[i];
            // fa never rises with i, so once a band is still open, every band above it is open
            // too.
            if (f <= 0.01) break;
            LinhaCasca L0 = linhas[i], L1 = linhas[i + 1];   
            double cobre = f * Math.PI; 
            double[] onda = {L0.amp(), L0.fase(), L1.amp(), L1.fase()};

            // A full smooth band is drawn when plates are off or fully faded in. With plates on,
            // it is a dark backing pushed 0.012 inward under the tiles.
            if (kA >= 1 || placas <= 0) {   
                double a0 = Math.PI - cobre, a1 = Math.PI + cobre;
                out.add(new TravessiaFx.Placa(lote, C, raios,
                        new double[]{L0.th(), L1.th()}, onda,
                        new double[]{a0, a1, a0, a1}, placas > 0 ? 1 : kA,
                        new double[]{placas > 0 ? -0.012 : 0, 0}, 0,
                        new double[]{0, 0}, placas > 0 ? escuro : cor, luz,
                        placas > 0 ? brilhoJunta : brilhoLiso, alfa));
            }
            if (placas > 0 && kA > 0.01) {
                double thm = (L0.th() + L1.th()) / 2, rr = Rh * Math.max(Math.cos(L0.th()), Math.cos(L1.th()));
                // The tile count follows the wider edge of the band, so tile width matches the
                // band height; it is never below 3.
                double m = Math.max(3, roundJs(Math.PI * 2 * rr / lado));   // malha casa com os anéis
                double larg = Math.PI * 2 / m;
                int mi = (int) m;

                Sorteio r = sorteioItem(semP, i, 0);
                double desloca = (i % 2) * 0.5 + r.entre(-0.15, 0.15);   // alterna a tijolada (parede)
                double inclina = r.entre(-1, 1) * 0.42 * larg;
                double[] baixo = new double[mi + 1], cima = new double[mi + 1];
                double[] tons = new double[mi];
                double[][] giros = new double[mi][];
                for (int k = 0; k < mi; k++) {
                    double b = (k + desloca + r.entre(-1, 1) * 0.34) * larg;
                    baixo[k] = b;
                    cima[k] = b + inclina + r.entre(-0.1, 0.1) * larg;
                    tons[k] = r.next();
                    double g1 = r.entre(-1, 1) * 0.2 * placas, g2 = r.entre(-1, 1) * 0.2 * placas;
                    giros[k] = new double[]{g1, g2};
                }

                // The wrap entries let tile mi-1 use k+1 and close the ring.
                baixo[mi] = baixo[0] + Math.PI * 2;
                cima[mi] = cima[0] + Math.PI * 2;
                // Only fully closed bands keep their seams, for the joint glow drawn after the
                // loop.
                if (f >= 0.999) cortes.add(new Cortes(i, baixo, cima));

                
                double w = 0.02 * lado;   
                // The gap width is converted to angles. The cos floor of 0.25 stops dph from
                // blowing up near the poles.
                double dth = w / Rv, dph = w / (Rh * Math.max(0.25, Math.cos(thm)));
                // No gap is cut at the pole edges of the first and last bands.
                double th0 = L0.th() + (i == 0 ? 0 : dth), th1 = L1.th() - (i == nfi - 1 ? 0 : dth);
                for (int k = 0; k < mi; k++) {
                    double b0 = baixo[k] + dph, b1 = baixo[k + 1] - dph;
                    double t0 = cima[k] + dph, t1 = cima[k + 1] - dph;
                    // Tiles narrower than the gap on either edge are dropped.
                    if (b1 <= b0 || t1 <= t0) continue;
                    
                    double meio = (b0 + b1 + t0 + t1) / 4;
                    // Java's % can return a negative value, so this brings the angle into [0, 2π).
                    double phc = ((meio % (Math.PI * 2)) + Math.PI * 2) % (Math.PI * 2);
                    double hw = (b1 - b0 + t1 - t0) / 4;
                    double dn = Math.max(0, Math.abs(phc - Math.PI) - hw);
                    // The band opens from φ=π outward, covering π±fπ. A tile starts once that
                    // front reaches its nearest edge (dn) and reaches full size one tile width
                    // (2π/m) later.
                    double cresce = clamp((f * (Math.PI + Math.PI * 2 / m) - dn) / (Math.PI * 2 / m), 0, 1);
                    if (cresce <= 0.01) continue;
                    double brota = 1 - ease(cresce);
                    // Escorrida: a placa herda o brilho das fendas próximas e, com rachaduras
                    // avançadas, é erguida ali.
                    double sp = escorre(fendas, rE, pontoCasca(C, Rh, Rv, meio,
                            (thLinha(linhas, i, meio) + thLinha(linhas, i + 1, meio)) / 2));
                    double tom = tons[k];
                    // Tiles sink while sprouting or fading in. Only once ra passes 0.5 are they
                    // raised near cracks, up to 0.05 at ra=1.
                    double ergue = -0.035 * brota - 0.035 * (1 - kA) + (ra > 0.5 ? 0.05 * (ra - 0.5) * 2 * sp : 0);
                    double[] corP = V.lerp(V.mul(cor, 1 + 0.12 * (tom - 0.5)), luz, 0.08 * tom);
                    for (int c = 0; c < 3; c++) corP[c] = clamp(corP[c], 0, 1);
                    out.add(new TravessiaFx.Placa(lote, C, raios, new double[]{th0, th1}, onda,
                            new double[]{b0, b1, t0, t1}, (0.55 + 0.45 * ease(cresce)) * kA,
                            new double[]{ergue, 0.01 * placas}, 0.65 * placas, giros[k],
                            corP, luz, clamp(brilhoPlaca + 0.9 * sp * (0.4 + 0.6 * ra) + 0.08 * pulso * ra, 0, 1),
                            alfa));
                }
            }

            
            // Only bands still opening draw their glowing leading edge.
            if (f >= 0.999) continue;
            // One segment per 1/40 of coverage, with at least 2. For example, f=0.5 gives 20
            // segments.
            double na = Math.max(2, roundJs(40 * f));
            double[][] pts = new double[(int) na + 1][];
            for (int k = 0; k <= na; k++) {
                double ph = Math.PI + Math.PI * f * (2.0 * k / na - 1);
                pts[k] = pontoCasca(C, Rh * 1.03, Rv * 1.03, ph,
                        (thLinha(linhas, i, ph) + thLinha(linhas, i + 1, ph)) / 2);
            }
            fita(out, Lote.GLOW, pts, 0.16 * s, 0.5 * A, luz);
            ponto(out, Lote.PONTOS, pts[0], luz, 0.9 * A, 0.18 * s);
            ponto(out, Lote.PONTOS, pts[(int) na], luz, 0.9 * A, 0.18 * s);
        }
        // Nothing below is drawn until at least one band has closed.
        if (fechadas == 0) return;

        
        if (!solido)
            sprite(out, Lote.BRILHO, C, 1.7 * Rh, V.lerp(luz, BRANCO, 0.3), 0.2 * A * (0.7 + 0.3 * pulso));
        double nm = nElementos(merP, ctx), pAnel = Math.floor(aneisP);
        // This is the upper line of the closed region, so meridians stop where the closed shell
        // ends.
        double thMax = linhas[fechadas].th();   
        double[] cm = V.lerp(cor, BRANCO, 0.35);
        for (int m = 0; m < nm; m++) {
            double ph = (m / nm) * Math.PI * 2 + tl * 0.15;
            double[][] pts = new double[15][];
            double[] al = new double[15];
            for (int k = 0; k <= 14; k++) {
                double th = -tc + (thMax + tc) * (k / 14.0);
                pts[k] = pontoCasca(C, Rh * 1.03, Rv * 1.03, ph, th);
                // cos(th) is 0 at ±π/2, so the alpha reaches zero at the poles.
                al[k] = 0.45 * A * Math.cos(th);   // esmaece nos polos
            }
            fita(out, Lote.GLOW, pts, 0.07 * s, al, cm);
        }
        if (pAnel > 0)
            for (double i = pAnel; i < fechadas; i += pAnel) juntaAcesa(out, C, Rh, Rv, linhas, (int) i, 0.05 * s, 0.3 * A, cm);

        
        double aJ = placas > 0 ? 0.28 * brilhoJunta * A * (energia ? 1 : ra) : 0.0;
        double lJ = 0.06 * s;
        if (aJ > 0.01) {
            // i < nf skips the top pole line, which has no joint.
            for (int i = 1; i <= fechadas && i < nf; i++)
                juntaAcesa(out, C, Rh, Rv, linhas, i, lJ, aJ, luz);
            for (Cortes Q : cortes)
                for (int k = 0; k < Q.baixo().length - 1; k++)
                    fita(out, Lote.GLOW, new double[][]{
                            pontoCasca(C, Rh * 1.03, Rv * 1.03, Q.baixo()[k], thLinha(linhas, Q.i(), Q.baixo()[k])),
                            pontoCasca(C, Rh * 1.03, Rv * 1.03, Q.cima()[k], thLinha(linhas, Q.i() + 1, Q.cima()[k]))}, lJ, aJ, luz);
        }

        // Rachaduras: cada ramo em três camadas (halo largo, brilho e miolo claro), afinando
        // nas pontas.
        double[] lq = V.lerp(luz, BRANCO, 0.6);   // miolo: a luz "vazando"
        for (Fenda F : fendas) {
            Prefixo q = F.q();
            int mq = q.pts().length;
            double[] le = new double[mq], lg = new double[mq], ln = new double[mq];
            for (int k = 0; k < mq; k++) {
                // Width scales from 0.4 at the ends to 1.0 at the middle of the grown part.
                double meio = 0.4 + 0.6 * Math.sin(Math.PI * q.pos()[k]);
                le[k] = (0.22 + 0.5 * ra) * s * meio;    
                lg[k] = (0.08 + 0.24 * ra) * s * meio;  
                ln[k] = (0.04 + 0.075 * ra) * s * meio;  
            }
            fita(out, Lote.GLOW, q.pts(), le, 0.3 * A, luz);
            fita(out, Lote.GLOW, q.pts(), lg, 0.8 * A, luz);
            fita(out, Lote.NUCLEO, q.pts(), ln, A, lq);
            // The light beam needs both advanced cracking and a crack at least 60% grown.
            if (ra > 0.5 && F.f() >= 0.6) {   // raio de luz saindo da fenda
                double kk = (ra - 0.5) * 2;
                // Index 3 of the 8 points is near the middle of the full crack path, not of its
                // prefix.
                double[] meio = F.pts()[3];
                double[] nrm = V.norm(V.sub(meio, C));   
                fita(out, Lote.GLOW, new double[][]{meio, V.add(meio, V.mul(nrm, 2.5 * s * kk))},
                        new double[]{0.3 * s, 0.6 * s}, new double[]{0.6 * A * kk, 0}, luz);
                fita(out, Lote.NUCLEO, new double[][]{meio, V.add(meio, V.mul(nrm, 1.4 * s * kk))},
                        new double[]{0.07 * s, 0.02 * s}, new double[]{0.7 * A * kk, 0}, lq);
            }
        }
    }

    
    /**
     * Gives the latitude of line i at longitude ph, including its wave.
     */
    static double thLinha(LinhaCasca[] linhas, int i, double ph) {
        return linhas[i].th() + linhas[i].amp() * ondaCasca(ph, linhas[i].fase());
    }

    
    static void juntaAcesa(List<TravessiaFx.Prim> out, double[] C, double Rh, double Rv,
                           LinhaCasca[] linhas, int i, double larg, double alfa, double[] cor) {
        // Builds a closed loop of 48 points along line i.
        double[][] pts = new double[48][];
        for (int k = 0; k < 48; k++) {
            double ph = (k / 48.0) * Math.PI * 2;
            pts[k] = pontoCasca(C, Rh * 1.03, Rv * 1.03, ph, thLinha(linhas, i, ph));
        }
        out.add(new TravessiaFx.Fita(Lote.GLOW, pts, cheio(48, larg), cheio(48, alfa), cor, true));
    }

    // Fator de escorrida num ponto: o maior (1-d/rE)² · f entre as fendas cujo prefixo passa
    // a menos de rE do ponto.
    static double escorre(List<Fenda> fendas, double rE, double[] p) {
        // Returns 0 when no crack lies within rE of the point.
        double m = 0;
        for (Fenda F : fendas) {
            double d = distPolilinha(p, F.q().pts());
            if (d < rE) {
                double k = 1 - d / rE;
                m = Math.max(m, k * k * F.f());
            }
        }
        return m;
    }

    
    static double distPolilinha(double[] p, double[][] pts) {
        // With a single point, the distance is measured to that point.
        if (pts.length == 1) return V.len(V.sub(p, pts[0]));
        double m = Double.POSITIVE_INFINITY;
        for (int i = 0; i + 1 < pts.length; i++) {
            double[] a = pts[i], ab = V.sub(pts[i + 1], a), ap = V.sub(p, a);
            // For a zero-length segment, t is 0, so the distance is measured to its start point.
            double l2 = V.dot(ab, ab), t = l2 > 1e-12 ? clamp(V.dot(ap, ab) / l2, 0, 1) : 0;
            m = Math.min(m, V.len(V.sub(ap, V.mul(ab, t))));
        }
        return m;
    }

    
}
