/*
 * Fetches /favicon.ico from a candidate's HTTPS host and compares its SHA-256 with the expected
 * current or next hash. probeOnce builds the URL with faviconUrl and opens it through the
 * ConnectionFactory. The body is then unwrapped by decoded, capped by readBounded and hashed by
 * sha256. Failures become ProbeResult values rather than exceptions, and an opened connection is
 * disconnected on exit.
 */
package com.ixvevex.ocmsshell;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

final class HttpsCanaryProbe {
    /**
     * Applies after decompression, so a small compressed body still cannot expand past 64 KiB.
     */
    static final int MAX_DECODED_BYTES = 65_536;

    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws Exception;
    }

    private final int timeoutMs;
    private final ConnectionFactory connections;

    HttpsCanaryProbe(int timeoutMs) {
        this(timeoutMs, new ConnectionFactory() {
            @Override
            public HttpURLConnection open(URL url) throws Exception {
                return (HttpURLConnection) url.openConnection();
            }
        });
    }

    HttpsCanaryProbe(int timeoutMs, ConnectionFactory connections) {
        this.timeoutMs = timeoutMs;
        this.connections = connections;
    }

    ProbeResult probeOnce(ProbeTarget target) {
        HttpURLConnection connection = null;
        try {
            URL url = faviconUrl(target.url);
            if (url == null) return new ProbeResult(target, ProbeResult.NETWORK_ERROR, 0, "");
            connection = connections.open(url);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Redirects are not followed, so a 3xx ends as HTTP_STATUS instead of hashing content
            // from another location. The following settings request an uncached, uncompressed
            // response.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            connection.setIfModifiedSince(0L);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Pragma", "no-cache");
            int status = connection.getResponseCode();
            // Only 200 passes, and any other status is reported with an empty hash.
            if (status != HttpURLConnection.HTTP_OK) {
                return new ProbeResult(target, ProbeResult.HTTP_STATUS, status, "");
            }
            InputStream source = decoded(connection.getInputStream(),
                    connection.getHeaderField("Content-Encoding"));
            byte[] bytes = readBounded(source, MAX_DECODED_BYTES);
            if (bytes == null) {
                return new ProbeResult(target, ProbeResult.TOO_LARGE, status, "");
            }
            String actual = sha256(bytes);
            // The next hash is consulted only when non-empty.
            boolean recognized = actual.equalsIgnoreCase(target.currentSha256)
                    || (target.nextSha256.length() > 0
                    && actual.equalsIgnoreCase(target.nextSha256));
            return new ProbeResult(target, recognized ? ProbeResult.OK : ProbeResult.HASH_MISMATCH,
                    status, actual);
        } catch (Exception e) {
            return new ProbeResult(target, ProbeResult.NETWORK_ERROR, 0, "");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static URL faviconUrl(String candidateUrl) {
        try {
            URI source = new URI(candidateUrl);
            // Accepts only https with a host and either no port or 443. The candidate's path,
            // query and fragment are dropped, so a candidate with a path still probes the host
            // root's favicon.
            if (!"https".equalsIgnoreCase(source.getScheme())
                    || source.getHost() == null
                    || (source.getPort() != -1 && source.getPort() != 443)) {
                return null;
            }
            URI target = new URI("https", null, source.getHost(),
                    source.getPort(), "/favicon.ico", null, null);
            return target.toURL();
        } catch (Exception e) {
            return null;
        }
    }

    private static InputStream decoded(InputStream source, String encoding) throws Exception {
        // A missing, empty or identity encoding passes through and gzip or deflate is unwrapped,
        // since a server may compress despite the identity request.
        if (encoding == null || encoding.length() == 0
                || "identity".equalsIgnoreCase(encoding)) return source;
        if ("gzip".equalsIgnoreCase(encoding)) return new GZIPInputStream(source);
        if ("deflate".equalsIgnoreCase(encoding)) return new InflaterInputStream(source);
        throw new IllegalStateException("unsupported content encoding");
    }

    private static byte[] readBounded(InputStream stream, int maxBytes) throws Exception {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // Returns null once the total would exceed maxBytes, so exactly 65536 bytes is
                // accepted and 65537 is not. The stream is closed either way.
                if (output.size() + read > maxBytes) return null;
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            stream.close();
        }
    }

    static String sha256(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder out = new StringBuilder(64);
        for (byte value : digest) {
            // Each byte is masked to 0..255 and written as two lowercase hex digits, giving 64
            // characters.
            out.append(String.format("%02x", value & 0xff));
        }
        return out.toString();
    }
}
