/*
 * Moves players to the event's plaza around a start time T0 (d.t0Ms) and tracks each move from its
 * opening to arrival or give-up. Each server step calls passo, which first returns queued players
 * to their saved anchor, then preloads plaza chunks, starts the one-time general pull in waves,
 * advances every live convocation, scans once per second for players who joined or left and gives
 * them a short convocation, and sends arrival packets in one batch. The other entry points build
 * convocations through the shared static CONV map: agendarCurta, colocar and ir create them,
 * movido marks arrivals, and cancelar and limpar reset the state. AmV4Ponte does the actual
 * scheduling and teleporting, and is keyed by the same window string stored in each Conv.
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

import com.dragonminez.champions.colheita.comum.AmanhecerCalc;
import com.dragonminez.champions.colheita.servidor.AmV4Ponte;
import com.dragonminez.champions.colheita.servidor.AmanhecerConfig;
import com.dragonminez.champions.colheita.servidor.AmanhecerDados;
import com.dragonminez.champions.colheita.servidor.AmanhecerLugares;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Convocação do Amanhecer v4: puxada geral em ondas até a praça, convocações curtas
 * para quem entra ou sai depois, /ir, pré-carga dos chunks da praça e devolução à âncora.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmV4Convocacao {
    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private AmV4Convocacao() {}

    /** Ticket da pré-carga dos chunks da praça. */
    static final TicketType<ChunkPos> TICKET = TicketType.m_9465_(
            "dmz_amanhecer_v4", Comparator.comparingLong(ChunkPos::m_45588_), 400);
    /**
     * Key of the player's persistent-data compound; gravarAncora writes the anchor under it and
     * devolver reads it back and removes it.
     */
    public static final String NBT = "DragonMineZAmanhecerV4";

    /** Convocação de um jogador, com as épocas da sua rampa. */
    public static final class Conv {
        public final UUID id;
        /** "geral", "curta" ou "ir". */
        public final String tipo;
        /** Chave da janela no agendador. */
        public final String janela;
        public final AmanhecerCalc.Lugar destino;
        public final long nasce;
        public final long abre;
        public final long tunel;
        public final long tele;
        public final long sai;
        public final int onda;
        public final int vaga;
        public final int n;
        /**
         * Seat coordinates reserved at the plaza; set only by the general pull, and null for short
         * and /ir convocations or when the plaza level did not resolve.
         */
        public final double[] assento;
        /**
         * Set once, when the step reaches 600 ms before opening, so that the anchor and
         * end-the-rest actions run a single time.
         */
        public boolean encerrou;
        /**
         * Arrival and give-up are terminal; once either is true, momentos skips the entry and
         * other code treats the player as free for a new convocation.
         */
        public boolean chegou;
        public boolean desistiu;
        /**
         * Moment of arrival; puxando uses it to keep the window open at least 2 s after arriving.
         */
        public long chegouMs;
        /** Prontidão reportada pelo cliente: só cronometragem. */
        public long tunelMs = -1L;
        /**
         * Set when the client reports the plaza block; -1 means not reported yet.
         */
        public long pracaMs = -1L;

        /**
         * ep must hold at least five epochs in this order: born, opens, tunnel, teleport, leaves,
         * as returned by AmV4Calc.epocas.
         */
        Conv(UUID id, String tipo, String janela, AmanhecerCalc.Lugar destino,
             long[] ep, int onda, int vaga, int n, double[] assento) {
            this.id = id;
            this.tipo = tipo;
            this.janela = janela;
            this.destino = destino;
            nasce = ep[0];
            abre = ep[1];
            tunel = ep[2];
            tele = ep[3];
            sai = ep[4];
            this.onda = onda;
            this.vaga = vaga;
            this.n = n;
            this.assento = assento;
        }
    }

    /** Convocações ativas por jogador. */
    public static final Map<UUID, Conv> CONV = new LinkedHashMap<>();
    /** Quem estava entre os participantes na última varredura. */
    static final Set<UUID> NO_MAPA = new HashSet<>();
    /**
     * Time each player was last seen leaving the participant list; drives the grace period for
     * displaced players and marks them as having been there before.
     */
    static final Map<UUID, Long> SAIU = new HashMap<>();

    /** Momento do último login de cada jogador. */
    static final Map<UUID, Long> LOGOU = new HashMap<>();
    /** Primeiro passo desta instância. */
    static long inicioInstancia;

    /** Chegadas pendentes, enviadas num só pacote por passo. */
    static final List<JsonArray> CHUVA = new ArrayList<>();

    /** Jogadores a devolver à âncora. */
    static final List<UUID> DEVOLVER = new ArrayList<>();

    /** Chunks ao redor da praça, carregados aos poucos por passo. */
    static final List<ChunkPos> PRECARGA = new ArrayList<>();
    /**
     * T0 and dimension the preload list was built for; a change to either rebuilds the list from
     * scratch.
     */
    static long precargaT0;
    static long precargaRefresco;
    /**
     * Last scan time; the scan runs when at least 1000 ms have passed since it.
     */
    static long ultimaVarredura;
    /**
     * Earliest teleport time for the next /ir; each accepted /ir pushes it forward to space
     * teleports out.
     */
    static long proximoIr;
    /**
     * Copies of the general pull's open and end times, read by capFila without needing the saved
     * data.
     */
    static long geralAbre;
    static long geralFim;
    static int precargaProx;
    /**
     * Sequence that makes short and /ir window keys unique; it grows even when scheduling fails.
     */
    static int seq;
    static String precargaDim = "";

    /**
     * Counters shown by status; only limpar(true) resets them.
     */
    public static long puxados;
    public static long curtas;
    public static long irs;
    public static long chegadas;
    public static long desistencias;
    public static long encerrados;
    public static long deslocados;
    public static long devolvidos;
    public static long prontos;
    public static long chuvas;
    public static long piorAtrasoMs;

    /** Tempo entre a prontidão no túnel e na praça, em ms. */
    static final List<Long> SEGUROU_TUNEL = new ArrayList<>();

    // ---------------------------------------------------------------------
    // Eventos
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void logou(PlayerEvent.PlayerLoggedInEvent e) {
        // Login time feeds the scan's decision on whether a player entered during the current
        // window.
        try {
            if (e.getEntity() != null) {
                LOGOU.put(e.getEntity().m_20148_(), AmanhecerServico.agora());
            }
        } catch (RuntimeException | LinkageError ignored) {
            // metadado auxiliar da fila: falha não atrapalha o login
        }
    }

    // ---------------------------------------------------------------------
    // Consulta
    // ---------------------------------------------------------------------

    public static Conv conv(UUID u) {
        // Returns null when the player has no convocation, live or finished.
        return CONV.get(u);
    }

    // ---------------------------------------------------------------------
    // Passo
    // ---------------------------------------------------------------------

    static AmV4Config.Convocacao cfg() {
        return AmV4Servidor.cfg().convocacao;
    }

    /**
     * Seconds to milliseconds, rounded: 1.5 gives 1500 and 0.0004 gives 0.
     */
    static long ms(double s) {
        return Math.round(s * 1000.0);
    }

    /**
     * Returns anchored players before anything else, even when the convocation feature is off or
     * no T0 is set, so the return queue keeps draining after the event.
     */
    public static void passo(MinecraftServer s, AmanhecerDados d, AmV4Dados v,
                             AmanhecerServico.Etapa e, List<ServerPlayer> part, long agora) {
        devolver(s);
        // Without the feature or a T0, pending arrival packets are dropped rather than sent late.
        if (!AmV4Servidor.peca("convocacao") || d.t0Ms <= 0L) {
            CHUVA.clear();
            return;
        }
        AmV4Config.Convocacao k = cfg();
        // Marks when this instance began; the scan uses it as the start of the entry window until
        // the general pull sets its own start.
        if (inicioInstancia == 0L) {
            inicioInstancia = agora;
        }
        // Pré-carga incremental dos chunks da praça antes do T0.
        precarga(s, d, agora, k);
        // The pull moment uses the smaller of the two lead times; with T0 100000, puxarSegundos 60
        // and convocacaoSegundos 30, the pull starts at 70000.
        long puxar = d.t0Ms - ms(Math.min(k.puxarSegundos,
                AmanhecerConfig.get().convocacaoSegundos));
        // puxouGeral is set inside geral, so the general pull runs at most once per saved data
        // even though passo runs every step.
        if (k.puxarTodos && !v.puxouGeral && e == AmanhecerServico.Etapa.CONVOCACAO
                && agora >= puxar) {
            geral(s, d, v, agora, k, false);
        }
        if (k.puxarTodos && !v.puxouGeral && e == AmanhecerServico.Etapa.ABERTURA) {
            // A abertura chegou sem a puxada geral: puxa agora, com a antecedência curta.
            geral(s, d, v, agora, k, true);
        }
        // Each live convocation advances every step; finished ones return at once inside momentos.
        for (Conv c : CONV.values()) {
            momentos(s, d, c, agora, k);
        }
        // The scan is limited to once per second because it walks the whole player list.
        if (agora - ultimaVarredura >= 1000L) {
            ultimaVarredura = agora;
            varrer(s, d, v, e, part, agora, k);
        }
        // Sent last so arrivals marked during this step go out in the same packet.
        flushChuva(part);
    }

    // ---------------------------------------------------------------------
    // Pré-carga: poucos chunks por passo e refresco periódico dos tickets.
    // ---------------------------------------------------------------------

    static void precarga(MinecraftServer s, AmanhecerDados d, long agora,
                         AmV4Config.Convocacao k) {
        // A radius of zero or less turns preload off.
        if (k.precargaRaioChunks <= 0) {
            return;
        }
        // Preload runs only between precargaInicioSegundos before T0 and T0 itself.
        if (agora < d.t0Ms - ms(k.precargaInicioSegundos) || agora > d.t0Ms) {
            return;
        }
        AmanhecerLugares.Destino praca = AmanhecerLugares.destino(s, AmanhecerCalc.Lugar.PRACA);
        if (praca == null) {
            return;
        }
        ServerLevel lv = AmV4Ponte.nivel(s, praca.dim());
        if (lv == null) {
            return;
        }
        // The list is rebuilt only when T0 or the plaza dimension changes; otherwise the step
        // resumes at precargaProx.
        if (precargaT0 != d.t0Ms || !praca.dim().equals(precargaDim)) {
            precargaT0 = d.t0Ms;
            precargaDim = praca.dim();
            precargaProx = 0;
            precargaRefresco = agora;
            PRECARGA.clear();
            // Centre chunk of the plaza; the offsets below are taken around it.
            ChunkPos c0 = new ChunkPos(BlockPos.m_274446_(praca.centro()));
            int r = k.precargaRaioChunks;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps a rough disc instead of a square: with r 2 the limit is 6, so offset
                    // (2,1) at 5 is kept and (2,2) at 8 is not, giving 21 chunks.
                    if (dx * dx + dz * dz <= r * r + r) {
                        PRECARGA.add(new ChunkPos(c0.f_45578_ + dx, c0.f_45579_ + dz));
                    }
                }
            }
            // Nearest chunks come first, so the plaza centre is loaded before the rim.
            PRECARGA.sort(Comparator.comparingInt(cp ->
                    (cp.f_45578_ - c0.f_45578_) * (cp.f_45578_ - c0.f_45578_)
                            + (cp.f_45579_ - c0.f_45579_) * (cp.f_45579_ - c0.f_45579_)));
        }
        try {
            // At most precargaPorPasso chunks are processed per step; precargaProx carries the
            // position over to the next step.
            for (int n = 0; precargaProx < PRECARGA.size() && n < k.precargaPorPasso; n++) {
                ChunkPos c = PRECARGA.get(precargaProx++);
                lv.m_7726_().m_8387_(TICKET, c, 0, c);
            }
            // The refresh starts only after every chunk has been processed once.
            if (precargaProx >= PRECARGA.size() && agora - precargaRefresco >= 10000L) {
                // Renova os tickets de todos os chunks a cada 10 s.
                precargaRefresco = agora;
                for (ChunkPos c : PRECARGA) {
                    lv.m_7726_().m_8387_(TICKET, c, 0, c);
                }
            }
        } catch (RuntimeException f) {
            // Falha nos tickets encerra a pré-carga desta rodada.
            AmV4Servidor.LOG.debug("[Amanhecer/v4] preload: {}", f.toString());
            // Jumping to the end stops the incremental loop for this T0; the periodic refresh can
            // still run on later steps.
            precargaProx = PRECARGA.size();
        }
    }

    // ---------------------------------------------------------------------
    // GERAL: puxar todos os elegíveis para a praça.
    // ---------------------------------------------------------------------

    public static int geral(MinecraftServer s, AmanhecerDados d, AmV4Dados v, long agora,
                            AmV4Config.Convocacao k, boolean forcar) {
        // The flag is set and marked dirty before any check, so a missing plaza still counts as
        // done and the pull is not retried every step.
        v.puxouGeral = true;
        v.m_77762_();
        AmanhecerLugares.Destino praca = AmanhecerLugares.destino(s, AmanhecerCalc.Lugar.PRACA);
        if (praca == null) {
            AmV4Servidor.LOG.warn("[Amanhecer/v4] the call: no plaza (MARKERS?): nobody pulled");
            return 0;
        }
        List<ServerPlayer> lista = new ArrayList<>();
        // Skips players already at the plaza, instanced players unless puxarDeInstancias allows
        // them, and anyone with a live convocation; finished ones may be pulled again.
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            if (p.m_5833_() && AmV4Ponte.ignorarEspectadores()) {
                continue;
            }
            // Na praça nem entra na conta; instanciado só serve com o aval da chave.
            if (AmanhecerLugares.em(p, praca)) {
                continue;
            }
            if (!k.puxarDeInstancias && instanciado(p)) {
                continue;
            }
            Conv c = CONV.get(p.m_20148_());
            if (c != null && !(c.chegou || c.desistiu)) {
                continue; // já tem convocação viva
            }
            lista.add(p);
        }
        // Ordem da ficha do Amanhecer.
        lista.sort(Comparator.comparingInt(pl -> d.fichaComOrdem(pl.m_20148_()).ordem));
        // Wave spacing comes from AmV4Calc.passoOnda using the player count, wave size, interval,
        // spread limit and minimum step.
        int n = lista.size();
        long passo = AmV4Calc.passoOnda(n, k.ondaTamanho, k.ondaIntervaloMs,
                ms(k.espalharMaxSegundos), k.passoMinMs);
        long puxar = d.t0Ms - ms(k.puxarSegundos);
        // A late step keeps the planned time: with puxar 70000, a step at 70500 still uses 70000,
        // one at 75000 uses 75000; forced pulls start curtaAntecedencia seconds from now.
        long e0 = forcar ? agora + ms(k.curtaAntecedencia)
                : (agora - puxar > 1000L ? agora : puxar);
        ServerLevel lv = AmV4Ponte.nivel(s, praca.dim());
        // Plaza landing spots are laid out for at least 24 seats, so small groups still get spread
        // out.
        int assentos = Math.max(24, n);
        // A forced pull adds the current time to the key, so its window does not clash with a
        // normal pull for the same T0.
        String janela = "atrasada:v4conv:" + d.t0Ms + (forcar ? ":" + agora : "");
        int ondas = AmV4Calc.ondas(n, k.ondaTamanho);
        for (int i = 0; i < n; i++) {
            ServerPlayer p = lista.get(i);
            // Players are grouped in waves by list position; each wave's ramp is shifted by one
            // step, so wave 2 with a 2000 ms step starts 4000 ms after e0.
            int onda = AmV4Calc.onda(i, k.ondaTamanho);
            long[] ep = AmV4Calc.epocas(e0 + onda * passo,
                    k.geral.abre, k.geral.tunel, k.geral.teleporte, k.geral.sai);
            // Seat i out of the seat count; no seat when the plaza level could not be resolved.
            double[] q = lv == null ? null : AmanhecerLugares.pouso(lv, praca, i, assentos);
            Conv c = new Conv(p.m_20148_(), "geral", janela, AmanhecerCalc.Lugar.PRACA,
                    ep, onda, i, n, q);
            CONV.put(c.id, c);
            // The scheduler gets the teleport epoch, the sheet order and the seat index, and the
            // same window key that movido and assento compare later.
            AmV4Ponte.agendar(c.id, AmanhecerCalc.Lugar.PRACA, c.tele,
                    d.fichaComOrdem(c.id).ordem, janela, i);
            enviarConv(p, c, ondas);
            if (k.avisoChat) {
                p.m_213846_(Component.m_237115_("colheita.amanhecer.v4.chamado"));
            }
            // Per-player saved data records that this player was pulled.
            AmV4Dados.Pessoal x = v.de(c.id);
            x.puxado = true;
            puxados++;
        }
        v.geralN = n;
        v.geralNasce = e0;
        v.geralAbre = e0 + ms(k.geral.abre);
        v.geralPasso = passo;
        // End of the pull: last wave start plus the leave offset; with 3 waves, a 2000 ms step and
        // an 8000 ms leave offset it is e0 + 12000, and with no players it is e0 plus the leave
        // offset.
        v.geralFim = e0 + Math.max(0, ondas - 1) * passo + ms(k.geral.sai);
        // Mirrors the times into static fields for capFila.
        geralAbre = v.geralAbre;
        geralFim = v.geralFim;
        v.m_77762_();
        // Salva e sincroniza a onda na hora.
        AmV4Dados.salvarJa(s);
        AmV4Ponte.sincronizarJa(s);
        AmV4Servidor.LOG.info(
                "[Amanhecer/v4] the call: {} player(s) in {} wave(s) every {} ms, " +
                "first rift born at {} (opens at {})",
                n, ondas, passo, e0, v.geralAbre);
        AmV4Servidor.obs("geral", n, ondas, passo, v.geralAbre);
        return n;
    }

    // ---------------------------------------------------------------------
    // Momentos por convocado: âncora, encerramento, desistência.
    // ---------------------------------------------------------------------

    static void momentos(MinecraftServer s, AmanhecerDados d, Conv c, long agora,
                         AmV4Config.Convocacao k) {
        // Terminal entries and offline players are skipped; an offline player's timers keep
        // running until they return.
        if (c.desistiu || c.chegou) {
            return;
        }
        ServerPlayer p = s.m_6846_().m_11259_(c.id);
        if (p == null) {
            return;
        }
        // 600 ms antes da abertura: grava a âncora e encerra o resto.
        if (!c.encerrou && agora >= c.abre - 600L) {
            // Anchor, end-the-rest and return-to-base run only once, 600 ms before opening,
            // regardless of the step rate.
            c.encerrou = true;
            // A âncora é gravada antes de encerrar o resto.
            if (k.ancora && !AmanhecerLugares.participa(p)) {
                gravarAncora(p, d.t0Ms);
            }
            if (k.encerrarOResto) {
                try {
                    EvJuntar.encerrarOResto(p);
                    encerrados++;
                } catch (RuntimeException | LinkageError f) {
                    AmV4Servidor.LOG.debug("[Amanhecer/v4] encerrarOResto: {}", f.toString());
                }
            }
            if (k.voltarABase) {
                try { EvJuntar.voltarABase(p); } catch (RuntimeException | LinkageError ignore) { }
            }
        }
        // Passado o prazo de desistência: confirma a chegada ou cancela a fila.
        if (agora > c.tele + ms(k.desistirSegundos)) {
            // Asks the scheduler whether this window finished for the player; if so the arrival is
            // recorded here even without a call to movido.
            if (AmV4Ponte.feito(c.janela, c.id)) {
                c.chegou = true;
                c.chegouMs = agora;
            } else {
                AmV4Ponte.cancelarFila(c.id, c.janela);
                c.desistiu = true;
                desistencias++;
                AmV4Servidor.obs("desistiu", c.id, c.tipo);
            }
        }
    }

    // ---------------------------------------------------------------------
    // VARREDURA 1×/s: quem entrou ou saiu do mapa → convocação curta.
    // ---------------------------------------------------------------------

    static boolean entradaAberta(AmanhecerDados d, AmV4Dados v, AmanhecerServico.Etapa e,
                                 long agora, AmV4Config.Convocacao k) {
        // During the call stage new entrants are taken only after the general pull has opened; in
        // show stages, up to the configured stage, or AMANHECER when puxarAte names none.
        if (e == AmanhecerServico.Etapa.CONVOCACAO) {
            return v.puxouGeral && agora >= v.geralAbre;
        }
        if (!e.show()) {
            return false;
        }
        // The stage bound relies on enum order, so stages declared later than the limit are
        // closed.
        AmanhecerServico.Etapa ate = AmanhecerServico.Etapa.doBloco(k.puxarAte);
        return e.ordinal() <= (ate == null ? AmanhecerServico.Etapa.AMANHECER : ate).ordinal();
    }

    static void varrer(MinecraftServer s, AmanhecerDados d, AmV4Dados v,
                       AmanhecerServico.Etapa e, List<ServerPlayer> part,
                       long agora, AmV4Config.Convocacao k) {
        // Builds the current participant set; departures are computed against the previous scan
        // before NO_MAPA is replaced.
        Set<UUID> agoraNo = new HashSet<>();
        for (ServerPlayer p : part) {
            agoraNo.add(p.m_20148_());
        }
        // Marca a saída de quem estava na varredura anterior e sumiu.
        for (UUID u : NO_MAPA) {
            if (!agoraNo.contains(u)) {
                SAIU.put(u, agora);
            }
        }
        NO_MAPA.clear();
        NO_MAPA.addAll(agoraNo);

        // Departures are recorded even when pulling is off, so the grace period holds when entry
        // reopens.
        if (!k.puxarTodos || !entradaAberta(d, v, e, agora, k)) {
            return;
        }
        // Destino: na CONVOCAÇÃO, a praça; depois, o lugar atual do evento.
        AmanhecerCalc.Lugar l = e == AmanhecerServico.Etapa.CONVOCACAO
                ? AmanhecerCalc.Lugar.PRACA : AmV4Ponte.lugarAgora(s, agora);
        // No current place means nowhere to send anyone.
        if (l == AmanhecerCalc.Lugar.NENHUM) {
            return;
        }
        // At most 16 short convocations per scan; the rest are picked up on later scans.
        int feitos = 0;
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            if (feitos >= 16) {
                break; // cota por varredura
            }
            UUID u = p.m_20148_();
            if (agoraNo.contains(u)) {
                continue;
            }
            if (p.m_5833_() && AmV4Ponte.ignorarEspectadores()) {
                continue;
            }
            Conv c = CONV.get(u);
            if (c != null && !(c.desistiu || c.chegou)) {
                continue;
            }
            // Players with a pending scheduler request are left alone so they are not queued
            // twice.
            if (AmV4Ponte.pedido(u) != null) {
                continue;
            }
            if (!elegivel(p, k)) {
                continue;
            }
            // Been there before means an earlier arrival or a recorded departure; both count as
            // displaced.
            boolean jaEsteve = (c != null && c.chegou) || SAIU.containsKey(u);
            // The entry window starts at the general pull's birth or, before it, at this
            // instance's first step.
            long desde = v.puxouGeral ? v.geralNasce : inicioInstancia;
            Long logou = LOGOU.get(u);
            // A new entrant is someone who gave up earlier or logged in during the window; anyone
            // else who never reached the map is left out.
            boolean entrada = (c != null && c.desistiu)
                    || (logou != null && logou >= desde);
            if (!jaEsteve && !entrada) {
                continue; // logou antes da janela e nunca esteve no mapa
            }
            if (jaEsteve) {
                if (!k.puxarDeslocados) {
                    continue;
                }
                Long saiu = SAIU.get(u);
                // A displaced player waits deslocadoCarenciaSegundos after leaving before being
                // pulled back.
                if (saiu != null && agora - saiu < ms(k.deslocadoCarenciaSegundos)) {
                    continue;
                }
                AmV4Dados.Pessoal x = v.de(u);
                // Each player may be pulled back as displaced at most deslocadoMaximo times; the
                // count is saved data, so it survives restarts.
                if (x.deslocados >= k.deslocadoMaximo) {
                    continue;
                }
                x.deslocados++;
                v.m_77762_();
                deslocados++;
            }
            // Only successful scheduling counts toward the per-scan quota.
            if (agendarCurta(s, d, v, p, l, agora, jaEsteve ? "deslocado" : "entrada", -1)) {
                feitos++;
            }
        }
    }

    /**
     * Any failure from the instance service counts as not instanced.
     */
    static boolean instanciado(ServerPlayer p) {
        try {
            return ChampionsInstanceService.isInstanced(p);
        } catch (RuntimeException | LinkageError e) {
            return false; // sem o serviço, ninguém conta como instanciado
        }
    }

    static boolean elegivel(ServerPlayer p, AmV4Config.Convocacao k) {
        // Rejects null players and those whose checks fail, and players in the hall.
        if (p == null || !p.m_6084_() || p.m_9232_()) {
            return false;
        }
        if (AmV4Ponte.noSalao(p.m_20148_())) {
            return false;
        }
        // A character is required only when stats are readable and say none was created;
        // unreadable stats let the player through.
        try {
            StatsData st = EvJuntar.dados(p);
            if (st != null && !st.getStatus().isHasCreatedCharacter()) {
                return false;
            }
        } catch (RuntimeException | LinkageError ignore) {
            // sem stats não dá pra provar a ficha; segue
        }
        if (!k.puxarDeInstancias && instanciado(p)) {
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------------
    // Convocação curta
    // ---------------------------------------------------------------------

    public static boolean agendarCurta(MinecraftServer s, AmanhecerDados d, AmV4Dados v,
                                       ServerPlayer p, AmanhecerCalc.Lugar l, long agora,
                                       String motivo, int vaga) {
        AmV4Config.Convocacao k = cfg();
        // The ramp starts curtaAntecedencia seconds after now.
        long e = agora + ms(k.curtaAntecedencia);
        return curta(d, p, l, e, motivo, vaga);
    }

    /** Agenda UMA curta (compartilhada por varredura e colocar). */
    static boolean curta(AmanhecerDados d, ServerPlayer p, AmanhecerCalc.Lugar l,
                                 long e, String motivo, int vaga) {
        AmV4Config.Convocacao k = cfg();
        // Short ramps use the curta offsets; ep[3] is the teleport epoch passed to the scheduler.
        long[] ep = AmV4Calc.epocas(e, k.curta.abre, k.curta.tunel, k.curta.teleporte, k.curta.sai);
        // The key carries the reason and a sequence number, for example atrasada:v4:entrada:7, so
        // each short call has its own window.
        String janela = "atrasada:v4:" + motivo + ":" + (seq++);
        int ordem = d.fichaComOrdem(p.m_20148_()).ordem;
        // A negative seat falls back to the sheet order as the slot index.
        if (!AmV4Ponte.agendar(p.m_20148_(), l, ep[3], ordem, janela,
                vaga >= 0 ? vaga : ordem)) {
            return false;
        }
        // Stored only after the scheduler accepts, so a refused request leaves any earlier entry
        // in place.
        Conv c = new Conv(p.m_20148_(), "curta", janela, l, ep, 0, -1, 1, null);
        CONV.put(c.id, c);
        enviarConv(p, c, 1);
        curtas++;
        AmV4Servidor.obs("curta", c.id, motivo, l, c.tele);
        return true;
    }

    /**
     * Coloca o jogador no lugar com uma curta de época recuada em colocarFaseSegundos.
     * Quem já tem convocação viva é aceito sem nova curta.
     */
    public static boolean colocar(MinecraftServer s, ServerPlayer p,
                                  AmanhecerCalc.Lugar l, long agora, String motivo,
                                  int ordem) {
        try {
            // Any failure, or the feature being off, returns false, so callers never see an
            // exception.
            if (!AmV4Servidor.peca("convocacao") || s == null || p == null) {
                return false;
            }
            Conv c = CONV.get(p.m_20148_());
            // A live convocation already covers the player, so success is reported without a new
            // one.
            if (c != null && !(c.chegou || c.desistiu)) {
                return true; // já coberto por convocação viva
            }
            AmanhecerDados d = AmanhecerDados.de(s);
            AmV4Config.Convocacao k = cfg();
            // The start is moved colocarFaseSegundos into the past, so the whole ramp comes that
            // much earlier and the player lands sooner; the ordem argument is used as the seat
            // slot.
            return curta(d, p, l, agora - ms(k.colocarFaseSegundos), motivo, ordem);
        } catch (RuntimeException | LinkageError f) {
            return false;
        }
    }

    /** /ir: agenda a ida do jogador; "" se aceito, null se não deu. */
    public static String ir(ServerPlayer p, AmanhecerCalc.Lugar l, long agora, int ordem) {
        try {
            // null means refused; the empty string means accepted, including when a live
            // convocation already exists.
            if (!AmV4Servidor.peca("convocacao") || p == null || p.f_8924_ == null) {
                return null;
            }
            // Já convocado e vivo: aceita e só avisa a espera.
            Conv c = CONV.get(p.m_20148_());
            if (c != null && !(c.chegou || c.desistiu)) {
                // Whole seconds left, truncated: 2500 ms shows 2 and a teleport already due shows
                // nothing.
                long espera = Math.max(0L, c.tele - agora) / 1000L;
                if (espera > 0L) {
                    p.m_5661_(Component.m_237110_("colheita.amanhecer.ir.fila",
                            new Object[]{ Long.toString(espera) }), true);
                }
                return "";
            }
            MinecraftServer s = p.f_8924_;
            AmV4Dados v = AmV4Dados.de(s);
            AmV4Config.Convocacao k = cfg();
            // Antes da puxada geral usa as épocas gerais; depois, as curtas.
            boolean antes = AmanhecerServico.etapa() == AmanhecerServico.Etapa.CONVOCACAO
                    && !v.puxouGeral;
            // Before the general pull, /ir follows the general ramp and is labelled ir; afterwards
            // it uses the short ramp and is labelled curta.
            AmV4Config.Epocas x = antes ? k.geral : k.curta;
            long[] ep = AmV4Calc.epocas(agora + ms(k.curtaAntecedencia),
                    x.abre, x.tunel, x.teleporte, x.sai);
            // Espaça os teleportes do /ir por irPorSegundo e desloca a rampa inteira.
            long tele = Math.max(ep[3], proximoIr);
            // Spacing per /ir is 1000 / irPorSegundo ms, with a floor of 0.2 per second: 4 per
            // second gives 250 ms and 0 gives 5000 ms.
            proximoIr = tele + Math.round(1000.0 / Math.max(0.2, AmanhecerConfig.get().irPorSegundo));
            // The whole ramp moves with the teleport: planned 20000 with proximoIr 21000 shifts
            // every epoch by 1000, and the next /ir may not teleport before 21250.
            long desloca = tele - ep[3];
            if (desloca > 0L) {
                for (int i = 0; i < ep.length; i++) {
                    ep[i] += desloca;
                }
            }
            // The key includes the player id and sequence, so repeated /ir calls never share a
            // window.
            String janela = "ir:v4:" + p.m_20148_() + ":" + (seq++);
            if (!AmV4Ponte.agendar(p.m_20148_(), l, ep[3], ordem, janela, ordem)) {
                return null;
            }
            Conv n = new Conv(p.m_20148_(), antes ? "ir" : "curta", janela, l, ep, 0, -1, 1, null);
            CONV.put(n.id, n);
            enviarConv(p, n, 1);
            irs++;
            long espera = Math.max(0L, ep[3] - agora) / 1000L;
            if (espera > 2L) {
                p.m_5661_(Component.m_237110_("colheita.amanhecer.ir.fila",
                        new Object[]{ Long.toString(espera) }), true);
            }
            return "";
        } catch (RuntimeException | LinkageError f) {
            return null; // /ir nunca derruba
        }
    }

    /** Assento reservado na convocação, se a janela e o destino batem. */
    public static double[] assento(UUID id, AmanhecerCalc.Lugar l, String janela) {
        Conv c = CONV.get(id);
        // A seat is returned only to the scheduler call of the same window and destination; a copy
        // is returned so the stored seat cannot be changed.
        if (c == null || c.assento == null || janela == null || !c.janela.equals(janela)
                || c.destino != l) {
            return null;
        }
        return c.assento.clone();
    }

    /** Marca a chegada do convocado e enfileira a chuva. */
    public static void movido(ServerPlayer p, AmanhecerCalc.Lugar l, String janela,
                              double[] q, long agora) {
        try {
            Conv c = p == null ? null : CONV.get(p.m_20148_());
            // Calls from any other window, such as an older finished one, are ignored.
            if (c == null || janela == null || !c.janela.equals(janela)) {
                return;
            }
            c.chegou = true;
            c.chegouMs = agora;
            chegadas++;
            // Lateness is measured from the planned teleport; an early arrival gives a negative
            // value that never replaces a larger one.
            piorAtrasoMs = Math.max(piorAtrasoMs, agora - c.tele);
            // Arrival entries need at least three coordinates; each holds entity id, rounded x, y,
            // z, end time and type.
            if (cfg().chuva && q != null && q.length >= 3) {
                JsonArray a = new JsonArray();
                a.add(p.m_19879_());
                a.add(r2(q[0]));
                a.add(r2(q[1]));
                a.add(r2(q[2]));
                // The end is at least 200 ms ahead, so a late arrival still shows briefly.
                a.add(Math.max(c.sai, agora + 200L));
                a.add(c.tipo);
                CHUVA.add(a);
            }
            AmV4Servidor.obs("chegou", c.id, c.tipo, agora, c.tele);
        } catch (RuntimeException | LinkageError ignore) {
            // ignorado
        }
    }

    /** Se o jogador está dentro da janela da própria convocação. */
    public static boolean puxando(UUID u) {
        Conv c = CONV.get(u);
        // Gave-up entries and a disabled server report no pull.
        if (c == null || c.desistiu || !AmV4Servidor.ligado()) {
            return false;
        }
        long agora = AmanhecerServico.agora();
        // Before arrival the window ends 10 s after the teleport; after arrival it lasts until the
        // leave epoch, but at least 2 s past arrival, with 1 s of slack on each side.
        long fim = c.chegou ? Math.max(c.sai, c.chegouMs + 2000L) : c.tele + 10000L;
        return agora >= c.abre - 1000L && agora <= fim + 1000L;
    }

    // ---------------------------------------------------------------------
    // Teto por tique da fila durante a onda geral.
    // ---------------------------------------------------------------------

    public static int capFila(int padrao) {
        try {
            // geralFim is zero when no general pull is active, since cancelar and limpar reset it.
            if (geralFim <= 0L || !AmV4Servidor.ligado()) {
                return padrao; // sem onda, sem teto
            }
            long agora = AmanhecerServico.agora();
            // The cap holds from 1 s before opening until 5 s after the pull ends; with geralAbre
            // 60000 and geralFim 80000, that is 59000 to 85000.
            if (agora < geralAbre - 1000L || agora > geralFim + 5000L) {
                return padrao;
            }
            // The configured cap can only lower the caller's default, never raise it.
            return Math.min(padrao, cfg().porTique);
        } catch (RuntimeException | LinkageError ignore) {
            return padrao; // o cap NUNCA derruba o tique do evento
        }
    }

    // ---------------------------------------------------------------------
    // Limpeza
    // ---------------------------------------------------------------------

    /**
     * Cancela a fila de quem ainda não chegou; quem já chegou entra na devolução à âncora.
     */
    public static void cancelar(MinecraftServer s) {
        try {
            // Arrived players are queued for return to their anchor; everyone else has their
            // scheduler request cancelled.
            for (Conv c : CONV.values()) {
                if (c.chegou) {
                    DEVOLVER.add(c.id);
                } else {
                    AmV4Ponte.cancelarFila(c.id, c.janela);
                }
            }
            // Clearing the open and end times turns off capFila at once.
            CONV.clear();
            geralFim = 0L;
            geralAbre = 0L;
        } catch (RuntimeException | LinkageError ignore) {
            // limpeza nunca derruba o tique
        }
    }

    // ---------------------------------------------------------------------
    // Devolução à âncora, até 8 jogadores online por passo.
    // ---------------------------------------------------------------------

    static void devolver(MinecraftServer s) {
        int n = 0;
        // The quota counts only online players; offline ids are taken off the list without
        // counting and are not queued again.
        while (!DEVOLVER.isEmpty() && n < 8) { // cota por passo
            UUID u = DEVOLVER.remove(0);
            ServerPlayer p = s.m_6846_().m_11259_(u);
            if (p == null) {
                continue;
            }
            n++;
            CompoundTag a = p.getPersistentData().m_128469_(NBT).m_128469_("Ancora");
            // Without an anchor, or for a player who is no longer participating, nothing happens
            // and the stored anchor stays.
            if (a.m_128456_() || !AmanhecerLugares.participa(p)) {
                continue;
            }
            // An unknown or unparsable dimension falls back to the server level given by
            // m_129783_.
            ResourceLocation rl = ResourceLocation.m_135820_(a.m_128461_("Dim"));
            ServerLevel lv = rl == null ? null
                    : s.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl));
            if (lv == null) {
                lv = s.m_129783_();
            }
            try {
                EvJuntar.teleportar(p, lv, a.m_128459_("X"), a.m_128459_("Y"), a.m_128459_("Z"),
                        a.m_128457_("Yaw"), a.m_128457_("Pitch"));
                devolvidos++;
            } catch (RuntimeException | LinkageError f) {
                AmV4Servidor.LOG.warn("[Amanhecer/v4] could not send {} back: {}",
                        p.m_36316_().getName(), f.toString());
            }
            // The anchor is removed after the attempt even if the teleport failed, so a player is
            // sent back at most once per anchor.
            p.getPersistentData().m_128469_(NBT).m_128473_("Ancora");
        }
    }

    // ---------------------------------------------------------------------
    // Âncora
    // ---------------------------------------------------------------------

    static void gravarAncora(ServerPlayer p, long t0) {
        // Writes dimension, position and facing under NBT/Ancora, the keys devolver reads; Show
        // records the T0 of this event.
        CompoundTag pd = p.getPersistentData();
        CompoundTag r = pd.m_128469_(NBT);
        CompoundTag a = new CompoundTag();
        a.m_128356_("Show", t0);
        a.m_128359_("Dim", p.m_9236_().m_46472_().m_135782_().toString());
        Vec3 v = p.m_20182_();
        a.m_128347_("X", v.f_82479_);
        a.m_128347_("Y", v.f_82480_);
        a.m_128347_("Z", v.f_82481_);
        a.m_128350_("Yaw", p.m_146908_());
        a.m_128350_("Pitch", p.m_146909_());
        r.m_128365_("Ancora", a);
        // The outer compound is put back so the write lands even if m_128469_ gave a detached one.
        pd.m_128365_(NBT, r);
    }

    // ---------------------------------------------------------------------
    // Prontidão reportada pelo cliente
    // ---------------------------------------------------------------------

    public static void pronto(ServerPlayer p, String bloco, long carimbo, long agora) {
        Conv c = CONV.get(p.m_20148_());
        // Reports from players without a convocation are dropped, as are stamps more than 250 ms
        // ahead of server time.
        if (c == null || carimbo > agora + 250L) {
            return; // carimbo no futuro além da folga é ignorado
        }
        if ("tunel".equals(bloco)) {
            c.tunelMs = carimbo;
        } else if ("praca".equals(bloco)) {
            c.pracaMs = carimbo;
            prontos++;
            // A hold sample needs an earlier tunnel stamp; samples stop at 4096 to bound memory,
            // and negative gaps count as zero.
            if (c.tunelMs > 0L && SEGUROU_TUNEL.size() < 4096) {
                SEGUROU_TUNEL.add(Math.max(0L, carimbo - c.tunelMs));
            }
        }
    }

    // ---------------------------------------------------------------------
    // Envio
    // ---------------------------------------------------------------------

    static double r2(double v) {
        // Two decimals: 3.14159 gives 3.14.
        return Math.round(v * 100.0) / 100.0;
    }

    static void enviarConv(ServerPlayer p, Conv c, int ondas) {
        // Sends the whole ramp with absolute epochs so the client can time the stages itself;
        // ondas is the wave count of the pull.
        JsonObject o = new JsonObject();
        o.addProperty("k", "conv");
        o.addProperty("tipo", c.tipo);
        // Only short convocations get the extra curta flag; ir entries do not.
        if ("curta".equals(c.tipo)) {
            o.addProperty("curta", true); // compat
        }
        o.addProperty("e", c.nasce); // compat
        o.addProperty("nasce", c.nasce);
        o.addProperty("abre", c.abre);
        o.addProperty("tunel", c.tunel);
        o.addProperty("tele", c.tele);
        o.addProperty("sai", c.sai);
        o.addProperty("onda", c.onda);
        o.addProperty("ondas", ondas);
        o.addProperty("vaga", c.vaga);
        o.addProperty("n", c.n);
        o.addProperty("destino", c.destino.id());
        if (c.assento != null) {
            JsonArray a = new JsonArray();
            // At most the first five seat values are sent.
            for (int i = 0; i < Math.min(5, c.assento.length); i++) {
                a.add(r2(c.assento[i]));
            }
            o.add("assento", a);
        }
        AmV4Servidor.enviarA(p, o);
    }

    /** Um pacote de chuva por passo, com todas as chegadas pendentes. */
    static void flushChuva(List<ServerPlayer> part) {
        // No packet when nothing arrived this step.
        if (CHUVA.isEmpty()) {
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("k", "chuva");
        JsonArray l = new JsonArray();
        for (JsonArray a : CHUVA) {
            l.add(a);
        }
        o.add("l", l);
        // Cleared before sending, so a failure in sending does not repeat the same arrivals next
        // step.
        CHUVA.clear();
        AmV4Servidor.enviar(part, o);
        chuvas++;
    }

    // ---------------------------------------------------------------------
    // Estado da puxada geral para o cliente.
    // ---------------------------------------------------------------------

    static JsonObject estado(AmV4Dados v, AmanhecerDados d) {
        // Only for the scheduled, call and opening stages; otherwise null.
        if (!AmV4Servidor.peca("convocacao") || d.t0Ms <= 0L) {
            return null;
        }
        AmanhecerServico.Etapa e = AmanhecerServico.etapa();
        if (e != AmanhecerServico.Etapa.AGENDADO && e != AmanhecerServico.Etapa.CONVOCACAO
                && e != AmanhecerServico.Etapa.ABERTURA) {
            return null;
        }
        AmV4Config.Convocacao k = cfg();
        JsonObject o = new JsonObject();
        o.addProperty("todos", k.puxarTodos);
        // Before the pull, the expected times come from the config and T0; afterwards, the saved
        // real values.
        o.addProperty("nasce", v.puxouGeral ? v.geralNasce : d.t0Ms - ms(k.puxarSegundos));
        o.addProperty("abre", v.puxouGeral ? v.geralAbre
                : d.t0Ms - ms(k.puxarSegundos) + ms(k.geral.abre));
        o.addProperty("passo", v.puxouGeral ? v.geralPasso : k.ondaIntervaloMs);
        o.addProperty("tamanho", k.ondaTamanho);
        o.addProperty("n", v.geralN);
        o.addProperty("fim", v.geralFim);
        return o;
    }

    // ---------------------------------------------------------------------
    // Ciclo de vida e status
    // ---------------------------------------------------------------------

    static void limpar() {
        // Full reset, including the return queue and counters.
        limpar(true);
    }

    /**
     * With tudo false, live state is dropped but the return queue, counters and hold samples stay.
     */
    static void limpar(boolean tudo) {
        CONV.clear();
        NO_MAPA.clear();
        SAIU.clear();
        CHUVA.clear();
        inicioInstancia = 0L;
        precargaT0 = 0L;
        precargaProx = 0;
        PRECARGA.clear();
        precargaDim = "";
        ultimaVarredura = 0L;
        proximoIr = 0L;
        geralFim = 0L;
        geralAbre = 0L;
        if (tudo) {
            DEVOLVER.clear();
            puxados = curtas = irs = chegadas = desistencias = devolvidos = 0L;
            deslocados = encerrados = prontos = chuvas = 0L;
            piorAtrasoMs = 0L;
            SEGUROU_TUNEL.clear();
            // LOGOU não é limpo aqui.
        }
    }

    /**
     * One-line status for operators: either the pull summary or the pending plan, then counters
     * and preload progress.
     */
    static String status(AmV4Dados v) {
        StringBuilder b = new StringBuilder("call: ");
        if (v != null && v.puxouGeral) {
            b.append(String.format(Locale.ROOT,
                    "general %d in waves of %d every %d ms (first opening %s) | ",
                    v.geralN, cfg().ondaTamanho, v.geralPasso,
                    AmanhecerServico.quando(v.geralAbre)));
        } else {
            b.append(cfg().puxarTodos
                    ? "general pull at T-" + Math.round(cfg().puxarSegundos) + " s | "
                    : "only who answers | ");
        }
        b.append(String.format(Locale.ROOT,
                "pulled %d, arrived %d, short %d, /ir %d, gave up %d, " +
                "ended-the-rest %d, displaced %d, sent back %d | worst late %d ms | preload %d/%d | rain packets %d",
                puxados, chegadas, curtas, irs, desistencias, encerrados,
                deslocados, devolvidos, piorAtrasoMs, precargaProx, PRECARGA.size(), chuvas));
        // Percentiles from a sorted copy: with 10 samples, p50 is index 5 and p95 is index 9, and
        // with 1 sample both are index 0.
        if (!SEGUROU_TUNEL.isEmpty()) {
            List<Long> l = new ArrayList<>(SEGUROU_TUNEL);
            Collections.sort(l);
            b.append(String.format(Locale.ROOT,
                    " | tunnel hold p50/p95 %d/%d ms of %d",
                    l.get(l.size() / 2), l.get(Math.min(l.size() - 1,
                            (int) Math.floor(l.size() * 0.95))), l.size()));
        }
        return b.toString();
    }
}
