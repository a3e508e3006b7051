/*
 * Runs one opened room. It builds a SalaMaquina from the def and the config, feeds it events
 * (players added, arena callbacks, periodic tiques) and carries out the list of actions each
 * machine call returns: teleports in and out, anchor writes and clears, warnings, freeing the slot
 * and the final removal. Arena events arrive through the ArenaOuvinte methods, update the machine,
 * and are then forwarded to externo with embrulho in place of the raw reserve. executar nests,
 * because running an action calls the machine again, and a depth counter makes the service sync
 * happen once, at the outermost end. The room's own SalaOuvinte hears of entries, exits,
 * readiness, the world warning and the end.
 */
package com.dragonminez.champions.salas.servidor;

import com.dragonminez.champions.arenas.api.ArenaOuvinte;
import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.api.Marcador;
import com.dragonminez.champions.arenas.api.SaidaMotivo;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.salas.Sala;
import com.dragonminez.champions.salas.SalaOuvinte;
import com.dragonminez.champions.salas.logica.SalaDef;
import com.dragonminez.champions.salas.logica.SalaMaquina;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Uma sala individual aberta: dono, def, palco, a {@link SalaMaquina} e o
 * ouvinte do modo. As ações que a máquina devolve são executadas aqui.
 */
final class SalaViva implements Sala, ArenaOuvinte {
    /**
     * Random tag of 8 hex digits from the constructor (for example 6699 gives "00001a2b"); it is
     * separate from salaId and is not checked for uniqueness.
     */
    final String id;
    final String salaId;
    final SalaDef def;
    /**
     * Never null: a null owner is stored as the empty string.
     */
    final String dono;
    final MinecraftServer server;
    final SalaMaquina maq;
    /**
     * Creation time in ms; the machine starts from it, and the total-duration limit in tique
     * counts from it.
     */
    final long criadaEm;
    /**
     * Owner's own instance: fixed 10-minute preparation, no refusal check on LEVAR, and false for
     * the last flag of the machine rules.
     */
    final boolean doDono;
    private final SalaOuvinte ouvinte;
    /**
     * Polled in tique while the room is PRONTA; when null, the owner check is skipped.
     */
    private final BooleanSupplier donoVivo;
    /**
     * Time the owner was first seen not alive, or -1 while alive; tique ends the room once this
     * gap exceeds 3 s.
     */
    private long donoSumiuEm = -1L;
    /**
     * Together with avisouPronta, makes aoMundo and aoFicarPronta reach the listener at most once
     * per room.
     */
    private boolean avisouMundo;
    private boolean avisouPronta;
    /**
     * Nesting depth of executar; the sync runs only when it drops back to 0.
     */
    private int profundidade;

    /**
     * May be null; nivel, marcador and marcadores then report nothing, and pronta is false.
     */
    Palco palco;
    ArenaOuvinte externo; // recebe os eventos com o embrulho
    ReservaSala embrulho; // a reserva entregue ao externo

    SalaViva(MinecraftServer server, String salaId, SalaDef def, String dono,
             SalaOuvinte ouvinte, BooleanSupplier donoVivo, long criadaEm, boolean doDono) {
        this.id = String.format("%08x", ThreadLocalRandom.current().nextInt());
        this.server = server;
        this.salaId = salaId;
        this.def = def;
        this.dono = dono == null ? "" : dono;
        this.ouvinte = ouvinte == null ? SalaOuvinte.NENHUM : ouvinte;
        this.donoVivo = donoVivo;
        this.criadaEm = criadaEm;
        this.doDono = doDono;
        var c = SalasConfig.get();
        // a instância do dono tem um preparo fixo de 10 minutos
        long tempo = doDono
                ? 600_000L
                : java.lang.Math.round(def.preparoMaxS * 1000);
        // Seconds from the def become ms by rounding (saidaS 2.5 gives 2500). The last rule flag
        // is the negation of doDono.
        this.maq = new SalaMaquina(new SalaMaquina.Regras(
                def.solo(), def.limite(), def.reconexaoMs(),
                java.lang.Math.round(def.saidaS * 1000), tempo,
                c.voltaIntervaloMs(), c.voltaMaxTentativas(), !doDono), criadaEm);
    }

