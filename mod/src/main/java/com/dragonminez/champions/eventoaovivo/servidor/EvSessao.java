package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.eventoaovivo.api.EventoAoVivoEvento;
import com.dragonminez.champions.eventoaovivo.comum.EvFormacao;
import com.dragonminez.champions.eventoaovivo.comum.EvIds;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvPalco;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.comum.EvSync;
import com.dragonminez.champions.eventoaovivo.comum.EvTempos;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.dragonminez.champions.eventoaovivo.rede.EvRede;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.stats.StatsData;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

/**
 * Uma execução do evento: quem está dentro, a fase atual e os marcos já disparados.
 */
public final class EvSessao {

    /**
     * AO_VIVO é o show de verdade; TESTE percorre o mesmo roteiro sem gravar dados,
     * sem disparar as fases e sem dar recompensa.
     */
    public enum Modo {AO_VIVO, TESTE}

    public final UUID id = UUID.randomUUID();
    public final Modo modo;
    /** Início do show no relógio compartilhado (ms). */
    public final long t0;
    /** Quem PODE entrar no show. null = qualquer um; um conjunto, só os daqui dentro. */
    public final Set<UUID> publico;

    final EvRoteiro R;
    final EvTempos T;
    public final EvMedidores M;
    public EvDestino D;
    final Map<UUID, EvParticipante> participantes = new LinkedHashMap<>();

    /** Semente enviada aos clientes: a MESMA para todo mundo. */
    final int semente;

    /**
     * Increases only for non-spectators.
     */
    int proximaVaga = 0;
    /** Numeração dos lugares nas ondas do destino — independente da vaga, que serve
     *  ao palco. */
    int proximoPonto = 0;
    int seqEstado = 0;
    boolean prep, ancoras, palco, destinoPronto, tirouProtecoes, terminou, cancelada;
    boolean faseChegada;

    /** O evento de nível sai uma vez só, quando o nível congela. */
    boolean nivelAvisado;

    /**
     * Starting far in the past makes the first state and vaga sends happen on the first tick.
     */
    double ultimoEstado = -1e9, ultimoVagas = -1e9;

    /** Instante do tique anterior, para medir o passo entre tiques. */
    double ultimoT = Double.NaN;

    /** Estouros dos medidores que esperam o próximo envio de estado. */
    final java.util.List<EvPacotes.Estouro> estourosPendentes = new java.util.ArrayList<>();

    public double t() {
        return EvRelogioServidor.t(t0);
    }

    /** Converte um instante (ms no relógio compartilhado) em tempo do show; sem sync, usa o agora. */
    public double tChegada(long ms) {
        // Example: with t0 = 10000 and ms = 12500, this returns 2.5 s. An ms of 0 or less, or sync
        // off, falls back to the current show time.
        return EvSync.LIGADO && ms > 0L ? (ms - t0) / 1000.0 : t();
    }

    // medidores do sync131, mostrados em sincronia()
    public double maiorLacuna, somaPassos;
    public int tiques, engasgos, ondasAtrasadas, ondasAdiadas, limitesEmpurrou, limitesTeleportou, limitesTolerou, jogosSemTeleporte;

    /** acertos por resultado da validação + a pior espera entre a chegada e o tique */
    public final int[] acertos = new int[EvValidacao.Resultado.values().length];
    public double piorEsperaAcerto;

    /** Com sync, uma saída do limite até aqui é tolerada. */
    static final double TOLERANCIA_LIMITE = 1.5;
    /** Com sync, a partir daqui o limite teleporta em vez de empurrar. */
    static final double TELEPORTE_LIMITE = 8.0;
    /** Teto de idas ao destino por tique, com sync. */
    static final int ONDAS_POR_TIQUE = 24;
    /** Inclinação da câmera na chegada (graus: negativo olha para baixo). */
    static final float PITCH_CHEGADA = -10f;

    EvSessao(Modo modo, long t0, Set<UUID> publico, EvRoteiro R) {
        this.modo = modo;
        this.t0 = t0;
        this.publico = publico;
        this.R = R;
        this.T = new EvTempos(R);
        this.M = new EvMedidores(R, id);
        // XOR of the two UUID halves, truncated to int, so every client of this session gets the
        // same value.
        this.semente = (int) (id.getMostSignificantBits() ^ id.getLeastSignificantBits());
    }

