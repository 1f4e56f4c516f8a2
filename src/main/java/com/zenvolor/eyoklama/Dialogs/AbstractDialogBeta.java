/*
 * Empty abstract class with no fields, methods or constructors declared.
 */
package com.zenvolor.eyoklama.Dialogs;

public abstract class AbstractDialogBeta {
}
