package com.dragonminez.champions.linhagem.client.momentos.objetos;

import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Os objetos visuais dos poderes existindo no mundo (a aura rodando, o portal aberto),
 * aos cuidados do momento que os criou.
 *
 * Cada objeto e um modelo GeckoLib com suas animacoes; o tocador do proprio GeckoLib
 * faz o resto.
 *
 *  - Cada tipo desce o mundo em um so passo: solidos depois das entidades, o resto depois das particulas.
 *  - Cada objeto acende pela luz do bloco em que esta ou nao.
 *  - Objetos nao solidos perto demais da camera se apagam.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LinhagemObjetos implements GeoAnimatable {

	/**
	 * O que a peca manda desenhar. Cada tipo desce o mundo em uma passada so.
	 */
	public enum Tipo {
		SOLIDO, // na passada dos solidos, luz cheia
		SOLIDO_LIT, // na passada dos solidos, acende pela luz do lugar
		LUZ, // na passada da luz, luz cheia
		LIT; // na passada da luz, com a luz do lugar

		boolean solido() {
			return this == SOLIDO || this == SOLIDO_LIT;
		}

		// usa a luz do bloco em vez da luz cheia
		boolean luzDoLugar() {
			return this == SOLIDO_LIT || this == LIT;
		}

		/**
		 * Reads the set's "tipo" from the objetos JSON. An unknown value falls to LUZ, and so does
		 * a missing set or field, through the caught exception.
		 */
		static Tipo de(String set) {
			try {
				return switch (LinhagemMalhas.objetos().getAsJsonObject("sets").getAsJsonObject(set)
						.get("tipo").getAsString()) {
					case "solido" -> SOLIDO;
					case "solido_lit" -> SOLIDO_LIT;
					case "lit" -> LIT;
					default -> LUZ;
				};
			} catch (RuntimeException e) {
				return LUZ;
			}
		}
	}

	/**
	 * Uma ocorrencia de um objeto no mundo: qual set, onde esta e a janela do tempo em que roda.
	 */
	public static final class Obj {
		public final String set;
		public final Tipo tipo;
		public String anim;
		public float t0;
		public float dur;
		/** Depois deste instante o objeto nao e mais desenhado. */
		public float ate = Float.MAX_VALUE;
		/** Em laco, a animacao repete ate o objeto ser removido. */
		public boolean laco;
		/** Se falso o objeto so gira em torno do eixo vertical. */
		public boolean pitch = true;
		/**
		 * Solto: sai da lista sozinho pouco depois do fim da animacao.
		 */
		public boolean solto;
		/**
		 * Onde esta e para onde aponta, lidos a cada quadro. Sem lugar o objeto nao e desenhado.
		 */
		public Supplier<Vec3> lugar;
		public Supplier<Vec3> dir;
		public float escala = 1F;
		public float alfa = 1F;
		public int tinta = 0xFFFFFF;
		/**
		 * O relogio que move este objeto: converte o tempo desde t0.
		 * Sem ele, o tempo corre direto.
		 */
		public DoubleUnaryOperator relogio;

		boolean vivo = true;

		private final LinhagemObjetos corpo;

		/**
		 * The tipo is fixed here for the life of the Obj. The body comes from the set's free pool
		 * and goes back to it only through devolver.
		 */
		Obj(String set, String anim, float t0) {
			this.set = set;
			this.tipo = Tipo.de(set);
			this.corpo = LinhagemObjetos.tomar(set);
			trocar(anim, t0, false);
		}

		/** Comeca (ou troca) a animacao em t0. */
		public Obj trocar(String anim, float t0, boolean laco) {
			this.anim = anim;
			this.t0 = t0;
			this.laco = laco;
			this.dur = LinhagemMalhas.duracao(set, anim);
			// Starting a new animation also clears any earlier cut-off time.
			this.ate = Float.MAX_VALUE;
			return this;
		}

		/** Laco infinito. */
		public Obj laco() {
			this.laco = true;
			return this;
		}

		// lugar e direcao vivos, lidos a cada quadro
		public Obj em(Supplier<Vec3> lugar, Supplier<Vec3> dir, boolean pitch) {
			this.lugar = lugar;
			this.dir = dir;
			this.pitch = pitch;
			return this;
		}

		public Obj esc(float escala) {
			this.escala = escala;
			return this;
		}

		/** Deixa o objeto sair sozinho da lista quando a animacao acaba. */
		public Obj soltar() {
			this.solto = true;
			return this;
		}

		public void remover() {
			vivo = false;
		}

		/** O tempo do objeto neste instante; NaN = nao desenhar. */
		float tique(float now) {
			float u = now - t0;
			// The clock bends only the time after t0. Before t0 the raw negative value is kept, so
			// the object stays hidden.
			if (relogio != null && u >= 0F) u = (float) relogio.applyAsDouble(u);
			if (!vivo || u < 0F || now > ate) return Float.NaN;
			// A one-shot animation holds its last frame for 0.25 s and then stops drawing. With
			// dur 2, u 2.1 gives 2 and u 2.3 gives NaN.
			if (!laco && u > dur + 0.25F) return Float.NaN;
			// In a loop the time wraps, so dur 2 and u 5 give 1. A loop with dur 0 stays on frame
			// 0.
			return laco && dur > 0F ? u % dur : Math.min(u, dur);
		}

		boolean acabou(float now) {
			// This uses raw time, not the clock. A released object stays in the list, undrawn,
			// from dur + 0.25 until dur + 1.
			return !vivo || (solto && !laco && now - t0 > dur + 1F);
		}
	}

	/**
	 * Um desenho livre, chamado em cada passada.
	 * Devolva {@code true} para ficar na lista e {@code false} para sair.
	 */
	@FunctionalInterface
	public interface Desenho {
		boolean desenhar(PoseStack pose, Vec3 camera, MultiBufferSource buffers, float now, float partial, boolean solidos);
	}

	private static final List<Obj> OBJS = new ArrayList<>();
	private static final List<Desenho> DESENHOS = new ArrayList<>();
	private static final Map<String, ArrayDeque<LinhagemObjetos>> LIVRES = new HashMap<>();
	private static final Map<String, Renderizador> RENDERERS = new HashMap<>();
	private static final Map<String, RawAnimation> ANIMS = new HashMap<>();
	private static final BufferBuilder BUFFER = new BufferBuilder(65536);
	private static boolean logou;

	private final String set;
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private String animacao = "";
	private double tique;

	private LinhagemObjetos(String set) {
		this.set = set;
	}

	/** Cria o objeto e o desenha ate ele acabar. */
	public static Obj criar(String set, String anim, float t0) {
		Obj o = new Obj(set, anim, t0);
		OBJS.add(o);
		return o;
	}

	/**
	 * Cria o objeto sem guarda-lo na lista; quem chama o desenha.
	 */
	public static Obj solta(String set, String anim, float t0) {
		// The body taken here never goes back to the pool, because this object is never in OBJS
		// and limpar never sees it.
		return new Obj(set, anim, t0);
	}

	/** Um desenho solto, dono da propria vida, chamado na passada dos solidos e na da luz. */
	public static void desenho(Desenho d) {
		if (d != null) DESENHOS.add(d);
	}

	private static LinhagemObjetos tomar(String set) {
		ArrayDeque<LinhagemObjetos> l = LIVRES.get(set);
		return l != null && !l.isEmpty() ? l.pop() : new LinhagemObjetos(set);
	}

	private static void devolver(Obj o) {
		// o corpo volta para a lista de livres do set
		LIVRES.computeIfAbsent(o.set, k -> new ArrayDeque<>()).push(o.corpo);
	}

	public static void limpar() {
		// Bodies go back to their pools before the list is cleared. Drawings are simply dropped.
		OBJS.forEach(LinhagemObjetos::devolver);
		OBJS.clear();
		DESENHOS.clear();
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		limpar();
	}

	/**
	 * Desenha os solidos no estagio {@code AFTER_ENTITIES} e o resto em {@code AFTER_PARTICLES}.
	 */
	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		boolean solidos = event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES;
		if (!solidos && event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
		// With no level, or nothing to draw, both passes return before the render state is
		// touched.
		if (Minecraft.m_91087_().f_91073_ == null || (OBJS.isEmpty() && DESENHOS.isEmpty())) return;

		float now = FightClock.now();
		float partial = event.getPartialTick();
		Vec3 cam = event.getCamera().m_90583_();
		PoseStack pose = event.getPoseStack();

		try (ScopedRenderState ignored = new ScopedRenderState()) {
			MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(BUFFER);

			// Finished objects are pruned only in the solid pass. That makes it once per frame,
			// before either pass builds its queue.
			if (solidos) OBJS.removeIf(o -> {
				boolean fim = o.acabou(now);
				if (fim) devolver(o);
				return fim;
			});

			List<Obj> fila = new ArrayList<>();
			for (Obj o : OBJS) if (o.tipo.solido() == solidos && !Float.isNaN(o.tique(now))) fila.add(o);
			// os de luz do lugar primeiro, depois do mais longe ao mais perto
			if (!solidos) fila.sort((a, b) -> a.tipo.luzDoLugar() != b.tipo.luzDoLugar()
					? (a.tipo.luzDoLugar() ? -1 : 1)
					: Double.compare(dist(b, cam), dist(a, cam)));

			for (Obj o : fila) desenharNoMundo(o, pose, cam, buffers, now);
			// A drawing that throws is logged and leaves the list, so it is not retried every
			// frame.
			DESENHOS.removeIf(d -> {
				try {
					return !d.desenhar(pose, cam, buffers, now, partial, solidos);
				} catch (RuntimeException e) {
					falhou(e);
					return true;
				}
			});

			// The batch is flushed while the scoped render state is still open.
			buffers.m_109911_();
		}
	}

	private static double dist(Obj o, Vec3 cam) {
		Vec3 p = o.lugar == null ? null : o.lugar.get();
		// An object with no place counts as distance 0, so it sorts last, as the nearest.
		return p == null ? 0D : p.m_82554_(cam);
	}

	/** Objetos nao solidos somem perto da camera e aparecem aos poucos com a distancia. */
	private static final double FADE_OFF = 1.8D;

	private static void desenharNoMundo(Obj o, PoseStack pose, Vec3 cam, MultiBufferSource buffers, float now) {
		Vec3 at = o.lugar == null ? null : o.lugar.get();
		if (at == null || o.escala <= 0.0001F) return;

		double distanciaObj = at.m_82554_(cam);
		float alfa = o.alfa;
		if (!o.tipo.solido()) {
			// Within 1.8 blocks of the camera the object is skipped. Over the next 1.4 blocks
			// alpha rises on a smoothstep: at 2.5 blocks k is 0.5 and alpha is halved, and it is
			// full from 3.2.
			if (distanciaObj < FADE_OFF) return;
			float k = (float) Math.min(1D, (distanciaObj - FADE_OFF) / 1.4);
			alfa *= k * k * (3F - 2F * k);
		}

		Vec3 dir = o.dir == null ? null : o.dir.get();
		// A missing or near-zero direction points the model along +Z.
		if (dir == null || dir.m_82556_() < 1.0E-6) dir = new Vec3(0, 0, 1);
		double horizontal = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
		// Yaw comes from the horizontal part only. +Z gives 0 and +X gives -90.
		float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
		// Pitch is the angle of the vertical part against the horizontal length. It is 0 when
		// pitch is off.
		float pitch = o.pitch ? (float) Math.toDegrees(Math.atan2(dir.f_82480_, horizontal)) : 0F;

		// 0xF000F0 is full block light and full sky light in packed form.
		int luz = o.tipo.luzDoLugar()
				? LevelRenderer.m_109541_(Minecraft.m_91087_().f_91073_, BlockPos.m_274446_(at))
				: 0xF000F0;

		// Push and pop leave the caller's pose unchanged after each object.
		pose.m_85836_();
		pose.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
		// vira o modelo para a direcao do objeto
		pose.m_252781_(Axis.f_252436_.m_252977_(180F - yaw));
		pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
		pose.m_85841_(o.escala, o.escala, o.escala);
		desenharAqui(o, pose, buffers, luz, alfa, now);
		pose.m_85849_();
	}

	/**
	 * Desenha este objeto na pose que ja veio pronta.
	 */
	public static void desenharAqui(Obj o, PoseStack pose, MultiBufferSource buffers, int luz, float alfa, float now) {
		float tique = o.tique(now);
		// Alpha at or below 0.004, under one step out of 255, is not drawn.
		if (Float.isNaN(tique) || alfa <= 0.004F) return;
		try {
			LinhagemObjetos fx = o.corpo;
			// Each body keeps only the latest name and tick. Its controller reads both during this
			// render.
			fx.animacao = o.set + "." + o.anim;
			fx.tique = tique;
			// One renderer is shared by every object of a set, so alfa, tinta and tipo must be set
			// right before each render call.
			Renderizador r = RENDERERS.computeIfAbsent(o.set, Renderizador::new);
			r.alfa = alfa;
			r.tinta = o.tinta;
			r.tipo = o.tipo;
			r.render(pose, fx, buffers, null, null, luz);
		} catch (RuntimeException e) {
			falhou(e);
		}
	}

	static void falhou(Throwable e) {
		// loga uma unica vez, para nao repetir o erro a cada quadro
		if (logou) return;
		logou = true;
		LogUtils.getLogger().warn("[Linhagem] desenho dos objetos falhou: {}", e.toString());
	}

	/** Como os objetos desenham: solidos em cutout sem culling, o resto pelos tipos do fx. */
	static RenderType tipoDeDesenho(Tipo t, ResourceLocation tex) {
		return t.solido() ? RenderType.m_110458_(tex)
				: (t == Tipo.LIT ? FightEffects.matter(tex) : FightEffects.light(tex));
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Um controlador so; o tique vem do objeto em vez do relogio do GeckoLib
		controllers.add(new AnimationController<LinhagemObjetos>(this, "linhagem_obj", 0,
				state -> state.setAndContinue(
						ANIMS.computeIfAbsent(animacao, n -> RawAnimation.begin().thenPlayAndHold(n))
				)) {
			@Override
			protected double adjustTick(double ignorado) {
				// This is read before super.adjustTick, which can clear the reset flag.
				boolean zerando = this.shouldResetTick;
				double normal = super.adjustTick(ignorado);
				// fora do reinicio, usa o tique do objeto
				return !zerando && this.currentAnimation != null ? tique : normal;
			}
		});
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public double getTick(Object object) {
		// Reports the same time the controller uses.
		return tique;
	}

	private static final class Modelo extends GeoModel<LinhagemObjetos> {
		private final ResourceLocation geo;
		private final ResourceLocation anim;
		private final ResourceLocation tex;

		Modelo(String set) {
			this.geo = ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/fx/" + set + ".geo.json");
			this.anim = ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/fx/" + set + ".animation.json");
			this.tex = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/fx/" + set + ".png");
		}

		@Override
		public ResourceLocation getModelResource(LinhagemObjetos a) {
			return geo;
		}

		@Override
		public ResourceLocation getTextureResource(LinhagemObjetos a) {
			return tex;
		}

		@Override
		public ResourceLocation getAnimationResource(LinhagemObjetos a) {
			return anim;
		}
	}

	/** O mesmo renderizador para todos os objetos deste set. */
	private static final class Renderizador extends GeoObjectRenderer<LinhagemObjetos> {
		float alfa = 1F;
		int tinta = 0xFFFFFF;
		Tipo tipo = Tipo.LUZ;
		// um so por renderizador, reaproveitado a cada desenho
		private final FightEffects.Debris detritos = new FightEffects.Debris();

		Renderizador(String set) {
			super(new Modelo(set));
		}

		@Override
		public Color getRenderColor(LinhagemObjetos a, float partialTick, int packedLight) {
			// Splits the 0xRRGGBB tint into 0..1 channels. Alpha comes from the object, not from
			// the tint.
			return Color.ofRGBA(
					((tinta >> 16) & 0xFF) / 255F,
					((tinta >> 8) & 0xFF) / 255F,
					(tinta & 0xFF) / 255F,
					alfa
			);
		}

		@Override
		public void preRender(PoseStack pose, LinhagemObjetos a, BakedGeoModel model,
				MultiBufferSource buffers, VertexConsumer buffer, boolean reRender,
				float partialTick, int packedLight, int packedOverlay,
				float r, float g, float b, float alfa) {
			// guarda a matriz atual para o objeto ser desenhado nela
			objectRenderTranslations = new Matrix4f(pose.m_85850_().m_252922_());
			detritos.apply(model);
		}

		@Override
		public RenderType getRenderType(LinhagemObjetos a, ResourceLocation texturaDoOsso,
				MultiBufferSource buffers, float partialTick) {
			return LinhagemObjetos.tipoDeDesenho(tipo, texturaDoOsso);
		}
	}
}
