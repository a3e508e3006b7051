/*
 * Builds the live effect object for each prototype a player carries and implements those effects.
 * criar maps an id string to one of the nested Prototipo subclasses, each bound to the shared
 * context, Corpo, config, slot and owner UUID. Each subclass overrides just the hooks it reacts to
 * (hits, dashes, blocks, dodges, falls, ki charge or fire, posture break, periodic ticks) and
 * keeps its own timers, counters and per-enemy sets between calls. Effects act mostly through
 * corpo calls and fx events, comparing the quando timestamp of each call with durations from ms.
 * The static helpers at the end supply line-distance math and small JSON payloads for fx.
 */
package com.dragonminez.champions.realidades.prototipos;

import com.dragonminez.champions.realidades.salas.Marcadores;
import com.dragonminez.champions.realidades.salas.SalasModulo;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Os efeitos dos protótipos. Cada um é uma subclasse de {@link Prototipo}
 * criada pela fábrica abaixo.
 *
 * Tuning por jogador             — durações, alcances, limiares.
 * Tuning por combinação          — fator extra quando o portador combina
 *                                  agora (cfg.bonus(id, chave, fator)).
 */
public final class Efeitos {

    /**
     * Private constructor: the class holds only static members and nested types, so it is never
     * instantiated.
     */
    private Efeitos() {
    }

    /** Fábrica: id do protótipo → protótipo vivo (null se o id não existe). */
    public static Prototipo criar(SubidaContexto ctx, Corpo corpo, PrototiposConfig cfg,
            String id, int slot, UUID dono) {
        // Each case passes its class's own fixed id to Prototipo; only leitor_rota forwards the
        // received id, and any id not listed reaches the default and yields null.
        return switch (id) {
            case "isca_holografica" -> new IscaHolografica(ctx, corpo, cfg, slot, dono);
            case "luva_gravidade" -> new LuvaGravidade(ctx, corpo, cfg, slot, dono);
            case "radar_nexo" -> new RadarNexo(ctx, corpo, cfg, slot, dono);
            case "botas_propulsoras" -> new BotasPropulsoras(ctx, corpo, cfg, slot, dono);
            case "lanterna_aura" -> new LanternaAura(ctx, corpo, cfg, slot, dono);
            case "motor_maquina" -> new MotorMaquina(ctx, corpo, cfg, slot, dono);
            case "torreta_capsula" -> new TorretaCapsula(ctx, corpo, cfg, slot, dono);
            case "gancho_retorno" -> new GanchoRetorno(ctx, corpo, cfg, slot, dono);
            case "fixador_molecular" -> new FixadorMolecular(ctx, corpo, cfg, slot, dono);
            case "campo_estase" -> new CampoEstase(ctx, corpo, cfg, slot, dono);
            case "sinalizador_bulma" -> new SinalizadorBulma(ctx, corpo, cfg, slot, dono);
            case "amortecedor_inercial" -> new AmortecedorInercial(ctx, corpo, cfg, slot, dono);
            case "maquina_tempo_portatil" -> new MaquinaTempo(ctx, corpo, cfg, slot, dono);
            case "coletor_ki" -> new ColetorKi(ctx, corpo, cfg, slot, dono);
            case "canhao_nexo" -> new CanhaoNexo(ctx, corpo, cfg, slot, dono);
            // leitor_rota é passivo aqui
            case "leitor_rota" ->
                new Passivo(ctx, corpo, cfg, id, slot, dono);
            default -> null;
        };
    }

    /** N golpes seguidos na mesma entidade dentro da janela → onda de choque:
     *  derruba o alvo e empurra quem está perto; o alvo pode ficar atordoado. */
    static final class LuvaGravidade extends Prototipo {
        /**
         * Enemy whose hits are being counted; the empty string means no streak yet, so the first
         * hit always starts a new one.
         */
        String alvo = "";
        int seguidos;
        /**
         * Time of the last counted hit, used to measure the gap against the window.
         */
        long ultimo;

        LuvaGravidade(SubidaContexto c, Corpo k, PrototiposConfig cfg, int s, UUID d) {
            super(c, k, cfg, "luva_gravidade", s, d);
        }

        @Override
        public void aoGolpear(String inimigo, boolean carga, long quando) {
            if (carga || inimigo == null) return;
            // A different enemy or a gap longer than the window restarts the streak. Example with
            // a 2000 ms window and 3 hits required: hits at 0, 1500 and 2800 ms count 1, 2, 3; a
            // hit at 4900 ms (gap 2100) starts over at 1.
            if (!inimigo.equals(alvo) || quando - ultimo > ms("janelaS", 2.0)) {
                alvo = inimigo;
                seguidos = 0;
            }
            ultimo = quando;
            seguidos++;
            // When the count is reached but pronto rejects, the count is not reset, so the first
            // hit after pronto passes fires at once if the streak is still alive.
            if (seguidos < (int) p("golpes", 3) || !pronto(quando)) return;
            seguidos = 0;
            // recarga runs before the position lookup, so it is recorded even when the enemy
            // position is missing and nothing else happens.
            recarga(quando, "recargaS", 1.5);
            Marcadores.Ponto centro = corpo.posEntidade(inimigo);
            if (centro == null) return;
            // The struck enemy is knocked down away from the owner's position, while the others
            // below are pushed away from the struck enemy's position.
            corpo.derrubar(inimigo, corpo.pos(dono), p("empurrao", 0.7),
                    tiques("derrubadaS", 0.8));
            if (p("atordoaS", 0.0) > 0) corpo.atordoar(inimigo, tiques("atordoaS", 0.5));
            // With the default 3.0 and a combination bonus of 2.0 the radius becomes 6.0; without
            // a combination it stays 3.0. The same radius sizes the fx ring.
            double raio = p("raioOnda", 3.0) * (combinaAgora()
                    ? cfg.bonus(id, "raioOnda", 2.0) : 1.0);
            for (String outro : corpo.inimigosPerto(centro, raio)) {
                // The struck enemy was already knocked down above, so it is skipped to avoid a
                // second push.
                if (outro.equals(inimigo)) continue;
                corpo.empurrar(outro, centro, p("empurrao", 0.7));
            }
            fx("onda", centro, 600, (float) raio, "");
        }
    }

