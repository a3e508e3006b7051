package com.dragonminez.champions.arenas.servidor;

import com.dragonminez.champions.api.linhagem.ChampionsLinhagemApi;
import com.dragonminez.champions.arenas.api.ArenaOpcoes;
import com.dragonminez.champions.arenas.api.ArenaOuvinte;
import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.api.Marcador;
import com.dragonminez.champions.arenas.api.ModeloResumo;
import com.dragonminez.champions.arenas.api.SaidaMotivo;
import com.dragonminez.champions.arenas.comum.ArenasGrade;
import com.dragonminez.champions.arenas.comum.ArenasNomes;
import com.dragonminez.champions.arenas.comum.Equipes;
import com.dragonminez.champions.arenas.comum.MembrosReserva;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.comum.PisoTeste;
import com.dragonminez.champions.arenas.comum.ReservaFase;
import com.dragonminez.champions.combat.ChampionsNonlethalDamage;
import com.dragonminez.champions.instance.ChampionsInstanceService;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Reserva viva. Segura tudo o que é por-reserva: o modelo e o resumo publico, marcadores prontos
 * (já em coordenadas do mundo), segmentos de piso, limites, o dono e o ouvinte.
 */
public final class ReservaImpl implements ArenaReserva {

    /** Flags de colocacao de bloco: avisa os clientes e nao atualiza formas vizinhas. */
    private static final int FLAGS = 18;

    final String id;
    final String instancia;
    final ModeloDados meta;
    final ModeloResumo resumo;
    final VagasServico.Vaga vaga;
    final ServerLevel nivel;
    final net.minecraft.core.BlockPos origem;
    final ArenaOpcoes opcoes;
    final ArenaOuvinte ouvinte;
    final boolean ouvinteLimites;

    /** Quem joga, quem observa. */
    final MembrosReserva membros = new MembrosReserva();
    final long criadaEm = System.currentTimeMillis();

    ReservaFase fase = ReservaFase.PREPARANDO;
    boolean liberando;
    String motivoFalha = "";

    private final java.util.concurrent.CompletableFuture<ModeloCarregado> futuroModelo;

    // Marcadores, piso e limites: calculados uma vez, na construcao.
    private final java.util.List<Marcador> marcadores;
    private final java.util.List<net.minecraft.world.phys.AABB> piso;
    private final java.util.List<PisoTeste.Caixa3> piso3;
    private final net.minecraft.world.phys.AABB limites;
    /** Piso em coordenadas de grade, inteiras e inclusivas. Só o desmoronamento usa. */
    private final List<com.dragonminez.champions.arenas.comum.Caixa> pisoMundo;
    /** Equipes da luta. Vazia, em luta livre. */
    private final Equipes equipes = new Equipes();
    /** Blocos que o desmoronamento derrubou, guardados para o restauro. Chave: a posicao empacotada. */
    final LinkedHashMap<Long, BlockState> desmoronados = new LinkedHashMap<>();
    /** A fila do desmoronamento, em posicoes empacotadas. */
    private final java.util.ArrayDeque<Long> filaDesmorono = new java.util.ArrayDeque<>();
    private final java.util.ArrayDeque<Long> filaRestauro = new java.util.ArrayDeque<>();
    /** Posicoes ja enfileiradas para derrubar: a mesma posicao nao entra duas vezes. */
    private final java.util.Set<Long> naFila = new java.util.HashSet<>();
    /** O desmoronamento ja mexeu na vaga. */
    boolean sujouVaga;

    /** A vaga estava intacta antes de o desmoronamento mexer nela. */
    boolean vagaEraIntacta;

    // Memorias por membro: a entrada usada, e onde cada um caiu por ultimo.
    private final Map<UUID, String> entradaDe = new HashMap<>();
    private final Map<UUID, Vec3> ondeCaiu = new HashMap<>();

