/*
 * Walks the verified domain set in order, looking for a replacement after a failed target. Each
 * other candidate is probed, and the probe is re-checked against the set by
 * CandidateNavigationGate. The first accepted target is handed to the committer.
 */
package com.ixvevex.ocmsshell;

final class AutomaticFailoverSelector {
    interface Prober {
        ProbeResult probe(SignedDomainManifestVerifier.OwnedNavigationTarget target);
    }

    interface Committer {
        boolean commit(SignedDomainManifestVerifier.OwnedNavigationTarget target);
    }

    private AutomaticFailoverSelector() {
    }

    static SignedDomainManifestVerifier.OwnedNavigationTarget select(
            SignedDomainManifestVerifier.VerifiedDomainSet domains,
            SignedDomainManifestVerifier.OwnedNavigationTarget failed,
            Prober prober,
            Committer committer) {
        if (domains == null || failed == null || prober == null || committer == null) return null;

        for (SignedDomainManifestVerifier.OwnedNavigationTarget candidate : domains.targets()) {
            // Candidates are skipped by id, so any entry sharing the failed target's id is never
            // retried.
            if (candidate.candidateId().equals(failed.candidateId())) continue;
            ProbeResult probe = prober.probe(candidate);
            CandidateNavigationGate.Decision decision =
                    CandidateNavigationGate.evaluate(domains, probe);
            if (!decision.accepted) continue;

            boolean committed = committer.commit(decision.target);
            // Only the first accepted candidate is committed; if commit returns false, null is
            // returned without trying later candidates.
            return committed ? decision.target : null;
        }
        return null;
    }
}
