/*
 * Wraps an array of F2m points, stored and returned by reference, as precomputed data for point
 * multiplication.
 */
package cn.com.brineza.bouncycastle.math.ec;

class WTauNafPreCompInfo
    implements PreCompInfo
{
    private ECPoint.F2m[] preComp = null;

    WTauNafPreCompInfo(ECPoint.F2m[] preComp)
    {
        this.preComp = preComp;
    }

    protected ECPoint.F2m[] getPreComp()
    {
        return this.preComp;
    }
}
