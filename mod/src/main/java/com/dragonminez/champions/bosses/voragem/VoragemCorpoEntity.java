package com.dragonminez.champions.bosses.voragem;

import com.dragonminez.champions.bosses.comum.BossDistanciaAoCorpo;
import com.dragonminez.champions.bosses.comum.BossPontoDoAcerto;
import com.dragonminez.champions.fight.client.FightController;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
 * O corpo da Voragem: carrega fase / golpe / âncoras / crescimento (sincronizados) e as etiquetas de
 * colisão (âncoras, mãos, zonas do corpo e discos).
 */
public class VoragemCorpoEntity extends DBSagasEntity implements BossPontoDoAcerto, BossDistanciaAoCorpo {

	// ===== estado sincronizado do servidor pro cliente =============
	private static final EntityDataAccessor<Integer> FASE = SynchedEntityData.m_135353_(VoragemCorpoEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> GOLPE = SynchedEntityData.m_135353_(VoragemCorpoEntity.class, EntityDataSerializers.f_135028_);
	// contador que avança a cada disparo de golpe — permite detectar disparos consecutivos do mesmo golpe
	private static final EntityDataAccessor<Integer> GOLPE_SEQ = SynchedEntityData.m_135353_(VoragemCorpoEntity.class, EntityDataSerializers.f_135028_);
	// máscara de âncoras vivas (bit i = âncora i)
	private static final EntityDataAccessor<Integer> ANCORAS = SynchedEntityData.m_135353_(VoragemCorpoEntity.class, EntityDataSerializers.f_135028_);
	// fator do raio do horizonte nas fases 2+ (VoragemForma.raioHorizonte)
	private static final EntityDataAccessor<Float> CRESCE = SynchedEntityData.m_135353_(VoragemCorpoEntity.class, EntityDataSerializers.f_135029_);

	// ===== índices das etiquetas de colisão ========
	// ordem: 0-5 âncoras, 6 mão D, 7 mão E, depois uma zona por grupo do corpo, depois 8 discos
	public static final int PARTE_MAO_D = 6;
	public static final int PARTE_MAO_E = 7;
	public static final int PARTE_CORPO = 8;
	/**
	 * Discs come right after the last body zone, so adding a group to VoragemAcerto.GRUPOS shifts
	 * every disc index. With G groups, the discs sit at 8+G to 15+G and N_PARTES is 16+G.
	 */
	public static final int PARTE_DISCO = PARTE_CORPO + VoragemAcerto.GRUPOS.length;
	/** Total de etiquetas do corpo. */
	public static final int N_PARTES = PARTE_DISCO + 8;

	// meia-aresta da caixa de cada âncora
	public static final double MEIA_ANCORA = 4.5;
	// meias-arestas da caixa de cada mão
	public static final double MEIA_MAO_XZ = 8.0;
	public static final double MEIA_MAO_Y = 5.0;

	public boolean colocado;

	// estado da rotação dos discos (VoragemGiros)
	public final VoragemGiros.Estado giros = new VoragemGiros.Estado();
	public long girosNanos;

	public VoragemCorpoEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		this.f_19794_ = true;   // sem física
		this.m_21557_(true);    // sem IA
		this.m_20242_(true);    // sem gravidade
		this.m_21530_();        // nunca despawna
		this.f_21364_ = 0;      // sem XP
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(FASE, 0);
		this.f_19804_.m_135372_(GOLPE, 0);
		this.f_19804_.m_135372_(GOLPE_SEQ, 0);
		this.f_19804_.m_135372_(ANCORAS, VoragemForma.mascaraDaFase(0));
		this.f_19804_.m_135372_(CRESCE, 1f);
	}

	// ===== estado (só atualiza se mudou, pra não mandar pacote à toa) =====
	public int fase() { return Math.max(0, Math.min(2, this.f_19804_.m_135370_(FASE))); }
	public void fase(int v) { if (this.f_19804_.m_135370_(FASE) != v) this.f_19804_.m_135381_(FASE, v); }

	public int golpe() { return this.f_19804_.m_135370_(GOLPE); }
	public int golpeSeq() { return this.f_19804_.m_135370_(GOLPE_SEQ); }
	/**
	 * This always writes GOLPE and bumps GOLPE_SEQ, even when v equals the current golpe. That way
	 * a repeated golpe still shows up as a new trigger.
	 */
	public void golpe(int v) { this.f_19804_.m_135381_(GOLPE, v); this.f_19804_.m_135381_(GOLPE_SEQ, golpeSeq() + 1); }

