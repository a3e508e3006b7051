package com.dragonminez.champions.corposdivinos;

import com.dragonminez.champions.bossfight.CorposDivinosPonte;
import com.dragonminez.champions.corposdivinos.logica.AuraAnjo;
import com.dragonminez.champions.corposdivinos.logica.EspelhoForca;
import com.dragonminez.champions.corposdivinos.logica.Peso;
import com.dragonminez.champions.npc.RelogioDeTela;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;

/**
 * Corpo divino do Whis. Nasce com peso {@code Peso.ANJO} e pode ser armado para treino
 * com um aluno.
 *
 * <p>Dois modos de treino, por instancia:
 * <ul>
 *   <li>{@code semDano} – o golpe do Whis que acertaria o aluno vira o evento
 *       {@link WhisTreinoEventos.WhisTocouAluno} em vez de dano.</li>
 *   <li>{@code espelho} – o {@link EspelhoForca} ajusta a forca do Whis pelos golpes do
 *       aluno e a vida pelo maximo de vida do aluno.</li>
 * </ul>
 */
public class WhisCorpoEntity extends CorpoDivinoEntity {

	/** Cor da aura do Whis. */
	public static final int AURA = 0x9FE8FF;
	/** Bandeira de aura de anjo ligada. */
	public static final int B_ANJO = 8;
	/** Bandeira de aura de anjo permitida. */
	public static final int B_ANJO_PERMITIDA = 16;
	/** true = golpes do Whis no aluno viram evento em vez de dano. */
	private boolean semDano;
	/** true = espelho de forca mandando. */
	private boolean espelhoLigado;
	/**
	 * Registered student. Null means no target restriction, and any player's hits feed the mirror.
	 */
	private UUID aluno;
	private EspelhoForca espelho;
	/**
	 * Null means no override. Otherwise this value wins over the config and phase rule.
	 */
	Boolean anjoForcado;
	/**
	 * Earliest gameTime for the next mirror step. Zero lets the first tickExtra after
	 * configuration run it at once.
	 */
	private long proximoEspelhoMs;
	public Object auraCliente;

