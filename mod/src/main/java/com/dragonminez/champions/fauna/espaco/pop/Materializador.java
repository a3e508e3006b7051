package com.dragonminez.champions.fauna.espaco.pop;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.fauna.espaco.Comportamento;
import com.dragonminez.champions.fauna.espaco.EspecieDef;
import com.dragonminez.champions.fauna.espaco.FaunaEspaco;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoEntidades;
import com.dragonminez.champions.fauna.espaco.FaunaGrupo;
import com.dragonminez.champions.fauna.espaco.FaunaNascimento;
import com.dragonminez.champions.fauna.espaco.FaunaNivel;
import com.dragonminez.champions.fauna.espaco.FaunaPremiosGancho;
import com.dragonminez.champions.fauna.espaco.Porte;
import com.dragonminez.champions.fauna.espaco.Regiao;
import com.dragonminez.champions.fauna.espaco.bestiario.AvistamentoRegra;
import com.dragonminez.champions.fauna.espaco.bestiario.FaunaAvistamento;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * O maestro da populacao viva: decide quem nasce, onde, em que grupo; quem some, e quantas vezes
 * uma vaga pode ser abatida antes de entrar em luto. O que cada especie faz fica atras de
 * {@link Comportamento}. Sem comportamento pra especie, ela nao nasce.
 *
 * <p>Vagas reais vem da {@link FonteDeVagas}; "quem mora aonde" nao se decide aqui. Mantem so
 * estado de populacao (grupos, abates, luto, dedupe de "te viu").
 */
public final class Materializador {
    private static final Logger LOG = LoggerFactory.getLogger("DMZ/FaunaEspaco");

    /** Tag NBT da vaga na entidade — sobrevive a save/load. */
    public static final String TAG_VAGA = "dmz_fauna_espaco_vaga";
    /** Marca de "ja abatido": o abate de um corpo conta uma vez so. */
    public static final String TAG_ABATIDO = "dmz_fauna_espaco_abatido";

    public static final int CICLO_MS = 1000;
    public static final int RENASCE_MIN = 20;
    public static final int VER_RAIO = 48;
    public static final int NASCER_POR_CICLO = 6;

    /** Abaixo dessa altura nenhuma vaga nasce. */
    public static final double Y_SEM_VIDA = -9000.0;

    // Padroes da secao "pop" da config: orcamento de tempo de server por ciclo e os raios por porte.
    public static final double ATE_MS = 2;
    public static final double R_NASCER_PEQUENA = 64;
    public static final double R_SUMIR_PEQUENA = 112;
    public static final double R_NASCER_PASSIVO = 160;
    public static final double R_SUMIR_PASSIVO = 240;
    public static final double R_NASCER_MEDIA = 128;
    public static final double R_SUMIR_MEDIA = 192;

    /** Fornece as vagas propostas perto de um jogador. */
    @FunctionalInterface
    public interface FonteDeVagas {
        List<VagaReal> perto(ServerLevel nivel, Observador observador, double raio, long agoraMs);
    }

    /** Vaga REAL: a proposta posicionada no terreno, com seu grupo. */
    public record VagaReal(String id, EspecieDef especie, double x, double y, double z,
                            int grupo, long semente, Regiao regiao, String lugarId) {}

    /** Quem olha a fauna: jogador vivo, fora de espectador e de instancia. */
    public record Observador(UUID id, ServerPlayer jogador, Vec3 pos) {}

    private final Orcamento orcamento = new Orcamento();
    private final Map<String, FaunaGrupo> grupos = new LinkedHashMap<>();
    /**
     * A read-only live view; it reflects grupos as it changes.
     */
    private final Collection<FaunaGrupo> gruposVisao = Collections.unmodifiableCollection(grupos.values());
    /**
     * Keyed by object identity, not by entity equality.
     */
    private final Map<Mob, FaunaGrupo> grupoDe = new IdentityHashMap<>();
    /** Luto por vaga: [0]=fim do luto (ms), [1]=abates contados. */
    private final Map<String, long[]> mortas = new HashMap<>();
    /** Dedupe do "te viu": quem ja recebeu os premios de cada especie. */
    private final Map<UUID, Set<String>> vistos = new HashMap<>();

    private final FonteDeVagas fonte;
    private final Function<EspecieDef, Comportamento> comportamentos;
    private final BiFunction<EspecieDef, ServerLevel, Mob> criador;
    private final Supplier<List<FaunaPremiosGancho>> premios;

    /** Erro de integracao no log, no maximo 1 vez por minuto por onde o erro aconteceu. */
    private final Map<String, Long> avisouErro = new HashMap<>();

