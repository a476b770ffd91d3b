/*
 * Unit tests for the signed domain manifest, built from freshly generated EC key pairs. Helpers
 * write payloads through DomainManifest and wrap them in the signed file layout, so the codec,
 * each verifier reason and DomainManifest's parse rules can be hit with one changed input. The
 * same file also covers the thirty-day retention rule and the failover screen's state machine.
 */
package com.ixvevex.ocmsshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/** Codec, verifier and payload rules of the signed domain manifest. */
public class SignedManifestTest {
    /**
     * Sixty-four hex characters, the shape of a SHA-256 digest, used for both hash fields of every
     * test manifest.
     */
    static final String HASH = "ab".repeat(32);
    static final long NOW = 2_000_000_000L;

    static KeyPair keys(String curve) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec(curve));
        return generator.generateKeyPair();
    }

    /**
     * Two candidates; the one whose second field is 1, id 2, is the current target, as the accept
     * case shows.
     */
    static DomainManifest manifest(int schema, String site, long generation, long notBefore,
                                   long expires) {
        return new DomainManifest(schema, 1, site, generation, notBefore, expires, HASH, HASH,
                List.of(new DomainManifest.Candidate(1, 2, "a.example"),
                        new DomainManifest.Candidate(2, 1, "b.example")));
    }

    /** Writes the signed file layout: magic, u32 length, payload, u16 length, signature. */
    static byte[] signedFile(KeyPair keys, byte[] payload) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(head);
        out.writeBytes("OCMSDMF1");
        out.writeInt(payload.length);
        out.write(payload);
        // The signature covers everything written so far, that is magic, length and payload, but
        // not the signature length field.
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(head.toByteArray());
        byte[] signature = signer.sign();
        out.writeShort(signature.length);
        out.write(signature);
        return head.toByteArray();
    }

    static SignedDomainManifestVerifier.Envelope envelope(KeyPair keys, DomainManifest m)
            throws Exception {
        return SignedDomainManifestCodec.parse(signedFile(keys, m.payloadBytes()));
    }

    @Test
    public void codecRejectsNullWrongMagicShortAndOverlongFiles() throws Exception {
        byte[] good = signedFile(keys("secp256r1"), manifest(1, "site", 2, 0, NOW * 2).payloadBytes());
        SignedDomainManifestCodec.parse(good);
        byte[] wrongMagic = good.clone();
        wrongMagic[0] = 'X';
        // Null, bad magic, too short for the 14 header bytes, one byte short and one byte extra.
        // The last two break the rule that the signature ends the file.
        for (byte[] bad : new byte[][] {null, wrongMagic, Arrays.copyOf(good, 10),
                Arrays.copyOf(good, good.length - 1), Arrays.copyOf(good, good.length + 1)}) {
            try {
                SignedDomainManifestCodec.parse(bad);
                fail("accepted " + (bad == null ? "null" : bad.length + " bytes"));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void embeddedManifestVerifiesWithEmbeddedKey() {
        SignedDomainManifestVerifier verifier = new SignedDomainManifestVerifier(Variant.SITE_ID,
                Base64.getDecoder().decode(Variant.MANIFEST_PUBLIC_KEY_B64));
        SignedDomainManifestVerifier.Verification v = verifier.verify(
                SignedDomainManifestCodec.parse(
                        Base64.getDecoder().decode(Variant.BOOTSTRAP_MANIFEST_B64)),
                0, NOW);
        assertTrue(v.reason, v.accepted);
        assertEquals(4, v.domains.generation);
        assertEquals("https://www.sausagebrownies.ink:443/", v.domains.currentTarget().url());
    }

    @Test
    public void verifierGivesEachRejectionReasonAndAcceptsAValidManifest() throws Exception {
        KeyPair keys = keys("secp256r1");
        SignedDomainManifestVerifier verifier =
                new SignedDomainManifestVerifier("site", keys.getPublic().getEncoded());
        // Generation 5, valid from 10 until NOW. verify takes the envelope, the previously
        // accepted generation and the current time.
        SignedDomainManifestVerifier.Envelope good = envelope(keys, manifest(1, "site", 5, 10, NOW));
        assertEquals("INVALID_MANIFEST", verifier.verify(null, 0, NOW - 1).reason);
        // A manifest signed by a different key pair fails the signature check even though its
        // payload is fine.
        assertEquals("SIGNATURE_INVALID", verifier.verify(
                envelope(keys("secp256r1"), manifest(1, "site", 5, 10, NOW)), 0, 11).reason);
        assertEquals("UNSUPPORTED_SCHEMA",
                verifier.verify(envelope(keys, manifest(2, "site", 5, 10, NOW)), 0, 11).reason);
        assertEquals("SITE_ID_MISMATCH",
                verifier.verify(envelope(keys, manifest(1, "other", 5, 10, NOW)), 0, 11).reason);
        // Time checks: 9 is before notBefore, and NOW itself already counts as expired, so the end
        // is exclusive.
        assertEquals("NOT_YET_VALID", verifier.verify(good, 0, 9).reason);
        assertEquals("EXPIRED", verifier.verify(good, 0, NOW).reason);
        // Against a stored generation, 6 is a rollback and 5 a replay; only 4, lower than the
        // manifest's 5, is accepted.
        assertEquals("GENERATION_ROLLBACK", verifier.verify(good, 6, 11).reason);
        assertEquals("REPLAY", verifier.verify(good, 5, 11).reason);
        SignedDomainManifestVerifier.Verification accepted = verifier.verify(good, 4, 11);
        assertTrue(accepted.accepted);
        assertEquals("ACCEPT", accepted.reason);
        assertEquals("2", accepted.domains.currentTarget().candidateId());
        assertEquals("https://b.example:443/", accepted.domains.currentTarget().url());
    }

    @Test
    public void verifyRetainedNeedsTheSameGenerationAndFileHash() throws Exception {
        KeyPair keys = keys("secp256r1");
        SignedDomainManifestVerifier verifier =
                new SignedDomainManifestVerifier("site", keys.getPublic().getEncoded());
        byte[] file = signedFile(keys, manifest(1, "site", 5, 10, NOW).payloadBytes());
        SignedDomainManifestVerifier.Envelope envelope = SignedDomainManifestCodec.parse(file);
        String sha = SignedDomainManifestVerifier.sha256Hex(file);
        // A retained file is checked against a generation equal to the stored one and against the
        // SHA-256 hex of the whole file. A lower generation, a different hash or no hash are each
        // refused.
        assertTrue(verifier.verifyRetained(envelope, 5, sha, 11).accepted);
        assertEquals("INVALID_MANIFEST", verifier.verifyRetained(envelope, 4, sha, 11).reason);
        assertEquals("INVALID_MANIFEST",
                verifier.verifyRetained(envelope, 5, HASH, 11).reason);
        assertEquals("INVALID_MANIFEST", verifier.verifyRetained(envelope, 5, null, 11).reason);
    }

    @Test
    public void verifierRefusesKeysOffP256() throws Exception {
        try {
            // The key check happens in the constructor, so a P-384 key never yields a verifier.
            new SignedDomainManifestVerifier("site", keys("secp384r1").getPublic().getEncoded());
            fail("accepted a P-384 key");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void parseAppliesThePayloadRules() throws Exception {
        byte[] good = manifest(1, "site", 5, 10, NOW).payloadBytes();
        DomainManifest parsed = DomainManifest.parse(good, 0, good.length);
        assertEquals("site", parsed.siteId);
        assertEquals(HASH, parsed.currentCanarySha256);
        assertEquals(2, parsed.candidates.size());
        // Extra or missing trailing bytes are refused, so the payload length must match exactly.
        assertParseFails(Arrays.copyOf(good, good.length + 1));
        assertParseFails(Arrays.copyOf(good, good.length - 1));
        // Offsets are fixed for site id "site": generation at 8, notBefore at 16.
        byte[] zeroGeneration = good.clone();
        // Generation 5 lives in the last of its eight bytes, so zeroing that byte makes the
        // generation zero, which parse refuses.
        zeroGeneration[15] = 0;
        assertParseFails(zeroGeneration);
        byte[] badSite = good.clone();
        // Makes a site id letter upper case, which the payload rules refuse.
        badSite[4] = 'S';
        assertParseFails(badSite);
        int candidates = good.length - 2 * 13; // two 13-byte candidates end the payload
        byte[] twoCurrent = good.clone();
        // Offset 2 of a candidate is its role. Setting the first candidate's role to 1 gives two
        // current candidates, and setting it to 3 in the next case gives an unknown role.
        twoCurrent[candidates + 2] = 1;
        assertParseFails(twoCurrent);
        byte[] badRole = good.clone();
        badRole[candidates + 2] = 3;
        assertParseFails(badRole);
        byte[] sameIds = good.clone();
        // The second candidate starts 13 bytes in, so byte 14 is the low byte of its id; setting
        // it to 1 repeats the first id.
        sameIds[candidates + 14] = 1;
        assertParseFails(sameIds);
        byte[] duplicateHost = good.clone();
        // Offset 4 is the first letter of the first host, and 'b' turns that host into the second
        // host's name.
        duplicateHost[candidates + 4] = 'b';
        assertParseFails(duplicateHost);
        // An IP-literal host is already refused when encoding, so the rule holds for writing as
        // well as reading.
        assertParseFails(new DomainManifest(1, 1, "site", 5, 10, NOW, HASH, HASH,
                List.of(new DomainManifest.Candidate(1, 1, "10.0.0.1"))));
    }

    /**
     * Both overloads expect DomainManifest.FormatException, one from parse and one from
     * payloadBytes.
     */
    static void assertParseFails(byte[] payload) {
        try {
            DomainManifest.parse(payload, 0, payload.length);
            fail("parsed an invalid payload");
        } catch (DomainManifest.FormatException expected) {
        }
    }

    static void assertParseFails(DomainManifest manifest) {
        try {
            manifest.payloadBytes();
            fail("encoded an invalid manifest");
        } catch (DomainManifest.FormatException expected) {
        }
    }

    @Test
    public void retentionExpiresAtThirtyDaysAndOnBadCaptureTimes() {
        long day = 24L * 60 * 60 * 1000;
        // Boundary worked through: with capture at 1000, one millisecond before thirty days is
        // kept and exactly thirty days expires. A zero capture time, or one later than now, counts
        // as expired.
        assertFalse(RetentionPolicy.isExpired(1000, 1000 + 30 * day - 1));
        assertTrue(RetentionPolicy.isExpired(1000, 1000 + 30 * day));
        assertTrue(RetentionPolicy.isExpired(0, 1000));
        assertTrue(RetentionPolicy.isExpired(2000, 1000));
    }

    @Test
    public void failoverStateOnlyPairsFromFindConnection() {
        NativeFailoverState state = new NativeFailoverState();
        // Manual pairing can start only after automatic failover is exhausted, and only once until
        // reset.
        assertFalse(state.beginManualPairing());
        assertFalse(state.actionButtonVisible());
        state.automaticFailoverExhausted();
        assertTrue(state.beginManualPairing());
        assertEquals(NativeFailoverState.Screen.FINDING, state.screen());
        assertFalse(state.beginManualPairing());
        state.manualPairingExhausted();
        assertEquals(NativeFailoverState.Screen.CONTACT_SUPPORT, state.screen());
        assertTrue(state.actionButtonVisible());
        state.reset();
        assertEquals(NativeFailoverState.Screen.HIDDEN, state.screen());
    }
}
