package com.dragonminez.champions.fauna;

import com.dragonminez.champions.cosmos.CosmosPlanetFactions;
import com.dragonminez.champions.cosmos.CosmosPlanetNames;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

/**
 * O bando de um planeta: como ele se chama, que cor o identifica e que animal comanda um planeta de cada
 * estilo. Tudo é derivado da semente da facção.
 */
public final class FaunaFaccoes {

	/** Cores possíveis de um bando. */
	private static final ChatFormatting[] CORES = {
			ChatFormatting.RED, ChatFormatting.GOLD, ChatFormatting.YELLOW, ChatFormatting.GREEN,
			ChatFormatting.AQUA, ChatFormatting.BLUE, ChatFormatting.DARK_PURPLE, ChatFormatting.LIGHT_PURPLE,
			ChatFormatting.DARK_GRAY};

	private FaunaFaccoes() {}

	/** A espécie que comanda essa facção: o estilo já a escolheu, é uma consulta direta. */
	public static FaunaEspecie especie(CosmosPlanetFactions.Estilo estilo) {
		// valueOf throws IllegalArgumentException when estilo.especie names no constant. It relies
		// on each id being its constant name in lower case.
		return FaunaEspecie.valueOf(estilo.especie.toUpperCase(Locale.ROOT));
	}

	/** O nome do bando, com o idioma certo para cada estilo. */
	public static String nome(CosmosPlanetFactions.Faccao faccao) {
		// The switch has no default, so a new Estilo constant will not compile until it gets a
		// case here.
		return switch (faccao.estilo()) {
			// The seed's lowest bit picks the culture: even seeds give DURA, odd seeds give ARIDA.
			case ESCAMOSA -> CosmosPlanetNames.nome(faccao.semente(),
					(faccao.semente() & 1L) == 0L ? CosmosPlanetNames.Cultura.DURA : CosmosPlanetNames.Cultura.ARIDA);
			case HORDA -> CosmosPlanetNames.nome(faccao.semente(), CosmosPlanetNames.Cultura.DURA);
			case CIRCULO -> CosmosPlanetNames.nome(faccao.semente(), CosmosPlanetNames.Cultura.SUAVE);
			case COLMEIA -> {
				String n = CosmosPlanetNames.nome(faccao.semente(), CosmosPlanetNames.Cultura.CURTA);
				// Finds the first lowercase vowel from index 1 and puts an apostrophe right after
				// it, e.g. "krazul" becomes "kra'zul". The search stops at length - 2, so a name
				// of three or more letters keeps at least one letter after the apostrophe. A name
				// shorter than two characters makes substring throw.
				int cut = 1;
				while (cut < n.length() - 2 && "aeiou".indexOf(n.charAt(cut)) < 0) cut++;
				yield n.substring(0, cut + 1) + "'" + n.substring(cut + 1);
			}
		};
	}

	public static ChatFormatting cor(CosmosPlanetFactions.Faccao faccao) {
		// floorMod keeps the index in 0..8 even for a negative value, e.g. -1 gives DARK_GRAY.
		return CORES[Math.floorMod(faccao.cor(), CORES.length)];
	}

	/** O rótulo completo: espécie · nome do bando, na cor do bando. */
	public static Component rotulo(FaunaEspecie especie, CosmosPlanetFactions.Faccao faccao) {
		// The species key ends in the id, e.g. "entity.dragonminez.fauna_pastador". The band key
		// ends in the style name in lower case and takes the band name as its argument.
		return Component.m_237115_("entity.dragonminez.fauna_" + especie.id)
				.m_7220_(Component.m_237113_(" \u00b7 "))
				.m_7220_(Component.m_237110_("fauna.dragonminez.faccao."
						+ faccao.estilo().name().toLowerCase(Locale.ROOT), nome(faccao)).m_130940_(cor(faccao)));
	}

	/**
	 * A variação da espécie para um membro do bando: perfil, variante, padrão e partes conforme o bando,
	 * genes e escala conforme o indivíduo.
	 */
	public static FaunaVariacao.Resultado uniforme(FaunaEspecie especie, CosmosPlanetFactions.Faccao faccao,
			String paleta, RandomSource membro) {
		// Seeded only from the faction's seed, so every member of one band draws the same profile,
		// variant, pattern and parts.
		FaunaVariacao.Resultado doBando = FaunaVariacao.sortear(especie, paleta, faccao.semente(),
				RandomSource.m_216335_(faccao.semente() ^ 0xFA4DAL));
		// This call draws from membro. Only genes and scale are kept from it, so those are the
		// parts that vary per member.
		FaunaVariacao.Resultado doIndividuo = FaunaVariacao.sortear(especie, paleta, faccao.semente(), membro);
		return new FaunaVariacao.Resultado(doBando.perfil(), doBando.variante(), doBando.padrao(),
				doBando.partes(), doIndividuo.genes(), doIndividuo.escala());
	}
}
