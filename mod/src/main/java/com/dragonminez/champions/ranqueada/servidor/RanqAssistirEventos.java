package com.dragonminez.champions.ranqueada.servidor;

import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Eventos do servidor para a plateia do assistir.
 *
 * <p>Regra comum aos handlers: quem não é da plateia sai cedo; quem é da plateia
 * tem a ação bloqueada ou desfeita.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RanqAssistirEventos {

    private RanqAssistirEventos() {}

    /** Roda o tique da plateia no fim de cada tique do servidor, só quando há algo pendente. */
    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both the START and END phases. Without this check the audience
        // tick would run twice per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        // This is a cheap exit for an idle server. The tick is skipped only when all three
        // structures are empty at once.
        if (RanqAssistir.REG.vazio() && RanqAssistir.PENDENTES.isEmpty()
                && RanqAssistir.CONTAGEM_SUJA.isEmpty()) return;
        // A failure is logged and stops here, so the next server tick calls the audience tick
        // again as usual.
        try {
            RanqAssistir.tique(System.currentTimeMillis());
        } catch (RuntimeException e) {
            LogUtils.getLogger().error("[Ranqueada] o tique da plateia falhou", e);
        }
    }

    /**
     * LOW priority lets handlers at normal or higher priority see the login first. LinkageError is
     * caught as well as RuntimeException.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            try {
                RanqAssistir.aoEntrar(p);
            } catch (RuntimeException | LinkageError e) {
                LogUtils.getLogger().warn("[Ranqueada] plateia: login", e);
            }
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Departure is also handled for players who are still pending and not yet in the audience.
        if (RanqAssistir.naPlateia(p.m_20148_())
                || RanqAssistir.PENDENTES.containsKey(p.m_20148_())) {
            RanqAssistir.aoSair(p.m_20148_());
        }
    }

    /** Morte de quem está na plateia. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void morreu(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (RanqAssistir.naPlateia(p.m_20148_())) RanqAssistir.morreu(p);
    }

    /** Na morte, copia a tag da plateia do jogador original para o clone. */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Only clones caused by death carry the tag over. Any other clone starts without it.
        if (!event.isWasDeath()) return;
        CompoundTag fonte = event.getOriginal().getPersistentData();
        // 10 = tag composta
        if (!fonte.m_128425_("DmzRanqPlateia", 10)) return;
        event.getEntity().getPersistentData()
                .m_128365_("DmzRanqPlateia",
                        fonte.m_128469_("DmzRanqPlateia").m_6426_());
    }

    /**
     * Largar item na plateia: o item volta para o inventário e, se faltar espaço, para
     * o baú do End. Se couber tudo, a largada é cancelada; senão, só o que sobrou cai no
     * mundo, com o jogador como dono.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void largar(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer p)
                || !RanqAssistir.naPlateia(p.m_20148_())) return;
        ItemStack largando = event.getEntity().m_32055_();
        ItemStack kept = largando.m_41777_();
        p.m_150109_().m_36054_(kept);
        if (!kept.m_41619_()) kept = ((SimpleContainer) p.m_36327_()).m_19173_(kept);
        // kept holds whatever is still left after the inventory and then the ender chest. Empty
        // means nothing has to fall.
        if (kept.m_41619_()) {
            event.setCanceled(true);
            return;
        }
        // The tossed entity is reused, with its stack replaced by the leftover only.
        event.getEntity().m_32045_(kept);
        event.getEntity().m_266426_(p.m_20148_());
    }

    /** Usar item com o botão direito: bloqueado para a plateia. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !RanqAssistir.naPlateia(p.m_20148_())) return;
        event.setCanceled(true);
        // The handler cancels and also reports FAIL, so the use counts as refused and not merely
        // skipped.
        event.setCancellationResult(InteractionResult.FAIL);
    }

    /**
     * Projétil cujo dono está na plateia não entra no mundo e é desvinculado da
     * instância.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void nasceu(EntityJoinLevelEvent event) {
        // This runs for every entity joining any level. Client levels and an empty audience leave
        // at once.
        if (event.getLevel().m_5776_() || RanqAssistir.NA_PLATEIA.isEmpty()) return;
        if (!(event.getEntity() instanceof Projectile flecha)) return;
        // Only projectiles whose owner is a ServerPlayer in the audience are blocked.
        if (!(flecha.m_19749_() instanceof ServerPlayer p)
                || !RanqAssistir.naPlateia(p.m_20148_())) return;
        event.setCanceled(true);
        try {
            // The spawn is already cancelled, so a failed unbind is ignored.
            ChampionsInstanceService.unbind(flecha);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Comandos de jogador: cancela os cochichos que a plateia não pode mandar. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void comando(CommandEvent event) {
        // This runs for every command. With no audience, nothing is parsed.
        if (RanqAssistir.NA_PLATEIA.isEmpty()) return;
        CommandSourceStack fonte = event.getParseResults().getContext().getSource();
        // Sources that are not players, such as the console, always pass.
        if (!(fonte.m_81373_() instanceof ServerPlayer p)) return;
        // The whole raw command text is checked, not only the parsed arguments.
        if (RanqAssistir.cochichoMudo(p, event.getParseResults().getReader().getString())) {
            event.setCanceled(true);
        }
    }
}
