/*
 * Empty abstract base class that declares no fields or methods for subclasses.
 */
package com.gardetix.modelo;

public abstract class BaseModel {
}
