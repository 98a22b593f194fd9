/*
 * Declares a test that has a name and whose perform method returns a TestResult.
 */
package cn.com.brineza.bouncycastle.util.test;

public interface Test
{
    String getName();

    TestResult perform();
}
