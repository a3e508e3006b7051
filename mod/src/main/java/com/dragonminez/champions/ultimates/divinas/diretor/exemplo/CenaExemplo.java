package com.dragonminez.champions.ultimates.divinas.diretor.exemplo;

import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;
import com.dragonminez.champions.ultimates.divinas.diretor.DiretorDivino;
import com.dragonminez.champions.ultimates.divinas.diretor.Roteiro;
import com.dragonminez.champions.ultimates.divinas.diretor.Tempo;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenaDivina;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Contrato base de uma cena de exemplo do Diretor Divino.
 *
 * <p>A cena concreta entrega o roteiro, o clipe, as quatro marcas de fase,
 * as cores, a curva de energia e as deixas de som; daqui sai a definição
 * da ultimate com a timeline montada a partir do roteiro.</p>
 */
public abstract class CenaExemplo implements CenaDivina {

	public static final String JVM = "dragonminez.champions.diretorExemplo";

	public static final String CLIPES = "animations/entity/races/diretor_exemplo.animation.json";
	protected final Roteiro roteiro;
	protected final Tempo tempo;

	private final ChampionsUltimateDefinition definicao;
	private final String clipe;

	protected CenaExemplo(Roteiro roteiro, String clipe, int[] marcas, int[] cores, double pulso, double[] cargaKeys, ChampionsUltimateTimeline.Cue... pontos) {
		// registra o arquivo de clipes usado pelas cenas deste pacote.
		DiretorDivino.arquivoDeClipes(CLIPES);
		this.roteiro = roteiro;
		this.tempo = roteiro.tempo();
		this.clipe = clipe;
		// this is handed to the roteiro before definicao is assigned, so overridden methods can
		// run while definicao is still null.
		var legado = roteiro.trilhasSimples(this);
		var pontosFinais = new ArrayList<>(legado.cortes());
		// marcas needs at least four ticks, read as charge, release, climax, recovery; a shorter
		// array throws ArrayIndexOutOfBoundsException.
		int[] marcasHead = marcas;
		// uma marca por fase: carga, disparo, clímax e recuperação.
		ChampionsUltimateTimeline.Kind[] tipos = {ChampionsUltimateTimeline.Kind.CHARGE,
				ChampionsUltimateTimeline.Kind.RELEASE, ChampionsUltimateTimeline.Kind.CLIMAX,
				ChampionsUltimateTimeline.Kind.RECOVERY};
		for (int i = 0; i < 4; i++) {
			pontosFinais.add(ChampionsWave3UltimateChoreography.cue(marcasHead[i], tipos[i]));
		}
		// Caller cues go after the roteiro cuts and the four phase cues.
		pontosFinais.addAll(List.of(pontos));
		// This is a copied map, so the two puts below replace any energy or light.intensity
		// channel the roteiro already produced.
		var canais = new HashMap<>(legado.escalares());
		canais.put("energy", ChampionsWave3UltimateChoreography.scalar(cargaKeys));
		// Tick/value pairs: 0.1 at tick 0, 0.4 at the charge mark, 1.0 at the climax mark and 0.2
		// at recovery. For the dragon scene those marks are ticks 16, 100 and 128.
		canais.put("light.intensity", ChampionsWave3UltimateChoreography.scalar(
				0, 0.1, marcasHead[0], 0.4, marcasHead[2], 1.0, marcasHead[3], 0.2));
		// cores needs at least four entries.
		this.definicao = new ChampionsUltimateDefinition(
				roteiro.tecnica(),
				new ChampionsUltimateTimeline(roteiro.duracao(), pontosFinais, Map.copyOf(canais), legado.vetores()),
				clipe, clipe + "_reaction", 24.0,
				new ChampionsUltimateDefinition.DivinaVisuals(
						ChampionsUltimateDefinition.Family.CAPTURA, roteiro.tecnica(),
						cores[0], cores[1], cores[2], cores[3], pulso));
	}

	/** Acesso formal ao roteiro usado pela lente do Diretor. */
	public Roteiro roteiro() {
		return roteiro;
	}

	@Override
	public ChampionsUltimateDefinition definicao() {
		return definicao;
	}
	@Override
	public String clipe() {
		return clipe;
	}

	@Override
	public int atoTick() {
		return -1;
	}

	@Override
	public boolean temContatos() {
		return false;
	}

	@Override
	public double pesoContato(int contato) {
		return 0;
	}

	/** Tipo de dano do golpe final desta cena. */
	@Override
	public ChampionsUltimateDefinition.DamageKind tipoFinal() {
		return ChampionsUltimateDefinition.DamageKind.KI;
	}

	@Override
	public Vec3 origemEnergia(double tick) {
		return atacante(tick).m_82520_(0.5, 1.1, 0.2);
	}

	@Override
	public double raioExplosao(double tick) { return 0; }
	@Override
	public double opacidadeExplosao(double tick) { return 0; }
	@Override
	public double pulso(double tick) { return 0; }
	/**
	 * The null guard covers calls made during construction. The sampled light is clamped to 0..1.
	 */
	@Override
	public double luz(double tick) { return definicao == null ? 0 : Math.max(0, Math.min(1, definicao.timeline().sample("light.intensity", tick, 0))); }

}
