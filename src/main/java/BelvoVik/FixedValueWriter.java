/*
 * Writer set to type 12 that writes its value and type to a sink.
 */
package BelvoVik;

class FixedValueWriter extends BaseWriter{
	public FixedValueWriter() {
		type = 12;
	}

	@Override
	public void writeTo(WriterSink out) throws BaseException {
		out.write(value, type);
	}
}
