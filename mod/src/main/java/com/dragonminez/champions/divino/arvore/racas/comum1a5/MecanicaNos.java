package com.dragonminez.champions.divino.arvore.racas.comum1a5;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.MecanicaDivina;
import com.dragonminez.champions.divino.MotivoFim;
import com.dragonminez.champions.divino.arvore.ArvoreDivinaIds;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.divino.arvore.servidor.ArvoreConfig;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.LadoDivino;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.racas2.comum.MedidasII;
import com.dragonminez.champions.divino.racas2.comum.PonteII;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base da mecanica de nos da arvore de uma raca. Envolve a mecanica de patamar 2 da raca numa camada
 * ({@link Sobreposto}) que intercepta os ganchos marcados com {@link PorCima} e entrega a raca contextos filtrados.
 */
public abstract class MecanicaNos<S, B extends MecanicaDivinaII<S>, J extends JogadorNos<S>> {

    /** Evento enviado ao cliente para a tela da arvore; {@link #ABRIU}, {@link #FECHOU} e {@link #PEGOU} sao os estados. */
    public static final int EV_ARVORE = 900, ABRIU = 1, FECHOU = 2, PEGOU = 3;

    /** A mecanica original da raca, que fica por baixo da camada. */
    protected final B base;
    /**
     * Player state is created on demand by jogador() and dropped only by podar(), so a player with
     * no form and no nodes on does not keep an entry.
     */
    private final Map<UUID, J> jogadores = new ConcurrentHashMap<>();
    /** Os padroes numericos de cada no jogavel; as chaves sao os nos que esta base oferece. */
    private final Map<String, Map<String, DivinoConfig.Par>> padroes;

    /**
     * The nos map is declared further down, but its initializer runs before this body, so it is
     * already empty and usable on the next line.
     */
    protected MecanicaNos(B base, Map<String, Map<String, DivinoConfig.Par>> padroes) {
        this.base = base;
        this.padroes = padroes;
        for (NoDivino no : ArvoreDivinaIds.ramoDe(base.raca())) nos.put(no.id(), no);
        // The layer is built last, after nos is filled. Intercepted calls pass through
        // trocarContexto, so the race receives filtered contexts.
        objeto = Sobreposto.criar(base, this, this::trocarContexto);
    }

    /**
     * Insertion order matters here: tela() sends a node's position in this map as its slot.
     */
    private final Map<String, NoDivino> nos = new LinkedHashMap<>();
    /** A camada sobreposta a {@link #base}; e ela que se registra no motor. */
    private final MecanicaDivinaII<S> objeto;

    /** O objeto que o motor chama. */
    public final MecanicaDivinaII<S> objeto() {
        return objeto;
    }

    public final B base() {
        return base;
    }

    /** De onde a base le o estado do jogador no jogo. */
    protected volatile PonteNos ponte = PonteNos.JOGO;

    public final void ponte(PonteNos nova) {
        // Null becomes NADA, so ponte is never null. The field is volatile, so a swap reaches
        // threads already running steps.
        ponte = nova == null ? PonteNos.NADA : nova;
    }

    protected abstract J novoJogador(UUID id);

    /**
     * It implements Marca so filtrado() recognises contexts built on it. The field eu is set only
     * after the wrapping context exists.
     */
    private final class Filtro implements Marca {
        final ContextoDivino c;
        final J jogador;
        /** O contexto filtrado que este filtro produz. */
        ContextoDivino eu;

        Filtro(ContextoDivino c, J jogador) {
            this.c = c;
            this.jogador = jogador;
        }

        @PorCima
        public double numero(String chave) {
            return numero(chave, c.emPvp());
        }

        @PorCima
        public double numero(String chave, boolean pvp) {
            // The real context's value is the fallback, so a subclass that does not override
            // numero leaves every number unchanged.
            return MecanicaNos.this.numero(jogador, chave, pvp, c.numero(chave, pvp));
        }

        @PorCima
        public void evento(int id, int a, int b) {
            c.evento(id, a, b);
            // The real context always gets the event. The subclass hears it only while a form is
            // active, and never for EV_ARVORE.
            if (id != EV_ARVORE && jogador.s != null) MecanicaNos.this.aoEvento(eu, jogador.s, jogador, id, a, b);
        }

