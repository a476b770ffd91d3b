/*
 * Checks a signed domain manifest against an embedded P-256 public key and turns an accepted
 * manifest into a read-only set of navigation targets. The constructor checks the site id and the
 * key once, and both verify methods then share one path. That path checks the signature over the
 * 12-byte header plus payload, parses the payload at offset 12, and tests schema, site id,
 * validity window and generation, in that order. verify wants a strictly newer generation, while
 * verifyRetained wants the same generation plus a matching whole-file SHA-256. Targets can then be
 * found by candidate id or by https origin.
 */
package com.ixvevex.ocmsshell;

import java.math.BigInteger;
import java.net.URI;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class SignedDomainManifestVerifier {
    /**
     * Reason codes. A result carries ACCEPT, or else the code of the first check that failed.
     */
    static final String ACCEPT="ACCEPT", INVALID_MANIFEST="INVALID_MANIFEST", SIGNATURE_INVALID="SIGNATURE_INVALID", UNSUPPORTED_SCHEMA="UNSUPPORTED_SCHEMA", SITE_ID_MISMATCH="SITE_ID_MISMATCH", NOT_YET_VALID="NOT_YET_VALID", EXPIRED="EXPIRED", GENERATION_ROLLBACK="GENERATION_ROLLBACK", REPLAY="REPLAY", FOREIGN_SITE_NOT_AUTHORIZED="FOREIGN_SITE_NOT_AUTHORIZED";
    /**
     * The secp256r1 domain parameters. requireP256 compares each one, so a valid EC key on any
     * other curve is refused.
     */
    private static final BigInteger P256_P=hex("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff"), P256_A=hex("ffffffff00000001000000000000000000000000fffffffffffffffffffffffc"), P256_B=hex("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b"), P256_GX=hex("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296"), P256_GY=hex("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5"), P256_N=hex("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551");
    private final String expectedSiteId; private final PublicKey publicKey;
    /**
     * The key must be X.509 SubjectPublicKeyInfo whose re-encoding matches the input byte for
     * byte. Any failure, including a bad site id, is rethrown as IllegalArgumentException wrapping
     * the cause.
     */
    SignedDomainManifestVerifier(String expectedSiteId, byte[] key){try{if(!validExpectedSiteId(expectedSiteId))throw new IllegalArgumentException("invalid expected siteId");PublicKey own=KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));if(!Arrays.equals(own.getEncoded(),key))throw new IllegalArgumentException("non-canonical X.509 public key");requireP256(own);this.expectedSiteId=expectedSiteId;this.publicKey=own;}catch(Exception e){throw new IllegalArgumentException("invalid embedded P-256 manifest public key",e);}}
    /**
     * Strict generation check. With expectedGeneration 4, a manifest of generation 5 passes,
     * generation 4 gives REPLAY and generation 3 gives GENERATION_ROLLBACK.
     */
    Verification verify(Envelope e,long expectedGeneration,long now){return verifyInternal(e,expectedGeneration,null,now,true);}
    /**
     * Re-checks a stored manifest. Its generation must equal expectedGeneration, and
     * expectedSha256 must be the lowercase hex of the entire received file, so a null hash always
     * yields INVALID_MANIFEST.
     */
    Verification verifyRetained(Envelope e,long expectedGeneration,String expectedSha256,long now){return verifyInternal(e,expectedGeneration,expectedSha256,now,false);}
    /** The manifest payload follows a 12-byte header; header and payload are both signed. */
    private Verification verifyInternal(Envelope e,long expectedGeneration,String expectedSha256,long now,boolean requireStrictGeneration){if(e==null||e.receivedFile==null||e.signature==null||expectedGeneration<0||now<0)return Verification.reject(INVALID_MANIFEST);try{Signature s=Signature.getInstance("SHA256withECDSA");s.initVerify(publicKey);s.update(e.receivedFile,0,e.signedRegionLength());if(!s.verify(e.signature))return Verification.reject(SIGNATURE_INVALID);}catch(Exception ignored){return Verification.reject(SIGNATURE_INVALID);}DomainManifest m;try{m=DomainManifest.parse(e.receivedFile,12,e.payloadLength);}catch(Exception ignored){return Verification.reject(INVALID_MANIFEST);}if(m.schemaVersion!=DomainManifest.SUPPORTED_SCHEMA_VERSION||m.signatureAlgorithm!=DomainManifest.SUPPORTED_SIGNATURE_ALGORITHM)return Verification.reject(UNSUPPORTED_SCHEMA);if(!expectedSiteId.equals(m.siteId))return Verification.reject(SITE_ID_MISMATCH);if(now<m.notBeforeEpochSeconds)return Verification.reject(NOT_YET_VALID);if(now>=m.expiresAtEpochSeconds)return Verification.reject(EXPIRED);if(requireStrictGeneration){if(m.generation<expectedGeneration)return Verification.reject(GENERATION_ROLLBACK);if(m.generation==expectedGeneration)return Verification.reject(REPLAY);}else if(m.generation!=expectedGeneration||expectedSha256==null||!expectedSha256.equals(sha256Hex(e.receivedFile)))return Verification.reject(INVALID_MANIFEST);List<OwnedNavigationTarget> targets=new ArrayList<>();String current=null;for(DomainManifest.Candidate c:m.candidates){if(c.role==DomainManifest.ROLE_CURRENT)current=c.idString();targets.add(new OwnedNavigationTarget(m.siteId,m.generation,c.idString(),c.httpsUrl(),m.currentCanarySha256,m.nextCanarySha256));}return Verification.accept(new VerifiedDomainSet(m.siteId,m.generation,targets,current));}
    /**
     * Each byte is split into its high and low nibbles, so 0xAB becomes 171, giving 10 -> 'a' and
     * 11 -> 'b'. A 32-byte digest gives 64 lowercase characters.
     */
    static String sha256Hex(byte[] bytes){ try{byte[] digest=MessageDigest.getInstance("SHA-256").digest(bytes);char[]hex="0123456789abcdef".toCharArray();char[] out=new char[digest.length*2];for(int i=0;i<digest.length;i++){int value=digest[i]&255;out[i*2]=hex[value>>>4];out[i*2+1]=hex[value&15];}return new String(out);}catch(Exception e){throw new IllegalStateException("SHA-256 unavailable",e);}}
    /**
     * Requires a prime field and the exact a, b, generator coordinates and order, with cofactor 1.
     */
    private static void requireP256(PublicKey key){if(!(key instanceof ECPublicKey))throw new IllegalArgumentException("not EC");ECParameterSpec params=((ECPublicKey)key).getParams();ECField field=params.getCurve().getField();ECPoint g=params.getGenerator();if(!(field instanceof ECFieldFp)||!P256_P.equals(((ECFieldFp)field).getP())||!P256_A.equals(params.getCurve().getA())||!P256_B.equals(params.getCurve().getB())||!P256_GX.equals(g.getAffineX())||!P256_GY.equals(g.getAffineY())||!P256_N.equals(params.getOrder())||params.getCofactor()!=1)throw new IllegalArgumentException("EC key is not secp256r1");}
    /**
     * Allows 1 to 32 characters: a lowercase letter first, then lowercase letters or digits.
     * "site1" passes, while "1site", "Site" and "" fail.
     */
    private static boolean validExpectedSiteId(String value){if(value==null||value.length()<1||value.length()>32)return false;for(int i=0;i<value.length();i++){char c=value.charAt(i);if(i==0?(c<'a'||c>'z'):((c<'a'||c>'z')&&(c<'0'||c>'9')))return false;}return true;}
    private static BigInteger hex(String value){return new BigInteger(value,16);}
    /**
     * The file and signature are cloned on the way in, and completeFileBytes clones on the way
     * out, so callers cannot alter the checked bytes. The signed region is payloadLength plus the
     * 12-byte header. A length past the end of the file makes Signature.update throw, which is
     * reported as SIGNATURE_INVALID.
     */
    static final class Envelope{private final byte[] receivedFile;private final int payloadLength;private final byte[] signature;Envelope(byte[] file,int payloadLength,byte[] signature){this.receivedFile=file==null?null:file.clone();this.payloadLength=payloadLength;this.signature=signature==null?null:signature.clone();}int signedRegionLength(){return payloadLength+12;}byte[]completeFileBytes(){return receivedFile==null?null:receivedFile.clone();}}
    /**
     * An accepted result always holds a domain set; a rejection holds only its reason and null
     * domains.
     */
    static final class Verification{final boolean accepted;final String reason;final VerifiedDomainSet domains;private Verification(boolean a,String r,VerifiedDomainSet d){accepted=a;reason=r;domains=d;}static Verification accept(VerifiedDomainSet d){return new Verification(true,ACCEPT,d);}static Verification reject(String r){return new Verification(false,r,null);}}
    /**
     * One target per manifest candidate, each carrying both canary hashes of that manifest.
     * withSameOriginUrl keeps the target's identity but swaps in a URL that must share its https
     * origin, and throws IllegalArgumentException otherwise.
     */
    static final class OwnedNavigationTarget{private final String siteId;private final long generation;private final String candidateId,url,currentSha256,nextSha256;private OwnedNavigationTarget(String siteId,long generation,String candidateId,String url,String currentSha256,String nextSha256){this.siteId=siteId;this.generation=generation;this.candidateId=candidateId;this.url=url;this.currentSha256=currentSha256;this.nextSha256=nextSha256;}String siteId(){return siteId;}long generation(){return generation;}String candidateId(){return candidateId;}String url(){return url;}String currentSha256(){return currentSha256;}String nextSha256(){return nextSha256;}OwnedNavigationTarget withSameOriginUrl(String exact){if(!originOf(url).equals(originOf(exact)))throw new IllegalArgumentException("requested URL is outside owned origin");return new OwnedNavigationTarget(siteId,generation,candidateId,exact,currentSha256,nextSha256);}}
    /**
     * Holds an unmodifiable copy of the targets. The current id comes from the last ROLE_CURRENT
     * candidate, and currentTarget returns null if there was none. findByUrl returns the first
     * target with the same https origin, and null for a non-https or unparsable URL.
     */
    static final class VerifiedDomainSet{final String siteId;final long generation;private final List<OwnedNavigationTarget> targets;private final String currentCandidateId;private VerifiedDomainSet(String s,long g,List<OwnedNavigationTarget> t,String c){siteId=s;generation=g;targets=Collections.unmodifiableList(new ArrayList<>(t));currentCandidateId=c;}List<OwnedNavigationTarget>targets(){return targets;}OwnedNavigationTarget currentTarget(){return find(currentCandidateId);}OwnedNavigationTarget find(String id){for(OwnedNavigationTarget t:targets)if(t.candidateId.equals(id))return t;return null;}OwnedNavigationTarget findByUrl(String exact){String o=originOf(exact);if(o==null)return null;for(OwnedNavigationTarget t:targets)if(o.equals(originOf(t.url)))return t;return null;}}
    private static String originOf(String url){try{URI uri=new URI(url);if(!"https".equalsIgnoreCase(uri.getScheme())||uri.getHost()==null)return null;int port=uri.getPort()<0?443:uri.getPort();return"https://"+uri.getHost().toLowerCase()+(port==443?"":":"+port);}catch(Exception e){return null;}}
}
