package com.dragonminez.champions.divino.arvore.racas.comum1a5;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * Proxy que reveste um objeto base com outro por cima: os métodos marcados com {@link PorCima} no
 * objeto de cima substituem os da base; todo o resto vai para a base.
 */
public final class Sobreposto implements InvocationHandler {

  /** Cache dos métodos marcados por classe do objeto de cima. */
  private static final Map<Class<?>, Map<String, Method>> MARCADOS = new ConcurrentHashMap<>();

  /** Cache das interfaces revestidas por classe da base (cada classe varre sua hierarquia uma vez). */
  private static final Map<Class<?>, Class<?>[]> INTERFACES = new ConcurrentHashMap<>();

  /** Método → chave, cacheada (nunca muda, e é consultada a cada {@link #invoke}). */
  private static final Map<Method, String> CHAVES = new ConcurrentHashMap<>();

  private final Object base;
  private final Object cima;
  private final UnaryOperator<Object[]> troca;
  /**
   * Keyed by name and arity only, so two overloads of the same arity share one slot.
   */
  private final Map<String, Method> marcados;

  private Sobreposto(Object base, Object cima, UnaryOperator<Object[]> troca) {
    this.base = base;
    this.cima = cima;
    this.troca = troca;
    this.marcados = marcados(cima.getClass());
  }

  /**
   * Reveste {@code original} com {@code proximaForma}. A troca, se dada, converte os argumentos de
   * toda chamada antes de repassá-la.
   */
  public static <T> T criar(T original, Object proximaForma, UnaryOperator<Object[]> troca) {
    // The proxy implements only the public interfaces, so it can't be cast to the base's class.
    // Those interfaces must be visible from the base's class loader.
    return (T) Proxy.newProxyInstance(original.getClass().getClassLoader(), interfaces(original.getClass()),
        new Sobreposto(original, proximaForma, troca));
  }

  /** O objeto de cima de um revestido, ou {@code null} se não é um {@code Sobreposto}. */
  public static Object cima(Object mecanica) {
    return mecanica != null && Proxy.isProxyClass(mecanica.getClass())
        && Proxy.getInvocationHandler(mecanica) instanceof Sobreposto s
            ? s.cima
            : null;
  }

  /**
   * As interfaces públicas da classe e de suas superclasses, deduplicadas, na ordem da classe para
   * as superclasses. Cacheadas por classe.
   */
  static Class<?>[] interfaces(Class<?> mecanicaBase) {
    return INTERFACES.computeIfAbsent(mecanicaBase, c -> {
      var unicas = new LinkedHashSet<Class<?>>();
      for (Class<?> k = c; k != null; k = k.getSuperclass()) {
        for (Class<?> i : k.getInterfaces()) {
          // Non-public interfaces are left out, so their methods are never proxied.
          if (Modifier.isPublic(i.getModifiers())) {
            unicas.add(i);
          }
        }
      }
      return unicas.toArray(new Class<?>[0]);
    });
  }

  /** Identidade do método: nome mais a aridade. */
  private static String chave(Method m) {
    // The key ignores parameter types: any two methods with the same name and arity map to the
    // same key.
    return CHAVES.computeIfAbsent(m, mm -> mm.getName() + "/" + mm.getParameterCount());
  }

  /** Todo método marcado com {@link PorCima} na hierarquia da classe, calculado uma vez só. */
  static Map<String, Method> marcados(Class<?> classeProxima) {
    return MARCADOS.computeIfAbsent(classeProxima, c -> {
      var mapa = new ConcurrentHashMap<String, Method>();
      // The walk stops before Object, so equals, hashCode and toString can't be replaced from
      // above; invoke handles them itself.
      for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
        for (Method m : k.getDeclaredMethods()) {
          if (m.isBridge() || m.isSynthetic() || !m.isAnnotationPresent(PorCima.class)) {
            continue;
          }
          // Needed so private or package-private marked methods in the top object can be invoked.
          m.setAccessible(true);
          // A declaração mais próxima da classe concreta vence.
          mapa.putIfAbsent(chave(m), m);
        }
      }
      return mapa;
    });
  }

  /**
   * Os marcados com {@link PorCima} em {@code classeProxima} que não têm par em nenhuma interface
   * pública de {@code classeMecanica}, e por isso nunca seriam chamados pelo proxy.
   */
  public static List<String> soltos(Class<?> classeMecanica, Class<?> classeProxima) {
    Set<String> ok = new LinkedHashSet<>();
    for (Class<?> i : interfaces(classeMecanica)) {
      // getMethods also lists methods inherited from superinterfaces, which the proxy dispatches
      // too.
      for (Method m : i.getMethods()) {
        ok.add(chave(m));
      }
    }
    List<String> soltos = new ArrayList<>();
    for (String marcado : marcados(classeProxima).keySet()) {
      if (!ok.contains(marcado)) {
        soltos.add(marcado);
      }
    }
    return soltos;
  }

  @Override
  public Object invoke(Object proxy, Method metodo, Object[] args) throws Throwable {
    // Object methods never reach the base or the top object. Equality is identity of the proxy, so
    // two proxies over the same base are never equal.
    if (metodo.getDeclaringClass() == Object.class) {
      return switch (metodo.getName()) {
        case "equals" -> proxy == args[0];
        case "hashCode" -> System.identityHashCode(proxy);
        default -> cima.getClass().getSimpleName() + " sobre " + base.getClass().getSimpleName();
      };
    }
    // Converte os argumentos e despacha para o marcado de cima, se houver, ou para a base.
    Object[] norm = (troca == null || args == null) ? args : troca.apply(args);
    Method trocado = marcados.get(chave(metodo));
    try {
      // The marked method gets the converted arguments. Its return value must fit the interface
      // method's return type, or the proxy throws ClassCastException.
      return trocado != null ? trocado.invoke(cima, norm) : metodo.invoke(base, norm);
    } catch (InvocationTargetException e) {
      // The target's own exception is rethrown. A checked exception that the interface method
      // doesn't declare reaches the caller as UndeclaredThrowableException.
      throw e.getCause() == null ? e : e.getCause();
    }
  }
}
