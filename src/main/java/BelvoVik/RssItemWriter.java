/*
 * Writes feed items as RSS, with an rss root and item elements, each holding a title and a
 * description taken from the current result row. Both values fall back from the RSS field to the
 * Atom field. After that, the description falls back to itemContent and the title to "Untitled
 * Item". isItemTag marks the field names this writer treats as item tags.
 */
package BelvoVik;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

class RssItemWriter extends FeedWriter {
	
	protected Vector titleDescriptionTags = new Vector();
	
	RssItemWriter() {
		titleDescriptionTags.add("rss:title");
		titleDescriptionTags.add("rss:description");
		titleDescriptionTags.add("atom:content");
		titleDescriptionTags.add("atom:title");
	}
	
	@Override
	protected String getItemName() {
		return "item";
	}

	@Override
	protected String getRootName() {
		return "rss";
	}
	
	@Override
	protected void writeItem(OutputStreamWriter out) throws ServiceException, IOException {
		ResultSource source = this.getReader().getCurrent();
		String title, desc;
		
		desc = source.getValue("rss:description");
		title = source.getValue("rss:title");
		
		// Null and the empty string both count as missing, so an empty rss:description still falls
		// back.
		if (desc == null || desc.equals("")) {
			desc = source.getValue("atom:content");
		}
		
		if (desc == null || desc.equals("")) {
			// The last resort for the description is the item content gathered in itemContent.
			desc = itemContent.toString();
		}
		
		if (title == null || title.equals("")) {
			title = source.getValue("atom:title");
		}
		
		if (title == null || title.equals("")) {
			title = "Untitled Item";
		}
		
		StringBuffer sb = new StringBuffer();
		
		appendElement(sb, "title", title);
		appendElement(sb, "description", desc);
		out.write(sb.toString());
	}
	
	@Override
	protected boolean isItemTag(String s) {
		// Matching is by prefix, so rss:title followed by any suffix counts as an item tag too.
		for (int x = 0 ; x < titleDescriptionTags.size() ; x++) {
			if (s.startsWith((String) titleDescriptionTags.get(x))) return true;
		}
		
		return false;
	}
}
