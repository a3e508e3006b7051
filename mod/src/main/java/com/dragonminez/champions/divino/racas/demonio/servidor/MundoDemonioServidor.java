/*
 * Gives the seal mechanics a server-side world built around one player and that player's level,
 * covering positions, ground search, protection, border, targets, health, the fervor passive and
 * pulling. When the creating context carries its own health hook, the health, fervor-count,
 * fervor-lighting and pull calls are handed to that context, and the rest is read from the player
 * and config. Calls to instance, lineage, combat-base and exact-health services are wrapped in
 * catches, and each has a fixed fallback when a service fails or is absent. publicar does nothing
 * here.
 */
package com.dragonminez.champions.divino.racas.demonio.servidor;

import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.it.CombatITBases;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.racas.demonio.GeometriaCirculo;
import com.dragonminez.champions.divino.racas.demonio.MundoDemonio;
import com.dragonminez.champions.forms.ChampionsRacialPassives;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.regras.RegrasGate;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * O mundo do servidor para a mecânica dos selos: posições, chão, proteção, borda, alvos, vida,
 * a passiva racial (fervor) e o puxão, lidos do jogador dono e do seu nível.
 */
public final class MundoDemonioServidor implements MundoDemonio {

    /**
     * Owner through which all reads and actions go; its current level supplies blocks, border and
     * entities.
     */
    private final ServerPlayer jogador;
    /** Contexto divino, só quando ele mesmo cuida da vida do jogador; senão nulo. */
    private final ContextoDivino contexto;

    private MundoDemonioServidor(ServerPlayer jogador, ContextoDivino contexto) {
        this.jogador = jogador;
        this.contexto = contexto;
    }

    /**
     * Cria o mundo para o jogador do contexto; sem jogador, devolve {@link MundoDemonio#NENHUM}.
     */
    public static MundoDemonio de(ContextoDivino contexto) {
        ServerPlayer jogador = contexto == null ? null : contexto.jogador();
        if (jogador == null) {
            return NENHUM;
        }
        // O contexto só é guardado quando tem o gancho de vida própria.
        return new MundoDemonioServidor(jogador,
                contexto.tem(ContextoDivino.Gancho.VIDA_PROPRIA) ? contexto : null);
    }

    /**
     * Read on every call, not stored, so it always reflects the level the player is in at that
     * moment.
     */
    private ServerLevel nivel() {
        return jogador.m_284548_();
    }

    @Override
    public GeometriaCirculo.Ponto posicaoDono() {
        // Returns null when the player fails either check, so callers must cope with a missing
        // owner position.
        if (!jogador.m_213877_() && jogador.m_6084_()) {
            return new GeometriaCirculo.Ponto(jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_());
        }
        return null;
    }

    @Override
    public String chaveMundo() {
        // Both parts start empty so the key can still be built from the dimension plus whatever
        // the lookups returned before any failure.
        String instanceId = "";
        String instanceGeneration = "";
        try {
            instanceId = ChampionsInstanceService.instanceId(jogador);
            if (instanceId == null) {
                instanceId = "";
            }
            // The generation is looked up only for a non-empty instance id; a null generation
            // leaves that part empty.
            if (!instanceId.isEmpty()) {
                UUID generation = ChampionsInstanceService.generation(instanceId);
                instanceGeneration = generation == null ? "" : generation.toString();
            }
        } catch (RuntimeException instanceFailure) {
            // Sem o serviço de instâncias, a chave segue com o que já foi lido.
        } catch (LinkageError instanceDependencyAbsent) {
            // Idem quando a integração de instâncias não está presente.
        }
        // Joins dimension id, instance id and generation with '|', so the same dimension in
        // another instance or generation yields a different key.
        return nivel().m_46472_().m_135782_() + "|" + instanceId + "|" + instanceGeneration;
    }