    public String sincronia() {
        StringBuilder b = new StringBuilder("§7sync131 ").append(EvSync.LIGADO ? "§aON" : "§cOFF")
                .append("§7 · relógio: deriva ").append(EvRelogioServidor.derivaMs()).append(" ms do sistema");
        // Example: 20 counted ticks over 1.0 s give an average step of 50 ms and 20 TPS. Both
        // divisions are guarded against zero.
        b.append(String.format(" · tiques %d, passo médio %.0f ms (%.1f TPS), maior lacuna %.2f s, engasgos>0,5 s %d",
                tiques, tiques == 0 ? 0 : 1000.0 * somaPassos / tiques, somaPassos <= 0 ? 0 : tiques / somaPassos, maiorLacuna, engasgos));
        java.util.List<Double> rtt = new java.util.ArrayList<>(), idade = new java.util.ArrayList<>();
        for (EvParticipante x : participantes.values()) {
            if (!x.online) continue;
            rtt.add(x.rttMs);
            if (!Double.isNaN(x.idadeEntradaMs)) idade.add(x.idadeEntradaMs);
        }
        b.append(String.format("\n§7 rtt p50/p95 %s · idade das entradas p50/p95 %s ms (o atraso + o erro do relógio do cliente)",
                pp(rtt), pp(idade)));
        b.append(String.format("\n§7 atrasos: ondas atrasadas %d, adiadas %d · limites tolerou %d, empurrou %d, teleportou %d · jogos sem teleporte %d · medidores na dúvida (passos %d, leques %d)",
                ondasAtrasadas, ondasAdiadas, limitesTolerou, limitesEmpurrou, limitesTeleportou, jogosSemTeleporte, M.passosNaDuvida, M.lequesNaDuvida));
        b.append("\n§7 acertos:");
        for (EvValidacao.Resultado r : EvValidacao.Resultado.values())
            if (acertos[r.ordinal()] > 0) b.append(' ').append(r).append('=').append(acertos[r.ordinal()]);
        b.append(String.format(" · pior espera chegada→tick %.0f ms", piorEsperaAcerto * 1000));
        b.append("\n§7 ").append(EvVooForcado.diagnostico()).append(" · janela agora ")
         .append(EvVooForcado.janela(R, t()));
        // vórtice e túnel: quanto tempo os clientes que contaram seguraram
        java.util.List<Double> sv = new java.util.ArrayList<>(), st = new java.util.ArrayList<>();
        for (EvParticipante x : participantes.values()) {
            if (!Double.isNaN(x.segurouVortice)) sv.add(x.segurouVortice * 1000);
            if (!Double.isNaN(x.segurouTunel)) st.add(x.segurouTunel * 1000);
        }
        b.append(String.format("\n§7 seguraram (ms, p50/p95, dos clientes que contaram): vórtice %s de %d, túnel %s de %d",
                pp(sv), sv.size(), pp(st), st.size()));
        return b.toString();
    }

    static String pp(java.util.List<Double> l) {
        if (l.isEmpty()) return "-";
        java.util.Collections.sort(l);
        // Picks the middle and the 95th-percentile element of the sorted list. With 10 values that
        // is index 5 and index 9; with 1 value, both are index 0. The list passed in is sorted in
        // place.
        return String.format("%.0f/%.0f", l.get(l.size() / 2), l.get(Math.min(l.size() - 1, (int) Math.floor(l.size() * 0.95))));
    }

    void contarAcerto(EvValidacao.Resultado r, double espera) {
        acertos[r.ordinal()]++;
        piorEsperaAcerto = Math.max(piorEsperaAcerto, espera);
    }

    /** Atraso de posição de um participante: metade da rtt, com teto de meio segundo. */
    static double atrasoPos(EvParticipante x) {
        // Example: an rtt of 300 ms gives 0.15 s; an rtt of 1400 ms is capped at 0.5 s. Negative
        // values give 0.
        return Math.max(0.0, Math.min(0.5, x.rttMs / 2000.0));
    }

    public boolean doPublico(ServerPlayer p) {
        return publico == null || publico.contains(p.m_20148_());
    }

    public EvParticipante participante(UUID id) {
        return participantes.get(id);
    }

    public Collection<EvParticipante> participantes() {
        return participantes.values();
    }

    boolean protegendo(double t) {
        // Protections run from -90 s until T.protecoesAte, and never after the end.
        return !terminou && t >= -90 && t < T.protecoesAte;
    }

    void entrar(MinecraftServer s, ServerPlayer p, double t) {
        if (terminou || !doPublico(p) || !elegivel(p)) return;
        EvParticipante x = participantes.get(p.m_20148_());
        boolean novo = x == null;
        if (novo) {
            boolean esp = p.m_5833_();
            if (esp && !EvConfig.get().espectadores.puxar) return;

            // Spectators get vaga -1 and do not use up a vaga number, but they still take the next
            // ponto.
            x = new EvParticipante(p.m_20148_(), p.m_36316_().getName(), esp ? -1 : proximaVaga++, t);
            x.espectador = esp;
            x.ponto = proximoPonto++;
            // Eight points per wave: ponto 17 is in wave 2.
            x.onda = x.ponto / 8;
            // o grupo só é sorteado depois de fechado o voto
            if (t >= 0 && M.votoFechado) x.grupo = EvMedidores.sorteioGrupo(p.m_20148_());
            participantes.put(p.m_20148_(), x);

            if (modo == Modo.AO_VIVO) {
                EvDados d = EvDados.de(s);
                EvDados.Ficha f = d.ficha(p.m_20148_());
                f.nome = x.nome;
                f.vaga = x.vaga;
                f.ponto = x.ponto;
                // Seconds from earlier sessions are kept as a base, so the saved total is base
                // plus this session.
                x.segundosBase = f.segundos;
                d.m_77762_();
            }
        }
        x.online = true;
        x.entidade = p.m_19879_();
        x.visto = new java.lang.ref.WeakReference<>(p);

        // Mode byte: 1 for a test, 2 for a live show joined at 2 s or later, 0 otherwise.
        byte m = modo == Modo.TESTE ? (byte) 1
                : t >= 2 ? (byte) 2 : (byte) 0;
        // A spectator's vaga of -1 is sent as 0. Group and level are sent as single bytes.
        EvRede.paraJogador(new EvPacotes.EvSessaoS2C(id, m, t0, (int) Math.round(t * 1000), Math.max(0, x.vaga),
                x.espectador ? (byte) 1 : (byte) 0, semente,
                (byte) x.grupo, (byte) M.nivelAgora()), p);
        // Marks the vaga list as changed, so the next tick broadcasts it.
        vagasSujas = true;
        // Before the destination is ready, the arrival point is sent to everyone from tick once it
        // becomes ready.
        if (destinoPronto) enviarChegada(p, x);
        EvRede.paraJogador(M.estado(seqEstado++, t, true, participantes.values(), x, java.util.List.of()), p);
        // Before -3 s the anchor is not taken yet; the one-time step in tick at -3 s calls entrar
        // again for everyone.
        if (t >= -3) juntar(s, p, x, t);
    }

