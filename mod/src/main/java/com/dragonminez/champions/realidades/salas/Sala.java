package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.prototipos.PrototiposModulo;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;
import com.dragonminez.champions.realidades.servidor.api.SalaExecucao;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/** Base de toda sala: inimigos vivos, vitória/falha e teste de campo plugado. */
public abstract class Sala implements SalaExecucao {

    protected final SubidaContexto ctx;
    protected final Mundo mundo;
    protected final SalasConfig cfg;
    protected final Marcadores marc;
    /** O lugar. Em sala de teste de campo é o lugar do CONFRONTO de mesmo índice. */
    protected final Marcadores.Sala lugar;
    protected final ConteudoRealidade conteudo;
    protected final Random rnd;
    protected final TipoSala tipo;
    protected final int indice;

    protected Estado estado = Estado.ANDANDO;
    private boolean encerrada, comecou;
    protected long inicio;

    /** Inimigos vivos: UUID → era elite. */
    protected final Map<String, Boolean> inimigos = new LinkedHashMap<>();
    protected int mortos;
    private int proximoSpawn;

    private final Map<UUID, Long> caidos = new LinkedHashMap<>();

    TesteCampo teste;            // null = sem teste
    private boolean premiada;

    /** UUID do inimigo segurado → instante até quando fica segurado. */
    private final Map<String, Long> segurados = new LinkedHashMap<>();
    /** UUIDs de inimigos que sumiram do mundo sem morrer. */
    protected final Set<String> sumidos = new LinkedHashSet<>();
    /** Por que a sala acabou. */
    protected String motivo = "";

    protected Sala(SubidaContexto ctx, Mundo mundo, SalasConfig cfg, Marcadores marc,
                   ConteudoRealidade conteudo, Random rnd, TipoSala tipo, int indice) {
        this.ctx = ctx; this.mundo = mundo; this.cfg = cfg; this.marc = marc;
        // For a field test this looks up the CONFRONTO key at the same index, so both rooms share
        // spawns, centre, radius and arrival point.
        this.lugar = marc.sala(Marcadores.chaveSala(
                tipo == TipoSala.TESTE_CAMPO ? TipoSala.CONFRONTO : tipo, indice));
        this.conteudo = conteudo; this.rnd = rnd; this.tipo = tipo; this.indice = indice;
    }

    // ===== o laço padrão =====

    /** Chamado a cada tick enquanto for a sala atual. */
    @Override
    public final void tique(long agora) {
        // After encerrar, or once an outcome is set, every later tick returns here, so nothing
        // below runs again for this room.
        if (encerrada || estado != Estado.ANDANDO) return;
        if (!comecou) {
            comecou = true;
            inicio = agora;
            // Runs only on the first tick: the room becomes active, far-away players are pulled
            // in, the subclass starts, and the field test starts last so it can see what aoComecar
            // set up.
            SalasAtivas.entrar(this);
            levarJogadores(false);   // quem chega longe, chama
            aoComecar(agora);
            if (teste != null) teste.comecar(agora);
        }
        // Dead enemies are swept first so manterSegurados can release them and passo sees the
        // current vivos() count.
        varrerMortos();
        manterSegurados(agora);
        voltarCaidos(agora);
        passo(agora);
        if (teste != null) teste.tique(agora, estado);
        // This must stay after passo and the test tick: the tick that sets VENCIDA is the last one
        // to get past the check at the top.
        if (estado == Estado.VENCIDA) premiar();
    }

    /** Gancho do primeiro tique da sala. */
    protected void aoComecar(long agora) {}

    /** A lógica da sala roda aqui. Altera o estado via acabar(). */
    protected abstract void passo(long agora);

    /** O que a sala limpa de si. Roda antes de os inimigos restantes serem retirados do mundo. */
    protected void aoEncerrar() {}

    @Override
    public Estado estado() { return estado; }

    @Override
    public String motivoFim() { return motivo; }

    /** Desfecho final. Só o primeiro vale. */
    protected void acabar(Estado fim, String porQue) {
        // The first outcome sticks; later calls, including a VENCIDA after a FALHOU, are ignored.
        if (estado != Estado.ANDANDO) return;
        estado = fim;
        motivo = porQue == null ? "" : porQue;
    }

