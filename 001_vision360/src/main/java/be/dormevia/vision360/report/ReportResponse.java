package be.dormevia.vision360.report;

/**
 * Holds the value of a variable the template can use. This is the type of the
 * value in the Map<variable.name, value> the template can use to output the study value for a
 * single QuestionType.
 */
public class ReportResponse {

	private final String title;
	
	/**
	 * Holds a base64 PNG data URI for charts and gauges, text with line breaks replaced by a token
	 * for long strings and comments, and otherwise the raw variable, which may be null.
	 */
	private final Object value;
	
	private final boolean mandatory;
	
	public ReportResponse(final String title, final Object value, final boolean mandatory) {
		this.title = title;
		this.value = value;
		this.mandatory = mandatory;
	}
	
	public String getTitle() {
		return title;
	}
	
	public Object getValue() {
		return value;
	}
	
	public boolean isMandatory() {
		return mandatory;
	}
	
}
