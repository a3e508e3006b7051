/*
 * Wraps a base ContextoDivino so that a MecanicaComNos can step in on a fixed set of actions
 * before they reach it. Number lookups, hits, batch hits, projectiles, bond releases, life
 * payments, knockback, target recharge and the speed factor each go through a matching m.f*
 * method. That method receives this wrapper plus the s and x values and may rewrite, drop or veto
 * the request. Every other method forwards unchanged to base. Node checks go to NosII, keyed by
 * the base player's id.
 */
package com.dragonminez.champions.divino.arvore.racas.comum6a10;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.Movimento;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.math.BigDecimal;
import java.util.UUID;

/** Um {@link ContextoDivino} que repassa tudo ao contexto base, deixando a mecânica dos nós
 * filtrar números, golpes, projéteis, laços, vida, impulso, recargas e velocidade. */
public final class ContextoComNos<S, X extends EstadoNos> implements ContextoDivino {

    /**
     * Calls made on base skip every filter in this class. Calls made on this wrapper, including
     * from inside an f* method that receives it, go through the mechanic again.
     */
    public final ContextoDivino base;
    private final MecanicaComNos<S, X> m;
    /**
     * s and x are set once in the constructor and handed unchanged to every mechanic call. x is
     * bounded by EstadoNos, the mutable state the mechanic keeps between calls.
     */
    final S s;
    final X x;

    /**
     * Package-private, so only code in this package can build a wrapper around a base context.
     */
    ContextoComNos(MecanicaComNos<S, X> m, ContextoDivino base, S s, X x) {
        this.m = m;
        this.base = base;
        this.s = s;
        this.x = x;
    }

    /** O nó está ligado e vale no modo de luta atual do jogador. */
    public boolean vale(String nodeId) {
        // Both checks must pass: the node must be on, and it must apply in the player's current
        // PvP mode. The && stops early, so NosII.vale is not asked when the node is off.
        return NosII.ligado(base.jogadorId(), nodeId) && vale(nodeId, base.emPvp());
    }

    public boolean vale(String nodeId, boolean emPvp) {
        return NosII.vale(base.jogadorId(), nodeId, emPvp);
    }

    @Override
    public double numero(String id) {
        // The base value is fetched first with the same id in the current mode and passed last, so
        // the mechanic adjusts an existing number rather than producing one from nothing.
        return m.fNumero(this, s, x, id, base.emPvp(), base.numero(id));
    }

    @Override
    public double numero(String id, boolean emPvp) {
        // The caller's emPvp is used for both the base lookup and the mechanic, instead of the
        // player's current mode.
        return m.fNumero(this, s, x, id, emPvp, base.numero(id, emPvp));
    }

    @Override
    public boolean golpear(UUID alvo, double mult, TipoGolpe tipo, String id) {
        // NaN fills the range slot to mark the overload that has no range. The forward uses the
        // four-argument base method, so any alcance the mechanic sets is ignored here. A null from
        // fGolpe drops the hit and still returns true, without calling base.
        Golpe f = m.fGolpe(this, s, x, new Golpe(alvo, mult, tipo, id, Double.NaN));
        return f == null || base.golpear(f.alvo(), f.mult(), f.tipo(), f.id());
    }

    @Override
    public boolean golpear(UUID alvo, double mult, TipoGolpe tipo, String id, double alcance) {
        // Unlike the overload without range, the mechanic's alcance is forwarded, so it can change
        // the reach as well as the target, multiplier, type and id.
        Golpe f = m.fGolpe(this, s, x, new Golpe(alvo, mult, tipo, id, alcance));
        return f == null || base.golpear(f.alvo(), f.mult(), f.tipo(), f.id(), f.alcance());
    }

    /** Filtra cada golpe do lote; se não sobrar nenhum, conta como sucesso sem repassar ao
     * contexto base. */
    @Override
    public boolean golpearLote(java.util.List<AlvoGolpe> alvos, TipoGolpe tipo, String id, double alcance) {
        // Sized to the input, since at most one entry survives per target.
        java.util.List<AlvoGolpe> saida = new java.util.ArrayList<>(alvos.size());
        for (AlvoGolpe a : alvos) {
            // Each target is filtered on its own, using the batch's shared type, id and range.
            // Only alvo and mult from the result are kept, and the batch is forwarded with the
            // original tipo, id and alcance. For example, with 3 targets where one returns null, 2
            // are forwarded.
            Golpe f = m.fGolpe(this, s, x, new Golpe(a.alvo(), a.mult(), tipo, id, alcance));
            if (f != null) saida.add(new AlvoGolpe(f.alvo(), f.mult()));
        }
        // An empty input list, like a fully vetoed one, returns true and base is never called.
        return saida.isEmpty() || base.golpearLote(saida, tipo, id, alcance);
    }

