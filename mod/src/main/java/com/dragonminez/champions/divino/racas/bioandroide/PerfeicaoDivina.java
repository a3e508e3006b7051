/*
 * Turns damage the player receives into adaptation levels on three Trilha tracks, and turns those
 * levels into damage modifiers. aoApanhar converts each hit into progress through peso and rolls
 * progress over into levels through ganhar. contribuirRecebido and contribuirCausado turn the
 * levels into resistance, bonus or opening requests. aoPasso clears stale progress, settles a
 * pending sample and forgets one level at a time once combat is over. aoUsarDom fires the sample,
 * and a later mechanic hit in aoAcertar confirms it. All state lives in the EstadoAdaptacao passed
 * to every call, and tuning numbers are read by key from the context, with defaults in PADROES.
 */
package com.dragonminez.champions.divino.racas.bioandroide;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.MecanicaDivina;
import com.dragonminez.champions.divino.MotivoFim;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.PedidosDano;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.troca.PerdaLado;
import com.dragonminez.champions.divino.troca.TrocaLadoI;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * PERFEIÇÃO DIVINA — mecânica do Bio-Andróide. Golpes recebidos enchem o progresso da trilha
 * do golpe; cada nível aprendido dá resistência contra essa trilha e bônus de dano causado com
 * ela. Longe do combate, os níveis caem um a um, começando pela trilha mais antiga.
 *
 * A AMOSTRA golpeia o alvo à frente (ou o último contato): se acerta, ganha um nível na última
 * trilha recebida (e, com o kit nível 2+, na trilha mais usada pelo alvo), trava o esquecimento
 * e rouba Ki. Com o Preço, errar a amostra prende a cauda, e trilhas sem nível ficam abertas a
 * dano extra. Com a Graça, drenos devolvem postura.
 */
public final class PerfeicaoDivina implements MecanicaDivina<EstadoAdaptacao>, TrocaLadoI<EstadoAdaptacao> {
    /** Esquema dos números. 1. */
    public static final int ESQUEMA = 1;

    // Códigos de evento enviados por evento(codigo, a, b).
    public static final int EV_SUBIU         = 100;
    /**
     * Event payloads report track ordinals and levels, or for the sample, ordinal plus one, where
     * 0 means no track.
     */
    public static final int EV_CAIU          = 101;
    public static final int EV_ESQUECEU      = 102;
    public static final int EV_AMOSTRA_ACERTOU = 103;
    public static final int EV_AMOSTRA_ERROU   = 104;
    public static final int EV_POSTURA       = 105;
    /**
     * The ability id passed to golpear for the sample, and matched by ehAmostra when the resulting
     * hit comes back through aoAcertar.
     */
    public static final String ID_AMOSTRA = "amostra";

