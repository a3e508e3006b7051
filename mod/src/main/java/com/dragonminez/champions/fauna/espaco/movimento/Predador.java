/*
 * Drives a flying predator through seven states: patrol around a home point, circle a target, a
 * warning that aims and then locks an attack line, a dash along it, a coasting pass, a return to
 * orbit and an optional tired glide. passo must be called once per step. Its first call fixes home
 * and picks the opening state. Each handler can change state only through entrar, which also logs
 * the change in a 16-slot ring. The target and home set by alvo, semAlvo and casa are read by the
 * handlers.
 */
package com.dragonminez.champions.fauna.espaco.movimento;

public final class Predador implements Movimento {
    /**
     * Only the newest 16 state changes can be read back through evento and eventoPasso.
     */
    private static final int EVENTOS = 16;

    public enum Estado { RONDA, ESPREITA, AVISO, ARRANCADA, PASSA, VOLTA, CANSA }

    private final Corpo c;
    private ParamPredador p;
    /**
     * lim governs patrol, stalking, return and the dash, while the other three are tighter limits
     * for aiming, passing and tiring.
     */
    private Limites lim, limMira, limPassa, limCansa;

    private Estado estado = Estado.RONDA;
    private long entrou;
    private boolean comecou;
    private int passadas;
    private int avisoEfetivo;

    private boolean temAlvo;
    private double alx, aly, alz;
    private boolean temCasa;
    private double cx, cy, cz;

    /**
     * The line starts at lx..lz and runs along the unit vector ldx..ldz. alvoNaLinha is the
     * target's distance along it and travouEm the step it locked.
     */
    private boolean linhaTravada;
    private boolean passou;
    private boolean subiu;
    private double lx, ly, lz;
    private double ldx, ldy, ldz = 1;
    private double alvoNaLinha;
    private long travouEm;
    private double compArrancada, distArrancada, distMaxAviso;

    private double angulo;
    private double sentido = 1;

    private final Estado[] evEstado = new Estado[EVENTOS];
    private final long[] evPasso = new long[EVENTOS];
    private int evN;
    private long atrasoEspreita;

    public Predador(Corpo corpo, ParamPredador param) {
        this.c = corpo;
        parametros(param);
    }

    public void parametros(ParamPredador novo) {
        this.p = novo;
        // The cruise cap is the fastest of the stalk, return and patrol speeds, never above 1.5.
        // Speed 1.5 is also the dash boundary used by perfil and arrancada.
        double vMax = Math.min(1.5, Math.max(novo.velEspreita, Math.max(novo.velVolta, novo.velRonda)));
        this.lim = Limites.de(novo.velEspreita, vMax, novo.giroGrausS, novo.aceleracaoBps2)
                .comArrancada(novo.velArrancada, novo.arrancadaPassos, novo.rampa, novo.frenagem, 0);
        this.limMira = Limites.de(novo.velMira, 1.5, novo.giroMiraGrausS, 20);
        this.limPassa = Limites.de(novo.velPassa, 1.5, novo.giroPassaGrausS, 16);
        this.limCansa = Limites.de(novo.velCansa, 1.5, 10, 6);
        // Must run after the limits are built, since the simulation flies with lim and limPassa.
        perfil();
    }

    // Simula uma arrancada seguida da passada para medir o alcance da linha de ataque.
    private void perfil() {
        // A scratch body at the origin facing +z, so its z is the distance covered. The first loop
        // ends once speed has risen above 1.5 and fallen back, or after step 40 if it never rose,
        // which is the same end rule as arrancada.
        Corpo t = new Corpo(0, 0, 0).colocar(0, 0, 0, 0, 0, 1, p.velMira);
        boolean subiu = false;
        for (int i = 0; i < 200; i++) {
            t.voar(0, 0, 1, p.velArrancada, lim, null);
            if (t.v > 1.5) subiu = true;
            else if (subiu || i > 40) break;
        }
        this.distArrancada = t.z;
        for (int i = 0; i < p.passaPassos; i++) t.voar(0, 0, 1, p.velPassa, limPassa, null);
        this.compArrancada = t.z + p.recuoAviso + p.nariz;
        // Example: a 20-block dash with a minimum of 6 gives max(8, 14) = 14 as the farthest start
        // of a warning.
        this.distMaxAviso = Math.max(p.distMinAviso + 2, distArrancada * 0.7);
    }

    /**
     * Grows 1.25 steps per block to escape, plus 4 under low TPS, and the -1e-9 keeps exact
     * integers from rounding up. Example: 4 blocks gives 13, or 17 with low TPS, and 3 blocks
     * gives ceil(11.75) = 12.
     */
    public static int avisoMinimoPassos(double fugaBlocos, boolean tpsBaixo) {
        return (int) Math.ceil(8.0 + 1.25 * Math.max(0, fugaBlocos) - 1e-9)
                + (tpsBaixo ? 4 : 0);
    }

