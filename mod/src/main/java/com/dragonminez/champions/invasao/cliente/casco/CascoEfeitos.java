/*
 * Draws the lasting world effects of an invasion hull on the client: cannon aim warnings, cannon
 * shots, valve breaks, the relic beam and the bombardment area. Server events come in through
 * listeners set up by registrar and are queued under a lock in ENTRADAS. On each render call
 * desenhar drains them through consumir into timed records (AVISOS, TIROS, QUEBRAS, bombas,
 * impactos), then draws the pieces and the bombardment. estado brings those records in line with
 * each snapshot of pieces. All strokes go through glow and nucleo, which switch to the Oculus
 * ribbons only while usarFitaOculus is set inside desenhar.
 */
package com.dragonminez.champions.invasao.cliente.casco;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.invasao.InvasaoTempoCena;
import com.dragonminez.champions.invasao.cliente.InvasaoCliente;
import com.dragonminez.champions.invasao.visual.CascoGeometria;
import com.dragonminez.client.render.util.IrisCompat;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Efeitos permanentes: aviso de tiro, projéteis, válvulas, relíquia e bombardeio */
final class CascoEfeitos implements MundoFxRender.Extra {

    /**
     * Ribbon drawer used instead of the brush while a shader pack is active; desenhar calls
     * comecar before drawing and terminar after it.
     */
    private static final CascoFitas FITAS_OCULUS = new CascoFitas();

    /**
     * Read by glow and nucleo; set at the start of desenhar and always cleared in its finally
     * block, so outside a frame it is false.
     */
    private static boolean usarFitaOculus;

    /**
     * The single instance registered with MundoFxRender; the class keeps all of its state in
     * static fields.
     */
    private static final CascoEfeitos EXTRA = new CascoEfeitos();

    /**
     * Colours converted by FxMat.hexL; only the first three entries are passed on as r, g, b.
     */
    private static final double[] CARMIM = FxMat.hexL(0xE8304A);
    private static final double[] CLARO = FxMat.hexL(0xFFC8BC);
    private static final double[] AVISO = FxMat.hexL(0xFFB547);
    private static final double[] CAPTURADO = FxMat.hexL(0x6FE3A1);
    private static final double[] CAPTURADO_CLARO = FxMat.hexL(0xE8FFF2);
    private static final double[] ESTILHACO = FxMat.hexL(0xFF6A5E);
    private static final double[] OURO = FxMat.hexL(0xFFD27A);
    private static final double[] OURO_CLARO = FxMat.hexL(0xFFF1C9);

    /**
     * A cannon warning with its start and end on the client clock, in milliseconds.
     */
    private record Previsto(CascoDados.Aviso aviso, long inicio, long ate) {}
    /**
     * A shot's target and the client time its event arrived.
     */
    private record Disparo(CascoDados.Ponto ate, long inicio) {}
    /**
     * A valve break point and when it happened; it lives 1100 ms.
     */
    private record Quebra(CascoDados.Ponto ponto, long inicio) {}
    /**
     * Up to three bombardment centres, their radius, and the start and end of the countdown on the
     * client clock.
     */
    private record Bombas(List<CascoDados.Ponto> pontos, double raio, long inicio, long ate) {}
    /** Evento de efeito recebido do servidor, guardado até o quadro ser conhecido. */
    private record Evento(String tipo, JsonObject dados, long quando) {}

    /**
     * Keyed by piece id; these collections are touched only from estado, consumir, the drawing
     * methods and limpar, without a lock.
     */
    private static final Map<String, Previsto> AVISOS = new HashMap<>();
    private static final Map<String, Disparo> TIROS = new HashMap<>();
    private static final ArrayDeque<Quebra> QUEBRAS = new ArrayDeque<>();

    /**
     * The only collection written by receber; every access to it happens inside synchronized
     * (ENTRADAS).
     */
    private static final ArrayDeque<Evento> ENTRADAS = new ArrayDeque<>();

    /**
     * bombas is the pending (warned) area and impactos the area that has fired; bombardeio_tiro
     * moves the drawing from the first to the second.
     */
    private static Bombas bombas;
    private static Bombas impactos;
    /**
     * The last state object examined, compared by identity so the state is read again only when a
     * new object arrives.
     */
    private static JsonObject vistoBombas;

    private CascoEfeitos() {}

    /**
     * Registers this class as a world effect and listens on "fx:valvula", "fx:canhao_mira",
     * "fx:canhao_tiro", "fx:bombardeio" and "fx:bombardeio_tiro", passing the captured type on to
     * receber.
     */
    static void registrar() {
        MundoFxRender.extra(EXTRA);
        for (String tipo : new String[] {"valvula", "canhao_mira", "canhao_tiro", "bombardeio", "bombardeio_tiro"}) {
            InvasaoCliente.ouvir("fx:" + tipo, j -> receber(tipo, j));
        }
    }

