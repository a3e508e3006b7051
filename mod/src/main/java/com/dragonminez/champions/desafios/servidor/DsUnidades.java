package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.api.npc.ChampionsCustomNpcApi;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsEscala;
import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.comum.DsTipo;
import com.dragonminez.champions.desafios.servidor.nucleo.Afixo;
import com.dragonminez.champions.desafios.servidor.nucleo.DsAjustes;
import com.dragonminez.champions.desafios.servidor.nucleo.Mutador;
import com.dragonminez.champions.desafios.servidor.nucleo.RegistroConteudo;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.npc.DsClonePonte;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Todos os inimigos da corrida (vivos e os que ainda aguardam remoção). Nascem por {@link #clone}, {@link #chefe}
 * ou {@link #objeto}. A morte conta pontos e agenda a remoção do cadáver para depois.
 */
public final class DsUnidades {

    /** Intervalo, no relógio real da corrida, até o cadáver sair de cena. */
    public static final int RETIRAR_APOS = 30;

    private final DsCorrida corrida;
    private final Map<UUID, DsUnidade> todas = new LinkedHashMap<>();
    /**
     * Mirrors todas keyed by network id. Every insert and removal must update both maps.
     */
    private final Map<Integer, DsUnidade> porRede = new HashMap<>();
    private final List<Entity> objetos = new ArrayList<>();
    /** entidade -> (real) em que sai de cena. */
    private final Map<Entity, Integer> retirar = new LinkedHashMap<>();
    /** Clones que não nasceram nesta corrida: não entram no sorteio de novo. */
    private final Set<String> clonesFalhos = new HashSet<>();
    /** Deslocamento lateral (graus) ao encarar os jogadores em grupo. */
    static final float LADO_CAMERA = 21.0F;

    public DsUnidades(DsCorrida corrida) {
        this.corrida = corrida;
    }

    // ===== Consultas =====

    @Nullable
    public DsUnidade de(Entity e) {
        return e == null ? null : todas.get(e.m_20148_());
    }

    @Nullable
    public DsUnidade porIdRede(int id) {
        return porRede.get(id);
    }

    public List<DsUnidade> vivas() {
        List<DsUnidade> l = new ArrayList<>();
        for (DsUnidade u : todas.values()) {
            if (u.viva()) {
                l.add(u);
            }
        }
        return l;
    }

    public List<DsUnidade> vivasDaSala(int indice) {
        List<DsUnidade> l = new ArrayList<>();
        for (DsUnidade u : todas.values()) {
            if (u.indiceSala() == indice && u.viva()) {
                l.add(u);
            }
        }
        return l;
    }

    /** Soma das ameaças das vivas. */
    public double ameacaViva() {
        double s = 0;
        for (DsUnidade u : todas.values()) {
            if (u.viva()) {
                s += u.ameaca();
            }
        }
        return s;
    }

    /** Há alguma elite/chefe viva? */
    public boolean eliteOuChefeVivo() {
        for (DsUnidade u : todas.values()) {
            if (u.viva() && (u.rank() == DsRank.ELITE || u.rank().chefe())) {
                return true;
            }
        }
        return false;
    }

    /** Orçamento de entidades vivas (inimigos + objetos). */
    public int entidades() {
        int n = 0;
        for (DsUnidade u : todas.values()) {
            if (u.viva()) {
                n++;
            }
        }
        for (Entity e : objetos) {
            if (e.m_6084_() && !e.m_213877_()) {
                n++;
            }
        }
        return n;
    }

    public List<Entity> objetos() {
        return objetos;
    }

    // ===== Nascimento =====

    /** Nasce um clone. Grupos: normal/elite/massa. Null se o teto de entidades foi atingido ou o clone não nasceu. */
    @Nullable
    DsUnidade clone(DsSala s, String grupo, DsRank rank, @Nullable Vec3 onde) {
        ServerLevel lvl = corrida.nivel();
        if (lvl == null || onde == null) {
            return null;
        }
        // The cap counts living units plus objects that are alive and not removed.
        if (entidades() >= corrida.retrato().geral().tetos().entidades()) {
            return null;
        }
        String clone = escolherClone(s, grupo);
        if (clone == null) {
            return null;
        }
        int aba = abaDe(lvl, clone);
        ChampionsInstanceService.forceChunk(lvl.m_7654_(), corrida.instancia(), onde.f_82479_, onde.f_82481_);
        LivingEntity e = DsClonePonte.spawnar(lvl, aba, clone, onde.f_82479_, onde.f_82480_, onde.f_82481_);
        if (e == null) {
            // Clone que não nasceu não participa mais desta corrida.
            if (clonesFalhos.add(clone)) {
                DsLog.warn("[Desafios] clone '{}' (aba {}) não nasceu: sai do sorteio desta corrida",
                    clone, aba);
            }
            return null;
        }
        // Sem vínculo com a instância, a entidade é retirada.
        if (!ChampionsInstanceService.bind(e, corrida.instancia(), true)) {
            DsClonePonte.retirar(e);
            return null;
        }
        marcar(e);
        aplicarRank(e, rank, s);

        DsUnidade u = new DsUnidade(e, rank, grupo, clone, s.indice(), corrida.agora());
        registrar(u, s);
        // The unit is registered before afixos apply, so lookups by entity or network id already
        // find it.
        if (rank == DsRank.ELITE) {
            vestirElite(s, u);
        }
        // Mutadores que reagem a cada spawn.
        for (String m : corrida.mutadores()) {
            Mutador mu = RegistroConteudo.mutadorPorId(m);
            if (mu != null) {
                // Each mutator is isolated, so one that throws neither skips the rest nor undoes
                // the spawn.
                try {
                    mu.aoSpawn(s, u);
                } catch (RuntimeException ex) {
                    DsLog.warn("[Desafios] mutador {} aoSpawn: {}", m, ex.toString());
                }
            }
        }
        DsAggro.alvoInicial(corrida, u);
        return u;
    }

    @Nullable
    private String escolherClone(DsSala s, String grupo) {
        // Works on a copy so the removeIf calls never change the room's own list.
        List<String> lista = new ArrayList<>(s.clones(grupo));
        lista.removeIf(clonesFalhos::contains);
        // Fallback order: requested group, then "normal" (unless that was the request), then
        // "massa". Failed clones are filtered at each step. If nothing is left, the result is
        // null.
        if (lista.isEmpty() && !"normal".equals(grupo)) {
            lista.addAll(s.clones("normal"));
            lista.removeIf(clonesFalhos::contains);
        }
        if (lista.isEmpty()) {
            lista.addAll(s.clones("massa"));
            lista.removeIf(clonesFalhos::contains);
        }
        return lista.isEmpty() ? null : s.rng().um(lista);
    }

    /** Aba do clone: primeiro o mapa das arenas, depois a busca nas abas; sem resultado, a aba 1. */
    private static int abaDe(ServerLevel lvl, String clone) {
        int aba = DsArenas.aba(clone);
        if (aba >= 0) {
            return aba;
        }
        int achada = DsClonePonte.acharAba(lvl, clone);
        return achada >= 0 ? achada : 1;
    }

    // ===== Números do rank =====

    /**
     * Aplica os fatores do rank sobre a vida e o dano EXATOS do clone, via API; sem valor exato, usa os atributos
     * vanilla.
     */
    private void aplicarRank(LivingEntity e, DsRank rank, DsSala s) {
        DsAjustes aj = corrida.ajustes();
        double fVida = rank.vida();
        // The health factor combines rank, the common-enemy adjustment for MASSA/NORMAL, and
        // player scaling for ELITE. For example, rank 2.0 with adjustment 1.2 gives 2.4.
        if (rank == DsRank.MASSA || rank == DsRank.NORMAL) {
            fVida *= aj.fator("inimigos.vidaComuns");
        }
        if (rank == DsRank.ELITE) {
            fVida *= DsEscala.vidaObjeto(s.jogadoresEscala());
        }
        double fDano = rank.dano() * aj.fator("inimigos.dano");
        String id = e.m_20148_().toString();

        // A factor within 1e-6 of 1 leaves health untouched.
        if (Math.abs(fVida - 1.0) > 1.0E-6) {
            BigDecimal max = exato(ChampionsCustomNpcApi.getMaxHealthExact(id));
            if (max != null && max.signum() > 0) {
                // Health is floored at 1. For example, 10 × 0.05 = 0.5 becomes 1. Current health
                // is set to the same value, so the unit spawns full.
                String v = max.multiply(BigDecimal.valueOf(fVida), MathContext.DECIMAL64).max(BigDecimal.ONE)
                    .toPlainString();
                ChampionsCustomNpcApi.setMaxHealthExact(id, v);
                ChampionsCustomNpcApi.setCurrentHealthExact(id, v);
            } else if (e.m_21051_(Attributes.f_22276_) != null) {
                AttributeInstance at = e.m_21051_(Attributes.f_22276_);
                at.m_22100_(Math.max(1, at.m_22115_() * fVida));
                e.m_21153_(e.m_21233_());
            }
        }
        if (Math.abs(fDano - 1.0) > 1.0E-6) {
            BigDecimal golpe = exato(ChampionsCustomNpcApi.getMeleeDamageExact(id));
            if (golpe != null && golpe.signum() > 0) {
                ChampionsCustomNpcApi.setMeleeDamageExact(id, golpe
                    .multiply(BigDecimal.valueOf(fDano), MathContext.DECIMAL64).toPlainString());
            }
            BigDecimal ki = exato(ChampionsCustomNpcApi.getKiDamageExact(id));
            if (ki != null && ki.signum() > 0) {
                ChampionsCustomNpcApi.setKiDamageExact(id, ki
                    .multiply(BigDecimal.valueOf(fDano), MathContext.DECIMAL64).toPlainString());
            }
            // The damage attribute is used only when the exact melee value is absent or
            // unparseable.
            if (golpe == null && e.m_21051_(Attributes.f_22281_) != null) {
                AttributeInstance at = e.m_21051_(Attributes.f_22281_);
                at.m_22100_(at.m_22115_() * fDano);
            }
        }
        if (Math.abs(rank.escala() - 1.0) > 1.0E-6) {
            DsClonePonte.escala(e, rank.escala());
        }
        double vel = aj.fator("todos.velocidade");
        if (Math.abs(vel - 1.0) > 1.0E-6) {
            corrida.efeitos().efeito(e, "velocidade", "speed", vel, 600);
        }
    }

    @Nullable
    private static BigDecimal exato(String s) {
        // Blank or unparseable text counts as "no exact value".
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Afixos da elite: pega os ids da sala, aplica cada um e avisa o cliente. */
    private void vestirElite(DsSala s, DsUnidade u) {
        List<String> afixos = s.proximosAfixos();
        JsonArray arr = new JsonArray();
        for (String a : afixos) {
            // Every id is recorded on the unit and sent to the client, even ids with no registered
            // Afixo.
            u.afixo(a);
            arr.add(a);
            Afixo af = RegistroConteudo.afixoPorId(a);
            if (af != null) {
                try {
                    af.aplicar(s, u);
                } catch (RuntimeException ex) {
                    DsLog.warn("[Desafios] afixo {}: {}", a, ex.toString());
                }
            }
        }
        JsonObject extra = new JsonObject();
        extra.add("afixos", arr);
        extra.addProperty("nome", u.entidade().m_7755_().getString());
        s.cue(DsCue.de("elite", u.nomeClone()).entidade(u.entidade()).em(u.posicao()).extra(extra).criar());
    }

    void registrar(DsUnidade u, @Nullable DsSala s) {
        todas.put(u.uuid(), u);
        porRede.put(u.idRede(), u);
        // Corrida congelada: nasce sem IA e guarda a marca para destravar depois.
        if (corrida.congelado && u.entidade() instanceof Mob mob && !mob.m_21525_()) {
            u.dados().put("a.noAiAntes", false);
            mob.m_21557_(true);
        }
        if (s != null) {
            s.unidadesNascidas().add(u);
        }
    }

    /** Marca a entidade com a corrida e a run. */
    void marcar(Entity e) {
        e.getPersistentData().m_128362_("DmzDesafioCorrida", corrida.id());
        e.getPersistentData().m_128359_("DmzDesafioRun", corrida.run());
    }

    // ===== Chefes =====

    /** Nasce um chefe: pela fábrica registrada, senão pelo clone com vida escalada. Null se nenhum caminho serve. */
    @Nullable
    DsUnidade chefe(DsSala s, String chefeId, @Nullable String clone, @Nullable Vec3 onde) {
        ServerLevel lvl = corrida.nivel();
        if (lvl == null || onde == null) {
            return null;
        }
        // CHEFE in CHEFE and ONDA_ULTIMO rooms, MINICHEFE everywhere else.
        DsRank rank = s.tipoSala() == DsTipo.CHEFE || s.tipoSala() == DsTipo.ONDA_ULTIMO
            ? DsRank.CHEFE : DsRank.MINICHEFE;
        int aba = abaDe(lvl, clone);
        LivingEntity e = null;
        RegistroConteudo.FabricaChefe f = RegistroConteudo.fabricaChefe();
        if (f != null) {
            DsClonePonte.Perfil perfil = clone == null || clone.isBlank()
                ? null : DsClonePonte.perfil(lvl, aba, clone);
            try {
                e = f.criar(s, chefeId, clone, perfil, onde);
            } catch (RuntimeException ex) {
                DsLog.warn("[Desafios] fábrica do chefe {}: {}", chefeId, ex.toString());
            }
            if (e != null) {
                ChampionsInstanceService.forceChunk(lvl.m_7654_(), corrida.instancia(), onde.f_82479_, onde.f_82481_);
                e.m_7678_(onde.f_82479_, onde.f_82480_, onde.f_82481_, e.m_146908_(), 0.0F);
                // The entity is added only if the factory did not already add it and it belongs to
                // this level.
                if (!e.isAddedToWorld() && e.m_9236_() == lvl) {
                    lvl.m_7967_(e);
                }
                if (!ChampionsInstanceService.bind(e, corrida.instancia(), true)) {
                    e.m_146870_();
                    e = null;
                }
            }
        }
        // The clone path runs when there is no factory, or the factory threw, returned null, or
        // failed to bind.
        if (e == null && clone != null && !clone.isBlank()) {
            ChampionsInstanceService.forceChunk(lvl.m_7654_(), corrida.instancia(), onde.f_82479_, onde.f_82481_);
            e = DsClonePonte.spawnar(lvl, aba, clone, onde.f_82479_, onde.f_82480_, onde.f_82481_);
            if (e != null && !ChampionsInstanceService.bind(e, corrida.instancia(), true)) {
                DsClonePonte.retirar(e);
                e = null;
            }
            if (e != null) {
                // The factor is 1.5 × vidaChefe for CHEFE and 1.0 × vidaChefe otherwise. For
                // example, vidaChefe 2 gives 3.0 or 2.0. Bosses skip aplicarRank and have no floor
                // of 1.
                double fator = (rank == DsRank.CHEFE ? 1.5 : 1.0)
                    * DsEscala.vidaChefe(s.jogadoresEscala());
                String id = e.m_20148_().toString();
                BigDecimal max = exato(ChampionsCustomNpcApi.getMaxHealthExact(id));
                if (max != null && max.signum() > 0) {
                    String v = max.multiply(BigDecimal.valueOf(fator), MathContext.DECIMAL64).toPlainString();
                    ChampionsCustomNpcApi.setMaxHealthExact(id, v);
                    ChampionsCustomNpcApi.setCurrentHealthExact(id, v);
                }
            }
        }
        if (e == null) {
            return null;
        }
        marcar(e);
        // Nasce já virado para os jogadores.
        encarar(e, 360.0F);
        DsUnidade u = new DsUnidade(e, rank, "chefe", clone == null ? "" : clone, s.indice(),
            corrida.agora());
        registrar(u, s);
        return u;
    }

    // ===== Objetos do mapa =====

    /** Nasce um objeto do mapa. Null se o mundo recusou. */
    @Nullable
    <E extends Entity> E objeto(EntityType<E> tipo, @Nullable Vec3 onde) {
        ServerLevel lvl = corrida.nivel();
        if (lvl == null || tipo == null || onde == null) {
            return null;
        }
        E e = tipo.m_20615_(lvl);
        if (e == null) {
            return null;
        }
        e.m_7678_(onde.f_82479_, onde.f_82480_, onde.f_82481_, 0.0F, 0.0F);
        ChampionsInstanceService.forceChunk(lvl.m_7654_(), corrida.instancia(), onde.f_82479_, onde.f_82481_);
        // If the world refuses the entity, it is not tracked and not bound.
        if (!lvl.m_7967_(e)) {
            return null;
        }
        // Se o vínculo com a instância falhar, sai do mundo.
        if (!ChampionsInstanceService.bind(e, corrida.instancia(), true)) {
            e.m_146870_();
            return null;
        }
        marcar(e);
        objetos.add(e);
        return e;
    }

    // ===== Morte =====

    /** Pode ser chamada mais de uma vez; só a PRIMEIRA conta, e a saída de cena é agendada uma vez só. */
    void morreu(DsUnidade u, @Nullable ServerPlayer autor) {
        if (u == null) {
            return;
        }
        // Runs on every call, even repeated ones. putIfAbsent keeps the first deadline, so later
        // calls never push removal back. For example, a death at real 100 leaves the body until
        // real 130, measured on corrida.real() and not corrida.agora().
        retirar.putIfAbsent(u.entidade(), corrida.real() + RETIRAR_APOS);
        // Only a call where contar() reports true goes on to scoring. Later calls for the same
        // unit stop here, after the removal has been scheduled.
        if (!u.contar()) {
            return;
        }
        // Sem autor membro: o crédito vai para o último atacante, se ainda for membro.
        if ((autor == null || !corrida.membroDe(autor)) && u.ultimoAtacante() != null && corrida.nivel() != null) {
            autor = corrida.nivel().m_7654_().m_6846_().m_11259_(u.ultimoAtacante());
        }
        if (autor != null && !corrida.membroDe(autor)) {
            autor = null;
        }
        DsSala s = corrida.sala;
        // Score is still given for a unit from an earlier room, but without passing that room, and
        // its afixos and room hooks are skipped.
        boolean daSala = s != null && s.indice() == u.indiceSala();
        if (autor != null) {
            pontuar(u, autor, daSala ? s : null);
        }
        // Afixos e a sala só reagem à morte de unidades da sala ATUAL.
        if (daSala) {
            for (String a : u.afixos()) {
                Afixo af = RegistroConteudo.afixoPorId(a);
                if (af != null) {
                    try {
                        af.aoMorrer(s, u);
                    } catch (RuntimeException ex) {
                        DsLog.warn("[Desafios] afixo {} aoMorrer: {}", a, ex.toString());
                    }
                }
            }
            s.morreu(u, autor);
        }
    }

    private void pontuar(DsUnidade u, ServerPlayer autor, @Nullable DsSala s) {
        DsPontuacao pt = corrida.pontuacao();
        DsMembro m = corrida.membro(autor);
        if (u.rank().chefe()) {
            pt.de(autor.m_20148_()).abates++;
            // Bônus de chefe dividido por dano; sem ninguém batendo, o crédito é do autor.
            double soma = 0;
            for (DsPontuacao.Estat e : pt.todas().values()) {
                soma += Math.max(0, e.danoChefe);
            }
            if (soma <= 0) {
                pt.somar(autor.m_20148_(), u.rank().pontos());
            } else {
                for (Map.Entry<UUID, DsPontuacao.Estat> e : pt.todas().entrySet()) {
                    if (e.getValue().danoChefe > 0) {
                        pt.somar(e.getKey(), (int) Math.round(u.rank().pontos() * e.getValue().danoChefe / soma));
                    }
                }
            }
            // Every player's boss damage is reset after any boss kill, so the next boss splits
            // from zero.
            for (DsPontuacao.Estat e : pt.todas().values()) {
                e.danoChefe = 0;
            }
        } else {
            // The window is 80 plus the member's combo.janela bonus, rounded, in corrida.agora()
            // units. For example, a bonus of 12.4 gives 92.
            int janela = 80 + (int) Math.round(m == null ? 0 : m.ajustes().soma("combo.janela"));
            pt.abate(autor.m_20148_(), u.rank(), corrida.agora(), janela);
            int marco = pt.marcoNovo(autor.m_20148_());
            if (marco > 0) {
                JsonObject x = new JsonObject();
                x.addProperty("n", marco);
                DsService.cue(corrida, DsCue.de("combo", "marco").entidade(autor)
                    .em(autor.m_20182_()).extra(x).criar());
            }
        }
        if (m != null) {
            double cura = m.ajustes().soma("cura.abate");
            if (cura > 0) {
                corrida.efeitos().curar(autor, cura);
            }
        }
    }

    /** Golpe de um membro na unidade: último atacante, dano no chefe e aviso à sala. */
    void ferida(DsUnidade u, ServerPlayer autor, double dano) {
        // Hits from non-members change nothing: no last attacker and no boss damage.
        if (u == null || autor == null || !corrida.membroDe(autor)) {
            return;
        }
        u.atacante(autor.m_20148_(), corrida.agora());
        if (u.rank().chefe()) {
            corrida.pontuacao().danoNoChefe(autor.m_20148_(), dano);
        }
        DsSala s = corrida.sala;
        if (s != null && s.indice() == u.indiceSala()) {
            s.ferida(u, autor, dano);
        }
    }

    // ===== Varredura, recarga e limpeza =====

    /** Descobre quem morreu ou sumiu, remove os cadáveres cujo prazo venceu e limpa objetos removidos. */
    void varrer() {
        // Iterates over a copy because the removed-entity branch deletes from todas inside the
        // loop.
        for (DsUnidade u : List.copyOf(todas.values())) {
            LivingEntity e = u.entidade();
            boolean morto = e.m_213877_() || !e.m_6084_() || DsClonePonte.morto(e);
            // Skips units already in retirar, so a corpse waiting for removal is not passed to
            // morreu again on each sweep.
            if (morto && !retirar.containsKey(e)) {
                // An entity that left the world without dying is dropped from both maps at once.
                // It never enters retirar.
                if (e.m_213877_()) {
                    // Removida sem morte: consome a contagem sem pontuar.
                    u.contar();
                    DsSala s = corrida.sala;
                    if (s != null && s.indice() == u.indiceSala()) {
                        s.unidadesNascidas().remove(u);
                    }
                    todas.remove(u.uuid());
                    porRede.remove(u.idRede());
                    continue;
                }
                morreu(u, null);
            }
        }
        int agora = corrida.real();
        var it = retirar.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Entity, Integer> x = it.next();
            // Entries stay until corrida.real() reaches their deadline.
            if (agora < x.getValue()) {
                continue;
            }
            it.remove();
            DsClonePonte.retirar(x.getKey());
            // todas is keyed by UUID. The unit may already be gone, for example after
            // desfazerSala, so null is expected here.
            DsUnidade u = todas.remove(x.getKey().m_20148_());
            if (u != null) {
                porRede.remove(u.idRede());
            }
        }
        objetos.removeIf(o -> o.m_213877_());
    }

    /** Recarga de sala: remove as vivas da sala indicada, sem contar morte. */
    void desfazerSala(int indice) {
        // Iterates over a copy because units are removed inside the loop. Corpses already in
        // retirar are left alone.
        for (DsUnidade u : List.copyOf(todas.values())) {
            if (u.indiceSala() != indice || !u.viva()) {
                continue;
            }
            u.remover();
            todas.remove(u.uuid());
            porRede.remove(u.idRede());
        }
    }

    /** Chefes vivos encaram o centro dos jogadores, com o deslocamento lateral da câmera. */
    void encararGrupo() {
        for (DsUnidade u : todas.values()) {
            if (u.viva() && u.rank().chefe()) {
                // Bosses turn at most 18° per call.
                encarar(u.entidade(), 18.0F, LADO_CAMERA);
            }
        }
    }

    /** Vira o corpo para o centro dos jogadores, no máximo {@code passo} graus por chamada. */
    void encarar(LivingEntity e, float passo) {
        encarar(e, passo, 0.0F);
    }

    /** Vira o corpo para o centro dos jogadores, somando um deslocamento {@code lado} em graus. */
    void encarar(LivingEntity e, float passo, float lado) {
        if (e == null) {
            return;
        }
        // Centro dos jogadores na mesma dimensão da entidade.
        double gx = 0, gz = 0;
        int n = 0;
        for (ServerPlayer p : corrida.online()) {
            if (p.m_9236_() != e.m_9236_()) {
                continue;
            }
            gx += p.m_20185_();
            gz += p.m_20189_();
            n++;
        }
        // With no players in the entity's dimension, the entity keeps its facing.
        if (n == 0) {
            return;
        }
        double dx = gx / n - e.m_20185_();
        double dz = gz / n - e.m_20189_();
        // Within 0.5 blocks horizontally (squared distance 0.25), the entity does not turn.
        if (dx * dx + dz * dz < 0.25) {
            return;
        }
        float alvo = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F + lado;
        float yaw = Mth.m_14148_(e.m_146908_(), alvo, passo);
        // Giro completo: alinha também os valores anteriores, sem interpolação.
        if (passo >= 360.0F) {
            e.f_19859_ = yaw;
            e.f_20884_ = yaw;
            e.f_20886_ = yaw;
        }
        e.m_146922_(yaw);
        e.m_5618_(yaw);
        e.m_5616_(yaw);
    }

    /** Congela ou libera a IA de todos os vivos que são mobs. */
    void congelar(boolean sim) {
        for (DsUnidade u : todas.values()) {
            if (!u.viva() || !(u.entidade() instanceof Mob mob)) {
                continue;
            }
            if (sim) {
                if (!mob.m_21525_()) {
                    u.dados().put("a.noAiAntes", false);
                    mob.m_21557_(true);
                }
            } else if (u.dados().remove("a.noAiAntes") != null) {
                mob.m_21557_(false);
            }
        }
    }

    /** Limpeza total: some com vivos, cadáveres e objetos. */
    void limparTudo() {
        for (DsUnidade u : todas.values()) {
            DsClonePonte.retirar(u.entidade());
        }
        for (Entity e : retirar.keySet()) {
            DsClonePonte.retirar(e);
        }
        for (Entity e : objetos) {
            if (!e.m_213877_()) {
                e.m_146870_();
            }
        }
        todas.clear();
        porRede.clear();
        retirar.clear();
        objetos.clear();
    }
}
