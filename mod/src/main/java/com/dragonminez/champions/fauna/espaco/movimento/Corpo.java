package com.dragonminez.champions.fauna.espaco.movimento;

/** Estado cinemático puro de um corpo voador. */
public final class Corpo {
    public double x, y, z;          // posição (bloco)
    public double fx, fy, fz = 1;   // frente: SEMPRE vetor unitário (inclinação vem daqui)
    public double v;                // velocidade atual (bloco/passo)
    public double raio = 1;         // colisão (bloco)
    public double rolagemG = 12, roloMax = 50;

    // Orientação livre: eixo "cima" local (ux,uy,uz). Sem cima livre vale o +Y global.
    private boolean cimaLivre;
    private double ux, uy = 1, uz;
    private double taxaGiro, rolo, giroRoda;
    private int passosAcima;                 // passos consecutivos rápidos; 0 = fora da arrancada
    /**
     * Starts at the same cap used in contarArrancada, so a new body counts as fully recharged and
     * may boost at once.
     */
    private int recarga = 1073741823;
    private boolean barrado;

    private double dx, dy, dz;               // delta do último passo
    private long passos;

    public static final double ANTECIPACAO = 40;

    public Corpo() {}
    public Corpo(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public Corpo colocar(double px, double py, double pz, double ffx, double ffy, double ffz, double vel) {
        x = px; y = py; z = pz;
        double l = Math.sqrt(ffx * ffx + ffy * ffy + ffz * ffz);
        if (l > 1e-9) { fx = ffx / l; fy = ffy / l; fz = ffz / l; }
        v = Math.max(0, vel);
        taxaGiro = 0; rolo = 0; dx = dy = dz = 0;
        return this;
    }

    /** Passo aceitando vetor e velocidade livres: atualiza frente, anda e estabiliza.
     *  Vetor zero mantém a frente atual. */
    public void voar(double dirX, double dirY, double dirZ, double vDesejada, Limites lim, Contexto ctx) {
        // Heading captured before any turn so atualizarGiro measures the yaw change over this
        // whole step.
        double yaw0 = Math.atan2(-fx, fz), hor0 = Math.sqrt(fx * fx + fz * fz);

        // 1) Velocidade limitada pela arrancada, com aceleração/frenagem por passo.
        double vMax = velocidadePermitida(lim);
        double alvo = Limites.limitar(vDesejada, 0, vMax);
        boolean rapido = (v > 1.5 || alvo > 1.5);
        double nv;
        if (alvo > v) nv = Math.min(alvo, v + (rapido ? lim.aceleracaoArrancada : lim.aceleracao));
        else          nv = Math.max(alvo, v - (v > 1.5 ? lim.frenagemArrancada : lim.frenagem));
        // Braking is limited per step, so a body already above vMax could stay above it; this
        // snaps it down to vMax in one step.
        if (nv > vMax) nv = vMax;

        // 2) Giro limitado por passo
        virar(dirX, dirY, dirZ, nv > 1.5 ? lim.giroArrancada : lim.giro);
        v = nv;

        // 3) Anda e projeta fora das esferas
        andar(ctx);

        // 4) Contabiliza estado da arrancada
        contarArrancada();
        atualizarGiro(yaw0, hor0);
    }

    /** Persegue um ponto. vAlvo = velocidade mínima alvo; ganho = acréscimo de velocidade por distância.
     *  Desvia das esferas do contexto com antecipação de {@link #ANTECIPACAO}. */
    public void perseguir(double tx, double ty, double tz, double vAlvo, double ganho, Limites lim, Contexto ctx) {
        perseguir(tx, ty, tz, vAlvo, ganho, lim.velocidadeMax, lim, ctx, true);
    }

    /** Igual a {@link #perseguir} com teto de velocidade próprio. */
    public void perseguir(double tx, double ty, double tz, double vAlvo, double ganho, double vMax, Limites lim, Contexto ctx) {
        perseguir(tx, ty, tz, vAlvo, ganho, vMax, lim, ctx, true);
    }

    /** Persegue sem desvio das esferas do contexto. */
    public void perseguirSemDesvio(double tx, double ty, double tz, double vAlvo, double ganho, Limites lim, Contexto ctx) {
        perseguir(tx, ty, tz, vAlvo, ganho, lim.velocidadeMax, lim, ctx, false);
    }

    private void perseguir(double tx, double ty, double tz, double vAlvo, double ganho, double vMax, Limites lim, Contexto ctx, boolean desviar) {
        double teto = Math.max(0, Math.min(vMax, lim.velocidadeMax));
        double ddx = tx - x, ddy = ty - y, ddz = tz - z;
        double d = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
        double vd = Math.max(0, vAlvo) + Math.max(0, ganho) * d;
        // Target reached: a zero vector keeps the current heading, and speed falls toward vAlvo
        // within the ceiling.
        if (d < 1e-6) { voar(0, 0, 0, Math.min(Math.max(0, vAlvo), teto), lim, ctx); return; }

        // Teto por alcance: não cruza o alvo com v > d+vAlvo. Mais perto → mais devagar.
        vd = Math.min(Math.min(vd, d + Math.max(0, vAlvo)), teto);

        // Alvo fora da frente: freia para conseguir fazer a curva até o ponto.
        if (fx * ddx + fy * ddy + fz * ddz < 0.9 * d) vd = Math.min(vd, Math.max(Math.max(0, vAlvo), lim.giro * d * 0.5));
        if (desviar && ctx != null && ctx.esferas.tamanho() > 0) {
            // desejo is shared per instance, so calls on one Corpo must not overlap; the deflected
            // direction is read back from it.
            desejo[0] = ddx; desejo[1] = ddy; desejo[2] = ddz;
            Desvio.desviar(this, ctx, ANTECIPACAO, desejo, -1);
            ddx = desejo[0]; ddy = desejo[1]; ddz = desejo[2];
        }
        voar(ddx, ddy, ddz, vd, lim, ctx);
    }

    /** Voa até (tx,ty,tz) freando pra PARAR no ponto. */
    public void irAte(double tx, double ty, double tz, double vMax, Limites lim, Contexto ctx) {
        double ddx = tx - x, ddy = ty - y, ddz = tz - z;
        double d = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
        // teto por alcance (não cruza o ponto) e por frenagem: v²≤2·frenagem·d → chega com v≈0
        double teto = Math.min(Math.max(0, vMax), lim.velocidadeMax);
        // Example: frenagem 0.1 and d 20 give sqrt(4) = 2. The d term keeps one step from crossing
        // the point.
        double vd = Math.min(teto, Math.min(d, Math.sqrt(2 * lim.frenagem * d)));
        if (fx * ddx + fy * ddy + fz * ddz < 0.9 * d) vd = Math.min(vd, lim.giro * d * 0.5);
        // Checked after the caps; at the point itself the body aims for zero speed and keeps its
        // heading.
        if (d < 1e-6) { voar(0, 0, 0, 0, lim, ctx); return; }
        if (ctx != null && ctx.esferas.tamanho() > 0) {
            desejo[0] = ddx; desejo[1] = ddy; desejo[2] = ddz;
            Desvio.desviar(this, ctx, ANTECIPACAO, desejo, -1);
            ddx = desejo[0]; ddy = desejo[1]; ddz = desejo[2];
        }
        voar(ddx, ddy, ddz, vd, lim, ctx);
    }
    private final double[] desejo = new double[3];

    /** Trava o corpo EXATAMENTE numa pose: posição direta, frente direta, v pelo delta da posição.
     *  Área não carregada: fica parado e barrado. */
    public void travar(double px, double py, double pz, double ffx, double ffy, double ffz, Contexto ctx) {
        // Heading captured before the new one is applied so atualizarGiro can smooth the turn.
        double yaw0 = Math.atan2(-fx, fz), hor0 = Math.sqrt(fx * fx + fz * fz);
        double pox = x, poy = y, poz = z;
        double l = Math.sqrt(ffx * ffx + ffy * ffy + ffz * ffz);
        if (l > 1e-9) { fx = ffx / l; fy = ffy / l; fz = ffz / l; }
        barrado = false;
        // Área ainda não carregada: zera o delta sem avançar a posição.
        if (ctx != null && !ctx.area.carregada(px, pz)) {
            barrado = true; v = 0; dx = dy = dz = 0;
            atualizarGiro(yaw0, hor0); passos += 1;
            return;
        }
        // Área carregada: aplica a pose exata, sem colisão.
        x = px; y = py; z = pz;
        dx = x - pox; dy = y - poy; dz = z - poz;
        // Speed is the distance jumped, so long jumps count as boost steps in contarArrancada.
        v = Math.sqrt(dx * dx + dy * dy + dz * dz);
        contarArrancada();
        atualizarGiro(yaw0, hor0); passos += 1;
    }

    /** Gira a frente até a direção dada, no máx `giroMaxRad` por passo, continuando do estado atual. */
    public void virarPara(double dirX, double dirY, double dirZ, double giroMaxRad) { virar(dirX, dirY, dirZ, giroMaxRad); }

    // ===== ORIENTAÇÃO LIVRE =====
    /** Define o "cima" local. Vetor nulo desliga a orientação livre e volta ao +Y global. */
    public void cima(double cx, double cy, double cz) {
        double l = Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (l < 1e-9) { cimaLivre = false; ux = 0; uy = 1; uz = 0; return; }
        cimaLivre = true; ux = cx / l; uy = cy / l; uz = cz / l;
    }

    /** Giro de roda em radianos por passo; valores não finitos viram 0. */
    public void giroRoda(double radPorPasso) { giroRoda = Double.isFinite(radPorPasso) ? radPorPasso : 0; }

    // ===== Arrancada =====
    double velocidadePermitida(Limites lim) {
        double teto = lim.velocidadeMax;
        if (lim.arrancada <= 0) return teto;                                  // sem arrancada
        // No boost between leaving one and reaching recargaPassos of recharge.
        if (passosAcima == 0 && recarga < lim.recargaPassos) return teto;     // recém-soltou, recarregando
        int resta = lim.arrancadaPassos - passosAcima;
        if (resta <= 0) return teto;
        double porFreada = 1.5 + lim.frenagemArrancada * resta;
        return Math.min(lim.arrancada, Math.max(teto, porFreada));
    }

    /**
     * Rotates the heading toward the direction within their common plane, at most giroMax radians.
     */
    private void virar(double dirX, double dirY, double dirZ, double giroMax) {
        double l = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        if (l < 1e-9) return;
        double ddx = dirX / l, ddy = dirY / l, ddz = dirZ / l;
        double c = fx * ddx + fy * ddy + fz * ddz;
        if (c >= Math.cos(giroMax)) { fx = ddx; fy = ddy; fz = ddz; return; }
        double px = ddx - c * fx, py = ddy - c * fy, pz = ddz - c * fz;
        double pl = Math.sqrt(px * px + py * py + pz * pz);
        // Direction is exactly opposite, so there is no plane. A horizontal perpendicular is used,
        // or +X when the heading is vertical.
        if (pl < 1e-6) {
            px = -fz; py = 0; pz = fx; pl = Math.sqrt(px * px + pz * pz);
            if (pl < 1e-6) { px = 1; py = 0; pz = 0; pl = 1; }
        }
        px /= pl; py /= pl; pz /= pl;
        double cs = Math.cos(giroMax), sn = Math.sin(giroMax);
        fx = fx * cs + px * sn; fy = fy * cs + py * sn; fz = fz * cs + pz * sn;
        // Removes rounding drift so the heading stays unit length.
        normalizarFrente();
    }

    /** Mantém a frente unitária; frente degenerada volta a +Z. */
    private void normalizarFrente() {
        double l = Math.sqrt(fx * fx + fy * fy + fz * fz);
        if (l < 1e-12) { fx = 0; fy = 0; fz = 1; }
        else { fx /= l; fy /= l; fz /= l; }
    }

    private void andar(Contexto ctx) {
        double pox = x, poy = y, poz = z;
        double nx = x + fx * v, ny = y + fy * v, nz = z + fz * v;
        barrado = false;
        if (ctx != null) {
            // Limita a altitude a [yMin, yMax] sem puxar de volta quem já está fora.
            if (ny < ctx.yMin && ny < y) ny = Math.max(ny, Math.min(y, ctx.yMin));
            else if (ny > ctx.yMax && ny > y) ny = Math.min(ny, Math.max(y, ctx.yMax));
            // Unloaded target: stays in place, which also drops the altitude clamp, and speed
            // drops to zero.
            if (!ctx.area.carregada(nx, nz)) { barrado = true; v = 0; nx = x; ny = y; nz = z; }
        }
        x = nx; y = ny; z = nz;
        // Push-out runs before the delta, so dx/dy/dz include it.
        if (ctx != null && ctx.esferas.tamanho() > 0) Desvio.projetarFora(this, ctx.esferas, -1);
        dx = x - pox; dy = y - poy; dz = z - poz;
        passos++;
    }

    private void contarArrancada() {
        // Threshold sits just above 1.5 so a speed of exactly 1.5 does not count as boosting.
        if (v > 1.500000001) passosAcima++;
        else {
            // Leaving the boost restarts the recharge count from zero.
            if (passosAcima > 0) { passosAcima = 0; recarga = 0; }
            // Capped so the counter cannot overflow.
            if (recarga < 1073741823) recarga++;
        }
    }

    private void atualizarGiro(double yaw0, double hor0) {
        double hor1 = Math.sqrt(fx * fx + fz * fz);
        // Só conta o giro quando a frente tem componente horizontal; perto da vertical o yaw é instável.
        double inst = 0;
        // Yaw change weighted by the smaller horizontal component, damping turns near vertical.
        if (hor0 > 0.001 && hor1 > 0.001) inst = Inclinacao.difRad(Math.atan2(-fx, fz), yaw0) * Math.min(hor0, hor1);
        // Exponential smoothing; each step closes 30% of the gap.
        taxaGiro += (inst - taxaGiro) * 0.3;
        // Com cima livre o rolo vem direto do eixo "cima"; senão, da curva, suavizado.
        if (cimaLivre) { rolo = roloDoCima(); return; }
        double alvo = Inclinacao.rolo(Tempo.bps(v), taxaGiro * 20, rolagemG, roloMax);
        // Smoothed roll; each step closes 20% of the gap to the bank from the turn.
        rolo += (alvo - rolo) * 0.2;
    }

    /** Rolo (graus) do "cima" local em torno da frente, medido a partir do +Y global
     *  projetado perpendicular à frente. */
    private double roloDoCima() {
        // +Y global sem a componente na frente
        double sx = -fy * fx, sy = 1.0 - fy * fy, sz = -fy * fz;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sl < 1e-6) return 0;                  // frente vertical: sem referência → rolo zero
        sx /= sl; sy /= sl; sz /= sl;
        // eixo lateral: frente × referência
        double rx = fy * sz - fz * sy, ry = fz * sx - fx * sz, rz = fx * sy - fy * sx;
        double a = ux * rx + uy * ry + uz * rz;  // componente lateral
        double b = ux * sx + uy * sy + uz * sz;  // componente na referência
        return Math.toDegrees(Math.atan2(a, b));
    }

    public float yaw() { return (float) Inclinacao.yawGraus(fx, fz); }
    public float pitch() { return (float) Inclinacao.pitchGraus(fy); }
    public float rolo() { return (float) rolo; }
    public double taxaGiro() { return taxaGiro; }
    public double giroRoda() { return giroRoda; }

    /** True quando a orientação é livre ("cima" local via {@link #cima}). */
    public boolean cimaLivre() { return cimaLivre; }
    /**
     * Without free orientation the global +Y is reported.
     */
    public double ux() { return cimaLivre ? ux : 0; }
    public double uy() { return cimaLivre ? uy : 1; }
    public double uz() { return cimaLivre ? uz : 0; }
    public boolean barrado() { return barrado; }
    public double dx() { return dx; } public double dy() { return dy; } public double dz() { return dz; }
    public int passosAcima() { return passosAcima; }
    /**
     * Same recharge rule as velocidadePermitida.
     */
    public boolean podeArrancar(Limites lim) { return lim.arrancada > 0 && (passosAcima > 0 || recarga >= lim.recargaPassos); }
    public long passos() { return passos; }
    public double distancia(double px, double py, double pz) {
        double a = px - x, b = py - y, c = pz - z; return Math.sqrt(a * a + b * b + c * c); }
}