    public void alvo(double x, double y, double z) { temAlvo = true; alx = x; aly = y; alz = z; }

    public void semAlvo() { temAlvo = false; }

    public void casa(double x, double y, double z) { temCasa = true; cx = x; cy = y; cz = z; }

    /**
     * Starts a warning without waiting for the stalk timer. Setting comecou keeps the next passo
     * from re-picking the opening state.
     */
    public boolean atacarJa(Contexto ctx) {
        if (!temAlvo || estado == Estado.AVISO || estado == Estado.ARRANCADA || estado == Estado.PASSA)
            return false;
        if (!podeAvisar(ctx)) return false;
        this.comecou = true;
        if (!temCasa) casa(c.x, c.y, c.z);
        entrar(Estado.AVISO, ctx);
        return true;
    }

    /**
     * Once the line is locked, the attack can no longer be called off.
     */
    public void interromper(Contexto ctx) {
        if (estado == Estado.ESPREITA || (estado == Estado.AVISO && !linhaTravada)) entrar(Estado.VOLTA, ctx);
    }

    @Override
    public void passo(Contexto ctx) {
        if (!comecou) {
            comecou = true;
            if (!temCasa) casa(c.x, c.y, c.z);
            entrar(temAlvo ? Estado.ESPREITA : Estado.RONDA, ctx);
        }
        long noEstado = ctx.passo - entrou;
        switch (estado) {
            case RONDA -> ronda(ctx);
            case ESPREITA -> espreita(ctx, noEstado);
            case AVISO -> aviso(ctx, noEstado);
            case ARRANCADA -> arrancada(ctx, noEstado);
            case PASSA -> passa(ctx, noEstado);
            case VOLTA -> volta(ctx, noEstado);
            case CANSA -> cansa(ctx, noEstado);
        }
    }

    /**
     * Stamps the entry step used for noEstado and overwrites the oldest ring slot before the
     * per-state setup.
     */
    private void entrar(Estado e, Contexto ctx) {
        this.estado = e;
        this.entrou = ctx.passo;
        evEstado[evN % EVENTOS] = e;
        evPasso[evN % EVENTOS] = ctx.passo;
        evN++;
        switch (e) {
            case RONDA -> orbitaDe(cx, cz);
            case ESPREITA -> orbitaDe(alx, alz);
            case AVISO -> { linhaTravada = false; passou = false;
                avisoEfetivo = Math.max(p.avisoPassos, avisoMinimoPassos(p.raioLinha, ctx.tpsBaixo));
                provisoria(); }
            case ARRANCADA -> subiu = false;
            default -> {}
        }
    }

    /**
     * Takes the phase from the body's bearing around the centre and picks the direction whose
     * tangent (-sin, cos) agrees with the facing, so joining an orbit needs no turn-around.
     */
    private void orbitaDe(double ox, double oz) {
        double rx = c.x - ox, rz = c.z - oz;
        angulo = Math.atan2(rz, rx);
        double tx = -Math.sin(angulo), tz = Math.cos(angulo);
        sentido = (c.fx * tx + c.fz * tz) >= 0 ? 1 : -1;
    }

    /**
     * Keeps the orbit inside the warning window, and if that band is empty it takes the window's
     * middle. Example: min 6, max 12 gives lo 10 and hi 8, so the radius is 9.
     */
    private double raioOrbita() {
        double lo = p.distMinAviso + 4, hi = distMaxAviso - 4;
        if (hi < lo) return (p.distMinAviso + distMaxAviso) * 0.5;
        return Math.max(lo, Math.min(hi, p.raioEspreita));
    }

    private void ronda(Contexto ctx) {
        if (temAlvo) { entrar(Estado.ESPREITA, ctx); espreita(ctx, 0); return; }
        double R = Math.max(4, p.raioRonda);
        // Speed over radius advances the phase one arc of velRonda per step. The chase point leads
        // by 0.15 rad and bobs by 12% of the radius.
        angulo += sentido * p.velRonda / R;
        double a = angulo + sentido * 0.15;
        double tx = cx + R * Math.cos(a), ty = cy + 0.12 * R * Math.sin(angulo * 0.5), tz = cz + R * Math.sin(a);
        c.perseguir(tx, ty, tz, p.velRonda, 0.03, lim, ctx);
    }

