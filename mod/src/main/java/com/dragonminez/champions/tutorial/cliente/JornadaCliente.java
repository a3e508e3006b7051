package com.dragonminez.champions.tutorial.cliente;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.settings.KeyModifier;

/**
 * Conecta o roteiro do core ao HUD do cliente SEM depender do core em tempo de compilação. O core é opcional: se ele não
 * estiver presente, este ponto responde {@code null} em vez de quebrar a tela.
 */
@OnlyIn(Dist.CLIENT)
public final class JornadaCliente {
    private static boolean resolvido;
    private static Method tracker, changedAt, markExternal, title, objective, completed, total, done, goals, key, stepId, stepIndex, action,
            clientAction, optional, focus;

    private JornadaCliente() {
    }

    /** Espelho local do {@code Tracker} do core. */
    public record Retrato(String titulo, String objetivo, int etapa, int etapas, int feitos, int metas, String tecla, String etapaId,
                          String acao, String acaoCliente, boolean opcional, long mudou, String foco) {
    }

    private static void resolver() {
        if (resolvido) return;
        // The flag is set before the lookup, so resolution runs once per session. If the core is
        // missing, tracker stays null and the lookup is never retried.
        resolvido = true;
        try {
            // Classes do core, procuradas por nome; o catch cobre a ausência dele.
            Class<?> estado = Class.forName("com.dbchampions.core.client.ui.TutorialClientState");
            tracker = estado.getMethod("tracker");
            changedAt = estado.getMethod("changedAt");
            markExternal = estado.getMethod("markExternal");

            Class<?> rastreador = Class.forName("com.dbchampions.core.api.tutorial.TutorialViewModel$Tracker");
            title = rastreador.getMethod("title");
            objective = rastreador.getMethod("objective");
            completed = rastreador.getMethod("completed");
            total = rastreador.getMethod("total");
            done = rastreador.getMethod("done");
            goals = rastreador.getMethod("goals");
            key = rastreador.getMethod("key");
            stepId = rastreador.getMethod("stepId");
            stepIndex = rastreador.getMethod("stepIndex");
            action = rastreador.getMethod("action");
            clientAction = rastreador.getMethod("clientAction");
            optional = rastreador.getMethod("optional");
            // focus is looked up on its own, so a core without it only leaves the focus empty. The
            // rest of the tracker still resolves.
            try {
                focus = rastreador.getMethod("focus");
            } catch (NoSuchMethodException semFoco) {
                // Core sem focus: o foco fica vazio.
                focus = null;
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            // Core ausente ou API fora do formato esperado: o roteiro fica inativo, em silêncio.
            tracker = null;
        }
    }

    // Cache de um quadro: evita repetir a reflexão a cada chamada.
    private static long quadro = -1L;
    private static Retrato cache;

    /** Retrato do guia atual, ou {@code null} se não há rastreio. */
    public static Retrato atual() {
        resolver();
        if (tracker == null) return null;
        // Integer division groups calls into 50 ms windows. For example, 1_234_567_890_000 ns
        // falls in bucket 24691, and every call in that window returns the same cache, even a null
        // one.
        long agora = System.nanoTime() / 50_000_000L; // Bucket de 50ms.
        if (agora == quadro) return cache;
        // The bucket is recorded before the reflective reads. A failed read is therefore not
        // retried until the next 50 ms window.
        quadro = agora;
        try {
            Object rastreio = tracker.invoke(null);
            // The casts unbox the values. A null Integer or Boolean from the core throws
            // NullPointerException, and the catch below turns that into no snapshot.
            cache = rastreio == null ? null : new Retrato(
                    (String) title.invoke(rastreio),
                    (String) objective.invoke(rastreio),
                    (Integer) stepIndex.invoke(rastreio),
                    (Integer) total.invoke(rastreio),
                    (Integer) done.invoke(rastreio),
                    (Integer) goals.invoke(rastreio),
                    (String) key.invoke(rastreio),
                    (String) stepId.invoke(rastreio),
                    (String) action.invoke(rastreio),
                    (String) clientAction.invoke(rastreio),
                    (Boolean) optional.invoke(rastreio),
                    (long) changedAt.invoke(null),
                    foco(rastreio));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failing getter discards the whole snapshot, so ativa() reports false for this
            // window.
            cache = null;
        }
        return cache;
    }

    public static boolean ativa() {
        return atual() != null;
    }

    /** O focus do core: coleção vira lista separada por vírgulas; outros valores viram texto. */
    private static String foco(Object rastreio) {
        if (focus == null) return "";
        try {
            Object valor = focus.invoke(rastreio);
            if (valor instanceof String texto) return texto;
            if (valor instanceof Collection<?> colecao) {
                // Elements are joined without spaces, and null elements become "null". For
                // example, [a, b] gives "a,b".
                return String.join(",", colecao.stream().map(String::valueOf).toList());
            }
            return valor == null ? "" : String.valueOf(valor);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    /** Avisa o core de que o guia foi desenhado por aqui. */
    public static void desenhadoAqui() {
        try {
            // This does not call resolver(). Before the first atual(), markExternal is still null
            // and this is a no-op.
            if (markExternal != null) markExternal.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Sem core: nada a avisar.
        }
    }

    /**
     * A tecla real ligada ao mapeamento {@code id}, em forma curta. Devolve "?" se não há tecla ligada e "" se o id não
     * existe.
     */
    public static String tecla(String id) {
        if (id == null || id.isBlank()) return "";
        // This scans every key mapping on each call. The first mapping with a matching name wins.
        for (KeyMapping mapa : Minecraft.m_91087_().f_91066_.f_92059_) {
            if (mapa.m_90860_().equals(id)) {
                if (mapa.m_90862_()) return "?";
                int botao = -1;
                // Only mouse buttons without a modifier get the localized label. A modified mouse
                // binding goes through the translated text instead.
                if (mapa.getKey().m_84868_() == InputConstants.Type.MOUSE && mapa.getKeyModifier() == KeyModifier.NONE) {
                    botao = mapa.getKey().m_84873_();
                }
                return curta(mapa.m_90863_().getString(), botao, JornadaRoteiroCliente.lingua());
            }
        }
        return "";
    }

    /** Nome curto da tecla: botões do mouse viram rótulo na língua do jogador; o resto é abreviado e cortado em 12 caracteres. */
    static String curta(String traduzida, int botaoMouse, String lingua) {
        // Buttons 0, 1 and 2 index the label arrays in order. Other mouse buttons fall through to
        // the translated name.
        if (botaoMouse >= 0 && botaoMouse <= 2) {
            String minuscula = lingua == null ? "" : lingua.toLowerCase(Locale.ROOT);
            String[] rotulos;
            if (minuscula.startsWith("pt")) {
                rotulos = new String[] {"Btn esq.", "Btn dir.", "Btn meio"};
            } else if (minuscula.startsWith("es")) {
                rotulos = new String[] {"Clic izdo.", "Clic dcho.", "Clic central"};
            } else if (minuscula.startsWith("fr")) {
                rotulos = new String[] {"Clic gauche", "Clic droit", "Clic milieu"};
            } else {
                // Fallback em inglês.
                rotulos = new String[] {"LMB", "RMB", "MMB"};
            }
            return rotulos[botaoMouse];
        }
        String r = traduzida == null ? "" : traduzida;
        // "Left " and "Right " are removed before the other replacements. So "Left Control"
        // becomes "Ctrl", and "Left Shift + A" becomes "Shift+A".
        r = r.replace("Left ", "").replace("Right ", "").replace("Control", "Ctrl").replace("Button 2", "Btn dir.").replace(" + ", "+");
        // For example, "Ctrl+Shift+Tab" has 14 characters and is cut to "Ctrl+Shift+T".
        return r.length() > 12 ? r.substring(0, 12) : r;
    }

    /** O KeyMapping pelo id, ou {@code null}. */
    public static KeyMapping mapeamento(String id) {
        if (id == null || id.isBlank()) return null;
        for (KeyMapping k : Minecraft.m_91087_().f_91066_.f_92059_) {
            if (k.m_90860_().equals(id)) return k;
        }
        return null;
    }
}