    // Chaves dos números e seus padrões.
    static final String NIVEL_MAX        = "nivelMaxTrilha";     // 3 / 3
    /**
     * Each comment shows the default as first and second value of the Par, which the constructor
     * calls suggest are the non-PvP and PvP values.
     */
    static final String TOTAL_MAX        = "niveisTotalMax";     // 4 / 4
    static final String FRACAO_NIVEL     = "fracaoVidaPorNivel"; // 0.08 / 0.10
    static final String GOLPES_SEM_VIDA  = "golpesPorNivelSemVida"; // 4 / 4
    static final String GOLPE_MIN        = "golpeMinimoFracao";  // 0.004 / 0.004 (roedura não sobe)
    static final String PROG_MAX_GOLPE   = "progressoMaxPorGolpe"; // 1.0 / 1.0
    static final String PROG_ESQUECER    = "progressoEsquecerMs";  // 8000 / 8000
    static final String PROG_GUARDA      = "progressoGuardaTravado"; // 1.0 / 1.0 (sim)
    static final String FORA_COMBATE     = "foraDeCombateMs";    // 15000 / 15000
    static final String ESQUECER_NIVEL   = "esquecerNivelMs";    // 4000 / 4000
    static final String RES_NIVEL        = "resistenciaPorNivel"; // 0.06 / 0.03
    static final String RES_MAX          = "resistenciaMax";      // 0.18 / 0.09
    static final String BONUS_NIVEL      = "bonusPorNivel";       // 0.04 / 0.02
    static final String BONUS_MAX        = "bonusMax";            // 0.12 / 0.06
    static final String ABERTURA_NIVEL   = "aberturaPorNivel";    // 0.03 / 0.02
    static final String ABERTURA_MAX     = "aberturaMax";         // 0.09 / 0.06
    static final String ABERTURA_CHEFE   = "aberturaChefeFator";  // 0 / 0
    static final String AMOSTRA_MULT     = "amostraMult";        // 0.8 / 0.5
    static final String AMOSTRA_RECARGA  = "amostraRecargaMs";   // 10000 / 14000
    static final String AMOSTRA_ALVO     = "amostraAlvoJanelaMs"; // 3000 / 3000
    static final String AMOSTRA_CONFIRMA = "amostraConfirmaMs";   // 600 / 600
    static final String AMOSTRA_TRAVA    = "amostraTravaMs";     // 8000 / 5000
    static final String AMOSTRA_KI       = "amostraKiFracao";    // 0.04 / 0.02
    static final String CAUDA_MS         = "caudaPresaMs";       // 800 / 600
    static final String GRACA_POSTURA    = "gracaPosturaPorDreno"; // 0.06 / 0.03
    /**
     * Built once and returned by numerosPadrao; Map.copyOf makes it unmodifiable, so callers
     * cannot alter the defaults.
     */
    private static final Map<String, DivinoConfig.Par> PADROES = padroes();
    /**
     * Hooks for max health, posture, Ki theft and boss detection; never null, because the
     * constructor substitutes NENHUM.
     */
    private final GanchosBio ganchos;

    private static Map<String, DivinoConfig.Par> padroes() {
        Map<String, DivinoConfig.Par> m = new LinkedHashMap<>();
        m.put(NIVEL_MAX, DivinoConfig.Par.igual(3));
        m.put(TOTAL_MAX, DivinoConfig.Par.igual(4));
        m.put(FRACAO_NIVEL, new DivinoConfig.Par(0.08, 0.10));
        m.put(GOLPES_SEM_VIDA, DivinoConfig.Par.igual(4.0));
        m.put(GOLPE_MIN, DivinoConfig.Par.igual(0.004));
        m.put(PROG_MAX_GOLPE, DivinoConfig.Par.igual(1.0));
        m.put(PROG_ESQUECER, DivinoConfig.Par.igual(8_000.0));
        m.put(PROG_GUARDA, DivinoConfig.Par.igual(1.0));
        m.put(FORA_COMBATE, DivinoConfig.Par.igual(15_000.0));
        m.put(ESQUECER_NIVEL, DivinoConfig.Par.igual(4_000.0));
        m.put(RES_NIVEL, new DivinoConfig.Par(0.06, 0.03));
        m.put(RES_MAX, new DivinoConfig.Par(0.18, 0.09));
        m.put(BONUS_NIVEL, new DivinoConfig.Par(0.04, 0.02));
        m.put(BONUS_MAX, new DivinoConfig.Par(0.12, 0.06));
        m.put(ABERTURA_NIVEL, new DivinoConfig.Par(0.03, 0.02));
        m.put(ABERTURA_MAX, new DivinoConfig.Par(0.09, 0.06));
        m.put(ABERTURA_CHEFE, DivinoConfig.Par.igual(0.0));
        m.put(AMOSTRA_MULT, new DivinoConfig.Par(0.8, 0.5));
        m.put(AMOSTRA_RECARGA, new DivinoConfig.Par(10_000.0, 14_000.0));
        m.put(AMOSTRA_ALVO, DivinoConfig.Par.igual(3_000.0));
        m.put(AMOSTRA_CONFIRMA, DivinoConfig.Par.igual(600.0));
        m.put(AMOSTRA_TRAVA, new DivinoConfig.Par(8_000.0, 5_000.0));
        m.put(AMOSTRA_KI, new DivinoConfig.Par(0.04, 0.02));
        m.put(CAUDA_MS, new DivinoConfig.Par(800.0, 600.0));
        m.put(GRACA_POSTURA, new DivinoConfig.Par(0.06, 0.03));
        return Map.copyOf(m);
    }

