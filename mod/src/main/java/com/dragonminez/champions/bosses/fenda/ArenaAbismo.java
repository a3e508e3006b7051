/*
 * Runs the server side of the abyss arena scenery. It keeps one `Arena` per boss event, turning
 * piece requests into journaled block changes on an `ArenaMotor` and into `BossCenarioVisao`
 * packets (message 6) for players in the room. `peca` and `ambiente` create the arena lazily
 * through `arena`, which loads the piece configs and first restores any arena of a different
 * event. `passo` then drains the motor's queue each tick at a paced rate. `restaurar` and
 * `terminarAgora` undo the placed blocks, `restaurarPendentes` replays a journal left on disk, and
 * `sincronizar` brings a late joiner up to date from the recorded states.
 */
package com.dragonminez.champions.bosses.fenda;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCenarioVisao;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.servidor.EventoBoss;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

public final class ArenaAbismo {

    /**
     * The single live arena, or null when there is none; every static entry point reads or
     * replaces it.
     */
    private static Arena atual;

    private ArenaAbismo() {}

    /**
     * Pieces with blocks go through the motor and are broadcast to the whole room as frente -1.
     * Pieces without blocks are visual only: they are recorded per frente in `visuais` and sent
     * only when their state changes.
     */
    public static void peca(EventoBoss ev, int frente, String pecaId, int estado) {
        if (!BossesChave.ligada() || ev == null || pecaId == null || pecaId.isBlank()) return;
        MinecraftServer s = SalaServico.servidor();
        Arena a = arena(ev, s);
        if (a == null) return;
        // Estado sem bloco escrito é só visual: não entra no diário.
        ArenaPecas.Peca p = a.pecas.peca(pecaId);
        int estadoFinal = estado;
        if (p != null && p.temBlocos()) {
            ServerLevel lv = SalaServico.nivel(s);
            if (lv == null) return;
            try {
                // Clamps to 0..maximo, for example 7 with maximo 3 becomes 3 and -2 becomes 0; the
                // motor itself still receives the unclamped `estado`.
                estadoFinal = Math.max(0, Math.min(estado, p.maximo()));
                // A false result means the request produced no work, so no packet is sent.
                if (!a.motor.pedir(p, estado, new MundoReal(lv))) return;
                // Ritmo mínimo para a peça terminar no tempo do estado
                int msPeca = p.estados().get(estadoFinal).ms();
                // Rate needed to finish the pending blocks within the state's duration: 12,000
                // pending over 1,500 ms gives 8,000 blocks/s. It never falls below `ritmoBase`,
                // and a 0 ms state keeps the larger of the current rate and the base rate.
                a.ritmo = msPeca > 0 ? Math.max(ritmoBase(), a.motor.pendentes() * 1000.0 / msPeca)
                        : Math.max(a.ritmo, ritmoBase());
                // Evento de blocos não tem frente: entra na lista geral da arena.
                frente = -1;
            } catch (IOException e) {
                // Diário não gravou: a peça que não se consegue desfazer não entra.
                SalaServico.LOG.error("[Bosses] peça {} recusada, diário não gravou: {}",
                        pecaId, e.toString());
                return;
            }
        } else {
            // Key is "frente:pecaId"; an unchanged state returns early, so repeated calls send
            // nothing.
            Integer antes = a.visuais.put(frente + ":" + pecaId, estado);
            if (antes != null && antes == estado) return;
        }
        BossCenarioVisao v = new BossCenarioVisao();
        v.eventoId = ev.id;
        v.peca = pecaId;
        v.frente = frente;
        v.estado = estadoFinal;
        v.inicioMs = System.currentTimeMillis();
        // `fx`, `ms` and `foco` are filled only when the piece is known and the state index is in
        // range; otherwise the packet goes without them.
        if (p != null && estadoFinal >= 0 && estadoFinal < p.estados().size()) {
            ArenaPecas.EstadoPeca ep = p.estados().get(estadoFinal);
            v.fx = ep.fx();
            v.ms = ep.ms();
            v.foco = ep.foco();
        }
        enviar(a, frente, v);
    }

    public static void ambiente(EventoBoss ev, int frente, String ambienteId, float intensidade) {
        ambiente(ev, frente, ambienteId, intensidade, (int) BossesConfig.inteiro("arena", "ambienteFadeMs", 1_500));
    }