    /** Dash curto deixa um holograma no lugar que atrai os inimigos no raio;
     *  ao sumir, pode explodir e empurrar quem está perto. */
    static final class IscaHolografica extends Prototipo {
        /**
         * Id of the placed marker; empty means no hologram, and each method checks this before
         * acting.
         */
        String holo = "";
        /**
         * Where the hologram stands, reused as the centre for pulling and for the explosion.
         */
        Marcadores.Ponto onde;
        long fim;

        IscaHolografica(SubidaContexto c, Corpo k, PrototiposConfig cfg, int s, UUID d) {
            super(c, k, cfg, "isca_holografica", s, d);
        }

        @Override
        public boolean aoDash(boolean carga, long quando) {
            // Only uncharged dashes trigger. This hook returns false on every path, unlike
            // BotasPropulsoras, which returns true when it acts.
            if (carga || !pronto(quando)) return false;
            recarga(quando, "recargaS", 6.0);
            // Any hologram still active is removed without exploding, so at most one exists for
            // this object.
            acabar(false);
            onde = corpo.pos(dono);
            if (onde == null) return false;
            // If marca returns an empty id, holo stays empty and tique does nothing for this dash.
            holo = corpo.marca("holograma", onde, dono);
            fim = quando + ms("duracaoS", 3.0);
            // The fx lasts as long as the hologram in ms, and its size is the pull radius.
            fx("", onde, (int) (fim - quando), (float) p("raio", 12.0), "");
            return false;
        }

        @Override
        public void tique(long quando) {
            if (holo.isEmpty()) return;
            // Expiry is checked before pulling, so no pull happens on the final tick; the
            // explosion runs only if the explode setting is above zero.
            if (quando >= fim) {
                acabar(p("explode", 0.0) > 0);
                return;
            }
            double raio = p("raio", 12.0);
            // The pull is reapplied every tick, so enemies that enter the radius later are pulled
            // too.
            for (String inimigo : corpo.inimigosPerto(onde, raio)) {
                corpo.atrair(inimigo, holo);
            }
        }

        /**
         * Shared ending for expiry, a new dash and shutdown; the early return makes repeated calls
         * harmless.
         */
        void acabar(boolean explode) {
            if (holo.isEmpty()) return;
            if (explode && onde != null) {
                for (String inimigo : corpo.inimigosPerto(onde, p("raioExplosao", 4.0))) {
                    corpo.empurrar(inimigo, onde, 0.8);
                    // Each enemy in the explosion radius is pushed from the hologram and damaged
                    // in the owner's name.
                    corpo.dano(dono, inimigo, p("danoGolpe", 1.0));
                }
                fx("explode", onde, 600, (float) p("raioExplosao", 4.0), "");
            }
            // Clearing holo after removing the marker marks the decoy idle for tique and the next
            // call.
            corpo.removerMarca(holo);
            holo = "";
        }

        @Override
        protected void aoDesligar() {
            // Switching off ends the hologram without an explosion.
            acabar(false);
        }
    }

    /** A cada segundo, mostra no HUD os pontos de regra da sala no raio e
     *  revela os inimigos neles; golpear um revelado o atordoa (limitado por
     *  inimigo). */
    static final class RadarNexo extends Prototipo {
        /**
         * Next time a scan may run; 0 at creation, so the first tick scans at once.
         */
        long proximo;
        /**
         * Per-enemy count of stuns already applied.
         */
        final Map<String, Integer> golpes = new HashMap<>();
        /**
         * Enemies found inside a rule zone by any scan; entries are only added, so once revealed
         * an enemy stays eligible for the stun.
         */
        final Set<String> marcados = new HashSet<>();

        RadarNexo(SubidaContexto c, Corpo k, PrototiposConfig cfg, int s, UUID d) {
            super(c, k, cfg, "radar_nexo", s, d);
        }

