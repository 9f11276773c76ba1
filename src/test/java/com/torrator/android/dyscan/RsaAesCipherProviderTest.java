/*
 * Checks that a second provider instance's a(in) cipher decrypts what an a(out) cipher encrypted,
 * and that a stream whose header is rejected gives null.
 */
package com.torrator.android.dyscan;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.app.Application;

import com.torrator.stubs.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.security.Security;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class RsaAesCipherProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aStreamWrittenThroughOneProviderIsReadThroughAnother() throws Exception {
        // Adding a provider that is already installed does nothing, so running this again does no
        // harm.
        Security.addProvider(new AndroidKeyStoreProvider());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Whatever a(out) writes comes before the ciphertext, and a(in) consumes it, which leaves
        // only the ciphertext for readAllBytes.
        out.write(new RsaAesCipherProvider(app).a(out).doFinal("4111".getBytes(UTF_8)));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Cipher decrypt = new RsaAesCipherProvider(app).a(in);
        assertEquals("4111", new String(decrypt.doFinal(in.readAllBytes()), UTF_8));
        assertNull(new RsaAesCipherProvider(app).a(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 0, 1, 0, 7}))));
    }
}