    /**
     * ultimaNs at 0 means no cycle has run yet.
     */
    private long acumuladoMs, ultimaNs, rodada;
    private long nascidos, sumidos, mortos;

    public Materializador(FonteDeVagas fonte, Function<EspecieDef, Comportamento> comportamentos,
                          BiFunction<EspecieDef, ServerLevel, Mob> criador,
                          Supplier<List<FaunaPremiosGancho>> premios) {
        this.fonte = fonte;
        this.comportamentos = comportamentos;
        this.criador = criador;
        this.premios = premios;
    }

    /** O Materializador de verdade do servidor: comportamentos e ganchos registrados em {@link FaunaEspaco}. */
    public static Materializador producao() {
        return new Materializador(new FonteGradeELugares(), Materializador::comportamentoDe,
                Materializador::criarPeloTipo, FaunaEspaco::premios);
    }

    /** Especie com variante herda o comportamento da base quando nao tem um proprio. */
    static Comportamento comportamentoDe(EspecieDef d) {
        Comportamento c = FaunaEspaco.comportamento(d.id());
        // A variant with no behaviour of its own uses the one registered under its base key.
        return c == null && d.variante() ? FaunaEspaco.comportamento(d.chave()) : c;
    }

    /** Cria a entidade do tipo mapeado para a especie ({@link FaunaEspacoEntidades#tipo}). */
    static Mob criarPeloTipo(EspecieDef d, ServerLevel nivel) {
        EntityType<Mob> t = FaunaEspacoEntidades.tipo(d);
        // A species with no mapped type yields null, which stops materializar for that group.
        return t == null ? null : t.m_20615_(nivel);
    }

    /** Tique do servidor, mundo a mundo: move os grupos vivos e, a cada ciclo, reavalia a populacao.
        Desligada a chave, some o que nasceu e nao nasce mais. */
    public void tique(ServerLevel nivel) {
        if (!FaunaEspacoChave.ligada()) {
            if (!grupos.isEmpty()) limparTudo("chave");
            return;
        }
        int passos = ChampionsCombatClock.steps();
        long agora = System.currentTimeMillis();
        // Avistamento roda sempre, mesmo sem passos.
        try { FaunaAvistamento.tique(nivel, passos); } catch (RuntimeException | LinkageError x) { erro("avistamento", x); }
        // Bodies already removed are cleared before steps, so the behaviour never moves a dead
        // mob.
        varrer(); // tira antes: mob morto nao recebe passo
        if (passos > 0 && !grupos.isEmpty()) passos(passos, agora);
        // Each combat step counts as 50 ms.
        acumuladoMs += passos * 50L;
        // A floor of 100 ms keeps a bad config from running a cycle every tick.
        long ciclo = Math.max(100, FaunaEspacoConfig.inteiro("pop", "ciclo_ms", CICLO_MS));
        if (acumuladoMs >= ciclo) {
            // The leftover is capped at one cycle, so a stall triggers at most one extra cycle,
            // not a burst. Example: with a 1000 ms cycle, 5300 ms accumulated leaves 1000; the
            // next tick adds 50 and runs once more, leaving 50.
            acumuladoMs = Math.min(acumuladoMs - ciclo, ciclo); // sem burst depois de jogo travado
            reavaliar(nivel, observadores(nivel), agora,
                    Orcamento.tps(nivel.m_7654_() == null ? 50.0 : nivel.m_7654_().m_129903_()));
        }
    }

    /** Quem olha: jogador vivo, fora de espectador e de instancia. */
    public static List<Observador> observadores(ServerLevel nivel) {
        List<Observador> saida = new ArrayList<>();
        for (ServerPlayer p : nivel.m_6907_()) {
            if (!p.m_6084_() || p.m_5833_()) continue;
            // If the instance check fails, the player is still counted as an observer.
            try { if (ChampionsInstanceService.isInstanced(p)) continue; } catch (RuntimeException | LinkageError ignorado) {}
            saida.add(new Observador(p.m_20148_(), p, p.m_20182_()));
        }
        return saida;
    }

    /** Passo por grupo: o comportamento da especie move o bando inteiro. */
    private void passos(int passos, long agora) {
        // A snapshot keeps the loop stable if grupos changes during a step.
        for (FaunaGrupo g : new ArrayList<>(grupos.values())) {
            Comportamento c = comportamentos.apply(g.especie());
            if (c == null || g.corpos().isEmpty()) continue;
            try { c.passo(g, passos, agora); }
            catch (RuntimeException | LinkageError x) { erro("passo:" + g.especie().id(), x); }
        }
    }

