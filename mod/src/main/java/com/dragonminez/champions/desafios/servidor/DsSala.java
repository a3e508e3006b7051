/*
 * Runs one room of a run on the server. The constructor merges the encounter definition's
 * parameters with the plan JSON, picks the registered Encontro or the DsEncontroReserva fallback,
 * and sets the grace delay and an optional event agenda. The run calls iniciar, liberar and then
 * passo with batches of ticks. Each tick releases due portal waves, and every fifth tick updates
 * the intensity director, rolls ambient events, ticks unit affixes and ticks the encounter. As
 * SalaCtx it forwards spawning, HUD, cue and boss-state calls to the shared DsCorrida; after
 * encerrar, passo does nothing.
 */
package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsEscala;
import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.comum.DsTempos;
import com.dragonminez.champions.desafios.comum.DsTipo;
import com.dragonminez.champions.desafios.servidor.dados.DsEncontroDef;
import com.dragonminez.champions.desafios.servidor.dados.DsGeral;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.nucleo.Afixo;
import com.dragonminez.champions.desafios.servidor.nucleo.Encontro;
import com.dragonminez.champions.desafios.servidor.nucleo.RegistroConteudo;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public final class DsSala implements SalaCtx {

    /** Portal: dica que abre uma borda vários ticks antes de soltar as levas de mobs. */
    private static final class Portal {
        /**
         * Centre that the waves of this portal are spread around.
         */
        final Vec3 onde;
        /**
         * Room tick from which pending waves are spawned; a merge in portal() can push it later.
         */
        int dispara;
        /**
         * Tick from which a drained portal is dropped; it is kept at least 12 ticks after dispara.
         */
        int fecha;
        /**
         * portais() relies on this element order when it casts the entries back.
         */
        final List<Object[]> levas = new ArrayList<>(); // {int, String id, DsRank}

        Portal(Vec3 onde, int dispara) {
            this.onde = onde;
            this.dispara = dispara;
            // Example: dispara 30 gives fecha 42.
            this.fecha = dispara + 12;
        }
    }

    private final DsCorrida corrida;
    private final DsPlano.Sala plano;
    private final DsPontosSala pontos;
    /**
     * Player count used for scaling, clamped to 1..5.
     */
    private final int jogadoresEscala;
    /**
     * Also the base that ultimaEsquiva and perfeitaEntre subtract to get room-relative ticks.
     */
    private final int inicioAgora; // corrida.agora() quando a sala abriu
    private final Encontro encontro;
    /**
     * True when no Encontro is registered for the room type and the fallback runs instead.
     */
    private final boolean reserva;
    private final JsonObject parametros;
    /**
     * Room stream for spawn jitter and affix draws; the director has its own stream, so its draws
     * do not shift these.
     */
    private final DsAleatorio rng;
    private final DsAleatorio rngDiretor;
    /**
     * Null when no event has a weight; tick5 then skips ambient events entirely.
     */
    @Nullable private final DsAgenda agenda;
    private final Map<String, Double> pesosAgenda;
    /**
     * Fixed affix groups from the plan, consumed front first by proximosAfixos.
     */
    private final Deque<List<String>> elites = new ArrayDeque<>();
    /**
     * Live list handed out by unidadesNascidas; tick5 prunes dead entries after the affix ticks.
     */
    private final List<DsUnidade> nascidas = new ArrayList<>();
    private final List<Portal> portais = new ArrayList<>();

    /**
     * Room clock that starts at 0 and advances only in passo, separate from corrida.agora().
     */
    private int agora;
    /**
     * Room ticks before encounter ticks and agenda events may run.
     */
    private int graca;
    /**
     * Until liberar is called, encounter ticks and events are held even after the grace period.
     */
    private boolean liberado;
    private boolean encerrada;
    private boolean falhou;

    // HUD que a sala alimenta
    private String objetivo = "";
    private String objetivoArgs = "";
    private int prog;
    private int meta;
    /**
     * -1 means no bar; otherwise the value is at most 1.
     */
    private float barra = -1f;

    DsSala(DsCorrida corrida, DsPlano.Sala plano, DsPontosSala pontos, int jogadoresEscala) {
        this.corrida = corrida;
        this.plano = plano;
        this.pontos = pontos;
        // Example: 0 becomes 1 and 8 becomes 5.
        this.jogadoresEscala = Math.max(1, Math.min(5, jogadoresEscala));
        this.inicioAgora = corrida.agora();
        // Labelled derivations from the same plan seed give independent but reproducible streams.
        this.rng = new DsAleatorio(DsAleatorio.derivar(plano.semente(), "a"));
        this.rngDiretor = new DsAleatorio(DsAleatorio.derivar(plano.semente(), "diretor"));
        for (List<String> grupo : plano.elites()) elites.addLast(grupo);

        DsEncontroDef def = corrida.retrato().encontro(plano.tipo().id());
        // The copy keeps later writes to parametros out of the shared definition.
        JsonObject base = def == null ? new JsonObject() : def.parametros().deepCopy();
        // Plan keys override definition keys of the same name.
        for (Map.Entry<String, JsonElement> e : plano.json().entrySet()) base.add(e.getKey(), e.getValue());
        // Budget and target duration are filled in from the plan only when neither source sets
        // them.
        if (!base.has("orcamento")) base.addProperty("orcamento", plano.orcamento());
        if (!base.has("duracaoAlvo")) base.addProperty("duracaoAlvo", plano.duracao());
        this.parametros = base;

        Encontro impl = RegistroConteudo.novoEncontro(plano.tipo().id());
        this.reserva = impl == null;
        // With the fallback, reserva stays true so debug() and callers can tell the fallback is
        // running.
        this.encontro = impl != null ? impl : new DsEncontroReserva(plano.tipo());
        if (reserva) {
            DsLog.warn("[Desafios] {}: sem implementação para '{}', usando a reserva de A",
                corrida.run(), plano.tipo().id());
        }

        this.pesosAgenda = pesosAgenda(def);
        // The agenda gets its own derived seed, so event rolls do not consume the room or director
        // streams.
        this.agenda = pesosAgenda.isEmpty() ? null : new DsAgenda(
            DsAleatorio.derivar(plano.semente(), "agenda"),
            corrida.retrato().geral().agenda(), 0);

        // Graça entre salas: rift usa SALA_GRACA (exceto na primeira sala, guardião e chefe);
        // fora do rift são 24 ticks, ou 0 se o fluxo já cortou o preparo.
        if (corrida.rift() && plano.indice() > 0 && plano.tipo() != DsTipo.GUARDIAO
            && plano.tipo() != DsTipo.CHEFE) {
            this.graca = corrida.retrato().geral().tempo("SALA_GRACA", 80);
        } else if (!corrida.rift()) {
            // A null fluxo counts as not cut and gives 24 ticks.
            this.graca = corrida.fluxo != null && corrida.fluxo.prontoCortou() ? 0 : 24;
        } else {
            this.graca = 0;
        }
    }

    /** Pesos efetivos: eventos do encontro (ou do nível, se ele não define os seus) escalados. */
    private Map<String, Double> pesosAgenda(@Nullable DsEncontroDef def) {
        // The encounter's own list wins whenever its parameters have an "eventos" key, even an
        // empty one.
        Map<String, Integer> base;
        if (def != null && DsJson.tem(def.parametros(), "eventos")) base = def.eventos();
        else if (plano.tipo().temChefe()) base = Map.of(); // chefe silencia o ambiente
        else base = corrida.rift()
            ? (corrida.defRift == null ? Map.<String, Integer>of() : corrida.defRift.eventos())
            : (corrida.defLs == null ? Map.<String, Integer>of() : corrida.defLs.eventos());
        Map<String, Double> out = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : base.entrySet()) {
            // Example: a weight of 4 with an adjustment factor of 0.5 gives 2.0; the LinkedHashMap
            // keeps the source order.
            out.put(e.getKey(), e.getValue() * corrida.ajustes().fator("agenda.peso." + e.getKey()));
        }
        return out;
    }

    boolean reserva() { return reserva; }

    DsPlano.Sala plano() { return plano; }

    Encontro encontro() { return encontro; }

    void iniciar() {
        // The director is reset before the encounter starts, so the encounter sees fresh state.
        corrida.diretor().novaSala();
        try {
            // A failure is logged and swallowed; the room still goes on to passo.
            encontro.iniciar(this);
        } catch (RuntimeException ex) {
            DsLog.error("[Desafios] {}: encontro {} falhou ao iniciar", corrida.run(), plano.tipo().id(), ex);
        }
    }

    void liberar() { this.liberado = true; }

    boolean liberado() { return liberado; }

    /**
     * Avança o número de batidas pedido (portais a cada batida; diretor, afixos e encontro a
     * cada 5); devolve true quando o encontro sai de RODANDO.
     */
    boolean passo(int batidas) {
        // Once closed, the room returns false without advancing time.
        if (encerrada) return false;
        boolean situou = false;
        // Example: agora 3 and batidas 7 run ticks 4 to 10, with tick5 on 5 and 10. The loop stops
        // at the first fifth tick on which the encounter has left RODANDO, so the remaining ticks
        // are not played.
        for (int t = 0; t < batidas; t++) {
            agora++;
            portais();
            if (agora % 5 == 0) situou |= tick5();
            if (situou) break;
        }
        return situou;
    }

    /**
     * Order per call: director, ambient events, affixes, encounter. The result is read even before
     * liberar, so an encounter that ends early is still reported.
     */
    private boolean tick5() {
        DsDiretorIntensidade diretor = corrida.diretor();
        DsGeral geral = corrida.retrato().geral();
        boolean baixo = DsService.tpsBaixo(corrida);
        // Under low TPS the director is scaled by the configured cap; otherwise by 1.0.
        diretor.definirFatorTps(baixo ? geral.tetos().tetoTpsBaixo() : 1.0);
        // The step argument is 5 because this runs once every 5 room ticks.
        diretor.atualizar(corrida.unidades.ameacaViva(),
            DsEscala.tetoAmeaca(corrida.sistema(), jogadoresEscala),
            DsService.vidaPerdida10s(corrida), corrida.unidades.eliteOuChefeVivo(), geral.diretor(), 5);
        diretor.transicionar(agora, geral.diretor(), rngDiretor, 5);

        // eventos ambientais
        if (agenda != null && liberado && agora >= graca) {
            // A per-call copy, so zeroing eco_chefe does not persist in pesosAgenda.
            Map<String, Double> pesos = new LinkedHashMap<>(pesosAgenda);
            int limSala = (int) Math.round(corrida.ajustes().valor("eventos.ecos", 1.0));
            // corrida.ecos counts for the whole run. With the default 1.0, no further eco_chefe is
            // rolled after the first one in the run.
            if (pesos.containsKey("eco_chefe") && corrida.ecos >= limSala) pesos.put("eco_chefe", 0.0);
            // Only a stored Boolean.TRUE blocks the agenda; a missing key or another type does
            // not.
            boolean bloq = Boolean.TRUE.equals(corrida.dados().get("b.agenda.bloqueada"));
            String evento = agenda.passo(agora,
                new DsAgenda.Condicao(diretor.estado(), diretor.intensidade(), emCena(), bloq), pesos);
            if (evento != null) {
                // The count rises before dispatch, so it also counts an echo whose handler throws.
                if ("eco_chefe".equals(evento)) corrida.ecos++;
                try { encontro.aoEvento(this, evento); }
                catch (RuntimeException ex) { DsLog.warn("[Desafios] {}: evento {} falhou: {}",
                    corrida.run(), evento, ex.toString()); }
            }
        }

        // afixos das unidades nascidas na sala
        for (DsUnidade u : List.copyOf(nascidas)) {
            if (!u.viva() || u.afixos().isEmpty()) continue;
            for (String id : u.afixos()) {
                // Unknown affix ids are skipped without a log entry.
                Afixo a = RegistroConteudo.afixoPorId(id);
                if (a != null) {
                    try { a.tick(this, u); }
                    catch (RuntimeException ex) { DsLog.warn("[Desafios] afixo {} tick: {}", id, ex.toString()); }
                }
            }
        }
        nascidas.removeIf(u -> !u.viva());

        // The encounter is ticked only after both liberar and the grace period.
        if (liberado && agora >= graca) {
            try { encontro.tick(this); }
            catch (RuntimeException ex) { DsLog.error("[Desafios] {}: encontro {} falhou no tick",
                corrida.run(), plano.tipo().id(), ex); }
        }
        return encontro.situacao() != Encontro.Situacao.RODANDO;
    }

    /**
     * Runs every room tick. All pending waves fire together once dispara is reached. A portal is
     * removed only when it is past fecha and empty, so one that portal() refills stays open.
     */
    private void portais() {
        Iterator<Portal> it = portais.iterator();
        while (it.hasNext()) {
            Portal p = it.next();
            if (!p.levas.isEmpty() && agora >= p.dispara) {
                for (Object[] l : p.levas) {
                    soltar(p.onde, (Integer) l[0], (String) l[1], (DsRank) l[2]);
                }
                p.levas.clear();
            }
            if (agora >= p.fecha && p.levas.isEmpty()) it.remove();
        }
    }

    private void soltar(Vec3 centro, int n, String tipo, DsRank rank) {
        for (int k = 0; k < n; k++) {
            // Example: n 4 spaces units a quarter turn apart, then adds rng.u() times 0.6 radians
            // of jitter.
            double ang = ((double) k / Math.max(1, n)) * Math.PI * 2 + rng.u() * 0.6;
            // A single unit spawns exactly at the centre; otherwise the ring radius is 1.2 plus up
            // to rng.u() times 0.6.
            double raio = n <= 1 ? 0 : 1.2 + rng.u() * 0.6;
            spawnar(tipo, rank, centro.m_82520_(Math.cos(ang) * raio, 0, Math.sin(ang) * raio));
        }
    }

    Encontro.Situacao situacao() { return encontro.situacao(); }

    /**
     * Fails either through falhaObjetivo or when the encounter reports FALHA itself.
     */
    boolean falhou() { return falhou || encontro.situacao() == Encontro.Situacao.FALHA; }

    void encerrar() {
        // Repeated calls do nothing, so encontro.encerrar runs at most once.
        if (encerrada) return;
        encerrada = true;
        try { encontro.encerrar(this); }
        catch (RuntimeException ex) { DsLog.warn("[Desafios] {}: encontro {} falhou ao encerrar: {}",
            corrida.run(), plano.tipo().id(), ex.toString()); }
        // Waves that have not fired yet are dropped with their portals.
        portais.clear();
    }

    void morreu(DsUnidade u, @Nullable ServerPlayer quem) {
        // Death and damage hooks log encounter exceptions and swallow them, so the caller's damage
        // handling goes on.
        try { encontro.aoMorrer(this, u, quem); }
        catch (RuntimeException ex) { DsLog.warn("[Desafios] {}: aoMorrer falhou: {}", corrida.run(), ex.toString()); }
    }

    void ferida(DsUnidade u, ServerPlayer quem, double dano) {
        try { encontro.aoDano(this, u, quem, dano); }
        catch (RuntimeException ex) { DsLog.warn("[Desafios] {}: aoDano falhou: {}", corrida.run(), ex.toString()); }
    }

    // ------------------------------------------------------------------ consultas do motor
    List<DsUnidade> unidadesNascidas() { return nascidas; }

    DsAleatorio rng() { return rng; }

    /** IDs brutos de clone do nível/rift para um grupo lógico. */
    List<String> clones(String grupo) {
        if (corrida.rift()) {
            return corrida.defRift == null ? List.of() : corrida.defRift.unidades(grupo);
        }
        return corrida.defLs == null ? List.of() : corrida.defLs.unidades(grupo);
    }

    /** Afixos da próxima elite: próximo grupo fixo do plano, ou sorteio. */
    List<String> proximosAfixos() {
        // Planned groups are used first, in plan order. After that the count is the base per elite
        // plus mutator extras plus the rounded adjustment sum, for example 2 + 1 + round(0.4) = 3,
        // drawn with the room stream.
        List<String> grupo = elites.pollFirst();
        if (grupo != null) return grupo;
        int qtd = DsTempos.afixosPorElite(corrida.altos(), corrida.tier())
            + DsPlanejador.afixosExtra(corrida.mutadores(), corrida.retrato().mutadores())
            + (int) Math.round(corrida.ajustes().soma("elites.afixosExtra"));
        return DsPlanejador.sortearAfixos(rng, qtd, corrida.retrato().afixos(), corrida.tier());
    }

    // ------------------------------------------------------------------ HUD (para a corrida)
    String objetivoChave() { return objetivo; }

    String objetivoArgs() { return objetivoArgs; }

    int prog() { return prog; }

    int meta() { return meta; }

    float barraValor() { return barra; }

    int inicioAgora() { return inicioAgora; }

    // ------------------------------------------------------------------ SalaCtx
    @Override public DsCorrida corrida() { return corrida; }

    @Override public long semente() { return plano.semente(); }

    @Override public int tier() { return corrida.tier(); }

    @Override public int jogadoresEscala() { return jogadoresEscala; }

    @Override public int agora() { return agora; }

    @Override public ServerLevel nivel() { return corrida.nivel(); }

    @Override public String instancia() { return corrida.instancia(); }

    @Override public DsPontosSala pontos() { return pontos; }

    @Override public JsonObject parametros() { return parametros; }

    @Override public List<ServerPlayer> emJogo() { return corrida.emJogo(); }

    @Override
    public DsUnidade spawnar(String id, DsRank rank, Vec3 pos) {
        // A null id becomes "normal" and a null rank becomes NORMAL.
        return corrida.unidades.clone(this, id == null ? "normal" : id,
            rank == null ? DsRank.NORMAL : rank, pos);
    }

    @Override
    public void portal(Vec3 pos, int atrasoT, int n, String id, DsRank rank) {
        // A null position or a non-positive count opens nothing.
        if (pos == null || n <= 0) return;
        int atraso = Math.max(0, atrasoT);
        // no teto de portais, reaproveita o portal aberto mais próximo
        Portal alvo = null;
        int cap = corrida.retrato().geral().orcamento().portaisMax();
        // At or over the cap, the new wave joins the portal with the smallest m_82557_ value to
        // pos. If the list is empty, alvo stays null and a new portal opens even with a cap of 0.
        if (portais.size() >= cap) {
            double melhor = Double.MAX_VALUE;
            for (Portal p : portais) {
                double d = p.onde.m_82557_(pos);
                if (d < melhor) { melhor = d; alvo = p; }
            }
        }
        Object[] leva = {n, id == null ? "normal" : id, rank == null ? DsRank.NORMAL : rank};
        if (alvo != null) {
            alvo.levas.add(leva);
            // For a merge the delay is capped at 10 and firing never moves earlier. Example: agora
            // 100, dispara 105, atraso 30 gives 110 and a fecha of at least 122. A drained portal
            // that is refilled fires again.
            alvo.dispara = Math.max(alvo.dispara, agora + Math.min(atraso, 10));
            alvo.fecha = Math.max(alvo.fecha, alvo.dispara + 12);
        } else {
            Portal novo = new Portal(pos, agora + atraso);
            novo.levas.add(leva);
            portais.add(novo);
            JsonObject extra = new JsonObject();
            extra.addProperty("n", n);
            extra.addProperty("rank", ((DsRank) leva[2]).id());
            // Only a new portal sends the opening cue; its duration equals the delay.
            cue(DsCue.de("portal", "abrir").em(pos).raio(0.8).duracao(atraso)
                .cor(0xB07CFF).extra(extra).criar());
        }
    }

    @Override public <E extends Entity> E objeto(EntityType<E> tipo, Vec3 pos) { return corrida.unidades.objeto(tipo, pos); }

    @Override public DsUnidade chefe(String id, String nome, Vec3 pos) { return corrida.unidades.chefe(this, id, nome, pos); }

    @Override public void objetivo(String chave, String args) {
        // Null key or args are stored as empty strings.
        this.objetivo = chave == null ? "" : chave;
        this.objetivoArgs = args == null ? "" : args;
    }

    /**
     * Negative progress or total is shown as 0.
     */
    @Override public void progresso(int atual, int total) { this.prog = Math.max(0, atual); this.meta = Math.max(0, total); }

    /**
     * Any negative value becomes -1, the same value the room starts with; values above 1 are cut
     * to 1.
     */
    @Override public void barra(float valor) { this.barra = valor < 0 ? -1f : Math.min(1f, valor); }

    @Override public void anunciar(String chave, int cor, String id) {
        corrida.anunciador.anunciar(chave, cor, id, corrida.retrato().geral().orcamento());
    }

    @Override public void cue(DsCue cue) { DsService.cue(corrida, cue); }

    @Override public void musica(String faixa) {
        corrida.musica.pedir(faixa, false, corrida.retrato().geral().orcamento().musicaTrocaIntervalo());
    }

    @Override public void falhaObjetivo(String motivo) {
        // Each call repeats every effect below; there is no guard against repeated calls.
        falhou = true;
        corrida.pontuacao().objetivoFalhou();
        // In a rift the failure adds a chest grade. Otherwise it flags this room's index, but only
        // when the index fits metadePeso.
        if (corrida.rift()) corrida.bauGraus++;
        else if (plano.indice() < corrida.metadePeso.length) corrida.metadePeso[plano.indice()] = true;
        JsonObject extra = new JsonObject();
        extra.addProperty("motivo", motivo == null ? "" : motivo);
        cue(DsCue.de("sala", "falhou").em(pontos.centro()).extra(extra).criar());
    }

    @Override public DsDiretorIntensidade diretor() { return corrida.diretor(); }

    @Override public DsEfeitosRun efeitos() { return corrida.efeitos();
    }

    @Override public DsPontuacao pontuacao() { return corrida.pontuacao(); }

    @Override public int indice() { return plano.indice(); }

    @Override public int etapa() { return plano.etapa(); }

    @Override public DsTipo tipoSala() { return plano.tipo(); }

    /**
     * Only the living units tagged with this room's index.
     */
    @Override public List<DsUnidade> unidades() { return corrida.unidades.vivasDaSala(plano.indice()); }

    @Override
    public void chefeEstado(DsUnidade u, String id, String nome, int fase, int fases) {
        corrida.chefe = u;
        corrida.chefeId = id == null ? "" : id;
        corrida.chefeNome = nome == null ? "" : nome;
        // The phase is floored at 0 and the phase count at 1.
        corrida.chefeFase = Math.max(0, fase);
        corrida.chefeFases = Math.max(1, fases);
        DsService.enviarEstado(corrida);
    }

    @Override public void chefeHud(float vida, float postura, boolean aberto, float escudo) {
        corrida.chefeVida = vida; corrida.chefePostura = postura; corrida.chefeAberto = aberto;
        corrida.chefeEscudo = escudo;
    }

    @Override public void chefeFase(int n, int total, String chave, boolean anunciar) {
        DsService.chefeFase(corrida, n, total, chave, anunciar);
    }

    @Override public int ultimaEsquiva(ServerPlayer p) {
        DsMembro m = corrida.membro(p);
        // Values at or below -536_870_912 mean no record and give Integer.MIN_VALUE. Otherwise the
        // result is relative to room start: opened at 1000 and evaded at 1030 gives 30.
        return m == null || m.ultimoEvasivo <= -536_870_912 ? Integer.MIN_VALUE
            : m.ultimoEvasivo - inicioAgora;
    }

    @Override public boolean esquivouEntre(ServerPlayer p, int de, int ate) {
        int rel = ultimaEsquiva(p);
        // Both bounds are inclusive; no record never matches.
        return rel != Integer.MIN_VALUE && rel >= de && rel <= ate;
    }

    @Override public boolean perfeitaEntre(ServerPlayer p, int de, int ate) {
        DsMembro m = corrida.membro(p);
        // Same rule as ultimaEsquiva, applied to ultimoZanzoken.
        if (m == null || m.ultimoZanzoken <= -536_870_912) return false;
        int rel = m.ultimoZanzoken - inicioAgora;
        return rel >= de && rel <= ate;
    }

    @Override public void powerUp(String pool, ServerPlayer quem) {
        DsService.powerUp(corrida, this, pool, quem);
    }

    @Override public boolean emCena() { return corrida.fluxo != null && corrida.fluxo.emCena(); }

    @Nullable @Override public DsUnidade unidade(Entity e) { return corrida.unidades.de(e); }

    /**
     * The agenda field shows the room ticks until its next beat, or "-" when there is no agenda.
     */
    String debug() {
        return "portais=" + portais.size()
            + " agenda=" + (agenda == null ? "-" : String.valueOf(agenda.proximaBatida() - agora))
            + " eventos=" + (agenda == null ? 0 : agenda.disparos())
            + (reserva ? " (reserva)" : "");
    }

    /**
     * Builds a new empty array on each call, so callers may change it.
     */
    static JsonArray vazio() { return new JsonArray(); }
}
