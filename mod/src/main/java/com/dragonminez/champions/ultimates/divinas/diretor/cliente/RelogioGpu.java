package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Mede o tempo na GPU com consultas de timestamp, sem esperar pelo resultado:
 * cada medida é colhida num dos quadros seguintes.
 */
final class RelogioGpu {

    private static final int QUADROS = 6;

    private static Boolean suporte;

    /**
     * Two queries per slot: start at 2 * slot, end at 2 * slot + 1.
     */
    private final int[] consultas = new int[QUADROS * 2];
    private final boolean[] espera = new boolean[QUADROS];
    private boolean criado;
    private boolean aberto;
    private int vez;
    private double media;

    private static boolean pode() {
        if (suporte == null) {
            GLCapabilities caps = GL.getCapabilities();
            // Checked once and cached.
            suporte = caps.OpenGL33 || caps.GL_ARB_timer_query;
        }
        return suporte;
    }

    void inicio() {
        aberto = false;
        if (!pode()) {
            return;
        }
        if (!criado) {
            // Queries are created only once, on the first frame with support.
            for (int i = 0; i < consultas.length; i++) {
                consultas[i] = GL15.glGenQueries();
            }
            criado = true;
        }
        // Every pending slot is harvested before a new measure starts.
        for (int fatia = 0; fatia < QUADROS; fatia++) {
            if (espera[fatia]) {
                colhe(fatia);
            }
        }
        if (espera[vez]) {
            // A fatia da vez ainda espera resposta: este quadro fica sem medida.
            return;
        }
        GL33.glQueryCounter(consultas[2 * vez], GL33.GL_TIMESTAMP);
        aberto = true;
    }

    void fim() {
        // Only closes a measure that inicio opened.
        if (!aberto) {
            return;
        }
        aberto = false;
        GL33.glQueryCounter(consultas[2 * vez + 1], GL33.GL_TIMESTAMP);
        espera[vez] = true;
        vez = (vez + 1) % QUADROS;
    }

    private void colhe(int fatia) {
        if (GL15.glGetQueryObjecti(consultas[2 * fatia + 1], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) {
            // Ainda não terminou: tenta de novo no próximo quadro.
            return;
        }
        espera[fatia] = false;
        double ms = (GL33.glGetQueryObjectui64(consultas[2 * fatia + 1], GL15.GL_QUERY_RESULT)
                - GL33.glGetQueryObjectui64(consultas[2 * fatia], GL15.GL_QUERY_RESULT)) / 1.0E6;
        // Média móvel, ignorando leituras fora de 0..100 ms.
        if (ms >= 0.0 && ms < 100.0) {
            // Weight 0.08 per reading: an average of 2.0 and a reading of 4.0 give 2.16.
            media += (ms - media) * 0.08;
        }
    }

    /** Decai a média nos quadros em que nada é medido. */
    void parado() {
        // Ten idle calls leave about 0.43 of the value (0.92^10).
        media *= 0.92;
    }

    double media() {
        return media;
    }
}
