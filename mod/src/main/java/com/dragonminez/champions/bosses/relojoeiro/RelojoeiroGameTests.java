/*
 * Game tests that spawn a Relojoeiro body in an empty template and check it after a delay. One
 * test checks that the body stays put, has AI and physics off, and sets its ampoule parts around
 * the collar. The other checks that phase 2 switches the ampoules off. Each test turns the global
 * BossesChave switch on before setup. It turns the switch off in the delayed check's finally
 * block, or right away if setup throws a RuntimeException.
 */
package com.dragonminez.champions.bosses.relojoeiro;

import com.dragonminez.champions.bosses.BossesChave;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Corpo sem IA nem física, ampolas em volta do colar e ampolas desligadas na fase 2. */
@GameTestHolder("dragonminez_bosses_relojoeiro")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RelojoeiroGameTests {

	private static final String MOLDE = "dragonminez_death";
	private static final String VAZIO = "empty";

	private RelojoeiroGameTests() {}

	@SubscribeEvent
	public static void register(RegisterGameTestsEvent event) {
		event.register(RelojoeiroGameTests.class);
	}

	/**
	 * Spawns the body at the root and then calls colocarRaiz, which moves the feet to peY(root)
	 * and lays out the parts. The assertions fail the test if the type gives null or the level
	 * refuses the entity.
	 */
	private static RelojoeiroCorpoEntity corpo(GameTestHelper h, Vec3 raiz) {
		RelojoeiroCorpoEntity corpo = RelojoeiroEntidades.CORPO.m_20615_(h.m_177100_());
		h.m_246336_(corpo != null, "o tipo relojoeiro não cria corpo");
		corpo.m_7678_(raiz.f_82479_, raiz.f_82480_, raiz.f_82481_, 0.0f, 0.0f);
		h.m_246336_(h.m_177100_().m_7967_(corpo), "o mundo recusou o corpo");
		corpo.colocarRaiz(raiz.f_82479_, raiz.f_82480_, raiz.f_82481_);
		return corpo;
	}

	@GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "relojoeiro_corpo", timeoutTicks = 40)
	public static void oCorpoNaoAndaEAsAmpolasFicamEmVoltaDoColar(GameTestHelper h) {
		// The global switch is reset in the finally block of the delayed check, or at once if setup fails.
		BossesChave.definir(true);
		Vec3 raiz;
		RelojoeiroCorpoEntity corpo;
		Vec3 q;
		try {
			raiz = h.m_177227_(new Vec3(1.5, 2.0, 1.5));
			corpo = corpo(h, raiz);
			q = corpo.m_20182_();
			// Velocity of 1 on each axis; the body zeroes velocity and ignores moves, so after 10
			// ticks the position must still equal q.
			corpo.m_20334_(1.0, 1.0, 1.0);
		} catch (RuntimeException e) {
			BossesChave.definir(false);
			throw e;
		}
		h.m_177306_(10L, () -> {
			try {
				// Calls the server step by hand so that the pose and parts are current before the
				// assertions.
				corpo.passoServidor();
				h.m_246336_(corpo.m_20182_().m_82557_(q) < 1.0e-6,
					"o corpo andou");
				h.m_246336_(corpo.m_21525_() && corpo.f_19794_,
					"o corpo tem IA ou física");
				h.m_246336_(corpo.getParts() != null && corpo.getParts().length == 2,
					"peças: " + (corpo.getParts() == null ? 0 : corpo.getParts().length));

				Vec3 colar = corpo.colar();
				// Collar y is feet y plus 18, and feet y is root plus PESCOCO_Y minus 18, so the
				// collar sits PESCOCO_Y (about 74.55) above the root.
				h.m_246336_(Math.abs(colar.f_82480_ - (raiz.f_82480_ + RelojoeiroForma.PESCOCO_Y)) < 1.0e-3,
					"o colar fora do lugar: " + colar.f_82480_);
				AABB sup = corpo.parte(0).m_20191_();
				AABB inf = corpo.parte(1).m_20191_();
				// With noAr off the acerto is not built, so the upper box starts 10 above the
				// collar and the lower box ends 10 below it.
				h.m_246336_(sup.f_82289_ > colar.f_82480_ && inf.f_82292_ < colar.f_82480_,
					"as ampolas não estão em volta do colar");

				// The point (30, 40) from the collar lies within the upper box's 36 half-width and
				// its 10 to 95 height. At 60 sideways the point is 24 past that half-width, a
				// squared distance of 576.
				h.m_246336_(RelojoeiroAlcance.dist2(corpo, colar.f_82479_ + 30.0, colar.f_82480_ + 40.0, colar.f_82481_) < 1.0e-6,
					"dentro da ampola de cima é alcance zero");
				h.m_246336_(RelojoeiroAlcance.dist2(corpo, colar.f_82479_ + 60.0, colar.f_82480_ + 40.0, colar.f_82481_) > 100.0,
					"longe da ampola não alcança");
				corpo.m_146870_();
				h.m_177412_();
			} finally {
				BossesChave.definir(false);
			}
		});
	}

	@GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "relojoeiro_vidro", timeoutTicks = 30)
	public static void naMeiaNoiteAsAmpolasSaem(GameTestHelper h) {
		BossesChave.definir(true);
		RelojoeiroCorpoEntity corpo;
		try {
			corpo = corpo(h, h.m_177227_(new Vec3(1.5, 2.0, 1.5)));
			h.m_246336_(corpo.parte(0).m_6087_(),
				"a ampola inteira pega");
			// In phase 2, fase() < 2 is false, so moverPartes passes emVida false to both
			// ampoules; virado() stays true because the phase is at least 1.
			corpo.fase(2);
			corpo.passoServidor();
		} catch (RuntimeException e) {
			BossesChave.definir(false);
			throw e;
		}
		h.m_177306_(2L, () -> {
			try {
				h.m_246336_(!corpo.parte(0).ativa() && !corpo.parte(1).ativa(),
					"sem vidro não há peça");
				h.m_246336_(!corpo.parte(0).m_6087_(), "peça sem vidro não pega");
				Vec3 colar = corpo.colar();
				// The same point that gave zero distance earlier must now be more than 10 blocks
				// away.
				h.m_246336_(RelojoeiroAlcance.dist2(corpo, colar.f_82479_ + 30.0, colar.f_82480_ + 40.0, colar.f_82481_) > 100.0,
					"sem a ampola, longe do colar não há alcance");
				h.m_246336_(corpo.virado(), "segue virado");
				corpo.m_146870_();
				h.m_177412_();
			} finally {
				BossesChave.definir(false);
			}
		});
	}
}
