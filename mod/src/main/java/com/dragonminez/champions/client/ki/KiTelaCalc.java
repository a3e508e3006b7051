package com.dragonminez.champions.client.ki;

/* Calculos PUROS da tela de impacto de Ki (sem objetos do Minecraft).
 * Tudo aqui e numero-entra-numero-sai -> testavel sem client. */
public final class KiTelaCalc {
    private KiTelaCalc() {}

    /** hash inteiro deterministico em [0,1): o mesmo (i, s) da sempre o mesmo valor. */
    public static double hh(int i, int s) {
        // Integer overflow wraps here, and the multiplies and xor-shifts mix i and s into all 32
        // bits.
        int x = i * 374761393 + s * 668265263;
        x = (x ^ (x >>> 13)) * 1274126177;
        x ^= x >>> 16;
        // Masking to a long reads the int as unsigned 0..2^32-1, so dividing by 2^32 keeps the
        // result in [0,1). For example, -1 gives (2^32-1)/2^32.
        return (x & 0xFFFFFFFFL) / 4294967296.0;
    }

    private static double suave01(double x) {
        double k = x < 0 ? 0 : x > 1 ? 1 : x;
        // Smoothstep on the clamped input: 0 below 0, 1 above 1, 0.5 at 0.5.
        return k * k * (3 - 2 * k);
    }

    /** impulso da tela: subida em 0.8 tick e queda quadratica ate `dur`. */
    static double impulsoTela(double d, double dur) {
        // Zero outside [0, dur]. Example with dur=10: d=0.8 gives 0.92*0.92, about 0.85, and d=5
        // gives 0.25.
        if (d < 0 || d > dur) return 0;
        double k = d / dur;
        return Math.min(1, d / 0.8) * (1 - k) * (1 - k);
    }

    /** batida curta: subida em 0.6 tick e queda quadratica ate `dur`. */
    static double bumpTela(double d, double dur) {
        if (d < 0 || d > dur) return 0;
        double k = d / dur;
        return Math.min(1, d / 0.6) * (1 - k) * (1 - k);
    }

    /** pulsacoes com periodo variando linearmente de freqIni a freqFim entre `de` e `ate`,
     *  com a fase integrada para nao saltar quando o periodo muda. */
    public static double pulsacao(double t, double de, double ate, double freqIni, double freqFim) {
        // Half-open interval [de, ate). The negated test also returns 0 when t is NaN.
        if (!(t >= de && t < ate)) return 0;
        double D = ate - de, s = (t - de) / D;
        double P = freqIni + (freqFim - freqIni) * s;
        // freqIni and freqFim are used as periods in ticks. The phase is the integral of 1/P over
        // the elapsed time. Equal periods would divide by zero in the log form, so they fall back
        // to elapsed/period.
        double fase = Math.abs(freqFim - freqIni) < 1e-9
                ? (t - de) / freqIni
                : (D / (freqFim - freqIni)) * StrictMath.log(P / freqIni);
        // Fractional phase times the current period gives ticks since the last pulse. For example,
        // phase 3.25 with P=8 gives 2 ticks.
        double d = (fase - Math.floor(fase)) * P; // tempo desde o ultimo pulso
        double forca = 0.45 + 0.55 * s;
        // Each pulse is a double beat: a full bump, then a second one at 55% strength 0.32 periods
        // later. Overall strength ramps from 0.45 at de to 1 at ate.
        return forca * Math.max(bumpTela(d, 3.2), 0.55 * bumpTela(d - 0.32 * P, 2.4));
    }

    /** envelope de UM evento 'barras' (sobe -> pico+excesso -> assenta -> segura -> solta). */
    public static double barrasEnv(double d, KiDados.TelaEvento ev) {
        if (d < 0) return 0;
        // Ease-out cubic that reaches 1+excesso exactly where assenta starts. A zero-length phase
        // is skipped because d < 0 never holds, so it never divides by zero.
        if (d < ev.sobe) { double k = d / ev.sobe; return (1 + ev.excesso) * (1 - (1 - k) * (1 - k) * (1 - k)); }
        d -= ev.sobe;
        // Settles from 1+excesso back to 1 with smoothstep, so the segments join without jumps.
        if (d < ev.assenta) { double k = d / ev.assenta; return 1 + ev.excesso * (1 - k * k * (3 - 2 * k)); }
        d -= ev.assenta;
        if (d < ev.segura) return 1;
        d -= ev.segura;
        // Releases from 1 to 0 with smoothstep. Past the last phase the envelope stays 0.
        if (d < ev.solta) { double k = d / ev.solta; return 1 - (k * k * (3 - 2 * k)); }
        return 0;
    }

