package com.dragonminez.champions.vistalonge;

import java.util.Arrays;

/**
 * Partes puras da Vista Longe: raios, corredor, custos e limites. Sem coisa
 * de Minecraft aqui.
 */
public final class VlCalc {

    /** Raio máximo da vista, em chunks. */
    public static final int RAIO_TETO = 48;
    /** Raio máximo do vanilla, em chunks. */
    public static final int RAIO_VANILLA = 32;
    /** Menor raio útil, em chunks. */
    public static final int RAIO_MIN = 10;
    /** Folga de envio, em chunks. */
    public static final int FOLGA_ENVIO = 2;
    /** Bytes de uma ficha (um chunk médio). */
    public static final int BYTES_FICHA = 8192;


    private VlCalc() {
    }

    /** Distância de Chebyshev. */
    public static int cheb(int x1, int z1, int x2, int z2) {
        return Math.max(Math.abs(x1 - x2), Math.abs(z1 - z2));
    }

    /** Chave de chunk: x nos 32 bits de baixo, z nos 32 de cima. */
    public static long chave(int cx, int cz) {
        // Masking with 0xFFFFFFFFL stops sign extension, so a negative cx cannot spill into z's
        // half. For example, chave(-1, 0) is 0x00000000FFFFFFFF, and x() casts that back to -1.
        return (cx & 0xFFFFFFFFL) | ((cz & 0xFFFFFFFFL) << 32);
    }

    public static int x(long chave) {
        return (int) (chave & 0xFFFFFFFFL);
    }

    public static int z(long chave) {
        // The unsigned shift moves z's 32 bits down, and the int cast restores its sign, so
        // negative z values round-trip.
        return (int) ((chave >>> 32) & 0xFFFFFFFFL);
    }

    /** Mesmo teste de distância que o vanilla usa para decidir se rastreia o chunk. */
    public static boolean vanillaRastreia(int e0, int e1, int c0, int c1, int raio) {
        // Each axis distance is reduced by one, then the larger one by one more. The squared sum
        // is compared in long against (raio-1)^2.
        int d0 = Math.max(0, Math.abs(e0 - c0) - 1);
        int d1 = Math.max(0, Math.abs(e1 - c1) - 1);
        long a = Math.max(0, Math.max(d0, d1) - 1);
        long b = Math.min(d0, d1);
        long menor = b * b + a * a;
        int r = raio - 1;
        return menor <= (long) r * (long) r;
    }

    /** Chave de fila: maior prioridade vem antes, empate vai pelo nr da ordem. */
    public static long ordem(int prioridade, long numeroOrdem) {
        // Priority is clamped to [-1000, 1000] and inverted, so higher priority gives a smaller
        // key. For example, ordem(10, 5) is (990 << 20) | 5. Order numbers past 2^20 - 1 all clamp
        // to the same value and lose their tie-break.
        int p = 1000 - Math.max(-1000, Math.min(1000, prioridade));
        // 20 bits para o número de ordem
        long local = Math.max(0L, Math.min(numeroOrdem, (1L << 20) - 1));
        return ((long) p << 20) | local;
    }

    /**
     * Chunks fora da região num corredor 3x3 que vai do ponto até a parte interna
     * da região mais próxima, sem os que estão a menos de distMin do ponto.
     * Volta ordenado e sem repetidos.
     */
    public static long[] corredor(int x, int z, VlRegiao regiao, int distMin) {
        // com 3 ou mais de lado, mira um chunk para dentro da borda
        int minX = regiao.largura() >= 3 ? regiao.minX() + 1 : regiao.minX();
        int maxX = regiao.largura() >= 3 ? regiao.maxX() - 1 : regiao.maxX();
        int minZ = regiao.altura() >= 3 ? regiao.minZ() + 1 : regiao.minZ();
        int maxZ = regiao.altura() >= 3 ? regiao.maxZ() - 1 : regiao.maxZ();
        int xcx = Math.max(minX, Math.min(maxX, x));
        int xcz = Math.max(minZ, Math.min(maxZ, z));
        // A point already inside the target rectangle has no corridor.
        if (xcx == x && xcz == z) return new long[0];
        int passos = Math.abs(xcx - x) + Math.abs(xcz - z);
        // Each pass moves exactly one cell on one axis, so the target is reached after passos
        // moves. At most passos+1 cells each add up to 9 chunks.
        long[] saida = new long[(passos + 1) * 9];
        int n = 0;
        int px = x;
        int pz = z;
        // anda pela reta um eixo por passo, juntando o 3x3 em volta de cada célula
        int stx = Integer.signum(xcx - x);
        int stz = Integer.signum(xcz - z);
        double alx = Math.abs(xcx - x);
        double alz = Math.abs(xcz - z);
        for (int passo = 0; passo <= passos; passo++) {
            for (int dxx = -1; dxx <= 1; dxx++) {
                for (int dzz = -1; dzz <= 1; dzz++) {
                    int cx = px + dxx;
                    int cz = pz + dzz;
                    if (regiao.contem(cx, cz)) continue;
                    if (cheb(x, z, cx, cz) >= distMin) saida[n++] = chave(cx, cz);
                }
            }
            if (px == xcx && pz == xcz) break;
            // próxima célula: anda no eixo com a menor fração percorrida (empate anda em x)
            double ex = alx == 0 ? 2 : Math.abs(px + stx - x) / alx;
            double ez = alz == 0 ? 2 : Math.abs(pz + stz - z) / alz;
            if (px == xcx) { pz += stz; }
            else if (pz == xcz) { px += stx; }
            else if (ex <= ez) { px += stx; }
            else { pz += stz; }
        }
        // Neighbouring 3x3 blocks overlap, so the chunks are sorted and repeats dropped in place.
        long[] u = java.util.Arrays.copyOf(saida, n);
        java.util.Arrays.sort(u);
        int m = 0;
        for (int i = 0; i < u.length; i++) if (i == 0 || u[i] != u[i - 1]) u[m++] = u[i];
        return java.util.Arrays.copyOf(u, m);
    }

