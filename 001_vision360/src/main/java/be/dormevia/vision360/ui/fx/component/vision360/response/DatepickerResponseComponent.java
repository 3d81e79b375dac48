/*
 * Edits a date answer with a date picker that reads and writes text in the dd/MM/yyyy pattern. It
 * uses an inner converter that also records whether its last parse failed. The picker's value is
 * bound both ways to the answer model, and each value change restyles the field according to that
 * flag. A save happens only when the picker fires its action with a non-null date while the
 * component is editable, and the handler receives the date formatted back to text, such as day 5
 * of month 3 as "05/03/" followed by the four-digit year.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.ui.fx.model.form.DateStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatepickerResponseComponent extends ResponseComponent<DateStudyResponseFx, DatePicker> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatepickerResponseComponent.class);

    private DateConverter dateConverter;

    public DatepickerResponseComponent() {
        loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/response/datepicker-response.fxml");
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();
        dateConverter = new DateConverter();
        // Typed text and displayed text both go through the same pattern.
        response.setConverter(dateConverter);
        // The picker is editable exactly when the component is, and it follows later changes.
        response.editableProperty().bind(editableProperty());
        // On losing focus, the typed text is committed through the converter, so text entered
        // without pressing Enter still updates the value. Text that does not parse sets it to
        // null; in an empty field the value stays null and fires no change, so the error is shown
        // here.
        response.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                final String typedText = response.getEditor().getText();
                final LocalDate typedDate = response.getConverter().fromString(typedText);
                // Blank text also fails to parse, but it gets no error style because typedText is
                // empty. The style is also added only once, since the check skips it when "error"
                // is already present.
                if (typedDate == null && response.getValue() == null && !typedText.isEmpty() && !response.getStyleClass().contains("error")) {
                    setStyle(false);
                }
                // If the value was non-null, setting null here fires the value listener, which
                // then applies the error style from the converter's flag.
                response.setValue(typedDate);
            }
        });
    }

    @Override
    public DateStudyResponseFx getResponse() {
        return studyResponseFx.get() != null ? (DateStudyResponseFx) studyResponseFx.get() : null;
    }

    @Override
    public void setResponse(StudyResponseFx<?> response) {
        super.setResponse(response);
        this.response.valueProperty().bindBidirectional(((DateStudyResponseFx) studyResponseFx.get()).valueProperty());
        this.response.valueProperty().addListener((observable, oldValue, newValue) -> {
            // setStyle(true) after a successful parse and false after a failed one. The flag
            // reflects the latest fromString call, so a value change made without parsing reuses
            // the previous result.
            setStyle(!dateConverter.hasParseError());
        });
    }

    @Override
    public void saveHandler(Consumer<String> saveHandler) {
        response.setOnAction(event -> {
            // A null date is never saved, so clearing the field or typing text that does not parse
            // never reaches the handler.
            if (response.getValue() != null && isEditable()) {
                LOGGER.debug("Saving an update of the value for question {} : {}", getResponse().getQuestionFx().getQuestionTitle(), dateConverter.toString(response.getValue()));
                saveHandler.accept(dateConverter.toString(response.getValue()));
            }
        });
    }

    private class DateConverter extends StringConverter<LocalDate> {

        private final String DATE_PATTERN = "dd/MM/yyyy";
        private final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(DATE_PATTERN);

        // Include parse error flag, to differentiate when date string cannot parse to date
        private boolean hasParseError = false;
        public boolean hasParseError() {
            return hasParseError;
        }

        @Override
        public String toString(LocalDate localDate) {
            if (localDate != null) {
                return DATE_FORMATTER.format(localDate);
            } else {
                return "";
            }
        }

        @Override
        public LocalDate fromString(String formattedString) {
            try {
                // Any DateTimeParseException, for example text that does not match the pattern or
                // empty text, is turned into a null result.
                LocalDate date = LocalDate.from(DATE_FORMATTER.parse(formattedString));
                hasParseError = false;
                return date;
            } catch (DateTimeParseException parseExc) {
                // Both outcomes set the flag, so it always describes the most recent call.
                hasParseError = true;
                return null;
            }
        }
    }
}