	public WhisCorpoEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level, Peso.ANJO);
		setAuraColor(AURA);
		setKiBlastSpeed(1.6F);
		setWildSense(true, 60);
	}

	@Override
	public boolean whis() {
		return true;
	}

	private final RelogioDeTela relogioDeTela = new RelogioDeTela();

	@Override
	public double getTick(Object partialTick) {
		// partialTick is ignored. RelogioDeTela works from side, world presence, tick count and
		// wall clock.
		return relogioDeTela.tique(m_9236_().m_5776_(), isAddedToWorld(), f_19797_, System.nanoTime());
	}

	public boolean semDano() {
		return semDano;
	}

	public boolean espelhoLigado() {
		return espelhoLigado && espelho != null;
	}

	public UUID aluno() {
		return aluno;
	}

	/**
	 * Anchors read the current melee/ki, overrides included, so starting overrides must be set
	 * before this call. Calling again replaces the mirror, dropping its accumulated state, and
	 * null rules fall back to the config.
	 */
	void configurarTreino(UUID aluno, boolean semDano, boolean espelho, EspelhoForca.Regras regras) {
		this.aluno = aluno;
		this.semDano = semDano;
		this.espelhoLigado = espelho;
		double meleeAncora = baseExata("melee");
		double kiAncora = baseExata("ki");
		this.espelho = espelho
				? new EspelhoForca(regras == null ? CorposDivinosConfig.espelho() : regras,
				meleeAncora, kiAncora)
				: null;
		this.proximoEspelhoMs = 0L;
	}

	public EspelhoForca espelho() {
		return espelho;
	}

	/**
	 * Prefers the exact override. If the service throws or returns null, falls back to KI blast
	 * damage or the attack damage attribute.
	 */
	private double baseExata(String tipo) {
		try {
			BigDecimal configurado = ChampionsExactHealthService.override(this, tipo);
			if (configurado != null) return configurado.doubleValue();
		} catch (RuntimeException ignored) {}
		return "ki".equals(tipo) ? getKiBlastDamage()
				: m_21133_(Attributes.f_22281_);
	}

	@Override
	protected void aoGolpeDoAluno(ServerPlayer alvo, double dano) {
		if (espelho == null) return;
		//So o aluno abastece o proprio espelho (sem aluno, qualquer jogador conta)
		if (aluno == null || aluno.equals(alvo.m_20148_())) {
			espelho.golpeDoAluno(dano);
		}
	}

	/**
	 * PERMITIDA is set when the config allows it or any override exists. A negative start phase
	 * disables the config path.
	 */
	private void auraAnjo() {
		boolean config = CorposDivinosConfig.auraWhis()
				&& CorposDivinosConfig.auraWhisDesdeFase() >= 0;
		//Um override explicito manda.
		boolean anjo = anjoForcado != null
				? anjoForcado
				: config && AuraAnjo.seria(
						CorposDivinosPonte.fase(this),
						CorposDivinosPonte.noFinal(this),
						CorposDivinosConfig.auraWhisDesdeFase());
		bandeira(B_ANJO_PERMITIDA, config || anjoForcado != null);
		bandeira(B_ANJO, anjo);
	}

	public void forcarAuraAnjo(Boolean anjo) {
		// Server side only; the flags are synced from there.
		if (m_9236_().m_5776_()) return;
		anjoForcado = anjo;
		auraAnjo();
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (m_9236_().m_5776_() || !m_6084_()) return;
		// The flag refresh here runs only while ativo() is false.
		if (CorposDivinosConfig.ativo()) return;
		auraAnjo();
	}

	@Override
	protected void tickExtra(long gameTime) {
		auraAnjo();
		if (espelho == null || !espelhoLigado) return;
		if (gameTime < proximoEspelhoMs) return;
		//O espelho recalcula no maximo a cada 1s
		proximoEspelhoMs = gameTime + 1000L;
		// vidaAlvo stays -1.0 with no student, or when the student is not a player in this level.
		ServerPlayer alunoPlayer = aluno == null ? null
				: (ServerPlayer) m_9236_().m_46003_(aluno);
		double vidaAlvo = -1.0;
		if (alunoPlayer != null) {
			try {
				vidaAlvo = ChampionsExactHealthService.maximum(alunoPlayer).doubleValue();
			} catch (RuntimeException e) {
				// Falls back to vanilla max health when the exact service refuses the player.
				vidaAlvo = alunoPlayer.m_21233_();
			}
		}
		EspelhoForca.Saida saida = espelho.passo(gameTime, vidaAlvo);
		try {
			if (saida.vidaMax() > 0 && ChampionsExactHealthService.isManaged(this)) {
				BigDecimal vidaMax = ChampionsExactHealthService.maximum(this);
				BigDecimal vidaAtual = ChampionsExactHealthService.current(this);
				BigDecimal alvo = BigDecimal.valueOf(saida.vidaMax());
				//So regrava a vida maxima com diferenca acima de 2%, mantendo a fracao atual
				if (vidaMax.signum() > 0 && alvo.subtract(vidaMax).abs()
						.compareTo(vidaMax.multiply(new BigDecimal("0.02"))) > 0) {
					BigDecimal fracao = vidaAtual.divide(vidaMax, MathContext.DECIMAL64);
					ChampionsExactHealthService.setMaximum(this, alvo);
					ChampionsExactHealthService.setCurrentSilently(
							this, alvo.multiply(fracao, MathContext.DECIMAL64));
				}
			}
			// Non-positive outputs leave the existing override untouched.
			if (saida.melee() > 0) {
				ChampionsExactHealthService.setExactOverride(this, "melee",
						BigDecimal.valueOf(saida.melee()));
			}
			if (saida.ki() > 0) {
				ChampionsExactHealthService.setExactOverride(this, "ki",
						BigDecimal.valueOf(saida.ki()));
			}
		} catch (RuntimeException quebrou) {
			// Failures are only logged, and the step is retried on the next window.
			LogUtils.getLogger().debug("[DMZ corpos divinos] espelho: {}", quebrou.toString());
		}
	}

	//Com aluno definido, so ele pode ser alvo do Whis.
	@Override
	public boolean m_6779_(LivingEntity alvo) {
		// Mobs and other players are refused, not only other players.
		if (aluno != null
				&& !(alvo instanceof ServerPlayer sp
				&& aluno.equals(sp.m_20148_()))) {
			return false;
		}
		return super.m_6779_(alvo);
	}

	@Override
	boolean acertou(ServerPlayer alvo, double dano) {
		// Returns true only when the hit was turned into an event.
		if (!semDano) return false;
		//No modo sem dano o acerto vira evento.
		MinecraftForge.EVENT_BUS.post(new WhisTreinoEventos.WhisTocouAluno(this, alvo, dano));
		return true;
	}

	@Override
	boolean golpeRecebido(ServerPlayer atacante, DamageSource origem, String nivel, double bruto) {
		boolean desviou = super.golpeRecebido(atacante, origem, nivel, bruto);
		//desviou=true: o Whis desviou; false: o golpe do aluno tocou o Whis.
		if (aluno != null || peso() == Peso.TREINO) {
			MinecraftForge.EVENT_BUS.post(desviou
					? new WhisTreinoEventos.WhisDesviou(this, atacante)
					: new WhisTreinoEventos.AlunoTocouWhis(this, atacante, bruto));
		}
		return desviou;
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		// Mirror state and rules are not saved. On load the mirror is rebuilt from config rules
		// and the loaded melee/ki.
		tag.m_128379_("WhisSemDano", semDano);
		tag.m_128379_("WhisEspelho", espelhoLigado);
		if (aluno != null) tag.m_128362_("WhisAluno", aluno);
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		boolean sdano = tag.m_128471_("WhisSemDano");
		boolean espelho = tag.m_128471_("WhisEspelho");
		UUID alunoLido = tag.m_128403_("WhisAluno") ? tag.m_128342_("WhisAluno") : null;
		// A Whis with no training data keeps a null mirror.
		if (sdano || espelho || alunoLido != null) {
			configurarTreino(alunoLido, sdano, espelho, null);
		}
	}
}
