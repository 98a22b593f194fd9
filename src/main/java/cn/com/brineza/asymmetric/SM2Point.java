/*
 * Holds a point's x and y coordinates as BigIntegers. The no-argument constructor leaves both
 * null.
 */
package cn.com.brineza.asymmetric;

import java.math.BigInteger;

public class SM2Point {
    private BigInteger x;
    private BigInteger y;

    public SM2Point(BigInteger x, BigInteger y) {
        this.x = x;
        this.y = y;
    }

    public SM2Point() {

    }


    public BigInteger getX() {
        return x;
    }


    public BigInteger getY() {
        return y;
    }

}
