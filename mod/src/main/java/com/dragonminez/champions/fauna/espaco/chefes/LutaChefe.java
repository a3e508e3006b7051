package com.dragonminez.champions.fauna.espaco.chefes;

import com.dragonminez.champions.bosses.comum.ContaGolpes;
import com.dragonminez.champions.bosses.comum.ContaLuta;
import com.dragonminez.champions.bosses.comum.Medalha;
import com.dragonminez.champions.bosses.comum.TipoGolpe;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;

/**
 * Motor da luta de chefe. A classe abstrata traz o que é igual em qualquer chefe:
 * o tempo dos golpes, os pontos de ataque do corpo, a placa que conta o dano e o fim
 * da luta. O comportamento de um chefe em si mora nas subclasses.
 */
public abstract class LutaChefe {

    public final ChefeDef def;
    public final String lugar;
    /** a conta da luta: barra do corpo, golpes, presença e medalhas. */
    public final ContaLuta luta;
    public final ContaLuta.Regras regras;
    public final RelogioGolpes relogio = new RelogioGolpes();
    /** o que Regras.ler recusou ao ler a conta do chefe. */
    public final List<String> recusadosConta;

    protected final OssosGeo ossos;
    protected final SplittableRandom rnd;
    protected final Parado parado = new Parado();
    protected final List<Ponto> pontos = new ArrayList<>();

    // esqueleto e a base do próprio chefe no espaço
    protected V3 pos;
    protected double yaw;
    /** laço do corpo, usado quando nenhum clipe está tocando. */
    protected String laco = "";
    protected String clipe = "";
    protected long clipeDesde;

    // fase e a luta
    protected int fase;
    protected boolean acabou;
    protected boolean vitoria;
    protected long acabouEm;
    protected long inicioMs;
    protected long comAlguemMs;
    protected long proximaPresenca;
    protected long proximaAmostra;
    protected long proximoSegue;

    // contas que perderam a parte e já não contam dano
    protected final Set<String> perderam = new HashSet<>();

    // o golpe em curso, as formas dele e o alvo
    protected ChefeDef.Golpe golpe;
    protected final List<Forma> formas = new ArrayList<>();
    protected String alvo = "";

    // cada aviso ganha um id próprio
    private int seq;
    private String avisoId = "";

    // jogadores já vistos nesta luta
    private final Set<String> vistos = new HashSet<>();

    private long ultimoPasso;

    protected LutaChefe(ChefeDef def, String lugar, V3 pos, double yaw, OssosGeo ossos, long agoraMs, long semente) {
        this.def = def;
        this.lugar = lugar;
        this.pos = pos;
        this.yaw = yaw;
        this.ossos = ossos;
        this.rnd = new SplittableRandom(semente);

        // regras da conta: os padrões com a conta do chefe por cima
        List<String> inv = new ArrayList<>();
        this.regras = ContaLuta.Regras.ler(contaComPadrao(def.conta), null, inv);
        // An immutable copy of what Regras.ler refused.
        this.recusadosConta = List.copyOf(inv);
        this.luta = new ContaLuta(new ContaGolpes(), regras);
        this.luta.iniciar(1.0, 1.0, agoraMs);
        this.ultimoPasso = agoraMs;
        this.comAlguemMs = agoraMs;
        this.inicioMs = agoraMs;

        // Each point's index follows the order of def.pontos; golpe and aceita use that same
        // index.
        int i = 0;
        for (ChefeDef.PontoFraco p : def.pontos) {
            pontos.add(new Ponto(i++, p.osso(), papelDe(p.osso()), p.largura(), p.altura(), p.reserva()));
        }
        // Points already have a world position before the first tick.
        atualizarPontos(agoraMs);
    }

