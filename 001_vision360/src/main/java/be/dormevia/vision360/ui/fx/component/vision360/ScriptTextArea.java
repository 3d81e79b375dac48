package be.dormevia.vision360.ui.fx.component.vision360;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.TextArea;

public class ScriptTextArea extends TextArea {

    /**
     * Matches a line holding only optional whitespace, an optional ")" or "]" and a closing quote.
     * The match is replaced by the bracket alone, so '  ]"' becomes "]" and a lone '"' leaves an
     * empty line.
     */
    private static final Pattern EXCEL_EXTRA_QUOTES_PATTERN = Pattern.compile("^\\s*([\\)\\]]?)\"$", Pattern.MULTILINE);

    public ScriptTextArea() {
        super();
    }

    public ScriptTextArea(final String text) {
        super(text);
    }

    @Override
    public void replaceSelection(String replacement) {
        // Pasted text, Enter and Tab pass through here; typed characters go through replaceText
        // and are not filtered.
        replacement = removeExcellExtraQuotes(replacement);
        super.replaceSelection(replacement);
    }

    /**
     * Removes the extra quote found at the end of each pasted Excel row.
     */
    static String removeExcellExtraQuotes(final String text) {
        final Matcher matcher = EXCEL_EXTRA_QUOTES_PATTERN.matcher(text);
        return matcher.replaceAll("$1");
    }
}
