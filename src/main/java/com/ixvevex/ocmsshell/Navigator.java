/*
 * Loads URLs only from SignedDomainManifestVerifier.OwnedNavigationTarget values, passing each
 * target's url() to the injected Destination; a null target is refused.
 */
package com.ixvevex.ocmsshell;

final class Navigator {
    interface Destination {
        void load(String url);
    }

    private final Destination destination;

    Navigator(Destination destination) {
        this.destination = destination;
    }

    void navigate(SignedDomainManifestVerifier.OwnedNavigationTarget target) {
        if (target == null) {
            throw new IllegalArgumentException("owned target required");
        }
        destination.load(target.url());
    }
}