    static long agora() {
        return System.currentTimeMillis();
    }

    SalaOuvinte donoOuvinte() {
        return ouvinte;
    }

    ServerPlayer online(UUID id) {
        // A null id gives null without a lookup; callers treat a null result as offline.
        return id == null ? null : server.m_6846_().m_11259_(id);
    }

    // ---- Sala ----

    @Override
    public String id() {
        return id;
    }

    @Override
    public String salaId() {
        return salaId;
    }

    @Override
    public SalaDef def() {
        return def;
    }

    @Override
    public ServerLevel nivel() {
        return palco == null ? null : palco.nivel();
    }

    @Override
    public boolean pronta() {
        // Needs both the stage ready and the machine in PRONTA; a ready stage alone does not open
        // the room until tique, abrirAgora or aoFicarPronta moves the machine.
        return palco != null && palco.pronta() && maq.fase() == SalaMaquina.Fase.PRONTA;
    }

    @Override
    public boolean acabou() {
        return maq.acabou();
    }

    @Override
    public Optional<Marcador> marcador(String id) {
        if (palco == null || id == null) return Optional.empty();
        // primeiro o nome real da def; senão, o nome pedido
        Optional<Marcador> r = palco.marcador(def.real(id));
        return r.isPresent() ? r : palco.marcador(id);
    }

    @Override
    public List<Marcador> marcadores(String id) {
        if (palco == null || id == null) return List.of();
        List<Marcador> r = palco.marcadores(def.real(id));
        return r.isEmpty() ? palco.marcadores(id) : r;
    }

    @Override
    public Set<UUID> dentro() {
        // Order follows the machine's viagens map; only DENTRO trips count, so waiting or
        // returning players are left out.
        LinkedHashSet<UUID> set = new LinkedHashSet<>();
        for (var e : maq.viagens().entrySet())
            if (e.getValue().estado() == SalaMaquina.Estado.DENTRO) set.add(e.getKey());
        return set;
    }

    // ---- entrada/saída (ações da máquina) ----

    @Override
    public boolean adicionar(ServerPlayer jogador, String marca) {
        if (jogador == null) return false;
        // A null or blank marker falls back to the collective "jogador" marker.
        executar(maq.adicionar(jogador.m_20148_(),
                marca == null || marca.isBlank() ? "jogador" : marca, agora()));
        SalaMaquina.Estado e = maq.estado(jogador.m_20148_());
        // While the room is still PREPARANDO, a player left AGUARDANDO also counts as added.
        return e == SalaMaquina.Estado.DENTRO
                || (e == SalaMaquina.Estado.AGUARDANDO && maq.fase() == SalaMaquina.Fase.PREPARANDO);
    }

    @Override
    public void devolver(UUID id) {
        executar(maq.devolverUm(id, agora()));
    }

    @Override
    public void encerrar(long voltaExtraMs, String motivo) {
        // The return time is at least the def's exit time: voltaExtraMs 1000 with saidaS 3 gives
        // 3000.
        executar(maq.encerrar(agora(), java.lang.Math.max(voltaExtraMs, java.lang.Math.round(def.saidaS * 1000)), motivo));
    }

    void encerrarJa(String motivo) {
        // Zero extra return time; tique uses it to end the room when the owner is lost or the time
        // runs out.
        executar(maq.encerrar(agora(), 0, motivo));
    }

    // ---- execução das ações ----

    void executar(List<SalaMaquina.Acao> acoes) {
        if (acoes == null || acoes.isEmpty())
            return;
        profundidade++;
        try {
            // itera uma cópia: cada ação pode gerar outras execuções
            for (SalaMaquina.Acao a : new ArrayList<>(acoes)) {
                try {
                    uma(a);
                } catch (RuntimeException ex) {
                    // A failing action is logged and skipped, so the rest of the batch still runs.
                    SalasServico.LOG.error("[Salas] {} ({}): ação {} falhou", id, salaId, a, ex);
                }
            }
        } finally {
            profundidade--;
            // sincroniza só ao fim da execução mais externa
            if (profundidade == 0)
                SalasServico.sincronizar(this);
        }
    }

