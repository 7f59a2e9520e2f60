/*
 * Builds a dynamic proxy that implements one given interface and sends calls on it to the supplied
 * invocation handler.
 */
package app.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class ProxyFactory {

  public static Object createProxy(@SuppressWarnings("rawtypes") Class type, InvocationHandler invocationHandler) {
    // A null handler returns null instead of a proxy.
    if (invocationHandler == null)
      return null;
    // The type must be an interface visible to this class's loader, or newProxyInstance throws
    // IllegalArgumentException.
    return type.cast(Proxy.newProxyInstance(ProxyFactory.class.getClassLoader(),
        new Class[] {type}, invocationHandler));
  }

}
