/*
 * Stand-in for the MicroEJ annotation ej.annotation.Nullable, which no registry here serves.
 */
package ej.annotation;

/**
 * Marks a field, parameter or return value that may be null.
 */
public @interface Nullable
{
}
