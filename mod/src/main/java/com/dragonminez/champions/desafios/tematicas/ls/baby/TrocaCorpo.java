/*
 * Runs a boss phase in which the boss is hidden and steered by hand as a blob that jumps between
 * living unit bodies. `iniciar` must run first: it reads `TrocaCorpoNumeros` and creates
 * `TrocaCorpoRegras` only when the mechanic is on, and otherwise ends the extra. After that,
 * `tick` works out a clamped `dt` and dispatches on `regras.estado()`, moving through departure,
 * calling a recruit, travel, riding a host, and expulsion. The static maps `POR_GOSMA` and
 * `POR_HOSPEDEIRO` let the static hooks `acertoNaGosma` and `absorverHospedeiro` find the running
 * instance from a hit entity's UUID. Entries are added in `comecarViagem` and `entrar`, and
 * removed in `aparecer`, `entrar`, `expulsar`, `tirarDoHospedeiro` and `aoCancelar`.
 */
package com.dragonminez.champions.desafios.tematicas.ls.baby;

import com.dragonminez.champions.api.visual.ChampionsAuraApi;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.conteudo.base.Vida;
import com.dragonminez.champions.desafios.conteudo.chefe.ChefeDef;
import com.dragonminez.champions.desafios.conteudo.chefe.FaseExtras;
import com.dragonminez.champions.desafios.conteudo.chefe.LutaChefe;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.tematicas.ls.LsEnvio;
import com.dragonminez.champions.npc.DsClonePonte;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Mecánica "Troca de corpo": el jefe viaja como gosma y se mete en el cuerpo de otra unidad. */
public final class TrocaCorpo extends FaseExtras.Extra {

    public static final String TIPO = "troca_corpo";

    /** Efecto aplicado al cuerpo hospedado. */
    private static final String EFEITO = "a4_baby_hospedeiro";

    /** Índices estáticos: por UUID del hospedado y por UUID de la gosma en viaje. */
    private static final Map<UUID, TrocaCorpo> POR_HOSPEDEIRO = new HashMap<>();
    /**
     * Both maps are shared by every instance and are not synchronized; `limparTodos` empties them.
     */
    private static final Map<UUID, TrocaCorpo> POR_GOSMA = new HashMap<>();

    /**
     * Set in `iniciar`; a null `regras` means the mechanic is off, and `tick`, `bloqueia` and
     * `absorver` all check for that.
     */
    private TrocaCorpoNumeros numeros;
    private TrocaCorpoRegras regras;

    /**
     * Ignores both arguments; the real configuration is read later in `iniciar` from the boss's
     * "trocaCorpo" block.
     */
    public static FaseExtras.Extra criar(LutaChefe luta, ChefeDef.EventoDef cfg) {
        return new TrocaCorpo();
    }

    /**
     * Stays true until the first `tick`, so `bloqueia` returns true before then even if `regras`
     * ends up null.
     */
    private boolean inicio = true;
    /**
     * Captured in `iniciar` so that `aparecer` can restore the boss's original setting after
     * hiding forced it to true.
     */
    private boolean gravidade;

    /**
     * Sentinel value that makes the first tick use `dt` = 1.
     */
    private int ultimoAgora = Integer.MIN_VALUE;
    /**
     * -1 means no recruit spawn is pending; otherwise it holds the tick at which the next spawn
     * attempt is made.
     */
    private int chamadoEm = -1;
    /**
     * Tick at which the host cue is sent again; `deixaHospedeiro` pushes it 10 ticks ahead each
     * time.
     */
    private int proximaDeixa;

    /**
     * The body being travelled to or ridden; it is null while calling or after returning to the
     * boss's own body.
     */
    @Nullable private DsUnidade hosp;
    @Nullable private UUID ultimoAtacante;
    /**
     * `de` is the start of the travel arc and `chamadoOnde` is the recruit spawn point.
     */
    private Vec3 de;
    private Vec3 chamadoOnde;

    /**
     * `escudoMax` is never below 1 once set, so the fraction in `deixaHospedeiro` keeps a sane
     * divisor.
     */
    private java.math.BigDecimal escudo = java.math.BigDecimal.ZERO;
    private java.math.BigDecimal escudoMax = java.math.BigDecimal.ONE;

