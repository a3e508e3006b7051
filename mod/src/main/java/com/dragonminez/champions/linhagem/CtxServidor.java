/*
 * Provides the server-side context that a lineage passive runs against, tying together one player,
 * their StatsData, their per-player runtime record, the passive being run, an optional opponent
 * and the tick captured as "now". Most methods forward to the static helpers LinhagemEfeitos,
 * LinhagemPecas, LinhagemServico and LinhagemRede, adding the player, the passive's global id or
 * the tick. The rest read or write runtime state directly. The player's own state sits in runtime
 * arrays and maps indexed by passiva.no(). Effects on other entities go into LinhagemRuntime.Alvo
 * records looked up by UUID, and where ownership matters they are keyed by runtime.id plus the
 * global id.
 */
package com.dragonminez.champions.linhagem;

import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.linhagem.corpo.LinhagemCorpoEntity;
import com.dragonminez.champions.linhagem.net.LinhagemMarcaS2C;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.stats.StatsData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Implementação servidor do contexto — amarra os helpers da linhagem. Cada chamada é uma
 *  ponte estreita para {@link LinhagemEfeitos}/{@link LinhagemRuntime}. */
final class CtxServidor implements LinhagemCtx {

    final ServerPlayer jogador;
    final StatsData dados;
    final LinhagemRuntime.Jogador runtime;
    final Passiva passiva;
    final LivingEntity oponente;
    /**
     * Computed once in the constructor, so every parameter lookup and log made through this
     * context uses the same PvP flag.
     */
    final boolean pvp;
    /**
     * The single clock that every deadline here is built from and compared with; because it is
     * captured once, all calls on one context see the same instant.
     */
    final long agora;

    CtxServidor(ServerPlayer jogador, StatsData dados, LinhagemRuntime.Jogador runtime,
                Passiva passiva, LivingEntity oponente, long agora) {
        this.jogador = jogador;
        this.dados = dados;
        this.runtime = runtime;
        this.passiva = passiva;
        this.oponente = oponente;
        // True only when the opponent is a ServerPlayer other than the player; a null opponent, a
        // mob or the player itself all give false.
        this.pvp = oponente instanceof ServerPlayer op && op != jogador;
        this.agora = agora;
    }

    public ServerPlayer jogador() { return jogador; }
    public int raca() { return passiva.raca(); }
    public int no() { return passiva.no(); }
    public LivingEntity oponente() { return oponente; }
    public boolean pvp() { return pvp; }
    public long agora() { return agora; }

    public double f(String chave) {
        // The parameter is read for this passive's global id, and pvp picks the PvP value when
        // that applies; a NaN result becomes 0 so callers can use it directly in arithmetic.
        double v = LinhagemConfig.param(passiva.global(), chave, pvp);
        return Double.isNaN(v) ? 0 : v;
    }

    public boolean emRecarga() { return recargaRestante() > 0; }
    public int recargaRestante() {
        // The cooldown key comes from the global id through LinhagemEfeitos.chaveRecarga, the same
        // derivation used by janela, recargaRestanteDe and reduzirRecargaPassiva; with no
        // StatsData the cooldown reads as 0, so emRecarga is false.
        return dados == null ? 0 : dados.getCooldowns().getCooldown(LinhagemEfeitos.chaveRecarga(passiva.global()));
    }
    public void recarga(int ticks) {
        // Zero or negative ticks do nothing, so this method cannot clear a running cooldown.
        if (dados == null || ticks <= 0) return;
        dados.getCooldowns().setCooldown(LinhagemEfeitos.chaveRecarga(passiva.global()), ticks);
        // Memoriza a duração total da recarga.
        runtime.recargaTotal[passiva.no()] = ticks;
        runtime.sujo = true;
        // The service is notified only after the cooldown, the stored total and the sujo flag are
        // all updated.
        LinhagemServico.emRecarga(jogador, runtime, passiva.no());
    }

    public boolean emRecarga(UUID alvo) {
        // A per-target cooldown kept in LinhagemRuntime, keyed by player id, global id and target
        // UUID; it is separate from the player's own cooldown in StatsData.
        return LinhagemRuntime.emRecarga(runtime.id, passiva.global(), alvo, agora);
    }
    public void recarga(UUID alvo, int ticks) {
        // Stores an absolute expiry, so agora 1000 with 40 ticks gives 1040; ticks of 0 or less
        // are ignored.
        if (ticks > 0)
            LinhagemRuntime.recarga(runtime.id, passiva.global(), alvo, agora + ticks, agora);
    }

