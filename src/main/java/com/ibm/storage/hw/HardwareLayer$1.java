/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.ibm.storage.hw;

 class HardwareLayer$1
 {
 }