    @Override
    protected void iniciar() {
        // `TrocaCorpoNumeros.de` returns `DESLIGADO` for a missing or empty block, so `ativo()` is
        // false in that case.
        numeros = TrocaCorpoNumeros.de(LsEnvio.blocoChefe(ctx().corrida(), luta().config().chefeId, "trocaCorpo"));
        // All three must hold; otherwise `regras` stays null and the extra ends at once.
        if (numeros.ativo() && LsEnvio.ligadas() && !ctx().corrida().rift()) {
            regras = new TrocaCorpoRegras(numeros);
            gravidade = chefe().m_20068_();
            return;
        }
        terminar();
    }

    @Override
    protected boolean bloqueia() {
        // `&&` binds tighter than `||`, so this reads as `inicio || (regras != null && state
        // blocks)`.
        return inicio || regras != null && regras.estado().bloqueia();
    }

    @Override
    protected void tick() {
        // Cleared first so that from now on only the state decides blocking.
        inicio = false;
        if (regras == null) {
            terminar();
            return;
        }
        final ChefeDesafioEntity gosma = chefe();
        // A missing or dead boss skips the tick without ending the extra.
        if (gosma == null || !gosma.m_6084_()) return;

        final int agora = ctx().agora();
        // Example: last 100, now 105 gives 5; now 130 gives 10 (capped); a clock that went
        // backwards gives 0.
        final int dt = ultimoAgora == Integer.MIN_VALUE ? 1 : Math.max(0, Math.min(10, agora - ultimoAgora));
        ultimoAgora = agora;

        switch (regras.estado()) {
            case PROPRIO -> {
                // Any busy condition, or a won fight, is handed to `passo` as quiet; only a
                // `PARTIR` result starts a departure.
                final boolean quieto = emGolpe() || gosma.isStunned() || gosma.isCasting() || gosma.isComboing()
                        || luta().vencido();
                if (regras.passo(dt, quieto) == TrocaCorpoRegras.Acao.PARTIR) partir(gosma, gosma.m_20182_());
            }
            case CHAMANDO -> {
                // The spawn is tried only after the warning time set in `chamar` has passed.
                if (chamadoEm >= 0 && agora >= chamadoEm) {
                    final DsUnidade nasceu = ctx().spawnar(numeros.chamarGrupo(),
                            numeros.chamarElite() ? DsRank.ELITE : DsRank.NORMAL, chamadoOnde);
                    if (nasceu != null) {
                        chamadoEm = -1;
                        hosp = nasceu;
                        regras.chamadoNasceu(nasceu.uuid());
                        comecarViagem(gosma);
                        return;
                    }
                    chamadoEm = agora + 20;            // no nació: reintentar en un segundo
                }
                // Runs even after a failed spawn; once `regras` reports `CHAMADO_FALHOU`, the blob
                // gives up and shows itself where it stands.
                if (regras.passo(dt, false) == TrocaCorpoRegras.Acao.CHAMADO_FALHOU) {
                    chamadoEm = -1;
                    regras.voltarAoCorpo();
                    aparecer(gosma, gosma.m_20182_());
                }
            }
            case VIAGEM -> viajar(gosma, dt);
            case DENTRO -> dentro(gosma, dt, agora);
            case EXPULSO -> {
                // The boss just waits out the expulsion window, then `regras` returns to its own
                // body.
                if (regras.passo(dt, false) == TrocaCorpoRegras.Acao.FIM_EXPULSO) regras.voltarAoCorpo();
            }
            default -> {
            }
        }
    }

    /** La gosma busca el siguiente cuerpo; si no hay ninguno, llama a uno. */
    private void partir(ChefeDesafioEntity gosma, Vec3 de) {
        // The previous host is passed so that `TrocaCorpoRegras.escolher` can avoid it.
        final DsUnidade proximo = escolher(gosma, regras.ultimoHospedeiro());
        neutro();
        if (proximo == null) {
            chamar(gosma);
            return;
        }
        hosp = proximo;
        regras.partir(proximo.uuid());
        this.de = de;
        comecarViagem(gosma);
    }

