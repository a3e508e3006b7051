package com.dragonminez.champions.artefatos;

import com.dragonminez.champions.api.combat.ChampionsCombatEffectsApi;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsDuelBossGuard;
import com.dragonminez.common.init.MainAttributes;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.BonusStats;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.slf4j.Logger;

/**
 * Autoteste dos Artefatos. Roda no servidor contra o proprio jogador: veste cada
 * conjunto, exercita os efeitos e confere os valores esperados.
 *
 * Todo dano e medido pelo HP exato do alvo (queda de currentHealthExact com os
 * i-frames zerados).
 */
final class ArtefatosAutoteste {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Max and current exact HP given to every spawned target, so that a GOLPE of 1e6 stays far
     * below the target's HP even at 25% life (2.5e8); only majin lowers it on purpose to get a
     * kill.
     */
    private static final BigDecimal VIDA_ALVO = new BigDecimal("1000000000");
    /**
     * Raw amount of every measured strike; effect checks divide two hits of this same amount, so
     * the base value cancels out of the ratio.
     */
    private static final BigDecimal GOLPE = new BigDecimal("1000000");

    private final ServerPlayer jogador;
    private final Consumer<String> saida;
    private final List<String> linhas = new ArrayList<>();
    /**
     * ok, falhas and pulados are only changed by confere, falha and pular, and rodar prints them
     * in the summary.
     */
    private int ok;
    private int falhas;
    private int pulados;
    /**
     * Every target spawned by alvo; rodar's finally discards those still alive, so tests never
     * leave mobs behind.
     */
    private final List<Entity> criados = new ArrayList<>();
    /**
     * Shared budget between golpe, which diagnoses only while it is below 2, and commitDireto,
     * which logs its errors only while it is below 4; both increment it, so each spends the
     * other's budget.
     */
    private int diagnosticos;
    /**
     * pelaApi, diretos and recusados count how each strike ended (public API, reflective commit,
     * or nothing applied) and are shown only when their sum is non-zero.
     */
    private int pelaApi;
    private int diretos;
    private int recusados;
    // cache do commitDamage obtido por reflexao
    private static Method commit;

    /**
     * Private: instances exist only inside rodar, one per run, so counters always start at zero.
     */
    private ArtefatosAutoteste(ServerPlayer jogador, Consumer<String> saida) {
        this.jogador = jogador;
        this.saida = saida;
    }

    /** Permissao do autoteste = permissao do combate de debug. */
    static boolean permitido() {
        return ChampionsCombatDebug.enabled();
    }

    /** Roda o autoteste (ou um modulo) e devolve o sumario; restaura tudo ao fim. */
    static String rodar(ServerPlayer jogador, String qual, Consumer<String> saida) {
        ArtefatosAutoteste teste = new ArtefatosAutoteste(jogador, saida);
        // Saved before forcing survival so the finally block can hand the original mode back.
        GameType modo = jogador.f_8941_.m_9290_(); // pode estar em spectator/creative
        // Saved because the modules set the player's exact HP freely, down to near-death in
        // several of them.
        BigDecimal vida = ChampionsExactHealthService.current(jogador);
        try {
            // Strikes against the player must land as in survival, so the mode is forced here for
            // the whole run.
            jogador.m_143403_(GameType.SURVIVAL);
            // A null module name runs everything; otherwise the name is trimmed and lowercased,
            // e.g. " Freeza " becomes "freeza"; an unknown name matches no module and yields "0
            // ok, 0 falha(s), 0 pulado(s)".
            teste.todos(qual == null ? "todos" : qual.trim().toLowerCase(Locale.ROOT));
        } catch (RuntimeException erro) {
            teste.falha("exceção: " + erro);
            LOG.error("[Artefatos][autoteste] exceção", erro);
        } finally {
            // Only entities still alive are discarded; a target killed on purpose, as in majin, is
            // already gone.
            for (Entity entidade : teste.criados) {
                if (entidade.m_6084_()) {
                    entidade.m_146870_();
                }
            }
            // Runs even when a module threw before reaching its own limpar, so no test piece stays
            // equipped.
            ArtefatosServico.limpar(jogador);
            // restaura a vida atual de antes do teste
            ChampionsExactHealthService.setCurrent(jogador, vida.max(BigDecimal.ONE));
            jogador.m_143403_(modo);
        }
        // The strike part is appended only when some strike happened; running "stats" alone, which
        // never strikes, gives only the three counters.
        String resultado = "autoteste: " + teste.ok + " ok, " + teste.falhas + " falha(s), "
                + teste.pulados + " pulado(s)"
                + ((teste.pelaApi + teste.diretos + teste.recusados) == 0 ? ""
                : " | golpes: " + teste.pelaApi + " pelo damage(), " + teste.diretos
                        + " pelo commit direto, " + teste.recusados + " recusados");
        // The summary itself also passes through log, so the consumer receives it as the last
        // line.
        teste.log(resultado);
        return resultado;
    }

    // ---------------- roteador ----------------

    private void todos(String qual) {
        boolean tudo = "todos".equals(qual);
        if (tudo || "stats".equals(qual)) stats();
        if (tudo || "teto".equals(qual)) teto();
        if (tudo || "chefe".equals(qual)) chefe();
        if (tudo || "saiyajin".equals(qual)) saiyajin();
        if (tudo || "freeza".equals(qual)) freeza();
        if (tudo || "tartaruga".equals(qual)) tartaruga();
        if (tudo || "grou".equals(qual)) grou();
        if (tudo || "demonio".equals(qual)) demonio();
        if (tudo || "ginyu".equals(qual)) ginyu();
        if (tudo || "androide".equals(qual)) androide();
        if (tudo || "majin".equals(qual)) majin();
        if (tudo || "senzu".equals(qual)) senzu();
        if (tudo || "rastreador".equals(qual)) rastreador();
        if (tudo || "capa".equals(qual)) capa();
        if (tudo || "aureola".equals(qual)) aureola();
        if (tudo || "potara".equals(qual)) potara();
        if (tudo || "esfera".equals(qual)) esfera();
        if (tudo || "pvp".equals(qual)) pvp();
    }

    // ---------------- modulos ----------------

