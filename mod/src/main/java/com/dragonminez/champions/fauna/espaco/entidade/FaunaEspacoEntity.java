package com.dragonminez.champions.fauna.espaco.entidade;

import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.combat.ChampionsCombatEngine;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoEntidades;
import com.dragonminez.champions.fauna.espaco.comportamento.CarpideiraRegra;
import com.dragonminez.champions.fauna.espaco.comportamento.RegraCorpo;
import com.dragonminez.champions.fauna.espaco.comportamento.Regras;
import com.dragonminez.champions.fauna.espaco.lugares.FaunaLuto;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A entidade da fauna espacial, no servidor.
 *
 * Quase toda a personalidade vive em duas peças: {@link RegraCorpo}
 * (o corpo que é) e {@link Piloto} (como ele se move). Esta classe é a peça
 * comum que liga tudo: posição, GeckoLib, a via dos golpes, os pontos fracos
 * e os avisos em tela.
 *
 * Por isso travamos a física e a IA do jogo: sem gravidade, sem empurrões,
 * sem metas de IA. Quem move o corpo é o piloto.
 */
public class FaunaEspacoEntity extends PathfinderMob implements GeoEntity {

    public static final String KIND = "fauna_espaco";

    public static final String PREFIXO_TIPO = "fauna_espaco_";

    public static final String CONTROLE = "base";