    /** avalia o ESTADO DA TELA naquele instante. Eventos one-shot explicitos + trilhas continuas. */
    public static KiTelaEstado avaliarTela(KiDados.Tela tela, KiDados.Ataque a, double tick, KiTelaEstado T) {
        // Needs at least five tracks: concentration, vignette, lines, heat, target.
        float[][] tr = a.telaTrilhas;
        KiDados.TelaEvento[] ev = a.telaEventos;
        T.tick = tick;
        // The seed changes once every tela.ferve ticks, so the hashed shapes hold still within
        // that span and reshuffle after it.
        T.semente = (int) Math.floor(tick / tela.ferve);
        // trilhas continuas do perfil
        double conc = KiAvaliador.trilha(tr[0], tick);
        double vin = KiAvaliador.trilha(tr[1], tick);
        T.linhas = KiAvaliador.trilha(tr[2], tick);
        T.calor = KiAvaliador.trilha(tr[3], tick);
        T.alvo = KiAvaliador.trilha(tr[4], tick);
        // eventos one-shot: cada tipo fica com o maior valor entre os eventos
        T.batida = 0; T.clarao = 0; T.claraoOnde = 1; T.claraoIdade = 0; T.franja = 0; T.borda = 0; T.barras = 0;
        for (KiDados.TelaEvento e : ev) {
            // A tipo outside 0..4 is ignored.
            switch (e.tipo) {
                case 0: T.batida = Math.max(T.batida, e.forca * pulsacao(tick, e.de, e.ate, e.p0, e.p1)); break;
                case 1: {
                    double d = tick - e.tick, v = e.forca * impulsoTela(d, e.dur);
                    // The flash position and age follow the strongest type-1 event, not the latest
                    // one.
                    if (v > T.clarao) { T.clarao = v; T.claraoOnde = e.onde; T.claraoIdade = d; }
                    // The fringe is a triangle peaking 0.8 ticks after the event and nonzero for d
                    // in (-0.2, 1.8).
                    double f = e.forca * e.franja * Math.max(0, 1 - Math.abs(d - 0.8));
                    if (f > T.franja) T.franja = f;
                    break;
                }
                case 2: T.linhas = Math.max(T.linhas, e.forca * impulsoTela(tick - e.tick, e.dur)); break;
                case 3: T.borda = Math.max(T.borda, e.forca * impulsoTela(tick - e.tick, e.dur)); break;
                case 4: T.barras = Math.max(T.barras, e.alvo * barrasEnv(tick - e.tick, e)); break;
            }
        }
        // Applied after the loop so the gain uses the final batida from all events.
        T.conc = conc * (1 + tela.concGanhoBatida * T.batida);
        T.vinheta = vin * (1 + tela.vinhetaGanhoBatida * T.batida);
        return T;
    }

