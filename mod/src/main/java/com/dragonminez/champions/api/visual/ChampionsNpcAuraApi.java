package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.aura.npc.NpcAuraRegras;
import com.dragonminez.champions.aura.npc.NpcAuraServico;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Ponte pro Skript gerenciar as auras de NPCs (mobs), direto na entidade. Tudo roda na thread do
 *  servidor e recusa players reais. {@link #lastError} guarda o porquê do último pedido recusado,
 *  pra um script dar o erro certo na mensagem. */
public final class ChampionsNpcAuraApi {

    private ChampionsNpcAuraApi() {
    }

    /** Por que a última operação recusou (vazio se deu certo). */
    private static volatile String lastError = "";

    public static String lastError() {
        return lastError;
    }

    /** Recarrega as regras de aura. Roda no servidor e aguarda. */
    public static boolean reload() {
        return onServer(() -> {
            NpcAuraServico.recarregar();
            NpcAuraRegras r = NpcAuraServico.regras();
            return r.problemas.isEmpty() ? ok() : fail("loaded with problems: "
                    + String.join("; ", r.problemas));
        }, false);
    }

    /** A feature tá ligada? */
    public static boolean isEnabled() {
        return onServer(() -> {
            boolean ligado = NpcAuraServico.regras().ligado;
            ok();
            return ligado;
        }, false);
    }

    /** O texto de um tipo do catálogo, ou vazio. */
    public static String typeAura(String nome) {
        return onServer(() -> {
            NpcAuraRegras.Aura a = NpcAuraServico.regras().tipo(nome);
            ok();
            return a == null ? "" : a.texto();
        }, "");
    }

    /** O texto da aura definida por nome de NPC, ou vazio. */
    public static String npcAura(String nome) {
        return onServer(() -> {
            NpcAuraRegras.Aura a = NpcAuraServico.regras().npc(nome);
            ok();
            return a == null ? "" : a.texto();
        }, "");
    }

    /** Nomes do catálogo de tipos. */
    public static String[] listTypes() {
        return onServer(() -> {
            ok();
            return NpcAuraServico.regras().tipos().keySet().toArray(new String[0]);
        }, new String[0]);
    }

    /** Quantas entidades com aura o motor tá gerindo agora (diagnóstico). */
    public static int count() {
        return onServer(() -> {
            ok();
            return NpcAuraServico.quantos();
        }, 0);
    }

    /** Linhas do status do serviço, separadas por quebra de linha. */
    public static String status() {
        return onServer(() -> {
            ok();
            return String.join("\n", NpcAuraServico.status());
        }, "");
    }

    /** Grava na entidade a aura montada a partir do spec. False se o spec não resolve, a entidade
     *  não tá carregada ou é player (ver {@link #lastError}). */
    public static boolean setEntity(String entityUuid, String spec, double intensidade, String chave) {
        List<String> probs = new ArrayList<>();
        // The spec is resolved on the calling thread before any hop to the server, so a bad spec
        // fails without waiting. A null aura with no recorded problem is reported as a
        // non-positive intensity, and only the first problem is shown.
        NpcAuraRegras.Aura aura = NpcAuraRegras.aura(spec, intensidade, chave, probs, "aura");
        if (aura == null) return fail(probs.isEmpty() ? "intensity must be above 0 (use disableEntity to turn it off)" : probs.get(0));
        return onServer(() -> {
            Entity e = entity(entityUuid);
            // entity() has already set lastError, so returning without ok() keeps that reason.
            if (e == null) return false;
            NpcAuraServico.gravarCampo(e, aura, false);
            return ok();
        }, false);
    }

    /** Marca a entidade como sem aura. */
    public static boolean disableEntity(String entityUuid) {
        return onServer(() -> {
            Entity e = entity(entityUuid);
            if (e == null) return false;
            // The true flag marks the entity as having no aura, which is different from
            // clearEntity, where false just wipes the field.
            NpcAuraServico.gravarCampo(e, null, true);
            return ok();
        }, false);
    }

    /** Limpa o campo de aura gravado na entidade. */
    public static boolean clearEntity(String entityUuid) {
        return onServer(() -> {
            Entity e = entity(entityUuid);
            if (e == null) return false;
            NpcAuraServico.gravarCampo(e, null, false);
            return ok();
        }, false);
    }

    /** O campo próprio gravado na entidade. */
    public static String entityField(String entityUuid) {
        return onServer(() -> {
            Entity e = entity(entityUuid);
            if (e == null) return "";
            ok();
            return NpcAuraServico.campoProprio(e);
        }, "");
    }

    /** O texto da aura que a entidade deve ter agora, ou vazio se não deve nada. */
    public static String entityAura(String entityUuid) {
        return onServer(() -> {
            Entity e = entity(entityUuid);
            if (e == null) return "";
            ok();
            NpcAuraRegras.Aura a = NpcAuraServico.desejada(e);
            return a == null ? "" : a.texto();
        }, "");
    }

    /** Recomputa a aura só dessa entidade agora. */
    public static boolean apply(String entityUuid) {
        return onServer(() -> {
            Entity e = entity(entityUuid);
            if (e == null) return false;
            boolean fez = NpcAuraServico.aplicar(e);
            ok();
            return fez;
        }, false);
    }

    /** Só entidade viva, carregada e que não seja player; senão null com o motivo em lastError. */
    private static Entity entity(String raw) {
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        // fail always returns false, so these ternaries always yield null. They only record the
        // reason within a single expression.
        if (srv == null) return fail("the server is not running") ? null : null;
        UUID id;
        try {
            // Surrounding spaces are ignored. Null or blank input ends in the "not an entity UUID"
            // refusal.
            id = UUID.fromString(raw == null ? "" : raw.trim());
        } catch (IllegalArgumentException ix) {
            return fail("not an entity UUID: " + raw) ? null : null;
        }
        // The first level that has the id decides. A player or a non-living entity ends the search
        // with a refusal, and only an id absent from every level reads as not loaded.
        for (ServerLevel level : srv.m_129785_()) {
            Entity e = level.m_8791_(id);
            if (e instanceof Player) return fail("players are not NPCs (their aura is their form's)") ? null : null;
            if (e != null && !(e instanceof LivingEntity)) {
                return fail("not a living entity (NPC auras are for bodies): " + raw) ? null : null;
            }
            if (e != null) return e;
        }
        return fail("entity not loaded: " + raw) ? null : null;
    }

    /** Roda na thread do servidor, esperando até 2 segundos; devolve {@code falha} se não der. */
    private static <T> T onServer(Supplier<T> s, T falha) {
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        if (srv == null) {
            fail("the server is not running");
            return falha;
        }
        // When already on the server thread, the supplier runs inline with no wait.
        if (srv.m_18695_()) return s.get();
        try {
            // A timeout, an interruption or an exception from the supplier all give falha. After a
            // timeout the submitted work is not cancelled and may still run, later overwriting
            // lastError.
            return srv.m_18691_(s).get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            fail("server thread busy: " + e);
            return falha;
        }
    }

    private static boolean fail(String msg) {
        // A null message is stored as "failed", so lastError is never null.
        lastError = msg == null ? "failed" : msg;
        return false;
    }

    /**
     * Every success path must call this, or the reason from an earlier refusal would still be
     * reported. That is why even plain reads like isEnabled call it.
     */
    private static boolean ok() {
        lastError = "";
        return true;
    }
}
