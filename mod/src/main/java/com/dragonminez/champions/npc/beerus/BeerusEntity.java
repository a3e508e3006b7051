/*
 * Beerus NPC built on MastersEntity with three synced values: phase (1 or 2), aura intensity (0 to
 * 1.5) and a sleeping flag. Phase and aura are saved to NBT, while the sleeping flag and all tick
 * counters are not. Two GeckoLib controllers animate it: "base" picks a looping pose from the
 * sleeping flag, movement and phase, and "acao" only plays one-shot clips fired by name through
 * tocar. Each server tick counts down the phase-2 aura charge and the defence cooldown, then runs
 * automatic life (emotes, sleeping when alone, waking when approached) only in phase 1 with the
 * static switch on. Interaction and player hits add talk, wake and defence clips.
 */
package com.dragonminez.champions.npc.beerus;

import com.dragonminez.common.init.entities.MastersEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * Beerus, mestre com 2 fases, aura sincronizada e vida automática simples
 * (emotes, sono quando não há ninguém por perto).
 */
public class BeerusEntity extends MastersEntity {
    /**
     * Synced keys, so clients can read the phase, aura and sleeping flag when choosing animations.
     */
    private static final EntityDataAccessor<Integer> FASE = SynchedEntityData.m_135353_(BeerusEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> AURA = SynchedEntityData.m_135353_(BeerusEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DORMINDO = SynchedEntityData.m_135353_(BeerusEntity.class, EntityDataSerializers.f_135035_);

    // Níveis da aura.
    public static final float AURA_DESLIGADA = 0.0f;
    /**
     * setAura accepts up to 1.5, which is above the 1.35 charge level.
     */
    public static final float AURA_PRESENCA  = 0.35f;
    public static final float AURA_LIGADA    = 1.0f;   // patamar normal da fase 2
    // Carga máxima, usada na transição para a fase 2.
    public static final float AURA_CARGA     = 1.35f;

    public BeerusEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21530_(); // não some
        this.masterName = "beerus";
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults: phase 1, aura off, awake.
        this.f_19804_.m_135372_(FASE, 1);
        this.f_19804_.m_135372_(AURA, AURA_DESLIGADA);
        this.f_19804_.m_135372_(DORMINDO, false);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only phase and aura are written; the sleeping flag and the counters start from their
        // defaults after a reload.
        tag.m_128405_("BeerusFase", getFase());
        tag.m_128350_("BeerusAura", getAura());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("BeerusFase")) {
            // Clamped on load: a stored 5 becomes 2 and a stored 0 becomes 1.
            this.f_19804_.m_135381_(FASE, Math.max(1, Math.min(2, tag.m_128451_("BeerusFase"))));
        }
        if (tag.m_128441_("BeerusAura")) {
            // Written directly, so unlike setAura this value is not clamped.
            this.f_19804_.m_135381_(AURA, tag.m_128457_("BeerusAura"));
        }
    }

    /** Fase atual (1 ou 2). */
    public int getFase() { return this.f_19804_.m_135370_(FASE); }

    /** Intensidade da aura (0 a 1.5). */
    public float getAura() { return this.f_19804_.m_135370_(AURA); }

    /** Se está dormindo. */
    public boolean isDormindo() { return this.f_19804_.m_135370_(DORMINDO); }

    /**
     * Static and unsaved: shared by every Beerus on the server and true again on each start.
     */
    public static boolean vidaAutomatica = true;
    /**
     * Consecutive server ticks with no player within 12 blocks.
     */
    private int semNinguem;
    /**
     * Ticks until the next automatic emote; counts down only while a player is within 12 blocks.
     */
    private int proximoEmote = 400;