    /** Repõe no show quem voltou ou saiu dele pelo meio, regravando a âncora se ela
     *  não for desta sessão e o jogador estiver fora da dimensão do evento. */
    void reentrar(MinecraftServer s, ServerPlayer p, EvParticipante x, double t, String porque) {
        x.reposicoes++;
        x.conferirDepois = t + 5.0;
        EvLog.info("{} volta ao show ({}; vaga {}, t = {} s, {}ª vez)",
                x.nome, porque, x.vaga, String.format("%.1f", t), x.reposicoes);
        if (t >= -3 && !Double.isNaN(x.ancoraEm)) {
            EvJuntar.encerrarOResto(p);
            if (!x.espectador) EvJuntar.voltarABase(p);
            EvJuntar.Ancora a = EvJuntar.lerAncora(p);
            boolean sobrou = a != null && id.equals(a.sessao());
            // The anchor is rewritten only when it belongs to another session or is missing, and
            // the player is outside the event dimension.
            if (!sobrou && !EvDimensao.noEvento(p)) EvJuntar.gravarAncora(p, EvJuntar.calcular(p, id));
        }
        entrar(s, p, t);
    }

    /** Fica de fora quem está no salão, quem ainda não criou o personagem e, se a
     *  config não deixar puxar de instâncias, quem está numa instância. */
    boolean elegivel(ServerPlayer p) {
        if (p == null || !p.m_6084_()) return false;
        // If the lobby service throws, the player is treated as not in the lobby.
        try { if (EntradaService.noSalao(p.m_20148_())) return false; } catch (RuntimeException | LinkageError ignored) { }
        StatsData d = EvJuntar.dados(p);
        // Missing stats do not exclude the player; only a character that was not created does.
        if (d != null && !d.getStatus().isHasCreatedCharacter()) return false;
        if (EvConfig.get().puxarDeInstancias) return true;
        // If the instance service throws, the player is treated as not instanced, and so eligible.
        try { return !ChampionsInstanceService.isInstanced(p); }
        catch (RuntimeException | LinkageError e) { return true; }
    }

    /** Grava a âncora na primeira vez e marca o teleporte para o palco ou o destino. */
    void juntar(MinecraftServer s, ServerPlayer p, EvParticipante x, double t) {
        if (Double.isNaN(x.ancoraEm)) {
            EvJuntar.encerrarOResto(p);
            if (!x.espectador) EvJuntar.voltarABase(p);
            EvJuntar.Ancora a = EvJuntar.lerAncora(p);
            boolean sobrou = a != null && id.equals(a.sessao());
            // The anchor is kept only when it already belongs to this session and the player is in
            // the event dimension; otherwise it is recalculated. ancoraEm then marks that this
            // happened.
            if (!sobrou || !EvDimensao.noEvento(p)) EvJuntar.gravarAncora(p, EvJuntar.calcular(p, id));
            x.ancoraEm = t;
        }
        // Teleports are delayed: 1 s for the destination and 1.5 s for the stage. The tick loop
        // carries them out.
        if (t >= T.teleporteDestino) {
            // confere o lugar, não só o sinalizador
            if (!x.noDestino || !noLugarDoDestino(p)) {
                x.noDestino = false;
                x.teleportarEm = t + 1.0;
                x.teleportarPara = "destino";
            }
        } else if (t >= 2) {
            if (!x.noPalco || !EvDimensao.noEvento(p)) {
                x.noPalco = false;
                x.teleportarEm = t + 1.5;
                x.teleportarPara = "palco";
            }
        }
    }

    /** Está na dimensão do destino. */
    boolean noLugarDoDestino(ServerPlayer p) {
        return D != null && p.m_9236_().m_46472_().equals(D.dim);
    }

    /** Para onde devolver quem saiu do lugar em que devia estar; {@code null} se está
     *  onde deve ou se ainda não é hora de conferir. */
    String fora(ServerPlayer p, EvParticipante x, double t) {
        // No check before 2 s, before the anchor exists, in the last second of the show, or within
        // 5 s of a re-entry.
        if (terminou || Double.isNaN(x.ancoraEm) || t < 2 || t >= T.fim - 1
                || t < x.conferirDepois) return null;
        if (t >= T.teleporteDestino) {
            // At the destination stage, only players who arrived and then left the destination
            // dimension are sent back.
            return destinoPronto && x.noDestino && !noLugarDoDestino(p) ? "destino" : null;
        }
        if (t < 8) return null;
        return EvDimensao.noEvento(p) ? null : "palco";
    }

    void sair(ServerPlayer p) {
        EvParticipante x = participantes.get(p.m_20148_());
        if (x != null) {
            // The participant entry is kept, so a player who comes back keeps their vaga, ponto
            // and seconds.
            x.online = false;
            x.botoes = 0;
            x.visto = null;
        }
    }

