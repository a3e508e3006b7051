/*
 * Runs one boss fight over a single entity: it resolves the fight's config, moves the entity
 * through a sequence of phases, and ends with scoring plus a leftover body or a vanish. comecar
 * registers the fight in a static map keyed by the entity's UUID, sets up the first phase and
 * enters Relogio. From then on, tickFino drives the director each tick. Damage callbacks (zerou)
 * only mark a pending zero, which the next tickFino turns into a phase event, a transition or a
 * defeat. A transition holds the entity still for a bounded time, then fimTransicao restarts the
 * director on the new phase, while tick5 and publicar mirror HUD and objectives to the room.
 */
package com.dragonminez.champions.desafios.conteudo.chefe;

import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.conteudo.DsEntidades;
import com.dragonminez.champions.desafios.conteudo.base.Alea;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Relogio;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.conteudo.base.Ticavel;
import com.dragonminez.champions.desafios.conteudo.base.Vida;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.servidor.DsPontuacao;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.common.numeric.ChampionsPostureService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class LutaChefe implements ChefeDesafioEntity.Controle, Ticavel {

    /**
     * Registry shared by every fight, filled by comecar and emptied by derrotar, encerrar or
     * limparTodas.
     */
    private static final Map<UUID, LutaChefe> POR_ENTIDADE = new HashMap<>();

    @Nullable
    public static LutaChefe de(@Nullable Entity e) {
        // Returns null both for a null entity and for an entity whose fight was never started or
        // has already been removed.
        return e == null ? null : POR_ENTIDADE.get(e.m_20148_());
    }

    /**
     * Drops every registration at once without calling encerrar, so each fight's director and
     * Relogio subscription are left untouched.
     */
    public static void limparTodas() {
        POR_ENTIDADE.clear();
    }

    private final SalaCtx ctx;
    @Nullable private final DsUnidade unidade;
    private final ChefeDesafioEntity entidade;
    private final ChefeConfig cfg;
    private final AnfitriaoSala anfitriao;
    private final Perigos perigos;
    private final Alea alea;
    private final DiretorChefe diretor;

    /**
     * Controls whether HUD updates, boss state and music are sent to the room; it can change later
     * through publica(boolean).
     */
    private boolean publica;

    /**
     * Stays empty until comecar; definirFase turns a null id into an empty string too.
     */
    private String faseId = "";
    @Nullable private ChefeDef.FaseDef fase;
    private int faseIndice;
    /**
     * Starts at ONE so the getter never returns null before the first definirFase.
     */
    private BigDecimal vidaFaseMax = BigDecimal.ONE;

    /**
     * Set by the zerou callback and consumed on the next tickFino, so phase logic runs from the
     * tick loop instead of inside the damage callback.
     */
    private boolean zeroPendente;
    private boolean encerrado;
    private boolean vencido;
    private boolean voltou;
    /**
     * Game times at which the transition, open window and echo end; -1 means the state is not
     * active.
     */
    private long transicaoAte = -1;
    private long abertoAte = -1;
    private long ecoAte = -1;
    /**
     * Stun ticks that transicao stores and fimTransicao applies once the transition is over.
     */
    private int atordoarDepois;
    private double multDano = 1.0;
    private final List<String> golpesUsados = new ArrayList<>();

    public LutaChefe(SalaCtx ctx, @Nullable DsUnidade unidade, ChefeDesafioEntity entidade,
                     Perigos perigos, boolean publica) {
        this.ctx = ctx;
        this.unidade = unidade;
        this.entidade = entidade;
        // Entities that carry no ChefeConfig get a default built from the room context.
        this.cfg = entidade.config() instanceof ChefeConfig c ? c : FabricaChefes.configPadrao(ctx, entidade);
        this.anfitriao = new AnfitriaoSala(ctx);
        this.anfitriao.luta(this);
        this.perigos = perigos;
        // The room seed is mixed with the entity's numeric id, so two bosses in the same room get
        // different seeds.
        this.alea = new Alea(ctx.semente() * 131L + entidade.m_19879_());
        this.diretor = new DiretorChefe(this);
        this.publica = publica;
    }

    public SalaCtx ctx() { return ctx; }
    public AnfitriaoSala h() { return anfitriao; }
    /** O mesmo anfitrião, como o diretor do chefe o chama: a cena onde a luta acontece. */
    public AnfitriaoSala cena() { return anfitriao; }
    public Alea alea() { return alea; }
    public ChefeDesafioEntity entidade() { return entidade; }
    public ChefeConfig config() { return cfg; }
    @Nullable public ChefeDef.FaseDef fase() { return fase; }
    public int faseIndice() { return faseIndice; }
    public BigDecimal vidaFaseMax() { return vidaFaseMax; }
    public DiretorChefe diretor() { return diretor; }
    public Perigos perigos() { return perigos; }
    @Nullable public DsUnidade unidade() { return unidade; }
    public boolean vencido() { return vencido; }
    public boolean encerrado() { return encerrado; }
    public long agora() { return ctx.nivel().m_46467_(); }
    public double multDano() { return multDano; }
    /**
     * Clamped so the multiplier never drops below 0.1; for example, 0.0 becomes 0.1.
     */
    public void multDano(double m) { this.multDano = Math.max(0.1, m); }
    public boolean jaVoltou() { return voltou; }
    /**
     * True only while the timer has not passed and the entity itself also reports an open window.
     */
    public boolean aberto() { return abertoAte >= agora() && entidade.janelaAberta(); }
    /**
     * Only ever extends the window; a t earlier than the current end is ignored.
     */
    void abertoAte(long t) { this.abertoAte = Math.max(abertoAte, t); }
    public List<String> golpesUsados() { return golpesUsados; }

    public double fracaoFase() {
        // Returns 0.0 whenever m_6084_ on the entity is false, instead of reading its health.
        return entidade.m_6084_() ? Vida.fracao(entidade) : 0.0;
    }

    /**
     * Computes the health left in the whole fight as the current phase's slice weighted by its
     * health fraction, plus the full slice of every later phase in the sequence. For example, with
     * slices 0.3, 0.3 and 0.4, being at half health in the middle phase gives 0.3*0.5 + 0.4 =
     * 0.55.
     */
    public double fracaoTotal() {
        if (vencido) return 0.0;
        double s = cfg.fatia(fase) * fracaoFase();
        int i = cfg.sequencia.indexOf(faseId);
        // A phase id missing from the sequence, such as one reached by transicao, falls back to
        // faseIndice as its position.
        if (i < 0) i = faseIndice;
        for (int j = i + 1; j < cfg.sequencia.size(); j++) {
            s += cfg.fatia(cfg.def.fase(cfg.sequencia.get(j)));
        }
        return Math.max(0.0, Math.min(1.0, s));
    }

    public LutaChefe comecar() {
        // An empty sequence yields an empty id, and cfg.def.fase may return null, so every use of
        // f below checks for null.
        String primeira = cfg.sequencia.isEmpty() ? "" : cfg.sequencia.get(0);
        ChefeDef.FaseDef f = cfg.def.fase(primeira);
        POR_ENTIDADE.put(entidade.m_20148_(), this);
        entidade.controle(this);

        entidade.m_21557_(false);
        // Clears the same flag 8 that transicao sets and fimTransicao clears.
        entidade.definirFlag(8, false);

        definirFase(primeira, f, 1.0);
        aplicarForma(f);
        diretor.comecarFase(f);
        if (f != null && f.aoIniciar != null) {
            diretor.iniciarEvento(f.aoIniciar);
        }

        String musica = f != null && !f.musica.isBlank() ? f.musica : cfg.def.musica;
        // Bosses with papel 3 never change the room music.
        if (publica && cfg.papel != 3) {
            anfitriao.musica(musica);
        }
        var alvo = anfitriao.alvo();
        if (alvo != null) {
            entidade.m_6710_(alvo);
        }
        registrarEstado();
        publicar();
        // From here the fight receives ticks until derrotar takes the papel 3 path or encerrar
        // runs.
        Relogio.entrar(this);
        return this;
    }

    /**
     * Starts a phase at full health for its own maximum, reapplies attack and defense from cfg,
     * then builds a posture value and applies the combat profile. It ends by clearing the entity's
     * zeroed flag, so the new phase can be zeroed again.
     */
    private void definirFase(String id, @Nullable ChefeDef.FaseDef f, double fatiaMult) {
        this.faseId = id == null ? "" : id;
        this.fase = f;
        // cfg.indice gets the previous index as a fallback for ids it cannot place.
        this.faseIndice = cfg.indice(faseId, faseIndice);
        this.vidaFaseMax = cfg.vidaFase(f, fatiaMult);
        Vida.aplicar(entidade, vidaFaseMax, vidaFaseMax);

        entidade.meleePadrao(cfg.golpe);
        entidade.definirDanoCorpo(cfg.golpe);
        entidade.definirDanoKi(cfg.ki);
        entidade.danoProjetil(cfg.ki);
        entidade.definirDefesa(cfg.defesa, cfg.poder);
        BigDecimal postura;
        try {
            // Uses an explicit cfg.postura scaled by twice the phase slice, for example 400 with
            // slice 0.25 gives 200. Without one, it uses the PlanetPower posture for the phase
            // health times the definition's posture statistic.
            postura = cfg.postura != null
                    ? cfg.postura.multiply(BigDecimal.valueOf(cfg.fatia(f) * 2.0), Vida.MC)
                    : PlanetPower.posture(PlanetPower.config(), vidaFaseMax)
                        .multiply(BigDecimal.valueOf(cfg.def.estatisticas.postura), Vida.MC);
        } catch (RuntimeException ex) {
            // Any runtime failure above falls back to 15% of the phase maximum; for example, 1000
            // gives 150.
            postura = vidaFaseMax.multiply(BigDecimal.valueOf(0.15), Vida.MC);
        }
        try {
            // When cfg.poder is null, the entity's battle power is used, raised to at least 1;
            // failures here are ignored and the phase still starts.
            PlanetPower.applyCombatProfile(entidade,
                    cfg.poder == null ? BigDecimal.valueOf(Math.max(1, entidade.getBattlePower())) : cfg.poder,
                    postura);
        } catch (RuntimeException ignored) {}
        entidade.zerou(false);
    }

    void aplicarForma(@Nullable ChefeDef.FaseDef f) {
        aplicarForma(f, 1f);
    }

    /**
     * The phase's escalaExtra is multiplied by inchaco, and that product scales both the hitbox
     * size and the native scale. For example, 1.5 * 2 gives 3, so a width of 0.6 becomes 1.8.
     */
    void aplicarForma(@Nullable ChefeDef.FaseDef f, float inchaco) {
        String formaId = f == null ? "" : f.forma;
        ChefeDef.FormaDef forma = cfg.def.forma(formaId);
        float esc = (f == null ? 1f : f.escalaExtra) * inchaco;

        String modelo = forma.modelo;
        String textura = forma.texturaOuModelo();
        float larg = forma.largura;
        float alt = forma.altura;
        // Clones usam o modelo/textura/tamanho copiados apenas na primeira fase;
        // as fases seguintes voltam a usar a forma definida.
        if (cfg.modeloClone != null && cfg.def.usarModeloDoClone
                && (f == null || cfg.def.indiceFase(f.id) <= 0)) {
            modelo = cfg.modeloClone[0];
            textura = cfg.modeloClone[1];
            // If parsing the size fails, the copied model and texture are still used, together
            // with the form's own width and height.
            try {
                larg = Float.parseFloat(cfg.modeloClone[2]);
                alt = Float.parseFloat(cfg.modeloClone[3]);
            } catch (RuntimeException ignored) {}
        }
        entidade.definirForma(formaId, modelo, textura, larg * esc, alt * esc, cfg.cor);
        entidade.botoesNativos(forma.escala * esc,
                ChefeDef.cor(forma.aura, cfg.cor), forma.estiloDbz, forma.velocidade, forma.voa, cfg.ritmo);
    }

    /** Reaplica a forma da fase atual com a escala multiplicada. */
    void inchar(float f) { aplicarForma(fase, f); }

    /** Mantem o chefe de pe enquanto o golpe forcado roda; depois ele e derrotado. */
    public void iniciarEco(String golpe, int vida) {
        // The echo lasts at least 20 ticks; for example, vida 5 still gives 20.
        this.ecoAte = agora() + Math.max(20, vida);
        if (golpe == null || !diretor.forcar(golpe)) this.ecoAte = agora() + 10;  // sem golpe -> fecha rapido
    }

    /**
     * Order matters here. The echo takes priority over everything else. The open window closes
     * only once the director is not mid-move. A transition stops everything else until its
     * deadline. A pending zero is handled before the director tick, and that tick is skipped if
     * handling it defeated the boss or started a transition.
     */
    @Override
    public void tickFino() {
        if (encerrado || !entidade.m_6084_()) return;

        // durante o eco, so o golpe forcado roda
        if (ecoAte >= 0) {
            // Outside papel 3, derrotar leaves encerrado false, so ticks keep arriving here and
            // must do nothing.
            if (vencido) return;
            if (agora() <= ecoAte && diretor.emGolpe()) diretor.tick();
            else derrotar();                                          // acabou o eco -> morre
            return;
        }

        if (abertoAte >= 0 && agora() > abertoAte && !diretor.emGolpe()) {
            // Clears flag 2 and marks the window inactive together.
            entidade.definirFlag(2, false);
            abertoAte = -1;
        }

        if (transicaoAte >= 0) {
            // Repeats the same stop calls that transicao made, on every tick, so the boss stays
            // put for the whole transition.
            entidade.m_21573_().m_26573_();
            entidade.m_20256_(Vec3.f_82478_);
            if (agora() >= transicaoAte) fimTransicao();
            return;
        }
        if (vencido) return;

        if (zeroPendente) {
            zeroPendente = false;
            processarZero();
            if (vencido || transicaoAte >= 0) return;
        }
        diretor.tick();
    }

    /**
     * Refreshes the HUD only when public, but copies the director's panel into the room objective
     * and bar regardless. Progress is sent only when meta is positive.
     */
    public void tick5() {
        if (encerrado) return;
        if (publica) publicar();
        EventosFase.Painel p = diretor.painel();
        if (p != null) {
            ctx.objetivo(p.chave(), p.args());
            if (p.meta() > 0) ctx.progresso(p.prog(), p.meta());
            ctx.barra(p.barra());
        }
    }

    public boolean temPainel() { return diretor.painel() != null; }

    public void publicar() {
        if (!publica) return;
        float postura = 0f;
        try {
            // Converts the posture percent into 0..1, for example 35 becomes 0.35, clamped at both
            // ends; a failure leaves it at 0.
            postura = (float) Math.max(0.0, Math.min(1.0,
                    ChampionsPostureService.percent(entidade).doubleValue() / 100.0));
        } catch (RuntimeException ignored) {}
        // A defeated boss always shows 0 health, even if its entity still reports some.
        ctx.chefeHud(vencido ? 0f : (float) fracaoFase(), postura,
                entidade.janelaAberta(), entidade.escudo());
    }

    public void registrarEstado() {
        if (!publica || unidade == null) return;
        ctx.chefeEstado(unidade, cfg.chefeId, cfg.def.nome, faseIndice, cfg.fases());
    }

    /**
     * Switching on re-sends the boss state right away; switching off sends nothing.
     */
    public void publica(boolean v) {
        this.publica = v;
        if (v) registrarEstado();
    }

    public boolean publica() { return publica; }

    // --- callbacks ---

    @Override
    public boolean zerou(ChefeDesafioEntity chefe, DamageSource fonte) {
        if (vencido || encerrado) return true;
        if (!chefe.zerou()) {
            chefe.zerou(true);
            zeroPendente = true;
        }
        return true;
    }

    @Override
    public boolean valido() {
        // Also becomes false once DsService no longer knows the room's run.
        return !encerrado && DsService.corrida(ctx.corrida().run()) != null;
    }

    /**
     * A self-destruct event in progress keeps the boss up by clearing its zeroed flag; any other
     * active event is cancelled. Next, the phase's aoZerar event starts, unless it is a
     * self-destruct and the boss has already come back through voltarComFracao. If the event stays
     * active, it decides what happens next; otherwise the fight advances with a full slice and no
     * stun.
     */
    private void processarZero() {
        ChefeDef.FaseDef f = fase;
        if (diretor.evento != null) {
            // autodestruicao em andamento: o chefe nao zera ate ela acabar
            if (diretor.evento instanceof EventosFase.Autodestruicao) {
                entidade.zerou(false);
                return;
            }
            diretor.evento.cancelar();
            diretor.evento = null;
        }
        ChefeDef.EventoDef z = f == null ? null : f.aoZerar;
        if (z != null && z.tipo != null && !z.tipo.isBlank()) {
            if (!("autodestruicao".equals(z.tipo) && voltou)) {
                diretor.pararTudo();
                diretor.iniciarEvento(z);
                if (diretor.evento != null) return;
            }
        }
        avancarFase(1.0, 0);
    }

    public void forcarFase() {
        // Takes the same pending-zero path as real damage, so phase events still run.
        if (vencido || encerrado || transicaoAte >= 0) return;
        entidade.zerou(true);
        zeroPendente = true;
    }

    void avancarFase(double fatiaMult, int atordoar) {
        ChefeDef.FaseDef prox = proxima();
        // Having no next phase means the boss is defeated.
        if (prox == null) { derrotar(); return; }
        transicao(prox.id, fatiaMult, atordoar);
    }

    @Nullable
    private ChefeDef.FaseDef proxima() {
        // When cfg.ls is set, the next phase is the following id in cfg.sequencia, or null at the
        // end or for an unlisted id; otherwise ChefeConfig.proxima picks it from the definition
        // and tier.
        if (cfg.ls) {
            int i = cfg.sequencia.indexOf(faseId);
            return i >= 0 && i + 1 < cfg.sequencia.size() ? cfg.def.fase(cfg.sequencia.get(i + 1)) : null;
        }
        if (fase == null) return null;
        return ChefeConfig.proxima(cfg.def, fase, cfg.tier);
    }

    void transicao(String para, double fatiaMult, int atordoar) {
        ChefeDef.FaseDef nova = cfg.def.fase(para);
        // An unknown target id defeats the boss instead of transitioning.
        if (nova == null) { derrotar(); return; }
        // Captured before definirFase changes faseIndice, so faseMudou receives both the old and
        // the new index.
        int antes = faseIndice;
        diretor.pararTudo();
        entidade.definirFlag(8, true);
        entidade.controleExterno(true);
        if (entidade.isCasting()) entidade.stopCasting();
        if (entidade.isComboing()) entidade.stopCombo();
        entidade.m_21573_().m_26573_();
        entidade.m_20256_(Vec3.f_82478_);
        // Hazard zones tagged fissura are cleared on every phase change.
        perigos.limparZonas("fissura");

        definirFase(para, nova, fatiaMult);
        aplicarForma(nova);

        Sons.tocar(ctx, entidade.m_20182_(), nova.somTransicao, 1.2f, 1.0f);
        if (!nova.falas.isEmpty()) {
            anfitriao.cue(Deixas.chefe("fala", entidade, 60,
                    Deixas.json("chave", nova.falas.get(0))));
        }
        if (!nova.musica.isBlank()) anfitriao.musica(nova.musica);

        for (var p : anfitriao.jogadores()) {
            Vec3 d = p.m_20182_().m_82546_(entidade.m_20182_());
            // The push ignores vertical offset and adds a fixed 0.25 upward; players outside the
            // two m_82556_ bounds are left alone.
            d = new Vec3(d.f_82479_, 0, d.f_82481_);  // empurra os jogadores proximos para longe do chefe
            if (d.m_82556_() > 0.0001 && d.m_82556_() < 64) {
                p.m_20256_(d.m_82541_().m_82490_(0.9).m_82520_(0, 0.25, 0));
                p.f_19864_ = true;
            }
        }

        registrarEstado();
        anfitriao.faseMudou(antes, faseIndice, nova.forma);

        // The transition lasts the phase value clamped to 20..60 ticks; for example, 100 gives 60
        // and 0 gives 20.
        transicaoAte = agora() + Math.max(20, Math.min(60, nova.transicao));
        atordoarDepois = atordoar;
    }

    /**
     * Undoes the freeze from transicao, retargets the host's target, and restarts the director
     * with the new phase's opening event. It then applies the stored stun together with a matching
     * free window, resetting the count so it is used only once.
     */
    private void fimTransicao() {
        transicaoAte = -1;
        entidade.definirFlag(8, false);
        entidade.controleExterno(false);
        entidade.m_21557_(false);
        var alvo = anfitriao.alvo();
        if (alvo != null) entidade.m_6710_(alvo);
        diretor.comecarFase(fase);
        if (fase != null && fase.aoIniciar != null) diretor.iniciarEvento(fase.aoIniciar);
        if (atordoarDepois > 0) {
            DiretorChefe.atordoar(entidade, atordoarDepois);
            diretor.janelaLivre(atordoarDepois);
            atordoarDepois = 0;
        }
        publicar();
    }

    /** Restaura a vida da fase atual numa fracao do maximo e reinicia a fase. */
    void voltarComFracao(double fracao) {
        // Setting voltou blocks a later self-destruct aoZerar event in processarZero.
        voltou = true;
        diretor.pararTudo();
        // The fraction is clamped to [0.05, 1]; for example, 0.01 restores 5% of the phase
        // maximum, and phase index and maximum stay unchanged.
        Vida.aplicar(entidade, vidaFaseMax, vidaFaseMax.multiply(
                BigDecimal.valueOf(Math.max(0.05, Math.min(1.0, fracao))), Vida.MC));
        entidade.zerou(false);
        entidade.controleExterno(false);
        entidade.definirFlag(8, false);
        anfitriao.cue(Deixas.chefe("regenera", entidade, 30, ""));
        anfitriao.anunciar("dsc.anuncio.cell_volta", 3, "");
        diretor.comecarFase(fase);
    }

    /** Derrota o chefe: pontua o abate e deixa um corpo ou some conforme o papel. */
    public void derrotar() {
        // Guarded by vencido, so repeated calls from the echo or tick paths do nothing.
        if (vencido) return;
        vencido = true;
        diretor.pararTudo();
        entidade.zerou(false);

        if (cfg.papel == 3) {  // papel 3: some sem deixar corpo e sem pontuar
            entidade.definirFlag(32, true);
            entidade.sumirEm(10);
            encerrado = true;
            diretor.limpar();
            Relogio.sair(this);
            POR_ENTIDADE.remove(entidade.m_20148_());
            return;
        }

        // The body copies appearance and orientation, and its controller answers true to both
        // callbacks. It vanishes after 230 ticks for papel 0, otherwise after 60.
        ChefeDesafioEntity corpo = ctx.objeto(DsEntidades.CHEFE, entidade.m_20182_());
        if (corpo != null) {
            corpo.definirChefe(cfg.chefeId, cfg.papel);
            corpo.definirForma(entidade.forma(), entidade.modelo(), entidade.textura(),
                    entidade.m_20205_(), entidade.m_20206_(), entidade.corTema());
            corpo.setScaleVal(entidade.m_6134_());
            corpo.m_146922_(entidade.m_146908_());
            corpo.m_5618_(entidade.f_20883_);
            corpo.m_5616_(entidade.m_6080_());
            corpo.m_21557_(true);                       // corpo sem IA
            corpo.definirFlag(40, true);
            corpo.controle(new ChefeDesafioEntity.Controle() {
                @Override public boolean zerou(ChefeDesafioEntity c, DamageSource f) { return true; }
                @Override public boolean valido() { return true; }
            });
            corpo.sumirEm(cfg.papel == 0 ? 230 : 60);
        }
        ChefeDesafioEntity quemMostra = corpo != null ? corpo : entidade;
        anfitriao.cue(Deixas.chefe("morte", quemMostra, 130,
                Deixas.json("papel", (int) cfg.papel, "chefe", cfg.chefeId)));

        // Scoring runs before removal, so anfitriao.jogadores and the unit's last attacker are
        // still available.
        pontuarAbate();
        POR_ENTIDADE.remove(entidade.m_20148_());

        if (corpo != null) {
            // The live entity is removed through its unit when there is one, otherwise directly.
            if (unidade != null) unidade.remover();
            else entidade.m_146870_();
        } else {
            // Outside papel 3, this path neither sets encerrado nor leaves Relogio; tickFino then
            // returns early on vencido.
            entidade.definirFlag(40, true);             // sem corpo: o proprio chefe fica parado e some
            entidade.controleExterno(true);
            entidade.m_21557_(true);
            entidade.sumirEm(210);
        }
    }

    /**
     * Credits the kill and splits the rank's points by each entry's danoChefe. For example, 100
     * points with damage 300 and 100 gives 75 and 25. Rounding can make the shares differ slightly
     * from the total.
     */
    private void pontuarAbate() {
        DsPontuacao pt = ctx.pontuacao();
        // Only papel 0 scores as CHEFE; every other papel scores as MINICHEFE.
        DsRank rank = cfg.papel == 0 ? DsRank.CHEFE : DsRank.MINICHEFE;

        // abate: o ultimo atacante da unidade, ou o jogador com mais dano recente
        UUID ultimo = unidade != null && unidade.ultimoAtacante() != null ? unidade.ultimoAtacante() : null;
        if (ultimo == null) {
            double md = 0;
            for (ServerPlayer p : anfitriao.jogadores()) {
                double d = anfitriao.danoRecente(p.m_20148_(), agora());
                // Only strictly positive recent damage can pick a killer, so ultimo stays null if
                // nobody dealt any.
                if (d > md) { md = d; ultimo = p.m_20148_(); }
            }
        }
        if (ultimo != null) pt.de(ultimo).abates++;

        double soma = 0;
        for (var e : pt.todas().values()) soma += Math.max(0, e.danoChefe);
        // With no positive boss damage recorded, the killer alone receives all the rank points.
        if (soma <= 0) {
            if (ultimo != null) pt.somar(ultimo, rank.pontos());
        } else {
            for (var en : pt.todas().entrySet()) {
                if (en.getValue().danoChefe > 0) {
                    pt.somar(en.getKey(), (int) Math.round(rank.pontos() * en.getValue().danoChefe / soma));
                }
            }
        }
        // Resets every entry's boss damage so the next boss is split from zero.
        for (var e : pt.todas().values()) e.danoChefe = 0;
    }

    // --- helpers para os eventos ---

    void curar(double fracao) { Vida.curar(entidade, fracao); }

    /**
     * Subtracts a fraction of the phase maximum but never goes below 1, so this alone cannot zero
     * the boss. For example, maximum 1000, fraction 0.3 and current 200 gives 1.
     */
    void ferirChefe(double fracao) {
        BigDecimal atual = Vida.atual(entidade);
        BigDecimal corte = vidaFaseMax.multiply(BigDecimal.valueOf(fracao), Vida.MC);
        Vida.atual(entidade, atual.subtract(corte).max(BigDecimal.ONE));
    }

    void golpeTerminou(String id) {
        // Keeps each move id once, in the order of its first finish.
        if (!golpesUsados.contains(id)) golpesUsados.add(id);
    }

    // --- pontes ---

    /** Registra o dano do autor e repassa o golpe ao diretor. */
    public void atingido(@Nullable ServerPlayer autor, BigDecimal valor, boolean ki) {
        if (autor != null) anfitriao.registrarDano(autor, valor == null ? 0 : valor.doubleValue());
        diretor.chefeAtingido(autor, valor, ki);
    }

    /**
     * Guarded by encerrado. The entity is removed only if it was not defeated and m_6084_ is still
     * true, so defeated bodies follow their own vanish timers.
     */
    public void encerrar() {
        if (encerrado) return;
        encerrado = true;
        diretor.limpar();
        Relogio.sair(this);
        POR_ENTIDADE.remove(entidade.m_20148_());
        if (!vencido && entidade.m_6084_()) entidade.m_146870_();
    }

    /**
     * Turns false as soon as encerrar has run or m_213877_ on the entity is true.
     */
    @Override public boolean vivo() { return !encerrado && !entidade.m_213877_(); }

    @Override public String run() { return ctx.corrida().run(); }
}
