/*
 * Splits markup text into a flat list of elements, in document order, and a list of text runs,
 * each carrying character offsets into the unchanged input, plus a list of problems found along
 * the way. scan drives one forward pass in run, which jumps from each '<' to the next and hands
 * off to the comment, CDATA, DOCTYPE, processing-instruction, end-tag or start-tag handling, each
 * of which advances the shared cursor pos. A stack of open element names, kept in step with a
 * stack of their indices, gives each text its parent and each element its depth. End tags and the
 * end of input pop that stack and record where each element's content stops in contentEnds, which
 * scan then folds into the returned elements.
 */
package io.lorlato.analysis.xhtml;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Positions-preserving lexical scan of an XML-shaped template (XHTML, faces-config XML).
 *
 * This is deliberately not a conformant XML parser: the scanner keeps the original text and records
 * element boundaries, attribute values and their exact character offsets instead of copying data into
 * another tree.
 */
public final class XhtmlScanner {
  /**
   * Value offsets exclude the quotes and valueEnd is exclusive, so input.substring(valueStart,
   * valueEnd) equals value; a name with no '=' gets an empty value whose start and end both sit
   * where the '=' was looked for.
   */
  public record Attribute(String name, String value, int valueStart, int valueEnd) {}

  /**
   * start is the '<' offset and end is just past the tag's '>' (or the input length if none is
   * found). contentEnd is where the closing end tag begins, equals end for self-closing tags, and
   * is the input length for elements never closed. depth counts the elements open when the tag was
   * read, so a root element has depth 0.
   */
  public record Element(String name, List<Attribute> attributes, int start, int end,
                        boolean selfClosing, int depth, int contentEnd) {
    /**
     * Returns the first attribute with exactly this name, or null when absent, so a repeated
     * attribute resolves to its first occurrence.
     */
    public Attribute attribute(String attr) {
      for (Attribute a : attributes) {
        if (a.name().equals(attr)) {
          return a;
        }
      }
      return null;
    }

    /** Local name without prefix: {@code h:form} becomes {@code form}. */
    public String localName() {
      // Only the first colon splits, so a:b:c gives b:c.
      int colon = name.indexOf(':');
      return colon < 0 ? name : name.substring(colon + 1);
    }
  }

  /**
   * parent is the name of the innermost element open when the run was read, or null outside any
   * element; CDATA content is reported as Text too.
   */
  public record Text(String text, int start, int end, String parent) {}

  public record Problem(String code, String message, int offset) {}

  public record Result(List<Element> elements, List<Text> texts, List<Problem> problems,
                       boolean doctype, boolean internalSubset) {}

  private final String input;
  /**
   * Cursor shared by every handler; each one must leave it past the construct it consumed, or run
   * would not advance.
   */
  private int pos;
  private final List<Element> elements = new ArrayList<>();
  private final List<Text> texts = new ArrayList<>();
  private final List<Problem> problems = new ArrayList<>();
  /**
   * open and openIndex are pushed and popped together, so their tops always describe the same
   * element; openIndex holds that element's position in elements and contentEnds.
   */
  private final Deque<String> open = new ArrayDeque<>();
  private final Deque<Integer> openIndex = new ArrayDeque<>();
  /**
   * Parallel to elements: one entry per start tag, first set to the tag end and overwritten when
   * the element is closed.
   */
  private final List<Integer> contentEnds = new ArrayList<>();
  private boolean doctype;
  private boolean internalSubset;

  private XhtmlScanner(String input) {
    this.input = input;
  }

  public static Result scan(String text) {
    XhtmlScanner scanner = new XhtmlScanner(text);
    scanner.run();
    // backfill deferred content ends; records are immutable
    List<Element> elements = new ArrayList<>(scanner.elements.size());
    // Indexes line up because startTag appends to elements and contentEnds together.
    for (int i = 0; i < scanner.elements.size(); i++) {
      Element e = scanner.elements.get(i);
      elements.add(new Element(e.name(), e.attributes(), e.start(), e.end(), e.selfClosing(), e.depth(),
          scanner.contentEnds.get(i)));
    }
    return new Result(List.copyOf(elements), List.copyOf(scanner.texts), List.copyOf(scanner.problems),
        scanner.doctype, scanner.internalSubset);
  }

