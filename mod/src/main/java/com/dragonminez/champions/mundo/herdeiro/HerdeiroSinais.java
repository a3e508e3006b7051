package com.dragonminez.champions.mundo.herdeiro;

import com.dragonminez.champions.api.cosmos.CosmosBodyDestroyedEvent;
import com.dragonminez.champions.api.cosmos.CosmosBodyRestoredEvent;
import com.dragonminez.champions.api.planet.PlanetKillRewardEvent;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.ContaGolpes;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.invasao.InvasaoDiretor;
import com.dragonminez.champions.invasao.InvasaoOuvinte;
import com.dragonminez.champions.invasao.InvasaoSala;
import com.dragonminez.champions.mundo.dia.MapaDoDiaServico;
import com.dragonminez.champions.treinamentomental.api.TreinoMentalEvento;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ouve o mundo (chefes, invasões, treino mental, fauna, planeta do dia e o cosmos) para alimentar as devoções: cada pessoa ganha o SEU esforço (participação individual), não o grupo.
 * <p>Chefes e invasões chegam pelos ouvintes registrados em {@link #registrar()} e pela varredura periódica de {@link #tique5(long)}; os demais vêm como eventos do barramento do Forge, em prioridade baixa.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class HerdeiroSinais {

    // último total de levantamentos visto, por evento|jogador
    private static final Map<String, Integer> LEVANTOU = new HashMap<>();
    // eventos de CHEFE JÁ pagos  (id -> quando)
    private static final Map<String, Long> PAGOS = new LinkedHashMap<>();
    // invasões vivas (id -> sala), varridas periodicamente para os levantamentos
    private static final Map<String, InvasaoSala> INVASOES = new LinkedHashMap<>();

    private static boolean registrado;

    private HerdeiroSinais() {}

    /** Se inscreve nos ouvintes dos CHEFES e das INVASÕES (uma vez). Tolera a ausência de qualquer um. */
    static synchronized void registrar() {
        // The flag is set before the attempts, so a listener that failed to register is not
        // retried on a later call.
        if (registrado) return;
        registrado = true;
        try {
            BossesServico.ouvir(HerdeiroSinais::faseChefe);
        } catch (RuntimeException | LinkageError e) {
            HerdeiroServico.LOG.warn("[Herdeiro] sem os chefes: {}", e.toString());
        }
        try {
            InvasaoDiretor.ouvir(new InvasaoOuvinte() {
                @Override public void aoComecar(InvasaoSala sala) {
                    if (sala != null) INVASOES.put(sala.id(), sala); // entra viva na varredura dos levantados
                }
                @Override public void aoFim(InvasaoSala sala, String motivo) {
                    fimInvasao(sala, motivo);
                }
            });
        } catch (RuntimeException | LinkageError e) {
            HerdeiroServico.LOG.warn("[Herdeiro] sem a invasão: {}", e.toString());
        }
    }

    // --------------------- CHEFES ---------------------

    /** Mudança de fase de um chefe: ao ENCERRAR, paga os levantamentos pendentes e, se foi vitória, o sinal do chefe a quem somou golpes suficientes. */
    static void faseChefe(EventoBoss boss, BossFase antes, BossFase agora) {
        if (boss == null || agora != BossFase.ENCERRADO || !HerdeiroServico.ativo()) return;
        try {
            // Lifts are paid before the victory check, so a defeat still pays what each
            // participant lifted.
            levantadosChefe(boss);

            boolean vitoria = boss.vitoria || "vitoria".equals(boss.motivoFim);
            if (!vitoria) return;            // a derrota não renova o selo
            // putIfAbsent pays a boss victory at most once per id. This holds while the entry
            // survives, which is up to two hours given the pruning in tique5.
            if (PAGOS.putIfAbsent(boss.id, System.currentTimeMillis()) != null) return; // já pago
            String sinal = boss.categoria == BossCategoria.UNIVERSAL ? "boss_universal" : "boss_mundial";
            // A negative configured minimum is clamped to 0, so everyone with a part qualifies.
            double minimo = java.lang.Math.max(0.0, HerdeiroServico.config().sinais.bossGolpesMin);
            // paga cada PESSOA por ELA, não o grupo
            for (ContaGolpes.Parte p : boss.conta.todas()) {
                // The 1e-9 tolerance lets a floating total such as 14.9999999999 still meet a
                // minimum of 15.
                if (p == null || p.total() + 1e-9 < minimo) continue;
                ServerPlayer sp = online(p.conta);
                if (sp != null && interessa(sp)) HerdeiroServico.sinal(sp, sinal, 1);
            }
        } catch (RuntimeException e) {
            HerdeiroServico.LOG.warn("[Herdeiro] chefe {}: {}", boss.id, e.toString());
        } finally {
            // Runs even after an exception, so the lift totals of an ended boss do not stay in
            // LEVANTOU.
            esquecer(boss.id);               // o evento para de ser rastreado depois do fim
        }
    }

    /** Paga o que cada participante levantou desde a última vez no chefe. */
    static void levantadosChefe(EventoBoss boss) {
        for (ContaGolpes.Parte p : boss.conta.todas()) {
            if (p == null || p.levantou <= 0) continue;
            ServerPlayer sp = online(p.conta);
            if (sp != null && interessa(sp)) delta(boss.id, p.conta, p.levantou, sp);
        }
    }

    // --------------------- INVASÕES ---------------------

    /** A invasão acabou. Em vitória, cada um que se provou individualmente (golpes e tempo ativo) ganha o selo. */
    static void fimInvasao(InvasaoSala sala, String motivo) {
        if (sala == null) return;
        try {
            // The room leaves the sweep before the active check, so it is dropped even when the
            // service is off.
            INVASOES.remove(sala.id());
            if (!HerdeiroServico.ativo()) return;
            // The final sweep comes before the victory check, so lifts are paid on any ending.
            levantadosInvasao(sala);   // varre a conta antes de tudo
            if (!"victory".equals(motivo)) return;
            // quem somou golpes e combateu de verdade é quem resistiu
            double min = sala.num("parte", "minGolpes", 15);
            // Converts seconds to milliseconds to compare with ativoMs: the default 45 becomes
            // 45000.
            double minAtivo = sala.num("parte", "minAtivoS", 45) * 1000.0;
            for (ContaGolpes.Parte p : sala.conta().todas()) {
                // Accounts that do not parse as a UUID are skipped, because golpesProprios and
                // ativoMs take a UUID.
                UUID conta = uuid(p == null ? null : p.conta);
                if (conta == null) continue;
                if (sala.golpesProprios(conta) < min) continue;
                if (sala.ativoMs(conta) < minAtivo) continue;
                ServerPlayer sp = online(p.conta);
                if (sp != null && interessa(sp)) HerdeiroServico.sinal(sp, "invasao", 1);
            }
        } catch (RuntimeException e) {
            HerdeiroServico.LOG.warn("[Herdeiro] invasão: {}", e.toString());
        } finally {
            esquecer("inv:" + sala.id());
        }
    }

    /** Paga os levantamentos DA INVASÃO: os pontos do papel {@code levantar} divididos pela taxa da sala. */
    static void levantadosInvasao(InvasaoSala sala) {
        // Floors the rate at 1e-6 so a zero or negative configured rate cannot divide by zero or
        // flip the sign.
        double rate = java.lang.Math.max(1e-6, sala.num("parte", "levantar", 6));
        for (ContaGolpes.Parte p : sala.conta().todas()) {
            if (p == null) continue;
            Double pontos = p.papeis.get("levantar");
            if (pontos == null || pontos <= 0) continue;
            ServerPlayer sp = online(p.conta);
            // Invasion lift points become whole lifts by dividing by the room rate and rounding.
            // With the default rate of 6, 20 points gives round(3.33) = 3. The "inv:" prefix keeps
            // invasion keys apart from boss keys, and esquecer must use the same prefix.
            if (sp != null && interessa(sp)) delta("inv:" + sala.id(), p.conta, (int) Math.round(pontos / rate), sp);
        }
    }

    /** Varredura periódica: levantamentos dos chefes em combate e das invasões vivas; esquece pagamentos com mais de duas horas. */
    static void tique5(long agora) {
        // With nobody holding a path or a seat, no lift could be paid, so the whole sweep is
        // skipped.
        if (!temInteressado()) return;
        try {
            for (EventoBoss boss : BossesServico.eventos()) {
                if (boss != null && boss.fase != null && boss.fase.combate()) levantadosChefe(boss);
            }
        } catch (RuntimeException | LinkageError e) {
            HerdeiroServico.LOG.debug("[Herdeiro] levantados (chefe): {}", e.toString());
        }
        // Removal goes through the iterator so the map can shrink while it is being walked. A room
        // that already has a result, or that throws, is dropped without another sweep.
        Iterator<InvasaoSala> it = INVASOES.values().iterator();
        while (it.hasNext()) {
            InvasaoSala sala = it.next();
            try {
                if (sala.resultado() != null) {
                    it.remove();
                    continue;
                }
                levantadosInvasao(sala);
            } catch (RuntimeException | LinkageError e) {
                it.remove();
            }
        }
        // 7200000 ms is two hours. Older payments are forgotten so PAGOS does not grow without
        // bound.
        PAGOS.values().removeIf(quando -> agora - quando > 7200000L);
    }

    // --------------------- TREINO MENTAL ---------------------

    /** Toda vitória no treino mental conta um sinal de treino. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void treino(TreinoMentalEvento.Terminou e) {
        if (e == null || e.jogador() == null) return;
        if (e.resultado() != TmResultado.VITORIA) return;
        if (!HerdeiroServico.ativo() || !interessa(e.jogador())) return;
        HerdeiroServico.sinal(e.jogador(), "treino", 1);
    }

    // --------------------- fauna e planeta do dia ---------------------

    /**
     * Planeta do dia: o kill reward do planeta derrotado conta se ele é o sorteado de hoje.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void planetaDoDia(PlanetKillRewardEvent ev) {
        ServerPlayer sp = ev == null ? null : ev.player();
        if (sp == null || !HerdeiroServico.ativo() || !interessa(sp)) return;
        try {
            if (MapaDoDiaServico.ehPlanetaDoDia(ev.planet())) HerdeiroServico.sinal(sp, "planeta_dia", 1);
        } catch (RuntimeException | LinkageError ignored) {
            /* planeta/configuração ausente: nada a contar */
        }
    }

    /**
     * Fauna: o abate de uma criatura do pacote de fauna por um jogador (ou projétil dele) conta,
     * desde que a vida máxima da criatura alcance o mínimo configurado (quando houver).
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fauna(LivingDeathEvent ev) {
        // Player deaths and cancelled deaths never count as fauna.
        if (ev.isCanceled() || ev.getEntity() instanceof Player || ev.getSource() == null) return;
        ServerPlayer sp = autor(ev.getSource().m_7639_());
        if (sp == null || !ev.getEntity().getClass().getName().startsWith("com.dragonminez.champions.fauna.")) return;
        if (!HerdeiroServico.ativo() || !interessa(sp)) return;
        double alvo = HerdeiroServico.config().sinais.faunaVidaMin;
        // A minimum of zero or less turns the max-health check off.
        if (alvo > 0 && ev.getEntity().m_21233_() < alvo) return;
        HerdeiroServico.sinal(sp, "fauna", 1);
    }

    // --------------------- TRINDADE ---------------------

    /**
     * Um Hakaishin destruiu um corpo: anota quem destruiu e, se a cadeira de Kaioshin do mesmo universo
     * está ocupada, aplica o Favor e dá a fala da sentença.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void destruido(CosmosBodyDestroyedEvent ev) {
        ServerPlayer sp = ev == null ? null : ev.initiator();
        if (sp == null || !HerdeiroServico.ativo()) return;
        try {
            String chave = HerdeiroServico.chaveDe(sp.m_20148_());
            if (chave.isEmpty() || !"hakaishin".equals(HerdeiroRegras.caminhoDaChave(chave))) return;
            HerdeiroDados d = HerdeiroServico.dados();
            d.destruidoPor.put(ev.bodyId(), sp.m_20149_());       // anotação de quem destruiu
            while (d.destruidoPor.size() > 200) d.destruidoPor.remove(d.destruidoPor.keySet().iterator().next()); // teto — não cresce em silêncio
            HerdeiroServico.sujar();

            // The Kaioshin seat key is "<universe>:kaioshin", so only the destroyer's own universe
            // is checked.
            HerdeiroDados.Cadeira kaio = d.cadeiras.get(HerdeiroRegras.universoDaChave(chave) + ":kaioshin"); // a trindade é POR UNIVERSO
            int peso = HerdeiroServico.config().trindade.opostoFavor;
            if (kaio != null && !kaio.vaga() && peso > 0) {
                int zeno = HerdeiroRegras.favor(HerdeiroServico.config(), d.cadeiras.get(chave), peso);
                HerdeiroCena.fala(sp, "hakaishin", "herdeiro.fala.hakaishin.trindade.sentenca",
                        Nomes.nome(kaio.nome), peso);
                HerdeiroServico.LOG.debug("[Herdeiro] Trindade: Sentença de {} sem selo ({} de Favor)",
                        sp.m_36316_().getName(), zeno);
                HerdeiroServico.enviar(sp);
            }
        } catch (RuntimeException e) {
            HerdeiroServico.LOG.warn("[Herdeiro] Trindade (destruído): {}", e.toString());
        }
    }

    /**
     * Um Kaioshin restaurou um corpo destruído: consome a anotação e, se o autor é do mesmo universo
     * (quando a configuração é por universo), aplica o Favor e dá a fala da restauração.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void restaurado(CosmosBodyRestoredEvent ev) {
        ServerPlayer sp = ev == null ? null : ev.actor();
        if (sp == null || !HerdeiroServico.ativo()) return;
        try {
            HerdeiroDados d = HerdeiroServico.dados();
            // Removal consumes the note, so restoring the same body again pays nothing.
            String autor = d.destruidoPor.remove(ev.bodyId());      // consome a anotação
            if (autor == null) return;                             // corpo sem destruição conhecida — nada a cobrar
            // Runs as soon as the note is consumed, even when the checks below return early.
            HerdeiroServico.sujar();
            String chave = HerdeiroServico.chaveDe(sp.m_20148_());
            if (chave.isEmpty() || !"kaioshin".equals(HerdeiroRegras.caminhoDaChave(chave))) return;
            // Only checked when the configuration is per universe. An author with no seat and a
            // non-UUID account resolves to universe 0.
            if (HerdeiroServico.config().porUniverso()
                    && universoDoAutor(d, autor) != HerdeiroRegras.universoDaChave(chave)) return;
            int peso = HerdeiroServico.config().trindade.opostoFavor;
            if (peso <= 0) return;
            HerdeiroRegras.favor(HerdeiroServico.config(), d.cadeiras.get(chave), peso);
            // An unknown author gets an empty name, which Nomes shows as "?".
            String nomeZeno = d.contas.containsKey(autor) ? d.contas.get(autor).nome : "";
            HerdeiroCena.fala(sp, "kaioshin", "herdeiro.fala.kaioshin.trindade.restaurou",
                    Nomes.nome(nomeZeno), peso);
            HerdeiroServico.enviar(sp);
        } catch (RuntimeException e) {
            HerdeiroServico.LOG.warn("[Herdeiro] Trindade (restaurado): {}", e.toString());
        }
    }

    /** Universo do AUTOR da destruição — pela cadeira que ocupa; senão, pelo serviço; 0 se a conta não é um UUID. */
    static int universoDoAutor(HerdeiroDados d, String conta) {
        String chave = HerdeiroRegras.cadeiraDe(d, conta);
        if (!chave.isEmpty()) return HerdeiroRegras.universoDaChave(chave);
        try {
            // A malformed account string makes fromString throw, and that case falls back to
            // universe 0.
            return HerdeiroServico.universo(UUID.fromString(conta));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // --------------------- utilitários ---------------------

    /** O jogador vale a pena? (já tem caminho, ou ocupa uma cadeira). */
    static boolean interessa(ServerPlayer sp) {
        if (sp == null) return false;
        HerdeiroDados d = HerdeiroServico.dados();
        String conta = sp.m_20149_();
        HerdeiroDados.Conta c = d.contas.get(conta);
        // Counts as interested when the account has a non-empty path or occupies any seat.
        if (c != null && !c.caminho.isEmpty()) return true;
        return !HerdeiroRegras.cadeiraDe(d, conta).isEmpty();
    }

    /** Há alguém que valha varrer? (uma cadeira ocupada ou uma conta com caminho) — evita a varredura à toa. */
    static boolean temInteressado() {
        HerdeiroDados d = HerdeiroServico.dados();
        for (HerdeiroDados.Cadeira c : d.cadeiras.values()) {
            if (!c.vaga()) return true;
        }
        for (HerdeiroDados.Conta c : d.contas.values()) {
            if (!c.caminho.isEmpty()) return true;
        }
        return false;
    }

    /** Quem bateu: o jogador em si, ou o dono do projétil. */
    static ServerPlayer autor(Entity e) {
        if (e instanceof ServerPlayer sp) return sp;
        // A projectile counts only when its owner is a server player.
        if (e instanceof Projectile p && p.m_19749_() instanceof ServerPlayer sp) return sp;
        return null;
    }

    /** O jogador online desta conta, ou null. */
    static ServerPlayer online(String conta) {
        return HerdeiroServico.online(conta);
    }

    static void esquecer(String chave) {
        // The trailing "|" stops forgetting "inv:1" from also dropping the keys of "inv:12".
        String prefixo = chave + "|";
        LEVANTOU.keySet().removeIf(k -> k.startsWith(prefixo));
    }

    /** Grava o novo total se cresceu e concede o sinal de levantamento pela diferença. Chave: evento|conta. */
    static void delta(String chave, String conta, int novoTotal, ServerPlayer sp) {
        String chv = chave + "|" + conta;
        // Totals are kept per "event|account", so the same player's lifts in two events never mix.
        // Only growth is paid: seen 3 and new total 7 pays 4 and stores 7. A total that drops pays
        // nothing and keeps the higher mark.
        int visto = LEVANTOU.getOrDefault(chv, 0);
        if (novoTotal <= visto) return;
        LEVANTOU.put(chv, novoTotal);
        HerdeiroServico.sinal(sp, "levantar", novoTotal - visto);
    }

    /**
     * Returns null for null or malformed strings instead of throwing.
     */
    static UUID uuid(String s) {
        try {
            return s == null ? null : UUID.fromString(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Reseta o estado. */
    static void limpar() {
        LEVANTOU.clear();
        PAGOS.clear();
        INVASOES.clear();
    }

    /** Nome para as falas; "?" quando vazio. */
    static final class Nomes {
        private Nomes() {}

        static Component nome(String s) {
            return Component.m_237113_(s != null && !s.isEmpty() ? s : "?");
        }
    }

    /** Diagnóstico: o que os sinais estão lembrando. */
    static List<String> descricoes() {
        List<String> out = new ArrayList<>();
        out.add("invasões vivas: " + INVASOES.size()
                + " · levantadas lembradas: " + LEVANTOU.size()
                + " · chefes pagos: " + PAGOS.size());
        Set<String> eventos = new HashSet<>();
        for (String k : LEVANTOU.keySet()) {
            // A key without "|" yields an empty event name rather than an exception.
            eventos.add(k.substring(0, java.lang.Math.max(0, k.indexOf('|'))));
        }
        if (!eventos.isEmpty()) out.add("eventos: " + String.join(", ", eventos));
        return out;
    }

    /** A entidade existe e está viva. */
    static boolean vivo(LivingEntity e) { return e != null && e.m_6084_(); }
}
