/*
 * Static helpers that turn campaign names and titles into data store table names and id column
 * names, check names that users enter, and build the renamed table name used for soft deletion.
 * Names pass through replaceNonWordCharacters, so only letters, digits and underscores remain.
 * Tables carry the "ds_" prefix, and the prefix helpers decide whether to add it or strip it.
 * Quoted forms go through the supplied QuotingStrategy. Validation returns int codes, which
 * getValidationErrorDescription maps to user messages.
 */
package com.dorsadex.utils.datastore;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.utils.database.QuotingStrategy;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class DataStoreUtils {
    /**
     * The pattern uses hh, a 12-hour clock with no AM/PM marker, so 01:00 and 13:00 on the same
     * day give the same digits.
     */
    private static final String SOFT_DELETION_TIMESTAMP_FORMAT = "yyMMddhhmmss";
    public static final int MAX_TABLE_NAME_LENGTH = 100;
    public static final int MAX_ALLOWED_MSSQL_TABLE_NAME_LENGTH = 128;
    public static final int VALIDATION_OK = 0;
    public static final int VALIDATION_ERROR_EMPTY = 1;
    public static final int VALIDATION_ERROR_MAX_LENGHT = 2;
    public static final int VALIDATION_ERROR_SYMBOLS = 3;
    /**
     * Keyed by the VALIDATION_ERROR_* codes; VALIDATION_OK has no entry, and
     * getValidationErrorDescription handles it before the lookup.
     */
    public static final Map<Integer, String> VALIDATION_ERRORS = ImmutableMap.of(
            VALIDATION_ERROR_EMPTY, "Name cannot be empty.",
            VALIDATION_ERROR_MAX_LENGHT, "Name cannot be longer than " + MAX_TABLE_NAME_LENGTH + " symbols.",
            VALIDATION_ERROR_SYMBOLS, "Name should contain only alphanumeric, _ and space."
    );

    public enum ColumnValidationResult {
        VALID,
        INVALID_WITH_SPACE
    }

    public static final String ARCHIVE_TABLE_SUFFIX = "_archive";

    public static final String DS_PREFIX = "ds_";
    public static final String PRIMARY_COLUMN_NAME_POSTFIX = "_id";
    private static final String ID_COLUMN_NAME = DS_PREFIX + "%s"  + PRIMARY_COLUMN_NAME_POSTFIX;

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so each thread gets its own
     * instance.
     */
    private static final ThreadLocal<SimpleDateFormat> SIMPLE_DATE_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("MM-dd-yyyy HH-mm-ss"));

    private static final Logger logger = LoggerFactory.getLogger(DataStoreUtils.class);
    private static final String TABLE_NAME = DS_PREFIX + "%s";

    private DataStoreUtils() {
    }

    public static String generateDataStoreName(String campaignName, Date startDate) {
        // The dashes and the space in this timestamp pattern also become underscores in the next
        // step, so the result is digits and underscores followed by the cleaned campaign name.
        String result = SIMPLE_DATE_FORMAT.get().format(startDate) + "_" + campaignName;
        return replaceNonWordCharacters(result);
    }

    public static String getDataStoreTableName(String dataStoreName, QuotingStrategy quotingStrategy) {
        // Always adds "ds_", even when the name already starts with it; the one-argument overload
        // skips the prefix in that case. Cleaning happens before quoting, so the quote characters
        // are kept.
        String tableName = String.format(TABLE_NAME, dataStoreName);
        return escapeValue(replaceNonWordCharacters(tableName), quotingStrategy);
    }

    public static String getDataStoreName(String title) {
        title = replaceNonWordCharacters(title);
        // Cleans first, then keeps at most MAX_TABLE_NAME_LENGTH (100) characters; a null title
        // throws NullPointerException in replaceAll.
        return title.substring(0, Math.min(MAX_TABLE_NAME_LENGTH, title.length()));
    }

    public static String getIdColumnName(String dataStoreName, QuotingStrategy quotingStrategy) {
        // Stripping the prefix and then adding it back makes "orders" and "ds_orders" both give
        // "ds_orders_id" rather than "ds_ds_orders_id".
        String datastoreNameWithoutPrefix = getDataStoreNameWithTrimmedDsPrefix(dataStoreName);
        String idColumnName = replaceNonWordCharacters(String.format(ID_COLUMN_NAME, datastoreNameWithoutPrefix));
        // A null strategy, which the one-argument overload passes, returns the name unquoted.
        if (quotingStrategy != null) {
            return escapeValue(idColumnName, quotingStrategy);
        }
        return idColumnName;
    }

    public static String getIdColumnName(String dataStoreName) {
        return getIdColumnName(dataStoreName, null);
    }

    public static String getPrimaryColumnName(String prefixedDataStoreName) {
        // Only appends "_id"; the caller must pass a name that already carries "ds_".
        return prefixedDataStoreName + PRIMARY_COLUMN_NAME_POSTFIX;
    }

    public static boolean isInvalidPrimaryColumnName(String primaryColumnName, String tableName) {
        return !isValidPrimaryColumnName(primaryColumnName, tableName);
    }

    public static boolean isValidPrimaryColumnName(String primaryColumnName, String tableName) {
        // Both table forms expect the same column: "orders" and "ds_orders" each require
        // "ds_orders_id".
        if (tableName.startsWith(DS_PREFIX)) {
            return primaryColumnName.equals(tableName + PRIMARY_COLUMN_NAME_POSTFIX);
        }
        return primaryColumnName.equals(DS_PREFIX + tableName + PRIMARY_COLUMN_NAME_POSTFIX);
    }

    public static int validateDataStoreName(String name) {
        int code = VALIDATION_OK;
        // Checks run in order and the first failure wins, so an over-long name that also has bad
        // symbols reports only the length error.
        if (StringUtils.isBlank(name)) {
            code = VALIDATION_ERROR_EMPTY;
        } else if (name.length() > MAX_TABLE_NAME_LENGTH) {
            code = VALIDATION_ERROR_MAX_LENGHT;
        } else if (!name.matches("^[\\w ]+$")) {
            code = VALIDATION_ERROR_SYMBOLS;
        }

        if (code > VALIDATION_OK) {
            logger.error("Invalid data store name, validation error = {}", code);
        }
        return code;
    }

    public static ColumnValidationResult validateColumnName(String columnName) {
        // Only spaces are rejected; other non-word characters count as valid here.
        if (columnName.contains(" ")) {
            return ColumnValidationResult.INVALID_WITH_SPACE;
        }
        return ColumnValidationResult.VALID;
    }

    public static Optional<String> getValidationErrorDescription(int errorCode) {
        if (errorCode == VALIDATION_OK) {
            return Optional.empty();
        } else if (VALIDATION_ERRORS.containsKey(errorCode)) {
            return Optional.of("Cannot create data store. " + VALIDATION_ERRORS.get(errorCode));
        } else {
            // Any code that is neither VALIDATION_OK nor a key of VALIDATION_ERRORS throws instead
            // of giving an empty message.
            throw new IllegalStateException("Unexpected value: " + errorCode);
        }
    }

    public static String escapeValue(String value, QuotingStrategy quotingStrategy) {
        return quotingStrategy.quoteObject(value, true);
    }

    public static String replaceNonWordCharacters(String string) {
        // Each character outside [A-Za-z0-9_] becomes one underscore, so "a-b c" becomes "a_b_c".
        return string.replaceAll("[^\\w]", "_");
    }

    /**
     * Returns modified dataStoreName. Truncates new name if it's length greater than Microsoft SQL max table name
     * allowed by default {@link DataStoreUtils#MAX_ALLOWED_MSSQL_TABLE_NAME_LENGTH}.
     */
    public static String getNameForSoftDelete(String dataStoreName) {
        String formattedTime = DateTimeFormatter.ofPattern(SOFT_DELETION_TIMESTAMP_FORMAT)
                .withZone(ZoneOffset.UTC)
                .format(Clock.systemUTC().instant());

        // The suffix is "_del" plus 12 digits, 16 characters in all.
        String newName = dataStoreName + "_del" + formattedTime;
        // Names up to 128 characters pass unchanged. A longer name keeps its start and its end
        // around a single "_". For a 120-character name, the 136-character result becomes its
        // first 64 characters, then "_", then its last 63, so the timestamp suffix is kept.
        newName = StringUtils.abbreviateMiddle(newName, "_", MAX_ALLOWED_MSSQL_TABLE_NAME_LENGTH);
        return newName;
    }

    public static boolean isDataStoreNameHasPrefix(String dataStoreName) {
        if (dataStoreName == null) {
            return false;
        }
        // Exactly "ds_" counts as unprefixed, so a bare prefix is never trimmed down to an empty
        // name.
        if (StringUtils.equals(dataStoreName, DS_PREFIX)) {
            return false;
        }

        return dataStoreName.startsWith(DS_PREFIX);
    }

    public static boolean isInvalidDataStoreName(String dataStoreName) {
        return !isDataStoreNameHasPrefix(dataStoreName);
    }


    /**
     * @return table name without the leading {@link DataStoreUtils#DS_PREFIX}.
     * <p>
     * Examples: returns "my_name", accepts "ds_my_name"
     * returns "xxx", accepts "xxx"
     */
    public static String getDataStoreNameWithTrimmedDsPrefix(String tableName) {
        // Null and a bare "ds_" fall through and are returned as given.
        if (isDataStoreNameHasPrefix(tableName)) {
            return tableName.substring(DS_PREFIX.length());
        }
        return tableName;
    }

    /**
     * @return full table name shall have {@link DataStoreUtils#DS_PREFIX} before the dataStoreNameWithoutPrefix.
     *
     * Examples: returns "ds_my_name", accepts "my_name"
     * returns "ds_xxx", accepts "ds_xxx"
     */
    public static String getDataStoreTableName(String dataStoreName) {
        // Because a bare "ds_" counts as unprefixed, it becomes "ds_ds_".
        return isDataStoreNameHasPrefix(dataStoreName) ? dataStoreName : DS_PREFIX + dataStoreName;
    }

}
