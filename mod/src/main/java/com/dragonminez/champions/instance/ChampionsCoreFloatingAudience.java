/*
 * On server start, registers this mod's instance visibility rules with an optional floating-text
 * API. It does this only if that API's audience interface can be loaded. A dynamic proxy
 * implements the interface, and each call is answered by ChampionsInstanceService: generation
 * lookup by instance id, whether any live instance has a given generation, and whether a player
 * may see a generation or an entity. A missing class skips registration silently; other reflection
 * failures are logged as errors.
 */
package com.dragonminez.champions.instance;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Proxy;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCoreFloatingAudience {
    private ChampionsCoreFloatingAudience() {
    }

    @SubscribeEvent
    public static void starting(ServerStartingEvent event) {
        try {
            Class<?> provider = Class.forName("com.dbchampions.core.api.FloatingTextAudienceProvider");
            // Calls are dispatched by method name alone, so every overload of one name lands in
            // the same case; the Object methods use proxy identity.
            Object adapter = Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[]{provider}, (proxy, method, args) -> switch (method.getName()) {
                case "generation" -> ChampionsInstanceService.generation((String) args[0]);
                case "exists" -> ChampionsInstanceService.instanceIds().stream()
                        .anyMatch(id -> args[0].equals(ChampionsInstanceService.generation(id)));
                case "canView" -> ChampionsInstanceService.canViewGeneration((ServerPlayer) args[0], (UUID) args[1]);
                case "canViewEntity" -> ChampionsInstanceService.canSee((ServerPlayer) args[0], (Entity) args[1]);
                case "toString" -> "DMZ instance audience";
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                // Any interface method not listed here fails at call time, not at registration.
                default -> throw new UnsupportedOperationException(method.getName());
            });
            Class.forName("com.dbchampions.core.api.ChampionsFloatingTextApi")
                    .getMethod("registerAudience", provider)
                    .invoke(null, adapter);
        } catch (ClassNotFoundException ignored) {
            // Floating text is optional.
        } catch (ReflectiveOperationException | LinkageError exception) {
            LogUtils.getLogger().error("Unable to register Core floating text instance audience", exception);
        }
    }
}
