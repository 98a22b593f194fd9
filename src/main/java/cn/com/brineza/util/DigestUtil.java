package cn.com.brineza.util;

import cn.com.brineza.bouncycastle.asn1.DERObjectIdentifier;
import cn.com.brineza.bouncycastle.crypto.Digest;
import cn.com.brineza.bouncycastle.util.Strings;
import cn.com.brineza.digest.SM3Digest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DigestUtil 
{
	private static Set sm3;
    private static Map oids;
    private static final DERObjectIdentifier sm3Oid = new DERObjectIdentifier("1.2.156.10197.1.401");

    /**
     * Both "SM3" and the SM3 identifier string resolve to SM3Digest, and getOID maps both to one
     * identifier.
     */
    static
    {
    	sm3 = new HashSet();
        oids = new HashMap();
        sm3.add("SM3");
        sm3.add(sm3Oid.getId());
        oids.put("SM3", sm3Oid);
        oids.put(sm3Oid.getId(), sm3Oid);
    }

    /**
     * Returns a Digest implementing the passed in digest name.
     * 
     * @param digestName name of the digest algorithm
     * @return a Digest instance, or null if the name is unknown.
     */
    public static Digest getDigest(String digestName)
    {
        // Upper-cased so "sm3" is accepted; the digits of an identifier string are unaffected.
        digestName = Strings.toUpperCase(digestName);
        if (sm3.contains(digestName)) return new SM3Digest();

        return null;
    }

    /**
     * Return true if both digest names represent the same underlying Digest algorithm.
     * 
     * @param digest1
     * @param digest2
     * @return true if they are equivalent, false otherwise.
     */
    public static boolean isSameDigest(String digest1, String digest2)
    {
        // No upper-casing here, so "sm3" and "SM3" compare false; null is simply not contained.
        return (sm3.contains(digest1) && sm3.contains(digest2));
    }

    public static DERObjectIdentifier getOID(String digestName)
    {
        // Exact-case lookup; unknown names give null.
        return (DERObjectIdentifier)oids.get(digestName);
    }

}