    private static final EntityDataAccessor<Integer> ESTADO =
            SynchedEntityData.m_135353_(FaunaEspacoEntity.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> PONTOS =
            SynchedEntityData.m_135353_(FaunaEspacoEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Volatile, so a pilot swapped on one thread is seen by the server tick.
     */
    private static volatile Piloto piloto = PilotoSimples.INSTANCIA;

    /** Via do último golpe na thread que aplicou o dano: {@code [idDaEntidade, viaOuTotal]}. */
    static final ThreadLocal<int[]> VIA = ThreadLocal.withInitial(() -> new int[]{Integer.MIN_VALUE, -1});

    private final String especie;

    private final CorpoDef corpo;

    private final FaunaParte[] partes;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private RegraCorpo regra;

    /** Pontos fracos vivos, indexados pela via; criados ao acender, removidos ao apagar. */
    private FaunaPontoFraco[] pontos;

    private ContaMedia conta;

    private final Intencao intencao = new Intencao();

    private final List<AvisoFauna> avisos = new ArrayList<>(3);

    private final Map<UUID, Long> portao = new HashMap<>();

    /** Posição de origem do corpo. */
    private Vec3 casa;

    private Vec3 velocidade = Vec3.f_82478_;

    private boolean movendo;

    private boolean morreu;

    private boolean iniciado;

    /** Último jogador que acertou o corpo; crédito do abate quando a regra não indica outro. */
    private UUID ultimoGolpe;

    /** Nível de poder dado no preparo. */
    private int nivelPoder = 1;

    private int seqAviso;

    private long ultimoTique = Long.MIN_VALUE;

    /** Último valor de vida espelhado aos pontos por ({@link #espelharVida}). */
    private BigDecimal vidaEspelhada;

    private long espelhoMs = -1L;

    public FaunaEspacoEntity(EntityType<?> tipo, Level nivel) {
        super((EntityType) tipo, nivel);
        this.especie = especieDe(tipo);
        this.corpo = Corpos.de(especie);

        this.partes = new FaunaParte[corpo.partes().size()];
        for (int i = 0; i < partes.length; i++) {
            partes[i] = new FaunaParte(this, i, corpo.partes().get(i));
        }
        if (partes.length > 0) {

            // One atomic getAndAdd reserves an id for the body plus one per part. Since getAndAdd
            // returns the old value, with 3 parts and the counter at 100 the body takes 101 and
            // the parts 102–104, and no other entity can draw those ids.
            int raiz = f_19843_.getAndAdd(partes.length + 1) + 1;
            m_20234_(raiz);
        }

        this.f_19794_ = true;
        this.f_19811_ = corpo.grande();
        this.f_21364_ = 0;
        m_20242_(true);
    }

    /** Troca o piloto. {@code null} volta ao simples. */
    public static void piloto(Piloto p) {
        piloto = p == null ? PilotoSimples.INSTANCIA : p;
    }

    /** Espécie pelo id: {@code fauna_espaco_remador_filhote} → {@code remador_filhote}. */
    public static String especieDe(EntityType<?> tipo) {
        ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(tipo);
        // An unregistered type yields "?".
        if (k == null) return "?";
        String p = k.m_135815_();
        // Ids without the prefix are returned whole.
        return p.startsWith(PREFIXO_TIPO) ? p.substring(PREFIXO_TIPO.length()) : p;
    }

    /** Tipo-entidade pela espécie (sem montar regra). Nulo se falhar. */
    public static EntityType<Mob> tipoDe(String especie) {
        try {
            return FaunaEspacoEntidades.tipo(especie);
        } catch (RuntimeException | LinkageError erro) {
            return null;
        }
    }

    // PREPARO

    public void preparar(int nivel, String rank, Vec3 casa) {
        // With no casa given, the current position becomes home.
        this.casa = casa == null ? m_20182_() : casa;
        // Levels below 1 become 1, and a null or blank rank becomes "normal".
        this.nivelPoder = Math.max(1, nivel);
        String r = (rank == null || rank.isBlank()) ? "normal" : rank;

        PlanetPower.Stats s = PlanetPower.creature(nivelPoder, fatorVida(), fatorDano(), r);

        PlanetPower.tag(this, null, nivelPoder, s, "fauna_espaco", r);
        getPersistentData().m_128379_("dmz_planet_rewarded", true);

        Component base = m_6095_().m_20676_();
        m_6593_(PlanetPower.config().showLevelInName
                ? Component.m_237110_("dragonminez.fauna.level_name", base, nivelPoder)
                : base.m_6881_());
        m_20340_(false);
    }

    /** Atalho: posiciona e prepara, com a casa no ponto dado. */
    public void preparar(double x, double y, double z, float yaw, int nivel, String rank) {
        m_7678_(x, y, z, yaw, 0f);
        preparar(nivel, rank, new Vec3(x, y, z));
    }

    private double fatorVida() {
        return switch (corpo.porte()) {
            case MEDIA -> ConfigCorpo.num("vida.media");
            case GRANDE -> ConfigCorpo.num("vida.grande");
            // The cub uses its own health factor but shares the rower damage factor.
            case REMADOR -> "remador_filhote".equals(especie)
                    ? ConfigCorpo.num("vida.filhote") : ConfigCorpo.num("vida.remador");
            default -> ConfigCorpo.num("vida.pequena");
        };
    }

    private double fatorDano() {
        return switch (corpo.porte()) {
            case MEDIA -> ConfigCorpo.num("dano.media");
            case GRANDE -> ConfigCorpo.num("dano.grande");
            case REMADOR -> ConfigCorpo.num("dano.remador");
            default -> ConfigCorpo.num("dano.pequena");
        };
    }

    // CONSULTAS

    public String especie() { return especie; }

    public CorpoDef corpo() { return corpo; }

    public int estado() { return f_19804_.m_135370_(ESTADO); }

    public void estado(int e) {
        // Skips the write when unchanged, so no redundant sync is sent.
        if (estado() != e) f_19804_.m_135381_(ESTADO, e);
    }

    /** Pontos acesos (bits, um por via), sincronizados ao cliente. */
    public int pontosAcesos() { return f_19804_.m_135370_(PONTOS); }

    public int nivelPoder() { return nivelPoder; }

    public Vec3 casa() { return casa == null ? m_20182_() : casa; }

    public void casa(Vec3 c) { if (c != null) this.casa = c; }

    public Intencao intencao() { return intencao; }

    public ContaMedia conta() { return conta; }

    public UUID ultimoGolpe() { return ultimoGolpe; }

    /** A quem dar o crédito do abate: o que a regra indicar, senão o último golpe. */
    public UUID creditoAbate() {
        RegraCorpo r = regra;
        UUID c = r == null ? null : r.credito(this);
        return c != null ? c : ultimoGolpe;
    }

    /** A regra única deste corpo, criada sob demanda no servidor; nula no cliente. */
    public RegraCorpo regra() {
        // A rule is only created on the server; on the client this returns null.
        if (regra == null && !m_9236_().m_5776_()) {
            regra = Regras.nova(especie);
        }
        return regra;
    }

    public FaunaParte[] partesCorpo() { return partes; }

    // GEOMETRIA

    /** Centro do volume do corpo. */
    public Vec3 centro() {
        return new Vec3(m_20185_(), centroY(), m_20189_());
    }

    private double centroY() {
        return m_20186_() + m_20206_() / 2.0;
    }

    /** Local do corpo → mundo, com a orientação atual. */
    public Vec3 noMundo(double kx, double ky, double kz) {
        double[] w = Orientacao.paraMundo(kx, ky, kz, m_146908_(), m_146909_());
        return new Vec3(m_20185_() + w[0], centroY() + w[1], m_20189_() + w[2]);
    }

    /** Mundo do ponto {@code i}, com a origem já somada. */
    public Vec3 pontoNoMundo(int i) {
        CorpoDef.Ponto p = corpo.pontos().get(i);
        return noMundo(p.x(), p.y(), p.z());
    }

    /**
     * The sequence starts at 1 and is local to this body.
     */
    int proximoAviso() { return ++seqAviso; }

    // DADOS SINCRONIZADOS E PARTES

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(ESTADO, 0);
        f_19804_.m_135372_(PONTOS, 0);
    }

    @Override
    public boolean isMultipartEntity() {
        return partes != null && partes.length > 0;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return partes;
    }

    /** Cada parte recebe o id logo após o do corpo. */
    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        // The super constructor assigns the id before this class sets its fields, so partes can
        // still be null here; the ids are given out again once partes exists.
        if (partes == null) return;
        for (int i = 0; i < partes.length; i++) {
            // Parts take the ids right after the body's, matching the block reserved in the
            // constructor.
            partes[i].m_20234_(id + i + 1);
        }
    }

