package com.dragonminez.champions.almas.cliente.fx.assinatura.caca;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiExplosionVisualEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
final class CacaKi {

	/**
	 * Packed light value passed for every entity drawn here, so the visuals render at full
	 * brightness regardless of world lighting.
	 */
	private static final int LUZ_CHEIA = 0xF000F0;
	/**
	 * Extra ticks a scene's state is kept past its duration before the render loop drops it.
	 */
	private static final float FOLGA = 30f;

	private CacaKi() {}

	/**
	 * Os corpos da cena de uma caça: chamados a cada quadro com o tempo decorrido da cena.
	 */
	interface Corpos {
		void corpos(AlmaCenaInfo cena, Estado estado, float u);
	}

	/**
	 * O estado de UMA cena da caça: quando ela começou, quem desenha os corpos
	 * (null quando só efeito) e as entidades visuais que ela criou.
	 */
	static final class Estado {
		float de;
		final BitSet feitos = new BitSet();
		Corpos quem;
		KiDiskEntity disco;
		KiLaserEntity laser;
		final KiExplosionVisualEntity[] explosoes = new KiExplosionVisualEntity[6];
		CacaLobo lobo;

		/**
		 * Uma vez só, nesta cena: true a primeira vez com o índice, false dali pra frente.
		 */
		boolean umaVez(int i) {
			if (feitos.get(i)) return false;
			feitos.set(i);
			return true;
		}
	}

	/* Identidade: cada instância de cena tem o seu estado. */
	private static final Map<AlmaCenaInfo, Estado> CENAS = new IdentityHashMap<>();

	/** Os dados do quadro atual, válidos só enquanto os corpos são desenhados. */
	private static PoseStack pose;
	private static Vec3 cam;
	private static MultiBufferSource.BufferSource buffers;

	static Estado de(AlmaCenaInfo c, Corpos quem, float u, float parcial) {
		// Keyed by identity, so two equal but distinct scene instances keep separate states and
		// entities.
		Estado e = CENAS.computeIfAbsent(c, x -> new Estado());
		/* o início da cena é o relógio atual menos o tempo já decorrido */
		e.de = FightClock.tick() + parcial - u;
		// Effect-only scenes still keep a state, so they expire normally, but they get no body
		// drawer.
		e.quem = c.soEfeito() ? null : quem;
		return e;
	}

