package cn.com.brineza.bouncycastle.math.ec;

/**
 * Marker interface for precomputed data used by point multiplication
 * of <code>ECPoint</code>s.
 */
interface PreCompInfo
{
}
