/*
 * Ties one player's divine mechanic to its typed state, forwards game events to the matching
 * mechanic hook (most of them first releasing the scene wait in cena), and keeps per-session
 * clocks, audience and two bounded queues. Sessions are built only through iniciar or
 * iniciarTreino, which create the state with novoEstado and call aoTransformar on it before
 * returning. Pending strikes enter through enfileirar or enfileirarLote and leave all at once
 * through tirarFila. Charges enter through enfileirarCobranca, leave through tirarCobrancas, and
 * entregar hands them to a consumer until told to stop. In training mode both queues refuse input,
 * and posture, movement cost and the mechanic's visible fill are neutralised.
 */
package com.dragonminez.champions.divino;

import com.dragonminez.champions.divino.troca.GanchoSessao;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Sessão divina de um jogador: liga a mecânica ao seu estado tipado e guarda
 * os campos comuns a todas as sessões (jogador, relógios, filas, audiência).
 * Em modo treino a mecânica não contribui para postura, custo de movimento,
 * visível nem filas.
 */
public final class SessaoDivina<S> {

    /** Golpe pendente enfileirado pela mecânica. */
    public record PedidoGolpe(UUID alvo, double mult, TipoGolpe tipo, String id, double alcance, int lote) {
        /**
         * Requests built this way have NaN reach and lot 0, so they belong to no batch;
         * enfileirarLote only hands out lot ids starting at 1.
         */
        public PedidoGolpe(UUID alvo, double mult, TipoGolpe tipo, String id) {
            this(alvo, mult, tipo, id, Double.NaN, 0);
        }
    }

    /**
     * Cap on pending strikes; once it is reached, new requests are refused and nothing already
     * queued is dropped.
     */
    public static final int FILA_MAX = 16;

    /**
     * Cap on queued charges; past it, a new charge is merged into an existing entry instead of
     * being refused.
     */
    public static final int COBRANCAS_MAX = 32;

    public record Cobranca(UUID atacante, BigDecimal valor, boolean pvp, String id) {
    }

    public final MecanicaDivina<S> mecanica;
    public final S estado;
    public final RacaDivina raca;
    public final UUID jogador;
    public final DomEntrada dom = new DomEntrada();
    public final long inicioMs;
    public final boolean treino;
    public int nivelKit;
    /**
     * Starts at the session start time, so the first tick's delta is measured from when the
     * session began.
     */
    public long ultimoPassoMs;
    /**
     * Zero means no PvP has been recorded, and emPvp then always answers false.
     */
    public long ultimoPvpMs;
    /**
     * The session counts as suppressed while the current time is strictly before this instant.
     */
    public long suprimidoAte;
    public long ultimoEnvioMs;

    public double fatorDreno = 1D;

    public PainelDados ultimoPainel;
    public String encerrar;
    /** Último {@link VisivelDados} enviado. */
    public VisivelDados ultimoVisivel;
    public long ultimoVisivelMs;
    public long ultimaAudienciaMs;
    public int serialVisivel;
    public final Set<UUID> audiencia = new HashSet<>();
    /**
     * Zero means a training session with no deadline, as stored by iniciarTreino.
     */
    public long treinoAte;
    public final EsperaCena cena = new EsperaCena();

    private final List<PedidoGolpe> fila = new ArrayList<>(2);
    private final List<Cobranca> cobrancas = new ArrayList<>(2);

    /**
     * Next batch id. It resets to 1 after passing 1,000,000, so handed-out ids stay in
     * 1..1,000,000 and never collide with lot 0 of unbatched requests.
     */
    private int proximoLote = 1;
    /** Quantas mortes foram evitadas nesta sessão. */
    public int mortesEvitadas;

    private SessaoDivina(MecanicaDivina<S> mecanica, S estado, UUID jogador, long agora, boolean treino) {
        this.mecanica = mecanica;
        this.estado = estado;
        this.raca = mecanica.raca();
        this.jogador = jogador;
        this.inicioMs = agora;
        this.ultimoPassoMs = agora;
        this.treino = treino;
    }

    /** Inicia uma sessão NORMAL via a mecânica, invocando o gancho
     *  {@link MecanicaDivina#aoTransformar} com o contexto vivo. */
    public static <S> SessaoDivina<S> iniciar(MecanicaDivina<S> mecanica, ContextoDivino ctx) {
        // The state is created first and handed both to the session and to aoTransformar, so the
        // hook works on the same object the session keeps.
        SessaoDivina<S> s = new SessaoDivina<>(mecanica, mecanica.novoEstado(ctx), ctx.jogadorId(), ctx.agoraMs(), false);
        mecanica.aoTransformar(ctx, s.estado);
        return s;
    }