    /**
     * Um ciclo de população: some quem saiu da tela de todo mundo (ou trocou de chunk, ou
     * a espécie foi desligada na config), reatribui o dono de quem ficou, e — com orçamento
     * sobrando — deixa nascer. {@code agora} em ms pra o LUTO; {@code tps} decide o modo reduzido.
     */
    public void reavaliar(ServerLevel nivel, List<Observador> obs, long agora, double tps) {
        if (!FaunaEspacoChave.ligada()) { // chave virou no meio da sessão
            if (!grupos.isEmpty()) limparTudo("chave");
            return;
        }
        long t0 = System.nanoTime();
        // The first cycle has no previous timestamp, so it assumes one second.
        double seg = ultimaNs == 0 ? 1 : (t0 - ultimaNs) / 1e9;
        ultimaNs = t0;
        orcamento.atualizar(obs.size(), tps, seg);

        varrer();
        for (FaunaGrupo g : new ArrayList<>(grupos.values())) {
            String motivo = motivoSaida(g, nivel, obs);
            if (motivo != null) remover(g, motivo);
        }
        // Expired mourning is cleared before nascer reads mortas, so a vaga can spawn in the same
        // cycle its mourning ends.
        mortas.values().removeIf(m -> m[0] <= agora); // luto que expirou zera
        reatribuirDonos(obs);
        nascer(nivel, obs, agora, t0);
        verPerto(obs, agora);
    }

    private String motivoSaida(FaunaGrupo g, ServerLevel nivel, List<Observador> obs) {
        if (!FaunaEspacoChave.habilitada(g.especie()))
            return "especie";
        if (comportamentos.apply(g.especie()) == null) return "especie"; // sem alma não mora
        Vec3 c = g.centro();
        if (!nivel.m_143340_(BlockPos.m_274446_(c))) return "chunk";
        double r = raioSumir(g.especie().porte());
        double r2 = r * r;
        for (Observador o : obs) {
            if (o.pos().m_82557_(c) <= r2) return null; // ainda tem alguém olhando: vive
        }
        // This holds only while each configured vanish radius exceeds its spawn radius; the
        // defaults are 64/112, 160/240 and 128/192.
        return "longe"; // a histerese já está embutida no raio de sumir (> raio de nascer)
    }

    /** O dono fica enquanto estiver perto; senão, quem olha mais perto vira o dono. */
    private void reatribuirDonos(List<Observador> obs) {
        if (obs.isEmpty()) return;
        for (FaunaGrupo g : grupos.values()) {
            Vec3 c = g.centro();
            Observador perto = null;
            double melhor = Double.MAX_VALUE;
            boolean donoAqui = false;
            for (Observador o : obs) {
                double d = o.pos().m_82557_(c);
                // The owner keeps the group only while it is within the vanish radius; both sides
                // of the comparison are squared distances.
                if (o.id().equals(g.dono())) donoAqui = d <= sq(raioSumir(g.especie().porte()));
                if (d < melhor) { melhor = d; perto = o; }
            }
            // Ties go to the first observer in list order, because the comparison is a strict
            // less-than.
            if (!donoAqui && perto != null) g.dono(perto.id()); // dono sumiu: o mais perto assume
        }
    }

