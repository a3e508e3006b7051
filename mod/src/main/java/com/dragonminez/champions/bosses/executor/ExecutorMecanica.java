/*
 * Runs the executor_vazio boss mechanic. The boss service calls its BossMecanica and VoltaArena
 * hooks for each front, and they are forwarded to one ExecutorLuta per front. luta creates that
 * fight lazily and rebuilds it when the front's body changes. On each tick, passo also releases
 * health thresholds from an ExecutorMarcos kept per encounter id and sends their piece and
 * ambience to ArenaAbismo. Encounter-level state is dropped when the last fight of an encounter is
 * removed, and all state is cleared on server start, which also re-registers the instance. Parry
 * events are routed to the fight whose body is the attacker.
 */
package com.dragonminez.champions.bosses.executor;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.fenda.ArenaAbismo;
import com.dragonminez.champions.bosses.luta.GolpeConjuntoServico;
import com.dragonminez.champions.bosses.luta.VoltaArena;
import com.dragonminez.champions.bosses.servidor.BossMecanica;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.bossfight.AjusteEncontro;
import com.dragonminez.common.events.DMZEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ExecutorMecanica implements BossMecanica, VoltaArena {

    public static final String ID = "executor_vazio";
    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

    static final ExecutorMecanica INSTANCIA = new ExecutorMecanica();

    /**
     * Encounter ids. Here the set is only cleared: per encounter in aoRemover and entirely in
     * subida.
     */
    static final Set<String> CORTE_FEITO = ConcurrentHashMap.newKeySet();
    private final Map<String, ExecutorMarcos> marcos = new ConcurrentHashMap<>();
    /**
     * The map is keyed by identity, so each Frente object gets its own fight whatever its equals
     * says.
     */
    private final Map<EventoBoss.Frente, ExecutorLuta> lutas = new IdentityHashMap<>();

    static JsonObject config() {
        JsonElement b = BossesConfig.secao("encontro").get(ID);
        // Walks encontro, then executor_vazio, then mecanica. A missing or non-object level at any
        // step gives an empty object, so callers always receive a non-null config.
        JsonElement m = b == null || !b.isJsonObject() ? null : b.getAsJsonObject().get("mecanica");
        return m == null || !m.isJsonObject() ? new JsonObject() : m.getAsJsonObject();
    }

    static JsonArray marcosDe(JsonObject cfg) {
        JsonElement m = cfg.get("marcos");
        // Without a marcos array the default has two cuts, at 0.66 and 0.33 of health.
        return m == null || !m.isJsonArray()
                ? JsonParser.parseString(MARCOS_PADRAO).getAsJsonArray() : m.getAsJsonArray();
    }

    static final String MARCOS_PADRAO = "[{\"vida\":0.66,\"peca\":\"executor.colunata\",\"estado\":1,"
            + "\"ambiente\":\"executor.veredito\",\"intensidade\":1,\"fadeMs\":2000},"
            + "{\"vida\":0.33,\"peca\":\"executor.portao\",\"estado\":1,"
            + "\"ambiente\":\"executor.execucao\",\"intensidade\":1,\"fadeMs\":3000}]";

    /** Cria a luta sob demanda e reata quando o corpo troca. */
    private ExecutorLuta luta(EventoBoss ev, EventoBoss.Frente f) {
        // No fight is created for a front with no body or whose body fails m_6084_(). Callers
        // treat null as nothing to do.
        if (f == null || f.corpo == null || !f.corpo.m_6084_()) return null;
        ExecutorLuta lt = lutas.get(f);
        if (lt == null) {
            lt = new ExecutorLuta(ev, f, f.corpo, ExecutorRegras.Params.de(config()));
            lutas.put(f, lt);
        } else if (lt.corpo != f.corpo && !lt.trocarCorpo(f.corpo)) {
            lt.aoRemover(false);
            lt = new ExecutorLuta(ev, f, f.corpo, ExecutorRegras.Params.de(config()));
            lutas.put(f, lt);
        }
        return lt;
    }

    @Override
    public void aoTrocarCorpo(EventoBoss ev, EventoBoss.Frente f, LivingEntity corpoAntigo) {
        if (BossesChave.ligada()) luta(ev, f);
    }

    @Override
    public void aoNascer(EventoBoss ev, EventoBoss.Frente f) { if (BossesChave.ligada()) luta(ev, f); }

    @Override
    public void passo(EventoBoss ev, EventoBoss.Frente f, long agoraMs) {
        // With vidaMax at zero or below, the health fraction would be a division by zero, so the
        // tick stops before both the thresholds and the fight.
        if (!BossesChave.ligada() || ev.vidaMax <= 0) return;
        // The tracker is built on an encounter's first tick and reused, so config changes only
        // reach later encounters. Thresholds are applied before the fight steps.
        for (ExecutorMarcos.Marco mc : marcos.computeIfAbsent(
                ev.id, k -> new ExecutorMarcos(ExecutorMarcos.deJson(marcosDe(config())))).cruzados(ev.vida / ev.vidaMax)) {
            if (!mc.peca().isEmpty()) ArenaAbismo.peca(ev, -1, mc.peca(), mc.estado());
            if (!mc.ambiente().isEmpty()) ArenaAbismo.ambiente(ev, -1, mc.ambiente(), mc.intensidade(), mc.fadeMs());
        }
        ExecutorLuta lt = luta(ev, f);
        if (lt != null) lt.passo(agoraMs);
    }

    @Override
    public boolean podeGolpear(EventoBoss ev, EventoBoss.Frente f, long agoraMs) {
        ExecutorLuta lt = lutas.get(f);
        // With no fight the strike is allowed, just as filtroGolpe returns 1.0. An untracked front
        // therefore behaves unaltered.
        return lt == null || lt.podeGolpear(agoraMs);
    }

    @Override
    public void aoGolpe(EventoBoss ev, EventoBoss.Frente f, String tipo, String movId) {
        if (!BossesChave.ligada()) return;
        ExecutorLuta lt = luta(ev, f);
        if (lt != null) lt.aoGolpe(tipo, movId, System.currentTimeMillis());
    }

    @Override
    public void aoAcaoJogador(EventoBoss ev, EventoBoss.Frente f, ServerPlayer jogador, String tipo, long agoraMs) {
        // Uses get rather than luta, so player actions never create a fight and are ignored until
        // one exists.
        ExecutorLuta lt = lutas.get(f);
        if (lt != null && jogador != null && tipo != null) lt.acao(jogador, tipo, agoraMs);
    }

    @Override
    public double filtroGolpe(EventoBoss ev, EventoBoss.Frente f, LivingEntity alvo, BigDecimal dano, String tipo,
                              DamageSource fonte) {
        ExecutorLuta lt = lutas.get(f);
        return lt == null ? 1.0 : lt.filtro(alvo, tipo, fonte, System.currentTimeMillis());
    }

    @Override
    public void aoRemover(EventoBoss ev, EventoBoss.Frente f, boolean venceu) {
        ExecutorLuta lt = lutas.remove(f);
        if (lt != null) lt.aoRemover(venceu);
        boolean resta = false;
        // Compares the encounter by identity. Threshold and cut state are kept while any other
        // front of the same encounter still has a fight.
        for (ExecutorLuta x : lutas.values()) if (x.ev == ev) { resta = true; break; }
        if (!resta) {
            marcos.remove(ev.id);
            CORTE_FEITO.remove(ev.id);
        }
    }

    @Override
    public boolean voltarParaArena(EventoBoss ev, EventoBoss.Frente f, Vec3 ancora) {
        if (!BossesChave.ligada()) return false;
        ExecutorLuta lt = luta(ev, f);
        return lt != null && lt.voltarParaArena(ancora, System.currentTimeMillis());
    }

    @Override
    public boolean voltandoParaArena(EventoBoss.Frente f) {
        ExecutorLuta lt = lutas.get(f);
        return lt != null && lt.voltandoParaArena();
    }

    double[][] pontos(EventoBoss ev, EventoBoss.Frente f) {
        if (!BossesChave.ligada() || f == null) return null;
        ExecutorLuta lt = lutas.get(f);
        if (lt != null) return lt.pontosCorrentes();
        // With no fight yet, points come from ExecutorLuta.orbita on the body. The result is null
        // when the switch is off or there is no body.
        return f.corpo == null ? null : ExecutorLuta.orbita(f.corpo);
    }

    /**
     * HIGH priority makes this run before the NORMAL-priority subida handler for the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void validador(ServerAboutToStartEvent e) {
        AjusteEncontro.validadorMecanica(ID, ExecutorRegras.Params::validar);
    }

    @SubscribeEvent
    public static void subida(ServerAboutToStartEvent e) {
        // The instance is static, so state from an earlier server run is cleared before the
        // mechanic and its points supplier are registered under ID.
        INSTANCIA.lutas.clear();
        INSTANCIA.marcos.clear();
        CORTE_FEITO.clear();
        BossesServico.mecanica(ID, INSTANCIA);
        GolpeConjuntoServico.pontos(ID, INSTANCIA::pontos);
    }

    @SubscribeEvent
    public static void bloqueou(DMZEvent.PlayerBlockEvent e) {
        if (!BossesChave.ligada() || !e.isParry() || INSTANCIA.lutas.isEmpty()
                || e.getAttacker() == null || e.getVictim() == null) return;
        for (ExecutorLuta lt : INSTANCIA.lutas.values()) {
            // The body is matched by identity. The first matching fight handles the parry and ends
            // the loop, even when it throws; the error is logged rather than passed to the event
            // bus.
            if (lt.corpo != e.getAttacker()) continue;
            try {
                lt.parry(e.getVictim(), System.currentTimeMillis());
            } catch (RuntimeException ex) {
                LOG.error("[Bosses] parry no Executor: {}", ex.toString(), ex);
            }
            return;
        }
    }
}