    @Override
    public double chaoAbaixo(double x, double y, double z, double alcance) {
        ServerLevel level = nivel();
        // The column is fixed by flooring x and z; only the row changes during the scan.
        int bx = Mth.m_14107_(x);
        int bz = Mth.m_14107_(z);
        // Desce do bloco da posição até o alcance pedido. Chunk não carregado devolve NaN em vez
        // de forçar o carregamento.
        int de = Mth.m_14107_(y + 0.01);
        // A negative alcance counts as 0; e.g. y 64.0 with alcance 3 scans rows 64 down to 61,
        // since the start is floored from y plus 0.01.
        int ate = Mth.m_14107_(y - Math.max(0, alcance));
        for (int by = de; by >= ate; by--) {
            // Rows outside the level's two height limits are skipped rather than read.
            if (by < level.m_141937_() || by >= level.m_151558_()) {
                continue;
            }
            BlockPos pos = new BlockPos(bx, by, bz);
            if (!level.m_46805_(pos)) {
                return Double.NaN;
            }
            VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
            if (shape.m_83281_()) {
                continue;
            }
            // Top is the row plus the shape's extent on the Y axis; e.g. row 63 with a shape
            // reaching 0.5 gives 63.5.
            double topo = by + shape.m_83297_(Direction.Axis.Y);
            // O topo do bloco não pode passar muito da altura pedida.
            if (topo <= y + 0.51) {
                return topo;
            }
        }

        // NaN is also returned when no surface lies within reach, so callers cannot tell that case
        // from an unloaded chunk.
        return Double.NaN;
    }

    @Override
    public boolean protegido(double x, double y, double z) {
        try {
            // Asks the combat bases about the single block holding the point, keyed by the
            // dimension id as a string.
            return CombatITBases.protegido(
                    nivel().m_46472_().m_135782_().toString(),
                    List.of(BlockPos.m_274561_(x, y, z)));
        } catch (RuntimeException missingOptionalModule) {
            // When that module fails or is absent, the point counts as unprotected.
            return false;
        } catch (LinkageError missingOptionalLegacyModule) {
            return false;
        }
    }

    @Override
    public boolean dentroDaBorda(double x, double z, double margem) {
        WorldBorder border = nivel().m_6857_();
        // Both border checks must pass, the second one compared against margem.
        return border.m_156093_(x, z) && border.m_61941_(x, z) >= margem;
    }

    @Override
    public Alvo alvo(UUID id) {
        if (id == null) {
            return null;
        }

        Entity e = nivel().m_8791_(id);
        // Non-living entities, the owner and entities failing either of the other two checks give
        // null instead of a target.
        if (!(e instanceof LivingEntity vivo) || !vivo.m_6084_() || e == jogador || e.m_5833_()) {
            return null;
        }

        // O alvo respeita as regras de interação da instância.
        try {
            if (!ChampionsInstanceService.canInteract(jogador, e)) {
                return null;
            }
        } catch (RuntimeException missingOptionalModule) {
            // Sem o serviço de instâncias, o alvo é aceito.
        } catch (LinkageError missingOptionalLegacyModule) {
            // Idem quando a integração de instâncias não está presente.
        }
        // The last argument is true only for players.
        return new Alvo(id, new GeometriaCirculo.Ponto(e.m_20185_(), e.m_20186_(), e.m_20189_()),
                e instanceof Player);
    }

    @Override
    public List<Alvo> alvosPerto(GeometriaCirculo.Ponto centro, double raioX, double raioY, int limite) {
        // A null centre or a non-positive limit returns an empty list without querying the level.
        if (centro == null || limite <= 0) {
            return List.of();
        }
        // Both half-extents are clamped to 1..64, so the box spans at most 128 blocks on each
        // axis; e.g. raioX 100 becomes 64 and raioY 0.2 becomes 1.
        double horizontal = Math.max(1.0, Math.min(64.0, raioX));
        double vertical = Math.max(1.0, Math.min(64.0, raioY));
        AABB box = new AABB(
                centro.x() - horizontal, centro.y() - vertical, centro.z() - horizontal,
                centro.x() + horizontal, centro.y() + vertical, centro.z() + horizontal);
        List<Alvo> out = new ArrayList<>();
        for (LivingEntity entity : nivel().m_6443_(LivingEntity.class, box,
                candidate -> candidate != jogador && candidate.m_6084_() && !candidate.m_5833_())) {
            // Stops once limite targets are collected, taking them in the order the level query
            // returns.
            if (out.size() >= limite) {
                break;
            }
            // A candidate must be a lineage opponent and allowed by the instance; unlike alvo, a
            // failing or absent module here skips the candidate instead of accepting it.
            try {
                if (!LinhagemServico.oponente(jogador, entity)
                        || !ChampionsInstanceService.canInteract(jogador, entity)) {
                    continue;
                }
            } catch (RuntimeException missingOptionalModule) {
                continue;
            } catch (LinkageError missingOptionalLegacyModule) {
                continue;
            }
            out.add(new Alvo(entity.m_20148_(),
                    new GeometriaCirculo.Ponto(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()),
                    entity instanceof Player));
        }
        return out;
    }