    /**
     * Raio que o cliente pede: limitado pela tela, pelo teto, pelo ping, pela meia vida
     * e pela resposta lagada; 0 se não passar do raio mínimo.
     */
    public static int clienteRaio(int largura, int altura, long mediaPingMs,
                                  boolean meiaVida, int respostaLagadaMs, int raioMinimo) {
        if (largura <= 0 || altura <= 0) return 0;
        int raio = Math.min(Math.min(largura, altura), RAIO_TETO);
        if (mediaPingMs > 0 && mediaPingMs < 3000) raio = Math.min(raio, 16);
        if (meiaVida) raio = Math.min(raio, 16);
        if (respostaLagadaMs > 0) raio = Math.min(raio, respostaLagadaMs);
        // abaixo do raio mínimo não vale a pena
        if (raio <= Math.max(raioMinimo, 9)) return 0;
        return raio;
    }

    /** Desce a meta em 8 (mínimo 12) quando há carga abaixo do máximo; aqui só desce. */
    public static int degrauFps(int metaAtual, double cargaMedia, double cargaMax) {
        if (metaAtual <= 12 || cargaMedia <= 0.0 || cargaMedia >= cargaMax) return metaAtual;
        return Math.max(12, metaAtual - 8);
    }

    /** Custo em fichas: 1.0 é uma ficha média (8KB), entre 0.1 e 4. */
    public static double custo(int bytes) {
        // For example, 2048 bytes costs 0.25, 100 bytes costs 0.1, and 64 KB is capped at 4.
        return Math.max(0.10, Math.min(4.0, bytes / (double) BYTES_FICHA));
    }

    /** Mediana dos n primeiros valores. */
    public static double mediana(int[] valores, int n) {
        if (n <= 0) return 0;
        int[] c = java.util.Arrays.copyOf(valores, n);
        java.util.Arrays.sort(c);
        // When n is even, this averages the two middle values.
        return n % 2 == 1 ? c[n / 2] : (c[n / 2 - 1] + c[n / 2]) / 2.0;
    }

    /** Raio pedido (se positivo, limitado ao teto) ou o do servidor. */
    public static int pedidoDaVista(int pedidoExterno, int raioServidor) {
        return pedidoExterno > 0 ? Math.min(pedidoExterno, RAIO_TETO) : raioServidor;
    }

    /** Teto se algum pedido passar do raio do servidor, senão 0. */
    public static int raioDaBuild(int pedidoInterno, int pedidoExterno, int raioServidor) {
        return Math.max(pedidoInterno, pedidoExterno) > raioServidor ? RAIO_TETO : 0;
    }

    /** Opções de raio (0=off). */
    public static final int[] OPCOES = {RAIO_TETO, RAIO_VANILLA, 24, 16, 12, 0};

    /** Opção de uma escolha (null=teto): valor fora da lista vira teto. */
    public static int opcao(Integer escolha) {
        if (escolha == null) return RAIO_TETO;
        for (int o : OPCOES) if (o == escolha) return o;
        return RAIO_TETO;
    }

    /** Próxima opção no ciclo (off volta pro teto). */
    public static int proximaOpcao(int atual) {
        for (int i = 0; i < OPCOES.length; i++) if (OPCOES[i] == atual) return OPCOES[(i + 1) % OPCOES.length];
        // A value that is not in OPCOES restarts the cycle at the ceiling.
        return OPCOES[0];
    }

    /**
     * Balde de fichas: enche com o tempo até o teto e é gasto a cada envio.
     */
    public static final class Balde {
        private double porSegundo;
        private double teto;
        private double saldo;
        private long ultimoNs;

        public Balde(double porSegundo, double teto) {
            ajustar(porSegundo, teto);
        }

        public void ajustar(double porSegundoNovo, double tetoNovo) {
            this.porSegundo = Math.max(0, porSegundoNovo);
            // The ceiling is at least 1 so that tem() can become true.
            this.teto = Math.max(1, tetoNovo);
        }

        /** Enche pelo tempo decorrido (no máximo 2s de uma vez). */
        public void encher(long agoraNs) {
            if (ultimoNs == 0) {
                ultimoNs = agoraNs;
                // The first call only records the time and grants one tick (1/20 s) of refill.
                saldo = Math.min(teto, porSegundo / 20.0); // saldo inicial: um tick
                return;
            }
            long dt = Math.max(0, agoraNs - ultimoNs);
            ultimoNs = agoraNs;
            // A backwards clock adds nothing, and a gap longer than 2 s counts as 2 s.
            saldo = Math.min(teto, saldo + porSegundo * Math.min(dt, 2_000_000_000L) / 1e9);
        }

        public boolean tem() {
            return saldo >= 1.0;
        }

        public void tirar() {
            saldo -= 1.0;
        }

        public void tirar(double custo) {
            // The balance may go negative, and tem() stays false until refills bring it back to 1.
            saldo -= custo;
        }

        public double saldo() {
            return saldo;
        }
    }
}