    /** Sin candidato vivo: abre un portal y avisa cuándo llega el recluta. */
    private void chamar(ChefeDesafioEntity gosma) {
        // `regras` is told about a departure with no target yet; `chamadoNasceu` supplies the
        // target later.
        regras.partir(null);
        esconderGosma(gosma, false);
        // Picks a random angle at radius 5.5, lifts the point by 2, then snaps it to ground within
        // 8; if that spot is not free it falls back to the nearest arena point.
        Vec3 onde = Geo.polar(gosma.m_20182_(), Math.random() * Math.PI * 2, 5.5).m_82520_(0, 2, 0);
        onde = Geo.chao(ctx().nivel(), onde, 8);
        if (!Geo.livre(ctx().nivel(), onde)) onde = ctx().pontos().maisPerto(gosma.m_20182_());
        chamadoOnde = onde;
        // Example: `agora` 400 with `chamarAviso` 30 makes the spawn due at tick 430, matching the
        // portal cue's duration.
        chamadoEm = ctx().agora() + numeros.chamarAviso();

        ctx().cue(DsCue.de("portal", "abrir").em(onde).raio(0.8).duracao(numeros.chamarAviso())
                .cor(0xB07CFF)
                .extra(Deixas.json("n", 1, "rank", numeros.chamarElite() ? DsRank.ELITE.id() : DsRank.NORMAL.id())).criar());
        ctx().anunciar("dsc.tem.baby.chama", 1, "");
        Sons.tocar(ctx(), gosma.m_20182_(), "dragonminez:tp", 1f, 0.8f);
        // Saved so that the travel from here to the recruit starts at the blob's current spot.
        de = gosma.m_20182_();
    }

    /** Pinta la trayectoria y esconde a la gosma; desde entonces se mueve a mano. */
    private void comecarViagem(ChefeDesafioEntity gosma) {
        // Falls back to the current position when no origin was recorded.
        if (de == null) de = gosma.m_20182_();
        esconderGosma(gosma, true);
        // Registered so that hits on the travelling blob reach `acertoNaGosma`.
        POR_GOSMA.put(gosma.m_20148_(), this);

        // With no host the cue's target is the origin itself; it aims 0.7 up the host via
        // `LsEnvio.altura`.
        final Vec3 para = hosp == null ? de : LsEnvio.altura(hosp.entidade(), 0.7);
        LsEnvio.cue(ctx().corrida(), LsEnvio.de("gosma").entidade(gosma).em(de).alvo(para)
                .duracao(numeros.viagem()).cor(0xC9D3DE)
                .extra(Deixas.json("ac", 0, "meta", numeros.acertos())).criar());
        Sons.tocar(ctx(), de, "dragonminez:majin_absorb", 1.1f, 1.2f);
    }

    private void viajar(ChefeDesafioEntity gosma, int dt) {
        final LivingEntity cel = hosp == null ? null : hosp.entidade();
        // The target died or vanished mid-flight.
        if (cel == null || !hospVivo()) {
            // Se deshizo el cuerpo adonde iba: otro, o reaparece.
            final DsUnidade outro = escolher(gosma, regras.hospedeiro());
            if (outro != null) {
                hosp = outro;
                regras.chamadoNasceu(outro.uuid());
                de = gosma.m_20182_();
                comecarViagem(gosma);
            } else {
                POR_GOSMA.remove(gosma.m_20148_());
                hosp = null;
                regras.trocar(null);
                // With no other body left, the blob drops to ground within 6 and resumes as the
                // boss.
                aparecer(gosma, Geo.chao(ctx().nivel(), gosma.m_20182_(), 6));
            }
            return;
        }
        // Recta hasta el cuerpo vivo, con un pequeño arco para que se lea como viaje.
        final double t = regras.fracaoViagem();
        // The target is re-read every tick so the arc follows a moving host.
        final Vec3 para = LsEnvio.altura(cel, 0.7);
        Vec3 pos = de.m_82549_(para.m_82546_(de).m_82490_(t));
        pos = pos.m_82520_(0, Math.sin(Math.PI * t) * 1.4, 0);
        gosma.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, gosma.m_146908_(), gosma.m_146909_());
        gosma.m_20256_(Vec3.f_82478_);

