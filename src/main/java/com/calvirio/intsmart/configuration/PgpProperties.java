package com.calvirio.intsmart.configuration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The PGP secret key (a classpath resource) and its pass phrase.
 */
@Data
@Component
@ConfigurationProperties(prefix = "pgp")
public class PgpProperties {

    private String secretKeyFileName;

    private String secretPass;
}
