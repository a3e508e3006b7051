package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.comum.EvSync;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsData;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;

/**
 * Trava o voo do jogador durante a janela de voo do roteiro e devolve o estado anterior (a skill
 * {@code fly} e as flags mayfly/flying) ao soltar. O estado anterior é guardado no NBT do jogador
 * para sobreviver a saída e morte. Idempotente: prender de novo não sobrescreve o estado guardado.
 */
public final class EvVooForcado {
    private EvVooForcado() {
    }

    /** Chave do estado guardado no NBT do jogador. */
    static final String NBT = "VooForcado";

    /** Estado anterior à prisão: a skill ({@code existia}/{@code nivel}/{@code ativo}), as flags do jogo
     *  (mayfly/flying) e se a skill foi emprestada. */
    record Antes(UUID sessao, boolean existia, int nivel, boolean ativo,
                 boolean mayfly, boolean flying, boolean emprestou) {
        CompoundTag tag() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Sessao", sessao);
            t.m_128379_("Existia", existia);
            t.m_128405_("Nivel", nivel);
            t.m_128379_("Ativo", ativo);
            t.m_128379_("Mayfly", mayfly);
            t.m_128379_("Flying", flying);
            t.m_128379_("Emprestou", emprestou);
            return t;
        }

        static Antes de(CompoundTag t) {
            return new Antes(t.m_128403_("Sessao") ? t.m_128342_("Sessao") : new UUID(0, 0),
                    t.m_128471_("Existia"), t.m_128451_("Nivel"), t.m_128471_("Ativo"),
                    t.m_128471_("Mayfly"), t.m_128471_("Flying"), t.m_128471_("Emprestou"));
        }
    }

    /** Jogador → estado guardado na primeira prisão. */
    private static final Map<UUID, Antes> PRESOS = new ConcurrentHashMap<>();

    /** Contadores para o diagnóstico. */
    static int prendeu, religou, emprestou, soltou;

    /** Está com o voo travado agora? O teste de vazio primeiro evita a consulta no caso comum. */
    public static boolean preso(ServerPlayer p) {
        return p != null && !PRESOS.isEmpty() && PRESOS.containsKey(p.m_20148_());
    }

    /** Quem está com o voo travado agora. */
    public static Set<UUID> presos() {
        return PRESOS.keySet();
    }

    /** Tick por jogador: prende enquanto o voo forçado está ligado, a sessão não terminou, o jogador
     *  participa no palco sem ter chegado ao destino, está no evento, vivo, fora do criativo/espectador
     *  e dentro de uma janela de voo; senão solta. */
    static void tick(EvSessao s, ServerPlayer p, EvParticipante part, double t) {
        // If any condition fails the player is released. soltar does nothing when no state is
        // stored.
        boolean segura = EvSync.VOO_FORCADO
                && !s.terminou && !part.espectador && part.noPalco && !part.noDestino
                && EvDimensao.noEvento(p) && !p.m_7500_() && !p.m_5833_() && p.m_6084_()
                && EvSync.janelaDeVoo(s.R, t) != null;
        if (segura) prender(p, s.id);
        else soltar(p);
    }

    static void prender(ServerPlayer p, UUID sessao) {
        StatsData sd = EvJuntar.dados(p);
        if (sd == null) return;
        var sk = sd.getSkills();
        // Only the first arrest captures state, so the borrowed level 1 is never saved as the
        // previous state.
        Antes pre = PRESOS.get(p.m_20148_());
        if (pre == null) {
            // 1ª prisão: usa o estado guardado no NBT, se houver; senão guarda o atual
            CompoundTag raiz = EvJuntar.raiz(p);
            Antes guardado;
            // The NBT is read first, so a player who left or died while held keeps the original
            // state rather than the borrowed one. Type 10 is a compound tag.
            if (raiz.m_128425_(NBT, 10)) {
                guardado = Antes.de(raiz.m_128469_(NBT));
            } else {
                Abilities ab = p.m_150110_();
                int nivel = sk.getSkillLevel("fly");
                guardado = new Antes(sessao, sk.hasSkill("fly"), nivel, sk.isSkillActive("fly"),
                        ab.f_35936_, ab.f_35935_, /* emprestou a skill se o nível era 0 */
                        nivel <= 0);
                raiz.m_128365_(NBT, guardado.tag());
            }
            PRESOS.put(p.m_20148_(), guardado);
            prendeu++;
        }
        // a cada tick: empresta a skill se o nível é 0 e religa se estiver desligada
        boolean mudou = false;
        // Level and toggle are reapplied every tick, so any change made while held is undone on
        // the next tick.
        if (sk.getSkillLevel("fly") <= 0) {
            sk.setSkillLevel("fly", 1);
            emprestou++;
            mudou = true;
        }
        if (!sk.isSkillActive("fly")) {
            sk.setSkillActive("fly", true);
            // religou only counts a re-enable when no loan happened in the same tick.
            if (!mudou) religou++;
            mudou = true;
        }
        // garante o mayfly
        Abilities ab = p.m_150110_();
        // Only mayfly is forced; the flying flag is left to the player.
        if (!ab.f_35936_) {
            ab.f_35936_ = true;
            p.m_6885_();
        }
        p.m_183634_();
        // publica o progresso só se a skill mudou
        if (mudou) publicar(p);
    }

    static void soltar(ServerPlayer p) {
        if (p == null) return;
        // The entry is removed first, so a second call finds nothing. The NBT entry is cleared in
        // every case, even for a player who was never held.
        Antes pre = PRESOS.remove(p.m_20148_());
        CompoundTag raiz = EvJuntar.raiz(p);
        // This covers a state kept in NBT when the map has no entry for the player.
        if (pre == null && raiz.m_128425_(NBT, 10)) pre = Antes.de(raiz.m_128469_(NBT)); // recuperação
        raiz.m_128473_(NBT);
        if (pre == null) return; // nunca foi preso
        soltou++;
        StatsData sd = EvJuntar.dados(p);
        if (sd != null) {
            var sk = sd.getSkills();
            if (pre.emprestou()) { // devolve a skill emprestada
                // The skill is removed only if it did not exist before; otherwise its old level
                // returns.
                if (!pre.existia()) sk.removeSkill("fly");
                else sk.setSkillLevel("fly", pre.nivel());
            }
            // The toggle is restored even when the skill was not borrowed.
            sk.setSkillActive("fly", pre.ativo()); // restaura o toggle dela
        }
        // In creative or spectator mode the game flags are left as they are.
        if (!p.m_7500_() && !p.m_5833_()) { // fora do criativo/espectador: restaura as flags do jogo
            Abilities ab = p.m_150110_();
            ab.f_35936_ = pre.mayfly();
            ab.f_35935_ = pre.mayfly() && pre.flying(); // sem mayfly não dá pra voar
            p.m_6885_();
        }
        p.m_183634_();
        publicar(p); // sincroniza o progresso com o jogador em todo caso
    }

    /** Recupera um voo forçado guardado no NBT: se a sessão ainda está viva e dentro de uma janela de voo,
     *  mantém; senão solta de vez. */
    static void recuperar(ServerPlayer p) {
        CompoundTag raiz = EvJuntar.raiz(p);
        if (!raiz.m_128425_(NBT, 10)) return; // nada guardado
        Antes guardado = Antes.de(raiz.m_128469_(NBT));
        EvSessao s = EvServidorRede.sessao(guardado.sessao());
        // The map entry is not rebuilt here; the next prender reads it back from the NBT.
        if (s != null && !s.terminou && EvSync.janelaDeVoo(s.R, s.t()) != null) return; // continua preso
        soltar(p); // fora da janela/da sessão → devolve de verdade
    }

    /** Solta todos os participantes online da sessão. */
    static void soltarTodos(MinecraftServer server, EvSessao s) {
        for (EvParticipante part : s.participantes()) {
            // Offline players are skipped, and their NBT entry stays until recuperar or soltar
            // runs for them.
            ServerPlayer p = server.m_6846_().m_11259_(part.id);
            if (p != null) soltar(p);
        }
    }

    /** Manda o progresso atualizado só para o jogador. */
    static void publicar(ServerPlayer p) {
        try {
            NetworkHandler.sendToPlayer(new ProgressionSyncS2C(p), p);
        } catch (RuntimeException ignorado) {
            // falha no envio é ignorada
        }
    }

    // ================= trava de voo do túnel do show de Natal, com sessão própria =================

    /** Sessão fixa das travas do Natal. */
    public static final UUID NATAL_TUNEL = UUID.nameUUIDFromBytes("dragonminez:natal_show_tunel".getBytes(StandardCharsets.UTF_8));

    /** Trava o voo para o túnel do Natal; não mexe numa trava de outra sessão. */
    public static void prenderNatal(ServerPlayer p) {
        if (p == null) return;
        Antes pre = PRESOS.get(p.m_20148_());
        // An arrest by another session is never taken over; the call proceeds only when the player
        // is free or already held for Natal.
        if (pre != null && !NATAL_TUNEL.equals(pre.sessao())) return; // preso por outra sessão
        prender(p, NATAL_TUNEL);
    }

    /** Está preso no túnel do Natal (e não em outra trava)? */
    public static boolean presoNoNatal(ServerPlayer p) {
        Antes pre = p == null ? null : PRESOS.get(p.m_20148_());
        return pre != null && NATAL_TUNEL.equals(pre.sessao());
    }

    /** Solta o jogador preso no túnel do Natal. */
    public static void soltarNatal(ServerPlayer p) {
        // Arrests made by other sessions are left untouched.
        if (!presoNoNatal(p)) return;
        soltar(p);
    }

    // ================= diagnóstico (somente leitura) ==========================

    /** O estado guardado de uma prisão viva (null se não está preso). */
    static Antes antes(ServerPlayer p) {
        return PRESOS.get(p.m_20148_());
    }

    /** Uma linha do estado do voo forçado para o diagnóstico. */
    static String diagnostico() {
        return String.format("voo forçado: %d agora, prendeu %d, religou %d, emprestou %d, soltou %d",
                PRESOS.size(), prendeu, religou, emprestou, soltou);
    }

    /** A janela de voo em que t cai, em segundos, ou "-" fora dela. */
    static String janela(EvRoteiro r, double t) {
        double[] j = EvSync.janelaDeVoo(r, t);
        return j == null ? "-" : String.format("%.1f–%.1f s", j[0], j[1]);
    }
}
