/*
 * Gives the Guice servlet listener an injector created with no modules, so only just-in-time
 * bindings exist.
 */
package kd.bos.olap.web.listener;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceServletContextListener;

public class GoogleGuiceServletContextListener extends GuiceServletContextListener {
    
    protected Injector getInjector() {
        return Guice.createInjector();
    }

}