    /** Guarda o evento para o main thread, mantendo um limite e o tempo da chegada. */
    private static void receber(String tipo, JsonObject j) {
        // Events that arrive while no invasion is active are dropped and never queued.
        if (!InvasaoCliente.ativo()) return;
        synchronized (ENTRADAS) {
            // Caps the queue at 48 by dropping the oldest, so a burst of 50 events keeps the last
            // 48; the arrival stamp lets consumir drop stale events and start animations from
            // arrival time.
            if (ENTRADAS.size() >= 48) ENTRADAS.removeFirst();
            ENTRADAS.addLast(new Evento(tipo, j, CascoCliente.agora()));
        }
    }

    /**
     * Resets every record and the pending queue; the queue is cleared under its lock because
     * receber may be adding to it.
     */
    static void limpar() {
        AVISOS.clear();
        TIROS.clear();
        QUEBRAS.clear();
        impactos = null;
        bombas = null;
        vistoBombas = null;
        synchronized (ENTRADAS) {
            ENTRADAS.clear();
        }
    }

    /** Sincroniza os previstos e projéteis presentes com tempo servidor. */
    static void estado(CascoDados.Quadro q, long agora) {

        // Forgets warnings and shots for pieces that are not in this snapshot.
        AVISOS.keySet().retainAll(q.pecas().keySet());
        TIROS.keySet().retainAll(q.pecas().keySet());

        // For each cannon a warning in the snapshot reschedules it; without one, the warning is
        // dropped only if the cannon also has no mira, so a warning from a canhao_mira event stays
        // alive while a mira is reported.
        for (Map.Entry<String, CascoDados.Peca> entrada : q.pecas().entrySet()) {
            String id = entrada.getKey();
            CascoDados.Peca p = entrada.getValue();
            if (p.tipo() != CascoDados.Tipo.CANHAO) continue;
            CascoDados.Aviso a = p.aviso();
            if (a != null) agendar(id, a, agora);
            else if (p.mira() == null) AVISOS.remove(id);
        }
    }

    /** Armazena um aviso recebido, com o relógio compensado do servidor para o cliente. */
    private static void agendar(String id, CascoDados.Aviso a, long agora) {
        // Both times are capped at one day (86,400,000 ms) so the sums below cannot overflow.
        long r = Math.min(86_400_000L, a.restanteMs());
        long tot = Math.min(86_400_000L, a.totalMs());
        // Back-dates the start by the part already elapsed: total 3000, remaining 1000, agora
        // 10000 gives inicio 8000 and fim 11000.
        long inicio = agora - (tot - r);
        long fim = agora + r;
        Previsto anterior = AVISOS.get(id);
        // If the same target and shape come again with a start less than 500 ms away, the earlier
        // start and the earlier end are kept, so repeated snapshots neither jitter the fill nor
        // push out the countdown.
        if (anterior != null && anterior.aviso().ate().equals(a.ate())
                && anterior.aviso().circulo() == a.circulo()
                && Math.abs(anterior.inicio() - inicio) < 500L) {
            inicio = Math.min(inicio, anterior.inicio());
            fim = Math.min(fim, anterior.ate());
        }
        AVISOS.put(id, new Previsto(a, inicio, fim));
    }

    /** Processa os eventos recebidos desde o último quadro. */
    private static void consumir(CascoDados.Quadro q, long agora) {
        synchronized (ENTRADAS) {
            // Drains the whole queue while holding the lock, so receber waits until this frame's
            // events are taken.
            for (Evento e; (e = ENTRADAS.pollFirst()) != null; ) {
                // Events more than 6 s older than now are skipped.
                if (agora - e.quando() > 6_000L) continue;
                JsonObject j = e.dados();
                // Bombardment events need no piece; a firing event clears the pending area and
                // replaces it with the impact area.
                if (e.tipo().equals("bombardeio")) {
                    bombas = lerBombas(j, e.quando());
                    continue;
                }
                if (e.tipo().equals("bombardeio_tiro")) {
                    bombas = null;
                    impactos = lerBombas(j, e.quando());
                    continue;
                }

                // Every other event must name a piece present in the current snapshot; otherwise
                // it is discarded.
                String id = CascoDados.texto(j, "id");
                CascoDados.Peca p = q.pecas().get(id);
                if (p == null) continue;
                switch (e.tipo()) {
                    case "canhao_mira" -> {
                        CascoDados.Aviso a = CascoDados.aviso(j, true);
                        // Schedules from the event's arrival time rather than now, so the
                        // countdown is not shortened by the wait in the queue.
                        if (p.tipo() == CascoDados.Tipo.CANHAO && a != null) agendar(id, a, e.quando());
                    }
                    case "canhao_tiro" -> {
                        CascoDados.Ponto alvo = CascoDados.vetor(j, "ate");
                        if (p.tipo() == CascoDados.Tipo.CANHAO && alvo != null) {
                            // A shot ends that cannon's warning and starts its projectile visual.
                            AVISOS.remove(id);
                            TIROS.put(id, new Disparo(alvo, e.quando()));
                        }
                    }
                    case "valvula" -> {
                        // The valve index must be a whole number in [0, valvulas); the continue
                        // moves on to the next event.
                        double i = CascoDados.num(j, "i");
                        if (i < 0 || i >= p.tipo().valvulas || i != Math.rint(i)) continue;
                        CascoDados.Ponto pos = p.pos();
                        // The break point in the world comes from the hull geometry, using the
                        // piece position, its yaw and the valve index.
                        Vec3 v = CascoGeometria.valvula(
                                p.tipo().recurso.substring(4), (int) i, pos.x(), pos.y(), pos.z(), p.yaw());
                        // Holds at most 24 breaks, dropping the oldest.
                        if (QUEBRAS.size() >= 24) QUEBRAS.removeFirst();
                        QUEBRAS.addLast(new Quebra(new CascoDados.Ponto(v.f_82479_, v.f_82480_, v.f_82481_), e.quando()));
                    }
                    default -> { }
                }
            }
        }

        while (!QUEBRAS.isEmpty() && agora - QUEBRAS.peekFirst().inicio() >= 1100L) QUEBRAS.removeFirst();

        // Warnings are dropped once their end has passed; shots are kept 1600 ms although canhao
        // draws them only for the first 0.5 s, so idadeTiro and alvoTiro still report them after
        // that.
        AVISOS.values().removeIf(v -> v.ate() <= agora);
        TIROS.values().removeIf(v -> agora - v.inicio() >= 1600L);
    }

