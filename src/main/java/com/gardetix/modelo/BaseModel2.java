/*
 * Abstract base type that declares no members or behavior of its own.
 */
package com.gardetix.modelo;

public abstract class BaseModel2
{
}