        @Override
        public void tique(long quando) {
            if (quando < proximo) return;
            // Scans run at most once per 1000 ms no matter how often tique is called.
            proximo = quando + 1000;
            Marcadores.Ponto me = corpo.pos(dono);
            if (me == null) return;
            double raio = p("raio", 32.0);
            Marcadores zonas;
            try {
                // If the room markers cannot be loaded, this scan is dropped; the next try comes a
                // second later.
                zonas = SalasModulo.marcadores(ctx);
            } catch (RuntimeException e) {
                return;
            }
            String sala = Marcadores.chaveSala(ctx.tipoSala(), ctx.salaIndice());
            JsonArray pts = new JsonArray();
            for (Marcadores.PontoRegra z : zonas.pontosRegra(sala)) {
                // Squared distances avoid a square root: with radius 32, zones whose squared
                // distance exceeds 1024 are ignored.
                if (z.ponto().dist2(me) > raio * raio) continue;
                // The HUD list holds at most 8 zones, coordinates rounded by r1, but highlighting
                // below still runs for every zone in range.
                if (pts.size() < 8) {
                    JsonArray a = new JsonArray();
                    a.add(z.tipo());
                    a.add(r1(z.ponto().x()));
                    a.add(r1(z.ponto().y()));
                    a.add(r1(z.ponto().z()));
                    pts.add(a);
                }
                // entidades nas zonas ganham contorno brilhante
                for (String e : corpo.inimigosPerto(z.ponto(), z.raio() + 1.5)) {
                    // Adding to marcados is what makes the enemy stunnable in aoGolpear.
                    corpo.brilhar(e, 30);
                    marcados.add(e);
                }
            }
            // The fx is sent only when some zone was in range; its 1100 ms length overlaps the
            // next 1000 ms scan.
            if (pts.size() > 0) {
                corpo.fx("prototipo.radar_nexo", me, 1100, (float) raio,
                        "{\"pontos\":" + pts + "}");
            }
        }

        @Override
        public void aoGolpear(String inimigo, boolean carga, long quando) {
            // Charged and normal hits both count; only enemies revealed by a scan qualify.
            if (inimigo == null || !marcados.contains(inimigo)) return;
            int ja = golpes.getOrDefault(inimigo, 0);
            // With the default limit of 1, the first hit on a revealed enemy stuns it and later
            // hits do nothing.
            if (ja >= (int) p("atordoaVezes", 1)) return;
            golpes.put(inimigo, ja + 1);
            corpo.atordoar(inimigo, tiques("atordoaS", 1.0));
        }
    }

    /** Dash carregado: impulso, onda opcional no pouso, e sem dano de queda
     *  pelos próximos segundos. */
    static final class BotasPropulsoras extends Prototipo {
        /**
         * Time until which fall damage is cancelled; semDanoQueda compares against it.
         */
        long semQuedaAte;
        /**
         * Set by a charged dash and cleared on the first tick that finds the owner on the ground.
         */
        boolean noVoo;

        BotasPropulsoras(SubidaContexto c, Corpo k, PrototiposConfig cfg, int s, UUID d) {
            super(c, k, cfg, "botas_propulsoras", s, d);
        }

        @Override
        public boolean aoDash(boolean carga, long quando) {
            // Only charged dashes trigger, and the hook returns true only when the boost happens.
            if (!carga || !pronto(quando)) return false;
            recarga(quando, "recargaS", 1.0);
            // Default 0.9, or 0.9 × 1.3 = 1.17 when combining with the default bonus.
            double impulso = p("impulso", 0.9)
                    * (combinaAgora() ? cfg.bonus(id, "impulso", 1.3) : 1.0);
            corpo.impulso(dono, impulso);
            semQuedaAte = quando + ms("semQuedaS", 4.0);
            noVoo = true;
            fx("", corpo.pos(dono), 500, 1.0f, "");
            return true;
        }

        @Override
        public void tique(long quando) {
            // Landing is the first tick with noVoo set and the owner on the ground; if the owner
            // still counts as grounded right after the boost, that tick is taken as the landing.
            if (!noVoo || !corpo.noChao(dono)) return;
            noVoo = false;
            double raio = p("pousoRaio", 0.0);
            // The landing shockwave is off while pousoRaio is 0 or less, which is the default.
            if (raio <= 0) return;
            Marcadores.Ponto ag = corpo.pos(dono);
            if (ag == null) return;
            for (String inimigo : corpo.inimigosPerto(ag, raio)) {
                corpo.empurrar(inimigo, ag, 0.6);
                corpo.dano(dono, inimigo, p("danoGolpe", 0.8));
            }
            fx("pouso", ag, 500, (float) raio, "");
        }

        @Override
        public boolean semDanoQueda(long quando) {
            // Independent of noVoo: the protection lasts the whole window even after landing.
            return quando < semQuedaAte;
        }
    }

    /** Ao ligar, guarda o fator de luz em rl2a.luz.<dono>; a cada segundo
     *  revela os inimigos perto e pode cegá-los, com recarga por inimigo. */
    static final class LanternaAura extends Prototipo {
        long proximo;
        /**
         * Last blinding time per enemy, giving each enemy its own cooldown.
         */
        final Map<String, Long> cegados = new HashMap<>();

        LanternaAura(SubidaContexto c, Corpo k, PrototiposConfig cfg, int s, UUID d) {
            super(c, k, cfg, "lanterna_aura", s, d);
        }