    /** Tempo restante do aviso de exibição. */
    static long restanteAviso(String id, long agora) {
        // Long.MAX_VALUE means no warning; otherwise the remaining time, never below 0.
        Previsto aviso = AVISOS.get(id);
        return aviso == null ? Long.MAX_VALUE : Math.max(0L, aviso.ate() - agora);
    }

    /** Idade do tiro visual da peça. */
    static long idadeTiro(String id, long agora) {
        // Long.MAX_VALUE means no shot recorded; otherwise the age, never below 0.
        Disparo d = TIROS.get(id);
        return d == null ? Long.MAX_VALUE : Math.max(0L, agora - d.inicio());
    }

    /**
     * Null when the piece has no recorded shot.
     */
    static CascoDados.Ponto alvoTiro(String id) {
        Disparo d = TIROS.get(id);
        return d == null ? null : d.ate();
    }

    @Override
    public boolean ativo(String dim) {
        // Active only during an invasion whose state has buildings or a relic.
        if (!InvasaoCliente.ativo()) return false;
        JsonObject e = InvasaoCliente.estado();
        return e.has("construcoes") || e.has("reliquia");
    }

    /**
     * Uses CascoCliente.agora rather than the passed time, so drawing shares one clock with the
     * event stamps and the scheduled warnings.
     */
    @Override
    public void desenhar(PincelFx p, String dim, long ignorado, float parcial) {
        if (!InvasaoCliente.ativo()) return;
        Minecraft mc = Minecraft.m_91087_();
        long agora = CascoCliente.agora();
        // With no snapshot or no level, nothing is drawn and the queued events wait for a later
        // frame.
        CascoDados.Quadro q = CascoCliente.atualizar(mc, agora);
        if (q == null || mc.f_91073_ == null) return;
        consumir(q, agora);

        // Checked on every frame, so turning a shader pack on or off takes effect right away.
        usarFitaOculus = IrisCompat.isShaderPackInUse();
        if (usarFitaOculus) FITAS_OCULUS.comecar(p);
        // The finally block makes sure terminar runs and the flag is cleared even if drawing
        // throws.
        try {
            desenharPecas(p, mc.f_91073_, q, agora, parcial);
            desenharBombardeio(p, mc.f_91073_, q, agora);
        } finally {
            if (usarFitaOculus) {
                usarFitaOculus = false;
                FITAS_OCULUS.terminar();
            }
        }
    }

    /** Lê os pontos (até três), o raio e o tempo de um bombardeio. */
    private static Bombas lerBombas(JsonObject j, long agora) {
        // Needs a "pontos" array and positive "r" and "ms"; the !(x > 0) form also rejects NaN.
        JsonElement campo = j.get("pontos");
        JsonArray ps = campo != null && campo.isJsonArray() ? campo.getAsJsonArray() : null;
        double raio = CascoDados.num(j, "r"), total = CascoDados.num(j, "ms");
        if (ps == null || !(raio > 0) || !(total > 0)) return null;
        // Remaining time defaults to the total; like agendar, the start is back-dated: ms 4000,
        // msRestante 1500, agora 20000 gives start 17500 and end 21500.
        double rem = j.has("msRestante") ? CascoDados.num(j, "msRestante") : total;
        List<CascoDados.Ponto> pontos = new ArrayList<>(3);
        for (int i = 0; i < Math.min(3, ps.size()); i++) {

            // Each array element is wrapped under "pos" so CascoDados.vetor can read it like a
            // named field; unreadable entries are skipped.
            JsonObject obj = new JsonObject();
            obj.add("pos", ps.get(i));
            CascoDados.Ponto p = CascoDados.vetor(obj, "pos");
            if (p != null) pontos.add(p);
        }
        // Null when no point could be read, which callers treat as no bombardment.
        return pontos.isEmpty() ? null : new Bombas(pontos, raio, agora - (long) (total - rem), agora + (long) rem);
    }

