package com.ixvevex.ocmsshell;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

final class UrlPolicy {
    private UrlPolicy(){}

    static String originOf(String url){try{URI u=new URI(url);if(u.getScheme()==null||u.getHost()==null)return null;int p=u.getPort()>=0?u.getPort():defaultPort(u.getScheme());return u.getScheme().toLowerCase()+"://"+u.getHost().toLowerCase()+(p==defaultPort(u.getScheme())?"":":"+p);}catch(Exception e){return null;}}
    /**
     * current must already be an origin string, not a full URL. A null current is never a match.
     */
    static boolean sameOrigin(String current,String candidate){String origin=originOf(candidate);return current!=null&&current.equals(origin);}

    /** Plain HTTP on the current host, one of its subdomains or one of its parent domains. */
    static boolean isOwnedCleartext(String current,String candidate){try{URI base=new URI(current),uri=new URI(candidate);return"http".equalsIgnoreCase(uri.getScheme())&&sameOwnedHost(base.getHost(),uri.getHost());}catch(Exception e){return false;}}

    /** Third-party cookies only for HTTP(S) requests to hosts outside the owned host family. */
    static boolean allowThirdPartyCookies(String topLevel,String requested){try{URI top=new URI(topLevel),uri=new URI(requested);String scheme=uri.getScheme();if(!"http".equalsIgnoreCase(scheme)&&!"https".equalsIgnoreCase(scheme))return false;return uri.getHost()!=null&&!sameOwnedHost(top.getHost(),uri.getHost());}catch(Exception e){return false;}}

    /**
     * Only same-origin candidates receive the PID; other URLs pass through untouched.
     */
    static String maybeAppendPid(String current,String candidate,String name,String pid){return sameOrigin(current,candidate)?appendPid(candidate,name,pid):candidate;}
    /** Adds exactly one PID; replaces a prior PID and retains fragment. */
    static String appendPid(String rawUrl,String parameter,String pid){if(pid==null||pid.length()==0||!"pid".equals(parameter)&&!"p".equals(parameter))return rawUrl;try{int hash=rawUrl.indexOf('#');String fragment=hash>=0?rawUrl.substring(hash):"";String withoutFragment=hash>=0?rawUrl.substring(0,hash):rawUrl;int q=withoutFragment.indexOf('?');String path=q>=0?withoutFragment.substring(0,q):withoutFragment,query=q>=0?withoutFragment.substring(q+1):"";StringBuilder retained=new StringBuilder();if(query.length()>0)for(String part:query.split("&",-1)){int eq=part.indexOf('=');String key=percentDecode(eq>=0?part.substring(0,eq):part);if("pid".equalsIgnoreCase(key)||"p".equalsIgnoreCase(key)||"ocms_pid".equalsIgnoreCase(key))continue;if(part.length()==0)continue;if(retained.length()>0)retained.append('&');retained.append(part);}if(retained.length()>0)retained.append('&');return path+"?"+retained.append(parameter).append('=').append(URLEncoder.encode(pid,"UTF-8").replace("+","%20"))+fragment;}catch(Exception e){return rawUrl;}}

    static String replaceAttributionParams(String rawUrl,String adjustToken,String adjustId,String gpsAdid){if(rawUrl==null||rawUrl.length()==0)return rawUrl;try{int hash=rawUrl.indexOf('#');String fragment=hash>=0?rawUrl.substring(hash):"";String without=hash>=0?rawUrl.substring(0,hash):rawUrl;int q=without.indexOf('?');String path=q>=0?without.substring(0,q):without,query=q>=0?without.substring(q+1):"";StringBuilder r=new StringBuilder();if(query.length()>0)for(String part:query.split("&",-1)){int eq=part.indexOf('=');String key=percentDecode(eq>=0?part.substring(0,eq):part);if("ad_app_token".equalsIgnoreCase(key)||"adid".equalsIgnoreCase(key)||"at_src".equalsIgnoreCase(key)||"gps_adid".equalsIgnoreCase(key)||part.length()==0)continue;if(r.length()>0)r.append('&');r.append(part);}appendQueryValue(r,"ad_app_token",adjustToken);appendQueryValue(r,"adid",adjustId);appendQueryValue(r,"at_src","apk");appendQueryValue(r,"gps_adid",gpsAdid);return path+"?"+r+fragment;}catch(Exception e){return rawUrl;}}
    /**
     * URLEncoder turns spaces into '+', and these are replaced with %20, so "a b" becomes "a%20b".
     */
    private static void appendQueryValue(StringBuilder r,String key,String value)throws Exception{if(r.length()>0)r.append('&');r.append(key).append('=').append(URLEncoder.encode(value==null?"":value,"UTF-8").replace("+","%20"));}
    /** Percent-decodes a query key, keeping '+' literal instead of turning it into a space. */
    private static String percentDecode(String s){try{return URLDecoder.decode(s.replace("+","%2B"),"UTF-8");}catch(Exception ignored){return s;}}
    /**
     * Returns -1 for schemes other than http and https.
     */
    private static int defaultPort(String scheme){return"https".equalsIgnoreCase(scheme)?443:"http".equalsIgnoreCase(scheme)?80:-1;}
    private static boolean sameOwnedHost(String a,String b){if(a==null||b==null)return false;a=a.toLowerCase();b=b.toLowerCase();if(a.startsWith("www."))a=a.substring(4);if(b.startsWith("www."))b=b.substring(4);return a.equals(b)||a.endsWith("."+b)||b.endsWith("."+a);}
}
