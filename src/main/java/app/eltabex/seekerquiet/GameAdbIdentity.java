/*
 * Supplies the ADB connection library with an RSA signing identity kept in Android Keystore and
 * points it at the loopback address. The constructor creates the key pair under a fixed alias only
 * when none exists, then loads the key and certificate and configures API level, host, timeout and
 * failure mode. It refuses any key whose raw bytes are readable. The overridden getters hand the
 * same key and certificate to the base class for every connection, and close only disconnects.
 */
package app.eltabex.seekerquiet;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

/** Opaque, non-exportable identity used for the loopback ADB connection. */
final class GameAdbIdentity extends AbsAdbConnectionManager {
    /**
     * The alias is fixed, so every instance reuses the one stored key pair across launches;
     * changing it makes the next construction generate a fresh identity.
     */
    private static final String ALIAS = "seeker-quiet-game-adb-v1";
    private final PrivateKey key;
    private final Certificate certificate;

    /** Creates or restores this app's app-private identity without exposing key material. */
    GameAdbIdentity() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore takes no stream or password; load(null) is still required before any
        // lookup.
        keyStore.load(null);
        if (!keyStore.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA,
                    "AndroidKeyStore");
            // Runs only on first use: a 2048-bit RSA key restricted to signing, usable without
            // user authentication, with a self-signed certificate whose subject, serial and
            // validity window are fixed.
            generator.initialize(new KeyGenParameterSpec.Builder(
                            ALIAS,
                            KeyProperties.PURPOSE_SIGN)
                    .setKeySize(2048)
                    .setDigests(
                            KeyProperties.DIGEST_NONE,
                            KeyProperties.DIGEST_SHA1,
                            KeyProperties.DIGEST_SHA256,
                            KeyProperties.DIGEST_SHA384,
                            KeyProperties.DIGEST_SHA512)
                    .setSignaturePaddings(
                            KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
                            KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_NONE,
                            KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setUserAuthenticationRequired(false)
                    .setCertificateSubject(new X500Principal("CN=SeekerQuietGames"))
                    .setCertificateSerialNumber(BigInteger.ONE)
                    .setCertificateNotBefore(new Date(0L))
                    .setCertificateNotAfter(new Date(4102444800000L))
                    .build());
            generator.generateKeyPair();
        }
        // Both lookups go through the same alias whether the key was just generated or already
        // present.
        key = (PrivateKey) keyStore.getKey(ALIAS, null);
        certificate = keyStore.getCertificate(ALIAS);
        // A Keystore-backed key reports null from getEncoded because its material cannot be
        // exported; a non-null value, or a missing key or certificate, aborts construction.
        if (key == null || certificate == null || key.getEncoded() != null) {
            throw new GeneralSecurityException("Expected non-exportable identity");
        }
        // Reports the running SDK level to the library and uses a ten-second timeout for the
        // loopback connection.
        setApi(Build.VERSION.SDK_INT);
        setHostAddress("127.0.0.1");
        setTimeout(10, TimeUnit.SECONDS);
        // With this set, an unauthorised connection is reported to the caller by throwing.
        setThrowOnUnauthorised(true);
    }

    @Override
    protected PrivateKey getPrivateKey() {
        return key;
    }

    @Override
    protected Certificate getCertificate() {
        return certificate;
    }

    @Override
    protected String getDeviceName() {
        return "SeekerQuietGames";
    }

    @Override
    public void close() throws IOException {
        // Closing only drops the connection; the stored key pair stays in the Keystore for the
        // next instance.
        disconnect();
    }
}