    public PerfeicaoDivina() { this(GanchosBioServidor.INSTANCIA); }

    /**
     * A null hooks argument falls back to GanchosBio.NENHUM, so later calls through ganchos need
     * no null checks.
     */
    public PerfeicaoDivina(GanchosBio ganchos) { this.ganchos = ganchos == null ? GanchosBio.NENHUM : ganchos; }

    @Override
    public RacaDivina raca() { return RacaDivina.BIO_ANDROIDE; }

    @Override
    public int esquemaPainel() { return ESQUEMA; }

    @Override
    public Map<String, DivinoConfig.Par> numerosPadrao() { return PADROES; }

    @Override
    public EstadoAdaptacao novoEstado(ContextoDivino c) { return new EstadoAdaptacao(); }

    @Override
    public void aoTransformar(ContextoDivino c, EstadoAdaptacao e) {
        // a transformação conta como início de combate
        e.ultimoCombateMs = c.agoraMs();
    }

    @Override
    public void aoPasso(ContextoDivino c, EstadoAdaptacao e, long dt) {
        long agora = c.agoraMs();
        // Brings the state in line with the current clamped limits before anything below reads the
        // levels.
        e.normalizar(nivelMax(c), totalMax(c));
        long esquecer = ms(c, PROG_ESQUECER);
        // PROG_GUARDA is read as a flag: 0.5 or more means progress is kept while the sample lock
        // is active.
        boolean guardaTravada = e.travado(agora) && c.numero(PROG_GUARDA) >= 0.5;
        for (Trilha t : Trilha.TODAS) {
            // While locked, each track's last-hit time moves forward by dt, so the idle clock
            // stands still; otherwise progress idle longer than esquecer is zeroed. For example,
            // with esquecer 8000, a last hit at 10000 and now 18001, progress resets.
            if (guardaTravada) e.ultimoTipoMs[t.ordinal()] += Math.max(0L, dt);
            else if (e.progresso[t.ordinal()] > 0 && agora - e.ultimoTipoMs[t.ordinal()] > esquecer) e.progresso[t.ordinal()] = 0.0;
        }
        // amostra sem acerto confirmado: com o Preço, a cauda fica presa.
        if (e.amostraPendente && agora > e.amostraAte) {
            // A missed sample set amostraAte to the firing time, so the first later tick lands
            // here. A hit waits out the confirmation window, unless the confirming mechanic hit
            // cleared amostraPendente first.
            e.amostraPendente = false;
            if (c.item(ItemKit.PRECO)) {
                long cauda = ms(c, CAUDA_MS, e.amostraPvp);
                if (cauda > 0) { e.caudaAte = agora + cauda; c.evento(EV_AMOSTRA_ERROU, (int) cauda, 0); }
            }
        }
        // fora de combate e sem trava, esquece um nível da trilha mais antiga.
        if (!e.travado(agora) && e.total() > 0 && agora >= proximoEsquecer(c, e)) {
            // At most one level drops per tick, gated by proximoEsquecer. With the defaults, the
            // last combat at 0 and the last drop at 0, the first drop is at 15000 and the next at
            // 19000.
            Trilha caiu = e.perderMaisAntigo();
            e.ultimaQuedaMs = agora;
            if (caiu != null) c.evento(EV_ESQUECEU, caiu.ordinal(), e.nivel(caiu));
        }
    }

