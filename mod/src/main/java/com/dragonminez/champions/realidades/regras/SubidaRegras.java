/*
 * Keeps one rule state per subida in a static registry, plus an index from entity and player uuids
 * to their subida, so that static hooks for damage, death and the no-defence check can find the
 * owning instance. ligarRealidade starts the main rule and an optional cross rule and returns an
 * Execucao that forwards ticks, room changes and pauses until encerrar. A divergence runs
 * alongside through its own RegraExecucao. After rules are added, removed or ticked, recalcular
 * pushes the union of their laws as world restrictions and each player's extra gravity. When no
 * rule and no divergence remain, talvezFim undoes both and removes the instance from the
 * registries.
 */
package com.dragonminez.champions.realidades.regras;

import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.servidor.api.RegraExecucao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class SubidaRegras {

    /**
     * One instance per subida id. de creates an instance on first lookup, and talvezFim or
     * esquecerTudo removes it.
     */
    private static final Map<String, SubidaRegras> ATIVAS = new java.util.HashMap<>();

    // entity/player uuid -> subida that owns it
    private static final Map<String, String> ENTIDADE = new java.util.HashMap<>();

    final String subida;
    final Mundo m;

    final List<Regra> regras = new ArrayList<>();
    Regra divergencia;
    /**
     * Starts true, so rules linked before pausa(false) are started paused through ligar.
     */
    boolean parado = true;

    /**
     * Last law set sent through m.restricoes. recalcular compares against it so the world is told
     * only when the set changes.
     */
    private Set<String> leisAplicadas = Set.of();
    /**
     * Last extra gravity written per player, so a player can be reset to 0 once their extra drops,
     * including in talvezFim.
     */
    private final Map<UUID, Double> gravAplicada = new HashMap<>();
    /**
     * Every player ever indexed, so talvezFim can also reset players who are no longer in the
     * world.
     */
    private final Set<UUID> jogadoresVistos = new LinkedHashSet<>();

    /**
     * Earliest agoraMs at which a non-forced recalcular refreshes gravity again.
     */
    private long proximaGrav;

    /**
     * Makes a repeated timestamp a no-op, so the same tick is never processed twice.
     */
    private long ultimoTique = Long.MIN_VALUE;
    /**
     * Uuids reported through criou. They are re-put into ENTIDADE on every indexar.
     */
    private final Set<String> meus = new LinkedHashSet<>();

    /**
     * Empty until a live boss is seen. chefeMorto turns true once a seen boss is no longer among
     * the enemies.
     */
    String chefeVisto = "";
    boolean chefeMorto;

    /**
     * Value returned by relRealidade.passo on the last tick. ligarRealidade resets it to 0.
     */
    long tempoRealidade;
    private Relogio relRealidade = new Relogio();

    private SubidaRegras(Mundo mundo) {
        this.m = mundo;
        this.subida = mundo.subida();
    }

    /**
     * Returns the registered instance for the world's subida, creating and registering one if
     * absent. An existing instance keeps its original Mundo.
     */
    public static SubidaRegras de(Mundo mundo) {
        SubidaRegras s = ATIVAS.get(mundo.subida());
        if (s == null) {
            s = new SubidaRegras(mundo);
            ATIVAS.put(mundo.subida(), s);
        }
        return s;
    }

    public static SubidaRegras daSubida(String subida) {
        return ATIVAS.get(subida);
    }

    /**
     * Gives null for a null uuid, for an unindexed uuid, or when the indexed subida is no longer
     * active.
     */
    public static SubidaRegras daEntidade(String uuid) {
        String subida = uuid == null ? null : ENTIDADE.get(uuid);
        return subida == null ? null : ATIVAS.get(subida);
    }

    public static int ativas() {
        return ATIVAS.size();
    }

    public static void esquecerTudo() {
        ATIVAS.clear();
        ENTIDADE.clear();
    }

    public List<Regra> regras() {
        return List.copyOf(regras);
    }

    public Mundo mundo() {
        return m;
    }

    /**
     * The main rule is marked principal, and a cross rule is added only when Divergencias names
     * one and it can be created. If neither exists, NADA is returned and no state changes.
     * Otherwise boss tracking and the reality clock are reset before the rules start, so they
     * start with parado true.
     */
    public RegraExecucao ligarRealidade(String mob) {
        List<Regra> ligadas = new ArrayList<>();
        Regra raiz = Regras.criar(mob);
        if (raiz != null) {
            raiz.principal = true;
            ligadas.add(raiz);
        }
        String cruzada = Divergencias.regraCruzada(m, mob);
        if (!cruzada.isEmpty()) {
            Regra extra = Regras.criar(cruzada);
            if (extra != null) ligadas.add(extra);
        }
        if (ligadas.isEmpty()) return RegraExecucao.NADA;
        this.parado = true;
        this.chefeVisto = "";
        this.chefeMorto = false;
        this.tempoRealidade = 0;
        this.relRealidade = new Relogio();
        // The new clock starts paused at the current ms, so reality time accumulates only after
        // pausa(false).
        this.relRealidade.pausa(true, m.agoraMs());
        for (Regra r : ligadas) ligar(r, null);
        if (!cruzada.isEmpty()) {
            // Each current player gets a 4000-long REGRA_AVISO effect naming the cross rule.
            for (Jog j : m.jogadores()) {
                m.fx(j.uuid(), FxTipo.REGRA_AVISO.id(), cruzada, 4000, 0, 0, 0, 0, "{\"k\":\"cruzada\"}");
            }
        }
        return new Execucao(this, ligadas);
    }

    /**
     * Returns NADA for an unknown id. Otherwise the divergence is started unpaused, laws and
     * gravity are recalculated at once, and the returned handle forwards tick and end to this
     * instance.
     */
    public RegraExecucao ligarDivergencia(String id) {
        Regra d = Divergencias.criar(id);
        if (d == null) return RegraExecucao.NADA;
        divergencia = d;
        d.iniciar(m, this, false);
        recalcular(true);
        return new RegraExecucao() {
            @Override public void tique(long a) { SubidaRegras.this.tiqueDivergencia(a); }
            @Override public void encerrar()   { SubidaRegras.this.encerrarDivergencia(); }
        };
    }

    /**
     * mae links a child to its parent so desligar can cascade. The rule starts with the current
     * pause state, and gravity refresh is forced.
     */
    void ligar(Regra r, Regra mae) {
        r.mae = mae;
        r.iniciar(m, this, parado);
        regras.add(r);
        recalcular(true);
    }

    /**
     * Returns null when the mob has no rule. A null alvo becomes an empty chefeFixo.
     */
    public Regra ligarFilha(Regra mae, String mob, String alvo) {
        Regra f = Regras.criar(mob);
        if (f == null) return null;
        f.chefeFixo = alvo == null ? "" : alvo;
        ligar(f, mae);
        return f;
    }

    /**
     * Children are removed first and recursively. The loop walks a copy because the recursion
     * mutates regras. Then the rule is closed and removed, state is recalculated, and the subida
     * may end.
     */
    public void desligar(Regra r) {
        if (r == null) return;
        for (Regra f : List.copyOf(regras)) {
            if (f.mae == r) desligar(f);
        }
        r.fechar();
        regras.remove(r);
        recalcular(true);
        talvezFim();
    }

    private void encerrarDivergencia() {
        Regra d = divergencia;
        divergencia = null;
        if (d != null) d.fechar();
        recalcular(true);
        talvezFim();
    }

    // once nothing is active, undo restrictions/gravity and drop this subida from the registries
    private void talvezFim() {
        if (!regras.isEmpty() || divergencia != null) return;
        if (!leisAplicadas.isEmpty()) {
            m.restricoes(Set.of());
            leisAplicadas = Set.of();
        }
        for (UUID j : jogadoresVistos) {
            // Only players whose applied gravity is nonzero get written back to 0.
            if (gravAplicada.getOrDefault(j, 0.0) != 0.0) m.gravidade(j, 0);
        }
        gravAplicada.clear();
        // A failing world cleanup is only logged, so the registry removal below still runs.
        try {
            m.limpar();
        } catch (RuntimeException e) {
            RegrasLog.aviso("limpar {}: {}", subida, e.toString());
        }
        // Removes only if this exact instance is registered, so a newer instance for the same
        // subida stays.
        ATIVAS.remove(subida, this);
        ENTIDADE.values().removeIf(subida::equals);
    }

    void tique(long agora) {
        if (agora == ultimoTique) return;
        ultimoTique = agora;
        // Reindexing before the rules run lets hooks fired during passo resolve the entities now
        // present.
        indexar();
        tempoRealidade = relRealidade.passo(agora);
        Alvo vivo = null;
        // The first enemy that is a boss and not an object counts as the live boss.
        for (Alvo a : m.inimigos()) if (a.chefe() && !a.objeto()) { vivo = a; break; }
        if (vivo != null) {
            chefeVisto = vivo.uuid();
            chefeMorto = false;
        } else if (!chefeVisto.isEmpty()) {
            chefeMorto = true;
        }
        // Iterates a copy because a rule may switch rules off during passo. Each failure is logged
        // so the other rules still run.
        for (Regra r : List.copyOf(regras)) {
            try {
                r.passo(agora);
            } catch (RuntimeException e) {
                RegrasLog.aviso("regra {}: {}", r.id, e.toString());
            }
        }
        // Laws are always compared, while gravity is rewritten only once renovarMs has passed.
        recalcular(false);
    }

    void tiqueDivergencia(long agora) {
        Regra d = divergencia;
        if (d == null) return;
        indexar();
        try {
            d.passo(agora);
        } catch (RuntimeException e) {
            RegrasLog.aviso("divergência {}: {}", d.id, e.toString());
        }
        // With reality rules active, their tique already recalculates. With only the divergence
        // running, it is done here.
        if (regras.isEmpty()) recalcular(false);
    }

    /**
     * Entries added here are removed only by talvezFim or esquecerTudo.
     */
    private void indexar() {
        for (Alvo a : m.inimigos()) ENTIDADE.put(a.uuid(), subida);
        for (Jog j : m.jogadores()) {
            ENTIDADE.put(j.uuid().toString(), subida);
            jogadoresVistos.add(j.uuid());
        }
        for (String s : meus) ENTIDADE.put(s, subida);
    }

    void criou(String uuid) {
        if (uuid == null || uuid.isEmpty()) return;
        meus.add(uuid);
        ENTIDADE.put(uuid, subida);
    }

    void pausa(boolean p) {
        parado = p;
        relRealidade.pausa(p, m.agoraMs());
        for (Regra r : List.copyOf(regras)) r.pausar(p);
    }

    void salaMudou(TipoSala sala, int onda) {
        for (Regra r : List.copyOf(regras)) {
            try {
                r.salaMudou(sala, onda);
            } catch (RuntimeException e) {
                RegrasLog.aviso("regra {}: salaMudou: {}", r.id, e.toString());
            }
        }
    }

    /**
     * Sorted union of the laws of every rule and of the divergence.
     */
    public Set<String> leis() {
        Set<String> out = new TreeSet<>();
        for (Regra r : regras) out.addAll(r.leis());
        if (divergencia != null) out.addAll(divergencia.leis());
        return out;
    }

    public double fatorGravidade(UUID jogador) {
        // The divergence config peso_dobrado key combinar chooses the mode, defaulting to maior.
        // Only finite factors above 1 count, so the result is at least 1. Factors 2 and 3 give 3
        // with maior and 6 with multiplicar.
        boolean mult = "multiplicar".equals(RegrasDados.s(RegrasDados.divergencia("peso_dobrado"), "combinar", "maior"));
        double fator = 1;
        List<Regra> ativas = new ArrayList<>(regras);
        if (divergencia != null) ativas.add(divergencia);
        for (Regra r : ativas) {
            double g = r.gravidade(jogador);
            if (g > 1 && Double.isFinite(g)) fator = mult ? fator * g : Math.max(fator, g);
        }
        return fator;
    }

    // extra gravity above normal, optionally compensating the player's resistance
    public static double extraDe(double fator, boolean comResistencia, double resistencia) {
        // Factor 3 with resistance 0.5 gives 2.5 when compensating and 2 when not. A factor of 1
        // or less, or a non-finite one, gives 0.
        if (fator <= 1 || !Double.isFinite(fator)) return 0;
        return (fator - 1) + (comResistencia && resistencia > 0 && Double.isFinite(resistencia) ? resistencia : 0);
    }

    void recalcular(boolean forcar) {
        Set<String> leis = leis();
        if (!leis.equals(leisAplicadas)) {
            leisAplicadas = Set.copyOf(leis);
            m.restricoes(leisAplicadas);
        }
        long agora = m.agoraMs();
        if (!forcar && agora < proximaGrav) return;
        proximaGrav = agora + Regra.renovarMs();

        // Resistance compensation comes from the gravidade_x10 rule config and defaults to true.
        boolean comRes = RegrasDados.b(RegrasDados.regra("gravidade_x10"), "compensarResistencia", true);
        boolean ligada = m.gravidadeLigada();
        for (Jog j : m.jogadores()) {
            double fator = fatorGravidade(j.uuid());
            // With world gravity off the extra is 0. Resistance is queried only when compensating
            // and the factor exceeds 1.
            double extra = ligada
                ? extraDe(fator, comRes, comRes && fator > 1 ? m.resistencia(j.uuid()) : 0)
                : 0;
            Double anterior = gravAplicada.get(j.uuid());
            // Writes when there is extra, or to clear a previous nonzero value, so untouched
            // players are never written.
            if (extra > 0 || (anterior != null && anterior != 0)) {
                m.gravidade(j.uuid(), extra);
                gravAplicada.put(j.uuid(), extra);
            }
        }
    }

    /**
     * Resolves the subida by target first, then by attacker. Every rule sees the damage, then the
     * divergence, each failure logged separately.
     */
    public static void dano(Dano d) {
        SubidaRegras s = daEntidade(d.alvo);
        if (s == null) s = daEntidade(d.atacante);
        if (s == null) return;
        for (Regra r : List.copyOf(s.regras)) {
            try {
                r.dano(d);
            } catch (RuntimeException e) {
                RegrasLog.aviso("regra {}: dano: {}", r.id, e.toString());
            }
        }
        if (s.divergencia != null) {
            try {
                s.divergencia.dano(d);
            } catch (RuntimeException e) {
                RegrasLog.aviso("divergência {}: dano: {}", s.divergencia.id, e.toString());
            }
        }
    }

    /**
     * Returns false when the victim is unindexed or not a current enemy. Stops at the first rule
     * whose morte returns true, so later rules are not called.
     */
    public static boolean morte(String vitima) {
        SubidaRegras s = daEntidade(vitima);
        if (s == null) return false;
        Alvo morto = null;
        for (Alvo a : s.m.inimigos()) if (a.uuid().equals(vitima)) { morto = a; break; }
        if (morto == null) return false;
        for (Regra r : List.copyOf(s.regras)) {
            try {
                if (!r.morte(morto)) continue;
                return true;
            } catch (RuntimeException e) {
                RegrasLog.aviso("regra {}: morte: {}", r.id, e.toString());
            }
        }
        return false;
    }

    public static boolean semDefesa(UUID jogador) {
        SubidaRegras s = jogador == null ? null : daEntidade(jogador.toString());
        // Reads the laws from the last recalcular, not a fresh union.
        return s != null && s.leisAplicadas.contains("sem_defesa");
    }

    long tempoDaRealidade() {
        return tempoRealidade;
    }

    /**
     * Handle for one reality's rules. After encerrar, tique, room changes and pauses are ignored.
     */
    static final class Execucao implements RegraExecucao {
        private final SubidaRegras dono;
        private final List<Regra> minhas;
        private boolean fechada;

        Execucao(SubidaRegras dono, List<Regra> minhas) {
            this.dono = dono;
            this.minhas = minhas;
        }

        @Override public void tique(long agora) {
            if (!fechada) dono.tique(agora);
        }

        /**
         * Runs once. The divergence is told whether the boss died and the reality time before the
         * rules are removed. Its exceptions are swallowed so the removal still happens.
         */
        @Override public void encerrar() {
            if (fechada) return;
            fechada = true;
            if (dono.divergencia instanceof Divergencias.Base b) {
                try {
                    b.realidadeAcabou(dono.chefeMorto, dono.tempoRealidade);
                } catch (RuntimeException ignored) { }
            }
            for (Regra r : minhas) dono.desligar(r);
            dono.parado = true;
        }

        @Override public void salaMudou(TipoSala sala, int onda) {
            if (!fechada) dono.salaMudou(sala, onda);
        }

        @Override public void pausa(boolean p) {
            if (!fechada) dono.pausa(p);
        }

        List<Regra> regras() {
            return minhas;
        }
    }
}