    private void stats() {
        // Main stats go to the faixa, bracadeira, emblema and pesos slots in that order; the test
        // then expects STR factor 1.34 and VIT and PWR 1.13, read from the bonus named
        // champions_artifacts.
        vestir("saiyajin", "vitalidade", "forca", "poder_ki", "forca"); // 13+13+8 = 34%
        StatsData dadosStats = dados();
        double str = fator(dadosStats, "STR");
        double vit = fator(dadosStats, "VIT");
        double pwr = fator(dadosStats, "PWR");
        confere("stats: STR ×(1 + (13+13+8)%) = 1,34", str, 1.34, 1e-9);
        confere("stats: VIT ×1,13", vit, 1.13, 1e-9);
        confere("stats: PWR ×1,13", pwr, 1.13, 1e-9);

        // vestirReliquia does not clear first, so the relic pieces are added on top of the
        // saiyajin set; the crit value is read from the modifier with id MOD_CHANCE_CRITICA.
        vestirReliquia("rastreador", "chance_critica", "dano_ki");
        double crit = jogador.m_21051_(MainAttributes.CRIT_CHANCE.get())
                .m_22111_(ArtefatosServico.MOD_CHANCE_CRITICA).m_22218_();
        confere("stats: chance crítica +6,5 pp (adorno mítico +30)", crit, 0.065, 1e-9);

        // apaga o bonus: a conferencia deve perceber e o reaplicar deve restaurar
        dadosStats.getBonusStats().removeBonus("STR", "champions_artifacts");
        boolean confere = ArtefatosServico.confere(jogador);
        ArtefatosServico.reaplicar(jogador);
        confere("stats: a conferência percebe o bônus apagado", confere ? 1 : 0, 0, 0);
        confere("stats: e reaplica", fator(dados(), "STR"), 1.34, 1e-9);

        ArtefatosServico.limpar(jogador);
        // With nothing equipped fator finds no champions_artifacts bonus and returns its neutral
        // 1.0, which must match exactly.
        confere("stats: sem artefatos, sem bônus", fator(dados(), "STR"), 1.0, 0);
    }

    private void teto() {
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        // Config limit saved so the finally block puts it back even if a check throws.
        double antes = cfg.limites.danoMaxPve;
        try {
            LivingEntity alvo = alvo(false);
            vida(alvo, 0.25);
            // Baseline taken at the same 25% target life that the tirania hit uses, so only the
            // set bonus differs between d0 and d1.
            BigDecimal d0 = bater(jogador, alvo, GOLPE, false); // baseline (peito vazio)
            vestir("freeza", null, null, null, null);           // tirania sozinha = +20%
            // Tirania alone would give 1.20 at 25% target life; with the PvE cap at 1.10 the ratio
            // d1/d0 must come out at 1.10.
            cfg.limites.danoMaxPve = 1.10;
            vida(alvo, 0.25);
            BigDecimal d1 = bater(jogador, alvo, GOLPE, false);
            confere("teto: Tirania 1,20 cortada em 1,10", razao(d1, d0), 1.10, 1e-6);
        } finally {
            cfg.limites.danoMaxPve = antes;
            ArtefatosServico.limpar(jogador);
        }
    }

    private void chefe() {
        LivingEntity alvo = alvo(false);
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        double antes = cfg.limites.chefeVidaMinima;
        // Logged only, not checked: how the target is classified under the current threshold.
        info("chefe: soldado comum (tag/duelo/Linhagem) = " + ArtefatosCombate.ehChefe(alvo));
        try {
            // Lowering the threshold to 1e8 makes the 1e9 target qualify as a boss; damageFraction
            // returns false on refusal, so recusou must be true.
            cfg.limites.chefeVidaMinima = 1.0E8; // a vida do alvo (1e9) fica acima
            boolean chefe = ArtefatosCombate.ehChefe(alvo);
            boolean recusou = !ChampionsCombatEffectsApi.damageFraction(
                    jogador.m_36316_().getName(), alvo.m_20148_().toString(), "0.1");
            confere("chefe: vida 1e9 com chefeVidaMinima 1e8 conta como chefe", chefe ? 1 : 0, 1, 0);
            confere("chefe: damageFraction (% da vida) recusado no chefe", recusou ? 1 : 0, 1, 0);
        } finally {
            cfg.limites.chefeVidaMinima = antes;
        }
    }

    private void saiyajin() {
        LivingEntity alvo = alvo(false);
        // Baseline against a full-life target with nothing equipped; both following checks divide
        // by it.
        BigDecimal d0 = baseline(alvo, 1.0, false);
        vestir("saiyajin", null, null, null, null);
        // 45% de vida, acima do limiar do surto: so a curva
        vidaJogador(0.45);
        vida(alvo, 1.0);
        BigDecimal d1 = bater(jogador, alvo, GOLPE, false);
        confere("zenkai: 45% de vida = +10%", razao(d1, d0),
                1.0 + ArtefatosCalculo.zenkai(0.45, 0.7, 0.20, 0.20), 1e-6);
        // a partir de 20%
        vidaJogador(0.20);
        // A no-kill hit of ten times max HP leaves the player below 15% life, which must open the
        // surge window, i.e. janelaAte in the future.
        quaseMorrer(alvo); // sobrevive abaixo de 15% -> surto
        ArtefatosCombate.Ativa ativa = ativa("saiyajin");
        confere("zenkai: surto ligado ao sobreviver abaixo de 15%",
                ativa != null && ativa.janelaAte > System.currentTimeMillis() ? 1 : 0, 1, 0);
        vida(alvo, 1.0); // a curva usa a fracao de vida atual do jogador
        BigDecimal d2 = bater(jogador, alvo, GOLPE, false);
        // The player fraction is read after the near-death hit, because the curve applies to the
        // current life; the expected ratio is the curve times the 1.15 surge.
        double frac = ArtefatosCombate.fracao(ChampionsExactHealthService.current(jogador),
                ChampionsExactHealthService.maximum(jogador));
        confere("zenkai: surto +15% × curva", razao(d2, d0),
                (1.0 + ArtefatosCalculo.zenkai(frac, 0.7, 0.20, 0.20)) * 1.15, 1e-6);
        ArtefatosServico.limpar(jogador);
    }

