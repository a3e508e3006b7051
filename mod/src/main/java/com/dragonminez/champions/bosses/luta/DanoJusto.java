package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.PesoRegras;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.colheita.comum.ColheitaCalc;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.divino.servidor.DivinoDano;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.champions.planet.PlanetPowerConfig;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactIncomingDamage;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dano justo de chefes e tropas contra jogadores: o golpe vira uma fração da vida máxima do
 * alvo, pesada pela luta do jogador, ou, sem peso disponível, o melee da criatura do encontro
 * limitado por teto e piso de vida.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DanoJusto {

    /**
     * Not instantiable; only static members and event handlers.
     */
    private DanoJusto() {}

    public static final String TAG = "dmz_dano_justo";

    /** Rank que o encontro grava no atacante junto com o fator. */
    public static final String TAG_RANK = "dmz_dano_justo_rank";

    /** Fator de dano padrão dos chefes. */
    public static final double FATOR_CHEFE = 0.35;

    /** Fator de dano padrão das tropas. */
    public static final double FATOR_TROPA = 0.2;

    /** Golpes-alvo padrão do cálculo de nível. */
    public static final double GOLPES_ALVO = 14.0;

    /** Fator de espécie padrão do cálculo de nível. */
    public static final double ESPECIE = 1.3;

    /** Teto e piso de dano por golpe, em fração da vida máxima do alvo. */
    public static final double TETO_VIDA = 0.35;

    public static final double PISO_VIDA = 0.02;

    /** Golpe base dos ataques nativos de atacantes marcados. */
    public static final double GOLPE_NATIVO = 0.5;

    public static double fatorChefe() {
        return BossesConfig.numero("encontro", "danoFator", FATOR_CHEFE);
    }

    public static double fatorTropa() {
        return BossesConfig.numero("encontro", "tropaDanoFator", FATOR_TROPA);
    }

    static double golpesAlvo() {
        return BossesConfig.numero("encontro", "golpesAlvo", GOLPES_ALVO);
    }

    static double especie() {
        return BossesConfig.numero("encontro", "especie", ESPECIE);
    }

    static double tetoVida() {
        return BossesConfig.numero("encontro", "tetoVida", TETO_VIDA);
    }

    static double pisoVida() {
        return BossesConfig.numero("encontro", "pisoVida", PISO_VIDA);
    }

    static double golpeNativo() {
        return BossesConfig.numero("encontro", "golpeNativo", GOLPE_NATIVO);
    }

    /** Guarda reentrante: nosso {@code hurt} não relê o dano do chefe pelo atalho nativo. */
    private static final ThreadLocal<int[]> EM_GOLPE = ThreadLocal.withInitial(() -> new int[1]);

    public static boolean emGolpe() {
        return EM_GOLPE.get()[0] > 0;
    }

    /** Pedido em curso: alvo, valor do golpe e parâmetros da mitigação após a defesa. */
    private record Pedido(UUID alvo, BigDecimal valor,
                          double mitigacaoMax, double guardaFator) {}

    /** Golpe nativo já resolvido após a defesa, por alvo e tique, para não ser repetido. */
    private record Resolvido(UUID alvo, long tique) {}

    /**
     * The request for the hit in progress on this thread. golpe sets it and restores the outer
     * value afterwards, so pesoAposDefesa sees only the innermost request.
     */
    private static final ThreadLocal<Pedido> PEDIDO = new ThreadLocal<>();
    /**
     * Written by pesoAposDefesa for a native hit and consumed once by golpeNativo.
     */
    private static final ThreadLocal<Resolvido> RESOLVIDO = new ThreadLocal<>();

    /** Chave do dano exato de entrada nos dados persistentes do jogador. */
    private static final String ENTRADA_EXATA = "ChampionsExactIncomingDamage";

    /**
     * Keyed by player UUID and shared across all calls. Pruned only past 512 entries and cleared
     * when the server stops.
     */
    private static final Map<UUID, PesoRegras.Janela> JANELAS = new HashMap<>();

    /**
     * Limita a fração ao que ainda cabe na janela de dano do jogador
     * ({@link PesoRegras.Ajustes#danoJanelaTeto} por {@link PesoRegras.Ajustes#danoJanelaMs} ms),
     * quando configurada.
     */
    private static double caberNaJanela(ServerPlayer player,
                                        PesoRegras.Ajustes ajustes, double fracao) {
        // The negated comparison also treats a NaN ceiling as no window configured.
        if (ajustes.danoJanelaMs <= 0 || !(ajustes.danoJanelaTeto > 0)) {
            return fracao;
        }
        long agora = System.currentTimeMillis();
        if (JANELAS.size() > 512) {
            // Only windows already empty at this instant are dropped, so an active player keeps
            // their window.
            JANELAS.values().removeIf(j -> j.vazia(agora, ajustes.danoJanelaMs));
        }
        PesoRegras.Janela janela = JANELAS.computeIfAbsent(player.m_20148_(), id -> new PesoRegras.Janela());
        return janela.caber(agora, ajustes.danoJanelaMs, ajustes.danoJanelaTeto, fracao);
    }

    @SubscribeEvent
    public static void servidorParou(ServerStoppedEvent event) {
        JANELAS.clear();
    }

    /** Monta a fração de vida do golpe para um jogador, conforme a classe do ataque. */
    private static Pedido pedido(ServerPlayer player,
                                 PesoRegras.Classe classeAtaque, double golpe, double fator, boolean naoChefe) {
        PesoRegras.Luta luta;
        // LinkageError is caught as well. Any failure returns null, so callers fall back to valor
        // or valorFracao.
        try { luta = ContaServidor.pesoDoJogador(player); }
        catch (RuntimeException | LinkageError erro) { return null; }
        if (luta == null) return null;
        // An explicit attack class wins. Otherwise the fight profile derives the class from the
        // hit.
        PesoRegras.Classe classe = classeAtaque != null ? classeAtaque : luta.classe(golpe);
        double poder = ContaServidor.log10Poder(player);
        double fracao = luta.fracaoDano(classe, golpe, fator, naoChefe)
                * luta.fatorDefesa(poder);
        // A classe mecânica não passa pela janela de dano.
        if (classe != PesoRegras.Classe.MECANICA && fracao > 0) {
            fracao = caberNaJanela(player, luta.a, fracao);
        }
        BigDecimal vida = vidaMaxima(player);
        // A zero-value request, not null, is returned here. golpe then does nothing, and
        // golpeNativo cancels the native hit instead of falling back. The negated test also
        // catches NaN.
        if (!(fracao > 0) || vida == null || vida.signum() <= 0) {
            return new Pedido(player.m_20148_(), BigDecimal.ZERO, 0, 1.0);
        }
        // The fraction is capped at 1. For example, max health 40 and fraction 0.3 request 12.
        return new Pedido(player.m_20148_(),
                vida.multiply(BigDecimal.valueOf(Math.min(1.0, fracao))),
                luta.mitigacaoMax(classe, poder), luta.a.guardaFator);
    }

    /** Pedido de um golpe de chefe ou tropa, com o dano base relativo ao fator do rank. */
    private static Pedido pedidoDoGolpe(ServerPlayer player,
                                        double golpe, double danoBase, String rank) {
        // Only the exact rank "boss" counts as a boss. Every other rank, including "normal", uses
        // the troop factor and is flagged as non-boss.
        boolean chefe = "boss".equals(rank);
        double fator = chefe ? fatorChefe() : fatorTropa();
        // The multiplier is the given factor relative to the rank's configured factor. For
        // example, a troop marked 0.3 against a configured 0.2 gives 1.5. If either value is
        // non-positive, the multiplier is 1.0.
        return pedido(player, null, golpe,
                fator > 0 && danoBase > 0 ? danoBase / fator : 1.0, !chefe);
    }

    /** Pedido de um golpe nativo de um atacante marcado, pela nota e rank gravados nele. */
    private static Pedido pedidoNativo(LivingEntity entity, ServerPlayer player) {
        CompoundTag dados = entity.getPersistentData();
        return pedidoDoGolpe(player, golpeNativo(),
                dados.m_128459_(TAG),
                dados.m_128441_(TAG_RANK) ? dados.m_128461_(TAG_RANK) : "normal");
    }

    /**
     * Depois da defesa, regrava o dano exato de entrada do jogador pela fração do pedido em
     * curso ou, sem pedido, pela de um golpe nativo de atacante marcado.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void pesoAposDefesa(LivingHurtEvent event) {
        if (!BossesChave.ligada()) { return; }
        if (event.isCanceled()) { return; }
        if (!(event.getEntity() instanceof ServerPlayer player)) { return; }
        Pedido pedido = PEDIDO.get();
        boolean nativo = false;
        if (pedido == null) {
            // Golpe nativo: só atacantes marcados e fora de um golpe nosso.
            if (EM_GOLPE.get()[0] > 0) { return; }
            if (!(event.getSource().m_7639_() instanceof LivingEntity atk)
                    || !atk.getPersistentData().m_128441_(TAG)) { return; }
            try {
                pedido = pedidoNativo(atk, player);
            } catch (RuntimeException ignored) {
                return;
            }
            if (pedido == null) { return; }
            nativo = true;
        } else if (!pedido.alvo().equals(player.m_20148_())) {
            return;
        }
        try {
            CompoundTag dados = player.getPersistentData();
            // 8 = tag de string
            if (!dados.m_128425_(ENTRADA_EXATA, 8)) { return; }
            long tique = player.m_9236_().m_46467_();
            double mult = dados.m_128441_("dmz_block_multiplier") ? dados.m_128459_("dmz_block_multiplier") : 1.0;
            BigDecimal exato = new BigDecimal(dados.m_128461_(ENTRADA_EXATA));
            // A non-positive or NaN block multiplier counts as 1.0, unless the exact damage is
            // already non-positive. In that case nothing is rewritten, but a native hit is still
            // marked resolved.
            if (!(mult > 0)) {
                if (exato.signum() <= 0) {
                    if (nativo) {
                        RESOLVIDO.set(new Resolvido(player.m_20148_(), tique));
                    }
                    return;
                }
                mult = 1.0;
            }
            // No golpe nosso a referência é o próprio valor; no nativo, o dano cru gravado.
            BigDecimal danoRef = !nativo ? pedido.valor()
                    : dados.m_128441_("dmz_raw_damage")
                            ? BigDecimal.valueOf(dados.m_128459_("dmz_raw_damage")) : null;
            ExactIncomingDamage.storeMitigated(
                    dados,
                    PesoRegras.aposDefesa(
                            pedido.valor(), danoRef, exato,
                            mult, pedido.mitigacaoMax(), pedido.guardaFator()), tique);
            // Marks the target and tick so golpeNativo does not apply the fair value a second time
            // in the same tick.
            if (nativo) {
                RESOLVIDO.set(new Resolvido(player.m_20148_(), tique));
            }
        } catch (RuntimeException ignored) { }
    }

    /** Nível justo da criatura a partir do maior golpe conhecido e da configuração do planeta. */
    static int nivelDe(BigDecimal maiorGolpe, PlanetPowerConfig cfg,
                       double golpesAlvo, double especie) {
        // Logarithms take at least 1, so their results are never negative. A null strongest hit
        // counts as 1, giving ln 0.
        return ColheitaCalc.nivelJusto(
                PercentHpGuard.ln(maiorGolpe == null ? BigDecimal.ONE : maiorGolpe.max(BigDecimal.ONE)),
                golpesAlvo,
                PercentHpGuard.ln(PlanetPower.decimal(cfg.basePower, BigDecimal.valueOf(1_000)).max(BigDecimal.ONE)),
                cfg.growth, cfg.healthFactor, especie, cfg.maxLevel);
    }

    /** O nível que a criatura assume contra {@code player}. */
    public static int nivel(ServerPlayer player) {
        return nivelDe(PercentHpGuard.strongestHit(player), PlanetPower.config(), golpesAlvo(), especie());
    }

    /**
     * O dano puro do chefe/tropa contra o alvo: o melee da criatura naquele nível, vezes o
     * fator, limitado por piso e teto em fração da vida máxima, quando conhecida.
     */
    static BigDecimal valorPuro(BigDecimal maiorGolpe, BigDecimal vidaMax,
                                PlanetPowerConfig cfg, double golpesAlvo,
                                double especie, double escala, String rank, double fator,
                                double tetoFracao, double pisoFracao) {
        // The negated comparisons also reject NaN. The isFinite checks reject infinities.
        if (!(fator > 0) || !(escala > 0) || !Double.isFinite(fator) || !Double.isFinite(escala)) {
            return BigDecimal.ZERO;
        }
        int nivel = nivelDe(maiorGolpe, cfg, golpesAlvo, especie);
        var poder = PlanetPower.creature(
                cfg, nivel, 1.0, escala, rank == null ? "normal" : rank);
        BigDecimal valor = poder.melee().multiply(BigDecimal.valueOf(fator));
        // With no known max health, the melee value is returned unclamped.
        if (vidaMax == null || vidaMax.signum() <= 0) { return valor; }
        // The floor is applied before the ceiling, so the ceiling wins if the two cross. For
        // example, with max health 100 the floor is 2 and the ceiling is 35.
        if (pisoFracao > 0) {
            valor = valor.max(vidaMax.multiply(BigDecimal.valueOf(pisoFracao)));
        }
        if (tetoFracao > 0) {
            valor = valor.min(vidaMax.multiply(BigDecimal.valueOf(tetoFracao)));
        }
        return valor;
    }

    /** O dano puro contra {@code player}, com os parâmetros configurados do encontro. */
    public static BigDecimal valor(ServerPlayer player, double escala, String rank, double fator) {
        return valorPuro(PercentHpGuard.strongestHit(player), vidaMaxima(player), PlanetPower.config(),
                golpesAlvo(), especie(), escala, rank, fator, tetoVida(), pisoVida());
    }

    /** Vida máxima do jogador, exata quando gerida pelo serviço de vida exata. */
    private static BigDecimal vidaMaxima(ServerPlayer player) {
        return ChampionsExactHealthService.isManaged(player)
                ? ChampionsExactHealthService.maximum(player)
                : BigDecimal.valueOf(player.m_21233_());
    }

    /** Fração máxima da vida que um golpe de fração pura pode tirar. */
    public static final double FRACAO_MAX = 0.95;

    static BigDecimal valorFracao(BigDecimal vidaMax, double fracao) {
        if (vidaMax == null || vidaMax.signum() <= 0 || !Double.isFinite(fracao) || fracao <= 0) {
            return BigDecimal.ZERO;
        }
        // For example, max health 20 with fraction 1.2 gives 19.
        return vidaMax.multiply(BigDecimal.valueOf(Math.min(fracao, FRACAO_MAX)));
    }

    /**
     * Aplica no jogador o dano justo de um golpe do atacante.
     *
     * @param fatorDado fator explícito; se não for positivo, vale o gravado no atacante ou
     *                  o fator de chefe.
     */
    public static boolean ferir(LivingEntity entity, ServerPlayer player,
                                double danoBase, boolean bola, double fatorDado) {
        if (entity == null || player == null) { return false; }
        CompoundTag tag = entity.getPersistentData();
        // Precedence: the explicit factor, then the one stored on the attacker, then the
        // configured boss factor.
        double fator = fatorDado > 0 ? fatorDado
                : tag.m_128441_(TAG) ? tag.m_128459_(TAG) : DanoJusto.fatorChefe();
        // Here a missing rank means "boss". The native paths default to "normal".
        String rank = tag.m_128441_(TAG_RANK) ? tag.m_128461_(TAG_RANK) : "boss";
        BigDecimal valor;
        Pedido pedido = null;
        try {
            pedido = pedidoDoGolpe(player, danoBase, fator, rank);
            // In the fallback, the factor is passed as the creature scale and danoBase as the
            // melee multiplier.
            valor = pedido != null ? pedido.valor() : valor(player, fator, rank, danoBase);
        } catch (RuntimeException ignored) {
            return false;
        }
        return golpe(entity, player, valor, bola, pedido);
    }

    public static boolean ferir(LivingEntity entity, ServerPlayer player,
                                double danoBase, boolean bola) {
        return ferir(entity, player, danoBase, bola, 0.0);
    }

    /**
     * Ferimento de fração pura: {@code fracao} é a parcela da vida máxima do jogador, com a
     * classe MECANICA.
     */
    public static boolean ferirFracao(LivingEntity entity, ServerPlayer player,
                                      double fracao, boolean bola) {
        if (entity == null || player == null) { return false; }
        BigDecimal valor;
        Pedido pedido = null;
        try {
            pedido = pedido(player, PesoRegras.Classe.MECANICA, fracao, 1.0, false);
            valor = pedido != null ? pedido.valor() : valorFracao(vidaMaxima(player), fracao);
        } catch (RuntimeException ignored) {
            return false;
        }
        return golpe(entity, player, valor, bola, pedido);
    }

    private static boolean golpe(LivingEntity entity, ServerPlayer player,
                                 BigDecimal valor, boolean bola, Pedido pedido) {
        // A zero or negative value never reaches the gateway and reports no hit.
        if (valor.signum() <= 0) { return false; }
        DamageSource source = bola
                ? MainDamageTypes.kiblast(entity.m_9236_(), entity, entity)
                : entity.m_269291_().m_269333_(entity);
        // The counter and request must be set before hurt. The handlers it fires read them.
        int[] contador = EM_GOLPE.get();
        Pedido antigo = PEDIDO.get();
        contador[0]++;
        // With no request, any outer one is cleared, so pesoAposDefesa skips this hit rather than
        // reusing it.
        if (pedido != null) { PEDIDO.set(pedido); } else { PEDIDO.remove(); }
        try {
            return ChampionsCombatDamageGateway.hurt(
                    entity,
                    player,
                    valor,
                    true,
                    bola ? "KI" : "STRIKE",
                    BigDecimal.ZERO,
                    source);
        } finally {
            // Restored in finally, so an exception in hurt cannot leave the guard raised or a
            // stale request set.
            contador[0]--;
            if (antigo != null) { PEDIDO.set(antigo); } else { PEDIDO.remove(); }
        }
    }

    /** Marca um chefe/tropa com o fator e o rank do seu encontro. */
    public static void marcar(LivingEntity entity, double fator, String rank) {
        CompoundTag tag = entity.getPersistentData();
        // The factor written here is read by ferir and both native handlers.
        tag.m_128347_(TAG, fator);
        tag.m_128359_(TAG_RANK, rank != null ? rank : "normal");
    }

    /**
     * Substitui a magnitude do golpe nativo de um atacante marcado contra um jogador pelo
     * dano justo; um pedido de valor zero cancela o golpe.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void golpeNativo(ChampionsExactDamageEvent event) {
        if (!BossesChave.ligada()) { return; }
        if (event.isCanceled()) { return; }
        if (!(event.getTarget() instanceof ServerPlayer player)) { return; }
        LivingEntity atacante = event.getAttacker();
        if (atacante == null || !atacante.getPersistentData().m_128441_(TAG)) { return; }
        // A hit issued by golpe already carries the fair value.
        if (EM_GOLPE.get()[0] > 0) { return; }
        if (DivinoDano.emCobrancaAdiada()) { return; }
        try {
            // Golpe já resolvido após a defesa neste tique: não refaz.
            Resolvido resolvido = RESOLVIDO.get();
            if (resolvido != null) {
                // Consumed whether or not it matches. A skip happens only for the same target in
                // the same tick.
                RESOLVIDO.remove();
                if (resolvido.alvo().equals(player.m_20148_())
                        && resolvido.tique() == player.m_9236_().m_46467_()) { return; }
            }
            Pedido pedido = pedidoNativo(atacante, player);
            if (pedido != null) {
                // A zero-value request cancels the native hit.
                if (pedido.valor().signum() > 0) { event.setAmount(pedido.valor()); }
                else { event.setCanceled(true); }
                return;
            }
            CompoundTag tag = atacante.getPersistentData();
            // Here the attacker's factor serves as the scale and the native base hit as the
            // multiplier. A non-positive result keeps the original amount.
            BigDecimal valor = valor(
                    player,
                    tag.m_128459_(TAG),
                    tag.m_128441_(TAG_RANK) ? tag.m_128461_(TAG_RANK) : "normal",
                    golpeNativo());
            if (valor.signum() > 0) { event.setAmount(valor); }
        } catch (RuntimeException ignored) { /* o golpe segue com o dano original */ }
    }
}
