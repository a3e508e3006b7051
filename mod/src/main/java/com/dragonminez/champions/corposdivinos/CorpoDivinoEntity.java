/*
 * Runs the server-side fight behavior of a boss body and declares its animation controllers. The
 * constructor, usarPeso and usarAjuste all feed rhythm rules into configurarIa, which sets
 * evasion, combos, zanzoken, speed and the reactions flag. Each server tick ends or keeps a pause
 * and resolves any scheduled direct strike. It then lets the mentoring scheduler take the step, or
 * asks Ritmo to choose a pause or a punishment. A direct strike is staged in time by iniciarForte:
 * its gesture may be delayed, and passoGolpeDireto later applies the hit at contact time.
 * Sleeping, phase 2 and reactions are bits of one synced integer.
 */
package com.dragonminez.champions.corposdivinos;

import com.dragonminez.champions.bossfight.CorposDivinosPonte;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.corposdivinos.cliente.CorpoDivinoAnimCliente;
import com.dragonminez.champions.corposdivinos.logica.MapaClipes;
import com.dragonminez.champions.corposdivinos.logica.Peso;
import com.dragonminez.champions.corposdivinos.logica.RegrasRitmo;
import com.dragonminez.champions.corposdivinos.logica.Repertorio;
import com.dragonminez.champions.corposdivinos.logica.Ritmo;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * Base dos corpos divinos: aplica as regras de ritmo à IA, decide pausas e punições a cada tick,
 * agenda gestos e registra os controladores GeckoLib (base, estado e gesto por trigger).
 */
public abstract class CorpoDivinoEntity extends DBSagasEntity {

	/**
	 * Controller names; CTRL_GESTO must match the name used by triggerAnim and
	 * stopTriggeredAnimation, or triggered gestures find no controller.
	 */
	public static final String CTRL_BASE = "base";
	public static final String CTRL_ESTADO = "estado";
	public static final String CTRL_GESTO = "gesto";

	/** Tipo de skill usado no cast de uma pausa. */
	public static final int CAST_PAUSA = 62;

	/**
	 * Synced integer whose bits are the B_ masks below; it starts at 0 with every flag off.
	 */
	private static final EntityDataAccessor<Integer> BANDEIRAS =
			SynchedEntityData.m_135353_(CorpoDivinoEntity.class, EntityDataSerializers.f_135028_);

	/**
	 * Each mask is a distinct power of two, so bandeira can set or clear one without touching the
	 * others.
	 */
	public static final int B_REACOES = 1;
	public static final int B_FASE2 = 1 << 1;
	public static final int B_DORMINDO = 1 << 2;

	/**
	 * Fallback weight, used when usarPeso gets null or the saved NBT id is unknown.
	 */
	private final Peso pesoTipo;
	private Peso pesoAtual;
	/**
	 * Built lazily by ritmo() and set back to null whenever the rules change, so the next call
	 * rebuilds it from regras().
	 */
	private Ritmo ritmo;
	private RegrasRitmo regrasEmUso;
	private boolean emPausa;
	private long pausaAteMs;
	/**
	 * Contact time of the scheduled strike; MIN_VALUE keeps checks like agora < golpeDiretoAteMs
	 * false before any strike.
	 */
	private long golpeDiretoMs = Long.MIN_VALUE;
	private long golpeDiretoAteMs = Long.MIN_VALUE;
	/**
	 * Empty means no direct strike is scheduled; many busy checks test this.
	 */
	private String golpeDireto = "";

	// Modo mentoria: ajuste da sessão + golpes fortes agendados.
	private AjusteSessao ajuste;
	/**
	 * Records that the strike started while a session was active, so the listener's golpeForte is
	 * called when it lands.
	 */
	private boolean golpeDiretoForte;
	private String gestoPendente = "";
	private long gestoPendenteMs;
	/**
	 * MAX_VALUE means no strong strike or extra strike is scheduled.
	 */
	private long proximoForteMs = Long.MAX_VALUE;
	private long proximoExtraMs = Long.MAX_VALUE;
	private int extrasPendentes;

	/** Estado usado só no cliente. */
	public Object estadoCliente;

