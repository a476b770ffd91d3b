/*
 * Decodes and encodes a fixed big-endian binary manifest holding a site id, a generation, a
 * validity window in epoch seconds, two SHA-256 canary digests and 1 to 64 hostname candidates.
 * parse reads the fields in order through the private Reader, checks each one as it goes and
 * requires every byte to be used. payloadBytes checks the in-memory fields and writes the same
 * layout with DataOutputStream. It then runs the result back through parse, so both directions
 * enforce the same rules. Text fields carry a one-byte length prefix.
 */
package com.ixvevex.ocmsshell;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class DomainManifest {
    static final int SUPPORTED_SCHEMA_VERSION = 1;
    static final int SUPPORTED_SIGNATURE_ALGORITHM = 1;
    /**
     * Role codes as stored in the one-byte role field; parse and payloadBytes accept only these
     * two and require exactly one ROLE_CURRENT candidate.
     */
    static final int ROLE_CURRENT = 1;
    static final int ROLE_WARM_NEXT = 2;
    /**
     * Lowercase digits for hex, so decoded digests match the lowercase-only form isSha256 accepts.
     */
    private static final String HEX = "0123456789abcdef";

    /**
     * One hostname entry. Its constructor only maps a null hostname to the empty string; ids,
     * roles and hostnames are checked in parse and payloadBytes, not here.
     */
    static final class Candidate {
        final int candidateId;
        final int role;
        final String hostname;

        Candidate(int candidateId, int role, String hostname) {
            this.candidateId = candidateId;
            this.role = role;
            this.hostname = hostname == null ? "" : hostname;
        }

        String idString() { return Integer.toString(candidateId); }

        String httpsUrl() { return "https://" + hostname + ":443/"; }
    }

    final int schemaVersion;
    final int signatureAlgorithm;
    final String siteId;
    final long generation;
    final long notBeforeEpochSeconds;
    final long expiresAtEpochSeconds;
    final String currentCanarySha256;
    final String nextCanarySha256;
    final List<Candidate> candidates;

    /**
     * Stores fields without checking them. Null strings become empty, and the candidate list is
     * copied into an unmodifiable list, so later changes to the caller's list do not reach the
     * manifest.
     */
    DomainManifest(int schemaVersion, int signatureAlgorithm, String siteId, long generation,
                   long notBeforeEpochSeconds, long expiresAtEpochSeconds,
                   String currentCanarySha256, String nextCanarySha256, List<Candidate> candidates) {
        this.schemaVersion = schemaVersion;
        this.signatureAlgorithm = signatureAlgorithm;
        this.siteId = siteId == null ? "" : siteId;
        this.generation = generation;
        this.notBeforeEpochSeconds = notBeforeEpochSeconds;
        this.expiresAtEpochSeconds = expiresAtEpochSeconds;
        this.currentCanarySha256 = currentCanarySha256 == null ? "" : currentCanarySha256;
        this.nextCanarySha256 = nextCanarySha256 == null ? "" : nextCanarySha256;
        this.candidates = Collections.unmodifiableList(
                new ArrayList<>(candidates == null ? Collections.<Candidate>emptyList() : candidates));
    }

    /**
     * Reads in order: u16 schema version, u8 signature algorithm, u8-prefixed siteId, three u64
     * values, two 32-byte digests and a u16 candidate count. Each candidate is a u16 id, a u8 role
     * and a u8-prefixed hostname. A short read, a bad value or a leftover byte throws
     * FormatException.
     */
    static DomainManifest parse(byte[] bytes, int offset, int length) throws FormatException {
        Reader in = new Reader(bytes, offset, length);
        int schemaVersion = in.u16();
        int signatureAlgorithm = in.u8();
        String siteId = in.ascii(in.u8());
        if (!validSiteId(siteId)) throw new FormatException("invalid siteId");
        long generation = in.u64();
        long notBefore = in.u64();
        long expiresAt = in.u64();
        // u64 refuses a set top bit, so all three values are non-negative here. expiresAt must be
        // strictly later than notBefore, so notBefore 100 with expiresAt 100 fails.
        if (generation < 1 || expiresAt < 1 || expiresAt <= notBefore) {
            throw new FormatException("invalid generation or validity interval");
        }
        // Digests are stored as raw 32 bytes and kept in memory as 64 lowercase hex characters.
        String currentCanary = hex(in.bytes(32));
        String nextCanary = hex(in.bytes(32));
        int count = in.u16();
        if (count < 1 || count > 64) throw new FormatException("invalid candidate count");
        List<Candidate> candidates = new ArrayList<>();
        Set<String> hostnames = new HashSet<>();
        // Starting at 0 forces the first id to be at least 1, and later ids must strictly
        // increase: 1, 3, 7 passes, while 2, 2 or 3, 1 fails.
        int previousId = 0;
        int roleCurrent = 0;
        for (int i = 0; i < count; i++) {
            int id = in.u16();
            int role = in.u8();
            String hostname = in.ascii(in.u8());
            if (id < 1 || id <= previousId) {
                throw new FormatException("candidate IDs must be strictly increasing");
            }
            previousId = id;
            if (role != ROLE_CURRENT && role != ROLE_WARM_NEXT) {
                throw new FormatException("invalid candidate role");
            }
            // HashSet.add returns false for a hostname already seen, so a duplicate fails with the
            // same error as a malformed name.
            if (!validHostname(hostname) || !hostnames.add(hostname)) {
                throw new FormatException("invalid or duplicate hostname");
            }
            if (role == ROLE_CURRENT) roleCurrent++;
            candidates.add(new Candidate(id, role, hostname));
        }
        if (roleCurrent != 1) throw new FormatException("exactly one current candidate required");
        // Trailing bytes are refused, so the given length must describe exactly one manifest.
        if (!in.exhausted()) throw new FormatException("extra payload bytes");
        return new DomainManifest(schemaVersion, signatureAlgorithm, siteId, generation,
                notBefore, expiresAt, currentCanary, nextCanary, candidates);
    }

    /**
     * Encodes to the layout parse reads. The checks up front cover ranges that DataOutputStream
     * would otherwise cut down silently; for example, writeShort keeps only the low 16 bits of a
     * schema version above 0xffff.
     */
    byte[] payloadBytes() throws FormatException {
        try {
            if (schemaVersion < 0 || schemaVersion > 0xffff || signatureAlgorithm < 0
                    || signatureAlgorithm > 0xff || !validSiteId(siteId) || generation < 1
                    || notBeforeEpochSeconds < 0 || expiresAtEpochSeconds <= notBeforeEpochSeconds
                    || !isSha256(currentCanarySha256) || !isSha256(nextCanarySha256)
                    || candidates.size() < 1 || candidates.size() > 64) {
                throw new FormatException("manifest cannot be encoded");
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(schemaVersion);
            out.writeByte(signatureAlgorithm);
            writeAscii8(out, siteId);
            out.writeLong(generation);
            out.writeLong(notBeforeEpochSeconds);
            out.writeLong(expiresAtEpochSeconds);
            out.write(unhex(currentCanarySha256));
            out.write(unhex(nextCanarySha256));
            out.writeShort(candidates.size());
            Set<String> hostnames = new HashSet<>();
            int previousId = 0;
            int rolesCurrent = 0;
            for (Candidate candidate : candidates) {
                // Repeats parse's rules for each candidate and adds the 0xffff ceiling, which an
                // int id can exceed but a u16 cannot.
                if (candidate.candidateId < 1 || candidate.candidateId > 0xffff
                        || candidate.candidateId <= previousId
                        || (candidate.role != ROLE_CURRENT && candidate.role != ROLE_WARM_NEXT)
                        || !validHostname(candidate.hostname) || !hostnames.add(candidate.hostname)) {
                    throw new FormatException("invalid candidate");
                }
                previousId = candidate.candidateId;
                if (candidate.role == ROLE_CURRENT) rolesCurrent++;
                out.writeShort(candidate.candidateId);
                out.writeByte(candidate.role);
                writeAscii8(out, candidate.hostname);
            }
            if (rolesCurrent != 1) throw new FormatException("exactly one current candidate required");
            out.flush();
            byte[] result = buffer.toByteArray();
            // Round-trip check: parsing the fresh bytes applies every reading rule. If it fails,
            // FormatException is thrown and no bytes are returned that parse would refuse.
            parse(result, 0, result.length);
            return result;
        } catch (FormatException e) {
            throw e;
        } catch (Exception e) {
            throw new FormatException("manifest cannot be encoded", e);
        }
    }

    /**
     * One to 32 characters, starting with a lowercase letter and followed only by lowercase
     * letters or digits: site1 passes, while 1site and Site fail.
     */
    private static boolean validSiteId(String value) {
        if (value == null || value.length() < 1 || value.length() > 32) return false;
        char first = value.charAt(0);
        if (first < 'a' || first > 'z') return false;
        for (int i = 1; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    /**
     * Requires 2 to 253 characters, at least one dot and no dotted-quad IPv4 literal. Each label
     * has 1 to 63 lowercase letters, digits or hyphens and cannot start or end with a hyphen. A
     * leading, doubled or trailing dot makes an empty label and fails, as in a..b or a.b.
     */
    private static boolean validHostname(String value) {
        if (value == null || value.length() < 2 || value.length() > 253 || value.indexOf('.') < 0
                || isIpv4Literal(value)) return false;
        int labelLength = 0;
        char previous = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '.') {
                // labelLength 0 at a dot means the label is empty; a hyphen as the previous
                // character means the label ended with one.
                if (labelLength < 1 || previous == '-') return false;
                labelLength = 0;
                previous = c;
                continue;
            }
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-';
            if (!allowed || (labelLength == 0 && c == '-') || ++labelLength > 63) return false;
            previous = c;
        }
        // Checks the last label, which has no following dot to trigger the check inside the loop.
        return labelLength > 0 && previous != '-';
    }

    private static boolean isIpv4Literal(String value) {
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (part.length() < 1 || part.length() > 3) return false;
            int result = 0;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9') return false;
                result = result * 10 + (c - '0');
            }
            if (result > 255) return false;
        }
        return true;
    }

    /**
     * Accepts only 64 lowercase hex characters, the form hex produces.
     */
    private static boolean isSha256(String value) {
        if (value == null || value.length() != 64) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }

    /**
     * Writes a one-byte length followed by the bytes, the form Reader.ascii reads back; a length
     * above 255 cannot fit the prefix and is refused.
     */
    private static void writeAscii8(DataOutputStream out, String value) throws Exception {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        if (bytes.length > 255) throw new FormatException("ASCII field too long");
        out.writeByte(bytes.length);
        out.write(bytes);
    }

    /**
     * Each byte becomes two lowercase digits, one for the high nibble and one for the low: 0xAB is
     * 171, 171 >>> 4 is 10, which gives a, and 171 & 15 is 11, which gives b.
     */
    private static String hex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            result[i * 2] = HEX.charAt(value >>> 4);
            result[i * 2 + 1] = HEX.charAt(value & 15);
        }
        return new String(result);
    }

    /**
     * Reverses hex: each pair of characters is parsed in base 16 and cast to a byte, so ff becomes
     * 255 and then the byte value -1.
     */
    private static byte[] unhex(String value) throws FormatException {
        if (!isSha256(value)) throw new FormatException("invalid SHA-256");
        byte[] result = new byte[32];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    static final class FormatException extends Exception {
        FormatException(String message) { super(message); }
        FormatException(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * Cursor over bytes from offset up to offset + length that reads big-endian values and never
     * reads past end.
     */
    private static final class Reader {
        private final byte[] bytes;
        private int position;
        private final int end;

        Reader(byte[] bytes, int offset, int length) throws FormatException {
            // Comparing offset with bytes.length - length avoids computing offset + length, which
            // could overflow int.
            if (bytes == null || offset < 0 || length < 0 || offset > bytes.length - length) {
                throw new FormatException("invalid payload bounds");
            }
            this.bytes = bytes;
            this.position = offset;
            this.end = offset + length;
        }

        int u8() throws FormatException { return bytes(1)[0] & 0xff; }

        int u16() throws FormatException {
            byte[] value = bytes(2);
            return ((value[0] & 0xff) << 8) | (value[1] & 0xff);
        }

        long u64() throws FormatException {
            byte[] value = bytes(8);
            // A set top bit would make the value negative as a long, so such a value is refused
            // instead of being read as negative.
            if ((value[0] & 0x80) != 0) throw new FormatException("u64 exceeds signed long");
            long result = 0;
            for (byte item : value) result = (result << 8) | (item & 0xffL);
            return result;
        }

        byte[] bytes(int count) throws FormatException {
            // Comparing count with end - position catches a read past the payload without adding
            // to position.
            if (count < 0 || count > end - position) throw new FormatException("truncated payload");
            byte[] result = new byte[count];
            System.arraycopy(bytes, position, result, 0, count);
            position += count;
            return result;
        }

        String ascii(int count) throws FormatException {
            byte[] raw = bytes(count);
            // A byte with the high bit set is refused, so US-ASCII decoding never meets an
            // unmappable byte.
            for (byte item : raw) if ((item & 0x80) != 0) throw new FormatException("non-ASCII text");
            return new String(raw, StandardCharsets.US_ASCII);
        }

        boolean exhausted() { return position == end; }
    }
}
