package com.essex.core;

/**
 * Handler run after every change of an {@link EssexListView}.
 */
public interface EssexListEvent {
    void handle();
}
