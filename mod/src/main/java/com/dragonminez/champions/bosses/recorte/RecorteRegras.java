package com.dragonminez.champions.bosses.recorte;

import com.dragonminez.champions.bosses.comum.BossesRegras;

import java.util.List;

/**
 * Regras puras do boss Recorte, so com numeros: frente a partir do yaw,
 * incidencia, fases, lag, maior grupo de players, teto do estalo e o corpo fino.
 *
 * Sentido do yaw: 0 = frente = +Z, 90 = -X. Os yaws devolvidos ficam em [0, 360).
 */
public final class RecorteRegras {

    private RecorteRegras() {}

    /**
     * De que face do recorte vem um ponto: FRENTE, VERSO (por tras) ou LADO
     * (quase de perfil, dentro da abertura lateral). Separado por angulo.
     */
    public enum Incidencia {FRENTE, VERSO, LADO}

    /** Os 6 ossos que caem. */
    public static final List<String> OSSOS_QUE_CAEM = List.of(
            "perfil_e", "braco_i_e", "perfil_d", "lamina_e", "braco_i_d", "lamina_d");

    /** Fracao horizontal minima da distancia: abaixo disso o ponto esta quase na vertical e nao tem direcao confiavel. */
    static final double VERTICAL = 0.02;

    /**
     * Unit front vector: yaw 0 gives (0, 1), which is +Z, and yaw 90 gives (-1, 0), which is -X,
     * as in the class convention.
     */
    public static double frenteX(double yaw) { return -Math.sin(Math.toRadians(yaw)); }

    public static double frenteZ(double yaw) { return Math.cos(Math.toRadians(yaw)); }

    /** yaw pra olhar na direção (dx,dz). */
    public static double yawPara(double dx, double dz) {
        // This is the inverse of frenteX/frenteZ. For example, (dx,dz) = (-1,0) gives atan2(1,0) =
        // 90. The length of the vector does not matter, and (0,0) gives 0.
        return normalizar(Math.toDegrees(Math.atan2(-dx, dz)));
    }

    // --- ângulos:

    /** Angulo pra DENTRO de 0-360. */
    public static double normalizar(double yaw) {
        // Java % keeps the sign of the dividend, so -30 % 360 is -30 and needs +360 to become 330.
        double y = yaw % 360.0;
        return y < 0 ? y + 360.0 : y;
    }

    /** Diferença ORIENTADA de "de" para "para", em [-180, 180]. */
    public static double diferenca(double de, double para) {
        // The result actually lies in (-180, 180]. For example, 350 to 10 gives 20, and a half
        // turn gives +180, never -180.
        double d = normalizar(para - de);
        return d > 180.0 ? d - 360.0 : d;
    }

    /**
     * Classifica de que face do boss vem o ponto (posição relativa ao boss),
     * dado o yaw do boss e a abertura lateral em graus.
     * Ponto sobre o boss ou quase na vertical conta como FRENTE.
     */
    public static Incidencia incidencia(double dxBoss, double dyBoss, double dzBoss, double yaw,
                                        double aberturaLado) {
        double horiz = Math.sqrt(dxBoss * dxBoss + dzBoss * dzBoss);
        double dist = Math.sqrt(dxBoss * dxBoss + dyBoss * dyBoss + dzBoss * dzBoss);
        // The negated compare also sends a NaN distance to FRENTE.
        if (!(dist > 1e-9) || horiz < VERTICAL * dist) return Incidencia.FRENTE; // vertical: sem direção confiável
        // This is the cosine between the horizontal direction to the point and the boss front, in
        // [-1, 1].
        double proj = (dxBoss * frenteX(yaw) + dzBoss * frenteZ(yaw)) / horiz;
        // The test uses half the opening on each side of the perpendicular. An opening of 20 makes
        // |proj| < sin(10°) ≈ 0.174 count as LADO. A negative opening counts as 0, so it never
        // yields LADO.
        if (Math.abs(proj) < Math.sin(Math.toRadians(Math.max(0.0, aberturaLado)) / 2.0))
            return Incidencia.LADO;
        // A negative projection on the front vector gives FRENTE, and a positive one gives VERSO.
        return proj < 0 ? Incidencia.FRENTE : Incidencia.VERSO;
    }

