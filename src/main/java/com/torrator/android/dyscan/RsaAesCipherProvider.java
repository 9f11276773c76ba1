/*
 * Provides AES-GCM ciphers whose AES key travels at the head of each stream, wrapped with an RSA
 * key pair kept in the Android keystore under one fixed alias. The constructor makes sure that key
 * pair exists and creates it on first use. The writing method generates a new AES key and a random
 * IV, writes them as a header and returns an encrypting cipher. The reading method consumes the
 * same header in the same order and returns the matching decrypting cipher. Both methods use the
 * keystore field loaded by the constructor.
 */
package com.torrator.android.dyscan;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

final class RsaAesCipherProvider extends u {
    /**
     * Keystore alias of the RSA key pair; reader and writer must use the same alias, or headers
     * written earlier cannot be unwrapped.
     */
    private static final String ALIAS = "com.torrator.android.dyscan.key";

    private KeyStore keyStore;

    protected RsaAesCipherProvider(Context context) {
        try{
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore must be loaded before any lookup, and it takes no file or
            // password, hence null.
            keyStore.load(null);

            // The key pair persists in the keystore, so it is generated only the first time; later
            // instances reuse it and can still unwrap headers written before.
            if(!keyStore.containsAlias(ALIAS)){
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                // Self-signed certificate valid from now until 100 years ahead; its public key is
                // what the writing method wraps AES keys with.
                keyPairGenerator.initialize(new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(ALIAS)
                        .setStartDate(addYears(0))
                        .setEndDate(addYears(100))
                        .setSubject(new X500Principal("CN=Torrator"))
                        .setSerialNumber(BigInteger.ONE)
                        .build());
                keyPairGenerator.generateKeyPair();
            }
        }
        catch(KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e){
            ae.b();
        }
    }

    /**
     * Returns the current time shifted by the given number of years, so addYears(0) is now.
     */
    private static Date addYears(int years){
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    // Reads the RSA-wrapped AES key and the IV, each prefixed by its length
    @Override
    protected final Cipher a(DataInputStream dis){
        byte key[];
        byte iv[];
        Cipher cipher = null;
        try{
            // Header layout matches the writer: a 4-byte big-endian length, the wrapped key,
            // another length, then the IV; readFully throws EOFException on a short stream, which
            // the catch handles.
            key = new byte[dis.readInt()];
            dis.readFully(key);
            iv = new byte[dis.readInt()];
            dis.readFully(iv);
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ALIAS, null);
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.UNWRAP_MODE, privateKeyEntry.getPrivateKey());
            SecretKey aesKey = (SecretKey) rsaCipher.unwrap(key, "AES", Cipher.SECRET_KEY);

            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV comes from the header, so decryption uses exactly the IV the writer paired
            // with this key.
            cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
        }
        catch(IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e){
            ae.b();
        }
        return cipher;
    }


    // Writes a fresh AES key wrapped with the RSA public key and the IV, each prefixed by its length
    @Override
    protected final Cipher a(DataOutputStream dos){
        byte key[];
        byte iv[];
        Cipher cipher = null;
        try{
            // A new AES key is generated on every call, so each written stream has its own key,
            // present only in wrapped form in the header.
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
            SecretKey aesKey = generator.generateKey();
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ALIAS, null);
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Wrapping needs only the public key, taken from the certificate stored with the key
            // pair.
            rsaCipher.init(Cipher.WRAP_MODE, privateKeyEntry.getCertificate().getPublicKey());
            key = rsaCipher.wrap(aesKey);

            // 12 bytes is the usual GCM nonce length; with a 4-byte length before each field the
            // header is 8 + wrapped key length + 12 bytes.
            iv = new byte[12];
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.nextBytes(iv);

            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
            // The header is written only after the cipher is initialised, so a failure during key
            // setup writes nothing to the stream.
            dos.writeInt(key.length);
            dos.write(key);
            dos.writeInt(iv.length);
            dos.write(iv);
        }
        catch(UnrecoverableEntryException | NoSuchAlgorithmException | KeyStoreException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | InvalidAlgorithmParameterException | IOException e){
            ae.b();
            // When the catch block completes the method returns null, so callers must check the
            // result before encrypting.
            cipher = null;
        }

        return cipher;
    }
}
