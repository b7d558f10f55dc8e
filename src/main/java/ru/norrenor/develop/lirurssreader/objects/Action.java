/*
 * Two string constants name the single-pick and multiple-pick actions as shared identifiers.
 */
package ru.norrenor.develop.lirurssreader.objects;

public class Action {
    public static final String ACTION_MULTIPLE_PICK =
            "luminous.ACTION_MULTIPLE_PICK";
    public static final String ACTION_PICK =
            "luminous.ACTION_PICK";
}
