/*
 * Declares an empty class with no fields or methods.
 */
package co.jalvarex.vehiculo.bean;

public class Position {
}
