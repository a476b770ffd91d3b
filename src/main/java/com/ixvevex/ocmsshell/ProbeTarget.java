/*
 * Carries a candidate's id, URL and expected hashes into a probe. fromOwned copies them from a
 * verified target, and untrusted takes arbitrary values.
 */
package com.ixvevex.ocmsshell;

/** Non-public probe input, separate from owned navigation targets. */
final class ProbeTarget {
    final String candidateId;
    final String url;
    final String currentSha256;
    final String nextSha256;

    private ProbeTarget(String candidateId, String url,
                        String currentSha256, String nextSha256) {
        this.candidateId = candidateId;
        this.url = url;
        this.currentSha256 = currentSha256;
        // A null next hash becomes empty, which HttpsCanaryProbe treats as having no next hash.
        this.nextSha256 = nextSha256 == null ? "" : nextSha256;
    }

    static ProbeTarget fromOwned(SignedDomainManifestVerifier.OwnedNavigationTarget target) {
        // Reads the owned target's accessors once, so later probes see this snapshot.
        return new ProbeTarget(target.candidateId(), target.url(),
                target.currentSha256(), target.nextSha256());
    }

    static ProbeTarget untrusted(String candidateId, String url,
                                 String currentSha256, String nextSha256) {
        return new ProbeTarget(candidateId, url, currentSha256, nextSha256);
    }
}