	public int ancoras() { return this.f_19804_.m_135370_(ANCORAS); }
	public void ancoras(int v) { if (ancoras() != v) this.f_19804_.m_135381_(ANCORAS, v); }

	/** Âncora {@code i} viva: bit ligado na máscara e âncora pertencente à fase atual. */
	public boolean ancoraViva(int i) {
		// Both checks must hold. A set bit for an anchor that doesn't belong to the current fase
		// still counts as dead.
		return (ancoras() & (1 << i)) != 0 && VoragemForma.ancoraDaFase(i, fase());
	}

	/** Fator do raio do horizonte (nas fases 2+), limitado a [0.5, 2]. */
	public float cresce() { return Math.max(0.5f, Math.min(2f, this.f_19804_.m_135370_(CRESCE))); }
	public void cresce(float v) {
		// quantiza o synced (não manda pacote a cada tick por variação mínima)
		if (Math.abs(this.f_19804_.m_135370_(CRESCE) - v) > 0.004f) this.f_19804_.m_135381_(CRESCE, v);
	}

	/** Raio atual do horizonte; o fator de crescimento só vale a partir da fase 2. */
	public double raioHorizonte() {
		// Must match what acerto() passes to montar, otherwise the horizon radius and the hitbox
		// disagree.
		return VoragemForma.raioHorizonte(fase(), fase() >= 2 ? cresce() : 1.0);
	}

	@Override
	public boolean hasHitboxParts() { return true; }

	@Override
	protected EntityDimensions getCoreDimensions() { return EntityDimensions.m_20398_(16f, 16f); }

	@Override
	protected DBSagasPart[] createHitboxParts() {
		DBSagasPart[] parts = new DBSagasPart[N_PARTES];
		// Slots 0-5 must follow VoragemForma.ANCORA_ID order, because ancoraViva(i) and the anchor
		// loops use the same index i.
		for (int i = 0; i < 6; i++) parts[i] = new VoragemParte(this, "ancora_" + VoragemForma.ANCORA_ID[i]);
		parts[PARTE_MAO_D] = new VoragemParte(this, "mao_d");
		parts[PARTE_MAO_E] = new VoragemParte(this, "mao_e");
		for (int g = 0; g < VoragemAcerto.GRUPOS.length; g++) {
			parts[PARTE_CORPO + g] = new VoragemParte(this, "corpo_" + VoragemAcerto.GRUPOS[g][0]);
		}
		for (int x = 0; x < 8; x++) parts[PARTE_DISCO + x] = new VoragemParte(this, "disco_" + x);
		return parts;
	}

	/** Parte por índice (null se ainda não existe ou não é do nosso tipo). */
	public VoragemParte parte(int i) {
		PartEntity<?>[] ps = getParts();
		// This returns null while parts are not created yet or i is out of range. Every caller
		// checks for null before moving a part.
		return ps != null && i >= 0 && i < ps.length && ps[i] instanceof VoragemParte vp ? vp : null;
	}

	/** O coração fica 8 blocos acima da posição da entidade. */
	public Vec3 coracao() { return new Vec3(this.m_20185_(), this.m_20186_() + 8.0, this.m_20189_()); }

	/**
	 * Posiciona a entidade de modo que o coração fique no ponto dado, zera as rotações e move as partes.
	 */
	public void colocarCoracao(double cx, double cy, double cz) {
		// The entity sits 8 blocks below the coração. For example, cy = 72 puts the entity at y =
		// 64, and coracao() then returns 72 again.
		cy -= 8.0;
		this.m_6034_(cx, cy, cz);
		this.m_146922_(0f);
		this.m_5616_(0f);
		this.m_5618_(0f);
		this.colocado = true;
		moverPartes();
	}

	/** Tick do servidor: congela no lugar e move as etiquetas. */
	public void passoServidor() {
		this.m_20256_(Vec3.f_82478_);
		moverPartes();
	}

