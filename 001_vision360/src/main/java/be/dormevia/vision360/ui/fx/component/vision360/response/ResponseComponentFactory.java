/*
 * Creates a new response component for a question type. The result is cast without a check to the
 * caller's U, and since generics are erased a mismatch only shows up as a ClassCastException where
 * the caller uses the result.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.ui.fx.enumeration.ChartType;
import be.dormevia.vision360.ui.fx.enumeration.GaugeType;

public class ResponseComponentFactory<U extends ResponseComponent<?, ?>> {
  @SuppressWarnings("unchecked")
  public U getResponseComponent(QuestionType questionType)
  {
    switch (questionType) {
      case SHORT_STRING:
        return (U) new ShortStringResponseComponent();
      // Long strings and comments use the same long text component.
      case LONG_STRING:
      case COMMENT:
        return (U) new LongStringResponseComponent();
      case DROPDOWN:
        return (U) new DropdownResponseComponent();
      case NUMERIC:
        return (U) new NumericResponseComponent();
      case BOOLEAN:
        return (U) new BooleanResponseComponent();
      case DATEPICKER:
        return (U) new DatepickerResponseComponent();
      case FORMULA:
        return (U) new FormulaResponseComponent();
      // The two gauge types share one class; GaugeType only picks the gauge shape.
      case FUEL_GAUGE:
        return (U) new GaugeResponseComponent(GaugeType.FUEL);
      case LINEAR_GAUGE:
        return (U) new GaugeResponseComponent(GaugeType.LINEAR);
      // Chart types likewise share one class, set apart by ChartType.
      case LINEAR_CHART:
        return (U) new ChartResponseComponent(ChartType.LINEAR);
      case RADAR_CHART:
        return (U) new ChartResponseComponent(ChartType.RADAR);
      case PIE_CHART:
        return (U) new ChartResponseComponent(ChartType.PIE);
      default:
        // Any type not listed gives null, so callers must check for it.
        return null;
    }
  }
}
