package com.calvirio.intsmart.configuration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * intsmart settings.
 */
@Data
@Component
@ConfigurationProperties(prefix = "intsmart")
public class IntsmartProperties {
}
