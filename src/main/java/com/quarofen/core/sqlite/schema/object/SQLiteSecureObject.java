/*
 * Secure objects list fields the helper gives typed columns; all others become TEXT.
 */
package com.quarofen.core.sqlite.schema.object;

import java.util.List;

public interface SQLiteSecureObject
{
    String getEncryptionKeyForObject();
    List<String> preventEncryptionFor();
}