    /** Posiciona cada parte a partir do centro e da orientação atual. */
    private void posicionarPartes() {
        if (partes == null || partes.length == 0) return;
        float yaw = m_146908_();
        float pitch = m_146909_();
        double y = centroY();
        for (FaunaParte p : partes) {
            p.posicionar(m_20185_(), y, m_20189_(), yaw, pitch);
        }
    }

    /** Leva o ponto fraco à sua posição no mundo, girada com o corpo. */
    void posicionarPonto(FaunaPontoFraco p) {
        int i = p.indice();
        if (i < 0 || i >= corpo.pontos().size()) return;
        Vec3 w = pontoNoMundo(i);
        p.seguir(w.f_82479_, w.f_82480_, w.f_82481_);
    }

    /** Caixa de render do corpo grande, pelo raio. */
    @Override
    public AABB m_6921_() {
        // corpo can be null while the super constructor runs, so the default box is used then.
        if (corpo == null || !corpo.grande()) return super.m_6921_();
        // The render box is a cube of raio plus 1 around the base position.
        double r = corpo.raio() + 1.0f;
        return new AABB(m_20185_() - r, m_20186_() - r, m_20189_() - r,
                m_20185_() + r, m_20186_() + r, m_20189_() + r);
    }

    // TRAVAS (o piloto é quem move o corpo)

    /** Não pode ser empurrado. */
    @Override public boolean m_6094_() { return false; }

    /** Não empurra outras entidades. */
    @Override protected void m_6138_() {}

    @Override public void m_7334_(Entity entidade) {}

    @Override public void m_5997_(double x, double y, double z) {
        // Only bodies that are not large can be pushed by this call; large ones ignore it.
        if (corpo != null && !corpo.grande()) super.m_5997_(x, y, z);
    }

    @Override
    public void m_147240_(double forca, double x, double z) {
        // Knockback likewise only applies to bodies that are not large.
        if (corpo != null && !corpo.grande()) super.m_147240_(forca, x, z);
    }

    @Override public boolean m_6063_() { return false; }

    @Override protected boolean m_20073_() { return false; }

    /** Sem dano de queda. */
    @Override public boolean m_142535_(float queda, float grau, DamageSource fonte) { return false; }

    @Override protected void m_7840_(double y, boolean chao, BlockState estado, BlockPos pos) {}

    @Override public boolean m_6072_() { return false; }

    @Override public boolean m_142391_() { return false; }

    @Override public boolean m_6785_(double distancia) { return false; }

    @Override protected boolean m_6125_() { return false; }

    public boolean m_6149_() { return false; }

    /** Sem metas da IA do jogo; o piloto move o corpo. */
    @Override protected void m_8099_() {}

    public boolean m_5801_() { return false; }

    @Override public void m_7023_(Vec3 entrada) {}

    /** No servidor, o corpo grande só aceita velocidade vinda de {@link #mover}. */
    @Override
    public void m_20256_(Vec3 v) {
        // Large bodies on the server ignore outside velocity. Small bodies, the client, and calls
        // made from mover always pass.
        if ((corpo == null || !corpo.grande()) || movendo || m_9236_().m_5776_()) {
            super.m_20256_(v);
        }
    }

    // IMUNIDADES

    /** Ignora os tipos de dano listados, além dos que o jogo já ignora. */
    @Override
    public boolean m_6673_(DamageSource fonte) {

        return fonte.m_276093_(DamageTypes.f_268612_)
                || fonte.m_276093_(DamageTypes.f_268613_)
                || fonte.m_276093_(DamageTypes.f_268671_)
                || fonte.m_276093_(DamageTypes.f_268576_)
                || fonte.m_276093_(DamageTypes.f_268722_)
                || fonte.m_269533_(DamageTypeTags.f_268745_)

                || fonte.m_276093_(DamageTypes.f_268434_)
                || fonte.m_276093_(DamageTypes.f_268444_)
                || fonte.m_276093_(DamageTypes.f_268441_)
                || super.m_6673_(fonte);
    }

