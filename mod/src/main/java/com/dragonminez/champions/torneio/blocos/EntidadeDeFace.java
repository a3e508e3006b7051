package com.dragonminez.champions.torneio.blocos;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Base das entidades com um painel numa face do bloco: sabe para onde a face olha,
 * onde o painel comeca e qual o seu tamanho, e avisa quando a ancora entra ou sai
 * do mundo no servidor.
 *
 * Quem herda descreve apenas o seu tamanho e os avisos; a caixa para renderizar
 * nao se repete.
 */
public abstract class EntidadeDeFace extends BlockEntity {

	/**
	 * True once avisarCarga has run and avisarDescarga is still owed. This pairs each load notice
	 * with at most one unload notice.
	 */
	private boolean avisado;

	protected EntidadeDeFace(BlockEntityType<?> tipo, BlockPos pos, BlockState state) {
		super(tipo, pos, state);
	}

	/** Quantos blocos o painel ocupa na largura - a caixa para renderizar segue daqui. */
	protected abstract int larguraBlocos();

	/** Quantos blocos o painel ocupa na altura, a partir deste bloco para cima. */
	protected abstract int alturaBlocos();

	/** A area do painel dentro do bloco, em pixels de bloco (1/16). */
	protected abstract float[] areaFace();

	/** Chamado no servidor quando a ancora entra no mundo. */
	protected abstract void avisarCarga(ServerLevel nivel, BlockPos pos);

	/** Chamado no servidor quando a ancora sai do mundo. */
	protected abstract void avisarDescarga(ServerLevel nivel, BlockPos pos);

	/** A direcao para onde a face olha; NORTH se o estado nao tiver uma. */
	public Direction frente() {
		BlockState estado = this.m_58900_();
		return estado.m_61138_(BlockStateProperties.f_61374_)
				? estado.m_61143_(BlockStateProperties.f_61374_)
				: Direction.NORTH;
	}

	/** Verdadeiro se este bloco nao for de um multibloco ou for a sua ancora. */
	public boolean ancora() {
		BlockState estado = this.m_58900_();
		// A block that is not part of a multiblock counts as its own anchor.
		return !(estado.m_60734_() instanceof MultiblocoBloco mb) || mb.ehAncora(estado);
	}

	/** Onde o painel comeca, relativo ao bloco. */
	public Vec3 origemFace() {
		return origemFace(frente(), areaFace());
	}

	/** A largura do painel em blocos. */
	public double larguraFace() {
		float[] area = areaFace();
		// areaFace is read as {x0, y0, x1, y1, ...} in pixels. An x range from 4 to 12 gives 8/16
		// = 0.5 blocks.
		return (area[2] - area[0]) / 16.0;
	}

	/** A altura do painel em blocos. */
	public double alturaFace() {
		float[] area = areaFace();
		return (area[3] - area[1]) / 16.0;
	}

	/** Onde uma area de {@link FormasMultibloco} comeca, voltada para 'frente'. */
	public static Vec3 origemFace(Direction frente, float[] area) {
		double[] pontos = FormasMultibloco.origemFace(frente, area);
		return new Vec3(pontos[0], pontos[1], pontos[2]);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// Client-side entities never notify.
		if (!(this.f_58857_ instanceof ServerLevel nivel)) return;
		//so a ancora avisa, e uma vez so
		if (avisado || !ancora()) return;
		avisado = true;
		this.avisarCarga(nivel, this.f_58858_);
	}

	@Override
	public void onChunkUnloaded() {
		// Both chunk unload and removal call this; the avisado flag makes the second call do
		// nothing.
		descarregar();
		super.onChunkUnloaded();
	}

	@Override
	public void m_7651_() {
		descarregar();
		super.m_7651_();
	}

	private void descarregar() {
		// Runs only after a load notice, so non-anchors and clients never send an unload notice.
		if (!avisado || !(this.f_58857_ instanceof ServerLevel nivel)) return;
		avisado = false;
		this.avisarDescarga(nivel, this.f_58858_);
	}

	/** A caixa de renderizacao cobre todos os blocos do painel, com uma pequena folga. */
	@Override
	public AABB getRenderBoundingBox() {
		BlockPos inicio = this.f_58858_;
		// Steps width-1 blocks to the right of the facing and height-1 blocks up. Min/max are
		// taken because right can point along a negative axis. For 3 wide by 2 tall the box covers
		// 3x2 blocks, grown by 0.25 on every side.
		BlockPos fim = inicio
				.m_5484_(MultiblocoGrade.direita(frente()), this.larguraBlocos() - 1)
				.m_6630_(this.alturaBlocos() - 1);
		return new AABB(
				Math.min(inicio.m_123341_(), fim.m_123341_()), inicio.m_123342_(), Math.min(inicio.m_123343_(), fim.m_123343_()),
				Math.max(inicio.m_123341_(), fim.m_123341_()) + 1, fim.m_123342_() + 1, Math.max(inicio.m_123343_(), fim.m_123343_()) + 1)
				.m_82400_(0.25);
	}
}