    public void setFase(int fase) {
        // Any value is clamped to 1..2, and an unchanged phase returns early, so repeating phase 2
        // does not replay the transition or restart the charge.
        int nova = Math.max(1, Math.min(2, fase));
        if (nova == getFase()) return;
        this.f_19804_.m_135381_(FASE, nova);
        if (nova == 2) {
            tocar(BeerusAnims.FASE2.get(0));                       // phase2_transition
            // The charge of 1.35 holds for round(3.2 × 20) = 64 ticks, after which the tick
            // handler restores 1.0 in phase 2.
            setAura(AURA_CARGA);
            // a carga dura o tempo da animação de transição
            auraVolta = Math.round(BeerusAnims.duracao("phase2_transition") * 20.0f);
        } else {
            // Leaving phase 2 switches the aura off at once; a countdown still pending sets it to
            // the phase-1 level, also off, when it ends.
            setAura(AURA_DESLIGADA);
        }
    }

    public void setAura(float intensidade) {
        // Example: 2.0 is stored as 1.5 and -1 as 0.
        this.f_19804_.m_135381_(AURA, Math.max(AURA_DESLIGADA, Math.min(1.5f, intensidade)));
    }

    /** Dispara um clipe do catálogo (BeerusAnims.disparaveis) num PLAY_ONCE. */
    public void tocar(String clipe) {
        // The name must be one registered as a triggerable in registerControllers.
        this.triggerAnim("acao", clipe);
    }

    public void forcarDormir(boolean dormir) {
        // Also restarts the empty counter and the emote timer, so automatic life does not sleep or
        // emote right after the change.
        this.f_19804_.m_135381_(DORMINDO, dormir);
        this.semNinguem = 0;
        this.proximoEmote = 400;
    }

