/*
 * Holds the client-side state of the Herdeiro cycle HUD and updates it from incoming
 * HerdeiroEvento effects. estado copies the tree and the player's owned passive levels from a
 * model, while receber decodes each fx into per-target ruins, rhythm level, sprouts and passive
 * flash timestamps, and any event touching the player refreshes combateMs. The read methods take a
 * caller-supplied time and drop expired ruins, sprouts and flashes as they go, so reads also
 * mutate the maps. limpar resets combat state but keeps arvore, acordada and the owned passive
 * map.
 */
package com.dragonminez.champions.herdeiro.cliente;

import com.dragonminez.champions.herdeiro.HerdeiroArvore;
import com.dragonminez.champions.herdeiro.HerdeiroConfig;
import com.dragonminez.champions.herdeiro.HerdeiroEvento;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Estado visual do HUD; despacha FX para o caminho de cada passiva. */
public final class HerdeiroHudEstado {

    /**
     * The HUD stays fully visible for COMBATE_MS after the last activity, then fades out over
     * SOME_MS.
     */
    public static final long COMBATE_MS = 6000L;
    public static final long SOME_MS = 900L;
    /**
     * A passive flash lasts PASSIVA_MS in total, with its first POP_MS at full brightness and
     * pulsing.
     */
    public static final long PASSIVA_MS = 1900L;
    public static final long POP_MS = 260L;

    public String arvore = "";
    public boolean acordada;
    private final Map<String, Integer> minhas = new LinkedHashMap<>();
    private final Map<Integer, Ruina> ruinas = new HashMap<>();
    private int ultimoAlvo = -1;
    public int nivel, notas;
    public boolean trav;
    public long ultAcertoMs = -1L, ritmoMs = -1L;
    private final Map<Integer, Broto> brotos = new LinkedHashMap<>();
    private final Map<String, Long> passivas = new HashMap<>();
    /**
     * A quarter of Long.MIN_VALUE keeps agora - combateMs from overflowing while making idle time
     * huge, so the HUD starts hidden.
     */
    public long combateMs = Long.MIN_VALUE / 4;

    public static final class Broto {
        public int id, dono;
        public long iniMs, ateMs;
        public boolean forte, tv;
    }

    /**
     * n is a stack count kept in 1..3, and ateMs is the absolute expiry time.
     */
    public static final class Ruina {
        public int n;
        public long ateMs;
        public long recebidoMs;
        public double durS;
    }

    public void limpar() {
        ruinas.clear();
        brotos.clear();
        passivas.clear();
        nivel = notas = 0;
        trav = false;
        ritmoMs = ultAcertoMs = -1L;
        ultimoAlvo = -1;
        combateMs = Long.MIN_VALUE / 4;
    }

    public void estado(HerdeiroModelo m) {
        if (m == null) return;
        // Models whose non-empty ver differs from posto are ignored.
        if (!m.ver.isEmpty() && !m.ver.equals(m.posto)) return;
        arvore = m.arvore;
        acordada = m.doPosto();
        minhas.clear();
        // Only passives with level above zero are kept, in tree order because the map is linked.
        for (HerdeiroArvore.No n : HerdeiroArvore.nos(m.arvore)) {
            if (n.tipo() == HerdeiroArvore.Tipo.PASSIVA && m.nivel(n.id()) > 0) minhas.put(n.id(), m.nivel(n.id()));
        }
    }

    /**
     * Returns the live map, so callers see later estado updates.
     */
    public java.util.Map<String, Integer> passivasMinhas() {
        return minhas;
    }

    public void atividade(long agora) {
        combateMs = Math.max(combateMs, agora);
    }