    private void uma(SalaMaquina.Acao a) {
        long agora = agora();
        UUID quem = a.jogador();
        switch (a.tipo()) {
            case LEVAR -> {
                ServerPlayer p = online(quem);
                boolean ok = false;
                // na instância do dono não há recusa
                String recusa = p == null || doDono ? null : SalasRecusas.motivo(p, this);
                if (recusa != null)
                    p.m_5661_(Component.m_237115_("salas.recusa." + recusa), false);
                // The teleport is tried only with no refusal, an online player, m_21224_ false and
                // a ready stage; otherwise ok stays false.
                if (recusa == null && p != null && !p.m_21224_() && palco != null && palco.pronta()) {
                    // a âncora é gravada antes do teleporte
                    boolean anc = !AncoraSala.tem(p);
                    if (anc)
                        AncoraSala.escrever(p, new AncoraSala(salaId, palco.tipo(),
                                id, p.m_9236_().m_46472_(), p.m_20182_(), p.m_146908_(), p.m_146909_(), agora));
                    // a marca pedida pode não existir no palco: cai pro coletivo "jogador"
                    String mA = def.real(a.arg());
                    if (palco.marcador(mA).isEmpty()
                            && palco.marcador(def.real("jogador")).isPresent())
                        mA = def.real("jogador");
                    ok = palco.levar(p, mA);
                    if (!ok && anc)
                        AncoraSala.limpar(p); // nada se moveu: a âncora não serve
                    if (!ok)
                        SalasServico.LOG.info("[Salas] {} não entrou em {} (teleporte recusado: marca de combate? plugin?)",
                                p.m_36316_().getName(), salaId);
                }
                // The machine is told the outcome in every branch, including when no teleport was
                // attempted.
                executar(maq.levou(quem, ok, agora));
                if (ok) {
                    // The listener hears of the entry only after the actions from levou have run.
                    ouvinte.aoEntrar(this, p);
                    if (SalasConfig.get().depurar())
                        SalasServico.LOG.info("[Salas] {} entrou em {} ({})", p.m_36316_().getName(), salaId, palco.descricao());
                }
            }
            case DEVOLVER, DEVOLVER_SPAWN -> {
                ServerPlayer p = online(quem);
                if (p == null || p.m_9232_()) {
                    // offline ou desconectado: não teleporta
                    executar(maq.desconectou(quem, agora));
                    break;
                }
                if (p.m_21224_())
                    break; // morto não é devolvido agora
                // quem já está no Salão não é levado ao mundo: só solta a viagem
                boolean ok = salao(quem) ? false : palco == null
                        ? SalasVolta.devolver(p, AncoraSala.ler(p),
                        a.tipo() == SalaMaquina.Tipo.DEVOLVER_SPAWN)
                        : palco.devolver(p, AncoraSala.ler(p), a.tipo() == SalaMaquina.Tipo.DEVOLVER_SPAWN);
                // The outcome goes back to the machine only while the trip is VOLTANDO or DENTRO;
                // in other states the machine is not called.
                if (maq.estado(quem) == SalaMaquina.Estado.VOLTANDO
                        || maq.estado(quem) == SalaMaquina.Estado.DENTRO) {
                    executar(maq.voltou(quem, ok, agora));
                    if (ok)
                        ouvinte.aoSair(this, quem, "volta");
                }
            }
            case RECOLOCAR -> {
                ServerPlayer p = online(quem);
                if (p != null && palco != null)
                    palco.recolocar(p, def.real(a.arg()));
            }
            case LIMPAR_ANCORA -> {
                ServerPlayer p = online(quem);
                if (p != null)
                    AncoraSala.limpar(p);
            }
            case LIBERAR_VAGA -> {
                if (palco != null)
                    palco.liberar();
            }
            case MUNDO -> {
                ServerPlayer p = online(quem);
                // The player message needs the config to be active, but the listener's aoMundo
                // fires once per room either way.
                if (p != null && SalasConfig.get().ativo())
                    p.m_5661_(Component.m_237115_("salas.aviso.mundo"), true);
                if (!avisouMundo) {
                    avisouMundo = true;
                    ouvinte.aoMundo(this, a.arg());
                }
            }
            case AVISO -> {
                ServerPlayer p = online(quem);
                if (p != null)
                    p.m_5661_(Component.m_237115_("salas.aviso." + a.arg()), false);
                // quem não entrou também conta como saída para o ouvinte
                if ("nao_entrou".equals(a.arg()))
                    ouvinte.aoSair(this, quem, "nao_entrou");
            }
            case FIM -> {
                ouvinte.aoFim(this, a.arg());
                // The room is removed from the service after the listener's aoFim has run.
                SalasServico.remover(this);
                if (SalasConfig.get().depurar())
                    SalasServico.LOG.info("[Salas] {} ({}) acabou: {}", id, salaId, a.arg());
            }
        }
    }

