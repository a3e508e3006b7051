/*
 * Gives addons read and write access to the forms registry by forwarding each call to
 * ChampionsFormsRegistry. Reads of forms and documents run only when the server-thread guard
 * passes, and otherwise return an empty list or null. validate and revision forward with no guard
 * at all. Publish, archive and revert also require an actor with the DMZPermissions ADMIN
 * permission, and report any failure as a PublishResult instead of throwing.
 */
package com.dragonminez.champions.api.forms;

import com.dragonminez.champions.forms.ChampionsFormsRegistry;

import net.minecraft.server.level.ServerPlayer;

public final class ChampionsFormsApi {
    private ChampionsFormsApi() {
    }

    public static java.util.List<ChampionsFormsRegistry.FormSnapshot> list(String race, boolean stacking) {
        // Off the server thread this returns an empty list, which callers cannot tell apart from a
        // registry with no matching forms.
        return onServerThread() ? ChampionsFormsRegistry.all(race, stacking) : java.util.List.of();
    }

    public static java.util.List<ChampionsFormsRegistry.FormSnapshot> list() {
        return onServerThread() ? ChampionsFormsRegistry.all() : java.util.List.of();
    }

    public static ChampionsFormsRegistry.FormSnapshot get(String race, String formGroup, String formId,
                                                         boolean stacking) {
        // A null result means either that the call was made off the server thread or that resolve
        // itself returned null.
        return onServerThread() ? ChampionsFormsRegistry.resolve(race, formGroup, formId, stacking) : null;
    }

    public static ChampionsFormsRegistry.Validation validate(String json, boolean stacking) {
        // Runs on any thread, with no guard.
        return ChampionsFormsRegistry.validate(json, stacking);
    }

    public static String document(String path) {
        return onServerThread() ? ChampionsFormsRegistry.document(path) : null;
    }

    public static long revision(String path) {
        return ChampionsFormsRegistry.revision(path);
    }

    /** Server-thread bridge: publishes as the named online player, subject to the admin permission check. */
    public static ChampionsFormsRegistry.PublishResult publish(String actorName, String path, String json,
                                                              long expectedRevision) {
        // The name lookup also returns null off the server thread, so in that case the failure
        // reads "player is not online" rather than "permission denied".
        ServerPlayer actor = player(actorName);
        return actor == null ? ChampionsFormsRegistry.PublishResult.failure("player is not online")
                : publish(actor, path, json, expectedRevision);
    }

    public static ChampionsFormsRegistry.PublishResult publish(ServerPlayer actor, String path, String json,
                                                              long expectedRevision) {
        // Being off the server thread, having a null actor and lacking the ADMIN permission all
        // produce the same "permission denied" failure.
        if (!onServerThread() || actor == null
                || !com.dragonminez.server.commands.DMZPermissions.hasPermission(actor.m_20203_(),
                com.dragonminez.server.commands.DMZPermissions.ADMIN)) {
            return ChampionsFormsRegistry.PublishResult.failure("permission denied");
        }
        return ChampionsFormsRegistry.publish(actor, path, json, expectedRevision);
    }

    public static ChampionsFormsRegistry.PublishResult archive(ServerPlayer actor, String path,
                                                               long expectedRevision) {
        if (!authorized(actor)) return ChampionsFormsRegistry.PublishResult.failure("permission denied");
        return ChampionsFormsRegistry.archive(path, expectedRevision);
    }

    public static ChampionsFormsRegistry.PublishResult revert(ServerPlayer actor, String path,
                                                              long expectedRevision) {
        if (!authorized(actor)) return ChampionsFormsRegistry.PublishResult.failure("permission denied");
        return ChampionsFormsRegistry.revert(path, expectedRevision);
    }

    private static boolean authorized(ServerPlayer actor) {
        return onServerThread() && actor != null
                && com.dragonminez.server.commands.DMZPermissions.hasPermission(actor.m_20203_(),
                com.dragonminez.server.commands.DMZPermissions.ADMIN);
    }

    private static net.minecraft.server.level.ServerPlayer player(String name) {
        // Only the trimmed name is tried here; text in UUID form is never accepted.
        net.minecraft.server.MinecraftServer server = onServerThread()
                ? net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer() : null;
        return server == null || name == null || name.isBlank() ? null
                : server.m_6846_().m_11255_(name.trim());
    }

    private static boolean onServerThread() {
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        return server != null && server.m_18695_();
    }
}
