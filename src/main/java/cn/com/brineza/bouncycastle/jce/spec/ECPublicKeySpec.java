package cn.com.brineza.bouncycastle.jce.spec;

import cn.com.brineza.bouncycastle.math.ec.ECPoint;

/**
 * This class specifies an elliptic curve public key with its associated
 * parameters.
 */
public class ECPublicKeySpec
    extends ECKeySpec
{
    private ECPoint q;

    /**
     * Creates a new ECPublicKeySpec with the supplied parameters.
     * 
     * @param q the public point on the elliptic curve
     * @param params the parameters for the elliptic curve
     */
    public ECPublicKeySpec(ECPoint q, ECParameterSpec params)
    {
        super(params);

        // q is stored as given and getQ returns that same reference; the curve parameters are held
        // by ECKeySpec.
        this.q = q;
    }

    /**
     * Returns the public point on the elliptic curve.
     * 
     * @return the public point on the elliptic curve
     */
    public ECPoint getQ()
    {
        return q;
    }
}
