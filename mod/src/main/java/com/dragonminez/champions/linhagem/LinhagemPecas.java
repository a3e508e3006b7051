package com.dragonminez.champions.linhagem;

import com.dragonminez.champions.api.combat.ChampionsCombatEffectsApi;
import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.combat.DanoAviso;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.combat.it.CombatITService;
import com.dragonminez.champions.fauna.FaunaEntity;
import com.dragonminez.champions.fauna.FaunaEspecie;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.forms.ChampionsRacialPassives;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBarrierEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.dragonminez.server.events.players.combat.KnockbackHelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * As ajudas concretas que as passivas chamam. Cada metodo ja faz as verificacoes por sua conta
 * (nulo, faixa de valor, vivo) e so produz efeito quando tudo certo. Aqui tambem ficam os tiques
 * de velocidade, queimadura, zonas, medo e divida, e o fluxo de guarda.
 */
public final class LinhagemPecas {

    /** O dano da passiva entra aqui para nao se disparar de novo (que poderia recursar). */
    static boolean danoProprio = false;
    /** Chave NBT com quantos projeteis MENORES o proprio golpe ainda atravessa. */
    static final String ATRAVESSA = "LinhagemAtravessa";

    private LinhagemPecas() {
    }

    public static double angulo(LivingEntity entidade, Vec3 ponto) {
        // Returns −1 for null input, 0 when the point has no horizontal offset, and otherwise
        // 0–180 degrees; a point straight behind gives 180.
        if (entidade == null || ponto == null) return -1.0;
        Vec3 frente = Vec3.m_82498_(0.0F, entidade.m_146908_());
        Vec3 dela = ponto.m_82546_(entidade.m_20182_());
        Vec3 plano = new Vec3(dela.f_82479_, 0.0, dela.f_82481_);
        if (plano.m_82556_() < 1.0e-6) return 0.0;
        // The dot product is clamped to −1..1 because rounding can push it just outside, and acos
        // would then give NaN.
        double cos = Math.max(-1.0, Math.min(1.0, frente.m_82541_().m_82526_(plano.m_82541_())));
        return Math.toDegrees(Math.acos(cos));
    }