    /** Desenha a área de bombardeio e os impactos. */
    private static void desenharBombardeio(PincelFx p, ClientLevel nivel, CascoDados.Quadro q, long agora) {

        // Bombardment exists only in the COMANDANTE act; in any other act both areas are cleared.
        if (!InvasaoCliente.ato().equals("COMANDANTE")) {
            impactos = null; bombas = null; return;
        }

        JsonObject estado = InvasaoCliente.estado();
        // Identity check: the state is parsed again only when a new object has been received.
        if (estado != vistoBombas) {
            vistoBombas = estado;
            JsonElement atual = estado.get("bombardeio");
            // A state without a bombardment but with a golpe cancels the pending area.
            if (atual == null && estado.has("golpe")) {
                bombas = null;
            }
            if (atual != null && atual.isJsonObject()) {
                Bombas sincronizado = lerBombas(atual.getAsJsonObject(), agora);
                // The synced area is taken only when its points differ from both the pending and
                // the fired area, so a repeat of the same bombardment neither restarts its timer
                // nor brings back one that has already fired.
                if (sincronizado != null
                        && (bombas == null || !bombas.pontos().equals(sincronizado.pontos()))
                        && (impactos == null || !impactos.pontos().equals(sincronizado.pontos()))) {
                    bombas = sincronizado;
                }
            }
        }

        if (bombas != null && agora < bombas.ate()) {
            // Fill from 0 to 1 across the countdown; Math.max(1, ...) avoids dividing by zero when
            // start equals end.
            double lim = FxMat.sat((double) (agora - bombas.inicio()) / Math.max(1, bombas.ate() - bombas.inicio()));
            for (CascoDados.Ponto c : bombas.pontos()) {
                if (!perto(p, c, 160)) continue;
                // A fixed outer ring at full radius; an inner ring grows with the fill once it
                // passes 2%.
                circulo(p, nivel, c, bombas.raio(), 0.25, 1.30, 0.20 + 0.06 * lim, 0.42, 0.75 + 0.25 * lim);
                if (lim > 0.02)
                    circulo(p, nivel, c, bombas.raio() * lim, 0.30, 1.70, 0.12, 0.55, 0.55);
            }
        }

        if (impactos != null && q.zona() != null) {
            // Seconds since the countdown's end; impacts are drawn until 1.8 s past it, and
            // nothing happens without a zone.
            double t = (agora - impactos.ate()) / 1000.0;
            if (t >= 1.8) {
                impactos = null;
                return;
            }
            Vec3 base = new Vec3(q.zona().x(), q.zona().y(), q.zona().z());
            // The beam origin is the hatch of the ship's parked position, worked out from the
            // zone.
            Vec3 boca = InvasaoTempoCena.escotilha(InvasaoTempoCena.estacionada(base));
            for (CascoDados.Ponto c : impactos.pontos()) {
                if (!perto(p, c, 160)) continue;
                // Each impact has a beam for 0.3 s that fades with a 0.1 s decay, a ground ring
                // that grows from 2 to 10 blocks and fades over 0.5 s, and dust.
                if (t < 0.30) {
                    raio(p, new CascoDados.Ponto(boca.f_82479_, boca.f_82480_, boca.f_82481_), c,
                            1.8, Math.exp(-t / 0.10), 0, t, CARMIM, CLARO);
                }
                if (t < 0.5) {
                    double k = 1.0 - t / 0.5;
                    circulo(p, nivel, c, 2.0 + 8.0 * FxMat.eout(t / 0.5), 0.45, 1.3, 0.16, 0.42 * k, 0.85 * k);
                }
                poeira(p, c, t, 5.0, 12, 1.8, 0.5, 0.16, 0.08, 0.07);
            }
        }
    }

