package com.dragonminez.champions.combat.it.client;

import java.util.Locale;

/**
 * Política visual do IT: só números e matemática, sem nada de Minecraft.
 */
public final class CombatITVisual {
    private CombatITVisual() {
    }

    /** Preparo usado quando o pacote não informa um valor válido. */
    public static final int PREPARO_PADRAO = 7;

    /** Folga somada ao preparo. */
    public static final int FOLGA_PREPARO = 5;

    public static final int SUMIDO_MIN = 2;
    public static final int SUMIDO_MAX = 30;

    public static final int REAPARECE = 3;
    public static final int CORTE = 5;
    public static final int CORTE_VOLTA = 3;
    /** Tempos de entrada e saída do brilho. */
    public static final float BRILHO_ENTRA = 1.5f;
    public static final float BRILHO_SAI = 3.0f;

    public static final int ESTADO_VALIDADE = 40;

    public static final int CENA_VIDA = 80;

    /** Teto do preparo vindo do pacote. */
    public static final int PREPARO_MAX = 60;

    public static final String CLIPE_DEDOS = "ult.super_genki_dama";
    public static final float DEDOS_DE = 5.4f;
    public static final float DEDOS_ATE = 10.086f;
    public static final int DEDOS_TROCA = 1;

    public static final double DEDOS_POSE = 7.0;

    /** Limites da velocidade do preparo. */
    public static final float VEL_MAX = 0.5f;
    public static final float VEL_MIN = 0.08f;

    /** Lados da borda da tela, no sentido horário (0=cima, 1=direita, 2=baixo, 3=esquerda). */
    public static final int ALTO = 0, DIREITA = 1, BAIXO = 2, ESQUERDA = 3;

    /** Bit do motivo que veta a câmera. */
    public static final int CHEGOU_SEM_CAMERA = 1;

    /**
     * Smoothstep de 0..1, com tangente zero nas duas pontas.
     */
    public static float suave(float x) {
        x = Math.max(0.0f, Math.min(1.0f, x));
        return x * x * (3.0f - 2.0f * x);
    }

    /**
     * Velocidade do preparo; {@code preparoTicks <= 0} usa o padrão.
     */
    public static float velocidadePreparo(int preparoTicks) {
        int p = preparoTicks > 0 ? preparoTicks : PREPARO_PADRAO;
        // Speed is 5.686 / (p + FOLGA), clamped to [0.08, 0.5]. The default p=7 gives about 0.474;
        // p=2 would give 0.81 and is capped at 0.5.
        return Math.max(VEL_MIN,
                Math.min(VEL_MAX, 5.6860003f / (p + FOLGA_PREPARO)));
    }

    /**
     * Quantos ticks a {@code velocidade} leva para cobrir o preparo.
     */
    public static float coberturaPreparo(float velocidade) {
        // The floor avoids division by zero.
        float v = Math.max(0.001f, velocidade);
        return 5.6860003f / v;
    }

    /**
     * Ticks até soltar o preparo: a cobertura, limitada entre 1 e preparo + folga.
     */
    public static int soltaPreparo(int preparoTicks) {
        int p = preparoTicks > 0 ? preparoTicks : PREPARO_PADRAO;
        float vf = velocidadePreparo(p);
        int fim = p + FOLGA_PREPARO;
        // The result is capped at p + FOLGA and at least 1. For example, p=100 hits VEL_MIN,
        // giving coverage 71.07, so the result is 71.
        return Math.max(1, Math.min(fim, (int) Math.floor(coberturaPreparo(vf))));
    }

    /**
     * Preparo do pacote limitado a [SUMIDO_MIN, PREPARO_MAX]; não positivo usa o padrão.
     */
    public static int preparo(int doPacote) {
        // For example, 1 becomes 2, 90 becomes 60, and 0 or negative becomes 7.
        return doPacote > 0 ? Math.max(SUMIDO_MIN, Math.min(PREPARO_MAX, doPacote)) : PREPARO_PADRAO;
    }

    /**
     * Ângulo na tela da direção (dirX, dirZ) em relação ao yaw da câmera, em graus:
     * 0 = à frente, sentido horário.
     */
    public static float anguloNaTela(double dirX, double dirZ, float yawCamera) {
        double yr = Math.toRadians(yawCamera);
        // Forward and right unit vectors for a Minecraft yaw. Projecting onto them gives
        // screen-relative components.
        double fx = -Math.sin(yr), fz = Math.cos(yr);   // pra frente
        double rx = -Math.cos(yr), rz = -Math.sin(yr);  // pra direita
        double f = dirX * fx + dirZ * fz;
        double r = dirX * rx + dirZ * rz;
        // A near-zero direction has no angle, so it is reported as 180.
        if (f * f + r * r < 1.0e-8) return 180.0f;  // direção nula: trata como atrás
        double a = Math.toDegrees(Math.atan2(r, f));
        // Java's % keeps the sign, so the result is shifted into [0, 360).
        a = ((a % 360.0) + 360.0) % 360.0;
        return (float) a;
    }

