package kd.bos.service;

/** Stand-in for the platform's service factory: a service is made from its class. */
public class ServiceFactory {

    public static Object getService(Class<?> serviceClass) {
        try {
            return serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No service " + serviceClass.getName(), e);
        }
    }
}
