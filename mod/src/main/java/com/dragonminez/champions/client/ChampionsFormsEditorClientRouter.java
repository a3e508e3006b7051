/*
 * Passes forms catalog and result packets to the forms editor screen, which it reaches only
 * through reflection. Catalog chunks go to one shared controller. Once that controller returns a
 * complete snapshot, it is offered to an active editor still on screen through
 * handleCatalogSnapshot. If there is none or that call fails, and the snapshot asks for it,
 * ChampionsFormsEditorScreen is opened reflectively, but only when the championscore mod and its
 * UI classes are present. Editors register with activate and deactivate. Reflection failures are
 * logged to standard error and reported as false.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.network.ChampionsFormsCatalogS2C;
import com.dragonminez.champions.network.ChampionsFormsResultS2C;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

@OnlyIn(Dist.CLIENT)
public final class ChampionsFormsEditorClientRouter {
    private static final ChampionsFormsEditorController CATALOG = new ChampionsFormsEditorController();
    /**
     * Held as Object and treated as active only while it is the screen held in f_91080_.
     */
    private static Object activeEditor;

    private ChampionsFormsEditorClientRouter() {}

    public static void acceptCatalogChunk(ChampionsFormsCatalogS2C packet) {
        Optional<ChampionsFormsEditorController.CatalogSnapshot> complete = CATALOG.acceptCatalogChunk(packet);
        if (complete.isEmpty()) return;

        Object currentEditor = currentEditor();
        // If the callback fails, invoke returns false and the code falls through to the
        // open-editor path.
        if (currentEditor != null && invoke(currentEditor, "handleCatalogSnapshot",
                ChampionsFormsEditorController.CatalogSnapshot.class, complete.get())) return;
        if (!complete.get().openEditor()) return;
        if (!coreAvailable()) {
            notifyUnavailable();
            return;
        }
        try {
            Class<?> type = Class.forName("com.dragonminez.champions.client.ChampionsFormsEditorScreen");
            Method open = type.getMethod("open", Screen.class, long.class, List.class);
            // A static call with a null first argument, passing the snapshot's revision and sorted
            // entries.
            Object screen = open.invoke(null, null, complete.get().revision(), complete.get().entries());
            // A result that is not a Screen is ignored.
            if (screen instanceof Screen value) Minecraft.m_91087_().m_91152_(value);
        } catch (Throwable error) {
            notifyUnavailable();
            System.err.println("[DMZ Champions] Unable to open the ChampionsCore forms editor: " + error);
            error.printStackTrace(System.err);
        }
    }

    public static void handleResultPacket(ChampionsFormsResultS2C result) {
        Object currentEditor = currentEditor();
        if (currentEditor != null) {
            invoke(currentEditor, "handleResult", ChampionsFormsResultS2C.class, result);
        }
    }

    static void activate(Object editor) { activeEditor = editor; }

    static void deactivate(Object editor) {
        // Checked by identity, so a closing editor cannot unregister a newer one.
        if (activeEditor == editor) activeEditor = null;
    }

    static ChampionsFormsEditorController controller() {
        return CATALOG;
    }

    public static void resetNetworkState() {
        CATALOG.clear();
        // Uses the field directly instead of currentEditor(), so an editor that is no longer
        // displayed is still told to clear its network state.
        if (activeEditor != null) invoke(activeEditor, "clearNetworkState");
        activeEditor = null;
    }

    private static boolean coreAvailable() {
        if (!ModList.get().isLoaded("championscore")) return false;
        try {
            // Loaded without static initialisation, only to confirm the class exists and links.
            Class.forName("com.dbchampions.core.client.ui.UiTreeScreen", false,
                    ChampionsFormsEditorClientRouter.class.getClassLoader());
            Class.forName("com.dbchampions.core.client.ui.UiResponsiveFormGrid", false,
                    ChampionsFormsEditorClientRouter.class.getClassLoader());
            return true;
        } catch (LinkageError | ClassNotFoundException ignored) {
            return false;
        }
    }

    private static boolean invoke(Object target, String name, Class<?> parameter, Object value) {
        try {
            // getMethod finds only public methods whose parameter type matches exactly.
            target.getClass().getMethod(name, parameter).invoke(target, value);
            return true;
        } catch (Throwable error) {
            System.err.println("[DMZ Champions] Forms editor callback failed: " + error);
            error.printStackTrace(System.err);
            return false;
        }
    }

    private static boolean invoke(Object target, String name) {
        try {
            target.getClass().getMethod(name).invoke(target);
            return true;
        } catch (Throwable error) {
            System.err.println("[DMZ Champions] Forms editor callback failed: " + error);
            error.printStackTrace(System.err);
            return false;
        }
    }

    private static Object currentEditor() {
        if (activeEditor == null) return null;
        // A stale reference is dropped here, so later packets no longer reach it.
        if (activeEditor instanceof Screen screen && Minecraft.m_91087_().f_91080_ == screen) return activeEditor;
        activeEditor = null;
        return null;
    }

    private static void notifyUnavailable() {
        Minecraft minecraft = Minecraft.m_91087_();
        Component message = Component.m_237115_("gui.dragonminez.forms.editor.core_required");
        // The message is only sent while f_91074_ is non-null; otherwise the failure is silent.
        if (minecraft.f_91074_ != null) minecraft.f_91074_.m_5661_(message, false);
    }
}