    /** Desenha o visual permanente de cada peça visível e carregada. */
    private static void desenharPecas(PincelFx p, ClientLevel nivel, CascoDados.Quadro q, long agora, float parcial) {

        // Pieces more than 320 blocks from the eye or in unloaded columns are skipped.
        for (Map.Entry<String, CascoDados.Peca> entrada : q.pecas().entrySet()) {
            String id = entrada.getKey();
            CascoDados.Peca peca = entrada.getValue();
            CascoDados.Ponto pos = peca.pos();
            if (!perto(p, pos, 320) || !CascoCliente.carregado(nivel, pos.x(), pos.z())) continue;
            // Piece age in seconds, from CascoCliente.idade, drives each piece's animation.
            double t = CascoCliente.idade(id, agora) / 1000.0;
            switch (peca.tipo()) {
                case FAROL -> farol(p, q.zona(), peca, t);
                case GERADOR -> gerador(p, nivel, peca, parcial, t);
                case CANHAO -> canhao(p, nivel, peca, AVISOS.get(id), TIROS.get(id), agora);
                default -> { }
            }
        }

        CascoDados.Peca rel = q.reliquia();
        // The relic beam is drawn in every phase but CAI, within 250 blocks.
        if (rel != null && rel.fase() != CascoDados.Fase.CAI && perto(p, rel.pos(), 250)) {
            CascoDados.Ponto base = rel.pos();
            // While carried, the beam follows the linked entity's interpolated position if that
            // entity is present and not removed; otherwise it stays at the relic position.
            if (rel.fase() == CascoDados.Fase.CARREGADA) {
                Entity dono = nivel.m_6815_(rel.liga());
                if (dono != null && !dono.m_213877_()) {
                    Vec3 v = dono.m_20318_(parcial);
                    base = new CascoDados.Ponto(v.f_82479_, v.f_82480_, v.f_82481_);
                }
            }
            boolean carrega = rel.fase() == CascoDados.Fase.CARREGADA;
            // A carried relic gets a taller, brighter beam (34 versus 22 blocks, alpha 0.95 versus
            // 0.7).
            raio(p, base, base.somar(0, carrega ? 34 : 22, 0), carrega ? 1.0 : 0.8, carrega ? 0.95 : 0.7, 0,
                    agora / 1000.0, OURO, OURO_CLARO);
        }

        // Breaks farther than 120 blocks away are not drawn but still expire on time in consumir.
        for (Quebra qv : QUEBRAS)
            if (perto(p, qv.ponto(), 120)) estilhacos(p, qv.ponto(), (agora - qv.inicio()) / 1000.0);
    }

    /** Farol em queda, erguendo, vínculo vermelho e fumaça dos destroços. */
    private static void farol(PincelFx p, CascoDados.Ponto zona, CascoDados.Peca a, double t) {

        // In QUEDA a streak falls from an offset point to the beacon over 2.3 s; the easing mixes
        // 75% ein with 25% linear, and the tail trails 0.16 behind the head.
        CascoDados.Ponto pos = a.pos();
        if (a.fase() == CascoDados.Fase.QUEDA) {
            CascoDados.Ponto de = pos.somar(80, 210, -120);
            double u = FxMat.sat(t / 2.3), e = FxMat.ein(u) * 0.75 + u * 0.25;
            CascoDados.Ponto cabeca = de.ate(pos, e),
                    cauda = de.ate(pos, Math.max(0, e - 0.16));
            raio(p, cauda, cabeca, 2.4, u > 0 ? 0.8 : 0, 0, t, CARMIM, CLARO);
        }

        if (a.fase() == CascoDados.Fase.ERGUENDO) {
            poeira(p, pos, t, 16.0, 26, 2.6, 0.36, 0.14, 0.09, 0.06);
            // Three flashes near 0.7, 1.1 and 1.5 s add up into the sprite alpha.
            double k = FxMat.soco(t, 0.7, 0.02, 0.12) + FxMat.soco(t, 1.1, 0.02, 0.12) + FxMat.soco(t, 1.5, 0.02, 0.12);
            if (k > 0.01) p.sprite(pos.x(), pos.y() + 12, pos.z(), 10, 10, 0,
                    CLARO[0], CLARO[1], CLARO[2], 0.22 * k);
        }

        // A link from the beacon top to a fixed offset from the zone; while rising it grows from
        // 1.5 s to 1.7 s, and when alive it is drawn in full.
        if (zona != null && (a.fase() == CascoDados.Fase.VIVO
                || (a.fase() == CascoDados.Fase.ERGUENDO && t >= 1.5))) {
            CascoDados.Ponto topo = pos.somar(0, 23.9, 0), fenda = zona.somar(34, 221, -84);
            double k = a.fase() == CascoDados.Fase.VIVO ? 1.0 : FxMat.ss(1.5, 1.7, t);
            raio(p, topo, topo.ate(fenda, k), 1.3, k, 0.4, t, CARMIM, CLARO);
        }

        if (a.fase() == CascoDados.Fase.TOMBA || a.fase() == CascoDados.Fase.DESTROCO) {
            // DESTROCO moves the smoke clock ahead by 3.2 s, so a wreck at age 0 draws the plume
            // as TOMBA would at 3.2 s.
            double tempo = a.fase() == CascoDados.Fase.DESTROCO ? t + 3.2 : t;
            // p.passo() thins the 14 puffs; each puff's height wraps every 22 blocks.
            for (int i = 0; i < 14; i += p.passo()) {
                double ang = i * 2.4, r = 2 + (i % 5);
                p.sopro(pos.x() + Math.cos(ang) * r, pos.y() + 7 + (tempo * (1.2 + i * 0.12)) % 22,
                        pos.z() + Math.sin(ang) * r, 3 + (i % 5), 0.05, 0.04, 0.04, 0.34, 0, 0, 0, i, i, 0.2, 1.0);
            }
        }
    }

