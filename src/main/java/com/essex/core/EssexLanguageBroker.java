package com.essex.core;

import java.text.MessageFormat;

/**
 * Texts of the user interface. No translations exist, so every key gives its default text.
 */
public class EssexLanguageBroker {
    /**
     * @param key text key
     * @param defaultText text whose {0}, {1}... are replaced by args; an apostrophe stays as it is
     * @return the formatted text
     */
    public static String getText(String key, String defaultText, Object... args) {
        return MessageFormat.format(defaultText.replace("'", "''"), args);
    }
}