    /** avalia a TELA de uma familia no instante do TICK a partir dos marcos da tecnica:
     *  carga -> disparo -> reforco (opcional, < 0 = nenhum) -> climax. */
    public static KiTelaEstado avaliarTelaFamilia(KiDados.Tela tela, double tick, double carga,
                                                  double disparo, double reforco, double climax,
                                                  double claraoMod, double linhasMod, KiTelaEstado T) {
        T.tick = tick;
        T.semente = (int) Math.floor(tick / tela.ferve);
        double conc = 0, vin = 0;
        if (carga >= 0 && tick >= carga && tick < disparo) {
            // The max with 1 keeps the divisor positive when disparo is not after carga.
            double k = (tick - carga) / Math.max(disparo - carga, 1);
            // The second factor fades concentration out over the last 2 ticks before disparo: it
            // is 1 at disparo-2 and 0 at disparo.
            conc = (0.25 + 0.75 * suave01(k)) * (1 - suave01((tick - disparo + 2) / 2.0));
            vin = 0.25 + 0.5 * k;
        }
        // batida pulsa durante a carga, com o periodo indo de famP0 a famP1
        T.batida = carga >= 0 ? pulsacao(tick, carga, disparo, tela.famP0, tela.famP1) : 0;
        if (reforco >= 0)
            vin = Math.max(vin, tela.famVinhetaReforco[0] * impulsoTela(tick - reforco, tela.famVinhetaReforco[1]));
        T.conc = conc * (1 + tela.concGanhoBatida * T.batida);
        T.vinheta = vin * (1 + tela.vinhetaGanhoBatida * T.batida);
        T.linhas = Math.min(1, Math.max(0, linhasMod));
        T.calor = 0;
        // The hit phase starts one tick before climax.
        boolean noAcerto = tick >= climax - 1;
        // alvo indexes the point groups from pontos: 0 hands, 1 eruption tip, 3 target.
        T.alvo = tick < disparo ? 0 : noAcerto ? 3 : 1;          // maos -> ponta do fio -> alvo
        T.clarao = Math.min(1, Math.max(0, claraoMod) * tela.famGanhoClarao);
        // 2 selects the visible end of the beam and 1 the eruption tip.
        T.claraoOnde = noAcerto ? 2 : 1;
        // 1e9 marks that no milestone has been reached, and the age is then reported as 0.
        // Otherwise it is the time since the latest of disparo, reforco and climax.
        double idade = 1e9;
        if (tick >= disparo) idade = tick - disparo;
        if (reforco >= 0 && tick >= reforco) idade = Math.min(idade, tick - reforco);
        if (tick >= climax) idade = Math.min(idade, tick - climax);
        T.claraoIdade = idade > 1e8 ? 0 : idade;
        T.franja = tela.famFranja * Math.max(0, 1 - Math.abs(tick - climax - 0.8));
        T.borda = Math.max(reforco >= 0 ? tela.famBordaReforco[0] * impulsoTela(tick - reforco, tela.famBordaReforco[1]) : 0,
                           tela.famBordaClimax[0] * impulsoTela(tick - climax, tela.famBordaClimax[1]));
        T.barras = tela.famBarras.alvo * barrasEnv(tick - disparo, tela.famBarras);
        return T;
    }

    /** pontos canonicos em coordenadas de mundo: [0..2]=maos, [3..5]=ponta da erupcao, [6..8]=fim visivel
     *  do fio, [9..11]=alvo, [12..14]=direcao maos->alvo, [15]=alcance atual, [16]=largura visual,
     *  [17]=largura da erupcao, [18]=vivo, [19]=distancia maos->alvo. Reusa o buffer P. */
    public static double[] pontos(KiEstado E, KiQuadro.Contexto ctx, KiDados.Ataque A, double[] P) {
        KiQuadro.V m = ctx.maos, al = ctx.alvo;
        double[] v = E.v;
        // direcao maos->alvo normalizada; a distancia tem minimo de 0.5
        double Xx = al.x - m.x, Xy = al.y - m.y, Xz = al.z - m.z;
        // The 0.5 floor avoids dividing by zero when hands and target coincide. P[19] reports the
        // floored value.
        double dist = Math.max(Math.sqrt(Xx*Xx + Xy*Xy + Xz*Xz), 0.5);
        Xx /= dist; Xy /= dist; Xz /= dist;
        double desde = E.tick - A.disparo;
        // Before disparo the length is a tiny nonzero value. Afterwards it grows by frente per
        // tick from 0.6 and is capped at dist+alem. Example: frente=2 and desde=3 give 6.6.
        double L = desde > 0 ? Math.min(dist + A.alem, desde*A.frente + 0.6) : 0.001;
        double R = v[14] * A.escalaVisual, dentro = E.dentro > 0.5 ? 1 : 0;
        boolean vivo = v[15] > 0.002 && L > 0.05 && R > 0.002 && dentro <= 0.5;
        boolean erup = desde > 0 && v[15] > 0.002 && dentro <= 0.5;
        double Rm = 1.3 * Math.max(R, 0.35) * v[15], cx = erup ? 0.8*Rm : 0.0;
        P[0]=m.x; P[1]=m.y; P[2]=m.z;
        P[3]=m.x + Xx*cx; P[4]=m.y + Xy*cx; P[5]=m.z + Xz*cx;
        // The visible end never passes the target, even when L reaches beyond it.
        double f=Math.min(L,dist); P[6]=m.x + Xx*f; P[7]=m.y + Xy*f; P[8]=m.z + Xz*f;
        P[9]=al.x; P[10]=al.y; P[11]=al.z;
        // 12..14 = direcao normalizada das maos ate o alvo
        P[12]=Xx; P[13]=Xy; P[14]=Xz; P[15]=L; P[16]=R; P[17]=erup ? Rm : 0; P[18]=vivo ? 1 : 0;
        P[19] = dist;
        return P;
    }

