/*
 * Converts a restricted HTML subset into a tree of Node objects and back, and builds full pages
 * and plain-text summaries from that tree. Two parsers fill the tree. parseBody runs an
 * XmlPullParser over the text between the body tags and tracks open elements on a stack. parseHtml
 * and parseNodes scan the string by hand with a shared cursor and recurse into container tags. The
 * parallel arrays TAG_NAMES, TAG_NAME_OFFSETS, TAG_TYPES and NODE_FACTORIES must stay in the same
 * order, since both parsers pick entries from them by one index. Nodes render themselves through
 * appendHtml, which nodesToHtml and buildPage drive, and summarize walks the same tree to collect
 * unescaped text.
 */
package com.lorsalix.petlove.html;

import android.text.TextUtils;
import android.util.Xml;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.transform.TransformerException;

import org.xmlpull.v1.XmlPullParser;

public class HtmlUtils {
	/**
	 * Markers that parseBody and parseHtml search for; the first <body> and the next </body> after
	 * it bound the text that gets parsed.
	 */
	public final static String BODY_START 			= "<body>";
	public final static String BODY_END 			= "</body>";
	/**
	 * Default page head, ending in an open body tag; its text is the same as the default branch of
	 * getHeaderHtml, and HTML_TAIL closes both body and html.
	 */
	public final static String HTML_HEAD =
		"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"+
		"<html>\n"+
		"	<head>\n"+
		"		\n"+
		"		<style type=\"text/css\">\n"+
		"			body{background-color:#FFFFFF;}\n"+
		"			h1{font-size:1.5em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:1em;margin-bottom:0.5em;}\n"+
		"			h2{font-size:0.8em;font-family:'sans-serif';color:#AAAAAA;text-align:left;font-weight:normal;}\n"+
		"			h3{font-size:1.25em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:0.8em;}\n"+
		"			h4{font-size:1.0em;font-family:'sans-serif';color:#000000;text-align:left;font-style:bold;margin-top:0.5em;margin-bottom:0.5em;}\n"+
		"			h5{font-size:0.8em;font-family:'sans-serif';color:#606060;text-align:center;}\n"+
		"			h6{font-size:0.8em;font-family:'sans-serif';color:#404040;text-align:left;line-height:2em;}\n"+
		"			h7{font-size:0.75em;font-family:'sans-serif';color:#BBBBBB;font-style:italic;text-align:left;line-height:2em;}\n"+
		"			h8{font-size:1.0em;font-family:'sans-serif';color:#616161;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;}\n"+
		"			h9{font-size:1.0em;font-family:'sans-serif';color:#404040;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;background-color:#EEEEEE;}\n"+
		"			h10{font-size:1.0em;font-family:'sans-serif';color:#4080FF;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;font-weight:bold;}\n"+
		"			a{text-decoration:none;word-break:break-all;}\n"+
		"			a:hover{text-decoration:underline;}\n"+
		"		</style>\n"+
		"	</head>\n"+
		"	<body>";
	public final static String HTML_TAIL 			= "</body></html>";

	/**
	 * Lengths used to skip past the body markers once indexOf has found them.
	 */
	public final static int BODY_START_LENGTH 		= BODY_START.length();
	public final static int BODY_END_LENGTH 		= BODY_END.length();

	/**
	 * Plain int forms of the ElementType values, with the same numbers.
	 */
	public final static int TYPE_INVALID			= 0;
	public final static int TYPE_CONTENT			= 1;
	public final static int TYPE_IMAGE				= 2;
	public final static int TYPE_HR					= 3;
	public final static int TYPE_BR					= 4;
	public final static int TYPE_DIV				= 5;
	public final static int TYPE_PARAGRAPH			= 6;
	public final static int TYPE_A					= 7;
	public final static int TYPE_FONT				= 8;
	public final static int TYPE_BOLD				= 9;
	public final static int TYPE_HX					= 10;
	public final static int TYPE_COMMENT			= 11;
	public final static int TYPE_LI					= 12;
	public final static int TYPE_UNKNOWN 			= 13;

	/**
	 * One past the highest code, so it equals the number of codes from 0 to 13.
	 */
	public final static int TYPE_COUNT				= 14;
	
	/**
	 * Type tags reported by nodes; each constant carries the same number as the matching TYPE_
	 * code.
	 */
	public enum ElementType {
		INVALID			(0),
		CONTENT			(1),
		IMAGE			(2),
		HR				(3),
		BR				(4),
		DIV				(5),
		PARAGRAPH		(6),
		A				(7),
		FONT			(8),
		BOLD			(9),
		HX				(10),
		COMMENT			(11),
		LI				(12),
		UNKNOWN	 		(13),

		COUNT			(14);
		
		private int value;
		
		private ElementType(int data) {
			value = data;
        }
        
        public int getValue() {
			return value;
        }
		
		/**
		 * Maps a code back to its constant; any value outside 0 to 14 gives INVALID rather than
		 * throwing, so fromValue(99) returns INVALID.
		 */
		public static ElementType fromValue(int value) {
			switch(value) {
			case 0: return INVALID;
			case 1: return CONTENT;
			case 2: return IMAGE;
			case 3: return HR;
			case 4: return BR;
			case 5: return DIV;
			case 6: return PARAGRAPH;
			case 7: return A;
			case 8: return FONT;
			case 9: return BOLD;
			case 10: return HX;
			case 11: return COMMENT;
			case 12: return LI;
			case 13: return UNKNOWN;
			
			case 14: return COUNT;
			
			default: return INVALID;
			}
        }

	}
	
