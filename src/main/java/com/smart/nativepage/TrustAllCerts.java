/*
 * Builds SSL pieces for HTTPS. It provides an X509TrustManager that forwards each check to the
 * platform's default trust manager, a socket factory that uses it, and helpers that load a PKCS12
 * keystore from a raw resource through the "BC" provider. loadPrivateKeyAndCertificate fills two
 * static fields from a keystore returned by initKeyStore, so initKeyStore must run first.
 * createSSLContext pairs the keystore's keys, used as client credentials, with this trust manager,
 * and the nested verifier forwards hostname checks to HttpsURLConnection's default verifier.
 */
package com.smart.nativepage;

import android.content.Context;
import android.support.annotation.RawRes;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllCerts implements X509TrustManager {

    /**
     * Looks up a fresh default trust manager on every call, built from the platform's default
     * trusted certificates because init is given a null KeyStore. Lookup failures are rethrown as
     * CertificateException, so callers see a single exception type.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }
        // Reached only when the factory yields no X509TrustManager.
        throw new CertificateException("No default X509TrustManager available");
    }

    @Override
    public void checkClientTrusted(
            java.security.cert.X509Certificate[] chain, String authType)
            throws CertificateException {
        // Any rejection by the default manager propagates as CertificateException and fails the
        // handshake.
        defaultTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(
            java.security.cert.X509Certificate[] chain, String authType)
            throws CertificateException {
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return defaultTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // When no default manager can be built, this returns an empty issuer list rather than
            // throwing, since the method declares no checked exception.
            return new X509Certificate[0];
        }
    }

    /**
     * 按系统默认方式校验证书
     */
    public static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory socketFactory = null;
        try {
            // A failure at any step is swallowed and the method returns null, so callers must
            // check for null before using the factory.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{new TrustAllCerts()},
                    new SecureRandom());
            socketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
        }

        return socketFactory;
    }

    /**
     * Set only by loadPrivateKeyAndCertificate, and null until it finds an alias with a key.
     */
    public static PrivateKey mPrivateKey;
    public static X509Certificate[] mX509Certificates;

    public static KeyStore initKeyStore(Context context, @RawRes int p12Res, String p12Pwd) {
        try {
            // Needs the "BC" provider to be registered. On any caught failure, the stack trace is
            // printed and null is returned. p12Pwd must not be null, because the
            // NullPointerException from toCharArray is not caught.
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
            InputStream inputStream = context.getResources().openRawResource(p12Res);
            keyStore.load(inputStream, p12Pwd.toCharArray());
            return keyStore;
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * load private key and certificate from keystore
     */
    public static void loadPrivateKeyAndCertificate(KeyStore keyStore, String p12Pwd) {
        try {
            Enumeration<String> aliasEnumeration = keyStore.aliases();
            String alias;
            // Every alias is visited. mPrivateKey and mX509Certificates keep the key and chain
            // of the last alias that has a key.
            while (aliasEnumeration.hasMoreElements()) {
                alias = aliasEnumeration.nextElement();
                // The store password is also used as the key password. getKey returns null for
                // aliases that hold only certificates, and those aliases are skipped.
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, p12Pwd.toCharArray());
                if (privateKey == null) continue;
                mPrivateKey = privateKey;
                Certificate[] chain = keyStore.getCertificateChain(alias);
                mX509Certificates = new X509Certificate[chain.length];
                for (int i = 0; i < mX509Certificates.length; i++) {
                    mX509Certificates[i] = (X509Certificate) chain[i];
                }
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    private SSLContext createSSLContext(Context context, @RawRes int p12Res, String p12Pwd) {
        SSLContext sslContext = null;

        try {
            //初始化私钥和证书
            KeyStore p12KeyStore = KeyStore.getInstance("PKCS12", "BC");
            InputStream p12InputStream = context.getResources().openRawResource(p12Res);
            p12KeyStore.load(p12InputStream, p12Pwd.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory
                    .getDefaultAlgorithm());
            // Here too, the key password is taken to equal the store password.
            keyManagerFactory.init(p12KeyStore, p12Pwd.toCharArray());
            KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
            //初始化SSLContext
            sslContext = SSLContext.getInstance("TLS");
            // Client keys come from the PKCS12 file, while server checks go through the
            // default-delegating trust manager. Any failure leaves the returned context null.
            sslContext.init(keyManagers, new TrustManager[]{new TrustAllCerts()}, new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    public static class TrustAllHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Returns whatever the default verifier decides, so a mismatched hostname is rejected
            // the same way HttpsURLConnection would reject it.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
}