    /** Inicia uma sessão de TREINO via a mecânica; duração não positiva = sem prazo. */
    public static <S> SessaoDivina<S> iniciarTreino(MecanicaDivina<S> mecanica, ContextoDivino ctx, long duracaoMs) {
        SessaoDivina<S> s = new SessaoDivina<>(mecanica, mecanica.novoEstado(ctx), ctx.jogadorId(), ctx.agoraMs(), true);
        // Example: now 5000 with duration 3000 stores 8000; a duration of 0 or less stores 0.
        s.treinoAte = duracaoMs > 0L ? ctx.agoraMs() + duracaoMs : 0L;
        mecanica.aoTransformar(ctx, s.estado);
        return s;
    }

    /**
     * Strict comparison: at exactly suprimidoAte the session is already free.
     */
    public boolean suprimida(long agora) { return agora < suprimidoAte; }

    /** Se houve PvP há no máximo {@code janelaMs}. */
    public boolean emPvp(long agora, long janelaMs) {
        // Example: last PvP at 10000 with a 5000 window counts at 15000 but not at 15001.
        return ultimoPvpMs > 0L && agora - ultimoPvpMs <= janelaMs;
    }

    public boolean atualizarCena(boolean agachado, boolean morteEvitadaAtiva, long agora, long maturacaoMs) {
        // Elapsed time is counted from session start, and in training death avoidance never counts
        // as active for the scene.
        return cena.passo(agachado, !treino && morteEvitadaAtiva, agora - inicioMs, maturacaoMs);
    }

    /** Tick da mecânica; o delta é limitado a [0, 1000] ms. */
    public void passo(ContextoDivino c) { long n = c.agoraMs(); long d = Math.max(0L, Math.min(1000L, n - ultimoPassoMs)); ultimoPassoMs = n; mecanica.aoPasso(c, estado, d); }

    /** Pedido criado pela mecânica; supressão não permite mutação. */
    public void contribuirCausado(ContextoDivino c, GolpeDivino g, PedidosDano p) { cena.soltar(); if (!c.suprimido()) mecanica.contribuirCausado(c, estado, g, p); }

    /** Recebido, idem ao causado. */
    public void contribuirRecebido(ContextoDivino c, GolpeDivino g, PedidosDano p) { cena.soltar(); if (!c.suprimido()) mecanica.contribuirRecebido(c, estado, g, p); }

    /**
     * Unlike most event forwards this one does not release the scene wait, and it is skipped
     * entirely while suppressed.
     */
    public void resolvido(ContextoDivino c, GolpeDivino g, DivinoTetos.Resultado r) { if (!c.suprimido()) mecanica.aoResolverRecebido(c, estado, g, r); }

    /**
     * The mechanic hook runs before GanchoSessao, so the latter sees whatever the mechanic just
     * changed in the state.
     */
    public void acertou(ContextoDivino c, GolpeDivino g) { cena.soltar(); mecanica.aoAcertar(c, estado, g); GanchoSessao.acertou(this, c, g); }

    public void apanhou(ContextoDivino c, GolpeDivino g) { cena.soltar(); mecanica.aoApanhar(c, estado, g); GanchoSessao.apanhou(this, c, g); }

    public void moveu(ContextoDivino c, Movimento m) { cena.soltar(); mecanica.aoMover(c, estado, m); }

    public void defesaPerfeita(ContextoDivino c, TipoDefesa tipo, UUID agressor) { cena.soltar(); mecanica.aoDefesaPerfeita(c, estado, tipo, agressor); GanchoSessao.defesaPerfeita(this, c, agressor); }

    public void quebrouPostura(ContextoDivino c, UUID alvo) { cena.soltar(); mecanica.aoQuebrarPostura(c, estado, alvo); }

    public void posturaQuebrada(ContextoDivino c) { cena.soltar(); mecanica.aoPosturaQuebrada(c, estado); }

    public void derrotou(ContextoDivino c, UUID alvo) { cena.soltar(); mecanica.aoDerrotar(c, estado, alvo); }