    /** Decide as nascenças do ciclo: por proximidade, respeitando orçamento e luto. */
    private void nascer(ServerLevel nivel, List<Observador> obs, long agora, long t0) {
        if (obs.isEmpty()) return;
        int max = (int) FaunaEspacoConfig.inteiro("pop", "nascer_por_ciclo", NASCER_POR_CICLO);
        double ateMs = FaunaEspacoConfig.numero("pop", "ate_ms", ATE_MS);
        double ySemVida = FaunaEspacoConfig.numero("pop", "y_sem_vida", Y_SEM_VIDA);
        // One source query with the largest spawn radius covers every size; the per-size radius is
        // applied per vaga.
        double raioMax = Math.max(raioNascer(Porte.PEQUENA),
                Math.max(raioNascer(Porte.PASSIVO), raioNascer(Porte.MEDIA)));
        Orcamento.Tetos t = orcamento.tetos();
        Contas contas = contar();
        int feitos = 0;
        // The starting observer rotates each cycle, so when the budget runs out the same players
        // are not always the ones left out.
        int inicio = (int) (rodada++ % obs.size()); // quem abre a rodada gira: ninguém fica de fora pra sempre
        // The first spawn of a cycle ignores the time budget. After that, elapsed time since t0
        // must stay within ate_ms. t0 is taken at the start of reavaliar, so sweeping and removal
        // time also counts against the budget. max counts groups, not bodies.
        for (int k = 0; k < obs.size() && feitos < max && (feitos <= 0 || ((System.nanoTime() - t0) / 1e6) <= ateMs); k++) {
            Observador o = obs.get((inicio + k) % obs.size());
            List<VagaReal> vs;
            // The sort needs a list of its own, not the one the source returned.
            try { vs = new ArrayList<>(fonte.perto(nivel, o, raioMax, agora)); }
            catch (RuntimeException | LinkageError x) { erro("fonte", x); continue; }
            vs.sort((a, b) -> Double.compare(d2(o, a), d2(o, b))); // a mais perto nasce primeiro
            for (VagaReal v : vs) {
                if (!(feitos < max && (feitos <= 0 || ((System.nanoTime() - t0) / 1e6) <= ateMs))) break;
                EspecieDef d = v.especie();
                // A vaga already alive in grupos is never spawned twice.
                if (d == null || !d.porte().doMotor() || grupos.containsKey(v.id())) continue;
                if (!FaunaEspacoChave.habilitada(d)) continue;
                Comportamento comp = comportamentos.apply(d); // sem alma, a espécie nem nasce
                if (comp == null) continue;
                if (d2(o, v) > sq(raioNascer(d.porte())) || v.y() < ySemVida) continue;
                long[] m = mortas.get(v.id());
                // Each counted kill takes one body off the vaga's group size. Example: a group of
                // 5 with 2 kills spawns 3. With 5 or more kills it spawns nothing until the
                // mourning entry expires and is dropped in reavaliar.
                int querido = v.grupo() - (m == null ? 0 : (int) m[1]);
                if (querido <= 0) continue; // vaga em luto: não nasce até o tempo lavar
                BlockPos bp = BlockPos.m_274561_(v.x(), v.y(), v.z());
                // Both the world border and the chunk state must admit the vaga's block.
                if (!nivel.m_6857_().m_61937_(bp) || !nivel.m_143340_(bp)) continue; // só chunk TICKANDO nasce
                int n = Orcamento.quantos(d.porte(), t, contas.doJogador(o.id(), d.porte()),
                        contas.global(d.porte()), querido);
                if (n <= 0) continue;
                FaunaGrupo g = materializar(nivel, v, n, o.id(), comp, agora);
                // Counts are updated as groups spawn, so later vagas in the same cycle see the new
                // presence.
                if (g != null) { contas.somar(o.id(), g); feitos++; }
            }
        }
    }

    /** O materializar de verdade, acionável sob demanda: chave desligada ou espécie desabilitada
     *  barram. Texto vazio = nasceu; senão, o motivo. */
    public String nascerAgora(ServerLevel nivel, VagaReal v, UUID dono, long agora) {
        if (!FaunaEspacoChave.ligada()) return "a chave está desligada";
        EspecieDef d = v.especie();
        if (d == null || !d.porte().doMotor())
            return "espécie sem corpo do motor (grandes nascem pelo C4; colossos são do C6)";
        if (!FaunaEspacoChave.habilitada(d)) return "espécie desligada em habilitadas";
        Comportamento comp = comportamentos.apply(d);
        if (comp == null) return "sem comportamento registrado para " + d.id() + " (o pacote dela está no jar?)";
        if (grupos.containsKey(v.id())) return "essa vaga já está viva";
        if (!nivel.m_143340_(BlockPos.m_274561_(v.x(), v.y(), v.z()))) return "o chunk ali não está ativo";
        // On-demand spawning skips the budget, mourning, the per-size radius, the Y floor and the
        // world-border check. It always tries at least one body.
        FaunaGrupo g = materializar(nivel, v, Math.max(1, v.grupo()), dono, comp, agora);
        return g == null ? "nenhum corpo nasceu (fábrica do C3 registrada?)" : "";
    }

