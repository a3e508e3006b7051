/*
 * Implements the per-player server context that divine-form mechanics use to read settings, look
 * at the world and act on it. Each Ctx keeps one player's session together with the values it has
 * already applied, such as form, speed and guard factors, tier, polish level and swap state. Most
 * effect methods return early or return false when semEfeitos() holds, so a training session
 * changes nothing real. Tier-2 hooks also have to pass temII(). passoGanchos advances hook state
 * on each step, and devolverNeutro clears every applied effect. Many accessors read sessao without
 * a null check, so a session must be set before they run.
 */
package com.dragonminez.champions.divino.servidor;

import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.combat.it.CombatITService;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.CuraReduzida;
import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DivinoLimites;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.MecanicaDivina;
import com.dragonminez.champions.divino.Movimento;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.patamar2.GanchoII;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;
import com.dragonminez.champions.divino.patamar2.servidor.GanchosServidor;
import com.dragonminez.champions.divino.patamar2.servidor.LadosDivinos;
import com.dragonminez.champions.divino.patamar2.servidor.Patamar2Servico;
import com.dragonminez.champions.divino.patamar2.servidor.PrimitivasII;
import com.dragonminez.champions.divino.patamar2.servidor.QuiqueII;
import com.dragonminez.champions.divino.rede.DivinoRede;
import com.dragonminez.champions.divino.troca.EstadoTroca;
import com.dragonminez.champions.forms.ChampionsRacialPassives;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.linhagem.Recurso;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.champions.natal.show.servidor.NatalShowApi;
import com.dragonminez.champions.regras.RegrasGate;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.voo.VooDashServico;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

final class Ctx implements ContextoDivino {

	/**
	 * Fixed id for the movement-speed modifier. aplicarVelocidade always removes this id before
	 * adding a new modifier, so the owner never has more than one divine speed modifier.
	 */
	static final UUID VELOCIDADE = UUID.fromString("7b1d2c64-4e0a-4c1f-9d55-2a0b6c3e9f17");

	/**
	 * A 40-digit HALF_EVEN context used whenever a BigDecimal maximum (energy, stamina, posture)
	 * is multiplied by a double fraction, so large exact values keep their precision.
	 */
	private static final MathContext MC = new MathContext(40, RoundingMode.HALF_EVEN);

	/**
	 * The owning player. Every lookup, teleport and effect in this class is relative to this
	 * entity and its level.
	 */
	final ServerPlayer jogador;

	/**
	 * The active form session. It is dereferenced without a null check by raca(), nivelKit(),
	 * emPvp(), golpear() and similar methods, so callers must set it before using them.
	 */
	SessaoDivina<?> sessao;

	/**
	 * Timestamp for the current step. Every expiry this class writes (effects, support buffs, heal
	 * reduction, tier-2 hooks) is computed as agora plus a duration.
	 */
	long agora;


	/**
	 * Returned by movimento(). It starts as stopped until something else in the program updates
	 * it.
	 */
	Movimento.Estado mov = Movimento.Estado.PARADO;

	double ultX;
	double ultZ;

	long ultPosMs;

	boolean temPos;
	boolean microAntes;

	int degraus;

	int ultKit = -1;
	boolean ultSup;

	long ultDom = -1L;

	/**
	 * The form factor last sent to DivinoEfeitos, after clamping. devolverNeutro resets it to the
	 * neutral 1.0.
	 */
	double formaAplicada = 1.0;

	/**
	 * Cache of the speed factor currently on the attribute. fatorVelocidade compares against it so
	 * the modifier is only rebuilt when the clamped value actually changes.
	 */
	double velocidadeAplicada = 1.0;

	/**
	 * Whether the guard is currently switched off. It makes guardaDesligada act only on
	 * transitions.
	 */
	boolean guardaAplicada;

	/**
	 * Consulted by semEfeitos only while sessao is null, so a training session can be treated as
	 * effect-free before it exists.
	 */
	boolean criandoTreino;

	double drenoPendente = Double.NaN;


	int acoesRepassadas;


	/**
	 * Tier of the form. lapidacao() exposes the polish level only at tier 2, and deusVerdadeiro()
	 * requires tier 1.
	 */
	int patamar = 1;

	SessaoDivina<?> guardado;

	int ladoGuardado;
	long guardadoDesde;

	double perdaGuardado;

	/**
	 * Polish level passed into tier-2 number lookups and hook calls. Callers should read it
	 * through lapidacao(), which hides it outside tier 2.
	 */
	int lapidacao;

	/**
	 * Passed to Patamar2Servico as the static-evolution flag when deciding whether the true-god
	 * state is visible.
	 */
	boolean deusVerdadeiro;

	boolean temSegundoRito;


	double trocaPerda;

	boolean trocaGuardar;


	long trocaAte = Long.MIN_VALUE;

	EstadoTroca ultTroca;

	boolean painelOculto;

	Ctx(ServerPlayer jogador) {
		this.jogador = jogador;
	}

	/**
	 * Every limit in this class is read through this accessor on each call rather than kept in a
	 * field.
	 */
	DivinoConfig cfg() {
		return Divino.servidor();
	}

	@Override
	public UUID jogadorId() {
		return jogador.m_20148_();
	}

	@Override
	public RacaDivina raca() {
		return sessao.raca;
	}

	@Override
	public long agoraMs() {
		return agora;
	}


	@Override
	public int nivelKit() {
		return sessao.nivelKit;
	}

	/**
	 * The PvP window length comes from config. Many numbers and limits below switch between their
	 * PvP and PvE values on this result.
	 */
	@Override
	public boolean emPvp() {
		return sessao.emPvp(agora, cfg().janelaPvpMs);
	}

	@Override
	public boolean item(ItemKit kit) {
		return cfg().item(sessao.raca, kit);
	}

	/**
	 * Uses the current PvP state. The two-argument overload lets a caller force the PvP or PvE
	 * value, for example when the target is a player.
	 */
	@Override
	public double numero(String chave) {
		return numero(chave, emPvp());
	}

	@Override
	public double numero(String chave, boolean emPvp) {
		return numeroDe(sessao.mecanica, sessao.raca, chave, emPvp);
	}

	/**
	 * Looks up the mechanic's default pair for the key first. Tier-2 mechanics go to ConfigII with
	 * the polish level and a scalar fallback, which is 0.0 when the mechanic declares no default.
	 * Other mechanics go to DivinoConfig with the whole pair, which may be null. A null mechanic
	 * skips the default lookup and is treated as tier 1.
	 */
	double numeroDe(MecanicaDivina<?> mecanica, RacaDivina raca, String chave, boolean emPvp) {
		DivinoConfig.Par fb = mecanica == null ? null : mecanica.numerosPadrao().get(chave);
		if (mecanica != null && mecanica.patamar() == 2) {
			return ConfigII.servidor().numeroRaca(raca, chave, emPvp, lapidacao,
					fb == null ? 0.0 : fb.de(emPvp));
		}
		return cfg().numero(raca, chave, emPvp, fb);
	}

	@Override
	public Movimento.Estado movimento() {
		return mov;
	}

	/**
	 * The passive counts as active while a cooldown exists under its active key. Races without a
	 * passive key, and players whose stats cannot be read, report false.
	 */
	@Override
	public boolean passivaRacialAtiva() {
		String id = chavePassiva(sessao.raca);
		if (id == null) {
			return false;
		}
		StatsData dados = dados();
		return dados != null && dados.getCooldowns().hasCooldown(ChampionsRacialPassives.activeKey(id));
	}

	@Override
	public boolean suprimido() {
		return sessao.suprimida(agora);
	}


	/**
	 * Only sent when the race has the panel kit item enabled. Event type 900 is flagged separately
	 * in the last argument.
	 */
	@Override
	public void evento(int tipo, int custo, int alvoMs) {
		if (cfg().item(sessao.raca, ItemKit.PAINEL)) {
			DivinoRede.evento(jogador, sessao.raca.id, tipo, custo, alvoMs, tipo == 900);
		}
	}

	/**
	 * Does not hit anything itself. It queues a request on the session, and the boolean is whether
	 * the queue accepted it.
	 */
	@Override
	public boolean golpear(UUID alvo, double mult, TipoGolpe tipo, String idTecnica) {
		return sessao.enfileirar(new SessaoDivina.PedidoGolpe(alvo, mult, tipo, idTecnica));
	}


	/**
	 * The factor is clamped by DivinoLimites before it is stored on the session. It is ignored
	 * entirely in training.
	 */
	@Override
	public void fatorDreno(double fator) {
		if (semEfeitos()) {
			return;
		}
		sessao.fatorDreno = DivinoLimites.dreno(fator);
	}

	@Override
	public void bloquearForma(long ms) {
		if (semEfeitos()) {
			return;
		}
		DivinoServico.bloquear(jogador.m_20148_(), agora, ms);
	}

	/**
	 * Only records the end reason on the session and falls back to "mecanica" when none is given.
	 * It runs even in training.
	 */
	@Override
	public void encerrarForma(String motivo) {
		sessao.encerrar = motivo == null ? "mecanica" : motivo;
	}

	@Override
	public ServerPlayer jogador() {
		return jogador;
	}

	/**
	 * True for a training session. With no session it uses criandoTreino, so effects stay off
	 * while a training session is being built.
	 */
	boolean semEfeitos() {
		return sessao != null ? sessao.treino : criandoTreino;
	}

	/**
	 * Any player counts as a PvP target. Every other living entity is treated as PvE.
	 */
	private boolean pvpCom(Entity e) {
		return e instanceof Player;
	}

	private StatsData dados() {
		return StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
	}

	private ServerLevel nivel() {
		return jogador.m_284548_();
	}

