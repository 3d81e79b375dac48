/*
 * Catalogues the kinds of question a study can hold, each with a display label, an icon
 * identifier, a DbValueParser and a bitmask of QuestionTypeOptions flags. The constructor unpacks
 * that bitmask once into boolean fields, which plain getters expose to code deciding export,
 * validation, mandatory status, storage and rendering. parseResponseValue hands a stored string to
 * the constant's parser and casts the result to the type the caller expects. getSampleCode
 * supplies starter script text for the chart and gauge kinds and an empty string for every other
 * kind.
 */
package be.dormevia.vision360.commons.enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum QuestionType {
	
	/**
	 * Stored answers parse to BigDecimal, or to null when blank or unparsable. All four data flags
	 * are set, but none of the script, gauge or chart flags.
	 */
	NUMERIC("Question numérique", "anto-field-binary",
			DbValueParser.NUMBER_PARSING,
			QuestionTypeOptions.SUPPORTED_IN_STUDY_CSV_EXPORT |
			QuestionTypeOptions.USING_VALIDATION |
			QuestionTypeOptions.MAY_BE_MANDATORY |
			QuestionTypeOptions.HAS_RESPONSE_IN_DB), 
	
	/**
	 * The text is returned as stored. It has the same four flags as NUMERIC, so it is validated,
	 * may be mandatory and appears in the CSV export.
	 */
	SHORT_STRING("Question textuelle courte", "fas-font",
			DbValueParser.NO_PARSING,
			QuestionTypeOptions.SUPPORTED_IN_STUDY_CSV_EXPORT |
			QuestionTypeOptions.USING_VALIDATION |
			QuestionTypeOptions.MAY_BE_MANDATORY |
			QuestionTypeOptions.HAS_RESPONSE_IN_DB),

	/**
	 * Unlike SHORT_STRING, it lacks USING_VALIDATION, so isUsingValidation is false.
	 * QuestionGroupType also forbids this kind in multi-valued and table groups.
	 */
	LONG_STRING("Question textuelle longue", "fas-font",
			DbValueParser.NO_PARSING, 
			QuestionTypeOptions.SUPPORTED_IN_STUDY_CSV_EXPORT |
			QuestionTypeOptions.MAY_BE_MANDATORY | 
			QuestionTypeOptions.HAS_RESPONSE_IN_DB),
	
	/**
	 * Has the same flags as LONG_STRING: exported, may be mandatory, stored, but not validated.
	 */
	COMMENT("Commentaire", "far-comment-dots", 
			DbValueParser.NO_PARSING, 
			QuestionTypeOptions.SUPPORTED_IN_STUDY_CSV_EXPORT |
			QuestionTypeOptions.MAY_BE_MANDATORY | 
			QuestionTypeOptions.HAS_RESPONSE_IN_DB),
	
	/**
	 * The selected value is returned unparsed. The flags match SHORT_STRING.
	 */
	DROPDOWN("Liste déroulante", "far-list-alt",
			DbValueParser.NO_PARSING,
			QuestionTypeOptions.SUPPORTED_IN_STUDY_CSV_EXPORT | 
			QuestionTypeOptions.USING_VALIDATION | 
			QuestionTypeOptions.MAY_BE_MANDATORY | 
			QuestionTypeOptions.HAS_RESPONSE_IN_DB),
	
	/**
	 * Parsed with Boolean.parseBoolean. It lacks MAY_BE_MANDATORY and USING_VALIDATION, so it can
	 * never be mandatory or validated.
	 */
	BOOLEAN("Question booléenne", "far-check-circle",
			DbValueParser.BOOLEAN_PARSING,
			QuestionTypeOptions.SUPPORTED_IN_STUDY_CSV_EXPORT | 
			QuestionTypeOptions.HAS_RESPONSE_IN_DB),
	
	/**
	 * Parsed to LocalDate with the dd/MM/yyyy pattern. Blank or malformed text becomes null.
	 */
	DATEPICKER("Sélecteur de date", "far-calendar-alt",
			DbValueParser.LOCAL_DATE_PARSING,
			QuestionTypeOptions.SUPPORTED_IN_STUDY_CSV_EXPORT | 
			QuestionTypeOptions.USING_VALIDATION | 
			QuestionTypeOptions.MAY_BE_MANDATORY | 
			QuestionTypeOptions.HAS_RESPONSE_IN_DB), 
	
	/**
	 * Only USING_VALIDATION is set, so hasResponseInDb is false and the kind is left out of the
	 * CSV export.
	 */
	FORMULA("Formule calculée", "fas-calculator",
			DbValueParser.NO_PARSING,
			QuestionTypeOptions.USING_VALIDATION), 
	
	/**
	 * Only NEED_LONG_SCRIPT is set. getSampleCode has no case for this kind, so its sample is the
	 * empty default.
	 */
	SCRIPT("Script de formules (Groovy)", "fas-file-signature",
			DbValueParser.NO_PARSING,
			QuestionTypeOptions.NEED_LONG_SCRIPT), 
	
	/**
	 * Both gauge kinds combine NEED_LONG_SCRIPT with IS_GAUGE, and getSampleCode returns a script
	 * that builds a Vision360Gauge for each.
	 */
	LINEAR_GAUGE("Jauge linéaire", "fas-chart-bar",
			DbValueParser.NO_PARSING,
			QuestionTypeOptions.NEED_LONG_SCRIPT | 
			QuestionTypeOptions.IS_GAUGE), 
	
	FUEL_GAUGE("Jauge carburant", "fas-chart-bar", 
			DbValueParser.NO_PARSING,
			QuestionTypeOptions.NEED_LONG_SCRIPT |
			QuestionTypeOptions.IS_GAUGE),
	
	/**
	 * The three chart kinds combine NEED_LONG_SCRIPT with IS_CHART, and each has its own sample
	 * script.
	 */
	LINEAR_CHART("Graphique de type 'Courbes'", "fas-chart-bar",
			DbValueParser.NO_PARSING,
			QuestionTypeOptions.NEED_LONG_SCRIPT | 
			QuestionTypeOptions.IS_CHART),
	
	RADAR_CHART("Graphique de type 'Radar'", "fas-chart-bar",
			DbValueParser.NO_PARSING,
			QuestionTypeOptions.NEED_LONG_SCRIPT | 
			QuestionTypeOptions.IS_CHART), 
	
	PIE_CHART("Graphique de type 'Camembert'", "fas-chart-bar",
			DbValueParser.NO_PARSING,
			QuestionTypeOptions.NEED_LONG_SCRIPT | 
			QuestionTypeOptions.IS_CHART);

	private static final Logger LOGGER = LoggerFactory.getLogger(QuestionType.class);
	
	private final String label;

	private final String iconName;
	
	private final boolean needsScript;
	
	private final boolean isGauge;
	
	private final boolean isChart;
	
	private final boolean isSupportedInStudyCsvExport;
	
	private final boolean isUsingValidation;
	
	private final boolean mayBeMandatory;
	
	private final boolean hasResponseInDb;
	
	/**
	 * The parser is fixed per constant. parseResponseValue delegates to it.
	 */
	private final DbValueParser dbValueParser;
	
	private QuestionType(String label, String iconName, DbValueParser dbValueParser, int options) {
		this.label = label;
		this.iconName = iconName;
		this.dbValueParser = dbValueParser;
		
		// Each flag is tested by masking. BOOLEAN passes 0b100100 (export plus stored), so the
		// IS_GAUGE test gives 0b100100 & 0b10 = 0 and isGauge is false, while the export test
		// keeps 0b100 and yields true.
		needsScript = (options & QuestionTypeOptions.NEED_LONG_SCRIPT) == QuestionTypeOptions.NEED_LONG_SCRIPT;
		isGauge = (options &  QuestionTypeOptions.IS_GAUGE) == QuestionTypeOptions.IS_GAUGE;
		isChart = (options & QuestionTypeOptions.IS_CHART) == QuestionTypeOptions.IS_CHART;
		isSupportedInStudyCsvExport = (options & QuestionTypeOptions.SUPPORTED_IN_STUDY_CSV_EXPORT) == QuestionTypeOptions.SUPPORTED_IN_STUDY_CSV_EXPORT;
		isUsingValidation = (options & QuestionTypeOptions.USING_VALIDATION) == QuestionTypeOptions.USING_VALIDATION;
		mayBeMandatory = (options & QuestionTypeOptions.MAY_BE_MANDATORY) == QuestionTypeOptions.MAY_BE_MANDATORY;
		hasResponseInDb = (options & QuestionTypeOptions.HAS_RESPONSE_IN_DB) == QuestionTypeOptions.HAS_RESPONSE_IN_DB;
	}

	/**
	 * Matches against toString, which here is the constant name. Null or unknown names return
	 * null, so callers must handle a missing type.
	 */
	public static QuestionType fromValue(String name) {
		for (QuestionType result : QuestionType.values()) {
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

	public String getIconName() {
		return iconName;
	}
	
	public boolean needsLongScript() {
		return needsScript;
	}
	
	public boolean isGauge() {
		return isGauge;
	}
	
	public boolean isChart() {
		return isChart;
	}
	
	public boolean isSupportedInStudyCsvExport() {
		return isSupportedInStudyCsvExport;
	}
	
	public boolean isUsingValidation() {
		return isUsingValidation;
	}
	
	public boolean mayBeMandatory() {
		return mayBeMandatory;
	}
	
	public boolean hasResponseInDb() {
		return hasResponseInDb;
	}
	
	/**
	 * The cast is unchecked, so the caller's T must match what this constant's parser produces:
	 * BigDecimal for NUMERIC, Boolean for BOOLEAN, LocalDate for DATEPICKER and String for the
	 * others. A mismatch surfaces as a ClassCastException where the caller uses the value.
	 */
	@SuppressWarnings("unchecked")
	public <T> T parseResponseValue(String dbValue) {
		return (T) dbValueParser.parseDbValue(dbValue);
	}
	
	/**
	 * Returns an editable example script for the chart and gauge kinds. Every other kind falls to
	 * the empty default, and a null argument makes the switch throw NullPointerException.
	 */
	public static String getSampleCode(QuestionType questionType)
	{
		switch(questionType)
		{
			// The sample builds two seven-point series indexed -3 to 3 and returns a line chart
			// that combines them.
			case LINEAR_CHART: return ""
					+ "//-------------------------------------------------------\n"
					+ "// Exemple de définition des points de la première courbe\n"
					+ "//-------------------------------------------------------\n"
					+ "var ebeMoinsTrois = 56;\n"
					+ "var ebeMoinsDeux = 17;\n"
					+ "var ebeMoinsUn = 38;\n"
					+ "var ebe = 42;\n"
					+ "var ebePlusUn = 71;\n"
					+ "var ebePlusDeux = 64;\n"
					+ "var ebePlusTrois = 96;\n"
					+ "\n"
					+ "//--------------------------------------------\n"
					+ "// Exemple de définition de la première courbe\n"
					+ "// new Courbe(\"nom\", [(index1) : valeur1, (index2) : valeur2, ...])\n"
					+ "//\tnom : le nom de la courbe\n"
					+ "//\t[(index1) : valeur1, (index2) : valeur2, ...] : un tableau de valeurs où indexX est l'index dans le tableau et valeurX est la valeur correspondante\n"
					+ "//--------------------------------------------\n"
					+ "var courbeEbe = new Courbe(\"Courbe 1\", [(-3) : ebeMoinsTrois, (-2) : ebeMoinsDeux, (-1) : ebeMoinsUn, 0: ebe, 1: ebePlusUn, 2: ebePlusDeux, 3 : ebePlusTrois]);\n"
					+ "\n"
					+ "//-------------------------------------------------------\n"
					+ "// Exemple de définition des points de la deuxième courbe\n"
					+ "//-------------------------------------------------------\n"
					+ "var amMoinsTrois = 63;\n"
					+ "var amMoinsDeux = 84;\n"
					+ "var amMoinsUn = 18;\n"
					+ "var am = 46;\n"
					+ "var amPlusUn = 12;\n"
					+ "var amPlusDeux = 56;\n"
					+ "var amPlusTrois = 97;\n"
					+ "\n"
					+ "//--------------------------------------------\n"
					+ "// Exemple de définition de la première courbe\n"
					+ "//--------------------------------------------\n"
					+ "var courbeAm = new Courbe(\"Courbe 2\", [(-3) : amMoinsTrois, (-2) : amMoinsDeux, (-1) : amMoinsUn, 0: am, 1: amPlusUn, 2: amPlusDeux, 3 : amPlusTrois]);\n"
					+ "\n"
					+ "//------------------------------------------------------------\n"
					+ "// Le graphique linéaire composé des deux courbes est retourné\n"
					+ "//------------------------------------------------------------\n"
					+ "return new Vision360GraphiqueLineaire(courbeEbe, courbeAm);\n"
					;
			// The sample sets observed and evaluated values on a radar object and returns it.
			case RADAR_CHART: return ""
					+ "//----------------------------------------------\n"
					+ "// Création d'un nouveau graphique de type radar\n"
					+ "// et affectation de la valeur à une variable\n"
					+ "//----------------------------------------------\n"
					+ "var radar = new Vision360GraphiqueRadar();\n"
					+ "\n"
					+ "//--------------------------------------------------------------\n"
					+ "// Définition des valeurs du radar. Les méthodes possibles sont :\n"
					+ "//\tvaleurStrategiqueObservee\n"
					+ "//\tvaleurTechniqueObservee\n"
					+ "//\tvaleurEconomiqueObservee\n"
					+ "//\tvaleurSocialeObservee\n"
					+ "//\tvaleurEnvironnementaleObservee\n"
					+ "//\tvaleurStrategiqueEvaluee\n"
					+ "//\tvaleurEconomiqueEvaluee\n"
					+ "//\tvaleurSocialeEvaluee\n"
					+ "//\tvaleurEnvironnementaleEvaluee\n"
					+ "//--------------------------------------------------------------\n"
					+ "radar.valeurStrategiqueObservee(14);\n"
					+ "radar.valeurStrategiqueEvaluee(27);\n"
					+ "radar.valeurTechniqueObservee(62);\n"
					+ "radar.valeurTechniqueEvaluee(5);\n"
					+ "radar.valeurSocialeObservee(78);\n"
					+ "radar.valeurSocialeEvaluee(87);\n"
					+ "\n"
					+ "// Le graphique de type radar est renvoyé\n"
					+ "return radar;\n"
					;
			// The sample returns a symmetric gauge from 0 to 100 showing 42.
			case LINEAR_GAUGE: return ""
					+ "//----------------------------------------\n"
					+ "// Définition d'une variable intermédiaire\n"
					+ "//----------------------------------------\n"
					+ "var val = 42;\n"
					+ "\n"
					+ "//-----------------------------------------\n"
					+ "// Création et renvoit d'une nouvelle jauge\n"
					+ "// new Vision360Gauge(double min, double max, double valeur, boolean symmetric, String titre, String unite)\n"
					+ "//\tmin : la valeur minimum de la jauge\n"
					+ "//\tmax : la valeur maximum de la jauge\n"
					+ "//\tvaleur : la valeur courante de la jauge\n"
					+ "//\tsymmetric : true si la jauge est symétrique, false autrement\n"
					+ "//\ttitre : le titre de la jauge\n"
					+ "//\tunite : l'unité de la jauge\n"
					+ "//-----------------------------------------\n"
					+ "return new Vision360Gauge(0, 100, val, true, \"Titre\", \"Unité\");"
					;
			// Differs from the linear gauge sample by holding min and max in variables and passing
			// false for the symmetric argument.
			case FUEL_GAUGE: return ""
					+ "//--------------------------------------------------------------------------------\n"
					+ "// Définition des valeurs de la jauge\n"
					+ "// Note : les valeurs données aux variables peuvent êtres des variables de l'étude\n"
					+ "// \t\tex. var val = valeur\n"
					+ "//--------------------------------------------------------------------------------\n"
					+ "var val = 42;\n"
					+ "var min = 0;\n"
					+ "var max = 100;\n"
					+ "\n"
					+ "//-------------------------------------------------------------------------------------------------------\n"
					+ "// new Vision360Gauge(double min, double max, double val, boolean symétrique, String titre, String unité)\n"
					+ "//\tdouble min : la valeur minimum de la jauge\n"
					+ "//\tdouble max : la valeur maximum de la jauge\n"
					+ "//\tdouble val : la valeur courante de la jauge\n"
					+ "//\tboolean symétrique : true indique que la jauge doit être symétrique et false qu'elle ne l'est pas\n"
					+ "//\tString titre : le titre qui figure sur la jauge\n"
					+ "//\tString unité : l'unité à afficher dans la jauge\n"
					+ "//-------------------------------------------------------------------------------------------------------\n"
					+ "return new Vision360Gauge(min, max, val, false, \"Titre\", \"Unité\");"
					;
					
					
			// The sample adds three named slices, one through a variable, and returns the pie
			// chart.
			case PIE_CHART: return ""
					+ "//------------------------------------------\n"
					+ "// Définition du graphique de type camembert\n"
					+ "//------------------------------------------\n"
					+ "var pieChart = new Vision360GraphiqueCamembert();\n"
					+ "\n"
					+ "//-------------------------------------------------------------------\n"
					+ "// Usage d'une variable\n"
					+ "// Note : celle-ci peut être initialisée avec une variable de l'étude\n"
					+ "//-------------------------------------------------------------------\n"
					+ "double val1 = 42;\n"
					+ "\n"
					+ "//-------------------------------\n"
					+ "// Appel à la méthode 'ajouterDonnee(String nom, double valeur)'\n"
					+ "//\tnom : le nom à donner au secteur\n"
					+ "//\tvaleur : la valeur correspondant au secteur\n"
					+ "//-------------------------------\n"
					+ "pieChart.ajouterDonnee(\"Example 1\", val1);\n"
					+ "pieChart.ajouterDonnee(\"Example 2\", 42);\n"
					+ "pieChart.ajouterDonnee(\"Example 3\", 16);\n"
					+ "\n"
					+ "// Le graphique est renvoyé comme résultat\n"
					+ "return pieChart;\n"
					;
			default: return ""; 
		}
	}
	
}