    /**
     * Every queued charge is discarded before the mechanic hook runs, so charges pending at this
     * point are never returned by tirarCobrancas.
     */
    public void morteEvitada(ContextoDivino c) { cena.soltar(); mortesEvitadas++; cobrancas.clear(); mecanica.aoMorteEvitada(c, estado); }

    /**
     * Suppression short-circuits the call, so the mechanic hook is not invoked at all; the scene
     * is released either way.
     */
    public boolean chamadoDeAlma(ContextoDivino c) { cena.soltar(); return !c.suprimido() && mecanica.aoChamadoDeAlma(c, estado); }

    public double fatorPostura(ContextoDivino c, GolpeDivino g) {
        // Training, suppression and a non-finite factor (NaN or infinity) all yield the neutral 1.
        if (treino || c.suprimido()) return 1D;
        double f = mecanica.fatorPostura(c, estado, g);
        return Double.isFinite(f) ? f : 1D;
    }

    /**
     * The mechanic's factor always passes through DivinoLimites.custoMovimento; training returns 1
     * without asking the mechanic.
     */
    public double fatorCustoMovimento(ContextoDivino c, Movimento m) { return treino ? 1D : DivinoLimites.custoMovimento(mecanica.fatorCustoMovimento(c, estado, m)); }

    /**
     * A null answer from the mechanic becomes SEM_REGRA, so callers never receive null.
     */
    public AvaliacaoTreino avaliarTreino(ContextoDivino c) { AvaliacaoTreino a = mecanica.avaliarTreino(c, estado); return a == null ? AvaliacaoTreino.SEM_REGRA : a; }

    /**
     * Checks run in order and the first failure names the refusal: suppressed, kit item off, kit
     * level below 1, then cooldown. Cooldown applies only when the mechanic says this action
     * respects it. Example: recargaAteMs 9000 refuses at 8000 with "recarga" and proceeds at 9000.
     */
    public ResultadoDom usarDom(ContextoDivino c, DomEntrada.Acao acao, int slot, long recargaAteMs) {
        if (c.suprimido()) return ResultadoDom.recusado("suprimido");
        if (!c.item(ItemKit.DOM)) return ResultadoDom.recusado("desligado");
        if (c.nivelKit() < 1) return ResultadoDom.recusado("maestria");
        if (mecanica.domRespeitaRecarga(estado, acao) && c.agoraMs() < recargaAteMs) return ResultadoDom.recusado("recarga");
        ResultadoDom res = mecanica.aoUsarDom(c, estado, acao, slot);
        // Only a use that really happened releases the scene; a refusal or null leaves it waiting,
        // and null is reported as NADA.
        if (res != null && res.usado()) cena.soltar();
        return res == null ? ResultadoDom.NADA : res;
    }

    public void trocouMundo(ContextoDivino c) { mecanica.aoTrocarMundo(c, estado); }

    /**
     * The dom entry is cancelled and the strike queue cleared before the hook runs; the charge
     * list is left as it is.
     */
    public void fim(ContextoDivino c, MotivoFim motivo) { dom.cancelar(); fila.clear(); mecanica.aoDestransformar(c, estado, motivo); }

    /**
     * Without the PAINEL kit item the panel comes back empty rather than null.
     */
    public PainelDados painel(ContextoDivino c) { PainelDados p = new PainelDados(); if (c.item(ItemKit.PAINEL)) mecanica.painel(c, estado, p); return p; }

    /**
     * In training the mechanic adds nothing, but GanchoSessao.visivel still fills the same object.
     */
    public VisivelDados visivel(ContextoDivino c) { VisivelDados v = new VisivelDados(); if (!treino) mecanica.visivel(c, estado, v); GanchoSessao.visivel(this, c, v); return v; }

    /**
     * ENFILEIRA um alvo pro PRÓXIMO golpe da mecânica. No-op em treino.
     */
    public boolean enfileirar(PedidoGolpe pedido) {
        // Every refusal returns false without changing the queue.
        if (treino || pedido == null || pedido.alvo() == null || fila.size() >= FILA_MAX) return false;
        fila.add(pedido);
        return true;
    }

