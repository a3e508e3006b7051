/*
 * Runs the server side of a group trip. A player who holds the tree node opens a trip either to
 * the Planeta Bills destination or to one of the star points they saved earlier, and nearby
 * eligible players get a clickable invitation. When the invite window ends, or the leader starts
 * early, the group channels. After a fixed delay everyone departs together and lands in a ring
 * around the target. Two static maps hold all the state: GRUPOS (group state by id) and SESSOES
 * (one ViagemMaquina-driven session per traveller). Commands, the server tick and Forge event
 * handlers change these maps along the path abrir → canalizar → grupoTique/partida → partirUm →
 * aplicar/fim.
 */
package com.dragonminez.champions.herdeiro.via;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.api.event.ChampionsPostureDamageEvent;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.herdeiro.HerdeiroArvore;
import com.dragonminez.champions.herdeiro.HerdeiroRede;
import com.dragonminez.champions.herdeiro.HerdeiroServico;
import com.dragonminez.champions.herdeiro.servidor.HerdeiroAlvos;
import com.dragonminez.champions.herdeiro.via.ViaAprendizConvidados.Fim;
import com.dragonminez.champions.herdeiro.via.ViaAprendizRegras.Abrir;
import com.dragonminez.champions.herdeiro.via.ViaAprendizRegras.Fixar;
import com.dragonminez.champions.herdeiro.via.ViaAprendizRegras.Levar;
import com.dragonminez.champions.herdeiro.via.ViaAprendizRegras.Motivo;
import com.dragonminez.champions.planetabills.PlanetaBillsServico;
import com.dragonminez.champions.planetabills.viagem.ViagemMaquina;
import com.dragonminez.champions.planetabills.viagem.ViagemMaquina.Acao;
import com.dragonminez.champions.planetabills.viagem.ViagemRoteiro;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.sagamotor.rede.SagaMotorS2C;
import com.dragonminez.common.events.DMZEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ViaAprendizServico {

    public static final byte TIPO_C2S = 5;

    /**
     * Tree node id. temTecnica requires both that the node exists in HerdeiroArvore and that the
     * player owns it, so removing the node from the tree disables the trip for everyone.
     */
    public static final String NO = "a_via";
    /**
     * Key under the player's PlayerPersisted compound where dados/gravar keep the cooldown
     * deadline (ProntaEm) and the saved star list (Estrelas).
     */
    public static final String NBT = "DmzViaAprendizV15";

    private static final String TAG = "[ViaAprendiz]";

    static final double RAIO_ORIGEM = 96.0;

    private ViaAprendizServico() {
    }

    /**
     * One traveller's live state, created in canalizar for the leader and each accepted member,
     * and removed from SESSOES when its machine cancels or concludes. The machine decides
     * transitions, and this class reacts to the returned action.
     */
    static final class Sessao {
        final int id;
        final ServerPlayer jogador;

        final ViaAprendizGrupo grupo;

        /**
         * Position in the departure order: canalizar numbers people in list order with the leader
         * first, so k == 0 marks the leader, sessoesDo sorts by it, and lugarNoAnel uses it to
         * pick the landing slot in the ring.
         */
        final int k;

        /**
         * Per-session state machine, started with the tick from agora(). The protection checks,
         * PARTINDO/NA_CORRENTE tests and the jaPartiu and chegouDeFato queries all read from it.
         */
        final ViagemMaquina maquina;

        /**
         * Dimension the player stood in when the session was built. While PARTINDO, passo fires
         * MUNDO and partirUm refuses to depart if the player is in any other dimension.
         */
        final ResourceKey<Level> origem;

        /**
         * Random seed sent to the client in the "inicio" packet. The server only passes it along
         * and never reads it.
         */
        final int semente;

        /**
         * Null until partirUm confirms arrival. A dimension change into this key is not treated as
         * leaving, and fim only shows the arrival message while the player is still in it.
         */
        ResourceKey<Level> destino;

        /**
         * True only around the teleport inside partirUm, so the dimension-change handler does not
         * turn the session's own jump into a MUNDO event.
         */
        boolean teleportando;

        /**
         * Set when the client reports action 4 while still PARTINDO. Instead of sending it then,
         * partirUm delivers SEM_CENA in place of TIQUE at the moment of departure.
         */
        boolean semCena;

        /**
         * Marks a member who had no Bills access but arrived there as a guest. partida counts
         * these for the leader, and fim shows them the remaining stay.
         */
        boolean convidado;

        /**
         * NaN until arrival. In andou, NaN makes the distance non-finite, so a session that never
         * landed is never seen as having walked away.
         */
        double chegadaX = Double.NaN;
        double chegadaZ = Double.NaN;

        Sessao(int id, ServerPlayer jogador, ViaAprendizGrupo grupo, int k,
               ViagemMaquina maquina, int semente) {
            this.id = id;
            this.jogador = jogador;
            this.grupo = grupo;
            this.k = k;
            this.maquina = maquina;
            this.semente = semente;
            // Taken at construction time, which is the moment the group starts channeling, not
            // when the invite was opened.
            this.origem = jogador.m_9236_().m_46472_();
        }

        /**
         * Leader test. It holds because canalizar always puts the leader first in the list it
         * numbers from 0.
         */
        boolean herdeiro() {
            return k == 0;
        }
    }

    /**
     * At most one session per player UUID. Removals use remove(key, value), so a late cleanup of
     * an old session cannot evict a newer one stored under the same player.
     */
    private static final Map<UUID, Sessao> SESSOES = new HashMap<>();

    /**
     * Insertion order is kept, so the tick loop, grupoDoHerdeiro and the status dump visit older
     * groups first.
     */
    private static final Map<Integer, ViaAprendizGrupo> GRUPOS = new LinkedHashMap<>();

    /**
     * Session ids are handed out from here and wrap in canalizar. The highest id issued is
     * 2_000_000_000, after which numbering restarts at 1_000_000_001. doCliente only acts when the
     * client echoes the current id.
     */
    private static int proximaSessao = 1_000_000_001;
    /**
     * Group ids start at 1 and are never reset, not even on server start. They are the numbers
     * carried by the aceitar/recusar chat buttons.
     */
    private static int proximoGrupo = 1;

    /**
     * Counts END-phase server ticks. It drives the 40-tick config check, the 10-tick guest sweep,
     * and the every-4 and every-8 tick checks in passo.
     */
    private static long tique;

    /**
     * Last seen value of the on/off switch. recarregou logs and resends tree state only when the
     * value flips.
     */
    private static boolean viaAntes = true;

    /**
     * Wall-clock time of the last action-bar warning per player, used by avisarConvidado to
     * rate-limit warnings to one per 4 s. Cleared on logout and at start and stop.
     */
    private static final Map<UUID, Long> AVISADO = new HashMap<>();

    /**
     * Wall-clock time of each player's last successful open. abrir adds ABRIR_RECARGA_MS to it,
     * giving a short lockout even when the main cooldown is zero.
     */
    private static final Map<UUID, Long> ULTIMA_ABERTURA = new HashMap<>();

    static final long ABRIR_RECARGA_MS = 5_000L;

    /**
     * Tick-based clock for every ViagemMaquina timing. Invite deadlines, cooldowns and guest stays
     * use System.currentTimeMillis instead, so the two clocks must not be mixed.
     */
    static long agora() {
        return ChampionsCombatClock.ticks();
    }

    /**
     * Reads the current config on every call, so a reload applies from the next call onwards
     * without touching live groups.
     */
    static ViaAprendizRegras cfg() {
        return ViaAprendizConfig.get();
    }

    /**
     * A player counts as travelling when they have a session, or when they lead or have accepted a
     * group that is still in CONVITE. Leaders of groups past CONVITE count only through their
     * session. Used to keep people out of two trips at once.
     */
    public static boolean viajando(Player jogador) {
        if (jogador == null) return false;
        if (SESSOES.containsKey(jogador.m_20148_())) return true;
        if (GRUPOS.isEmpty()) return false;
        for (ViaAprendizGrupo g : GRUPOS.values()) {
            if (g.estado() != ViaAprendizGrupo.Estado.CONVITE) continue;
            if (g.herdeiro.equals(jogador.m_20148_())) return true;
            if (g.aceitou(jogador.m_20148_())) return true;
        }
        return false;
    }

    /**
     * True only while the player's own machine reports protection. The damage handlers below apply
     * the same rule to both attacker and target.
     */
    public static boolean protegido(Player jogador) {
        Sessao sessao = jogador == null ? null : SESSOES.get(jogador.m_20148_());
        return sessao != null && sessao.maquina.protegido();
    }

    /**
     * Entry point for the key press. Any runtime or linkage failure in menu is logged with the
     * player's name instead of reaching the caller. Returns null on every path.
     */
    public static String tecla(ServerPlayer jogador) {
        try {
            menu(jogador);
        } catch (RuntimeException | LinkageError e) {
            ViaAprendizConfig.LOG.error("{} menu de {}", TAG, nome(jogador), e);
        }
        return null;
    }

    /**
     * Sends the trip menu as chat lines. If the trip is off, the player only gets a refusal. A
     * leader with an open invite sees its status with start/cancel buttons instead. Otherwise the
     * menu shows the cooldown, a Bills line if that destination is enabled, and one line per star
     * slot.
     */
    static void menu(ServerPlayer jogador) {
        ViaAprendizRegras c = cfg();
        if (!c.ativa) {
            recusar(jogador, Motivo.DESLIGADA);
            return;
        }
        ViaAprendizGrupo meuGrupo = grupoDoHerdeiro(jogador.m_20148_());
        if (meuGrupo != null && meuGrupo.estado() == ViaAprendizGrupo.Estado.CONVITE) {
            // Seconds left are rounded up: a deadline 12 300 ms away shows 13, and a past deadline
            // shows 0.
            jogador.m_213846_(Component.m_237110_("viaaprendiz.aberta", rumoTxt(meuGrupo.alvo),
                    meuGrupo.aceitos().size(), meuGrupo.max,
                    segundos(meuGrupo.prazoMs - System.currentTimeMillis()))
                    .m_130940_(ChatFormatting.AQUA)
                    .m_130946_(" ").m_7220_(botao("viaaprendiz.botao.partir", "/viaaprendiz partir", null, ChatFormatting.GREEN))
                    .m_130946_(" ").m_7220_(botao("viaaprendiz.botao.cancelar", "/viaaprendiz cancelar", null, ChatFormatting.RED)));
            return;
        }

        // Remaining cooldown comes from the stored ProntaEm deadline against the wall clock. A
        // positive value replaces the "ready" label with the time left.
        long espera = ViaAprendizRegras.recargaRestanteMs(dados(jogador).m_128454_("ProntaEm"), System.currentTimeMillis());
        jogador.m_213846_(Component.m_237115_("viaaprendiz.menu.titulo").m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD)
                .m_130946_(" ")
                .m_7220_(espera > 0
                        ? Component.m_237110_("viaaprendiz.menu.recarga", tempo(espera)).m_130940_(ChatFormatting.GRAY)
                        : Component.m_237115_("viaaprendiz.menu.pronta").m_130940_(ChatFormatting.GREEN)));
        // The invite radius is formatted once here for the hover hints, so 12.0 shows as "12".
        String r = fmt(c.raio);

        if (c.destinoLigado(ViaAprendizRegras.Destino.PLANETA_BILLS)) {
            MutableComponent linha = Component.m_237113_(" ✦ ").m_130940_(ChatFormatting.LIGHT_PURPLE)
                    .m_7220_(Component.m_237115_("viaaprendiz.menu.bills").m_130940_(ChatFormatting.WHITE))
                    .m_130946_(" ")
                    .m_7220_(botao("viaaprendiz.botao.abrir", "/viaaprendiz abrir bills",
                            Component.m_237110_("viaaprendiz.botao.abrir.dica", r), ChatFormatting.LIGHT_PURPLE));
            // The Bills line and its button are shown even without access. A grey note is
            // appended, and the actual refusal happens later in abrir.
            if (!PlanetaBillsServico.temAcesso(jogador)) {
                linha.m_130946_(" ").m_7220_(Component.m_237115_("viaaprendiz.menu.bills.sem_acesso")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
            jogador.m_213846_(linha);
        }

        if (c.estrelas) {
            Map<Integer, ViaAprendizGrupo.Alvo> mapa = estrelas(jogador);
            // Walks every slot from 1 to nEstrelas, not just the saved ones. Empty slots get a
            // placeholder, and every slot gets a fixar button, so a slot can be set or overwritten
            // from here.
            for (int n = 1; n <= c.nEstrelas; n++) {
                ViaAprendizGrupo.Alvo alvo = mapa.get(n);
                MutableComponent linha = Component.m_237113_(" ✧ ").m_130940_(ChatFormatting.AQUA);
                if (alvo == null) {
                    linha.m_7220_(Component.m_237110_("viaaprendiz.menu.vazia", ViaAprendizRegras.romano(n))
                            .m_130940_(ChatFormatting.GRAY));
                } else {
                    linha.m_7220_(Component.m_237110_("viaaprendiz.menu.estrela", ViaAprendizRegras.romano(n),
                            mundoTxt(alvo.dim()), (int) Math.floor(alvo.x()), (int) Math.floor(alvo.y()),
                            (int) Math.floor(alvo.z())).m_130940_(ChatFormatting.WHITE));
                    linha.m_130946_(" ").m_7220_(botao("viaaprendiz.botao.abrir", "/viaaprendiz abrir " + n,
                            Component.m_237110_("viaaprendiz.botao.abrir.dica", r), ChatFormatting.AQUA));
                }
                linha.m_130946_(" ").m_7220_(botao("viaaprendiz.botao.fixar", "/viaaprendiz fixar " + n,
                        Component.m_237115_("viaaprendiz.botao.fixar.dica"), ChatFormatting.YELLOW));
                jogador.m_213846_(linha);
            }
        }
    }

    /**
     * Saves the player's current spot as star n. The facts go into a Fixar record that the
     * config's podeFixar judges. On success the stored list is rebuilt and written back. Returns 1
     * or 0 as the command result.
     */
    static int fixar(ServerPlayer jogador, int n) {
        ViaAprendizRegras c = cfg();
        ServerLevel mundo = jogador.m_284548_();
        Vec3 pe = jogador.m_20182_();
        BlockPos blocoPe = jogador.m_20183_();
        // Standing requires the ground check plus the abilities flag being off. The safe-floor and
        // foreign-territory checks are only computed when this holds, and are false otherwise.
        boolean noChao = jogador.m_20096_() && !jogador.m_150110_().f_35935_;
        boolean chaoSolido = noChao && HerdeiroAlvos.destinoSeguro(mundo, pe);
        Fixar veto = new Fixar(temTecnica(jogador), n, ViaAprendizVetos.veto(jogador),
                dim(mundo), noChao, chaoSolido,
                noChao && ViaAprendizVetos.territorioAlheio(jogador, mundo, blocoPe));
        Motivo motivo = c.podeFixar(veto);
        if (!motivo.ok()) {
            recusar(jogador, motivo);
            return 0;
        }

        CompoundTag dados = dados(jogador);
        ListTag fixados = dados.m_128437_("Estrelas", 10);
        // Copies every mark except slot n, so fixing a slot replaces it instead of duplicating it.
        // Example: saved marks {1, 3}, fixing 3 gives {1, new 3} with the new mark at the end.
        ListTag novo = new ListTag();
        for (int i = 0; i < fixados.size(); i++) {
            if (fixados.m_128728_(i).m_128451_("N") != n) novo.add(fixados.m_128728_(i));
        }
        // Stores exact feet coordinates and yaw. estrelas() later turns this into an Alvo, and
        // partirUm uses the yaw to face arriving players.
        CompoundTag marca = new CompoundTag();
        marca.m_128405_("N", n);
        marca.m_128359_("Dim", dim(mundo));
        marca.m_128347_("X", pe.f_82479_);
        marca.m_128347_("Y", pe.f_82480_);
        marca.m_128347_("Z", pe.f_82481_);
        marca.m_128350_("Yaw", jogador.m_146908_());
        novo.add(marca);
        dados.m_128365_("Estrelas", novo);
        gravar(jogador, dados);

        jogador.m_213846_(Component.m_237110_("viaaprendiz.fixou", ViaAprendizRegras.romano(n),
                mundoTxt(dim(mundo)), (int) Math.floor(pe.f_82479_),
                (int) Math.floor(pe.f_82480_), (int) Math.floor(pe.f_82481_)).m_130940_(ChatFormatting.AQUA));
        ViaAprendizConfig.LOG.info("{} {} fixou a estrela {} em {} {} {} {}", TAG, nome(jogador), n, dim(mundo),
                (int) pe.f_82479_, (int) pe.f_82480_, (int) pe.f_82481_);
        return 1;
    }

    /**
     * Opens a trip. "bills" in any case selects Planeta Bills, and any other word is parsed as a
     * star number. The config's podeAbrir judges the collected facts, then destination access is
     * checked. The nearby eligible players are invited, and a group is created. The group either
     * starts channeling at once or waits for answers.
     */
    static int abrir(ServerPlayer jogador, String destino) {
        ViaAprendizRegras c = cfg();

        ViaAprendizRegras.Destino tipo = "bills".equalsIgnoreCase(destino)
                ? ViaAprendizRegras.Destino.PLANETA_BILLS : ViaAprendizRegras.Destino.ESTRELA;
        int n = 0;
        if (tipo == ViaAprendizRegras.Destino.ESTRELA) {
            try {
                // A word that is not a number becomes -1, which matches no saved star. The target
                // is then null, and the rule check gets "no target".
                n = Integer.parseInt(destino.trim());
            } catch (RuntimeException e) {
                n = -1;
            }
        }
        ViaAprendizGrupo.Alvo alvo = tipo == ViaAprendizRegras.Destino.PLANETA_BILLS
                ? ViaAprendizGrupo.Alvo.planetaBills() : estrelas(jogador).get(n);
        // Distance is only measured within the same dimension. Otherwise, or with no target,
        // Double.MAX_VALUE is passed so the rule object sees an unreachable distance.
        boolean mesmoMundo = alvo != null && dim(jogador.m_284548_()).equals(alvo.dim());
        double dist = mesmoMundo ? Math.sqrt(jogador.m_20275_(alvo.x(), alvo.y(), alvo.z())) : Double.MAX_VALUE;
        //territorio alheio so e checado na estrela, e so com o chunk do alvo carregado
        boolean territorioAlheio = false;
        if (alvo != null && tipo == ViaAprendizRegras.Destino.ESTRELA) {
            ServerLevel outro = nivel(jogador.f_8924_, alvo.dim());
            territorioAlheio = outro != null
                    && outro.m_46749_(BlockPos.m_274561_(alvo.x(), alvo.y(), alvo.z()))
                    && ViaAprendizVetos.territorioAlheio(jogador, outro,
                        BlockPos.m_274561_(alvo.x(), alvo.y(), alvo.z()));
        }
        //vale a maior espera: a recarga da via ou o intervalo curto entre aberturas
        long esperaAbrir = Math.max(
                ViaAprendizRegras.recargaRestanteMs(dados(jogador).m_128454_("ProntaEm"),
                        System.currentTimeMillis()),
                ViaAprendizRegras.recargaRestanteMs(
                        ULTIMA_ABERTURA.getOrDefault(jogador.m_20148_(), 0L) + ABRIR_RECARGA_MS,
                        System.currentTimeMillis()));
        // The longer of the two waits wins. Example: 40 s of cooldown left and the last open 2 s
        // ago gives max(40 000, 3 000) = 40 000 ms. The busy flag also counts a group this player
        // still leads in any state other than FIM. Bills access is reported only when the
        // destination is Bills.
        Abrir veto = new Abrir(temTecnica(jogador),
                viajando(jogador) || grupoDoHerdeiro(jogador.m_20148_()) != null,
                esperaAbrir,
                ViaAprendizVetos.veto(jogador),
                dim(jogador.m_284548_()), tipo, alvo != null,
                alvo == null ? "" : alvo.dim(), dist, territorioAlheio,
                tipo == ViaAprendizRegras.Destino.PLANETA_BILLS && PlanetaBillsServico.temAcesso(jogador),
                PlanetaBillsServico.disponivel());
        Motivo motivo = c.podeAbrir(veto);
        // Star access is checked only after the rules pass, so a player on cooldown sees the
        // cooldown message rather than the access refusal.
        if (motivo.ok() && !acessoAoDestino(jogador, alvo)) motivo = Motivo.SEM_ACESSO_DESTINO;
        if (!motivo.ok()) {
            //na recarga a mensagem mostra o tempo que falta
            if (motivo == Motivo.RECARGA) {
                jogador.m_5661_(Component.m_237110_("viaaprendiz.recusa.recarga", tempo(esperaAbrir))
                        .m_130940_(ChatFormatting.YELLOW), false);
            } else {
                recusar(jogador, motivo);
            }
            return 0;
        }

        // Invitees are players in the same level within raio, not already travelling or guests,
        // and accepted by podeLevar. Players who pass these checks but lack access to the star are
        // told why and left out.
        List<UUID> convidados = new ArrayList<>();
        List<ServerPlayer> agora = new ArrayList<>();
        for (ServerPlayer outro : jogador.m_284548_().m_6907_()) {
            if (outro == jogador) continue;
            // Compares squared distances to avoid a square root. With raio 12, anyone farther than
            // 144 squared blocks away is skipped.
            if (outro.m_20280_(jogador) > c.raio * c.raio) continue;
            if (viajando(outro)) continue;
            if (ViaAprendizConvidados.convidado(outro.m_20148_())) continue;
            if (!c.podeLevar(levar(jogador, outro)).ok()) continue;
            if (!acessoAoDestino(outro, alvo)) {
                recusar(outro, Motivo.SEM_ACESSO_DESTINO);
                continue;
            }
            convidados.add(outro.m_20148_());
            agora.add(outro);
        }

        // The group id and the short-lock timestamp are only taken after every veto has passed, so
        // a refused attempt does not start the 5 s lock.
        int id = proximoGrupo++;
        long nowMs = System.currentTimeMillis();
        ULTIMA_ABERTURA.put(jogador.m_20148_(), nowMs);
        // The invite window goes from seconds to ms here: conviteS 20.0 gives 20 000. The group's
        // constructor decides its initial state from the invitee list. That state is checked right
        // below.
        ViaAprendizGrupo grupo = new ViaAprendizGrupo(id, jogador.m_20148_(), alvo,
                c.maxAcompanhantes, nowMs, Math.round(c.conviteS * 1000.0), convidados);
        GRUPOS.put(id, grupo);
        ViaAprendizConfig.LOG.info("{} {} abriu a via (grupo {}) rumo a {} {}; {} convidado(s)", TAG, nome(jogador),
                id, tipo.chave(), n, convidados.size());

        if (grupo.estado() == ViaAprendizGrupo.Estado.CANALIZANDO) {
            jogador.m_213846_(Component.m_237110_("viaaprendiz.aberta.sozinho", rumoTxt(alvo))
                    .m_130940_(ChatFormatting.AQUA));
            canalizar(grupo);
            return 1;
        }

        // The invite text shows conviteS rounded to whole seconds, which can differ slightly from
        // the exact ms deadline the group uses.
        int segundos = (int) Math.round(c.conviteS);
        for (ServerPlayer alguem : agora) {
            alguem.m_213846_(Component.m_237110_("viaaprendiz.convite", jogador.m_5446_(), rumoTxt(alvo), segundos)
                    .m_130940_(ChatFormatting.AQUA)
                    .m_130946_(" ").m_7220_(botao("viaaprendiz.botao.aceitar", "/viaaprendiz aceitar " + id,
                            Component.m_237110_("viaaprendiz.botao.aceitar.dica", jogador.m_5446_()), ChatFormatting.GREEN))
                    .m_130946_(" ").m_7220_(botao("viaaprendiz.botao.recusar", "/viaaprendiz recusar " + id, null, ChatFormatting.GRAY)));
            //se a via for a Bills, avisa de cara que e estadia — quem ja tem acesso nao ve nada
            if (tipo == ViaAprendizRegras.Destino.PLANETA_BILLS && !PlanetaBillsServico.temAcesso(alguem)) {
                // Only invitees without Bills access get this extra line, which states the guest
                // stay length from estadiaMs.
                alguem.m_213846_(Component.m_237110_("viaaprendiz.convite.convidado", tempo(c.estadiaMs()))
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
            }
        }
        // The leader's status line starts at 0 accepted. Later accept messages show the running
        // count against grupo.max.
        jogador.m_213846_(Component.m_237110_("viaaprendiz.aberta", rumoTxt(alvo), 0, grupo.max, segundos)
                .m_130940_(ChatFormatting.AQUA)
                .m_130946_(" ").m_7220_(botao("viaaprendiz.botao.partir", "/viaaprendiz partir", null, ChatFormatting.GREEN))
                .m_130946_(" ").m_7220_(botao("viaaprendiz.botao.cancelar", "/viaaprendiz cancelar", null, ChatFormatting.RED)));
        return 1;
    }

    /**
     * Handles both answers to an invite. A missing group, a group no longer in CONVITE, or a
     * leader no longer online all report PRAZO. A refusal is judged by the group itself. An
     * acceptance must pass, in order: invited, not busy, podeLevar from the leader, destination
     * access, then grupo.aceitar.
     */
    static int responder(ServerPlayer jogador, int id, boolean sim) {
        ViaAprendizGrupo grupo = GRUPOS.get(id);
        long agora = System.currentTimeMillis();
        if (grupo == null || grupo.estado() != ViaAprendizGrupo.Estado.CONVITE) {
            recusar(jogador, Motivo.PRAZO);
            return 0;
        }
        // A null lookup means the leader is no longer in the player list, and that is reported the
        // same way as an expired invite.
        ServerPlayer herdeiro = jogador.f_8924_.m_6846_().m_11259_(grupo.herdeiro);
        if (herdeiro == null) {
            recusar(jogador, Motivo.PRAZO);
            return 0;
        }

        if (!sim) {
            Motivo veto = grupo.recusar(jogador.m_20148_(), agora);
            if (!veto.ok()) {
                recusar(jogador, veto);
                return 0;
            }
            jogador.m_5661_(Component.m_237115_("viaaprendiz.recusado").m_130940_(ChatFormatting.GRAY), false);
            herdeiro.m_5661_(Component.m_237110_("viaaprendiz.recusou", jogador.m_5446_())
                    .m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }

        if (!grupo.convidado(jogador.m_20148_())) {
            recusar(jogador, Motivo.NAO_CONVIDADO);
            return 0;
        }
        if (viajando(jogador)) {
            recusar(jogador, Motivo.OCUPADO);
            return 0;
        }

        ViaAprendizRegras c = cfg();
        Motivo telefone = c.podeLevar(levar(herdeiro, jogador));
        if (telefone.ok() && !acessoAoDestino(jogador, grupo.alvo)) telefone = Motivo.SEM_ACESSO_DESTINO;
        // Only the final step changes the group. Every earlier veto leaves the accepted list
        // untouched.
        Motivo veto = telefone.ok() ? grupo.aceitar(jogador.m_20148_(), agora) : telefone;
        if (!veto.ok()) {
            recusar(jogador, veto);
            return 0;
        }
        jogador.m_5661_(Component.m_237110_("viaaprendiz.aceito", herdeiro.m_5446_(),
                fmt(c.raio)).m_130940_(ChatFormatting.AQUA), false);
        herdeiro.m_5661_(Component.m_237110_("viaaprendiz.aceitou", jogador.m_5446_(),
                grupo.aceitos().size(), grupo.max).m_130940_(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * Lets the leader end the invite window early. It works only while the group is still in
     * CONVITE, and canalizar re-checks everything.
     */
    static int partirAgora(ServerPlayer jogador) {
        ViaAprendizGrupo grupo = grupoDoHerdeiro(jogador.m_20148_());
        if (grupo == null || grupo.estado() != ViaAprendizGrupo.Estado.CONVITE) {
            recusar(jogador, Motivo.PRAZO);
            return 0;
        }
        canalizar(grupo);
        return 1;
    }

    /**
     * Cancel is context-sensitive. For someone who leads no active group: a companion still
     * PARTINDO gives up its own session, and someone who accepted an open invite leaves it through
     * responder. Otherwise PRAZO is reported. A leader in CONVITE closes the invite. A leader past
     * CONVITE sends DESISTIR to their own session if it belongs to that group.
     */
    static int cancelar(ServerPlayer jogador) {
        ViaAprendizGrupo grupo = grupoDoHerdeiro(jogador.m_20148_());
        Sessao sessao = SESSOES.get(jogador.m_20148_());
        if (grupo == null) {
            //acompanhante ainda partindo desiste da propria sessao
            if (sessao != null && !sessao.herdeiro()
                    && sessao.maquina.estado() == ViagemMaquina.Estado.PARTINDO) {
                aplicar(sessao, ViagemMaquina.Evento.DESISTIR, agora());
                return 1;
            }
            //quem aceitou um convite ainda aberto sai dele
            for (ViaAprendizGrupo g : GRUPOS.values()) {
                if (g.estado() == ViaAprendizGrupo.Estado.CONVITE && g.aceitou(jogador.m_20148_())) {
                    return responder(jogador, g.id, false);
                }
            }
            recusar(jogador, Motivo.PRAZO);
            return 0;
        }
        //convite
        if (grupo.estado() == ViaAprendizGrupo.Estado.CONVITE) {
            fecharConvite(grupo, "cancelou");
            return 1;
        }
        //Partindo/NaCorrente
        if (sessao != null && sessao.grupo == grupo) aplicar(sessao, ViagemMaquina.Evento.DESISTIR, agora());
        // Returns 1 even when no session matched, for example a leader whose own session already
        // ended while the group is still listed.
        return 1;
    }

    /**
     * Ends the group and removes it from GRUPOS before looking up the server, so the group is gone
     * even if no server is reachable. The leader's message key is suffixed with the motive, such
     * as "viaaprendiz.cancelada.saida".
     */
    static void fecharConvite(ViaAprendizGrupo grupo, String motivo) {
        grupo.encerrar(motivo);
        GRUPOS.remove(grupo.id);
        MinecraftServer server = servidor();
        if (server == null) return;
        ServerPlayer herdeiro = server.m_6846_().m_11259_(grupo.herdeiro);
        if (herdeiro != null) herdeiro.m_5661_(Component.m_237115_("viaaprendiz.cancelada." + motivo)
                .m_130940_(ChatFormatting.YELLOW), false);
        // Notifies everyone who was invited, not only those who accepted. The leader's name
        // becomes "?" if they are offline.
        for (UUID uid : grupo.convidados()) {
            ServerPlayer p = server.m_6846_().m_11259_(uid);
            if (p != null) p.m_5661_(Component.m_237110_("viaaprendiz.fechada", herdeiro == null
                    ? Component.m_237113_("?") : herdeiro.m_5446_()).m_130940_(ChatFormatting.GRAY), false);
        }
    }

    /**
     * Starts channeling. It is called from CONVITE by the deadline or partirAgora, and from abrir
     * with the group already CANALIZANDO. Everything is checked again because time has passed
     * since the open. A failed leader check closes the group. Members who fail are dropped one by
     * one. Then one session and one "inicio" packet are created per traveller.
     */
    static void canalizar(ViaAprendizGrupo grupo) {
        if (grupo.estado() == ViaAprendizGrupo.Estado.CONVITE) grupo.canalizar();
        MinecraftServer server = servidor();
        ServerPlayer herdeiro = server == null ? null
                : server.m_6846_().m_11259_(grupo.herdeiro);
        ViaAprendizRegras c = cfg();
        if (herdeiro == null) {
            fecharConvite(grupo, "saida");
            return;
        }
        // The first failing check is the one reported, in this order: destination off, missing
        // technique, the general veto, Bills access, the leader's current world being forbidden,
        // and star access.
        Motivo veto = !c.destinoLigado(grupo.alvo.destino()) ? Motivo.DESTINO_DESLIGADO
                : !temTecnica(herdeiro) ? Motivo.SEM_TECNICA
                : ViaAprendizVetos.veto(herdeiro);
        if (veto.ok() && grupo.alvo.destino() == ViaAprendizRegras.Destino.PLANETA_BILLS
                && !PlanetaBillsServico.temAcesso(herdeiro)) veto = Motivo.SEM_ACESSO_BILLS;
        if (veto.ok() && c.mundoProibido(dim(herdeiro.m_9236_()))) veto = Motivo.MUNDO;
        if (veto.ok() && !acessoAoDestino(herdeiro, grupo.alvo)) veto = Motivo.SEM_ACESSO_DESTINO;
        if (!veto.ok()) {
            recusar(herdeiro, veto);
            fecharConvite(grupo, "via_fechou");
            return;
        }

        // The leader goes first, so the numbering loop gives them k == 0 and every companion gets
        // 1, 2, ….
        List<ServerPlayer> pessoas = new ArrayList<>();
        pessoas.add(herdeiro);
        for (UUID uid : grupo.aceitos()) {
            ServerPlayer p = server.m_6846_().m_11259_(uid);
            // An offline member counts as LONGE, one who already has any session counts as
            // OCUPADO, and everyone else is judged by podeLevar from the leader's current
            // position.
            Motivo m = p == null ? Motivo.LONGE
                    : SESSOES.containsKey(uid) ? Motivo.OCUPADO
                    : c.podeLevar(levar(herdeiro, p));
            if (m.ok() && !acessoAoDestino(p, grupo.alvo)) m = Motivo.SEM_ACESSO_DESTINO;
            if (m.ok()) {
                pessoas.add(p);
            } else if (m == Motivo.SEM_ACESSO_DESTINO) {
                //sem acesso ao destino: sai do grupo com a recusa
                grupo.tirar(uid);
                recusar(p, m);
            } else {
                // Any failure other than missing access removes the member. An online member is
                // told "longe" when offline was the cause and "ocupado" for every other motive,
                // including rule failures from podeLevar.
                grupo.tirar(uid);
                if (p != null) p.m_5661_(Component.m_237115_("viaaprendiz.cancelada."
                        + (m == Motivo.LONGE ? "longe" : "ocupado"))
                        .m_130940_(ChatFormatting.YELLOW), false);
            }
        }

        // One tick value is shared, so every machine in the group starts on the same tick, and
        // later timing comparisons against the leader's start hold for all of them.
        long agora = agora();
        // Entity ids are collected before any packet is sent, so each member's "inicio" already
        // lists the whole group.
        JsonArray ids = new JsonArray();
        for (ServerPlayer p : pessoas) ids.add(p.m_19879_());
        int k = 0;
        for (ServerPlayer p : pessoas) {
            // Wrap example: issuing 2_000_000_000 moves the counter to 2_000_000_001, which is
            // over the limit, so the next session gets 1_000_000_001.
            int idSessao = proximaSessao++;
            if (proximaSessao > 2_000_000_000) proximaSessao = 1_000_000_001;
            // Mixes the UUID's low 64 bits with nanoTime shifted right by 8, then masks to 31 bits
            // so the seed is never negative.
            int semente = (int) (((p.m_20148_().getLeastSignificantBits()
                    ^ (System.nanoTime() >>> 8)) & 0x7fffffffL));
            Sessao sessao = new Sessao(idSessao, p, grupo, k,
                    new ViagemMaquina(c.plano(), agora), semente);
            SESSOES.put(p.m_20148_(), sessao);

            // The "inicio" packet opens the client scene. corrente and curta both carry correnteS,
            // and the flags for return, first time, shortening, music and speech are all false for
            // this mode.
            JsonObject canaliza = new JsonObject();
            canaliza.addProperty("op", "inicio");
            canaliza.addProperty("id", idSessao);
            canaliza.addProperty("modo", "aprendiz");
            canaliza.addProperty("volta", false);
            canaliza.addProperty("primeira", false);
            canaliza.addProperty("encurta", false);
            canaliza.addProperty("corrente", c.correnteS);
            canaliza.addProperty("curta", c.correnteS);
            //a via nao da XP
            canaliza.addProperty("ganho", 0);
            canaliza.addProperty("semente", semente);
            canaliza.addProperty("musica", false);
            canaliza.addProperty("falas", false);
            canaliza.addProperty("destino", grupo.alvo.destino().chave());
            canaliza.addProperty("estrela", grupo.alvo.n());
            //entidade do guia e lista de entidades do grupo
            canaliza.addProperty("guia", herdeiro.m_19879_());
            canaliza.addProperty("souGuia", k == 0);
            canaliza.add("grupo", ids);
            enviar(p, canaliza);
            p.m_5661_(Component.m_237115_("viaaprendiz.canaliza").m_130940_(ChatFormatting.AQUA), true);
            k++;
        }
        //so DEPOIS de todo mundo ter canalizado: a origem do grupo nasce junto
        for (ServerPlayer p : pessoas) origem(p, pessoas, p == herdeiro, false);
        // For star trips, a chunk ticket is placed at the target position as soon as channeling
        // starts, so the chunk can load during the wait. partida then waits for it up to 7.6 s
        // after the start. Failures here are ignored because partida loads the chunk directly if
        // needed.
        if (grupo.alvo.destino() == ViaAprendizRegras.Destino.ESTRELA) {
            ServerLevel mundo = nivel(server, grupo.alvo.dim());
            if (mundo != null) {
                try {
                    BlockPos p = BlockPos.m_274561_(grupo.alvo.x(), grupo.alvo.y(), grupo.alvo.z());
                    mundo.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(p), 2, p);
                } catch (RuntimeException ignored) {
                }
            }
        }
        ViaAprendizConfig.LOG.info("{} grupo {} canaliza: {} viajante(s)", TAG, grupo.id, pessoas.size());
    }

    /**
     * Client actions count only for the player's current session id. 1 gives up, 3 reports ready,
     * and 4 means no scene. While still PARTINDO, action 4 is only recorded in semCena and is
     * delivered at departure. Any other code is ignored.
     */
    public static void doCliente(ServerPlayer jogador, int id, int acao) {
        Sessao s = jogador == null ? null : SESSOES.get(jogador.m_20148_());
        if (s == null || s.id != id) return;
        switch (acao) {
            case 1 ->
                    aplicar(s, ViagemMaquina.Evento.DESISTIR, agora());
            case 3 ->
                    aplicar(s, ViagemMaquina.Evento.PRONTO, agora());
            case 4 -> {
                if (s.maquina.estado() == ViagemMaquina.Estado.PARTINDO) s.semCena = true;
                else aplicar(s, ViagemMaquina.Evento.SEM_CENA, agora());
            }
            default -> {
            }
        }
    }

    /**
     * Sends a scene packet when the player and its f_8906_ field are non-null. Send failures are
     * logged at debug level only, so one broken connection does not stop a loop over many players.
     */
    static void enviar(ServerPlayer jogador, JsonObject corpo) {
        try {
            if (jogador == null || jogador.f_8906_ == null) return;
            SagaMotorRede.enviar(jogador, new SagaMotorS2C((byte) 23, corpo));
        } catch (RuntimeException e) {
            ViaAprendizConfig.LOG.debug("{} pacote: {}", TAG, e.toString());
        }
    }

    /**
     * Tells nearby onlookers about a traveller's rift. "origem" carries position and yaw, while
     * "apaga" (baixar) removes it. Only players in the same level within 96 blocks receive it,
     * minus the given group list.
     */
    static void origem(ServerPlayer jogador, List<ServerPlayer> grupo, boolean souGuia,
                       boolean baixar) {
        try {
            JsonObject corpo = new JsonObject();
            corpo.addProperty("op", baixar ? "apaga" : "origem");
            corpo.addProperty("ent", jogador.m_19879_());
            corpo.addProperty("modo", "aprendiz");
            corpo.addProperty("guia", souGuia);
            if (!baixar) {
                corpo.addProperty("x", jogador.m_20185_());
                corpo.addProperty("y", jogador.m_20186_());
                corpo.addProperty("z", jogador.m_20189_());
                corpo.addProperty("yaw", jogador.m_146908_());
            }
            // 96 × 96 = 9 216, compared against squared distance.
            double ate = (double) 96 * 96;
            for (ServerPlayer outro : jogador.m_284548_().m_6907_()) {
                if (outro == jogador) continue;
                //o grupo inteiro ja recebeu via canaliza — nao duplicar
                if (grupo != null && grupo.contains(outro)) continue;
                if (outro.m_20280_(jogador) > ate) continue;
                enviar(outro, corpo);
            }
        } catch (RuntimeException | LinkageError e) {
            ViaAprendizConfig.LOG.debug("{} origem: {}", TAG, e.toString());
        }
    }

    /**
     * Main loop, on the END phase of each server tick. It checks the config, sweeps guests, steps
     * each group, then steps each session. The maps are copied before iterating because the
     * handlers remove entries while running. Each group and session is wrapped so that one failure
     * ends only that group or session.
     */
    @SubscribeEvent
    public static void tiqueViaAprendiz(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        tique++;
        //confere a config a cada 40 tiques
        if (tique % 40 == 17) recarregou();
        //convidados a cada 10 tiques, so quando ha alguem a varrer
        if (tique % 10 == 5 && (ViaAprendizConvidados.quantos() > 0 || !DEVOLVER_NO_LOGIN.isEmpty())) {
            convidadosTique(event.getServer());
        }
        // Nothing past this point runs while there are no groups and no sessions.
        if (GRUPOS.isEmpty() && SESSOES.isEmpty()) return;

        long agora = agora();
        long agoraMs = System.currentTimeMillis();

        for (ViaAprendizGrupo grupo : List.copyOf(GRUPOS.values())) {
            try {
                grupoTique(grupo, agora, agoraMs);
            } catch (RuntimeException | LinkageError e) {
                ViaAprendizConfig.LOG.error("{} o grupo {} falhou; encerrado (cada um fica onde está)",
                        TAG, grupo.id, e);
                // A crashing group takes its sessions with it. They are reported as cancelled only
                // if they had not departed yet, so players already sent stay where they are.
                for (var falha : sessoesDo(grupo)) {
                    SESSOES.remove(falha.jogador.m_20148_(), falha);
                    fim(falha, !falha.maquina.jaPartiu(), "erro");
                }
                GRUPOS.remove(grupo.id);
            }
        }

        // Sessions are stepped after groups, so a session touched by partida in this tick is then
        // checked again by passo.
        for (Sessao sessao : List.copyOf(SESSOES.values())) {
            try {
                passo(sessao, agora);
            } catch (RuntimeException | LinkageError e) {
                ViaAprendizConfig.LOG.error("{} a sessão {} falhou; encerrada (o jogador fica onde está)", TAG, sessao.id, e);
                SESSOES.remove(sessao.jogador.m_20148_(), sessao);
                fim(sessao, !sessao.maquina.jaPartiu(), "erro");
            }
        }
    }

    /**
     * Advances one group by its state. In CONVITE the group closes if the leader is gone, dead, or
     * the destination was switched off, and channels when the deadline passes. In CANALIZANDO the
     * leader's session must still belong to this group, and partida runs once the leader's machine
     * has been PARTINDO for at least 4.6 s worth of ticks. A group in PARTIU or FIM is dropped
     * once no session refers to it.
     */
    private static void grupoTique(ViaAprendizGrupo grupo, long agora, long agoraMs) {
        MinecraftServer server = servidor();
        switch (grupo.estado()) {
            case CONVITE -> {
                ServerPlayer herdeiro = server == null ? null
                        : server.m_6846_().m_11259_(grupo.herdeiro);
                if (herdeiro == null || !herdeiro.m_6084_()) {
                    fecharConvite(grupo, herdeiro == null ? "saida" : "morte");
                    return;
                }
                //destino desligado no meio do convite
                if (!cfg().destinoLigado(grupo.alvo.destino())) {
                    fecharConvite(grupo, "desligada");
                    return;
                }
                if (grupo.deveCanalizar(agoraMs)) canalizar(grupo);
            }
            case CANALIZANDO -> {
                Sessao h = SESSOES.get(grupo.herdeiro);
                if (h == null || h.grupo != grupo) {
                    encerrarGrupo(grupo, "via_fechou");
                    return;
                }
                if (h.maquina.estado() == ViagemMaquina.Estado.PARTINDO
                        && agora - h.maquina.inicio >= ViagemRoteiro.ticks(4.6)) {
                    // partida returns early to wait for a chunk, so it may run on several ticks in
                    // a row until departure or closure.
                    partida(grupo, agora);
                }
            }
            case PARTIU, FIM -> {
                if (sessoesDo(grupo).isEmpty()) GRUPOS.remove(grupo.id);
            }
        }
    }

    /**
     * Per-tick checks for one session. Disconnected or removed players give SAIDA. While PARTINDO
     * the player is checked for death, leaving the origin dimension, the veto every 4 ticks and,
     * for companions, distance from the leader every 8 ticks, and no TIQUE is sent because partida
     * drives departure. In any other state, death ends the session, walking away ends the scene,
     * and otherwise TIQUE advances the machine.
     */
    private static void passo(Sessao sessao, long agora) {
        ServerPlayer jogador = sessao.jogador;
        if (jogador.m_9232_() || jogador.m_213877_()) {
            aplicar(sessao, ViagemMaquina.Evento.SAIDA, agora);
            return;
        }
        if (sessao.maquina.estado() == ViagemMaquina.Estado.PARTINDO) {
            if (!jogador.m_6084_()) {
                aplicar(sessao, ViagemMaquina.Evento.MORTE, agora);
                return;
            }
            if (jogador.m_9236_().m_46472_() != sessao.origem) {
                aplicar(sessao, ViagemMaquina.Evento.MUNDO, agora);
                return;
            }
            //veto de 4 em 4 tiques
            if ((tique & 3) == 0 && !ViaAprendizVetos.veto(jogador).ok()) {
                aplicar(sessao, ViagemMaquina.Evento.OCUPADO, agora);
                return;
            }
            //acompanhante longe do guia, de 8 em 8 tiques
            if (!sessao.herdeiro() && (tique & 7) == 0) {
                ServerPlayer guia = jogador.f_8924_.m_6846_().m_11259_(sessao.grupo.herdeiro);
                if (guia == null || guia.m_9236_() != jogador.m_9236_()
                        || guia.m_20270_(jogador) > cfg().raio + 8) {
                    aplicar(sessao, ViagemMaquina.Evento.OCUPADO, agora);
                    return;
                }
            }
            //parado no rasgo
            jogador.f_19789_ = 0f;
            return;
        }
        //NaCorrente
        if (!jogador.m_6084_()) {
            aplicar(sessao, ViagemMaquina.Evento.MORTE, agora);
            return;
        }
        //andou desde a chegada: sai da cena
        boolean andou = andou(sessao.chegadaX, sessao.chegadaZ, jogador.m_20185_(), jogador.m_20189_());
        // Moving more than RAIO_ANDOU horizontally from the landing spot ends the scene with
        // SEM_CENA before this tick's TIQUE.
        if (andou) {
            aplicar(sessao, ViagemMaquina.Evento.SEM_CENA, agora);
            return;
        }
        jogador.f_19789_ = 0f;
        aplicar(sessao, ViagemMaquina.Evento.TIQUE, agora);
    }

    //distancia horizontal a partir da chegada que conta como ter andado
    public static final double RAIO_ANDOU = 3.0;

    /**
     * Compares squared horizontal distance against 3² = 9. Example: moving 2 on x and 2.5 on z
     * gives 4 + 6.25 = 10.25 > 9, so true. A NaN start makes the sum NaN, so isFinite fails and
     * the result is false.
     */
    public static boolean andou(double x0, double z0, double x, double z) {
        //sem chegada marcada (NaN) nunca conta como andar
        double dx = x - x0;
        double dz = z - z0;
        double d2 = dx * dx + dz * dz;
        return Double.isFinite(d2) && d2 > RAIO_ANDOU * RAIO_ANDOU;
    }

    /**
     * Feeds an event to the session's machine and carries out the result. A PARTIR action is
     * dropped here, because teleporting happens only in partirUm. CANCELAR and CONCLUIR remove the
     * session and call fim. Any other action leaves everything as is.
     */
    private static void aplicar(Sessao sessao, ViagemMaquina.Evento evento, long agora) {
        // Read before em() changes the state. A leader cancelled while still PARTINDO closes the
        // whole group, whereas a companion only leaves it.
        boolean eraPartindo = sessao.maquina.estado() == ViagemMaquina.Estado.PARTINDO;
        ViagemMaquina.Acao acao = sessao.maquina.em(evento, agora);
        if (acao == ViagemMaquina.Acao.PARTIR) return;
        if (acao == ViagemMaquina.Acao.CANCELAR) {
            SESSOES.remove(sessao.jogador.m_20148_(), sessao);
            fim(sessao, true, sessao.maquina.motivo());
            //cancelado ainda partindo: o herdeiro fecha o grupo, o acompanhante so sai dele
            if (eraPartindo) {
                if (sessao.herdeiro()) encerrarGrupo(sessao.grupo, "via_fechou");
                else sessao.grupo.tirar(sessao.jogador.m_20148_());
            }
        } else if (acao == ViagemMaquina.Acao.CONCLUIR) {
            SESSOES.remove(sessao.jogador.m_20148_(), sessao);
            fim(sessao, false, sessao.maquina.motivo());
        }
    }

    /**
     * Stops only the sessions that have not departed yet, which are fed PARADA and reported as
     * cancelled. Sessions already in the current keep running under their own machine. Then the
     * group is ended and removed.
     */
    static void encerrarGrupo(ViaAprendizGrupo grupo, String motivo) {
        for (Sessao sessao : sessoesDo(grupo)) {
            if (sessao.maquina.jaPartiu()) continue;
            sessao.maquina.em(ViagemMaquina.Evento.PARADA, agora());
            SESSOES.remove(sessao.jogador.m_20148_(), sessao);
            fim(sessao, true, motivo);
        }
        grupo.encerrar(motivo);
        GRUPOS.remove(grupo.id);
    }

    /**
     * Linear scan of all sessions sorted by k. When the leader's session is present it comes
     * first, and partida depends on that.
     */
    static List<Sessao> sessoesDo(ViaAprendizGrupo grupo) {
        List<Sessao> saida = new ArrayList<>();
        for (Sessao sessao : SESSOES.values()) if (sessao.grupo == grupo) saida.add(sessao);
        //herdeiro (k == 0) primeiro
        saida.sort(Comparator.comparingInt(s -> s.k));
        return saida;
    }

    /**
     * Departs a channeling group. The destination is resolved once for the whole group. A star
     * needs a known, allowed dimension, a loaded chunk, a landing spot and, unless allowed, no
     * foreign territory. Bills needs availability. Then the leader departs, followed by each
     * companion. If the leader departs, the leader's cooldown is stored and the guest count is
     * reported.
     */
    private static void partida(ViaAprendizGrupo grupo, long agora) {
        MinecraftServer server = servidor();
        List<Sessao> sessoes = sessoesDo(grupo);
        if (server == null || sessoes.isEmpty() || !sessoes.get(0).herdeiro()) {
            encerrarGrupo(grupo, "via_fechou");
            return;
        }
        ServerPlayer herdeiro = sessoes.get(0).jogador;
        ViaAprendizRegras c = cfg();

        //resolve o destino UMA vez pro grupo inteiro
        ServerLevel mundoAlvo = null;
        Vec3 ponto = null;
        if (grupo.alvo.destino() == ViaAprendizRegras.Destino.ESTRELA) {
            mundoAlvo = nivel(server, grupo.alvo.dim());
            if (mundoAlvo == null || c.mundoProibido(grupo.alvo.dim())) {
                encerrarGrupo(grupo, "estrela");
                return;
            }
            BlockPos dentro = BlockPos.m_274561_(grupo.alvo.x(), grupo.alvo.y(), grupo.alvo.z());
            // This lookup returns null while the chunk is not loaded. Until 7.6 s after the
            // leader's machine started, partida returns and tries again next tick. After that, the
            // chunk is loaded on the spot below, and a failure there closes the group.
            LevelChunk chunk = mundoAlvo.m_7726_().m_7131_(dentro.m_123341_() >> 4, dentro.m_123343_() >> 4);
            //espera o chunk do destino carregar ate o prazo; depois carrega na hora
            if (chunk == null
                    && agora - sessoes.get(0).maquina.inicio < ViagemRoteiro.ticks(7.6)) return;
            try {
                mundoAlvo.m_6325_(dentro.m_123341_() >> 4, dentro.m_123343_() >> 4);
            } catch (RuntimeException e) {
                encerrarGrupo(grupo, "estrela");
                return;
            }
            // The landing spot is searched near the saved star position. It becomes the leader's
            // exact landing point and the centre of the companions' ring.
            ponto = pouso(mundoAlvo, new Vec3(grupo.alvo.x(), grupo.alvo.y(), grupo.alvo.z()));
            if (ponto == null) {
                encerrarGrupo(grupo, "estrela");
                return;
            }
            //pouso em territorio alheio so se a config permitir
            if (!c.baseAlheia && ViaAprendizVetos.territorioAlheio(herdeiro, mundoAlvo, BlockPos.m_274446_(ponto))) {
                encerrarGrupo(grupo, "base_alheia");
                return;
            }
        } else if (!PlanetaBillsServico.disponivel()) {
            encerrarGrupo(grupo, "bills");
            return;
        }

        int n = sessoes.size();
        Sessao herdeiroSessao = sessoes.get(0);
        //onde o guia esta antes de partir: cada acompanhante e medido dali
        Level mundoGuia = herdeiro.m_9236_();
        // Captured before the leader's teleport, because by the time companions are checked the
        // leader is already at the destination.
        Vec3 guiaEm = herdeiro.m_20182_();
        // If the leader does not depart, no companion departs either. The group is closed only
        // once the leader's session has departed or reached FIM. Otherwise the next tick tries
        // again.
        if (!partirUm(herdeiroSessao, grupo, mundoAlvo, ponto, n, agora, mundoGuia, guiaEm)) {
            //herdeiro nao partiu: o grupo so fecha se a sessao dele ja terminou
            if (herdeiroSessao.maquina.jaPartiu()
                    || herdeiroSessao.maquina.estado() == ViagemMaquina.Estado.FIM) {
                encerrarGrupo(grupo, "via_fechou");
            }
            return;
        }
        for (int i = 1; i < sessoes.size(); i++) {
            Sessao acomp = sessoes.get(i);
            // Skips companions whose session was removed or replaced while the leader was being
            // processed.
            if (SESSOES.get(acomp.jogador.m_20148_()) != acomp) continue;
            partirUm(acomp, grupo, mundoAlvo, ponto, n, agora, mundoGuia, guiaEm);
        }

        // After this, grupoTique handles the group in the PARTIU branch and removes it once its
        // sessions are gone.
        grupo.partiu();
        //a recarga corre so para o herdeiro
        long recarga = c.recargaMs(grupo.alvo.destino());
        CompoundTag dados = dados(herdeiro);
        // The deadline is on the wall clock, so time offline counts. With recargaMs 600 000 the
        // trip is ready again ten minutes after departure.
        dados.m_128356_("ProntaEm", System.currentTimeMillis() + recarga);
        gravar(herdeiro, dados);
        //avisa o herdeiro de quantos foram como convidados
        int junto = 0;
        // Counts only guests whose sessions are still listed. A guest whose machine concluded at
        // the moment of departure is not in the count.
        for (Sessao s : sessoesDo(grupo)) if (s.convidado) junto++;
        if (junto > 0) herdeiro.m_5661_(Component.m_237110_("viaaprendiz.convidados.herdeiro", junto)
                .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
        ViaAprendizConfig.LOG.info("{} grupo {} partiu rumo a {} {} ({} viajante(s), {} convidado(s))", TAG,
                grupo.id, grupo.alvo.destino().chave(), grupo.alvo.n(), sessoesDo(grupo).size(), junto);
    }

    /**
     * Departs one traveller and returns true only if they arrived. Before moving, the player must
     * be alive, still in the origin dimension, free of vetoes and, for a companion, within raio +
     * 8 of where the leader stood. If not, OCUPADO is fed, and a cancel is reported as "longe"
     * when distance was the cause. The machine must answer PARTIR to TIQUE or SEM_CENA. After the
     * teleport, partiu(chegou) reports the outcome, and its action drives cleanup.
     */
    private static boolean partirUm(Sessao sessao, ViaAprendizGrupo grupo, ServerLevel mundoAlvo,
                                    Vec3 pe, int n, long agora, Level mundoGuia, Vec3 guiaEm) {
        ServerPlayer jogador = sessao.jogador;
        boolean guiaLongeOuMorto = false;
        if (!sessao.herdeiro()) {
            ServerPlayer guia = jogador.f_8924_.m_6846_().m_11259_(grupo.herdeiro);
            guiaLongeOuMorto = guia == null || mundoGuia != jogador.m_9236_()
                    || guiaEm.m_82554_(jogador.m_20182_()) > cfg().raio + 8;
        }
        if (!jogador.m_6084_() || jogador.m_9236_().m_46472_() != sessao.origem
                || guiaLongeOuMorto || !ViaAprendizVetos.veto(jogador).ok()) {
            Acao acao = sessao.maquina.em(ViagemMaquina.Evento.OCUPADO, agora);
            if (acao == Acao.CANCELAR) {
                SESSOES.remove(jogador.m_20148_(), sessao);
                fim(sessao, true, guiaLongeOuMorto ? "longe" : sessao.maquina.motivo());
                if (!sessao.herdeiro()) grupo.tirar(jogador.m_20148_());
            }
            return false;
        }
        Acao acao = sessao.maquina.em(
                sessao.semCena ? ViagemMaquina.Evento.SEM_CENA : ViagemMaquina.Evento.TIQUE, agora);
        //so segue se a maquina mandar partir
        if (acao != Acao.PARTIR) return false;

        boolean chegou = false;
        int k = 0;
        sessao.teleportando = true;
        try {
            // Offset for this member's slot in a ring sized for n travellers. For a star it is
            // added to the landing point, and for Bills it goes to irPelaVia.
            double[] xz = ViaAprendizRegras.lugarNoAnel(sessao.k, n);
            if (grupo.alvo.destino() == ViaAprendizRegras.Destino.ESTRELA) {
                Vec3 deste = pe.m_82520_(xz[0], 0.0, xz[1]);
                //o herdeiro pousa no centro; cada acompanhante no seu lugar do anel
                Vec3 chao = sessao.k == 0 ? pe : pouso(mundoAlvo, deste);
                // If no safe spot is found near the ring slot, the member lands on the leader's
                // centre point instead.
                if (chao == null) chao = pe;
                chegou = levar(jogador, mundoAlvo, chao, grupo.alvo.yaw());
            } else {
                //acompanhante sem acesso vai como convidado
                boolean devePorNoChao = !sessao.herdeiro()
                        && !PlanetaBillsServico.temAcesso(jogador);
                if (devePorNoChao) {
                    // A fresh guest is taken off any pending login return from an earlier stay,
                    // then registered with a deadline of now + estadiaMs before the move.
                    DEVOLVER_NO_LOGIN.remove(jogador.m_20148_());
                    //registra antes de levar
                    ViaAprendizConvidados.registrar(jogador.m_20148_(), grupo.herdeiro,
                            System.currentTimeMillis() + cfg().estadiaMs());
                }
                chegou = PlanetaBillsServico.irPelaVia(jogador, devePorNoChao, xz[0], xz[1]);
                // Being on the planet afterwards counts as arriving even when irPelaVia reported
                // false.
                if (!chegou && PlanetaBillsServico.noPlaneta(jogador)) chegou = true;
                if (devePorNoChao && chegou) sessao.convidado = true;
                else if (devePorNoChao) ViaAprendizConvidados.tirar(jogador.m_20148_());
            }
        } catch (RuntimeException | LinkageError e) {
            //a falha de um jogador nao interrompe a partida do resto do grupo
            ViaAprendizConfig.LOG.warn("{} a partida de {} falhou: {}", TAG, nome(jogador), e.toString());
            chegou = false;
        } finally {
            sessao.teleportando = false;
        }

        // The arrival outcome goes to the machine. The action it returns is applied after the
        // arrival bookkeeping below.
        acao = sessao.maquina.partiu(chegou, agora);
        if (chegou) {
            sessao.destino = jogador.m_9236_().m_46472_();
            // Landing x/z are the origin for andou, so walking more than 3 blocks from here ends
            // the scene.
            sessao.chegadaX = jogador.m_20185_();
            sessao.chegadaZ = jogador.m_20189_();
            JsonObject corpo = new JsonObject();
            corpo.addProperty("op", "partiu");
            corpo.addProperty("id", sessao.id);
            corpo.addProperty("destino", sessao.destino.m_135782_().toString());
            enviar(jogador, corpo);
            vistaAQuemJaVe(sessao);
        }
        switch (acao) {
            case CANCELAR -> {
                SESSOES.remove(jogador.m_20148_(), sessao);
                fim(sessao, true, sessao.maquina.motivo());
                // A cancel after the teleport attempt also clears the rift for onlookers. fim does
                // this only for sessions that never departed.
                origem(jogador, null, sessao.herdeiro(), true);
            }
            case CONCLUIR -> {
                SESSOES.remove(jogador.m_20148_(), sessao);
                fim(sessao, false, sessao.maquina.motivo());
            }
            default -> {
            }
        }
        return chegou;
    }

    /**
     * Searches for a landing spot by trying vertical offsets 0, +1, −1, +2, −2, +3 in that order:
     * a guess at y 64.0 tries 64, 65, 63, 66, 62, 67. The first position with safe ground whose
     * player-sized box from Player.f_36088_ is free wins. An exception skips that candidate.
     * Returns null if none fits.
     */
    static Vec3 pouso(ServerLevel mundo, Vec3 chute) {
        if (mundo == null || chute == null) return null;
        for (int dy : new int[]{0, 1, -1, 2, -2, 3}) {
            Vec3 t = chute.m_82520_(0, dy, 0);
            try {
                //chao seguro e espaco livre para o corpo
                if (!HerdeiroAlvos.destinoSeguro(mundo, t)) continue;
                if (!mundo.m_45772_(Player.f_36088_.m_20393_(t))) continue;
                return t;
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Teleports within the same level or across levels with the given yaw, then clears velocity
     * and resets two movement fields. An exception is only logged. Success is judged afterwards:
     * the player must be in the target level and within 2 blocks of the target, since the squared
     * distance must be below 4.
     */
    static boolean levar(ServerPlayer jogador, ServerLevel mundo, Vec3 t, float yaw) {
        try {
            jogador.m_8127_();
            if (jogador.m_9236_() == mundo) {
                jogador.m_6021_(t.f_82479_, t.f_82480_, t.f_82481_);
            } else {
                jogador.m_8999_(mundo, t.f_82479_, t.f_82480_, t.f_82481_, yaw, 0f);
            }
            jogador.m_20256_(Vec3.f_82478_);
            jogador.f_19789_ = 0f;
            jogador.f_19864_ = true;
        } catch (RuntimeException e) {
            ViaAprendizConfig.LOG.warn("{} teleporte de {} recusado: {}", TAG, nome(jogador), e.toString());
        }
        return jogador.m_9236_() == mundo && jogador.m_20182_().m_82557_(t) < 4.0;
    }

    /**
     * Ends a session for the player and onlookers. A "fim" packet goes to the player if still
     * connected. A cancel before departure clears the rift for others. The chat then shows either
     * the cancel reason (only before departure) or the arrival text, which includes the stay time
     * for guests. Every call writes a log line.
     */
    private static void fim(Sessao sessao, boolean cancelada, String motivo) {
        ServerPlayer jogador = sessao.jogador;
        // vivo here means still connected, not alive. Health is checked separately before the
        // arrival message.
        boolean vivo = !jogador.m_9232_() && jogador.f_8906_ != null;
        try {
            JsonObject corpo = new JsonObject();
            corpo.addProperty("op", "fim");
            corpo.addProperty("id", sessao.id);
            corpo.addProperty("cancelada", cancelada);
            corpo.addProperty("motivo", motivo == null ? "" : motivo);
            if (vivo) enviar(jogador, corpo);
            //cancelada antes de partir: apaga a origem para quem via
            if (cancelada && !sessao.maquina.jaPartiu()) {
                origem(jogador, null, sessao.herdeiro(), true);
            }
            if (!vivo) return;
            if (cancelada) {
                if (!sessao.maquina.jaPartiu()) {
                    // An empty or null motive falls back to the "erro" message key.
                    jogador.m_5661_(Component.m_237115_("viaaprendiz.cancelada." + (motivo == null || motivo.isEmpty()
                            ? "erro" : motivo)).m_130940_(ChatFormatting.YELLOW), false);
                }
            } else if (sessao.maquina.chegouDeFato() && jogador.m_6084_()
                    && (sessao.destino == null || jogador.m_9236_().m_46472_() == sessao.destino)) {
                jogador.m_5661_(Component.m_237110_("viaaprendiz.chegou", destinoTxt(sessao.grupo.alvo))
                        .m_130940_(ChatFormatting.AQUA), false);
                if (sessao.convidado) {
                    //tempo restante da estadia
                    ViaAprendizConvidados.Convidado c = ViaAprendizConvidados.de(jogador.m_20148_());
                    // With no guest record left the stay shows as 0 s, and a deadline already past
                    // is clamped to 0 as well.
                    long resta = c == null ? 0L : Math.max(0L, c.ateMs() - System.currentTimeMillis());
                    //sem a oferta na tela, o botao de voltar vai no chat
                    if (PlanetaBillsServico.ofertarNaTela(jogador, false)) {
                        jogador.m_213846_(Component.m_237110_("viaaprendiz.convidado.chegou", tempo(resta))
                                .m_130940_(ChatFormatting.LIGHT_PURPLE));
                    } else {
                        jogador.m_213846_(Component.m_237110_("viaaprendiz.convidado.chegou", tempo(resta))
                                .m_130940_(ChatFormatting.LIGHT_PURPLE).m_130946_(" ")
                                .m_7220_(botao("planetabills.oferta.voltar", "/planetabills voltar",
                                        Component.m_237115_("planetabills.oferta.voltar.dica"), ChatFormatting.LIGHT_PURPLE)));
                    }
                }
            }
        } catch (RuntimeException e) {
            ViaAprendizConfig.LOG.warn("{} fim da sessão {}: {}", TAG, sessao.id, e.toString());
        }
        ViaAprendizConfig.LOG.info("{} {} {} ({}; sessão {})", TAG, nome(jogador),
                cancelada ? "ficou" : "chegou", motivo, sessao.id);
    }

    /**
     * Runs every 10 ticks when there are guests or pending returns. First it retries returns for
     * players who came back online. Then it handles each guest, isolating failures per guest.
     */
    private static void convidadosTique(MinecraftServer server) {
        if (server == null) return;
        ViaAprendizRegras c = cfg();
        long agora = System.currentTimeMillis();

        //convidados que sairam durante a estadia: devolve quando voltarem a logar
        if (!DEVOLVER_NO_LOGIN.isEmpty()) {
            for (UUID uid : List.copyOf(DEVOLVER_NO_LOGIN)) {
                ServerPlayer j = server.m_6846_().m_11259_(uid);
                if (j == null) continue;
                try {
                    // An entry stays pending only while the player is on the planet, still lacks
                    // access, and the return attempt fails. Leaving the planet, gaining access, or
                    // a successful return clears it.
                    if (PlanetaBillsServico.noPlaneta(j)
                            && !PlanetaBillsServico.temAcesso(j)
                            && !PlanetaBillsServico.voltarAgora(j)) continue;
                    DEVOLVER_NO_LOGIN.remove(uid);
                } catch (RuntimeException | LinkageError e) {
                    ViaAprendizConfig.LOG.warn("{} devolver {} no login: {}", TAG, nome(j), e.toString());
                }
            }
        }

        for (ViaAprendizConvidados.Convidado c2 : ViaAprendizConvidados.todos()) {
            try {
                umConvidado(server, c, c2, agora);
            } catch (RuntimeException | LinkageError e) {
                ViaAprendizConfig.LOG.warn("{} convidado {}: {}", TAG, c2.quem(), e.toString());
            }
        }
    }

    /**
     * Players to send back when they are online again. Filled on logout and by the guest sweep
     * when a guest is offline, and cleared when a guest is re-registered in partirUm.
     */
    private static final Set<UUID> DEVOLVER_NO_LOGIN = ConcurrentHashMap.newKeySet();

    /**
     * Handles one guest per sweep. An offline guest stops being a guest and is queued for return
     * on login. A guest inside a session waits for it to end. Otherwise
     * ViaAprendizConvidados.decidir judges the situation: nothing, gone, a warning, or any other
     * end, which triggers a return attempt.
     */
    private static void umConvidado(MinecraftServer server, ViaAprendizRegras c,
                                    ViaAprendizConvidados.Convidado cv, long agora) {
        ServerPlayer jogador = server.m_6846_().m_11259_(cv.quem());
        if (jogador == null) {
            //offline: deixa de ser convidado e fica para devolver no login
            ViaAprendizConvidados.tirar(cv.quem());
            DEVOLVER_NO_LOGIN.add(cv.quem());
            return;
        }
        //em plena viagem: espera a sessao acabar
        if (SESSOES.containsKey(cv.quem())) return;

        ServerPlayer guia = server.m_6846_().m_11259_(cv.herdeiro());
        // The warning lead time goes from seconds to ms: avisoEstadiaS 60.0 gives 60 000. The
        // leader's facts count only if the leader is online, and the planet and technique checks
        // also require that.
        Fim fim = ViaAprendizConvidados.decidir(cv, agora,
                PlanetaBillsServico.noPlaneta(jogador),
                ViaAprendizVetos.emLutaDeSaga(jogador),
                c.destinoLigado(ViaAprendizRegras.Destino.PLANETA_BILLS),
                guia != null,
                guia != null && PlanetaBillsServico.noPlaneta(guia) && guia.m_6084_(),
                guia != null && temTecnica(guia),
                Math.round(c.avisoEstadiaS * 1000.0));

        switch (fim) {
            case NADA -> {
            }
            case SAIU -> ViaAprendizConvidados.tirar(cv.quem());
            case AVISO -> {
                ViaAprendizConvidados.marcarAviso(cv.quem());
                //sem a oferta na tela, o botao de voltar vai no chat
                if (PlanetaBillsServico.ofertarNaTela(jogador, false)) {
                    jogador.m_213846_(Component.m_237110_("viaaprendiz.convidado.aviso", tempo(cv.ateMs() - agora))
                            .m_130940_(ChatFormatting.LIGHT_PURPLE));
                } else {
                    jogador.m_213846_(Component.m_237110_("viaaprendiz.convidado.aviso", tempo(cv.ateMs() - agora))
                            .m_130940_(ChatFormatting.LIGHT_PURPLE).m_130946_(" ")
                            .m_7220_(botao("planetabills.oferta.voltar", "/planetabills voltar",
                                    Component.m_237115_("planetabills.oferta.voltar.dica"), ChatFormatting.LIGHT_PURPLE)));
                }
            }
            default -> {
                // Retry pacing is left to ViaAprendizConvidados. The end message is sent only on
                // the first attempt, not while already marked as returning.
                if (!ViaAprendizConvidados.tentarDeNovo(cv, agora)) return;
                if (!cv.devolvendo()) jogador.m_5661_(Component.m_237115_("viaaprendiz.convidado.fim."
                        + fim.chave()).m_130940_(ChatFormatting.LIGHT_PURPLE), false);
                boolean voltou;
                try {
                    voltou = PlanetaBillsServico.voltarAgora(jogador);
                } catch (RuntimeException | LinkageError e) {
                    voltou = false;
                }
                // A failed return while still on the planet is marked for retry. Otherwise the
                // guest is untracked, either because they are back or because they are no longer
                // on the planet.
                if (!voltou && PlanetaBillsServico.noPlaneta(jogador)) {
                    //nao conseguiu voltar: tenta de novo mais tarde
                    ViaAprendizConvidados.marcarDevolvendo(cv.quem(), agora);
                    return;
                }
                ViaAprendizConvidados.tirar(cv.quem());
                ViaAprendizConfig.LOG.info("{} convidado {} voltou ({})", TAG, nome(jogador), fim.chave());
            }
        }
    }

    /**
     * Lets the config reload itself if needed, then compares the switch with viaAntes. Only when
     * the switch flips does it log the change and resend the tree state to every online player who
     * has a rank in the tree. Per-player failures are ignored.
     */
    private static void recarregou() {
        ViaAprendizConfig.talvezRecarregar();
        boolean ativa = cfg().ativa;
        if (ativa == viaAntes) return;
        viaAntes = ativa;
        ViaAprendizConfig.LOG.info("{} Via do Aprendiz {} (config/dragonminez/{})", TAG,
                ativa ? "LIGADA" : "DESLIGADA", "via_aprendiz.json");
        //ligou/desligou: reenvia o estado a quem tem posto na arvore
        MinecraftServer server = servidor();
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            try {
                if (HerdeiroServico.posto(p).isEmpty()) continue;
                HerdeiroServico.agora(p);
                HerdeiroRede.mandarEstado(p, false);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    /**
     * Runs early on attacks. An attacker whose own session is protected cannot hit anyone else. A
     * protected target blocks every source without the damage tag checked below. A target still
     * PARTINDO that is hit by another living entity gets GOLPE, which the machine may turn into a
     * cancel.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ataqueViaAprendiz(LivingAttackEvent event) {
        if (SESSOES.isEmpty()) return;

        if (event.getSource().m_7639_() instanceof ServerPlayer atacante
                && atacante != event.getEntity()) {
            Sessao s = SESSOES.get(atacante.m_20148_());
            if (s != null && s.maquina.protegido()) {
                event.setCanceled(true);
                return;
            }
        }

        if (!(event.getEntity() instanceof ServerPlayer alvo)) return;
        Sessao s = SESSOES.get(alvo.m_20148_());
        if (s == null) return;

        if (s.maquina.protegido()) {
            // Only sources with this tag pass protection. The exact-damage handler treats the same
            // tag as ignoring invulnerability.
            if (!event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
                event.setCanceled(true);
            }
            return;
        }
        if (s.maquina.estado() == ViagemMaquina.Estado.PARTINDO
                && event.getSource().m_7639_() instanceof LivingEntity a && a != alvo) {
            aplicar(s, ViagemMaquina.Evento.GOLPE, agora());
        }
    }

    /**
     * Same protection rules for the mod's exact-damage event, and the same GOLPE on a PARTINDO
     * target. Here any attacker other than the target counts, with no living-entity check on the
     * source.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void danoExatoViaAprendiz(ChampionsExactDamageEvent event) {
        if (SESSOES.isEmpty()) return;
        LivingEntity alvoE = event.getTarget();
        LivingEntity atacanteE = event.getAttacker();
        Sessao alvoS = alvoE instanceof ServerPlayer sp ? SESSOES.get(sp.m_20148_()) : null;
        Sessao atacanteS = atacanteE instanceof ServerPlayer sp && sp != alvoE
                ? SESSOES.get(sp.m_20148_()) : null;
        //dano que ignora invulnerabilidade passa pela protecao do alvo
        boolean ignoraVia = event.getSource() != null
                && event.getSource().m_269533_(DamageTypeTags.f_268738_);
        if ((alvoS != null && alvoS.maquina.protegido() && !ignoraVia)
                || (atacanteS != null && atacanteS.maquina.protegido())) {
            event.setCanceled(true);
            return;
        }
        if (alvoS != null && alvoS.maquina.estado() == ViagemMaquina.Estado.PARTINDO
                && atacanteE != null && atacanteE != alvoE) {
            aplicar(alvoS, ViagemMaquina.Evento.GOLPE, agora());
        }
    }

    /**
     * Posture damage is cancelled whenever either side is protected. Unlike the other damage
     * handlers there is no tag bypass and no GOLPE.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void posturaViaAprendiz(ChampionsPostureDamageEvent event) {
        if (SESSOES.isEmpty()) return;
        Sessao alvo = event.getTarget() instanceof ServerPlayer p ? SESSOES.get(p.m_20148_()) : null;
        Sessao atacante = event.getAttacker() instanceof ServerPlayer p && p != event.getTarget()
                ? SESSOES.get(p.m_20148_()) : null;
        if ((alvo != null && alvo.maquina.protegido()) || (atacante != null && atacante.maquina.protegido())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void morteViaAprendiz(LivingDeathEvent event) {
        // A player's death feeds MORTE to their session, if they have one.
        if (!(event.getEntity() instanceof ServerPlayer jogador)) return;
        Sessao sessao = SESSOES.get(jogador.m_20148_());
        if (sessao != null) aplicar(sessao, ViagemMaquina.Evento.MORTE, agora());
    }

    @SubscribeEvent
    public static void saiuViaAprendiz(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears per-player throttles. A guest who logs out while on the planet is queued for
        // return on the next login. The session gets SAIDA and is then removed either way, and
        // remove(key, value) does nothing if aplicar already removed it. The player's own open
        // invite is closed, and they are taken off every other invite still open.
        if (!(event.getEntity() instanceof ServerPlayer jogador)) return;
        AVISADO.remove(jogador.m_20148_());
        ULTIMA_ABERTURA.remove(jogador.m_20148_());
        //convidado que sai ainda no planeta e devolvido no proximo login
        if (ViaAprendizConvidados.tirar(jogador.m_20148_()) != null
                && PlanetaBillsServico.noPlaneta(jogador)) {
            DEVOLVER_NO_LOGIN.add(jogador.m_20148_());
        }
        Sessao sessao = SESSOES.get(jogador.m_20148_());
        if (sessao != null) {
            try {
                aplicar(sessao, ViagemMaquina.Evento.SAIDA, agora());
            } catch (RuntimeException e) {
                ViaAprendizConfig.LOG.warn("{} saída de {}: {}", TAG, nome(jogador), e.toString());
            }
            SESSOES.remove(jogador.m_20148_(), sessao);
        }
        ViaAprendizGrupo meuGrupo = grupoDoHerdeiro(jogador.m_20148_());
        if (meuGrupo != null && meuGrupo.estado() == ViaAprendizGrupo.Estado.CONVITE) {
            fecharConvite(meuGrupo, "saida");
        }
        for (ViaAprendizGrupo g : List.copyOf(GRUPOS.values())) {
            if (g.estado() == ViaAprendizGrupo.Estado.CONVITE) g.tirar(jogador.m_20148_());
        }
    }

    @SubscribeEvent
    public static void mundoViaAprendiz(PlayerEvent.PlayerChangedDimensionEvent event) {
        // In every open invite, a leader who changes dimension closes it and an accepted member is
        // removed. A session ignores the change during its own teleport or when entering its
        // arrival dimension. Any other change gives MUNDO.
        if (!(event.getEntity() instanceof ServerPlayer jogador)) return;

        for (ViaAprendizGrupo g : List.copyOf(GRUPOS.values())) {
            if (g.estado() != ViaAprendizGrupo.Estado.CONVITE) continue;
            if (g.herdeiro.equals(jogador.m_20148_())) fecharConvite(g, "mundo");
            else if (g.aceitou(jogador.m_20148_())) g.tirar(jogador.m_20148_());
        }
        Sessao sessao = SESSOES.get(jogador.m_20148_());
        if (sessao == null || sessao.teleportando) return;
        if (sessao.destino != null && event.getTo() == sessao.destino) return;
        aplicar(sessao, ViagemMaquina.Evento.MUNDO, agora());
    }

    @SubscribeEvent
    public static void renasceuViaAprendiz(PlayerEvent.Clone event) {
        // Respawning after death looks up the session by the old player's UUID, so a session still
        // present after the death event also gets MORTE.
        if (!event.isWasDeath()) return;
        Sessao sessao = SESSOES.get(event.getOriginal().m_20148_());
        if (sessao != null) aplicar(sessao, ViagemMaquina.Evento.MORTE, agora());
    }

    @SubscribeEvent
    public static void rastreandoViaAprendiz(PlayerEvent.StartTracking event) {
        // When someone starts tracking a traveller who is in the current with a hiding plan, they
        // get a "vista" packet with the remaining ms. Members of the same group are skipped.
        if (SESSOES.isEmpty()) return;
        if (!(event.getTarget() instanceof ServerPlayer alvo)) return;
        if (!(event.getEntity() instanceof ServerPlayer quem)) return;
        Sessao s = SESSOES.get(alvo.m_20148_());
        if (s == null || s.maquina.estado() != ViagemMaquina.Estado.NA_CORRENTE
                || !s.maquina.plano.esconde()) return;
        //camaradas do mesmo grupo nao recebem a vista
        Sessao recebe = SESSOES.get(quem.m_20148_());
        if (recebe != null && recebe.grupo == s.grupo) return;
        JsonObject corpo = new JsonObject();
        corpo.addProperty("op", "vista");
        corpo.addProperty("ent", alvo.m_19879_());
        corpo.addProperty("ms", s.maquina.restanteMs(agora()));
        corpo.addProperty("curta", false);
        corpo.addProperty("modo", "aprendiz");
        enviar(quem, corpo);
    }

    //manda a vista a quem ja enxerga o jogador que chegou na corrente
    static void vistaAQuemJaVe(Sessao b) {
        // The same "vista" is sent at arrival to players already in range, since tracking has
        // already started for them. The range is the server view distance in chunks × 16, with at
        // least 2 chunks and at most 512 blocks: 10 gives 160, 1 gives 32, and 40 gives 512.
        // Distance is measured horizontally, and the packet is built once for all recipients.
        try {
            if (b.maquina.estado() != ViagemMaquina.Estado.NA_CORRENTE
                    || !b.maquina.plano.esconde()) return;
            ServerPlayer alvo = b.jogador;
            //alcance da distancia de visao do servidor, ate 512 blocos
            int raio = Math.min(512, Math.max(2, alvo.f_8924_.m_6846_().m_11312_()) * 16);
            double ate = (double) raio * raio;
            JsonObject corpo = null;
            for (ServerPlayer quem : alvo.m_284548_().m_6907_()) {
                if (quem == alvo) continue;
                //camaradas do mesmo grupo nao recebem a vista
                Sessao recebe = SESSOES.get(quem.m_20148_());
                if (recebe != null && recebe.grupo == b.grupo) continue;
                double dx = quem.m_20185_() - alvo.m_20185_();
                double dz = quem.m_20189_() - alvo.m_20189_();
                if (dx * dx + dz * dz > ate) continue;
                if (corpo == null) {
                    corpo = new JsonObject();
                    corpo.addProperty("op", "vista");
                    corpo.addProperty("ent", alvo.m_19879_());
                    corpo.addProperty("ms", b.maquina.restanteMs(agora()));
                    corpo.addProperty("curta", false);
                    corpo.addProperty("modo", "aprendiz");
                }
                enviar(quem, corpo);
            }
        } catch (RuntimeException | LinkageError e) {
            ViaAprendizConfig.LOG.debug("{} vista na chegada: {}", TAG, e.toString());
        }
    }

    /**
     * A null player is never a guest. Otherwise the answer comes from the guest registry by UUID.
     */
    private static boolean convidado(Player jogador) {
        return jogador != null && ViaAprendizConvidados.convidado(jogador.m_20148_());
    }

    /**
     * One 4 s throttle per player, shared across message keys, so an NPC warning also delays a
     * quest warning.
     */
    private static void avisarConvidado(Player jogador, String chave) {
        //aviso na action bar, no maximo a cada 4 s por jogador
        if (!(jogador instanceof ServerPlayer p)) return;
        long agoraMs = System.currentTimeMillis();
        Long ultima = AVISADO.get(p.m_20148_());
        if (ultima != null && agoraMs - ultima < 4_000L) return;
        AVISADO.put(p.m_20148_(), agoraMs);
        p.m_5661_(Component.m_237115_(chave)
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
    }

    //convidado nao interage com entidades que nao sejam jogadores
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void npcConvidado(PlayerInteractEvent.EntityInteract event) {
        // Only runs on the server side. Guests can still interact with other players, but any
        // other entity is refused with FAIL plus a throttled warning.
        if (event.getLevel().m_5776_()) return;
        if (!convidado(event.getEntity())) return;
        if (event.getTarget() instanceof Player) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        avisarConvidado(event.getEntity(), "viaaprendiz.convidado.npc");
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void npcConvidadoEspecifico(PlayerInteractEvent.EntityInteractSpecific event) {
        // Same rule for the position-specific interaction event, so both interaction paths are
        // blocked.
        if (event.getLevel().m_5776_()) return;
        if (!convidado(event.getEntity())) return;
        if (event.getTarget() instanceof Player) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        avisarConvidado(event.getEntity(), "viaaprendiz.convidado.npc");
    }

    //convidado nao comeca, avanca, entrega nem recebe recompensa de missao
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void missaoComecaConvidado(DMZEvent.QuestStartEvent event) {
        // Guests cannot start quests.
        if (!convidado(event.getPlayer())) return;
        event.setCanceled(true);
        avisarConvidado(event.getPlayer(), "viaaprendiz.convidado.missao");
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void missaoAvancaConvidado(DMZEvent.QuestObjectiveProgressEvent event) {
        // Objective progress is cancelled without a warning, unlike the other three quest events.
        if (!convidado(event.getPlayer())) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void missaoEntregaConvidado(DMZEvent.QuestTurnInEvent event) {
        if (!convidado(event.getPlayer())) return;
        event.setCanceled(true);
        avisarConvidado(event.getPlayer(), "viaaprendiz.convidado.missao");
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void missaoRecompensaConvidado(DMZEvent.QuestRewardClaimEvent event) {
        if (!convidado(event.getPlayer())) return;
        event.setCanceled(true);
        avisarConvidado(event.getPlayer(), "viaaprendiz.convidado.missao");
    }

    /**
     * A fresh server start drops all groups, sessions, guests, throttles and pending returns, then
     * loads the config. The on/off switch is recorded as the baseline for recarregou. A load error
     * is appended to the startup log line.
     */
    @SubscribeEvent
    public static void iniciouViaAprendiz(ServerStartedEvent event) {
        SESSOES.clear();
        GRUPOS.clear();
        ViaAprendizConvidados.limpar();
        AVISADO.clear();
        DEVOLVER_NO_LOGIN.clear();
        ULTIMA_ABERTURA.clear();
        String erro = ViaAprendizConfig.carregar();
        viaAntes = cfg().ativa;
        ViaAprendizConfig.LOG.info("{} Via do Aprendiz {} (config/dragonminez/{}{}). Desligar = {\"ativa\": false}: o nó some da árvore de Whis (= i26), sem reiniciar.",
                TAG, cfg().ativa ? "LIGADA" : "DESLIGADA", "via_aprendiz.json",
                erro.isEmpty() ? "" : " COM ERRO: " + erro);
    }

    @SubscribeEvent
    public static void parandoViaAprendiz(ServerStoppingEvent event) {
        // Each session gets PARADA through aplicar, and failures are logged one by one before
        // everything is cleared. Pending returns and open timestamps are left as they are here,
        // and iniciouViaAprendiz clears them on the next start.
        for (Sessao sessao : List.copyOf(SESSOES.values())) {
            try {
                aplicar(sessao, ViagemMaquina.Evento.PARADA, agora());
            } catch (RuntimeException e) {
                ViaAprendizConfig.LOG.warn("{} parada: {}", TAG, e.toString());
            }
        }
        SESSOES.clear();
        GRUPOS.clear();
        ViaAprendizConvidados.limpar();
        AVISADO.clear();
    }

    /**
     * Returns the trip's compound from PlayerPersisted, or a fresh tag when PlayerPersisted is
     * missing. Callers that change it write it back with gravar.
     */
    static CompoundTag dados(ServerPlayer jogador) {
        CompoundTag persistido = jogador.getPersistentData();
        if (!persistido.m_128425_("PlayerPersisted", 10)) return new CompoundTag();
        return persistido.m_128469_("PlayerPersisted").m_128469_(NBT);
    }

    /**
     * Re-inserts both levels, so the write sticks even when PlayerPersisted did not exist before.
     */
    static void gravar(ServerPlayer jogador, CompoundTag dados) {
        CompoundTag persistido = jogador.getPersistentData();
        CompoundTag pp = persistido.m_128469_("PlayerPersisted");
        pp.m_128365_(NBT, dados);
        persistido.m_128365_("PlayerPersisted", pp);
    }

    static Map<Integer, ViaAprendizGrupo.Alvo> estrelas(ServerPlayer jogador) {
        return estrelas(dados(jogador), cfg().nEstrelas);
    }

    /**
     * Turns the saved list into a slot → Alvo map. Marks are skipped if their slot is outside
     * 1..nEstrelas, a coordinate is not finite, or the Dim string is empty. A later entry with the
     * same slot replaces an earlier one. Lowering nEstrelas from 5 to 3 hides stars 4 and 5
     * without deleting them.
     */
    public static Map<Integer, ViaAprendizGrupo.Alvo> estrelas(CompoundTag dados, int nEstrelas) {
        Map<Integer, ViaAprendizGrupo.Alvo> saida = new LinkedHashMap<>();
        ListTag fixados = dados.m_128437_("Estrelas", 10);
        for (int i = 0; i < fixados.size(); i++) {
            CompoundTag marca = fixados.m_128728_(i);
            int n = marca.m_128451_("N");
            double x = marca.m_128459_("X");
            double y = marca.m_128459_("Y");
            double z = marca.m_128459_("Z");
            boolean xyzLixo = !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z);
            if (n < 1 || n > nEstrelas || xyzLixo || marca.m_128461_("Dim").isEmpty()) continue;
            saida.put(n, new ViaAprendizGrupo.Alvo(ViaAprendizRegras.Destino.ESTRELA, n,
                    marca.m_128461_("Dim"), x, y, z, marca.m_128457_("Yaw")));
        }
        return saida;
    }

    static boolean temTecnica(ServerPlayer jogador) {
        try {
            // Also false if the node is missing from the tree or the lookup throws.
            return HerdeiroArvore.no(NO) != null && HerdeiroServico.tem(jogador, NO);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * A null player, a null target, or a non-star destination always pass. Star access is decided
     * per dimension by ViaAprendizPortoes.
     */
    static boolean acessoAoDestino(ServerPlayer jogador, ViaAprendizGrupo.Alvo alvo) {
        if (jogador == null || alvo == null) return true;
        if (alvo.destino() != ViaAprendizRegras.Destino.ESTRELA) return true;
        return ViaAprendizPortoes.temAcesso(jogador, alvo.dim());
    }

    /**
     * Collects the facts podeLevar judges for taking alvo along: same level, distance
     * (Double.MAX_VALUE across levels), same party or clan, ally status and the general veto. Ally
     * status also requires the target to be alive and to pass three more player-state checks.
     * Lookup failures count as false.
     */
    static Levar levar(ServerPlayer guia, ServerPlayer alvo) {
        boolean mesmoMundo = guia.m_9236_() == alvo.m_9236_();
        boolean mesmoTime;
        try {
            mesmoTime = HerdeiroAlvos.mesmaPartyOuCla(guia, alvo);
        } catch (RuntimeException | LinkageError e) {
            mesmoTime = false;
        }
        boolean aliado;
        try {
            aliado = alvo.m_6084_() && !alvo.m_5833_() && !alvo.m_7500_() && !alvo.m_20145_()
                    && HerdeiroAlvos.aliado(guia, alvo);
        } catch (RuntimeException | LinkageError e) {
            aliado = false;
        }
        return new Levar(mesmoMundo,
                mesmoMundo ? guia.m_20270_(alvo) : Double.MAX_VALUE,
                mesmoTime, aliado, ViaAprendizVetos.veto(alvo));
    }

    static ViaAprendizGrupo grupoDoHerdeiro(UUID herdeiro) {
        for (ViaAprendizGrupo g : GRUPOS.values()) {
            // Returns the first group in insertion order led by this UUID that has not reached
            // FIM, so groups in PARTIU count too.
            if (g.herdeiro.equals(herdeiro) && g.estado() != ViaAprendizGrupo.Estado.FIM) return g;
        }
        return null;
    }

    static MinecraftServer servidor() {
        try {
            return ServerLifecycleHooks.getCurrentServer();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * A null dimension is parsed as an empty string. A failed parse, a missing server or an
     * unknown key all give null.
     */
    static ServerLevel nivel(MinecraftServer server, String dim) {
        ResourceLocation rl = ResourceLocation.m_135820_(dim == null ? "" : dim);
        return server == null || rl == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl));
    }

    static String dim(Level mundo) {
        // Produces the "namespace:path" form stored in star marks and compared in abrir.
        return mundo.m_46472_().m_135782_().toString();
    }

    static String nome(ServerPlayer jogador) {
        return jogador == null ? "?" : jogador.m_36316_().getName();
    }

    static void recusar(ServerPlayer jogador, Motivo motivo) {
        // The message key is "viaaprendiz.recusa." followed by the motive's key, shown in yellow.
        jogador.m_5661_(Component.m_237115_("viaaprendiz.recusa." + motivo.chave())
                .m_130940_(ChatFormatting.YELLOW), false);
    }

    static MutableComponent botao(String chave, String comando, Component dica, ChatFormatting cor) {
        // Bold coloured text that runs the command on click. The hover text is added only when a
        // hint is given.
        return Component.m_237115_(chave).m_130944_(cor, ChatFormatting.BOLD)
                .m_130938_(s -> {
                    Style base = s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, comando));
                    return dica == null ? base
                            : base.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, dica));
                });
    }

    /**
     * Arrival wording ("destino" keys), used in fim. rumoTxt below gives the "heading to" wording
     * used in invites.
     */
    static Component destinoTxt(ViaAprendizGrupo.Alvo alvo) {
        if (alvo == null) return Component.m_237113_("?");
        return alvo.destino() == ViaAprendizRegras.Destino.PLANETA_BILLS
                ? Component.m_237115_("viaaprendiz.destino.bills")
                : Component.m_237110_("viaaprendiz.destino.estrela", ViaAprendizRegras.romano(alvo.n()));
    }

    static Component rumoTxt(ViaAprendizGrupo.Alvo alvo) {
        if (alvo == null) return Component.m_237113_("?");
        return alvo.destino() == ViaAprendizRegras.Destino.PLANETA_BILLS
                ? Component.m_237115_("viaaprendiz.rumo.bills")
                : Component.m_237110_("viaaprendiz.rumo.estrela", ViaAprendizRegras.romano(alvo.n()));
    }

    static Component mundoTxt(String dim) {
        // Builds a translation key and a readable fallback from a dimension id.
        // "minecraft:the_nether" gives key viaaprendiz.mundo.minecraft.the_nether and fallback
        // "The nether". An empty id falls back to "?".
        String full = dim == null ? "" : dim;
        int i = full.indexOf(':');
        String path = i >= 0 ? full.substring(i + 1) : full;
        if (path.isEmpty()) path = "?";
        String fallback = Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' ');
        //nome legivel quando o lang nao tem a chave do mundo
        return Component.m_264568_("viaaprendiz.mundo." + full.replace(':', '.'), fallback);
    }

    static String tempo(long ms) {
        // Rounds up to whole seconds, then to whole minutes from 60 s on. 59 001 ms gives 60 s,
        // shown as "1 min". 61 000 ms gives 61 s, shown as "2 min". Negative input gives "0 s".
        long s = Math.max(0, (ms + 999) / 1000);
        if (s < 60) return s + " s";
        return ((s + 59) / 60) + " min";
    }

    static int segundos(long ms) {
        // Same upward rounding: 1 ms gives 1, and 0 or less gives 0.
        return (int) Math.max(0, (ms + 999) / 1000);
    }

    static String fmt(double v) {
        // Whole numbers print without decimals (12.0 → "12"). Others get one decimal with a dot
        // whatever the server locale (12.5 → "12.5").
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    @SubscribeEvent
    public static void comandosViaAprendiz(RegisterCommandsEvent event) {
        // Registers /viaaprendiz. Player subcommands call the methods above and return their 0/1
        // result. estado, recarregar, soltar, limpar and estrelas require permission level 2. The
        // fixar argument is capped at 1..5, while the real slot limit is enforced by podeFixar.
        // aceitar and recusar take the group id.
        event.getDispatcher().register(Commands.m_82127_("viaaprendiz")
                .then(Commands.m_82127_("menu")
                        .executes(ctx -> {
                            menu(ctx.getSource().m_81375_());
                            return 1;
                        }))
                .then(Commands.m_82127_("abrir").then(Commands.m_82129_("destino", StringArgumentType.word())
                        .executes(ctx -> abrir(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "destino")))))
                .then(Commands.m_82127_("fixar").then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 5))
                        .executes(ctx -> fixar(ctx.getSource().m_81375_(), IntegerArgumentType.getInteger(ctx, "n")))))
                .then(Commands.m_82127_("aceitar").then(Commands.m_82129_("via", IntegerArgumentType.integer(1))
                        .executes(ctx -> responder(ctx.getSource().m_81375_(), IntegerArgumentType.getInteger(ctx, "via"), true))))
                .then(Commands.m_82127_("recusar").then(Commands.m_82129_("via", IntegerArgumentType.integer(1))
                        .executes(ctx -> responder(ctx.getSource().m_81375_(), IntegerArgumentType.getInteger(ctx, "via"), false))))
                .then(Commands.m_82127_("partir")
                        .executes(ctx -> partirAgora(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("cancelar")
                        .executes(ctx -> cancelar(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("estado").requires(s -> s.m_6761_(2))
                        .executes(ViaAprendizServico::estado))
                .then(Commands.m_82127_("recarregar").requires(s -> s.m_6761_(2))
                        .executes(ctx -> {
                            // An explicit reload followed by the same switch check the tick uses.
                            // The command returns 0 when the file had an error, and the message
                            // says the previous config is kept.
                            String erro = ViaAprendizConfig.carregar();
                            recarregou();
                            ctx.getSource().m_288197_(() -> Component.m_237113_("[ViaAprendiz] "
                                    + (erro.isEmpty() ? "relido: " : "ERRO (fica o anterior): " + erro + " | ")
                                    + (cfg().ativa ? "LIGADA" : "DESLIGADA")
                                    + " | estrelas " + cfg().estrelas
                                    + " | planetaBills " + cfg().planetaBills), true);
                            return erro.isEmpty() ? 1 : 0;
                        }))
                .then(Commands.m_82127_("soltar").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(ctx -> {
                                    // Frees a player. A departed session gets PARADA and one still
                                    // PARTINDO gets DESISTIR. Their own open invite is closed. A
                                    // guest is untracked only if the return to the anchor
                                    // succeeds.
                                    ServerPlayer jogador = EntityArgument.m_91474_(ctx, "jogador");
                                    Sessao sessao = SESSOES.get(jogador.m_20148_());
                                    if (sessao != null) aplicar(sessao, sessao.maquina.jaPartiu()
                                            ? ViagemMaquina.Evento.PARADA : ViagemMaquina.Evento.DESISTIR, agora());
                                    ViaAprendizGrupo g = grupoDoHerdeiro(jogador.m_20148_());
                                    if (g != null && g.estado() == ViaAprendizGrupo.Estado.CONVITE) {
                                        fecharConvite(g, "cancelou");
                                    }
                                    boolean eraConvidado = ViaAprendizConvidados.convidado(jogador.m_20148_());
                                    if (eraConvidado && PlanetaBillsServico.voltarAgora(jogador)) {
                                        ViaAprendizConvidados.tirar(jogador.m_20148_());
                                    }
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("[ViaAprendiz] " + nome(jogador)
                                            + ": sessão " + (sessao == null ? "nenhuma" : "solta")
                                            + (eraConvidado ? ", convidado devolvido à âncora" : "")), true);
                                    return 1;
                                })))
                .then(Commands.m_82127_("limpar").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(ctx -> {
                                    ServerPlayer jogador = EntityArgument.m_91474_(ctx, "jogador");
                                    CompoundTag dados = dados(jogador);
                                    // Removing ProntaEm resets the cooldown.
                                    dados.m_128473_("ProntaEm");
                                    gravar(jogador, dados);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("[ViaAprendiz] recarga de "
                                            + nome(jogador) + " zerada"), true);
                                    return 1;
                                })))
                .then(Commands.m_82127_("estrelas").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(ctx -> {
                                    ServerPlayer jogador = EntityArgument.m_91474_(ctx, "jogador");
                                    StringBuilder sb = new StringBuilder("[ViaAprendiz] estrelas de " + nome(jogador) + ":");
                                    // Always reads 5 slots whatever the config, so marks hidden by
                                    // a lower nEstrelas still show here.
                                    for (ViaAprendizGrupo.Alvo a : estrelas(dados(jogador), 5).values()) {
                                        sb.append(" ").append(ViaAprendizRegras.romano(a.n())).append("=").append(a.dim())
                                                .append(" ").append((int) a.x()).append(",").append((int) a.y())
                                                .append(",").append((int) a.z());
                                    }
                                    long esperaDump = ViaAprendizRegras.recargaRestanteMs(dados(jogador)
                                            .m_128454_("ProntaEm"), System.currentTimeMillis());
                                    sb.append(" | recarga ").append(esperaDump > 0 ? tempo(esperaDump) : "pronta");
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
                                    return 1;
                                })))
        );
    }

    private static int estado(CommandContext<CommandSourceStack> ctx) {
        // Status dump: the switch, the two destination flags, counts of groups, sessions and
        // guests, and any config error, followed by one line per group and one per guest. Offline
        // players are shown by UUID.
        StringBuilder sb = new StringBuilder("[ViaAprendiz] " + (cfg().ativa ? "LIGADA" : "DESLIGADA")
                + " | estrelas " + cfg().estrelas
                + " | planetaBills " + cfg().planetaBills
                + " | grupos " + GRUPOS.size()
                + " | sessões " + SESSOES.size()
                + " | convidados " + ViaAprendizConvidados.quantos()
                + (ViaAprendizConfig.ultimoErro().isEmpty() ? "" : " | ERRO no via_aprendiz.json: "
                + ViaAprendizConfig.ultimoErro()));
        MinecraftServer server = ctx.getSource().m_81377_();
        for (ViaAprendizGrupo g : GRUPOS.values()) {
            ServerPlayer herdeiro = server.m_6846_().m_11259_(g.herdeiro);
            sb.append("\n  grupo ").append(g.id).append(" ")
                    .append(herdeiro == null ? g.herdeiro : nome(herdeiro)).append(" → ")
                    .append(g.alvo.destino().chave()).append(" ").append(g.alvo.n())
                    .append(" | ").append(g.estado()).append(" | aceitos ").append(g.aceitos().size());
        }
        for (ViaAprendizConvidados.Convidado c : ViaAprendizConvidados.todos()) {
            ServerPlayer quem = server.m_6846_().m_11259_(c.quem());
            sb.append("\n  convidado ").append(quem == null ? c.quem() : nome(quem))
                    .append(" | resta ").append(tempo(c.ateMs() - System.currentTimeMillis()));
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }
}