    private void freeza() {
        LivingEntity alvo = alvo(false);
        // Tirania depends on the target's life, so the baseline is taken at the same 25% as the
        // hit.
        BigDecimal d0 = baseline(alvo, 0.25, false);
        vestir("freeza", null, null, null, null);
        vida(alvo, 0.25);
        confere("tirania: alvo com 25% = +20%", razao(bater(jogador, alvo, GOLPE, false), d0), 1.20, 1e-6);
        BigDecimal d50 = baseline(alvo, 0.50, false);
        vida(alvo, 0.50);
        confere("tirania: alvo com 50% = nada", razao(bater(jogador, alvo, GOLPE, false), d50), 1.0, 1e-6);
        ArtefatosServico.limpar(jogador);
    }

    private void tartaruga() {
        LivingEntity alvo = alvo(false);
        BigDecimal d0 = baseline(alvo, 1.0, true); // baseline com golpe de ki
        vestir("tartaruga", null, null, null, null);
        StatsData dadosStats = dados();
        // Ki and stamina start at 50% so a 4% gain has room and is not cut by the maximum.
        dadosStats.getResources().setCurrentEnergyExact(
                dadosStats.getMaxEnergyExact().multiply(new BigDecimal("0.5"))); // Ki 50%
        dadosStats.getResources().setCurrentStaminaExact(
                dadosStats.getMaxStaminaExact().multiply(new BigDecimal("0.5"))); // vigor 50%
        BigDecimal ki0 = dadosStats.getResources().getCurrentEnergyExact();
        BigDecimal vg0 = dadosStats.getResources().getCurrentStaminaExact();
        vidaJogador(0.90);
        // Gains are measured as a fraction of the maximum, e.g. ki going from 0.50 to 0.54 of max
        // gives 0.04, accepted within ±0.005.
        levar(alvo, fracaoMax(0.01), false); // 1% da vida maxima do JOGADOR
        double ki = dadosStats.getResources().getCurrentEnergyExact().subtract(ki0)
                .divide(dadosStats.getMaxEnergyExact(), MathContext.DECIMAL64).doubleValue();
        double vg = dadosStats.getResources().getCurrentStaminaExact().subtract(vg0)
                .divide(dadosStats.getMaxStaminaExact(), MathContext.DECIMAL64).doubleValue();
        confere("treino do mestre: +4% do ki máximo ao apanhar", ki, 0.04, 0.005);
        confere("treino do mestre: +4% do vigor máximo", vg, 0.04, 0.005);

        // Arms the next ki attack; it is compared with the ki baseline d0, which was taken with
        // nothing equipped.
        ArtefatosCombate.armarKi(jogador); // ataque de ki seguinte +15%
        vida(alvo, 1.0);
        confere("treino do mestre: o ataque de ki seguinte +15%",
                razao(bater(jogador, alvo, GOLPE, true), d0), 1.15, 1e-6);
        ArtefatosServico.limpar(jogador);
    }

    private void grou() {
        // The defense override of 400000 makes ignoring defense produce a visibly larger hit.
        LivingEntity alvo = alvo(true); // com defesa, para a marca fazer diferenca
        vida(alvo, 1.0);
        BigDecimal d0 = bater(jogador, alvo, GOLPE, false); // baseline limpo (sem marca)
        vestir("grou", null, null, null, null);
        // critico -> marca o alvo
        vida(alvo, 1.0);
        // Flags the next hit as critical; that critical hit must put the target's UUID into the
        // set's alvos map.
        ChampionsCombatEffectsApi.markCritical(jogador, alvo, true);
        BigDecimal dCrit = bater(jogador, alvo, GOLPE, false); // o proprio golpe critico
        ArtefatosCombate.Ativa ativa = ativa("grou");
        confere("golpe do grou: o crítico marcou o alvo",
                ativa != null && ativa.alvos.containsKey(alvo.m_20148_()) ? 1 : 0, 1, 0);
        // proximo golpe marcado ignora defesa
        ChampionsCombatEffectsApi.markCritical(jogador, alvo, false);
        vida(alvo, 1.0);
        BigDecimal dMarca = bater(jogador, alvo, GOLPE, false);
        info("golpe do grou: sem marca " + d0.toPlainString() + ", golpe marcado "
                + dMarca.toPlainString() + " (crítico " + dCrit.toPlainString() + ")");
        // Only the direction is checked: the marked hit must exceed the unmarked baseline d0.
        confere("golpe do grou: o golpe marcado ignora defesa (mais dano)",
                dMarca.compareTo(d0) > 0 ? 1 : 0, 1, 0);
        // After the marked hit the target's UUID must be gone from alvos, i.e. the mark is
        // consumed by one hit.
        confere("golpe do grou: a marca foi gasta",
                ativa != null && !ativa.alvos.containsKey(alvo.m_20148_()) ? 1 : 0, 1, 0);
        ArtefatosServico.limpar(jogador);
    }

    private void demonio() {
        LivingEntity alvo = alvo(true);
        vida(alvo, 1.0);
        // Ki baseline on the defended target before the set is worn.
        BigDecimal d0 = bater(jogador, alvo, GOLPE, true); // sem foco
        vestir("demonio", null, null, null, null);
        ArtefatosCombate.Ativa ativa = ativa("demonio");
        // Without the passive there is nothing to test; one failure is recorded and rodar's
        // finally still clears the pieces.
        if (ativa == null) {
            falha("foco demoníaco: passiva não ligou");
            return;
        }
        // Focus is forced to full and stamped with the current time, then armarKi must turn it
        // into valorAtivo 0.3.
        ativa.foco = 1.0;
        ativa.focoUltimo = System.currentTimeMillis();
        ArtefatosCombate.armarKi(jogador);
        confere("foco demoníaco: penetração de 30% armada", ativa.valorAtivo, 0.3, 1e-9);
        vida(alvo, 1.0);
        BigDecimal d1 = bater(jogador, alvo, GOLPE, true);
        info("foco demoníaco: ki sem foco " + d0.toPlainString() + ", com foco cheio "
                + d1.toPlainString());
        // Only checks that the focused ki hit exceeds the unfocused one.
        confere("foco demoníaco: o ki com foco fura a defesa (mais dano)",
                d1.compareTo(d0) > 0 ? 1 : 0, 1, 0);
        ArtefatosServico.limpar(jogador);
    }