    public static void ambiente(EventoBoss ev, int frente, String ambienteId, float intensidade, int fadeMs) {
        if (!BossesChave.ligada() || ev == null) return;
        Arena a = arena(ev, SalaServico.servidor());
        if (a == null) return;
        BossCenarioVisao v = new BossCenarioVisao();
        v.eventoId = ev.id;
        v.ambiente = ambienteId == null ? "" : ambienteId;
        v.frente = frente;
        // Intensity is clamped to 0..1, for example 1.4 becomes 1.
        v.intensidade = Math.max(0f, Math.min(1f, intensidade));
        v.inicioMs = System.currentTimeMillis();
        v.fadeMs = Math.max(0, fadeMs);
        // Dados do ambiente vão junto no pacote
        v.dados = a.pecas.ambiente(v.ambiente);
        // Keeps only the newest ambience per frente so that `sincronizar` can resend it.
        a.ambientes.put(frente, v);
        enviar(a, frente, v);
    }

    /**
     * Acts only on the current event's arena. It queues restoration of every changed block and
     * marks the arena closed, so `passo` drops it once the queue is empty. It clears the visual
     * and ambience records so late joiners receive nothing. The block writes themselves happen
     * later, in `passo`.
     */
    public static void restaurar(EventoBoss ev) {
        if (ev == null) return;
        Arena a = atual;
        if (a == null || !a.ev.id.equals(ev.id)) return;
        try {
            a.motor.restaurarTudo();
        } catch (IOException e) {
            SalaServico.LOG.error("[Bosses] restaurar: {}", e.toString());
        }
        a.fechada = true;
        a.visuais.clear();
        a.ambientes.clear();
    }

    public static int estado(EventoBoss ev, int frente, String pecaId) {
        Arena a = atual;
        // A missing arena or a different event reads as state 0.
        if (a == null || ev == null || !a.ev.id.equals(ev.id)) return 0;
        // Visual da frente tem prioridade sobre o estado dos blocos
        Integer v = a.visuais.get(frente + ":" + pecaId);
        return v != null ? v : a.motor.estado(pecaId);
    }

    public static boolean ocioso() {
        return atual == null || atual.motor.ocioso();
    }

    /**
     * Sends nonzero block-piece states as general (frente -1), then the visual states for the
     * general frente and the player's own frente, then the general and own ambience.
     */
    public static void sincronizar(ServerPlayer p, EventoBoss ev, int frente) {
        if (!BossesChave.ligada() || p == null || ev == null) return;
        Arena a = arena(ev, p.f_8924_);
        if (a == null) return;
        long agora = System.currentTimeMillis();
        // Entrou depois dos blocos terminarem: inicioMs recuado faz a animação
        // já chegar no ponto final, sem reproduzir uma abertura que passou
        for (Map.Entry<String, Integer> e : a.motor.estados().entrySet()) {
            if (e.getValue() == 0) continue;
            BossCenarioVisao v = new BossCenarioVisao();
            v.eventoId = ev.id;
            v.peca = e.getKey();
            v.estado = e.getValue();
            v.frente = -1;
            // Start time pushed 60 s into the past, so client animations shorter than that appear
            // already finished.
            v.inicioMs = agora - 60_000L;
            BossesRede.enviar(p, 6, BossesRede.json(v));
        }
        for (Map.Entry<String, Integer> e : a.visuais.entrySet()) {
            int i = e.getKey().indexOf(':');
            // Text before the first ':' is the frente and the rest is the piece id, so "-1:porta"
            // gives frente -1 and piece "porta".
            int f = Integer.parseInt(e.getKey().substring(0, i));
            if (f != -1 && f != frente) continue;
            BossCenarioVisao v = new BossCenarioVisao();
            v.eventoId = ev.id;
            v.peca = e.getKey().substring(i + 1);
            v.estado = e.getValue();
            v.frente = f;
            v.inicioMs = agora - 60_000L;
            BossesRede.enviar(p, 6, BossesRede.json(v));
        }
        // Clima: o geral e o da frente dele
        BossCenarioVisao geral = a.ambientes.get(-1);
        BossCenarioVisao proprio = a.ambientes.get(frente);
        if (geral != null) BossesRede.enviar(p, 6, BossesRede.json(geral));
        if (proprio != null) BossesRede.enviar(p, 6, BossesRede.json(proprio));
    }

    // Manda o cliente largar o cenário do evento dado
    static void limparCliente(ServerPlayer p, String eventoId) {
        BossCenarioVisao v = new BossCenarioVisao();
        v.eventoId = eventoId == null ? "" : eventoId;
        v.limpar = true;
        v.inicioMs = System.currentTimeMillis();
        BossesRede.enviar(p, 6, BossesRede.json(v));
    }