	/**
	 * Only three races have a racial passive key. Every other race, and null, yields null, which
	 * callers treat as "no passive".
	 */
	static String chavePassiva(RacaDivina raca) {
		if (raca == null) {
			return null;
		}
		return switch (raca) {
			case GRAYS -> "ChampionsRacialResolve";
			case SPHINXIAN -> "ChampionsRacialInstinct";
			case DEMONIO -> "ChampionsRacialFervor";
			default -> null;
		};
	}

	/**
	 * Resolves an id to a living entity in the owner's level. It returns null for a null id, for a
	 * failed owner or entity state check, or when the instance service denies interaction. If the
	 * instance check itself throws, the entity is still returned, so a failing instance service
	 * does not hide targets here.
	 */
	private LivingEntity viva(UUID uuid) {
		if (uuid == null || jogador.m_213877_()) {
			return null;
		}
		Entity e = nivel().m_8791_(uuid);
		if (!(e instanceof LivingEntity l) || !l.m_6084_() || l.m_213877_() || e.m_5833_()) {
			return null;
		}
		try {
			if (e != jogador && !ChampionsInstanceService.canInteract(jogador, e)) {
				return null;
			}
		} catch (RuntimeException | LinkageError ex) {
			return l;
		}
		return l;
	}

	/**
	 * Adds two rules on top of viva: the owner is never its own opponent, and LinhagemServico must
	 * classify the entity as an opponent.
	 */
	private LivingEntity oponente(UUID uuid) {
		LivingEntity l = viva(uuid);
		return l != null && l != jogador && LinhagemServico.oponente(jogador, l) ? l : null;
	}