	/**
	 * Move as etiquetas de colisão. No servidor, com o corpo no ar e uma pose disponível, elas seguem os
	 * ossos de {@link VoragemAcerto}; senão ficam nas posições fixas do modelo em repouso.
	 */
	public void moverPartes() {
		double cx = this.m_20185_(), cy = this.m_20186_() + 8.0, cz = this.m_20189_();
		int fase = fase();
		// Only the server follows the pose. The client always uses the fixed rest positions below.
		if (!this.m_9236_().m_5776_() && this.noAr) {
			VoragemAcerto a = acerto();
			if (a != null) { moverNoAr(a, cx, cy, cz); return; }
		}
		// corpo e discos recolhidos e inativos
		for (int g = PARTE_CORPO; g < N_PARTES; g++) {
			VoragemParte p = parte(g);
			// A zero-size box at the coração, marked inactive, takes the part out of play.
			if (p != null) p.mover(cx, cy, cz, cx, cy, cz, false);
		}
		for (int i = 0; i < 6; i++) {
			VoragemParte p = parte(i);
			if (p == null) continue;
			double[] a = VoragemForma.ancora(i);
			double ax = cx + a[0], ay = cy + a[1], az = cz + a[2];
			p.mover(ax - MEIA_ANCORA, ay - MEIA_ANCORA, az - MEIA_ANCORA, ax + MEIA_ANCORA, ay + MEIA_ANCORA, az + MEIA_ANCORA, ancoraViva(i));
		}
		mao(parte(PARTE_MAO_D), VoragemForma.PALMA_D, cx, cy, cz, fase <= 1); // ativa nas fases 0-1
		mao(parte(PARTE_MAO_E), VoragemForma.PALMA_E, cx, cy, cz, fase == 0); // ativa só na fase 0
	}

	/** A mão = uma caixa centrada na palma. */
	private static void mao(VoragemParte p, double[] off, double cx, double cy, double cz, boolean ativa) {
		if (p == null) return;
		double px = cx + off[0], py = cy + off[1], pz = cz + off[2];
		p.mover(px - MEIA_MAO_XZ, py - MEIA_MAO_Y, pz - MEIA_MAO_XZ, px + MEIA_MAO_XZ, py + MEIA_MAO_Y, pz + MEIA_MAO_XZ, ativa);
	}

	// ===== estado dos clipes de golpe e de cena ===========
	private VoragemAcerto.Folgas folgas = new VoragemAcerto.Folgas();
	private String clipeGolpe = "", clipeCena = "";
	private long golpeT0, cenaT0;
	private int golpeFase = -1;

	/** Liga/desliga o corpo no ar; mudar o estado invalida o cache do acerto. */
	public void noAr(boolean no, VoragemAcerto.Folgas f) {
		if (no != this.noAr) {
			// Toggling noAr resets the cache timestamp.
			this.acertoMs = Long.MIN_VALUE;
		}
		this.noAr = no;
		if (f != null) this.folgas = f; // null = mantém as últimas folgas
	}

	public boolean noAr() { return this.noAr && VoragemPose.modelo() != null; }

	/** Golpe disparado em {@code t0}; o prefixo "animation.voragem." é removido do nome do clipe. */
	public void clipeDoGolpe(String identidadeDisparo, long t0) {
		this.clipeGolpe = identidadeDisparo == null ? ""
				: identidadeDisparo.startsWith("animation.voragem.")
					? identidadeDisparo.substring("animation.voragem.".length()) : identidadeDisparo;
		this.golpeT0 = t0;
		this.golpeFase = fase();
		this.acertoMs = Long.MIN_VALUE;
	}

	/** Cena iniciada em {@code t0}. */
	public void clipeDaCena(String identidade, long t0) {
		this.clipeCena = identidade == null ? "" : identidade;
		this.cenaT0 = t0;
		this.acertoMs = Long.MIN_VALUE;
	}

	private final VoragemAcerto acerto = new VoragemAcerto();
	private long acertoMs = Long.MIN_VALUE;
	private int acertoChave = Integer.MIN_VALUE;
	// buffer dos ossos da pose, reaproveitado entre montagens
	private double[][] pose;
	// índices dos ossos de cada grupo/mão na pose (resolvidos uma vez)
	private int[][] grupos, maos;
	/** Validade do cache do acerto, em ms. */
	static final long POSE_MS = 100L;

	public VoragemAcerto acerto() { return acerto(System.currentTimeMillis()); }

	/**
	 * O corpo como hitbox no instante {@code agora}: monta a pose atual e a reutiliza por até
	 * {@link #POSE_MS} enquanto fase, âncoras e crescimento não mudarem. {@code null} fora do ar ou sem pose.
	 */
	public VoragemAcerto acerto(long agora) {
		VoragemPose mdl = noAr ? VoragemPose.modelo() : null;
		if (mdl == null) return null;
		// The key mixes fase, the anchor mask and the exact float bits of cresce(). Any change in
		// these normally triggers a rebuild, even within POSE_MS.
		int chave = fase() * 1000003 + ancoras() * 31 + Float.floatToIntBits(cresce());
		// Reuse only when the key matches and agora is no earlier than the last build. A build at
		// 1000 ms is reused up to 1099 and rebuilt at 1100. A clock going backwards also forces a
		// rebuild.
		if (chave == acertoChave && this.acertoMs != Long.MIN_VALUE && agora - this.acertoMs < POSE_MS && agora >= this.acertoMs) return acerto;
		acertoChave = chave;
		this.acertoMs = agora;
		// The buffer is reallocated only when the bone count changes, with 12 doubles per bone.
		if (this.pose == null || this.pose.length != mdl.n) this.pose = new double[mdl.n][12];
		double[] desvio = poseAgora(mdl, agora, this.pose); // a pose fica em this.pose (in-place)
		acerto.montar(mdl, this.pose, desvio, fase(), ancoras(), fase() >= 2 ? cresce() : 1.0, folgas);
		acerto.montadoMs = agora;
		return acerto;
	}