    /** projecao na tela: grava em out[k..k+3] = [nx, ny, visivel, altura visivel do frustum na
     *  profundidade do ponto]. y e invertido porque a origem da textura fica no topo-esquerda. */
    public static void projetar(double x, double y, double z, KiQuadro.Contexto ctx, double[] out, int k) {
        double[] m = ctx.vista;
        double dx = x - ctx.cam.x, dy = y - ctx.cam.y, dz = z - ctx.cam.z;
        // Reads the 4x4 view matrix column-major. Only the rotation part is used because the
        // camera position is subtracted first.
        double vx = m[0]*dx + m[4]*dy + m[8]*dz;
        double vy = m[1]*dx + m[5]*dy + m[9]*dz;
        double vz = m[2]*dx + m[6]*dy + m[10]*dz;
        double prof = -vz;
        // fov is the vertical angle in degrees, so fov*PI/360 is half of it in radians.
        double th = StrictMath.tan(ctx.fov * Math.PI / 360.0);
        // Points behind the camera, within 0.05 of it, or NaN are marked invisible and centered.
        // The 1 in out[k+3] keeps later divisions by it finite.
        if (!(prof > 0.05)) { out[k]=.5; out[k+1]=.5; out[k+2]=0; out[k+3]=1; return; }
        double nx = 0.5 + 0.5 * vx / (prof * th * ctx.aspecto);
        double ny = 0.5 - 0.5 * vy / (prof * th);
        // out[k+3] is the full world height visible at that depth, 2*depth*tan(fov/2).
        out[k]=nx; out[k+1]=ny; out[k+2]=1; out[k+3]=2*prof*th;
    }

    /**
     * Every projetar call in centros overwrites this, so each result is read before the next call.
     */
    private static final double[] PJ = new double[4]; // saida da projecao reaproveitada entre chamadas

    private static double lim(double x, double a, double b) { return x < a ? a : x > b ? b : x; }

    /** preenche C = [focoX, focoY, raioLimpo, focoValido, claraoX, claraoY, claraoValido] em
     *  coordenadas normalizadas 0..1 da textura e devolve C. */
    public static double[] centros(KiDados.Tela tela, KiTelaEstado T, double[] P, KiQuadro.Contexto ctx, double[] C) {
        // foco das linhas: o ponto canonico escolhido por T.alvo; o raio limpo vem do tamanho
        // do sujeito em mundo dividido pela altura visivel na sua profundidade
        int a = (int) Math.round(T.alvo); a = a < 0 ? 0 : a > 3 ? 3 : a;
        // The clamped index always falls in one of the four point groups.
        projetar(P[a*3], P[a*3+1], P[a*3+2], ctx, PJ, 0);
        if (PJ[2] > 0.5) {
            // The eruption tip and beam end scale by their current widths, with floors of 0.35 and
            // 0.4.
            double Rs = tela.sujeito[a] * (a == 1 ? Math.max(P[17], 0.35) : a == 2 ? Math.max(P[16], 0.4) : 1);
            C[0] = lim(PJ[0], 0.08, 0.92); C[1] = lim(PJ[1], 0.10, 0.90);
            // World size divided by visible height gives the clear radius as a fraction of screen
            // height.
            C[2] = lim(Rs / PJ[3], tela.linhasLimpo, tela.linhasLimpoMax); C[3] = 1;
        } else { C[0] = 0.5; C[1] = 0.5; C[2] = tela.linhasLimpo; C[3] = 0; }
        // centro do clarao: o ponto canonico escolhido por T.claraoOnde
        int b = (int) Math.round(T.claraoOnde); b = b < 0 ? 0 : b > 3 ? 3 : b;
        projetar(P[b*3], P[b*3+1], P[b*3+2], ctx, PJ, 0);
        // Unlike the focus, the flash center may sit slightly off screen.
        if (PJ[2] > 0.5) { C[4] = lim(PJ[0], -0.1, 1.1); C[5] = lim(PJ[1], -0.1, 1.1); C[6] = 1; }
        else { C[4] = 0.5; C[5] = 0.5; C[6] = 0; }
        return C;
    }