	@SubscribeEvent
	public static void corpos(RenderLevelStageEvent ev) {
		// The event fires once per stage; bodies are drawn only after entities.
		if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
		if (CENAS.isEmpty()) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;

		/* Passe de sombra do shader: não desenha nada. */
		try {
			if (IrisCompat.isRenderingShadowPass()) return;
		} catch (RuntimeException | LinkageError ignored) {}

		float agora = FightClock.tick() + ev.getPartialTick();
		// These frame statics must be set before any drawer runs, because olho, lobo and desenhar
		// read them.
		pose = ev.getPoseStack();
		cam = ev.getCamera().m_90583_();
		buffers = mc.m_91269_().m_110104_();

		Iterator<Map.Entry<AlmaCenaInfo, Estado>> it = CENAS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<AlmaCenaInfo, Estado> m = it.next();
			AlmaCenaInfo c = m.getKey();
			Estado e = m.getValue();
			float u = agora - e.de;
			// Removed through the iterator so the map is not modified mid-iteration. Example: dur
			// 40 drops the state once u exceeds 70.
			if (u > c.dur() + FOLGA) { it.remove(); continue; }
			if (e.quem == null) continue;
			try {
				e.quem.corpos(c, e, u);
			} catch (RuntimeException | LinkageError falha) {
				LogUtils.getLogger().error("[DMZ almas] Caça: corpos de {} desligados: {}", c.definicao(), falha.toString());
				/* a partir daqui os corpos desta cena ficam desligados
				 * (as outras cenas continuam normalmente) */
				e.quem = null;
			}
		}
		// Cleared so nothing outside the loop uses a stale pose, camera or buffer.
		pose = null; cam = null; buffers = null;
	}

	/** Logout do mundo: limpa os estados das cenas. */
	@SubscribeEvent
	public static void saiu(ClientPlayerNetworkEvent.LoggingOut event) {
		// Scene states hold entities created with the current client level. They must not outlive
		// it.
		CENAS.clear();
	}

	/** A posição da câmera do quadro atual (válida só dentro do loop dos corpos). */
	static Vec3 olho() { return cam; }

	/**
	 * O disco de energia: cresce até o tamanho pedido, no centro dado e apontado pelo rumo.
	 */
	static void disco(Estado e, Vec3 centro, float tam, Vec3 rumo, float u, int c1, int c2, int c3) {
		Minecraft mc = Minecraft.m_91087_();
		// Created once per scene and reused every frame. Colours are applied only here, so later
		// c1 to c3 are ignored.
		if (e.disco == null) {
			KiDiskEntity d = new KiDiskEntity(MainEntities.KI_DISC.get(), mc.f_91073_);
			d.setColors(c1, c2, c3);
			d.m_20242_(true);
			ClientOnlyEntityIds.assign(d);
			e.disco = d;
		}
		KiDiskEntity d = e.disco;
		d.setSize(tam);
		d.setFiring(true);
		poe(d, centro);
		mirar(d, rumo);     /* vetor nulo mantém o último rumo */
		desenhar(mc, d, u);
	}

	/**
	 * O laser: parte do ponto dado, segue a direção dada e tem o comprimento pedido
	 * (no mínimo 0.05).
	 */
	static void laser(Estado e, Vec3 de, Vec3 dir, float comp, float tam, float u, int vida, int c1, int c2, int c3) {
		Minecraft mc = Minecraft.m_91087_();
		if (e.laser == null) {
			KiLaserEntity l = new KiLaserEntity(MainEntities.KI_LASER.get(), mc.f_91073_);
			l.setKiRenderType(0);
			l.setColors(c1, c2, c3);
			l.m_20242_(true);
			ClientOnlyEntityIds.assign(l);
			e.laser = l;
		}
		KiLaserEntity l = e.laser;
		l.setSize(tam);
		l.setMaxLife(vida);
		l.setFiring(true);
		poe(l, de);
		mirar(l, dir);
		// Length is clamped to at least 0.05.
		definir(l, "BEAM_LENGTH", Math.max(0.05f, comp));
		desenhar(mc, l, u);
	}

	/**
	 * Uma explosão visual no slot i: desenhada só entre 0 e 25 ticks do seu próprio tempo.
	 */
	static void explosao(Estado e, int i, Vec3 onde, float base, float ue, int c1, int c2, int c3) {
		// ue is the explosion's own clock. Outside 0 to 25 ticks nothing is drawn or created, and
		// base and colours apply only on first creation.
		if (ue < 0f) return;        /* ainda não começou */
		if (ue > 25f) return;       /* já terminou */
		Minecraft mc = Minecraft.m_91087_();
		if (e.explosoes[i] == null) {
			KiExplosionVisualEntity x = new KiExplosionVisualEntity(MainEntities.KI_EXPLOSION_VISUAL.get(), mc.f_91073_);
			x.setupExplosion(c1, c2, c3, base);
			x.m_20242_(true);
			ClientOnlyEntityIds.assign(x);
			e.explosoes[i] = x;
		}
		poe(e.explosoes[i], onde);
		desenhar(mc, e.explosoes[i], ue);
	}

	/**
	 * O lobo (sp_wolffang): uivo, corrida, salto ou mordida, desenhado nos pés dados.
	 */
	static void lobo(Estado e, Vec3 pes, Vec3 dir, double inclina, float escala, String clipe, double tick, double tempo) {
		if (e.lobo == null) e.lobo = new CacaLobo();
		e.lobo.amostra(clipe, tick, tempo);
		try (ScopedRenderState ignorado = new ScopedRenderState()) {
			// The wolf is given camera-relative feet, like the entities in desenhar.
			e.lobo.desenhar(pose, pes.m_82546_(cam), dir, inclina, escala);
		}
	}

	/* ==================== infraestrutura das entidades ==================== */

	/** Posição atual = posição anterior e movimento zerado: sem interpolação. */
	private static void poe(Entity k, Vec3 p) {
		k.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
		// Both previous-position sets equal p, so interpolation at any partial tick lands exactly
		// on p.
		k.f_19854_ = p.f_82479_; k.f_19855_ = p.f_82480_; k.f_19856_ = p.f_82481_;
		k.f_19790_ = p.f_82479_; k.f_19791_ = p.f_82480_; k.f_19792_ = p.f_82481_;
		k.m_20256_(Vec3.f_82478_);
	}

	/** Orienta a entidade pelo vetor; vetor nulo (ou quase) não mexe. */
	private static void mirar(AbstractKiProjectile k, Vec3 d) {
		if (d == null || d.m_82556_() < 1e-6) return;
		// The constant converts radians to degrees. Example: d (0,0,1) gives atan2 90 and yaw 0.
		// Straight up (0,1,0) gives pitch -90.
		float yaw = (float) (Mth.m_14136_(d.f_82481_, d.f_82479_) * 57.2957763671875) - 90f;
		float pitch = (float) -(Mth.m_14136_(d.f_82480_, d.m_165924_()) * 57.2957763671875);
		// The previous rotation is set equal to the current one, so rotation is not interpolated
		// either.
		k.m_146922_(yaw);  k.f_19859_ = yaw;
		k.m_146926_(pitch); k.f_19860_ = pitch;
		if (k instanceof KiLaserEntity) {
			definir(k, "FIXED_YAW", yaw);
			definir(k, "FIXED_PITCH", pitch);
		}
	}

	/** Desenha a entidade relativa à câmera, no tempo u da cena. */
	private static void desenhar(Minecraft mc, Entity k, float u) {
		// Example: u 12.7 gives tickCount 12 and partial 0.7. Negative u gives tickCount 0.
		int inteiro = Mth.m_14143_(u);
		k.f_19797_ = Math.max(0, inteiro);
		pose.m_85836_();
		try {
			pose.m_85837_(k.m_20185_() - cam.f_82479_, k.m_20186_() - cam.f_82480_, k.m_20189_() - cam.f_82481_);
			mc.m_91290_().m_114384_(k, 0, 0, 0, k.m_146908_(),
					Mth.m_14036_(u - inteiro, 0f, 1f), pose, buffers, LUZ_CHEIA);
			// Flushed after each entity and also before rethrowing, so vertices never carry over.
			// The finally block keeps push and pop balanced.
			buffers.m_109911_();
		} catch (RuntimeException falha) {
			buffers.m_109911_();
			throw falha;
		} finally {
			pose.m_85849_();
		}
	}

	/* Acessores de dados do laser obtidos por reflexão, um por campo, guardados em cache. */
	private static final Map<String, EntityDataAccessor<Float>> ACESSORES = new HashMap<>();

	private static void definir(Entity k, String campo, float valor) {
		EntityDataAccessor<Float> acessor;
		// containsKey rather than get, so a cached null for a missing field is not looked up
		// again.
		if (ACESSORES.containsKey(campo)) {
			acessor = ACESSORES.get(campo);
		} else {
			try {
				Field f = KiLaserEntity.class.getDeclaredField(campo);
				f.setAccessible(true);
				// Static field, hence the null receiver.
				acessor = (EntityDataAccessor<Float>) f.get(null);
			} catch (ReflectiveOperationException | RuntimeException falha) {
				LogUtils.getLogger().debug("[DMZ almas] laser: {}", falha.toString());
				acessor = null;   /* campo ausente: o valor não é definido */
			}
			ACESSORES.put(campo, acessor);
		}
		if (acessor != null) k.m_20088_().m_135381_(acessor, valor);
	}

}