	/**
	 * Each offset is one for the opening '<' plus the length of the matching TAG_NAMES entry, so
	 * it points at the character right after the name: 4 for "<img", 2 for "<p", 5 for "<font" and
	 * 4 for "<h10". parseTagType reads that character to confirm the name ends there, and
	 * parseNodes starts its attribute searches from it.
	 */
	private final static int [] 	TAG_NAME_OFFSETS 	= {4, 4, 4, 4, 2, 2, 5, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4};
	/**
	 * The trailing space in "hr " and "br " means the hand parser accepts those tags only when
	 * written with a space, as in "<br />"; parseBody trims the names before comparing.
	 */
	private final static String []	TAG_NAMES 			= {"img", "hr ", "br ", "div", "p", "a", "font", "b", "li", "h1", "h2", "h3", "h4", "h5", "h6", "h7", "h8", "h9", "h10"};
	/**
	 * Element type for each TAG_NAMES entry; all ten heading names map to HX and are told apart
	 * only by the name kept in Heading.tagName.
	 */
	private final static ElementType []	TAG_TYPES 			= {ElementType.IMAGE, ElementType.HR, ElementType.BR, ElementType.DIV, ElementType.PARAGRAPH, ElementType.A, ElementType.FONT, ElementType.BOLD, ElementType.LI, ElementType.HX, ElementType.HX, ElementType.HX, ElementType.HX, ElementType.HX, ElementType.HX, ElementType.HX, ElementType.HX, ElementType.HX, ElementType.HX};

	/**
	 * Tree element that reports its type and writes its own markup into a shared builder;
	 * containers write their children in list order between their own open and close tags.
	 */
	public static abstract class Node {
		public abstract ElementType getType();
		public abstract void appendHtml(StringBuilder builder);
	}
	
	public static abstract class LeafNode extends Node {

	}
	
	public static abstract class ContainerNode extends Node {
		/**
		 * Child nodes in document order; may stay null when a container is built without children,
		 * and every container's appendHtml checks for null before looping.
		 */
		public ArrayList<Node> 	children;
	}
	
	public static class LineBreak extends LeafNode {
		@Override
		public ElementType getType() {
			return ElementType.BR;
		}
		
		@Override
		public void appendHtml(StringBuilder builder) {
			builder.append("<br />");
		}
	}
	
	public static class HorizontalRule extends LeafNode {
		@Override
		public ElementType getType() {
			return ElementType.HR;
		}
		
		@Override
		public void appendHtml(StringBuilder builder) {
			builder.append("<hr />");
		}
	}
	
	/**
	 * Attribute values are written between double quotes exactly as held; the XML factory escapes
	 * them on the way in, while parseNodes stores the raw text found between the quotes.
	 */
	public static class Image extends LeafNode {
		public String 		style;
		public String 		src;
		
		@Override
		public ElementType getType() {
			return ElementType.IMAGE;
		}
		
		@Override
		public void appendHtml(StringBuilder builder) {
			builder.append("<img style=\"");
			builder.append(style);
			builder.append("\" src=\"");
			builder.append(src);
			builder.append("\"/>");
		}
	}
	
	/**
	 * Image wrapped in an h5 element, which the page style sheets center in grey; the caption gets
	 * its own div only when it is non-empty, so the empty default produces just the image.
	 */
	public static class CaptionedImage extends Image {
		public String 		caption = "";
		
		@Override
		public ElementType getType() {
			return ElementType.IMAGE;
		}
		
		@Override
		public void appendHtml(StringBuilder builder) {
			builder.append("<h5>");
			builder.append("<img style=\"");
			builder.append(style);
			builder.append("\" src=\"");
			builder.append(src);
			builder.append("\"/>");
			if(!TextUtils.isEmpty(caption))
				builder.append("<div>"+caption+"</div>");
			builder.append("</h5>");
		}
	}
	
	/**
	 * Holds text already in escaped form, which appendHtml writes unchanged. parseBody fills it
	 * through escapeText and parseNodes with the raw slice of the source, so only setText turns
	 * spaces into &nbsp;.
	 */
	public static class TextNode extends LeafNode {
		public String text;
		
		@Override
		public ElementType getType() {
			return ElementType.CONTENT;
		}
		
		public void setText(String textIn) {
			// & is replaced first so the ampersands added by the later replacements are not
			// escaped a second time; for example "a <b>" becomes "a&nbsp;&lt;b&gt;".
			text = textIn.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll(" ", "&nbsp;");
		}
		
		public String getUnescapedText() {
			// Reverses setText, handling &amp; last so text such as "&amp;lt;" comes back as
			// "&lt;" rather than "<"; null or empty text is returned unchanged.
			return TextUtils.isEmpty(text) ? 
				text :
				text.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&nbsp;", " ").replaceAll("&amp;", "&");
		}
		
		@Override
		public void appendHtml(StringBuilder builder) {
			builder.append(text);
		}
	}
	
	public static class DivTag extends ContainerNode {
		@Override
		public ElementType getType() {
			return ElementType.DIV;
		}
		
		@Override
		public void appendHtml(StringBuilder builder) {
			builder.append("<div>");
			if(children!=null) {
				for(Node child : children)
					child.appendHtml(builder);
			}		
			builder.append("</div>");
		}
	}
	
	public static class ParagraphTag extends ContainerNode {
		@Override
		public ElementType getType() {
			return ElementType.PARAGRAPH;
		}
		
		@Override
		public void appendHtml(StringBuilder builder) {
			builder.append("<p>");
			if(children!=null) {
				for(Node child : children)
					child.appendHtml(builder);
			}
			builder.append("</p>");
		}
	}
	
