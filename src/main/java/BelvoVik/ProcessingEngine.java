package BelvoVik;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Holds an XML input (the string, bytes or stream set last), settings and two parameter blocks
 * for an XmlSource. The input is parsed once, on finish or on the first XPath value. Every
 * change of a setting is reported to the source as code 0 and the setting's name, except while
 * initializing.
 */
public class ProcessingEngine {
	public boolean initializing = false;
	private final XmlSource source;
	private String string = "";
	private byte[] bytes = new byte[0];
	private InputStream stream;
	private InputSource input = new InputSource(new StringReader(""));
	private Document document;
	private String fourthString = "";
	private boolean firstFlag, secondFlag, thirdFlag;
	private ParameterBlock firstBlock = new ParameterBlock();
	private ParameterBlock secondBlock = new ParameterBlock();

	public ProcessingEngine(XmlSource owner, XmlSource source) throws BaseException {
		this.source = source;
	}

	private void changed(String name) {
		if (!initializing)
			source.notifyListener(0, name);
	}

	private void setInput(InputSource value, String name) {
		input = value;
		document = null;
		changed(name);
	}

	public String getString() {
		return string;
	}

	public void setString(String value) throws BaseException {
		string = value;
		setInput(new InputSource(new StringReader(value)), "string");
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] value) throws BaseException {
		bytes = value;
		setInput(new InputSource(new ByteArrayInputStream(value)), "bytes");
	}

	public void setStream(InputStream value) throws BaseException {
		stream = value;
		setInput(new InputSource(value), "stream");
	}

	public String getFourthString() {
		return fourthString;
	}

	public void setFourthString(String value) throws BaseException {
		fourthString = value;
		changed("fourthString");
	}

	/** The fourth string as bytes. */
	public byte[] getFourthData() {
		return fourthString.getBytes();
	}

	/** True once the input is parsed. */
	public boolean isFourthFlag() {
		return document != null;
	}

	public boolean isFirstFlagSet() {
		return firstFlag;
	}

	public void setFirstFlag(boolean flag) throws BaseException {
		firstFlag = flag;
		changed("firstFlag");
	}

	public void setSecondFlag(boolean flag) throws BaseException {
		secondFlag = flag;
		changed("secondFlag");
	}

	public void setThirdFlag(boolean flag) throws BaseException {
		thirdFlag = flag;
		changed("thirdFlag");
	}

	public ParameterBlock getFirstBlock() {
		return firstBlock;
	}

	public void setFirstBlock(ParameterBlock block) throws BaseException {
		firstBlock = block;
		changed("firstBlock");
	}

	public ParameterBlock getSecondBlock() {
		return secondBlock;
	}

	public void setSecondBlock(ParameterBlock block) throws BaseException {
		secondBlock = block;
		changed("secondBlock");
	}

	/** Parses the input unless it is parsed already. */
	public void finish() throws BaseException {
		if (document != null)
			return;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
		} catch (Exception e) {
			throw new BaseException(1, "Cannot parse the input: " + TextUtil.messageOf(e));
		}
	}

	public void flush() throws BaseException {
		finish();
	}

	public void commit() throws BaseException {
		finish();
	}

	/** The text of the node or attribute at the path, or null when there is none. */
	public String getXPathValue(String xpath) throws BaseException {
		finish();
		try {
			return XPathHelper.getXPathText(new XmlNavigator(document), xpath);
		} catch (OperationException e) {
			throw new BaseException(2, e.getMessage());
		}
	}

	/** Closes a stream input and drops the parsed document. */
	public void close() throws BaseException {
		document = null;
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
			throw new BaseException(3, TextUtil.messageOf(e));
		}
	}

	/** Back to the defaults: empty input, flags off, empty blocks. */
	public void reset() throws BaseException {
		initializing = true;
		try {
			setStream(null);
			setString("");
			setBytes(new byte[0]);
			setFourthString("");
			setFirstFlag(false);
			setSecondFlag(false);
			setThirdFlag(false);
			setFirstBlock(new ParameterBlock());
			setSecondBlock(new ParameterBlock());
		} finally {
			initializing = false;
		}
		changed("reset");
	}
}
