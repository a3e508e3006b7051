/*
 * Protects players during the live show and its tests by cancelling Forge, DragonMinez and
 * Champions events instead of changing player state. protegido decides who is shielded from the
 * live session from EvAgenda, the test sessions and the event dimension from EvDimensao. Inside
 * that dimension, the harvest and Christmas modules can release players, mobs and projectiles.
 * noShow is registered as a blocker in four cinematic and travel services by instalar, and
 * emSessao gates commands. The only shared state is REVERTER: form-change handlers fill it, and
 * the player tick drains it one player at a time.
 */
package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.colheita.servidor.ColheitaMobs;
import com.dragonminez.champions.colheita.servidor.ColheitaServico;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.natal.servidor.NatalServico;
import com.dragonminez.champions.natal.show.servidor.NsCombateServico;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.treinamentomental.api.TreinoMentalEvento;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Proteção do evento ao vivo por bloqueio de evento, não por estado do jogador.
 *
 * <p>Cada gate cancela o evento — nada muta estado de ninguém. Os bloqueios das cinemáticas e da
 * travessia são registrados nos {@code BLOCKERS} dos próprios sistemas.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EvProtecoes {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private EvProtecoes() {
    }

    /**
     * Set once by instalar so later calls do not register noShow in each BLOCKERS list again.
     */
    private static boolean instalado;

    /** Jogadores cuja mudança de forma durante o show será revertida no próximo tick. */
    private static final Set<UUID> REVERTER = new HashSet<>();

    // ------------------------------------------------------------------ consultas

    /**
     * Jogador protegido agora: participantes e público da sessão ao vivo enquanto ela protege, e
     * participantes de testes. Dentro da dimensão do evento, quem não está liberado pela colheita
     * ou pelo Natal.
     */
    public static boolean protegido(Entity ent) {
        // Any non-player, including a null attacker passed from a damage source, is never
        // protected, so every handler can pass raw entities without null checks.
        if (!(ent instanceof ServerPlayer p)) {
            return false;
        }
        // Inside the event dimension, sessions are ignored entirely: protection depends only on
        // whether the harvest or Christmas module releases this player.
        if (EvDimensao.noEvento(p)) {
            return !colheitaLibera(p) && !natalLibera(p);
        }
        EvSessao aoVivo = EvAgenda.aoVivo();
        // The live session shields only while protegendo holds at its current t. Within that
        // window, participants are covered throughout, while audience members are covered only
        // while t is below -3, since && binds tighter than ||.
        if (aoVivo != null && aoVivo.protegendo(aoVivo.t())) {
            if (aoVivo.participante(p.m_20148_()) != null
                    || aoVivo.doPublico(p) && aoVivo.t() < -3) {
                return true;
            }
        }
        // Test sessions protect only their participants; the audience of a test is never covered
        // here.
        for (EvSessao s : EvAgenda.testes()) {
            if (s.participante(p.m_20148_()) != null
                    && s.protegendo(s.t())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Participante de uma sessão que ainda não terminou: na sessão ao vivo a partir de t = -90 até
     * o fim; nos testes, até o fim.
     */
    public static boolean noShow(Entity ent) {
        if (!(ent instanceof ServerPlayer p)) {
            return false;
        }
        EvSessao aoVivo = EvAgenda.aoVivo();
        // For the live session, the window runs from t = -90 up to but excluding T.fim, and stops
        // early once terminou is set. At t = -91 or t = T.fim this check is false.
        if (aoVivo != null
                && aoVivo.participante(p.m_20148_()) != null
                && !aoVivo.terminou
                && aoVivo.t() >= -90
                && aoVivo.t() < aoVivo.T.fim) {
            return true;
        }
        // Tests have no lower bound on t, so a participant counts as in the show as soon as the
        // test session is listed.
        for (EvSessao s : EvAgenda.testes()) {
            if (s.participante(p.m_20148_()) != null
                    && !s.terminou
                    && s.t() < s.T.fim) {
                return true;
            }
        }
        return false;
    }

    /** Em sessão: participantes até o fim das proteções; o público só antes de t = -3. */
    static boolean emSessao(ServerPlayer p) {
        EvSessao aoVivo = EvAgenda.aoVivo();
        // Wider than noShow: the end is the later of T.fim and T.protecoesAte, and audience
        // members count before t = -3. For example, with fim = 600 and protecoesAte = 660, a
        // participant at t = 630 is in session here but not in noShow.
        if (aoVivo != null
                && !aoVivo.terminou
                && aoVivo.t() >= -90
                && aoVivo.t() < Math.max(aoVivo.T.fim, aoVivo.T.protecoesAte)
                && (aoVivo.participante(p.m_20148_()) != null
                || aoVivo.doPublico(p) && aoVivo.t() < -3)) {
            return true;
        }
        for (EvSessao s : EvAgenda.testes()) {
            if (!s.terminou
                    && s.participante(p.m_20148_()) != null
                    && s.t() < Math.max(s.T.fim, s.T.protecoesAte)) {
                return true;
            }
        }
        return false;
    }

    /** Cancela o evento se a entidade está protegida. */
    static void cancelar(Event evt, Entity ent) {
        // Used by handlers whose only rule is to block protected players. Handlers with extra
        // rules call protegido directly.
        if (protegido(ent)) {
            evt.setCanceled(true);
        }
    }

    // Falhas ao consultar os outros módulos valem como não liberado.
    static boolean colheitaLibera(Entity p) {
        try {
            return ColheitaServico.liberado(p);
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    static boolean colheitaMob(Entity ent) {
        try {
            return ColheitaMobs.liberadoNoEvento(ent);
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    static boolean colheitaProjetil(Entity ent) {
        try {
            return ColheitaServico.liberaProjetil(ent);
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    static boolean natalLibera(Entity p) {
        try {
            return NatalServico.liberado(p);
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    static boolean natalMob(Entity ent) {
        try {
            return NatalServico.mobLiberado(ent);
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    static boolean natalProjetil(Entity ent) {
        try {
            return NatalServico.projetilLiberado(ent);
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    /** Registra {@link #noShow} como bloqueio das cinemáticas e da travessia. */
    static void instalar() {
        // Guards against repeated calls. The flag is set before the four registrations, so a
        // second call returns even if a registration inside EvJuntar.tenta did not take effect.
        if (instalado) {
            return;
        }
        instalado = true;
        EvJuntar.tenta(() -> TransformacaoCinematicService.BLOCKERS.add((Predicate<ServerPlayer>) EvProtecoes::noShow));
        EvJuntar.tenta(() -> TravessiaService.BLOCKERS.add((Predicate<ServerPlayer>) EvProtecoes::noShow));
        EvJuntar.tenta(() -> GalacticCinematicService.BLOCKERS.add((Predicate<ServerPlayer>) EvProtecoes::noShow));
        EvJuntar.tenta(() -> PrestigeCinematicService.BLOCKERS.add((Predicate<ServerPlayer>) EvProtecoes::noShow));
    }

    // ------------------------------------------------------------------ combate, interação, etc.

    /** Dano que passa pela proteção fora da dimensão do evento. */
    static boolean letal(DamageSource src) {
        // Because && binds tighter than ||, this reads as: either of two specific damage types, or
        // any type in the tag that is not the excluded type.
        return src.m_276093_(DamageTypes.f_268724_)
                || src.m_276093_(DamageTypes.f_286979_)
                || src.m_269533_(DamageTypeTags.f_268738_)
                && !src.m_276093_(DamageTypes.f_268631_);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent event) {
        // The attacker comes from the damage source and may be null, which protegido treats as not
        // protected.
        boolean protegido = EvProtecoes.protegido(event.getEntity());
        boolean atacante = EvProtecoes.protegido(event.getSource().m_7639_());
        if (!protegido && !atacante) {
            return;
        }
        // Fora da dimensão do evento, dano letal ainda atinge o protegido.
        if (protegido && letal(event.getSource()) && !EvDimensao.noEvento(event.getEntity())) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void dano(LivingHurtEvent event) {
        // Victim rule: cancel unless the damage is letal and the victim is outside the event
        // dimension. Unlike ataque, a protected attacker cancels here even when the victim's
        // damage is letal.
        if (protegido(event.getEntity()) && (!EvProtecoes.letal(event.getSource()) || EvDimensao.noEvento(event.getEntity())) || protegido(event.getSource().m_7639_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void danoFinal(LivingDamageEvent event) {
        // Same condition as dano, applied again at the final damage stage.
        if (protegido(event.getEntity()) && (!EvProtecoes.letal(event.getSource()) || EvDimensao.noEvento(event.getEntity())) || protegido(event.getSource().m_7639_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void danoExato(ChampionsExactDamageEvent event) {
        // This damage path has no letal exemption: a protected target or attacker always cancels.
        if (protegido(event.target()) || protegido(event.attacker())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void golpe(AttackEntityEvent event) {
        cancelar(event, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void alvo(LivingChangeTargetEvent event) {
        // A null new target is not protected, so mobs may still drop their target. They just
        // cannot switch onto a protected player.
        if (protegido(event.getNewTarget())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void queda(LivingFallEvent event) {
        cancelar(event, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void quebrar(BlockEvent.BreakEvent event) { // operador em criativo continua construindo
        // The gate is skipped only when both checks on the player pass. If either fails, cancelar
        // still blocks only protected players.
        if (!event.getPlayer().m_20310_(2) || !event.getPlayer().m_7500_()) {
            cancelar(event, event.getPlayer());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void colocar(BlockEvent.EntityPlaceEvent event) {
        // Non-player placers also reach cancelar, which leaves the event alone because protegido
        // is false for them.
        if (!(event.getEntity() instanceof Player pl) || !pl.m_20310_(2) || !pl.m_7500_()) {
            cancelar(event, event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarItem(PlayerInteractEvent.RightClickItem event) {
        cancelar(event, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarBloco(PlayerInteractEvent.RightClickBlock event) {
        // Outside the event dimension, protected players may still right-click blocks; only inside
        // it is this blocked.
        if (EvDimensao.noEvento(event.getEntity())) {
            cancelar(event, event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void baterBloco(PlayerInteractEvent.LeftClickBlock event) {
        if (EvDimensao.noEvento(event.getEntity())) {
            cancelar(event, event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarEntidade(PlayerInteractEvent.EntityInteract event) {
        cancelar(event, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void consumir(LivingEntityUseItemEvent.Start event) {
        cancelar(event, event.getEntity());
    }

    /**
     * Ender pearls expose the thrower through getPlayer, so protegido is called directly instead
     * of through cancelar.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void perola(EntityTeleportEvent.EnderPearl event) {
        if (protegido(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void chorus(EntityTeleportEvent.ChorusFruit event) {
        cancelar(event, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void largar(ItemTossEvent event) {
        if (!protegido(event.getPlayer())) {
            return;
        }
        // Cancelling alone would not keep the item, so the tossed entity's item stack is added
        // back into the player's inventory.
        event.setCanceled(true);
        event.getPlayer().m_150109_().m_36054_(event.getEntity().m_32055_().m_41777_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pegar(EntityItemPickupEvent event) {
        if (EvDimensao.noEvento(event.getEntity())) {
            cancelar(event, event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void perder(LivingDropsEvent event) {
        // Only players can be protected, so this cancels only a protected player's drops inside
        // the event dimension.
        if (EvDimensao.noEvento(event.getEntity())) {
            cancelar(event, event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void montar(EntityMountEvent event) {
        // Only mounting is blocked; a protected player can still dismount.
        if (event.isMounting()) {
            cancelar(event, event.getEntityMounting());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entrou(EntityJoinLevelEvent event) {
        // Runs only for server-side levels whose dimension key equals EvDimensao.CHAVE; every
        // other level is left untouched.
        if (event.getLevel().m_5776_() || !event.getLevel().m_46472_().equals(EvDimensao.CHAVE)) {
            return;
        }
        Entity ent = event.getEntity();
        // Na dimensão do evento só entram mobs liberados pela colheita ou pelo Natal.
        if (ent instanceof Mob && !colheitaMob(ent) && !natalMob(ent)) {
            event.setCanceled(true);
            return;
        }
        // Ki projectiles cleared by the Christmas show combat service skip both projectile checks
        // below.
        boolean show = ent instanceof AbstractKiProjectile && natalShowProjetil(ent);
        // Any projectile whose owner is a protected player is refused, unless the show has
        // released it. Ownerless projectiles fall through to the ki check.
        if (ent instanceof Projectile proj && protegido(proj.m_19749_()) && !show) {
            event.setCanceled(true); // projétil de jogador protegido
        } else if (ent instanceof AbstractKiProjectile && !colheitaProjetil(ent) && !natalProjetil(ent) && !show) {
            event.setCanceled(true); // ki só entra liberado pela colheita ou pelo Natal
        }
    }

    static boolean natalShowProjetil(Entity ent) {
        try {
            return NsCombateServico.projetilLiberado(ent);
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    // ------------------------------------------------------------------ fome congelada e reversão

    @SubscribeEvent
    public static void fome(TickEvent.PlayerTickEvent event) {
        // Runs once per server player per tick, at the START phase; client-side and END-phase
        // ticks return early.
        if (event.phase != TickEvent.Phase.START || event.side.isClient() || !(event.player instanceof ServerPlayer p)) {
            return;
        }
        if (protegido(p)) {
            // Set at every START tick while protected, so the value never builds up between ticks.
            p.m_36324_().m_150378_(0.0F); // fome congelada enquanto protegido
        }
        // The isEmpty test avoids a hash lookup on most ticks. remove returns true only when the
        // player was marked, so each marked player is reverted once, on their own next tick.
        if (!REVERTER.isEmpty() && REVERTER.remove(p.m_20148_())) {
            EvJuntar.voltarABase(p); // desfaz a transformação feita no show
        }
    }

    /** Transformação de quem está no show é marcada para reverter à forma base. */
    @SubscribeEvent
    public static void forma(DMZEvent.FormChangeEvent event) {
        // An empty new form is not marked, and only noShow participants are. The revert itself
        // runs later from fome rather than inside this handler.
        if (!event.getNewForm().isEmpty() && noShow(event.getPlayer())) {
            REVERTER.add(event.getPlayer().m_20148_());
        }
    }

    @SubscribeEvent
    public static void pilha(DMZEvent.StackFormChangeEvent event) {
        // Same marking rule as forma, for stacked form changes.
        if (!event.getNewForm().isEmpty() && noShow(event.getPlayer())) {
            REVERTER.add(event.getPlayer().m_20148_());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fusao(DMZEvent.FusionEvent event) {
        // Either side being protected cancels the fusion, so an unprotected player cannot fuse
        // with a protected one.
        if (protegido(event.getInitiator()) || protegido(event.getTarget())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void treino(TreinoMentalEvento.Iniciando event) {
        if (protegido(event.jogador())) {
            // The reason is a translation key, set only when the start is cancelled.
            event.setCanceled(true);
            event.setMotivo("evento_ao_vivo.halloween_2026.motivo.show");
        }
    }

    // ------------------------------------------------------------------ comandos bloqueados

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void comando(CommandEvent event) {
        // Non-player sources, players passing the level-2 permission check and players outside
        // emSessao are never blocked.
        if (!(event.getParseResults().getContext().getSource().m_81373_() instanceof ServerPlayer p)
                || p.m_20310_(2) || !emSessao(p)) { // operador não é bloqueado
            return;
        }
        // Normalises the command to its root. For example, "/Minecraft:TP @s 0 0 0" becomes
        // "Minecraft:TP", then "minecraft:tp", then "tp", which is then looked up in EvConfig
        // comandosBloqueados.
        String linha = event.getParseResults().getReader().getString().trim();
        if (linha.startsWith("/")) {
            linha = linha.substring(1);
        }
        int espaco = linha.indexOf(' ');
        String raiz = espaco < 0 ? linha : linha.substring(0, espaco);
        raiz = raiz.toLowerCase(Locale.ROOT);
        int dois = raiz.indexOf(':');
        if (dois >= 0) {
            raiz = raiz.substring(dois + 1); // descarta o namespace do comando
        }
        // The lookup is an exact match, so config entries must be lowercase roots without a
        // namespace.
        if (EvConfig.get().comandosBloqueados.contains(raiz)) {
            event.setCanceled(true);
        }
    }
}
