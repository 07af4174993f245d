/*
 * A stand-in for the device's AndroidKeyStore, which Robolectric lacks: without it
 * PageServer.KeystoreKeys cannot get the key that wraps the downloads' master key. It is not part
 * of the app.
 *
 * A JCA provider named "AndroidKeyStore" with a KeyStore "AndroidKeyStore" and a KeyGenerator
 * "AES", only as far as KeystoreKeys uses them: load(null), getEntry, and an AES key made from a
 * KeyGenParameterSpec and kept under the spec's alias. Keys are plain AES keys, so the JDK's own
 * Cipher takes them, and live only in memory, for the life of the JVM. install() registers it once.
 */
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    /** Every KeyStore instance sees the same keys, as on a device. */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<String, SecretKey>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the device's AndroidKeyStore");
        // The services make their engines directly rather than by class name, so the class
        // loader that loaded this provider does not matter.
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Maker.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Maker();
            }
        });
    }

    /** Registers the provider, once for the JVM. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** The key store: secret keys by alias, no certificates, nothing to load or store. */
    static final class Store extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to read: the keys are in memory.
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            // Device keys need no password, which the JDK's default would ask for.
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys come from the KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys come from the KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates here");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the keys stay in memory");
        }
    }

    /** The AES key generator: a new key, kept under the alias of the spec it was given. */
    static final class Maker extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws InvalidAlgorithmParameterException {
            // The spec is Android's KeyGenParameterSpec, read by reflection so that this compiles
            // without Android's classes.
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (size > 0) {
                    bits = size;
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new InvalidAlgorithmParameterException("not a key store key spec", e);
            }
            if (alias == null || alias.isEmpty()) {
                throw new InvalidAlgorithmParameterException("no key store alias");
            }
            if (r != null) {
                random = r;
            }
        }

        @Override
        protected void engineInit(SecureRandom r) {
            throw new UnsupportedOperationException("a key store key needs a spec with its alias");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom r) {
            throw new UnsupportedOperationException("a key store key needs a spec with its alias");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("not initialised");
            }
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