    private void espreita(Contexto ctx, long noEstado) {
        // Losing the target makes the current position the new home.
        if (!temAlvo) { casa(c.x, c.y, c.z); entrar(Estado.RONDA, ctx); ronda(ctx); return; }
        double R = raioOrbita();
        angulo += sentido * p.velEspreita / R;
        double a = angulo + sentido * 0.2;
        double tx = alx + R * Math.cos(a), ty = aly + p.alturaEspreita * Math.sin(angulo * 0.7), tz = alz + R * Math.sin(a);
        c.perseguir(tx, ty, tz, p.velEspreita, 0.04, lim, ctx);
        if (noEstado >= p.espreitaMinPassos + atrasoEspreita && podeAvisar(ctx)) {
            this.atrasoEspreita = 0;
            entrar(Estado.AVISO, ctx);
        }
    }

    private boolean podeAvisar(Contexto ctx) {
        double d = c.distancia(alx, aly, alz);
        if (d < p.distMinAviso || d > distMaxAviso) return false;
        if (!c.podeArrancar(lim)) return false;
        // The 1e-9 floor avoids dividing by zero when on top of the target.
        double dx = (alx - c.x) / Math.max(1e-9, d), dy = (aly - c.y) / Math.max(1e-9, d), dz = (alz - c.z) / Math.max(1e-9, d);
        return corredorLivre(ctx, c.x, c.y, c.z, dx, dy, dz);
    }

    /**
     * Samples every max(2, radius) blocks up to compArrancada, with the last sample clamped to the
     * end. A non-negative index from Desvio.dentro counts as a hit. Loading is checked at every
     * fourth sample and at the last. Example: length 30 and spacing 2 give n = 15 and loading
     * checks at 0, 4, 8, 12 and 15.
     */
    private boolean corredorLivre(Contexto ctx, double x, double y, double z, double dx, double dy, double dz) {
        double passo = Math.max(2, c.raio);
        int n = (int) Math.ceil(compArrancada / passo);
        for (int i = 0; i <= n; i++) {
            double s = Math.min(compArrancada, i * passo);
            double px = x + dx * s, py = y + dy * s, pz = z + dz * s;
            if (ctx.esferas.tamanho() > 0 && Desvio.dentro(ctx.esferas, px, py, pz, c.raio + 1.0, -1, -1) >= 0) return false;
            if (py < ctx.yMin || py > ctx.yMax) return false;
            if ((i & 3) == 0 || i == n) {
                if (!ctx.area.carregada(px, pz)) return false;
            }
        }
        return true;
    }

    private void provisoria() {
        double d = c.distancia(alx, aly, alz);
        lx = c.x; ly = c.y; lz = c.z;
        if (d > 1e-6) { ldx = (alx - c.x) / d; ldy = (aly - c.y) / d; ldz = (alz - c.z) / d; }
        else { ldx = c.fx; ldy = c.fy; ldz = c.fz; }
        alvoNaLinha = d;
    }

    private void aviso(Contexto ctx, long noEstado) {
        // Example: 13 steps with fraction 0.6 gives lock step ceil(7.8) = 8.
        int trava = (int) Math.ceil(avisoEfetivo * p.travaFracao - 1e-9);
        if (!linhaTravada) {
            if (!temAlvo) { entrar(Estado.VOLTA, ctx); volta(ctx, 0); return; }
            c.voar(alx - c.x, aly - c.y, alz - c.z, p.velMira, limMira, ctx);
            provisoria();
            // noEstado + 1 counts the current step. A blocked corridor sends the predator back to
            // stalking with a 20-step penalty.
            if (noEstado + 1 >= trava) {
                provisoria();
                double sx = ldx, sy = ldy, sz = ldz;
                if (!corredorLivre(ctx, lx, ly, lz, sx, sy, sz)) {
                    this.atrasoEspreita = 20;
                    entrar(Estado.ESPREITA, ctx);
                    return;
                }
                linhaTravada = true;
                travouEm = ctx.passo;
            }
            return;
        }
        long u = ctx.passo - travouEm;
        // Slides the pinned body forward by recuoAviso * (1 - e^(-u/4)), about 63% of it at u = 4.
        double avanco = p.recuoAviso * (1.0 - Math.exp(-u * 0.25));
        c.virarPara(ldx, ldy, ldz, limMira.giro);
        c.travar(lx + ldx * avanco, ly + ldy * avanco, lz + ldz * avanco, c.fx, c.fy, c.fz, ctx);
        if (noEstado + 1 >= avisoEfetivo) {
            // Snapping the facing to the line makes the dash start straight.
            c.fx = ldx; c.fy = ldy; c.fz = ldz;
            entrar(Estado.ARRANCADA, ctx);
        }
    }

