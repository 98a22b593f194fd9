/*
 * Declares a test outcome: a success flag, an optional Throwable and a redeclared toString.
 */
package cn.com.brineza.bouncycastle.util.test;

public interface TestResult
{
    boolean isSuccessful();

    Throwable getException();

    @Override
    String toString();
}
