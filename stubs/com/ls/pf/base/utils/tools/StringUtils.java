package com.ls.pf.base.utils.tools;

import org.apache.commons.codec.binary.Hex;

/**
 * Stand-in for the maker's string utilities: hands on to commons-codec.
 */
public class StringUtils {

	public static String encodeHex(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}
}
