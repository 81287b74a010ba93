/*
 * Empty abstract base type; it declares no fields or methods.
 */
package com.gardetix.modelo;

public abstract class ModelBase {

}