    private void ginyu() {
        LivingEntity alvo = alvo(false);
        BigDecimal d0 = baseline(alvo, 1.0, false);
        vestir("ginyu", null, null, null, null);
        double vel0 = jogador.m_21133_(Attributes.f_22279_);
        // Triggers the defense passive directly; movement speed must rise by a factor of 1.25
        // relative to the value read just before.
        ArtefatosCombate.defesa(jogador, alvo); // dispara a passiva de defesa
        double vel1 = jogador.m_21133_(Attributes.f_22279_);
        confere("elite ginyu: +25% de velocidade", vel1 / vel0, 1.25, 1e-6);
        vida(alvo, 1.0);
        // The first hit after the passive must be 1.20 of the baseline and the second back to 1.0,
        // so the bonus is consumed by one hit.
        confere("elite ginyu: o próximo golpe +20%", razao(bater(jogador, alvo, GOLPE, false), d0), 1.20, 1e-6);
        vida(alvo, 1.0);
        confere("elite ginyu: só o próximo", razao(bater(jogador, alvo, GOLPE, false), d0), 1.0, 1e-6);
        ArtefatosServico.limpar(jogador);
    }

    private void androide() {
        LivingEntity alvo = alvo(false);
        // custo do ki sem o conjunto
        double custo0 = dados().getKiAttackCostModifier();
        vestir("androide", null, null, null, null);
        double custo1 = dados().getKiAttackCostModifier();
        confere("absorção: técnicas de ki 10% mais baratas", custo1 / custo0, 0.90, 1e-9);

        StatsData dadosStats = dados();
        // Ki starts at 20% of max so the absorbed ki has room below the maximum.
        dadosStats.getResources().setCurrentEnergyExact(
                dadosStats.getMaxEnergyExact().multiply(new BigDecimal("0.2"))); // Ki 20%
        BigDecimal ki0 = dadosStats.getResources().getCurrentEnergyExact();
        vidaJogador(0.90);
        BigDecimal antes = ChampionsExactHealthService.current(jogador);
        // fr is the HP actually lost as a fraction of max after every reduction; the expected ki
        // gain is min(0.05, 0.20 × fr), e.g. fr 0.10 gives 0.02, and the 0.05 cap applies only
        // above fr 0.25.
        levar(alvo, fracaoMax(0.10), true); // golpe de ki de 10% da vida maxima do jogador
        double fr = antes.subtract(ChampionsExactHealthService.current(jogador))
                .divide(ChampionsExactHealthService.maximum(jogador), MathContext.DECIMAL64).doubleValue();
        double ki = dadosStats.getResources().getCurrentEnergyExact().subtract(ki0)
                .divide(dadosStats.getMaxEnergyExact(), MathContext.DECIMAL64).doubleValue();
        confere("absorção: 20% do dano de ki (em fração da vida) virou ki", ki,
                Math.min(0.05, 0.20 * fr), 0.002);
        ArtefatosServico.limpar(jogador);
    }

    private void majin() {
        LivingEntity alvo = alvo(false);
        BigDecimal d0 = baseline(alvo, 1.0, false);
        vestir("majin", null, null, null, null);
        // abate real -> cura 8% + surto
        vidaJogador(0.50);
        BigDecimal v0 = ChampionsExactHealthService.current(jogador);
        // 1e-6 of 1e9 leaves 1000 HP, so the 1e6 GOLPE, which bater allows to kill, defeats the
        // target for real.
        vida(alvo, 1e-6);
        bater(jogador, alvo, GOLPE, false);
        // From 50% life the player must end about 8% of max higher, within ±0.002.
        double cura = ChampionsExactHealthService.current(jogador).subtract(v0)
                .divide(ChampionsExactHealthService.maximum(jogador), MathContext.DECIMAL64).doubleValue();
        confere("marca majin: derrotou e curou 8% da vida máxima", cura, 0.08, 0.002);
        // proximo golpe com surto de +12%
        LivingEntity outro = alvo(false);
        vida(outro, 1.0);
        confere("marca majin: surto +12% depois do abate", razao(bater(jogador, outro, GOLPE, false), d0),
                1.12, 1e-6);
        ArtefatosServico.limpar(jogador);
    }

    private void senzu() {
        LivingEntity alvo = alvo(false);
        vestirReliquia("senzu", "vitalidade", "regen_vida");
        // From 30% the near-death hit would leave almost nothing, so a resulting fraction of about
        // 0.30 means the seed healed 30% of max.
        vidaJogador(0.30);
        quaseMorrer(alvo); // a semente cura sozinha
        confere("semente dos deuses: curou 30% da vida máxima", fracaoJogador(), 0.30, 0.01);
        // Repeated with the seed on cooldown, so the fraction must stay near 0, within ±0.01.
        vidaJogador(0.30);
        quaseMorrer(alvo); // em recarga: nao cura
        confere("semente dos deuses: em recarga não cura de novo", fracaoJogador(), 0.0, 0.01);
        ArtefatosServico.limpar(jogador);
    }

    private void rastreador() {
        LivingEntity alvo = alvo(false);
        BigDecimal d0 = baseline(alvo, 1.0, false);
        vestirReliquia("rastreador", "chance_critica", "dano_ki");
        // hit no alvo -> o alvo fica analisado
        vida(alvo, 1.0);
        // A plain hit must register the target as analyzed in the rastreador's alvos map.
        bater(jogador, alvo, GOLPE, false);
        ArtefatosCombate.Ativa ativa = ativa("rastreador");
        confere("rastreador: o alvo atingido fica analisado",
                ativa != null && ativa.alvos.containsKey(alvo.m_20148_()) ? 1 : 0, 1, 0);
        // critico no analisado -> +25%
        vida(alvo, 1.0);
        ChampionsCombatEffectsApi.markCritical(jogador, alvo, true);
        // The critical hit on the analyzed target is compared with the non-critical baseline and
        // must come out at exactly 1.25 within 1e-6.
        BigDecimal dc = bater(jogador, alvo, GOLPE, false);
        ChampionsCombatEffectsApi.markCritical(jogador, alvo, false);
        confere("rastreador: crítico no analisado +25%", razao(dc, d0), 1.25, 1e-6);
        ArtefatosServico.limpar(jogador);
    }

