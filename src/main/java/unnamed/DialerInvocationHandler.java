package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.Socket;

/**
 * Behind the core's dialer and listener controller: every protect call goes to the protector the
 * holder has at that moment. Without one, the socket is not protected.
 */
public final class DialerInvocationHandler implements InvocationHandler {
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "protect":
                SocketProtector protector = XrayController.dialerHolder.protector;
                return protector != null && protector.protect((Socket) args[0]);
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                return "DialerController";
        }
    }
}
