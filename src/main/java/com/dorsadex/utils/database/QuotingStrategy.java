/*
 * Wraps a table or column name in one SQL dialect's quote pair, optionally doubling each closing
 * quote inside the name so that it stays part of the identifier.
 */
package com.dorsadex.utils.database;

import org.apache.commons.lang3.StringUtils;

/**
 * Quotes a database object name (table, column) for one SQL dialect.
 */
public enum QuotingStrategy {
    ANSI("\"", "\""),
    MYSQL("`", "`"),
    MSSQL("[", "]");

    private final String openingQuote;
    private final String closingQuote;

    QuotingStrategy(String openingQuote, String closingQuote) {
        this.openingQuote = openingQuote;
        this.closingQuote = closingQuote;
    }

    public String quoteObject(String objectName, boolean escape) {
        // With escape on, MSSQL turns a]b into [a]]b]; only the closing quote is doubled, which
        // also covers ANSI and MYSQL because their opening and closing quotes match.
        String name = escape ? StringUtils.replace(objectName, closingQuote, closingQuote + closingQuote) : objectName;
        return openingQuote + name + closingQuote;
    }
}
