/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.gardetix.modelo;

public abstract class BaseEntity {
}
