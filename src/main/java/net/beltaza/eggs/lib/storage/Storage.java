/*
 * Rows of string fields, kept per namespace and key. Writes become durable with flush; every
 * failure is thrown as a RuntimeException.
 */
package net.beltaza.eggs.lib.storage;

import java.util.Map;

public interface Storage {

    /** The fields of the row; an empty map when there is none. */
    Map<String, String> read(String namespace, String key);

    /** Every row of the namespace, key to fields. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Replaces the row with these fields. */
    void write(String namespace, String key, Map<String, String> fields);

    void delete(String namespace, String key);

    /** Makes what was written so far durable. */
    void flush();

    void close();
}
