/*
 * Describes one tag to apply again to a document: its name, its raw attribute string, the text it
 * wrapped, which occurrence of that text to tag, a position index, a confidence count and the tab
 * numbers it came from. The text is stored lowercased for matching, while getOriginalText keeps
 * the input as given.
 */
package com.dorsadex.utils.extraction;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TagRecord {
    private final String tagName;
    private final String text;
    private final String originalText;
    private final String attributes;
    private int occurrence;
    private int index;
    private int confidence;
    /**
     * Starts empty; setTabIndexes replaces it with the caller's own set.
     */
    private Set<Integer> tabNumbers = new HashSet<>();

    TagRecord(String tagName, String attributes, String text, String tabNumber) {
        this.tagName = tagName;
        this.attributes = attributes;

        // Tab numbers that are null or not numeric are ignored; a digit string beyond the int
        // range makes parseInt throw NumberFormatException.
        if (StringUtils.isNumeric(tabNumber)) {
            tabNumbers.add(Integer.parseInt(tabNumber));
        }

        originalText = text;
        // A null text throws NullPointerException here.
        this.text = text.toLowerCase();
    }

    public String getAttributes() {
        return attributes;
    }

    String getTagName() {
        return tagName;
    }

    String getText() {
        return text;
    }

    String getOriginalText() {
        return originalText;
    }

    int getOccurrence() {
        return occurrence;
    }

    void setOccurrence(int occurrence) {
        this.occurrence = occurrence;
    }

    int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    int getConfidence() {
        return confidence;
    }

    void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    public Set<Integer> getTabNumbers() {
        return tabNumbers;
    }

    public void setTabIndexes(Set<Integer> tabNumbers) {
        this.tabNumbers = tabNumbers;
    }

    public boolean isEmptyCell() {
        // Looks for the literal data-value="&amp;nbsp;" in the attribute string; null attributes
        // give false.
        return StringUtils.contains(attributes, "data-value=\"&amp;nbsp;\"");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TagRecord)) return false;

        TagRecord tagRecord = (TagRecord) o;

        // Equality uses only the tag name, the lowercased text and occurrence, so records that
        // differ only in the case of their text, index, confidence, attributes or tabs are equal.
        if (occurrence != tagRecord.occurrence) return false;
        if (!tagName.equals(tagRecord.tagName)) return false;
        return text.equals(tagRecord.text);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals. Because occurrence can be set, set it before the
        // record goes into a hash-based collection.
        int result = tagName.hashCode();
        result = 31 * result + text.hashCode();
        result = 31 * result + occurrence;
        return result;
    }
}
