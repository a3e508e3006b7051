/*
 * Connects the Caminho zeni port to two outside systems. The balance is read by reflection from
 * the Vault economy provider in Bukkit's services manager. Charges go through the Core resource
 * bridge as an idempotent charge keyed by player, path change and UTC day. aoIniciar registers one
 * instance when the server starts, unless the system property dragonminez.caminho.zeni is "false";
 * saldo and cobrar are then reached through CaminhoApi. Both methods turn failures into a neutral
 * answer, -1 or false, instead of throwing.
 */
package com.dragonminez.champions.caminho;

import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dbchampions.core.api.model.ResourceDecision;
import com.dbchampions.core.api.model.ResourceTransactionSnapshot;
import com.dragonminez.champions.api.CaminhoApi;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ponte do Zeni para o SPI {@link CaminhoApi.ZeniPorta}.
 *
 * <p><b>Saldo</b> vem do Vault, lido por reflexão, sem import do Vault. Sem Vault
 * (ou sem economia registrada) o saldo é {@code -1}.
 *
 * <p><b>Cobrança</b> vai pelo barramento de recursos do Core, no recurso {@link #RECURSO},
 * com uma operação idempotente. Falha do bridge vira recusa, não exceção.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CaminhoZeniPonte implements CaminhoApi.ZeniPorta {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ-Caminho");

    private CaminhoZeniPonte() {}

    @SubscribeEvent
    public static void aoIniciar(ServerStartedEvent e) {
        // The default "true" means the bridge registers unless the property is exactly "false" in
        // any letter case; any other value, such as "no", still registers it.
        if ("false".equalsIgnoreCase(System.getProperty("dragonminez.caminho.zeni", "true"))) {
            LOG.info("[Caminho] ponte do Zeni desligada por propriedade");
            return;
        }
        CaminhoApi.registrarZeni(new CaminhoZeniPonte());
        LOG.info("[Caminho] ponte do Zeni registrada (cobrança: recurso {} do Core; saldo: Vault)", RECURSO);
    }

    @Override
    public long saldo(ServerPlayer p) {
        // A null player gets the same -1 "unknown balance" answer as a server with no economy.
        if (p == null) return -1L;
        try {
            // Bukkit and Vault types are reached only by name, so this class loads without them;
            // their absence surfaces as an exception caught below.
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object sm = bukkit.getMethod("getServicesManager").invoke(null);
            Object economia = null;
            // Matches the Vault Economy interface by class name among the known services, then
            // asks its registration for the provider object.
            for (Object c : (Collection<?>) sm.getClass().getMethod("getKnownServices").invoke(sm)) {
                if (!(c instanceof Class<?> k)) continue;
                if (!k.getName().equals("net.milkbowl.vault.economy.Economy")) continue;
                Object reg = sm.getClass().getMethod("getRegistration", Class.class).invoke(sm, k);
                if (reg != null) economia = reg.getClass().getMethod("getProvider").invoke(reg);
            }
            if (economia == null) return -1L;
            Object offline = bukkit.getMethod("getOfflinePlayer", UUID.class)
                    .invoke(null, p.m_20148_());
            Method bal = null;
            // The OfflinePlayer overload of getBalance is picked by parameter type name, so that
            // Bukkit class is never referenced directly here.
            for (Method m : economia.getClass().getMethods())
                if (m.getName().equals("getBalance") && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].getName().equals("org.bukkit.OfflinePlayer")) {
                    bal = m;
                    break;
                }
            if (bal == null) return -1L;
            double v = ((Number) bal.invoke(economia, offline)).doubleValue();
            // A negative or NaN balance reports -1; otherwise it is floored, e.g. 12.9 gives 12,
            // so the caller never sees more zeni than exist.
            return v < 0 || Double.isNaN(v) ? -1L : (long) Math.floor(v);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError semVault) {
            return -1L; // sem Vault: saldo desconhecido
        }
    }

    /**
     * Resource id sent to the Core bridge on every charge and shown in the start-up log.
     */
    public static final String RECURSO = "vault_currency";

    @Override
    public boolean cobrar(ServerPlayer p, long valor) {
        // Negative amounts are refused; zero is approved without calling the bridge, so free
        // changes need no economy at all.
        if (p == null || valor < 0) return false;
        if (valor == 0) return true;
        // The current path is read before charging and becomes the "from" part of the operation
        // key.
        String de = CaminhoApi.caminho(p);
        try {
            // The key uses "troca" as the target, so every change by the same player from the same
            // path on the same day reuses one key for the idempotent charge.
            ResourceTransactionSnapshot r = ChampionsResourceBridgeApi.chargeIdempotentSnapshot(
                    p.m_20148_(), RECURSO, valor, "Troca de caminho (D33)",
                    operacao(p.m_20148_(), de, "troca", System.currentTimeMillis()));
            // Only APPROVED counts; a null snapshot or any other decision is a refusal, logged
            // with the decision or "sem resposta".
            boolean ok = r != null && r.decision() == ResourceDecision.APPROVED;
            if (!ok) LOG.info("[Caminho] cobrança de {} Zeni de {} recusada: {}", valor,
                    p.m_36316_().getName(), r == null ? "sem resposta" : r.decision());
            return ok;
        } catch (RuntimeException | LinkageError falha) {
            // Runtime errors from the bridge and LinkageError when Core classes are absent are
            // logged as warnings, and the caller just gets false.
            LOG.warn("[Caminho] cobrança de Zeni falhou: {}", falha.toString());
            return false; // falha do bridge vira recusa
        }
    }

    /**
     * Intenção estável por jogador, troca e dia.
     */
    public static String operacao(UUID jogador, String de, String para, long agoraMs) {
        // Example: player U going from "anjo" at 90_000_000 ms gives day 1 and
        // "caminho_troca:U:anjo>troca:1"; a null path gives "caminho_troca:U:>troca:1". floorDiv
        // keeps times before the epoch on the earlier day.
        return "caminho_troca:" + jogador + ":" + (de == null ? "" : de) + ">"
                + (para == null ? "" : para) + ":" + Math.floorDiv(agoraMs, 86_400_000L);
    }
}