    @Override
    public String lancarProjetil(GanchosII.ProjetilPedido pedido) {
        // A null result means the mechanic vetoed the shot. The caller then gets an empty string
        // instead of the base's result.
        GanchosII.ProjetilPedido f = m.fProjetil(this, s, x, pedido);
        return f == null ? "" : base.lancarProjetil(f);
    }

    @Override
    public String soltarLaco(String chave) {
        // fSoltarLaco acts only as a yes/no gate. The key reaches base unchanged when allowed, and
        // "" is returned when blocked.
        return m.fSoltarLaco(this, s, x, chave) ? base.soltarLaco(chave) : "";
    }

    @Override
    public boolean pagarVida(BigDecimal piso, BigDecimal abaixo) {
        // This works the other way from the hit filters. A true from fPagarVida counts as already
        // paid and skips base, and only a false lets base charge the life.
        return m.fPagarVida(this, s, x, piso, abaixo) || base.pagarVida(piso, abaixo);
    }

    /** Repassa com a força possivelmente cortada por {@link MecanicaComNos#fImpulso}. */
    @Override
    public boolean impulso(UUID alvo, Posicao direcao, double forca) {
        // The mechanic sees the target and the force but not the direction, which is forwarded as
        // given. Base is called even if the force comes back reduced to zero.
        forca = m.fImpulso(this, s, x, alvo, forca);
        return base.impulso(alvo, direcao, forca);
    }

    @Override
    public String somarRecargaAlvo(UUID alvo, String id, long porcaoMs) {
        // Only porcaoMs is rewritten. The target and id go to base unchanged, and base is always
        // called.
        return base.somarRecargaAlvo(alvo, id, m.fRecargaAlvo(this, s, x, alvo, id, porcaoMs));
    }

    @Override
    public void fatorVelocidade(double fator) {
        // Base always receives a factor. The mechanic can change the value but cannot suppress the
        // call.
        base.fatorVelocidade(m.fVelocidade(this, s, x, fator));
    }

    // tudo o mais vai direto ao contexto base, sem passar pela mecânica

    @Override
    public UUID jogadorId() { return base.jogadorId(); }
    @Override
    public RacaDivina raca() { return base.raca(); }
    @Override
    public long agoraMs() { return base.agoraMs(); }
    @Override
    public int nivelKit() { return base.nivelKit(); }
    @Override
    public boolean emPvp() { return base.emPvp(); }
    @Override
    public boolean item(ItemKit item) { return base.item(item); }
    @Override
    public Movimento.Estado movimento() { return base.movimento(); }
    @Override
    public boolean passivaRacialAtiva() { return base.passivaRacialAtiva(); }
    @Override
    public boolean suprimido() { return base.suprimido(); }
    /**
     * Here x is the int parameter, which shadows the state field of the same name.
     */
    @Override
    public void evento(int tipo, int x, int y) { base.evento(tipo, x, y); }
    @Override
    public void fatorDreno(double f) { base.fatorDreno(f); }
    @Override
    public void bloquearForma(long tempoMs) { base.bloquearForma(tempoMs); }
    @Override
    public void encerrarForma(String jutsu) { base.encerrarForma(jutsu); }
    @Override
    public net.minecraft.server.level.ServerPlayer jogador() { return base.jogador(); }
    @Override
    public boolean tem(Gancho g) { return base.tem(g); }

    @Override
    public BigDecimal vidaAtual() { return base.vidaAtual(); }
    @Override
    public BigDecimal vidaMaxima() { return base.vidaMaxima(); }
    @Override
    public double fracaoVida() { return base.fracaoVida(); }
    @Override
    public boolean emCena() { return base.emCena(); }
    @Override
    public boolean relogioParadoNaCena() { return base.relogioParadoNaCena(); }
    @Override
    public Posicao posicao() { return base.posicao(); }
    @Override
    public String chaveMundo() { return base.chaveMundo(); }
    @Override
    public Posicao posicaoDe(UUID alvo) { return base.posicaoDe(alvo); }
    @Override
    public double distanciaAte(UUID alvo) { return base.distanciaAte(alvo); }
    @Override
    public AlvoVisto alvoNaFrente(double alcance, double angulo) { return base.alvoNaFrente(alcance, angulo); }
    @Override
    public java.util.List<AlvoVisto> alvosNaMira(double alcance, double angulo, int max) { return base.alvosNaMira(alcance, angulo, max); }
    @Override
    public java.util.List<AlvoVisto> oponentesPerto(Posicao de, double raio, int excetoNoMax) {
        return base.oponentesPerto(de, raio, excetoNoMax);
    }
    @Override
    public java.util.List<UUID> aliadosProximos(double raio, int max) {
        return base.aliadosProximos(raio, max);
    }

