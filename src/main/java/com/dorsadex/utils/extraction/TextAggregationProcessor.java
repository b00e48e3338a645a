/*
 * Merges several tagged versions of the same text into one tagged text. Each version is normalized
 * and serialized through jsoup, then reduced to its answer-code tags. Every tag becomes a record
 * keyed by tag name, text and occurrence, positioned against the plain text of the first version.
 * Records are counted across versions, sorted by count, and restored by SkipTagTokenizer into the
 * first version with its answer-code tags removed; a record is skipped if it would cross one
 * already placed. Other static helpers filter by a confidence attribute, detect non-HTML tags,
 * convert markup to plain text and strip dynamic attributes.
 */
package com.dorsadex.utils.extraction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Holds only static members and constants; the private constructor prevents instances.
 */
public class TextAggregationProcessor {
    /**
     * Placeholder appended after tags whose data-value is an encoded non-breaking space, so an
     * empty cell still leaves a searchable string in the plain text; calculateRecordIndex searches
     * for it instead of the empty cell text.
     */
    public static final String NBSP = "n_b_s_p";
    // Matches tags whose data-value attribute holds an encoded &nbsp; (data-value="&amp;nbsp;")
    public static final String EMPTY_TAG_REGEXP = "<[^>]*data-value=['\"]\\&amp;nbsp;['\"][^>]*>";
    /**
     * Attribute read by filter; its value has the form "current/maximum", for example "2/3".
     */
    private static final String CONFIDENCE = "confidence";
    private static final String STRAIGHT_SLASH = "/";
    /**
     * Standard tag names; isTextContainsTags ignores these, so only other tag names count as tags.
     */
    private static final String HTML_TAGS = "a|abbr|acronym|address|applet|area|article|aside|audio|b|base|basefont|bdi|bdo|bgsound|big|blink|" +
            "blockquote|body|br|button|canvas|caption|center|cite|code|col|colgroup|content|data|datalist|dd|decorator" +
            "|del|details|dfn|dialog|dir|div|dl|dt|element|em|embed|fieldset|figcaption|figure|font|footer|form|frame|" +
            "frameset|h1|h2|h3|h4|h5|h6|head|header|hgroup|hr|html|i|iframe|img|input|ins|isindex|kbd|keygen|label|" +
            "legend|li|link|listing|main|map|mark|marquee|menu|menuitem|meta|meter|nav|nobr|noframes|noscript|object|" +
            "ol|optgroup|option|output|p|param|picture|plaintext|pre|progress|q|rp|rt|ruby|s|samp|script|section|select|" +
            "shadow|small|source|spacer|span|strike|strong|style|sub|summary|sup|table|tbody|td|template|textarea|tfoot|" +
            "th|thead|time|title|tr|track|tt|u|ul|var|video|wbr|xmp";
    private static final String OCR_TAGS = "formatting|line|page";
    // HTML tags together with OCR tags
    private static final String HTML_OCR_TAGS = "a|abbr|acronym|address|applet|area|article|aside|audio|b|base|basefont|bdi|bdo|bgsound|" +
            "big|blink|blockquote|body|br|button|canvas|caption|center|cite|code|col|colgroup|content|data|datalist|dd|" +
            "decorator|del|details|dfn|dialog|dir|div|dl|dt|element|em|embed|fieldset|figcaption|figure|font|footer|form|" +
            "frame|frameset|h1|h2|h3|h4|h5|h6|head|header|hgroup|hr|html|i|iframe|img|input|ins|isindex|kbd|keygen|label|" +
            "legend|li|link|listing|main|map|mark|marquee|menu|menuitem|meta|meter|nav|nobr|noframes|noscript|object|ol|" +
            "optgroup|option|output|p|param|picture|plaintext|pre|progress|q|rp|rt|ruby|s|samp|script|section|select|" +
            "shadow|small|source|spacer|span|strike|strong|style|sub|summary|sup|table|tbody|td|template|textarea|tfoot|" +
            "th|thead|time|title|tr|track|tt|u|ul|var|video|wbr|xmp|formatting|line|page";
    // New line list
    private static final String BLOCK_ELEMENTS = "address|article|aside|audio|blockquote|canvas|dd|div|dl|fieldset|figcaption|figure|footer|form|" +
            "h1|h2|h3|h4|h5|h6|header|hgroup|li|noscript|ol|output|p|pre|section|table|tfoot|tr|ul|video";
    // Remove list
    private static final String INLINE_ELEMENTS = "a|abbr|acronym|applet|area|b|base|basefont|bdi|bdo|bgsound|big|blink|body|button|caption|center|" +
            "cite|code|col|colgroup|content|data|datalist|decorator|del|details|dfn|dialog|dir|dt|element|em|embed|font|" +
            "frame|frameset|head|hr|html|i|iframe|img|input|ins|isindex|kbd|keygen|label|legend|link|listing|main|map|" +
            "mark|marquee|menu|menuitem|meta|meter|nav|nobr|noframes|object|optgroup|option|param|picture|plaintext|" +
            "progress|q|rp|rt|ruby|s|samp|script|select|shadow|small|source|spacer|span|strike|strong|style|sub|summary|" +
            "sup|tbody|template|textarea|thead|time|title|track|tt|u|var|wbr|xmp";
    // Transition list
    private static final String TRANSITION_ELEMENTS = "br";
    // Technical list
    private static final String BOX_ELEMENTS = "td|th";