    /** geometria da tela inteira num buffer reutilizavel (nada no hot path). */
    public static final class Geometria {
        public final double[] N; public int nN;   // concentracao
        public final double[] A; public int nA;   // vinheta + linhas + clarao + borda
        public Geometria(KiDados.Tela t) {
            // One 3-vertex triangle per wedge, with 6 doubles per vertex (x, y, r, g, b, a).
            N = new double[t.concN * 3 * 6];
            // Vertex budgets: 3 per speed line, 15 per flash segment, 12 per vignette segment, and
            // 48 for the eight border strips of 6 vertices each.
            A = new double[(t.linhasN * 3 + t.claraoSegs * 15 + t.vinhetaSegs * 12 + 48) * 6];
        }
    }

    private static int v6(double[] b, int i, double x, double y, double r, double g, double bl, double a) {
        b[i] = x; b[i+1] = y; b[i+2] = r; b[i+3] = g; b[i+4] = bl; b[i+5] = a; return i + 6;
    }

    /** distancia do centro ate a borda da tela ao longo da direcao (cos,sin), corrigida pelo aspecto. */
    private static double ateBorda(double cx, double cy, double co, double si, double a) {
        double du = co / a, dv = si;
        // Ray parameter to the nearest edge of the unit square, with 1e9 standing in for an axis
        // the ray does not cross. Example: center 0.5, direction +x, aspect 1 gives 0.5. This
        // assumes the center lies inside the square.
        double tu = du > 1e-9 ? (1 - cx) / du : du < -1e-9 ? -cx / du : 1e9;
        double tv = dv > 1e-9 ? (1 - cy) / dv : dv < -1e-9 ? -cy / dv : 1e9;
        return Math.min(tu, tv);
    }

    /** CONCENTRACAO: cunhas radiais do raio limpo em volta do foco ate a borda. */
    static int concentracao(KiDados.Tela K, double[] b, int i, KiTelaEstado T, double[][] tons, double[] C, double a, double conforto) {
        double s = T.conc * conforto;
        if (s < 0.003) return i;
        double[] e = tons[2];
        double cx = C[0], cy = C[1];
        int n = K.concN, sem = T.semente;
        // o raio limpo aperta com a concentracao e a cada batida
        double limpo = Math.max(C[2], K.concLimpo) * (1 - K.concAperta * Math.min(1, T.conc))
                                                   * (1 - K.concBatida * T.batida);
        for (int k = 0; k < n; k++) {
            // Offsets 0 to 4000 give each wedge independent hash values from the same seed, and
            // the 4000 one decides omission.
            if (hh(k + 4000, sem) < K.concFalha) continue; // cunha omitida
            double h1 = hh(k, sem), h2 = hh(k + 1000, sem), h3 = hh(k + 2000, sem), h4 = hh(k + 3000, sem);
            // Each wedge angle jitters by up to 0.4 of its slot.
            double th = (k + 0.5 + 0.8 * (h1 - 0.5)) * 2 * Math.PI / n;
            double co = StrictMath.cos(th), si = StrictMath.sin(th);
            double w0 = K.concBase0 + K.concBase1 * h2 * h2;
            double rin = limpo * (1 + 0.9 * h3);
            // The extra 0.02 pushes the base past the screen edge.
            double rout = ateBorda(cx, cy, co, si, a) + 0.02;
            if (rout <= rin) continue;
            double al = Math.min(1, s * (K.concAlfa0 + K.concAlfa1 * h4));
            double bx = cx + rout * co / a, by = cy + rout * si;
            // Horizontal offsets are divided by the aspect so shapes keep their proportions on a
            // non-square screen.
            double px = -si * w0 / a, py = co * w0;
            i = v6(b, i, cx + rin * co / a, cy + rin * si, e[0], e[1], e[2], al * K.concPonta);
            i = v6(b, i, bx + px, by + py, e[0], e[1], e[2], al);
            i = v6(b, i, bx - px, by - py, e[0], e[1], e[2], al);
        }
        return i;
    }

