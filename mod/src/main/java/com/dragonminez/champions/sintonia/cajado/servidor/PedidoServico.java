package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.api.avisos.ChampionsAvisosApi;
import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.sintonia.cajado.medida.PremiosCajado;
import com.dragonminez.champions.sintonia.cajado.medida.SemanaCajado;
import com.dragonminez.champions.sintonia.logica.SintoniaEstado;
import com.dragonminez.champions.sintonia.servidor.SintoniaServico;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A missão semanal de <i>Whis</i>: conta os sinais do evento do pedido sorteado na semana e, atingidas
 * as {@code n}, paga as estrelas do pedido uma única vez por semana.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PedidoServico {

    /**
     * Every member is static, so nothing needs an instance.
     */
    private PedidoServico() {
    }

    /** Chave da inscrição nos avisos. */
    private static final String INSCRICAO = "sf10.pedido";

    // Chaves do contador em SintoniaEstado.Contagem.motivos.
    private static final String SEMANA = "semana";   // índice de SemanaCajado a que o contador pertence
    /**
     * Signals counted so far this week toward the week's n.
     */
    private static final String FEITOS = "feitos";
    private static final String PAGO = "pago";       // cumprida e paga nesta semana: nunca repaga

    // Momentos em memória, por jogador: último contacto com chefe e última contagem.
    private static final Map<UUID, Long> CHEFE = new ConcurrentHashMap<>();
    /**
     * These three maps hold times for online players only. They are not persisted, and saiu()
     * drops a player's entries.
     */
    private static final Map<UUID, Long> CONTOU = new ConcurrentHashMap<>();

    // Início da luta com chefe em curso, por jogador.
    private static final Map<UUID, Long> LUTA = new ConcurrentHashMap<>();

    /** Marca o contacto com um chefe e abre uma luta nova se a anterior já tinha acabado. */
    private static void chefeAgora(UUID uuid) {
        // The fight start is kept only when a new fight opens. Example: contacts at 0 s and 20 s
        // share one fight, while a contact at 55 s opens a new one.
        long agora = CajadoServico.agora();
        Long anterior = CHEFE.put(uuid, agora);
        // Sem contacto com chefe há mais de 30 s, começa uma luta nova.
        if (anterior == null || agora - anterior > PedidoWhis.LUTA_ACABA_MS) {
            LUTA.put(uuid, agora);
        }
    }

    /** Liga (ou rearma) a escuta dos avisos que cumprem a missão. */
    static void ligar() {
        // Each key is cancelled before it is subscribed again, so calling ligar() twice still
        // leaves one handler per notice type.
        Avisos.cancelar(INSCRICAO);
        Avisos.inscrever(INSCRICAO, "divino.proeza", PedidoServico::aviso);
        Avisos.cancelar(INSCRICAO + "2");
        Avisos.inscrever(INSCRICAO + "2", "reprise.luta.terminou", PedidoServico::aviso);
    }

    /**
     * Converte avisos em sinais da missão. Na reprise vencida conta um sinal por estrela, até três.
     */
    private static void aviso(ChampionsAvisosApi.Aviso aviso) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Notices without a player id are ignored.
        if (server == null || aviso.uuid().isEmpty()) return;
        ServerPlayer player;
        try {
            // A malformed uuid string throws here and the notice is dropped without counting.
            player = server.m_6846_().m_11259_(UUID.fromString(aviso.uuid()));
        } catch (IllegalArgumentException e) {
            return;
        }
        // Nothing counts while the player is inside a cajado session.
        if (player == null || CajadoServico.emSessao(player.m_20148_())) {
            return;
        }
        if ("reprise.luta.terminou".equals(aviso.tipo())) {
            if (!aviso.sim("venceu")) return;
            // A won reprise counts one signal per star, capped at three. Example: 5 stars send
            // reprise_1, reprise_2 and reprise_3; 0 or fewer stars send none. These signals skip
            // the tier-2 check.
            long max = Math.min(3L, aviso.inteiro("estrelas", 0L));
            for (long i = 1; i <= max; i++) {
                sinalSemForma(player, "reprise_" + i);
            }
            return;
        }
        String id = aviso.get("proeza");
        // One feat sends up to three signals: the generic one, the one for its id and the one for
        // its letter. Only the signal equal to the week's evento is counted.
        sinal(player, "proeza");
        sinal(player, "proeza_" + id);
        String letra = letra(player.m_20148_(), id);
        if (!letra.isEmpty()) {
            // A proeza também pode ser pedida pela sua letra na mecânica ativa.
            sinal(player, "proeza_" + letra);
        }
    }

    /** A letra ('a', 'b' ou 'c') da proeza na mecânica II ativa; vazio se não houver. */
    private static String letra(UUID uuid, String id) {
        try {
            if (!(DivinoServico.mecanicaAtiva(uuid) instanceof MecanicaDivinaII mecanica)) return "";
            int indice = mecanica.proezas().indexOf(id);
            // Only the first three feats get a letter. An id at index 3 or later, or one not
            // found, gets none.
            return indice >= 0 && indice <= 2 ? String.valueOf((char) ('a' + indice)) : "";
            // Uma falha da mecânica não pode derrubar a missão por causa da letra.
        } catch (RuntimeException | LinkageError e) {
            return "";
        }
    }

    /** Conta o sinal só se o jogador estiver no patamar divino 2. */
    static void sinal(ServerPlayer player, String evento) {
        // A player with no active tier, or any tier other than 2, sends nothing.
        if (player != null && DivinoServico.patamarAtivo(player.m_20148_()) == 2) {
            sinalSemForma(player, evento);
        }
    }

    /** Conta o sinal para o pedido da semana, sem exigir o patamar, e paga ao atingir o número. */
    static void sinalSemForma(ServerPlayer player, String evento) {
        if (!CajadoConfig.ligado()) return;
        CajadoConfig cfg = CajadoConfig.servidor();
        if (!cfg.pedidosAtivo) return;
        JsonObject pedido = daSemana(player.f_8924_, cfg);
        // A signal that is not this week's evento costs nothing: no counter is touched and no time
        // is recorded.
        if (pedido == null || !PedidoWhis.evento(pedido).equals(evento)) return;

        long agora = CajadoServico.agora();
        UUID uuid = player.m_20148_();
        // Boss pedidos count only within 15 s of the last boss contact. With no contact recorded
        // the default 0 makes the gap huge, so nothing counts.
        if (PedidoWhis.chefe(pedido) && agora - CHEFE.getOrDefault(uuid, 0L) > 15_000L) return;
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        SintoniaEstado estado = SintoniaServico.estado(dados);
        if (estado == null || DivinoFormas.racaDe(dados) == null) return; // sem raça divina: nada a contar
        SintoniaEstado.Contagem conta = contagem(estado, agora);
        // Once paid, the method returns before CONTOU and FEITOS change, so the counter stays
        // frozen until the week changes.
        if (conta.motivos.getOrDefault(PAGO, 0) > 0) return; // já pago: quieto até o reset semanal
        int feitos = conta.motivos.getOrDefault(FEITOS, 0);

        // Pedidos "numa luta" recomeçam a contagem numa luta nova (chefe) ou após 2 min sem contar.
        long ultima = CONTOU.getOrDefault(uuid, 0L);
        // Example for a non-boss pedido: counts at 0 s and 100 s continue, but a count at 250 s
        // starts again from 1. For a boss pedido, the count restarts when the last count happened
        // before the current fight began. Because logout clears both maps, a relog also restarts
        // the count.
        if (PedidoWhis.numaLuta(pedido) && (PedidoWhis.chefe(pedido)
                ? ultima < LUTA.getOrDefault(uuid, 0L)
                : agora - ultima > 120_000L)) feitos = 0;
        CONTOU.put(uuid, agora);

        feitos++;
        conta.motivos.put(FEITOS, feitos);
        int n = PedidoWhis.n(pedido);
        MutableComponent quest = Component.m_237115_("cajado.pedido." + PedidoWhis.id(pedido));
        if (feitos < n) {
            player.m_5661_(Component.m_237110_(
                    "cajado.pedido.andou", new Object[]{quest, feitos, n}), true);
            return;
        }
        // PAGO is set before the stars are written, so any later signal this week returns at the
        // paid check.
        conta.motivos.put(PAGO, 1);
        int gravado = CajadoPremios.gravarEstrelas(player, dados,
                PremiosCajado.recibosPedido(SemanaCajado.id(agora), cfg.pedidoEstrelas));
        player.m_213846_(Component.m_237110_("cajado.pedido.feito", new Object[]{quest, gravado}));
        // O chat já avisou; a tela atualiza o pedido.
        CajadoTela.enviar(player);
    }

    /** A contagem do pedido, sempre da semana de {@code agora}: se a semana mudou, zera. */
    static SintoniaEstado.Contagem contagem(SintoniaEstado estado, long agora) {
        SintoniaEstado.Contagem conta = estado.contagem("cajado.pedido");
        int s = (int) SemanaCajado.indice(agora);
        // Integer.MIN_VALUE as the default makes a counter with no week stamp count as a different
        // week, so it is cleared and stamped.
        if (conta.motivos.getOrDefault(SEMANA, Integer.MIN_VALUE) != s) {
            conta.motivos.clear();
            conta.motivos.put(SEMANA, s);
        }
        return conta;
    }

    /** O pedido desta semana ({@link PedidoWhis#daSemana}); {@code null} sem pedidos ativos.
     *  A semente do servidor faz o sorteio igual para todos os jogadores. */
    static JsonObject daSemana(MinecraftServer server, CajadoConfig cfg) {
        // The same week index and server seed always pick the same pedido, so every player gets
        // the same one.
        return cfg.pedidosAtivo
                ? PedidoWhis.daSemana(SemanaCajado.indice(CajadoServico.agora()), cfg.pedidos,
                        CaprichoSemana.semente(server))
                : null;
    }

    /** O bloco do pedido para a tela: o pedido da semana e o saldo do jogador ({@code feitos}/{@code feito}).
     *  Sem pedido, o objeto sai vazio. */
    static JsonObject json(ServerPlayer player, SintoniaEstado estado, CajadoConfig cfg) {
        JsonObject pedido = daSemana(player.f_8924_, cfg);
        if (pedido == null) return new JsonObject();
        JsonObject json = PedidoWhis.json(pedido);
        long agora = CajadoServico.agora();
        // The counter is read straight from licoes rather than through contagem(), so building the
        // screen never clears or stamps it.
        SintoniaEstado.Contagem conta = estado == null ? null : estado.licoes.get("cajado.pedido");
        // Um contador de outra semana conta como zerado.
        boolean doutraSemana = conta != null
                && conta.motivos.getOrDefault(SEMANA, Integer.MIN_VALUE) != (int) SemanaCajado.indice(agora);
        // The shown count is capped at n. Example: with n lowered to 3 while 5 are stored, the
        // screen shows 3.
        json.addProperty(FEITOS, doutraSemana ? 0 : Math.min(PedidoWhis.n(pedido), conta == null ? 0 : conta.motivos.getOrDefault(FEITOS, 0)));
        json.addProperty("feito", !doutraSemana && conta != null && conta.motivos.getOrDefault(PAGO, 0) > 0);
        json.addProperty(SEMANA, SemanaCajado.id(agora));
        json.addProperty("estrelas", cfg.pedidoEstrelas);
        return json;
    }

    /** Se vale seguir o contacto com chefes: só quando algum pedido ativo exige chefe. */
    private static boolean precisa() {
        if (!CajadoConfig.ligado()) return false;
        CajadoConfig cfg = CajadoConfig.servidor();
        if (!cfg.pedidosAtivo) return false;
        // Boss tracking turns on if any pedido in the list needs a boss, even when this week's
        // pedido does not.
        for (JsonObject pedido : cfg.pedidos) {
            if (PedidoWhis.chefe(pedido)) return true;
        }
        return false;
    }

    /** Bater num chefe marca a luta do jogador. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bateu(DMZEvent.DamageDealtEvent event) {
        if (!(event.getAttacker() instanceof ServerPlayer player) || event.getVictim() == null) return;
        // Contacts are recorded only for tier-2 players, the only ones whose boss signals can
        // count.
        if (DivinoServico.patamarAtivo(player.m_20148_()) != 2 || !precisa()) return;
        if (chefe(event.getVictim())) chefeAgora(player.m_20148_());
    }

    /** Apanhar de um chefe também marca a luta do jogador. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void apanhou(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getSource().m_7639_() == null) return;
        if (DivinoServico.patamarAtivo(player.m_20148_()) != 2 || !precisa()) return;
        if (chefe(event.getSource().m_7639_())) chefeAgora(player.m_20148_());
    }

    /** Se a entidade é chefe de encontro; os corpos do exame do cajado não contam. */
    private static boolean chefe(Entity corpo) {
        // Entities tagged DmzCajadoCorpo never count as bosses.
        if (corpo.getPersistentData().m_128471_("DmzCajadoCorpo")) return false;
        try {
            return BossFightService.chefeDeEncontro(corpo);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Jogador saiu: deixa de segurar a memória de combate dele. */
    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        CHEFE.remove(event.getEntity().m_20148_());
        CONTOU.remove(event.getEntity().m_20148_());
        LUTA.remove(event.getEntity().m_20148_());
    }
}