    /** Gerador tombando ou ligado por raio a uma entidade. */
    private static void gerador(PincelFx p, ClientLevel nivel, CascoDados.Peca a, float parcial, double t) {
        // A falling generator only shows dust.
        if (a.fase() == CascoDados.Fase.TOMBA) {
            poeira(p, a.pos(), t, 7.0, 14, 2.0, 0.50, 0.19, 0.13, 0.09);
            return;
        }
        // A live generator with a linked entity draws a beam to 1.25 above that entity, unless its
        // front is "selo"; a missing or removed entity draws nothing.
        if (a.fase() == CascoDados.Fase.VIVO && a.liga() >= 0 && !"selo".equals(a.frente())) {
            Entity alvo = nivel.m_6815_(a.liga());
            if (alvo == null || alvo.m_213877_()) return;
            Vec3 pt = alvo.m_20318_(parcial);
            raio(p, a.pos().somar(0, 8.9, 0),
                    new CascoDados.Ponto(pt.f_82479_, pt.f_82480_ + 1.25, pt.f_82481_), 0.9, 0.9, 0.25, t, CARMIM, CLARO);
        }
    }

    /** Canhão com círculo/linha de previsão e projétil em voo. */
    private static void canhao(PincelFx p, ClientLevel nivel, CascoDados.Peca a,
                               Previsto pr, Disparo tiro, long agora) {

        // The warning is drawn only while it has not expired and the cannon is VIVO or CAPTURADO,
        // as a circle or a line depending on its shape.
        if (pr != null && pr.ate() > agora && (a.fase() == CascoDados.Fase.VIVO
                || a.fase() == CascoDados.Fase.CAPTURADO)) {
            CascoDados.Aviso av = pr.aviso();
            double lim = FxMat.sat((double) (agora - pr.inicio()) / Math.max(1, pr.ate() - pr.inicio()));
            if (av.circulo()) {
                circulo(p, nivel, av.ate(), av.raio(), 0.25, 1.30, 0.20 + 0.06 * lim, 0.42, 0.75 + 0.25 * lim);
                if (lim > 0.02)
                    circulo(p, nivel, av.ate(), av.raio() * lim, 0.30, 1.70, 0.12, 0.55, 0.55);
            } else linha(p, nivel, av, lim);
        }

        if (tiro == null) return;
        double t = (agora - tiro.inicio()) / 1000.0;
        // The projectile visual lasts 0.5 s, though the shot record lives longer.
        if (t >= 0.5) return;
        CascoDados.Ponto pos = a.pos(), alvo = tiro.ate();
        double dx = alvo.x() - pos.x(), dz = alvo.z() - pos.z(), l = Math.hypot(dx, dz);
        // A target horizontally on the cannon gives no direction for the muzzle, so nothing is
        // drawn.
        if (l < 1e-3) return;
        // The muzzle sits 11 blocks toward the target horizontally and 8.6 blocks up.
        CascoDados.Ponto boca = pos.somar(11.0 * dx / l, 8.6, 11.0 * dz / l);
        // A captured cannon fires a green beam; the vertical column at the target stays red.
        boolean verde = a.fase() == CascoDados.Fase.CAPTURADO;
        double k = Math.exp(-t / 0.15);
        raio(p, boca, alvo.somar(0, 0.6, 0), verde ? 2.0 : 2.4, k, 0, t,
                verde ? CAPTURADO : CARMIM, verde ? CAPTURADO_CLARO : CLARO);
        raio(p, alvo, alvo.somar(0, 13, 0), 1.5, k, 0, t, CARMIM, CLARO);
        poeira(p, alvo, t, 4.0, 8, 1.6, 0.55, 0.16, 0.08, 0.07);
    }

    /** Aviso circular na região solicitada. */
    private static void circulo(PincelFx p, ClientLevel nivel, CascoDados.Ponto c, double r,
                                double dy, double brilho, double nucleo, double alBrilho, double alNucleo) {
        // 64 segments divided by p.passo(), with n+1 points so the last one closes the loop; each
        // point is placed on the ground through piso plus dy.
        int n = 64 / p.passo();
        double[][] pts = new double[n + 1][];
        for (int i = 0; i <= n; i++) {
            double a = i * 2 * Math.PI / n, x = c.x() + Math.cos(a) * r, z = c.z() + Math.sin(a) * r;
            pts[i] = new double[] {x, piso(nivel, x, z, c.y()) + dy, z};
        }
        glow(p, pts, pts.length, i -> brilho, i -> alBrilho, AVISO[0], AVISO[1], AVISO[2], false);
        nucleo(p, pts, pts.length, i -> nucleo, i -> alNucleo, AVISO[0], AVISO[1], AVISO[2], false, true);
    }