    ReservaImpl(String id, ModeloDados meta, VagasServico.Vaga vaga, ServerLevel lobby, ArenaOpcoes opcoes,
                ArenaOuvinte ouvinte, java.util.concurrent.CompletableFuture<ModeloCarregado> futuroModelo) {
        this.id = id;
        this.instancia = "dragonminez:arenas/" + id;
        this.meta = meta;
        this.resumo = ModelosRepositorio.resumo(meta);
        this.vaga = vaga;
        this.nivel = lobby;
        this.origem = new net.minecraft.core.BlockPos(ArenasGrade.origemX(vaga.indice), ArenasGrade.origemY(vaga.indice),
                ArenasGrade.origemZ(vaga.indice));
        this.opcoes = opcoes;
        this.ouvinte = ouvinte;
        this.ouvinteLimites = sobrescreve(ouvinte);
        this.futuroModelo = futuroModelo;

        // Traduz o modelo para coordenadas do mundo, uma vez, na montagem.
        var origemGrade = new com.dragonminez.champions.arenas.comum.Transformacao.Origem(origem.m_123341_(),
                origem.m_123342_(), origem.m_123343_());

        List<Marcador> lista = new java.util.ArrayList<>();
        for (Map.Entry<String, List<ModeloDados.Ponto>> e : meta.marcadores.entrySet()) {
            for (ModeloDados.Ponto p : e.getValue()) {
                var t = com.dragonminez.champions.arenas.comum.Transformacao.paraMundo(origemGrade, p);
                lista.add(new Marcador(e.getKey(), new Vec3(t.x, t.y, t.z), t.yaw, t.pitch));
            }
        }
        this.marcadores = Collections.unmodifiableList(lista);

        List<net.minecraft.world.phys.AABB> p1 = new java.util.ArrayList<>();
        List<PisoTeste.Caixa3> p2 = new java.util.ArrayList<>();
        List<com.dragonminez.champions.arenas.comum.Caixa> p3 = new java.util.ArrayList<>();
        for (com.dragonminez.champions.arenas.comum.Caixa caixa : meta.caixasPiso()) {
            var caixaMundo = com.dragonminez.champions.arenas.comum.Transformacao.paraMundo(origemGrade, caixa);
            p1.add(aabb(caixaMundo));
            p2.add(PisoTeste.Caixa3.de(caixaMundo));
            p3.add(caixaMundo);
        }
        this.piso = Collections.unmodifiableList(p1);
        this.piso3 = Collections.unmodifiableList(p2);
        this.limites = aabb(com.dragonminez.champions.arenas.comum.Transformacao.paraMundo(origemGrade, meta.caixaLimites()));
        this.pisoMundo = Collections.unmodifiableList(p3);
    }

    /** Vira a caixa de grade (inteira, inclusiva) no AABB que o mundo usa (exclusivo). */
    static net.minecraft.world.phys.AABB aabb(com.dragonminez.champions.arenas.comum.Caixa c) {
        // The inclusive max becomes exclusive. A box from x 0 to 3 (four blocks) becomes an AABB
        // from 0 to 4.
        return new net.minecraft.world.phys.AABB(c.minX(), c.minY(), c.minZ(), c.maxX() + 1, c.maxY() + 1, c.maxZ() + 1);
    }

    /**
     * Reflexao, feita uma vez por reserva: o ouvinte sobrescreve {@code aoSairDosLimites}?
     * Se nao, a contencao segura o corpo na entrada sem chamar o dono. Qualquer problema conta
     * como nao sobrescrito.
     */
    private static boolean sobrescreve(ArenaOuvinte ouvinte) {
        if (ouvinte == null) return false;
        try {
            // getMethod finds the public method the listener class actually uses. If no class in
            // its hierarchy overrides it, the declaring class is the interface itself. This runs
            // once, in the constructor, for the listener's class.
            return ouvinte.getClass().getMethod("aoSairDosLimites", ArenaReserva.class, ServerPlayer.class)
                    .getDeclaringClass() != ArenaOuvinte.class;
        } catch (NoSuchMethodException | SecurityException e) {
            return false;
        }
    }

    java.util.concurrent.CompletableFuture<ModeloCarregado> futuroModelo() {
        return futuroModelo;
    }

    String modeloId() {
        return meta.id;
    }

    /** Avisa o ouvinte; uma falha dele so vai para o log. */
    void ouvir(java.util.function.Consumer<ArenaOuvinte> aviso) {
        if (ouvinte == null) return;
        try {
            aviso.accept(ouvinte);
        } catch (RuntimeException e) {
            ArenasArquivos.LOG.error("[Arenas] o dono da reserva {} ({}) falhou num aviso",
                    id, opcoes.dono(), e);
        }
    }

