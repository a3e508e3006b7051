package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/**
 * Mede o que o shader da divina custa, em CPU e em GPU.
 *
 * <p>Liga com {@code -Ddragonminez.champions.auraOtim.medir=true}. Com a propriedade
 * desligada nao executa nada: nem aloca as consultas, nem pede query.
 *
 * <p>O tempo de GPU e lido {@link #ANEL} quadros depois, de um anel de consultas, pra
 * nunca ler o resultado do quadro em curso.
 *
 * <p>Se uma chamada de GPU falhar, a medicao se desliga ({@link #quebrada}).
 */
public final class AuraSilhuetaMedida {

    private AuraSilhuetaMedida() {
    }

    /** Lido uma vez. */
    static final boolean LIGADO =
            Boolean.getBoolean("dragonminez.champions.auraOtim.medir");

    private static final int ANEL = 6;                     // GPU costuma ficar >1 quadro atras

    private static final int[] CONSULTAS = new int[ANEL];
    /** quantos corpos cada quadro teve. */
    private static final int[] CORPOS_DA = new int[ANEL];
    /** se o quadro usou a variante sem pulo. */
    private static final boolean[] VARIANTE_DA = new boolean[ANEL];
    private static int cabeca;   // proximo slot a gravar
    private static int emVoo;    // quadros enfileirados

    private static boolean aberta;       // ja ha um glBeginQuery sem o end
    private static boolean quebrada;
    private static long inicioNs;
    private static long ultimoLog;
    private static long ultimaTroca;

    /** true = A, a passada sem pulo entrou onde ficaria a divina; false = B. So no a/b. */
    private static boolean usandoSemPulo;
    /** a divina guardada. e ela que volta, depois de medir. */
    private static ShaderInstance comPulo;

    // [variante 0=com pulo, 1=sem pulo][amostras, corpos desenhados, tempo CPU soma ns,
    //                                   tempo GPU soma ns, amostras GPU]
    private static final long[][] SOMA = new long[2][5];

    /** Liga a query e o relogio de CPU da passada. */
    static void comeco() {
        // Only one GL_TIME_ELAPSED query may be active at a time, so a second begin while one is
        // open is refused.
        if (!LIGADO || quebrada || aberta) return;
        try {
            alternar();
            // Queries are generated once, on first use; a zero in slot 0 means not yet allocated.
            if (CONSULTAS[0] == 0) {
                for (int i = 0; i < ANEL; i++) CONSULTAS[i] = GL15.glGenQueries();
            }
            GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, CONSULTAS[cabeca]);
            aberta = true;
            inicioNs = System.nanoTime();
        } catch (RuntimeException | LinkageError e) {
            quebrada = true;
            LogUtil.warn(Env.CLIENT, "[AO1-medir] desligada: {}", e.toString());
        }
    }

    /**
     * @param capturas o mesmo vetor da passada. quantos corpos desenhou sai dele.
     * @param quantidade tamanho valido de {@code capturas}.
     */
    static void fim(AuraSilhuetaCaptura.Captura[] capturas, int quantidade) {
        if (!LIGADO || !aberta) return;
        aberta = false;
        long cpuAgora = System.nanoTime() - inicioNs;
        int corpos = 0;
        for (int i = 0; i < quantidade; i++) if (capturas[i] != null && capturas[i].desenha) corpos++;
        try {
            GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
            int v = usandoSemPulo ? 1 : 0;
            SOMA[v][0]++;
            SOMA[v][1] += corpos;
            SOMA[v][2] += cpuAgora;
            CORPOS_DA[cabeca] = corpos;
            // The variant is stored per slot, so GPU time read ANEL frames later is credited to
            // the variant active when it was recorded.
            VARIANTE_DA[cabeca] = usandoSemPulo;
            // After advancing, cabeca points at the slot written ANEL frames ago. It is read here
            // before comeco reuses it.
            cabeca = (cabeca + 1) % ANEL;
            if (++emVoo >= ANEL) {
                int consulta = CONSULTAS[cabeca];   // o que gravou ha ANEL quadros
                // A result that is not ready is skipped, not waited for. That frame's GPU time is
                // lost, but the CPU does not stall.
                if (GL15.glGetQueryObjecti(consulta, GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
                    long gpu = GL33.glGetQueryObjecti64(consulta, GL15.GL_QUERY_RESULT);
                    int vg = VARIANTE_DA[cabeca] ? 1 : 0;
                    SOMA[vg][3] += gpu;
                    SOMA[vg][4]++;
                }
            }

            long agora = System.currentTimeMillis();
            // Logs at most every 4 s. The sums are cleared after each line, so each line covers
            // only the last window.
            if (agora - ultimoLog < 4000) return;
            ultimoLog = agora;
            for (int i = 0; i < 2; i++) {
                long[] s = SOMA[i];
                if (s[0] == 0) continue;
                LogUtil.info(Env.CLIENT,
                        "[AO1-medir] {} quadros {} corpos/quadro {} CPU {} us/quadro GPU {} us/quadro (limite {})",
                        i == 0
                                ? (AuraSilhuetaQuadro.pulo() ? "pulo" : "sem-pulo(chave)")
                                : "sem-pulo(A/B)",
                        s[0],
                        String.format(Locale.ROOT, "%.2f", s[1] / (double) s[0]),
                        String.format(Locale.ROOT, "%.1f", s[2] / 1000.0 / s[0]),
                        s[4] > 0 ? String.format(Locale.ROOT, "%.1f", s[3] / 1000.0 / s[4]) : "-",
                        AuraSilhuetaQuadro.maxJogadores());
                Arrays.fill(s, 0);
            }
        } catch (RuntimeException | LinkageError e) {
            quebrada = true;
            LogUtil.warn(Env.CLIENT, "[AO1-medir] desligada: {}", e.toString());
        }
    }

    /**
     * No reload de recursos: descarta a {@link #comPulo} guardada e volta ao estado sem troca.
     */
    static void aoRecarregar() {
        // Drops the stored shader so a later toggle cannot put back one from before the reload.
        comPulo = null;
        usandoSemPulo = false;
    }

    private static void alternar() {
        if (!AuraSilhuetaPulo.AB || AuraSilhuetaPulo.semPulo == null) return;
        long agora = System.currentTimeMillis();
        if (agora - ultimaTroca < 2000) return;   // alterna no maximo a cada 2s
        ultimaTroca = agora;
        // The shader is swapped in place. The original is kept in comPulo and put back on the next
        // toggle.
        if (!usandoSemPulo) {
            comPulo = AuraSilhuetaShaders.divina;
            AuraSilhuetaShaders.divina = AuraSilhuetaPulo.semPulo;
            usandoSemPulo = true;
        } else {
            if (comPulo != null) AuraSilhuetaShaders.divina = comPulo;
            usandoSemPulo = false;
        }
    }
}