    // MOVIMENTO (as ferramentas que o piloto usa)

    /** Velocidade do corpo: a guardada em {@link #mover} para o grande, a do jogo para os demais. */
    public Vec3 velocidadePropria() { return corpo.grande() ? velocidade : m_20184_(); }

    /** Desloca o corpo. A única porta aberta para a grande. */
    public void mover(Vec3 delta, Vec3 v) {
        // The flag opens the velocity override only for this call. finally closes it even if
        // repositioning throws.
        movendo = true;
        try {
            // A zero or null delta leaves the position untouched.
            if (delta != null && delta.m_82556_() > 0) {
                m_6034_(m_20185_() + delta.f_82479_, m_20186_() + delta.f_82480_, m_20189_() + delta.f_82481_);
            }
            velocidade = v == null ? Vec3.f_82478_ : v;

            // The stored velocity is what velocidadePropria reports for large bodies; the super
            // call sets it directly.
            super.m_20256_(velocidade);
        } finally {
            movendo = false;
        }
    }

    /** Vai ao ponto exato; fica parado se o ponto não for válido. */
    public void colocar(Vec3 pes, Vec3 v) {
        // An invalid target does not move the body, and its velocity is zeroed.
        if (!podeIr(pes)) {
            mover(Vec3.f_82478_, Vec3.f_82478_);
            return;
        }
        mover(pes.m_82546_(m_20182_()), v);
    }

    /** O ponto tem de ser finito e estar num chunk carregado. */
    public boolean podeIr(Vec3 p) {
        // Finiteness is checked before building the BlockPos, so NaN or infinite coordinates never
        // reach the chunk lookup.
        return p != null && Double.isFinite(p.f_82479_) && Double.isFinite(p.f_82480_)
                && Double.isFinite(p.f_82481_)
                && m_9236_().m_46805_(BlockPos.m_274446_(p));
    }

    /** Gira a frente devagar, no máximo {@code maxGraus} por chamada. */
    public void virar(float yawAlvo, float maxGraus) {
        // A negative step is clamped to 0, so the body never turns away from the target.
        float y = Mth.m_14148_(m_146908_(), yawAlvo, Math.max(0f, maxGraus));
        m_146922_(y);
        f_20883_ = y;
        f_20885_ = y;
    }

    /** Aponta a frente para a direção dada; o pitch fica entre -60° e 60°. */
    public void olhar(double dx, double dy, double dz) {
        float y = Orientacao.yawPara(dx, dz);
        m_146922_(y);
        f_20883_ = y;
        f_20885_ = y;
        m_146926_(Mth.m_14036_(Orientacao.pitchPara(dx, dy, dz), -60f, 60f));
    }

    // TIQUE

    @Override
    public void m_8119_() {
        super.m_8119_();

        posicionarPartes();
        if (m_9236_().m_5776_()) return;
        passoServidor();
    }

    /**
     * O tique no servidor: a regra, os avisos, o piloto (quando a intenção não
     * é da regra) e os pontos fracos.
     */
    public void passoServidor() {
        if (m_9236_().m_5776_()) return;
        if (!m_6084_() || m_213877_()) return;

        long t = m_9236_().m_46467_();
        // This runs at most once per game time value, even when passoServidor is called more than
        // once in the same tick.
        if (t == ultimoTique) return;
        ultimoTique = t;
        long agora = RelogioFauna.agoraMs();

        if (!chaveLigada()) {
            sumir();
            return;
        }

        if (casa == null) casa = m_20182_();

        if (corpo.grande()) {
            try {
                HitReactions.suppress(this, 2);
            } catch (RuntimeException | LinkageError erro) { /* segue sem suprimir as reações */ }
        }

        // On the first server tick the conta is created, for medium bodies only, before iniciar
        // runs so the rule already sees it.
        RegraCorpo r = regra();
        if (!iniciado) {
            iniciado = true;
            if (corpo.media()) conta = new ContaMedia();
            r.iniciar(this, agora);
        }

        // While mourning is active the rule takes over fully: no warnings, no pilot, no part
        // repositioning. The weak points are still kept.
        if (r instanceof CarpideiraRegra carp && FaunaLuto.ativo(agora)) {
            carp.luto(this);
            manterPontos();
            return;
        }

        // When either check holds, warnings are dropped and the body is held still with zero
        // velocity. The points are still maintained.
        if (m_21525_() || atordoado()) {
            if (!avisos.isEmpty()) cancelarAvisos();
            mover(Vec3.f_82478_, Vec3.f_82478_);
            manterPontos();
            return;
        }

        r.passo(this, agora);

        // The rule step may remove the body; nothing after it should run on a removed body.
        if (m_213877_()) return;

        if (!avisos.isEmpty()) {
            // Iterates over a copy because a warning's step may cancel warnings or add new ones.
            for (AvisoFauna a : new ArrayList<>(avisos)) a.passo(agora);
            avisos.removeIf(AvisoFauna::acabou);
        }
        if (m_213877_() || !m_6084_()) return;

        // The pilot only moves the body when the intent is not owned by the rule. Zero passos
        // skips it.
        if (intencao.tipo != Intencao.Tipo.REGRA) {
            int passos = RelogioFauna.passos();
            if (passos > 0) piloto.passo(this, intencao, passos);
        }

        // Parts are placed again after the pilot has moved the body.
        posicionarPartes();
        manterPontos();

        // Stale gate entries older than 5000 ms are pruned only once the map holds more than 32
        // attackers.
        if (portao.size() > 32) portao.values().removeIf(x -> agora - x > 5000L);
    }