        @PorCima
        public void guardaDesligada(boolean ativa) {
            c.guardaDesligada(MecanicaNos.this.guardaDesligada(jogador, ativa));
        }

        @PorCima
        public String tecnicaSemCarga(long minimoMs) {
            long minimo = MecanicaNos.this.semCargaMs(jogador, minimoMs);
            Object resultado = Primitivas.SEM_CARGA.chamar(c,
                    minimo
            );
            // The hook counts as armed only for a positive minimum and an empty-string result.
            MecanicaNos.this.aoArmarSemCarga(jogador, minimo, minimo > 0 && "".equals(resultado));
            // A null result is reported as "sem_gancho" rather than null.
            return resultado == null ? "sem_gancho" : (String) resultado;
        }

        @PorCima
        public String invocarDuplo(GanchosII.DuploPedido pedido) {
            // A null request goes through as null without asking the subclass.
            return c.invocarDuplo(pedido == null ? null : MecanicaNos.this.invocarDuplo(jogador, pedido));
        }
    }

    /** Troca o primeiro contexto ainda nao filtrado dos argumentos pelo seu filtrado. */
    private Object[] trocarContexto(Object[] args) {
        // Only the first unfiltered context is replaced. The array is cloned so the caller's
        // arguments stay untouched, and with nothing to swap the same array comes back.
        for (int i = 0; i < args.length; i++) if (args[i] instanceof ContextoDivino c && !filtrado(c)) {
            var copia = args.clone();
            copia[i] = filtrar(c);
            return copia;
        }
        return args;
    }

    private static boolean filtrado(ContextoDivino c) {
        return Sobreposto.cima(c) instanceof Marca;
    }

    /**
     * Devolve o contexto filtrado do jogador, reaproveitando o ultimo enquanto o contexto real for o mesmo.
     * Contextos sem jogador ou ja filtrados voltam como vieram.
     */
    public final ContextoDivino filtrar(ContextoDivino real) {
        if (real == null || real.jogadorId() == null || filtrado(real)) return real;
        var jogador = j(real);
        // The cache compares by identity: a new real context instance always builds a new filter,
        // even for the same player.
        if (jogador.real == real) return jogador.filtrado;
        var filtro = new Filtro(real, jogador);
        var ctx = Sobreposto.criar(real, filtro, null);
        // The filter needs its own wrapped context to hand to aoEvento, so eu is set before the
        // context is cached or returned.
        filtro.eu = ctx;
        jogador.real = real;
        jogador.filtrado = ctx;
        return ctx;
    }

    @PorCima
    public void aoTransformar(ContextoDivino c, S s) {
        var jogador = j(c);
        // Modes are cleared and the form recorded before the base runs, so the base never sees
        // modes left over from another form.
        jogador.limparModos();
        jogador.s = s;
        mecanica().aoTransformar(c, s);
    }

    @PorCima
    public void aoPasso(ContextoDivino base, S s, long dtMs) {
        var c = j(base);
        long ms = c.agoraMs();
        // Any change of form between steps clears modes left from the previous form.
        if (c.s != s) c.limparModos();
        c.c = base;
        c.s = s;
        boolean ok = ponte.emGuarda(base);
        // On the first step after leaving a form passoAgora is 0, so passoAntes becomes now and
        // the first interval is zero.
        c.passoAntes = c.passoAgora == 0L ? ms : c.passoAgora;
        c.passoAgora = ms;
        long exato = c.avisoEm;
        c.avisoEm = 0L;
        // Edge detection: guard off last step and on now gives apertou true and soltou false. A
        // pending notice forces apertou on any step.
        c.apertou = exato > 0L || ok && !c.guarda;
        c.soltou = !ok && (c.guarda || exato > 0L);
        c.exato = exato > 0L;
        // With a notice pending, the smaller of now and the stored notice value is kept.
        if (c.apertou) c.guardaDesde = exato > 0L ? Math.min(ms, exato) : ms;
        c.guarda = ok;
        // The subclass step runs both before and after the base step; the last argument tells
        // which.
        passo(base, s, c, ms, dtMs, false);
        mecanica().aoPasso(base, s, dtMs);
        passo(base, s, c, ms, dtMs, true);
    }

