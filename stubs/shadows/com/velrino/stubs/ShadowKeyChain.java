package com.velrino.stubs;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's credential store behind KeyChain (Robolectric has none): the
 * PKCS#12 key store stubs/keychain/keychain.p12 (password "changeit") holds its entries; the
 * user picking a certificate picks the store's first alias.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {
    static final String STORE = "stubs/keychain/keychain.p12";
    static final char[] PASSWORD = "changeit".toCharArray();

    private static KeyStore store() throws Exception {
        try (InputStream in = new FileInputStream(STORE)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD);
            return ks;
        }
    }

    /** The alias's key and chain, or null when the store has no such key. */
    private static KeyStore.PrivateKeyEntry entry(String alias) throws KeyChainException {
        try {
            KeyStore ks = store();
            return ks.isKeyEntry(alias) ? (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(PASSWORD)) : null;
        } catch (Exception e) {
            throw new KeyChainException(e);
        }
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias) throws KeyChainException {
        KeyStore.PrivateKeyEntry e = entry(alias);
        if (e == null) return null;
        Certificate[] chain = e.getCertificateChain();
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias) throws KeyChainException {
        KeyStore.PrivateKeyEntry e = entry(alias);
        return e == null ? null : e.getPrivateKey();
    }

    /** Answers on another thread, as the system's chooser does. */
    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes,
            Principal[] issuers, String host, int port, String alias) {
        new Thread(() -> {
            String chosen = null;
            try {
                chosen = store().aliases().nextElement();
            } catch (Exception e) {
                // no store: the user picks nothing
            }
            response.alias(chosen);
        }).start();
    }
}