    public boolean emLuta() { return runtime.emLuta; }
    public int tempoDeLuta() {
        // Ticks since the fight began, clamped to the int range and never negative; a fight that
        // started at tick 900 reads 100 at tick 1000, and 0 is returned outside a fight.
        return runtime.emLuta ? (int) Math.min(Integer.MAX_VALUE, Math.max(0, agora - runtime.inicioLuta)) : 0;
    }
    /**
     * Flags are prefixed with the passive slot, so passive 2 using marca "x" stores "2:x" and
     * cannot collide with another passive's "x".
     */
    public boolean usadoNaLuta(String marca) { return runtime.naLuta.contains(passiva.no() + ":" + marca); }
    public void usarNaLuta(String marca) { runtime.naLuta.add(passiva.no() + ":" + marca); }

    /**
     * Each passive slot holds one state object. If the stored object is missing or of a different
     * class, novo builds a replacement and the old object is dropped; estadoDe reads another slot
     * without creating anything.
     */
    public <T> T estado(Class<T> tipo, Supplier<T> novo) {
        Object atual = runtime.estados.get(passiva.no());
        if (!tipo.isInstance(atual)) {
            atual = novo.get();
            runtime.estados.put(passiva.no(), atual);
        }
        return tipo.cast(atual);
    }

    public boolean ganharCarga() {
        int no = passiva.no();
        // Rate limit of one charge per 20 ticks per passive: with the last charge at 100, tick 115
        // gives false and tick 120 records 120 and gives true.
        if (agora - runtime.ultimaCarga[no] < 20) return false;
        runtime.ultimaCarga[no] = agora;
        return true;
    }
    public void cargas(int n, int max) {
        int no = passiva.no();
        // sujo is set only when the count or the maximum changes; the stored values are clamped to
        // 0 or more.
        if (runtime.cargas[no] != n || runtime.cargasMax[no] != max) runtime.sujo = true;
        runtime.cargas[no] = Math.max(0, n);
        runtime.cargasMax[no] = Math.max(0, max);
    }
    public void janela(int ticks, int total) {
        int no = passiva.no();
        // Zero or negative ticks close the window, so both the end tick and the total become 0.
        runtime.janelaAte[no] = ticks <= 0 ? 0 : agora + ticks;
        // The total is never shorter than the window itself, so ticks 60 with total 40 stores 60.
        runtime.janelaTotal[no] = ticks <= 0 ? 0 : Math.max(ticks, total);
        runtime.sujo = true;
        // A duração ativa fica numa recarga à parte; o sufixo a diferencia da recarga normal.
        if (dados != null)
            dados.getCooldowns().setCooldown(LinhagemEfeitos.chaveRecarga(passiva.global()) + "Active", Math.max(0, ticks));
    }

    public double vida() { return LinhagemEfeitos.fracaoVida(jogador); }
    public double vigor() { return LinhagemEfeitos.fracaoVigor(dados); }
    public double ki() { return LinhagemEfeitos.fracaoKi(dados); }
    public double vidaDe(LivingEntity e) { return LinhagemEfeitos.fracaoVida(e); }
    public double poder(LivingEntity e) { return LinhagemEfeitos.poder(e); }
    public LivingEntity alvoTravado() { return LinhagemServico.alvoTravado(jogador, runtime); }
    public double distancia(LivingEntity alvo) {
        // Returns infinity when either entity is null or their m_9236_() values differ, so any
        // "closer than" check fails for them.
        return alvo == null || jogador == null || alvo.m_9236_() != jogador.m_9236_()
                ? Double.POSITIVE_INFINITY : jogador.m_20270_(alvo);
    }
    /**
     * The window is inclusive: a hit taken exactly ticks ago still counts.
     */
    public boolean apanhouHa(int ticks) { return agora - runtime.ultimoGolpeRecebido <= ticks; }
    public boolean errouHa(LivingEntity alvo, int ticks) {
        // Read through alvoSeExiste, so asking about a target never stores a record for it; the
        // target needs an erro and an erroTick inside the window.
        LinhagemRuntime.Alvo a = alvo == null ? null : LinhagemRuntime.alvoSeExiste(alvo.m_20148_());
        return a != null && a.erro != null && agora - a.erroTick <= ticks;
    }
    public boolean ehChefe(LivingEntity alvo) { return LinhagemServico.chefe(alvo); }
    public boolean saiuDeAtordoamentoHa(LivingEntity alvo, int ticks) {
        LinhagemRuntime.Alvo a = alvo == null ? null : LinhagemRuntime.alvoSeExiste(alvo.m_20148_());
        if (a == null) return false;
        // For a non-player whose stun is still recorded but already expired, the end of the stun
        // is stunAte; in every other case it is saiuStunTick.
        long fim = a.stun != null && !(alvo instanceof ServerPlayer) && agora >= a.stunAte
                ? a.stunAte : a.saiuStunTick;
        // True when that end tick lies in the past and within the window; with the end at tick 200
        // and ticks 40, tick 230 gives true and tick 250 gives false.
        return agora >= fim && agora - fim <= ticks;
    }
    /**
     * Counts as charging both while a technique is charging and while a charge is being held.
     */
    public boolean carregando() { return dados != null && (dados.getTechniques().isTechniqueCharging() || dados.getTechniques().isChargeHolding()); }
    public String tecnicaCarregando() {
        String id = dados == null ? null : dados.getTechniques().getChargingTechniqueId();
        // An empty id is turned into null, so callers only need to check for null.
        return id == null || id.isEmpty() ? null : id;
    }

