/*
 * Turns game events into a capped, insertion-ordered list of live world markers and keeps their
 * timing current. `receber()` maps each event to a shape through `forma()`, then creates a marker,
 * refreshes one, or shortens earlier markers the new event replaces. Each `Marca` carries two
 * clocks: `inicio`/`dur` drive progress in `u()`, while `desde`/`ate`/`saida` drive the fade in
 * `forca()`. `fechar()` only ever pulls `ate` earlier. `varrer()` must be called with the current
 * time to conclude nearly full zones and drop expired markers.
 */
package com.dragonminez.champions.realidades.cliente.hud.mundo;

import com.dragonminez.champions.realidades.regras.cliente.RegrasGeo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Marcas vivas de mundo (portas, cofre, zona de cerco, alvo, etc.). Cada marca tem uma
 * FORMA (renderer) e uma duracao. Eventos criam, atualizam ou encurtam marcas.
 * Teto de 64 vivas.
 */
public final class MundoMarcas {

    /**
     * `add()` removes from the front (the oldest added) until the list is below this, then
     * appends, so no more than 64 markers are ever held.
     */
    public static final int TETO = 64;

    /**
     * Family codes compared in `forma()`: SALA maps exact type names, PROTOTIPO maps types that
     * start with "prototipo.".
     */
    public static final int SALA = 14, PROTOTIPO = 15;

    /** Uma marca viva. Mutavel de proposito: um evento pode ENCURTAR/ATUALIZAR a existente. */
    public static final class Marca {
        /**
         * `forma` is the shape returned by `forma()`; `ref` keeps the raw event type it came from.
         */
        public final String forma, ref;
        /**
         * Start of the progress clock used by `u()`; `receber()` passes its `agora` here, which
         * can differ from `desde`.
         */
        public final long inicio;
        /**
         * Clamped to zero or more in the constructor, so a negative duration makes the marker
         * instantaneous.
         */
        public final int dur;
        public double x, y, z;
        public final float raio;
        public final JsonObject j;
        public final int nivel;
        /** Quando passou a existir. */
        public long desde;
        /** Fim da vida: pode ser ENCURTADO por outro evento da familia (carga->raio). */
        public long ate;
        /**
         * Length in ms of the fade-out ramp in `forca()`; `add()` and `fechar()` overwrite it.
         */
        public int saida = 300;
        /** Escolha das portas: 0 = ainda nao decidida, 1 = estavel, 2 = instavel. */
        public int escolha;
        /** Quando a escolha chegou. */
        public long decidido;
        /** zona: fracao concluida (0..1). */
        public double progresso, mostrado;
        public long quadro;
        /**
         * Time the zone was concluded; 0 means the zone is still the active one for `zona()` and
         * `varrer()`.
         */
        public long concluida;
        /** cacada.salto: ponto anterior. */
        public double ox, oy, oz;
        /**
         * Set to the jump time when a `cacada.salto` moves this target; `seguir`, `procurado` and
         * `achou` are reset to these defaults on each jump.
         */
        public long saltoEm;
        public int seguir = -1;
        public long procurado = Long.MIN_VALUE;
        public boolean achou;
        public long semCarga;

        Marca(String forma, String ref, long inicio, int dur, double x, double y, double z,
              float raio, JsonObject dados, int nivel, long desde) {
            this.forma = forma;
            this.ref = ref;
            this.inicio = inicio;
            this.dur = Math.max(0, dur);
            this.x = x;
            this.y = y;
            this.z = z;
            this.raio = raio;
            // A null payload becomes an empty object, so `j` is never null for callers.
            this.j = dados == null ? new JsonObject() : dados;
            this.nivel = nivel;
            this.desde = desde;
            // The initial end is `inicio + dur`; `add()` lifts it if it is not after `desde`.
            this.ate = inicio + this.dur;
        }

