package com.dragonminez.champions.desafios.conteudo.entidade;

import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Challenge boss built on DBSagasEntity. Look, role and visual flags sit in synced data for the
 * client, while damage locks, death handling and self-removal run only on the server.
 */
public class ChefeDesafioEntity extends DBSagasEntity {

    // =========================================================================
    //  Papel: o que ele é dentro do desafio.
    // =========================================================================

    public static final byte CHEFE = 0;
    /**
     * Role codes are stored as given by definirChefe, with no range check. CHEFE (0) is the synced
     * default.
     */
    public static final byte GUARDIAO = 1;
    public static final byte MINICHEFE = 2;
    public static final byte ECO = 3;

    // =========================================================================
    //  Flags de sincronização visual.
    // =========================================================================

    public static final int F_AVISO = 1;
    /**
     * Each flag is one bit of the synced FLAGS byte, so at most eight fit. F_DERROTADO is 1 << 5 =
     * 32, which leaves bits 6 and 7 free.
     */
    public static final int F_ABERTO = 1 << 1;
    public static final int F_FURIA = 1 << 2;
    public static final int F_INVULNERAVEL = 1 << 3;
    public static final int F_ESCONDIDO = 1 << 4;
    public static final int F_DERROTADO = 1 << 5;

    // =========================================================================
    //  Estado sincronizado com o cliente.
    // =========================================================================