	protected CorpoDivinoEntity(EntityType<? extends Monster> type, Level level, Peso pesoTipo) {
		super(type, level);
		this.pesoTipo = pesoTipo;
		this.pesoAtual = pesoTipo;
		this.m_21530_();
		this.f_21364_ = 0;
		this.setCanFly(true);
		this.setDBZStyle(0);
		// Applies the type's rules at once, so regrasEmUso is set from construction on.
		configurarIa(CorposDivinosConfig.regras(pesoTipo));
	}

	/** true para Whis, false para Bills; escolhe o conjunto de clipes e golpes. */
	public abstract boolean whis();

	// --- peso ---

	public Peso peso() {
		return pesoAtual;
	}

	public void usarPeso(Peso peso) {
		this.pesoAtual = peso == null ? pesoTipo : peso;
		// Dropped here because the Ritmo instance holds the previous rules.
		this.ritmo = null; // recriado sob demanda com as novas regras
		configurarIa(CorposDivinosConfig.regras(pesoAtual));
	}

	/** Aplica as regras de ritmo à IA e aos atributos. */
	protected void configurarIa(RegrasRitmo regrasEmUso) {
		this.regrasEmUso = regrasEmUso;
		this.setEvade(true, RegrasRitmo.tiques(regrasEmUso.esquivaRecargaS));
		// When combos are off, no call is made, so any earlier combo setting stays as it was.
		if (regrasEmUso.combos) {
			this.setAllowedCombos(RegrasRitmo.tiques(regrasEmUso.comboRecargaS),
					DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR);
		}
		this.setZanzoken(regrasEmUso.zanzoken, RegrasRitmo.tiques(regrasEmUso.zanzokenRecargaS));
		// A failure here is swallowed so the reactions flag below is still written.
		try {
			this.m_21051_(Attributes.f_22279_).m_22100_(regrasEmUso.velocidade);
			this.setDefaultMovementSpeed(regrasEmUso.velocidade);
			this.m_21051_(Attributes.f_22278_).m_22100_(regrasEmUso.reacoes ? 0.6 : 1.0);
		} catch (RuntimeException ignored) {
			// falhas ao aplicar os atributos são ignoradas
		}
		// Only the server writes the flag; the synced data carries it to clients.
		if (!this.m_9236_().m_5776_()) {
			bandeira(B_REACOES, regrasEmUso.reacoes);
		}
	}

	public RegrasRitmo regras() {
		// Fallback for when no rules have been applied yet.
		return regrasEmUso == null ? CorposDivinosConfig.regras(this.pesoAtual) : regrasEmUso;
	}

	// --- modo mentoria ---

	/** Aplica (ou remove, com null) o ajuste da sessão e agenda o primeiro golpe forte. */
	public void usarAjuste(AjusteSessao ajuste) {
		// The entity keeps its own copy, which ajustarVelocidade later edits.
		this.ajuste = ajuste == null ? null : ajuste.copia();
		this.extrasPendentes = 0;
		this.gestoPendente = "";
		// Starts from the weight's base rules rather than regrasEmUso, so an earlier speed
		// multiplier is not compounded.
		RegrasRitmo base = CorposDivinosConfig.regras(pesoAtual);
		if (this.ajuste == null) {
			this.proximoForteMs = Long.MAX_VALUE;
			configurarIa(base);
			this.ritmo = null;
			return;
		}
		RegrasRitmo rpg = base.copia();
		// For example, a base speed of 0.3 with a session multiplier of 1.5 gives 0.45.
		rpg.velocidade = base.velocidade * this.ajuste.velocidade;
		configurarIa(rpg);
		this.ritmo = null;
		this.proximoForteMs = proximoForte(System.currentTimeMillis());
	}

	public AjusteSessao ajuste() {
		return ajuste;
	}

	/** Multiplica a velocidade base do peso atual (limitado a 0.25..3.0). */
	public void ajustarVelocidade(double mult) {
		RegrasRitmo rpg = regras().copia();
		// The multiplier is clamped, then applied to the weight's base speed, so repeated calls
		// don't stack. For example, mult 5 becomes 3.0, and a base of 0.3 gives 0.9. All other
		// fields come from the current rules.
		rpg.velocidade = CorposDivinosConfig.regras(pesoAtual).velocidade * Math.max(0.25, Math.min(3.0, mult));
		if (ajuste != null) ajuste.velocidade = Math.max(0.25, Math.min(3.0, mult));
		configurarIa(rpg);
	}

