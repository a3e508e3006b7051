package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.dragonminez.champions.eventoaovivo.rede.EvRede;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Recebe os pacotes C2S do evento e os repassa à sessão certa.
 */
public final class EvServidorRede {
    private EvServidorRede() {
    }

    /** Limite de pings por jogador: no máximo 20 por segundo; o excedente é descartado. */
    private static final Map<UUID, long[]> PINGS = new ConcurrentHashMap<>();

    /** Responde na hora com o relógio do servidor. */
    public static void ping(ServerPlayer p, EvPacotes.EvPingC2S pkt) {
        // The server clock is read before the rate-limit lock, so the reply carries the time the
        // ping arrived.
        final long servidor = EvRelogioServidor.agoraMs();
        long agora = System.currentTimeMillis();
        // The window holds [start ms, count] and starts at count 0, so the first ping counts as 1.
        // It is a fixed window: the 21st ping within 1000 ms of its start is dropped.
        long[] janela = PINGS.computeIfAbsent(p.m_20148_(), k -> new long[]{agora, 0});
        // The map only guards its entries, so the per-player array is locked to keep the reset and
        // the count together.
        synchronized (janela) {
            if (agora - janela[0] > 1000) {
                janela[0] = agora;
                janela[1] = 0;
            }
            janela[1]++;
            // A dropped ping gets no reply at all.
            if (janela[1] > 20) return;
        }
        EvRede.paraJogador(new EvPacotes.EvRelogioS2C(pkt.seq(), pkt.clienteNs(), servidor), p);
    }

    /** Junta com a sessão pelo UUID: a ao vivo ou um dos ensaios vivos. */
    static EvSessao sessao(UUID id) {
        // The live session is checked before the rehearsals. An id that matches neither returns
        // null, and every handler then ignores the packet.
        EvSessao aoVivo = EvAgenda.aoVivo();
        if (aoVivo != null && aoVivo.id.equals(id)) return aoVivo;
        for (EvSessao t : EvAgenda.testes()) {
            if (t.id.equals(id)) return t;
        }
        return null;
    }

    /** O jogador chegou num marco do palco. Só anota e registra em log. */
    public static void pronto(ServerPlayer p, EvPacotes.EvProntoC2S pkt) {
        EvSessao s = sessao(pkt.sessao());
        if (s == null) return;
        s.t();
        double tc = pkt.tMs() / 1000.0;
        String etapa = switch (pkt.etapa()) {
            case 0 -> "MUNDO_DESENHADO";
            case 1 -> "PALCO_SOLTOU";
            case 2 -> "CHEGADA_DESENHADA";
            default -> "CHEGADA_REVELADA";
        };
        EvParticipante part = s.participante(p.m_20148_());
        if (part != null && pkt.etapa() == 0) {
            // quanto o vórtice segurou além do fim do B02 (7,5 s se o roteiro não tiver o beat)
            EvRoteiro.Beat fim = s.R.beat("B02");
            // Example: tc = 9.0 s with B02 ending at 7.5 s holds 1.5 s, logged as 1500 ms.
            // Arriving earlier clamps to 0.
            part.segurouVortice = Math.max(0, tc - (fim != null ? fim.ate() : 7.5));
            EvLog.info("palco de {}: MUNDO_DESENHADO em t={} (o vórtice segurou {} ms além do B02)",
                    p.m_36316_().getName(), String.format("%.2f", tc), Math.round(part.segurouVortice * 1000));
        }
        if (part != null && pkt.etapa() == 3) {
            // quanto a revelação do túnel foi segurada além de T.revela
            part.segurouTunel = Math.max(0, tc - s.T.revela);
        }
        // Any stage of 2 or more is logged, even for a player who is not a participant.
        if (pkt.etapa() >= 2) {
            double depoisDoTeleporte = tc - s.T.teleporteDestino;
            // chegada: a espera contada desde o teleporte
            EvLog.info("chegada de {}: {} em t={} (espera de {} s desde o teleporte)",
                    p.m_36316_().getName(), etapa, String.format("%.2f", tc),
                    String.format("%.2f", depoisDoTeleporte));
        }
    }

    /** O fio de entrada: guarda os botões do jogador no servidor, no tempo do evento em que chegaram. */
    public static void entrada(ServerPlayer p, EvPacotes.EvEntradaC2S pkt) {
        EvSessao s = sessao(pkt.sessao());
        if (s == null) return;
        EvParticipante part = s.participante(p.m_20148_());
        if (part == null) return;
        // Sequence numbers must strictly increase. Duplicates and reordered packets are dropped
        // before any state changes.
        if (pkt.seq() <= part.seqEntrada) return; // mais antigo que o último recebido — descarta
        part.seqEntrada = pkt.seq();
        // converte a chegada para o tempo do evento no servidor
        double t = s.tChegada(pkt.chegadaMs());
        if (pkt.botoes() != 0 || pkt.botoes() != part.botoes) part.ultimoInput = t;
        // Only the low five bits are kept.
        part.botoes = pkt.botoes() & 0b11111;
        // idade do último input recebido (ms)
        part.idadeEntradaMs = (t - pkt.tMs() / 1000.0) * 1000.0;
        // sanidade, não validação: só alimenta o RTT se o atraso aperto→servidor faz sentido
        double atraso = Math.max(0, (t - pkt.tMs() / 1000.0) * 1000.0);
        // This is a moving average with weight 0.2 on the doubled one-way delay. Example: rtt 100,
        // delay 150 gives 100·0.8 + 300·0.2 = 140. Delays of 2000 ms or more leave rtt unchanged.
        if (atraso < 2000) part.rttMs = part.rttMs * 0.8 + (atraso * 2) * 0.2; // tempo de ida+volta aproximado
    }

    /** Valida um acerto com o tempo de chegada e conta o resultado na sessão. */
    public static void acerto(ServerPlayer p, EvPacotes.EvAcertoC2S pkt) {
        EvSessao s = sessao(pkt.sessao());
        if (s == null) return;
        EvParticipante part = s.participante(p.m_20148_());
        // Hits from spectators are ignored without being counted.
        if (part == null || part.espectador) return;
        // Hits keep their own sequence counter, separate from the input stream, so neither stream
        // drops the other's packets.
        if (pkt.seq() <= part.seqAcerto) return; // mais antigo que o último recebido — descarta
        part.seqAcerto = pkt.seq();
        double t = s.tChegada(pkt.chegadaMs());
        part.ultimoInput = t;
        EvValidacao.Resultado resultado = EvValidacao.validar(s.M, part, pkt, t); // o tempo vem da chegada, a posição do histórico
        // The age is the current session time minus the arrival time.
        s.contarAcerto(resultado, s.t() - t); // conta o resultado e a idade do acerto
    }

    /** Limpa o estado de limite de pings ao sair. */
    static void sair(UUID jogador) {
        // Only the ping window is cleared here.
        PINGS.remove(jogador);
    }
}