	/**
	 * Avalia a pose atual no buffer {@code saida}: cena em curso, senão golpe em curso (ou seu fim seguido
	 * do laço da fase), senão a média do laço da fase. Devolve o desvio do laço só no último caso.
	 */
	double[] poseAgora(VoragemPose mdl, long agora, double[][] saida) {
		int fase = fase();
		// The phase loop is looked up first because it is needed both after a golpe ends and for
		// the fallback average.
		VoragemPose.Clipe fasePonteiro = mdl.clipes.get(VoragemFxIds.LACOS[fase]);
		if (!clipeCena.isEmpty()) {
			VoragemPose.Clipe c = mdl.clipes.get(clipeCena);
			double t = (agora - cenaT0) / 1000.0;
			// A scene plays while 0 <= t < dur. Once outside that range it is cleared and never
			// consulted again.
			if (c != null && t >= 0 && t < c.dur) { mdl.avaliar(c, t, saida); acerto.clipe = clipeCena; acerto.clipeT = t; return null; }
			clipeCena = ""; // terminou
		}
		// golpe só conta se foi disparado nesta fase
		if (!clipeGolpe.isEmpty() && golpeFase == fase) {
			VoragemPose.Clipe g = mdl.clipes.get(clipeGolpe);
			double tj = VoragemNoAr.tempoDoClipe(agora, golpeT0);
			if (g != null && tj < g.dur) {
				mdl.avaliar(g, tj, saida); acerto.clipe = clipeGolpe; acerto.clipeT = tj; return null;
			}
			// acabou: segura a última pose por 0.4 s e depois segue o laço da fase
			if (g != null && fasePonteiro != null) {
				// Example with dur = 2.0: at tj = 2.3, te = -0.1, so the last frame is held. At tj
				// = 2.6, the loop plays from 0.2 s.
				double te = tj - g.dur - 0.4;
				if (te >= 0) { mdl.avaliar(fasePonteiro, te, saida); acerto.clipe = fasePonteiro.nome; acerto.clipeT = te; }
				else { mdl.avaliar(g, g.dur, saida); acerto.clipe = clipeGolpe; acerto.clipeT = g.dur; }
				return null;
			}
		}
		mdl.media(fasePonteiro, saida);
		acerto.clipe = fasePonteiro == null ? "" : fasePonteiro.nome + "(media)";
		acerto.clipeT = 0;
		return fasePonteiro == null ? null : fasePonteiro.desvio;
	}

	/** Índices dos ossos de cada grupo na pose (-1 se o osso não existe). */
	private static int[][] indices(VoragemPose mdl, String[][] ossos) {
		int[][] g = new int[ossos.length][];
		for (int i = 0; i < ossos.length; i++) {
			g[i] = new int[ossos[i].length];
			for (int j = 0; j < ossos[i].length; j++) g[i][j] = mdl.indice.getOrDefault(ossos[i][j], -1);
		}
		return g;
	}

