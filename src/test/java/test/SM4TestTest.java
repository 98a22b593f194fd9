/*
 * Runs four SM4Test routines with standard output captured, then checks the printed success lines.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SM4TestTest {

	/** Each of the program's runs decrypts its one-pass ciphertext back to the joined input. */
	@Test
	void everyRunEndsInItsSuccessLine() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured and read back as UTF-8, so the Chinese success lines compare byte for
		// byte.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			SM4Test.testSM4ECB();
			SM4Test.testSM4CBC();
			SM4Test.testSM4OFB();
			SM4Test.testZUC();
		} finally {
			System.setOut(out);
		}
		String text = printed.toString(StandardCharsets.UTF_8);
		// With limit -1, split keeps trailing empty pieces, so exactly three SM4 lines give length
		// 4. On failure, the whole captured output becomes the message.
		assertTrue(text.split("SM4 加解密测试成功！", -1).length == 4 && text.contains("ZUC 加解密测试成功！"), text);
	}
}