    /**
     * Split once at class load; used as exclusion lists by cleanupTags and collectDocumentTags.
     */
    private static final List<String> HTML_TAGS_LIST = Arrays.asList(StringUtils.split(HTML_TAGS, "|"));
    private static final List<String> HTML_OCR_TAGS_LIST = Arrays.asList(StringUtils.split(HTML_OCR_TAGS, "|"));

    /**
     * Matches an opening, closing or self-closing tag of any listed name, ignoring case. The \b
     * stops a short name from matching a longer tag, so the inline entry "b" leaves "<blockquote>"
     * alone.
     */
    private static final String CLEANUP_ELEMENT_PLACEHOLDER = "(?i)</?(%s)\\b[^>]*>";
    /**
     * Matches any opening or closing tag whose name does not begin with one of the listed names;
     * cleanupHtmlTags fills in the answer codes, so only their tags survive.
     */
    private static final String EXCLUDING_CLEANUP_PLACEHOLDER = "(?i)</?(?!%s)\\b[^>]*>";
    /**
     * The separate open-only and close-only forms let block and cell elements drop their start tag
     * but turn their end tag into a line break or a space.
     */
    private static final String CLEANUP_OPEN_NODE_PLACEHOLDER = "(?i)<(%s)\\b[^>]*>";
    private static final String CLEANUP_CLOSE_NODE_PLACEHOLDER = "(?i)</(%s)\\b[^>]*>";

    private TextAggregationProcessor() {
    }

    /**
     * Same as the three-argument form with includeConfidence set to true.
     */
    public static String process(List<String> documents, Set<String> answerCodes) {
        return process(documents, answerCodes, true);
    }