    /** VELOCIDADE: linhas radiais que comecam transparentes perto do foco e vao ate a borda. */
    static int velocidade(KiDados.Tela K, double[] b, int i, KiTelaEstado T, double[][] tons, double[] C, double a, double conforto) {
        double s = T.linhas * conforto;
        if (s < 0.003) return i;
        double[] cl = tons[0], me = tons[1];
        double cx = C[0], cy = C[1];
        // A separate seed offset keeps speed lines from lining up with the wedges.
        int n = K.linhasN, sem = T.semente + 7919;
        for (int k = 0; k < n; k++) {
            if (hh(k + 4000, sem) < K.linhasFalha) continue;
            double h1 = hh(k, sem), h2 = hh(k + 1000, sem), h3 = hh(k + 2000, sem), h4 = hh(k + 3000, sem);
            double th = (k + 0.5 + 0.8 * (h1 - 0.5)) * 2 * Math.PI / n;
            double co = StrictMath.cos(th), si = StrictMath.sin(th);
            double w0 = K.linhasBase0 + K.linhasBase1 * h2 * h2;
            double rin = C[2] * (1 + 0.7 * h3), rout = ateBorda(cx, cy, co, si, a) + 0.02;
            if (rout <= rin) continue;
            double al = Math.min(1, s * (K.linhasAlfa0 + K.linhasAlfa1 * h4));
            double bx = cx + rout * co / a, by = cy + rout * si;
            double px = -si * w0 / a, py = co * w0;
            double[] base = (k & 3) == 0 ? me : cl; // 1 em 4 usa o tom medio
            // The tip is fully transparent, so each line fades in toward the edge.
            i = v6(b, i, cx + rin * co / a, cy + rin * si, me[0], me[1], me[2], 0);
            i = v6(b, i, bx + px, by + py, base[0], base[1], base[2], al);
            i = v6(b, i, bx - px, by - py, base[0], base[1], base[2], al);
        }
        return i;
    }

    /** CLARAO: disco cheio em tres aneis concentricos (centro, r1, r2) com queda ate zero em r3;
     *  os raios abrem com a idade do clarao. */
    static int clarao(KiDados.Tela F, double[] b, int i, KiTelaEstado T, double[][] tons, double[] C, double a, boolean semClarao) {
        double s = T.clarao * (semClarao ? F.semClaraoClarao : 1);
        if (s < 0.003) return i;
        // g rises from 0 to 1 over claraoAbre ticks of flash age and widens all three radii.
        double g = Math.min(1, Math.max(0, T.claraoIdade) / F.claraoAbre);
        double[] R = F.claraoRaios;
        double r1 = R[0] + R[1] * g, r2 = R[2] + R[3] * g, r3 = R[4] + R[5] * g;
        double a0 = s * F.claraoAlfas[0], a1 = s * F.claraoAlfas[1], a2 = s * F.claraoAlfas[2];
        double[] cl = tons[0], me = tons[1];
        double cx = C[4], cy = C[5];
        int n = F.claraoSegs;
        double m1r = (cl[0] + me[0]) * 0.5, m1g = (cl[1] + me[1]) * 0.5, m1b = (cl[2] + me[2]) * 0.5;
        for (int k = 0; k < n; k++) {
            // Each segment emits 5 triangles: a center fan, two for the r1-r2 ring, and two fading
            // to zero at r3.
            double t0 = k * 2 * Math.PI / n, t1 = (k + 1) * 2 * Math.PI / n;
            double c0 = StrictMath.cos(t0) / a, s0 = StrictMath.sin(t0), c1 = StrictMath.cos(t1) / a, s1 = StrictMath.sin(t1);
            i = v6(b, i, cx, cy, cl[0], cl[1], cl[2], a0);                               // centro: tom claro
            i = v6(b, i, cx + r1 * c0, cy + r1 * s0, m1r, m1g, m1b, a1); // anel intermediario: mistura dos tons
            i = v6(b, i, cx + r1 * c1, cy + r1 * s1, m1r, m1g, m1b, a1);
            i = v6(b, i, cx + r1 * c0, cy + r1 * s0, m1r, m1g, m1b, a1);
            i = v6(b, i, cx + r2 * c0, cy + r2 * s0, me[0], me[1], me[2], a2);          // anel externo: tom medio
            i = v6(b, i, cx + r2 * c1, cy + r2 * s1, me[0], me[1], me[2], a2);
            i = v6(b, i, cx + r1 * c0, cy + r1 * s0, m1r, m1g, m1b, a1);
            i = v6(b, i, cx + r2 * c1, cy + r2 * s1, me[0], me[1], me[2], a2);
            i = v6(b, i, cx + r1 * c1, cy + r1 * s1, m1r, m1g, m1b, a1);
            i = v6(b, i, cx + r2 * c0, cy + r2 * s0, me[0], me[1], me[2], a2);
            i = v6(b, i, cx + r3 * c0, cy + r3 * s0, me[0], me[1], me[2], 0);
            i = v6(b, i, cx + r3 * c1, cy + r3 * s1, me[0], me[1], me[2], 0);
            i = v6(b, i, cx + r2 * c0, cy + r2 * s0, me[0], me[1], me[2], a2);
            i = v6(b, i, cx + r3 * c1, cy + r3 * s1, me[0], me[1], me[2], 0);
            i = v6(b, i, cx + r2 * c1, cy + r2 * s1, me[0], me[1], me[2], a2);
        }
        return i;
    }