    /**
     * @return 1 - quando vindo de frente ou de trás; 0 - quando de lado.
     */
    public static double filtro(Incidencia incidencia) {
        return incidencia == Incidencia.LADO ? 0.0 : 1.0;
    }

    // Postura extra só pelo verso, proporcional ao quanto orbitaca passa de 1
    public static double posturaExtra(Incidencia incidencia, double dobra, double esticar, double orbitaca) {
        // The guards keep esticar from dividing by zero or flipping the sign. Example: dobra 2,
        // orbitaca 1.5 and esticar 0.5 give 2.
        return incidencia == Incidencia.VERSO && dobra > 0 && esticar > 0 && orbitaca > 1.0
                ? dobra * (orbitaca - 1.0) / esticar
                : 0.0;
    }

    // Quantidade de limiares já alcançados (por <= limiar)
    public static int fasePelaBarra(double por, double... limiares) {
        int f = 0;
        // The order of limiares does not matter. For example, por 0.4 with 0.75, 0.5 and 0.25
        // gives 2, and no thresholds gives 0.
        for (double l : limiares) if (por <= l) f++;
        return f;
    }

    // Cruzamento
    public static boolean cruzou(double agora, double antes, double limiar) {
        // Only upward crossings count. A value now equal to limiar has not crossed.
        return agora > limiar && antes <= limiar;
    }

    // Maior agrupamento. Recebe os pontos (pares x,z), conta quantos caem em cada fatia de 5 graus em volta do centro
    // e devolve o yaw médio do grupo mais cheio (ou o padrão se não houver ninguém).
    public static double maiorGrupo(double[] pontos, double cx, double cz, double padrao, double cluster) {
        // An array of odd length drops its last value.
        int total = pontos == null ? 0 : pontos.length / 2; // cada ponto ocupa dois valores
        if (total == 0) return padrao;
        final int fatias = 72; // quantidade de fatias de 5 graus
        int[] cont = new int[fatias]; // os pontos são contabilizados por fatias de 5 graus
        for (int i = 0; i < total; i++) { // faz a contagem das fatias em si, de acordo com a posição de cada ponto
            double dx = pontos[2 * i] - cx;
            double dz = pontos[2 * i + 1] - cz;
            if (dx * dx + dz * dz < 1e-6) continue; // ignora quem tá em cima do centro
            // The modulo folds 360 back into slice 0. normalizar can return 360 when it rounds a
            // tiny negative angle.
            cont[(int) ((yawPara(dx, dz) / 5.0)) % fatias]++;
        }
        // acha a janela de fatias (raio em fatias) com maior contagem
        int raio = Math.max(0, (int) Math.round(cluster / 10.0));
        int melhor = -1, melhorSoma = 0;
        double melhorDesemp = Double.MAX_VALUE;

        for (int c = 0; c < fatias; c++) {
            int soma = 0;
            // floorMod wraps the window across 0/360.
            for (int d = -raio; d <= raio; d++) soma += cont[Math.floorMod(c + d, fatias)];
            double centro = c * 5 + 2.5;
            double desemp = Math.abs(diferenca(padrao, centro));
            // tiebreak no empate, pra quem tá mais perto do padrão
            if (soma > melhorSoma || (soma == melhorSoma && soma > 0 && desemp < melhorDesemp)) {
                melhorSoma = soma;
                melhor = c;
                melhorDesemp = desemp;
            }
        }
        if (melhor < 0) return padrao;
        // media circular dos angulos dos pontos no grupo ganhador:

        double centro = melhor * 5 + 2.5;
        double sx = 0, sz = 0;
        for (int i = 0; i < total; i++) {
            double dx = pontos[2 * i] - cx, dz = pontos[2 * i + 1] - cz;
            if (dx * dx + dz * dz < 1e-6) continue;
            // This keeps only the points within the window half-width, raio*5 + 2.5 degrees, of
            // the window centre.
            if (Math.abs(diferenca(centro, yawPara(dx, dz))) > raio * 5 + 2.5) continue;
            // Unit vectors make near and far points weigh the same.
            double m = Math.sqrt(dx * dx + dz * dz);
            sx += dx / m;
            sz += dz / m;
        }
        // Opposite directions can cancel out, and in that case the method falls back to the window
        // centre.
        if (sx * sx + sz * sz < 1e-9) return normalizar(centro);
        return yawPara(sx, sz);
    }

