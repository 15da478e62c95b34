/*
 * Settings screen for 3x3 widgets, adding the sc3 and sc5 sections with six shortcut slots.
 */
package com.mivario.calendarwidget2;

public class WidgetPreference3x3 extends WidgetPreference2x2 {
	@Override
	public String getWidgetSize() {
		return "3x3";
	}
}
