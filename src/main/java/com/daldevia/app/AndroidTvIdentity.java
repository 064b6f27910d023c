/*
 * Provides a per-address RSA client identity, kept in the Android Keystore, for TLS connections to
 * a TV. The constructor derives a stable key alias from a private network address. load() creates
 * the key pair once through ensure, checks its self-signed certificate and caches a key manager
 * that offers that key. keyManagers() and certificate() trigger that load on demand. forget()
 * deletes the entry and clears the cache, so the next load generates a new pair under the same
 * alias.
 */
package com.daldevia.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

public final class AndroidTvIdentity implements AndroidTvDriver.Identity {
  private final String alias;
  private KeyManager[] managers;
  private X509Certificate certificate;

  /**
   * Rejects any address that TvWebSocket.privateIp does not accept, before an alias is derived
   * from it.
   */
  public AndroidTvIdentity(String accountAddress) throws Exception {
    if (!TvWebSocket.privateIp(accountAddress)) {
      throw new GeneralSecurityException("private_network_address_required");
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] hash = digest.digest(accountAddress.getBytes("US-ASCII"));
    StringBuilder value = new StringBuilder("daldevia.androidtv.");
    // The alias is a fixed prefix plus the SHA-256 of the address as 64 lowercase hex digits, so
    // the same address always maps to the same keystore entry across restarts; Locale.ROOT keeps
    // the digits ASCII.
    for (byte byteValue : hash) value.append(String.format(Locale.ROOT, "%02x", byteValue));
    alias = value.toString();
  }

  /**
   * Static and synchronized so instances sharing an alias cannot both find it missing and generate
   * two pairs; an existing entry is left untouched.
   */
  private static synchronized void ensure(String alias) throws Exception {
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    if (keys.containsAlias(alias)) return;
    Calendar expires = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    expires.add(Calendar.YEAR, 20);
    KeyPairGenerator generator = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_RSA,
        "AndroidKeyStore");
    // The serial is a random 120-bit value plus one, so it is never zero. Validity starts
    // 86,400,000 ms (one day) back, so a peer whose clock is up to a day behind still accepts it,
    // and ends 20 years ahead in UTC.
    generator.initialize(new KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN |
                KeyProperties.PURPOSE_VERIFY)
        .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(
            2048,
            RSAKeyGenParameterSpec.F4))
        .setDigests(
            KeyProperties.DIGEST_NONE,
            KeyProperties.DIGEST_SHA256,
            KeyProperties.DIGEST_SHA384,
            KeyProperties.DIGEST_SHA512)
        .setSignaturePaddings(
            KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
            KeyProperties.SIGNATURE_PADDING_RSA_PSS)
        .setUserAuthenticationRequired(false)
        .setCertificateSubject(new X500Principal("CN=DaldeVia Android TV Remote"))
        .setCertificateSerialNumber(new BigInteger(120, new SecureRandom())
            .add(BigInteger.ONE))
        .setCertificateNotBefore(new Date(System.currentTimeMillis() - 86400000L))
        .setCertificateNotAfter(expires.getTime())
        .build());
    generator.generateKeyPair();
  }

  public synchronized void load() throws Exception {
    // Runs once per instance until forget clears managers; later calls return at once.
    if (managers != null) return;
    ensure(alias);
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    PrivateKey privateKey = (PrivateKey) keys.getKey(alias, null);
    X509Certificate cert = (X509Certificate) keys.getCertificate(alias);
    if (privateKey == null || cert == null) {
      throw new GeneralSecurityException("tv_identity_missing");
    }
    // Throws if the certificate's signature does not check against its own public key, so a
    // mismatched entry fails before any key manager is built.
    cert.verify(cert.getPublicKey());
    certificate = cert;
    managers = new KeyManager[] {
        new X509ExtendedKeyManager() {
          // Offers the alias only when a requested key type names RSA; otherwise returns null, and
          // the client presents no certificate.
          @Override public String chooseClientAlias(String[] types, Principal[] issuers, Socket socket) {
            if (types != null) for (String type : types) {
              if (type != null && type.contains("RSA")) return alias;
            }
            return null;
          }

          @Override public String chooseEngineClientAlias(String[] types, Principal[] issuers, SSLEngine engine) {
            return chooseClientAlias(types, issuers, null);
          }

          @Override public String chooseServerAlias(String type, Principal[] issuers, Socket socket) {
            return null;
          }

          @Override public String[] getClientAliases(String type, Principal[] issuers) {
            return type != null && type.contains("RSA") ? new String[] { alias } : null;
          }

          // The key and chain are returned only for this instance's alias; any other alias yields
          // null.
          @Override public PrivateKey getPrivateKey(String keyAlias) {
            return alias.equals(keyAlias) ? privateKey : null;
          }

          @Override public X509Certificate[] getCertificateChain(String keyAlias) {
            return alias.equals(keyAlias) ? new X509Certificate[] { cert } : null;
          }

          @Override public String[] getServerAliases(String type, Principal[] issuers) {
            return null;
          }
        }
    };
  }

  @Override public KeyManager[] keyManagers() throws Exception {
    load();
    // Returns a copy of the array so callers cannot replace the cached entry; the manager object
    // inside is shared.
    return managers.clone();
  }

  @Override public X509Certificate certificate() throws Exception {
    load();
    return certificate;
  }

  /**
   * Clearing the cache means the next keyManagers or certificate call runs ensure again, which
   * creates a new key pair under the same alias.
   */
  @Override public synchronized void forget() throws Exception {
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    keys.deleteEntry(alias);
    certificate = null;
    managers = null;
  }
}