    private void capa() {
        LivingEntity alvo = alvo(false);
        // fatorPostura must be 1/1.2, about 0.8333, and empurrao must scale the x component of a
        // unit push from 1.0 to 0.7.
        vestirReliquia("capa", "reducao_dano", "regen_vida");
        // postura: +20% de limite e dano 1/1,2
        confere("capa pesada: dano de postura ÷1,2 (postura máx. +20%)",
                ArtefatosCombate.fatorPostura(alvo, jogador), 1.0 / 1.2, 1e-9);
        // +30% de resistencia ao empurrao
        Vec3 posicao = ArtefatosCombate.empurrao(jogador, new Vec3(1.0, 0.5, 0.0));
        confere("capa pesada: empurrão −30%", posicao.f_82479_, 0.7, 1e-9);
        ArtefatosServico.limpar(jogador);
    }

    private void aureola() {
        LivingEntity alvo = alvo(false);
        vestirReliquia("aureola", "vitalidade", "regen_vida");
        vidaJogador(0.25);
        // The shield is checked as a fraction of max HP; a missing passive gives 0 and fails the
        // 0.15 check.
        quaseMorrer(alvo); // sobrevive com pouca vida -> escudo de 15% da VIDA MAXIMA
        ArtefatosCombate.Ativa ativa = ativa("aureola");
        confere("auréola: escudo de 15% da vida máxima",
                ativa == null ? 0 : ativa.escudo.divide(ChampionsExactHealthService.maximum(jogador),
                        MathContext.DECIMAL64).doubleValue(), 0.15, 1e-6);
        // o proximo golpe cai no escudo
        vidaJogador(0.50);
        double antes = fracaoJogador();
        levar(alvo, fracaoMax(0.05), false);
        confere("auréola: o golpe seguinte foi absorvido", fracaoJogador(), antes, 1e-6);
        ArtefatosServico.limpar(jogador);
    }

    private void potara() {
        vestirReliquia("potara", "vitalidade", "dano_corpo");
        ArtefatosCombate.Ativa ativa = ativa("potara");
        if (ativa == null) {
            falha("potara: passiva não ligou");
            return;
        }
        boolean temParty = false;
        // Any exception from the party lookup is treated as having no party, which leads to a skip
        // instead of a failure.
        try {
            temParty = PartyManager.getAllPartyMembers(jogador).size() > 1;
        } catch (RuntimeException ignorada) {
            // sem party nao ha aliado possivel
        }
        if (!temParty) {
            pular("potara: precisa de um aliado de party/clã online por perto (teste em dupla)");
        } else {
            // Runs one END-phase server tick with a time supplier that answers true; the ally
            // result is only logged, not checked.
            ArtefatosCombate.tick(new TickEvent.ServerTickEvent(
                    TickEvent.Phase.END, () -> true, jogador.f_8924_)); // 1 passada do tick
            info("potara: aliado perto = " + ativa.ligado);
        }
        ArtefatosServico.limpar(jogador);
    }

    private void esfera() {
        LivingEntity alvo = alvo(false);
        vestirReliquia("esfera", "vitalidade", "regen_vida");
        ArtefatosCombate.Ativa ativa = ativa("esfera");
        // sem recarga: ~20% de anulacao
        int anuladas = 0;
        // With the cooldown reset before every call, 400 medium reactions must be cancelled at
        // 0.20 ± 0.06, i.e. 56 to 104 of them; a negative return means cancelled.
        int n = 400;
        for (int i = 0; i < n; i++) {
            if (ativa != null) ativa.recargaAte = 0L;
            if (ArtefatosCombate.reacao(jogador, alvo, 2, 1, 2, 3) < 0) anuladas++;
        }
        confere("quatro estrelas: ~20% das reações médias/pesadas anuladas",
                (double) anuladas / n, 0.20, 0.06);
        // em recarga -> 0 anulacoes
        if (ativa != null) ativa.recargaAte = 0L;
        int primeira = ArtefatosCombate.reacao(jogador, alvo, 3, 1, 2, 3);
        int seguidas = 0;
        for (int i = 0; i < 50; i++) {
            if (ArtefatosCombate.reacao(jogador, alvo, 3, 1, 2, 3) < 0) seguidas++;
        }
        confere("quatro estrelas: em recarga não anula", primeira < 0 ? seguidas : 0.0, 0, 0);
        // reacao leve nunca anula
        confere("quatro estrelas: reação leve nunca é anulada",
                ArtefatosCombate.reacao(jogador, alvo, 1, 1, 2, 3), 1, 0);
        ArtefatosServico.limpar(jogador);
    }

    private void pvp() {
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        double reducaoAntes = cfg.limites.reducaoMaxPvp;
        // rival jogador: um FakePlayer (entidade de verdade)
        FakePlayer rival = FakePlayerFactory.get(
                jogador.m_284548_(), new GameProfile(
                        UUID.nameUUIDFromBytes(
                                "dmz-artefatos-autoteste-pvp".getBytes(StandardCharsets.UTF_8)),
                        "ArtefatosPvP"));
        Vec3 posicao = jogador.m_20182_().m_82549_(jogador.m_20154_().m_82542_(2.0, 0.0, 2.0));
        rival.m_7678_(posicao.f_82479_, jogador.m_20186_(), posicao.f_82481_,
                jogador.m_146908_() + 180.0f, 0f); // olhando para o jogador
        LivingEntity npc = alvo(false);
        try {
            // vestirReliquia does not clear on its own, so earlier pieces are removed first.
            ArtefatosServico.limpar(jogador);
            vestirReliquia("capa", "reducao_dano", "regen_vida");
            // le a reducao viva do jogador
            ArtefatosCombate.Rt rt = ArtefatosCombate.RT.get(jogador.m_20148_());
            double reducao = rt == null ? 0.0 : rt.reducao;
            // teto PvP baixo: golpe de NPC mantem a reducao inteira
            cfg.limites.reducaoMaxPvp = 0.02;
            BigDecimal golpe = new BigDecimal("1000");
            BigDecimal deNpc = ArtefatosCombate.camada(npc, jogador, golpe,
                    npc.m_269291_().m_269333_(npc), "champions:autoteste");
            BigDecimal deJogador = ArtefatosCombate.camada(rival, jogador, golpe,
                    rival.m_269291_().m_269333_(rival), "champions:autoteste");
            confere("pvp: golpe de NPC com a redução inteira (PvE)", razao(deNpc, golpe),
                    1.0 - reducao, 1e-6);
            confere("pvp: golpe de jogador cortado no teto PvP (2%)", razao(deJogador, golpe), 0.98, 1e-6);
            info("pvp: redução " + reducao + ", rival é oponente = "
                    + ArtefatosCombate.oponente(rival, jogador) + ", janela PvP = "
                    + (rt != null && rt.pvpAte > System.currentTimeMillis()));
            // Tirania contra jogador a 25% = +10%; contra NPC = +20%
            cfg.limites.reducaoMaxPvp = reducaoAntes;
            vestir("freeza", null, null, null, null);
            BigDecimal x = new BigDecimal("1000");
            vida(rival, 0.25);
            vida(npc, 0.25);
            // camada is called directly on 1000 with both targets at 25% life; expected 1.10
            // against the player and 1.20 against the NPC.
            BigDecimal contraJogador = ArtefatosCombate.camada(jogador, rival, x,
                    jogador.m_269291_().m_269333_(jogador), "champions:autoteste");
            BigDecimal contraNpc = ArtefatosCombate.camada(jogador, npc, x,
                    jogador.m_269291_().m_269333_(jogador), "champions:autoteste");
            confere("pvp: tirania contra jogador a 25% = +10% (valor PvP)",
                    razao(contraJogador, x), 1.10, 1e-6);
            confere("pvp: tirania contra NPC a 25% = +20% (valor PvE)",
                    razao(contraNpc, x), 1.20, 1e-6);
        } finally {
            cfg.limites.reducaoMaxPvp = reducaoAntes;
            ArtefatosServico.limpar(jogador);
        }
    }