    /**
     * Ultima etapa da preparacao: a reserva fica pronta, ganha a instancia de visibilidade e o
     * ouvinte e avisado.
     */
    void ficarPronta(boolean reusada, long copiaMs) {
        // Uma reserva que nao pode ir para PRONTA fica como esta.
        if (!fase.podeIrPara(ReservaFase.PRONTA)) return;
        fase = ReservaFase.PRONTA;

        // The instance result is not checked. The reservation is PRONTA even if the instance was
        // not created.
        garantirInstancia();
        ArenasCenario.aoFicarPronta(this);

        if (ArenasConfig.get().depurar) {
            ArenasArquivos.LOG.info("[Arenas] reserva {} pronta: modelo {} na vaga {} ({} em {} ms)",
                    id, meta.id, vaga.indice, reusada ? "cópia reaproveitada" : "colada", copiaMs);
        }

        ouvir(o -> o.aoFicarPronta(this));
    }

    void falhar(String motivo) {
        // A null reason is stored as an empty string.
        this.motivoFalha = motivo == null ? "" : motivo;
        ArenasArquivos.LOG.warn("[Arenas] reserva {} ({}) não ficou pronta: {}", id, opcoes.dono(), this.motivoFalha);
        ArenasServico.liberar(this);
    }

    /**
     * A instancia que segura a visibilidade: da a todo jogador desta reserva a mesma opiniao
     * sobre quem esta aqui. Cria so se ainda nao existir.
     */
    boolean garantirInstancia() {
        // Returns true without touching the settings when the instance already exists. Settings
        // are applied only on creation.
        if (ChampionsInstanceService.exists(instancia)) return true;
        // Tempo de reconexao em ticks, entre 20 e 12000.
        int reconexaoTicks = (int) Math.max(20L, Math.min(12000L, opcoes.reconexaoMs() / 50L));

        // Reconnect time in ticks is reconexaoMs divided by 50, clamped. 30000 ms gives 600 ticks,
        // 500 ms gives 10 and is raised to 20, and anything at or above 600000 ms is capped at
        // 12000.
        if (!ChampionsInstanceService.create(
                nivel.m_7654_(), instancia, ChampionsArenasApi.DIMENSAO_ID.toString(),
                72000, reconexaoTicks)) {
            ArenasArquivos.LOG.warn("[Arenas] reserva {}: a instância de visibilidade {} não "
                    + "foi criada (sistema de instâncias desligado ou cheio)", id, instancia);
            return false;
        }
        // Sem interacao com blocos. PvP so quando o dono pediu.
        ChampionsInstanceService.setBlockInteraction(instancia, false);
        ChampionsInstanceService.setPlayerPvp(instancia, opcoes.pvp());
        // Passivas raciais desligadas na instancia, a menos que o dono peca.
        if (!opcoes.passivasRaciais()) {
            try {
                ChampionsLinhagemApi.setEnabledForInstance(instancia, false);
            } catch (RuntimeException | LinkageError e) {
                ArenasArquivos.LOG.warn("[Arenas] Linhagem por instância: {}", e.toString());
            }
        }
        return true;
    }

    /** Poe o jogador na instancia, como jogador ou como observador. */
    void entrarNaInstancia(ServerPlayer jogador, boolean observador) {
        if (!garantirInstancia()) return;
        String dentro = ChampionsInstanceService.instanceId(jogador);
        boolean jaObservador = ChampionsInstanceService.membership(jogador).mode()
                == com.dragonminez.champions.instance.ChampionsInstanceMode.OBSERVER;
        // Rejoins only when the instance or the mode differs. A member who becomes an observer
        // here, or the reverse, is joined again.
        if (instancia.equals(dentro) && jaObservador == observador) return;

        if (!ChampionsInstanceService.join(jogador, instancia, observador)) {
            ArenasArquivos.LOG.warn("[Arenas] {} não entrou na instância {}",
                    jogador.m_36316_().getName(), instancia);
        }
    }

    // -- A API publica --

    @Override
    public String id() {
        return id;
    }

    @Override
    public ModeloResumo modelo() {
        return resumo;
    }

    @Override
    public int vaga() {
        return vaga.indice;
    }

    @Override
    public ServerLevel nivel() {
        return nivel;
    }

    @Override
    public net.minecraft.core.BlockPos origem() {
        return origem;
    }

    @Override
    public boolean pronta() {
        return fase == ReservaFase.PRONTA;
    }

    @Override
    public Optional<Marcador> marcador(String nome) {
        if (nome == null) return Optional.empty();
        // The first marker with the name wins when names repeat.
        for (Marcador m : marcadores) if (m.nome().equals(nome)) return Optional.of(m);
        return Optional.empty();
    }

