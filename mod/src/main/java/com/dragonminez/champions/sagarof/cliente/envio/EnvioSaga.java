/*
 * Pushes per-player screen data to the client as JSON over SintoniaRedeSaga.cajado. Forge server
 * events create and drop one Estado per player, and notices from ChampionsAvisosApi shorten that
 * player's send countdown. On every tenth ending server tick, the countdown runs down and mandar
 * fires when it reaches zero, or when the 600-tick guarantee expires. mandar builds each section
 * through parte, which skips sections whose JSON matches what Estado.mandado recorded as last
 * sent. Ability-use notices fill two cooldown slots, which recargas reports separately under "hab"
 * until each cooldown ends.
 */
package com.dragonminez.champions.sagarof.cliente.envio;

import com.dragonminez.champions.api.avisos.ChampionsAvisosApi;
import com.dragonminez.champions.combat.ultimate.DanoDivino;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.MecanicaNo;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.divino.arvore.TipoNo;
import com.dragonminez.champions.divino.arvore.servidor.ArvoreCatalogo;
import com.dragonminez.champions.divino.arvore.servidor.ArvoreConfig;
import com.dragonminez.champions.divino.arvore.servidor.ArvoreDivinaServico;
import com.dragonminez.champions.divino.patamar2.Patamar2Portas;
import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;
import com.dragonminez.champions.divino.patamar2.servidor.Recibos2;
import com.dragonminez.champions.sagarof.SagaPortas;
import com.dragonminez.champions.sintonia.cajado.CajadoPortas;
import com.dragonminez.champions.sintonia.cajado.servidor.CajadoConfig;
import com.dragonminez.champions.sintonia.rede.SintoniaRedeSaga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Methods annotated with SubscribeEvent are static and registered on the Forge bus for the
 * "dragonminez" mod id, so all state lives in static fields.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EnvioSaga {

    /**
     * Any property value other than "false", ignoring case, leaves the feature on, including the
     * default when the property is unset.
     */
    public static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.saga.telas", "true"));

    /**
     * Counts are in server ticks: 60 delays the first send after login, 10 caps the delay after a
     * notice, and 600 forces a resend even if nothing was noticed.
     */
    private static final int ESPERA_LOGIN = 60;
    private static final int ESPERA_AVISO = 10;
    private static final int GARANTIA = 600;

    /**
     * Work runs only on every tenth tick, and each countdown drops by this amount per pass, so the
     * counts above stay in ticks.
     */
    private static final int PASSO = 10;

    /**
     * Tolerance in milliseconds between the cooldown end the client was told and the one computed
     * now, before a correction is sent.
     */
    private static final long FOLGA_MS = 400L;

    /**
     * One Estado per logged-in player; a concurrent map, since notices may arrive outside the tick
     * loop.
     */
    private static final Map<UUID, Estado> ESTADOS = new ConcurrentHashMap<>();

    /**
     * Advances only while some player has state, so the modulo in tique counts passes with work to
     * do.
     */
    private static int tiques;

    private EnvioSaga() {
    }

    @SubscribeEvent
    public static void comecou(ServerStartedEvent evento) {
        if (!LIGADO) {
            return;
        }
        // Registers the listener id "sf13-telas" for these notice types; parou stops the same id,
        // so the two strings must match.
        ChampionsAvisosApi.ouvir("sf13-telas", String.join(",",
                "reprise.luta.terminou",
                "saga.missao.concluiu",
                "divino.patamar2.ascendeu", "divino.patamar2.lapidou",
                "divino.maestria2.subiu",
                "cajado.exame.nota", "cajado.capricho.mudou", "cajado.pedido.cumprido",
                "arvore.equipou", "arvore.no.liberado", "arvore.habilidade.usada"), EnvioSaga::aviso);
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent evento) {
        // Dropping all states also discards every last-sent record, so the next login starts with
        // full sections.
        ESTADOS.clear();
        ChampionsAvisosApi.parar("sf13-telas");
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent evento) {
        if (LIGADO && evento.getEntity() instanceof ServerPlayer player) {
            // A fresh Estado on each login resets the dedup map, so the first send after a relog
            // carries every section again.
            ESTADOS.put(player.m_20148_(), new Estado());
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent evento) {
        // Removed even when the feature is off, which is harmless since nothing was added then.
        ESTADOS.remove(evento.getEntity().m_20148_());
    }

    private static void aviso(ChampionsAvisosApi.Aviso aviso) {
        final UUID uuid;
        final Estado estado;
        try {
            // A malformed UUID string throws inside the try and the notice is dropped quietly.
            uuid = UUID.fromString(aviso.uuid());
            estado = ESTADOS.get(uuid);
        } catch (RuntimeException inesperado) {
            return;
        }
        if (estado == null) {
            return;
        }
        // Brings the next send forward but never postpones one already due: idle (0) becomes 10, a
        // pending 60 after login becomes 10, and a pending 3 stays 3. The floor of 1 keeps the
        // value positive so tique takes the countdown branch.
        estado.espera = Math.max(1, Math.min(estado.espera > 0 ? estado.espera : ESPERA_AVISO, ESPERA_AVISO));

        // Only ability-use notices touch the cooldown slots; every other listed type only moves
        // the send timing above.
        if (!"arvore.habilidade.usada".equals(aviso.tipo())) {
            return;
        }
        // Slots arrive as 1 or 2 and map to array indexes 0 and 1; anything else is ignored.
        int vaga = (int) aviso.inteiro("vaga", 0L);
        if (vaga < 1 || vaga > 2) {
            return;
        }
        estado.no[vaga - 1] = aviso.get("no") == null ? "" : aviso.get("no");
        // Zeroing the end time and the longest remaining marks the slot as a new cooldown, which
        // makes recargas report it at once.
        estado.ate[vaga - 1] = 0L;
        estado.total[vaga - 1] = 0L;
        // Reports the cooldown right away rather than waiting for the next tenth tick, if the
        // player is found on the running server.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(uuid);
        if (player != null) {
            recargas(player, estado);
        }
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent evento) {
        if (!LIGADO || evento.phase != TickEvent.Phase.END || ESTADOS.isEmpty()) {
            return;
        }
        tiques++;
        // With a step of 10, nine of every ten qualifying ticks return here.
        if (tiques % PASSO != 0) {
            return;
        }
        MinecraftServer server = evento.getServer();
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            Estado estado = ESTADOS.get(player.m_20148_());
            if (estado == null) {
                continue;
            }

            // Cooldown slots refresh on every pass, independent of the section countdown below.
            if (!estado.no[0].isEmpty() || !estado.no[1].isEmpty()) {
                recargas(player, estado);
            }
            // The guarantee runs down even while a notice or login wait is pending; the send below
            // resets both counters.
            estado.garantia -= PASSO;
            // Example after login: espera 60 drops by 10 on each pass and reaches 0 on the sixth,
            // falling through to send. With no pending wait, the send happens once garantia, reset
            // to 600, drops to 0 sixty passes later.
            if (estado.espera > 0) {
                estado.espera -= PASSO;
                if (estado.espera > 0) {
                    continue;
                }
            } else if (estado.garantia > 0) {
                continue;
            }
            estado.espera = 0;
            estado.garantia = GARANTIA;
            mandar(player, estado);
        }
    }

    private static void mandar(ServerPlayer player, Estado estado) {
        JsonObject recado = new JsonObject();
        RacaDivina divina;
        try {
            // A missing or failing race lookup leaves divina null, so only the reprise and star
            // sections are built and pagina does nothing.
            divina = ArvoreDivinaServico.raca(player);
        } catch (RuntimeException | LinkageError boba) {
            divina = null;
        }
        // Copied into a final local so the section lambdas below can capture it.
        final RacaDivina divinaFixa = divina;

        // A blank reprise state yields null, which parte treats as "no section".
        parte(recado, estado, "reprise",
                () -> {
                    String json = SagaPortas.reprise().estadoJson(player);
                    return json == null || json.isBlank() ? null : JsonParser.parseString(json);
                });
        parte(recado, estado, "estrelas", () -> new JsonPrimitive(estrelas(player)));

        if (divinaFixa != null) {
            // Each section returns null when its feature is inactive, and that also leaves the
            // previously sent record untouched.
            parte(recado, estado, "ii", () -> {
                ConfigII config = ConfigII.servidor();
                if (!config.ativo) {
                    return null;
                }
                return RecadoSaga.ii(divinaFixa.id, Patamar2Portas.patamar().proezasJson(divinaFixa.id), config.marcos,
                        config.domSegurarEm, config.despertoIIEm, config.drenoCrua, config.drenoLapidada);
            });
            parte(recado, estado, "exames", () -> {
                CajadoConfig config = CajadoConfig.servidor();
                return config.ativo ? RecadoSaga.exames(config.notas) : null;
            });
            parte(recado, estado, "demos", () -> {
                if (!ArvoreDivinaServico.ligada()) {
                    return null;
                }
                ArvoreConfig config = ArvoreConfig.servidor();
                Map<String, JsonObject> mapa = new LinkedHashMap<>();
                // Keeps catalog order through LinkedHashMap, so the serialized demos text, and
                // with it the dedup comparison, stays stable between sends.
                for (NoDivino no : ArvoreCatalogo.arvoreDe(divinaFixa)) {
                    mapa.put(no.id(), config.demonstracaoOuPadrao(no));
                }
                return RecadoSaga.demos(mapa);
            });
        }

        if (divinaFixa != null) {
            parte(recado, estado, "ults", () -> {
                // Skipped when the ultimates API could not be resolved by reflection.
                if (!UltsPorta.existe()) {
                    return null;
                }
                List<String> ultimates = new ArrayList<>();
                for (NoDivino no : ArvoreCatalogo.arvoreDe(divinaFixa)) {
                    if (no.tipo() == TipoNo.ULTIMATE) {
                        ultimates.add(no.id());
                    }
                }
                return ultimates.isEmpty() ? null
                        : RecadoSaga.ults(ultimates, UltsPorta::ligada, UltsPorta::pvp);
            });
        }

        if (divinaFixa != null) {
            parte(recado, estado, "danoDivino", () -> {
                List<String> ultimates = new ArrayList<>();
                for (NoDivino no : ArvoreCatalogo.arvoreDe(divinaFixa)) {
                    if (no.tipo() == TipoNo.ULTIMATE) {
                        ultimates.add(no.id());
                    }
                }
                return DanoDivino.recado(ultimates);
            });
        }

        // If every section is unchanged or absent, no packet goes out.
        if (recado.size() > 0) {
            SintoniaRedeSaga.cajado(player, RecadoSaga.pacote(recado));
        }

        // The cajado page is sent as a separate packet after the sections, with its own dedup key.
        pagina(player, estado, divinaFixa);
    }

    private static void pagina(ServerPlayer player, Estado estado, RacaDivina divina) {

        if (divina == null || !CajadoPortas.cajado().ativo()) {
            return;
        }
        try {

            // The page goes only to players whose reward choices satisfy Recibos2.temPatamar2 for
            // their race.
            if (!StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(dados -> Recibos2.temPatamar2(dados.getPlayerQuestData().getRewardChoices(), divina))
                    .orElse(false)) {
                return;
            }
            String json = CajadoPortas.cajado().estadoJson(player);

            // put stores the new JSON and returns the previous one, so one call both records it
            // and detects a repeat; the raw state string is sent without the "sf13" envelope.
            if (json != null && !json.isBlank() && !json.equals(estado.mandado.put("pagina", json))) {
                SintoniaRedeSaga.cajado(player, json);
            }
        } catch (RuntimeException | LinkageError boba) {
            // The "!pagina" flag makes the warning print only once per player session.
            if (estado.mandado.put("!pagina", "1") == null) {
                LogUtils.getLogger().warn("[sf13] a página do Cajado não saiu: {}", boba.toString());
            }
        }
    }

    /**
     * Runs one section producer, logs its failure once per section per session, and adds the
     * element only when its serialized form differs from the last one recorded for this section.
     */
    private static void parte(JsonObject recado, Estado estado, String secao, Conta conta) {
        final JsonElement elemento;
        try {
            elemento = conta.faz();
        } catch (RuntimeException | LinkageError boba) {
            if (estado.mandado.put("!" + secao, "1") == null) {
                LogUtils.getLogger().warn("[sf13] recado {} não saiu: {}", secao, boba.toString());
            }
            return;
        }
        if (elemento == null) {
            return;
        }
        // Serializes with the same Gson as the final packet, so equal text means the client
        // already has this value.
        String json = RecadoSaga.GSON.toJson(elemento);
        // The new text is stored before the comparison, so an unchanged section is skipped now and
        // on later passes until it changes.
        if (json.equals(estado.mandado.put(secao, json))) {
            return;
        }
        recado.add(secao, elemento);
    }

    /**
     * Counts reward-choice keys that start with either of the two event prefixes; a player without
     * stats data gets 0.
     */
    private static int estrelas(ServerPlayer player) {
        int[] conta = {0};
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(dados -> {
            for (String chave : dados.getPlayerQuestData().getRewardChoices().entries().keySet()) {
                if (chave.startsWith("event:rof_cajado_estrela_")
                        || chave.startsWith("event:rof_cajado_pedido_")) {
                    conta[0]++;
                }
            }
        });
        return conta[0];
    }

    /**
     * Section producer for parte; returning null means no section this time, and throwing is
     * caught and logged.
     */
    private interface Conta {

        JsonElement faz();
    }

    /**
     * Computes the remaining milliseconds for each filled slot. It uses the node mechanic's own
     * recargaMs when present, otherwise the end time already tracked, otherwise the configured
     * "recargaS" seconds (default 12.0, giving 12000 ms). It then sends only the slots that
     * changed.
     */
    private static void recargas(ServerPlayer player, Estado estado) {
        long agora = System.currentTimeMillis();
        JsonObject secao = new JsonObject();
        for (int vaga = 0; vaga < 2; vaga++) {
            if (estado.no[vaga].isEmpty()) {
                continue;
            }
            long restam;
            try {
                // A node that is unknown or is not of type HABILIDADE counts as finished and is
                // cleared below.
                NoDivino no = ArvoreCatalogo.no(estado.no[vaga]);
                if (no == null || no.tipo() != TipoNo.HABILIDADE) {
                    restam = 0L;
                } else {
                    MecanicaNo mecanica = ArvoreCatalogo.mecanica(no);
                    if (mecanica != null) {
                        restam = Math.max(0L, mecanica.recargaMs(player));
                    } else if (estado.total[vaga] > 0L) {

                        // Without a mechanic, the estimate made at first report is simply counted
                        // down; it then matches the stored end exactly, so it is not resent.
                        restam = Math.max(0L, estado.ate[vaga] - agora);
                    } else {
                        restam = Math.round(ArvoreConfig.servidor()
                                .numero(no, "recargaS", false, 12.0) * 1000.0);
                    }
                }
            } catch (RuntimeException | LinkageError boba) {
                restam = 0L;
            }
            // Only resend when the expected end time drifted beyond the tolerance, or a new cooldown started
            boolean mudou = Math.abs(estado.ate[vaga] - agora - restam) > FOLGA_MS
                    || (estado.total[vaga] == 0L && restam > 0L);
            // Keeps the longest remaining seen as the total, so the client can draw progress
            // against the full cooldown.
            if (restam > 0L) {
                estado.total[vaga] = Math.max(estado.total[vaga], restam);
            }
            // Example: end 10000, now 5000, remaining 4800 gives a drift of 200 ms, within 400, so
            // nothing is sent; remaining 4000 gives 1000, so the new end is stored and reported.
            if (mudou) {
                estado.ate[vaga] = agora + restam;
                secao.add(Integer.toString(vaga + 1),
                        RecadoSaga.recarga(estado.no[vaga], restam, estado.total[vaga]));
            }
            // A finished slot is cleared after any final report of 0, so the next pass skips it
            // until a new ability notice fills it.
            if (restam <= 0L) {
                estado.no[vaga] = "";
                estado.ate[vaga] = 0L;
                estado.total[vaga] = 0L;
            }
        }
        if (secao.size() == 0) {
            return;
        }
        JsonObject recado = new JsonObject();
        recado.add("hab", secao);
        SintoniaRedeSaga.cajado(player, RecadoSaga.pacote(recado));
    }

    /**
     * Per-player send state. espera and garantia count ticks, and mandado maps a section name to
     * its last sent JSON, with "!" keys flagging already-logged failures. Indexes 0 and 1 of no,
     * ate and total belong to slots 1 and 2.
     */
    private static final class Estado {

        int espera = ESPERA_LOGIN;

        int garantia = GARANTIA;

        final Map<String, String> mandado = new HashMap<>();

        final String[] no = {"", ""};

        /**
         * Expected cooldown end as epoch milliseconds, or 0 when the slot is new or empty.
         */
        final long[] ate = new long[2];

        /**
         * Longest remaining milliseconds seen for the current cooldown; 0 marks a cooldown not yet
         * reported.
         */
        final long[] total = new long[2];
    }

    /**
     * Resolves the ultimates API by reflection once, when the class is first used, so this code
     * runs without that API present.
     */
    private static final class UltsPorta {
        private static Method ligada;
        private static Method ativa;
        private static Method pvp;

        static {
            try {
                Class<?> api = Class.forName(
                        "com.dragonminez.champions.ultimates.divinas.familias.api.ChampionsUltimatesDivinasApi");
                ligada = api.getMethod("ligada");
                ativa = api.getMethod("ativa", String.class);
                pvp = api.getMethod("pvpAtivo", String.class);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError boba) {
                // ligada is assigned first, so clearing it on any later lookup failure makes
                // existe false unless all three methods resolved.
                ligada = null;
            }
        }

        static boolean existe() {
            return ligada != null;
        }

        /**
         * An ultimate counts as on only when the API is switched on globally and reports this node
         * id as active.
         */
        static boolean ligada(String uid) {
            return sim(ligada) && sim(ativa, uid);
        }

        static boolean pvp(String uid) {
            return sim(pvp, uid);
        }

        /**
         * Only a Boolean TRUE result counts as yes; reflective failures become
         * IllegalStateException, which parte catches and logs.
         */
        private static boolean sim(Method metodo, Object... args) {
            try {
                return Boolean.TRUE.equals(metodo.invoke(null, args));
            } catch (ReflectiveOperationException quebrou) {
                throw new IllegalStateException(quebrou);
            }
        }
    }
}
