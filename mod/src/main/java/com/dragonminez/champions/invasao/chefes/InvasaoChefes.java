package com.dragonminez.champions.invasao.chefes;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.bosses.luta.DanoJusto;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.divino.servidor.DivinoDano;
import com.dragonminez.champions.invasao.AtoLogica;
import com.dragonminez.champions.invasao.InvasaoAto;
import com.dragonminez.champions.invasao.InvasaoDiretor;
import com.dragonminez.champions.invasao.InvasaoOuvinte;
import com.dragonminez.champions.invasao.InvasaoRede;
import com.dragonminez.champions.invasao.InvasaoSala;
import com.dragonminez.champions.invasao.InvasaoTempoCena;
import com.dragonminez.champions.invasao.construcao.InvasaoConstrucoes;
import com.dragonminez.champions.invasao.reliquia.InvasaoReliquia;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chefes da invasão (atos CERCO e COMANDANTE).
 *
 *  Tenentes (CERCO): cada um nasce na sua frente cercada; o ato termina quando todos caem.
 *
 *  Comandante (COMANDANTE): desce da escotilha numa cena com tempo, fica protegido pelos
 *  geradores do selo, lança bombardeios e, ao chegar à fração de vida do golpe conjunto,
 *  abre o {@code InvasaoGolpe}.
 *
 * O dano nos chefes é sempre cancelado e contado como golpe; o dano dos chefes nos jogadores
 * pode virar fração da vida máxima, limitada por uma janela por jogador. Com o tempo do ato
 * esgotado, os chefes vivos entram em fúria e, se não caírem a tempo, escapam.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class InvasaoChefes implements InvasaoOuvinte {

    private static final InvasaoChefes INSTANCIA = new InvasaoChefes();

    /** Liga os ouvintes e a lógica de cada ato ao diretor, e as ações de rede. */
    @SubscribeEvent
    public static void registrarChefes(ServerAboutToStartEvent event) {
        InvasaoDiretor.ouvir(INSTANCIA);
        InvasaoDiretor.ouvir(InvasaoReliquia.INSTANCIA);
        InvasaoDiretor.registrar(InvasaoAto.CERCO, CERCO);
        InvasaoDiretor.registrar(InvasaoAto.COMANDANTE, COMANDANTE);
        InvasaoDiretor.registrar(InvasaoAto.RELIQUIA, InvasaoReliquia.INSTANCIA);
        InvasaoRede.aoAcao("pular_cena", InvasaoCena::pular);
        InvasaoRede.aoAcao("segurar_golpe", InvasaoChefes::segurarGolpe);
    }

    private InvasaoChefes() {}

    private static final String DADOS = "chefes";
    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Invasao");

    /** O estado mutável dos dois atos, guardado nos dados da sala. */
    private static final class Batalha {
        final List<InvasaoChefe> tenentes = new ArrayList<>();
        InvasaoChefe comandante;
        InvasaoCena chegada;             // a cena com tempo da descida
        Descida descida;
        InvasaoGolpe golpe;              // o abate compartilhado em curso, se houver
        long seloDesdeMs;
        String selo = "apagado";         // o espelho do selo para o cliente: apagado|vivo|acende|domo|rompe
        long proximoBombardeioMs;        // quando o próximo bombardeio pode ser marcado
        Bombardeio bombas;
        long furiaAteMs;                 // o relógio da fúria do chefe
        boolean furiaFim;                // a fuga já foi anunciada
        long proximoResumoMs;            // o próximo resumo de golpes no log
    }

    /** A descida do comandante: interpola da escotilha até o ponto de pouso, sem gravidade
     *  nem colisão até concluir, quando as originais voltam. */
    private record Descida(net.minecraft.world.phys.Vec3 de, net.minecraft.world.phys.Vec3 ate,
                           long inicioMs, long duracaoMs, boolean semGravidade, boolean semFisica) {
        void mover(net.minecraft.world.entity.LivingEntity corpo, long agora) {
            // Progress is elapsed time over duration. With 3000 ms elapsed of 6000 ms the fraction
            // is 0.5. duracaoMs is at least 1 (see comecar), so the division never hits zero.
            Vec3 p = InvasaoTempoCena.descida(de, ate, (agora - inicioMs) / (double) duracaoMs);
            corpo.m_20256_(Vec3.f_82478_);
            corpo.m_183634_();
            corpo.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
        }

        void concluir(net.minecraft.world.entity.LivingEntity corpo) {
            // The body is first placed at the end point (fraction 1.0). Only after that do the
            // gravity and physics flags captured at creation go back.
            mover(corpo, inicioMs + duracaoMs);
            corpo.m_20242_(semGravidade);
            corpo.f_19794_ = semFisica;
        }
    }

    private record Bombardeio(List<Vec3> pontos, double raio, long impactoMs, long avisoMs) {
        JsonObject json(long agora) {
            JsonArray ps = new JsonArray();
            pontos.forEach(v -> ps.add(InvasaoRede.vetor(v)));
            JsonObject j = new JsonObject();
            j.add("pontos", ps);
            j.addProperty("r", raio);
            j.addProperty("ms", avisoMs);
            // Clamped at 0, so a snapshot taken after impact never sends a negative countdown.
            j.addProperty("msRestante", Math.max(0, impactoMs - agora));
            return j;
        }
    }

    /** CERCO: os tenentes nascem nas frentes; todos caídos encerram o ato. */
    private static final AtoLogica CERCO = new AtoLogica() {
        @Override
        public void comecar(InvasaoSala s) {
            Batalha b = s.dado(DADOS, Batalha::new);
            // The configured count is forced into 1..3 whatever the room's band returns.
            int n = Math.max(1, Math.min(3, s.porFaixa("tenentes", 1, 2, 3)));
            List<InvasaoElenco.Ficha> fichas = InvasaoElenco.tenentes(s.exercito(), n,
                    ThreadLocalRandom.current());
            for (int i = 0; i < fichas.size(); i++) {
                // cada tenente ganha o seu próprio ponto na sua frente
                InvasaoChefe c = InvasaoChefe.nascer(s, fichas.get(i), InvasaoConstrucoes.frente(i),
                        false, InvasaoConstrucoes.pontoTenente(s, i));
                // One failed spawn loses the whole act. Tenentes already spawned stay in
                // b.tenentes.
                if (c == null) { s.perder("cancelled"); return; }
                b.tenentes.add(c);
                InvasaoConstrucoes.criarCerco(s, i, c.corpo);
                s.evento("tenente_pousa", c.json());
            }
        }

        @Override
        public void segundo(InvasaoSala s) {
            Batalha b = (Batalha) s.dadoSe(DADOS); if (b == null) return;
            for (InvasaoChefe c : b.tenentes) { // um tenente vivo que perdeu o corpo cancela o ato
                if (c.caiu) continue;
                // A live tenente whose body is gone or removed cancels the act. Fallen ones are
                // skipped.
                if (c.perdeuCorpo || c.corpo.m_213877_()) { s.perder("cancelled"); return; }
                c.projetarVida();
            }
            // The resumo covers every tenente. Fallen ones are filtered out inside resumo.
            resumo(s, b, b.tenentes);
        }

        @Override
        public boolean terminou(InvasaoSala s) {
            Batalha b = (Batalha) s.dadoSe(DADOS);
            // An empty list never counts as finished, so a start that spawned nobody is not read
            // as a victory.
            return b != null && !b.tenentes.isEmpty() && b.tenentes.stream().allMatch(c -> c.caiu);
        }

        @Override
        public boolean esgotou(InvasaoSala s) {
            Batalha b = (Batalha) s.dadoSe(DADOS);
            // While the fury runs this answers with furia's result, true as long as the act should
            // go on.
            return b != null && furia(s, b, b.tenentes, false);
        }

        @Override
        public long prorrogaMs(InvasaoSala s) { return prorroga(s, false); }

        @Override
        public void parar(InvasaoSala s) {
            Batalha b = (Batalha) s.dadoSe(DADOS);
            if (b != null) for (InvasaoChefe c : b.tenentes) c.fechar("fim_do_cerco");
            InvasaoConstrucoes.fecharFrentes(s, false);
        }
    };

    /** COMANDANTE: a descida em cena, depois bombardeio, selo e o golpe compartilhado. */
    private static final AtoLogica COMANDANTE = new AtoLogica() {
        @Override
        public void comecar(InvasaoSala s) {
            Batalha b = s.dado(DADOS, Batalha::new);
            InvasaoChefe c = InvasaoChefe.nascer(s, InvasaoElenco.comandante(s.exercito()),
                    "selo", true, s.centro());
            if (c == null) { s.perder("cancelled"); return; }
            b.comandante = c;
            c.pausado = true; // parado e intocável enquanto desce
            // Paused and held for the whole descent. Both are released together when the arrival
            // scene ends in tique.
            c.encontro.segurarPorFora(true);
            InvasaoConstrucoes.criarGeradoresSelo(s, c.corpo);
            b.selo = "acende";
            b.seloDesdeMs = s.agoraMs();
            s.evento("selo_ativo", new JsonObject());
            JsonObject j = InvasaoRede.posicao(c.corpo.m_20182_());
            j.addProperty("eid", c.corpo.m_19879_());
            j.addProperty("yaw", c.corpo.m_146908_());
            j.addProperty("nome", c.ficha.nome());
            // Scene seconds from config become milliseconds, at least 1. The default 6.0 gives
            // 6000 ms.
            long duracao = Math.max(1, (long) (s.num("cena", "comandanteS", 6.0) * 1000));
            // a descida parte da escotilha da nave estacionada sobre o centro da sala
            Vec3 escotilha = InvasaoTempoCena.escotilha(InvasaoTempoCena.estacionada(s.centro()));
            long agora = s.agoraMs();
            // The body's own gravity and physics flags are captured here, before they are forced
            // on below. concluir restores exactly these, so this must stay ahead of the two
            // assignments that follow.
            b.descida = new Descida(escotilha, c.corpo.m_20182_(), agora, duracao,
                    c.corpo.m_20068_(), c.corpo.f_19794_);
            c.corpo.f_19794_ = true;
            c.corpo.m_20242_(true);
            // The body is placed at the hatch at once. The landing point is the spawn position the
            // record captured as ate.
            b.descida.mover(c.corpo, agora);
            b.chegada = InvasaoCena.iniciar(s, "comandante_chega", j, duracao);
            // The first bombardment is counted from the start of the descent, not from landing.
            // Bombardments only run once chegada is null.
            b.proximoBombardeioMs = s.agoraMs() + 12_000L;
        }

        @Override
        public void tique(InvasaoSala s) {
            Batalha b = (Batalha) s.dadoSe(DADOS); if (b == null || b.comandante == null) return;
            InvasaoChefe c = b.comandante;
            // Losing the commander's body cancels the act before the scene or the fight advances.
            if (c.perdeuCorpo || c.corpo.m_213877_()) { s.perder("cancelled"); return; }
            InvasaoCena.tique(s);
            long agora = s.agoraMs();
            if (b.descida != null) b.descida.mover(c.corpo, agora);
            // chegada and descida are set together in comecar, so descida is still non-null when
            // the scene ends.
            if (b.chegada != null && b.chegada.terminou(s)) { // fim da cena: pousa e libera a luta
                b.chegada = null;
                b.descida.concluir(c.corpo);
                b.descida = null;
                c.pausado = false;
                c.encontro.segurarPorFora(false);
            }
            boolean escudo = InvasaoConstrucoes.protegido(s, c.corpo);
            // Seal priority is rompe (shared blow open), then acende (arriving), then domo (shield
            // up), then vivo.
            String selo = b.golpe != null ? "rompe" : (b.chegada != null ? "acende"
                    : (escudo ? "domo" : "vivo"));
            // The timestamp only moves on a state change, so the "ms" sent in aoEstado is time
            // spent in the current state.
            if (!selo.equals(b.selo)) { b.selo = selo; b.seloDesdeMs = agora; }
            // No bombardment while the shared blow runs or during the arrival scene.
            if (b.golpe != null) b.golpe.tique();
            else if (b.chegada == null) bombardeio(s, b, agora);
        }

        @Override
        public void segundo(InvasaoSala s) {
            Batalha b = (Batalha) s.dadoSe(DADOS);
            if (b != null && b.comandante != null) {
                b.comandante.projetarVida();
                resumo(s, b, List.of(b.comandante));
            }
        }

        @Override
        public boolean esgotou(InvasaoSala s) {
            Batalha b = (Batalha) s.dadoSe(DADOS);
            return b != null && b.comandante != null && furia(s, b, List.of(b.comandante), true);
        }

        @Override
        public long prorrogaMs(InvasaoSala s) { return prorroga(s, true); }

        @Override
        public boolean terminou(InvasaoSala s) {
            Batalha b = (Batalha) s.dadoSe(DADOS);
            // The act ends only through the shared blow. golpear never marks the commander as
            // fallen.
            return b != null && b.golpe != null && b.golpe.terminou();
        }

        @Override
        public void parar(InvasaoSala s) {
            Batalha b = (Batalha) s.dadoSe(DADOS); if (b == null) return;
            InvasaoCena.fechar(s);
            InvasaoConstrucoes.fecharFrentes(s, true);
            if (b.comandante != null) {
                // uma descida interrompida pousa o corpo e devolve gravidade e colisão
                boolean alcancada = b.golpe != null && b.golpe.terminou();
                // A removed body is not moved, but descida is cleared either way.
                if (b.descida != null && !b.comandante.corpo.m_213877_()) b.descida.concluir(b.comandante.corpo);
                b.descida = null;
                if (alcancada) { b.comandante.caiu = true;
                    s.inv().ivConfirmarAbate(b.comandante.corpo, null); }
                b.comandante.fechar("fim_do_comandante");
            }
            b.bombas = null;
            b.selo = "apagado";
        }
    };

    /** Ação de rede do golpe conjunto: repassa ao golpe em curso do comandante. */
    private static void segurarGolpe(ServerPlayer player, JsonObject dados) {
        InvasaoSala sala = InvasaoDiretor.salaDe(player);
        // Requests from players outside a COMANDANTE room are ignored.
        if (sala == null || sala.ato() != InvasaoAto.COMANDANTE) return;
        Batalha b = (Batalha) sala.dadoSe(DADOS);
        if (b == null || b.golpe == null) return;
        b.golpe.segurar(player, dados);
    }

    /** O jogador está assistindo a uma cena da invasão? */
    static boolean emCena(ServerPlayer p) { return InvasaoCena.emCena(p); }

    /**
     * Decide se um ataque deve ser barrado: ninguém fere nem é ferido em cena, e quem está
     * canalizando o golpe conjunto do comandante não ataca.
     */
    public static boolean barraCombate(net.minecraft.world.entity.Entity informante,
                                       net.minecraft.world.entity.Entity alvo) {
        if (!InvasaoDiretor.algumaAtiva()) return false;
        // A target watching a scene is never hurt, whoever the attacker is.
        if (alvo instanceof ServerPlayer p && emCena(p)) return true;
        if (informante instanceof ServerPlayer p) {
            if (emCena(p)) return true;
            InvasaoSala sp = InvasaoDiretor.salaDe(p);
            if (sp != null && sp.ato() == InvasaoAto.COMANDANTE) {
                InvasaoChefes.Batalha bp = (Batalha) sp.dadoSe(DADOS);
                // In COMANDANTE, a player who is channelling the shared blow cannot land attacks.
                return bp != null && bp.golpe != null && bp.golpe.canalizando(p);
            }
        }
        return false;
    }

    /** O agente real do dano: a entidade causadora ou, num projétil, o seu dono. */
    private static net.minecraft.world.entity.Entity ator(net.minecraft.world.damagesource.DamageSource s) {
        // The causing entity wins. A projectile's owner is only used when the source names no
        // causer.
        if (s.m_7639_() != null) return s.m_7639_();
        return s.m_7640_() instanceof net.minecraft.world.entity.projectile.Projectile pr
                ? pr.m_19749_() : null;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protegerCena(LivingAttackEvent event) {
        // Client-side events are ignored. Only the server decides.
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (barraCombate(ator(event.getSource()), event.getEntity()))
            event.setCanceled(true);
    }

    /** Dano exato: barra o combate proibido e, num chefe, cancela o dano e conta o golpe. */
    @SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = false)
    public static void golpesExatosDaInvasao(ChampionsExactDamageEvent event) {
        if (barraCombate(event.attacker(), event.target())) { event.setCanceled(true); return; }
        InvasaoChefe dono = dono(event.target());
        if (dono == null) return;
        // Cancelled even for zero damage or a non-player attacker. Boss health moves only through
        // counted hits.
        event.setCanceled(true); // a vida do chefe não cai pelo dano, só pelos golpes contados
        if (event.amount().signum() > 0 && event.attacker() instanceof ServerPlayer p)
            golpear(dono, p);
    }

    /** Dano comum (entidades sem vida exata): num chefe, cancela e conta o golpe. */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = false)
    public static void golpesCompatDaInvasao(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        // Entities with exact health are handled by golpesExatosDaInvasao, so skipping them here
        // avoids counting a hit twice.
        if (ChampionsExactHealthService.isExact(event.getEntity())) return; // tratado em golpesExatosDaInvasao
        InvasaoChefe dono = dono(event.getEntity());
        if (dono == null) return;
        event.setCanceled(true);
        if (event.getAmount() > 0 && ator(event.getSource()) instanceof ServerPlayer p)
            golpear(dono, p);
    }

    /** Profundidade de ferirFracao nesta thread: o dano que ele causa não é reescalado
     *  pelos ouvintes do golpe nativo. */
    private static final ThreadLocal<int[]> EM_GOLPE =
            ThreadLocal.withInitial(() -> new int[1]);

    static boolean danoPorFracao(InvasaoSala sala) {
        return sala != null && sala.numLogico(DADOS, "danoPorFracao", true);
    }

    private static final String JANELAS = "chefes_dano";

    /** Quanto da fração pedida cabe agora na janela de dano do jogador (0 = nada). */
    static double caber(InvasaoSala sala, ServerPlayer p, double fracao) {
        if (sala == null || p == null || fracao <= 0) return 0.0;
        // A negative window is clamped to 0. The default 3.0 s gives 3000 ms.
        long janelaMs = Math.round(Math.max(0, sala.num(DADOS, "danoJanelaS", 3.0)) * 1000);
        double teto = sala.num(DADOS, "danoJanelaTeto", 0.4);
        java.util.Map<UUID, InvasaoDanoRegra.Janela> janelas = sala.dado(JANELAS, HashMap::new);
        // The per-room map is shared by every caller, so lookup and update happen under its lock.
        synchronized (janelas) {
            return janelas.computeIfAbsent(p.m_20148_(), u -> new InvasaoDanoRegra.Janela())
                    .caber(sala.agoraMs(), janelaMs, teto, fracao);
        }
    }

    /** Fere o jogador com uma fração da vida máxima (no máximo 0,95), limitada pela janela.
     *  Devolve false quando nada coube. */
    static boolean ferirFracao(InvasaoSala sala, LivingEntity dono, ServerPlayer p,
                               double fracao, boolean suaVez) {
        // The request is capped at 0.95 before the window sees it, so a 1.2 request asks for 0.95.
        double fatia = caber(sala, p, Math.min(fracao, 0.95));
        if (fatia <= 0) return false;
        // The per-thread counter marks ferirFracao as running. finally keeps it balanced when
        // DanoJusto throws.
        int[] d = EM_GOLPE.get();
        d[0]++;
        try {
            return DanoJusto.ferirFracao(dono, p, fatia, suaVez);
        } finally {
            d[0]--;
        }
    }

    /** A fração da vida máxima que um golpe nativo do chefe tira, já limitada pela janela. */
    private static double fracaoNativa(InvasaoChefe dono, ServerPlayer p) {
        double fracao = InvasaoDanoRegra.fracaoFixa(dono.sala.num(DADOS, "danoNativo", 0.03),
                dono.sala.num(DADOS, "danoGolpeTeto", 0.25));
        return caber(dono.sala, p, fracao);
    }

    /** O chefe por trás do dano: o atacante informado ou, sem ele, o agente da fonte. */
    private static InvasaoChefe chefeAtacante(net.minecraft.world.entity.LivingEntity alvo,
                net.minecraft.world.damagesource.DamageSource fonte) {
        // When an attacker is given, the source is not consulted, even if that attacker is not a
        // boss.
        if (alvo != null) return dono(alvo);
        return fonte != null && ator(fonte) instanceof net.minecraft.world.entity.LivingEntity ent
                ? dono(ent) : null;
    }

    @SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = false)
    public static void golpeNativoDoChefe(ChampionsExactDamageEvent event) {
        // Damage from ferirFracao was already sized and charged to the window. Rescaling it would
        // charge the window twice.
        if (EM_GOLPE.get()[0] > 0) return; // dano já medido por ferirFracao
        if (!(event.target() instanceof ServerPlayer p) || !InvasaoDiretor.algumaAtiva()) return;
        if (DivinoDano.emCobrancaAdiada()) return;
        InvasaoChefe chefe = chefeAtacante(event.attacker(), event.source());
        if (chefe == null || !danoPorFracao(chefe.sala)) return;
        java.math.BigDecimal maxReal = ChampionsExactHealthService.maximum(p);
        // A missing or non-positive maximum leaves the hit untouched.
        if (maxReal == null || maxReal.signum() <= 0) return;
        double fracao = fracaoNativa(chefe, p);
        if (fracao <= 0) { event.setCanceled(true); return; } // a janela está cheia: o golpe não fere
        // The amount is maximum health times the fraction. With a maximum of 2000 and a fraction
        // of 0.03 the amount is 60.
        event.setAmount(maxReal.multiply(java.math.BigDecimal.valueOf(fracao)));
    }

    @SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = false)
    public static void golpeNativoDoChefeCompat(LivingHurtEvent event) {
        if (EM_GOLPE.get()[0] > 0) return; // dano já medido por ferirFracao
        if (!(event.getEntity() instanceof ServerPlayer p) || p.m_9236_().m_5776_()
                || !InvasaoDiretor.algumaAtiva() || ChampionsExactHealthService.isExact(p)) return;
        InvasaoChefe chefe = chefeAtacante(null, event.getSource());
        if (chefe == null || !danoPorFracao(chefe.sala)) return;
        double fracao = fracaoNativa(chefe, p);
        if (fracao <= 0) { event.setCanceled(true); return; } // a janela está cheia: o golpe não fere
        event.setAmount((float) (p.m_21233_() * fracao));
    }

    /** Dano recebido por um jogador interrompe a sua parte no golpe conjunto. */
    @SubscribeEvent
    public static void danoInterrompeGolpeConjunto(
            com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent event) {
        // Only a positive committed amount interrupts the blow.
        if (event.getTarget() instanceof ServerPlayer p && event.getAmount().signum() > 0)
            interromperGolpe(p);
    }

    public static void interromperGolpe(ServerPlayer p) {
        InvasaoSala sala = InvasaoDiretor.salaDe(p);
        if (sala == null || sala.ato() != InvasaoAto.COMANDANTE) return;
        Batalha b = (Batalha) sala.dadoSe(DADOS);
        if (b == null || b.golpe == null) return;
        b.golpe.interromper(p);
    }

    /** Conta as posturas de jogadores quebradas por um chefe, para o resumo. */
    @SubscribeEvent
    public static void posturaQuebradaPeloChefe(
            com.dragonminez.champions.api.event.ChampionsPostureBreakEvent event) {
        if (!(event.target() instanceof ServerPlayer)) return;
        InvasaoChefe dono = dono(event.attacker());
        if (dono != null) dono.quebrasPostura++;
    }

    /** O chefe de invasão que tem este corpo, ou null. */
    private static InvasaoChefe dono(LivingEntity ent) {
        // Only bodies tagged dmz_invasao_conta_propria are looked up. dmz_galactic must equal the
        // room id.
        if (ent == null || !InvasaoDiretor.algumaAtiva()
                || !ent.getPersistentData().m_128471_("dmz_invasao_conta_propria")) return null;
        String galactic = ent.getPersistentData().m_128461_("dmz_galactic");
        for (InvasaoSala sala : InvasaoDiretor.salas()) {
            if (!sala.id().equals(galactic)) continue;
            Batalha b = (Batalha) sala.dadoSe(DADOS);
            // A matching room without battle data ends the search with null.
            if (b == null) return null;
            if (b.comandante != null && b.comandante.corpo == ent) return b.comandante;
            for (InvasaoChefe c : b.tenentes) if (c.corpo == ent) return c;
        }
        return null;
    }

    /**
     * Um golpe aceito de um jogador num chefe: desconta do contador de golpes. O tenente cai
     * ao zerar; o comandante, ao chegar à fração do golpe conjunto, abre o {@code InvasaoGolpe}.
     */
    private static void golpear(InvasaoChefe chefe, ServerPlayer p) {
        InvasaoSala sala = chefe.sala;
        // The shield is checked before anything else, so shield refusals are counted even when the
        // boss is not fighting.
        if (InvasaoConstrucoes.protegido(sala, chefe.corpo)) {
            chefe.recusadosEscudo++;
            avisarEscudo(sala, chefe, p);
            return;
        }
        if (!chefe.lutando() || !chefe.participa(p)
                || !ChampionsCombatEligibility.canTarget(p, chefe.corpo)) {
            chefe.recusadosOutros++;
            return;
        }
        // na fúria, cada golpe vale furiaGolpeMult
        double dano = sala.golpe(p, chefe.ficha.id(), 1.0);
        // The fury multiplier is at least 1. The default 3 makes each accepted hit count as three.
        if (dano > 0) dano *= chefe.furia ? Math.max(1.0,
                sala.num(DADOS, "furiaGolpeMult", 3.0)) : 1.0;
        if (dano <= 0) { chefe.recusadosOutros++; return; }
        chefe.aceitosJanela += dano;
        chefe.quemBateu.add(p.m_20148_());
        // Remaining hits never go below zero.
        chefe.golpesRestam = Math.max(0, chefe.golpesRestam - dano);
        if (chefe.comandante) {
            // The threshold is forced into 0.001..0.95. The default 0.05 opens the shared blow at
            // 5% life.
            double partida = Math.max(0.001, Math.min(0.95,
                    sala.num(DADOS, "golpeConjuntoFracao", 0.05)));
            // Above the threshold this returns before projetarVida. The commander's life is
            // projected once a second by segundo.
            if (chefe.fracaoVida() > partida)
                return;
            Batalha b = (Batalha) sala.dadoSe(DADOS);
            // Only one shared blow per battle.
            if (b == null || b.golpe != null) return;
            // Overshoot is discarded. With 400 total hits and 0.05, remaining hits snap to exactly
            // 20.
            chefe.golpesRestam = chefe.golpesTotais * partida;
            chefe.pausado = true;
            chefe.encontro.segurarPorFora(true);
            b.bombas = null; // sem bombardeio durante o golpe conjunto
            b.golpe = new InvasaoGolpe(sala, chefe);
        } else {
            // A tenente falls at zero. fechar runs and the method returns, so no life is projected
            // for a fallen body.
            if (chefe.golpesRestam <= 0) {
                chefe.caiu = true;
                sala.inv().ivConfirmarAbate(chefe.corpo, p);
                sala.evento("tenente_cai", chefe.json());
                chefe.fechar("derrotado");
                return;
            }
        }
        chefe.projetarVida();
    }

    /** Último aviso de escudo mostrado a cada jogador. */
    private static final String AVISO_ESCUDO = "chefes_aviso_escudo";

    /** Avisa na barra de ação que o escudo recusou o golpe, no máximo uma vez a cada
     *  {@code avisoEscudoS} por jogador. */
    private static void avisarEscudo(InvasaoSala sala, InvasaoChefe chefe, ServerPlayer p) {
        double cada = sala.num(DADOS, "avisoEscudoS", 3.0);
        // Zero, negative or NaN silences the warning entirely.
        if (!(cada > 0) || p == null) return;
        long agora = sala.agoraMs();
        java.util.Map<UUID, Long> ultimo = sala.dado(AVISO_ESCUDO, HashMap::new);
        synchronized (ultimo) {
            Long a = ultimo.get(p.m_20148_());
            // The warning is suppressed only inside the interval. A clock earlier than the last
            // warning lets it through again.
            if (a != null && agora - a < (long) (cada * 1000) && agora >= a) return; // um relógio que voltou atrás não silencia o aviso
            ultimo.put(p.m_20148_(), agora);
        }
        int geradores = InvasaoConstrucoes.geradoresDe(sala, chefe.corpo);
        MutableComponent titulo = Component.m_264568_("invasao.alerta.escudo_ativo", "ESCUDO ATIVO")
                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD);
        // The numbered plural text is used only above one generator. Otherwise "Geradores: n" is
        // shown with n at least 1.
        MutableComponent sub = geradores > 1
                ? Component.m_264642_("invasao.alerta.escudo_ativo.sub", "Quebre os %s Geradores",
                        String.valueOf(geradores))
                : Component.m_264568_("invasao.pecas.geradores", "Geradores")
                        .m_130946_(": " + Math.max(1, geradores));
        p.m_5661_(Component.m_237119_().m_7220_(titulo)
                .m_7220_(Component.m_237113_(" \u00b7 ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(sub.m_130940_(ChatFormatting.YELLOW)), true);
    }

    /**
     * O tempo do ato esgotou com chefes vivos. Na primeira chamada começa a fúria: os escudos
     * caem e cada golpe vale mais. Se a fúria acabar sem que caiam, eles escapam e o ato é
     * perdido; o comandante em golpe conjunto ainda ganha {@code furiaGolpeFinalS} a mais.
     * Devolve true enquanto o ato deve seguir.
     */
    private static boolean furia(InvasaoSala sala, Batalha b, List<InvasaoChefe> alvos, boolean prova) {
        double janela = sala.num(DADOS, prova ? "furiaComandanteS" : "furiaTenenteS",
                prova ? 60.0 : 45.0);
        // A zero, negative or NaN fury window disables the fury, and the act is not extended.
        if (!(janela > 0)) return false;
        java.util.List<InvasaoChefe> vivos = new java.util.ArrayList<>();
        for (InvasaoChefe a : alvos) if (a != null && !a.caiu && !a.finalizado) vivos.add(a);
        // With every boss fallen or finished there is nothing to escape.
        if (vivos.isEmpty()) return false;
        long agora = sala.agoraMs();
        String nomes = nomes(vivos);
        // furiaAteMs == 0 means the fury has not started. The first call sets the deadline and
        // drops the shields.
        if (b.furiaAteMs == 0) {
            b.furiaAteMs = agora + (long) (janela * 1000);
            int reluz = InvasaoConstrucoes.derrubarEscudos(sala, prova);
            for (InvasaoChefe v : vivos) { v.furia = true; v.projetarVida(); }
            LOG.info("[Invasao] sala {}: tempo do ato {} esgotado: Fúria de {} por {} s "
                            + "({} escudo(s) caíram, golpe x{})",
                    sala.id(), sala.ato(), nomes, (long) janela, reluz,
                    sala.num(DADOS, "furiaGolpeMult", 3.0));
            anunciar(sala, "invasao.furia.titulo", "§c§l%s está fugindo!",
                    "invasao.furia.sub", "§eDerrubem antes que escape: %s s! Cada golpe vale mais.",
                    nomes, String.valueOf((long) janela));
            return true;
        }
        long depoisDoGolpe = (long) (Math.max(0, sala.num(DADOS, "furiaGolpeFinalS", 30.0)) * 1000);
        // A commander whose shared blow is still open gets furiaGolpeFinalS more. At the 60 s
        // default plus 30 s, escape comes 90 s after the fury starts.
        boolean rompido = prova && b.golpe != null && !b.golpe.terminou();
        if (agora >= b.furiaAteMs && (!rompido || agora >= b.furiaAteMs + depoisDoGolpe)) {
            // fuga: anunciada uma única vez
            if (!b.furiaFim) {
                b.furiaFim = true;
                LOG.info("[Invasao] sala {}: {} escapou depois da Fúria ({})",
                        sala.id(), nomes, vidas(vivos));
                anunciar(sala, "invasao.fuga.titulo", prova ? "§6§l%s escapou!" : "§6§l%s recuou!",
                        "invasao.fuga.sub", prova ? "§fFugiu com o que restou da força: a relíquia ficou para trás."
                                 : "§fA frente caiu sem ele: avancem!", nomes, "");
                for (InvasaoChefe v : vivos)
                    if (v.corpo != null && !v.corpo.m_213877_())
                        sala.nivel().m_8767_(ParticleTypes.f_123777_,
                                v.corpo.m_20185_(), v.corpo.m_20186_() + 1, v.corpo.m_20189_(),
                                30, 0.6, 1.0, 0.6, 0.03);
            }
            return false;
        }
        // Whole seconds, truncated. Any call that lands on 30 or 10 announces again.
        long restam = (b.furiaAteMs - agora) / 1000;
        if (restam == 30 || restam == 10)
            anunciar(sala, null, null, "invasao.furia.resta", "§c%s escapa em %s s!", nomes, String.valueOf(restam));
        return true;
    }

    /** A prorrogação do ato: a fúria, mais a folga do golpe conjunto no comandante, mais 5 s. */
    private static long prorroga(InvasaoSala sala, boolean prova) {
        double janela = sala.num(DADOS, prova ? "furiaComandanteS" : "furiaTenenteS", prova ? 60.0 : 45.0);
        // For the commander at defaults this is 60 + 30 + 5 = 95 s, or 95000 ms. For a tenente it
        // is 45 + 5 = 50 s.
        return !(janela > 0) ? 0 : (long) ((janela
                + (prova ? Math.max(0, sala.num(DADOS, "furiaGolpeFinalS", 30.0)) : 0) + 5) * 1000);
    }

    /** Os nomes dos chefes, separados por vírgula. */
    private static String nomes(List<InvasaoChefe> vivos) {
        StringBuilder n = new StringBuilder();
        for (InvasaoChefe c : vivos) { if (n.length() > 0) n.append(", "); n.append(c.ficha.nome()); }
        return n.toString();
    }

    /** Nome e vida restante em porcentagem de cada chefe. */
    private static String vidas(List<InvasaoChefe> vivos) {
        StringBuilder v = new StringBuilder();
        for (InvasaoChefe c : vivos) {
            if (v.length() > 0) v.append(", ");
            v.append(c.ficha.nome()).append(' ').append(Math.round(c.fracaoVida() * 100)).append('%');
        }
        return v.toString();
    }

    /** Anuncia a todos da sala: com {@code chaveTitulo}, título, subtítulo e chat; sem ele,
     *  só o subtítulo na barra de ação. */
    private static void anunciar(InvasaoSala sala, String chaveTitulo, String fmtTitulo, String chaveSub,
                                 String fmtSub, String nomes, String segs) {
        Component titulo = chaveTitulo == null ? null : Component.m_264642_(chaveTitulo, fmtTitulo, nomes, segs);
        Component sub = Component.m_264642_(chaveSub, fmtSub, nomes, segs);
        for (ServerPlayer p : sala.jogadores()) {
            if (titulo != null) {
                // Title timings are fade-in, stay and fade-out in ticks. The subtitle goes before
                // the title so both appear together.
                p.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 60, 15));
                p.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(sub));
                p.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(titulo));
                p.m_213846_(titulo.m_6881_().m_7220_(net.minecraft.network.chat.Component.m_237113_(" ")).m_7220_(sub));
            } else {
                p.m_5661_(sub, true);
            }
        }
    }

    /** A cada {@code resumoS}, registra no log os golpes aceitos e recusados de cada chefe
     *  vivo e zera os contadores; o primeiro pulso só arma o relógio. */
    private static void resumo(InvasaoSala sala, Batalha b, List<InvasaoChefe> chefes) {
        double cada = sala.num(DADOS, "resumoS", 10.0);
        long agora = sala.agoraMs();
        if (!(cada > 0) || agora < b.proximoResumoMs) return;
        // proximoResumoMs == 0 means no pulse yet. The first pulse only arms the clock, so the
        // first log covers a full interval.
        boolean primeiro = b.proximoResumoMs == 0;
        b.proximoResumoMs = agora + (long) (cada * 1000);
        if (primeiro) return;
        for (InvasaoChefe c : chefes) {
            if (c == null || c.caiu || c.finalizado) continue;
            LOG.info("[Invasao] sala {}: {} {}% ({} de {} golpes) · últimos {} s: {} golpes aceitos de {} jogador(es), "
                            + "recusados {} pelo escudo e {} por outro motivo, {} postura(s) quebrada(s){}",
                    sala.id(), c.ficha.nome(), Math.round(c.fracaoVida() * 100),
                    (long) Math.ceil(c.golpesRestam), (long) c.golpesTotais,
                    (long) cada, Math.round(c.aceitosJanela),
                    c.quemBateu.size(), c.recusadosEscudo,
                    c.recusadosOutros, c.quebrasPostura,
                    c.furia ? " · FÚRIA" : "");
            // Counters reset only for bosses that were logged. Fallen ones keep theirs.
            c.aceitosJanela = 0.0;
            c.recusadosEscudo = 0;
            c.recusadosOutros = 0;
            c.quebrasPostura = 0;
            c.quemBateu.clear();
        }
    }

    /**
     * O bombardeio do comandante: marca o chão sob até 3 jogadores alcançáveis e, passado o
     * aviso, fere com uma fração da vida quem estiver dentro do raio de algum ponto.
     */
    private static void bombardeio(InvasaoSala sala, Batalha b, long agora) {
        if (b.bombas != null) {
            if (agora < b.bombas.impactoMs()) return;
            Bombardeio bombas = b.bombas;
            // Cleared before anyone is damaged, so each mark explodes once.
            b.bombas = null;
            sala.evento("bombardeio_tiro", bombas.json(agora));
            for (ServerPlayer p : sala.jogadores()) {
                if (!b.comandante.podeApanhar(p) || !bombas.pontos().stream()
                        .anyMatch(v -> v.m_82557_(p.m_20182_()) <= bombas.raio() * bombas.raio())) continue;
                double fracao = sala.num(DADOS, "bombardeioFracao", 0.18);
                // With fraction damage on, the hit goes through the player's window and may be
                // reduced or skipped. Otherwise the full fraction is applied directly.
                if (danoPorFracao(sala)) ferirFracao(sala, b.comandante.corpo, p, fracao, true);
                else DanoJusto.ferirFracao(b.comandante.corpo, p, fracao, true);
            }
            return;
        }
        if (agora < b.proximoBombardeioMs) return;
        List<Vec3> pontos = new ArrayList<>();
        for (ServerPlayer p : sala.jogadores()) {
            if (!b.comandante.podeApanhar(p)) continue;
            // The mark sits at the player's x and z, at the ground height chaoEm returns.
            pontos.add(new Vec3(p.m_20185_(), b.comandante.chaoEm(p.m_20182_()), p.m_20189_()));
            // At most the first three eligible players, in room order.
            if (pontos.size() >= 3) break;
        }
        // With no eligible players the next time is not pushed back, so marking is retried on the
        // next tick.
        if (pontos.isEmpty()) return;
        double raio = Math.max(1.0, sala.num(DADOS, "bombardeioRaio", 5.0));
        // The warning lasts at least 250 ms. The default 1.5 s gives 1500 ms.
        long aviso = Math.max(250L, (long) (sala.num(DADOS, "bombardeioAvisoS", 1.5) * 1000));
        b.bombas = new Bombardeio(List.copyOf(pontos), raio, agora + aviso, aviso);
        b.proximoBombardeioMs = agora
                + Math.max(aviso, (long) (sala.num(DADOS, "bombardeioIntervaloS", 15.0) * 1000));
        sala.evento("bombardeio", b.bombas.json(agora));
    }

    /** Acrescenta ao estado da sala os tenentes e os seus pinos no CERCO, e o comandante,
     *  o golpe, o bombardeio e o selo no COMANDANTE. */
    @Override
    public void aoEstado(InvasaoSala sala, JsonObject estado) {
        Batalha b = (Batalha) sala.dadoSe(DADOS);
        if (b == null) return;
        if (sala.ato() == InvasaoAto.CERCO) {
            JsonArray tenentes = new JsonArray();
            // Pins already added to the state are kept and the tenentes are appended to them.
            JsonArray pinos = estado.has("pinos") ? estado.getAsJsonArray("pinos") : new JsonArray();
            int resta = 0;
            for (InvasaoChefe c : b.tenentes) {
                tenentes.add(c.json());
                if (c.caiu) continue;
                resta++;
                JsonObject pino = InvasaoRede.posicao(c.corpo.m_20182_());
                pino.addProperty("tipo", "tenente");
                pino.addProperty("rot", c.ficha.nome());
                pinos.add(pino);
            }
            JsonObject pecas = new JsonObject();
            pecas.addProperty("rot", "tenentes");
            pecas.addProperty("total", b.tenentes.size());
            pecas.addProperty("resta", resta);
            estado.add("tenentes", tenentes);
            estado.add("pinos", pinos);
            estado.add("pecas", pecas);
        }
        if (sala.ato() == InvasaoAto.COMANDANTE && b.comandante != null) {
            estado.add("comandante", b.comandante.json());
            if (b.golpe != null) estado.add("golpe", b.golpe.json());
            if (b.bombas != null) estado.add("bombardeio", b.bombas.json(sala.agoraMs()));
            JsonObject selo = InvasaoRede.posicao(sala.centro());
            selo.addProperty("r", sala.num(DADOS, "seloRaio", 12.0));
            selo.addProperty("estado", b.selo);
            // Clamped so a timestamp ahead of the room clock sends 0.
            selo.addProperty("ms", Math.max(0L, sala.agoraMs() - b.seloDesdeMs));
            estado.add("selo", selo);
        }
    }

    @Override
    public void aoFim(InvasaoSala sala, String motivo) {
        // Any scene still open is closed however the invasion ends.
        InvasaoCena.fechar(sala);
    }
}