    @Override
    public void contribuirCausado(ContextoDivino c, EstadoAdaptacao e, GolpeDivino golpe, PedidosDano pedidos) {
        // Damage the mechanic itself deals, such as the sample, gets no track bonus.
        if (golpe.daMecanica()) return;
        Trilha t = Trilha.de(golpe);
        int n = e.nivel(t);
        if (n <= 0) return;
        // bônus de dano causado com a trilha aprendida
        double bonus = Math.min(n * pos(c.numero(BONUS_NIVEL, golpe.pvp())), pos(c.numero(BONUS_MAX, golpe.pvp())));
        // Bonus is level times the per-level value, capped. For example, level 2 outside PvP gives
        // 2 × 0.04 = 0.08, under the 0.12 cap.
        if (bonus > 0) pedidos.causado(bonus, "adaptacao");
    }

    @Override
    public void contribuirRecebido(ContextoDivino c, EstadoAdaptacao e, GolpeDivino golpe, PedidosDano pedidos) {
        // Hits with no attacker, or from the player, are ignored here and in aoApanhar.
        if (golpe.atacante() == null || golpe.atacante().equals(c.jogadorId())) return;
        Trilha t = Trilha.de(golpe);
        if (t == null) return; // golpe sem trilha
        boolean pvp = golpe.pvp();
        long agora = c.agoraMs();
        boolean precoAtivo = c.item(ItemKit.PRECO);
        // A held tail overrides everything below, including resistance from learned tracks.
        if (precoAtivo && e.caudaPresa(agora)) {
            // cauda presa: recebe a abertura máxima, reduzida contra chefes.
            double abertura = pos(c.numero(ABERTURA_MAX, pvp)) * fatorChefe(c, golpe);
            if (abertura > 0) pedidos.recebido(abertura, "cauda_presa");
            return;
        }
        int n = e.nivel(t);
        if (n > 0) {
            // trilha aprendida: resistência, nunca acima de 90%.
            double easy = Math.min(0.9, pos(c.numero(RES_MAX, pvp)));
            // Example: level 3 outside PvP gives min(3 × 0.06, 0.18) = 0.18. The 0.9 ceiling on
            // the cap keeps some damage through whatever is configured.
            double resist = Math.min(n * pos(c.numero(RES_NIVEL, pvp)), easy);
            // Sent as a negative request, so it lowers incoming damage.
            if (resist > 0) pedidos.recebido(-resist, "adaptacao");
            return;
        }
        // Without the Preço, untrained tracks take no extra damage. With it, the opening scales
        // with the highest level on any track, so it is zero until something is learned.
        if (!precoAtivo) return;
        double abertura = abertura(c, e, pvp);
        if (abertura > 0) abertura *= fatorChefe(c, golpe);
        if (abertura > 0) pedidos.recebido(abertura, "aberto");
    }

    @Override
    public void aoApanhar(ContextoDivino c, EstadoAdaptacao e, GolpeDivino golpe) {
        if (golpe.atacante() == null || golpe.atacante().equals(c.jogadorId())) return;
        long agora = c.agoraMs();
        // Combat time is stamped before the mechanic and suppression filters, so even those hits
        // delay forgetting.
        e.ultimoCombateMs = agora;
        if (golpe.daMecanica() || c.suprimido()) return;
        // Records the attacker as a fallback sample target for aoUsarDom.
        e.contato(golpe.atacante(), golpe.pvp(), agora);
        Trilha trilha = Trilha.de(golpe);
        if (trilha == null) return;
        e.ultimaTrilha = trilha;
        e.ultimoTipoMs[trilha.ordinal()] = agora;
        double peso = peso(c, golpe);
        // The per-attacker memory is updated even while locked or at zero weight; maisUsadaPor
        // reads it when a sample hits at kit level 2 or above.
        e.lembrar(golpe.atacante(), trilha, peso);
        if (peso <= 0 || e.travado(agora)) return;
        int i = trilha.ordinal();
        e.progresso[i] += peso;
        // Carry-over example: 0.7 progress plus 0.5 gives one level and leaves 0.2. If ganhar
        // cannot raise the level, progress is zeroed and the loop stops.
        while (e.progresso[i] >= 1.0) {
            e.progresso[i] -= 1.0;
            if (!ganhar(c, e, trilha)) { e.progresso[i] = 0.0; break; }
        }
    }

