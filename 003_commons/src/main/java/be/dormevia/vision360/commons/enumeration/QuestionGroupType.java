/*
 * Defines the kinds of question group, each with a label and the question types it cannot contain.
 * LINEAR excludes nothing, while MULTI_VALUED and TABLE both exclude LONG_STRING and SCRIPT.
 */
package be.dormevia.vision360.commons.enumeration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public enum QuestionGroupType {
		
	LINEAR("Groupe de questions linéaires"),
	
	MULTI_VALUED("Groupe de questions multi-valuées",
			QuestionType.LONG_STRING,
			QuestionType.SCRIPT),
	
	TABLE("Groupe de questions sous forme de tableau", 
			QuestionType.LONG_STRING,
			QuestionType.SCRIPT);
	
	private final String label;
	
	private final Collection<QuestionType> unsupportedQuestionTypes;
	
	private QuestionGroupType(String label, QuestionType ...unsupportedQuetionType) {
		this.label = label;
		// The varargs array is copied into a private list. The getter returns only a read-only
		// view, so callers cannot change a constant's exclusions.
		this.unsupportedQuestionTypes = new ArrayList<>( Arrays.asList(unsupportedQuetionType));
	}
	
	/**
	 * Matches on the constant name. Null or unknown input returns null.
	 */
	public static QuestionGroupType fromValue(String name) {
		for (QuestionGroupType result : QuestionGroupType.values()) {
			if (result.toString().equals(name)) {
				return result;
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
	
	public String getLabel() {
		return label;
	}
	
	public Collection<QuestionType> getUnsupportedQuestionTypes() {
		return Collections.unmodifiableCollection(unsupportedQuestionTypes);
	}
	
}