    void tick(MinecraftServer s, double t) {
        if (terminou) return;
        // On the first tick, and whenever the time goes backwards, the step is 0. The first tick
        // is not counted in the statistics.
        double passo = Double.isNaN(ultimoT) ? 0.0 : Math.max(0.0, t - ultimoT);

        // tempo contado por tique: com sync, o teto é de 10 s; sem, de 1 s
        double dt = Math.min(EvSync.LIGADO ? 10.0 : 1.0, passo);
        if (!Double.isNaN(ultimoT)) {
            tiques++;
            somaPassos += passo;
            maiorLacuna = Math.max(maiorLacuna, passo);
            if (passo > 0.5) engasgos++;
        }
        ultimoT = t;
        EvConfig cfg = EvConfig.get();

        if (!prep && t >= -90) prep(s, t);

        // D is set in prep, so this can only run after prep. passoPontos is called every tick
        // until it returns true.
        if (prep && !destinoPronto && D.passoPontos(s, cfg, 48)) {
            D.montarCaminho(s, cfg, R, T);
            EvDestino.forcar(s, D.nivel(s), D.areaDeChunks());
            destinoPronto = true;
            // renumera os pontos pela ordem das vagas; espectadores vão para o fim
            java.util.List<EvParticipante> l = new java.util.ArrayList<>(participantes.values());
            // Spectators are mapped to Integer.MAX_VALUE here so they sort after every real vaga.
            l.sort(java.util.Comparator.comparingInt(p -> p.vaga < 0 ? Integer.MAX_VALUE : p.vaga));
            int i = 0;
            for (EvParticipante x : l) { x.ponto = i++; x.onda = x.ponto / 8; }
            proximoPonto = i;
            for (EvParticipante x : l) {
                ServerPlayer p = s.m_6846_().m_11259_(x.id);
                if (p != null) enviarChegada(p, x);
            }
            for (String a : D.avisos) avisarAdmins(s, a);
            MinecraftForge.EVENT_BUS.post(new EventoAoVivoEvento.Chegada(this,
                    D.destino.dimensao, D.destino.x, D.destino.y, D.destino.z, D.praca));
        }

        if (!ancoras && t >= -3) {
            ancoras = true;
            // Iterates over a copy, so changes to the server's player list during entrar do not
            // affect the loop.
            for (ServerPlayer p : java.util.List.copyOf(s.m_6846_().m_11314_()))
                if (doPublico(p)) entrar(s, p, t);
        }

        // The stage sweep runs from t = 2 until teleporteDestino, and it stops at 7.5 s once the
        // stage is set up. After that, anyone outside the event dimension is caught by fora(),
        // which starts checking at 8 s.
        if (t >= 2 && t < T.teleporteDestino && !(palco && t >= 7.5)) {
            if (!palco) {
                palco = true;
                EvDimensao.garantirDisco(s);
                fase(s, "palco");
            }
            // no máximo 16 levados ao palco por tique
            int n = 0;
            for (EvParticipante x : participantes.values()) {
                if (n >= 16) break;
                if (x.noPalco || !x.online || !Double.isNaN(x.teleportarEm)) continue;
                ServerPlayer p = s.m_6846_().m_11259_(x.id);
                if (p == null || Double.isNaN(x.ancoraEm)) continue;
                levarAoPalco(s, p, x, t);
                n++;
            }
        }

        EvMotor.Amostra S = t < -90 || t >= T.fim ? null : EvMotor.amostrar(R, t);
        String trecho = S == null || S.inter == null ? null : S.inter.id();

        // quem chega depois entra, mas não nos últimos 5 s do show
        if (!terminou && t >= -90 && t < T.fim - 5 && s.m_129921_() % 10 == 3) {
            for (ServerPlayer p : java.util.List.copyOf(s.m_6846_().m_11314_()))
                if (!participantes.containsKey(p.m_20148_()) && doPublico(p) && elegivel(p)) entrar(s, p, t);
        }

        int tardias = 0;
        for (EvParticipante x : participantes.values()) {
            ServerPlayer p = s.m_6846_().m_11259_(x.id);
            if (p == null) {
                x.online = false;
                x.visto = null;
                continue;
            }
            // A different ServerPlayer object under the same UUID means the player reconnected.
            // After reentrar, if entrar still has not stored this object (for example because the
            // show has ended), the player is skipped for this tick.
            if (x.visto == null || x.visto.get() != p) {
                x.online = false;
                if (!elegivel(p) || !doPublico(p)) continue;
                reentrar(s, p, x, t, "reconexão");
                if (x.visto == null || x.visto.get() != p) continue;
            }
            x.online = true;
            x.entidade = p.m_19879_();
            // Seconds are credited only between 0 and the end, and never to spectators.
            if (t >= 0 && t < T.fim && !x.espectador) x.segundos += dt;

            // com sync, no máximo 16 teleportes marcados para o palco por tique
            if (!Double.isNaN(x.teleportarEm) && t >= x.teleportarEm
                    && (!EvSync.LIGADO || tardias < 16 || !"palco".equals(x.teleportarPara))) {
                // A player who is not currently eligible is not dropped; the teleport is retried
                // half a second later.
                if (!elegivel(p)) {
                    x.teleportarEm = t + 0.5;
                } else {
                    tardias++;
                    String para = x.teleportarPara;
                    x.teleportarEm = Double.NaN;
                    x.teleportarPara = null;
                    if ("palco".equals(para) && t < T.teleporteDestino) levarAoPalco(s, p, x, t);
                    else if (t >= T.teleporteDestino) levarAoDestino(s, p, x, t);
                }
            }

            // Each participant is checked once every 10 ticks. The low 3 bits of ponto offset the
            // tick, which spreads the checks across different ticks.
            if (Double.isNaN(x.teleportarEm) && (s.m_129921_() + (x.ponto & 7)) % 10 == 0) {
                String fora = fora(p, x, t);
                if (fora != null && elegivel(p))
                    reentrar(s, p, x, t, "fora do show (" + p.m_9236_().m_46472_().m_135782_() + ") → " + fora);
            }

            if (EvDimensao.noEvento(p) && x.noPalco && !x.noDestino) {
                double[] pal = EvDimensao.palco(p.m_20182_());
                x.historico.anotar(t, pal[0], pal[1], pal[2]);
                // moveu mais que 5 cm desde o tique anterior: conta como entrada
                if (x.ultimaPos != null) {
                    double dx = pal[0] - x.ultimaPos[0], dy = pal[1] - x.ultimaPos[1], dz = pal[2] - x.ultimaPos[2];
                    // 0.0025 is 0.05 squared, so only a move of more than 5 cm counts.
                    if (dx * dx + dy * dy + dz * dz > 0.0025) x.ultimoInput = t;
                }
                x.ultimaPos = pal;
                if (S != null) segurar(s, p, x, S, t, trecho);
            }

            EvVooForcado.tick(this, p, x, t);

            if (x.noDestino && t < T.outro) {
                EvConfig.Ponto pt = D.pontoDe(x.ponto);
                // This is the squared distance, so the player is snapped back once more than 1
                // block from their point, and only before T.outro.
                if (p.m_20182_().m_82531_(pt.x, pt.y, pt.z) > 1) {
                    // só enquanto ele ainda está na dimensão do destino
                    if (p.m_9236_().m_46472_().equals(D.dim)) {
                        EvJuntar.teleportar(p, D.nivel(s), pt.x, pt.y, pt.z, pt.yaw, 0f);
                    }
                }
            }

            if (protegendo(t) && t >= -3) {
                // Same staggering for completar: once every 20 ticks, offset by the low 4 bits of
                // ponto.
                if ((s.m_129921_() + (x.ponto & 15)) % 20 == 0) EvJuntar.completar(p, cfg.protecoes.kiMinimo);
                if (cfg.protecoes.isentarAfk) p.m_9243_();
            }
        }

        // guarda os segundos por cima, sem apagar o que a ficha já tinha
        if (modo == Modo.AO_VIVO && s.m_129921_() % 600 == 0) {
            EvDados d = EvDados.de(s);
            for (EvParticipante x : participantes.values()) {
                EvDados.Ficha f = d.ficha(x.id);
                // Math.max keeps the stored seconds from ever going down, even if the record
                // already holds more than this session counted.
                f.segundos = Math.max(f.segundos, x.segundosBase + x.segundos);
                f.grupo = x.grupo;
            }
            d.m_77762_();
        }

        if (t >= 0 && t < T.fim) {
            M.tick(t, participantes.values());
            estourosPendentes.addAll(M.estouros);
            M.estouros.clear();
            if (M.nivelCongelado && !nivelAvisado) {
                nivelAvisado = true;
                if (modo == Modo.AO_VIVO)
                    MinecraftForge.EVENT_BUS.post(new EventoAoVivoEvento.Nivel(this, M.nivel));
            }
        }

        if (t >= T.teleporteDestino && t < T.fim && destinoPronto) {
            java.util.List<EvParticipante> l = new java.util.ArrayList<>(participantes.values());
            l.sort(java.util.Comparator.comparingInt(p -> p.ponto));
            int feitas = 0;
            // The wave index is the rank in this sorted list, not the point itself, and it counts
            // players already at the destination, so each player's wave time stays tied to their
            // rank. With 20 participants, ranks 0–7 leave at teleporteDestino, 8–15 at +0.2 s and
            // 16–19 at +0.4 s.
            for (int i = 0; i < l.size(); i++) {
                EvParticipante x = l.get(i);
                if (x.noDestino || !x.online || !Double.isNaN(x.teleportarEm)) continue;
                double tw = tempoDaOnda(i, T);
                if (t < tw) continue;
                // With sync, at most ONDAS_POR_TIQUE players are moved per tick; the loop stops
                // there and the rest are picked up on later ticks, each one counted in
                // ondasAdiadas.
                if (EvSync.LIGADO && feitas >= ONDAS_POR_TIQUE) {
                    ondasAdiadas++;
                    break;
                }
                ServerPlayer p = s.m_6846_().m_11259_(x.id);
                if (p != null) {
                    // A teleport more than half a second after its wave time is counted as late.
                    if (t - tw > 0.5) ondasAtrasadas++;
                    levarAoDestino(s, p, x, t);
                    feitas++;
                }
            }
            if (!faseChegada) {
                faseChegada = true;
                fase(s, "chegada");
            }
        }

        // One-time step. Players offline at this moment are not restored here.
        if (!tirouProtecoes && t >= T.protecoesAte) {
            tirouProtecoes = true;
            for (EvParticipante x : participantes.values()) {
                ServerPlayer p = s.m_6846_().m_11259_(x.id);
                if (p == null) continue;
                EvJuntar.Ancora a = EvJuntar.lerAncora(p);
                EvJuntar.restaurar(p, a);
            }
        }

        // estado a 5 Hz durante JOGO/QTE, senão a 1 Hz; estouros pendentes saem em até 0,1 s
        boolean jogo = S != null && S.beat != null
                && ("JOGO".equals(S.beat.modo()) || "QTE".equals(S.beat.modo()));
        // ultimoEstado starts at -1e9, so the first state is sent on the first tick. Every
        // recipient of one broadcast gets the same sequence number, and atingidosUltimo is cleared
        // only after all of them have been sent.
        if (t - ultimoEstado >= (jogo ? 0.2 : 1.0)
                || (!estourosPendentes.isEmpty() && t - ultimoEstado >= 0.1)) {
            ultimoEstado = t;
            java.util.List<EvPacotes.Estouro> novos = new java.util.ArrayList<>(estourosPendentes);
            estourosPendentes.clear();
            int seq = seqEstado++;
            for (EvParticipante x : participantes.values()) {
                ServerPlayer p = s.m_6846_().m_11259_(x.id);
                if (p != null) EvRede.paraJogador(M.estado(seq, t, false, participantes.values(), x, novos), p);
            }
            M.atingidosUltimo.clear();
        }
        // The vaga list goes out when it has changed, or at least every 5 s.
        if (vagasSujas || t - ultimoVagas >= 5.0) {
            vagasSujas = false;
            enviarVagas(s, null);
        }

        if (t >= T.fim) terminar(s, false);
    }

