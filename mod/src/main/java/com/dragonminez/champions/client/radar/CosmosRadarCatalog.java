/*
 * Keeps, on the client, the body states, labels and levels that the server sends in radar catalog
 * packets, and exposes them to the radar through static getters. Each catalog page replaces the
 * bodies it held before, and pages beyond the current page count are dropped. Levels arrive in a
 * separate packet. A version counter rises on each stored change so that readers can detect
 * updates by comparing numbers. Page requests are rate-limited by game time and cycle through the
 * pages, and logging out wipes all state.
 */
package com.dragonminez.champions.client.radar;

import com.dragonminez.champions.client.ChampionsCosmosNavigationHud;
import com.dragonminez.champions.client.CosmosNavigationClient;
import com.dragonminez.champions.client.CosmosRadarScreen;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.champions.network.CosmosPlanetLevelsS2C;
import com.dragonminez.champions.network.CosmosRadarCatalogS2C;
import com.dragonminez.champions.network.CosmosRadarRequestC2S;
import com.dragonminez.common.network.NetworkHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client store for the paged radar catalog and the per-body levels sent by the
 * server, so the radar can show and label bodies outside the live navigation
 * snapshot.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CosmosRadarCatalog {
    private CosmosRadarCatalog() {
    }

    /**
     * Insertion-ordered, so bodies() yields them page by page in the order of arrival.
     */
    private static final Map<String, CosmosBodyStateS2C> BODIES = new LinkedHashMap<>();
    /**
     * Which body ids each page supplied, so that a re-sent or vanished page can take exactly its
     * own bodies out of BODIES.
     */
    private static final Map<Integer, List<String>> PAGE_IDS = new HashMap<>();
    private static final Map<String, Component> LABELS = new HashMap<>();
    private static final Map<String, Integer> LEVELS = new HashMap<>();
    private static final Map<String, String> NAMES = new HashMap<>();
    private static String namesLanguage = "";
    private static String dimension = "";
    private static int page;
    private static int pages = 1;
    private static int version;
    /**
     * Half of the minimum value, so that gameTime minus this cannot overflow and the first refresh
     * is always due at once.
     */
    private static long lastRequest = Long.MIN_VALUE / 2L;
    private static int requestCursor;

    public static void accept(CosmosRadarCatalogS2C packet) {
        CosmosNavigationClient.spaceDimension(packet.dimension());
        // A catalog for another dimension drops everything cached before any of it is stored;
        // levels received before the first catalog are kept.
        if (!dimension.isEmpty() && !packet.dimension().equals(dimension))
            clearData();
        dimension = packet.dimension();
        page = packet.page();
        pages = Math.max(1, packet.pages());
        // Bodies from the earlier copy of this page are removed first, so bodies the server no
        // longer lists on the page disappear.
        List<String> previous = PAGE_IDS.remove(packet.page());
        if (previous != null)
            for (String id : previous)
                BODIES.remove(id);
        // When the page count shrinks, for example from 4 to 2, pages 2 and 3 and their bodies are
        // dropped.
        PAGE_IDS.keySet().removeIf(p -> {
            if (p < pages)
                return false;
            for (String id : PAGE_IDS.get(p))
                BODIES.remove(id);
            return true;
        });
        List<String> ids = new ArrayList<>(packet.bodies().size());
        for (int i = 0; i < packet.bodies().size(); i++) {
            CosmosBodyStateS2C body = packet.bodies().get(i);
            // Labels are read by the same index as bodies, so the packet's two lists must line up
            // one to one.
            var label = packet.labels().get(i);
            BODIES.put(body.bodyId(), body);
            LABELS.put(body.bodyId(),
                    label.translate() ? Component.m_237115_(label.text()) : Component.m_237113_(label.text()));
            // Drops the cached name so that name() resolves it again from the new label.
            NAMES.remove(body.bodyId());
            ids.add(body.bodyId());
        }
        PAGE_IDS.put(packet.page(), ids);
        version++;
        CosmosRadarScreen.catalogChanged();
    }

    public static void acceptLevels(CosmosPlanetLevelsS2C packet) {
        // Levels for another dimension are ignored, but are accepted while no catalog has set a
        // dimension yet.
        if (!packet.dimension().equals(dimension) && !dimension.isEmpty())
            return;
        for (var entry : packet.entries())
            if (entry.level() > 0)
                LEVELS.put(entry.bodyId(), entry.level());
            else
                LEVELS.remove(entry.bodyId());
        version++;
    }

    public static void request(int requested) {
        if (Minecraft.m_91087_().m_91403_() == null)
            return;
        // Clamps the page into range; with 3 pages, a request for 5 asks for page 2 and a request
        // for -1 asks for page 0.
        NetworkHandler.sendToServer(new CosmosRadarRequestC2S(Math.max(0, Math.min(pages - 1, requested))));
    }

    /**
     * Requests the next snapshot page once every {@code everyTicks}, cycling through
     * all pages.
     */
    static void refresh(long gameTime, int everyTicks) {
        if (gameTime - lastRequest < everyTicks)
            return;
        lastRequest = gameTime;
        // The cursor advances before sending; with 3 pages it goes 1, 2, 0, 1 and so on, and with
        // one page it always asks for page 0.
        requestCursor = (requestCursor + 1) % Math.max(1, pages);
        request(requestCursor);
    }

    /** Asks again in {@code delayTicks} instead of waiting for the steady cycle. */
    static void refreshSoon(long gameTime, int delayTicks, int everyTicks) {
        // Backdates the last request so that the next refresh falls due after the delay. At time
        // 1000 with delay 20 and period 600, this gives 420, so the refresh fires at 1020. It can
        // only bring a request forward, never push it back.
        long wanted = gameTime - everyTicks + delayTicks;
        if (lastRequest > wanted)
            lastRequest = wanted;
    }

    public static Collection<CosmosBodyStateS2C> bodies() {
        return Collections.unmodifiableCollection(BODIES.values());
    }

    public static CosmosBodyStateS2C body(String id) {
        return id == null ? null : BODIES.get(id);
    }

    public static int page() {
        return page;
    }

    public static int pages() {
        return pages;
    }

    public static String dimension() {
        return dimension;
    }

    public static int version() {
        return version;
    }

    /** Dimension-wide level, or 0 while this client has not learned one. */
    public static int level(String bodyId) {
        Integer v = bodyId == null ? null : LEVELS.get(bodyId);
        return v == null ? 0 : v;
    }

    /**
     * Localised body name, resolved on this client and cached per client language.
     * Undiscovered bodies get the unknown-body label.
     */
    public static String name(CosmosBodyStateS2C body) {
        if (body == null)
            return "";
        if (!body.discovered())
            return Component.m_237115_("gui.dragonminez.cosmos.unknown_body").getString();
        String language = Minecraft.m_91087_().f_91066_.f_92075_;
        // A change of client language invalidates every cached name.
        if (!language.equals(namesLanguage)) {
            NAMES.clear();
            namesLanguage = language;
        }
        String cached = NAMES.get(body.bodyId());
        if (cached != null)
            return cached;
        Component label = LABELS.get(body.bodyId());
        String resolved = label != null ? label.getString() : ChampionsCosmosNavigationHud.displayName(body);
        if (resolved == null || resolved.isBlank())
            resolved = Component.m_237115_("gui.dragonminez.cosmos.unknown_body").getString();
        NAMES.put(body.bodyId(), resolved);
        return resolved;
    }

    /**
     * Keeps the dimension and the request timer, so a dimension switch does not reset the refresh
     * cycle; logout resets both separately.
     */
    private static void clearData() {
        BODIES.clear();
        PAGE_IDS.clear();
        LABELS.clear();
        LEVELS.clear();
        NAMES.clear();
        page = 0;
        pages = 1;
        requestCursor = 0;
        version++;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearData();
        dimension = "";
        lastRequest = Long.MIN_VALUE / 2L;
    }
}