    /** Com a chave desligada, o corpo some. Se a chave falhar, conta como ligada. */
    private static boolean chaveLigada() {
        try {
            return FaunaEspacoChave.ligada();
        } catch (RuntimeException | LinkageError erro) {

            // A failing key counts as on, so an error there never makes every body vanish.
            return true;
        }
    }

    /** Parado pela postura quebrada. Se o serviço falhar, o corpo não fica parado. */
    private boolean atordoado() {
        try {
            return ChampionsPostureService.isBroken(this);
        } catch (RuntimeException | LinkageError erro) {
            return false;
        }
    }

    /** Remove o corpo sem passar pela morte, avisando a regra antes. */
    public void sumir() {
        if (m_213877_()) return;
        try {
            // A failing rule hook must not stop the removal, so the exception is swallowed and
            // cleanup still runs.
            if (regra != null) regra.aoSumir(this);
        } catch (RuntimeException erro) { /* sumir não pode morrer na mão da regra */ }
        limparServidor();
        m_146870_();
    }

    /** Cancela os avisos e remove os pontos fracos. */
    private void limparServidor() {
        for (AvisoFauna a : new ArrayList<>(avisos)) a.cancelar();
        avisos.clear();
        if (pontos == null) return;
        for (FaunaPontoFraco p : pontos) {
            if (p != null && !p.m_213877_()) p.m_146870_();
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason motivo) {
        // Cleanup runs on any server-side removal, including the removal after the death
        // animation.
        if (!m_9236_().m_5776_()) limparServidor();
        super.m_142687_(motivo);
    }

    // PONTOS FRACOS (a via é o índice do ponto)

    /**
     * Liga, move e apaga os pontos conforme a regra. Cada ponto aceso é uma entidade
     * no mundo; cada apagado não existe. O bitmask dos acesos vai ao cliente.
     */
    private void manterPontos() {
        int n = corpo.pontos().size();
        if (n == 0) return;
        if (pontos == null) pontos = new FaunaPontoFraco[n];

        int acesos = 0;
        for (int i = 0; i < n; i++) {
            boolean ativo = regra().pontoAtivo(this, i);
            FaunaPontoFraco p = pontos[i];

            // Removed or dead point entities are dropped here, so a point that is still active
            // gets a fresh entity on the same pass.
            if (p != null && (p.m_213877_() || !p.m_6084_())) {
                pontos[i] = null;
                p = null;
            }
            if (ativo) {
                // One bit per point index; with points 0 and 2 lit the mask is 5.
                acesos |= 1 << i;
                if (p == null) {
                    p = FaunaPontoFraco.criar(this, i, corpo.pontos().get(i).tamanho());
                    if (p != null) {
                        posicionarPonto(p);
                        // The reference is kept only if the level accepted the spawn; otherwise
                        // the next tick tries again.
                        if (m_9236_().m_7967_(p)) pontos[i] = p;
                    }
                } else {
                    posicionarPonto(p);
                }
            } else if (p != null) {
                p.m_146870_();
                pontos[i] = null;
            }
        }

        // Written only on change, so an unchanged mask sends no update.
        if (f_19804_.m_135370_(PONTOS) != acesos) f_19804_.m_135381_(PONTOS, acesos);

        espelharVida();
    }

    /** Copia a vida exata do corpo para cada ponto aceso, no máximo a cada 250 ms. */
    private void espelharVida() {
        long agora = RelogioFauna.agoraMs();
        // The timer starts at -1, so the first call always passes; after that, at most one copy
        // every 250 ms.
        if (pontos == null || espelhoMs >= 0 && agora - espelhoMs < 250L) return;
        if (!ChampionsExactHealthService.isExact(this)) return;
        espelhoMs = agora;

        BigDecimal atual = ChampionsExactHealthService.current(this);
        BigDecimal max = ChampionsExactHealthService.maximum(this);
        if (atual == null || max == null || max.signum() <= 0) return;

        // Points are written only when the body's health changed since the last copy or their
        // maximum differs from the body's.
        boolean mudou = vidaEspelhada == null || vidaEspelhada.compareTo(atual) != 0;
        for (FaunaPontoFraco p : pontos) {
            if (p == null || p.m_213877_() || !ChampionsExactHealthService.isExact(p)) continue;
            boolean novo = ChampionsExactHealthService.maximum(p).compareTo(max) != 0;
            if (!mudou && !novo) continue;
            try {
                if (novo) ChampionsExactHealthService.setMaximum(p, max);
                // A point is never set below 1, so copying a body at 0 health cannot kill the
                // point through health.
                ChampionsExactHealthService.setCurrentSilently(p, atual.max(BigDecimal.ONE));
                ChampionsExactHealthService.syncToTracking(p);
            } catch (RuntimeException falha) {
                aviso("espelho", falha);
            }
        }
        // Recorded even when some point writes failed; those points are only written again after
        // the next health change.
        vidaEspelhada = atual;
    }

    /**
     * Um golpe sobre o ponto {@code p}. Só vale com o ponto ativo e o portão do
     * atacante aberto; a regra pode consumir o golpe, senão o dano vai ao corpo
     * pela via do ponto.
     *
     * @return se o golpe contou.
     */
    boolean golpeNoPonto(FaunaPontoFraco p, DamageSource fonte, float dano) {
        LivingEntity atk = atacante(fonte);
        if (atk == null || atk == this || !m_6084_()) return false;
        long agora = RelogioFauna.agoraMs();

        int i = p.indice();
        RegraCorpo r = regra();
        if (r == null || !r.pontoAtivo(this, i)) return false;

        // The gate is checked before the rule can consume the hit, and it is stamped even if the
        // damage below ends up refused.
        if (!portao(atk.m_20148_(), agora)) return false;

        // A consumed hit deals no damage but still counts. It credits the conta only to a player
        // whose squared distance is within conta.raio squared.
        if (r.consumir(this, i, atk, fonte, agora)) {
            if (conta != null && atk instanceof ServerPlayer jp
                    && jp.m_20280_(this) <= Math.pow(ConfigCorpo.num("conta.raio"), 2)) {
                conta.golpeDireto(jp.m_20149_(), jp.m_36316_().getName(), 1.0, agora);
            }
            aoFerido(atk, fonte, agora);
            return true;
        }

        // The previous pair is saved and restored in finally, so a hit on another body nested
        // inside this one leaves the outer via intact when it returns.
        int[] via = VIA.get();
        int antesCorpo = via[0];
        int antes = via[1];
        via[0] = m_19879_();
        via[1] = i;
        try {
            // With an active envelope the exact incoming amount is applied through the
            // exact-health service; otherwise the float damage goes through the normal path.
            if (ChampionsExactHealthService.hasActiveEnvelope(p)) {
                BigDecimal real = lerEnvelope(p);
                if (real != null && real.signum() > 0) {
                    return ChampionsExactHealthService.damage(atk, this, real, fonte, true,
                            UUID.randomUUID(), habilidade(atk), BigDecimal.ZERO, null);
                }
            }
            return m_6469_(fonte, dano);
        } finally {
            via[0] = antesCorpo;
            via[1] = antes;
        }
    }

    /** Um golpe que uma parte do corpo recebeu: passa pelo portão e vai ao corpo com a via {@code -2}. */
    boolean ferirPelaParte(FaunaParte parte, DamageSource fonte, float dano) {
        LivingEntity atk = atacante(fonte);
        // A hit with no living attacker skips the gate.
        if (atk != null && !portao(atk.m_20148_(), RelogioFauna.agoraMs())) return false;
        int[] via = VIA.get();
        int antesCorpo = via[0];
        int antes = via[1];
        via[0] = m_19879_();
        via[1] = -2;
        try {
            return m_6469_(fonte, dano);
        } finally {
            via[0] = antesCorpo;
            via[1] = antes;
        }
    }

    /** Um golpe por atacante a cada janela. */
    private boolean portao(UUID quem, long agora) {
        // The time is stored only when a hit passes, so repeated hits do not extend the window.
        // With a 500 ms window, hits at 0, 300 and 600 ms let the ones at 0 and 600 through.
        Long t = portao.get(quem);
        long janela = ConfigCorpo.ms("ponto.portaoMs");
        if (t != null && agora - t < janela) return false;
        portao.put(quem, agora);
        return true;
    }

    /** O dano REAL que passou pelo portão de dano para este alvo; o envelope é consumido. */
    private static BigDecimal lerEnvelope(LivingEntity p) {
        try {
            ChampionsExactHealthService.seedActiveEnvelope(p);
            CompoundTag pd = p.getPersistentData();
            String s = pd.m_128461_("ChampionsExactIncomingDamage");
            // Both keys are removed after reading, so the same incoming damage cannot be read
            // twice.
            pd.m_128473_("ChampionsExactIncomingDamage");
            pd.m_128473_("ChampionsExactIncomingDamageAt");
            // A missing or blank value gives null, and the caller then falls back to the float
            // damage.
            return s == null || s.isBlank() ? null : new BigDecimal(s.trim());
        } catch (RuntimeException falha) {
            return null;
        }
    }

    private static String habilidade(LivingEntity atk) {
        try {
            ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(atk.m_20148_());
            ChampionsCombatEngine.Session s = lease == null ? null : ChampionsCombatEngine.byId(lease.session());
            return ChampionsCombatDamageGateway.abilityMarcada(
                    s == null ? "dragonminez:champions_combat" : s.ability());
        } catch (RuntimeException | LinkageError falha) {
            return "dragonminez:champions_combat";
        }
    }

    /** A entidade viva por trás do golpe: o atacante, ou o dono do projétil. */
    public static LivingEntity atacante(DamageSource fonte) {
        if (fonte == null) return null;
        if (fonte.m_7639_() instanceof LivingEntity l) return l;
        if (fonte.m_7640_() instanceof Projectile pr
                && pr.m_19749_() instanceof LivingEntity o) return o;
        return null;
    }

    /**
     * A via do golpe que está entrando agora neste corpo ({@code -2} pela parte),
     * ou {@code -1} se não houver.
     */
    public int viaAtual() {
        int[] v = VIA.get();
        // The via only counts when it was stored for this body's id; a value set for another body
        // on the same thread reads as -1.
        return v[0] == m_19879_() ? v[1] : -1;
    }

    @Override
    public boolean m_6469_(DamageSource fonte, float dano) {
        if (m_9236_().m_5776_()) return false;

        // This damage type goes straight to the parent, without the rule's aoFerido hook.
        if (fonte.m_276093_(DamageTypes.f_286979_)) return super.m_6469_(fonte, dano);

        boolean ok = super.m_6469_(fonte, dano);

        // The rule is told about the hit only when the parent accepted the damage.
        if (ok) {
            LivingEntity atk = atacante(fonte);
            if (atk != null) aoFerido(atk, fonte, RelogioFauna.agoraMs());
        }
        return ok;
    }

    private void aoFerido(LivingEntity atk, DamageSource fonte, long agora) {
        // Only players are recorded for kill credit; mobs that hit the body leave ultimoGolpe
        // unchanged.
        if (atk instanceof ServerPlayer p) ultimoGolpe = p.m_20148_();
        RegraCorpo r = regra();
        if (r != null) {
            try {
                r.aoFerido(this, atk, fonte, agora);
            } catch (RuntimeException falha) {
                aviso("aoFerido", falha);
            }
        }
    }

    /** Multiplicador de dano da regra para a via atual; 1 na falta ou falha da regra. */
    public double multiplicadorAgora(LivingEntity atk, DamageSource fonte) {
        RegraCorpo r = regra();
        if (r == null) return 1.0;
        try {
            double m = r.multiplicador(this, viaAtual(), atk, fonte);
            // A NaN or infinite multiplier becomes 1, and a negative one becomes 0.
            return Double.isFinite(m) ? Math.max(0.0, m) : 1.0;
        } catch (RuntimeException falha) {
            aviso("multiplicador", falha);
            return 1.0;
        }
    }

    /**
     * O teto de dano para o corpo que a regra não deixa morrer: metade da vida
     * acima de 1. Nulo = sem teto.
     */
    public BigDecimal tetoDano(BigDecimal vidaAtual) {
        RegraCorpo r = regra();
        if (r == null || r.podeMorrer(this) || vidaAtual == null) return null;

        // Half of the health above 1, never below 0. At 101 health the cap is 50; at 1 or less it
        // is 0.
        return vidaAtual.subtract(BigDecimal.ONE).max(BigDecimal.ZERO)
                .multiply(new BigDecimal("0.5"));
    }

    // AVISOS

    /** Abre o aviso (até três vivos; o mais velho some primeiro). */
    public AvisoFauna avisar(AvisoFauna a) {
        if (a == null) return null;
        while (avisos.size() >= 3) avisos.remove(0).cancelar();
        // Once three warnings are open, the oldest is cancelled before the new one is added.
        avisos.add(a);
        a.abrir();
        return a;
    }

    /** Cancela todos os avisos abertos. */
    public void cancelarAvisos() {
        for (AvisoFauna a : new ArrayList<>(avisos)) a.cancelar();
        avisos.clear();
    }

    // JOGADORES PRÓXIMOS

    public List<ServerPlayer> jogadores(double raio) {
        List<ServerPlayer> out = new ArrayList<>();
        if (!(m_9236_() instanceof ServerLevel nivel)) return out;
        Vec3 c = centro();
        double r2 = raio * raio;
        for (ServerPlayer p : nivel.m_6907_()) {
            if (!p.m_6084_() || p.m_5833_() || p.m_7500_()) continue;
            if (p.m_20238_(c) <= r2) out.add(p);
        }

        // The nearest player comes first.
        out.sort((a, b) -> Double.compare(a.m_20238_(c), b.m_20238_(c)));
        return out;
    }

    // ANIMAÇÃO (o servidor dispara, o cliente toca; a idle é do laço do controller)

    /** Dispara um clipe do corpo, se existir. O laço vem de {@link Regras#laco}. */
    public void tocar(String clipe) {
        if (m_9236_().m_5776_() || clipe == null) return;
        // A clip this body does not define is silently ignored.
        if (!corpo.temClipe(clipe)) return;
        triggerAnim(CONTROLE, clipe);
    }

    // MORTE E REMOÇÃO

    @Override
    public void m_6667_(DamageSource fonte) {
        // The parent death logic runs on every call, but the rule work below runs only on the
        // first.
        boolean primeira = !morreu;
        morreu = true;

        super.m_6667_(fonte);

        if (!primeira || m_9236_().m_5776_()) return;

        RegraCorpo r = regra();
        tocar(r == null ? "morre" : r.clipeMorte(this));
        cancelarAvisos();
        if (pontos != null) {
            for (FaunaPontoFraco p : pontos) {
                if (p != null && !p.m_213877_()) p.m_146870_();
            }
        }
        try {
            if (r != null) r.aoMorrer(this, fonte);
        } catch (RuntimeException falha) {
            aviso("aoMorrer", falha);
        }
    }

    /** Remove o corpo só quando o clipe de morte acabou (no mínimo 20 tiques). */
    @Override
    protected void m_6153_() {
        f_20919_++;
        // On the client no rule exists, so the default death clip sets the length there.
        RegraCorpo r = m_9236_().m_5776_() ? null : regra();
        String clipe = r == null ? "morre" : r.clipeMorte(this);

        // Milliseconds become ticks at 50 ms per tick, plus 2. The 2000 ms default gives 42 ticks,
        // and the result never drops below 20.
        long ticks = Math.max(20L, corpo.clipeMs(clipe, 2000L) / 50L + 2L);
        if (f_20919_ >= ticks && !m_9236_().m_5776_()) {
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    // SONS (nenhum)

    @Override protected SoundEvent m_7515_() { return null; }
    @Override protected SoundEvent m_7975_(DamageSource fonte) { return null; }
    @Override protected SoundEvent m_5592_() { return null; }

    // GECKOLIB (controller único: base)

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller, with a 4-tick transition. Triggered clips and the loop share it, so a
        // trigger replaces the loop while it plays.
        AnimationController<FaunaEspacoEntity> base = new AnimationController<>(this, CONTROLE, 4, this::laco);

        for (CorpoDef.Clipe c : corpo.clipes()) {
            // Trigger names are the bare clip names. The animation ids carry the species prefix,
            // for example remador_filhote.morre.
            base.triggerableAnim(c.nome(), RawAnimation.begin().thenPlay(especie + "." + c.nome()));
        }
        controllers.add(base);
    }

    private PlayState laco(AnimationState<FaunaEspacoEntity> s) {
        String nome = Regras.laco(especie, estado());
        if (nome != null && corpo.temClipe(nome)) {
            return s.setAndContinue(RawAnimation.begin().thenLoop(especie + "." + nome));
        }

        // With no loop for the current state, the controller stops instead of holding the last
        // clip.
        return PlayState.STOP;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // SAVE/LOAD

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
    }

    /**
     * Only the throwable's toString is logged, without the stack trace.
     */
    static void aviso(String onde, Throwable falha) {
        LoggerFactory.getLogger("DMZ/Fauna")
                .warn("[fauna c3] {}: {}", onde, falha.toString());
    }
}
