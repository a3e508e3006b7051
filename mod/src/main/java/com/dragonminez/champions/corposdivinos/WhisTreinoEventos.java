package com.dragonminez.champions.corposdivinos;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Eventos do whis no treino, postados no {@code MinecraftForge.EVENT_BUS}.
 */
public final class WhisTreinoEventos {

	private WhisTreinoEventos() {
	}

	/**
	 * aluno is the player involved. For WhisDesviou and AlunoTocouWhis it is the attacker, who may
	 * not be the registered student.
	 */
	public abstract static class Base extends Event {
		private final WhisCorpoEntity whis;
		private final ServerPlayer aluno;

		protected Base(WhisCorpoEntity whis, ServerPlayer aluno) {
			this.whis = whis;
			this.aluno = aluno;
		}

		public WhisCorpoEntity whis() {
			return whis;
		}

		public ServerPlayer aluno() {
			return aluno;
		}
	}

	/**
	 * Um golpe do Whis acertaria o aluno no modo sem dano; {@link #valor()} e o dano
	 * que teria sido causado.
	 */
	public static final class WhisTocouAluno extends Base {
		/**
		 * Damage the hit would have dealt; no damage is applied.
		 */
		private final double valor;

		public WhisTocouAluno(WhisCorpoEntity whis, ServerPlayer aluno, double valor) {
			super(whis, aluno);
			this.valor = valor;
		}

		public double valor() {
			return valor;
		}
	}

	/** O aluno golpeou o Whis e ele desviou. */
	public static final class WhisDesviou extends Base {
		public WhisDesviou(WhisCorpoEntity whis, ServerPlayer aluno) {
			super(whis, aluno);
		}
	}

	/** Um golpe do aluno tocou o whis de treino. */
	public static final class AlunoTocouWhis extends Base {
		/**
		 * Raw value of the student's hit, as it reached the Whis.
		 */
		private final double valor;
		public AlunoTocouWhis(WhisCorpoEntity whis, ServerPlayer aluno, double valor) {
			super(whis, aluno);
			this.valor = valor;
		}
		public double valor() {
			return valor;
		}
	}
}
