// Stand-in of the Paper API: helpers of the in-memory server (not part of the real API).
package org.bukkit;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * One plain implementation class (an entity, a block data) is handed out behind the interfaces that its kind
 * has, so that {@code instanceof} and casts answer as for the real kinds. Calls go to the implementation's
 * public method of the same name and parameter types.
 */
public final class StandIn {
    private StandIn() {}

    public static <T> T proxy(Object impl, Class<T> main, Class<?>... more) {
        Class<?>[] ifs = new Class<?>[more.length + 1];
        ifs[0] = main;
        System.arraycopy(more, 0, ifs, 1, more.length);
        return main.cast(Proxy.newProxyInstance(main.getClassLoader(), ifs, new Handler(impl)));
    }

    /** The implementation behind a handed-out object (the object itself when it is no proxy). */
    public static Object unwrap(Object o) {
        return o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof Handler h ? h.impl : o;
    }

    private record Handler(Object impl) implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            Object[] args = a == null ? new Object[0] : a;
            if (m.getName().equals("equals") && args.length == 1) return impl.equals(unwrap(args[0]));
            Method target = impl.getClass().getMethod(m.getName(), m.getParameterTypes());
            try {
                return target.invoke(impl, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    /** Writes a line to the console log (stdout). */
    public static void console(String line) {
        System.out.println(line);
    }
}