    private static void enviar(Arena a, int frente, BossCenarioVisao v) {
        String json = BossesRede.json(v);
        // Only the players `SalaServico` lists for this event and frente receive the packet.
        for (ServerPlayer p : SalaServico.naSala(a.ev, frente)) {
            BossesRede.enviar(p, 6, json);
        }
    }

    // Uma arena por vez: trocar de evento restaura primeiro o anterior
    private static Arena arena(EventoBoss ev, MinecraftServer s) {
        if (s == null) return null;
        if (atual != null && atual.ev.id.equals(ev.id)) return atual;
        // The previous event's blocks are restored synchronously before the new arena is built.
        if (atual != null) terminarAgora(s);
        ArenaPecas pecas = ArenaPecas.VAZIO;
        Path config = null;
        try {
            config = AbismoMapa.pasta().resolve("pecas");
        } catch (RuntimeException | LinkageError ignorado) {
            // sem pasta: carrega sem config
        }
        try {
            pecas = ArenaPecas.carregar("comum", config);
            // Peças da definição, depois as do boss
            if (ev.defId != null && !ev.defId.isBlank() && !ev.defId.equals(ev.bossId)) {
                pecas = ArenaPecas.fundir(pecas, ArenaPecas.carregar(ev.defId, config));
            }
            pecas = ArenaPecas.fundir(pecas, ArenaPecas.carregar(ev.bossId, config));
            // Desloca as peças para a âncora do mapa
            pecas = pecas.noMundo(AbismoMapa.ancoraOuPadrao());
        } catch (IOException | RuntimeException e) {
            pecas = ArenaPecas.VAZIO;
            SalaServico.LOG.error("[Bosses] peças do boss {} ilegíveis: a luta segue sem peças de bloco: {}",
                    ev.bossId, e.toString());
        }
        // The motor is given the world's journal path and the event id.
        atual = new Arena(ev, pecas, new ArenaMotor(diario(s), ev.id));
        return atual;
    }

    private static void terminarAgora(MinecraftServer s) {
        // `atual` is cleared first, so the old arena is dropped even when the level is missing and
        // nothing gets restored.
        Arena a = atual;
        atual = null;
        if (a == null) return;
        ServerLevel lv = SalaServico.nivel(s);
        if (lv == null) return;
        try {
            // Restaura o que faltar e esvazia a fila de uma vez
            if (!a.motor.restaurando()) a.motor.restaurarTudo();
            MundoReal m = new MundoReal(lv);
            while (!a.motor.ocioso()) a.motor.passo(m, 4096);
            a.motor.passo(m, 1);
        } catch (IOException e) {
            SalaServico.LOG.error("[Bosses] restaurar arena anterior: {}", e.toString());
        }
    }

    /**
     * Journal file kept in the world's save folder, so it survives a restart and
     * `restaurarPendentes` can find it.
     */
    static Path diario(MinecraftServer s) {
        return s.m_129843_(LevelResource.f_78182_)
                .resolve("dragonminez_bosses").resolve("abismo_diario.json");
    }

    // Serve por tick uma fatia da fila, proporcional ao tempo decorrido e ao ritmo
    static void passo(MinecraftServer s) {
        Arena a = atual;
        if (a == null) return;
        // Sem trabalho: a arena fechada é largada
        if (a.motor.ocioso() && !a.motor.restaurando()) {
            if (a.fechada) atual = null;
            return;
        }
        ServerLevel lv = SalaServico.nivel(s);
        if (lv == null) return;
        try {
            long agora = System.currentTimeMillis();
            // Primeiro tick conta como um tick comum
            double dt = a.ultimoPassoMs == 0 ? 0.05
                    : Math.min(1.0, (agora - a.ultimoPassoMs) / 1000.0);
            a.ultimoPassoMs = agora;
            // Example: a rate of 8,000 blocks/s over 0.05 s with 0.7 carried over gives 400.7, so
            // 400 blocks are written and 0.7 carries to the next tick; `maxPorTick` (default
            // 6,000) caps each tick.
            double quanto = Math.max(a.ritmo, ritmoBase()) * dt + a.sobra;
            int n = (int) Math.min(BossesConfig.inteiro("arena", "maxPorTick", 6_000), quanto);
            // Sobra limitada para não acumular sem teto
            a.sobra = Math.max(0, Math.min(quanto - n, 1000.0));
            // While the queue is empty but restoration is still running, at least one step is
            // requested so that restoration keeps advancing even when `n` is 0.
            a.motor.passo(new MundoReal(lv), Math.max(a.motor.ocioso() ? 1 : 0, n));
            // Pacing is reset when the queue empties, so the next burst starts from the base rate
            // with no leftover.
            if (a.motor.ocioso()) {
                a.ultimoPassoMs = 0;
                a.sobra = 0;
                a.ritmo = 0;
            }
        } catch (IOException | RuntimeException e) {
            SalaServico.LOG.error("[Bosses] passo da arena: {}", e.toString());
        }
    }