    @Override
    public List<Marcador> marcadores(String prefixo) {
        String p = prefixo == null ? "" : prefixo;
        List<Marcador> saida = new java.util.ArrayList<>();
        // An empty prefix returns every marker. Each call builds a new list.
        for (Marcador m : marcadores) if (m.nome().startsWith(p)) saida.add(m);
        return saida;
    }

    @Override
    public List<net.minecraft.world.phys.AABB> piso() {
        return piso;
    }

    @Override
    public net.minecraft.world.phys.AABB limites() {
        return limites;
    }

    @Override
    public boolean entrar(ServerPlayer jogador, String entrada) {
        if (jogador == null || fase != ReservaFase.PRONTA) return false;
        if (!jogador.m_20194_().m_18695_() || jogador.m_213877_()) return false;

        Marcador destino = marcador(entrada).orElse(null);
        if (destino == null) return false;

        UUID id = jogador.m_20148_();

        // Membro de outra reserva nao entra aqui.
        ReservaImpl deOutra = ArenasServico.MEMBRO_DE.get(id);
        if (deOutra != null && deOutra != this) return false;
        if (deOutra == this && membros.ativo(id)) {
            // Ja e membro ativo daqui: so reposiciona.
            return posicionar(jogador, entrada);
        }

        // Observador de outra reserva nao entra aqui.
        ReservaImpl observando = ArenasServico.OBSERVA.get(id);
        if (observando != null && observando != this) return false;

        // The chunk check comes before the return point is written, so a refusal here leaves
        // nothing to undo.
        if (!carregado(destino.posicao())) return false;

        // Grava o ponto de retorno antes de teleportar.
        ArenasRetorno.escrever(jogador, ArenasRetorno.daqui(jogador, this.id, opcoes.koSemMorte()));

        ArenasRetorno.teleportar(jogador, nivel, destino.posicao(), destino.yaw(), destino.pitch());
        // O teleporte falhou: desfaz o retorno e nao vira membro.
        if (jogador.m_9236_() != nivel) {
            ArenasRetorno.limpar(jogador);
            return false;
        }
        // The observer role is dropped only after the teleport succeeded, so a failed entry leaves
        // the player observing.
        if (observando == this) {
            membros.deixarDeObservar(id);
            ArenasServico.OBSERVA.remove(id);
        }

        MembrosReserva.Membro membro = membros.entrar(id);
        // Quem ja chegou caido segue caido: entrar nao reanima.
        membro.koReportado = ChampionsNonlethalDamage.knockedDown(jogador);
        // These fields are reset on every entry, whatever the member record already held.
        membro.protegidoAte = 0L;
        membro.ultimoAtacante = null;
        entradaDe.put(id, entrada);
        // An old fall point is dropped, because ondeRecolocar prefers it over the entry just used.
        ondeCaiu.remove(id);
        // The reservation is recorded only after the teleport succeeded.
        ArenasServico.MEMBRO_DE.put(id, this);

        // A failed join into the instance is only logged. The player stays a member.
        entrarNaInstancia(jogador, false);
        ouvir(o -> o.aoEntrar(this, jogador));
        return true;
    }

    @Override
    public boolean posicionar(ServerPlayer jogador, String nome) {
        if (jogador == null || fase != ReservaFase.PRONTA || jogador.m_9236_() != nivel) return false;

        UUID id = jogador.m_20148_();
        // So quem ja e membro ou observador daqui.
        if (!membros.ativo(id) && !membros.observa(id)) return false;

        Marcador destino = marcador(nome).orElse(null);
        // "espectador" falls back to the computed spectator point only when no marker has that
        // exact name.
        if (destino == null && "espectador".equals(nome)) {
            destino = pontoEspectador(0);
        }
        if (destino == null || !carregado(destino.posicao())) return false;

        return ArenasRetorno.posicionar(jogador, destino.posicao(), destino.yaw(), destino.pitch());
    }

