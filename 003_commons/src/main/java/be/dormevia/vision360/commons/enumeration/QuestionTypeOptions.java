/*
 * Holds bit flags that are combined with | to describe a QuestionType. Each is a distinct power of
 * two, from 1 up to 1 << 6 = 64, so combined flags never overlap.
 */
package be.dormevia.vision360.commons.enumeration;

public class QuestionTypeOptions {
	
	public static final int NEED_LONG_SCRIPT = 1;
	public static final int IS_GAUGE = 1 << 1;
	public static final int SUPPORTED_IN_STUDY_CSV_EXPORT = 1 << 2;
	public static final int USING_VALIDATION = 1 << 3;
	public static final int MAY_BE_MANDATORY = 1 << 4;
	public static final int HAS_RESPONSE_IN_DB = 1 << 5;
	public static final int IS_CHART = 1 << 6;
}