	/** Avisa o ritmo de uma esquiva, vira para o alvo e toca o clipe dado (ou a esquiva padrão). */
	public void morder(String clipe, long emMs) {
		if (this.m_9236_().m_5776_()) return;
		long agora = System.currentTimeMillis();
		// Ritmo records the dodge with the current time and its length emMs.
		this.ritmo().morder(agora, emMs);
		LivingEntity alvo = this.m_5448_();
		if (alvo != null) this.m_21391_(alvo, 360.0F, 360.0F);
		// An empty or null clip falls back to a per-body dodge clip.
		this.gesto(clipe != null && !clipe.isEmpty() ? clipe : (this.whis() ? "dodge_left" : "dodge_sway"));
	}

	/** Inicia o golpe de punição agora, se o corpo estiver livre. */
	public boolean golpeForteAgora() {
		if (this.m_9236_().m_5776_()) return false;
		if (!this.golpeDireto.isEmpty() || this.emPausa || this.isCasting() || this.isStunned()
				|| this.isDowned()) return false;
		String golpe = this.regras().punirGolpe;
		// Returns false when the rules name no punishment strike or when iniciarForte refuses
		// (unknown strike, no target, or target beyond 6 blocks).
		return !golpe.isEmpty() && this.iniciarForte(System.currentTimeMillis(), golpe);
	}

	public boolean gestoDeTecnica(long emMs) {
		long agora = System.currentTimeMillis();
		// Only acts during a session, and only when the body is fully idle and awake.
		if (this.m_9236_().m_5776_() || this.ajuste == null || this.emPausa
				|| !this.golpeDireto.isEmpty() || agora < this.golpeDiretoAteMs
				|| this.isCasting() || this.isComboing() || this.isStunned() || this.isDowned()
				|| this.isGettingUp() || this.isTransforming() || this.dormindo()) return false;
		LivingEntity alvo = this.m_5448_();
		if (alvo == null || !alvo.m_6084_()) return false;
		this.m_21391_(alvo, 360.0F, 360.0F);
		// An empty clip plays no gesture because gesto ignores it. The result reports whether the
		// pause cast actually started.
		this.comecarPausa(agora, "", emMs);
		return this.emPausa;
	}

	// --- modo mentoria: passo agendado ---

	private long proximoForte(long agora) {
		// forteCadaS holds [min, max] seconds; a max of 0 or less disables strong strikes.
		if (ajuste == null || ajuste.forteCadaS[1] <= 0) return Long.MAX_VALUE;
		// Uniform pick in the range. With [4, 10] and a random draw of 0.5, s = 7, so the result
		// is agora + 7000.
		double s = ajuste.forteCadaS[0] + (ajuste.forteCadaS[1] - ajuste.forteCadaS[0]) * m_217043_().m_188500_();
		return agora + Math.round(s * 1000);
	}

	@Override
	public boolean m_6779_(LivingEntity alvo) {
		// With a session student set, any target other than that player is refused; otherwise the
		// superclass decides.
		if (ajuste != null && ajuste.aluno != null
				&& !(alvo instanceof ServerPlayer sp && ajuste.aluno.equals(sp.m_20148_()))) return false;
		return super.m_6779_(alvo);
	}

	public Ritmo ritmo() {
		if (this.ritmo == null) {
			// Ritmo draws its randomness from the entity's own random source.
			this.ritmo = new Ritmo(regras(), whis(), () -> this.m_217043_().m_188500_());
		}
		return ritmo;
	}