	public static class LinkTag extends ContainerNode {
		public String href;
		
		@Override
		public ElementType getType() {
			return ElementType.A;
		}
		
		@Override
		public void appendHtml(StringBuilder builder) {
			builder.append("<a href=\"");
			builder.append(href);
			builder.append("\">");
			if(children!=null) {
				for(Node child : children)
					child.appendHtml(builder);
			}
			builder.append("</a>");
		}
	}
	
	public static class FontTag extends ContainerNode {
		public String color;
		public String style;
		
		@Override
		public ElementType getType() {
			return ElementType.FONT;
		}
		
		@Override
		public void appendHtml(StringBuilder builder) {
			builder.append("<font color=\"");
			builder.append(color);
			builder.append("\" style=\"");
			builder.append(style);
			builder.append("\">");
			if(children!=null) {
				for(Node child : children)
					child.appendHtml(builder);
			}
			builder.append("</font>");
		}
	}
	
	public static class BoldTag extends ContainerNode {		
		@Override
		public ElementType getType() {
			return ElementType.BOLD;
		}
		
		@Override
		public void appendHtml(StringBuilder builder) {
			builder.append("<b>");
			if(children!=null) {
				for(Node child : children)
					child.appendHtml(builder);
			}
			builder.append("</b>");
		}
	}
	
	/**
	 * Writes whatever name it holds as both the open and the close tag, so one class serves h1
	 * through h10 as well as the element name the XML parser reports.
	 */
	public static class Heading extends ContainerNode {
		public String tagName;
		
		@Override
		public ElementType getType() {
			return ElementType.HX;
		}
		
		@Override
		public void appendHtml(StringBuilder builder) {
			builder.append("<");
			builder.append(tagName);
			builder.append(">");
			
			if(children!=null) {
				for(Node child : children)
					child.appendHtml(builder);
			}
			
			builder.append("</");
			builder.append(tagName);
			builder.append(">");
		}
	}
	
	public static class ListItemTag extends ContainerNode {
		@Override
		public ElementType getType() { 
			return ElementType.LI;
		}

		@Override
		public void appendHtml(StringBuilder builder) {
			builder.append("<li>");
			if(children!=null) {
				for(Node child : children)
					child.appendHtml(builder);
			}
			builder.append("</li>");
		}
	}
	
	/**
	 * Renders exactly like Heading, using tagName, but reports UNKNOWN as its type.
	 */
	public static class UnknownTag extends Heading {
		@Override
		public ElementType getType() {
			return ElementType.UNKNOWN;
		}
	}
	
	/**
	 * Builds the node for one start tag while the pull parser is positioned on it, so attribute
	 * values can be read from the parser; NODE_FACTORIES holds one factory per TAG_NAMES index.
	 */
	private static abstract class NodeFactory {
		public abstract Node create(XmlPullParser parser);
	}
	