    void prep(MinecraftServer s, double t) {
        prep = true;
        EvConfig cfg = EvConfig.get();
        D = new EvDestino(cfg);
        if (D.praca && !EvPraca.pronta(s)) EvPraca.gerar(s, false);
        ServerLevel ev = EvDimensao.nivel(s);
        if (ev != null) {
            EvDestino.forcar(s, ev, EvDimensao.chunksDoPalco());
            EvDimensao.garantirDisco(s);
        }
        EvDestino.forcar(s, D.nivel(s), D.areaDeChunks());
        D.comecarPontos(cfg);
        for (ServerPlayer p : java.util.List.copyOf(s.m_6846_().m_11314_())) if (doPublico(p)) entrar(s, p, t);
        for (String a : EvDestino.conferir(s, cfg)) avisarAdmins(s, a);
    }

    void levarAoPalco(MinecraftServer s, ServerPlayer p, EvParticipante x, double t) {
        ServerLevel ev = EvDimensao.nivel(s);
        // On failure, noPalco stays false, so the stage sweep and the tick loop can try again.
        if (ev == null) { EvLog.aviso("sem a dimensão do evento: {} assiste do mundo dele", x.nome); return; }
        // espectadores ficam atrás da multidão; os outros vão para a posição segurada
        double[] alvo = x.espectador ? new double[] {EvPalco.MULTIDAO[0], 3, EvPalco.MULTIDAO[2] + 14}
                : posicaoSegurada(x, EvMotor.amostrar(R, t));
        Vec3 w = EvDimensao.mundo(alvo);
        EvJuntar.voo(p, alvo[1] > 0.5);
        if (!EvJuntar.teleportar(p, ev, w.f_82479_, w.f_82480_, w.f_82481_, 180f, 0f)) {
            EvLog.aviso("o teleporte de {} para o palco foi recusado (um plugin?): ele assiste do mundo dele", x.nome);
            return;
        }
        x.noPalco = true;
        x.historico.limpar();
    }

