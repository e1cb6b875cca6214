/*
 * Holds up to four byte arrays, each empty at first. The constructors and setters keep the arrays
 * they are given, not copies. A hex or base64 value that does not parse throws a BaseException and
 * leaves the old bytes in place.
 */
package BelvoVik;

import java.util.Base64;
import java.util.HexFormat;

/**
 * Three or four byte arrays; the second is also read and written as text, hex and base64.
 * Text goes through the platform charset, as the callers' String.getBytes() does.
 */
public class ParameterBlock {
	private byte[] first = new byte[0];
	private byte[] second = new byte[0];
	private byte[] third = new byte[0];
	private byte[] fourth = new byte[0];

	public ParameterBlock() {
	}

	public ParameterBlock(byte[] first, byte[] second, byte[] third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public ParameterBlock(byte[] first, byte[] second, byte[] third, byte[] fourth) {
		// The three-array constructor sets the first three arrays; the fourth then replaces its
		// empty default.
		this(first, second, third);
		this.fourth = fourth;
	}

	public byte[] getFirstData() {
		return first;
	}

	public void setFirstData(byte[] data) throws BaseException {
		first = data;
	}

	public byte[] getSecondData() {
		return second;
	}

	public void setSecondData(byte[] data) throws BaseException {
		second = data;
	}

	public String getSecondString() {
		return new String(second);
	}

	public void setSecondText(String value) throws BaseException {
		second = value.getBytes();
	}

	public String getSecondHex() {
		// Two lower-case digits for each byte: {0x0A, 0xFF} gives "0aff".
		return HexFormat.of().formatHex(second);
	}

	public void setSecondHexText(String value) throws BaseException {
		try {
			// Needs an even number of hex digits in either case and no separators, so "abc" fails.
			second = HexFormat.of().parseHex(value);
		} catch (IllegalArgumentException e) {
			throw new BaseException("Not hex: " + value);
		}
	}

	public byte[] getSecondBase64() {
		// The encoded text comes back as bytes: "hi" gives "aGk=".
		return Base64.getEncoder().encode(second);
	}

	public void setSecondBase64(byte[] data) throws BaseException {
		try {
			// The basic decoder rejects line breaks and any character outside the alphabet.
			second = Base64.getDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new BaseException("Not base64: " + TextUtil.messageOf(e));
		}
	}

	public byte[] getThirdData() {
		return third;
	}

	public void setThirdData(byte[] data) throws BaseException {
		third = data;
	}
}
