/*
 * Static factories only; the class cannot be instantiated.
 */
package oracle.dbtools.common;

/**
 * Factory methods for Translatable instances.
 */
public abstract class Translatables {

    /**
     * Text that reads the same in every locale.
     */
    public static Translatable notTranslatable(CharSequence text) {
        // The text is turned into a String now, so later changes to a mutable builder do not show;
        // null is passed on as null.
        return new TranslatableMessage(text == null ? null : text.toString());
    }

    private Translatables() {
    }
}