    /** A posição em que o palco segura o jogador: o início do jogo em curso (ou, com
     *  sync, de um que comece em até 0,75 s); senão a vaga dele, no alto quando o
     *  comportamento do corpo é de voo. */
    double[] posicaoSegurada(EvParticipante x, EvMotor.Amostra S) {
        // A spectator's vaga of -1 is clamped to slot 0.
        int k = Math.max(0, x.vaga);
        if (S.inter != null) return EvFormacao.inicioDoJogo(k, S.inter.id(), S.inter.de());
        if (EvSync.LIGADO) {
            for (EvRoteiro.Inter xi : R.interativos) {
                double falta = xi.de - S.t;
                // With sync, a game that starts in more than 0 and up to 0.75 s, and that has a
                // stage limit, already sets the held position.
                if (falta > 0 && falta <= 0.75 && EvPalco.limiteDoTrecho(xi.id) != null)
                    return EvFormacao.inicioDoJogo(k, xi.id, xi.de);
            }
        }
        String cb = S.corpo.comportamento();
        // Cloned, so raising the height does not write into the array returned by vaga(k).pos().
        double[] base = EvPalco.vaga(k).pos().clone();
        if (cb != null && (cb.startsWith("voo") || cb.equals("flutua") || cb.equals("esquiva")
                || cb.startsWith("genki") || cb.equals("impacto") || cb.equals("pendurado")
                || cb.equals("queda"))) base[1] = 16;
        return base;
    }

