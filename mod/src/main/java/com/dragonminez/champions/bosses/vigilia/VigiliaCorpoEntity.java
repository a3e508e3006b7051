package com.dragonminez.champions.bosses.vigilia;

import com.dragonminez.champions.bosses.comum.BossDistanciaAoCorpo;
import com.dragonminez.champions.bosses.comum.anim.MolaCritica;
import com.dragonminez.champions.fight.client.FightController;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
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

import software.bernie.geckolib.core.animation.AnimatableManager;

/**
 * A Vigilia: o boss inteiro num unico {@link DBSagasEntity}. A pose (mira, giro das rodas, posicao
 * de cada olho) e decodificada a partir de um relogio de luta em {@link #atualizarPose(double)}, e
 * as partes hitbox (olhos, pupila e cascas das rodas) sao movidas por codigo em {@link #moverPartes()}.
 *
 * <p>O servidor avanca a pose em {@link #passoServidor(double)}; o cliente a deriva no
 * {@link #m_8119_} do {@code tLutaCliente} ou do {@code t0} sincronizado.
 *
 * <p>O corpo nao se move por fisica, navegacao nem empurrao: esses caminhos sao no-op.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class VigiliaCorpoEntity extends DBSagasEntity implements BossDistanciaAoCorpo {

    private static final EntityDataAccessor<Integer> FASE =
            SynchedEntityData.m_135353_(VigiliaCorpoEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> OLHOS =
            SynchedEntityData.m_135353_(VigiliaCorpoEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> MARCADO =
            SynchedEntityData.m_135353_(VigiliaCorpoEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ESTADO =
            SynchedEntityData.m_135353_(VigiliaCorpoEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> T0 =
            SynchedEntityData.m_135353_(VigiliaCorpoEntity.class, EntityDataSerializers.f_244073_);
    /** Bits de {@code ESTADO}: <b>exposta</b> (bit 1) e <b>olhar total</b> (bit 2). */
    public static final int ESTADO_EXPOSTA = 1;
    public static final int ESTADO_OLHAR_TOTAL = 2;
    /** Os 18 bits de {@code OLHOS} ligados (bit {@code i} = olho {@code i} fechado). */
    public static final int TODOS_FECHADOS = 0x3FFFF;

    /** Prefixo dos clipes de animacao da Vigilia. */
    public static final String CLIPE = "animation.vigilia.";
    public static final String CLIPE_IDLE = CLIPE + "idle";
    public static final String CLIPE_PUPILA = CLIPE + "pupila";
    public static final String CLIPE_EXPOSTA = CLIPE + "exposta";
    public static final String CLIPE_REVELAR = CLIPE + "revelar";
    public static final String CLIPE_DESLOCAR = CLIPE + "deslocar";

    /** Cliente: se for um {@link Consumer}, recebe {@code {x, y, z, yaw}} a cada {@link #m_6453_}. */
    public Object estadoCliente;

    // ---------- Relogio de luta ----------
    /** Cliente: o {@code tLuta} usado no {@code m_8119_}; {@code NaN} = usa o {@code t0}. */
    public double tLutaCliente = Double.NaN;

    /** Ja foi colocado pelo menos uma vez ({@link #colocarCentro}). */
    boolean colocado;

    // ---------- Rig ----------
    private double pracaX;
    private double pracaY;
    private double pracaZ;
    // Lado da caixa de cada olho no chao.
    private double caixaOlho = 7.0;
    private boolean temPraca;
    private VigiliaOlhar.Farol farol;
    private int semente;

    // Vetores pre-alocados (reusados a cada decodificacao).
    private final double[] tmp3 = new double[3];
    private final double[] tmp4 = new double[4];
    private final double[] sai3 = new double[3];
    private final double[] sai2 = new double[2];

    /** Posicao de mundo de cada olho (guia das partes hitbox) e o giro por roda. */
    private final double[][] olhosMundo = new double[18][3];
    private final double[] giroYaw = new double[3];
    private final double[] giroPitch = new double[3];
    private final double[] rolo = new double[3];

    /** A mira (pitch) decodificada da pose. */
    private double miraX;

    private double tPose;

    // ---------- Modo no ar ----------
    private boolean noAr;
    private double olhoFolga = 1.5;
    private double cascaFolga = 1.0;
    /** Folga da hitbox da pupila no ar. */
    private double pupilaFolga = 1.0;
    private double olhoLadoAr = 10.0; // lado da caixa de cada olho no ar
    private double nucleoFase4 = 2.3; // escala alvo do nucleo a partir da fase 3, no ar

    // ---------- Suavizacao no ar (molas criticamente amortecidas) ----------
    static final double MV_MIRA = 0.35;
    static final double MV_GIRO = 0.3;
    static final double MV_PESO = 0.15;
    static final double MV_NUCLEO = 0.45;
    static final double V_MIRA = 40.0;
    static final double V_GIRO = 70.0;
    private final MolaCritica molaMira = new MolaCritica();
    private final MolaCritica molaPeso = new MolaCritica();
    private final MolaCritica molaNucleo = new MolaCritica();
    private final MolaCritica[] molaYaw = molas();
    private final MolaCritica[] molaPitch = molas();
    private long poseNanos = Long.MIN_VALUE;

    private double pesoAlvo = 1.0; // servidor: o alvo da mola de peso
    public double pesoGiroCliente = Double.NaN; // cliente no ar: o peso vindo do servidor
    private double peso = 1.0; // escala aplicada ao giro das rodas
    private double nucleo = 1.0; // escala do nucleo (pupila)

    private final VigiliaAcerto acerto = new VigiliaAcerto();
    private boolean acertoMontado;

    // ---------- Giro dos olhares (servidor) ----------
    private VigiliaGiro.Regras giroRegras = new VigiliaGiro.Regras();
    private final VigiliaGiro.Estado giro = new VigiliaGiro.Estado();
    private LivingEntity giroFoco; // o alvo atual do giro
    private long giroNanos = Long.MIN_VALUE;

    private static MolaCritica[] molas() {
        MolaCritica[] molas = new MolaCritica[3];
        for (int i = 0; i < molas.length; i++) molas[i] = new MolaCritica();
        return molas;
    }

    public VigiliaCorpoEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_19794_ = true; // sem fisica
        this.f_19811_ = true;
        this.m_21557_(true); // sem IA
        this.m_20242_(true); // sem gravidade
        this.m_21530_(); // persistente
        this.f_21364_ = 0; // sem XP
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(FASE, 0);
        // Every eye starts closed, and MARCADO -1 means no eye is marked.
        this.f_19804_.m_135372_(OLHOS, TODOS_FECHADOS);
        this.f_19804_.m_135372_(MARCADO, -1);
        this.f_19804_.m_135372_(ESTADO, 0);
        this.f_19804_.m_135372_(T0, 0L);
    }

    // ---------- Estado (sincronizado) ----------

    public int fase() {
        return this.f_19804_.m_135370_(FASE);
    }

    public int olhos() {
        return this.f_19804_.m_135370_(OLHOS);
    }

    public int marcado() {
        return this.f_19804_.m_135370_(MARCADO);
    }

    public int estado() {
        return this.f_19804_.m_135370_(ESTADO);
    }

    public boolean exposta() {
        return (estado() & ESTADO_EXPOSTA) != 0;
    }

    public boolean olharTotal() {
        return (estado() & ESTADO_OLHAR_TOTAL) != 0;
    }

    /** {@code System.currentTimeMillis} da ancora do relogio ({@code 0} = sem ancora). */
    public long t0() {
        return this.f_19804_.m_135370_(T0);
    }

    /** A roda viva (0..2) ou -1 (fase 3 em diante). */
    public int rodaViva() {
        int f = fase();
        // A negative phase also gives -1, so no wheel is alive.
        return (f >= 0 && f < 3) ? f : -1;
    }

    /** O olho pertence a roda viva, nao esta fechado e o nucleo nao esta exposto. */
    public boolean olhoAberto(int olho) {
        // Eye indices outside 0..17 are never open.
        if (olho < 0 || olho >= 18) return false;
        if (VigiliaForma.rodaDoOlho(olho) != rodaViva()) return false;
        // A set bit means the eye is closed. An exposed nucleus closes every eye for hit purposes.
        return (olhos() >> olho & 1) == 0 && !exposta();
    }

    public void fase(int v) {
        // Each setter writes the synced value only when it changes.
        if (fase() != v) this.f_19804_.m_135381_(FASE, v);
    }

    public void olhos(int bits) {
        if (olhos() != bits) this.f_19804_.m_135381_(OLHOS, bits);
    }

    public void marcado(int olho) {
        if (marcado() != olho) this.f_19804_.m_135381_(MARCADO, olho);
    }

    public void estado(int bits) {
        if (estado() != bits) this.f_19804_.m_135381_(ESTADO, bits);
    }

    public void t0(long v) {
        if (t0() != v) this.f_19804_.m_135381_(T0, v);
    }

    /** Configura a praca (referencia da mira), o farol, a semente e o lado da caixa dos olhos. */
    public void configurar(double pracaX, double pracaY, double pracaZ, VigiliaOlhar.Farol farol, int semente, double olharVFar) {
        this.pracaX = pracaX;
        this.pracaY = pracaY;
        this.pracaZ = pracaZ;
        this.temPraca = true;
        this.farol = farol;
        this.semente = semente;
        // A non-positive value keeps the current box side.
        if (olharVFar > 0.0) this.caixaOlho = olharVFar;
    }

    /**
     * Liga ou desliga o modo no ar e suas folgas. Trocar o modo re-arma o relogio das molas e
     * descarta o acerto montado.
     */
    public void configurarNoAr(boolean noAr, double olhoFolga, double cascaFolga, double pupilaFolga, double olhoLadoAr, double nucleoFase4) {
        if (noAr != this.noAr) {
            this.poseNanos = Long.MIN_VALUE; // re-mede o relogio (nada de salto no primeiro tick)
            this.acertoMontado = false;
        }
        this.noAr = noAr;
        // Negative folgas are clamped to 0.
        this.olhoFolga = Math.max(0.0, olhoFolga);
        this.cascaFolga = Math.max(0.0, cascaFolga);
        this.pupilaFolga = Math.max(0.0, pupilaFolga);
        // Non-positive sides and nucleoFase4 below 1 are ignored, and the previous values stay.
        if (olhoLadoAr > 0.0) this.olhoLadoAr = olhoLadoAr;
        if (nucleoFase4 >= 1.0) this.nucleoFase4 = nucleoFase4;
    }

    public boolean noAr() {
        return noAr;
    }

    /** Alvo da mola de peso do giro, limitado a [0, 1]. */
    public void pesoGiroAlvo(double alvo) {
        pesoAlvo = Math.max(0.0, Math.min(1.0, alvo));
    }

    public VigiliaAcerto acerto() {
        return acerto;
    }

    @Override
    public boolean hasHitboxParts() {
        return true;
    }

    @Override
    protected EntityDimensions getCoreDimensions() {
        return EntityDimensions.m_20398_(10.0F, 10.0F);
    }

    @Override
    protected DBSagasPart[] createHitboxParts() {
        // Parts 0..17 are the eyes and part 18 is the pupil. Parts from CASCA_BASE on are the
        // shell segments.
        DBSagasPart[] partes = new DBSagasPart[55];
        for (int i = 0; i < partes.length; i++) partes[i] = new VigiliaParte(this, i);
        return partes;
    }

    public VigiliaParte parte(int i) {
        PartEntity<?>[] todas = getParts();
        // Returns null for an index outside the parts or for a part that is not a VigiliaParte,
        // and callers skip it.
        return (todas != null && i >= 0 && i < todas.length && todas[i] instanceof VigiliaParte p) ? p : null;
    }

    /** O centro do corpo: 5 blocos acima da posicao da entidade. */
    public Vec3 centro() {
        return new Vec3(m_20185_(), m_20186_() + 5.0, m_20189_());
    }

    /** Coloca o corpo pelo centro; com praca, vira para ela (sempre, ou so na primeira vez com o giro ligado). */
    public void colocarCentro(double x, double y, double z) {
        // This is the inverse of centro(): the entity position sits 5 below the center.
        m_6034_(x, y - 5.0, z);
        // With the giro on, only the first placement faces the praca. Later placements keep the
        // yaw the giro has built up.
        if (temPraca && (!giroRegras.ligado || !colocado)) {
            virar((float) VigiliaForma.yawPara(x, z, pracaX, pracaZ));
            giro.esquecer();
        }
        colocado = true;
    }

    // ---------- Giro dos olhares (servidor) ----------

    public void configurarGiro(VigiliaGiro.Regras regras) {
        if (regras == null) return;
        // Changing either mode drops the focus, the giro state and the giro clock, so the new mode
        // starts fresh.
        if (regras.ligado != giroRegras.ligado || regras.praca != giroRegras.praca) {
            this.giro.esquecer();
            this.giroFoco = null;
            this.giroNanos = Long.MIN_VALUE;
        }
        this.giroRegras = regras;
    }

    public VigiliaGiro.Regras giroRegras() {
        return giroRegras;
    }

    public int giroTrocas() {
        return giro.trocas;
    }

    /** O alvo do foco atual ou null. */
    public LivingEntity giroFoco() {
        return giroFoco;
    }

    // Com o giro ligado, o servidor gira o corpo em passoGiro em vez de seguir o alvo.
    @Override
    public void rotateBodyToTarget(LivingEntity target) {
        // The client always follows the target. The server follows it only while the giro is off.
        if (!giroRegras.ligado || m_9236_().m_5776_()) super.rotateBodyToTarget(target);
    }

    private void passoGiro() {
        long nowNanos = System.nanoTime();
        // The first call after a reset gives dt = 0. Gaps are clamped to 0.5 s so a stall does not
        // turn the body in one big jump.
        double dt = giroNanos == Long.MIN_VALUE ? 0.0 : Math.max(0.0, Math.min(0.5, (nowNanos - giroNanos) / 1.0e9));
        giroNanos = nowNanos;

        double x = m_20185_(), z = m_20189_(), yaw = m_146908_();
        double alvo;

        if (giroRegras.praca) {
            giroFoco = null;
            alvo = temPraca ? VigiliaForma.yawPara(x, z, pracaX, pracaZ) : Double.NaN;
        } else {
            LivingEntity antigo = giroFoco;
            LivingEntity malha = m_5448_();
            // The previous focus counts only while it is alive, not removed, in the same level and
            // not a spectator.
            boolean antigoOk = antigo != null && antigo.m_6084_() && !antigo.m_213877_()
                    && antigo.m_9236_() == m_9236_() && !antigo.m_5833_();
            // A target that is dead, removed or in another level is dropped before the focus is
            // chosen.
            if (malha != null && (!malha.m_6084_() || malha.m_213877_() || malha.m_9236_() != m_9236_())) {
                malha = null;
            }
            UUID uFoco = VigiliaGiro.foco(giro, giroRegras, malha == null ? null : malha.m_20148_(), antigoOk,
                    antigoOk ? VigiliaForma.yawPara(x, z, antigo.m_20185_(), antigo.m_20189_()) : 0.0,
                    malha == null ? 0.0 : VigiliaForma.yawPara(x, z, malha.m_20185_(), malha.m_20189_()),
                    System.currentTimeMillis());
            // Only the current target or the previous focus can be resolved back to an entity. Any
            // other UUID leaves the focus empty, and alvo then becomes NaN.
            giroFoco = uFoco == null ? null
                    : (malha != null && uFoco.equals(malha.m_20148_()) ? malha
                    : (antigoOk && uFoco.equals(antigo.m_20148_()) ? antigo : null));
            alvo = giroFoco == null ? Double.NaN
                    : VigiliaForma.yawPara(x, z, giroFoco.m_20185_(), giroFoco.m_20189_());
        }
        float novo = Mth.m_14177_((float) VigiliaGiro.passo(giro, giroRegras, yaw, alvo, dt));
        // Rotation is written only when the new yaw differs from the current one.
        if (novo != m_146908_()) {
            m_146922_(novo);
            m_5616_(novo);
            m_5618_(novo);
        }
    }

    /** Vira o corpo inteiro para um yaw (graus), incluindo os valores do tick anterior, e zera o pitch. */
    private void virar(float yaw) {
        m_146922_(yaw);
        // The previous-tick values are set as well, so the client does not interpolate a turn
        // between the old and the new yaw.
        f_19859_ = yaw;
        m_5616_(yaw);
        f_20886_ = yaw;
        m_5618_(yaw);
        f_20884_ = yaw;
        m_146926_(0.0f);
        f_19860_ = 0.0f;
    }

    // ---------- Decodificador ----------

    /** Servidor, todo tick: zera o movimento, gira (se ligado), decodifica a pose e move as partes. */
    public void passoServidor(double tLuta) {
        // Velocity is cleared every tick, so nothing accumulated carries the body away.
        this.m_20256_(Vec3.f_82478_);
        if (giroRegras.ligado && colocado) passoGiro();
        atualizarPose(tLuta);
        moverPartes();
    }

    /** Decodifica a pose a partir do {@code tLuta} (servidor e cliente). */
    public void atualizarPose(double tLuta) {
        this.tPose = tLuta;
        double x = m_20185_(), y = m_20186_(), z = m_20189_(), yaw = m_146908_();
        // No ar as molas integram pelo tempo real entre chamadas; -1 = primeira chamada.
        double dt = 0.0;
        if (noAr) {
            long agora = System.nanoTime();
            dt = poseNanos == Long.MIN_VALUE ? -1.0 : (agora - poseNanos) / 1.0e9;
            this.poseNanos = agora;
            if (dt < 0.0 || dt > 0.5) { // primeira chamada ou salto grande: re-ancora as molas
                molaMira.esquecer();
                molaPeso.esquecer();
                molaNucleo.esquecer();
                for (int r = 0; r < 3; r++) {
                    molaYaw[r].esquecer();
                    molaPitch[r].esquecer();
                }
                dt = 0.0;
            }
        }
        // Aims from the body center (y + 5) to the praca. Without a praca the pitch is 0.
        double alvoMira = temPraca ? VigiliaForma.miraPitch(x, y + 5.0, z, pracaX, pracaY, pracaZ) : 0.0;
        miraX = noAr ? molaMira.passoLimitado(alvoMira, MV_MIRA, dt, V_MIRA) : alvoMira;
        if (!noAr) {
            // On the ground, peso is always 1 and the springs are not stepped.
            peso = 1.0;
        } else if (m_9236_() != null && m_9236_().m_5776_()) {
            // Cliente no ar: usa o peso recebido do servidor.
            peso = Double.isNaN(pesoGiroCliente) ? 1.0 : Math.max(0.0, Math.min(1.0, pesoGiroCliente));
        } else {
            peso = Math.max(0.0, Math.min(1.0, molaPeso.passo(pesoAlvo, MV_PESO, dt)));
        }
        int viva = rodaViva();
        int fase = fase();

        // In the air the nucleus eases toward nucleoFase4 (2.3 by default) from phase 3 on, and
        // back toward 1 before it. On the ground it is always 1.
        nucleo = noAr ? molaNucleo.passo(fase >= 3 ? nucleoFase4 : 1.0, MV_NUCLEO, dt) : 1.0;

        for (int r = 0; r < 3; r++) {
            // A roda viva mira o centro do farol; as demais vagam.
            if (r == viva && temPraca && farol != null) {
                VigiliaOlhar.centro(farol, fase, tPose, semente, pracaX, pracaY, pracaZ, tmp4);
                VigiliaForma.giroPara(x, y, z, yaw, miraX, 0, 0, tmp4[0], tmp4[1], tmp4[2], tmp3, sai2);
            } else {
                VigiliaPose.vagar(r, tPose, sai2);
            }
            giroYaw[r] = noAr ? molaYaw[r].passoGraus(sai2[0], MV_GIRO, dt, V_GIRO) : sai2[0];
            giroPitch[r] = noAr ? molaPitch[r].passoGraus(sai2[1], MV_GIRO, dt, V_GIRO) : sai2[1];
            // Rolo grows linearly with tPose and is never wrapped.
            rolo[r] = VigiliaForma.ROLO[r] * tPose;
            // O giro escala pelo peso.
            double gy = giroYaw[r] * peso, gp = giroPitch[r] * peso;
            for (int c = 0; c < VigiliaForma.N[r]; c++) {
                VigiliaForma.olhoMundo(x, y, z, yaw, miraX, 0, 0, gy, gp, rolo[r], r, c, tmp3, sai3);
                // BASE[r] + c maps eye c of wheel r into the flat 18-eye array that olhoAberto and
                // moverPartes index.
                double[] guia = olhosMundo[VigiliaForma.BASE[r] + c];
                guia[0] = sai3[0];
                guia[1] = sai3[1];
                guia[2] = sai3[2];
            }
        }
        if (noAr) {
            acerto.montar(x, y, z, yaw, miraX, giroYaw, giroPitch, peso, rolo, fase, olhos(),
                    exposta(), nucleo, olhoFolga, cascaFolga, pupilaFolga);
            acertoMontado = true;
        }
    }

    /** So colide com o corpo no ar, depois de o acerto ser montado. */
    @Override
    public double dist2AoCorpo(double x, double y, double z) {
        return VigiliaAcerto.dist2AoCorpo(noAr && acertoMontado ? acerto : null, x, y, z);
    }

    public double[] olhoMundo(int olho) {
        return olhosMundo[olho];
    }

    public double miraAlvo() {
        return miraX;
    }

    public double giroYawAlvo(int r) {
        return giroYaw[r];
    }

    public double giroPitchAlvo(int r) {
        return giroPitch[r];
    }

    public double tPose() {
        return tPose;
    }

    // ---------- Partes ----------

    private static final double BOX_PUPILA_FRAC = 0.85;

    /**
     * Move as partes hitbox: os 18 olhos (caixa em torno de cada olho aberto), a pupila (parte 18,
     * ativa so no ar) e os segmentos das cascas (ativos so no ar, para as rodas a partir da fase
     * atual). Partes inativas colapsam num ponto no centro.
     */
    public void moverPartes() {
        // Half the box side. The ground default of 7 gives 3.5 on each side of the eye, and the
        // air default of 10 gives 5.
        double r = noAr ? olhoLadoAr * 0.5 : caixaOlho * 0.5;
        double ox = m_20185_(), oy = m_20186_() + 5.0, oz = m_20189_();
        for (int i = 0; i < 18; i++) {
            VigiliaParte p = parte(i);
            if (p == null) continue;
            if (olhoAberto(i)) {
                double[] g = olhosMundo[i];
                p.mover(g[0] - r, g[1] - r, g[2] - r, g[0] + r, g[1] + r, g[2] + r, true);
            } else p.mover(ox, oy, oz, ox, oy, oz, false);
        }
        VigiliaParte pup = parte(18);
        if (pup != null) {
            // The pupil box is BOX_PUPILA_FRAC of the pupil radius plus the folga. On the ground
            // it collapses to a point and is inactive.
            double pr = noAr ? VigiliaForma.raioPupila(nucleo) * BOX_PUPILA_FRAC + pupilaFolga : 0.0;
            pup.mover(ox - pr, oy - pr, oz - pr, ox + pr, oy + pr, oz + pr, noAr);
        }
        // Cada segmento de casca: AABB dos pontos do arco (inicio, meio, fim) girados pela pose, mais a folga.
        int fase = fase();
        double kx = m_146908_();
        for (int r2 = 0; r2 < 3; r2++) {
            // A wheel's shell is active only in the air and only while its index is at or above
            // the phase. At phase 1, wheel 0 collapses. From phase 3 on, every shell collapses.
            boolean brota = noAr && r2 >= fase;
            double gy = giroYaw[r2] * peso, gpi = giroPitch[r2] * peso;
            double raio = VigiliaForma.RAIO[r2];
            double meia = VigiliaForma.meiaCasa(r2) + cascaFolga;
            int seg = VigiliaForma.CASCA_SEG[r2];
            for (int s = 0; s < seg; s++) {
                VigiliaParte casca = parte(VigiliaForma.CASCA_BASE[r2] + s);
                if (casca == null) continue;
                if (!brota) {
                    casca.mover(ox, oy, oz, ox, oy, oz, false);
                    continue;
                }
                // The bounds start inverted so that the first sampled point sets them.
                double mnx = Double.MAX_VALUE, mny = Double.MAX_VALUE, mnz = Double.MAX_VALUE;
                double mxx = -Double.MAX_VALUE, mxy = -Double.MAX_VALUE, mxz = -Double.MAX_VALUE;
                for (int step = 0; step <= 2; step++) {
                    // Samples the start, middle and end of segment s: u = (s + 0, 0.5, 1) * 360 /
                    // seg. For seg = 8 and s = 2 that is 90, 112.5 and 135 degrees. The arc
                    // between the samples is covered only by the folga added in meia.
                    double u = Math.toRadians((s + step * 0.5) * 360.0 / seg);
                    tmp3[0] = raio * Math.cos(u);
                    tmp3[1] = raio * Math.sin(u);
                    tmp3[2] = 0;
                    // The order matters: first the wheel's own giro (already scaled by peso), then
                    // the pitch of the mira, then the body yaw into world space.
                    VigiliaForma.girar(tmp3, gpi, gy, 0.0);
                    VigiliaForma.girar(tmp3, miraX, 0, 0);
                    VigiliaForma.kitParaMundo(tmp3, kx, sai3);
                    double px = ox + sai3[0], py = oy + sai3[1], pz = oz + sai3[2];
                    mnx = Math.min(mnx, px);
                    mny = Math.min(mny, py);
                    mnz = Math.min(mnz, pz);
                    mxx = Math.max(mxx, px);
                    mxy = Math.max(mxy, py);
                    mxz = Math.max(mxz, pz);
                }
                casca.mover(mnx - meia, mny - meia, mnz - meia, mxx + meia, mxy + meia, mxz + meia, true);
            }
        }
    }

    // ---------- Tick / sincronia ----------

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20256_(Vec3.f_82478_);
        if (m_9236_().m_5776_()) {
            // Cliente: tLutaCliente se definido, senao o tempo desde o t0 sincronizado.
            long t0 = t0();
            // The clamp at 0 keeps the time from going negative when the synced t0 is ahead of the
            // local clock. With t0 = 0 there is no anchor, and the pose stays at time 0.
            atualizarPose(Math.max(0.0,
                    !Double.isNaN(tLutaCliente) ? tLutaCliente
                    : t0 > 0L ? (System.currentTimeMillis() - t0) / 1000.0 : 0.0));
            moverPartes();
        }
    }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        // The listener sees the new position and yaw before super applies them. The pitch is not
        // passed.
        if (m_9236_().m_5776_() && estadoCliente instanceof Consumer consumer) {
            consumer.accept(new double[]{x, y, z, yaw});
        }
        super.m_6453_(x, y, z, yaw, pitch, steps, teleport);
    }

    @Override
    public boolean receivePartDamage(DamageSource source, float amount, DBSagasPart part) {
        // Only living attackers are marked. The damage itself always goes on to super, marked or
        // not.
        if (part instanceof VigiliaParte parte && source != null && source.m_7639_() instanceof LivingEntity atacante) {
            // Ponto do golpe: o meio do projetil/entidade direta, ou o centro da parte atingida.
            Entity direto = source.m_7640_();
            // For a projectile or another direct entity, the hit point is its mid-height. For
            // melee, where the direct entity is the attacker, it is the center of the hit part.
            Vec3 ponto = direto != null && direto != atacante
                    ? direto.m_20182_().m_82520_(0.0, direto.m_20206_() * 0.5, 0.0) : parte.m_20191_().m_82399_();
            VigiliaAlcance.marcar(atacante, this, parte.regiao(), ponto.f_82479_, ponto.f_82480_, ponto.f_82481_);
        }
        return super.receivePartDamage(source, amount, part);
    }

    // ---------- Geo ----------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new VigiliaControle(this));
        if (m_9236_().m_5776_()) {
            controllers.add(new FightController<>(this));
        }
    }

    // ---------- Movimento morto: posicao fixa, sem fisica/navegacao/empurrao ----------

    @Override
    public void m_21391_(Entity target, float maxYawChange, float maxPitchChange) {
    }

    @Override
    public void m_7023_(Vec3 travel) {
    }

    @Override
    public void m_6478_(MoverType type, Vec3 movement) {
    }

    public boolean m_6094_() {
        return false;
    }

    protected void m_6138_() {
    }

    public void m_7334_(Entity entity) {
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
    }

    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public void m_6043_() {
    }

    public boolean m_6783_(double distance) {
        // Always true, at any distance.
        return true;
    }

    @Override
    public AABB m_6921_() {
        // The render box is inflated by 96 blocks on every side so the large body is not culled
        // while partly on screen.
        return m_20191_().m_82400_(96.0);
    }

    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        // Half of the 10-block height gives an eye height of 5, which matches centro().
        return dimensions.f_20378_ * 0.5F;
    }

    @Override
    public String getGeckolibModelName() {
        return "vigilia";
    }

    @Override
    public int m_8085_() {
        return 0;
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (!m_9236_().m_5776_()) {
            // The flag and the registration happen only on the server.
            getPersistentData().m_128379_("ChampionsNpcRhythmOff", true);
            VigiliaAlcance.entrou(this);
        }
    }

    @Override
    public void onRemovedFromWorld() {
        // The entity is unregistered before super removes it.
        if (!m_9236_().m_5776_()) VigiliaAlcance.saiu(this);
        super.onRemovedFromWorld();
    }
}