    /** Valores padrão da conta; as chaves da conta do chefe substituem os padrões. */
    static JsonObject contaComPadrao(JsonObject conta) {
        JsonObject j = new JsonObject();
        j.addProperty("golpes_por_lutador", 260);
        j.addProperty("regua_bronze", 15);
        j.addProperty("regua_prata", 50);
        j.addProperty("regua_ouro", 120);
        j.addProperty("minimo_no_boss", 10);
        j.addProperty("minimo_ativo_ms", 45_000);
        j.addProperty("piso_barra", 0.01);
        if (conta != null) {
            for (Map.Entry<String, JsonElement> e : conta.entrySet()) {
                // deepCopy keeps later changes to the result from reaching def.conta.
                j.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return j;
    }

    /** papel de cada ponto pelo osso; por padrão todo ponto é corpo. */
    protected Papel papelDe(String osso) {
        return Papel.CORPO;
    }

    protected abstract void mover(long agoraMs, long dt, Cena cena, Saida saida);
    protected abstract void mecanica(long agoraMs, Cena cena, Saida saida);
    protected abstract List<Forma> formasDe(ChefeDef.Golpe golpe, Cena.Lutador alvo, Cena cena, long agoraMs);

    /** a maior fuga entre as formas do golpe. */
    protected double fugaDe(ChefeDef.Golpe golpe, List<Forma> formas, Cena cena) {
        double fuga = 0.0;
        for (Forma f : formas) fuga = Math.max(fuga, AvisoFuga.fuga(f));
        return fuga;
    }

    /** dá dano em quem está dentro da forma; devolve quem levou o golpe. */
    protected List<String> impacto(ChefeDef.Golpe g, int pulso, Cena cena, long agoraMs, Saida saida) {
        List<String> acertados = new ArrayList<>();
        for (Cena.Lutador l : cena.lutadores) {
            if (!l.podeApanhar() || !dentro(l.pos())) continue;
            saida.ferir(l.id(), g.dano(), g.ki(), g.id());
            if (g.empurrao() > 0) saida.lancar(l.id(), lancamento(l.pos(), centroDasFormas(), g.empurrao()));
            acertados.add(l.id());
        }
        return acertados;
    }

    /** fração do dano que o ponto deixa passar; por padrão passa tudo. */
    protected double filtro(Ponto p, V3 atacante, long agoraMs) {
        return 1.0;
    }

    /** o golpe bateu num ponto e o filtro barrou. */
    protected void aoDefletido(String quem, long agoraMs, Saida saida) {
    }

    /** golpe num ponto que não é corpo; devolve os golpes válidos. */
    protected double golpeEspecial(Ponto p, String quem, TipoGolpe tipo, ContaLuta.Canal canal,
            String habilidade, BigDecimal bruto, ContaLuta.Reguas r, boolean atrasado, long agoraMs, Saida saida) {
        return 0.0;
    }

    protected void aoVencer(long agoraMs, Saida saida) {
    }

    protected void aoMudarFase(int de, int para, long agoraMs, Saida saida) {
        ChefeDef.Fase f = def.fase(para);
        if (f != null && !f.clipe().isEmpty()) tocar(f.clipe(), agoraMs, saida);
        // After a phase change the boss waits 1500 ms before the next golpe.
        relogio.respiro(agoraMs, 1500);
    }

    protected void aoEtapa(ChefeDef.Golpe g, String etapa, int pulso, Cena cena, long agoraMs, Saida saida) {
    }

    protected boolean podeGolpear(long agoraMs, Cena cena) {
        return true;
    }

    /** se o golpe pode ser usado contra esse alvo agora. */
    protected boolean golpeValido(ChefeDef.Golpe g, Cena.Lutador alvo, Cena cena, long agoraMs) {
        return true;
    }

    protected Cena.Lutador escolherAlvo(List<Cena.Lutador> validos) {
        // With more than one valid target, two draws in three take the nearest one (ties keep the
        // earlier in the list) and the third draw picks uniformly at random. A single target is
        // always returned as is.
        if (validos.size() != 1 && rnd.nextInt(3) != 0) {
            Cena.Lutador melhor = validos.get(0);
            for (Cena.Lutador l : validos) if (l.pos().dist2(pos) < melhor.pos().dist2(pos)) melhor = l;
            return melhor;
        }
        return validos.get(rnd.nextInt(validos.size()));
    }

    protected String clipeQuebra() {
        return def.id + ".quebra";
    }

    /**
     * Um tique da luta. Aqui se anda, se vira, se pesa o ataque, se planta o aviso e
     * se ouve as etapas.
     */
    public final void passo(long agoraMs, Cena cena, Saida saida) {
        // An ended fight ignores ticks; vencer and abandonada set this flag.
        if (acabou) return;
        // A clock that moves backwards gives dt 0 instead of a negative value.
        long dt = Math.max(0, agoraMs - ultimoPasso);
        ultimoPasso = agoraMs;

        luta.passo(agoraMs);
        if (!cena.vazia()) comAlguemMs = agoraMs;

        // Position samples every 250 ms and presence every 1000 ms. With the markers at zero, both
        // run on the first tick.
        if (agoraMs >= proximaAmostra) {
            proximaAmostra = agoraMs + 250;
            for (Cena.Lutador l : cena.lutadores) {
                parado.amostra(l.id(), l.pos(), agoraMs);
                luta.lutador(l.id()).atividade.amostra(l.pos().x(), l.pos().y(), l.pos().z(),
                        l.yaw(), l.pitch(), agoraMs);
            }
        }
        if (agoraMs >= proximaPresenca) {
            proximaPresenca = agoraMs + 1_000;
            for (Cena.Lutador l : cena.lutadores) {
                boolean ativo = l.podeApanhar() && luta.lutador(l.id()).atividade.ativo(agoraMs, regras.afkMs);
                luta.presenca(l.id(), ativo, (ContaLuta.Reguas) null, agoraMs);
            }
        }

        mover(agoraMs, dt, cena, saida);

        // fase pela fração da barra; só avança
        int f = def.faseDa(luta.fracao());
        if (f > fase) {
            int de = fase;
            fase = f;
            aoMudarFase(de, f, agoraMs, saida);
        }

        // The listener captures the scene and time of this tick.
        RelogioGolpes.Ouvinte o = (gid, ev, pulso) -> etapa(gid, ev, pulso, cena, agoraMs, saida);
        relogio.passo(agoraMs, o);

        // durante o aviso, antes da trava, as formas seguem o alvo a cada 250 ms
        if (golpe != null && relogio.noAviso() && !relogio.travado() && agoraMs >= proximoSegue) {
            proximoSegue = agoraMs + 250;
            seguir(cena, agoraMs, saida);
        }

        // A new golpe is chosen only when the relogio allows it and the subclass agrees.
        if (relogio.podeComecar(agoraMs) && podeGolpear(agoraMs, cena)) escolher(agoraMs, cena, saida);
        mecanica(agoraMs, cena, saida);
        atualizarPontos(agoraMs);

        // The 1e-9 margin counts as victory a fraction that rounding leaves just above the floor.
        if (luta.fracao() <= regras.pisoBarra + 1e-9) vencer(agoraMs, saida);
    }

    private void escolher(long agoraMs, Cena cena, Saida saida) {
        ChefeDef.Fase f = def.fase(fase);
        if (f == null) return;
        List<Cena.Lutador> validos = new ArrayList<>();
        for (Cena.Lutador l : cena.lutadores) if (l.podeApanhar()) validos.add(l);
        if (validos.isEmpty()) return;

        Cena.Lutador t = escolherAlvo(validos);
        double dist = t.pos().dist(pos);

        int total = 0;
        List<ChefeDef.Golpe> cand = new ArrayList<>();
        List<Integer> pesos = new ArrayList<>();
        for (Map.Entry<String, Integer> e : f.pesos().entrySet()) {
            ChefeDef.Golpe g = def.golpes.get(e.getKey());
            if (g == null || !relogio.pronto(g.id(), agoraMs)) continue;
            if (dist < g.alcanceMin() || dist > g.alcanceMax()) continue;
            if (!golpeValido(g, t, cena, agoraMs)) continue;
            cand.add(g);
            pesos.add(e.getValue());
            total += e.getValue();
        }
        // No usable golpe for this target and distance: a 500 ms pause keeps the choice from being
        // retried on every tick.
        if (cand.isEmpty() || total <= 0) {
            relogio.respiro(agoraMs, 500);
            return;
        }
        // Weighted draw over the candidates. With weights 3 and 1 (total 4), a draw of 0 to 2
        // picks the first and a draw of 3 picks the second. The last candidate is the fallback if
        // the loop never goes below zero.
        int sorteio = rnd.nextInt(total);
        ChefeDef.Golpe g = cand.get(cand.size() - 1);
        for (int i = 0; i < cand.size(); i++) {
            sorteio -= pesos.get(i);
            if (sorteio < 0) {
                g = cand.get(i);
                break;
            }
        }
        comecar(g, t, cena, agoraMs, saida, f);
    }

    /**
     * Começa um golpe contra o alvo; devolve false se o golpe tem tipo de forma mas
     * nenhuma forma saiu.
     */
    protected final boolean comecar(ChefeDef.Golpe g, Cena.Lutador t, Cena cena, long agoraMs,
            Saida saida, ChefeDef.Fase fase) {
        List<Forma> fs = formasDe(g, t, cena, agoraMs);
        if (fs == null) fs = List.of();
        // golpe com tipo de forma mas sem formas não começa
        if (fs.isEmpty() && Forma.tipoValido(g.forma())) return false;
        this.golpe = g;
        // A null target is allowed and leaves alvo empty.
        this.alvo = t == null ? "" : t.id();
        this.formas.clear();
        this.formas.addAll(fs);
        long aviso = AvisoFuga.ms(fugaDe(g, fs, cena), cena.lento, g.avisoMin(), g.avisoMax());
        ChefeDef.Fase fz = fase == null ? def.fase(this.fase) : fase;
        // Interval drawn inclusively in [intervaloMin, intervaloMax]. With 2000 and 3000,
        // nextLong(1001) adds 0 to 1000. Without a phase it is a fixed 3000 ms.
        long iv = fz == null ? 3_000
                : fz.intervaloMin() + (fz.intervaloMax() > fz.intervaloMin()
                ? rnd.nextLong(fz.intervaloMax() - fz.intervaloMin() + 1) : 0);
        // cena reduzida alonga o intervalo entre golpes
        if (cena.reduzido) iv = Math.round(iv * 1.3);
        // seq is incremented before use, so the first id ends in ":1". Each golpe gets its own id
        // even when the golpe repeats.
        avisoId = def.id + "#" + lugar + ":" + g.id() + ":" + (++seq);
        // The first follow happens 250 ms after the start, not right away.
        proximoSegue = agoraMs + 250;
        relogio.comecar(new RelogioGolpes.Plano(g.id(), aviso, g.trava(), g.viagem(),
                g.impacto(), g.pulsos(), g.recupera(), g.cooldown()), agoraMs, iv,
                (gid, ev, pulso) -> etapa(gid, ev, pulso, cena, agoraMs, saida));
        return true;
    }

    private void etapa(String gid, String ev, int pulso, Cena cena, long agoraMs, Saida saida) {
        // An event can belong to a golpe that is no longer the current one. In that case it is
        // looked up by id in def.golpes.
        ChefeDef.Golpe g = golpe != null && golpe.id().equals(gid) ? golpe : def.golpes.get(gid);
        if (g == null) return;
        switch (ev) {
            case "aviso" -> {
                if (!g.clipeAviso().isEmpty()) tocar(g.clipeAviso(), agoraMs, saida);
                // Without a plan in the relogio, the fx duration falls back to avisoMin.
                if (!formas.isEmpty()) saida.fx(avisoFx("aviso", g, agoraMs, relogio.plano() == null ? g.avisoMin() : relogio.plano().avisoMs()));
            }
            case "trava" -> {
                if (!formas.isEmpty()) saida.fx(avisoFx("trava", g, agoraMs, 0));
            }
            case "solta" -> {
                if (!g.clipeSolta().isEmpty()) tocar(g.clipeSolta(), agoraMs, saida);
            }
            case "impacto" -> {
                impacto(g, pulso, cena, agoraMs, saida);
                // Damage applies on every pulse, but the impact fx goes out only on pulse 0.
                if (pulso == 0 && !formas.isEmpty()) saida.fx(avisoFx("impacto", g, agoraMs, 0));
            }
            case "fim", "quebrado" -> {
                if (!formas.isEmpty()) saida.fx(avisoFx("fim", g, agoraMs, 0));
                // Identity comparison: the "fim" of an earlier golpe does not clear the forms and
                // target of the golpe now in progress.
                if (golpe == g) {
                    golpe = null;
                    formas.clear();
                    alvo = "";
                }
            }
            default -> {
            }
        }
        aoEtapa(g, ev, pulso, cena, agoraMs, saida);
    }

    /** recalcula as formas do golpe na posição atual do alvo. */
    protected void seguir(Cena cena, long agoraMs, Saida saida) {
        Cena.Lutador t = cena.lutador(alvo);
        if (t == null || golpe == null) return;
        List<Forma> fs = formasDe(golpe, t, cena, agoraMs);
        // If the recomputation yields no form, the previous forms stay as they are.
        if (fs == null || fs.isEmpty()) return;
        formas.clear();
        formas.addAll(fs);
        saida.fx(avisoFx("segue", golpe, agoraMs, 0));
    }

    /** está numa das formas do golpe. */
    public boolean dentro(V3 p) {
        for (Forma f : formas) if (f.dentro(p)) return true;
        return false;
    }

    protected V3 centroDasFormas() {
        // Without forms, the centre of the push is the boss's own base.
        if (formas.isEmpty()) return pos;
        V3 c = V3.ZERO;
        for (Forma f : formas) c = c.mais(f.c());
        return c.vezes(1.0 / formas.size());
    }

    /** empurra quem levou o golpe para longe de "de"; o y levanta para tirar do chão. */
    public static V3 lancamento(V3 alvo, V3 de, double forca) {
        // The force is clamped to [0, 1.8]. The push always lifts at least 0.15 in y, even when
        // the direction points down.
        V3 d = alvo.menos(de).norm(new V3(0, 1, 0));
        double f = Math.max(0.0, Math.min(1.8, forca));
        V3 v = d.vezes(f);
        if (v.y() < 0.15) v = new V3(v.x(), 0.15, v.z());
        return v;
    }

    // ================= dano =================

    /** Um golpe num ponto do chefe; devolve os golpes válidos. */
    public double golpe(int indice, String quem, TipoGolpe tipo, ContaLuta.Canal canal, String habilidade,
            BigDecimal bruto, ContaLuta.Reguas r, boolean atrasado, V3 atacante, long agoraMs, Saida saida) {
        // Returns 0 when the fight has ended, with no author, for an account that lost its share,
        // or for an index out of range.
        if (acabou || quem == null || perderam.contains(quem) || indice < 0 || indice >= pontos.size()) return 0.0;
        Ponto p = pontos.get(indice);
        double f = aceita(indice, quem, atacante, agoraMs, saida);
        // The negated comparison also rejects NaN.
        if (!(f > 0)) return 0.0;
        // Points that are not body points do not go through luta.golpe; only golpeEspecial decides
        // what they are worth.
        if (p.papel != Papel.CORPO) return golpeEspecial(p, quem, tipo, canal, habilidade, bruto, r, atrasado, agoraMs, saida);

        ContaLuta.Efeito e = luta.golpe(quem, tipo, canal, habilidade, bruto, r, atrasado, f, agoraMs);
        return e.validos;
    }

    /** o filtro do ponto, ligado. >0 passa com esse multiplicador; 0 defletiu. */
    public double aceita(int indice, String quem, V3 atacante, long agoraMs, Saida saida) {
        if (acabou || indice < 0 || indice >= pontos.size()) return 0.0;
        Ponto p = pontos.get(indice);
        if (!p.ativo) return 0.0;
        double f = filtro(p, atacante, agoraMs);
        // The negated comparison also treats NaN as a deflection.
        if (!(f > 0)) {
            // Deflection fx and aoDefletido run at most once every 150 ms, shared by all points
            // and attackers. With quem null the deflection is silent.
            if (quem != null && agoraMs - ultimoDefletido >= 150) {
                ultimoDefletido = agoraMs;
                JsonObject o = fx("defletido", agoraMs);
                o.add("c", Forma.vec(p.pos));
                saida.fx(o);
                aoDefletido(quem, agoraMs, saida);
            }
            return 0.0;
        }
        return f;
    }

    /**
     * Starts far in the past so the first deflection always emits fx, and Long.MIN_VALUE / 2 keeps
     * agoraMs minus this value from overflowing.
     */
    private long ultimoDefletido = Long.MIN_VALUE / 2;

    /** a conta perde a parte: zera os golpes dela e fica fora dos resultados. */
    public void perdeParte(String conta) {
        // Added to the set even when the account has no Parte yet, so later hits from that account
        // already count for nothing.
        perderam.add(conta);
        ContaGolpes.Parte p = luta.conta.existente(conta);
        if (p != null) {
            p.golpesNoBoss = 0;
            p.golpesOutros = 0;
            p.papeis.clear();
        }
    }

    // ================= fim da luta =================

    private void vencer(long agoraMs, Saida saida) {
        // Order: zero the bar, mark it ended, then cancel the relogio with an empty listener. The
        // cancel's "fim" does not pass through etapa, and the fx and clip go out last.
        luta.zerar();
        acabou = true;
        vitoria = true;
        acabouEm = agoraMs;
        relogio.cancelar("fim", (gid, ev, pu) -> {
        });
        formas.clear();
        golpe = null;
        aoVencer(agoraMs, saida);
        tocar(clipeQuebra(), agoraMs, saida);
        saida.fx(fx("quebra", agoraMs));
    }

    public boolean barraVisivel() {
        return true;
    }

    /** estado passado a laco(); por padrão 0. */
    public int estadoLaco() {
        return 0;
    }

    /** Nome do laço de animação de cada chefe, pelo estado. */
    public static String laco(String chefe, int estado) {
        // A null chefe falls to the "vivo" default.
        return switch (chefe == null ? "" : chefe) {
            case "mae_tear" -> "tece";
            case "arado" -> estado == 1 ? "vira" : "avanca";
            case "fornalha" -> "gira";
            case "engodo" -> estado == 1 ? "presa_vivo" : "isca_vivo";
            default -> "vivo";
        };
    }

    /** sem ninguém na cena por tempo demais, a luta some e ninguém saiu com nada. */
    public boolean abandonada(long agoraMs, long semNinguemMs) {
        // Only marks abandonment if the fight has not ended yet. A won fight returns false here.
        if (!acabou && agoraMs - comAlguemMs >= semNinguemMs) {
            acabou = true;
            vitoria = false;
            acabouEm = agoraMs;
        }
        return acabou && !vitoria;
    }

    public boolean acabou() {
        return acabou;
    }

    public boolean vitoria() {
        return vitoria;
    }

    public long acabouEm() {
        return acabouEm;
    }

    /** o placar de quem participou, sem quem perdeu a parte. */
    public List<Resultado> resultados() {
        List<Resultado> r = new ArrayList<>();
        for (ContaGolpes.Parte p : luta.conta.todas()) {
            if (perderam.contains(p.conta)) continue;
            Medalha m = luta.conta.medalha(p.conta, regras.bronze, regras.prata, regras.ouro);
            r.add(new Resultado(p.conta, p.nome, m, p.total(), p.golpesNoBoss, p.ativoMs));
        }
        return r;
    }

    public record Resultado(String conta, String nome, Medalha medalha, double golpes, double golpesNoBoss, long ativoMs) {
    }

    // ================= esqueleto =================

    public V3 pos() {
        return pos;
    }

    public double yaw() {
        return yaw;
    }

    public int fase() {
        return fase;
    }

    public List<Ponto> pontos() {
        return Collections.unmodifiableList(pontos);
    }

    public Ponto ponto(int i) {
        // An index out of range returns null, not an exception.
        return i >= 0 && i < pontos.size() ? pontos.get(i) : null;
    }

    public List<Forma> formas() {
        return Collections.unmodifiableList(formas);
    }

    public String golpeAtual() {
        return golpe == null ? "" : golpe.id();
    }

    public String clipeAtual() {
        return clipe;
    }

    protected void tocar(String c, long agoraMs, Saida saida) {
        clipe = c == null ? "" : c;
        clipeDesde = agoraMs;
        saida.clipe(clipe);
    }

    /**
     * Troca a posição reserva de um ponto pela vinda do modelo e recalcula os pontos;
     * valores não finitos são ignorados.
     */
    public void reservaDoCorpo(int indice, V3 modelo, long agoraMs) {
        if (modelo == null || indice < 0 || indice >= pontos.size()) return;
        // Rejects NaN and infinities so a bad model value does not spread into the point
        // positions.
        if (!Double.isFinite(modelo.x()) || !Double.isFinite(modelo.y()) || !Double.isFinite(modelo.z())) return;
        pontos.get(indice).reserva = modelo;
        atualizarPontos(agoraMs);
    }

    /**
     * Posição de cada ponto pelo osso no clipe atual ou no laço, levada para o mundo
     * com a base e o giro do chefe; sem osso, usa a reserva.
     */
    protected void atualizarPontos(long agoraMs) {
        // o clipe vale enquanto dura ou se for em laço; depois volta o laço do corpo
        String c = laco;
        double t = (agoraMs - inicioMs) / 1000.0;
        if (!clipe.isEmpty() && ossos != null && ossos.temClipe(clipe)) {
            double tc = (agoraMs - clipeDesde) / 1000.0;
            // The clip counts while it is within its duration or if it loops. Otherwise the body
            // loop is used, with time counted from the start of the fight.
            if (tc <= ossos.duracao(clipe) || ossos.laco(clipe)) {
                c = clipe;
                t = tc;
            }
        }
        for (Ponto p : pontos) {
            // An empty clip name goes to posicao as null.
            V3 m = ossos != null && ossos.tem(p.osso) ? ossos.posicao(p.osso, c.isEmpty() ? null : c, t) : null;
            // A bone that does not exist or has no position falls back to the reserve point.
            if (m == null) m = p.reserva;
            p.pos = OssosGeo.noMundo(pos, yaw, m);
        }
    }

    // ================= pontos =================

    public enum Papel {
        /** dano direto: é o que a barra mede. */
        CORPO,
        /** ponto especial; a classe concreta diz o que ele faz em golpeEspecial. */
        AMARRA
    }

    /** Um ponto de acerto do chefe, preso a um osso. */
    public static final class Ponto {
        public final int indice;
        public final String osso;
        public final Papel papel;
        public final double largura;
        public final double altura;
        /** posição no modelo quando o osso não dá uma. */
        V3 reserva;
        public V3 pos = V3.ZERO;
        public boolean ativo = true;
        // vida própria de pontos especiais
        public double vida;
        public double vidaMax;

        Ponto(int indice, String osso, Papel papel, double largura, double altura, V3 reserva) {
            this.indice = indice;
            this.osso = osso;
            this.papel = papel;
            this.largura = largura;
            this.altura = altura;
            this.reserva = reserva;
        }
    }

    // ================= fx =================

    protected JsonObject fx(String tipo, long agoraMs) {
        JsonObject o = new JsonObject();
        o.addProperty("fx", tipo);
        o.addProperty("chefe", def.id);
        o.addProperty("lugar", lugar);
        o.addProperty("agoraMs", agoraMs);
        return o;
    }

    /** fx do aviso com a etapa, os tempos do plano e as formas do golpe. */
    protected JsonObject avisoFx(String etapa, ChefeDef.Golpe g, long agoraMs, long durMs) {
        JsonObject o = fx("aviso", agoraMs);
        RelogioGolpes.Plano p = relogio.plano();
        o.addProperty("id", avisoId);
        o.addProperty("etapa", etapa);
        o.addProperty("golpe", g.id());
        // início do plano em curso, ou agora se não houver plano
        o.addProperty("iniMs", p == null ? agoraMs : relogio.inicioMs());
        // With a plan, the duration sent is aviso plus travel, not aviso alone.
        long aviso = p == null ? durMs : p.avisoMs() + p.viagemMs();
        if (aviso > 0) o.addProperty("durMs", aviso);
        // trava is clamped to [0, 1]. With avisoMs 2000 and trava 0.6, travaMs is 1200.
        if (p != null) o.addProperty("travaMs", Math.round(p.avisoMs() * Math.max(0, Math.min(1, p.trava()))));
        // The colour goes out as six uppercase hex digits: 0xFF8800 becomes "#FF8800".
        o.addProperty("cor", String.format("#%06X", def.cor));
        JsonArray fs = new JsonArray();
        for (Forma f : formas) fs.add(f.json());
        o.add("formas", fs);
        return o;
    }

    /** o id do aviso da vez. */
    protected String avisoId() {
        return avisoId;
    }

    /** true só na primeira vez que o jogador é visto nesta luta. */
    protected boolean primeiraVista(String jogador) {
        // Set.add returns true only for a player not yet in the set.
        return vistos.add(jogador);
    }
}
