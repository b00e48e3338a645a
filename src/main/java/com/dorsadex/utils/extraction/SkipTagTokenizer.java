/*
 * Rewrites an HTML-like document by wrapping chosen occurrences of text in new tags while keeping
 * the existing markup. restoreTag finds the requested occurrence of a record's text with a
 * character cursor that skips everything from '<' to '>', so a match may span existing tags. It
 * then widens the span over the markup of earlier added tags that share its start or end, balances
 * unmatched tags between the span and its surroundings, and wraps the result. The cursor and
 * lookup fields carry the match between these steps and are reset after each call. Each call works
 * on the document produced by earlier calls, and processedDoc returns the final text.
 */
package com.dorsadex.utils.extraction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SkipTagTokenizer {
    private static final Logger logger = LoggerFactory.getLogger(SkipTagTokenizer.class);

    /**
     * Replaced after each successful restoreTag, so later lookups search text that has already
     * been wrapped.
     */
    private String doc;
    private final int docCount;
    private final boolean includeConfidence;
    /**
     * cursor is the current character index, or -1 before the start and after the end; lookup is
     * the index of the last character matched by matches.
     */
    private int cursor = -1;
    private int lookup = -1;

    SkipTagTokenizer(String doc, int docCount, boolean includeConfidence) {
        this.doc = doc;
        this.docCount = docCount;
        this.includeConfidence = includeConfidence;
    }

    /**
     * Returns false and leaves the document unchanged when the text has fewer occurrences than
     * requested.
     */
    boolean restoreTag(TagRecord tagRecord, List<TagRecord> addedTags) {
        if (!lookupOccurrence(tagRecord.getText(), tagRecord.getOccurrence())) {
            reset();
            return false;
        }

        // After a successful lookup, cursor holds the first matched character and lookup holds the
        // last one, both inclusive.
        int beginIndex = cursor;
        int endIndex = lookup;

        //Should collect extrude tags before start processing
        ExtrudeTags extrudeTags = collectExtrudeTags(tagRecord, addedTags);
        if (!extrudeTags.isEmpty()) {
            beginIndex = processOpeningExtrudeTags(doc, beginIndex, extrudeTags);
            endIndex = processClosingExtrudeTags(doc, endIndex, extrudeTags);
        }

        // For the document "a<b>bc</b>" and the text "abc", the match covers 0..5, giving prefix
        // "", tagged "a<b>bc" and suffix "</b>"; normalizeAndRestore then pulls "</b>" into the
        // block, so the new tag wraps "a<b>bc</b>".
        String prefix = doc.substring(0, beginIndex);
        String tagged = doc.substring(beginIndex, endIndex + 1);
        String suffix = endIndex != doc.length() - 1 ? doc.substring(endIndex + 1) : "";

        doc = normalizeAndRestore(tagRecord, prefix, tagged, suffix);

        // Clearing cursor sends the next lookup back to the document start, where the first
        // hasNext steps onto index 0.
        reset();

        return true;
    }

    String processedDoc() {
        if (doc != null) {
            // NBSP is applied as a regular expression, and every match of it is removed.
            doc = doc.replaceAll(TextAggregationProcessor.NBSP, "");
        }
        return doc;
    }

    private int processOpeningExtrudeTags(String document, int beginIndex, ExtrudeTags extrudeTags) {
        int result = beginIndex;
        String partOfDocument = document.substring(0, beginIndex);
        List<TagEntry> tags = extractDocumentTags(partOfDocument);
        // Walks the tags before the match from nearest to farthest. For each tag whose name is in
        // the opening counts, it moves the start onto that tag's '<'; tags are matched by name
        // only.
        for (int i = tags.size() - 1; i >= 0; i--) {
            TagEntry tagEntry = tags.get(i);

            if (extrudeTags.removeOpeningTag(tagEntry)) {
                // For an opening tag, startIndex is the first character of the name, so one less
                // lands on '<'.
                result = tagEntry.getStartIndex() - 1;
                // Stops once every expected opening tag has been consumed, leaving tags that are
                // farther away outside the span.
                if (extrudeTags.openingTags.isEmpty()) {
                    return result;
                }
            }
        }
        return result;
    }

    private int processClosingExtrudeTags(String document, int endIndex, ExtrudeTags extrudeTags) {
        int result = endIndex;
        // Tag positions found below are relative to this substring.
        String partOfDocument = endIndex != document.length() - 1 ? document.substring(endIndex + 1) : "";

        List<TagEntry> tags = extractDocumentTags(partOfDocument);
        // Scans forward from the end of the match and extends the span to the '>' of each expected
        // closing tag.
        for (TagEntry tagEntry : tags) {
            if (extrudeTags.removeClosingTag(tagEntry)) {
                // +1 because the part of document starts right after endIndex
                result = endIndex + tagEntry.getEndIndex() + 1;
                if (extrudeTags.closingTags.isEmpty()) {
                    return result;
                }
            }
        }

        return result;
    }

    private String normalizeAndRestore(TagRecord tagRecord, String prefix, String taggedBlock, String suffix) {
        List<TagEntry> tags = extractDocumentTags(taggedBlock);

        Deque<TagEntry> openingTags = new ArrayDeque<>();
        Deque<TagEntry> closingTags = new ArrayDeque<>();

        // Pairs the tags inside the block. What remains are closing tags whose opening lies before
        // the block and opening tags whose closing lies after it.
        populateOpenCloseTags(tags, openingTags, closingTags);

        // Deque iteration starts at the most recently pushed entry. A closing tag whose opening
        // sits at the very end of the prefix pulls that opening into the block; otherwise the last
        // copy of the opening in the prefix and the first copy of the closing in the block are
        // both dropped.
        for (TagEntry closing : closingTags) {
            int index = endStick(prefix, closing);
            if (index != -1) {
                taggedBlock = prefix.substring(index) + taggedBlock;
                prefix = prefix.substring(0, index);
            } else {
                TagEntry opening = new TagEntry(closing.getTagName(), TagType.OPENING);
                prefix = removeTagDesc(prefix, opening);
                taggedBlock = removeTagAsc(taggedBlock, closing);
            }
        }

        // Mirrors the loop above for opening tags. If the suffix starts with the matching closing
        // tag, that tag is pulled into the block; otherwise the last copy of the opening in the
        // block and the first matching closing tag in the suffix are removed.
        for (TagEntry opening : openingTags) {
            int index = startStick(suffix, opening);
            if (index != -1) {
                taggedBlock = taggedBlock + suffix.substring(0, index + 1);
                suffix = index != suffix.length() - 1 ? suffix.substring(index + 1) : "";
            } else {
                TagEntry closing = new TagEntry(opening.getTagName(), TagType.CLOSING);
                taggedBlock = removeTagDesc(taggedBlock, opening);
                suffix = removeTagAsc(suffix, closing);
            }
        }

        return prefix + wrapMatchedSequence(tagRecord, taggedBlock) + suffix;
    }

    private void populateOpenCloseTags(List<TagEntry> tags, Deque<TagEntry> openingTags, Deque<TagEntry> closingTags) {
        for (TagEntry tag : tags) {
            // Self-closing tags need no partner and are ignored.
            if (tag.getTagType() == TagType.SELF_CLOSING) {
                continue;
            }

            if (tag.getTagType() == TagType.CLOSING) {
                // Names are compared case-insensitively, but only with the top of the opening
                // stack; a closing tag that differs from the top stays unmatched even if an older
                // opening with that name lies lower in the stack.
                if (!openingTags.isEmpty() && openingTags.peek().getTagName().equalsIgnoreCase(tag.getTagName())) {
                    openingTags.pop();
                } else {
                    closingTags.push(tag);
                }
            } else {
                openingTags.push(tag);
            }
        }
    }

    private List<TagEntry> extractDocumentTags(String doc) {
        List<TagEntry> tags = new ArrayList<>();
        int slide = 0;

        while (slide != -1) {
            slide = doc.indexOf('<', slide);
            if (slide != -1) {
                if (doc.charAt(slide + 1) == '/') {
                    tags.add(extractTag(doc, slide + 2, TagType.CLOSING));
                } else {
                    int backSlashIndex = doc.indexOf("</", slide);
                    int closeIndex = doc.indexOf('>', slide);

                    // A '/' just before the next '>' marks a self-closing tag. Otherwise '<'
                    // counts as an opening tag only when its '>' comes before the next "</", so a
                    // stray '<' in text that is followed by a closing tag is skipped.
                    if (closeIndex > 0 && doc.charAt(closeIndex - 1) == '/') {
                        tags.add(extractTag(doc, slide + 1, TagType.SELF_CLOSING));
                    } else if (backSlashIndex == -1 || backSlashIndex > closeIndex) {
                        tags.add(extractTag(doc, slide + 1, TagType.OPENING));
                    }
                }
                // Moving one character past the '<' lets the next search find the following tag.
                slide += 1;
            }
        }
        return tags;
    }

    private TagEntry extractTag(String doc, int index, TagType tagType) {
        int space = doc.indexOf(' ', index);
        int closeTag = doc.indexOf('>', index);
        int nodeNameEndIndex;

        // The name ends at the first space or '>', whichever comes first; for "<td class=x>" read
        // from after the '<', it is "td". The entry records where the name starts and where the
        // '>' is.
        if (space != -1) {
            nodeNameEndIndex = space < closeTag ? space : closeTag;
        } else {
            nodeNameEndIndex = closeTag;
        }
        String tagName = doc.substring(index, nodeNameEndIndex);
        return new TagEntry(tagName, tagType, index, closeTag);
    }

    private String removeTagAsc(String doc, TagEntry tag) {
        // Finds the first "<name", or "</name" for a closing tag, and cuts it out up to and
        // including its '>'.
        int beginIndex = doc.indexOf("<" + (tag.getTagType() == TagType.CLOSING ? "/" : "") + tag.getTagName());
        return removeTag(doc, beginIndex);
    }

    private String removeTagDesc(String doc, TagEntry tag) {
        // Same as removeTagAsc, but removes the last occurrence.
        int beginIndex = doc.lastIndexOf("<" + (tag.getTagType() == TagType.CLOSING ? "/" : "") + tag.getTagName());
        return removeTag(doc, beginIndex);
    }

    private String removeTag(String doc, int beginIndex) {
        // If no tag or no '>' is found, the text comes back unchanged and only a debug line is
        // logged.
        if (beginIndex != -1) {
            int endIndex = doc.indexOf('>', beginIndex);
            if (endIndex != -1) {
                return doc.substring(0, beginIndex) + (endIndex != doc.length() - 1 ? doc.substring(endIndex + 1) : "");
            }
        }
        logger.debug("Can not find tag in '{}' \n begin index: {}", doc, beginIndex);
        return doc;
    }

    private int startStick(String doc, TagEntry tag) {
        // Returns the '>' index only when the text begins with this tag's closing form, that is,
        // when the closing tag directly follows the block.
        if (!doc.startsWith("</" + tag.getTagName())) {
            return -1;
        }
        return doc.indexOf('>');
    }

    private int endStick(String doc, TagEntry tag) {
        // Takes the last "<name" and accepts it only if its '>' is the final character, meaning
        // the opening tag directly precedes the block; the result is the index of its '<'.
        int startIndex = doc.lastIndexOf("<" + tag.getTagName());
        if (startIndex == -1) {
            return -1;
        }
        int endIndex = doc.indexOf('>', startIndex);
        if (endIndex == doc.length() - 1) {
            return startIndex;
        }
        return -1;
    }

    private boolean lookupOccurrence(String str, int occurrence) {
        int i = 0;
        int matchStart = -1;

        // Occurrences count from 1 and don't overlap: after each match the cursor steps past the
        // whole text before searching again.
        do {
            if (matches(str)) {
                matchStart = cursor;
                i++;

                for (int j = 0; j < str.length() && cursor != -1; j++) {
                    hasNext();
                }
            } else {
                hasNext();
            }
        } while (i < occurrence && cursor != -1);

        // Leaves cursor on the start of the last match found, which is the requested match when
        // the count is reached.
        cursor = matchStart;
        return i == occurrence;
    }

    private boolean matches(String str) {
        if (cursor == -1) {
            return false;
        }

        int i = 0;
        int initial = cursor;

        // Compares case-insensitively while hasNext skips markup, so "abc" matches "a<b>bc";
        // lookup follows each matched character.
        while (i < str.length() && cursor != -1 && eq(next(), str.charAt(i))) {
            lookup = cursor;
            i++;
            hasNext();
        }
        // The cursor is restored so that the caller decides how far to advance; only lookup keeps
        // the end of the match.
        cursor = initial;
        return i == str.length();
    }

    private boolean hasNext() {
        while (true) {
            // Reaching the last index ends the scan with cursor set to -1.
            if (cursor == doc.length() - 1) break;
            // At a '<', the cursor jumps onto that tag's '>' and the loop then checks the
            // character after it, so consecutive tags are all skipped.
            if (doc.charAt(cursor + 1) == '<') {
                cursor = doc.indexOf('>', cursor + 1);
            } else {
                cursor++;
                return true;
            }
        }
        cursor = -1;
        return false;
    }

    private char next() {
        return doc.charAt(cursor);
    }

    private void reset() {
        cursor = -1;
        lookup = -1;
    }

    private String wrapMatchedSequence(TagRecord tagRecord, String str) {
        StringBuilder additionalParams = new StringBuilder();

        // With confidence on, the attribute reads confidence="3/10" for a record confidence of 3
        // and a docCount of 10.
        if (includeConfidence) {
            additionalParams.append(" confidence=\"").append(tagRecord.getConfidence()).append("/")
                    .append(docCount).append("\"");
        }

        if (tagRecord.getTabNumbers() != null && !tagRecord.getTabNumbers().isEmpty()) {
            String tabNumbersStr = getTabNumbersString(tagRecord.getTabNumbers());
            additionalParams.append(" ").append(ExtractConstants.ATTR_TAGGED_TABNUMBER)
                    .append("=\"").append(tabNumbersStr).append("\"");
        }

        // The record's attributes are inserted verbatim between the tag name and the added
        // attributes, so any leading space must come from the record itself.
        return String.format("<%s%s%s>%s</%s>", tagRecord.getTagName(), tagRecord.getAttributes(),
                additionalParams.toString(), str, tagRecord.getTagName());
    }

    private String getTabNumbersString(Set<Integer> tabNumbers) {
        List<Integer> tabsList = new ArrayList<>(tabNumbers);
        // Sorting makes a set such as {3, 1} always print as "1|3".
        Collections.sort(tabsList);

        return tabsList.stream()
                .map(String::valueOf)
                .collect(Collectors.joining("|"));
    }

    private boolean eq(char c1, char c2) {
        // Lowering both sides lets the lowercased record text match the document in its original
        // case.
        return Character.toLowerCase(c1) == Character.toLowerCase(c2);
    }

    private ExtrudeTags collectExtrudeTags(TagRecord tagRecord, List<TagRecord> addedTags) {
        Map<String, Integer> openingTags = new HashMap<>();
        Map<String, Integer> closingTags = new HashMap<>();

        for (TagRecord added : addedTags) {
            // Added tags that begin where this one begins and are no longer than it wrap text at
            // its start, so their opening markup is taken into the new tag. For a current index of
            // 10 and length 8, an added tag at 10 with length 5 counts here.
            if (added.getIndex() == tagRecord.getIndex() && added.getText().length() <= tagRecord.getText().length()) {
                safeIncrementCounterMap(openingTags, added.getTagName());
            }

            // Added tags that end where this one ends and start no earlier count as closing. With
            // the same example, a tag at 13 with length 5 also ends at 18.
            if (added.getIndex() + added.getText().length() == tagRecord.getIndex() + tagRecord.getText().length() &&
                    added.getIndex() >= tagRecord.getIndex()) {
                safeIncrementCounterMap(closingTags, added.getTagName());
            }
        }
        return new ExtrudeTags(openingTags, closingTags);
    }

    private void safeIncrementCounterMap(Map<String, Integer> tagCounters, String tagName) {
        // Counts tags by name, so several nested tags with the same name each need one matching
        // markup tag.
        Integer counter = tagCounters.get(tagName);
        if (counter == null) {
            tagCounters.put(tagName, 1);
        } else {
            tagCounters.put(tagName, counter + 1);
        }
    }

    /**
     * A tag found in a text, with its name and type; startIndex is the first character of the name
     * and endIndex is its '>'. The two-argument form carries only the name and type, for the
     * search helpers.
     */
    private static class TagEntry {
        private String tagName;
        private TagType tagType;

        private int startIndex;
        private int endIndex;

        private TagEntry(String tagName, TagType tagType) {
            this.tagName = tagName;
            this.tagType = tagType;
        }

        private TagEntry(String tagName, TagType tagType, int startIndex, int endIndex) {
            this.tagName = tagName;
            this.tagType = tagType;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        public String getTagName() {
            return tagName;
        }

        public TagType getTagType() {
            return tagType;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    private enum TagType {OPENING, CLOSING, SELF_CLOSING}


    /**
     * Remaining counts, by tag name, of the opening and closing tags the match span still has to
     * take in; entries drop out as tags are consumed.
     */
    private static class ExtrudeTags {
        private final Map<String, Integer> openingTags;
        private final Map<String, Integer> closingTags;

        private ExtrudeTags(Map<String, Integer> openingTags, Map<String, Integer> closingTags) {
            this.openingTags = openingTags;
            this.closingTags = closingTags;
        }

        private boolean isEmpty() {
            return openingTags.isEmpty() && closingTags.isEmpty();
        }

        private boolean removeOpeningTag(TagEntry tagEntry) {
            return removeTagFromCollection(openingTags, tagEntry);
        }

        private boolean removeClosingTag(TagEntry tagEntry) {
            return removeTagFromCollection(closingTags, tagEntry);
        }

        private boolean removeTagFromCollection(Map<String, Integer> collection, TagEntry tagEntry) {
            Integer counter = collection.get(tagEntry.getTagName());
            if (counter == null) {
                return false;
            }

            // A count of one removes the name, so the emptiness checks can tell when all expected
            // tags have been found.
            if (counter == 1) {
                collection.remove(tagEntry.getTagName());
            } else {
                collection.put(tagEntry.getTagName(), counter - 1);
            }
            return true;
        }
    }
}
