/*
 * Ties the room logic to a live server level taken from the climb context. It spawns custom NPC
 * clones with scaled stats, binds them to the instance, and then answers position, hold, damage,
 * teleport and removal requests by resolving each entity from its UUID string on every call.
 * Per-instance maps keep, for each spawned id, the chunk where it was last seen, a weak reference
 * to it, and, once vivo decides it is gone, its end reason. A static map filled through viuMorrer
 * lets that decision tell real deaths from plain removals. morreu and fimDe only read the recorded
 * reason.
 */
package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.api.instance.ChampionsInstanceApi;
import com.dragonminez.champions.api.npc.ChampionsCustomNpcApi;
import com.dragonminez.champions.npc.DsClonePonte;
import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Implementação do Mundo sobre o Minecraft e os NPCs customizados. */
public final class MundoMc implements Mundo {

    /**
     * Supplies the level, dimension, instance, climb id and online players used throughout.
     */
    final SubidaContexto ctx;

    public MundoMc(SubidaContexto ctx) {
        this.ctx = ctx;
    }

    ServerLevel nivel() {
        return ctx.nivel();
    }

    /** Resolve um UUID para entidade da dimensão, ou null. */
    Entity entidade(String uuid) {
        ServerLevel nivel = nivel();
        if (nivel == null || uuid == null || uuid.isEmpty()) return null;
        try {
            // Malformed UUID text is treated like an unknown entity and yields null instead of
            // throwing.
            return nivel.m_8791_(UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Vida base: a da tabela quando houver, senão a do perfil do clone. */
    private double vidaBase(DsClonePonte.Perfil perfil) {
        // A non-positive table value means no table entry applies, so the profile's health is
        // used; nascer then multiplies this base by the divergence and multiplier factors.
        double daTabela = ConteudoRealidade.vidaDaTabela(ctx, false);
        return daTabela > 0 ? daTabela : perfil.vida().doubleValue();
    }

    @Override
    public String nascer(ConteudoRealidade.Divergente d, SalasConfig.Mult mult, Marcadores.Ponto ponto) {
        // Returns the spawned entity's id, or an empty string when there is no level or point, the
        // spawn yields no id, or the instance rejects the entity.
        ServerLevel nivel = nivel();
        if (nivel == null || ponto == null) return "";
        SalasConfig cfg = SalasConfig.atual();
        int aba;
        // Any failure reading the general config falls back to tab 7.
        try { aba = RealidadesConfig.geral().clones.aba; } catch (RuntimeException e) { aba = 7; }
        String base = (d.cloneBase() == null || d.cloneBase().isBlank()) ? cfg.geral.clone : d.cloneBase();
        // Recorded before the default replaces null, so the multiplier's AI level competes with
        // the divergence's only when the caller supplied a multiplier.
        boolean semMult = mult == null;
        if (mult == null) mult = new SalasConfig.Mult();
        String dimensao = ctx.dimensao();
        DsClonePonte.Perfil perfil = null;
        // A profile lookup error is swallowed and leads to the profile-less path below.
        try { perfil = DsClonePonte.perfil(nivel, aba, base); } catch (RuntimeException ignorado) { }

        String id;
        if (perfil != null) {
            // Power is the product of the three factors, clamped to at least 1 and at most
            // Integer.MAX_VALUE before the cast; e.g. 1000 × 1.5 × 2 gives 3000, and 0.2 × 1 × 1
            // gives 1.
            int poder = (int) Math.max(1, Math.min(Integer.MAX_VALUE,
                    perfil.poder().doubleValue() * d.bp() * mult.bp));
            String modelo = d.modelo(), textura = d.textura();
            // Draws uniformly from 0..n, where 0 keeps the divergence's own model and texture and
            // k picks variant k-1; with two variants each outcome has a one-in-three chance, and a
            // blank slot in a variant leaves that part unchanged.
            int escolhido = d.variantes().isEmpty() ? 0
                    : ThreadLocalRandom.current().nextInt(d.variantes().size() + 1);
            if (escolhido > 0) {
                String[] variante = d.variantes().get(escolhido - 1);
                if (!variante[0].isBlank()) modelo = variante[0];
                if (!variante[1].isBlank()) textura = variante[1];
            }
            // Each stat is the profile value × divergence factor × multiplier; a blank model,
            // texture or ki move list falls back to the profile's.
            id = ChampionsCustomNpcApi.spawnFromClone(dimensao, aba, perfil.nome(),
                    ponto.x(), ponto.y(), ponto.z(), "",
                    modelo.isBlank() ? perfil.modelo() : modelo,
                    textura.isBlank() ? perfil.textura() : textura, poder,
                    vidaBase(perfil) * d.vida() * mult.vida,
                    perfil.danoKi().doubleValue() * d.danoKi() * mult.danoKi,
                    perfil.velocidade() * d.vel() * mult.vel,
                    perfil.golpe().doubleValue() * d.danoCorpo() * mult.danoCorpo,
                    perfil.defesa().doubleValue() * d.defesa() * mult.defesa,
                    Math.max(d.ai(), semMult ? 0 : mult.ai), d.golpesKi().isBlank() ? perfil.golpesKi() : d.golpesKi(),
                    d.semDistancia());
        } else {
            // Sem perfil: nasce com os valores do clone e a escala multiplica os atuais.
            id = ChampionsCustomNpcApi.spawnFromClone(dimensao, aba, base, ponto.x(), ponto.y(), ponto.z());
            if (id != null && !id.isEmpty()) escalar(id, d, mult);
        }
        if (id == null || id.isEmpty()) return "";
        // Se a instância recusar a entidade recém-nascida, ela é removida.
        if (!ChampionsInstanceApi.bindEntity(ctx.instancia(), id, true)) {
            remover(id);
            return "";
        }
        Entity e = entidade(id);
        if (e != null) {
            if (!d.nome().isBlank()) {
                e.m_6593_(Component.m_237115_(d.nome()));
                e.m_20340_(true);
            }
            // Persistent-data tags link the entity to this climb, and optionally to the metal flag
            // and the divergence id.
            e.getPersistentData().m_128359_("dmz_realidades_subida", ctx.subida());
            if (d.metal())
                e.getPersistentData().m_128379_("dmz_realidades_metal", true);
            if (!d.id().isBlank())
                e.getPersistentData().m_128359_("dmz_realidades_dv", d.id());
            // Seeds silence tracking with the current chunk and a zero blind-since time, so a
            // later unload is timed from the first miss.
            visto.put(id, new long[]{e.m_146902_().m_45588_(), 0});
            refs.put(id, new WeakReference<>(e));
        }
        return id;
    }

    /* ---- causas de morte ------------------------------------------------- */

    /** Mortes vistas recentemente, limitadas às 512 mais novas. */
    private static final Map<UUID, Boolean> MORTES = new java.util.LinkedHashMap<>(64, 0.75F, false) {
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, Boolean> e) { return size() > 512; }
    };
    /**
     * Weak references to spawned entities, so anotarFim can still inspect the last known entity
     * once it no longer resolves by UUID, without keeping it alive.
     */
    private final java.util.Map<String, WeakReference<Entity>> refs = new java.util.HashMap<>();
    /**
     * End reason per id: "morreu", "morreu:sem_noticia" or "sumiu:" plus the removal reason name.
     */
    private final java.util.Map<String, String> fins = new java.util.HashMap<>();

    /** Marca o UUID como morto. */
    static void viuMorrer(UUID id) {
        if (id != null) MORTES.put(id, Boolean.TRUE);
    }

    @Override
    public boolean morreu(String idEntidade) {
        // An id with no recorded reason also counts as dead; only reasons starting with "sumiu"
        // return false.
        String motivo = fins.get(idEntidade);
        return motivo == null || !motivo.startsWith("sumiu");
    }

    @Override
    public String fimDe(String idEntidade) {
        String motivo = fins.get(idEntidade);
        return motivo == null ? "" : motivo;
    }

    /**
     * Picks the end reason in priority order: a death seen through viuMorrer, then no entity at
     * all, then zero health or a dying state, then a KILLED removal, then any other removal as
     * "sumiu:<reason>". E.g. an entity still holding health and removed with DISCARDED ends as
     * "sumiu:DISCARDED".
     */
    private void anotarFim(String id, Entity ultima) {
        // Without a passed entity, the weak reference from spawn time supplies the last known one,
        // if it has not been collected.
        if (ultima == null) {
            WeakReference<Entity> w = refs.get(id);
            ultima = w == null ? null : w.get();
        }
        refs.remove(id);
        Segura.esquecer(parse(id));
        String motivo;
        UUID uuid = parse(id);
        // Removing the matched id keeps MORTES from holding deaths already accounted for.
        if (uuid != null && MORTES.remove(uuid) != null) motivo = "morreu";
        else if (ultima == null) motivo = "morreu:sem_noticia";
        else if (ultima instanceof LivingEntity le
                && (le.m_21224_() || le.m_21223_() <= 0)) motivo = "morreu";
        else if (ultima.m_146911_() == Entity.RemovalReason.KILLED) motivo = "morreu";
        else if (ultima.m_146911_() != null) motivo = "sumiu:" + ultima.m_146911_().name();
        else motivo = "morreu";                      // sem motivo de remoção: conta como morte
        fins.put(id, motivo);
    }

    private static UUID parse(String id) {
        try { return UUID.fromString(id); } catch (RuntimeException e) { return null; }
    }

    @Override
    public void segurar(String idEntidade, boolean ancorar) {
        // When the entity can't be resolved, a release request still clears any hold kept for that
        // UUID, while an anchor request does nothing.
        Entity e = entidade(idEntidade);
        if (e == null) {
            if (!ancorar) Segura.esquecer(parse(idEntidade));
            return;
        }
        if (ancorar) Segura.prender(e); else Segura.soltar(e);
    }

    @Override
    public void marcarChefe(String idEntidade, String chaveDivergencia) {
        Entity e = entidade(idEntidade);
        if (e != null && chaveDivergencia != null && !chaveDivergencia.isBlank()) {
            e.getPersistentData().m_128359_("dmz_realidades_chefe", chaveDivergencia);
        }
    }

    @Override
    public double fracaoVida(String idEntidade) {
        Entity e = entidade(idEntidade);
        // -1 signals a missing or not-alive entity, distinct from any fraction ChefeMc returns.
        return (e instanceof LivingEntity le && le.m_6084_()) ? ChefeMc.fracao(le) : -1;
    }

    @Override
    public String ferirFracao(String idEntidade, double fracao, UUID atribuir) {
        // Returns an empty string on success or a message saying why the damage was not applied.
        Entity e = entidade(idEntidade);
        if (!(e instanceof LivingEntity le) || !le.m_6084_()) return "o chefe não está em cena";
        // Written as a negation so NaN is rejected along with zero and negatives.
        if (!(fracao > 0)) return "porcentagem inválida";
        ServerPlayer autor = atribuir == null ? null : jogador(atribuir);
        double antes = ChefeMc.fracao(le);
        boolean aceito;
        try {
            // Damage is credited to the player only when that UUID is online; otherwise the source
            // comes from the entity's own damage sources.
            DamageSource fonte = autor != null
                    ? autor.m_269291_().m_269075_(autor)
                    : e.m_269291_().m_287172_();
            // Chefe com vida exata: o dano passa pelo serviço exato, sem arredondar para float.
            if (ChampionsExactHealthService.isExact(le)) {
                BigDecimal max = ChampionsExactHealthService
                        .maximum(le);
                if (max == null || max.signum() <= 0) return "o chefe não tem vida máxima";
                // The amount is maximum health × fraction, kept as BigDecimal; e.g. a maximum of
                // 1000 with fraction 0.25 deals 250. Each call passes a fresh random UUID.
                aceito = ChampionsExactHealthService.damageExactLife(
                        autor, le, max.multiply(BigDecimal.valueOf(fracao)), fonte,
                        UUID.randomUUID(), "realidades:dev");
            } else {
                // Non-exact health takes the same fraction of max health, cast to float.
                aceito = le.m_6469_(fonte, (float) (le.m_21233_() * fracao));
            }
        } catch (RuntimeException ex) {
            return "erro: " + ex;
        }
        // A refusal is reported only while the entity is alive, not removed, and its fraction did
        // not drop by more than 1e-6; a false return that still lowered health counts as success.
        if (!aceito && le.m_6084_() && !le.m_213877_() && !(ChefeMc.fracao(le) < antes - 1e-6)) {
            return "a luta recusou o dano (fase imune, piso de vida ou fora da instância)";
        }
        return "";
    }

    @Override
    public void remover(String idEntidade) {
        // Tracking is dropped first, so a later vivo call finds neither a silence entry nor a weak
        // reference for this id.
        visto.remove(idEntidade);
        refs.remove(idEntidade);
        Entity e = entidade(idEntidade);
        if (e != null) Segura.soltar(e);
        if (e != null && !e.m_213877_()) {
            boolean ok;
            try {
                ok = ChampionsCustomNpcApi.remove(ctx.dimensao(), idEntidade);
            } catch (RuntimeException ignorado) {
                ok = false;
            }
            // If the NPC API reports failure or throws, the entity is removed directly.
            if (!ok) e.m_146870_();
        }
    }

    @Override
    public Marcadores.Ponto posicao(String idEntidade) {
        Entity e = entidade(idEntidade);
        // Removed entities report no position, the same as unknown ones.
        return (e == null || e.m_213877_()) ? null : new Marcadores.Ponto(e.m_20185_(), e.m_20186_(), e.m_20189_());
    }

    @Override
    public void moverEntidade(String idEntidade, Marcadores.Ponto ponto) {
        Entity e = entidade(idEntidade);
        if (e == null || ponto == null) return;
        e.m_6021_(ponto.x(), ponto.y(), ponto.z());
        e.m_20334_(0, 0, 0);
    }

    ServerPlayer jogador(UUID uuid) {
        // Linear search over the context's online players; null when the UUID is not online.
        for (ServerPlayer pl : ctx.online())
            if (pl.m_20148_().equals(uuid)) return pl;
        return null;
    }

    @Override
    public Marcadores.Ponto posJogador(UUID jogador) {
        ServerPlayer pl = jogador(jogador);
        // A player in another level yields null, so coordinates from a different dimension are
        // never returned.
        return (pl == null || pl.m_9236_() != nivel()) ? null
                : new Marcadores.Ponto(pl.m_20185_(), pl.m_20186_(), pl.m_20189_());
    }

    @Override
    public void levar(UUID jogador, Marcadores.Ponto ponto, float yaw) {
        ServerPlayer pl = jogador(jogador);
        ServerLevel nivel = nivel();
        // Teleports only within the context's level; a player elsewhere is left alone.
        if (pl == null || nivel == null || ponto == null || pl.m_9236_() != nivel) return;
        pl.m_8999_(nivel, ponto.x(), ponto.y(), ponto.z(), yaw, 0.0f);
        pl.m_20334_(0, 0, 0);
        pl.f_19789_ = 0.0f; // zera a distância de queda
    }

    @Override
    public Mundo.Chefe criarChefe(ConteudoRealidade.Chefe chefe, Marcadores.Sala sala,
                                  int escalaNum, double escalaDen) {
        return ChefeMc.criar(this, chefe, sala, escalaNum, escalaDen);
    }

    /** Multiplica os atributos atuais do NPC pelos da divergência e do multiplicador. */
    private static void escalar(String id, ConteudoRealidade.Divergente d, SalasConfig.Mult mult) {
        // Only positive current values are scaled, e.g. melee 40 × 1.2 × 1.5 becomes 72; a
        // RuntimeException from any getter or setter silently skips the remaining stats.
        try {
            double vida = com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getMaxHealth(id);
            if (vida > 0) com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setMaxHealth(id, vida * d.vida() * mult.vida);
            double fisico = com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getMeleeDamage(id);
            if (fisico > 0) com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setMeleeDamage(id, fisico * d.danoCorpo() * mult.danoCorpo);
            double ki = com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getKiDamage(id);
            if (ki > 0) com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setKiDamage(id, ki * d.danoKi() * mult.danoKi);
            double def = com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getDefense(id);
            if (def > 0) com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setDefense(id, def * d.defesa() * mult.defesa);
            int poder = com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getBattlePower(id);
            // Battle power is capped at Integer.MAX_VALUE before the cast but has no lower clamp,
            // unlike nascer.
            if (poder > 0) com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setBattlePower(id, (int) Math.min(Integer.MAX_VALUE, poder * d.bp() * mult.bp));
        } catch (RuntimeException ignorado) { }
    }

    /**
     * Per spawned id: the packed chunk where it was last seen alive, and the time in ms it was
     * first found unresolved with that chunk unloaded, 0 while not waiting.
     */
    private final java.util.Map<String, long[]> visto = new java.util.HashMap<>(); // id;{chunkPacked,cegoDesde}

    /**
     * Sem notícia não é morte: com o chunk descarregado a entidade some do
     * servidor. Ela conta como viva por até 20 s de silêncio; depois disso,
     * como morta.
     */
    @Override
    public boolean vivo(String idEntidade) {
        Entity e = entidade(idEntidade);
        // An unresolved entity, or a removed one whose removal reason fails m_146965_, first gets
        // the silence grace period before its end is recorded.
        if (e == null || e.m_213877_() && e.m_146911_() != null && !e.m_146911_().m_146965_()) {
            if (semNoticia(idEntidade)) return true;
            anotarFim(idEntidade, e);
            return false;
        }
        // Any other removed, non-living or not-alive entity ends at once, without the grace
        // period.
        if (!(e instanceof LivingEntity le) || le.m_213877_() || !le.m_6084_()) {
            visto.remove(idEntidade);
            anotarFim(idEntidade, e);
            return false;
        }
        try {
            // A death reported by the clone bridge is recorded as "morreu" directly, without going
            // through anotarFim.
            if (com.dragonminez.champions.npc.DsClonePonte.morto(e)) {
                visto.remove(idEntidade);
                fins.put(idEntidade, "morreu");
                refs.remove(idEntidade);
                return false;
            }
        } catch (RuntimeException ignorado) { }
        // Refreshes the chunk and clears blind-since on each live sighting, so the 20 s window
        // restarts after every one.
        visto.put(idEntidade, new long[]{e.m_146902_().m_45588_(), 0});
        return true;
    }

    static final long SEM_NOTICIA_MS = 20_000L;

    /**
     * True while the entity should still count as alive: it was seen before, its last chunk is
     * unloaded, and no more than SEM_NOTICIA_MS has passed since the first such check. E.g. first
     * miss at t, still true at t+15000, false at t+20001; a loaded chunk without the entity ends
     * tracking at once.
     */
    private boolean semNoticia(String idEntidade) {
        long[] s = visto.get(idEntidade);
        ServerLevel nivel = nivel();
        if (s == null || nivel == null) return false; // nunca foi visto vivo
        boolean carregado;
        // A failed load check counts as loaded, which ends the grace.
        try { carregado = nivel.m_143319_(s[0]); } catch (RuntimeException e) { carregado = true; }
        long agora = System.currentTimeMillis();
        if (!carregado && s[1] == 0) s[1] = agora;
        if (carregado || agora - s[1] > SEM_NOTICIA_MS) {
            visto.remove(idEntidade);
            return false;
        }
        return true; // aguarda o chunk voltar a carregar
    }

    /**
     * BigDecimal.valueOf uses the double's canonical string form, so 0.1 stays 0.1 rather than its
     * binary expansion.
     */
    static BigDecimal dec(double d) {
        return BigDecimal.valueOf(d);
    }
}
