/*
 * Describes one stored-procedure parameter, whose direction is held as bits in flags: bit 1 means
 * input, bit 2 means output, and 3 means both.
 */
package BelvoVik;

public class ProcedureParam {
	private final static byte INPUT = 1;
	private final static byte OUTPUT = 2;
	public String name;
	public byte flags;
	public TypeDescriptor type;
	public Object value;
	public boolean isInput() {
		return (flags & INPUT) > 0;
	}

	public boolean isOutput() {
		return (flags & OUTPUT) > 0;
	}

}