    public void curar(double fracao) { LinhagemEfeitos.curar(jogador, fracao); }
    public void vigorMais(double fracao) { LinhagemEfeitos.vigorMais(dados, fracao); }
    public void kiMais(double fracao) { LinhagemEfeitos.kiMais(dados, fracao); }
    public void kiSomar(BigDecimal quantia) { LinhagemEfeitos.kiSomar(dados, quantia); }
    public boolean pagarVigor(BigDecimal q) { return LinhagemEfeitos.pagarVigor(dados, q); }
    public void semPausaVigor() { LinhagemEfeitos.semPausaVigor(dados); }
    public void semRegenGuarda(LivingEntity a, int ticks) { LinhagemEfeitos.semRegenGuarda(a, ticks, agora); }
    public void regenGuarda(LivingEntity a, double fator, int ticks) { LinhagemEfeitos.regenGuarda(a, fator, ticks, agora); }
    public void semRegenVida(LivingEntity alvo, int ticks) {
        if (alvo == null || ticks <= 0) return;
        // Writes go through LinhagemRuntime.alvo with agora, while the read-only queries use
        // alvoSeExiste.
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(alvo.m_20148_(), agora);
        // Max keeps the later deadline, so a shorter new call never cuts an existing block short.
        a.semRegenVidaAte = Math.max(a.semRegenVidaAte, agora + ticks);
    }
    public void custoFuga(LivingEntity alvo, double fator, int ticks) {
        if (alvo == null || ticks <= 0 || !Double.isFinite(fator)) return;
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(alvo.m_20148_(), agora);
        // The factor is clamped to [0, 2]. While an earlier factor is still active, the larger of
        // the two is kept; after it has expired, the new factor is compared with 1. For example,
        // active 1.5 and new 1.2 keeps 1.5, and expired with new 0.5 stores 1.
        a.custoFugaFator = Math.max(a.custoFugaAte > agora ? a.custoFugaFator : 1, Math.max(0, Math.min(2, fator)));
        a.custoFugaAte = Math.max(a.custoFugaAte, agora + ticks);
    }
    public void semParry(LivingEntity alvo, int ticks) {
        if (alvo == null || ticks <= 0) return;
        // Keyed by this player's id, so blocks from several players coexist; put replaces this
        // player's earlier deadline rather than keeping the later one.
        LinhagemRuntime.alvo(alvo.m_20148_(), agora).semParry.put(runtime.id, agora + ticks);
    }
    public void cancelarCarga(LivingEntity alvo) { LinhagemEfeitos.cancelarCarga(alvo); }
    public void reacaoMinimaMedia(LivingEntity alvo) { LinhagemEfeitos.reacaoMinimaMedia(alvo); }
    public void reduzirRecargaTecnica(double f) { LinhagemEfeitos.reduzirRecargaTecnica(dados, f); }
    public void reduzirRecargaPassiva(int noAlvo, double f) {
        // The target slot is turned into a global id of the same race before the cooldown is
        // reduced, and sujo is set because the passive's cooldown display changes.
        LinhagemEfeitos.reduzirRecargaPassiva(dados, LinhagemIds.global(passiva.raca(), noAlvo), f);
        runtime.sujo = true;
    }
    public void abrirContraAtaque(LivingEntity alvo) { LinhagemEfeitos.abrirContraAtaque(jogador, alvo); }
    /**
     * Both invulneravel and semCura only ever push their deadline later.
     */
    public void invulneravel(int ticks) { runtime.invulneravelAte = Math.max(runtime.invulneravelAte, agora + ticks); }
    public void semCura(int ticks) { runtime.semCuraAte = Math.max(runtime.semCuraAte, agora + ticks); }
    public void barraDeBatalha(int pontos) { LinhagemEfeitos.barraDeBatalha(jogador, pontos); }
    public void escudo(double reducao, int segundos) { LinhagemEfeitos.escudo(jogador, passiva.global(), reducao, segundos); }

    public void velocidade(LivingEntity alvo, double fator, int segundos) {
        // Seconds are capped at 600 and converted at 20 ticks per second, so 30 seconds becomes
        // 600 ticks.
        if (segundos > 0) velocidadeTicks(alvo, fator, Math.min(600, segundos) * 20);
    }
    public void velocidadeTicks(LivingEntity alvo, double fator, int ticks) {
        // A null target means the player.
        LivingEntity a = alvo == null ? jogador : alvo;
        if (a == null || ticks <= 0 || !Double.isFinite(fator)) return;
        // The duration is capped at 12000 ticks. Slowing factors below 1 on players pass through
        // LinhagemServico, which may change both duration and factor; a resulting duration of 0
        // skips the effect.
        int duracao = Math.min(12000, ticks);
        double aplicado = fator;
        if (fator < 1 && a instanceof ServerPlayer op) {
            duracao = LinhagemServico.lentidao(op, duracao, "velocidade");
            aplicado = LinhagemServico.fatorLentidao(op, "velocidade", fator);
        }
        if (duracao > 0) LinhagemPecas.velocidade(a, passiva.global(), aplicado, duracao);
    }

