package com.dragonminez.champions.treinamentomental.comum.entidade;

import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.servidor.TmServico;
import com.dragonminez.champions.treinamentomental.servidor.dados.VilaoDef;
import com.dragonminez.client.util.ColorUtils;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * O vilão do treino mental, construído sobre a {@link DBSagasEntity}.
 *
 * Pode ter o movimento entregue a um controle externo, que também desliga o
 * melee da IA. Fica preso ao jogador da sessão como único alvo.
 *
 * Não morre pelo caminho normal: ao morrer, consulta o serviço da sessão.
 */
public class MenteVilaoEntity extends DBSagasEntity {

    /** Papéis do vilão na sessão. */
    public static final byte PRINCIPAL = 0;
    public static final byte LACAIO = 1;
    public static final byte PEDACO = 2;

    /** Bits de estado público sincronizado do vilão. */
    public static final int F_AVISO = 0b0000_0001;
    public static final int F_JANELA = 0b0000_0010;
    public static final int F_FURIA = 0b0000_0100;
    public static final int F_INVULNERAVEL = 0b0000_1000;
    public static final int F_CAUDA = 0b0001_0000;
    public static final int F_ESCONDIDO = 0b0010_0000;

    private static final EntityDataAccessor<String> VILAO =
            SynchedEntityData.m_135353_(MenteVilaoEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> FORMA =
            SynchedEntityData.m_135353_(MenteVilaoEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> MODELO =
            SynchedEntityData.m_135353_(MenteVilaoEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> TEXTURA =
            SynchedEntityData.m_135353_(MenteVilaoEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> COR_MENTAL =
            SynchedEntityData.m_135353_(MenteVilaoEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> FLAGS =
            SynchedEntityData.m_135353_(MenteVilaoEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<String> GOLPE =
            SynchedEntityData.m_135353_(MenteVilaoEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Byte> PAPEL =
            SynchedEntityData.m_135353_(MenteVilaoEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Float> LARGURA =
            SynchedEntityData.m_135353_(MenteVilaoEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ALTURA =
            SynchedEntityData.m_135353_(MenteVilaoEntity.class, EntityDataSerializers.f_135029_);

    private UUID sessao;
    private UUID alvoJogador;
    private boolean controleExterno;
    private BigDecimal danoProjetil;
    private BigDecimal meleePadrao;
    private long reflexoAte = -1L;
    private double reflexoFator = 0.20D;
    private boolean zerou;

    public MenteVilaoEntity(EntityType<? extends MenteVilaoEntity> tipo, Level level) {
        super(tipo, level);
        this.m_21530_();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(VILAO, "");
        this.f_19804_.m_135372_(FORMA, "");
        this.f_19804_.m_135372_(MODELO, "saga_vegeta");
        this.f_19804_.m_135372_(TEXTURA, "saga_vegeta");
        this.f_19804_.m_135372_(COR_MENTAL, 0xFFFFFF);
        this.f_19804_.m_135372_(FLAGS, (byte) 0);
        this.f_19804_.m_135372_(GOLPE, "");
        this.f_19804_.m_135372_(PAPEL, PRINCIPAL);
        this.f_19804_.m_135372_(LARGURA, 0.6F);
        this.f_19804_.m_135372_(ALTURA, 1.8F);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> chave) {
        super.m_7350_(chave);
        // Width and height feed the dimensions below, so a size change must refresh them on the
        // receiving side too.
        if (LARGURA.equals(chave) || ALTURA.equals(chave)) {
            this.m_6210_();
        }
    }

    /** Vincula este vilão a uma sessão e a um jogador, com o papel que a arena deu. */
    public void configurarSessao(UUID sessao, UUID jogador, String vilao, byte papel) {
        this.sessao = sessao;
        this.alvoJogador = jogador;
        // Null is stored as an empty string, so the synced value is never null.
        this.f_19804_.m_135381_(VILAO, vilao == null ? "" : vilao);
        this.f_19804_.m_135381_(PAPEL, papel);
        // The session field itself is not in the save tag; this persistent-data entry is the copy
        // that is kept with the entity.
        this.getPersistentData().m_128362_("DmzTreinoMentalSessao", sessao);
    }

    /** Aplica o visual e os traços da forma dada. */
    public void aplicarForma(String formaId, VilaoDef.FormaDef def, int corMental, float escalaExtra, int ritmoTier) {
        this.f_19804_.m_135381_(FORMA, formaId == null ? "" : formaId);
        this.f_19804_.m_135381_(MODELO, def.modelo);
        this.f_19804_.m_135381_(TEXTURA, def.texturaOuModelo());
        // Only the RGB bits are kept. Example: 0xFF112233 is stored as 0x112233.
        this.f_19804_.m_135381_(COR_MENTAL, corMental & 0xFFFFFF);

        // The extra scale is floored at 0.20, so zero or negative input cannot shrink the entity
        // to nothing. Example: escala 1.5 with extra 0.1 gives 1.5 × 0.20 = 0.30. Width and height
        // use the same factor.
        float escala = def.escala * Math.max(0.20F, escalaExtra);
        this.setScaleVal(escala);
        this.f_19804_.m_135381_(LARGURA, def.largura * Math.max(0.20F, escalaExtra));
        this.f_19804_.m_135381_(ALTURA, def.altura * Math.max(0.20F, escalaExtra));
        this.m_6210_();

        this.setAuraColor(VilaoDef.cor(def.aura, 0xFFFFFF));
        this.setDBZStyle(def.estiloDbz);

        // Example: velocidade 1.2 gives a ground speed of 0.30 and, when flying, a flight speed of
        // 0.42.
        double vel = 0.25D * def.velocidade;
        if (this.m_21051_(Attributes.f_22279_) != null) {
            this.m_21051_(Attributes.f_22279_).m_22100_(vel);
        }
        this.setDefaultMovementSpeed(vel);
        if (def.voa) {
            this.setCanFly(true);
            this.setFlySpeed(0.35D * def.velocidade);
        } else {
            this.setCanFly(false);
        }
        // Speeds below 0.5 count as 0.5, giving at least 0.7. Example: 2.0 gives 2.8.
        this.setKiBlastSpeed((float) (1.4D * Math.max(0.5D, def.velocidade)));

        // A transformação das sagas fica desligada; a forma define o visual.
        this.setTransformationDisabled(true);
        // The skill pool is emptied on every form change, so skills never carry over between
        // forms.
        this.getSkillPool().clear();
        this.setZanzoken(true, 160);
        this.setEvade(true, 120);
        this.setWildSense(false, 0);
        // Tier 3 or higher gives ADVANCED. Anything lower, including zero or negative, gives
        // TACTICAL.
        this.setAiTier(ritmoTier >= 3 ? AiTier.ADVANCED : AiTier.TACTICAL);
        // The stored tier is clamped to 1..5 (7 becomes 5, 0 becomes 1), but the AI tier above
        // uses the unclamped value.
        this.getPersistentData().m_128405_("ChampionsNpcRhythmTier", Math.max(1, Math.min(5, ritmoTier)));
    }

    /** Só o visual, para a prévia; modelo vazio cai no padrão e textura vazia usa o modelo. */
    public void previa(String modelo, String textura, float escala) {
        // The preview touches only model, texture and scale; form, colour and size keep their
        // values.
        this.f_19804_.m_135381_(MODELO, modelo == null || modelo.isBlank() ? "saga_vegeta" : modelo);
        // This fallback reads MODELO back, so the model must be written first for an empty texture
        // to copy the new model.
        this.f_19804_.m_135381_(TEXTURA, textura == null || textura.isBlank()
                ? this.f_19804_.m_135370_(MODELO) : textura);
        this.setScaleVal(escala);
    }

    /** Liga ou derruba uma flag pública e reflete no DataParameter. */
    public void definirFlag(int flag, boolean ligado) {
        byte atual = this.f_19804_.m_135370_(FLAGS);
        // The result is cast to a byte, so only bits 0–7 of a flag survive. The synced value is
        // written only when the byte actually changes.
        byte novo = (byte) (ligado ? atual | flag : atual & ~flag);
        if (novo != atual) {
            this.f_19804_.m_135381_(FLAGS, novo);
        }
    }

    /** Nome do golpe em execução, sincronizado com o cliente. */
    public void definirGolpe(String golpe) {
        this.f_19804_.m_135381_(GOLPE, golpe == null ? "" : golpe);
    }

    /** Entrega o movimento a um controle externo e desliga o melee da IA. */
    public void controleExterno(boolean sim) {
        // This only sets the field. The movement and melee overrides below read it on each call.
        this.controleExterno = sim;
    }

    public boolean emControleExterno() {
        return this.controleExterno;
    }

    /** Dano do projétil próprio na forma atual. */
    public void danoProjetil(BigDecimal valor) {
        this.danoProjetil = valor;
    }

    public BigDecimal danoProjetil() {
        return this.danoProjetil;
    }

    /** Melee-padrão da forma. */
    public void meleePadrao(BigDecimal valor) {
        this.meleePadrao = valor;
    }

    public BigDecimal meleePadrao() {
        return this.meleePadrao;
    }

    /** Define um fator de reflexo que vale até o instante {@code ate}. */
    public void reflexo(long ate, double fator) {
        this.reflexoAte = ate;
        this.reflexoFator = fator;
    }

    /** Multiplicador vigente do reflexo; 1 fora da janela. */
    public double fatorReflexo(long agora) {
        // The window includes its last instant, so the factor still applies when agora equals
        // reflexoAte. The initial -1 means no window for any non-negative time.
        return agora <= this.reflexoAte ? this.reflexoFator : 1.0D;
    }

    /**
     * Grava o dano corpo a corpo na ficha exata e, no modo legado, no atributo
     * de ataque. Não reescreve o HP.
     */
    public void definirDanoCorpo(BigDecimal bruto) {
        // Null or negative input is ignored, and zero is accepted. The exact record is written
        // only for managed entities, and the attack attribute only in LEGACY mode.
        if (bruto == null || bruto.signum() < 0) return;
        if (com.dragonminez.common.numeric.ChampionsExactHealthService.isManaged(this)) {
            com.dragonminez.common.numeric.ChampionsExactHealthService.setExactOverride(this, "melee", bruto);
        }
        if (com.dragonminez.common.numeric.ExactNumericPolicy.mode()
                == com.dragonminez.common.numeric.ExactNumericPolicy.Mode.LEGACY
                && this.m_21051_(Attributes.f_22281_) != null) {
            this.m_21051_(Attributes.f_22281_).m_22100_(
                    com.dragonminez.common.numeric.ExactNumericPolicy.toDoubleSaturated(bruto));
        }
    }

    /** Grava o dano de ki na ficha exata e no atributo de dano de ki, limitado a 2e9. */
    public void definirDanoKi(BigDecimal bruto) {
        if (bruto == null || bruto.signum() < 0) return;
        if (com.dragonminez.common.numeric.ChampionsExactHealthService.isManaged(this)) {
            com.dragonminez.common.numeric.ChampionsExactHealthService.setExactOverride(this, "ki", bruto);
        }
        if (this.m_21051_(
                com.dragonminez.common.init.EntityAttributes.KI_BLAST_DAMAGE.get()) != null) {
            this.m_21051_(
                    com.dragonminez.common.init.EntityAttributes.KI_BLAST_DAMAGE.get())
                    .m_22100_(Math.min(2_000_000_000D,
                            com.dragonminez.common.numeric.ExactNumericPolicy.toDoubleSaturated(bruto)));
        }
    }

    /**
     * Dispara um Ki-Blast/rajada pelo mecanismo nativo das sagas. O disparo é
     * adiado em {@code aviso} ticks. Retorna se o cast começou.
     */
    public boolean lancarNativo(KiSkillType tipo, float tamanho, int corMain, int corBorda, int aviso) {
        if (tipo == null) return false;
        // The third colour is the border darkened with a factor of 0.6.
        KiSkill skill = new KiSkill(tipo.getId(), 1, tamanho,
                corMain, corBorda, ColorUtils.darkenColor(corBorda, 0.6F));
        this.startSkill(skill);
        // The timer is rewound only if this skill is the one now casting, so an earlier cast that
        // kept running is left untouched.
        if (this.isCasting() && this.getSkillType() == tipo.getId()) {
            // Recuar o castTimer desloca o disparo em "aviso" ticks.
            this.castTimer = 1 - Math.max(0, aviso);
            return true;
        }
        return false;
    }

    /** Valor atual do contador de cast. */
    public int tempoDeCast() {
        return this.castTimer;
    }

    /** Marca o vilão como zerado; nesse estado ele não recebe dano no servidor. */
    public void zerou(boolean valor) {
        this.zerou = valor;
    }

    public boolean zerou() {
        return this.zerou;
    }

    public String vilao() {
        return this.f_19804_.m_135370_(VILAO);
    }

    public String forma() {
        return this.f_19804_.m_135370_(FORMA);
    }

    public String textura() {
        return this.f_19804_.m_135370_(TEXTURA);
    }

    public int corMental() {
        return this.f_19804_.m_135370_(COR_MENTAL);
    }

    public String golpeAtual() {
        return this.f_19804_.m_135370_(GOLPE);
    }

    public byte papel() {
        return this.f_19804_.m_135370_(PAPEL);
    }

    public boolean temFlag(int flag) {
        return (this.f_19804_.m_135370_(FLAGS) & flag) != 0;
    }

    public boolean emAviso() {
        return this.temFlag(F_AVISO);
    }

    public boolean janelaAberta() {
        return this.temFlag(F_JANELA);
    }

    public boolean furia() {
        return this.temFlag(F_FURIA);
    }

    public boolean invulneravelNaTransicao() {
        return this.temFlag(F_INVULNERAVEL);
    }

    public boolean escondido() {
        return this.temFlag(F_ESCONDIDO);
    }

    public UUID sessao() {
        return this.sessao;
    }

    public UUID alvoJogador() {
        return this.alvoJogador;
    }

    // ============ Casca das sagas ============

    @Override
    public String getGeckolibModelName() {
        String m = this.f_19804_.m_135370_(MODELO);
        return m == null || m.isBlank() ? "saga_vegeta" : m;
    }

    @Override
    protected boolean hasExternalMovementControl() {
        return this.controleExterno || super.hasExternalMovementControl();
    }

    @Override
    public boolean isMeleeAllowed() {
        // Melee is also off while the villain is hidden.
        return !this.controleExterno && !this.escondido() && super.isMeleeAllowed();
    }

    @Override
    protected boolean hasTransformation() {
        return false;
    }

    @Override
    protected boolean canTransform() {
        return false;
    }

    // ============ Identidade: o vilão do minigame não é um boss genérico ============

    /** Não some por distância. */
    @Override
    public boolean m_6785_(double distancia) {
        return false;
    }

    @Override
    public void m_6043_() {
        // Nunca despawna sozinho.
    }

    public boolean m_142391_() {
        return false;
    }

    public boolean m_6149_() {
        return false;
    }

    /** Não solta loot. */
    protected void m_7472_(DamageSource fonte, int looting, boolean recente) {}

    protected boolean m_6125_() {
        return false;
    }

    /** Queda não causa dano. */
    @Override
    public boolean m_142535_(float quanto, float multiplicador, DamageSource fonte) {
        return false;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Hitbox multipart define o tamanho quando montada; sem ela, o da forma.
        if (this.hasHitboxParts()) return super.m_6972_(pose);
        // Without multipart hitboxes, the size comes from the synced width and height set by the
        // form.
        return EntityDimensions.m_20395_(this.f_19804_.m_135370_(LARGURA), this.f_19804_.m_135370_(ALTURA));
    }

    // ============ Alvo: este vilão só encara o jogador da sessão ============

    @Override
    public void m_6710_(LivingEntity alvo) {
        // A null target still passes through so the current target can be cleared. With no session
        // player set, any target is accepted.
        if (alvo != null && this.alvoJogador != null && !this.alvoJogador.equals(alvo.m_20148_())) {
            return; // ignora qualquer alvo que não seja o jogador da sessão
        }
        super.m_6710_(alvo);
    }

    @Override
    public boolean m_6779_(LivingEntity alvo) {
        if (this.alvoJogador != null && alvo != null && !this.alvoJogador.equals(alvo.m_20148_())) {
            return false;
        }
        return super.m_6779_(alvo);
    }

    // ============ Invulnerabilidade de transição ============

    /** Durante a transição ou escondido, o corpo fica inatingível. */
    @Override
    public boolean m_6673_(DamageSource fonte) {
        return this.invulneravelNaTransicao() || this.escondido() || super.m_6673_(fonte);
    }

    /** No servidor, recusa dano na transição, escondido ou já zerado. */
    @Override
    public boolean m_6469_(DamageSource fonte, float quanto) {
        // On the client this always defers to the parent. Transition, hidden and zerou block
        // damage on the server only.
        if (!this.m_9236_().m_5776_() && (this.invulneravelNaTransicao() || this.escondido() || this.zerou)) {
            return false;
        }
        return super.m_6469_(fonte, quanto);
    }

    @Override
    public void m_6667_(DamageSource fonte) {
        // On the server, a villain with a session asks the service first. If it accepts, health is
        // set to 1 and the death counter is reset, so the entity stays alive. Otherwise it is
        // removed outright and the normal death path runs only on the client.
        if (!this.m_9236_().m_5776_() && this.sessao != null
                && TmServico.vilaoZerou(this, fonte)) {
            this.m_21153_(1.0F); // sai do estado de "morto" sem morrer de fato
            this.f_20919_ = 0;
            return;
        }
        if (!this.m_9236_().m_5776_()) {
            this.m_146870_();
            return;
        }
        super.m_6667_(fonte);
    }

    /**
     * Na dimensão do treino, mantém o vilão visível em y 64 ou acima,
     * sem deixar a velocidade vertical apontar para baixo.
     */
    public void corrigirPiso() {
        // This runs only on the server, only in the training dimension, only while not hidden, and
        // only below y 64.
        if (this.m_9236_().m_5776_()
                || this.m_9236_().m_46472_() != TmIds.DIMENSAO
                || this.escondido()
                || this.m_20186_() >= 64.0D) return;
        // The velocity is captured before the move and restored afterwards. Its downward part
        // becomes 0, e.g. (0.1, -0.8, 0) turns into (0.1, 0, 0).
        Vec3 velocidade = this.m_20184_();
        CombatTeleport.move(this, this.m_20185_(), 64.0D, this.m_20189_());
        this.m_20334_(velocidade.f_82479_, Math.max(0.0D, velocidade.f_82480_), velocidade.f_82481_);
        this.m_183634_();
        this.f_19864_ = true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) return;
        this.corrigirPiso();
        // A cada segundo: vilão inválido fora da dimensão e sem sessão perde a IA; senão é removido.
        if (this.f_19797_ % 20 == 0 && !TmServico.vilaoValido(this)) {
            if (this.m_9236_().m_46472_() != TmIds.DIMENSAO && this.sessao == null) {
                this.m_21557_(true);
            } else {
                this.m_146870_();
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // This class writes only form, model and texture. Villain, role, colour, size, flags and
        // the session field are not saved here and start from their defaults when loaded.
        tag.m_128359_("TmForma", this.forma());
        // The resolved name is written, so a blank model is saved as the default.
        tag.m_128359_("TmModelo", this.getGeckolibModelName());
        tag.m_128359_("TmTextura", this.textura());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing key keeps the default set at registration.
        if (tag.m_128441_("TmModelo")) {
            this.f_19804_.m_135381_(MODELO, tag.m_128461_("TmModelo"));
        }
        if (tag.m_128441_("TmTextura")) {
            this.f_19804_.m_135381_(TEXTURA, tag.m_128461_("TmTextura"));
        }
        if (tag.m_128441_("TmForma")) {
            this.f_19804_.m_135381_(FORMA, tag.m_128461_("TmForma"));
        }
    }

    /** Resolve o jogador-alvo dentro da dimensão; {@code null} se ele saiu. */
    public ServerPlayer jogador() {
        if (this.alvoJogador == null || this.m_20194_() == null) return null;
        ServerPlayer player = this.m_20194_().m_6846_().m_11259_(this.alvoJogador);
        // A player who is online but in another level counts as gone.
        return player != null && player.m_9236_() == this.m_9236_() ? player : null;
    }
}
