/*
 * Build-time constants for one shell variant: the fallback address, a base64 bootstrap manifest
 * and its base64 P-256 key, site id, config endpoints, user-agent suffix, attribution token,
 * bootstrap PID, and feature flags.
 */
package com.ixvevex.ocmsshell;

public final class Variant {
    public static final String NAME="V7";
    public static final String PLATFORM="ocms";
    public static final String FALLBACK_URL="https://www.fallback-site.example:443/";
    public static final String BOOTSTRAP_MANIFEST_B64="T0NNU0RNRjEAAAIGAAEBCG1pbHlvbjg4AAAAAAAAAAQAAAAAap/BCAAAAAB9b7iIsVDsMv03p1pD0pSnLX6/5gilueyiCl0/i79AJj2jtNuxUOwy/TenWkPSlKctfr/mCKW57KIKXT+Lv0AmPaO02wATAAEBF3d3dy5zYXVzYWdlYnJvd25pZXMuaW5rAAICEXd3dy5taWx5b244OC5saXZlAAMCEHd3dy5taWx5b244OC5meWkABAIQd3d3Lm1pbHlvbjg4LnBybwAFAhJ3d3cuY3Vycnltb2NoYS5pbmsABgIPd3d3Lm1pbHlvbjg4LnB3AAcCEHd3dy5taWx5b244OC5sbGMACAIZd3d3LmNpbGFudHJvbWlsa3NoYWtlLmluawAJAhB3d3cubWlseW9uODguaW5rAAoCEXd3dy5taWx5b244OC5pbmZvAAsCE3d3dy5taWx5b244ODEwMC5jb20ADAISd3d3Lm1pbHlvbjg4LnByb21vAA0CFnd3dy5jZW50dXJ5ZWdnYWl5dS5pbmsADgIRd3d3Lm1pbGxpb244OC5wcm8ADwISd3d3Lm1pbHlvbjg4LnNwYWNlABACE3d3dy5taWx5b244OC5jYXNpbm8AEQIQd3d3Lm1pbHlvbjg4LmFwcAASAhN3d3cubWlseW9uODh2aXAuY29tABMCDXd3dy5taWx5b24ucGgARzBFAiEAm2CT6HUC6h2In/nWgADPup3sPEtPQKmGlXmNIdda/FECIBdOuBd+g7ifcQmc9QdPmugLBbwzK5lZjsFmEVPUHbaa";
    /**
     * Once decoded, this must be a canonical X.509 P-256 encoding, or the verifier constructor
     * throws.
     */
    public static final String MANIFEST_PUBLIC_KEY_B64="MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEJk05NiJ9rAmbjMxfR+6uz1k87jY+ESx4ofmBn91v7N8o5FUxqPPYOfszMycVSyrWJl5Hg3+XSoom9n8fDvVdSQ==";
    /**
     * Meets the verifier's site id rule: it starts with a lowercase letter and continues with
     * lowercase letters or digits.
     */
    public static final String SITE_ID="milyon88";
    public static final String DOMAIN_CONFIG_URL="https://edge-bootstrap.example/v1/sites/milyon88/domain";
    public static final String PID_CONFIG_URL="https://edge-bootstrap.example/v1/sites/milyon88/pid";
    public static final String SUPPORT_CONFIG_URL="https://edge-bootstrap.example/v1/sites/milyon88/support";
    public static final String UA_SUFFIX=" /JDBApp NativeApp/Android Hybrid v1.14.0 applicationId/com.ixvevex.ocmsshell.v7 appScheme/atocms";
    public static final String GTM_CONTAINER_ID="";
    public static final String PG_REFERENCE_UA="";
    public static final String ADJUST_APP_TOKEN="YOUR_ADJUST_APP_TOKEN";
    /**
     * It is non-empty, so appendPid adds it; an empty PID would leave URLs unchanged.
     */
    public static final String BOOTSTRAP_PID="ATad10";
    /**
     * appendPid accepts only "pid" or "p" and returns the URL unchanged for any other name.
     */
    public static final String PID_PARAMETER_NAME="pid";
    public static final boolean ENABLE_WEB_SURFACE_HANDLERS=true;
    public static final boolean ENABLE_ADJUST=true;
    public static final boolean ENABLE_UUID_BRIDGE=true;
    public static final boolean ENABLE_PG_EXPERIMENT=false;
    public static final boolean ENABLE_DEBUG_TOOLS=false;
}