    /**
     * Um ponto de observar: os marcadores de espectador, em rodizio pela ordem; sem nenhum, o
     * centro dos limites, acima do piso.
     */
    Marcador pontoEspectador(int ordem) {
        java.util.List<Marcador> pontos = new java.util.ArrayList<>();
        for (Marcador m : marcadores) {
            if (ArenasNomes.espectador(m.nome())) pontos.add(m);
        }
        if (!pontos.isEmpty()) {
            // floorMod keeps the index in range for any order. With 3 points, order 4 gives index
            // 1 and order -1 gives index 2.
            return pontos.get(Math.floorMod(ordem, pontos.size()));
        }

        Vec3 centro = limites.m_82399_();
        double teto = limites.f_82292_ - 2.0;
        if (!piso.isEmpty()) {
            double pisoMax = Double.NEGATIVE_INFINITY;
            for (net.minecraft.world.phys.AABB caixa : piso) {
                pisoMax = Math.max(pisoMax, caixa.f_82292_);
            }
            // Por cima do piso, nunca acima do teto declarado.
            teto = Math.min(limites.f_82292_ - 1.0, pisoMax + 4.0);
        }
        return new Marcador("espectador",
                new Vec3(centro.f_82479_, Math.max(limites.f_82289_ + 1.0, teto), centro.f_82481_), 0f, 30f);
    }

    @Override
    public boolean sair(ServerPlayer jogador) {
        if (jogador == null) return false;
        UUID id = jogador.m_20148_();

        boolean membro = ArenasServico.MEMBRO_DE.get(id) == this;
        boolean observador = ArenasServico.OBSERVA.get(id) == this;
        if (!membro && !observador) return false;

        // The member and observer flags were read above. desligar clears both before the return
        // point is handed back.
        desligar(id);

        // Sem retorno a devolver, so sai da instancia.
        if (!ArenasRetorno.devolver(jogador)) {
            ChampionsInstanceService.leave(jogador);
        }

        if (membro) {
            ouvir(o -> o.aoSair(this, jogador, SaidaMotivo.PEDIDO));
        }
        // Reserva de teste vazia e liberada.
        if (membros.vazia() && membros.observadores().isEmpty() && ArenasServico.TESTES.contains(this.id)) {
            ArenasServico.liberar(this);
        }
        return true;
    }

    @Override
    public boolean observar(ServerPlayer jogador) {
        if (jogador == null || fase != ReservaFase.PRONTA || !jogador.m_20194_().m_18695_()) return false;
        UUID id = jogador.m_20148_();

        // Membro de alguma reserva nao observa.
        if (ArenasServico.MEMBRO_DE.containsKey(id)) return false;
        // Ja observando daqui: nada a fazer.
        if (ArenasServico.OBSERVA.get(id) == this) return true;

        // Ponto de observar, em rodizio pelos observadores.
        Marcador destino = pontoEspectador(membros.observadores().size());
        if (!carregado(destino.posicao())) return false;

        // Sai do observar de outra reserva.
        ReservaImpl anterior = ArenasServico.OBSERVA.get(id);
        // Here the previous reservation is always a different one, since observing this one
        // already returned true above.
        if (anterior != null) anterior.desligar(id);

        // Mesma regra do entrar: grava o retorno antes de teleportar.
        ArenasRetorno.escrever(jogador, ArenasRetorno.daqui(jogador, this.id, true));
        ArenasRetorno.teleportar(jogador, nivel, destino.posicao(), destino.yaw(), destino.pitch());
        // O teleporte falhou: desfaz o retorno.
        if (jogador.m_9236_() != nivel) {
            ArenasRetorno.limpar(jogador);
            return false;
        }

        // Zera a distancia de queda acumulada.
        jogador.f_19789_ = 0.0F;
        membros.observar(id);
        ArenasServico.OBSERVA.put(id, this);
        entrarNaInstancia(jogador, true);
        return true;
    }

    @Override
    public void esquecer(UUID jogador) {
        if (jogador == null) return;
        if (membros.esquecer(jogador)) {
            // Removed only while the entry still points at this reservation, so a mapping to
            // another reservation is kept. The same holds in desligar.
            ArenasServico.MEMBRO_DE.remove(jogador, this);
            entradaDe.remove(jogador);
            ondeCaiu.remove(jogador);
        }
    }

    @Override
    public Set<UUID> membros() {
        return membros.ids();
    }

    @Override
    public boolean foraDoPiso(ServerPlayer jogador) {
        if (jogador == null || piso3.isEmpty() || jogador.m_9236_() != nivel) return false;
        return PisoTeste.foraDoPiso(
                jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_(), noChao(jogador), piso3);
    }

