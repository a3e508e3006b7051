/*
 * Runs client-side prediction of the local player's weapon combat. It builds a local simulation
 * world holding the local fighter plus a fixed pool of passive fighters for nearby living
 * entities. On each owned client tick it copies the player's body and input frame into that world,
 * runs the shared logic tick, and writes the resulting displacement back into the player's
 * movement. Incoming state snapshots are checked against a per-sequence history of predicted
 * states. A confirmed divergence either switches to following mode, where local ticking stops and
 * the fighter mirrors each snapshot, or resumes prediction from the snapshot, advanced by ping. A
 * separate lazily built query world answers step and parameter lookups when no local world exists.
 */
package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.dados.DadosArmas;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.logica.ArmasCadencia;
import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.armas.logica.Estilo;
import com.dragonminez.champions.armas.logica.Ganchos;
import com.dragonminez.champions.armas.logica.K;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.logica.Mundo;
import com.dragonminez.champions.armas.logica.Parametros;
import com.dragonminez.champions.armas.logica.Passo;
import com.dragonminez.champions.armas.rede.ArmasEstadoS2C;
import com.dragonminez.champions.armas.rede.ArmasEstilosS2C;
import com.dragonminez.champions.client.ChampionsSwapCadenceClient;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.PveCleave;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.engage.client.EngageClient;
import com.dragonminez.common.config.ConfigManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ArmasPrevisao {

    /**
     * Size of the passive pool: passivos keeps at most this many nearby entities, with the locked
     * target first and the rest ordered by distance.
     */
    static final int VAGAS = 8;

    // Estados em que o cliente prevê por conta própria (bits 0-3 e 14).
    private static final int PROPRIOS = 0x400F;

    /**
     * Set from each styles message; false when the data hash differs. While false, ligada,
     * temMundo, tick and passo all refuse to work.
     */
    private static boolean hashOk = true;
    /**
     * Set by falhar and never cleared in this class, so one exception disables prediction, the
     * query world and further ticks for good.
     */
    private static boolean falhou;
    /**
     * True while the snapshot state is one the client does not predict. tick then only records and
     * feeds the weapon lock, and ligada reports false while temMundo still reports true.
     */
    private static boolean seguindo;
    /**
     * Slots are reused rather than reallocated; a slot whose ausente flag is set is free and has
     * entity -1.
     */
    private static final Lutador[] PASSIVOS = new Lutador[VAGAS];

    /**
     * Maps an entity id to its index in PASSIVOS; it holds exactly the slots that are not absent.
     */
    private static final Map<Integer, Integer> VAGA = new HashMap<>();

    /**
     * History of predicted state and step per client tick and input sequence, checked against
     * snapshots in aoRetrato.
     */
    private static final ArmasReconcilia reconciliador = new ArmasReconcilia();

    /**
     * Reused every tick as the output buffer of ArmasVisual.trechos; only the first n entries
     * returned by that call are valid.
     */
    private static final ArmasVisual.Trecho[] trechosBuf = ArmasVisual.novos();
    /**
     * Hooks installed in the local world. The two targeting checks resolve fighter entity ids
     * through the current client level and answer false when the level or either fighter is
     * missing. The posture and ki hooks do nothing and return false, because aoRetrato overwrites
     * those values from snapshots instead.
     */
    static final Ganchos GANCHOS = new Ganchos() {
        @Override
        public boolean podeAlvejar(Mundo mundo, Lutador atacante, Lutador defensor) {
            ClientLevel nivel = Minecraft.m_91087_().f_91073_;
            return nivel != null && atacante != null && defensor != null
                    && ChampionsCombatEligibility.canTarget(
                            nivel.m_6815_(atacante.entidade),
                            nivel.m_6815_(defensor.entidade));
        }

        @Override
        public boolean podeClivar(Mundo mundo, Lutador atacante, Lutador defensor) {
            ClientLevel nivel = Minecraft.m_91087_().f_91073_;
            return nivel != null && atacante != null && defensor != null
                    && PveCleave.eligibleClient(
                            nivel.m_6815_(atacante.entidade),
                            nivel.m_6815_(defensor.entidade));
        }

        @Override
        public void mover(Mundo mundo, Lutador lutador) {
            if (!lutador.npc) {
                ArmasVisual.atualizarYawLivre(lutador);
            }

            if (lutador.saltoPendente && lutador.parada <= 0.0) {
                lutador.saltoPendente = false;
            }
        }

        @Override
        public void separar(Mundo mundo) {
        }

        @Override
        public boolean somarPostura(Mundo mundo, Lutador lutador, double valor, Lutador atacante) {
            return false;
        }

        @Override
        public void regenerarPostura(Mundo mundo, Lutador lutador, double ms) {
        }

        @Override
        public boolean regeneraKi(Lutador lutador) {
            return false;
        }
    };

    private static Mundo mundoLocal;

    private static Lutador lutadorLocal;

    private static Mundo mundoConsulta;

    private ArmasPrevisao() {
    }

    /**
     * Returns null unless prediction is fully enabled and not following, so callers never see a
     * world that is mirroring snapshots.
     */
    public static Mundo mundo() {
        return ligada() ? mundoLocal : null;
    }

    public static boolean ligada() {
        return mundoLocal != null && lutadorLocal != null && !falhou && hashOk && !seguindo;
    }

    /**
     * Same conditions as ligada except following, for callers that need the world even while it
     * mirrors snapshots.
     */
    static boolean temMundo() {
        return mundoLocal != null && lutadorLocal != null && !falhou && hashOk;
    }

    public static Lutador local() {
        return ligada() ? lutadorLocal : null;
    }

    /**
     * Prefers the local world even when following, and falls back to the query world before montar
     * has run. Unlike ligada, it does not check falhou here; consultar handles that.
     */
    public static Passo passo(int indice) {
        if (indice < 0 || !hashOk) return null;
        Mundo mundo = mundoLocal != null ? mundoLocal : consultar();
        return mundo == null ? null : ArmasLogica.passo(mundo, indice);
    }

    static Parametros parametros() {
        Mundo mundo = mundoLocal != null ? mundoLocal : consultar();
        return mundo == null ? null : mundo.P;
    }

    /**
     * Built at most once. After a failure falhou stops any retry, so the method keeps returning
     * null, or the existing query world if failure came from elsewhere.
     */
    private static Mundo consultar() {
        if (mundoConsulta != null || falhou) return mundoConsulta;
        DadosArmas dados = ArmasCliente.dados();
        if (dados == null) return null;
        try {
            mundoConsulta = ArmasLogica.criarMundo(dados, null);
        } catch (RuntimeException | LinkageError e) {
            falhar("o mundo de consulta", e);
        }
        return mundoConsulta;
    }

    /**
     * Logs only the first failure; later failures stay silent. The local body is released, but
     * mundoLocal is left in place for the other gates to ignore.
     */
    private static void falhar(String onde, Throwable e) {
        if (!falhou) {
            ArmasCliente.LOG.warn("[armas] a previsão fica desligada ({}): {}", onde, e.toString());
        }
        falhou = true;
        if (lutadorLocal != null) {
            ArmasCliente.corpoLocalSoltar();
        }
    }

    /**
     * Like soltar, but also resets the swap cadence client. Neither method clears falhou or
     * hashOk.
     */
    static void reiniciar() {
        ChampionsSwapCadenceClient.reset();
        mundoLocal = null;
        lutadorLocal = null;
        seguindo = false;
        ultimoBase = Integer.MIN_VALUE;
        ultimoForcado = Integer.MIN_VALUE;
        suspeitaNs = 0L;
        VAGA.clear();
        for (int i = 0; i < VAGAS; i++) PASSIVOS[i] = null;
        reconciliador.limpar();
    }

    static void soltar() {
        lutadorLocal = null;
        mundoLocal = null;
        seguindo = false;
        ultimoBase = Integer.MIN_VALUE;
        ultimoForcado = Integer.MIN_VALUE;
        suspeitaNs = 0L;
        VAGA.clear();
        for (int i = 0; i < VAGAS; i++) PASSIVOS[i] = null;
        reconciliador.limpar();
    }

    /**
     * With a forced style active the message is ignored, because parLocal would return the forced
     * pair anyway. Style effects are reapplied only when the effective style actually changes, and
     * guard is re-entered only from state 0 so an action in progress is not cut.
     */
    static void aoEstilos(ArmasEstilosS2C msg, boolean hashIgual) {
        hashOk = hashIgual;
        if (!hashOk) {
            ArmasCliente.LOG.info("[armas] os dados do servidor têm outro hash: a previsão desliga (a autoridade é a mesma)");
            return;
        }
        if (lutadorLocal == null || mundoLocal == null) return;
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        if (jogador == null) return;
        if (ArmasArma.estiloForcado(jogador) >= 0) return;
        try {
            Estilo antes = ArmasLogica.estiloDe(mundoLocal, lutadorLocal);

            lutadorLocal.estilos = parLocal(jogador, msg);
            lutadorLocal.estiloIdx = idxLocal(jogador, msg);
            if (ArmasLogica.estiloDe(mundoLocal, lutadorLocal) != antes) {
                ArmasLogica.aplicarEstilo(mundoLocal, lutadorLocal, antes);
                if (lutadorLocal.estado == 0) ArmasLogica.entrarGuarda(mundoLocal, lutadorLocal);
            }
        } catch (RuntimeException | LinkageError e) {
            falhar("os estilos", e);
        }
    }

    /**
     * Order matters. Release when not the owner, build lazily, record only when following,
     * otherwise sync input, tick the logic, push the body, emit events, animate, then record. The
     * record must follow the tick so the history holds the post-tick state for the current input
     * sequence.
     */
    static void tick(Minecraft mc, ArmasEntradaCliente.Quadro quadro) {
        LocalPlayer jogador = mc.f_91074_;
        if (!quadro.dono) {
            ChampionsSwapCadenceClient.dropWeaponClick();
            if (lutadorLocal != null) {
                soltar();
                ArmasAnimacao.soltar(jogador.m_19879_());
                ArmasCliente.corpoLocalSoltar();
            }
            return;
        }
        if (falhou || !hashOk) return;
        // The world is built on the first owned tick that has both data and styles; until then the
        // tick does nothing.
        if (mundoLocal == null && !montar(jogador)) return;
        ArmasCorpo corpo = ArmasCliente.garantir(jogador.m_19879_());
        // While following, the mirrored state is still recorded and the weapon lock still fed, so
        // history and cadence stay continuous for a later resume.
        if (seguindo) {
            reconciliador.registrar(tickCliente(), ArmasEntradaCliente.seqAtual(),
                    lutadorLocal.estado, lutadorLocal.passo == null ? -1 : lutadorLocal.passo.indice);
            ChampionsSwapCadenceClient.weaponLock(
                    ArmasCadencia.travaMs(lutadorLocal));
            return;
        }
        corpo.previsto = true;
        corpo.L = lutadorLocal;
        try {
            sincronizar(mc, jogador, quadro);
            // Taken after sincronizar and before the logic tick, so aplicarCorpo moves the player
            // by the logic's own delta only.
            double x0 = lutadorLocal.x, y0 = lutadorLocal.y, z0 = lutadorLocal.z, vy0 = lutadorLocal.vy;
            PveCleave.applyWeapons(mundoLocal.P);
            ArmasLogica.tick(mundoLocal);
            passoNoAr(jogador);
            aplicarCorpo(jogador, x0, y0, z0, vy0);
            ArmasEventos.doMundo(mundoLocal);
            int n = ArmasVisual.trechos(lutadorLocal, trechosBuf);
            ArmasAnimacao.local(corpo, lutadorLocal, trechosBuf, n, FightClock.tick());

            reconciliador.registrar(tickCliente(), ArmasEntradaCliente.seqAtual(),
                    lutadorLocal.estado, lutadorLocal.passo == null ? -1 : lutadorLocal.passo.indice);
            ChampionsSwapCadenceClient.weaponLock(
                    ArmasCadencia.travaMs(lutadorLocal));
        } catch (RuntimeException | LinkageError e) {
            falhar("o tick", e);
        }
    }

    /**
     * Truncates the fight clock tick to int for the history key.
     */
    private static int tickCliente() {
        return (int) FightClock.tick();
    }

    /**
     * The forced style is remembered here so forcadoDaMao does not reapply it on the first tick. y
     * is set separately because criarLutador receives only x, z and yaw. All pool fighters start
     * absent with entity -1 until passivos claims them.
     */
    private static boolean montar(LocalPlayer jogador) {
        DadosArmas dados = ArmasCliente.dados();
        ArmasEstilosS2C estilos = ArmasCliente.estilos();
        if (dados == null || estilos == null) return false;
        try {
            mundoLocal = ArmasLogica.criarMundo(dados, null);
            mundoLocal.ganchos = GANCHOS;
            lutadorLocal = ArmasLogica.criarLutador(mundoLocal, "local", false,
                    jogador.m_20185_(), jogador.m_20189_(), jogador.m_146908_(), parLocal(jogador, estilos), 0.0,
                    ArmasArma.armaDe(jogador));
            lutadorLocal.entidade = jogador.m_19879_();
            lutadorLocal.estiloIdx = idxLocal(jogador, estilos);
            ultimoForcado = ArmasArma.estiloForcado(jogador);
            lutadorLocal.y = jogador.m_20186_();
            ArmasLogica.entrarGuarda(mundoLocal, lutadorLocal);
            for (int i = 0; i < VAGAS; i++) {
                Lutador lutador =
                        ArmasLogica.criarLutador(mundoLocal, "passivo" + i, true, 0.0, 0.0, 0.0,
                                new int[]{0, 0}, 0.0, -1);
                lutador.ausente = true;
                lutador.entidade = -1;
                PASSIVOS[i] = lutador;
            }
            VAGA.clear();
            reconciliador.limpar();
            seguindo = false;
            return true;
        } catch (RuntimeException | LinkageError e) {
            // Both references are cleared so no half-built world survives; falhou then keeps tick
            // from retrying.
            falhar("montar o mundo", e);
            mundoLocal = null;
            lutadorLocal = null;
            return false;
        }
    }

    /**
     * Copies body state first, then the hand-derived overrides (forced style, base, ki), then the
     * input frame. Action flags are only ever latched true here, never cleared.
     */
    private static void sincronizar(Minecraft mc, LocalPlayer jogador, ArmasEntradaCliente.Quadro quadro) {
        lutadorLocal.x = jogador.m_20185_();
        lutadorLocal.y = jogador.m_20186_();
        lutadorLocal.z = jogador.m_20189_();
        Vec3 v = jogador.m_20184_();
        lutadorLocal.vx = v.f_82479_;
        lutadorLocal.vy = v.f_82480_;
        lutadorLocal.vz = v.f_82481_;
        lutadorLocal.noChao = jogador.m_20096_();
        lutadorLocal.voando = ArmasAnimacao.voando(jogador) || jogador.m_20068_();
        forcadoDaMao(jogador);
        baseDaMao(jogador);
        kiDaMao(jogador);
        // A weapon change is taken only in state 0 with no queued armaDepois, so a swap never
        // lands mid-action.
        int arma = lutadorLocal.base >= 0 ? ArmasArma.armaDoBase(jogador) : ArmasArma.armaDe(jogador);
        if (arma >= 0 && arma != lutadorLocal.arma) {
            if (lutadorLocal.armaDepois < 0 && lutadorLocal.estado == 0) {
                lutadorLocal.arma = arma;
            }
        }

        Lutador.Entrada entrada = lutadorLocal.ent;
        entrada.frente = quadro.frente;
        entrada.lado = quadro.lado;
        entrada.yaw = quadro.yaw;
        entrada.espaco = quadro.espaco;
        entrada.shift = quadro.shift;
        entrada.segura = quadro.segura;
        entrada.guardaSegura = quadro.guardaSegura;
        // Frame start is one 50 ms tick before agora, and input times are offsets inside the
        // frame. With agora 1000 and msAtaque 20, tAtaque is 970. An edge that came without
        // quadro.ataque uses agora itself.
        double agoraQuadro = mundoLocal.agora - 50;
        boolean ataque = ChampionsSwapCadenceClient.weaponEdge(quadro.ataque, quadro.finaliza);

        if (ataque) {
            entrada.ataque = true;
            entrada.tAtaque = quadro.ataque ? agoraQuadro + quadro.msAtaque : mundoLocal.agora;
        }
        if (quadro.soltou) {
            entrada.soltouAtaque = true;
        }

        if (quadro.guarda) {
            entrada.guarda = true;
            entrada.tGuarda = agoraQuadro + quadro.msGuarda;
        }

        if (quadro.dash) entrada.dash = true;
        if (quadro.troca) entrada.troca = true;
        if (quadro.pulo) entrada.pulo = true;
        if (ataque && ChampionsSwapCadenceClient.weaponFinisher()) entrada.finaliza = true;

        passivos(mc, jogador);
    }

    private static int ultimoForcado = Integer.MIN_VALUE;

    /**
     * A forced style fills both slots. Otherwise the pair from the logic is used; a single entry
     * is duplicated ({3} becomes {3,3}), and an empty or null source gives {0,0}. A fresh array is
     * always returned, so kiDaMao may edit it.
     */
    static int[] parLocal(LocalPlayer jogador, ArmasEstilosS2C estilos) {
        int f = jogador == null ? -1 : ArmasArma.estiloForcado(jogador);
        if (f >= 0) return new int[]{f, f};
        int[] par = estilos == null ? new int[0] : ArmasArma.parDaLogica(estilos.a(), estilos.b(), jogador);
        return par.length >= 2 ? new int[]{par[0], par[1]} : par.length == 1 ? new int[]{par[0], par[0]} : new int[]{0, 0};
    }

    /**
     * A forced style always uses slot 0; otherwise slot 1 only when the message marks it active.
     */
    static int idxLocal(LocalPlayer jogador, ArmasEstilosS2C estilos) {
        if (jogador != null && ArmasArma.estiloForcado(jogador) >= 0) return 0;
        return estilos != null && estilos.ativo() == 1 ? 1 : 0;
    }

    /**
     * Acts only when the forced style value changes. The MIN_VALUE sentinel makes the first call
     * after soltar, reiniciar or aoConfig always recompute.
     */
    private static void forcadoDaMao(LocalPlayer jogador) {
        int f = ArmasArma.estiloForcado(jogador);
        if (f == ultimoForcado) return;
        ultimoForcado = f;
        ArmasEstilosS2C estilos = ArmasCliente.estilos();
        Estilo antes = ArmasLogica.estiloDe(mundoLocal, lutadorLocal);
        lutadorLocal.estilos = parLocal(jogador, estilos);
        lutadorLocal.estiloIdx = idxLocal(jogador, estilos);
        if (ArmasLogica.estiloDe(mundoLocal, lutadorLocal) != antes) {
            ArmasLogica.aplicarEstilo(mundoLocal, lutadorLocal, antes);
            if (lutadorLocal.estado == 0) ArmasLogica.entrarGuarda(mundoLocal, lutadorLocal);
        }
    }

    /**
     * Resetting both sentinels makes the next tick re-read the forced style and base even if
     * nothing else changes.
     */
    static void aoConfig() {
        ultimoForcado = Integer.MIN_VALUE;
        ultimoBase = Integer.MIN_VALUE;
        if (lutadorLocal == null || mundoLocal == null) return;
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        ArmasEstilosS2C estilos = ArmasCliente.estilos();
        if (jogador == null || estilos == null) return;
        try {
            Estilo antes = ArmasLogica.estiloDe(mundoLocal, lutadorLocal);
            lutadorLocal.estilos = parLocal(jogador, estilos);
            lutadorLocal.estiloIdx = idxLocal(jogador, estilos);
            if (ArmasLogica.estiloDe(mundoLocal, lutadorLocal) != antes) {
                ArmasLogica.aplicarEstilo(mundoLocal, lutadorLocal, antes);
                if (lutadorLocal.estado == 0) ArmasLogica.entrarGuarda(mundoLocal, lutadorLocal);
            }
        } catch (RuntimeException | LinkageError e) {
            falhar("a configuração", e);
        }
    }

    private static int ultimoBase = Integer.MIN_VALUE;

    private static Passo passoVisto;

    /**
     * Change detection as in forcadoDaMao. Without a base (b below zero) the reach multiplier goes
     * back to 1.0.
     */
    private static void baseDaMao(LocalPlayer jogador) {

        int b = ArmasCliente.baseLocal(jogador);
        if (b == ultimoBase) return;
        ultimoBase = b;

        Estilo antes = ArmasLogica.estiloDe(mundoLocal, lutadorLocal);
        Rodada3.base(lutadorLocal, b);
        Rodada3.alcance(lutadorLocal, b >= 0 ? ArmasCliente.alcanceLocal(jogador, b) : 1.0);
        if (ArmasLogica.estiloDe(mundoLocal, lutadorLocal) != antes) {
            ArmasLogica.aplicarEstilo(mundoLocal, lutadorLocal, antes);
            if (lutadorLocal.estado == 0) ArmasLogica.entrarGuarda(mundoLocal, lutadorLocal);
        }
    }

    /**
     * Replaces every slot whose style is in the "ki" group with the player's current ki style.
     * antes is read before each replacement, and effects are reapplied only for the active slot
     * when no base overrides styles. Once slots match, each call is a no-op.
     */
    private static void kiDaMao(LocalPlayer jogador) {

        int k = ArmasArma.estiloDoKi(jogador);
        if (k < 0 || lutadorLocal.estilos == null) return;
        for (int s = 0; s < lutadorLocal.estilos.length; s++) {
            if (lutadorLocal.estilos[s] == k) continue;
            if (!"ki".equals(ArmasCliente.grupo(lutadorLocal.estilos[s]))) continue;
            Estilo antes = ArmasLogica.estiloDe(mundoLocal, lutadorLocal);
            lutadorLocal.estilos[s] = k;
            if (s == lutadorLocal.estiloIdx && lutadorLocal.base < 0) {
                ArmasLogica.aplicarEstilo(mundoLocal, lutadorLocal, antes);
                if (lutadorLocal.estado == 0) ArmasLogica.entrarGuarda(mundoLocal, lutadorLocal);
            }
        }
    }

    /**
     * Scans an 8-block inflation of the player's box for other entities passing the filter. It
     * sorts the locked target first and the rest by squared distance, and keeps the first VAGAS
     * ids. Slots of ids no longer kept are freed before new ones are assigned, so a free slot
     * exists for each new id.
     */
    private static void passivos(Minecraft mc, LocalPlayer jogador) {
        AABB caixa = jogador.m_20191_().m_82400_(8.0);
        List<LivingEntity> perto = mc.f_91073_.m_6443_(LivingEntity.class, caixa,
                e -> e != jogador && e.m_6084_() && !e.m_5833_());
        LivingEntity lock = ArmasEntradaCliente.alvoTravado();
        perto.sort((o1, o2) -> o1 == lock ? -1
                : (o2 == lock ? 1 : Double.compare(o1.m_20280_(jogador), o2.m_20280_(jogador))));
        Set<Integer> vistos = new HashSet<>();
        for (LivingEntity e : perto) {
            if (vistos.size() >= VAGAS) break;
            vistos.add(e.m_19879_());
        }

        Iterator<Map.Entry<Integer, Integer>> it = VAGA.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> en = it.next();
            if (vistos.contains(en.getKey())) continue;
            Lutador lutador = PASSIVOS[en.getValue()];
            lutador.ausente = true;
            lutador.entidade = -1;
            it.remove();
        }
        // A newly claimed slot gets both current and previous position and yaw set to the same
        // values, so nothing interpolates from the slot's former occupant. Its posture and stop
        // timer are zeroed before it enters guard.
        for (LivingEntity e : perto) {
            if (!vistos.contains(e.m_19879_())) continue;
            Integer i = VAGA.get(e.m_19879_());
            Lutador lutador;
            if (i == null) {
                int livre = -1;
                for (int k = 0; k < VAGAS; k++) {
                    if (PASSIVOS[k].ausente) {
                        livre = k;
                        break;
                    }
                }
                if (livre < 0) continue;
                VAGA.put(e.m_19879_(), livre);
                lutador = PASSIVOS[livre];
                lutador.ausente = false;
                lutador.entidade = e.m_19879_();
                lutador.x = e.m_20185_();
                lutador.y = e.m_20186_();
                lutador.z = e.m_20189_();
                lutador.yaw = e.m_146908_();
                lutador.px = lutador.x;
                lutador.py = lutador.y;
                lutador.pz = lutador.z;
                lutador.pyaw = lutador.yaw;
                lutador.postura = 0.0;
                lutador.parada = 0.0;
                ArmasLogica.entrarGuarda(mundoLocal, lutador);
            } else {
                lutador = PASSIVOS[i];
            }
            lutador.x = e.m_20185_();
            lutador.y = e.m_20186_();
            lutador.z = e.m_20189_();
            lutador.yaw = e.m_6080_();
            lutador.noChao = e.m_20096_();
            ArmasCorpo corpo = ArmasCliente.corpo(e.m_19879_());
            // Treated as holding guard if the entity's own check says so, or if its combat body is
            // in state 7.
            lutador.guardaSegura = e.m_21254_()
                    || (corpo != null && corpo.L != null && corpo.L.estado == 7);
        }
    }

    /**
     * Fighter time at the last call; a later smaller time on the same step means the step
     * restarted.
     */
    private static double tVisto = -1.0;

    /**
     * Minimum age, 100 ms, a divergence must reach before a snap is allowed for a predicted state.
     */
    static final long CONFIRMA_NS = 100_000_000L;

    /**
     * nanoTime of the first unconfirmed divergence, or 0 when none is pending.
     */
    private static long suspeitaNs;

    /**
     * Fires once per new step, meaning a different step object or time going backwards. It runs
     * only while flying outside a scene and before contact. Ticks are the remaining time to
     * contact at the scaled speed, in 50 ms units, at least 1: contato 300, t 100, speed 1 gives
     * 4. The 0.001 floor avoids division by zero. Errors are swallowed here instead of disabling
     * prediction.
     */
    private static void passoNoAr(LocalPlayer jogador) {
        Passo ps = lutadorLocal.estado == 1 ? lutadorLocal.passo : null;

        boolean novo = ps != null && (ps != passoVisto || lutadorLocal.t < tVisto);
        passoVisto = ps;
        tVisto = ps == null ? -1.0 : lutadorLocal.t;
        if (!novo) return;
        if (!lutadorLocal.voando || lutadorLocal.cena != null) return;
        if (ps.contato <= lutadorLocal.t) return;
        try {
            if (!ConfigManager.getCombatConfig().getPvpChase().weaponAirStepActive()) return;
            double v = Math.max(0.001, ps.vel * lutadorLocal.velMult);
            int ticks = (int) Math.max(1L, Math.round((ps.contato - lutadorLocal.t) / v / 50.0));
            EngageClient.weaponStep(
                    jogador, ArmasLogica.folgaDe(lutadorLocal, ps), ticks);
        } catch (RuntimeException ignorada) {
        }
    }

    /**
     * Nothing happens during a scene. In flight the full 3D delta is applied only when vooIma
     * allows it. On foot only the horizontal delta goes through the move call, and the vertical
     * part stays in velocity. Deltas whose squared length is 1e-8 or less are skipped.
     */
    private static void aplicarCorpo(LocalPlayer jogador, double x0, double y0, double z0, double vy0) {
        if (lutadorLocal.cena != null) return;
        if (lutadorLocal.voando) {

            if (!ArmasLogica.vooIma()) return;
            double vx = lutadorLocal.x - x0;
            double vy = lutadorLocal.y - y0;
            double vz = lutadorLocal.z - z0;
            if (vx * vx + vy * vy + vz * vz > 1e-8) {
                jogador.m_6478_(MoverType.SELF, new Vec3(vx, vy, vz));
            }
            return;
        }
        double dx = lutadorLocal.x - x0;
        double dz = lutadorLocal.z - z0;
        if (dx * dx + dz * dz > 1e-8) {
            jogador.m_6478_(MoverType.SELF, new Vec3(dx, 0.0, dz));
        }
        Vec3 v = jogador.m_20184_();
        double vy = v.f_82480_;
        // The logic's vertical speed wins only if the logic changed it this tick; otherwise the
        // player's own physics value is kept.
        if (Math.abs(lutadorLocal.vy - vy0) > 1e-6) vy = lutadorLocal.vy;
        if (!jogador.m_20096_() && lutadorLocal.estado == 1 && lutadorLocal.passo != null
                && lutadorLocal.passo.gravidade < 1.0) {
            // Lower step gravity is applied by adding back part of the fall per tick. With
            // gravidade 0.25 that adds 0.06.
            vy += (1.0 - lutadorLocal.passo.gravidade) * 0.08;
        }
        if (vy != v.f_82480_) jogador.m_20334_(v.f_82479_, vy, v.f_82481_);
    }

    /**
     * Ki and posture arrive as fractions and are scaled by their maxima, and flag bit 2 marks the
     * blade as off. While following, each snapshot is mirrored, and prediction resumes once the
     * state is a predicted one again. Otherwise a non-diverging result clears any pending
     * suspicion, counting it as discarded. A divergence in an unpredicted state snaps at once,
     * while one in a predicted state must first be confirmed.
     */
    static void aoRetrato(ArmasCorpo corpo, ArmasEstadoS2C msg) {
        if (lutadorLocal == null) return;
        if (lutadorLocal.kiMax > 0.0) {
            lutadorLocal.ki = msg.ki * lutadorLocal.kiMax;
        }
        if (lutadorLocal.posturaMax > 0.0) {
            lutadorLocal.postura = msg.postura * lutadorLocal.posturaMax;
        }

        lutadorLocal.comprimento = msg.comprimento;

        reconciliarLamina(lutadorLocal, (msg.flags & 2) != 0);
        if (seguindo) {

            espelharMantendoLamina(lutadorLocal, msg);
            corpo.previsto = false;
            ArmasAnimacao.aoRetrato(corpo, msg);
            if (proprio(msg.estado)) retomar(corpo, msg);
            return;
        }
        ArmasReconcilia.Resultado resultado =
                reconciliador.conferir(msg.seqEntrada, msg.estado, msg.passo);
        if (resultado != ArmasReconcilia.Resultado.DIVERGE) {

            if (suspeitaNs != 0L) ArmasNetDiag.suspeitasDescartadas++;
            suspeitaNs = 0L;
            return;
        }

        if (!proprio(msg.estado)) {
            suspeitaNs = 0L;
            encaixar(corpo, msg);
            return;
        }

        if (!confirmaDivergencia(System.nanoTime())) return;
        encaixar(corpo, msg);
    }

    /**
     * The first call, or one more than 1 s after the last suspicion, starts a new window and
     * returns false. A call earlier than 100 ms into the window returns false. From 100 ms on it
     * returns true and clears the window. Example: start at t0, false at t0+50 ms, true at t0+120
     * ms.
     */
    static boolean confirmaDivergencia(long agoraNs) {
        if (suspeitaNs == 0L || agoraNs - suspeitaNs > 1_000_000_000L) {
            suspeitaNs = agoraNs;
            return false;
        }
        if (agoraNs - suspeitaNs < CONFIRMA_NS) return false;

        suspeitaNs = 0L;
        return true;
    }

    /**
     * Ping in ms clamped to 0..300. It is 0 without a player or connection, for an unknown entry,
     * or on any error.
     */
    static int pingMs() {

        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.m_91403_() == null) return 0;
            PlayerInfo info =
                    mc.m_91403_().m_104949_(mc.f_91074_.m_20148_());
            return info == null ? 0 : Math.max(0, Math.min(300, info.m_105330_()));
        } catch (RuntimeException | LinkageError e) {

            return 0;
        }
    }

    /**
     * Tests the state's bit in PROPRIOS. State 2 gives 1<<2 = 4, which is set, so it is predicted;
     * state 5 gives 0x20, which is not set. States outside 0..30 are never predicted.
     */
    private static boolean proprio(int estado) {
        return estado >= 0 && estado < 31 && (PROPRIOS & (1 << estado)) != 0;
    }

    /**
     * The log indices are clamped so an unknown state cannot overrun the name table. History up to
     * the snapshot's sequence is dropped before either branch, so older entries cannot trigger
     * another snap.
     */
    static void encaixar(ArmasCorpo corpo, ArmasEstadoS2C msg) {
        ArmasCliente.LOG.debug("[armas] reconciliação: previsto {} / servidor {} (seq {})",
                K.NOME_EST[Math.max(0, Math.min(K.NOME_EST.length - 1, lutadorLocal.estado))],
                K.NOME_EST[Math.max(0, Math.min(K.NOME_EST.length - 1, msg.estado))],
                msg.seqEntrada);
        ArmasNetDiag.encaixes++;

        reconciliador.esquecerAte(msg.seqEntrada);
        if (!proprio(msg.estado)) {
            seguindo = true;
            espelharMantendoLamina(lutadorLocal, msg);
            corpo.previsto = false;
            ArmasAnimacao.aoRetrato(corpo, msg);
            return;
        }
        retomar(corpo, msg);
    }

    /**
     * The previous clip and sequence become the blend source, and the sequence is bumped so
     * animation treats the mirrored state as a new clip. A 75 ms blend is used when none is set.
     * Both sub-tracks restart at visT; track 0 blends from the old sequence and track 1 from the
     * new one.
     */
    private static void retomar(ArmasCorpo corpo, ArmasEstadoS2C msg) {
        seguindo = false;
        int seqVelho = lutadorLocal.vis.seq;
        String clipeVelho = lutadorLocal.vis.clipe;
        espelharMantendoLamina(lutadorLocal, msg);

        double visT = msg.visT + adiantar(msg);
        lutadorLocal.vis.clipeAnt = clipeVelho;
        lutadorLocal.vis.seqAnt = seqVelho;
        lutadorLocal.vis.seq = seqVelho + 1;
        lutadorLocal.vis.tInicio = visT;
        if (lutadorLocal.vis.mistura <= 0.0) lutadorLocal.vis.mistura = 75.0;
        for (int s = 0; s < 2; s++) {
            Lutador.SubRegistro sub = lutadorLocal.sub[s];
            sub.t0 = visT;
            sub.t1 = visT;
            sub.seq0 = s == 0 ? seqVelho : lutadorLocal.vis.seq;
            sub.seq1 = lutadorLocal.vis.seq;
            sub.congela = 0.0;
            sub.anda = 25.0;
        }
        // Run again after mirroring because espelharMantendoLamina restores the old timer, and the
        // snapshot's blade flag must still take effect.
        reconciliarLamina(lutadorLocal, (msg.flags & 2) != 0);
        if (msg.estado == 0) {

            try {
                ArmasLogica.entrarGuarda(mundoLocal, lutadorLocal);
            } catch (RuntimeException | LinkageError e) {
                falhar("entrar na guarda", e);
            }
        }
        corpo.previsto = true;
        corpo.L = lutadorLocal;
    }

    /**
     * Only for state 1 with a step. Ping, capped at 200, first consumes the stop timer; the rest
     * advances at the snapshot's visual speed, capped to stay 25 ms before step end. Example: ping
     * 120, parada 30, visVel 1 gives d 90. With duracao 400 and t 350 the cap cuts it to 25.
     */
    private static double adiantar(ArmasEstadoS2C msg) {
        if (msg.estado != 1 || lutadorLocal.passo == null) return 0.0;
        double ms = Math.min(200, pingMs());
        if (ms <= 0.0) return 0.0;

        double congelado = Math.min(ms, Math.max(0.0, lutadorLocal.parada));
        lutadorLocal.parada -= congelado;
        double d = (ms - congelado) * Math.max(0f, msg.visVel);

        d = Math.max(0.0, Math.min(d, lutadorLocal.passo.duracao - 25.0 - lutadorLocal.t));
        if (d <= 0.0) return 0.0;
        lutadorLocal.t += d;
        lutadorLocal.vis.t += d;
        ArmasNetDiag.adiantadoMs += d;
        return d;
    }

    /**
     * Enabled unless the system property equals "false", ignoring case; when unset it stays
     * enabled.
     */
    public static volatile boolean laminaEspera =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.laminaEspera"));

    /**
     * With waiting off, an off blade stays off indefinitely (MAX_VALUE) until a snapshot says
     * otherwise. With waiting on, an off flag starts a timer of the style's shatter time, or 1000
     * ms when the style has no ki data or lookup fails. A finite timer already running is kept so
     * repeated snapshots do not extend it. The MAX_VALUE set in the other mode is replaced.
     */
    static void reconciliarLamina(Lutador lutador, boolean apagada) {
        if (!laminaEspera) {

            lutador.laminaApagadaAte = apagada ? Double.MAX_VALUE : -1.0;
            return;
        }
        if (!apagada) {
            lutador.laminaApagadaAte = -1.0;
            return;
        }

        if (lutador.laminaApagadaAte >= 0.0 && lutador.laminaApagadaAte != Double.MAX_VALUE) return;

        double ms = 1000.0;
        try {
            Estilo estilo =
                    mundoLocal == null ? null : ArmasLogica.estiloDe(mundoLocal, lutador);
            if (estilo != null && estilo.ki != null) ms = estilo.ki.estilhacaMs;
        } catch (RuntimeException ignorada) {
        }
        lutador.laminaApagadaAte = (mundoLocal == null ? 0.0 : mundoLocal.agora) + ms;
    }

    /**
     * Mirroring would overwrite the local blade timer, so it is restored afterwards whenever
     * waiting is enabled.
     */
    private static void espelharMantendoLamina(Lutador lutador, ArmasEstadoS2C msg) {
        double lamina = lutador.laminaApagadaAte;
        ArmasCliente.espelhar(lutador, msg);
        if (laminaEspera) lutador.laminaApagadaAte = lamina;
    }
}