    // Piso do ritmo, em blocos por segundo
    private static double ritmoBase() {
        // Default 8,000 blocks/s, never below 1.
        return Math.max(1.0, BossesConfig.numero("arena", "blocosPorSeg", 8_000.0));
    }

    // Desfaz o que o diário deixou pendente
    static void restaurarPendentes(MinecraftServer s) {
        atual = null;
        Path d = diario(s);
        if (!Files.isRegularFile(d)) return;
        ServerLevel lv = SalaServico.nivel(s);
        if (lv == null) {
            SalaServico.LOG.error("[Bosses] há diário do Abismo mas a dimensão não existe: nada restaurado");
            return;
        }
        try {
            String ev = ArenaMotor.eventoDoDisco(d);
            int n = ArenaMotor.restaurarDoDisco(d, new MundoReal(lv));
            SalaServico.LOG.warn("[Bosses] arena restaurada depois do reinício: {} blocos do evento {}", n, ev);
        } catch (IOException | RuntimeException e) {
            SalaServico.LOG.error("[Bosses] restauração da arena falhou; o diário fica para a próxima subida: {}", e.toString());
        }
    }

    static void limpar() {
        atual = null;
    }

    private static final class Arena {
        final EventoBoss ev;
        final ArenaPecas pecas;
        final ArenaMotor motor;
        /**
         * "frente:pecaId" to the last visual state sent; insertion order decides the order in
         * which `sincronizar` resends them.
         */
        final Map<String, Integer> visuais = new LinkedHashMap<>();
        // Clima mais novo por frente (-1 = o geral do boss)
        final Map<Integer, BossCenarioVisao> ambientes = new LinkedHashMap<>();
        /**
         * Set by `restaurar`; once the motor is idle, `passo` clears `atual`.
         */
        boolean fechada;
        // Ritmo vigente em blocos por segundo
        double ritmo;
        /**
         * 0 means no previous step, so the next step uses the default tick length.
         */
        long ultimoPassoMs;
        /**
         * Fractional blocks not yet written, carried between ticks and kept within 0..1000.
         */
        double sobra;

        Arena(EventoBoss ev, ArenaPecas pecas, ArenaMotor motor) {
            this.ev = ev;
            this.pecas = pecas;
            this.motor = motor;
        }
    }

    /**
     * Lets `ArenaMotor` read and write blocks as state text on the level. Parsed states are cached
     * per instance by their text. `computeIfAbsent` stores nothing when `analisar` returns null,
     * so an invalid text is parsed and logged again on each `por`.
     */
    private static final class MundoReal implements ArenaMotor.Mundo {
        private final ServerLevel lv;
        private final Map<String, BlockState> cache = new HashMap<>();
        /**
         * One mutable position is reused for every read and write of this instance.
         */
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        MundoReal(ServerLevel lv) {
            this.lv = lv;
        }

        @Override
        public String ler(int x, int y, int z) {
            // Returns the block state at that position as text, the same form that `por` parses
            // back.
            return BlockStateParser.m_116769_(lv.m_8055_(pos.m_122178_(x, y, z)));
        }

        @Override
        public void por(int x, int y, int z, String estado) {
            BlockState b = cache.computeIfAbsent(estado, MundoReal::analisar);
            if (b == null) return;
            // Envia ao cliente sem atualizar formas vizinhas nem soltar itens
            lv.m_7731_(pos.m_122178_(x, y, z), b, 2 | 16 | 32);
        }

        private static BlockState analisar(String texto) {
            try {
                return BlockStateParser.m_245437_(
                        BuiltInRegistries.f_256975_.m_255303_(), texto, false).f_234748_();
            } catch (Exception e) {
                // Estado inválido: o bloco não é posto
                SalaServico.LOG.error("[Bosses] estado de bloco inválido: {}", texto);
                return null;
            }
        }
    }

}