        @Override
        public void ligar(long quando) {
            // The light factor is shared through ctx.dados under one key per owner; aoDesligar
            // removes the same key.
            ctx.dados().put("rl2a.luz." + dono, p("luzFator", 2.0));
            fx("luz", corpo.pos(dono), 0, (float) p("luzFator", 2.0),
                    j("jogador", dono.toString(), "fator", p("luzFator", 2.0)));
        }

        @Override
        public void tique(long quando) {
            if (quando < proximo) return;
            // Reveal and blind run at most once per 1000 ms.
            proximo = quando + 1000;
            Marcadores.Ponto ag = corpo.pos(dono);
            if (ag == null) return;
            for (String inimigo : corpo.inimigosPerto(ag, p("raioRevela", 16.0))) {
                corpo.brilhar(inimigo, 30);
            }
            double raio = p("raioCega", 0.0);
            // Blinding is off while raioCega is 0 or less, the default.
            if (raio <= 0) return;
            for (String inimigo : corpo.inimigosPerto(ag, raio)) {
                Long ultimo = cegados.get(inimigo);
                // An enemy blinded at 0 ms with the 8 s cooldown is skipped until 8000 ms.
                if (ultimo != null && quando - ultimo < ms("recargaCegaS", 8.0)) continue;
                cegados.put(inimigo, quando);
                corpo.cegar(inimigo, tiques("cegaS", 1.0));
            }
        }

        @Override
        protected void aoDesligar() {
            ctx.dados().remove("rl2a.luz." + dono);
            // After the stored key is removed, the fx sets the light factor back to 1.0.
            fx("luz", corpo.pos(dono), 0, 1.0f, j("jogador", dono.toString(), "fator", 1.0));
        }
    }

    /** Protótipo sem efeito próprio aqui; só existe como escolha rastreada. */
    static final class Passivo extends Prototipo {
        Passivo(SubidaContexto c, Corpo k, PrototiposConfig cfg, String id, int s, UUID d) {
            super(c, k, cfg, id, s, d);
        }
    }

    /** A esquiva deixa os inimigos no raio lentos e, se configurado, também
     *  os projéteis na área. */
    static final class MotorMaquina extends Prototipo {
        MotorMaquina(SubidaContexto c, Corpo k, PrototiposConfig cfg, int s, UUID d) {
            super(c, k, cfg, "motor_maquina", s, d);
        }

        @Override
        public void aoEsquivar(long quando) {
            // Every dodge that passes pronto triggers; recarga runs before the position check.
            if (!pronto(quando)) return;
            recarga(quando, "recargaS", 3.0);
            Marcadores.Ponto o = corpo.pos(dono);
            if (o == null) return;
            double raio = p("raio", 8.0);
            for (String inimigo : corpo.inimigosPerto(o, raio)) {
                // Each enemy in range gets the same slow factor for the duracaoS length.
                corpo.lentidao(inimigo, p("lentidao", 0.5), tiques("duracaoS", 1.5));
            }
            // Projectiles in the same radius are affected only when projeteis is above zero.
            if (p("projeteis", 0.0) > 0) corpo.projeteis(o, raio, p("lentidao", 0.5));
            fx("", o, (int) ms("duracaoS", 1.5), (float) raio, "");
        }
    }

    /** Torretas em círculo ao redor do portador que atiram no inimigo mais
     *  perto de cada uma, até o fim da duração. */
    static final class TorretaCapsula extends Prototipo {
        /**
         * Marker ids of the live turrets; index-aligned with onde, since both are appended
         * together and cleared together.
         */
        final List<String> torretas = new ArrayList<>();
        final List<Marcadores.Ponto> onde = new ArrayList<>();
        /**
         * End time of the current deployment.
         */
        long fim;
        /**
         * Time of the next volley.
         */
        long proximoTiro;

        TorretaCapsula(SubidaContexto c, Corpo k, PrototiposConfig cfg, int s, UUID d) {
            super(c, k, cfg, "torreta_capsula", s, d);
        }

        @Override
        public void aoGolpear(String inimigo, boolean carga, long quando) {
            // Any hit triggers once pronto passes, charged or not and even with a null enemy; old
            // turrets are removed first, so only one set exists.
            if (!pronto(quando)) return;
            recarga(quando, "recargaS", 25.0);
            tirar();
            Marcadores.Ponto ag = corpo.pos(dono);
            if (ag == null) return;
            // At least one turret even when the setting is zero or negative.
            int qtd = Math.max(1, (int) p("torretas", 1));
            for (int i = 0; i < qtd; i++) {
                // Turrets are spread evenly on a 1.5-unit horizontal circle: with 3 turrets, i=1
                // gives 120° and an offset of about (-0.75, 0, 1.30).
                double ang = (2 * Math.PI) * i / qtd;
                Marcadores.Ponto lugar = ag.mais(Math.cos(ang) * 1.5, 0, Math.sin(ang) * 1.5);
                String holo = corpo.marca("torreta", lugar, dono);
                // A failed marker adds no entry, so fewer turrets than requested may appear, and
                // the fx reports the real count.
                if (!holo.isEmpty()) {
                    torretas.add(holo);
                    onde.add(lugar);
                }
            }
            fim = quando + ms("duracaoS", 8.0);
            // The first volley comes 500 ms after placement; later ones follow tiroS.
            proximoTiro = quando + 500;
            fx("", ag, (int) (fim - quando), (float) p("alcance", 16.0), j("n", torretas.size()));
        }

