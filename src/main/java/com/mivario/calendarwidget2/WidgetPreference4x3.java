/*
 * Settings screen for 4x3 widgets, adding every shortcut section and all eight slots.
 */
package com.mivario.calendarwidget2;

public class WidgetPreference4x3 extends WidgetPreference3x3 {
	@Override
	public String getWidgetSize() {
		return "4x3";
	}
}
