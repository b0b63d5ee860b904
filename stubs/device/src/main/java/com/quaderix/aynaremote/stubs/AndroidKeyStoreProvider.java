// Stands in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: a KeyStore
// of that name and an EC KeyPairGenerator that takes a KeyGenParameterSpec and keeps the new pair
// under its alias. The keys are ordinary java.security.interfaces EC keys, made by the first other
// provider's EC generator (Conscrypt under Robolectric), so the usual signature engines accept
// them; they live in memory for the life of the process, as the device keeps them across app
// restarts. Install with Security.removeProvider("AndroidKeyStore") then
// Security.addProvider(new AndroidKeyStoreProvider()): Security's list outlives a Robolectric sandbox.
package com.quaderix.aynaremote.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's AndroidKeyStore provider");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /** One alias: the private key (null for a certificate-only entry) and its certificate. */
    private static final class Entry {
        final PrivateKey key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(PrivateKey key, Certificate[] chain) {
            this.key = key;
            this.chain = chain.clone();
        }
    }

    /** Every alias in the process, shared by all KeyStore instances as on the device. */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    private static void keep(String alias, Entry entry) {
        synchronized (ENTRIES) {
            ENTRIES.put(alias, entry);
        }
    }

    private static Entry find(String alias) {
        synchronized (ENTRIES) {
            return ENTRIES.get(alias);
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("AndroidKeyStore loads from no stream");
        }

        @Override public void engineLoad(java.security.KeyStore.LoadStoreParameter param) {
            if (param != null) throw new IllegalArgumentException("AndroidKeyStore takes no load parameter");
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored to a stream");
        }

        @Override public Key engineGetKey(String alias, char[] password) {
            Entry entry = find(alias);
            return entry == null ? null : entry.key;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = find(alias);
            return entry == null || entry.key == null ? null : entry.chain.clone();
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Entry entry = find(alias);
            return entry == null ? null : entry.chain[0];
        }

        @Override public Date engineGetCreationDate(String alias) {
            Entry entry = find(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof PrivateKey)) throw new KeyStoreException("Only private keys are supported");
            if (chain == null || chain.length == 0) throw new KeyStoreException("A private key needs its certificate chain");
            keep(alias, new Entry((PrivateKey) key, chain));
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            if (cert == null) throw new KeyStoreException("No certificate");
            Entry entry = find(alias);
            if (entry != null && entry.key != null) throw new KeyStoreException("Alias holds a private key: " + alias);
            keep(alias, new Entry(null, new Certificate[] {cert}));
        }

        @Override public void engineDeleteEntry(String alias) {
            synchronized (ENTRIES) {
                ENTRIES.remove(alias);
            }
        }

        @Override public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override public boolean engineContainsAlias(String alias) {
            return find(alias) != null;
        }

        @Override public int engineSize() {
            synchronized (ENTRIES) {
                return ENTRIES.size();
            }
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            Entry entry = find(alias);
            return entry != null && entry.key != null;
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            Entry entry = find(alias);
            return entry != null && entry.key == null;
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                    if (e.getValue().chain[0].equals(cert)) return e.getKey();
                }
            }
            return null;
        }
    }

    /** Generates with the JDK's EC generator and keeps the pair under the spec's alias. */
    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new java.security.InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                if (params != null && params.getClass().getName().equals(KeyGenParameterSpec.class.getName())) {
                    // Security's provider list outlives a Robolectric sandbox; a provider added in
                    // an earlier sandbox sees that sandbox's KeyGenParameterSpec class.
                    throw new InvalidAlgorithmParameterException("KeyGenParameterSpec from another class loader; the installed "
                        + NAME + " provider is from an earlier sandbox: Security.removeProvider(\"" + NAME + "\") before addProvider");
                }
                throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec, not " + params);
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
            if (curve == null) curve = new ECGenParameterSpec("secp256r1");
            KeyPair pair = generate(curve);
            // Only the spec's alias and curve are read here. On a device, the keystore also binds
            // the key to the spec's purposes, digests and user-authentication settings and
            // enforces them on use; this stub keeps none of them, and its private key is ordinary
            // software key material that is not held in secure hardware.
            keep(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new Certificate[] {new KeyCertificate(pair.getPublic())}));
            return pair;
        }

        /**
         * Uses the first other provider's EC generator that takes the curve. Under Robolectric
         * that is Conscrypt: SunEC's generator fails there, because it looks up curve parameters
         * through AlgorithmParameters "EC", which Conscrypt and Bouncy Castle answer first.
         */
        private KeyPair generate(AlgorithmParameterSpec curve) {
            java.security.GeneralSecurityException failure = null;
            Provider[] providers = Security.getProviders("KeyPairGenerator.EC");
            for (Provider provider : providers == null ? new Provider[0] : providers) {
                if (NAME.equals(provider.getName())) continue;
                try {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
                    if (random == null) generator.initialize(curve); else generator.initialize(curve, random);
                    return generator.generateKeyPair();
                } catch (java.security.GeneralSecurityException | RuntimeException e) {
                    if (failure == null) failure = new java.security.GeneralSecurityException("EC key generation failed for " + curve);
                    failure.addSuppressed(e);
                }
            }
            throw new IllegalStateException(failure == null ? new java.security.GeneralSecurityException("No EC key pair generator") : failure);
        }
    }

    /** Carries the public key only; there is no encoded form and no signature to check. */
    public static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("The stand-in certificate has no encoded form");
        }

        @Override public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("The stand-in certificate carries no signature");
        }

        @Override public void verify(PublicKey key, String sigProvider) throws SignatureException {
            throw new SignatureException("The stand-in certificate carries no signature");
        }

        @Override public String toString() {
            return "AndroidKeyStore stand-in certificate for " + publicKey;
        }

        @Override public boolean equals(Object other) {
            return other instanceof KeyCertificate && ((KeyCertificate) other).publicKey.equals(publicKey);
        }

        @Override public int hashCode() {
            return publicKey.hashCode();
        }
    }
}
