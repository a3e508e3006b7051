package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.eventoaovivo.comum.EvPalco;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;

/**
 * Valida os acertos enviados pelo cliente, em ordem barata→cara: janela de tempo, alvo válido e
 * vivo, distância (com folga proporcional à velocidade × ping) e taxa.
 */
public final class EvValidacao {
    private EvValidacao() {
    }

    /** Resultado da validação; a telemetria conta cada um. */
    public enum Resultado { ACEITO, FORA_DO_TRECHO, TEMPO, ALVO, DISTANCIA, TAXA, REPETIDO, TIPO }

    public static final double ALCANCE_ALMA = 3.5;
    public static final double ALCANCE_GRANDE = 6.5;

    /**
     * Valida um acerto. O tempo vem da chegada; a posição do jogador vem do histórico nesse tempo.
     */
    static Resultado validar(EvMedidores m, EvParticipante p, EvPacotes.EvAcertoC2S pkt, double tServidor) {
        double tc = pkt.tMs() / 1000.0;
        // o t do pacote tem de bater com o tempo do servidor, com folga de rede (mínimo 0,25 s)
        double folgaJanela = Math.max(0.25, p.rttMs / 2000.0 + 0.15);
        if (Math.abs(tc - tServidor) > folgaJanela) return Resultado.TEMPO;
        // folga da distância: velocidade tolerada × ping — perdoa o lag
        double folgaRange = 1.5 + p.historico.velocidade() * (p.rttMs / 1000.0);
        // posição do jogador no t do acerto, deslocada pelo atraso
        double[] eu = p.historico.em(tc + EvMedidores.atraso(p));
        // No history at that time counts as a distance failure.
        if (eu == null) return Resultado.DISTANCIA;
        double[] corpo = new double[]{eu[0], eu[1] + 1.0, eu[2]}; // altura do peito
        return switch (pkt.tipo()) {
            case 0 -> {
                int onda = m.ondaEm(tc);
                // Wave 3 is the big soul, which only type 1 accepts.
                if (onda < 0 || onda == 3) yield Resultado.FORA_DO_TRECHO;
                // alvo packs the wave and the index as wave·1000 + index. Example: 2017 is wave 2,
                // soul 17.
                int grupo = pkt.alvo() / 1000;
                int idx = pkt.alvo() % 1000;
                if (grupo != onda || m.viva[onda] == null || idx < 0 || idx >= m.viva[onda].length
                        || !m.viva[onda][idx] || m.geracao[onda][idx] != pkt.geracao()) yield Resultado.ALVO;
                // REPETIDO: a mesma alma não estoura duas vezes
                long chaveAcerto = ((long) pkt.alvo() << 16) | (pkt.geracao() & 0xFFFFL);
                if (p.acertados.contains(chaveAcerto)) yield Resultado.REPETIDO;
                // posição da alma no t do pacote
                double[] alma = m.posAlma(onda, idx, pkt.geracao(), tc);
                if (dist(corpo, alma) > ALCANCE_ALMA + folgaRange) yield Resultado.DISTANCIA;
                // The rate check comes only after every other check passes, and state changes only
                // after it.
                if (!p.taxa(tServidor)) yield Resultado.TAXA;
                p.acertados.add(chaveAcerto);
                p.almas++;
                m.estourar(onda, idx, tServidor, p.entidade);
                yield Resultado.ACEITO;
            }
            case 1 -> {
                if (m.ondaEm(tc) != 3 || m.grandeVida <= 0) yield Resultado.FORA_DO_TRECHO;
                // posição da alma grande no t
                double[] topo = EvPalco.alma(0, "grande", tc - m.ondaDe[3], 0.0);
                if (dist(corpo, topo) > ALCANCE_GRANDE + folgaRange) yield Resultado.DISTANCIA;
                if (!p.taxa(tServidor)) yield Resultado.TAXA;
                m.grandeVida = Math.max(0, m.grandeVida - 1);
                p.almas++;
                yield Resultado.ACEITO;
            }
            case 2 -> {
                if (m.serpente == null || tc < m.serpente.de || tc >= m.serpente.ate) yield Resultado.FORA_DO_TRECHO;
                int k = pkt.alvo();
                if (k < 0 || k >= m.batidasSerpente.length) yield Resultado.ALVO;
                // a batida tem de bater com o relógio: o anel só vale perto do t da batida
                double tk = m.batidasSerpente[k];
                // This window is a fixed ±0.35 s around the beat and does not widen with rtt.
                if (Math.abs(tc - tk) > 0.35) yield Resultado.TEMPO;
                // REPETIDO: o anel não bate duas vezes (namespace separado das almas: chave alta)
                long chaveAnel = (long) (100000 + k) << 16;
                if (p.acertados.contains(chaveAnel)) yield Resultado.REPETIDO;
                // The ring's path ends at the turn when there is one, otherwise at the end of the
                // stretch.
                double[] anel = EvPalco.anelSerpente(k, tk, tc, m.serpente.temVirada ? m.serpente.virada : m.serpente.ate);
                if (dist(corpo, anel) > 2.0 + folgaRange) yield Resultado.DISTANCIA;
                if (!p.taxa(tServidor)) yield Resultado.TAXA;
                p.acertados.add(chaveAnel);
                p.aneis++;
                m.aneis++;
                yield Resultado.ACEITO;
            }
            default -> Resultado.TIPO;
        };
    }

    static double dist(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
