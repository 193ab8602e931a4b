/*
 * A plain holder whose fields PieChart reads directly when drawing and hit-testing.
 */
package com.elvotra;

/**
 * One slice of a PieChart: its value, label and colour.
 */
public class PiePiece {
	public float value = 0f;
	public String text = "";
	public int color = 0;
}
