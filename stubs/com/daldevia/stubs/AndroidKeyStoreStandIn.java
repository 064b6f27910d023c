/*
 * Stands in for Android's keystore (the "AndroidKeyStore" JCA provider), which Robolectric lacks.
 * Entries live in memory for the life of the provider: AES keys made by its KeyGenerator from a
 * KeyGenParameterSpec (SecurePrefs), and RSA key pairs made by its KeyPairGenerator with a
 * self-signed certificate carrying the spec's subject, serial and dates (AndroidTvIdentity).
 * Only the KeyStore calls the app makes are served: load, containsAlias, getKey, getCertificate
 * and deleteEntry.
 */
package com.daldevia.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Entries live only in this provider's map and vanish with it, unlike Android's keystore, which
 * keeps keys across app restarts.
 */
public final class AndroidKeyStoreStandIn extends Provider {
  /** Alias to a SecretKey, or to a KeyPair and its certificate. */
  private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

  private AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "in-memory stand-in for Android's keystore");
    service("KeyStore", "AndroidKeyStore", Store::new);
    service("KeyGenerator", "AES", Aes::new);
    service("KeyPairGenerator", "RSA", Rsa::new);
  }

  /**
   * Adds the provider once. A provider left by another Robolectric sandbox (other class loader)
   * is replaced, since its KeyGenParameterSpec is not this one's.
   */
  public static synchronized void install() {
    if (Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreStandIn) return;
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  private void service(String type, String algorithm, Supplier<Object> spi) {
    putService(new Service(this, type, algorithm, spi.getClass().getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return spi.get(); }
    });
  }

  private final class Store extends KeyStoreSpi {
    /**
     * Both arguments are ignored here, whereas Android's keystore rejects a non-null stream.
     */
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }

    /**
     * Returns the plain software key, whose bytes can be read, whereas Android's keystore returns
     * keys whose getEncoded gives null.
     */
    @Override public Key engineGetKey(String alias, char[] password) {
      Object[] entry = entries.get(alias);
      if (entry == null) return null;
      return entry[0] instanceof KeyPair ? ((KeyPair) entry[0]).getPrivate() : (Key) entry[0];
    }

    @Override public Certificate engineGetCertificate(String alias) {
      Object[] entry = entries.get(alias);
      return entry == null || entry.length < 2 ? null : (Certificate) entry[1];
    }

    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
    @Override public int engineSize() { return entries.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    /**
     * Always null here, whereas Android's keystore reports when the entry was made.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
    /**
     * Importing a key is refused here, which Android's keystore allows.
     */
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }

  private final class Aes extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
    @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
        generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 128);
        SecretKey key = generator.generateKey();
        entries.put(spec.getKeystoreAlias(), new Object[] {key});
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private final class Rsa extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    /**
     * Only the alias, key size, RSA parameters and certificate fields of the spec are used here.
     * Purposes, digests and authentication rules go unchecked, whereas Android's keystore enforces
     * them when the key is used.
     */
    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
    @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

    @Override public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        if (spec.getAlgorithmParameterSpec() instanceof RSAKeyGenParameterSpec) generator.initialize(spec.getAlgorithmParameterSpec());
        else generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
        KeyPair pair = generator.generateKeyPair();
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
            spec.getCertificateSubject(), spec.getCertificateSerialNumber(),
            spec.getCertificateNotBefore(), spec.getCertificateNotAfter(),
            spec.getCertificateSubject(), pair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        entries.put(spec.getKeystoreAlias(), new Object[] {pair, certificate});
        return pair;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
