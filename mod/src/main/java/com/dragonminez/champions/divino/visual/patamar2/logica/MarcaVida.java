package com.dragonminez.champions.divino.visual.patamar2.logica;

/**
 * Marca ligada a uma entidade. Guarda os números que vieram e raciocina sobre eles: entrar, ficar, sair, parar.
 */
public final class MarcaVida {

    public static final int ENTRA_MS = 180;

    public static final int SAI_MS = 240;

    /** distância (blocos) acima da qual a marca salta para a nova posição em vez de andar até ela. */
    public static final double SALTO = 6.0;

    /** suavização do andar: constante de tempo (ms). */
    private static final float ANDA_MS = 90f;

    public int forma, id;
    public double x, y, z;
    public float raio;
    public float[] extras = new float[0];
    public int valor, valorMax, bits;

    public int totalMs;

    private int faltaMs;
    private long chegou;

    public double vx, vy, vz;
    private long nasceu;
    private long sumiu = -1, andou;
    private boolean viva;

    /** @param totalMs duração total do sinal; zero ou negativo = sem prazo. */
    public void receber(int forma, int id, double x, double y, double z, float raio, int totalMs, int valor, int max, int bits, float[] extras, long agora) {
        // A mark that was never received or is fading out counts as entering again, so its fade-in
        // and seen position restart.
        boolean entrou = !viva || sumiu >= 0;
        double dx = x - this.x, dy = y - this.y, dz = z - this.z;
        // Squared distances are compared to avoid a square root; with SALTO at 6, anything beyond
        // 36 counts as a jump.
        boolean saltou = dx * dx + dy * dy + dz * dz > SALTO * SALTO;
        // This is read before faltaMs is overwritten. It is -1 when there was no deadline.
        long rest = falta(agora);

        this.forma = forma;
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.raio = raio;
        this.valor = valor;
        this.valorMax = max;
        this.bits = bits;
        this.extras = extras == null ? new float[0] : extras;

        // The total resets on entry, on a jump, or when the new signal outlasts the remainder by
        // over 400 ms. For example, with 1000 ms left, 1500 resets it and 1300 does not. Otherwise
        // it only grows.
        if (entrou || saltou || (totalMs > 0 && totalMs > rest + 400)) this.totalMs = Math.max(0, totalMs);
        else if (totalMs > this.totalMs) this.totalMs = totalMs;
        // The countdown always restarts from this signal, even when the total above was kept.
        this.faltaMs = Math.max(0, totalMs);
        chegou = agora;
        if (entrou || saltou) {
            nasceu = agora;
            vx = x;
            vy = y;
            vz = z;
            andou = agora;
        }
        viva = true;
        sumiu = -1;
    }

    public void sumir(long agora) { if (viva && sumiu < 0) sumiu = agora; }

    public boolean saindo() { return sumiu >= 0; }

    public long falta(long agora) {
        if (faltaMs <= 0) return -1;
        return Math.max(0, faltaMs - (agora - chegou));
    }

    public float extra(int i) { return i < extras.length ? extras[i] : 0f; }

    /** entra em {@link #ENTRA_MS}; depois de sumir, sai em {@link #SAI_MS}. */
    public float alfa(long agora) {
        if (!viva) return 0f;
        float a = TrocaTempo.suave(0, ENTRA_MS, agora - nasceu);
        // Fading out multiplies the fade-in, so a mark leaving mid-entry starts from its partial
        // alpha.
        if (sumiu >= 0) a *= 1f - TrocaTempo.suave(0, SAI_MS, agora - sumiu);
        return a;
    }

    public boolean morta(long agora) {
        // With no deadline (faltaMs <= 0), the mark never expires by time, only by sumir or by
        // never having lived.
        return !viva || (sumiu >= 0 && agora - sumiu >= SAI_MS) || (faltaMs > 0 && falta(agora) <= 0);
    }

    public void saltar(long agora) {
        vx = x;
        vy = y;
        vz = z;
        andou = agora;
    }

    /** aproxima a posição vista do alvo, suavizando com {@link #ANDA_MS}; intervalos acima de 250 ms contam como 250. */
    public void andar(long agora) {
        // This clamp also turns a backwards clock step into zero movement.
        long dt = Math.max(0, Math.min(250, agora - andou));
        // This is exponential smoothing: 90 ms closes about 63% of the gap, and the 250 ms cap
        // closes about 94%.
        float f = 1f - (float) Math.exp(-dt / ANDA_MS);
        andou = agora;
        vx += (x - vx) * f;
        vy += (y - vy) * f;
        vz += (z - vz) * f;
    }
}
