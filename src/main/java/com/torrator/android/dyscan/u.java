package com.torrator.android.dyscan;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.crypto.Cipher;

/** The SDK's stream cipher provider: a() reads or writes a stream's header and gives its cipher. */
abstract class u {
    protected abstract Cipher a(DataInputStream dis);

    protected abstract Cipher a(DataOutputStream dos);
}