    /** Aviso linear: duas paredes laterais e faixa central crescente. */
    private static void linha(PincelFx p, ClientLevel nivel, CascoDados.Aviso a, double lim) {
        CascoDados.Ponto de = a.de(), ate = a.ate();
        double dx = ate.x() - de.x(), dz = ate.z() - de.z(), l = Math.hypot(dx, dz);
        if (l < 1e-3) return;
        // Roughly one point per block of length, clamped to [8, 128], then thinned by p.passo().
        int n = Math.max(8, Math.min(128, (int) Math.round(l))) / p.passo();
        // Unit vector at right angles to the line in the horizontal plane; the two walls are
        // offset by plus and minus raio along it.
        double sx = -dz / l, sz = dx / l;
        for (int lado = -1; lado <= 1; lado += 2) {
            double o = a.raio() * lado;
            double[][] pts = linhaChao(nivel, de, ate, n, 1.0, sx * o, sz * o, 0.28);
            glow(p, pts, pts.length, i -> 0.9, i -> 0.4, AVISO[0], AVISO[1], AVISO[2], false);
            nucleo(p, pts, pts.length, i -> 0.14, i -> 0.9, AVISO[0], AVISO[1], AVISO[2], false, true);
        }
        // The centre band stretches from the start toward the target as the fill grows.
        if (lim > 0.02) {
            double[][] eixo = linhaChao(nivel, de, ate, n, lim, 0, 0, 0.3);
            glow(p, eixo, eixo.length, i -> a.raio() * 1.9, i -> 0.20, AVISO[0], AVISO[1], AVISO[2], false);
        }
    }

    /** Distribui pontos ao longo da linha, apoiados no terreno. */
    private static double[][] linhaChao(ClientLevel nivel, CascoDados.Ponto de, CascoDados.Ponto ate,
                                        int n, double parte, double dx, double dz, double dy) {
        // parte limits how far along the line the points go: 0.5 spreads the n+1 points over the
        // first half.
        double[][] pts = new double[n + 1][];
        for (int i = 0; i <= n; i++) {
            CascoDados.Ponto p = de.ate(ate, (double) i / n * parte);
            double x = p.x() + dx, z = p.z() + dz;
            pts[i] = new double[] {x, piso(nivel, x, z, p.y()) + dy, z};
        }
        return pts;
    }