        public double u(long agora) {
            // Fraction of `dur` elapsed since `inicio`, clamped to 0..1; for example `inicio`
            // 1000, `dur` 500, `agora` 1250 gives 0.5, and a zero duration always gives 1.
            return dur <= 0 ? 1 : Math.max(0, Math.min(1, (double) (agora - inicio) / dur));
        }

        /** Peso de fade (0..1): cresce com a idade (entrada) e cai perto do fim (saida). */
        public double forca(long agora, int entrada) {
            // Fade-in ramps from `desde` over `entrada` ms; fade-out reaches 0 at `ate` over
            // `saida` ms. For example, with `saida` 300, `ate` 2000 and `agora` 1850, `s` is 0.5.
            // The smaller of the two is smoothed.
            double e = entrada <= 0 ? 1 : Math.min(1, Math.max(0, (double) (agora - desde) / entrada));
            double s = Math.min(1, Math.max(0, (double) (ate - agora) / Math.max(1, saida)));
            return RegrasGeo.suave(Math.min(e, s));
        }

        /** ENCURTA a marca para terminar no maximo em agora + encurtar. */
        public void fechar(long agora, int encurtar) {
            // The ramp is set to the shortening time, so the fade fits exactly; `ate` only moves
            // earlier. For example, `ate` 5000, `agora` 1000 and `encurtar` 200 give `ate` 1200,
            // while a marker already ending at 1100 is left alone.
            this.saida = Math.max(1, encurtar);
            this.ate = Math.min(this.ate, agora + this.saida);
        }

        public boolean viva(long agora) {
            return agora < ate;
        }