    /**
     * Esta em cima de alguma coisa? Testa uma faixa fina logo abaixo dos pes, sem as bordas da
     * caixa do jogador: havendo colisao nela, esta no chao.
     */
    boolean noChao(ServerPlayer jogador) {
        net.minecraft.world.phys.AABB caixa = jogador.m_20191_();
        net.minecraft.world.phys.AABB faixa = new net.minecraft.world.phys.AABB(
                caixa.f_82288_ + 0.001, caixa.f_82289_ - 0.08, caixa.f_82290_ + 0.001,
                caixa.f_82291_ - 0.001, caixa.f_82289_ + 0.01, caixa.f_82293_ - 0.001);
        // The strip runs from 0.08 below the feet to 0.01 above and is inset 0.001 on each side. A
        // wall touching the player's sides therefore does not count as ground.
        return !nivel.m_45756_(jogador, faixa);
    }

    @Override
    public String instanciaVisibilidade() {
        return instancia;
    }

    @Override
    public void liberar() {
        ArenasServico.liberar(this);
    }

    @Override
    public boolean liberada() {
        return fase == ReservaFase.LIBERADA;
    }

    @Override
    public void definirEquipes(Map<UUID, Integer> membrosPorEquipe) {
        // The previous emptiness is read before redefining, so ArenasEquipes sees the transition.
        boolean tinha = !equipes.vazia();
        equipes.definir(membrosPorEquipe);
        ArenasEquipes.mudou(tinha, !equipes.vazia());
    }

    @Override
    public boolean aliados(UUID a, UUID b) {
        return equipes.aliados(a, b);
    }

    /** Limpa as equipes. */
    void limparEquipes() {
        definirEquipes(null);
    }

    @Override
    public Set<UUID> observadores() {
        return membros.observadores();
    }

    @Override
    public Optional<String> entradaPara(String prefixo, int time, int ordem) {
        return Optional.ofNullable(ArenasNomes.entradaPara(meta.marcadores.keySet(), prefixo, time, ordem));
    }

    // -- O desmoronamento --

    @Override
    public void desmoronar(List<net.minecraft.world.phys.AABB> pilares) {
        // Does nothing unless the reservation is PRONTA and has floor boxes. A null list restores
        // instead of collapsing.
        if (fase != ReservaFase.PRONTA || pisoMundo.isEmpty()) return;
        if (pilares == null) {
            // Sem lista: restaura o piso.
            restaurarPiso();
            return;
        }

        // A distancia de cada bloco para fora dos pilares decide a ordem da queda.
        List<net.minecraft.world.phys.AABB> ativos = new java.util.ArrayList<>();
        for (net.minecraft.world.phys.AABB p : pilares) if (p != null) ativos.add(p);
        // Sem pilar nenhum, mede a partir do centro: as bordas caem primeiro.
        final Vec3 centroLevar = ativos.isEmpty() ? limites.m_82399_() : null;

        // Os candidatos todos de uma vez, com a distancia ja medida: a fila e montada uma vez so,
        // depois de ordenar.
        List<long[]> novos = new java.util.ArrayList<>();
        for (com.dragonminez.champions.arenas.comum.Caixa caixa : pisoMundo) {
            for (int x = caixa.minX(); x <= caixa.maxX(); x++) {
                for (int z = caixa.minZ(); z <= caixa.maxZ(); z++) {
                    // Centro do bloco.
                    double cx = x + 0.5, cz = z + 0.5;
                    // Without pillars the weight is 1 plus the distance to the centre, so even the
                    // centre block stays above zero and still falls. A block centre 3 blocks from
                    // the centre weighs 4.0. With pillars, a distance of zero or less leaves that
                    // column standing.
                    double dano = centroLevar != null
                            ? 1.0 + Math.hypot(cx - centroLevar.f_82479_, cz - centroLevar.f_82481_)
                            : com.dragonminez.champions.arenas.comum.ArenasPilar.distanciaFora(ativos, cx, cz);
                    if (dano <= 0) continue;

                    for (int y = caixa.minY(); y <= caixa.maxY(); y++) {
                        long chave = net.minecraft.core.BlockPos.m_121882_(x, y, z);
                        // Fallen or already queued positions are skipped. A repeated call only
                        // appends the new positions, sorted among themselves, behind what is still
                        // queued.
                        if (desmoronados.containsKey(chave) || naFila.contains(chave)) continue;
                        // Milesimos bastam para a ordenacao: distancia alta cai primeiro.
                        novos.add(new long[] {chave, Math.round(dano * 1000.0)});
                    }
                }
            }
        }

        // Sorts from highest to lowest. Weights are rounded to thousandths, so 4.0 becomes the key
        // 4000. The sort is stable, so ties keep the box, x, z, y order they were collected in.
        novos.sort((a, b) -> Long.compare(b[1], a[1]));
        for (long[] novo : novos) {
            filaDesmorono.add(novo[0]);
            naFila.add(novo[0]);
        }
    }

