/*
 * Mutable server-side state of one boss event: its identity, current phase and that phase's time
 * window, spawn point and zone, health and posture, outcome flags, fighting fronts and anchors.
 * The fields are public and are written directly by other code; for example, the test bar command
 * overwrites vida.
 */
package com.dragonminez.champions.bosses.servidor;

import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.ContaGolpes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class EventoBoss {

	public String id = "";
	public BossCategoria categoria = BossCategoria.MUNDIAL;
	public String bossId = "";
	public String defId = "";
	public BossFase fase = BossFase.INATIVO;
	public long faseInicioMs;
	public long faseFimMs;

	// o ponto fixo onde este boss nasce e a zona em volta dele
	public String pontoId = "";
	public String pontoNomeKey = "";
	public String planeta = "";
	public ServerLevel nivel;
	public Vec3 centro = Vec3.f_82478_;
	public float pontoYaw = Float.NaN;
	public float raioZona = 96f;

	public double vida = 1.0;
	/**
	 * vida and vidaMax start at 1.0, so a fresh event has a full, nonzero bar. The test command
	 * skips any event whose vidaMax is not positive.
	 */
	public double vidaMax = 1.0;
	public double postura = 1.0;
	public double posturaMax = 1.0;
	public boolean aberto;
	public boolean enfurecido;
	public boolean vitoria;
	public boolean pago;

	public int faseBarra;
	public final ContaGolpes conta = new ContaGolpes();

	// frentes de luta do evento, por número
	public final Map<Integer, Frente> frentes = new LinkedHashMap<>();

	public static final class Frente {
		public int numero;
		public int instancia;
		public LivingEntity corpo;
		public final List<UUID> jogadores = new ArrayList<>();
		public Object estadoEncontro;
		/**
		 * Volatile, so a write made on one thread is visible to readers on another.
		 */
		public volatile boolean noAviso;
	}

	public static final class Ancora {
		public Vec3 pos = Vec3.f_82478_;
		public double carga;
		public boolean cheia;
	}

	/**
	 * Order is kept as added, since it is an ArrayList.
	 */
	public final List<Ancora> ancoras = new ArrayList<>();

	public String dim = "";

	public long zeroMs;
	public long lutaInicioMs;

	public String motivoFim = "";

	// barra parada (virada ou trecho invulnerável); volatile porque é lida fora do passo do evento.
	public volatile boolean barraParada;

	public long vitoriaMs;
}
