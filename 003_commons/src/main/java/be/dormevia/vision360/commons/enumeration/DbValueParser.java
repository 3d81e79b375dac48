/*
 * Converts raw strings read from storage into typed objects. Each constant is a lambda
 * implementing parseDbValue, and QuestionType assigns one to each question kind. The number and
 * date parsers return null for blank or unparsable input and log the failure instead of throwing.
 */
package be.dormevia.vision360.commons.enumeration;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@FunctionalInterface
interface DbValueParser {

	static final Logger LOGGER = LoggerFactory.getLogger(QuestionType.class);
	
	static final String DATE_PATTERN  = "dd/MM/yyyy";
	
	static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(DATE_PATTERN);
	
	public static DbValueParser NO_PARSING = v -> v;
	
	public static DbValueParser NUMBER_PARSING = v -> {
		if(StringUtils.isBlank(v)) {
			return null;
		}
		try {
			// Commas become dots, so "3,5" parses as BigDecimal 3.5 instead of failing.
			return new BigDecimal(v.replace(",", "."));
		} catch (NumberFormatException ex) {
			LOGGER.error("Numeric response is not a number : " + v, ex);
		} 
		return null;
	};
	
	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case. Null, blank or any
	 * other text gives false, never null.
	 */
	public static DbValueParser BOOLEAN_PARSING = Boolean::parseBoolean;
	
	public static DbValueParser LOCAL_DATE_PARSING = v -> {
		if(StringUtils.isBlank(v)) {
			return null;
		}
		try {
			return LocalDate.parse(v, DATE_FORMATTER);
		} catch(DateTimeParseException ex) {
			LOGGER.error("Date response is not a valid date : " + v, ex);
		}
		return null;
	};
	
	public Object parseDbValue(String dbValue);
}