    /** Encontra o piso compatível com o ponto pela coluna de blocos carregada. */
    private static double piso(ClientLevel nivel, double x, double z, double ref) {
        // Looks up the chunk without loading it; when it is absent the reference height is
        // returned unchanged.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);

        LevelChunk chunk = nivel.m_7726_().m_7587_(bx >> 4, bz >> 4, ChunkStatus.f_62326_, false);
        if (chunk == null) return ref;
        // First block above the heightmap top, ignoring leaves; used if it is within 6 of the
        // reference and has support.
        int topo = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx & 15, bz & 15) + 1;
        if (Math.abs(topo - ref) <= 6 && apoio(chunk, new BlockPos(bx, topo, bz))) return topo;
        // Otherwise scans from 2 above down to 4 below the reference and falls back to the
        // reference if nothing fits.
        int base = (int) Math.floor(ref);
        for (int y = base + 2; y >= base - 4; y--)
            if (apoio(chunk, new BlockPos(bx, y, bz))) return y;
        return ref;
    }

    private static boolean apoio(ChunkAccess chunk, BlockPos p) {
        // Support means the block below passes the state test and the position itself does not.
        return chunk.m_8055_(p.m_7495_()).m_280555_() && !chunk.m_8055_(p).m_280555_();
    }

    /** Fita entre dois pontos com ondulação. */
    private static void raio(PincelFx p, CascoDados.Ponto a, CascoDados.Ponto b, double w,
                             double al, double onda, double t, double[] cor, double[] clara) {
        // Beams with alpha of 0.003 or less are skipped.
        if (al <= 0.003) return;
        Vec3 d = new Vec3(b.x() - a.x(), b.y() - a.y(), b.z() - a.z()).m_82541_();
        // Side vector at right angles to the beam; X is used as the helper axis when the beam is
        // close to vertical, so the cross product does not collapse.
        Vec3 s = d.m_82537_(Math.abs(d.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        int n = 12 / p.passo();
        double[][] pts = new double[n + 1][];
        for (int i = 0; i <= n; i++) {
            double u = (double) i / n;
            CascoDados.Ponto v = a.ate(b, u);
            // The sway is zero at both ends because of sin(PI*u), and it travels along the beam as
            // t grows.
            double f = onda * Math.sin(u * 14 - t * 9) * Math.sin(Math.PI * u);
            pts[i] = new double[] {v.x() + s.f_82479_ * f, v.y() + s.f_82480_ * f, v.z() + s.f_82481_ * f};
        }
        glow(p, pts, pts.length, i -> w * 1.7, i -> 0.16 * al, cor[0], cor[1], cor[2], false);
        nucleo(p, pts, pts.length, i -> w * 0.22, i -> 0.88 * al, clara[0], clara[1], clara[2], false, true);
    }

    private static void poeira(PincelFx p, CascoDados.Ponto c, double age, double raio,
                               int n, double dur, double alfa, double r, double g, double b) {
        // Drawn only while 0 <= age <= dur; each puff takes fixed hash values from its index, so
        // the pattern is the same on every frame.
        if (age < 0 || age > dur) return;
        for (int i = 0; i < n; i += p.passo()) {
            double a = FxMat.hash1(i, 11) * 2 * Math.PI;
            // Each puff drifts outward from 0.3 to about 1.2 times the radius at a rate set by its
            // own hash.
            double d = raio * (0.3 + 0.9 * (1 - Math.exp(-age * (2 + 2 * FxMat.hash1(i, 12)))));
            p.sopro(c.x() + Math.cos(a) * d, c.y() + 0.4 + age * (0.5 + 1.4 * FxMat.hash1(i, 13)),
                    c.z() + Math.sin(a) * d, (2.2 + 3.2 * FxMat.hash1(i, 14)) * (1 + age * 0.7), r, g, b,
                    (1 - age / dur) * alfa, 0, 0, 0, i % 16, a, 0.15, 0.8);
        }
    }

    /** Fragmentos metálicos e flash curto. */
    private static void estilhacos(PincelFx p, CascoDados.Ponto c, double t) {
        // Alpha fades to zero over 1.1 s, the same life QUEBRAS keeps; tau is the distance covered
        // under a velocity that decays at rate 2.4, with gravity taken off as 3*t*t.
        double a = FxMat.sat(1 - t / 1.1), tau = (1 - Math.exp(-t * 2.4)) / 2.4;
        for (int i = 0; i < 34; i += p.passo()) {
            Vec3 d = new Vec3(FxMat.hash1(i, 7) - 0.5, 0.9 * FxMat.hash1(i, 8) - 0.15,
                    FxMat.hash1(i, 9) - 0.5).m_82541_();
            double v = 9.0 * (0.4 + FxMat.hash1(i, 10)), l = 0.2 + 0.5 * FxMat.hash1(i, 11);
            CascoDados.Ponto q = c.somar(d.f_82479_ * v * tau, d.f_82480_ * v * tau - 3 * t * t, d.f_82481_ * v * tau);
            double[][] pts = {{q.x() - d.f_82479_ * l, q.y() - d.f_82480_ * l, q.z() - d.f_82481_ * l},
                    {q.x() + d.f_82479_ * l, q.y() + d.f_82480_ * l, q.z() + d.f_82481_ * l}};
            nucleo(p, pts, 2, j -> 0.07, j -> 0.95 * a, ESTILHACO[0], ESTILHACO[1], ESTILHACO[2], false, true);
        }
        double tam = 7.0 * (1 + t * 2.0);
        p.sprite(c.x(), c.y(), c.z(), tam, tam, 0, ESTILHACO[0], ESTILHACO[1], ESTILHACO[2],
                0.5 * Math.exp(-t / 0.14));
    }

    /** Usa a fita Oculus quando há shader pack em uso; caso contrário usa o pincel normal. */
    private static void glow(PincelFx p, double[][] pts, int n, PincelFx.F largura,
                             PincelFx.F alfa,
                             double r, double g, double b, boolean fechada) {
        // The Oculus ribbon gets no closed flag, and its last argument is false for glow.
        if (usarFitaOculus) FITAS_OCULUS.fita(pts, n, largura, alfa, r, g, b, false);
        else p.glow(pts, n, largura, alfa, r, g, b, fechada);
    }

    private static void nucleo(PincelFx p, double[][] pts, int n, PincelFx.F largura,
                               PincelFx.F alfa,
                               double r, double g, double b, boolean fechada, boolean dura) {
        if (usarFitaOculus) FITAS_OCULUS.fita(pts, n, largura, alfa, r, g, b, dura);
        else p.nucleo(pts, n, largura, alfa, r, g, b, fechada, dura);
    }

    /** Faixa de distância usada para limitar partículas e malhas do mundo. */
    private static boolean perto(PincelFx p, CascoDados.Ponto c, double r) {
        // Compares squared distances, so no square root is needed.
        double[] o = p.olho(); double x = c.x() - o[0], y = c.y() - o[1], z = c.z() - o[2];
        return x * x + y * y + z * z <= r * r;
    }
}
