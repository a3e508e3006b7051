package com.dragonminez.champions.bosses.recorte;

import com.dragonminez.champions.bosses.executor.cliente.anim.PoseInercial;
import com.dragonminez.champions.bosses.recorte.cliente.RecorteDiretor;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import java.util.Locale;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import software.bernie.geckolib.core.animation.AnimatableManager;

/**
 * O corpo do Recorte: uma figura de papel gigante, plana, parada no lugar. As peças
 * ({@link RecorteParte}, uma por {@link RecorteRegioes#TODAS}) ficam no plano do corpo, que gira
 * por {@link #orientar}; o que chega de lado passa direto.
 */
public class RecorteCorpoEntity extends DBSagasEntity {

    private static final EntityDataAccessor<Float> YAW_PLANO =
            SynchedEntityData.m_135353_(RecorteCorpoEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> CAIDAS =
            SynchedEntityData.m_135353_(RecorteCorpoEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> CLIPE =
            SynchedEntityData.m_135353_(RecorteCorpoEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> CLIPE_DUR =
            SynchedEntityData.m_135353_(RecorteCorpoEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> CLIPE_SEQ =
            SynchedEntityData.m_135353_(RecorteCorpoEntity.class, EntityDataSerializers.f_135028_);

    /** Cliente: a pose que amacia as trocas do diretor. */
    private final PoseInercial pose = new PoseInercial();

    /** Cliente: quando cada osso de {@link RecorteMecanica#OSSOS_QUE_CAEM} foi visto caindo. */
    private final double[] caiuEm = new double[RecorteRegras.OSSOS_QUE_CAEM.size()];
    private int caidasVistas;

    /** Cliente: o golpe visto por último e quando ele começou. */
    private RecorteCoreo.Estado clipeVisto;
    private double clipeDesde = Double.NaN;

    public RecorteCorpoEntity(EntityType<? extends Monster> tipo, Level nivel) {
        super(tipo, nivel);
        this.f_19794_ = true; // sem fisica
        this.m_21557_(true); // sem IA
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(YAW_PLANO, 0.0F);
        this.f_19804_.m_135372_(CAIDAS, 0);
        this.f_19804_.m_135372_(CLIPE, "");
        this.f_19804_.m_135372_(CLIPE_DUR, 0.0F);
        this.f_19804_.m_135372_(CLIPE_SEQ, 0);
    }

    private static RecorteAjustes ajustes() {
        return RecorteAjustes.atuais();
    }

    // ---------- o plano ----------

    /** O yaw do plano da figura (a frente dela). */
    public double yawPlano() {
        return this.f_19804_.m_135370_(YAW_PLANO);
    }

    /** Gira o corpo: yaw e pitch da entidade, e o yaw do plano onde ficam as peças. */
    public void orientar(double yaw, double pitch, double yawPlano) {
        this.m_146922_((float) yaw);
        this.m_146926_((float) pitch);
        this.m_5618_((float) yaw);
        this.m_5616_((float) yaw);
        this.f_19804_.m_135381_(YAW_PLANO, (float) RecorteRegras.normalizar(yawPlano));
        moverPecas();
    }

    /** O yaw com que o cliente desenha a figura. */
    public double yawCliente() {
        return yawPlano();
    }

    public float raizAbaixo() {
        return (float) ajustes().raizAbaixo;
    }

    public float escala() {
        return (float) ajustes().escala;
    }

    /** A caixa da região no mundo: minX, minY, minZ, maxX, maxY, maxZ. */
    public double[] caixa(RecorteRegioes.Regiao r) {
        RecorteAjustes a = ajustes();
        return RecorteRegioes.caixa(r, m_20185_(), m_20186_(), m_20189_(), a.raizAbaixo, yawPlano(), a.escala, a.espessura);
    }

    /** A caixa mais perto do ponto, se estiver a até {@code raio} dele; senão null. */
    public double[] caixaMaisPerto(double px, double py, double pz, double raio) {
        double[] melhor = null;
        double d2Melhor = raio * raio;
        for (RecorteRegioes.Regiao r : RecorteRegioes.TODAS) {
            double[] c = caixa(r);
            double d2 = RecorteRegioes.dist2(c, px, py, pz);
            if (d2 <= d2Melhor) {
                d2Melhor = d2;
                melhor = c;
            }
        }
        return melhor;
    }

    /** Linha de diagnóstico: distância do ponto à caixa mais perto e o plano. */
    public String diagnostico(double px, double py, double pz) {
        double d2 = Double.POSITIVE_INFINITY;
        String qual = "-";
        for (RecorteRegioes.Regiao r : RecorteRegioes.TODAS) {
            double v = RecorteRegioes.dist2(caixa(r), px, py, pz);
            if (v < d2) {
                d2 = v;
                qual = r.id();
            }
        }
        return String.format(Locale.ROOT, "corpo=%d pos=(%.1f,%.1f,%.1f) plano=%.1f perto=%s d=%.2f",
                m_19879_(), m_20185_(), m_20186_(), m_20189_(), yawPlano(), qual, Math.sqrt(d2));
    }

    /** O que vem pelo vetor (vx, vy, vz) passa direto quando chega de lado ao plano. */
    public boolean passaDireto(double vx, double vy, double vz) {
        return deLado(vx, vy, vz, yawPlano(), ajustes().ladoGraus);
    }

    /**
     * Um vetor chega de lado a um plano de frente {@code yaw} quando a parte dele ao longo da
     * frente é menor que sin(ladoGraus)/2 do seu comprimento: de lado ou quase na vertical, só se
     * vê o risco do papel.
     */
    static boolean deLado(double vx, double vy, double vz, double yaw, double ladoGraus) {
        double n = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (!(n > 1e-9)) return false;
        double proj = (vx * RecorteRegras.frenteX(yaw) + vz * RecorteRegras.frenteZ(yaw)) / n;
        return Math.abs(proj) < Math.sin(Math.toRadians(Math.max(0.0, ladoGraus))) / 2.0;
    }

    // ---------- peças ----------

    @Override
    public boolean hasHitboxParts() {
        return true;
    }

    @Override
    protected DBSagasPart[] createHitboxParts() {
        DBSagasPart[] partes = new DBSagasPart[RecorteRegioes.TODAS.length];
        for (int i = 0; i < partes.length; i++) partes[i] = new RecorteParte(this, RecorteRegioes.TODAS[i]);
        return partes;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return getHitboxParts();
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    void moverPecas() {
        for (DBSagasPart p : getHitboxParts()) {
            if (p instanceof RecorteParte peca) peca.mover(caixa(peca.regiao));
        }
    }

    // ---------- ossos que caem ----------

    /** Bit i: o osso {@code OSSOS_QUE_CAEM.get(i)} caiu. */
    public int caidas() {
        return this.f_19804_.m_135370_(CAIDAS);
    }

    public void caidas(int bits) {
        if (caidas() != bits) this.f_19804_.m_135381_(CAIDAS, bits);
    }

    /** Cliente: segundos desde que o osso i foi visto caindo (0 se não caiu). */
    public float segundosDeQueda(int i) {
        if (i < 0 || i >= caiuEm.length || (caidas() & (1 << i)) == 0) return 0f;
        return (float) Math.max(0.0, BossQuadro.segundos() - caiuEm[i]);
    }

    // ---------- golpe coreografado ----------

    /** Servidor: começa o golpe no corpo; os clientes tocam o clipe a partir de quando o virem. */
    public void golpe(RecorteCoreo.Estado e) {
        this.f_19804_.m_135381_(CLIPE_DUR, (float) (e == null ? 0.0 : e.duracaoSeg()));
        this.f_19804_.m_135381_(CLIPE, e == null ? "" : e.clipe());
        this.f_19804_.m_135381_(CLIPE_SEQ, e == null ? 0 : e.seq());
    }

    /** Cliente: o golpe em curso, ou null. */
    public RecorteCoreo.Estado clipeCliente() {
        String c = this.f_19804_.m_135370_(CLIPE);
        if (c == null || c.isEmpty()) return null;
        int seq = this.f_19804_.m_135370_(CLIPE_SEQ);
        if (clipeVisto == null || clipeVisto.seq() != seq || !clipeVisto.clipe().equals(c)) {
            clipeVisto = new RecorteCoreo.Estado(c, this.f_19804_.m_135370_(CLIPE_DUR), seq);
            clipeDesde = BossQuadro.segundos();
        }
        return clipeVisto;
    }

    /** Cliente: quando o golpe em curso foi visto pela primeira vez, no relógio do BossQuadro. */
    public double clipeDesdeSeg() {
        return Double.isNaN(clipeDesde) ? BossQuadro.segundos() : clipeDesde;
    }

    public PoseInercial poseInercial() {
        return pose;
    }

    // ---------- ciclo ----------

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20256_(Vec3.f_82478_);
        moverPecas();
        if (m_9236_().m_5776_()) {
            int bits = caidas();
            int novas = bits & ~caidasVistas;
            for (int i = 0; i < caiuEm.length; i++) if ((novas & (1 << i)) != 0) caiuEm[i] = BossQuadro.segundos();
            caidasVistas = bits;
        }
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (!m_9236_().m_5776_()) RecorteAlcance.entrou(this);
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        RecorteAlcance.saiu(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        if (m_9236_().m_5776_()) controllers.add(new RecorteDiretor(this));
    }

    // ---------- parado: sem física, navegação nem empurrão ----------

    @Override
    public void m_21391_(Entity target, float maxYawChange, float maxPitchChange) {
    }

    @Override
    public void m_7023_(Vec3 travel) {
    }

    @Override
    public void m_6478_(MoverType type, Vec3 movement) {
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity outro) {
    }

    @Override
    public void m_20256_(Vec3 v) {
        super.m_20256_(Vec3.f_82478_);
    }

    @Override
    public void m_20334_(double x, double y, double z) {
        super.m_20334_(0.0, 0.0, 0.0);
    }
}
