/*
 * Attribute name under which wrapped tags record their sorted tab numbers.
 */
package com.dorsadex.utils.extraction;

final class ExtractConstants {
    static final String ATTR_TAGGED_TABNUMBER = "tabnumber";


    private ExtractConstants() {
    }
}