    /**
     * Without a context, managed players use the exact-health service and others their plain float
     * health; a thrown exception gives null.
     */
    @Override public BigDecimal vidaAtual() {
        if (contexto != null) {
            return contexto.vidaAtual();
        }
        try {
            return ChampionsExactHealthService.isManaged(jogador)
                    ? ChampionsExactHealthService.current(jogador) : BigDecimal.valueOf(jogador.m_21223_());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Same sources and fallback as vidaAtual, but for the maximum.
     */
    @Override public BigDecimal vidaMax() {
        if (contexto != null) {
            return contexto.vidaMaxima();
        }
        try {
            return ChampionsExactHealthService.isManaged(jogador)
                    ? ChampionsExactHealthService.maximum(jogador) : BigDecimal.valueOf(jogador.m_21233_());
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public boolean pagarVida(BigDecimal custo, BigDecimal minimo) {
        if (contexto != null) {
            return contexto.pagarVida(custo, minimo);
        }
        // These early checks apply only on the path without a context.
        if (custo == null || minimo == null || !jogador.m_6084_()) {
            return false;
        }
        // The first check, or a non-positive cost, succeeds without taking any health.
        if (jogador.m_7500_() || custo.signum() <= 0) {
            return true;
        }
        BigDecimal vida = vidaAtual();
        if (vida == null) {
            return false;
        }
        // Remaining health after paying; e.g. vida 20, custo 5, minimo 10 leaves 15 and succeeds,
        // while custo 12 leaves 8 and fails.
        BigDecimal piso = vida.subtract(custo.max(BigDecimal.ZERO));
        // O pagamento não pode deixar a vida abaixo do mínimo nem chegar a zero.
        if (piso.compareTo(minimo) < 0 || piso.signum() <= 0) {
            return false;
        }
        try {
            if (ChampionsExactHealthService.isManaged(jogador)) {
                return ChampionsExactHealthService.setCurrent(jogador, piso);
            }
            // Float health is floored at 1, so a small remainder such as 0.4 is set as 1.0.
            jogador.m_21153_(Math.max(1.0F, piso.floatValue()));
            return true;
        } catch (RuntimeException jaMorreu) {
            // An exception while writing health counts as a failed payment.
            return false;
        }
    }

    // Passiva racial do demônio (fervor): o contexto pode sobrepor a configuração do servidor.
    @Override
    public int fervorAcertos() {
        if (contexto != null) {
            long[] pedido = contexto.passivaRacialPedido();
            // A positive first entry in the context's request overrides the configured hit count;
            // zero or negative falls back to the config.
            if (pedido[0] > 0) {
                return (int) pedido[0];
            }
        }
        try {
            return ConfigManager.getServerConfig().getRacialSkills().getDemonFervorHits();
        } catch (RuntimeException e) {
            // Five hits are used when the config cannot be read.
            return 5;
        }
    }

    @Override
    public long fervorJanelaMs() {
        if (contexto != null) {
            long[] pedido = contexto.passivaRacialPedido();
            if (pedido[1] > 0) {
                return pedido[1];
            }
        }
        try {
            // Config seconds become milliseconds; e.g. 10 seconds gives 10000, the same value as
            // the fallback.
            return ConfigManager.getServerConfig().getRacialSkills().getDemonFervorWindowSeconds().intValue()
                    * 1000L;
        } catch (RuntimeException e) {
            return 10_000L;
        }
    }

    @Override
    public boolean fervorPodeAcender() {
        // Unlike the other fervor methods, the context plays no part; all checks must pass and any
        // exception means no.
        try {
            GeneralServerConfig.RacialSkillsConfig config = ConfigManager.getServerConfig().getRacialSkills();
            if (!ChampionsRacialPassives.enabled("demon", config)) {
                return false;
            }
            if (jogador.m_7500_() || jogador.m_5833_()) {
                return false;
            }
            if (!RegrasGate.passivasRaciaisPermitidas(jogador)) {
                return false;
            }
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
            if (stats == null || !"demon".equals(stats.getCharacter().getRaceName())) {
                return false;
            }
            return !stats.getCooldowns().hasCooldown("ChampionsRacialFervor");
        } catch (RuntimeException | LinkageError missingTimingModule) {
            return false;
        }
    }

    @Override
    public boolean acenderFervor() {
        if (contexto != null) {
            // With a context, the context lights the passive and the config path below is skipped.
            return contexto.acenderPassivaRacial();
        }
        try {
            GeneralServerConfig.RacialSkillsConfig config =
                    ConfigManager.getServerConfig().getRacialSkills();

            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
            if (stats == null) {
                return false;
            }
            int duracao = config.getDemonFervorDurationSeconds();
            int recarga = config.getDemonFervorCooldownSeconds();
            // When arming fails, the method returns before the message and the cooldown sync.
            if (!ChampionsRacialPassives.arm(stats.getCooldowns(), "ChampionsRacialFervor",
                    duracao, recarga)) {
                return false;
            }
            jogador.m_5661_(Component.m_237110_(
                    "message.dragonminez.racial.ChampionsRacialFervor.active", duracao), true);
            ChampionsCombatService.syncCooldowns(jogador);
            return true;
        } catch (RuntimeException | LinkageError missingTimingModule) {
            return false;
        }
    }

    @Override
    public void puxar(UUID id, GeometriaCirculo.Ponto src, double forca) {
        if (contexto != null) {
            // Com contexto, o puxão vira um impulso negativo em direção ao ponto.
            if (src != null && forca > 0) {
                // The context gets the point lifted by 0.5, as on the direct path, and the force
                // negated; a null id is passed on unchanged.
                contexto.impulso(id, new ContextoDivino.Posicao(src.x(), src.y() + 0.5, src.z()), -forca);
            }
            return;
        }
        if (id == null || src == null || forca <= 0) {
            return;
        }
        Entity e = nivel().m_8791_(id);
        if (!(e instanceof LivingEntity vivo) || !vivo.m_6084_() || e == jogador) {
            return;
        }
        // O puxão respeita as regras de interação da instância.
        try {
            if (!ChampionsInstanceService.canInteract(jogador, e)) {
                return;
            }
        } catch (RuntimeException missingOptionalModule) {
            // Sem o serviço de instâncias, o puxão segue.
        } catch (LinkageError missingOptionalLegacyModule) {
            // Idem quando a integração de instâncias não está presente.
        }

        // Vector from the entity to the point half a block above src.
        Vec3 puxo = new Vec3(src.x() - e.m_20185_(),
                src.y() + 0.5 - e.m_20186_(),
                src.z() - e.m_20189_());
        double dist = puxo.m_82553_();
        // Targets closer than 0.75 are left alone, which also keeps the later division by dist
        // away from zero.
        if (dist < 0.75) {
            return;
        }
        double resist;
        try {
            resist = vivo.m_21133_(Attributes.f_22278_);
        } catch (RuntimeException noAttribute) {
            // Resistance counts as 0 when reading the attribute throws.
            resist = 0.0;
        }
        // Passo limitado pela força, pela distância e reduzido pela resistência a repulsão.
        double passo = Math.min(Math.min(3.0, forca), dist * 0.35) * Math.max(0.0, 1.0 - Math.min(1.0, resist));
        // Steps of 0.01 or less, such as under full resistance, change nothing.
        if (passo <= 0.01) {
            return;
        }
        // Scales the pull vector by passo over dist and adds the result to the entity's current
        // motion.
        Vec3 delta = puxo.m_82490_(passo / dist);
        e.m_20256_(e.m_20184_().m_82549_(delta));
        e.f_19864_ = true;
    }

    @Override
    public void publicar(Vista vista) {
    }
}
