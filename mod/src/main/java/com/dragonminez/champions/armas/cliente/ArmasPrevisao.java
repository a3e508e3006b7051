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
import com.dragonminez.champions.lutadivina.LutaDivinaMotor;
import com.dragonminez.champions.lutadivina.patamar2.AlcanceII;
import com.dragonminez.champions.microdash.MicroDashPiso;
import com.dragonminez.common.config.ConfigManager;

import java.util.ArrayList;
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
import net.minecraft.world.phys.Vec3;

/** Previsão local das armas: simula o lutador do jogador no cliente e reconcilia com os
 *  retratos do servidor. Só existe montado entre {@link #montar} e {@link #soltar}.
 *  Passivos: estado direto das entidades próximas, sem simular. */
public final class ArmasPrevisao {

    private ArmasPrevisao() {
    }

    private static Mundo mundoAtual;
    private static Lutador lutadorLocal;
    /** Mundo só para consultar passos e parâmetros enquanto a previsão não está montada. Nunca simula. */
    private static Mundo mundoConsulta;
    /** Hash dos dados do servidor bateu o nosso? Sem ele, {@link #ligada()} é falso. */
    private static boolean hashOk = true;
    /** Falhou uma vez ⇒ a previsão fica desligada até reiniciar. */
    private static boolean falhou;
    /** Reconciliação mandou seguir o servidor até ele devolver um estado próprio. */
    private static boolean seguindo;

    /** Vagas dos passivos. */
    static final int VAGAS = 8;
    private static final Lutador[] lutadoresPassivos = new Lutador[VAGAS];
    private static final Map<Integer, Integer> vagas = new HashMap<>();
    private static final ArmasReconcilia reconciliador = new ArmasReconcilia();
    private static final ArmasVisual.Trecho[] trechosVisuais = ArmasVisual.novos();

    /** Ganchos da lógica no cliente: postura, separação e regeneração de ki ficam com o servidor. */
    static final Ganchos GANCHOS = new Ganchos() {
        @Override
        public boolean podeAlvejar(Mundo m, Lutador atacante, Lutador alvo) {
            // Fighters are matched to entities by id through the level. With no level loaded,
            // nothing can be targeted.
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            return level != null
                    && atacante != null && alvo != null
                    && ChampionsCombatEligibility.canTarget(level.m_6815_(atacante.entidade), level.m_6815_(alvo.entidade));
        }

        @Override public boolean podeClivar(Mundo m, Lutador atacante, Lutador alvo) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            return level != null
                    && atacante != null && alvo != null
                    && PveCleave.eligibleClient(
                            level.m_6815_(atacante.entidade),
                            level.m_6815_(alvo.entidade));
        }

        @Override public void mover(Mundo m, Lutador l) {
            if (!l.npc) ArmasVisual.atualizarYawLivre(l);
            // A pending jump is dropped as soon as parada has run out.
            if (l.saltoPendente && l.parada <= 0) l.saltoPendente = false;
        }

        /** Alcance final só do lutador local, medido pelo {@link AlcanceII}. */
        @Override public double alcanceFinal(Mundo m, Lutador dono, Passo p, Lutador alvo) {
            // Every fighter other than the local one gets 0; there is no target also gives 0.
            return dono == lutadorLocal && alvo != null ? AlcanceII.cliente(Minecraft.m_91087_().f_91074_, alvo.entidade) : 0.0;
        }

        @Override public void separar(Mundo m) {
            // Sem separação no cliente.
        }

        @Override public boolean somarPostura(Mundo m, Lutador alvo, double dano, Lutador atacante) {
            return false;
        }

        @Override public void regenerarPostura(Mundo m, Lutador l, double cap) {
            // A postura vem do retrato do servidor.
        }

        /** O ki vem do retrato do servidor. */
        @Override public boolean regeneraKi(Lutador l) {
            return false;
        }

