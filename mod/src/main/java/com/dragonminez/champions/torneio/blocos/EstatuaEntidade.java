package com.dragonminez.champions.torneio.blocos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * A entidade da estatua do campeao, na peca ancora. No servidor, a tag de
 * atualizacao leva o campeao atual do {@link PodiosDados}; o cliente o le ao
 * carregar essa tag.
 */
public class EstatuaEntidade extends BlockEntity {

	/** O topo em pixels (de 16 por bloco). */
	public static final float TOPO_PX = 12.0f;

	//a placa, em pixels: x0, x1, y0, y1 e o recuo da face
	public static final float PLACA_X0 = 4.0f;
	/**
	 * With TOPO_PX 12 the plate spans x 4 to 12 and y 4 to 8 pixels: half a block wide and a
	 * quarter block tall. Moving TOPO_PX moves the plate.
	 */
	public static final float PLACA_X1 = 12.0f;
	public static final float PLACA_Y0 = TOPO_PX - 8.0f;
	public static final float PLACA_Y1 = TOPO_PX - 4.0f;
	public static final float PLACA_RECUO = 1.25f;

	/** A placa como a area que {@link FormasMultibloco#origemFace} consome: {x0, y0, x1, y1, recuo}. */
	static final float[] PLACA = {PLACA_X0, PLACA_Y0, PLACA_X1, PLACA_Y1, PLACA_RECUO};

	/** Estatuas carregadas no servidor, para reenviar o campeao quando ele muda. */
	private static final Set<EstatuaEntidade> CARREGADAS = new HashSet<>();

	/** O campeao recebido pela tag do bloco. */
	@Nullable
	private CampeaoEstatua campeao;

	public EstatuaEntidade(BlockPos pos, BlockState state) {
		super((BlockEntityType<?>) TorneioBlocos.ESTATUA_TIPO.get(), pos, state);
	}

	/** A direcao para onde a estatua olha; NORTH se o estado nao tiver uma. */
	public Direction frente() {
		BlockState estado = this.m_58900_();
		return estado.m_61138_(BlockStateProperties.f_61374_)
				? estado.m_61143_(BlockStateProperties.f_61374_)
				: Direction.NORTH;
	}

	@Nullable
	public CampeaoEstatua campeao() {
		return campeao;
	}

	/** Onde a placa comeca, relativo a ancora. */
	public double[] origemPlaca() {
		return FormasMultibloco.origemFace(frente(), PLACA);
	}

	/** Reenvia a todas as estatuas carregadas o estado atual, com o campeao atual. */
	public static void atualizarTodas() {
		// Iterates over a copy so the set can change while looping. Entries already removed or
		// without a level are skipped.
		for (EstatuaEntidade estatua : new ArrayList<>(CARREGADAS)) {
			if (estatua.m_58901_() || estatua.f_58857_ == null) continue;
			BlockState estado = estatua.m_58900_();
			// Passing the same state with UPDATE_CLIENTS only resends the block, so clients get a
			// new update tag with the current champion.
			estatua.f_58857_.m_7260_(estatua.f_58858_, estado, estado, Block.UPDATE_CLIENTS);
		}
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// Only server-side entities are tracked, since only they build update tags from
		// PodiosDados.
		if (f_58857_ instanceof ServerLevel) CARREGADAS.add(this);
	}

	@Override
	public void onChunkUnloaded() {
		// Removed on both unload and removal, so atualizarTodas never keeps entities that are
		// gone.
		CARREGADAS.remove(this);
		super.onChunkUnloaded();
	}

	@Override
	public void m_7651_() {
		CARREGADAS.remove(this);
		super.m_7651_();
	}

	@Override
	public CompoundTag m_5995_() {
		// The champion is read from PodiosDados each time a tag is sent, not stored here. With no
		// champion the "Campeao" key is left out.
		CompoundTag tag = super.m_5995_();
		if (f_58857_ instanceof ServerLevel nivel) {
			CampeaoEstatua campeaoAtual = PodiosDados.de(nivel.m_7654_()).campeao();
			if (campeaoAtual != null) tag.m_128365_("Campeao", campeaoAtual.salvar());
		}
		return tag;
	}

	@Override
	@Nullable
	public Packet<ClientGamePacketListener> m_58483_() {
		return ClientboundBlockEntityDataPacket.m_195640_(this);
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		// A missing "Campeao" reads as an empty compound, which ler turns into null and clears any
		// champion shown before.
		this.campeao = CampeaoEstatua.ler(tag.m_128469_("Campeao"));
	}

	/** A caixa de renderizacao cobre a estatua inteira, com folga dos lados. */
	@Override
	public AABB getRenderBoundingBox() {
		BlockPos pos = this.f_58858_;
		// Covers three rows plus 0.2 blocks above, and half a block on each side.
		return new AABB(
				pos.m_123341_() - 0.5, pos.m_123342_(), pos.m_123343_() - 0.5,
				pos.m_123341_() + 1.5, pos.m_123342_() + 3.2, pos.m_123343_() + 1.5);
	}
}
