package com.dragonminez.champions.divino.racas.demonio;

import com.dragonminez.champions.divino.ContextoDivino;

/**
 * Pisar no chao e abrir um selo. Le a posicao do dono pelo contexto e muta o
 * {@link EstadoSelos} direto.
 */
public final class PortaSelos {
    private PortaSelos() {}

    /**
     * Tenta abrir um selo onde o dono esta agora. Falha se nao ha posicao, se cai perto
     * demais de outro selo vivo ou se nao ha vaga livre.
     *
     * @return true se o selo nasceu
     */
    public static boolean gratis(ContextoDivino tela, EstadoSelos estado) {
        ContextoDivino.Posicao chao = tela.posicao();
        if (chao == null) return false;
        long agora = tela.agoraMs();
        // The slot count is clamped between 1 and the array length. Example: selosMax 5 gives 3,
        // and 0 gives 1.
        int vagas = (int) Math.max(1, Math.min(estado.vagas.length, tela.numero("selosMax")));
        double distMin = tela.numero("distanciaMinima");
        GeometriaCirculo.Ponto ponto = new GeometriaCirculo.Ponto(chao.x(), chao.y(), chao.z());
        int vagaFree = -1;
        // Slots at or past the clamped count are neither checked nor used. The first dead slot is
        // taken, but the loop goes on so every live seal is distance-checked.
        for (int i = 0; i < vagas; i++) {
            Selo atual = estado.vagas[i];
            if (atual == null || !atual.vivo(agora)) {
                if (vagaFree < 0) vagaFree = i;
                continue;
            }
            // Selo vivo perto demais bloqueia o novo.
            if (atual.ponto.distH(ponto) < distMin) return false;
        }
        if (vagaFree < 0) return false;
        // The floors of 1000 ms and integrity 1 mean a zero setting never creates a seal that is
        // already dead.
        long duracao = Math.max(1000L, (long) tela.numero("duracaoSeloMs"));
        int integridade = Math.max(1, (int) tela.numero("integridadeSelo"));
        estado.vagas[vagaFree] = new Selo(vagaFree, ponto, false, agora, agora + duracao, integridade);
        // Selo novo: forca nova vistoria e republicacao.
        estado.proximaVistoriaMs = 0L;
        estado.ultimaVistoriaMs = 0L;
        estado.donoNoSelo = true;
        estado.sujo = true;
        return true;
    }
}
