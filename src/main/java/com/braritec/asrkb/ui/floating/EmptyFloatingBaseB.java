/*
 * Empty abstract base class with no fields, constructors or methods.
 */
package com.braritec.asrkb.ui.floating;

public abstract class EmptyFloatingBaseB {}
