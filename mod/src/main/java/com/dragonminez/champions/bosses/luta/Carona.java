/*
 * Sends players to the zone of the active world boss event from any dimension, and later brings
 * them back to the exact spot they left from. A request from the network goes through a throttle,
 * then ir or voltar; ir checks the rules, picks a landing point on the zone edge, records the
 * origin in the player's persistent data and teleports. A one-second server tick then decides for
 * each player with a pending ride whether to return them, forget the ride or wait. The maps below
 * are in memory only, while the NBT record under TAG is saved with the player.
 */
package com.dragonminez.champions.bosses.luta;

import com.dbchampions.core.api.ChampionsDuelApi;
import com.dragonminez.champions.api.cosmos.CosmosFastTravelEvent;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.character.CharacterSlotGuards;
import com.dragonminez.champions.dragon.DragonCarrierGuard;
import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Leva os jogadores pra zona da invasao mundial, sem importar a dimensao de origem.
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class Carona {

    /** Chave do pedido de ir. */
    public static final String ACAO = "carona";

    /** Chave do pedido de voltar. */
    public static final String ACAO_VOLTA = "carona_volta";

    /**
     * Key in the player's persistent data for the ride record; while it is present a return is
     * owed, and temVolta and the tick rely on that.
     */
    public static final String TAG = "dmz_boss_carona";

    // Quem esta de carona e pode precisar da volta automatica (checado a cada ~1s).
    private static final Set<UUID> PENDENTES = new HashSet<>();

    // Caronas usadas por evento e por jogador.
    private static final Map<String, Map<UUID, Integer>> USADAS = new HashMap<>();

    // Antispam de pedidos, so em memoria.
    private static final Map<UUID, Long> ULTIMO_PEDIDO = new HashMap<>();
    /**
     * Picks the random angle of the landing point around the zone centre.
     */
    private static final Random SORTE = new Random();

    // Proxima checagem do tique (zerada ao parar o servidor).
    private static long proximoMs;

    private Carona() {
    }

    public static CaronaRegras.Ajustes ajustes() {
        // The config section is read again on every call, so changed settings take effect on the
        // next request without caching.
        return CaronaRegras.Ajustes.de(BossesConfig.secao("zona"));
    }

    /**
     * Acao mostrada na tela do cosmos, respeitando a acao "voltar".
     *
     * @return id da acao e, quando ela nao aparece, o motivo pra explicar por que nao aparece.
     */
    public static String[] acao(ServerPlayer p, EventoBoss ev) {
        if (p == null) return new String[]{"nenhuma", ""};
        // A pending return hides the outbound action, so the screen offers going back first.
        if (temVolta(p)) return new String[]{ACAO_VOLTA, ""};
        String m = motivo(p, ev);
        if (m.isEmpty()) return new String[]{ACAO, ""};
        // Reasons that only mean the trip is pointless or not allowed now show tracking instead;
        // the rest hide the action with a translatable reason, e.g. combate gives nenhuma with
        // bosses.carona.motivo.combate.
        return switch (m) {
            case CaronaRegras.JA_VOA, CaronaRegras.NA_ZONA, CaronaRegras.DESLIGADA, CaronaRegras.USADA,
                    CaronaRegras.FORA_DE_HORA -> new String[]{"rastrear", ""};
            default -> new String[]{"nenhuma", chaveDe(m)};
        };
    }

    /** Por que a carona nao abre agora ("" quando vai dar certo). */
    public static String motivo(ServerPlayer p, EventoBoss ev) {
        var a = ajustes();
        if (!BossesChave.ligada()) return CaronaRegras.DESLIGADA;
        // With no world event, or one without a level, usadas is 0 and naZona is false, and the
        // rules then answer SEM_EVENTO.
        boolean mundial = ev != null && ev.categoria == BossCategoria.MUNDIAL && ev.nivel != null;
        int usadas = !mundial ? 0
                : USADAS.getOrDefault(ev.id, Map.of()).getOrDefault(p.m_20148_(), 0);
        return CaronaRegras.motivo(new CaronaRegras.Situacao(mundial,
                mundial ? ev.fase : null, voa(p), usadas, bloqueio(p), mundial && naZona(p, ev)), a);
    }

    public static boolean temVolta(ServerPlayer p) {
        return p != null && p.getPersistentData().m_128441_(TAG);
    }

    /** Esta de carona no mundo do evento, e esse mundo nao e o de origem. */
    public static boolean deCaronaEmOutroMundo(ServerPlayer p) {
        if (p == null) return false;
        if (!p.getPersistentData().m_128441_(TAG)) return false;
        var t = p.getPersistentData().m_128469_(TAG);
        String agora = p.m_9236_().m_46472_().m_135782_().toString();
        // True only when the player stands in the destination dimension and that dimension differs
        // from the origin; a same-dimension ride returns false.
        return agora.equals(t.m_128461_("destino")) && !agora.equals(t.m_128461_("origem"));
    }

    private static String chaveDe(String motivo) {
        return "bosses.carona.motivo." + motivo;
    }

    private static boolean voa(ServerPlayer p) {
        return StatsProvider.get(StatsCapability.INSTANCE, p).map(dados -> {
            Skill fly = dados.getSkills().getSkill("fly");
            return fly != null && fly.getLevel() > 0;
        }).orElse(false);
    }

    private static boolean naZona(ServerPlayer p, EventoBoss ev) {
        // Compares squared distances, so no square root is needed; the cast makes the radius
        // product double arithmetic. Radius 30 allows a squared distance up to 900.
        return p.m_9236_() == ev.nivel && ev.centro != null
                && p.m_20182_().m_82557_(ev.centro) <= (double) ev.raioZona * ev.raioZona;
    }

    /**
     * Checks run in a fixed order and the first hit wins: down, spectator or dead, then marked in
     * zone combat, then duel, then carrying the dragon, then the character slot guards.
     */
    private static String bloqueio(ServerPlayer p) {
        // Caido, espectador ou morto nao viaja.
        if (EstadoCaido.caido(p) || p.m_5833_() || !p.m_6084_()) return CaronaRegras.OCUPADO;
        if (ZonaServico.marcado(p)) return CaronaRegras.COMBATE;
        // Em duelo nao viaja. A API pode faltar sem o addon.
        try {
            if (ChampionsDuelApi.isParticipant(p.m_20149_())) return CaronaRegras.OCUPADO;
        } catch (RuntimeException | LinkageError ignored) {
            // Sem o addon de duelos o mod segue vivo normalmente.
        }
        // Carregando o dragao nao viaja.
        try {
            if (DragonCarrierGuard.carregando(p)) return CaronaRegras.OCUPADO;
        } catch (RuntimeException | LinkageError ignored) {
            // Sem o addon do dragao o mod segue vivo normalmente.
        }
        var d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        return CaronaRegras.bloqueioDe(CharacterSlotGuards.blockKey(p, d));
    }

    /**
     * Viaja pra zona se estiver tudo certo, ou volta se ja houver carona pendente.
     *
     * @return o motivo da recusa ("" quando foi).
     */
    public static String ir(ServerPlayer p) {
        if (!BossesChave.ligada()) return CaronaRegras.DESLIGADA;
        if (temVolta(p)) return voltar(p);
        EventoBoss ev = eventoMundial();
        // An empty reason here implies ev is a live world event, so the lines below can use it
        // without null checks.
        String m = motivo(p, ev);
        if (!m.isEmpty()) return m;

        // Lands inside the border by folgaBorda but never closer than 4 blocks to the centre:
        // radius 30 with margin 4 gives 26, radius 6 gives 4.
        double raio = Math.max(4.0, ev.raioZona - ajustes().folgaBorda);
        Vec3 pouso = ExtensaoZona.chaoNaBorda(ev.nivel, ev.centro, raio,
                SORTE.nextDouble() * Math.PI * 2.0);
        if (pouso == null) return CaronaRegras.SEM_LUGAR;

        // The origin has to be written before teleporting, while the player's position and
        // dimension are still the old ones.
        guardar(p, ev, pouso);
        // Turns the player to face the centre. With the centre straight along +z, atan2 gives 90
        // degrees, minus 90 is 0, which is facing +z.
        float yaw = (float) (Math.toDegrees(Math.atan2(ev.centro.f_82481_ - pouso.f_82481_,
                ev.centro.f_82479_ - pouso.f_82479_)) - 90.0);
        if (!EvJuntar.teleportar(p, ev.nivel, pouso.f_82479_, pouso.f_82480_, pouso.f_82481_, yaw, 0f)) {
            p.getPersistentData().m_128473_(TAG); // nao viajou: nao deixa pedido preso
            return CaronaRegras.OCUPADO;
        }
        // Use is counted only after a successful teleport, keyed by event id and player.
        USADAS.computeIfAbsent(ev.id, k -> new java.util.HashMap<>()).merge(p.m_20148_(), 1, Integer::sum);
        PENDENTES.add(p.m_20148_());
        EstadoCaido.proteger(p, ajustes().protecaoMs);
        p.m_5661_(Component.m_237110_("bosses.carona.foi",
                Component.m_237115_(ev.pontoNomeKey)), true);
        return "";
    }

    /** Evento mundial ativo, preferindo um em fase de combate. */
    private static EventoBoss eventoMundial() {
        EventoBoss achado = null;
        for (EventoBoss e : BossesServico.eventos()) {
            if (e == null || e.categoria != BossCategoria.MUNDIAL || e.nivel == null) continue;
            // Keeps the first world event, but a later one in a combat phase replaces it, so the
            // last combat event wins.
            if (achado == null || e.fase.combate()) achado = e;
        }
        return achado;
    }

    private static void guardar(ServerPlayer p, EventoBoss ev, Vec3 pouso) {
        var t = new net.minecraft.nbt.CompoundTag();
        t.m_128359_("evento", ev.id);
        t.m_128359_("origem", p.m_9236_().m_46472_().m_135782_().toString());
        t.m_128347_("x", p.m_20185_());
        t.m_128347_("y", p.m_20186_());
        t.m_128347_("z", p.m_20189_());
        t.m_128350_("yaw", p.m_146908_());
        t.m_128350_("pitch", p.m_146909_());
        t.m_128359_("destino", ev.nivel.m_46472_().m_135782_().toString());
        t.m_128347_("px", pouso.f_82479_);
        t.m_128347_("py", pouso.f_82480_);
        t.m_128347_("pz", pouso.f_82481_);
        p.getPersistentData().m_128365_(TAG, t);
    }

    /**
     * Traz de volta pro lugar de origem.
     *
     * @return o motivo da recusa ("" quando voltou).
     */
    public static String voltar(ServerPlayer p) {
        if (!temVolta(p)) return CaronaRegras.SEM_VOLTA;
        String b = bloqueio(p);
        // A blocked player keeps the record and can ask again, or the tick retries later.
        if (!b.isEmpty()) return b;
        return levarDeVolta(p) ? "" : CaronaRegras.OCUPADO;
    }

    private static boolean levarDeVolta(ServerPlayer p) {
        var t = p.getPersistentData().m_128469_(TAG);
        ServerLevel origem = nivel(p.f_8924_, t.m_128461_("origem"));
        // Returning true here makes voltar report success even though the player was not moved.
        if (origem == null) { // mundo de origem sumiu: tira o pedido, nao fica preso
            esquecer(p);
            return true;
        }
        if (!EvJuntar.teleportar(p, origem, t.m_128459_("x"), t.m_128459_("y"),
                t.m_128459_("z"), t.m_128457_("yaw"), t.m_128457_("pitch"))) {
            // The record and pending entry stay, so the tick tries again on a later second.
            return false;
        }
        esquecer(p);
        EstadoCaido.proteger(p, ajustes().protecaoMs);
        p.m_5661_(Component.m_237115_("bosses.carona.voltou"), true);
        return true;
    }

    private static void esquecer(ServerPlayer p) {
        p.getPersistentData().m_128473_(TAG);
        PENDENTES.remove(p.m_20148_());
    }

    private static ServerLevel nivel(MinecraftServer s, String dim) {
        ResourceLocation id = ResourceLocation.m_135820_(dim == null ? "" : dim);
        // The null check covers a dimension string that yields no id; an unknown dimension also
        // gives no level.
        return id == null || s == null ? null
                : s.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    @SubscribeEvent
    public static void iniciou(ServerStartedEvent e) {
        // Handlers are registered on server start; the return action ignores its argument and
        // always passes volta.
        BossesRede.aoPedir(ACAO, Carona::pedido);
        BossesRede.aoPedir(ACAO_VOLTA, (p, arg) -> pedido(p, "volta"));
    }

    private static void pedido(ServerPlayer p, String arg) {
        long agora = System.currentTimeMillis();
        // The time is stored before the check, so every request, even a throttled one, restarts
        // the wait.
        Long antes = ULTIMO_PEDIDO.put(p.m_20148_(), agora);
        if (antes != null && agora - antes < ajustes().entrePedidosMs) return;
        String m = "volta".equals(arg) ? voltar(p) : ir(p);
        if (!m.isEmpty()) p.m_5661_(Component.m_237115_(chaveDe(m)), true);
    }

    // De carona em outro mundo, nao destrava pontos de viagem rapida.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void semDestravar(CosmosFastTravelEvent.Unlock e) {
        // Highest priority lets the cancel happen before other listeners act on the unlock.
        if (BossesChave.ligada() && deCaronaEmOutroMundo(e.player())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        // Rebuilds the pending set on login from the saved record, since PENDENTES does not
        // survive a restart or logout.
        if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG)) {
            PENDENTES.add(p.m_20148_());
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        // Use counts stay after logout, so reconnecting does not give another ride in the same
        // event.
        if (PENDENTES.isEmpty() && ULTIMO_PEDIDO.isEmpty()) return;
        PENDENTES.remove(e.getEntity().m_20148_());
        ULTIMO_PEDIDO.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        PENDENTES.clear();
        USADAS.clear();
        ULTIMO_PEDIDO.clear();
        // Resetting to 0 makes the first tick after a new start run the check at once.
        proximoMs = 0;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        if (PENDENTES.isEmpty() && USADAS.isEmpty()) return;
        // Runs once per tick, at the end phase, and then at most once per second of wall time.
        if (e.phase != TickEvent.Phase.END) return;
        long agora = System.currentTimeMillis();
        if (agora < proximoMs) return;
        proximoMs = agora + 1000L;

        Set<String> vivos = new HashSet<>();
        // With the boss switch off the set stays empty, so every event counts as ended and riders
        // are handled as after the event.
        if (BossesChave.ligada()) {
            for (EventoBoss e2 : BossesServico.eventos()) {
                if (e2 != null && e2.id != null) vivos.add(e2.id);
            }
        }
        // Drops use counts of events that no longer exist.
        USADAS.keySet().retainAll(vivos);
        if (PENDENTES.isEmpty()) return;

        var a = ajustes();
        for (UUID u : new HashSet<>(PENDENTES)) { // copia: levarDeVolta mexe no conjunto
            ServerPlayer p = e.getServer().m_6846_().m_11259_(u);
            // Offline players or ones whose record is gone leave the set; a later login re-adds
            // them if the record remains.
            if (p == null || !p.getPersistentData().m_128441_(TAG)) {
                PENDENTES.remove(u);
                continue;
            }
            var t = p.getPersistentData().m_128469_(TAG);
            String agoraDim = p.m_9236_().m_46472_().m_135782_().toString();
            String destino = t.m_128461_("destino");
            double dist = Math.sqrt(p.m_20275_(
                    t.m_128459_("px"), t.m_128459_("py"), t.m_128459_("pz")));
            boolean bloqueado = !bloqueio(p).isEmpty();

            // Example: event ended, same dimension, 50 blocks from the landing, automatic return
            // on with a 192 limit, not blocked, gives VOLTA.
            switch (CaronaRegras.volta(vivos.contains(t.m_128461_("evento")),
                    agoraDim.equals(destino), destino.equals(t.m_128461_("origem")),
                    dist, bloqueado, a)) {
                case VOLTA -> levarDeVolta(p);
                case ESQUECE -> esquecer(p);
                // NADA and ESPERA both leave the player as is until a later second.
                default -> {
                    // nada a fazer ainda, ou espera o bloqueio passar
                }
            }
        }
    }
}