    /** Materializa um grupo de até {@code n} corpos em volta da vaga. Se o criador não entrega
        corpo, desiste do resto; corpo que o comportamento não prepara é descartado. */
    private FaunaGrupo materializar(ServerLevel nivel, VagaReal v, int n, UUID dono, Comportamento comp, long agora) {
        EspecieDef d = v.especie();
        int nivelPoder = FaunaNivel.nivel(v.x(), v.y(), v.z(), v.semente());
        FaunaGrupo g = new FaunaGrupo(v.id(), d, nivel, new Vec3(v.x(), v.y(), v.z()),
                v.semente(), nivelPoder, v.regiao(), v.lugarId(), agora, dono);
        // The draws are seeded by the vaga's seed, so the same vaga always lays out the same way.
        // Body 0 skips the radius draw, and a skipped body still consumes its draws. Reordering or
        // adding draws moves every body.
        Grade.Sorteio s = new Grade.Sorteio(v.semente());
        // Spread grows with body size and is capped at 25.5. Example: tamanho 8 gives 1.5 + 6.0 =
        // 7.5.
        double espalha = 1.5 + Math.min(24.0, d.tamanho() * 0.75); // corpo maior pede mais espaço no entorno
        for (int i = 0; i < n; i++) {
            double ang = s.unidade() * Math.PI * 2;
            // Body 0 sits on the vaga itself. Example: with spread 7.5 and a draw of 0.5, the
            // radius is 7.5 × 0.8 = 6.0.
            double r = i == 0 ? 0 : espalha * (0.6 + 0.4 * s.unidade()); // o 1o e o pivo; o resto em volta
            // Vertical jitter is bounded by the smaller of 6 and the spread; body 0 keeps the
            // vaga's Y.
            double dy = (s.unidade() - 0.5) * Math.min(6, espalha);
            float yaw = (float) (s.unidade() * 360 - 180);
            Vec3 p = new Vec3(v.x() + Math.cos(ang) * r, v.y() + (i == 0 ? 0 : dy), v.z() + Math.sin(ang) * r);
            if (!nivel.m_143340_(BlockPos.m_274446_(p))) continue; // chunk desceu no meio do nascimento
            Mob m;
            try { m = criador.apply(d, nivel); }
            catch (RuntimeException | LinkageError x) { erro("criar:" + d.id(), x); m = null; }
            // A missing body ends the whole group, while a body that fails preparation only skips
            // that one.
            if (m == null) break; // sem corpo: desiste do resto do grupo
            m.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, yaw, 0);
            m.m_21530_();
            // The vaga tag is written before preparar, so the body carries it even when untracked
            // after a reload.
            m.getPersistentData().m_128359_(TAG_VAGA, v.id());
            boolean ok;
            try { ok = comp.preparar(m, new FaunaNascimento(d, v.id(), i, n, p, g.casa(), nivelPoder, v.regiao(), v.semente(), v.lugarId())); }
            catch (RuntimeException | LinkageError x) { erro("preparar:" + d.id(), x); ok = false; }
            if (!ok) { m.m_146870_(); continue; } // corpo não preparado não entra no mundo
            // Only bodies the level accepted join the group and the identity map.
            if (nivel.m_7967_(m)) { g.materializadorAdiciona(m); grupoDe.put(m, g); } // só conta o que NASCEU
        }
        // An empty group is never registered, so the vaga stays free to try again next cycle.
        if (g.corpos().isEmpty()) return null;
        grupos.put(v.id(), g);
        nascidos += g.corpos().size();
        return g;
    }

    // ---------- o olhar: premios quando o jogador vê a espécie ----------

    /** Sem exigir visão: uma rodada de ganchos por espécie por jogador, dentro de um raio grosseiro.
        Com visão exigida, cada grupo é proposto ao avistamento. */
    private void verPerto(List<Observador> obs, long agora) {
        List<FaunaPremiosGancho> ganchos = premios.get();
        if (ganchos.isEmpty() || grupos.isEmpty()) return;
        // The radius is squared once here to match the squared distances below.
        double r2 = sq(FaunaEspacoConfig.numero("pop", "ver_raio", (double) VER_RAIO));
        boolean exigeVisao = FaunaAvistamento.exigeVisao();
        double raioVisao = FaunaAvistamento.raio();
        for (Observador o : obs) {
            if (o.jogador() == null) continue;
            for (FaunaGrupo g : grupos.values()) {
                if (exigeVisao) { proporVista(o, g, raioVisao, ganchos); continue; }
                if (o.pos().m_82557_(g.centro()) > r2) continue;
                // The seen-set's add returns false for a repeat, giving one round of hooks per
                // species per player until esquecer.
                if (!vistos.computeIfAbsent(o.id(), k -> new HashSet<>()).add(g.especie().id())) continue;
                for (FaunaPremiosGancho h : ganchos) {
                    try { h.aoVer(o.jogador(), g.especie(), agora); }
                    catch (RuntimeException | LinkageError x) { erro("aoVer", x); }
                }
            }
        }
    }

    /** Visão: propõe o grupo inteiro ao avistamento; quando confirmado, dispara os ganchos uma vez
        por espécie por jogador. */
    private void proporVista(Observador o, FaunaGrupo g, double raio, List<FaunaPremiosGancho> ganchos) {
        // Dedupe cedo: espécie já vista por esse jogador não gera candidato nenhum.
        Set<String> jaViu = vistos.get(o.id());
        // A species already seen by this player creates no candidate at all.
        if (jaViu != null && jaViu.contains(g.especie().id())) return;
        double[] caixa = caixaDoGrupo(g);
        if (caixa == null) return;
        Vec3 olho = o.jogador().m_146892_();
        if (AvistamentoRegra.distanciaCaixa(olho.f_82479_, olho.f_82480_, olho.f_82481_, caixa) > raio) return;
        ServerPlayer jogador = o.jogador();
        EspecieDef especie = g.especie();
        // The box supplier is re-evaluated when the sighting is confirmed, so the group's current
        // bodies are used. The callback checks dedupe again because several groups of one species
        // may confirm.
        FaunaAvistamento.propor(jogador, "g:" + g.vagaId(), () -> caixaDoGrupo(g), raio, () -> {
            if (!vistos.computeIfAbsent(jogador.m_20148_(), k -> new HashSet<>()).add(especie.id())) return;
            long agora = System.currentTimeMillis();
            for (FaunaPremiosGancho h : ganchos) {
                try { h.aoVer(jogador, especie, agora); }
                catch (RuntimeException | LinkageError x) { erro("aoVer", x); }
            }
        });
    }

    /** Caixa que envolve os corpos vivos do grupo, como {minX, minY, minZ, maxX, maxY, maxZ}
        (null se não sobrou corpo vivo). */
    private static double[] caixaDoGrupo(FaunaGrupo g) {
        double[] c = null;
        for (Mob m : g.corpos()) {
            if (m.m_213877_()) continue;
            AABB b = m.m_20191_();
            if (c == null) {
                // The first live body seeds the box; removed bodies are skipped.
                c = new double[]{b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_};
            } else {
                c[0] = Math.min(c[0], b.f_82288_); c[1] = Math.min(c[1], b.f_82289_);
                c[2] = Math.min(c[2], b.f_82290_); c[3] = Math.max(c[3], b.f_82291_);
                c[4] = Math.max(c[4], b.f_82292_); c[5] = Math.max(c[5], b.f_82293_);
            }
        }
        return c;
    }

    // ---------- saída de cena ----------

    /** Refaz a contabilidade viva: entidade removida (morta ou descarregada) sai da lista; grupo que
        esvaziou sai de cena, como "morte" se teve abate, senão como "chunk". */
    private void varrer() {
        if (grupos.isEmpty()) return;
        List<FaunaGrupo> vazios = null;
        for (FaunaGrupo g : grupos.values()) {
            // Iterate over a copy, because removal goes through the group while looping.
            for (Mob m : new ArrayList<>(g.corpos())) {
                if (m.m_213877_()) { g.materializadorRemove(m); grupoDe.remove(m); }
            }
            if (g.corpos().isEmpty()) {
                if (vazios == null) vazios = new ArrayList<>();
                vazios.add(g);
            }
        }
        // Empty groups are removed after the loop, so grupos is not changed mid-iteration.
        if (vazios != null) for (FaunaGrupo g : vazios) {
            grupos.remove(g.vagaId());
            // A group with any kill leaves as "morte", otherwise as "chunk".
            sair(g, g.mortos() > 0 ? "morte" : "chunk"); // o comportamento distingue "descarregou" de "morreu"
        }
    }

    private void remover(FaunaGrupo g, String motivo) {
        // The group leaves grupos before aoSair, and its bodies are still listed when aoSair runs.
        // sumidos counts every listed body, even ones already removed.
        grupos.remove(g.vagaId());
        sair(g, motivo); // o comportamento desfaz o próprio trabalho
        for (Mob m : new ArrayList<>(g.corpos())) {
            g.materializadorRemove(m);
            grupoDe.remove(m);
            if (!m.m_213877_()) m.m_146870_();
            sumidos++;
        }
    }

    private void sair(FaunaGrupo g, String motivo) {
        Comportamento c = comportamentos.apply(g.especie());
        if (c == null) return;
        try { c.aoSair(g, motivo); } catch (RuntimeException | LinkageError x) { erro("aoSair:" + g.especie().id(), x); }
    }

    /** Remove todos os grupos; fora do motivo "limpar", esquece também as lutas do orçamento. */
    public void limparTudo(String motivo) {
        for (FaunaGrupo g : new ArrayList<>(grupos.values())) remover(g, motivo);
        // Cleared here as well, in case a body was mapped outside any remaining group.
        grupoDe.clear();
        // Only the "limpar" reason keeps the budget's fight memory.
        if (!"limpar".equals(motivo)) orcamento.esquecerLutas();
    }

    // ---------- morte ----------

    /**
     * Abate de um corpo da fauna:
     * <ul>
     *   <li>marca {@link #TAG_ABATIDO}: o abate conta uma vez só;</li>
     *   <li>conta a morte no grupo e põe a vaga em luto;</li>
     *   <li>dispara {@link FaunaPremiosGancho#aoAbate} e deixa o comportamento reagir.</li>
     * </ul>
     */
    public void morreu(LivingEntity corpo, DamageSource fonte, long agora) {
        if (!(corpo instanceof Mob m)) return;
        if (!FaunaEspacoChave.ligada()) return;
        EspecieDef d = FaunaEspacoEntidades.especie(m.m_6095_());
        if (d == null) return;
        // The flag lives in the entity's persistent data, so a repeated death event for the same
        // body is ignored.
        if (m.getPersistentData().m_128471_(TAG_ABATIDO)) return;
        m.getPersistentData().m_128379_(TAG_ABATIDO, true);

        FaunaGrupo g = grupoDe.get(m);
        // A body not tracked by any group falls back to the vaga tag it carries, so its rewards
        // still name the vaga.
        String vaga = g != null ? g.vagaId() : m.getPersistentData().m_128461_(TAG_VAGA);

        // Mourning and the group's death count apply only to bodies tracked in a live group.
        if (g != null) {
            g.materializadorContaMorte();
            long[] x = mortas.computeIfAbsent(vaga, k -> new long[2]);
            // Every kill pushes the mourning deadline out again, and the kill count only grows
            // until expiry. Example: renasce_min 20 gives agora + 1,200,000 ms after the last
            // kill.
            x[0] = agora + FaunaEspacoConfig.inteiro("pop", "renasce_min", (long) RENASCE_MIN) * 60_000L;
            x[1] += 1;
        }
        mortos++;

        // Untracked bodies take their level from the planet-level tag instead.
        int nivelPoder = g != null ? g.nivelPoder() : m.getPersistentData().m_128451_("dmz_planet_level");
        Regiao regiao = g != null ? g.regiao() : null;
        // The direct attacker is used if it is a player, otherwise a second player source on the
        // mob. The result is null when neither is a player.
        ServerPlayer matador = fonte != null && fonte.m_7639_() instanceof ServerPlayer jogador
                ? jogador : (m.m_21232_() instanceof ServerPlayer outro ? outro : null);
        FaunaPremiosGancho.Abate abate = new FaunaPremiosGancho.Abate(
                m, d, nivelPoder, regiao, vaga, fonte, matador, agora);
        // Reward hooks run before the behaviour's aoMorrer.
        for (FaunaPremiosGancho h : premios.get()) {
            try { h.aoAbate(abate); } catch (RuntimeException | LinkageError x) { erro("aoAbate", x); }
        }
        if (g != null) {
            Comportamento c = comportamentos.apply(d);
            if (c != null) {
                try { c.aoMorrer(g, m, fonte); } catch (RuntimeException | LinkageError x) { erro("aoMorrer:" + d.id(), x); }
            }
        }
    }

    /** Tira um jogador do dedupe do "te viu" e do estado do avistamento. */
    public void esquecer(UUID jogador) {
        vistos.remove(jogador);
        FaunaAvistamento.esquecer(jogador);
    }

    // ---------- status, apoio ----------

    public Collection<FaunaGrupo> grupos() { return gruposVisao; }
    public FaunaGrupo grupoDe(Mob corpo) { return grupoDe.get(corpo); }
    public Orcamento orcamento() { return orcamento; }

    /** Corpos vivos agora. */
    public int corpos() {
        int n = 0;
        for (FaunaGrupo g : grupos.values()) n += g.corpos().size();
        return n;
    }

    /** Status de uma linha. */
    public String status() {
        Map<Porte, int[]> por = new LinkedHashMap<>(); // grupos, corpos
        for (FaunaGrupo g : grupos.values()) {
            int[] c = por.computeIfAbsent(g.especie().porte(), k -> new int[2]);
            c[0]++;
            c[1] += g.corpos().size();
        }
        StringBuilder sb = new StringBuilder();
        por.forEach((p, ct) -> sb.append(p.id).append(' ').append(ct[0]).append(" grupos/")
                .append(ct[1]).append(" corpos; "));
        return (sb.length() == 0 ? "nenhum grupo; " : sb.toString())
                + "nascidos " + nascidos + ", sumidos " + sumidos + ", abates " + mortos
                + ", vagas em luto " + mortas.size()
                + ", modo " + (orcamento.modoReduzido() ? "REDUZIDO" : "normal")
                + String.format(Locale.ROOT, " (tps médio %.1f)", orcamento.tpsMedio())
                + ", lutas grandes " + orcamento.lutas();
    }

    /** Contabilidade do ciclo: presença por jogador e o global por porte. */
    private Contas contar() {
        Contas c = new Contas();
        for (FaunaGrupo g : grupos.values()) c.somar(g.dono(), g);
        return c;
    }

    private static final class Contas {
        private final Map<UUID, int[]> porJogador = new HashMap<>();
        private final int[] global = new int[Porte.values().length];

        void somar(UUID dono, FaunaGrupo g) {
            Porte p = g.especie().porte();
            int corpos = g.corpos().size();
            // Example: 4 PEQUENA bodies add 4 to the player and 4 globally. A MEDIA group of 3
            // adds 1 and 1. A PASSIVO group of 3 adds 3 to the player and 1 globally.
            int unJ = p == Porte.MEDIA ? 1 : corpos; // por jogador, média conta por grupo; o resto por corpo
            int unG = p == Porte.PEQUENA ? corpos : 1; // no global, pequena conta por corpo; o resto por grupo
            // A group with no owner counts only toward the global total.
            if (dono != null) {
                porJogador.computeIfAbsent(dono, k -> new int[Porte.values().length])[p.ordinal()] += unJ;
            }
            global[p.ordinal()] += unG;
        }
        int doJogador(UUID id, Porte p) {
            int[] c = porJogador.get(id);
            return c == null ? 0 : c[p.ordinal()];
        }
        int global(Porte p) { return global[p.ordinal()]; }
    }

    /** Raios lidos a cada uso: mudança de config vale na hora. */
    public static double raioNascer(Porte p) {
        return switch (p) {
            case PEQUENA -> FaunaEspacoConfig.numero("pop", "raio_nascer_pequena", R_NASCER_PEQUENA);
            case PASSIVO -> FaunaEspacoConfig.numero("pop", "raio_nascer_passivo", R_NASCER_PASSIVO);
            case MEDIA -> FaunaEspacoConfig.numero("pop", "raio_nascer_media", R_NASCER_MEDIA);
            // Other sizes get a zero spawn radius; nascer already drops them through doMotor.
            default -> 0; // outros portes não nascem por proximidade
        };
    }

    public static double raioSumir(Porte p) {
        return switch (p) {
            case PEQUENA -> FaunaEspacoConfig.numero("pop", "raio_sumir_pequena", R_SUMIR_PEQUENA);
            case PASSIVO -> FaunaEspacoConfig.numero("pop", "raio_sumir_passivo", R_SUMIR_PASSIVO);
            case MEDIA -> FaunaEspacoConfig.numero("pop", "raio_sumir_media", R_SUMIR_MEDIA);
            default -> 32.0 * 32.0;
        };
    }

    private static double sq(double v) { return v * v; }
    private static double d2(Observador o, VagaReal v) {
        double dx = o.pos().f_82479_ - v.x(), dy = o.pos().f_82480_ - v.y(), dz = o.pos().f_82481_ - v.z();
        return dx * dx + dy * dy + dz * dz;
    }

    /** Erro de callback/fonte: no log, no máximo 1x/min por local. O ciclo segue. */
    private void erro(String onde, Throwable x) {
        long agora = System.currentTimeMillis();
        Long ultimo = avisouErro.get(onde);
        // Throttling is per place key, and species ids are part of the key, so each species logs
        // separately.
        if (ultimo != null && agora - ultimo < 60_000L) return;
        avisouErro.put(onde, agora);
        LOG.error("[FaunaEspaco] {} falhou (o motor segue; repete no máximo 1 vez por minuto)", onde, x);
    }

    /** Semente padrão da seção "pop". */
    private static final long SEMENTE_PADRAO = 6840398330441634057L;

    /** A seção "pop" padrão da config como JsonObject. */
    public static JsonObject padraoSecao() {
        JsonObject j = new JsonObject();
        j.addProperty("semente", SEMENTE_PADRAO);
        j.addProperty("fuso", "America/Sao_Paulo");
        j.addProperty("ciclo_ms", CICLO_MS);
        j.addProperty("nascer_por_ciclo", NASCER_POR_CICLO);
        j.addProperty("ate_ms", ATE_MS);
        j.addProperty("renasce_min", RENASCE_MIN);
        j.addProperty("ver_raio", VER_RAIO);
        j.addProperty("y_sem_vida", Y_SEM_VIDA);
        j.addProperty("profundezas_topo", -1500.0);
        j.addProperty("raio_nascer_pequena", R_NASCER_PEQUENA);
        j.addProperty("raio_sumir_pequena", R_SUMIR_PEQUENA);
        j.addProperty("raio_nascer_passivo", R_NASCER_PASSIVO);
        j.addProperty("raio_sumir_passivo", R_SUMIR_PASSIVO);
        j.addProperty("raio_nascer_media", R_NASCER_MEDIA);
        j.addProperty("raio_sumir_media", R_SUMIR_MEDIA);
        j.add("densidade", Populacao.padraoDensidade());
        return j;
    }
}