    @Override
    public void fatorForma(double fator) { base.fatorForma(fator); }
    @Override
    public void fatorRegen(Regen tipo, double fator) { base.fatorRegen(tipo, fator); }
    @Override
    public void descontoCustoKi(double fator) { base.descontoCustoKi(fator); }
    @Override
    public void fatorRegenKi(double fator) { base.fatorRegenKi(fator); }
    @Override
    public void guardaDesligada(boolean desligar) { base.guardaDesligada(desligar); }
    @Override
    public boolean curar(UUID alvo, double porcao, String gancho) { return base.curar(alvo, porcao, gancho); }
    @Override
    public boolean curarAte(BigDecimal valor, String gancho) { return base.curarAte(valor, gancho); }
    @Override
    public boolean apoiarAliado(UUID aliado, ApoioAliado apoio) { return base.apoiarAliado(aliado, apoio); }
    @Override
    public boolean limparLentidao() { return base.limparLentidao(); }
    @Override
    public boolean roubarKi(UUID alvo, double fatia) { return base.roubarKi(alvo, fatia); }
    @Override
    public boolean darKi(double fatia) { return base.darKi(fatia); }
    @Override
    public boolean devolverPostura(double fatia) { return base.devolverPostura(fatia); }
    @Override
    public boolean aparecerAtras(UUID alvo, double distancia) { return base.aparecerAtras(alvo, distancia); }
    @Override
    public boolean acenderPassivaRacial() { return base.acenderPassivaRacial(); }
    @Override
    public long[] passivaRacialPedido() { return base.passivaRacialPedido(); }
    @Override
    public void reduzirCura(UUID alvo, double fator, long tempoMs) { base.reduzirCura(alvo, fator, tempoMs); }
    @Override
    public void exaurir(long tempoMs) { base.exaurir(tempoMs); }
    @Override
    public boolean cobrancaDisponivel() { return base.cobrancaDisponivel(); }
    @Override
    public boolean cobrar(UUID alvo, BigDecimal dano, boolean ignoraReducao, String gancho) {
        return base.cobrar(alvo, dano, ignoraReducao, gancho);
    }
    @Override
    public void aviso(String chave) { base.aviso(chave); }
    @Override
    public void aviso(String chave, Object... a) { base.aviso(chave, a); }
    @Override
    public boolean deusVerdadeiro() { return base.deusVerdadeiro(); }

    /**
     * Clones, bonds, zones and the calls below all go straight to base. Among the bond calls, only
     * soltarLaco is filtered; prenderLaco is not.
     */
    @Override
    public String invocarDuplo(GanchosII.DuploPedido pedido) { return base.invocarDuplo(pedido); }
    @Override
    public String tetoDuplos(int maximo, long porcaoMs) { return base.tetoDuplos(maximo, porcaoMs); }
    @Override
    public String dispensarDuplo(String chave, boolean paraElaExplodir) {
        return base.dispensarDuplo(chave, paraElaExplodir);
    }
    @Override
    public String prenderLaco(GanchosII.LacoPedido pedido) { return base.prenderLaco(pedido); }
    @Override
    public String abrirZona(GanchosII.ZonaPedido pedido) { return base.abrirZona(pedido); }
    @Override
    public String fecharZona(String jutsuId) { return base.fecharZona(jutsuId); }
    @Override
    public String segurarFormaDoAlvo(UUID alvo, long nadaUsado, double danoEncerra) {
        return base.segurarFormaDoAlvo(alvo, nadaUsado, danoEncerra);
    }
    @Override
    public String provocar(double raio, long oponentePerdePorMs) {
        return base.provocar(raio, oponentePerdePorMs);
    }
    @Override
    public String moverDono(Posicao destino, double iFrameS) { return base.moverDono(destino, iFrameS); }
    @Override
    public String frearProjeteisInimigos(Posicao centro, double raio, double nadaAqui, long pararPorMs) {
        return base.frearProjeteisInimigos(centro, raio, nadaAqui, pararPorMs);
    }
    @Override
    public String emprestarGraca(GanchosII.GracaEmprestada pedido) { return base.emprestarGraca(pedido); }
    @Override
    public int pingMs() { return base.pingMs(); }
    @Override
    public int lapidacao() { return base.lapidacao(); }
    @Override
    public void fatorCargaTecnica(double fator) { base.fatorCargaTecnica(fator); }
    @Override
    public String tecnicaSemCarga(long porcaoMs) { return base.tecnicaSemCarga(porcaoMs); }
    @Override
    public boolean tecnicaSemCargaPronta() { return base.tecnicaSemCargaPronta(); }
    @Override
    public String gastarKi(double fatia) { return base.gastarKi(fatia); }
    @Override
    public String gastarVigor(double fatia) { return base.gastarVigor(fatia); }
    @Override
    public String atrasarCargaAlvo(UUID alvo, long porcaoMs) { return base.atrasarCargaAlvo(alvo, porcaoMs); }
    @Override
    public String travarDono(long efeitosMs, long ipMs) { return base.travarDono(efeitosMs, ipMs); }

    /**
     * The bounce path is computed by base alone, and the mechanic never sees bounce requests.
     */
    @Override
    public GanchosII.Trajeto tracarQuique(GanchosII.QuiquePedido pedido) {
        return base.tracarQuique(pedido);
    }
}
