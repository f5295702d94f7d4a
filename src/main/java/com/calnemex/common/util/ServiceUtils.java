package com.calnemex.common.util;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Looks up OSGi services.
 */
public class ServiceUtils {

    /**
     * @return the service from the bundle context of the caller's bundle; null when the caller is
     *         in no active bundle or no such service is registered
     */
    public static <T> T getOSGiService(Class<?> caller, Class<T> service) {
        Bundle bundle = FrameworkUtil.getBundle(caller);
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        if (context == null) {
            return null;
        }
        ServiceReference<T> reference = context.getServiceReference(service);
        return reference == null ? null : context.getService(reference);
    }
}