        // The position is set before `passo`, so the arrival tick is drawn at the final point.
        if (regras.passo(dt, false) == TrocaCorpoRegras.Acao.CHEGOU) entrar(gosma);
    }

    private void entrar(ChefeDesafioEntity gosma) {
        // Removed before either branch, so the blob can no longer be intercepted once it arrives.
        POR_GOSMA.remove(gosma.m_20148_());
        // The host may have died on the very tick of arrival; if so the blob reappears instead.
        if (hosp == null || !hospVivo()) {
            regras.trocar(null);
            aparecer(gosma, gosma.m_20182_());
            return;
        }
        regras.entrar();
        esconderDentro(gosma);
        final LivingEntity cel = hosp.entidade();

        // The shield is the host's max health times `escudo`, floored at 1; for example, 200 × 0.3
        // = 60.
        escudoMax = Vida.maxima(cel).multiply(java.math.BigDecimal.valueOf(numeros.escudo()),
                Vida.MC).max(java.math.BigDecimal.ONE);
        escudo = escudoMax;

        POR_HOSPEDEIRO.put(cel.m_20148_(), this);
        // Effect length is `teto`/20 + 2, at least 1; for example, `teto` 300 gives 17.
        ctx().efeitos().efeito(cel, EFEITO, "outgoing", numeros.dano(), Math.max(1, numeros.teto() / 20 + 2));
        try {
            // The aura lasts `teto` + 40, slightly longer than the ride.
            ChampionsAuraApi.forceColor(cel.m_20148_().toString(), numeros.aura(), "envelope", 0.9, numeros.teto() + 40);
        } catch (RuntimeException | LinkageError ignored) {
            // La aura es opcional: un fallo aquí no corta el evento.
        }
        // Shows a full shield bar; `deixaHospedeiro` then sets the real fraction.
        gosma.definirEscudo(1f);

        Sons.tocar(ctx(), cel.m_20182_(), "dragonminez:majin_absorb", 1.2f, 0.9f);
        ctx().anunciar("dsc.tem.baby.hospedeiro", 2, Deixas.json("n", Deixas.nomeLimpo(cel)));
        deixaHospedeiro(gosma);
    }

    private void dentro(ChefeDesafioEntity gosma, int dt, int agora) {
        final LivingEntity cel = hosp == null ? null : hosp.entidade();
        // The host fell or vanished; only a confirmed death scores an expulsion.
        if (cel == null || !hospVivo()) {
            // El cuerpo cayó: la gosma sale; si murió, queda expulsada.
            final Vec3 onde = cel == null ? gosma.m_20182_() : cel.m_20182_();
            final UUID mato = hosp == null ? null : hosp.ultimoAtacante();
            // A missing entity is never counted as a death, so that case just reappears without
            // points.
            final boolean morreu = cel != null && (cel.m_21224_() || DsClonePonte.morto(cel) || !cel.m_213877_());
            // Cleans up the host before either branch, so the index, effect and aura are released
            // first.
            tirarDoHospedeiro(gosma);
            if (morreu) expulsar(gosma, onde, mato, numeros.pontosExpulso(), "dsc.tem.baby.expulso");
            else {
                regras.trocar(null);
                aparecer(gosma, onde);
            }
            return;
        }
        // Anda com quem carrega: segue acima da cabeça.
        final Vec3 suba = cel.m_20182_().m_82520_(0, cel.m_20206_() + 0.4, 0);
        gosma.m_7678_(suba.f_82479_, suba.f_82480_, suba.f_82481_, cel.m_146908_(), 0);
        gosma.m_20256_(Vec3.f_82478_);

        // Resends the host cue every 10 ticks while riding.
        if (agora >= proximaDeixa) deixaHospedeiro(gosma);

        // Stays inside until `regras` returns `SAIR`.
        if (regras.passo(dt, false) != TrocaCorpoRegras.Acao.SAIR) return;

        // Sale del cuerpo y salta al siguiente, o llama a uno si no hay.
        final Vec3 de = LsEnvio.altura(cel, 0.7);
        final DsUnidade cedeu = hosp;
        tirarDoHospedeiro(gosma);
        // Excludes the host that was just left so the blob does not jump straight back.
        final DsUnidade proximo = escolher(gosma, cedeu == null ? null : cedeu.uuid());
        if (proximo == null) {
            hosp = null;
            // Clears the host in `regras` before `chamar`, which also calls `partir(null)`.
            regras.trocar(null);
            regras.partir(null);
            this.de = de;
            chamar(gosma);
            return;
        }
        hosp = proximo;
        regras.trocar(proximo.uuid());
        this.de = de;
        comecarViagem(gosma);
    }

    /** Flujo compartido por intercepción y caída: reaparece, se aturde y puntúa al atacante. */
    private void expulsar(ChefeDesafioEntity gosma, Vec3 dentroDe, @Nullable UUID quem, int pontos, String chave) {
        // Shared exit for interception and host death: the blob leaves the travel index, shows up
        // grounded, and is stunned.
        POR_GOSMA.remove(gosma.m_20148_());
        regras.expulsar();
        aparecer(gosma, Geo.chao(ctx().nivel(), dentroDe, 6));
        // The stun and the free damage window use the same `expulso` length.
        atordoar(gosma, numeros.expulso());
        janelaLivre(numeros.expulso());

        LsEnvio.cue(ctx().corrida(), LsEnvio.de("expulso").entidade(gosma).em(gosma.m_20182_())
                .duracao(numeros.expulso()).cor(0xFFF4D6).criar());
        ctx().anunciar(chave, 2, "");
        Sons.tocar(ctx(), gosma.m_20182_(), "dragonminez:champions_explosion_pop", 1.3f, 0.8f);

        // Points go only to a known attacker; a null attacker still stuns the boss but scores
        // nothing.
        if (quem != null){
            ctx().pontuacao().objetivo(quem);
            ctx().pontuacao().somar(quem, pontos);
        }
    }

    /** Dentro del cuerpo: oculta, sin gravedad, sin navegación ni objetivo. */
    private void esconderDentro(ChefeDesafioEntity gosma) {
        // Matches `esconderGosma(gosma, false)` except that the shield is left alone; `entrar`
        // sets it right after.
        gosma.definirFlag(16, true);
        gosma.definirFlag(8, true);
        gosma.m_6842_(true);
        gosma.controleExterno(true);
        gosma.m_20242_(true);
        gosma.m_21573_().m_26573_();
        gosma.m_6710_(null);
    }

    /** Oculta la gosma bajo control externo y sin IA; las flags dependen de si viaja. */
    private void esconderGosma(ChefeDesafioEntity gosma, boolean emViagem) {
        // The flags are cleared while travelling and set while hidden waiting for a recruit.
        gosma.definirFlag(16, !emViagem);
        gosma.definirFlag(8, !emViagem);
        gosma.m_6842_(true);
        gosma.controleExterno(true);
        gosma.m_20242_(true);
        gosma.m_21573_().m_26573_();
        gosma.m_6710_(null);
        // -1 hides the shield bar while the blob is not in a body.
        gosma.definirEscudo(-1f);
    }

    private void aparecer(ChefeDesafioEntity gosma, @Nullable Vec3 onde) {
        // Reappearing always drops the travel index entry, whichever path got here.
        POR_GOSMA.remove(gosma.m_20148_());
        if (onde != null) gosma.m_7678_(onde.f_82479_, onde.f_82480_, onde.f_82481_, gosma.m_146908_(), gosma.m_146909_());
        gosma.definirFlag(16, false);
        gosma.definirFlag(8, false);
        gosma.m_6842_(false);
        // Restores the value captured in `iniciar`.
        gosma.m_20242_(gravidade);
        gosma.controleExterno(false);
        gosma.definirEscudo(-1f);

        // Targets the fight's current player again, if there is one.
        final ServerPlayer jogador = luta().h().alvo();     // vuelve a cazar
        if (jogador != null) gosma.m_6710_(jogador);

        // A zero-duration host cue with no entity, carrying only the boss id.
        LsEnvio.cue(ctx().corrida(), LsEnvio.de("hospedeiro").entidade(-1).em(gosma.m_20182_()).duracao(0)
                .extra(Deixas.json("baby", gosma.m_19879_())).criar());
    }

    private void tirarDoHospedeiro(ChefeDesafioEntity gosma) {
        // With no host it returns at once and leaves `escudo` as it was.
        if (hosp == null) return;
        final LivingEntity cel = hosp.entidade();
        if (cel != null) {
            // The index entry is dropped even for a dead host; the effect and aura are released
            // only while it is alive.
            POR_HOSPEDEIRO.remove(cel.m_20148_());
            if (cel.m_6084_()) {
                ctx().efeitos().remover(cel, EFEITO);
                try {
                    ChampionsAuraApi.release(cel.m_20148_().toString());
                } catch (RuntimeException | LinkageError ignored) {
                    // Idem: soltar la aura no puede tirar abajo el evento.
                }
            }
        }
        // A zero shield makes `absorverHospedeiro` return null from now on.
        escudo = java.math.BigDecimal.ZERO;
        gosma.definirEscudo(-1f);
    }

    private boolean hospVivo() {
        if (hosp == null) return false;
        final LivingEntity cel = hosp.entidade();
        // The unit must be alive by its own record and by both entity checks.
        return hosp.viva() && !cel.m_21224_() && !DsClonePonte.morto(cel);
    }

    @Nullable
    private DsUnidade escolher(ChefeDesafioEntity gosma, @Nullable UUID ultimo) {
        // Candidates skip dead units, bosses, the blob itself, and units marked "a4.portador".
        final List<TrocaCorpoRegras.Candidato> cands = new ArrayList<>();
        final Map<UUID, DsUnidade> porUuid = new HashMap<>();
        for (DsUnidade u : ctx().unidades()) {
            if (!u.viva() || u.rank().chefe() || u.entidade() == gosma) continue;
            if (u.marcada("a4.portador")) continue;          // ocupada
            // Records elite status, group and distance to the blob for
            // `TrocaCorpoRegras.escolher`.
            cands.add(new TrocaCorpoRegras.Candidato(u.uuid(), u.rank() == DsRank.ELITE, u.grupo(),
                    u.posicao().m_82554_(gosma.m_20182_())));
            porUuid.put(u.uuid(), u);
        }
        final UUID escolhido = TrocaCorpoRegras.escolher(cands, numeros.grupos(), ultimo);
        // Maps the chosen UUID back to its unit; null means no candidate was chosen.
        return escolhido == null ? null : porUuid.get(escolhido);
    }

    private void deixaHospedeiro(ChefeDesafioEntity gosma) {
        // Schedules the next resend even when there is no host.
        proximaDeixa = ctx().agora() + 10;
        if (hosp == null) return;
        final LivingEntity cel = hosp.entidade();

        // Remaining shield as a fraction clamped to [0,1]; for example, 30 out of 60 gives 0.5.
        final float esc = (float) Math.max(0, Math.min(1, escudo.doubleValue() / Math.max(1e-9, escudoMax.doubleValue())));
        gosma.definirEscudo(esc);                     // fracción de escudo restante

        LsEnvio.cue(ctx().corrida(), LsEnvio.de("hospedeiro").entidade(cel).em(cel.m_20182_())
                .duracao(Math.max(1, regras.resta())).cor(0xB9A6E8)
                .extra(Deixas.json("baby", gosma.m_19879_(),
                        "nome", Deixas.nomeLimpo(cel),
                        "esc", LsEnvio.r2(esc),
                        "vida", LsEnvio.r2(hosp.fracaoVida()))).criar());
    }

    /** El jefe no recibe daño mientras viaja o está dentro de un cuerpo. */
    @Override
    protected boolean absorver(java.math.BigDecimal dano) {
        // `dano` is ignored; all damage is absorbed while travelling or inside a body.
        return regras != null && (regras.estado() == TrocaCorpoRegras.Estado.VIAGEM
                || regras.estado() == TrocaCorpoRegras.Estado.DENTRO);
    }

    /** ¿Este acierto cayó en la gosma en tránsito? Si viene de un jugador, cuenta el acierto. */
    public static boolean acertoNaGosma(Entity alvo, @Nullable ServerPlayer quem) {
        // A hit counts only when a player is given.
        return acertoNaGosma(alvo, quem, quem != null);
    }

    /**
     * Devuelve true si el golpe cayó en una gosma en viaje; solo cuenta como acierto
     * cuando hay jugador y {@code contarAcerto} es true.
     */
    public static boolean acertoNaGosma(Entity alvo, @Nullable ServerPlayer quem, boolean contarAcerto) {
        // Finds the instance whose travelling blob is the hit entity.
        final TrocaCorpo ts = alvo == null ? null : POR_GOSMA.get(alvo.m_20148_());
        // Only an unfinished instance in `VIAGEM` reacts.
        if (ts == null || ts.regras == null || ts.regras.estado() != TrocaCorpoRegras.Estado.VIAGEM
                || ts.acabou()) return false;

        if (quem != null && contarAcerto) {
            // Stored before `expulsar` so the interceptor gets `pontosInterceptar`.
            ts.ultimoAtacante = quem.m_20148_();
            final int agora = ts.ctx().agora();
            // `regras.acertoNaGosma(agora)` decides whether this hit completes the interception;
            // otherwise only progress is shown.
            if (ts.regras.acertoNaGosma(agora)) {
                ts.expulsar(ts.chefe(), ts.chefe().m_20182_(), ts.ultimoAtacante, ts.numeros.pontosInterceptar(),
                        "dsc.tem.baby.interceptado");
            } else {
                LsEnvio.cue(ts.ctx().corrida(), LsEnvio.de("gosma").entidade(ts.chefe())
                        .em(ts.chefe().m_20182_()).duracao(0)
                        .extra(Deixas.json("ac", ts.regras.acertos(), "meta", ts.numeros.acertos())).criar());
                Sons.tocar(ts.ctx(), ts.chefe().m_20182_(), "dragonminez:block2", 0.8f, 1.4f);
            }
        }
        // True even when the hit is not counted: it still landed on a travelling blob.
        return true;
    }

    /** El escudo del hospedado absorbe el daño; devuelve lo que sobra, o null si no aplica. */
    @Nullable
    public static java.math.BigDecimal absorverHospedeiro(Entity alvo, java.math.BigDecimal dano) {
        // Finds the instance that is riding the damaged entity.
        final TrocaCorpo ts = alvo == null ? null : POR_HOSPEDEIRO.get(alvo.m_20148_());
        // A null result tells the caller the shield does not apply: no host, the extra has ended,
        // no damage, or the shield is spent.
        if (ts == null || ts.acabou() || dano == null || ts.escudo.signum() <= 0) return null;

        // Example: shield 60 and damage 100 give 40 left over and shield 0; damage 25 gives shield
        // 35 and returns 0.
        final java.math.BigDecimal sobra = dano.subtract(ts.escudo);
        ts.escudo = ts.escudo.subtract(dano).max(java.math.BigDecimal.ZERO);
        if (ts.escudo.signum() <= 0) Sons.tocar(ts.ctx(), alvo.m_20182_(), "dragonminez:block3", 0.9f, 0.9f);
        return sobra.signum() > 0 ? sobra : java.math.BigDecimal.ZERO;
    }

    @Override
    protected void aoCancelar() {
        // On cancel it frees any host, leaves the travel index, and restores a living boss where
        // it stands.
        final ChefeDesafioEntity gosma = chefe();
        if (gosma != null) {
            tirarDoHospedeiro(gosma);
            POR_GOSMA.remove(gosma.m_20148_());
            if (gosma.m_6084_()) aparecer(gosma, gosma.m_20182_());
        }
        hosp = null;
    }

    /** Vacía los índices estáticos. */
    public static void limparTodos() {
        // Drops every instance's entries at once, including those of fights still running.
        POR_HOSPEDEIRO.clear();
        POR_GOSMA.clear();
    }
}