    /**
     * Precondition: at least one document. The first document supplies the text and its other
     * markup. Every document, including the first, contributes only its answer-code tags, which
     * are matched to the first document's plain text by tag name, text and occurrence.
     */
    public static String process(List<String> documentsOrig, Set<String> answerCodes, boolean includeConfidence) {

        if (documentsOrig == null || documentsOrig.isEmpty()) {
            throw new IllegalArgumentException("Empty tagged texts");
        }

        // Each document gets the same placeholder insertion and jsoup round trip, so all versions
        // share one serialization before their tags are compared.
        List<String> documents = new LinkedList<>();
        for (String docOrig : documentsOrig) {
            String document = modifyOriginalDocument(docOrig);
            Document doc = parseDocument(document);
            document = encodeXmlCharactersInAttributesAfterJSoup(doc.html(), doc);
            documents.add(document);
        }

        // The first normalized document is parsed and serialized once more to become the base; its
        // plain text is the coordinate space for every record index.
        Document parsedDocument = parseDocument(documents.get(0));
        String baseDocument = parsedDocument.html();
        baseDocument = encodeXmlCharactersInAttributesAfterJSoup(baseDocument, parsedDocument);
        // After this step the documents hold only answer-code tags, so collectDocumentTags sees no
        // formatting markup.
        documents = cleanupHtmlTags(documents, answerCodes);

        String plainDoc = stripTags(baseDocument);
        AggregationStatistics aggregationStatistics = new AggregationStatistics(plainDoc);

        for (String doc : documents) {
            aggregationStatistics.addDocumentStats(collectDocumentTags(doc));
        }

        // Groups come back with the highest count first, then the longest text.
        List<ConfidenceStatistics> confidenceStatistics = aggregationStatistics.getSortedMajorityStats();

        // The base keeps its other markup but loses its answer-code tags; the tokenizer re-adds
        // the winning tags into this text.
        String cleanedDocument = cleanupExtractionTags(baseDocument, answerCodes);
        SkipTagTokenizer tokenizer = new SkipTagTokenizer(cleanedDocument, documents.size(), includeConfidence);
        List<TagRecord> addedList = new ArrayList<>();
        // Records arrive in sorted order, so a higher-count tag claims its span first. A later
        // record is tried only if it nests in or stays apart from each restored one, and it joins
        // addedList only when restoreTag reports success.
        for (ConfidenceStatistics statistics : confidenceStatistics) {
            for (TagRecord tagRecord : statistics.getTagRecords()) {
                if (safeToAdd(tagRecord, addedList)) {
                    boolean added = tokenizer.restoreTag(tagRecord, addedList);
                    if (added) {
                        addedList.add(tagRecord);
                    }
                }
            }
        }
        return tokenizer.processedDoc();
    }

    /**
     *  Use process(List<String> document method)
     */
    @Deprecated
    public static String filter(String document, double confidenceThreshold) {
        // The XML parser keeps custom tag names as written instead of applying HTML rules.
        Document doc = Jsoup.parse(document, StandardCharsets.UTF_8.name(), Parser.xmlParser());
        Elements elementsWithConfidence = doc.getElementsByAttribute(CONFIDENCE);
        if (elementsWithConfidence == null || elementsWithConfidence.isEmpty()) {
            return document;
        }

        // Inner tags first, so an unwrapped outer tag keeps their outcome; no pretty print inside unwrapped tags
        Collections.reverse(elementsWithConfidence);
        doc.outputSettings().prettyPrint(false);
        for (Element element : elementsWithConfidence) {
            String confidenceAttrValue = element.attr(CONFIDENCE);
            String[] confidenceValues = confidenceAttrValue.split(STRAIGHT_SLASH);
            // Requires the "x/y" form: without a slash, index 1 throws
            // ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
            double currentConfidence = Double.parseDouble(confidenceValues[0]);
            double maxCurrentConfidence = Double.parseDouble(confidenceValues[1]);

            // Confidence as a percentage of the maximum confidence
            double confidencePercentage = (currentConfidence / maxCurrentConfidence) * 100.0;
            // Example: "2/3" gives about 66.7, so with threshold 70 the element is unwrapped,
            // replaced by a DataNode holding its inner markup, which is written out unescaped.
            // "0/0" gives NaN, which never compares below the threshold, so that element stays.
            if (confidencePercentage < confidenceThreshold) {
                element.replaceWith(new DataNode(element.html(), StringUtils.EMPTY));
            }
            // Removed from every element, kept or unwrapped; for an unwrapped one this only
            // changes the detached element.
            element.removeAttr(CONFIDENCE);
        }
        return doc.html();
    }

    /**
     * True when removing every tag whose name is not in HTML_TAGS changes the length, meaning at
     * least one such tag is present; null gives false.
     */
    public static boolean isTextContainsTags(String document) {
        return document != null && document.length() != cleanupTags(document, HTML_TAGS_LIST).length();
    }

    /**
     * Same check, except formatting, line and page tags also do not count.
     */
    public static boolean isTextContainsTagsExcludeHtmlOcr(String document) {
        return document != null && document.length() != cleanupTags(document, HTML_OCR_TAGS_LIST).length();
    }

