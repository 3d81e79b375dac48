package be.dormevia.vision360.ui.fx.utils;

import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TextField with auto-complete.
 * <p>
 * The list of entries is sorted (TreeSet) and matching entries are looked up by prefix.
 */
public class FormulaAutoCompleteTextField extends TextField {

    private static final Logger LOGGER = LoggerFactory.getLogger(FormulaAutoCompleteTextField.class);
    /**
     * The existing autocomplete entries.
     */
    private final SortedSet<String> entries;
    /**
     * The popup used to select an entry.
     */
    private ContextMenu entriesPopup;

    /**
     * Construct a new FormulaAutoCompleteTextField.
     */
    public FormulaAutoCompleteTextField() {
        super();
        entries = new TreeSet<>();
        entriesPopup = new ContextMenu();
        textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String s, String s2) {
                // Empty or null text closes the popup instead of searching.
                if (getText() == null || getText().length() == 0) {
                    entriesPopup.hide();
                } else {
                    String text = getText();
                    int currentPosition = getCaretPosition();
                    // The character at the caret index counts as part of the "before" text. After a
                    // deletion the caret still stands past the removed characters, so the split is
                    // bounded by the text length.
                    int split = Math.min(currentPosition + 1, text.length());
                    String beforeCaret = text.substring(0, split);
                    String afterCaret = text.substring(split);

                    LOGGER.debug("Caret at {}. Before = '{}' and After = '{}'", currentPosition, beforeCaret, afterCaret);

                    // there is a special case where we will need to remove delimitters from the input string to have the search work properly
                    String beforeCaretDelimitters = Vision360VariableUtils.NAME_MATCHER.removeFrom(beforeCaret);
                    String toBeKeptBefore = "";

                    // if there are delimitters, we keep the content (and the delimitter) up to the last one as is (ie. toBeKeptBefore), the
                    // remaining is kept in the input string we use for the search.
                    if (StringUtils.isNotBlank(beforeCaretDelimitters)) {
                        // Everything up to and including the last delimiter is kept unchanged. For
                        // "a+b" with '+' as a delimiter, "a+" is kept and "b" is searched.
                        char lastVarDelimitter = beforeCaretDelimitters.charAt(beforeCaretDelimitters.length() - 1);
                        int beforeCaretLastDelimmiterPosition = beforeCaret.lastIndexOf(lastVarDelimitter);

                        toBeKeptBefore = beforeCaret.substring(0, beforeCaretLastDelimmiterPosition + 1);
                        beforeCaret = beforeCaret.substring(beforeCaretLastDelimmiterPosition + 1);
                    }

                    // same situation for after caret: we identify the first delimitter and keep it and what follows as is and keep the
                    // remaining in the string to search for.
                    String toBeKeptAfter = "";
                    String afterCaretDelimitters = Vision360VariableUtils.NAME_MATCHER.removeFrom(afterCaret);
                    if (StringUtils.isNotBlank(afterCaretDelimitters)) {
                        // Everything from the first delimiter onward is kept unchanged. For
                        // "c)*d", ")*d" is kept and "c" is searched.
                        char firstVarDelimitter = afterCaretDelimitters.charAt(0);
                        int afterCaretFirstDelimmiterPosition = afterCaret.indexOf(firstVarDelimitter);

                        toBeKeptAfter = afterCaret.substring(afterCaretFirstDelimmiterPosition);
                        afterCaret = afterCaret.substring(0, afterCaretFirstDelimmiterPosition);
                    }

                    // The search term joins both halves around the caret, so the whole word the
                    // caret sits in is matched.
                    text = beforeCaret + afterCaret;

                    if (StringUtils.isBlank(text)) {
                        // A blank term leaves the popup as it already is.
                        return;
                    }

                    LinkedList<String> searchResult = new LinkedList<>();
                    // Every entry starting with the term sorts between text and text + MAX_VALUE.
                    // The match is case-sensitive, e.g. "su" finds "sum" and "sumif".
                    searchResult.addAll(entries.subSet(text, text + Character.MAX_VALUE)); //use binary search

                    // The popup opens whenever any entries exist, even when nothing matched and it
                    // has no items.
                    if (entries.size() > 0) {
                        populatePopup(searchResult, toBeKeptBefore, toBeKeptAfter);
                        if (!entriesPopup.isShowing()) {
                            entriesPopup.show(FormulaAutoCompleteTextField.this, Side.BOTTOM, 0, 0);
                        }
                    } else {
                        entriesPopup.hide();
                    }
                }
            }
        });

        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean aBoolean2) {
                // Any focus change, gained or lost, closes the popup.
                entriesPopup.hide();
            }
        });

    }

    /**
     * Get the existing set of autocomplete entries.
     *
     * @return The existing autocomplete entries.
     */
    public SortedSet<String> getEntries() {
        // Returns the live set; entries added to it take effect on the next keystroke.
        return entries;
    }

    /**
     * Populate the entry set with the given search results.  Display is limited to 10 entries.
     *
     * @param searchResult The set of matching strings.
     * @param before       the part of the original string before the part searched for
     * @param after        the part of the original string after the part searched for
     */
    private void populatePopup(List<String> searchResult, String before, String after) {
        List<CustomMenuItem> menuItems = new LinkedList<>();
        // Only the first 10 matches in sorted order are shown.
        int maxEntries = 10;
        int count = Math.min(searchResult.size(), maxEntries);
        for (int i = 0; i < count; i++) {
            final String result = searchResult.get(i);
            Label entryLabel = new Label(result);
            CustomMenuItem item = new CustomMenuItem(entryLabel, true);
            item.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {

                    // setText fires the text listener, which may reopen the popup, so the popup is
                    // hidden afterwards.
                    setText(before + result + after);
                    entriesPopup.hide();
                    // The caret moves to the very end, after any kept trailing text.
                    positionCaret(getText().length());
                }
            });
            menuItems.add(item);
        }
        // Items are replaced on every search, never appended.
        entriesPopup.getItems().clear();
        entriesPopup.getItems().addAll(menuItems);

    }

}
