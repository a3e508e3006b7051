/*
 * Runs the permanent Bills planet dimension on the server: when its level loads, the bundled
 * construction is installed into the dimension's region folder, and on server start a list of
 * manifest block points is checked to decide availability. irAgora and irPelaVia record a return
 * anchor in the player's persistent data and mark the player in CHEGANDO so the dimension-change
 * handler skips them. Anyone arriving another way is queued in CONFERIR and re-checked by the
 * server tick. devolver reads the anchor back, falling back to the respawn point or the players'
 * Earth. Travel offers come from quest events and Whis clicks, rate-limited through OFERTA, and
 * the static state is cleared when the server stops.
 */
package com.dragonminez.champions.planetabills;

import com.dragonminez.champions.arenas.servidor.ArenasRetorno;
import com.dragonminez.champions.character.CharacterSlotStorageGate;
import com.dragonminez.champions.cosmos.TerraDosJogadores;
import com.dragonminez.champions.herdeiro.servidor.HerdeiroAlvos;
import com.dragonminez.champions.herdeiro.via.ViaAprendizConvidados;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.planetabills.viagem.OfertaNaTela;
import com.dragonminez.champions.planetabills.viagem.ViagemRegras;
import com.dragonminez.champions.planetabills.viagem.ViagemServico;
import com.dragonminez.champions.planetabills.viagem.WhisDialogo;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.sagamotor.rede.SagaMotorS2C;
import com.dragonminez.champions.sagasuper.npcs.PlanetaBillsNpcs;
import com.dragonminez.common.alignment.NpcDispositionService;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Planeta de Bills: instala a construção na dimensão {@code dragonminez:planeta_bills},
 * confere os blocos no boot, leva e devolve jogadores e oferece a viagem ao falar com o Whis
 * ou ao começar/concluir missões.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PlanetaBillsServico {

    /**
     * Key of the planet level; every "is this the planet" test in this class compares a level's
     * key against it by reference.
     */
    public static final ResourceKey<Level> NIVEL =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez:planeta_bills"));

    /** Dimensões de onde não se viaja nem para onde se devolve. */
    private static final Set<String> SEM_VIAGEM = Set.of(
            "dragonminez:arenas",
            "dragonminez:mente",
            "dragonminez:fenda",
            "dragonminez:evento");

    /**
     * Set from the jar at server start and nulled at stop; readers copy it into a local first, so
     * one call never sees it change halfway.
     */
    private static volatile PlanetaBillsManifesto manifesto;
    /** Anti-spam da oferta: uuid -> último ms. */
    private static final Map<UUID, Long> OFERTA = new HashMap<>();
    /**
     * Server tick counter, counted only on END phases and reset at stop; the tick handler spreads
     * its jobs by taking remainders of it.
     */
    private static long tick;

    /** Quem chegou ao planeta sem passar pela viagem e ainda precisa ter o acesso conferido. */
    private static final Set<UUID> CONFERIR = ConcurrentHashMap.newKeySet();

    /** Os comandos do planeta foram registrados neste boot. */
    private static volatile boolean comandos;

    /** Quem está sendo levado agora pela própria viagem: não precisa ser conferido na chegada. */
    private static final Set<UUID> CHEGANDO = ConcurrentHashMap.newKeySet();

    /** Fila de chunks (x, z) da pré-carga, cortada 1 chunk a cada 2 tiques. */
    private static final ArrayDeque<int[]> PREPARAR = new ArrayDeque<>();
    /** Quem pediu a pré-carga: recebe o progresso e a conclusão. */
    private static CommandSourceStack preparando;
    /**
     * Queue size when the current preparation began; progress is computed as this minus what is
     * still queued.
     */
    private static int prepararTotal;

    /**
     * Only static members; never instantiated.
     */
    private PlanetaBillsServico() {}

    /**
     * Delegates to PlanetaBillsEstado, the same holder the boot check writes its result into.
     */
    public static boolean disponivel() {
        return PlanetaBillsEstado.disponivel();
    }

    /**
     * Null-tolerant, so event handlers can pass an entity without checking it first.
     */
    public static boolean noPlaneta(Entity entity) {
        return entity != null && entity.m_9236_().m_46472_() == NIVEL;
    }

    public static PlanetaBillsManifesto manifesto() {
        return manifesto;
    }

    /**
     * Needs both the state check and the commands registered this boot; without the commands the
     * offers have no command to run.
     */
    public static boolean viagemPossivel() {
        return disponivel() && comandos;
    }

    /**
     * A null player is reported as SEM_MISSAO instead of failing, which lets outside callers pass
     * whatever they hold.
     */
    public static PlanetaBillsRegras.Acesso acessoDe(ServerPlayer player) {
        if (player == null) return PlanetaBillsRegras.Acesso.SEM_MISSAO;
        return acesso(player);
    }

    /** Ao carregar a dimensão, instala (ou atualiza) a construção do jar na pasta de regiões dela. */
    @SubscribeEvent
    public static void carregouNivelPlanetaBills(LevelEvent.Load aberto) {
        // Ignores client levels and every other dimension, so the install below runs only for the
        // planet level on the server.
        if (!(aberto.getLevel() instanceof ServerLevel level) || level.m_46472_() != NIVEL) return;
        // Config is reloaded here because this load can happen before ServerStartedEvent, where it
        // is loaded again.
        PlanetaBillsConfig.carregar();
        PlanetaBillsManifesto m = PlanetaBillsManifesto.doJar();
        if (m == null) {
            PlanetaBillsConfig.LOG.error(
                    "{} o jar não traz a construção ({}): o planeta fica indisponível",
                    "[PlanetaBills]", "data/dragonminez/planeta_bills/planeta.json");
            return;
        }
        // Region folder of this dimension under the world root; the install writes the
        // construction's region files there.
        Path regiao = DimensionType.m_196975_(NIVEL, level.m_7654_().m_129843_(LevelResource.f_78182_)).resolve("region");
        // The last argument comes from config and decides whether an existing construction is
        // updated; the result's action and detail are only logged.
        PlanetaBillsInstalar.Resultado r = PlanetaBillsInstalar.instalar(
                regiao, m, PlanetaBillsInstalar.doJar(), PlanetaBillsConfig.get().atualizarConstrucao);
        PlanetaBillsConfig.LOG.info("{} construção em {}: {} ({})",
                "[PlanetaBills]", regiao, r.acao(), r.detalhe());
    }

    @SubscribeEvent
    public static void iniciouPlanetaBills(ServerStartedEvent iniciado) {
        PlanetaBillsConfig.carregar();
        // Availability is cleared before any check, so every early return below leaves the planet
        // unavailable.
        PlanetaBillsEstado.conferido(false);
        manifesto = PlanetaBillsManifesto.doJar();
        ServerLevel planeta = iniciado.getServer().m_129880_(NIVEL);
        // Being inactive only logs here; the block check below still runs.
        if (!PlanetaBillsConfig.get().ativo) {
            PlanetaBillsConfig.LOG.info("{} planeta permanente DESLIGADO por config/dragonminez/planeta_bills.json (\"ativo\": false){}",
                    "[PlanetaBills]",
                    planeta == null ? "" : ": a dimensão já estava no level.dat e continua lá COM a construção; ninguém é levado e quem estiver lá volta para onde veio");
        }
        // Without the level, nothing can be checked; when active, a warning says a restart is
        // needed.
        if (planeta == null) {
            if (PlanetaBillsConfig.get().ativo) {
                PlanetaBillsConfig.LOG.warn("{} ativo: true mas a dimensão {} não existe: reinicie o servidor depois de ligar",
                        "[PlanetaBills]", "dragonminez:planeta_bills");
            }
            return;
        }
        // No manifest means no points to check, so availability stays false from the reset above.
        if (manifesto == null) return;
        // Confere os pontos do manifesto: o planeta só fica disponível se todos baterem
        int fora = 0;
        for (PlanetaBillsManifesto.Conferir c : manifesto.conferir()) {
            // Looks up the registry name of the block currently at the manifest point; the point
            // matches only if that name equals the expected id string exactly.
            ResourceLocation nome = ForgeRegistries.BLOCKS.getKey(
                    planeta.m_8055_(new BlockPos(c.x(), c.y(), c.z())).m_60734_());
            if (nome != null && nome.toString().equals(c.bloco())) continue;
            fora++;
            PlanetaBillsConfig.LOG.error("{} conferência: em {} {} {} esperava {}, achei {}",
                    "[PlanetaBills]", c.x(), c.y(), c.z(), c.bloco(), nome);
        }
        // An empty point list counts as a failure. Example: 12 points with 1 mismatch gives fora =
        // 1 and INDISPONÍVEL; 12 with 0 gives DISPONÍVEL.
        boolean conferido = fora == 0 && !manifesto.conferir().isEmpty();
        PlanetaBillsEstado.conferido(conferido);
        if (PlanetaBillsConfig.get().ativo) {
            PlanetaBillsConfig.LOG.info("{} PLANETA DE BILLS PERMANENTE LIGADO (o padrão da 1.5). A dimensão {} fica no level.dat (tipo das arenas + gerador vazio: voltar o jar continua abrindo o mundo). Para DESLIGAR: config/dragonminez/planeta_bills.json com {\"ativo\": false} e reiniciar. Antes de trocar para um jar sem o planeta: /planetabills esvaziar (quem estiver lá volta para onde veio). Antes da 1ª visita: /planetabills preparar acende a luz aos poucos.",
                    "[PlanetaBills]", "dragonminez:planeta_bills");
        }
        // The trailing hint with the expected region path is added only when the check failed.
        PlanetaBillsConfig.LOG.info("{} planeta {} (versão {}, {} pontos conferidos, {} ruins){}",
                "[PlanetaBills]",
                conferido ? "DISPONÍVEL" : "INDISPONÍVEL",
                manifesto.versao(), manifesto.conferir().size(), fora,
                conferido ? "" : ": as regiões não estão em "
                        + DimensionType.m_196975_(NIVEL, iniciado.getServer().m_129843_(LevelResource.f_78182_))
                        .resolve("region")
                        + " (copie as de saida/planeta/region da frente t9 para lá com o servidor parado)");
    }

    @SubscribeEvent
    public static void parouPlanetaBills(ServerStoppedEvent parado) {
        // Resets every field the other handlers rely on, so a later server start in the same
        // process begins with no leftover offers, queue, manifest or commands.
        PlanetaBillsEstado.conferido(false);
        manifesto = null;
        OFERTA.clear();
        tick = 0;
        PREPARAR.clear();
        preparando = null;
        CONFERIR.clear();
        comandos = false;
    }

    @SubscribeEvent
    public static void tiquePlanetaBills(TickEvent.ServerTickEvent tique) {
        // The event fires in two phases; counting only END keeps tick at one step per server tick.
        if (tique.phase != TickEvent.Phase.END || tique.getServer() == null) return;
        tick++;
        // Runs once every 40 ticks, on the ticks where the remainder is 23.
        if (tick % 40L == 23L) PlanetaBillsConfig.talvezRecarregar();
        // Preparation advances on even ticks only, one chunk per step, so 100 queued chunks take
        // about 200 ticks.
        if (!PREPARAR.isEmpty() && tick % 2L == 0L) prepararPasso(tique.getServer());
        // Everything below runs once every 10 ticks, on ticks where the remainder is 3.
        if (tick % 10L != 3L) return;

        ServerLevel level = tique.getServer().m_129880_(NIVEL);
        // An unloaded planet or an empty one needs no per-player work.
        if (level == null || level.m_6907_().isEmpty()) return;

        PlanetaBillsRegras regras = PlanetaBillsConfig.get();
        // cópia: devolver/levar mexe na lista de jogadores do nível
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            try {
                // When the planet is no longer available, everyone there is sent back on each
                // pass; a failed return is simply retried 10 ticks later.
                if (!disponivel()) { devolver(player, "planetabills.devolvido"); continue; }

                // With voltaSemAcesso off, pending arrivals are no longer sent back, so the
                // pending mark is just dropped.
                if (CONFERIR.contains(player.m_20148_()) && !regras.voltaSemAcesso) {
                    CONFERIR.remove(player.m_20148_());
                }
                // recém-chegado sem acesso volta; enquanto o personagem está pendente, espera
                if (CONFERIR.contains(player.m_20148_()) && !CharacterSlotStorageGate.isPending(player)) {
                    // The mark is cleared when access is OK, the player is an invited guest, or
                    // the return worked; a failed return keeps the mark for the next pass.
                    if (acesso(player) == PlanetaBillsRegras.Acesso.OK
                            || ViaAprendizConvidados.convidado(player.m_20148_())
                            || devolver(player, "planetabills.devolvido")) {
                        CONFERIR.remove(player.m_20148_());
                    }
                    // A checked player skips the rescue check on this pass.
                    continue;
                }
                // The rules decide from the player's current height whether to put them back at
                // the manifest's arrival point.
                if (regras.resgatar(player.m_20186_())) {
                    PlanetaBillsManifesto m = manifesto;
                    if (m != null) {
                        levar(player, level, m.chegada());
                        player.m_5661_(Component.m_237115_("planetabills.resgate")
                                .m_130940_(ChatFormatting.AQUA), false);
                    }
                }
            } catch (RuntimeException e) {
                // Any failure for one player is swallowed so the rest are still handled; the
                // warning is logged only on passes where tick leaves 3 mod 1200, at most once
                // every 1200 ticks.
                if ((tick % 1200L) == 3L) {
                    PlanetaBillsConfig.LOG.warn("{} tique: {}",
                            "[PlanetaBills]", e.toString());
                }
            }
        }
    }

    @SubscribeEvent
    public static void entrouPlanetaBills(PlayerEvent.PlayerLoggedInEvent entrou) {
        // Only players who log in while already on the planet are handled.
        if (!(entrou.getEntity() instanceof ServerPlayer player) || !noPlaneta(player)) return;
        // The login rule gets true for being on the planet plus current availability; anything
        // other than DEVOLVER defers the decision to the tick's access check.
        if (PlanetaBillsConfig.get().noLogin(true, disponivel())
                == PlanetaBillsRegras.Login.DEVOLVER) {
            devolver(player, "planetabills.devolvido");
        } else {
            CONFERIR.add(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void chegouPlanetaBills(PlayerEvent.PlayerChangedDimensionEvent trocou) {
        // CHEGANDO.remove returns true only when the travel code marked this player, and it also
        // consumes the mark, so a later arrival by other means is queued again.
        if (trocou.getTo() == NIVEL && trocou.getEntity() instanceof ServerPlayer player) {
            if (CHEGANDO.remove(player.m_20148_())) return;
            CONFERIR.add(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void saiuPlanetaBills(PlayerEvent.PlayerLoggedOutEvent saiu) {
        // Drops every per-player entry so the maps do not keep players who left.
        OFERTA.remove(saiu.getEntity().m_20148_());
        CONFERIR.remove(saiu.getEntity().m_20148_());
        CHEGANDO.remove(saiu.getEntity().m_20148_());
    }

    /** Aceitou missão que precisa do planeta sem ter acesso: oferece a ida. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void comecouPlanetaBills(DMZEvent.QuestStartEvent comecou) {
        // Lowest priority, so a cancel from any other listener is already visible here.
        if (comecou.isCanceled() || comecou.getPlayer() == null || !disponivel()) return;
        if (noPlaneta(comecou.getPlayer())) return;
        PlanetaBillsRegras regras = PlanetaBillsConfig.get();
        if (!regras.abrePara(comecou.getQuestKey())) return;
        ServerPlayer player = comecou.getPlayer();
        // This uses the three-argument access check without the NPC fallback that acesso(player)
        // adds.
        if (regras.acesso(disponivel(), player.m_20310_(2),
                concluidas(player)) == PlanetaBillsRegras.Acesso.OK) return;
        // The offer is forced, skipping the OFERTA cooldown, and made only when the NPC helper
        // reports something missing for this quest.
        if (PlanetaBillsNpcs.faltaNoEspaco(comecou.getQuestKey(), comecou.getQuest())) {
            ofertar(player, true, true);
        }
    }

    /** Concluiu uma missão: oferece a ida ou a volta conforme as regras. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void concluiuPlanetaBills(DMZEvent.QuestCompletedEvent terminou) {
        if (terminou.isCanceled() || terminou.getPlayer() == null || !disponivel()) return;
        ServerPlayer player = terminou.getPlayer();
        PlanetaBillsRegras regras = PlanetaBillsConfig.get();
        // The rule sees the quest key and whether the player is on the planet, and answers IR,
        // VOLTAR or neither.
        PlanetaBillsRegras.Oferta oferta = regras.aoConcluir(terminou.getQuestKey(), noPlaneta(player));
        // a missão recém-concluída ainda pode não constar nos dados do jogador
        Set<String> feitas = new HashSet<>(concluidas(player));
        // Adding the key makes a quest that just unlocked the planet count at once. Example: if
        // the stored set is {a} and the quest is b, access is tested with {a, b}.
        feitas.add(terminou.getQuestKey());
        // A way there is offered only when access already holds; a way back is offered with no
        // access test.
        if (oferta == PlanetaBillsRegras.Oferta.IR
                && regras.acesso(disponivel(), player.m_20310_(2),
                feitas) == PlanetaBillsRegras.Acesso.OK) {
            ofertar(player, true, true);
        } else if (oferta == PlanetaBillsRegras.Oferta.VOLTAR) {
            ofertar(player, false, true);
        }
    }

    /** Clique no Whis: abre a oferta no diálogo dele ou, sem diálogo, pela oferta comum. */
    @SubscribeEvent
    public static void clicouPlanetaBills(PlayerInteractEvent.EntityInteract interagiu) {
        // Client-side events and the off-hand event are dropped, so each click is handled once on
        // the server.
        if (interagiu.getLevel().m_5776_() || interagiu.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(interagiu.getEntity() instanceof ServerPlayer player) || !disponivel()) return;
        if (!ehWhis(interagiu.getTarget())) return;
        boolean noPlaneta = noPlaneta(player);
        // The last flag is computed only off the planet; a null direction means Whis has nothing
        // to offer.
        ViagemRegras.Sentido sentido = WhisDialogo.sentido(comandos, noPlaneta,
                !noPlaneta && acesso(player) == PlanetaBillsRegras.Acesso.OK);
        if (sentido == null) return;
        // Falls back to the ordinary offer, which still obeys the cooldown, when the dialogue
        // cannot open or its message fails to send.
        if (!dialogoAbre(player, interagiu.getTarget())
                || !ofertarNoDialogo(player, interagiu.getTarget().m_19879_(), sentido)) {
            ofertar(player, sentido == ViagemRegras.Sentido.IDA, false);
        }
    }

    /** Envia a oferta para a tela do cliente; sem comandos registrados não há tela a abrir. */
    public static boolean ofertarNaTela(ServerPlayer player, boolean ida) {
        // Screen offers need the commands; a send failure, including a linkage error, returns
        // false so the caller can fall back to chat.
        if (comandos && player != null) {
            try {
                SagaMotorRede.enviar(player, new SagaMotorS2C((byte) 23,
                        OfertaNaTela.mensagem(ida ? ViagemRegras.Sentido.IDA
                                : ViagemRegras.Sentido.VOLTA)));
                return true;
            } catch (RuntimeException | LinkageError e) {
                return false;
            }
        }
        // Without commands, nothing is sent but true is returned, so a caller treats the offer as
        // handled instead of posting chat text.
        return !comandos;
    }

    static boolean dialogoAbre(ServerPlayer player, Entity entity) {
        try {
            // False when the stats capability is absent, the character is not created yet, NPC
            // disposition reports a blocker, or any of this throws.
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> data.getStatus().isHasCreatedCharacter()).orElse(false)
                    && NpcDispositionService.getDialogueBlocker(player, entity) == null;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    static boolean ofertarNoDialogo(ServerPlayer player, int alvo, ViagemRegras.Sentido sentido) {
        try {
            // Uses the same message id as the screen offer, with a body built for the target
            // entity's id and the direction.
            SagaMotorRede.enviar(player, new SagaMotorS2C((byte) 23, WhisDialogo.mensagem(alvo, sentido)));
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    static boolean ehWhis(Entity entity) {
        if (entity == null) return false;
        // Matches by the registry id of the entity type, so any entity of that type counts,
        // whatever its name.
        ResourceLocation tipo = EntityType.m_20613_(entity.m_6095_());
        return tipo != null && "dragonminez:master_whis".equals(tipo.toString());
    }

    /** Oferece ir/voltar: primeiro pela tela, senão por mensagem clicável no chat. */
    static void ofertar(ServerPlayer player, boolean ida, boolean forcar) {
        // Without commands the chat fallback would run a missing command, so nothing is offered at
        // all.
        if (!comandos) return;
        long agora = System.currentTimeMillis();
        Long ultima = OFERTA.get(player.m_20148_());
        // A forced offer ignores the interval. Example: with ofertaIntervaloS = 30.0 the window is
        // 30000 ms, so a non-forced offer 10 s after the last one returns here.
        if (!forcar && ultima != null
                && agora - ultima < (long) (PlanetaBillsConfig.get().ofertaIntervaloS * 1000.0)) {
            return;
        }
        // The time is recorded before trying the screen, so the cooldown applies whether the
        // screen or the chat path is used.
        OFERTA.put(player.m_20148_(), agora);
        if (ofertarNaTela(player, ida)) return;
        // The chat fallback is a styled message that runs the matching subcommand when clicked and
        // shows a hint on hover.
        String comando = ida ? "/planetabills ir" : "/planetabills voltar";
        player.m_213846_(Component.m_237115_(ida ? "planetabills.oferta.ir" : "planetabills.oferta.voltar")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
                .m_130938_(style -> style.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, comando))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237115_(ida ? "planetabills.oferta.ir.dica" : "planetabills.oferta.voltar.dica")))));
    }

    static Set<String> concluidas(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // No stats data gives an empty immutable set; callers that add to it copy it first.
        return data == null ? Set.of() : data.getPlayerQuestData().getCompletedQuestIds();
    }

    static PlanetaBillsRegras.Acesso acesso(ServerPlayer player) {
        PlanetaBillsRegras regras = PlanetaBillsConfig.get();
        // First check with completed quests only; any answer other than SEM_MISSAO is final.
        PlanetaBillsRegras.Acesso acesso = regras.acesso(disponivel(), player.m_20310_(2), concluidas(player));
        if (acesso != PlanetaBillsRegras.Acesso.SEM_MISSAO) return acesso;
        // Only after a SEM_MISSAO is the check repeated with the NPC helper's answer for this
        // player as an extra argument.
        return regras.acesso(disponivel(), player.m_20310_(2), concluidas(player), PlanetaBillsNpcs.abrePlaneta(player));
    }

    static int ir(ServerPlayer player) {
        String recusa = podeIr(player);
        if (recusa != null) {
            recusar(player, recusa);
            return 0;
        }
        // The travel service may take over the trip (VIAJANDO) or refuse it; only other answers
        // move the player right here.
        ViagemServico.Resposta resposta = ViagemServico.pedir(player, ViagemRegras.Sentido.IDA);
        if (resposta == ViagemServico.Resposta.VIAJANDO) return 1;
        if (resposta == ViagemServico.Resposta.RECUSADA) return 0;
        // For an immediate move, being in combat refuses the trip with the "agora_nao" key.
        if (ViagemServico.emCombate(player)) {
            recusar(player, "planetabills.recusa.agora_nao");
            return 0;
        }
        // The 1 or 0 becomes the command's result.
        return irAgora(player, true) ? 1 : 0;
    }

    /** A chave da recusa, ou {@code null} se o jogador pode ir agora. */
    static String podeIr(ServerPlayer player) {
        // Order matters: the access refusal wins over the location checks. Example: SEM_MISSAO
        // becomes the key "planetabills.recusa.sem_missao".
        PlanetaBillsRegras.Acesso acesso = acesso(player);
        if (acesso != PlanetaBillsRegras.Acesso.OK) {
            return "planetabills.recusa." + acesso.name().toLowerCase(Locale.ROOT);
        }
        if (noPlaneta(player)) return "planetabills.recusa.ja_esta";
        // The player must be alive, not a spectator, outside the excluded dimensions and not in a
        // Champions instance; otherwise the answer is "agora_nao".
        if (player.m_6084_() && !player.m_5833_()
                && !SEM_VIAGEM.contains(player.m_9236_().m_46472_().m_135782_().toString())
                && !ChampionsInstanceService.isInstanced(player)) {
            // Null means the trip can go ahead: the level is loaded and the manifest is known.
            if (player.m_20194_().m_129880_(NIVEL) != null && manifesto != null) return null;
            return "planetabills.recusa.indisponivel";
        }
        return "planetabills.recusa.agora_nao";
    }

    /**
     * Repeats the podeIr check because callers from other classes can reach it without ir's
     * checks.
     */
    public static boolean irAgora(ServerPlayer player, boolean avisar) {
        String recusa = podeIr(player);
        if (recusa != null) {
            if (avisar) recusar(player, recusa);
            return false;
        }
        ServerLevel level = player.m_20194_().m_129880_(NIVEL);
        PlanetaBillsManifesto m = manifesto;
        if (level != null && m != null) {
            // The anchor is written before the move, so the return point is where the player stood
            // before leaving.
            gravarAncora(player);
            // The mark keeps the arrival from being queued in CONFERIR; removing it afterwards
            // clears it if the dimension-change event did not consume it.
            CHEGANDO.add(player.m_20148_());
            boolean levou = levar(player, level, m.chegada());
            CHEGANDO.remove(player.m_20148_());
            // The anchor written above stays in place even when the move failed.
            if (!levou) {
                if (avisar) recusar(player, "planetabills.recusa.falhou");
                return false;
            }
            if (avisar) {
                player.m_5661_(Component.m_237115_("planetabills.chegou").m_130940_(ChatFormatting.AQUA), false);
            }
            return true;
        }
        if (avisar) recusar(player, "planetabills.recusa.indisponivel");
        return false;
    }

    /** Ida deslocada da chegada por (dx, dz); {@code convidado} dispensa a checagem de acesso. */
    public static boolean irPelaVia(ServerPlayer player, boolean convidado, double dx, double dz) {
        // Non-guests go through the full podeIr check; guests skip only the access rule and still
        // face the other gates.
        if (!convidado) {
            if (podeIr(player) != null) return false;
        } else if (!disponivel() || noPlaneta(player) || !player.m_6084_() || player.m_5833_()
                || SEM_VIAGEM.contains(player.m_9236_().m_46472_().m_135782_().toString())
                || ChampionsInstanceService.isInstanced(player)) {
            return false;
        }
        ServerLevel level = player.m_20194_().m_129880_(NIVEL);
        PlanetaBillsManifesto m = manifesto;
        if (level == null || m == null) return false;
        double[] chegada = m.chegada();
        // The offset goes onto a copy so the manifest's own arrival array is left unchanged.
        // Example: arrival (0, 100, 0) with dx = 3, dz = -2 gives (3, 100, -2) with the same yaw
        // and pitch.
        double[] destino = chegada.clone();
        destino[0] += dx;
        destino[2] += dz;
        try {
            // An offset point that the helper rejects, or a helper that throws, falls back to the
            // plain arrival point.
            if (!HerdeiroAlvos.destinoSeguro(level, new Vec3(destino[0], destino[1], destino[2]))) {
                destino = chegada.clone();
            }
        } catch (RuntimeException | LinkageError e) {
            destino = chegada.clone();
        }
        // Same anchor and CHEGANDO handling as irAgora.
        gravarAncora(player);
        CHEGANDO.add(player.m_20148_());
        boolean levou = levar(player, level, destino);
        CHEGANDO.remove(player.m_20148_());
        return levou;
    }

    public static boolean temAcesso(ServerPlayer player) {
        return player != null && acesso(player) == PlanetaBillsRegras.Acesso.OK;
    }

    /**
     * Command entry for returning; it answers 1 for a return done or handed to the travel service,
     * and 0 otherwise.
     */
    static int voltar(ServerPlayer player) {
        if (!noPlaneta(player)) {
            recusar(player, "planetabills.recusa.nao_esta");
            return 0;
        }
        // Mirrors ir: the travel service can take over or refuse before the direct return below.
        ViagemServico.Resposta resposta = ViagemServico.pedir(player, ViagemRegras.Sentido.VOLTA);
        if (resposta == ViagemServico.Resposta.VIAJANDO) return 1;
        if (resposta == ViagemServico.Resposta.RECUSADA) return 0;
        return devolver(player, "planetabills.voltou") ? 1 : 0;
    }

    public static boolean voltarAgora(ServerPlayer player) {
        // Silent return: the null key means no chat message on success.
        return noPlaneta(player) && devolver(player, null);
    }

    static void recusar(ServerPlayer player, String chave) {
        // Refusal keys are shown in yellow; success keys use aqua.
        player.m_5661_(Component.m_237115_(chave).m_130940_(ChatFormatting.YELLOW), false);
    }

    /** Grava de onde o jogador partiu, para devolvê-lo ao mesmo ponto. */
    static void gravarAncora(ServerPlayer player) {
        // The anchor holds the dimension id, position, facing and a millisecond timestamp under a
        // single persistent-data key, replacing any earlier anchor.
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Dim", player.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128347_("X", player.m_20185_());
        tag.m_128347_("Y", player.m_20186_());
        tag.m_128347_("Z", player.m_20189_());
        tag.m_128350_("Yaw", player.m_146908_());
        tag.m_128350_("Pitch", player.m_146909_());
        tag.m_128356_("Em", System.currentTimeMillis());
        player.getPersistentData().m_128365_("DmzPlanetaBillsV15", tag);
    }

    /** Devolve à âncora gravada; sem ela, ao respawn do jogador ou à Terra dos jogadores. */
    static boolean devolver(ServerPlayer player, String chave) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return false;
        ServerLevel destino = null;
        Vec3 pos = null;
        // The current yaw and a level pitch are kept if the fallback to the respawn point is used.
        float yaw = player.m_146908_();
        float pitch = 0.0F;
        // Type 10 is the NBT compound id, so a missing key or one of another type skips the
        // anchor.
        if (player.getPersistentData().m_128425_("DmzPlanetaBillsV15", 10)) {
            CompoundTag tag = player.getPersistentData().m_128469_("DmzPlanetaBillsV15");
            ResourceLocation dim = ResourceLocation.m_135820_(tag.m_128461_("Dim"));
            ServerLevel ancora = dim == null ? null
                    : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
            Vec3 ponto = new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
            // The anchor is used only when its level is loaded, is not the planet or an excluded
            // dimension, and every coordinate is finite.
            if (ancora != null && ancora.m_46472_() != NIVEL
                    && !SEM_VIAGEM.contains(ancora.m_46472_().m_135782_().toString())
                    && Double.isFinite(ponto.f_82479_) && Double.isFinite(ponto.f_82480_)
                    && Double.isFinite(ponto.f_82481_)) {
                destino = ancora;
                pos = ponto;
                yaw = tag.m_128457_("Yaw");
                pitch = tag.m_128457_("Pitch");
            }
        }
        if (destino == null) {
            // A missing respawn position, a respawn level that is not loaded, or a respawn inside
            // the planet or an excluded dimension all fall back to the players' Earth.
            BlockPos respawn = player.m_8961_();
            ServerLevel nivel = respawn == null ? null : server.m_129880_(player.m_8963_());
            if (nivel == null || nivel.m_46472_() == NIVEL
                    || SEM_VIAGEM.contains(nivel.m_46472_().m_135782_().toString())) {
                nivel = terraDosJogadores(server);
                respawn = nivel.m_220360_();
            }
            destino = nivel;
            // Centers on the block and lifts slightly. Example: respawn (10, 64, -3) gives (10.5,
            // 64.1, -2.5).
            pos = new Vec3(respawn.m_123341_() + 0.5, respawn.m_123342_() + 0.1, respawn.m_123343_() + 0.5);
        }
        // Packs the target into the five-slot array levar expects: x, y, z, yaw, pitch.
        boolean levou = levar(player, destino, new double[]{pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, pitch});
        if (levou) {
            // The anchor is removed only after a real arrival, so a failed return can use it again
            // on the next tick.
            player.getPersistentData().m_128473_("DmzPlanetaBillsV15");
            if (chave != null) {
                player.m_5661_(Component.m_237115_(chave).m_130940_(ChatFormatting.AQUA), false);
            }
        } else {
            PlanetaBillsConfig.LOG.warn("{} não consegui tirar {} do planeta (plugin recusou o teleporte?): tento de novo no próximo tique",
                    "[PlanetaBills]", player.m_36316_().getName());
        }
        return levou;
    }

    /**
     * The players' Earth is used unless its helper returns null, returns the planet itself, or
     * throws; then the server's overworld is used.
     */
    static ServerLevel terraDosJogadores(MinecraftServer server) {
        try {
            ServerLevel level = TerraDosJogadores.nivel(server);
            if (level != null && level.m_46472_() != NIVEL) return level;
        } catch (RuntimeException e) {
            // cai no overworld
        }
        return server.m_129783_();
    }

    /** Teleporta para {x, y, z, yaw, pitch} e diz se o jogador de fato chegou. */
    static boolean levar(ServerPlayer player, ServerLevel level, double[] destino) {
        // Any runtime failure from the move is logged and then judged by where the player ended
        // up.
        try {
            player.m_8127_();
            // A move within the same level goes through ArenasRetorno.posicionar; a different
            // level takes the cross-level teleport.
            if (player.m_9236_() == level) {
                ArenasRetorno.posicionar(player, new Vec3(destino[0], destino[1], destino[2]),
                        (float) destino[3], (float) destino[4]);
            } else {
                player.m_8999_(level, destino[0], destino[1], destino[2], (float) destino[3], (float) destino[4]);
            }
            // Clears the player's velocity and fall distance so the old motion does not carry over
            // to the new place.
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            player.f_19864_ = true;
        } catch (RuntimeException e) {
            PlanetaBillsConfig.LOG.warn("{} teleporte de {} recusado: {}",
                    "[PlanetaBills]", player.m_36316_().getName(), e.toString());
        }
        // Success means the player is in the target level and within 2 blocks of the point
        // (squared distance below 4), so a silently ignored teleport also counts as a failure.
        return player.m_9236_() == level
                && player.m_20182_().m_82531_(destino[0], destino[1], destino[2]) < 4.0;
    }

    @SubscribeEvent
    public static void comandosPlanetaBills(RegisterCommandsEvent event) {
        // Reads the config straight from disk, since command registration can come before the
        // server-start load; the flag also gates the offers and viagemPossivel.
        comandos = PlanetaBillsConfig.lerAgora().ativo;
        if (!comandos) return;
        // ir and voltar are open to every player; conferir, esvaziar and preparar require
        // permission level 2.
        event.getDispatcher().register(Commands.m_82127_("planetabills")
                .then(Commands.m_82127_("ir")
                        .executes(context -> ir(context.getSource().m_81375_())))
                .then(Commands.m_82127_("voltar")
                        .executes(context -> voltar(context.getSource().m_81375_())))
                .then(Commands.m_82127_("conferir").requires(stack -> stack.m_6761_(2))
                        .executes(PlanetaBillsServico::conferir))
                .then(Commands.m_82127_("esvaziar").requires(stack -> stack.m_6761_(2))
                        .executes(PlanetaBillsServico::esvaziar))
                .then(Commands.m_82127_("preparar").requires(stack -> stack.m_6761_(2))
                        .executes(PlanetaBillsServico::preparar)));
    }

    private static int conferir(CommandContext<CommandSourceStack> context) {
        // Read-only status report; the command returns 1 only when the planet is available.
        ServerLevel level = context.getSource().m_81377_().m_129880_(NIVEL);
        PlanetaBillsManifesto m = manifesto;
        PlanetaBillsRegras regras = PlanetaBillsConfig.get();
        // An empty visual setting is reported as midday.
        String msg = "[T9] Planeta de Bills — ativo: " + regras.ativo + " | dimensão: "
                + (level == null ? "NÃO existe" : "existe") + " | construção: "
                + (m == null ? "sem manifesto no jar" : "versão " + m.versao()) + " | "
                + (disponivel() ? "DISPONÍVEL" : "INDISPONÍVEL") + " | jogadores lá: "
                + (level == null ? 0 : level.m_6907_().size()) + " | céu: "
                + (regras.visual.isEmpty() ? "meio-dia" : regras.visual) + " | pvp: " + regras.pvp
                + (PlanetaBillsConfig.ultimoErro().isEmpty() ? ""
                : " | ERRO no planeta_bills.json: " + PlanetaBillsConfig.ultimoErro());
        context.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return disponivel() ? 1 : 0;
    }

    /**
     * Returns only players who are online on the planet; the message notes that offline ones are
     * handled at login.
     */
    private static int esvaziar(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().m_81377_().m_129880_(NIVEL);
        int tirados = 0;
        int recusados = 0;
        if (level != null) {
            // Iterates over a copy because each return removes the player from the level's list.
            for (ServerPlayer player : List.copyOf(level.m_6907_())) {
                if (devolver(player, "planetabills.devolvido")) {
                    tirados++;
                } else {
                    recusados++;
                }
            }
        }
        String msg = "[T9] " + tirados + " jogador(es) tirado(s) do planeta"
                + (recusados > 0 ? "; " + recusados + " recusado(s) (plugin?): rode de novo" : "")
                + ". Quem estiver DESLOGADO no planeta volta sozinho no login enquanto este jar estiver no servidor.";
        // The true flag also shares the result with other operators.
        context.getSource().m_288197_(() -> Component.m_237113_(msg), true);
        return tirados;
    }

    /**
     * Fills the chunk queue that the tick handler works through; only one run can be active at a
     * time.
     */
    private static int preparar(CommandContext<CommandSourceStack> context) {
        PlanetaBillsManifesto m = manifesto;
        if (!disponivel() || m == null) {
            context.getSource().m_81352_(Component.m_237113_("[T9] planeta indisponível (/planetabills conferir)"));
            return 0;
        }
        if (!PREPARAR.isEmpty()) {
            context.getSource().m_81352_(Component.m_237113_("[T9] já preparando: faltam " + PREPARAR.size()));
            return 0;
        }
        // The chunk list comes from the manifest bounds; the source is kept to receive progress
        // messages.
        PREPARAR.addAll(PlanetaBillsRegras.chunksDoPlaneta(m.limites()));
        prepararTotal = PREPARAR.size();
        preparando = context.getSource();
        // The minute estimate uses integer division plus one. Example: 1200 chunks give
        // 1200*2/20/60 + 1 = 3 minutes at 20 TPS.
        String msg = "[T9] preparando " + prepararTotal
                + " chunks do planeta, 1 a cada 2 tiques (rode com o servidor calmo; ~"
                + (prepararTotal * 2 / 20 / 60 + 1) + " min a 20 TPS, mais a 7 TPS)";
        context.getSource().m_288197_(() -> Component.m_237113_(msg), true);
        return prepararTotal;
    }

    /** Carrega o próximo chunk da fila e avisa o progresso a cada 10%. */
    private static void prepararPasso(MinecraftServer server) {
        ServerLevel level = server.m_129880_(NIVEL);
        // poll removes the head; a missing level, an empty queue or a planet that became
        // unavailable stops the run and clears the queue.
        int[] chunk = PREPARAR.poll();
        if (level == null || chunk == null || !disponivel()) {
            PREPARAR.clear();
            preparando = null;
            return;
        }
        try {
            // A chunk that fails to load is logged and skipped; the run goes on with the next one.
            level.m_6325_(chunk[0], chunk[1]);
        } catch (RuntimeException e) {
            PlanetaBillsConfig.LOG.warn("{} preparar {} {}: {}",
                    "[PlanetaBills]", chunk[0], chunk[1], e.toString());
        }
        // Progress is reported every tenth of the total and at the end. Example: 1200 chunks
        // report every 120; with 5 chunks the step is max(1, 0) = 1, so every chunk reports.
        int feitos = prepararTotal - PREPARAR.size();
        if (preparando != null && (PREPARAR.isEmpty() || feitos % Math.max(1, prepararTotal / 10) == 0)) {
            String msg = "[T9] preparar: " + feitos + "/" + prepararTotal
                    + (PREPARAR.isEmpty() ? " — pronto (a luz fica gravada quando cada chunk descarrega)" : "");
            try {
                preparando.m_288197_(() -> Component.m_237113_(msg), true);
            } catch (RuntimeException e) {
                // quem pediu pode ter saído
            }
            // The source is dropped after the final message so a new run can start fresh.
            if (PREPARAR.isEmpty()) preparando = null;
        }
    }
}