    // =====================================================================
    // GecKoLib: 2 controllers — base (estados) e acao (triggerableAnim)
    // =====================================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The base controller blends over 5 ticks; acao blends over 3 and returns STOP from its
        // handler, so it plays only triggered clips.
        registrar.add(new AnimationController(this, BeerusAnims.BASE, 5, this::tocarBase));
        AnimationController acao = new AnimationController(this, BeerusAnims.ACAO, 3, state -> PlayState.STOP);
        for (String c : BeerusAnims.disparaveis()) {
            // Registered under the catalog name, while the clip played is the one clipeDe
            // resolves.
            acao.triggerableAnim(c, RawAnimation.begin().then(BeerusAnims.clipeDe(c), Animation.LoopType.PLAY_ONCE));
        }
        registrar.add(acao);
    }

    private PlayState tocarBase(AnimationState<BeerusEntity> state) {
        // Sleep overrides flight, walking and phase.
        if (isDormindo()) return state.setAndContinue(BeerusAnims.sono());
        // vel sums two squared velocity components, so the thresholds compare squared speeds;
        // components 0.3 and 0.4 give 0.25, which is above 0.15, so FLY_FAST plays.
        double vel = this.m_20184_().f_82479_ * this.m_20184_().f_82479_ + this.m_20184_().f_82481_ * this.m_20184_().f_82481_;
        // No ar e se movendo: voo.
        if (!this.m_20096_() && !this.m_20069_() && (vel > 0.002 || this.m_20184_().f_82480_ > 0.05)) {
            return state.setAndContinue(vel > 0.15 ? BeerusAnims.FLY_FAST : BeerusAnims.FLY);
        }
        // Checked before the phase, so phase 2 still uses WALK while moving.
        if (state.isMoving()) return state.setAndContinue(BeerusAnims.WALK);
        if (getFase() == 2) return state.setAndContinue(BeerusAnims.IDLE_P2);
        // idle às vezes vira "idle_bored" — variação leve por tick+id
        boolean tedio = ((this.f_19797_ + this.m_19879_() * 37) % 600) < 192;
        return state.setAndContinue(tedio ? BeerusAnims.IDLE_BORED : BeerusAnims.IDLE);
    }

    // =====================================================================
    // Vida autônoma: emote ocasional, sleep silencioso quando ninguém perto
    // =====================================================================

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Counters and automatic life run only past this flag check.
        if (this.m_9236_().f_46443_) return;
        // Started only by setFase(2); it decrements while positive and, on reaching zero, restores
        // the level of the current phase.
        if (auraVolta > 0 && --auraVolta == 0) {
            // fim da carga: volta ao patamar normal da fase atual
            setAura(getFase() == 2 ? AURA_LIGADA : AURA_DESLIGADA);
        }
        // Placed before the automatic-life return, so the cooldown also runs in phase 2 and with
        // automatic life off.
        if (defesaEspera > 0) defesaEspera--;
        if (!vidaAutomatica || getFase() == 2) return; // na fase 2 não há vida automática
        // Any player within 12 blocks counts as company for sleeping and emotes.
        Player perto = this.m_9236_().m_45930_(this, 12.0);
        boolean sozinho = perto == null;
        if (isDormindo()) {
            // Waking needs a player within 6 blocks; a player between 6 and 12 blocks keeps Beerus
            // asleep without changing any counter.
            if (this.m_9236_().m_45930_(this, 6.0) != null) {
                this.f_19804_.m_135381_(DORMINDO, false);
                tocar("sleep_exit");
                semNinguem = 0;
                // The first emote after waking comes 300 ticks later.
                proximoEmote = 300;
            }
            return;
        }
        if (sozinho) {
            // Falls asleep on the 1,201st lonely tick; the sleeping branch above then returns
            // before this counter changes again.
            if (++semNinguem > 1200) { // ~1 min de vazio → dorme
                this.f_19804_.m_135381_(DORMINDO, true);
                tocar("sleep_enter");
            }
            return;
        }
        semNinguem = 0;
        if (--proximoEmote <= 0) {
            // yawn appears twice, so it is drawn half the time and each of the other two a quarter
            // of the time.
            String[] saudacoes = {"yawn", "stretch", "ear_scratch", "yawn"};
            tocar(saudacoes[this.m_217043_().m_188503_(saudacoes.length)]);
            // The next emote comes 500 to 899 ticks later.
            proximoEmote = 500 + this.m_217043_().m_188503_(400);
        }
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The parent result is returned unchanged; the clip is an extra effect.
        InteractionResult resultado = super.m_6071_(player, hand);
        // Limited to the main hand so that one click does not fire two clips.
        if (!this.m_9236_().f_46443_ && hand == InteractionHand.MAIN_HAND) {
            if (isDormindo()) {
                // Waking here does not reset the empty counter, unlike forcarDormir.
                this.f_19804_.m_135381_(DORMINDO, false);
                tocar("sleep_exit");
            } else {
                // clipe de conversa aleatório
                tocar(BeerusAnims.CONVERSA.get(this.m_217043_().m_188503_(BeerusAnims.CONVERSA.size())));
            }
            // Pushes the next automatic emote at least 200 ticks out: 50 becomes 200, while 450
            // stays 450.
            proximoEmote = Math.max(proximoEmote, 200);
        }
        return resultado;
    }

    // Golpe de jogador que não causou dano: toca uma reação de defesa, com intervalo entre reações.
    @Override
    public boolean m_6469_(DamageSource origem, float valor) {
        boolean morreu = super.m_6469_(origem, valor);
        // Reacts only when the parent call returned false, the attacker is a Player and the
        // cooldown is zero.
        if (!morreu && !this.m_9236_().f_46443_ && defesaEspera == 0 && origem.m_7639_() instanceof Player) {
            // A draw of 0 plays dodge_sway (one in three); a draw of 1 or 2 plays block_finger.
            int escolha = this.m_217043_().m_188503_(3);
            tocar(escolha == 0 ? "dodge_sway" : "block_finger");
            defesaEspera = 16; // ~0.8s entre reações
        }
        return morreu;
    }
    /**
     * Ticks left of the phase-2 aura charge; zero means none is pending. Not saved.
     */
    private int auraVolta;

    /**
     * Ticks before another defence reaction may play; not saved.
     */
    private int defesaEspera;
}