    /**
     * posicao, olhar and movimento fall back to the zero vector when there is no player, while
     * posicaoDe returns null for a null entity.
     */
    public Vec3 posicao() { return jogador == null ? Vec3.f_82478_ : jogador.m_20182_(); }
    public Vec3 posicaoDe(LivingEntity e) { return e == null ? null : e.m_20182_(); }
    public Vec3 olhar() { return jogador == null ? Vec3.f_82478_ : jogador.m_20154_(); }
    public Vec3 movimento() { return jogador == null ? Vec3.f_82478_ : jogador.m_20184_(); }
    public double angulo(LivingEntity alvo) { return LinhagemPecas.angulo(alvo, posicao()); }
    public int bloqueandoHa() {
        if (dados == null || !dados.getStatus().isBlocking()) return 0;
        // This uses wall-clock milliseconds, not agora. It divides by 50 to get ticks, so 175 ms
        // reads as 3, and the result is never below 1 while blocking.
        long dt = System.currentTimeMillis() - dados.getStatus().getLastBlockTime();
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, dt / 50L));
    }
    public boolean transformado(LivingEntity e) { return LinhagemPecas.transformado(e == null ? jogador : e); }
    public int contagemRacial() { return dados == null ? 0 : dados.getResources().getRacialSkillCount(); }

    public double guarda() { return LinhagemPecas.guarda(jogador, dados); }
    public int corDaAura(LivingEntity e) { return LinhagemPecas.corDaAura(e == null ? jogador : e); }
    public String arquetipo(LivingEntity e) { return LinhagemPecas.arquetipo(e); }
    public String tipoKi(String tecnica) { return LinhagemPecas.tipoKi(dados, tecnica); }
    public List<String> efeitosNegativos(LivingEntity e) { return LinhagemPecas.efeitosNegativos(e == null ? jogador : e); }
    public boolean tracoAtivo() { return LinhagemPecas.tracoAtivo(dados); }
    public int marcasMinhasEm(LivingEntity alvo) {
        LinhagemRuntime.Alvo a = alvo == null ? null : LinhagemRuntime.alvoSeExiste(alvo.m_20148_());
        if (a == null) return 0;
        int n = 0;
        // Counts only marks owned by this player that have not expired, across all of this
        // player's passives.
        for (var m : a.marcas.values())
            if (m.dono().equals(runtime.id) && m.ate() > agora) n++;
        return n;
    }
    public boolean temMarca(LivingEntity alvo, int global) {
        LinhagemRuntime.Alvo a = alvo == null ? null : LinhagemRuntime.alvoSeExiste(alvo.m_20148_());
        // The lookup key runtime.id:global matches the key written by marcaGlobal.
        var m = a == null ? null : a.marcas.get(runtime.id + ":" + global);
        return m != null && m.ate() > agora;
    }
    public LivingEntity ultimoAtacanteDe(LivingEntity alvo) { return LinhagemServico.ultimoAtacante(alvo); }
    /**
     * The result is a new ArrayList, so the caller may modify it.
     */
    public List<LivingEntity> aliados(double raio) { return new ArrayList<>(LinhagemServico.partyTodos(jogador, raio)); }
    public List<LivingEntity> inimigos(double raio) { return LinhagemPecas.inimigos(jogador, raio); }
    public <T> T estadoDe(int noAlvo, Class<T> tipo) {
        Object v = runtime.estados.get(noAlvo);
        return tipo.isInstance(v) ? tipo.cast(v) : null;
    }
    public void curarOutro(LivingEntity alvo, double fracao) { LinhagemEfeitos.curar(alvo, fracao); }
    public boolean limparEfeito(LivingEntity alvo) { return LinhagemPecas.limparEfeito(alvo == null ? jogador : alvo); }
    public void limparLentidao() { LinhagemPecas.limparLentidao(jogador); }
    public void semAtacar(int ticks) { LinhagemPecas.semAtacar(jogador, ticks); }
    public void danoGuarda(LivingEntity alvo, double f) { LinhagemPecas.danoGuarda(jogador, alvo, f); }
    public void restaurarGuarda(double f) { LinhagemPecas.restaurarGuarda(jogador, dados, f); }
    public void quebrarGuarda(LivingEntity alvo) { LinhagemPecas.quebrarGuarda(alvo); }
    /**
     * The finishing window is always 60.
     */
    public void abrirFinalizacao(LivingEntity alvo) { LinhagemPecas.abrirFinalizacao(alvo, 60); }
    public void stagger(LivingEntity alvo, int ticks) { LinhagemPecas.stagger(alvo, ticks); }
    public void enraizar(LivingEntity alvo, int ticks) { LinhagemPecas.enraizar(alvo, ticks); }

    public void queimar(LivingEntity alvo, double fracaoPorSegundo, int segundos) {
        // Nothing is added once the shared list holds 512 burns. The size check comes before the
        // removal, so at that limit even a refresh of an existing burn is skipped.
        if (alvo != null && fracaoPorSegundo > 0 && segundos > 0 && LinhagemRuntime.QUEIMAS.size() < 512) {
            // An earlier burn from the same owner and passive on the same entity instance is
            // replaced, not stacked.
            LinhagemRuntime.QUEIMAS.removeIf(q -> q.dono().equals(runtime.id)
                    && q.global() == passiva.global() && q.alvo() == alvo);
            // The rate is capped at 0.05 per second, and the end is computed in long arithmetic,
            // so 3 seconds ends at agora + 60.
            LinhagemRuntime.QUEIMAS.add(new LinhagemRuntime.Queima(runtime.id, passiva.global(),
                    alvo, Math.min(0.05, fracaoPorSegundo), agora + segundos * 20L));
        }
    }

    public void zona(Vec3 centro, double raio, int ticks,
                     BiConsumer<LinhagemCtx, LivingEntity> porTique) {
        // The shared zone list is limited to 64 entries, and existing zones are not deduplicated.
        if (jogador != null && centro != null && porTique != null && ticks > 0
                && LinhagemRuntime.ZONAS.size() < 64) {
            // Each zone keeps the player's m_9236_(), a radius capped at 8 and the callback that
            // is run with each entity.
            LinhagemRuntime.ZONAS.add(new LinhagemRuntime.Zona(runtime.id, passiva.global(),
                    jogador.m_9236_(), centro, Math.min(8, raio), agora + ticks, porTique));
        }
    }
    public void onda(double raio, double empurrao, double fracaoGuarda) {
        // Every enemy in the radius gets the push and the guard damage; a value of 0 or less skips
        // that part.
        for (LivingEntity a : LinhagemPecas.inimigos(jogador, raio)) {
            if (empurrao > 0) LinhagemPecas.empurrar(jogador, a, empurrao);
            if (fracaoGuarda > 0) LinhagemPecas.danoGuarda(jogador, a, fracaoGuarda);
        }
    }
    public void empurrar(LivingEntity alvo, double forca) { LinhagemPecas.empurrar(jogador, alvo, forca); }
    public boolean passoPara(Vec3 destino) { return LinhagemPecas.passoPara(jogador, destino); }
    public Vec3 atrasDe(LivingEntity alvo, double blocos) { return LinhagemPecas.atrasDe(jogador, alvo, blocos); }

    public void drenarKi(LivingEntity alvo, double fracao, double paraMim) {
        // Only player targets are drained, and a non-positive fraction does nothing.
        if (!(alvo instanceof ServerPlayer op) || fracao <= 0) return;
        StatsData od = LinhagemServico.dados(op);
        if (od == null) return;
        // The request is the target's maximum ki times fracao, and LinhagemServico.dreno may
        // adjust it; it is then clamped between zero and the target's current ki. With a maximum
        // of 1000, fracao 0.1 and 60 ki left, 60 is drained, and paraMim 0.5 gives the player 30.
        BigDecimal quantidade = LinhagemServico.dreno(jogador, op, Recurso.KI,
                od.getMaxEnergyExact().multiply(BigDecimal.valueOf(fracao)));
        quantidade = quantidade.min(od.getResources().getCurrentEnergyExact()).max(BigDecimal.ZERO);
        if (quantidade.signum() <= 0) return;
        od.getResources().removeEnergyExact(quantidade);
        LinhagemEfeitos.kiSomar(dados, quantidade.multiply(BigDecimal.valueOf(Math.max(0, paraMim))));
        LinhagemServico.drenou(jogador, op, Recurso.KI);
    }

    public void escudoVida(double fracaoVidaMax, int segundos) {
        if (jogador == null || fracaoVidaMax <= 0 || segundos <= 0) return;
        // The shield is the maximum health times a fraction capped at 0.5, so a maximum of 200
        // with 0.3 gives 60.
        BigDecimal q = LinhagemEfeitos.vidaMax(jogador)
                .multiply(BigDecimal.valueOf(Math.min(0.5, fracaoVidaMax)));
        // While a shield is still active the larger amount wins, and an expired shield is simply
        // replaced; the end tick is only ever extended.
        runtime.escudoVida = runtime.escudoAte > agora ? runtime.escudoVida.max(q) : q;
        runtime.escudoAte = Math.max(runtime.escudoAte, agora + segundos * 20L);
    }
    public void devolverProjetil(Entity p, double fatorDano) { LinhagemPecas.devolverProjetil(jogador, p, fatorDano); }
    public void destruirProjetil(Entity p) { if (p != null) p.m_146870_(); } // remove do mundo de vez
    public List<Entity> projeteisPerto(double raio) { return LinhagemPecas.projeteisPerto(jogador, raio); }
    public boolean projetilPequeno(Entity p) { return LinhagemPecas.projetilPequeno(p); }
    public void guiar(Entity p, LivingEntity alvo) {
        // Homing applies only to ki projectiles; any other entity is left unchanged.
        if (p instanceof AbstractKiProjectile kiProj && alvo != null)
            kiProj.setHomingTarget(alvo.m_19879_());
    }
    public void acelerar(Entity p, double fator) {
        // The factor is capped at 3. Ki speed is scaled only when it is already positive, while
        // the velocity vector from m_20184_() is always scaled.
        if (p == null || fator <= 0) return;
        if (p instanceof AbstractKiProjectile kiProj
                && kiProj.getKiSpeed() > 0)
            kiProj.setKiSpeed((float) (kiProj.getKiSpeed() * Math.min(3, fator)));
        p.m_20256_(p.m_20184_().m_82490_(Math.min(3, fator)));
        p.f_19812_ = true;
        p.f_19864_ = true;
    }
    public void prioridadeProjetil(Entity p, int atravessa) { LinhagemPecas.prioridade(p, atravessa); }
    public int erguerBarreira(float vida, float tamanho, int ticks) { return LinhagemPecas.erguerBarreira(jogador, passiva.global(), vida, tamanho, ticks); }
    public boolean barreiraAtiva(int id) { return LinhagemPecas.barreiraAtiva(jogador, id); }
    public void desfazerBarreira(int id) { LinhagemPecas.desfazerBarreira(jogador, id); }
    public void medo(LivingEntity criatura, int ticks) { LinhagemPecas.medo(jogador, criatura, ticks, agora); }
    public boolean creditarZenkai() { return LinhagemPecas.creditarZenkai(jogador, dados); }
    public void estenderTraco(int ticks) { LinhagemPecas.estenderTraco(dados, ticks); }
    /**
     * Unlike the deadlines kept with max, the dash, charge, guard, healing and regen modifiers
     * below overwrite both their factor and their end tick on each call.
     */
    public void dashDoAlvo(LivingEntity alvo, double distancia, double custo, int ticks) {
        if (alvo == null || ticks <= 0) return;
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(alvo.m_20148_(), agora);
        // The distance factor is clamped to [0.25, 1] and the cost factor to [1, 2].
        a.dashDistanciaFator = Math.max(0.25, Math.min(1, distancia));
        a.dashCustoFator = Math.max(1, Math.min(2, custo));
        a.dashAte = agora + ticks;
    }

    public void cargaDoAlvo(LivingEntity alvo, double velocidade, int ticks) {
        if (alvo == null || ticks <= 0) return;
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(alvo.m_20148_(), agora);
        // The charge speed factor is clamped to [0.5, 2].
        a.cargaFator = Math.max(0.5, Math.min(2, velocidade));
        a.cargaAte = agora + ticks;
    }
    public void guardaRecebidaDe(LivingEntity alvo, double fator, int ticks) {
        if (alvo == null || ticks <= 0) return;
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(alvo.m_20148_(), agora);
        // The guard-received factor is clamped to [0.25, 3].
        a.guardaRecebidaFator = Math.max(0.25, Math.min(3, fator));
        a.guardaRecebidaAte = agora + ticks;
    }
    public void curaDoAlvo(LivingEntity alvo, double fator, int ticks) {
        if (alvo == null || ticks <= 0) return;
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(alvo.m_20148_(), agora);
        // The healing factor is clamped to [0, 2].
        a.curaFator = Math.max(0, Math.min(2, fator));
        a.curaAte = agora + ticks;
    }

    public void cancelarIt(LivingEntity alvo) { LinhagemPecas.cancelarIt(jogador, alvo); }

    public void regenDoAlvo(LivingEntity alvo, Recurso r, double fator, int ticks) {
        if (alvo == null || r == null || ticks <= 0) return;
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(alvo.m_20148_(), agora);
        // Factors and deadlines are kept per resource in arrays indexed by the Recurso ordinal,
        // and the factor is clamped to [0, 3].
        a.regenFator[r.ordinal()] = Math.max(0, Math.min(3, fator));
        a.regenAte[r.ordinal()] = agora + ticks;
    }

    public boolean noAr(LivingEntity alvo) {
        LivingEntity a = alvo == null ? jogador : alvo;
        // An entity counts as airborne either when m_20096_() is false or when HitReactions
        // reports it as flying; a null target means the player.
        return a != null && (!a.m_20096_() || HitReactions.flying(a));
    }

    public void morrer() {
        // Does nothing without a player or when m_6084_() is false.
        if (jogador == null || !jogador.m_6084_()) return;
        runtime.salvouNaLuta = true;
        // The invulnerability window from invulneravel is cleared before m_6074_() runs, and
        // salvouNaLuta is recorded beforehand.
        runtime.invulneravelAte = 0;
        jogador.m_6074_();
    }

    public LinhagemCorpoEntity corpo(String tipo) {
        if (jogador == null) return null;
        return LinhagemCorpoEntity
                .novo(jogador.m_284548_(), jogador.m_20182_(), jogador, tipo)
                .cor(LinhagemIds.COR[passiva.raca()]);
    }

    /**
     * Uses variant 0.
     */
    public void cena(int fase, LivingEntity alvo) { cena(fase, alvo, 0); }

    public void cena(int fase, LivingEntity alvo, int variante) {
        LinhagemRede.cena(jogador, alvo, passiva.global(), fase, variante);
        // Every phase is sent over the network, but only phases 0 and 3 are logged, as "ativou"
        // and "salvou", and raise eventoAtivou; the overload with a position raises the event for
        // every phase and never logs.
        if (fase == 0 || fase == 3) {
            log(fase == 3 ? "salvou" : "ativou", "");
            LinhagemServico.eventoAtivou(jogador, passiva.global(), fase, alvo);
        }
    }

    // O registro da marca é por dono: cada jogador tem a sua em cada alvo.
    public void marca(LivingEntity alvo, int contagem, int max, int ticks) {
        // Uses this passive's own global id.
        marcaGlobal(passiva.global(), alvo, contagem, max, ticks);
    }

    /** Marca em nome de outra passiva da mesma raça. */
    public void marcaPor(int noLinhagem, LivingEntity alvo, int contagem, int max, int ticks) {
        int global = LinhagemIds.global(passiva.raca(), noLinhagem);
        // A negative global id means the slot has no passive for this race, so nothing is marked.
        if (global >= 0) marcaGlobal(global, alvo, contagem, max, ticks);
    }

    private void marcaGlobal(int global, LivingEntity alvo, int contagem, int max, int ticks) {
        if (alvo == null || jogador == null) return;
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(alvo.m_20148_(), agora);
        String chave = runtime.id + ":" + global;
        // Zero or negative ticks remove the mark, but the network update below is still sent with
        // those ticks.
        if (ticks <= 0) a.marcas.remove(chave);
        else a.marcas.put(chave, new LinhagemRuntime.Marca(
                runtime.id, jogador.m_19879_(), global, contagem, max, agora + ticks));
        // Each mark change is also passed to LinhagemRede with the target, the owner, the counts
        // and the ticks.
        LinhagemRede.marca(alvo, jogador, global, contagem, max, ticks);
    }

    public void cena(int fase, LivingEntity alvo, int variante, Vec3 pos) {
        LinhagemRede.cena(jogador, alvo, passiva.global(), fase, variante, pos);
        LinhagemServico.eventoAtivou(jogador, passiva.global(), fase, alvo);
    }

    public void marcaSo(LivingEntity alvo, int contagem, int max, int ticks) {
        // The update is sent only to this player and stored nowhere in the runtime; it needs a
        // non-null f_8906_.
        if (alvo == null || jogador == null || jogador.f_8906_ == null) return;
        NetworkHandler.sendToPlayer(LinhagemMarcaS2C.de(alvo.m_19879_(), jogador.m_19879_(),
                passiva.global(), contagem, max, ticks), jogador);
    }

    public void log(String evento, String detalhe) {
        // Every entry carries the opponent, the PvP flag and agora.
        LinhagemTelemetria.log(jogador, passiva.global(), oponente, pvp, evento, detalhe, agora);
    }

    public BigDecimal vidaMax() { return LinhagemEfeitos.vidaMax(jogador); }
    public BigDecimal vidaAtual() { return LinhagemEfeitos.vida(jogador); }
    public BigDecimal kiMax() { return dados == null ? BigDecimal.ZERO : dados.getMaxEnergyExact(); }
    public BigDecimal kiAtual() { return dados == null ? BigDecimal.ZERO : dados.getResources().getCurrentEnergyExact(); }
    public BigDecimal vigorMax() { return dados == null ? BigDecimal.ZERO : dados.getMaxStaminaExact(); }
    public BigDecimal vigorAtual() { return dados == null ? BigDecimal.ZERO : dados.getResources().getCurrentStaminaExact(); }
    public BigDecimal guardaDe(LivingEntity alvo) { return LinhagemPecas.guardaDe(alvo == null ? jogador : alvo, false); }
    public BigDecimal guardaMaxDe(LivingEntity alvo) { return LinhagemPecas.guardaDe(alvo == null ? jogador : alvo, true); }
    /**
     * A null amount fails, a zero or negative amount succeeds without spending anything, and ki is
     * removed only when the whole amount is available.
     */
    public boolean pagarKi(BigDecimal quantia) {
        if (dados == null || quantia == null) return false;
        if (quantia.signum() <= 0) return true;
        if (dados.getResources().getCurrentEnergyExact().compareTo(quantia) < 0) return false;
        dados.getResources().removeEnergyExact(quantia);
        return true;
    }
    public void somarVigor(BigDecimal quantia) {
        // Only positive amounts are added.
        if (dados != null && quantia != null && quantia.signum() > 0)
            dados.getResources().addStaminaExact(quantia);
    }

    public void divida(BigDecimal valor, int ticks) {
        if (jogador == null || valor == null || valor.signum() <= 0 || ticks <= 0) return;
        BigDecimal teto = LinhagemEfeitos.vidaMax(jogador);
        // The debt accumulates but is capped at the maximum health, so with a maximum of 100 and a
        // debt of 80, adding 50 leaves 100.
        runtime.divida = runtime.divida.add(valor).min(teto);
        // Each call can extend the deadline by at most 1200 ticks from agora.
        runtime.dividaAte = Math.max(runtime.dividaAte, agora + Math.min(1200, ticks));
    }
    public BigDecimal dividaRestante() { return runtime.divida; }
    public BigDecimal cancelarDivida() {
        // Returns the outstanding debt and resets both the amount and the deadline.
        BigDecimal resto = runtime.divida;
        runtime.divida = BigDecimal.ZERO;
        runtime.dividaAte = 0;
        return resto;
    }
    public void reduzirRecargaTodas(double fracao) { LinhagemEfeitos.reduzirRecargaTodas(dados, fracao); }
    public int recargaRestanteDe(int noAlvo) {
        int global = LinhagemIds.global(passiva.raca(), noAlvo);
        // An invalid slot, where the global id is negative, reads as no cooldown.
        return dados == null || global < 0 ? 0 : dados.getCooldowns().getCooldown(LinhagemEfeitos.chaveRecarga(global));
    }
    public boolean aliadoEmLuta(LivingEntity alvo) { return LinhagemPecas.emLuta(alvo); }

    // Proteção por passiva: cada uma registra o próprio prazo, e o maior prevalece.
    public void naoLimpavel(LivingEntity alvo, int ticks) {
        if (alvo == null || ticks <= 0) return;
        // merge with max keeps each passive's later deadline, and each deadline is capped at 1200
        // ticks ahead.
        LinhagemRuntime.alvo(alvo.m_20148_(), agora).protegido
                .merge(passiva.global(), agora + Math.min(1200, ticks), Math::max);
    }

    /**
     * A single slot per target: each call overwrites the factor, the deadline, the owner and the
     * passive, even when another player set it.
     */
    @Override public void custoFugaUnico(LivingEntity alvo, double fator, int ticks) {
        if (alvo == null || ticks <= 0 || !Double.isFinite(fator)) return;
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(alvo.m_20148_(), agora);
        a.fugaUnicaFator = Math.max(0, Math.min(2, fator));
        a.fugaUnicaAte = agora + Math.min(1200, ticks);
        a.fugaUnicaDono = runtime.id;
        a.fugaUnicaGlobal = passiva.global();
    }

    @Override public boolean custoFugaUnicoAtivo(LivingEntity alvo) {
        LinhagemRuntime.Alvo a = alvo == null ? null : LinhagemRuntime.alvoSeExiste(alvo.m_20148_());
        // Active only while it has not expired and was set by this player through this same
        // passive.
        return a != null && a.fugaUnicaAte > agora
                && runtime.id.equals(a.fugaUnicaDono) && a.fugaUnicaGlobal == passiva.global();
    }

    @Override
    public void adiarVoltaPostura(LivingEntity alvo, double fracaoNaVolta, int semRegenTicks) {
        if (alvo == null) {
            return;
        }
        // For targets where isExact is false, only guard regen is paused, and the return delay is
        // not recorded.
        if (!ChampionsExactHealthService.isExact(alvo)) {
            if (semRegenTicks > 0) {
                LinhagemEfeitos.semRegenGuarda(alvo, semRegenTicks, agora);
            }
            return;
        }
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(alvo.m_20148_(), agora);
        // The return fraction is clamped to [0.25, 1] and the no-regen ticks to [0, 200].
        a.voltaFracao = Math.max(0.25, Math.min(1, fracaoNaVolta));
        a.voltaSemRegen = Math.max(0, Math.min(200, semRegenTicks));
        long quebra = ChampionsPostureService.brokenTicksRemaining(alvo);
        // The window lasts for the remaining broken-posture ticks plus 200, so 40 ticks left at
        // agora 1000 gives 1240.
        a.voltaAte = agora + quebra + 200L;
    }

    public void esconderCorpo(int ticks) {
        LinhagemServico.esconderCorpo(jogador, runtime, passiva.global(), ticks);
    }

    /**
     * True while ocultoAte lies after agora.
     */
    public boolean corpoOculto() { return runtime.ocultoAte > agora; }
}