        /** Distancia ao quadrado a um ponto do mundo. */
        double dist2(double x2, double y2, double z2) {
            // Squared distance avoids a square root; callers compare it against a squared radius.
            double dx = this.x - x2, dy = this.y - y2, dz = this.z - z2;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    private final List<Marca> lista = new ArrayList<>();

    public List<Marca> lista() {
        // Read-only view of the live list, so it reflects later changes; the `Marca` objects
        // themselves stay mutable.
        return Collections.unmodifiableList(lista);
    }

    public int tamanho() {
        return lista.size();
    }

    public void limpar() {
        lista.clear();
    }

    /** Descarta as marcas terminadas e conclui a zona quase cheia que chegou a rampa de saida. */
    public void varrer(long agora) {
        // A zone at least 85% done that has entered its fade-out ramp is forced to full and
        // concluded, then given a fresh 700 ms life with a 650 ms fade so the filled zone is seen.
        // A nonzero `concluida` stops this from repeating.
        for (Marca m : lista) {
            if ("zona".equals(m.forma) && m.concluida == 0 && m.progresso >= 0.85
                    && agora >= m.ate - m.saida) {
                m.concluida = agora;
                m.mostrado = 1;
                m.progresso = 1;
                m.saida = 650;
                m.ate = agora + 700;
            }
        }
        // Removal runs after the promotion, so a just-concluded zone survives this sweep.
        lista.removeIf(m -> !m.viva(agora));
    }

    /** Converte um evento em marca; null se a forma nao e desenhada ou a posicao e invalida. */
    public Marca receber(int familia, String tipo, long agora, int dur,
                         double x, double y, double z, float raio, String dados, int nivel,
                         long desde) {
        // A null shape means the event draws nothing.
        String forma = forma(familia, tipo);
        if (forma == null)
            return null;
        // NaN or infinite coordinates are rejected before any marker is touched.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
            return null;
        JsonObject dj = json(dados);
        // Radius is clamped to 0..64 (non-finite becomes 0), and duration to 0..600000 ms.
        float r = Float.isFinite(raio) ? Math.max(0, Math.min(64f, raio)) : 0;
        int d = Math.max(0, Math.min(600000, dur));
        switch (forma) {
            case "portas" -> {
                return portas(tipo, agora, d, x, y, z, r, dj, desde);
            }
            case "zona" -> {
                return zona(tipo, agora, d, x, y, z, r, dj, desde);
            }
            case "limite", "cofre" -> {
                // A new boundary or vault shortens every earlier marker of the same shape to end
                // within 250 ms of `desde`.
                fecharForma(forma, desde, 250);
                return add(new Marca(forma, tipo, agora, d, x, y, z, r, dj, 0, desde), 350);
            }
            case "cofre_vista" -> {
                Marca m = add(new Marca(forma, tipo, agora, d, x, y, z, r, dj, 0, desde), 300);
                Marca c = achar("cofre");
                // The vault view lasts at least as long as the newest vault marker still showing.
                if (c != null)
                    m.ate = Math.max(m.ate, c.ate);
                return m;
            }
            case "armadilha", "bau" -> {
                // A trap or chest result closes the vault and its view; the new marker gets a
                // fixed 1200 ms life, whatever the event duration.
                fecharForma("cofre", desde, 220);
                fecharForma("cofre_vista", desde, 220);
                return add(new Marca(forma, tipo, agora, 1200, x, y, z, r, dj, 0, desde), 400);
            }
            case "alvo" -> {
                // An escape does not create a marker: it fades the newest target over 600 ms and
                // returns it, or null if there is none.
                if (tipo.endsWith(".escapou")) {
                    Marca a = achar("alvo");
                    if (a != null)
                        a.fechar(desde, 600);
                    return a;
                }
                // Only one target is meant to show, so earlier targets are shortened before the
                // new one is added.
                fecharForma("alvo", desde, 200);
                return add(new Marca(forma, tipo, agora, d, x, y, z, r, dj, 0, desde), 500);
            }
            case "salto" -> {
                // The jump marker lasts at least 900 ms.
                Marca m = new Marca(forma, tipo, agora, Math.max(d, 900), x, y, z, r, dj, 0, desde);
                // Parte da posicao atual do alvo e move o alvo para o destino do salto.
                Marca al = achar("alvo");
                if (al != null) {
                    m.ox = al.x;
                    m.oy = al.y;
                    m.oz = al.z;
                    al.ox = al.x;
                    al.oy = al.y;
                    al.oz = al.z;
                    al.x = x;
                    al.y = y;
                    al.z = z;
                    al.saltoEm = desde;
                    al.seguir = -1;
                    al.achou = false;
                    al.procurado = Long.MIN_VALUE;
                } else {
                    // With no target to start from, the jump appears to drop in from 6 blocks
                    // above the destination.
                    m.ox = x;
                    m.oy = y + 6;
                    m.oz = z;
                }
                return add(m, 300);
            }
            case "radar" -> {
                return radar(tipo, agora, d, x, y, z, r, dj, nivel, desde);
            }
            case "holo_explode" -> {
                // An exploding decoy closes the nearest hologram within 3 blocks of the explosion.
                Marca a = perto("holograma", x, y, z, 3);
                if (a != null)
                    a.fechar(desde, 160);
                return add(new Marca(forma, tipo, agora, d, x, y, z, r, dj, nivel, desde), 250);
            }
            case "descarga" -> {
                // A discharge closes the nearest full battery within 6 blocks and lasts at least
                // 500 ms.
                Marca a = perto("bateria", x, y, z, 6);
                if (a != null)
                    a.fechar(desde, 150);
                return add(new Marca(forma, tipo, agora, Math.max(d, 500), x, y, z, r, dj, nivel,
                        desde), 250);
            }
            case "raio" -> {
                // A beam closes the nearest charge within 6 blocks and lasts at least 700 ms.
                Marca a = perto("carga", x, y, z, 6);
                if (a != null)
                    a.fechar(desde, 120);
                return add(new Marca(forma, tipo, agora, Math.max(d, 700), x, y, z, r, dj, nivel,
                        desde), 350);
            }
            case "bombardeio" -> {
                // The search radius is the bombardment radius plus 2, with a minimum of 3; for
                // example, `r` 4 searches 6 blocks for the signal to close.
                Marca a = perto("sinal", x, y, z, Math.max(3f, r + 2f));
                if (a != null)
                    a.fechar(desde, 140);
                return add(new Marca(forma, tipo, agora, Math.max(d, 600), x, y, z, r, dj, nivel,
                        desde), 300);
            }
            case "torreta" -> {
                // A turret closer than 2 blocks to an existing turret replaces it.
                Marca a = perto("torreta", x, y, z, 2);
                if (a != null)
                    a.fechar(desde, 200);
                return add(new Marca(forma, tipo, agora, d, x, y, z, r, dj, nivel, desde), 350);
            }
            case "bateria", "carga" -> {
                // A battery or charge within 3 blocks of one of the same shape replaces it.
                Marca a = perto(forma, x, y, z, 3);
                if (a != null)
                    a.fechar(desde, 150);
                return add(new Marca(forma, tipo, agora, d, x, y, z, r, dj, nivel, desde), 250);
            }
            default -> {
            }
        }
        // Duracao minima por forma.
        int durPadrao = switch (forma) {
            case "leva" -> 1100;
            case "pouso", "propulsao", "onda" -> 700;
            case "retorno" -> 900;
            default -> 0;
        };
        // Saida por forma.
        int sai = switch (forma) {
            case "lentidao" -> 350;
            case "estase" -> 350;
            case "fixador" -> 250;
            case "holograma" -> 450;
            default -> 260;
        };
        int ciclo = durPadrao;
        return add(new Marca(forma, tipo, agora, Math.max(d, ciclo), x, y, z, r, dj, nivel, desde),
                sai);
    }

    /**
     * `entrada` becomes the marker's fade-out length (at least 1 ms); eviction happens before
     * insertion.
     */
    private Marca add(Marca m, int entrada) {
        m.saida = Math.max(1, entrada);
        // Instantaneo (dur 0): vive ao menos o tempo da saida.
        if (m.ate <= m.desde)
            m.ate = m.desde + m.saida;
        while (lista.size() >= TETO)
            lista.remove(0);
        lista.add(m);
        return m;
    }

    /**
     * Searches newest first and skips markers whose end is not after their start; it does not
     * check against the current time.
     */
    Marca achar(String famForma) {
        for (int i = lista.size() - 1; i >= 0; i--)
            if (lista.get(i).forma.equals(famForma) && lista.get(i).ate > lista.get(i).desde)
                return lista.get(i);
        return null;
    }

    /**
     * Returns the closest marker of the shape within `r`; the limit shrinks to each hit, so a
     * later, closer match wins.
     */
    Marca perto(String famForma, double x, double y, double z, double r) {
        Marca melhor = null;
        double m2 = r * r;
        for (Marca m : lista) {
            if (!m.forma.equals(famForma))
                continue;
            double d = m.dist2(x, y, z);
            if (d <= m2) {
                m2 = d;
                melhor = m;
            }
        }
        return melhor;
    }

    /**
     * Shortens every marker of the shape, whatever its position.
     */
    void fecharForma(String famForma, long agora, int encurtar) {
        for (Marca m : lista)
            if (m.forma.equals(famForma))
                m.fechar(agora, encurtar);
    }

    /** Portas: "encruzilhada" abre as portas; ".estavel"/".instavel" registram a escolha. */
    private Marca portas(String tipo, long agora, int dur, double x, double y, double z,
                         float raio, JsonObject d, long desde) {
        // A crossroads replaces earlier doors and lives `dur` plus 3000 ms from `agora`; if that
        // end is not after `desde`, it lasts 400 ms past `desde`.
        if ("encruzilhada".equals(tipo)) {
            fecharForma("portas", desde, 200);
            Marca m = add(new Marca("portas", tipo, agora, dur, x, y, z, raio, d, 0, desde), 400);
            m.ate = agora + dur + 3000;
            if (m.ate <= desde)
                m.ate = desde + 400;
            return m;
        }
        // Any type not ending in ".instavel" counts as the stable choice.
        int escolha = tipo.endsWith(".instavel") ? 2 : 1;
        Marca m = achar("portas");
        // A choice with no doors marker builds one whose data holds only the chosen door's point
        // under "estavel" or "instavel", with radius 2.5.
        if (m == null) {
            // Escolha sem encruzilhada recente: cria uma.
            JsonObject j = new JsonObject();
            JsonArray a = new JsonArray();
            a.add(x);
            a.add(y);
            a.add(z);
            j.add(escolha == 2 ? "instavel" : "estavel", a);
            m = add(new Marca("portas", tipo, agora, 0, x, y, z, 2.5f, j, 0, desde), 600);
        }
        // Only the first choice is recorded; later choices keep the earlier decision and its time.
        if (m.escolha == 0) {
            m.escolha = escolha;
            m.decidido = desde;
        }
        // Any choice resets the end to 2600 ms after `desde` with a 600 ms fade, which can also
        // shorten a crossroads marker.
        m.saida = 600;
        m.ate = desde + 2600;
        return m;
    }

    /** Zona de cerco: atualiza a zona ativa; uma zona em outra posicao conclui a anterior. */
    private Marca zona(String tipo, long agora, int dur, double x, double y, double z, float raio,
                       JsonObject d, long desde) {
        // Progress comes from the payload, clamped to 0..1; a missing or non-numeric value leaves
        // it at 0.
        double prog = 0;
        try {
            if (d.has("progresso"))
                prog = Math.max(0, Math.min(1, d.get("progresso").getAsDouble()));
        } catch (RuntimeException ignored) {
        }
        Marca m = null;
        // Picks the last zone in the list that is unconcluded and still live at `desde`.
        for (Marca a : lista)
            if ("zona".equals(a.forma) && a.concluida == 0 && a.viva(desde))
                m = a;
        // More than 1 block away counts as a different position.
        if (m != null && m.dist2(x, y, z) > 1) {
            // Outra posicao: a zona anterior enche e fecha antes da nova nascer.
            m.concluida = desde;
            m.mostrado = 1;
            m.progresso = 1;
            m.saida = 650;
            m.ate = desde + 700;
            m = null;
        }
        if (m == null) {
            // Uses a default radius of 4 when none is given; the shown progress starts at the
            // reported value rather than 0.
            m = add(new Marca("zona", tipo, agora, dur, x, y, z, raio > 0 ? raio : 4f, d, 0, desde),
                    450);
            m.mostrado = prog;
        }
        m.progresso = prog;
        m.saida = 450;
        // Each update keeps the zone at least 1500 ms past `desde` and never shortens it.
        m.ate = Math.max(m.ate, desde + 1500);
        return m;
    }

    /** Radar: com os mesmos pontos substitui a marca existente, mantendo o inicio do fade. */
    private Marca radar(String tipo, long agora, int dur, double x, double y, double z, float raio,
                        JsonObject d, int nivel, long desde) {
        // Matches the last live radar sharing at least one point with the new payload.
        Marca m = null;
        for (Marca a : lista)
            if ("radar".equals(a.forma) && a.viva(desde) && mesmosPontos(a.j, d))
                m = a;
        if (m == null)
            return add(new Marca("radar", tipo, agora, dur, x, y, z, raio, d, nivel, desde), 220);
        Marca nova = new Marca("radar", tipo, agora, dur, x, y, z, raio, d, nivel, desde);
        // The replacement keeps the old fade-in start so it does not flash in again; the old
        // marker is removed before `add()`, so it frees its slot first.
        nova.desde = m.desde;
        lista.remove(m);
        return add(nova, 220);
    }

    /**
     * True when any point in `b` lies within less than 1 block on every axis of any point in `a`.
     * Unparseable points are skipped; missing arrays or a parse error give false.
     */
    static boolean mesmosPontos(JsonObject a, JsonObject b) {
        try {
            JsonArray pa = a.getAsJsonArray("pontos"), pb = b.getAsJsonArray("pontos");
            if (pa == null || pb == null)
                return false;
            for (com.google.gson.JsonElement pe : pb) {
                double[] p = MundoCena.ponto(pe);
                if (p == null)
                    continue;
                for (Iterator<com.google.gson.JsonElement> it = pa.iterator(); it.hasNext(); ) {
                    double[] q = MundoCena.ponto(it.next());
                    if (q != null && Math.abs(q[0] - p[0]) < 1 && Math.abs(q[1] - p[1]) < 1
                            && Math.abs(q[2] - p[2]) < 1)
                        return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Forma desenhada para familia + tipo do evento, ou null se o evento nao tem marca. */
    public static String forma(int familia, String tipo) {
        // A null type never has a marker.
        if (tipo == null)
            return null;
        if (familia == SALA) {
            return switch (tipo) {
                case "encruzilhada", "encruzilhada.estavel", "encruzilhada.instavel" ->
                        "portas";
                case "cerco.ondas" -> "limite";
                case "cerco.zona", "cerco.zona.progresso" -> "zona";
                case "cacada" -> "alvo";
                case "cacada.salto" -> "salto";
                case "cofre" -> "cofre";
                case "cofre.bau", "cofre.prototipo" -> "bau";
                case "cofre.armadilha" -> "armadilha";
                case "cofre.armadilha.vista" -> "cofre_vista";
                case "confronto.leva" -> "leva";
                case "cacada.escapou" -> "alvo";
                default -> null;
            };
        }
        if (familia == PROTOTIPO && tipo.startsWith("prototipo.")) {
            // Sufixo do prototipo -> forma.
            return switch (tipo.substring("prototipo.".length())) {
                case "amortecedor_inercial", "amortecedor_inercial.contra" ->
                        "amortecedor";
                case "campo_estase" -> "estase";
                case "luva_gravidade.onda" -> "onda";
                case "isca_holografica" ->
                        "holograma";
                case "isca_holografica.explode" -> "holo_explode";
                case "radar_nexo" -> "radar";
                case "botas_propulsoras" ->
                        "propulsao";
                case "botas_propulsoras.pouso" -> "pouso";
                case "motor_maquina" -> "lentidao";
                case "fixador_molecular" -> "fixador";
                case "torreta_capsula" -> "torreta";
                case "torreta_capsula.tiro" ->
                        "tiro";
                case "coletor_ki.cheia" -> "bateria";
                case "coletor_ki.solta" ->
                        "descarga";
                case "canhao_nexo.carga" -> "carga";
                case "canhao_nexo.raio" ->
                        "raio";
                case "maquina_tempo_portatil" ->
                        "relogio";
                case "gancho_retorno", "gancho_retorno.parceiro" -> "retorno";
                case "sinalizador_bulma.marca" -> "sinal";
                case "sinalizador_bulma.bombardeio" -> "bombardeio";
                default -> null;
            };
        }
        return null;
    }

    /** id do prototipo no sufixo ("motor_maquina.freio" -> motor_maquina); "" fora da familia. */
    public static String prototipo(String tipo) {
        // Takes the text between "prototipo." and the next dot, or to the end if there is no dot.
        if (tipo != null && tipo.startsWith("prototipo.")) {
            String rest = tipo.substring("prototipo.".length());
            int dot = rest.indexOf('.');
            return dot < 0 ? rest : rest.substring(0, dot);
        }
        return "";
    }

    static JsonObject json(String s) {
        // Null, blank, unparseable or non-object input all give a new empty object, so callers
        // never get null.
        if (s == null || s.isBlank())
            return new JsonObject();
        try {
            JsonElement el = JsonParser.parseString(s);
            return el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }
}
