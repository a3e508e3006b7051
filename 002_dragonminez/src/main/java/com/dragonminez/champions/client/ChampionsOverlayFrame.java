package com.dragonminez.champions.client;

import com.dragonminez.champions.artefatos.client.hud.ArtefatosHud;
import com.dragonminez.champions.artefatos.client.hud.ArtefatosRevelacao;
import com.dragonminez.champions.client.hotbar.ChampionsHotbarLayout;
import com.dragonminez.champions.client.radar.CosmosRadarHud;
import com.dragonminez.champions.combat.furia.client.FuriaHud;
import com.dragonminez.champions.consumable.client.ConsumableHud;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.linhagem.client.hud.LinhagemHud;
import com.dragonminez.champions.treinamentomental.menu.HudTreinoMental;
import com.dragonminez.champions.voo.client.VooHud;
import com.dragonminez.client.clash.ClientBeamClashState;
import com.dragonminez.client.events.ChampionsPanelPolicy;
import com.dragonminez.client.events.RadarRenderEvent;
import com.dragonminez.client.gui.hud.ChampionsCrosshair;
import com.dragonminez.client.gui.hud.ChampionsMissionHUD;
import com.dragonminez.client.gui.hud.ChampionsNotificationHUD;
import com.dragonminez.client.gui.hud.ScouterHUD;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.gui.hud.TechniqueHotbarHUD;
import com.dragonminez.client.gui.hud.TechniqueRibbonLayout;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The single HUD positioning authority. Once per frame it (1) asks every HUD for its desired size, (2) packs
 * them together with the default-position gameplay areas into non-overlapping screen slots in priority order,
 * and (3) accumulates the slot each HUD must render in; {@link #slot(String)} is that frame contract.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsOverlayFrame {
    private static final Map<String, OverlayPacking.Box> slots = new HashMap<>();
    private static final List<OverlayPacking.Box> frameAreas = new ArrayList<>();
    /** Half-size of the reserved reticle box, and its reach to the right of a custom reticle. */
    private static final int AIM_HALF = 10, AIM_RIGHT = 18;

    private ChampionsOverlayFrame() {}

    /**
     * Reserves a box around the reticle. It is centred on the screen unless a custom reticle is
     * set, which reaches AIM_RIGHT to the right. For example, with w=320, h=240 and no reticle,
     * the box is (150,110,20,20). With a reticle at (300,5) it is (290,0,28,15), because the top
     * is clamped at 0. Sizes never fall below 1.
     */
    public static OverlayPacking.Box aimBox(int w, int h) {
        float[] m = ChampionsCrosshair.reticle();
        int cx = m == null ? w / 2 : Math.round(m[0]), cy = m == null ? h / 2 : Math.round(m[1]);
        int x = Math.max(0, cx - AIM_HALF), y = Math.max(0, cy - AIM_HALF);
        int right = m == null ? cx + AIM_HALF : cx + AIM_RIGHT;
        return new OverlayPacking.Box(x, y, Math.max(1, Math.min(w, right) - x), Math.max(1, Math.min(h, cy + AIM_HALF) - y));
    }

    /**
     * HIGHEST priority so the slots are rebuilt before any HUD asks for them this frame. Clearing
     * first means a stale slot never survives into a new frame.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void prepare(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        slots.clear();
        frameAreas.clear();
        ChampionsCoreHudLayoutBridge.beginFrame();
        PlanetBossBar.beginFrame();

        // While the fight screen claims the centre or a combo is being counted, floating HUDs yield.
        if (FightScreen.centerClaimed() || FlowHud.countingHits()) {
            ChampionsCoreHudLayoutBridge.yieldFloating();
        }

        // width is w-16 clamped to 1..240, so w=200 gives 184. The tracker uses max(144, w/3)
        // capped at width, so w=600 gives 200. It is compact below a height of 360.
        int w = event.getWindow().m_85445_(), h = event.getWindow().m_85446_();
        int width = Math.max(1, Math.min(240, w - 16));
        ChampionsMissionHUD.measure(width);
        int trackerWidth = Math.max(1, Math.min(width, Math.max(144, w / 3)));
        ChampionsMissionHUD.layout(trackerWidth, h < 360);
        ChampionsNotificationHUD.expire();
        // Mission measuring and notification expiry run even when hidden. The early return leaves
        // slots empty, so slot() returns null.
        if (!visible()) return;

        List<OverlayPacking.Box> occupied = new ArrayList<>();
        List<OverlayPacking.Request> requests = new ArrayList<>();
        // Areas reserved by the core layout from outside this frame; they are packed around but not re-published.
        for (ChampionsPanelPolicy.Rect r : ChampionsCoreHudLayoutBridge.externalReservations())
            occupied.add(new OverlayPacking.Box((int) r.left(), (int) r.top(), Math.max(1, (int) (r.right() - r.left())), Math.max(1, (int) (r.bottom() - r.top()))));
        // Marks where the external reservations end, so that only the areas added after this point
        // are reserved again at the end.
        int inheritedCount = occupied.size();
        double chatScale = mc.f_91066_.m_232110_().m_231551_();
        // The chat box is anchored at the bottom left. It adds 12 px to the scaled width and 42 px
        // to the scaled height. It is skipped while chat is HIDDEN.
        int cw = (int) Math.ceil(mc.f_91065_.m_93076_().m_93813_() * chatScale) + 12;
        int ch = (int) Math.ceil(mc.f_91065_.m_93076_().m_93814_() * chatScale) + 42;
        if (mc.f_91066_.m_232090_().m_231551_() != ChatVisiblity.HIDDEN) occupied.add(new OverlayPacking.Box(0, Math.max(0, h - ch), Math.min(w, cw), Math.min(h, ch)));
        // Geometry of the Champions hotbar.
        OverlayPacking.Box hotbarArea = ChampionsHotbarLayout.reservation(w, h);
        occupied.add(hotbarArea);
        occupied.add(aimBox(w, h));
        // The Scouter panel; exclude its known footprint.
        OverlayPacking.Box scouter = ScouterHUD.area(w, h);
        if (scouter != null) occupied.add(scouter);
        // The planet-invasion card.
        OverlayPacking.Box invasionCard = PlanetInvasionHud.area(w);
        if (invasionCard != null) occupied.add(invasionCard);
        // The galactic invasion card and the planet boss bars are exclusion zones the packed HUDs must not paint over.
        OverlayPacking.Box galacticCard = GalacticInvasionHud.area(w);
        if (galacticCard != null) occupied.add(galacticCard);
        OverlayPacking.Box bossBars = PlanetBossBar.area(w);
        if (bossBars != null) occupied.add(bossBars);
        // The Artefatos reveal cards; any failure to load them leaves nothing to reserve.
        try {
            OverlayPacking.Box revelacao = ArtefatosRevelacao.area(w, h);
            if (revelacao != null) occupied.add(revelacao);
        } catch (RuntimeException | LinkageError ignored) {
            // Unloadable → no cards, nothing to reserve.
        }
        // The Mental Training bars.
        try {
            occupied.addAll(HudTreinoMental.areas(w, h));
        } catch (RuntimeException | LinkageError ignored) {
            // Mental Training unloadable → no bars, nothing to reserve.
        }
        // The vanilla toasts; reserve their predicted geometry.
        OverlayPacking.Box toasts = VanillaToastArea.area(w);
        if (toasts != null) occupied.add(toasts);
        int effects = 0;
        for (MobEffectInstance effect : mc.f_91074_.m_21220_()) if (effect.m_19575_()) effects++;
        // Each counted effect takes 25 px plus 3 px of padding along the top right, 52 px tall.
        // Three effects reserve 78 px starting at w-78.
        if (effects > 0) occupied.add(new OverlayPacking.Box(Math.max(0, w - effects * 25 - 3), 0, Math.min(w, effects * 25 + 3), 52));
        // The player HUD of the chosen style: the portrait is packed, the other styles are reserved where they draw.
        GeneralUserConfig s = ConfigManager.getUserConfig();
        switch (s.getHudStyle()) {
            case PORTRAIT -> {
                // The configured scale is clamped to 0.5..3 and multiplied by density. It is then
                // capped by (w-12)/222, with a floor of 0.35, so the portrait fits the width. At
                // w=400 with density 1 and a config value of 2, scale is 1.75, giving a 385x154
                // portrait.
                float scale = Math.min(Mth.m_14036_(s.getChampionsHudScale(), 0.5F, 3.0F) * ChampionsHudDensity.factor(), Math.max(0.35F, (w - 12) / 222.0F));
                int pw = (int) Math.ceil(220 * scale), ph = (int) Math.ceil(88 * scale);
                request(requests, "player", pw, ph, s.getChampionsHudPosX(), s.getChampionsHudPosY(), 90);
            }
            case CHAMPIONS -> {
                float scale = Mth.m_14036_(s.getChampionsHudScale(), 0.5F, 3.0F) * ChampionsHudDensity.factor();
                occupied.add(new OverlayPacking.Box(s.getChampionsHudPosX(), s.getChampionsHudPosY(), (int) Math.ceil(300 * scale), (int) Math.ceil(96 * scale)));
            }
            case XENOVERSE -> {
                float scale = Math.min(2.25F * s.getXenoverseHudScale(), w * 0.5F / 184.0F);
                occupied.add(new OverlayPacking.Box(s.getXenoverseHudPosX(), s.getXenoverseHudPosY(), Math.round(190.0F * scale), Math.round(50.0F * scale)));
            }
            case ALTERNATIVE -> occupied.add(new OverlayPacking.Box(Math.max(0, w / 2 - 150), Math.max(0, h - 95), Math.min(w, 300), 95));
            default -> {
            }
        }
        // The Linhagem HUD; null when it has nothing to show.
        OverlayPacking.Request linhagem = LinhagemHud.pedido(w, h);
        if (linhagem != null) requests.add(linhagem);
        // The Artefatos HUD, sized against the requests made so far.
        OverlayPacking.Request artefatos = ArtefatosHud.pedido(w, h, requests);
        if (artefatos != null) requests.add(artefatos);

        boolean right = Boolean.TRUE.equals(ConfigManager.getUserConfig().getTechniqueHotbarRightSide());
        int techniqueWidth = TechniqueRibbonLayout.panelWidth(w);
        float density = ChampionsHudDensity.factor();
        if (TechniqueHotbarHUD.present())
            request(requests, "techniques", (int) Math.ceil((techniqueWidth + 16) * density), (int) Math.ceil(136 * density), right ? w - (int) Math.ceil((techniqueWidth + 20) * density) : 8, h - (int) Math.ceil(157 * density), 85);
        // Starts from the objective in display slot 1. A team with a non-negative value switches
        // to slot 3 plus that value, but only when that slot holds an objective.
        Objective objective = mc.f_91073_ == null ? null : mc.f_91073_.m_6188_().m_83416_(1);
        if (mc.f_91073_ != null) {
            Scoreboard board = mc.f_91073_.m_6188_();
            PlayerTeam team = board.m_83500_(mc.f_91074_.m_6302_());
            if (team != null && team.m_7414_().m_126656_() >= 0) {
                Objective colored = board.m_83416_(3 + team.m_7414_().m_126656_());
                if (colored != null) objective = colored;
            }
        }
        if (objective != null) {
            // objective can only be non-null here when the level exists, so this access follows
            // from that.
            Scoreboard scoreboard = mc.f_91073_.m_6188_();
            List<Score> scores = scoreboard.m_83498_(objective).stream()
                    .filter(entry -> entry.m_83405_() != null && !entry.m_83405_().startsWith("#")).toList();
            // Entries starting with "#" are dropped and only the last 15 are kept.
            scores = scores.subList(Math.max(0, scores.size() - 15), scores.size());
            int scoreWidth = mc.f_91062_.m_92852_(objective.m_83322_());
            for (Score score : scores) scoreWidth = Math.max(scoreWidth, mc.f_91062_.m_92852_(PlayerTeam.m_83348_(
                    scoreboard.m_83500_(score.m_83405_()), Component.m_237113_(score.m_83405_())))
                    + mc.f_91062_.m_92895_(": " + score.m_83400_()));
            // The box is built around h/2 offset by a third of the lines. With 5 lines of height 9
            // and h=240: base is 135, top is 78, height is 60.
            int base = h / 2 + mc.f_91062_.f_92710_ * scores.size() / 3;
            occupied.add(new OverlayPacking.Box(Math.max(0, w - scoreWidth - 7),
                    Math.max(0, base - mc.f_91062_.f_92710_ * scores.size() - 9 - 3), Math.min(w, scoreWidth + 7),
                    mc.f_91062_.f_92710_ * scores.size() + 9 + 6));
        }
        request(requests, "tracker", trackerWidth, ChampionsMissionHUD.measuredHeight(), w - trackerWidth - 8, 8, 40);
        if (GalacticInvasionHud.badgeVisible()) {
            int bw = GalacticInvasionHud.badgeWidth();
            request(requests, "galactic_badge", bw, GalacticInvasionHud.badgeHeight(), w - bw - 8, 8, 35);
        }
        if (RadarRenderEvent.showsHere(mc.f_91074_)) request(requests, "radar", 121, 146, w - 129, 8, 50);
        if (!ChampionsCombatClientState.cooldownEntries().isEmpty() || CombatCooldownPopups.visible()) request(requests, "cooldowns", Math.min(184, width), 72, w - Math.min(184, width) - 8, 110, 60);
        if (ChampionsCombatClientState.activeRemainingTicks() > 0 || ChampionsCombatClientState.pendingRemainingTicks() > 0 || CombatStatusPopup.visible()) {
            int statusHeight = CombatStatusPopup.requestHeight();
            request(requests, "combat_status", Math.min(300, w - 16), statusHeight, (w - Math.min(300, w - 16)) / 2, h - 76 - statusHeight, 95);
        }
        if (ClientBeamClashState.isActive()) {
            request(requests, "beam_clash", 244, 84, (w - 244) / 2, h - 118, 100);
        }
        OverlayPacking.Request vooHud = VooHud.pedido(w, h, requests);
        if (vooHud != null) requests.add(vooHud);
        OverlayPacking.Request furiaHud = FuriaHud.pedido(w, h, requests);
        if (furiaHud != null) requests.add(furiaHud);
        // Each later notification gets a priority one lower than the one before it.
        for (int i = 0; i < ChampionsNotificationHUD.pendingVisible(); i++) request(requests, "toast" + i, width, ChampionsNotificationHUD.measuredHeight(i, width), w - width - 8, 8, 10 - i);
        OverlayPacking.Request cosmosRadar = CosmosRadarHud.request(w, h);
        if (cosmosRadar != null) requests.add(cosmosRadar);
        // The fusion role cue is measured and packed at the top centre.
        Component fusionRole = FusionClient.roleText();
        if (fusionRole != null) {
            int fw = FusionClient.roleWidth(fusionRole);
            request(requests, "fusion_role", fw, 16, (w - fw) / 2, 8, 30);
        }
        // The consumable HUD plans against the reservations and the hotbar, then settles once slots are known.
        OverlayPacking.Request consumables = ConsumableHud.plan(w, h, occupied, hotbarArea);
        if (consumables != null) requests.add(consumables);
        // The core layout may plan all requests itself; otherwise the frame's own packing resolves them.
        Map<String, OverlayPacking.Box> joint = ChampionsCoreHudLayoutBridge.plan(w, h, requests, occupied);
        // A null plan from the core layout falls back to this frame's own packing.
        slots.putAll(joint == null ? OverlayPacking.resolve(w, h, requests, occupied) : joint);
        if (consumables != null) ConsumableHud.settle(w, h, slots, occupied);
        // A tracker that found no slot retries with compact layouts at narrowing widths.
        if (!slots.containsKey("tracker") && ChampionsMissionHUD.measuredHeight() > 0) {
            ArrayList<OverlayPacking.Box> used = new ArrayList<>(occupied);
            used.addAll(slots.values());
            // Steps down by 16 to no less than 120, re-laying out compactly each time. From 200
            // this tries 200, 184 … 120. If nothing fits, no tracker slot exists and the layout is
            // left at the last width tried.
            for (int candidate = trackerWidth; candidate >= 120; candidate -= 16) {
                ChampionsMissionHUD.layout(candidate, true);
                OverlayPacking.Box box = OverlayPacking.place(w, h, candidate, ChampionsMissionHUD.measuredHeight(), 8, used);
                if (box != null) {
                    slots.put("tracker", box);
                    break;
                }
            }
        }
        // frameAreas holds everything placed this frame, so late placements pack around it.
        frameAreas.addAll(occupied);
        frameAreas.addAll(slots.values());
        // Publish this frame's slots and own reservations; the inherited external ones are not re-published.
        slots.values().forEach(ChampionsOverlayFrame::reserve);
        occupied.subList(inheritedCount, occupied.size()).forEach(ChampionsOverlayFrame::reserve);
    }

    /**
     * Final visibility authority for the unified notifications: runs after every other subscriber, canceled or not,
     * and tells the notification HUD whether the normal-play HUD was taken away this frame.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void afterGates(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only counts as taken when a player exists and no screen is open. A canceled event, a
        // hidden cinematic HUD or the death card then all count.
        boolean taken = mc.f_91074_ != null && mc.f_91080_ == null
                && (event.isCanceled() || ChampionsCinematicClientState.isLocalHudHidden()
                || TabListGate.deathCardOwnsHud());
        ChampionsNotificationHUD.frame(taken);
    }

    private static void request(List<OverlayPacking.Request> requests, String id, int width, int height, int x, int y, int p) {
        // Non-positive sizes are dropped silently, so a HUD measuring zero gets no slot.
        if (width > 0 && height > 0) requests.add(new OverlayPacking.Request(id, new OverlayPacking.Box(x, y, width, height), p));
    }

    private static void reserve(OverlayPacking.Box b) {
        ChampionsCoreHudLayoutBridge.reserve(new ChampionsPanelPolicy.Rect(b.x(), b.y(), b.x() + b.width(), b.y() + b.height()));
    }

    public static OverlayPacking.Box placeLate(String id, int width, int height, int x, int y) {
        return placeLate(id, width, height, x, y, Integer.MIN_VALUE);
    }

    /**
     * Places a HUD after the frame was packed, around everything reserved so far. {@code minX} rejects any placement
     * starting left of it; {@code Integer.MIN_VALUE} (the overload without it) disables that check.
     */
    public static OverlayPacking.Box placeLate(String id, int width, int height, int x, int y, int minX) {
        // Caps slots at 128 per frame.
        if (!visible() || slots.size() >= 128) return null;
        // A repeated id returns its existing slot, but it still has to satisfy minX.
        if (slots.containsKey(id)) {
            OverlayPacking.Box mine = slots.get(id);
            return mine.x() >= minX ? mine : null;
        }
        Minecraft mc = Minecraft.m_91087_();
        ArrayList<OverlayPacking.Box> occupied = new ArrayList<>(frameAreas);
        occupied.addAll(ChampionsCoreHudLayoutBridge.frameReservations());
        OverlayPacking.Box box = OverlayPacking.place(mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_(), new OverlayPacking.Box(x, y, width, height), occupied);
        if (box == null || box.x() < minX) return null;
        // Recording and reserving the box keeps later late placements off it.
        slots.put(id, box);
        frameAreas.add(box);
        reserve(box);
        return box;
    }

    /**
     * Claims exactly the given rectangle if it lies inside the screen margin and overlaps nothing reserved this frame.
     * Within a frame the same request returns the same slot again; any other outcome is {@code null}. Unlike
     * {@link #placeLate} this does not search for a different place.
     */
    public static OverlayPacking.Box placeExact(String id, int width, int height, int x, int y) {
        if (!visible() || slots.size() >= 128) return null;
        OverlayPacking.Box mine = slots.get(id);
        if (mine != null) {
            // A repeat is only honoured when the geometry matches exactly.
            return mine.x() == x && mine.y() == y && mine.width() == width && mine.height() == height ? mine : null;
        }
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_(), sh = mc.m_91268_().m_85446_();
        // Requires an 8 px margin on every side. On a 320-wide screen, x=8 allows a width of at
        // most 304.
        if (width <= 0 || height <= 0 || x < 8
                || y < 8
                || x + width > sw - 8
                || y + height > sh - 8) return null;
        OverlayPacking.Box box = new OverlayPacking.Box(x, y, width, height);
        ArrayList<OverlayPacking.Box> occupied = new ArrayList<>(frameAreas);
        occupied.addAll(ChampionsCoreHudLayoutBridge.frameReservations());
        // Any overlap at all rejects the request, with no search for another place.
        if (occupied.stream().anyMatch(box::overlaps)) return null;
        slots.put(id, box);
        frameAreas.add(box);
        reserve(box);
        return box;
    }

    /**
     * Combines the packing visibility test with the cinematic and tab-list gates. slot() and both
     * placement methods depend on it.
     */
    public static boolean visible() {
        Minecraft mc = Minecraft.m_91087_();
        return OverlayPacking.visible(mc.f_91074_ != null, mc.f_91066_.f_92062_, mc.f_91066_.f_92063_, mc.f_91080_ != null)
                && !ChampionsCinematicClientState.isLocalHudHidden() && !TabListGate.hidesHud();
    }

    public static OverlayPacking.Box slot(String id) {
        return visible() ? slots.get(id) : null;
    }
}