	// --- bandeiras sincronizadas (fase 2, reações) ---

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(BANDEIRAS, 0);
	}

	public boolean bandeira(int mascara) {
		return (this.f_19804_.m_135370_(BANDEIRAS) & mascara) != 0;
	}

	protected void bandeira(int mascara, boolean ligado) {
		int atual = this.f_19804_.m_135370_(BANDEIRAS);
		// For example, with atual = 0b101: setting B_FASE2 gives 0b111, and clearing B_REACOES
		// gives 0b100.
		int novo = ligado ? (atual | mascara) : (atual & ~mascara);
		// Writes only on a real change, avoiding redundant synced-data updates.
		if (novo != atual) this.f_19804_.m_135381_(BANDEIRAS, novo);
	}

	public boolean aceitaReacoes() {
		return bandeira(B_REACOES);
	}

	public boolean fase2() {
		return bandeira(B_FASE2);
	}

	public boolean dormindo() {
		return bandeira(B_DORMINDO);
	}

	public void dormir(boolean dormir) {
		if (!this.m_9236_().m_5776_()) bandeira(B_DORMINDO, dormir);
	}

	// --- nbt ---

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		// Only the weight and the sleeping flag persist; pause, strike and session state are not
		// saved.
		tag.m_128359_("CorpoDivinoPeso", this.pesoAtual.id);
		tag.m_128379_("CorpoDivinoDormindo", dormindo());
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		if (tag.m_128441_("CorpoDivinoPeso")) {
			// An unknown id falls back to pesoTipo. usarPeso runs only on a change, so the rhythm
			// is not reset without need.
			Peso p = Peso.porId(tag.m_128461_("CorpoDivinoPeso"), pesoTipo);
			if (p != this.pesoAtual) usarPeso(p);
		}
		if (tag.m_128441_("CorpoDivinoDormindo")) bandeira(B_DORMINDO, tag.m_128471_("CorpoDivinoDormindo"));
	}

	// --- gestos (resolvidos no servidor; o trigger roda em todo cliente) ---

	/** Anima um gesto. Ignora laços e códigos desconhecidos. */
	public void gesto(String codigo) {
		if (this.m_9236_().m_5776_() || codigo == null || codigo.isEmpty()) return;
		// The code must exist in the clip map for this body, or nothing is triggered.
		if (!MapaClipes.existe(whis(), codigo) || MapaClipes.de(whis()) == null) return;
		// Laços não são disparáveis como gesto.
		if ((whis() ? MapaClipes.WHIS_LACOS : MapaClipes.BILLS_LACOS).contains(codigo)) {
			return;
		}
		// Resolved on the server; the trigger then plays on the clients.
		this.triggerAnim(CTRL_GESTO, codigo);
	}

	public void pararGesto() {
		if (!this.m_9236_().m_5776_()) this.stopTriggeredAnimation(CTRL_GESTO, null);
	}

	// --- geckolib ---

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The numbers are transition lengths in ticks between animations.
		controllers.add(new AnimationController<>(this, CTRL_BASE, 5, this::predBase));
		controllers.add(new AnimationController<>(this, CTRL_ESTADO, 3, this::predEstado));
		// The predicate always returns STOP, so this controller plays only triggered animations.
		AnimationController<CorpoDivinoEntity> gesto = new AnimationController<>(this, CTRL_GESTO, 3, st -> PlayState.STOP);
		for (String codigo : MapaClipes.de(whis()).keySet()) {
			// Só gestos de uma vez; laços ficam fora do controlador de gesto.
			if ((whis() ? MapaClipes.WHIS_LACOS : MapaClipes.BILLS_LACOS).contains(codigo)) continue;
			gesto.triggerableAnim(codigo, RawAnimation.begin().then(codigo, Animation.LoopType.PLAY_ONCE));
		}
		controllers.add(gesto);
	}

	private PlayState predBase(AnimationState<CorpoDivinoEntity> e) {
		double vel = this.m_20184_().m_165925_();
		// Counts as airborne when flying, or when off the ground and out of water while moving
		// horizontally or rising.
		boolean noAr = isFlying() || (!this.m_20096_()
				&& !this.m_20069_()
				&& (vel > 0.002 || this.m_20184_().f_82480_ > 0.05));

		// Per-entity phase in 0..599 ticks; the id offset desynchronizes bodies. Tick 100 with id
		// 5 gives (100 + 185) % 600 = 285.
		int dentro = (this.f_19797_ + this.m_19879_() * 37) % 600;
		boolean zanzoken = noAr && vel > 0.0025;
		boolean zanzokenHiper = vel > 0.15 || isFlyingFast();
		String clipe = MapaClipes.base(whis(), dormindo(), zanzoken, zanzokenHiper,
				e.isMoving(), fase2(), this.m_20096_(), dentro);
		return e.setAndContinue(RawAnimation.begin().thenLoop(clipe));
	}

	/** Camada de estado: delegada ao cliente. */
	private PlayState predEstado(AnimationState<CorpoDivinoEntity> e) {
		// The state layer only runs on the client.
		if (!this.m_9236_().m_5776_()) return PlayState.STOP;
		return CorpoDivinoAnimCliente.estado(this, e);
	}

	// --- tick do ritmo ---

	@Override
	public void m_8119_() {
		super.m_8119_();
		// All rhythm logic is server-only and stops once the body is dead.
		if (this.m_9236_().m_5776_() || !this.m_6084_()) return;
		long agora = System.currentTimeMillis();

		// Desativado pela config: encerra a pausa e não age.
		if (!CorposDivinosConfig.ativo()) {
			encerrarPausa();
			return;
		}

		// When the rules disable reactions, hit reactions stay suppressed for the next 10.
		if (!regras().reacoes) HitReactions.suppress(this, 10);
		// Phase 2 turns on once the fight phase reaches 1, except under the BRINCANDO weight.
		bandeira(B_FASE2, CorposDivinosPonte.fase(this) >= 1 && pesoAtual != Peso.BRINCANDO);

		// A pause ends at its deadline, on stun or knockdown, or when the fight is no longer
		// running.
		if (emPausa && (agora >= pausaAteMs || isStunned() || isDowned()
				|| !CorposDivinosPonte.lutando(this))) {
			encerrarPausa();
		} else if (emPausa) {
			// Durante a pausa: zera o castTimer e mantém o olhar no alvo.
			this.castTimer = 0;
			if (this.m_5448_() != null) this.m_21563_().m_148051_(this.m_5448_());
		}
		// Runs before the decision, so a strike reaching its contact time resolves this tick and
		// golpeDiretoAteMs is current for the checks below.
		passoGolpeDireto(agora);

		boolean golpeEmCurso = CorposDivinosPonte.golpeEmCurso(this) || agora < golpeDiretoAteMs;
		// Ritmo is told the body is free to act only if it is in none of these busy states.
		boolean lutando = !golpeEmCurso && !emPausa && !this.isCasting() && !this.isComboing()
				&& !this.isStunned() && !this.isDowned() && !this.isGettingUp() && !this.isTransforming()
				&& CorposDivinosPonte.lutando(this)
				&& !ChampionsCinematicService.isActive(this)
				&& !dormindo();
		boolean alvoPerto = this.m_9236_().m_45930_(this, 20.0D) != null;
		// Com sessão ativa, o agendador pode assumir o passo deste tick.
		if (ajuste != null && passoAjuste(agora, lutando)) {
			tickExtra(agora);
			return;
		}
		Ritmo.Decisao decisao = ritmo().passo(agora,
				new Ritmo.Contexto(lutando, golpeEmCurso, CorposDivinosPonte.medidor(this), alvoPerto));

		switch (decisao.tipo()) {
			case PAUSA -> comecarPausa(agora, decisao.clipe(), decisao.duracaoMs());
			case PUNIR -> punir(agora, decisao.golpe());
			// Other decision types need no action here.
			default -> { }
		}
		tickExtra(agora);
	}

	/** Gancho para subclasses, chamado ao fim de cada tick do servidor. */
	protected void tickExtra(long agora) { }

	// --- modo mentoria: decisões do agendador (o ritmo continua cuidando das pausas e defesas) ---

	private boolean passoAjuste(long agora, boolean lutando) {
		LivingEntity alvo = this.m_5448_();
		boolean emPostura = false;
		if (ajuste.esperaPostura && alvo != null) {
			// A listener failure counts as not being in stance.
			try { emPostura = ajuste.ouvinte.alunoEmPostura(alvo); } catch (RuntimeException ignored) { }
		}
		if (emPostura) { // aluno em postura: fica em pausa enquanto durar
			// The 400 ms pause expires and is restarted on later ticks, so it lasts as long as the
			// stance.
			if (!emPausa && lutando) comecarPausa(agora, "", 400L);
			// Returns true even when not fighting, so Ritmo cannot act while the student holds a
			// stance.
			return true;
		}
		if (!lutando || alvo == null) return false;
		// Extra strikes wait for proximoExtraMs, which passoGolpeDireto sets after the previous
		// strong strike lands.
		if (extrasPendentes > 0 && agora >= proximoExtraMs && golpeDireto.isEmpty()) {
			String golpe = this.regras().punirGolpe;
			if (!golpe.isEmpty() && iniciarForte(agora, golpe)) {
				extrasPendentes--;
				return true;
			}
		}
		if (agora >= proximoForteMs && golpeDireto.isEmpty()) {
			// Rescheduled before the range check, so an attempt that fails waits for the next
			// interval.
			proximoForteMs = proximoForte(agora);
			String golpe = this.regras().punirGolpe;
			if (!golpe.isEmpty() && this.m_20270_(alvo) <= 6.0D
					&& iniciarForte(agora, golpe)) {
				// A successful strong strike queues the session's number of follow-up strikes.
				extrasPendentes = ajuste.fortesExtra;
				return true;
			}
		}
		return false;
	}

	private void comecarPausa(long agora, String clipe, long emMs) {
		this.startCasting(CAST_PAUSA);
		// startCasting may not take effect; checking the skill type confirms the pause cast is the
		// one running.
		if (!this.isCasting() || this.getSkillType() != CAST_PAUSA) {
			ritmo().cortarPausa(agora); // o cast não começou: o ritmo descarta a pausa
			return;
		}
		this.emPausa = true;
		this.pausaAteMs = agora + emMs;
		this.m_21573_().m_26573_();
		gesto(clipe);
		// Only these two clips trigger the pause speech.
		if ("yawn".equals(clipe) || "tantrum".equals(clipe)) CorposDivinosPonte.falarGatilho(this, "corpo.pausa");
	}

	private void encerrarPausa() {
		if (!emPausa) return;
		this.emPausa = false;
		// Stops the cast only if it is this pause's cast, so other skills are not cut off.
		if (this.isCasting() && this.getSkillType() == CAST_PAUSA) this.stopCasting();
	}

	public boolean emPausa() {
		return emPausa;
	}

	private void punir(long agora, String golpe) {
		CorposDivinosPonte.falarGatilho(this, "corpo.punir");
		// Primeiro tenta pela ponte; se ela não forçar o golpe, usa o golpe direto.
		if (CorposDivinosPonte.forcarGolpe(this, golpe)) return;
		// Follow-up strikes are queued only during a session.
		if (iniciarForte(agora, golpe) && ajuste != null) extrasPendentes = ajuste.fortesExtra;
	}

	// Agenda o golpe direto: o gesto começa a tempo de chegar ao contato, e o dano sai no contato.
	private boolean iniciarForte(long agora, String golpe) {
		Repertorio.Golpe g = Repertorio.de(whis()).get(golpe);
		LivingEntity alvo = this.m_5448_();
		// Unknown strike, no target, or a target more than 6 blocks away refuses the strike.
		if (g == null || alvo == null || this.m_20270_(alvo) > 6.0D) return false;
		this.m_21391_(alvo, 360.0F, 360.0F);
		// Contact is at least 150 ms. A contatoS of 0.4 gives 400.
		long contatoMs = Math.max(150L, (long) (g.contatoS() * 1000.0));
		// Com sessão ativa, o aviso pode ser mais longo que o contato do clipe.
		long avisoMs = ajuste == null ? contatoMs : Math.max(contatoMs, ajuste.avisoForteMs);
		// With contact 400 and avisoForteMs 1200, the gesture starts at agora + 800 and damage
		// lands at agora + 1200. A 1.0 s clip then ends at agora + 1800.
		long gestoMs = agora + (avisoMs - contatoMs);
		this.golpeDireto = golpe;
		this.golpeDiretoForte = ajuste != null;
		this.golpeDiretoMs = agora + avisoMs;
		this.golpeDiretoAteMs = gestoMs + (long) (MapaClipes.duracao(whis(), g.clipe()) * 1000);
		// Without a session the warning equals the contact time, so the gesture plays at once.
		if (gestoMs <= agora) {
			gesto(g.clipe());
			gestoPendente = "";
		} else {
			gestoPendente = g.clipe();
			gestoPendenteMs = gestoMs;
		}
		if (ajuste != null) {
			// Listener failures are ignored so the strike still goes ahead.
			try { ajuste.ouvinte.avisoForte(this, alvo, golpe, avisoMs); } catch (RuntimeException ignored) { }
		}
		return true;
	}

	private void passoGolpeDireto(long agora) {
		// Plays the delayed gesture once its start time arrives and turns to face the target
		// again.
		if (!gestoPendente.isEmpty() && agora >= gestoPendenteMs) {
			gesto(gestoPendente);
			gestoPendente = "";
			LivingEntity a = this.m_5448_();
			if (a != null) this.m_21391_(a, 360.0F, 360.0F);
		}
		if (golpeDireto.isEmpty() || agora < golpeDiretoMs) return;
		String golpe = golpeDireto;
		boolean forte = golpeDiretoForte;
		// Cleared before the hit, so the same strike cannot fire on a later tick.
		golpeDireto = "";
		golpeDiretoForte = false;
		LivingEntity alvo = this.m_5448_();
		boolean acertou = false;
		// Contact needs 4 blocks, tighter than the 6 checked at start, so a target that steps away
		// is missed.
		if (alvo != null && alvo.m_6084_() && this.m_20270_(alvo) <= 4.0D) {
			acertou = super.m_7327_(alvo);
		}
		if (forte && ajuste != null) {
			try { ajuste.ouvinte.golpeForte(this, alvo, golpe, acertou); } catch (RuntimeException ignored) { }
			if (extrasPendentes > 0) {
				// For example, a clip ending at T + 600 with extraIntervaloS 1.5 sets the next
				// extra to T + 2100.
				proximoExtraMs = Math.max(golpeDiretoAteMs, agora) + Math.round(ajuste.extraIntervaloS * 1000);
			}
		}
	}

	// --- defesa ---

	boolean golpeRecebido(ServerPlayer atacante, DamageSource src, String assinatura, double dano) {
		long agora = System.currentTimeMillis();
		aoGolpeDoAluno(atacante, dano);
		// A ponte resolve a assinatura final do golpe recebido.
		assinatura = CorposDivinosPonte.assinatura(atacante, src, assinatura);
		// The strike is in progress if the bridge reports one, or until the current direct
		// strike's clip has ended.
		boolean emCurso = CorposDivinosPonte.golpeEmCurso(this) || agora < golpeDiretoAteMs;
		Ritmo.Defesa defesa = ritmo().aoSerAtingido(agora, atacante.m_20148_(), assinatura,
				emCurso, CorposDivinosPonte.medidor(this));
		// Returning false leaves the hit uncancelled.
		if (!defesa.cancelar()) return false;
		this.m_21391_(atacante, 360.0F, 360.0F);
		gesto(defesa.clipe());
		CorposDivinosPonte.falarGatilho(this, "corpo.defesa");
		return true;
	}

	/** Gancho: golpe do aluno, chamado antes da defesa do ritmo. */
	protected void aoGolpeDoAluno(ServerPlayer atacante, double dano) { }

	void parry(ServerPlayer atacante) {
		// Only the time reaches Ritmo; the attacker is unused.
		ritmo().parry(System.currentTimeMillis());
	}

	boolean acertou(ServerPlayer alvo, double dano) {
		// Always false for this class.
		return false;
	}

	// --- diagnóstico ---

	public String resumo() {
		// One-line debug summary combining the bridge's fight state with Ritmo's own summary.
		return this.m_6095_().m_20675_() + " peso=" + pesoAtual.id
				+ " luta=" + CorposDivinosPonte.luta(this)
				+ " fase=" + CorposDivinosPonte.fase(this)
				+ " medidor=" + String.format(Locale.ROOT, "%.2f", CorposDivinosPonte.medidor(this))
				+ " " + ritmo().resumo(System.currentTimeMillis());
	}

	public List<String> disparaveis() {
		// Lists only one-shot gestures, the same set the gesture controller registers.
		return MapaClipes.de(whis()).keySet().stream()
				.filter(c -> !(whis() ? MapaClipes.WHIS_LACOS : MapaClipes.BILLS_LACOS).contains(c))
				.toList();
	}
}
