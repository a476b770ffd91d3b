/*
 * Checks the outer layout of a signed domain manifest file and splits it into the payload length
 * and a copy of the signature, leaving signature checks and payload rules to later steps. Every
 * malformed input throws IllegalArgumentException.
 */
package com.ixvevex.ocmsshell;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads a signed domain manifest file: "OCMSDMF1", u32 payload length, payload, u16 signature
 * length, DER signature, nothing after. All lengths are big-endian.
 */
final class SignedDomainManifestCodec {
    private static final byte[] MAGIC = "OCMSDMF1".getBytes(StandardCharsets.US_ASCII);

    private SignedDomainManifestCodec() {
    }

    static SignedDomainManifestVerifier.Envelope parse(byte[] file) {
        if (file == null || file.length < 14
                || !Arrays.equals(Arrays.copyOf(file, 8), MAGIC)) {
            throw new IllegalArgumentException("not a signed domain manifest");
        }
        ByteBuffer in = ByteBuffer.wrap(file);
        long payloadLength = in.getInt(8) & 0xffffffffL;
        // Keeps the signature length field inside the file. The header and length fields take 14
        // bytes, so a 100-byte file allows at most 86 payload bytes.
        if (payloadLength > file.length - 14) {
            throw new IllegalArgumentException("truncated payload");
        }
        int signatureAt = 12 + (int) payloadLength;
        int signatureLength = in.getShort(signatureAt) & 0xffff;
        if (signatureAt + 2 + signatureLength != file.length) {
            throw new IllegalArgumentException("signature length does not match the file");
        }
        return new SignedDomainManifestVerifier.Envelope(file, (int) payloadLength,
                Arrays.copyOfRange(file, signatureAt + 2, file.length));
    }
}