    private void arrancada(Contexto ctx, long noEstado) {
        c.voar(ldx, ldy, ldz, p.velArrancada, lim, ctx);
        double along = (c.x - lx) * ldx + (c.y - ly) * ldy + (c.z - lz) * ldz;
        // passou latches once the projection along the line reaches the target's distance.
        if (!passou && along >= alvoNaLinha) passou = true;
        if (c.v > 1.5) subiu = true;
        if (c.barrado() || (subiu && c.v <= 1.5) || noEstado >= 60) entrar(Estado.PASSA, ctx);
    }

    private void passa(Contexto ctx, long noEstado) {
        c.voar(ldx, ldy, ldz, p.velPassa, limPassa, ctx);
        double along = (c.x - lx) * ldx + (c.y - ly) * ldy + (c.z - lz) * ldz;
        if (!passou && along >= alvoNaLinha) passou = true;
        if (noEstado + 1 >= p.passaPassos) {
            passadas++;
            // A passadasAteCansar of 0 or less disables tiring.
            boolean cansou = p.passadasAteCansar > 0 && passadas >= p.passadasAteCansar;
            entrar(cansou ? Estado.CANSA : Estado.VOLTA, ctx);
        }
    }

    private void volta(Contexto ctx, long noEstado) {
        double ox = temAlvo ? alx : cx, oy = temAlvo ? aly : cy, oz = temAlvo ? alz : cz;
        double R = temAlvo ? raioOrbita() : Math.max(4, p.raioRonda);
        double rx = c.x - ox, rz = c.z - oz;
        // Aims 0.6 rad ahead on the circle around the target, or around home when there is none.
        double a = Math.atan2(rz, rx) + sentido * 0.6;
        c.perseguir(ox + R * Math.cos(a), oy, oz + R * Math.sin(a), p.velVolta, 0.02, lim, ctx);
        if (noEstado + 1 < p.voltaMinPassos) return;
        if (!temAlvo) { casa(c.x, c.y, c.z); entrar(Estado.RONDA, ctx); return; }
        double d = c.distancia(alx, aly, alz);
        // Resumes stalking within 0.7 to 1.5 orbit radii, or when voltaMaxPassos forces it.
        if ((d >= R * 0.7 && d <= R * 1.5) || noEstado + 1 >= p.voltaMaxPassos) entrar(Estado.ESPREITA, ctx);
    }

    private void cansa(Contexto ctx, long noEstado) {
        c.voar(c.fx, c.fy - 0.08, c.fz, p.velCansa, limCansa, ctx);
        if (noEstado + 1 >= p.cansaPassos) {
            passadas = 0;
            entrar(temAlvo ? Estado.VOLTA : Estado.RONDA, ctx);
        }
    }

    @Override public Corpo corpo() { return c; }
    public Estado estado() { return estado; }
    public long passosNoEstado(long passoAgora) { return passoAgora - entrou; }
    public int avisoPassos() { return avisoEfetivo; }

    /**
     * Example: 5 steps into a 13-step warning gives about 0.38.
     */
    public double progressoAviso(long passoAgora) {
        if (estado == Estado.AVISO && avisoEfetivo > 0)
            return Math.min(1.0, (passoAgora - entrou) / (double) avisoEfetivo);
        return estado == Estado.ARRANCADA || estado == Estado.PASSA ? 1.0 : 0.0;
    }

    public boolean linhaAtiva() {
        return estado == Estado.AVISO || estado == Estado.ARRANCADA || estado == Estado.PASSA;
    }

    /**
     * The flag is cleared only when a new warning starts, so linhaAtiva hides it after the pass.
     */
    public boolean linhaTravada() { return linhaTravada && linhaAtiva(); }

    public void linhaInicio(double[] out3) { out3[0] = lx; out3[1] = ly; out3[2] = lz; }

    public void linhaDirecao(double[] out3) { out3[0] = ldx; out3[1] = ldy; out3[2] = ldz; }

    public double linhaComprimento() { return compArrancada; }

    public double linhaRaio() { return p.raioLinha; }

    public double alvoNaLinha() { return alvoNaLinha; }

    public double distanciaArrancada() { return distArrancada; }

    public double distanciaMaximaAviso() { return distMaxAviso; }

    public boolean passouAlvo() { return passou; }

    public int passadas() { return passadas; }

    public int eventos() { return evN; }

    /**
     * k is an absolute event number. With 20 events only k from 4 to 19 are held, and any other k
     * gives null.
     */
    public Estado evento(int k) {
        if (k < 0 || k >= evN || k < evN - EVENTOS) return null;
        return evEstado[k % EVENTOS];
    }

    public long eventoPasso(int k) {
        if (k < 0 || k >= evN || k < evN - EVENTOS) return Long.MIN_VALUE;
        return evPasso[k % EVENTOS];
    }

    public Limites limites() { return lim; }

    public ParamPredador parametros() { return p; }
}
