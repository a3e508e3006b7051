package com.dragonminez.champions.consumable;

import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * Contributes the "Consumables" entry to the Champions Pause Menu and keeps its badge in sync.
 *
 * <p>This bridge reaches {@code com.dbchampions.core.api.ChampionsPauseMenuApi} by reflection, so
 * nothing links against ChampionsCore classes that may be missing. Every missing piece degrades to
 * "no entry".
 */
final class ConsumablePauseMenuBridge {

    /** Entry id in the Pause Menu. */
    static final String ENTRY = "consumiveis";

    /**
     * The ChampionsCore names are kept as strings and loaded only by reflection, so this class
     * still loads and runs when ChampionsCore is absent.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API = "com.dbchampions.core.api.ChampionsPauseMenuApi";
    private static final String OPEN_EVENT = "com.dbchampions.core.api.event.PauseMenuOpenEvent";

    /** The entry, handed over to the api as a JSON payload. */
    static final String JSON = """
            {
              "id": "consumiveis",
              "category": "utilidades",
              "after": "backpacks",
              "icon": "dragonminez:textures/item/senzu_bean.png",
              "title": "@dmz_consumiveis",
              "subtitle": "@dmz_consumiveis_sub",
              "description": "@dmz_consumiveis_desc",
              "action": {"type": "key", "value": "key.dragonminez.consumable_menu", "label": "@dmz_consumiveis_abrir"},
              "translations": {
                "@dmz_consumiveis": {"pt_br": "Consumíveis", "en_us": "Consumables", "es_es": "Consumibles", "fr_fr": "Consommables"},
                "@dmz_consumiveis_sub": {"pt_br": "Senzu sempre à mão · tecla {key:key.dragonminez.consumable_use}",
                  "en_us": "Senzu always at hand · key {key:key.dragonminez.consumable_use}",
                  "es_es": "Senzu siempre a mano · tecla {key:key.dragonminez.consumable_use}",
                  "fr_fr": "Senzu toujours sous la main · touche {key:key.dragonminez.consumable_use}"},
                "@dmz_consumiveis_desc": {
                  "pt_br": "Guarde senzus num slot da conta (não cai na morte e vale para todos os personagens) e use com uma tecla, sem abrir o inventário. Ranks liberam mais slots e pilhas maiores.",
                  "en_us": "Keep senzu beans in an account slot (never dropped on death, shared by every character) and use them with one key, without opening the inventory. Ranks unlock more slots and bigger stacks.",
                  "es_es": "Guarda semillas senzu en una ranura de la cuenta (no se pierden al morir y valen para todos los personajes) y úsalas con una tecla, sin abrir el inventario. Los rangos desbloquean más ranuras y pilas mayores.",
                  "fr_fr": "Gardez des haricots senzu dans un emplacement du compte (jamais perdus à la mort, partagés par tous les personnages) et utilisez-les d'une touche, sans ouvrir l'inventaire. Les rangs débloquent plus d'emplacements et de plus grosses piles."
                },
                "@dmz_consumiveis_abrir": {"pt_br": "Gerenciar", "en_us": "Manage", "es_es": "Gestionar", "fr_fr": "Gérer"}
              }
            }
            """;

    /**
     * Static state shared by every call. Nothing here synchronizes it, so it is only consistent if
     * all calls come from one thread.
     */
    private static boolean contributed;
    private static boolean subscribed;
    /** Stops retrying once the api refused the entry or could not be used; cleared by {@link #start()}. */
    private static boolean gaveUp;
    private static Method setBadge;
    private static Method eventPlayer;

    private ConsumablePauseMenuBridge() {
    }

    private static boolean coreLoaded() {
        try {
            return ModList.get() != null
                    && ModList.get().isLoaded("championscore");
        } catch (RuntimeException ignored) {
            // The mod list is not available: treat it as "no ChampionsCore".
            return false;
        }
    }

    // ---------- Lifecycle ----------

    /** Subscribes to the open event and offers the entry. */
    static void start() {
        // Clears an earlier refusal, so a fresh start offers the entry again. Without
        // ChampionsCore nothing else happens, not even the subscription.
        gaveUp = false;
        if (!coreLoaded()) return;
        subscribe();
        apply();
    }

    /** Offers the entry if it is not in yet. Cheap once it is in. */
    static void tick() {
        // Tick only ever adds the entry. After it is in, or after a refusal, it returns before
        // reading the config, so a withdrawal has to come through apply().
        if (contributed || gaveUp) return;
        if (!wanted() || !coreLoaded()) return;
        apply();
    }

