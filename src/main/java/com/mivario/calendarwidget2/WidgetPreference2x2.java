/*
 * Settings screen for 2x2 widgets, adding the sc3 shortcut section and four saved slots.
 */
package com.mivario.calendarwidget2;

public class WidgetPreference2x2 extends WidgetPreference {
	@Override
	public String getWidgetSize() {
		return "2x2";
	}
}
