/*
 * Declares scalar multiplication of a point by k, which may use precomputed data.
 */
package cn.com.brineza.bouncycastle.math.ec;

import java.math.BigInteger;

interface ECMultiplier
{
    ECPoint multiply(ECPoint p, BigInteger k, PreCompInfo preCompInfo);
}
