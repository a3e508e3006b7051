package com.dragonminez.champions.torneio.cliente;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Os ids dos sons do torneio, no namespace {@code dragonminez}, e o jeito de tocá-los.
 */
public final class TorneioSons {
	/** A contagem {@code 3} → {@code 2} → {@code 1} → "LUTEM". */
	public static final String CONTAGEM_3 = "torneio_contagem_3";
	public static final String CONTAGEM_2 = "torneio_contagem_2";
	public static final String CONTAGEM_1 = "torneio_contagem_1";
	public static final String LUTEM = "torneio_lutem";

	/** A abertura de round. */
	public static final String ROUND = "torneio_round";

	/** O golpe final da luta. */
	public static final String KO = "torneio_ko";

	/** O ring out. */
	public static final String RINGOUT = "torneio_ringout";

	/** Deslocamento do primeiro baque do ring out. */
	public static final int RINGOUT_BAQUE_MS = 0;

	/** Deslocamento do segundo baque do ring out. */
	public static final int RINGOUT_BAQUE2_MS = 410;

	public static final String TEMPO = "torneio_tempo";
	public static final String ROUND_VENCIDO = "torneio_round_vencido";

	/** O avanço de um grupo da chave. */
	public static final String CHAVE_AVANCO = "torneio_chave_avanco";

	/** A abertura de uma fase da chave. */
	public static final String CHAVE_FASE = "torneio_chave_fase";

	public static final int CHAVE_AVANCO_TRAVA_MS = 700;

	/** O anúncio do campeão. */
	public static final String CAMPEAO = "torneio_campeao";

	/** Inscrição num torneio confirmada. */
	public static final String INSCRICAO = "torneio_inscricao";

	/** A chamada para a partida. */
	public static final String CHAMADA = "torneio_chamada";

	/** O "VERSUS". */
	public static final String VS = "torneio_vs";

	private TorneioSons() {
	}

	/** Toca com volume e altura padrão. */
	public static void tocar(String id) {
		tocar(id, 1f, 1f);
	}

	/** Toca com volume e altura próprios; um som que não existe é ignorado. */
	public static void tocar(String id, float volume, float pitch) {
		try {
			Minecraft mc = Minecraft.m_91087_();
			ResourceLocation rl = new ResourceLocation("dragonminez", id);
			// A null lookup means the id is not known, so nothing is played and nothing is thrown.
			if (mc.m_91106_().m_120384_(rl) == null) return;
			// The factory takes pitch before volume, which is why the arguments are swapped here.
			mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
					SoundEvent.m_262824_(rl), pitch, volume));
		} catch (RuntimeException ignored) {
			// uma falha ao tocar um som não derruba quem pediu
		}
	}
}
