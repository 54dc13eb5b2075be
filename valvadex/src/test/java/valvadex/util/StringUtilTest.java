package valvadex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilTest {
	@Test
	public void tokenizerAndSplit() {
		assertNull(StringUtil.tokenizer(null, ","));
		assertNull(StringUtil.split(null, ","));
		assertNull(StringUtil.split(null, ','));
		// any delimiter char separates; empty tokens are dropped
		assertArrayEquals(new String[] { "a", "b", "c" }, StringUtil.tokenizer(",a;;b ,c", ",; "));
		assertArrayEquals(new String[0], StringUtil.tokenizer("", ","));
		// split uses the whole delimiter and drops empty parts
		assertArrayEquals(new String[] { "a", "b,c" }, StringUtil.split("a::b,c::", "::"));
		assertArrayEquals(new String[] { "get", "set" }, StringUtil.split(",get,,set", ','));
		assertArrayEquals(new String[0], StringUtil.split("", ","));
	}
}