    @Override
    public void restaurarPiso() {
        filaDesmorono.clear();
        naFila.clear();
        filaRestauro.clear();
        // desmoronados keeps insertion order, so blocks come back in the order they fell. Clearing
        // the fall queue and naFila first stops the floor from falling again while it is being
        // restored.
        filaRestauro.addAll(desmoronados.keySet());
    }

    boolean temObra() {
        return !filaDesmorono.isEmpty() || !filaRestauro.isEmpty();
    }

    /**
     * Anda a fila ate o prazo dado em nanos. Restaurar vem antes: o desmoronamento so anda
     * quando nao ha nada a restaurar.
     */
    void andarObra(long limiteNanos) {
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        int visto = 0;

        // Restauro: devolve os blocos guardados.
        while (!filaRestauro.isEmpty()) {
            long chave = filaRestauro.poll();
            BlockState guardado = desmoronados.get(chave);
            pos.m_122188_(chave);
            // A block in an unloaded chunk leaves this restore pass but stays in desmoronados, so
            // a later restaurarPiso queues it again.
            if (guardado == null || !carregado(Vec3.m_82512_(pos))) continue;

            nivel.m_7731_(pos, guardado, FLAGS);
            desmoronados.remove(chave);
            // The clock is read only every 32 blocks, so a call can overrun the deadline by up to
            // 31 blocks. Whatever is left stays queued for the next call.
            if (++visto % 32 == 0 && System.nanoTime() >= limiteNanos) return;
        }

        // Restauro por terminar: nada cai neste tick.
        if (!filaRestauro.isEmpty()) return;

        // Piso todo de volta: a vaga volta a valer como estava.
        if (desmoronados.isEmpty() && sujouVaga && filaDesmorono.isEmpty()) {
            // The flag is cleared only when every fallen block is back and nothing is queued to
            // fall.
            sujouVaga = false;
            // So volta a contar como intacta se estava intacta antes.
            if (vagaEraIntacta) {
                vaga.intacta = true;
                VagasServico.persistir();
            }
        }

        while (!filaDesmorono.isEmpty()) {
            long chave = filaDesmorono.poll();
            // Removed from naFila as soon as it is polled, so a later desmoronar call can queue
            // the same position again.
            naFila.remove(chave);
            pos.m_122188_(chave);
            // A position in an unloaded chunk is dropped without falling and without being
            // recorded.
            if (!carregado(Vec3.m_82512_(pos))) continue;

            BlockState atual = nivel.m_8055_(pos);
            // Positions where either check holds are skipped and nothing is saved for them.
            if (atual.m_60795_() || atual.m_155947_()) continue;

            // Marca a vaga como mexida ja no primeiro bloco que cai, e persiste.
            if (!sujouVaga) {
                sujouVaga = true;
                // The earlier state is read before it is overwritten. Only that value decides
                // whether a full restore marks the slot intact again.
                vagaEraIntacta = vaga.intacta;
                vaga.intacta = false;
                VagasServico.persistir();
            }

            // putIfAbsent keeps the first state saved for a position, so the restore puts back
            // what stood there before any fall.
            desmoronados.putIfAbsent(chave, atual);
            nivel.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
            // visto also counts the restored blocks. Particles follow its parity, so about every
            // other fallen block gets them.
            if ((visto & 1) == 0) {
                nivel.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.f_123794_, atual),
                        pos.m_123341_() + 0.5, pos.m_123342_() + 0.6, pos.m_123343_() + 0.5,
                        6, 0.3, 0.2, 0.3, 0.05);
            }