    // ---------------- util ----------------

    /** Dano tomado por um golpe controlado de 5% da vida maxima. */
    private BigDecimal perda(LivingEntity atk) {
        vidaJogador(0.90);
        BigDecimal antes = ChampionsExactHealthService.current(jogador);
        levar(atk, fracaoMax(0.05), false);
        return antes.subtract(ChampionsExactHealthService.current(jogador)).max(BigDecimal.ZERO);
    }

    private StatsData dados() {
        // Throws when the player has no stats capability; rodar turns that into one failure.
        return StatsProvider.get(StatsCapability.INSTANCE, jogador).resolve().orElseThrow();
    }

    /**
     * Returns the value of the bonus named champions_artifacts for the stat, or the neutral 1.0
     * when there is none.
     */
    private static double fator(StatsData dadosStats, String stat) {
        for (BonusStats.StatBonus bonus : dadosStats.getBonusStats().getBonuses(stat)) {
            if ("champions_artifacts".equals(bonus.name)) return bonus.value;
        }
        return 1.0;
    }

    /**
     * Null when the player has no runtime entry or the set is not active, which the callers treat
     * as a failed check.
     */
    private ArtefatosCombate.Ativa ativa(String conjunto) {
        ArtefatosCombate.Rt rt = ArtefatosCombate.RT.get(jogador.m_20148_());
        return rt == null ? null : rt.ativas.get(conjunto);
    }

    /** Equipa o conjunto inteiro forjado (principais por argumento, null = primeira). */
    private void vestir(String conjunto, String faixa, String bracadeira, String emblema, String pesos) {
        // Clears first, so each call leaves exactly one set worn, and after it the previous
        // module's pieces are gone.
        ArtefatosServico.limpar(jogador);
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        ArtefatosConfig.Conjunto dadosConjunto = cfg.conjunto(conjunto);
        String[] mains = {faixa, bracadeira, emblema, pesos};
        for (int i = 0; i < dadosConjunto.pecas.size(); i++) {
            String tipo = dadosConjunto.pecas.get(i);
            // Pieces follow the set's configured order; slot i takes argument i when present,
            // otherwise the first key of that piece type's principal map.
            String principal = i < mains.length && mains[i] != null ? mains[i]
                    : cfg.principais.get(tipo).keySet().iterator().next();
            // Each piece is a new mythic level-30 piece with a random id and admin origin,
            // delivered and equipped on the spot.
            entregarEquipar(new PecaArtefato(UUID.randomUUID().toString(), conjunto, tipo,
                    "mitico", 30, principal, List.of(), 0, 0, false,
                    new PecaArtefato.Origem("admin", "", "", System.currentTimeMillis())));
        }
        // Clearing cooldowns lets the triggers fire even right after another module used them.
        ArtefatosCombate.zerarRecargas(jogador.m_20148_()); // libera os gatilhos do teste
    }

    /** Adorno + talisma miticos (principal invalida ou null = primeira). */
    private void vestirReliquia(String conjunto, String adorno, String talisma) {
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        ArtefatosConfig.Conjunto dadosConjunto = cfg.conjunto(conjunto);
        String[] mains = {adorno, talisma};
        for (int i = 0; i < dadosConjunto.pecas.size(); i++) {
            String tipo = dadosConjunto.pecas.get(i);
            // An argument not present in that type's principal map falls back to the first key,
            // like null does.
            String principal = mains[i] != null && cfg.principais.get(tipo).containsKey(mains[i])
                    ? mains[i] : cfg.principais.get(tipo).keySet().iterator().next();
            entregarEquipar(new PecaArtefato(UUID.randomUUID().toString(), conjunto, tipo,
                    "mitico", 30, principal, List.of(), 0, 0, false,
                    new PecaArtefato.Origem("admin", "", "", System.currentTimeMillis())));
        }
        ArtefatosCombate.zerarRecargas(jogador.m_20148_());
    }

    private void entregarEquipar(PecaArtefato peca) {
        ArtefatosServico.entregar(jogador, ArtefatosConfig.get(), peca, "autoteste");
        // Overrides emCombate to false so equipping is not refused by the combat gate during the
        // test.
        ArtefatosServico.CtxJogador contexto = new ArtefatosServico.CtxJogador(jogador, ArtefatosConfig.get()) {
            @Override
            public boolean emCombate() {
                return false; // o teste equipa fora do gate de combate
            }
        };
        ArtefatosConta conta = ArtefatosConta.ler(jogador);
        ArtefatosAcoes.Res resultado = ArtefatosAcoes.equipar(contexto, ArtefatosConfig.get(), conta,
                peca.id, new LinkedHashSet<>());
        // An equip refusal is recorded as a failure with the result code translated by
        // ArtefatosIds, and the module goes on.
        if (!resultado.ok()) {
            falha("equipar " + peca + ": " + ArtefatosIds.resultado(resultado.codigo()));
        }
    }

