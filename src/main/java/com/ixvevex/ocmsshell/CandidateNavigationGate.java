/*
 * Turns a probe result into a navigation decision by re-reading the candidate from the verified
 * domain set rather than using the probe's own target. This means only manifest entries can be
 * accepted.
 */
package com.ixvevex.ocmsshell;

final class CandidateNavigationGate {
    static final class Decision {
        final boolean accepted;
        final String reason;
        final SignedDomainManifestVerifier.OwnedNavigationTarget target;

        private Decision(boolean accepted, String reason,
                         SignedDomainManifestVerifier.OwnedNavigationTarget target) {
            this.accepted = accepted;
            this.reason = reason;
            this.target = target;
        }

        static Decision accept(SignedDomainManifestVerifier.OwnedNavigationTarget target) {
            return new Decision(true, ProbeResult.OK, target);
        }

        static Decision reject(String reason) {
            // A null reason becomes CANCELLED, so every rejection carries a reason.
            return new Decision(false, reason == null ? ProbeResult.CANCELLED : reason, null);
        }
    }

    private CandidateNavigationGate() {
    }

    static Decision evaluate(SignedDomainManifestVerifier.VerifiedDomainSet domains, ProbeResult probe) {
        if (probe == null) return Decision.reject(ProbeResult.CANCELLED);
        if (!probe.passed()) return Decision.reject(probe.reason);

        SignedDomainManifestVerifier.OwnedNavigationTarget target =
                domains == null ? null : domains.find(probe.target.candidateId);
        // Rejects when the id is absent from the set or the URL differs from the manifest's. Also
        // rejects when the observed hash matches neither the current hash nor a non-empty next
        // hash, compared without regard to case.
        if (target == null
                || !target.url().equals(probe.target.url)
                || (!target.currentSha256().equalsIgnoreCase(probe.observedSha256)
                && (target.nextSha256().length() <= 0
                || !target.nextSha256().equalsIgnoreCase(probe.observedSha256)))) {
            return Decision.reject(SignedDomainManifestVerifier.FOREIGN_SITE_NOT_AUTHORIZED);
        }
        return Decision.accept(target);
    }
}
