package BelvoVik;

import java.io.InputStream;

/**
 * Thin facade over a ProcessingEngine. Every setter turns the checked BaseException into an
 * unchecked RuntimeWrapperException. Arrays the caller passes in are cloned first, so later
 * changes to the caller's array do not reach the engine.
 */
public class XmlSourceWrapper implements XmlSource {
	private ProcessingEngine listener = null;
	private ResultListener listener2 = null;
	public XmlSourceWrapper(){
		// With no ResultListener, notifyListener drops every notification until setListener is
		// called.
		this(null);
	}
	public XmlSourceWrapper(ResultListener _listener2) {
		this.listener2 = _listener2;
		try {
			// This wrapper is passed as both constructor arguments of the engine.
			listener = new ProcessingEngine(this, this);
			// The defaults below are applied while initializing is true.
			listener.initializing = true;
			listener.setThirdFlag(false);
			listener.setString("");
			listener.setBytes(new byte[0]);
			listener.setFourthString("");

			listener.setFirstFlag(false);
			listener.setSecondFlag(false);
		} catch (BaseException e) {

		}
		// A BaseException from any default is swallowed above, so the defaults after it are
		// skipped; the flag is still cleared here.
		listener.initializing = false;
	}
	public void setListener(ResultListener _listener2){
		this.listener2 = _listener2;
	}
	public String getString() {
		return listener.getString();
	}
	public void setString(String value) {
		try {
			listener.setString(value);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getBytes() {
		return listener.getBytes();
	}
	public void setBytes(byte[] data) {
		try {
			// Null stays null; any other array is copied.
			listener.setBytes(data != null ? (byte[])data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setBytes(byte[] data,int offset,int length) {
		try {
			// Only the slice chosen by offset and length is handed to the engine.
			listener.setBytes(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}

	public void setStringAsBytes(String value) {
		try {
			// String.getBytes() uses the platform default charset, so the stored bytes for
			// non-ASCII text can differ between machines. The other *Text and *StringData setters
			// convert the same way.
			listener.setBytes(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void clearFirst() {
		try {
			// Clearing installs null, whereas resetFirst installs an empty ParameterBlock.
			listener.setFirstBlock((ParameterBlock) null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}

	}
	public void resetFirst() {
		try {
			listener.setFirstBlock(new ParameterBlock());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setFirst(byte[] first, byte[] second, byte[] third) {
		try {
			// Each of the three arrays is cloned separately, and a null one stays null.
			listener.setFirstBlock(new ParameterBlock(first != null ? (byte[])first.clone() : null,
					second != null ? (byte[])second.clone() : null,
					third != null ? (byte[])third.clone() : null));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setFirstWithFour(byte[] first, byte[] second, byte[] third,
							 byte[] fourth) {
		try {
			listener.setFirstBlock(new ParameterBlock(first != null ? (byte[])first.clone() : null,
					second != null ? (byte[])second.clone() : null,
					third != null ? (byte[])third.clone() : null,
					fourth != null ? (byte[])fourth.clone() : null));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	/**
	 * These accessors act on the engine's current first block, so setFirst, resetFirst and
	 * clearFirst change which block they reach.
	 */
	public byte[] getFirstData() {
		return listener.getFirstBlock().getFirstData();
	}
	public void setFirstData(byte[] data) {
		try {
			listener.getFirstBlock().setFirstData(
					data != null ? (byte[])data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setFirstData(byte[] data, int offset, int length) {
		try {
			listener.getFirstBlock().setFirstData(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setFirstStringData(String value) {
		try {
			listener.getFirstBlock().setFirstData(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getSecondData() {
		return listener.getFirstBlock().getSecondData();
	}
	public void setSecondData(byte[] data) {
		try {
			listener.getFirstBlock().setSecondData(
					data != null ? (byte[])data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecondData(byte[] data, int offset, int length) {
		try {
			listener.getFirstBlock().setSecondData(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecondStringData(String value) {
		try {
			listener.getFirstBlock().setSecondData(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public String getSecondString() {
		return listener.getFirstBlock().getSecondString();
	}
	public void setSecondText(String value) {
		try {
			listener.getFirstBlock().setSecondText(value);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public String getSecondHex() {
		return listener.getFirstBlock().getSecondHex();
	}
	public void setSecondHexText(String value) {
		try {
			listener.getFirstBlock().setSecondHexText(value);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getSecondBase64() {
		return listener.getFirstBlock().getSecondBase64();
	}
	public void setSecondBase64(byte[] data) {
		try {
			listener.getFirstBlock().setSecondBase64(
					data != null ? (byte[])data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecondBase64(byte[] data, int offset, int length) {
		try {
			listener.getFirstBlock().setSecondBase64(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecondBase64Text(String value) {
		try {
			listener.getFirstBlock().setSecondBase64(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getThirdData() {
		return listener.getFirstBlock().getThirdData();
	}
	public void setThirdData(byte[] data) {
		try {
			listener.getFirstBlock().setThirdData(
					data != null ? (byte[])data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setThirdData(byte[] data, int offset, int length) {
		try {
			listener.getFirstBlock().setThirdData(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setThirdStringData(String value) {
		try {
			listener.getFirstBlock().setThirdData(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public String getFourthString() {
		return listener.getFourthString();
	}
	public void setFourthString(String value) {
		try {
			listener.setFourthString(value);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getFourthData() {
		return listener.getFourthData();
	}
	public boolean isFourthFlag() {
		return listener.isFourthFlag();
	}

	public void setFirstFlag(boolean flag) {
		try {
			listener.setFirstFlag(flag);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void clearSecond() {
		try {
			// Clearing installs null, whereas resetSecond installs an empty ParameterBlock.
			listener.setSecondBlock((ParameterBlock) null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void resetSecond() {
		try {
			listener.setSecondBlock(new ParameterBlock());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecond(byte[] first, byte[] second, byte[] third) {
		try {
			listener.setSecondBlock(new ParameterBlock(
					first != null ? (byte[])first.clone() : null,
					second != null ? (byte[])second.clone() : null,
					third != null ? (byte[])third.clone() : null));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecondWithFour(byte[] first, byte[] second, byte[] third,
							  byte[] fourth) {
		try {
			listener.setSecondBlock(new ParameterBlock(
					first != null ? (byte[])first.clone() : null,
					second != null ? (byte[])second.clone() : null,
					third != null ? (byte[])third.clone() : null,
					fourth != null ? (byte[])fourth.clone() : null));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	/**
	 * The Part names are offset by one: SecondPart is the second block's first data, ThirdPart its
	 * second and FourthPart its third.
	 */
	public byte[] getSecondPart() {
		return listener.getSecondBlock().getFirstData();
	}
	public void setSecondPart(byte[] data) {
		try {
			listener.getSecondBlock().setFirstData(
					data != null ? (byte[]) data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecondPart(byte[] data, int offset, int length) {
		try {
			listener.getSecondBlock().setFirstData(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecondPartText(String value) {
		try {
			listener.getSecondBlock().setFirstData(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getThirdPart() {
		return listener.getSecondBlock().getSecondData();
	}
	public void setThirdPart(byte[] data) {
		try {
			listener.getSecondBlock().setSecondData(
					data != null ? (byte[])data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setThirdPart(byte[] data, int offset, int length) {
		try {
			listener.getSecondBlock().setSecondData(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setThirdPartText(String value) {
		try {
			listener.getSecondBlock().setSecondData(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public String getThirdPartString() {
		return listener.getSecondBlock().getSecondString();
	}
	public void setThirdPartString(String value) {
		try {
			listener.getSecondBlock().setSecondText(value);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public String getThirdPartHex() {
		return listener.getSecondBlock().getSecondHex();
	}
	public void setThirdPartHex(String value) {
		try {
			listener.getSecondBlock().setSecondHexText(value);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getThirdPartBase64() {
		return listener.getSecondBlock().getSecondBase64();
	}
	public void setThirdPartBase64(byte[] data) {
		try {
			listener.getSecondBlock().setSecondBase64(
					data != null ? (byte[])data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setThirdPartBase64(byte[] data, int offset, int length) {
		try {
			listener.getSecondBlock().setSecondBase64(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setThirdPartBase64Text(String value) {
		try {
			listener.getSecondBlock().setSecondBase64(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getFourthPart() {
		return listener.getSecondBlock().getThirdData();
	}
	public void setFourthPart(byte[] data) {
		try {
			listener.getSecondBlock().setThirdData(
					data != null ? (byte[])data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setFourthPart(byte[] data, int offset, int length) {
		try {
			listener.getSecondBlock().setThirdData(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setFourthPartText(String value) {
		try {
			listener.getSecondBlock().setThirdData(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public boolean isFirstFlagSet() {
		return listener.isFirstFlagSet();
	}
	public void setSecondFlag(boolean flag) {
		try {
			listener.setSecondFlag(flag);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public String getXPathValue(String xpath) {
		try {
			return listener.getXPathValue(xpath);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}

	public void reset() {
		try {
			listener.reset();
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void finish() {
		try {
			listener.finish();
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void flush() {
		try {
			listener.flush();
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void close() {
		try {
			listener.close();
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setStream(InputStream stream){
		try {
			listener.setStream(stream);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void commit() {
		try {
			// commit is the only method here that checks the engine for null.
			if(listener != null) {
				listener.commit();
			}
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}

	/**
	 * Notifications are dropped while no ResultListener is set.
	 */
	public void notifyListener(int code, String message) {
		if(listener2 != null)
			listener2.onNotify(code,message);
	}
}