    /**
     * Passo do estalo: fica parado se o alvo está a menos de ancaGraus e,
     * fora disso, gira no maximo passo graus em direção ao alvo.
     */
    public static double passoDoEstalo(double atual, double alvo, double ancaGraus, double passo) {
        double d = diferenca(atual, alvo);
        // Example: atual 350, alvo 20, ancaGraus 5 and passo 10 give d = 30. The turn is capped at
        // 10, reaching 360, which normalizes to 0.
        if (Math.abs(d) < ancaGraus) return atual;             // travado: zero saltinho
        return normalizar(atual + Math.max(-passo, Math.min(passo, d))); // teto anti-giro
    }

    /**
     * Quantidade de bonecos conforme o modo de lag.
     *
     * @return todos no NORMAL (ou sem modo), metade arredondada pra cima no REDUZIDO, 0 nos demais.
     */
    public static int bonecosSobLag(int quantos, BossesRegras.ModoLag lag) {
        // Negative counts become 0. REDUZIDO turns 5 into 3.
        if (lag == null || lag == BossesRegras.ModoLag.NORMAL) return Math.max(0, quantos);
        if (lag == BossesRegras.ModoLag.REDUZIDO) return (int) Math.ceil(Math.max(0, quantos) * 0.5);
        return 0;
    }

    /** Duração do aviso em ms (ticks de 50 ms); no MINIMO é 1.5x e nunca menos de 8 ticks. */
    public static long avisoMs(int blocos, BossesRegras.ModoLag lag) {
        boolean minimo = lag == BossesRegras.ModoLag.MINIMO;
        int aviso = (int) Math.ceil(blocos * (minimo ? 1.5 : 1.0));
        // With MINIMO, 4 ticks give ceil(6) = 6, raised to 8, which is 400 ms. NORMAL with 4 gives
        // 200 ms.
        return Math.max(minimo ? 8 : 0, aviso) * 50L;
    }

    // Tempo de entrada do corpo fino
    public static final double CORPO_FINO_ENTRA = 0.08;

    // Tempo de volta do corpo fino
    public static final double CORPO_FINO_VOLTA = 0.28;

    public static final double CORPO_FINO_ESPESSURA = 0.05;

    // Subida máxima do corpo fino
    public static final double CORPO_FINO_SOBE = 1.4;

    // Velocidade do giro do corpo fino
    public static final double CORPO_FINO_GIRO = 3.3;

    /**
     * O corpo fino: entra suavemente, sobe balançando e gira, e volta ao normal depois de "vindo".
     *
     * @return {escala, subida, giro em radianos}.
     */
    public static double[] corpoFino(double ahead, double vindo) {
        // The literals 0.08, 0.28, 3.3, 1.4 and 0.95 (1 - 0.05) repeat the CORPO_FINO_* values.
        // Changing a constant alone does not change this method.
        double k = Math.max(0.0, Math.min(1.0, ahead / 0.08));
        // This is a cubic ease-out: k = 0.5 gives 0.875.
        double bell = 1 - (1 - k) * (1 - k) * (1 - k); // 0→1 na entrada
        // A negative vindo means the return has not started, so the body stays thin.
        double pk = vindo < 0 ? 0 : Math.max(0, Math.min(1, vindo / 0.28));
        double rh = pk * pk * (3 - 2 * pk);            // 0→1 na volta (smoothstep)
        double bn = bell * (1 - rh);
        double ph = (vindo < 0 ? ahead : ahead - vindo) * 3.3;
        // IEEEremainder keeps the angle in [-pi, pi], and the angle fades to 0 as the return
        // completes.
        double pfrase = Math.IEEEremainder(ph, 2 * Math.PI) * (1 - rh);
        // At full bn the scale is 0.05 and the rise is 1.4 plus a 0.26 bob.
        return new double[]{1 - 0.95 * bn, 1.4 * bn + Math.sin(ahead * 7.0) * 0.26 * bn, pfrase};
    }

    /** Primeiro índice (abaixo de n e de 31) cujo bit não está na máscara; -1 se todos estão. */
    public static int proximaPeca(int mask, int n) {
        // The i < 31 bound keeps 1 << i positive, so bit 31 is never checked. n <= 0 gives -1.
        for (int i = 0; i < n && i < 31; i++) if ((mask & (1 << i)) == 0) return i;
        return -1;
    }
}