    /** VINHETA: faixa anelar nas BORDAS, transparente por dentro. */
    static int vinheta(KiDados.Tela V, double[] b, int i, KiTelaEstado T, double[][] tons) {
        double s = T.vinheta * V.vinhetaGanho;
        if (s < 0.003) return i;
        double[] me = tons[1];
        int n = V.vinhetaSegs;
        double am = s * V.vinhetaAlfaMeio, dn = V.vinhetaDentro, mi = V.vinhetaMeio;
        for (int k = 0; k < n; k++) {
            double t0 = k * 2 * Math.PI / n, t1 = (k + 1) * 2 * Math.PI / n;
            double ax = StrictMath.cos(t0), ay = StrictMath.sin(t0), bx = StrictMath.cos(t1), by = StrictMath.sin(t1);
            // Scaling by 1/max(|cos|,|sin|) puts the outer point on the edge of the square, so the
            // band reaches into the corners.
            double ar = 1 / Math.max(Math.abs(ax), Math.abs(ay)), br = 1 / Math.max(Math.abs(bx), Math.abs(by));
            double ix = 0.5 + dn * ax, iy = 0.5 + dn * ay, jx = 0.5 + dn * bx, jy = 0.5 + dn * by;
            double ox = 0.5 + 0.5 * ax * ar, oy = 0.5 + 0.5 * ay * ar, px = 0.5 + 0.5 * bx * br, py = 0.5 + 0.5 * by * br;
            double mx = ix + (ox - ix) * mi, my = iy + (oy - iy) * mi, nx = jx + (px - jx) * mi, ny = jy + (py - jy) * mi;
            // Two inner triangles fade from 0 to the middle alpha. Two outer ones go from the
            // middle alpha to full strength at the edge.
            i = v6(b, i, ix, iy, me[0], me[1], me[2], 0);
            i = v6(b, i, mx, my, me[0], me[1], me[2], am);
            i = v6(b, i, nx, ny, me[0], me[1], me[2], am);
            i = v6(b, i, ix, iy, me[0], me[1], me[2], 0);
            i = v6(b, i, nx, ny, me[0], me[1], me[2], am);
            i = v6(b, i, jx, jy, me[0], me[1], me[2], 0);
            i = v6(b, i, mx, my, me[0], me[1], me[2], am);
            i = v6(b, i, ox, oy, me[0], me[1], me[2], s);
            i = v6(b, i, px, py, me[0], me[1], me[2], s);
            i = v6(b, i, mx, my, me[0], me[1], me[2], am);
            i = v6(b, i, px, py, me[0], me[1], me[2], s);
            i = v6(b, i, nx, ny, me[0], me[1], me[2], am);
        }
        return i;
    }