    /** Forgets that the entry was offered; the next tick decides again from the config. */
    static void stop() {
        // Leaves subscribed and gaveUp as they are. A later start() therefore does not register a
        // second listener.
        contributed = false;
    }

    private static boolean wanted() {
        ConsumableConfig.Values values = ConsumableConfig.get();
        return values.enabled && values.pauseMenuEntry;
    }

    // ---------- Contribution ----------

    /** Adds or withdraws the entry, following the config. */
    static void apply() {
        if (!coreLoaded()) return;
        try {
            // Passing false loads the class without running its static initializer.
            Class<?> api = Class.forName(API, false, ConsumablePauseMenuBridge.class.getClassLoader());
            if (!wanted()) {
                api.getMethod("withdraw", String.class).invoke(null, ENTRY);
                contributed = false;
                return;
            }
            // Reached only when the entry is wanted. A contribute that returns anything other than
            // SUCCESS sets gaveUp, so it is not tried again each tick.
            Object result = api.getMethod("contribute", String.class).invoke(null, JSON);
            // String.valueOf lets an enum or a string result be compared by name. A null result
            // becomes "null" and counts as a refusal.
            String outcome = String.valueOf(result);
            if ("SUCCESS".equals(outcome)) {
                contributed = true;
                return;
            }
            // Set before the diagnosis call, so a failure inside diagnoseContribution still stops
            // the retries.
            gaveUp = true;
            Object detail = api.getMethod("diagnoseContribution", String.class).invoke(null, JSON);
            LOGGER.warn("[Champions Consumables] the pause menu refused the '{}' entry: {}", ENTRY, detail);
        } catch (NoSuchMethodException notYet) {
            // A ChampionsCore without contribute(): stop asking every tick.
            gaveUp = true;
            LOGGER.info("[Champions Consumables] this ChampionsCore has no ChampionsPauseMenuApi.contribute: "
                    + "add a '{}' entry to pause_menu.json to show it", ENTRY);
        } catch (InvocationTargetException thrown) {
            // The api call itself threw: stop the retries until the next start().
            gaveUp = true;
            LOGGER.warn("[Champions Consumables] the pause menu api failed for the '{}' entry", ENTRY, thrown);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException other) {
            // A missing class or any other reflective failure also stops the retries until the
            // next start().
            gaveUp = true;
            LOGGER.debug("[Champions Consumables] pause menu bridge unavailable", other);
        }
    }

    // ---------- Badge ----------

    private static void subscribe() {
        // Guards against registering the same listener twice across repeated start() calls.
        if (subscribed) return;
        try {
            Class<?> event = Class.forName(OPEN_EVENT, false, ConsumablePauseMenuBridge.class.getClassLoader());
            // Only a Forge event can be registered on the Forge bus.
            if (!Event.class.isAssignableFrom(event)) return;
            // Resolved before registering, so an event type without player() leaves the bridge
            // unsubscribed.
            eventPlayer = event.getMethod("player");
            Consumer<Event> listener = event2 -> opened(event2);
            // The event class is passed explicitly because the listener is typed as a plain
            // Consumer<Event>. Cancelled events are not delivered.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, (Class<Event>) event, listener);
            // Set only after registration succeeds, so a failed attempt is retried by the next
            // start().
            subscribed = true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
            LOGGER.debug("[Champions Consumables] PauseMenuOpenEvent unavailable", unavailable);
        }
    }

    private static void opened(Event event) {
        // The config is read on every open, so turning the entry off stops badge updates without
        // unsubscribing.
        if (!wanted()) return;
        try {
            Object value = eventPlayer.invoke(event);
            // Only a ServerPlayer gets a badge. A null or any other value is ignored.
            if (value instanceof ServerPlayer player) {
                badge(player);
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            LOGGER.debug("[Champions Consumables] pause menu badge failed", failure);
        }
    }

    /** Sets the entry's badge for {@code player}. */
    static void badge(ServerPlayer player) {
        if (player == null || !coreLoaded()) return;
        try {
            // Cached after the first successful lookup. A failed lookup leaves this null, so the
            // lookup is retried on the next call.
            if (setBadge == null) {
                Class<?> api = Class.forName(API, false, ConsumablePauseMenuBridge.class.getClassLoader());
                setBadge = api.getMethod("setBadge", ServerPlayer.class, String.class, String.class);
            }
            setBadge.invoke(null, player, ENTRY, ConsumableService.badge(player));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            LOGGER.debug("[Champions Consumables] setBadge failed", failure);
        }
    }
}