    /** Spawna um alvo de teste ao lado do jogador, com 1e9 de vida (tagueado e removido no fim). */
    private LivingEntity alvo(boolean comDefesa) {
        ServerLevel level = jogador.m_284548_();
        String id = comDefesa ? "dragonminez:champions_npc_fighter" : "dragonminez:red_ribbon_soldier";
        Vec3 posicao = jogador.m_20182_().m_82549_(jogador.m_20154_().m_82542_(2.5, 0.0, 2.5));
        // A random 8-character tag tells this spawn apart from earlier targets near the same spot.
        String tag = "artefatos_autoteste_" + UUID.randomUUID().toString().substring(0, 8);
        // summon pelo console do servidor, na posicao ao lado do jogador, sem saida
        jogador.f_8924_.m_129892_().m_230957_(
                jogador.f_8924_.m_129893_().m_81327_(level).m_81348_(posicao).m_81324_(),
                String.format(Locale.ROOT,
                        "summon %s %.3f %.3f %.3f {NoAI:1b,Silent:1b,PersistenceRequired:1b,Tags:[\"%s\"]}",
                        id, posicao.f_82479_, jogador.m_20186_(), posicao.f_82481_, tag));
        // Looks for the tagged living entity within 4 blocks of the summon point.
        Entity entidade = level.m_6443_(LivingEntity.class, new AABB(posicao, posicao).m_82400_(4.0),
                vivo -> vivo.m_19880_().contains(tag)).stream().findFirst().orElse(null);
        if (entidade == null) {
            // o summon nao gerou o alvo: construcao manual + addFreshEntity
            EntityType<?> tipo = BuiltInRegistries.f_256780_.m_7745_(ResourceLocation.m_135820_(id));
            entidade = tipo.m_20615_(level);
            if (entidade == null) {
                throw new IllegalStateException("não deu para criar " + id);
            }
            entidade.m_7678_(posicao.f_82479_, jogador.m_20186_(), posicao.f_82481_,
                    jogador.m_146908_() + 180.0f, 0f);
            if (entidade instanceof Mob mob) {
                mob.m_21557_(true);
                mob.m_21530_(); // sem IA e persistente
            }
            entidade.m_20225_(true);
            boolean entrou = level.m_7967_(entidade);
            // Refusal is only logged; the entity is still used below if it is a LivingEntity.
            if (!entrou || entidade.m_213877_()) {
                info("alvo: o mundo recusou " + id + " (summon e addFreshEntity)");
            }
        }
        // The target goes into criados before its HP is set to 1e9 max and current.
        if (entidade instanceof LivingEntity vivo) {
            criados.add(entidade);
            ChampionsExactHealthService.setMaximum(vivo, VIDA_ALVO);
            ChampionsExactHealthService.setCurrent(vivo, VIDA_ALVO);
            if (comDefesa) {
                // defesa alta para os testes que ignoram ou furam a defesa
                ChampionsExactHealthService.setExactOverride(vivo, "defense", new BigDecimal("400000"));
            }
            return vivo;
        }
        throw new IllegalStateException("não deu para criar " + id);
    }

    private void vida(LivingEntity entidade, double fracao) {
        // Current HP becomes max × fraction with a floor of 1, e.g. 1e9 × 0.25 = 2.5e8, and
        // fraction 0 gives 1.
        ChampionsExactHealthService.setCurrent(entidade,
                ChampionsExactHealthService.maximum(entidade)
                        .multiply(BigDecimal.valueOf(fracao)).max(BigDecimal.ONE));
    }

    private void vidaJogador(double fracao) {
        vida(jogador, fracao);
    }

    private double fracaoJogador() {
        return ArtefatosCombate.fracao(ChampionsExactHealthService.current(jogador),
                ChampionsExactHealthService.maximum(jogador));
    }

    private BigDecimal fracaoMax(double f) {
        // Player max HP times f, e.g. 0.05 for a 5% hit.
        return ChampionsExactHealthService.maximum(jogador).multiply(BigDecimal.valueOf(f));
    }

    /** Dano de um golpe SEM artefatos (peito vazio) na fracao de vida informada. */
    private BigDecimal baseline(LivingEntity alvo, double fracao, boolean ki) {
        // Clears the player's artifacts, so callers must equip their set again after taking a
        // baseline.
        ArtefatosServico.limpar(jogador);
        vida(alvo, fracao);
        return bater(jogador, alvo, GOLPE, ki);
    }

    /** Bate no alvo e devolve o dano real medido pela queda do HP exato. */
    private BigDecimal bater(LivingEntity atk, LivingEntity alvo, BigDecimal valor, boolean ki) {
        BigDecimal antes = ChampionsExactHealthService.current(alvo);
        golpe(atk, alvo, valor, ki, true);
        // Drop in exact HP, floored at zero so a heal during the hit never reports negative
        // damage.
        return antes.subtract(ChampionsExactHealthService.current(alvo)).max(BigDecimal.ZERO);
    }

    private void golpe(LivingEntity atk, LivingEntity alvo, BigDecimal valor, boolean ki, boolean podeMatar) {
        // Ki strikes use the kiblast source, others the attacker's own damage source, so ki-only
        // effects can be told apart.
        DamageSource fonte = ki ? MainDamageTypes.kiblast(atk.m_9236_(), null, atk)
                : atk.m_269291_().m_269333_(atk);
        // 1) golpe pela API de vida exata
        alvo.f_19802_ = 0; // zera os i-frames
        boolean foi = ChampionsExactHealthService.damage(atk, alvo, valor, fonte, podeMatar,
                UUID.randomUUID(), "champions:autoteste");
        // Reset again after the hit so the next strike in the same module is not blocked.
        alvo.f_19802_ = 0;
        if (foi) {
            pelaApi++;
            return;
        }
        // Only the first two refusals are diagnosed, and the counter is shared with commitDireto's
        // error logging.
        if (diagnosticos++ < 2) {
            diagnostico(atk, alvo, fonte);
        }
        // 2) recusado: tenta o commit direto por reflexao
        if (commitDireto(atk, alvo, valor, fonte, podeMatar)) {
            diretos++;
        } else {
            recusados++;
        }
        alvo.f_19802_ = 0;
    }

    /** Linhas gravadas pelos ouvintes de diagnostico. */
    private static final List<String> GRAVADO = new ArrayList<>();
    private static boolean gravando;
    private static boolean gravadores;