    /**
     * Segura o jogador no palco. Num trecho de JOGO ele anda livre dentro do limite do
     * trecho; fora disso, volta à posição segurada quando se afasta mais de 1,5 bloco.
     */
    void segurar(MinecraftServer s, ServerPlayer p, EvParticipante x, EvMotor.Amostra S, double t, String trecho) {
        if (x.espectador) return;
        // This is never null here, because tick sets ultimaPos just before calling segurar.
        double[] pal = x.ultimaPos;

        // caiu do palco: volta para a posição segurada
        if (p.m_20186_() < EvIds.ORIGEM[1] - 30) {
            Vec3 w = EvDimensao.mundo(posicaoSegurada(x, S));
            EvJuntar.teleportar(p, (ServerLevel) p.m_9236_(), w.f_82479_, w.f_82480_, w.f_82481_, 180f, 0f);
            return;
        }

        boolean jogoLivre = S.beat != null && "JOGO".equals(S.beat.modo()) && trecho != null;
        if (jogoLivre) {
            // trecho novo: leva ao início do jogo
            if (!trecho.equals(x.ultimoTrecho)) {
                x.ultimoTrecho = trecho;
                double[] ini = EvFormacao.inicioDoJogo(Math.max(0, x.vaga), trecho, t);
                Vec3 w = EvDimensao.mundo(ini);
                EvJuntar.voo(p, ini[1] > 0.5);
                // com sync, quem já está a menos de um bloco do início fica onde está
                if (EvSync.LIGADO && pal != null) {
                    double ex = pal[0] - ini[0], ey = pal[1] - ini[1], ez = pal[2] - ini[2];
                    // A squared distance under 1.0 means the player is within 1 block of the
                    // start.
                    if (ex * ex + ey * ey + ez * ez < 1.0) { jogosSemTeleporte++; return; }
                }
                EvJuntar.teleportar(p, (ServerLevel) p.m_9236_(), w.f_82479_, w.f_82480_, w.f_82481_, 180f, 0f);
                return;
            }
            String lim = EvPalco.limiteDoTrecho(trecho);
            if (lim == null) return;
            if ("segura".equals(lim)) {
                double[] ini = EvFormacao.inicioDoJogo(Math.max(0, x.vaga), trecho, S.inter.de());
                double ex = pal[0] - ini[0], ey = pal[1] - ini[1], ez = pal[2] - ini[2];
                // 2.25 is 1.5 squared, so the player is pulled back only when more than 1.5 blocks
                // from the start.
                if (ex * ex + ey * ey + ez * ez > 2.25) {
                    Vec3 w = EvDimensao.mundo(ini);
                    EvJuntar.teleportar(p, (ServerLevel) p.m_9236_(), w.f_82479_, w.f_82480_, w.f_82481_, p.m_146908_(), p.m_146909_());
                }
                return;
            }
            EvRoteiro.Inter xi = R.inter(trecho);
            // com sync, o limite é conferido no instante atrasado pela rede do jogador
            double tl = EvSync.LIGADO ? t - atrasoPos(x) : t;
            // q[3] is compared below as the distance outside the limit. Zero or less means the
            // player is inside it.
            double[] q = EvPalco.limite(lim, pal, tl, xi != null && xi.temVirada ? xi.virada : tl);
            if (q[3] <= 0) return;
            // With sync, up to 1.5 blocks outside is tolerated and 8 or more teleports the player.
            // Without sync, 4 or more teleports. Anything in between gets a push of 0.45 toward
            // the limit point.
            if (EvSync.LIGADO && q[3] <= TOLERANCIA_LIMITE) { limitesTolerou++; return; }
            if (q[3] >= (EvSync.LIGADO ? TELEPORTE_LIMITE : 4.0)) {
                limitesTeleportou++;
                Vec3 w = EvDimensao.mundo(q);
                EvJuntar.teleportar(p, (ServerLevel) p.m_9236_(), w.f_82479_, w.f_82480_, w.f_82481_, p.m_146908_(), p.m_146909_());
            } else {
                limitesEmpurrou++;
                Vec3 dentro = new Vec3(q[0] - pal[0], q[1] - pal[1], q[2] - pal[2]).m_82541_().m_82490_(0.45);
                p.m_20256_(dentro);
                // Flags the player so the new motion is sent to the client.
                p.f_19864_ = true;
            }
            return;
        }
        x.ultimoTrecho = trecho;

        double[] alvo = posicaoSegurada(x, S);
        double dx = pal[0] - alvo[0], dy = pal[1] - alvo[1], dz = pal[2] - alvo[2];
        EvJuntar.voo(p, alvo[1] > 0.5);
        if (dx * dx + dy * dy + dz * dz > 2.25) {
            Vec3 w = EvDimensao.mundo(alvo);
            EvJuntar.teleportar(p, (ServerLevel) p.m_9236_(), w.f_82479_, w.f_82480_, w.f_82481_, 180f, 0f);
        }
    }

    /**
     * Leva o jogador ao ponto dele no destino; se o teleporte for recusado, tenta de
     * novo num próximo tique.
     */
    void levarAoDestino(MinecraftServer s, ServerPlayer p, EvParticipante x, double t) {
        if (D == null || !destinoPronto) return;
        // The point is revalidated against players already within 1.5 blocks of it.
        EvConfig.Ponto pt = D.revalidar(s, x.ponto, q -> ocupado(s, x, q));
        EvJuntar.voo(p, false);
        if (EvJuntar.teleportarOlhando(p, D.nivel(s), pt.x, pt.y, pt.z, pt.yaw, PITCH_CHEGADA)) {
            x.noDestino = true; x.noPalco = false;
        } else {
            EvLog.aviso("o teleporte escondido de {} foi recusado (um plugin de região?): tenta de novo no próximo tick", x.nome);
        }
    }

    /** Em que segundo a onda dele chega: ondas de 8, uma a cada 0,2 s. */
    public static double tempoDaOnda(int i, EvTempos T) {
        // Example: i = 0..7 gives teleporteDestino, i = 8..15 gives +0.2 s, and i = 20 gives +0.4
        // s.
        return T.teleporteDestino + Math.floor(i / 8.0) * 0.2;
    }

    /** Se outro jogador já no destino está a menos de 1,5 bloco do ponto. */
    boolean ocupado(MinecraftServer s, EvParticipante eu, EvConfig.Ponto q) {
        for (EvParticipante o : participantes.values()) {
            if (o == eu || !o.noDestino) continue;
            ServerPlayer p = s.m_6846_().m_11259_(o.id);
            // 2.25 is 1.5 squared.
            if (p != null && p.m_20182_().m_82531_(q.x, q.y, q.z) < 2.25) return true;
        }
        return false;
    }

    /** Manda o ponto de chegada do jogador e as partes do caminho. */
    void enviarChegada(ServerPlayer p, EvParticipante x) {
        if (D == null) return;
        EvRede.paraJogador(D.chegada(id, D.pontoDe(x.ponto), x.onda), p);
        for (EvPacotes.EvCaminhoS2C c : D.partesDoCaminho()) EvRede.paraJogador(c, p);
    }

    /** O caminho mudou: remonta e manda de novo a todos. */
    void caminhoMudou(MinecraftServer s) {
        if (D == null || !destinoPronto) return;
        D.montarCaminho(s, EvConfig.get(), R, T);
        for (EvParticipante x : participantes.values()) {
            ServerPlayer p = s.m_6846_().m_11259_(x.id);
            if (p != null) enviarChegada(p, x);
        }
    }

    boolean vagasSujas;

