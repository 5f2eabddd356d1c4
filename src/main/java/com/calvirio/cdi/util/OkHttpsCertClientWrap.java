/*
 * Loads a JKS keystore file into key managers and hands them to OkHttpsClientWrap, so the TLS
 * context can present the keystore's client key. One password unlocks both the keystore and its
 * key entries.
 */
package com.calvirio.cdi.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * Sends the integration data over https with a customer's client certificate (a JKS keystore).
 */
public class OkHttpsCertClientWrap extends OkHttpsClientWrap {

    public OkHttpsCertClientWrap(File keyStoreFile, String password, int timeout) throws GeneralSecurityException, IOException {
        // A null password becomes an empty char array, used for the store and the keys alike.
        super(timeout, keyManagers(keyStoreFile, password == null ? new char[0] : password.toCharArray()));
    }

    private static KeyManager[] keyManagers(File keyStoreFile, char[] password) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            // KeyStore.load throws IOException here when the password is wrong or the file is not
            // a readable JKS keystore.
            keyStore.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password);
        return factory.getKeyManagers();
    }
}
