/*
 * Tests for TextAggregationProcessor, which merges several tagged versions of one HTML text into a
 * single text with per-tag confidence. They also cover filtering that output by a confidence
 * threshold, detecting, stripping and cleaning tags, and collecting TagRecords. Tags are named by
 * the answer codes, and every expected value is a literal string.
 */
package com.dorsadex.utils.extraction;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextAggregationProcessorTest {
    /**
     * A LinkedHashSet keeps the answer codes in insertion order.
     */
    private static final Set<String> CODES = new LinkedHashSet<>(Arrays.asList("company", "date"));
    /**
     * The first two versions tag "Acme Corp" and the date. The third tags only "Acme" and leaves
     * the date untagged.
     */
    private static final List<String> VERSIONS = Arrays.asList(
            "<p>Invoice from <company>Acme Corp</company> dated <date>03/14/2026</date></p>",
            "<p>Invoice from <company>Acme Corp</company> dated <date>03/14/2026</date></p>",
            "<p>Invoice from <company>Acme</company> Corp dated 03/14/2026</p>");
    /**
     * Confidence is agreeing versions / total versions: "Acme Corp" 2/3, "Acme" 1/3, date 2/3. The
     * overlapping company spans come out nested, with the longer span outside.
     */
    private static final String AGGREGATED = "<p>Invoice from <company confidence=\"2/3\"><company confidence=\"1/3\">Acme</company>"
            + " Corp</company> dated <date confidence=\"2/3\">03/14/2026</date></p>";

    @Test
    void aggregatesTaggedVersionsWithConfidence() {
        assertEquals(AGGREGATED, TextAggregationProcessor.process(VERSIONS, CODES));
    }

    @Test
    void aggregationMergesTabNumbersWithoutConfidence() {
        List<String> versions = Arrays.asList(
                "<p>From <company tabnumber=\"2\">Acme</company> today</p>",
                "<p>From <company tabnumber=\"1\">Acme</company> today</p>");

        // With false, no confidence attribute is written, and the tab numbers of the matching tags
        // are merged into "1|2", lower first, although the inputs list 2 before 1.
        assertEquals("<p>From <company tabnumber=\"1|2\">Acme</company> today</p>",
                TextAggregationProcessor.process(versions, CODES, false));
    }

    @Test
    void aggregationKeepsEmptyCellTag() {
        List<String> versions = Arrays.asList(
                "<td><company data-value=\"&amp;nbsp;\"></company></td> on <date>May 1</date>",
                "<td><company data-value=\"&amp;nbsp;\"></company></td> on May 1");

        // The empty cell tag keeps its data-value and is counted in both versions (2/2), while the
        // date appears in only one (1/2).
        assertEquals("<td><company data-value=\"&amp;nbsp;\" confidence=\"2/2\"></company></td> on <date confidence=\"1/2\">May 1</date>",
                TextAggregationProcessor.process(versions, CODES));
    }

    @Test
    void aggregationKeepsTagAroundElementWithAngleBracketInAttribute() {
        List<String> versions = Arrays.asList(
                "<p>From <company><b title=\"a&gt;b\">Acme</b></company> on <date>May 1</date></p>",
                "<p>From <b title=\"a&gt;b\">Acme</b> on <date>May 1</date></p>");

        // The company tag that wrapped <b> in one version ends up inside <b>, around the text
        // only. The b element's escaped title attribute is kept unchanged.
        assertEquals("<p>From <b title=\"a&gt;b\"><company confidence=\"1/2\">Acme</company></b> on <date confidence=\"2/2\">May 1</date></p>",
                TextAggregationProcessor.process(versions, CODES));
    }

    @Test
    void aggregationOfNoDocumentsThrows() {
        // An empty list of versions is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TextAggregationProcessor.process(Collections.emptyList(), CODES));
    }

    @Test
    void filtersByConfidence() {
        // At threshold 50, the 2/3 tags (about 67%) are kept and the 1/3 tag (about 33%) is
        // unwrapped, and the kept tags lose their confidence attributes.
        assertEquals("<p>Invoice from <company>Acme Corp</company> dated <date>03/14/2026</date></p>",
                TextAggregationProcessor.filter(AGGREGATED, 50));
    }

    @Test
    void filterUnwrapsWeakTagAroundStrongOne() {
        String aggregated = "From <company confidence=\"1/3\"><company confidence=\"2/3\">Acme</company> Corp</company> Ltd";

        // A weak outer tag is unwrapped while the strong inner tag stays, and text with no tags is
        // returned unchanged.
        assertEquals("From <company>Acme</company> Corp Ltd", TextAggregationProcessor.filter(aggregated, 50));
        assertEquals("From Acme Ltd", TextAggregationProcessor.filter("From Acme Ltd", 50));
    }

    @Test
    void detectsExtractionTags() {
        assertTrue(TextAggregationProcessor.isTextContainsTags("<p>From <company>Acme</company></p>"));
        // <b> is plain HTML, so it does not count as an extraction tag.
        assertFalse(TextAggregationProcessor.isTextContainsTags("<p>From <b>Acme</b></p>"));
        // <line> counts for isTextContainsTags, but the ExcludeHtmlOcr variant ignores it, as the
        // next assertion shows.
        assertTrue(TextAggregationProcessor.isTextContainsTags("<line>From Acme</line>"));
        assertFalse(TextAggregationProcessor.isTextContainsTagsExcludeHtmlOcr("<page><line>From <b>Acme</b></line></page>"));
        assertTrue(TextAggregationProcessor.isTextContainsTagsExcludeHtmlOcr("<line>From <company>Acme</company></line>"));
        assertFalse(TextAggregationProcessor.isTextContainsTags(null));
    }

    @Test
    void removesAllTags() {
        // Entities are decoded (&amp; to &, &nbsp; to a space), table cells are joined by a space,
        // and block boundaries and <br/> become newlines.
        assertEquals("Invoice from Acme&Co\na b\nx\ny z", TextAggregationProcessor.removeAllTags(
                "<div>Invoice <b>from</b> <company>Acme&amp;Co</company></div><table><tr><td>a</td><td>b</td></tr></table>x<br/>y&nbsp;z"));
    }

    @Test
    void cleansDynamicAttributes() {
        // The class, tagorder, title and data-original-title attributes are removed, while
        // confidence is kept. A null input gives null back.
        assertEquals("<company confidence=\"1/2\">Acme</company>", TextAggregationProcessor.cleanDynamicAttributesFromTaggedText(
                "<company class=\"extraction-tag\" tagorder=\"3\" title=\"Company\" data-original-title=\"Co\" confidence=\"1/2\">Acme</company>"));
        assertEquals("<company>Acme</company>", TextAggregationProcessor.cleanDynamicAttributesFromTaggedText(
                "<company tagorder=\"12\">Acme</company>"));
        assertNull(TextAggregationProcessor.cleanDynamicAttributesFromTaggedText(null));
    }

    @Test
    void collectsDocumentTags() {
        String doc = "<p>From <company id=\"c\" tabnumber=\"1\">Acme</company> and <company tabnumber=\"2\">Acme</company>"
                + " <date data-value=\"&amp;nbsp;\"></date></p>";

        List<TagRecord> all = TextAggregationProcessor.collectDocumentTags(doc);
        List<TagRecord> tags = TextAggregationProcessor.collectDocumentTagsExcludeHtmlOcr(doc);

        // The <p> element is counted here, giving four tags; the ExcludeHtmlOcr variant leaves
        // only the two company tags and the date tag.
        assertEquals(4, all.size());
        assertEquals(3, tags.size());
        // The attributes string keeps its leading space and the id, while tabnumber is parsed into
        // getTabNumbers() instead.
        assertEquals(" id=\"c\"", tags.get(0).getAttributes());
        assertEquals(Collections.singleton(1), tags.get(0).getTabNumbers());
        assertEquals(Collections.singleton(2), tags.get(1).getTabNumbers());
        assertFalse(tags.get(1).isEmptyCell());
        // A tag with an &amp;nbsp; data-value and no content is reported as an empty cell.
        assertTrue(tags.get(2).isEmptyCell());
    }
}