    @Override
    public void aoAcertar(ContextoDivino c, EstadoAdaptacao e, GolpeDivino golpe) {
        if (golpe.alvo() == null || golpe.alvo().equals(c.jogadorId())) return;
        long agora = c.agoraMs();
        // Mechanic hits only serve to confirm the sample: it must be pending, on the same target,
        // and carry the sample ability id.
        if (golpe.daMecanica()) {
            if (e.amostraPendente && golpe.alvo().equals(e.amostraAlvo) && ehAmostra(golpe.habilidade())) amostraAcertou(c, e, golpe, agora);
            return;
        }
        // Ordinary hits on others count as combat and refresh the contact used as a sample target.
        e.ultimoCombateMs = agora;
        e.contato(golpe.alvo(), golpe.pvp(), agora);
        // com a Graça, drenos acertados devolvem postura.
        if (Trilha.drenoBio(golpe.habilidade()) && c.item(ItemKit.GRACA) && !c.suprimido()) {
            double g = pos(c.numero(GRACA_POSTURA, golpe.pvp()));
            // The hook receives the fraction capped at 1.0; the event sends it in thousandths, so
            // 0.06 becomes 60.
            if (g > 0 && ganchos.devolverPostura(c, Math.min(1.0, g))) c.evento(EV_POSTURA, (int) Math.round(g * 1000), 0);
        }
    }

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino c, EstadoAdaptacao e, DomEntrada.Acao acao, int duracao) {
        long agora = c.agoraMs();
        // Only one sample at a time; a second use is refused until aoPasso or the confirming hit
        // clears the pending flag.
        if (e.amostraPendente) return ResultadoDom.recusado("ativo");
        ContextoDivino.AlvoVisto visto = c.alvoNaFrente(Double.NaN, MIRA_CONE_GRAUS);
        UUID alvo = visto != null ? visto.id() : e.contato;
        // Without a target in the cone, the last contact is used, but only if it is no older than
        // the target window (3000 ms by default).
        if (visto == null && (e.contato == null || agora - e.contatoMs > ms(c, AMOSTRA_ALVO))) return ResultadoDom.recusado("sem_alvo");
        boolean pvp = visto != null ? visto.jogador() : e.contatoPvp;
        boolean acertou = c.golpear(alvo, pos(c.numero(AMOSTRA_MULT, pvp)), TipoGolpe.STRIKE, ID_AMOSTRA);
        e.amostraPendente = true;
        e.amostraAlvo = alvo;
        e.amostraPvp = pvp;
        // On a hit, the window is at least 50 ms for the confirming mechanic hit to arrive; on a
        // miss, the deadline is now, so the next aoPasso treats it as missed.
        e.amostraAte = acertou ? agora + Math.max(50L, ms(c, AMOSTRA_CONFIRMA, pvp)) : agora;
        // The cooldown applies whether the strike hit or not.
        return ResultadoDom.usado(ms(c, AMOSTRA_RECARGA, pvp));
    }

    private void amostraAcertou(ContextoDivino c, EstadoAdaptacao e, GolpeDivino hit, long agora) {
        e.amostraPendente = false;
        boolean pvp = e.amostraPvp;
        // The track of the last hit received gains a level, if any hit has been recorded.
        Trilha ganhou = e.ultimaTrilha;
        if (ganhou != null) ganhar(c, e, ganhou);
        if (c.nivelKit() >= 2) { // a partir do kit nível 2, ganha também a trilha mais usada pelo alvo.
            Trilha repetida = e.maisUsadaPor(hit.alvo());
            // The event reports the last received track, and the target's most used track only
            // when there was none.
            if (repetida != null) { ganhar(c, e, repetida); if (ganhou == null) ganhou = repetida; }
        }
        long trava = ms(c, AMOSTRA_TRAVA, pvp);
        // The lock stops both progress gain in aoApanhar and forgetting in aoPasso until travaAte.
        e.travaAte = agora + trava;
        e.ultimoCombateMs = agora;
        double ki = pos(c.numero(AMOSTRA_KI, pvp));
        if (ki > 0) ganchos.roubarKi(c, hit.alvo(), Math.min(1.0, ki));
        // The track is sent as ordinal plus one, with 0 for none; the lock duration is already
        // capped at one hour by ms.
        c.evento(EV_AMOSTRA_ACERTOU, ganhou == null ? 0 : ganhou.ordinal() + 1, (int) Math.min(Integer.MAX_VALUE, trava));
    }

    @Override
    public void aoTrocarMundo(ContextoDivino c, EstadoAdaptacao e) {
        // ao trocar de mundo, descarta a amostra pendente e o último contato.
        e.amostraPendente = false;
        // Clearing the target and contact keeps a later use or confirmation from pointing at an
        // entity from the previous world.
        e.amostraAlvo = null;
        e.contato = null;
    }

    // ---- Preço ------------------------------------------------------------------------------
    @Override
    public boolean precoAtivo(ContextoDivino c, EstadoAdaptacao e) {
        return c.item(ItemKit.PRECO) && e.caudaPresa(c.agoraMs());
    }

    @Override
    public long precoRestanteMs(ContextoDivino c, EstadoAdaptacao e) {
        // Zero unless the Preço is held and the tail is still held.
        return precoAtivo(c, e) ? e.caudaAte - c.agoraMs() : 0;
    }

    // ---- TrocaLadoI ------------------------------------------------------------------------
    @Override
    public void aoGuardar(ContextoDivino c, EstadoAdaptacao e, double fracaoPerdida) {
        // Only the latest removal is kept, so devolverPerda can return only what this call took.
        e.perdidos.clear();
        int total = e.total();
        int ficam = PerdaLado.ficam(total, fracaoPerdida);
        // Removes total minus ficam levels, oldest first, recording each so that devolverPerda
        // returns the most recently removed first.
        for (int i = total - ficam; i > 0; i--) { Trilha t = e.perderMaisAntigo(); if (t != null) e.perdidos.add(t); }
        e.contato = null;
    }

    @Override
    public boolean aoRestaurar(ContextoDivino c, EstadoAdaptacao e, long decorridoMs) {
        long agora = c.agoraMs();
        e.normalizar(nivelMax(c), totalMax(c));
        // aplica os esquecimentos que venceram durante a ausência
        for (int i = 0; i < 12 && e.total() > 0; i++) {
            // Replays the drops that fell due while away, never before the lock ends. Each drop is
            // dated at its due time, not now, so spacing is kept. With the last combat at 0, now
            // at 30000 and the defaults, drops land at 15000, 19000, 23000 and 27000, and the loop
            // stops at 31000.
            long limite = Math.max(proximoEsquecer(c, e), e.travaAte);
            if (limite > agora) break;
            e.perderMaisAntigo();
            e.ultimaQuedaMs = limite;
        }
        // Restoration always reports success.
        return true;
    }

    @Override
    public void devolverPerda(ContextoDivino c, EstadoAdaptacao e, double fracaoPerda) {
        int voltam = PerdaLado.voltam(e.perdidos.size(), fracaoPerda);
        // Walks the recorded losses from the end and stops when the budget or the total cap runs
        // out; a track already at max level still uses up one return.
        for (int i = e.perdidos.size() - 1; i >= 0 && voltam > 0 && e.total() < totalMax(c); i--, voltam--) {
            if (e.nivel(e.perdidos.get(i)) < nivelMax(c)) e.ganhar(e.perdidos.get(i), nivelMax(c), totalMax(c));
        }
        // Cleared afterwards, so the same losses cannot be returned twice.
        e.perdidos.clear();
    }

    @Override
    public void aoDestransformar(ContextoDivino c, EstadoAdaptacao e, MotivoFim motivo) { e.zerar(); }

    @Override
    public void visivel(ContextoDivino c, EstadoAdaptacao e, VisivelDados v) {
        long agora = c.agoraMs();
        // Slots 0 to 2 hold the three track levels; slot 3 packs the lock and held-tail flags.
        v.valor(0, e.nivel(Trilha.IMPACTO)).valor(1, e.nivel(Trilha.ENERGIA))
            .valor(2, e.nivel(Trilha.QUEBRA)).bandeiras(3, e.travado(agora), c.item(ItemKit.PRECO) && e.caudaPresa(agora));
    }

    @Override
    public void painel(ContextoDivino c, EstadoAdaptacao e, PainelDados p) {
        long agora = c.agoraMs();
        boolean preco = c.item(ItemKit.PRECO);
        boolean cauda = preco && e.caudaPresa(agora);
        int maiorNivel = e.maiorNivel();
        boolean[] gratis = new boolean[3];
        // A track is marked as open to extra damage when the tail is held, or when the Preço is
        // held, the track is untrained and some other track has a level.
        for (Trilha t : Trilha.TODAS) gratis[t.ordinal()] = cauda || (preco && maiorNivel > 0 && e.nivel(t) == 0);
        boolean travado = e.travado(agora);
        // Shows that levels are draining; this checks only the out-of-combat wait, not the gap
        // between drops.
        boolean desenrolando = !travado && e.total() > 0 && agora - e.ultimoCombateMs >= ms(c, FORA_COMBATE);
        Trilha nova = e.maisAntiga();
        Trilha cristal = e.ultimaTrilha;
        p.valor(0, e.nivel(Trilha.IMPACTO)).valor(1, e.nivel(Trilha.ENERGIA)).valor(2, e.nivel(Trilha.QUEBRA))
            .valor(3, totalMax(c)).valor(4, nivelMax(c))
            .bandeiras(5, travado, cauda, e.amostraPendente, gratis[0], gratis[1], gratis[2], desenrolando, preco)
            .valor(6, nova == null ? 0 : nova.ordinal() + 1)
            .valor(7, cristal == null ? 0 : cristal.ordinal() + 1);
        // Progress is shown in quarters from 0 to 3, so 0.6 gives floor(2.4) = 2.
        for (Trilha t : Trilha.TODAS) p.valor(8 + t.ordinal(), (int) Math.max(0, Math.min(3, Math.floor(e.progresso[t.ordinal()] * 4))));
        // Deadlines are 0 when inactive. Slot 14 is the current opening in thousandths, using the
        // maximum while the tail is held.
        p.prazo(11, travado ? e.travaAte : 0).prazo(12, cauda ? e.caudaAte : 0)
            .prazo(13, desenrolando ? proximoEsquecer(c, e) : 0)
            .valor(14, (int) Math.round((cauda ? pos(c.numero(ABERTURA_MAX)) : abertura(c, e, c.emPvp())) * 1000));
    }

    /** Ganha um nível na trilha, avisa a subida e a queda de outra trilha; diz se subiu. */
    private static boolean ganhar(ContextoDivino c, EstadoAdaptacao e, Trilha t) {
        // The state may drop a level from another track to stay within totalMax; that drop is
        // announced before the rise.
        EstadoAdaptacao.Ganho ganho = e.ganhar(t, nivelMax(c), totalMax(c));
        if (ganho.caiu() != null) c.evento(EV_CAIU, ganho.caiu().ordinal(), e.nivel(ganho.caiu()));
        if (ganho.subiu()) c.evento(EV_SUBIU, t.ordinal(), e.nivel(t));
        return ganho.subiu();
    }

    /** Progresso que um golpe dá: fração da vida máxima por nível, limitado por golpe.
     *  Sem vida máxima válida, conta golpes.  */
    double peso(ContextoDivino c, GolpeDivino golpe) {
        boolean pvp = golpe.pvp();
        double cap = pos(c.numero(PROG_MAX_GOLPE, pvp));
        double vida = ganchos.vidaMaxima(c);
        double dano = golpe.valor() == null ? 0 : golpe.valor().doubleValue();
        // Zero, negative, NaN or infinite damage gives no progress.
        if (dano <= 0 || !Double.isFinite(dano)) return 0.0;
        if (vida <= 0 || !Double.isFinite(vida)) { // sem saúde mensurável, conta golpes, não dano bruto
            double golpes = c.numero(GOLPES_SEM_VIDA, pvp);
            // Without a usable max health, each hit counts as 1/golpes, so the default 4 gives
            // 0.25 per hit; a value below 1 disables progress.
            return golpes >= 1.0 ? Math.min(cap, 1.0 / golpes) : 0.0;
        }
        double fracao = dano / vida;
        // Example: with 100 max health, 0.3 damage is 0.003 of it, below 0.004, so it is ignored.
        if (fracao < pos(c.numero(GOLPE_MIN, pvp))) return 0.0; // golpes pequenos demais não contam
        double base = c.numero(FRACAO_NIVEL, pvp);
        if (!(base > 0)) return 0.0;
        // Example: 5 damage on 100 health is 0.05 of it; divided by 0.08 per level that gives
        // 0.625 progress, capped at PROG_MAX_GOLPE.
        return Math.max(0.0, Math.min(cap, fracao / base));
    }

    /** Dano extra recebido pela abertura, conforme o maior nível aprendido. */
    private static double abertura(ContextoDivino c, EstadoAdaptacao e, boolean pvp) {
        int niveis = e.maiorNivel();
        if (niveis <= 0) return 0.0;
        // Example: highest level 2 outside PvP gives min(2 × 0.03, 0.09) = 0.06.
        return Math.min(niveis * pos(c.numero(ABERTURA_NIVEL, pvp)), pos(c.numero(ABERTURA_MAX, pvp)));
    }

    /** Fator da abertura contra golpes de chefe; 1 para os demais. */
    private double fatorChefe(ContextoDivino c, GolpeDivino golpe) {
        if (!ganchos.golpeDeChefe(c, golpe)) return 1.0;
        // Always read with the non-PvP value and clamped to 0..1; the default 0 removes the
        // opening against bosses entirely.
        return Math.max(0.0, Math.min(1.0, c.numero(ABERTURA_CHEFE, false)));
    }

    /** Próximo esquecimento: após o tempo fora de combate e o intervalo desde a última queda. */
    private static long proximoEsquecer(ContextoDivino c, EstadoAdaptacao e) {
        // Both conditions must hold, and drops are at least 250 ms apart even if ESQUECER_NIVEL is
        // set lower.
        return Math.max(e.ultimoCombateMs + ms(c, FORA_COMBATE), e.ultimaQuedaMs + Math.max(250, ms(c, ESQUECER_NIVEL)));
    }

    /** Reconhece a habilidade da amostra, com ou sem prefixo. */
    static boolean ehAmostra(String habilidade) {
        // Also accepts ids with a namespace before a colon that end in the sample id.
        return habilidade != null && (habilidade.equals(ID_AMOSTRA) || habilidade.endsWith(":" + ID_AMOSTRA));
    }

    // ---- números com piso e teto ----------------------------------------------------------
    static int nivelMax(ContextoDivino c) { return (int) Math.max(1, Math.min(5, c.numero(NIVEL_MAX))); }

    /**
     * Clamped to 1..12 and truncated, just as nivelMax above is clamped to 1..5; aoRestaurar's 12
     * iterations match this ceiling.
     */
    static int totalMax(ContextoDivino c) { return (int) Math.max(1, Math.min(12, c.numero(TOTAL_MAX))); }

    /**
     * Clamped to 0..3,600,000 ms; a NaN number passes through Math.max and min as NaN and casts to
     * 0.
     */
    private static long ms(ContextoDivino c, String id) { return (long) Math.max(0, Math.min(3_600_000, c.numero(id))); }

    private static long ms(ContextoDivino c, String id, boolean pvp) { return (long) Math.max(0, Math.min(3_600_000, c.numero(id, pvp))); }

    /**
     * NaN, infinite, zero and negative numbers all become 0, which turns off the feature that
     * reads them.
     */
    private static double pos(double v) { return Double.isFinite(v) && v > 0 ? v : 0.0; }

    /** Abertura do cone de mira da amostra, em graus. */
    static final double MIRA_CONE_GRAUS = 20.0;
}