    /** {@code true} quando o jogador esta com uma forma ativa ou uma forma empilhada. */
    public static boolean transformado(LivingEntity entidade) {
        if (!(entidade instanceof Player quem)) return false;
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, quem).orElse(null);
        if (dados == null) return false;
        String forma = dados.getCharacter().getActiveForm();
        String fusao = dados.getCharacter().getActiveStackForm();
        // Empty strings count as no form, the same as null.
        return (forma != null && !forma.isEmpty()) || (fusao != null && !fusao.isEmpty());
    }

    /**
     * A fracao da GUARDA que o dono tem livre: pela postura no caminho exato, pelo estamina fora
     * dele.
     */
    public static double guarda(ServerPlayer quem, StatsData dados) {
        if (quem == null) return 0.0;
        if (ChampionsExactHealthService.isExact(quem)) {
            BigDecimal maximo =
                    ChampionsPostureService.maximum(quem);
            return LinhagemEfeitos.fracao(
                    ChampionsPostureService.remaining(quem), maximo);
        }
        // Off the exact path this reads stamina through dados, which may be null here.
        return LinhagemEfeitos.fracaoVigor(dados);
    }

    /** Cor da aura do dono. Sem aura valida, branco. */
    public static int corDaAura(LivingEntity entidade) {
        if (!(entidade instanceof Player quem)) return 0xFFFFFF;
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, quem).orElse(null);
        String hex = dados == null ? null : dados.getCharacter().getAuraColor();
        if (hex == null || !hex.startsWith("#")) return 0xFFFFFF;
        try {
            // The mask keeps only the low 24 bits: "#7FFF8800" gives 0xFF8800. A value above the
            // int range, such as "#80FF8800", throws and falls back to white.
            return Integer.parseInt(hex.substring(1), 16) & 0xFFFFFF;
        } catch (NumberFormatException jaLa) {
            return 0xFFFFFF;
        }
    }

    /**
     * Classifica um bicho pelo arquétipo. Fauna mapeia pela sua {@link FaunaEspecie}: o arquétipo dá
     * {@code VELOZ}/{@code ATIRADOR}/{@code MISTICO}/{@code TANQUE}; o humanoide com vida 60 ou mais
     * vira {@code TANQUE}, abaixo disso {@code VELOZ}. O boss devolve {@code TANQUE}.
     */
    public static String arquetipo(LivingEntity entidade) {
        if (entidade instanceof FaunaEntity fauna) {
            FaunaEspecie especie = fauna.especie();
            return switch (especie.arquetipo) {
                case ALADO, HEXAPODE -> "VELOZ";
                case FLUTUANTE -> "MISTICO";
                case SERPENTE -> "ATIRADOR";
                case HUMANOIDE -> especie.vida >= 60 ? "TANQUE" : "VELOZ";
                default -> "TANQUE";
            };
        }
        if (entidade instanceof DBSagasEntity) {
            return "TANQUE";
        }
        // Any other entity, players included, gets an empty string, not null.
        return "";
    }

    /**
     * O TIPO do KI da técnica desbloqueada {@code idTecnica}, lido pelo {@link KiAttackData}.
     * Devolve nulo quando a técnica não é de KI, não tem tipo ou não está registrada.
     */
    public static String tipoKi(StatsData dados, String idTecnica) {
        if (dados == null || idTecnica == null) return null;
        TechniqueData info = dados.getTechniques().getUnlockedTechniques().get(idTecnica);
        if (info instanceof KiAttackData kiAtaque && kiAtaque.getKiType() != null) {
            return kiAtaque.getKiType().name();
        }
        return null;
    }

    /**
     * Os IDs (namespace:caminho) dos efeitos DANOSOS que o alvo carrega agora. Efeito neutro ou
     * benéfico não conta; sem registro, vale o id de descrição do efeito.
     */
    public static List<String> efeitosNegativos(LivingEntity alvo) {
        List<String> lista = new ArrayList<>();
        if (alvo == null) return lista;
        for (MobEffectInstance efeito : alvo.m_21220_()) {
            if (efeito.m_19544_().m_19483_()
                    != MobEffectCategory.HARMFUL) continue;
            ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(efeito.m_19544_());
            // Without a registry key, the effect's description id is used, so the list never holds
            // null.
            lista.add(id == null ? efeito.m_19544_().m_19481_() : id.toString());
        }
        return lista;
    }

    /** A chave do traço racial ativo, ou {@code null} se a raça não tem traço. */
    static String chaveTraco(StatsData dados) {
        if (dados == null) return null;
        String raca = dados.getCharacter().getRaceName();
        if ("sphinxian".equals(raca)) return ChampionsRacialPassives.activeKey("ChampionsRacialInstinct");
        if ("demon".equals(raca)) return ChampionsRacialPassives.activeKey("ChampionsRacialFervor");
        if ("grays".equals(raca)) return ChampionsRacialPassives.activeKey("ChampionsRacialResolve");
        return null;
    }

    /** {@code true} quando o traço da própria raça está rodando agora. */
    public static boolean tracoAtivo(StatsData dados) {
        String id = chaveTraco(dados);
        return id != null && dados.getCooldowns().hasCooldown(id);
    }

    /** Estende o traço ativo em {@code ticks}. Não reativa um que já acabou: o tempo só alonga. */
    public static void estenderTraco(StatsData dados, int ticks) {
        String id = chaveTraco(dados);
        // The extra ticks only go onto a cooldown that is still running; zero or negative ticks do
        // nothing.
        if (id == null || ticks <= 0 || !dados.getCooldowns().hasCooldown(id)) return;
        dados.getCooldowns().addCooldown(id, ticks);
    }

    // ── Domínio ──

    /**
     * Os adversários no raio até {@code r} ao redor do dono. A busca em volta vem filtrada pela
     * caixa e REVALIDADA pela distância, porque a caixa estoura a esfera nos cantos.
     */
    public static List<LivingEntity> inimigos(ServerPlayer dono, double r) {
        List<LivingEntity> lista = new ArrayList<>();
        if (dono == null) return lista;
        // Inimigo de verdade (não aliado nem o próprio).
        for (LivingEntity vivo : dono.m_9236_().m_6443_(LivingEntity.class,
                dono.m_20191_().m_82400_(r),
                e -> e != dono && e.m_6084_() && e.m_20270_(dono) <= r)) {
            // Whether a target is an ally or an enemy is decided only by LinhagemServico.oponente.
            if (LinhagemServico.oponente(dono, vivo)) lista.add(vivo);
        }
        return lista;
    }

    // ── Controle de combate ──

    /**
     * Tira UM efeito ruim por vez.
     *
     * <ol>
     *   <li>Primeiro um efeito danoso comum; atordoamento fica sempre, e o stagger fica quando o
     *       alvo está protegido.</li>
     *   <li>Depois uma redução de velocidade da Linhagem.</li>
     *   <li>Por fim, se nada ficou preso, um efeito de combate do jogador.</li>
     * </ol>
     *
     * @return {@code true} quando tirou algo
     */
    public static boolean limparEfeito(LivingEntity alvo) {
        if (alvo == null) return false;
        long agora = LinhagemRelogio.agora();
        LinhagemRuntime.Alvo ligacao = LinhagemRuntime.alvoSeExiste(alvo.m_20148_());
        boolean travessia = ligacao != null && ligacao.protegido(-1, agora);
        boolean preso = false;
        // The loop walks a copy because effects are removed while iterating.
        for (MobEffectInstance efeito : new ArrayList<>(alvo.m_21220_())) {
            if (efeito.m_19544_().m_19483_()
                    != MobEffectCategory.HARMFUL) continue;
            if (efeito.m_19544_() == MainEffects.STUN.get()
                    || (travessia && efeito.m_19544_() == MainEffects.STAGGER.get())) {
                preso = true;
                continue;
            }
            // Returns after the first removal, so one call never clears more than one effect.
            if (alvo.m_21195_(efeito.m_19544_())) return true;
        }
        // Lentidão que a Linhagem aplicou: arranca a velocidade também, não só o efeito, para o
        // alvo voltar a andar. OUTRA fonte não é mexida.
        if (tirarVelocidades(alvo, false)) return true;
        // The player combat effect is tried only when no stun or held stagger was found.
        return !preso && alvo instanceof ServerPlayer jogador
                && ChampionsCombatEffectsApi.cleanseOne(jogador.m_36316_().getName());
    }

    /**
     * Tira a LENTIDÃO de um alvo de uma vez: o efeito do Ki e a lentidão vanilla, mais todas as
     * reduções de velocidade que a Linhagem aplicou.
     */
    public static void limparLentidao(LivingEntity alvo) {
        if (alvo == null) return;
        alvo.m_21195_(MainEffects.KI_SLOW.get());
        alvo.m_21195_(MobEffects.f_19597_);
        tirarVelocidades(alvo, true);
    }

    // ── Velocidade e queimadura ──

    /** O id estável do modificador de velocidade de uma passiva, para sabê-lo de novo depois. */
    static UUID modificador(int id) {
        // A name-based UUID is the same for the same id across restarts, so a modifier left on an
        // entity can still be found and removed.
        return UUID.nameUUIDFromBytes(
                ("dragonminez:linhagem/velocidade/" + id).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Muda a velocidade do alvo por um tempo. Boss imune a efeito não entra. A mudança sai sozinha
     * no tique quando o tempo acaba.
     *
     * @param id      id da passiva (forma o id do modificador)
     * @param mult    fator multiplicativo, limitado a 0,1–3; 1 = sem mudança
     * @param duracao quanto dura, em ticks
     */
    public static void velocidade(LivingEntity alvo, int id, double mult, int duracao) {
        if (alvo == null || !alvo.m_6084_() || !Double.isFinite(mult) || duracao <= 0
                || alvo.m_9236_().m_5776_()) return;
        if (BossImunidade.bloqueia(
                alvo, BossImunidadeRegras.Tipo.EFEITO, null))
            return;
        // Só NOVA entrada é barrada no teto; a que já existe renova o tempo.
        String chave = alvo.m_20148_() + ":" + id;
        // The 1024 cap counts entries across every target together; a key already present always
        // passes, so renewing never hits the cap.
        if (!LinhagemRuntime.VELOCIDADES.containsKey(chave)
                && LinhagemRuntime.VELOCIDADES.size() >= 1024) return;
        AttributeInstance attr = alvo.m_21051_(Attributes.f_22279_);
        if (attr == null) return;
        // The factor is clamped to 0.1–3 and stored as fator minus 1 on a MULTIPLY_TOTAL modifier.
        // Example: mult 0.05 becomes 0.1, a modifier of −0.9; mult 1 gives a modifier of 0.
        double fator = Math.max(0.1, Math.min(3.0, mult));
        UUID modId = modificador(id);
        // Substitui o mesmo modificador (mesma passiva) pela versão mais nova; não acumula por golpe.
        attr.m_22120_(modId);
        attr.m_22118_(new AttributeModifier(modId, "linhagem", fator - 1.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
        LinhagemRuntime.VELOCIDADES.put(chave,
                new LinhagemRuntime.Velocidade(alvo, id, fator, LinhagemRelogio.agora() + duracao));
    }

    /** Tira o modificador entregue e devolve a velocidade do alvo. */
    private static void soltar(LinhagemRuntime.Velocidade vel) {
        AttributeInstance attr = vel.alvo().m_21051_(Attributes.f_22279_);
        // global here is the same passive id given to velocidade, so this rebuilds the UUID that
        // was applied.
        if (attr != null) attr.m_22120_(modificador(vel.global()));
    }

    /**
     * Passa um tique nas mudanças de velocidade: tira a de quem acabou o tempo, saiu do mundo ou
     * morreu.
     */
    static void vencerVelocidades() {
        if (LinhagemRuntime.VELOCIDADES.isEmpty()) return;
        Iterator<LinhagemRuntime.Velocidade> it = LinhagemRuntime.VELOCIDADES.values().iterator();
        while (it.hasNext()) {
            LinhagemRuntime.Velocidade vel = it.next();
            boolean acabou = vel.alvo().m_213877_() || !vel.alvo().m_6084_()
                    || vel.ate() <= LinhagemRelogio.agora();
            if (!acabou) continue;
            soltar(vel);
            // Removing through the values iterator also removes the entry from the map.
            it.remove();
        }
    }

    /** Tira todas as mudanças de velocidade do alvo com este UUID. */
    static void soltarVelocidades(UUID id) {
        Iterator<LinhagemRuntime.Velocidade> it = LinhagemRuntime.VELOCIDADES.values().iterator();
        while (it.hasNext()) {
            LinhagemRuntime.Velocidade vel = it.next();
            if (!vel.alvo().m_20148_().equals(id)) continue;
            soltar(vel);
            it.remove();
        }
    }

    /**
     * Tira do alvo as reduções de velocidade da Linhagem (fator abaixo de 1) que a proteção dele
     * não segura. Com {@code todas} falso para na primeira.
     *
     * @return {@code true} quando tirou alguma
     */
    static boolean tirarVelocidades(LivingEntity alvo, boolean todas) {
        if (LinhagemRuntime.VELOCIDADES.isEmpty()) return false;
        long agora = LinhagemRelogio.agora();
        // alvo must not be null here; both callers check that first.
        LinhagemRuntime.Alvo ligacao = LinhagemRuntime.alvoSeExiste(alvo.m_20148_());
        boolean tirou = false;
        Iterator<LinhagemRuntime.Velocidade> it = LinhagemRuntime.VELOCIDADES.values().iterator();
        while (it.hasNext()) {
            LinhagemRuntime.Velocidade vel = it.next();
            // The target is matched by identity, and only slows (factor below 1) are removed; a
            // speed-up is never touched here.
            if (vel.alvo() != alvo || vel.fator() >= 1.0) continue;
            // A slow that the target's protection covers for that passive id stays on.
            if (ligacao != null && ligacao.protegido(vel.global(), agora)) continue;
            soltar(vel);
            it.remove();
            tirou = true;
            if (!todas) return true;
        }
        return tirou;
    }

    /** A guarda atual ou máxima, no mecanismo em que cada uma vive. */
    public static BigDecimal guardaDe(LivingEntity quem, boolean maximo) {
        if (quem == null) return BigDecimal.ZERO;
        if (ChampionsExactHealthService.isExact(quem)
                && ChampionsPostureService.isSupported(quem)) {
            return maximo ? ChampionsPostureService.maximum(quem)
                    : ChampionsPostureService.remaining(quem);
        }
        if (quem instanceof Player jogador) {
            StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
            if (dados == null) return BigDecimal.ZERO;
            // A player with no stats data counts as zero guard; a non-player off the posture path
            // is always zero.
            return maximo ? dados.getMaxStaminaExact() : dados.getResources().getCurrentStaminaExact();
        }
        return BigDecimal.ZERO;
    }

    /** Quem está EM LUTA: marcado em luta, trocou golpe há pouco, tem parceiro de IT ou alvo vivo. */
    public static boolean emLuta(LivingEntity quem) {
        if (quem == null || !quem.m_6084_()) return false;
        // 240 ticks is 12 seconds at 20 ticks per second.
        long janela = 240;
        long agora = LinhagemRelogio.agora();
        LinhagemRuntime.Jogador estado = LinhagemRuntime.jogadorSeExiste(quem.m_20148_());
        if (estado != null && (estado.emLuta || agora - estado.ultimaTroca <= janela)) return true;
        if (quem instanceof ServerPlayer jogador) {
            try {
                // Any exception from the IT service is swallowed and the other checks decide
                // instead.
                if (!CombatITService.parceiros(jogador).isEmpty()) return true;
            } catch (RuntimeException ainda) {
                // Sem o sinal do IT, o tempo decide sozinho.
            }
        }
        // These two checks use the entity's own counter f_19797_, not LinhagemRelogio, over the
        // same 240-tick window.
        if (quem.m_21188_() != null && quem.f_19797_ - quem.m_21213_() <= janela) return true;
        if (quem.m_21214_() != null && quem.f_19797_ - quem.m_21215_() <= janela) return true;
        return quem instanceof Mob mob
                && mob.m_5448_() != null && mob.m_5448_().m_6084_();
    }

    /**
     * Cobra a dívida no tique: uma parcela vira perda de vida, sem nunca baixar de 1. Morto,
     * criativo ou espectador zera a dívida; invulnerável ou oculto empurra o prazo.
     */
    static void cobrarDivida(ServerPlayer daQueOpera,
            LinhagemRuntime.Jogador estado, long agora) {
        if (estado.divida.signum() <= 0) return;
        // Death, creative or spectator wipes the debt outright instead of postponing it.
        if (!daQueOpera.m_6084_() || daQueOpera.m_7500_() || daQueOpera.m_5833_()) {
            estado.divida = BigDecimal.ZERO;
            return;
        }
        if (estado.invulneravelAte > agora || LinhagemRuntime.OCULTOS.contains(daQueOpera.m_20148_())) {
            // The deadline moves by five ticks on each blocked call, so the number of parcels left
            // stays the same while the player cannot be charged.
            estado.dividaAte += 5L;
            return;
        }
        // The remaining time is split into five-tick parcels, rounded up, with at least one.
        // Example: a debt of 100 with 20 ticks left gives four parcels, so 25 is charged on this
        // call.
        long restam = Math.max(1L, estado.dividaAte - agora);
        BigDecimal porTique = estado.divida.divide(
                BigDecimal.valueOf(Math.max(1L, (restam + 4L) / 5L)), 34,
                RoundingMode.HALF_EVEN);
        BigDecimal vida = LinhagemEfeitos.vida(daQueOpera);
        // Health is never taken below 1: with 30 health and a 25 parcel, 25 is taken; with 10
        // health only 9 is taken.
        BigDecimal tira = porTique.min(vida.subtract(BigDecimal.ONE))
                .max(BigDecimal.ZERO);
        if (tira.signum() > 0) {
            if (ChampionsExactHealthService.isExact(daQueOpera)) {
                ChampionsExactHealthService.setCurrent(
                        daQueOpera, vida.subtract(tira));
            } else {
                daQueOpera.m_21153_(Math.max(1.0f, daQueOpera.m_21223_() - tira.floatValue()));
            }
        }
        // The debt shrinks by the whole parcel even when the floor of 1 let less health be taken.
        estado.divida = estado.divida.subtract(porTique).max(BigDecimal.ZERO);
        // Once the deadline falls within the next five ticks, any remainder is dropped, so this
        // call is the last charge.
        if (agora + 5L >= estado.dividaAte) {
            estado.divida = BigDecimal.ZERO;
        }
    }

    /**
     * Usa a cura para abater a dívida pendente.
     *
     * @return o que SOBROU da cura depois de pagar a dívida
     */
    static BigDecimal pagarDivida(LivingEntity quem, BigDecimal cura) {
        LinhagemRuntime.Jogador estado =
                quem == null || cura == null ? null : LinhagemRuntime.jogadorSeExiste(quem.m_20148_());
        // A null, zero or negative heal, or a player without a runtime entry, gets the heal back
        // unchanged.
        if (estado == null || estado.divida.signum() <= 0 || cura.signum() <= 0) return cura;
        // Example: a debt of 30 and a heal of 50 pays 30 and returns 20. A debt of 80 takes the
        // whole 50, returns 0 and leaves 30 owed.
        BigDecimal paga = estado.divida.min(cura);
        estado.divida = estado.divida.subtract(paga);
        return cura.subtract(paga);
    }

    // ── Interrupção e posição ──

    /**
     * Faz o alvo ficar sem conseguir ATACAR por pouco tempo: aplica a recuperação de controle do
     * combate e o bloqueio de ataque do stagger.
     */
    public static void semAtacar(ServerPlayer quem, int duracao) {
        if (quem == null || duracao <= 0) return;
        ChampionsCombatService.applyControlRecovery(quem, duracao);
        ChampionsStagger.semAtacar(quem, duracao);
    }

    /** Aplica o stagger ao alvo pela duração que o serviço permitir. */
    public static void stagger(LivingEntity alvo, int duracao) {
        if (alvo == null || duracao <= 0) return;
        // A duration of zero or less from the service means the stagger was refused, and nothing
        // is applied.
        int invulnerabilidade = LinhagemServico.lentidao(alvo, duracao, "stagger");
        if (invulnerabilidade <= 0) return;
        alvo.m_7292_(new MobEffectInstance(MainEffects.STAGGER.get(), invulnerabilidade, 0, false, false, true));
    }

    /** Prende o alvo no lugar (raiz). */
    public static void enraizar(LivingEntity alvo, int duracao) {
        if (alvo == null || duracao <= 0) return;
        // Same rule as stagger: a non-positive duration from the service means no stun.
        int invulnerabilidade = LinhagemServico.atordoamento(alvo, duracao, OrigemStun.RAIZ);
        if (invulnerabilidade <= 0) return;
        alvo.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), invulnerabilidade, 0, false, false, true));
    }

    /** Empurra o alvo para longe do autor. */
    public static void empurrar(LivingEntity autor, LivingEntity alvo, double forca) {
        if (autor == null || alvo == null || forca <= 0.0) return;
        Vec3 de = alvo.m_20182_().m_82546_(autor.m_20182_());
        Vec3 plano = new Vec3(de.f_82479_, 0.0, de.f_82481_);
        Vec3 longe = plano.m_82556_() < 1.0e-6 ? autor.m_20154_() : plano.m_82541_();
        // Vertical lift is a quarter of the force, capped at 0.375. Example: force 2 pushes 2
        // horizontally and 0.375 up. When both stand on the same spot, the author's facing is
        // used.
        KnockbackHelper.apply(alvo, new Vec3(longe.f_82479_ * forca, 0.25 * Math.min(1.5, forca),
                longe.f_82481_ * forca));
    }

    // ── Guarda ──

    /**
     * Desgasta a guarda do alvo. Pelo mecanismo EXATO é dano de POSTURA; fora dele, um jogador
     * perde estamina.
     */
    public static void danoGuarda(LivingEntity autor, LivingEntity alvo, double fracao) {
        if (alvo == null || fracao <= 0.0) return;
        if (ChampionsPostureService.isSupported(alvo)
                && ChampionsExactHealthService.isExact(alvo)) {
            // A fração é da postura TOTAL do alvo, limitada a 1.
            BigDecimal total = ChampionsPostureService
                    .maximum(alvo).multiply(BigDecimal.valueOf(Math.min(1.0, fracao)));
            // O dano de postura passa pela escala de contribuição do corpo a corpo, então divide
            // por ela antes para o total final bater com a fração pedida.
            BigDecimal divisor = ChampionsPostureService
                    .contributionScale(
                            ChampionsPostureService.SourceType.MELEE);
            // A scale of zero or below is left out of the division instead of dividing by it.
            if (divisor.signum() > 0) {
                total = total.divide(divisor, MathContext.DECIMAL64);
            }
            // The mob share cap only applies when there is an author to measure and the target is
            // not a player.
            if (autor != null && !(alvo instanceof Player)
                    && PercentHpGuard.enabled()) {
                // O guarda de mobs vale na POSTURA tanto quanto na vida.
                total = PercentHpGuard.postureShare(total,
                        PercentHpGuard.strongestHit(autor),
                        ConfigManager.getCombatConfig()
                                .getPostureShareCapHits());
            }
            // Posture damage is sent only when something positive is left after the share cap.
            if (total.signum() > 0) {
                ChampionsPostureService.applyPostureDamage(autor, alvo,
                        ExactNumericPolicy.normalizeComputedDecimal(total),
                        UUID.randomUUID(),
                        ChampionsPostureService.SourceType.MELEE);
            }
            return;
        }
        if (alvo instanceof Player quem) {
            StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, quem).orElse(null);
            if (dados == null) return;
            // Usa o total exato do estamina, não o float.
            BigDecimal total = dados.getMaxStaminaExact();
            dados.getResources().removeStaminaExact(
                    total.multiply(BigDecimal.valueOf(Math.min(1.0, fracao))));
        }
    }

    /** Devolve guarda ao dono. */
    public static void restaurarGuarda(ServerPlayer quem, StatsData dados, double fracao) {
        if (quem == null || fracao <= 0.0) return;
        if (ChampionsExactHealthService.isExact(quem)) {
            // No exato, repor é reduzir a postura acumulada em uma fração do máximo.
            BigDecimal total =
                    ChampionsPostureService.maximum(quem);
            // Posture is restored by lowering the accumulated value, floored at 0. Example: a
            // maximum of 100, 70 accumulated and fracao 0.25 leave 45. fracao is not capped here.
            ChampionsPostureService.setAccumulated(quem,
                    ChampionsPostureService.accumulated(quem)
                            .subtract(total.multiply(BigDecimal.valueOf(fracao)))
                            .max(BigDecimal.ZERO));
        } else {
            // Outside the exact path dados may be null; any null check is left to vigorMais.
            LinhagemEfeitos.vigorMais(dados, fracao);
        }
    }

    /**
     * Força a quebra da guarda no alvo. Pelo mecanismo EXATO quebra a postura; fora dele, um
     * jogador perde o estamina e o bloqueio, fica atordoado e abre a finalização.
     */
    public static void quebrarGuarda(LivingEntity alvo) {
        if (alvo == null) return;
        if (ChampionsExactHealthService.isExact(alvo)
                && ChampionsPostureService.isSupported(alvo)) {
            ChampionsPostureService.breakPosture(alvo);
            return;
        }
        if (!(alvo instanceof ServerPlayer quem)) return;
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, quem).orElse(null);
        if (dados == null) return;
        // Order matters: stamina and blocking are cleared first, then the stun; the finisher
        // window gets the same duration as that stun.
        dados.getResources().setCurrentStamina(0.0F);
        dados.getStatus().setBlocking(false);
        int duracao = LinhagemServico.atordoamento(quem,
                ConfigManager.getCombatConfig().getBlockBreakStunDurationTicks(), OrigemStun.QUEBRA_GUARDA);
        // A non-positive duration gives no stun; the finisher window still opens.
        if (duracao > 0) {
            quem.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), duracao, 0, false, false, true));
        }
        // A JANELA da finalização conta do momento em que o bloqueio quebra.
        FinisherService.guardBroken(quem, duracao);
        LinhagemServico.quebraGuardaLegacy(quem);
    }

    /**
     * Abre a finalização num alvo cuja guarda ainda não está quebrada, por no mínimo 20 ticks.
     */
    public static void abrirFinalizacao(LivingEntity alvo, int ticks) {
        if (alvo == null || FinisherService.broken(alvo)) return;
        // A window is only opened on a target whose guard is not broken yet, and it lasts at least
        // 20 ticks, so ticks of 5 still open 20.
        FinisherService.guardBroken(alvo, Math.max(20, ticks));
    }

    /**
     * O ponto atrás do alvo, a {@code distancia} do lado oposto ao que ele olha, ou {@code null} se
     * o dono não cabe ali.
     */
    public static Vec3 atrasDe(ServerPlayer dono, LivingEntity alvo, double distancia) {
        if (dono == null || alvo == null) return null;
        Vec3 frente = Vec3.m_82498_(0.0F, alvo.m_146908_()).m_82541_();
        // The point is distancia along the reverse of the direction the target faces, at the
        // target's height.
        Vec3 alvoCell = alvo.m_20182_().m_82546_(frente.m_82490_(distancia));
        // null when the owner's box, moved to that point, would collide.
        if (!dono.m_9236_().m_45756_(dono,
                dono.m_20191_().m_82383_(alvoCell.m_82546_(dono.m_20182_())))) return null;
        return alvoCell;
    }

    /**
     * Move o dono para {@code destino} por {@link CombatTeleport#move}, se ele cabe ali. Falso
     * quando não coube ou o movimento falhou.
     */
    public static boolean passoPara(ServerPlayer dono, Vec3 destino) {
        if (dono == null || destino == null) return false;
        if (!dono.m_9236_().m_45756_(dono,
                dono.m_20191_().m_82383_(destino.m_82546_(dono.m_20182_())))) return false;
        return CombatTeleport.move(dono, destino.f_82479_, destino.f_82480_, destino.f_82481_);
    }

    // ── Medo: mobs fogem ──

    /** Faz um mob (não jogador) fugir do dono até {@code agora + duracao}. */
    public static void medo(ServerPlayer dono, LivingEntity alvo, int duracao, long agora) {
        if (dono == null || !(alvo instanceof Mob mob)) return;
        if (alvo instanceof Player || duracao <= 0) return;
        // One entry per mob UUID: a new fear replaces the previous one, owner included.
        LinhagemRuntime.MEDOS.put(mob.m_20148_(),
                new LinhagemRuntime.Medo(dono.m_20148_(), mob, agora + duracao));
    }

    /** Faz cada mob com medo correr para longe do dono, enquanto o medo durar. */
    static void fugir(MinecraftServer server, long agora) {
        if (LinhagemRuntime.MEDOS.isEmpty()) return;
        // Expired, dead or removed mobs are dropped before anyone flees.
        LinhagemRuntime.MEDOS.values().removeIf(
                f -> f.ate() <= agora || !f.mob().m_6084_() || f.mob().m_213877_());
        for (LinhagemRuntime.Medo fuga : LinhagemRuntime.MEDOS.values()) {
            ServerPlayer quemMede = server.m_6846_().m_11259_(fuga.dono());
            // An owner who is offline or in another dimension skips this tick, but the entry stays
            // until it expires.
            if (quemMede == null || quemMede.m_9236_() != fuga.mob().m_9236_()) continue;
            Mob mob = fuga.mob();
            // Não pode brigar enquanto foge: o alvo é apagado.
            mob.m_6710_(null);
            Vec3 dela = mob.m_20182_().m_82546_(quemMede.m_20182_());
            Vec3 plano = new Vec3(dela.f_82479_, 0.0, dela.f_82481_);
            // The goal is 8 blocks away on the horizontal line from the owner, at speed 1.3; when
            // both stand on the same spot, +X is used.
            Vec3 longe = plano.m_82556_() < 1.0e-6
                    ? new Vec3(1.0, 0.0, 0.0) : plano.m_82541_();
            Vec3 meta = mob.m_20182_().m_82549_(longe.m_82490_(8.0));
            mob.m_21573_().m_26519_(meta.f_82479_, meta.f_82480_, meta.f_82481_, 1.3);
        }
    }

    // ── Dano próprio da passiva (sem recursão) ──

    /**
     * Aplica um dano de passiva ao alvo sem reentrar no próprio gatilho, e devolve se aplicou. Sem
     * {@code governanca} o dano comum não mata (deixa ao menos 1 de vida).
     */
    public static boolean danoDePassiva(ServerPlayer autor, LivingEntity alvo, BigDecimal larguraLegada, String idTecnica, boolean governanca) {
        // The static flag blocks reentry: damage dealt here that triggers passives again comes
        // back false instead of recursing.
        if (danoProprio || autor == null || alvo == null || !alvo.m_6084_()
                || larguraLegada == null || larguraLegada.signum() <= 0) return false;
        danoProprio = true;
        int iframe = alvo.f_19802_;
        // The velocity is saved so it can be put back afterwards, which cancels the push from this
        // hit on a target that survives.
        Vec3 vel = alvo.m_20184_();
        try {
            // Zera a janela de invulnerabilidade para cada tique da passiva conectar.
            alvo.f_19802_ = 0;
            DamageSource fonte = autor.m_269291_().m_269104_(autor, autor);
            if (ChampionsExactHealthService.isExact(alvo)) {
                return ChampionsExactHealthService.damage(autor, alvo,
                        ExactNumericPolicy.normalizeComputedDecimal(larguraLegada), fonte, governanca,
                        UUID.randomUUID(), idTecnica);
            }
            float dano = larguraLegada.floatValue();
            // Without governanca the hit is capped at health minus 1. Example: 10 health and 15
            // damage deals 9; at 1 health the cap is 0 and nothing is applied.
            if (!governanca) dano = Math.min(dano, alvo.m_21223_() - 1.0f);
            return dano > 0 && alvo.m_6469_(fonte, dano);
        } finally {
            // The flag is cleared in finally so an exception in the damage call cannot leave every
            // later passive damage blocked.
            danoProprio = false;
            // Só devolve a janela e a velocidade a quem segue vivo.
            if (alvo.m_6084_()) {
                alvo.f_19802_ = iframe;
                alvo.m_20256_(vel);
            }
        }
    }

    // ── Tiquer de efeitos de fundo ──

    /**
     * A queima de um TIQUE (um quarto da parcela), sob o teto de golpes por segundo da config
     * quando o guarda de vida percentual está ligado.
     */
    static BigDecimal queimaPorTique(BigDecimal vidaMax, double fracao, ServerPlayer dono) {
        double tetoGlobal = LinhagemConfig.get().queimaTetoGolpesPorSegundo;
        return queimaPorTique(vidaMax, fracao,
                PercentHpGuard.enabled() && tetoGlobal > 0.0
                        ? PercentHpGuard.strongestHit(dono)
                        : null,
                tetoGlobal);
    }

    /**
     * A mesma conta com o golpe mais forte já resolvido. Sem {@code tetoMaximo}, o teto não vale.
     */
    public static BigDecimal queimaPorTique(BigDecimal vidaMax, double fracao, BigDecimal tetoMaximo, double portal) {
        // The share from PercentHpGuard is split into quarters. Example: a share of 40 burns 10
        // per call.
        return PercentHpGuard.share(vidaMax, fracao, tetoMaximo,
                        tetoMaximo == null ? 0.0 : portal, 1.0)
                .divide(BigDecimal.valueOf(4), MathContext.DECIMAL128);
    }

    /** Drena as queimaduras ativas e aplica o tique das zonas de área. */
    static void queimar(MinecraftServer server, long agora) {
        if (!LinhagemRuntime.QUEIMAS.isEmpty()) {
            LinhagemRuntime.QUEIMAS.removeIf(
                    q -> q.ate() <= agora || !q.alvo().m_6084_() || q.alvo().m_213877_());
            // The set is copied because the damage dealt inside the loop can reach code that
            // changes QUEIMAS.
            for (LinhagemRuntime.Queima q : List.copyOf(LinhagemRuntime.QUEIMAS)) {
                ServerPlayer atacante = server.m_6846_().m_11259_(q.dono());
                // Só conta quando o alvo está na mesma dimensão do atacante.
                if (atacante == null || atacante.m_9236_() != q.alvo().m_9236_()) continue;
                BigDecimal vidaAlvo = LinhagemEfeitos.vidaMax(q.alvo());
                BigDecimal dano = queimaPorTique(vidaAlvo, q.fracao(), atacante);
                if (danoDePassiva(atacante, q.alvo(), dano, "linhagem:chama_makai", true)) {
                    // Quando o teto cortou o dano, avisa o atacante.
                    BigDecimal semTeto = queimaPorTique(vidaAlvo, q.fracao(), null, 0.0);
                    if (DanoAviso.cortou(semTeto, dano)) {
                        DanoAviso.limitado(atacante, dano);
                    }
                }
            }
        }
        // As ZONAS de área: cada adversário dentro do raio recebe o tique da passiva que a criou,
        // enquanto essa passiva ainda estiver no dono.
        if (!LinhagemRuntime.ZONAS.isEmpty()) {
            LinhagemRuntime.ZONAS.removeIf(z -> z.ate() <= agora);
            for (LinhagemRuntime.Zona zona : List.copyOf(LinhagemRuntime.ZONAS)) {
                ServerPlayer dono = server.m_6846_().m_11259_(zona.dono());
                if (dono == null || dono.m_9236_() != zona.mundo()) continue;
                // The global id packs the line and the slot: global 47 looks up passiva(2, 7).
                Passiva passiva = LinhagemRegistro.passiva(zona.global() / 20, zona.global() % 20);
                if (passiva == null) continue;
                // The box is two blocks tall each way; the distance check below allows half a
                // block beyond the radius.
                AABB caixa =
                        new AABB(zona.centro(), zona.centro())
                                .m_82377_(zona.raio(), 2.0, zona.raio());
                for (LivingEntity entrou : zona.mundo().m_6443_(LivingEntity.class, caixa,
                        e -> e.m_6084_()
                                && e.m_20182_().m_82554_(zona.centro()) <= zona.raio() + 0.5
                                && LinhagemServico.oponente(dono, e))) {
                    // The tick runs only for the passive that made the zone, and only while the
                    // owner still has it.
                    LinhagemServico.cada(dono, entrou, (p, ctx) -> {
                        if (p == passiva) zona.porTique().accept(ctx, entrou);
                    });
                }
            }
        }
    }

    // ── Devolução de projétil ──

    /**
     * Devolve um projétil de KI: o dono vira o dono dele, ele segue para quem o lançou (ou para onde
     * o dono olha) e o dano é multiplicado. No caminho exato, com o dano exato gravado, a
     * multiplicação é exata; senão vale o {@code kiDamage} em float.
     */
    public static void devolverProjetil(ServerPlayer dono, Entity projetil, double mult) {
        if (dono == null || !(projetil instanceof AbstractKiProjectile kiProjetil)) return;
        if (projetil.m_9236_().m_5776_()) return;
        Entity alvo = kiProjetil.m_19749_();
        Vec3 origem = dono.m_146892_();
        Vec3 dir0 = alvo instanceof LivingEntity vivo && vivo != dono
                ? vivo.m_20191_().m_82399_().m_82546_(origem) : dono.m_20154_();
        // With no usable direction, +Z is used so normalising never divides by zero.
        if (dir0.m_82556_() < 1e-6) dir0 = new Vec3(0, 0, 1);
        Vec3 dir = dir0.m_82541_();
        // The returned projectile keeps its speed, but never less than 0.2.
        double velocidade = Math.max(0.2, kiProjetil.m_20184_().m_82553_());
        // The owner is changed before the damage and position are rewritten.
        kiProjetil.m_5602_(dono);
        if (ExactNumericPolicy.mode()
                        == ExactNumericPolicy.Mode.EXACT
                && projetil.getPersistentData().m_128425_("ChampionsExactKiDamage", 8)) {
            // A negative mult becomes 0 on both paths.
            kiProjetil.multiplyKiDamageExact(BigDecimal.valueOf(Math.max(0.0, mult)));
        } else {
            kiProjetil.setKiDamage((float) (kiProjetil.getKiDamage() * Math.max(0.0, mult)));
        }
        // The projectile restarts 0.7 blocks out from the owner's origin, along the new direction.
        projetil.m_146884_(origem.m_82549_(dir.m_82490_(0.7)));
        projetil.m_20256_(dir.m_82490_(velocidade));
        projetil.f_19812_ = true;
        projetil.f_19864_ = true;
    }

    // ── Projéteis de energia por perto ──

    /** Projéteis de KI vindos de adversários, nos arredores do dono. Barreiras não contam. */
    public static List<Entity> projeteisPerto(ServerPlayer dono, double r) {
        List<Entity> lista = new ArrayList<>();
        if (dono == null) return lista;
        // Só conta o projétil cujo dono é um adversário vivo.
        for (AbstractKiProjectile kiProjetil : dono.m_9236_().m_6443_(AbstractKiProjectile.class,
                dono.m_20191_().m_82400_(r),
                e -> !(e instanceof KiBarrierEntity) && e.m_19749_() != dono)) {
            if (!(kiProjetil.m_19749_() instanceof LivingEntity autor)
                    || !LinhagemServico.oponente(autor, dono)) continue;
            lista.add(kiProjetil);
        }
        return lista;
    }

    /**
     * {@code true} quando a entidade é um projétil de KI cujo tipo {@link Golpe#kiPequeno} trata
     * como pequeno.
     */
    public static boolean projetilPequeno(Entity alvo) {
        return alvo instanceof AbstractKiProjectile pequeno
                && pequeno.getKiType() != null && Golpe.kiPequeno(pequeno.getKiType().name());
    }

    // ── Atravessar projéteis menores ──

    /** Marca quantos projéteis MENORES este próprio projétil pode atravessar. */
    public static void prioridade(Entity projetil, int quantos) {
        if (projetil instanceof AbstractKiProjectile kiProjetil) {
            // A negative count is stored as 0.
            kiProjetil.getPersistentData().m_128405_(ATRAVESSA, Math.max(0, quantos));
        }
    }

    /**
     * Chamado no impacto deste projétil com {@code alvo}: se for um projétil de outro dono, menor ou
     * pequeno, e ainda houver crédito, destrói o outro e segue (devolve {@code true}).
     */
    static boolean atravessa(AbstractKiProjectile ki, Entity alvo) {
        if (ki == null || !(alvo instanceof AbstractKiProjectile outro)) return false;
        if (outro instanceof KiBarrierEntity) return false;
        int restantes = ki.getPersistentData().m_128451_(ATRAVESSA);
        // No credit, or the same owner on both projectiles, means no pass-through.
        if (restantes <= 0 || outro.m_19749_() == ki.m_19749_()) return false;
        // A smaller or small projectile is destroyed and costs one credit; otherwise this hit ends
        // as usual.
        if (outro.getSize() < ki.getSize() || projetilPequeno(outro)) {
            ki.getPersistentData().m_128405_(ATRAVESSA, restantes - 1);
            outro.m_146870_();
            return true;
        }
        return false;
    }

    // ── Barreira prismática ──

    /**
     * Ergue uma barreira de energia ({@link KiBarrierEntity}) no dono pela sua duracao, com as
     * cores da linhagem. {@code hp} e a vida da barreira; {@code tierBubble} define o tamanho.
     *
     * <p>Devolve o id da entidade (para {@link #desfazerBarreira}), ou {@code -1} se nao ergueu.
     */
    public static int erguerBarreira(ServerPlayer dono, int global, float hp, float tierBubble, int duracao) {
        if (dono == null || hp <= 0.0F || duracao <= 0) return -1;
        // The colour line is global / 20, so global must map to an index inside LinhagemIds.COR
        // and COR2.
        int cor = global / 20;
        KiBarrierEntity barreira = new KiBarrierEntity(dono.m_9236_(), dono);
        barreira.setupBarrierPlayer(dono, hp, Math.max(1.0F, tierBubble),
                LinhagemIds.COR[cor],
                LinhagemIds.COR2[cor]);
        // Identifica a barreira como da Linhagem.
        barreira.setTechniqueId("linhagem_barreira");
        dono.m_9236_().m_7967_(barreira);
        barreira.fireHability(duracao);
        // The maximum and current health are set again after spawning and firing, so these values
        // are the ones that stay.
        barreira.setBarrierMaxHp(hp);
        barreira.setBarrierHp(hp);
        LinhagemRuntime.BARREIRAS.put(barreira.m_19879_(),
                new LinhagemRuntime.Barreira(dono.m_20148_(), global));
        return barreira.m_19879_();
    }

    /** {@code true} enquanto a barreira {@code id} ainda existe e esta ativa. */
    public static boolean barreiraAtiva(ServerPlayer dono, int id) {
        if (dono == null || id < 0) return false;
        if (!(dono.m_9236_().m_6815_(id) instanceof KiBarrierEntity bar)) return false;
        return bar.isActive() && !bar.m_213877_();
    }

    /** Desfaz a barreira e tira o registro dela. */
    public static void desfazerBarreira(ServerPlayer dono, int id) {
        if (dono != null && id >= 0
                && dono.m_9236_().m_6815_(id) instanceof KiBarrierEntity bar) {
            bar.m_146870_();
        }
        // The record is removed even when the entity is already gone or dono is null.
        LinhagemRuntime.BARREIRAS.remove(id);
    }

    // ── Zenkai ──

    /**
     * Concede UMA carga de Zenkai: grava um bonus permanente em cada atributo da lista configurada,
     * proporcional a curva atual e limitado ao teto de bonus. Respeita o TETO de cargas da config
     * e manda o pacote de sync.
     */
    public static boolean creditarZenkai(ServerPlayer alvo, StatsData dados) {
        if (alvo == null || dados == null) return false;
        GeneralServerConfig.RacialSkillsConfig cfg = ConfigManager.getServerConfig().getRacialSkills();
        // Once the count reaches the configured amount, no more charges are granted and no sync is
        // sent.
        if (dados.getResources().getRacialSkillCount() >= cfg.getSaiyanZenkaiAmount().intValue()) return false;

        double tetoBonus = dados.getStatBonusCeiling();
        for (String alvoBonus : cfg.getSaiyanZenkaiBoosts()) {
            double statAtual = switch (alvoBonus) {
                case "STR" -> dados.getStats().getStrengthCurve();
                case "SKP" -> dados.getStats().getStrikePowerCurve();
                case "RES" -> dados.getStats().getResistanceCurve();
                case "VIT" -> dados.getStats().getVitalityCurve();
                case "PWR" -> dados.getStats().getKiPowerCurve();
                case "ENE" -> dados.getStats().getEnergyCurve();
                default -> 0.0;
            };
            // The bonus is floor(max(1, min(ceiling, curve × boost))). Example: curve 50 and boost
            // 0.1 give 5; curve 5 gives 0.5, which rises to 1. An unknown attribute name has a
            // curve of 0 and still gets 1.
            double valor = Math.floor(Math.max(1,
                    Math.min(tetoBonus, statAtual * cfg.getSaiyanZenkaiStatBoost().doubleValue())));
            // The count is raised only after the loop, so every attribute of one charge shares the
            // same key, such as "Zenkai_3".
            String idPerna = "Zenkai_" + (dados.getResources().getRacialSkillCount() + 1);
            dados.getBonusStats().addBonusSplit(alvoBonus, idPerna, "+", valor, true);
        }
        dados.getResources().addRacialSkillCount(1);
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(alvo), alvo);
        return true;
    }

    /** Avisa o serviço de IT de um dano confirmado simbólico (1/1) do dono no alvo. */
    public static void cancelarIt(ServerPlayer dono, LivingEntity alvoAtual) {
        if (dono == null || alvoAtual == null) return;
        // Both amounts are 1 and stand for no real damage.
        CombatITService.aoDanoConfirmado(dono, alvoAtual, BigDecimal.ONE, BigDecimal.ONE);
    }
}