    /** Um aviso de guarda na forma atual e lido no proximo passo. */
    @PorCima
    public void aoGuarda(ContextoDivino c, S s, boolean ativa, long cooldownMs) {
        mecanica().aoGuarda(c, s, ativa, cooldownMs);
        var j = j(c);
        // The notice counts only for the player's current form. It is stored as at least 1, so a
        // zero cooldown still reads as a notice.
        if (ativa && j.s == s) j.avisoEm = Math.max(1L, cooldownMs);
    }

    @PorCima
    public void aoGuardar(ContextoDivino c, S s, double fracao) {
        // Node state is cleared before the base stores the form.
        sair(c, j(c), s);
        lado().aoGuardar(c, s, fracao);
    }

    @PorCima
    public boolean aoRestaurar(ContextoDivino c, S s, long duracaoMs) {
        var j = j(c);
        j.limparModos();
        j.s = s;
        return lado().aoRestaurar(c, s, duracaoMs);
    }

    @PorCima
    public void aoPerderGuardado(ContextoDivino c, S s) {
        // jogadorSe does not create an entry for an unknown player. State is cleared only when the
        // lost form is the current one.
        var j = jogadorSe(c.jogadorId());
        if (j != null && j.s == s) sair(c, j, s);
        lado().aoPerderGuardado(c, s);
    }

    @PorCima
    public void aoDestransformar(ContextoDivino base, S s, MotivoFim m) {
        var c = j(base);
        sair(base, c, s);
        mecanica().aoDestransformar(base, s, m);
        // sair() returns early for a different form, so c and s are cleared here again before
        // pruning.
        c.c = null;
        c.s = null;
        podar(c);
    }

    /** Chamado ao sair da forma, antes de a base limpar o estado do jogador. */
    protected void aoSair(ContextoDivino c, J jogador, S forma) {
    }

    private void sair(ContextoDivino c, J jogador, S forma) {
        // A call for some other form is ignored while a form is active. With no form set, it
        // always proceeds.
        if (jogador.s != null && jogador.s != forma) return;
        // The hook runs before anything is cleared, so the subclass still sees the full state.
        aoSair(c, jogador, forma);
        jogador.limparModos();
        jogador.provas.clear();
        jogador.c = null;
        jogador.s = null;
        jogador.filtrado = null;
        jogador.real = null;
        jogador.exato = false;
        jogador.soltou = false;
        jogador.apertou = false;
        jogador.guarda = false;
        jogador.avisoEm = 0L;
        jogador.passoAgora = 0L;
        jogador.passoAntes = 0L;
    }

    /** Os eventos da mecanica de baixo seguidos dos eventos proprios dos nos, sem repeticao. */
    @PorCima
    public List<String> eventos() {
        // Base events come first and keep their order; node events already present are skipped.
        // The result is immutable.
        List<String> saida = new ArrayList<>(medidas().eventos());
        for (String evento : eventosDosNos())
            if (!saida.contains(evento)) saida.add(evento);
        return List.copyOf(saida);
    }

    /** Os eventos proprios dos nos desta base. */
    public abstract List<String> eventosDosNos();

    public final void ligar(UUID id, String no) {
        jogador(id).ligados.add(no);
    }

    public final void desligar(UUID id, String no) {
        var jogador = jogadores.get(id);
        if (jogador == null) return;
        // aoDesligar runs only if the node was really on. Unlike ligar, this never creates an
        // entry.
        if (jogador.ligados.remove(no)) aoDesligar(jogador, no);
        podar(jogador);
    }

    protected void aoDesligar(J jogador, String no) {
    }

    public final J jogador(UUID id) {
        return jogadores.computeIfAbsent(id, this::novoJogador);
    }

    public final J jogadorSe(UUID id) {
        return id == null ? null : jogadores.get(id);
    }

    protected final J donoDe(S forma) {
        // Linear scan with an identity comparison; the first match wins.
        if (forma != null) for (J jogador : jogadores.values()) if (jogador.s == forma) return jogador;
        return null;
    }

    public final int jogadores() {
        return jogadores.size();
    }