        @Override
        public void tique(long quando) {
            if (torretas.isEmpty()) return;
            // Expiry is checked before the volley timer, so turrets are removed on the first tick
            // at or after fim.
            if (quando >= fim) {
                tirar();
                return;
            }
            if (quando < proximoTiro) return;
            proximoTiro = quando + ms("tiroS", 1.0);
            // Each turret picks its own nearest enemy, so several can hit the same one in one
            // volley.
            for (Marcadores.Ponto de : onde) {
                String alvo = maisPerto(de, p("alcance", 16.0));
                if (alvo == null) continue;
                corpo.dano(dono, alvo, p("danoGolpe", 0.35));
                // If the target position cannot be read, the tracer ends at the turret itself.
                fx("tiro", de, 300, 0f, j("para", corpo.posEntidade(alvo) == null
                        ? de : corpo.posEntidade(alvo)));
            }
        }

        /**
         * Returns the enemy with the smallest squared distance, keeping the first found on ties;
         * null when none in range has a position.
         */
        String maisPerto(Marcadores.Ponto de, double raio) {
            String melhor = null;
            double menor = Double.MAX_VALUE;
            for (String inimigo : corpo.inimigosPerto(de, raio)) {
                Marcadores.Ponto p = corpo.posEntidade(inimigo);
                if (p == null) continue;
                double d2 = p.dist2(de);
                if (d2 < menor) {
                    menor = d2;
                    melhor = inimigo;
                }
            }
            return melhor;
        }

        void tirar() {
            for (String holo : torretas) corpo.removerMarca(holo);
            torretas.clear();
            onde.clear();
        }

        @Override
        protected void aoDesligar() {
            tirar();
        }
    }

    /** Bloqueios enchem a bolsa; o próximo dano carregado sai multiplicado
     *  (e pode atravessar). */
    static final class ColetorKi extends Prototipo {
        /**
         * Blocks counted toward filling the pouch.
         */
        int cargas;
        /**
         * Time the full pouch expires; a value at or below now means not full.
         */
        long cheiaAte;

        ColetorKi(SubidaContexto c, Corpo k, PrototiposConfig cfg, int s, UUID d) {
            super(c, k, cfg, "coletor_ki", s, d);
        }

        @Override
        public void aoBloquear(boolean firme, long quando) {
            if (cheiaAte > quando) return; // bolsa cheia não acumula mais
            // Every block counts, firm or not. Example with the default 5: the fifth block resets
            // cargas to 0 and keeps the pouch full for validadeS.
            cargas++;
            if (cargas >= (int) p("cargas", 5)) {
                cargas = 0;
                cheiaAte = quando + ms("validadeS", 12.0);
                fx("cheia", corpo.pos(dono), (int) ms("validadeS", 12.0), 0f, "");
            }
        }

        @Override
        public double[] aoModificarDano(boolean carga, long quando) {
            // Null means no change; only a charged attack while full receives the array.
            if (!carga || cheiaAte <= quando) return null;
            cheiaAte = 0; // solta a rajada
            fx("solta", corpo.pos(dono), 400, 0f, "");
            boolean atravessa = p("atravessa", 0.0) > 0;
            // The array holds the damage factor, then 1.0 or 0.0 for whether the shot goes
            // through.
            return new double[] {p("fatorRajada", 2.0), atravessa ? 1.0 : 0.0};
        }

        public boolean cheia(long quando) {
            // Same fullness test the hooks use, exposed for outside callers.
            return cheiaAte > quando;
        }
    }

    /** Guarda o último ponto em terra firme (a cada 0.5 s); ao cair (não por
     *  morte), volta até lá. */
    static final class GanchoRetorno extends Prototipo {
        /**
         * Last sampled ground position; null until the owner has been seen on the ground.
         */
        Marcadores.Ponto borda;
        long proximo;

        GanchoRetorno(SubidaContexto c, Corpo k, PrototiposConfig cfg, int s, UUID d) {
            super(c, k, cfg, "gancho_retorno", s, d);
        }

        @Override
        public void tique(long quando) {
            if (quando < proximo) return;
            proximo = quando + 500;
            // Samples taken off the ground keep the previous value, so borda only ever holds a
            // grounded position.
            if (corpo.noChao(dono)) borda = corpo.pos(dono);
        }

        @Override
        public boolean aoCair(String tipo, long quando) {
            // Returns true only when a teleport happened; deaths, no saved point or pronto failing
            // give false.
            if ("morte".equals(tipo) || borda == null || !pronto(quando)) return false;
            recarga(quando, "recargaS", 30.0);
            corpo.teleportar(dono, borda);
            fx("", borda, 800, 0f, "");
            return true;
        }

        @Override
        public boolean aoParceiroCair(UUID parceiro, String tipo, long quando) {
            // The partner is sent to the owner's saved point and the same recarga is spent, so
            // rescuing a partner also blocks the owner's own return.
            if (p("levaParceiro", 0.0) <= 0 || "morte".equals(tipo)
                    || borda == null || !pronto(quando)) return false;
            recarga(quando, "recargaS", 30.0);
            corpo.teleportar(parceiro, borda);
            fx("parceiro", borda, 800, 0f, "");
            return true;
        }
    }

