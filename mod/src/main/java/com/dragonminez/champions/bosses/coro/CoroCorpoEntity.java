package com.dragonminez.champions.bosses.coro;

import com.dragonminez.champions.bosses.comum.anim.RelogioSuave;
import com.dragonminez.champions.bosses.coro.cliente.CoroLonge;
import com.dragonminez.champions.bosses.coro.suave.FaseSuave;
import com.dragonminez.champions.bosses.coro.suave.PoseEstado;
import com.dragonminez.champions.fight.client.FightController;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.joml.Vector3f;

import software.bernie.geckolib.core.animation.AnimatableManager;

/**
 * O corpo do Coro: uma âncora fixa, posicionada pelo servidor, com caixas de dano por região.
 *
 * Ele nunca anda, nunca empurra e nunca é empurrado; posição, postura e clipe vêm dos comandos do servidor.
 */
public class CoroCorpoEntity extends DBSagasEntity {

    /** Clipe atual (uma das constantes abaixo), o relógio do corpo e o ritmo do clipe. */
    private static final EntityDataAccessor<String> CLIPE =
            SynchedEntityData.m_135353_(CoroCorpoEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Seconds on the body clock, published every 500 ms by passoServidor and on every tocar.
     */
    private static final EntityDataAccessor<Float> TEMPO =
            SynchedEntityData.m_135353_(CoroCorpoEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Multiplier on clip time: 2 plays the clip twice as fast.
     */
    private static final EntityDataAccessor<Float> RITMO =
            SynchedEntityData.m_135353_(CoroCorpoEntity.class, EntityDataSerializers.f_135029_);
    /** Raiz do corpo, de onde a pose é montada. */
    private static final EntityDataAccessor<Vector3f> RAIZ =
            SynchedEntityData.m_135353_(CoroCorpoEntity.class, EntityDataSerializers.f_268676_);
    /** Para onde o corpo aponta, em graus. */
    private static final EntityDataAccessor<Float> YAW =
            SynchedEntityData.m_135353_(CoroCorpoEntity.class, EntityDataSerializers.f_135029_);
    /** Postura: bits {@link #MAOS}, {@link #DE_PE} e {@link #TORRES}. */
    private static final EntityDataAccessor<Byte> ESTADO =
            SynchedEntityData.m_135353_(CoroCorpoEntity.class, EntityDataSerializers.f_135027_);
    /** Fração das torres ainda acesas. */
    private static final EntityDataAccessor<Float> ACESAS =
            SynchedEntityData.m_135353_(CoroCorpoEntity.class, EntityDataSerializers.f_135029_);
    /** Instante do relógio do corpo em que o clipe atual começou. */
    private static final EntityDataAccessor<Float> INICIO =
            SynchedEntityData.m_135353_(CoroCorpoEntity.class, EntityDataSerializers.f_135029_);

    // --- A coleção de clipes do modelo ---

    public static final String C = "animation.coro.";
    /**
     * IDLE, CANTO and SILENCIO loop in CoroControle. Every other clip plays once and holds.
     */
    public static final String IDLE = C + "idle";
    public static final String CANTO = C + "canto";
    public static final String SILENCIO = C + "silencio";
    public static final String ENTRADA = C + "entrada";
    public static final String ABRIR = C + "abrir";
    public static final String OUVIR = C + "ouvir";
    public static final String SINO = C + "sino_bate";
    public static final String PALMAS = C + "palmas";
    public static final String INSPIRA = C + "inspira";
    public static final String LEVANTAR = C + "levantar";
    public static final String RACHADO = C + "rachado";
    public static final String QUEDA = C + "queda";

    // --- Bits do estado ---

    public static final byte MAOS = 1 << 0;
    /** De pé. */
    public static final byte DE_PE = 1 << 1;
    /** As torres começaram a cair. */
    public static final byte TORRES = 1 << 2;

    /**
     * These are the same 24 × 80 used as literals in getCoreDimensions and the entity type
     * builder, so change them together.
     */
    public static final float LARGURA_PORTA = 24.0F;
    public static final float ALTURA_PORTA = 80.0F;

    // --- Assento ---

    public final CoroPose pose = new CoroPose();

    // --- Relógio do clipe no servidor ---

    private double tempoBase;
    /**
     * -1 means nothing has played yet. tempoServidor then returns 0, and passoServidor starts
     * IDLE.
     */
    private long tempoBaseMs = -1;
    /**
     * Far enough below any world time that the first subtraction cannot overflow and always
     * reaches the 500 ms threshold.
     */
    private long ultimaSincMs = Long.MIN_VALUE / 4; // sem sincronização nenhuma ainda

    // --- Relógio do cliente ---

    /** Base do relógio do corpo, em milissegundos, publicado a cada sincronização ({@link #TEMPO}). */
    private long relogioBaseMs = -1;
    /**
     * Client clock, fed with one sample per TEMPO update.
     */
    private final RelogioSuave relogio = new RelogioSuave();
    private boolean relogioSaltou; // o relógio do cliente saltou desde a última consulta

    /**
     * -1 until the client first sees the TORRES bit. It is set only once.
     */
    private long torresDesdeNanos = -1;
    /**
     * Creation instant of this instance, used to tell how long the client has had the entity.
     */
    private final long vistoDesdeNanos = System.nanoTime();

    public final PoseEstado suave = new PoseEstado();
    public final FaseSuave dePe = new FaseSuave(1.2, 2.8);
    public final CoroVida vida = new CoroVida();

    /** Último estado, yaw e raiz aplicados às caixas. */
    private byte estadoPosto = -1;
    /**
     * NaN never equals anything, so the first atualizar always rebuilds the boxes.
     */
    private float yawPosto = Float.NaN;
    private final Vector3f raizPosta = new Vector3f(Float.NaN, 0, 0);

    /**
     * Nasce sem física, sem AI e sem gravidade; fica persistente e não dá experiência.
     */
    public CoroCorpoEntity(EntityType<? extends Monster> type, Level world) {
        super(type, world);
        this.f_19794_ = true;
        this.m_21557_(true);
        this.m_20242_(true);
        this.m_21530_();
        this.f_21364_ = 0;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults: IDLE at rhythm 1, no posture bits, and all towers lit.
        this.f_19804_.m_135372_(CLIPE, IDLE);
        this.f_19804_.m_135372_(TEMPO, 0.0F);
        this.f_19804_.m_135372_(RITMO, 1.0F);
        this.f_19804_.m_135372_(RAIZ, new Vector3f());
        this.f_19804_.m_135372_(YAW, 0F);
        this.f_19804_.m_135372_(ESTADO, (byte) 0);
        this.f_19804_.m_135372_(ACESAS, 1.0F);
        this.f_19804_.m_135372_(INICIO, 0F);
    }

    // --- As caixas ---

    @Override
    public boolean hasHitboxParts() {
        return true;
    }

    @Override
    protected EntityDimensions getCoreDimensions() {
        return EntityDimensions.m_20398_(24.0F, 80.0F);
    }

    @Override
    protected DBSagasPart[] createHitboxParts() {
        // Region 0 gets no CoroParte, so TODAS[i] goes into pecas[i - 1].
        DBSagasPart[] pecas = new DBSagasPart[CoroRegiao.N - 1]; // a primeira região é a própria entidade
        for (int i = 1; i < CoroRegiao.N; i++) {
            pecas[i - 1] = new CoroParte(this, CoroRegiao.TODAS[i]);
        }
        return pecas;
    }

    /** Marca a região atingida para quem bateu e segue com o dano normal. */
    @Override
    public boolean receivePartDamage(DamageSource fonte, float valor, DBSagasPart parte) {
        // Only a living source is credited with a region. A null source skips the mark, but the
        // damage still goes through.
        if (parte instanceof CoroParte p && fonte != null
                && fonte.m_7639_() instanceof LivingEntity jogador) {
            CoroAlcance.marcar(jogador, this, p.regiao);
        }
        return super.receivePartDamage(fonte, valor, parte);
    }

    // --- Comandos (servidor) ---

    /** Coloca a raiz do corpo e vira corpo e cabeça para o yaw dado. */
    public void colocar(double x, double y, double z, float yawInicial) {
        // atualizar runs right away, so the boxes move in this same call instead of on the next
        // step.
        this.f_19804_.m_135381_(RAIZ, new Vector3f((float) x, (float) y, (float) z));
        this.f_19804_.m_135381_(YAW, yawInicial);
        this.m_146922_(yawInicial);
        this.m_5616_(yawInicial);
        this.m_5618_(yawInicial);
        atualizar();
    }

    /**
     * Toca um clipe da coleção. {@code tempoBase} é o tempo do clipe no instante {@code tempoBaseMs};
     * o ritmo acelera o clipe.
     */
    public void tocar(String clipe, double tempoBase, double ritmo, long tempoBaseMs) {
        this.tempoBase = tempoBase;
        this.tempoBaseMs = tempoBaseMs;
        // The first call fixes the zero of the body clock.
        double relogio = relogioCorpo(tempoBaseMs);
        // A null or empty clip is stored as IDLE, the same fallback clipe() uses on read.
        this.f_19804_.m_135381_(CLIPE, clipe != null && !clipe.isEmpty() ? clipe : IDLE);
        this.f_19804_.m_135381_(RITMO, (float) ritmo);
        // O início do clipe vai junto: o cliente conta o tempo do clipe a partir dele.
        this.f_19804_.m_135381_(INICIO, (float) CoroRelogio.inicioDoClipe(relogio, tempoBase, ritmo));
        // O relógio sobe junto com o clipe novo.
        this.f_19804_.m_135381_(TEMPO, (float) relogio);
        // Counts as a sync, so the 500 ms timer restarts from here.
        this.ultimaSincMs = tempoBaseMs;
    }

    /** Tempo do corpo em segundos, contado da primeira chamada. */
    private double relogioCorpo(long tempoAtualMs) {
        if (relogioBaseMs < 0) relogioBaseMs = tempoAtualMs;
        // With base 1000 ms and now 3500 ms, the result is 2.5 s.
        return (tempoAtualMs - relogioBaseMs) / 1000.0;
    }

    /** Troca os bits da postura (só sincroniza quando mudam). */
    public void estado(byte bitsNovos) {
        if (this.f_19804_.m_135370_(ESTADO) != bitsNovos) {
            this.f_19804_.m_135381_(ESTADO, bitsNovos);
        }
    }

    public byte estado() {
        return this.f_19804_.m_135370_(ESTADO);
    }

    /** Atualiza a fração de torres acesas. Mudanças abaixo de 0,01 não sincronizam, salvo ao chegar a 1. */
    public void acesas(float pipocas) {
        // Moving 0.995 to 1.0 differs by only 0.005. The second condition still sends it.
        if (Math.abs(this.f_19804_.m_135370_(ACESAS) - pipocas) >= 0.01F
                || (pipocas >= 1.0F && this.f_19804_.m_135370_(ACESAS) < 1.0F)) {
            this.f_19804_.m_135381_(ACESAS, pipocas);
        }
    }

    public float acesas() {
        return this.f_19804_.m_135370_(ACESAS);
    }

    // --- Em movimento (servidor) ---

    /** Tempo do clipe no instante dado, em segundos. */
    public double tempoServidor(long tempoMundoMs) {
        if (tempoBaseMs < 0) return 0;
        // Example: tempoBase 2, 1500 ms elapsed, ritmo 2 gives 2 + 1.5 × 2 = 5 s.
        return tempoBase + (tempoMundoMs - tempoBaseMs) / 1000.0 * this.f_19804_.m_135370_(RITMO);
    }

    /** Passo do servidor: começa no idle se nada tocou ainda, sincroniza o relógio do corpo a cada meio
     *  segundo, reposiciona as caixas e zera a velocidade. */
    public void passoServidor(long tempoMundoMs) {
        // The first step plays IDLE from 0 at rhythm 1. That call also publishes TEMPO and
        // restarts the sync timer.
        if (tempoBaseMs < 0) tocar(IDLE, 0, 1, tempoMundoMs);
        if (tempoMundoMs - ultimaSincMs >= 500) {
            ultimaSincMs = tempoMundoMs;
            this.f_19804_.m_135381_(TEMPO, (float) relogioCorpo(tempoMundoMs));
        }
        atualizar();
        // Velocity is cleared every step; position comes only from atualizar.
        this.m_20256_(Vec3.f_82478_);
    }

    /** Refaz a pose e as caixas a partir da postura publicada e leva a entidade aos pés da pose. */
    private void atualizar() {
        Vector3f raiz = this.f_19804_.m_135370_(RAIZ);
        byte estado = this.f_19804_.m_135370_(ESTADO);
        float yaw = this.f_19804_.m_135370_(YAW);
        // As caixas só são remontadas quando raiz, yaw ou estado mudam.
        if (estado != estadoPosto || yaw != yawPosto
                || raiz.x != raizPosta.x || raiz.y != raizPosta.y || raiz.z != raizPosta.z) {
            estadoPosto = estado;
            yawPosto = yaw;
            raizPosta.set(raiz);
            pose.colocar(raiz.x, raiz.y, raiz.z, yaw,
                    (estado & CoroCorpoEntity.MAOS) != 0, (estado & CoroCorpoEntity.DE_PE) != 0);
            // Parts may not exist yet; the loop is then skipped and retried on the next change.
            PartEntity<?>[] partes = this.getParts();
            if (partes != null) {
                for (PartEntity<?> parte : partes) {
                    if (parte instanceof CoroParte p) {
                        // The pose is indexed by the region's ordinal.
                        int i = p.regiao.ordinal();
                        p.mover(pose.minX(i), pose.minY(i), pose.minZ(i),
                                pose.maxX(i), pose.maxY(i), pose.maxZ(i));
                    }
                }
            }
        }
        double[] pe = pose.peDaEntidade();
        // Position is only set when some axis is off by more than 0.05, so small drift causes no
        // update.
        if (Math.abs(pe[0] - this.m_20185_()) > 0.05 || Math.abs(pe[1] - this.m_20186_()) > 0.05
                || Math.abs(pe[2] - this.m_20189_()) > 0.05) {
            this.m_6034_(pe[0], pe[1], pe[2]);
        }
    }

    // --- Postura publicada ---

    public Vector3f raiz() {
        return this.f_19804_.m_135370_(RAIZ);
    }

    public float yawCorpo() {
        return this.f_19804_.m_135370_(YAW);
    }

    public String clipe() {
        String clipe = this.f_19804_.m_135370_(CLIPE);
        return clipe != null && !clipe.isEmpty() ? clipe : IDLE;
    }

    /** Tempo real desde que as torres começaram a cair, em segundos; negativo antes disso. */
    public double torresCaindo() {
        // The server never sets torresDesdeNanos, so on the server this always returns -1.
        if (torresDesdeNanos < 0) return -1;
        double t = (System.nanoTime() - torresDesdeNanos) / 1_000_000_000.0;
        return t < 0 ? -1 : t; // o instante da queda ainda não passou
    }

    // --- Sincronia com o servidor (cliente) ---

    @Override
    public void m_7350_(EntityDataAccessor<?> dado) {
        super.m_7350_(dado);
        // Everything below runs only on the client.
        if (!m_9236_().m_5776_()) return;
        if (TEMPO.equals(dado)) {
            // Each TEMPO update becomes one sample paired with the local nanoTime.
            relogio.amostra(this.f_19804_.m_135370_(TEMPO), System.nanoTime());
        }
        // Only the first time the bit is seen counts. Later toggles and clearing the bit do not
        // restart the timer.
        if (ESTADO.equals(dado) && (this.f_19804_.m_135370_(ESTADO) & CoroCorpoEntity.TORRES) != 0
                && torresDesdeNanos < 0) {
            long agora = System.nanoTime();
            // Passes how long this client has had the entity, in seconds.
            torresDesdeNanos = CoroRelogio.inicioDaQueda(agora, (agora - vistoDesdeNanos) / 1e9);
        }
    }

    /** Tempo do clipe atual no relógio do cliente, em segundos. */
    public double tempoCliente() {
        // Before the first TEMPO sample the clip time is 0.
        if (!relogio.tem()) return 0;
        double agora = relogio.agora(System.nanoTime());
        // The jump is latched so relogioSaltou reports it even after several calls here.
        if (relogio.saltou()) relogioSaltou = true;
        return CoroRelogio.tempoDoClipe(agora, this.f_19804_.m_135370_(INICIO),
                this.f_19804_.m_135370_(RITMO));
    }

    /** {@code true} uma vez depois que o relógio do cliente saltou; a consulta limpa o aviso. */
    public boolean relogioSaltou() {
        // Read and clear: a second call returns false until the next jump.
        boolean saltou = relogioSaltou;
        relogioSaltou = false;
        return saltou;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20256_(Vec3.f_82478_);
        if (m_9236_().m_5776_()) {
            // The client rebuilds too, so its boxes follow the synced posture.
            atualizar(); // alinha ao que foi sincronizado
            manterSecao();
        }
    }

    /** Última seção conhecida no cliente. */
    private long secaoCliente = Long.MIN_VALUE;
    /**
     * Flips on each section change. Because secaoCliente starts at Long.MIN_VALUE, the first
     * manterSecao always moves the entity.
     */
    private boolean empurrao;

    @Override
    public BlockPos m_20183_() {
        BlockPos boca = super.m_20183_();
        // No cliente a posição de bloco passa por CoroLonge.
        return m_9236_() != null && m_9236_().m_5776_() ? CoroLonge.visivel(boca) : boca;
    }

    /** No cliente, ao mudar de seção, desloca a entidade um mínimo para que a seção dela seja refeita. */
    public void manterSecao() {
        if (!m_9236_().m_5776_()) return;
        // Uses the overridden block position, so on the client the section comes from
        // CoroLonge.visivel.
        long secao = SectionPos.m_175568_(m_20183_());
        if (secao == secaoCliente) return;
        secaoCliente = secao;
        empurrao = !empurrao; // alterna o sentido para não derivar
        // The sign alternates, so two section changes cancel out and leave the entity at its
        // original position.
        m_20343_(m_20185_(), m_20186_() + (empurrao ? 1e-5 : -1e-5), m_20189_());
    }

    // --- Animação ---

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // CoroControle runs on both sides; FightController is added only on the client.
        controllers.add(new CoroControle(this));
        // O FightController só existe no cliente.
        if (m_9236_().m_5776_()) {
            controllers.add(new FightController<>(this));
        }
    }

    @Override
    public void m_7023_(Vec3 mov) {
        // nunca anda sozinho
    }

    @Override
    public void m_6478_(MoverType tipo, Vec3 mov) {
        // nunca anda sozinho
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_6138_() {
        // não empurra ninguém
    }

    @Override
    public void m_7334_(Entity empurrador) {
        // não é empurrado
    }

    @Override
    public void m_5997_(double x, double y, double z) {
        // ignorado: só os comandos decidem onde ele fica
    }

    @Override
    public void m_147240_(double x, double y, double z) {
        // idem
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_6785_(double dist) {
        return false; // nunca some por distância
    }

    @Override
    public void m_6043_() {
    }

    @Override
    public boolean m_6783_(double dist) {
        return true;
    }

    /** Caixa de culling larga, para o corpo gigante não sumir da tela. */
    @Override
    public AABB m_6921_() {
        return this.m_20191_().m_82400_(320.0D);
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensoes) {
        return dimensoes.f_20378_ * 0.5F;
    }

    @Override
    public String getGeckolibModelName() {
        return "coro";
    }

    @Override
    public int m_8085_() {
        return 0;
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (!m_9236_().m_5776_()) {
            this.getPersistentData().m_128379_("ChampionsNpcRhythmOff", true);
            // Registration here pairs with saiu in onRemovedFromWorld, both on the server only.
            CoroAlcance.entrou(this);
        }
    }

    @Override
    public void onRemovedFromWorld() {
        if (!m_9236_().m_5776_()) {
            // Unregistered before super runs removal.
            CoroAlcance.saiu(this);
        }
        super.onRemovedFromWorld();
    }
}
