package com.dragonminez.champions.mundo.legado;

import com.dragonminez.champions.mundo.rede.LegadoCenaS2C;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.common.network.NetworkHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A cena do renascer, no servidor: o cliente toca a cena e o servidor só segura o jogador no
 * lugar por {@link #DURACAO} ticks, sem dano. Cancelada se ele morrer, deslogar, trocar de
 * dimensão ou o servidor parar.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class LegadoCenaServico {

	/** Ticks de cena. */
	public static final int DURACAO = 132;

	/** Cor de cada estágio, enviada no pacote. */
	public static final int[] COR = {-1325720, -877732, -1871960, -5731329, -9452545, -7409456};

	/**
	 * Each session gets a new id, sent in both the start and end packets.
	 */
	private static final AtomicLong IDS = new AtomicLong();
	/**
	 * At most one session per player UUID, enforced by ocupado in iniciar.
	 */
	private static final Map<UUID, Sessao> SESSOES = new HashMap<>();

	private LegadoCenaServico() {}

	private static final class Sessao {
		final long id;
		final ServerPlayer p;
		final Vec3 pes;
		final float yaw;
		final int estagio;
		int t;

		Sessao(long id, ServerPlayer p, Vec3 pes, float yaw, int estagio) {
			this.id = id;
			this.p = p;
			this.pes = pes;
			this.yaw = yaw;
			this.estagio = estagio;
		}
	}

	public static int cor(int estagio) {
		// The stage is clamped to the table. 9 gives COR[5] and -2 gives COR[0].
		return COR[Math.max(0, Math.min(COR.length - 1, estagio))];
	}

	public static boolean ocupado(ServerPlayer p) {
		return p != null && SESSOES.containsKey(p.m_20148_());
	}

	/**
	 * Dispara a cena do renascer para o jogador. Retorna se começou (recusa se já houver uma
	 * rodando para ele ou se a cinemática não puder começar).
	 */
	public static boolean iniciar(ServerPlayer p, int estagio) {
		if (p == null || ocupado(p)) return false;
		if (!PrestigeCinematicService.canStart(p)) return false;
		Vec3 base = p.m_20182_();
		Sessao s = new Sessao(IDS.incrementAndGet(), p, base, p.m_146908_(), estagio);
		SESSOES.put(p.m_20148_(), s);
		// Parado durante a cena.
		p.m_20256_(Vec3.f_82478_);
		// The first argument is 0 for the start packet and 1 for the end packet sent by fim.
		NetworkHandler.sendToTrackingEntityAndSelf(new LegadoCenaS2C(0, s.id, p.m_19879_(),
				base.f_82479_, base.f_82480_, base.f_82481_, s.yaw, estagio, cor(estagio)), p);
		return true;
	}

	/** Prévia: a mesma cena, com estágio mínimo 1. */
	public static boolean previa(ServerPlayer p, int estagio) {
		return iniciar(p, Math.max(1, estagio));
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent e) {
		if (e.phase != TickEvent.Phase.END || SESSOES.isEmpty()) return;
		// Iterates a copy because fim removes from SESSOES.
		for (Sessao s : SESSOES.values().toArray(new Sessao[0])) {
			s.t++;
			if (s.p.m_213877_() || s.p.m_9232_() || !s.p.m_6084_()) {
				fim(s); // saiu do mundo por outro caminho
				continue;
			}
			// Segura o personagem no lugar.
			if (s.p.m_20182_().m_82557_(s.pes) > 0.04)
				s.p.f_8906_.m_9774_(s.pes.f_82479_, s.pes.f_82480_, s.pes.f_82481_, s.p.m_146908_(), s.p.m_146909_());
			s.p.m_20256_(Vec3.f_82478_);
			// 132 ticks is 6.6 s at 20 ticks per second.
			if (s.t >= DURACAO) fim(s);
		}
	}

	private static void fim(Sessao s) {
		// The remove result guards against ending twice, for example death followed by logout.
		if (SESSOES.remove(s.p.m_20148_()) == null) return;
		if (!s.p.m_9232_())
			NetworkHandler.sendToTrackingEntityAndSelf(new LegadoCenaS2C(1, s.id, s.p.m_19879_(),
					s.pes.f_82479_, s.pes.f_82480_, s.pes.f_82481_, s.yaw, s.estagio, cor(s.estagio)), s.p);
	}

	private static void interromper(Player p) {
		Sessao s = SESSOES.get(p.m_20148_());
		if (s != null) fim(s);
	}

	@SubscribeEvent
	public static void semDano(LivingAttackEvent e) {
		// Em cena, o jogador não leva dano.
		if (e.getEntity() instanceof ServerPlayer sp && ocupado(sp)) e.setCanceled(true);
	}

	@SubscribeEvent
	public static void morte(LivingDeathEvent e) {
		if (e.getEntity() instanceof Player p) interromper(p);
	}

	@SubscribeEvent
	public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
		interromper(e.getEntity());
	}

	@SubscribeEvent
	public static void dimensao(PlayerEvent.PlayerChangedDimensionEvent e) {
		interromper(e.getEntity());
	}

	@SubscribeEvent
	public static void parou(ServerStoppedEvent e) {
		// Nenhuma cena atravessa o stop do servidor.
		SESSOES.clear();
	}
}
