/*
 * Adjusts the embedded Tomcat connector when Spring Boot builds the servlet web server. A
 * connector customizer sets the connection and keep-alive timeouts from configuration, then logs
 * the connector's effective settings. The two fields are filled from properties before customize
 * runs, and the lambda reads them later, when the factory creates the connector.
 */
package com.calvirio.intsmart;

import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TomcatCustomizer implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

    private static final Logger log = LogManager.getLogger(TomcatCustomizer.class);

    /**
     * No default is given, so startup fails if server.tomcat.connection-timeout is missing or not
     * an integer; Tomcat reads the value as milliseconds.
     */
    @Value("${server.tomcat.connection-timeout}")
    private int connectionTimeout;

    @Value("${server.tomcat.keep-alive-timeout}")
    private int keepAliveTimeout;

    @Override
    public void customize(TomcatServletWebServerFactory factory) {
        factory.addConnectorCustomizers(new TomcatConnectorCustomizer[]{
                connector -> {
                    // The cast requires the connector to use the HTTP/1.1 NIO protocol; any other
                    // protocol handler raises ClassCastException when the server is built.
                    Http11NioProtocol protocol = (Http11NioProtocol) connector.getProtocolHandler();
                    protocol.setConnectionTimeout(this.connectionTimeout);
                    protocol.setKeepAliveTimeout(this.keepAliveTimeout);
                    // These lines run after the two setters, so the timeout lines show the
                    // configured values, while the other lines show whatever Tomcat or other
                    // configuration already set.
                    log.info("####################################################################################");
                    log.info("# TomcatCustomizer");
                    log.info("# port {}", protocol.getPort());
                    log.info("# MaxConnections {}", protocol.getMaxConnections());
                    log.info("# AcceptorThreadCount {}", protocol.getAcceptorThreadCount());
                    log.info("# AcceptCount {}", protocol.getAcceptCount());
                    log.info("# MaxThread {}", protocol.getMaxThreads());
                    log.info("# MinSpareThreads {}", protocol.getMinSpareThreads());
                    log.info("# ConnectionTimeout {}", protocol.getConnectionTimeout());
                    log.info("# KeepAliveTimeout {}", protocol.getKeepAliveTimeout());
                    log.info("# MaxKeepAliveRequests {}", protocol.getMaxKeepAliveRequests());
                    log.info("# MaxSavePostSize {}", protocol.getMaxSavePostSize());
                    log.info("####################################################################################");
                }
        });
    }
}