  private void run() {
    int textStart = 0;
    while (pos < input.length()) {
      // Text is emitted only once the next '<' is found; when no '<' remains, the trailing text is
      // added after the loop.
      int lt = input.indexOf('<', pos);
      if (lt < 0) {
        break;
      }
      addText(textStart, lt);
      pos = lt;
      // The '<!--' and '<![CDATA[' checks must come before the DOCTYPE and bare '<!' branches,
      // which would otherwise take them, just as '</' must come before the start-tag branch.
      if (input.startsWith("<!--", pos)) {
        int end = input.indexOf("-->", pos + 4);
        pos = end < 0 ? fail("UNTERMINATED_COMMENT", "comment is not closed", input.length()) : end + 3;
      } else if (input.startsWith("<![CDATA[", pos)) {
        int end = input.indexOf("]]>", pos + 9);
        int contentEnd = end < 0 ? input.length() : end;
        // Empty CDATA yields no Text; an unterminated section still reports its content up to the
        // end of input, 9 being the length of '<![CDATA['.
        if (contentEnd > pos + 9) {
          texts.add(new Text(input.substring(pos + 9, contentEnd), pos + 9, contentEnd, open.peek()));
        }
        pos = end < 0 ? fail("UNTERMINATED_CDATA", "CDATA section is not closed", input.length()) : end + 3;
      } else if (input.startsWith("<!DOCTYPE", pos) || input.startsWith("<!doctype", pos)) {
        skipDoctype();
      } else if (input.startsWith("<?", pos)) {
        int end = input.indexOf("?>", pos + 2);
        pos = end < 0 ? fail("UNTERMINATED_PI", "processing instruction is not closed", input.length())
            : end + 2;
      } else if (input.startsWith("</", pos)) {
        endTag();
      } else if (input.startsWith("<!", pos)) {
        // Other declarations are skipped to the next '>' without regard to quotes.
        int end = input.indexOf('>', pos);
        pos = end < 0 ? input.length() : end + 1;
        problems.add(new Problem("XHTML_DECLARATION_IGNORED", "markup declaration ignored", lt));
      } else {
        startTag();
      }
      // Text restarts after the consumed construct, so comments, instructions and tags never
      // appear inside a Text.
      textStart = pos;
    }
    addText(textStart, input.length());
    // Elements still open at the end are closed at the input length, innermost first, each with
    // its own problem.
    while (!open.isEmpty()) {
      contentEnds.set(openIndex.pop(), input.length());
      problems.add(new Problem("XHTML_MALFORMED", "element <" + open.pop() + "> is not closed", input.length()));
    }
  }

  /**
   * Records the problem at the construct start, where pos still points, and returns the position
   * to jump to, so callers can write pos = fail(...) in one expression.
   */
  private int fail(String code, String message, int at) {
    problems.add(new Problem(code, message, pos));
    return at;
  }

  private void addText(int from, int to) {
    if (to > from) {
      texts.add(new Text(input.substring(from, to), from, to, open.peek()));
    }
  }

  /**
   * Example: for <!DOCTYPE x [<!ENTITY e "a>b">]> the '>' inside quotes and the one ending the
   * ENTITY (bracket depth 1) are passed over, and the scan stops at the final '>'.
   */
  private void skipDoctype() {
    doctype = true;
    // DOCTYPE may carry an internal subset with quoted strings and nested '<!ENTITY' declarations:
    // the declaration ends at the first '>' outside quotes and outside brackets. Entities declared
    // there are recorded nowhere and never expanded; an internal subset is only flagged.
    int i = pos + 9;
    char quote = 0;
    int bracket = 0;
    for (; i < input.length(); i++) {
      char c = input.charAt(i);
      if (quote != 0) {
        if (c == quote) {
          quote = 0;
        }
      } else if (c == '"' || c == '\'') {
        quote = c;
      } else if (c == '[') {
        bracket++;
        internalSubset = true;
      } else if (c == ']') {
        bracket--;
      } else if (c == '>' && bracket <= 0) {
        break;
      }
    }
    if (internalSubset) {
      problems.add(new Problem("XHTML_DTD_IGNORED",
          "DOCTYPE internal subset ignored: entities and DTDs are never loaded or expanded", pos));
    }
    // Without a closing '>' the cursor jumps to the end of input, so the remainder yields neither
    // text nor elements.
    pos = i < input.length() ? i + 1 : fail("UNTERMINATED_DOCTYPE", "DOCTYPE is not closed", input.length());
  }

