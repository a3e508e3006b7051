package com.dragonminez.champions.desafios.conteudo;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.api.event.ChampionsPostureDamageEvent;
import com.dragonminez.champions.desafios.comum.ContaJusta;
import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.conteudo.base.Evasivos;
import com.dragonminez.champions.desafios.conteudo.base.Mitigacao;
import com.dragonminez.champions.desafios.conteudo.base.Recursos;
import com.dragonminez.champions.desafios.conteudo.base.Relogio;
import com.dragonminez.champions.desafios.conteudo.base.Vida;
import com.dragonminez.champions.desafios.conteudo.chefe.AnfitriaoSala;
import com.dragonminez.champions.desafios.conteudo.chefe.LutaChefe;
import com.dragonminez.champions.desafios.conteudo.efeito.Afixos;
import com.dragonminez.champions.desafios.conteudo.efeito.Bencaos;
import com.dragonminez.champions.desafios.conteudo.efeito.EfeitosDados;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.PilarKiEntity;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsEfeitosRun;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.servidor.dados.DsDados;
import com.dragonminez.champions.desafios.servidor.dados.DsJustica;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Eventos do conteudo dos desafios:
 *
 * <ul>
 *   <li><b>Dano exato</b> — regras do chefe (invulneravel, escudo, janela
 *       aberta), afixos das unidades, pilares de ki, escudeiro, cacador e o
 *       acerto do chefe em jogador (multiplicador, travagem, justica).</li>
 *   <li><b>Dano confirmado</b> — anota o ultimo tick de dano recebido, avisa o
 *       diretor da luta e roda os afixos vampirico e espelho.</li>
 *   <li><b>Postura</b> — quebra-guarda, janela aberta do chefe e blindado.</li>
 *   <li><b>Projetil criado</b> — o dano do chefe vira a chave de dano exato do
 *       projetil.</li>
 *   <li><b>Tique do servidor</b> — amostra de evasivos e as bencaos de
 *       Kaioh e pele de Namek.</li>
 * </ul>
 *
 * <p>Todos os pontos sao tolerantes a falhas: excecoes sao registradas ou
 * ignoradas, nunca propagadas.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DsConteudoEventos {
    private DsConteudoEventos() {
    }

    /** Tick do ultimo dano recebido por jogador em corrida (usado pela pele de Namek). */
    private static final Map<UUID, Long> ULTIMO_DANO = new HashMap<>();

    /**
     * Tique do servidor — fim de tick. Os evasivos sao amostrados todo tick; as
     * bencaos rodam a cada 20 ticks, so em fase de combate.
     */
    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so Relogio advances once per server tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        Relogio.tick();
        // True on one tick in twenty: a counter of 40 gives true, 41 gives false, so blessings run
        // at most once per 20 ticks.
        boolean fino = (event.getServer().m_129921_() % 20L) == 0L;
        // The runs are copied first, so starting or ending a run during this pass cannot disturb
        // the loop.
        for (DsCorrida corrida : List.copyOf(DsService.corridas())) {
            // The try is per run: an exception in one run is logged and the other runs are still
            // processed.
            try {
                for (ServerPlayer player : corrida.online()) {
                    // Evasives are sampled on every tick for every online player, before the
                    // 20-tick and combat filters.
                    Evasivos.amostrar(player);
                    if (!fino || !corrida.fase().emCombate()) continue;
                    long agora = player.m_9236_().m_46467_();
                    Bencaos.rearmarKaioh(corrida, player, agora);
                    // sem dano registrado: um tick bem distante no passado
                    long ultimo = ULTIMO_DANO.getOrDefault(player.m_20148_(), Long.MIN_VALUE / 2);
                    Bencaos.peleNamek(corrida, player, ultimo, agora);
                }
            } catch (RuntimeException ex) {
                // Only the exception text is logged, not the stack trace.
                LogUtils.getLogger().warn("[Desafios/B] tique da corrida {}: {}", corrida.run(), ex.toString());
            }
        }
    }

    /** Servidor iniciado: registra as bencaos a partir do retrato dos dados. */
    @SubscribeEvent
    public static void iniciou(ServerStartedEvent event) {
        try {
            // A failure is swallowed, so server start is never aborted and the blessings stay as
            // they were.
            Bencaos.registrarDoRetrato(DsDados.retrato());
        } catch (RuntimeException ignored) {
        }
    }

    /** Para o servidor: zera todo o estado volatil do B. */
    @SubscribeEvent
    public static void parando(ServerStoppingEvent event) {
        // These maps are static and outlive a stopped server in the same process, so a later world
        // starts with empty state.
        Relogio.limpar();
        Recursos.limparTodos();
        LutaChefe.limparTodas();
        Evasivos.limpar();
        ULTIMO_DANO.clear();
    }

    /**
     * Ajusta ou cancela o dano exato antes de ele ser aplicado: regras do chefe
     * alvo, afixos e protecoes da unidade alvo, bonus do jogador atacante e o
     * acerto do chefe atacante em jogador.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void danoExato(ChampionsExactDamageEvent event) {
        LivingEntity alvo = event.target();
        // Client-side levels are skipped, and a null amount leaves the event untouched.
        if (alvo == null || alvo.m_9236_().m_5776_() || event.amount() == null) return;
        LivingEntity atacante = event.attacker();
        Entity origem = event.source() == null ? null : event.source().m_7640_();
        // An exception keeps whatever changes were already made to the amount and is logged only
        // at debug level.
        try {
        // --- alvo e um chefe: invulneravel cancela, o escudo absorve, a janela
        // aberta aumenta o dano ---
        if (alvo instanceof ChefeDesafioEntity chefe) {
            // Cancelling and returning here means no later step (affixes, hunter, boss hit) runs.
            if (chefe.invulneravel() || chefe.escondido() || chefe.derrotado()) {
                event.setCanceled(true);
                return;
            }
            LutaChefe luta = LutaChefe.de(chefe);
            // Only a true result cancels the hit; otherwise the amount continues unchanged.
            if (luta != null && luta.diretor().absorverNoEscudo(event.amount())) {
                event.setCanceled(true);
                return;
            }
            // Applied after the shield check, so the shield sees the unboosted amount: 200 becomes
            // 250.
            if (chefe.janelaAberta()) {
                event.setAmount(event.amount().multiply(BigDecimal.valueOf(1.25)));
            }
        }
        // --- alvo e uma unidade do desafio: afixos e protecoes ---
        DsUnidade unidade = Recursos.unidade(alvo);
        Recursos recursos = Recursos.daUnidade(alvo);
        // Both lookups must succeed, or every unit rule below is skipped.
        if (unidade != null && recursos != null) {
            if (unidade.temAfixo("blindado")) {
                BigDecimal antes = event.amount();
                BigDecimal depois = Afixos.absorver(recursos.ctx, unidade, antes);
                // A result of zero or less cancels the event instead of setting a zero amount.
                if (depois.signum() <= 0) {
                    event.setCanceled(true);
                    return;
                }
                event.setAmount(depois);
            }
            // fora dos chefes: um pilar de ki vivo ao alcance corta o dano pela metade
            if (!unidade.rank().chefe()) {
                // The break stops pillars from stacking: only the first live pillar in range
                // halves the damage. The radius is floored at 1, so a radius of 0.5 still covers
                // 1.
                for (PilarKiEntity pilar : recursos.protetores) {
                    if (!pilar.m_6084_() || pilar.destruido()) continue;
                    if (alvo.m_20270_(pilar) <= Math.max(1f, pilar.raio())) {
                        event.setAmount(event.amount().multiply(BigDecimal.valueOf(0.5)));
                        break;
                    }
                }
            }
            // o escudeiro do bando reduz o que sobrou
            double esc = Afixos.fatorEscudeiro(recursos, unidade);
            // Only factors below 1 are applied; a factor of 1 or more never raises the damage.
            if (esc < 1.0) {
                event.setAmount(event.amount().multiply(BigDecimal.valueOf(esc)));
            }
        }
        // --- o atacante e um jogador: cacador contra chefes e elites ---
        if (atacante instanceof ServerPlayer player) {
            // The hunter bonus applies to a boss entity or to a unit of elite or boss rank: a mark
            // of 0.3 multiplies by 1.3.
            if (alvo instanceof ChefeDesafioEntity
                    || (unidade != null && (unidade.rank() == DsRank.ELITE || unidade.rank().chefe()))) {
                double cacador = EfeitosDados.marca(DsService.corridaDe(player), player, "b.cacador");
                if (cacador > 0) {
                    event.setAmount(event.amount().multiply(BigDecimal.valueOf(1.0 + cacador)));
                }
            }
        }
        // --- o atacante e um chefe (ou um projetil lancado por um) e o alvo um jogador ---
        ChefeDesafioEntity chefeAtacante = atacante instanceof ChefeDesafioEntity c ? c
                : origem instanceof AbstractKiProjectile kp && kp.m_19749_() instanceof ChefeDesafioEntity c2 ? c2 : null;
        // Targets that are not players stop here.
        if (chefeAtacante == null || !(alvo instanceof ServerPlayer alvoJogador)) return;
        LutaChefe luta = LutaChefe.de(chefeAtacante);
        boolean feixe = origem instanceof AbstractKiProjectile;
        if (luta == null) return;
        // Only projectiles are cancelled by the director; melee hits pass.
        if (feixe && luta.diretor().cancelaProjetil()) {
            event.setCanceled(true);
            return;
        }
        DsJustica justica = justica(alvoJogador);
        // Returning keeps the boss multiplier and the lock below from being applied on top of the
        // fair account. While the Anfitriao room is locked, the amount stays as adjusted above.
        if (justica.ligado()) {
            // justica ligada: o acerto inteiro passa pela conta justa
            if (!AnfitriaoTravado.ativo()) {
                event.setAmount(acertoNativo(luta, alvoJogador, event.amount(), feixe, justica));
            }
            return;
        }
        // The 1.001 threshold skips multipliers of about 1: 1.0005 leaves the amount as it is.
        if (luta.multDano() > 1.001) {
            event.setAmount(event.amount().multiply(BigDecimal.valueOf(luta.multDano())));
        }
        if (feixe && luta.diretor().emGolpe()) {
            // projetil durante o golpe: dano travado, exceto com o Anfitriao travado
            if (!AnfitriaoTravado.ativo()) {
                event.setAmount(Mitigacao.travar(alvoJogador, event.amount(), 0.04, 0.35));
            }
        }
        } catch (RuntimeException ex) {
            LogUtils.getLogger().debug("[Desafios/B] dano exato: {}", ex.toString());
        }
    }

    /** A justica da corrida do jogador (PADRAO fora de run). */
    static DsJustica justica(ServerPlayer player) {
        // A player outside a run gets PADRAO.
        DsCorrida corrida = DsService.corridaDe(player);
        return corrida == null ? DsJustica.PADRAO : corrida.efeitos().justica();
    }

    /**
     * Acerto do chefe em jogador com a justica ligada. Com vida maxima conhecida
     * o dano vira uma fracao da vida, limitada pelo teto do golpe e com piso para
     * projeteis em golpe; sem vida conhecida so aplica o multiplicador do chefe.
     */
    static BigDecimal acertoNativo(LutaChefe luta, ServerPlayer player, BigDecimal nativo,
                                   boolean feixe, DsJustica j) {
        // Null or non-positive damage is returned as given.
        if (nativo == null || nativo.signum() <= 0) return nativo;
        boolean emGolpe = luta.diretor().emGolpe();
        BigDecimal vidaAlvo = Vida.maxima(player);
        if (vidaAlvo != null && vidaAlvo.signum() > 0) {
            // teto do golpe: o menor entre o da justica e o que resta ao jogador neste golpe
            double tetoEixo = Math.min(j.tetoGolpe(), luta.diretor().tetoRestanteDoGolpe(player.m_20148_()));
            // The negated test also catches NaN, so an exhausted or undefined cap makes the hit
            // deal nothing.
            if (!(tetoEixo > 0)) return BigDecimal.ZERO;
            // The floor applies only to projectiles during a strike.
            double pisoG = feixe && emGolpe ? j.piso() : 0;
            DsCorrida corrida = DsService.corridaDe(player);
            // Without a run the stun factor is neutral (1).
            double tontura = corrida == null ? 1 : corrida.efeitos().fatorAtordoado(player);
            BigDecimal posEntregar;
            double fracao;
            if (player.getPersistentData().m_128471_("ChampionsExactMitigated")) {
                // dano ja mitigado: converte direto
                posEntregar = ContaJusta.nativoPos(nativo, vidaAlvo, luta.multDano(),
                        pisoG, tetoEixo, tontura);
                // Fraction of max life: 50 delivered against 400 gives 0.125.
                fracao = posEntregar.divide(vidaAlvo, MathContext.DECIMAL64).doubleValue();
            } else {
                BigDecimal n = ContaJusta.comMultDano(nativo, luta.multDano());
                UnaryOperator<BigDecimal> reguaNat = j.defesaDoPortao()
                        ? Mitigacao.portao(player, false) : Mitigacao.de(player);
                BigDecimal mitigado = Mitigacao.depois(reguaNat, n);
                fracao = ContaJusta.fracaoGolpe(mitigado, vidaAlvo, pisoG, tetoEixo, tontura);
                // A zero or NaN fraction deals nothing.
                if (!(fracao > 0)) return BigDecimal.ZERO;
                // Max life 400 and fraction 0.1 deliver 40.
                BigDecimal entregue = vidaAlvo.multiply(BigDecimal.valueOf(fracao), MathContext.DECIMAL64);
                // se a fracao nao alterou o mitigado, entrega o bruto; senao
                // converte a parte entregue de volta para bruto
                posEntregar = mitigado.subtract(entregue).abs()
                        .compareTo(entregue.multiply(BigDecimal.valueOf(1e-6))) <= 0
                        ? n : DsEfeitosRun.brutoParaSeguro(entregue, reguaNat);
                // A conversion that yields null deals nothing.
                if (posEntregar == null) return BigDecimal.ZERO;
            }
            // Fractions count only during a strike, which is what tetoRestanteDoGolpe later draws
            // from.
            if (emGolpe) {
                luta.diretor().contarNoGolpe(player.m_20148_(), fracao);
            }
            return posEntregar;
        }
        // Without a known max life, only the boss multiplier is applied.
        return ContaJusta.comMultDano(nativo, luta.multDano());
    }

    /**
     * Dano confirmado: anota o tick do dano em jogador de corrida, avisa o
     * diretor quando o chefe acertou e roda os afixos vampirico e espelho.
     */
    @SubscribeEvent
    public static void danoConfirmado(ChampionsDamageCommittedEvent event) {
        LivingEntity alvo = event.getTarget();
        if (alvo == null || alvo.m_9236_().m_5776_()) return;
        LivingEntity atacante = event.getAttacker();
        try {
        // Only players in a run are recorded. The return at the end keeps the espelho branch from
        // running for them.
        if (alvo instanceof ServerPlayer player
                && DsService.corridaDe(player) != null) {
            // Stores level game time, the same clock the tick handler reads as agora.
            ULTIMO_DANO.put(player.m_20148_(), player.m_9236_().m_46467_());
            // acerto do chefe, direto ou por um projetil dele
            ChefeDesafioEntity damageAgressor = atacante instanceof ChefeDesafioEntity c ? c : null;
            if (damageAgressor == null && event.getSource() != null
                    && event.getSource().m_7640_() instanceof AbstractKiProjectile kp2
                    && kp2.m_19749_() instanceof ChefeDesafioEntity c3) damageAgressor = c3;
            if (damageAgressor != null) {
                LutaChefe luta3 = LutaChefe.de(damageAgressor);
                if (luta3 != null) luta3.diretor().acertouJogador(player);
            }
            DsUnidade unidade = Recursos.unidade(atacante);
            Recursos recursos = Recursos.daUnidade(atacante);
            if (unidade != null && recursos != null && unidade.temAfixo("vampirico")) {
                Afixos.vampirico(recursos.ctx, unidade, player);
            }
            return;
        }
        // unidade atingida pelo jogador: afixo espelho
        if (atacante instanceof ServerPlayer jogador) {
            DsUnidade unidade = Recursos.unidade(alvo);
            Recursos recursos = Recursos.daUnidade(alvo);
            if (unidade != null && recursos != null && unidade.temAfixo("espelho")) {
                Afixos.espelho(recursos.ctx, unidade, jogador);
            }
        }
        } catch (RuntimeException ex) {
            LogUtils.getLogger().debug("[Desafios/B] dano confirmado: {}", ex.toString());
        }
    }

    /**
     * Postura: o quebra-guarda do atacante, a janela aberta do chefe e o afixo
     * blindado escalam o dano de postura.
     */
    @SubscribeEvent
    public static void postura(ChampionsPostureDamageEvent event) {
        LivingEntity alvo = event.target();
        if (alvo == null || alvo.m_9236_().m_5776_() || event.amount() == null) return;
        try {
            // Factors multiply: a quebra of 0.2 with an open window gives 1.2 × 1.5 = 1.8.
            double fator = 1.0;
            if (event.attacker() instanceof ServerPlayer player) {
                double quebra = EfeitosDados.marca(DsService.corridaDe(player), player, "b.quebra_guarda");
                if (quebra > 0) fator *= 1.0 + quebra;
            }
            // The open window weighs 1.5 on posture but 1.25 on exact damage.
            if (alvo instanceof ChefeDesafioEntity chefe && chefe.janelaAberta()) {
                fator *= 1.5;
            }
            DsUnidade unidade = Recursos.unidade(alvo);
            if (unidade != null && unidade.temAfixo("blindado")) {
                fator *= Afixos.posturaFator(unidade);
            }
            // The amount is left untouched when the factor is within 1e-6 of 1.
            if (Math.abs(fator - 1.0) > 1e-6) {
                event.setAmount(event.amount().multiply(BigDecimal.valueOf(fator)));
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Projetil de ki lancado por um chefe: grava o dano do chefe como dano
     * exato do projetil e avisa o diretor da luta.
     */
    @SubscribeEvent
    public static void entrou(EntityJoinLevelEvent event) {
        // Only server-side levels are handled.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof AbstractKiProjectile projetil)) return;
        if (!(projetil.m_19749_() instanceof ChefeDesafioEntity autor)) return;
        // toPlainString avoids exponent notation, so 1E+3 is stored as "1000".
        BigDecimal resolvido = autor.danoProjetil();
        if (resolvido != null && resolvido.signum() > 0) {
            // The key is written only for positive damage, but the director is told of the
            // projectile either way.
            projetil.getPersistentData().m_128359_("ChampionsExactRangedProjectileDamage",
                    resolvido.toPlainString());
        }
        LutaChefe luta = LutaChefe.de(autor);
        if (luta != null) luta.diretor().projetilNasceu(projetil);
    }

    @SubscribeEvent
    public static void dash(DMZEvent.PlayerDashEvent event) {
        marcar(event.getPlayer());
    }

    @SubscribeEvent
    public static void evasao(DMZEvent.PlayerEvasionEvent event) {
        marcar(event.getPlayer());
    }

    /**
     * Null players and players outside a run are ignored.
     */
    private static void marcar(@Nullable ServerPlayer player) {
        if (player != null && DsService.corridaDe(player) != null) {
            Evasivos.marcar(player);
        }
    }

    /** Leitura do estado travado da sala do Anfitriao. */
    static final class AnfitriaoTravado {
        static boolean ativo() {
            return AnfitriaoSala.travado();
        }
    }
}
