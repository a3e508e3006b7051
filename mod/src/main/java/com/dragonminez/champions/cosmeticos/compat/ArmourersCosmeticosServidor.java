package com.dragonminez.champions.cosmeticos.compat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Eventos de servidor da integração com o Armourer's Workshop: registro no boot, conversão de
 * itens antigos, remoção das peças marcadas fora do guarda-roupa e sincronização do guarda-roupa
 * com o equipamento. Tudo só com a versão testada do AW.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ArmourersCosmeticosServidor {

    private ArmourersCosmeticosServidor() {}

    /**
     * null means not yet computed.
     */
    private static Boolean ativo;

    /** Ativa só com o championscore e o AW 2.1.4 carregados; o resultado fica em cache. */
    static boolean ativo() {
        Boolean a = ativo;
        if (a == null) {
            try {
                ModList mods = ModList.get();
                // Requires an exact version string. Any AW version other than 2.1.4 leaves the
                // compat off.
                a = mods != null && mods.isLoaded("championscore")
                        && mods.getModContainerById("armourers_workshop")
                               .map(c -> "2.1.4"
                                       .equals(c.getModInfo().getVersion().toString()))
                               .orElse(false);
            } catch (RuntimeException e) {
                // ModList indisponível: a compat fica desligada.
                a = false;
            }
            // false is cached too, including when ModList was null, so it is never checked again.
            ativo = a;
        }
        return a;
    }

    @SubscribeEvent
    public static void awCosmeticosSobe(ServerAboutToStartEvent e) {
        if (ativo()) ArmourersCosmeticosNucleo.registrar();
    }

    /**
     * Runs after normal-priority handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void awCosmeticosEntra(PlayerEvent.PlayerLoggedInEvent e) {
        if (!ativo() || !(e.getEntity() instanceof ServerPlayer p)) return;
        // Conversion runs before sincronizar, so pieces it equips are already in the loadout that
        // sincronizar reads.
        ArmourersCosmeticosNucleo.converterAntigos(p);
        ArmourersCosmeticosNucleo.expurgar(p);
        ArmourersCosmeticosNucleo.sincronizar(p);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void awCosmeticosRenasce(PlayerEvent.PlayerRespawnEvent e) {
        if (ativo() && e.getEntity() instanceof ServerPlayer p) ArmourersCosmeticosNucleo.sincronizar(p);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void awCosmeticosDimensao(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (ativo() && e.getEntity() instanceof ServerPlayer p) ArmourersCosmeticosNucleo.sincronizar(p);
    }

    /**
     * Ao fechar um menu: remove as peças marcadas fora do guarda-roupa e converte os itens antigos.
     */
    @SubscribeEvent
    public static void awCosmeticosFechaMenu(PlayerContainerEvent.Close e) {
        // No sincronizar here; only the inventory, ender chest, cursor and wardrobe are swept.
        if (!ativo() || !(e.getEntity() instanceof ServerPlayer p)) return;
        ArmourersCosmeticosNucleo.expurgar(p);
        ArmourersCosmeticosNucleo.converterAntigos(p);
    }

    /** Item marcado não entra no mundo como item solto. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void awCosmeticosItemSolto(EntityJoinLevelEvent e) {
        // Client levels are skipped. HIGH priority cancels the spawn before normal-priority
        // handlers run.
        if (!ativo() || e.getLevel().m_5776_() || !(e.getEntity() instanceof ItemEntity item)) return;
        if (ArmourersCosmeticosNucleo.itemSoltoMarcado(item)) e.setCanceled(true);
    }

    /** A cada 40 tiques (escalonado pelo id do jogador), converte os itens antigos. */
    @SubscribeEvent
    public static void awCosmeticosTique(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || e.side.isClient() || !ativo()) return;
        if (!(e.player instanceof ServerPlayer p)) return;
        // The sum modulo 40 spreads players across different ticks. A sum of 83 gives 3, so the
        // next run is when the sum reaches 120, then every 40 ticks.
        if ((p.f_19797_ + p.m_19879_()) % 40 != 0 || !ArmourersCosmeticosNucleo.converter) return;
        ArmourersCosmeticosNucleo.converterAntigos(p);
    }
}