    /** Descarta o estado de um jogador sem forma, sem nos ligados e sem recargas pendentes. */
    private void podar(J jogador) {
        // An entry stays while in a form or with any node on. Expired cooldowns (until <= now) are
        // dropped first, then the entry goes only if none remain.
        if (jogador.c != null || !jogador.ligados.isEmpty()) return;
        if (!jogador.recargas.isEmpty()) {
            long agora = DivinoServico.agora();
            jogador.recargas.values().removeIf(ate -> ate <= agora);
        }
        // Two-argument remove drops the entry only if the map still holds this same object.
        if (jogador.recargas.isEmpty()) jogadores.remove(jogador.id, jogador);
    }

    public final Map<String, Map<String, DivinoConfig.Par>> padroes() {
        return padroes;
    }

    public final Set<String> nosJogaveis() {
        return padroes.keySet();
    }

    /** O estado do jogador deste contexto. */
    protected final J j(ContextoDivino c) {
        return jogador(c.jogadorId());
    }

    /** O no esta ligado pelo jogador e ativo no ambiente (com ou sem PvP). */
    protected final boolean vale(J s, String id, boolean pvp) {
        // Both the player's choice and the server switch are required.
        return s != null && s.ligados.contains(id) && ligado(id, pvp);
    }

    protected final boolean vale(ContextoDivino c, J s, String id) {
        return vale(s, id, c.emPvp());
    }

    /** O no existe nesta raca, esta ativo no servidor e, em PvP, tambem ativo para PvP. */
    protected final boolean ligado(String no, boolean pvp) {
        var template = this.nos.get(no);
        var config = ArvoreConfig.servidor();
        // An id unknown to this race is never on.
        return template != null && config.noAtivo(template) && (!pvp || config.noPvpAtivo(template));
    }

    /** O valor passou do limiar e o no esta ligado. */
    protected final boolean aberto(String no, long a, long n, boolean pvp) {
        // Strictly greater: a equal to n does not open.
        return a > n && ligado(no, pvp);
    }

    protected double numero(J jogador, String chave, boolean pvp, double fallback) {
        return fallback;
    }

    protected void passo(ContextoDivino c, S s, J j, long agoraMs, long dtMs, boolean depois) {
    }

    protected void aoEvento(ContextoDivino base, S s, J j, int id, int a, int b) {
    }

    protected boolean guardaDesligada(J j, boolean original) {
        return original;
    }

    protected GanchosII.DuploPedido invocarDuplo(J j, GanchosII.DuploPedido pedido) {
        return pedido;
    }

    protected long semCargaMs(J j, long minimoMs) {
        return minimoMs;
    }

    protected void aoArmarSemCarga(J j, long minimoMs, boolean armado) {
    }

    /** Executa a habilidade do no; texto vazio significa sucesso, outro texto e o motivo da recusa. */
    protected abstract String habilidade(ContextoDivino base, S s, J j, String habilidade, int nivel, long agoraMs);

    public final String usar(UUID id, String no, int nivel) {
        var jogador = jogadores.get(id);
        // usar never creates an entry. It needs a stored context and form, which only a step or a
        // transform sets.
        if (jogador == null || jogador.c == null || jogador.s == null) return "sem_forma";
        ContextoDivino c = jogador.c;
        long agoraMs = c.agoraMs();
        // The cooldown check comes before the switch check, so a node on cooldown reports
        // "recarga" even if it was switched off.
        if (recargaMs(id, no) > 0L) return "recarga";
        if (!ligado(no, c.emPvp())) return c.emPvp() ? "pvp_desligado" : "no_desligado";
        String resultado = habilidade(c, jogador.s, jogador, no, nivel, agoraMs);
        // A null result is treated as success.
        if (resultado == null) resultado = "";
        if (resultado.isEmpty()) {
            // Cooldown and the screen event happen only on success.
            if (recarregaAoUsar(jogador, no)) recarregar(c, jogador, no, agoraMs);
            tela(c, no, 1);
        }
        return resultado;
    }

    protected boolean recarregaAoUsar(J jogador, String no) {
        return true;
    }

    protected final void recarregar(ContextoDivino c, J s, String no, long agoraMs) {
        long recargaMs = ms(c, no, "recargaS");
        // For example, recargaS 2.5 stores now plus 2500 ms. A value of 0 or less removes any
        // pending cooldown.
        if (recargaMs > 0) s.recargas.put(no, agoraMs + recargaMs);
        else s.recargas.remove(no);
    }

