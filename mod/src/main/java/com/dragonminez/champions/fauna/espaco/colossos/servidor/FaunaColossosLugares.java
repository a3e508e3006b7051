/*
 * Places three colossus species in orbit around fixed cosmos bodies and hands them to the space
 * fauna system as a list of places. A common-setup hook registers one instance, the section's
 * config defaults and a reload hook. lista then serves a cached list that calcular rebuilds at
 * most once per wall-clock second, calling adicionar for each species. Each species picks its
 * anchor planet and starting phase from a hash of the grid seed, the cycle number and the species
 * index, so the choice holds for a whole week (or several weeks for the Carcaça). The Semeadora
 * also carries the burst start read from FaunaSemeadoraAgenda.
 */
package com.dragonminez.champions.fauna.espaco.colossos.servidor;

import com.dragonminez.champions.cosmos.ChampionsCosmosRegistry;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.fauna.espaco.EspecieDef;
import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.FaunaEspaco;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.LugarFauna;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.pop.FonteGradeELugares;
import com.dragonminez.champions.fauna.espaco.pop.Grade;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FaunaColossosLugares implements LugarFauna {
	private static final String SECAO = "colossos";
	// Os planetas internos recebem a Arquipélago e a Carcaça; os gigantes, a Semeadora.
	private static final List<String> INTERNOS = List.of(
			"earth", "mercury", "venus", "mars");
	private static final List<String> GIGANTES = List.of(
			"jupiter", "saturn", "uranus", "neptune");
	/**
	 * Seconds in a week, 604800; adicionar divides by this so one full week equals one full turn
	 * of the orbit.
	 */
	private static final long SEGUNDOS_SEMANA = 7L * 24 * 60 * 60;
	/**
	 * Week numbering is anchored on Monday 5 January 1970 (epoch day 4), so weeks run Monday to
	 * Sunday and days before that Monday get negative week numbers.
	 */
	private static final long EPOCA_SEGUNDA = LocalDate.of(1970, 1, 5).toEpochDay();
	private static final int ALCANCE_PADRAO = 32768;
	private static final int FOLGA_PADRAO = 1200;
	private static final int PERIODO_CARCACA_PADRAO = 4;

	// A lista é recalculada apenas quando o segundo muda.
	private long instante = Long.MIN_VALUE;
	private List<Lugar> lugares = List.of();

	@SubscribeEvent
	public static void registrarColossos(FMLCommonSetupEvent evento) {
		// The work is queued on the setup event rather than run directly, and the reload hook
		// clears this same instance's cache so new config values apply on the next lista call.
		evento.enqueueWork(() -> {
			var colossos = new FaunaColossosLugares();
			FaunaEspaco.lugar(colossos);
			FaunaEspacoConfig.padraoDaSecao(SECAO, FaunaColossosLugares::padrao);
			FaunaEspacoConfig.aoRecarregar(colossos::limpar);
		});
	}

	/**
	 * Supplies the section defaults, and lets FaunaSemeadoraAgenda add its own keys to the same
	 * object, since both classes share the "colossos" section.
	 */
	private static JsonObject padrao() {
		var j = new JsonObject();
		j.addProperty("alcance_lista", ALCANCE_PADRAO);
		j.addProperty("folga_orbita", FOLGA_PADRAO);
		j.addProperty("semanas_carcaca", PERIODO_CARCACA_PADRAO);
		FaunaSemeadoraAgenda.padroes(j);
		return j;
	}

	/**
	 * Setting instante to Long.MIN_VALUE forces lista to recompute on its next call, because no
	 * real second can equal it.
	 */
	private void limpar() {
		instante = Long.MIN_VALUE;
		lugares = List.of();
	}

	@Override
	public String nome() {
		return SECAO;
	}

	@Override
	public List<Lugar> lista(ServerLevel nivel, double x, double y, double z, double raio, long agoraMs) {
		if (!FaunaEspacoChave.ligada()) return List.of();
		// floorDiv keeps times before 1970 on the correct second; the burst start is read from the
		// level's server so the Semeadora entry reflects the saved window.
		long segundo = Math.floorDiv(agoraMs, 1000);
		if (instante != segundo) {
			lugares = calcular(agoraMs, FaunaSemeadoraAgenda.estouroAtivo(nivel.m_7654_(), agoraMs));
			instante = segundo;
		}
		return lugares;
	}

	/**
	 * Returns an immutable list of at most three places, in the order Arquipélago, Semeadora,
	 * Carcaça; any species can be skipped by adicionar.
	 */
	static List<Lugar> calcular(long agoraMs, long estouro) {
		var fuso = FonteGradeELugares.fuso();
		long semana = semana(agoraMs, fuso);
		long segundos = segundosNaSemana(agoraMs, fuso);
		long semente = FonteGradeELugares.semente();
		// The Carcaça period is forced to at least 1 week so the floorDiv below never divides by
		// zero; the list range is clamped to 1..32768 and the orbit gap to 0 or more.
		long semanasCarcaca = Math.max(1L, FaunaEspacoConfig.inteiro(
				SECAO, "semanas_carcaca", PERIODO_CARCACA_PADRAO));
		double alcance = Math.max(1.0, Math.min(32768.0, FaunaEspacoConfig.numero(
				SECAO, "alcance_lista", ALCANCE_PADRAO)));
		double folga = Math.max(0.0, FaunaEspacoConfig.numero(
				SECAO, "folga_orbita", FOLGA_PADRAO));

		var resultado = new ArrayList<Lugar>(3);
		adicionar(resultado, Especies.ARQUIPELAGO, INTERNOS, semente, semana, segundos, folga, alcance, 0L);
		// a Semeadora orbita os gigantes na metade da velocidade das demais
		adicionar(resultado, Especies.SEMEADORA, GIGANTES, semente, semana,
				segundos / 2L, folga, alcance, estouro);
		// The Carcaça cycle groups weeks: with a period of 4, weeks 8 to 11 give cycle 2 and week
		// 12 gives 3; passing 0 seconds keeps it still for the whole cycle.
		adicionar(resultado, Especies.CARCACA, INTERNOS, semente, Math.floorDiv(semana, semanasCarcaca),
				0L, folga, alcance, 0L);
		return List.copyOf(resultado);
	}

	/**
	 * Skips the species when it is disabled, when the chosen planet is not a fixed body in the
	 * cosmos registry, or when no definition comes back for it.
	 */
	private static void adicionar(List<Lugar> lista, EspecieDef especie, List<String> catalogo,
			long semente, long ciclo, long segundos, double folga, double alcance, long estouro) {
		if (!FaunaEspacoChave.habilitada(especie)) return;
		// XOR of seed, cycle and species index fed through the mixer, so different species pick
		// independently within the same week.
		long rota = Grade.mistura(semente ^ ciclo ^ especie.indice());
		String id = "dragonminez:" + catalogo.get(Math.floorMod(rota, catalogo.size()));
		if (!ChampionsCosmosRegistry.isFixed(id)) return;
		CosmosBodyDefinition ancora = ChampionsCosmosRegistry.get(id);
		if (ancora == null) return;
		// The top 53 bits of rota scaled by 2^-53 give a starting phase in [0, 1).
		double fase = (rota >>> 11) * 0x1.0p-53;
		// Example: phase 0.25 on Tuesday 00:00 (86400 s) gives 2π·(0.25 + 86400/604800) ≈
		// 2π·0.393; the Semeadora passes half the seconds, so it turns half as fast.
		double angulo = Math.PI * 2 * (fase + (double) segundos / SEGUNDOS_SEMANA);
		// The orbit clears the larger of the body's two radii plus half the species size plus the
		// gap: radius 500, size 200 and gap 1200 give 1800.
		double raio = Math.max(ancora.visualRadius(), ancora.entryRadius())
				+ especie.tamanho() / 2.0 + folga;
		double x = ancora.x() + Math.cos(angulo) * raio;
		double z = ancora.z() + Math.sin(angulo) * raio;
		// The angle can exceed one turn, so the remainder keeps yaw below 360 degrees.
		float yaw = (float) (Math.toDegrees(angulo) % 360.0);
		// The place id ends in the cycle number, so it changes whenever the anchor and phase are
		// re-rolled.
		lista.add(new Lugar(especie.id() + ":" + ciclo, especie.id(), x, ancora.y(), z,
				yaw, 1.0F, 0, alcance, estouro == 0L ? 0 : 1, estouro));
	}

	/**
	 * With more than one week left in the Carcaça period the answer is simply one day ahead; in
	 * the last week it is the next Monday at midnight, when the cycle number changes. Example with
	 * period 4: week 9 leaves 3 weeks, giving now plus 24 h; week 11 leaves 1, giving next Monday.
	 */
	public static long fimDaCarcaca(long agoraMs) {
		var fuso = FonteGradeELugares.fuso();
		long periodo = Math.max(1L, FaunaEspacoConfig.inteiro(
				SECAO, "semanas_carcaca", PERIODO_CARCACA_PADRAO));
		long restantes = periodo - Math.floorMod(semana(agoraMs, fuso), periodo);
		if (restantes > 1L) return agoraMs + 86400000L;
		return java.time.Instant.ofEpochMilli(agoraMs).atZone(fuso).toLocalDate()
				.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
				.atStartOfDay(fuso).toInstant().toEpochMilli();
	}

	/**
	 * Week index in the given zone: Monday 12 January 1970 (epoch day 11) gives floorDiv(7, 7) =
	 * 1, and Sunday 4 January (day 3) gives -1.
	 */
	static long semana(long agoraMs, ZoneId fuso) {
		long dia = java.time.Instant.ofEpochMilli(agoraMs).atZone(fuso).toLocalDate().toEpochDay();
		return Math.floorDiv(dia - EPOCA_SEGUNDA, 7);
	}

	/**
	 * Seconds since local Monday midnight, from 0 to 604799: Tuesday 01:00 gives 86400 + 3600 =
	 * 90000.
	 */
	private static long segundosNaSemana(long agoraMs, ZoneId fuso) {
		var local = java.time.Instant.ofEpochMilli(agoraMs).atZone(fuso);
		return (local.getDayOfWeek().getValue() - 1L) * 86400L + local.toLocalTime().toSecondOfDay();
	}
}
