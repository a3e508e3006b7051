package com.dragonminez.champions.arquivos;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Liga a fila e a auditoria quando o servidor sobe; drena e desliga quando ele para.
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ArquivoSeguroForge {
    private ArquivoSeguroForge() {}

    /**
     * HIGHEST priority, so the audit path and queue are ready before other handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void subindo(ServerAboutToStartEvent e) {
        // The audit log is data/champions_arquivos/auditoria.jsonl under the path the server
        // resolves.
        ArquivoSeguro.definirAuditoria(e.getServer()
                .m_129843_(LevelResource.f_78182_)
                .resolve("data").resolve("champions_arquivos")
                .resolve("auditoria.jsonl"));
        ArquivoSeguro.ligarFila(true);
    }

    // Espera ate 30s a fila esvaziar antes de desligar.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void parou(ServerStoppedEvent e) {
        ArquivoSeguro.drenar(30_000L);
        ArquivoSeguro.ligarFila(false);
        ArquivoSeguro.definirAuditoria(null);
    }
}