	/** Corpo no ar: etiquetas seguem a pose montada em {@code a}. */
	private void moverNoAr(VoragemAcerto a, double cx, double cy, double cz) {
		VoragemPose mdl = VoragemPose.modelo();
		// Bone indices are resolved against the model seen on the first airborne move and kept
		// from then on.
		if (grupos == null) { grupos = indices(mdl, VoragemAcerto.GRUPOS); maos = indices(mdl, VoragemAcerto.MAOS); }
		// Scratch box: min x, y, z then max x, y, z, relative to the coração.
		double[] b = new double[6];
		for (int i = 0; i < 6; i++) {
			VoragemParte p = parte(i);
			if (p == null) continue;
			double[] q = a.ancora[i];
			double meia = Math.max(MEIA_ANCORA, a.ancoraRaio[i]); // a caixa nunca fica menor que MEIA_ANCORA
			p.mover(cx + q[0] - meia, cy + q[1] - meia, cz + q[2] - meia,
					cx + q[0] + meia, cy + q[1] + meia, cz + q[2] + meia, a.ancoraAtiva[i]);
		}
		// k = 0 is the right hand and k = 1 the left. This relies on PARTE_MAO_E being PARTE_MAO_D
		// + 1 and on VoragemAcerto.MAOS listing hands in that order.
		for (int k = 0; k < 2; k++) caixa(parte(PARTE_MAO_D + k), a, maos[k], b, cx, cy, cz);
		for (int g = 0; g < grupos.length; g++) caixa(parte(PARTE_CORPO + g), a, grupos[g], b, cx, cy, cz);
		for (int disco = 0; disco < 8; disco++) {
			VoragemParte eu = parte(PARTE_DISCO + disco);
			if (eu == null) continue;
			if (a.caixaDoGomo(disco, b)) {
				eu.mover(cx + b[0], cy + b[1], cz + b[2], cx + b[3], cy + b[4], cz + b[5], true);
			}
			else eu.mover(cx, cy, cz, cx, cy, cz, false);
		}
	}

	/** Caixa envolvendo um grupo de ossos; sem caixa, a etiqueta é recolhida e desativada. */
	private static void caixa(VoragemParte p, VoragemAcerto a, int[] ossos, double[] b, double cx, double cy, double cz) {
		if (p == null) return;
		if (a.caixaDosOssos(ossos, b)) p.mover(cx + b[0], cy + b[1], cz + b[2], cx + b[3], cy + b[4], cz + b[5], true);
		else p.mover(cx, cy, cz, cx, cy, cz, false);
	}

	@Override
	public double[] pontoDoAcerto(Entity atacante) {
		return atacante instanceof LivingEntity la ? VoragemAlcance.pontoDoAcerto(la, this) : null;
	}

	@Override
	public double dist2AoCorpo(double wx, double wy, double wz) {
		// Only the server passes a posed body. The client, or a body not in the air, gets null.
		return VoragemAcerto.dist2AoCorpo(!this.m_9236_().m_5776_() && noAr() ? acerto() : null,
				wx - this.m_20185_(), wy - (this.m_20186_() + 8.0), wz - this.m_20189_());
	}

	/**
	 * Raw flag. noAr() additionally requires a loaded VoragemPose model.
	 */
	private boolean noAr;

	@Override
	public void m_8119_() {
		super.m_8119_();
		this.m_20256_(Vec3.f_82478_);
		// The client repositions parts every tick here. The server does it only through
		// passoServidor, so it must be called each server tick.
		if (this.m_9236_().m_5776_()) moverPartes(); // no servidor as partes andam em passoServidor
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar r) {
		r.add(new VoragemControle(this));
		if (this.m_9236_().m_5776_()) r.add(new FightController<>(this)); // só cliente
	}

	// ===== mecânica vanilla desligada =====

	@Override
	public void m_7023_(Vec3 vec) {}

	@Override
	public void m_6478_(MoverType type, Vec3 vec) {}

	@Override
	public boolean m_6094_() { return false; }
	@Override
	protected void m_6138_() {}
	@Override
	public void m_7334_(Entity going) {}

	@Override
	public void m_5997_(double d, double d1, double d2) {}

	@Override
	public void m_147240_(double d, double d1, double d2) {}

	public boolean m_6063_() { return false; }

	@Override
	public boolean m_6785_(double d) { return false; }

	@Override
	public void m_6043_() {}

	public boolean m_6783_(double d) { return true; }

	// caixa de renderização bem maior que a entidade
	@Override
	public AABB m_6921_() { return m_20191_().m_82400_(320.0); }

	/**
	 * Eye height is half the height. For 16-block dimensions that is 8, the same offset as the
	 * coração.
	 */
	protected float m_6431_(Pose pose, EntityDimensions dimensions) { return dimensions.f_20378_ * 0.5F; }

	@Override
	public String getGeckolibModelName() { return "voragem"; }

	@Override
	public int m_8085_() { return 0; }

	@Override
	public void onAddedToWorld() {
		super.onAddedToWorld();
		if (!this.m_9236_().m_5776_()) {
			// Registration with VoragemAlcance is server-only and paired with saiu in
			// onRemovedFromWorld.
			this.getPersistentData().m_128379_("ChampionsNpcRhythmOff", true);
			VoragemAlcance.entrou(this);
		}
	}

	@Override
	public void onRemovedFromWorld() {
		if (!this.m_9236_().m_5776_()) VoragemAlcance.saiu(this);
		super.onRemovedFromWorld();

	}

}
