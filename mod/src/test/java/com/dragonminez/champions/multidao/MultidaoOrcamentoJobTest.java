package com.dragonminez.champions.multidao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.bosses.cliente.MultidaoArena;
import com.dragonminez.champions.multidao.client.MultidaoFx;
import host.Launcher;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

/** The particle budget: each frame's start refills it, and requests past it in the same frame get nothing. */
class MultidaoOrcamentoJobTest {

	@Test
	void particleRequestsAreCappedPerFrame() {
		Launcher.loadClient();
		// Outside a crowded boss arena (a client left in one by an earlier fight keeps its smaller budget).
		MultidaoArena.auditAtiva = false;
		try {
			MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0F));
			assertEquals(MultidaoFx.ORCAMENTO_QUADRO, MultidaoFx.pedir(MultidaoFx.ORCAMENTO_QUADRO + 100));
			assertEquals(0, MultidaoFx.pedir(5));
			MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0F));
			assertEquals(5, MultidaoFx.pedir(5));
		} finally {
			MultidaoArena.auditAtiva = null;
		}
	}
}
