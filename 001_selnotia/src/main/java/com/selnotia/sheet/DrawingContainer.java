package com.selnotia.sheet;

public class DrawingContainer {
	public DrawingContainer(Workbook book, com.selnotia.view.ComponentBase host) {
	}
}