    /**
     * A sala acaba, venceu ou falhou: solta os segurados, remove os inimigos restantes,
     * encerra o teste e sai das salas ativas.
     */
    @Override
    public final void encerrar() {
        if (encerrada) return;
        encerrada = true;
        // A room closed without an outcome counts as a failure, and teste.encerrar below receives
        // FALHOU.
        if (estado == Estado.ANDANDO) {
            // Encerrar no meio é derrota.
            estado = Estado.FALHOU;
            if (motivo.isEmpty()) motivo = "encerrada de fora (fim da realidade/subida)";
        }
        DadosJar.LOG.info("[Realidades] subida {}: sala {} ({}) acabou: {}{}",
                ctx.subida(), indice, tipo, estado, motivo.isEmpty() ? "" : " - " + motivo);
        // 1. A sala limpa de si enquanto os inimigos ainda estão no mundo.
        try { aoEncerrar(); } catch (RuntimeException e) {
            DadosJar.LOG.warn("[Realidades] sala {}: limpeza: {}", tipo, e.toString()); }
        // 2. Solta quem estava segurado.
        for (String vivo : List.copyOf(segurados.keySet())) {
            try { mundo.segurar(vivo, false); } catch (RuntimeException ignored) { }
        }
        segurados.clear();
        // 3. Quem ficou vivo some do mundo e sai do contexto.
        for (String vivo : List.copyOf(inimigos.keySet())) {
            try { mundo.remover(vivo); } catch (RuntimeException ignored) { }
            sair(vivo);
        }
        inimigos.clear();
        if (teste != null) teste.encerrar(estado);
        SalasAtivas.sair(this);
    }

    /** Já foi encerrada? */
    public boolean encerrada() { return encerrada; }
    /** A sala já teve o primeiro tique? */
    protected boolean comecou() { return comecou; }

    /** Pular a próxima sala: só com teste de campo cumprido numa sala VENCIDA. */
    @Override
    public boolean pularProxima() {
        // Needs all three conditions; a test met in a failed room does not skip.
        return teste != null && estado == Estado.VENCIDA && teste.cumprido();
    }

    /** Registra a queda do jogador; a volta ao lugar é feita em voltarCaidos. */
    @Override public void jogadorCaiu(UUID jogador) {
        // A second fall before the return overwrites the time and restarts the 300 ms wait.
        if (jogador != null) caidos.put(jogador, ctx.agoraMs());
    }

    /** Ação do contrato de sala: a base ignora. */
    @Override public void acao(UUID jogador, Acao tipo, String chave, int a, int b) { }

    // ===== os ganchos do motor =====

    /** Dano recebido por jogador: avisa o teste de campo. */
    void aoDanoRecebido(UUID quem) {
        if (teste != null) teste.danoRecebido();
    }

    /** Dano causado por jogador: com Ki, conta pro teste de campo. */
    void aoDanoCausado(UUID quem, boolean comKi) {
        if (teste != null && comKi) teste.kiUsado();
    }

    /** Gancho chamado quando um inimigo da sala sai do conjunto de vivos. */
    void aoMorrer(String vivo) { }

    /** Os jogadores da subida. */
    List<UUID> jogadores() { return ctx.jogadores(); }

    /** Inimigo desta sala ainda vivo? */
    boolean dona(String vivo) { return inimigos.containsKey(vivo); }

    // ===== ferramentas comuns =====

    /** Nasce um inimigo no próximo ponto de spawn (comum, ou elite se {@code elite}). */
    protected String nascer(ConteudoRealidade.Divergente d, boolean elite) {
        // This cycles through the spawns in order; with 3 spawns, calls use 0, 1, 2, 0… floorMod
        // keeps the index non-negative after the counter overflows. The spawns list must not be
        // empty.
        Marcadores.Ponto p = lugar.spawns.get(Math.floorMod(proximoSpawn++, lugar.spawns.size()));
        return nascerEm(d, elite ? cfg.geral.elite : null, p);
    }

    /** Variante com mult e ponto explícitos. Devolve o UUID ou "" se não nasceu. */
    protected String nascerEm(ConteudoRealidade.Divergente d, SalasConfig.Mult mult, Marcadores.Ponto p) {
        // Returns "" when the context allows no more enemies; callers check isEmpty().
        if (!ctx.podeNascerInimigo()) return "";
        ConteudoRealidade.Divergente alvo = ConteudoRealidade.comForca(ctx, conteudo.id, d);
        String vivo;
        try { vivo = mundo.nascer(alvo, mult, p); }
        catch (RuntimeException e) {
            DadosJar.LOG.warn("[Realidades] Divergente {} não nasceu: {}", alvo.id(), e.toString());
            vivo = "";
        }
        if (vivo != null && !vivo.isEmpty()) {
            // Elite is decided by identity with the cfg.geral.elite instance, not by equal values.
            inimigos.put(vivo, mult == cfg.geral.elite);
            // An id that is not a UUID is still tracked in the room but is not registered in the
            // context.
            try { ctx.registrarInimigo(UUID.fromString(vivo)); } catch (IllegalArgumentException ignored) { }
            // Entrada do divergente: fica segurado por um tempo ao nascer.
            if (cfg.geral.entradaDivergenteMs > 0) {
                // Absolute deadline; with agoraMs 10000 and entradaDivergenteMs 1500 the enemy is
                // released at 11500.
                segurar(vivo, ctx.agoraMs() + cfg.geral.entradaDivergenteMs);
            }
            return vivo;
        }
        return "";
    }