    /**
     * Appends the NBSP placeholder after tags whose data-value is an encoded &nbsp;
     */
    private static String modifyOriginalDocument(String docOrig) {
        // "$0" keeps the matched tag and puts the placeholder right after it, so the cell's text
        // in the plain document becomes n_b_s_p.
        String document = docOrig.replaceAll(EMPTY_TAG_REGEXP, "$0" + NBSP);

        // Adds a line break after each self-closing manual answer tag
        Matcher matcher = PATTERN_META_MANUAL_ANSWER.matcher(document);
        // Group one is the tag up to its closing "/>", group two is the "/>" with any space before
        // it; both are written back unchanged, followed by a newline.
        document = matcher.replaceAll("$1$2\n");
        return document;
    }

    private static List<String> cleanupHtmlTags(List<String> docs, Set<String> answerCodes) {
        List<String> result = new ArrayList<>();
        // Codes are joined unescaped into the lookahead, so each code acts as a regex fragment.
        String cleanupRegex = String.format(EXCLUDING_CLEANUP_PLACEHOLDER, StringUtils.join(answerCodes, "|"));
        for (String doc : docs) {
            result.add(doc.replaceAll(cleanupRegex, StringUtils.EMPTY));
        }
        return result;
    }

    /**
     * True only when the new record nests in or stays apart from every record already restored; an
     * empty list accepts anything.
     */
    private static boolean safeToAdd(TagRecord newRecord, List<TagRecord> addedRecords) {
        for (TagRecord oldRecord : addedRecords) {
            if (!validatePair(newRecord, oldRecord)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Order matters: inline tags vanish, a block start vanishes and its end becomes a newline, a
     * cell end becomes a space, br becomes a newline, then any remaining tag is dropped. Example:
     * "<p>a<b>x</b></p><p>b</p>" becomes "ax\nb\n", which normalizeOutput trims to "ax\nb".
     */
    public static String removeAllTags(String document) {
        String result = document;

        // Remove inline elements
        result = processCleanupRule(result, CLEANUP_ELEMENT_PLACEHOLDER, INLINE_ELEMENTS, StringUtils.EMPTY);

        // Process new line/line break elements
        result = processCleanupRule(result, CLEANUP_OPEN_NODE_PLACEHOLDER, BLOCK_ELEMENTS, StringUtils.EMPTY);
        result = processCleanupRule(result, CLEANUP_CLOSE_NODE_PLACEHOLDER, BLOCK_ELEMENTS, "\n");

        // Process box elements
        result = processCleanupRule(result, CLEANUP_OPEN_NODE_PLACEHOLDER, BOX_ELEMENTS, StringUtils.EMPTY);
        result = processCleanupRule(result, CLEANUP_CLOSE_NODE_PLACEHOLDER, BOX_ELEMENTS, StringUtils.SPACE);

        // Process transition elements
        result = processCleanupRule(result, CLEANUP_ELEMENT_PLACEHOLDER, TRANSITION_ELEMENTS, "\n");

        // Delete all the rest tags
        result = result.replaceAll("<[^>]*>", StringUtils.EMPTY);

        return normalizeOutput(result);
    }

    /**
     * Removes the class, tagorder, title and data-original-title attributes from tagged text.
     */
    public static String cleanDynamicAttributesFromTaggedText(String taggedText) {
        // Only exact spellings with a leading space and double quotes are removed: class only when
        // its value is exactly extraction-tag, tagorder only with a digit value, and title or
        // data-original-title with any value free of double quotes.
        return taggedText == null
                ? null
                : taggedText.replace(" class=\"extraction-tag\"", StringUtils.EMPTY)
                .replaceAll(" tagorder=\"\\d+\"", StringUtils.EMPTY)
                .replaceAll(" title=\"[^\"]*\"", StringUtils.EMPTY)
                .replaceAll(" data-original-title=\"[^\"]*\"", StringUtils.EMPTY);
    }

    /**
     * Each span runs from index to index + length - 1 in the plain text. Disjoint or nested spans
     * pass; crossing spans fail. Example: "abc" at 5 spans 5..7 and "cdef" at 6 spans 6..9, so
     * they cross and the result is false, while 5..7 against 4..9 nests and gives true. Equal
     * spans count as nested.
     */
    private static boolean validatePair(TagRecord tr1, TagRecord tr2) {
        int a1 = tr1.getIndex();
        int b1 = a1 + tr1.getText().length() - 1;
        int a2 = tr2.getIndex();
        int b2 = a2 + tr2.getText().length() - 1;

        return
                a1 > b2 ||  // A - - -
                        b1 < a2 ||      // - - - B
                        (a1 >= a2 && b1 <= b2) || // A - B -
                        (a1 <= a2 && b1 >= b2);        // - A B -
    }

    /**
     * Collects every element, with none excluded.
     */
    public static List<TagRecord> collectDocumentTags(String doc) {
        return collectDocumentTags(doc, Collections.emptyList());
    }

    public static List<TagRecord> collectDocumentTagsExcludeHtmlOcr(String doc) {
        return collectDocumentTags(doc, HTML_OCR_TAGS_LIST);
    }

    private static Document parseDocument(String doc) {
        // Pretty print is off, so serialization adds no line breaks or indentation that would
        // shift plain-text offsets between documents; extended escape mode writes named entities.
        Document document = Jsoup.parse(doc, StandardCharsets.UTF_8.name(), Parser.xmlParser());
        Document.OutputSettings settings = document.outputSettings();
        settings.prettyPrint(false);
        settings.escapeMode(Entities.EscapeMode.extended);
        return document;
    }

    /**
     * Walks the elements in document order. For each one it finds the raw start of its tag and
     * strips tags from the lowercased text before that point. It sets the occurrence as prior
     * matches of the element's text plus one, and the index as the last character before the tag.
     */
    private static List<TagRecord> collectDocumentTags(String doc, List<String> excludedTags) {
        String lowerDoc = doc.toLowerCase();
        List<TagRecord> result = new ArrayList<>();

        Map<String, Integer> tagStartIndexes = new HashMap<>();

        for (TagRecord tagRecord : getAllTagRecords(doc, excludedTags)) {
            // Each element needs a matching "<name" in the raw text after the previous one of that
            // name; otherwise -1 comes back and substring(0, -1) throws.
            int tagIndex = findTagIndex(doc, tagStartIndexes, tagRecord);
            String plainAnteriorText = stripTags(lowerDoc.substring(0, tagIndex));
            tagRecord.setOccurrence(calculateOccurrence(plainAnteriorText, tagRecord.getText()));
            // A provisional position; AggregationStatistics replaces it with one found in the base
            // plain text.
            tagRecord.setIndex(plainAnteriorText.length() - 1);
            tagStartIndexes.put(tagRecord.getTagName(), tagIndex);

            // Relies on TagRecord.equals: an equal record is not added again, but its tab numbers
            // join the earlier record's.
            int resultIndex = result.indexOf(tagRecord);
            if (resultIndex == -1) {
                result.add(tagRecord);
            } else {
                result.get(resultIndex).getTabNumbers().addAll(tagRecord.getTabNumbers());
            }
        }
        return result;
    }

    private static List<TagRecord> getAllTagRecords(String doc, List<String> excludedTags) {
        Document document = parseDocument(doc);
        Elements elements = document.getAllElements();

        List<TagRecord> allRecords = new ArrayList<>();
        for (Element e : elements) {
            String tagName = e.tagName();
            // The Document itself appears in getAllElements as "#root" and is skipped.
            if ("#root".equals(tagName) || excludedTags.contains(tagName)) continue;

            // Read before getTagAttributes removes this attribute from the element.
            String tabnumber = e.attr(ExtractConstants.ATTR_TAGGED_TABNUMBER);
            String tagAttributes = getTagAttributes(e);
            String text = getOriginalText(e);
            allRecords.add(new TagRecord(tagName, tagAttributes, text, tabnumber));
        }
        return allRecords;
    }

    private static int findTagIndex(String doc, Map<String, Integer> tagStartIndexes, TagRecord tagRecord) {
        // The search starts one past the last start found for this tag name, so the n-th element
        // of a name maps to the n-th "<name" in the text. The \b stops a match inside a longer
        // name, closing tags never match because "/" follows "<", and the search is case-sensitive
        // on the raw text.
        int fromIndex = tagStartIndexes.getOrDefault(tagRecord.getTagName(), -1) + 1;
        Pattern pattern = Pattern.compile("<" + tagRecord.getTagName() + "\\b[^>]*");
        Matcher matcher = pattern.matcher(doc);
        return matcher.find(fromIndex) ? matcher.start() : -1;
    }

    /**
     * Encode '<' and '>' symbols after Jsoup parsing.
     * For example, there are some value attributes in the `meta-manual-answer` tag,
     * that have xml escape characters.
     */
    private static String encodeXmlCharactersInAttributesAfterJSoup(String baseDocument, Document parsedDocument) {
        // For each element whose attribute values hold '<' or '>', its serialized attribute string
        // is replaced in the document text by an encoded copy; String.replace changes every
        // occurrence, so identical attribute strings elsewhere are encoded too.
        Elements allElements = parsedDocument.getAllElements();
        for (Element element : allElements) {
            baseDocument = encodeElementAttributesInDocument(baseDocument, element);
        }
        return baseDocument;
    }

    private static String encodeElementAttributesInDocument(String baseDocument, Element element) {
        boolean needForceEncoding = hasElementAttributeForForceEncoding(element);

        if (!needForceEncoding) return baseDocument;

        // Works only where this serialized form matches the text of the document exactly.
        String attributes = element.attributes().toString();
        String encodedAttributes = encodeAttributes(attributes);
        return baseDocument.replace(attributes, encodedAttributes);
    }

    private static String getTagAttributes(Element e) {
        // Keeps the tab number out of the attribute string, since the record carries it
        // separately.
        e.removeAttr(ExtractConstants.ATTR_TAGGED_TABNUMBER);
        String attributes = e.attributes().toString();

        boolean needForceEncoding = hasElementAttributeForForceEncoding(e);
        if (!needForceEncoding) return attributes;

        return encodeAttributes(attributes);
    }

    private static String encodeAttributes(String attributes) {
        // Only these two characters are encoded; an existing "&" is left as it is.
        return attributes.replace(">", "&gt;").replace("<", "&lt;");
    }

    private static boolean hasElementAttributeForForceEncoding(Element e) {
        for (Attribute attr : e.attributes()) {
            if (StringUtils.containsAny(attr.getValue(), FORCE_ENCODED_XML_CHARACTERS)) {
                return true;
            }
        }
        return false;
    }

    private static String getOriginalText(Element cell) {
        // The inner markup with all tags stripped; entities stay as jsoup wrote them.
        return stripTags(cell.html());
    }

    /**
     * Counts non-overlapping matches, resuming after the end of each hit, and returns the ordinal
     * of the next match. Example: "a b a " with target "a" finds 2 and returns 3; "aaa" with "aa"
     * finds 1 and returns 2. An empty target returns 0.
     */
    private static int calculateOccurrence(String text, String target) {
        if (target.isEmpty()) {
            return 0;
        }
        int count = 0, index = 0;
        while (index != -1) {
            index = text.indexOf(target, index);
            if (index > -1) {
                index = index + target.length();
                count++;
            }
        }
        return ++count;
    }

    private static String stripTags(String html) {
        // Removes each "<...>" run; a bare "<" with no later ">" is kept.
        return html.replaceAll("<[^>]*>", StringUtils.EMPTY);
    }

    /**
     * Tag names come from a jsoup parse, but removal runs on the raw string, so one regex per name
     * removes all of that name's opening, closing and self-closing tags, ignoring case.
     */
    private static String cleanupTags(String doc, List<String> excludedTags) {
        Set<String> extractionTags = new HashSet<>();
        Elements elements = Jsoup.parse(doc, StandardCharsets.UTF_8.name(), Parser.xmlParser()).getAllElements();
        for (Element element : elements) {
            if (!excludedTags.contains(element.nodeName())) {
                extractionTags.add(element.nodeName());
            }
        }

        for (String tag : extractionTags) {
            String replaceRegex = String.format(CLEANUP_ELEMENT_PLACEHOLDER, tag);
            doc = doc.replaceAll(replaceRegex, StringUtils.EMPTY);
        }

        return doc;
    }

    /**
     * Removes every tag of each answer code and keeps the text between them.
     */
    private static String cleanupExtractionTags(String doc, Set<String> extractionTags) {
        for (String tag : extractionTags) {
            String replaceRegex = String.format(CLEANUP_ELEMENT_PLACEHOLDER, tag);
            doc = doc.replaceAll(replaceRegex, StringUtils.EMPTY);
        }

        return doc;
    }

    private static String processCleanupRule(String document, String regexpPlaceholder, String cleanupElements, String replaceChar) {
        String cleanupRegex = String.format(regexpPlaceholder, cleanupElements);
        return document.replaceAll(cleanupRegex, replaceChar);
    }

    /**
     * Post process for the output. Used to remove extra spaces and new lines.
     */
    private static String normalizeOutput(String doc) {
        // Spaces before a newline go first, then runs of newlines collapse. Example: "a \n\n\nb"
        // becomes "a\n\n\nb" and then "a\nb". Entities are decoded afterwards, so a space decoded
        // from &nbsp; before a newline stays.
        return doc
                .replace(" \n", "\n")
                .replaceAll("\\n[\\n]+", "\n")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .trim();
    }

    private static final String TAG_META_MANUAL_ANSWER = "meta-manual-answer";
    /**
     * The tag name is a compile-time constant, so it is available when this pattern is built
     * during class initialization.
     */
    private static final Pattern PATTERN_META_MANUAL_ANSWER = createMetaManualAnswerPattern();

    private static Pattern createMetaManualAnswerPattern() {
        return Pattern.compile(
                "(<" + Pattern.quote(TAG_META_MANUAL_ANSWER) + "[^>]*)(\\s*/>)");
    }

    /**
     * An attribute value holding either character triggers encoding.
     */
    private static final char[] FORCE_ENCODED_XML_CHARACTERS = {'>', '<'};

    /**
     * Groups the tag records of all documents by tag name, text and occurrence, and each record
     * added to a group counts as one vote; positions are fixed against the lowercased plain text
     * of the base document.
     */
    static class AggregationStatistics {
        private String plainDoc;

        /**
         * Keyed by tagName, text and occurrence, none of which change after construction, so hash
         * codes stay fixed while the count and tab numbers change.
         */
        private Set<ConfidenceStatistics> confidenceStats = new HashSet<>();

        AggregationStatistics(String plainDoc) {
            this.plainDoc = plainDoc.toLowerCase();
        }

        List<ConfidenceStatistics> getSortedMajorityStats() {
            List<ConfidenceStatistics> confidenceStatistics = new ArrayList<>(confidenceStats);

            // Each record receives its group's final count and merged tab numbers before sorting.
            for (ConfidenceStatistics ms : confidenceStatistics) {
                for (TagRecord tagRecord : ms.getTagRecords()) {
                    tagRecord.setConfidence(ms.getConfidence());
                    tagRecord.setTabIndexes(ms.getTabNumbers());
                }
            }

            // Higher count first, then longer text, then tag name; entries equal on all three keep
            // the HashSet's iteration order, because List.sort is stable.
            confidenceStatistics.sort((o1, o2) -> {
                if (o1.getConfidence() > o2.getConfidence()) {
                    return -1;
                }
                if (o1.getConfidence() < o2.getConfidence()) {
                    return 1;
                }
                if (o1.getText().length() < o2.getText().length()) {
                    return 1;
                }
                if (o1.getText().length() > o2.getText().length()) {
                    return -1;
                }
                return o1.getTagName().compareTo(o2.getTagName());
            });

            return confidenceStatistics;
        }

        void addDocumentStats(List<TagRecord> tagRecords) {
            for (TagRecord tr : tagRecords) {
                // A record whose occurrence cannot be found in the base text gets -1 and is
                // dropped.
                int index = calculateRecordIndex(tr);
                if (index == -1) {
                    continue;
                }
                // The index now points into the base plain text, so records from all documents
                // share coordinates.
                tr.setIndex(index);

                ConfidenceStatistics currentMajority = fetchStatistic(tr);
                if (currentMajority == null) {
                    currentMajority = new ConfidenceStatistics(tr);
                    confidenceStats.add(currentMajority);
                } else {
                    currentMajority.updateTabNumbers(tr.getTabNumbers());
                }
                currentMajority.getTagRecords().add(tr);
                // The count rises for every record added to the group.
                currentMajority.setConfidence(currentMajority.getConfidence() + 1);
            }
        }

        private ConfidenceStatistics fetchStatistic(TagRecord tr) {
            for (ConfidenceStatistics statistics : confidenceStats) {
                if (statistics.isTheSameTag(tr)) {
                    return statistics;
                }
            }
            return null;
        }

        /**
         * Finds the occurrence-th match of the text in the base plain text and returns its start.
         * Unlike calculateOccurrence, it steps forward by one, so matches may overlap. Example:
         * "abab" with "ab" and occurrence 2 matches at 0 and 2 and returns 2. Occurrence 0 skips
         * the loop and returns -1, and so does having fewer matches than the occurrence.
         */
        int calculateRecordIndex(TagRecord tagRecord) {
            int index = 0;
            int counter = 0;

            // An empty cell is located by the placeholder that modifyOriginalDocument inserted
            // after its tag.
            String recordText = tagRecord.isEmptyCell() ? NBSP : tagRecord.getText();
            while ((index != -1) && (counter < tagRecord.getOccurrence())) {
                index = plainDoc.indexOf(recordText, index);
                if (index != -1) {
                    index = index + 1;
                    counter++;
                }
            }
            if (index != -1) {
                return index - 1;
            }
            return -1;
        }
    }

    /**
     * One group per tag name, text and occurrence; it holds the vote count, the merged tab numbers
     * and the records that voted.
     */
    private static class ConfidenceStatistics {
        private String tagName;
        private String text;
        private Set<Integer> tabNumbers = new HashSet<>();
        private int confidence = 0;
        private Set<TagRecord> tagRecords = new HashSet<>();
        private int occurrence;

        ConfidenceStatistics(TagRecord tr) {
            this.tagName = tr.getTagName();
            this.text = tr.getText();
            this.tabNumbers.addAll(tr.getTabNumbers());
            this.occurrence = tr.getOccurrence();

        }

        int getConfidence() {
            return confidence;
        }

        void setConfidence(int confidence) {
            this.confidence = confidence;
        }

        String getTagName() {
            return tagName;
        }

        String getText() {
            return text;
        }

        Set<Integer> getTabNumbers() {
            return tabNumbers;
        }

        int getOccurrence() {
            return occurrence;
        }

        void updateTabNumbers(Set<Integer> newTabNumbers) {
            tabNumbers.addAll(newTabNumbers);
        }

        Set<TagRecord> getTagRecords() {
            return tagRecords;
        }

        /**
         * Uses the same key as equals; fetchStatistic scans groups linearly with it.
         */
        boolean isTheSameTag(TagRecord tag) {
            return getTagName().equals(tag.getTagName()) &&
                    getText().equals(tag.getText()) &&
                    getOccurrence() == tag.getOccurrence();

        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ConfidenceStatistics)) return false;

            ConfidenceStatistics that = (ConfidenceStatistics) o;

            if (!Objects.equals(tagName, that.tagName)) return false;
            if (!Objects.equals(text, that.text)) return false;
            return occurrence == that.occurrence;

        }

        @Override
        public int hashCode() {
            int result = (tagName != null ? tagName.hashCode() : 0);
            result = 31 * result + (text != null ? text.hashCode() : 0);
            result = 31 * result + occurrence;
            return result;
        }
    }
}
