/*
 * Binds the login.userName and login.password properties into this bean; Lombok's @Data generates
 * the setters Spring Boot binds through.
 */
package com.calvirio.intsmart.configuration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The web console login.
 */
@Data
@Component
@ConfigurationProperties(prefix = "login")
public class LoginProperties {

    private String userName;

    private String password;
}
