/*
 * Holds four display names in a constant array shared through an interface.
 */
package unnamed;

public interface CharacterNames {

    String[] CHARACTER_NAMES = {
            "CHICO",
            "DR.FRANZ",
            "GOZ",
            "NANCY"
    };

}
