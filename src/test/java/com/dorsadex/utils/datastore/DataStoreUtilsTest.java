/*
 * Tests for DataStoreUtils' naming, validation, SQL quoting and ds_ prefix handling. Each test
 * calls its static methods with fixed inputs and compares the results to literal expected strings
 * or codes. The date-based tests build fixed local times so that the generated names are
 * predictable.
 */
package com.dorsadex.utils.datastore;

import com.dorsadex.utils.database.QuotingStrategy;

import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataStoreUtilsTest {

    @Test
    void namesDataStoreFromCampaignAndTitle() {
        Calendar start = Calendar.getInstance();
        // clear() zeroes every field, including milliseconds, so getTime() depends only on the
        // fields set below and the local time zone.
        start.clear();
        start.set(2026, Calendar.MARCH, 14, 9, 30, 5);

        // The expected value shows a MM_dd_yyyy_HH_mm_ss prefix followed by the title with each
        // non-word character replaced, so the space and the "!" in "Spring Sale!" each become "_".
        assertEquals("03_14_2026_09_30_05_Spring_Sale_", DataStoreUtils.generateDataStoreName("Spring Sale!", start.getTime()));
        // Unlike generateDataStoreName, no timestamp is added here, and both the space and the
        // hyphen become underscores.
        assertEquals("Spring_Sale_2026", DataStoreUtils.getDataStoreName("Spring Sale-2026"));
        // A 120-character name is cut down to exactly MAX_TABLE_NAME_LENGTH characters.
        assertEquals(StringUtils.repeat('a', DataStoreUtils.MAX_TABLE_NAME_LENGTH),
                DataStoreUtils.getDataStoreName(StringUtils.repeat('a', 120)));
    }

    @Test
    void namesDataStoresFromParallelThreads() {
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(2026, Calendar.MARCH, 14, 9, 30, 5);
        Date date = start.getTime();
        // 300,000,000,000 ms is about 3,472 days, so every timestamp field differs from the first
        // date's.
        Date later = new Date(date.getTime() + 300_000_000_000L);
        // The reference name is computed once on the calling thread, before the parallel run
        // starts.
        String laterName = DataStoreUtils.generateDataStoreName("Sale", later);

        // The test runs 20,000 calls in parallel, alternating between the two dates, and all of
        // them must match. Output mixed up between concurrent calls would make allMatch return
        // false.
        assertTrue(IntStream.range(0, 20_000).parallel().allMatch(i -> i % 2 == 0
                ? DataStoreUtils.generateDataStoreName("Sale", date).equals("03_14_2026_09_30_05_Sale")
                : DataStoreUtils.generateDataStoreName("Sale", later).equals(laterName)));
    }

    @Test
    void validatesNames() {
        assertEquals(DataStoreUtils.VALIDATION_OK, DataStoreUtils.validateDataStoreName("Spring Sale_2026"));
        assertEquals(Optional.empty(), DataStoreUtils.getValidationErrorDescription(DataStoreUtils.VALIDATION_OK));
        assertEquals(DataStoreUtils.ColumnValidationResult.VALID, DataStoreUtils.validateColumnName("total_price"));
        assertEquals(DataStoreUtils.ColumnValidationResult.INVALID_WITH_SPACE, DataStoreUtils.validateColumnName("total price"));
        // The id column is accepted whether the data store name is given with or without its ds_
        // prefix.
        assertTrue(DataStoreUtils.isValidPrimaryColumnName("ds_orders_id", "orders"));
        assertTrue(DataStoreUtils.isValidPrimaryColumnName("ds_orders_id", "ds_orders"));
        assertTrue(DataStoreUtils.isInvalidPrimaryColumnName("orders_id", "orders"));
    }

    @Test
    void validationErrorsHaveMessagesAndUnknownCodeThrows() {
        int empty = DataStoreUtils.validateDataStoreName("  ");
        // 101 characters is one more than the 100-symbol limit named in the message below.
        int tooLong = DataStoreUtils.validateDataStoreName(StringUtils.repeat('a', 101));
        int symbols = DataStoreUtils.validateDataStoreName("Spring-Sale");

        assertEquals(DataStoreUtils.VALIDATION_ERROR_EMPTY, empty);
        assertEquals(DataStoreUtils.VALIDATION_ERROR_MAX_LENGHT, tooLong);
        assertEquals(DataStoreUtils.VALIDATION_ERROR_SYMBOLS, symbols);
        assertEquals("Cannot create data store. Name cannot be empty.",
                DataStoreUtils.getValidationErrorDescription(empty).get());
        assertEquals("Cannot create data store. Name cannot be longer than 100 symbols.",
                DataStoreUtils.getValidationErrorDescription(tooLong).get());
        assertEquals("Cannot create data store. Name should contain only alphanumeric, _ and space.",
                DataStoreUtils.getValidationErrorDescription(symbols).get());
        // A code with no description throws IllegalStateException instead of returning an empty
        // Optional.
        assertThrows(IllegalStateException.class, () -> DataStoreUtils.getValidationErrorDescription(7));
    }

    @Test
    void buildsQuotedSqlNames() {
        // ANSI wraps the name in double quotes, after the ds_ prefix is added and the space is
        // replaced.
        assertEquals("\"ds_Spring_Sale\"", DataStoreUtils.getDataStoreTableName("Spring Sale", QuotingStrategy.ANSI));
        // MSSQL quotes with brackets, and the id column is built as ds_ + name + _id.
        assertEquals("[ds_Spring_Sale_id]", DataStoreUtils.getIdColumnName("Spring_Sale", QuotingStrategy.MSSQL));
        assertEquals("ds_orders_id", DataStoreUtils.getPrimaryColumnName("ds_orders"));
        assertEquals("`total`", DataStoreUtils.escapeValue("total", QuotingStrategy.MYSQL));
        assertEquals("a_b_c", DataStoreUtils.replaceNonWordCharacters("a-b c"));
    }

    @Test
    void idColumnKeepsOnePrefixAndQuotesAreEscaped() {
        assertEquals("ds_orders_id", DataStoreUtils.getIdColumnName("ds_orders"));
        assertEquals("ds_orders_id", DataStoreUtils.getIdColumnName("orders"));
        assertEquals("ds_ds__id", DataStoreUtils.getIdColumnName("ds_"));
        // escapeValue doubles the strategy's closing quote character inside the value: " becomes
        // "" here and ] becomes ]] below.
        assertEquals("\"a\"\"b\"", DataStoreUtils.escapeValue("a\"b", QuotingStrategy.ANSI));
        assertEquals("[a]]b]", DataStoreUtils.escapeValue("a]b", QuotingStrategy.MSSQL));
        // With false, quoteObject wraps the value without escaping the inner quote.
        assertEquals("\"a\"b\"", QuotingStrategy.ANSI.quoteObject("a\"b", false));
    }

    @Test
    void handlesDsPrefix() {
        assertTrue(DataStoreUtils.isDataStoreNameHasPrefix("ds_orders"));
        assertTrue(DataStoreUtils.isInvalidDataStoreName("orders"));
        assertEquals("orders", DataStoreUtils.getDataStoreNameWithTrimmedDsPrefix("ds_orders"));
        assertEquals("orders", DataStoreUtils.getDataStoreNameWithTrimmedDsPrefix("orders"));
        assertEquals("ds_orders", DataStoreUtils.getDataStoreTableName("orders"));
        assertEquals("ds_orders", DataStoreUtils.getDataStoreTableName("ds_orders"));
    }

    @Test
    void bareOrNullPrefixIsNotADataStoreName() {
        assertFalse(DataStoreUtils.isDataStoreNameHasPrefix("ds_"));
        assertFalse(DataStoreUtils.isDataStoreNameHasPrefix(null));
        assertTrue(DataStoreUtils.isInvalidDataStoreName(null));
        assertEquals("ds_", DataStoreUtils.getDataStoreNameWithTrimmedDsPrefix("ds_"));
        // Since "ds_" is not treated as prefixed, the table name gets a second prefix.
        assertEquals("ds_ds_", DataStoreUtils.getDataStoreTableName("ds_"));
    }

    @Test
    void namesSoftDeletedDataStore() {
        // The soft-delete name is the table name followed by "_del" and 12 digits.
        assertTrue(DataStoreUtils.getNameForSoftDelete("ds_orders").matches("ds_orders_del\\d{12}"));
    }

    @Test
    void softDeleteNameIsCutToMssqlLimitKeepingTimestamp() {
        // The input is 153 characters long.
        String name = DataStoreUtils.getNameForSoftDelete("ds_" + StringUtils.repeat('a', 150));

        assertEquals(DataStoreUtils.MAX_ALLOWED_MSSQL_TABLE_NAME_LENGTH, name.length());
        // The parts of the pattern add up to 3+61+1+47+4+12 = 128 characters. The name keeps its
        // first 64 and last 47 characters, joined by an inserted underscore, so the _del timestamp
        // suffix stays whole.
        assertTrue(name.matches("ds_a{61}_a{47}_del\\d{12}"), name);
    }
}