  private void endTag() {
    int start = pos;
    int i = pos + 2;
    int nameStart = i;
    while (i < input.length() && isNameChar(input.charAt(i))) {
      i++;
    }
    String name = input.substring(nameStart, i);
    // Anything between the name and the next '>' is ignored.
    int gt = input.indexOf('>', i);
    pos = gt < 0 ? fail("XHTML_MALFORMED", "end tag is not closed", input.length()) : gt + 1;
    // Closing an element that is open deeper in the stack also closes everything above it: with
    // <div><p> open, </div> pops p with a not-closed problem, then div, and both content ends
    // become the offset of '</div>'. An end tag with no open match leaves the stack unchanged.
    if (open.contains(name)) {
      while (!open.isEmpty()) {
        String top = open.pop();
        contentEnds.set(openIndex.pop(), start);
        if (top.equals(name)) {
          break;
        }
        problems.add(new Problem("XHTML_MALFORMED", "element <" + top + "> is not closed before </"
            + name + ">", start));
      }
    } else {
      problems.add(new Problem("XHTML_MALFORMED", "unexpected end tag </" + name + ">", start));
    }
  }

  private void startTag() {
    int start = pos;
    int i = pos + 1;
    int nameStart = i;
    while (i < input.length() && isNameChar(input.charAt(i))) {
      i++;
    }
    String name = input.substring(nameStart, i);
    // A '<' without a name is dropped: scanning resumes right after it, and the '<' itself lands
    // in no Text.
    if (name.isEmpty()) {
      pos = start + 1;
      problems.add(new Problem("XHTML_MALFORMED", "'<' not followed by a name", start));
      return;
    }
    List<Attribute> attrs = new ArrayList<>();
    boolean selfClosing = false;
    // Reads attributes until '>' or '/>'; if neither appears, the element ends at the input
    // length.
    while (i < input.length()) {
      char c = input.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (c == '>') {
        i++;
        break;
      } else if (c == '/' && i + 1 < input.length() && input.charAt(i + 1) == '>') {
        selfClosing = true;
        i += 2;
        break;
      } else if (isNameChar(c)) {
        int attrStart = i;
        while (i < input.length() && isNameChar(input.charAt(i))) {
          i++;
        }
        String attrName = input.substring(attrStart, i);
        while (i < input.length() && Character.isWhitespace(input.charAt(i))) {
          i++;
        }
        if (i < input.length() && input.charAt(i) == '=') {
          i++;
          while (i < input.length() && Character.isWhitespace(input.charAt(i))) {
            i++;
          }
          if (i < input.length() && (input.charAt(i) == '"' || input.charAt(i) == '\'')) {
            char quoteChar = input.charAt(i);
            int valueStart = i + 1;
            int valueEnd = input.indexOf(quoteChar, valueStart);
            // An unclosed quote takes the rest of the input as the value, and i then stops at the
            // input length.
            if (valueEnd < 0) {
              problems.add(new Problem("XHTML_MALFORMED", "attribute value of " + attrName
                  + " is not closed", attrStart));
              valueEnd = input.length();
            }
            attrs.add(new Attribute(attrName, input.substring(valueStart, valueEnd), valueStart, valueEnd));
            i = Math.min(input.length(), valueEnd + 1);
          } else {
            problems.add(new Problem("XHTML_MALFORMED", "attribute " + attrName
                + " has an unquoted value", attrStart));
            // Unquoted values run to whitespace or '>', so in <a x=1/> the value is '1/' and the
            // tag is not self-closing.
            int valueStart = i;
            while (i < input.length() && !Character.isWhitespace(input.charAt(i)) && input.charAt(i) != '>') {
              i++;
            }
            attrs.add(new Attribute(attrName, input.substring(valueStart, i), valueStart, i));
          }
        } else {
          problems.add(new Problem("XHTML_MALFORMED", "attribute " + attrName + " has no value", attrStart));
          attrs.add(new Attribute(attrName, "", i, i));
        }
      } else {
        // Any other character is reported and skipped one at a time, so the scan keeps going.
        problems.add(new Problem("XHTML_MALFORMED", "unexpected character '" + c + "' in tag <" + name + ">", i));
        i++;
      }
    }
    pos = i;
    // depth is the size of the open stack before this element is pushed, and contentEnd starts as
    // the tag end, which stays final for self-closing tags.
    elements.add(new Element(name, List.copyOf(attrs), start, i, selfClosing, open.size(), i));
    contentEnds.add(i);
    // Self-closing elements never enter the open stack, so they cannot become a Text parent or be
    // closed by an end tag.
    if (!selfClosing) {
      open.push(name);
      openIndex.push(elements.size() - 1);
    }
  }

  /**
   * Character.isLetterOrDigit also admits non-ASCII letters and digits.
   */
  private static boolean isNameChar(char c) {
    return Character.isLetterOrDigit(c) || c == ':' || c == '-' || c == '_' || c == '.';
  }
}
