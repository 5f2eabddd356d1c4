package com.calvirio.intsmart.configuration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The Prismart server.
 */
@Data
@Component
@ConfigurationProperties(prefix = "integration")
public class IntegrationUrlProperties {

    /**
     * the Prismart base URL
     */
    private String prismartUrl = "http://127.0.0.1:9091/prismart";
}
