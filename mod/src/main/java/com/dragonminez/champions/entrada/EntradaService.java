/*
 * Runs a per-player "hall" session that holds a player at a scenario point while an EntradaMaquina
 * state machine steps through language choice, character selection or creation, and release.
 * Sessions live in SESSOES, keyed by UUID. Client packets arrive through receber; the machine
 * answers with an Efeito, and aplicar turns it into a packet, a Core call or a further effect.
 * abrir and chegar save the player's flight state in the session and in persistent NBT, hide the
 * player and teleport them, and encerrar undoes all of that. Each server tick re-pins held players
 * and advances the machine, while high-priority listeners cancel combat, interaction, item,
 * chat-command and fall events for anyone with a session.
 */
package com.dragonminez.champions.entrada;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.champions.api.entrada.ChampionsEntradaEvent;
import com.dragonminez.champions.character.CharacterSlotGuards;
import com.dragonminez.champions.character.CharacterSlotService;
import com.dragonminez.champions.character.CharacterSpawnPolicy;
import com.dragonminez.champions.character.CharacterSpawnService;
import com.dragonminez.champions.entrada.EntradaMaquina.Efeito;
import com.dragonminez.champions.entrada.EntradaMaquina.Estado;
import com.dragonminez.champions.entrada.comando.EntradaPermissoes;
import com.dragonminez.champions.entrada.net.EntradaC2S;
import com.dragonminez.champions.entrada.net.EntradaS2C;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.salas.SalasApi;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Every member is static and the constructor is private; the annotation registers the listener
 * methods on the Forge event bus.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EntradaService {

    /**
     * Persistent quick-entry preference. Action 4 writes it, and rapida reads it when a session
     * opens.
     */
    public static final String NBT_RAPIDA = "dmz_entrada_rapida";

    /**
     * Persistent byte packed by marcaDoVoo. chegar sets it on the first arrival and encerrar
     * removes it, so if it is still present at login, the last session ended without encerrar and
     * login restores flight from it.
     */
    public static final String NBT_VOO = "dmz_entrada_voo";

    /**
     * Persistent flag that forces the language step. idiomaEscolhido treats the player as
     * undecided while it is set, and a recorded language choice removes it.
     */
    public static final String NBT_IDIOMA = "dmz_entrada_idioma";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Used only by config.sortear to draw a scenario.
     */
    private static final Random RANDOM = new Random();

    /**
     * Active sessions. A UUID counts as held (preso, bloqueiaChat) from abrir until encerrar or
     * the tick sweep removes it.
     */
    private static final Map<UUID, Sessao> SESSOES = new ConcurrentHashMap<>();

    /**
     * UUIDs removed from other players' tab lists. The add and remove results let esconder and
     * mostrar skip repeated packets.
     */
    private static final Set<UUID> ESCONDIDOS = ConcurrentHashMap.newKeySet();

    /**
     * Players with a Core action running inside comBypass. bloqueiaTroca lets them through while
     * the rest of the session stays blocked.
     */
    private static final Set<UUID> TROCANDO = new HashSet<>();

    /**
     * Slot that was active when creation was reported finished. jaJogado compares it with the
     * current slot, and a successful CRIAR_SLOT clears it.
     */
    private static final Map<UUID, Integer> CRIACAO_CONCLUIDA = new ConcurrentHashMap<>();

    /**
     * Window for the second Voltar click that deletes a fresh slot. The message shows it divided
     * by 1000, as 10 seconds.
     */
    static final long CONFIRMA_VOLTAR_MS = 10_000L;

    /**
     * First words of commands that comando treats as chat. The match is on the lower-cased first
     * word.
     */
    private static final Set<String> CHAT = Set.of(
            "msg", "tell", "w", "me", "say", "teammsg", "tm");

    /**
     * Makes iniciar add the blockers and call EntradaCore.instalar only once, even when
     * ServerAboutToStartEvent fires again.
     */
    private static boolean bloqueioInstalado;

    /**
     * System property. Only a trimmed value of "false" (any case) turns it off, and an unset
     * property counts as on.
     */
    public static final String PROP_SALAO_PRESO = "dragonminez.champions.salaoPreso";

    /**
     * System property read by spawnDireto. It defaults to "true".
     */
    public static final String PROP_SPAWN_DIRETO = "dragonminez.champions.entrada.spawnDireto";

    // bits 0-2: mayfly, flying, voo de ki; bits 3-5: id do modo de jogo + 1 (0 = desconhecido)
    static byte marcaDoVoo(boolean mayfly, boolean flying, boolean kiVoo, int modo) {
        // Example: mayfly=true, flying=false, kiVoo=true, modo=1 gives 1|0|4|(2<<3) = 21. A mode
        // outside 0..3 stores 0 in the high bits, which later decodes to -1. The largest value,
        // 7|(4<<3) = 39, fits in a byte.
        return (byte) ((mayfly ? 1 : 0)
                | (flying ? 2 : 0)
                | (kiVoo ? 4 : 0)
                | ((modo >= 0 && modo <= 3 ? (modo + 1) : 0) << 3));
    }

    static int modoDaMarca(byte marca) {
        // Decoding 21: 21>>3 = 2, &7 = 2, minus 1 = mode 1. A mark written for an unknown mode
        // gives -1, and login passes that on as a null mode.
        return ((marca >> 3) & 7) - 1;
    }

    // bit 0: mayfly, bit 1: flying
    static int vooDeSaida(boolean mesmoModo, boolean permiteVoo, boolean espectador,
                          boolean mayfly, boolean flying, boolean kiVoo, boolean kiVoandoAgora) {
        // When the current mode flies natively or is spectator, mayfly is always kept on. flying
        // stays on only for spectator, or when the mode is unchanged and the player was flying.
        // Example: same creative mode with flying=false gives 1.
        if (permiteVoo) {
            return 1 | (espectador || (mesmoModo && flying) ? 2 : 0);
        }
        // Otherwise mayfly returns only if ki flight is active now, or the mode is unchanged and
        // the stored mayfly did not come from ki flight. Example: same survival mode, mayfly=true,
        // kiVoo=true, not ki-flying now gives 0, so both flags go off.
        boolean devePermitir = kiVoandoAgora || (mesmoModo && mayfly && !kiVoo);
        return (devePermitir ? 1 : 0) | (devePermitir && flying ? 2 : 0);
    }

    /**
     * False when the stats capability is missing; otherwise it reports whether the "fly" skill is
     * active.
     */
    private static boolean kiVoando(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getSkills().isSkillActive("fly"))
                .orElse(false);
    }

    /**
     * Writes back the abilities saved before the hall, adjusted by vooDeSaida. A null modo
     * (unknown) counts as the same mode, and the comparison uses the game mode at exit, which may
     * have changed during the session.
     */
    private static void devolverVoo(ServerPlayer player, @Nullable GameType modo,
                                    boolean mayfly, boolean flying, boolean kiVoo) {
        Abilities permissoes = player.m_150110_();
        GameType modoAtual = player.f_8941_.m_9290_();
        int voo = vooDeSaida(modo == null || modo == modoAtual,
                modoAtual.m_46408_() || modoAtual == GameType.SPECTATOR,
                modoAtual == GameType.SPECTATOR,
                mayfly, flying, kiVoo, kiVoando(player));
        permissoes.f_35936_ = (voo & 1) != 0;
        permissoes.f_35935_ = (voo & 2) != 0;
        player.m_6885_();
    }

    private EntradaService() {}


    /**
     * Needs both a session and a machine that reports being in the hall; a session in any other
     * state gives false.
     */
    public static boolean noSalao(UUID uuid) {
        Sessao s = SESSOES.get(uuid);
        return s != null && s.m.noSalao();
    }

    /**
     * Uses the linear, case-insensitive name search in porNome.
     */
    public static boolean noSalao(String nome) {
        Sessao s = porNome(nome);
        return s != null && s.m.noSalao();
    }

    public static boolean primeiraVez(String nome) {
        Sessao s = porNome(nome);
        return s != null && s.m.primeiraVez();
    }

    /**
     * A null player, or one whose stats are still loading, never gets creation. With no session
     * the UUID variant allows it.
     */
    public static boolean permiteCriacao(ServerPlayer player) {
        return player != null && !carregando(player) && permiteCriacao(player.m_20148_());
    }

    static boolean permiteCriacao(UUID uuid) {
        Sessao s = SESSOES.get(uuid);
        return s == null || s.m.permiteCriacao();
    }

    /**
     * Marks the session so that soltar, through CharacterSpawnPolicy, may send the player to a
     * spawn. The result tells the caller whether any session was there to mark.
     */
    public static boolean personagemTrocado(ServerPlayer player) {
        Sessao s = SESSOES.get(player.m_20148_());
        if (s == null) {
            return false;
        }
        s.personagemTrocado = true;
        return true;
    }

    public static boolean trocandoNoSalao(ServerPlayer player) {
        return player != null && trocandoNoSalao(player.m_20148_());
    }

    /**
     * Needs both a TROCANDO entry and a live session; a leftover TROCANDO entry alone gives false.
     */
    static boolean trocandoNoSalao(UUID uuid) {
        return uuid != null && TROCANDO.contains(uuid) && SESSOES.containsKey(uuid);
    }

    public static String fase(UUID uuid) {
        Sessao s = SESSOES.get(uuid);
        // The lower-cased state name, or an empty string when there is no session or it is not in
        // the hall.
        return s != null && s.m.noSalao() ? s.m.estado().name().toLowerCase(Locale.ROOT) : "";
    }

    public static boolean escondido(UUID uuid) {
        return ESCONDIDOS.contains(uuid);
    }

    /**
     * Any session blocks chat, in every machine state.
     */
    public static boolean bloqueiaChat(UUID uuid) {
        return uuid != null && SESSOES.containsKey(uuid);
    }

    public static boolean bloqueiaTroca(ServerPlayer player) {
        return player != null && bloqueiaTroca(player.m_20148_());
    }

    /**
     * Blocks switching in the hall, except while comBypass is running a Core action for this
     * player.
     */
    static boolean bloqueiaTroca(UUID uuid) {
        return noSalao(uuid) && !TROCANDO.contains(uuid);
    }

    public static boolean disponivel() {
        EntradaConfig c = EntradaConfig.atual();
        // True only when the config is on and at least one active scenario name has a scenario
        // definition.
        return c.ligada && c.ativos.stream().anyMatch(c.cenarios::containsKey);
    }

    /**
     * Returns the first session whose name matches, ignoring case. A null name or no match gives
     * null.
     */
    private static @Nullable Sessao porNome(@Nullable String nome) {
        if (nome == null) {
            return null;
        }
        for (Sessao s : SESSOES.values()) {
            if (s.nome.equalsIgnoreCase(nome)) {
                return s;
            }
        }
        return null;
    }

    public static boolean pedirVoltaAoSalao(ServerPlayer player) {
        // True is also returned when a session already exists, or when a guard blocks and error 1
        // has been sent. False means the hall is unavailable or abrir failed.
        if (player == null || !disponivel()) {
            return false;
        }
        if (SESSOES.containsKey(player.m_20148_())) {
            return true;
        }
        Component guarda = guarda(player);
        if (guarda != null) {
            com.dragonminez.common.network.NetworkHandler.sendToPlayer(
                    EntradaS2C.erro((byte) 1, guarda), player);
            return true;
        }
        return abrir(player, true, false);
    }

    @Nullable
    public static String levarAoSalao(ServerPlayer player) {
        if (player == null) {
            return "offline";
        }
        if (!disponivel()) {
            return "unavailable";
        }
        if (SESSOES.containsKey(player.m_20148_())) {
            return "already in the hall";
        }
        Component guarda = guarda(player);
        if (guarda != null) {
            return "blocked: " + guarda.getString();
        }
        return abrir(player, true, false) ? null : "the scenario dimension does not exist";
    }

    public static void pedirIdioma(ServerPlayer player) {
        // Sets NBT_IDIOMA so that the next pass through the hall asks for the language again.
        player.getPersistentData().m_128379_(NBT_IDIOMA, true);
    }

    @Nullable
    public static String liberar(ServerPlayer player) {
        Sessao s = player == null ? null : SESSOES.get(player.m_20148_());
        if (s == null || !s.m.noSalao()) {
            return "not in the hall";
        }
        if (s.m.teste) {
            return "admin test session";
        }
        if (!criado(player)) {
            return "no character yet (the creation cannot be skipped)";
        }
        if (s.m.sair() != Efeito.SOLTAR) {
            return "busy (" + s.m.estado().name().toLowerCase(Locale.ROOT) + ")";
        }
        soltar(player, s);
        return null;
    }

    private static boolean idiomaEscolhido(ServerPlayer player) {
        // The language counts as chosen only when a preference is configured and no re-ask flag is
        // pending.
        return ChampionsLanguagePreference.isConfigured(player)
                && !player.getPersistentData().m_128471_(NBT_IDIOMA);
    }

    public static @Nullable Component guarda(ServerPlayer player) {
        // Checks in order: the dragon-carrier exit reason, the character-slot block, then
        // EntradaCore.guarda. The first one that is not null wins; the first two become
        // translatable Components. Null means nothing blocks.
        String dragon = com.dragonminez.champions.dragon.DragonCarrierGuard.motivoSaida(player);
        if (dragon != null) {
            return Component.m_237115_(dragon);
        }

        String carregandoSlots = CharacterSlotGuards.blockKey(player,
                StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null));
        if (carregandoSlots != null) {
            return Component.m_237115_("message.dragonminez.character_slots.block." + carregandoSlots);
        }

        return EntradaCore.guarda(player);
    }


    public static boolean testar(ServerPlayer player) {
        // Opens a test session with voltando=false, so the player is teleported at once. Because
        // teste is set, a return point is still recorded. Returns false if a session already
        // exists or opening fails.
        return !SESSOES.containsKey(player.m_20148_()) && abrir(player, false, true);
    }

    public static void previsualizar(ServerPlayer player, Cenario cena) {
        // Sends a single phase-0 packet carrying the scenario's effective music without creating
        // any session.
        com.dragonminez.common.network.NetworkHandler.sendToPlayer(new EntradaS2C(
                (byte) 0, false, EntradaConfig.atual().comMusicaEfetiva(cena), -1, null, (byte) 0,
                false, false, true, null), player);
    }


    private static boolean abrir(ServerPlayer player, boolean voltando, boolean teste) {
        // Draws a scenario and resolves its dimension before building anything. If either step
        // fails, no session is created and the result is false.
        EntradaConfig config = EntradaConfig.atual();
        Cenario cenario = config.sortear(RANDOM);
        if (cenario == null) {
            return false;
        }
        ServerLevel level = nivel(player.f_8924_, cenario.dimensao());
        if (level == null) {
            LOGGER.warn("[Entrada] o cenário '{}' aponta para uma dimensão que não existe: {}",
                    cenario.nome(), cenario.dimensao());
            return false;
        }

        Sessao s = new Sessao(player.m_20148_(), player.m_36316_().getName(),
                new EntradaMaquina(voltando, teste, rapida(player), config.tempos), cenario);
        // Only return and test sessions get a return point. A first login has none, so soltar
        // falls back to its spawn logic.
        if (voltando || teste) {
            s.volta = Volta.de(player);
        }
        // Kept so that desfazerCriacao can tell whether the active slot changed during the
        // session.
        s.slotInicial = EntradaCore.slotAtivo(player);
        // Registered before any teleport, so event listeners that fire during chegar already see
        // the player as held.
        SESSOES.put(s.id, s);

        // A returning player is pinned where they stand and gets phase 6. chegar runs later, when
        // the machine answers CHEGAR_AO_SALAO.
        if (voltando) {
            s.dim = player.m_9236_().m_46472_();
            s.pos = player.m_20182_();
            s.yaw = player.m_146908_();
            enviar(player, s, (byte) 6, null);
        } else {
            chegar(player, s, level);
        }
        return true;
    }

    private static void chegar(ServerPlayer player, Sessao s, ServerLevel level) {
        // Moves the player into the scenario and pins them at its point. Flight is saved only on
        // the first arrival, so a later arrival cannot overwrite the original state with the hover
        // that voar forces. The NBT copy is what login restores if the session ends without
        // encerrar.
        Cenario c = s.c;

        if (!s.guardou) {
            s.guardou = true;
            s.mayfly = player.m_150110_().f_35936_;
            s.flying = player.m_150110_().f_35935_;
            s.modo = player.f_8941_.m_9290_();
            s.kiVoo = kiVoando(player);
            player.getPersistentData()
                    .m_128344_(NBT_VOO, marcaDoVoo(s.mayfly, s.flying, s.kiVoo, s.modo.m_46392_()));
        }
        esconder(player);

        // Sets the pin target that segurar enforces every tick.
        s.dim = level.m_46472_();
        s.pos = new Vec3(c.x(), c.y(), c.z());
        s.yaw = c.yaw();

        if (player.m_20159_()) {
            player.m_8127_();
        }
        player.m_8999_(level, c.x(), c.y(), c.z(), c.yaw(), 0f);
        // Forces hover right after the teleport, so the player does not fall from the scenario
        // point.
        voar(player);
        player.m_6842_(true);
        // The machine is told about the arrival before the roster and the phase-0 packet go out.
        s.m.chegou();
        EntradaCore.enviarRoster(player);
        enviar(player, s, (byte) 0, null);
        postar(new ChampionsEntradaEvent.HallEnter(player, s.m.voltouDoEsc, s.m.teste, c.nome()));
    }

    private static void postar(ChampionsEntradaEvent evento) {
        // A listener that throws is logged and swallowed, so the session flow goes on.
        try {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(evento);
        } catch (RuntimeException e) {
            LOGGER.warn("[Entrada] um ouvinte do {} falhou", evento.getClass().getSimpleName(), e);
        }
    }


    public static void receber(ServerPlayer player, EntradaC2S pacote) {
        // Routes client actions. Action 4 (quick entry) is stored even without a session. Every
        // other action is dropped unless the session is in the hall.
        Sessao s = SESSOES.get(player.m_20148_());

        if (pacote.acao == 4) {
            player.getPersistentData().m_128379_(NBT_RAPIDA, pacote.valor);
            if (s != null) {
                s.m.rapida(pacote.valor);
            }
            return;
        }

        if (s == null || !s.m.noSalao()) {
            return;
        }

        switch (pacote.acao) {
            case 0 -> {
                // While stats are loading, "ready" is only remembered. The tick replays it once
                // loading ends.
                if (carregando(player)) {
                    s.prontoPendente = true;
                } else {
                    aplicar(player, s, s.m.pronto(criado(player), idiomaEscolhido(player)));
                }
            }
            case 3 -> aplicar(player, s, s.m.pular());
            case 1 -> {
                // The language is stored only when the machine answers GRAVAR_IDIOMA outside a
                // test. Storing it clears NBT_IDIOMA and syncs the client, and aplicar then chains
                // on to the next phase.
                String idioma = ChampionsLanguagePreference.normalize(pacote.idioma);
                Efeito efeito = s.m.idioma(ChampionsLanguagePreference.isSupported(idioma));
                if (efeito == Efeito.GRAVAR_IDIOMA && !s.m.teste) {
                    ChampionsLanguagePreference.set(player, idioma);
                    player.getPersistentData().m_128473_(NBT_IDIOMA);
                    com.dragonminez.common.network.NetworkHandler.sendToPlayer(
                            new com.dragonminez.common.network.S2C.ChampionsLanguageSyncS2C(
                                    ChampionsLanguagePreference.get(player), true), player);
                }
                aplicar(player, s, efeito);
            }
            case 2 -> aplicar(player, s, s.m.entrar(pacote.slot));
            case 5 -> aplicar(player, s, s.m.criar(pacote.slot));
            case 6 -> aplicar(player, s, s.m.criado(criado(player)));
            case 7 -> {
                Efeito efeito;
                // Cancelling creation is refused while stats are loading, or when the packet's
                // slot is not the active slot.
                if (carregando(player) || pacote.slot != EntradaCore.slotAtivo(player)) {
                    efeito = Efeito.FORA_DE_HORA;
                } else {
                    // o Voltar que apaga o slot recém-criado pede um segundo clique dentro do prazo
                    if (s.m.estado() == EntradaMaquina.Estado.CRIACAO && !s.m.teste
                            && !criado(player) && !jaJogado(player)
                            && EntradaCore.podeDesfazerCriacao(player)
                            && EntradaCore.desfazerApaga()) {
                        // The first click arms the window. A click at time t stores t+10000. A
                        // second click at t+4000 passes confirmaVoltar and clears the deadline,
                        // while a click at t+12000 only arms it again.
                        long agora = System.currentTimeMillis();
                        if (!confirmaVoltar(s.voltarConfirmaAte, agora)) {
                            s.voltarConfirmaAte = agora + CONFIRMA_VOLTAR_MS;
                            com.dragonminez.common.network.NetworkHandler.sendToPlayer(
                                    EntradaS2C.erro((byte) 5,
                                            Component.m_237110_(
                                                    "championscore.character.block.create_cancel_confirm",
                                                    CONFIRMA_VOLTAR_MS / 1000)), player);
                            return;
                        }
                        s.voltarConfirmaAte = 0L;
                    }
                    // The second argument tells the machine whether selection has another
                    // character to go back to.
                    efeito = s.m.cancelarCriacao(criado(player),
                            EntradaCore.temSelecao() && EntradaCore.temOutroPersonagem(player));
                }
                if (efeito == Efeito.FORA_DE_HORA) {
                    com.dragonminez.common.network.NetworkHandler.sendToPlayer(
                            EntradaS2C.erro((byte) 5, null), player);
                    return;
                }
                // Going back to selection without a created character first undoes the new slot,
                // then the phase packet follows.
                if (efeito == Efeito.FASE_SELECAO && !criado(player)) {
                    desfazerCriacao(player, s);
                }
                aplicar(player, s, efeito);
            }
            default -> {}
        }
    }

    private static void aplicar(ServerPlayer player, Sessao s, Efeito e) {
        // Turns a machine effect into side effects. Several cases call aplicar again with the
        // machine's next effect, so one packet can step through several phases. Effects with no
        // case do nothing.
        switch (e) {
            case FASE_IDIOMA -> enviar(player, s, (byte) 2, null);
            case FASE_CRIACAO -> {
                try {
                    // Any Throwable from the news hook is ignored, so the creation phase still
                    // opens.
                    com.dragonminez.champions.novidades.NovidadesServidor.antesDaSelecao(
                            player, s.m.teste, s.m.voltouDoEsc);
                } catch (Throwable ignored) {}
                enviar(player, s, (byte) 3, null);
            }
            // After a language is stored, the flow goes on to selection or creation, depending on
            // the current state.
            case GRAVAR_IDIOMA -> aplicar(player, s, s.m.estado() == Estado.SELECAO
                    ? Efeito.FASE_SELECAO : Efeito.FASE_CRIACAO);
            case FASE_SELECAO -> {
                // Without Core selection, this acts like entering with slot -1.
                if (!EntradaCore.presente()) {
                    aplicar(player, s, s.m.entrar(-1));
                    break;
                }
                EntradaCore.enviarRoster(player);
                try {
                    com.dragonminez.champions.novidades.NovidadesServidor.antesDaSelecao(
                            player, s.m.teste, s.m.voltouDoEsc);
                } catch (Throwable ignored) {}
                enviar(player, s, (byte) 1, null);
            }
            case COMECAR_ENTRAR -> enviar(player, s, (byte) 4, null);
            case TROCAR -> {
                // Test sessions skip the Core switch. Otherwise the guard applies only when
                // exigeGuarda asks for it. A failure sends error 2 with the reason and leaves the
                // machine where it was.
                if (s.m.teste) {
                    aplicar(player, s, s.m.trocou(true));
                    break;
                }
                EntradaCore.Resultado troca = comBypass(player,
                        EntradaMaquina.exigeGuarda(
                                salaoPresoLigado(), s.m.voltouDoEsc, s.m.teste, s.m.slotPedido(),
                                EntradaCore.slotAtivo(player), carregando(player)),
                        () -> EntradaCore.trocar(player, s.m.slotPedido()));
                if (!troca.ok()) {
                    com.dragonminez.common.network.NetworkHandler.sendToPlayer(
                            EntradaS2C.erro((byte) 2, troca.motivo()), player);
                    break;
                }
                aplicar(player, s, s.m.trocou(criado(player)));
            }
            case CRIAR_SLOT -> {
                if (s.m.teste) {
                    aplicar(player, s, s.m.criacaoAberta());
                    break;
                }
                // Creation always runs with the guard enforced. On success the completion mark and
                // the Voltar deadline are cleared, so jaJogado sees the new slot as unplayed.
                EntradaCore.Resultado criacao = comBypass(player, true,
                        () -> EntradaCore.criar(player, s.m.slotPedido()));
                if (!criacao.ok()) {
                    com.dragonminez.common.network.NetworkHandler.sendToPlayer(
                            EntradaS2C.erro((byte) 3, criacao.motivo()), player);
                    break;
                }
                CRIACAO_CONCLUIDA.remove(player.m_20148_());
                s.voltarConfirmaAte = 0L;
                aplicar(player, s, s.m.criacaoAberta());
            }
            case CHEGAR_AO_SALAO -> {
                // A session with no scenario, or whose dimension is gone, is ended with
                // announcement and gets error 4.
                ServerLevel destino = s.c == null ? null : nivel(player.f_8924_, s.c.dimensao());
                if (destino != null) {
                    chegar(player, s, destino);
                    break;
                }
                encerrar(player, s, true);
                com.dragonminez.common.network.NetworkHandler.sendToPlayer(
                        EntradaS2C.erro((byte) 4, null), player);
            }
            case SOLTAR -> soltar(player, s);
            default -> {
            }
        }
    }

    private static void desfazerCriacao(ServerPlayer player, Sessao sessao) {
        // Undoes the slot just created. It does nothing in tests, when the Core cannot undo, or
        // when the character was already played.
        if (sessao.m.teste || !EntradaCore.podeDesfazerCriacao(player)) {
            return;
        }
        if (jaJogado(player)) {
            LOGGER.info("[Entrada] {}: o Voltar da criação não desfaz um personagem já jogado (slot {})",
                    player.m_36316_().getName(), EntradaCore.slotAtivo(player));
            return;
        }
        EntradaCore.Resultado desfeito = comBypass(player, true,
                () -> EntradaCore.desfazerCriacao(player));
        // On failure the new slot stays active; the reason is logged, and when one is given it is
        // also sent to the client as error 2.
        if (!desfeito.ok()) {
            LOGGER.info("[Entrada] {}: a criação não foi desfeita ({}); o slot novo segue ativo",
                    player.m_36316_().getName(),
                    desfeito.motivo() == null ? "sem motivo" : desfeito.motivo().getString());
            if (desfeito.motivo() != null) {
                com.dragonminez.common.network.NetworkHandler.sendToPlayer(
                        EntradaS2C.erro((byte) 2, desfeito.motivo()), player);
            }
            return;
        }
        // On success, personagemTrocado tells whether the active slot now differs from the one at
        // the start, which decides where soltar sends the player.
        sessao.personagemTrocado = EntradaCore.slotAtivo(player) != sessao.slotInicial;
    }

    // marca o jogador como "trocando" enquanto a ação do Core roda; sem guarda, os bloqueios são ignorados
    private static EntradaCore.Resultado comBypass(ServerPlayer player, boolean troca,
                                                   java.util.function.Supplier<EntradaCore.Resultado> acao) {
        UUID uuid = player.m_20148_();
        // The UUID stays in TROCANDO for both the guard check and the action. The finally block
        // removes it even when the action throws.
        TROCANDO.add(uuid);
        try {
            Component guarda = guarda(player);
            // With troca false, a guard is only logged and the action runs anyway.
            if (!troca) {
                if (guarda != null) {
                    LOGGER.info("[Entrada] {} continua com o personagem ativo apesar de \"{}\" "
                            + "(login: continuar não é troca) [SALAO-PRESO 1.4.1]", player.m_36316_().getName(),
                            guarda.getString());
                }
                guarda = null;
            }
            return guarda == null ? acao.get() : new EntradaCore.Resultado(false, guarda);
        } catch (RuntimeException | LinkageError erro) {
            LOGGER.warn("[Entrada] a troca do Core falhou", erro);
            return new EntradaCore.Resultado(false, null);
        } finally {
            TROCANDO.remove(uuid);
        }
    }

    private static void soltar(ServerPlayer player, Sessao s) {
        // Releases the player. CharacterSpawnPolicy decides whether they go to an external spawn
        // or back to the return point.
        boolean primeiraVez = s.m.primeiraVez();
        boolean voltouDoEsc = s.m.voltouDoEsc;
        boolean destinoExterno = CharacterSpawnPolicy.needsSpawn(s.m.teste, primeiraVez, s.personagemTrocado);
        if (!destinoExterno && s.volta != null) {
            s.volta.ir(player);
        }
        // Position is taken after the return jump and before the API fires, so the check below can
        // tell whether any listener moved the player.
        ServerLevel levePosicaoSalao = player.m_284548_();
        Vec3 posicaoSalao = player.m_20182_();
        if (!s.m.teste) {
            com.dragonminez.champions.api.entrada.ChampionsEntradaApi.disparar(
                    s.nome, primeiraVez, voltouDoEsc);
        }
        if (destinoExterno) {
            // If moving to the spawn fails, the machine gets saidaRecusada, the client gets error
            // 2, and the session is kept.
            if (!CharacterSpawnService.moveToSpawn(player)) {
                aplicar(player, s, s.m.saidaRecusada());
                com.dragonminez.common.network.NetworkHandler.sendToPlayer(
                        EntradaS2C.erro((byte) 2, null), player);
                return;
            }
        } else if (s.volta == null && player.m_284548_() == levePosicaoSalao
                && player.m_20182_().m_82557_(posicaoSalao) < 0.25d) {
            // ninguém moveu o jogador para fora do salão: vai para o spawn do mundo
            String destino = EntradaConfig.atual().destinoPadrao;
            // Falls back to the world spawn, centred on the block, when direct spawn is off, the
            // destination is "mundo", or stayOrMoveToSpawn fails.
            if (!spawnDireto(destino)
                    || !CharacterSpawnService.stayOrMoveToSpawn(player)) {
                ServerLevel esperado = player.f_8924_.m_129783_();
                BlockPos spawn = esperado.m_220360_();
                player.m_8999_(esperado, spawn.m_123341_() + 0.5, spawn.m_123342_(),
                        spawn.m_123343_() + 0.5, esperado.m_220361_(), 0f);
            }
        }
        // The session is ended before the Enter event and the final phase-5 packet, which carries
        // the position after all moves.
        encerrar(player, s, true);
        postar(new ChampionsEntradaEvent.Enter(player, primeiraVez, voltouDoEsc, s.m.teste));

        if (destinoExterno) {
            CharacterSlotService.afterSwitchSaved(player);
        }

        if (s.m.teste) {
            com.dragonminez.common.network.NetworkHandler.sendToPlayer(
                    new com.dragonminez.common.network.S2C.AppearanceSyncS2C(player), player);
        }

        com.dragonminez.common.network.NetworkHandler.sendToPlayer(
                EntradaS2C.fase((byte) 5, primeiraVez, null, EntradaCore.slotAtivo(player),
                        player.m_20182_(), s.m.rapida(), voltouDoEsc, s.m.teste), player);
    }


    private static void enviar(ServerPlayer player, Sessao s, byte fase, @Nullable Vec3 atendente) {
        // Music is sent only with phase 0 (arrival) and phase 6 (start of a return); every other
        // phase sends null.
        boolean comMusica = fase == 0 || fase == 6;
        com.dragonminez.common.network.NetworkHandler.sendToPlayer(
                EntradaS2C.fase(fase, s.m.primeiraVez(),
                        comMusica ? EntradaConfig.atual().comMusicaEfetiva(s.c) : null,
                        EntradaCore.slotAtivo(player), atendente, s.m.rapida(),
                        s.m.voltouDoEsc, s.m.teste), player);
    }


    private static void esconder(ServerPlayer player) {
        // A false result from add means the player is already hidden, so nothing is sent again.
        // The remove packet goes to every other online player.
        if (!ESCONDIDOS.add(player.m_20148_())) {
            return;
        }
        player.m_284548_().m_7726_().m_8385_(player);

        ClientboundPlayerInfoRemovePacket remove = new ClientboundPlayerInfoRemovePacket(List.of(player.m_20148_()));
        for (ServerPlayer outro : player.f_8924_.m_6846_().m_11314_()) {
            if (outro != player) {
                outro.f_8906_.m_9829_(remove);
            }
        }
    }

    private static void mostrar(ServerPlayer player, boolean anunciar) {
        // The UUID always leaves ESCONDIDOS. With anunciar false (logout, stop) no packets go out,
        // and only viewers allowed by EntradaPermissoes.podeVer get the add packet.
        if (!ESCONDIDOS.remove(player.m_20148_()) || !anunciar) {
            return;
        }
        ClientboundPlayerInfoUpdatePacket add = ClientboundPlayerInfoUpdatePacket.m_247122_(List.of(player));
        for (ServerPlayer outro : player.f_8924_.m_6846_().m_11314_()) {
            if (outro != player && EntradaPermissoes.podeVer(outro, player)) {
                outro.f_8906_.m_9829_(add);
            }
        }
        player.m_284548_().m_7726_().m_8385_(player);
    }


    // mantém o jogador parado no ponto do salão enquanto a sessão durar
    private static void segurar(ServerPlayer player, Sessao s) {
        // Nothing is pinned until a dimension has been set, and nothing happens if that dimension
        // is gone.
        if (s.dim == null) {
            return;
        }
        ServerLevel level = player.f_8924_.m_129880_(s.dim);
        if (level == null) {
            return;
        }

        if (player.m_20159_()) {
            player.m_8127_();
        }
        // A player in a different dimension is teleported. In the same dimension, a drift beyond
        // 0.2 blocks (squared distance 0.04) goes back through CombatTeleport.
        if (player.m_9236_() != level) {
            player.m_8999_(level, s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_, s.yaw, 0f);
        } else if (player.m_20182_().m_82557_(s.pos) > 0.04d) {
            com.dragonminez.champions.combat.CombatTeleport.move(player, s.pos.f_82479_, s.pos.f_82480_,
                    s.pos.f_82481_, s.yaw);
        }

        // Velocity and f_19789_ are reset every tick while the player is held.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0f;
        // In the VOLTANDO state hover is no longer forced.
        if (s.m.estado() != Estado.VOLTANDO) {
            voar(player);
            if (!player.m_20145_()) {
                player.m_6842_(true);
            }
        }
    }

    private static void voar(ServerPlayer player) {
        // Grants mayfly and, when the player is airborne, flying. It returns early when mayfly is
        // already on and the player is flying or on the ground, so an unchanged state sends no
        // update each tick.
        Abilities habilidades = player.m_150110_();
        boolean noChao = player.m_20096_();
        if (habilidades.f_35936_ && (habilidades.f_35935_ || noChao)) {
            return;
        }
        habilidades.f_35936_ = true;
        if (!noChao) {
            habilidades.f_35935_ = true;
        }
        player.m_6885_();
    }


    private static void encerrar(ServerPlayer player, Sessao s, boolean anunciar) {
        // Removing the session first makes preso and the blockers stop matching. If flight was
        // saved, it is restored and NBT_VOO is deleted so login will not restore it a second time.
        SESSOES.remove(s.id);
        if (s.guardou) {
            devolverVoo(player, s.modo, s.mayfly, s.flying, s.kiVoo);
            player.m_6842_(player.m_21023_(MobEffects.f_19609_));
            player.getPersistentData().m_128473_(NBT_VOO);
        }
        mostrar(player, anunciar);
    }


    @SubscribeEvent
    public static void iniciar(ServerAboutToStartEvent event) {
        // The config is reloaded from the config folder on every server start.
        EntradaConfig.carregar(FMLPaths.CONFIGDIR.get().resolve("dragonminez/entrada.json"));

        if (!bloqueioInstalado) {
            bloqueioInstalado = true;
            PrestigeCinematicService.BLOCKERS.add(player -> bloqueiaTroca(player.m_20148_()));
            com.dragonminez.champions.cosmos.travessia.TravessiaService.BLOCKERS.add(
                    player -> noSalao(player.m_20148_()));
            com.dragonminez.champions.galactic.cinematic.GalacticCinematicService.BLOCKERS.add(
                    player -> noSalao(player.m_20148_()));

            EntradaCore.instalar();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!ESCONDIDOS.isEmpty()) {
            player.f_8906_.m_9829_(new ClientboundPlayerInfoRemovePacket(List.copyOf(ESCONDIDOS)));
        }

        // restaura o voo guardado caso a sessão anterior tenha caído sem encerrar
        if (player.getPersistentData().m_128441_(NBT_VOO)) {
            byte marca = player.getPersistentData().m_128445_(NBT_VOO);
            int modoId = modoDaMarca(marca);
            devolverVoo(player, modoId < 0 ? null : GameType.m_46393_(modoId),
                    (marca & 1) != 0, (marca & 2) != 0, (marca & 4) != 0);
            player.getPersistentData().m_128473_(NBT_VOO);
        }

        // Resuming an instance, a ghost, a boss room (only while salaoPreso is on) or a room takes
        // precedence over the hall. Any of them, or a failed abrir, makes the login send error 4.
        boolean retomada = false;
        try {
            retomada = com.dragonminez.champions.instance.ChampionsInstanceService.isInstanced(player)
                    || com.dragonminez.champions.entrada.EntradaCore.fantasma(player);
        } catch (RuntimeException ignorada) {
            retomada = false;
        }
        if (!retomada && salaoPresoLigado()) {
            retomada = voltaParaSalaDoBoss(player);
        }
        if (!retomada) retomada = voltaParaSala(player);
        if (retomada || !abrir(player, false, false)) {
            com.dragonminez.common.network.NetworkHandler.sendToPlayer(
                    EntradaS2C.erro((byte) 4, null), player);
        }
    }

    static boolean salaoPresoLigado() {
        // Only the literal "false" turns it off; an unset property or any other value leaves it
        // on.
        return !"false".equalsIgnoreCase(
                System.getProperty(PROP_SALAO_PRESO, "true").trim());
    }

    static boolean spawnDireto(String destino) {
        return spawnDireto(System.getProperty(PROP_SPAWN_DIRETO, "true"), destino);
    }

    public static boolean spawnDiretoEfetivo(String destino) {
        return spawnDireto(destino);
    }

    static boolean spawnDireto(String local, String destino) {
        // Examples: ("FALSE ", "spawn") gives false, (null, "x") gives true, and ("true", "mundo")
        // gives false.
        return !"false".equalsIgnoreCase(local == null ? "true" : local.trim())
                && !"mundo".equals(destino);
    }

    @SuppressWarnings("checkstyle:IllegalCatch")
    private static boolean voltaParaSalaDoBoss(ServerPlayer player) {
        try { return com.dragonminez.champions.bosses.fenda.SalaServico.voltaNoLogin(player); }
        catch (RuntimeException | LinkageError ignorada) { return false; }
    }

    @SuppressWarnings("checkstyle:IllegalCatch")
    private static boolean voltaParaSala(ServerPlayer player) {
        try { return SalasApi.voltaNoLogin(player); }
        catch (RuntimeException | LinkageError ignorada) { return false; }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Sessao s = SESSOES.get(event.getEntity().m_20148_());
        if (s != null && event.getEntity() instanceof ServerPlayer player) {
            encerrar(player, s, false);
        }
        ESCONDIDOS.remove(event.getEntity().m_20148_());
        CRIACAO_CONCLUIDA.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morte(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Sessao s = SESSOES.get(player.m_20148_());
        if (s != null) {
            encerrar(player, s, true);
        }
    }

    @SubscribeEvent
    public static void parar(ServerStoppingEvent event) {
        for (Sessao s : List.copyOf(SESSOES.values())) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(s.id);
            if (player != null) {
                encerrar(player, s, false);
            }
        }
        SESSOES.clear();
        ESCONDIDOS.clear();
        TROCANDO.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SESSOES.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        for (Sessao s : List.copyOf(SESSOES.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(s.id);
            if (player == null) {
                SESSOES.remove(s.id);
                ESCONDIDOS.remove(s.id);
                continue;
            }
            // Sessions outside the hall stay registered but are neither pinned nor ticked.
            if (!s.m.noSalao()) {
                continue;
            }
            segurar(player, s);

            boolean carregando = carregando(player);
            if (s.prontoPendente && !carregando) {
                s.prontoPendente = false;
                aplicar(player, s, s.m.pronto(criado(player), idiomaEscolhido(player)));
            }

            // The identity check skips the tick when replaying the pending "ready" has just ended
            // or replaced this session.
            if (!carregando && SESSOES.get(s.id) == s) {
                aplicar(player, s, s.m.tick(criado(player), idiomaEscolhido(player)));
            }
        }
    }

    private static boolean carregando(ServerPlayer player) {
        // Loading means the stats capability is not present yet, or the slot storage gate is still
        // pending.
        return !StatsProvider.get(StatsCapability.INSTANCE, player).isPresent()
                || com.dragonminez.champions.character.CharacterSlotStorageGate.isPending(player);
    }



    public static void criacaoConcluida(ServerPlayer player) {
        // Records the slot that is active now, so jaJogado can recognise it later.
        if (player != null) {
            CRIACAO_CONCLUIDA.put(player.m_20148_(), EntradaCore.slotAtivo(player));
        }
    }

    static boolean jaJogado(ServerPlayer player) {
        // Played means the completed-creation slot matches the active slot, or the dragon wish
        // state has its "Recreating" flag set.
        Integer slot = CRIACAO_CONCLUIDA.get(player.m_20148_());
        if (slot != null && slot == EntradaCore.slotAtivo(player)) {
            return true;
        }
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(s -> s.getDragonWishState().m_128471_("Recreating"))
                .orElse(false);
    }

    static boolean confirmaVoltar(long confirmaAte, long agora) {
        // Zero means no window is armed; a click exactly at the deadline still counts.
        return confirmaAte > 0L && agora <= confirmaAte;
    }

    private static boolean criado(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(s -> s.getStatus().isHasCreatedCharacter()).orElse(false);
    }

    private static boolean rapida(ServerPlayer player) {
        return player.getPersistentData().m_128471_(NBT_RAPIDA);
    }

    static @Nullable ServerLevel nivel(MinecraftServer server, String dimensao) {
        // An id that does not parse gives null, and so does a dimension the server does not have.
        ResourceLocation id = ResourceLocation.m_135820_(dimensao);
        return id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }


    private static boolean preso(@Nullable net.minecraft.world.entity.Entity entity) {
        // Any session, in any machine state, counts as held.
        return entity instanceof ServerPlayer p && SESSOES.containsKey(p.m_20148_());
    }

    private static void cancelar(net.minecraftforge.eventbus.api.Event event,
                                 @Nullable net.minecraft.world.entity.Entity gatilho) {
        if (preso(gatilho)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        // Cancels the event when the held player is either the target or the entity the damage
        // source returns.
        if (preso(event.getEntity()) || preso(event.getSource().m_7639_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void dano(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        if (preso(event.getEntity()) || preso(event.getSource().m_7639_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void golpe(net.minecraftforge.event.entity.player.AttackEntityEvent event) {
        cancelar(event, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarBloco(net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        cancelar(event, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void baterBloco(net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock event) {
        cancelar(event, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarItem(net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem event) {
        cancelar(event, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarEntidade(net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        cancelar(event, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarEntidadeEm(net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific event) {
        cancelar(event, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void quebrar(net.minecraftforge.event.level.BlockEvent.BreakEvent event) {
        cancelar(event, event.getPlayer());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void colocar(net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent event) {
        cancelar(event, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void coletar(net.minecraftforge.event.entity.player.EntityItemPickupEvent event) {
        cancelar(event, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void coletarXp(net.minecraftforge.event.entity.player.PlayerXpEvent.PickupXp event) {
        cancelar(event, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void largar(net.minecraftforge.event.entity.item.ItemTossEvent event) {
        // Cancels the toss and gives the tossed entity's stack back through the player's
        // inventory.
        if (!preso(event.getPlayer())) {
            return;
        }
        event.setCanceled(true);
        event.getPlayer().m_150109_().m_36054_(event.getEntity().m_32055_().m_41777_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void alvo(net.minecraftforge.event.entity.living.LivingChangeTargetEvent event) {
        // Cancels retargeting only when the new target is a held player.
        cancelar(event, event.getNewTarget());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void queda(net.minecraftforge.event.entity.living.LivingFallEvent event) {
        cancelar(event, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void comando(net.minecraftforge.event.CommandEvent event) {
        // Only command sources whose entity is held are checked. Example: "/Msg bob hi" becomes
        // "Msg bob hi", whose first word "msg" is in CHAT, so it is cancelled; other commands
        // pass.
        if (!preso(event.getParseResults().getContext().getSource().m_81373_())) {
            return;
        }
        String cabeca = event.getParseResults().getReader().getString().trim();
        if (cabeca.startsWith("/")) {
            cabeca = cabeca.substring(1);
        }
        int espaco = cabeca.indexOf(' ');
        if (CHAT.contains((espaco < 0 ? cabeca : cabeca.substring(0, espaco)).toLowerCase(Locale.ROOT))) {
            event.setCanceled(true);
        }
    }

    static void sessaoDeTeste(UUID id, String nome, EntradaMaquina fase) {
        // Test sessions have no scenario, so a CHEGAR_AO_SALAO effect would end them.
        SESSOES.put(id, new Sessao(id, nome, fase, null));
    }

    static void trocandoDeTeste(UUID alvo, boolean on) {
        if (on) {
            TROCANDO.add(alvo);
        } else {
            TROCANDO.remove(alvo);
        }
    }

    static void limparTestes() {
        SESSOES.clear();
        ESCONDIDOS.clear();
        TROCANDO.clear();
    }


    /**
     * Snapshot of the dimension, position and rotation to return to; ir does nothing if the
     * dimension no longer exists.
     */
    private record Volta(ResourceKey<Level> dim, double x, double y, double z, float yaw, float pitch) {

        static Volta de(ServerPlayer player) {
            return new Volta(player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(),
                    player.m_20189_(), player.m_146908_(), player.m_146909_());
        }

        void ir(ServerPlayer player) {
            ServerLevel level = player.f_8924_.m_129880_(dim);
            if (level != null) {
                player.m_8999_(level, x, y, z, yaw, pitch);
            }
        }
    }

    /**
     * Mutable state of one player's session, created by abrir and read by the tick and by aplicar.
     */
    static final class Sessao {

        final UUID id;
        final String nome;
        final EntradaMaquina m;

        final @Nullable Cenario c;

        @Nullable Volta volta;

        /**
         * Pin target for segurar; while dim is null nothing is pinned.
         */
        ResourceKey<Level> dim;
        Vec3 pos = Vec3.f_82478_;
        float yaw;
        /**
         * Set once flight has been saved; encerrar restores flight only when it is set.
         */
        boolean guardou;
        boolean mayfly;
        boolean flying;
        /**
         * A "ready" received while loading, waiting for the tick to replay it.
         */
        boolean prontoPendente;
        boolean personagemTrocado;

        @Nullable GameType modo;
        boolean kiVoo;

        /**
         * -1 until abrir stores the slot that was active at opening.
         */
        int slotInicial = -1;
        /**
         * Deadline in epoch milliseconds for the second Voltar click; 0 means no window is armed.
         */
        long voltarConfirmaAte;

        Sessao(UUID id, String nome, EntradaMaquina m, @Nullable Cenario c) {
            this.id = id;
            this.nome = nome;
            this.m = m;
            this.c = c;
        }
    }
}