    /** Golpe em inimigo abaixo do limiar de vida: ele fica preso (uma vez por
     *  inimigo). */
    static final class FixadorMolecular extends Prototipo {
        /**
         * Enemies already pinned; only added to, so each enemy is pinned at most once by this
         * object.
         */
        final Set<String> presos = new HashSet<>();

        FixadorMolecular(SubidaContexto c, Corpo k, PrototiposConfig cfg, int s, UUID d) {
            super(c, k, cfg, "fixador_molecular", s, d);
        }

        @Override
        public void aoGolpear(String inimigo, boolean carga, long quando) {
            if (inimigo == null || presos.contains(inimigo)) return;
            double frac = corpo.fracaoVida(inimigo);
            // Requires 0 < fraction < limiar: with 0.1, an enemy at 0.08 is pinned, while one at
            // 0.1 or at 0 is not.
            if (frac <= 0 || frac >= p("limiar", 0.1)) return;
            presos.add(inimigo);
            corpo.atordoar(inimigo, tiques("presoS", 1.0));
            fx("", corpo.posEntidade(inimigo), (int) ms("presoS", 1.0), 1f, "");
        }
    }

    /** Bloqueio firme: atordoa os inimigos no raio e para os projéteis nele. */
    static final class CampoEstase extends Prototipo {
        CampoEstase(SubidaContexto c, Corpo k, PrototiposConfig cfg, int s, UUID d) {
            super(c, k, cfg, "campo_estase", s, d);
        }

        @Override
        public void aoBloquear(boolean firme, long quando) {
            // Only firm blocks trigger.
            if (!firme || !pronto(quando)) return;
            recarga(quando, "recargaS", 8.0);
            Marcadores.Ponto centro = corpo.pos(dono);
            if (centro == null) return;
            double raio = p("raio", 5.0);
            for (String inimigo : corpo.inimigosPerto(centro, raio)) {
                corpo.atordoar(inimigo, tiques("duracaoS", 1.0));
            }
            corpo.projeteis(centro, raio, 0.0); // estase: velocidade zero no raio
            fx("", centro, (int) ms("duracaoS", 1.0), (float) raio, "");
        }
    }

    /** Disparo de ki marca o ponto de mira (ou o inimigo na linha de mira);
     *  as ondas caem nele após um atraso. 1 marca ativa por vez. */
    static final class SinalizadorBulma extends Prototipo {
        /**
         * Impact point for the pending waves; cleared only on shutdown.
         */
        Marcadores.Ponto alvo;
        long proxOnda;
        /**
         * Waves still to fall; while above zero, new shots are ignored.
         */
        int ondasRestam;

        SinalizadorBulma(SubidaContexto c, Corpo k, PrototiposConfig cfg, int s, UUID d) {
            super(c, k, cfg, "sinalizador_bulma", s, d);
        }

        @Override
        public void aoDispararKi(long quando) {
            // A new mark is refused while waves remain, keeping a single active mark.
            if (!pronto(quando) || ondasRestam > 0) return;
            Marcadores.Ponto mira = corpo.pos(dono);
            Marcadores.Ponto olhar = corpo.olhar(dono);
            if (mira == null || olhar == null) return;
            // Here recarga is spent only after both positions are known, unlike most effects in
            // this class.
            recarga(quando, "recargaS", 30.0);
            double alcance = p("alcance", 32.0);
            // Default point: alcance units along the look vector; looking along +z with alcance 32
            // puts it 32 units ahead.
            alvo = mira.mais(olhar.x() * alcance, olhar.y() * alcance, olhar.z() * alcance);
            // a marca gruda no inimigo mais perto na linha de mira, se houver um
            String perto = null;
            double menor = Double.MAX_VALUE;
            for (String inimigo : corpo.inimigosPerto(mira, alcance)) {
                Marcadores.Ponto p = corpo.posEntidade(inimigo);
                // distLinha measures distance to the whole line, so an enemy within 3 units of it
                // but behind the owner can also be chosen; the one closest to the owner wins.
                if (p == null || !(distLinha(mira, olhar, p) < 3.0)) continue;
                if (p.dist2(mira) < menor) {
                    menor = p.dist2(mira);
                    perto = inimigo;
                }
            }
            // The enemy position is read once here, and every wave falls on this fixed point.
            if (perto != null) alvo = corpo.posEntidade(perto);
            // At least one wave. The first falls after atrasoS; with 3 waves and 1.2 s they are
            // due at +1200, +1800 and +2400 ms.
            ondasRestam = Math.max(1, (int) p("ondas", 1));
            proxOnda = quando + ms("atrasoS", 1.2);
            fx("marca", alvo, (int) (proxOnda - quando), (float) p("raio", 5.0), "");
        }

        @Override
        public void tique(long quando) {
            if (ondasRestam <= 0 || quando < proxOnda || alvo == null) return;
            ondasRestam--;
            // Later waves follow 600 ms apart, checked on ticks.
            proxOnda = quando + 600;
            double raio = p("raio", 5.0);
            for (String inimigo : corpo.inimigosPerto(alvo, raio)) {
                corpo.dano(dono, inimigo, p("danoGolpe", 1.5));
                corpo.empurrar(inimigo, alvo, 0.5);
            }
            fx("bombardeio", alvo, 600, (float) raio, "");
        }

