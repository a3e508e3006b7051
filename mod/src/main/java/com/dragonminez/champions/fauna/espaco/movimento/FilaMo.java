package com.dragonminez.champions.fauna.espaco.movimento;

/**
 * Fila rastreadora: os seguidores vão atrás do líder pelo histórico de
 * posições que ele deixou, cada um a {@code espaco} blocos do anterior.
 */
public final class FilaMo implements Movimento.Grupo {

    /** Distância entre amostras gravadas do histórico do líder. */
    private static final double DELTA = 0.5;

    private final JeitoMo lider;
    private final Corpo[] seg;
    /** Quem já colou no seu lugar da fila: a partir daí é travado nele,
     *  não mais perseguido. */
    private final boolean[] preso;

    /** Os membros em ordem: o líder primeiro, depois os seguidores. */
    private final Movimento[] membros;
    private final double espaco;
    /** Capacidade do anel = cauda máxima + folga. */
    private final int cap;
    /** O anel de amostras: posição, frente, cima e giro de roda do líder. */
    private final double[] rx, ry, rz, rfx, rfy, rfz, rux, ruy, ruz, rg;
    /** Índice do último gravado; {@code total} conta quantos há no anel. */
    private int cab = -1;
    private int total;
    private boolean temUlt;
    private double ultX, ultY, ultZ;

    /** Limites de quem ainda está chegando ao seu lugar. */
    private final Limites aproximar = Limites.de(0.3, 1.2, 90, 6);

    /**
     * @param lider      o driver que conduz a fila
     * @param seguidores os corpos atrás do líder, em ordem
     * @param espaco     blocos de um membro para o outro
     */
    public FilaMo(JeitoMo lider, Corpo[] seguidores, double espaco) {
        this.lider = lider;
        // Only the array is copied. The Corpo objects stay shared, so the raio and roloMax writes
        // below reach the caller's bodies.
        this.seg = seguidores.clone();
        this.preso = new boolean[seg.length];
        // A floor of DELTA keeps each follower at least one sample behind the one ahead:
        // k*espaco/DELTA >= k.
        this.espaco = Math.max(DELTA, espaco);
        // Folga de 16 amostras além da cauda mais longa.
        this.cap = (int) Math.ceil((seguidores.length + 1) * this.espaco / DELTA) + 16;
        this.rx = new double[cap]; this.ry = new double[cap]; this.rz = new double[cap];
        this.rfx = new double[cap]; this.rfy = new double[cap]; this.rfz = new double[cap];
        this.rux = new double[cap]; this.ruy = new double[cap]; this.ruz = new double[cap];
        this.rg = new double[cap];
        this.membros = new Movimento[seguidores.length + 1];
        // Member 0 wraps the leader's body. Its own passo does nothing; the leader moves through
        // lider.passo.
        this.membros[0] = new Membro(lider.corpo());
        for (int k = 0; k < seguidores.length; k++) {
            // Seguidores com o raio do líder e sem rolagem própria.
            this.seg[k].raio = lider.corpo().raio;
            this.seg[k].roloMax = 0;
            this.membros[k + 1] = new Membro(this.seg[k]);
        }
    }

    public JeitoMo lider() { return lider; }

    /** Membro k: 0 é o líder, 1.. os seguidores. */
    public Movimento membro(int k) { return membros[k]; }
    public int tamanho() { return membros.length; }

    @Override
    public void passo(Contexto ctx) {
        lider.passo(ctx);
        gravar(lider.corpo());
        // Cada seguidor persegue a amostra do seu lugar até chegar a 1 bloco
        // dela; dali em diante é travado no histórico.
        for (int k = 1; k <= seg.length; k++) {
            Corpo s = seg[k - 1];
            // Samples to look back. Example: k=2, espaco 1.5 gives round(3/0.5) = 6.
            int atras = (int) Math.round(k * espaco / DELTA);
            // The slot must already have been written, so at least atras+1 samples are needed.
            if (total > atras) {
                // floorMod wraps a negative cab-atras to the end of the ring.
                int i = Math.floorMod(cab - atras, cap);
                if (!preso[k - 1]) {
                    // preso is set here and never cleared in this class. Once locked, a follower
                    // stays on the history even if it falls behind.
                    if (s.distancia(rx[i], ry[i], rz[i]) <= 1.0) preso[k - 1] = true;
                    else {
                        s.perseguirSemDesvio(rx[i], ry[i], rz[i], 0.25, 0.1, aproximar, ctx);
                        continue;
                    }
                }
                s.travar(rx[i], ry[i], rz[i], rfx[i], rfy[i], rfz[i], ctx);
                s.cima(rux[i], ruy[i], ruz[i]);
                s.giroRoda(rg[i]);
            } else if (total > 0) {
                // O histórico ainda não chega ao lugar -> segue a amostra mais antiga.
                int i = Math.floorMod(cab - (total - 1), cap);
                s.perseguirSemDesvio(rx[i], ry[i], rz[i], 0, 0.1, aproximar, ctx);
            } else {
                s.voar(s.fx, s.fy, s.fz, 0, aproximar, ctx);
            }
        }
    }

    private void gravar(Corpo l) {
        if (!temUlt) {
            empurrar(l.x, l.y, l.z, l);
            temUlt = true; ultX = l.x; ultY = l.y; ultZ = l.z;
            return;
        }
        double dx = l.x - ultX, dy = l.y - ultY, dz = l.z - ultZ;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // ult is not moved on this early return, so slow movement adds up until a full 0.5 is
        // covered.
        if (d < DELTA) return; // o líder andou menos que uma amostra
        // Example: d=1.3 gives q=2 samples at 0.5 and 1.0 along the segment. The 0.3 left over
        // carries into the next call.
        int q = (int) (d / DELTA);
        double ox = ultX, oy = ultY, oz = ultZ;
        for (int i = 1; i <= q; i++) {
            double t = i * DELTA / d;
            // Only the position is interpolated. Every sample takes the leader's current frente,
            // cima and giro.
            empurrar(ox + dx * t, oy + dy * t, oz + dz * t, l);
        }
        // Ancora na última amostra gravada, para a sobra d - q*DELTA não se perder.
        ultX = rx[cab]; ultY = ry[cab]; ultZ = rz[cab];
    }

    /** Grava uma amostra no anel, sobrescrevendo a mais velha. */
    private void empurrar(double x, double y, double z, Corpo l) {
        // cab starts at -1, so the first sample lands in slot 0.
        cab = (cab + 1) % cap;
        rx[cab] = x; ry[cab] = y; rz[cab] = z;
        rfx[cab] = l.fx; rfy[cab] = l.fy; rfz[cab] = l.fz;
        rux[cab] = l.ux(); ruy[cab] = l.uy(); ruz[cab] = l.uz();
        rg[cab] = l.giroRoda();
        // total saturates at cap once the ring has wrapped.
        if (total < cap) total++;
    }

    private final class Membro implements Movimento {
        private final Corpo corpo;

        Membro(Corpo c) { corpo = c; }

        /**
         * Followers move only through FilaMo.passo. grupo() points back to that driver.
         */
        @Override public void passo(Contexto ctx) { /* dirigido pela fila */ }
        @Override public Corpo corpo() { return corpo; }
        @Override public Movimento.Grupo grupo() { return FilaMo.this; }
    }
}