    /** uma faixa do quadro da borda (lado: 0=topo 1=fundo 2=esq 3=dir), grossura d em v;
     *  em u a grossura escala 1/aspecto. */
    private static int faixa(double[] b, int i, int lado, double d, double barra, double aspecto,
                             double r, double g, double bl, double al) {
        // barra insets top and bottom for the bars, and dx mitres the corners so neighbouring
        // strips meet on diagonals.
        double dx = d / aspecto, y0 = barra, y1 = 1 - barra;
        double x0, yy0, x1, yy1, x2, yy2, x3, yy3;
        if (lado == 0)      { x0 = 0; yy0 = y0; x1 = 1; yy1 = y0; x2 = 1 - dx; yy2 = y0 + d; x3 = dx; yy3 = y0 + d; }
        else if (lado == 1) { x0 = 1; yy0 = y1; x1 = 0; yy1 = y1; x2 = dx; yy2 = y1 - d; x3 = 1 - dx; yy3 = y1 - d; }
        else if (lado == 2) { x0 = 0; yy0 = y1; x1 = 0; yy1 = y0; x2 = dx; yy2 = y0 + d; x3 = dx; yy3 = y1 - d; }
        else                { x0 = 1; yy0 = y0; x1 = 1; yy1 = y1; x2 = 1 - dx; yy2 = y1 - d; x3 = 1 - dx; yy3 = y0 + d; }
        // Two triangles per strip: the outer edge at full alpha, the inner edge transparent.
        i = v6(b, i, x0, yy0, r, g, bl, al);
        i = v6(b, i, x1, yy1, r, g, bl, al);
        i = v6(b, i, x2, yy2, r, g, bl, 0);
        i = v6(b, i, x0, yy0, r, g, bl, al);
        i = v6(b, i, x2, yy2, r, g, bl, 0);
        i = v6(b, i, x3, yy3, r, g, bl, 0);
        return i;
    }

    /** BORDA: quadro de faixas nas 4 bordas, um halo largo no tom medio e um fio fino na
     *  mistura dos tons por cima. */
    static int borda(KiDados.Tela B, double[] b, int i, KiTelaEstado T, double[][] tons, double a,
                     double barra, boolean semClarao) {
        double s = T.borda * (semClarao ? B.semClaraoBorda : 1);
        if (s < 0.003) return i;
        double[] cl = tons[0], me = tons[1];
        double fr = (cl[0] + me[0]) * 0.5, fg = (cl[1] + me[1]) * 0.5, fb = (cl[2] + me[2]) * 0.5;
        // The halo goes first so the thin line draws on top of it.
        for (int k = 0; k < 4; k++) i = faixa(b, i, k, B.bordaHalo, barra, a, me[0], me[1], me[2], s * B.bordaAlfaHalo);
        for (int k = 0; k < 4; k++) i = faixa(b, i, k, B.bordaFino, barra, a, fr, fg, fb, s);
        return i;
    }

    /** MONTA toda a geometria do quadro (preenche G; reusado): concentracao em N e
     *  vinheta -> velocidade -> clarao -> borda em A. */
    public static Geometria geometria(KiDados.Tela tela, KiTelaEstado T, double[][] tons, double[] C,
                                      double aspecto, double conforto, boolean semClarao, double barra, Geometria G) {
        // Counts are stored in vertices of six doubles.
        G.nN = concentracao(tela, G.N, 0, T, tons, C, aspecto, conforto) / 6;
        // Append order is the draw order within A.
        int i = vinheta(tela, G.A, 0, T, tons);
        i = velocidade(tela, G.A, i, T, tons, C, aspecto, conforto);
        i = clarao(tela, G.A, i, T, tons, C, aspecto, semClarao);
        i = borda(tela, G.A, i, T, tons, aspecto, barra, semClarao);
        G.nA = i / 6;
        return G;
    }

    /** altura das barras: o maior entre a base e o valor dos eventos da tela. */
    public static double barras(double base, KiTelaEstado T) {
        return Math.max(base, T.barras);
    }

    /** largura da franja do clarao em px (zero com semClarao). */
    public static double franjaPx(KiDados.Tela tela, KiTelaEstado T, double conforto, boolean semClarao) {
        return semClarao ? 0 : T.franja * conforto * tela.franjaPx;
    }
}