    private static final EntityDataAccessor<String> CHEFE_ID   = SynchedEntityData.m_135353_(ChefeDesafioEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Every accessor declared here needs a default in the synced-data setup below, and the
     * declaration order must stay the same on client and server.
     */
    private static final EntityDataAccessor<String> FORMA      = SynchedEntityData.m_135353_(ChefeDesafioEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> MODELO     = SynchedEntityData.m_135353_(ChefeDesafioEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> TEXTURA    = SynchedEntityData.m_135353_(ChefeDesafioEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> COR_TEMA  = SynchedEntityData.m_135353_(ChefeDesafioEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> FLAGS        = SynchedEntityData.m_135353_(ChefeDesafioEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<String> GOLPE      = SynchedEntityData.m_135353_(ChefeDesafioEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> ESCUDO      = SynchedEntityData.m_135353_(ChefeDesafioEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> PAPEL        = SynchedEntityData.m_135353_(ChefeDesafioEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Float> LARGURA     = SynchedEntityData.m_135353_(ChefeDesafioEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ALTURA      = SynchedEntityData.m_135353_(ChefeDesafioEntity.class, EntityDataSerializers.f_135029_);

    /** Controle do desafio dono; null se não houver. */
    @Nullable
    private Controle controle;

    /** Quando true, o movimento vem de fora e o DBSagas não move nem ataca corpo a corpo. */
    private boolean controleExterno;

    /** Dano de projétil. null = não definido. */
    @Nullable private BigDecimal danoProjetil;

    /** Dano corpo a corpo padrão. null = não definido. */
    @Nullable private BigDecimal meleePadrao;

    /** Quando true, o servidor ignora qualquer dano. */
    private boolean zerou;

    /** Tick em que a entidade remove a si mesma sem morrer; -1 = nunca. */
    private int sumirEm = -1;

    /** Config do dono. Opaca para esta classe. */
    @Nullable
    private Object config;

    public ChefeDesafioEntity(EntityType<? extends ChefeDesafioEntity> tipo, Level level) {
        super(tipo, level);
        this.m_21530_();
    }

    // =========================================================================
    //  Dados sincronizados.
    // =========================================================================

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults hold until definirForma runs: model "saga_vegeta", no texture, white theme,
        // shield -1 (none), role CHEFE and a 0.6 by 1.8 box.
        this.f_19804_.m_135372_(CHEFE_ID, "");
        this.f_19804_.m_135372_(FORMA, "");
        this.f_19804_.m_135372_(MODELO, "saga_vegeta");
        this.f_19804_.m_135372_(TEXTURA, "");
        this.f_19804_.m_135372_(COR_TEMA, 0xFFFFFF);
        this.f_19804_.m_135372_(FLAGS, (byte) 0);
        this.f_19804_.m_135372_(GOLPE, "");
        this.f_19804_.m_135372_(ESCUDO, -1.0F);
        this.f_19804_.m_135372_(PAPEL, CHEFE);
        this.f_19804_.m_135372_(LARGURA, 0.6F);
        this.f_19804_.m_135372_(ALTURA, 1.8F);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> chave) {
        super.m_7350_(chave);
        if (LARGURA.equals(chave) || ALTURA.equals(chave)) {
            this.m_6210_(); // recalcula as dimensões quando largura ou altura mudam
        }
    }

    /** ID do chefe; vazio se não definido. */
    public String chefeId() { return this.f_19804_.m_135370_(CHEFE_ID); }
    public String forma() { return this.f_19804_.m_135370_(FORMA); }
    public int corTema() { return this.f_19804_.m_135370_(COR_TEMA); }
    public boolean emAviso() { return this.temFlag(F_AVISO); }
    public String golpeAtual() { return this.f_19804_.m_135370_(GOLPE); }
    public boolean janelaAberta() { return this.temFlag(F_ABERTO); }
    public boolean furia() { return this.temFlag(F_FURIA); }
    public boolean invulneravel() { return this.temFlag(F_INVULNERAVEL); }

    /** Escudo (0 a 1); -1 = sem escudo. */
    public float escudo() { return this.f_19804_.m_135370_(ESCUDO); }
    /** Nunca vazio: sem modelo definido, vale o padrão. */
    public String modelo() { return this.getGeckolibModelName(); }
    /**
     * A blank texture falls back to the model name, so model "saga_vegeta" with an empty texture
     * yields "saga_vegeta".
     */
    public String textura() {
        String t = this.f_19804_.m_135370_(TEXTURA);
        return t == null || t.isBlank() ? this.modelo() : t;
    }
    public byte papel() { return this.f_19804_.m_135370_(PAPEL); }
    public boolean escondido() { return this.temFlag(F_ESCONDIDO); }
    public boolean derrotado() { return this.temFlag(F_DERROTADO); }

    /**
     * Returns true if any bit of the mask is set, so for F_AVISO | F_ABERTO one of the two is
     * enough.
     */
    public boolean temFlag(int flag) {
        return (this.f_19804_.m_135370_(FLAGS)& flag) != 0;
    }

    // =========================================================================
    //  Modelo.
    // =========================================================================

    @Override
    public String getGeckolibModelName() {
        String m = this.f_19804_.m_135370_(MODELO);
        return m == null || m.isBlank() ? "saga_vegeta" : m;
    }

    // =========================================================================
    //  Definição do chefe.
    // =========================================================================

    public void definirChefe(String id, byte papel) {
        // A null id is stored as empty text, so chefeId() never returns null.
        this.f_19804_.m_135381_(CHEFE_ID, id == null ? "" : id);
        this.f_19804_.m_135381_(PAPEL, papel);
    }

    /**
     * Size has a floor of 0.2 wide and 0.4 tall, and the color loses any bits above 24 (0x80FF0000
     * becomes 0xFF0000). Dimensions are recomputed right away.
     */
    public void definirForma(String forma, String modelo, String textura,
                             float largura, float altura, int corTema) {
        this.f_19804_.m_135381_(FORMA, forma == null ? "" : forma);
        this.f_19804_.m_135381_(MODELO, modelo == null || modelo.isBlank() ? "saga_vegeta" : modelo);
        this.f_19804_.m_135381_(TEXTURA, textura == null ? "" : textura);
        this.f_19804_.m_135381_(LARGURA, Math.max(0.2F, largura));
        this.f_19804_.m_135381_(ALTURA, Math.max(0.4F, altura));
        this.f_19804_.m_135381_(COR_TEMA, corTema & 0xFFFFFF);
        this.m_6210_();
    }

    /**
     * The flag is cast into a byte, so bits above 7 are lost. The value is written only when the
     * byte actually changes.
     */
    public void definirFlag(int flag, boolean ligado) {
        byte atual = this.f_19804_.m_135370_(FLAGS);
        byte novo = (byte) (ligado ? (atual | flag) : (atual & ~flag));
        if (novo != atual) {
            this.f_19804_.m_135381_(FLAGS, novo);
        }
    }

    /**
     * Null counts as no move (""), and the value is written only when it differs from the current
     * one.
     */
    public void definirGolpe(String golpe) {
        String g = golpe == null ? "" : golpe;
        if (!g.equals(this.golpeAtual())) {
            this.f_19804_.m_135381_(GOLPE, g);
        }
    }

    /**
     * A negative input means no shield and is stored as -1, and anything above 1 is capped (1.5
     * becomes 1.0). A change of 0.001 or less is dropped unless the new value is 0 or -1.
     */
    public void definirEscudo(float valor) {
        float limitado = valor < 0.0F ? -1.0F : Math.min(1.0F, valor);
        if (Math.abs(limitado - this.escudo()) > 0.001F || limitado <= 0.0F) { // valores <= 0 sempre são enviados
            this.f_19804_.m_135381_(ESCUDO, limitado);
        }
    }

    // =========================================================================
    //  Botões do painel nativo do DBSagas.
    // =========================================================================

    /**
     * Configura os parâmetros nativos do DBSagas: escala, aura, estilo, velocidade e voo.
     * Desliga a transformação, esvazia o conjunto de habilidades e escolhe o nível da IA pelo ritmo.
     */
    public void botoesNativos(float escala, int corAura, int estiloDbz,
                              double velocidade, boolean voa, int ritmoTier) {
        this.setScaleVal(Math.max(0.1F, escala));
        this.setAuraColor(corAura & 0xFFFFFF);
        this.setDBZStyle(estiloDbz);
        // The speed is 0.25 per unit of velocidade, with velocidade floored at 0.1. So 2 gives 0.5
        // and 0 gives 0.025.
        double vel = 0.25 * Math.max(0.1, velocidade);
        if (this.m_21051_(Attributes.f_22279_) != null) {
            this.m_21051_(Attributes.f_22279_).m_22100_(vel);
        }
        this.setDefaultMovementSpeed(vel);
        if (voa) {
            this.setCanFly(true);
            // The flight speed uses the raw velocidade with no floor, so 2 gives 0.7.
            this.setFlySpeed(0.35 * velocidade);
        } else {
            this.setCanFly(false);
        }
        // The ki blast speed floors velocidade at 0.5, so 0.2 gives 0.7 and 2 gives 2.8.
        this.setKiBlastSpeed((float) (1.4 * Math.max(0.5, velocidade)));
        this.setTransformationDisabled(true);
        this.getSkillPool().clear(); // sem habilidades do catálogo
        this.setZanzoken(true, 160);
        this.setEvade(true, 120);
        this.setWildSense(false, 0);
        // A tier of 3 or more picks ADVANCED and anything lower picks TACTICAL. The stored tier is
        // clamped to 1..5, so 0 is saved as 1 and 9 as 5.
        this.setAiTier(ritmoTier >= 3 ? DBSagasEntity.AiTier.ADVANCED : DBSagasEntity.AiTier.TACTICAL);
        this.getPersistentData().m_128405_("ChampionsNpcRhythmTier", Math.max(1, Math.min(5, ritmoTier)));
    }

    // =========================================================================
    //  Acessores.
    // =========================================================================

    public void controle(@Nullable Controle c) { this.controle = c; }
    @Nullable public Controle controle() { return this.controle; }

    public void controleExterno(boolean sim) { this.controleExterno = sim; }
    public boolean emControleExterno() { return this.controleExterno; }

    public void config(@Nullable Object c) { this.config = c; }
    @Nullable public Object config() { return this.config; }

    public void danoProjetil(@Nullable BigDecimal v) { this.danoProjetil = v; }
    @Nullable public BigDecimal danoProjetil() { return this.danoProjetil; }
    public void meleePadrao(@Nullable BigDecimal v) { this.meleePadrao = v; }
    @Nullable public BigDecimal meleePadrao() { return this.meleePadrao; }

    public void zerou(boolean v) { this.zerou = v; }
    public boolean zerou() { return this.zerou; }
    /** Programa a remoção sem morte daqui a pelo menos um tick. */
    public void sumirEm(int ticks) { this.sumirEm = this.f_19797_ + Math.max(1, ticks); }

    /**
     * Dano corpo a corpo: override exato quando a vida é gerenciada; o atributo de ataque
     * só acompanha no modo LEGACY. Valores nulos ou negativos são ignorados.
     */
    public void definirDanoCorpo(BigDecimal bruto) {
        if (bruto == null || bruto.signum() < 0) return;
        if (ChampionsExactHealthService.isManaged(this)) {
            ChampionsExactHealthService.setExactOverride(this, "melee", bruto);
        }
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.LEGACY && this.m_21051_(Attributes.f_22281_) != null) {
            this.m_21051_(Attributes.f_22281_).m_22100_(ExactNumericPolicy.toDoubleSaturated(bruto));
        }
    }

    /**
     * Dano de ki: overrides exatos "ki" e "ranged" quando a vida é gerenciada; o atributo de dano
     * de ki recebe o valor limitado a 2e9. Valores nulos ou negativos são ignorados.
     */
    public void definirDanoKi(BigDecimal bruto) {
        if (bruto == null || bruto.signum() < 0) return;
        if (ChampionsExactHealthService.isManaged(this)) {
            ChampionsExactHealthService.setExactOverride(this, "ki", bruto);
            ChampionsExactHealthService.setExactOverride(this, "ranged", bruto);
        }
        if (this.m_21051_(EntityAttributes.KI_BLAST_DAMAGE.get()) != null) {
            this.m_21051_(EntityAttributes.KI_BLAST_DAMAGE.get())
                    .m_22100_(Math.min(2E09, ExactNumericPolicy.toDoubleSaturated(bruto)));
        }
    }

    /**
     * Defesa e poder como overrides exatos, só quando a vida é gerenciada. Cada valor é gravado
     * por conta própria: defesa se não negativa, poder se positivo.
     */
    public void definirDefesa(@Nullable BigDecimal defesa, @Nullable BigDecimal poder) {
        if (!ChampionsExactHealthService.isManaged(this)) return;
        if (defesa != null && defesa.signum() >= 0) {
            ChampionsExactHealthService.setExactOverride(this, "defense", defesa);
        }
        if (poder != null && poder.signum() > 0) {
            ChampionsExactHealthService.setExactOverride(this, "battlepower", poder);
        }
    }

    /**
     * Inicia uma skill de ki nativa do DBSagas. Se ela começou, ajusta o temporizador de conjuração
     * pelo tempo de aviso e devolve true.
     */
    public boolean lancarNativo(KiSkillType tipo, float tamanho, int corMain, int corBorda, int aviso) {
        if (tipo == null) return false;
        // The third color is the border darkened to 60% per channel.
        KiSkill skill = new KiSkill(tipo.getId(), 1, tamanho, corMain, corBorda,
                ChefeDesafioEntity.escurecer(corBorda));
        this.startSkill(skill);
        // startSkill may not start the cast, so success is checked by reading back the casting
        // state and the skill type.
        if (this.isCasting() && this.getSkillType() == tipo.getId()) {
            // The timer starts at 1 - aviso, so aviso 20 gives -19. A negative aviso counts as 0,
            // which gives 1.
            this.castTimer = 1 - Math.max(0, aviso);
            return true;
        }
        return false;
    }

    /** Escurece a cor para 60% de cada canal. */
    private static int escurecer(int rgb) {
        // Any bits above 24 are dropped. For example 0xFF8040 becomes 0x994C26 (153, 76, 38), with
        // fractions truncated.
        int r = (int) (((rgb >> 16) & 0xFF) * 0.6);
        int g = (int) (((rgb >> 8) & 0xFF) * 0.6);
        int b = (int) ((rgb & 0xFF) * 0.6);
        return (r << 16) | (g << 8) | b;
    }

    // =========================================================================
    //  Trancas do DBSagas.
    // =========================================================================

    @Override
    protected boolean hasExternalMovementControl() {
        // A defeated boss always counts as externally moved, so DBSagas stops steering it even
        // without controleExterno.
        return this.controleExterno || this.derrotado() || super.hasExternalMovementControl();
    }

    @Override
    public boolean isMeleeAllowed() {
        // Melee is blocked while external control, hidden or defeated is in effect, before DBSagas
        // gets a say.
        return !this.controleExterno && !this.escondido() && !this.derrotado() && super.isMeleeAllowed();
    }

    /**
     * Transformation stays off at every level, matching setTransformationDisabled in
     * botoesNativos.
     */
    @Override
    protected boolean hasTransformation() { return false; }

    @Override
    protected boolean canTransform() { return false; }

    // =========================================================================
    //  Trancas vanilla.
    // =========================================================================

    @Override
    public boolean m_6785_(double distancia) { return false; }

    @Override
    public void m_6043_() {}

    public boolean m_142391_() { return false; }

    public boolean m_6149_() { return false; }

    protected void m_7472_(DamageSource fonte, int looting, boolean recente) {}

    protected boolean m_6125_() { return false; }

    @Override
    public boolean m_142535_(float quantidade, float multiplicador, DamageSource fonte) { return false; }

    @Override
    public boolean m_6673_(DamageSource fonte) {
        // The flags that block damage in m_6469_ also count here. zerou does not, because it only
        // acts in m_6469_.
        return this.invulneravel() || this.escondido() || this.derrotado() || super.m_6673_(fonte);
    }

    @Override
    public boolean m_6469_(DamageSource fonte, float quanto) {
        // Only the server rejects the hit, and calls on the client always fall through to the
        // superclass.
        if (!this.m_9236_().m_5776_()
                && (this.invulneravel()
                || this.escondido()
                || this.derrotado()
                || this.zerou)) {
            return false;
        }
        return super.m_6469_(fonte, quanto);
    }

    @Override
    public void m_6667_(DamageSource fonte) {
        // On the server a valid controller can veto the death, and then health goes back to 1 and
        // f_20919_ is reset to 0. Otherwise the server removes the entity instead of the normal
        // death, and only the client reaches super.
        if (!this.m_9236_().m_5776_()
                && this.controle != null
                && this.controle.valido()
                && this.controle.zerou(this, fonte)) {
            this.m_21153_(1.0F);
            this.f_20919_ = 0;
            return;
        }
        if (!this.m_9236_().m_5776_()) {
            this.m_146870_();
            return;
        }
        super.m_6667_(fonte);
    }

    // =========================================================================
    //  Tick do servidor.
    // =========================================================================

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) return;
        // sumirEm is measured against f_19797_, and -1 disables it. sumirEm(0) still waits one
        // tick.
        if (this.sumirEm >= 0 && this.f_19797_ >= this.sumirEm) {
            this.m_146870_(); // some sem morrer
            return;
        }
        // Derrotado: sem movimento horizontal e sem navegação.
        if (this.derrotado()) {
            // Only the horizontal velocity is zeroed, so a defeated boss keeps its vertical
            // motion.
            this.m_20256_(this.m_20184_().m_82542_(0.0, 1.0, 0.0));
            this.m_21573_().m_26573_();
        }
        // Sem controle válido, a entidade é removida.
        if (this.f_19797_ % 20 == 0
                && this.f_19797_ > 60
                && (this.controle == null || !this.controle.valido())) {
            // The check runs on every 20th tick after tick 60, so the first one is at tick 80.
            // Until then the owner has time to attach a valid controller.
            this.m_146870_();
        }
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Com partes de hitbox, o DBSagas define o tamanho; senão valem largura e altura sincronizadas.
        if (this.hasHitboxParts()) return super.m_6972_(pose);
        return EntityDimensions.m_20395_(this.f_19804_.m_135370_(LARGURA), this.f_19804_.m_135370_(ALTURA));
    }

    // =========================================================================
    //  Controle do desafio dono.
    // =========================================================================

    public interface Controle {

        /** Chamado na morte, no servidor. Devolve true para manter a entidade viva com 1 de vida. */
        boolean zerou(ChefeDesafioEntity chefe, DamageSource fonte);

        /** Falso → a entidade é removida. */
        boolean valido();
    }
}
