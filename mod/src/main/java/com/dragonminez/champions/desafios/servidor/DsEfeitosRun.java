package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.api.combat.ChampionsCombatEffectsApi;
import com.dragonminez.champions.desafios.comum.ContaJusta;
import com.dragonminez.champions.desafios.servidor.dados.DsJustica;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Dano e efeitos de status de um DESAFIO.
 *
 * <p>O dano de mecânica e de golpe passa pela mitigação real do jogador antes
 * de virar vida perdida, e é limitado pela {@link DsJustica} do desafio.</p>
 *
 * <p>Efeitos de status (defesa de corrida, fraqueza da próxima defesa,
 * perfuração, velocidade) vão pela {@code ChampionsCombatEffectsApi} com chaves
 * deste desafio; o que foi aplicado pode ser desfeito por {@link #limpar} e
 * {@link #limparTudo}.</p>
 */
public final class DsEfeitosRun {
    public static final String INCOMING = "incoming";
    public static final String OUTGOING = "outgoing";
    public static final String NEXT_INCOMING = "next_incoming";
    public static final String PENETRATION = "penetration";
    public static final String SPEED = "speed";

    private final String run;
    /** prefixo de namespace das chaves deste desafio */
    private final String prefixo;
    private final Map<UUID, Set<String>> aplicados = new HashMap<>();
    /** A LEI. O desafio inteiro corta dano por aqui. */
    private final DsJustica justica;
    /** Janela do atordoado, por desafio. */
    private final ContaJusta.Atordoados atordoados = new ContaJusta.Atordoados();

    /** Trava do dano em fração da vida máxima com a lei desligada: mínimo e máximo. */
    public static final double TRAVA_MIN = 0.04;
    public static final double TRAVA_MAX = 0.35;

    /** Com a lei padrão. */
    public DsEfeitosRun(String run) {
        this(run, DsJustica.PADRAO);
    }

    /** Com a lei do DESAFIO inteiro: teto, piso, defesa do portão, atordoado. */
    public DsEfeitosRun(String run, @Nullable DsJustica justica) {
        // A null run name is treated as empty, so the prefix below still gets built.
        this.run = run == null ? "" : run;
        // Lowercases the run name and turns every character outside a-z, 0-9, "_", ".", "/" and
        // "-" into "_", then cuts it to 40 characters. For example, "Torre Sombria" becomes the
        // prefix "desafios:torre_sombria/". An empty slug becomes "run".
        String slug = this.run.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
        if (slug.length() > 40) {
            slug = slug.substring(0, 40);
        }
        this.prefixo = "desafios:" + (slug.isEmpty() ? "run" : slug) + "/";
        // A null law falls back to the default one, so justica is never null afterwards.
        this.justica = justica == null ? DsJustica.PADRAO : justica;
    }

    public String run() {
        return this.run;
    }

    /** A lei do desafio. */
    public DsJustica justica() {
        return this.justica;
    }

    /** Chave namespaceada deste desafio para uma mecânica (ex.: "incoming"). */
    public String chave(String sufixo) {
        // A null suffix becomes "x", and it is cleaned the same way as the run slug. The whole key
        // is cut to 96 characters, so two long suffixes that differ only past the cut map to the
        // same key.
        String limpo = (sufixo == null ? "x" : sufixo).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
        String chave = this.prefixo + limpo;
        return chave.length() > 96 ? chave.substring(0, 96) : chave;
    }

    /**
     * Aplica um efeito de status ao alvo pela {@code ChampionsCombatEffectsApi},
     * com a duração limitada entre 1 e 600, e registra a chave para limpeza.
     */
    public boolean efeito(LivingEntity jogador, String mecanica, String grupo, double magnitude, int segundos,
                          @Nullable LivingEntity source) {
        // NaN and infinite magnitudes are rejected here because BigDecimal.valueOf throws on them.
        // toPlainString then sends the magnitude without an exponent, for example 1e-7 as
        // "0.0000001".
        if (jogador == null || !Double.isFinite(magnitude)) {
            return false;
        }
        String id = chave(mecanica);
        boolean ok = ChampionsCombatEffectsApi.apply(jogador.m_20148_().toString(), id, grupo,
                BigDecimal.valueOf(magnitude).toPlainString(),
                Math.max(1, Math.min(600, segundos)),
                source == null ? "" : source.m_20148_().toString());
        // A key is tracked only when apply succeeded, so limpar and limparTudo only undo effects
        // that actually took.
        if (ok) {
            this.aplicados.computeIfAbsent(jogador.m_20148_(), k -> new HashSet<>()).add(id);
        }
        return ok;
    }

    public boolean efeito(LivingEntity jogador, String mecanica, String grupo, double magnitude, int segundos) {
        return efeito(jogador, mecanica, grupo, magnitude, segundos, null);
    }

    public boolean ativo(LivingEntity jogador, String mecanica) {
        return jogador != null && ChampionsCombatEffectsApi.active(jogador.m_20148_().toString(), chave(mecanica));
    }

    public boolean remover(LivingEntity jogador, String mecanica) {
        if (jogador == null) {
            return false;
        }
        String id = chave(mecanica);
        // The key leaves the tracking set even if the API remove fails. An emptied set stays in
        // the map until limpar or limparTudo.
        Set<String> set = this.aplicados.get(jogador.m_20148_());
        if (set != null) {
            set.remove(id);
        }
        return ChampionsCombatEffectsApi.remove(jogador.m_20148_().toString(), id);
    }

    /** Desfaz TUDO que foi aplicado para esse alvo neste desafio. */
    public void limpar(UUID alvo) {
        // The set is taken out of the map first, so calling limpar again for the same target does
        // nothing.
        Set<String> set = this.aplicados.remove(alvo);
        if (set != null) {
            for (String id : set) {
                ChampionsCombatEffectsApi.remove(alvo.toString(), id);
            }
        }
    }

    public void limparTudo() {
        for (Map.Entry<UUID, Set<String>> e : this.aplicados.entrySet()) {
            for (String id : e.getValue()) {
                ChampionsCombatEffectsApi.remove(e.getKey().toString(), id);
            }
        }
        // The map is cleared only after the loop; clearing it inside the iteration would break the
        // iterator.
        this.aplicados.clear();
    }

    // ---------------------------------------------------------------- dano

    /** Cura o alvo em fração da vida máxima. */
    public boolean curar(LivingEntity alvo, double fracao) {
        // "!(fracao > 0.0)" also rejects NaN, not just zero and negatives. The fraction is then
        // capped at 1.0, a full heal.
        if (alvo == null || !alvo.m_6084_() || !(fracao > 0.0)) {
            return false;
        }
        try {
            java.math.BigDecimal max = ChampionsExactHealthService.maximum(alvo);
            return ChampionsExactHealthService.heal(alvo, max.multiply(java.math.BigDecimal.valueOf(
                    Math.min(1.0, fracao))));
        } catch (RuntimeException ignored) {
            // If the exact health service throws, this falls back to the entity's own heal and
            // reports success without checking the result.
            alvo.m_5634_((float) (alvo.m_21233_() * Math.min(1.0, fracao)));
            return true;
        }
    }

    /**
     * Dano de MECÂNICA em fração da VIDA MÁXIMA do jogador, já passada pela
     * mitigação real dele.
     *
     * @return true se o dano foi aplicado.
     */
    public boolean ferirFracao(ServerPlayer jogador, double fracao, @Nullable LivingEntity autor, String nome) {
        if (jogador == null || !jogador.m_6084_() || !(fracao > 0.0)) {
            return false;
        }
        if (!justica.ligado()) {
            return ferirFracaoAntes(jogador, fracao, autor, nome);
        }
        boolean autorVivo = autor != null && autor.m_6084_();
        // peso is the final fraction of max health after floor, cap and stun discount. Zero or NaN
        // means no damage at all.
        double peso = ContaJusta.fracaoPerigo(fracao, justica.piso(),
                justica.tetoPerigo(), fatorAtordoado(jogador));
        if (!(peso > 0.0)) {
            return false;
        }
        try {
            java.math.BigDecimal max = ChampionsExactHealthService.maximum(jogador);
            // Com a defesa do portão ligada, a mitigação leva em conta a guarda quebrada.
            java.util.function.UnaryOperator<java.math.BigDecimal> mitigacao = justica.defesaDoPortao()
                    ? mitigacaoDoPortao(jogador, autorVivo) : mitigacao(jogador);
            // This searches for the raw damage whose mitigated value reaches max × peso; with max
            // 200 and peso 0.1 that target is 20. A null result means mitigation never let the
            // target through even after 80 doublings, so nothing is dealt.
            java.math.BigDecimal bruto = brutoParaSeguro(max.multiply(
                    java.math.BigDecimal.valueOf(peso), MC), mitigacao);
            if (bruto == null) {
                return false;
            }
            // This decides whether this hit is allowed to be lethal, and it is passed to aplicar
            // as permitirDerrubar.
            boolean derruba = ContaJusta.podeDerrubar(
                    ChampionsExactHealthService.current(jogador), max,
                    justica.naoMataAcimaDe(), peso);
            boolean causou = aplicar(jogador, bruto, autorVivo ? autor : null,
                    nome == null ? "perigo" : nome, derruba);
            // The window is observed after the damage, so a stun or posture break caused by this
            // hit is recorded.
            observarAtordoado(jogador);
            return causou;
        } catch (RuntimeException ignored) {
            // If the exact path throws, this deals max health × peso through the entity's own
            // damage sources, without mitigation or the lethality check.
            return jogador.m_6469_(jogador.m_269291_().m_269425_(),
                    (float) (jogador.m_21233_() * peso));
        }
    }

    /** Caminho com a lei desligada: fração travada entre TRAVA_MIN e TRAVA_MAX. */
    private boolean ferirFracaoAntes(ServerPlayer jogador, double fracao,
                                     @Nullable LivingEntity autor, String nome) {
        // The fraction is clamped with no law active: 0.5 becomes 0.35 and 0.01 becomes 0.04.
        double f = Math.max(TRAVA_MIN, Math.min(TRAVA_MAX, fracao));
        try {
            // This uses brutoPara rather than the safe variant, so an unreachable target still
            // deals the last raw value tried.
            return aplicarAntes(jogador, brutoPara(ChampionsExactHealthService.maximum(jogador)
                            .multiply(java.math.BigDecimal.valueOf(f), MC),
                    mitigacao(jogador)), autor, nome == null ? "perigo" : nome);
        } catch (RuntimeException ignored) {
            return jogador.m_6469_(jogador.m_269291_().m_269425_(),
                    (float) (jogador.m_21233_() * f));
        }
    }

    // ----------------------------------------------------- dano de GOLPE

    private static final java.math.MathContext MC = java.math.MathContext.DECIMAL64;

    /**
     * Golpe do chefe pelo dano exato do combate, sem limite extra de saldo.
     * O pico do golpe nunca passa de {@link DsJustica#tetoGolpe()} da vida do jogador.
     */
    public boolean ferirGolpe(ServerPlayer jogador, java.math.BigDecimal bruto,
                              @Nullable LivingEntity autor, String nome) {
        // Double.MAX_VALUE means no budget limit, so only tetoGolpe caps the hit.
        return ferirGolpe(jogador, bruto, autor, nome, Double.MAX_VALUE) > 0.0;
    }

    /**
     * O mesmo golpe, limitado também por {@code tetoSaldo}, para o golpe nunca
     * gastar mais dano do que o orçamento ainda tem.
     *
     * @return a fração da vida máxima que o golpe levou, 0 se não feriu.
     */
    public double ferirGolpe(ServerPlayer jogador, java.math.BigDecimal bruto,
                             @Nullable LivingEntity autor, String nome, double tetoSaldo) {
        if (jogador == null || !jogador.m_6084_() || bruto == null || bruto.signum() <= 0) {
            return 0.0;
        }
        if (!justica.ligado()) {
            // Lei desligada: o golpe conta como a trava mínima se acertou.
            return ferirGolpeAntes(jogador, bruto, autor, nome) ? TRAVA_MIN : 0.0;
        }
        try {
            java.math.BigDecimal max = ChampionsExactHealthService.maximum(jogador);
            if (max == null || max.signum() <= 0) {
                return 0.0;
            }
            boolean autorVivo = autor != null && autor.m_6084_();
            // Com a defesa do portão ligada, a mitigação leva em conta a guarda quebrada.
            java.util.function.UnaryOperator<java.math.BigDecimal> mitigacao = justica.defesaDoPortao()
                    ? mitigacaoDoPortao(jogador, autorVivo) : mitigacao(jogador);
            // sofrido is what the current mitigation would let through of the original raw damage.
            // A failing mitigation counts as 0.
            java.math.BigDecimal sofrido = seguro(mitigacao, bruto);
            double aobservado = fatorAtordoado(jogador);
            double peso = ContaJusta.fracaoGolpe(sofrido, max,
                    justica.piso(), Math.min(justica.tetoGolpe(), tetoSaldo), aobservado);
            if (!(peso > 0.0)) {
                return 0.0;
            }
            java.math.BigDecimal contaBruto = max.multiply(java.math.BigDecimal.valueOf(peso), MC);
            // Sem desconto de atordoado e com o dano mitigado já igual à conta,
            // aplica o bruto original; senão procura o bruto que dá a conta.
            java.math.BigDecimal aplicado = (aobservado >= 1.0
                    && sofrido.compareTo(contaBruto.multiply(java.math.BigDecimal.valueOf(0.999999), MC)) >= 0
                    && sofrido.compareTo(contaBruto.multiply(java.math.BigDecimal.valueOf(1.000001), MC)) <= 0)
                    ? bruto
                    : brutoParaSeguro(contaBruto, mitigacao);
            if (aplicado == null) {
                return 0.0;
            }
            boolean derruba = ContaJusta.podeDerrubar(
                    ChampionsExactHealthService.current(jogador), max,
                    justica.naoMataAcimaDe(), peso);
            boolean causou = aplicar(jogador, aplicado, autorVivo ? autor : null,
                    nome == null ? "golpe" : nome, derruba);
            observarAtordoado(jogador);
            // peso is reported only if the health service says damage was dealt; otherwise 0, so
            // the budget is not charged.
            return causou ? peso : 0.0;
        } catch (RuntimeException ignored) {
            // This fallback caps the raw damage at max health × tetoGolpe without mitigation. A
            // landed hit is reported as the full tetoGolpe fraction even when it took less.
            return jogador.m_6469_(jogador.m_269291_().m_269425_(),
                    (float) Math.min(jogador.m_21233_() * justica.tetoGolpe(),
                            bruto.doubleValue())) ? justica.tetoGolpe() : 0.0;
        }
    }

    /** Caminho com a lei desligada: dano mitigado travado entre TRAVA_MIN e TRAVA_MAX da vida máxima. */
    private boolean ferirGolpeAntes(ServerPlayer jogador, java.math.BigDecimal bruto,
                                    @Nullable LivingEntity autor, String nome) {
        try {
            java.math.BigDecimal max = ChampionsExactHealthService.maximum(jogador);
            java.util.function.UnaryOperator<java.math.BigDecimal> mitigacao = mitigacao(jogador);
            java.math.BigDecimal comMitigacao = mitigacao.apply(bruto);
            java.math.BigDecimal trava = max.multiply(java.math.BigDecimal.valueOf(TRAVA_MIN), MC);
            java.math.BigDecimal teto = max.multiply(java.math.BigDecimal.valueOf(TRAVA_MAX), MC);
            // The raw value stays unchanged when its mitigated result already lies between the two
            // bounds. With max 100, a mitigated 2 is raised to 4 and a mitigated 50 is lowered to
            // 35.
            java.math.BigDecimal aplicado = bruto;
            if (comMitigacao.compareTo(trava) < 0) {
                aplicado = brutoPara(trava, mitigacao);
            } else if (comMitigacao.compareTo(teto) > 0) {
                aplicado = brutoPara(teto, mitigacao);
            }
            return aplicarAntes(jogador, aplicado, autor, nome == null ? "golpe" : nome);
        } catch (RuntimeException ignored) {
            return jogador.m_6469_(jogador.m_269291_().m_269425_(),
                    (float) Math.min(jogador.m_21233_() * TRAVA_MAX, bruto.doubleValue()));
        }
    }

    private boolean aplicarAntes(ServerPlayer jogador, java.math.BigDecimal bruto,
                                 @Nullable LivingEntity autor, String nome) {
        // With no author or a dead one, the player is its own attacker. The source below still
        // uses the author whenever it is non-null, even if it is dead.
        LivingEntity atacante = autor != null && autor.m_6084_() ? autor : jogador;
        // On this path the hit is always allowed to be lethal.
        return ChampionsExactHealthService.damage(atacante, jogador, bruto,
                autor != null ? jogador.m_269291_().m_269333_(autor)
                        : jogador.m_269291_().m_269425_(),
                true, java.util.UUID.randomUUID(), "dragonminez:desafio_" + nome);
    }

    private boolean aplicar(ServerPlayer jogador, java.math.BigDecimal bruto,
                            @Nullable LivingEntity autor, String nome, boolean permitirDerrubar) {
        net.minecraft.world.damagesource.DamageSource source = autor != null
                ? jogador.m_269291_().m_269333_(autor)
                : jogador.m_269291_().m_269425_();
        // Com a defesa do portão ligada, o atacante é só o autor (pode ser null).
        LivingEntity atacante = justica.defesaDoPortao()
                ? autor : (autor != null ? autor : jogador);
        return ChampionsExactHealthService.damage(atacante, jogador, bruto, source,
                permitirDerrubar, java.util.UUID.randomUUID(), "dragonminez:desafio_" + nome);
    }

    /**
     * Atordoa o jogador. Com a lei ligada, a duração passa pela janela de
     * atordoado deste desafio.
     *
     * @param ticks duração pedida
     * @return ticks efetivos aplicados (0 se nada foi aplicado)
     */
    public int atordoar(ServerPlayer jogador, int ticks) {
        if (jogador == null || ticks <= 0) {
            return 0;
        }
        int efetivo = ticks;
        if (justica.ligado()) {
            // The current stun is recorded before asking the window, so the window sees stuns
            // applied from elsewhere.
            observarAtordoado(jogador);
            // The window may shorten the duration or refuse it. A result of 0 means no stun is
            // applied.
            efetivo = atordoados.atordoar(jogador.m_20148_(), jogador.m_9236_().m_46467_(),
                    ticks, justica.atordoamentoMax(), justica.protecaoTicks());
        }
        if (efetivo > 0) {
            jogador.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    com.dragonminez.common.init.MainEffects.STUN.get(),
                    efetivo, 0, false, false, true));
        }
        return efetivo;
    }

    /**
     * Se a duração restante do atordoamento ultrapassa
     * {@link DsJustica#atordoamentoMax()}, a que SOBROU é cortada para esse máximo.
     */
    public void limitarAtordoamento(ServerPlayer jogador) {
        // An atordoamentoMax of zero or less turns this cap off.
        if (jogador == null || !justica.ligado() || justica.atordoamentoMax() <= 0) {
            return;
        }
        net.minecraft.world.effect.MobEffectInstance instancia = jogador.m_21124_(
                com.dragonminez.common.init.MainEffects.STUN.get());
        if (instancia == null || instancia.m_19557_() <= justica.atordoamentoMax()) {
            return;
        }
        // The effect is removed first because re-adding a shorter instance alone does not shorten
        // a longer active one.
        jogador.m_21195_(com.dragonminez.common.init.MainEffects.STUN.get());
        jogador.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                com.dragonminez.common.init.MainEffects.STUN.get(),
                justica.atordoamentoMax(), 0, false, false, true));
        // Registra na janela o fim do atordoamento cortado.
        atordoados.viu(jogador.m_20148_(), jogador.m_9236_().m_46467_() + justica.atordoamentoMax());
    }

    /**
     * Fator de dano do atordoado: observa o estado atual do jogador e consulta a
     * janela deste desafio. Sem lei, ou com fator da lei {@code >= 1,0}: {@code 1,0}.
     */
    public double fatorAtordoado(ServerPlayer jogador) {
        // The window is not consulted at all when the law is off or its factor would not reduce
        // damage.
        if (jogador == null || !justica.ligado() || justica.fatorAtordoado() >= 1.0) {
            return 1.0;
        }
        // This also records the current stun or broken posture in the window as a side effect.
        boolean agora = observarAtordoado(jogador);
        return atordoados.fator(jogador.m_20148_(), jogador.m_9236_().m_46467_(),
                agora, justica.protecaoTicks(), justica.fatorAtordoado());
    }

    /** Registra na janela se o jogador está atordoado ou com a postura quebrada. true se está. */
    private boolean observarAtordoado(ServerPlayer jogador) {
        if (jogador == null || !justica.ligado()) {
            return false;
        }
        long agora = jogador.m_9236_().m_46467_();
        boolean atordoado = false;
        try {
            net.minecraft.world.effect.MobEffectInstance instancia = jogador.m_21124_(
                    com.dragonminez.common.init.MainEffects.STUN.get());
            if (instancia != null) {
                // The window stores the tick when the stun ends, current tick plus remaining
                // duration, never earlier than now.
                atordoados.viu(jogador.m_20148_(), agora + Math.max(0, instancia.m_19557_()));
                atordoado = true;
            }
            // A broken posture counts as stunned too, with its own end tick.
            if (com.dragonminez.common.numeric.ChampionsPostureService.isBroken(jogador)) {
                atordoados.viu(jogador.m_20148_(),
                        agora + com.dragonminez.common.numeric.ChampionsPostureService.brokenTicksRemaining(jogador));
                atordoado = true;
            }
        } catch (RuntimeException ignored) {
            // falha ao ler o estado: fica o que já foi observado.
        }
        return atordoado;
    }

    /** Função de mitigação do jogador (sem guarda quebrada). */
    static java.util.function.UnaryOperator<java.math.BigDecimal> mitigacao(ServerPlayer jogador) {
        com.dragonminez.common.stats.StatsData data = com.dragonminez.common.stats.StatsProvider
                .get(com.dragonminez.common.stats.StatsCapability.INSTANCE, jogador).resolve().orElse(null);
        if (data == null) {
            // With no stats capability, mitigation is identity: raw damage equals damage taken.
            return v -> v;
        }
        return v -> data.calculatePostMitigationDamageExact(v, false, java.math.BigDecimal.ZERO, false);
    }

    /**
     * Mitigação com a defesa do portão: a guarda quebrada do jogador é decidida
     * por {@link #guardaQuebrada}.
     */
    public static java.util.function.UnaryOperator<java.math.BigDecimal> mitigacaoDoPortao(
            ServerPlayer jogador, boolean donoConhecido) {
        com.dragonminez.common.stats.StatsData data = com.dragonminez.common.stats.StatsProvider
                .get(com.dragonminez.common.stats.StatsCapability.INSTANCE, jogador).resolve().orElse(null);
        if (data == null) {
            return v -> v;
        }
        // The player itself is passed as atacante here, so its own broken posture counts. The
        // result goes in as the guard-broken flag of the overload below.
        return mitigacaoDoPortao(data, guardaQuebrada(data, jogador, donoConhecido));
    }

    /** A mitigação da defesa do portão a partir dos dados, sem capability. */
    public static java.util.function.UnaryOperator<java.math.BigDecimal> mitigacaoDoPortao(
            com.dragonminez.common.stats.StatsData data, boolean donoConhecido) {
        if (data == null) {
            return v -> v;
        }
        return v -> data.calculatePostMitigationDamageExact(v, donoConhecido, java.math.BigDecimal.ZERO, false);
    }

    /**
     * Está a guarda quebrada valendo? Com dono conhecido basta o atordoado ou a
     * postura quebrada da entidade; sem dono, é preciso atordoado e postura zerada.
     */
    public static boolean guardaQuebrada(com.dragonminez.common.stats.StatsData data,
                                         @Nullable LivingEntity atacante, boolean donoConhecido) {
        if (data == null) {
            return false;
        }
        boolean looping;
        try {
            looping = data.getStatus().isStunEffect();
        } catch (RuntimeException ignored) {
            looping = false;
        }
        if (donoConhecido) {
            boolean pontoFraco;
            try {
                pontoFraco = atacante != null
                        && com.dragonminez.common.numeric.ChampionsPostureService.isBroken(atacante);
            } catch (RuntimeException ignored) {
                pontoFraco = false;
            }
            return looping || pontoFraco;
        }
        try {
            // Without a known owner, both the stun and an empty poise are required. Any read
            // failure counts as no broken guard.
            return looping && data.getResources().getCurrentPoise() <= 0.0f;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Menor bruto cujo dano mitigado alcança {@code max}, por dobra e busca
     * binária. Se a dobra não alcança, devolve o último bruto tentado.
     */
    static java.math.BigDecimal brutoPara(java.math.BigDecimal max,
                                          java.util.function.UnaryOperator<java.math.BigDecimal> mitigacao) {
        if (max == null || max.signum() <= 0) {
            return java.math.BigDecimal.ZERO;
        }
        return brutoCom(max, mitigacao, false);
    }

    /** Como {@link #brutoPara}, mas {@code null} se a dobra não alcança o alvo. */
    @Nullable
    public static java.math.BigDecimal brutoParaSeguro(java.math.BigDecimal max,
                                                       java.util.function.UnaryOperator<java.math.BigDecimal> mitigacao) {
        if (max == null || max.signum() <= 0) {
            return null;
        }
        return brutoCom(max, mitigacao, true);
    }

    private static java.math.BigDecimal brutoCom(java.math.BigDecimal max,
                                                 java.util.function.UnaryOperator<java.math.BigDecimal> mitigacao,
                                                 boolean nullSeFalhar) {
        // Both bounds start at the target because the search assumes mitigation never raises
        // damage. If the target is already reached, the result is the target itself.
        java.math.BigDecimal baixo = max;
        java.math.BigDecimal alto = max;
        java.math.BigDecimal dois = java.math.BigDecimal.valueOf(2L);
        int tentativas = 0;
        // Doubling stops at the first raw value whose mitigated result reaches max, or after 80
        // doublings, about 2^80 × target. For example, with a mitigation that halves damage and a
        // target of 20, raw 20 gives 10 and raw 40 gives 20, so the search bisects between 20 and
        // 40.
        while (seguro(mitigacao, alto).compareTo(max) < 0 && tentativas < 80) {
            baixo = alto;
            alto = alto.multiply(dois, MC);
            tentativas++;
        }
        if (tentativas >= 80) {
            return nullSeFalhar ? null : alto;
        }
        // Invariant: mitigation of alto always reaches max and mitigation of baixo does not. The
        // search stops after 60 halvings or once the gap is within 1e-9 of alto.
        for (int i = 0; i < 60; i++) {
            java.math.BigDecimal meio = baixo.add(alto, MC).divide(dois, MC);
            if (seguro(mitigacao, meio).compareTo(max) < 0) {
                baixo = meio;
            } else {
                alto = meio;
            }
            if (alto.subtract(baixo, MC).compareTo(alto.multiply(
                    java.math.BigDecimal.valueOf(1.0e-9), MC)) <= 0) {
                break;
            }
        }
        // Rounding uses CEILING so it never moves the result below the smallest raw value that
        // reaches the target.
        return alto.round(new java.math.MathContext(24, java.math.RoundingMode.CEILING));
    }

    /** Aplica a mitigação; exceção ou {@code null} viram zero. */
    private static java.math.BigDecimal seguro(
            java.util.function.UnaryOperator<java.math.BigDecimal> mitigacao, java.math.BigDecimal valor) {
        try {
            // A null result or an exception counts as 0 mitigated damage. To the search, that
            // means the target was not reached.
            java.math.BigDecimal res = mitigacao.apply(valor);
            return res == null ? java.math.BigDecimal.ZERO : res;
        } catch (RuntimeException ignored) {
            return java.math.BigDecimal.ZERO;
        }
    }
}