    /**
     * ENFILEIRA uma rajada inteira num ÚNICO lote: alvos distintos, na ordem recebida,
     * até {@code limite} (mínimo 1). Tudo ou nada quanto à capacidade da fila.
     */
    public boolean enfileirarLote(List<ContextoDivino.AlvoGolpe> alvos,
                                  TipoGolpe corpo,
                                  String golpeKey,
                                  double alcance,
                                  int limite) {
        if (treino || alvos == null || alvos.isEmpty()) return false;
        List<PedidoGolpe> novos = new ArrayList<>(alvos.size());
        Set<UUID> vistos = new HashSet<>();
        // The batch id is consumed even when the batch is refused later.
        int id = proximoLote++;
        if (proximoLote > 1_000_000) proximoLote = 1;
        for (ContextoDivino.AlvoGolpe alvo : alvos) {
            // A limit below 1 acts as 1. Example: five distinct targets with limite 3 keep the
            // first three.
            if (novos.size() >= Math.max(1, limite)) break;
            // Null entries and repeated targets are skipped without counting toward the limit; for
            // a repeated target the first occurrence and its mult win.
            if (alvo == null || alvo.alvo() == null || !vistos.add(alvo.alvo())) continue;
            novos.add(new PedidoGolpe(alvo.alvo(), alvo.mult(), corpo, golpeKey, alcance, id));
        }
        // All or nothing: with 14 already queued, a batch of 3 would make 17 > 16, so none of it
        // is added.
        if (novos.isEmpty() || fila.size() + novos.size() > FILA_MAX) return false;
        fila.addAll(novos);
        return true;
    }

    /**
     * TIRA a fila inteira pro chamador resolver e a limpa.
     */
    public List<PedidoGolpe> tirarFila() {
        // An immutable snapshot is taken before clearing, so the returned list does not change
        // when the queue is cleared or refilled.
        if (fila.isEmpty()) return List.of();
        List<PedidoGolpe> tirados = List.copyOf(fila);
        fila.clear();
        return tirados;
    }

    /**
     * Enfileira uma cobrança positiva. Com a fila cheia, soma à última cobrança
     * do mesmo atacante, ou à última da lista se não houver.
     */
    public boolean enfileirarCobranca(Cobranca cobranca) {
        // Null, zero or negative values are refused, and in training every charge is refused.
        if (treino || cobranca == null || cobranca.valor() == null
            || cobranca.valor().signum() <= 0) return false;
        if (cobrancas.size() < COBRANCAS_MAX) {
            cobrancas.add(cobranca);
            return true;
        }
        // Searches backwards for the latest entry from the same attacker and falls back to the
        // last entry; Objects.equals lets a null attacker match another null attacker.
        int melhor = cobrancas.size() - 1;
        for (int i = cobrancas.size() - 1; i >= 0; i--) {
            if (Objects.equals(cobrancas.get(i).atacante(), cobranca.atacante())) {
                melhor = i;
                break;
            }
        }
        Cobranca atual = cobrancas.get(melhor);
        // The merged entry keeps the older attacker and id, sums the values and is PvP if either
        // was. Example: 5 merged with 3 becomes 8.
        cobrancas.set(melhor, new Cobranca(atual.atacante(), atual.valor().add(cobranca.valor()),
            atual.pvp() || cobranca.pvp(), atual.id()));
        return true;
    }

    /**
     * Same snapshot-then-clear pattern as tirarFila, returning the charges in queue order.
     */
    public List<Cobranca> tirarCobrancas() {
        if (cobrancas.isEmpty()) return List.of();
        List<Cobranca> tiradas = List.copyOf(cobrancas);
        cobrancas.clear();
        return tiradas;
    }

    public boolean temCobrancas() {
        return !cobrancas.isEmpty();
    }

    /**
     * podeSeguir is asked before each charge, so a false stops before that charge is delivered,
     * and the return value counts only delivered ones. Example: three charges with answers true,
     * true, false deliver two and return 2.
     */
    public static int entregar(List<Cobranca> cobrancas,
                               Consumer<Cobranca> daño,
                               BooleanSupplier podeSeguir) {
        if (cobrancas == null || cobrancas.isEmpty()) return 0;
        int n = 0;
        for (Cobranca cobranca : cobrancas) {
            if (!podeSeguir.getAsBoolean()) break;
            daño.accept(cobranca);
            n++;
        }
        return n;
    }

    /**
     * Sums the pending charges without removing them; an empty list gives zero.
     */
    public BigDecimal totalCobrancas() {
        BigDecimal total = BigDecimal.ZERO;
        for (Cobranca cobranca : cobrancas) total = total.add(cobranca.valor());
        return total;
    }
}