        /** Piso do micro-dash: só o lutador local. */
        @Override public boolean pisoMicroDash(Lutador l) {
            LocalPlayer local = Minecraft.m_91087_().f_91074_;
            return l == lutadorLocal
                    && local != null
                    && MicroDashPiso.apoiado(local, l.microDashPisoY);
        }
    };

    /** Mundo só quando a previsão está ligada. */
    public static Mundo mundo() {
        return ligada() ? mundoAtual : null;
    }

    /** A previsão está montada, sem falha, com hash que bate e sem seguir o servidor? */
    public static boolean ligada() {
        return mundoAtual != null && lutadorLocal != null && !falhou && hashOk && !seguindo;
    }

    /** Mundo pronto, mesmo seguindo o servidor. */
    static boolean temMundo() {
        // Unlike ligada, this stays true while following the server.
        return mundoAtual != null && lutadorLocal != null && !falhou && hashOk;
    }

    /** O lutador local ({@code null} se a previsão está desligada). */
    public static Lutador local() {
        return ligada() ? lutadorLocal : null;
    }

    public static Passo passo(int id) {
        // A negative id or a hash mismatch always gives null, even with a world available.
        if (id < 0 || !hashOk) return null;
        Mundo m = mundoAtual != null ? mundoAtual : consultar();
        return m == null ? null : ArmasLogica.passo(m, id);
    }

    static Parametros parametros() {
        Mundo m = mundoAtual != null ? mundoAtual : consultar();
        return m == null ? null : m.P;
    }

    private static Mundo consultar() {
        // The query world is built once. Without data it returns null and retries on the next
        // call. A build failure sets falhou, which also switches prediction off for good.
        if (mundoConsulta == null && !falhou) {
            DadosArmas dados = ArmasCliente.dados();
            if (dados == null) return null;
            try {
                mundoConsulta = ArmasLogica.criarMundo(dados, null);
            } catch (RuntimeException | LinkageError e) {
                falhar("o mundo de consulta", e);
            }
        }
        return mundoConsulta;
    }

    /**
     * Only the first failure is logged. falhou is never cleared within this class, and reiniciar
     * and soltar leave it as is.
     */
    private static void falhar(String onde, Throwable e) {
        if (!falhou) ArmasCliente.LOG.warn("[armas] a previsão fica desligada ({}): {}", onde, e.toString());
        falhou = true;
        // Devolve o corpo local ao interpolador.
        if (lutadorLocal != null) ArmasCliente.corpoLocalSoltar();
    }

    /** Contexto novo: mundo, lutadores e reconciliação voltam do zero. */
    static void reiniciar() {
        // Unlike soltar, this also resets the swap cadence client.
        com.dragonminez.champions.client.ChampionsSwapCadenceClient.reset();
        mundoAtual = null;
        lutadorLocal = null;
        seguindo = false;
        ultimoBase = Integer.MIN_VALUE;
        ultimoForcado = Integer.MIN_VALUE;
        suspeitaNs = 0;
        vagas.clear();
        for (int i = 0; i < VAGAS; i++) lutadoresPassivos[i] = null;
        reconciliador.limpar();
    }

    /** O mundo local some por inteiro. */
    static void soltar() {
        lutadorLocal = null;
        mundoAtual = null;
        seguindo = false;
        ultimoBase = Integer.MIN_VALUE;
        ultimoForcado = Integer.MIN_VALUE;
        suspeitaNs = 0;
        vagas.clear();
        for (int i = 0; i < VAGAS; i++) lutadoresPassivos[i] = null;
        reconciliador.limpar();
    }

    // ---------------- contornos servidor → cliente ----------------

    /** Chegou o catálogo de estilos. Hash divergente desliga a previsão. */
    static void aoEstilos(ArmasEstilosS2C msg, boolean hashOk) {
        // The flag is stored before the early return, so a mismatch switches prediction off even
        // while unmounted.
        ArmasPrevisao.hashOk = hashOk;
        if (!ArmasPrevisao.hashOk) {
            ArmasCliente.LOG.info("[armas] os dados do servidor têm outro hash: a previsão desliga (a autoridade é a mesma)");
            // Devolve o corpo local ao interpolador.
            if (lutadorLocal != null) ArmasCliente.corpoLocalSoltar();
            return;
        }
        if (lutadorLocal == null || mundoAtual == null) return;
        LocalPlayer self = Minecraft.m_91087_().f_91074_;
        if (self == null) return;
        // Com estilo forçado o catálogo não manda.
        if (com.dragonminez.champions.armas.integracao.ArmasArma.estiloForcado(self) >= 0) return;
        try {
            Estilo atual = ArmasLogica.estiloDe(mundoAtual, lutadorLocal);
            lutadorLocal.estilos = parLocal(self, msg);
            lutadorLocal.estiloIdx = idxLocal(self, msg);
            if (ArmasLogica.estiloDe(mundoAtual, lutadorLocal) != atual) {
                ArmasLogica.aplicarEstilo(mundoAtual, lutadorLocal, atual);
                if (lutadorLocal.estado == 0) ArmasLogica.entrarGuarda(mundoAtual, lutadorLocal);
            }
        } catch (RuntimeException | LinkageError e) {
            falhar("os estilos", e);
        }
    }

    /** Tick do cliente: sem ser dono, solta o mundo; senão monta, sincroniza e simula. */
    static void tick(Minecraft mc, ArmasEntradaCliente.Quadro quadro) {
        LocalPlayer self = mc.f_91074_;
        // Losing ownership releases the world, animation and local body only once, while
        // lutadorLocal is still set. The weapon click is dropped every tick.
        if (!quadro.dono) {
            ChampionsSwapCadenceClient.dropWeaponClick();
            if (lutadorLocal != null) {
                soltar();
                ArmasAnimacao.soltar(self.m_19879_());
                ArmasCliente.corpoLocalSoltar();
            }
            return;
        }
        if (falhou || !hashOk) return;
        if (mundoAtual == null && !montar(self)) return;
        ArmasCorpo mao = ArmasCliente.garantir(self.m_19879_());
        if (seguindo) {
            // History keeps being recorded while following the server, so the reconciler has
            // entries to compare against once prediction resumes.
            reconciliador.registrar(tickCliente(), ArmasEntradaCliente.seqAtual(), lutadorLocal.estado,
                    lutadorLocal.passo == null ? -1 : lutadorLocal.passo.indice);
            ChampionsSwapCadenceClient.weaponLock(ArmasCadencia.travaMs(lutadorLocal));
            return;
        }
        mao.previsto = true;
        mao.L = lutadorLocal;
        try {
            // Syncing runs before the "antes" snapshot, so the delta that aplicarCorpo applies
            // later holds only the simulation's own movement, not the player's.
            sincronizar(mc, self, quadro);
            double antesX = lutadorLocal.x;
            double antesY = lutadorLocal.y;
            double antesZ = lutadorLocal.z;
            double antesVy = lutadorLocal.vy;
            PveCleave.applyWeapons(mundoAtual.P);
            LutaDivinaMotor.aplicar();
            ArmasLogica.tick(mundoAtual);
            // This runs after the logic tick because it reads the passo and t that the tick
            // produced; its own passoVisto/tVisto must see every tick to detect a new step.
            passoNoAr(self);
            aplicarCorpo(self, antesX, antesY, antesZ, antesVy);
            ArmasEventos.doMundo(mundoAtual);
            int trechos = ArmasVisual.trechos(lutadorLocal, trechosVisuais);
            ArmasAnimacao.local(mao, lutadorLocal, trechosVisuais, trechos, FightClock.tick());
            // The predicted estado and passo are stored under the current input seq; a later
            // retrato with that seqEntrada is checked against them by conferir.
            reconciliador.registrar(tickCliente(), ArmasEntradaCliente.seqAtual(), lutadorLocal.estado,
                    lutadorLocal.passo == null ? -1 : lutadorLocal.passo.indice);
            ChampionsSwapCadenceClient.weaponLock(ArmasCadencia.travaMs(lutadorLocal));
        } catch (RuntimeException | LinkageError e) {
            falhar("o tick", e);
        }
    }

    private static int tickCliente() {
        // The fight clock tick is cast to int for the reconciler's history.
        return (int) FightClock.tick();
    }

    /** Cria o mundo local, o lutador do jogador e as vagas dos passivos. */
    private static boolean montar(LocalPlayer self) {
        DadosArmas dados = ArmasCliente.dados();
        ArmasEstilosS2C msg = ArmasCliente.estilos();
        if (dados == null || msg == null) return false;
        try {
            mundoAtual = ArmasLogica.criarMundo(dados, null);
            mundoAtual.ganchos = GANCHOS;
            lutadorLocal = ArmasLogica.criarLutador(mundoAtual, "local", false, self.m_20185_(), self.m_20189_(),
                    self.m_146908_(), parLocal(self, msg), 0.0, ArmasArma.armaDe(self));
            lutadorLocal.entidade = self.m_19879_();
            lutadorLocal.estiloIdx = idxLocal(self, msg);
            ultimoForcado = ArmasArma.estiloForcado(self);
            lutadorLocal.y = self.m_20186_();
            ArmasLogica.entrarGuarda(mundoAtual, lutadorLocal);
            for (int i = 0; i < VAGAS; i++) {
                Lutador l = ArmasLogica.criarLutador(mundoAtual, "passivo" + i, true, 0.0, 0.0, 0.0, new int[]{0, 0},
                        0.0, -1);
                // Passive slots start absent with no entity; passivos fills them on demand.
                l.ausente = true;
                l.entidade = -1;
                lutadoresPassivos[i] = l;
            }
            vagas.clear();
            reconciliador.limpar();
            seguindo = false;
            return true;
        } catch (RuntimeException | LinkageError e) {
            // falhar runs before the fields are cleared, so a lutador created before the exception
            // still gets its body handed back to the interpolator.
            falhar("montar o mundo", e);
            mundoAtual = null;
            lutadorLocal = null;
            return false;
        }
    }

    /** Copia o corpo do jogador e a entrada do quadro para o lutador local. */
    private static void sincronizar(Minecraft mc, LocalPlayer self, ArmasEntradaCliente.Quadro quadro) {
        lutadorLocal.x = self.m_20185_();
        lutadorLocal.y = self.m_20186_();
        lutadorLocal.z = self.m_20189_();
        Vec3 vel = self.m_20184_();
        lutadorLocal.vx = vel.f_82479_;
        lutadorLocal.vy = vel.f_82480_;
        lutadorLocal.vz = vel.f_82481_;
        lutadorLocal.noChao = self.m_20096_();
        lutadorLocal.voando = ArmasAnimacao.voando(self) || self.m_20068_();
        lutadorLocal.pitch = ArmasLogica.miraVertical(self.m_146909_());
        forcadoDaMao(self);
        baseDaMao(self);
        kiDaMao(self);
        // With a base set, the weapon comes from the base instead of the hand.
        int arma = lutadorLocal.base >= 0 ? ArmasArma.armaDoBase(self) : ArmasArma.armaDe(self);
        // The weapon only changes while idle (estado 0) with no pending armaDepois. A negative id
        // from the hand is ignored.
        if (arma >= 0 && arma != lutadorLocal.arma && lutadorLocal.armaDepois < 0 && lutadorLocal.estado == 0) {
            lutadorLocal.arma = arma;
        }
        Lutador.Entrada ent = lutadorLocal.ent;
        ent.frente = quadro.frente;
        ent.lado = quadro.lado;
        ent.yaw = quadro.yaw;
        ent.espaco = quadro.espaco;
        ent.shift = quadro.shift;
        ent.segura = quadro.segura;
        ent.guardaSegura = quadro.guardaSegura;
        // Início do tick anterior: os tempos do quadro contam a partir dele.
        double tQuadro = mundoAtual.agora - 50.0;
        boolean borda = ChampionsSwapCadenceClient.weaponEdge(quadro.ataque, quadro.finaliza);
        if (borda) {
            ent.ataque = true;
            ent.tAtaque = quadro.ataque ? tQuadro + quadro.msAtaque : mundoAtual.agora;
        }
        if (quadro.soltou) ent.soltouAtaque = true;
        if (quadro.guarda) {
            ent.guarda = true;
            ent.tGuarda = tQuadro + quadro.msGuarda;
        }
        if (quadro.dash) ent.dash = true;
        if (quadro.troca) ent.troca = true;
        if (quadro.pulo) ent.pulo = true;
        if (borda && ChampionsSwapCadenceClient.weaponFinisher()) ent.finaliza = true;
        passivos(mc, self);
    }

    /** Par de estilos do lutador local; o estilo forçado tem prioridade sobre o catálogo. */
    static int[] parLocal(LocalPlayer self, ArmasEstilosS2C msg) {
        int forcado = self == null ? -1 : ArmasArma.estiloForcado(self);
        if (forcado >= 0) return new int[]{forcado, forcado}; // forçado nos dois slots
        int[] par = msg == null ? new int[0]
                : ArmasArma.parDaLogica(msg.a(), msg.b(), self);
        // The result is always a new array and never the one parDaLogica returned, so kiDaMao can
        // write into lutadorLocal.estilos. One style fills both slots; none gives {0, 0}.
        return par.length >= 2 ? new int[]{par[0], par[1]}
                : par.length == 1 ? new int[]{par[0], par[0]} : new int[]{0, 0};
    }

    /** Índice do estilo ativo pelo catálogo; com estilo forçado, 0. */
    static int idxLocal(LocalPlayer self, ArmasEstilosS2C msg) {
        if (self != null && com.dragonminez.champions.armas.integracao.ArmasArma.estiloForcado(self) >= 0) return 0;
        // Only ativo == 1 selects the second slot; every other value selects the first.
        return msg == null ? 0 : (msg.ativo() == 1 ? 1 : 0);
    }

    /** Último estilo forçado visto na mão. */
    private static int ultimoForcado = Integer.MIN_VALUE;

    private static void forcadoDaMao(LocalPlayer self) {
        int forcado = com.dragonminez.champions.armas.integracao.ArmasArma.estiloForcado(self);
        // Work is done only on change. The MIN_VALUE sentinel forces a recheck on the next tick,
        // which aoConfig relies on. montar stores the current value so the first tick does not
        // reapply it.
        if (forcado == ultimoForcado) return;
        ultimoForcado = forcado;
        ArmasEstilosS2C msg = ArmasCliente.estilos();
        Estilo atual = ArmasLogica.estiloDe(mundoAtual, lutadorLocal);
        lutadorLocal.estilos = parLocal(self, msg);
        lutadorLocal.estiloIdx = idxLocal(self, msg);
        // The style in use before the change is passed to aplicarEstilo. Guard is only re-entered
        // when idle, so an action in progress is not cut.
        if (ArmasLogica.estiloDe(mundoAtual, lutadorLocal) != atual) {
            ArmasLogica.aplicarEstilo(mundoAtual, lutadorLocal, atual);
            if (lutadorLocal.estado == 0) ArmasLogica.entrarGuarda(mundoAtual, lutadorLocal);
        }
    }

    /** Config relida: reconfere estilo forçado e base no próximo tick e recalcula o par agora. */
    static void aoConfig() {
        ultimoForcado = Integer.MIN_VALUE;
        ultimoBase = Integer.MIN_VALUE;
        if (lutadorLocal == null || mundoAtual == null) return;
        LocalPlayer self = Minecraft.m_91087_().f_91074_;
        ArmasEstilosS2C msg = ArmasCliente.estilos();
        if (self == null || msg == null) return;
        try {
            Estilo atual = ArmasLogica.estiloDe(mundoAtual, lutadorLocal);
            lutadorLocal.estilos = parLocal(self, msg);
            lutadorLocal.estiloIdx = idxLocal(self, msg);
            if (ArmasLogica.estiloDe(mundoAtual, lutadorLocal) != atual) {
                ArmasLogica.aplicarEstilo(mundoAtual, lutadorLocal, atual);
                if (lutadorLocal.estado == 0) ArmasLogica.entrarGuarda(mundoAtual, lutadorLocal);
            }
        } catch (RuntimeException | LinkageError e) {
            falhar("a configuração", e);
        }
    }

    // ---------------- base e ki da mão ----------------

    /** Última base vista na mão. */
    private static int ultimoBase = Integer.MIN_VALUE;
    private static Passo passoVisto;
    private static double tVisto = -1;

    /** Trocou a base da mão: atualiza base e alcance do lutador local. */
    private static void baseDaMao(LocalPlayer self) {
        int base = ArmasCliente.baseLocal(self);
        if (base == ultimoBase) return;
        ultimoBase = base;
        Estilo atual = ArmasLogica.estiloDe(mundoAtual, lutadorLocal);
        Rodada3.base(lutadorLocal, base);
        // Without a base, reach falls back to 1.0.
        Rodada3.alcance(lutadorLocal, base >= 0 ? ArmasCliente.alcanceLocal(self, base) : 1.0);
        if (ArmasLogica.estiloDe(mundoAtual, lutadorLocal) != atual) {
            ArmasLogica.aplicarEstilo(mundoAtual, lutadorLocal, atual);
            if (lutadorLocal.estado == 0) ArmasLogica.entrarGuarda(mundoAtual, lutadorLocal);
        }
    }

    /** Troca os estilos do grupo "ki" pelo estilo de ki da mão; reaplica se for o ativo sem base. */
    private static void kiDaMao(LocalPlayer self) {
        int ki = com.dragonminez.champions.armas.integracao.ArmasArma.estiloDoKi(self);
        // This runs every tick and only rewrites "ki" group slots that differ from the hand, so it
        // is a no-op once they match.
        if (ki < 0 || lutadorLocal.estilos == null) return;
        for (int i = 0; i < lutadorLocal.estilos.length; i++) {
            if (lutadorLocal.estilos[i] == ki || !"ki".equals(ArmasCliente.grupo(lutadorLocal.estilos[i]))) continue;
            Estilo ativo = ArmasLogica.estiloDe(mundoAtual, lutadorLocal);
            lutadorLocal.estilos[i] = ki;
            // The change is applied now only for the active slot when no base is set. Other slots
            // just take the new id.
            if (i == lutadorLocal.estiloIdx && lutadorLocal.base < 0) {
                ArmasLogica.aplicarEstilo(mundoAtual, lutadorLocal, ativo);
                if (lutadorLocal.estado == 0) ArmasLogica.entrarGuarda(mundoAtual, lutadorLocal);
            }
        }
    }

    // ---------------- passivos ----------------

    /** Os 8 mais perto (o alvo travado primeiro) ocupam as vagas; quem sai da lista vira ausente. */
    private static void passivos(Minecraft mc, LocalPlayer self) {
        List<LivingEntity> perto = new ArrayList<>(mc.f_91073_.m_6443_(
                LivingEntity.class, self.m_20191_().m_82400_(8.0),
                ser -> ser != self && ser.m_6084_() && !ser.m_5833_()));
        LivingEntity trava = ArmasEntradaCliente.alvoTravado();
        // The locked target sorts first, then entities by squared distance to the player, so the
        // target keeps a slot even if farther than eight others.
        perto.sort((a, b) -> a == trava ? -1 : b == trava ? 1
                : Double.compare(a.m_20280_(self), b.m_20280_(self)));
        Set<Integer> ids = new HashSet<>();
        for (LivingEntity l : perto) {
            if (ids.size() >= VAGAS) break;
            ids.add(l.m_19879_());
        }

        // Evictions run before assignment, so slots freed here can be taken by newcomers in the
        // same tick.
        Iterator<Map.Entry<Integer, Integer>> it = vagas.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> e = it.next();
            if (ids.contains(e.getKey())) continue;
            Lutador l = lutadoresPassivos[e.getValue()];
            l.ausente = true;
            l.entidade = -1;
            it.remove();
        }

        for (LivingEntity ent : perto) {
            if (!ids.contains(ent.m_19879_())) continue;
            Integer slot = vagas.get(ent.m_19879_());
            Lutador l;
            if (slot == null) {
                int livre = -1;
                for (int i = 0; i < VAGAS; i++) {
                    if (lutadoresPassivos[i].ausente) {
                        livre = i;
                        break;
                    }
                }
                // With no absent slot left, the entity is skipped this tick.
                if (livre < 0) continue;
                vagas.put(ent.m_19879_(), livre);
                l = lutadoresPassivos[livre];
                l.ausente = false;
                l.entidade = ent.m_19879_();
                l.x = ent.m_20185_();
                l.y = ent.m_20186_();
                l.z = ent.m_20189_();
                l.yaw = ent.m_146908_();
                // The previous position is set equal to the current one, so a reused slot does not
                // interpolate from its last occupant's spot.
                l.px = l.x;
                l.py = l.y;
                l.pz = l.z;
                l.pyaw = l.yaw;
                l.postura = 0;
                l.parada = 0;
                ArmasLogica.entrarGuarda(mundoAtual, l);
            } else {
                l = lutadoresPassivos[slot];
            }
            l.x = ent.m_20185_();
            l.y = ent.m_20186_();
            l.z = ent.m_20189_();
            l.yaw = ent.m_6080_(); // rotação do corpo
            l.noChao = ent.m_20096_();
            // Guarda segura: usando item ou, pelo corpo do dono, no estado 7.
            ArmasCorpo mao = ArmasCliente.corpo(ent.m_19879_());
            l.guardaSegura = ent.m_21254_()
                    || (mao != null && mao.L != null && mao.L.estado == 7);
        }
    }

    // ---------------- voo ----------------

    /** Passo novo em voo, antes do contato: ordena o step do {@code EngageClient} com os ticks até o contato. */
    private static void passoNoAr(LocalPlayer self) {
        Passo p = lutadorLocal.estado == 1 ? lutadorLocal.passo : null;
        // Passo novo: outro passo, ou o mesmo com t voltando atrás.
        boolean novo = p != null && (p != passoVisto || lutadorLocal.t < tVisto);
        passoVisto = p;
        tVisto = p == null ? -1 : lutadorLocal.t;
        if (!novo
                || !lutadorLocal.voando
                || lutadorLocal.cena != null
                || p.contato <= lutadorLocal.t) {
            return;
        }
        try {
            // The config read is inside the try, so any failure here only skips this step.
            if (!ConfigManager.getCombatConfig().getPvpChase().weaponAirStepActive()) return;
            double vel = Math.max(1.0e-3, p.vel * lutadorLocal.velMult);
            // Example: contato 300, t 100, vel 1.0 and velMult 1 give 200 / 1 / 50 = 4 ticks. The
            // 1e-3 floor avoids dividing by zero, and the result is at least 1.
            int ticks = (int) Math.max(1L,
                    Math.round((p.contato - lutadorLocal.t) / vel / 50.0));
            EngageClient.weaponStep(self, ArmasLogica.folgaDe(lutadorLocal, p), ticks);
        } catch (RuntimeException ignorada) {
            // sem step desta vez
        }
    }

    /** Aplica ao jogador o deslocamento simulado neste tick e ajusta a velocidade vertical. */
    private static void aplicarCorpo(LocalPlayer self, double antesX, double antesY, double antesZ, double antesVy) {
        // Em cena a posição é do servidor.
        if (lutadorLocal.cena != null) return;
        if (lutadorLocal.voando) {
            // Em voo só com o ímã de voo ligado, e com delta vertical.
            if (!ArmasLogica.vooIma()) return;
            double ddx = lutadorLocal.x - antesX, ddy = lutadorLocal.y - antesY, ddz = lutadorLocal.z - antesZ;
            // The 1e-8 threshold is on the squared length, so moves shorter than 1e-4 blocks are
            // dropped.
            if (ddx * ddx + ddy * ddy + ddz * ddz > 1.0e-8) {
                self.m_6478_(MoverType.SELF, new Vec3(ddx, ddy, ddz));
            }
            return;
        }
        double ddx = lutadorLocal.x - antesX;
        double ddz = lutadorLocal.z - antesZ;
        if (ddx * ddx + ddz * ddz > 1.0e-8) {
            self.m_6478_(
                    MoverType.SELF,
                    new Vec3(ddx, 0.0, ddz));
        }
        double vyFinal = self.m_20184_().f_82480_;
        // The simulated vertical speed replaces the body's only when the simulation changed it by
        // more than 1e-6. Otherwise vanilla physics keeps it.
        if (Math.abs(lutadorLocal.vy - antesVy) > 1.0e-6) {
            vyFinal = lutadorLocal.vy; // a simulação mudou a velocidade vertical
        }
        // Passo no ar com gravidade reduzida: compensa parte da gravidade do tick.
        if (!self.m_20096_() && lutadorLocal.estado == 1 && lutadorLocal.passo != null
                && lutadorLocal.passo.gravidade < 1.0) {
            // 0.08 is the per-tick gravity being offset. For example, gravidade 0.25 adds (1 −
            // 0.25) × 0.08 = 0.06.
            vyFinal += (1.0 - lutadorLocal.passo.gravidade) * 0.08;
        }
        if (vyFinal != self.m_20184_().f_82480_) self.m_20334_(self.m_20184_().f_82479_, vyFinal, self.m_20184_().f_82481_);
    }

    // ---------------- retrato: reconciliação ----------------

    /** Chegou o retrato do lutador local: espelha ki, postura e lâmina e reconcilia pelo número de sequência. */
    static void aoRetrato(ArmasCorpo mao, ArmasEstadoS2C msg) {
        if (lutadorLocal == null) return;
        // The retrato carries ki and postura as fractions of the maximum. For example, ki 0.5 with
        // kiMax 200 becomes 100. With a max of 0 or less, the local value is left untouched.
        if (lutadorLocal.kiMax > 0) lutadorLocal.ki = msg.ki * lutadorLocal.kiMax;
        if (lutadorLocal.posturaMax > 0) lutadorLocal.postura = msg.postura * lutadorLocal.posturaMax;
        lutadorLocal.comprimento = msg.comprimento;
        // Bit value 2 of flags marks the blade as off in the retrato.
        reconciliarLamina(lutadorLocal, (msg.flags & 2) != 0);
        if (seguindo) {
            // Seguindo o servidor: espelha; num estado próprio, retoma a previsão.
            espelharMantendoLamina(lutadorLocal, msg);
            mao.previsto = false;
            ArmasAnimacao.aoRetrato(mao, msg);
            if (proprio(msg.estado)) retomar(mao, msg);
            return;
        }
        ArmasReconcilia.Resultado r =
                reconciliador.conferir(msg.seqEntrada, msg.estado, msg.passo);
        // Anything other than DIVERGE counts as a match.
        if (r != ArmasReconcilia.Resultado.DIVERGE) {
            // Casou: a suspeita pendente é descartada.
            if (suspeitaNs != 0) ArmasNetDiag.suspeitasDescartadas++;
            suspeitaNs = 0;
            return;
        }
        // Estado que não é próprio encaixa na hora; estado próprio precisa de divergência confirmada.
        long agora = System.nanoTime();
        // A non-own state is snapped to at once. An own state only snaps after confirmaDivergencia
        // accepts a second divergence, so one late retrato does not rewind the local prediction.
        if (!proprio(msg.estado)) {
            suspeitaNs = 0;
            encaixar(mao, msg);
        } else if (confirmaDivergencia(agora)) {
            encaixar(mao, msg);
        }
    }

    /** A primeira divergência abre a suspeita; outra entre {@link #CONFIRMA_NS} e 1 s depois
     *  confirma; antes disso espera; depois de 1 s a suspeita recomeça. */
    static final long CONFIRMA_NS = 100_000_000L; // 100 ms
    private static long suspeitaNs;

    /**
     * Zero in suspeitaNs means no open suspicion. For example, a first divergence at 0 ms opens it
     * and returns false. Another at 50 ms returns false and keeps the opening time. One at 150 ms
     * returns true and clears it. One at 1200 ms would instead reopen the suspicion and return
     * false.
     */
    static boolean confirmaDivergencia(long agoraNs) {
        if (suspeitaNs == 0 || agoraNs - suspeitaNs > 1_000_000_000L) {
            suspeitaNs = agoraNs; // primeira suspeita (ou velha demais)
            return false;
        }
        if (agoraNs - suspeitaNs < CONFIRMA_NS) return false; // cedo demais: espera
        suspeitaNs = 0;
        return true;
    }

    /** Latência do jogador local na lista de jogadores (ms, entre 0 e 300); 0 sem conexão. */
    static int pingMs() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.m_91403_() == null) return 0;
            PlayerInfo info = mc.m_91403_().m_104949_(mc.f_91074_.m_20148_());
            // The latency is clamped to 0..300 ms, and any failure reads as 0, which disables the
            // ping lead in adiantar.
            return info == null ? 0 : Math.max(0, Math.min(300, info.m_105330_()));
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    /** O estado é um dos que a previsão local conduz? */
    private static boolean proprio(int estado) {
        // Only estados 0 to 30 are tested, because the shift is on an int; negative or larger
        // values are never own. For example, estado 14 gives 1 << 14 = 0x4000, which is inside
        // PROPRIOS (0x400f), so it counts as own.
        return estado >= 0 && estado < 31 && (PROPRIOS & (1 << estado)) != 0;
    }

    /** Estados conduzidos pela previsão local (0, 1, 2, 3 e 14). */
    private static final int PROPRIOS = 0x400f;

    /** Aplica o retrato divergente: estado não próprio passa a seguir o servidor; próprio retoma a previsão. */
    static void encaixar(ArmasCorpo mao, ArmasEstadoS2C msg) {
        ArmasCliente.LOG.debug(
                "[armas] reconciliação: previsto {} / servidor {} (seq {})",
                K.NOME_EST[Math.max(
                        0, Math.min(K.NOME_EST.length - 1, lutadorLocal.estado))],
                K.NOME_EST[Math.max(0, Math.min(K.NOME_EST.length - 1, msg.estado))],
                msg.seqEntrada);
        ArmasNetDiag.encaixes++;
        // History up to and including this seq is dropped, so older entries are not compared again
        // after the snap.
        reconciliador.esquecerAte(msg.seqEntrada);
        if (!proprio(msg.estado)) {
            seguindo = true;
            espelharMantendoLamina(lutadorLocal, msg);
            mao.previsto = false;
            ArmasAnimacao.aoRetrato(mao, msg);
            return;
        }
        retomar(mao, msg);
    }

    /** Retoma a previsão a partir do retrato, adiantado pelo ping, com mistura do clipe anterior. */
    private static void retomar(ArmasCorpo mao, ArmasEstadoS2C msg) {
        seguindo = false;
        // vis.seq and vis.clipe are read before mirroring, because the mirror rewrites vis and the
        // old clip is needed as the blend source.
        int vSeq = lutadorLocal.vis.seq; String vClipe = lutadorLocal.vis.clipe;
        espelharMantendoLamina(lutadorLocal, msg);
        double adiant = adiantar(msg);
        // seqAlmofada is one past the old visual seq, so the resumed clip starts a new sequence.
        // sub[0] then blends from vSeq into it, while sub[1] starts already on it.
        double tRet = msg.visT + adiant; int seqAlmofada = vSeq + 1;
        lutadorLocal.vis.clipeAnt = vClipe; lutadorLocal.vis.seqAnt = vSeq;
        lutadorLocal.vis.seq = seqAlmofada; lutadorLocal.vis.tInicio = tRet;
        // A blend already running is kept; 75 ms is only set when none is pending.
        if (lutadorLocal.vis.mistura <= 0) lutadorLocal.vis.mistura = 75.0;
        for (int i = 0; i < 2; i++) {
            Lutador.SubRegistro s = lutadorLocal.sub[i]; s.t0 = tRet; s.t1 = tRet;
            s.seq0 = i == 0 ? vSeq : seqAlmofada; s.seq1 = seqAlmofada;
            s.congela = 0.0; s.anda = 25.0;
        }
        // The blade is reconciled again after the mirror, so the resumed state starts with the
        // same blade rule as aoRetrato.
        reconciliarLamina(lutadorLocal, (msg.flags & 2) != 0);
        if (msg.estado == 0) {
            try {
                ArmasLogica.entrarGuarda(mundoAtual, lutadorLocal);
            } catch (RuntimeException | LinkageError e) {
                falhar("entrar na guarda", e);
            }
        }
        mao.previsto = true;
        mao.L = lutadorLocal;
    }

    /**
     * Worked example with ping 120, parada 30, visVel 1.0, duracao 400 and t 300: the parada is
     * paid first (pago 30, parada becomes 0). The rest is 90 × 1.0 = 90, capped at 400 − 25 − 300
     * = 75, so t and vis.t both move ahead 75 ms.
     */
    private static double adiantar(ArmasEstadoS2C msg) {
        // Só em passo: adianta pelo ping (até 200 ms), pagando antes a parada pendente.
        if (msg.estado != 1 || lutadorLocal.passo == null) return 0;
        double up = Math.min(200, pingMs());
        if (up <= 0) return 0; // sem ping lido: não adianta
        double pago = Math.min(up, Math.max(0, lutadorLocal.parada));
        lutadorLocal.parada -= pago;
        double desl = Math.max(0, Math.min((up - pago)
                * Math.max(0f, msg.visVel), lutadorLocal.passo.duracao - 25.0 - lutadorLocal.t));
        if (desl <= 0) return 0;
        lutadorLocal.t += desl;
        lutadorLocal.vis.t += desl;
        ArmasNetDiag.adiantadoMs += desl;
        return desl;
    }

    /** Política da lâmina apagada: {@code true} (padrão) espera o tempo de estilhaço do estilo
     *  para re-acender; {@code false} espelha o retrato na hora. Lida da property
     *  {@code dragonminez.armas.laminaEspera}. */
    public static volatile boolean laminaEspera =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.laminaEspera"));

    /** Reconcilia a lâmina apagada do retrato com a conta local. */
    static void reconciliarLamina(Lutador l, boolean apagada) {
        // laminaApagadaAte uses −1 for lit, Double.MAX_VALUE for off without an end, and any other
        // value for the end time of a running countdown.
        if (!laminaEspera) {
            // Espelho direto do retrato.
            l.laminaApagadaAte = apagada ? Double.MAX_VALUE : -1;
            return;
        }
        if (!apagada) {
            l.laminaApagadaAte = -1; // acesa no retrato
            return;
        }
        // A conta começa uma vez só, na borda.
        if (l.laminaApagadaAte >= 0 && l.laminaApagadaAte != Double.MAX_VALUE) return; // conta viva: não mexe
        double pisca = 1000; // padrão sem estilo de ki
        try {
            Estilo cat = mundoAtual == null
                    ? null : ArmasLogica.estiloDe(mundoAtual, l);
            if (cat != null && cat.ki != null) pisca = cat.ki.estilhacaMs;
        } catch (RuntimeException ignorada) {
            // fica o padrão
        }
        // Example: with agora 5000 and estilhacaMs 600, the blade stays off until 5600. Without a
        // world the countdown starts from 0.
        l.laminaApagadaAte = (mundoAtual == null ? 0 : mundoAtual.agora) + pisca;
    }

    /** Espelha o retrato sem perder a conta da lâmina quando a espera está ligada. */
    private static void espelharMantendoLamina(Lutador l, ArmasEstadoS2C msg) {
        // Whatever the mirror writes to laminaApagadaAte is discarded when the wait policy is on,
        // so the local countdown survives each retrato.
        double antes = l.laminaApagadaAte;
        ArmasCliente.espelhar(l, msg);
        if (laminaEspera) l.laminaApagadaAte = antes;
    }

}