    /** True se o jogador está no Salão da entrada; em caso de falha, não está. */
    private static boolean salao(UUID quem) {
        try {
            return EntradaService.noSalao(quem);
        } catch (RuntimeException | LinkageError e) {
            return false; // sem a entrada não tem Salão
        }
    }

    // ---- tique ----

    /** Abre a sala quando o palco fica pronto, confere quem está dentro, o dono e o tempo. */
    void tique() {
        long agora = agora();
        // o palco ficou pronto: a sala abre
        if (maq.fase() == SalaMaquina.Fase.PREPARANDO && palco != null && palco.pronta())
            pronta(agora);
        // Iterates a copy, because executar inside the loop can change the machine's trips.
        for (var e : new ArrayList<>(maq.viagens().entrySet())) {
            if (e.getValue().estado() != SalaMaquina.Estado.DENTRO)
                continue;
            UUID q = e.getKey();
            ServerPlayer p = online(q);
            if (p == null) {
                // A player who is not online is reported as disconnected instead of being checked
                // against the stage.
                executar(maq.desconectou(q, agora));
                continue;
            }
            if (p.m_21224_())
                continue; // a morte é tratada à parte
            // fora do palco: sai pela máquina
            if (palco != null && !palco.naSala(p)) {
                // Leaving the stage is an exit through the machine first; the listener then hears
                // "fora".
                executar(maq.saiuPorFora(q));
                ouvinte.aoSair(this, q, "fora");
                continue;
            }
            // Stage tick for each player who is DENTRO, online, with m_21224_ false and still on
            // the stage.
            if (palco != null)
                palco.tique(p);
        }
        // The owner and duration checks run only while the room is PRONTA.
        if (maq.fase() == SalaMaquina.Fase.PRONTA) {
            // sem o dono por mais de 3 s: encerra
            if (donoVivo != null) {
                boolean vivo;
                try {
                    // A supplier that throws counts as the owner being gone.
                    vivo = donoVivo.getAsBoolean();
                } catch (RuntimeException e) {
                    vivo = false;
                }
                if (vivo) {
                    donoSumiuEm = -1;
                } else if (donoSumiuEm < 0) {
                    donoSumiuEm = agora;
                } else if (agora - donoSumiuEm > 3_000L) {
                    encerrarJa("dono");
                }
            }
            // a Sala não deixa uma partida pendurada pra sempre
            if (agora - criadaEm > java.lang.Math.round(def.duracaoMaxS * 1000))
                encerrarJa("tempo");
        }
        // The machine's own tick runs last, after any ending above.
        executar(maq.tique(agora));
    }

    /** Abre a sala se ainda está preparando e o palco já está pronto. */
    void abrirAgora() {
        // Same condition tique uses, for callers that need the opening without a full tick.
        if (maq.fase() == SalaMaquina.Fase.PREPARANDO && palco != null && palco.pronta())
            pronta(agora());
    }

