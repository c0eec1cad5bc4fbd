/*
 * Holds one decoded reading in three final fields; IRTempSensor always sets z to 0.
 */
package br.ufc.great.sensortag.util;

// One decoded reading; for temperature, x is ambient and y is target
public class Point3D {

	public final double x;
	public final double y;
	public final double z;

	public Point3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
