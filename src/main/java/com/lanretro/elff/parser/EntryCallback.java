/*
 * Single-method callback that receives an Entry; it can be given as a lambda or method reference.
 */
package com.lanretro.elff.parser;

@SuppressWarnings("unused")
@FunctionalInterface
public interface EntryCallback {

    void handleEntry(Entry entry);
}