	/**
	 * Escapes &, < and > for text content, & first so the entities it adds are not escaped again;
	 * null passes through as null.
	 */
	private static String escapeText(String value) {
		if(value==null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Adds &quot; on top of escapeText so a value can sit inside a double-quoted attribute; for
	 * example a"b<c becomes a&quot;b&lt;c.
	 */
	private static String escapeAttribute(String value) {
		if(value==null)
			return null;
		return escapeText(value).replace("\"", "&quot;");
	}
	
	/**
	 * Used for every heading name: keeps the element name reported by the parser so the Heading
	 * writes the same tag back.
	 */
	private static	NodeFactory	NODE_FACTORY_DEFAULT = new NodeFactory() {
		@Override
		public Node create(XmlPullParser parser) {
			Heading heading = new Heading();
			
			heading.tagName = parser.getName();
			
			return heading;
		}
	}; 
	
	/**
	 * Ordered like TAG_NAMES: nine specific factories for img through li, then the default factory
	 * for h1 to h10. A name added to TAG_NAMES without a factory at the same position here would
	 * make parseBody throw an index error when that tag appears.
	 */
	private final static	NodeFactory []	NODE_FACTORIES = {
		new NodeFactory() {
			@Override
			public Node create(XmlPullParser parser) {
				HtmlUtils.Image imageNode = new HtmlUtils.Image();
				
				imageNode.src 	= escapeAttribute(parser.getAttributeValue(null, "src"));
				imageNode.style 	= escapeAttribute(parser.getAttributeValue(null, "style"));
				
				return imageNode;
			}
		},
		new NodeFactory() {
			@Override
			public Node create(XmlPullParser parser) {
				return new HtmlUtils.HorizontalRule();
			}
		},
		new NodeFactory() {
			@Override
			public Node create(XmlPullParser parser) {				
				return new HtmlUtils.LineBreak();
			}
		},
		new NodeFactory() {
			@Override
			public Node create(XmlPullParser parser) {
				return new HtmlUtils.DivTag();
			}
		},
		new NodeFactory() {
			@Override
			public Node create(XmlPullParser parser) {
				return new HtmlUtils.ParagraphTag();
			}
		},
		new NodeFactory() {
			@Override
			public Node create(XmlPullParser parser) {
				LinkTag linkTag = new LinkTag();
				
				linkTag.href = escapeAttribute(parser.getAttributeValue(null, "href"));
				
				return linkTag;
			}
		},
		new NodeFactory() {
			@Override
			public Node create(XmlPullParser parser) {
				FontTag fontTag = new FontTag();
				
				fontTag.color = escapeAttribute(parser.getAttributeValue(null, "color"));
				fontTag.style = escapeAttribute(parser.getAttributeValue(null, "style"));
				
				return fontTag;
			}
		},
		new NodeFactory() {
			@Override
			public Node create(XmlPullParser parser) {
				return new BoldTag();
			}
		},
		new NodeFactory() {
			@Override
			public Node create(XmlPullParser parser) {
				return new ListItemTag();
			}
		},
		HtmlUtils.NODE_FACTORY_DEFAULT,
		HtmlUtils.NODE_FACTORY_DEFAULT,
		HtmlUtils.NODE_FACTORY_DEFAULT,
		HtmlUtils.NODE_FACTORY_DEFAULT,
		HtmlUtils.NODE_FACTORY_DEFAULT,
		HtmlUtils.NODE_FACTORY_DEFAULT,
		HtmlUtils.NODE_FACTORY_DEFAULT,
		HtmlUtils.NODE_FACTORY_DEFAULT,
		HtmlUtils.NODE_FACTORY_DEFAULT,
		HtmlUtils.NODE_FACTORY_DEFAULT
	};
	
	/**
	 * Text that stands for an image in summaries; it is loaded from app resources on the first
	 * summarize call and reused afterwards.
	 */
	private static String				IMAGE_TIP_TEXT 	= null;

	/**
	 * Bundles a tree with its summary text; summarize fills nodes and text and leaves richItems
	 * null.
	 */
	public static class ParseResult {
		public ArrayList<Node> 										nodes;
		public String												text;
		public ArrayList<com.lorsalix.petlove.post.PostApi.PicInfo> 	richItems;
	}
	
	public static void init() {
		
	}
	
	/**
	 * Classifies what starts at the cursor without consuming it, except for comments. For a known
	 * tag it stores in startAt the position just past the tag name and in index the TAG_NAMES
	 * entry; for text it stores the cursor in startAt. Any '<' that is not followed by '!' or a
	 * listed name yields UNKNOWN, and that includes a closing tag.
	 */
	private static ElementType parseTagType(String html, AtomicInteger cursor, AtomicInteger startAt, AtomicInteger index) {
		int nTagIndex;
		
		ElementType elementType = ElementType.UNKNOWN;

		int start = cursor.get();
		
		if(html.charAt(start)=='<') {
			if(html.charAt(start+1)=='!') { // Comment
				// The cursor is moved past the closing "-->" here, so the caller continues after
				// the comment.
				int comment_end = html.indexOf("-->", start);
				cursor.set(comment_end+3);
				elementType = ElementType.COMMENT;
			} else { // tag
				// The name must be followed by '/', '>' or a space. So "b" does not match "<br
				// />", whose next character is 'r', and "h1" does not match "<h10>", whose next
				// character is '0'.
				for(nTagIndex = TAG_NAMES.length-1; nTagIndex>=0; nTagIndex--) {
					if(html.startsWith(TAG_NAMES[nTagIndex], start+1)) {
						char chEnd = html.charAt(start+TAG_NAME_OFFSETS[nTagIndex]);
						if(chEnd=='/' || chEnd=='>' || chEnd == ' ')
							break;
					}
				}
				
				if(nTagIndex!=-1) { // Known tag
					startAt.set(start+TAG_NAME_OFFSETS[nTagIndex]);
					elementType = TAG_TYPES[nTagIndex];
					index.set(nTagIndex);
				} else { // Unknown
					elementType = ElementType.UNKNOWN;
				}
			}
		} else {
			// Anything not starting with '<' is text beginning at the cursor.
			startAt.set(start);
			elementType = ElementType.CONTENT;
		}
		
		return elementType;
	}
	
	/**
	 * Parses the part of html between the first <body> and the next </body> as XML and returns the
	 * top-level nodes, or null when that part is empty. Each start tag must be one of TAG_NAMES,
	 * or a TransformerException is thrown; the XML parser itself decides what counts as well
	 * formed.
	 */
	public static ArrayList<Node> parseBody(String html) throws Exception {
		
		ArrayList<Node> 	nodes 		= null;
		Stack<Node>			nodesStack 	= null;
		
		int bodyStartPos = html.indexOf(BODY_START);
		if(bodyStartPos==-1)
			throw new TransformerException("No found body tag start");
		
		int bodyEndPos = html.indexOf(BODY_END, bodyStartPos+BODY_START_LENGTH);
		if(bodyEndPos==-1)
			throw new TransformerException("No found body tag end");
		
		// Only the inner body text is parsed; the body tags themselves are dropped.
		html = html.substring(bodyStartPos+BODY_START_LENGTH, bodyEndPos);
		
		if(!TextUtils.isEmpty(html)) {
			nodesStack = new Stack<Node>();
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(new ByteArrayInputStream(html.getBytes()), "UTF-8");
			int eventType = pullParser.getEventType();
			
			while(eventType!=XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The first event is START_DOCUMENT, so the result list exists before any tag
					// or text is added.
					nodes = new ArrayList<Node>();
					break;
					
				case XmlPullParser.START_TAG:
					String tagName = pullParser.getName();
					boolean bMatchTag = false;
					// Names are compared after trimming, so "hr" and "br" match here even though
					// the table stores them with a trailing space.
					for(int index=0; index<TAG_NAMES.length; index++) {
						if(TextUtils.equals(tagName, TAG_NAMES[index].trim())) {
							bMatchTag = true;
							
							Node node = NODE_FACTORIES[index].create(pullParser);
							
							// An empty stack means the element is at top level; otherwise it
							// becomes a child of the innermost open element, which must be a
							// container for the cast to succeed.
							if(nodesStack.isEmpty()) {
								nodes.add(node);
							} else {
								ContainerNode containerNode = (ContainerNode)nodesStack.peek();
								if(containerNode.children==null)
									containerNode.children = new ArrayList<Node>();
								containerNode.children.add(node);
							}
							
							// Every start tag is pushed, leaves included, so that each END_TAG
							// pops exactly one entry; a self-closing tag such as <br/> produces a
							// start event and an end event and is popped straight away.
							nodesStack.push(node);
							
							break;
						}
					}
					
					if(!bMatchTag) 
						throw new TransformerException("No match tag name "+tagName);
					
					break;
					
				case XmlPullParser.TEXT:
					String text = pullParser.getText();
					
					if(text!=null) {
						// Tabs and newlines are dropped, so runs made only of them between tags
						// vanish; spaces are kept.
						text = text.replaceAll("[\t\n]", "");
						
						if(!text.isEmpty()) {
							TextNode textNode = new TextNode();
							// Text is escaped here, whereas parseNodes keeps its text raw.
							textNode.text = escapeText(text);
							if(nodesStack.isEmpty()) {
								nodes.add(textNode);
								break;
							}
							ContainerNode containerNode = (ContainerNode)nodesStack.peek();
							if(containerNode.children==null)
								containerNode.children = new ArrayList<Node>();							
							containerNode.children.add(textNode);
						}
					}
										
					break;
					
				case XmlPullParser.END_TAG:
					// Closes the innermost open element so later siblings attach to its parent.
					nodesStack.pop();
					
					break;
				}
				
				eventType = pullParser.next();
			}
		}
		
		return nodes;
	}
	
	/**
	 * Hand-parses html into top-level nodes. With imgAsNode true only the text between <body> and
	 * </body> is used, and missing markers throw; with false the whole string is parsed. Returns
	 * null when nothing is left after stripping.
	 */
	public static ArrayList<Node> parseHtml(String html, boolean imgAsNode) throws TransformerException {
		if(imgAsNode) {
			int bodyStartPos = html.indexOf(BODY_START);
			if(bodyStartPos==-1)
				throw new TransformerException("No found body tag start");
			
			int bodyEndPos = html.indexOf(BODY_END, bodyStartPos+BODY_START_LENGTH);
			if(bodyEndPos==-1)
				throw new TransformerException("No found body tag end");
			
			html = html.substring(bodyStartPos+BODY_START_LENGTH, bodyEndPos);
		}
		
		// Tabs and line breaks are removed before scanning, since parseNodes treats every
		// character outside a tag as text.
		html=html.replace("\t", "").replace("\n", "").replace("\r", "");
		
		return !TextUtils.isEmpty(html) ? parseNodes(html, new AtomicInteger(0)) : null;
	}
	
	/**
	 * Parses siblings starting at cursor and returns them, leaving cursor on the "</" that ends
	 * the enclosing element or at the end of html. The cursor is shared with the caller, so after
	 * a recursive call the caller carries on from wherever the nested level stopped. Each loop
	 * pass handles one node, and a tag is recognised only in the exact forms the branches below
	 * expect.
	 */
	public static ArrayList<Node> parseNodes(String html, AtomicInteger cursor) throws TransformerException {
		ArrayList<Node> list = new ArrayList<Node>();
		
		while(true) {
			AtomicInteger	startAt = new AtomicInteger(-1);
			AtomicInteger	index	= new AtomicInteger(-1);
			int 			tagIndex;
			// startAt and index are fresh on each pass and only meaningful for the types that
			// parseTagType sets them for.
			ElementType 	type = parseTagType(html, cursor, startAt, index);
			
			if(type==ElementType.UNKNOWN) {
				// The message shows 20 characters when more than 25 remain, otherwise the rest of
				// the string; with cursor 10 in a 100-character string it shows characters 10 to
				// 29.
				int cut_length = (html.length()-cursor.get()>25)?cursor.get()+20:html.length();
				throw new TransformerException("Unknown node type content:"+html.substring(cursor.get(), cut_length));
			} else if(type==ElementType.COMMENT) {
				// The cursor already points past the comment; a closing tag or the end of input
				// ends this level of siblings.
				if(html.startsWith("</", cursor.get()) || html.length()==cursor.get())
					break;
			} else if(type==ElementType.CONTENT) {
				// Text runs up to the next '<'; when none is left, the rest of the string is one
				// text node and parsing ends.
				tagIndex = html.indexOf('<', cursor.get());
				if(tagIndex==-1) {
					TextNode textNode = new TextNode();
					textNode.text = html.substring(cursor.get());
					list.add(textNode);
					cursor.set(html.length());
					break;
				} else {
					// The first '/' at or after the '<' sits right after it only when a closing
					// tag follows, as in "abc</p>". The text is then the last sibling, and the
					// cursor is left on '<' for the caller's close-tag search.
					if(html.indexOf('/',tagIndex)-1==tagIndex) {
						TextNode textNode = new TextNode();
						textNode.text = html.substring(cursor.get(), tagIndex);
						list.add(textNode);
						cursor.set(tagIndex);
						break;
					} else {
						TextNode textNode = new TextNode();
						textNode.text = html.substring(cursor.get(), tagIndex);
						list.add(textNode);
						cursor.set(tagIndex);
					}
				}
			} else if(type==HtmlUtils.ElementType.IMAGE) {
				// The attributes of an image end at the first "/>" after the name, so images must
				// be written self-closing.
				int tagEnd = html.indexOf("/>", startAt.get());
				
				if(tagEnd==-1)
					throw new TransformerException("No found image tag end");
				
				String inner = html.substring(startAt.get(), tagEnd);
				
				Image imageNode = new Image();
				
				int attr_start;
				int attr_end;
				
				attr_start = inner.indexOf("src");
				if(attr_start!=-1) {
					// The search for the opening quote starts just past the attribute name, and
					// the value is taken from between the next two double quotes. For inner text '
					// src="a.png"', "src" is at 1, the search starts at 5 and src becomes a.png.
					// Only double-quoted values are read.
					attr_start = inner.indexOf("\"", attr_start+4);
					if(attr_start==-1)
						throw new TransformerException("No found image tag src attr start fag");
					
					attr_end = inner.indexOf("\"", attr_start+1);
					if(attr_end==-1)
						throw new TransformerException("No found image tag src attr end fag");
					
					imageNode.src = inner.substring(attr_start+1, attr_end);
				}
				
				attr_start = inner.indexOf("style");
				if(attr_start!=-1) {
					attr_start = inner.indexOf("\"", attr_start+6);
					if(attr_start==-1)
						throw new TransformerException("No found image tag style attr start fag");
					
					attr_end = inner.indexOf("\"", attr_start+1);
					if(attr_end==-1)
						throw new TransformerException("No found image tag style attr end fag");
					
					imageNode.style = inner.substring(attr_start+1, attr_end);
				}
				
				list.add(imageNode);
				// Skips the two characters of "/>".
				cursor.set(tagEnd+2);
				
				if(html.startsWith("</", cursor.get()) || html.length()==cursor.get()) 
					break;
			} else if(type==HtmlUtils.ElementType.HR) {
				list.add(new HtmlUtils.HorizontalRule());
				// Moves past the whole tag assuming it reads exactly "<hr />": the offset of 4
				// covers "<hr " and the 2 covers "/>", 6 characters in all.
				cursor.set(cursor.get()+TAG_NAME_OFFSETS[index.get()]+2);
				
				if(html.startsWith("</",cursor.get()) || html.length()==cursor.get())
					break;
			} else if(type==HtmlUtils.ElementType.BR) {
				list.add(new HtmlUtils.LineBreak());
				// Same arithmetic as the rule branch: 4 plus 2 skips "<br />".
				cursor.set(cursor.get()+TAG_NAME_OFFSETS[index.get()]+2);
				
				if(html.startsWith("</", cursor.get()) || html.length()==cursor.get()) 
					break;
			} else {
				// For containers the open tag ends at the first '>' after the name; attributes are
				// read from the text in between.
				int tagEnd = html.indexOf(">", startAt.get());
				
				if(tagEnd==-1)
					throw new TransformerException(String.format("No found %s tag end", type.toString()));
				
				ContainerNode container = null;
				
				switch(type){
				case A: {
					String inner = html.substring(startAt.get(), tagEnd);
					
					LinkTag linkTag = new LinkTag();
					container = linkTag;
					
					int attr_start;
					int attr_end;
				
					attr_start = inner.indexOf("href");
					if(attr_start!=-1) {
						attr_start = inner.indexOf("\"", attr_start+5);
						if(attr_start==-1)
							throw new TransformerException("No found a' tag href attr start fag");
						
						attr_end = inner.indexOf("\"", attr_start+1);
						if(attr_end==-1)
							throw new TransformerException("No found a' tag href attr end fag");
						
						linkTag.href = inner.substring(attr_start+1, attr_end);
					}
					
					break;}
					
				case FONT: {	
					String inner = html.substring(startAt.get(), tagEnd);
					
					FontTag fontTag = new FontTag();
					container = fontTag;
					
					int attr_start;
					int attr_end;
				
					attr_start = inner.indexOf("color");
					if(attr_start!=-1) {
						attr_start = inner.indexOf("\"", attr_start+5);
						if(attr_start==-1)
							throw new TransformerException("No found font tag color attr start fag");
						
						attr_end = inner.indexOf("\"", attr_start+1);
						if(attr_end==-1)
							throw new TransformerException("No found font tag color attr end fag");
						
						fontTag.color = inner.substring(attr_start+1, attr_end);
					}
					
					attr_start = inner.indexOf("style");
					if(attr_start!=-1) {
						attr_start = inner.indexOf("\"", attr_start+6);
						if(attr_start==-1)
							throw new TransformerException("No found font tag style attr start fag");
						
						attr_end = inner.indexOf("\"", attr_start+1);
						if(attr_end==-1)
							throw new TransformerException("No found font tag style attr end fag");
						
						fontTag.style = inner.substring(attr_start+1, attr_end);
					}
					
					break;}
					
				case BOLD: {
					BoldTag boldTag = new BoldTag();
					container = boldTag;
					
					break;}
					
				case DIV: 
					container = new DivTag();
					break;
					
				case PARAGRAPH:
					container = new ParagraphTag();
					break;
					
				case LI: 
					container = new ListItemTag();
					break;
					
				case HX: {
					Heading heading = new Heading();
					container = heading; 
					// The heading keeps its own name, such as "h3", so it writes the same tag
					// back.
					heading.tagName = TAG_NAMES[index.get()];
					break;
				}
				}
				
				// Guards the switch above against a type it has no case for.
				if(container==null)
					throw new TransformerException("Uncase tag type");
				
				list.add(container);
				
				// For example "</div>" or "</h3>"; the closing tag is built from the same table
				// entry as the open tag.
				String close_keyword = "</"+TAG_NAMES[index.get()]+">";
				int inner_text_start_at = tagEnd+1;
				
				// An element closed right after its open tag gets an empty child list, and the
				// cursor moves past the close tag: for "<b></b>" starting at 0, tagEnd is 2 and
				// the cursor ends at 7.
				if(html.startsWith(close_keyword, inner_text_start_at)) {
					cursor.set(inner_text_start_at+close_keyword.length());
					container.children = new ArrayList<Node>();
				} else {					
					if(html.charAt(tagEnd-1)!='/') { // Has nested content
						cursor.set(tagEnd+1);
						// The recursive call stops at the first "</" at its level and leaves the
						// cursor there.
						container.children = parseNodes(html, cursor);
						// The close tag is searched for forward from the cursor rather than
						// required at it; the cursor then moves past it.
						int close_keyword_end = html.indexOf(close_keyword, cursor.get());
						if(close_keyword_end==-1)
							throw new TransformerException(String.format("No found %s tag end", type.toString()));
						cursor.set(close_keyword_end+close_keyword.length());
					} else {
						// For a self-closing container such as "<div/>" the cursor still sits on
						// its '<', so the search from one past it finds the same "/>", and the
						// cursor ends just after it; children stay null.
						int tagEnd2 = html.indexOf("/>", cursor.get()+1);
						if(tagEnd2==-1)
							throw new TransformerException(String.format("No found %s tag end", type.toString()));
						cursor.set(tagEnd2+2);
					}
				}
					
				// A following closing tag or the end of input ends this level; otherwise the loop
				// parses the next sibling.
				if(html.startsWith("</", cursor.get()) || html.length()==cursor.get()) 
					break;
			}
		}
		
		return list;
	}
	
	/**
	 * Returns the page head for a display mode, ending with an open body tag. The listed modes
	 * choose style sheets that differ in heading sizes, in which heading styles are defined and in
	 * whether word breaking applies to links or to h10. Any other mode gets the same head as
	 * HTML_HEAD.
	 */
	public static String getHeaderHtml(int mode) {
		String header;
		switch(mode) {
		case 65537:
			header = 
			"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"+
			"<html>\n"+
			"	<head>\n"+
			"		\n"+
			"		<style type=\"text/css\">\n"+
			"			body{background-color:#FFFFFF;}\n"+
			"			h1{font-size:1.8em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:1em;margin-bottom:0.5em;}\n"+
			"			h2{font-size:0.8em;font-family:'sans-serif';color:#AAAAAA;text-align:left;font-weight:normal;}\n"+
			"			h3{font-size:1.5em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:0.8em;}\n"+
			"			h4{font-size:1em;font-family:'sans-serif';color:#000000;text-align:left;font-style:bold;margin-top:0.5em;margin-bottom:0.5em;}\n"+
			"			h5{font-size:0.8em;font-family:'sans-serif';color:#606060;text-align:center;}\n"+
			"			h6{font-size:0.8em;font-family:'sans-serif';color:#404040;text-align:left;line-height:2em;}\n"+
			"			h7{font-size:0.75em;font-family:'sans-serif';color:#BBBBBB;font-style:italic;text-align:left;line-height:2em;}\n"+
			"			h8{font-size:1.0em;font-family:'sans-serif';color:#616161;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;}\n"+
			"			a{text-decoration:none;word-break:break-all;}\n"+
			"			a:hover{text-decoration:underline;}\n"+
			"		</style>\n"+
			"	</head>\n"+
			"	<body>";
			break;
			
		case 131073:
			header = 
			"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"+
			"<html>\n"+
			"	<head>\n"+
			"		<style type=\"text/css\">\n"+
			"			body{background-color:#FFFFFF;}\n"+
			"			h1{font-size:1.8em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:1em;margin-bottom:0.5em;}\n"+
			"			h2{font-size:0.8em;font-family:'sans-serif';color:#AAAAAA;text-align:left;font-weight:normal;}\n"+
			"			h3{font-size:1.5em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:0.8em;}\n"+
			"			h4{font-size:1.0em;font-family:'sans-serif';color:#000000;text-align:left;font-style:bold;margin-top:0.5em;margin-bottom:0.5em;}\n"+
			"			h5{font-size:0.8em;font-family:'sans-serif';color:#606060;text-align:center;}\n"+
			"			h6{font-size:0.8em;font-family:'sans-serif';color:#404040;text-align:left;line-height:2em;}\n"+
			"			h7{font-size:0.75em;font-family:'sans-serif';color:#BBBBBB;font-style:italic;text-align:left;line-height:2em;}\n"+
			"			h8{font-size:1.0em;font-family:'sans-serif';color:#616161;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;}\n"+
			"			a{text-decoration:none;word-break:break-all;}\n"+
			"			a:hover{text-decoration:underline;}\n"+
			"		</style>\n"+
			"	</head>\n"+
			"	<body>";
			break;
			
		case 262145:
		case 524289:
		case 1048577:
			header = 
			"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"+
			"<html>\n"+
			"	<head>\n"+
			"		\n"+
			"		<style type=\"text/css\">\n"+
			"			body{background-color:#FFFFFF;}\n"+
			"			h1{font-size:1.5em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:1em;margin-bottom:0.5em;}\n"+
			"			h2{font-size:0.8em;font-family:'sans-serif';color:#AAAAAA;text-align:left;font-weight:normal;}\n"+
			"			h3{font-size:1.25em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:0.8em;}\n"+
			"			h4{font-size:1.0em;font-family:'sans-serif';color:#000000;text-align:left;font-style:bold;margin-top:0.5em;margin-bottom:0.5em;}\n"+
			"			h5{font-size:0.8em;font-family:'sans-serif';color:#606060;text-align:center;}\n"+
			"			h6{font-size:0.8em;font-family:'sans-serif';color:#404040;text-align:left;line-height:2em;}\n"+
			"			h7{font-size:0.75em;font-family:'sans-serif';color:#BBBBBB;font-style:italic;text-align:left;line-height:2em;}\n"+
			"			h8{font-size:1.0em;font-family:'sans-serif';color:#616161;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;}\n"+
			"			h9{font-size:1.0em;font-family:'sans-serif';color:#404040;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;background-color:#EEEEEE;}\n"+
			"			h10{font-size:1.0em;font-family:'sans-serif';color:#4080FF;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;font-weight:bold;word-break:break-all;}\n"+
			"			a{text-decoration:none;}\n"+
			"			a:hover{text-decoration:underline;}\n"+
			"		</style>\n"+
			"	</head>\n"+
			"	<body>";
			break;
			
		// Same text as HTML_HEAD.
		default:
			header = 
			"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"+
			"<html>\n"+
			"	<head>\n"+
			"		\n"+
			"		<style type=\"text/css\">\n"+
			"			body{background-color:#FFFFFF;}\n"+
			"			h1{font-size:1.5em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:1em;margin-bottom:0.5em;}\n"+
			"			h2{font-size:0.8em;font-family:'sans-serif';color:#AAAAAA;text-align:left;font-weight:normal;}\n"+
			"			h3{font-size:1.25em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:0.8em;}\n"+
			"			h4{font-size:1.0em;font-family:'sans-serif';color:#000000;text-align:left;font-style:bold;margin-top:0.5em;margin-bottom:0.5em;}\n"+
			"			h5{font-size:0.8em;font-family:'sans-serif';color:#606060;text-align:center;}\n"+
			"			h6{font-size:0.8em;font-family:'sans-serif';color:#404040;text-align:left;line-height:2em;}\n"+
			"			h7{font-size:0.75em;font-family:'sans-serif';color:#BBBBBB;font-style:italic;text-align:left;line-height:2em;}\n"+
			"			h8{font-size:1.0em;font-family:'sans-serif';color:#616161;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;}\n"+
			"			h9{font-size:1.0em;font-family:'sans-serif';color:#404040;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;background-color:#EEEEEE;}\n"+
			"			h10{font-size:1.0em;font-family:'sans-serif';color:#4080FF;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;font-weight:bold;}\n"+
			"			a{text-decoration:none;word-break:break-all;}\n"+
			"			a:hover{text-decoration:underline;}\n"+
			"		</style>\n"+
			"	</head>\n"+
			"	<body>";
			break;
		}
		
		return header;
	}
	
	/**
	 * Writes each node, and through appendHtml its whole subtree depth-first, into one string;
	 * null or empty input gives an empty string.
	 */
	public static String nodesToHtml(ArrayList<Node> nodes) {
		String result;
		
		if(nodes==null || nodes.isEmpty()) {
			result = "";
		} else {
			StringBuilder builder = new StringBuilder();
			
			for(Node child : nodes)
				child.appendHtml(builder);
			
			result = builder.toString();
		}
		
		return result;
	}
	
	/**
	 * Wraps the rendered nodes in the head for the mode and in HTML_TAIL to form a complete page.
	 */
	public static String buildPage(ArrayList<Node> nodes, int mode) {		
		return getHeaderHtml(mode)+nodesToHtml(nodes)+HTML_TAIL;
	}
	
	/**
	 * Builds plain text from the tree: containers are walked recursively, text nodes add their
	 * unescaped text, images add the placeholder, and other leaves such as rules and line breaks
	 * add nothing. The limit is checked after each append, so the text can pass it: with a limit
	 * of 10 and a first text node of 25 characters the summary holds all 25.
	 */
	public static ParseResult summarize(ArrayList<Node> nodes, int lengthLimit) {
		// The resource is read through the application instance, so summarize needs AppMain set up
		// first.
		if(IMAGE_TIP_TEXT==null)
			IMAGE_TIP_TEXT = AppMain.getInstance().getResources().getString(R.string.tip_html_elem_image);
		
		StringBuilder build = new StringBuilder();
		
		for(Node child : nodes) {
			if(child instanceof ContainerNode) {
				appendSummary(build, (ContainerNode)child, lengthLimit);
			} else if (child instanceof TextNode) {
				build.append(((TextNode)child).getUnescapedText());
			} else if (child instanceof Image) {
				build.append(IMAGE_TIP_TEXT);
			}
			
			// A limit of -2 means no length limit
			if(lengthLimit!=-2 && build.length()>=lengthLimit)
				break;
		}
		
		ParseResult result 	= new ParseResult();
		result.nodes 		= nodes;
		result.text 		= build.toString();
		
		return result;
	}
	
	/**
	 * Recursive helper for summarize. Its break ends only this container's loop; the caller then
	 * applies the same length check to stop its own loop, so the limit takes effect at every
	 * level.
	 */
	private static void appendSummary(StringBuilder build, ContainerNode node, int lengthLimit) {
		if(node.children==null)
			return;
		
		for(Node child : node.children) {
			if(child instanceof ContainerNode) {
				appendSummary(build, (ContainerNode)child, lengthLimit);
			} else if (child instanceof TextNode) {
				build.append(((TextNode)child).getUnescapedText());
			} else if (child instanceof Image) {
				build.append(IMAGE_TIP_TEXT);
			}
			
			if(lengthLimit!=-2 && build.length()>=lengthLimit)
				break;
		}
		
	}
	
	public static void main(String [] args) {
	}
}