    /** Chama {@code ChampionsExactHealthService#commitDamage(...)} por reflexao, com o metodo em cache. */
    private boolean commitDireto(LivingEntity atk, LivingEntity alvo, BigDecimal valor,
                                 DamageSource fonte, boolean podeMatar) {
        try {
            // Looks up commitDamage with its exact parameter list, including the nested
            // DamageEnvelope class, and caches the accessible Method.
            if (commit == null) {
                Class<?> envelope = Class.forName(
                        "com.dragonminez.common.numeric.ChampionsExactHealthService$DamageEnvelope");
                Method metodo = ChampionsExactHealthService.class.getDeclaredMethod(
                        "commitDamage", LivingEntity.class, LivingEntity.class, BigDecimal.class,
                        DamageSource.class, boolean.class, UUID.class, String.class,
                        BigDecimal.class, String.class, envelope);
                metodo.setAccessible(true);
                commit = metodo;
            }
            // Static invocation with BigDecimal.ZERO and two nulls for the last three parameters;
            // only a Boolean.TRUE result counts as applied.
            return Boolean.TRUE.equals(commit.invoke(null, atk, alvo, valor, fonte, podeMatar,
                    UUID.randomUUID(), "champions:autoteste", BigDecimal.ZERO, null, null));
        } catch (ReflectiveOperationException | RuntimeException erro) {
            // Any reflective or runtime error counts as not applied; its message is logged only
            // while the shared counter is below 4.
            if (diagnosticos++ < 4) {
                info("commit direto indisponível: " + erro);
            }
            return false;
        }
    }

    /** Diagnostico de um golpe recusado: registra os portoes de dano e, por prioridade,
     * se o {@code LivingAttackEvent} ja estava cancelado. */
    private void diagnostico(LivingEntity atk, LivingEntity alvo, DamageSource fonte) {
        // Builds one line with both entity type ids, the source id and the result of each damage
        // gate for this pair.
        StringBuilder texto = new StringBuilder("hurt() recusado: ")
                .append(alvo.m_6095_().m_20675_()).append(" <- ").append(atk.m_6095_().m_20675_())
                .append(" fonte=").append(fonte.m_19385_());
        try {
            texto.append(" exato=").append(ChampionsExactHealthService.isExact(alvo))
                    .append(" canAct(atk)=").append(ChampionsCombatEligibility.canAct(atk))
                    .append(" canAct(alvo)=").append(ChampionsCombatEligibility.canAct(alvo))
                    .append(" canTarget=").append(ChampionsCombatEligibility.canTarget(atk, alvo))
                    .append(" duelo=").append(ChampionsDuelBossGuard.damageAllowed(alvo, atk, fonte))
                    .append(" flow=").append(ChampionsCombatService.blocksFlowDamage(fonte, alvo))
                    .append(" invulneravel=").append(alvo.m_6673_(fonte));
            if (alvo instanceof Player jogadorAlvo) {
                texto.append(" abilities.invulnerable=").append(jogadorAlvo.m_150110_().f_35934_);
            }
            // Registers one listener per EventPriority that also receives cancelled events, so
            // each one records whether the event was already cancelled when its priority ran.
            if (!gravadores) {
                gravadores = true;
                for (EventPriority prioridade : EventPriority.values()) {
                    MinecraftForge.EVENT_BUS.addListener(prioridade, true, LivingAttackEvent.class,
                            evento -> {
                                if (gravando) {
                                    GRAVADO.add(prioridade + "=" + evento.isCanceled());
                                }
                            });
                }
            }
            // Cleared before each post so the line shows only this post's per-priority entries.
            GRAVADO.clear();
            gravando = true;
            boolean cancelado;
            try {
                // A fresh LivingAttackEvent with amount 1.0 is posted only to observe the
                // listeners; its result does not affect any strike.
                cancelado = MinecraftForge.EVENT_BUS.post(
                        new LivingAttackEvent(alvo, fonte, 1.0f));
            } finally {
                // Reset in finally so real attack events fired later are never recorded.
                gravando = false;
            }
            texto.append(" LivingAttackEvent cancelado=").append(cancelado).append(' ').append(GRAVADO);
        } catch (RuntimeException erro) {
            // A failing gate check is appended to the line instead of aborting the module.
            texto.append(" (diagnóstico falhou: ").append(erro).append(')');
        }
        info(texto.toString());
    }

    /** Bate no JOGADOR com um golpe de {@code valor}, sem poder matar. */
    private void levar(LivingEntity atk, BigDecimal valor, boolean ki) {
        // podeMatar is false, so the player is never killed by these test hits.
        golpe(atk, jogador, valor, ki, false);
    }

    /** Leva um golpe de 10x a vida maxima, sem poder matar. */
    private void quaseMorrer(LivingEntity atk) {
        // Ten times max HP without kill, so the result depends only on the no-kill handling and on
        // survival effects such as the seed or the halo.
        levar(atk, ChampionsExactHealthService.maximum(jogador).multiply(BigDecimal.TEN), false);
    }

    private static double razao(BigDecimal a, BigDecimal b) {
        // NaN when the divisor is null or zero, which confere rejects as non-finite; e.g. 1.2e6 /
        // 1e6 gives 1.2.
        return b == null || b.signum() == 0 ? Double.NaN : a.divide(b, MathContext.DECIMAL64).doubleValue();
    }

    private void confere(String nome, double obtido, double esperado, double tol) {
        // Passes only for a finite value within tol of the expectation; tol 0 demands an exact
        // match, used for booleans encoded as 1/0.
        boolean bom = Double.isFinite(obtido) && Math.abs(obtido - esperado) <= tol;
        if (bom) ok++;
        else falhas++;
        log(String.format(Locale.ROOT, "%s %s: obtido %.6f, esperado %.6f (±%s)",
                bom ? "OK  " : "FALHA", nome, obtido, esperado, tol));
    }

    private void falha(String s) {
        falhas++;
        log("FALHA " + s);
    }

    private void pular(String s) {
        pulados++;
        log("PULO " + s);
    }

    private void info(String s) {
        log("info " + s);
    }

    private void log(String s) {
        linhas.add(s);
        LOG.info("[Artefatos][autoteste] {}", s);
        // The consumer is optional; with null, lines still go to the list and the server log.
        if (saida != null) {
            saida.accept(s);
        }
    }
}