    public void receber(HerdeiroEvento ev, int eu, long agora) {
        if (ev == null) return;
        // A missing o or a reads as Integer.MIN_VALUE, which stands for absent.
        int o = ev.i("o", Integer.MIN_VALUE), a = ev.i("a", Integer.MIN_VALUE);
        boolean minhaPeca = o == eu, pedoMim = a == eu;
        if (minhaPeca || pedoMim) atividade(agora);
        switch (ev.fx) {
            case "d_ruina" -> {
                if (a == Integer.MIN_VALUE) break;
                // n is clamped to 0..3, so 5 becomes 3; n of 0 or a non-positive dur clears the
                // ruin instead.
                int n = Math.max(0, Math.min(3, ev.i("n", 0)));
                if (n == 0 || (ev.tem("dur") && ev.d("dur", 1) <= 0)) {
                    ruinas.remove(a);
                    break;
                }
                Ruina r = ruinas.computeIfAbsent(a, k -> new Ruina());
                r.n = n;
                // Duration has a 0.2 s floor; dur 1.5 at agora 10000 gives ateMs 11500.
                r.durS = Math.max(0.2, ev.d("dur", com.dragonminez.champions.herdeiro.HerdeiroConfig.get().destruicao.ruinaDuracao));
                r.recebidoMs = agora;
                r.ateMs = agora + Math.round(r.durS * 1000);
                ultimoAlvo = a;
                if ("destruicao".equals(arvore)) atividade(agora);
            }
            case "a_ritmo" -> {
                nivel = Math.max(0, Math.min(3, ev.i("n", 0)));
                notas = Math.max(0, ev.i("notas", 0));
                trav = ev.b("trav");
                // ult is milliseconds since the last hit, capped at 600000 and turned into an
                // absolute time: ult 250 at agora 10000 gives ultAcertoMs 9750.
                long u = ev.l("ult", -1);
                if (u >= 0) ultAcertoMs = agora - Math.min(600_000L, u);
                ritmoMs = agora;
                atividade(agora);
            }
            case "c_broto" -> {
                int id = ev.i("id", Integer.MIN_VALUE);
                if (id == Integer.MIN_VALUE) break;
                if (ev.tem("dur") && ev.d("dur", 1) <= 0) {
                    brotos.remove(id);
                    break;
                }
                Broto b = brotos.computeIfAbsent(id, k -> new Broto());
                b.id = id;
                b.dono = o;
                b.forte = ev.b("forte");
                b.tv = ev.b("tv");
                // Sprout timing uses the event's own iniMs rather than the receive time.
                b.iniMs = ev.iniMs;
                b.ateMs = ev.iniMs + Math.round(ev.d("dur",
                        com.dragonminez.champions.herdeiro.HerdeiroConfig.get().criacao.brotoVida) * 1000);
                if (minhaPeca && ev.b("morte")) acender("c_terraviva", agora);
            }
            case "c_broto_fim", "c_broto_flor" -> {
                // The sprout is removed on either end fx; c_terraviva lights only for the player's
                // own tv sprout flowering as "espinhos".
                Broto b = brotos.remove(ev.i("id", Integer.MIN_VALUE));
                if (b != null && b.dono == eu && "c_broto_flor".equals(ev.fx)
                        && "espinhos".equals(ev.s("tipo", "")) && b.tv) acender("c_terraviva", agora);
            }
            default -> {
            }
        }
        String passiva = passivaDoFx(ev.fx);
        if (passiva == null) return;
        // Ownership is decided by owner id when present; otherwise trindade needs a matching tree
        // pair, and other passives need to be owned or be c_vida aimed at the player.
        boolean de_mim = o != Integer.MIN_VALUE
                ? minhaPeca
                : passiva.equals("trindade")
                ? trindadeMinha(ev.fx)
                : minhas.containsKey(passiva) || (passiva.equals("c_vida") && pedoMim);
        if (de_mim) acender(passiva, agora);
    }

    /** Passiva que um fx acende no HUD, ou null. */
    public static String passivaDoFx(String fx) {
        if (fx == null) return null;
        // Every fx with the t_ prefix maps to the single trindade passive.
        if (fx.startsWith("t_")) return "trindade";
        return switch (fx) {
            case "d_fratura", "d_fratura_quebra" -> "d_fratura";
            case "d_proibido" -> "d_proibido";
            case "d_cadeia" -> "d_cadeia";
            case "d_desintegra" -> "d_desintegracao";
            case "a_instante" -> "a_instante";
            case "a_segundo" -> "a_segundo";
            case "a_eco" -> "a_contraponto";
            case "a_retribuicao" -> "a_retribuicao";
            case "c_vida", "c_vida_quebra" -> "c_vida";
            case "c_polen" -> "c_polinizacao";
            case "c_transmuta" -> "c_transmutacao";
            default -> null;
        };
    }

