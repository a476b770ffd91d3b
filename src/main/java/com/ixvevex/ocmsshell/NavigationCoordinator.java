/*
 * Holds the authorized domain set and the last target navigated to. install swaps in a newly
 * verified set and onProbeSuccess gates a probe result. automaticRescue and manualPair pick a
 * candidate by id. An accepted path navigates, updates lastKnownGood and persists it, while a
 * rejection only records a reason.
 */
package com.ixvevex.ocmsshell;

final class NavigationCoordinator {
    interface LastKnownGoodStore {
        void remember(SignedDomainManifestVerifier.OwnedNavigationTarget target);
    }

    private final Navigator navigator;
    private final LastKnownGoodStore store;
    private SignedDomainManifestVerifier.VerifiedDomainSet authorized;
    private SignedDomainManifestVerifier.OwnedNavigationTarget lastKnownGood;
    private String lastRejectionReason = "";

    NavigationCoordinator(Navigator navigator, LastKnownGoodStore store,
                          SignedDomainManifestVerifier.VerifiedDomainSet authorized,
                          SignedDomainManifestVerifier.OwnedNavigationTarget lastKnownGood) {
        this.navigator = navigator;
        this.store = store;
        this.authorized = authorized;
        this.lastKnownGood = lastKnownGood;
    }

    boolean install(SignedDomainManifestVerifier.Verification verification) {
        // A failed verification keeps the previous authorized set. A site id mismatch is reported
        // as FOREIGN_SITE_NOT_AUTHORIZED, and a null verification as INVALID_MANIFEST.
        if (verification == null || !verification.accepted) {
            String reason = verification == null
                    ? SignedDomainManifestVerifier.INVALID_MANIFEST : verification.reason;
            lastRejectionReason = SignedDomainManifestVerifier.SITE_ID_MISMATCH.equals(reason)
                    ? SignedDomainManifestVerifier.FOREIGN_SITE_NOT_AUTHORIZED : reason;
            return false;
        }
        authorized = verification.domains;
        lastRejectionReason = "";
        return true;
    }

    boolean onProbeSuccess(ProbeResult result) {
        CandidateNavigationGate.Decision decision =
                CandidateNavigationGate.evaluate(authorized, result);
        return decision.accepted ? select(decision.target) : reject(decision.reason);
    }

    /**
     * Selects by id without probing or hash checks, relying only on the id being in the authorized
     * set.
     */
    boolean automaticRescue(String candidateId) {
        return selectAuthorized(candidateId);
    }

    boolean manualPair(String candidateId) {
        return selectAuthorized(candidateId);
    }

    SignedDomainManifestVerifier.OwnedNavigationTarget lastKnownGood() {
        return lastKnownGood;
    }

    String lastRejectionReason() {
        return lastRejectionReason;
    }

    private boolean selectAuthorized(String candidateId) {
        SignedDomainManifestVerifier.OwnedNavigationTarget target =
                authorized == null ? null : authorized.find(candidateId);
        return target == null
                ? reject(SignedDomainManifestVerifier.FOREIGN_SITE_NOT_AUTHORIZED)
                : select(target);
    }

    private boolean select(SignedDomainManifestVerifier.OwnedNavigationTarget target) {
        // Navigation runs before the state update and the store write, so if navigate throws,
        // lastKnownGood and the store stay unchanged.
        navigator.navigate(target);
        lastKnownGood = target;
        store.remember(target);
        lastRejectionReason = "";
        return true;
    }

    private boolean reject(String reason) {
        lastRejectionReason = reason;
        return false;
    }
}