        @Override
        protected void aoDesligar() {
            // Clearing both stops pending waves and lets a new mark start.
            ondasRestam = 0;
            alvo = null;
        }
    }

    /** Postura quebrada: o portador recua para longe do atacante e recupera a
     *  postura (na hora ou logo depois). Com contra-golpe: fere e empurra o
     *  atacante, 1× por sala. */
    static final class AmortecedorInercial extends Prototipo {
        /**
         * Time of the delayed posture recovery; 0 means none pending.
         */
        long recuperarEm;
        /**
         * Room key where the counter-attack was last used.
         */
        String salaUsada = "";

        AmortecedorInercial(SubidaContexto c, Corpo k, PrototiposConfig cfg, int s, UUID d) {
            super(c, k, cfg, "amortecedor_inercial", s, d);
        }

        @Override
        public void aoPosturaQuebrada(String inimigo, long quando) {
            Marcadores.Ponto ag = corpo.pos(dono);
            // Without an attacker or positions, the retreat is skipped, but recovery and the fx
            // still run.
            Marcadores.Ponto de = inimigo == null ? null : corpo.posEntidade(inimigo);
            if (ag != null && de != null) {
                double dx = ag.x() - de.x();
                double dz = ag.z() - de.z();
                // Horizontal direction from attacker to owner, normalised; the 0.01 floor avoids
                // dividing by zero when they overlap. Example: owner at x=3, z=4 and attacker at
                // 0, 0 give d=5 and a move of (0.36, 0, 0.48) with empurrao 0.6.
                double d = Math.max(0.01, Math.sqrt(dx * dx + dz * dz));
                // The move keeps the owner's current height.
                corpo.teleportar(dono, ag.mais(dx / d * p("empurrao", 0.6), 0,
                        dz / d * p("empurrao", 0.6)));
            }
            if (p("tiraAtordoamento", 0.0) > 0) corpo.recuperarPostura(dono);
            else recuperarEm = quando + 500; // recua agora, recupera depois
            // The key joins realidadeId and salaIndice, so the counter-attack becomes available
            // again when either changes.
            String sala = ctx.realidadeId() + ":" + ctx.salaIndice();
            if (p("contraGolpe", 0.0) > 0 && inimigo != null && !sala.equals(salaUsada)) {
                salaUsada = sala;
                corpo.dano(dono, inimigo, p("danoGolpe", 1.2));
                if (ag != null) corpo.empurrar(inimigo, ag, 0.8);
                fx("contra", ag, 500, 0f, "");
            } else {
                fx("", ag, 400, 0f, "");
            }
        }

        @Override
        public void tique(long quando) {
            // Runs the delayed recovery once, 500 ms after the break.
            if (recuperarEm > 0 && quando >= recuperarEm) {
                recuperarEm = 0;
                corpo.recuperarPostura(dono);
            }
        }
    }

    /** Fotos de posição e vida a cada 0.5 s; ao cair, volta para a foto de
     *  voltaS atrás e restaura a vida. Usos limitados por subida. */
    static final class MaquinaTempo extends Prototipo {
        /**
         * One snapshot: time, position and health.
         */
        record Foto(long ms, Marcadores.Ponto p, float vida) {}

        /**
         * Snapshots ordered oldest first.
         */
        final Deque<Foto> fotos = new ArrayDeque<>();
        long proxima;
        int usos;

        MaquinaTempo(SubidaContexto c, Corpo k, PrototiposConfig cfg, int s, UUID d) {
            super(c, k, cfg, "maquina_tempo_portatil", s, d);
        }

        @Override
        public void tique(long quando) {
            if (quando < proxima) return;
            proxima = quando + 500;
            Marcadores.Ponto p = corpo.pos(dono);
            if (p == null) return;
            fotos.addLast(new Foto(quando, p, corpo.vida(dono)));
            // Keeps snapshots up to voltaS plus 2000 ms old, 7000 ms with defaults.
            long janela = ms("voltaS", 5.0) + 2000; // margem além da janela de volta
            while (!fotos.isEmpty() && quando - fotos.peekFirst().ms() > janela) {
                fotos.removeFirst();
            }
        }

        @Override
        public boolean aoCair(String tipo, long quando) {
            // Unlike GanchoRetorno, the fall type is not checked here; the use count belongs to
            // this object.
            if (usos >= (int) p("usosPorSubida", 1) || fotos.isEmpty()) return false;
            // a foto mais recente de pelo menos voltaS atrás (ou a mais antiga)
            long alvo = quando - ms("voltaS", 5.0);
            // Starting from the oldest, the loop ends on the newest snapshot at or before alvo.
            // Example: snapshots every 500 ms from 0 to 7000 and a fall at 7200 give alvo 2200 and
            // the 2000 snapshot.
            Foto volta = fotos.peekFirst();
            for (Foto f : fotos) if (f.ms() <= alvo) volta = f;
            usos++;
            corpo.teleportar(dono, volta.p());
            // Health is restored only when the snapshot holds a positive value.
            if (volta.vida() > 0) corpo.definirVida(dono, volta.vida());
            // History is cleared, so a later use cannot go back past this one.
            fotos.clear();
            fx("", volta.p(), 1200, 2f, "");
            return true;
        }
    }