    private boolean trindadeMinha(String fx) {
        // Each trindade effect counts only when awake and the tree is one of its two trees.
        if (!acordada) return false;
        return switch (fx) {
            case "t_dualidade" -> arvore.equals("destruicao") || arvore.equals("criacao");
            case "t_tutela" -> arvore.equals("anjo") || arvore.equals("destruicao");
            case "t_primavera" -> arvore.equals("anjo") || arvore.equals("criacao");
            default -> false;
        };
    }

    public void acender(String id, long agora) {
        passivas.put(id, agora);
        atividade(agora);
    }

    public float visivel(long agora) {
        if (!acordada) return 0f;
        long idle = agora - combateMs;
        if (idle <= COMBATE_MS) return 1f;
        // Fades linearly after the grace period; idle 6450 gives 1 - 450/900 = 0.5.
        return Math.max(0f, 1f - (idle - COMBATE_MS) / (float) SOME_MS);
    }

    public Ruina ruina(int id, long agora) {
        Ruina r = ruinas.get(id);
        if (r == null) return null;
        // An expired ruin is removed on read, so later calls also see null.
        if (agora >= r.ateMs) {
            ruinas.remove(id);
            return null;
        }
        return r;
    }

    public int ultimoAlvo() {
        return ultimoAlvo;
    }

    public Iterable<Integer> alvosComRuina() {
        // A copy lets callers iterate while ruina removes expired keys.
        return new ArrayList<>(ruinas.keySet());
    }

    public int nivelAgora(long agora) {
        // When locked, the level is pinned to compassoMax regardless of time.
        if (trav) return com.dragonminez.champions.herdeiro.HerdeiroConfig.get().anjo.compassoMax;
        if (ultAcertoMs < 0) return nivel;
        var a = com.dragonminez.champions.herdeiro.HerdeiroConfig.get().anjo;
        long ms = agora - ultAcertoMs;
        long carencia = Math.round(a.decaiApos * 1000);
        long passo = Math.max(1, Math.round(a.decaiCada * 1000));
        if (ms <= carencia) return nivel;
        // With decaiApos 2, decaiCada 1, nivel 3 and 3500 ms since the hit, this is 3 - (1 +
        // 1500/1000) = 1.
        return Math.max(0, nivel - (int) (1 + (ms - carencia) / passo));
    }

    public double desdeAcerto(long agora) {
        // Seconds since the last hit, or -1 when no hit time is known.
        return ultAcertoMs < 0 ? -1 : (agora - ultAcertoMs) / 1000.0;
    }

    public java.util.List<Broto> meusBrotos(int eu, long agora) {
        java.util.List<Broto> v = new ArrayList<>();
        Iterator<Broto> it = brotos.values().iterator();
        while (it.hasNext()) {
            Broto b = it.next();
            // Expired sprouts are dropped for every owner; the result holds the player's newest
            // three, newest first.
            if (agora >= b.ateMs) {
                it.remove();
                continue;
            }
            if (b.dono == eu) v.add(b);
        }
        v.sort((x, y) -> Long.compare(y.iniMs, x.iniMs));
        return v.size() > 3 ? v.subList(0, 3) : v;
    }

    /** Brilho da passiva neste instante, em 0..1. */
    public float luzPassiva(String id, long agora) {
        Long ini = passivas.get(id);
        if (ini == null) return 0f;
        long idade = agora - ini;
        // A flash stamped in the future is shown at full brightness.
        if (idade < 0) return 1f;
        if (idade >= PASSIVA_MS) {
            passivas.remove(id);
            return 0f;
        }
        // Past POP_MS the glow fades through HerdeiroDesenho.ss until it reaches zero at
        // PASSIVA_MS.
        return idade < POP_MS ? 1f : 1f - HerdeiroDesenho.ss(POP_MS, PASSIVA_MS, idade);
    }

    /** Pulso da passiva: cai de 1 a 0 durante os primeiros POP_MS. */
    public float popPassiva(String id, long agora) {
        Long ini = passivas.get(id);
        if (ini == null) return 0f;
        long idade = agora - ini;
        if (idade < 0 || idade >= POP_MS) return 0f;
        // Linear decay, for example idade 130 gives 0.5.
        return 1f - idade / (float) POP_MS;
    }

    public boolean trindadeAcesa(long agora) {
        // Goes through luzPassiva, so an expired trindade flash is also cleared here.
        return luzPassiva("trindade", agora) > 0f;
    }
}
