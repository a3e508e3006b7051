/*
 * Caches the latest ultimate-tree sync from the server as a View snapshot in one volatile static
 * field and sends player actions back to the server. apply replaces the snapshot and hands it to
 * an open UltimatesScreen. UI code reads the snapshot through view(). Logging out clears it, so a
 * new session starts with no view until the next sync arrives.
 */
package com.dragonminez.champions.ultimates.client;

import com.dragonminez.champions.ultimates.UltimateTreeRules;
import com.dragonminez.champions.ultimates.net.UltimateTreeActionC2S;
import com.dragonminez.champions.ultimates.net.UltimateTreeSyncS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client cache of the player's last ultimate-tree sync, plus the outbound action call. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class UltimatesClientState {

    public record View(boolean enabled, int total, int spent, int maxEarnable, int[] bySource,
                       byte result, String resultId,
                       UltimateTreeRules.Tree tree, Set<String> owned, Set<String> bought) {

        /**
         * Free points are total minus spent, floored at zero; for example total 5 and spent 7
         * gives 0, so state() never passes a negative budget to the rules.
         */
        public int free() { return Math.max(0, total - spent); }

        static View of(UltimateTreeSyncS2C m) {
            // The array is cloned and the sets are rebuilt with Set.copyOf, so the snapshot shares
            // no mutable data with the message; Set.copyOf throws if the message holds a null set
            // or null element.
            return new View(m.enabled, m.total, m.spent, m.maxEarnable, m.bySource.clone(),
                    m.result, m.resultId, m.tree, Set.copyOf(m.owned), Set.copyOf(m.bought));
        }

        public UltimateTreeRules.State state(UltimateTreeRules.Entry e) {
            return UltimateTreeRules.state(tree, e, owned, free());
        }
    }

    private static volatile View view;

    private UltimatesClientState() {}

    public static void apply(UltimateTreeSyncS2C m) {
        // A null message stores a null view, which works like clear(); the screen is only notified
        // when there is a real view.
        View v = m == null ? null : View.of(m);
        view = v;

        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && v != null && mc.f_91080_ instanceof UltimatesScreen s) s.onSync(v);
    }

    public static View view() {
        return view;
    }

    public static void clear() {
        view = null;
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    public static void send(byte action, String id) {
        // Nothing is built or sent while that client lookup returns null.
        if (Minecraft.m_91087_().m_91403_() == null) return;
        // A null id is sent as an empty string.
        NetworkHandler.sendToServer(new UltimateTreeActionC2S(action, id == null ? "" : id));
    }

    public static List<String> ids(View v) {
        // Ids come out in the order tree().all() yields its entries; with no view the list is
        // empty.
        return v == null ? List.of()
                : v.tree().all().stream().map(UltimateTreeRules.Entry::id).toList();
    }
}