    /** Quem está de fato no show: entidade, vaga e grupo juntos e na mesma ordem.
     *  Com {@code so}, manda só a ele; senão, a todos os participantes online. */
    void enviarVagas(MinecraftServer s, ServerPlayer so) {
        ultimoVagas = t();
        java.util.List<EvParticipante> l = new java.util.ArrayList<>();
        // Only online participants with a non-negative entity id are listed. The three arrays are
        // parallel: index i refers to the same player in each.
        for (EvParticipante x : participantes.values()) if (x.online && x.entidade >= 0) l.add(x);
        int[] e = new int[l.size()], v = new int[l.size()];
        byte[] g = new byte[l.size()];
        for (int i = 0; i < l.size(); i++) {
            e[i] = l.get(i).entidade;
            v[i] = l.get(i).vaga;
            g[i] = (byte) l.get(i).grupo;
        }
        EvPacotes.EvVagasS2C m = new EvPacotes.EvVagasS2C(id, true, e, v, g);
        if (so != null) {
            EvRede.paraJogador(m, so);
            return;
        }
        for (EvParticipante x : participantes.values()) {
            ServerPlayer p = s.m_6846_().m_11259_(x.id);
            if (p != null) EvRede.paraJogador(m, p);
        }
    }

    /** Roda os comandos da fase e avisa o evento dela; só no show ao vivo. */
    void fase(MinecraftServer s, String id) {
        // A test session runs no phase commands and posts no phase events.
        if (modo != Modo.AO_VIVO) return;
        EvAgenda.comandos(s, id);
        MinecraftForge.EVENT_BUS.post(new EventoAoVivoEvento.Fase(this, id));
    }

    static void avisarAdmins(MinecraftServer s, String msg) {
        EvLog.aviso(msg);
        for (ServerPlayer p : s.m_6846_().m_11314_())
            if (p.m_20310_(2)) p.m_213846_(Component.m_237113_("§6[Evento] §e" + msg));
    }

    /** Encerra a sessão: devolve cada um, grava os dados e, no show ao vivo, dá as
     *  recompensas se não foi cancelado. */
    void terminar(MinecraftServer s, boolean cancelar) {
        // The terminou flag makes a second call do nothing.
        if (terminou) return;
        terminou = true;
        cancelada = cancelar;
        EvVooForcado.soltarTodos(s, this);
        // End reason: 1 for cancelled, 2 for a test, 0 for a normal end.
        byte motivo = cancelar ? 1 : modo == Modo.TESTE ? (byte) 2 : 0;
        for (EvParticipante x : participantes.values()) {
            ServerPlayer p = s.m_6846_().m_11259_(x.id);
            if (p == null) continue;
            EvRede.paraJogador(new EvPacotes.EvFimS2C(id, motivo, true), p);
            if (modo == Modo.TESTE) EvAgenda.enviarAgenda(s, p);
            if (cancelar) {
                // quem ainda não chegou ao show volta pela âncora; os outros são devolvidos
                if (x.noPalco || x.noDestino || EvDimensao.noEvento(p)) EvJuntar.devolver(p); else {
                    EvJuntar.restaurar(p, EvJuntar.lerAncora(p));
                    EvJuntar.limparAncora(p);
                }
                continue;
            }
            // The anchor is restored first, then copied into "AncoraEvento", and only then
            // cleared.
            EvJuntar.Ancora a = EvJuntar.lerAncora(p);
            if (a != null) {
                EvJuntar.restaurar(p, a);
                converterParaAncoraEvento(p, a);
            }
            EvJuntar.limparAncora(p);
            // quem ficou na dimensão do evento com a praça mantém o voo
            if (EvDimensao.noEvento(p) && D != null && D.praca) continue;
            EvJuntar.voo(p, false);
        }
        if (modo == Modo.AO_VIVO) {
        EvDados d = EvDados.de(s);
        for (EvParticipante x : participantes.values()) {
            EvDados.Ficha f = d.ficha(x.id);
            f.segundos = Math.max(f.segundos, x.segundosBase + x.segundos);
            f.grupo = x.grupo;
            f.nome = x.nome;
        }
        d.nivel = M.nivelAgora();
        d.votoDoces = M.votoDoces;
        d.votoOssos = M.votoOssos;
        d.almas = M.almasAceitas;
        d.meta = M.meta;
        d.aneis = M.aneis;
        d.ritmo = M.ritmo();
        d.firmes = M.firmesAgora;
        d.intactos = M.intactos(participantes.values(), T.fim - 1);
        d.energia = M.energia;
        d.m_77762_();
        // Rewards are given only on a live show that was not cancelled.
        if (!cancelar) EvRecompensa.conceder(s, this);
        fase(s, cancelar ? "cancelado" : "fim");
        MinecraftForge.EVENT_BUS.post(new EventoAoVivoEvento.Fim(this, cancelar));
        }
        // Forced chunks are released only on cancel or at the end of a test, and only when
        // EvAgenda.aoVivo() returns null.
        if ((cancelar || modo == Modo.TESTE) && EvAgenda.aoVivo() == null) EvDestino.soltar(s, null);
    }

    /** Grava a âncora lida como "AncoraEvento" nos dados do jogador. */
    static void converterParaAncoraEvento(ServerPlayer p, EvJuntar.Ancora a) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Dim", a.dim().m_135782_().toString());
        t.m_128347_("X", a.pos().f_82479_);
        t.m_128347_("Y", a.pos().f_82480_);
        t.m_128347_("Z", a.pos().f_82481_);
        t.m_128350_("Yaw", a.yaw());
        t.m_128350_("Pitch", a.pitch());
        t.m_128344_("Voo", a.voo());
        EvJuntar.raiz(p).m_128365_("AncoraEvento", t);
    }
}
