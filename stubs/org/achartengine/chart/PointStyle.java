// Replacement of achartengine's point styles (the one its caller names).
package org.achartengine.chart;

public enum PointStyle {
	SQUARE
}