    /** Ponto na borda de uma caixa {@code w} × {@code h} na direção do ângulo.
     *  Devolve {x, y, lado}, com x/y a partir do topo-esquerda. */
    public static float[] pontoNaBorda(float angulo, float w, float h) {
        double t = Math.toRadians(angulo);
        // Angle 0 points up (y grows downward) and 90 points right.
        double vx = Math.sin(t), vy = -Math.cos(t);  // mesma orientacao do anguloNaTela
        double hw = w / 2.0, hh = h / 2.0;
        double kx = Math.abs(vx) < 1.0e-9 ? Double.MAX_VALUE : hw / Math.abs(vx);
        double ky = Math.abs(vy) < 1.0e-9 ? Double.MAX_VALUE : hh / Math.abs(vy);
        // The ray stops at whichever border it meets first. For a 200×100 box at 45°, ky (70.7)
        // beats kx (141), giving (150, 0) on ALTO. Ties go to top or bottom.
        double k = Math.min(kx, ky);
        int borda = kx < ky ? (vx > 0 ? DIREITA : ESQUERDA) : (vy < 0 ? ALTO : BAIXO);
        return new float[]{(float) (hw + vx * k), (float) (hh + vy * k), borda};
    }

    /**
     * Envelope do brilho no tempo {@code u} numa fala de duração {@code dur}: sobe em
     * {@link #BRILHO_ENTRA}, se mantém e cai em {@link #BRILHO_SAI} depois do fim. {@code 0..1}.
     */
    public static float envelopeBrilho(float u, float dur, boolean reduzido) {
        if (u < 0.0f) return 0.0f;
        // The duration is floored at 1 to avoid division by zero.
        float d = Math.max(1.0f, dur);
        float entra = suave(u / BRILHO_ENTRA);
        // movimento reduzido: intensidade fixa, sem crescer ao longo da fala
        if (reduzido) {
            // With reduced motion the peak is fixed at 0.8, with the same fade in and out.
            float liga = entra * (u <= d ? 1.0f : 1.0f - suave((u - d) / BRILHO_SAI));
            return Math.max(0.0f, Math.min(1.0f, 0.80f * liga));
        }
        // This fades to 0 over BRILHO_SAI after the line ends.
        float sai = u <= d ? 1.0f : 1.0f - suave((u - d) / BRILHO_SAI);
        float base = 0.6f + 0.4f * suave(u / d);   // 0.6 → 1.0 ao longo da fala
        return Math.max(0.0f, Math.min(1.0f, base * entra * sai));
    }

    /** Raio do brilho no mesmo tempo: cresce até {@code 1.0}; fixo com movimento reduzido. */
    public static float raioBrilho(float u, float dur, boolean reduzido) {
        return reduzido ? 1.0f : 0.75f + 0.25f * suave(u / Math.max(1.0f, dur));
    }

    /**
     * A âncora só aparece com parceiro, estado recente e tela livre.
     */
    public static boolean hudVisivel(boolean temParceiro, boolean estadoRecente, boolean telaLivre) {
        return temParceiro && estadoRecente && telaLivre;
    }

    /**
     * Progresso da recarga em 0..1; {@code recargaTotal <= 0} mostra cheio só se não há recarga.
     */
    public static float progressoRecarga(int recargaTicks, int recargaTotal, boolean pronto) {
        if (pronto) return 1.0f;
        // With no total, the bar is full only if no ticks remain.
        if (recargaTotal <= 0) return recargaTicks <= 0 ? 1.0f : 0.0f;
        // For example, 30 of 120 ticks left gives 0.75.
        return Math.max(0.0f, Math.min(1.0f, 1.0f - (float) recargaTicks / (float) recargaTotal));
    }

    /**
     * Câmera cinematográfica só sem veto do servidor, com a opção ligada, sem movimento
     * reduzido e no modo de cenas COMPLETA ou PRIMEIRA_VEZ (nulo conta como COMPLETA).
     */
    public static boolean cameraPermitida(String modoCenas, boolean cameraCinematica,
                                          boolean movimentoReduzido, boolean vetoServidor) {
        if (vetoServidor || !cameraCinematica || movimentoReduzido) return false;
        // The mode is compared without case or surrounding spaces. Any other mode denies the
        // camera.
        String m = modoCenas == null ? "COMPLETA" : modoCenas.trim().toUpperCase(Locale.ROOT);
        return m.equals("COMPLETA") || m.equals("PRIMEIRA_VEZ");
    }

    /** Verifica o bit {@link #CHEGOU_SEM_CAMERA} no motivo. */
    public static boolean vetaCamera(int motivo) {
        return (motivo & CHEGOU_SEM_CAMERA) != 0;
    }
}