    public final long recargaMs(UUID id, String no) {
        var jogador = jogadores.get(id);
        if (jogador == null) return 0L;
        Long ate = jogador.recargas.get(no);
        // Remaining time, never negative: until 10000 and now 7500 gives 2500. The context clock
        // is used in a form, the server clock otherwise.
        return ate == null ? 0L
                : Math.max(0L, ate - (jogador.c != null ? jogador.c.agoraMs() : DivinoServico.agora()));
    }

    /** O numero configurado do no; uma chave sem padrao e erro de programa. */
    protected final double n(boolean pvp, String no, String chave) {
        DivinoConfig.Par par = padroes.getOrDefault(no, Map.of()).get(chave);
        // Every key read must have a default in padroes; the default for the given side is what
        // the server config falls back on.
        if (par == null) throw new IllegalArgumentException(no + "." + chave);
        return ArvoreConfig.servidor().numero(nos.get(no), chave, pvp, par.de(pvp));
    }

    protected final double n(ContextoDivino c, String no, String chave) {
        return n(c.emPvp(), no, chave);
    }

    protected final int ni(ContextoDivino c, String no, String chave) {
        // Math.round rounds halves up, so 2.5 becomes 3.
        return (int) Math.round(n(c, no, chave));
    }

    /** Um numero em segundos convertido para milissegundos, nunca negativo. */
    protected final long ms(ContextoDivino c, String no, String chave) {
        // For example, 1.5 gives 1500 and -2 gives 0.
        return Math.max(0L, Math.round(n(c, no, chave) * 1000.0));
    }

    protected static Map<String, DivinoConfig.Par> numeros(Object... valores) {
        return PonteII.padroes(valores);
    }

    protected final void contar(S forma, String contador, long quantidade) {
        // Nothing is counted for a null form, a non-positive amount, or when the base has no
        // counters for the form.
        var piso = forma != null && quantidade > 0 ? medidas().contagens(forma) : null;
        if (piso != null) piso.somar(contador, quantidade);
    }

    protected final void contar(S forma, String contador) {
        contar(forma, contador, 1);
    }

    protected final void provou(J jogador, S forma, String habilidade, String chave, long janelaMs) {
        // The count comes from the proof; defaults are 1 and 60 s (60000 ms) when the demo gives
        // none. A zero count adds nothing.
        contar(forma, chave, jogador.prova(chave).ok(janelaMs, daDemo(habilidade, "n", 1),
                daDemo(habilidade, "segundos", 60) * 1000L));
    }

    protected final void falhou(J jogador, String chave) {
        var prova = jogador.provas.get(chave);
        // Without a proof for the key, nothing happens.
        if (prova != null) prova.falhou();
    }

    /** Le um inteiro da demonstracao do no (raiz, "a" ou "b"); sem valor legivel, usa o padrao. */
    private int daDemo(String no, String chave, int fallback) {
        try {
            JsonObject demo = ArvoreConfig.servidor().demonstracaoOuPadrao(nos.get(no));
            // The root is tried first, then "a", then "b". Only an object with both "evento" and
            // the key is read.
            for (String caminho : List.of("", "a", "b")) {
                JsonElement e = caminho.isEmpty() ? demo : demo.get(caminho);
                if (e != null && e.isJsonObject() && e.getAsJsonObject().has("evento") && e.getAsJsonObject().has(chave))
                    return e.getAsJsonObject().get(chave).getAsInt();
            }
        } catch (RuntimeException ignored) {
        }
        // Any runtime failure while reading, such as a missing demo or a non-integer value, also
        // ends here.
        return fallback;
    }

    protected final void tela(ContextoDivino c, String no, int nivel) {
        // The slot is the node's position in nos. An unknown node gets nos.size().
        int slot = 0;
        for (String id : nos.keySet()) {
            if (id.equals(no)) break;
            slot++;
        }
        c.evento(EV_ARVORE, slot, nivel); // o filtro nao repassa este evento ao aoEvento
    }

    private MecanicaDivina<S> mecanica() {
        return base;
    }

    private LadoDivino<S> lado() {
        return base;
    }

    @SuppressWarnings("unchecked")
    private MedidasII<S> medidas() {
        // The base must also implement MedidasII; otherwise eventos() and contar() fail with
        // ClassCastException.
        return (MedidasII<S>) base;
    }

    /** Identifica os contextos ja filtrados por esta base. */
    private interface Marca {
    }
}
