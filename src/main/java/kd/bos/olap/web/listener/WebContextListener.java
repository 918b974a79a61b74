/*
 * Ties a shared HttpOlapServer to the web application's lifetime, creating it from the servlet
 * context at startup and closing it at shutdown.
 */
package kd.bos.olap.web.listener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import kd.bos.olap.server.HttpOlapServer;

public class WebContextListener implements ServletContextListener {
    
    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        HttpOlapServer.Companion.setCurrent(new HttpOlapServer(servletContextEvent.getServletContext()));
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        // Relies on contextInitialized having run first to set the current server.
        HttpOlapServer.Companion.getCurrent().close();
    }
}