    private void pronta(long agora) {
        // The machine is opened every time this is called, but the listener hears aoFicarPronta
        // only the first time.
        executar(maq.pronta(agora));
        if (!avisouPronta) {
            avisouPronta = true;
            ouvinte.aoFicarPronta(this);
        }
    }

    // ---- eventos externos (ArenaOuvinte entregue ao embrulho) ----

    @Override
    public void aoFicarPronta(ArenaReserva a) {
        // o palco acabou de ficar pronto
        if (maq.fase() == SalaMaquina.Fase.PREPARANDO)
            pronta(agora());
        // Forwarded after the local handling, as are all the events below, with embrulho in place
        // of the base reserve.
        if (externo != null)
            externo.aoFicarPronta(embrulho);
    }

    @Override
    public void aoEntrar(ArenaReserva a, ServerPlayer p) {
        if (externo != null)
            externo.aoEntrar(embrulho, p);
    }

    @Override
    public void aoSair(ArenaReserva a, ServerPlayer p, SaidaMotivo motivo) {
        UUID id = p.m_20148_();
        long agora = agora();
        SalaMaquina.Estado at;
        switch (motivo) {
            // Same path as a player found offline in tique.
            case DESCONECTOU -> executar(maq.desconectou(id, agora));
            case MORTE -> {
                // The machine learns of the death first, then the listener sees a "morte" exit.
                executar(maq.morreu(id));
                ouvinte.aoSair(this, id, "morte");
            }
            case TELEPORTE_EXTERNO -> {
                executar(maq.saiuPorFora(id));
                ouvinte.aoSair(this, id, "fora");
            }
            // saída pedida ou liberação da base
            case PEDIDO, LIBERADA -> {
                at = maq.estado(id);
                if (at == SalaMaquina.Estado.DENTRO || at == SalaMaquina.Estado.VOLTANDO) {
                    // só conta como volta se já saiu da dimensão de sala
                    boolean nao = !SalasVolta.naDimensaoDeSala(p);
                    // The machine is told the return failed while the player is still in the room
                    // dimension; the listener hears "volta" only on success.
                    executar(maq.voltou(id, nao, agora));
                    if (nao)
                        ouvinte.aoSair(this, id, "volta");
                }
            }
            default -> {
            }
        }
        if (externo != null)
            externo.aoSair(embrulho, p, motivo);
    }

    @Override
    public void aoReconectar(ArenaReserva a, ServerPlayer p) {
        // The machine handles the reconnection before the external listener hears of it.
        executar(maq.reconectou(p.m_20148_(), agora()));
        if (externo != null)
            externo.aoReconectar(embrulho, p);
    }

    @Override
    public void aoSairDosLimites(ArenaReserva a, ServerPlayer p) {
        if (externo != null)
            externo.aoSairDosLimites(embrulho, p);
    }

    @Override
    public void aoGolpeLetal(ArenaReserva a, ServerPlayer vitima,
                             LivingEntity agressor,
                             DamageSource fonte) {
        if (externo != null)
            externo.aoGolpeLetal(embrulho, vitima, agressor, fonte);
    }

    @Override
    public void aoLiberar(ArenaReserva a) {
        // palco encerrado: a máquina recebe quem ainda está na sala
        executar(maq.palcoEncerrado(agora(), uu -> {
            ServerPlayer n = online(uu);
            return n != null && palco != null && palco.naSala(n);
        }));
        if (externo != null)
            externo.aoLiberar(embrulho);
    }

    String descricao() {
        // One-line status: tag, salaId, phase, stage description or "-", and owner.
        StringBuilder sb = new StringBuilder(id).append(' ').append(salaId)
                .append(" [").append(maq.fase()).append("] ")
                .append(palco == null ? "-" : palco.descricao())
                .append(" dono=").append(dono);
        for (var e : maq.viagens().entrySet()) {
            ServerPlayer n = online(e.getKey());
            // Offline players are shown by the first 8 characters of their UUID, with each trip's
            // state.
            sb.append(" | ").append(n == null ? e.getKey().toString().substring(0, 8) : n.m_36316_().getName())
                    .append('=').append(e.getValue().estado());
        }
        return sb.toString();
    }
}