    /** Segura o inimigo até {@code ateAbs}; manterSegurados solta no prazo. */
    protected void segurar(String vivo, long ateAbs) {
        if (vivo == null || vivo.isEmpty()) return;
        segurados.put(vivo, ateAbs);
        try { mundo.segurar(vivo, true); }
        catch (RuntimeException e) { DadosJar.LOG.warn("[Realidades] segurar {}: {}", vivo, e.toString()); }
    }

    /** Solta agora. */
    protected void soltar(String vivo) {
        if (vivo == null || segurados.remove(vivo) == null) return;
        try { mundo.segurar(vivo, false); }
        catch (RuntimeException e) { DadosJar.LOG.warn("[Realidades] soltar {}: {}", vivo, e.toString()); }
    }

    /** Está segurado? */
    protected boolean segurado(String vivo) { return segurados.containsKey(vivo); }

    /** Solta quem deixou de ser inimigo da sala (e não está fora) ou bateu o prazo; reafirma os demais. */
    private void manterSegurados(long agora) {
        if (segurados.isEmpty()) return;
        var it = segurados.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            String vivo = e.getKey();
            // A hold is kept only while the enemy belongs to this room or is fora, and until its
            // deadline.
            boolean sai = (!inimigos.containsKey(vivo) && !fora(vivo)) || agora >= e.getValue();
            if (sai) {
                it.remove();
                try { mundo.segurar(vivo, false); } catch (RuntimeException ignored) { }
                continue;
            }
            // The hold is reapplied every tick while it lasts.
            try { mundo.segurar(vivo, true); } catch (RuntimeException ignored) { }
        }
    }

    /** Subclasses dizem se o inimigo está fora; a base diz que não. */
    protected boolean fora(String vivo) { return false; }

    /**
     * Tira do conjunto quem não está mais vivo no mundo: quem morreu conta em mortos; quem
     * sumiu sem morrer vai para sumidos e é registrado no log.
     */
    protected void varrerMortos() {
        if (inimigos.isEmpty()) return;
        // Candidates are collected first so inimigos is not changed while it is being iterated.
        List<String> enumMorreu = new ArrayList<>();
        for (String vivo : inimigos.keySet()) {
            if (!mundo.vivo(vivo)) enumMorreu.add(vivo);
        }
        for (String vivo : enumMorreu) {
            inimigos.remove(vivo);
            boolean morreu;
            // If the world cannot answer, the enemy counts as dead.
            try { morreu = mundo.morreu(vivo); } catch (RuntimeException e) { morreu = true; }
            if (morreu) {
                mortos++;
            } else {
                sumidos.add(vivo);
                String fim;
                try { fim = mundo.fimDe(vivo); } catch (RuntimeException e) { fim = ""; }
                DadosJar.LOG.warn("[Realidades] subida {}: sala {} ({}): inimigo {} sumiu sem "
                                + "morrer ({})", ctx.subida(), indice, tipo, vivo,
                        fim.isEmpty() ? "?" : fim);
            }
            // Runs for both dead and vanished enemies.
            sair(vivo);
            aoMorrer(vivo);
        }
    }

    private void sair(String vivo) {
        try { ctx.inimigoSaiu(UUID.fromString(vivo)); } catch (IllegalArgumentException ignored) { }
    }

    /** Quantos ainda estão vivos nesta sala. */
    protected int vivos() { return inimigos.size(); }

    /** Spawn escala com a dupla. */
    protected int escalar(int base) {
        // With 2 or more players the base is scaled; base 3 with duplaFator 1.5 gives round(4.5) =
        // 5. The result is never below 1, even for base 0.
        return Math.max(1, (int) Math.round(base * (ctx.jogadores().size() > 1 ? cfg.geral.duplaFator : 1.0)));
    }

    /**
     * Leva à chegada da sala quem está além de raio + distanciaLevar do centro.
     * {@code forcado} leva todos, mesmo com levarAoPonto desligado.
     */
    protected void levarJogadores(boolean forcado) {
        if (!cfg.geral.levarAoPonto && !forcado) return;
        // Compared as squared plane distance: raio 10 plus distanciaLevar 5 gives 225.
        double raioQuadrado = lugar.raio + cfg.geral.distanciaLevar;
        raioQuadrado *= raioQuadrado;
        for (UUID jogador : ctx.jogadores()) {
            Marcadores.Ponto agora2 = mundo.posJogador(jogador);
            if (agora2 == null) continue;
            if (forcado || agora2.dist2Plano(lugar.centro) > raioQuadrado) {
                mundo.levar(jogador, lugar.chegada, lugar.guinadaChegada);
            }
        }
    }

    /** Quem caiu há pelo menos 300 ms e está longe volta à chegada da sala. */
    private void voltarCaidos(long agora) {
        if (caidos.isEmpty()) return;
        var it = caidos.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Falls younger than 300 ms stay in the map for a later tick.
            if (agora - e.getValue() < 300L) continue;
            it.remove();
            Marcadores.Ponto p = mundo.posJogador(e.getKey());
            double quadrado = lugar.raio + cfg.geral.distanciaLevar;
            quadrado *= quadrado;
            // Players whose position is unknown or who are inside the radius are dropped without
            // being moved.
            if (p == null || !(p.dist2Plano(lugar.centro) > quadrado)) continue;  // já tá perto
            mundo.levar(e.getKey(), lugar.chegada, lugar.guinadaChegada);
        }
    }

    /** Há jogador a no máximo {@code distancia} de {@code p}? */
    protected boolean alguemPerto(Marcadores.Ponto p, double distancia) {
        // Unlike levarJogadores, this uses 3D distance, so height counts.
        double d2 = distancia * distancia;
        for (UUID jogador : ctx.jogadores()) {
            Marcadores.Ponto pos = mundo.posJogador(jogador);
            if (pos != null && pos.dist2(p) <= d2) return true;
        }
        return false;
    }

    /** Quantos jogadores estão a no máximo {@code distancia} de {@code p}. */
    protected int quantosPerto(Marcadores.Ponto p, double distancia) {
        double d2 = distancia * distancia;
        int n = 0;
        for (UUID jogador : ctx.jogadores()) {
            Marcadores.Ponto pos = mundo.posJogador(jogador);
            if (pos != null && pos.dist2(p) <= d2) n++;
        }
        return n;
    }

    // ===== Vestígios por sala =====

    /** Uma vez por sala vencida: soma o vestigioPorSala do protótipo leitor_rota de cada jogador. */
    private void premiar() {
        if (premiada) return;
        premiada = true;
        int ganhou = 0;
        for (UUID jogador : ctx.jogadores()) {
            // Each player's value is truncated before summing: 1.5 and 1.5 give 2, not 3.
            ganhou += (int) PrototiposModulo.param(ctx, jogador, "leitor_rota", "vestigioPorSala", 0.0);
        }
        // A total of zero or less adds nothing.
        if (ganhou > 0) ctx.somarVestigios(ganhou, "leitor_rota");
    }

    // ===== o que a sala faz aparecer na tela =====

    /** Aviso de sala para todos; sem ponto, usa o centro da sala. */
    protected void aviso(String msg, Marcadores.Ponto p, int ms, float raio, String data) {
        Marcadores.Ponto ref = p != null ? p : lugar.centro;
        try {
            // The timestamp is on the server clock, the one the client receives.
            ctx.fx(new RealidadesFxS2C(FxTipo.SALA_AVISO, msg, ctx.agoraServidorMs(), ms,
                    ref.x(), ref.y(), ref.z(), raio, data));
        } catch (RuntimeException ignored) { }
    }

    /** Aviso de sala só para um jogador. */
    protected void aviso(UUID jogador, String msg, Marcadores.Ponto p, int ms, float raio, String data) {
        Marcadores.Ponto ref = p != null ? p : lugar.centro;
        try {
            ctx.fx(jogador, new RealidadesFxS2C(FxTipo.SALA_AVISO, msg, ctx.agoraServidorMs(), ms,
                    ref.x(), ref.y(), ref.z(), raio, data));
        } catch (RuntimeException ignored) { }
    }

    /** Monta o data do fx a partir de pares k,v (números e booleanos como tais, Ponto vira [x,y,z]; resto, string). */
    static String json(Object... kv) {
        JsonObject o = new JsonObject();
        // Pairs are read in order; a trailing key without a value is ignored. Keys must be
        // Strings, and a null value is written as the string "null".
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number n) o.addProperty((String) kv[i], n);
            else if (v instanceof Boolean b) o.addProperty((String) kv[i], b);
            else if (v instanceof Marcadores.Ponto p) {
                JsonArray a = new JsonArray();
                a.add(p.x()); a.add(p.y()); a.add(p.z());
                o.add((String) kv[i], a);
            }
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o.toString();
    }
}