            if (++visto % 32 == 0 && System.nanoTime() >= limiteNanos) return;
        }
    }

    // -- Por dentro --

    /** Apaga a nocao do membership, sem avisar o dono, sem devolver nada e sem liberar a vaga. */
    void desligar(UUID id) {
        ArenasServico.MEMBRO_DE.remove(id, this);
        ArenasServico.OBSERVA.remove(id, this);
        membros.sair(id);
        membros.deixarDeObservar(id);
        entradaDe.remove(id);
        ondeCaiu.remove(id);
    }

    void guardarQueda(UUID id, Vec3 onde) {
        if (onde != null) ondeCaiu.put(id, onde);
    }

    /** Onde recolocar um membro: onde caiu, ou a entrada que usou (ou a padrao). */
    Vec3 ondeRecolocar(UUID id) {
        Vec3 queda = ondeCaiu.get(id);
        if (queda != null) return queda;
        String entrada = entradaDe.get(id);
        if (entrada == null) entrada = ArenasNomes.entradaPadrao(meta.marcadores.keySet());
        Marcador m = entrada == null ? null : marcador(entrada).orElse(null);
        return m == null ? limites.m_82399_() : m.posicao();
    }

    float yawEntrada(UUID id) {
        String entrada = entradaDe.get(id);
        Marcador m = entrada == null ? null : marcador(entrada).orElse(null);
        return m == null ? 0f : m.yaw();
    }

    /** O chunk onde este ponto mora esta carregado? */
    boolean carregado(Vec3 onde) {
        net.minecraft.core.BlockPos bloco = net.minecraft.core.BlockPos.m_274446_(onde);
        return nivel.m_7726_().m_7131_(
                net.minecraft.core.SectionPos.m_123171_(bloco.m_123341_()),
                net.minecraft.core.SectionPos.m_123171_(bloco.m_123343_())) != null;
    }

    /** A entrada mais perto do ponto; sem entradas, o primeiro marcador. */
    Marcador entradaMaisProxima(Vec3 de) {
        Marcador melhor = null;
        double menor = Double.MAX_VALUE;
        for (Marcador m : marcadores) {
            if (ArenasNomes.entrada(m.nome()) == null) continue;
            double d = m.posicao().m_82557_(de);
            if (d < menor) {
                menor = d;
                melhor = m;
            }
        }
        // Falls back to the first marker. The result is null only when there are no markers, and
        // conter then uses the centre of the bounds.
        if (melhor == null && !marcadores.isEmpty()) melhor = marcadores.get(0);
        return melhor;
    }

    /**
     * Contem quem saiu dos limites (com folga). Se o ouvinte sobrescreve {@code aoSairDosLimites},
     * um jogador e avisado ao dono no maximo a cada 500 ms; senao, e o observador sempre, o corpo
     * volta para a entrada mais proxima (ou o ponto de espectador).
     */
    void conter(ServerPlayer jogador, MembrosReserva.Membro ficha, long agora, boolean observador) {
        ArenasConfig.Geral cfg = ArenasConfig.get();
        // Em cena de combate a folga e maior.
        double folga = emCena(jogador) ? Math.max(cfg.margemContencao, cfg.margemContencaoCena) : cfg.margemContencao;
        if (limites.m_82400_(folga).m_82390_(jogador.m_20182_())) return;

        if (!observador && ouvinteLimites) {
            // Notifies at most once per 500 ms per member. Without a record, every call notifies.
            if (ficha != null && agora - ficha.ultimoAvisoLimites < 500L) return;
            if (ficha != null) ficha.ultimoAvisoLimites = agora;
            ouvir(o -> o.aoSairDosLimites(this, jogador));
            return;
        }

        Marcador destino = observador ? pontoEspectador(0) : entradaMaisProxima(jogador.m_20182_());
        Vec3 volta = destino == null ? limites.m_82399_() : destino.posicao();
        // 2.25 is 1.5 squared, so an observer already within 1.5 blocks of the point is not moved
        // again.
        if (observador && jogador.m_20182_().m_82557_(volta) < 2.25) return;
        // If the target chunk is not loaded, the player stays where they are until a later call.
        if (carregado(volta)) {
            ArenasRetorno.posicionar(jogador, volta,
                    destino == null ? jogador.m_146908_() : destino.yaw(),
                    destino == null ? 0f : destino.pitch());
        }
    }

    /**
     * Em cena de combate: cinematica ativa, lancado por um golpe, ocupado no coordenador ou
     * participante de um combate. Qualquer falha conta como fora de cena.
     */
    static boolean emCena(ServerPlayer jogador) {
        // LinkageError is also caught, so combat classes that cannot be loaded count as out of
        // scene.
        try {
            return com.dragonminez.champions.combat.ChampionsCinematicService.isActive(jogador)
                    || com.dragonminez.champions.fight.reactions.HitReactions.launched(jogador)
                    || com.dragonminez.champions.combat.ChampionsCombatCoordinator.isBusy(jogador.m_20148_())
                    || com.dragonminez.champions.combat.ChampionsCombatEngine.byParticipant(jogador.m_20148_()) != null;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Reserva[" + id + " modelo=" + meta.id + " vaga=" + vaga.indice
                + " " + fase + " dono=" + opcoes.dono() + "]";
    }
}