	/**
	 * Only another live ServerPlayer in the same level who is in the owner's party counts. A party
	 * lookup that throws counts as not allied.
	 */
	private boolean aliado(LivingEntity l) {
		if (!(l instanceof ServerPlayer outro) || outro == jogador || !outro.m_6084_()) {
			return false;
		}
		if (outro.m_9236_() != jogador.m_9236_()) {
			return false;
		}
		try {
			return PartyManager.getAllPartyMembers(jogador).contains(outro);
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	private static ContextoDivino.Posicao pos(Entity e) {
		return new ContextoDivino.Posicao(e.m_20185_(), e.m_20186_(), e.m_20189_());
	}

	/**
	 * Uses exact health when the entity is managed by ChampionsExactHealthService and vanilla
	 * float health otherwise. Any runtime failure reports zero instead of propagating.
	 */
	private static BigDecimal vida(LivingEntity entidade, boolean maxima) {
		try {
			if (ChampionsExactHealthService.isManaged(entidade)) {
				return maxima ? ChampionsExactHealthService.maximum(entidade)
						: ChampionsExactHealthService.current(entidade);
			}
			return BigDecimal.valueOf(maxima ? entidade.m_21233_() : entidade.m_21223_());
		} catch (RuntimeException e) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Clamped so callers never see negative health.
	 */
	@Override
	public BigDecimal vidaAtual() {
		BigDecimal atual = vida(jogador, false);
		return atual == null ? BigDecimal.ZERO : atual.max(BigDecimal.ZERO);
	}

	@Override
	public BigDecimal vidaMaxima() {
		BigDecimal maximo = vida(jogador, true);
		return maximo == null ? BigDecimal.ZERO : maximo.max(BigDecimal.ZERO);
	}

	/**
	 * True if any of the five cinematic or show services holds the player. If any service throws,
	 * the whole answer becomes false.
	 */
	@Override
	public boolean emCena() {
		try {
			return VooDashServico.emCena(jogador)
					|| BossFightService.emCena(jogador)
					|| TransformacaoCinematicService.emCena(jogador)
					|| AmanhecerServico.emCena(jogador)
					|| NatalShowApi.emShow(jogador);
		} catch (RuntimeException | LinkageError ignorado) {
			return false;
		}
	}

	/**
	 * True only while a session exists and its scene reports it is holding the clock.
	 */
	@Override
	public boolean relogioParadoNaCena() {
		return sessao != null && sessao.cena.segura();
	}

	boolean cenaDaTransformacaoSegura() {
		try {
			return TransformacaoCinematicService.seguraOJogador(jogador);
		} catch (RuntimeException | LinkageError ignorado) {
			return false;
		}
	}

	@Override
	public Posicao posicao() {
		return jogador.m_213877_() ? null : pos(jogador);
	}

	/**
	 * Builds "level|instance|generation". Outside an instance, or when the instance service
	 * throws, the last two parts stay empty, so the key is the level identifier followed by two
	 * separators.
	 */
	@Override
	public String chaveMundo() {
		String inst = "";
		String ger = "";
		try {
			inst = ChampionsInstanceService.instanceId(jogador);
			if (inst == null) {
				inst = "";
			}
			if (!inst.isEmpty()) {
				UUID g = ChampionsInstanceService.generation(inst);
				ger = g == null ? "" : g.toString();
			}
		} catch (RuntimeException | LinkageError ignorado) {}
		return String.valueOf(nivel().m_46472_().m_135782_()) + "|" + inst + "|" + ger;
	}

	@Override
	public Posicao posicaoDe(UUID play) {
		LivingEntity l = viva(play);
		return l == null ? null : pos(l);
	}

	/**
	 * NaN signals "no usable target", which covers a missing, dead or non-interactable entity or
	 * the owner itself. Otherwise it is the square root of the squared distance.
	 */
	@Override
	public double distanciaAte(UUID alvo) {
		LivingEntity l = viva(alvo);
		if (l == null || l == jogador) {
			return Double.NaN;
		}
		return Math.sqrt(jogador.m_20280_(l));
	}

	/**
	 * LEITURAS and MIRA are always available, and COBRANCA follows cobrancaDisponivel. Hooks
	 * ordered before EMENDA are open whenever effects are on. Later hooks map by name to a
	 * GanchoII and go through the tier-2 rules.
	 */
	@Override
	public boolean tem(ContextoDivino.Gancho gancho) {
		if (gancho == Gancho.LEITURAS || gancho == Gancho.MIRA) {
			return true;
		}
		if (gancho == Gancho.COBRANCA) {
			return cobrancaDisponivel();
		}
		GanchoII decisivo = ganchoII(gancho);
		return decisivo == null ? !semEfeitos() : temII(decisivo);
	}

	/**
	 * Depends on the enum order, where everything from EMENDA onward is tier 2, and on GanchoII
	 * having a constant with the same name. valueOf throws IllegalArgumentException if a name is
	 * missing.
	 */
	static GanchoII ganchoII(ContextoDivino.Gancho gancho) {
		if (gancho == null || gancho.ordinal() < ContextoDivino.Gancho.EMENDA.ordinal()) {
			return null;
		}
		return GanchoII.valueOf(gancho.name());
	}

	/**
	 * Feeds the live config, whether the hook's source is installed, the training state and the
	 * PvP state into the static rule below.
	 */
	boolean temII(GanchoII gancho) {
		return gancho != null
				&& ganchoDisponivel(gancho, ConfigII.servidor(), LadosDivinos.fonteInstalada(gancho), semEfeitos(), emPvp());
	}

	// Ganchos de entrada exigem a fonte instalada; os de saída ficam fechados no treino e a atenção fica fechada em PvP.
	public static boolean ganchoDisponivel(GanchoII gancho, ConfigII config, boolean fonteInstalada,
			boolean semEfeitos, boolean pvp) {
		// The config switch is checked first and overrides everything. For example, an entry hook
		// with its source installed stays closed if config disables it, and INTERCEPTAR is
		// additionally closed in training.
		if (gancho == null || config == null || !config.gancho(gancho)) {
			return false;
		}
		if (gancho.direcao == GanchoII.Direcao.ENTRADA) {
			return fonteInstalada && (gancho != GanchoII.INTERCEPTAR || !semEfeitos);
		}
		if (semEfeitos) {
			return false;
		}
		return gancho != GanchoII.ATENCAO || !pvp;
	}

	/**
	 * Picks the opponent closest to the view direction inside a cone. The half-angle falls back to
	 * 15 degrees when it is not finite and is clamped to 1–60 degrees, so 15 gives a cosine limit
	 * of about 0.966. Range is clamped by DivinoLimites.alcance.
	 */
	@Override
	public ContextoDivino.AlvoVisto alvoNaFrente(double alcance, double meiaAbertura) {
		double alc = DivinoLimites.alcance(cfg(), alcance);
		double meia = meiaAbertura;
		if (!Double.isFinite(meia)) {
			meia = 15.0;
		}
		meia = Math.max(1.0, Math.min(60.0, meia));

		Vec3 olhos = jogador.m_146892_();
		Vec3 frente = jogador.m_20154_().m_82541_();
		double cosLimite = Math.cos(Math.toRadians(meia));
		AABB caixa = jogador.m_20191_().m_82400_(alc);

		LivingEntity melhor = null;
		double melhorCos = -2.0;
		for (LivingEntity l : nivel().m_6443_(
				LivingEntity.class, caixa, e -> e != jogador && e.m_6084_() && !e.m_5833_())) {
			Vec3 centro = l.m_20191_().m_82399_();
			Vec3 haste = centro.m_82546_(olhos);
			double d = haste.m_82553_();
			// Skips targets beyond range and targets whose centre sits almost on the eyes, which
			// would divide by near zero.
			if (d > alc || d < 1.0e-4) {
				continue;
			}
			double cos = haste.m_82526_(frente) / d;
			// Rejects targets outside the cone, and skips the costly raycast for targets that
			// would not beat the current best.
			if (cos < cosLimite || cos <= melhorCos) {
				continue;
			}
			HitResult t = nivel().m_45547_(new ClipContext(
					olhos, centro, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, jogador));
			if (t.m_6662_() != HitResult.Type.MISS) {
				continue;
			}
			// melhorCos only advances for opponents, so a non-opponent nearer the crosshair does
			// not shadow an opponent behind it.
			if (LinhagemServico.oponente(jogador, l)) {
				melhor = l;
				melhorCos = cos;
			}
		}
		if (melhor == null) {
			return null;
		}
		return new ContextoDivino.AlvoVisto(melhor.m_20148_(), pvpCom(melhor), pos(melhor));
	}

	/**
	 * Returns opponents whose inflated boxes the view ray passes through, nearest first. The ray
	 * stops at the first block it hits.
	 */
	@Override
	public List<ContextoDivino.AlvoVisto> alvosNaMira(double alcance, double espessura, int max) {
		if (max <= 0) {
			return List.of();
		}
		double alc = DivinoLimites.alcance(cfg(), alcance);
		Vec3 inicio = jogador.m_146892_();
		Vec3 fim = inicio.m_82549_(jogador.m_20154_().m_82541_().m_82490_(alc));
		HitResult bloqueio = nivel().m_45547_(new ClipContext(
				inicio, fim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, jogador));
		if (bloqueio.m_6662_() != HitResult.Type.MISS) {
			fim = bloqueio.m_82450_();
		}
		// The radius is half the thickness after capping the thickness at 4, with a floor of 0.1,
		// so it always falls in 0.1–2.0. A non-finite thickness becomes 1.0, giving a radius of
		// 0.5. A thickness of 3 gives a radius of 1.5.
		double raio = Math.max(0.1, Math.min(4.0, Double.isFinite(espessura) ? espessura : 1.0) / 2.0);
		Vec3 destino = fim;
		// The broad query box is one block wider than the hit radius, so every candidate the
		// precise test could accept is fetched.
		AABB faixa = new AABB(inicio, destino).m_82400_(raio + 1.0);
		List<LivingEntity> achados = new ArrayList<>();
		for (LivingEntity alvo : nivel().m_6443_(
				LivingEntity.class, faixa, e -> e != jogador && e.m_6084_() && !e.m_5833_())) {
			AABB area = alvo.m_20191_().m_82400_(raio);
			// A target is kept if the segment crosses its inflated box, or if the ray starts
			// inside that box (where the clip test returns nothing).
			if (area.m_82371_(inicio, destino).isEmpty() && !area.m_82390_(inicio)) {
				continue;
			}
			if (LinhagemServico.oponente(jogador, alvo)) {
				achados.add(alvo);
			}
		}
		// Sorted by squared distance to the owner. The output is capped at the smaller of max and
		// ATENCAO_MAX_ALVOS.
		achados.sort(Comparator.comparingDouble(x -> x.m_20280_(jogador)));
		List<ContextoDivino.AlvoVisto> saida = new ArrayList<>();
		for (LivingEntity alvo : achados) {
			if (saida.size() >= Math.min(ATENCAO_MAX_ALVOS, max)) {
				break;
			}
			saida.add(new ContextoDivino.AlvoVisto(alvo.m_20148_(), pvpCom(alvo), pos(alvo)));
		}
		return saida;
	}


	static final double RAIO_PEDIDO_MAX = 32.0;

	/**
	 * Maximum distance to a projectile target. It is also the reach given to hits from arriving
	 * projectiles in passoGanchos.
	 */
	static final double PROJETIL_ALCANCE_MAX = 64.0;

	/**
	 * Caps both alvosNaMira results and the number of mobs provocar can pull.
	 */
	static final int ATENCAO_MAX_ALVOS = 16;

	/**
	 * Searches an axis-aligned cube, not a sphere. The centre defaults to the owner. The half-side
	 * is clamped to 1–64, or is 8 when not finite.
	 */
	@Override
	public List<ContextoDivino.AlvoVisto> oponentesPerto(
			ContextoDivino.Posicao centro, double raio, int max) {
		if (max <= 0) {
			return List.of();
		}
		ContextoDivino.Posicao meio = centro == null ? pos(jogador) : centro;
		double r = Double.isFinite(raio) ? Math.max(1.0, Math.min(64.0, raio)) : 8.0;
		AABB caixa = new AABB(
				meio.x() - r, meio.y() - r, meio.z() - r,
				meio.x() + r, meio.y() + r, meio.z() + r);
		List<LivingEntity> achados = new ArrayList<>();
		for (LivingEntity alvo : nivel().m_6443_(LivingEntity.class, caixa,
				e -> e != jogador && e.m_6084_() && !e.m_5833_())) {
			// Unlike viva, a failing instance or lineage check here excludes the entity.
			try {
				if (!LinhagemServico.oponente(jogador, alvo)
						|| !ChampionsInstanceService.canInteract(jogador, alvo)) {
					continue;
				}
			} catch (RuntimeException | LinkageError e) {
				continue;
			}
			achados.add(alvo);
		}
		// Ordered by distance from the search centre, not from the owner. The result is capped at
		// 32 or max, whichever is smaller.
		achados.sort(Comparator.comparingDouble(x -> x.m_20275_(
				meio.x(), meio.y(), meio.z())));
		List<ContextoDivino.AlvoVisto> saida = new ArrayList<>();
		for (LivingEntity alvo : achados) {
			if (saida.size() >= Math.min(32, max)) {
				break;
			}
			saida.add(new ContextoDivino.AlvoVisto(alvo.m_20148_(), pvpCom(alvo), pos(alvo)));
		}
		return saida;
	}

	@Override
	public List<UUID> aliadosProximos(double raio, int max) {
		if (max <= 0) {
			return List.of();
		}
		// The radius is clamped to 1–64 and defaults to 16 when not finite. A failing party lookup
		// returns an empty list rather than a partial one.
		double r = Double.isFinite(raio) ? Math.max(1.0, Math.min(64.0, raio)) : 16.0;
		List<ServerPlayer> perto = new ArrayList<>();
		try {
			for (ServerPlayer outro : PartyManager.getAllPartyMembers(jogador)) {
				if (outro == jogador || !outro.m_6084_() || outro.m_5833_()) {
					continue;
				}
				if (outro.m_9236_() != jogador.m_9236_() || outro.m_20270_(jogador) > r) {
					continue;
				}
				perto.add(outro);
			}
		} catch (RuntimeException | LinkageError e) {
			return List.of();
		}
		perto.sort(Comparator.comparingDouble(outro -> outro.m_20280_(jogador)));
		List<UUID> saida = new ArrayList<>();
		for (ServerPlayer outro : perto) {
			// Nearest allies first, with at most 16 ids returned.
			if (saida.size() >= Math.min(16, max)) {
				break;
			}
			saida.add(outro.m_20148_());
		}
		return saida;
	}

	/**
	 * Like the three-argument golpear, but the reach is clamped through DivinoLimites and passed
	 * with the request. The trailing 0 is passed unchanged to PedidoGolpe.
	 */
	@Override
	public boolean golpear(UUID alvo, double mult, TipoGolpe tipo, String idTecnica, double alcance) {
		return sessao.enfileirar(new SessaoDivina.PedidoGolpe(
				alvo, mult, tipo, idTecnica, DivinoLimites.alcance(cfg(), alcance), 0));
	}

	@Override
	public boolean golpearLote(List<ContextoDivino.AlvoGolpe> alvos, TipoGolpe tipo,
			String idTecnica, double alcance) {
		// The session enforces the per-batch cap golpeLoteMax from config.
		return sessao.enfileirarLote(
				alvos, tipo, idTecnica, DivinoLimites.alcance(cfg(), alcance),
				cfg().golpeLoteMax);
	}




	@Override
	public void fatorForma(double fator) {
		if (semEfeitos()) {
			return;
		}
		// The clamped value is both cached here and pushed to DivinoEfeitos under the owner's id.
		this.formaAplicada = DivinoLimites.forma(cfg(), fator);
		DivinoEfeitos.forma(jogador.m_20148_(), this.formaAplicada);
	}

	@Override
	public void fatorRegen(Regen alvo, double fator) {
		if (semEfeitos() || alvo == null) {
			return;
		}
		DivinoEfeitos.regen(jogador.m_20148_(), alvo, DivinoLimites.regen(cfg(), fator));
	}

	@Override
	public void fatorVelocidade(double fator) {
		if (semEfeitos()) {
			return;
		}
		double f = DivinoLimites.velocidade(cfg(), fator);
		// Equal values return early, so repeated calls with the same clamped factor do not churn
		// the attribute.
		if (f == this.velocidadeAplicada) {
			return;
		}
		this.velocidadeAplicada = f;
		aplicarVelocidade(jogador, f);
	}

	/**
	 * The modifier uses MULTIPLY_TOTAL with an amount of fator − 1. For example, 1.3 adds +0.3,
	 * giving 130% speed, and 1.0 leaves no modifier at all. A missing attribute instance makes
	 * this a no-op.
	 */
	static void aplicarVelocidade(ServerPlayer jogador, double fator) {
		AttributeInstance inst = jogador.m_21051_(Attributes.f_22279_);
		if (inst == null) {
			return;
		}
		// Removing first means the same id is never added twice, whatever value was applied
		// before.
		inst.m_22120_(VELOCIDADE);
		if (fator == 1.0) {
			return;
		}
		inst.m_22118_(new AttributeModifier(
				VELOCIDADE, "dmz_divino_velocidade", fator - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
	}

	@Override
	public void descontoCustoKi(double fator) {
		if (semEfeitos()) {
			return;
		}
		DivinoEfeitos.descontoKi(jogador.m_20148_(), DivinoLimites.desconto(fator));
	}

	@Override
	public void guardaDesligada(boolean desligada) {
		// Acts only when the requested state differs from the one already applied.
		if (semEfeitos() || desligada == guardaAplicada) {
			return;
		}
		guardaAplicada = desligada;
		DivinoEfeitos.semGuarda(jogador.m_20148_(), desligada);
		// When the guard is switched off while the player is blocking, the block is released
		// through the combat service. Failures there are ignored.
		if (desligada) {
			StatsData dados = dados();
			try {
				if (dados != null && dados.getStatus().isBlocking()) {
					ChampionsCombatService.acknowledgeBlockRelease(jogador);
				}
			} catch (RuntimeException | LinkageError ignorado) {}
		}
	}

	/**
	 * Clears every effect owned by this player: effects, doubles, the position lock and defense.
	 * It then restores neutral cached values so later factor calls reapply from scratch. It does
	 * not check semEfeitos. The speed attribute is only touched if it had been changed.
	 */
	void devolverNeutro() {
		DivinoEfeitos.limparDono(jogador.m_20148_());
		DivinoDuplos.limpar(jogador.m_20148_());
		DivinoTrava.soltar(jogador);
		DivinoDefesa.limpar(jogador.m_20148_());
		boolean mudou = velocidadeAplicada != 1.0;
		velocidadeAplicada = 1.0;
		if (mudou) {
			try {
				aplicarVelocidade(jogador, 1.0);
			} catch (RuntimeException ignorado) {
			}
		}
		formaAplicada = 1.0;
		guardaAplicada = false;
	}


	/**
	 * Heals the owner or a party ally within 32 blocks, subject to DivinoServico's per-target heal
	 * gate. The amount is always based on the caster's own stats and PvP state, even when the
	 * healed entity is an ally.
	 */
	@Override
	public boolean curar(UUID alvo, double fracao, String motivo) {
		if (semEfeitos() || alvo == null) {
			return false;
		}
		LivingEntity l = alvo.equals(jogador.m_20148_()) ? jogador : viva(alvo);
		if (l == null || (l != jogador && (!aliado(l) || l.m_20270_(jogador) > 32.0f))) {
			return false;
		}
		if (!DivinoServico.podeCurar(l.m_20148_(), agora)) {
			return false;
		}
		StatsData dados = dados();
		if (dados == null) {
			return false;
		}
		BigDecimal cura = DivinoLimites.cura(cfg(), emPvp(), DivinoDano.baseDaCura(dados, emPvp()), fracao);
		return aplicarCura(l, cura);
	}

	/**
	 * Self-heal only. The amount comes from DivinoLimites.curaAte, based on the owner's stats.
	 */
	@Override
	public boolean curarAte(BigDecimal fracao, String motivo) {
		if (semEfeitos()) {
			return false;
		}
		StatsData dados = dados();
		if (dados == null) {
			return false;
		}
		BigDecimal cura = DivinoLimites.curaAte(cfg(), emPvp(), DivinoDano.baseDaCura(dados, emPvp()), fracao);
		return aplicarCura(jogador, cura);
	}

	/**
	 * Refuses zero or negative amounts, dead entities and entities already at or above maximum
	 * health. Managed entities heal exactly. Others heal by the amount saturated to a finite,
	 * positive float.
	 */
	private static boolean aplicarCura(LivingEntity l, BigDecimal cura) {
		if (cura == null || cura.signum() <= 0 || !l.m_6084_()) {
			return false;
		}
		BigDecimal atual = vida(l, false);
		BigDecimal maxima = vida(l, true);
		if (atual == null || maxima == null || atual.compareTo(maxima) >= 0) {
			return false;
		}
		try {
			if (ChampionsExactHealthService.isManaged(l)) {
				return ChampionsExactHealthService.heal(l, cura);
			}
			float cura32 = ExactNumericPolicy.toFloatSaturated(cura);
			if (!Float.isFinite(cura32) || cura32 <= 0.0f) {
				return false;
			}
			l.m_5634_(cura32);
			return true;
		} catch (RuntimeException e) { return false; }
	}

	/**
	 * Grants a timed buff to a party ally within 32 blocks. The duration is clamped to 0–30 000
	 * ms, so 45 000 becomes 30 000. GUARDA buffs last 1–20 hits, and other types are unlimited.
	 * Zero value or zero duration is refused.
	 */
	@Override
	public boolean apoiarAliado(UUID alvo, ContextoDivino.ApoioAliado apoio) {
		if (semEfeitos() || alvo == null || apoio == null || apoio.tipo() == null) {
			return false;
		}
		LivingEntity l = viva(alvo);
		if (l == null || !aliado(l) || l.m_20270_(jogador) > 32.0f) {
			return false;
		}
		boolean pvp = emPvp();
		double valor = DivinoLimites.apoio(cfg(), pvp, apoio.tipo(), apoio.valor());
		long ate = Math.max(0L, Math.min(30_000L, apoio.duracaoMs()));
		int golpes = apoio.tipo() == ContextoDivino.ApoioAliado.Tipo.GUARDA
				? Math.max(1, Math.min(20, apoio.golpes())) : Integer.MAX_VALUE;
		if (valor <= 0.0 || ate <= 0L) {
			return false;
		}
		DivinoEfeitos.apoiar(alvo, new DivinoEfeitos.Apoio(
				apoio.tipo(), valor, golpes, agora + ate, jogador.m_20148_()));
		return true;
	}

	@Override
	public boolean limparLentidao() {
		// Returns false when the checked effect is not present. Otherwise the result is whatever
		// the removal call reports.
		if (semEfeitos() || !jogador.m_21023_(MobEffects.f_19597_)) {
			return false;
		}
		return jogador.m_21195_(MobEffects.f_19597_);
	}

	/**
	 * Spends health as a cost without allowing it to kill. The budget comes from DivinoLimites
	 * against maximum health, and the payment is refused if what remains would fall below the
	 * floor or reach zero. For example, with 100 current health, a budgeted 30 and a floor of 50,
	 * 70 remains and the payment succeeds. With a floor of 80 it fails.
	 */
	@Override
	public boolean pagarVida(BigDecimal quanto, BigDecimal pisoAbsoluto) {
		if (semEfeitos() || quanto == null || pisoAbsoluto == null || !jogador.m_6084_()) {
			return false;
		}
		// A non-positive amount, or an owner passing the check on this line, succeeds without
		// paying anything.
		if (jogador.m_7500_() || quanto.signum() <= 0) {
			return true;
		}
		BigDecimal orcado = DivinoLimites.pagarVida(cfg(), emPvp(), quanto, vidaMaxima());
		BigDecimal atual = vidaAtual();
		if (orcado == null || atual.signum() <= 0) {
			return false;
		}
		BigDecimal restante = atual.subtract(orcado);
		if (restante.compareTo(pisoAbsoluto) < 0 || restante.signum() <= 0) {
			return false;
		}
		try {
			if (ChampionsExactHealthService.isManaged(jogador)) {
				return ChampionsExactHealthService.setCurrent(jogador, restante);
			}

			// The vanilla path never sets health below 1.
			jogador.m_21153_(Math.max(1.0f, restante.floatValue()));
			return true;
		} catch (RuntimeException e) { return false; }
	}


	/**
	 * Only works on player opponents within golpeAlcanceMax. The fraction is always clamped with
	 * the PvP limits.
	 */
	@Override
	public boolean roubarKi(UUID alvo, double fracao) {
		if (semEfeitos()) {
			return false;
		}
		LivingEntity l = oponente(alvo);
		if (!(l instanceof ServerPlayer refem) || jogador.m_20270_(l) > cfg().golpeAlcanceMax) {
			return false;
		}
		StatsData dados = dados();
		StatsData reserva = StatsProvider.get(StatsCapability.INSTANCE, refem).orElse(null);
		if (dados == null || reserva == null) {
			return false;
		}

		// The amount is the caster's maximum energy times the clamped fraction, capped by the
		// target's current energy. For example, a maximum of 1000 with 0.1 gives 100, and if the
		// target holds only 40, 40 is taken. LinhagemServico may then adjust it. If that
		// adjustment throws, the unadjusted amount is used.
		double alvo32 = DivinoLimites.ki(cfg(), true, fracao);
		BigDecimal roubado = dados.getMaxEnergyExact()
				.multiply(BigDecimal.valueOf(alvo32), MC)
				.min(reserva.getResources().getCurrentEnergyExact());
		try {
			roubado = LinhagemServico.dreno(jogador, refem, Recurso.KI, roubado);
		} catch (RuntimeException | LinkageError ignorado) {
		}
		if (roubado == null || roubado.signum() <= 0) {
			return false;
		}
		// Energy is moved from the target to the caster, and both clients are then resynced.
		reserva.getResources().removeEnergyExact(roubado);
		dados.getResources().addEnergyExact(roubado);
		sincronizarRecursos(refem);
		sincronizarRecursos(jogador);
		return true;
	}

	@Override
	public boolean darKi(double fracao) {
		if (semEfeitos()) {
			return false;
		}
		StatsData dados = dados();
		double f = DivinoLimites.ki(cfg(), emPvp(), fracao);
		if (dados == null || f <= 0.0) {
			return false;
		}
		// The gain is a fraction of the owner's own maximum energy, with the fraction clamped by
		// the PvP state.
		BigDecimal ganho = dados.getMaxEnergyExact().multiply(BigDecimal.valueOf(f), MC);
		dados.getResources().addEnergyExact(ganho);
		sincronizarRecursos(jogador);
		return true;
	}

	/**
	 * Send failures are swallowed, so a sync problem never cancels a resource change already made.
	 */
	private static void sincronizarRecursos(ServerPlayer p) {
		try {
			NetworkHandler.sendToPlayer(new ResourceSyncS2C(p), p);
		} catch (RuntimeException | LinkageError ignorado) {
		}
	}

	/**
	 * Lowers accumulated posture by fraction × maximum, floored at zero. For example, 50
	 * accumulated with a maximum of 100 and f = 0.2 leaves 30. An empty accumulation returns
	 * false.
	 */
	@Override
	public boolean devolverPostura(double fracao) {
		if (semEfeitos()) {
			return false;
		}
		double f = DivinoLimites.posturaDevolver(cfg(), emPvp(), fracao);
		if (f <= 0.0) {
			return false;
		}
		try {
			BigDecimal corrente = ChampionsPostureService.accumulated(jogador);
			BigDecimal limite = ChampionsPostureService.maximum(jogador);
			if (corrente == null || limite == null || corrente.signum() <= 0) {
				return false;
			}
			return ChampionsPostureService.setAccumulated(jogador,
							corrente.subtract(limite.multiply(BigDecimal.valueOf(f), MC)).max(BigDecimal.ZERO));
		} catch (RuntimeException | LinkageError ignorado) { return false; }
	}

	/**
	 * Pushes an opponent away from the origin, or pulls it toward the origin when the force is
	 * negative. Player targets are refused where the region API denies PvP between the two names,
	 * or when that check throws.
	 */
	@Override
	public boolean impulso(UUID alvo, Posicao origem, double alcance) {
		if (semEfeitos()) {
			return false;
		}
		LivingEntity l = oponente(alvo);
		if (l == null) {
			return false;
		}
		if (l instanceof ServerPlayer outro) {
			try {
				if (ChampionsRegionApi.isPvpDenied(
						jogador.m_36316_().getName(), outro.m_36316_().getName())) {
					return false;
				}
			} catch (RuntimeException | LinkageError e) { return false; }
		}
		double forca = DivinoLimites.impulso(cfg(), l instanceof Player, alcance);
		if (forca == 0.0) {
			return false;
		}

		ContextoDivino.Posicao partida = origem == null ? pos(jogador) : origem;
		double dx = l.m_20185_() - partida.x();
		double dy = l.m_20186_() - partida.y();
		double dz = l.m_20189_() - partida.z();
		// o componente vertical pesa só um quarto
		Vec3 direcao = new Vec3(dx, dy * 0.25, dz);
		double tamanho = direcao.m_82553_();
		// When the target sits on the origin, a random horizontal direction is used instead of
		// dividing by zero.
		if (tamanho < 1.0e-3) {
			direcao = new Vec3(Math.random() - 0.5, 0.0, Math.random() - 0.5);
			tamanho = direcao.m_82553_();
		}
		// A pull's magnitude is capped at 35% of the weighted distance, so a pull from 4 blocks
		// away moves at most 1.4.
		if (forca < 0.0) {
			forca = -Math.min(-forca, tamanho * 0.35);
		}

		double sustento = 0.0;
		try {
			// The target attribute's value reduces the force, clamped to 0–1. For example, a force
			// of 2.0 against 0.25 gives 1.5, and a value of 1 cancels the push. Results at or
			// below 0.01 count as failure.
			sustento = l.m_21133_(Attributes.f_22278_);
		} catch (RuntimeException ignorado) {
		}
		double f = forca * Math.max(0.0, 1.0 - Math.min(1.0, sustento));
		if (Math.abs(f) <= 0.01) {
			return false;
		}
		// The velocity is added to the existing motion, not written over it.
		l.m_20256_(l.m_20184_().m_82549_(direcao.m_82490_(f / tamanho)));
		l.f_19864_ = true;
		return true;
	}

	/**
	 * Teleports the owner behind a valid combat target. The gap falls back to 1.3 when invalid or
	 * below 0.5 and is capped at 4.
	 */
	@Override
	public boolean aparecerAtras(UUID alvo, double afastamento) {
		if (semEfeitos() || jogador.m_5833_()) {
			return false;
		}
		LivingEntity l = viva(alvo);
		if (l == null || l == jogador) {
			return false;
		}
		try {
			if (!ChampionsCombatEligibility.canTarget(jogador, l)) {
				return false;
			}
		} catch (RuntimeException | LinkageError ignorado) {
			return false;
		}
		double largura = afastamento;
		if (!Double.isFinite(largura) || largura < 0.5) {
			largura = 1.3;
		}
		largura = Math.min(4.0, largura);
		// "Behind" is the reverse of the target's horizontal look. It falls back to the side of
		// the target facing away from the owner, and then to a fixed axis.
		Vec3 ph = horizontal(l.m_20154_());
		if (ph == null) {
			ph = horizontal(jogador.m_20182_().m_82546_(l.m_20182_()));
		}
		if (ph == null) {
			ph = new Vec3(0.0, 0.0, 1.0);
		}
		Vec3 roma = ph.m_82490_(-1.0);
		// A horizontal vector perpendicular to the behind direction, used for the sideways
		// offsets.
		Vec3 lado = new Vec3(-roma.f_82481_, 0.0, roma.f_82479_);
		Vec3 centro = l.m_20191_().m_82399_();

		// tenta pontos cada vez mais recuados atrás do alvo, primeiro ao centro e depois para os lados
		for (double recuo : new double[] { 0.0, 0.3, 0.8, 1.1 }) {
			for (double cb : new double[] { 0.0, -0.85, 0.85 }) {
				// Tries up to 12 spots: four extra back-offs, each at centre, left and right. A
				// spot needs a collision-free box for the owner and a clear line from the target's
				// centre.
				double total = largura + recuo;
				double x = l.m_20185_() + roma.f_82479_ * total + lado.f_82479_ * cb;
				double z = l.m_20189_() + roma.f_82481_ * total + lado.f_82481_ * cb;
				double y = l.m_20186_();
				if (!Double.isFinite(x) || !Double.isFinite(z) || !Double.isFinite(y)) {
					continue;
				}
				AABB da = jogador.m_20191_().m_82386_(
						x - jogador.m_20185_(), y - jogador.m_20186_(), z - jogador.m_20189_());
				if (!nivel().m_45756_(jogador, da)) {
					continue;
				}
				Vec3 destino = new Vec3(x, y + jogador.m_20206_() * 0.5, z);
				if (nivel().m_45547_(new ClipContext(
						centro, destino, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, jogador))
								.m_6662_() != HitResult.Type.MISS) {
					continue;
				}
				try {
					// The first spot that passes is used, and its teleport result is returned
					// without trying further spots.
					return CombatTeleport.move(jogador, x, y, z, l.m_146908_());
				} catch (LinkageError | RuntimeException erro) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Drops the vertical part and normalises what remains. Non-finite input, or a length with
	 * squared value below 1e-6, gives null.
	 */
	private static Vec3 horizontal(Vec3 v) {
		if (v == null || !Double.isFinite(v.f_82479_) || !Double.isFinite(v.f_82481_)) {
			return null;
		}
		Vec3 r = new Vec3(v.f_82479_, 0.0, v.f_82481_);
		return r.m_82556_() < 1.0e-6 ? null : r.m_82541_();
	}

	/**
	 * Arms the racial passive through a chain of checks: effects on, a passive key, the feature
	 * enabled for this race, the owner state check, the rules gate, a matching race name in stats,
	 * and no existing cooldown. Any exception makes the result false.
	 */
	@Override
	public boolean acenderPassivaRacial() {
		if (semEfeitos()) return false;
		String id = chavePassiva(sessao.raca);
		if (id == null) return false;
		try {
			GeneralServerConfig.RacialSkillsConfig skills = ConfigManager.getServerConfig().getRacialSkills();
			StatsData dados = dados();
			// Maps the session race to the race name string compared against the player's stats.
			// Every race other than DEMONIO and SPHINXIAN maps to "grays", but only races with a
			// passive key reach this line.
			String racaLivre = sessao.raca == RacaDivina.DEMONIO ? "demon"
					: sessao.raca == RacaDivina.SPHINXIAN ? "sphinxian" : "grays";

			if (dados == null) return false;
			if (!ChampionsRacialPassives.enabled(racaLivre, skills)) return false;
			if (jogador.m_7500_() || jogador.m_5833_()) return false;
			if (!RegrasGate.passivasRaciaisPermitidas(jogador)) return false;
			if (!racaLivre.equals(dados.getCharacter().getRaceName())) return false;
			if (dados.getCooldowns().hasCooldown(id)) return false;

			final int duracao;
			final int recarga;
			// Duration and cooldown in seconds come from the racial config for the specific race.
			// The duration also fills the activation message.
			switch (sessao.raca) {
				case SPHINXIAN -> {
					duracao = skills.getSphinxianInstinctDurationSeconds();
					recarga = skills.getSphinxianInstinctCooldownSeconds();
				}
				case DEMONIO -> {
					duracao = skills.getDemonFervorDurationSeconds();
					recarga = skills.getDemonFervorCooldownSeconds();
				}
				default -> {
					duracao = skills.getGraysResolveDurationSeconds();
					recarga = skills.getGraysResolveCooldownSeconds();
				}
			}
			if (!ChampionsRacialPassives.arm(dados.getCooldowns(), id, duracao, recarga)) return false;
			jogador.m_5661_(Component.m_237110_(
					"message.dragonminez.racial." + id + ".active", new Object[]{duracao}), true);
			ChampionsCombatService.syncCooldowns(jogador);
			return true;
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	/**
	 * Returns the hit count and window in ms needed by the DEMONIO passive, for example 10 seconds
	 * becoming 10000 ms. Other races get {0, 0}, and a config failure falls back to {5, 10000}.
	 */
	@Override
	public long[] passivaRacialPedido() {
		if (sessao.raca != RacaDivina.DEMONIO) return new long[]{0L, 0L};
		try {
			GeneralServerConfig.RacialSkillsConfig skills = ConfigManager.getServerConfig().getRacialSkills();
			return new long[]{
					skills.getDemonFervorHits().intValue(),
					skills.getDemonFervorWindowSeconds().intValue() * 1000L
			};
		} catch (RuntimeException | LinkageError e) { return new long[]{5L, 10000L}; }
	}


	/**
	 * The target counts as PvP only if it resolves to a player, so an unresolvable target gets the
	 * PvE limit. The duration is capped at 60 s.
	 */
	@Override
	public void reduzirCura(UUID alvo, double fracao, long ms) {
		if (semEfeitos() || alvo == null || ms <= 0L) {
			return;
		}
		LivingEntity l = viva(alvo);
		double f = DivinoLimites.reducaoCura(cfg(), l instanceof Player, fracao);
		if (f <= 0.0) {
			return;
		}
		CuraReduzida.marcar(alvo, jogador.m_20148_(), agora,
				agora + Math.min(60_000L, ms), f);
	}

	/**
	 * The duration is clamped by DivinoLimites, and the expiry is stored relative to the current
	 * step.
	 */
	@Override
	public void exaurir(long ms) {
		if (semEfeitos()) {
			return;
		}
		long limitado = DivinoLimites.exausto(cfg(), ms);
		if (limitado > 0L) {
			DivinoEfeitos.exaurir(jogador.m_20148_(), agora + limitado);
		}
	}


	@Override
	public boolean cobrancaDisponivel() {
		// Needs effects on, deferred damage enabled in config, and the collection path present in
		// DivinoDano.
		return !semEfeitos() && cfg().danoAdiadoAtivo && DivinoDano.cobrancaExiste();
	}

	@Override
	public boolean cobrar(UUID alvo, BigDecimal exato, boolean letal, String motivo) {
		if (!cobrancaDisponivel()) return false;
		// Queued on the session rather than applied here.
		return sessao.enfileirarCobranca(new SessaoDivina.Cobranca(alvo, exato, letal, motivo));
	}


	@Override
	public void aviso(String chave) {
		// The key is shown as a translatable message. Failures while sending are ignored.
		if (semEfeitos() || chave == null) return;
		if (jogador.m_213877_()) return;
		try {
			jogador.m_5661_(Component.m_237115_(chave), true);
		} catch (RuntimeException ignorado) {
		}
	}

	@Override
	public void aviso(String chave, Object... args) {
		if (semEfeitos() || chave == null) return;
		if (jogador.m_213877_()) return;
		try {
			jogador.m_5661_(Component.m_237110_(chave, args == null ? new Object[0] : args), true);
		} catch (RuntimeException ignorado) {
		}
	}


	@Override
	public boolean deusVerdadeiro() {
		return deusVerdadeiroNivel2(sessao == null ? null : sessao.raca,
				patamar, temSegundoRito, deusVerdadeiro, ConfigII.servidor());
	}

	/**
	 * True only for SAIYAJIN at tier 1 with the second rite, and only when Patamar2Servico says
	 * the state is visible under the given config.
	 */
	static boolean deusVerdadeiroNivel2(RacaDivina raca, int patamar,
			boolean segundoRito, boolean evolucaoEstatica, ConfigII cfg) {
		return raca == RacaDivina.SAIYAJIN && patamar == 1 && segundoRito
				&& Patamar2Servico.deusVerdadeiroVisivel(evolucaoEstatica, cfg);
	}

	@Override
	public int pingMs() {
		// Returns -1 when the owner fails the state check. Otherwise it returns the stored
		// latency, clamped to zero.
		if (jogador.m_213877_()) return -1;
		return Math.max(0, jogador.f_8943_);
	}

	@Override
	public int lapidacao() {
		return patamar == 2 ? lapidacao : 0;
	}

	/**
	 * Resolves the owner's own id to the owner. Any other id must be a live opponent, or the
	 * result is null.
	 */
	private LivingEntity donoOuOponente(UUID dono) {
		if (dono == null) return null;
		return dono.equals(jogador.m_20148_()) ? jogador : oponente(dono);
	}

	// Posições inválidas ou a mais de 32 blocos do jogador contam como longe.
	private boolean longe(ContextoDivino.Posicao onde) {
		// 1024.0 is 32 squared, compared against the squared distance.
		return onde == null || !Double.isFinite(onde.x()) || !Double.isFinite(onde.y())
				|| !Double.isFinite(onde.z())
				|| jogador.m_20275_(onde.x(), onde.y(), onde.z()) > 1024.0;
	}

	@Override
	public String invocarDuplo(GanchosII.DuploPedido pedido) {
		// A refused request returns without a reason code, unlike the other hook methods here.
		if (pedido == null || !temII(GanchoII.INVOCAR_DUPLO) || longe(pedido.onde())) {
			return "";
		}
		return GanchosServidor.invocarDuplo(
				jogador.m_20148_(), pedido, emPvp(), lapidacao(), agora);
	}

	@Override
	public String tetoDuplos(int nivel, long agoraMs) {
		if (!temII(GanchoII.INVOCAR_DUPLO)) return "sem_gancho";
		return GanchosServidor.tetoDuplos(jogador.m_20148_(), nivel, agoraMs, emPvp());
	}

	@Override
	public String dispensarDuplo(String idDuplo, boolean aniquilar) {
		if (!temII(GanchoII.INVOCAR_DUPLO)) return "sem_gancho";
		return GanchosServidor.dispensarDuplo(jogador.m_20148_(), idDuplo);
	}

	/**
	 * The target is optional. When given, it must be an opponent within 64 blocks, and a player
	 * target forces the PvP damage cap. Without a target, the distance passed on is NaN.
	 */
	@Override
	public String lancarProjetil(GanchosII.ProjetilPedido pedido) {
		if (!temII(GanchoII.PROJETIL)) return "sem_gancho";
		if (pedido == null) return "pedido_invalido";
		double distancia = Double.NaN;
		boolean casoPvp = emPvp();
		if (pedido.alvo() != null) {
			LivingEntity alvo = oponente(pedido.alvo());
			if (alvo == null) return "sem_alvo";
			distancia = Math.sqrt(jogador.m_20280_(alvo));
			if (distancia > PROJETIL_ALCANCE_MAX) return "longe";
			casoPvp |= alvo instanceof Player;
		}
		var config = ConfigII.servidor();
		return GanchosServidor.lancarProjetil(
				jogador.m_20148_(), pedido, casoPvp, distancia,
				casoPvp ? config.tetoGolpePvp : config.tetoGolpePve, agora);
	}

	/**
	 * The tether starts at the owner unless another source is named, and a non-owner source is
	 * only allowed for a tether between enemies. It ends at an entity or a point near the owner.
	 */
	@Override
	public String prenderLaco(GanchosII.LacoPedido pedido) {
		if (!temII(GanchoII.LACO)) return "sem_gancho";
		if (pedido == null) return "pedido_invalido";
		LivingEntity de = donoOuOponente(pedido.de() == null ? jogador.m_20148_() : pedido.de());
		if (de == null || (de != jogador && !pedido.entreInimigos())) {
			return "sem_alvo";
		}
		boolean casoPvp = emPvp() || de instanceof Player;
		double distancia;
		if (pedido.paraEntidade() != null) {
			LivingEntity para = donoOuOponente(pedido.paraEntidade());
			if (para == null || para == de) return "sem_alvo";
			distancia = Math.sqrt(de.m_20280_(para));
			casoPvp |= para instanceof Player;
		} else {
			var ponto = pedido.paraPonto();
			if (longe(ponto)) return "longe";
			distancia = Math.sqrt(de.m_20275_(ponto.x(), ponto.y(), ponto.z()));
		}
		// Maximum tether length is 16 blocks, or 20 from polish level 3 upward.
		if (distancia > (lapidacao() >= 3 ? 20.0 : 16.0)) {
			return "longe";
		}
		return GanchosServidor.prenderLaco(
				jogador.m_20148_(), pedido, casoPvp, lapidacao(), agora);
	}

	@Override
	public String soltarLaco(String id) {
		if (!temII(GanchoII.LACO)) return "sem_gancho";
		return GanchosServidor.soltarLaco(jogador.m_20148_(), id);
	}

	@Override
	public String abrirZona(GanchosII.ZonaPedido pedido) {
		if (!temII(GanchoII.ZONA)) return "sem_gancho";
		// Both the start and, if present, the end of the zone must be within 32 blocks of the
		// owner.
		if (pedido == null || longe(pedido.inicio())
				|| (pedido.fim() != null && longe(pedido.fim()))) {
			return "longe";
		}
		return GanchosServidor.abrirZona(jogador.m_20148_(), pedido, emPvp(), agora);
	}

	@Override
	public String fecharZona(String id) {
		if (!temII(GanchoII.ZONA)) return "sem_gancho";
		return GanchosServidor.fecharZona(jogador.m_20148_(), id);
	}

	@Override
	public String segurarFormaDoAlvo(UUID alvo, long ms, double fracao) {
		if (!temII(GanchoII.FORMA_DO_ALVO)) return "sem_gancho";
		LivingEntity l = oponente(alvo);
		if (l == null) return "sem_alvo";
		return GanchosServidor.segurarFormaDoAlvo(
				jogador.m_20148_(), alvo, l instanceof Player, ms, fracao, agora);
	}

	// Chaves de recarga conhecidas passam como estão; qualquer outra vira uma recarga de técnica.
	static String chaveRecarga(String id) {
		if (id == null || id.isBlank()) return null;
		id = id.trim();
		if ("DashCooldown".equals(id) || "DoubleDashCooldown".equals(id)
				|| "TeleportCooldown".equals(id)) {
			return id;
		}
		if (id.startsWith("TechniqueCooldown_")) return id;
		if (id.length() > 96) return null;
		return "TechniqueCooldown_" + id;
	}

	/**
	 * Training bodies take the cooldown through DivinoTreino when that primitive is enabled.
	 * Players get a cooldown in 50 ms ticks, rounded up, so 1234 ms returned by recargaAlvoMs
	 * becomes 25 ticks. Mobs report that they have no cooldowns.
	 */
	@Override
	public String somarRecargaAlvo(UUID alvo, String id, long ms) {
		if (!temII(GanchoII.RECARGA_ALVO)) return "sem_gancho";
		LivingEntity l = oponente(alvo);
		if (DivinoTreino.corpo(l)
				&& primitiva(PrimitivasII.Id.CORPO_TREINO, emPvp())) {
			return DivinoTreino.somarRecarga(alvo, id, ms, agora);
		}
		if (l instanceof ServerPlayer alvoJogador) {
			String chave = chaveRecarga(id);
			if (chave == null) return "tecnica_invalida";
			int ticks = (int) Math.ceil(
					GanchosServidor.recargaAlvoMs(ms, true) / 50.0);
			StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, alvoJogador).orElse(null);
			if (dados == null || ticks <= 0) return "pedido_invalido";
			// The "it_combate" id skips the stats cooldown table and goes to CombatITService.
			if ("it_combate".equals(id)) {
				return CombatITService.somarRecarga(alvoJogador, ticks) ? "" : "alvo_sem_recarga";
			}
			dados.getCooldowns().addCooldown(chave, ticks);
			try {
				ChampionsCombatService.syncCooldowns(alvoJogador);
			} catch (RuntimeException | LinkageError ignorado) {
			}
			return "";
		}
		return l == null ? "sem_alvo" : "alvo_sem_recarga";
	}

	/**
	 * Either an encounter boss from BossFightService or an entity type in the Forge bosses tag. If
	 * the service throws, only the tag decides.
	 */
	static boolean chefe(LivingEntity l) {
		try {
			if (BossFightService.chefeDeEncontro(l))
				return true;
		} catch (RuntimeException | LinkageError ignorado) {
		}
		return l.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
	}

	@Override
	public String provocar(double raioBlocos, long permanenciaMs) {
		// When the hook is closed during PvP, the reason reported is "pvp" rather than
		// "sem_gancho".
		if (!temII(GanchoII.ATENCAO)) return emPvp() ? "pvp" : "sem_gancho";
		double raioUtil = GanchosServidor.atencaoRaio(raioBlocos);
		if (raioUtil <= 0.0 || GanchosServidor.atencaoMs(permanenciaMs) <= 0L) {
			return "pedido_invalido";
		}
		int ligados = 0;
		// Mobs are fetched from a box and then filtered to a sphere by squared distance. Bosses
		// and non-opponents are skipped, and at most ATENCAO_MAX_ALVOS mobs are made to target the
		// owner. The duration is only validated here.
		for (Mob mob : nivel().m_6443_(
				Mob.class, jogador.m_20191_().m_82400_(raioUtil),
				m -> m.m_6084_() && !m.m_21525_()
						&& m.m_20280_(jogador) <= raioUtil * raioUtil)) {
			if (ligados >= ATENCAO_MAX_ALVOS) break;
			if (chefe(mob) || oponente(mob.m_20148_()) == null) continue;
			mob.m_6710_(jogador);
			ligados++;
		}
		return ligados > 0 ? "" : "ninguem";
	}

	@Override
	public String moverDono(ContextoDivino.Posicao destino, double poderKi) {
		if (!temII(GanchoII.MOVER_DONO)) return "sem_gancho";
		if (destino == null || !Double.isFinite(destino.x()) || !Double.isFinite(destino.y())
				|| !Double.isFinite(destino.z()) || jogador.m_5833_()) {
			return "pedido_invalido";
		}
		Vec3 origem = jogador.m_20182_();
		Vec3 alvo = new Vec3(destino.x(), destino.y(), destino.z());
		Vec3 deslocamento = alvo.m_82546_(origem);
		double total = deslocamento.m_82553_();
		// Moves shorter than 0.25 blocks count as success with no teleport.
		if (total < 0.25) return "";
		double maximo = GanchosServidor.moverDonoBlocos(total, emPvp());
		Vec3 dir = deslocamento.m_82490_(1.0 / total);
		double livre = Math.min(total, maximo);
		Vec3 altura = new Vec3(0.0, jogador.m_20206_() * 0.5, 0.0);
		BlockHitResult bloqueio = nivel().m_45547_(new ClipContext(
				origem.m_82549_(altura), origem.m_82549_(dir.m_82490_(livre)).m_82549_(altura),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, jogador));
		if (bloqueio.m_6662_() != HitResult.Type.MISS) {
			// A block hit, traced at half the owner's height, shortens the travel to 0.6 before
			// the impact point.
			livre = Math.max(0.0, bloqueio.m_82450_().m_82546_(altura)
					.m_82554_(origem) - 0.6);
		}
		// recua meio bloco por vez até achar um ponto sem colisão
		for (; livre >= 0.25; livre -= 0.5) {
			Vec3 candidato = origem.m_82549_(dir.m_82490_(livre));
			AABB futuro = jogador.m_20191_().m_82383_(candidato.m_82546_(origem));
			if (!nivel().m_45756_(jogador, futuro)) continue;
			try {
				return CombatTeleport.move(jogador, candidato.f_82479_, candidato.f_82480_, candidato.f_82481_,
						jogador.m_146908_()) ? "" : "bloqueado";
			} catch (RuntimeException | LinkageError ignorado) {
				return "bloqueado";
			}
		}
		return "parede";
	}

	@Override
	public String frearProjeteisInimigos(
			ContextoDivino.Posicao centro, double raio, double fracao, long ms) {
		if (!temII(GanchoII.PROJETIL_INIMIGO)) return "sem_gancho";
		// The field centre defaults to the owner and must be within 32 blocks.
		ContextoDivino.Posicao onde = centro == null ? pos(jogador) : centro;
		if (longe(onde)) return "longe";
		return GanchosServidor.frear(
				jogador.m_20148_(), onde, raio, fracao, ms, emPvp(), agora);
	}

	@Override
	public String emprestarGraca(GanchosII.GracaEmprestada emprestada) {
		// The ally must be a live party member within 32 blocks.
		if (!temII(GanchoII.EMPRESTAR_GRACA)) return "sem_gancho";
		if (emprestada == null || emprestada.aliado() == null) return "pedido_invalido";
		LivingEntity l = viva(emprestada.aliado());
		if (l == null || !aliado(l) || l.m_20270_(jogador) > 32.0f) {
			return "sem_aliado";
		}
		return GanchosServidor.emprestarGraca(
				jogador.m_20148_(), emprestada, emPvp(), agora);
	}

	/**
	 * A primitive is usable only when effects are on and ConfigII enables it for the given PvP
	 * case.
	 */
	private boolean primitiva(PrimitivasII.Id id, boolean casoPvp) {
		return !semEfeitos()
				&& PrimitivasII.ligada(ConfigII.servidor(), id, casoPvp);
	}

	@Override
	public void fatorCargaTecnica(double fator) {
		if (semEfeitos()) return;
		// The factor is passed to cargaFator with a null config.
		DivinoEfeitos.carga(jogador.m_20148_(), PrimitivasII.cargaFator(null, fator));
	}

	@Override
	public String tecnicaSemCarga(long ms) {
		// A non-positive window clears the effect without checking the primitive, so the effect
		// can still be cleared after the primitive is disabled.
		long janela = PrimitivasII.semCargaMs(ms);
		if (janela <= 0L) {
			DivinoEfeitos.semCarga(jogador.m_20148_(), 0L);
			return "";
		}
		if (!primitiva(PrimitivasII.Id.TECNICA_SEM_CARGA, emPvp())) {
			return "sem_gancho";
		}
		DivinoEfeitos.semCarga(jogador.m_20148_(), agora + janela);
		return "";
	}

	@Override
	public boolean tecnicaSemCargaPronta() {
		return !semEfeitos()
				&& DivinoEfeitos.semCargaPronta(jogador.m_20148_(), agora);
	}

	@Override
	public String gastarKi(double fracao) {
		return gastar(fracao, true);
	}

	@Override
	public String gastarVigor(double fracao) {
		return gastar(fracao, false);
	}

	/**
	 * Debits a fraction of maximum ki or stamina, capped at the current amount. For example, a
	 * maximum of 200 with f = 0.25 debits 50, or only 30 if that is all that remains. Stamina is
	 * refused with "criativo" when the ability flag checked here is set.
	 */
	private String gastar(double fracao, boolean ki) {
		if (!primitiva(PrimitivasII.Id.GASTAR, emPvp())) return "sem_gancho";
		double f = PrimitivasII.gastar(ConfigII.servidor(), fracao);
		StatsData dados = dados();
		if (dados == null || f <= 0.0) return "pedido_invalido";
		if (!ki && jogador.m_150110_().f_35937_) {
			return "criativo";
		}
		BigDecimal maximo = ki ? dados.getMaxEnergyExact() : dados.getMaxStaminaExact();
		BigDecimal atual = ki ? dados.getResources().getCurrentEnergyExact()
				: dados.getResources().getCurrentStaminaExact();
		BigDecimal debito = maximo.multiply(BigDecimal.valueOf(f), MC).min(atual);
		if (debito.signum() <= 0) return "vazio";
		if (ki) {
			dados.getResources().removeEnergyExact(debito);
		} else {
			dados.getResources().removeStaminaExact(debito);
		}
		sincronizarRecursos(jogador);
		return "";
	}

	@Override
	public String atrasarCargaAlvo(UUID alvo, long ms) {
		if (semEfeitos()) return "sem_gancho";
		LivingEntity l = oponente(alvo);
		if (l == null) return "sem_alvo";
		// A player target makes the primitive check and the delay cap use PvP settings.
		boolean pvp = l instanceof Player;
		if (!primitiva(PrimitivasII.Id.ATRASAR_CARGA, pvp || emPvp())) return "sem_gancho";
		if (jogador.m_20270_(l) > 32.0) return "longe";
		long teto = PrimitivasII.atrasarTetoMs(ConfigII.servidor(), pvp);
		// The requested delay is capped at the config ceiling before being converted to ticks.
		int tiques = PrimitivasII.tiques(Math.min(teto, ms));
		if (tiques <= 0) return "pedido_invalido";
		if (l instanceof ServerPlayer alvoPlayer) {
			if (DivinoServico.pvpNegado(jogador, alvoPlayer)) return "pvp";
			return DivinoCarga.atrasarJogador(
					alvoPlayer, tiques, PrimitivasII.tiques(teto));
		}
		// Players go through the PvP denial check, training bodies through DivinoTreino, bosses
		// are refused, and any other mob is delayed directly.
		if (DivinoTreino.corpo(l)
				&& primitiva(PrimitivasII.Id.CORPO_TREINO, emPvp())) {
			return DivinoTreino.atrasar(alvo, tiques * 50L, teto, agora);
		}
		if (DivinoServico.chefeOuBoss(l)) return "chefe";
		return DivinoCarga.atrasarMob(l, tiques);
	}

	@Override
	public String travarDono(long startMs, long updateMs) {
		// Both values being non-positive means "release", which is done without any primitive
		// check.
		if (startMs <= 0L && updateMs <= 0L) {
			DivinoTrava.soltar(jogador);
			return "";
		}
		if (!primitiva(PrimitivasII.Id.TRAVAR_DONO, emPvp())) return "sem_gancho";
		var config = ConfigII.servidor();
		return DivinoTrava.travar(
				jogador,
				PrimitivasII.travaMs(config, false, startMs),
				PrimitivasII.travaMs(config, true, updateMs),
				agora);
	}

	boolean travaLigada() {
		return primitiva(PrimitivasII.Id.TRAVAR_DONO, emPvp());
	}

	/**
	 * The bounce path starts at the eyes and follows the look direction, or aims at a named
	 * opponent's box centre. The reach is clamped by DivinoLimites before PrimitivasII builds the
	 * parameters.
	 */
	@Override
	public GanchosII.Trajeto tracarQuique(
			GanchosII.QuiquePedido pedido) {
		boolean pvp = emPvp();
		if (!temII(GanchoII.PROJETIL)
				|| !primitiva(PrimitivasII.Id.PROJETIL_QUICA, pvp)) {
			return GanchosII.Trajeto.recusado("sem_gancho");
		}
		if (pedido == null) return GanchosII.Trajeto.recusado("pedido_invalido");
		Vec3 origem = jogador.m_146892_();
		Vec3 direcao = jogador.m_20154_();
		if (pedido.alvo() != null) {
			LivingEntity alvo = oponente(pedido.alvo());
			if (alvo == null) return GanchosII.Trajeto.recusado("sem_alvo");
			direcao = alvo.m_20191_().m_82399_().m_82546_(origem);
		}
		return QuiqueII.tracar(
				new QuiqueMundo(), new ContextoDivino.Posicao(
						origem.f_82479_, origem.f_82480_, origem.f_82481_),
				direcao.f_82479_, direcao.f_82480_, direcao.f_82481_,
				PrimitivasII.quique(
						ConfigII.servidor(), pedido, DivinoLimites.alcance(cfg(), pedido.alcance()), pvp),
				pvp);
	}

	/**
	 * Adapter that answers QuiqueII's world queries against the owner's level, with the same
	 * opponent and instance rules as the rest of this class.
	 */
	private final class QuiqueMundo
			implements QuiqueII.Mundo {
		private Vec3 v(ContextoDivino.Posicao p) { return new Vec3(p.x(), p.y(), p.z()); }
		private ContextoDivino.Posicao de(Vec3 p) {
			return new ContextoDivino.Posicao(p.f_82479_, p.f_82480_, p.f_82481_);
		}

		/**
		 * Returns null when the segment is clear. Otherwise it returns the hit point and the unit
		 * normal of the face that was struck.
		 */
		@Override
		public QuiqueII.Batida bloco(
				ContextoDivino.Posicao a, ContextoDivino.Posicao b) {
			BlockHitResult hit = nivel().m_45547_(new ClipContext(
					v(a), v(b), ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, jogador));
			if (hit.m_6662_() == HitResult.Type.MISS) return null;
			Direction face = hit.m_82434_();
			return new QuiqueII.Batida(
					de(hit.m_82450_()), face.m_122429_(),
					face.m_122430_(), face.m_122431_());
		}

		private QuiqueII.Toque toque(LivingEntity alvo, Vec3 ponto) {
			return new QuiqueII.Toque(
					alvo.m_20148_(), pvpCom(alvo), de(ponto),
					de(alvo.m_20191_().m_82399_()));
		}

		/**
		 * Rejects the owner, ids already rejected by the caller, and entities whose lineage or
		 * instance check fails or throws.
		 */
		private boolean serve(LivingEntity alvo, Set<UUID> rejeitados) {
			if (alvo == jogador || rejeitados.contains(alvo.m_20148_())) return false;
			try {
				return LinhagemServico.oponente(jogador, alvo)
						&& ChampionsInstanceService.canInteract(jogador, alvo);
			} catch (RuntimeException | LinkageError ignorado) {
				return false;
			}
		}

		/**
		 * Finds the candidate whose inflated box the segment enters first. A start point inside a
		 * box counts as the nearest possible entry.
		 */
		@Override
		public QuiqueII.Toque inimigo(
				ContextoDivino.Posicao a, ContextoDivino.Posicao b,
				double raio, Set<UUID> rejeitados) {
			Vec3 inicio = v(a), fim = v(b);
			Vec3 melhor = null;
			LivingEntity alvo = null;
			for (LivingEntity cand : nivel().m_6443_(
					LivingEntity.class, new AABB(inicio, fim).m_82400_(raio + 1.0),
					e -> e != jogador && e.m_6084_() && !e.m_5833_())) {
				AABB area = cand.m_20191_().m_82400_(raio);
				Vec3 ponto = area.m_82390_(inicio) ? inicio
						: area.m_82371_(inicio, fim).orElse(null);
				if (ponto == null || (melhor != null
						&& ponto.m_82557_(inicio) >= melhor.m_82557_(inicio))
						|| !serve(cand, rejeitados)) continue;
				melhor = ponto; alvo = cand;
			}
			return alvo == null ? null : toque(alvo, melhor);
		}

		@Override
		public QuiqueII.Toque perto(ContextoDivino.Posicao centro, double raio, Set<UUID> rejeitados) {
			Vec3 meio = v(centro);
			LivingEntity alvo = null;
			// The search starts at the squared radius, so only chest points inside the sphere with
			// a clear line from the centre can win. The nearest one wins.
			double menor = raio * raio;
			for (LivingEntity cand : nivel().m_6443_(
					LivingEntity.class, new AABB(meio, meio).m_82400_(raio),
					e -> e != jogador && e.m_6084_() && !e.m_5833_())) {
				Vec3 peito = cand.m_20191_().m_82399_();
				double distancia = peito.m_82557_(meio);
				if (distancia > menor || !serve(cand, rejeitados) || nivel().m_45547_(
						new ClipContext(meio, peito, ClipContext.Block.COLLIDER,
								ClipContext.Fluid.NONE, jogador)).m_6662_() != HitResult.Type.MISS) continue;
				menor = distancia; alvo = cand;
			}
			return alvo == null ? null : toque(alvo, alvo.m_20191_().m_82399_());
		}

		/**
		 * Returns null when the struck entity no longer resolves. Otherwise LadoGolpe is computed
		 * from its yaw and position and the impact point.
		 */
		@Override public LadoGolpe lado(UUID identidade,
				ContextoDivino.Posicao ponto) {
			LivingEntity alvo = viva(identidade);
			return alvo == null ? null : LadoGolpe.de(
					alvo.m_146908_(), alvo.m_20185_(), alvo.m_20189_(), ponto.x(), ponto.z());
		}
	}

	/**
	 * Per-step driver for tier-2 hooks. It expires state, advances doubles, turns arrived
	 * projectiles into KI hits with 64-block reach, checks the tether length, and slows
	 * projectiles in the field. It does nothing without owner state or while in training.
	 */
	void passoGanchos(long agora) {
		UUID dono = jogador.m_20148_();
		var estado = GanchosServidor.donoSe(dono);
		if (estado == null || semEfeitos()) return;
		GanchosServidor.vencer(dono, agora);
		DivinoDuplos.passo(this, estado);
		for (var chegada : GanchosServidor.chegaram(dono, agora)) {
			if (chegada.alvo() != null && chegada.mult() > 0.0) {
				golpear(chegada.alvo(), chegada.mult(), TipoGolpe.KI, chegada.id(),
						PROJETIL_ALCANCE_MAX);
			}
		}
		var laco = estado.laco;
		if (laco != null) {
			LivingEntity de = donoOuOponente(laco.de());
			double distancia = Double.NaN;
			if (de != null && laco.para() != null) {
				LivingEntity para = donoOuOponente(laco.para());
				if (para != null) distancia = Math.sqrt(de.m_20280_(para));
			} else if (de != null && laco.ponto() != null) {
				distancia = Math.sqrt(de.m_20275_(
						laco.ponto().x(), laco.ponto().y(), laco.ponto().z()));
			}
			// sem uma das pontas o laço se solta
			if (Double.isNaN(distancia)) GanchosServidor.soltarLaco(dono, laco.id());
			else GanchosServidor.conferirLaco(dono, distancia);
		}
		var campo = estado.campo;
		if (campo != null) frearAgora(campo);
	}

	/**
	 * Each projectile in the field's cube that was fired by a living opponent other than the owner
	 * keeps 1 − fracao of its velocity. For example, fracao 0.4 leaves it at 60%.
	 */
	private void frearAgora(GanchosServidor.Campo campo) {
		var centro = campo.centro();
		double raio = campo.raio();
		for (var projetil : nivel().m_45976_(Projectile.class, new AABB(
				centro.x() - raio, centro.y() - raio, centro.z() - raio,
				centro.x() + raio, centro.y() + raio, centro.z() + raio))) {
			if (projetil.getPersistentData().m_128471_(TAG_FREADO)
					|| !(projetil.m_19749_() instanceof LivingEntity inimigo)
					|| inimigo == jogador
					|| !LinhagemServico.oponente(jogador, inimigo)) continue;
			projetil.m_20256_(projetil.m_20184_()
					.m_82490_(1.0 - campo.fracao()));
			projetil.f_19864_ = true;
			// cada projétil só é freado uma vez
			projetil.getPersistentData().m_128379_(TAG_FREADO, true);
		}
	}

	/**
	 * Persistent-data key marking a projectile as already slowed, so the field does not compound
	 * the slowdown on later steps.
	 */
	static final String TAG_FREADO = "dmz_patamar2_freado";

}
