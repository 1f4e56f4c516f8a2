/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.zenvolor.eyoklama;

public abstract class AbstractMarkerZeta {
}