    /** Carregar ki sem parar por cargaS dispara um feixe reto na direção do
     *  olhar, que fere os inimigos dentro dele. */
    static final class CanhaoNexo extends Prototipo {
        /**
         * Start of the current uninterrupted charge; -1 means none.
         */
        long cargaDesde = -1;
        /**
         * Time of the previous charge call, used to detect gaps.
         */
        long ultimaCarga;

        CanhaoNexo(SubidaContexto c, Corpo k, PrototiposConfig cfg, int s, UUID d) {
            super(c, k, cfg, "canhao_nexo", s, d);
        }

        @Override
        public void aoCarregarKi(long quando) {
            // While pronto fails, charging makes no progress and any partial charge is dropped.
            if (!pronto(quando)) {
                cargaDesde = -1;
                return;
            }
            // Gaps over 300 ms between calls count as an interruption; calls every 100 ms starting
            // at 0 fire at 4000 ms with cargaS 4.
            if (cargaDesde < 0 || quando - ultimaCarga > 300) {
                cargaDesde = quando; // carga interrompida: recomeça
                fx("carga", corpo.pos(dono), (int) ms("cargaS", 4.0), 0f, "");
            }
            ultimaCarga = quando;
            if (quando - cargaDesde < ms("cargaS", 4.0)) return;
            // The charge is consumed and recarga spent even if positions turn out missing below.
            cargaDesde = -1;
            recarga(quando, "recargaS", 60.0);
            Marcadores.Ponto a = corpo.pos(dono);
            Marcadores.Ponto dir = corpo.olhar(dono);
            if (a == null || dir == null) return;
            double alcance = p("alcance", 40.0);
            double largura = p("largura", 1.5);
            // Candidates come from a sphere around the beam midpoint with radius alcance/2 +
            // largura, 21.5 with defaults, which covers the beam; the tests below keep only those
            // inside the tube.
            Marcadores.Ponto meio = a.mais(dir.x() * alcance / 2, dir.y() * alcance / 2,
                    dir.z() * alcance / 2);
            for (String inimigo : corpo.inimigosPerto(meio, alcance / 2 + largura)) {
                Marcadores.Ponto p = corpo.posEntidade(inimigo);
                if (p == null) continue;
                // na frente + dentro do tubo (distância até a linha do tiro)
                double pex = p.x() - a.x();
                double pey = p.y() - a.y();
                double pez = p.z() - a.z();
                double frente = pex * dir.x() + pey * dir.y() + pez * dir.z();
                // The projection on dir keeps enemies between the owner and alcance, not behind.
                if (frente < 0 || frente > alcance) continue;
                double esvai = distLinha(a, dir, p);
                // Tube radius is largura plus 0.8, which is 2.3 with defaults.
                if (esvai > largura + 0.8) continue;
                corpo.dano(dono, inimigo, p("danoGolpe", 4.0));
            }
            fx("raio", a, 800, (float) largura, j("ate",
                    a.mais(dir.x() * alcance, dir.y() * alcance, dir.z() * alcance)));
        }
    }

    /** Distância de p até a reta que sai de a na direção dir. */
    static double distLinha(Marcadores.Ponto a, Marcadores.Ponto dir,
            Marcadores.Ponto p) {
        // Subtracts the projection on dir from the vector a→p and returns the length of what
        // remains; this is the true distance only when dir has length 1. Example: a at the origin,
        // dir (1,0,0) and p (3,4,0) give 4.
        double fx = p.x() - a.x();
        double fy = p.y() - a.y();
        double fz = p.z() - a.z();
        double frente = fx * dir.x() + fy * dir.y() + fz * dir.z();
        double px = fx - dir.x() * frente;
        double py = fy - dir.y() * frente;
        double pz = fz - dir.z() * frente;
        return Math.sqrt(px * px + py * py + pz * pz);
    }

    /** JSON pequeno dos payloads de efeito (números, booleanos, texto e
     *  coordenadas). Coordenadas saem como [x,y,z] arredondado a uma casa. */
    static String j(Object... pares) {
        // Arguments alternate key then value; a trailing key without a value is ignored, and keys
        // must be Strings or the cast fails.
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pares.length; i += 2) {
            Object v = pares[i + 1];
            // Numbers and booleans stay JSON literals, points become arrays, and anything else,
            // null included, becomes its String.valueOf text. Example: j("n", 3) gives {"n":3}.
            if (v instanceof Number n) o.addProperty((String) pares[i], n);
            else if (v instanceof Boolean b) o.addProperty((String) pares[i], b);
            else if (v instanceof Marcadores.Ponto p) {
                JsonArray c = new JsonArray();
                c.add(r1(p.x()));
                c.add(r1(p.y()));
                c.add(r1(p.z()));
                o.add((String) pares[i], c);
            } else o.addProperty((String) pares[i], String.valueOf(v));
        }
        return o.toString();
    }

    static double r1(double v) {
        // Rounds to one decimal: 12.345 becomes 12.3, and -1.25 becomes -1.2 because Math.round
        // rounds ties toward positive infinity.
        return Math.round(v * 10) / 10.0;
    }
}
